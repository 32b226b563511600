/* Stand-in for the Nutiteq map library (not served by any registry): the map component. It keeps the middle
 * point, zoom, screen bounds and the placed elements, converts between WGS84 and map pixels through the first map
 * of the tile search strategy, pans on drag, reports moves and taps to its listeners, and paints a plain
 * background with the elements on top in draw order. No tiles are fetched or drawn: each tile coming into view is
 * handed to tileRetrieved, as an image where a source has it (a file that exists, or a network server) and as a
 * non-image tile where none has. The licence key is not checked. */
package com.nutiteq;

import android.graphics.Paint;

import com.nutiteq.cache.Cache;
import com.nutiteq.components.Line;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.MapTile;
import com.nutiteq.components.OnMapElement;
import com.nutiteq.components.Place;
import com.nutiteq.components.Polygon;
import com.nutiteq.components.Rectangle;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.components.ZoomRange;
import com.nutiteq.fs.AndroidFileSystem;
import com.nutiteq.listeners.MapListener;
import com.nutiteq.listeners.OnMapElementListener;
import com.nutiteq.maps.GeoMap;
import com.nutiteq.net.DownloadStreamOpener;
import com.nutiteq.ui.EventDrivenPanning;
import com.nutiteq.ui.SimpleScaleBar;
import com.nutiteq.ui.StringCopyright;
import com.nutiteq.wrappers.AppContext;
import com.nutiteq.wrappers.Graphics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasicMapComponent {

	private static final int BACKGROUND_COLOR = 0xffeeeeee;

	private final List<OnMapElement> elements = new CopyOnWriteArrayList<OnMapElement>();
	private Set<String> tilesInView = new HashSet<String>();
	private volatile GeoMap[] maps = new GeoMap[0];
	private volatile WgsPoint middlePoint;
	private volatile int zoom;
	private int screenLeft, screenTop, width, height, screenCenterX, screenCenterY;
	private boolean mapping;
	private MapListener mapListener;
	private OnMapElementListener onMapElementListener;
	private OnMapElement focused;
	private boolean onMapClickActive = true;
	private int touchClickTolerance;
	private SimpleScaleBar scaleBar;
	private int pointerX, pointerY;
	private boolean dragged;

	public BasicMapComponent(String licenseKey, AppContext appContext, int columns, int rows, WgsPoint middlePoint, int zoom) {
		// The two size arguments are dropped here, while the library takes them as the initial map
		// size. The screen area stays empty until setScreenBounds or resize is called.
		this.middlePoint = middlePoint;
		this.zoom = zoom;
	}

	// --- settings

	public void setScaleBar(SimpleScaleBar scaleBar) {
		this.scaleBar = scaleBar;
	}

	/** Tiles are not downloaded, so the opener is not used. */
	public void setDownloadStreamOpener(DownloadStreamOpener opener) {
	}

	/** Stored tiles are only looked up by file name, so no file system is needed. */
	public void setFileSystem(AndroidFileSystem fileSystem) {
	}

	/** The component always pans on drag events. */
	public void setPanningStrategy(EventDrivenPanning panning) {
	}

	/** Tiles are not downloaded, so nothing is cached. */
	public void setNetworkCache(Cache cache) {
	}

	/** Zooming is always immediate. */
	public void setSmoothZoom(boolean smoothZoom) {
	}

	/** The stand-in has no zoom gestures. */
	public void setDualClickZoomOut(boolean dualClickZoomOut) {
	}

	/** The stand-in has no zoom gestures. */
	public void setDoubleClickZoomIn(boolean doubleClickZoomIn) {
	}

	/** Zooming is immediate, so there is nothing to show while it runs. */
	public void setShowOverlaysWhileZooming(boolean show) {
	}

	/** The stand-in has no zoom gestures, so none can be running. */
	public void stopDualZoom() {
	}

	/** Whether taps are checked against active elements and reported to the OnMapElementListener. */
	public void setOnMapClickActive(boolean active) {
		onMapClickActive = active;
	}

	public void setTouchClickTolerance(int tolerance) {
		touchClickTolerance = tolerance;
	}

	public MapListener getMapListener() {
		return mapListener;
	}

	public void setMapListener(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	public void setOnMapElementListener(OnMapElementListener listener) {
		this.onMapElementListener = listener;
	}

	/** The maps asked for tiles, in order; the first one also does the coordinate conversions. */
	public void setTileSearchStrategy(GeoMap[] maps) {
		this.maps = maps;
		synchronized (this) {
			tilesInView = new HashSet<String>();
		}
		zoom = limitZoom(zoom);
		repaint();
	}

	public GeoMap getMap() {
		GeoMap[] m = maps;
		return m.length == 0 ? null : m[0];
	}

	public ZoomRange getZoomRange() {
		GeoMap map = getMap();
		return map == null ? null : map.getZoomRange();
	}

	public StringCopyright getCopyright() {
		GeoMap map = getMap();
		return map == null ? null : map.getCopyright();
	}

	public void startMapping(int zoom) {
		mapping = true;
		setZoom(zoom);
	}

	public void stopMapping() {
		mapping = false;
	}

	// --- screen

	/** The screen area the map covers; until it is set the area is empty and the bounding box a single point. */
	public void setScreenBounds(int x, int y, int width, int height) {
		screenLeft = x;
		screenTop = y;
		this.width = width;
		this.height = height;
		repaint();
	}

	/** The screen point showing the middle point. */
	public void setScreenCenter(int x, int y) {
		screenCenterX = x;
		screenCenterY = y;
	}

	/** Moves the screen area, and the screen centre with it. */
	public void setScreenPosition(int x, int y) {
		screenCenterX += x - screenLeft;
		screenCenterY += y - screenTop;
		screenLeft = x;
		screenTop = y;
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		repaint();
	}

	public int getScreenLeft() {
		return screenLeft;
	}

	public int getScreenTop() {
		return screenTop;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// --- position and zoom

	public void setMiddlePoint(WgsPoint point) {
		setMiddlePoint(point, zoom);
	}

	public void setMiddlePoint(WgsPoint point, int zoom) {
		middlePoint = point;
		this.zoom = limitZoom(zoom);
		moved();
	}

	public void moveMap(WgsPoint point) {
		setMiddlePoint(point);
	}

	public void setZoom(int zoomLevel) {
		zoom = limitZoom(zoomLevel);
		moved();
	}

	public void zoomIn() {
		setZoom(zoom + 1);
	}

	public void zoomOut() {
		setZoom(zoom - 1);
	}

	public int getZoom() {
		return zoom;
	}

	public WgsPoint getMiddlePoint() {
		return middlePoint;
	}

	public MapPos getMapPosition(WgsPoint point) {
		return getMap().wgsToMapPos(point.toInternalWgs(), zoom);
	}

	/** The middle point in map pixels at the current zoom. */
	public MapPos getInternalMiddlePoint() {
		return getMapPosition(middlePoint);
	}

	/** The WGS84 box of the screen area: lower-left corner as minimum, upper-right as maximum. */
	public WgsBoundingBox getBoundingBox() {
		MapPos middle = getInternalMiddlePoint();
		return new WgsBoundingBox(screenToWgs(middle, screenLeft, screenTop + height), screenToWgs(middle, screenLeft + width, screenTop));
	}

	private WgsPoint screenToWgs(MapPos middle, int x, int y) {
		return getMap().mapPosToWgs(new MapPos(middle.getX() + x - screenCenterX, middle.getY() + y - screenCenterY, middle.getZoom()))
				.toWgsPoint();
	}

	private int limitZoom(int zoomLevel) {
		ZoomRange range = getZoomRange();
		return range == null ? zoomLevel : Math.max(range.getMinZoom(), Math.min(range.getMaxZoom(), zoomLevel));
	}

	private void moved() {
		if (mapListener != null) {
			mapListener.mapMoved();
		}
		repaint();
	}

	private void repaint() {
		if (mapListener != null) {
			mapListener.needRepaint(true);
		}
	}

	// --- elements

	public void addPlaces(Place[] places) {
		add(places);
	}

	public void addLines(Line[] lines) {
		add(lines);
	}

	public void addPolygons(Polygon[] polygons) {
		add(polygons);
	}

	private void add(OnMapElement[] added) {
		for (OnMapElement element : added) {
			if (!elements.contains(element)) {
				elements.add(element);
			}
		}
		updatePlacesDrawOrder();
	}

	public void removePlaces(Place[] places) {
		remove(places);
	}

	public void removeLines(Line[] lines) {
		remove(lines);
	}

	public void removePolygons(Polygon[] polygons) {
		remove(polygons);
	}

	public void removePolygon(Polygon polygon) {
		remove(new Polygon[] { polygon });
	}

	public void removeAllPlaces() {
		elements.removeIf(element -> element instanceof Place);
		repaint();
	}

	private void remove(OnMapElement[] removed) {
		elements.removeAll(Arrays.asList(removed));
		repaint();
	}

	/** Re-sorts the elements by their draw order values (painted in ascending order). */
	public void updatePlacesDrawOrder() {
		elements.sort((a, b) -> Integer.compare(a.getDrawOrderValue(), b.getDrawOrderValue()));
		repaint();
	}

	public Place[] getVisiblePlaces() {
		MapPos origin = getOrigin();
		List<Place> visible = new ArrayList<Place>();
		for (OnMapElement element : elements) {
			if (element instanceof Place) {
				element.calculatePosition(getMap(), zoom);
				if (element.isVisible(origin.getX(), origin.getY(), width, height, zoom)) {
					visible.add((Place) element);
				}
			}
		}
		return visible.toArray(new Place[0]);
	}

	/** Drops the focus from the focused element, if any. */
	public void loosePlaceFocus() {
		OnMapElement left = focused;
		focused = null;
		if (left != null && onMapElementListener != null) {
			onMapElementListener.elementLeft(left);
		}
	}

	/** The map position shown at the top-left corner of the screen area. */
	private MapPos getOrigin() {
		MapPos middle = getInternalMiddlePoint();
		return new MapPos(middle.getX() + screenLeft - screenCenterX, middle.getY() + screenTop - screenCenterY, middle.getZoom());
	}

	// --- painting and tiles

	public void paint(Graphics g) {
		Paint background = new Paint();
		background.setColor(BACKGROUND_COLOR);
		g.getCanvas().drawRect(screenLeft, screenTop, screenLeft + width, screenTop + height, background);
		if (getMap() == null) {
			return;
		}
		retrieveTiles();
		MapPos origin = getOrigin();
		Rectangle clip = new Rectangle(screenLeft, screenTop, width, height);
		for (OnMapElement element : elements) {
			element.calculatePosition(getMap(), origin.getZoom());
			if (element.isVisible(origin.getX(), origin.getY(), width, height, origin.getZoom())) {
				element.paint(g, origin, screenLeft, screenTop, clip);
			}
		}
		if (scaleBar != null) {
			scaleBar.paint(g);
		}
	}

	/** Checks the tiles in view again and asks for a repaint. */
	public void fullScreenUpdate() {
		if (getMap() != null) {
			retrieveTiles();
		}
		repaint();
	}

	/**
	 * Hands each tile that came into view since the last check to tileRetrieved.
	 */
	private synchronized void retrieveTiles() {
		if (!mapping) {
			return;
		}
		int size = getMap().getTileSize();
		MapPos origin = getOrigin();
		int tileZoom = origin.getZoom();
		Set<String> inView = new HashSet<String>();
		for (int y = Math.floorDiv(origin.getY(), size) * size; y < origin.getY() + height; y += size) {
			for (int x = Math.floorDiv(origin.getX(), size) * size; x < origin.getX() + width; x += size) {
				if (y < 0 || y >= size << tileZoom) {
					continue;
				}
				String key = tileZoom + "/" + x + "/" + y;
				inView.add(key);
				if (!tilesInView.contains(key)) {
					tileRetrieved(findTile(x, y, tileZoom));
				}
			}
		}
		tilesInView = inView;
	}

	private MapTile findTile(int x, int y, int tileZoom) {
		for (GeoMap map : maps) {
			ZoomRange range = map.getZoomRange();
			if (tileZoom >= range.getMinZoom() && tileZoom <= range.getMaxZoom()) {
				String path = map.buildPath(x, y, tileZoom).split("\\|")[0];
				if (path.startsWith("http") || new File(path.startsWith("file://") ? path.substring(7) : path).exists()) {
					return new MapTile(x, y, tileZoom, map, true);
				}
			}
		}
		return new MapTile(x, y, tileZoom, getMap(), false);
	}

	/** Called with each tile coming into view. */
	public void tileRetrieved(MapTile mapTile) {
		if (mapTile.isImage()) {
			updateTile(mapTile);
		}
	}

	/** Called when a tile's image is available, to show it. */
	public void updateTile(MapTile mapTile) {
		repaint();
	}

	// --- pointer events (from MapView), in view coordinates

	public void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		dragged = false;
	}

	/** Pans the map so that it follows the pointer. */
	public void pointerDragged(int x, int y) {
		MapPos middle = getInternalMiddlePoint();
		dragged = true;
		setMiddlePoint(getMap().mapPosToWgs(new MapPos(middle.getX() - (x - pointerX), middle.getY() - (y - pointerY), zoom)).toWgsPoint());
		pointerX = x;
		pointerY = y;
	}

	/** A release without a drag is a tap: it is checked against active elements and reported as mapClicked. */
	public void pointerReleased(int x, int y) {
		if (dragged || getMap() == null) {
			return;
		}
		MapPos middle = getInternalMiddlePoint();
		MapPos tapped = new MapPos(middle.getX() + x - screenCenterX, middle.getY() + y - screenCenterY, zoom);
		if (onMapClickActive && onMapElementListener != null) {
			OnMapElement[] all = elements.toArray(new OnMapElement[0]);
			for (int i = all.length - 1; i >= 0; i--) {
				if (all[i].isActive() && all[i].isCentered(tapped, touchClickTolerance)) {
					if (focused != all[i]) {
						loosePlaceFocus();
						focused = all[i];
						onMapElementListener.elementEntered(all[i]);
					}
					onMapElementListener.elementClicked(all[i]);
					break;
				}
			}
		}
		if (mapListener != null) {
			mapListener.mapClicked(getMap().mapPosToWgs(tapped).toWgsPoint());
		}
	}
}
