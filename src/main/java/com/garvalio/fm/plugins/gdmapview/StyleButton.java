/*
 * Builds the button's look in code: a rounded-rectangle background and a text color, each with a
 * pressed variant that is 80% as bright. Any change to the radius or the background color rebuilds
 * the whole background drawable from the two stored fields.
 */
package com.garvalio.fm.plugins.gdmapview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.Button;

/**
 * 给按钮设置圆角、背景色和文字颜色（按下时颜色变暗）
 */
public class StyleButton extends Button {

    private int mRadius = 0;
    private int mBgNormalColor = Color.WHITE;
    private static final int[] mPressedState = {android.R.attr.state_pressed};
    private static final int[] mNormalState = {};

    public StyleButton(Context context) {
        super(context);
    }

    public void setTextNormalPressedcolor(int color) {
        // The pressed state must come before the empty state set, because an empty set matches
        // every state and the first matching entry wins.
        setTextColor(new ColorStateList(new int[][]{mPressedState, mNormalState}, new int[]{darker(color), color}));
    }

    public void setBgNormalPressedcolor(int color) {
        mBgNormalColor = color;
        buildDrawableState();
    }

    public void setRadius(int radius) {
        mRadius = radius;
        buildDrawableState();
    }

    private void buildDrawableState() {
        // RoundRectShape takes x and y radii for each of the four corners, so all eight values get
        // the same radius.
        float[] radii = new float[]{mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius, mRadius};
        StateListDrawable stateListDrawable = new StateListDrawable();
        ShapeDrawable pressed = new ShapeDrawable(new RoundRectShape(radii, null, null));
        pressed.getPaint().setColor(darker(mBgNormalColor));
        // Added before the empty normal state for the same first-match reason as the text colors.
        stateListDrawable.addState(mPressedState, pressed);
        ShapeDrawable normal = new ShapeDrawable(new RoundRectShape(radii, null, null));
        normal.getPaint().setColor(mBgNormalColor);
        stateListDrawable.addState(mNormalState, normal);
        setBackgroundDrawable(stateListDrawable);
    }

    private static int darker(int color) {
        // Alpha is kept and each channel is scaled by 4/5 with integer division. For example, red
        // 51, green 102 and blue 255 become 40, 81 and 204.
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }
}
