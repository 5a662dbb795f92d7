// Stand-in for the WeChat OpenSDK's WXAPIFactory. WeChat is another app: installed means its
// package is installed; a request is handed to it by Intent (false when it is absent), and the
// Intent it sends back to the app's WXEntryActivity becomes a BaseResp for onResp.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String WECHAT_ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registered = appId;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            // Sends without the OpenSDK's checkArgs, so an incomplete request still goes out and
            // returns true.
            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                bundle.putString("_mmessage_appPackage", context.getPackageName());
                bundle.putString("_wxapi_appid", registered);
                Intent intent = new Intent().setClassName(WECHAT_PACKAGE, WECHAT_ENTRY).putExtras(bundle)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            // Always calls onResp, unlike the OpenSDK, which calls onReq for requests WeChat
            // sends.
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getExtras() == null || !intent.hasExtra("_wxapi_command_type")) {
                    return false;
                }
                Bundle extras = intent.getExtras();
                handler.onResp(extras.getInt("_wxapi_command_type") == 1 ? new SendAuth.Resp(extras) : new BaseResp(extras));
                return true;
            }
        };
    }
}
