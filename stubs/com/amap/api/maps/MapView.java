// Stand-in for the AMap 3D map SDK's MapView: a FrameLayout (the project lays its own buttons on
// it) whose map is an in-memory AMap. It reports the first layout as the map loaded, and turns
// touches into the map's gestures: a tap, a long press, and a one-finger drag that pans the camera.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;

public class MapView extends FrameLayout {

    private static Context appContext;

    private final AMap map;
    private final GestureDetector gestures;
    private boolean loaded;
    private boolean dragged;

    public MapView(Context context) {
        super(context);
        appContext = context.getApplicationContext();
        map = new AMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tapped((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPressed((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
                // Only one-finger pans are handled. Pinch, rotate and tilt gestures do nothing
                // here, unlike in AMap's view.
                if (!map.getUiSettings().isScrollGesturesEnabled() || e.getPointerCount() != 1) {
                    return false;
                }
                dragged = true;
                CameraPosition camera = map.getCameraPosition();
                Point center = new Point((int) (viewWidth() / 2 + distanceX), (int) (viewHeight() / 2 + distanceY));
                map.setCamera(new CameraPosition(map.getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing), false);
                return true;
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public AMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing and saved state is ignored. AMap's MapView needs them
     * forwarded to run and restore its renderer.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : (getLayoutParams() != null && getLayoutParams().width > 0
                ? getLayoutParams().width : getResources().getDisplayMetrics().widthPixels);
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : (getLayoutParams() != null && getLayoutParams().height > 0
                ? getLayoutParams().height : getResources().getDisplayMetrics().heightPixels);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && right > left) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.mapLoaded();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.touched(event);
        boolean handled = gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragged) {
            dragged = false;
            map.cameraChangeFinished();
        }
        return handled || super.onTouchEvent(event);
    }
}
