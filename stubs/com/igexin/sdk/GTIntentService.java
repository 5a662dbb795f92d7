// Stand-in for the Getui push SDK's GTIntentService, the service the app registers to receive
// Getui's events. Getui's servers can't be had: the service is started with an Intent whose
// "action" is "clientid" (extra "clientid") or "message" (extras "messageid", "payload").
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    /**
     * Only two events here; Getui's service also has callbacks for online state, command results
     * and notifications.
     */
    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("clientid".equals(intent.getStringExtra("action"))) {
                onReceiveClientId(this, intent.getStringExtra("clientid"));
            } else if ("message".equals(intent.getStringExtra("action"))) {
                onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra("messageid"),
                        intent.getByteArrayExtra("payload")));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
