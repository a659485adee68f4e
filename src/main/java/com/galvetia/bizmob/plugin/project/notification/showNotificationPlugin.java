package com.galvetia.bizmob.plugin.project.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.view.FcmControlActivity;

import org.json.JSONObject;

public class showNotificationPlugin extends BMCPlugin {

    // 파라미터용 변수
    JSONObject paramObject;
    // 콜백명
    String callbackName;


    /**
     * These keep the previous call's values, so a key missing from the next call reuses the
     * earlier title, message or count.
     */
    private String title ="title";
    private int badgeCount =1 ;
    private String message ="contents";

    @Override
    protected void executeRequest(JSONObject options) {

        try {
            paramObject = options.getJSONObject("param");
            // 콜백명
            if(paramObject.has("callback"))
                callbackName = paramObject.getString("callback");
            //Push에 담길 데이터 할당
            if(paramObject.has("push_title"))
                this.title = paramObject.getString("push_title");
            if(paramObject.has("push_message"))
                this.message = paramObject.getString("push_message");
            // A non-numeric push_count throws, and then no notification is shown.
            if(paramObject.has("push_count"))
                this.badgeCount = paramObject.getInt("push_count");

            showNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 26 every call registers a new high-importance channel named after the current time
     * (older devices have no channels). It posts under the fixed id 1234, replacing this plugin's
     * previous notification.
     */
    private void showNotification() {
        // 현재 시각을 채널 아이디와 이름으로 사용
        String channelId = Long.toString(System.currentTimeMillis());
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, Long.toString(System.currentTimeMillis()),NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Notification Builder 생성
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), channelId);
        Intent intent = new Intent(getActivity(), FcmControlActivity.class);
        intent.putExtra("push", this.title);
        intent.putExtra("fromPush", "push");
        // The notification's own number is always 1. push_count reaches only this extra.
        intent.putExtra("badge", this.badgeCount);
        intent.putExtra("message", this.message);
        // Always the empty object string "{}".
        intent.putExtra("param", String.valueOf(new JSONObject()));
        // If FcmControlActivity is already on top, it receives these extras as a new intent
        // instead of opening a second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the same
        // PendingIntent, so older notifications open with the newest values.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // Notification 에 타이틀 바(제목), 세부메세지를 설정하는 부분
        //    setContentIntent는 파라미터의 pendingIntent를 호출한다.
        //setAutoCancel는 사용자가 푸시메세지를 눌렀을때 푸시 메세지가 자동으로 삭제되도록
        notificationBuilder.setContentTitle(this.title)
                .setContentText(this.message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(Color.parseColor("#009ddc"))
                .setNumber(1)
                .setContentIntent(pendingIntent);

        // Big style 생성
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        // 제목 (위에 한줄)
        bigTextStyle.setBigContentTitle(this.title);

        bigTextStyle.bigText(this.message);

        // 생성한 Big style 을 설정.
        notificationBuilder.setStyle(bigTextStyle);

        // Notification manager 를 통해 notification 을 생성한다.
        notificationManager.notify(1234, notificationBuilder.build());
    }
}
