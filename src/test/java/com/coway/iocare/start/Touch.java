package com.coway.iocare.start;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.coway.iocare.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start-command area "Touch": the user's finger on views of the front screen that have no id to tap.
 * {"do":"Touch.draw","on":"SignaturePad","strokes":[[x1,y1,x2,y2],...]}  drags a finger along each stroke
 *                                          on the first view of that class name (e.g. the signature pad)
 * {"do":"Touch.row","row":N}                taps row N of the first list of the dialog showing, else of the screen
 * {"do":"Touch.finger","x":X,"y":Y}         a finger put down and lifted on the front screen, through its window
 *                                          as on a device (the window's callback sees it first)
 */
public class Touch {

	public static void draw(JSONObject line) throws Exception {
		View view = find(AppHarness.current.front().getWindow().getDecorView(), line.getString("on"));
		if (view == null) {
			throw new IllegalStateException("no " + line.getString("on") + " in front");
		}
		JSONArray strokes = line.getJSONArray("strokes");
		for (int i = 0; i < strokes.length(); i++) {
			JSONArray s = strokes.getJSONArray(i);
			float x1 = (float) s.getDouble(0), y1 = (float) s.getDouble(1), x2 = (float) s.getDouble(2), y2 = (float) s.getDouble(3);
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
		}
	}

	public static void finger(JSONObject line) {
		AppHarness app = AppHarness.current;
		// the window touched is the one that has the focus, as on a device
		app.stack.get(app.stack.size() - 1).windowFocusChanged(true);
		View window = app.front().getWindow().getDecorView();
		float x = (float) line.optDouble("x", 100), y = (float) line.optDouble("y", 100);
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static void row(JSONObject line) throws Exception {
		// a list dialog over the screen first
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView list = dialog != null && dialog.isShowing() ? (ListView) find(dialog.getWindow().getDecorView(), "ListView") : null;
		list = list != null ? list : (ListView) find(AppHarness.current.front().getWindow().getDecorView(), "ListView");
		if (list == null) {
			throw new IllegalStateException("no list in front");
		}
		int row = line.getInt("row");
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
	}

	static View find(View v, String className) {
		for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(className)) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), className);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
