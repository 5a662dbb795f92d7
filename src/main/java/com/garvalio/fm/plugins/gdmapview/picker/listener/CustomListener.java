/*
 * Receives the inflated picker layout so the caller can bind its views.
 */
package com.garvalio.fm.plugins.gdmapview.picker.listener;

import android.view.View;

/**
 * 自定义布局加载后，由调用方设置其中的控件
 */
public interface CustomListener {
    void customLayout(View v);
}
