/*
 * Carries a marker's label text, text color, text size and icon, with colors and icon kept as
 * strings.
 */
package com.garvalio.fm.plugins.gdmapview;

public class MarkerBean {
    public String text;
    public String textColor;
    public float textSize;
    public String icon;

    public MarkerBean(String text, String textColor, float textSize, String icon) {
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.icon = icon;
    }

}
