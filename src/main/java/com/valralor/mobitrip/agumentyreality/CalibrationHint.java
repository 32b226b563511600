/*
 * Builds a balloon popup telling the user the compass needs calibrating; all content is created
 * once in the constructor. It places three rotated columns side by side: a compass button with
 * how-to text, the full explanation, and a column with the hint image and the bold title. Each
 * press of the compass button creates and shows a new CompassCalibrationDialog that gets the same
 * MobiTripContext.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.compass.CompassCalibrationDialog;
import com.valralor.mobitrip.hint.BetterPopupWindow;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.VerticalTextView;
import com.valralor.mobitrip.utils.Action;

public class CalibrationHint extends BetterPopupWindow {

	private Context context;
	private MobiTripContext mobiTripContext;

	public CalibrationHint(MobiTripContext mobiTripContext, Context context) {
		super(context);
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		// The fields must be set before init(), because the button callback and every view inside
		// it use them.
		init();
	}

	private void init() {
		LinearLayout mainLayout = new LinearLayout(context);
		AdvancedImageButton button = new AdvancedImageButton(context);
		button.setImageResource(R.drawable.compass);
		button.setRotation(90);
		button.setOnClick(new Action() {
			@Override
			public void doIt() {
				// A new dialog is built on each press, so no dialog state carries over from an
				// earlier press.
				CompassCalibrationDialog calibrationDialog = new CompassCalibrationDialog(
						mobiTripContext, context);
				calibrationDialog.show();
			}
		});

		BitmapDrawable drawable = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.mobikhint);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		ImageView imageView = new ImageView(context);
		imageView.setPadding(4, 2, 4, 4);
		imageView.setImageDrawable(drawable);
		Matrix matrix = new Matrix();
		// Rotates the image 90° around its centre, in the same way as the vertical text views it
		// sits with.
		matrix.postRotate(90, drawable.getMinimumWidth() / 2,
				drawable.getMinimumHeight() / 2);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(matrix);
		
		VerticalTextView titile = new VerticalTextView(context, Gravity.TOP);
		titile.setText(R.string.ar_calibration_required_title);
		titile.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));
		titile.setTypeface(Typeface.DEFAULT_BOLD);

		layout.addView(imageView);
		layout.addView(titile);

		VerticalTextView fullText = new VerticalTextView(context, Gravity.TOP);
		fullText.setText(R.string.ar_calibration_required);
		fullText.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));

		LinearLayout bottomLayout = new LinearLayout(context);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);

		VerticalTextView bottomText = new VerticalTextView(context, Gravity.TOP);
		bottomText.setPadding(0, 4, 6, 0);
		bottomText.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));
		bottomText.setText(R.string.ar_calibration_how);

		bottomLayout.addView(button);
		bottomLayout.addView(bottomText);

		// mainLayout keeps LinearLayout's default horizontal orientation, so the three columns are
		// laid out left to right in the order they are added.
		mainLayout.addView(bottomLayout);
		mainLayout.addView(fullText);
		mainLayout.addView(layout);

		setContentView(mainLayout);
		// The balloon background replaces the popup's default background and wraps the content set
		// above.
		setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.balloon_center));
	}
}
