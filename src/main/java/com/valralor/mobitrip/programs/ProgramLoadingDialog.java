package com.valralor.mobitrip.programs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Window;

import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-cancellable, untitled dialog whose only content is a configuration action view. Each update
 * overload redraws that view for either a whole program or one mode, and a null argument leaves
 * the view unchanged.
 */
public class ProgramLoadingDialog extends Dialog {
	
	private UIActionView actionView;
	
	public ProgramLoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		actionView = UiUtils.getConfigurationActionView(getContext());
		actionView.setPadding(4, 4, 4, 4);
		setContentView(actionView);
		setCancelable(false);
	}
	
	public void update(String infoText, Program program) {
		if (program != null) {
			List<Drawable> smallIcons = new ArrayList<Drawable>();
			// One small icon per distinct mode type, in the order getModeTypeIds sorts them; a
			// route icon appears when the program has any route.
			for (int modeTypeId : program.getModeTypeIds()) {
				smallIcons.add(ProgramModeType.getPlaceModeType(modeTypeId).getSmallIcon(getContext()));
			}
			// A map level other than NONE adds the map-and-favorite icon after the mode icons.
			if (program.getMapType() != MapType.NONE) {
				smallIcons.add(ProgramModeType.MAP_AND_FAVORITE.getSmallIcon(getContext()));
			}
			actionView.setIcon(program.getDrawable());
			actionView.setTitle(program.getTitle());
			actionView.setSmallIcons(smallIcons);
			actionView.setDesc(infoText);
		}
	}

	public void update(String infoText, ProgramMode pm) {
		if (pm != null) {
			actionView.setIcon(pm.getProgramModeType().getScreenDependedIcon(getContext()));
			actionView.setTitle(pm.getProgramModeType().getTitle(getContext()));
			// A single mode shows no small icons, which also clears any left over from a program
			// update.
			actionView.setSmallIcons(null);
			actionView.setDesc(infoText);
		}
	}
}
