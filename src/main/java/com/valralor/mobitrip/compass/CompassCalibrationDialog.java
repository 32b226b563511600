/*
 * Shows a dialog with two looping frame animations side by side, left and right, above a text
 * message, with the compass drawable as its title icon. init() builds the whole layout once from
 * the constructor and keeps the two animations taken from the image views' backgrounds. show()
 * starts them through a posted task and the dismiss listener stops them, so the same dialog
 * instance can be shown again and animate again.
 */
package com.valralor.mobitrip.compass;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;

public class CompassCalibrationDialog extends Dialog{

	private ImageView imageView1;
	private ImageView imageView2;
	private AnimationDrawable frameAnimation1;
	private AnimationDrawable frameAnimation2;
	private MobiTripContext mobiTripContext;
	
	
	public CompassCalibrationDialog(MobiTripContext mobiTripContext, Context context) {
		super(context);
		this.mobiTripContext = mobiTripContext;
		init();
	}
	
	private void init(){

		setTitle(R.string.comapss_calibration_title);
		
		// The left-icon feature has to be requested before setContentView below; Android rejects
		// window feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		LinearLayout layout =  new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout topLayout =  new RelativeLayout(getContext());
		
		imageView1 = new ImageView(getContext());
		imageView1.setBackgroundResource(R.drawable.phonrotationvertical);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topLayout.addView(imageView1, params1);
        // The cast requires the background resource to be an animation drawable; any other
        // drawable type makes this line throw ClassCastException.
        frameAnimation1 = (AnimationDrawable) imageView1.getBackground();


        imageView2 = new ImageView(getContext());
        imageView2.setBackgroundResource(R.drawable.phonerotationcenter);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topLayout.addView(imageView2, params2);
        frameAnimation2 = (AnimationDrawable) imageView2.getBackground();
        layout.addView(topLayout, UiUtils.getParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView textView = new TextView(getContext());
        textView.setText(R.string.comapss_calibration_message);
        textView.setPadding(4, 0, 4, 4);
        

        
        layout.addView(textView);
        setContentView(layout);
        // The icon is set only after setContentView, for the feature requested earlier in init().
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.compass);
        
        setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				frameAnimation1.stop();
				frameAnimation2.stop();
			}
		});
        
	}
	
	@Override
	public void show() {
		super.show();
		// Starting is queued on the activity's property handler instead of done inline, so it runs
		// after super.show() has returned and the dialog window exists; AnimationDrawable.start()
		// may not play while its view is not yet attached.
		MobiTripActivity.getPropertyHandler().post(new Runnable() {
			@Override
			public void run() {
				frameAnimation1.start();
				frameAnimation2.start();
			}
		});
		
	}
}
