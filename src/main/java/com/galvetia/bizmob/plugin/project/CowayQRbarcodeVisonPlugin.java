/*
 * Starts a barcode scan screen for a script call and reports the scanned value back through the
 * plugin callback. executeRequest copies the call's param values into fields and then asks for the
 * camera permission. The scan screen starts at once when the permission is already held, or from
 * onPermissionResult once it is granted. startBarcodeActivity passes those fields to
 * BarcodeCaptureActivity as extras, and onActivityResult turns the returned extras into a JSON
 * result delivered under the stored callback name. A refused permission ends in a dialog whose
 * button delivers a false result instead.
 */
package com.galvetia.bizmob.plugin.project;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.plugin.project.barcode_vision.BarcodeCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayQRbarcodeVisonPlugin extends BMCPlugin {

    /**
     * Name the script gave in param.callback; every delivery from this plugin, including the
     * permission-denied one, is sent under it.
     */
    private String callbackName = "";
    private String topTitle = "";
    private String bottomTitle = "";
    private int barCodeType = 0;
    private String validationData = "";
    private String validationText = "";
    /**
     * Stays empty unless validationData is given, and is passed to the scan screen either way.
     */
    ArrayList<String> validationList = new ArrayList<String>();

    JSONObject extraJson = new JSONObject();
    JSONObject resultJson = new JSONObject();

    public static int defaultRequestCode = 1020;
    /**
     * Request code matched in onPermissionResult to tell the camera request apart from others.
     */
    private final int cameraRequestCode = 141;
    public PermissionRequest permissionRequest;

    @Override
    protected void executeRequest(JSONObject args) {

        try {
            // getJSONObject throws when param is missing, which skips every step below, so nothing
            // is delivered.
            JSONObject param = args.getJSONObject("param");


            if (param.has("callback")) {
                callbackName = param.getString("callback");
            }


            if (param.has("topTitle")) {
                topTitle = param.getString("topTitle");
            }   if (param.has("bottomTitle")) {
                bottomTitle = param.getString("bottomTitle");

            }
            if (param.has("barCodeType")) {
                barCodeType = param.getInt("barCodeType");
            }
            if (param.has("validationData")) {
                validationData = param.getString("validationData");
                validationData.replace("[", " " );
                validationData.replace("]", " " );
                // brackets become blanks, the rest is split on commas
                String strippedData = validationData.replace("[", " ")
                        .replace("]", " ");
                // Example: "[A1,B2]" becomes " A1,B2 ", trims to "A1,B2" and splits into A1 and
                // B2; a space after a comma stays on the next entry, and an empty string yields
                // one empty entry.
                validationList = new ArrayList<>(Arrays.asList(strippedData.trim().split(",")));

            }
            if (param.has("validation_text")) {
                validationText = param.getString("validation_text");

            }

            // The builder ties the request to this plugin so the answer arrives in
            // onPermissionResult; the message and button text come from string resources looked up
            // by name.
            permissionRequest = new PermissionRequest.Builder(getActivity(), cameraRequestCode, Manifest.permission.CAMERA)
                    .withFragment(getFragment())
                    .withPlugin(this)
                    .withMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_camera_permission_guide")))
                    .withPositiveButton(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_close")),new DialogInterface.OnClickListener() {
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
                            // The object carries result false and error_message, so the script can
                            // tell a refusal from a scan.
                            callback.deliver("callback", callbackName, result);
                        }
                    })
                    .build();
            // True means the permission is already held; otherwise the system prompt is shown and
            // the flow resumes in onPermissionResult.
            if(permissionRequest.checkAndRequest()){
                startBarcodeActivity();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==cameraRequestCode){
            // Only the first grant result is read, since a single permission was requested.
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                startBarcodeActivity();
            } else {
                // Shows the guide dialog again; its close button is what reports the refusal to
                // the script.
                permissionRequest.showDialog();
            }
        }
    }

    private void startBarcodeActivity(){
        // Extras keep the names the scan screen reads; focus and flash are fixed, the rest come
        // from the call.
        Intent barCodeIntent = new Intent(getActivity(), BarcodeCaptureActivity.class);
        barCodeIntent.putExtra("AutoFocus", true);
        barCodeIntent.putExtra("UseFlash", false);
        barCodeIntent.putExtra("topTitle", topTitle);
        barCodeIntent.putExtra("bottomTitle", bottomTitle);
        barCodeIntent.putExtra("barCodeType", barCodeType);
        barCodeIntent.putStringArrayListExtra("validationData", validationList);
        barCodeIntent.putExtra("validationText", validationText);
        // 9001: barcode screen request code
        this.startActivityForResult(barCodeIntent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent delivers nothing, so the script gets no callback in that case.
        if(data != null) {
            if (requestCode == 9001) {

                // 0: scanned, 16: closed or manual input chosen
                if (resultCode == BarcodeCaptureActivity.RESULT_SCANNED) {
                    String message = data.getStringExtra("Barcode");

                    String type = data.getStringExtra("type");


                    // Only a "scan" type fills resultJson with result true and the barcode text in
                    // serNr.
                    if(type.equalsIgnoreCase("scan")) {
                        try {
                            resultJson.put("result", true);
                            resultJson.put("serNr", message);
                            resultJson.put("type", data.getStringExtra("type"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else if(resultCode == BarcodeCaptureActivity.RESULT_OTHER) {
                    try{
                        String type = data.getStringExtra("type");
                        // Close and input share one branch: result is still true but serNr is
                        // empty, and type tells the script which one happened.
                        switch (type) {
                            case "close":
                            case "input":
                                resultJson.put("result", true);
                                resultJson.put("serNr", "");
                                resultJson.put("type", data.getStringExtra("type"));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

            // Sent after every non-null result, under the name kept from executeRequest.
            callback.deliver("callback", this.callbackName, resultJson);

        }

    }




}
