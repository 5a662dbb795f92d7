package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Loads plugin classes named in the app's manifest meta-data and keeps one instance of each, keyed
 * by the plugin's name().
 */
public class PluginManager {
    private HashMap<String, PluginBase> plugins = new HashMap<>();

    void load(Fragment fragment) {
        try {
            Activity activity = fragment.getActivity();
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // every meta-data value that looks like a class name is a plugin candidate
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                // The value must start with a letter and contain at least one dot, e.g.
                // "com.example.Foo" matches while "Foo" or "1a.b" does not.
                if (value != null && Pattern.matches("^[a-zA-Z]\\w+(\\.\\w+)+$", value)) {
                    createObject(value, fragment);
                }
            }

        } catch (Throwable e) {

        }
    }

    private void createObject(String className, Fragment fragment) {
        try {
            Class clz = Class.forName(className);
            // Only direct subclasses of PluginBase qualify; a class extending another plugin is
            // skipped. newInstance needs an accessible no-arg constructor.
            if (clz.getSuperclass() == PluginBase.class) {
                PluginBase plugin = (PluginBase) clz.newInstance();
                plugin.setPluginManager(this);
                plugin.setFragment(fragment);
                plugin.init(fragment.getActivity());
                // A later plugin with the same name replaces the earlier one.
                plugins.put(plugin.name(), plugin);
            }
        } catch (Throwable e) {
            Log.e("PluginManager", "load class: " + e.getMessage());
        }
    }

    public PluginBase getPlugin(String name){
        return plugins.get(name);
    }

    /**
     * Returns the live map, so changes by callers affect lookups.
     */
    public HashMap<String, PluginBase> getPlugins() {
        return plugins;
    }
}
