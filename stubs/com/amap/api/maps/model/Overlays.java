// Part of the AMap map stand-in: what a map keeps in memory (markers, lines, tile overlays), so that the
// model objects can remove themselves.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Overlays {
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    private int nextId;

    public String nextId(String kind) {
        return kind + (++nextId);
    }

    public void remove(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        tileOverlays.remove(overlay);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }
}
