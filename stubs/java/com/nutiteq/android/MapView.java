/* Stand-in for the Nutiteq map library (not served by any registry): the Android view showing a map component.
 * It registers itself as the component's MapListener, paints the component and passes touches on to it. */
package com.nutiteq.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.listeners.MapListener;
import com.nutiteq.wrappers.Graphics;

public class MapView extends View implements MapListener {

	private final BasicMapComponent mapComponent;

	public MapView(Context context, BasicMapComponent mapComponent) {
		super(context);
		this.mapComponent = mapComponent;
		mapComponent.setMapListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mapComponent.paint(new Graphics(canvas));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mapComponent.resize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mapComponent.pointerPressed(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mapComponent.pointerDragged(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mapComponent.pointerReleased(x, y);
			break;
		default:
			break;
		}
		return true;
	}

	public void needRepaint(boolean mapIsComplete) {
		postInvalidate();
	}

	public void mapMoved() {
	}

	public void mapClicked(WgsPoint wgsPoint) {
	}
}
