/*
 * Receives events from the Getui push SDK and forwards them through Notification. The client id is
 * always broadcast to the app. A pass-through message is broadcast when PushApi reports the app in
 * the foreground, and otherwise it becomes a system notification.
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;

/**
 * 个推消息服务：client id 转交页面；透传消息在应用前台时广播给页面，否则作为通知显示。
 */
public class IntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Notification.sendBroadcast(context, "clientIdArrivied", clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload bytes are decoded with the platform default charset.
        String payload = new String(msg.getPayload());
        if (PushApi.inForeground) {
            Notification.sendBroadcast(context, "message", payload);
        } else {
            JSONObject message = new JSONObject();
            try {
                message = new JSONObject(payload);
            } catch (Exception ignore) {
                // 非 JSON 的消息整体作为正文
            }
            // If parsing fails, message stays an empty object and every fallback applies. For the
            // payload "hello" the title is "", and the body and data are both "hello". For
            // {"title":"Hi"} the title is "Hi", and body and data fall back to the full JSON text.
            Notification.notification(context, message.optString("title", ""), message.optString("body", payload),
                    message.optString("data", payload), null, msg.getMessageId());
        }
    }
}
