/*
 * Builds a scrollable settings screen for one group id of a Preferences object. UiUtils supplies
 * the annotated fields, the sub-group entries and the menu actions, and each becomes a row in one
 * vertical LinearLayout. Group rows and field rows are paired by index with a ReadOnlyRule, and a
 * shared callback sets a row to GONE while its rule reports read-only and to VISIBLE otherwise.
 * Editing a field runs that callback; when reloadOnChange is set, it first runs every refresh
 * action gathered from the field views. Menu action rows have no rule, so this code never hides
 * them.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valralor.mobitrip.preferences.Preferences;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.metamodel.ConfigurationAction;
import com.valralor.mobitrip.ui.metamodel.ConfigurationGroup;
import com.valralor.mobitrip.ui.metamodel.ConfigurationItem;
import com.valralor.mobitrip.ui.metamodel.EmptyReadOnlyRule;
import com.valralor.mobitrip.ui.metamodel.ReadOnlyRule;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationView extends ScrollView {

	private Context context;
	private List<Field> fields;
	private List<ConfigurationGroup> groups;
	private List<ConfigurationAction> menuActions;
	private final Preferences mapPreferences;
	private LinearLayout linearLayout;
	private int groupId;
	private ActionSingle<View> groupSelectAction;

	/**
	 * Refresh callbacks returned by the field views, kept in insertion order; reload() runs them.
	 */
	private List<Action> reloadActions;
	private boolean reloadOnChange;
	/**
	 * Controls only the separators after field rows; the top separator and those after group and
	 * action rows are always added.
	 */
	private boolean addSeparators;

	public ConfigurationView(Preferences mapPreferences,
			ActionSingle<View> groupSelectAction, boolean addSeparators, boolean reloadOnChange,
			int groupId, Context context) {
		super(context);
		this.context = context;
		this.mapPreferences = mapPreferences;
		this.groupId = groupId;
		this.groupSelectAction = groupSelectAction;
		this.addSeparators = addSeparators;
		this.reloadOnChange = reloadOnChange;
		this.reloadActions = new ArrayList<Action>();
		init();
	}

	/**
	 * Runs each collected refresh action and skips nulls, so every field view can re-read its
	 * value after another setting changed.
	 */
	public void reload() {
		for (Action action : reloadActions) {
			if (action != null) {
				action.doIt();
			}
		}
	}

	private void init() {
		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		fields = UiUtils.getFieldsWithItems(mapPreferences, groupId);
		groups = UiUtils.getConfigurationGroups(mapPreferences, groupId);
		menuActions = UiUtils.getConfigurationActions(mapPreferences, groupId);

		// components and rules must have the same indexes so used another lists
		final List<View> listView = new ArrayList<View>();
		final List<ReadOnlyRule> listRules = new ArrayList<ReadOnlyRule>();

		// Walks the two parallel lists. A null rule, a null view or an EmptyReadOnlyRule leaves
		// that row's visibility as it is. Rules are re-evaluated against mapPreferences on every
		// call, so changing one setting can hide or reveal other rows.
		Action onChangeReadOnlyAction = new Action() {

			@Override
			public void doIt() {
				for (int i = 0; i < listRules.size(); i++) {
					if (listRules.get(i) != null && listView.get(i) != null) {
						// don't touch when empty rule
						if (!EmptyReadOnlyRule.class.isInstance(listRules.get(i))) {
							listView.get(i).setVisibility(listRules.get(i).isReadOnly(mapPreferences) ? GONE : VISIBLE);
						}
					}
				}
			}
		};
		
		// Wraps reload() so it can be handed to the field views as a plain Action.
		Action onChangeReloadAction = new Action() {
			
			@Override
			public void doIt() {
				reload();
			}
		};

		// separator before all the view components
		linearLayout.addView(UiUtils.getSeparator(context), UiUtils.getParams(LayoutParams.FILL_PARENT, 1));

		// add group views
		for (ConfigurationGroup group : groups) {
			View view = getGroupView(group);
			ReadOnlyRule readOnlyAction = UiUtils.getReadOnlyAction(group);
			linearLayout.addView(view);
			// separator for group views
			linearLayout.addView(UiUtils.getSeparator(context), UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
			// add components and rules respectively
			listView.add(view);
			listRules.add(readOnlyAction);
		}

		// add field views
		for (Field field : fields) {
			// The second element of the pair is the view's own refresh action; only non-null ones
			// are kept for reload().
			Pair<View, Action> itemPair = getItemView(field, onChangeReadOnlyAction, onChangeReloadAction);
			View view = itemPair.first;
			if (itemPair.second != null) {
				reloadActions.add(itemPair.second);
			}
			ReadOnlyRule readOnlyAction = getReadOnlyAction(field);
			linearLayout.addView(view);
			if (addSeparators == true) {
				// separator for field components
				linearLayout.addView(UiUtils.getSeparator(context), UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
			}
			// add components and rules respectively
			listView.add(view);
			listRules.add(readOnlyAction);
		}

		// add action views
		for (ConfigurationAction menuAction : menuActions) {
			View view = UiUtils.getConfigurationActionView(menuAction, mapPreferences, context);
			linearLayout.addView(view);
			// separator for action views
			linearLayout.addView(UiUtils.getSeparator(context), UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
		}

		// set initially visibility
		onChangeReadOnlyAction.doIt();
		
		// The layout is attached only after all rows exist and their first visibility has been
		// applied.
		addView(linearLayout);
	}

	/**
	 * With reloadOnChange, a field change first runs every refresh action and then re-applies the
	 * read-only rules, in that order. Each item view is tagged with the ConfigurationItem class
	 * object itself, while group views carry their group instance, so the two kinds of rows get
	 * different tags.
	 */
	private Pair<View, Action> getItemView(Field field, final Action onChangeReadOnlyAction, final Action onChangeRealoadAction) {
		ConfigurationItem item = field.getAnnotation(ConfigurationItem.class);
		Pair<View, Action> ret;
		if (reloadOnChange) {
			ret = UiUtils.getConfigurationItemView(item, field, mapPreferences, new Action() {
				@Override
				public void doIt() {
					onChangeRealoadAction.doIt();
					onChangeReadOnlyAction.doIt();
				}
			}, mapPreferences, context);
		} else {
			ret = UiUtils.getConfigurationItemView(item, field, mapPreferences, onChangeReadOnlyAction, mapPreferences, context);
		}
		ret.first.setTag(ConfigurationItem.class);
		return ret;
	}

	/**
	 * Reads the field's ConfigurationItem annotation and lets UiUtils turn it into a rule.
	 */
	private ReadOnlyRule getReadOnlyAction(Field field) {
		ConfigurationItem item = field.getAnnotation(ConfigurationItem.class);
		return UiUtils.getReadOnlyAction(item);
	}

	/**
	 * Group rows receive groupSelectAction, so selecting a group is handled by the caller; the
	 * group object is stored as the row's tag.
	 */
	private View getGroupView(ConfigurationGroup group) {
		View view = UiUtils.getConfigurationGroupView(group, groupSelectAction, mapPreferences, context);
		view.setTag(group);
		return view;
	}
}
