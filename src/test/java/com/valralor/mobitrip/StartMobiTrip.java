package com.valralor.mobitrip;

import android.app.Dialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the program once under Robolectric, prints what is on
 * screen and saves screenshots under target/. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMobiTrip {

	@Test
	public void start() throws Exception {
		// Started before the app, so the app's first requests find the server.
		MobiTripHost.startServer();
		MobiTripActivity activity = MobiTripHost.start();
		System.out.println("=== Main window ===");
		for (String text : MobiTripHost.texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		// Without the basedir property, the file goes to target/ under the working directory.
		MobiTripHost.screenshot(activity.getWindow().getDecorView(), new File(System.getProperty("basedir"), "target/screen-main.png"));
		// Dialogs are numbered from 1, oldest first, matching their screenshot file names.
		int n = 0;
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			System.out.println("=== Dialog " + (++n) + " ===");
			// Each dialog has its own window, so its texts come from its own decor view.
			for (String text : MobiTripHost.texts(dialog.getWindow().getDecorView())) {
				System.out.println(text);
			}
			MobiTripHost.screenshot(dialog.getWindow().getDecorView(), new File(System.getProperty("basedir"), "target/screen-dialog" + n + ".png"));
		}
		System.out.println("Screenshots: target/screen-*.png");
	}
}
