/*
 * Runs as a foreground service. Each start command posts an ongoing low-importance notification
 * showing the app's label and icon, and stopping the service removes it. Binding is not supported.
 */
package com.garvalio.fm.plugins.push.alive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 保活服务：以前台服务运行，带一条常驻通知。
 */
public class DeskService extends Service {

    private static final int NOTIFICATION_ID = 0x7f00;
    private static final String CHANNEL_ID = "fm_alive";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Android 8.0 and later need a channel for the notification; creating one again with the
        // same ID does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "后台运行", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // An app that declares no icon has icon 0, so a system icon stands in, because a
        // notification needs a small icon.
        int icon = getApplicationInfo().icon;
        builder.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("正在运行")
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info);
        startForeground(NOTIFICATION_ID, builder.build());
        // The system recreates the service after killing it and calls this method again, possibly
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
