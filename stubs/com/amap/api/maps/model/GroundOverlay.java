// Stand-in for the AMap 3D map SDK's GroundOverlay: an image laid on the map.
package com.amap.api.maps.model;

public final class GroundOverlay {

    private final Overlays overlays;

    public GroundOverlay(Overlays overlays) {
        this.overlays = overlays;
    }

    public void remove() {
        overlays.remove(this);
    }
}
