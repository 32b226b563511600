/*
 * Drives the program control screen: a flipper with two pages under a custom title bar, the list
 * of program modes at index 0 and the filter panel of the active mode at index 1. Filter edits go
 * into a private copy of the places preferences, which the filter view shares. Applying copies
 * that copy into the central preferences, saves them for the mode and fires MAP_FILTER_UPDATED.
 * update() resets the copy and rebuilds both pages, switchTo picks the page, and context actions
 * for mode changes or newly loaded data queue a rebuild on the property handler.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripActivity.OpenedView;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.address.AddressLocation;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.loading.dialogs.DataDownloadDialog;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.CentnerType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.FixedViewFlipper;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Program mode control view. Switches between the list of program modes and
 * the filter view of the active mode.
 */
public class ProgramControlView implements ActionListener {
	public static enum MainMode {
		MODES_LIST, FILTER
	}

	/**
	 * Holds the download button for the program's absent packages or maps. It is emptied on each
	 * update and shown only on the modes list page.
	 */
	private ViewGroup buttonContainer;

	private MobiTripContext mobiTripContext;

	private Context context;
	private CustomtTitle customtTitle;
	private View topLayout;
	/**
	 * Transparent drawable scaled to the action bar height and set as the title icon. It is built
	 * in the constructor because init() reads it.
	 */
	private Drawable fakeIconBuffer;
	private LinearLayout main;
	private TextView modeDes;
	private LinearLayout layout;
	private final int MODE_LIST_VIEW_INDEX = 0;
	private final int FILTER_VIEW_INDEX = 1;
	/**
	 * Page currently shown, starting on the modes list. update() passes it back to the flipper
	 * after replacing its children, so a rebuild keeps the same page.
	 */
	private int index = MODE_LIST_VIEW_INDEX;
	private FixedViewFlipper programControlViewFlipper;
	private ProgramModesListView modesListView;
	private PlacesPreferences centralPlacesPreferences;
	/**
	 * Working copy edited through the filter view, which holds this same object. The central
	 * preferences change only when the filter is applied, and update() resets this copy from them.
	 */
	private PlacesPreferences clonedPlacesPreferences;

	private ProgramModeFilterView filterView;
	private DataDownloadDialog downloadDialog;

	private ActionDrawable modeListActionDrawable = new ModeListActionDrawable();
	private ActionDrawable fiterActionDrawable = new FiterActionDrawable();

	

	public ProgramControlView(DataDisplayManager dataManager, DataDownloadDialog downloadDialog, PlacesPreferences placesPreferences, MobiTripContext mobiTripContext, Context context) {
		this.mobiTripContext = mobiTripContext;
		this.downloadDialog = downloadDialog;
		this.context = context;
		// The modes list view and the cloned preferences must exist before init(), because init()
		// builds the filter view on the clone and ends by calling update().
		this.modesListView = new ProgramModesListView(dataManager, mobiTripContext, context);
		this.centralPlacesPreferences = placesPreferences;
		this.clonedPlacesPreferences = new PlacesPreferences();
		this.fakeIconBuffer = UiUtils.getScaleDrawableByHeight(context.getResources().getDrawable(R.drawable.transparent), UiUtils.getActionBarHeight());
		init();
	}

	private void init() {
		customtTitle = new CustomtTitle(false, context);
		customtTitle.setImageDrawable(fakeIconBuffer);
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		programControlViewFlipper = new FixedViewFlipper(context);

		layout.addView(programControlViewFlipper);

		modeDes = new TextView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, customtTitle.getImageView().getId());
		main = new LinearLayout(context);
		main.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		main.setOrientation(LinearLayout.VERTICAL);
		main.addView(customtTitle);
		main.addView(layout);

		// Apply copies the edited clone into the central preferences and reloads the filter from
		// the clone. Cancel asks the context to return to control mode without a rebuild.
		filterView = new ProgramModeFilterView(clonedPlacesPreferences, mobiTripContext, new Action() {
			// apply

				@Override
				public void doIt() {
					applyFilterOnMap();
					filterView.updateWithCurrentActiveMode();

				}
			}, new Action() {
				// cancel

					@Override
					public void doIt() {
						mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_CONTROL_MODE_WITHOUT_UPDATE);
					}
				}, main, context
			);

		// This is only the filter view's blank header at this point. Loading a mode swaps it for a
		// panel's search control, so update() reads it again.
		topLayout = filterView.getHeaderView();

		// Created before update() runs, since update() clears and fills it.
		this.buttonContainer = new LinearLayout(context);
		this.update();
	}	

	/**
	 * Copies the filter's preferences into the central ones and, when a mode is active, saves them
	 * under the mode id as text; for example, id 12 is saved with key "12" in places.conf. A hint
	 * then confirms the change, and MAP_FILTER_UPDATED lets listeners redraw.
	 */
	private void applyFilterOnMap() {
		centralPlacesPreferences.synchronizePreferences(filterView.getPlacesPreferences());
		if (mobiTripContext.getActivePlaceMode() != null)
			centralPlacesPreferences.saveObjectToFile(mobiTripContext.getActivePlaceMode().getPlaceModeId() + "", "places.conf");
		UiUtils.showHint(mobiTripContext, context, new int[] { R.string.tip_new_configuration_adopted });
		mobiTripContext.fireAction(MobiTripContext.MAP_FILTER_UPDATED);
	}

	public View getMainView() {
		return main;
	}

	/**
	 * Cancels the temporary freeze that switchTo starts and unhides the context.
	 */
	public void reset() {
		mobiTripContext.cancelFreezeTemporary();
		mobiTripContext.setHide(false);
	}

	/**
	 * Does nothing without an active mode. Otherwise it resets the clone, reloads the filter and
	 * rebuilds the title bar. It adds a download button when packages or maps are lacking, then
	 * refills both flipper pages.
	 */
	private void update() {
		if (mobiTripContext.getActivePlaceMode() != null) {
			// Resets the clone to the central state, which discards any edits that were never
			// applied. While the filter is open its distance stays: an address picked there moves
			// the map, which may switch the mode.
			int inDistance = clonedPlacesPreferences.getInDistance();
			CentnerType centre = clonedPlacesPreferences.getDistanceCetnerType();
			AddressLocation address = clonedPlacesPreferences.getDistanceAddressCenter();
			clonedPlacesPreferences.synchronizePreferences(centralPlacesPreferences);
			if (mobiTripContext.getOpenedView() == OpenedView.FILTER) {
				clonedPlacesPreferences.setInDistance(inDistance);
				clonedPlacesPreferences.setDistanceCetnerType(centre);
				clonedPlacesPreferences.setDistanceAddressCenter(address);
			}
			final ProgramMode mode = mobiTripContext.getActivePlaceMode();
			// Organized data is keyed by program id, then by mode type id. A program with no entry
			// gets an empty map, so the missing-data checks and the list view still receive a
			// non-null map.
			Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> allOrganizedMap = mobiTripContext.getServerDataStorage().getOrganizedDataPacekts(mobiTripContext, context);
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> typesOrganizedMap;
			if (allOrganizedMap.containsKey(mode.getProgramId()))
				typesOrganizedMap = allOrganizedMap.get(mode.getProgramId());
			else
				typesOrganizedMap = new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>();

			// Map-and-favorite modes skip the filter reload, so the filter view keeps whatever
			// content it last showed.
			if (mobiTripContext.getActivePlaceMode().getProgramModeType() != ProgramModeType.MAP_AND_FAVORITE) {
				filterView.updateWithCurrentActiveMode();
			}
			// Read again after the filter reload, which may have replaced the header with the
			// chosen panel's search control.
			topLayout = filterView.getHeaderView();
			topLayout.setPadding(0, 0, 0, 8);
			buttonContainer.removeAllViews();

			customtTitle.setText(null);
			customtTitle.clearAllContainers();
			customtTitle.addToBelowLine(topLayout);

			// The download action captures this map and mode, so it opens the dialog with the data
			// as it was when this update ran.
			if (DataPacketDefWrapper.getMissingPackage(typesOrganizedMap).size() > 0 || MapDefWrapper.isMissingMap(typesOrganizedMap)) {
				final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map = typesOrganizedMap;
				Action downlaodAction = new Action() {
					@Override
					public void doIt() {
						downloadDialog.showProgramLevel(mode.getProgramId(), map, mode.getProgramDrawable(), mode.getProgramTitle(), "");
					}
				};
				View view = UiUtils.getRightSmallActionLayout(context.getResources().getDrawable(R.drawable.downloadbig),
						context.getString(R.string.place_package_download_missing_two_lines), downlaodAction, true, context);
				buttonContainer.addView(view);
				customtTitle.addToDescriptionContainer(buttonContainer);
			}

			modeDes.setText(mode.getProgramModeType().getTitle(context));
			// The order in which pages are added must match MODE_LIST_VIEW_INDEX and
			// FILTER_VIEW_INDEX. The list page is built fresh each time, while the filter layout
			// object is reused.
			programControlViewFlipper.removeAllViews();
			programControlViewFlipper.addView(modesListView.getView(mode, typesOrganizedMap, ProgramModesManager.getProgramModesManager(mobiTripContext, context),
						downloadDialog));
			programControlViewFlipper.addView(filterView.getLayout());
			programControlViewFlipper.setDisplayedChild(index);
		}

	}
	
	/**
	 * Runs both page actions with the target one last, so its index, description and visibility
	 * settings are the ones left in place. With no active mode the filter action changes only the
	 * page, so the header stays hidden as the list action left it. The optional update() then
	 * rebuilds using the chosen index.
	 */
	public void switchTo(MainMode dialogMode, boolean update) {
		mobiTripContext.freezeTemporary();
		if (dialogMode == MainMode.MODES_LIST) {
			fiterActionDrawable.doIt();
			modeListActionDrawable.doIt();
		} else {
			modeListActionDrawable.doIt();
			fiterActionDrawable.doIt();
		}
		if (update)
			update();
	}

	
	private class ModeListActionDrawable extends ActionDrawable {

		public ModeListActionDrawable() {
		}

		@Override
		public void doIt() {
			// Shows the list page, hides the filter header and reveals the download button
			// container.
			index = MODE_LIST_VIEW_INDEX;
			programControlViewFlipper.setDisplayedChild(index);
			customtTitle.setDescription(context.getText(R.string.help_program_mode_title));
			topLayout.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public Drawable getDrawable() {
			return context.getResources().getDrawable(R.drawable.bignavigationup);
		}

		@Override
		public Integer getHintId() {
			return R.string.help_program_mode_description;
		}

		@Override
		public Integer getTitleId() {
			return R.string.help_program_mode_title;
		}

	};

	private class FiterActionDrawable extends ActionDrawable {

		@Override
		public void doIt() {
			// Shows the filter page. With an active mode it also shows the filter header and hides
			// the download container. If the filter hint is still due, it shows the hint over the
			// main view 50 ms later.
			index = FILTER_VIEW_INDEX;
			programControlViewFlipper.setDisplayedChild(index);
			ProgramMode mode = mobiTripContext.getActivePlaceMode();
			if (mode != null) {
				customtTitle.setDescription(context.getString(R.string.filter_criterias));
				topLayout.setVisibility(View.VISIBLE);
				if (HintManager.isToDisplay(HintManager.SHOW_PROGRAM_FILTER_HINT)) {
					MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							HintManager.showHint(main, HintManager.SHOW_PROGRAM_FILTER_HINT, HintPopupWindow.HintBalloonType.CENTER, context);
						}
					}, 50);
				}
				buttonContainer.setVisibility(View.GONE);
			}
		}

		@Override
		public Drawable getDrawable() {
			return context.getResources().getDrawable(R.drawable.ranking);
		}

		@Override
		public Integer getHintId() {
			return R.string.hint_filter;
		}

		@Override
		public Integer getTitleId() {
			return R.string.hint_filter_title;
		}

	};

	@Override
	public void onActionExecution(int actionName, Object... parameters) {
		// Mode and data changes are posted to the property handler, so update() runs later from
		// its queue instead of inside the firing call.
		if (MobiTripContext.ACTIVE_PLACE_MODE_UPDATED.equals(actionName) || MobiTripContext.NEW_PACKED_DATA_LOADED.equals(actionName)) {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					update();
				}
			});
		} else if (MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE.equals(actionName)) {
			// A mode change is pending, so both pages are replaced with empty placeholders until
			// update() rebuilds them.
			programControlViewFlipper.removeAllViews();
			programControlViewFlipper.addView(filterView.getEmptyLayout());
			programControlViewFlipper.addView(modesListView.getEmptyLayout());
		}

	}
}
