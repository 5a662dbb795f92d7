/*
 * Tests the fm.task download plugin against a local HttpServer that serves a fixed 30000-byte body
 * and honours "Range: bytes=N-". The server can also hold a first response half-sent until a latch
 * is released. A download call answers first with status 2, and later with 1 (its data is the
 * task) or -1 (its data is the error). getStatus reports a task's own status as a string such as
 * "2", "1", "0" or "-1". One latch is shared by every stalled request in a test and is counted
 * down in stop, so no server thread stays blocked.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvalio.fm.core.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fm.task against an HTTP server on 127.0.0.1 that serves ranges and can stall a first answer. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private static final byte[] BODY = new byte[30000];

    static {
        // Each byte is i*31 truncated, which varies between neighbours and repeats every 256
        // bytes, so a file stitched at a wrong offset that is not a multiple of 256 differs from
        // BODY.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    /**
     * Holds every stalled response after its first 4096 bytes; a single countDown releases all of
     * them.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and the cached pool lets a stalled exchange
        // block without holding up other requests, such as a resume.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = Host.start();
    }

    @After
    public void stop() {
        // Released before stopping so a handler waiting in release.await can finish; stop(0) does
        // not wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    // /missing answers 404; /stall/... sends 4096 bytes, stalls until released, sends 4096 more and breaks off;
    // anything else sends the body, or its rest from a "Range: bytes=N-" offset (but for .../whole).
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Strips every non-digit, so "bytes=4096-" becomes 4096; with no Range header the offset
        // is 0.
        int from = (range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0);
        if (path.equals("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/stall") && from == 0) {
            // Length 0 makes HttpServer use chunked encoding with no declared length, so the
            // client cannot tell from the headers how much will arrive.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 4096);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException ignore) {
            }
            out.write(BODY, 4096, 4096);
            out.flush();
            // The handler throws after 8192 bytes and never reaches exchange.close, so the chunked
            // body is never ended and the client sees a broken transfer.
            throw new IOException("broken off");
        } else {
            // Any path containing "whole" ignores the range and answers 200 with the full body, so
            // a resuming client has to start over.
            from = (path.contains("whole") ? 0 : from);
            // A ranged request gets 206 with the remaining length, for example 30000-4096 = 25904
            // bytes; without a range it gets 200 and 30000.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
            OutputStream out = exchange.getResponseBody();
            // Flushed 5000-byte pieces spread the body over several reads; from 4096 the pieces
            // end at 29096 and a last one of 904 bytes.
            for (int i = from; i < BODY.length; i += 5000) {
                out.write(BODY, i, Math.min(5000, BODY.length - i));
                out.flush();
            }
        }
        exchange.close();
    }

    /**
     * With a task id, getStatus puts a JSONObject under data; with null arguments it puts an array
     * instead.
     */
    private JSONObject status(String task) throws Exception {
        host.run("fm.task", "getStatus", "{\"task\":\"" + task + "\"}", "status");
        return (JSONObject) host.result("status").get("data");
    }

    /**
     * Checks that download returns the task id and a first status-2 result, gives the transfer 300
     * ms to reach the stall, then clears the recorded results under their monitor so later polls
     * only see what follows.
     */
    private void stalled(String task) throws Exception {
        assertEquals(task, host.run("fm.task", "download", "{\"url\":\"" + base + "/stall/" + task + "\"}", task));
        assertEquals(2, host.result(task).getInt("status"));
        Thread.sleep(300);
        assertEquals("2", status(task).getString("status"));
        synchronized (host.results) {
            host.results.clear();
        }
    }

    @Test
    public void downloadGivesProgressThenTheFile() throws Exception {
        assertEquals("t1", host.run("fm.task", "download", "{\"url\":\"" + base + "/file\"}", "t1"));
        assertEquals(2, host.result("t1").getInt("status"));
        JSONObject result;
        // Polls until a result other than status 2 arrives.
        do {
            result = host.result("t1");
        } while (result.getInt("status") == 2);
        assertEquals(1, result.getInt("status"));
        JSONObject task = result.getJSONObject("data");
        assertEquals("1", task.getString("status"));
        assertEquals(String.valueOf(BODY.length), task.getString("total"));
        assertArrayEquals(BODY, Files.readAllBytes(Paths.get(task.getString("path"))));

        // getStatus with null arguments lists every task; this test's Host has run one download,
        // so the list has one entry.
        host.run("fm.task", "getStatus", null, "all");
        JSONArray all = (JSONArray) host.result("all").get("data");
        assertEquals(1, all.length());
        assertEquals(base + "/file", all.getJSONObject(0).getString("url"));
        // An unknown task id yields an empty object rather than an error.
        assertEquals(0, status("unknown").length());
    }

    @Test
    public void anHttpErrorIsAnError() throws Exception {
        host.run("fm.task", "download", "{\"url\":\"" + base + "/missing\"}", "t");
        JSONObject result = host.result("t");
        assertEquals(-1, result.getInt("status"));
        // The error data is the HTTP reason phrase of the 404.
        assertEquals("Not Found", result.getString("data"));
    }

    @Test
    public void pauseThenResumeFromWhereItStopped() throws Exception {
        stalled("t2");
        // Pausing at the stall keeps the 4096 bytes already stored, so resume asks for
        // "bytes=4096-" and the server sends the 25904 remaining.
        host.run("fm.task", "pause", "{\"task\":\"t2\"}", null);
        assertEquals("0", status("t2").getString("status"));
        assertEquals("4096", status("t2").getString("current"));

        host.run("fm.task", "resume", "{\"task\":\"t2\"}", null);
        JSONObject result;
        do {
            result = host.result("t2");
        } while (result.getInt("status") == 2);
        assertEquals(1, result.getInt("status"));
        assertArrayEquals(BODY, Files.readAllBytes(Paths.get(result.getJSONObject("data").getString("path"))));
    }

    @Test
    public void aBrokenDownloadIsAnErrorAndAWholeAnswerStartsOver() throws Exception {
        // Using "whole" as the task id puts "whole" in the URL path, so the server later ignores
        // the range header.
        stalled("whole");
        // Releasing the latch lets the server send 4096 more bytes and break off; the test expects
        // status -1 and the task left at "0".
        release.countDown();
        JSONObject result;
        do {
            result = host.result("whole");
        } while (result.getInt("status") == 2);
        assertEquals(-1, result.getInt("status"));
        assertEquals("0", status("whole").getString("status"));

        // Resume asks for a range but gets 200 and the full body; the file must still equal BODY,
        // so the earlier bytes must not be kept in front of it.
        host.run("fm.task", "resume", "{\"task\":\"whole\"}", null);
        do {
            result = host.result("whole");
        } while (result.getInt("status") == 2);
        assertEquals(1, result.getInt("status"));
        assertArrayEquals(BODY, Files.readAllBytes(Paths.get(result.getJSONObject("data").getString("path"))));
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        stalled("t3");
        // After cancel the task stays at "-1" even once the stalled answer is released, and a
        // later resume produces no result at all.
        host.run("fm.task", "cancel", "{\"task\":\"t3\"}", null);
        assertEquals("-1", status("t3").getString("status"));
        release.countDown();
        Thread.sleep(300);
        assertEquals("-1", status("t3").getString("status"));
        host.run("fm.task", "resume", "{\"task\":\"t3\"}", null);
        Thread.sleep(300);
        assertFalse(host.has("t3"));
    }

    @Test
    public void pausedTasksResumeAtStartUnlessTurnedOff() throws Exception {
        stalled("t4");
        // Null arguments pause every task, not just t4.
        host.run("fm.task", "pause", null, null);
        assertEquals("0", status("t4").getString("status"));

        // The auto-resume setting outlasts a full activity restart and a new Host: when off, t4
        // yields no result within 300 ms; when on, the new Host resumes t4 and it completes.
        host.run("fm.task", "setAutoResume", "{\"autoResume\":false}", null);
        host.controller.pause().stop().destroy();
        host = Host.start();
        Thread.sleep(300);
        assertFalse(host.has("t4"));

        host.run("fm.task", "setAutoResume", "{\"autoResume\":true}", null);
        host.controller.pause().stop().destroy();
        host = Host.start();
        JSONObject result;
        do {
            result = host.result("t4");
        } while (result.getInt("status") == 2);
        assertEquals(1, result.getInt("status"));
        assertTrue(Files.exists(Paths.get(result.getJSONObject("data").getString("path"))));
    }
}
