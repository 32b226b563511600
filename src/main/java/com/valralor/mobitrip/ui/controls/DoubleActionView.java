/*
 * Shows two UIActions side by side in a row that is centred both ways, inside a vertical layout.
 * The left cell is built by getLeftSmallActionLayout from action1 and the right cell by
 * getRightSmallActionLayout from action2, each from the action's main icon, status description and
 * action.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;

public class DoubleActionView extends LinearLayout {

	private UIAction action1;
	private UIAction action2;
	public DoubleActionView(UIAction action1, UIAction action2, Context context) {
		super(context);
		this.action1 = action1;
		this.action2 = action2;
		// The actions are stored before init runs, because init reads them to build both cells.
		init();
	}

	private void init() {
		this.setOrientation(VERTICAL);
		LinearLayout imagesLayout = new LinearLayout(this.getContext());
		imagesLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		View leftView = UiUtils.getLeftSmallActionLayout(action1.getMainIcon(),
				action1.getStatusDescription(), action1.getAction(), true, getContext());
		leftView.setId(UniqueViewIdGenerator.getId());
		imagesLayout.addView(leftView);
		View rightView = UiUtils.getRightSmallActionLayout(action2.getMainIcon(),
				action2.getStatusDescription(), action2.getAction(), true, getContext());
		imagesLayout.addView(rightView);
		this.addView(imagesLayout);
	}
}
