/*
 * Collects the settings for a one-wheel picker. build calls the OptionsPickerView constructor,
 * which reads these package-private fields directly, so changes made after build do not affect
 * that view.
 */
package com.garvalio.fm.plugins.gdmapview.picker;

import android.content.Context;

import com.garvalio.fm.plugins.gdmapview.picker.listener.CustomListener;
import com.garvalio.fm.plugins.gdmapview.picker.listener.OnOptionsSelectListener;
import com.garvalio.fm.plugins.gdmapview.picker.wheelview.view.WheelView;

/**
 * 选择器的设置
 */
public class OptionsPickerBuilder {

    final Context context;
    final OnOptionsSelectListener selectListener;
    /**
     * Must be set through setLayoutRes before build, since the view inflates this layout and looks
     * up R.id.options1 inside it.
     */
    int layoutRes;
    CustomListener customListener;
    boolean dialog;
    /**
     * Tapping outside the dialog closes it unless this is turned off.
     */
    boolean outSideCancelable = true;
    /**
     * Initial wheel index; an out-of-range value is clamped when the items are set.
     */
    int selectOption;
    WheelView.DividerType dividerType = WheelView.DividerType.FILL_MAEGIN;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public OptionsPickerBuilder setLayoutRes(int layoutRes, CustomListener listener) {
        this.layoutRes = layoutRes;
        this.customListener = listener;
        return this;
    }

    public OptionsPickerBuilder isDialog(boolean dialog) {
        this.dialog = dialog;
        return this;
    }

    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
        this.outSideCancelable = cancelable;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option) {
        this.selectOption = option;
        return this;
    }

    public OptionsPickerBuilder setDividerType(WheelView.DividerType dividerType) {
        this.dividerType = dividerType;
        return this;
    }

    /**
     * The item type is taken from the caller's target type.
     */
    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(this);
    }
}
