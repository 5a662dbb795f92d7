/*
 * Exercises the fm.qq plugin's login and share calls. Each call starts QQEntryActivity for a
 * result. handOn() builds that activity, checks that it forwards to Tencent's agent activity,
 * answers it with a given intent, and then passes the entry's own result back to the host. This
 * mirrors the round trip through the QQ app. tencent() reads the plugin's static Tencent instance
 * so the logout state can be checked.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.plugins.qq.QQEntryActivity;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QQTest {

    private Host host;

    @Before
    public void start() {
        // Every test starts from a host with no permissions granted.
        host = Host.start();
    }

    private void installQQ() {
        // isQQInstalled reports true once this package name is installed in the package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mobileqq";
        shadowOf(host.activity.getPackageManager()).installPackage(info);
    }

    private static Tencent tencent() throws Exception {
        // The field is static, so get takes null; the class is loaded by name.
        Field field = Class.forName("com.garvalio.fm.plugins.qq.QQApi").getDeclaredField("tencent");
        field.setAccessible(true);
        return (Tencent) field.get(null);
    }

    // Runs the entry activity that QQApi started, and answers what it handed to QQ.
    private Intent handOn(ShadowActivity.IntentForResult entry, Intent answer) {
        QQEntryActivity activity = Robolectric.buildActivity(QQEntryActivity.class, entry.intent).setup().get();
        ShadowActivity.IntentForResult toQQ = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Tencent.QQ_AGENT, toQQ.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(toQQ.intent, Activity.RESULT_OK, answer);
        // The entry has to receive QQ's answer first, because only then does it hold a result to
        // forward to the host.
        shadowOf(host.activity).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return toQQ.intent;
    }

    @Test
    public void loginSetsTheTokenAndAsksForTheUser() throws Exception {
        assertEquals("false", host.run("fm.qq", "isQQInstalled", null, null));
        installQQ();
        assertEquals("true", host.run("fm.qq", "isQQInstalled", null, null));
        host.run("fm.qq", "login", null, "login");
        ShadowActivity.IntentForResult entry = shadowOf(host.activity).getNextStartedActivityForResult();
        // The answer is QQ's response JSON with an openid, an access token and an expiry.
        Intent toQQ = handOn(entry, new Intent().putExtra("key_response",
                "{\"openid\":\"o1\",\"access_token\":\"t1\",\"expires_in\":7776000}"));
        assertEquals("action_login", toQQ.getStringExtra("key_action"));
        JSONObject user = host.result("login").getJSONObject("data");
        // The login result carries oauth_consumer_key, the access token, and a nested token object
        // with the openid.
        assertEquals("YOUR_QQ_APP_ID", user.getString("oauth_consumer_key"));
        assertEquals("t1", user.getString("access_token"));
        assertEquals("o1", user.getJSONObject("token").getString("openid"));

        host.run("fm.qq", "logout", null, null);
        // Logout clears the token on the shared static Tencent instance.
        assertNull(tencent().getAccessToken());

        // Both a cancelled entry and an answer without an access_token end the login with status
        // -1.
        for (String answer : new String[]{null, "{\"openid\":\"o1\"}"}) {
            host.run("fm.qq", "login", null, "login");
            entry = shadowOf(host.activity).getNextStartedActivityForResult();
            if (answer == null) {
                shadowOf(host.activity).receiveResult(entry.intent, Activity.RESULT_CANCELED, null);
            } else {
                handOn(entry, new Intent().putExtra("key_response", answer));
            }
            assertEquals(-1, host.result("login").getInt("status"));
        }
    }

    private Bundle shared(String method, String args) {
        host.run("fm.qq", method, args, null);
        ShadowActivity.IntentForResult entry = shadowOf(host.activity).getNextStartedActivityForResult();
        // Answers with an empty intent and returns the key_params bundle the entry handed to QQ.
        return handOn(entry, new Intent()).getBundleExtra("key_params");
    }

    @Test
    public void sharesHandTheBundleToQQ() throws Exception {
        installQQ();
        // A text share with isToZone true gives req_type 1 and cflag 1, and the url becomes
        // targetUrl.
        Bundle text = shared("sendToQQ", "{\"type\":\"text\",\"title\":\"T\",\"description\":\"D\",\"url\":\"https://127.0.0.1/t\",\"isToZone\":true}");
        assertEquals(1, text.getInt("req_type"));
        assertEquals("https://127.0.0.1/t", text.getString("targetUrl"));
        assertEquals(1, text.getInt("cflag"));
        // A local image path goes into imageLocalUrl, while an http image goes into imageUrl.
        assertEquals("/sdcard/a.png", shared("sendToQQ", "{\"type\":\"image\",\"images\":[\"/sdcard/a.png\"]}").getString("imageLocalUrl"));
        assertEquals("https://127.0.0.1/a.png", shared("sendToQQ", "{\"type\":\"image\",\"images\":[\"https://127.0.0.1/a.png\"]}").getString("imageUrl"));
        Bundle music = shared("sendToQQ", "{\"type\":\"music\",\"musicUrl\":\"https://127.0.0.1/m.mp3\"}");
        // A music share gives req_type 2 and puts musicUrl in audio_url; for video, videoUrl
        // becomes targetUrl.
        assertEquals(2, music.getInt("req_type"));
        assertEquals("https://127.0.0.1/m.mp3", music.getString("audio_url"));
        assertEquals("https://127.0.0.1/v.mp4", shared("sendToQQ", "{\"type\":\"video\",\"videoUrl\":\"https://127.0.0.1/v.mp4\"}").getString("targetUrl"));

        Bundle zone = shared("sendToZone", "{\"type\":\"text\",\"title\":\"T\",\"preview\":\"https://127.0.0.1/p.png\"}");
        // A zone text share gives req_type 0, and the preview becomes the first entry of the
        // imageUrl list, which holds every image given.
        assertEquals(0, zone.getInt("req_type"));
        assertEquals("https://127.0.0.1/p.png", zone.getStringArrayList("imageUrl").get(0));
        assertEquals(2, shared("sendToZone", "{\"type\":\"image\",\"images\":[\"https://127.0.0.1/a.png\",\"https://127.0.0.1/b.png\"]}")
                .getStringArrayList("imageUrl").size());
        assertEquals("https://127.0.0.1/m.mp3", shared("sendToZone", "{\"type\":\"music\",\"musicUrl\":\"https://127.0.0.1/m.mp3\"}").getString("audio_url"));
    }
}
