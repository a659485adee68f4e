/*
 * Answers a GET_CONTACT request from the web page with contacts found by ContactUtil.search, once
 * READ_CONTACTS has been granted. executeRequest keeps the request and callback name in fields and
 * builds a PermissionRequest. If the permission is already held it dispatches at once; otherwise
 * onPermissionResult later dispatches the stored request or shows the helper's dialog. That
 * dialog's close button answers the same callback with an empty, failed result, so the page gets a
 * reply of one shape whether or not access was allowed.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.contact.ContactInfo;
import com.galvetia.bizmob.core.util.contact.ContactUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPlugin extends BMCPlugin {

    // Key values for Call back JSONObject
    final String keyParam = "param";
    final String keyResult = "result";

    final String keyContactName = "contact_name";
    final String keyPhoneNumber = "phone_number";
    final String keyTelNumber = "tel_number";
    final String keyGroupId = "group_id";
    final String keyGroupName = "group_name";
    final String keyContactUid = "contact_uid";

    /**
     * Starts empty so the denial reply still has a name to deliver to when the request carried no
     * param.callback. searchContacts reads its own callback from the request rather than from this
     * field.
     */
    private String callbackName = "";
    private PermissionRequest permissionHelper;
    /**
     * Held so onPermissionResult can replay the exact request once the user grants access.
     */
    private JSONObject request;
    private final int PERMISSION_REQUEST_CODE = 125;


    @Override
    public void executeRequest(JSONObject params) {
        this.request = params;
        try {
            if (params.has("param")) {
                JSONObject myParam = params.getJSONObject("param");
                if (myParam.has("callback")) {
                    this.callbackName = myParam.getString("callback");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 권한이 있는지 확인하고 없으면 요청한다. 물론 요청이전에 사용자에게 필요하다는 메시지를 보낼 수도 있다.
        String messageBody = getActivity().getString(ResourceUtil.getStringId(getActivity(),"txt_contact_permission_guide"));

        DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mirrors the success shape of searchContacts with zero counts, result false and
                // an empty list, so the caller can treat denial like an empty search.
                JSONObject res = null;
                try {
                    res = new JSONObject();
                    res.put("total_count", 0);
                    res.put("contact_count", 0);
                    res.put("result", false);
                    JSONArray emptyArr = new JSONArray();
                    res.put("list", emptyArr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.deliver("callback", callbackName, res);
            }
        };
        String posButtonText = getActivity().getString(ResourceUtil.getStringId(getActivity(),"txt_close"));

        permissionHelper = new PermissionRequest.Builder(getActivity(), PERMISSION_REQUEST_CODE, Manifest.permission.READ_CONTACTS)
                .withFragment(getFragment())
                .withPlugin(this)
                .withMessage(messageBody)
                .withPositiveButton(posButtonText,positiveButtonClickListener)
                .build();
        // When this does not report the permission as held, the search waits for
        // onPermissionResult, which replays the stored request.
        if (permissionHelper.checkAndRequest()) {
            dispatch(params);
        }
    }

    /**
     * Only the GET_CONTACT id does any work. Any other id, and any failure while searching, ends
     * here with the exception printed and no reply delivered.
     */
    public void dispatch(JSONObject jsonobj) {
        try {
            String id = jsonobj.getString("id");
            if (id.equals("GET_CONTACT")) {
                searchContacts(jsonobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchContacts(JSONObject jsonobj) throws Exception {
        JSONObject resObj = new JSONObject();
        // All three keys are required. A missing one throws before the search runs, and dispatch
        // only prints it.
        String searchType = jsonobj.getJSONObject("param").getString("search_type");
        String searchValue = jsonobj.getJSONObject("param").getString("search_text");
        String callback = jsonobj.getJSONObject("param").getString("callback");

        ArrayList<ContactInfo> contactSearchList = ContactUtil.search(getActivity(), searchType, searchValue);

        int contactSize = contactSearchList.size();
        JSONArray jsonary = new JSONArray();
        JSONObject contactObj;
        ContactInfo contactInfo = null;
        for(int i=0; i<contactSize; i++) {
            contactObj = new JSONObject();
            contactInfo = contactSearchList.get(i);
            contactObj.put("fax_number", contactInfo.getFaxNumber());
            contactObj.put("deparment", contactInfo.getDepartment());
            // concurrent and title are always sent empty; every other field comes straight from a
            // ContactInfo getter.
            contactObj.put("concurrent", "");
            contactObj.put("company_telphone", contactInfo.getCompanyTelephone());
            contactObj.put("title", "");
            contactObj.put("full_name", contactInfo.getFullName());
            contactObj.put("email", contactInfo.getEmail());
            contactObj.put("mobile_number", contactInfo.getMobileNumber());
            contactObj.put("company_name", contactInfo.getCompanyName());
            contactObj.put("contact_uid", contactInfo.getContactUid());
            contactObj.put("contact_box_id", contactInfo.getContactBoxId());
            jsonary.put(contactObj);
        }

        // total_count and contact_count both carry the size of the same search list, so 3 matches
        // give 3 and 3.
        resObj.put("total_count", contactSize);
        resObj.put("contact_count", contactSize);
        resObj.put("result", true);
        resObj.put("list", jsonary);
        this.callback.deliver("callback", callback, resObj);
    }

    @Override
    public void onPermissionResult(int requestCode,String[] permissions, int[] grantResults) {
        if(requestCode == permissionHelper.getRequestCode()) {
            // Only the first grant result is checked because a single permission was requested. On
            // denial the helper's dialog is shown instead of a direct reply.
            if(grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                dispatch(this.request);
            } else {
                permissionHelper.showDialog();
            }
        }
    }
}
