/*
 * Converts between the coordinate forms the map code mixes: Android Location, WgsPoint in degrees,
 * longs in millionths of a degree, and MapPos pixel positions at a zoom level, where pixel y grows
 * southward. It also does plane geometry on screen points, tests on WGS bounding boxes and
 * polygons, and naming of tile files and "zoom.x.y" place ids. Every method is static and the
 * class keeps no state, so calls need no order. Some methods build on others: the tile box uses
 * mapPosToWgs and getWgsBoundingBox, areIntersect uses areLinesIntersect, and
 * getMapPosBoxFromMapPlaceId uses getMapPosFromMapPlaceId.
 */
package com.valralor.mobitrip.maps;

import android.graphics.RectF;
import android.location.Location;
import android.util.Pair;

import com.nutiteq.components.MapPos;
import com.nutiteq.components.Point;
import com.nutiteq.components.Polygon;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.maps.OpenStreetMap;
import com.nutiteq.maps.StoredMap;
import com.nutiteq.utils.Utils;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.FloatPoint;
import com.valralor.mobitrip.utils.WgsLongPoint;

import java.io.File;

public class MapUtils {

	/**
	 * Returns null for a null location; WgsPoint takes longitude first, the reverse of the (lat,
	 * lon) order of this class's parameters.
	 */
	public static WgsPoint locationToWgsPoint(Location location) {
		WgsPoint wgsPoint = null;
		if (location != null) {
			wgsPoint = new WgsPoint(location.getLongitude(), location.getLatitude());
		}
		return wgsPoint;
	}

	/**
	 * Both values are in millionths of a degree, e.g. lat 52229676 becomes about 52.22968; a
	 * missing value in either gives null rather than a half-filled point.
	 */
	public static WgsPoint getWgsPoint(Long lat, Long lon) {
		WgsPoint wgsPoint = null;
		if(lat != null && lon != null) {
			wgsPoint = new WgsPoint(getlon(lon), getlat(lat));
		}
		return wgsPoint;
	}

	/**
	 * longPoint must be non-null; its parts are scaled the same way as in getWgsPoint(Long, Long).
	 */
	public static WgsPoint toWgsPoint(WgsLongPoint longPoint) {
		return new WgsPoint(getlon(longPoint.getLon()), getlat(longPoint.getLat()));
	}

	/**
	 * Inverts the spherical Mercator pixel projection. zoomFactor is the world width in pixels,
	 * 2^(zoom + log2(tileSize)), and truncator is the exponent of half of it, so x/half - 1 runs
	 * from -1 to 1 across the world. For tileSize 256 at zoom 0, half is 128: x 128 gives
	 * longitude 0 and x 0 gives -180.
	 */
	public static WgsPoint mapPosToWgs(MapPos mapPos, int tileSize) {
		int log2 = Utils.log2(tileSize);
		int truncator = mapPos.getZoom() + log2 - 1;
		int zoomFactor = 1 << (mapPos.getZoom() + log2);
		// Masking wraps x into one world width, so positions left of 0 or past the right edge map
		// back onto the globe; y is not wrapped.
		int x = mapPos.getX() & (zoomFactor - 1);
		int y = mapPos.getY();
		// coordinates in micro-degrees
		double lon = ((x / (double) (1 << truncator)) - 1.0) * 1.8E08;
		// e runs from -1 at the top to 1 at the bottom. y 128 at zoom 0 gives e 0, atan(exp(0)) is
		// 45 degrees, and 2E06 * 45 - 9E07 is 0, the equator; y 0 gives about -85.05E06, which the
		// negation below turns into about 85.05 degrees north.
		double e = (y / (double) (1 << truncator)) - 1.0;
		y = (int) (2E06 * Math.toDegrees(Math.atan(Math.exp(e * Math.PI))) - 9E07);
		Point point = new Point((int) lon, -y);
		return point.toWgsPoint();
	}

	/**
	 * Divides in float arithmetic, so the result has only float precision, about seven significant
	 * digits, before it widens to double.
	 */
	public static double getlat(long lat) {
		return lat / 1000000f;
	}

	public static double getlon(long lon) {
		return lon / 1000000f;
	}

	/**
	 * Unboxes both values, so a null argument throws NullPointerException.
	 */
	public static WgsPoint getWgsPoint(Double lat, Double lon) {
		return new WgsPoint(lon, lat);
	}

	/**
	 * Scales to millionths of a degree and truncates toward zero, e.g. 21.0123456 becomes
	 * 21012345.
	 */
	public static long getLon(WgsPoint point) {
		return (long) (point.getLon() * 1e6);
	}

	public static long getLat(WgsPoint point) {
		return (long) (point.getLat() * 1e6);
	}

	public static double getDisntace(WgsPoint ptS, WgsPoint ptE) {
		return WgsPoint.distanceInMeters(ptS, ptE);
	}

	/**
	 * Rotates a screen point about the centre of the original canvas by the transformation's
	 * rotate angle in degrees; revertAngle uses 360 minus that angle, which turns the other way.
	 * Example: canvas 200 by 100, point (150, 50), angle 90: the vector to the centre is (-50, 0)
	 * at angle pi, adding pi/2 gives 3pi/2, and the point comes back as (100, 100).
	 */
	public static FloatPoint transformPointWithAngle(Transformation transformation,
													 FloatPoint point, boolean revertAngle) {
		float xorg = transformation.getOrginalCanvasWidth() / 2 - point.x;
		float yorg = transformation.getOrginalCanvasHeight() / 2 - point.y;

		// Chooses the polar angle by quadrant so it lands in [0, 2pi); the centre itself keeps
		// angle 0 and distance 0 and maps to itself.
		double angle2point = 0;
		if (yorg != 0 || xorg != 0) {
			if (xorg > 0 && yorg >= 0) {
				angle2point = Math.atan(yorg / xorg);
			} else if (xorg > 0 && yorg < 0) {
				angle2point = 2 * Math.PI + Math.atan(yorg / xorg);
			} else if (xorg < 0) {
				angle2point = Math.PI + Math.atan(yorg / xorg);
			} else if (xorg == 0 && yorg > 0) {
				angle2point = Math.PI / 2.0;
			} else {
				angle2point = Math.PI * 3 / 2;
			}
		}

		double angle = 0;
		if (revertAngle)
			angle = (360 - transformation.getRotateAngle()) * Math.PI / 180;
		else
			angle = transformation.getRotateAngle() * Math.PI / 180;

		float dist = (float) Math.sqrt(xorg * xorg + yorg * yorg);

		// Make the calculations.
		float x1 = (float) (dist * Math.cos(angle2point + angle));
		float y1 = (float) (dist * Math.sin(angle2point + angle));
		// Turns the rotated vector back into a point by subtracting it from the centre, matching
		// how xorg and yorg were formed.
		x1 = transformation.getOrginalCanvasWidth() / 2 - x1;
		y1 = transformation.getOrginalCanvasHeight() / 2 - y1;

		return new FloatPoint(x1, y1);
	}

	public static float distance(FloatPoint pt1, FloatPoint pt2) {
		return (float) Math.sqrt(Math.pow(pt1.x - pt2.x, 2) + Math.pow(pt1.y - pt2.y, 2));
	}

	public static FloatPoint shiftPoint(MapPos pointToMove, MapPos rotatePoint, float rotateAngle) {
		return shiftPoint(new FloatPoint(pointToMove.getX(), pointToMove.getY()), new FloatPoint(rotatePoint.getX(), rotatePoint.getY()), rotateAngle);
	}

	/**
	 * Returns an offset, not a position: only the distance d between the two points is used,
	 * giving (d(1 - cos a), d sin a). For d 10 and 90 degrees that is about (10, 10); for 0
	 * degrees it is (0, 0).
	 */
	public static FloatPoint shiftPoint(FloatPoint pointToMove, FloatPoint rotatePoint, float rotateAngle) {
		double rad = rotateAngle * Math.PI / 180;
		double dist = Math.sqrt(Math.pow(pointToMove.x - rotatePoint.x, 2) + Math.pow(pointToMove.y - rotatePoint.y, 2));
		double y = dist * Math.sin(rad);
		double x = dist * (1 - Math.cos(rad));
		return new FloatPoint((float) x, (float) y);
	}

	/**
	 * Edges count as in range, so a point exactly on a side or corner returns false.
	 */
	public static boolean pointNotInRange(WgsPoint point, WgsPoint leftBottomPoint, WgsPoint rightTopPoint) {
		return point.getLat() < leftBottomPoint.getLat() || point.getLat() > rightTopPoint.getLat()
				|| point.getLon() < leftBottomPoint.getLon() || point.getLon() > rightTopPoint.getLon();
	}

	/**
	 * Returns the polar angle of (extraX, extraY) in [0, 2pi), or -1 for the zero vector; -1 is
	 * never a real angle here, so callers can test for it. The last branch covers x 0 with y below
	 * 0, the negative y axis.
	 */
	public static double angleFromCoordination(double extraX, double extraY) {
		double angle = 0;

		if (extraY == 0 && extraX == 0) {
			angle = -1;
		} else if (extraX > 0 && extraY >= 0) {
			angle = Math.atan(extraY / extraX);
		} else if (extraX > 0 && extraY < 0) {
			angle = 2 * Math.PI + Math.atan(extraY / extraX);
		} else if (extraX < 0) {
			angle = Math.PI + Math.atan(extraY / extraX);
		} else if (extraX == 0 && extraY > 0) {
			angle = Math.PI / 2;
		} else {
			angle = 4.71238898038469;
		}

		return angle;
	}

	/**
	 * Tests whether pointTo lies in a cone seenAngle degrees wide, centred on compassAngle, as
	 * seen from pointCenter; a target at the centre itself counts as inside.
	 */
	public static boolean angelToPointIsLessThen(MapPos pointCenter, double compassAngle,
												 MapPos pointTo, double seenAngle) {
		// Maps an angle clockwise from north to one counterclockwise from east, in degrees until
		// the radian conversion below: 0 becomes 90, 90 becomes 0, 135 becomes 315 via 450 - 135,
		// and -90 becomes 180.
		double myCompassInRad = 0;
		if (compassAngle >= 0 && compassAngle <= 90) {
			myCompassInRad = 90 - compassAngle;
		} else if (compassAngle >= 0 && compassAngle > 90) {
			myCompassInRad = 450 - compassAngle;
		} else {
			myCompassInRad = -1 * compassAngle + 90;
		}

		myCompassInRad = myCompassInRad * Math.PI / 180;

		double angle2point = 0;
		// MapPos y grows southward, so subtracting the target's y from the centre's makes north
		// positive, matching the counterclockwise-from-east convention.
		double extraY = pointCenter.getY() - pointTo.getY();
		double extraX = pointTo.getX() - pointCenter.getX();

		angle2point = angleFromCoordination(extraX, extraY);

		if (angle2point == -1) {
			return true;
		} else {
			// Folds the difference into [0, pi] so directions on both sides of zero compare
			// correctly: 350 and 10 degrees differ by 20, not 340.
			double val = Math.abs(angle2point - myCompassInRad);
			if (val > Math.PI) {
				val = 2 * Math.PI - val;
			}

			// seenAngle is the full cone width, so only half of it is converted to radians: 60
			// gives pi/6, 30 degrees either side. The test is strict, so a target exactly on the
			// edge is outside.
			double aval = Math.PI * seenAngle / 360.0;

			if (val < aval) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Location.distanceBetween writes the distance into result[0] and the initial bearing in
	 * degrees east of north into result[1]; only the bearing is returned.
	 */
	public static float bearing(WgsPoint pointCenter, WgsPoint pointTo) {
		float[] result = new float[2];

		Location.distanceBetween(pointCenter.getLat(), pointCenter.getLon(), pointTo.getLat(),
			pointTo.getLon(), result);
		return result[1];
	}

	/**
	 * The same cone test as angelToPointIsLessThen, but the direction to the target comes in as a
	 * bearing in degrees from north.
	 */
	public static boolean angelToIsLessThen(float bearing, double compassAngle,
											double seenAngle) {
		double myCompassInRad = 0;
		if (compassAngle >= 0 && compassAngle <= 90) {
			myCompassInRad = 90 - compassAngle;
		} else if (compassAngle >= 0 && compassAngle > 90) {
			myCompassInRad = 450 - compassAngle;
		} else {
			myCompassInRad = -1 * compassAngle + 90;
		}

		myCompassInRad = myCompassInRad * Math.PI / 180;

		double angle2point = 0;
		// The bearing goes through the same mapping as the compass angle, so both use one
		// convention: 45 stays 45, 180 becomes 270 and -90 becomes 180.
		float s = bearing;
		if (s >= 0 && s <= 90) {
			s = 90 - s;
		} else if (s >= 0 && s > 90) {
			s = 450 - s;
		} else {
			s = -1 * s + 90;
		}

		angle2point = s * Math.PI / 180;

		if (angle2point == -1) {
			return true;
		} else {
			double val = Math.abs(angle2point - myCompassInRad);
			if (val > Math.PI) {
				val = 2 * Math.PI - val;
			}

			double aval = Math.PI * seenAngle / 360.0;

			if (val < aval) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Straight-line pixel distance rounded to the nearest pixel, e.g. (0, 0) to (3, 4) gives 5;
	 * the zoom of the two positions is not compared.
	 */
	public static long pixelDistance(MapPos ptS, MapPos ptE) {
		long xDist = Math.abs(ptS.getX() - ptE.getX());
		long yDist = Math.abs(ptS.getY() - ptE.getY());
		return Math.round(Math.sqrt(xDist * xDist + yDist * yDist));
	}

	public static double degreesToRadians(double stopnie) {
		return (Math.PI * stopnie / 180.0);
	}

	/**
	 * Removes at most one full turn, and only above 2pi: 7 radians gives about 41.07 degrees, 14
	 * radians still gives more than 360, and negative inputs stay negative.
	 */
	public static double radiansToDegrees(double radiany) {
		double ret = radiany > 2 * Math.PI ? radiany - 2 * Math.PI : radiany;
		return (180.0 * ret / Math.PI);
	}

	/**
	 * Pads each side by 0.4 of a span, with the longitude pad taken from the latitude span and the
	 * latitude pad from the longitude span. Longitudes 10 to 12 and latitudes 50 to 51 become 9.6
	 * to 12.4 and 49.2 to 51.8.
	 */
	public static WgsBoundingBox extendCoorditnatonByMargin(WgsBoundingBox box) {
		double margins = 0.4;

		double w = box.getWgsMax().getLon() - box.getWgsMin().getLon();
		double h = box.getWgsMax().getLat() - box.getWgsMin().getLat();

		WgsPoint mlb = new WgsPoint(box.getWgsMin().getLon() - h * margins, box.getWgsMin().getLat() - w
				* margins);
		WgsPoint mtr = new WgsPoint(box.getWgsMax().getLon() + h * margins, box.getWgsMax().getLat() + w
				* margins);

		return new WgsBoundingBox(mlb, mtr);
	}

	/**
	 * Both conversions are 19 minus the zoom, so each undoes the other: 15 maps to 4 and back to
	 * 15.
	 */
	public static int toDataZoom(int mapZoom) {
		return 19 - mapZoom;
	}

	public static int toMapZoom(int dataZoom) {
		return 19 - dataZoom;
	}

	/**
	 * Two nulls are equal and one null is not; otherwise only bearing, speed, latitude and
	 * longitude are compared exactly, and time, accuracy and altitude are ignored.
	 */
	public static boolean equals(Location location1, Location location2) {
		if (location1 == null && location2 == null) {
			return true;
		}

		if (location1 == null && location2 != null || location1 != null && location2 == null) {
			return false;
		}

		return location1.getBearing() == location2.getBearing()
				&& location1.getSpeed() == location2.getSpeed()
				&& location1.getLatitude() == location2.getLatitude()
				&& location1.getLongitude() == location2.getLongitude();
	}

	/**
	 * Gives the WGS box of one file block of tiles, where tileX and tileY index blocks, not single
	 * tiles. A block is tpfx by tpfy tiles, and an odd power of two gives x the larger side: 8
	 * tiles per file gives 4 by 2. With 4 tiles per file, tile size 256, tileX 1 and tileY 0, the
	 * block spans pixel x 512 to 1023 and y 0 to 511.
	 */
	public static WgsBoundingBox getWgsOffLineBoundingBoxFromTiles(int tileX, int tileY, int tileZoom,
																   int tilesPerFile, int tileSize) {
		// ceils it up
		int tmp = Utils.log2(tilesPerFile);
		int tpfx = 1 << (tmp / 2 + (tmp % 2));
		int tpfy = 1 << (tmp / 2);

		int mapPosLBX = tileX * tpfx * tileSize;
		// The -1 makes the right and bottom edges the last pixel inside this block instead of the
		// first pixel of the next one.
		int mapPosLBY = ((tileY + 1) * tpfy * tileSize) - 1;
		int mapPosRTX = ((tileX + 1) * tpfx * tileSize) - 1;
		int mapPosRTY = tileY * tpfy * tileSize;

		int mapPosLTX = tileX * tpfx * tileSize;
		int mapPosLTY = tileY * tpfy * tileSize;
		int mapPosRBX = ((tileX + 1) * tpfx * tileSize) - 1;
		int mapPosRBY = ((tileY + 1) * tpfy * tileSize) - 1;

		// All four corners are converted, then reduced to their minimum and maximum latitude and
		// longitude.
		WgsBoundingBox ret = getWgsBoundingBox(
				mapPosToWgs(new MapPos(mapPosLBX, mapPosLBY, tileZoom), tileSize),
				mapPosToWgs(new MapPos(mapPosRBX, mapPosRBY, tileZoom), tileSize),
				mapPosToWgs(new MapPos(mapPosLTX, mapPosLTY, tileZoom), tileSize),
				mapPosToWgs(new MapPos(mapPosRTX, mapPosRTY, tileZoom), tileSize));
		return ret;
	}

	/**
	 * Boxes share a part when a corner of either lies in the other, edges included, or when they
	 * cross like a plus sign with no corner inside either. Box1 at latitudes 1 to 2 and longitudes
	 * 0 to 10 against box2 at latitudes 0 to 3 and longitudes 4 to 5 passes only the cross test. A
	 * null box gives false.
	 */
	public static boolean isCommonPart(WgsBoundingBox box1, WgsBoundingBox box2) {
		boolean ret = false;
		if (box1 != null && box2 != null) {
			if (isInside(box1, box2.getWgsMax()) || isInside(box1, box2.getWgsMin())
					|| isInside(box1, new WgsPoint(box2.getWgsMax().getLon(), box2.getWgsMin().getLat()))
					|| isInside(box1, new WgsPoint(box2.getWgsMin().getLon(), box2.getWgsMax().getLat()))) {
				ret = true;
			}

			if (!ret) {
				if (isInside(box2, box1.getWgsMax()) || isInside(box2, box1.getWgsMin())
						|| isInside(box2, new WgsPoint(box1.getWgsMax().getLon(), box1.getWgsMin().getLat()))
						|| isInside(box2, new WgsPoint(box1.getWgsMin().getLon(), box1.getWgsMax().getLat()))) {
					ret = true;
				}
			}

			// Matches box1 narrower in latitude and wider in longitude than box2; the next block
			// tests the reverse.
			if (!ret) {
				if (box1.getWgsMax().getLat() < box2.getWgsMax().getLat()
						&& box1.getWgsMin().getLat() > box2.getWgsMin().getLat()
						&& box1.getWgsMax().getLon() > box2.getWgsMax().getLon()
						&& box1.getWgsMin().getLon() < box2.getWgsMax().getLon()
						&& box1.getWgsMin().getLon() < box2.getWgsMin().getLon()
						&& box1.getWgsMax().getLon() > box2.getWgsMin().getLon()) {
					ret = true;
				}
			}

			if (!ret) {
				if (box2.getWgsMax().getLat() < box1.getWgsMax().getLat()
						&& box2.getWgsMin().getLat() > box1.getWgsMin().getLat()
						&& box2.getWgsMax().getLon() > box1.getWgsMax().getLon()
						&& box2.getWgsMin().getLon() < box1.getWgsMax().getLon()
						&& box2.getWgsMin().getLon() < box1.getWgsMin().getLon()
						&& box2.getWgsMax().getLon() > box1.getWgsMin().getLon()) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Inclusive: a point on an edge is inside; a null box or point is not.
	 */
	public static boolean isInside(WgsBoundingBox box, WgsPoint point) {
		return box != null
				&& point != null
				&& !(box.getWgsMax().getLat() < point.getLat()
				|| box.getWgsMin().getLat() > point.getLat()
				|| box.getWgsMax().getLon() < point.getLon() || box.getWgsMin().getLon() > point.getLon());
	}

	/**
	 * Loading is needed when nothing was loaded, lastZoom is -1, the zoom changed, or the new box
	 * reaches past the loaded one on any side. A new box within the loaded one at the same zoom
	 * gives false, and so does a null new box.
	 */
	public static boolean shallBeDownload(WgsBoundingBox lastLoadedBox, WgsBoundingBox newBox, int lastZoom, int currentZoom) {
		return newBox != null
				&& (lastLoadedBox == null
					|| lastZoom == -1
					|| lastZoom != currentZoom
					|| lastLoadedBox.getWgsMax().getLat() < newBox.getWgsMax().getLat()
					|| lastLoadedBox.getWgsMax().getLon() < newBox.getWgsMax().getLon()
					|| lastLoadedBox.getWgsMin().getLat() > newBox.getWgsMin().getLat()
					|| lastLoadedBox.getWgsMin().getLon() > newBox.getWgsMin().getLon());
	}

	/**
	 * Keeps only the text before the first '|' of the built path; a null path gives null.
	 */
	public static File getMapFile(MapPos mapPos, StoredMap map) {
		String path = map.buildPath(mapPos.getX(), mapPos.getY(), mapPos.getZoom());
		if (path != null) {
			String paths[] = path.split("\\|");
			if (paths != null && paths.length > 0) {
				return new File(paths[0]);
			}
		}
		return null;
	}

	/**
	 * Degrees of the vector from the centre to post, in [-180, 180]: acos gives 0 to 180 and a
	 * negative y flips the sign, so centre (0, 0) and post (0, -5) give -90. Coinciding points
	 * make d zero and the result NaN.
	 */
	public static float getAngle(float center_x, float center_y, float post_x, float post_y) {
		float tmpv_x = post_x - center_x;
		float tmpv_y = post_y - center_y;
		float d = (float) Math.sqrt(tmpv_x * tmpv_x + tmpv_y * tmpv_y);
		float cos = tmpv_x / d;
		float angle = (float) Math.toDegrees(Math.acos(cos));
		angle = tmpv_y < 0 ? angle * -1 : angle;
		return angle;
	}

	/**
	 * Left and right take the minimum and maximum longitude; top holds the larger latitude and
	 * bottom the smaller, the reverse of screen rectangles.
	 */
	public static RectF convertToRect(WgsBoundingBox box) {
		return new RectF((float) box.getWgsMin().getLon(), (float) box.getWgsMax().getLat(), (float) box
				.getWgsMax().getLon(), (float) box.getWgsMin().getLat());
	}

	/**
	 * One pass keeps running minima and maxima. No points give null and a single point gives a box
	 * of zero size; a null element throws NullPointerException.
	 */
	public static WgsBoundingBox getWgsBoundingBox(WgsPoint... point) {
		Double minLat = null;
		Double minLon = null;
		Double maxLat = null;
		Double maxLon = null;

		if (point.length == 0) {
			return null;
		}

		for (WgsPoint wgsPoint : point) {
			if (minLat == null || minLat > wgsPoint.getLat()) {
				minLat = wgsPoint.getLat();
			}

			if (minLon == null || minLon > wgsPoint.getLon()) {
				minLon = wgsPoint.getLon();
			}

			if (maxLat == null || maxLat < wgsPoint.getLat()) {
				maxLat = wgsPoint.getLat();
			}

			if (maxLon == null || maxLon < wgsPoint.getLon()) {
				maxLon = wgsPoint.getLon();
			}
		}

		return new WgsBoundingBox(minLat, minLon, maxLat, maxLon);
	}

	public static String getServerStoredMapId(MapPos mapPos) {
		return getServerStoredMapId(mapPos, 0, 0);
	}

	/**
	 * Parses "zoom.x.y" and returns the pixel corners of that cell as top left, top right, bottom
	 * left, bottom right, using the ids of the cells to the right, below and diagonally. "14.3.5"
	 * gives (24576, 40960), (32768, 40960), (24576, 49152) and (32768, 49152). Parts after the
	 * third are ignored; fewer parts or a non-number give null.
	 */
	public static MapPos[] getMapPosBoxFromMapPlaceId(String placeId) {
		String[] val = placeId.split("\\.");
		if (val.length < 3) {
			return null;
		} else {
			try {
				int zoom = Integer.valueOf(val[0]);
				int xid = Integer.valueOf(val[1]);
				int yid = Integer.valueOf(val[2]);

				String topLeftPlaceId = placeId;
				String topRightPlaceId = String.valueOf(zoom) + "." + String.valueOf(xid + 1) + "." + String.valueOf(yid);
				String bottomLeftPlaceId = String.valueOf(zoom) + "." + String.valueOf(xid) + "." + String.valueOf(yid + 1);
				String bottomRightPlaceId = String.valueOf(zoom) + "." + String.valueOf(xid + 1) + "." + String.valueOf(yid + 1);

				MapPos tl = getMapPosFromMapPlaceId(topLeftPlaceId);
				MapPos tr = getMapPosFromMapPlaceId(topRightPlaceId);
				MapPos bl = getMapPosFromMapPlaceId(bottomLeftPlaceId);
				MapPos br = getMapPosFromMapPlaceId(bottomRightPlaceId);

				if (tl != null && tr != null && bl != null && br != null) {
					return new MapPos[]{ tl, tr, bl, br };
				} else {
					return null;
				}
			} catch (NumberFormatException ex) {
				MTLog.e(AppUtils.getTag(AppUtils.class), "Map place Id incorrect: " + placeId, ex);
				return null;
			}
		}
	}

	/**
	 * Reverses getServerStoredMapId to the top-left pixel of a cell. A cell is 16 tiles wide below
	 * zoom 12, 32 from 12 to 14 and 48 from 15, so pixel = id * cell * 256. A null id, fewer than
	 * three parts or a non-number give null.
	 */
	public static MapPos getMapPosFromMapPlaceId(String placeId) {
		MapPos mapPos = null;
		final int tileSize = 256;
		if (placeId != null) {
			String[] val = placeId.split("\\.");
			if (val.length < 3) {
				mapPos = null;
			} else {
				try {
					int zoom = Integer.valueOf(val[0]);
					int xid = Integer.valueOf(val[1]);
					int yid = Integer.valueOf(val[2]);

					int mul = 16;
					if (zoom >= 15) {
						mul = 48;
					} else if (zoom >= 12) {
						mul = 32;
					}

					int xpos = xid * mul * tileSize;
					int ypos = yid * mul * tileSize;

					mapPos = new MapPos(xpos, ypos, zoom);
				} catch (NumberFormatException ex) {
					MTLog.e(AppUtils.getTag(AppUtils.class), "Map place Id incorrect: " + placeId, ex);
					mapPos = null;
				}
			}
		}

		return mapPos;
	}

	public static String getOnlineMapTilePath(MapPos mapPos, int xShift, int yShift,
			OpenStreetMap openStreetMap) {
		int x = mapPos.getX();
		int y = mapPos.getY();
		int zoom = mapPos.getZoom();

		return openStreetMap.buildPath(x, y, zoom);
	}

	/**
	 * Names the file holding a pixel position "i_j". The pixel becomes a tile index, x wraps to
	 * 2^zoom tiles, and both indexes are divided by the block size. With 8 tiles per file (4 by
	 * 2), tile size 256 and zoom 3: x 1300 is tile 5, block 1; y 700 is tile 2, block 1; the name
	 * is "1_1". One tile per file keeps the raw tile indexes.
	 */
	public static String getFileMapName(MapPos mapPos, int tilesPerFile, int tileSize) {
		// ceils it up
		int tmp = Utils.log2(tilesPerFile);
		int tpfx = 1 << (tmp / 2 + (tmp % 2));
		int tpfy = 1 << (tmp / 2);

		int i = (mapPos.getX() / tileSize) & ((1 << mapPos.getZoom()) - 1);
		int j = mapPos.getY() / tileSize;

		StringBuilder localStringBuffer = new StringBuilder();
		localStringBuffer.append(tilesPerFile > 1 ? i / tpfx : i);
		localStringBuffer.append('_');
		localStringBuffer.append(tilesPerFile > 1 ? j / tpfy : j);
		return localStringBuffer.toString();
	}

	/**
	 * Area in square degrees, not square meters.
	 */
	public static double wgsBundingBoxSurface(WgsBoundingBox box) {
		return (box.getWgsMax().getLat() - box.getWgsMin().getLat()) * (box.getWgsMax().getLon() - box.getWgsMin().getLon());
	}

	/**
	 * Maps a pixel position to the cell id "zoom.i.j", with the same cell widths as
	 * getMapPosFromMapPlaceId and shifts counted in whole cells. At zoom 14, x 30000 is tile 117,
	 * cell 3, and y 45000 is tile 175, cell 5, giving "14.3.5".
	 */
	public static String getServerStoredMapId(MapPos mapPos, int xShift, int yShift) {
		int tileSize = 256;
		int x = mapPos.getX();
		int y = mapPos.getY();
		int zoom = mapPos.getZoom();

		int dev = 16;
		if (zoom >= 15) {
			dev = 48;
		} else if (zoom >= 12) {
			dev = 32;
		}

		int i = ((x / tileSize) & ((1 << zoom) - 1)) / dev + xShift;
		int j = (y / tileSize) / dev + yShift;

		return zoom + "." + i + "." + j;
	}

	/**
	 * Uses consecutive points as segments, first to last, with no closing segment back to the
	 * first. It returns true only when a segment meets one of the box's four edges at a
	 * non-parallel crossing; a null argument or fewer than two points give false.
	 */
	public static boolean areIntersect(Polygon polygon, WgsBoundingBox boundingBox) {
		if (polygon == null || boundingBox == null || polygon.getPoints().length < 2) {
			return false;
		}

		WgsPoint ltPoint = new WgsPoint(boundingBox.getWgsMin().getLon(), boundingBox.getWgsMax().getLat());
		WgsPoint rtPoint = boundingBox.getWgsMax();
		WgsPoint lbPoint = boundingBox.getWgsMin();
		WgsPoint rbPoint = new WgsPoint(boundingBox.getWgsMax().getLon(), boundingBox.getWgsMin().getLat());

		WgsPoint[] points = polygon.getPoints();
		WgsPoint pointS = points[0];
		WgsPoint pointE;

		for (int i = 1; i < points.length; ++i) {
			pointE = points[i];
			// Cheap rejection: a segment with both ends strictly west or strictly east of the box
			// cannot meet it, and the latitude test below does the same for north and south.
			double xltsd = ltPoint.getLon() - pointS.getLon();
			double xlted = ltPoint.getLon() - pointE.getLon();
			double xrtsd = rtPoint.getLon() - pointS.getLon();
			double xrted = rtPoint.getLon() - pointE.getLon();

			if ((xltsd > 0 && xlted > 0 && xrtsd > 0 && xrted > 0)
				|| (xltsd < 0 && xlted < 0 && xrtsd < 0 && xrted < 0)) {
				pointS = pointE;
				continue;
			}

			double yltsd = ltPoint.getLat() - pointS.getLat();
			double ylted = ltPoint.getLat() - pointE.getLat();
			double ylbsd = lbPoint.getLat() - pointS.getLat();
			double ylbed = lbPoint.getLat() - pointE.getLat();

			if ((yltsd > 0 && ylted > 0 && ylbsd > 0 && ylbed > 0)
				|| (yltsd < 0 && ylted < 0 && ylbsd < 0 && ylbed < 0)) {
				pointS = pointE;
				continue;
			}

			// here we know that box is in the range of polygon's segment
			if (areLinesIntersect(pointS, pointE, ltPoint, rtPoint)) {
				return true;
			}

			if (areLinesIntersect(pointS, pointE, rtPoint, rbPoint)) {
				return true;
			}

			if (areLinesIntersect(pointS, pointE, rbPoint, lbPoint)) {
				return true;
			}

			if (areLinesIntersect(pointS, pointE, lbPoint, ltPoint)) {
				return true;
			}

			pointS = pointE;
		}

		return false;
	}

	/**
	 * denom is the cross product of the two directions; paramR is where the crossing falls along
	 * the first segment and paramS along the second, each 0 at the start and 1 at the end.
	 * (0,0)-(2,2) against (0,2)-(2,0) gives denom -8 and both parameters 0.5, a crossing at (1,1).
	 */
	public static boolean areLinesIntersect(WgsPoint s1, WgsPoint e1, WgsPoint s2, WgsPoint e2) {

		if (s1 == null || s2 == null || e1 == null || e2 == null) {
			return false;
		}

		double s1lon = s1.getLon();
		double s1lat = s1.getLat();

		double s2lon = s2.getLon();
		double s2lat = s2.getLat();

		double e1lon = e1.getLon();
		double e1lat = e1.getLat();

		double e2lon = e2.getLon();
		double e2lat = e2.getLat();

		double denom = ( (e1lon-s1lon) * (e2lat-s2lat) - (e1lat-s1lat) * (e2lon-s2lon) );

		// If denom is zero, then segments are parallel.
		if (denom == 0.0) {
			return false;
		}

		double numer = ( (s1lat-s2lat) * (e2lon-s2lon) - (s1lon-s2lon) * (e2lat-s2lat) );
		double paramR = numer / denom;
		numer = ( (s1lat-s2lat) * (e1lon-s1lon) - (s1lon-s2lon) * (e1lat-s1lat) );
		double paramS = numer / denom;

		// Inclusive bounds, so segments that only touch at an end count as intersecting.
		if (paramR < 0.0 || paramR > 1.0 || paramS < 0.0 || paramS > 1.0) {
			return false;
		}

		return true;
	}

	/**
	 * Drops a perpendicular from the given point onto the infinite line through start and end,
	 * treating longitude and latitude as plane coordinates. It returns the foot with its distance
	 * in meters, and the foot may lie beyond the segment. Start (0,0), end (2,2) and point (0,2)
	 * give slope 1, perpendicular slope -1, and a foot at (1,1).
	 */
	public static Pair<WgsPoint, Double> findCrossPoint(WgsPoint start, WgsPoint end, WgsPoint perpendicular) {
		double x1 = start.getLon();
		double x2 = end.getLon();
		double xp = perpendicular.getLon();

		double y1 = start.getLat();
		double y2 = end.getLat();
		double yp = perpendicular.getLat();

		double am = (y1 - y2) / (x1 - x2);
		double bm = y1 - am * x1;

		double ap = -1 / am;
		// The intercept yp - ap*xp of the perpendicular, with ap = -1/am substituted.
		double bp = yp + xp / am;

		double crossX = (bp - bm) / (am - ap);
		double crossY = am * crossX + bm;
		WgsPoint retCross = new WgsPoint(crossX, crossY);
		Double distance = getDisntace(perpendicular, retCross);
		return new Pair<WgsPoint, Double>(retCross, distance);
	}



	/**
	 * Ray casting: counts edges crossed by a ray from the point toward increasing longitude, and
	 * an odd count means inside. A null argument or fewer than three points give false.
	 */
	public static boolean intersectionOf(Polygon area, WgsPoint point){
		if( (point==null) || (area == null)){
			return false;
		}

		WgsPoint[] points = area.getPoints();
		if(points.length == 0 || points.length == 1 || points.length == 2){
			return false;
		}

		int counter = 0;
		int i;
		WgsPoint p1;
		WgsPoint p2;
		int n = points.length;
		p1 = points[0];

		// A point matching a vertex counts as inside, but == compares references, so an equal
		// point built separately is not matched here.
		if(point == p1){
			return true;
		}

		// i runs up to n and indexes with i % n, so the last step closes the ring from the final
		// point back to the first.
		for(i = 1; i <= n; i++){
			WgsPoint p2pre = points[i % n];

			if(point == p2pre){
				return true;
			}

			p2 = p2pre;
			// The latitude range is open below and closed above, so a ray through a shared vertex
			// counts once; horizontal edges are skipped, which also keeps the division below from
			// dividing by zero.
			if(point.getLat() > Math.min(p1.getLat(), p2.getLat()) &&
					point.getLat() <= Math.max(p1.getLat(), p2.getLat()) &&
					point.getLon() <= Math.max(p1.getLon(), p2.getLon()) && p1.getLat() != p2.getLat()){

				double xinters = (point.getLat()-p1.getLat()) * (p2.getLon()-p1.getLon()) / (p2.getLat()-p1.getLat()) + p1.getLon();
				// A vertical edge counts directly; otherwise the crossing must lie at or east of
				// the point. In a square with corners at 0 and 2, point (1, 1) crosses only the
				// eastern edge, so the count is 1 and the point is inside.
				if(p1.getLon() == p2.getLon() || point.getLon() <= xinters){
					counter++;
				}

			}
			p1 = p2;
		}

		return counter % 2 == 1;
	}
}
