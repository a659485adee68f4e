package com.coway.iocare.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera.Size;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.coway.iocare.standin.CameraFrames;
import com.galvetia.bizmob.plugin.project.barcode.BarcodeCaptureHActivity;
import com.galvetia.bizmob.plugin.project.barcode.CameraPreview;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Start-command area "Camera": the scanner screens' camera (stand-in frames from stubs/ CameraFrames on
 * Robolectric's camera shadow).
 * {"do":"Camera.allow"} grants the camera permission the plugins ask for;
 * {"do":"Camera.show","text":".."} shows a QR code of the text to the camera (no "text": a frame with no code);
 * {"do":"Camera.tap","view":"img_close"|"btn_barcode_input"} taps a button of the scanner screen.
 * The scanner the page opened is launched on first use, and its answer is handed back to the page's host.
 */
public class Camera {
	/**
	 * The activity that started the scanner for a result; set only when scanner() launches it, and
	 * cleared once its answer is delivered.
	 */
	private static Activity host;
	/**
	 * The pending request, whose intent is handed back with the result so the host can match it.
	 */
	private static ShadowActivity.IntentForResult request;
	/**
	 * The scanner screen in use; reused until it finishes.
	 */
	private static BarcodeCaptureHActivity scanner;

	/** {"do":"Camera.allow"}: the user allows the camera. */
	public static void allow(JSONObject line) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	public static void show(JSONObject line) throws Exception {
		BarcodeCaptureHActivity screen = scanner();
		CameraPreview preview = findPreview(screen.getWindow().getDecorView());
		// A camera that is not open or not previewing gets the surface callbacks the system would
		// send, then the main looper advances 1600 ms so delayed main-thread work runs before a
		// frame is fed.
		if (preview.getCamera() == null || !preview.isPreviewing()) {
			// the system makes the preview surface
			preview.surfaceCreated(preview.getHolder());
			preview.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		}
		Size size = preview.getCamera().getParameters().getPreviewSize();
		String text = line.optString("text", null);
		// The frame is sized to the camera's preview size; with no "text" it is a blank frame with
		// no code.
		byte[] frame = text == null ? CameraFrames.blank(size.width, size.height) : CameraFrames.qr(text, size.width, size.height);
		// Delivers the frame as the camera's preview callback, then checks whether the scanner
		// finished.
		shadowOf(preview.getCamera()).invokePreviewCallback(frame);
		answer();
	}

	public static void tap(JSONObject line) {
		BarcodeCaptureHActivity screen = scanner();
		int id = screen.getResources().getIdentifier(line.optString("view"), "id", screen.getPackageName());
		screen.findViewById(id).performClick();
		answer();
	}

	/** The scanner on screen, launched from the page's request when it isn't yet. */
	public static BarcodeCaptureHActivity scanner() {
		// Idles first so an activity started by the page just before this call is already visible.
		shadowOf(Looper.getMainLooper()).idle();
		if (scanner != null && !scanner.isFinishing())
			return scanner;
		// Looks through resumed, paused and stopped activities: a live scanner is returned as is,
		// otherwise the first activity whose next started-for-result intent targets
		// BarcodeCaptureHActivity or a subclass is taken as host.
		for (Stage stage : new Stage[] { Stage.RESUMED, Stage.PAUSED, Stage.STOPPED }) {
			for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
				if (activity instanceof BarcodeCaptureHActivity && !activity.isFinishing())
					return scanner = (BarcodeCaptureHActivity) activity;
				ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
				if (next != null && next.intent.getComponent() != null) {
					Class<?> cls;
					try {
						cls = Class.forName(next.intent.getComponent().getClassName());
					} catch (ClassNotFoundException e) {
						// An intent naming a class that cannot be loaded is skipped.
						continue;
					}
					if (BarcodeCaptureHActivity.class.isAssignableFrom(cls)) {
						host = activity;
						// Takes the request off the host's started list, so the same request is
						// not launched twice.
						request = shadowOf(activity).getNextStartedActivityForResult();
						// setup() takes the scanner through create, start and resume with the
						// page's own intent.
						scanner = (BarcodeCaptureHActivity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next.intent).setup().get();
						return scanner;
					}
				}
			}
		}
		throw new IllegalStateException("no scanner screen is open");
	}

	/** Hands a finished scanner's result to the page's host, as the system does. */
	private static void answer() {
		shadowOf(Looper.getMainLooper()).idle();
		if (scanner != null && scanner.isFinishing() && host != null) {
			shadowOf(host).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
			scanner = null;
			host = null;
			// Idles again so the host's result handling runs before the command returns.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search of the view tree, returning the first CameraPreview found or null when
	 * there is none.
	 */
	private static CameraPreview findPreview(android.view.View view) {
		if (view instanceof CameraPreview)
			return (CameraPreview) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CameraPreview found = findPreview(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
