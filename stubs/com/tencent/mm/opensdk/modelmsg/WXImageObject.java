// Stand-in for the WeChat OpenSDK's WXImageObject.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    /**
     * Lacks the real class's imageData.
     */
    public String imagePath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wximageobject_imagePath", imagePath);
    }
}
