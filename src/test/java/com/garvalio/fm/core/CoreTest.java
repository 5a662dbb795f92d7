/*
 * Robolectric tests of the core runtime, driven through the Host test double. They cover plugin
 * loading at start, runNative calls and their {status, data} callbacks, an unknown plugin,
 * forwarding of lifecycle, key and intent events, and how a permission answer given to the
 * LifeFragment either releases or fails a call that was waiting for it.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void startLoadsThePluginsNamedInTheManifest() {
        for (String key : new String[]{"count", "fm.a", "fm.b", "fm.c", "version"}) {
            // Sets each of these keys to 1 in the app's meta-data before startup reads it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.garvalio.tower").applicationInfo.metaData.putInt(key, 1);
        }
        // Empties the registry, so only what startup loads, plus the Host itself, is present
        // afterwards.
        Model.getPluginManager().getPlugins().clear();
        Host host = Host.start();
        assertNotNull(Model.getPluginManager().getPlugin("fm.database"));
        assertNotNull(Model.getPluginManager().getPlugin("fm.images"));
        assertNotNull(Model.getPluginManager().getPlugin("fm.task"));
        assertNotNull(host.activity.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG));
    }

    @Test
    public void runNativeReachesThePluginAndTheResultReachesTheHost() throws Exception {
        // Storage is granted up front, so the database call runs without waiting for a permission
        // answer.
        Host host = Host.start(Permission.STORAGE);
        host.run("fm.database", "openOrCreateDatabase", "{\"path\":\"core.db\"}", "opened");
        JSONObject result = host.result("opened");
        assertEquals(1, result.getInt("status"));
        assertTrue(result.get("data") instanceof Integer);
    }

    @Test
    public void anUnknownPluginAnswersNotFound() throws Exception {
        Host host = Host.start();
        // The direct return value is "", and the failure comes back only through the callback.
        assertEquals("", host.run("fm.nothing", "any", null, "cb"));
        JSONObject result = host.result("cb");
        assertEquals(-1, result.getInt("status"));
        assertEquals("plugin fm.nothing not found", result.getString("data"));
    }

    public static class Recorder extends ActivityEvent {
        /**
         * Records calls in arrival order as comma-terminated tokens.
         */
        final StringBuilder calls = new StringBuilder();

        @Override
        public void onPause() {
            calls.append("pause,");
        }

        @Override
        public void onResume() {
            calls.append("resume,");
        }

        @Override
        public void onKeyDown(KeyEvent event) {
            calls.append("key").append(event.getKeyCode()).append(',');
        }

        @Override
        public void onNewIntent(android.content.Intent intent) {
            calls.append("intent:").append(intent.getAction()).append(',');
        }
    }

    @Test
    public void lifecycleKeyAndIntentEventsReachActivityEvents() {
        Host host = Host.start();
        // The recorder is only constructed; the expected string below requires it to receive the
        // events that follow.
        Recorder recorder = new Recorder();
        host.controller.pause().resume();
        Host.idle();
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The expected string holds only key 4, which is KEYCODE_BACK, so this press must leave no
        // entry.
        assertFalse(Model.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        host.controller.newIntent(new android.content.Intent("fm.test"));
        Host.idle();
        assertEquals("pause,resume,key4,intent:fm.test,", recorder.calls.toString());
    }

    @Test
    public void loadWebIsFalseWithoutTheWebPlugin() {
        Host.start();
        Model.getPluginManager().getPlugins().remove("fm.web");
        assertFalse(Model.loadWeb("file:///android_asset/index.html", false));
    }

    @Test
    public void aRefusedPermissionAnswersDenied() throws Exception {
        Host host = Host.start();
        host.run("fm.database", "openOrCreateDatabase", "{\"path\":\"core.db\"}", "opened");
        Model.LifeFragment fragment = (Model.LifeFragment) host.fragment;
        // Request code 17 with one denied entry must fail the waiting call, even though the other
        // permission is granted.
        fragment.onRequestPermissionsResult(17, Permission.STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject result = host.result("opened");
        assertEquals(-1, result.getInt("status"));
        assertEquals("permission denied", result.getString("data"));
    }

    @Test
    public void aGrantedAnswerRunsTheJob() throws Exception {
        Host host = Host.start();
        host.run("fm.database", "openOrCreateDatabase", "{\"path\":\"core.db\"}", "opened");
        // Without granted storage, the call waits for the permission answer and has produced no
        // callback yet.
        assertFalse(host.has("opened"));
        ((Model.LifeFragment) host.fragment).onRequestPermissionsResult(17, Permission.STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, host.result("opened").getInt("status"));
    }
}
