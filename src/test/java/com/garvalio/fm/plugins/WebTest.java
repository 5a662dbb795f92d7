/*
 * Tests the fm.web plugin and its web view under Robolectric: opening, loading, the search box,
 * layout changes, navigation, the JavaScript bridge, page events and JavaScript dialogs. The
 * plugin's WebView wraps a platform android.webkit.WebView, reached through getView. The platform
 * view's ShadowWebView records loaded URLs and calls and exposes the registered clients and bridge
 * so tests can invoke them directly. Asynchronous effects are awaited with until, and find and
 * until are package-level so QRCodeTest uses them too.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.tencent.smtt.sdk.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private static final String URL = "http://127.0.0.1/index.html";
    private Host host;

    @Before
    public void start() {
        host = Host.start(Permission.STORAGE);
    }

    /**
     * Tries up to 300 times with Host.idle and a 10 ms sleep, so at least about 3 s, then asserts
     * the condition once more so a timeout fails.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search that checks the given view before its children and returns the first view
     * of the type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private WebView webView() {
        return find(host.activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Casts the wrapper's getView to the platform WebView, which holds only while the wrapper is
     * backed by the system web view.
     */
    private android.webkit.WebView system() {
        return (android.webkit.WebView) webView().getView();
    }

    private ShadowWebView shadow() {
        return shadowOf(system());
    }

    /**
     * Loads through Model.loadWeb instead of a plugin call, then waits until the view exists and
     * its last loaded URL is URL.
     */
    private WebView loaded(boolean searchBox) throws InterruptedException {
        assertTrue(Model.loadWeb(URL, searchBox));
        until(() -> webView() != null && URL.equals(shadow().getLastLoadedUrl()));
        return webView();
    }

    @Test
    public void loadWebOpensTheViewAndLoadsTheUrlWithTheSearchBox() throws Exception {
        loaded(true);
        LinearLayout parent = (LinearLayout) webView().getParent();
        EditText edit = find(parent, EditText.class);
        assertEquals(URL, edit.getText().toString());

        // Clicking the second child of the edit box's row, used here as the go button, is expected
        // to load the typed URL.
        edit.setText("http://127.0.0.1/typed.html");
        ((TextView) ((LinearLayout) edit.getParent()).getChildAt(1)).performClick();
        Host.idle();
        assertEquals("http://127.0.0.1/typed.html", shadow().getLastLoadedUrl());
        host.run("fm.web", "hideSearchBox", null, null);
        assertNull(find(parent, EditText.class));
        host.run("fm.web", "showSearchBox", null, null);
        assertNotNull(find(parent, EditText.class));
    }

    @Test
    public void openLoadRefreshAndNavigate() throws Exception {
        host.run("fm.web", "open", "{\"x\":0,\"y\":10,\"width\":300,\"height\":400}", null);
        until(() -> webView() != null);
        host.run("fm.web", "load", "{\"url\":\"" + URL + "\"}", null);
        until(() -> URL.equals(shadow().getLastLoadedUrl()));
        host.run("fm.web", "load", "{\"url\":\"http://127.0.0.1/b.html\"}", null);
        until(() -> "http://127.0.0.1/b.html".equals(shadow().getLastLoadedUrl()));
        host.run("fm.web", "refresh", "{}", null);
        // refresh leaves the last loaded URL at b.html.
        assertEquals("http://127.0.0.1/b.html", shadow().getLastLoadedUrl());

        shadow().setCanGoBack(true);
        assertEquals("true", host.run("fm.web", "canGoBack", null, null));
        assertEquals("false", host.run("fm.web", "canGoForward", null, null));
        // The test expects goBack and goBackOrForward with step -1 to add up to two goBack
        // invocations on the shadow.
        host.run("fm.web", "goBack", null, null);
        host.run("fm.web", "goForward", null, null);
        host.run("fm.web", "goBackOrForward", "{\"step\":-1}", null);
        assertEquals(2, shadow().getGoBackInvocations());
        host.run("fm.web", "reload", null, null);
        assertEquals(1, shadow().getReloadInvocations());
        host.run("fm.web", "zoomIn", null, null);
        host.run("fm.web", "zoomOut", null, null);

        // runJavaScript takes the script under the key url and evaluates it unchanged.
        host.run("fm.web", "runJavaScript", "{\"url\":\"document.title\"}", null);
        assertEquals("document.title", shadow().getLastEvaluatedJavascript());
        host.run("fm.web", "clearCache", null, null);
        assertTrue(shadow().wasClearCacheCalled());
    }

    @Test
    public void resizeVisibilityFrameAndClose() throws Exception {
        host.run("fm.web", "open", "{\"x\":0,\"y\":10,\"width\":300,\"height\":400}", null);
        until(() -> webView() != null);
        View parent = (View) webView().getParent();
        // The resize lands on the wrapper's parent view, so the wait watches the parent's width.
        host.run("fm.web", "resize", "{\"x\":5,\"y\":20,\"width\":200,\"height\":100}", null);
        until(() -> parent.getLayoutParams().width == 200);
        assertEquals(100, parent.getLayoutParams().height);
        assertEquals(20f, parent.getY(), 0);
        // getWebFrame answers with the frame as a JSON string, whose x is 5 after the resize.
        JSONObject frame = new JSONObject(host.run("fm.web", "getWebFrame", null, null));
        assertEquals(5, frame.getInt("x"));

        // invisible sets alpha 0 but keeps the view attached; gone detaches the parent; visible
        // reattaches it at alpha 1 with the same 200x100 frame at 5,20.
        host.run("fm.web", "setVisible", "{\"visible\":\"invisible\"}", null);
        until(() -> parent.getAlpha() == 0f);
        host.run("fm.web", "setVisible", "{\"visible\":\"gone\"}", null);
        until(() -> parent.getParent() == null);
        host.run("fm.web", "setVisible", "{\"visible\":\"visible\"}", null);
        until(() -> parent.getParent() != null && parent.getAlpha() == 1f);
        assertEquals("200x100 at 5,20", parent.getLayoutParams().width + "x" + parent.getLayoutParams().height
                + " at " + (int) parent.getX() + "," + (int) parent.getY());

        // The platform view is kept before close because webView() returns null afterwards.
        android.webkit.WebView system = system();
        host.run("fm.web", "close", null, null);
        until(() -> webView() == null);
        assertTrue(shadowOf(system).wasDestroyCalled());
        // Once closed, getWebFrame answers an empty object.
        assertEquals("{}", host.run("fm.web", "getWebFrame", null, null));
    }

    @Test
    public void thePageBridgeReachesAnotherPluginAndTheHost() throws Exception {
        loaded(false);
        // The bridge is registered as fmhtml and is a PluginBase whose runNative takes a JSON call
        // naming class, method, args and callback.
        PluginBase bridge = (PluginBase) shadow().getJavascriptInterface("fmhtml");
        String call = "{\"class\":\"fm.database\",\"method\":\"openOrCreateDatabase\",\"args\":{\"path\":\"page.db\"},\"callback\":\"opened\"}";
        // While a page from another host has started, runNative returns an empty string, and 300
        // ms later neither runNativeSignal nor the callback has shown up.
        shadow().getWebViewClient().onPageStarted(system(), "http://other.example/page.html", null);
        assertEquals("", bridge.runNative(call));
        Thread.sleep(300);
        assertFalse(host.has("runNativeSignal") || host.has("opened"));
        // Once the page at URL has started, the same call reaches the host as runNativeSignal and
        // runs the database plugin, whose callback reports status 1.
        shadow().getWebViewClient().onPageStarted(system(), URL, null);
        bridge.runNative(call);
        assertEquals(call, host.await("runNativeSignal"));
        assertEquals(1, host.result("opened").getInt("status"));
        // Both file-URL cross-access settings are expected to be off.
        assertFalse(system().getSettings().getAllowUniversalAccessFromFileURLs() || system().getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void pageEventsReachTheHostAndThePlugins() throws Exception {
        loaded(false);
        // The database opened here is expected to be closed when the page finishes, so closing it
        // again returns the not-open message.
        host.run("fm.database", "openOrCreateDatabase", "{\"path\":\"events.db\"}", "opened");
        String db = String.valueOf(host.result("opened").get("data"));

        shadow().getWebViewClient().onPageStarted(system(), URL, null);
        shadow().getWebViewClient().onPageFinished(system(), URL);
        Host.idle();
        assertEquals(URL, host.await("pageFinished"));
        host.run("fm.database", "close", "{\"db\":\"" + db + "\"}", "closed");
        assertEquals("db is null or db is not open", host.result("closed").getString("data"));

        // onReceivedError reaches the host as a ReceivedError JSON string carrying the error code.
        shadow().getWebViewClient().onReceivedError(system(), -2, "unreachable", URL);
        JSONObject error = new JSONObject((String) host.await("ReceivedError"));
        assertEquals(-2, error.getInt("errorCode"));
        // A progress of 50 is reported as the fraction 0.5.
        shadow().getWebChromeClient().onProgressChanged(system(), 50);
        assertEquals(0.5, host.await("progress"));
        // A console warning is logged with tag WARN and a message in the form "source(line):text";
        // a native FmLog.e line is logged with tag ERROR.
        shadow().getWebChromeClient().onConsoleMessage(new ConsoleMessage("hi", "page.js", 3, ConsoleMessage.MessageLevel.WARNING));
        assertEquals("WARN", logged("page.js(3):hi").getString("tag"));
        FmLog.e("native line");
        assertEquals("ERROR", logged("native line").getString("tag"));
    }

    // The next "logged" event with that message (other plugins log too): a page's comes as a
    // JSON string, a FmLog line as a JSONObject.
    private JSONObject logged(String message) throws Exception {
        JSONObject log;
        do {
            Object data = host.await("logged");
            log = (data instanceof JSONObject ? (JSONObject) data : new JSONObject((String) data));
        } while (!message.equals(log.getString("message")));
        return log;
    }

    /**
     * confirmed stays null until onJsResultComplete runs, then holds the JsResult's getResult
     * value.
     */
    static final class Answer implements android.webkit.JsResult.ResultReceiver {
        Boolean confirmed;

        @Override
        public void onJsResultComplete(android.webkit.JsResult result) {
            confirmed = result.getResult();
        }
    }

    @Test
    public void alertConfirmAndPromptAreAnsweredThroughDialogs() throws Exception {
        loaded(false);
        android.webkit.JsResult alert = new android.webkit.JsResult(new Answer());
        // onJsAlert returns true and shows the plugin's own dialog; pressing its positive button
        // ends the alert through cancel, as wasCancelled shows.
        assertTrue(shadow().getWebChromeClient().onJsAlert(system(), URL, "hello", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(shadowOf(alert).wasCancelled());
        assertFalse(dialog.isShowing());

        Answer confirm = new Answer();
        // Pressing the confirm dialog's positive button confirms the result, so confirmed becomes
        // true.
        shadow().getWebChromeClient().onJsConfirm(system(), URL, "sure?", new android.webkit.JsResult(confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(confirm.confirmed);

        Answer prompt = new Answer();
        android.webkit.JsPromptResult promptResult = new android.webkit.JsPromptResult(prompt);
        // Text typed into the prompt dialog's EditText comes back as the string result when the
        // positive button is pressed.
        shadow().getWebChromeClient().onJsPrompt(system(), URL, "name?", "fm", promptResult);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("garvalio");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(prompt.confirmed);
        assertEquals("garvalio", promptResult.getStringResult());
    }
}
