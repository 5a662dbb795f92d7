/*
 * Bridges plugin requests to the Tencent QQ SDK through one static Tencent instance, built from
 * the manifest's QQAppId meta-data when the activity-creation hook runs. Login and both share
 * paths do not call the SDK directly: they pack a Bundle with a shareType and launch
 * QQEntryActivity, which reads that type, drives the SDK and finishes. For login, the entry
 * activity hands back the token JSON. This class then stores the token on the shared instance and
 * fetches user info off the main thread before answering the caller.
 */
package com.garvalio.fm.plugins.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QQApi extends PluginBase {

    /**
     * Dispatch codes that QQEntryActivity reads from the shareType extra; they are package-private
     * so both classes can use them.
     */
    static final int TYPE_SHARE_TO_ZONE = 48;
    static final int TYPE_SHARE_TO_QQ = 49;
    static final int TYPE_LOGIN = 50;
    /**
     * Request codes passed to startActivityForResult so login launches and share launches arrive
     * under different codes.
     */
    private static final int SHARE_REQUEST_CODE = 51;
    private static final int LOGIN_REQUEST_CODE = 52;
    /**
     * Shared SDK handle, written by initSDK and read here and in QQEntryActivity; it is not
     * assigned if initialization throws, so every other use depends on the creation hook having
     * run first.
     */
    static Tencent tencent;

    public QQApi() {

        // SDK setup is deferred to this onCreate callback instead of running in the constructor
        // body; the ActivityEvent instance is not kept in a field.
        new ActivityEvent() {

            @Override
            public void onCreate() {
                super.onCreate();
                initSDK();
            }
        };
    }

    /**
     * Reads the app id from the application's meta-data. String.valueOf turns a numeric meta-data
     * value into text, and gives "null" when the key is absent. Any exception, such as a missing
     * meta-data bundle, is printed and swallowed.
     */
    private void initSDK() {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appId = String.valueOf(ai.metaData.get("QQAppId"));
            tencent = Tencent.createInstance(appId, context.getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the SDK's install check as the text "true" or "false" rather than as a boolean.
     */
    private String isQQInstalled() {
        return Boolean.toString(tencent.isQQInstalled(context));
    }

    private void logout() {
        tencent.logout(context);
    }

    /**
     * 登录
     */

    private void login(final PluginResponse response) {
        // The login result comes back through the receiver below under LOGIN_REQUEST_CODE.
        Intent intent = new Intent(context, QQEntryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("shareType", TYPE_LOGIN);
        intent.putExtra("args", bundle);
        startActivityForResult(new ActivityEvent.ActivityReceiver(intent, LOGIN_REQUEST_CODE) {
            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode, final Intent data) {
                // QQEntryActivity sets a result only when login completes, so both error and
                // cancel arrive here without RESULT_OK and take the else branch.
                if (resultCode == Activity.RESULT_OK)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The extra holds the JSON text of the SDK's login result; if
                                // openid, access_token or expires_in is missing, the getter throws
                                // and the catch reports the error.
                                String json = data.getStringExtra("args");
                                JSONObject token = new JSONObject(json);
                                tencent.setOpenId(token.getString("openid"));
                                // expires_in is read as an int and passed on as its decimal text,
                                // e.g. 3600 becomes "3600".
                                tencent.setAccessToken(token.getString("access_token"), String.valueOf(token.getInt("expires_in")));
                                Bundle params = new Bundle();
                                // The user-info call is authenticated with the app id plus the
                                // openid and token just stored on the shared instance.
                                params.putString("oauth_consumer_key", tencent.getAppId());
                                params.putString("openid", tencent.getOpenId());
                                params.putString("access_token", tencent.getAccessToken());
                                JSONObject userInfo = tencent.request("user/get_user_info", params, "GET");
                                // The raw login object is nested under "token", so the caller
                                // receives the profile fields and the credentials together.
                                userInfo.put("token", token);
                                response.onSuccess(userInfo);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                // Any failure, from parsing through the request, is reported once
                                // through onError.
                                response.onError(e);
                            }

                        }
                    }).start();
                else
                    response.onError("login cancelled or failed");
            }
        });
    }

    /**
     * Builds a Qzone share Bundle. Fields shared by all types are read first, with empty-string
     * defaults. req_type is 0 for every type, and imageUrl is always a list.
     */
    private void sendToZone(PluginRequest request) {
        try {
            String type = request.getString("type", "");
            Bundle bundle = new Bundle();
            String title = request.getString("title", "");
            String content = request.getString("description", "");
            String image = request.getString("preview", "");
            bundle.putInt("req_type", 0);
            // For text, the preview becomes a one-item imageUrl list, or an empty list when no
            // preview is given.
            if ("text".equals(type)) {
                String url = request.getString("url", "");
                bundle.putString("summary", content);
                bundle.putString("title", title);
                bundle.putString("targetUrl", url);
                ArrayList<String> imgs = new ArrayList<>();
                if (image.length() > 0)
                    imgs.add(image);
                bundle.putStringArrayList("imageUrl", imgs);
            } else if ("image".equals(type)) {
                JSONArray array = request.getJSONArray("images", new JSONArray());
                ArrayList<String> imgs = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                    imgs.add(i, array.getString(i));
                if (array.getString(0).contains("://")) {
                    bundle.putStringArrayList("imageUrl", imgs);
                } else {
                    bundle.putString("imageLocalUrl", array.getString(0));
                }
                bundle.putString("title", title);
                bundle.putString("summary", content);
                bundle.putString("targetUrl", request.getString("url", ""));
            } else if ("music".equals(type)) {
                // Music and video are built the same way: the media URL fills both targetUrl and
                // audio_url.
                String url = request.getString("musicUrl", "");
                bundle.putString("targetUrl", url);
                bundle.putString("audio_url", url);
                bundle.putString("title", title);
                bundle.putString("summary", content);
                ArrayList<String> imgs = new ArrayList<>();
                if (image.length() > 0)
                    imgs.add(image);
                bundle.putStringArrayList("imageUrl", imgs);
            } else if ("video".equals(type)) {
                String url = request.getString("videoUrl", "");
                bundle.putString("targetUrl", url);
                bundle.putString("audio_url", url);
                bundle.putString("title", title);
                bundle.putString("summary", content);
                ArrayList<String> imgs = new ArrayList<>();
                if (image.length() > 0)
                    imgs.add(image);
                bundle.putStringArrayList("imageUrl", imgs);
            }
            // shareType is added last so QQEntryActivity routes this Bundle to shareToQzone, which
            // receives the same Bundle.
            bundle.putInt("shareType", TYPE_SHARE_TO_ZONE);
            Intent intent = new Intent(context, QQEntryActivity.class);
            intent.putExtra("args", bundle);
            startActivityForResult(intent, SHARE_REQUEST_CODE);
        } catch (Throwable e) {
        }
    }

    /**
     * Builds a QQ share Bundle. Unlike the Qzone path, req_type depends on the type and imageUrl
     * is a single string. An unrecognised type leaves req_type unset.
     */
    private void sendToQQ(PluginRequest request) {
        try {
            String type = request.getString("type", "");
            Bundle bundle = new Bundle();
            String title = request.getString("title", "");
            String content = request.getString("description", "");
            String image = request.getString("preview", "");
            if ("text".equals(type)) {
                String url = request.getString("url", "");
                bundle.putInt("req_type", 1);
                bundle.putString("summary", content);
                bundle.putString("title", title);
                bundle.putString("targetUrl", url);
                bundle.putString("imageUrl", image);
            } else if ("image".equals(type)) {
                bundle.putInt("req_type", 5);
                JSONArray array = request.getJSONArray("images", new JSONArray());
                bundle.putString(array.getString(0).contains("://") ? "imageUrl" : "imageLocalUrl", array.getString(0));
                bundle.putString("title", title);
                bundle.putString("summary", content);
                bundle.putString("targetUrl", request.getString("url", ""));
            } else if ("music".equals(type)) {
                String url = request.getString("musicUrl", "");
                bundle.putInt("req_type", 2);
                bundle.putString("targetUrl", url);
                bundle.putString("audio_url", url);
                bundle.putString("title", title);
                bundle.putString("summary", content);
                bundle.putString("imageUrl", image);
            } else if ("video".equals(type)) {
                String url = request.getString("videoUrl", "");
                bundle.putInt("req_type", 2);
                bundle.putString("targetUrl", url);
                bundle.putString("audio_url", url);
                bundle.putString("title", title);
                bundle.putString("summary", content);
                bundle.putString("imageUrl", image);
            }
            // cflag is put only when isToZone is present: true gives 1 and false gives 2.
            if (request.has("isToZone")) {
                bundle.putInt("cflag", request.getBoolean("isToZone", false) ? 1 : 2);
            }
            if (request.has("name")) {
                bundle.putString("appName", request.getString("name", ""));
            }
            bundle.putInt("shareType", TYPE_SHARE_TO_QQ);
            Intent intent = new Intent(context, QQEntryActivity.class);
            intent.putExtra("args", bundle);
            startActivityForResult(intent, SHARE_REQUEST_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String name() {
        return "fm.qq";
    }

}
