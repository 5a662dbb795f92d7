/*
 * Inflates the builder's layout, finds its wheel, lets the CustomListener wire up the layout, and
 * wraps it in a title-less Dialog. setPicker fills the wheel, while show and dismiss drive the
 * dialog.
 */
package com.garvalio.fm.plugins.gdmapview.picker;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.garvalio.fm.plugins.gdmapview.R;
import com.garvalio.fm.plugins.gdmapview.picker.wheelview.view.WheelView;

import java.util.List;

/**
 * 一级选择器：自定义布局里的滚轮显示各项，以对话框显示；returnData() 把选中项交给监听器。
 */
public class OptionsPickerView<T> {

    private final OptionsPickerBuilder builder;
    private final Dialog dialog;
    private final View layout;
    private final WheelView wheel;

    OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
        layout = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
        wheel = layout.findViewById(R.id.options1);
        wheel.setDividerType(builder.dividerType);
        // The custom hook sees the inflated layout before the layout is placed in the dialog.
        if (builder.customListener != null) {
            builder.customListener.customLayout(layout);
        }
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
    }

    public void setPicker(List<T> items) {
        wheel.setItems(items);
        // Applied after the items, so the builder's index is clamped to the new range.
        wheel.setCurrentItem(builder.selectOption);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void returnData() {
        if (builder.selectListener != null) {
            // Only one wheel exists, so the second and third indices are always 0.
            builder.selectListener.onOptionsSelect(wheel.getCurrentItem(), 0, 0, layout);
        }
    }
}
