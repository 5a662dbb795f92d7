// Stand-in for the AMap 3D map SDK's TileOverlayOptions.
package com.amap.api.maps.model;

/**
 * Keeps only the tile provider. The cache and zIndex setters ignore their arguments, unlike
 * AMap's.
 */
public final class TileOverlayOptions {

    private UrlTileProvider tileProvider;

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }

    public TileOverlayOptions diskCacheEnabled(boolean enabled) {
        return this;
    }

    public TileOverlayOptions diskCacheDir(String diskCacheDir) {
        return this;
    }

    public TileOverlayOptions diskCacheSize(int size) {
        return this;
    }

    public TileOverlayOptions memoryCacheEnabled(boolean enabled) {
        return this;
    }

    public TileOverlayOptions memCacheSize(int size) {
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
