/*
 * Single activity of the app: it builds the main components, holds their screens in one view
 * flipper, and turns the context's actions and property changes into screen switches, dialogs and
 * service calls. onCreate does only quick setup and a storage check. The heavy wiring in
 * onCreateInit and the background load in loadConfigurationAndSetViews run from the first
 * onResume, 200 ms after it. The shown screen is kept in MobiTripContext as a pair, the opened
 * view and the view it came from, and the switchTo methods keep that pair in step with the
 * flipper's displayed child. onPause and onResume stop and restart location, orientation, the
 * network receiver and a self-rescheduling download check; onDestroy saves state and may end the
 * process or schedule a restart. A static instance and handler let other classes reach the
 * activity and post to the main thread.
 */
package com.valralor.mobitrip;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.agumentyreality.ARProvider;
import com.valralor.mobitrip.compass.CompassCalibrationDialog;
import com.valralor.mobitrip.compass.OrientationManager;
import com.valralor.mobitrip.filesstructure.ChangeRootDirDialog;
import com.valralor.mobitrip.filesstructure.SDCardFinder;
import com.valralor.mobitrip.filtering.ProgramControlView;
import com.valralor.mobitrip.filtering.ProgramControlView.MainMode;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow.HintBalloonType;
import com.valralor.mobitrip.hint.HintStyleDialog;
import com.valralor.mobitrip.hint.HintTypes;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.info.NavigationType;
import com.valralor.mobitrip.instaling.InstallMapAction;
import com.valralor.mobitrip.instaling.InstallPackageAction;
import com.valralor.mobitrip.instaling.InstallProgressDialog;
import com.valralor.mobitrip.loading.BackgroundService;
import com.valralor.mobitrip.loading.DownloadedServiceCommunicator;
import com.valralor.mobitrip.loading.dialogs.DataDownloadDialog;
import com.valralor.mobitrip.loading.dialogs.DataManagementDialog;
import com.valralor.mobitrip.loading.dialogs.UpgradeManagerDialog;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.location.MobiTripLocationManager;
import com.valralor.mobitrip.maps.MapProvider;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.menus.MenusManager;
import com.valralor.mobitrip.network.NetRecevier;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.PlaceDistributor;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationDialog;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MapMode;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.preferences.WorkModesDialog;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeLauncher;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.qrcode.QrCodeResultDialog;
import com.valralor.mobitrip.qrcode.ScanIntentExecutor;
import com.valralor.mobitrip.routes.MTRouteType;
import com.valralor.mobitrip.supportdialogs.AboutDialog;
import com.valralor.mobitrip.supportdialogs.ContactDialog;
import com.valralor.mobitrip.supportdialogs.HistoryDialog;
import com.valralor.mobitrip.supportdialogs.MigrateToNewFilesStrucutreDialog;
import com.valralor.mobitrip.supportdialogs.RaitingUsDialog;
import com.valralor.mobitrip.ui.EnumSwitchPictureDialog;
import com.valralor.mobitrip.ui.FixedViewFlipper;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseHelper;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MobiTripActivity extends ActionBarActivity implements
		ActionListener, ConfigurationListener {

	/**
	 * Together with TIME_TO_WORK_TO_ASSESS, gates the rating dialog in showOpenDialogsAndNotes:
	 * the time since the stored first-run date and the stored total work time must both exceed
	 * these values.
	 */
	private static final long TIME_FROM_INSTALL_TO_ASSESS = 1000 * 60 * 60 * 24
			* 14; // 14 days
	private static final long TIME_TO_WORK_TO_ASSESS = 1000 * 60 * 45; // 45
	// minutes
	private static final int MIN_GPS_DECTION = 1000 * 5; // 5 seconds
	/**
	 * These throttle repeated notices. The data-move value is compared in onResumeAction against
	 * KEY_LAST_DATA_MOVE_NOTIFICATION, the empty-data value in showFirstDownloadDialog against
	 * KEY_LAST_EMPTY_DATA_NOTIFICATION, and the upgrade value in notifyAboutUpgrade against
	 * KEY_LAST_UPGRADE_NOTIFICATION.
	 */
	private static final long MINIMAL_TIME_FOR_DATA_MOVE_NOTIFICATON = 1000; // 1
																			// second
	private static final long MINIMAL_TIME_FOR_EMPTY_NOTIFICATON = 1000 * 60 * 60; // 1
																					// hour
	private static final long MINIMAL_TIME_FOR_UPGRADE_NOTIFICATON = 1000 * 60 * 60 * 12; // 12
																							// hours
	private static final int MIN_VIBRATE_INTERVAL = 1000 * 60 * 5; // 5 minutes

	// this variable will be overrided
	private static String deviceId = "UNKNOWN";
	/**
	 * Filled with the package versionName in onCreate, but only on the portrait path; it is also
	 * stored once as FIRST_RUN_VERSION.
	 */
	private static String currentVersion = "UNKNOW";
	/**
	 * Reset to the current time in onCreate, and again each time tracking restarts in onResume.
	 */
	private static long applicationStartTime = 0;
	/**
	 * Set once the first critical-error dialog is shown. Nothing in this class clears it, so later
	 * critical errors in the same process show no second dialog.
	 */
	private static boolean isCriticalErrorOn = false;
	/**
	 * Screen identifiers that MobiTripContext stores as a pair, the shown view and the view it was
	 * opened from. Back navigation and openPrevView use the pair to pick the target screen.
	 */
	public static enum OpenedView {
		MAP, MAIN, AR, FILTER, MODES_LIST, NONE
	}

	/**
	 * Assigned in onCreate. The static helpers below and getPropertyHandler read it, so they only
	 * work once an instance has been created.
	 */
	private static MobiTripActivity myInstance;

	// data
	private PlaceDistributor placeDistributor;
	private MobiTripLocationManager positionManager;
	private OrientationManager orientationManager;
	private MapProvider mapProvider;
	private ARProvider arProvider;
	private ProgramModesManager programModesManager;
	private ProgramControlView modesMainView;
	private MainPanel mainPanel;
	private ChangeRootDirDialog changeRootDirDialog;
	private DataDisplayManager dataDisplayManager;
	private PlacesPreferences placesPreferences;
	private MobiTripContext mobiTripContext;
	private InstallMapAction mapInstallAction;
	private InstallPackageAction packageInstallAction;
	/**
	 * Last non-AR work mode, recorded by workModeUpdate and restored when back leaves AR. While it
	 * is still null, back from AR falls back to WorkMode.MAP.
	 */
	private WorkMode prevWorkMode;

	// panel
	private FixedViewFlipper viewFlipper;

	// dialogs
	private ConfigurationDialog configurationDialog;
	private AboutDialog aboutDialog;
	private DataDownloadDialog remoteLoadingDialog;
	private DataManagementDialog dataManagementDialog;
	private InstallProgressDialog installProgressDialog;
	private DownloadedServiceCommunicator serviceCommunicator;
	private UpgradeManagerDialog upgradeManager;

	// services
	private NetStatusChecker networkStatusChecker;
	private NetRecevier networkRecevier;
	private MigrateToNewFilesStrucutreDialog dataMoveDialog;
	private LoaderManager urlLocallLoadingManager;
	private ProgramModeLauncher placeModeLauncher;

	private MapDataContainer mapDataContainer;
	/**
	 * True from qrCodeScan until onActivityResult receives the scanner request.
	 */
	private volatile boolean scanInProgress = false;
	/**
	 * Set by onCreate once the storage check passes. The first onResumeAction consumes it, which
	 * makes onCreateInit and the background load run exactly once per instance.
	 */
	private volatile boolean newCreate = false;
	/**
	 * Tells whether activeServices has run since the last pauseServices.
	 * showGpsConfigurationActivity returns early while it is false.
	 */
	private volatile boolean servicesStarted = false;
	/**
	 * Carries the receiver's last mobile state across a pause, because the NetRecevier is dropped
	 * on pause and rebuilt from this value.
	 */
	private volatile boolean lastMobileState = false;
	/**
	 * Set after the first GPS settings prompt. Later prompts that follow detection are skipped in
	 * this instance; explicit requests still show.
	 */
	private volatile boolean wasNoGpsDialog = false;
	/**
	 * Once the upgrade hint has been shown, later UPGRADE_DETECTED updates in this instance show
	 * nothing, on top of the 12-hour throttle kept in preferences.
	 */
	private volatile boolean showUpgradeHint = false;
	/**
	 * Guards the download-check chain: the checker runnables reschedule themselves only while this
	 * is true. pauseServices clears it, and activeServices sets it again and starts a new chain.
	 */
	private volatile boolean keepCheckSchedule = true;
	/**
	 * True only when onCreate ran in portrait and did the full setup. onResume and the shutdown
	 * condition in performDestroy both depend on it.
	 */
	private volatile boolean orientationSet = false;
	/**
	 * lastGpsActiveTime is refreshed on each GPS location update. gpsActivated compares it and
	 * lastGpsVibrationTime with the current time to decide whether to alert.
	 */
	private long lastGpsVibrationTime = 0;
	private long lastGpsActiveTime = 0;
	/**
	 * lastDelayNotification and numberOfDelayNotification count slow-down events that arrive
	 * within MIN_GPS_DECTION of each other.
	 */
	private long lastDelayNotification = 0;
	/**
	 * Set in showOpenDialogsAndNotes. performDestroy adds the time elapsed since then to
	 * KEY_TIME_OF_WORK, but only when this is above zero.
	 */
	private long startTime = 0;
	private int numberOfDelayNotification = 0;
	// splash
	private View splashScreenView;

	/**
	 * Returns the most recently created instance, or null if onCreate has never run.
	 */
	public static MobiTripActivity getActivity() {
		return myInstance;
	}

	/**
	 * Returns the flipper that holds all screens. Hints and dialogs in this class anchor to it.
	 */
	public static View getMainView() {
		return myInstance.viewFlipper;
	}

	/**
	 * Created in onCreate on the main thread, so work posted through getPropertyHandler runs on
	 * the UI thread.
	 */
	private Handler handler;

	private SharedPreferences sharedPreferences;
	/**
	 * Once true, showFirstDownloadDialog returns at once. It is set after that method's first run
	 * and when the app is opened from the download notification.
	 */
	private boolean skipLoadingDialog;
	/**
	 * Limits the welcome dialog to one showing per instance, because onResumeAction runs on every
	 * resume until a button writes KEY_FIRST_RUN.
	 */
	private boolean welcomeDialogShown =false;

	public static String getCurrentVersion() {
		return currentVersion;
	}

	public static String getDeviceId_2() {
		return deviceId;
	}



	/**
	 * Full-screen layout with the start background and an indeterminate spinner at the bottom
	 * center. It is the flipper's only child until onPostExecute adds the real screens and removes
	 * it.
	 */
	private View getSplashScreenView() {
		RelativeLayout progressLayout = new RelativeLayout(this);
		progressLayout.setBackgroundResource(R.drawable.startbackground);
		progressLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		LayoutParams loaderLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loaderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loaderLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleInverse);
		progressBar.setIndeterminate(true);
		progressLayout.addView(progressBar,loaderLayoutParams);
		return progressLayout;
	}

	/**
	 * Needs an existing instance; the returned handler posts to the main thread.
	 */
	public static Handler getPropertyHandler() {
		return getActivity().handler;
	}


	// ******************************************************

	@SuppressLint("NewApi")
	@Override
	public synchronized void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			applicationStartTime = System.currentTimeMillis();
			myInstance = this;
			// just set dir
			DirUtils.init(this);
			handler = new Handler();
			// Everything below depends on portrait. In any other orientation the method only
			// requests portrait and leaves orientationSet false, so onResume and the rest of
			// startup do nothing for this instance.
			orientationSet = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (!orientationSet) {
				MobiTripActivity.this
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
				TelephonyManager tManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tManager != null) {
					// The UNKNOWN default is replaced only when the telephony service is
					// available.
					deviceId = tManager.getDeviceId();
				}

				currentVersion = this.getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;

				sharedPreferences = getPreferences(MODE_PRIVATE);
				AppUtils.makeAppDirForAboveKitKat(this);
				AppUtils.setActivityManager((ActivityManager) getSystemService(ACTIVITY_SERVICE));
				MTRouteType.initStaticType(this);
				UiUtils.reset();
				splashScreenView = getSplashScreenView();
				// The flipper starts with just the splash view. The loaded screens are added in a
				// fixed order later, and that order fixes the child indexes used by switchToMain
				// and switchToAR.
				viewFlipper = new FixedViewFlipper(this);
				viewFlipper.setId(UniqueViewIdGenerator.getId());
				viewFlipper.addView(splashScreenView);
				placesPreferences = new PlacesPreferences();
				mobiTripContext = new MobiTripContext(sharedPreferences, this);
				// Starts on the main screen with NONE as the previous screen, so openPrevView
				// falls to switchToMain.
				mobiTripContext.setOpenedView(OpenedView.MAIN, OpenedView.NONE);
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
						.getDefaultDisplay();
				// Screen size and action bar height are measured once here and stored in the
				// context.
				UiUtils.checkScreen(display, this);
				mobiTripContext.setScreenHeight(UiUtils.getSize().y);
				mobiTripContext.setScreenWidht(UiUtils.getSize().x);
				mobiTripContext.setActionBarHeight(UiUtils.getActionBarHeight());
				HintManager.setMobiTripContext(mobiTripContext);
				IconsManager.setMobiTripContext(mobiTripContext);
				setContentView(new TextView(this));

				// Builds the menu manager singleton around the flipper and the action bar.
				// getMenuManager reads that singleton, so it stays null when onCreate took the
				// non-portrait path.
				View wrapperView = MenusManager.createAndInitMenuManager(viewFlipper,this.getSupportActionBar(),mobiTripContext, this);
				setContentView(wrapperView);

				// The true argument also lets the storage check delete journal files. The startup
				// flags are set only when the check passes; each failing path has already shown or
				// queued a critical dialog.
				if (checkAndValidateCardAccess(true)) {

					CustomErrorHandler.init(this);
					newCreate = true;
					skipLoadingDialog = false;
					servicesStarted = false;
					keepCheckSchedule = true;
				}
			}
		} catch (Throwable t) {
			// Any failure during setup ends in the critical dialog, whose only button finishes the
			// activity.
			MTLog.e(AppUtils.getTag(this), "Unexpected error", t);
			BugSenseHandler.sendExceptionMessage("Unknow critical",
					"On start", new Exception(t));
			showCriticalErrorMessage(R.string.unexpected_error, mobiTripContext);
		}
	}

	private MenusManager getMenuManager(){
		return MenusManager.getInstance();
	}

	/**
	 * Creates and wires the main application components.
	 */
	private boolean onCreateInit() {
		boolean initialized = false;
		try {
			// The int stored as KEY_MAP_POSITION, written from the zoom value in performDestroy,
			// is passed along with the map center. On a first run the current zoom value is the
			// default.
			mobiTripContext.setMapPosition(mobiTripContext.getMapCenter(),
					mobiTripContext.getSharedPreferences().getInt(
							"KEY_MAP_POSITION", mobiTripContext.getZoomValue()));
			// Starts with a temporary freeze, as on the main screen; switchToMapView cancels it
			// and switchToMain sets it again.
			mobiTripContext.freezeTemporary();
			programModesManager = ProgramModesManager.getProgramModesManager(
					mobiTripContext, this);
			programModesManager.reloadProgramModesTypeFromDatabase();
			programModesManager.reloadTagsFromDatabase();
			positionManager = new MobiTripLocationManager(mobiTripContext, this);
			orientationManager = OrientationManager
					.getOrientationManager(mobiTripContext,this);
			placeDistributor = new PlaceDistributor(mobiTripContext,
					placesPreferences, this);
			// DataDisplayManager takes the distributor in its constructor, and the distributor
			// gets the manager through a setter afterwards, so both sides refer to each other.
			dataDisplayManager = new DataDisplayManager(
					getDataDownloadDialog(),
					placeDistributor, placesPreferences,
					getNetworkStatusChecker(), mobiTripContext,
					getMapDataContainer(), this);
			placeDistributor.setDataManager(dataDisplayManager);
			getDataDownloadDialog().setDataDisplayManager(dataDisplayManager);
			arProvider = new ARProvider(dataDisplayManager, mobiTripContext,
					this);
			mapProvider = new MapProvider(this, mobiTripContext,
					getMapDataContainer());
			modesMainView = new ProgramControlView(dataDisplayManager, getDataDownloadDialog(),
					placesPreferences, mobiTripContext, this);
			// Connects the components to the events of the places preferences and the context. The
			// activity registers itself for both kinds, which delivers events to onActionExecution
			// and onPropertyUpdate.
			placesPreferences.registerActionListener(dataDisplayManager);
			placesPreferences.registerActionListener(mapProvider);
			mobiTripContext.registerConfigurationListener(positionManager);
			mobiTripContext.registerConfigurationListener(orientationManager);
			mobiTripContext.registerActionListener(dataDisplayManager);
			mobiTripContext.registerActionListener(mapProvider);
			mobiTripContext.registerActionListener(this);
			mobiTripContext.registerActionListener(modesMainView);
			mobiTripContext.registerActionListener(arProvider);
			mobiTripContext.registerConfigurationListener(dataDisplayManager);
			mobiTripContext.registerConfigurationListener(mapProvider);
			mobiTripContext.registerConfigurationListener(this);
			mobiTripContext
					.registerConfigurationListener(getInstallProgressDialog());
			mobiTripContext.registerConfigurationListener(arProvider);
			mobiTripContext.registerActionListener(getInstallProgressDialog());
			mobiTripContext.registerActionListener(getMenuManager());
			mobiTripContext.registerConfigurationListener(getMenuManager());
			// Both install actions share the install dialog and the service communicator. The
			// dialog receives both actions so it can drive either kind of install.
			mapInstallAction = new InstallMapAction(
					getInstallProgressDialog(), mobiTripContext, this);
			packageInstallAction = new InstallPackageAction(
					getInstallProgressDialog(), mobiTripContext, this);
			mapInstallAction.setCommunicator(getServiceCommunicator());
			packageInstallAction.setCommunicator(getServiceCommunicator());
			getInstallProgressDialog().setAction(mapInstallAction, packageInstallAction);
			// The main panel is built and registered last. The method returns true only if every
			// step above ran without throwing.
			mainPanel = new MainPanel(getDataDownloadDialog(),
					mobiTripContext, this);
			mobiTripContext.registerConfigurationListener(mainPanel);
			mobiTripContext.registerActionListener(mainPanel);
			initialized = true;
		} catch (Throwable t) {
			MTLog.e(AppUtils.getTag(this), "Unexpected error", t);
			BugSenseHandler.sendExceptionMessage("Unknow critical",
					"On start", new Exception(t));
			showCriticalErrorMessage(R.string.unexpected_error, mobiTripContext);
		}
		return initialized;
	}

	private void showOpenDialogsAndNotes() {
		// FIRST_RUN_DATE is stored as a locale date string with no time of day, and later launches
		// parse it back. If parsing fails, the date is reset to today, which starts the 14-day
		// wait again.
		long firstRunDate = System.currentTimeMillis();
		if (!mobiTripContext.getSharedPreferences().contains("FIRST_RUN_DATE")) {
			mobiTripContext
					.getSharedPreferences()
					.edit()
					.putString(
							"FIRST_RUN_DATE",
							DateFormat.getDateFormat(this).format(
									new Date(firstRunDate)))
					.commit();
		} else {
			String dateString = mobiTripContext.getSharedPreferences()
					.getString(
							"FIRST_RUN_DATE",
							DateFormat.getDateFormat(this).format(
									new Date(firstRunDate)));
			try {
				firstRunDate = DateFormat.getDateFormat(this)
						.parse(dateString).getTime();
			} catch (Throwable e) {
				firstRunDate = System.currentTimeMillis();
				mobiTripContext
						.getSharedPreferences()
						.edit()
						.putString(
								"FIRST_RUN_DATE",
								DateFormat.getDateFormat(this).format(
										new Date(firstRunDate)))
						.commit();
			}
		}
		// Keeps the version of the first launch; later launches never overwrite it.
		if(!mobiTripContext.getSharedPreferences().contains("FIRST_RUN_VERSION")){
			mobiTripContext.getSharedPreferences().edit().putString("FIRST_RUN_VERSION", currentVersion).commit();
		}
		mobiTripContext.setFirstInstallDate(mobiTripContext.getSharedPreferences()
				.getString("FIRST_RUN_DATE", "unknown"));

		mobiTripContext.setFirstVersion(mobiTripContext.getSharedPreferences()
				.getString("FIRST_RUN_VERSION", "unknown"));
		boolean showContact = false;

		if (!mobiTripContext.getSharedPreferences()
				.contains("KEY_CONTACT_DIALOG")) {
			// While the contact dialog has never been shown, one launch in five (nextInt(5)
			// returning 3) asks the main panel to offer contact, and then the rating dialog is
			// skipped for this launch.
			if (new Random().nextInt(5) == 3) {
				showContact = true;
			}
		}
		startTime = System.currentTimeMillis();
		boolean wasDisplayed = mobiTripContext.getSharedPreferences()
				.getBoolean("KEY_RATING_DIALOG", false);
		long installTime = startTime - firstRunDate;
		long workTime = mobiTripContext.getSharedPreferences().getLong(
				"KEY_TIME_OF_WORK", 0);
		// The rating dialog appears only if all of these hold: no contact offer this launch,
		// rating not shown before, more than 14 days since first run, more than 45 minutes of
		// stored work time, and a one-in-three draw. Example: first run 20 days ago and 50 minutes
		// stored shows it on about a third of launches.
		if (!showContact && !wasDisplayed
				&& installTime > TIME_FROM_INSTALL_TO_ASSESS
				&& workTime > TIME_TO_WORK_TO_ASSESS
				&& new Random().nextInt(3) == 1) {
			showRaitingUsDialog();
		}
		if (showContact && mainPanel != null) {
			mainPanel.setShowContact(showContact);
		}



	}

	public void updatePositionProgram() {

		// Picks the program whose area contains the current location, in this order: the current
		// position program, then the active mode's program, then the first cached program in the
		// current language that is neither SPECIAL nor MAP. With no location, or no match, the
		// position program stays as it was.
		WgsPoint pos = MapUtils.locationToWgsPoint(mobiTripContext
				.getLocation());
		if (pos != null) {
			//at first we check actual position program
			if(this.mobiTripContext.getPositionProgram()!=null){
				Program program = mobiTripContext.getPositionProgram();
				if(program!=null&&dataDisplayManager.isInside(
						program.getLocationDetails(), pos)){
					mobiTripContext.setPositionProgram(program);
					return;
				}
			}
			//then we check the active program
			if (mobiTripContext.getActivePlaceMode() != null) {
				Program program = programModesManager.getProgramFromCache(
						mobiTripContext.getActivePlaceMode().getProgramId(),
						mobiTripContext.getActivePlaceMode().getLanguageId());
				if (program != null
						&& dataDisplayManager.isInside(
								program.getLocationDetails(), pos)) {
					mobiTripContext.setPositionProgram(program);
					return;
				}
			}


			//now we look for any cached program containing the position

			for (Program program : programModesManager
					.getCurrentLanguageProgramsFromCache()) {
				if (program.getProgramType() != ProgramType.SPECIAL
						&& program.getProgramType() != ProgramType.MAP
						&& dataDisplayManager.isInside(
								program.getLocationDetails(), pos)) {
					mobiTripContext.setPositionProgram(program);
					break;
				}
			}
		}
	}

	private void startTrackerSession() {
		applicationStartTime = System.currentTimeMillis();
		mobiTripContext.getStatisticsHelper().start();
	}

	/**
	 * mobiTripContext is null when onCreate stopped at the portrait request, and onPause still
	 * calls this.
	 */
	private void stopTrackerSession() {
		if(mobiTripContext!=null&&mobiTripContext.getStatisticsHelper()!=null){
			mobiTripContext.getStatisticsHelper().flushTimers();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The background service is started on every onStart; a service that is already running
		// just gets another start command. The launch intent is then passed to onNewIntent so a
		// start from the notification is handled too.
		Intent myIntent = new Intent(this, BackgroundService.class);
		this.startService(myIntent);
		onNewIntent(getIntent()); // to force startup from notifician manager
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The menu manager exists only after the portrait path of onCreate has built it.
		if(this.getMenuManager()!=null){
			getMenuManager().syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.getMenuManager()!=null){
			getMenuManager().onConfigurationChanged(newConfig);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Skipped for a non-portrait instance. The real work runs 200 ms later on the main thread
		// in onResumeAction.
		if (orientationSet) {
			startTrackerSession();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					onResumeAction();

				}
			}, 200);
		}
	}

	private synchronized void onResumeAction() {
		SDCardFinder.determineStorageOptions(this);

		// The first resume after onCreate skips the storage check, which onCreate already ran, and
		// does the one-time wiring. Later resumes run the check again without journal cleanup and
		// do nothing if storage has become unusable.
		if (newCreate || checkAndValidateCardAccess(false)) {
			if (newCreate) {
				newCreate = false;
				// If wiring fails, the critical dialog is already on its way and nothing else
				// runs.
				if (!onCreateInit()) {
					return;
				}
				loadConfigurationAndSetViews();
			}
			UiUtils.reset();
			if (mobiTripContext.getOpenedView() != OpenedView.MAP
					&& mobiTripContext != null) {
				mobiTripContext.freezeTemporary();
			}
			// Runs on each resume that follows a pauseServices, because pause clears
			// servicesStarted.
			if (!servicesStarted) {
				activeServices();
			}

			// Asks the background service for its loading status on each resume.
			getServiceCommunicator().requestLoadingStatus();
			// The welcome dialog shows until one of its buttons writes KEY_FIRST_RUN. Otherwise
			// the data-move check runs when no time has been stored, or when more than a second
			// has passed since the stored time.
			if (!welcomeDialogShown&&mobiTripContext.getSharedPreferences() != null
					&& !mobiTripContext.getSharedPreferences().contains("KEY_FIRST_RUN") ) {
					HintStyleDialog welcomeDialog = getWelcomeDialog();
					welcomeDialogShown = true;
					welcomeDialog.show();
			} else if (!mobiTripContext.getSharedPreferences().contains(
					"KEY_LAST_DATA_MOVE_NOTIFICATION")
					|| System.currentTimeMillis()
							- mobiTripContext
									.getSharedPreferences()
									.getLong(
											"KEY_LAST_DATA_MOVE_NOTIFICATION",
											System.currentTimeMillis()) > MINIMAL_TIME_FOR_DATA_MOVE_NOTIFICATON) {
				checkAndShowDataMoveDialog(); // make notifications about mowing
			}
			if (mapProvider != null) {
				mapProvider.switchMap();
			}
			updatePositionProgram();
			showOpenDialogsAndNotes(); // it will show "ratings" and "contact"
			showWhatIsNew();
		}
	}



	/**
	 * Shows the change history only when upgrading. -1 means no version was stored yet, which is a
	 * fresh install, and then nothing is shown. For example, stored 40158 and current 40160 shows
	 * the changes after 158. The current version is stored before the check, so the dialog
	 * appears once per upgrade.
	 */
	private void showWhatIsNew() {
		try {
		int lastChangesNotification = (int) mobiTripContext
				.getSharedPreferences().getLong("KEY_LAST_CHANGES_NOTIFICATION",
						-1);
			// This local versionCode hides the static versionName field of the same name inside
			// this method.
			int currentVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			this.mobiTripContext.getSharedPreferences().edit()
					.putLong("KEY_LAST_CHANGES_NOTIFICATION", currentVersion)
					.commit();

			if (lastChangesNotification != -1
					&& lastChangesNotification != currentVersion) {
				HistoryDialog whatIsNewDialog = new HistoryDialog(this);
				whatIsNewDialog.show(lastChangesNotification);
			}
		} catch (PackageManager.NameNotFoundException e) {
			MTLog.e(AppUtils.getTag(this), "Unexpected error", e);
		}
	}

	private HintStyleDialog getWelcomeDialog() {
		// Both buttons write KEY_FIRST_RUN and then call showFirstDownloadDialog. The positive
		// button turns hints on. The negative one turns hints off, shows only the configuration
		// hint and answers the general upgrade question as allowed; because hints are now
		// inactive, showFirstDownloadDialog returns at once.
		final HintStyleDialog welcomeDialog = new HintStyleDialog(this);
		welcomeDialog.setCancelable(false);
		welcomeDialog.setBackgroundDrawableResource(R.drawable.mobikcombag2);
		welcomeDialog.setTitle(R.string.welcome_title);
		StringBuilder builder = new StringBuilder();
		builder.append(getText(R.string.contact_text));
		builder.append("\n\n");
		builder.append(getText(R.string.welcome_hint_question));
		welcomeDialog.setDescription(builder.toString());
		welcomeDialog.setPositiveAction(new Action() {
			@Override
			public void doIt() {
				mobiTripContext.getSharedPreferences()
						.edit()
						.putBoolean("KEY_FIRST_RUN",
								false).commit();
				HintManager.setActive(true);
				welcomeDialog.dismiss();
				showFirstDownloadDialog();

			}
		});
		welcomeDialog.setNegativeAction(new Action() {
			@Override
			public void doIt() {
				mobiTripContext.getSharedPreferences()
						.edit()
						.putBoolean("KEY_FIRST_RUN",
								false).commit();
				HintManager.setActive(false);
				HintManager.showSpecialHint(viewFlipper, HintManager.SHOW_HINT_CONFIGURATION, HintBalloonType.DOWN,
						MobiTripActivity.this);
				welcomeDialog.dismiss();
				mobiTripContext.setAllowUpgrade(true);
				mobiTripContext.setGeneralUpgradeQuestionAsked(true);
				showFirstDownloadDialog();
			}
		});
		return welcomeDialog;
	}


	private synchronized void loadConfigurationAndSetViews() {
		// Loads saved state off the main thread, then builds the screens on it. During the load
		// both the places preferences and the context are frozen with setFreez, and onPostExecute
		// releases them. After onPostExecute the flipper holds main panel 0, map 1, AR 2 and modes
		// view 3.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... arg0) {
				try {
					HintManager.cleanDisplayed();
					placesPreferences.setFreez(true, true);
					mobiTripContext.setFreez(true, true);
					mobiTripContext.loadObjectFromFile();
					if (mobiTripContext.getActivePlaceMode() != null) {
						placesPreferences
								.loadObjectFromFile(mobiTripContext
										.getActivePlaceMode());
					}
					// The context is read again after the active mode's place preferences have
					// been loaded.
					mobiTripContext.loadObjectFromFile();
					positionManager.startProviderStateTracking();
					checkAndCopyMapInitMaps();
					mainPanel.loadProgramsAndMaps();
				} catch (Throwable t) {
					MTLog.e(AppUtils.getTag(this), "Unexpected error", t);
					BugSenseHandler.sendExceptionMessage("Critical unknown",
							"On start", new MobiTripException(t));
					// This runs on a worker thread, so showCriticalErrorMessage posts the dialog
					// to the main handler.
					showCriticalErrorMessage(R.string.unexpected_error, mobiTripContext);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				placesPreferences.setFreez(false, false);
				mobiTripContext.setFreez(false, false);
				// A DYNAMIC map mode is not kept at start while the work mode is MAP; it is set to
				// STATIC.
				if (mobiTripContext.getWorkMode() == WorkMode.MAP && mobiTripContext.getMapMode()==MapMode.DYNAMIC) {
					mobiTripContext.setMapMode(MapMode.STATIC);
				}
				// The first upgrade check waits FIRST_UPGRADE_CHECK. Getting the upgrade manager
				// here also creates it and registers it for context actions.
				getPropertyHandler().postDelayed(
						getUpgradeManager().getUpgradeCheckerTask(),
						UpgradeManagerDialog.FIRST_UPGRADE_CHECK);
				if (mainPanel != null&& dataDisplayManager!=null&& modesMainView!=null) {
					viewFlipper.addView(mainPanel);
					viewFlipper
							.addView(dataDisplayManager
									.registerMapProvider(mapProvider));
					viewFlipper.addView(dataDisplayManager
							.registerARProvider(arProvider));
					viewFlipper.addView(modesMainView.getMainView());
					// The splash is removed only after the four screens have been added, so the
					// main panel ends up as child 0.
					viewFlipper.removeView(splashScreenView);
				} else {
					showCriticalErrorMessage(R.string.unexpected_error, mobiTripContext);
				}
				// Starts the check chain at once with the full install dialog. Later rounds run
				// downloadChecker, which calls checkToLoad.
				scheduleDownloadChecks(true, true);
			}
		};
		task.execute();
	}

	private void showGpsConfigurationActivity(boolean onStart) {
		// onStart true marks a prompt that follows detection (NO_GPS_DETECTED); it is shown only
		// once per instance. false marks an explicit request (REQUEST_GPS_ACTIVATE_ON_OS), which
		// shows each time. Both are dropped while services are paused.
		if (wasNoGpsDialog && onStart) {
			return;
		}
		if (!servicesStarted) {
			return;
		}
		int msgId = onStart ? R.string.gps_no_service
				: R.string.gps_service_needed;

		Action yesAction = new Action() {
			@Override
			public void doIt() {
				// Opens the system location settings. A device without that screen gets an error
				// message instead.
				Intent myIntent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				try {
					startActivity(myIntent);
				} catch (ActivityNotFoundException e) {
					UiUtils.showErrorMessage(
							R.string.gps_service_activity_not_found,
							MobiTripActivity.this);
				}
			}
		};
		Action noAction = new Action() {
			@Override
			public void doIt() {
			}
		};
		UiUtils.showDecisionDialog(yesAction, noAction,R.string.gps_no_service_title,this,msgId);
		wasNoGpsDialog = true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// request code used by the QR code scanner
		if (requestCode == 49374) {
			scanInProgress = false;
			processScanResults(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// The hardware menu key opens the left drawer instead of an options menu.
		if ((keyCode == KeyEvent.KEYCODE_MENU)&&getMenuManager()!=null) {
			getMenuManager().openLeftDrawer();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (scanInProgress) {
			super.onBackPressed();
		}
		// A back action pushed onto the context's stack takes precedence. Only when the stack is
		// empty does the opened view decide where back goes.
		Action onBackAction = null;
		if (mobiTripContext != null) {
			onBackAction = mobiTripContext.getOnBackActionFromStack();
		}
		if (onBackAction != null) {
			onBackAction.doIt();
		} else {
			// Leaving AR goes to the map, restores the work mode remembered before AR and reloads
			// places for the map.
			if (mobiTripContext.getOpenedView() == OpenedView.AR) {
				switchToMapView();
				if (prevWorkMode != null) {
					mobiTripContext.setWorkMode(prevWorkMode);
				} else {
					mobiTripContext.setWorkMode(WorkMode.MAP);
				}
				placesPreferences.fireAction(PlacesPreferences.RELOAD_PLACES);

			} else if (mobiTripContext.getOpenedView() == OpenedView.MODES_LIST) {
				// From the modes list, back returns to AR when the list was opened from AR, and to
				// the main screen in every other case.
				if (mobiTripContext.getOpenedFromView() == OpenedView.AR) {
					modesMainView.reset();
					switchToAR();
				} else if (mobiTripContext.getOpenedFromView() == OpenedView.MAP) {
					modesMainView.reset();
					switchToMain();
				} else if (mobiTripContext.getOpenedFromView() == OpenedView.MODES_LIST) {
					modesMainView.reset();
					switchToMain();
				} else {
					modesMainView.reset();
					switchToMain();
				}

			} else if (mobiTripContext.getOpenedView() == OpenedView.FILTER) {
				// From the filter, back returns to the screen the filter was opened from, with
				// main as the default.
				if (mobiTripContext.getOpenedFromView() == OpenedView.AR) {
					modesMainView.reset();
					switchToAR();
				} else if (mobiTripContext.getOpenedFromView() == OpenedView.MAP) {
					modesMainView.reset();
					switchToMapView();
				} else if (mobiTripContext.getOpenedFromView() == OpenedView.MODES_LIST) {
					modesMainView.reset();
					switchToModesList();
				} else {
					modesMainView.reset();
					switchToMain();
				}

			} else if (mobiTripContext.getOpenedView() == OpenedView.MAP) {
				// On the map, when the active program's id is common (in any case), back goes
				// straight to main and records the modes list as the previous screen. Any other
				// program goes back to its modes list.
				if (mobiTripContext.getActivePlaceMode() != null
						&& mobiTripContext.getActivePlaceMode().getProgramId()
								.equalsIgnoreCase("common")) {
					switchToMain();
					mobiTripContext.setOpenedView(OpenedView.MAIN,
							OpenedView.MODES_LIST);
				} else {
					switchToModesList();
				}

			} else if (mobiTripContext.getOpenedView() != OpenedView.MAIN) {
				switchToMain();
			} else {
				// from main
				 try {
				 // Only on the main screen does back leave the activity, after flushing the
				 // statistics timers. Errors there are logged and reported, not rethrown.
				 mobiTripContext.getStatisticsHelper().flushTimers();
				super.onBackPressed();
				 }catch(Exception ex){
				 MTLog.e(AppUtils.getTag(this), "Handled error", ex);
				 BugSenseHandler.sendException(new MobiTripException(ex));
				
				 }
			}
		}
	}

	/**
	 * Unlike back, this opens the recorded previous screen directly; FILTER is reopened without an
	 * update.
	 */
	private void openPrevView() {
		if (mobiTripContext.getOpenedFromView() == OpenedView.AR) {
			switchToAR();
		} else if (mobiTripContext.getOpenedFromView() == OpenedView.FILTER) {
			switchToFilterView(false);
		} else if (mobiTripContext.getOpenedFromView() == OpenedView.MAIN) {
			switchToMain();
		} else if (mobiTripContext.getOpenedFromView() == OpenedView.MAP) {
			switchToMapView();
		} else if (mobiTripContext.getOpenedFromView() == OpenedView.MODES_LIST) {
			switchToModesList();
		} else {
			switchToMain();
		}
	}

	/**
	 * Counts slow-down events in bursts and ignores them while map points are loading. A gap of
	 * more than 5 s resets the count to 1. Example: events at 0, 2 and 4 s give 3; the next one at
	 * 10 s gives 1.
	 */
	private void slowDownDetected() {
		if (!mapProvider.isPointsLoading()) {
			if (System.currentTimeMillis() - lastDelayNotification > MIN_GPS_DECTION) {
				numberOfDelayNotification = 1;
			} else {
				numberOfDelayNotification++;
			}
			lastDelayNotification = System.currentTimeMillis();
		}

	}

	private synchronized boolean checkAndValidateCardAccess(
			final boolean removeJurnal) {
		boolean result;
		// Storage must exist and be mounted; each failing step shows a critical dialog and returns
		// false. The free-space check only shows its dialog, and the method goes on.
		if (Environment.getExternalStorageDirectory() == null) {
			showCriticalErrorMessage(R.string.ci_sd_card_not_found, mobiTripContext);
			result = false;
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			showCriticalErrorMessage(R.string.ci_sd_card_access_faild, mobiTripContext);
			result = false;
		} else {
			try {
				if (!AppUtils.isEnoughSpaceToWork()) {
					showCriticalErrorMessage(getString(R.string.ci_sd_card_no_space)
									+ " "
									+ AppUtils
											.getSizeStringFromBytes(AppUtils.MIN_SIZE_TO_START),
							getString(R.string.ci_sd_card_no_space_title), mobiTripContext);
				}
			} catch (Exception ex) {
				showCriticalErrorMessage(R.string.ci_sd_card_not_found, mobiTripContext);
				return false;

			}
			File sdCard = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			File appRoot = new File(DirUtils.SDCARD_DIR + "/"
					+ DirUtils.APPLICATION_ROOT);
			final File appDir = new File(DirUtils.APPLICATION_DIR);
			if (sdCard.exists()) {
				// Finds the first name, made by adding underscores to the app dir name, that does
				// not exist yet. If APPLICATION_DIR_ exists it tries APPLICATION_DIR__, and so on.
				// The loop ends only through a return.
				File appTmpDir = new File(DirUtils.APPLICATION_DIR + "_");
				while (true) {
					if (!appTmpDir.exists()) {
						final File renameTo = new File(
								appTmpDir.getAbsolutePath());
						// On the very first launch, when there is no dir-check flag and no welcome
						// answer, an app dir that already holds files is offered for removal. If
						// the user accepts, it is renamed to the free name and deleted in the
						// background, the server cache is cleared and INSTALL_PROCESS_FINISHED
						// reloads the lists. The flag is written before the question, so it is
						// asked at most once.
						if (!sharedPreferences
								.contains("KEY_FIRST_DIR_CHECK")
								&& !sharedPreferences
										.contains("KEY_FIRST_RUN")) {
							sharedPreferences.edit()
									.putBoolean("KEY_FIRST_DIR_CHECK", true)
									.commit();

							if (appDir.exists()
									&& appDir.list().length > 0) {
								UiUtils.showDecisionDialog(new Action() {
									@Override
									public void doIt() {
										if (!appDir.renameTo(renameTo)) {
											MTLog.e(AppUtils.getTag(this),
													"Previous dir can not be changed");
										} else {
											AppUtils.removeDirectoryInBackground(
															renameTo, true);
										}
										mobiTripContext
														.getServerDataStorage()
														.clearCache();
										mobiTripContext
														.fireAction(MobiTripContext.INSTALL_PROCESS_FINISHED);
									}
								}, null, R.drawable.conf, R.string.data_prev_install_title,	this, R.string.data_prev_install_des);
							}
						}

						try {
							AppUtils.myMkDirs(new File(
									DirUtils.APPLICATION_DIR));
						} catch (MobiTripException exception) {
							MTLog.e(AppUtils.getTag(this), "Dir problem",
									exception);
							showCriticalErrorMessage(
									R.string.ci_sd_card_access_faild, mobiTripContext);
							return false;
						}

						// we clear archive without waiting!
						for (String file : appRoot.list()) {
							if (file.startsWith(DirUtils.APPLICATION_NAMESPACE
									+ "_")) {
								File tmp = new File(appRoot, file);
								AppUtils.removeDirectoryInBackground(tmp,
										true);
							}
						}
						// we have to create the points dir
						File file = new File(
								DirUtils.APPLICATION_POINTS_DIR);
						try {
							AppUtils.myMkDirs(file);
						} catch (MobiTripException exception) {
							MTLog.e(AppUtils.getTag(this), "Dir problem",
									exception);
							showCriticalErrorMessage(
									R.string.ci_sd_card_access_faild, mobiTripContext);
							return false;
						}
						// SQLite names its rollback journals with the -journal suffix. Such files
						// in the app dir are deleted only on the call from onCreate.
						if (removeJurnal) {
							for (String fileName : appDir.list()) {
								if (fileName.endsWith("-journal")) {
									new File(DirUtils.APPLICATION_DIR,
											fileName).delete();
								}
							}
						}

						return true;
					} else {
						appTmpDir = new File(
								appTmpDir.getAbsolutePath() + "_");
					}
				}
			} else {
				showCriticalErrorMessage(R.string.ci_sd_card_not_found, mobiTripContext);
				result = false;
			}
		}
		return result;
	}


	private void checkAndCopyMapInitMaps() {
		InputStream fis = null;
		try {

			fis = getResources().getAssets().open(
					DirUtils.APPLICATION_MAP_ASSET);

			// The asset stream's available() value serves as a fingerprint of the bundled map
			// archive; when it equals the stored KEY_MAP_SOURCE_ZIP, nothing is extracted. The
			// value is stored only after a complete extraction, so after a failure the next call
			// tries again.
			long available = fis.available();
			if (mobiTripContext.getSharedPreferences().contains(
					"KEY_MAP_SOURCE_ZIP")
					&& mobiTripContext.getSharedPreferences().getLong(
							"KEY_MAP_SOURCE_ZIP", 0) == available) {
				return;
			}

			ZipEntry ze = null;
			ZipInputStream zin = new ZipInputStream(fis);
			File dir = new File(DirUtils.DEFAULT_STORED_MAP_LOCATIONS);

			AppUtils.myMkDirs(dir);

			while ((ze = zin.getNextEntry()) != null) {
				File file = new File(DirUtils.DEFAULT_STORED_MAP_LOCATIONS
						+ ze.getName());

				// Only entries that are missing, or whose size differs from the file on disk, are
				// written. ZipEntry.getSize() returns -1 when the size is unknown, which never
				// equals a file length, so such entries are written again.
				if (!file.exists() || ze.getSize() != file.length()) {

					// Entries ending in mgm or cache.conf are copied in 4 KB chunks; every other
					// entry is created as a directory.
					if (file.getName().endsWith("mgm")
							|| file.getName().endsWith("cache.conf")) {
						File outFile = new File(
								DirUtils.DEFAULT_STORED_MAP_LOCATIONS
										+ ze.getName());
						FileOutputStream fout = new FileOutputStream(outFile);
						byte[] buffer = new byte[4096];
						int len;

						while ((len = zin.read(buffer)) > 0) {
							fout.write(buffer, 0, len);
						}
						fout.close();
					} else {
						AppUtils.myMkDirs(file);
					}
				}
			}
			zin.close();

			mobiTripContext.getSharedPreferences().edit()
					.putLong("KEY_MAP_SOURCE_ZIP", available).commit();

		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this),
					"Error during map extration", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized static void closeWithCriticalErrorMessage(String msg,
			String title) {
		// Builds a non-cancelable alert whose only button finishes the current instance. A null
		// title falls back to the generic critical-issue string. After the first dialog the static
		// flag turns later calls into no-ops.
		if (!isCriticalErrorOn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(myInstance);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(msg);
			if (title == null) {
				builder.setTitle(R.string.critical_issue);
			} else {
				builder.setTitle(title);
			}
			builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface arg0,
						final int arg1) {
					myInstance.finish();
				}
			});
			builder.setCancelable(false);
			builder.show();
			isCriticalErrorOn = true;
		}
	}

	/**
	 * Looks up the string through the current instance, so getActivity must not be null.
	 */
	public synchronized static void showCriticalErrorMessage(final int msgId, MobiTripContext mobiTripContext) {
		showCriticalErrorMessage(getActivity().getString(msgId), null, mobiTripContext);
	}

	/**
	 * The dialog must be built on the main thread. On that thread it is built directly; from any
	 * other thread it is posted to the front of the handler's queue, ahead of other pending work.
	 * With a context the activity's main-thread handler is used; without one, a new handler for
	 * the calling thread's looper.
	 */
	public synchronized static void showCriticalErrorMessage(final String msg,
			final String title, MobiTripContext mobiTripContext) {
		Handler handler = null;
		if(mobiTripContext!=null)
			handler = getPropertyHandler();
		else
			handler = new Handler();
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			closeWithCriticalErrorMessage(msg, title);
		} else {
			handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					closeWithCriticalErrorMessage(msg, title);
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return getMenuManager()!=null?getMenuManager().onCreateOptionsMenu(menu):false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu content depends on the opened view. Without a context or a menu manager, no
		// menu is shown.
		return getMenuManager()!=null&&mobiTripContext!=null?getMenuManager().onPrepareOptionsMenu(menu, mobiTripContext.getOpenedView()):false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getMenuManager()!=null?getMenuManager().onOptionsItemSelected(item):false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Each close of the options menu writes the context to file.
		mobiTripContext.saveObjectToFile();
	}

	private void qrCodeScan() {
		// Makes sure a mode is active before scanning: if none is, the map-and-favourite mode is
		// activated silently.
		if (this.mobiTripContext.getActivePlaceMode() == null) {
			this.mobiTripContext
					.fireAction(
							MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY,
							ProgramMode.getMapAndFaviroteProgramMode(this.mobiTripContext,this));
		}
		scanInProgress = true;
		ScanIntentExecutor.initiateScan(MobiTripActivity.this,
				getString(R.string.qr_code_instal_title),
				getString(R.string.qr_code_instal_question),
				getString(R.string.yes), getString(R.string.no));
	}

	private void switchToMapProgram() {
		ProgramMode toRun = ProgramMode.getMapAndFaviroteProgramMode(this.mobiTripContext,this);
		mobiTripContext
				.fireAction(
						MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE,
						toRun);
		this.mobiTripContext
				.fireAction(
						MobiTripContext.SWITCH_TO_MAP);
	}

	private void processScanResults(final int requestCode,
			final int resultCode, final Intent data) {

		if (resultCode != RESULT_CANCELED) {
			Pair<String, String> pair = ScanIntentExecutor.parseActivityResult(
					requestCode, resultCode, data);
			if (pair != null) {
				if (pair.first.startsWith("MTQRC")) {
					MTLog.d("scan test", "request code:" + requestCode);
					MTLog.d("scan test", "result code:" + resultCode);
					MTLog.d("scan test", "first:" + pair.first);
					MTLog.d("scan test", "secound:" + pair.second);
					if (this.mobiTripContext.getActivePlaceMode() == null) {
						this.mobiTripContext
								.fireAction(
										MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY,
										ProgramMode.getMapAndFaviroteProgramMode(this.mobiTripContext,this));
					}
					this.mobiTripContext
							.fireAction(
									MobiTripContext.SWITCH_TO_MAP);
					placeDistributor.decodeFromQRCode(pair.first);

				} else if (pair.first.startsWith("http://")) {
					QrCodeResultDialog dialog = new QrCodeResultDialog(
							pair.first, this);
					dialog.show();
				}
			} else {
				UiUtils.showErrorMessage(R.string.qr_code_unknown, this);
			}

		}
	}

	@Override
	public void onActionExecution(final int action, final Object... parameters) {
		// Compares the action with the context constants in turn, and the first match wins. Only
		// the install-finished branch posts to the main handler; the other branches run on the
		// caller's thread.
		if (MobiTripContext.OPEN_APPLICATION_CONFIGURATION_ACTION.equals(action)) {
			showConfigurationDialog();
		} else if (MobiTripContext.REQUEST_GPS_SWITCH
				.equals(action)) {
			switchGps();
		} else if (MobiTripContext.SWITCH_TO_MAP_PROGRAM
				.equals(action)) {
			switchToMapProgram();
		} else if (MobiTripContext.SWITCH_TO_CONTROL_MODE_FILTER
				.equals(action)) {
			switchToFilterView(true);
		} else if (MobiTripContext.SWITCH_TO_CONTROL_MODE_FILTER_NO_UPDATE
				.equals(action)) {
			switchToFilterView(false);
		} else if (MobiTripContext.OPEN_PREVIOUS_VIEW.equals(action)) {
			openPrevView();
		} else if (MobiTripContext.MAP_FILTER_UPDATED.equals(action)) {
			updateFilterSwitchToMapOrAR();
		} else if (MobiTripContext.SWITCH_TO_CONTROL_MODE_WITHOUT_UPDATE
				.equals(action)) {
			switchToCurrentProgramControlView();
		} else if (MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST
				.equals(action)) {
			switchToModesList();
		} else if (MobiTripContext.CALL_CHECK_FOR_DATA_MOVE_HINT
				.equals(action)) {
			getChangeRootDirDialog().checkAndShowSDCardDataMove(
					programModesManager, this);
		} else if (MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE
				.equals(action) || MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY.equals(action)) {
			// Optional positional parameters: [0] the ProgramMode, [1] a Boolean for route
			// navigation, [2] a WgsPoint to center on, [3] an Action to run after the switch. A
			// missing or wrongly typed entry leaves null or false. Example:
			// fireAction(REQUEST_ACTIVE_PLACE_MODE_UPDATE, mode) launches mode with no centering
			// and no route, and not silently.
			ProgramMode programMode = null;
			if (parameters != null && parameters.length > 0
					&& parameters[0] instanceof ProgramMode) {
				programMode = (ProgramMode) parameters[0];
			}

			boolean withRouteNavigation = false;
			if (parameters != null && parameters.length > 1
					&& parameters[1] instanceof Boolean) {
				withRouteNavigation = (Boolean) parameters[1];
			}
			WgsPoint centerAt = null;
			if (parameters != null && parameters.length > 2
					&& parameters[2] instanceof WgsPoint) {
				centerAt = (WgsPoint) parameters[2];
			}

			Action doAfterSwitch = null;
			if (parameters != null && parameters.length > 3
					&& parameters[3] instanceof Action) {
				doAfterSwitch = (Action) parameters[3];
			}

			getPlaceModeLauncher().launch(programMode, centerAt,
					withRouteNavigation, MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY.equals(action), doAfterSwitch);
		} else if (MobiTripContext.INSTALL_PROCESS_FINISHED.equals(action) || MobiTripContext.CACHE_MAIN_LOADED.equals(action)) {
			// may be called from a worker thread
			getPropertyHandler().post(new Runnable() {
				@Override
				public void run() {
					// Reloads the program and map lists, then reactivates the map; if the map is
					// open, this passes through the main screen and back.
					mainPanel.loadProgramsAndMaps();
					mapUpdated();
				}
			});
		} else if (MobiTripContext.OPEN_QR_CODE_SCAN_ACTION.equals(action)) {
			qrCodeScan();
		} else if (1 == action) {
			resetHints();
		} else if (0 == action) {
			resetConfiguration();
		} else if (MobiTripContext.REQUEST_APP_RESTART.equals(action)) {
			shutDownRequested();
		} else if (MobiTripContext.SWITCH_TO_MAIN.equals(action)) {
			switchToMain();
		} else if (MobiTripContext.ADD_NEW_PLACE_ACTION.equals(action)) {
			placeDistributor.showNewPlaceDialog(this);
		} else if (MobiTripContext.PROGRAM_UPGRADE_FAILED.equals(action)) {
			programModeUpgradeFailed();
		} else if (MobiTripContext.ACTIVE_PLACE_MODE_UPDATED.equals(action)) {
			// Refreshes the main panel shortcuts for the map mode and the new active mode, then
			// restarts usage tracking for the current screen.
			mainPanel.setProgramShortCuts(ProgramMode.getMapAndFaviroteProgramMode(
					mobiTripContext,this),mobiTripContext.getActivePlaceMode());
			updateStatisticsTracking();
		} else if (MobiTripContext.SHOW_CONTACT.equals(action)) {
			showContactDialog();
		} else if (MobiTripContext.SWITCH_TO_MAP.equals(action)) {
			switchToMapView();
		} else if (MobiTripContext.SHOW_DOWNLOAD_DIALOG.equals(action)) {
			showDataDownloadDialog();
		} else if (MobiTripContext.SHOW_DATA_DOWNLOAD_DIALOG.equals(action)) {
			showDataDownloadDialog();
		} else if (MobiTripContext.SHOW_ABOUT.equals(action)) {
			showAboutView();
		} else if (MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG.equals(action)) {
			showDataManagementDialog();
		} else if (MobiTripContext.SHOW_RATING_US.equals(action)) {
			showRaitingUsDialog();
		} else if (MobiTripContext.OPEN_NAVIGATION.equals(action)) {
			if (parameters != null && parameters.length > 0
					&& parameters[0] instanceof MTPlace) {
				showNavigationDialog((MTPlace) parameters[0]);
			}
		} else if (MobiTripContext.OPEN_WORK_MODE_DIALOG.equals(action)) {
			openWorkModeDialog();
		} else if (MobiTripContext.OPEN_APPLICATION_MENU_ACTION.equals(action)) {
			openMenu();
		} else if (MobiTripContext.OPEN_DATA_OPTYMALIZATION.equals(action)) {
			checkAndShowDataMoveDialog();
		} else if (MobiTripContext.MAP_REMOVED.equals(action)) {
			checkAndCopyMapInitMaps();
		} else if (MobiTripContext.CHANGE_MAP_ONLINE_ACTIVE.equals(action)) {
			updateOnlineMap();
		} else if (MobiTripContext.GPS_ACTIVATED.equals(action)) {
			gpsActivated();
		} else if (MobiTripContext.REQUEST_GPS_ACTIVATE_ON_OS.equals(action)) {
			showGpsConfigurationActivity(false);
		} else if (MobiTripContext.NO_GPS_DIRECTION.equals(action)) {
			if (this.mobiTripContext.getOpenedView() == OpenedView.MAP) {
				UiUtils.showHintMessage(this,
						new String[] { getString(R.string.no_gps_direction) });
			}
		} else if (MobiTripContext.NO_GPS_DETECTED.equals(action)) {
			showGpsConfigurationActivity(true);
		} else if (MobiTripContext.SLOW_DOWN_DETECTED.equals(action)) {
			slowDownDetected();
		} else if (MobiTripContext.CHECK_UPGRADED_PACKAGES.equals(action)) {
			getInstallProgressDialog().show();
		} else if (MobiTripContext.CHECK_DOWNLOAD_PACKAGES.equals(action)) {
			getInstallProgressDialog().show();
		} else if (MobiTripContext.UNLOCK_INSTALLATION.equals(action)) {
			getInstallProgressDialog().show();
		} else if (2 == action) {
			showCompassCalibrationDialog();
		}
	}

	/**
	 * Flips the GPS flag. onPropertyUpdate handles ACTIVE_GPS by starting or stopping tracking and
	 * showing a status hint.
	 */
	private void switchGps() {
		mobiTripContext.setActiveGps(!mobiTripContext.isActiveGps(),true);
	}

	/**
	 * Used for an app restart: the forced performDestroy ends the process and sets an alarm that
	 * relaunches the activity 1500 ms later.
	 */
	private void shutDownRequested() {
		performDestroy(true, 1500);
	}

	@Override
	public void onPropertyUpdate(final int property) {
		if (MobiTripContext.ACTIVE_GPS.equals(property)) {
			if (mobiTripContext.isActiveGps()) {
				positionManager.startTracking();
				UiUtils.showHintMessage(this, new int[] {R.string.gps_status_service_up});
			} else {
				positionManager.stopTracking();
				UiUtils.showHintMessage(this, new int[] {R.string.gps_status_service_down});
			}
		} else if (MobiTripContext.ALLOWED_MAP_ONLINE.equals(property) || MobiTripContext.STOP_ANY_MOBILE_ACCESS.equals(property)) {
			// The online map stays on only while online maps are allowed and mobile access is not
			// stopped. Example: allowed, but with mobile access stopped, gives off.
			mobiTripContext
					.setOnlineMapActive(mobiTripContext
							.isAllowedOnlineMap()
							 && !mobiTripContext
									.isStopAnyMobileAccess());
		} else if (MobiTripContext.WORK_MODE.equals(property)) {
			workModeUpdate();
		} else if (MobiTripContext.GPS_LOCATION.equals(property)) {
			// Each location update picks the position program again and records the time of the
			// last fix for gpsActivated.
			updatePositionProgram();
			gpsActive();
		} else if (MobiTripContext.UPGRADE_DETECTED.equals(property)) {
			notifyAboutUpgrade();
		} else if (MobiTripContext.GPS_SERVICE_PROVIDER_STATUS.equals(property)) {
			getConfigurationDialog().reload();
		} else if (MobiTripContext.OPENED_VIEW.equals(property)) {
			updateStatisticsTracking();
		}
	}

	private void updateStatisticsTracking() {
		switch(mobiTripContext.getOpenedView()){
			// AR has no break: it reports AR use and then, like MAP and FILTER, starts tracking
			// the active mode's program. The main, none and list screens stop tracking.
			case AR:
				mobiTripContext.getStatisticsHelper().reportFeatureUsage("AR");
			case MAP:
			case FILTER:
				mobiTripContext.getStatisticsHelper().startTrakckingProgramUsage(mobiTripContext.getActivePlaceMode());
				break;
			case MAIN:
			case NONE:
			case MODES_LIST:
				mobiTripContext.getStatisticsHelper().stopTracking();

		}
	}

	private void notifyAboutUpgrade() {
		long lastUpgradeNotification = mobiTripContext.getSharedPreferences()
				.getLong("KEY_LAST_UPGRADE_NOTIFICATION", 0);
		long now = System.currentTimeMillis();
		// Shows the upgrade hint at most once per 12 hours across runs, once per instance, and
		// never while another hint is showing. The stored time is updated before the hint appears.
		if (now - lastUpgradeNotification > MINIMAL_TIME_FOR_UPGRADE_NOTIFICATON
				&& !showUpgradeHint&& !HintManager.isShowing()) {
			mobiTripContext.getSharedPreferences().edit()
			.putLong("KEY_LAST_UPGRADE_NOTIFICATION", now).commit();
			AppUtils.vibrate(new long[] {0,200,100,200}, this);
			// The hint text depends on isAllowMobileUpgrade.
			if (mobiTripContext.isAllowMobileUpgrade()) {
				HintManager.dispayInfoHint(1, viewFlipper,
						R.drawable.mobikhint, R.string.hint_upgrade_find_title,
						R.string.hint_upgrade_find_short, this);
			} else {
				HintManager.dispayInfoHint(1, viewFlipper,
						R.drawable.mobikhint, R.string.hint_upgrade_find_title,
						R.string.hint_upgrade_find_short_wifi, this);
			}
			showUpgradeHint = true;

		}
	}

	private void openMenu() {
		getPropertyHandler().post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void openWorkModeDialog() {
		WorkModesDialog modesDialog = new WorkModesDialog(mobiTripContext,
				this);
		modesDialog.show();
	}

	/**
	 * Toggles the online map. Turning it off happens at once. Turning it on goes through the
	 * network checker, which receives the action that enables the map and shows the hint.
	 */
	private void updateOnlineMap() {
		if (!mobiTripContext.isOnlineMapActive()) {
			getNetworkStatusChecker().canBeOnlineMap(new Action() {
				@Override
				public void doIt() {
					mobiTripContext.setOnlineMapActive(true);
					UiUtils.showHint(mobiTripContext,
							MobiTripActivity.this,
							R.string.online_map_enabled);
				}
			}, null, this);
		} else {
			mobiTripContext.setOnlineMapActive(false);
			UiUtils.showHint(mobiTripContext, this,
					R.string.online_map_disabled);
		}
	}

	private void showNavigationDialog(final MTPlace destination) {
		if (destination != null) {
		final ActionSingle<NavigationType> openNav = new ActionSingle<NavigationType>() {
				@Override
				public void doIt(NavigationType type) {
					WgsPoint spoint = mobiTripContext.getLocationInWgs();
					WgsPoint dpoint = destination.getWgsLocation();
					StringBuilder uriGoogleMapsString = new StringBuilder();
					// Builds a maps query with saddr only when there is a fix and daddr always.
					// Each coordinate has six decimals and uses Locale.US, so the separator is a
					// dot on any device locale. Example: a fix at 52.2297, 21.0122 gives
					// saddr=52.229700,21.012200&.
					uriGoogleMapsString.append("http://maps.google.com/?");
					if (spoint != null) {
						uriGoogleMapsString
								.append("saddr=" + String.format(Locale.US, "%.6f",spoint.getLat()) + ","
										+ String.format(Locale.US, "%.6f",spoint.getLon()) + "&");
					}
					uriGoogleMapsString
							.append("daddr=" + String.format(Locale.US, "%.6f",dpoint.getLat()) + ","
									+ String.format(Locale.US, "%.6f",dpoint.getLon()));
					// WALK becomes dirflg=w; every other navigation type becomes dirflg=d.
					if (type == NavigationType.WALK) {
						uriGoogleMapsString.append("&dirflg=w");
					} else {
						uriGoogleMapsString.append("&dirflg=d");
					}
					try {
						Intent intent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse(uriGoogleMapsString.toString()));
						// The explicit component targets one maps activity. If it is missing, or
						// anything else fails, an error message is shown.
						intent.setComponent(new ComponentName(
								"com.google.android.apps.maps",
								"com.google.android.maps.MapsActivity"));
						startActivity(intent);
					} catch (Throwable e) {
						UiUtils.showErrorMessage(
								R.string.open_navigation_error,
								MobiTripActivity.this);
					}
				}
			};
			// The network check runs checkMode, which asks for the navigation type in a picture
			// dialog; the choice is then passed to openNav. The navigation hint is posted 300 ms
			// after the dialog is shown and anchors to the dialog's view.
			Action checkMode = new Action() {
				@Override
				public void doIt() {
					final EnumSwitchPictureDialog askDialog = new EnumSwitchPictureDialog(
							getResources().getDrawable(
									R.drawable.googlenavigation),
							MobiTripActivity.this
									.getString(R.string.choose_navigation_mode),
							null, new ActionSingle<NavigationType>() {
								@Override
								public void doIt(final NavigationType choosed) {
									openNav.doIt(choosed);
								}
							}, null, MobiTripActivity.this,
							NavigationType.values());
					askDialog.show();
					MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							HintManager.showHint(askDialog.getAnchorView(), HintManager.SHOW_HINT_NAVIGATION,
									HintBalloonType.CENTER,
									MobiTripActivity.this);
						}
					}, 300);
				}
			};
			getNetworkStatusChecker().canOpenNavNetwork(checkMode, null, this);
		}
	}

	private synchronized void showFirstDownloadDialog() {
		// Runs at most once per instance, and only after the welcome dialog has been answered with
		// hints on. skipLoadingDialog blocks later calls.
		if (skipLoadingDialog||!mobiTripContext.getSharedPreferences().contains("KEY_FIRST_RUN")||!HintManager.isActive()) {
			return;
		}
		BugSenseHandler.sendEvent("First start");
		skipLoadingDialog = true;
		int programs = programModesManager.getProgramFromDatabase().size();
		int mapss = programModesManager.getMapNumber();
		boolean maploading = false;
		boolean packageloading = false;
		boolean mapInstalling = false;
		boolean packageInstalling = false;

		// Files in the download dir whose names contain mgz or agz and end in _ready or _loading
		// mark a map or package install in progress. Example: a name containing mgz and ending in
		// _ready sets mapInstalling.
		File dir = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		if (dir.exists() && dir.list() != null) {
			for (String file : dir.list()) {
				if (file.contains("mgz")
						&& (file.endsWith("_ready") || file
								.endsWith("_loading"))) {
					mapInstalling = true;
				}
				if (file.contains("agz")
						&& (file.endsWith("_ready") || file
								.endsWith("_loading"))) {
					packageInstalling = true;
				}
			}
		}
		if (mobiTripContext.getLoadingMaps().size() > 0) {
			maploading = true;
		}
		if (mobiTripContext.getLoadingPackets().size() > 0) {
			packageloading = true;
		}

		int msg = 0;
		int title = 0;
		boolean show = false;
		// With hints on, the first matching case picks the message. No data and nothing in
		// progress asks for maps and packages. No packages and none in progress asks for packages.
		// No maps and none in progress shows a hint instead of a dialog. A second chain shows
		// download-in-progress hints.
		if (mobiTripContext.getHintTypes() == HintTypes.SHOW) {
			if (mapss == 0 && programs == 0 && !maploading && !packageloading
					&& !mapInstalling && !packageInstalling) {
				title = R.string.load_start_no_data;
				msg = R.string.load_start_no_maps_packages;
				show = true;
			} else if (programs == 0 && !packageloading && !packageInstalling) {
				title = R.string.load_start_no_data;
				msg = R.string.load_start_no_packages;
				show = true;
			} else if (mapss == 0 && !maploading && !mapInstalling) {
				HintManager.showHint(mainPanel.getAnchorView(),
						HintManager.SHOW_NO_MAP_HINT,
						HintBalloonType.CENTER_UP, this);
			}
			if (mapss == 0 && programs == 0 && maploading && packageloading
					&& !mapInstalling && !packageInstalling) {
				HintManager.showHint(viewFlipper, HintManager.SHOW_MAP_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT, HintBalloonType.MAIN_TOP,
						this);
			} else if (mapss == 0 && maploading && !mapInstalling) {
				HintManager.showHint(viewFlipper, HintManager.SHOW_MAP_DOWNLOAD_IN_PROGRESS_HINT, HintBalloonType.MAIN_TOP,
						this);
			} else if (programs == 0 && packageloading && !packageInstalling) {
				HintManager.showHint(viewFlipper, HintManager.SHOW_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT, HintBalloonType.MAIN_TOP,
						this);
			}
		}
		long now = System.currentTimeMillis();
		long lastEmptyNotification = mobiTripContext.getSharedPreferences()
				.getLong("KEY_LAST_EMPTY_DATA_NOTIFICATION", 0);
		Action openLoad = null;
		// The dialog shows only when a case above chose it and the last empty-data notice is more
		// than an hour old. Otherwise, with programs present, nothing in flight and the upgrade
		// question not yet asked, upgrades are allowed silently. In all remaining cases the main
		// menu hint is posted.
		if (show && now - lastEmptyNotification > MINIMAL_TIME_FOR_EMPTY_NOTIFICATON) {
			openLoad = new Action() {
				@Override
				public void doIt() {
					getDataDownloadDialog().show();
				}
			};
			HintStyleDialog hintStyleDialog = new HintStyleDialog(3, this);
			hintStyleDialog.setImageResource(R.drawable.mobikhint);
			hintStyleDialog.setPositiveAction(openLoad);
			hintStyleDialog.setNegativeAction(null);
			hintStyleDialog.setTitle(title);
			hintStyleDialog.setDescription(msg);
			hintStyleDialog.show();
			mobiTripContext
					.getSharedPreferences()
					.edit()
					.putLong("KEY_LAST_EMPTY_DATA_NOTIFICATION", now).commit();
		} else if (mobiTripContext.getHintTypes() == HintTypes.SHOW
				&& programs > 0 && !packageInstalling && !mapInstalling
				&& !packageloading && !maploading
				&& !mobiTripContext.isGeneralUpgradeQuestionAsked()) {
			mobiTripContext.setAllowUpgrade(true);
			mobiTripContext.setGeneralUpgradeQuestionAsked(true);
		} else {
			getPropertyHandler().postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					HintManager.showHint(viewFlipper, HintManager.SHOW_MAIN_MENU_HINT, HintBalloonType.DOWN,
							MobiTripActivity.this);
				}
			});
		}
	}

	private void gpsActive() {
		lastGpsActiveTime = System.currentTimeMillis();
	}

	private void gpsActivated() {
		if (mapProvider != null && mapProvider.getMapView() != null) {
			long now = System.currentTimeMillis();
			// Alerts only when the map is open, no fix came in the last 5 seconds and the last
			// alert is more than 5 minutes old. Example: fixes stop at t=0 and GPS reactivates at
			// t=30 s, with the last alert 10 minutes ago: hint plus a 1 s vibration. The active
			// time is updated either way, so a burst of activations alerts once.
			if (now - lastGpsActiveTime > MIN_GPS_DECTION
					&& now - lastGpsVibrationTime > MIN_VIBRATE_INTERVAL
					&& mobiTripContext.getOpenedView() == OpenedView.MAP) {
				HintManager.dispayInfoHint(R.string.gps_activated,
						mapProvider.getMapView(), R.drawable.position,
						R.string.gps_activated, null, this);
				AppUtils.vibrate(1000, this);
				lastGpsVibrationTime = now;
			}
			lastGpsActiveTime = now;
		}
	}

	/**
	 * switchToMapView does nothing while the map is open, so an open map is left for main and
	 * re-entered after the map has been reactivated.
	 */
	private void mapUpdated() {
		if (mobiTripContext.getOpenedView() == OpenedView.MAP) {
			switchToMain();
			dataDisplayManager.activateMap();
			switchToMapView();
		} else {
			dataDisplayManager.activateMap();
		}
	}

	/**
	 * Asks first. Confirming resets the context with resetToWorkMode and shows a confirmation
	 * hint.
	 */
	private void resetConfiguration() {
		Action yesAction = new Action() {
			@Override
			public void doIt() {
				mobiTripContext.resetToWorkMode();
				UiUtils.showHint(
						mobiTripContext,
						MobiTripActivity.this,
						R.string.appilcationConfiguration_reset_message);
			}
		};
		UiUtils.showDecisionDialog(yesAction, null,
				R.string.appilcationConfiguration, this,
				R.string.appilcationConfiguration_reset_question);
	}


	/**
	 * Records the screen the filter came from; back from FILTER returns to it.
	 */
	private void switchToFilterView(boolean update) {
		mapProvider.deactiveAllModes();
		modesMainView.switchTo(MainMode.FILTER, update);
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(modesMainView
				.getMainView()));
		this.mobiTripContext.setOpenedView(OpenedView.FILTER,
				mobiTripContext.getOpenedView());
	}

	/**
	 * Shows the control view without changing its mode or the recorded opened view.
	 */
	private void switchToCurrentProgramControlView() {
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(modesMainView
				.getMainView()));
	}

	private void switchToModesList() {
		mapProvider.deactiveAllModes();
		int modesNumber = programModesManager.getProgramModesFromCache(
				mobiTripContext.getActivePlaceMode()).size();
		Program program = programModesManager.getProgramFromCache(mobiTripContext.getActivePlaceMode());
		// A program with exactly one mode, or a MAP program, has no list to pick from: from main
		// this opens the map, and from the map it returns to main. From other screens the list is
		// shown anyway. Example: one cached mode, with main open, leads straight to the map.
		if ((modesNumber > 0 && modesNumber < 2)
				|| (program != null && program.getProgramType() == ProgramType.MAP)) {
			if (mobiTripContext.getOpenedView() == OpenedView.MAIN) {
				switchToMapView();
				return;
			} else if (mobiTripContext.getOpenedView() == OpenedView.MAP) {
				switchToMain();
				return;
			}
		}
		modesMainView.switchTo(MainMode.MODES_LIST, false);
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(modesMainView
				.getMainView()));

		// When the list is reached from the map or main, main is recorded as the previous screen.
		if (mobiTripContext.getOpenedFromView() == OpenedView.MAP
				|| mobiTripContext.getOpenedFromView() == OpenedView.MAIN) {
			this.mobiTripContext.setOpenedView(OpenedView.MODES_LIST,
					OpenedView.MAIN);
		} else {
			this.mobiTripContext.setOpenedView(OpenedView.MODES_LIST,
					mobiTripContext.getOpenedView());
		}
	}

	private void programModeUpgradeFailed() {
		mainPanel.loadProgramsAndMaps();
		switchToMain();
		HintManager.dispayWarningHint(17, viewFlipper,
				R.string.upgrade_failed_title, R.string.upgrade_failed, this);
	}

	private void resetHints() {
		this.mobiTripContext.setHintTypes(HintTypes.SHOW);
		HintManager.reset();
	}

	// ******************GETTERS********************************


	private ConfigurationDialog getConfigurationDialog() {
		// Created on first use and reused afterwards; GPS provider status updates reload it.
		if (configurationDialog == null) {
			configurationDialog = new ConfigurationDialog(mobiTripContext,
					this);
		}
		return configurationDialog;
	}

	private void showConfigurationDialog() {
		getConfigurationDialog().showDialog();
	}

	/**
	 * Remembers each non-AR mode so that back from AR can restore it.
	 */
	private void workModeUpdate() {
		if (mobiTripContext.getWorkMode() == WorkMode.AR) {
			switchToAR();
		} else {
			prevWorkMode = mobiTripContext.getWorkMode(); // restored when leaving AR
		}

	}


	private void switchToAR() {
		mapProvider.deactiveAllModes();
		modesMainView.reset();
		// Child 2 is the AR view because of the order in which onPostExecute adds the screens. AR
		// starts before places are reloaded for it.
		viewFlipper.setDisplayedChild(2);
		this.mobiTripContext.setOpenedView(OpenedView.AR,
				mobiTripContext.getOpenedView());
		arProvider.start();
		placesPreferences.fireAction(PlacesPreferences.RELOAD_PLACES);
	}

	/**
	 * Child 0 is the main panel. The temporary freeze is set again, matching its cancel in
	 * switchToMapView, and the panel shows any hints it still has to show.
	 */
	public void switchToMain() {
		mapProvider.deactiveAllModes();
		arProvider.stop();
		modesMainView.reset();
		viewFlipper.setDisplayedChild(0);
		this.mobiTripContext.setOpenedView(OpenedView.MAIN,
				mobiTripContext.getOpenedView());
		mobiTripContext.freezeTemporary();
		mainPanel.showMissingHints();
	}

	private void switchToMapView() {
		// Does nothing when the map is already open. Otherwise it lifts the temporary freeze,
		// shows the map child found by identity, refreshes the map and records the map as opened.
		// Without a location the work mode falls back to MAP; without an active GPS provider
		// NO_GPS_DETECTED is fired, which leads to the one-time settings prompt.
		if (mobiTripContext.getOpenedView() != OpenedView.MAP) {
			arProvider.stop();
			modesMainView.reset();
			mobiTripContext.cancelFreezeTemporary();
			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(mapProvider
					.getMapView())); // set map view
			mapProvider.switchMap();
			this.mobiTripContext.setOpenedView(OpenedView.MAP,
					mobiTripContext.getOpenedView());
			if(mobiTripContext.getLocation()==null){
				this.mobiTripContext.setWorkMode(WorkMode.MAP);
			}
			// notify when no GPS provider is active after switching to the map
			if(!mobiTripContext.isGpsServiceProviderActivated()){
				mobiTripContext.fireAction(MobiTripContext.NO_GPS_DETECTED);
			}
		}
	}

	/**
	 * Calling removeCallbacks first keeps at most one pending copy of the chosen runnable.
	 * now=true runs it on the next pass of the main loop; otherwise it runs after
	 * BackgroundService.READY_INSTALL_CHECK.
	 */
	private void scheduleDownloadChecks(boolean now, boolean all) {
		Runnable run;
		if (all) {
			run = downloadCheckerAll;
		} else {
			run = downloadChecker;
		}
		getPropertyHandler().removeCallbacks(run);
		if (now) {
			getPropertyHandler().post(run);
		} else {
			getPropertyHandler().postDelayed(run,
					BackgroundService.READY_INSTALL_CHECK);
		}
	}

	/**
	 * Full check, used once when the screens are built: it shows the install dialog and then hands
	 * over to downloadChecker for later rounds. The finally block schedules the next round even if
	 * the dialog throws, as long as checks are still enabled.
	 */
	private Runnable downloadCheckerAll = new Runnable() {
		@Override
		public void run() {
			try {
				if (!keepCheckSchedule) {
					return;
				}
				getInstallProgressDialog().show();
			} finally {
				if (keepCheckSchedule) {
					scheduleDownloadChecks(false, false);
				}
			}
		}
	};

	/**
	 * Periodic check: asks the install dialog whether something is ready to load, then schedules
	 * itself again after the same delay until pauseServices clears keepCheckSchedule.
	 */
	private Runnable downloadChecker = new Runnable() {
		@Override
		public void run() {
			try {
				if (!keepCheckSchedule) {
					return;
				}
				getInstallProgressDialog().checkToLoad();
			} finally {
				if (keepCheckSchedule) {
					scheduleDownloadChecks(false, false);
				}
			}
		}
	};

	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			super.onNewIntent(intent);
			// A launch from the download notification carries MT_NOTIFICATION_MANAGER_CLICKED: the
			// first-download prompt is suppressed and the install dialog is shown on the main
			// thread. Because onStart passes getIntent() here as well, the same launch intent is
			// handled again on each start.
			if (mobiTripContext != null && intent != null
					&& intent.getAction() != null
					&& intent.getAction().equals(
							"MT_NOTIFICATION_MANAGER_CLICKED")) {
				skipLoadingDialog = true;
				getPropertyHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							getInstallProgressDialog().show();
						} catch (Throwable e) {
							Log.e(AppUtils.getTag(MobiTripActivity.class),
									"New intetn execution failed");
						}
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		pauseServices();
		stopTrackerSession();
		super.onPause();
	}

	private synchronized void pauseServices() {
		// Clearing the flag first means a pending check run ends without scheduling the next one.
		keepCheckSchedule = false;
		// Components may still be null when onCreate stopped early or wiring failed, hence the
		// checks.
		if (arProvider != null) {
			arProvider.stop();
		}

		if (positionManager != null) {
			positionManager.stopTracking();
			positionManager.startProviderStateTracking(); // keep tracking
			// provider state while paused

		}
		if (orientationManager != null) {
			orientationManager.stopTracking();
		}
		if (serviceCommunicator != null) {
			serviceCommunicator.close();
		}
		if (mobiTripContext != null) {
			mobiTripContext.setFreeze(true);
		}

		if (dataDisplayManager != null) {
			dataDisplayManager.pauseMap();
		}
		// The receiver's last mobile state is kept for the receiver that activeServices creates
		// next. One unregisterReceiver call removes both of its filter registrations.
		if (networkRecevier != null) {
			this.lastMobileState = networkRecevier.isLastMobileState();
			this.unregisterReceiver(networkRecevier);
			networkRecevier = null;
		}
		PlaceDAO.closeAll();
		servicesStarted = false;

	}

	private synchronized void activeServices() {
		if (mobiTripContext != null && positionManager != null) {
			// Provider-state tracking always resumes; position tracking resumes only when GPS is
			// switched on in the context. After that the context is unfrozen.
			positionManager.startProviderStateTracking();
			if (mobiTripContext.isActiveGps()) {
				positionManager.startTracking();
			}
			mobiTripContext.setFreeze(false);
		}


		if (orientationManager != null) {
			orientationManager.startTracking();
		}
		// mapUpdated reactivates the map, passing through main if the map is open.
		if (dataDisplayManager != null) {
			mapUpdated();
		}

		// A new receiver is built from the saved mobile state, made to evaluate the network once,
		// and registered for connectivity and Wi-Fi state broadcasts.
		if (networkRecevier == null) {
			networkRecevier = new NetRecevier(getNetworkStatusChecker(),
					lastMobileState, mobiTripContext, this);
			networkRecevier.networkStatusUpdated();
			registerReceiver(networkRecevier, new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE"));
			registerReceiver(networkRecevier, new IntentFilter(
					"android.net.wifi.WIFI_STATE_CHANGED"));
		}

		if (arProvider != null) {
			if (mobiTripContext.getOpenedView() == OpenedView.AR) {
				arProvider.start();
			}
		}
		servicesStarted = true;
		// Restarts the delayed check chain only if pauseServices stopped it. On the first resume
		// the flag is still true, and onPostExecute starts the chain instead.
		if (!keepCheckSchedule) {
			keepCheckSchedule = true;
			scheduleDownloadChecks(false, false);
		}
	}

	@Override
	protected void onDestroy() {
		performDestroy(false, 0);

	}

	protected void performDestroy(boolean force, final int restartTime) {
		// Called from onDestroy, and with force and a restart delay from shutDownRequested. The
		// zoom level is stored under KEY_MAP_POSITION, which onCreateInit reads back on the next
		// start.
		AppUtils.removeDirectoryInBackground(new File(DirUtils.CACHE_PATH_HTTP),true);
		if (mobiTripContext != null) {
			mobiTripContext
					.getSharedPreferences()
					.edit()
					.putInt("KEY_MAP_POSITION",
							mobiTripContext.getZoomValue()).commit();
			mobiTripContext.saveObjectToFile();
			if (mobiTripContext.getServerDataStorage().isReadyToWrite()) {
				mobiTripContext.writeServerDataStorageFromFile();
			}

		}
		// Adds this session's time to the running total used by the rating rule. Example: 12
		// minutes now plus 40 stored gives 52, above the 45-minute threshold.
		if (startTime > 0) {
			long workTime = System.currentTimeMillis() - startTime;
			workTime += mobiTripContext.getSharedPreferences().getLong(
					"KEY_TIME_OF_WORK", 0);
			mobiTripContext.getSharedPreferences().edit()
					.putLong("KEY_TIME_OF_WORK", workTime).commit();
		}
		if (dataDisplayManager != null) {
			dataDisplayManager.stopManager(true);
		}
		if (placeDistributor != null) {
			placeDistributor.closeAll();
		}
		if (orientationManager != null) {
			orientationManager.stopTracking();
		}
		if (positionManager != null) {
			positionManager.stopTracking();
		}
		if (viewFlipper != null) {
			viewFlipper.removeAllViews();
		}

		if (serviceCommunicator != null) {
			serviceCommunicator.close();
		}
		if (programModesManager != null) {
			programModesManager.optimizeDatabase();
			programModesManager.closeDb();
		}
		DatabaseHelper.closeAll();
		PlaceDAO.closeAll();
		BugSenseHandler.closeSession(this);
		super.onDestroy();

		AppUtils.removeLogFilesLck();

		// Reads as force || (orientationSet && loading empty): a normal destroy ends the process
		// only for a portrait instance with nothing loading. The thread stops the service, closes
		// the download notification, waits 200 ms, stops map work, optionally sets an RTC alarm
		// that relaunches the activity after restartTime ms, then runs the app's shutdown action.
		if (force || orientationSet && mobiTripContext.isLoadingEmpty()) {
			Thread shutDown = new Thread() {
				@Override
				public void run() {
					try {
						serviceCommunicator.stopService();
						DownloadNotificationManager notificationManager = new DownloadNotificationManager(
								MobiTripActivity.class, MobiTripActivity.this);
						notificationManager.close();
						Thread.sleep(200);
					} catch (Exception e) {
					}
					if (mapProvider != null) {
						mapProvider.terminateMapping();
					}
					if (restartTime > 0) {
						AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(ALARM_SERVICE);
						Intent launchIntent = new Intent(getActivity(), MobiTripActivity.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, launchIntent, 0);
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+restartTime, pendingIntent);
					}
						AppUtils.shutDownAction();
				}

			};
			shutDown.start();
		}

	}

	/**
	 * When files are in an old layout, the migration dialog is created once and shown 200 ms
	 * later, told whether the layout is the very old one. Otherwise the database mode dir is
	 * deleted on the calling thread.
	 */
	private synchronized void checkAndShowDataMoveDialog() {
		if (AppUtils.isVeryOldFile() || AppUtils.isOldFile()) {
			if (dataMoveDialog == null) {
				dataMoveDialog = new MigrateToNewFilesStrucutreDialog(mobiTripContext, this);
			}
			getPropertyHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dataMoveDialog.show(AppUtils.isVeryOldFile());
				}
			}, 200);

		} else {
			AppUtils.removeDirectory(
					new File(DirUtils.APPLICATION_DATABASE_MODE_DIR), true); // expensive
		}
	}


	private void showAboutView() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(this);
		}
		aboutDialog.show();
	}

	public void showDataManagementDialog() {
		getDataManagementDialog().show();
	}

	public void showDataDownloadDialog() {
		getDataDownloadDialog().show();
	}

	private void showRaitingUsDialog() {
		RaitingUsDialog raitingusDialog = new RaitingUsDialog(mobiTripContext,
				this);
		raitingusDialog.show();
	}

	private void showCompassCalibrationDialog() {
		CompassCalibrationDialog calibrationDialog = new CompassCalibrationDialog(
				mobiTripContext, this);
		calibrationDialog.show();
	}

	/**
	 * KEY_CONTACT_DIALOG is written when the dialog opens, which ends the random contact offer in
	 * showOpenDialogsAndNotes.
	 */
	private void showContactDialog() {
		ContactDialog contactDialog = new ContactDialog(this);
		mobiTripContext.getSharedPreferences().edit()
				.putBoolean("KEY_CONTACT_DIALOG", true).commit();
		contactDialog.show();
	}

	// ****************GETTERS AND SETTERS************************************
	public View getCurrentView() {
		return viewFlipper.getCurrentView();
	}

	public View getHintViewAnchor() {
		return viewFlipper;
	}

	/**
	 * After a filter change, places are reloaded and a map refresh is requested through the places
	 * preferences. The view then returns to AR when the filter came from AR, and to the map
	 * otherwise.
	 */
	private void updateFilterSwitchToMapOrAR() {
		placesPreferences.fireAction(PlacesPreferences.RELOAD_PLACES);
		placesPreferences.fireAction(MobiTripContext.REQUEST_MAP_REFRESH);
		modesMainView.reset();
		if (mobiTripContext.getOpenedFromView() == OpenedView.AR) {
			switchToAR();
		} else {
			switchToMapView();
		}
	}

	@Override
	public void onLowMemory() {
		MTLog.e(AppUtils.getTag(MobiTripActivity.class),
                "I see Low memory");
		// On low memory the map is asked to reload before the platform callback runs.
		mapProvider.requestMapReload();
		super.onLowMemory();
	}

	/**
	 * Lazy. The first call also creates and opens the service communicator; onCreateInit registers
	 * the dialog with the context.
	 */
	public InstallProgressDialog getInstallProgressDialog() {
		if (installProgressDialog == null) {
			installProgressDialog = new InstallProgressDialog(
					getServiceCommunicator(), mobiTripContext, this);
		}
		return installProgressDialog;
	}

	/**
	 * Synchronized lazy creation; registration as an action listener happens once, together with
	 * creation.
	 */
	public synchronized UpgradeManagerDialog getUpgradeManager() {
		if (upgradeManager == null) {
			upgradeManager = new UpgradeManagerDialog(
					getUrlLocallLoadingManager(), getDataDownloadDialog(),
					getNetworkStatusChecker(), mobiTripContext, this);
			mobiTripContext.registerActionListener(upgradeManager);
		}
		return upgradeManager;
	}

	public MapDataContainer getMapDataContainer() {
		if (mapDataContainer == null) {
			mapDataContainer = new MapDataContainer();
		}
		return mapDataContainer;
	}

	/**
	 * Captures packageInstallAction and mapInstallAction as they are at the first call, so the
	 * first call must come after onCreateInit has set them.
	 */
	public DataManagementDialog getDataManagementDialog() {
		if (dataManagementDialog == null) {
			dataManagementDialog = new DataManagementDialog(
					getUrlLocallLoadingManager(), getNetworkStatusChecker(),
					getUpgradeManager(), getChangeRootDirDialog(),
					packageInstallAction, mapInstallAction, mobiTripContext,
					this);
		}
		return dataManagementDialog;
	}

	/**
	 * Opened once, right after creation.
	 */
	public DownloadedServiceCommunicator getServiceCommunicator() {
		if (serviceCommunicator == null) {
			serviceCommunicator = new DownloadedServiceCommunicator(
					getNetworkStatusChecker(), mobiTripContext, this);
			getServiceCommunicator().open();
		}
		return serviceCommunicator;
	}

	public NetStatusChecker getNetworkStatusChecker() {
		if (networkStatusChecker == null) {
			networkStatusChecker = new NetStatusChecker(
					mobiTripContext, this);
		}
		return networkStatusChecker;
	}

	public LoaderManager getUrlLocallLoadingManager() {
		if (urlLocallLoadingManager == null) {
			urlLocallLoadingManager = new LoaderManager(
					mobiTripContext, getServiceCommunicator(),
					getNetworkStatusChecker(), this);
		}
		return urlLocallLoadingManager;
	}

	/**
	 * Captures the modes manager, display manager and map provider as they are at the first call,
	 * so that call must come after onCreateInit.
	 */
	public ProgramModeLauncher getPlaceModeLauncher() {
		if (placeModeLauncher == null) {
			placeModeLauncher = new ProgramModeLauncher(
					programModesManager, dataDisplayManager, mapProvider,
					mobiTripContext, placesPreferences, this);
		}
		return placeModeLauncher;
	}

	public ChangeRootDirDialog getChangeRootDirDialog() {
		if (changeRootDirDialog == null) {
			changeRootDirDialog = new ChangeRootDirDialog(mobiTripContext,
					this);
		}
		return changeRootDirDialog;
	}

	/**
	 * The download dialog registers for context configuration and action events once, when it is
	 * created.
	 */
	public DataDownloadDialog getDataDownloadDialog() {
		if (remoteLoadingDialog == null) {

			remoteLoadingDialog = new DataDownloadDialog(
					getUrlLocallLoadingManager(), getNetworkStatusChecker(),
					mobiTripContext, this);
			mobiTripContext.registerConfigurationListener(remoteLoadingDialog);
			mobiTripContext.registerActionListener(remoteLoadingDialog);
		}
		return remoteLoadingDialog;
	}
}
