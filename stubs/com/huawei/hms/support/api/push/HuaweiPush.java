// Stand-in for Huawei HMS's HuaweiPush. Huawei's push servers can't be had: the device token is
// made on this device and kept, and is sent, as HMS sends it, by the broadcast
// "com.huawei.android.push.intent.REGISTRATION" (extra "device_token") to the app's package.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public final class HuaweiPush {
    public static final Api<Object> PUSH_API = new Api<>("HuaweiPush.API");
    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();

    private HuaweiPush() {
    }

    public static final class HuaweiPushApi {
        public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            Context context = client.getContext();
            SharedPreferences preferences = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("token", token).apply();
            }
            context.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                    .setPackage(context.getPackageName()).putExtra("device_token", token));
            return new PendingResult<>(new TokenResult());
        }
    }
}
