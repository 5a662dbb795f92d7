/*
 * LinearLayout whose background is a solid rounded rectangle built from a stored radius and color.
 * Each setter stores its value and rebuilds the whole background, so the last call reflects both
 * current values.
 */
package com.garvalio.fm.plugins.gdmapview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.LinearLayout;

/**
 * 给uiwidget设置圆角和背景色
 */
public class StyleLinearLayout extends LinearLayout {

    private int mRadius = 0;
    /**
     * Empty state set, which matches every view state; shared by all instances.
     */
    public static int[] mNormalState = {};
    private int mBgNormalColor = Color.RED;

    public void setBgNormalPressedcolor(int color) {
        mBgNormalColor = color;
        buildDrawableState();
    }


    public void setRadius(int radius) {
        mRadius = radius;
        buildDrawableState();
    }

    private void buildDrawableState() {
        // Eight values give an x and a y radius for each of the four corners, all equal here.
        float[] radii = new float[]{mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius};
        StateListDrawable stateListDrawable = new StateListDrawable();
        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
        //normal
        ShapeDrawable sd = new ShapeDrawable(roundRectShape);
        sd.getPaint().setColor(mBgNormalColor);
        stateListDrawable.addState(mNormalState, sd);
        setBackgroundDrawable(stateListDrawable);

    }


    public StyleLinearLayout(Context context) {
        super(context);
    }
}
