/*
 * Shows a dialog that lists storage locations and hands the chosen location's path to a callback,
 * then closes. When a chooser dialog is supplied and the caller asks for it, a footer row opens
 * that chooser instead of picking from the list. show() refills the shared pathsDes list, and the
 * inner adapter and the click listener both read that list. The dialog field is assigned only at
 * the end of show(), and both handlers use it to dismiss.
 */
package com.valralor.mobitrip.filesstructure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.List;

public class SdCardListDialog {

    private Context context = null;

    /**
     * Optional. When it is null, show() never adds the advanced footer row.
     */
    private DirChooserDialog chooserDialog = null;

    /**
     * Handlers dismiss through this field, which works because a tap can only happen after
     * builder.show() has assigned it.
     */
    private Dialog dialog = null;

    /**
     * Refilled in place on each show(), so the adapter and listener, which read it lazily, always
     * see the current entries.
     */
    private List<SDCardStructure> pathsDes = new ArrayList<SDCardStructure>();

    public SdCardListDialog(Context context) {
        // With no chooser, the advanced footer can never appear.
        this(null, context);
    }

    public SdCardListDialog(DirChooserDialog chooserDialog, Context context) {
        super();
        this.context = context;
        this.chooserDialog = chooserDialog;
    }

    /**
     * showAdvanced makes rows show the raw path rather than the label; showAdvancedButton adds the
     * chooser footer, but only if a chooser exists.
     */
    public void show(List<SDCardStructure> sdCardStructures, final ActionSingle<String> choosenPath, boolean showAdvanced,
            boolean showAdvancedButton) {
        ListView listView = new ListView(context);
        if (showAdvancedButton && chooserDialog != null) {
            View chooseLocation = UiUtils.getRightSmallActionLayout(
                    context.getResources().getDrawable(R.drawable.chooselocation),
                    context.getString(R.string.data_location_move_choose_dir_advanced),
                    new Action() {
                        @Override
                        public void doIt() {
                            // Opens the chooser and closes this list, so the two dialogs never
                            // stay stacked.
                            chooserDialog.show();
                            dialog.dismiss();
                        }
                    }, true, false, false, context);
            chooseLocation.setPadding(4, 4, 4, 4);
            listView.addFooterView(chooseLocation);
        }
        listView.setAdapter(new SdCardStrcutureAdapter(showAdvanced));
        // Clearing first stops repeated show() calls from piling up entries from earlier calls.
        pathsDes.clear();
        pathsDes.addAll(sdCardStructures);
        // A footer tap also reaches this listener; pos then equals pathsDes.size() and is
        // skipped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long position) {
                // A null row view is also ignored, so the callback only fires for a real list
                // entry.
                if (view != null && pos < pathsDes.size()) {
                    choosenPath.doIt(pathsDes.get(pos).getPath());
                    dialog.dismiss();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.data_location_move_create_sd_cards_title);
        builder.setView(listView);
        // builder.show() creates and displays the dialog in one step and returns it for later
        // dismissal.
        dialog = builder.show();
    }

    /**
     * Yields one row per pathsDes entry and uses the position as the row id.
     */
    private class SdCardStrcutureAdapter extends BaseAdapter {

        private boolean advanced = false;

        public SdCardStrcutureAdapter(boolean advanced) {
            super();
            this.advanced = advanced;
        }

        @Override
        public int getCount() {
            return pathsDes.size();
        }

        @Override
        public Object getItem(int pos) {
            return pathsDes.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup vg) {
            UIActionView actionView = null;
            SDCardStructure pathDes = pathsDes.get(pos);
            // Builds a row only when none is recycled; a recycled view is cast to UIActionView,
            // because every row comes from this method.
            if (v == null) {
                actionView = UiUtils.getConfigurationActionView(context);
                actionView.setIcon(context.getResources().getDrawable(R.drawable.sdcard));
            } else {
                actionView = (UIActionView) v;
            }
            actionView.setIcon(context.getResources().getDrawable(R.drawable.sdcard));
            // For example, in advanced mode the row title is the path itself; otherwise it is the
            // label resolved with the context.
            actionView.setTitle(advanced ? pathDes.getPath() : pathDes.getLabel(context));
            actionView.setDesc(pathDes.getSizeString(context));
            return actionView;
        }

    }

}
