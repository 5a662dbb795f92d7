/*
 * Sets a badge count for a component and lists, as strings, the launchers that a given
 * implementation supports.
 */
package com.garvalio.fm.plugins.push.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {

    void executeBadge(Context context, ComponentName componentName, int badgeCount)
            throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
