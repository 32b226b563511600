/*
 * Tests the data folder with a simulated second memory card. prepareDevice creates extSdCard
 * beside external storage and registers its space with ShadowStatFs. It then points two
 * environment variables at the cards by writing into the process's environment map, and
 * restoreEnvironment puts the earlier values back after each test. The tests drive the data
 * management dialogs with ConfigurationTest's helpers and check the files moved, the process kill,
 * the restart alarm and the saved preferences. One test throws from a worker thread to see the
 * crash written to error.log. The static crashes list and the installed handler outlive a single
 * test in the same JVM.
 */
package com.valralor.mobitrip.supportdialogs;

import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.context;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.drawer;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.idle;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.restart;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.shows;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.tap;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

/** The data folder: moving it to another card, the hint that offers it, the old layout's migration, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class DataFolderTest {

	/** Crashes that reached the process's own handler, which on Android ends the process. */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	/**
	 * Recreated for each test by prepareDevice.
	 */
	private File card;

	/**
	 * The values from before the test, possibly null; restoring a null removes the variable.
	 */
	private final Map<String, String> environment = new HashMap<String, String>();

	/**
	 * The device's part. Android's runtime gives every process a crash handler before the app runs
	 * (the app's CustomErrorHandler passes crashes on to the one it finds first). The device has a
	 * second, roomier memory card; Android tells an app its cards in the process environment
	 * (EMULATED_STORAGE_TARGET for the built-in one, SECONDARY_STORAGE for the others), which is
	 * where the app's SDCardFinder looks.
	 */
	@Before
	public void prepareDevice() throws Exception {
		// Installs the collecting handler only when none exists, so it is set once per JVM and
		// stays for later tests.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
		}
		card = new File(Environment.getExternalStorageDirectory().getParentFile(), "extSdCard");
		card.mkdirs();
		// Gives the card 8,000,000 blocks with 6,000,000 free and available, enough for a move;
		// the full-card test overrides this with 1.
		ShadowStatFs.registerStats(card, 8000000, 6000000, 6000000);
		environment.put("EMULATED_STORAGE_TARGET", System.getenv("EMULATED_STORAGE_TARGET"));
		environment.put("SECONDARY_STORAGE", System.getenv("SECONDARY_STORAGE"));
		// The built-in card is the device's external storage, and the second card is extSdCard.
		setenv("EMULATED_STORAGE_TARGET", Environment.getExternalStorageDirectory().getAbsolutePath());
		setenv("SECONDARY_STORAGE", card.getAbsolutePath());
	}

	@After
	public void restoreEnvironment() throws Exception {
		for (Map.Entry<String, String> variable : environment.entrySet()) {
			setenv(variable.getKey(), variable.getValue());
		}
	}

	@Test
	public void dataMovesToTheChosenCardAndIsUsedAfterRestart() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		tap(top(), activity.getString(R.string.no));
		File from = new File(DirUtils.APPLICATION_DIR);
		File to = new File(card, "Android/data/com.valralor.mobitrip");
		drawer(activity, R.string.data_managament_short);
		tap(top(), activity.getString(R.string.data_location_move_title));
		tap(top(), activity.getString(R.string.data_location_move_choose_sd_dir));
		assertTrue(shows(top(), activity.getString(R.string.data_location_main_sd_dir)));
		tap(top(), activity.getString(R.string.data_location_additional_sd_dir));
		// The chosen target is the app's folder on the card,
		// card/Android/data/com.valralor.mobitrip.
		assertTrue(shows(top(), to.getAbsolutePath()));
		tap(top(), activity.getString(R.string.data_location_move_move));
		tap(top(), activity.getString(R.string.yes));
		assertTrue(shows(top(), activity.getString(R.string.data_location_move_in_progress)));
		// The move ends by asking for a restart: the process is killed and an alarm is set to
		// bring the activity back.
		assertRestartRequested(activity);
		assertTrue(new File(to, "main.mgd").isFile());
		// The whole old folder is gone, not just its files.
		assertFalse(from.exists());

		activity = restart(activity);
		// After the restart the saved custom folder becomes the data folder.
		assertEquals(to.getAbsolutePath(), DirUtils.APPLICATION_DIR);
		drawer(activity, R.string.data_managament_short);
		tap(top(), activity.getString(R.string.data_location_move_title));
		// The current location is shown as the location label, " - ", and the card's name.
		assertTrue(shows(top(), activity.getString(R.string.data_location_move_current_location) + " - "
				+ activity.getString(R.string.data_location_additional_sd_dir)));
		assertTrue(shows(top(), to.getAbsolutePath()));
	}

	@Test
	public void moveToAFullCardIsRefusedAndKeepsTheData() throws Exception {
		// Only one free block on the card, so the move has to be refused.
		ShadowStatFs.registerStats(card, 8000000, 1, 1);
		MobiTripActivity activity = MobiTripHost.start();
		tap(top(), activity.getString(R.string.no));
		drawer(activity, R.string.data_managament_short);
		tap(top(), activity.getString(R.string.data_location_move_title));
		tap(top(), activity.getString(R.string.data_location_move_choose_sd_dir));
		tap(top(), activity.getString(R.string.data_location_additional_sd_dir));
		tap(top(), activity.getString(R.string.data_location_move_move));
		tap(top(), activity.getString(R.string.yes));
		// Waits up to 10 s for the error; the assertion below fails if it never came.
		MobiTripHost.idleUntil(() -> shows(top(), activity.getString(R.string.data_location_move_dir_no_space_error)), 10000);
		assertTrue(shows(top(), activity.getString(R.string.data_location_move_dir_no_space_error)));
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			// No dialog may still claim the move is in progress.
			assertFalse(shows(dialog, activity.getString(R.string.data_location_move_in_progress)));
		}
		assertTrue(new File(DirUtils.APPLICATION_DIR, "main.mgd").isFile());
		// Nothing was created on the card and the process was not killed.
		assertFalse(new File(card, "Android").exists());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** The folder saved by a move is used while it is there; without it (card taken out) the default one is. */
	@Test
	public void savedFolderIsUsedOnlyWhileItExists() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File saved = new File(card, "Android/data/com.valralor.mobitrip");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(MobiTripContext.KEY_APPLICATION_CUSTOM_DIR, saved.getAbsolutePath()).commit();
		DirUtils.init(app);
		// The saved folder does not exist yet, so init falls back to the default folder.
		assertEquals(DirUtils.APPLICATION_DEFAULT_DIR, DirUtils.APPLICATION_DIR);
		saved.mkdirs();
		DirUtils.init(app);
		assertEquals(saved.getAbsolutePath(), DirUtils.APPLICATION_DIR);
		// The main database path is derived from the chosen folder, as folder plus "/main.mgd".
		assertEquals(saved.getAbsolutePath() + "/main.mgd", DirUtils.APPLICATION_DATABASE_MAIN);
	}

	@Test
	public void moveHintComesAfterAnInstallAndThenWaitsAWeek() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		tap(top(), activity.getString(R.string.no));
		MobiTripHost.installSample(activity);
		MobiTripContext mobiTripContext = context(activity);
		// The move hint is expected to open on its own after the sample install, within 5 s.
		MobiTripHost.idleUntil(() -> !MobiTripHost.openDialogs().isEmpty(), 5000);
		assertTrue(shows(top(), activity.getString(R.string.hint_data_move_description)));
		tap(top(), activity.getString(R.string.yes));
		assertTrue(shows(top(), activity.getString(R.string.data_location_move_title)));
		long next = mobiTripContext.getSharedPreferences().getLong(MobiTripContext.KEY_SHOW_DATA_MOVE_HINT, 0);
		// The next hint time is stored more than six days ahead.
		assertTrue(next - System.currentTimeMillis() > 6 * 86400000L);
		Dialog changeDialog = top();
		// Asking for the hint again opens no new dialog, so the newest dialog stays the same.
		mobiTripContext.fireAction(MobiTripContext.CALL_CHECK_FOR_DATA_MOVE_HINT);
		idle();
		assertEquals(changeDialog, top());
	}

	@Test
	public void oldLayoutIsMigratedFromTheDataDialog() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		tap(top(), activity.getString(R.string.no));
		// Fake files in the old layout's mode and image folders, each holding "old".
		File modeFile = write(new File(DirUtils.APPLICATION_DATABASE_MODE_DIR, "krakow_1_1.mgd"));
		File image = write(new File(DirUtils.APPLICATION_POINTS_IMAGES_DIR, "12.ogz"));
		drawer(activity, R.string.data_managament_short);
		tap(top(), activity.getString(R.string.data_move_title));
		MobiTripHost.idleUntil(() -> !MobiTripHost.openDialogs().isEmpty(), 3000);
		assertTrue(shows(top(), activity.getString(R.string.data_move_description_very_old)));
		tap(top(), activity.getString(R.string.yes));
		assertRestartRequested(activity);
		assertFalse(modeFile.exists());
		// In the new layout, krakow_1_1.mgd lives under points/krakow_1/1/.
		assertTrue(new File(DirUtils.APPLICATION_POINTS_DIR, "krakow_1/1/krakow_1_1.mgd").isFile());
		// The old images folder is removed with its contents.
		assertFalse(image.getParentFile().exists());
		assertTrue(MobiTripHost.openDialogs().isEmpty());
		assertTrue(context(activity).getSharedPreferences().contains(MobiTripContext.KEY_LAST_DATA_MOVE_NOTIFICATION));
	}

	@Test
	public void uncaughtErrorIsWrittenToTheErrorLog() throws Exception {
		MobiTripHost.start();
		IllegalStateException error = new IllegalStateException("worker broke");
		Thread worker = new Thread(() -> {
			throw error;
		});
		worker.start();
		// join returns once the worker has ended, by which point the uncaught-exception handling
		// on that thread has run.
		worker.join();
		assertTrue(crashes.contains(error));
		StringBuilder log = new StringBuilder();
		// The log may be spread over several files named error.log..., and their lock files are
		// skipped.
		for (File file : new File(DirUtils.APPLICATION_DIR).listFiles()) {
			if (file.getName().startsWith("error.log") && !file.getName().endsWith("lck")) {
				log.append(AppUtils.getTextFromFile(file));
			}
		}
		assertTrue(log.toString(), log.toString().contains("Uncaught Exception"));
		assertTrue(log.toString().contains("java.lang.IllegalStateException: worker broke"));
	}

	/** What REQUEST_APP_RESTART leaves behind: the process killed and an alarm that starts the program again. */
	private static void assertRestartRequested(MobiTripActivity activity) throws Exception {
		// idleUntil gives true once the kill of this process is recorded, polling for up to 60 s.
		assertTrue(MobiTripHost.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 60000));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The alarm's PendingIntent carries an intent that starts MobiTripActivity.
		assertEquals(MobiTripActivity.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		// Clears the record so that a later kill check is not satisfied by this one.
		ShadowProcess.clearKilledProcesses();
	}

	private static File write(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write("old");
		writer.close();
		return file;
	}

	/** Sets a variable of this process's environment, which Java only lets read. */
	@SuppressWarnings("unchecked")
	private static void setenv(String name, String value) throws Exception {
		// System.getenv() is an unmodifiable wrapper; Unsafe reads its backing map from the field
		// "m", and changing that map changes what later getenv calls in this JVM return.
		Map<String, String> env = System.getenv();
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
				.invoke(unsafe, env.getClass().getDeclaredField("m"));
		Method getObject = unsafeClass.getMethod("getObject", Object.class, long.class);
		Map<String, String> variables = (Map<String, String>) getObject.invoke(unsafe, env, offset);
		// A null value removes the variable, so one that was absent before the test is absent
		// again.
		if (value == null) {
			variables.remove(name);
		} else {
			variables.put(name, value);
		}
	}
}
