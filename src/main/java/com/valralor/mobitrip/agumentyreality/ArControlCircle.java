/*
 * Shows a ring of six image buttons for choosing the AR mode, with a circle outline drawn behind
 * them. Each button stands at a fixed offset from the current mode in ArMode.values(): topButton
 * shows the current mode and the others show offsets 1 to 5, wrapping around. A click sets the
 * mode at that button's offset in the shared MobiTripContext, then updateButtons relabels every
 * button, so the ring turns with the selection. Four invisible buttons are laid out as spacers for
 * the RelativeLayout rules.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;

public class ArControlCircle extends RelativeLayout {
	/**
	 * Outline color shared with the AR view's main color.
	 */
	private static final int COLOR = ARProvider.MAIN_COLOR;

	private Paint bordersPaint;
	private MobiTripContext mobiTripContext;

	private AdvancedImageButton leftButton;
	private AdvancedImageButton topButton;
	private AdvancedImageButton bottomRightButton;
	private AdvancedImageButton rightButton;
	private AdvancedImageButton bottomLeftButton;
	private AdvancedImageButton bottomCentralButton;

	/**
	 * Maps the clicked button to its offset and moves the mode that many steps forward. ArMode ids
	 * are used as indexes into values(), so each id must equal the mode's position there. With six
	 * modes and current id 4, bottomLeftButton gives move 4 and (4 + 4) % 6 = 2, so mode 2 becomes
	 * current.
	 */
	private OnClickListener onClickAction = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ArMode currentMode = mobiTripContext.getArMode();
			ArMode[] modes = ArMode.values();
			// A view that is not one of the six buttons keeps move 0, which reselects the current
			// mode.
			int move = 0;
			if( v == topButton )
				move = 0;
			else if( v == rightButton )
				move = 1;
			else if( v == bottomRightButton )
				move = 2;
			else if( v == bottomCentralButton )
				move = 3;
			else if( v == bottomLeftButton )
				move = 4;
			else if( v == leftButton )
				move = 5;
			mobiTripContext.setArMode( modes[( currentMode.getId() + move ) % modes.length] );
			// Relabels the ring right away; after the example above, topButton shows mode 2.
			updateButtons();
		}
	};

	public ArControlCircle(MobiTripContext mobiTripContext, Context context) {
		super( context );
		setId( UniqueViewIdGenerator.getId() );
		this.mobiTripContext = mobiTripContext;
		bordersPaint = new Paint();
		bordersPaint.setColor( COLOR );
		bordersPaint.setStyle( Paint.Style.STROKE );
		bordersPaint.setStrokeWidth( 2 );
		bordersPaint.setAntiAlias( true );

		setBackgroundColor( Color.TRANSPARENT );

		leftButton = new AdvancedImageButton( context );
		leftButton.setOnClickListener( onClickAction );
		// Every button gets the same 90-degree rotation.
		leftButton.setRotation( 90 );

		topButton = new AdvancedImageButton( context );
		topButton.setOnClickListener( onClickAction );
		topButton.setRotation( 90 );

		bottomRightButton = new AdvancedImageButton( context );
		bottomRightButton.setOnClickListener( onClickAction );
		bottomRightButton.setRotation( 90 );

		rightButton = new AdvancedImageButton( context );
		rightButton.setOnClickListener( onClickAction );
		rightButton.setRotation( 90 );

		bottomLeftButton = new AdvancedImageButton( context );
		bottomLeftButton.setOnClickListener( onClickAction );
		bottomLeftButton.setRotation( 90 );

		bottomCentralButton = new AdvancedImageButton( context );
		bottomCentralButton.setOnClickListener( onClickAction );
		bottomCentralButton.setRotation( 90 );

		// Invisible buttons take up layout space without being seen; they only separate the real
		// buttons.
		AdvancedImageButton fakeBottomLeftButton = new AdvancedImageButton( context );
		fakeBottomLeftButton.setVisibility( INVISIBLE );
		AdvancedImageButton fakeBottomRightButton = new AdvancedImageButton( context );
		fakeBottomRightButton.setVisibility( INVISIBLE );
		AdvancedImageButton fakeTopLeftButton = new AdvancedImageButton( context );
		fakeTopLeftButton.setVisibility( INVISIBLE );
		AdvancedImageButton fakeTopRightButton = new AdvancedImageButton( context );
		fakeTopRightButton.setVisibility( INVISIBLE );

		// topButton
		LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_RIGHT );
		params.addRule( CENTER_VERTICAL );
		addView( topButton, params );

		// A 15-pixel-wide spacer pinned to the right edge.
		params = new LayoutParams( 15, LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_RIGHT );
		params.addRule( ALIGN_PARENT_TOP );
		addView( fakeTopLeftButton, params );

		params = new LayoutParams( 15, LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_RIGHT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		addView( fakeTopRightButton, params );

		params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( LEFT_OF, fakeTopLeftButton.getId() );
		params.addRule( ALIGN_PARENT_TOP );
		addView( leftButton, params );

		// Spacer 5 by 10 pixels.
		params = new LayoutParams( 5, 10 );
		params.addRule( LEFT_OF, leftButton.getId() );
		params.addRule( ALIGN_PARENT_TOP );
		addView( fakeBottomLeftButton, params );

		params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_TOP );
		params.addRule( LEFT_OF, fakeBottomLeftButton.getId() );
		addView( bottomLeftButton, params );

		params = new LayoutParams( 5, 10 );
		params.addRule( LEFT_OF, rightButton.getId() );
		params.addRule( ALIGN_PARENT_BOTTOM );
		addView( fakeBottomRightButton, params );

		params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		params.addRule( LEFT_OF, fakeBottomRightButton.getId() );
		addView( bottomRightButton, params );

		params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( LEFT_OF, fakeTopRightButton.getId() );
		params.addRule( ALIGN_PARENT_BOTTOM );
		addView( rightButton, params );

		params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( CENTER_VERTICAL );
		params.addRule( ALIGN_PARENT_LEFT );
		addView( bottomCentralButton, params );

		updateButtons();
	}

	/**
	 * Offsets here must stay equal to those in onClickAction, so that each button shows the mode
	 * it selects. Backgrounds are cleared before the new icon resources are set.
	 */
	public void updateButtons() {
		ArMode mode = mobiTripContext.getArMode();
		ArMode[] modes = ArMode.values();
		leftButton.setBackgroundDrawable( null );
		bottomLeftButton.setBackgroundDrawable( null );
		bottomCentralButton.setBackgroundDrawable( null );
		bottomRightButton.setBackgroundDrawable( null );
		rightButton.setBackgroundDrawable( null );
		topButton.setBackgroundDrawable( null );

		leftButton.setBackgroundResource( modes[( mode.getId() + 5 ) % modes.length].getIconResId() );
		bottomLeftButton.setBackgroundResource( modes[( mode.getId() + 4 ) % modes.length].getIconResId() );
		bottomCentralButton.setBackgroundResource( modes[( mode.getId() + 3 ) % modes.length].getIconResId() );
		bottomRightButton.setBackgroundResource( modes[( mode.getId() + 2 ) % modes.length].getIconResId() );
		rightButton.setBackgroundResource( modes[( mode.getId() + 1 ) % modes.length].getIconResId() );
		topButton.setBackgroundResource( modes[( mode.getId() + 0 ) % modes.length].getIconResId() );
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Outer circle of radius 48 centered 50 pixels from the left and 50 from the bottom (48
		// plus 2), so with the 2-pixel stroke it sits just inside the bottom edge; on a
		// 200-pixel-high view its center is at (50, 150).
		canvas.drawCircle( 50, getHeight() - 2 - 48, 48, bordersPaint );
		// Small dot of radius 2 marking the same center.
		canvas.drawCircle( 50, getHeight() - 2 - 48, 2, bordersPaint );
	}
}
