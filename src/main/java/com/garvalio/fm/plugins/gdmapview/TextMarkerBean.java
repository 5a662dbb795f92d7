/*
 * Ties an AMap Marker to the text drawn for it: content, color and size, plus a stroke color,
 * stroke width and isStroke flag, all fixed at construction.
 */
package com.garvalio.fm.plugins.gdmapview;

import com.amap.api.maps.model.Marker;

public class TextMarkerBean {
    public Marker marker;
    public String text;
    public String color;
    public int size;
    public String strokeColor;
    public int strokeWidth;
    public boolean isStroke;

    public TextMarkerBean(Marker marker, String text, String color, int size, String strokeColor, int strokeWidth, boolean isStroke) {
        this.marker = marker;
        this.text = text;
        this.color = color;
        this.size = size;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.isStroke = isStroke;
    }
}
