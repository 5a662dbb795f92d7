/*
 * WeChat sharing helpers; bmpToByteArrayN turns a thumbnail into JPEG bytes.
 */
package com.garvalio.fm.plugins.weixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class Util {

    // 微信缩略图不能超过 32KB
    private static final int THUMB_LIMIT = 32 * 1024;

    private Util() {
    }

    // 缩略图转字节，质量逐步降低直到不超过 32KB
    public static byte[] bmpToByteArrayN(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        do {
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        } while (output.size() > THUMB_LIMIT && quality > 0);
        if (needRecycle) {
            bitmap.recycle();
        }
        return output.toByteArray();
    }
}
