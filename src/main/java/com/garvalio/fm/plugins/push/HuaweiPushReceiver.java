/*
 * Takes a push-token registration broadcast, stores the token in PushApi.huaweiClientId and passes
 * it on through Notification.sendBroadcast as clientIdArrivied.
 */
package com.garvalio.fm.plugins.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 华为推送 token：HuaweiPushApi.getToken 的结果由 HMS 以广播送达。
 */
public class HuaweiPushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("device_token");
        // Other actions, and broadcasts without the token extra, are ignored.
        if (ACTION_TOKEN.equals(intent.getAction()) && token != null) {
            PushApi.huaweiClientId = token;
            Notification.sendBroadcast(context, "clientIdArrivied", token);
        }
    }
}
