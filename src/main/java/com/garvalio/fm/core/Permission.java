/*
 * Runtime permission helper: a caller builds a PermissionReceiver with the permissions and a
 * request code and passes it to requestPermissions. If every listed permission is already granted,
 * the receiver gets true at once. Otherwise the receiver is registered for broadcasts whose action
 * is TAG, and the system is asked through the fragment. The receiver later accepts only a
 * broadcast carrying its own request code, unregisters itself and reports one combined yes or no.
 * Permission groups can be joined with merge before the receiver is built.
 */
package com.garvalio.fm.core;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Permission {

    /**
     * Doubles as the broadcast action that requestPermissions filters on and onReceive checks.
     */
    public static final String TAG = Permission.class.getName();

    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    public static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] CAMERA = {Manifest.permission.CAMERA};

    private Permission() {
    }

    /**
     * Joins the groups in the given order and keeps duplicates, so merge(STORAGE, CAMERA) yields
     * three names.
     */
    public static String[] merge(String[]... groups) {
        List<String> permissions = new ArrayList<>();
        for (String[] group : groups) {
            permissions.addAll(Arrays.asList(group));
        }
        return permissions.toArray(new String[0]);
    }

    // Answers at once when every permission is granted, else asks through the fragment;
    // LifeFragment broadcasts the answer under TAG.
    static void requestPermissions(Fragment fragment, PermissionReceiver receiver) {
        Activity activity = fragment.getActivity();
        for (String permission : receiver.permissions) {
            // One missing permission is enough, and then all listed permissions are requested
            // together, not only the missing ones.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.registerReceiver(receiver, new IntentFilter(TAG));
                fragment.requestPermissions(receiver.permissions, receiver.requestCode);
                return;
            }
        }
        receiver.onRequestPermissionsResult(true);
    }

    public static abstract class PermissionReceiver extends BroadcastReceiver {

        /**
         * Left null and 0 by the no-argument constructor.
         */
        String[] permissions;
        int requestCode;

        public PermissionReceiver() {
        }

        public PermissionReceiver(String[] permissions, int requestCode) {
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (TAG.equals(intent.getAction()) && intent.getIntExtra("requestCode", -1) == requestCode) {
                // Unregistering before reporting means a later broadcast with the same code cannot
                // reach this receiver a second time.
                context.unregisterReceiver(this);
                int[] grantResults = intent.getIntArrayExtra("grantResults");
                // An absent or empty result counts as refused; otherwise every entry must be
                // granted, so {GRANTED, DENIED} gives false.
                boolean granted = (grantResults != null && grantResults.length > 0);
                for (int i = 0; granted && i < grantResults.length; i++) {
                    granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                this.onRequestPermissionsResult(granted);
            }
        }

        protected abstract void onRequestPermissionsResult(boolean granted);
    }
}
