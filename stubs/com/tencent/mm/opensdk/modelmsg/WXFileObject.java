// Stand-in for the WeChat OpenSDK's WXFileObject.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXFileObject implements WXMediaMessage.IMediaObject {

    /**
     * Lacks the real class's fileData.
     */
    public String filePath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxfileobject_filePath", filePath);
    }
}
