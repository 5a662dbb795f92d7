// Stand-in for the WeChat OpenSDK's WXMusicObject.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

    /**
     * Lacks the real low-band URLs.
     */
    public String musicUrl;
    public String musicDataUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxmusicobject_musicUrl", musicUrl);
        bundle.putString("_wxmusicobject_musicDataUrl", musicDataUrl);
    }
}
