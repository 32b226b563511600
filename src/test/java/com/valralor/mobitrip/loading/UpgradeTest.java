/*
 * Checks the upgrade path end to end against the host's local server. It covers the background
 * upgrade check and the main panel's offer, then the data management dialog's check, download and
 * install. After the install it verifies the new package version, an added place, the package
 * definitions and a removed route type. A second check must then find all data up to date.
 * DataJobs supplies the helpers that read dialog texts and tap labels.
 */
package com.valralor.mobitrip.loading;

import static com.valralor.mobitrip.MobiTripHost.idleUntil;
import static com.valralor.mobitrip.loading.DataJobs.dialogTexts;
import static com.valralor.mobitrip.loading.DataJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.valralor.mobitrip.MainPanel;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRouteManager;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.VersionComparator.VersionCompareState;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Test
	public void automaticAndDataManagementChecksFindTheUpgradeWhichIsDownloadedAndInstalled() throws Exception {
		// The server and the network must be up before the activity starts.
		MobiTripHost.startServer();
		DataJobs.network(true);
		final MobiTripActivity activity = MobiTripHost.start();
		DataJobs.dismissDialogs();
		MobiTripHost.installSample(activity);
		final MobiTripContext context = DataJobs.context(activity);
		final ProgramModesManager programs = ProgramModesManager.getProgramModesManager(context, activity);
		final int english = Language.getByStringId("en").getId();
		// a patch release of the installed 1.0.0 is newer
		assertEquals(VersionCompareState.NEWER, programs.compareWithLocalPackageVersion("oldtown", english, 1, "1.0.0.1"));

		// the check the activity schedules after its start: the main panel's Mobik then offers the upgrade
		MobiTripActivity.getPropertyHandler().post(activity.getUpgradeManager().getUpgradeCheckerTask());
		// Waits up to two minutes for the posted check to mark the context as having found an
		// upgrade.
		assertTrue(idleUntil(() -> context.isUpgradeDetected(), 120000));
		// mobikImage is private in MainPanel, which is the main view's first child. performClick
		// returns true only when a listener handled the click.
		Field mobik = MainPanel.class.getDeclaredField("mobikImage");
		mobik.setAccessible(true);
		assertTrue(((View) mobik.get(((ViewGroup) MobiTripActivity.getMainView()).getChildAt(0))).performClick());
		// Not asserted; the next line checks the dialog's content.
		idleUntil(() -> dialogTexts().contains("Old Town"), 120000);
		assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.upgrade_dialog_upgrade_data)));
		DataJobs.back();

		// Firing the action opens the data management dialog, and the short idle lets it show
		// before its button is tapped.
		context.fireAction(MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG);
		idleUntil(() -> false, 500);
		assertTrue(tap(activity.getString(R.string.all_upgrade_check)));
		assertTrue(idleUntil(() -> dialogTexts().contains("Old Town"), 120000));
		assertTrue(tap(activity.getString(R.string.package_upgrade_all)));
		// (the version is read once the install has let go of the download folder and the database)
		final File downloads = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		// A comparison with 1.1.0 that reports SAME shows the installed package now carries that
		// version.
		assertTrue(idleUntil(() -> downloads.list().length == 0
				&& programs.compareWithLocalPackageVersion("oldtown", english, 1, "1.1.0") == VersionCompareState.SAME, 120000));
		PlaceDAO places = PlaceDAO.getAndOpen(context,
				SimpleProgramMode.getSimpleProgramMode("oldtown", 1, english), activity);
		// Place 6 must be present in the Old Town places after the install.
		assertTrue(places.getAllPlacesId().contains(6));
		// Exactly one package definition is stored in the database after the upgrade.
		assertEquals(1, programs.readPacketDefsFromDatabase().size());
		// the route type on the upgrade's removal list is gone, and its route stays
		MTRouteManager routes = MTRouteManager.getAndOpen(new SimpleProgramMode("oldtown", ProgramModeType.ROUTE.getId(), english), context, activity);
		routes.loadRouteTypesFromDatabaseToCache();
		assertEquals(Collections.singleton(1), routes.getMobiRouteTypesFromCache().keySet());

		// Waits for the install's dialogs to close and dismisses any that remain, so the second
		// check starts with no dialog open.
		idleUntil(() -> MobiTripHost.openDialogs().isEmpty(), 120000);
		DataJobs.dismissDialogs();
		context.fireAction(MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG);
		idleUntil(() -> false, 500);
		assertTrue(tap(activity.getString(R.string.all_upgrade_check)));
		// A second check straight after the install must report all data up to date.
		assertTrue(idleUntil(() -> dialogTexts().contains(activity.getString(R.string.package_all_data_up_to_date)), 120000));
	}
}
