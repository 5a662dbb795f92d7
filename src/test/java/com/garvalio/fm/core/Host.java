/*
 * Stands in for the "fm.qt" host plugin in tests. start() grants the given permissions, sets up
 * the contacts and media providers, registers the Host, and builds MainActivity. run() builds a
 * runNative JSON request and hands it to another loaded plugin. Every onResult is stored as
 * {source, method, result}. await() polls this list, idling the main looper between checks, and
 * consumes the first entry that matches. has() checks the list without consuming.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.media.MediaProvider;
import com.garvalio.tower.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part ("fm.qt" in the Qt host): starts MainActivity, joins the loaded plugins,
 * calls runNative through another plugin (as the page does through fm.web) and collects every result that reaches it.
 */
public final class Host extends PluginBase {

    /**
     * Guarded by its own lock because plugins may answer from threads other than the test thread.
     */
    public final List<Object[]> results = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static Host start(String[]... granted) {
        for (String[] permissions : granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Host host = new Host();
        host.setPluginManager(Model.getPluginManager());
        // Registered before the activity is built, so the Host is already in the plugin map during
        // startup.
        Model.getPluginManager().getPlugins().put(host.name(), host);
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.setFragment(host.activity.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG));
        host.init(host.activity);
        idle();
        return host;
    }

    public android.app.Fragment fragment() {
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public String name() {
        return "fm.qt";
    }

    @Override
    public void onResult(String source, String method, Object result) {
        // Appends in arrival order, so await() returns the oldest matching result first.
        synchronized (results) {
            results.add(new Object[]{source, method, result});
        }
    }

    public String run(String plugin, String method, String args, String callback) {
        // Args are inserted raw and must already be JSON; names are quoted without escaping. For
        // example, ("fm.nothing", "any", null, "cb") becomes
        // {"class":"fm.nothing","method":"any","callback":"cb"}.
        String json = "{\"class\":\"" + plugin + "\",\"method\":\"" + method + "\""
                + (args != null ? ",\"args\":" + args : "")
                + (callback != null ? ",\"callback\":\"" + callback + "\"" : "") + "}";
        String returned = call(json);
        // Runs main-thread work posted by the call before returning.
        idle();
        return returned;
    }

    /** Hands a runNative call to another loaded plugin, as the page does through fm.web. */
    public String call(String json) {
        PluginBase caller = this;
        for (PluginBase loaded : pluginManager.getPlugins().values()) {
            // Ends with the last plugin other than the Host that the map yields. If the Host is
            // the only plugin, it calls itself.
            caller = (loaded != this ? loaded : caller);
        }
        return caller.runNative(json);
    }

    /** The next result given under this method name, or a failure after the timeout. */
    public Object await(String method, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (results) {
                for (Object[] result : results) {
                    if (method.equals(result[1])) {
                        // The loop returns right after the removal, so iteration does not continue
                        // over the changed list.
                        results.remove(result);
                        return result[2];
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no result for " + method);
        return null;
    }

    public Object await(String method) {
        return await(method, 5000);
    }

    /** The {status, data} result under this callback name. */
    public JSONObject result(String callback) {
        // Throws ClassCastException if the stored result under this name is not a JSONObject.
        return (JSONObject) await(callback);
    }

    public boolean has(String method) {
        // Idles first so results posted to the main thread are counted. Nothing is removed.
        idle();
        synchronized (results) {
            for (Object[] result : results) {
                if (method.equals(result[1])) {
                    return true;
                }
            }
        }
        return false;
    }
}
