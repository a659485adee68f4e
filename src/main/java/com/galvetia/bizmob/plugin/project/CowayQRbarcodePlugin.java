/*
 * Opens a barcode/QR capture screen once the camera permission is granted, and turns that screen's
 * result into a JSON reply for the web layer. executeRequest reads callback and optional titles
 * and builds a PermissionRequest whose dialog button reports a denial. If permission is already
 * held, it starts capture at once; otherwise onPermissionResult starts capture on grant or shows
 * that dialog on denial. startBarcodeCapture launches BarcodeCaptureHActivity for a result.
 * onActivityResult maps its type extra of close, input or scan to a callback reply.
 */
package com.galvetia.bizmob.plugin.project;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.plugin.project.barcode.BarcodeCaptureHActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayQRbarcodePlugin extends BMCPlugin{
    /**
     * Request code passed to startActivityForResult for the capture screen.
     */
    public static int      barcodeRequestCode = 1020;
    private String callbackName = "";
    public PermissionRequest permissionChecker;
    /**
     * Identifies this plugin's camera permission request in onPermissionResult.
     */
    private final int permissionRequestCode = 141;
    JSONObject initialResult = new JSONObject();
    /**
     * Reused across captures, so keys from an earlier reply, such as serNr, stay in later replies.
     */
    JSONObject resultObject = new JSONObject();
    private String topTitle = "";
    private String bottomTitle = "";
    @Override
    protected void executeRequest(JSONObject args) {
        try {
            JSONObject param = args.getJSONObject("param");
            if(param.has("callback")){callbackName = param.getString("callback");}
            if(param.has("topTitle")){topTitle = param.getString("topTitle");}
            if(param.has("bottomTitle")){bottomTitle = param.getString("bottomTitle");}

            // The dialog message and button label are string resources looked up by name at run
            // time. Pressing the button delivers result false with error_message permission
            // denied.
            permissionChecker = new PermissionRequest.Builder(getActivity(), permissionRequestCode, Manifest.permission.CAMERA)
                    .withFragment(getFragment())
                    .withPlugin(this)
                    .withMessage(getActivity().getString(
                            ResourceUtil.getStringId(getActivity(), "txt_camera_permission_guide")))
                    .withPositiveButton(getActivity().getString(
                            ResourceUtil.getStringId(getActivity(), "txt_close")),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JSONObject result = null;
                                    try {
                                        result = new JSONObject();
                                        result.put("result", false);
                                        result.put("error_message", "permission denied");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callback.deliver("callback", callbackName, result);
                                }
                            }
                    )
                    .build();

            // 카메라 권한 체크
            if (permissionChecker.checkAndRequest()) {
                // true means the permission is already held. Otherwise the request is pending and
                // onPermissionResult continues the flow.
                startBarcodeCapture();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        // Only this plugin's request code is handled; grantResults[0] is the single camera
        // permission that was requested.
        if (requestCode == permissionRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeCapture();
            } else {
                // On denial, the dialog built in executeRequest is shown, and its button sends the
                // failure reply.
                permissionChecker.showDialog();
            }
        }
    }


    private void startBarcodeCapture() {

        Intent barcodeIntent = new Intent(getActivity(), BarcodeCaptureHActivity.class);

        // 특정 업무에서의 결과값을 기대하고, 리턴결과값을 설정해야 하는 경우 사용.
        barcodeIntent.putExtra("must_return_result", true);
        // Titles are empty strings unless the caller supplied them.
        barcodeIntent.putExtra("topTitle", topTitle);
        barcodeIntent.putExtra("bottomTitle", bottomTitle);
        startActivityForResult(barcodeIntent, barcodeRequestCode);
        // Replaces the default transition with the hold animation for both entering and exiting.
        getActivity().overridePendingTransition(com.coway.iocare.R.anim.hold, com.coway.iocare.R.anim.hold);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("resultCode", String.valueOf(resultCode));
        // requestCode is not checked, so any returned Intent is read for its type extra. A null
        // Intent goes to the superclass, and a type other than the three below sends nothing.
        if (data != null) {
            if(data.getStringExtra("type").equalsIgnoreCase("close")){
                try {
                    resultObject.put("result", true);
                    resultObject.put("type", data.getStringExtra("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.deliver("callback", callbackName, resultObject);
            }else if (data.getStringExtra("type").equalsIgnoreCase("input")){
                try {
                    resultObject.put("result", true);
                    resultObject.put("type", data.getStringExtra("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.deliver("callback", callbackName, resultObject);
            }else if (data.getStringExtra("type").equalsIgnoreCase("scan")){
                // Only scan adds serNr, taken from the Intent.
                String serNr = data.getStringExtra("serNr");
                try {
                    resultObject.put("result", true);
                    resultObject.put("serNr", serNr);
                    resultObject.put("type", data.getStringExtra("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.deliver("callback", callbackName, resultObject);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
