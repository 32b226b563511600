/*
 * A bar that shows the current program: an image button on the left, a mode image button on the
 * right, and two centred lines of text between them. updateProgramMode rebuilds all of it from the
 * active place mode and zoom in mobiTripContext, and onLayout makes the first call. The fields
 * currentProgram, currentZoom and wasPanelUpdatedWithProgramOnly remember the inputs of the last
 * rebuild, so a call with unchanged inputs does nothing. Both buttons share one click listener. It
 * posts to the property handler and fires either the control-mode-list action or the main action,
 * depending on the current program's id.
 */
package com.valralor.mobitrip.ui.panels;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Objects;

public class ProgramPanel extends RelativeLayout {
    /**
     * Zoom used in the last rebuild, compared with the context zoom to detect a change; it starts
     * at 0 before any rebuild.
     */
    private int currentZoom = 0;
    private AdvancedImageButton modeButton;

    private AdvancedImageButton programButton;
    /**
     * Set on the first onLayout so that the initial update runs only once.
     */
    private boolean loaded = false;

    /**
     * Tells whenever panel was updated only with program (without mode)
     */
    private boolean wasPanelUpdatedWithProgramOnly = false;

    /**
     * Mobitrip context
     */
    private MobiTripContext mobiTripContext;

    /**
     * Program mode
     */
    private ProgramMode currentProgram;

    /**
     * Upper line, holding the main title.
     */
    private TextView textView;

    /**
     * Lower line, holding the mode type title; it is hidden in full program mode.
     */
    private TextView textViewBelow;

    /**
     * Creates program panel
     *
     * @param mobiTripContext mobitrip context
     * @param context         application context
     */
    public ProgramPanel(final MobiTripContext mobiTripContext, final Context context) {
        super(context);
        this.mobiTripContext = mobiTripContext;

        init();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (!loaded) {
            loaded = true;
            updateProgramMode(mobiTripContext.getOpenedView() != MobiTripActivity.OpenedView.MODES_LIST);
        }
    }

    private void init() {
        textView = new TextView(getContext());
        // The id is needed because textViewBelow is placed BELOW this view by id; textViewBelow
        // gets no id since no rule refers to it.
        textView.setId(UniqueViewIdGenerator.getId());
        textView.setTextAppearance(getContext(), UiUtils.isXLarge() ? android.R.style.TextAppearance_Large_Inverse
                : android.R.style.TextAppearance_Medium_Inverse);
        textView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        textViewBelow = new TextView(getContext());
        textViewBelow.setTextAppearance(getContext(), UiUtils.isXLarge() ? android.R.style.TextAppearance_Medium_Inverse
                : android.R.style.TextAppearance_Small_Inverse);
        textViewBelow.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));
        textViewBelow.setGravity(Gravity.CENTER_HORIZONTAL);

        final RelativeLayout layout = new RelativeLayout(getContext());

        final LayoutParams firstTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        firstTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        firstTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(textView, firstTextParams);

        final LayoutParams secondTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secondTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        secondTextParams.addRule(RelativeLayout.BELOW, textView.getId());
        layout.addView(textViewBelow, secondTextParams);

        final LayoutParams mainLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mainLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mainLayoutParams.addRule(RelativeLayout.BELOW, textView.getId());

        programButton = new AdvancedImageButton(R.string.help_program_mode_title, R.string.help_program_mode_description,
                getContext());
        // Both buttons start invisible; updateProgramMode makes them visible once it has an image
        // for them.
        programButton.setVisibility(INVISIBLE);

        // The id is required by the RIGHT_OF rule that places the text block.
        programButton.setId(UniqueViewIdGenerator.getId());
        final LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        programButton.setOnClickListener(onClickListener);
        addView(programButton, params1);

        modeButton = new AdvancedImageButton(R.string.help_program_mode_title, R.string.help_program_mode_description,
                getContext());
        modeButton.setVisibility(INVISIBLE);
        modeButton.setId(UniqueViewIdGenerator.getId());
        final LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        modeButton.setOnClickListener(onClickListener);
        addView(modeButton, params2);

        final LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The text block is kept between the two buttons, so both buttons need ids before these
        // rules are added.
        params3.addRule(RelativeLayout.RIGHT_OF, programButton.getId());
        params3.addRule(RelativeLayout.LEFT_OF, modeButton.getId());

        addView(layout, params3);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(final View arg0) {
            // The action is posted to the handler rather than fired inline, so it runs after this
            // click returns.
            MobiTripActivity.getPropertyHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A null program, or a program whose id equals "common" ignoring case, goes to
                    // the main view; any other program opens the control mode list.
                    if (currentProgram != null && !currentProgram.getProgramId().equalsIgnoreCase("common")) {
                        mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST);
                    } else {
                        mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAIN);
                    }
                }
            });
        }
    };

    /**
     * Get current program
     *
     * @return current program mode
     */
    public ProgramMode getCurrentProgram() {
        return currentProgram;
    }

    /**
     * Update program and program mode
     *
     * @param fullProgramMode when set to true program mode will be not displayed
     */
    public void updateProgramMode(final boolean fullProgramMode) {
        // A rebuild happens only if the active place mode differs from the cached one, the zoom
        // changed, or the full/program-only flag flipped.
        if (!Objects.eq(mobiTripContext.getActivePlaceMode(), currentProgram)
                || currentZoom != mobiTripContext.getZoomValue() || wasPanelUpdatedWithProgramOnly != fullProgramMode) {
            wasPanelUpdatedWithProgramOnly = fullProgramMode;
            currentProgram = mobiTripContext.getActivePlaceMode();
            currentZoom = mobiTripContext.getZoomValue();
            if (currentProgram == null) {
                // With no active place mode, the map-and-favorite program is used as the fallback.
                currentProgram = ProgramMode.getMapAndFaviroteProgramMode(mobiTripContext, getContext());
            }
            BitmapDrawable d;
            // Icons are scaled to the action bar height minus 5, e.g. a bar of 48 gives 43.
            final int height = UiUtils.getActionBarHeight() - 5;
            // At zoom 8 or less, outside the modes list, the map-and-favorite icon and title are
            // shown whatever the active program is, and the active program's mode title goes
            // below. At zoom 9 the active program's own drawable is used instead.
            if (mobiTripContext.getZoomValue() <= 8
                    && mobiTripContext.getOpenedView() != MobiTripActivity.OpenedView.MODES_LIST) {
                d = (BitmapDrawable) UiUtils.getScaleDrawableByHeight(
                        ProgramMode.getMapAndFaviroteProgramMode(mobiTripContext, getContext()).getProgramDrawable(), height);
                textView.setText(ProgramModeType.MAP_AND_FAVORITE.getTitle());
                textViewBelow.setText(currentProgram.getProgramModeType().getTitle(getContext()));
            } else {
                d = (BitmapDrawable) UiUtils.getScaleDrawableByHeight(currentProgram.getProgramDrawable(), height);
                // A map-and-favorite program shown with its mode displays only its mode type title
                // and leaves the lower line empty.
                if (currentProgram.getProgramModeType() == ProgramModeType.MAP_AND_FAVORITE
                        && !fullProgramMode) {
                    textView.setText(currentProgram.getProgramModeType().getTitle(getContext()));
                    textViewBelow.setText("");
                } else {
                    textView.setText(currentProgram.getProgramTitle());
                    textViewBelow.setText(currentProgram.getProgramModeType().getTitle(getContext()));
                }
            }

            // GONE rather than INVISIBLE, so the hidden lower line takes no space.
            textViewBelow.setVisibility(fullProgramMode ? GONE : VISIBLE);
            // With no scaled image, the program button is removed from the layout instead of
            // showing an empty button.
            if (d != null) {
                programButton.setImageDrawable(d, 1, 1);
                programButton.setVisibility(VISIBLE);
            } else {
                programButton.setImageDrawable(null);
                programButton.setVisibility(GONE);
            }

            final Drawable mode = currentProgram.getProgramModeType().getNormalImage(getContext());
            // The mode button appears only when the mode is displayed and the mode type has an
            // image. INVISIBLE keeps its space, so the text block keeps the same right edge.
            if (!fullProgramMode && mode != null) {
                modeButton.setImageDrawable(mode, 1, 1);
                modeButton.setVisibility(VISIBLE);
            } else {
                modeButton.setVisibility(INVISIBLE);
            }
        }
    }
}
