package com.valralor.mobitrip.qrcode;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;

public class QrCodeResultDialog extends Dialog{

	public QrCodeResultDialog(String result, Context context) {
		super(context);
		init(context);
		// Runs after the title is set, so the dialog has its content as soon as it is constructed.
		updateResult(result);
	}

	private void init(Context context){
		
		this.setTitle(R.string.qr_code_result);
		
	}
	
	public void updateResult(String result){
		
		if(result.startsWith("http://")){
			View view = UiUtils.getHyperlinked(result, getContext());
			// Each call replaces the whole content view, so the dialog can be reused for a new
			// result.
			setContentView(view);
		}else{
			TextView resultTextView = new TextView(getContext());
			resultTextView.setText(result);
			setContentView(resultTextView);
		}
	}
}
