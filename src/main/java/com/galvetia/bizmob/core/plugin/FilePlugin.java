/*
 * Carries out the file operation named by the request id. Each path goes through
 * FileUtil.resolvePath, which turns a path type plus a path into the path that is acted on. Every
 * branch fills one result object that is delivered to param.callback, and an unknown id delivers
 * an empty object. A missing key throws a JSONException that is only printed, so no reply is sent.
 */
package com.galvetia.bizmob.core.plugin;

import java.io.File;

import com.galvetia.bizmob.core.util.file.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends BMCPlugin {
    @Override
    protected void executeRequest(JSONObject params) {
        try {
            String id = params.getString("id");
            JSONObject paramData = params.getJSONObject("param");
            JSONObject result = new JSONObject();
            // callback is read before branching, so a request without it fails for every id.
            String callback = paramData.getString("callback");

            if (id.equals("MOVE_FILE")) {
                String source_path = paramData.getString("source_path");
                String source_path_type = paramData.getString("source_path_type");

                String target_path = paramData.getString("target_path");
                String target_path_type = paramData.getString("target_path_type");
                // Source and target are resolved separately, so they may use different path types.
                String _source_path = FileUtil.resolvePath(source_path_type, source_path);
                String _target_path = FileUtil.resolvePath(target_path_type, target_path);
                boolean isSuccess = FileUtil.rename(_source_path, _target_path);
                result.put("result", isSuccess);
                // file_path reports the resolved target whether or not the move succeeded.
                result.put("file_path", _target_path);

            } else if (id.equals("COPY_FILE")) {

                String source_path = paramData.getString("source_path");
                String source_path_type = paramData.getString("source_path_type");

                String target_path = paramData.getString("target_path");
                String target_path_type = paramData.getString("target_path_type");

                String _source_path = FileUtil.resolvePath(source_path_type, source_path);
                String _target_path = FileUtil.resolvePath(target_path_type, target_path);

                boolean isSuccess = FileUtil.copyDirectory(_source_path, _target_path);
                result.put("result", isSuccess);
                result.put("file_path", _target_path);

            } else if (id.equals("REMOVE_FILES")) {

                JSONArray source_list = paramData.getJSONArray("list");
                JSONArray resultArray = new JSONArray();
                JSONObject obj = null;
                // Each entry is deleted on its own and gets its own result and resolved path, so
                // one failed deletion does not stop the rest. The top-level result is always true,
                // so callers must read the list.
                for (int i = 0; i < source_list.length(); i++) {
                    // Deletions already done stay done if a later entry lacks a key and the loop
                    // throws before any reply.
                    obj = (JSONObject) source_list.get(i);

                    String source_path = obj.getString("source_path");

                    String source_path_type = obj.getString("source_path_type");

                    source_path = FileUtil.resolvePath(source_path_type, source_path);
                    JSONObject resObj = new JSONObject();
                    File file = new File(source_path);
                    boolean isSuccess = FileUtil.deleteRecursively(file);
                    resObj.put("result", isSuccess);
                    resObj.put("file_path", source_path);
                    resultArray.put(resObj);
                }
                result.put("result", true);
                result.put("list", resultArray);

            } else if (id.equals("EXISTS_FILE")) {

                String source_path 		= paramData.getString("source_path");
                String source_path_type = paramData.getString("source_path_type");
                source_path = FileUtil.resolvePath(source_path_type, source_path);
                boolean isSuccess = FileUtil.exists(source_path);

                result.put("result", isSuccess);
                // file_path is empty when the path does not exist.
                result.put("file_path", (isSuccess == true ? source_path : ""));

            } else if (id.equals("GET_DIRECTORY_INFO")) {

                String source_directory 		= paramData.getString("source_directory");
                String source_directory_type	= paramData.getString("source_directory_type");

                source_directory = FileUtil.resolvePath(source_directory_type, source_directory);

                // The object from getDirectoryInfo replaces result entirely, so this reply carries
                // only the fields FileUtil puts in it.
                result = FileUtil.getDirectoryInfo(source_directory);
            }

            this.callback.deliver("callback", callback, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
