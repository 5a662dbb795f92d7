/*
 * Lets the picker swap how images are decoded; the grid passes the cell size in pixels.
 */
package com.garvalio.fm.plugins.photo.imagepicker.imageloader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * 图片加载：把图片文件按给定尺寸显示到 ImageView
 */
public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
