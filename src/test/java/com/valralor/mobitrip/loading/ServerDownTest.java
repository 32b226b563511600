/*
 * With no list server started, both the download list and the update check from data management
 * must end in the timeout-failure message, and the download title must not appear.
 */
package com.valralor.mobitrip.loading;

import static com.valralor.mobitrip.MobiTripHost.idleUntil;
import static com.valralor.mobitrip.loading.DataJobs.dialogTexts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

	@Test
	public void withTheServerDownTheListAndTheUpdateCheckReportTheFailure() throws Exception {
		MobiTripHost.portsFree();
		DataJobs.network(true);
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = DataJobs.context(activity);
		final String failed = activity.getString(R.string.data_download_failed_timeout);
		DataJobs.dismissDialogs();
		context.fireAction(MobiTripContext.SHOW_DOWNLOAD_DIALOG);
		assertTrue(idleUntil(() -> dialogTexts().contains(failed), 120000));
		// The list title would appear only if the list had loaded.
		assertFalse(dialogTexts().contains(activity.getString(R.string.package_download_title)));

		DataJobs.dismissDialogs();
		context.fireAction(MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG);
		// The pause lets the data management dialog appear before its update-check row is tapped.
		idleUntil(() -> false, 500);
		assertTrue(DataJobs.tap(activity.getString(R.string.all_upgrade_check)));
		// The update check reports its failure with the same text as the list.
		assertTrue(idleUntil(() -> dialogTexts().contains(failed), 120000));
	}
}
