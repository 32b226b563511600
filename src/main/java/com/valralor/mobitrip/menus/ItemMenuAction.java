/*
 * A menu entry tied to a group, carrying the action id that is fired when the entry is picked. It
 * is equal to, hashed and ordered by the pair of its group id and item id. The group must be
 * non-null, because the group id is always read through it.
 */
package com.valralor.mobitrip.menus;

import com.valralor.mobitrip.MobiTripActivity.OpenedView;

public class ItemMenuAction extends MenuAction implements
		Comparable<ItemMenuAction> {

	private int actionId;
	private GroupMenuAction groupMenu;
	private int itemId;
	
	public ItemMenuAction(int itemId, GroupMenuAction groupMenu, int actionId,
			int iconResId, int titleResId, Integer descriptionResId,OpenedView... activeView) {
		super(iconResId, titleResId, descriptionResId,activeView);
		this.actionId = actionId;
		this.groupMenu = groupMenu;
		this.itemId = itemId;
	}

	public int getActionId() {
		return actionId;
	}

	public int getItemId() {
		return itemId;
	}

	public int getGroupId() {
		return groupMenu.getGroupId();
	}

	@Override
	public int hashCode() {
		// Group 20 with item 10 gives 210.
		return (groupMenu.getGroupId() * 10) + itemId;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof ItemMenuAction) {
			ItemMenuAction other = (ItemMenuAction) o;
			result = other.itemId == this.itemId && other.getGroupId() == getGroupId();
		}
		return result;
	}

	@Override
	public int compareTo(ItemMenuAction another) {
	
		// Items are ordered by group id first, and by item id only within the same group, so group
		// 10 item 20 sorts before group 20 item 1.
		return getGroupId() == another.getGroupId() ?
				getItemId() - another.getItemId() : 
				getGroupId() - another.getGroupId();
	}
}
