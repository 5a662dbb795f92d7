/*
 * Checked exception thrown by Badger.executeBadge, with an optional wrapped cause.
 */
package com.garvalio.fm.plugins.push.shortcutbadger;

public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception e) {
        super(message, e);
    }

}
