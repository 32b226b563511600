/*
 * Base for markers placed on a camera view from geographic coordinates. The caller first calls
 * calcRelativePosition with the device location, which stores the distance and a vector relative
 * to the device. Next comes update, which rotates that vector by the device rotation matrix,
 * projects it through one camera model shared by all markers, and decides whether the marker is on
 * screen. draw and handleClick then act only on markers found in view by the last update.
 * Subclasses supply drawIcon and may resize the marker through setSize.
 */
package com.valralor.mobitrip.agumentyreality;

import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;

import com.valralor.mobitrip.preferences.MobiTripContext;

public abstract class Marker implements Comparable<Marker> {
	/**
	 * Fixed zero origin; it is copied and then offset by the relative location on each projection.
	 */
	private static final Vector symbolVector;
	/**
	 * Shared by every marker and created on the first update; each update resets its view angle
	 * from the current view size and zoom.
	 */
	private static volatile CameraModel cameraModel = null;
	   
	static {
	    symbolVector = new Vector(0.0f, 0.0f, 0.0f);
	}
	
	/**
	 * Scratch buffers reused on each call so that per-frame updates do not allocate.
	 */
	private final Vector tmpSymbolVector = new Vector();
	private final Vector tmpVector = new Vector();
	private final float[] distanceArray = new float[1];
	private final float[] screenPositionArray = new float[3];
	protected final float[] symbolArray = new float[3];

	protected String name = null;
	protected volatile PhysicalLocation physicalLocation = new PhysicalLocation();
	protected volatile double distance = 0;
	protected volatile boolean isInView = false;
	/**
	 * Projected position from the last update; index 2 is depth, and only negative values count as
	 * in front of the viewer.
	 */
	protected final Vector symbolXyzRelativeToCameraView = new Vector();
	protected final Vector locationXyzRelativeToPhysicalLocation = new Vector();
	protected int color;
	private float width = 0;
	private float height = 0;

	public Marker(String name, double latitude, double longitude, double alt, float width, float height) {
		color = Color.WHITE;
		symbolXyzRelativeToCameraView.set(0, 0, 0);
		locationXyzRelativeToPhysicalLocation.set(0, 0, 0);
		isInView = false;
		this.name = name;
		// An altitude of 0 is filled in later from the device location in calcRelativePosition.
		physicalLocation.set(latitude, longitude, alt);
		setSize(width, height);
	}

	public void setSize(float width, float height) {
		this.width = width;
	    this.height = height;
	}

	public String getName() {
		return name;
	}
	
	public int getColor() {
		return color;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * @return the locationXyzRelativeToPhysicalLocation
	 */
	public synchronized Vector getLocation() {
		return locationXyzRelativeToPhysicalLocation;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
	
	public void update(int viewWidth, int viewHeight, float horizontalViewAngleInDegrees, float virticalViewAngleInDegrees, Matrix R,
			double zoom, MobiTripContext mobiTripContext) {
				
		if (cameraModel == null) {
			cameraModel = new CameraModel();
		}
		cameraModel.setViewAngle(viewWidth, viewHeight, zoom);
		populateMatrices(horizontalViewAngleInDegrees, virticalViewAngleInDegrees, R);
		updateView();
	}
	
	private void populateMatrices(float horizontalViewAngleInDegrees, float virticalViewAngleInDegrees, Matrix rotationM) {
		// calculate MODEL_VIEW_MATRIX
		tmpSymbolVector.set(symbolVector);
		// Origin plus relative location is rotated by the device matrix, then projected to screen
		// space.
		tmpSymbolVector.add(locationXyzRelativeToPhysicalLocation);
		// --- apply model matrix
		tmpSymbolVector.prod(rotationM);
		// apply proj matrix
		cameraModel.projectPoint(tmpSymbolVector, tmpVector,
				horizontalViewAngleInDegrees, virticalViewAngleInDegrees);
		symbolXyzRelativeToCameraView.set(tmpVector);
	}

	private void updateView() {
		isInView = false;
		symbolXyzRelativeToCameraView.get(symbolArray);
		// The marker box must overlap the camera rectangle, with 1 pixel of slack on the left and
		// top edges. A box 32 wide at x=-10 has mx=6 and counts as in view; at x=-20, mx=-4 and it
		// does not.
		float mx = symbolArray[0] + getWidth() / 2f;
		float my = symbolArray[1] + getHeight() / 2f;
		float px = symbolArray[0] - getWidth() / 2f;
		float py = symbolArray[1] - getHeight() / 2f;
		float towardsViewer = symbolArray[2];
		if (mx >= -1 && px <= cameraModel.getWidth() && my >= -1
				&& py <= cameraModel.getHeight() && towardsViewer < 0) {
			isInView = true;
		}
	}

	public void calcRelativePosition(Location location, MobiTripContext mobiTripContext) {
		updateDistance(location);
		// Zero altitude is treated as unknown and replaced by the device's altitude before the
		// relative vector is built.
		if (physicalLocation.getAltitude() == 0) {
			physicalLocation.setAltitude(location.getAltitude());
		}
		PhysicalLocation.convLocationToVector(location, physicalLocation,
				locationXyzRelativeToPhysicalLocation);
	}

	private void updateDistance(Location location) {
		// Android writes the distance in meters into the first slot of the results array.
		Location.distanceBetween(physicalLocation.getLatitude(),
				physicalLocation.getLongitude(), location.getLatitude(),
				location.getLongitude(), distanceArray);
		distance = distanceArray[0];
	}

	/**
	 * Used to configure that way the view reacts to events
	 * @param x
	 * @param y
	 * @return true if the event has been handled
	 */
	public boolean handleClick(float x, float y) {
		// Before any update, isInView is false, so no click is handled.
		if (!isInView) {
			return false;
		} else {
			return isPointOnMarker(x, y, this);
		}
	}

	private boolean isPointOnMarker(float x, float y, Marker marker) {
		symbolXyzRelativeToCameraView.get(screenPositionArray);
		float mX = screenPositionArray[0];
		float mY = screenPositionArray[1];
		// The hit box is a fixed 32x32 square around the point, independent of setSize. At a point
		// of (100,100), a tap at (115,90) hits and a tap at (117,100) misses.
		float markerWidth = 16;
		float markerHeight = 16;
		float x1 = mX - markerWidth;
		float x2 = mX + markerWidth;
		float y1 = mY - markerHeight;
		float y2 = mY + markerHeight;
		if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
			return true;
		}
		return false;
	}
	
	public void draw(Canvas canvas) {
		if(this.isInView){
		 drawIcon(canvas);
		}
	}

	protected abstract void drawIcon(Canvas canvas);
	
	@Override
	public int compareTo(Marker another) {
		// Markers sort by name, using String's lexicographic order.
		return this.name.compareTo(another.getName());
	}
	
	@Override
	public boolean equals(Object marker) {
		return this.name.equals(((Marker)marker).getName());
	}

}
