// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory: icons from a bitmap or an asset.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return (bitmap != null ? new BitmapDescriptor(bitmap) : null);
    }

    public static BitmapDescriptor fromAsset(String asset) {
        try (InputStream in = com.amap.api.maps.MapView.getAppContext().getAssets().open(asset)) {
            return new BitmapDescriptor(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            return null;
        }
    }
}
