/*
 * Shows a program in a dark untitled dialog that holds a single action view. The view is built
 * empty when the dialog is created. updateProgram fills in its icon, its title and a fixed
 * map-only description, and show displays the dialog.
 */
package com.valralor.mobitrip.info;

import android.app.Dialog;
import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;

public class MapProgramDialog
{
    private Dialog dialog;
    private UIActionView actionView;
    private Context context;

    public MapProgramDialog(Context context)
    {
        this.context = context;
        dialog = new Dialog(context, R.style.NoTitleDialogDark);
        init();
    }

    private void init()
    {

        actionView = UiUtils.getConfigurationActionView(context.getResources().getDrawable(R.drawable.transparent),
                "", "", null, context);
        actionView.setPadding(0, 0, 10, 0);
        dialog.setContentView(actionView);
    }

    public void show()
    {
        dialog.show();
    }

    public boolean updateProgram(Program program)
    {
        // A program without location details is refused: false is returned and the view keeps its
        // previous content.
        if (program == null || program.getLocationDetails() == null)
        {
            return false;
        }

        actionView.setIcon(program.getDrawable());
        actionView.setTitle(program.getTitle());
        actionView.setDesc(context.getString(R.string.place_mode_map_only));
        return true;
    }
}
