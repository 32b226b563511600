/*
 * Lists UIAction rows, each with a checkbox, keeping row state in four lists indexed by position:
 * actions, checked flags, enabled flags and optional override descriptions. updateCollection
 * rebuilds all four with every row unchecked, and InnerAdapter creates or recycles a CheckerView
 * for each position from them. A box toggle writes into the checked list and notifies the
 * CheckerListener. The per-position setters only change the lists, so callers must call
 * notifyDataSetChanged for the rows to show the change.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadCheckerListView<E extends UIAction> extends ListView {

	/**
	 * Created at field initialisation so the constructor can attach it straight away.
	 */
	private InnerAdapter adapter = new InnerAdapter();

	private List<E> actionCollection = new ArrayList<E>();
	private List<Boolean> isCheckedCollection = new ArrayList<Boolean>();
	private List<Boolean> isEnabledCollection = new ArrayList<Boolean>();
	private List<String> overrideDescription = new ArrayList<String>();
	private CheckerListener<E> checkerListener;

	public DownloadCheckerListView(Context context) {
		super(context);
		this.setAdapter(adapter);
		this.setScrollingCacheEnabled(false);
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	public void notifyDataSetInvalidated(){
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Walks the checked list by index and expects the enabled list to be at least as long. For
	 * example, checked [true, true, false] with enabled [true, false, true] returns only action 0.
	 */
	public List<UIAction> getAllEnabledAndChecked() {

		List<UIAction> ret = new ArrayList<UIAction>();

		for (int i = 0; i < isCheckedCollection.size(); i++) {
			if (isCheckedCollection.get(i) && this.isEnabledCollection.get(i)) {
				ret.add(this.actionCollection.get(i));
			}
		}
		return ret;
	}

	/**
	 * Replaces an existing slot only, so position must be inside the current collection.
	 */
	public void setOverrideDecription(int position, String des) {
		overrideDescription.set(position, des);
	}

	public void setEnabled(int position, boolean isEnabled) {
		isEnabledCollection.set(position, isEnabled);
	}

	public boolean isCheck(int position) {
		return isCheckedCollection.get(position);
	}

	public void setCheck(int position, boolean isChecked) {
		isCheckedCollection.set(position, isChecked);
	}

	public void setOnCheckerListener(CheckerListener checkerListener) {
		this.checkerListener = checkerListener;
	}

	/**
	 * Returns the live list, whereas the two getters below return copies.
	 */
	public List<E> getActionCollection() {
		return actionCollection;
	}

	public List<Boolean> getIsEnablededCollection() {
		return new ArrayList<Boolean>(isEnabledCollection);
	}
	
	public List<Boolean> getIsCheckedCollection() {
		return new ArrayList<Boolean>(isCheckedCollection);
	}

	/**
	 * Enables every row; three items give [true, true, true].
	 */
	public void updateCollection(List<E> collection) {
		List<Boolean> enabledList = new ArrayList<Boolean>();
		for (int i = 0; i < collection.size(); i++) {
			enabledList.add(i, true);
		}

		updateCollection(collection, enabledList);
	}

	/**
	 * Entries in enabledList beyond the size of collection are ignored; collection of 2 with
	 * [false, true, true] gives enabled [false, true].
	 */
	public void updateCollection(List<E> collection, List<Boolean> enabledList) {

		isCheckedCollection.clear();
		actionCollection.clear();
		isEnabledCollection.clear();
		overrideDescription.clear();

		for (int i = 0; i < collection.size(); i++) {
			isCheckedCollection.add(false);
			actionCollection.add(collection.get(i));
			overrideDescription.add(null);
			if (enabledList.size() > i)
				isEnabledCollection.add(enabledList.get(i));
		}

		adapter.notifyDataSetChanged();
	}

	public void clear() {
		isCheckedCollection.clear();
		actionCollection.clear();
		isEnabledCollection.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * One row: the action view fills the width up to a checkbox aligned to the parent's right
	 * edge.
	 */
	private class CheckerView extends RelativeLayout {

		private E actionWrapper;
		private Integer position = null;
		private CheckBox checkBox;
		private UIActionView view;

		public CheckerView(int position, E wrapper, boolean checked,
				boolean enabled, Context context) {
			super(context);
			this.position = position;
			init(wrapper, enabled, checked);
		}

		private void init(E wrapper, boolean enabled, boolean checked) {

			String des;
			// A non-null override description takes precedence over the action's own status
			// description.
			if (overrideDescription.get(position) != null) {
				des = overrideDescription.get(position);
			} else {
				des = wrapper.getStatusDescription();
			}

			view = UiUtils.getConfigurationActionView(wrapper.getMainIcon(),
					wrapper.getSmallIcons(), wrapper.getTitle(), des,
					null, false, this.getContext());

			checkBox = new CheckBox(this.getContext());
			
			checkBox.setEnabled(enabled);
			// Checked state is set before the listener is attached, so building the row does not
			// report a change.
			checkBox.setChecked(checked);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean isChecked) {
					// The toggle is recorded in isCheckedCollection only when a listener is
					// registered.
					if (checkerListener != null && position != null) {
						isCheckedCollection.set(position, isChecked);
						checkerListener.onCheckChanged(CheckerView.this.actionWrapper,
								position, isChecked);
					}
				}
			});

			// The listener reads actionWrapper when it fires, not when it is created, so assigning
			// it here is enough.
			this.actionWrapper = wrapper;

			RelativeLayout.LayoutParams checkBoxParam = new RelativeLayout.LayoutParams(
					-2, -2);
			checkBoxParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			checkBox.setId(UniqueViewIdGenerator.getId());
			this.addView(checkBox, checkBoxParam);

			// -1 is MATCH_PARENT, and the LEFT_OF rule stops the view at the checkbox.
			RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(
					-1, -2);

			viewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			viewParam.addRule(RelativeLayout.LEFT_OF, checkBox.getId());
			this.addView(view, viewParam);
		}

		/**
		 * position and actionWrapper are updated before setChecked, so a state change fired by
		 * recycling writes this row's stored value back and is reported against the new position.
		 */
		public void updateData(int position, E wrapper, boolean checked,
				boolean enabled) {

			this.position = position;
			this.actionWrapper = wrapper;
			view.setIcon(wrapper.getMainIcon());
			view.setTitle(wrapper.getTitle());
			if (overrideDescription.get(position) != null) {
				view.setDesc(overrideDescription.get(position));
			} else {
				view.setDesc(wrapper.getStatusDescription());
			}
			view.setSmallIcons(wrapper.getSmallIcons());
			checkBox.setEnabled(enabled);
			checkBox.setChecked(checked);

		}
	}

	private class InnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return actionCollection.size();
		}

		@Override
		public Object getItem(int position) {
			return actionCollection.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just the positions, so they change whenever updateCollection reorders
			// the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckerView view;
			E action = actionCollection.get(position);
			boolean checked = isCheckedCollection.get(position);
			boolean enabled = isEnabledCollection.get(position);

			if (convertView == null) {
				view = new CheckerView(position, action, checked, enabled, getContext());
			} else {
				// The cast holds because this adapter only ever creates CheckerView rows.
				view = (CheckerView) convertView;
				view.updateData(position, action, checked, enabled);
			}

			return view;
		}

	}

}
