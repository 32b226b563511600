/*
 * Shows one row per program-to-maps assignment from a MapsStructure, plus a footer row that
 * triggers removing all maps. updateList must be called to fill the rows and supply the two
 * callbacks; until then the list is empty and clicks do nothing. A row click passes its assignment
 * to the remove callback only when that program owns exclusive files; otherwise a hint is shown.
 */
package com.valralor.mobitrip.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.List;

/**
 * Specifies list of map to uninstall.
 */
public class MapUninstallListView extends ListView {
    /**
     * Backing rows for the adapter; updateList replaces its contents in place, so the adapter
     * always reads this same list.
     */
    private List<MapsToProgramAssigement> list = new ArrayList<MapsToProgramAssigement>();
    private ActionSingle<MapsToProgramAssigement> removeAction;
    private Action removeAllAction;
    private final ListAdapter adapter = new ListAdapter();
    /**
     * Field initializers run after the ListView super constructor, so getContext() is already
     * valid here. The callback reads removeAllAction at click time, so a later updateList changes
     * what it runs.
     */
    private UIActionView removeAllMapsActionView = UiUtils.getConfigurationActionView(
            R.drawable.delmaps, R.string.map_remove_all_title, new Action() {
                public void doIt() {
                    if (removeAllAction != null) {
                        removeAllAction.doIt();
                    }
                }
            }, getContext());

    /**
     * Creates view
     */
    public MapUninstallListView(Context ctx) {
        super(ctx);
        removeAllMapsActionView.setPadding(10, 0, 0, 0);
        // The footer is added before setAdapter, an order that older Android ListView versions
        // require.
        this.addFooterView(removeAllMapsActionView);
        setAdapter(adapter);
    }

    /**
     * Updates map list
     * 
     * @param structure
     *            selected map structure
     * @param removeAction
     *            remove action
     * @param removeAllAction
     *            remove all action
     */
    public void updateList(MapsStructure structure, ActionSingle<MapsToProgramAssigement> removeAction, Action removeAllAction) {
        this.list.clear();
        this.list.addAll(structure.getAll());
        this.removeAction = removeAction;
        this.removeAllAction = removeAllAction;
        // The footer shows the total size of all cached map files, each counted once even when
        // several programs share it.
        this.removeAllMapsActionView.setDesc(structure.getMapSizeString(getContext()));
        adapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MapUninstallListView.this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return MapUninstallListView.this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final MapsToProgramAssigement structure = MapUninstallListView.this.list.get(position);
            // Reuses the recycled row when one is given; this adapter only ever produces
            // UIActionView rows, so the cast holds.
            UIActionView item = view == null ? UiUtils.getConfigurationActionView(getContext())
                    : (UIActionView) view;
            // Programs with no exclusive files get a monochrome icon, which marks rows whose
            // removal would free nothing.
            item.setIcon(structure.getExclusiveFilesNumber() > 0 ? structure.getProgram().getDrawable()
                    : UiUtils.reduceToMonochrome(structure.getProgram().getDrawable()));
            item.setTitle(structure.getProgram().getTitle());
            item.setAction(new Action() {
                public void doIt() {
                    // Removing is allowed only when at least one file belongs to this program
                    // alone; shared files are kept.
                    if (structure.getExclusiveFilesNumber() > 0) {
                        if (removeAction != null) {
                            removeAction.doIt(structure);
                        }
                    } else {
                        UiUtils.showHintMessage(getContext(),
                                new int[] { R.string.data_map_uninstall_no_exclusive_maps_to_remove });
                    }
                }
            });
            item.setDesc(structure.getMapSizeString(getContext()));
            return item;
        }

    }
}
