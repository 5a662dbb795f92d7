/*
 * Public fields describing a button: size, corner radius, colors, position, label, text size,
 * rotation and icon.
 */
package com.garvalio.fm.plugins.gdmapview;

public class ButtonBean {

    public int width;
    public int height;
    public double radius;
    public String color;
    public float x;
    public float y;
    public String text;
    public String textColor;
    public float textSize;
    public float rotate;
    public String icon;


}
