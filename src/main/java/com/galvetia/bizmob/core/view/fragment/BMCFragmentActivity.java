/*
 * Runs page navigation for a host activity whose pages are fragments tracked in the static list
 * BMCInit.fragments. Each navigation method builds one FragmentTransaction and takes enter and
 * exit animations from the "animation" and "effect" keys of a JSON parameter. It removes entries
 * from the top of the list and the fragment manager together, shows the new top, and notifies that
 * fragment through onHiddenChanged and onShown. Intents carrying session-timeout or kill_type
 * extras lead to exiting, restarting or returning to the root. The class also lazily builds two
 * progress dialogs and applies the configured locale before the base context attaches.
 */
package com.galvetia.bizmob.core.view.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.session.SessionObserver;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a stack of BMCFragments kept in BMCInit.fragments. Index 0 is the root and the last entry
 * is the visible top, and every navigation method keeps that list in step with the fragment
 * transactions.
 */
public class BMCFragmentActivity extends FragmentActivity {

	/**
	 * Horizontal progress bar with a 0 to 100 range. It is created by ensureDialogs or
	 * getProgressDialog, whichever runs first.
	 */
	public Dialog progressDialog;
	/**
	 * Message-only progress dialog. It can be replaced through setSpinnerDialog, and the getter
	 * and onStart rebuild it only while it is null.
	 */
	public Dialog spinnerDialog;

	/**
	 * When true, attachBaseContext attaches the context unchanged and skips the locale override.
	 */
	public boolean localeApplied = false;
    /**
     * Keeps SessionObserver.installCallback to one call per activity instance, even though onStart
     * runs on every return to the foreground.
     */
    private boolean started;

	@Override
	protected void onStart() {
		super.onStart();
		if (!started) {
			SessionObserver.installCallback(this);
			started = true;
		}
		// Runs on every start and builds only the dialogs that are still null, so dialogs that
		// already exist are kept.
		ensureDialogs();
	}

	/**
	 * Builds the same dialogs as the two getters, except that getProgressDialog also sets progress
	 * to 0. Both dialogs are non-cancelable, so the back key does not dismiss them.
	 */
	private void ensureDialogs() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			((ProgressDialog)progressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
			((ProgressDialog)progressDialog).setMax(100);
			((ProgressDialog)progressDialog).setCancelable(false);
			((ProgressDialog)progressDialog).setIndeterminate(false);
		}
		if (spinnerDialog == null) {
			spinnerDialog = new ProgressDialog(this);
			((ProgressDialog)spinnerDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
			((ProgressDialog)spinnerDialog).setCancelable(false);
			((ProgressDialog)spinnerDialog).setIndeterminate(false);
		}
	}

	/**
	 * Pops Math.abs(to) fragments off the top, or everything above the root when that count
	 * reaches the stack size, and shows the new top. jsonData must be non-null because has() is
	 * called on it directly. The "effect" key takes precedence over "animation". Effect names
	 * other than "none" are matched case-sensitively. An unknown effect, or "none", leaves the
	 * transaction without custom animations.
	 */
	public void moveView(int to, String data, String dataKey, JSONObject jsonData) {
		int currentIndex = BMCInit.fragments.size();
		AppLogger.debug("BMCFragmentActivity", "moveView() called, current fragment size = "+BMCInit.fragments.size());
		FragmentManager fm =  getSupportFragmentManager();
		FragmentTransaction ft =  fm.beginTransaction();
		boolean animation = true;
		// If the value is not a boolean, the JSONException is only logged and animation stays
		// true.
		if(jsonData.has("animation")){
			try {
				animation = jsonData.getBoolean("animation");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(jsonData.has("effect")){
			String effect;
			try {
				effect = jsonData.getString("effect");
				// Each recognized effect uses "hold" for entering fragments and a named exit
				// animation for the removed ones.
				if(effect.equals("top")){
					ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_top"));
				} else if (effect.equals("bottom")){
					ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_bottom"));
				} else if (effect.equals("right")){
					ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_right"));
				} else if (effect.equals("left")){
					ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_left"));
				} else if (effect.equals("fade")){
					ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_fade_in"));
				} else if (effect.equalsIgnoreCase("none")){
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Reached only when no "effect" key exists. animation = false then commits with no
			// custom animation.
			if(animation){
				ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "zoom_exit"));
			}
		}

		// Example: with 3 entries, to = 3 or to = -5 both take this branch and leave only the
		// root. Unlike the other branch, no sendCallback is delivered here.
		if (currentIndex <= Math.abs(to)) {
			while(BMCInit.fragments.size()>1){
				ft.remove(BMCInit.fragments.get(BMCInit.fragments.size()-1));
				BMCInit.fragments.remove(BMCInit.fragments.size()-1);
			}
			// The root is shown in the same transaction that removes the others, so all the
			// changes commit together.
			ft.show(BMCInit.fragments.get(0));
			ft.commit();
			AppLogger.debug("BMCFragmentActivity", "moveView() called, the first fragment will be shown, because of your request number is bigger than the current fragment size.");
			
			// Activity.runOnUiThread runs the action immediately when already on the UI thread. In
			// that case onHiddenChanged runs before onShown below; from another thread it is
			// posted and may run later.
			runOnUiThread(new Runnable() {
				public void run() {
					BMCInit.fragments.get(0).onHiddenChanged(false);
				}
			});
			
			BMCInit.fragments.get(0).onShown();
		} else {
			// keptCount is the number of entries kept. With 5 entries and to = -2, keptCount = 3: entries 4
			// and 3 (0-based) are removed and entry 2 is shown. The sign of to is ignored, and to
			// = 0 keeps everything and re-shows the top.
			int keptCount = currentIndex-Math.abs(to);
			while(BMCInit.fragments.size()>keptCount){
				ft.remove(BMCInit.fragments.get(BMCInit.fragments.size()-1));
				BMCInit.fragments.remove(BMCInit.fragments.size()-1);
			}
			ft.show(BMCInit.fragments.get(keptCount-1));
			ft.commit();
			// After the loop the top is entry keptCount-1, so the data and dataKey pair goes to
			// the fragment just revealed.
			BMCInit.fragments.get(BMCInit.fragments.size()-1).sendCallback(data, dataKey, "");
			AppLogger.debug("BMCFragmentActivity", "moveView() called, the current fragment size is changed to = "+BMCInit.fragments.size()+"by your request.");
			
			runOnUiThread(new Runnable() {
				public void run() {
					BMCInit.fragments.get(BMCInit.fragments.size()-1).onHiddenChanged(false);
				}
			});
			
			BMCInit.fragments.get(keptCount-1).onShown();
		}
	}

	/**
	 * Searches from the top down for the topmost fragment whose pageName equals pageName and pops
	 * everything above it. index is a 1-based position. Example: for pages [index, list, detail,
	 * list] and "list", i=4 matches, nothing is removed and the top is shown again. For "index",
	 * index is 1 and three entries are removed. pageName must be non-null, since equals is called
	 * on it.
	 */
	public void showViewByName(String serviceName, JSONObject jsonParam, String pageName, String data, String dataKey) {
		final int currentIndex = BMCInit.fragments.size();
		int index = -1;
		for(int i=currentIndex; i>0; i--){
			if(pageName.equals(BMCInit.fragments.get(i-1).pageName)){
				index = i;
				break;
			}
		}
		if(index > -1){
			FragmentManager fm =  getSupportFragmentManager();
			FragmentTransaction ft =  fm.beginTransaction();
			boolean animation = true;
			if(jsonParam.has("animation")){
				try {
					animation = jsonParam.getBoolean("animation");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(jsonParam.has("effect")){
				String effect;
				try {
					effect = jsonParam.getString("effect");
					if(effect.equals("top")){
						ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_top"));
					} else if (effect.equals("bottom")){
						ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_bottom"));
					} else if (effect.equals("right")){
						ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_right"));
					} else if (effect.equals("left")){
						ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_left"));
					} else if (effect.equals("fade")){
						ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_fade_in"));
					} else if (effect.equalsIgnoreCase("none")){
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if(animation){
					ft.setCustomAnimations(ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), ResourceUtil.getResourceId(getApplicationContext(),  "anim", "zoom_exit"));
				}
			}
			// index is the number of entries kept, so entry index-1 becomes the top.
			while(BMCInit.fragments.size()>index){
				ft.remove(BMCInit.fragments.get(BMCInit.fragments.size()-1));
				BMCInit.fragments.remove(BMCInit.fragments.size()-1);
			}
			ft.show(BMCInit.fragments.get(index-1));
			ft.commit();
			BMCInit.fragments.get(BMCInit.fragments.size()-1).sendCallback(data, dataKey, "");
			
			runOnUiThread(new Runnable() {
				public void run() {
					BMCInit.fragments.get(BMCInit.fragments.size()-1).onHiddenChanged(false);
				}
			});
			BMCInit.fragments.get(index-1).onShown();
		} else {
			// When no page matches, the stack is left as it is and the failure is reported through
			// BMCManager as an "error" callback. The callback carries service_name, the original
			// param and an error message.
			JSONObject error_result = new JSONObject();
			try {
				error_result.put("service_name", serviceName);
				error_result.put("param", jsonParam);
				error_result.put("error_message", "page name not found");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BMCManager.getInstance().sendCallback("error",serviceName, error_result);		}
	}

	/**
	 * Adds fragment on top inside the content_frame view. The previous top is told it is hidden
	 * through onHiddenChanged(true), but no ft.hide is issued for it. commitAllowingStateLoss lets
	 * the push proceed even after the activity state was saved.
	 */
	public void pushFragment(BMCFragment fragment, JSONObject jsonParam){

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		int count = BMCInit.fragments.size()-1;

		// Trims at most one fragment per push, and only once the stack holds more than
		// UiDefaults.maxHistoryCount + 1 entries. It scans from the bottom for the first entry whose
		// retained flag is not true and removes the entry just above it. For example, with maxHistoryCount
		// 3 and size 5, count is 4, so the trim runs.
		if(UiDefaults.maxHistoryCount < count){
			for(int i=0;i<count;i++){
				// Example: with [root(retained), A, B, C, D] and maxHistoryCount 3, i=0 is skipped
				// and A at i=1 qualifies, so B is removed. If the first non-retained entry is at
				// count-1, the entry removed is the current top. If every entry below the top is
				// retained, nothing is removed.
				if(BMCInit.fragments.get(i).retained != true){
					ft.remove(BMCInit.fragments.get(i+1));
					BMCInit.fragments.remove(i+1);
					break;
				}
			}
		}

		// Read after trimming, so this is the fragment that will sit directly under the new one.
		final BMCFragment current = BMCInit.fragments.get(BMCInit.fragments.size()-1);
		runOnUiThread(new Runnable() {
			public void run() {
				current.onHiddenChanged(true);
			}
		});
		ft.add(ResourceUtil.getViewId(this, "content_frame"), fragment);
		ft.commitAllowingStateLoss();
		// The list is updated as soon as the commit is requested, while the manager applies the
		// transaction later. Code reading the list right away sees the new top before it is
		// attached.
		BMCInit.fragments.add(fragment);
	}

	/**
	 * Closes the top fragment and passes a named callback plus a JSON message to the one revealed
	 * beneath it. That revealed fragment also becomes BMCManager's current fragment and web view.
	 * With only the root left, the app exits instead.
	 */
	public void closeView(JSONObject jsonParam) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		try {
			String callback = "";
			String message = "";
			if (jsonParam.has("callback")) {
				callback = jsonParam.getString("callback");
    		}
    		if (jsonParam.has("message")) {
    			// "message" must be a JSON object. Any other type throws JSONException, which the
    			// outer catch logs, and nothing is closed.
    			message = jsonParam.getJSONObject("message").toString();
    		}

            boolean animation = true;
            if (jsonParam.has("animation")) {
                try {
                    animation = jsonParam.getBoolean("animation");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (jsonParam.has("effect")) {
                String effect;
                try {
                    effect = jsonParam.getString("effect");
                    if (effect.equals("top")) {
                        ft.setCustomAnimations(
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), 
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_top"));
                    } else if (effect.equals("bottom")) {
                        ft.setCustomAnimations(
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), 
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_bottom"));
                    } else if (effect.equals("right")) {
                        ft.setCustomAnimations(
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), 
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_right"));
                    } else if (effect.equals("left")) {
                        ft.setCustomAnimations(
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), 
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_slide_out_left"));
                    } else if (effect.equals("fade")) {
                        ft.setCustomAnimations(
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), 
                        		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "anim_fade_in"));
                    } else if (effect.equalsIgnoreCase("none")) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (animation) {
                    ft.setCustomAnimations(
                    		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "hold"), 
                    		ResourceUtil.getResourceId(getApplicationContext(),  "anim", "zoom_exit"));
                    
                }
            }
            if (BMCInit.fragments.size() > 1) {
				// Removal of the top and showing of the one below are chained in one transaction
				// and committed with state loss allowed.
				ft.remove(BMCInit.fragments.get(BMCInit.fragments.size() - 1)).show(BMCInit.fragments.get(BMCInit.fragments.size() - 2)).commitAllowingStateLoss();
				BMCManager.getInstance().setFragment(BMCInit.fragments.get(BMCInit.fragments.size() - 2));
				BMCManager.getInstance().setWebView(BMCInit.fragments.get(BMCInit.fragments.size() - 2).webView);
				BMCInit.fragments.get(BMCInit.fragments.size() - 2).sendCallback(callback, message, "");
				// The list entry is dropped only after the calls above, which still address the
				// revealed fragment as size-2. From here on that same fragment is size-1.
				BMCInit.fragments.remove(BMCInit.fragments.size() - 1);
	
				runOnUiThread(new Runnable() {
					public void run() {
						BMCInit.fragments.get(BMCInit.fragments.size() - 1).onHiddenChanged(false);
					}
				});
				BMCInit.fragments.get(BMCInit.fragments.size() - 1).onShown();
			} else {
				exitApp();
				// exitApp ends the process with killProcess, so this removal is reached only if
				// exitApp returns.
				BMCInit.fragments.remove(BMCInit.fragments.size() - 1);
			}
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
	}

	/**
	 * A WebFragment on top handles back by closing itself as a popup with an empty callback name,
	 * and nothing else happens here. Other fragments first use their web view's history, and only
	 * when none remains is the top popped or the app exited. Unlike closeView, this pop sends no
	 * callback and uses commit(), which throws IllegalStateException if the activity state has
	 * already been saved.
	 */
	public void goBack() {
		BMCFragment currentFragment = BMCInit.fragments.get(BMCInit.fragments.size()-1);
		if(currentFragment instanceof WebFragment){
			((WebFragment)currentFragment).closePopup("", new JSONObject());
		} else {
			// webView may be null for fragments without a web page. That case falls through to
			// popping the stack.
			BmcWebView webView = BMCInit.fragments.get(BMCInit.fragments.size()-1).webView;
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				if (BMCInit.fragments.size() > 1) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(BMCInit.fragments.get(BMCInit.fragments.size()-1)).show(BMCInit.fragments.get(BMCInit.fragments.size()-2)).commit();
					BMCManager.getInstance().setFragment(BMCInit.fragments.get(BMCInit.fragments.size()-2));
					BMCManager.getInstance().setWebView(BMCInit.fragments.get(BMCInit.fragments.size()-2).webView);
					BMCInit.fragments.remove(BMCInit.fragments.size()-1);
					runOnUiThread(new Runnable() {
						public void run() {
							BMCInit.fragments.get(BMCInit.fragments.size()-1).onHiddenChanged(false);
						}
					});
					BMCInit.fragments.get(BMCInit.fragments.size()-1).onShown();
				} else {
					exitApp();
					BMCInit.fragments.remove(BMCInit.fragments.size()-1);
				}
			}
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Replacing the stored intent makes later getIntent calls, such as the one in
            // restartApp, see these extras.
            setIntent(intent);
            Bundle extras = intent.getExtras();

            if (extras != null) {
            	// session_timeout is checked first and wins over any kill_type. getString with a
            	// default returns "" for a missing key, so the equals calls cannot hit null.
            	// "kill" and "exit" both exit, while "refresh" and unknown values do nothing.
            	if (extras.getBoolean("session_timeout", false)) {
        			showAutoLogoutDialog();
                } else if (extras.getString("kill_type", "").equals("kill")) {
                    exitApp();
                } else if (extras.getString("kill_type", "").equals("exit")) {
                    exitApp();
                } else if (extras.getString("kill_type", "").equals("restart")) {
                    restartApp();
                } else if (extras.getString("kill_type", "").equals("refresh")) {
                    // nothing to do on refresh
                } else if (extras.getString("kill_type", "").equals("logout")) {
                    popToFirstView();
                }
            }
        }
    }

    /**
     * Uses the session user as the message when it is non-empty, otherwise the localized
     * auto-logout text. The message is shown both as a toast and as a non-cancelable dialog whose
     * only button exits the app, so the dialog ends the process.
     */
    public void showAutoLogoutDialog() {
		final String message;
		if (SessionObserver.getSessionUser() != null && SessionObserver.getSessionUser().length() > 0) {
			message = SessionObserver.getSessionUser();
		} else {
			message = getString(ResourceUtil.getStringId(this, "ao_txt_autoLogout"));
		}
		
	    runOnUiThread(new Runnable() {
			public void run() {
			    Toast.makeText(BMCFragmentActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// The session id becomes the title only when it is non-empty.
		if (SessionObserver.getSessionId().length()>0) {
			alertDialog.setTitle(SessionObserver.getSessionId());
		}
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(getString(ResourceUtil.getStringId(this, "txt_ok")),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
					exitApp();
				} 
			});
		alertDialog.create().show();
	}

    public void popToFirstView() {
		FragmentManager fm =  getSupportFragmentManager();
		FragmentTransaction ft =  fm.beginTransaction();
		// Unlike moveView, this neither calls onShown or onHiddenChanged nor updates BMCManager.
		while(BMCInit.fragments.size()>1){
			ft.remove(BMCInit.fragments.get(BMCInit.fragments.size()-1));
			BMCInit.fragments.remove(BMCInit.fragments.size()-1);
		}
		// After the loop only the root remains, so this shows entry 0.
		ft.show(BMCInit.fragments.get(BMCInit.fragments.size()-1));
		ft.commit();
	}

	/**
	 * Resets settings, reapplies the stored image resource type and reinitializes logging, then
	 * replaces the whole stack, root included, with a fresh main fragment. getResourceType must
	 * hold a decimal integer, or parseInt throws NumberFormatException.
	 */
	public void restartApp() {
		BMCManager.getInstance().clearSettings();
		ImageHelper.applyStoredSetting(Integer.parseInt(BMCManager.getInstance().getDataStore().getResourceType()));
		AppLogger.initLevel();
		FragmentManager fm =  getSupportFragmentManager();
		FragmentTransaction ft =  fm.beginTransaction();
		// Uses >= 1, unlike the other loops, so the root is removed as well and the list ends up
		// empty.
		while(BMCInit.fragments.size()>=1){
			ft.remove(BMCInit.fragments.get(BMCInit.fragments.size()-1));
			BMCInit.fragments.remove(BMCInit.fragments.size()-1);
		}
		BMCFragment mainFragment = null;
		try {
			// mainClass needs an accessible no-arg constructor. If instantiation fails, mainFragment stays
			// null and setArguments throws.
			mainFragment = (BMCFragment) BMCInit.mainClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Intent intent = getIntent();
		Bundle bun = new Bundle();
		// The new root always opens the "index" page in portrait and calls "onReady" with empty
		// data.
		bun.putString("orientation", "portrait");
		bun.putString("page_name", "index");
		bun.putString("callback", "onReady");
		bun.putString("data", "");
		bun.putString("dataKey", "");
		// getStringExtra returns null when the extra is absent, so these arguments may be null.
		bun.putString("external_callback", intent.getStringExtra("external_callback"));
		bun.putString("external_data", intent.getStringExtra("external_data"));
		mainFragment.setArguments(bun);
		// Tagged "center" in content_frame. After the commit the list again holds exactly this one
		// fragment.
		ft.add(ResourceUtil.getViewId(this, "content_frame"), mainFragment, "center");
		ft.commit();
		BMCInit.fragments.add(mainFragment);
	}

	/**
	 * The order matters: settings are cleared and the killer thread started before finish, and
	 * killProcess comes last because nothing after it runs.
	 */
	public void exitApp() {

		BMCManager.getInstance().clearSettings();
		killPackageProcesses(this);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void killPackageProcesses(final Activity context) {
		// Build.VERSION.SDK is the API level as a string. Below Froyo, restartPackage is called
		// directly on the calling thread.
		if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			ActivityManager manager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
			manager.restartPackage(context.getPackageName());
		} else {
			// The loop polls the running processes for this app's process name. When its
			// importance is IMPORTANCE_BACKGROUND or higher (numerically larger means less
			// important), restartPackage is called. Otherwise the thread yields. Each break leaves
			// only the for loop, and while(true) has no exit, so polling continues until the
			// process is gone.
			new Thread(new Runnable(){	
				public void run() {
					ActivityManager manager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
					String processName = context.getApplicationInfo().processName;
					while(true) {
						List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
						for(ActivityManager.RunningAppProcessInfo info : pids) {
							if(info.processName.equals(processName)) {
								if(info.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									manager.restartPackage(context.getPackageName());
									break;
								} else {
									Thread.yield();
									break;
								}
							}
						}
					}				
				}	
			}, "Process Killer").start();
		}
	}

	/**
	 * Delegates touch handling to the top fragment, so the list must hold at least one entry.
	 */
	public boolean handleWindowEvent(Window.Callback callback, MotionEvent event) {
		return BMCInit.fragments.get(BMCInit.fragments.size()-1).handleWindowEvent(callback, event);
	}

	public Dialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			((ProgressDialog)progressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
			((ProgressDialog)progressDialog).setMax(100);
			((ProgressDialog)progressDialog).setProgress(0);
			((ProgressDialog)progressDialog).setCancelable(false);
			((ProgressDialog)progressDialog).setIndeterminate(false);
		}
		return progressDialog;
	}

	public Dialog getSpinnerDialog() {
		if (spinnerDialog == null) {
			spinnerDialog = new ProgressDialog(this);
			((ProgressDialog)spinnerDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
			((ProgressDialog)spinnerDialog).setCancelable(false);
			((ProgressDialog)spinnerDialog).setIndeterminate(false);
		}
		return spinnerDialog;
	}

	/**
	 * The next getSpinnerDialog returns spinDialog. Passing null makes the next getter call or
	 * onStart build a new default dialog.
	 */
	public void setSpinnerDialog(Dialog spinDialog) {
		spinnerDialog = spinDialog;
	}

    /**
     * Consulted only on API 24 and above. Field initializers have run by the time
     * attachBaseContext is called, so it is true there unless changed.
     */
    public boolean useLocaleList = true;

	/**
	 * Wraps the incoming context so resources resolve in the locale parsed from AppConfig.locale.
	 * A fresh Configuration holds only that locale, so createConfigurationContext overrides just
	 * the locale and keeps the rest of the base configuration.
	 */
	@Override
    protected void attachBaseContext(Context context) {
    	if(!localeApplied){
	        Configuration configuration = new Configuration();
			Locale locale = AppUtils.parseLocale(AppConfig.locale);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    		configuration.setLocale(locale);
	    		
	    		if (useLocaleList) {
		    		LocaleList localeList = new LocaleList(locale);
		    		// LocaleList.setDefault changes the process-wide default list, which also
		    		// makes its first locale the Locale default.
		    		LocaleList.setDefault(localeList);
		      		configuration.setLocales(localeList);
	    		}
	    		Context newContext = context.createConfigurationContext(configuration);
	            super.attachBaseContext(newContext);
	            // Returns early because the wrapped context is already attached, and attaching
	            // twice would throw.
	            return;
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        	configuration.setLocale(locale);
	            context = context.createConfigurationContext(configuration);
	        } else {
	        	configuration.locale = locale;
	            // Before API 17 there is no createConfigurationContext, so the passed context's
	            // own resources are updated in place and that context is attached below.
	            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
	        }
    	}
        super.attachBaseContext(context);
    }
}
