/*
 * Sets the badge count on the app's home-screen icon. applyCountOrThrow finds the app's launch
 * component and the current home app's package. It then gives the count to the first Badger whose
 * launcher list is empty or contains that package. DefaultBadger, the only badger here, sends a
 * badge-count broadcast and throws ShortcutBadgeException when no receiver exists.
 * applyNotification puts the count on a notification instead.
 */
package com.garvalio.fm.plugins.push.shortcutbadger;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garvalio.fm.plugins.push.shortcutbadger.util.BroadcastHelper;

import java.util.Collections;
import java.util.List;

/**
 * 桌面角标：按当前桌面选择 Badger 设置数字，无桌面支持时抛出 ShortcutBadgeException。
 */
public final class ShortcutBadger {

    /**
     * Badgers are tried in order. One with an empty launcher list matches any home app, so a
     * badger placed after it is never reached.
     */
    private static final Badger[] BADGERS = {new DefaultBadger()};

    private ShortcutBadger() {
    }

    public static void applyCountOrThrow(Context context, int badgeCount) throws ShortcutBadgeException {
        // The app needs a launcher activity; its component is named in the broadcast.
        ComponentName component = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = context.getPackageManager().resolveActivity(home, 0);
        // Empty when no home activity resolves, and an empty string then matches only badgers
        // whose launcher list is empty.
        String launcherPackage = (launcher != null && launcher.activityInfo != null ? launcher.activityInfo.packageName : "");
        for (Badger badger : BADGERS) {
            List<String> launchers = badger.getSupportLaunchers();
            if (launchers.isEmpty() || launchers.contains(launcherPackage)) {
                badger.executeBadge(context, component, badgeCount);
                return;
            }
        }
        // Reached only when no badger matches, which cannot happen while DefaultBadger matches
        // every launcher.
        throw new ShortcutBadgeException("no badger for launcher " + launcherPackage);
    }

    // 小米：数字随通知一起显示
    public static void applyNotification(Context context, Notification notification, int badgeCount) {
        // Only sets Notification.number; the count appears once the caller posts that
        // notification.
        notification.number = badgeCount;
    }

    /**
     * 通用角标广播，多数桌面（三星、LG、索尼等）接收。
     */
    static final class DefaultBadger implements Badger {
        static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

        @Override
        public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException {
            Intent intent = new Intent(ACTION)
                    .putExtra("badge_count", badgeCount)
                    .putExtra("badge_count_package_name", componentName.getPackageName())
                    .putExtra("badge_count_class_name", componentName.getClassName());
            // Checking for a receiver first makes a launcher without badge support fail with an
            // exception, rather than the broadcast going nowhere.
            if (!BroadcastHelper.canResolveBroadcast(context, intent)) {
                throw new ShortcutBadgeException("unable to resolve intent: " + intent);
            }
            context.sendBroadcast(intent);
        }

        @Override
        public List<String> getSupportLaunchers() {
            // An empty list means this badger accepts any launcher.
            return Collections.emptyList();
        }
    }
}
