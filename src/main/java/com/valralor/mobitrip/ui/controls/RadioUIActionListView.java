/*
 * Shows a list of UIAction rows, each paired with a radio button, of which exactly one index
 * (checkedPosition) is shown as checked. The inner adapter creates or recycles a RadioButtonView
 * per row and marks it checked when its position equals checkedPosition. Checking a button calls
 * radioButtonChecked, which runs that row's action once and refreshes the list so the previous row
 * is unchecked.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;

import java.util.ArrayList;
import java.util.List;

public class RadioUIActionListView extends ListView {
	private class InnerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return collection.size();
		}

		@Override
		public Object getItem(int position) {
			return collection.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UIAction current = collection.get(position);
			// The recycled view is cast without a check, which relies on every row of this list
			// being built by this adapter.
			if (convertView == null) {
				return new RadioButtonView(current, position, position == checkedPosition, getContext());
			} else {
				RadioButtonView view = (RadioButtonView) convertView;
				// The position must be reset before binding, so that the shared checker reports
				// the row the view now shows rather than the one it was built for.
				view.position = position;
				view.update(current, position == checkedPosition);
				return view;
			}
		}
	}

	public class RadioButtonView extends LinearLayout {
		private UIActionView view;

		private RadioButton radioButton;

		private int position;

		/**
		 * Only transitions to checked are handled; unchecking caused by a rebind is ignored.
		 */
		private CompoundButton.OnCheckedChangeListener checker = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButtonChecked(position);
				}
			}
		};

		public RadioButtonView(UIAction data, int position, boolean checked, Context context) {
			super(context);
			// position is set when the view is created; the adapter resets it when the view is
			// recycled, so the checker reports the row's current position.
			this.position = position;
			init(data, checked);
		}

		public void update(UIAction data, boolean checked) {
			view.setTitle(data.getTitle());
			view.setDesc(data.getStatusDescription());
			view.setIcon(data.getMainIcon());
			view.setSmallIcons(data.getSmallIcons());
			// Tapping the row's action view checks the radio button, so row taps take the same
			// checker path as a direct tap on the button.
			view.setAction(new Action() {
				@Override
				public void doIt() {
					radioButton.setChecked(true);
				}
			});
			// The listener is detached while the state is restored, so rebinding a recycled row
			// does not count as a user selection.
			radioButton.setOnCheckedChangeListener(null);
			radioButton.setChecked(checked);
			radioButton.setOnCheckedChangeListener(checker);
		}

		private void init(UIAction data, boolean checked) {
			view = UiUtils.getConfigurationActionView(data.getMainIcon(), data.getSmallIcons(), data.getTitle(),
					data.getStatusDescription(), new Action() {
						@Override
						public void doIt() {
							radioButton.setChecked(true);
						}
					}, getContext());
			radioButton = new RadioButton(getContext());
			radioButton.setChecked(checked);
			radioButton.setOnCheckedChangeListener(checker);
			addView(radioButton);
			addView(view);
		}
	};

	private List<UIAction> collection = new ArrayList<UIAction>();

	private InnerAdapter adapter;

	/**
	 * Defaults to 0, so the first row shows as checked until updateCollection or add sets it.
	 */
	private int checkedPosition;

	public RadioUIActionListView(Context context) {
		super(context);
		adapter = new InnerAdapter();
		setAdapter(adapter);
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Selecting the row that is already checked does nothing, so its action is not run again.
	 */
	private void radioButtonChecked(int position) {
		if (position != checkedPosition) {
			checkedPosition = position;
			if (collection.get(position).getAction() != null) {
				collection.get(position).getAction().doIt();
			}
			adapter.notifyDataSetChanged();
		}

	}

	public void updateCollection(List<UIAction> collection, int checked) {
		this.collection.clear();
		this.collection.addAll(collection);
		this.checkedPosition = checked;
		adapter.notifyDataSetChanged();
	}

	/**
	 * The adapter is not notified here; call notifyDataSetChanged after adding rows.
	 */
	public void add(UIAction action, boolean isChecked) {
		collection.add(action);
		if (isChecked) {
			checkedPosition = collection.size() - 1;
		}
	}

	


	/**
	 * checkedPosition is kept, so rows added later may show a check at that old index.
	 */
	public void clear() {
		this.collection.clear();
		adapter.notifyDataSetChanged();
	}

}
