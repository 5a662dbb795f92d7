/*
 * Bootstraps the core from an activity. init wires the static context into ActivityEvent and
 * FmLog, hides the title or action bar outside Qt, adds a headless LifeFragment, loads plugins
 * with it and then broadcasts onCreate. Lifecycle callbacks, key presses, new intents and activity
 * results all reach ActivityEvent subclasses the same way: as broadcasts on ActivityEvent.TAG that
 * name a method and carry its arguments in an args Bundle, with a keys array fixing parameter
 * order. onKeyDown and onNewIntent forward what they are given, while LifeFragment forwards its
 * own callbacks.
 */
package com.garvalio.fm.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public final class Model {

    /**
     * Set by init. The static methods below send their broadcasts through it, so they need init to
     * have run first.
     */
    private static Activity context;
    private static PluginManager pluginManager = new PluginManager();

    //<editor-fold desc="Keycode">
    public static final int KEYCODE_UROVO_LEFT = 520;
    public static final int KEYCODE_UROVO_RIGHT = 521;
    public static final int KEYCODE_UROVO_CUSTOM = 514;
    //</editor-fold>

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    private static PluginBase getQtApi() {
        return pluginManager.getPlugin("fm.qt");
    }

    @SuppressLint("PrivateApi")
    public static PluginManager init(Activity context) {
        Model.context = context;

        // Must come before the onCreate broadcast below, because init gives TAG its package suffix
        // and receivers filter on that value.
        ActivityEvent.init(Model.context);
        FmLog.init(Model.context);

        // Qt activities keep their window title as is.
        if (!isQtContext()) {
            if (context instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            } else {
                // requestWindowFeature only takes effect before content is set, so on
                // non-AppCompat activities init must be called before that.
                context.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // An empty VM policy replaces the current one and enables no VM-level checks.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        FragmentManager fragmentManager = context.getFragmentManager();
        // Reusing a fragment found by its tag keeps one LifeFragment per activity when init runs
        // again.
        LifeFragment lifeFragment = ((LifeFragment) fragmentManager.findFragmentByTag(LifeFragment.TAG));
        if (lifeFragment == null) {
            lifeFragment = new LifeFragment();
            fragmentManager.beginTransaction().add(lifeFragment, LifeFragment.TAG).commit();
            // Runs the add now, so the fragment is attached and has set its context in onCreate
            // before the plugins receive it.
            fragmentManager.executePendingTransactions();
        }
        pluginManager.load(lifeFragment);
        context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
            putExtra("method", "onCreate");
            putExtra("args", new Bundle());
        }});

        closeAndroidPDialog();
        return pluginManager;
    }

    private static void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets the current ActivityThread's mHiddenApiWarningShown flag to true, so the framework
        // treats its hidden-API warning as already shown. Any failure only prints a stack trace.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For back, home, power, menu and the three custom key codes, broadcasts the event and returns
     * true, meaning consumed. Any other key is not forwarded and returns false.
     */
    public static boolean onKeyDown(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_MENU:
            case KEYCODE_UROVO_LEFT:
            case KEYCODE_UROVO_RIGHT:
            case KEYCODE_UROVO_CUSTOM:
                context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                    this.putExtra("method", "onKeyDown");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("event", event);
                    // The single key makes invoke look for onKeyDown(KeyEvent) on each receiver.
                    bundle.putStringArray("keys", new String[]{"event"});
                    this.putExtra("args", bundle);
                }});
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns false when no fm.web plugin is loaded. Otherwise it calls that plugin's loadFromCore
     * with one PluginRequest, so the plugin must declare loadFromCore(PluginRequest).
     */
    public static boolean loadWeb(String url, boolean isShowSearchBox) {
        PluginBase web = pluginManager.getPlugin("fm.web");
        if (web != null) {
            PluginRequest parameter = new PluginRequest();
            parameter.put("url", url);
            parameter.put("isShowSearchBox", isShowSearchBox);
            web.execute("loadFromCore", parameter);
            return true;
        } else {
            return false;
        }
    }

    private static boolean isQtContext() {
        try {
            Class.forName("org.qtproject.qt5.android.bindings.QtActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void onNewIntent(final Intent intent) {
        context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
            this.putExtra("method", "onNewIntent");
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", intent);
            // The keys array targets onNewIntent(Intent); a null intent is still typed as Intent
            // by invoke.
            bundle.putStringArray("keys", new String[]{"intent"});
            this.putExtra("args", bundle);
        }});
    }

    /**
     * Headless fragment whose callbacks mirror the host activity's lifecycle, each sent as a
     * broadcast for ActivityEvent receivers.
     */
    public static class LifeFragment extends Fragment {
        public static final String TAG = LifeFragment.class.getName();
        private Activity context;
        private boolean isStarted = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            context = this.getActivity();
            isStarted = false;
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onConfigurationChanged(final Configuration newConfig) {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onConfigurationChanged");
                Bundle bundle = new Bundle();
                bundle.putParcelable("config", newConfig);
                bundle.putStringArray("keys", new String[]{"config"});
                this.putExtra("args", bundle);
            }});
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public void onStart() {
            // onStart and onResume broadcast before calling super, while onPause, onStop and
            // onDestroy broadcast after it.
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onStart");
                this.putExtra("args", new Bundle());
            }});
            super.onStart();
            isStarted = true;
        }

        @Override
        public void onResume() {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onResume");
                this.putExtra("args", new Bundle());
            }});
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onPause");
                this.putExtra("args", new Bundle());
            }});
        }

        @Override
        public void onStop() {
            super.onStop();
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onStop");
                this.putExtra("args", new Bundle());
            }});
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onDestroy");
                this.putExtra("args", new Bundle());
            }});
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                this.putExtra("method", "onActivityResult");
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", requestCode);
                bundle.putInt("resultCode", resultCode);
                bundle.putParcelable("intent", data);
                // The ints are stored boxed, so invoke resolves onActivityResult(Integer, Integer,
                // Intent). For example, requestCode 7 and resultCode -1 arrive as Integer 7 and
                // Integer -1. ActivityReceiver instances read this same bundle to match their
                // request code.
                bundle.putStringArray("keys", new String[]{"requestCode", "resultCode", "intent"});
                this.putExtra("args", bundle);
            }});
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
            // Permission results go to Permission.TAG as flat extras rather than an args bundle,
            // so ActivityEvent receivers do not see them.
            context.sendBroadcast(new Intent(Permission.TAG) {{
                this.putExtra("requestCode", requestCode);
                this.putExtra("permissions", permissions);
                this.putExtra("grantResults", grantResults);
            }});
        }
    }
}
