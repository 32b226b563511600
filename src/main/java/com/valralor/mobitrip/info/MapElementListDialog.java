/*
 * Builds a dialog that lists places, routes and way points, with a row of sort tabs above the list
 * and a program list below it. The constructor passes every callback to a MapElementListView and
 * builds all views once. Callers then push data through updateElementsList and open the dialog
 * with show, which calls freezeTemporary on the shared MobiTripContext; closing it through dismiss
 * or cancel calls cancelFreezeTemporary. Sorting state lives in the tab indices and in
 * customSortType. A sort the user picks from a tab is kept and reapplied on later updates; without
 * one, the program mode or the favorite flag picks a default tab.
 */
package com.valralor.mobitrip.info;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.info.MapElementListView.PlaceState;
import com.valralor.mobitrip.info.MapElementListView.SortType;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.UiUtils.FontSize;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.TabLayout;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.Collection;

public class MapElementListDialog {

	private Dialog dialog = null;
	
	private LinearLayout mainLayout = null; 
	private LinearLayout applyLayout = null;
	/**
	 * Replaced on each updateElementsList call; while null the apply row stays hidden and the
	 * apply button does nothing.
	 */
	private Action applyAction = null;
	
	private CustomtTitle customtTitle = null;
	private ProgramListView programListView = null;
	private MapElementListView placeListView = null;
	private AdvancedImageButton closeButton = null;
	private AdvancedImageButton applyButton = null;
	private TextView sortTextViewDescription = null;
	private TabLayout sortTabLayout = null;
	
	/**
	 * Positions returned by TabLayout.addTab in getSortLayout; they stay -1 until that method has
	 * added the tab.
	 */
	private int alphabeticTabIndex = -1;
	private int distanceTabIndex = -1;
	
	/**
	 * Recorded once in init from the initially selected ranking tab; the distance tab reselects
	 * this index when no usable location exists.
	 */
	private int activeTabIndex = -1;
	/**
	 * Sort chosen by tapping a tab. Null means updateElementsList lets the program mode pick the
	 * tab; clearCustomSortType resets it to null.
	 */
	private SortType customSortType = null;
	private int eventsSortTabId = -1;
	private int placeRankingTabId = -1;
	private int favoriteRankingTabId = -1;
	private int priceRankingTabId = -1;
	
	private MobiTripContext mobiTripContext;
	
	/**
	 * The context is stored before init because init hands mobiTripContext to the list view and to
	 * listeners that read the field.
	 */
	public MapElementListDialog(final ActionDouble<MTPlace, MTRoute> placeAction,
										final ActionSingle<MTRoute> showRouteAction, 
											final ActionDouble<MTPlace, View> showInfoAction,
												final ActionDouble<MTPlace, MTRoute> centerOnPlaceAction,
													final ActionSingle<MTPlace> childrenFromListAction,
														final ActionDouble<MTRoute, MTRouteWayPoint> navigateToWayPointAction,
															final ActionDouble<MTRoute, MTRouteWayPoint> centerOnRouteWayPoint,
																final ActionDouble<MTRoute, MTRouteWayPoint> showWayPointAction,
																	final Action backAction,
																		MobiTripContext mobiTripContext,
																			final Context context) {
		
		this.mobiTripContext = mobiTripContext;
		
		init(placeAction, showRouteAction, showInfoAction, centerOnPlaceAction, childrenFromListAction, 
				navigateToWayPointAction, centerOnRouteWayPoint, showWayPointAction, backAction, context);
		
	}

	/**
	 * Builds every view once. getSortLayout must run before setSelected(placeRankingTabId),
	 * because the tab ids are assigned only inside it.
	 */
	private void init(final ActionDouble<MTPlace, MTRoute> placeAction,
			final ActionSingle<MTRoute> showRouteAction, final ActionDouble<MTPlace, View> showInfoAction,
			final ActionDouble<MTPlace, MTRoute> centerOnPlaceAction,
			final ActionSingle<MTPlace> childrenFromListAction,
			final ActionDouble<MTRoute, MTRouteWayPoint> navigateToWayPointAction,
			final ActionDouble<MTRoute, MTRouteWayPoint> centerOnRouteWayPoint,
			final ActionDouble<MTRoute, MTRouteWayPoint> showWayPointAction, final Action backAction, final Context context) {
		
		// The list view receives all item callbacks; this class never invokes them itself.
		placeListView = new MapElementListView(placeAction, showRouteAction, showInfoAction, 
				centerOnPlaceAction, childrenFromListAction, navigateToWayPointAction, 
				centerOnRouteWayPoint, showWayPointAction, mobiTripContext, context);
		programListView = new ProgramListView(false, context);
		
		closeButton = new AdvancedImageButton(context);
		closeButton.setTitleId(R.string.close);
		closeButton.setImageResource(R.drawable.newcancel);
		// Closing goes through dismiss rather than cancel, so only the dismiss listener runs and
		// backAction is not called.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
			
		});
		
		applyLayout = new LinearLayout(context);
			TextView applyText = UiUtils.getBaseTextView(false, context);
			applyText.setText(R.string.show_maps_title);
			applyLayout.addView(applyText);
			
			applyButton = new AdvancedImageButton(R.string.show_maps_title, R.string.show_maps, context);
			applyButton.setImageResource(R.drawable.applyfilter);
			// Runs the caller's action, then closes. With no action set the tap is ignored and the
			// dialog stays open.
			applyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					if (applyAction != null) {
						applyAction.doIt();
						dismiss();
					}
				}
			});
			applyLayout.addView(applyButton);
			
			// Hidden until updateElementsList receives a non-null apply action.
			applyLayout.setVisibility(View.GONE);
		
		sortTextViewDescription = UiUtils.getBaseTextView(false, context);
		sortTextViewDescription.setPadding(10, 0, 0, 2);
		sortTextViewDescription.setText("");
		
		sortTabLayout = getSortLayout(context);
		// Ranking is the initial sort tab, and its index becomes the fallback stored in
		// activeTabIndex.
		sortTabLayout.setSelected(placeRankingTabId);
		activeTabIndex = sortTabLayout.getSelectedIndex();
		
		View tabSeparator = UiUtils.getSeparator(context);
		tabSeparator.setBackgroundResource(R.drawable.sortseparator);
		
		customtTitle = new CustomtTitle(false, context);
		customtTitle.setImageResource(R.drawable.placeslist);
		customtTitle.setText(R.string.choose_point);
		customtTitle.addToTitleLine(closeButton);
		customtTitle.addToDescriptionContainer(applyLayout);
		customtTitle.setDescriptionSize(FontSize.SMALL.getSize(context));
		
		mainLayout = new LinearLayout(context);
		mainLayout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		mainLayout.setLayoutParams(UiUtils.getParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(customtTitle);
			mainLayout.addView(sortTextViewDescription);
			mainLayout.addView(sortTabLayout);
			// The separator spans the full width and is one pixel high.
			mainLayout.addView(tabSeparator, UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
			
			LinearLayout listBackground = new LinearLayout(context);
			listBackground.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
				listBackground.addView(placeListView);
			mainLayout.addView(listBackground);
			mainLayout.addView(programListView);
		
		dialog = new Dialog(context, R.style.NoTitleDialogDark);
		dialog.setContentView(mainLayout);
		// Releases the freeze taken in show. An Android cancel also leads to a dismiss, so on
		// cancel both listeners run.
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				mobiTripContext.cancelFreezeTemporary();
				
			}
		});
		// Cancel comes from the back key or an outside touch, and it additionally runs backAction
		// when one was given.
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				mobiTripContext.cancelFreezeTemporary();
				if (backAction != null) {
					backAction.doIt();
				}
			}
		});
		
	
	}
	
	/**
	 * Adds six tabs in a fixed order: alphabetic, distance, ranking, events, favorite and price.
	 * Each tab gets a select action and a help action, and the index returned by addTab is stored
	 * in a field. Each select action sets customSortType before activateSortType, so the user's
	 * choice is reapplied by later updateElementsList calls.
	 */
	private TabLayout getSortLayout(final Context context) {
		final TabLayout tabLayout = new TabLayout(false, context);
		alphabeticTabIndex = tabLayout.addTab(R.drawable.azfilter, new Action() {
					
					@Override
					public void doIt() {
						customSortType = SortType.ALPHABETIC;
						activateSortType(SortType.ALPHABETIC);
						
					}
				},
				new Action() {
					
					@Override
					public void doIt() {
							UiUtils.showHelpMessage(tabLayout,
										context,
										context.getResources().getDrawable(R.drawable.azfilter),
										R.string.sort_by_alphabetic,
										new int[] {R.string.sort_by_alphabetic_message});
						
					}
				});
		distanceTabIndex = tabLayout.addTab(R.drawable.distancefilter,
				new Action() {
					
					@Override
					public void doIt() {
						// Ignores the tap if the index has not yet been stored, since the field is
						// assigned only after addTab returns.
						if (distanceTabIndex != -1) {
							// sorting by distance needs a usable location, otherwise keep the previous tab
							if (mobiTripContext.getLocation() != null && mobiTripContext.getLocationStatus() != LocationStatus.NO_SERVICE) {
								customSortType = SortType.DISTANCE;
								activateSortType(SortType.DISTANCE);
							} else {
								UiUtils.showHintMessage(context, new int[] {R.string.no_gps_signal});
								// Selects the earlier tab again and leaves customSortType and the
								// list sort unchanged.
								tabLayout.setSelected(activeTabIndex);
							}
						}
					}
				},
				new Action() {
					
					@Override
					public void doIt() {
							UiUtils.showHelpMessage(tabLayout,
									context,
									context.getResources().getDrawable(R.drawable.distancefilter),
									R.string.sort_by_distance,
									new int[] {R.string.sort_by_distance_message});
							
					}
				});
		placeRankingTabId = tabLayout.addTab(R.drawable.rankingfilter,
				new Action() {
					
					@Override
					public void doIt() {
						customSortType = SortType.RANKING;
						activateSortType(SortType.RANKING);
						
					}
				},
				new Action() {
					
					@Override
					public void doIt() {
							UiUtils.showHelpMessage(tabLayout,
										context,
										context.getResources().getDrawable(R.drawable.rankingfilter),
										R.string.sort_by_ranking,
										new int[] {R.string.sort_by_ranking_message});
						
					}
				});
		// The events, favorite and price tabs reuse the ranking icon; only their help texts
		// differ.
		eventsSortTabId = tabLayout.addTab(R.drawable.rankingfilter,
				new Action() {
					
					@Override
					public void doIt() {
						customSortType = SortType.EVENTS;
						activateSortType(SortType.EVENTS);
						
					}
				},
				new Action() {
					
					@Override
					public void doIt() {
							UiUtils.showHelpMessage(tabLayout,
										context,
										context.getResources().getDrawable(R.drawable.rankingfilter),
										R.string.sort_by_date,
										new int[] {R.string.sort_by_date_message});
						
					}
				});
		favoriteRankingTabId = tabLayout.addTab(R.drawable.rankingfilter,
				new Action() {
					
					@Override
					public void doIt() {
						customSortType = SortType.FAVORITE;
						activateSortType(SortType.FAVORITE);
						
					}
				},
				new Action() {
					
					@Override
					public void doIt() {
							UiUtils.showHelpMessage(tabLayout,
										context,
										context.getResources().getDrawable(R.drawable.rankingfilter),
										R.string.sort_by_id,
										new int[] {R.string.sort_by_id_message});
						
					}
				});
		priceRankingTabId = tabLayout.addTab(R.drawable.rankingfilter,
				new Action() {
					
					@Override
					public void doIt() {
						customSortType = SortType.PRICE;
						activateSortType(SortType.PRICE);
						
					}
				},
				new Action() {
					
					@Override
					public void doIt() {
							UiUtils.showHelpMessage(tabLayout,
										context,
										context.getResources().getDrawable(R.drawable.rankingfilter),
										R.string.sort_by_price,
										new int[] {R.string.sort_by_price_message});
						
					}
				});
		return tabLayout;
	}
	public LinearLayout getMainLayout() {
		return mainLayout;
	}
	
	/**
	 * Delegates to the list view; the route comes from the last updatePlacesListDialog call.
	 */
	public MTRoute getAssignedMobiRoute() {
		return placeListView.getAssignedMobiRoute();
	}
	
	/**
	 * Marks one list entry with the given state; clearSelected resets all entries.
	 */
	public void setSelected(MTPlace place, PlaceState state) {
		placeListView.setItemState(place, state);
	}
	public void clearSelected() {
		placeListView.clearStates();
	}
	
	/**
	 * Overwrites the image, text and description set in init.
	 */
	public void updateTitle(Drawable image, String title, String descrtiption) {
		customtTitle.setImageDrawable(image);
		customtTitle.setText(title);
		customtTitle.setDescription(descrtiption);
	}
	
	/**
	 * After this, the next updateElementsList with more than one place selects the mode's default
	 * tab again.
	 */
	public void clearCustomSortType() {
		customSortType = null;
	}
	
	/**
	 * Shows exactly one of the four mode-specific tabs and leaves the alphabetic and distance tabs
	 * untouched, so they stay visible. With switchTab set, it also selects that tab and sorts by
	 * it. For example, EVENT with switchTab true shows only the events tab next to A-Z and
	 * distance, selects it and sorts by date. Any mode not listed falls to the last branch, which
	 * uses ranking.
	 */
	private void updateSortTabs(ProgramModeType programModeType, boolean switchTab) {
		if(programModeType.equals(ProgramModeType.MAP_AND_FAVORITE)){
			sortTabLayout.setTabVisibility(eventsSortTabId, View.GONE);
			sortTabLayout.setTabVisibility(priceRankingTabId, View.GONE);
			sortTabLayout.setTabVisibility(placeRankingTabId, View.GONE);
			sortTabLayout.setTabVisibility(favoriteRankingTabId, View.VISIBLE);
			if (switchTab) {
				sortTabLayout.setSelected(favoriteRankingTabId);
				activateSortType(SortType.FAVORITE);
			}
		} else if(programModeType.equals(ProgramModeType.EVENT)){
			sortTabLayout.setTabVisibility(eventsSortTabId, View.VISIBLE);
			sortTabLayout.setTabVisibility(priceRankingTabId, View.GONE);
			sortTabLayout.setTabVisibility(placeRankingTabId, View.GONE);
			sortTabLayout.setTabVisibility(favoriteRankingTabId, View.GONE);
			if (switchTab) {
				sortTabLayout.setSelected(eventsSortTabId);
				activateSortType(SortType.EVENTS);
			}
		} else if(programModeType.equals(ProgramModeType.ACCOMODATION)){
			sortTabLayout.setTabVisibility(eventsSortTabId, View.GONE);
			sortTabLayout.setTabVisibility(priceRankingTabId, View.VISIBLE);
			sortTabLayout.setTabVisibility(placeRankingTabId, View.GONE);
			sortTabLayout.setTabVisibility(favoriteRankingTabId, View.GONE);
			if (switchTab) {
				sortTabLayout.setSelected(priceRankingTabId);
				activateSortType(SortType.PRICE);
			}
		}
		else{ 
			sortTabLayout.setTabVisibility(eventsSortTabId, View.GONE);
			sortTabLayout.setTabVisibility(priceRankingTabId, View.GONE);
			sortTabLayout.setTabVisibility(placeRankingTabId, View.VISIBLE);
			sortTabLayout.setTabVisibility(favoriteRankingTabId, View.GONE);
			if (switchTab) {
				sortTabLayout.setSelected(placeRankingTabId);
				activateSortType(SortType.RANKING);
			}
		}
	}
	/**
	 * Applies the sort to the list, sets the matching description text and selects the matching
	 * tab. A null or unlisted sort type changes nothing.
	 */
	private void activateSortType(SortType sortType) {
		if (sortType == SortType.ALPHABETIC) {
			placeListView.setSortType(SortType.ALPHABETIC);
			sortTextViewDescription.setText(R.string.sort_by_alphabetic);
			sortTabLayout.setSelected(alphabeticTabIndex);
		} else if (sortType == SortType.DISTANCE) {
			placeListView.setSortType(SortType.DISTANCE);
			sortTextViewDescription.setText(R.string.sort_by_distance);
			sortTabLayout.setSelected(distanceTabIndex);
		} else if (sortType == SortType.RANKING) {
			placeListView.setSortType(SortType.RANKING);
			sortTextViewDescription.setText(R.string.sort_by_ranking);
			sortTabLayout.setSelected(placeRankingTabId);
		} else if (sortType == SortType.FAVORITE) {
			placeListView.setSortType(SortType.FAVORITE);
			sortTextViewDescription.setText(R.string.sort_by_id);
			sortTabLayout.setSelected(favoriteRankingTabId);
		} else if (sortType == SortType.PRICE) {
			placeListView.setSortType(SortType.PRICE);
			sortTextViewDescription.setText(R.string.sort_by_price);
			sortTabLayout.setSelected(priceRankingTabId);
		} else if (sortType == SortType.EVENTS) {
			placeListView.setSortType(SortType.EVENTS);
			sortTextViewDescription.setText(R.string.sort_by_date);
			sortTabLayout.setSelected(eventsSortTabId);
		}
	}
	
	/**
	 * Refreshes the whole dialog for a new data set. The steps run in order: apply row, program
	 * list, sort tabs, and finally the list data, so the list is filled under the sort type just
	 * chosen. When asFavorite is true it overrides the active program mode for tab choice.
	 */
	public void updateElementsList(Collection<? extends MTPlace> places, 
			Collection<MTRoute> routes,
				Collection<MTRouteWayPoint> wayPoints,
					Collection<Pair<Program, Action>> programPairs,
						Action applyAction,
							boolean showGps,
								boolean isHistory,
									MTRoute mobiRoute,
										boolean asFavorite) {
		
		// A null program list is replaced by an empty one, so the program view is cleared rather
		// than skipped.
		if (programPairs == null) {
			programPairs = new ArrayList<Pair<Program,Action>>();
		}
		
		closeButton.setEnabled(true);
		
		this.applyAction = applyAction;
		applyLayout.setVisibility(applyAction != null ? View.VISIBLE : View.GONE);
		
		programListView.update(programPairs);
		
		// The sort controls appear only for two or more places. With null, zero or one place they
		// are hidden and the list keeps its previous sort type.
		if (places != null && places.size() > 1) {
			sortTabLayout.setVisibility(View.VISIBLE);
			sortTextViewDescription.setVisibility(View.VISIBLE);
			// The mode is read from the active place mode of the shared context at each update.
			ProgramModeType programModeType = mobiTripContext.getActivePlaceMode().getProgramModeType();
			if (customSortType == null) {
				updateSortTabs(asFavorite ? ProgramModeType.MAP_AND_FAVORITE : programModeType, true);
			} else {
				// Only tab visibility follows the mode here. The user's sort is then reapplied
				// even if its tab is now hidden; for example, PRICE chosen earlier stays active in
				// EVENT mode.
				updateSortTabs(asFavorite ? ProgramModeType.MAP_AND_FAVORITE : programModeType, false);
				activateSortType(customSortType);
			}
			
		} else {
			sortTabLayout.setVisibility(View.GONE);
			sortTextViewDescription.setVisibility(View.GONE);
		}
		
		// Routes, way points and the GPS and history flags go straight to the list view; this
		// class only keeps the sort state.
		placeListView.updatePlacesListDialog(places, routes, wayPoints, showGps, isHistory, mobiRoute);
	}
	
	/**
	 * Forwards the fix to the list view; the distance tab checks the location in mobiTripContext,
	 * not this value.
	 */
	public void updateGpsLocation(Location location, LocationStatus locationStatus) {
		placeListView.updateGpsLocation(location, locationStatus);
	}
	
	/**
	 * These getters return whatever the list view holds from the last update.
	 */
	public Collection<MTPlace> getPlaces() {
		return placeListView.getPlaces();
	}
	public Collection<MTRoute> getRoutes() {
		return placeListView.getRoutes();
	}
	public Collection<MTRouteWayPoint> getMobiRouteWayPoints() {
		return placeListView.getWayPoints();
	}
	
	/**
	 * Triggers the dismiss listener, which releases the freeze taken in show.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * The freeze is taken before showing; the dismiss or cancel listener releases it.
	 */
	public void show() {
		mobiTripContext.freezeTemporary();
		dialog.show();
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
}
