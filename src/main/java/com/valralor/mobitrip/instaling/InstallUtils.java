/*
 * Reads semicolon-separated text files line by line after skipping a given number of header lines,
 * returning picture details, first-column strings or first-column integers. Each method returns an
 * empty list if the file does not exist, logs and returns null for the exceptions it catches, and
 * closes its input in a finally block. A non-numeric field throws NumberFormatException, which is
 * not caught and reaches the caller.
 */
package com.valralor.mobitrip.instaling;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class InstallUtils {

	/**
	 * Each line needs at least four fields: two integers, a string and a picture type code, e.g.
	 * "12;3;a.jpg;1"; shorter lines are logged and skipped, extra fields ignored.
	 */
	public static List<PictureDetail> getPictureDetails(File file, int linesToSkip){
		if(!file.exists()){
			return new ArrayList<PictureDetail>();
		}
		Scanner scn = null;
		String line = null;
		try{
		List<PictureDetail> returnList = new ArrayList<PictureDetail>();
		scn = new Scanner(new FileInputStream(file));
		int lineNo = 0;
		// Skipping stops early if the file has fewer lines, which then leaves the result empty.
		while(lineNo < linesToSkip){
			if(scn.hasNext()){
				scn.nextLine();
				lineNo++;
			}else{
				break;
			}
		}
		// hasNext looks for a token, so trailing lines holding only whitespace end the loop
		// without being read.
		while(scn.hasNext()){
			line = scn.nextLine();
			String[] arr = line.split(";");
			if(arr.length < 4 ){
				MTLog.e(AppUtils.getTag(InstallUtils.class),"Wrong line format:"+line);
				continue;
			}
			PictureDetail det = new PictureDetail(Integer.valueOf(arr[0]), Integer.valueOf(arr[1]), arr[2], PictureDetail.PictureType.getPictureType(Integer.valueOf( arr[3] )));
			returnList.add(det);
		}
		return returnList;
		}catch (NullPointerException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"File processing failed. Last line:"+line,e);
			return null;
		} catch (NoSuchElementException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"File processing failed. Last line:"+line,e);
			return null;
		} catch (FileNotFoundException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"File not found. Last line:"+line,e);
			return null;
		}finally{
			if(scn != null){
				scn.close();
			}
		}
	}

	/**
	 * Returns the first field of each line after the skipped ones.
	 */
	public static List<String> getFilesList(File file, int linesToSkip){
		if(!file.exists()){
			return new ArrayList<String>();
		}
		Scanner scn = null;
		try{
		List<String> returnList = new ArrayList<String>();
		scn = new Scanner(new FileInputStream(file));
		int lineNo = 0;
		while(lineNo < linesToSkip){
			if(scn.hasNext()){
				scn.nextLine();
				lineNo++;
			}else{
				break;
			}
		}
		while(scn.hasNext()){
			String l = scn.nextLine();
			String[] arr = l.split(";");
			// split drops trailing empty strings, so only a line made of semicolons has length 0;
			// an empty line yields one empty string and is added.
			if(arr.length == 0 ){
				MTLog.e(AppUtils.getTag(InstallUtils.class),"Wrong line format:"+l);
				continue;
			}
			returnList.add(arr[0]);
		}
		return returnList;
		}catch (NullPointerException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"Place removal failed",e);
			return null;
		} catch (NoSuchElementException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"Place removal failed",e);
			return null;
		} catch (FileNotFoundException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"File not found",e);
			return null;
		}finally{
			if(scn != null){
				scn.close();
			}
		}
	}
	
	/**
	 * Reads with a BufferedReader; skipping past the end just reads null, giving an empty list.
	 */
	public static List<Integer> getIds(File file, int linesToSkip){
		if(!file.exists()){
			return new ArrayList<Integer>();
		}
		InputStream is = null;
		try{
		List<Integer> returnList = new ArrayList<Integer>();
		is = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		int lineNo = 0;
		while(lineNo < linesToSkip){
			reader.readLine();
			lineNo++;
		}
		String line = reader.readLine();
		while(line != null){
			String[] arr = line.split(";");
			if(arr.length == 0 ){
				MTLog.e(AppUtils.getTag(InstallUtils.class),"Wrong line format:"+line);
				line = reader.readLine();
				continue;
			}
			// An empty line yields an empty first field, which Integer.valueOf rejects with an
			// uncaught NumberFormatException.
			returnList.add( Integer.valueOf(arr[0]) );
			line = reader.readLine();
		}
		return returnList;
		}catch (NullPointerException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"Get ids failed",e);
			return null;
		} catch (NoSuchElementException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"Get ids failed",e);
			return null;
		} catch (IOException e) {
			MTLog.e(AppUtils.getTag(InstallUtils.class),"File read failed",e);
			return null;
		}finally{
			AppUtils.closeStream(is);
		}
	}
	
	
}
