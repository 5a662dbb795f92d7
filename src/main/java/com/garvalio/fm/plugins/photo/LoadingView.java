/*
 * Modal progress dialog built in code: a spinner above the given title text, centred in a vertical
 * layout.
 */
package com.garvalio.fm.plugins.photo;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈和标题
 */
public class LoadingView extends Dialog {

    public LoadingView(Context context, int theme, String title) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(title);
        layout.addView(text);
        setContentView(layout);
        // Back presses and outside taps do not close it, so the caller must dismiss it.
        setCancelable(false);
    }
}
