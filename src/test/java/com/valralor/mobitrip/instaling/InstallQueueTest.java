/*
 * Robolectric tests of how the app installs package files it finds in its download folder. The
 * first test installs the sample through MobiTripHost. It then opens the places of program
 * "oldtown", mode 1, in English, and checks the five place ids, one place text and the single map.
 * The second test puts two files in the download folder, named as the stubs with "_ready"
 * appended: a package zip that holds only details.pdi and an upgrade. It waits for the
 * wrong-format dialog and an emptied folder, checks that no program was shown or recorded, and
 * then installs the full sample under the same name.
 */
package com.valralor.mobitrip.instaling;

import static com.valralor.mobitrip.MobiTripHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.DataJobs;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallQueueTest {

	/**
	 * Resolved against the "basedir" system property, or against the current directory when that
	 * property is unset.
	 */
	private static final File PACKAGES = new File(System.getProperty("basedir", "."), "stubs/data/packages");

	@Test
	public void downloadedPackageAndMapAreInstalledAndTheProgramShown() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripHost.installSample(activity);
		MobiTripContext context = DataJobs.context(activity);
		PlaceDAO places = PlaceDAO.getAndOpen(context,
				SimpleProgramMode.getSimpleProgramMode("oldtown", 1, Language.getByStringId("en").getId()), activity);
		// Compared as sets, so the order in which getAllPlacesId returns the ids does not matter.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5)), new HashSet<Integer>(places.getAllPlacesId()));
		assertTrue(places.getPlaceText(1).contains("Market Square"));
		assertEquals(1, ProgramModesManager.getProgramModesManager(context, activity).getMapNumber());
	}

	@Test
	public void packageWithoutPlacesAndUpgradeWithoutItsProgramAreRefusedAndARightDownloadThenInstalls() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		DataJobs.dismissDialogs();
		final File downloads = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		// The files below are written straight into this folder, so it must exist first.
		downloads.mkdirs();
		ZipFile sample = new ZipFile(new File(PACKAGES, "oldtown_en_1.agz"));
		// Only details.pdi is copied from the real package, so this package reaches the queue
		// without its places data.
		ZipOutputStream broken = new ZipOutputStream(new FileOutputStream(new File(downloads, "oldtown_en_1.agz_ready")));
		broken.putNextEntry(new ZipEntry("details.pdi"));
		broken.write(sample.getInputStream(sample.getEntry("details.pdi")).readAllBytes());
		broken.close();
		sample.close();
		// The upgrade is copied unchanged; with its base package refused, no installed program is
		// left for it.
		Files.copy(new File(PACKAGES, "oldtown_en_1_1.1.0.ugz").toPath(), new File(downloads, "oldtown_en_1_1.1.0.ugz_ready").toPath());

		final String wrongFormat = activity.getString(R.string.mi_wrong_places_file_format);
		// Both parts must hold at once: the refusal text is in an open dialog, and the queue has
		// removed both files, leaving zero entries.
		assertTrue(idleUntil(() -> DataJobs.dialogTexts().contains(wrongFormat) && downloads.list().length == 0, 120000));
		assertFalse(MobiTripHost.texts(MobiTripActivity.getMainView()).contains("Old Town"));
		// An empty list shows that neither the broken package nor the upgrade left a record.
		assertTrue(ProgramModesManager.getProgramModesManager(DataJobs.context(activity), activity)
				.readPacketDefsFromDatabase().isEmpty());
		// the whole package downloaded again under the same name
		DataJobs.dismissDialogs();
		MobiTripHost.installSample(activity);
	}
}
