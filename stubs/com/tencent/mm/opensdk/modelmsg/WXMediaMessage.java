// Stand-in for the WeChat OpenSDK's WXMediaMessage: title, description, thumbnail and one media object.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /**
     * Nothing checks thumbData or mediaObject here, unlike the real checkArgs.
     */
    void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", title);
        bundle.putString("_wxobject_description", description);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        bundle.putString("_wxobject_identifier_", mediaObject.getClass().getName());
        mediaObject.serialize(bundle);
    }

    public interface IMediaObject {
        void serialize(Bundle bundle);
    }
}
