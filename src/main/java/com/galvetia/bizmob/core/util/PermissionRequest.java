/*
 * Checks a set of runtime permissions and asks the system, through a Fragment or an Activity, for
 * those not yet granted. showDialog offers a non-cancelable alert that leads to the app's settings
 * page or exits the app. Instances come from Builder, whose values the constructor copies. The
 * request code is what the system hands back with the permission or settings result. Whenever both
 * hosts are set, the fragment takes precedence over the activity.
 */
package com.galvetia.bizmob.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {

	private Context context;
	private Activity activity;
	private Fragment fragment;
	private BMCPlugin plugin;
	private int requestCode;
	private String[] permissions;
	private String title;
	private String message;
	private String negativeLabel;
	private String positiveLabel;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	/**
	 * Created fresh on each showDialog call.
	 */
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Every field starts null or zero except those given to the constructor. Each with method
	 * overwrites its value and returns the same builder so calls can be chained.
	 */
	public static class Builder {
		private Context context;
		private Activity activity;
		private Fragment fragment;
		private BMCPlugin plugin;
		private int requestCode;
		private String[] permissions;
		private String title;
		private String message;
		private String negativeLabel;
		private String positiveLabel;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;

		/**
		 * permissions is stored as given; an empty set makes checkAndRequest return true without
		 * asking.
		 */
		public Builder(final Context context, int requestCode, String... permissions) {
			this.requestCode = requestCode;
			this.context = context;
			this.permissions = permissions;
		}

		public Builder withFragment(Fragment fragment) {
			this.fragment = fragment;
			return this;
		}
		
		public Builder withActivity(Activity activity) {
			this.activity = activity;
			return this;
		}

		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder withNegativeButton(String negativeLabel, OnClickListener listener) {
			this.negativeLabel = negativeLabel;
			this.negativeListener = listener;
			return this;
		}
		
		public Builder withPositiveButton(String positiveLabel, OnClickListener listener) {
			this.positiveLabel = positiveLabel;
			this.positiveListener = listener;
			return this;
		}
		
		public Builder withPlugin(BMCPlugin plugin) {
			this.plugin = plugin;
			return this;
		}

		public PermissionRequest build() {
			return new PermissionRequest(this);
		}
	}
	
	public PermissionRequest(Builder builder) {
		this.requestCode = builder.requestCode;
		this.context = builder.context;
		this.activity = builder.activity;
		this.fragment = builder.fragment;
		this.plugin = builder.plugin;
		this.permissions = builder.permissions;
		this.title = builder.title;
		this.message = builder.message;
		this.negativeLabel = builder.negativeLabel;
		this.positiveLabel = builder.positiveLabel;
		this.negativeListener = builder.negativeListener;
		this.positiveListener = builder.positiveListener;
	}
	
	/**
	 * 권한을 체크 한 뒤 없는 경우 권한을 요청한다.
	 * 
	 * @return 모든 권한이 허용되어 있으면 true
	 */
	public boolean checkAndRequest() {
		// Below Android 6.0 it returns true without checking. The plugin is handed to the host
		// first, which needs the fragment to be a BMCFragment, or with no fragment the activity to
		// be a BMCActivity, or the cast throws ClassCastException. Only denied permissions are
		// requested: with camera granted and storage denied, only storage is asked for and false
		// is returned. With neither host set, nothing is asked but false is still returned.
		boolean isAllPermissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (fragment != null) {
				if (plugin != null) ((BMCFragment) fragment).setPlugin(plugin);
			} else {
				if (activity != null && plugin != null) ((BMCActivity) activity).setPlugin(plugin);
			}
			
			List<String> denyList = new ArrayList<String>();
			
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					denyList.add(permission);
				}
			}
			
			if (!denyList.isEmpty()) {
				if (fragment != null) {
					fragment.requestPermissions(denyList.toArray(new String[denyList.size()]), requestCode);
				} else if (activity != null) {
					ActivityCompat.requestPermissions(activity, denyList.toArray(new String[denyList.size()]), requestCode);
				}
				
				isAllPermissionGranted = false;
			}
		}
		
		return isAllPermissionGranted;
	}
	
	
	public int getRequestCode() {
		return this.requestCode;
	}
	
	
	/**
	 * 권한 설정 Dialog
	 */
	public void showDialog() {
		// An empty title or message is replaced with a default and stored back into the field, so
		// later calls reuse it. A custom label is used only when its listener is set. The default
		// negative button opens the settings page, and the default positive button exits the app.
		final String packageName = context.getPackageName();
		dialogBuilder = new AlertDialog.Builder(context);
		if (title == null || title.length() == 0) {
			title = context.getResources().getString(ResourceUtil.getStringId(context, "txt_permission_warning"));
		}
		dialogBuilder.setTitle(title);
		
		if (message == null || message.length() == 0) {
			message = "해당 기능 사용을 위해서는 권한을 설정해야 합니다. \n(설정→권한→[해당 기능]→On)";
		}
		dialogBuilder.setMessage(message);

		if (negativeListener != null) {
			dialogBuilder.setNegativeButton(negativeLabel, negativeListener);
		} else {
			dialogBuilder.setNegativeButton(context.getResources().getString(ResourceUtil.getStringId(context, "txt_setting")), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Opens this app's system settings page for a result under
							// requestCode; an ActivityNotFoundException is printed and the dialog
							// just closes.
							Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + packageName));
							if (fragment != null) {
								fragment.startActivityForResult(i, requestCode);
							} else if (activity != null) {
								activity.startActivityForResult(i, requestCode);
							}
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			);
		}
		
		if (positiveListener != null) {
			dialogBuilder.setPositiveButton(positiveLabel, positiveListener);
		} else {
			dialogBuilder.setPositiveButton(context.getResources().getString(ResourceUtil.getStringId(context, "txt_exit")), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (fragment != null) {
						exitApp(fragment.getActivity());
					} else {
						if (activity != null) {
							exitApp(activity);
						}
					}
				}
			});
		}
		
		// Back presses and outside touches do not dismiss the dialog, so the buttons are the only
		// way out.
		dialogBuilder.setCancelable(false);
		dialogBuilder.create();
		dialogBuilder.show();
	}

	
	/**
	 * Settings are cleared first, then restartApp runs and the activity finishes. killProcess ends
	 * the current process, so nothing after it runs.
	 */
	private void exitApp(Activity activity) {
		BMCManager.getInstance().clearSettings();
		restartApp(activity);
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * On API levels below 8 it calls restartPackage directly. Otherwise a "Process Killer" thread
	 * polls the running processes for this app's process name. On each pass it calls
	 * restartPackage once that process's importance reaches IMPORTANCE_BACKGROUND or a larger
	 * value, and yields otherwise. The while loop has no exit of its own, so the thread runs until
	 * the process ends, which exitApp brings about right after this call.
	 */
	private void restartApp(final Activity context) {
		if(Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
			ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			manager.restartPackage(context.getPackageName());
		} else {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String processName;

					ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
					processName = context.getApplicationInfo().processName;
					
					while(true) {
						List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
	
						for(ActivityManager.RunningAppProcessInfo info: pids) {
							if(info.processName.equals(processName)) {
								if(info.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									manager.restartPackage(context.getPackageName());
									
									break;
								} else {
									Thread.yield();
								}
	
								break;
							}
						}
					}
				}
			}, "Process Killer");
			thread.start();
		}
	}
}
