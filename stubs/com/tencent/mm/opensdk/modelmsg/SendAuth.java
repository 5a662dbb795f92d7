// Stand-in for the WeChat OpenSDK's SendAuth (sign-in request and answer).
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_req_scope", scope);
            bundle.putString("_wxapi_sendauth_req_state", state);
        }
    }

    // WeChat's sign-in answer: the code is only what the answer carries
    public static class Resp extends BaseResp {
        public String code;

        public Resp(Bundle bundle) {
            super(bundle);
            code = bundle.getString("_wxapi_sendauth_resp_token");
        }
    }
}
