/*
 * Shows an image and produces a centred crop of it at a requested output size, optionally clipped
 * to an ellipse. getCropBitmap reads the bitmap last passed to setImageBitmap, so one must have
 * been set first. setFocusStyle decides whether the output is clipped.
 */
package com.garvalio.fm.plugins.photo.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 裁剪视图：显示图片，按裁剪框（矩形或圆形）居中裁出 focusWidth × focusHeight 比例的区域。
 */
public class CropImageView extends ImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    private Style focusStyle = Style.RECTANGLE;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocusStyle(Style focusStyle) {
        this.focusStyle = focusStyle;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Kept for getCropBitmap; other ImageView setters are not overridden and leave this
        // reference unchanged.
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    // 居中取与输出同比例的最大区域，缩放到输出尺寸
    public Bitmap getCropBitmap(int expectWidth, int expectHeight) {
        // The largest source region with the output's aspect ratio. Example: a 4000×3000 bitmap
        // with an 800×800 output gives scale min(5, 3.75) = 3.75, a 3000×3000 region, left 500 and
        // top 0.
        float scale = Math.min(bitmap.getWidth() / (float) expectWidth, bitmap.getHeight() / (float) expectHeight);
        int width = Math.round(expectWidth * scale);
        int height = Math.round(expectHeight * scale);
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        Bitmap output = Bitmap.createBitmap(expectWidth, expectHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A fresh ARGB_8888 bitmap starts transparent, so pixels outside the oval stay
        // transparent.
        if (focusStyle == Style.CIRCLE) {
            Path circle = new Path();
            circle.addOval(new RectF(0, 0, expectWidth, expectHeight), Path.Direction.CW);
            canvas.clipPath(circle);
        }
        canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), new Rect(0, 0, expectWidth, expectHeight), paint);
        return output;
    }
}
