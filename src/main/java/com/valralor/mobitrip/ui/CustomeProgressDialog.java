/*
 * Wraps an AlertDialog around the doubleprogress layout, which holds a circular and a horizontal
 * ProgressBar, and forwards the title, cancel and show calls to that dialog. setStyle picks which
 * bar is visible. Progress and max always apply to the horizontal bar, even when the spinner style
 * hides it.
 */
package com.valralor.mobitrip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.R;

public class CustomeProgressDialog {
  public static final int SPINNER = 2;
  public static final int HORIZONTAL = 1;

  private Dialog dialog;

  private ProgressBar seekBarCircle;

  private ProgressBar seekBarProgress;

  public CustomeProgressDialog(int idIco, Context con) {
    RelativeLayout r1 = new RelativeLayout(con);

    LayoutInflater inflater = (LayoutInflater) con
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with r1 as the root attaches the layout to r1 and returns r1, so the lookups below
    // search under it.
    View inflripl = inflater.inflate(R.layout.doubleprogress, r1);

    seekBarCircle = (ProgressBar) inflripl.findViewById(R.id.circle);
    seekBarProgress = (ProgressBar) inflripl.findViewById(R.id.horizontal);

    AlertDialog.Builder alect = new AlertDialog.Builder(con);
    alect.setView(inflripl);
    alect.setIcon(idIco);

    dialog = alect.create();
  }

  public void dismiss() {
    dialog.dismiss();
  }

  public void setCancelable(boolean canBeCancel) {
    dialog.setCancelable(canBeCancel);
  }

  public void setTitle(CharSequence title) {
    dialog.setTitle(title);
  }

  public void setTitle(int idTitle) {
    dialog.setTitle(idTitle);
  }

  public void show() {
    dialog.show();
  }

  public final void incrementProgressBy(int diff) {
    seekBarProgress.incrementProgressBy(diff);
  }

  public void setMax(int max) {
    seekBarProgress.setMax(max);
  }

  public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
    dialog.setOnCancelListener(listener);
  }

  /**
   * Values other than HORIZONTAL and SPINNER leave visibility unchanged. INVISIBLE keeps the
   * hidden bar's space in the layout.
   */
  public void setStyle(int style) {

    switch (style) {
    case HORIZONTAL:
      seekBarCircle.setVisibility(View.INVISIBLE);
      seekBarProgress.setVisibility(View.VISIBLE);
      break;
    case SPINNER:
      seekBarCircle.setVisibility(View.VISIBLE);
      seekBarProgress.setVisibility(View.INVISIBLE);
      break;
    }

  }

}
