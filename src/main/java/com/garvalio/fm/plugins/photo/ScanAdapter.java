/*
 * An ArrayAdapter that shows each string of the given list on one row, using the platform's simple
 * list item layout.
 */
package com.garvalio.fm.plugins.photo;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * 扫描结果列表：每行一个字符串
 */
public class ScanAdapter extends ArrayAdapter<String> {

    public ScanAdapter(Context context, ArrayList<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
