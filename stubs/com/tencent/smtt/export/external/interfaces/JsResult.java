// Stand-in for the Tencent X5 SDK's JsResult: hands the answer on to the platform's.
package com.tencent.smtt.export.external.interfaces;

public class JsResult {

    final android.webkit.JsResult result;

    public JsResult(android.webkit.JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }

    public void cancel() {
        result.cancel();
    }
}
