// Stand-in for the AMap 3D map SDK's SpatialRelationUtil: the point of a line nearest a point,
// and its distance in metres (segments taken as straight in a local flat projection).
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class SpatialRelationUtil {

    private SpatialRelationUtil() {
    }

    public static Pair<Double, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        if (points == null || points.isEmpty() || point == null) {
            return null;
        }
        double scale = Math.cos(Math.toRadians(point.latitude));
        LatLng best = points.get(0);
        double bestDistance = AMapUtils.calculateLineDistance(point, best);
        for (int i = 0; i + 1 < points.size(); i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            double ax = a.longitude * scale, ay = a.latitude;
            double bx = b.longitude * scale, by = b.latitude;
            double px = point.longitude * scale, py = point.latitude;
            double length = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
            double t = (length == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * (bx - ax) + (py - ay) * (by - ay)) / length)));
            LatLng candidate = new LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude));
            double distance = AMapUtils.calculateLineDistance(point, candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return new Pair<>(bestDistance, best);
    }
}
