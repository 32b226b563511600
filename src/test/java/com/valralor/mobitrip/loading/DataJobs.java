package com.valralor.mobitrip.loading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.UIActionView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the data job tests share: the running app's context, taps on dialog rows, the texts of open dialogs. */
public class DataJobs {

	/** Puts the device on Wi-Fi (true) or on mobile data only (false). */
	public static void network(boolean wifi) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, wifi, wifi ? State.CONNECTED : State.DISCONNECTED);
		NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, wifi ? ShadowNetworkInfo.newInstance(
				DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, State.DISCONNECTED) : mobileInfo);
		// The active network alone tells the app which one it is on.
		shadowOf(manager).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
	}

	public static MobiTripContext context(MobiTripActivity activity) throws Exception {
		Field field = MobiTripActivity.class.getDeclaredField("mobiTripContext");
		field.setAccessible(true);
		return (MobiTripContext) field.get(activity);
	}

	/** The texts of every open dialog, oldest first. */
	public static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			texts.addAll(MobiTripHost.texts(dialog.getWindow().getDecorView()));
		}
		return texts;
	}

	/** Closes the newest open dialog as the back key does. */
	public static void back() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// cancel, not dismiss, so the dialog's cancel listener runs as on the back key; with no
		// dialog open this throws.
		dialogs.get(dialogs.size() - 1).cancel();
	}

	public static void dismissDialogs() {
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
	}

	/**
	 * Taps what shows the text in the newest open dialog that has it: a row (UIActionView) gets a touch, a
	 * labelled image button a click; false when no dialog shows the text.
	 */
	public static boolean tap(String text) {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// Newest dialog first, so a text shown in several dialogs hits the top one.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			TextView label = label(dialogs.get(i).getWindow().getDecorView(), text);
			// Walks from the label up through its parents; a missing label skips the dialog.
			for (View view = label; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view instanceof UIActionView) {
					long time = SystemClock.uptimeMillis();
					// A touch at (1,1) inside the row; when the row takes the down event, the up
					// completes the tap.
					if (view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
						return view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, 1, 0));
					}
					// a row without an action of its own: the list's item click
					AdapterView<?> list = (AdapterView<?>) view.getParent();
					int position = list.getPositionForView(view);
					return list.performItemClick(view, position, list.getItemIdAtPosition(position));
				}
				// A group whose first child is an AdvancedImageButton is the labelled button.
				if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof AdvancedImageButton) {
					return ((ViewGroup) view).getChildAt(0).performClick();
				}
			}
		}
		return false;
	}

	private static TextView label(View view, String text) {
		// Hidden views and all below them are never matched.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches on contains, so "Quick download" finds "Quick download\n7.70 KB".
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = label(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button of the newest open dialog that has the text; false when there is none. */
	public static boolean press(String text) {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Button button = button(dialogs.get(i).getWindow().getDecorView(), text);
			if (button != null) {
				boolean clicked = button.performClick();
				// the dialog hands the click to its listener through the main looper
				shadowOf(Looper.getMainLooper()).idle();
				return clicked;
			}
		}
		return false;
	}

	private static Button button(View view, String text) {
		// Unlike label(), the text must be whole and the button shown on screen.
		if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
