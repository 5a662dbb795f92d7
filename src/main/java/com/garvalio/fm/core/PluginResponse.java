package com.garvalio.fm.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps each result as {"status": s, "data": d}, with s = -1 for error, 1 for success and 2 for
 * progress.
 */
public class PluginResponse {
    private PluginBase request;
    private String callback;
    private ResultCallback resultCallback;

    public PluginResponse(PluginBase request, Object... args) {
        this.request = request;
        if (args != null && args.length > 0) {
            // Only the first extra argument is kept, as the callback name.
            this.callback = args[0].toString();
        }
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    private void onResult(Object data, Object... args) {
        // A set ResultCallback takes precedence over the callback name; with neither, the result
        // is dropped.
        if (resultCallback != null) {
            resultCallback.onResult(data, args);
        } else if (callback != null && !callback.isEmpty()) {
            request.onResult(callback, data);
        }
    }

    private void format(Object data, int status, Object... args) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            // With org.json, putting null data removes the key, so "data" is then absent.
            result.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onResult(result, args);
    }

    // error
    public void onError(Object data, Object... args) {
        format(data, -1, args);
    }

    // success
    public void onSuccess(Object data, Object... args) {
        format(data, 1, args);
    }

    // progress
    public void onProgress(Object data, Object... args) {
        format(data, 2, args);
    }

    public PluginBase getRequest() {
        return request;
    }

    public String getCallback() {
        return callback;
    }

    public interface ResultCallback {
        void onResult(Object data, Object... args);
    }
}
