/*
 * Deserializes XML from a stream into an object of the given class, using one shared Simple XML
 * serializer in non-strict mode. The caller's stream is closed afterward whether or not parsing
 * succeeds.
 */
package com.valralor.mobitrip.loading;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.simpleframework.xml.Serializer;

public class XMLObjectReader {

	private static Serializer serializer = AppUtils.getSerializer();
	
	public static <T> T getObject(Class<T> root,InputStream fis) throws Exception {
		try {
			return serializer.read(root, fis,false);    
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MTLog.e(AppUtils.getTag(XMLObjectReader.class),"Reader close failed",e);
				}
			}
		}
	}
	
	/**
	 * Decodes the stream with the given charset into an in-memory copy before parsing, so the
	 * whole document is held in memory. A close failure on the input stream is logged, not thrown.
	 */
	public static <T> T getObject(Class<T> root,InputStream fis,String charSet) throws Exception {
		Scanner sc = null;
		ByteArrayInputStream bais = null;
		try {
			sc = new Scanner(fis,charSet);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (sc.hasNext()) {
				 // nextLine drops line terminators, so each line gets a newline back, and the
				 // text is re-encoded with the same charset it was read with.
				 baos.write((sc.nextLine() + "\n").getBytes(charSet));
			}
			bais = new ByteArrayInputStream(baos.toByteArray());
			return serializer.read(root, bais,false);    
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MTLog.e(AppUtils.getTag(XMLObjectReader.class),"Reader close failed",e);
				}
			}
			if (bais != null) {
				bais.close();
			}
		}
	}

}
