/*
 * Builds the modes page for one program as a scroll view with one row per mode type. Type ids come
 * from the program's organized data and from the modes cached for it; they are sorted, and
 * map-and-favorite is appended last. A row whose mode is cached activates that mode, or opens the
 * route dialog for a route. A row with no cached mode opens the download dialog for that type, and
 * map-and-favorite without a mode gets no action. Rows without a mode show a monochrome icon.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.dialogs.DataDownloadDialog;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.Objects;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProgramModesListView {
	private Context context;
	private MobiTripContext mobiTripContext;
	private View emptyLayout;
	private DataDisplayManager dataManager;

	public ProgramModesListView(DataDisplayManager dataManager, MobiTripContext mobiTripContext, Context context) {
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		this.dataManager = dataManager;
		// Placeholder filling its parent, shown while a mode change is pending.
		this.emptyLayout = new RelativeLayout(context);
		emptyLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public View getEmptyLayout() {
		return emptyLayout;
	}

	public View getView(final ProgramMode programMode, final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> typesOrganizedMap, ProgramModesManager programModesManager,
			final DataDownloadDialog downloadDialog) {
		ScrollView scrollView = new ScrollView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The set merges ids found in the organized data and in the cache; for example, data types
		// {1, 3} and cached modes {3, 4} give {1, 3, 4}.
		Set<Integer> ids = new HashSet<Integer>(typesOrganizedMap.keySet());
		for (ProgramMode modeTemp : programModesManager.getProgramModesFromCache(programMode)) {
			ids.add(modeTemp.getPlaceModeId());
		}
		// map and favorites always goes at the end of the list
		List<Integer> sortedIds = ProgramModeType.getProgramModeIdsSorted(ids);
		sortedIds.add(ProgramModeType.MAP_AND_FAVORITE.getId());
		// Computed once for the whole list. It picks the map-and-favorite row's description below.
		final boolean isAnyMapToLoad = MapDefWrapper.isMissingMap(typesOrganizedMap);
		for (Integer id : sortedIds) {
			final ProgramModeType modeType = ProgramModeType.getPlaceModeType(id);
			// Null means this type has no cached mode for the program and language, so its row
			// leads to the download dialog or, for map-and-favorite, has no action.
			final ProgramMode mode = programModesManager.getProgramModeFromCache(programMode.getProgramId(), id, programMode.getLanguageId());
			Action action = null;
			if (mode != null) {
				if (modeType != ProgramModeType.ROUTE) {
					action = new Action() {
						public void doIt() {
							// A different mode, or the same mode with a route running, clears the
							// display buffers and requests a mode switch. Tapping the active mode
							// with no route only announces it again. For example, tapping active
							// mode A while its route is on clears the buffers and requests the
							// switch.
							if (!Objects.eq(mode, mobiTripContext.getActivePlaceMode()) || (mobiTripContext.getActivePlaceMode() != null && mobiTripContext.getActivePlaceMode().isRouteActive())) {
								dataManager.clearBuffersAll();
								mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, mode);
							} else {
								mobiTripContext.fireAction(MobiTripContext.ACTIVE_PLACE_MODE_UPDATED, mode);
							}
							// In AR work mode the user goes back to the previous view instead of
							// the map.
							if (mobiTripContext.getWorkMode() != WorkMode.AR)
								mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);
							else
								mobiTripContext.fireAction(MobiTripContext.OPEN_PREVIOUS_VIEW);
						}

					};
				} else {
					action = new Action() {
						public void doIt() {
							mobiTripContext.fireAction(MobiTripContext.OPEN_ROUTE_DIALOG_FROM_MODES_VIEW, programMode);
						}
					};
				}
			} else if (id != ProgramModeType.MAP_AND_FAVORITE.getId()) {
				final int typeId = id;
				action = new Action() {
					public void doIt() {
						Drawable icon = UiUtils.mergeTransitionDrawables(programMode.getProgramDrawable(), ProgramModeType.getPlaceModeType(typeId).getNormalImage(context));
						// The icon merges the program image with the type's image, and the dialog
						// gets only this type's entries from the organized map.
						downloadDialog.showTypeLevel(programMode.getProgramId(), typeId, typesOrganizedMap.get(typeId), icon, programMode.getProgramTitle());
					}
				};
			}
			// Row accessories are a dark gray divider, a transparent gap and, for filterable
			// modes, a filter button; all of them are passed into the row view.
			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
			View space = new View(context);
			space.setBackgroundColor(Color.DKGRAY);
			space.setLayoutParams(UiUtils.getParams(1, ViewGroup.LayoutParams.FILL_PARENT));
			buttonLayout.addView(space);
			View space2 = new View(context);
			space2.setBackgroundColor(Color.TRANSPARENT);
			space2.setLayoutParams(UiUtils.getParams(6, 1));
			buttonLayout.addView(space2);

			// Only modes that are cached and are neither map-and-favorite nor route get a filter
			// button.
			if (mode != null && modeType != ProgramModeType.MAP_AND_FAVORITE && modeType != ProgramModeType.ROUTE) {
				AdvancedImageButton filter = new AdvancedImageButton(new ActionDrawable(context.getResources().getDrawable(R.drawable.search), R.string.hint_filter_title,
						R.string.hint_filter) {
					@Override
					public void doIt() {
						// The mode is switched only if it differs from the active one, then the
						// filter page opens without a rebuild. No active mode counts as a
						// different one.
						if (!Objects.eq(mobiTripContext.getActivePlaceMode(), mode))
							mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, mode);
						mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_CONTROL_MODE_FILTER_NO_UPDATE);
					}
				}, context);
				buttonLayout.addView(filter);
			}
			Drawable icon = modeType.getScreenDependedIcon(context);
			if (mode == null)
				icon = UiUtils.reduceToMonochrome(icon);
			String description;
			// When any map is lacking, a cached map-and-favorite mode shows the online-map text
			// instead of its own description.
			if (mode != null && modeType == ProgramModeType.MAP_AND_FAVORITE && isAnyMapToLoad)
				description = context.getString(R.string.choosen_preferences_always_allow_online_map_title);
			else
				description = modeType.getDescription(context);
			View modeView = UiUtils.getConfigurationActionView(icon, modeType.getTitle(context), description, action, false, buttonLayout, context);
			layout.addView(modeView);
		}
		scrollView.addView(layout);
		return scrollView;
	}
}
