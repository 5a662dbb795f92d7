/*
 * Shared setup for the map plugin tests. each() runs a job once per plugin id. For each id it
 * starts a fresh host with storage permission, opens a map, runs the job and tears the activity
 * down, so host and plugin hold meaningful values only inside a job. run, event and open all
 * address whichever plugin each() last set. map() reads the plugin's AMap through reflection so
 * jobs can assert on markers, and tap() feeds synthetic touches to a view.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/** Drives fm.mapgd (MapApi) and fm.mapproject (ProjectMapApi) as the host does: each job runs against both. */
public abstract class Maps {

    /**
     * Jobs run against these ids in this order, and map() looks each id up in the plugin manager.
     */
    static final String[] PLUGINS = {"fm.mapgd", "fm.mapproject"};

    /**
     * Reassigned on every pass of each(), so between jobs these refer to the last plugin's
     * torn-down host.
     */
    Host host;
    String plugin;

    AMap map() throws Exception {
        Object api = Model.getPluginManager().getPlugin(plugin);
        // Reads a private field by its name on the plugin's runtime class, so each plugin class
        // must declare gaodeMap for map() to work.
        Field field = api.getClass().getDeclaredField("gaodeMap");
        field.setAccessible(true);
        return (AMap) field.get(api);
    }

    MapView view() {
        return WebTest.find(host.activity.getWindow().getDecorView(), MapView.class);
    }

    String run(String method, String args) {
        return host.run(plugin, method, args, null);
    }

    JSONObject event(String name) throws Exception {
        return new JSONObject(String.valueOf(host.await(name)));
    }

    void open(String extra) throws Exception {
        // The extra text is pasted just before the closing brace, so it must be empty or begin
        // with a comma, as each()'s position argument does; the map is ready once the loaded event
        // carries an empty string.
        run("open", "{\"x\":0,\"y\":0,\"width\":400,\"height\":600,\"latitude\":30.27,\"longitude\":120.13" + extra + "}");
        assertEquals("", host.await("loaded"));
    }

    void tap(View view, Point point, long hold) {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time; the up event is stamped down + hold + 10, so a 500 ms
        // hold releases 510 ms after the press.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        if (hold > 0) {
            // Advancing the main looper's clock lets delayed callbacks posted during the press run
            // before the release arrives.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(hold));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + hold + 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
        Host.idle();
    }

    interface Job {
        void run() throws Exception;
    }

    // Runs the job against each plugin, on a map opened at 30.27, 120.13 in a 400 × 600 view.
    void each(Job job) throws Exception {
        for (String name : PLUGINS) {
            plugin = name;
            host = Host.start(Permission.STORAGE);
            open(",\"position\":false");
            job.run();
            host.controller.pause().stop().destroy();
        }
    }

    Marker marker(String title) throws Exception {
        for (Marker marker : map().getMarkers()) {
            // Matches either the title or the snippet, the first such marker in getMarkers order
            // wins, and null means none matched.
            if (title.equals(marker.getTitle()) || title.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    static String point(double latitude, double longitude) {
        // Uses Java's double formatting, so point(30.27, 120.13) yields
        // {"latitude":30.27,"longitude":120.13}.
        return "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}";
    }
}
