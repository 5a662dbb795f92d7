/*
 * Sends in-app broadcasts and posts system notifications for push messages. Each notification
 * takes a fresh index from a counter in shared preferences. That index is used both as the
 * notification id and as the PendingIntent request code. Tapping a notification fires
 * ClickReceiver. ClickReceiver records the message id in PushApi, broadcasts PUSH_ACTION with
 * fromNotify, index and data, and then launches the app.
 */
package com.garvalio.fm.plugins.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * 推送消息：页面广播与系统通知。点击通知打开应用，发送 PUSH_ACTION（fromNotify、index），
 * 并留下 msgid 供 getStartMsg 读取。
 */
public final class Notification {

    /**
     * The fully qualified class name serves as the broadcast action for both data broadcasts and
     * click broadcasts.
     */
    public static final String PUSH_ACTION = Notification.class.getName();
    private static final String CHANNEL_ID = "fm_push";
    private static final String PREFERENCES = "fm_push";

    private Notification() {
    }

    public static void sendBroadcast(Context context, String key, String value) {
        Intent intent = new Intent(PUSH_ACTION);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    public static void notification(Context context, String title, String body, String data, Bitmap icon, String msgid) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required from Android O on. Each call passes the same id, so the notifications share
            // one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        // A distinct request code keeps each notification's PendingIntent separate. Without it,
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification that is still
        // shown.
        int index = nextIndex(context);
        Intent click = new Intent(context, ClickReceiver.class)
                .putExtra("index", index)
                .putExtra("msgid", msgid)
                .putExtra("data", data);
        int appIcon = context.getApplicationInfo().icon;
        builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(appIcon != 0 ? appIcon : android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, index, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        // The notification id is the same index, so a later notification with an equal index
        // replaces an earlier one.
        manager.notify(index, builder.build());
    }

    private static int nextIndex(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The first call after a reset stores and returns 1. apply() writes asynchronously, but
        // the in-memory value is updated at once for the next call.
        int index = preferences.getInt("index", 0) + 1;
        preferences.edit().putInt("index", index).apply();
        return index;
    }

    public static void resetIndex(Context context) {
        // The next notification gets index 1 again, which can replace a notification with id 1
        // that is still showing.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt("index", 0).apply();
    }

    /**
     * 点击通知：记录 msgid，通知 PushApi，打开应用。
     */
    public static final class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The click broadcast carries no "key" extra, unlike sendBroadcast; receivers tell the
            // two apart by fromNotify.
            PushApi.notificationClicked = true;
            PushApi.setMsgid(intent.getStringExtra("msgid"));
            Intent clicked = new Intent(PUSH_ACTION);
            clicked.setPackage(context.getPackageName());
            clicked.putExtra("fromNotify", true);
            clicked.putExtra("index", intent.getIntExtra("index", 0));
            clicked.putExtra("value", intent.getStringExtra("data"));
            context.sendBroadcast(clicked);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context. If
            // the package has no launcher intent, nothing is opened.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
