// Stand-in for the Tencent X5 SDK's TbsReaderView, the X5 core's document reader, which can't
// be had here. It shows what the platform can show itself, plain text, and refuses other types.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TbsReaderView extends FrameLayout {

    private final ReaderCallback callback;
    private final TextView text;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        this.callback = callback;
        text = new TextView(context);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignores download; X5 fetches a reader plugin for the type when it is true.
     */
    public boolean preOpen(String fileType, boolean download) {
        return "txt".equalsIgnoreCase(fileType);
    }

    public void openFile(Bundle bundle) {
        try {
            text.setText(new String(Files.readAllBytes(Paths.get(bundle.getString("filePath"))), StandardCharsets.UTF_8));
        } catch (IOException e) {
            text.setText("");
            callback.onCallBackAction(0, e.toString(), null);
        }
    }

    // The text already follows the view's size.
    public void onSizeChanged(int width, int height) {
    }

    public void onStop() {
        text.setText("");
    }

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }
}
