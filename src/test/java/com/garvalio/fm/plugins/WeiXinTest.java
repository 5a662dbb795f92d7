/*
 * Drives the fm.weixin plugin through a Robolectric host and checks both what it hands to WeChat
 * and what it reports back. WeChat counts as installed only after installWeChat registers its
 * package with the shadow package manager. Share, login and pay calls are checked by reading the
 * extras of the next activity the host's activity started. WeChat's replies are played by building
 * WXEntryActivity with a crafted intent, or by sending a broadcast. Their outcome is then read
 * back through the host's wechatCallback and the named callbacks.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.plugins.weixin.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiXinTest {

    private Host host;

    @Before
    public void start() {
        // Runs before each test, so every test starts from a new host with STORAGE and LOCATION.
        host = Host.start(com.garvalio.fm.core.Permission.STORAGE, com.garvalio.fm.core.Permission.LOCATION);
    }

    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // Registering a package named com.tencent.mm is what makes the plugin see WeChat;
        // installedOrNot shows both states.
        shadowOf(host.activity.getPackageManager()).installPackage(info);
    }

    private Bundle sent(String method, String args) {
        return sent(method, args, null);
    }

    /**
     * Runs a call that must reach WeChat and returns the extras of the intent it started.
     * getNextStartedActivity gives null when no activity was started, so a call that starts none
     * fails with a NullPointerException on the next line rather than an assertion.
     */
    private Bundle sent(String method, String args, String callback) {
        assertEquals("true", host.run("fm.weixin", method, args, callback));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        assertEquals("YOUR_WEIXIN_APP_ID", intent.getStringExtra("_wxapi_appid"));
        return intent.getExtras();
    }

    @Test
    public void installedOrNot() {
        assertEquals("false", host.run("fm.weixin", "isWXInstalled", null, null));
        assertEquals("false", host.run("fm.weixin", "sendText", "{\"message\":\"hi\"}", null));
        // A share refused for lack of WeChat must start no activity at all.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        installWeChat();
        assertEquals("true", host.run("fm.weixin", "isWXInstalled", null, null));
    }

    @Test
    public void sharesHandTheMessageToWeChat() throws Exception {
        installWeChat();
        Bundle text = sent("sendText", "{\"message\":\"你好\",\"scene\":1}");
        assertEquals("你好", text.getString("_wxtextobject_text"));
        assertEquals(1, text.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals(2, text.getInt("_wxapi_command_type"));
        // The transaction id is expected to begin with the kind of message, here text_.
        assertTrue(text.getString("_wxapi_basereq_transaction").startsWith("text_"));

        Bundle page = sent("sendWebPage", "{\"url\":\"https://127.0.0.1/p\",\"title\":\"T\",\"scene\":7}");
        assertEquals("https://127.0.0.1/p", page.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("T", page.getString("_wxobject_title"));
        // The page asked for scene 7 but the request carries 0, so a scene the plugin does not
        // take is expected to fall back to 0.
        assertEquals(0, page.getInt("_wxapi_sendmessagetowx_req_scene"));

        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        File image = new File(host.activity.getFilesDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle picture = sent("sendImage", "{\"path\":\"" + image + "\",\"image\":\"" + image + "\"}");
        assertEquals(image.getPath(), picture.getString("_wximageobject_imagePath"));
        byte[] thumb = picture.getByteArray("_wxobject_thumbdata");
        // The thumbnail must exist and be at most 32 * 1024 = 32768 bytes.
        assertTrue(thumb.length > 0 && thumb.length <= 32 * 1024);
        // An image path that does not exist drops only the thumbnail; the text share still goes
        // out, as sent asserts.
        assertNull(sent("sendText", "{\"message\":\"hi\",\"image\":\"" + image + ".missing\"}").getByteArray("_wxobject_thumbdata"));

        assertEquals("/sdcard/a.pdf", sent("sendFile", "{\"path\":\"/sdcard/a.pdf\"}").getString("_wxfileobject_filePath"));
        assertEquals("https://127.0.0.1/v.mp4", sent("sendVideo", "{\"url\":\"https://127.0.0.1/v.mp4\"}").getString("_wxvideoobject_videoUrl"));
        Bundle music = sent("sendMusic", "{\"url\":\"https://127.0.0.1/m.mp3\",\"path\":\"/sdcard/m.mp3\"}");
        assertEquals("https://127.0.0.1/m.mp3", music.getString("_wxmusicobject_musicUrl"));
        assertEquals("file:///sdcard/m.mp3", music.getString("_wxmusicobject_musicDataUrl"));
    }

    @Test
    public void authorityPayAndWeChatsAnswer() throws Exception {
        installWeChat();
        Bundle auth = sent("sendAuthority", null, "auth");
        assertEquals("snsapi_userinfo", auth.getString("_wxapi_sendauth_req_scope"));

        // Its result is not checked, and the intent is read directly rather than through sent, so
        // the app id is checked in the pay request's own extra.
        host.run("fm.weixin", "pay", "{\"partnerid\":\"p1\",\"prepayid\":\"wx1\",\"noncestr\":\"n\",\"sign\":\"S\",\"package\":\"Sign=WXPay\",\"timestamp\":\"123\"}", null);
        Bundle pay = shadowOf(host.activity).getNextStartedActivity().getExtras();
        assertEquals(5, pay.getInt("_wxapi_command_type"));
        assertEquals("YOUR_WEIXIN_APP_ID", pay.getString("_wxapi_payreq_appid"));
        assertEquals("wx1", pay.getString("_wxapi_payreq_prepayid"));
        assertEquals("Sign=WXPay", pay.getString("_wxapi_payreq_packagevalue"));

        // Building and setting up WXEntryActivity with this intent plays WeChat's reply, here
        // command type 5 as the pay request carried, with errcode -2.
        Intent answer = new Intent().setClassName(host.activity, "com.garvalio.tower.wxapi.WXEntryActivity")
                .putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", -2);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals("-2", host.await("wechatCallback"));
        // A reply to the pay request must not answer the pending auth callback.
        assertFalse(host.has("auth"));

        // The same intent is reused, so extras accumulate: the command type becomes 1, errcode 0,
        // and the token CODE1 reaches auth as data with status 1.
        answer.putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_sendauth_resp_token", "CODE1");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals("0", host.await("wechatCallback"));
        assertEquals("{\"status\":1,\"data\":\"CODE1\"}", host.result("auth").toString());
        // The first auth callback was already answered, so a new request is needed before the
        // failing reply.
        sent("sendAuthority", null, "auth");
        // Without a token and with errcode -4, auth gets status -1 with the errcode as its data.
        answer.putExtra("_wxapi_baseresp_errcode", -4).removeExtra("_wxapi_sendauth_resp_token");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals("{\"status\":-1,\"data\":\"-4\"}", host.result("auth").toString());
        assertEquals("-4", host.await("wechatCallback"));
        // A pay result may also come as a broadcast whose action joins com.garvalio.tower, the app
        // id and pay; its errCode reaches wechatCallback too.
        host.activity.sendBroadcast(new Intent("com.garvalio.tower.YOUR_WEIXIN_APP_ID.pay").putExtra("errCode", "0"));
        assertEquals("0", host.await("wechatCallback"));
    }

    @Test
    public void orderAndOrderQueryCantReachThePaymentServer() throws Exception {
        host.run("fm.weixin", "order", "{}", "order");
        JSONObject order = host.result("order");
        assertEquals(-1, order.getInt("status"));
        // The failure text must name the server's host: wxpay.wxutil.com for order,
        // api.mch.weixin.qq.com for orderQuery.
        assertTrue(order.getString("data").contains("wxpay.wxutil.com"));
        host.run("fm.weixin", "orderQuery", "{\"out_trade_no\":\"T1\"}", "query");
        assertTrue(host.result("query").getString("data").contains("api.mch.weixin.qq.com"));
    }
}
