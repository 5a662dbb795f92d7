// Stand-in for the AMap 3D map SDK's Projection: Web Mercator (256-pixel tiles, 2^zoom of them
// across the world) over the view's size, centred on the camera's target and turned by its bearing.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Camera tilt is never read, unlike AMap's 3D map, whose projection follows it. fromScreenLocation
 * undoes toScreenLocation only up to the rounding to whole pixels.
 */
public class Projection {

    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    // The point's world pixel coordinates at the zoom.
    static double[] world(LatLng point, double zoom) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        double x = (point.longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    int viewWidth() {
        return map.getMapView().viewWidth();
    }

    int viewHeight() {
        return map.getMapView().viewHeight();
    }

    public Point toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double[] p = world(point, camera.zoom);
        double[] c = world(camera.target, camera.zoom);
        double dx = p[0] - c[0];
        double dy = p[1] - c[1];
        double angle = Math.toRadians(camera.bearing);
        double x = dx * Math.cos(angle) + dy * Math.sin(angle);
        double y = -dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(viewWidth() / 2.0 + x), (int) Math.round(viewHeight() / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double x = point.x - viewWidth() / 2.0;
        double y = point.y - viewHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(angle) - y * Math.sin(angle);
        double dy = x * Math.sin(angle) + y * Math.cos(angle);
        double[] c = world(camera.target, camera.zoom);
        double size = 256 * Math.pow(2, camera.zoom);
        double wx = c[0] + dx;
        double wy = c[1] + dy;
        double longitude = wx / size * 360 - 180;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / size) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, longitude);
    }
}
