/*
 * NumberPicker used as a text wheel: setItems maps a list to displayed strings indexed from 0, and
 * the current item is the picker's value.
 */
package com.garvalio.fm.plugins.gdmapview.picker.wheelview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * 滚轮：一列文字，滚动选择其中一项
 */
public class WheelView extends NumberPicker {

    public enum DividerType {
        FILL_MAEGIN, WRAP
    }

    private DividerType dividerType = DividerType.FILL_MAEGIN;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<?> items) {
        // There is always at least one entry, so an empty list shows a single blank row at index
        // 0.
        String[] texts = new String[Math.max(1, items.size())];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            texts[i] = String.valueOf(items.get(i));
        }
        // Displayed values are cleared before the range changes, since NumberPicker rejects an
        // array shorter than the current range.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        setWrapSelectorWheel(false);
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setCurrentItem(int index) {
        // Clamps into range, so with three items 7 becomes 2 and -1 becomes 0.
        setValue(Math.max(getMinValue(), Math.min(getMaxValue(), index)));
    }

    public void setDividerType(DividerType dividerType) {
        this.dividerType = dividerType;
    }

    public DividerType getDividerType() {
        return dividerType;
    }
}
