// Stand-in for the Tencent X5 SDK's JsPromptResult: hands the answer on to the platform's.
package com.tencent.smtt.export.external.interfaces;

public class JsPromptResult extends JsResult {

    public JsPromptResult(android.webkit.JsPromptResult result) {
        super(result);
    }

    public void confirm(String value) {
        ((android.webkit.JsPromptResult) result).confirm(value);
    }
}
