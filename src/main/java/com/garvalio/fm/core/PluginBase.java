/*
 * Base for named plugins that a PluginManager holds and that call each other by method name.
 * runNative takes a JSON request naming a plugin, a method and optional args and callback, finds
 * the plugin through the manager and dispatches through execute. execute looks up a method
 * declared on the plugin's own class by the exact runtime classes of the arguments and returns its
 * result as a string. Helpers run work on the caller's thread, a background thread or the UI
 * thread, and report any thrown error to a PluginResponse. The fragment-based and context-based
 * helpers need setFragment and init to have run.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class PluginBase {

    protected PluginManager pluginManager;
    protected Activity context;
    protected Fragment fragment;

    public abstract String name();

    void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onPageStarted(String url, Bitmap favicon) {
    }

    public void onResult(String source, String method, Object result) {
    }

    public void onResult(final String method, final Object result) {
        // Only plugins whose own class declares onResult(String, String, Object) are notified.
        // getDeclaredMethod ignores the inherited no-op, and plugins without the method are
        // skipped through the caught exception.
        for (final PluginBase api : pluginManager.getPlugins().values()) {
            if (api == this) {
                continue;
            }
            try {
                api.getClass().getDeclaredMethod("onResult", String.class, String.class, Object.class);
                api.onResult(this.name(), method, result);
            } catch (NoSuchMethodException ignore) {
            }
        }
    }

    protected void init(Activity context) {
        this.context = context;
    }

    /**
     * For example, {class: fm.web, method: loadFromCore, args: {...}, callback: cb} calls
     * execute("loadFromCore", PluginRequest, PluginResponse) on the fm.web plugin. Any JSON error,
     * such as a missing class or method key, returns an empty string.
     */
    public String runNative(String data) {
        try {
            JSONObject params = new JSONObject(data);
            String key = params.getString("class");
            String method = params.getString("method");
            PluginBase provider = this.pluginManager.getPlugin(key);
            final String result;
            if (provider == null) {
                String finalCallBackName = (params.has("callback") ? params.getString("callback") : null);
                if (finalCallBackName != null) {
                    // With no provider, the error callback is bound to this plugin instead, and
                    // the call result is empty.
                    new PluginResponse(this, finalCallBackName).onError("plugin " + key + " not found");
                }
                result = "";
            } else {
                PluginRequest parameter;
                if (params.has("args")) {
                    parameter = new PluginRequest(params.getJSONObject("args"));
                } else {
                    parameter = null;
                }
                String callBackName;
                PluginResponse callback;
                if (params.has("callback")) {
                    callBackName = params.getString("callback");
                    callback = new PluginResponse(provider, callBackName);
                } else {
                    callback = null;
                }
                // Only the arguments actually present are passed. The target method must therefore
                // declare one of: no parameters, (PluginResponse), (PluginRequest) or
                // (PluginRequest, PluginResponse).
                if (parameter == null) {
                    if (callback == null) {
                        result = provider.execute(method);
                    } else {
                        result = provider.execute(method, callback);
                    }
                } else {
                    if (callback == null) {
                        result = provider.execute(method, parameter);
                    } else {
                        result = provider.execute(method, parameter, callback);
                    }
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String execute(final String methodName, Object... args) {
        String returnValue;
        try {
            Class[] classes = new Class[args.length];
            for (int index = 0; index < args.length; index++) {
                // Runtime classes must match the declared parameters exactly, so a primitive
                // parameter never matches. A null argument throws here and ends in the catch.
                classes[index] = args[index].getClass();
            }
            // Only methods declared on the concrete class are found, not inherited ones;
            // setAccessible lets private methods be called.
            Method method = this.getClass().getDeclaredMethod(methodName, classes);
            method.setAccessible(true);
            Object result = method.invoke(this, args);
            returnValue = (result != null ? result.toString() : "");
        } catch (Exception e) {
            returnValue = "";
            e.printStackTrace();
            // A trailing PluginResponse receives the error, unwrapped to its cause when there is
            // one, so an exception thrown inside the target method reaches the caller.
            if (args.length > 0 && args[args.length - 1] instanceof PluginResponse) {
                ((PluginResponse) args[args.length - 1]).onError(e.getCause() != null ? e.getCause() : e);
            }
        }
        return returnValue;
    }

    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        // The receiver is registered and the activity started from the fragment, so the result
        // comes back through LifeFragment's broadcast to that receiver.
        ActivityEvent.startActivityForResult(this.fragment, receiver);
    }

    protected void startActivityForResult(Intent intent, int requestCode) {
        // Without a receiver, the result only reaches ActivityEvent subclasses that declare
        // onActivityResult.
        this.fragment.startActivityForResult(intent, requestCode);
    }

    protected void requestPermissions(Permission.PermissionReceiver receiver) {
        if (receiver != null) {
            Permission.requestPermissions(this.fragment, receiver);
        }
    }

    protected void requestPermissions(String[] permissions, int requestCode, Permission.PermissionReceiver receiver) {
        if (receiver != null) {
            // Overwrites the receiver's permissions and request code before delegating; a null
            // receiver requests nothing.
            receiver.permissions = permissions;
            receiver.requestCode = requestCode;
            Permission.requestPermissions(this.fragment, receiver);
        }
    }

    protected final JSONObject getJSONObject(String[] names, Object[] values) {
        JSONObject thisObject = new JSONObject();
        // More names than values yields an empty object, and extra values are ignored. For
        // example, names {a, b} with values {1} gives {}, while values {1, 2, 3} gives {a:1, b:2}.
        if (names.length <= values.length) {
            try {
                for (int i = 0; i < names.length; i++) {
                    thisObject.put(names[i], values[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return thisObject;
    }

    protected int getStatusBarHeight() {
        int result;
        Resources resources = context.getResources();
        // Looks up the platform's status bar dimension by name; returns 0 when the resource is not
        // found.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            result = 0;
        }
        return result;
    }

    protected int getScreenWidth() {
        // Uses the display metrics of the app's resources, which can exclude system decorations
        // such as a navigation bar. getRealWidth and getRealHeight include them from API 17.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    protected int getRealWidth() {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    protected int getRealHeight() {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    /**
     * Runs the block on the calling thread. A throw is logged, passed to the callback and turns
     * the result into an empty string.
     */
    public String sync(PluginResponse callback, SyncBlock synchronize) {
        String result;
        try {
            result = synchronize.run();
        } catch (Throwable e) {
            FmLog.e(e.toString());
            if (callback != null) {
                callback.onError(e);
            }
            result = "";
        }
        return result;
    }

    public String sync(SyncBlock synchronize, PluginResponse callback) {
        // Single-element arrays let the worker thread write values that the caller reads after
        // waiting.
        final String[] result = {""};
        final boolean[] done = {false};
        final Object lock = new Object();
        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        result[0] = synchronize.run();
                    } catch (Throwable e) {
                        FmLog.e(e.toString());
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                    done[0] = true;
                    lock.notify();
                    service.shutdownNow();
                }
            }
        });
        // The done flag covers both orders. If the worker finished first, the loop never waits;
        // otherwise wait releases the lock so the worker can run. The caller stays blocked until
        // the block returns, so calling this on the UI thread blocks it for that long.
        synchronized (lock) {
            try {
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException ignore) {
                // On interrupt, the flag is restored and the current result, possibly still empty,
                // is returned without waiting further.
                Thread.currentThread().interrupt();
            }
        }
        return result[0];
    }

    /**
     * Runs the block on a new background thread; shutdown lets the task finish and then frees the
     * thread. Errors reach the callback on that thread.
     */
    public void async(AsyncBlock asynchronous, PluginResponse callback) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    asynchronous.run();
                } catch (Throwable e) {
                    FmLog.e(e.toString());
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
        service.shutdown();
    }

    public void async(PluginResponse callback, AsyncBlock asynchronous) {
        // Runs the block on the UI thread; only the argument order tells this apart from the
        // background overload.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    asynchronous.run();
                } catch (Throwable e) {
                    FmLog.e(e.toString());
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * May throw anything; sync turns a throw into an empty result.
     */
    public interface SyncBlock {
        String run() throws Throwable;
    }

    public interface AsyncBlock {
        void run() throws Throwable;
    }
}
