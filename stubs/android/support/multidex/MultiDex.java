// Stand-in for the support library's MultiDex (served only as an .aar). From API 21 on the
// platform loads every dex file itself, so installing has nothing left to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
