/*
 * Checks the app's registration against a remote service. onLineCheck collects the package name,
 * the SHA-1 of the signing certificate and the fmAppKey manifest meta-data, POSTs them on a
 * background thread and parses the JSON reply. check hands the outcome to the caller on the UI
 * thread. When no caller callback is given and the result is false, it shows a blocking dialog
 * instead. init must set the activity before check runs, since every step reads it.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Authority {

    private Activity context;

    /**
     * Returns this so init and check can be chained.
     */
    Authority init(Activity context) {
        this.context = context;
        return this;
    }

    void check(final String url, final CheckResult checkResult) {
        // The inner callback passed here is never null, so onLineCheck always starts its work;
        // only the caller's callback may be null.
        this.onLineCheck(url, new CheckResult() {
            @Override
            public void onResult(final boolean result, final String message) {
                if (checkResult != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkResult.onResult(result, message);
                        }
                    });
                } else if (!result) {
                    // Without a caller callback, only a false result is reported, through a dialog
                    // that closes the activity.
                    showResult(context, "提示", message);
                }
            }
        });
    }

    private void onLineCheck(final String url, final CheckResult checkResult) {
        if (checkResult != null) {
            // Each call starts its own single-thread executor, so the network request never runs
            // on the UI thread.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok = true;
                    String msg = "";
                    try {
                        String packageName = context.getPackageName();
                        String sha1 = Authority.this.getSHA1();
                        String appKey = Authority.this.getAppKey();
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        // The body is key=value pairs joined by ampersands, written as the
                        // platform's default-charset bytes.
                        os.write(("appKey=" + appKey + "&sha1=" + sha1 + "&packageName=" + packageName).getBytes());
                        os.flush();
                        os.close();
                        InputStream is = connection.getInputStream();
                        StringBuilder responseTemp = new StringBuilder();
                        byte[] buffer = new byte[8 * 1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            responseTemp.append(new String(buffer, 0, length));
                        }
                        is.close();
                        JSONObject response = new JSONObject(responseTemp.toString());
                        // A missing err field counts as false. Any exception on the way, such as a
                        // network or JSON error, skips these lines and leaves ok true and msg
                        // empty.
                        boolean err = (response.has("err") && response.getBoolean("err"));
                        msg = (err ? "" : response.getString("msg"));
                        ok = err;
                    } catch (Throwable ignore) {
                    }
                    // Runs on the executor's thread; check moves the result to the UI thread.
                    checkResult.onResult(ok, msg);
                }
            });
        }
    }

    private String getAppKey() {
        String appKey = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing metaData bundle throws and leaves the empty default. A missing key yields
            // null, which String.valueOf turns into the text null.
            appKey = String.valueOf(applicationInfo.metaData.get("fmAppKey"));
        } catch (Throwable ignore) {
        }
        return appKey;
    }

    private String getSHA1() {
        String sha1 = "";
        try {
            // Only the first signature is hashed.
            byte[] signature = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(signature);
            StringBuilder sha1Temp = new StringBuilder();
            String append;
            for (byte temp : digest) {
                // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes FF. Single
                // digits get a leading zero. For example, bytes 0x0A and 0xFF give 0A:FF once the
                // trailing colon is cut.
                append = Integer.toHexString((int) temp & 0xFF).toUpperCase(Locale.US);
                if (append.length() == 1) {
                    sha1Temp.append("0");
                }
                sha1Temp.append(append);
                sha1Temp.append(":");
            }
            append = sha1Temp.toString();
            sha1 = append.substring(0, append.length() - 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * Shows a non-cancellable dialog on the UI thread. Its only button dismisses it and finishes
     * the activity, so the user cannot continue past it.
     */
    static void showResult(final Activity context, final String title, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                context.finish();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Receives the check outcome and the message taken from the server reply.
     */
    interface CheckResult {
        void onResult(boolean result, String message);
    }
}
