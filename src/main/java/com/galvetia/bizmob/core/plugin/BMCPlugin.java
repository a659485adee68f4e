/*
 * Base class for the plugins: each one is an AsyncTask hosted by either a BMCFragment or a
 * BMCActivity. setFragment or setActivity must be called before execute so that callback and the
 * host are set. doInBackground passes the first JSON argument to executeRequest on a background
 * thread, and onPostExecute goes through onResult. The getters always prefer the fragment over the
 * activity, and handler lets subclasses post UI work to the main thread.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;

import org.json.JSONObject;

/**
 * Plugin 추상클래스
 */
public abstract class BMCPlugin extends AsyncTask<JSONObject, Void, Void>
{
	
	/**
	 * Only one of fragment and bmcActivity is normally set; when both are set, fragment wins in
	 * every getter.
	 */
	private BMCFragment fragment;
	private BMCActivity bmcActivity;
	
	/**
	 * Set by setFragment or setActivity, and each call replaces the earlier one.
	 */
	protected ResultCallback callback;
	protected  Handler handler = new Handler(Looper.getMainLooper());

	public  BMCManager getSession()
	{
		return BMCManager.getInstance();
	}

	public void setFragment(BMCFragment fragment, ResultCallback callback){
		this.fragment = fragment;
		this.callback = callback;
	}

	public void setActivity(BMCActivity bmcActivity, ResultCallback callback){
		this.bmcActivity = bmcActivity;
		this.callback = callback;
	}
	
	/**
	 * Returns null when the fragment is no longer attached to an activity.
	 */
	public Activity getActivity(){
		if(fragment != null)
			return fragment.getActivity();
		else
			return bmcActivity;
	}
	
	public Fragment getFragment(){
		return fragment;
	}
	
	public WebView getWebView(){
		return fragment != null?fragment.webView: (bmcActivity != null? bmcActivity.webView:null);
	}
	
	public Object getHost(){
		return fragment != null? fragment: bmcActivity;
	}
	
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		//default behavior is nothing.
	}
	
	/**
	 * Default passes the permission result on to the host; subclasses that ask for permissions
	 * override this.
	 */
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults){
		if (fragment != null)
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		else if (bmcActivity != null){
			bmcActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// nothing
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(JSONObject... params) {
		return runInBackground(params);
	}

	/**
	 * 첫 번째 인자로 executeRequest() 메소드를 호출
	 * 
	 * @param params
	 */
	protected Void runInBackground(JSONObject... params) {
		// Only params[0] is used; calling execute with no argument throws
		// ArrayIndexOutOfBoundsException here.
		executeRequest(params[0]);
		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		onResult(result);
	}

	/**
	 * A hook method called when runInBackground() completes. The default
	 * implementation delegates to AsyncTask#onPostExecute. Subclasses may override this method to
	 * perform post-execution actions on the main UI thread.
	 *
	 * @param result The result of runInBackground(). May be null.
	 */
	protected void onResult(Void result) {
		super.onPostExecute(result);
	}
	
	protected abstract void executeRequest(JSONObject args);

	/**
	 * Dialog 객체를 반환하는 메소드
	 * @return Fragment 의 Activity 또는 BMCActivity 의 Dialog 객체 반환
	 */
	protected Dialog getAlertDialog(){
		// A fragment host gives its activity's spinner dialog, casting the activity to
		// BMCFragmentActivity; an activity host gives its wait dialog; with no host or a detached
		// fragment the result is null.
		if(fragment != null){
			if (null!=fragment.getActivity()) {
				return ((BMCFragmentActivity)fragment.getActivity()).getSpinnerDialog();
			} 
			else return null;
				
				
		} else if(bmcActivity != null)
			return bmcActivity.getWaitDialog();
		else
			return null;
	}
	
	/**
	 * Same choice as getAlertDialog, but returns the host's progress dialog.
	 */
	protected Dialog getProgressDialog(){
		if(fragment != null){
			if (null!=fragment.getActivity()) {
				return ((BMCFragmentActivity)fragment.getActivity()).getProgressDialog();
			} 
			else return null;

		} else if(bmcActivity != null)
			return bmcActivity.getProgressDialog();
		else
			return null;
	}
	
	/**
	 * Request Startup Activity - startActivityForResult 구현 
	 * @param intent	사용자정의 Intent 객체
	 * @param requestCode	Startup Activity Code	
	 *        	  - BMCActivity	(onActivityResult)
	 *        	  - BMCFragment	(BMCFragmentActivity -> onActivityResult)
	 */
	protected void startActivityForResult(Intent intent, int requestCode) {
		// plugin call fragment
		if(fragment != null)
			fragment.startPluginActivity(this, intent, requestCode);
		// plugin call activity
		else if (bmcActivity != null)
			bmcActivity.startPluginActivity(this, intent, requestCode);
	}
}
