/*
 * Opens CrashLogListViewerActivity on a crash log path, taken from the request's logFilePath or,
 * when that key is absent, from BMCInit.crashLogDir.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogViewerPlugin extends BMCPlugin {

    @Override
    public void executeRequest(JSONObject params) {
        try {
            if(params.has("logFilePath")) {
                String logFilePath = params.getString("logFilePath");
                Intent intent = new Intent(getActivity(), CrashLogListViewerActivity.class);
                intent.putExtra("logFilePath", logFilePath);
                getActivity().startActivity(intent);
            }else{
                // Without logFilePath, the default crash log directory is passed under the same
                // extra key, so the viewer reads one key either way.
                String logFilePath = BMCInit.crashLogDir;
                Intent intent = new Intent(getActivity(), CrashLogListViewerActivity.class);
                intent.putExtra("logFilePath", logFilePath);
                getActivity().startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
