/*
 * Shows a yes/no question dialog on a balloon background with the hint dialog style. Both
 * constructors build the layout through init: a description text above a centred row holding a yes
 * and a no button. Each button runs its optional action, set by setPositiveAction or
 * setNegativeAction, and then dismisses, so the dialog closes even when no action was set. The
 * description is the welcome-hint question until setDescription replaces it.
 */
package com.valralor.mobitrip.hint;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.utils.Action;

public class HintStyleDialog extends Dialog {
    private Action yesAction;
    private Action noAction;
    private TextView text;
    private Button yes;
    private Button no;

    public HintStyleDialog(Context context) {
        super(context, R.style.hintRequestDialog);
        init(context);
    }

    public HintStyleDialog(int featureId, Context context) {
        super(context, R.style.hintRequestDialog);
        // The feature must be requested before init calls setContentView, so this call has to stay
        // ahead of init. For example, the left-icon setters only show an icon if FEATURE_LEFT_ICON
        // was requested here.
        requestWindowFeature(featureId);
        init(context);
    }

    public void setBackgroundDrawableResource(int resId) {
        getWindow().setBackgroundDrawableResource(resId);
    }
    
    public void setNegativeAction(Action action) {
        noAction = action;
    }
    
    public void setPositiveAction(Action action) {
        yesAction = action;
    }
    
    public final void setDescription(CharSequence text) {
        this.text.setText(text);
    }

    public final void setDescription(int resid) {
        text.setText(resid);
    }
    
    public void setImageResource(int resId) {
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);
    }
    
    public void setImageDrawable(Drawable drawable) {
        setFeatureDrawable(Window.FEATURE_LEFT_ICON, drawable);
    }
    
    /**
     * Exposes the no button as the anchor view; it is never null once a constructor has returned.
     */
    public View getAnchorView() {
        return no;
    }

    private void init(Context context) {
        // Back key and touches outside the dialog do not close it, so only the two buttons end it.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(R.drawable.balloon_center);
        
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        
        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setGravity(Gravity.CENTER);
        
        yes = new Button(context);
        yes.setMinimumWidth(80);
        yes.setText(R.string.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The action runs before dismiss, so it executes while the dialog is still
                // showing.
                if (yesAction != null) {
                    yesAction.doIt();
                }
                dismiss();
            }
        });

        no = new Button(context);
        no.setMinimumWidth(80);
        no.setText(R.string.no);
        no.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                if (noAction != null) {
                    noAction.doIt();
                }
                dismiss();
            }
        });

        bottomLayout.setPadding(0, 8, 0, 0);
        bottomLayout.addView(yes, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomLayout.addView(no, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        text = new TextView(context);
        text.setText(R.string.welcome_hint_question);
        text.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
        layout.addView(text);
        layout.addView(bottomLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Both dimensions wrap their content, so the dialog is sized to the text and the button
        // row.
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setContentView(layout, layoutParams);
    }
}
