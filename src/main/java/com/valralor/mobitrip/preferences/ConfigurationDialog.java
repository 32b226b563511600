/*
 * Shows the application configuration in an AlertDialog built around a root ConfigurationView, and
 * opens a nested dialog for each configuration group the user taps. Every live view is tracked in
 * configurationViews, so reload refreshes all open levels at once. showDialog freezes the
 * MobiTripContext temporarily, and cancelling the root dialog saves the context to file and lifts
 * the freeze.
 */
package com.valralor.mobitrip.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.controls.ConfigurationView;
import com.valralor.mobitrip.ui.metamodel.ConfigurationGroup;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationDialog {
	private Context context;
	private MobiTripContext mobiTripContex;
	private AlertDialog dialog;
	private ConfigurationView configurationView;
	/**
	 * CopyOnWriteArrayList lets dialog callbacks add or remove views while reload iterates,
	 * without a ConcurrentModificationException.
	 */
	private List<ConfigurationView> configurationViews = new CopyOnWriteArrayList<ConfigurationView>();

	public ConfigurationDialog(MobiTripContext mobiTripContex, Context context) {
		super();
		this.configurationView = new ConfigurationView(mobiTripContex, new SelectAction(), true,false,-1,context);
		configurationViews.add(configurationView);
		this.mobiTripContex = mobiTripContex;
		this.context = context;
		// init runs last because it needs context and mobiTripContex already assigned.
		init();
	}

	/**
	 * Handles taps in any ConfigurationView. Nested views receive this same action, so a group
	 * inside a group opens a further dialog.
	 */
	private class SelectAction extends ActionSingle<View> {

		@Override
		public void doIt(View param) {
			Object object = param.getTag();
			if(object!=null && object instanceof ConfigurationGroup){
				ConfigurationGroup group = (ConfigurationGroup)object;
				final ConfigurationView configurationView = new ConfigurationView(mobiTripContex, this, true,true,group.groupId(),context);
				configurationViews.add(configurationView);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(group.locationName());
				builder.setIcon(group.iconResourceId());
				builder.setView(configurationView);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Removing the view on cancel keeps reload from refreshing a dialog that
						// is gone.
						configurationViews.remove(configurationView);
					}
				});
				builder.show();
			}			
		}
	}

	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.appilcationConfiguration);
		builder.setIcon(R.drawable.conf);
		builder.setView(configurationView);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mobiTripContex.saveObjectToFile();
				mobiTripContex.cancelFreezeTemporary();
			}
		});
		dialog = builder.create();
	}

	public void showDialog() {
		mobiTripContex.freezeTemporary();
		dialog.show();
	}

	public void reload(){
		for (ConfigurationView configurationView : configurationViews) {
			configurationView.reload();
		}
	}
}
