/*
 * Receives the chosen wheel indices and the picker layout when a choice is returned.
 */
package com.garvalio.fm.plugins.gdmapview.picker.listener;

import android.view.View;

/**
 * 选中的各级序号
 */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
