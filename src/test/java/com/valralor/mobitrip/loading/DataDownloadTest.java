/*
 * Drives the download dialog against a local stub server on Wi-Fi. It opens the Old Town entry and
 * reads its quick-download size, then the custom view with one package and one map, each showing
 * its own download size. It then downloads the package and accepts the offered map. Finally it
 * waits for the program on the main view, an emptied download folder and the all-loaded dialog. It
 * also checks the installed version, the map count and a finished-loading notification.
 */
package com.valralor.mobitrip.loading;

import static com.valralor.mobitrip.MobiTripHost.idleUntil;
import static com.valralor.mobitrip.loading.DataJobs.dialogTexts;
import static com.valralor.mobitrip.loading.DataJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {

	@Test
	public void serverListAtProgramTypeAndMapLevelDownloadsTheChosenPackageWithItsMap() throws Exception {
		MobiTripHost.startServer();
		DataJobs.network(true);
		MobiTripActivity activity = MobiTripHost.start();
		// Dialogs shown at start are closed, because dialogTexts reads every open dialog and would
		// mix their texts in.
		DataJobs.dismissDialogs();
		MobiTripContext context = DataJobs.context(activity);
		context.fireAction(MobiTripContext.SHOW_DOWNLOAD_DIALOG);
		assertTrue(idleUntil(() -> dialogTexts().contains("Old Town"), 120000));

		assertTrue(tap("Old Town"));
		// A row's name and its size are one text with a line break between them, so the whole
		// string is matched.
		assertTrue(idleUntil(() -> dialogTexts().contains("Quick download\n7.70 KB"), 120000));
		assertTrue(tap("Custom"));
		assertTrue(idleUntil(() -> dialogTexts().containsAll(Arrays.asList("Number of packages: 1", "Number of maps: 1")), 120000));
		assertTrue(tap("Number of maps: 1"));
		assertTrue(idleUntil(() -> dialogTexts().contains("Download - 1016 B"), 120000));
		// back cancels the newest dialog, the map list, so the package row of the custom view can
		// be tapped next.
		DataJobs.back();
		assertTrue(tap("Number of packages: 1"));
		assertTrue(idleUntil(() -> dialogTexts().contains("Download - 5.50 KB"), 120000));
		assertTrue(tap("Download - 5.50 KB"));
		assertTrue(idleUntil(() -> dialogTexts().contains("Old Town map\n1016 B"), 120000));
		// After the package download the app asks about its map; yes adds the map to the download.
		assertTrue(DataJobs.press(activity.getString(R.string.yes)));

		// both files come over FTP into downloads/, the install queue installs them and empties the folder
		assertTrue(idleUntil(() -> MobiTripHost.texts(MobiTripActivity.getMainView()).contains("Old Town")
				&& new File(DirUtils.APPLICATION_DOWNLOAD_DIR).list().length == 0
				&& dialogTexts().contains(activity.getString(R.string.package_all_loaded)), 120000));
		ProgramModesManager programs = ProgramModesManager.getProgramModesManager(context, activity);
		assertEquals("1.0.0", programs.readPacketDefsFromDatabase().iterator().next().getVersion());
		assertEquals(1, programs.getMapNumber());
		List<CharSequence> notes = new ArrayList<CharSequence>();
		// The shadow of the notification manager returns every notification posted; their ticker
		// texts are collected.
		for (Notification note : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			notes.add(note.tickerText);
		}
		// The collected tickers serve as the failure message, so a miss shows what was posted
		// instead.
		assertTrue(notes.toString(), notes.contains(activity.getString(R.string.url_loading_done)));
	}
}
