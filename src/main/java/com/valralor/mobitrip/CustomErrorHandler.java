/*
 * Installs itself as the default uncaught-exception handler while keeping the one it replaced. On
 * a crash it logs the throwable to a file, stops any registered download and background services,
 * then forwards the crash to the previous handler unless criticalShutDownInitatiated was called.
 * The service references are static, so they must be set through the setters before a crash for
 * them to be stopped.
 */
package com.valralor.mobitrip;

import android.content.Context;

import com.valralor.mobitrip.loading.BackgroundService;
import com.valralor.mobitrip.loading.DownloadedServiceCommunicator;
import com.valralor.mobitrip.utils.AppUtils;

public class CustomErrorHandler implements Thread.UncaughtExceptionHandler {
	private static DownloadedServiceCommunicator communicator;
	private static BackgroundService backgroundService;
	private static Thread.UncaughtExceptionHandler previousHandler;
	
	private static volatile boolean stopProcessing = false;
	
	public static void criticalShutDownInitatiated() {
		stopProcessing = true;
	}
	
	/* allow override original handler.Call it in OnCreate() of Class extends Application */
	public static void init(Context c) {
	    CustomErrorHandler handler = new CustomErrorHandler();
	    // Only the first call captures the previous default, so a second init does not make this
	    // handler its own predecessor and recurse.
	    if ( previousHandler == null ){
	        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	    }
	    Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
	public static void setDownloadServiceHandler(DownloadedServiceCommunicator communicator) {
		CustomErrorHandler.communicator = communicator;
	}
	
	public static void setBackgroundServiceHandler(BackgroundService backgroundService) {
		CustomErrorHandler.backgroundService = backgroundService;
	}

	@Override
	public synchronized void uncaughtException(Thread t, Throwable ex) {
        try {
        	AppUtils.logErrorToFile("Uncaught Exception", ex);
        } catch (Throwable throwable) {
        	return;
        } finally {
        	try {
        		if (communicator != null) {
        			communicator.stopService();
        		}
        		if (backgroundService != null) {
        			backgroundService.stop();
        		}
        	} finally {
        		if (!stopProcessing) {
        			previousHandler.uncaughtException(t, ex);
        		}
        	}
        }
    }
}
