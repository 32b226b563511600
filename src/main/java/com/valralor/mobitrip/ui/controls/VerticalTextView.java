package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * TextView whose text is turned 90 degrees clockwise, so it reads from top to bottom. The text is
 * laid out as usual with width and height swapped; gravity and padding apply to the text before
 * it is turned, so Gravity.TOP puts the text against the right edge.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, int gravity) {
		super(context);
		setGravity(gravity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped so the text is laid out along the view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The result is swapped back. Example: text measured 200 wide and 40 high gives a view 40
		// wide and 200 high.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		// Colour and state are set here because the layout is drawn directly, not through
		// TextView.onDraw.
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();
		// The view's right edge becomes the top of the text.
		canvas.translate(getWidth(), 0);
		canvas.rotate(90);
		// Paddings apply in the turned frame, as if the text were not turned.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
