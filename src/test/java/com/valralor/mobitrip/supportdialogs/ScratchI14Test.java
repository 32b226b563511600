package com.valralor.mobitrip.supportdialogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ScratchI14Test {

	@SuppressWarnings("unchecked")
	static void setenv(String k, String v) throws Exception {
		Map<String, String> env = System.getenv();
		Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
		long off = u.objectFieldOffset(env.getClass().getDeclaredField("m"));
		Map<String, String> m = (Map<String, String>) u.getObject(env, off);
		if (v == null) m.remove(k); else m.put(k, v);
	}

	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	static void tap(View root, String text) throws Exception {
		View t = find(root, text);
		if (t == null) throw new AssertionError("no " + text + " in " + MobiTripHost.texts(root));
		for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) { v.performClick(); break; }
			if (v instanceof UIActionView) { ((UIActionView) v).executeAction(); break; }
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v; boolean done = false;
				for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof ImageButton) { g.getChildAt(i).performClick(); done = true; break; }
				if (done) break;
			}
		}
		MobiTripHost.idleUntil(() -> false, 300);
	}

	static Dialog top() { java.util.List<Dialog> l = MobiTripHost.openDialogs(); return l.get(l.size() - 1); }
	static View topView() { return top().getWindow().getDecorView(); }
	static void dump(String tag) { for (Dialog d : MobiTripHost.openDialogs()) System.out.println(tag + " " + MobiTripHost.texts(d.getWindow().getDecorView())); }

	@Test
	public void scratch() throws Exception {
		File card2 = new File(System.getProperty("java.io.tmpdir"), "i14card2-" + System.nanoTime());
		card2.mkdirs();
		setenv("EMULATED_STORAGE_TARGET", Environment.getExternalStorageDirectory().getAbsolutePath());
		setenv("SECONDARY_STORAGE", card2.getAbsolutePath());
		ShadowStatFs.registerStats(card2, 8000000, 6000000, 6000000);
		try {
		MobiTripActivity a = MobiTripHost.start();
		tap(topView(), a.getString(R.string.no));
		Field f = MobiTripActivity.class.getDeclaredField("mobiTripContext");
		f.setAccessible(true);
		MobiTripContext ctx = (MobiTripContext) f.get(a);
		String old = DirUtils.APPLICATION_DIR;
		ctx.fireAction(MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG);
		MobiTripHost.idleUntil(() -> false, 300);
		dump("A");
		tap(topView(), a.getString(R.string.data_location_move_title));
		dump("B");
		tap(topView(), a.getString(R.string.data_location_move_choose_sd_dir));
		dump("C");
		ListView lv = (ListView) find2(topView(), ListView.class);
		System.out.println("items " + lv.getCount());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			System.out.println(" row " + MobiTripHost.texts(row));
		}
		int idx = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) if (!((com.valralor.mobitrip.filesstructure.SDCardStructure) lv.getAdapter().getItem(i)).isDefault()) idx = i;
		lv.performItemClick(lv.getAdapter().getView(idx, null, lv), idx, idx);
		MobiTripHost.idleUntil(() -> false, 300);
		dump("D");
		tap(topView(), a.getString(R.string.data_location_move_move));
		dump("E");
		tap(topView(), a.getString(R.string.yes));
		MobiTripHost.idleUntil(() -> shadowOf(android.os.Looper.getMainLooper()) != null && com.valralor.mobitrip.supportdialogs.ScratchI14Test.killed(), 30000);
		dump("F");
		System.out.println("pref " + android.preference.PreferenceManager.getDefaultSharedPreferences(a).getAll());
		System.out.println("old exists " + new File(old).exists() + " new " + java.util.Arrays.toString(new File(card2, "Android/data/com.valralor.mobitrip").list()));
		a.finish(); android.compat.Compatibility.clearOverrides();
		MobiTripActivity b = MobiTripHost.start();
		System.out.println("DIR after " + DirUtils.APPLICATION_DIR);
		dump("G");
		} finally {
			setenv("EMULATED_STORAGE_TARGET", null);
			setenv("SECONDARY_STORAGE", null);
		}
	}
	static boolean killed() { return org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()); }
	static View find2(View v, Class<?> c) {
		if (c.isInstance(v)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find2(((ViewGroup) v).getChildAt(i), c); if (r != null) return r; }
		return null;
	}
}
