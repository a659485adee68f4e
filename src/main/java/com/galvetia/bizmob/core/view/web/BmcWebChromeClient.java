/*
 * Bridges browser events of a BmcWebView to native Android UI and logging. JavaScript alert and
 * confirm calls become AlertDialogs built on the supplied context, and each dialog resolves its
 * JsResult through a button, cancellation or the back key so the page's script can continue.
 * Database quota requests are granted up to a fixed cap, and geolocation is granted to every
 * origin. A cached spinner serves as the video loading view, and console messages are copied into
 * AppLogger's buffer while buffering is on.
 */
package com.galvetia.bizmob.core.view.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvetia.bizmob.core.util.log.AppLogger;

public class BmcWebChromeClient extends WebChromeClient {
	/**
	 * Context used to build the dialogs and the loading view; for a fragment-hosted BmcWebView it
	 * is the fragment's activity.
	 */
	private Context context;
	private BmcWebView webView;
	/**
	 * Upper bound for database quota grants: 1048576 * 100 = 104,857,600 bytes, i.e. 100 MiB.
	 */
	private long maxDatabaseQuota = 1048576 * 100;
	/**
	 * Built lazily on the first getVideoLoadingProgressView call and reused afterwards.
	 */
	private View loadingView;

	public BmcWebChromeClient(Context context, BmcWebView webView) {
		this.context = context;
		this.webView = webView;
	}

	/**
	 * Returning true tells the WebView the alert is handled here, so the JsResult must be resolved
	 * by one of the listeners below, or the page's script keeps waiting on the alert.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setTitle("Alert");
		dialog.setCancelable(true);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				result.confirm();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				result.cancel();
			}
		});
		// Back confirms the alert and returns false so the dialog's own back handling still runs;
		// every other key is consumed and leaves the result unresolved.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
				if (i == KeyEvent.KEYCODE_BACK) {
					result.confirm();
				} else {
					return true;
				}
				return false;
			}
		});
		dialog.create();
		dialog.show();
		return true;
	}

	/**
	 * Same pattern as onJsAlert, but OK maps to confirm (JavaScript confirm() returns true), while
	 * Cancel, dismissal and the back key all map to cancel (confirm() returns false).
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setTitle("Confirm");
		dialog.setCancelable(true);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				result.confirm();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				result.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				result.cancel();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
				if (i == KeyEvent.KEYCODE_BACK) {
					result.cancel();
				} else {
					return true;
				}
				return false;
			}
		});
		dialog.create();
		dialog.show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// JsPromptResult extends JsResult, so the prompt's result object is handed to the base
		// class's alert handler, and that handler's return value is returned unchanged.
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Example: an estimatedSize of 5,000,000 is under the cap and is granted; 200,000,000
		// exceeds it, so the quota stays at currentQuota and the storage cannot grow.
		if (estimatedSize < maxDatabaseQuota) {
			quotaUpdater.updateQuota(estimatedSize);
		} else {
			quotaUpdater.updateQuota(currentQuota);
		}
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		// Grants location access to any requesting origin without asking the user; the third
		// argument false means the grant is not retained, so the origin comes back through this
		// method on its next request.
		callback.invoke(origin, true, false);
	}

	@Override
	public View getVideoLoadingProgressView() {
		// The view is built once and cached, so every call returns the same spinner instance.
		if (loadingView == null) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// CENTER_IN_PARENT centers the container only when the parent that receives it is a
			// RelativeLayout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.setLayoutParams(params);
			ProgressBar bar = new ProgressBar(context);
			LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			barParams.gravity = Gravity.CENTER;
			bar.setLayoutParams(barParams);
			layout.addView(bar);
			loadingView = layout;
		}
		return loadingView;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Console lines are copied only while AppLogger buffering is enabled; the base handler is
		// called in either case.
		if (AppLogger.buffering) {
			// DEBUG, and any level not matched below, keeps the "D" tag.
			String level = "D";

			MessageLevel ml = consoleMessage.messageLevel();
			if (ml == MessageLevel.ERROR) {
				level = "E";
			} else if (ml == MessageLevel.LOG) {
				level = "L";
			} else if (ml == MessageLevel.TIP) {
				level = "T";
			} else if (ml == MessageLevel.WARNING) {
				level = "W";
			}

			// Produces lines such as "<timestamp> E/chromium: x is undefined, source: main.js,
			// line: (12)", each ending with a newline.
			AppLogger.logBuffer.append(
					AppLogger.timestamp() + " " + level + "/chromium: " + consoleMessage.message() + ", source: "
							+ consoleMessage.sourceId() + ", line: (" + consoleMessage.lineNumber() + ")" + "\n");
		}

		return super.onConsoleMessage(consoleMessage);
	}
}
