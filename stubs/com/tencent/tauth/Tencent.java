// Stand-in for the QQ SDK's Tencent (not served by any registry). QQ is another app: installed
// means its package is installed; login and shares are handed to its agent activity by Intent
// for a result, and its answer (extras "key_error_code", "key_response") comes back through
// onActivityResultData to the listener of that request. request() answers with what it was
// given: QQ's open API server can't be reached, and nothing is made up.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String QQ_AGENT = "com.tencent.open.agent.AgentActivity";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private static final Map<Integer, IUiListener> LISTENERS = new HashMap<>();

    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        // The context is ignored, and each call builds a new instance whose open id and token are
        // its own.
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle args = new Bundle();
        args.putString("scope", scope);
        return start(activity, "action_login", args, REQUEST_LOGIN, listener);
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
        expiresAt = 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, "action_share_qq", params, REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, "action_share_qzone", params, REQUEST_QZONE_SHARE, listener);
    }

    private int start(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return -6;
        }
        // One listener is kept per request code, so a second login before QQ answers replaces the
        // first listener, which then hears nothing.
        LISTENERS.put(requestCode, listener);
        Intent intent = new Intent().setClassName(QQ_PACKAGE, QQ_AGENT)
                .putExtra("key_action", action)
                .putExtra("key_params", params)
                .putExtra("appid", appId);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // A listener passed in is used over the stored one. The stored one is removed either way,
        // so it is called at most once.
        IUiListener target = (listener != null ? listener : LISTENERS.get(requestCode));
        LISTENERS.remove(requestCode);
        if (target == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            target.onCancel();
        } else if (data.getIntExtra("key_error_code", 0) != 0) {
            target.onError(new UiError(data.getIntExtra("key_error_code", 0), data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
        } else {
            try {
                String response = data.getStringExtra("key_response");
                target.onComplete(new JSONObject(response != null ? response : "{}"));
            } catch (JSONException e) {
                target.onError(new UiError(-4, e.toString(), null));
            }
        }
        return true;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        // expiresIn is in seconds: "7200" gives now plus 7,200,000 ms. A non-numeric value throws
        // after the token is already stored.
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public JSONObject request(String graphPath, Bundle params, String httpMethod) throws IOException, JSONException {
        if (accessToken == null || System.currentTimeMillis() > expiresAt) {
            throw new IOException("not logged in");
        }
        JSONObject answer = new JSONObject();
        for (String key : params.keySet()) {
            answer.put(key, params.get(key));
        }
        return answer;
    }
}
