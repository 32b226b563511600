/*
 * Shows a start time and an optional end time as text next to a calendar button, and lets the user
 * pick a new date through a DatePickerDialog. setTime stores both times and calls update(), which
 * formats them in GMT with a short, full or hour-only pattern chosen from the small flag, the day
 * of month and the minute and second fields. A picked date is not displayed by the control itself;
 * it only goes to the optional dateAction callback, so the caller has to call setTime to show it.
 * bigIcon selects the large icon and a layout that puts the end time under the start time instead
 * of one row.
 */
package com.valralor.mobitrip.ui.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerControl extends RelativeLayout {
    /**
     * One GMT calendar shared by both static helpers across all instances; each call overwrites
     * its time.
     */
    private static Calendar staticCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private TextView fromTimeTextView;
    private TextView toTimeTextView;
    private ActionDrawable action;
    private AdvancedImageButton imageButton;
    private Long fromTime = null;
    private Long toTime = null;
    /**
     * Cleared by setEditable; while it is false the calendar action does nothing.
     */
    private boolean editable = true;
    private boolean small = true;
    private boolean bigIcon = false;
    /**
     * Per-instance GMT calendars used for the day-of-month checks and for the dialog's starting
     * date; the picker callback also changes fromCalendar.
     */
    private Calendar fromCalendar;
    private Calendar toCalendar;
    private DateFormat fullFormat;
    private DateFormat shortFormat;
    private DateFormat hourFormat;
    private boolean lightBackground = false;
    private ActionSingle<Long> dateAction;

    public DatePickerControl(boolean small, boolean bigIcon, boolean lightBackground, Context context) {
        this(null, small, bigIcon, lightBackground, context);
    }

    /**
     * Without a callback, init() makes the control and its button non-clickable until setEditable
     * or setEnabled changes that.
     */
    public DatePickerControl(ActionSingle<Long> dateSelectedAction, boolean small, boolean bigIcon,
            boolean lightBackground, Context context) {
        super(context);
        this.small = small;
        this.bigIcon = bigIcon;
        this.dateAction = dateSelectedAction;
        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        fromCalendar.setTimeZone(tz);
        toCalendar.setTimeZone(tz);
        // All three formats use GMT, like the calendars, so the shown text and the day-of-month
        // checks agree.
        fullFormat = new SimpleDateFormat(UiUtils.getEventDetailDateFormat());
        fullFormat.setTimeZone(tz);
        shortFormat = new SimpleDateFormat(UiUtils.getEventSearchDateFormat());
        shortFormat.setTimeZone(tz);
        hourFormat = new SimpleDateFormat(UiUtils.getHourDateFormat());
        hourFormat.setTimeZone(tz);
        this.lightBackground = lightBackground;
        init();
    }

    private void init() {
        setGravity(Gravity.BOTTOM);
        
        action = new ActionDrawable(bigIcon ? getContext().getResources().getDrawable(R.drawable.calendaricon) : getContext()
                .getResources().getDrawable(R.drawable.smallcalendar)) {

            @Override
            public void doIt() {
                if (editable) {
                    // The dialog opens on fromTime, or on the current time when none is set, read
                    // in GMT.
                    long l = fromTime != null ? fromTime : System.currentTimeMillis();
                    fromCalendar.setTimeInMillis(l);
                    // Captured as the full millisecond value, with hour and minute included.
                    final long initTime = fromCalendar.getTimeInMillis();
                    DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Sets the date, hour 0 and minute 0 but keeps the seconds and
                            // milliseconds of the starting time. The callback fires only when the
                            // result differs from initTime. Example: if fromTime is 14:30 GMT,
                            // picking the same day gives 00:30… no, it gives 00:00 of that day,
                            // which differs, so the callback still fires. It stays silent only
                            // when the start was already at 00:00 of the picked day.
                            fromCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);
                            if (dateAction != null && fromCalendar.getTimeInMillis() != (initTime)) {
                                dateAction.doIt(fromCalendar.getTimeInMillis());
                            }
                        }
                    }, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            }
        };

        imageButton = new AdvancedImageButton(action, getContext());
        imageButton.setId(UniqueViewIdGenerator.getId());
        fromTimeTextView = new TextView(getContext());
        fromTimeTextView.setId(UniqueViewIdGenerator.getId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With bigIcon, the start time is top-left, the end time is below it and the button is to
        // the right of the start time. Otherwise all three sit in one vertically centered row:
        // start, end, button.
        if (bigIcon) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        addView(fromTimeTextView, params);

        toTimeTextView = new TextView(getContext());
        toTimeTextView.setId(UniqueViewIdGenerator.getId());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bigIcon) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.BELOW, fromTimeTextView.getId());
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.RIGHT_OF, fromTimeTextView.getId());
        }
        addView(toTimeTextView, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bigIcon) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.RIGHT_OF, fromTimeTextView.getId());
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.RIGHT_OF, toTimeTextView.getId());
        }
        addView(imageButton, params);
        imageButton.setClickable(dateAction != null);
        imageButton.setPadding(3, 0, 0, 0);

        setClickable(dateAction != null);

        if (lightBackground) {
            fromTimeTextView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));
            toTimeTextView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));
        }
    }

    public void setOnCalendarClickAction(Action onCalendarClickAction) {
        imageButton.setOnClick(onCalendarClickAction);
    }

    /**
     * Rebuilds both labels from fromTime and toTime; setTime calls it after every change.
     */
    private void update() {

        if (fromTime == null) {
            fromTimeTextView.setText(" - ");
        } else {
            fromCalendar.setTimeInMillis(fromTime);
            Date date = new Date(fromTime);
            // Uses the short pattern when small is set or the start's second or minute field
            // equals 1, and the full pattern otherwise.
            if (small || fromCalendar.get(Calendar.SECOND) == 1 || fromCalendar.get(Calendar.MINUTE) == 1) {
                fromTimeTextView.setText(shortFormat.format(date));
            } else {
                fromTimeTextView.setText(fullFormat.format(date));
            }
        }

        if (toTime == null) {
            toTimeTextView.setVisibility(INVISIBLE);
            toTimeTextView.setText("");
        } else {
            toTimeTextView.setVisibility(VISIBLE);
            toCalendar.setTimeInMillis(toTime);
            Date date = new Date(toTime);
            // With bigIcon the end time sits on its own line, so it gets no " - " prefix.
            String pause = bigIcon ? "" : " - ";
            // When not small and the end is not a full-day value, a different day of month gives
            // the full pattern and the same day gives the hour only. For example, 10:00 to 12:00
            // on one day shows the end as the hour pattern. Otherwise the end is shown in the
            // short pattern only on a different day of month, and left blank on the same day.
            if (!small && !isThatFullDay(toTime)) {
                if (fromCalendar.get(Calendar.DAY_OF_MONTH) != toCalendar.get(Calendar.DAY_OF_MONTH)) {
                    toTimeTextView.setText(pause + fullFormat.format(date));
                } else {
                    toTimeTextView.setText(pause + hourFormat.format(date));
                }
            } else {
                if (fromCalendar.get(Calendar.DAY_OF_MONTH) != toCalendar.get(Calendar.DAY_OF_MONTH)) {
                    toTimeTextView.setText(pause + shortFormat.format(date));
                } else {
                    toTimeTextView.setText("");
                }
            }

        }
    }

    /**
     * Compares only the GMT day-of-month numbers, so the 3rd of two different months returns true.
     */
    public static boolean isThatTheSameDay(long time1, long time2) {
        staticCalendar.setTimeInMillis(time1);
        int time1DayOfMonth = staticCalendar.get(Calendar.DAY_OF_MONTH);
        staticCalendar.setTimeInMillis(time2);
        int time2DayOfMonth = staticCalendar.get(Calendar.DAY_OF_MONTH);
        return time1DayOfMonth == time2DayOfMonth;
    }

    /**
     * True when the GMT minute or second field is 59; for example, 23:59:00 and 10:15:59 both
     * count.
     */
    public static boolean isThatFullDay(long time) {
        staticCalendar.setTimeInMillis(time);
        return staticCalendar.get(Calendar.MINUTE) == 59 || staticCalendar.get(Calendar.SECOND) == 59;
    }

    public void setTime(Long fromTime) {
        setTime(fromTime, null);
    }

    public void setTime(Long fromTime, Long toTime) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.update();
    }

    public long getFromTime() {
        return fromTime;
    }

    public Long getToTime() {
        return toTime;
    }

    /**
     * Disabling also stops editing and disables the button. Enabling makes the control and the
     * button clickable and focusable again, even when no dateAction was given.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setEditable(enabled);
        imageButton.setEnabled(enabled);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setClickable(editable);
        setFocusable(editable);
        imageButton.setClickable(editable);
        imageButton.setFocusable(editable);
    }

    /**
     * The title and hint resource ids are passed straight to the calendar button.
     */
    public void setTitleId(Integer titleId) {
        imageButton.setTitleId(titleId);
    }

    public void setHint(Integer hintId) {
        imageButton.setHint(hintId);
    }
}
