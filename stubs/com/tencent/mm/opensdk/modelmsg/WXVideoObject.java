// Stand-in for the WeChat OpenSDK's WXVideoObject.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXVideoObject implements WXMediaMessage.IMediaObject {

    /**
     * Lacks the real videoLowBandUrl.
     */
    public String videoUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxvideoobject_videoUrl", videoUrl);
    }
}
