/*
 * Records the screen as a folder of numbered JPEG snapshots. All recording state is static and
 * changed only under the class lock in start and stop. So a recording outlives the plugin object
 * that began it, and only one can run at a time. start registers a lifecycle tracker that keeps
 * shownActivity on the resumed activity, and posts frameTask to the main looper. frameTask saves a
 * frame and reposts itself every second until stop clears recordDir and removes it.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 화면 녹화 (SCREEN_RECORDER_START / SCREEN_RECORDER_END).
 * START 는 param.target_path(_type) 아래에 녹화 폴더를 만들고, 보이는 화면을 1초마다 JPEG 프레임으로 저장한다.
 * END 는 녹화를 멈추고 {result, file_path(폴더), frame_count} 를 돌려준다.
 */
public class ScreenRecorderPlugin extends BMCPlugin {

	private static final long FRAME_INTERVAL = 1000;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static File recordDir;
	private static int frameCount;
	private static Activity shownActivity;
	private static Application application;

	/**
	 * Returning while recordDir is null ends the loop, even for a run that was already queued when
	 * stop ran.
	 */
	private static final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			if (recordDir == null)
				return;
			saveFrame();
			mainHandler.postDelayed(this, FRAME_INTERVAL);
		}
	};

	// 녹화 중에는 화면에 보이는 Activity 를 따라간다.
	private static final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
		public void onActivityResumed(Activity activity) { shownActivity = activity; }
		// It clears only when the paused activity is the tracked one, so a late pause of an older
		// screen cannot blank a newer one.
		public void onActivityPaused(Activity activity) { if (shownActivity == activity) shownActivity = null; }
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		public void onActivityDestroyed(Activity activity) {}
	};

	@Override
	protected void executeRequest(JSONObject object) {
		String callbackName = "";
		JSONObject result = new JSONObject();
		try {
			String id = object.getString("id");
			JSONObject param = object.getJSONObject("param");
			if (param.has("callback"))
				callbackName = param.getString("callback");

			if (id.equals("SCREEN_RECORDER_START")) {
				// Defaults are target_path_type "external" and an empty target_path; the folder
				// name is "record_" followed by the current time in milliseconds.
				String targetPathType = param.has("target_path_type") ? param.getString("target_path_type") : "external";
				String targetPath = param.has("target_path") ? param.getString("target_path") : "";
				File dir = new File(FileUtil.resolvePath(targetPathType, targetPath), "record_" + System.currentTimeMillis());
				boolean started = start(getActivity(), dir);
				result.put("result", started);
				// file_path is reported even when start fails, for example while another recording
				// is running.
				result.put("file_path", dir.getAbsolutePath());
			} else {
				// recordDir is read before stop clears it, so the reply can name the folder in
				// use; with no recording running, result is false.
				File dir = recordDir;
				int frames = stop();
				result.put("result", dir != null);
				result.put("file_path", dir != null ? dir.getAbsolutePath() : "");
				result.put("frame_count", frames);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				result.put("result", false);
				result.put("error_message", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (callback != null)
			callback.deliver("callback", callbackName, result);
	}

	private static synchronized boolean start(Activity activity, File dir) {
		// Fails when already recording, when there is no activity, or when the folder cannot be
		// created.
		if (recordDir != null || activity == null || !(dir.exists() || dir.mkdirs()))
			return false;
		recordDir = dir;
		frameCount = 0;
		shownActivity = activity;
		application = activity.getApplication();
		application.registerActivityLifecycleCallbacks(tracker);
		mainHandler.post(frameTask);
		return true;
	}

	private static synchronized int stop() {
		int frames = frameCount;
		if (recordDir != null) {
			mainHandler.removeCallbacks(frameTask);
			application.unregisterActivityLifecycleCallbacks(tracker);
			recordDir = null;
			shownActivity = null;
		}
		return frames;
	}

	private static void saveFrame() {
		if (shownActivity == null)
			return;
		View screen = shownActivity.getWindow().getDecorView();
		// A decor view of zero size, as before its first layout, is skipped without counting a
		// frame.
		if (screen.getWidth() <= 0 || screen.getHeight() <= 0)
			return;
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(frame));
		try {
			// Names are zero-padded to five digits (frame_00000.jpg, frame_00001.jpg) so they sort
			// in capture order. frameCount rises only after a successful write, so the numbers
			// have no gaps.
			FileOutputStream out = new FileOutputStream(new File(recordDir, String.format("frame_%05d.jpg", frameCount)));
			frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			frameCount++;
		} catch (Exception e) {
			AppLogger.error("ScreenRecorderPlugin", "frame save fail::" + e);
		}
		// The bitmap is recycled at once because a new one is made every second.
		frame.recycle();
	}
}
