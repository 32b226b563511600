/*
 * Shows a list of UIAction entries as UIActionView rows, using a private adapter backed by a
 * collection owned here. updateCollection and clear replace the contents and notify the adapter.
 * add only appends, so the list refreshes only after a later notify call. A header container
 * always sits above the rows and is shown only while setHeaderView has given it a view.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class UIActionListView extends ListView {

	private Drawable background;
	private boolean lightBackground;
	private InnerAdapter adapter;
	private List<UIAction> collection;
	private LinearLayout headerLayout;

	public UIActionListView(Context context) {
		this(false, null, context);
	}

	public UIActionListView(boolean lighBackground, Context context) {
		this(lighBackground, null, context);
	}

	public UIActionListView(boolean lighBackground, Drawable background, Context context) {
		super(context);
		this.background = background;
		this.lightBackground = lighBackground;
		adapter = new InnerAdapter();
		collection = new ArrayList<UIAction>();
		headerLayout = new LinearLayout(context);
		headerLayout.setVisibility(View.GONE);
		// The header container is added once, before setAdapter, as older ListView versions
		// require; setHeaderView swaps its child instead of adding more headers.
		addHeaderView(headerLayout);
		setAdapter(adapter);
		setScrollingCacheEnabled(false);
		// With a custom background, rows are separated by a transparent 3-pixel gap instead of the
		// default divider.
		if (background != null) {
			setDivider(context.getResources().getDrawable(android.R.color.transparent));
			setDividerHeight(3);
		}
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public void notifyDataSetInvalidated() {
		adapter.notifyDataSetInvalidated();
	}

	public void setHeaderView(View view) {
		headerLayout.removeAllViews();
		if (view != null) {
			headerLayout.addView(view, UiUtils.getParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			headerLayout.setVisibility(View.VISIBLE);
		} else {
			headerLayout.setVisibility(View.GONE);
		}
	}

	public void updateCollection(List<UIAction> collection) {
		this.collection.clear();
		// The entries are copied into the owned list, so later changes to the caller's list are
		// not seen.
		this.collection.addAll(collection);
		adapter.notifyDataSetChanged();
		adapter.notifyDataSetInvalidated();
	}

	public void add(UIAction actionWrapper) {
		collection.add(actionWrapper);
	}

	public void clear() {
		collection.clear();
		adapter.notifyDataSetChanged();
		adapter.notifyDataSetInvalidated();
	}

	public int size() {
		return collection.size();
	}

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
			// The position doubles as the id, so ids are not stable when entries are inserted or
			// removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UIAction actionWrapper = collection.get(position);
			UIActionView view = null;
			// New rows are built by the UiUtils factory with a panel from createRightPanel.
			// Recycled rows are rebound field by field, and their existing right panel is updated
			// in place.
			if (convertView == null) {
				view = UiUtils.getConfigurationActionView(actionWrapper.getMainIcon(), actionWrapper.getSmallIcons(), actionWrapper.getTitle(), actionWrapper.getStatusDescription(),
						actionWrapper.getAction(), lightBackground, background, actionWrapper.createRightPanel(), getContext());
				view.insertIntoRightPanel(actionWrapper.createRightPanel());
			} else {
				// The cast holds because this adapter only ever returns UIActionView rows; the
				// header is not produced here.
				view = (UIActionView) convertView;
				view.setIcon(actionWrapper.getMainIcon());
				view.setTitle(actionWrapper.getTitle());
				view.setDesc(actionWrapper.getStatusDescription());
				view.setSmallIcons(actionWrapper.getSmallIcons());
				view.setAction(actionWrapper.getAction());
				actionWrapper.updateRightPanel(view.getRightPanel());
			}
			int[] padding = actionWrapper.getPadding();
			// Padding is applied only when at least four values are given, in left, top, right,
			// bottom order. Shorter arrays leave the view's padding unchanged, which for a
			// recycled row may be the previous entry's padding.
			if (padding.length >= 4) {
				view.setPadding(padding[0], padding[1], padding[2], padding[3]);
			}
			return view;
		}
	}
}
