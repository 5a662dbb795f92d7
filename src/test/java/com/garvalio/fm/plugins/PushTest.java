/*
 * Tests the fm.push plugin. Starting the host launches the plugin's IntentService, and deliver()
 * runs that service on an intent so its output reaches the page as frontDeskReceiveMessage events.
 * The client id that is reported depends on the device manufacturer read at start, so tests set
 * the manufacturer before Host.start. Notifications are read back from the NotificationManager
 * shadow, icons come from a file or a local HTTP server, and the badge and DeskService tests check
 * the broadcasts and services the plugin starts.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.plugins.push.IntentService;
import com.garvalio.fm.plugins.push.alive.DeskService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Host host;

    private NotificationManager notifications() {
        return (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void deliver(Intent intent) {
        // Runs create and one start command with start id 1, then idles the main looper so work
        // the service posts reaches the page.
        Robolectric.buildService(IntentService.class, intent).create().startCommand(0, 1);
        Host.idle();
    }

    @Test
    public void getuiAtStartHandsTheClientIdToThePage() throws Exception {
        host = Host.start(Permission.STORAGE);
        // Host start is expected to have started IntentService first; replaying its intent
        // produces the client id event.
        Intent started = shadowOf(host.activity.getApplication()).getNextStartedService();
        assertEquals(IntentService.class.getName(), started.getComponent().getClassName());
        deliver(started);
        String id = (String) host.await("frontDeskReceiveMessage");
        // The id is 32 characters, and getClientId and getDeviceToken both return that same value.
        assertEquals(32, id.length());
        assertEquals(id, host.run("fm.push", "getClientId", null, null));
        assertEquals(id, host.run("fm.push", "getDeviceToken", null, null));

        host.run("fm.push", "bindAlias", "{\"alias\":\"u1\"}", "bind");
        JSONObject bound = host.result("bind").getJSONObject("data");
        assertEquals("bindAlias", bound.getString("action"));
        assertTrue(bound.getBoolean("result"));
        host.run("fm.push", "unbindAlias", "{\"alias\":\"u1\"}", "unbind");
        assertEquals("unbindAlias", host.result("unbind").getJSONObject("data").getString("action"));
        assertEquals("true", host.run("fm.push", "setTags", "{\"tags\":[\"a\",\"b\"]}", null));
        host.run("fm.push", "setPushEnable", "{\"enable\":false}", "enable");
        // The enable flag comes back as the string false, together with an empty error field.
        assertEquals("{\"enable\":\"false\",\"error\":\"\"}", host.result("enable").getString("data"));
    }

    @Test
    public void xiaomiAndHuaweiByManufacturer() throws Exception {
        // The manufacturer is set before start because start reads it; with Xiaomi, getClientId
        // returns a 32-character id and the same id arrives as an event.
        ShadowBuild.setManufacturer("Xiaomi");
        host = Host.start(Permission.STORAGE);
        String regId = host.run("fm.push", "getClientId", null, null);
        assertEquals(32, regId.length());
        assertEquals(regId, host.await("frontDeskReceiveMessage"));
        host.run("fm.push", "setBadger", "{\"count\":3}", null);
        // Under Xiaomi, setBadger logs nothing.
        assertFalse(host.has("logged"));

        ShadowBuild.setManufacturer("HUAWEI");
        // Registers the com.huawei.hwid package and restarts the host so the new start sees both
        // the manufacturer and the package.
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(host.activity.getPackageManager()).installPackage(hms);
        host.controller.pause().stop().destroy();
        host = Host.start(Permission.STORAGE);
        String token = (String) host.await("frontDeskReceiveMessage");
        assertEquals(token, host.run("fm.push", "getClientId", null, null));
    }

    @Test
    public void sendMessageTapAndStartMessage() throws Exception {
        host = Host.start(Permission.STORAGE);
        host.run("fm.push", "sendMessage", "{\"title\":\"T\",\"body\":\"B\",\"data\":\"{}\"}", null);
        assertEquals(1, shadowOf(notifications()).size());
        android.app.Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("T", shadowOf(notification).getContentTitle().toString());
        // Before any notification is tapped, getStartMsg returns an empty string.
        assertEquals("", host.run("fm.push", "getStartMsg", null, null));

        // Firing the content intent removes the notification and stores a start message beginning
        // msgid_, which getStartMsg returns once and then clears.
        notification.contentIntent.send();
        Host.idle();
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(host.run("fm.push", "getStartMsg", null, null).startsWith("msgid_"));
        assertEquals("", host.run("fm.push", "getStartMsg", null, null));
        // setStartMsg echoes the stored message.
        assertEquals("next", host.run("fm.push", "setStartMsg", "{\"msg\":\"next\"}", null));
    }

    @Test
    public void iconsFromAFileOrAUrl() throws Exception {
        host = Host.start(Permission.STORAGE);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        File icon = new File(host.activity.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.run("fm.push", "sendMessage", "{\"title\":\"file\",\"icon\":\"" + icon + "\"}", null);
        // An icon given as a readable file path becomes the notification's large icon.
        assertNotNull(shadowOf(notifications()).getAllNotifications().get(0).getLargeIcon());

        // A missing icon file is reported as a logged event with the message file not found.
        host.run("fm.push", "sendMessage", "{\"title\":\"none\",\"icon\":\"" + icon + ".missing\"}", null);
        assertEquals("file not found", ((JSONObject) host.await("logged")).getString("message"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which getAddress reads back to build the icon
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            host.run("fm.push", "sendMessage", "{\"title\":\"url\",\"icon\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png\"}", null);
            // The URL icon is fetched asynchronously, so the test polls until the manager holds
            // two notifications; stop(0) in finally frees the port even when the wait fails.
            WebTest.until(() -> shadowOf(notifications()).size() == 2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPushedMessageGoesToThePageOrBecomesANotification() throws Exception {
        host = Host.start(Permission.STORAGE);
        Intent message = new Intent(host.activity, IntentService.class).putExtra("action", "message")
                .putExtra("messageid", "m1").putExtra("payload", "{\"title\":\"T\",\"body\":\"B\"}".getBytes());
        deliver(message);
        // While the activity is resumed, the payload reaches the page unchanged.
        assertEquals("{\"title\":\"T\",\"body\":\"B\"}", host.await("frontDeskReceiveMessage"));
        // After a pause, delivering the same message raises a notification whose text is the
        // payload's body.
        host.controller.pause();
        Host.idle();
        deliver(message);
        assertEquals("B", shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void badgesAndTheKeepAliveService() throws Exception {
        host = Host.start(Permission.STORAGE);
        host.run("fm.push", "setBadger", "{\"count\":2}", null);
        // With no receiver registered for the badge intent, setBadger logs a failure to resolve
        // it.
        assertTrue(((JSONObject) host.await("logged")).getString("message").contains("unable to resolve intent"));
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        // Registers a launcher for the badge action so the next setBadger has a receiver to
        // broadcast to.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(badge, launcher);
        host.run("fm.push", "setBadger", "{\"count\":-4}", null);
        Intent sent = shadowOf(host.activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> badge.getAction().equals(i.getAction())).findFirst().get();
        // The count of -4 is sent as a badge_count of 0.
        assertEquals(0, sent.getIntExtra("badge_count", -1));

        host.run("fm.push", "startDeskService", null, null);
        Intent start = shadowOf(host.activity.getApplication()).getNextStartedService();
        // Other services, such as the IntentService started with the host, can come first in the
        // queue, so this skips ahead to the DeskService intent.
        while (!DeskService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(host.activity.getApplication()).getNextStartedService();
        }
        ServiceController<DeskService> service = Robolectric.buildService(DeskService.class, start).create().startCommand(0, 1);
        // The started DeskService runs in the foreground with a notification, and destroying it
        // afterwards ends the foreground state.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        host.run("fm.push", "stopDeskService", null, null);
        assertEquals(DeskService.class.getName(), shadowOf(host.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
