/*
 * Offers to put an event into the device calendar. doIt first shows a yes/no dialog, and only a
 * confirmation runs add. add fills an ACTION_EDIT calendar intent from the MTEvent's times, label
 * and owner location, and starts it.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.content.Intent;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.DatePickerControl;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.TimeZone;

public class AddToCalendarAction extends Action {

	private MTEvent event;
	private Context context;

	public AddToCalendarAction(MTEvent event, Context context) {
		this.event = event;
		this.context = context;
	}

	@Override
	public void doIt() {

		UiUtils.showDecisionDialog(new Action() {

			@Override
			public void doIt() {
				add();
			}
		}, null, R.drawable.mobikhint, R.string.calender_ask_to_add_title,
				context, R.string.calender_ask_to_add);

	}

	/**
	 * Each time sent is shifted by the default zone offset. For begin and the fallback end, that
	 * offset is taken at the event start. Any Throwable is caught, including the platform failure
	 * to resolve the calendar activity; it is logged and reported to the user as a hint.
	 */
	private void add() {
		try {

			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");

			long now = System.currentTimeMillis();

			// times are shifted by the default time zone offset
			if (now < event.getStartTime() ) {
				// Past or running events begin at the current moment instead of their stored
				// start, so the calendar never gets a begin time earlier than now.
				intent.putExtra("beginTime", event.getStartTime()
						- TimeZone.getDefault()
								.getOffset(event.getStartTime()));
			} else {
				intent.putExtra("beginTime",
						now
								- TimeZone.getDefault().getOffset(
										event.getStartTime()));
			}

			
			
			
			// limit is 8 hours 28 800 000L
			if (event.getEndTime() - event.getStartTime() < 8 * 3600000L
					 && (!DatePickerControl.isThatTheSameDay(event.getEndTime(), event.getStartTime()) || !DatePickerControl.isThatFullDay(event.getEndTime()))) {
				// The real end is kept only for events shorter than 8 h. Even then it is dropped
				// when DatePickerControl treats the end as the same day as the start and as a full
				// day. Events over 48 h become allDay. Anything else gets a one-hour slot from
				// max(now, start), e.g. a 10 h event starting later gets end = start + 3,600,000
				// ms.
				intent.putExtra("endTime", event.getEndTime()
						- TimeZone.getDefault().getOffset(event.getEndTime()));
			} else if (event.getEndTime() - event.getStartTime() > 48 * 3600000L) {
				// event lasts longer than two days
				intent.putExtra("allDay", true);
			} else {
				// assume a 1 hour duration
				intent.putExtra("endTime", Math.max(now, event.getStartTime())
						- TimeZone.getDefault()
								.getOffset(event.getStartTime()) + 3600000L);
			}

			// Use the event label as title
			intent.putExtra("title", event.getLabel());

			// Set the location if available.
			if (event.getEventOwner() != null) {
				// Location text is the owner label, then " - ", then the GPS string of the event's
				// WGS position; without an owner the field is not set.
				intent.putExtra("eventLocation", event.getEventOwner().getLabel() + " - "
						+ AppUtils.getGoogleGpsPosString(event.getWgsLocation()));
			}
			context.startActivity(intent);
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(this), "Error during call calender intent",
					e);
			UiUtils.showHintMessage(context, R.string.calender_add_failed);
		}
	}

}
