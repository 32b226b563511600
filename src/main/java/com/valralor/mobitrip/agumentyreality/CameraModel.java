package com.valralor.mobitrip.agumentyreality;

/**
 * Pinhole projection from the device frame (x right, y up, camera looking along minus z) to
 * screen pixels of the camera preview (x right, y down, origin top left).
 */
public class CameraModel {
	/**
	 * Until setViewAngle runs, width, height and distance are 0, so every point projects to the
	 * corner given by addX and addY.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Distance in pixels from the eye to the screen plane for the current view angle.
	 */
	private float distance = 0;

	/**
	 * The view angle, in degrees, spans the view's width.
	 */
	public void setViewAngle(int width, int height, double viewAngle) {
		this.width = width;
		this.height = height;
		// Example: width 480 and angle 90 give tan(45) = 1, so distance = 240 px.
		this.distance = (float) ((width / 2.0) / Math.tan(Math.toRadians(viewAngle) / 2.0));
	}

	/**
	 * Writes the screen position of orgPoint into prjPoint, moved by addX and addY pixels. The z
	 * value is kept, so a negative z still means the point is in front of the camera.
	 */
	public void projectPoint(Vector orgPoint, Vector prjPoint, float addX, float addY) {
		float[] org = new float[3];
		orgPoint.get(org);
		// Dividing by -z shrinks farther points; a z of 0 divides by zero and gives infinity or
		// NaN.
		float x = distance * org[0] / -org[2];
		float y = distance * org[1] / -org[2];
		// Screen y grows downward, so the device y is subtracted.
		prjPoint.set(width / 2f + x + addX, height / 2f - y + addY, org[2]);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
