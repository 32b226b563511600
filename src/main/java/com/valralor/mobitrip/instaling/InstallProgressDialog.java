/*
 * Tracks package and map downloads and installs as rows in a non-cancelable dialog, and finds
 * finished downloads in the download directory and hands them to the install actions. Loading sets
 * in MobiTripContext feed updateInstallList, which wraps each new entry in a ProgressStructure and
 * passes it to add(). add() creates or reuses one InstallProgressView per key. updateProgress and
 * a 500 ms file poll then refresh those rows, and updateButtons closes the dialog once every
 * tracked structure has finished. The structure set, the view map and the cancel/postpone flags
 * are shared state, and most UI work is posted to MobiTripActivity's property handler.
 */
package com.valralor.mobitrip.instaling;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.loading.DownloadedServiceCommunicator;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.loading.ProgressStructure.StructureStatus;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.InstallType;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reacts to LOADING_STATUS property changes and to the package-loaded and map-installed actions.
 */
public class InstallProgressDialog implements ConfigurationListener, ActionListener {

	private Dialog dialog;
	private LinearLayout layout;
	private LinearLayout headerView;
	private ScrollView scrollView;
	private AdvancedImageButton cancelAll;
	private Button close, postpondAll;
	private CustomtTitle customtTitle;
	private AdvancedImageButton downloadButton;
	/**
	 * Rows keyed by getKeyId, so structures that map to the same key share one row.
	 */
	private Map<String, InstallProgressView> views;
	/**
	 * A copy-on-write set, so the loops over it here can call add() without a
	 * ConcurrentModificationException; each iterator sees the set as it was when the loop began.
	 */
	private Set<ProgressStructure> installingStructures;
	private Context context;
	private MobiTripContext mobiTripContext;
	/**
	 * Set to false after the first completion vibration and never set back to true in this class,
	 * so the vibration and the done hint happen once per instance.
	 */
	private boolean vibrateOnEnd = true;
	/**
	 * True while a poll is pending, so checkAndScheduleProgressCheck keeps a single 500 ms chain
	 * running.
	 */
	private boolean scheduled = false;
	/**
	 * Coalesces bursts of LOADING_STATUS updates into one posted updateInstallList; that method
	 * clears it again.
	 */
	private volatile boolean updatePosted = false;
	/**
	 * While this or isCanceled is set, add() and updateProgress run the structure's own postpone
	 * or cancel action instead of tracking it.
	 */
	private volatile boolean isPosponed = false;
	private volatile boolean isCanceled = false;
	/**
	 * Blocks show() and checkToLoad while a posted show runnable has not yet finished.
	 */
	private volatile boolean showStarted = false;
	private DownloadedServiceCommunicator downloadedServiceCommunicator;

	private InstallPackageAction packageInstallAction;
	private InstallMapAction mapInstallAction;

	public InstallProgressDialog(DownloadedServiceCommunicator downloadedServiceCommunicator,
			MobiTripContext mobiTripContext, Context context) {
		super();
		this.context = context;
		this.downloadedServiceCommunicator = downloadedServiceCommunicator;
		this.mobiTripContext = mobiTripContext;
		installingStructures = new CopyOnWriteArraySet<ProgressStructure>();
		views = new HashMap<String, InstallProgressView>();
		init();
	}

	/**
	 * Must run after cancelAll is created, because that button is placed on the title line here;
	 * init keeps this order.
	 */
	private CustomtTitle getCustomtTitle(Context context) {
		CustomtTitle customtTitle = new CustomtTitle(context);
		downloadButton = new AdvancedImageButton(R.drawable.downloadbig, context, true);
		downloadButton.setId(UniqueViewIdGenerator.getId());
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				mobiTripContext.fireAction(MobiTripContext.SHOW_DOWNLOAD_DIALOG);
			}
		});
		// The download button is hidden again by every updateInstallList call, including the one
		// at the end of init.
		customtTitle.addToTitleLine(downloadButton);
		customtTitle.addToTitleLine(cancelAll);
		return customtTitle;
	}

	public void setAction(InstallMapAction mapInstallAction, InstallPackageAction packageInstallAction) {
		this.packageInstallAction = packageInstallAction;
		this.mapInstallAction = mapInstallAction;
	}

	public void onPropertyUpdate(int property) {
		// Posts at most one refresh until updateInstallList clears the flag.
		if (MobiTripContext.LOADING_STATUS.equals(property) && !updatePosted) {
			MobiTripActivity.getPropertyHandler().post(loadingUpdater);
			updatePosted = true;
		}
	}

	public void onActionExecution(int actionName, Object... parameters) {
		if (MobiTripContext.NEW_PACKED_DATA_LOADED.equals(actionName)
				|| MobiTripContext.NEW_MAP_INSTALLED.equals(actionName)) {
			// Reloads the program data first, then refreshes each row on the handler thread so the
			// rows show the new install state.
			ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramFromDatabase();
			MobiTripActivity.getPropertyHandler().post(new Runnable() {
				@Override
				public void run() {
					for (InstallProgressView view : views.values()) {
						view.updateView();
					}
				}
			});
		}
	}

	private Runnable loadingUpdater = new Runnable() {
		public void run() {
			updateInstallList();
		}
	};

	/**
	 * Builds every widget and the dialog once. downloadButton is created inside getCustomtTitle,
	 * which must come before updateInstallList hides it.
	 */
	private void init() {
		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.place_package_installation_dialog);
		cancelAll = new AdvancedImageButton(R.drawable.newcancel, context);
		cancelAll.setId(UniqueViewIdGenerator.getId());
		cancelAll.setOnClick(new Action() {
			public void doIt() {
				cancelAll();
			}
		});
		close = new Button(context);
		close.setVisibility(View.INVISIBLE);
		close.setId(UniqueViewIdGenerator.getId());
		close.setText(R.string.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryClose();
			}
		});
		postpondAll = new Button(context);
		postpondAll.setVisibility(View.INVISIBLE);
		postpondAll.setId(UniqueViewIdGenerator.getId());
		postpondAll.setText(R.string.place_package_pospond);
		postpondAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postpondAll();
			}
		});

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		headerView = new LinearLayout(context);
		headerView.setWeightSum(3);
		LayoutParams buttonLayoutParams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.weight = 1;
		buttonLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.weight = 1;
		headerView.addView(postpondAll, buttonLayoutParams);
		buttonLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.weight = 1;
		headerView.addView(close, buttonLayoutParams);
		mainLayout.addView(headerView);
		mainLayout.addView(layout);
		// Back is always consumed. It closes the dialog only when nothing is installing or waiting
		// to install; otherwise it shows a hint.
		builder.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!tryClose()) {
						UiUtils.showHintMessage(context,
								new int[] { R.string.place_package_installation_cancel_message });
					} else {
						dialog.dismiss();
					}
				}
				return true;
			}
		});
		customtTitle = getCustomtTitle(context);
		scrollView = new ScrollView(context);
		scrollView.addView(mainLayout);
		builder.setView(scrollView);
		// Not cancelable, so closing goes through tryClose and the key listener rather than the
		// default back behaviour.
		builder.setCancelable(false);
		builder.setCustomTitle(customtTitle);
		dialog = builder.create();
		// Fills the list with whatever downloads MobiTripContext already reports.
		updateInstallList();
	}

	/**
	 * Lets later add() and updateProgress calls track structures again after a cancel or postpone.
	 */
	public void reset() {
		isCanceled = false;
		isPosponed = false;
	}

	/**
	 * Does nothing while the user has postponed installing or a show is already in flight. The
	 * posted runnable rescans the directory and rebuilds the list. It shows the dialog only if
	 * something is tracked and dismisses it otherwise.
	 */
	public synchronized void show() {
		if (!mobiTripContext.isInstallingPostponed() && !showStarted) {
			showStarted = true;
			mobiTripContext.setInstallingPostponed(false);
			MobiTripActivity.getPropertyHandler().post(new Runnable() {
				@Override
				public void run() {
					isCanceled = false;
					isPosponed = false;
					loadReadyPackages(true);
					loadUpgradePackages(true);
					updateInstallList();
					if (installingStructures.size() > 0) {
						updateButtons();
						for (InstallProgressView view : views.values()) {
							view.updateView();
						}
						if (!dialog.isShowing()) {
							dialog.show();
						}
					} else {
						dialog.dismiss();
					}
					showStarted = false;					
				}
			});
		}
	}

	/**
	 * Runs the directory scans on the calling thread. Because of the short-circuit, when ready
	 * packages are found the upgrade scan is skipped here; show() then runs both scans again.
	 */
	public void checkToLoad() {
		if (!mobiTripContext.isInstallingPostponed() && !showStarted) {
			boolean ret = false;
			ret = ret || loadReadyPackages(true);
			ret = ret || loadUpgradePackages(true);
			if (ret) {
				show();
			}
		}
	}

	/**
	 * True when every structure is FINISHED, and also when the set is empty.
	 */
	private boolean isReadyToClose() {
		for (ProgressStructure structure : installingStructures) {
			if (structure.getStatus() != StructureStatus.FINISHED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloading or finished structures do not block hiding; only INSTALLING or
	 * WAITING_TO_INSTALL do. An empty set also returns true.
	 */
	private boolean isReadyToHide() {
		for (ProgressStructure structure : installingStructures) {
			if (structure.getStatus() == StructureStatus.INSTALLING
					|| structure.getStatus() == StructureStatus.WAITING_TO_INSTALL) {
				return false;
			}
		}
		return true;
	}

	private boolean tryClose() {
		if (isReadyToHide()) {
			executeDissmis();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only while the dialog is showing; otherwise nothing is cleared. It drops all tracked
	 * structures and rows and then fires INSTALL_PROCESS_FINISHED.
	 */
	private void executeDissmis() {
		if (dialog.isShowing()) {
			if (installingStructures.size() > 0) {
				// Icon storage is cleared only when there was something tracked.
				IconsManager.getInstance(context).clearStorage(true, context);
			}
			try {
				dialog.dismiss();
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(e), "Handled" + e.getMessage());
			}
			installingStructures.clear();
			views.clear();
			layout.removeAllViews();
			mobiTripContext.fireAction(MobiTripContext.INSTALL_PROCESS_FINISHED);
		}
	}

	/**
	 * Asks for confirmation first. On yes it sets isCanceled, so structures that arrive in the
	 * next second are cancelled as they come in. It dismisses the dialog and runs every cancel
	 * action on a background thread.
	 */
	public synchronized void cancelAll() {
		UiUtils.showDecisionDialog(new Action() {
			@Override
			public void doIt() {
				isCanceled = true;
				isPosponed = false;
				// Copied before executeDissmis clears the set, so the cancel thread still sees
				// every structure.
				final List<ProgressStructure> tmp = new ArrayList<ProgressStructure>(
						installingStructures);
				Thread cancel = new Thread() {
					public void run() {
						for (ProgressStructure structure : tmp) {
							if (structure.getCancelAction() != null) {
								structure.getCancelAction().doIt();
							}
						}
						// Clears the flag one second after the cancel actions have run, so late
						// add() calls are cancelled too.
						MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isCanceled = false;
							}
						}, 1000);
					}
				};
				mobiTripContext.setInstallingPostponed(false);
				executeDissmis();
				cancel.start();
			}
		}, null, null, context.getResources().getDrawable(R.drawable.delres),
				context.getString(R.string.place_package_loading_break_all_title), context,
				new String[] { context
						.getString(R.string.place_package_loading_break_all_question) });
	}

	/**
	 * Runs without confirmation. isPosponed stays true until reset() or a show runnable clears it.
	 * After the postpone actions have run, the context is marked postponed so show() and
	 * checkToLoad skip.
	 */
	public synchronized void postpondAll() {
		isCanceled = false;
		isPosponed = true;
		// Snapshot taken before executeDissmis clears installingStructures.
		final List<ProgressStructure> tmp = new ArrayList<ProgressStructure>(
				installingStructures);
		Thread pospond = new Thread() {
			public void run() {
				for (ProgressStructure structure : tmp) {
					if (structure.getPostpondAction() != null) {
						structure.getPostpondAction().doIt();
					}
				}
				MobiTripActivity.getPropertyHandler().post(new Runnable() {
					public void run() {
						mobiTripContext.setInstallingPostponed(true);
					}
				});
			}
		};
		executeDissmis();
		pospond.start();
	}

	/**
	 * Passes a null install type, so this path never opens the dialog or posts the hint.
	 */
	public void add(ProgressStructure progressStructure) {
		add(progressStructure, null);
		updateButtons();
	}

	/**
	 * Ignores structures without a place id. An equal structure already tracked is updated in
	 * place and keeps its identity. A structure with a non-null installType also opens the dialog
	 * and posts the install hint 50 ms later.
	 */
	public void add(ProgressStructure progressStructure, InstallType installType) {
		if (progressStructure != null && progressStructure.getPacketDef() != null
				&& progressStructure.getPacketDef().getPlaceId() != null) {
			if (isCanceled) {
				if (progressStructure.getCancelAction() != null) {
					progressStructure.getCancelAction().doIt();
				}
			} else if (isPosponed) {
				if (progressStructure.getPostpondAction() != null) {
					progressStructure.getPostpondAction().doIt();
				}

			} else {
				ProgressStructure legacyStructure = getProgressStructureFromList(progressStructure);
				if (legacyStructure == null) {
					installingStructures.add(progressStructure);
					MTLog.d(AppUtils.getTag(this),
							"Add structure:" + progressStructure.getPacketDef());
				} else {
					legacyStructure.update(progressStructure);
					// From here on, the tracked instance is used, so the row and later lookups
					// stay tied to it.
					progressStructure = legacyStructure;
				}
				String id = getKeyId(progressStructure);
				if (!exist(progressStructure)) {
					InstallProgressView structureView = new InstallProgressView(id,
							ProgramModesManager.getProgramModesManager(mobiTripContext, context),
							context);
					structureView.update(progressStructure);
					views.put(id, structureView);
					// A row that is already installing with progress above zero goes to the top;
					// all others go to the bottom.
					if (progressStructure.getStatus() == StructureStatus.INSTALLING
							&& progressStructure.getProgress() > 0) {
						layout.addView(structureView, 0);
					} else {
						layout.addView(structureView);
					}
					layout.invalidate();
				}
				updateProgressView(progressStructure);
				if (installType != null && !dialog.isShowing()) {
					dialog.show();
				}
				updateButtons();
				if (installType != null) {
					MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
						public void run() {
							HintManager.showHint(headerView, HintManager.SHOW_INSTALL_HINT,
									HintPopupWindow.HintBalloonType.CENTER, true, context);
						}
					}, 50);
				}
			}
		}
	}

	/**
	 * Works on copies of the context's loading sets, so changes made while the loop runs do not
	 * affect this pass. Entries already tracked only get their row refreshed.
	 */
	private void updateInstallList() {
		Set<String> programs = new HashSet<String>();
		updatePosted = false;
		Set<String> loadingUrl = new HashSet<String>();

		Set<DataPacketDefWrapper> loadingPackets = new HashSet<DataPacketDefWrapper>(
				mobiTripContext.getLoadingPackets());
		for (DataPacketDefWrapper dataPacketDefWrapper : loadingPackets) {
			programs.add(dataPacketDefWrapper.getDataPacketDef().getPlaceId().toLowerCase());
			ProgressStructure progressStructure = getProgressStructureFromList(dataPacketDefWrapper);
			if (progressStructure == null) {
				Drawable icon = dataPacketDefWrapper.getUnchangedMainIcon();
				if (icon == null) {
					icon = context.getResources().getDrawable(R.drawable.pack);
				}
				progressStructure = new ProgressStructure(dataPacketDefWrapper.getDataPacketDef(),
						dataPacketDefWrapper.getDataPacketDef().getPacketType(), icon,
						dataPacketDefWrapper.getTitle(), context);
				progressStructure.setStatus(StructureStatus.DOWNLOADING);
				progressStructure
						.setText(context.getString(R.string.package_loading_in_progress));
				// Kept final so the cancel action can cancel this exact download request later.
				final String url = dataPacketDefWrapper.getDataPacketDef().getUrl();
				loadingUrl.add(url);
				progressStructure.setCancelAction(new Action() {
					public void doIt() {
						downloadedServiceCommunicator.cancelRequest(url);
					}
				});
				add(progressStructure);
			} else {
				updateProgressView(progressStructure);
			}
		}
		Set<MapDefWrapper> loadingMaps = new HashSet<MapDefWrapper>(mobiTripContext.getLoadingMaps());
		for (MapDefWrapper mapDefWrapper : loadingMaps) {
			programs.add(mapDefWrapper.getMapDef().getPlaceId().toLowerCase());
			ProgressStructure progressStructure = getProgressStructureFromList(mapDefWrapper);
			if (progressStructure == null) {
				Drawable icon = mapDefWrapper.getOrginalIcon();
				if (icon == null) {
					icon = context.getResources().getDrawable(R.drawable.map);
				}
				// Offline tile maps use the OFF_LINE_MAP type and a generic description as title,
				// so they all share the single OFF_LINE_MAP row key. Other maps use
				// MAP_AND_FAVORITE and their own map name.
				progressStructure = new ProgressStructure(
						mapDefWrapper.getMapDef(),
						ProgramType.getProgramType(mapDefWrapper.getMapDef().getFilters()) == ProgramType.OFFLINE_MAP_TILES
								? ProgramModeType.OFF_LINE_MAP.getId()
								: ProgramModeType.MAP_AND_FAVORITE.getId(),
						icon,
						ProgramType.getProgramType(mapDefWrapper.getMapDef().getFilters()) == ProgramType.OFFLINE_MAP_TILES
								? context.getString(R.string.place_mode_maps_description)
								: mapDefWrapper.getMapDef().getMapName(), context);
				progressStructure.setStatus(StructureStatus.DOWNLOADING);
				progressStructure
						.setText(context.getString(R.string.package_loading_in_progress));
				final String url = mapDefWrapper.getMapDef().getUrl();
				loadingUrl.add(url);
				progressStructure.setCancelAction(new Action() {
					public void doIt() {
						downloadedServiceCommunicator.cancelRequest(url);
					}
				});
				add(progressStructure);
			} else {
				updateProgressView(progressStructure);
			}
		}
		downloadButton.setVisibility(View.INVISIBLE);
		updateButtons();
		// Starts the file-size poll if it is not already running.
		checkAndScheduleProgressCheck();
	}

	@SuppressWarnings("deprecation")
	private void updateButtons() {
		if (isReadyToClose()) {
			cancelAll.setEnabled(false);
			postpondAll.setEnabled(false);
			close.setEnabled(true);
			close.setText(R.string.close);
			customtTitle.setText(R.string.place_package_installation_done_dialog);
			if (vibrateOnEnd && installingStructures.size() > 0) {
				AppUtils.vibrate(new long[] { 0, 300, 300, 300 }, context);
				vibrateOnEnd = false;
				HintManager
						.dispayInfoHint(1, MobiTripActivity
								.getMainView(), R.drawable.mobikhint,
								R.string.place_package_installation_done_dialog, null, context);
			}
			// Also reached with an empty set, which dismisses a dialog that has nothing left to
			// show.
			tryClose();
		} else {
			customtTitle.setText(R.string.place_package_installation_dialog);
			cancelAll.setEnabled(true);
			postpondAll.setEnabled(true);
			close.setEnabled(false);
		}
	}

	/**
	 * Copies text, progress, title, status and actions onto the tracked instance. Structures that
	 * are not tracked are ignored, unlike in add().
	 */
	public void updateProgress(ProgressStructure progressStructure,
			ProgressStructure.StructureStatus status) {
		if (isCanceled) {
			if (progressStructure.getCancelAction() != null) {
				progressStructure.getCancelAction().doIt();
			}
		} else if (isPosponed) {
			if (progressStructure.getPostpondAction() != null) {
				progressStructure.getPostpondAction().doIt();
			}
		} else {
			ProgressStructure structure = getProgressStructureFromList(progressStructure);
			if (structure != null) {
				structure.setText(progressStructure.getText());
				structure.setProgress(progressStructure.getProgress());
				structure.setMaxProgress(progressStructure.getMaxProgress());
				structure.setTitle(progressStructure.getTitle());
				structure.setStatus(status);
				structure.setCancelAction(progressStructure.getCancelAction());
				structure.setPostpondAction(progressStructure.getPostpondAction());
				updateProgressView(structure);
				updateButtons();
			}
		}
	}

	/**
	 * Offline maps all map to one key, the OFF_LINE_MAP id as a string. Every other type maps to
	 * the main program id of its place, so all packets of one program share a row.
	 */
	private String getKeyId(ProgressStructure progressStructure) {
		String id;
		if (progressStructure.getType() == ProgramModeType.OFF_LINE_MAP.getId()) {
			id = ProgramModeType.OFF_LINE_MAP.getId() + "";
		} else {
			id = ProgramModesManager.getMainProgramId(progressStructure.getPacketDef().getPlaceId());
		}
		return id;
	}

	public boolean exist(ProgressStructure progressStructure) {
		// Assumes getPacketDef() is non-null and checks only the place id.
		if (progressStructure != null && progressStructure.getPacketDef().getPlaceId() != null) {
			String id = getKeyId(progressStructure);
			return views.containsKey(id);
		} else {
			return false;
		}
	}

	/**
	 * A structure whose key has no row is passed to add(), which creates the row. A row that is
	 * installing with progress above zero is moved to the top, so the most recently advanced
	 * install is listed first.
	 */
	private void updateProgressView(ProgressStructure progressStructure) {
		InstallProgressView view = views.get(getKeyId(progressStructure));
		if (view != null) {
			view.update(progressStructure);
			if (progressStructure.getStatus() == StructureStatus.INSTALLING
					&& progressStructure.getProgress() > 0) {
				layout.removeView(view);
				layout.addView(view, 0);
				layout.invalidate();
			}
		} else {
			add(progressStructure);
		}
	}

	/**
	 * The structure built here is only a probe for the equality lookup and is never stored.
	 */
	private ProgressStructure getProgressStructureFromList(DataPacketDefWrapper dataPacketDef) {
		return getProgressStructureFromList(new ProgressStructure(dataPacketDef.getDataPacketDef(),
				null, context));
	}

	private ProgressStructure getProgressStructureFromList(MapDefWrapper mapDefWrapper) {
		return getProgressStructureFromList(new ProgressStructure(mapDefWrapper.getMapDef(), null,
				context));
	}

	private ProgressStructure getProgressStructureFromList(ProgressStructure customStructure) {
		for (ProgressStructure structure : installingStructures) {
			// Matching uses ProgressStructure.equals, not object identity, so a freshly built
			// probe can find the tracked instance.
			if (ProgressStructure.equals(structure, customStructure)) {
				return structure;
			}
		}
		return null;
	}

	/**
	 * Returns without scanning until DirUtils is initialised. It returns true when any matching
	 * file was seen, even if no install action was set to take it.
	 */
	private boolean loadReadyPackages(boolean includePostponed) {
		boolean ret = false;
		if (!DirUtils.isInited()) {
			return ret;
		}
		File dir = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		if (dir == null || dir.exists()) {
			for (String file : dir.list()) {
				if (file.endsWith("agz_ready")
						|| (includePostponed
								&& file.endsWith("agz_postponed"))
						|| file.endsWith("mgz_ready")
						|| (includePostponed
								&& file.endsWith("mgz_postponed"))) {
					// strip the _ready/_postponed suffix and install the renamed file
					String newFileName;
					if (file.endsWith("_ready")) {
						newFileName = file.substring(0, file
								.lastIndexOf("_ready"));
					} else {
						newFileName = file
								.substring(0, file
										.lastIndexOf("_postponed"));
					}
					File loadFile = new File(DirUtils.APPLICATION_DOWNLOAD_DIR, file);
					if (newFileName.endsWith("agz")
							&& packageInstallAction != null) {
						File newFile = new File(DirUtils.APPLICATION_DOWNLOAD_DIR, newFileName);
						// The file is renamed before the install action gets it, so a later scan
						// will not pick it up again.
						loadFile.renameTo(newFile);
						packageInstallAction.doIt(newFile, InstallType.INTALL_SILENT);
					} else if (newFileName.endsWith("mgz")
							&& mapInstallAction != null) {
						File newFile = new File(DirUtils.APPLICATION_DOWNLOAD_DIR, newFileName);
						loadFile.renameTo(newFile);
						mapInstallAction.doIt(newFile, InstallType.INTALL_SILENT);
					}
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Handles only upgrade files. For example, "x.ugz_ready" is renamed to "x.ugz" and passed to
	 * the package action as a silent upgrade.
	 */
	private boolean loadUpgradePackages(boolean includePostponed) {
		boolean ret = false;
		File dir = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		if (!dir.exists()) {
			return ret;
		}
		for (String file : dir.list()) {
			if (file.endsWith("ugz_ready")
					|| (includePostponed && file
							.endsWith("ugz_postponed"))) {
				String newFileName;
				if (file.endsWith("_ready")) {
					newFileName = file.substring(0, file
							.lastIndexOf("_ready"));
				} else {
					newFileName = file.substring(0, file
							.lastIndexOf("_postponed"));
				}
				File loadFile = new File(DirUtils.APPLICATION_DOWNLOAD_DIR, file);
				File newFile = new File(DirUtils.APPLICATION_DOWNLOAD_DIR, newFileName);
				loadFile.renameTo(newFile);
				packageInstallAction.doIt(newFile, InstallType.UPGRADE_SILENT);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Polls every 500 ms while anything is tracked. For each structure with a "_tmp" file and a
	 * non-zero expected size, it sets progress to the file length and the maximum to the expected
	 * size; for example, 2,500,000 of 10,000,000 bytes. The chain stops once the set is empty.
	 */
	private void checkAndScheduleProgressCheck() {
		if (scheduled) {
			return;
		}
		for (ProgressStructure progressStructure : installingStructures) {
			File file = new File(DirUtils.APPLICATION_DOWNLOAD_DIR + "/"
					+ progressStructure.getPacketDef().getFileName() + "_tmp");
			if (file.exists() && progressStructure.getPacketDef().getFileSize() != 0) {
				progressStructure.setProgress(file.length());
				progressStructure.setMaxProgress(progressStructure.getPacketDef().getFileSize());
				progressStructure.setStatus(StructureStatus.DOWNLOADING);
				updateProgressView(progressStructure);
				updateButtons();
			}
		}
		if (installingStructures.size() > 0) {
			scheduled = true;
			// The posted runnable clears the flag before calling back in; otherwise the guard at
			// the top would stop the next round.
			MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduled = false;
					checkAndScheduleProgressCheck();
				}
			}, 500);
		} else {
			scheduled = false;
		}
	}
}
