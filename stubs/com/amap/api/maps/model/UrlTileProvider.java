// Stand-in for the AMap 3D map SDK's UrlTileProvider: the address of each map tile.
package com.amap.api.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    public UrlTileProvider(int tileWidth, int tileHeight) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
