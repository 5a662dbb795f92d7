/*
 * Bridges plugin requests to the WeChat OpenSDK: it sends share messages, starts login
 * authorization and app payment, and creates or queries payment orders over HTTP. The
 * constructor's ActivityEvent runs initSDK on create, which loads the app id and secret from
 * manifest meta-data and registers the IWXAPI, then listens for broadcasts whose action is the
 * package name plus the app id, with or without a ".pay" suffix. Each share method builds one
 * media object and hands it to sendMessage, which applies the shared title, description, thumbnail
 * and scene options. The order calls fill in merchant fields, sign them with generateSign,
 * serialize them with generateXml, POST the XML and decode the reply with parseXml inside an async
 * block. The OAuth helpers go through request, which appends the app id and secret as query
 * parameters.
 */
package com.garvalio.fm.plugins.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class WeiXinApi extends PluginBase {
    /**
     * Created in initSDK during the activity's onCreate, so the send and pay methods need that
     * callback to have run before they touch it.
     */
    private IWXAPI api;
    private String appId;
    private String appSecret;

    private String mch_id;// 商户号
    private String cipherKey;//密钥
    private String out_trade_no;//订单编号
    /**
     * Set by order from a successful reply; it keeps the most recent prepay id, and each new order
     * overwrites it.
     */
    private String prepay_id;//预支付编号
    /**
     * One-shot pending login callback: sendAuthority stores it, and the receiver clears it after
     * the first broadcast that carries a "code" extra.
     */
    private PluginResponse authorityCallback;//授权回调接口
    private PluginResponse payCallback;//支付回调接口


    /**
     * Receives the raw response body as bytes; request calls it from inside its async block.
     */
    private interface RequestCallback {
        void onGetData(byte[] data);
    }

    /**
     * The anonymous ActivityEvent ties SDK setup and receiver registration to the host activity's
     * lifecycle instead of to plugin construction.
     */
    public WeiXinApi() {
        new ActivityEvent() {
            private BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Accepts two actions, "<package>.<appId>" and the same string followed by
                    // ".pay", so login and payment results both arrive here.
                    if ((context.getPackageName() + "." + appId).equals(intent.getAction()) || (context.getPackageName() + "." + appId + ".pay").equals(intent.getAction())) {
                        String errCode = intent.getStringExtra("errCode");
                        Log.e(TAG, "onReceive: " + errCode);
                        // Every matching broadcast forwards its errCode through onResult, and this
                        // happens before any check for a pending login callback.
                        onResult("wechatCallback", errCode);
                        // Only broadcasts that carry a "code" extra settle the login callback; an
                        // errCode of "0" passes the code on, and any other value reports the
                        // errCode.
                        if (intent.hasExtra("code") && authorityCallback != null) {
                            if ("0".equals(errCode)) {
                                authorityCallback.onSuccess(intent.getStringExtra("code"));
                            } else {
                                authorityCallback.onError(errCode);
                            }
                            // Clearing the callback makes sure a later broadcast cannot fire the
                            // same response a second time.
                            authorityCallback = null;
                        }
                    }
                }
            };

            @Override
            public void onCreate() {
                super.onCreate();
                // initSDK must run first because the receiver's action strings are built from the
                // appId it loads.
                initSDK();
                IntentFilter intentFilter = new IntentFilter(context.getPackageName() + "." + appId);
                intentFilter.addAction(context.getPackageName() + "." + appId + ".pay");
                context.registerReceiver(receiver, intentFilter);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // Unregisters the same receiver instance that onCreate registered; the two calls
                // must stay paired.
                context.unregisterReceiver(receiver);
            }
        };
    }

    private void initSDK() {
        PackageManager packageManager = context.getPackageManager();
        try {
            // If the meta-data lookup throws, for example because the bundle is null, the error is
            // only printed and appId keeps its previous value.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            appId = bundle.getString("WeixinAppId");
            appSecret = bundle.getString("WeixinAppSecret");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The API is created and registered even when the lookup failed, using whatever appId
        // holds at this point.
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    @Override
    public String name() {
        return "fm.weixin";
    }

    //是否安装微信
    private String isWXInstalled() {
        return getBooleanString(api.isWXAppInstalled());
    }

    //发送授权
    private String sendAuthority(PluginResponse callback) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "fmweixin";
        // Transaction ids take the form "authority_" followed by the current millisecond count.
        req.transaction = getTransaction("authority");
        // Stored before sendReq so the receiver can find the callback; the string returned here
        // only says whether the request was sent, not how login ended.
        this.authorityCallback = callback;
        return getBooleanString(api.sendReq(req));
    }

    //发送网页
    private String sendWebPage(PluginRequest request) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = request.getString("url", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webPage;
        // Title and description default to the URL; sendMessage lets the request override either
        // one.
        msg.title = webPage.webpageUrl;
        msg.description = webPage.webpageUrl;
        return sendMessage(request, msg, getTransaction("webPage"));
    }

    //发送文件
    private String sendFile(PluginRequest request) {
        WXFileObject fileObject = new WXFileObject();
        fileObject.filePath = request.getString("path", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObject;
        msg.title = fileObject.filePath;
        msg.description = fileObject.filePath;
        return sendMessage(request, msg, getTransaction("file"));
    }

    //发送视频
    private String sendVideo(PluginRequest request) {
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = request.getString("url", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = videoObject;
        msg.description = videoObject.videoUrl;
        msg.title = videoObject.videoUrl;
        return sendMessage(request, msg, getTransaction("video"));
    }

    //发送音频
    private String sendMusic(PluginRequest request) {
        WXMusicObject music = new WXMusicObject();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        if (request.has("path")) {
            music.musicDataUrl = Uri.fromFile(new File(request.getString("path", ""))).toString();
            msg.title = music.musicDataUrl;
            msg.description = music.musicDataUrl;
        }
        // When both "path" and "url" are given, this block runs second, so the title and
        // description end up as the URL.
        if (request.has("url")) {
            music.musicUrl = request.getString("url", "");
            msg.title = music.musicUrl;
            msg.description = music.musicUrl;
        }
        return sendMessage(request, msg, getTransaction("music"));
    }

    //发送文本
    private String sendText(PluginRequest request) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = request.getString("message", "");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        // Only the title is filled in here; the description stays unset unless the request
        // supplies "description".
        msg.title = textObject.text;
        return sendMessage(request, msg, getTransaction("text"));
    }

    //发送图片
    private String sendImage(PluginRequest request) {
        WXImageObject imgObj = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        imgObj.imagePath = request.getString("path", "");
        msg.title = imgObj.imagePath;
        msg.description = imgObj.imagePath;
        return sendMessage(request, msg, getTransaction("image"));
    }

    private void pay(PluginRequest request) {
        String appid = request.getString("appid", "");
        String partnerid = request.getString("partnerid", "");
        String prepayid = request.getString("prepayid", "");
        String noncestr = request.getString("noncestr", "");
        String sign = request.getString("sign", "");
        String package1 = request.getString("package", "");
        String timestamp = request.getString("timestamp", "");
        Log.e("TAGhahaha", "pay: " + appid + " = " + partnerid + " = " + prepayid + " = " + noncestr + " = " + sign);
        PayReq req = new PayReq();
        // The app id comes from the manifest value loaded in initSDK; the other fields are copied
        // as given, and the sendReq result is not returned.
        req.appId = appId;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.packageValue = package1;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;
        api.sendReq(req);
    }

    private void order(PluginRequest request, PluginResponse orderCallback) {

        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                request.put("mch_id", "YOUR_MCH_ID");//商户号不是开放平台的id
                request.put("key", "YOUR_API_KEY");//密钥

                // The missing-value defaults are a fixed body text, a total_fee of "1" in the
                // smallest currency unit (so 0.01 of the main unit), and a fixed notify address.
                request.put("body", request.getString("body", "测试支付"));
                request.put("total_fee", request.getString("total_fee", "1"));//支付金额以分为单位
                request.put("notify_url", request.getString("notify_url", "http://wxpay.wxutil.com/pub_v2/pay/notify.v2.php"));//回调接口

                request.put("appid", appId);
                request.put("nonce_str", generateNonceString());
                // The order number is a 14-digit timestamp from yyyyMMddHHmmss, so it only changes
                // once per second.
                String out_trade_no = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
                request.put("out_trade_no", out_trade_no);//生成订单编号
                request.put("spbill_create_ip", getIPAddress());
                request.put("trade_type", "APP");
                // Signing has to happen after every field is in place; generateSign also removes
                // "key", so the secret never reaches the XML body.
                request.put("sign", generateSign(request));
                String xml = generateXml(request);
                System.out.println("_____" + xml);
                URL url = new URL("https://wxpay.wxutil.com/pub_v2/app/app_pay.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/xml");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(xml.getBytes());
                outputStream.flush();
                outputStream.close();
                InputStream inputStream = connection.getInputStream();
                PluginRequest result = parseXml(inputStream);
                System.out.println("______" + result);
                // A reply counts as a success only when it contains prepay_id; any other reply,
                // error fields included, goes to onError as a parsed map.
                if (result.has("prepay_id")) {
                    prepay_id = result.getString("prepay_id", "");
                    // The generated order number is added to the result so the caller can later
                    // pass it to orderQuery.
                    result.put("out_trade_no", request.getString("out_trade_no", ""));
                    orderCallback.onSuccess(result);
                } else {
                    orderCallback.onError(result);
                }
            }
        }, orderCallback);
    }

    private void orderQuery(PluginRequest request, PluginResponse orderQueryCallback) {

        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {

                request.put("mch_id", "YOUR_MCH_ID");
                request.put("key", "YOUR_API_KEY");//密钥
                request.put("appid", appId);
                request.put("nonce_str", generateNonceString());
                // The caller's out_trade_no is written back unchanged, or as an empty string if it
                // was missing.
                request.put("out_trade_no", request.getString("out_trade_no", ""));
                request.put("sign", generateSign(request));
                String xml = generateXml(request);
                System.out.println("_____" + xml);
                URL url = new URL("https://api.mch.weixin.qq.com/pay/orderquery");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/xml");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(xml.getBytes());
                outputStream.flush();
                outputStream.close();
                InputStream inputStream = connection.getInputStream();
                PluginRequest result = parseXml(inputStream);
                System.out.println("______" + result);
                // Only a trade_state of exactly "SUCCESS" counts as success; any other state, or a
                // missing one, is reported through onError along with the full reply.
                if (result.has("trade_state") && "SUCCESS".equals(result.getString("trade_state", ""))) {
                    orderQueryCallback.onSuccess(result);
                } else {
                    orderQueryCallback.onError(result);
                }
            }
        }, orderQueryCallback);
    }


    private String generateNonceString() {
        // A random UUID with its hyphens stripped gives 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 生成签名算法
     *
     * @param request 请求参数
     * @return 签名
     */
    private String generateSign(PluginRequest request) throws Exception {
        // Takes the secret out of the request so it is appended last and is not sorted or
        // serialized along with the other fields.
        String key = request.remove("key").toString();
        // The TreeMap orders parameter names by String.compareTo, i.e. by char value, which sets
        // the order in which they are concatenated.
        Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        Iterator<?> iterator = request.getArgs().keys();
        while (iterator.hasNext()) {
            String key1 = (String) iterator.next();

            // The sign field itself is left out of the signed string, and so are empty values.
            if ("sign".equals(key1)) continue;

            String value = request.getString(key1, "");
            if (value == null || value.isEmpty()) continue;

            sortedMap.put(key1, value);
        }
        StringBuilder builder = new StringBuilder();
        Set<String> sortedKeySet = sortedMap.keySet();
        for (String key1 : sortedKeySet) {
            builder.append("&").append(key1).append("=").append(sortedMap.get(key1));
        }
        // For example, appid=a and body=b with key K become "appid=a&body=b&key=K"; substring(1)
        // drops the leading "&".
        String params = builder.substring(1) + "&key=" + key;
        return MD5(params);
    }

    private String MD5(String s) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(s.getBytes("utf-8"));
        char[] hexs = "0123456789ABCDEF".toCharArray();
        StringBuilder builder = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            // High nibble: the arithmetic shift keeps the sign, so & 0x0F brings it back into
            // 0–15; for byte 0xAB (-85), -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'.
            builder.append(hexs[(b >> 4) & 0x0F]);
            // Low nibble: subtracting the value with its low four bits cleared leaves those bits;
            // -85 - (-96) is 11, giving 'B', so 0xAB encodes as "AB".
            builder.append(hexs[(b - (b >> 4 << 4))]);
        }
        return builder.toString().toUpperCase();
    }


    private String generateXml(PluginRequest map) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        xmlSerializer.setOutput(outputStream, "UTF-8");
        xmlSerializer.startDocument("UTF-8", false);
        xmlSerializer.startTag(null, "xml");
        // Each argument becomes a child element of <xml>, in the order the argument iterator
        // yields the keys.
        Iterator<String> iterator = map.getArgs().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            xmlSerializer.startTag(null, key);
            // Values are wrapped in CDATA so the characters &, < and > pass through without
            // escaping.
            xmlSerializer.cdsect(map.getString(key, ""));
            xmlSerializer.endTag(null, key);
        }
        xmlSerializer.endTag(null, "xml");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
        String xml = new String(outputStream.toByteArray());
        outputStream.close();
        return xml;
    }

    private PluginRequest parseXml(InputStream inputStream) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, "UTF-8");
        PluginRequest request = new PluginRequest();
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                // For any element other than the root <xml>, the parser moves one token ahead and
                // stores that token's text as the value, which fits the flat reply shape
                // <xml><field>value</field></xml>.
                case XmlPullParser.START_TAG:
                    String key = xmlPullParser.getName();
                    if (!"xml".equals(key)) {
                        eventType = xmlPullParser.next();
                        String value = xmlPullParser.getText();
                        request.put(key, value);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            // After a value was read, this steps past its text to the closing tag; nested elements
            // are not handled.
            eventType = xmlPullParser.next();
        }
        return request;
    }

    private static String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in interface enumeration order;
                    // returns an empty string when there is none or when enumeration fails.
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return "";
    }

    //刷新凭证
    private void refreshToken(final String refreshToken, RequestCallback callback) {
        // Double-brace initialization creates an anonymous HashMap subclass; request then adds
        // appid and secret to this map.
        request("https://api.weixin.qq.com/sns/oauth2/refresh_token", new HashMap<String, Object>() {{
            put("grant_type", "refresh_token");
            put("refresh_token", refreshToken);
        }}, callback);
    }

    //获取认证凭证
    private void getToken(final String code, RequestCallback callback) {
        request("https://api.weixin.qq.com/sns/oauth2/access_token", new HashMap<String, Object>() {{
            put("grant_type", "authorization_code");
            put("code", code);
        }}, callback);
    }

    //获取用户信息
    private void getUserInfo(final String token, final String openId, RequestCallback callback) {
        request("https://api.weixin.qq.com/sns/userinfo", new HashMap<String, Object>() {{
            put("access_token", token);
            put("openid", openId);
        }}, callback);
    }

    private String getBooleanString(boolean value) {
        return String.valueOf(value);
    }

    private String getTransaction(String header) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        return header + "_" + timeStamp;
    }

    //发送统一消息
    private String sendMessage(PluginRequest request, WXMediaMessage message, String transaction) {
        // Request values for "title" and "description" replace the defaults the caller set, and
        // those defaults stay when the keys are absent.
        message.title = request.getString("title", message.title);
        message.description = request.getString("description", message.description);

        String image = request.getString("image", "");
        if (!image.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(image);
            // The thumbnail is scaled to 150x150 regardless of the source's aspect ratio, and the
            // full bitmap is recycled as soon as the scaled copy exists.
            if (bitmap != null) {// 缩略图读不出时不带缩略图
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                bitmap.recycle();
                message.thumbData = Util.bmpToByteArrayN(thumbBitmap, true);
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.transaction = transaction;
        req.scene = request.getInt("scene", 0);
        // Scenes outside 0–1 fall back to 0; for example, a scene of 2 is sent as 0.
        if (req.scene < 0 || req.scene > 1) {
            req.scene = 0;
        }
        return getBooleanString(api.sendReq(req));
    }

    //请求
    private void request(final String address, final Map<String, Object> params, final RequestCallback callback) {
        // With a null callback or null params the call does nothing, and no error is raised.
        if (callback != null && params != null) {
            async(new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    // Adds the credentials to the caller's map, so that map also holds them after
                    // the call.
                    params.put("appid", appId);
                    params.put("secret", appSecret);
                    // The fixed "?1=1" prefix lets every real parameter start with "&"; only
                    // values are URL-encoded, keys are not.
                    String param = "?1=1";
                    for (String key : params.keySet()) {
                        param += "&" + key + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(address + param).openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    byte[] cache = new byte[8192];
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int length;
                    // Reads in 8 KB chunks until read returns 0 or -1.
                    while ((length = inputStream.read(cache)) > 0) {
                        outputStream.write(cache, 0, length);
                    }
                    // The callback receives the raw body bytes before the streams are closed;
                    // decoding them is left to the callback.
                    callback.onGetData(outputStream.toByteArray());
                    outputStream.close();
                    inputStream.close();
                }
            }, null);
        }
    }
}
