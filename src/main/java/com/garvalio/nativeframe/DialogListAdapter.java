/*
 * Binds a list of ItemBean rows to a list view. Each row shows a checkbox titled with the item's
 * title, plus its description. Ticking or unticking a box writes the new state back into that same
 * ItemBean, so the caller's list always holds the user's current selections.
 */
package com.garvalio.nativeframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class DialogListAdapter extends BaseAdapter {
    private Context context;
    private List<ItemBean> mItemList;// 存放成员数据

    public DialogListAdapter(List<ItemBean> itemList, Context context) {
        mItemList = itemList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.selectlist_item, null);

        ItemBean item = (ItemBean) getItem(position);
        CheckBox cb_title = view.findViewById(R.id.cb_title);
        TextView tv_description = view.findViewById(R.id.tv_description);

        cb_title.setText(item.title);
        cb_title.setChecked(item.isselect);
        // The listener is attached after setChecked, so restoring the stored state does not fire
        // it. The listener captures this row's item, so each checkbox updates only its own bean.
        cb_title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.isselect = isChecked;
            }
        });
        tv_description.setText(item.description);
        return view;
    }
}
