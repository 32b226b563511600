/*
 * Builds a one-row strip of image tabs that share the full width. Each Tab adds itself to views
 * when constructed, so a tab's index is its position in views, and that is what the addTab methods
 * return. setSelected, setTabStatus and setTabVisibility address tabs by this index and skip
 * indexes at or past the end. A click selects the tab unless it is a button or disabled, then runs
 * its action. reset empties both the list and the row and sets the selection back to -1.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends TableLayout {

	private TableRow tableRow;
	private boolean lighBackground;
	/**
	 * -1 means no tab is selected. When a tab is selected, setSelected(-1) stores -1 and marks
	 * every tab inactive.
	 */
	private int selectedIndex = -1;

	public TabLayout(boolean lighBackground, Context context) {
		super(context);
		this.lighBackground = lighBackground;
		init();
	}

	private void init() {
		setId(UniqueViewIdGenerator.getId());
		setLayoutParams(UiUtils.getParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Stretching all columns makes the tabs divide the row's full width among themselves.
		setStretchAllColumns(true);
		tableRow = new TableRow(getContext());
		addView(tableRow);
		if (lighBackground) {
			tableRow.setBackgroundColor(Color.WHITE);
		} else {
			tableRow.setBackgroundColor(android.R.drawable.screen_background_light);
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	private List<Tab> views = new ArrayList<Tab>();

	public void reset() {
		views.clear();
		tableRow.removeAllViews();
		selectedIndex = -1;
	}

	public int addTab(int drawable, Action action, Action longClickAction, boolean asButton) {
		// The Tab constructor appends itself to views, so views.size() - 1 is the new tab's index;
		// the third tab added returns 2. An inactive image of -1 means the tab has no separate
		// inactive drawable.
		tableRow.addView(new Tab(drawable, -1, action, longClickAction, asButton, getContext()), TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		return views.size() - 1;
	}

	public int addTab(int activedrawable, int inactivedrawable, Action action, Action longClickAction, boolean asButton) {
		tableRow.addView(new Tab(activedrawable, inactivedrawable, action, longClickAction, asButton, getContext()), TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		return views.size() - 1;
	}

	public int addTab(int drawable, Action action, Action longClickAction) {
		// Delegates with asButton false, so the tab takes part in selection.
		return addTab(drawable, -1, action, longClickAction, false);
	}

	public int addTab(int activedrawable, int inactivedrawable, Action action, Action longClickAction) {
		return addTab(activedrawable, inactivedrawable, action, longClickAction, false);
	}

	/**
	 * Tab.setEnabled only stores a flag. A disabled tab is not selected on click, but it still
	 * runs its action.
	 */
	public void setTabStatus(int index, boolean enabled, Action onClick) {
		if (index < views.size()) {
			views.get(index).setEnabled(enabled);
			views.get(index).setAction(onClick);
		}
	}

	/**
	 * Selecting the current index again does nothing. Otherwise every tab is told whether it is
	 * the chosen one, so exactly one in-range tab shows as active.
	 */
	public void setSelected(int index) {
		if (selectedIndex != index) {
			if (index < views.size()) {
				selectedIndex = index;
				for (int i = 0; i < views.size(); i++) {
					views.get(i).setActive(index == i);
				}
			}
		}
	}

	/**
	 * A single image tab whose images are drawable resource ids, where -1 means none.
	 */
	private class Tab extends FrameLayout {

		private int activeImage = -1;
		private int inactiveImage = -1;
		private boolean enabled = true;

		private boolean asButton;
		private Action action;
		private Action longClickAction;
		private ImageView imageView;

		Tab(int activeImage, int inactiveImage, Action action, Action longClickAction, boolean asButton, Context context) {
			super(context);
			this.action = action;
			this.longClickAction = longClickAction;
			this.asButton = asButton;
			setPadding(1, 1, 1, 0);
			this.activeImage = activeImage;
			this.inactiveImage = inactiveImage;
			imageView = new ImageView(getContext());
			imageView.setPadding(0, 2, 0, 4);
			// Registering here is what makes addTab's views.size() - 1 equal the new tab's index;
			// the index is captured for the click listener.
			views.add(this);
			final int index = views.size() - 1;
			imageView.setImageResource(activeImage);
			imageView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The fields are read through Tab.this at click time, so later setEnabled and
					// setAction calls take effect without re-registering listeners.
					if (!Tab.this.asButton && Tab.this.enabled) {
						TabLayout.this.setSelected(index);
					}
					if (Tab.this.action != null) {
						Tab.this.action.doIt();
					}
				}
			});
			imageView.setOnLongClickListener(new OnLongClickListener() {

				public boolean onLongClick(View v) {
					// Returning true consumes the long press. With no long-click action the press
					// is not consumed.
					boolean result = false;
					if (Tab.this.longClickAction != null) {
						Tab.this.longClickAction.doIt();
						result = true;
					}
					return result;
				}
			});
			addView(imageView, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			super.setBackgroundResource(android.R.color.transparent);
			// Every tab starts out inactive; only setSelected makes one active.
			setActive(false);
		}

		/**
		 * Button tabs always show at full opacity. A normal tab turning inactive switches to its
		 * inactive image, or, if it has none (-1), keeps its image with alpha dropped to 80 of
		 * 255. Turning active restores alpha 255 and the active image.
		 */
		public void setActive(boolean active) {
			if (asButton) {
				imageView.setBackgroundResource(android.R.color.transparent);
				imageView.setAlpha(255);
			} else if (active) {
				imageView.setAlpha(255);
				imageView.setImageResource(activeImage);
			} else {
				if (inactiveImage == -1) {
					imageView.setAlpha(80);
				} else {
					imageView.setImageResource(inactiveImage);
				}
			}
		}

		@Override
		public void setEnabled(boolean e) {
			enabled = e;
		}

		public void setAction(Action action) {
			this.action = action;
		}

		public void setLongClickAction(Action action) {
			longClickAction = action;
		}
	}

	/**
	 * Hiding a tab changes neither the indexes nor the selection.
	 */
	public void setTabVisibility(int index, int visiblity) {
		if (index < views.size()) {
			views.get(index).setVisibility(visiblity);
		}
	}
}
