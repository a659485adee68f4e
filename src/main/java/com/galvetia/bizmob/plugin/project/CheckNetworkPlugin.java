/*
 * Reports whether the device can actually reach the internet and over which kind of link, by
 * combining the active network type from ConnectivityManager with a real HTTP GET. executeRequest
 * reads the callback name and looks up the active network. For Wi-Fi, mobile or WiMAX it calls
 * checkInternetConnection, whose success decides the result and whether type is the link name or
 * none. The outcome goes to the named callback in a single deliver call. The GET runs on the same
 * thread as executeRequest, so the call can block for up to the connect and read timeouts.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNetworkPlugin extends BMCPlugin{

    public static String logTag = "CheckNetworkPlugin";
    private String callbackName = "";
    /**
     * Holds the latest probe outcome; it is overwritten before each use.
     */
    private boolean connected;

    @Override
    protected void executeRequest(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            JSONObject param = args.getJSONObject("param");
            if(param.has("callback")){callbackName = param.getString("callback");}

	        /* Network Connection Check */
            ConnectivityManager connManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = connManager.getActiveNetworkInfo();

            // With no active network, no HTTP request is made and the reply is result false with
            // type none.
            if (info != null) {
                // Each recognised link type runs the same probe and differs only in the type name
                // reported. A failed probe reports type none whatever the link is.
                if(info.getType() == ConnectivityManager.TYPE_WIFI){
                    try {
                        connected = checkInternetConnection();;
                        if (connected) {
                            result.put("result", connected);
                            result.put("type", "wifi");
                        }else {
                            result.put("result", connected);
                            result.put("type", "none");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    try {
                        connected = checkInternetConnection();;
                        if (connected) {
                            result.put("result", connected);
                            result.put("type", "mobile network");
                        }else {
                            result.put("result", connected);
                            result.put("type", "none");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    try {
                        connected = checkInternetConnection();
                        if (connected) {
                            result.put("result", connected);
                            result.put("type", "tablet wifi");
                        } else {
                            result.put("result", connected);
                            result.put("type", "none");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                try {
                    result.put("result", false);
                    result.put("type", "none");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Delivered once on every path that gets past reading param. For an active network of
            // a type not handled above, the object is delivered empty.
            callback.deliver("callback", callbackName, result);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Returns true only when the GET completes with status 200. Any other status, a timeout or any
     * exception gives false.
     */
    public boolean checkInternetConnection() {
        // make GET request to the given URL
        HttpGet con = new HttpGet("http://www.google.com");
        HttpParams httpParameters = new BasicHttpParams();
        // Time in milliseconds allowed to establish the connection.
        int timeoutConnection = 6000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Time in milliseconds to wait for data once connected, so a stalled link can cost up to
        // about 12 seconds in total.
        int timeoutSocket = 6000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse response;
        try {
            Log.d(logTag, "Checking network connection...");
            response = httpClient.execute(con);
            // if we dont get a valid response, return false
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.d(logTag,"Connection OK");
                return true;
            }else {
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }


}
