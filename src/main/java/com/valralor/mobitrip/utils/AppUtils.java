/*
 * Static helpers used across the app: copying files and assets, extracting zip entries, sizing and
 * deleting directory trees, formatting positions, distances, sizes and times as text, and reading
 * and writing cache files through Java serialization, Android Parcel or Simple XML. Global flags
 * and constants sit beside a little shared state: a Simple XML Persister built once at class load,
 * an ActivityManager that must be set through setActivityManager before logMemoryUsage2 reports
 * anything, a fair lock that serializes myMkDirs, and a file logger created on first use. Most I/O
 * helpers catch their own errors, log them through MTLog, and report failure as false, -1 or null;
 * myMkDirs and inflate let their exceptions propagate. The closeStream, closeReader and
 * closeWriter helpers are called from finally blocks throughout.
 */
package com.valralor.mobitrip.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bugsense.trace.BugSenseHandler;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.utils.IOUtils;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripException;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class AppUtils {

	public static final int DEBUG_LEVEL = 1;
	
	public static final int GRAYOUT_ALPHA = 100;
	/**
	 * Shared by saveSimpleXMLObjectToFile and loadSimpleXMLObjectFromFile; the static block below
	 * sets it once, when the class loads.
	 */
	private static Serializer serializer = null;
	
	static {
		// AnnotationStrategy makes the Persister honour converter annotations declared on the
		// mapped classes.
		serializer = new Persister(new AnnotationStrategy());
	}
	
	/**
	 * Stays null until setActivityManager is called, and logMemoryUsage2 does nothing while it is
	 * null.
	 */
	private static ActivityManager activityManager;
	
	public final static boolean NUTITEQ_DEBUG = false;
	
	public static final int MIN_ZOOM = 1;
	public static final double[][] TEST_POSITIONS = new double[][] {
		{50.061271,19.938591, 8200, 8},
		{50.061471,19.938691, 8200, 238},
		{50.061471,19.938791, 8200, 8},
		{50.061571,19.937091, 8200, 238},
		{50.061571,19.938891, 8200, 238},
		{50.061671,19.938791, 8200, 8},
		{50.061771,19.938691, 8200, 238},
		{50.061871,19.938591, 8200, 238},
		{50.061971,19.938491, 8200, 8},
		{50.061071,19.938391, 8200, 238},
		{50.061171,19.938291, 8200, 238},
		{50.061271,19.938191, 8200, 8},
		{50.061371,19.938091, 8200, 238},
		{50.061471,19.938991, 8200, 238},
		{50.061571,19.938891, 8200, 8},
	};
	
	public static final boolean FIXED_GPS_POSITION = false;
	public static final boolean FIXED_SINLGE_GPS_POSITION = false;

	public final static boolean DEBUG = false; //debug setting
	public final static boolean DEACTIVATE_BUG_NOTYFIER = false; // bugsense
	public final static boolean DEACTIVATE_VIBRATE = false; // stops vibration in whole app

	public final static boolean PERFORMANCE_DEBUG = false;
	
	public final static boolean USE_LIGHT_BACKGROUND = false;
	
	public final static boolean BACKUP_SERVER_ONLY_TEST = false;
	public final static boolean DEV_SERVER_TEST = false;
	
	public final static int MAX_ZOOM = 18;
	public final static int APPLICATION_VERSION = 1; 
	public final static String APPLICATION_NAME = "mobiTrip";
	
	public final static String NUTITEQ_KEY = "YOUR_NUTITEQ_KEY" ;
	public final static String NUTITEQ_APPLICATION_NAME = "MobiTrip";
	public final static String OPEN_STREET_COPYRIGHT = "© OpenStreetMap contributors, CC-BY-SA";
	
	public final static int MAX_BULKLOAD_SIZE = 80; // MAX number of point for bulkload
	
	public final static int TIME_TO_CLEAR_DELAYS = 5000;
	public final static int NUMBER_OF_ALLOWED_DELAYS = 4;
	
	public final static String ENCODING_TYPE = "UTF-8";
	
	public final static int NON_ALPHA = 255;
	
	public final static String VENDOR = "Sample Vendor Ltd.";
	
	public final static String MOBI_TRIP_LINK = "http://www.travelguide.example";
	
	public final static String BUGSENS_EVENT_FIRST_START = "First start";
	
	public static final String HTTP_PREFIX = "http://";

	public static int UPTODATE_OS__VERSION_CODE_PREFIX = 40000;
	
	public static int LEGACY_OS_VERSION_CODE_PREFIX = 20000;
	
	/**
	 * 16777216 is 16 * 1024 * 1024, that is 16 MiB; VM_MEMORY_LIMIT below holds the same value.
	 */
	public static long NATIVE_MEMORY_LIMIT = 16777216;
	public static long VM_MEMORY_LIMIT = 16777216;
	
	/**
	 * 10 MiB; isEnoughSpaceToWork needs strictly more free bytes than this.
	 */
	public static long MIN_SIZE_TO_START = 10 * 1024 * 1024;
	
	/**
	 * Created by the first call to logErrorToFile and kept for the life of the process; if
	 * creating it fails it stays null, and the next call tries again.
	 */
	private static FileHandler fileHandler = null;
	private static Logger logger;
	
	/**
	 * One instance is reused on every logMemoryUsage2 call, and getMemoryInfo fills it in place.
	 */
	private static ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	
	private static Lock lock;
	
	
	static {
		// The fairness flag makes threads waiting in myMkDirs take the lock in arrival order.
		lock = new ReentrantLock(true);
	}
	
	public static Serializer getSerializer() {
		return serializer;
	}
	
	/**
	 * Must be called before logMemoryUsage2 and callHeapSetupForApiBelow can log the system memory
	 * figures.
	 */
	public static void setActivityManager(ActivityManager activityManager) {
		AppUtils.activityManager = activityManager;
	}
	
	/**
	 * Gives the simple name, e.g. "AppUtils", as the log tag.
	 */
	public static String getTag(Class<?> clazz) {
		return clazz.getSimpleName();
	}
	/**
	 * Uses the canonical name of the runtime class, which includes the package; for an anonymous
	 * or local class getCanonicalName returns null, so the tag is null.
	 */
	public static String getTag(Object clazz) {
		return clazz.getClass().getCanonicalName();
	}
	
	/**
	 * Builds a sorted list by inserting each element of the set at its binary-search position, so
	 * the list stays sorted after every insertion; an empty set gives an empty list.
	 */
	public static <E> List<E> toSortedList(Set<E> entries, Comparator<E> comparator) {
		List<E> ret = new ArrayList<E>(entries.size());
		for(E ch : entries) {
			// binarySearch returns (-(insertion point) - 1) for a key it does not find, so
			// negating it and subtracting 1 gives the insertion point. Example: a result of -3
			// gives 3 - 1 = 2. An element the comparator ranks equal goes in at the index found.
			int index = Collections.binarySearch(ret, ch, comparator);
			ret.add(index < 0 ? (index * -1) - 1 : index, ch);
		}
		return ret;
	}
	
	/**
	 * Copies src to dst in 1 KB chunks and returns true on success; any failure, including a
	 * missing source or an interrupted sleep, is logged, sent to BugSense and gives false. Both
	 * streams are closed in the finally block on every path.
	 */
	public static boolean copy(File src, File dst) {
    	InputStream in = null;
    	OutputStream out = null;
    	try {
    		in = new FileInputStream(src);
    		out = new FileOutputStream(dst);

    		// Transfer bytes from in to out
    		byte[] buf = new byte[1024];
    		int len;
    		while ((len = in.read(buf)) > 0) {
    			out.write(buf, 0, len);
    		}
    		// Brief pause after the last write and before the streams are closed in the finally
    		// block.
    		Thread.sleep(10);
    		return true;
    	} catch (Exception e) {
    		MTLog.e(AppUtils.getTag(AppUtils.class),"Copy of "+src.getPath()+" to "+dst.getPath()+" failed");
    		BugSenseHandler.sendException(e);
    		MTLog.e(AppUtils.getTag(AppUtils.class),"", e);
    	} finally {
    		AppUtils.closeStream(in);
    		AppUtils.closeStream(out);
    	}
    	return false;
	}
	
	/**
	 * Opens the asset as a stream and takes available() as its size; any Throwable is logged, sent
	 * to BugSense and gives -1, so callers must treat -1 as unknown rather than as a size.
	 */
	public static long getAssetFileSize(String assetName, Context context) {
		AssetManager assetManager = context.getAssets();
        InputStream io = null;
        try{
            io = assetManager.open(assetName, AssetManager.ACCESS_STREAMING);
            return io.available();
        } catch(Throwable e) {
        	Exception oute = new IllegalStateException("check of '"+assetName+"' asset size failed", e);
        	BugSenseHandler.sendException(oute);
        	MTLog.e(AppUtils.getTag(AppUtils.class),"", oute);
        	return -1;
        } finally {
        	AppUtils.closeStream(io);
        }
	}
	   
	
	/**
	 * Streams the asset into the target file, forces it to disk, then checks that bytes were
	 * copied and that the file can be seen. Every failure is wrapped in MobiTripException,
	 * reported and turned into false; an asset of zero bytes counts as a failure even though the
	 * output file was created.
	 */
	public static boolean copyAssetFile(String assetName, File to, MobiTripContext mobiTripContext, Context context) {
		AssetManager assetManager = context.getAssets();
        InputStream io = null;
        FileOutputStream fo = null;
        try{
        	io = assetManager.open(assetName, AssetManager.ACCESS_STREAMING);
        	fo = new FileOutputStream(to);
        	byte buf[]=new byte[1024];
        	int len;
        	int size = 0;
        	while((len=io.read(buf))!=-1) {
        		fo.write(buf, 0, len);
        		size +=len;
        	}
	        // The input is closed and nulled here so that the closeStream in finally skips it.
	        io.close();
	        io = null;
	        // sync asks the OS to write the file data to the device before the checks below.
	        fo.getFD().sync();
	        fo.flush();
            // The empty check runs only after writing, so an empty output file is left in place
            // when this throws.
            if(size == 0) {
            	throw new IllegalArgumentException("Asset file '"+assetName+"' is empty");
            }
            // Polls up to 10 times with 10 ms sleeps, about 100 ms in all, for the file to show up
            // before calling the copy failed.
            File check = to.getAbsoluteFile();
            int count = 0;
            while(count < 10 && (!check.exists())) {
            	Thread.sleep(10);
            	count++;
            }
            if(!check.exists()) {
            	throw new IllegalArgumentException("Output file '"+to.getName()+"' is empty");
            }
            return true;
        } catch(Throwable e) {
        	Exception oute = new MobiTripException("Copy of '"+assetName+"' asset to location '"+to.getAbsolutePath()+"' failed", e);
        	BugSenseHandler.sendException(oute);
        	MTLog.e(AppUtils.getTag(AppUtils.class),"", oute);
        } finally {
        	AppUtils.closeStream(io);
        	AppUtils.closeStream(fo);
        }
        return false;
	}
	
	/**
	 * An existing destination counts as success without any look at its contents or size.
	 */
	public static boolean extractToIfNotExist(ZipFile zipFile, ZipEntry zipEntry, File destFile) {
		if(destFile.exists()) return true;
		return extractTo(zipFile, zipEntry, destFile);
	}
	
	/**
	 * Reads the whole entry into memory and decodes it with the platform default charset. It
	 * returns null for a null argument, after an IOException, or when closing a stream fails.
	 */
	public static String extractToString(ZipFile zipFile, ZipEntry zipEntry) {
		if(zipFile == null || zipEntry == null) return null;
		String path = null;
		InputStream fi= null;
		ByteArrayOutputStream fo = null;
		try {
			fi = zipFile.getInputStream(zipEntry);

			fo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len= fi.read(buf)) > 0) {
				fo.write(buf, 0, len);
			}
			return fo.toString();
		} catch (IOException e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "File unzipping failed", e);
		} finally {
			// A return inside finally replaces any value returned from the try block, so a close
			// failure gives null even after a full read.
			try {
				if (fi != null)
					fi.close();
				if (fo != null)
					fo.close();
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(AppUtils.class), "Stream close failed", e);
				return null;
			}
		}
		return path;
	}

	/**
	 * Opens the entry and hands the stream to the stream overload, which also closes it; the
	 * finally block closes it again, which has no effect on a stream that is already closed. Any
	 * exception yields false.
	 */
	public static boolean extractTo(ZipFile zipFile, ZipEntry zipEntry, File destFile) {
		if(zipFile == null || zipEntry == null || destFile == null) return false;
		boolean done = false;
		InputStream fi= null;
		try {
			fi = zipFile.getInputStream(zipEntry);
			done = extractTo(fi,destFile);
			Thread.sleep(10);
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "File unzipping failed", e);
			done = false;
		}
		finally {
			if (fi != null)
				try {
					fi.close();
				} catch (IOException e) {
					MTLog.e(AppUtils.getTag(AppUtils.class), "Stream close failed", e);
					// As in extractToString, this return in finally overrides done, so a close
					// failure turns a successful extraction into false.
					return false;
				}
		}
		return done;
	}
	
	/**
	 * Creates the missing parent directories, then copies the stream into destFile in 4 KB
	 * buffered chunks. It takes ownership of inputStream and closes it on every path. A destFile
	 * without a parent, or any I/O error, is logged and gives false.
	 */
	public static boolean extractTo(InputStream inputStream, File destFile) {
		FileOutputStream fo=null;
		InputStream fi= null;
		try {
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			fo = new FileOutputStream(destFile);
			// Aliasing the caller's stream to fi is what lets the finally block close it.
			fi = inputStream;
		    BufferedInputStream bin = new BufferedInputStream(fi);
		    BufferedOutputStream out = new BufferedOutputStream(fo);
		    final int bufferSize = 4096;
		    byte data[] = new byte[bufferSize];

		    int count;
		    while ((count = bin.read(data, 0, bufferSize)) > 0) {
		        out.write(data, 0, count);
		    }
		    // The buffered wrapper is never closed, so this flush is what pushes its last bytes
		    // into fo before fo is closed in finally.
		    out.flush();
		    Thread.sleep(10);
		    return true;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "File unzipping failed", e);
		} finally {
			try {
				if (fi != null)
					fi.close();
				if (fo != null)
					fo.close();
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(AppUtils.class), "Stream close failed", e);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Kills this app's own process at once; no finally blocks or shutdown work run afterwards.
	 */
	public static void shutDownAction() {
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
    /**
     * Only creates a screen-dim wake lock tagged with the app name; the caller must acquire it and
     * release it.
     */
    public static PowerManager.WakeLock getAppLoc(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, APPLICATION_NAME);
    }
    
	/**
	 * Returns the space used by the tree as the first value and the number of entries as the
	 * second, starting from zero.
	 */
	public static Pair<Long, Integer> getSizeAndNumberOfDirectoryStructure(File file) {
		return getSizeAndNumberOfDirectoryStructure(file, new Pair<Long, Integer>(0l, 0));
	}
	
	/**
	 * Walks the tree depth first and threads the running pair through each recursive call, so
	 * every call gets the totals so far. A path that does not exist adds nothing.
	 */
	private static Pair<Long, Integer> getSizeAndNumberOfDirectoryStructure(File file, Pair<Long, Integer> bytesNumber) {
		if(!file.exists()) return bytesNumber;
		if(file.isDirectory()) {
			// list() returns null for an unreadable directory, which counts as empty.
			String[] subFiles = file.list();
			for(String subFile : subFiles != null ? subFiles : new String[0]) {
				bytesNumber = getSizeAndNumberOfDirectoryStructure(new File(file, subFile), bytesNumber);
			}
			// The directory itself counts as one more entry on top of everything beneath it.
			return Pair.create((long)bytesNumber.first, bytesNumber.second+1);
		} else {
			int blockSize = -1;
			try {
				StatFs stat = new StatFs(file.getAbsolutePath());
				blockSize = stat.getBlockSize();
			} catch (IllegalArgumentException ex) {
			}
			// When StatFs gives a block size, the length is rounded up to whole blocks plus one:
			// with 4096-byte blocks, 5000 bytes becomes (5000 / 4096 + 1) * 4096 = 8192, and
			// exactly 4096 bytes also becomes 8192.
			long fileLenght = file.length();
			if(blockSize!=-1){
				fileLenght = bytesNumber.first + (fileLenght / blockSize+1) * blockSize;
			}
			return Pair.create(fileLenght, bytesNumber.second+1);
		}
	}

	/**
	 * Starts deletion on a new thread and returns true at once; the result of the deletion is
	 * never reported to the caller.
	 */
	public static boolean removeDirectoryInBackground(final File directory, final boolean withTop) {
	    Thread delThread = new Thread("Dir delete") {
	            public void run() {
	                removeDirectory(directory, withTop);
	            }
	    };
	    delThread.start();
	    return true;
	}
	public static boolean removeDirectory(File directory, boolean withTop) {
		return removeDirectory(directory, withTop, false, null, null);
	}
	
	
    /**
     * Counts every entry under dirFile at every depth, subdirectories included, but not dirFile
     * itself; a non-directory gives 1 and null gives 0. For example, a directory holding one file
     * and one subdirectory with two files gives 2 + 2 = 4.
     */
    public static int countFilesNumber(File dirFile) {
        if(dirFile == null) return 0;
        if (!dirFile.isDirectory()) {
            return 1;
        } else {
        	File[] myfiles = dirFile.listFiles();
            int number = myfiles.length;
            for (File file : myfiles) {
                if (file.isDirectory()) {
                    number += countFilesNumber(file);
                }
            }
            return number;
        }
    }

	public static boolean removeDirectory(File directory, boolean withTop, boolean slow) {
		return removeDirectory(directory, withTop, slow, null, null);
	}
	public static boolean removeDirectory(File directory, boolean withTop, boolean slow, ProgressBar progressBar) {
		return removeDirectory(directory, withTop, slow, null, progressBar);
	}
	public static boolean removeDirectory(File directory, boolean withTop, boolean slow, ProgressDialog progressDialog) {
		return removeDirectory(directory, withTop, slow, progressDialog, null);
	}
	/**
	 * Deletes depth first and stops at the first entry that cannot be deleted, returning false and
	 * leaving the remaining entries in place. Null gives false, a missing path gives true, and an
	 * existing plain file gives false without being deleted.
	 */
	private static boolean removeDirectory(File directory, boolean withTop, boolean slow, 
										   ProgressDialog progressDialog, ProgressBar progressBar) {
		if(directory==null){return false;}
		if(!directory.exists()) return true;
		if (directory.isDirectory()) {
			String[] children = directory.list();
			if(children != null) {
				for (int i=0; i<children.length; i++) {
					// In slow mode every entry waits 200 ms before it is removed; an interrupt is
					// logged and the deletion goes on.
					if(slow){
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							MTLog.e(AppUtils.getTag(AppUtils.class), "dir remove interuppted", e);
						}
					}
					File file = new File(directory, children[i]);
					boolean success = true;
					if(file.isDirectory()) {
						success = AppUtils.removeDirectory(file, true, slow, progressDialog, progressBar);
					} else {
						success = file.delete();
					}
					if (!success) {
						return false;
					}
					// Progress goes up by one for each entry at every depth, subdirectories
					// included, so after a full deletion the total matches countFilesNumber for
					// the same tree and can serve as the bar's maximum.
					if(progressDialog != null) {
						progressDialog.incrementProgressBy(1);
					}
					if(progressBar != null) {
						progressBar.incrementProgressBy(1);
					}
				}
			}
			// The directory is now empty so delete it or we delete only content
			if(withTop) {
				return directory.delete();
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rounds to the nearest whole degree: 12.5 gives "13°". Null gives "_°".
	 */
	public static String getBearingString(Float bearing) {
		if(bearing != null) {
			return new StringBuilder(String.format("%d", Math.round(bearing))).append("°").toString();
		}
		return "_°";
	}
	
	/**
	 * The cast to int truncates toward zero: 123.9 gives "123m" and -0.7 gives "0m". Null gives
	 * "_m".
	 */
	public static String getAltitudeString(Double altitude) {
		if(altitude != null) {
			return new StringBuilder(String.format("%d", (int)(double)altitude)).append("m").toString();
		}
		return "_m";
	}
	
	public static String getGoogleGpsPosString(WgsPoint loc) {
		return getGoogleGpsPosString(loc.getLat(), loc.getLon());
	}
	
	/**
	 * Any comma that Location.convert puts in a number is changed to a dot, so the only comma left
	 * is the one between latitude and longitude.
	 */
	public static String getGoogleGpsPosString(double latitude, double longitude) {
		return new StringBuilder(Location.convert(latitude, Location.FORMAT_DEGREES).replace(",", "."))
					.append(",")
					.append(Location.convert(longitude, Location.FORMAT_DEGREES).replace(",", ".")).toString();
	}
	
	/**
	 * Chooses N/S and E/W from the signs, where zero gives S and W, cuts each value to 5 decimals
	 * toward zero, turns the decimal dot into a comma and pads the text with zeros to at least 8
	 * characters. Any exception gives an empty string.
	 */
	public static String getGpsPosString(double lati, double loni) {
		try {
			int LENGH_OF_POST_DOT = 5;
			String v;
			if (lati > 0) {
				v = "N";
			} else {
				v = "S";
			}
			String h;
			if (loni > 0) {
				h = "E";
			} else {
				h = "W";
			}
			// Example: 50.0612719 * 100000 = 5006127.19, cast to 5006127, and divided back to
			// 50.06127; the sign is kept, so southern and western values still carry a minus.
			double lat = (int) (lati * (Math.pow(10, LENGH_OF_POST_DOT)));
			double lon = (int) (loni * (Math.pow(10, LENGH_OF_POST_DOT)));
			lat /= (Math.pow(10, LENGH_OF_POST_DOT));
			lon /= (Math.pow(10, LENGH_OF_POST_DOT));

			// Padding adds trailing zeros, so "50,0612" becomes "50,06120".
			String lats = (Location.convert(lat, Location.FORMAT_DEGREES)
					.replace(".", ","));
			while (lats.length() < 8) {
				lats = lats + "0";
			}
			String lons = (Location.convert(lon, Location.FORMAT_DEGREES)
					.replace(".", ","));
			while (lons.length() < 8) {
				lons = lons + "0";
			}
			return lats + v + " " + lons + h;
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "wrong input stream");
		}
		return "";
	}
	public static String getGpsPosString(WgsPoint wgsPoint) {
		return getGpsPosString(wgsPoint.getLat(), wgsPoint.getLon());
	}
	public static String getGpsPosString(Location loc) {
		return getGpsPosString(loc.getLatitude(), loc.getLongitude());
	}
	
	/**
	 * A new formatter is made on every call, so concurrent callers never share one; day and month
	 * names follow the default locale, and the time is shown in the default time zone.
	 */
	public static String getFullTimeString(long time){
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm");
        Date date = new Date(time);
        return formatter.format(date);
	}
	
	
	/**
	 * Minutes are rounded to the nearest 5. 1234 s: 1234 / 60 = 20, 20 / 5.0 = 4.0, which gives
	 * "20min"; 5000 s: 1 hour, 1400 % ... 1400 / 60 = 23, 4.6 rounds to 5, which gives "1h:25min";
	 * 3590 s gives 59 minutes, 11.8 rounds to 12, which gives "60min".
	 */
	public static String getDistanceTime(int timeInSec) {
		if(timeInSec<3600){
			return String.format("%02dmin", Math.round(((timeInSec%3600)/60)/5.0)*5);
		}else{
			return String.format("%dh:%02dmin", timeInSec/3600, Math.round(((timeInSec%3600)/60)/5.0)*5);
		}
	}
	/**
	 * Shows metres below 2000 and kilometres with one decimal from there on: 1999.6 gives "2000m"
	 * and 2500 gives "2.5km"; the decimal separator follows the default locale.
	 */
	public static String getDistanceString(double distance) {
		if(distance < 2000) {
			return String.format("%.0fm", distance);
		} else {
			return String.format("%.1fkm", distance/1000.0);
		}
	}
	public static String getAltitiudeStringInMeters(int heigh) {
			return new StringBuilder(String.valueOf(heigh)).append("m n.p.m.").toString();
	}
	
	/**
	 * Multiplies by 3600 / 1000, that is 3.6, to turn metres per second into km/h: 10 gives
	 * "36.0km/h". Null gives the placeholder "_._km/h".
	 */
	public static String getSpeedString(Float speed) {
		if(speed != null) {
			return String.format("%.1fkm/h", speed*3600.0f/1000.0f);
		} else {
			return "_._km/h";
		}
		
	}
	
	/**
	 * The thresholds are strict, so exactly 1048576 bytes gives "1024.00 KB" and 1048577 gives
	 * "1.00 MB"; at most 1024 bytes the value is printed as a whole number.
	 */
	public static String getSizeStringFromBytes(long sizeInBtytes) {
		if(sizeInBtytes>1<<20) {
			return String.format("%.2f MB", sizeInBtytes/((float)(1<<20)));
		} else if(sizeInBtytes>1<<10) {
			return String.format("%.2f KB", sizeInBtytes/((float)(1<<10)));
		} else {
			return String.format("%d B", sizeInBtytes);
		}
	}
	
	/**
	 * Same steps as getSizeStringFromBytes, one unit higher: 2048 KB gives "2.00 MB".
	 */
	public static String getSizeStringFromKBytes(long sizeInKBtytes) {
		if(sizeInKBtytes>1<<20) {
			return String.format("%.2f GB", sizeInKBtytes/((float)(1<<20)));
		} else if(sizeInKBtytes>1<<10) {
			return String.format("%.2f MB", sizeInKBtytes/((float)(1<<10)));
		} else {
			return String.format("%d KB", sizeInKBtytes);
		}
	}

	/**
	 * The product is taken in long and then divided as double: 25 of 200 gives "12.5%". Only 0 of
	 * 0 gives NaN and so an empty string.
	 */
	public static String getProgressString(long progressInstallVal, long max) {
		double progress = (progressInstallVal*100)/(double) max;
		if(!Double.isNaN(progress)) {
			return new StringBuilder(String.format("%.1f", progress)).append("%").toString();
		}
		return "";
	}
	
	/**
	 * Deletes every file in the app directory whose name ends in "lck", the lock files that a
	 * java.util.logging FileHandler leaves beside its logs, such as the one logErrorToFile opens.
	 */
	public static void removeLogFilesLck() {
        File mainDir = new File(DirUtils.APPLICATION_DIR);
        String[] files = mainDir.list();
        if(files!= null) {
        	for(String fileName : files) {
        		if(fileName.endsWith("lck")) {
        			File toRemove = new File(mainDir, fileName);
        			toRemove.delete();
        		}
        	}
        }
	}
	
	/**
	 * Appends a SEVERE record to the error log, with the stack trace when an exception is given,
	 * and flushes after each record. Failures are caught and sent only to the Android log, so this
	 * never throws.
	 */
	public static void logErrorToFile(String message, Throwable exception) {
		try {
			if(logger == null) {
				logger = Logger.getLogger("error.log");
				logger.setLevel(Level.FINE);
			}
			if(fileHandler == null) {
				// Limit 1 MiB per file, a rotation of 2 files, and append mode, so earlier records
				// survive a restart.
				fileHandler =  new FileHandler(DirUtils.APPLICATION_ERROR_LOG, 1<<20, 2, true);
				fileHandler.setFormatter(new SimpleFormatter());
				logger.addHandler(fileHandler);
				logger.log(Level.SEVERE, "Locked by: "+Thread.currentThread());
			}
			if(exception != null) {
				logger.log(Level.SEVERE, message, exception);
			} else {
				logger.log(Level.SEVERE, message);
			}
			fileHandler.flush();

			
		} catch (Throwable e) {
			Log.e(AppUtils.getTag(AppUtils.class), "file logging failed", e);
		}
	}
	
	/**
	 * The pattern {0, time} means no delay, then vibrate for time milliseconds.
	 */
	public static void vibrate(int time, Context context) {
		vibrate(new long[]{0, time}, context);
	}
	
	/**
	 * A repeat index of -1 plays the pattern once. When DEACTIVATE_VIBRATE is set, nothing
	 * happens.
	 */
	public static void vibrate(long[] time,Context context){
		if (!AppUtils.DEACTIVATE_VIBRATE){
			Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vb.vibrate(time, -1);
		}
	}
	
	/**
	 * Plays the raw resource once. The completion listener releases the player, so the caller
	 * keeps no reference to it. MediaPlayer.create returns null when it fails, and the resulting
	 * exception lands in the catch block.
	 */
	public static void playBeep(Context context, int resId){
		MediaPlayer mPlayer = null;
		try {
			mPlayer = MediaPlayer.create(context, resId);
		   mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener () {  
	           @Override
	           public void onCompletion(MediaPlayer paramMediaPlayer) {
	               //Release all the resources associated with the MediaPlayer object          
	               //so that some other application can use these resources.
	               paramMediaPlayer.release();
	           }
	       });
		   mPlayer.setLooping(false);
		   mPlayer.start();
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Erorr during sound play", e);
			if(mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
	}
	
	/**
	 * The page is loaded into a new WebView, which then becomes the body of the dialog; the dialog
	 * is shown at once, with no buttons.
	 */
	public static void openHtmlDialog(int drwRid, int titleRid, String urlSource, Context context) {
		WebView webView = new WebView(context);
		webView.loadUrl(urlSource);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(drwRid);
		builder.setTitle(titleRid);
		builder.setView(webView);
		builder.show();
		
	}

	/**
	 * Reads with the default charset and ends every line with "\n", the last one included,
	 * whatever the file's original line endings were. A missing file or a read error gives null,
	 * and an empty file gives "".
	 */
	public static String getTextFromFile(File file) {
		String result = null;
		if(file.exists()) {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				StringBuilder sb = new StringBuilder();
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String line = "";
				while((line = br.readLine()) != null)
					sb.append(line + "\n");
				result = sb.toString();
			}catch (IOException e1) {
				MTLog.e(AppUtils.getTag(AppUtils.class), "Error during file "+file.getName()+" reading", e1);
			} finally {
				AppUtils.closeReader(br);
				AppUtils.closeReader(fr);
			}
		}
		return result;
	}
	
	/**
	 * Reports system memory through the shared memoryInfo and the VM's maximum heap; it does
	 * nothing until setActivityManager has been called.
	 */
	public static void logMemoryUsage2() {
		if(activityManager != null) {
			Runtime rt = Runtime.getRuntime();
			activityManager.getMemoryInfo(memoryInfo);
			MTLog.p(AppUtils.getTag(AppUtils.class), " memoryInfo.availMem "+ memoryInfo.availMem + "\n" );
			MTLog.p(AppUtils.getTag(AppUtils.class), " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n" );
			MTLog.p(AppUtils.getTag(AppUtils.class), " memoryInfo.threshold " + memoryInfo.threshold + "\n");
			MTLog.p(AppUtils.getTag(AppUtils.class), " heap memory "+ rt.maxMemory() + "\n");
		}
	}
	
	/**
	 * Native heap figures are in MiB with fractions. The Java heap figures are divided as longs
	 * before being wrapped in Double, so they are whole MiB, e.g. 5.9 MiB is shown as "5.00".
	 */
	public static void	logMemoryUsage() {
		
		Double allocNativeHeap = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
		Double heapSize = new Double(Debug.getNativeHeapSize()/1048576.0);
	    Double heapRemaining = new Double(Debug.getNativeHeapFreeSize()/1048576.0);

	    DecimalFormat df = new DecimalFormat();
	    df.setMaximumFractionDigits(2);
	    df.setMinimumFractionDigits(2);

	    MTLog.d(AppUtils.getTag(AppUtils.class),"debug. =================================");
	    MTLog.d(AppUtils.getTag(AppUtils.class),"debug.heap native: allocated " + df.format(allocNativeHeap) + "MB of " + df.format(heapSize) + "MB (" + df.format(heapRemaining) + "MB free) ");
	   

	    Double allocatedMemory = new Double(Runtime.getRuntime().totalMemory()/1048576);
	    Double maxMemory = new Double(Runtime.getRuntime().maxMemory()/1048576);
	    Double freeMemory = new Double(Runtime.getRuntime().freeMemory()/1048576);

	    MTLog.d(AppUtils.getTag(AppUtils.class),"debug.memory: allocated: " + df.format(allocatedMemory) + "MB of " + df.format(maxMemory) + "MB (" + df.format(freeMemory) +"MB free)");
	}
	
	
	/**
	 * consumeContent reads the rest of the entity so its connection can be released; a null
	 * response or entity is skipped.
	 */
	public static void closeHttpResponse(HttpResponse httpResponse) {
		if(httpResponse != null) {
			try {
				HttpEntity entity = httpResponse.getEntity();
				if(entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(AppUtils.class),"Stream close failed");
			}
		}
	}
	
	public static void closeReader(Reader reader) {
		if(reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(AppUtils.class),"Stream close failed");
			}
		}
	}
	
	public static void closeWriter(Writer writer) {
		if(writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(AppUtils.class),"Stream close failed");
			}
		}
	}
	
	
	
	public static void closeStream(InputStream inputStream) {
		if(inputStream != null) {
			try {
				inputStream.close();
            } catch (IOException e) {
                MTLog.e(AppUtils.getTag(AppUtils.class),"Stream close failed");
            }
		}
	}
	
	public static void closeStream(OutputStream outputStream) {
		if(outputStream != null) {
			try {
				outputStream.close();
            } catch (Exception e) {
                MTLog.e(AppUtils.getTag(AppUtils.class),"Stream close failed");
            }
		}
	}
	
	/**
	 * A result of -1 means StatFs failed; it is treated as enough space, so a failed check does
	 * not block the app.
	 */
	public static boolean isEnoughSpaceToWork() {
		long diskSize = getAvailableFreeBytes();
		return diskSize == -1 || diskSize > MIN_SIZE_TO_START;
	}
	
    
    public static long getAvailableFreeBytes() {
    	return getAvailableFreeBytes(DirUtils.APPLICATION_DIR);
    }
    
    /**
     * The block count is cast to long before multiplying, so 4096-byte blocks times 1000000 blocks
     * gives 4096000000 without int overflow. Any failure gives -1.
     */
    public static long getAvailableFreeBytes(String path) {
    	try {
	    	 StatFs stat = new StatFs(path);
	    	 return stat.getBlockSize() * (long) stat.getAvailableBlocks(); 
    	} catch (Exception e) {
    		MTLog.e(AppUtils.getTag(AppUtils.class), "StatFS dose not work");
    		return -1;
    	}
    }
    
    public static long getSizeBytes(String path) {
    	try {
	    	 StatFs stat = new StatFs(path);
	    	 return stat.getBlockSize() * (long) stat.getBlockCount(); 
    	} catch (Exception e) {
    		MTLog.e(AppUtils.getTag(AppUtils.class), "StatFS dose not work");
    		return -1;
    	}
    }
	
	/**
	 * A null mode returns the path unchanged; otherwise the mode's main program id and its
	 * language fill every "__".
	 */
	public static String getProgramPath(String path, SimpleProgramMode currentProgramMode) {
		if(currentProgramMode != null)
			return getProgramPath(path, ProgramModesManager.getMainProgramId(currentProgramMode.getProgramId())
	                    , currentProgramMode.getLanguageId());
		return path;
    }
	
	/**
	 * Lowercases programId, maps it through getMainProgramId and replaces each "__" with "<main
	 * id>_<langId>", so "img/__/a" with language 2 becomes "img/<main id>_2/a".
	 */
	public static String getProgramPath(String path, String programId, int langId) {
		return path.replace("__", new StringBuilder()
                .append(ProgramModesManager.getMainProgramId(programId.toLowerCase())).append("_")
                .append(langId).toString()
        );
	}
	
	/**
	 * Fills the first "__" with "<main id>_<language id>" and the next one with the place mode id,
	 * so "a__b__c" becomes "a<main id>_<lang>b<place mode id>c". A null mode leaves the path
	 * unchanged.
	 */
	public static String getProgramModePath(String path, SimpleProgramMode currentProgramMode){
		if(currentProgramMode != null) {
			path = path.replaceFirst("__", new StringBuilder()
	                .append(ProgramModesManager.getMainProgramId(currentProgramMode.getProgramId())).append("_")
	                .append(currentProgramMode.getLanguageId()).toString()
	        );
	        path = path.replaceFirst("__", Integer.toString(currentProgramMode.getPlaceModeId()));
		}
		return path;
	}
	
	/**
	 * Same as myMkDirs, but a failure is logged and turned into false instead of thrown.
	 */
	public static boolean myMkDirsSilet(File dirPath) {
		try {
			return myMkDirs(dirPath);
		} catch (MobiTripException e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Directory not created", e);
			return false;
		}
	}
	
	/**
	 * From API 19 on it creates each external files directory that is missing, and any Throwable
	 * gives false; below API 19 it returns true without doing anything.
	 */
	public static boolean makeAppDirForAboveKitKat(Context context) {
		if(Build.VERSION.SDK_INT>=19){
			try {
				final File[] files = ContextCompat.getExternalFilesDirs(context,null);
				for (File retFile:files) {     
			        if (!retFile.exists()) {
			            retFile.mkdirs();
			        }
			    }
			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(AppUtils.class),"cannot crate dir",e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates the directories one path component at a time while holding the shared lock, so two
	 * threads never make the same tree at once. It returns true when the path already is a
	 * directory; an existing plain file at the path is deleted first.
	 */
	public static boolean myMkDirs(File dirPath) throws MobiTripException {
		if(dirPath.exists()) {
			if(dirPath.isDirectory()) {
				return true;
			} else {
				dirPath.delete();
			}
		}
		try {
			lock.lock();
			
			// Each component is added under trace, which starts at the relative path ".", so the
			// directories are made relative to the process's working directory.
			String[] directories = dirPath.getAbsolutePath().split("/");
			File trace = new File(".");
			for(String dir : directories) {
				if(dir.length() != 0) {
					File tmpFile = new File(trace, dir);
					if(!tmpFile.exists()) {
						if(!tmpFile.mkdir()) {
							StringBuilder sb = new StringBuilder();
							sb.append("Cannot create dir: "+tmpFile.getAbsolutePath()+"\n");
							sb.append("List of files upper layer:");
							String[] files = trace.list();
							if(files != null) {
								for(String f : files) {
									sb.append(","+f);
								}
							}
							// try to understand reason
							try {
								// Attempts to create a file at the same spot so that any exception
								// this throws becomes the cause of the MobiTripException; if
								// nothing is thrown, the message says "reason unknown".
								tmpFile.createNewFile();
							} catch(Throwable t) {
								sb.append("\nreason");
								throw new MobiTripException(sb.toString(), t);
							}
							sb.append("\nreason unknown");
							throw new MobiTripException(sb.toString());
						}
					}
					trace = tmpFile;
				}
			}
			return true;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Takes the text before the last ".ogz" and parses the part before the first underscore:
	 * "123_4.ogz" gives 123. A path with directories, such as "dir/123_4.ogz", starts with
	 * "dir/123" and gives null, as do a name without ".ogz" and a non-numeric id.
	 */
	public static Integer extractPlaceIdFromImageFileName(String path) {
		Integer id=null;
		if(path != null) {
			int li =  path.lastIndexOf(".ogz");
			if(li == -1) return null;
			path = path.substring(0, li);
			String[] fileInfos = path.split("_");
			if(fileInfos.length!=0) {
				try {
					id = Integer.parseInt(fileInfos[0]);
				} catch(NumberFormatException e) {
				}
			}
		}
		return id;
	}
	
	/**
	 * Parses the first run of digits, with an optional leading minus: "img-12_3" gives -12. No
	 * digits, or a number too big for int, gives null.
	 */
	public static Integer extractNumber(String fineName) {
		Integer id = null;
		Pattern p = Pattern.compile("-?\\d+");
		Matcher m = p.matcher(fineName);
		if (m.find()){
			try{
				id = Integer.parseInt(m.group());
			}catch(NumberFormatException e) {
			}
		}
		return id;
	}
	
	
	
	/**
	 * Parses the first two numbers the same way: "a12b-3" gives (12, -3). Fewer than two numbers,
	 * or one that overflows int, gives null.
	 */
	public static Pair<Integer, Integer> extractPairedNumber(String fineName) {
		Pair<Integer, Integer> result = null;
		Pattern p   =   Pattern.compile("-?\\d+");
		Matcher m   =   p.matcher(fineName);
		Integer firstId = null;
		Integer secId = null;
		if(m.find()) {
			try {
				firstId = Integer.parseInt(m.group());
			}catch(NumberFormatException e) {
				return result;
			}
		}
		if(m.find()) {
			try {
				secId = Integer.parseInt(m.group());	
			}catch(NumberFormatException e) {
				return result;
			}
		}
		if(firstId != null && secId != null) {
			result = new Pair<Integer, Integer>(firstId, secId);
		}
		return result;
	}
	
	/**
	 * True when the mode database directory exists and has at least one entry.
	 */
	public static boolean isOldFile() {
		boolean oldfile = false;

		File modesDir = new File(DirUtils.APPLICATION_DATABASE_MODE_DIR);
		if (modesDir.list() != null) {
			if (modesDir.list().length != 0) {
				oldfile = true;
			}
		}
		return oldfile;
	}
	
	/**
	 * True when any one of the four point-data directories exists and has at least one entry.
	 */
	public static boolean isVeryOldFile(){
		boolean veryOldFiles = false;
		File tgzDir = new File(DirUtils.APPLICATION_POINTS_TXT_DIR);
		File dgzDir = new File(DirUtils.APPLICATION_POINTS_AUDIO_DIR);
		File privateIconsDir = new File(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR);
		File imagesDir = new File(DirUtils.APPLICATION_POINTS_IMAGES_DIR);
		
		if(tgzDir.list() != null){
			if(tgzDir.list().length != 0){
				veryOldFiles = true;
			}
		}
		if(dgzDir.list() != null){
			if(dgzDir.list().length != 0){
				veryOldFiles = true;
			}
		}
		if(privateIconsDir.list() != null){
			if(privateIconsDir.list().length != 0){
				veryOldFiles = true;
			}
		}
		if(imagesDir.list() != null){
			if(imagesDir.list().length != 0){
				veryOldFiles = true;
			}
		}
		return veryOldFiles;
	}
	
	public static void init() {
	}
	
	public static enum AssetCopyError {
		EMPTY_RESULT_FILE,
		NO_SPACE_ON_SD,
		READ_ONLY_ERROR,
		NO_SOURCE_ASSET_FILE;
	}
	
	/**
	 * Deletes the old cache first and then writes the object with Java serialization; the time
	 * taken is logged. An IOException gives false.
	 */
	public static boolean writeToFileCacheClassic(String cachedFile, Serializable serializable) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			long t = System.currentTimeMillis();
			File file = new File(cachedFile);
			file.delete();
			fos = new FileOutputStream(file);
			out = new ObjectOutputStream(fos);
			out.writeObject(serializable);
			MTLog.p("writeToFileCacheClassic", "classic write:"+(System.currentTimeMillis()-t));
			return true;
		} catch (IOException e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Cache serialization failed", e);
		} finally {
			closeStream(fos);
			closeStream(out);
		}
		return false;
	}
	
	/**
	 * Returns the deserialized object, or null on any failure. On failure it deletes the file at
	 * DirUtils.SERVER_CACHE_FILE, which is not necessarily the cachedFile that was passed in.
	 */
	public static Object readFromFileCacheClassic(String cachedFile) {
		FileInputStream fis = null;
		ObjectInputStream in = null;
		Object o = null;
		try {
			long t = System.currentTimeMillis();
			fis = new FileInputStream(cachedFile);
			in = new ObjectInputStream(fis);
			o = in.readObject();
			MTLog.p("readFromFileCacheClassic", "classic read:"+(System.currentTimeMillis()-t));
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Cache deserialization failed");
			File del = new File(DirUtils.SERVER_CACHE_FILE);
			del.delete();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					
				}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException e) {
					
				}
			}
		}
		return o;
	}
	
	/**
	 * Reads the file into a byte array, unmarshalls it into a Parcel and builds the object with
	 * the creator; the Parcel is recycled in finally once the object exists. A missing file gives
	 * null; other failures also delete DirUtils.SERVER_CACHE_FILE.
	 */
	public static <T> Object readFromFileCacheParcel(String cachedFile, Parcelable.Creator<?> creator) {
		FileInputStream fis = null;
		Parcel parcel = null;
		try {
			long t = System.currentTimeMillis();
			File file = new File(cachedFile);
			if(file.exists()) {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				fis = new FileInputStream(raf.getFD());
				// The buffer is sized from available() and filled by a single read call.
				int size = fis.available();
				byte[] in = new byte[size];
				fis.read(in,0,size);
				parcel = Parcel.obtain();
				parcel.unmarshall(in, 0, size);
				// unmarshall leaves the position at the end of the data; resetting it to 0 lets
				// the creator read from the start.
				parcel.setDataPosition(0);
				Object o = creator.createFromParcel(parcel);
				MTLog.p("readFromFileCacheFast", "fast read:"+(System.currentTimeMillis()-t));
				return o;
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Cache deserialization failed", e);
			File del = new File(DirUtils.SERVER_CACHE_FILE);
			del.delete();
		} finally {
			closeStream(fis);
			if(parcel != null) {
				parcel.recycle();
			}
		}
		return null;
	}
	
	/**
	 * Deletes the old file, writes the Parcelable into a Parcel and stores its marshalled bytes;
	 * the Parcel is always recycled. An IOException gives false.
	 */
	public static boolean writeToFileCacheParcel(String cachedFile, Parcelable parcelable){
		FileOutputStream fos = null;
		Parcel parcel = null;
		try {
			long t = System.currentTimeMillis();
			File file = new File(cachedFile);
			file.delete();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			fos = new FileOutputStream(raf.getFD());
			parcel = Parcel.obtain();
			parcelable.writeToParcel(parcel,0);
			fos.write(parcel.marshall());
			MTLog.p("writeToFileCacheFast", "fast write:"+(System.currentTimeMillis()-t));
			return true;
		} catch(IOException e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Cache serialization failed", e);
		} finally {
			if(parcel != null) {
				parcel.recycle();
			}
			closeStream(fos);
		}
		return false;
	}

	/**
	 * Overwrites the file with the object's Simple XML form through the shared serializer; any
	 * exception is logged under the object's tag and gives false.
	 */
	public static boolean saveSimpleXMLObjectToFile(Object object, String filePath) {
		FileOutputStream fw = null;
		try {
			fw = new FileOutputStream(filePath, false);
			serializer.write(object,fw);
			return true;
		}catch(Exception e) {
			MTLog.e(AppUtils.getTag(object), "Configuration save failed", e);
		}finally {
			closeStream(fw);
		}
		return false;
	}

	/**
	 * Reads the whole file into memory before parsing. A missing file is logged at info level,
	 * while any other failure is logged as an error; both give null.
	 */
	public static <E> E loadSimpleXMLObjectFromFile(Class<E> clazz, String filePath) {
		FileInputStream fileInputStream = null;
		InputStream inputStream = null;
		E config = null;
		try {
			fileInputStream = new FileInputStream(filePath);
			byte[] fileContent = IOUtils.readFully(fileInputStream);
			inputStream = new ByteArrayInputStream(fileContent);
			// Passing false turns off strict mode, so XML elements and attributes with no mapping
			// in clazz are ignored instead of failing the read.
			config = serializer.read(clazz, inputStream, false);
		} catch(FileNotFoundException e) {
			MTLog.i(AppUtils.getTag(AppUtils.class), "Configuration file not found",e);
		} catch(Throwable e) {
			MTLog.e(AppUtils.getTag(AppUtils.class), "Configuration load failed", e);
		} finally {
			closeStream(inputStream);
			closeStream(fileInputStream);
		}
		return config;
	}
    
    /**
     * Replaces each char from U+00C0 to U+017F with the char at index (char - 0xC0) in the table,
     * so U+00C1 uses index 1; the table needs one entry for each of the 192 code points. Other
     * chars pass through unchanged, and the result has the same length as the input.
     */
    public static String normalize(String source) {
        final String ACCENT_MAP = "AAAAAAACEEEEIIIIDNOOOOO\u00D7\u00D8UUUUYI\u00DFaaaaaaaceeeeiiii\u00F0nooooo\u00F7\u00F8uuuuy\u00FEyAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF";
        char[] result = new char[source.length()];
        for (int i = 0; i < source.length(); i++) {
            char one = source.charAt(i);
            if (one >= '\u00C0' && one <= '\u017F') {
                one = ACCENT_MAP.charAt(one - '\u00C0');
            }
            result[i] = one;
        }
        return new String(result);
    }

    /**
     * Inflates a zlib stream held in memory and decodes the result as UTF-8. Corrupt input throws
     * instead of returning a partial string.
     */
    public static String inflate(byte[] orig) throws Exception {
        ByteArrayOutputStream osDecompressed = null;
        byte[] bDecompressed;
        try {
            InflaterInputStream isInflater = new InflaterInputStream(new ByteArrayInputStream(orig), new Inflater());
            osDecompressed = new ByteArrayOutputStream(orig.length);
            int iDecompressed;
            bDecompressed = new byte[Math.max(orig.length, 1)];

            // Reads up to orig.length bytes at a time, and at least one byte, so an empty input
            // array ends with an exception rather than a zero-length read.
            while ((iDecompressed = isInflater.read(bDecompressed, 0, bDecompressed.length)) != -1) {
                osDecompressed.write(bDecompressed, 0, iDecompressed);
            }
            bDecompressed = osDecompressed.toByteArray();
            osDecompressed.close();
            isInflater.close();
            
        } finally {
            closeStream(osDecompressed);
        }
        
        // bDecompressed now holds the full output from toByteArray, not the read buffer.
        return new String(bDecompressed, ENCODING_TYPE);
    }
    
    /**
     * The regex matches a literal backslash followed by n, so the two-char text "\n" becomes a
     * real newline. Because split drops trailing empty strings, "a\nb\n" written as text gives "a"
     * + newline + "b", with no final newline. Null gives null.
     */
    public static String breakStringOnBackslashN(String input) {
		if (input != null) {
			String[] tx = input.split("\\\\n");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < tx.length; i++) {
				sb.append(tx[i]);
				if (i < tx.length - 1) {
					sb.append("\n");
				}
			}
			return sb.toString();
		}
		return null;
	}
    
    /**
     * On API 9 and later it only logs memory. Below 9 it uses reflection to set the minimum heap
     * to the VM's maximum heap, and logs before and after; a failure is logged and ignored.
     */
    public static void callHeapSetupForApiBelow() {
        logMemoryUsage2();
        Runtime rt = Runtime.getRuntime();
        long heap = rt.maxMemory();
        if (Build.VERSION.SDK_INT < 9) {
            try {

                final Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
                Method method = vmRuntimeClass.getMethod("getRuntime");
                Object vmRuntimeObject = method.invoke(null);
                Method method2 = vmRuntimeClass.getMethod("setMinimumHeapSize", Long.TYPE);
                method2.invoke(vmRuntimeObject, (long) 1 * heap);
                logMemoryUsage2();
            } catch (Exception e) {
                MTLog.e(AppUtils.getTag(AppUtils.class), "Setup failed",e);
            }
        }
    }
   
    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz" and "a." gives "". Names with no
     * dot, or with the dot only at index 0 such as ".nomedia", give null.
     */
    public static String getFileExtension(String filename) {
		int i = filename.lastIndexOf('.');
		if (i > 0) {
			return filename.substring(i + 1);
		} else {
			return null;
		}
	}
    
    /**
     * Puts nulls last: both null gives 0, only l null gives 1, and only r null gives -1. When
     * neither is null it returns null, which tells the caller to compare the values itself.
     */
    public static Integer nullCompare(Object l, Object r) {
    	if(l == null && r == null) {
    		return 0;
    	} else if(l == null) {
    		return 1;
    	} else if(r == null) {
    		return -1;
    	} else {
    		return null;
    	}
    }
    
}
