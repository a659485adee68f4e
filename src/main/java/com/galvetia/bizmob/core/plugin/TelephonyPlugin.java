/*
 * Places a phone call or opens an SMS composer for a number taken from the request. Each outcome
 * is reported to a named callback. executeRequest stores number, message and callback name in
 * fields, and then branches on "id". For "TEL", a PermissionRequest gates the call: callPhone runs
 * either at once or later from onPermissionResult. Because those later calls read the fields, the
 * fields must be set before the permission result arrives.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyPlugin extends BMCPlugin {

	/**
	 * Kept across requests, so a request without "param" reuses the number, message and callback
	 * from the previous one.
	 */
	String number = "";
	String message = "";

	String callbackName = "";

	/**
	 * Created for each "TEL" request and read again in onPermissionResult to match the request
	 * code and to show the guide dialog.
	 */
	private PermissionRequest permissionDialog;
	private final int callPermissionRequestCode = 155;

	@Override
	protected void executeRequest(JSONObject req) {
		String id;
		try {
			id = req.getString("id");

			// Fields are only overwritten when their keys are present; absent keys leave the
			// earlier values in place.
			if (req.has("param")) {
				JSONObject params = req.getJSONObject("param");

				if (params.has("message")) {
					message = params.getString("message");
				}
				if (params.has("number")) {
					number = params.getString("number");
				}

				if (params.has("callback")) {
					callbackName = params.getString("callback");
				}
			}

			if (id.equals("TEL")) {
				// The dialog shows the permission guide text. Its single button reports result
				// false with "permission denied" to the stored callback.
				permissionDialog = new PermissionRequest.Builder(getActivity(),
						callPermissionRequestCode,
						Manifest.permission.CALL_PHONE).withFragment(
						getFragment()).withPlugin(this).withMessage(
						getActivity().getString(
								ResourceUtil.getStringId(getActivity(),
										"txt_phone_permission_guide")))
						.withPositiveButton(
								getActivity().getString(
										ResourceUtil.getStringId(getActivity(),
												"txt_close")),

								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										JSONObject result = null;
										try {
											result = new JSONObject();
											result.put("result", false);
											result.put(
													"error_message",
													"permission denied");
										} catch (JSONException e) {
											e.printStackTrace();
										}

										callback.deliver("callback",
												callbackName, result);
									}
								}

						).build();
				// checkAndRequest returning true means the call can go ahead now. Otherwise the
				// outcome comes back through onPermissionResult.
				if (permissionDialog.checkAndRequest()) {
					callPhone();
				}

			} else if (id.equals("SMS")) {
				if (canSendSms()) {
					// Dashes are stripped, so "12-34" becomes "smsto:1234". The trimmed message is
					// passed as the sms_body extra.
					Uri smsUri = Uri.parse("smsto:"
							+ number.replaceAll("-", ""));

					Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO,
							smsUri);
					sendSMSIntent.putExtra("sms_body", message.trim());
					startActivityForResult(sendSMSIntent, 9001);
				} else {
					// Reached when no activity resolves an SMS intent; only result false is
					// delivered, with no error message.
					JSONObject result = new JSONObject();
					result.put("result", false);
					callback.deliver("callback", callbackName, result);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dials at once with ACTION_CALL, dashes removed. If no activity can handle the call, result
	 * false is delivered to the stored callback instead.
	 */
	public void callPhone() {
		if (canCallPhone()) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number.replaceAll("-", "")));
			startActivityForResult(intent, 9000);
		} else {
			JSONObject result = null;

			try {
				result = new JSONObject();
				result.put("result", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			callback.deliver("callback", callbackName, result);
		}
	}

	/**
	 * Queries activities that resolve an ACTION_SENDTO "sms:" intent. The method returns true when
	 * the last resolved activity has a non-empty package name, which is false when the list is
	 * empty.
	 */
	private boolean canSendSms() {

		PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));

		List<ResolveInfo> activities = packageManager
				.queryIntentActivities(intent, 0);
		List<ActivityInfo> MessageActivityList = new ArrayList<ActivityInfo>();
		String packageName = "";
		for (int i = 0, count = activities.size(); i < count; i++) {
			ResolveInfo app = activities.get(i);
			packageName = app.activityInfo.applicationInfo.packageName;
			MessageActivityList.add(app.activityInfo);
		}

		return packageName != null && !packageName.equals("");
	}

	/**
	 * Same check as canSendSms, applied to an ACTION_CALL "tel:" intent.
	 */
	private boolean canCallPhone() {

		PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));

		List<ResolveInfo> activities = packageManager
				.queryIntentActivities(intent, 0);
		List<ActivityInfo> CallActivityList = new ArrayList<ActivityInfo>();

		String packageName = "";
		for (int i = 0, count = activities.size(); i < count; i++) {
			ResolveInfo app = activities.get(i);
			packageName = app.activityInfo.applicationInfo.packageName;
			CallActivityList.add(app.activityInfo);
		}

		return packageName != null && !packageName.equals("");
	}

	@Override
	public void onPermissionResult(int requestCode, String[] permissions,
			int[] grantResults) {

		if (requestCode == permissionDialog.getRequestCode()) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone();
			} else {
				permissionDialog.showDialog();
			}
		}
	}
}
