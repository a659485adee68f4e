/*
 * Fetches a fixed content archive from S3, or from a configured contents server, and streams its
 * progress and outcome to a script callback. executeRequest stores the request values and then
 * runs initCredentials, setupProvider, createTransferUtility and startFileDownload in that order.
 * The transfer utility needs the client to exist first, and the download needs the utility. After
 * that, a single TransferListener drives everything else. State changes open or close the shared
 * progress dialog and send the final header. Progress events send percentages and check the exit
 * flag set by the content update screen.
 */
package com.galvetia.bizmob.plugin.project.amazon;

import android.app.ProgressDialog;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.plugin.project.dialog.SingleButtonDialog;
import com.galvetia.bizmob.view.ContentsUpdateView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one object from S3 to a local file and shows a progress dialog. It answers the
 * callback with {progress, updateType} while it runs, then {header: {result}}; on failure it also
 * shows an error dialog.
 */
public class S3ContentsDownloadPlugin extends BMCPlugin {
    /**
     * Defaults to empty so callbacks still go out, under an empty name, when the request gives
     * none. Like the fields below, it keeps the last request's value on this instance.
     */
    String callbackName = "";
    AmazonS3 s3Client;
    TransferUtility transferUtility;
    private String targetPath;
    private String fileName;
    private String downloadType;
    private String targetPathType;
    private String fileUri;
    @Override
    protected void executeRequest(JSONObject param) {
        try {
            // The content update screen calls this with no "param": it then downloads with the
            // defaults below.
            JSONObject params = param.has("param") ? param.getJSONObject("param") : param;
            if(params.has("type")){
                downloadType = params.getString("type");
            }
            if(params.has("callback")){
                callbackName = params.getString("callback");
            }
            if(params.has("fileUri")){
                fileUri = params.getString("fileUri");
            }
            if(params.has("fileName")){
                fileName = params.getString("fileName");
            }
            if(params.has("target_path")) { // 파일을 저장할 디렉토리 경로
                targetPath = params.getString("target_path");
            }
            if(params.has("target_path_type")){ // 해당 경로의 타입
                targetPathType = params.getString("target_path_type");
            }
            // A failure while reading the request or building the client is only printed, so no
            // callback is sent in that case.
            initCredentials();
            createTransferUtility();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initCredentials(){
        // Cognito supplies cached temporary credentials for the client built in setupProvider.
        final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getActivity(),
                "YOUR_IDENTITY_POOL_ID",  // Identity Pool ID
                Regions.AP_NORTHEAST_2// Region
        );
        setupProvider(credentialsProvider);
    }

    private void setupProvider(final CognitoCachingCredentialsProvider cp) {
        s3Client = new AmazonS3Client(cp);
        s3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
        // A contents server in the settings takes the place of the S3 endpoint.
        AppConfig store = BMCManager.getInstance().getDataStore();
        if (store.getContentsIp().length() > 0) {
            s3Client.setEndpoint((store.isContentsSsl() ? "https://" : "http://") + store.getContentsIp() + ":" + store.getContentsPort());
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
    }

    public void createTransferUtility(){
        // TransferUtility is built on the client from setupProvider, so that step must come first;
        // the download then starts at once.
        transferUtility = new TransferUtility(s3Client, getActivity());
        startFileDownload();
    }

    public void startFileDownload(){
        // target_path_type and target_path are combined by FileUtil into the destination file
        // path.
        // Without target_path the file goes to the download folder under the object's name.
        String key = "COIOANP0.1.0_content.152.0.zip";
        String targetNewPath = targetPath == null ? AbstractDownloadService.getDownloadPath() + key : FileUtil.resolvePath(targetPathType, targetPath);
        // Bucket and key are fixed strings, so every request downloads the same object.
        setTransferListener(transferUtility.download("example-bucket/example/SMART_HOME/datafiles/Download/Android/appcontents/PHONE", key, new File(targetNewPath)));
    }

    public void setTransferListener(TransferObserver observer){
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // COMPLETED, FAILED and CANCELED close the progress dialog and answer the callback
                // with header.result (CANCELED: header.downloadStop). Every other state re-shows
                // the progress dialog.
                if (TransferState.COMPLETED == state) {
                    dismissProgress();
                    deliverHeader(true, false);
                } else if (TransferState.FAILED == state) {
                    dismissProgress();
                    // The error dialog finishes the activity when its button is pressed. The
                    // callback still gets result false without waiting for that press.
                    showUpdateError();
                    deliverHeader(false, false);
                } else if (TransferState.CANCELED == state) {
                    dismissProgress();
                    // Reached after onProgressChanged cancels on exit, so the script can tell a
                    // stop from a failure by downloadStop.
                    deliverHeader(false, true);
                } else {
                    showProgress();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division avoids integer truncation to 0: 512 of 2048 bytes gives 0.25 *
                // 100 = 25. With bytesTotal 0 and nothing read, 0/0f is NaN, which casts to 0.
                final int percent = (int)(bytesCurrent / (float) bytesTotal * 100);
                // Exit on the content update screen stops the download.
                if (ContentsUpdateView.exitRequested) {
                    // The flag is checked on each progress event, so the stop takes effect at the
                    // next one. This event's percentage is still sent below.
                    transferUtility.cancel(id);
                }
                try {
                    JSONObject progress = new JSONObject();
                    progress.put("progress", percent);
                    progress.put("updateType", "oneContentsUpdate");
                    callback.deliver("callback", callbackName, progress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Posting to the UI thread keeps the dialog update off whatever thread delivers
                // the progress event.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getProgressDialog() != null) {
                            ((ProgressDialog)getProgressDialog()).setProgress(percent);
                        }
                    }

                });
            }
            @Override
            public void onError(int id, Exception ex) {
                // This only logs. The FAILED state in onStateChanged is what sends the failure
                // callback and shows the error.
                AppLogger.debug("ex===>", String.valueOf(ex));
            }
        });
    }

    /**
     * Sends {header: {result}} and adds downloadStop: true only for a cancelled transfer. The
     * progress messages use the same callback name, so scripts must tell the two apart by their
     * keys.
     */
    private void deliverHeader(boolean result, boolean downloadStop) {
        try {
            JSONObject header = new JSONObject();
            header.put("result", result);
            if (downloadStop) {
                header.put("downloadStop", true);
            }
            JSONObject json = new JSONObject();
            json.put("header", header);
            callback.deliver("callback", callbackName, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showUpdateError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty title hides the title row, and action "ok" makes the button finish the
                // activity.
                new SingleButtonDialog(getActivity(), "", getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_update_error_message")), getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_ok")), "ok").show();
            }
        });
    }

    private void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getProgressDialog() != null) {
                    ((ProgressDialog)getProgressDialog()).setProgress(0);
                    getProgressDialog().dismiss();
                }
            }
        });
    }

    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getProgressDialog() != null) {
                    getProgressDialog().setTitle("s3 다운로드 시작");
                    ((ProgressDialog)getProgressDialog()).setMessage("다운로드 진행");
                    getProgressDialog().show();
                }
            }
        });
    }
}
