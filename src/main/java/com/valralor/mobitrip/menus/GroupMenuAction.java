/*
 * A menu group header whose equality, hash and sort order all come from groupId alone. It can key
 * a sorted map where lower ids come first, and two groups with the same id count as a single key.
 */
package com.valralor.mobitrip.menus;

import com.valralor.mobitrip.MobiTripActivity.OpenedView;

public class GroupMenuAction extends MenuAction implements
		Comparable<GroupMenuAction> {

	private int groupId;
	
	public GroupMenuAction(int groupId, int iconResId, int titleResId,
			Integer descriptionResId,OpenedView... activeView) {
		super(iconResId, titleResId, descriptionResId,activeView);
		this.groupId = groupId;
	}
	
	public int getGroupId() {
		return groupId;
	}

	@Override
	public int hashCode() {
		return groupId;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof GroupMenuAction) {
			GroupMenuAction other = (GroupMenuAction) o;
			result = other.groupId == this.groupId;
		}
		return result;
	}

	@Override
	public int compareTo(GroupMenuAction another) {

		// The result is negative when this group has the lower id; 10 against 20 gives -10.
		return this.groupId - another.groupId;
	}



}
