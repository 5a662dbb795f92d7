// Stand-in for the AMap 3D map SDK's Polyline: kept in its map's memory until removed.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Overlays overlays;
    private final String id;
    private final PolylineOptions options;
    private final List<LatLng> points;

    public Polyline(Overlays overlays, String id, PolylineOptions options) {
        this.overlays = overlays;
        this.id = id;
        this.options = options;
        points = new ArrayList<>(options.getPoints());
    }

    public String getId() {
        return id;
    }

    public void remove() {
        overlays.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }

    public boolean isDottedLine() {
        return options.isDottedLine();
    }

    public PolylineOptions getOptions() {
        return options;
    }
}
