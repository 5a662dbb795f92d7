/*
 * Installs MultiDex right after the base context is attached, so classes in secondary dex files
 * can load.
 */
package com.garvalio.fm.core;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public final class FmApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }
}
