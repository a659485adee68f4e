package com.galvetia.bizmob.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.galvetia.bizmob.dialog.LoadingDialog;

public class UiUtil {
	private static final String tag = "a";
	private static LoadingDialog progressDialog;
	
	/**
	 * 디버그 모드인지 여부를 반환한다. 항상 false 를 반환한다.
	 * @return boolean
	 */
	public static boolean isDebugMode() {
		return false;
	}
	
	/**
	 * 키보드를 내린다.
	 * @param activity
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focusedView = activity.getCurrentFocus();
	    // With no focused view nothing is hidden.
	    if (focusedView != null) {
	        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	    }
	}
	
	
	public static void showProgress(Context context){
		
		if (context == null) {
			return;
		}
		
		// A new dialog is made only while none is showing, so the reference to a shown one is kept.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new LoadingDialog(context, 0, null);
			Handler handler = new Handler(Looper.getMainLooper());
			// show() is posted to the main looper, so callers on any thread can use this.
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});
		}
	}
	
	/**
	 * 스캔 화면 설정: 세로 고정, 화면 켜짐 유지.
	 * @param activity
	 */
	public static void setupActivity(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 스캔 성공을 진동으로 알린다.
	 * @param activity
	 */
	public static void notifyScanned(Activity activity) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(200);
		}
	}

}
