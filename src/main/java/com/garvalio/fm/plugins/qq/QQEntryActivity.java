/*
 * Short-lived activity that receives a Bundle from QQApi, picks the SDK call from its shareType
 * and finishes when the SDK listener reports completion, error or cancel. The SDK calls take an
 * Activity, which is why QQApi launches this screen instead of calling them itself. Only a
 * completed login returns data, as the result's text under "args".
 */
package com.garvalio.fm.plugins.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 根据parm中的shareType 来分发不同的分享事件
 */
public final class QQEntryActivity extends Activity {

    /**
     * Set before login starts so onComplete knows to return the result; share completions finish
     * without setting one.
     */
    private boolean isLogin = false;
    /**
     * One listener serves all three flows, and every callback finishes the activity, so the
     * launcher's onActivityResult fires once however the SDK returns.
     */
    private IUiListener sendListener = new IUiListener() {

        @Override
        public void onComplete(Object result) {
            if (isLogin) {
                Intent intent = new Intent();
                intent.putExtra("args", result.toString());
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }

        @Override
        public void onError(UiError e) {
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle args = intent.getBundleExtra("args");
            // A missing shareType reads as 0, which matches no case, so no SDK call is made.
            int shareType = args.getInt("shareType");
            switch (shareType) {
                case QQApi.TYPE_SHARE_TO_QQ:
                    QQApi.tencent.shareToQQ(this, args, sendListener);
                    break;
                case QQApi.TYPE_SHARE_TO_ZONE:
                    QQApi.tencent.shareToQzone(this, args, sendListener);
                    break;
                case QQApi.TYPE_LOGIN:
                    isLogin = true;
                    QQApi.tencent
                            .login(this, "all", sendListener);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results from the SDK's own screens back to the SDK; the listener argument is
        // null, so this call supplies no listener of its own.
        Tencent.onActivityResultData(requestCode, resultCode, data,
                null);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a short toast on the UI thread and then finishes the activity.
     */
    private void showInfo(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(QQEntryActivity.this, text,
                        Toast.LENGTH_SHORT);
                toast.show();
                finish();
            }
        });
    }
}
