// Stand-in for the WeChat OpenSDK's BaseResp: WeChat's answer, read from the Intent it sends back.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public class BaseResp {

    public int errCode;
    public String errStr;
    public String transaction;
    private final int type;

    public BaseResp(Bundle bundle) {
        type = bundle.getInt("_wxapi_command_type");
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
    }

    public int getType() {
        return type;
    }
}
