/*
 * Logs messages only when the app is debuggable. Each message goes to logcat under a per-level tag
 * and is also broadcast on ACTION with its level name and text. init must run first: until then
 * DEBUG is false and nothing is printed, and the broadcast needs the stored activity.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public final class FmLog {

    public static final String ACTION = FmLog.class.getName();

    private static Activity context;
    private static boolean DEBUG;

    public static void v(String message) {
        print(Level.LOG, message);
    }

    public static void d(String message) {
        print(Level.DEBUG, message);
    }

    public static void i(String message) {
        print(Level.INFO, message);
    }

    public static void w(String message) {
        print(Level.WARN, message);
    }

    public static void e(String message) {
        print(Level.ERROR, message);
    }

    static boolean init(Activity context) {
        FmLog.context = context;
        // Debug state comes from the manifest's debuggable flag and is read once here.
        DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return DEBUG;
    }

    private static void print(Level level, String text) {
        if (!DEBUG) {
            return;
        }
        switch (level) {
            case LOG:
                Log.v("FmLog", text);
                break;
            case DEBUG:
                Log.d("FmDebug", text);
                break;
            case INFO:
                Log.i("FmInfo", text);
                break;
            case WARN:
                Log.w("FmWarn", text);
                break;
            case ERROR:
                Log.e("FmError", text);
                break;
        }
        // Listeners get the level as its enum name under tag (for example WARN for w()) and the
        // text under message.
        Intent intent = new Intent(ACTION);
        intent.putExtra("tag", level.name());
        intent.putExtra("message", text);
        context.sendBroadcast(intent);
    }

    public enum Level {
        INFO, LOG, WARN, ERROR, DEBUG
    }
}
