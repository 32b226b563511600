package com.valralor.mobitrip.programs;

import static com.valralor.mobitrip.MobiTripHost.find;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.UIActionView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/** What the program job tests share: the device on Wi-Fi with the data server, taps, and what is on screen. */
class ProgramJobs {

	/** Starts the data server once the ports are free (another test JVM on this machine may hold them), puts the device on Wi-Fi. */
	static void serverAndWifi() throws Exception {
		MobiTripHost.startServer();
		MobiTripHost.wifi();
	}

	static MobiTripContext context(MobiTripActivity activity) throws Exception {
		Field field = MobiTripActivity.class.getDeclaredField("mobiTripContext");
		field.setAccessible(true);
		return (MobiTripContext) field.get(activity);
	}

	static ViewFlipper flipper() {
		return (ViewFlipper) MobiTripActivity.getMainView();
	}

	/** The texts of the view the flipper shows: 0 main panel, 1 map, 2 AR, 3 modes list and filter. */
	static List<String> shown() {
		return MobiTripHost.texts(flipper().getCurrentView());
	}

	static View top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
	}

	static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			texts.addAll(MobiTripHost.texts(dialog.getWindow().getDecorView()));
		}
		return texts;
	}

	/** Taps the text as a finger does: its row, its button, or the icon beside it; then lets the app work. */
	static void tap(View root, String text) throws Exception {
		View view = find(root, text);
		assertNotNull(text + " not in " + MobiTripHost.texts(root), view);
		while (true) {
			if (view instanceof UIActionView) {
				long now = SystemClock.uptimeMillis();
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
				break;
			}
			if (view.hasOnClickListeners()) {
				view.performClick();
				break;
			}
			ViewGroup parent = (ViewGroup) view.getParent();
			View button = null;
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof ImageButton) {
					button = parent.getChildAt(i);
				}
			}
			if (button != null) {
				button.performClick();
				break;
			}
			view = parent;
		}
		idle(1000);
	}

	static void idle(long millis) throws InterruptedException {
		MobiTripHost.idleUntil(() -> false, millis);
	}

	/** The resource a view's background was loaded from (0: none). */
	static int background(View view) {
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
