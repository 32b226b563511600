/*
 * Builds an address search dialog whose title holds an icon, a description line and a text field,
 * above a list of address locations. Each edit of the field runs updateFilter, which rebuilds the
 * shared addresses list from the AddressManager by normalized substring match, then refreshes the
 * count text and the adapter. The adapter draws that same list, and tapping a row passes its
 * location to the action last given to update(). Callers set the choose action and fill the list
 * with update(), then display the dialog with show(type).
 */
package com.valralor.mobitrip.address;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressLocationDialog {

	/**
	 * The type only decides which icon show() puts in the title.
	 */
	public enum AddressLocationDialogType{FROM_FILTER,FROM_MAPA};
	
	private TextView description;
	private CustomtTitle customtTitle;
	private Dialog dialog;
	private AddressAdapter adapter;
	
	/**
	 * Shared with AddressAdapter, which reads it directly, so changes appear only after
	 * notifyDataSetChanged().
	 */
	private List<AddressLocation> addresses = new ArrayList<AddressLocation>();
	private EditText editText;
	/**
	 * Stamp of the latest filter pass; a pass stops early if the stamp changes while it loops.
	 */
	private long updateTime = 0L;
	private ActionSingle<AddressLocation> onChooseAction;
	private AddressManager addressManager;
	private Context context;
	/**
	 * Last normalized non-empty query, kept to decide whether the next query can narrow the
	 * current results instead of scanning all locations.
	 */
	private String filter = null;
	
	/**
	 * Контсруктор
	 * @param addressManager Ссылка на диспечтчер адресного пространства
	 * @param context Контекст
	 */
	public AddressLocationDialog(AddressManager addressManager,Context context) {
		this.addressManager = addressManager;
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		description = new TextView(context);
		customtTitle = new CustomtTitle(context);
		customtTitle.setText(R.string.location_search_dialog_title);
		customtTitle.addToBelowLine(description);
		// getSearchView also assigns editText, which updateFilter needs.
		customtTitle.addToBelowLine(getSearchView());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customtTitle);
		
		adapter = new AddressAdapter();
		ListView addressesListView = new ListView(context);
		addressesListView.setAdapter(adapter);
		builder.setView(addressesListView);
		
		dialog = builder.create();
	}

	/**
	 * Показать диалог
	 * @param type Источник вызова диалога
	 */
	public void show(AddressLocationDialogType type) {
		if(type==AddressLocationDialogType.FROM_FILTER){
			customtTitle.setImageResource(R.drawable.locationsearchfilter);
		}else{
			customtTitle.setImageResource(R.drawable.locationsearchmap);
		}
		dialog.show();
		// allow the search field to receive focus and the soft keyboard
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
	}
	
	
	/**
	 * Скрть диалог
	 */
	public void dismiss(){
		dialog.dismiss();
	}
	
	private View getSearchView() {
		editText = new EditText(context);
		editText.setLines(1);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateFilter();
			}
		});
		return editText;
	}

	private void updateFilter() {
		updateTime = System.nanoTime();
		// Blank or whitespace-only text shows every location, sorted by the manager.
		if (editText.getText() != null && editText.getText().toString().trim().length() > 0) {
			long currentUpdateTime  = updateTime;
			String newFilter = AppUtils.normalize(editText.getText().toString().trim().toLowerCase());
			List<AddressLocation> toItarate;
			// A longer query that extends the previous one can only match a subset of the previous
			// matches, so only those are searched: "mos" then "mosc" scans the current list, while
			// deleting back to "mo" rescans all locations.
			if (filter != null && newFilter.startsWith(filter)) {
				toItarate = addresses;
			} else {
				toItarate = addressManager.getAddressLocations();
			}
			filter = newFilter;

			List<AddressLocation> toAdd = new ArrayList<AddressLocation>();
			for (AddressLocation addressLocation : toItarate) {
				if (addressLocation.getNormalizedStoredValue() != null
						&& addressLocation.getNormalizedStoredValue().contains(filter)) {
					toAdd.add(addressLocation);
				}
				// Abandons this pass without touching the list if a newer pass has started.
				if (currentUpdateTime != updateTime) {
					return;
				}
			}
			addresses.clear();
			addresses.addAll(toAdd);
		}else{
			addresses.clear();
			addresses.addAll(addressManager.getAddressLocations());
		}
		// Shows the description, then on a new line the count label, a colon and the number of
		// matches, for example 42.
		description.setText(context.getString(R.string.location_search_dialog_description)
				+ "\n" + context.getString(R.string.find_dialog_number_text)
				+ ":" + addresses.size());
		adapter.notifyDataSetChanged();
	}

	private class AddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public Object getItem(int position) {
			return addresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AddressLocation addressLocation = addresses.get(position);
			View newView = null;
			// A recycled row is refilled in place; it is cast to UIActionView, so rows built in
			// the else branch must be of that type.
			if (convertView != null) {
				newView = convertView;
				UIActionView actionView = (UIActionView) newView;
				actionView.setTitle(addressLocation.getStoredValue());
				actionView.setDesc(addressManager.getTopAddress(addressLocation));
				actionView.setAction(new Action() {
					
					@Override
					public void doIt() {
						// Reads the field when tapped, so the action most recently passed to
						// update() is used.
						onChooseAction.doIt(addressLocation);
					}
				});
			} else {
				newView = UiUtils.getConfigurationActionView(
						null,addressLocation.getStoredValue(),
						addressManager.getTopAddress(addressLocation), new Action() {
							@Override
							public void doIt() {
								onChooseAction.doIt(addressLocation);
							}
						},context);
			}
			return newView;
		}
	}

	/**
	 * Обновить диалог 
	 * @param onChooseAction Действие при выборе адреса
	 */
	public void update(ActionSingle<AddressLocation> onChooseAction) {
		// Stores the choose action before filtering so rows drawn afterwards call the new action.
		this.onChooseAction = onChooseAction;
		updateFilter();
	}
}
