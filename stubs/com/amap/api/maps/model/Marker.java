// Stand-in for the AMap 3D map SDK's Marker: kept in its map's memory until removed.
package com.amap.api.maps.model;

import java.util.ArrayList;

public final class Marker {
    private final Overlays overlays;
    private LatLng position;
    private final ArrayList<BitmapDescriptor> icons;
    private String title;
    private String snippet;
    private boolean draggable;
    private boolean clickable = true;
    private float anchorU;
    private float anchorV;
    private float rotateAngle;
    private float zIndex;
    private Object object;
    private final MarkerOptions options;

    public Marker(Overlays overlays, MarkerOptions options) {
        this.overlays = overlays;
        this.options = options;
        position = options.getPosition();
        icons = new ArrayList<>(options.getIcons());
        title = options.getTitle();
        snippet = options.getSnippet();
        draggable = options.isDraggable();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotateAngle = options.getRotateAngle();
        zIndex = options.getZIndex();
    }

    public void remove() {
        overlays.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        icons.clear();
        if (icon != null) {
            icons.add(icon);
        }
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public MarkerOptions getOptions() {
        return options;
    }
}
