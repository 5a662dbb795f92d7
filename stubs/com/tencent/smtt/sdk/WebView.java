// Stand-in for the Tencent X5 SDK's WebView. The X5 core can't be had here, so, as the SDK does
// when its core is missing, it wraps the system android.webkit.WebView (getView()) and hands on
// loading, scripts, settings, navigation, zoom, cache, timers and lifecycle, and feeds the X5
// clients from the system clients' callbacks.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

public class WebView extends FrameLayout {

    private final android.webkit.WebView view;
    private final WebSettings settings;

    public WebView(Context context) {
        super(context);
        view = new android.webkit.WebView(context);
        settings = new WebSettings(view.getSettings());
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getView() {
        return view;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        view.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        view.addJavascriptInterface(object, name);
    }

    /**
     * Only these five callbacks are forwarded; other system client events, such as SSL errors,
     * keep the platform default. Each forwarded call passes WebView.this rather than the system
     * view v.
     */
    public void setWebViewClient(final WebViewClient client) {
        view.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView v, final android.webkit.WebResourceRequest request) {
                // The wrapped request carries the URL alone, so WebViewClient's default turns it
                // into the String overload.
                return client.shouldOverrideUrlLoading(WebView.this, new WebResourceRequest() {
                    @Override
                    public Uri getUrl() {
                        return request.getUrl();
                    }
                });
            }

            @Override
            public void onPageStarted(android.webkit.WebView v, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView v, String url) {
                client.onPageFinished(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView v, int errorCode, String description, String failingUrl) {
                client.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideKeyEvent(android.webkit.WebView v, KeyEvent event) {
                return client.shouldOverrideKeyEvent(WebView.this, event);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        // Only console, dialog and progress events are forwarded; every other chrome event keeps
        // the platform default.
        view.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage message) {
                // Levels are matched by position, not name: the platform's ERROR, ordinal 3,
                // becomes ERROR here.
                return client.onConsoleMessage(new ConsoleMessage(message.message(), message.sourceId(),
                        message.lineNumber(), ConsoleMessage.MessageLevel.values()[message.messageLevel().ordinal()]));
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView v, String url, String message, android.webkit.JsResult result) {
                return client.onJsAlert(WebView.this, url, message, new JsResult(result));
            }

            @Override
            public boolean onJsConfirm(android.webkit.WebView v, String url, String message, android.webkit.JsResult result) {
                return client.onJsConfirm(WebView.this, url, message, new JsResult(result));
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView v, String url, String message, String defaultValue,
                                      android.webkit.JsPromptResult result) {
                return client.onJsPrompt(WebView.this, url, message, defaultValue, new JsPromptResult(result));
            }

            @Override
            public void onProgressChanged(android.webkit.WebView v, int newProgress) {
                client.onProgressChanged(WebView.this, newProgress);
            }
        });
    }

    public void reload() {
        view.reload();
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public boolean canGoForward() {
        return view.canGoForward();
    }

    public void goBack() {
        view.goBack();
    }

    public void goForward() {
        view.goForward();
    }

    public void goBackOrForward(int steps) {
        view.goBackOrForward(steps);
    }

    public boolean zoomIn() {
        return view.zoomIn();
    }

    public boolean zoomOut() {
        return view.zoomOut();
    }

    public void clearCache(boolean includeDiskFiles) {
        view.clearCache(includeDiskFiles);
    }

    public void pauseTimers() {
        view.pauseTimers();
    }

    public void resumeTimers() {
        view.resumeTimers();
    }

    public void onPause() {
        view.onPause();
    }

    public void onResume() {
        view.onResume();
    }

    public void destroy() {
        removeView(view);
        view.destroy();
    }
}
