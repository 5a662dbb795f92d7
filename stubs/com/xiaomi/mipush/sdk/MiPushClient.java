// Stand-in for the Xiaomi push SDK's MiPushClient. Xiaomi's servers can't be had: registering
// makes a reg id on this device and keeps it; alias, topic and on/off settings are kept on the
// device.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        if (appId != null && appKey != null && getRegId(context) == null) {
            preferences(context).edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public static String getRegId(Context context) {
        return preferences(context).getString("regId", null);
    }

    public static void setAlias(Context context, String alias, String category) {
        preferences(context).edit().putString("alias", alias).apply();
    }

    public static void unsetAlias(Context context, String alias, String category) {
        preferences(context).edit().remove("alias").apply();
    }

    public static void subscribe(Context context, String topic, String category) {
        preferences(context).edit().putString("topic", topic).apply();
    }

    public static void enablePush(Context context) {
        preferences(context).edit().putBoolean("on", true).apply();
    }

    public static void disablePush(Context context) {
        preferences(context).edit().putBoolean("on", false).apply();
    }
}
