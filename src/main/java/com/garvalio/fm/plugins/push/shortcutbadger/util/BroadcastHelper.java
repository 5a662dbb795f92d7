/*
 * Reports whether any installed receiver would accept a given broadcast intent.
 */
package com.garvalio.fm.plugins.push.shortcutbadger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Broadcast helper
 */
public class BroadcastHelper {

    /**
     * Queries receivers with flags 0. A null or empty result gives false, so a caller can skip
     * sending an intent that no receiver handles.
     */
    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }

}
