package com.garvalio.fm.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the JSON arguments of a call; every typed getter returns the given default when the key is
 * absent or the value can't be converted.
 */
public class PluginRequest {
    private JSONObject args = new JSONObject();

    public PluginRequest() {
    }

    public PluginRequest(JSONObject args) {
        this.args = args;
    }

    /**
     * Text that doesn't parse yields empty arguments instead of an exception, e.g. "" or "abc"
     * gives {}.
     */
    public PluginRequest(String args) {
        try {
            this.args = new JSONObject(args);
        } catch (JSONException e) {
            this.args = new JSONObject();
        }
    }

    public void setArgs(JSONObject args) {
        this.args = args;
    }

    public JSONObject getArgs() {
        return args;
    }

    public void put(String key, Object value) {
        try {
            args.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean has(String key) {
        // args can be null through setArgs or the JSONObject constructor; has then reports false,
        // so the getters return their defaults.
        return args != null && args.has(key);
    }

    public Object get(String key, Object def) {
        try {
            if (has(key)) {
                return args.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return def;
    }

    public Object remove(String key) {
        return args.remove(key);
    }

    @Override
    public String toString() {
        return args.toString();
    }

    // 获取 boolean 参数
    public boolean getBoolean(String key, boolean def) {
        if (has(key)) {
            try {
                // org.json also accepts the strings "true" and "false" here, ignoring case.
                return args.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 int 参数
    public int getInt(String key, int def) {
        if (has(key)) {
            try {
                // Numbers and numeric strings are coerced and truncated, e.g. 3.9 or "3.9" gives
                // 3.
                return args.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 float 参数
    public float getFloat(String key, float def) {
        if (has(key)) {
            try {
                // Read as double and narrowed, so precision beyond float is lost.
                return (float) args.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 double 参数
    public double getDouble(String key, double def) {
        if (has(key)) {
            try {
                return args.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 long 参数
    public long getLong(String key, long def) {
        if (has(key)) {
            try {
                return args.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 string 参数
    public String getString(String key, String def) {
        if (has(key)) {
            try {
                // Non-string values are returned as text, e.g. 5 gives "5".
                return args.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 JSONObject 参数
    public JSONObject getJSONObject(String key){
        // A fresh empty default is made on each call and is not stored in args, so writing to it
        // changes nothing here.
        return getJSONObject(key, new JSONObject());
    }

    // 获取 JSONObject 参数
    public JSONObject getJSONObject(String key, JSONObject def) {
        if (has(key)) {
            try {
                // A value that is present but not an object logs the exception and returns the
                // default.
                return args.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    // 获取 JSONArray 参数
    public JSONArray getJSONArray(String key) {
        return getJSONArray(key, new JSONArray());
    }

    // 获取 JSONArray 参数
    public JSONArray getJSONArray(String key, JSONArray def) {
        if (has(key)) {
            try {
                return args.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }
}
