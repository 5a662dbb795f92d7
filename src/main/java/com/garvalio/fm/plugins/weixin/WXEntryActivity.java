/*
 * Handles the WeChat SDK callback intent, relays each response as a broadcast scoped to this app,
 * then closes. The SDK app ID comes from manifest meta-data, is cached, and also forms the
 * broadcast action.
 */
package com.garvalio.fm.plugins.weixin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

final public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, getAppId());
        // The SDK dispatches the intent's content to onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("", "onPayFinish, errCode = " + resp.errCode);
        // Receivers must register for this action: package name, a dot, then the app ID.
        Intent intent = new Intent(this.getPackageName() + '.' + getAppId());
        intent.setPackage(this.getPackageName());
        // The error code travels as a string, so 0 becomes "0".
        intent.putExtra("errCode", ""+resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            // Only authorization responses carry a code.
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        }
        sendBroadcast(intent);
        finish();
    }

    private String getAppId(){
        // A failed lookup leaves the field null, so the next call tries again.
        if(appId == null){
            PackageManager pm = this.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                appId = info.metaData.getString("WeixinAppId");
            } catch (Throwable e) {
                // appId stays null when the meta-data cannot be read
            }
        }
        return appId;
    }
}
