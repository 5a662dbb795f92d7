// Stand-in for the AMap 3D map SDK's OfflineMapActivity, the SDK's own offline-map screen, which
// the first commit's com.amap.api.b.b_2 addresses; only the call it makes.
package com.amap.api.maps.offlinemap;

import android.app.Activity;

public class OfflineMapActivity extends Activity {

    public void showScr() {
    }
}
