// Stand-in for the AMap 3D map SDK's CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map, CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map, CameraPosition current) {
                // The zoom is used as given, with no clamp to a zoom range, unlike AMap, which
                // keeps the camera between its minimum and maximum zoom levels.
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate changeBearing(final float bearing) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map, CameraPosition current) {
                return new CameraPosition(current.target, current.zoom, current.tilt, bearing);
            }
        };
    }

    // The largest zoom at which the bounds, with the padding, fit the view, centred on them.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(AMap map, CameraPosition current) {
                LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                double width = Math.max(1, map.getProjection().viewWidth() - 2 * padding);
                double height = Math.max(1, map.getProjection().viewHeight() - 2 * padding);
                double[] sw = Projection.world(bounds.southwest, 0);
                double[] ne = Projection.world(bounds.northeast, 0);
                double spanX = Math.max(1e-9, Math.abs(ne[0] - sw[0]));
                double spanY = Math.max(1e-9, Math.abs(sw[1] - ne[1]));
                float zoom = (float) (Math.log(Math.min(width / spanX, height / spanY)) / Math.log(2));
                return new CameraPosition(center, zoom, 0, 0);
            }
        };
    }
}
