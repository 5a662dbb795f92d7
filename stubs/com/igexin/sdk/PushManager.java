// Stand-in for the Getui push SDK's PushManager. Getui's servers can't be had: the client id is
// made on this device and kept, it reaches the registered GTIntentService, and alias, tag and
// on/off settings are kept on the device.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("getui", Context.MODE_PRIVATE);
    }

    /**
     * userServiceClass is ignored here, unlike Getui, which starts it as its push service.
     */
    public void initialize(Context context, Class<?> userServiceClass) {
        if (preferences(context).getString("clientid", null) == null) {
            preferences(context).edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        context.startService(new Intent(context, serviceClass)
                .putExtra("action", "clientid")
                .putExtra("clientid", getClientid(context)));
    }

    public String getClientid(Context context) {
        return preferences(context).getString("clientid", null);
    }

    public boolean bindAlias(Context context, String alias) {
        preferences(context).edit().putString("alias", alias).apply();
        return getClientid(context) != null;
    }

    /**
     * isSelf is ignored in this stub.
     */
    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        boolean bound = alias.equals(preferences(context).getString("alias", null));
        if (bound) {
            preferences(context).edit().remove("alias").apply();
        }
        return bound;
    }

    public int setTag(Context context, Tag[] tags, String sn) {
        if (getClientid(context) == null) {
            return 20001;
        }
        Set<String> names = new HashSet<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }
        preferences(context).edit().putStringSet("tags", names).apply();
        return 0;
    }

    public void turnOnPush(Context context) {
        preferences(context).edit().putBoolean("on", true).apply();
    }

    public void turnOffPush(Context context) {
        preferences(context).edit().putBoolean("on", false).apply();
    }
}
