/*
 * Lists a place's routes in a dialog, sorted by title with the tracked route first, and moves the
 * user between that list, a route details dialog, a waypoint list and a chooser for where to start
 * tracking. The constructor wires callback objects that dismiss one dialog and re-show another
 * when a back action fires. Real work, such as previews, place lists and route activation, goes to
 * the DataDisplayManager. Callers fill the list with update before calling show. show freezes the
 * shared MobiTripContext temporarily, and the list dialog's dismiss listener cancels that freeze.
 */
package com.valralor.mobitrip.routes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.EnumSwitchDialog;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MTRoutesDialog  {

    /**
     * Top-level dialog holding the title bar and route list. It is built once in initDialog, and
     * each dismissal runs the listener that cancels the temporary freeze.
     */
    private Dialog routesListDialog; 
    private AdvancedImageButton closeButton;	
    
    /**
     * Holds the action passed to the last show call. List rows reuse it when their details dialog
     * goes back, so the list reopens with the same return behaviour. It is null until show is
     * first called.
     */
    private Action returnAction = null;

    private Context context;
    private RouteAdapter adapter;
    private ListView listView;
    private CustomtTitle customtTitle;
    private MobiTripContext mobiTripContext;
    
    /**
     * Both dialogs are created once in the constructor and then reused. The callbacks read these
     * fields only when they run, so the fields can still be unset while the callbacks are being
     * built.
     */
    private MTRouteDetailsDialog routeDetailsDialog;
    private MTWayPointsDialog wayPointsDialog;

    
    /**
     * Place the listed routes are currently filtered by. setFullPlaceFilter compares against it,
     * so passing the same filter again leaves the adapter untouched.
     */
    private MTPlace fullPlaceFilter = null;
    /**
     * Orders routes by title, ignoring case.
     */
    private RouteComparator routeComparator = new RouteComparator();
    private DataDisplayManager dataManager;
    
	/**
	 * Builds the list view and the title bar first. Next come the callbacks for the waypoint
	 * dialog, then that dialog, then the callbacks for the details dialog, then that dialog. The
	 * list dialog is assembled last, because initDialog needs the title bar and list view to
	 * exist.
	 */
	public MTRoutesDialog(final DataDisplayManager dataManager, NetStatusChecker netStatusChecker, final MobiTripContext mobiTripContext, final Context context) {
		this.context = context;
        this.mobiTripContext = mobiTripContext;
        
		adapter = new RouteAdapter();
        this.dataManager = dataManager;

        listView = new ListView(context);
        // The cache colour hint matches the background, so the list keeps one colour while
        // scrolling.
        listView.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
        listView.setCacheColorHint(UiUtils.getDeafultBackgroundColor(context));
        listView.setAdapter(adapter);

        customtTitle = new CustomtTitle(false, context);
        
    	// Close only dismisses the list dialog, and its dismiss listener then cancels the
    	// temporary freeze.
    	closeButton = new AdvancedImageButton( new Action() {
			@Override
			public void doIt() {
                dismiss();
			}
		}, context.getResources().getDrawable(R.drawable.newcancel), context);
        closeButton.setTitleId(R.string.close);


        
        
        // Hides the waypoint list and shows the waypoint through the data manager. One action
        // starts tracking from the waypoint's order among all waypoints; the other reopens the
        // waypoint list.
        ActionDouble<MTRoute, MTRouteWayPoint> wpGoTo =  new ActionDouble<MTRoute, MTRouteWayPoint>() {
			@Override
			public void doIt(final MTRoute mobiRoute, final MTRouteWayPoint wayPoint) {
				wayPointsDialog.dismiss();
				dataManager.showWayPoint(mobiRoute, wayPoint, new Action() {
					@Override
					public void doIt() {
						dataManager.activateRoute(mobiRoute, wayPoint.getWayPointOrderInAll(), false, false);
					}
				}, new Action() {
					public void doIt() {
				        wayPointsDialog.show();
					}
				});
			}

		};
        
		// Starts tracking straight from the chosen waypoint, without showing it on the map first.
		ActionDouble<MTRoute, MTRouteWayPoint> wpTrackTo =  new ActionDouble<MTRoute, MTRouteWayPoint>() {

			@Override
			public void doIt(MTRoute mobiRoute, MTRouteWayPoint mobiRouteWayPoint) {
				wayPointsDialog.dismiss();
				dataManager.activateRoute(mobiRoute, mobiRouteWayPoint.getWayPointOrderInAll(), false, false);
			}
		};

		// Does nothing when the waypoint has no points. Otherwise its points are shown as a place
		// list whose back action reopens the waypoint list, and the waypoint list is dismissed
		// after that request.
		ActionDouble<MTRoute, MTRouteWayPoint> wpShowNearestPlaces =  new ActionDouble<MTRoute, MTRouteWayPoint>() {

			@Override
			public void doIt(MTRoute route, MTRouteWayPoint wayPoint) {
				if(wayPoint.getPointList().size() > 0) { 
					dataManager.showRoutePlaceList(wayPoint.getPointList(), route, null, new Action() {
					
						@Override
						public void doIt() {
							wayPointsDialog.show();
						}
					});

					wayPointsDialog.dismiss();
				} 
			}
		};

         
        wayPointsDialog = new MTWayPointsDialog(wpGoTo, wpTrackTo, wpShowNearestPlaces, mobiTripContext, context);
        
        // DETAILS DIALOGS
		final  ActionSingle<MTRoute> showRouteAction = new ActionSingle<MTRoute>() {
			@Override
			public void doIt(MTRoute object) {
				// false makes the preview's back action return to the details dialog rather than
				// to the direction chooser.
				routePreview(object, false);
			}
		};
        // Shows the route's places, passing one action that hides the details dialog and one that
        // brings it back.
        final ActionSingle<MTRoute> showPlacesAction = new  ActionSingle<MTRoute>() {
			@Override
			public void doIt(MTRoute route) {
				MTRoutesDialog.this.dataManager.showRoutePlaceList(route, new Action() {
					@Override
					public void doIt() {
						routeDetailsDialog.dismiss();
					}
				}, new Action() {
					@Override
					public void doIt() {
						routeDetailsDialog.show();
					}
				});
			}
		};
        // The waypoint list is given the route before it opens. Its back action swaps back to the
        // details dialog, and the details dialog itself is closed after the list is shown.
        final ActionSingle<MTRoute> showWayPointsAction = new  ActionSingle<MTRoute>() {
			@Override
			public void doIt(MTRoute route) {
				wayPointsDialog.update(route);
				wayPointsDialog.show(new Action() {
					
					@Override
					public void doIt() {
						wayPointsDialog.dismiss();
						routeDetailsDialog.show();
					}
				});
				routeDetailsDialog.dismiss();
			}
		};
		// Choosing a route in the details dialog opens the direction chooser built by activeRoute.
		final ActionSingle<MTRoute> onChooseAction =  new ActionSingle<MTRoute>() {

			@Override
			public void doIt(MTRoute object) {
				activeRoute(object);
			}
		};
        
       

        // The details dialog receives this instance, so it can call back into this class.
        routeDetailsDialog = new MTRouteDetailsDialog(
        		showRouteAction, showPlacesAction, showWayPointsAction, onChooseAction, 
        		this, dataManager, netStatusChecker, mobiTripContext, context);

        
		// create Dialog;
         
		initDialog();
	}

	/**
	 * Redraws rows from the adapter's current list without reloading or re-filtering any routes.
	 */
	public void updateList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Forwards location changes to the details dialog only; list rows are not refreshed here.
	 */
	public void updateGpsLocation() {
		routeDetailsDialog.updateGpsLocation();
	}

	/**
	 * Checks for a cached sightseeing mode for the route's program. If one exists and differs from
	 * the active place mode, the context is asked to switch, and the preview call is passed as
	 * that request's Action. A mode differs when none is active, it belongs to another program, or
	 * its mode id is different. Otherwise the preview starts at once. Either way, the details and
	 * list dialogs close immediately after.
	 */
	private void routePreview( final MTRoute mobiRoute, final boolean returnToDirectionDialog) {
		ProgramMode programMode = ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramModeFromCache(mobiRoute.getSimpleProgramMode().getProgramId(), ProgramModeType.SIGHTSEEING.getId(), mobiRoute.getSimpleProgramMode().getLanguageId());
		if( programMode != null 
			&& ((mobiTripContext.getActivePlaceMode() == null 
				|| !mobiTripContext.getActivePlaceMode().getProgramId().equals(mobiRoute.getProgramId()) 
				|| mobiTripContext.getActivePlaceMode().getPlaceModeId() != ProgramModeType.SIGHTSEEING.getId())) ) {
								
			mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, programMode, false, null, new Action() {
				@Override
				public void doIt() {
					callRoutePreviewOnManager(mobiRoute, returnToDirectionDialog);
				}
			});
		} else {		
			callRoutePreviewOnManager(mobiRoute, returnToDirectionDialog);
		}

		routeDetailsDialog.dismiss();
		this.dismiss();
	}

	/**
	 * activeRoute passes true for its own preview link, and the preview's back action then
	 * rebuilds the direction chooser. With false, the back action reopens the details dialog.
	 */
	private void callRoutePreviewOnManager(final MTRoute mobiRoute,
			final boolean returnToDirectionDialog) {
		dataManager.showRoutePreview(mobiRoute, new Action() {
			@Override
			public void doIt() {
				if ( returnToDirectionDialog ) {
					activeRoute(mobiRoute);
				} else {
					routeDetailsDialog.show();
				}
			}

		});		
	}

        
    /**
     * Audio is finished and released before the dialogs are dismissed. Dismissing the list dialog
     * also cancels the temporary freeze.
     */
    public void stop() {
    	routeDetailsDialog.finishAudio();
    	routeDetailsDialog.releaseAudio();
		routeDetailsDialog.dismiss();
    	routesListDialog.dismiss();
	}
        
    /**
     * Shows a chooser of where to start tracking the route. CONTINOUE is offered only when this
     * route is the active one and has a tracked waypoint. TO_TAPPED is offered only when
     * getNearestWayPoint finds a waypoint for the last tapped point with a limit argument of 200.
     * The chosen type triggers activateRoute behind a waiting dialog, and cancelling the chooser
     * reopens the details dialog.
     */
    public void activeRoute( final MTRoute mobiRoute) {
		
		// Items are added to this list below, so the list returned here must accept additions.
		List<MTRouteActivateType> visible =  MTRouteActivateType.getMainTypes();
		
		if ( Objects.eq(mobiTripContext.getActiveRoute(), mobiRoute) && mobiRoute.getTrackedWayPoint() != null ) {
			visible.add(MTRouteActivateType.CONTINOUE);
		}
		
		// Kept final so the TO_TAPPED case below uses the same waypoint that made that option
		// visible.
		final MTRouteWayPoint closedTappedWayPoint = mobiRoute.getNearestWayPoint(mobiTripContext.getLastTappedPoint(), 200);
				if ( closedTappedWayPoint != null ) {
					visible.add(MTRouteActivateType.TO_TAPPED);
				}
		
		final EnumSwitchDialog routeActivitiDialog = new EnumSwitchDialog( context.getResources().getDrawable(R.drawable.routetrack), context.getString(R.string.route_track_where_to_track), new  ActionSingle<MTRouteActivateType>() {

			@Override
			public void doIt(final MTRouteActivateType activateType) {
			
				UiUtils.showWaitingDialogTask( new Action() {
					
					@Override
					public void doIt() {

						// The switch runs in a Runnable posted to the activity's property handler
						// from inside the waiting-dialog task.
						MobiTripActivity.getPropertyHandler().post( new Runnable() {
							@Override
							public void run() {

								List<MTRouteWayPoint> wayPoints = mobiRoute.getAllRouteWayPoints();
								switch( activateType ) {
									// Starts at the waypoint nearest the current WGS location,
									// using its order among all waypoints.
									case TO_NEAREST: {
										dataManager.activateRoute(mobiRoute, mobiRoute.getNearestWayPoint(mobiTripContext.getLocationInWgs()).getWayPointOrderInAll(), false, false);
										break;

									}
									// Starts from order 1 with the third argument true, the same
									// flag TO_END passes. The nearest and tapped cases pass false.
									case TO_BEGIN: 
										dataManager.activateRoute(mobiRoute, 1, true, false);
										break;

									case TO_TAPPED:
										dataManager.activateRoute(mobiRoute, closedTappedWayPoint.getWayPointOrderInAll(), false, false);
										break;
									
									// Uses the count of all waypoints minus one. For a route with
									// 10 waypoints, this passes order 9.
									case TO_END:
										dataManager.activateRoute(mobiRoute, wayPoints.size() - 1, true, false);
										break;

									// Resumes with the route's stored tracked waypoint number and
									// fixed-tracking flag.
									case CONTINOUE:
										dataManager.activateRoute(mobiRoute, mobiRoute.getTrackedWayPointNumber(), mobiRoute.isFixedTracking(), false);
										break;
									default:
										break;
								}
							}
						});
					}
				}, context );
			}
		}, null, false, context, null, visible.toArray(new MTRouteActivateType[]{}) );

		// Backing out of the chooser returns to the details dialog, which is where the route was
		// chosen.
		routeActivitiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				routeDetailsDialog.show();
			}
		});
		
			// Every row and the preview button in the bottom view run this action. It closes the
			// chooser and previews with returnToDirectionDialog true, so leaving the preview
			// rebuilds the chooser through activeRoute.
			routeActivitiDialog.addBottomView(
					getDirectionDialogBottomView(
							routeActivitiDialog, 
							mobiRoute, 
							new Action() {
								@Override
								public void doIt() {
                                	routeActivitiDialog.dismiss();
									routePreview(mobiRoute, true);
								}
							}, 
							false, context
					)
			);

			
	        routeActivitiDialog.show();
	        
	        // The hint is posted to the handler rather than shown inline, so it runs after this
	        // call returns. The chooser has already been shown by then, and the hint anchors on
	        // the chooser's anchor view.
	        if ( HintManager.isToDisplay(HintManager.SHOW_HINT_ROUTE_DIRECTION) ) {
	        	MobiTripActivity.getPropertyHandler().post(new Runnable() {
					
					@Override
					public void run() {
						HintManager.showHint(routeActivitiDialog.getAnchor(), HintManager.SHOW_HINT_ROUTE_DIRECTION, HintPopupWindow.HintBalloonType.CENTER, context);
					}
				});
	        } 
			
			
	}
        
    /**
     * Stacks a separator and rows for the first waypoint, the nearest waypoint and the last
     * waypoint, then a right-aligned preview label and button. Each row draws the waypoint's order
     * in the active route onto the route's map icon, and every row and the button run
     * showDetailsAction. lightBackground makes the layout white, and the rows receive the opposite
     * flag.
     */
    private View getDirectionDialogBottomView( Dialog parentDialog, final MTRoute route, final Action showDetailsAction, boolean lightBackground, Context context ) {

        LinearLayout leftLayout = new LinearLayout(context);
        
        if ( lightBackground ) {
        	leftLayout.setBackgroundColor(Color.WHITE);
        }
        // Padding values are raw pixels, not scaled by screen density.
        leftLayout.setPadding(0, 8, 0, 4);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        

        View separator = UiUtils.getSeparator(context);
        leftLayout.addView(separator, UiUtils.getParams(ViewGroup.LayoutParams.FILL_PARENT, 1) );
        
        MTRouteWayPoint firstWayPoint = route.getFirstWayPoint();
// Each row gets a new BitmapDrawable made from the icon's bitmap, so rows do not share one
// drawable.
View        firstview = UiUtils.getLeftSmallActionLayout(UiUtils.putTextOnDrawables(new BitmapDrawable(IconsManager.getInstance(context).getRouteMapIcon(route, ImageType.NORMAL).getBitmap()), firstWayPoint.getWayPointOrderInActive())
        														,
        				context.getString(R.string.routes_direction_begin) + " - " + firstWayPoint.getTitle(), new Action() {
							@Override
							public void doIt() {
								showDetailsAction.doIt();
							}
						}, !lightBackground, context);
        leftLayout.addView(firstview);
        
        // The nearest row is skipped when there is no WGS location or no nearest waypoint is
        // found, leaving two waypoint rows instead of three.
        if ( mobiTripContext.getLocationInWgs() != null ) {
        	MTRouteWayPoint nearestWayPoint = route.getNearestWayPoint(mobiTripContext.getLocationInWgs());
        	
        	if ( nearestWayPoint != null ) {
View        		nearestview = UiUtils.getLeftSmallActionLayout(UiUtils.putTextOnDrawables(new BitmapDrawable(IconsManager.getInstance(context).getRouteMapIcon(route, ImageType.NORMAL).getBitmap()), nearestWayPoint.getWayPointOrderInActive()),
        								context.getString(R.string.routes_direction_nearest) + " - " + nearestWayPoint.getTitle(), new Action() {
											@Override
											public void doIt() {
												showDetailsAction.doIt();
											}
										}, !lightBackground, context);
        		
        		leftLayout.addView(nearestview);
        	}
        }

        MTRouteWayPoint lastWayPoint = route.getLastWayPoint(); 
View        lastview = UiUtils.getLeftSmallActionLayout(UiUtils.putTextOnDrawables(new BitmapDrawable(IconsManager.getInstance(context).getRouteMapIcon(route, ImageType.NORMAL).getBitmap()), lastWayPoint.getWayPointOrderInActive())
        				,context.getString(R.string.routes_direction_end) + " - " + lastWayPoint.getTitle(), new Action() {
							@Override
							public void doIt() {
								showDetailsAction.doIt();
							}
						}, !lightBackground, context);
				
        leftLayout.addView(lastview);
        
       		// The button and the label beside it both lead to the same preview action as the
       		// waypoint rows.
       		AdvancedImageButton showPreviewButton = new AdvancedImageButton(R.drawable.centerg, context);
	        showPreviewButton.setOnClick( new Action() {
				@Override
				public void doIt() {
					showDetailsAction.doIt();
				}
			} );
        
       		TextView showPreviewText = UiUtils.getBaseTextView(false, context);
	        showPreviewText.setText(R.string.route_show_preview );
	
	        LinearLayout buttonLayout = new LinearLayout(context);
	        buttonLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	        buttonLayout.addView(showPreviewText);
	        buttonLayout.addView(showPreviewButton);
	        
	        leftLayout.addView(buttonLayout);
	        
	        
        
        return leftLayout;
        
    } 


    /**
     * Opens the route details dialog, not the waypoint list, with a back action that dismisses the
     * waypoint dialog. The two-argument overload below opens the waypoint list itself.
     */
    public void showWayPointsDialog(MTRoute mobiRoute) {
		showDetailsDialog(mobiRoute, new Action() {
			
			@Override
			public void doIt() {
				wayPointsDialog.dismiss();
			}
		});
     
	}

	/**
	 * update must run before show so the waypoint list displays this route.
	 */
	public void showWayPointsDialog(MTRoute mobiRoute, Action backAction) {
		wayPointsDialog.update(mobiRoute);
		wayPointsDialog.show(backAction);
	}
            
    /**
     * Reads route pictures from the place database opened for the route's program mode, and
     * returns an empty list when no DAO can be opened. The finally block closes the database even
     * if the query throws, and the exception still propagates to the caller.
     */
    List<PictureDetail> getPictureDetails( MTRoute route){
    	PlaceDAO placeDAO = null;
    	List<PictureDetail> pictureDetails = new ArrayList<PictureDetail>();    	 
		try {
			placeDAO = PlaceDAO.getAndOpen(mobiTripContext, route.getSimpleProgramMode(), context);
			if (placeDAO != null) {
				pictureDetails.addAll(placeDAO.getPictureDetails(route.getId(), PictureDetail.PictureType.ROUTE));
			} 
		} finally {
			if (placeDAO != null) {
				placeDAO.closeDb();
			}
		}    
    	return pictureDetails;
    }
    
	/**
	 * The close button is aligned to the right of the title line, and the title sits above the
	 * list in a vertical layout. The dismiss listener runs for every dismissal of the list dialog,
	 * including the one made by showDetailsDialog.
	 */
	private void initDialog() { 
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		customtTitle.addToTitleLine(closeButton, params);
        
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));

        mainLayout.addView(customtTitle);
        
        mainLayout.addView(listView);

        routesListDialog = new Dialog(context, R.style.NoTitleDialogDark);
        routesListDialog.setContentView(mainLayout);
	     routesListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				mobiTripContext.cancelFreezeTemporary();
			}
		});
	}
	
	
	
	/**
	 * Stores returnAction so list rows can later reopen this list with it, then freezes the
	 * context before choosing what to show.
	 */
	public void show(final Action returnAction) {
		this.returnAction = returnAction;
		
		mobiTripContext.freezeTemporary();
		
		// More than one route shows the list; exactly one skips the list and opens its details
		// directly; zero routes shows nothing and releases the temporary freeze at once.
		if ( adapter.getCount() > 1) {
	        // The cancel listener is replaced on each show, so backing out of the list runs the
	        // latest returnAction.
	        routesListDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface paramDialogInterface) {
					if ( returnAction != null ) {
						returnAction.doIt();
					}
				}
			} );				
			routesListDialog.show();
		} else if ( adapter.getCount() == 1 ) {
			// With a single route, backing out of its details runs returnAction and closes the
			// details dialog, without ever showing the list.
			showDetailsDialog((MTRoute) adapter.getItem(0), new Action() {
				
				@Override
				public void doIt() {
					if ( returnAction != null ) {
						returnAction.doIt();
					}
					routeDetailsDialog.dismiss();
				}
			});
		} else {
			mobiTripContext.cancelFreezeTemporary();
		}
    }

    /**
     * Dismissing runs the listener set in initDialog, which cancels the temporary freeze.
     */
    public void dismiss() {
    	routesListDialog.dismiss();
    }
    
	/**
	 * Keeps only routes whose related place ids contain the filter place's id, or lists every
	 * route for a null filter. Nothing happens when the new filter equals the stored one. For
	 * example, with routes A (places 3 and 7) and B (place 5) and a filter place with id 7, only A
	 * is listed.
	 */
	private void setFullPlaceFilter(Collection<MTRoute> routes,  MTPlace fullPlaceFilter) {
		if ( !Objects.eq(this.fullPlaceFilter , fullPlaceFilter ))  {
			
			this.fullPlaceFilter = fullPlaceFilter;
			
			if ( fullPlaceFilter == null ) {
				adapter.setListedRoutes(routes);
			} else {
				Collection<MTRoute> activeRoutes = new ArrayList<MTRoute>();
				for (MTRoute route : routes) {
					if ( route.getRelatedPlacesIds().contains(fullPlaceFilter.getId()) ) {
						activeRoutes.add(route);
					}
				}	
				adapter.setListedRoutes(activeRoutes);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lists the routes without a place filter.
	 */
	public void update(Collection<MTRoute> routes, String placeName, Drawable placeIcon) {
		update( routes, null, placeName, placeIcon);
	}
	
	/**
	 * Null routes are skipped. Unloaded routes are reloaded through the data manager and dropped
	 * if the reload returns null. After sorting by title, the tracked route, if listed, is
	 * removed, reloaded and put first regardless of its title; if that reload returns null, it is
	 * left out. The title shows the place icon scaled to height 48 and the place name.
	 */
	public void update(Collection<MTRoute> routes,  MTPlace fullPlaceFilter, String placeName, Drawable placeIcon) {

		List<MTRoute> routesSet = new ArrayList<MTRoute>();
		for (MTRoute route : routes) {
			if (route != null) {
				if ( !route.isLoaded()) {
					
					MTRoute loadedRoute = dataManager.reloadFromSource(route);
					if(loadedRoute != null) {
						routesSet.add(loadedRoute);
					}
				} else {
					routesSet.add(route);
				}
			} 
		}

		Collections.sort(routesSet, routeComparator );

        // contains and remove find the tracked route by MTRoute.equals.
        if ( mobiTripContext.getTrackedMobiRoute() != null && routesSet.contains(mobiTripContext.getTrackedMobiRoute()) ) {

        	routesSet.remove(mobiTripContext.getTrackedMobiRoute());  	
        	// reload active route
        	MTRoute reloadedTrackedRoute = dataManager.reloadFromSource(mobiTripContext.getTrackedMobiRoute());
        	if ( reloadedTrackedRoute != null ) {
        		routesSet.add(0, reloadedTrackedRoute);
        	}
        }
        
		customtTitle.setImageDrawable(UiUtils.getScaleDrawableByHeight(placeIcon, 48));
		customtTitle.setText(placeName);
		
		adapter.setListedRoutes(routesSet);
		adapter.notifyDataSetChanged();
		
		// The adapter is set twice: first with all routes, then filtered. The stored filter is
		// cleared first, so setFullPlaceFilter always applies a non-null filter to the new list.
		this.fullPlaceFilter = null;
		setFullPlaceFilter(routesSet, fullPlaceFilter);

	}
	
	/**
	 * The route's places and description are refreshed through the data manager before the details
	 * dialog is updated, so the dialog shows the refreshed data. The list is closed after the
	 * details appear.
	 */
	public void showDetailsDialog(MTRoute mobiRoute, Action backAction) {
		dataManager.updateRoutePlaces(mobiRoute);
		dataManager.updateRouteDescription(mobiRoute);    	
		routeDetailsDialog.update(mobiRoute, backAction);
		
		
		routeDetailsDialog.show();
		dismiss();
	}
			
    /**
     * Builds a continue row with a right-aligned label and a track button. The button closes the
     * list and resumes the route from its tracked waypoint number and fixed-tracking flag. The
     * layout gets its id from UniqueViewIdGenerator.
     */
    public View getActiveRouteView(final MTRoute mobiRoute) {

        AdvancedImageButton button = new AdvancedImageButton(context.getResources().getDrawable(R.drawable.routetrack), context, true);
    	button.setOnClick( new Action() {
			@Override
			public void doIt() {
				dismiss();
				dataManager.activateRoute(mobiRoute, mobiRoute.getTrackedWayPointNumber(), mobiRoute.isFixedTracking(), false);
				
			}
		} );
		
    	TextView textView =  new TextView(context);
    	textView.setPadding(0, 0, 4, 0);
        // The size is read before the title text appearance is applied and restored after it, so
        // the label keeps a plain TextView's default size.
        float size = textView.getTextSize();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setText(context.getString(R.string.routes_continue));
    	textView.setGravity(Gravity.RIGHT);
    	
    	LinearLayout layout =  new LinearLayout(context);
    	layout.setId(UniqueViewIdGenerator.getId());
    	layout.addView(textView);
    	layout.addView(button);
    	
    	return  layout;
    }

    /**
     * getTitle must return a non-null value for every route being sorted.
     */
    private class RouteComparator implements Comparator<MTRoute> {
		@Override
		public int compare(MTRoute lhs, MTRoute rhs) {
			return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
		}
	};

    /**
     * Backs the list view with its own list of routes. After setListedRoutes, callers call
     * notifyDataSetChanged so the list redraws.
     */
    private class RouteAdapter extends BaseAdapter {

		private List<MTRoute> filteredRoutes = new ArrayList<MTRoute>();
		
		public void setListedRoutes( Collection<MTRoute> fiteredRoutes  ) {
			// Copying into a new list means later changes to the caller's collection do not reach
			// the adapter.
			this.filteredRoutes = new ArrayList<MTRoute>(fiteredRoutes);
		}
		
		@Override
		public int getCount() {
			return filteredRoutes.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredRoutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so an id is only meaningful for the current list.
			return position;
		}

		/**
		 * Only loaded routes get a view. Tapping a row closes the list and opens its details, and
		 * their back action reopens the list with the stored returnAction. The activate action is
		 * set only for the tracked route.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MTRoute route = (MTRoute) this.getItem(position);
			
			MTRouteView actionView = null;
			if ( route != null && route.isLoaded()) {
				
				Action action = new Action() {
					public void doIt() {
						dismiss();
						showDetailsDialog(route, new Action() {
							@Override
							public void doIt() {
								show(returnAction);
								routeDetailsDialog.dismiss();
							}
						});
						
					}
				};		
				
				Action activateAction = null;
				if ( Objects.eq(mobiTripContext.getTrackedMobiRoute(), route) ) {
					activateAction = new Action() {						
						@Override
						public void doIt() {
	        				dismiss();
	   						dataManager.activateRoute(route, route.getTrackedWayPointNumber(), route.isFixedTracking(), false);
							
						}
					};
				}
				
				// A recycled view is reused only when it is an MTRouteView; any other view is
				// replaced with a new one.
				if ( convertView == null || !(convertView instanceof MTRouteView) ) {
					actionView = new MTRouteView(context);
				} else {
					actionView = (MTRouteView) convertView;
				}
				
				actionView.update(route, action, activateAction);
			}
			
			return actionView;
		}

	}
}
