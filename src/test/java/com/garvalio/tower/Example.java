package com.garvalio.tower;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts MainActivity under Robolectric, plays the host's part, gives it the
 * runNative calls of the system property "calls" (a JSON array) and prints each result that reaches
 * the host. Not part of the test run: start it with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host host = Host.start(Permission.STORAGE, Permission.CONTACTS, Permission.PHONE,
                Permission.LOCATION, Permission.CAMERA);
        // With no "calls" property the array is empty and nothing runs. "wait" defaults to 2000
        // ms.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        long wait = Long.getLong("wait", 2000);
        for (int i = 0; i < calls.length(); i++) {
            String call = calls.getJSONObject(i).toString();
            System.out.println("> " + call);
            System.out.println("< " + host.call(call));
            // Every call gets the full wait, even when its result comes sooner. Results are polled
            // every 20 ms.
            long end = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < end) {
                Host.idle();
                // Printing and clearing hold the same lock, so a writer that also locks
                // host.results cannot slip in a result between them and have it cleared unprinted.
                synchronized (host.results) {
                    for (Object[] result : host.results) {
                        System.out.println("host <- " + result[0] + " " + result[1] + " " + result[2]);
                    }
                    host.results.clear();
                }
                Thread.sleep(20);
            }
        }
    }
}
