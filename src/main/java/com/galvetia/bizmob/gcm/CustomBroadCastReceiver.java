/*
 * Logs the action and extras of each incoming broadcast, then passes it on to the GCM receiver
 * unchanged.
 */
package com.galvetia.bizmob.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;
import com.galvetia.bizmob.core.util.log.AppLogger;

public class CustomBroadCastReceiver extends GcmReceiver {
    private final String serviceClassName;


    public CustomBroadCastReceiver() {
        serviceClassName = "com.galvetia.bizmob.gcm.GCMIntentService";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("CustomeBroadCastReceiver", "action :: " + intent.getAction() + ", value :: " + intent.getExtras().toString());
        // Calling the parent after logging keeps the library's normal handling of the message.
        super.onReceive(context, intent);
    }

}
