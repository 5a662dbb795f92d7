/*
 * Turns broadcasts on one app-specific action into method calls on ActivityEvent subclasses. Each
 * instance registers itself for the action TAG. A received intent names a method and carries its
 * arguments in a Bundle, and invoke matches them by reflection to a method declared on the
 * subclass. init must run first, because the constructor registers with the static context and TAG
 * only gets its package suffix there. ActivityReceiver uses the same action to deliver one
 * activity result for a given request code, then unregisters itself.
 */
package com.garvalio.fm.core;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public class ActivityEvent extends BroadcastReceiver {

    /**
     * Action string shared by every sender and receiver. init appends the package name, so a
     * filter built before init listens on a different action.
     */
    public static String TAG = ActivityEvent.class.getName();
    private static Context context;

    static void init(Context context) {
        ActivityEvent.context = context;
        TAG = ActivityEvent.class.getName() + context.getPackageName();
    }

    @SuppressWarnings("WeakerAccess")
    public ActivityEvent() {
        // Uses the static context set by init; constructing an instance before init leaves it
        // null.
        register(context, this, new IntentFilter(TAG));
    }

    // Registers a receiver that only this app's broadcasts reach (the flag exists from Android 13).
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    protected static void startActivityForResult(@NonNull Fragment fragment, ActivityReceiver receiver) {
        if (receiver != null) {
            // Registers on the fragment's activity before starting the activity, so the result
            // broadcast sent on TAG can reach the receiver.
            register(fragment.getActivity(), receiver, new IntentFilter(TAG));
            fragment.startActivityForResult(receiver.intent, receiver.requestCode);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (TAG.equals(intent.getAction())) {
            String method = intent.getStringExtra("method");
            if (method != null && !method.isEmpty()) {
                this.invoke(method, intent.getBundleExtra("args"));
            }
        }
    }

    @CallSuper
    public void onDestroy() {
        // Subclasses overriding this must call super, or the receiver stays registered.
        context.unregisterReceiver(this);
    }

    // Calls the method of the given name reflectively, passing the bundle values as arguments.
    private void invoke(String methodName, Bundle arguments) {
        try {
            String[] keys;
            String[] allKeys = arguments.keySet().toArray(new String[0]);
            if (allKeys.length > 0) {
                // When the sender lists keys, that order fixes the parameter order; otherwise
                // bundle key-set order is used. An empty bundle gives no arguments, which matches
                // a no-arg method such as onCreate().
                String[] orderedKeys = arguments.getStringArray("keys");
                keys = (orderedKeys != null ? orderedKeys : allKeys);
            } else {
                keys = allKeys;
            }
            Object[] values = new Object[keys.length];
            Class[] classes = new Class[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = arguments.get(keys[i]);
                if (values[i] != null && values[i] instanceof Intent) {
                    ((Intent) values[i]).setExtrasClassLoader(this.getClass().getClassLoader());
                }
                // A null value is typed as Intent, so a missing result intent still matches a
                // method taking Intent. Boxed values keep their wrapper class: requestCode 5 gives
                // Integer, which is why onActivityResult declares Integer parameters.
                classes[i] = (values[i] == null ? Intent.class : values[i].getClass());
            }
            // getDeclaredMethod only sees methods declared on the concrete subclass, so a subclass
            // must override a hook itself to receive it. A missing method, like a missing args
            // bundle, ends in the ignored catch.
            Method method = this.getClass().getDeclaredMethod(methodName, classes);
            method.setAccessible(true);
            method.invoke(this, values);
        } catch (Throwable ignore) {
        }
    }

    @CallSuper
    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onKeyDown(KeyEvent event) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }

    @SuppressWarnings("WeakerAccess")
    public static abstract class ActivityReceiver extends BroadcastReceiver {

        private Intent intent;
        private int requestCode;

        public ActivityReceiver(@NonNull Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (TAG.equals(intent.getAction())) {
                Bundle bundle = intent.getBundleExtra("args");
                // Other lifecycle broadcasts on TAG carry no requestCode, so they read -1 and are
                // skipped when this.requestCode differs.
                int requestCode = bundle.getInt("requestCode", -1);
                if (this.requestCode == requestCode) {
                    int resultCode = bundle.getInt("resultCode", -1);
                    Intent data = bundle.getParcelable("intent");
                    if (data != null) {
                        data.setExtrasClassLoader(getClass().getClassLoader());
                    }
                    this.onActivityResult(requestCode, resultCode, data);
                    // Unregisters after the first matching result, so each receiver handles one
                    // result.
                    context.unregisterReceiver(this);
                }
            }
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }
}
