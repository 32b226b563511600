/*
 * Shows a camera-based augmented reality view with three stacked layers: a camera preview, a
 * transparent panel that draws place markers, a radar and a no-GPS warning, and a control layout
 * on top. Places arrive through addPlaces and are filtered by the current AR mode's minimum
 * ranking. They are kept in one sorted marker set that the radar also receives, and every access
 * here locks that set. start opens the camera and launches a background thread that redraws the
 * panel about every 20 ms until stop clears isPreviewRunning. GPS updates recompute each marker's
 * position, and a tap opens a list of the touched markers whose chosen entry is passed to the data
 * display manager.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ARProvider extends FrameLayout implements ConfigurationListener, ActionListener {
	public static final int MAIN_COLOR = Color.rgb( 53, 1, 2 );
	/**
	 * Same color as MAIN_COLOR with alpha 100 of 255, about 39% opaque.
	 */
	public static final int MAIN_ALPHA_COLOR = Color.argb( 100, 53, 1, 2 );

	/**
	 * Period in milliseconds at which the no-GPS warning bitmap toggles between shown and hidden.
	 */
	private static final int BLINKING_TIME_OUT = 700;

	/**
	 * Set by start after the preview begins and cleared by stop; DrawUpdater loops only while it
	 * is true.
	 */
	private boolean isPreviewRunning = false;

	/**
	 * Chosen preview width and height; they persist across updateConfiguration calls, so a later
	 * call only accepts sizes at least as wide as the earlier choice.
	 */
	private int bestw = 0, besth = 0;

	private ArRadar radar;
	private ArControlLayout arControlLayout;
	private MobiTripContext mobiTripContext;

	private ArPlaceList arPlaceList;
	private Camera camera;
	private CameraPreview mPreview;
	private DrawPanel drawPanel;

	/**
	 * Camera vertical field of view in degrees, cached on first read by getCameraVerticalAngle;
	 * null means not yet read.
	 */
	private Float verticalViewAngle = null;

	private DataDisplayManager mapManager;
	private boolean pointsLoading = false;

	/**
	 * True after a tap hit at least one marker; while set, doDraw draws only markers flagged as
	 * touched. Cleared when the place list is dismissed.
	 */
	private boolean touched = false;

	/**
	 * Keeps the calibration hint to at most one posting per instance; it is only ever set, never
	 * reset.
	 */
	private boolean calibrationMessageDisplayed = false;

	/**
	 * Markers with the same place id compare equal, so the TreeSet keeps one per place; others
	 * order farthest first, and markers at equal distance are ordered by place id.
	 */
	private Comparator<FullPlaceMarker> comparator = new Comparator<FullPlaceMarker>() {
		public int compare(FullPlaceMarker lhs, FullPlaceMarker rhs) {
			if( lhs.getFullPlace().getId() == rhs.getFullPlace().getId() )
				return 0;
			int byDistance = Double.compare( rhs.getDistance(), lhs.getDistance() );
			if( byDistance != 0 )
				return byDistance;
			return lhs.getFullPlace().getId() < rhs.getFullPlace().getId() ? -1 : 1;
		}
	};

	/**
	 * Shared with ArRadar and read by the draw thread, so every access here synchronizes on the
	 * set itself. Because ordering depends on distance, a marker's distance must not change while
	 * it is inside the set.
	 */
	private SortedSet<FullPlaceMarker> markers = new TreeSet<FullPlaceMarker>( comparator );

	public ARProvider(DataDisplayManager eventHandler, MobiTripContext mobiTripContext, Context context) {
		super( context );
		this.mobiTripContext = mobiTripContext;
		mapManager = eventHandler;
		init();
	}

	/**
	 * Lazily loaded no-GPS warning image, shared by all instances.
	 */
	private static Bitmap bitmap;
	private static Paint bitmapPaint = new Paint();
	static {
		bitmapPaint.setAntiAlias( true );
		bitmapPaint.setColor( Color.BLUE );
		bitmapPaint.setStyle( Paint.Style.STROKE );
	}

	/**
	 * Only ACTION_UP is examined: each marker's touched flag is refreshed from whether the release
	 * point hits it, and all hits are shown together. Returning true consumes every event so the
	 * rest of the gesture keeps arriving here.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean touchedAny = false;
		List<FullPlaceMarker> touchedList = new ArrayList<FullPlaceMarker>();
		if( event.getAction() == MotionEvent.ACTION_UP ) {
			synchronized( markers ) {
				for( FullPlaceMarker marker : markers ) {
					if( marker.handleClick( event.getX(), event.getY() ) ) {
						if( !touchedList.contains( marker ) )
							touchedList.add( marker );
						marker.setTouched( true );
					} else {
						marker.setTouched( false );
					}
				}
			}
			touched = touchedList.size() > 0 ? true : touchedAny;
			showPoint( touchedList );
		}
		return true;
	}

	/**
	 * Does nothing for an empty list, so a tap that misses every marker opens no list. Dismissing
	 * the list clears touched so all markers are drawn again; choosing an entry forwards just that
	 * place to the data display manager as the single tapped place, with the other lists empty.
	 */
	private void showPoint(List<FullPlaceMarker> places) {
		if( places.size() > 0 ) {
			arPlaceList.show( 0, 25, places, new Action() {
				public void doIt() {
					touched = false;
				}
			}, new ActionSingle<FullPlaceMarker>() {
				@Override
				public void doIt(FullPlaceMarker place) {
					mapManager.onTap( new ArrayList<>(),
							Collections.<MTPlace> singletonList( place.getFullPlace() ),
							new ArrayList<>(), new ArrayList<>(), false );
				}
			}, null, drawPanel );
		}
	}

	/**
	 * Refreshes the control layout only when the active place mode changes; other actions are
	 * ignored.
	 */
	public void onActionExecution(int actionName, Object... parameters) {
		if( MobiTripContext.ACTIVE_PLACE_MODE_UPDATED.equals( actionName ) ) {
			arControlLayout.update();
		}
	}

	public void onPropertyUpdate(int property) {
		if( MobiTripContext.GPS_LOCATION.equals( property ) ) {
			if( mobiTripContext.getLocation() != null ) {
				synchronized( markers ) {
					// Markers are copied out and the set cleared before their positions are
					// recomputed, because the TreeSet orders by distance; changing distances in
					// place would leave entries in wrong positions and break lookups and removals.
					List<FullPlaceMarker> all = new ArrayList<FullPlaceMarker>( markers );
					markers.clear();
					for( FullPlaceMarker marker : all ) {
						marker.calcRelativePosition( mobiTripContext.getLocation(), mobiTripContext );
					}
					markers.addAll( all );
				}
				// postInvalidate can be called from any thread, unlike invalidate.
				postInvalidate();
			}
		} else {
			if( MobiTripContext.WORK_MODE.equals( property ) ) {
				// Leaving AR mode closes any open place list.
				if( mobiTripContext.getWorkMode() != WorkMode.AR ) {
					arPlaceList.dismiss();
				}
			}
		}
	}

	/**
	 * A place is kept if its general ranking or its best group ranking reaches the threshold that
	 * the AR mode's minimum ranking gives for the place's ranking mode. Markers are built outside
	 * the lock and added in one locked step; contains uses the comparator, so a place whose id is
	 * already present is skipped.
	 */
	public void addPlaces(Collection<MTPlace> places) {
		Set<FullPlaceMarker> tmp = new HashSet<FullPlaceMarker>();
		for( MTPlace fullPlace : places ) {
			int borderValue = mobiTripContext.getArMode().getMinRanking()
					.getRelatedValue( ProgramModeType.getPlaceModeType( fullPlace.getSourceProgramMode()
							.getPlaceModeId() ).getRankingMode(), true );
			if( fullPlace.getGeneralRanking() >= borderValue || fullPlace.getMaxGroupRanking() >= borderValue ) {
				FullPlaceMarker marker = new FullPlaceMarker( fullPlace, mobiTripContext, getContext() );
				// Without a location the marker is added with no relative position yet; the next
				// GPS update computes it.
				if( mobiTripContext.getLocation() != null ) {
					marker.calcRelativePosition( mobiTripContext.getLocation(), mobiTripContext );
				}
				if( !markers.contains( marker ) )
					tmp.add( marker );
			}
		}
		synchronized( markers ) {
			markers.addAll( tmp );
		}
	}

	public void setPointsLodaingProgress(boolean pointsLodaingProgress) {
		pointsLoading = pointsLodaingProgress;
		radar.setPointsLodaingProgress( pointsLodaingProgress );
	}

	public boolean isPointsLoading() {
		return pointsLoading;
	}

	public View getARView() {
		return this;
	}

	/**
	 * Surface that shows the camera preview; it hands its holder to the camera when created and
	 * chooses a preview size when its dimensions change.
	 */
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder mHolder;

		public CameraPreview(Context context) {
			super( context );
			mHolder = getHolder();
			mHolder.addCallback( this );
			// Push buffers is the surface type older Android versions require for a camera
			// preview.
			mHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// The camera may not be open yet when the surface appears; start then attaches the
				// holder itself.
				if( camera != null )
					camera.setPreviewDisplay( holder );
			} catch( IOException e ) {
				MTLog.d( AppUtils.getTag( this ), "Error setting camera preview: " + e.getMessage() );
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			updateConfiguration( w, h );
		}

	}

	/**
	 * Child order sets stacking: preview at the bottom, marker panel above it, controls on top.
	 * The radar is given the same markers set instance that this class locks and updates.
	 */
	private void init() {

		// Keeps the screen from turning off while this view is visible.
		setKeepScreenOn( true );

		mPreview = new CameraPreview( getContext() );
		drawPanel = new DrawPanel( getContext() );
		arPlaceList = new ArPlaceList( mapManager, mobiTripContext, getContext() );
		radar = new ArRadar( markers, mobiTripContext, getContext() );
		arControlLayout = new ArControlLayout( mobiTripContext, getContext() );

		addView( mPreview, UiUtils.getParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		addView( drawPanel, UiUtils.getParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		addView( arControlLayout, UiUtils.getParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
	}

	/**
	 * Drives redraws: invalidates the panel then sleeps 20 ms, about 50 frames per second, until
	 * stop clears isPreviewRunning. Hints are posted to the property handler rather than shown
	 * from this thread.
	 */
	private class DrawUpdater extends Thread {

		@Override
		public void run() {
			while( isPreviewRunning ) {
				try {
					drawPanel.postInvalidate();
					Thread.sleep( 20 );

					// The AR hint takes priority; the calibration hint appears only once no hint
					// is pending or showing.
					if( HintManager.isToDisplay( HintManager.SHOW_HINT_AR ) ) {
						MobiTripActivity.getPropertyHandler().post( new Runnable() {
							@Override
							public void run() {
								HintManager.showHint( drawPanel, HintManager.SHOW_HINT_AR,
										HintPopupWindow.HintBalloonType.CENTER, getContext() );
							}
						} );
					} else if( !HintManager.isShowing() && !calibrationMessageDisplayed ) {
						// Set before posting so the next loop pass, 20 ms later, cannot post a
						// second calibration hint.
						calibrationMessageDisplayed = true;
						MobiTripActivity.getPropertyHandler().post( new Runnable() {
							@Override
							public void run() {
								CalibrationHint hint = new CalibrationHint( mobiTripContext, getContext() );
								hint.showLikeQuickAction( drawPanel, 0, 80 );
							}
						} );
					}

				} catch( Exception ex ) {
					MTLog.e( AppUtils.getTag( this ), "points drowing failed", ex );
				}

			}
		}
	}

	private class DrawPanel extends View {

		/**
		 * Time of the last blink toggle and the current phase of the no-GPS warning.
		 */
		private long lastGpsNotification = 0;
		private boolean showNoGps = false;

		public DrawPanel(Context context) {
			super( context );
		}

		@Override
		protected void onDraw(Canvas canvas) {
			doDraw( canvas );
		}

		protected void doDraw(Canvas canvas) {
			// Markers are skipped until a location is known; the radar and GPS warning still draw.
			if( canvas != null && mobiTripContext.getLocation() != null ) {
				// Iteration runs farthest first, so nearer markers are painted later and end up on
				// top.
				synchronized( markers ) {
					for( FullPlaceMarker marker : markers ) {
						if( !touched || marker.isTouched() ) {
							// Each marker is projected from the preview size, the current rotation
							// matrix and the camera's vertical view angle.
							marker.update( mPreview.getWidth(), mPreview.getHeight(), 0, 0,
									mobiTripContext.getRotationMatrix(), getCameraVerticalAngle(), mobiTripContext );
							marker.draw( canvas );
						}
					}
				}
			}
			radar.draw( canvas );
			long currentTime = System.currentTimeMillis();
			// The phase flips only when a frame is drawn more than 700 ms after the last flip, so
			// with 20 ms frames the warning is on about 0.7 s and off about 0.7 s.
			if( currentTime - lastGpsNotification > BLINKING_TIME_OUT ) {
				showNoGps = !showNoGps;
				lastGpsNotification = currentTime;
			}
			if( mobiTripContext.getLocationStatus() != LocationStatus.ACTIVE && showNoGps ) {
				if( bitmap == null )
					bitmap = ( (BitmapDrawable) getContext().getResources().getDrawable( R.drawable.arnogps ) )
							.getBitmap();
				// Centered: on an 800 by 480 canvas a 100 by 100 bitmap lands at (350, 190).
				canvas.drawBitmap( bitmap, canvas.getWidth() / 2 - bitmap.getWidth() / 2,
						canvas.getHeight() / 2 - bitmap.getHeight() / 2, bitmapPaint );
			}
		}
	}

	public void removeMarkers(List<FullPlaceMarker> markers) {
		synchronized( this.markers ) {
			this.markers.removeAll( markers );
		}
	}

	public void removePlaces(Collection<MTPlace> places) {
		// Matching markers are gathered first and removed afterwards, since removing from a
		// TreeSet while iterating it throws ConcurrentModificationException. An empty collection
		// returns without taking the lock.
		if( places.size() != 0 )
			synchronized( markers ) {
				Set<FullPlaceMarker> tmp = new HashSet<FullPlaceMarker>();
				for( FullPlaceMarker marker : markers ) {
					if( places.contains( marker.getFullPlace() ) ) {
						tmp.add( marker );
					}
				}
				markers.removeAll( tmp );
			}
	}

	public void removeAll() {
		synchronized( markers ) {
			markers.clear();
		}
	}

	/**
	 * Matches by MTPlace equality rather than by the comparator's place id, scanning every marker
	 * until one matches.
	 */
	public boolean isOnAR(MTPlace place) {
		synchronized( markers ) {
			boolean isOnAR = false;

			for( FullPlaceMarker marker : markers ) {
				if( marker.getFullPlace().equals( place ) ) {
					isOnAR = true;
					break;
				}
			}
			return isOnAR;
		}
	}

	/**
	 * Each camera call is guarded separately so release still runs if stopPreview throws; the
	 * reference is dropped so start opens a fresh camera. Clearing isPreviewRunning ends the
	 * DrawUpdater loop.
	 */
	public synchronized void stop() {
		try {
			if( camera != null ) {
				try {
					camera.stopPreview();
				} catch( Exception ex ) {
					MTLog.d( AppUtils.getTag( this ), "Error stopping camera preview: " + ex.getMessage() );
				}
				try {
					camera.release();
				} catch( Exception ex ) {
					MTLog.d( AppUtils.getTag( this ), "Error release camera preview: " + ex.getMessage() );
				}
				camera = null;
			}
		} catch( Exception e ) {
			MTLog.d( AppUtils.getTag( this ), "Error stopping camera preview: " + e.getMessage() );
		}
		isPreviewRunning = false;
	}

	/**
	 * Reads Camera.Parameters.getVerticalViewAngle by reflection the first time and caches it.
	 * Values above 180 degrees, or any failure such as no open camera, fall back to 45 degrees;
	 * once cached, the value is never re-read.
	 */
	private double getCameraVerticalAngle() {
		if( verticalViewAngle == null ) {
			try {
				Method m = Camera.Parameters.class.getMethod( "getVerticalViewAngle", new Class[0] );
				verticalViewAngle = (Float) m.invoke( camera.getParameters() );
				if( verticalViewAngle > 180 )
					verticalViewAngle = 45f;
			} catch( Exception e ) {
				MTLog.e( AppUtils.getTag( this ), "Camera rotation set failed", e );
				verticalViewAngle = 45f;
			}
		}
		return verticalViewAngle;
	}

	/**
	 * Picks the preview size from the camera's supported sizes. The test reduces to accepting a
	 * size whose aspect ratio is at least the last accepted one, whose width fits the surface
	 * width, and whose width is at least the current best.
	 */
	private void updateConfiguration(int w, int h) {
		try {
			Camera.Parameters p = camera.getParameters();
			try {
				List<Camera.Size> supportedSizes = CameraCompatibility.getSupportedPreviewSizes( p );
				float ratio = w / ( (float) h );
				float newRatio = 0.0f;

				Iterator<Camera.Size> itr = supportedSizes.iterator();
				while( itr.hasNext() ) {
					Camera.Size element = itr.next();
					float tempRatio = element.width / ( (float) element.height );

					// For an 800 by 480 surface and sizes 640x480, 800x480 and 1024x768: 640x480
					// is taken first (ratio 1.33), 800x480 replaces it (ratio 1.67, width 800),
					// and 1024x768 is rejected as wider than 800.
					if( ( ratio - tempRatio <= ratio - newRatio ) && element.width <= w && element.width >= bestw ) {
						newRatio = tempRatio;
						bestw = element.width;
						besth = element.height;
					}
				}

				// No size qualified, so 480 by 320 is used.
				if( bestw == 0 || besth == 0 ) {
					bestw = 480;
					besth = 320;
				}

				p.setPreviewSize( bestw, besth );
			} catch( Exception e ) {
				// Fall back to 480x320 if the supported preview sizes can't be retrieved
				p.setPreviewSize( 480, 320 );
			}
			camera.setParameters( p );
		} catch( Exception e ) {
			MTLog.e( AppUtils.getTag( this ), "Camera start failed", e );
		}
	}

	/**
	 * Rotates the preview 90 degrees with setDisplayOrientation looked up by reflection; if the
	 * method is missing or the call throws, the failure is logged and false returned.
	 */
	private boolean api8cameraChange(Camera c) {
		boolean success = true;

		try {
			Method m = Camera.class.getMethod( "setDisplayOrientation", new Class[] { int.class } );
			m.invoke( c, 90 );
		} catch( Exception e2 ) {
			MTLog.e( AppUtils.getTag( this ), "Camera rotation set failed", e2 );
			success = false;
		}
		return success;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout( changed, left, top, right, bottom );
	}

	/**
	 * Any camera already open is stopped first. The view angle is read after the camera opens
	 * because it comes from its parameters, and isPreviewRunning is set before DrawUpdater starts
	 * so its loop does not exit at once. On any failure the camera is released and false returned.
	 */
	public synchronized boolean start() {
		boolean started = true;
		if( camera != null ) {
			stop();
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay( mPreview.getHolder() );
			radar.setViewAngle( getCameraVerticalAngle() );
			api8cameraChange( camera );
			arControlLayout.update();
			camera.startPreview();
			isPreviewRunning = true;
			DrawUpdater drawUpdater = new DrawUpdater();
			drawUpdater.start();
		} catch( Throwable e ) {
			MTLog.d( AppUtils.getTag( this ), "Error setting camera preview: " + e.getMessage() );
			stop();
			started = false;
		}
		return started;
	}
}
