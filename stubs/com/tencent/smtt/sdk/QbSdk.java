// Stand-in for the Tencent X5 SDK's QbSdk. The X5 core is downloaded by the SDK at run time,
// which can't be had here; the system WebView core is used instead and reported ready.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    private static volatile boolean coreInited;

    public static boolean isTbsCoreInited() {
        return coreInited;
    }

    public static boolean canLoadX5(Context context) {
        return true;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        coreInited = true;
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5);
    }
}
