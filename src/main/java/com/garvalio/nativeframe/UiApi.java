/*
 * Builds two kinds of modal dialog from a plugin request. One shows a title and two buttons. The
 * other also shows a checkbox list filled from the request's options array. Each button tap
 * reports an alertViewClicked result carrying the button's label and its index (0 or 1), then
 * dismisses the dialog. The list dialog also reports which rows are ticked, read back from the
 * beans its adapter updates.
 */
package com.garvalio.nativeframe;

import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiApi extends PluginBase {
    @Override
    public String name() {
        return "fm.ui";
    }

    /**
     * 两个按钮的选择框
     * @param request
     */
    private void showBox(final PluginRequest request){
        // Dialog creation and all view work must happen on the UI thread, so the whole build is
        // posted there as one runnable.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = request.getString("title", "");

                Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_prompt);

                // The window attributes are changed after show, so the width set below applies to
                // the dialog already on screen.
                dialog.show();

                Button but_a = dialog.findViewById(R.id.but_a);
                Button but_b = dialog.findViewById(R.id.but_b);
                TextView tv_title = dialog.findViewById(R.id.tv_title);

                tv_title.setText(title);

                but_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the first button's label with index 0 under the keys title and
                        // index.
                        onResult("alertViewClicked", getJSONObject(new String[]{"title", "index"}, new Object[]{but_a.getText().toString(), 0}).toString());
                        dialog.dismiss();
                    }
                });

                but_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(new String[]{"title", "index"}, new Object[]{but_b.getText().toString(), 1}).toString());
                        dialog.dismiss();
                    }
                });

                //调整dialog宽度
                Display d = context.getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                // Uses the full display width so the dialog spans the screen horizontally.
                lp.width = d.getWidth();
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * 带列表框,下划线提示文字
     * @param request
     */
    private void showAlertView(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_selectlist);

                final ListView listView = dialog.findViewById(R.id.dialog_list);
                Button left = dialog.findViewById(R.id.but_left);
                Button right = dialog.findViewById(R.id.but_right);
                // The listeners read the list view only when tapped, so the options loaded below
                // are already in place by then.
                dialog.show();
                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", clicked(left, 0, listView));
                        dialog.dismiss();
                    }
                });
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", clicked(right, 1, listView));
                        dialog.dismiss();
                    }
                });

                // If any lookup here fails, the exception is only printed and setAdapter is
                // skipped. The list then stays empty, and clicked reports an empty selection.
                try {
                    //分割线
                    JSONObject divider = request.getJSONObject("divider");
                    divider.optString("color");
                    divider.optString("height");
                    //左侧按钮
                    JSONObject leftButton = request.getJSONObject("leftButton");
                    leftButton.optString("text");
                    leftButton.optString("textColor");
                    leftButton.optString("fontSize");
                    leftButton.optString("color");
                    leftButton.optString("height");

                    //列表选项
                    JSONArray options = request.getJSONArray("options");
                    ArrayList<ItemBean> list = new ArrayList<>();
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject item = options.getJSONObject(i);

                        // Every row starts unticked. A missing titleText or describeText throws,
                        // which aborts the whole list.
                        ItemBean itemBean = new ItemBean(item.getString("titleText"), item.getString("describeText"), false);
                        list.add(itemBean);
                    }
                    // The adapter keeps this list, and clicked later reads the ticked flags back
                    // from it.
                    listView.setAdapter(new DialogListAdapter(list, context));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    // the tapped button and the indices of the ticked rows
    private String clicked(Button button, int index, ListView listView) {
        JSONArray selected = new JSONArray();
        // The null check covers a list whose options failed to load, giving an empty array.
        // Example: with rows 0 and 2 ticked, tapping the right button gives index 1 and selected
        // [0,2].
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if (((ItemBean) listView.getAdapter().getItem(i)).isselect) {
                selected.put(i);
            }
        }
        return getJSONObject(new String[]{"title", "index", "selected"}, new Object[]{button.getText().toString(), index, selected}).toString();
    }
}
