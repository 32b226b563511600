/*
 * Two Robolectric tests of the data-management and download dialogs. The first copies a package
 * and a map to the card folder and installs each from there; it keeps the package file and lets
 * the map file be deleted. It then removes the sightseeing mode, the whole program and finally
 * every map, checking files and database counts after each step. The second runs on mobile data
 * with a 2000-byte limit and refuses the size question, so nothing is queued or downloaded. With
 * the limit at -1 it starts the same quick download without the question. The helpers read the
 * activity and context fields, so each test sets both first.
 */
package com.valralor.mobitrip.loading;

import static com.valralor.mobitrip.MobiTripHost.idleUntil;
import static com.valralor.mobitrip.loading.DataJobs.dialogTexts;
import static com.valralor.mobitrip.loading.DataJobs.press;
import static com.valralor.mobitrip.loading.DataJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagementTest {

	private static final File PACKAGES = new File(System.getProperty("basedir", "."), "stubs/data/packages");

	private MobiTripActivity activity;
	private MobiTripContext context;

	/**
	 * Reopens data management from a clean state and taps each given string resource in turn. For
	 * example, open(R.string.data_removal, R.string.package_removal) goes two rows deep. The pause
	 * before each tap lets the previous dialog appear, and the final pause lets the last one
	 * settle.
	 */
	private void open(int... entries) throws Exception {
		DataJobs.dismissDialogs();
		context.fireAction(MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG);
		for (int entry : entries) {
			// A condition that never holds turns the call into a plain pause of the given length.
			idleUntil(() -> false, 500);
			assertTrue(tap(activity.getString(entry)));
		}
		idleUntil(() -> false, 1000);
	}

	@Test
	public void packageAndMapFromTheCardAreInstalledThenModeProgramAndMapsRemoved() throws Exception {
		activity = MobiTripHost.start();
		context = DataJobs.context(activity);
		ProgramModesManager programs = ProgramModesManager.getProgramModesManager(context, activity);
		final File card = new File(DirUtils.SDCARD_DIR);
		for (String name : new String[] { "oldtown_en_1.agz", "oldtown_en.mgz" }) {
			// Files.copy throws when the target already exists, so the card folder must not
			// already hold these names.
			Files.copy(new File(PACKAGES, name).toPath(), new File(card, name).toPath());
		}
		final String removeFile = activity.getString(R.string.data_downloaded_remove_file);
		open(R.string.load_from_sd_title);
		assertTrue(tap("oldtown_en_1.agz"));
		idleUntil(() -> false, 500);
		assertTrue(dialogTexts().contains(activity.getString(R.string.package_add_question)));
		assertTrue(press(activity.getString(R.string.yes)));
		assertTrue(idleUntil(() -> dialogTexts().contains(removeFile), 120000));
		// Answering no keeps the package file on the card, which the next assertion checks; the
		// map below gets yes, and its file is gone.
		assertTrue(press(activity.getString(R.string.no)));
		assertTrue(Arrays.toString(card.list()), new File(card, "oldtown_en_1.agz").isFile());
		assertTrue(idleUntil(() -> MobiTripHost.texts(MobiTripActivity.getMainView()).contains("Old Town"), 120000));

		open(R.string.load_from_sd_title);
		assertTrue(tap("oldtown_en.mgz"));
		idleUntil(() -> false, 500);
		assertTrue(dialogTexts().contains(activity.getString(R.string.map_add_question)));
		assertTrue(press(activity.getString(R.string.yes)));
		assertTrue(idleUntil(() -> dialogTexts().contains(removeFile), 120000));
		assertTrue(press(activity.getString(R.string.yes)));
		assertFalse(Arrays.toString(card.list()), new File(card, "oldtown_en.mgz").exists());
		assertEquals(1, programs.getMapNumber());

		// the sightseeing mode, then the program with its route mode
		File places = new File(DirUtils.APPLICATION_DIR, "points/oldtown_2/1/oldtown_1_2.mgd");
		// The places file is checked before the mode removal and awaited to vanish after the first
		// confirmation, so its absence marks that step done.
		assertTrue(places.isFile());
		open(R.string.data_removal, R.string.package_removal);
		assertTrue(tap("Old Town"));
		idleUntil(() -> false, 500);
		assertTrue(tap("Sightseeing"));
		idleUntil(() -> false, 500);
		assertTrue(press(activity.getString(R.string.yes)));
		assertTrue(idleUntil(() -> !places.exists(), 120000));
		// With the mode gone, the program's remove-all row removes the rest of the program, and
		// the main view then loses Old Town.
		assertTrue(tap(activity.getString(R.string.package_remove_all)));
		idleUntil(() -> false, 500);
		assertTrue(press(activity.getString(R.string.yes)));
		assertTrue(idleUntil(() -> !MobiTripHost.texts(MobiTripActivity.getMainView()).contains("Old Town"), 120000));
		assertTrue(programs.getProgramFromDatabase().isEmpty());

		// a device where the map component was never built has no tile cache folder (this host builds it at start)
		assertTrue(new File(DirUtils.CACHE_PATH).delete());
		File tiles = new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS, "OpenStreetMap/OpenStreetMap_16/4549_5552.mgm");
		assertTrue(tiles.isFile());
		open(R.string.data_removal, R.string.data_map_uninstall_title);
		assertTrue(idleUntil(() -> dialogTexts().contains(activity.getString(R.string.map_remove_all_title)), 120000));
		// with the program gone, its map's file is listed under the common program
		assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("Favourites, Space freed: " + tiles.length() + " B"));
		assertTrue(tap(activity.getString(R.string.map_remove_all_title)));
		idleUntil(() -> false, 500);
		assertTrue(press(activity.getString(R.string.yes)));
		// Both must hold: the database counts no maps and the tile file is deleted.
		assertTrue(idleUntil(() -> programs.getMapNumber() == 0 && !tiles.exists(), 120000));
	}

	@Test
	public void onMobileDataADownloadAboveTheAllowedSizeWaitsForTheUserAndIsRefused() throws Exception {
		MobiTripHost.startServer();
		DataJobs.network(false);
		activity = MobiTripHost.start();
		context = DataJobs.context(activity);
		// 2000 bytes is the most the app may download on mobile data without asking, below the
		// 8.69 KB of the quick download.
		context.setAllowedMobileSize(2000);
		DataJobs.dismissDialogs();
		// the list itself is small: it comes without a question
		quickDownloadOfTheOldTown();
		// the two packages and the map together, 8.69 KB, are above the 2000 bytes allowed on mobile data
		final String mobile = activity.getString(R.string.net_mobile_data_access);
		assertTrue(idleUntil(() -> dialogTexts().contains(mobile), 120000));
		String question = dialogTexts().toString();
		assertTrue(question, question.contains(activity.getString(R.string.net_size_to_download) + "8.69 KB"));
		assertTrue(press(activity.getString(R.string.no)));
		// A ten-second pause gives a download time to start, in case it were to start despite the
		// refusal.
		idleUntil(() -> false, 10000);
		File downloads = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		// The folder may never have been created, so a missing folder counts the same as an empty
		// one.
		assertTrue(!downloads.exists() || downloads.list().length == 0);
		assertTrue(context.getLoadingPackets().isEmpty() && context.getLoadingMaps().isEmpty());

		// with "Never ask" (-1) the same download starts without the question
		context.setAllowedMobileSize(-1);
		DataJobs.dismissDialogs();
		quickDownloadOfTheOldTown();
		// The download counts as started once a packet is queued or a file appears in the download
		// folder.
		assertTrue(idleUntil(() -> !context.getLoadingPackets().isEmpty() || downloads.exists() && downloads.list().length > 0, 120000));
		assertFalse(dialogTexts().toString(), dialogTexts().contains(mobile));
	}

	/** Opens the download list and asks for the quick download of the Old Town. */
	private void quickDownloadOfTheOldTown() throws Exception {
		// The download list comes from the server, hence the long wait before the Old Town row is
		// there to tap.
		context.fireAction(MobiTripContext.SHOW_DOWNLOAD_DIALOG);
		assertTrue(idleUntil(() -> dialogTexts().contains("Old Town"), 120000));
		assertTrue(tap("Old Town"));
		idleUntil(() -> false, 500);
		assertTrue(tap("Quick download"));
		idleUntil(() -> false, 500);
		// yes confirms the quick download that the tapped row asked about.
		assertTrue(press(activity.getString(R.string.yes)));
	}
}
