/*
 * Shows a notification for every incoming Firebase Cloud Messaging message, reading nothing from
 * the payload except the sender, which it logs. The notification has a fixed title and text and,
 * when tapped, opens FcmControlActivity with FLAG_ACTIVITY_CLEAR_TOP set. On Android O and later,
 * a second notification is built against a high-importance channel and posted under the same id,
 * so it replaces the first.
 */
package com.galvetia.bizmob.coway.iocare.base.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.coway.iocare.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.view.FcmControlActivity;

public class MyFirebaseMessagingService_backup extends FirebaseMessagingService {


    private static final String logTag =  MyFirebaseMessagingService_backup.class.getSimpleName();

    private static String lastSender = "";

    private final int limit = 20;

    private PowerManager powerManager = null;

    private PowerManager.WakeLock wakeLock = null;

    // 2초 대기 후 WakeLock 해제
    private Runnable releaseWakeLock = new Runnable() {
        @Override
        public void run() {
            // Runs only when the field holds a wake lock. It pauses 2000 ms on the calling thread,
            // then releases the lock, and still releases it if the pause is interrupted.
            if (wakeLock != null) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                wakeLock.release();
            }
        }
    };


    public MyFirebaseMessagingService_backup() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

            AppLogger.error(logTag,"FCM onMessageReceived");
            AppLogger.error(logTag,"FCM, From : " + message.getFrom());
        showNotification();
    }




    private void showNotification() {

        AppLogger.error(logTag,"FCM, showNoti : ");

        Intent intent = new Intent(this, FcmControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and request code 0 makes every
        // call reuse the same pending intent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("TITLE")
                .setContentText("MESSAGE")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 0 with no tag means each new message replaces the previous notification instead of
        // stacking beside it.
        notificationManager.notify(0, notificationBuilder.build());



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels are required from API 26. Creating a channel whose id already
            // exists does not add a duplicate.
            NotificationChannel notificationChannel = new NotificationChannel("channel", "Channel Name", NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "channel");

            Intent notificationIntent = new Intent(this.getApplicationContext(), FcmControlActivity.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Casting the current time to int gives a request code that differs between calls, so
            // each tap target is a separate pending intent, and FLAG_UPDATE_CURRENT refreshes its
            // extras.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent pi = PendingIntent.getActivity(this.getApplicationContext(), requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentTitle("Title").setContentText("Content")

                    .setDefaults(Notification.DEFAULT_ALL)

                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(android.R.drawable.btn_star)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon))
                    .setBadgeIconType(R.drawable.app_icon).setContentIntent(pi);

            // Uses the same id 0 as the earlier notify call, so on these versions this
            // channel-bound notification replaces the first one.
            manager.notify(0, builder.build());

        }

    }


}
