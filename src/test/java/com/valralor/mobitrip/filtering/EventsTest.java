package com.valralor.mobitrip.filtering;

import static com.valralor.mobitrip.filtering.FilterTest.activity;
import static com.valralor.mobitrip.filtering.FilterTest.back;
import static com.valralor.mobitrip.filtering.FilterTest.closeDialogs;
import static com.valralor.mobitrip.filtering.FilterTest.context;
import static com.valralor.mobitrip.filtering.FilterTest.find;
import static com.valralor.mobitrip.filtering.FilterTest.listed;
import static com.valralor.mobitrip.filtering.FilterTest.menu;
import static com.valralor.mobitrip.filtering.FilterTest.onMap;
import static com.valralor.mobitrip.filtering.FilterTest.screen;
import static com.valralor.mobitrip.filtering.FilterTest.tap;
import static com.valralor.mobitrip.filtering.FilterTest.tick;
import static com.valralor.mobitrip.filtering.FilterTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valralor.mobitrip.MobiTripActivity.OpenedView;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.info.PlaceJobs;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.ui.controls.DatePickerControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/** The date pickers shown in the view: in the filter's header From, then To. */
	static List<DatePickerControl> pickers(View view, List<DatePickerControl> found) {
		// Only shown pickers count, so index 0 is the visible From picker and 1 is To, in
		// depth-first view order.
		if (view instanceof DatePickerControl && view.isShown()) {
			found.add((DatePickerControl) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			pickers(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	/** Taps the picker's calendar button and sets the date (month from 0) in the dialog it opens. */
	static void pick(int picker, int year, int month, int day) throws Exception {
		// The calendar button is taken as the first ImageButton inside the picker.
		find(pickers(top(), new ArrayList<DatePickerControl>()).get(picker), ImageButton.class).performClick();
		// The picker's dialog has just opened, so it is the last of the open dialogs.
		DatePickerDialog dialog = (DatePickerDialog) MobiTripHost.openDialogs().get(MobiTripHost.openDialogs().size() - 1);
		// Months count from 0, as updateDate takes them: 5 is June and 11 is December.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is never true, so this always idles the full 500 ms and lets the header
		// show the new date.
		MobiTripHost.idleUntil(() -> false, 500);
	}

	@Test
	public void eventsFilteredByTimeAndGroupWithDetailsAndCalendar() throws Exception {
		FilterTest.start();
		// The Old Town's events package (oldtown_en_7.agz) is downloaded with the sample program.
		MobiTripHost.download("oldtown_en_7.agz");
		MobiTripHost.installSample(activity);
		closeDialogs();
		tap("Old Town");
		tap("Events");
		assertEquals(ProgramModeType.EVENT, context.getActivePlaceMode().getProgramModeType());
		assertEquals(OpenedView.MAP, context.getOpenedView());
		// The events are in 2099 (the Easter Fair of 2020 is over and removed): none from yesterday to a month ahead.
		assertEquals(Arrays.asList(), onMap());

		// Events in June 2099: the end date first, as a start after the end is refused.
		menu("Filter");
		assertTrue(screen(), screen().contains("Today, Tomorrow, This week, From"));
		pick(1, 2099, 5, 30);
		pick(0, 2099, 5, 1);
		assertTrue(screen(), screen().contains("From , 1 June, To , 30 June"));
		tap("Show selected");
		// The search runs after the tap returns, so the count is polled for up to 10 s.
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Places found: 2"), 10000));
		assertEquals(Arrays.asList("Summer Concert", "Jazz Night"), listed());

		// Its details show start and end; the calendar button asks, then opens the calendar's new event.
		PlaceJobs.tapRow(top(), "Jazz Night");
		assertTrue(screen(), screen().contains("Jazz Night, 20 June 20:00, 23:00, Market Square"));
		// In the details, the calendar button is the image button of its date control.
		find(find(top(), DatePickerControl.class), ImageButton.class).performClick();
		MobiTripHost.idleUntil(() -> false, 500);
		assertTrue(screen(), screen().contains("Do you want to add this event to your calendar?"));
		tap("Yes");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals("Jazz Night", intent.getStringExtra("title"));
		long start = 4085668800000L, end = 4085679600000L; // 2099-06-20 20:00 and 23:00 as the data holds them
		// The expected extras are the stored time minus the default zone's offset, so the test
		// holds in any zone. At UTC+2 the offset is 7,200,000 ms and beginTime is 4085668800000 −
		// 7200000 = 4085661600000.
		assertEquals(start - TimeZone.getDefault().getOffset(start), intent.getLongExtra("beginTime", 0));
		assertEquals(end - TimeZone.getDefault().getOffset(end), intent.getLongExtra("endTime", 0));
		// Two backs return to the filter window, where tick() looks for Concerts.
		back();
		back();

		// Fairs only, from 2020 to the end of 2099: the Christmas Fair.
		tick("Concerts");
		// Here the start can go first, because 1 January 2020 is before the To date of 30 June
		// 2099 that is still set.
		pick(0, 2020, 0, 1);
		pick(1, 2099, 11, 31);
		assertTrue(screen(), screen().contains("From , 1 January, To , 31 December"));
		tap("Show selected");
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Places found: 1"), 10000));
		assertEquals(Arrays.asList("Christmas Fair"), listed());
		assertTrue(screen(), screen().contains("Christmas Fair, 1 December 10:00,  - 24 December 20:00"));
		back();
		tap("Show");
		// Reloading the map can take longer than the list, so the wait is up to 30 s.
		assertTrue(MobiTripHost.idleUntil(() -> onMap().equals(Arrays.asList("Christmas Fair")), 30000));
	}
}
