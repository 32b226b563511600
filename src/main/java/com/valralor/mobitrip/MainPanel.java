/*
 * Builds and refreshes the app's main screen: a vertical column with an action-bar-height spacer
 * and a list of programs, a bottom row of special-program buttons, and a status image in the
 * bottom-right corner. loadProgramsAndMaps reads programs and their modes from the database and
 * pairs each with a launch action. It then posts updateMainPanel, which clears the views, rebuilds
 * the header shortcuts, fills the list and the special row, and reapplies the position program.
 * programWrappers mirrors the list's order and is what setPositionProgram reorders. Context action
 * and property callbacks drive updateIcon, which picks the status image and its click behaviour.
 */
package com.valralor.mobitrip;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.loading.MainProgramInfo;
import com.valralor.mobitrip.loading.dialogs.DataDownloadDialog;
import com.valralor.mobitrip.loading.urlmanager.UrlHelper;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.programs.ProgramWrapper;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.UIActionListView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered elsewhere as a context listener; both callbacks end in updateIcon or
 * setPositionProgram, so they depend on the views built in the constructor.
 */
public class MainPanel extends RelativeLayout implements
		ConfigurationListener, ActionListener {

	/**
	 * Vertical column holding the spacer from getTopView and the program list; it sits above
	 * specialsLayout.
	 */
	private LinearLayout linearLayout;
	
	/**
	 * Returned by getAnchorView so callers can anchor hint popups to the main column.
	 */
	private View hintAnchor;


	/**
	 * Status image in the bottom-right corner; updateIcon replaces its background and click
	 * listener on each call.
	 */
	private ImageView mobikImage;
	private MobiTripActivity activity;
	private UIActionListView listView;

	/**
	 * Passed to MainProgramInfo and used by inactive special buttons to open the program-level
	 * download view.
	 */
	private DataDownloadDialog dataDownloadDialog;

	/**
	 * Marker set through setSpecialDrawable on the wrapper of the position program; every other
	 * wrapper gets null.
	 */
	private Drawable topDrawable;
	private boolean showContact = false;

	/**
	 * Refreshes the status image only when the flag actually changes, so repeated calls with the
	 * same value do nothing.
	 */
	public void setShowContact(final boolean contact) {
		if (showContact != contact) {
			this.showContact = contact;
			updateIcon();
		}
	}

	/**
	 * Target height handed to the drawable scaler for every button in the special-programs row.
	 */
	private static final int SPECIAL_PROGRAMS_ICON_SIZE = 64;

	/**
	 * Starts GONE so the bottom row takes no space; the first button added by either add method
	 * makes it visible.
	 */
	private LinearLayout specialsLayout;
	/**
	 * Program to be shown first in the list; it is kept across clear() so addProgram and
	 * updateMainPanel can put it back on top after a rebuild.
	 */
	private Program topProgram = null;
	private MobiTripContext mobiTripContext;

	public MainPanel(final DataDownloadDialog dataDownloadDialog,
			final MobiTripContext mobiTripContext,
			final MobiTripActivity activity) {
		super(activity);
		linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The anchor is the column itself, not the list, so hints placed through getAnchorView
		// stay attached while the list content is rebuilt.
		hintAnchor =linearLayout;
		topDrawable = activity.getResources().getDrawable(
				R.drawable.satellitesmall);

		// The list must exist before initMainPart, which adds it to the column.
		listView = new UIActionListView(true, activity.getResources()
				.getDrawable(R.drawable.modesbackground), activity);
		listView.setPadding(0, 4, 0, 0);
		// These fields are assigned before initMainPart because that method creates mobikImage
		// from activity and calls updateIcon, which reads mobiTripContext; moving this block after
		// the call would leave those fields null there.
		this.mobiTripContext = mobiTripContext;
		this.activity = activity;
		this.dataDownloadDialog = dataDownloadDialog;

		initMainPart();
	}
	
	public View getAnchorView(){
		return hintAnchor;
	}

	/**
	 * specialsLayout needs an id first, because the column's layout params refer to it with an
	 * ABOVE rule.
	 */
	private void initMainPart() {
		specialsLayout = new LinearLayout(getContext());
		specialsLayout.setBackgroundResource(R.drawable.modesbackground);
		specialsLayout.setId(UniqueViewIdGenerator.getId());
		specialsLayout.setGravity(Gravity.LEFT);
		specialsLayout.setVisibility(View.GONE);
		
		
		linearLayout.addView(getTopView());
		linearLayout.addView(listView);

		// The first params pin the specials row to the bottom; the second put the column at the
		// top and end it just above that row, so the list never overlaps the special buttons.
		final RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		addView(specialsLayout,linearLayoutParams);
		
		final RelativeLayout.LayoutParams specialsParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		specialsParams.addRule(ALIGN_PARENT_TOP);
		specialsParams.addRule(ABOVE,specialsLayout.getId());
		addView(linearLayout,specialsParams);

		// This params object is built but not passed to any view; the image uses mobikImageParams
		// below.
		final RelativeLayout.LayoutParams mobikLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mobikLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		
		final RelativeLayout.LayoutParams mobikImageParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mobikImageParams.addRule(ALIGN_PARENT_BOTTOM);
		mobikImageParams.addRule(ALIGN_PARENT_RIGHT);

		mobikImage = new ImageView(activity);
		// The right padding keeps the status image a little off the screen edge; it is drawn over
		// the bottom-right of the column and specials row.
		mobikImage.setPadding(0, 0, 8, 0);
		mobikImage.setBackgroundResource(R.drawable.mobikmain);
		addView(mobikImage, mobikImageParams);

		// Sets the first status image from the current context state; updateIcon replaces the
		// plain background set just above.
		updateIcon();
	}
	
	/**
	 * Empty block with the action bar's height and the list background; it reserves room at the
	 * top of the column so the list starts below the action bar.
	 */
	private View getTopView(){
		LinearLayout bufferLayout  = new LinearLayout(getContext());
		bufferLayout.setLayoutParams(UiUtils.getParams(LayoutParams.FILL_PARENT, UiUtils.getActionBarHeight()));
		bufferLayout.setBackgroundResource(R.drawable.modesbackground);
		return bufferLayout;
	}

	/**
	 * Builds a one-row, two-column table with stretched columns: a download button and a
	 * data-management button, each centred with a short label placed BELOW it by id. Each click
	 * fires the matching context dialog action.
	 */
	private View getoldTopView() {
		final RelativeLayout t1 = new RelativeLayout(activity);

		final AdvancedImageButton downloadButton = new AdvancedImageButton(
				R.drawable.downloadbig, activity, true);

		downloadButton.setId(UniqueViewIdGenerator.getId());
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				mobiTripContext.fireAction(MobiTripContext.SHOW_DATA_DOWNLOAD_DIALOG);

			}
		});
		final RelativeLayout.LayoutParams hp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		hp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		t1.addView(downloadButton, hp);

		final TextView tv = new TextView(activity);

		tv.setTextAppearance(
				getContext(),
				UiUtils.isXLarge() ? android.R.style.TextAppearance_Medium_Inverse
						: android.R.style.TextAppearance_Small_Inverse);
		tv.setTextColor(getContext().getResources().getColor(
				android.R.color.primary_text_light_nodisable));

		tv.setText(R.string.data_install_short);
		final RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		vp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		vp.addRule(RelativeLayout.BELOW, downloadButton.getId());
		t1.addView(tv, vp);

		final RelativeLayout t2 = new RelativeLayout(activity);

		final AdvancedImageButton manageButton = new AdvancedImageButton(
				R.drawable.datamanage, activity, true);
		manageButton.setId(UniqueViewIdGenerator.getId());
		manageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				mobiTripContext.fireAction(MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG);

			}
		});

		final RelativeLayout.LayoutParams hpman = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hpman.addRule(RelativeLayout.CENTER_HORIZONTAL);
		hpman.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		t2.addView(manageButton, hpman);

		final TextView tvman = new TextView(activity);

		tvman.setTextAppearance(
				getContext(),
				UiUtils.isXLarge() ? android.R.style.TextAppearance_Medium_Inverse
						: android.R.style.TextAppearance_Small_Inverse);
		tvman.setTextColor(getContext().getResources().getColor(
				android.R.color.primary_text_light_nodisable));
		tvman.setText(R.string.data_managament_short);
		final RelativeLayout.LayoutParams vpman = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		vpman.addRule(RelativeLayout.CENTER_HORIZONTAL);
		vpman.addRule(RelativeLayout.BELOW, manageButton.getId());
		t2.addView(tvman, vpman);

		final TableLayout tl = new TableLayout(activity);
		tl.setStretchAllColumns(true);
		final TableRow tr = new TableRow(getContext());
		tr.setBackgroundResource(R.drawable.modesbackground);

		tr.addView(t1);
		tr.addView(t2);
		tl.addView(tr);
		return tl;
	}

	/**
	 * Scales the icon to SPECIAL_PROGRAMS_ICON_SIZE and reduces it to monochrome before wrapping
	 * it in a button, so programs that are not installed look different from the coloured buttons
	 * made by addSpecialProgram.
	 */
	private void addInactiveSpecialProgram(final Drawable drawable,
			final Action action) {
		final AdvancedImageButton specialProgram = new AdvancedImageButton(
				UiUtils.reduceToMonochrome(UiUtils.getScaleDrawableByHeight(
						drawable, SPECIAL_PROGRAMS_ICON_SIZE)), getContext(),
				true);
		specialProgram.setOnClick(action);

		specialsLayout.addView(specialProgram);
		this.specialsLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Adds a coloured button for an available special program; its action is the launch action
	 * built in loadProgramsAndMaps.
	 */
	private void addSpecialProgram(final Program program, final Action action) {
		final AdvancedImageButton homeProgram = new AdvancedImageButton(
				UiUtils.getScaleDrawableByHeight(program.getDrawable(),
						SPECIAL_PROGRAMS_ICON_SIZE), getContext(), true);
		homeProgram.setOnClick(action);

		specialsLayout.addView(homeProgram);
		this.specialsLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the list header: a left tile for the map-and-favourites mode, always present, and a
	 * right tile for the last active mode. The right tile appears only when lastActive exists and
	 * is either another mode type or has a route active. Clicking the left tile makes the map mode
	 * active and switches to the map.
	 */
	public void setProgramShortCuts(final ProgramMode map,
			final ProgramMode lastActive) {
		
		View tr = null;
		View tl = UiUtils.getLeftSmallActionLayout(
				UiUtils.isXLarge() ? UiUtils.getScaleDrawableByHeight(
						map.getProgramDrawable(), UiUtils.XLARGE_SCALE) : map
						.getProgramDrawable(), map.getProgramTitle() + "\n" + getContext().getString(R.string.favorite_group_type_description), new Action() {

					@Override
					public void doIt() {
						mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, map);
						mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);

					}
				}, false, true, UiUtils.isXLarge(), getContext());
		tl.setPadding(8, 2, 1, 2);
		// A plain map-and-favourites mode with no route is skipped, because the left tile already
		// opens that mode.
		if (lastActive != null
				&& (lastActive.getProgramModeType() != ProgramModeType.MAP_AND_FAVORITE || lastActive
						.isRouteActive())) {
			// Requires the map mode's drawable to be a BitmapDrawable; its bitmap height sets the
			// right icon's size.
			final BitmapDrawable bw = ((BitmapDrawable) map.getProgramDrawable());

			// The right icon is 8 pixels taller than the map icon, scaled up on extra-large
			// screens. For example, a 48-pixel map bitmap gives 56, or (int)(56 * XLARGE_SCALE) on
			// an extra-large screen.
			Drawable scale = UiUtils.getScaleDrawableByHeight(
					lastActive.getProgramDrawable(),
					UiUtils.isXLarge() ? (int) ((bw.getBitmap().getHeight() + 8) * UiUtils.XLARGE_SCALE)
							: bw.getBitmap().getHeight() + 8);
			// The route branch runs only when the context still tracks a route; otherwise a
			// route-flagged mode gets its own type's small icon below.
			if (lastActive.isRouteActive() && mobiTripContext.getTrackedMobiRoute() != null) {
				scale = UiUtils.mergeTransitionDrawables(scale,
						ProgramModeType.ROUTE.getSmallIcon(getContext()));
				
				tr = UiUtils.getRightSmallActionLayout(scale, getContext()
						.getString(R.string.place_mode_last), new Action() {

					@Override
					public void doIt() {
						// The extra true argument goes with the route case; the map switch is
						// delayed 200 ms so the mode update can take effect first.
						mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, lastActive, true);
						MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);
								
							}
						}, 200);
						
					}
				}, false, true, UiUtils.isXLarge(), getContext());
			} else {
				scale = UiUtils.mergeTransitionDrawables(scale,
						lastActive.getProgramModeType().getSmallIcon(getContext()));
				
				tr = UiUtils.getRightSmallActionLayout(scale, getContext()
					.getString(R.string.place_mode_last), new Action() {

				@Override
				public void doIt() {
					// Skips the update when the mode is already active, but still switches to the
					// map after the same 200 ms delay.
					if(!Objects.eq(mobiTripContext.getActivePlaceMode(), lastActive)){
						mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, lastActive);
					}
					MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);
							
						}
					}, 200);

				}
			}, false, true, UiUtils.isXLarge(), getContext());
			}
			// Right padding of 12 keeps the right tile clear of the edge; the left tile got its
			// own padding of 8 on the left above.
			tr.setPadding(1, 2, 12, 2);
		}
		
		final RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setBackgroundResource(R.drawable.modesbackground);

		final RelativeLayout.LayoutParams paramsTR = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// With no right tile the header holds only the left tile.
		if(tr!=null){
		paramsTR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayout.addView(tr, paramsTR);
		}

		final RelativeLayout.LayoutParams paramsTL = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The left tile is added without paramsTL, so it uses RelativeLayout's default top-left
		// position.
		relativeLayout.addView(tl);
		listView.setHeaderView(relativeLayout);

	}

	/**
	 * Wraps a regular program for the list and skips it if an equal wrapper is already present.
	 * The top program is inserted at index 0 and the whole list is reloaded, because a plain add
	 * would append it; any other program is appended to both programWrappers and the list.
	 */
	private void addProgram(
			final Program program,
			final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> installed,
			final boolean missingMap, final Action activateAction,
			final ActionSingle<View> infoAction) {
		final ProgramWrapper programWrapper = new ProgramWrapper(program,
				installed, missingMap, activateAction, infoAction, true,
				activity);
		if (!programWrappers.contains(programWrapper)) {
			if (Objects.eq(topProgram, program)) {
				programWrappers.add(0, programWrapper);
				listView.clear();
				listView.updateCollection(programWrappers);

			} else {
				programWrappers.add(programWrapper);
				listView.add(programWrapper);
			}

		}
	}

	/**
	 * Does nothing until a position program has been set; the hint is posted so it runs after the
	 * current layout pass instead of during it.
	 */
	public void showMissingHints() {
		if (topProgram != null) {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					HintManager.showHint(listView,
							HintManager.SHOW_HINT_LOCAL_PROGRAM,
							HintPopupWindow.HintBalloonType.LEFT_UP, activity);
				}
			});
		}
	}

	/**
	 * Clears the marker on every wrapper, then finds the position program's index; the loop does
	 * not stop early, so the last match wins. At index 0 it is only re-marked and the list
	 * invalidated. At a higher index it is moved to the front: with [A, B, C] and C on top, pos is
	 * 2 and the list becomes [C, A, B]. A pos of -1 leaves the order unchanged.
	 */
	public void setPositionProgram(final Program topProgramToShow) {
		topProgram = topProgramToShow;
		int pos = -1;
		for (int i = 0; i < programWrappers.size(); i++) {
			final ProgramWrapper programWrapper = (ProgramWrapper) programWrappers
					.get(i);
			programWrapper.setSpecialDrawable(null);
			if (programWrapper.getProgram().equals(topProgramToShow)) {
				pos = i;
			}

		}
		if (pos == 0) {
			final ProgramWrapper programWrapper = (ProgramWrapper) programWrappers
					.get(0);
			programWrapper.setSpecialDrawable(topDrawable);
			listView.notifyDataSetInvalidated();
		} else if (pos > 0) {
			final ProgramWrapper programWrapper = (ProgramWrapper) programWrappers
					.get(pos);
			programWrapper.setSpecialDrawable(topDrawable);
			programWrappers.remove(pos);
			programWrappers.add(0, programWrapper);
			listView.updateCollection(programWrappers);

		}
		// The hint is shown only when the panel is visible and the program was found in the list.
		if(isShown()){
		if (pos >= 0) {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					HintManager
					.showHint(listView,
							65,
							HintPopupWindow.HintBalloonType.LEFT_UP, activity);
				}
			});
			
		}
		}
	}

	/**
	 * Holds the list's entries in display order; setPositionProgram edits it and reloads the list
	 * from it, so changes must go through both.
	 */
	private List<UIAction> programWrappers = new ArrayList<UIAction>();

	/**
	 * Empties the list, its mirror and the special row, but keeps topProgram so a rebuild can
	 * restore the top entry.
	 */
	private void clear() {
		listView.clear();
		programWrappers.clear();
		specialsLayout.removeAllViews();

	}

	@Override
	public void onActionExecution(final int actionName,
			final Object... parameters) {
		// Data-loaded and map-reload actions refresh the status image through the handler rather
		// than inline, since loading counts may change as a result.
		if (MobiTripContext.NEW_PACKED_DATA_LOADED.equals(actionName)
				|| MobiTripContext.REQUEST_MAP_RELOAD.equals(actionName)) {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					updateIcon();
				}
			});
		}

	}

	@Override
	public void onPropertyUpdate(final int property) {
		// Installation, loading and upgrade properties change the inputs of updateIcon, so they
		// refresh it at once; a change of position program moves that program to the top of the
		// list.
		if (MobiTripContext.INSTALLING_POSTPOND.equals(property)
				|| MobiTripContext.INSTALLING_POSTPOND.equals(property)
						|| MobiTripContext.LOADING_STATUS.equals(property) || MobiTripContext.UPGRADE_DETECTED
				.equals(property)) {
			updateIcon();
		}else if(MobiTripContext.POSITION_PROGRAM.equals(property)){
			setPositionProgram(mobiTripContext.getPositionProgram());
		}

	}

	public Program getTopProgram() {
		return topProgram;
	}

	/**
	 * Action for the status image while installation is postponed or loading: a click fires
	 * UNLOCK_INSTALLATION. It also supplies the notification drawable and the hint and title
	 * string ids for that state.
	 */
	private ActionDrawable progressActions = new ActionDrawable() {

		@Override
		public void doIt() {
		mobiTripContext.fireAction(MobiTripContext.UNLOCK_INSTALLATION);

		}

		@Override
		public Drawable getDrawable() {
			return getContext().getResources().getDrawable(R.drawable.packagenotification);
		}

		@Override
		public Integer getHintId() {
			return R.string.hint_installation_postpon;
		}

		@Override
		public Integer getTitleId() {
			return R.string.hint_installation_postpon_title;
		}
	};
	
	/**
	 * Collects programs and their modes from the database and builds one launch action per
	 * program. Special programs go to the bottom row and the rest to the list. The view work is
	 * then posted, along with a later data-move hint check.
	 */
	public void loadProgramsAndMaps() {


final ProgramModesManager programModesManager = ProgramModesManager
				.getProgramModesManager(mobiTripContext, activity);
		final Map<Program, List<ProgramMode>> programsAndModes = programModesManager
				.rebuildProgramsAndModesFromDatabase();

		final List<Pair<Program, Action>> newList = new ArrayList<Pair<Program, Action>>();
		final List<Pair<Program, Action>> newSpecialList = new ArrayList<Pair<Program, Action>>();
		ProgramMode lastActive = null;

		// Each program's modes are searched for the context's last active place mode. break leaves
		// only the inner loop, so if several programs hold a matching mode, the last one visited
		// is kept.
		for (Program program : programsAndModes.keySet()) {
			// Final copies such as finalProgram and tmpLastActive exist so the anonymous actions
			// and runnables can capture values from a reassigned loop variable.
			final Program finalProgram = program;
			for (ProgramMode tempM : programsAndModes.get(program)) {
				if (Objects.eq(mobiTripContext.getLastActivePlaceMode(), tempM)) {
					lastActive = tempM;
					// Copies the route flag from the context's mode, so the header's route check
					// sees the current state and not the one stored in the database.
					lastActive.setRouteActive(mobiTripContext
							.getLastActivePlaceMode().isRouteActive());
					break;
				}
			}
			if (program.getProgramType() == ProgramType.SPECIAL) {
				newSpecialList.add(new Pair<Program, Action>(program, new Action() {

					@Override
					public void doIt() {
						// The click looks up the program's cached map mode, requests it as the
						// active place mode, and passes a callback that then switches to the
						// control mode list.
						final ProgramMode toRun = programModesManager.getMapProgramModesFromCache(finalProgram);
						mobiTripContext
								.fireAction(
										MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE,
										toRun, false, null,
										new Action() {

											@Override
											public void doIt() {
												mobiTripContext
														.fireAction(
																MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST);

											}
										});

					}
				}));
			} else {
				newList.add(new Pair<Program, Action>(program, new Action() {

					@Override
					public void doIt() {
						final ProgramMode toRun = programModesManager
								.getMapProgramModesFromCache(
										finalProgram);
						mobiTripContext
								.fireAction(
										MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE,
										toRun, false, null,
										new Action() {

											@Override
											public void doIt() {
												mobiTripContext
														.fireAction(
																MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST);

											}
										});

					}
				}));
			}
		}
		
		final ProgramMode tmpLastActive = lastActive;
		
		MobiTripActivity.getPropertyHandler().post(new Runnable() {
			
			@Override
			public void run() {
				// The installed packet list and the map mode are read inside the posted runnable,
				// so they reflect the state when the panel is actually rebuilt.
				final List<Pair<DataPacketDefWrapper, MapDefWrapper>> installed = mobiTripContext.getServerDataStorage().getFormattedList(
						UrlHelper.MAIN_URL_CONTAINER.getPacketsKey(), activity);
				
				
		final ProgramMode map = ProgramMode.getMapAndFaviroteProgramMode(mobiTripContext, activity);
			updateMainPanel(map, tmpLastActive, newList, newSpecialList,
					installed);		}
		});
		// Posted after the rebuild runnable on the same handler, so the data-move hint check runs
		// once the panel has been refilled.
		MobiTripActivity.getPropertyHandler().post(new Runnable() {
			
			@Override
			public void run() {
				mobiTripContext.fireAction(MobiTripContext.CALL_CHECK_FOR_DATA_MOVE_HINT);
				
			}
		});
	}
	
	/**
	 * Click action for the status image when an upgrade is detected.
	 */
	private Action showUpgrade = new Action() {
		
		@Override
		public void doIt() {
			activity.getUpgradeManager().showUpgrade();
		}
	};

	/**
	 * Rebuilds the whole panel in a fixed order: clear, header, regular programs, special
	 * programs, then inactive buttons for special packets with no loaded program, and last the
	 * position program. programsAdded collects main program ids so a special packet whose program
	 * was already added gets no second, greyed button.
	 */
	private void updateMainPanel(final ProgramMode map,
			final ProgramMode lastActive, final List<Pair<Program, Action>> newList,
			final List<Pair<Program, Action>> newSpecialList,
			final List<Pair<DataPacketDefWrapper, MapDefWrapper>> installed) {
		final Set<String> programsAdded = new HashSet<String>();
		clear();
		setProgramShortCuts(map, lastActive);

		// Installed packets are grouped by program id, and each group is keyed by an Integer; the
		// grouping for each program gives its missing-map flag, missing packets and description.
		final Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizedInstalledPackets = DataPacketDefWrapper
				.organizeDataPackets(installed, ProgramModesManager
						.getProgramModesManager(mobiTripContext, activity), mobiTripContext);
		for (final Pair<Program, Action> programPair : newList) {
			final String programId = ProgramModesManager
					.getMainProgramId(programPair.first.getId());
			final List<Pair<DataPacketDefWrapper, MapDefWrapper>> missingMapList = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();

			final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> programPackets = organizedInstalledPackets
					.get(programId);
			boolean missingMap = false;
			ActionSingle<View> infoAction = null;
			if (programPackets != null) {
				missingMap = MapDefWrapper.isMissingMap(programPackets);
				missingMapList.addAll(DataPacketDefWrapper
						.getMissingPackageList(programPackets));
				// Because && binds tighter than ||, the description is replaced when it is null,
				// or when it is empty and the packets provide one.
				if (programPair.first.getDescription() == null
						|| programPair.first.getDescription().length() == 0
						&& DataPacketDefWrapper.getProgramDescription(programPackets) != null) {
					programPair.first.setDescription(DataPacketDefWrapper
							.getProgramDescription(programPackets));
				}

				final MainProgramInfo programInfo = new MainProgramInfo(
						programPair.first, dataDownloadDialog, activity);
				final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> missingPrograms = DataPacketDefWrapper
						.organizeDataPackets(missingMapList, null,
								mobiTripContext).get(programId);
				programInfo.update(programPackets, missingPrograms, missingMap);
				// The info action is offered only when the program has both a non-empty title and
				// a non-empty description; otherwise infoAction stays null.
				if (programPair.first.getTitle() != null
						&& programPair.first.getTitle().length() != 0
						&& programPair.first.getDescription() != null
						&& programPair.first.getDescription().length() != 0) {
					infoAction = new ActionSingle<View>() {

						@Override
						public void doIt(final View object) {
							programInfo.showLikeQuickAction(object);

						}
					};
				}

			}
			// Programs with no installed packets are still added, with missingMap false, no info
			// action and an empty missing list.
			addProgram(

			programPair.first, DataPacketDefWrapper.organizeDataPackets(
					missingMapList, null, mobiTripContext).get(programId),
					missingMap, programPair.second, infoAction);
			programsAdded.add(programId);
		}

		for (Pair<Program, Action> programPair : newSpecialList) {
			// Special ids are lower-cased before being recorded; regular ids are recorded as
			// returned.
			String id = ProgramModesManager.getMainProgramId(programPair.first
					.getId()).toLowerCase();
			addSpecialProgram(programPair.first, programPair.second);
			programsAdded.add(id);
		}

		setBackgroundResource(R.drawable.mainbackground);
		setVisibility(View.VISIBLE);
		final List<Pair<DataPacketDefWrapper, MapDefWrapper>> specialCacheList = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		// Picks installed packets whose filters mark them as special; null entries and entries
		// without a packet definition are skipped.
		for (Pair<DataPacketDefWrapper, MapDefWrapper> dpwp : installed) {
			if (dpwp != null && dpwp.first != null
					&& dpwp.first.getDataPacketDef() != null
					&& ProgramType.getProgramType(dpwp.first.getDataPacketDef()
							.getFilters()) == ProgramType.SPECIAL) {
				specialCacheList.add(dpwp);
			}

		}
		if (specialCacheList.size() > 0) {
			final Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> specialOrganizedPackages = DataPacketDefWrapper
					.organizeDataPackets(specialCacheList, null, mobiTripContext);
			for (final String id : specialOrganizedPackages.keySet()) {
				final String mainProgramId = ProgramModesManager
						.getMainProgramId(id);
				// Only special programs not yet added get a button. Each one shows the grey icon
				// of a sample packet and, on click, opens the download dialog at program level
				// with that packet's icon, name and description.
				if (!programsAdded.contains(mainProgramId)) {
					programsAdded.add(mainProgramId);
					final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> packets = specialOrganizedPackages
							.get(id);
					if (packets != null) {
						final DataPacketDefWrapper example = DataPacketDefWrapper
								.getExamplePacketDef(packets);
						if (example != null) {
							addInactiveSpecialProgram(example.getMainIcon(),
									new Action() {

										@Override
										public void doIt() {
											dataDownloadDialog.showProgramLevel(id, packets,
													example.getMainIcon(),
													example.getDataPacketDef()
															.getName(), example.getDataPacketDef()
															.getDescription());

										}
									});
						}
					}
				}
			}

		}

		// Reapplied last, after the list is filled, so the position program is marked and moved to
		// the front of the new entries.
		if (mobiTripContext.getPositionProgram()!=null) {
		setPositionProgram(mobiTripContext.getPositionProgram());
	
		}
		
	}

	

	/**
	 * Picks the status image by priority: any postponed installation or loading packets or maps
	 * come first, then a detected upgrade, then the contact flag, and otherwise a plain image that
	 * cannot be clicked. Clickable is set to true up front and turned off only in the plain case.
	 */
	public void updateIcon() {
		mobikImage.setBackgroundDrawable(null);
		mobikImage.setClickable(true);
		if (mobiTripContext.isInstallingPostponed() || mobiTripContext.getLoadingPackets().size() > 0
				|| mobiTripContext.getLoadingMaps().size() > 0) {
			mobikImage.setBackgroundResource(R.drawable.mobikinstall);
			mobikImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					progressActions.doIt();

				}
			});
		} else if (mobiTripContext.isUpgradeDetected()){
			
			mobikImage.setBackgroundResource(R.drawable.mobikupgrade2);
			mobikImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					showUpgrade.doIt();
					
				}
			});
			// The upgrade hint is posted so it appears after this update has finished, anchored to
			// the status image.
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					HintManager
					.showHint(mobikImage,
					26,
					HintPopupWindow.HintBalloonType.RIGHT_DOWN,
					false,
					MainPanel.this.activity);
					

				}
			});
						
			
		}else if (showContact) {
			mobikImage.setBackgroundResource(R.drawable.mobikcontact);
			mobikImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					mobiTripContext.fireAction(MobiTripContext.SHOW_CONTACT);

				}
			});
		} else {
			mobikImage.setBackgroundResource(R.drawable.mobikmain);
			mobikImage.setOnClickListener(null);
			mobikImage.setClickable(false);
		}
		// Checked apart from the chain above, so the postponed-installation hint is posted
		// whenever installation is postponed, whichever image was chosen.
		if (mobiTripContext.isInstallingPostponed()) {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					HintManager
							.showHint(mobikImage,
									28,
									HintPopupWindow.HintBalloonType.RIGHT_DOWN,
									MainPanel.this.getContext());
				}

			});
		}
	}

}
