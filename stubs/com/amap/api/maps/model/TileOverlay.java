// Stand-in for the AMap 3D map SDK's TileOverlay: kept in its map's memory until removed.
package com.amap.api.maps.model;

public final class TileOverlay {

    private final Overlays overlays;
    private final TileOverlayOptions options;

    public TileOverlay(Overlays overlays, TileOverlayOptions options) {
        this.overlays = overlays;
        this.options = options;
    }

    public UrlTileProvider getTileProvider() {
        return options.getTileProvider();
    }

    public void remove() {
        overlays.remove(this);
    }
}
