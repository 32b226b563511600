/*
 * A map line for one route that picks its width, corner value and colour at paint time from the
 * route and the shared MobiTripContext. paint draws nothing when the context's isHide() is true or
 * when MTRoute.isVisible rejects the current zoom. Otherwise it reuses a cached MTLineStyle that
 * is rebuilt only when the zoom changes. The style's getColor reads the active route on every
 * call.
 */
package com.valralor.mobitrip.routes;

import android.graphics.Color;

import com.nutiteq.components.Line;
import com.nutiteq.components.LineStyle;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.Rectangle;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.wrappers.Graphics;
import com.valralor.mobitrip.maps.DrawOrderValues;
import com.valralor.mobitrip.preferences.MobiTripContext;

public class MTRouteLine extends Line {

    private MTRoute mobiRoute;
    /**
     * The zoom the cached lineStyle was built for; -1 until the first build.
     */
    private int lastZoom = -1;
    private MobiTripContext mobiTripContext;
    private LineStyle lineStyle;
    private int drawOrder = DrawOrderValues.ROUTE
                .getOrderValue();

    public MTRouteLine(WgsPoint[] points, MTRoute mobiRoute,
            MobiTripContext mobiTripContext) {
        super(points);
        this.mobiTripContext = mobiTripContext;
        this.mobiRoute = mobiRoute;
    }

    @Override
    public void paint(Graphics graphics, MapPos mapPos, int bX, int bY,
            Rectangle arg4) {

        if (mobiTripContext.isHide()) {
            return;
        }
        boolean visible = MTRoute.isVisible(mapPos.getZoom(), mobiRoute,
                mobiTripContext);

        if (visible) {
            // Rebuilds only when the style is missing or the zoom has changed. Full width applies
            // where isFullLineWidth holds, and half width otherwise, by integer division (width 5
            // gives 2).
            if (lineStyle == null || mapPos.getZoom() != lastZoom) {

                lineStyle = new MTLineStyle(MTRoute.isFullLineWidth(mapPos.getZoom(),
                                mobiRoute,
                                mobiTripContext) ? mobiRoute
									.getWidth() : mobiRoute.getWidth() / 2);

                lastZoom = mapPos.getZoom();
            }
            setStyle(lineStyle);
			// Non-zero only for the active route at full width, judged by the context's zoom value
			// rather than mapPos. Width 7 gives round(7/2) = 3, and a width of 2 or less gives 4.
			// The value is passed as the last argument of Line.paint.
			float radious = 0;
			if (mobiTripContext.getActiveRoute() != null
					&& mobiTripContext.getActiveRoute().equals(mobiRoute)) {
				if (MTRoute.isFullLineWidth(
                        mobiTripContext.getZoomValue(),
                				mobiRoute, mobiTripContext)) {
					radious = mobiRoute.getWidth() > 2 ? Math
							.round(mobiRoute.getWidth() / 2) : 4;
				}
			}
            super.paint(graphics, mapPos, bX, bY, arg4, radious);
        }
    }

	@Override
	public int getDrawOrderValue() {
		return drawOrder;
	}

	public void setDrawOrder(int drawOrder) {
		this.drawOrder = drawOrder;
	}

	private class MTLineStyle extends LineStyle {

        public MTLineStyle(int lineWidth) {
            super(0, lineWidth);
        }

        @Override
        public int getColor() {
            if (mobiTripContext.getActiveRoute() != null) {
                if (mobiTripContext.getActiveRoute().equals(mobiRoute)) {
                    // OR with Color.BLACK sets the alpha byte to 0xFF, so the active route is
                    // drawn fully opaque while other routes keep their own alpha. Because this
                    // runs on every call, a change of active route needs no new style.
                    return mobiRoute.getColor()
                            | Color.BLACK;
                }
                return mobiRoute.getColor();

            }
            return mobiRoute.getColor();
        }
    }
}
