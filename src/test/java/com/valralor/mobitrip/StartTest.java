/*
 * Starts the program once through MobiTripHost.start and checks the first state a user meets: the
 * flipper shows its MainPanel child with the favourite group description on screen, the welcome
 * dialog is the only open dialog, and the application folders, main.mgd and the map cache
 * configuration exist on the emulated card.
 */
package com.valralor.mobitrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsMainPanelWelcomeAndCreatesAppFolders() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		ViewGroup flipper = (ViewGroup) MobiTripActivity.getMainView();
		assertTrue(flipper.getChildAt(0) instanceof MainPanel);
		// Child 0, checked above as the MainPanel, must also be the one displayed, not merely
		// present.
		assertEquals(0, ((android.widget.ViewFlipper) flipper).getDisplayedChild());
		assertTrue(MobiTripHost.texts(activity.getWindow().getDecorView()).toString().contains(
				activity.getString(R.string.favorite_group_type_description)));
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		assertEquals(1, dialogs.size());
		assertTrue(MobiTripHost.texts(dialogs.get(0).getWindow().getDecorView())
				.contains(activity.getString(R.string.welcome_title)));
		assertTrue(new File(DirUtils.APPLICATION_DIR).isDirectory());
		assertTrue(new File(DirUtils.APPLICATION_POINTS_DIR).isDirectory());
		assertTrue(new File(DirUtils.APPLICATION_DIR, "main.mgd").isFile());
		assertTrue(new File(DirUtils.APPLICATION_DIR, "storedMaps/OpenStreetMap/cache.conf").isFile());
	}
}
