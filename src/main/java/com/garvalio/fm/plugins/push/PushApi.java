/*
 * Acts as the "fm.push" plugin, which picks one push SDK by device manufacturer and sends client
 * id, alias, tag, push on/off and badge requests to it. MiPushClient is used on devices whose
 * maker is "xiaomi", HuaweiPush on "huawei" devices, and the igexin PushManager on all others. The
 * anonymous ActivityEvent in the constructor registers a receiver for Notification.PUSH_ACTION and
 * starts the SDK when the activity is created. It also tracks whether the app is in the foreground
 * and unregisters the receiver when the activity is destroyed. The static fields
 * notificationClicked and msgid are shared with other classes so the app can report the message
 * whose notification was tapped. sendMessage posts local notifications through Notification,
 * optionally with an icon taken from a file or a URL.
 */
package com.garvalio.fm.plugins.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.push.alive.DeskService;
import com.garvalio.fm.plugins.push.shortcutbadger.ShortcutBadger;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushApi extends PluginBase {
    /**
     * Client id that getClientId returns on Huawei devices; it starts empty.
     */
    static String huaweiClientId = "";
    /**
     * 是否点击了消息。
     */
    public static boolean notificationClicked = false;
    /**
     * Message id that getStartMsg hands out once after a notification click; setMsgid writes it
     * and setStartMsg clears it.
     */
    public static String msgid = "";
    /**
     * Set by onPause and onResume. The receiver forwards pushed messages only while this is true,
     * and it starts true so messages that arrive before the first pause are forwarded.
     */
    public static boolean inForeground = true;

    public PushApi() {
        // The instance is not stored, because it is created only for its lifecycle callbacks.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                // This registration is paired with unregisterReceiver in onDestroy. A destroy
                // without a matching create would make unregisterReceiver throw
                // IllegalArgumentException.
                ActivityEvent.register(
                        context,
                        broadcastReceiver,
                        new IntentFilter(Notification.PUSH_ACTION));
                initSDK();
            }

            @Override
            public void onNewIntent(Intent intent) {
                super.onNewIntent(intent);


            }


            @Override
            public void onDestroy() {
                super.onDestroy();
                context.unregisterReceiver(broadcastReceiver);

            }

            @Override
            public void onPause() {
                super.onPause();
                inForeground = false;
            }

            @Override
            public void onResume() {
                super.onResume();
                inForeground = true;
            }

        };
    }

    @Override
    public String name() {
        return "fm.push";
    }


    /**
     * Returns true only when a running process has this pid and is named after the package, which
     * means the code is running in the app's main process and not in a separately named process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The manufacturer is compared case-insensitively, so "Xiaomi" and "XIAOMI" both match.
     */
    private boolean isMiui() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.equalsIgnoreCase("xiaomi");

    }

    private boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.equalsIgnoreCase("huawei");

    }

    /**
     * Uses the same order as initSDK and getClientId: the MiPush check first, then Huawei, and
     * "getui" for every other maker.
     */
    private String getDeviceType() {
        if (isMiui())
            return "xiaomi";
        else if (isHuawei())
            return "huawei";
        else return "getui";
    }

    /**
     * Only the MiPush branch also needs the main-process check. On a Xiaomi device outside the
     * main process, isHuawei is false, so control drops into the PushManager branch.
     */
    private void initSDK() {
        if (isMiui() && shouldInit()) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                // The app id and key come from the manifest meta-data entries named XiaoMiAppId
                // and XiaoMiAppKey.
                String xiaoMiAppId = metaData.getString("XiaoMiAppId");
                String xiaoMiAppKey = metaData.getString("XiaoMiAppKey");
                MiPushClient.registerPush(context, xiaoMiAppId, xiaoMiAppKey);
                Logger.disablePushFileLog(context);
                // getRegId returns a registration id that is already stored. If one exists it is
                // broadcast at once as "clientIdArrivied"; if it is null or empty, nothing is sent
                // here.
                String regId = MiPushClient.getRegId(context);
                if (regId != null && !regId.isEmpty()) {
                    Log.e("", "onToken: xiaomi : " + regId);
                    Notification.sendBroadcast(context, "clientIdArrivied", regId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else if (isHuawei()) {
            // A single local object implements both the connection callbacks and the failure
            // listener, so it can be passed to both builder methods.
            class ConnectionListener implements
                    HuaweiApiClient.ConnectionCallbacks,
                    HuaweiApiClient.OnConnectionFailedListener {
                private HuaweiApiClient client;

                private void setClient(HuaweiApiClient client) {
                    this.client = client;
                }

                @Override
                public void onConnected() {
                    ResultCallback<TokenResult> callback = new ResultCallback<TokenResult>() {
                        @Override
                        public void onResult(TokenResult result) {
                        }
                    };

                    // The token is requested only after the connection has succeeded, because
                    // getToken needs a connected client.
                    PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
                    tokenResult.setResultCallback(callback);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                }
            }

            ConnectionListener listener = new ConnectionListener();
            HuaweiApiClient client = new HuaweiApiClient.Builder(context)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(listener)
                    .addOnConnectionFailedListener(listener)
                    .build();
            // This must run before connect, because onConnected reads the client field. Without
            // it, getToken would be given null.
            listener.setClient(client);
            client.connect(context);

        } else {
            // initialize receives the application context, and then IntentService is registered to
            // receive push events.
            PushManager.getInstance().initialize(context.getApplicationContext(), null);

            PushManager.getInstance().registerPushIntentService(context, IntentService.class);
        }
    }

    /**
     * Reads body, title and data, where data defaults to "{}". Each notification gets an id of
     * "msgid_" plus the current time in milliseconds. With no icon, the notification is posted at
     * once with a null bitmap.
     */
    private void sendMessage(PluginRequest request) {
        final String body = request.getString("body", "");
        final String title = request.getString("title", "");
        final String data = request.getString("data", "{}");
        if (!request.has("icon")) {
            Notification.notification(context, title, body, data, null, "msgid_" + System.currentTimeMillis());
        } else {
            final String icon = request.getString("icon", "");
            // A value like "/storage/icon.png" is treated as a local file and needs the storage
            // permission (request code 17). Any other value is opened as a URL.
            if (icon.startsWith("/")) {
                requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
                    @Override
                    protected void onRequestPermissionsResult(boolean granted) {
                        if (!granted) {
                            FmLog.e("permission denied");
                        } else {
                            File file = new File(icon);
                            if (!file.exists()) {
                                FmLog.e("file not found");
                            } else {
                                // If the file cannot be decoded, decodeFile returns null and the
                                // notification is posted without an icon.
                                Bitmap bitmap = BitmapFactory.decodeFile(icon);
                                Notification.notification(PushApi.this.context, title, body, data, bitmap, "msgid_" + System.currentTimeMillis());
                            }
                        }
                    }
                });
            } else {
                // The download runs in an async block, so the blocking read happens off the
                // calling code's path. If decodeStream cannot parse the bytes, it returns null and
                // the notification has no icon.
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        InputStream inputStream = ((HttpURLConnection) new URL(icon).openConnection()).getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        Notification.notification(PushApi.this.context, title, body, data, bitmap, "msgid_" + System.currentTimeMillis());
                    }
                }, null);
            }
        }
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Notification.PUSH_ACTION.equals(intent.getAction())) {
                // A click on a posted notification cancels that notification by its "index" extra
                // (default 0) and resets the index counter.
                if (intent.getBooleanExtra("fromNotify", false)) {
                    int index = intent.getIntExtra("index", 0);
                    NotificationManagerCompat.from(context).cancel(index);
                    Notification.resetIndex(context);
                    if (intent.hasExtra("fromHuaweiPush") && intent.getBooleanExtra("fromHuaweiPush", false)) {
                    }
                } else {


                    // Messages that are not clicks are forwarded as "frontDeskReceiveMessage" only
                    // while the app is in the foreground; otherwise this receiver drops them.
                    if (inForeground) {
                        onResult("frontDeskReceiveMessage", intent.getStringExtra("value"));
                    }

                }
            }
        }
    };

    /**
     * Negative counts are clamped, so -3 becomes 0. Any Throwable from either path is only logged
     * by its message.
     */
    private void setBadger(PluginRequest request) {
        int count = request.getInt("count", 0);
        if (count < 0) count = 0;

        try {
            if (isMiui()) {
                android.app.Notification.Builder builder = new android.app.Notification.Builder(context.getApplicationContext())
                        .setContentTitle("")
                        .setContentText("");
                // Notification.Builder.build exists only from API 16 (JELLY_BEAN), so below that
                // level the MiPush path sets no badge.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    android.app.Notification notification = builder.build();
                    ShortcutBadger.applyNotification(context, notification, count);
                }
            } else {
                ShortcutBadger.applyCountOrThrow(context, count);
            }
        } catch (Throwable throwable) {
            FmLog.e(throwable.getMessage());
        }
    }

    private String getClientId() {
        // Uses the same manufacturer order as initSDK: the MiPush registration id, then
        // huaweiClientId, then the PushManager client id.
        return isMiui() ? MiPushClient.getRegId(context) : isHuawei() ? huaweiClientId : PushManager.getInstance().getClientid(context);
    }

    private void bindAlias(PluginRequest request, PluginResponse response) {
        aliasAction(request, true, response);
    }

    private void unbindAlias(PluginRequest request, PluginResponse response) {
        aliasAction(request, false, response);
    }

    /**
     * The MiPush alias calls return no status, so flag stays true. Every other device, Huawei
     * included, uses the boolean result from PushManager. A bind then answers
     * {"sequence":"","action":"bindAlias","result":true,"error":""}.
     */
    private void aliasAction(PluginRequest request, boolean bind, PluginResponse response) {
        try {
            String alias = request.getString("alias", "");
            boolean flag = true;
            if (isMiui()) {
                if (bind) {
                    MiPushClient.setAlias(context, alias, null);
                } else {
                    MiPushClient.unsetAlias(context, alias, null);
                }
            } else {
                flag = bind ? PushManager.getInstance().bindAlias(context, alias) : PushManager.getInstance().unBindAlias(context, alias, false);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sequence", "");
            jsonObject.put("action", bind ? "bindAlias" : "unbindAlias");
            jsonObject.put("result", flag);
            jsonObject.put("error", "");
            response.onSuccess(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String setTags(PluginRequest request) {
        try {
            // With the default empty array, the MiPush path's getString(0) throws JSONException,
            // which is caught, and the method returns "false".
            JSONArray jsonArray = request.getJSONArray("tags", new JSONArray());
            if (isMiui()) {
                // Only the first tag is subscribed on this path, and control then reaches the
                // final return.
                MiPushClient.subscribe(context, jsonArray.getString(0), null);
            } else {
                Tag[] tags = new Tag[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    tags[i] = new Tag();
                    tags[i].setName(jsonArray.getString(i));
                }

                // setTag returning 0 maps to "true", and any other code maps to "false".
                return PushManager.getInstance().setTag(context, tags, getClientId()) == 0 ? String.valueOf(true) : String.valueOf(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(false);
    }

    private void setPushEnable(PluginRequest request, PluginResponse response) {
        boolean enable = request.getBoolean("enable", true);
        // The nested if/else has no braces: the outer else pairs with "if (enable)", so disabling
        // calls disablePush or turnOffPush.
        if (enable)
            if (isMiui()) MiPushClient.enablePush(context);
            else PushManager.getInstance().turnOnPush(context);
        else if (isMiui()) MiPushClient.disablePush(context);
        else PushManager.getInstance().turnOffPush(context);
        // The flag is written as a quoted string, for example {"enable":"false","error":""}.
        String result = "{\"enable\":\"" + enable + "\",\"error\":\"\"}";
        response.onSuccess(result);
    }

    public static void setMsgid(String str) {
        msgid = str;
    }

    /**
     * Hands out msgid once per click, because the flag is reset: a first call after a click
     * returns msgid and a second returns "".
     */
    private String getStartMsg() {

        if (notificationClicked) {
            notificationClicked = false;
            return msgid;
        } else {
            return "";
        }

    }


    /**
     * Clears msgid and returns the request's "msg" value unchanged, or "" when it is absent.
     */
    private String setStartMsg(PluginRequest request) {
        String msg = request.getString("msg", "");
        msgid = "";
        return msg;
    }


    private void startDeskService() {
        // startService and stopService both target DeskService, so these two methods act as a
        // start/stop pair.
        context.startService(new Intent(context, DeskService.class));
    }

    private void stopDeskService() {
        context.stopService(new Intent(context, DeskService.class));
    }

    private String getDeviceToken() {
        // Same value as getClientId, including its order of manufacturer checks.
        return getClientId();
    }
}
