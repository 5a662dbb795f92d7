/*
 * Exercises the fm.database plugin: opening a database returns a handle, the handle is passed back
 * as "db" in each later call, and table methods also take a "table" name. The call helper fails on
 * any status other than 1, so the error cases go through host.run and host.result directly.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Host host;

    @Before
    public void start() {
        host = Host.start(Permission.STORAGE);
    }

    private Object call(String method, String args) throws Exception {
        host.run("fm.database", method, args, method);
        JSONObject result = host.result(method);
        assertEquals(result.toString(), 1, result.getInt("status"));
        return result.get("data");
    }

    /**
     * Returns the handle as text so it can be spliced into later JSON arguments.
     */
    private String open(String path) throws Exception {
        return String.valueOf(call("openOrCreateDatabase", "{\"path\":\"" + path + "\"}"));
    }

    @Test
    public void tablesRowsAndQueries() throws Exception {
        String db = open("app.db");
        String t = "\"db\":\"" + db + "\",\"table\":\"people\"";
        assertEquals(true, call("createTable", "{" + t + ",\"fields\":[\"name\",\"age\",\"id\"]}"));
        // id is left out of the reported columns even though it was among the fields, yet replace
        // and order by below still use it.
        assertEquals("[\"name\",\"age\"]", call("getColumnNames", "{" + t + "}"));
        // Inserted rows get ids counting from 1, so the two multiInsert rows receive 2 and 3.
        assertEquals(1L, ((Number) call("insert", "{" + t + ",\"data\":{\"name\":\"Li\",\"age\":\"30\"}}")).longValue());
        JSONArray ids = (JSONArray) call("multiInsert", "{" + t + ",\"data\":[{\"name\":\"Wang\"},{\"name\":\"Zhao\",\"age\":\"41\"}]}");
        assertEquals("[2,3]", ids.toString());
        call("replace", "{" + t + ",\"data\":{\"id\":\"1\",\"name\":\"Li\",\"age\":\"31\"}}");
        // update and delete return the number of rows changed; only Wang matches here.
        assertEquals(1, call("update", "{" + t + ",\"data\":{\"age\":\"19\"},\"where\":\"name=?\",\"args\":[\"Wang\"]}"));
        JSONArray rows = (JSONArray) call("query", "{\"db\":\"" + db + "\",\"sql\":\"select name, age from people where age > ? order by id\",\"args\":[\"20\"]}");
        // Wang, set to 19 above, is filtered out by age > 20, and values come back as strings.
        assertEquals("[{\"name\":\"Li\",\"age\":\"31\"},{\"name\":\"Zhao\",\"age\":\"41\"}]", rows.toString());
        assertEquals(1, call("delete", "{" + t + ",\"where\":\"name=?\",\"args\":[\"Zhao\"]}"));
        assertEquals(2, call("getCount", "{" + t + "}"));
        // exec returns true rather than a count, so getCount confirms that the table is empty.
        assertEquals(true, call("exec", "{\"db\":\"" + db + "\",\"sql\":\"delete from people\"}"));
        assertEquals(0, call("getCount", "{" + t + "}"));
        assertEquals(true, call("dropTable", "{" + t + "}"));
        assertEquals(true, call("close", "{\"db\":\"" + db + "\"}"));
    }

    @Test
    public void openByAbsolutePathAndDelete() throws Exception {
        File file = new File(host.activity.getCacheDir(), "abs.db");
        // An absolute path is used as given, and the file is created there.
        String db = open(file.getAbsolutePath());
        assertTrue(file.exists());
        assertEquals(true, call("deleteDatabase", "{\"db\":\"" + db + "\",\"path\":\"" + file.getAbsolutePath() + "\"}"));
        assertFalse(file.exists());
        File other = new File(host.activity.getCacheDir(), "keep.txt");
        assertTrue(other.createNewFile());
        // A relative path that climbs out of the files folder must be refused with status -1 and
        // leave the target file in place.
        host.run("fm.database", "deleteDatabase", "{\"path\":\"../cache/keep.txt\"}", "kept");
        assertEquals(-1, host.result("kept").getInt("status"));
        assertTrue(other.exists());
        // Relative paths resolve under getFilesDir; the fm folder is made first.
        assertTrue(new File(host.activity.getFilesDir(), "fm").mkdirs());
        open("fm/rel.db");
        assertTrue(new File(host.activity.getFilesDir(), "fm/rel.db").exists());
    }

    @Test
    public void aClosedOrUnknownDatabaseIsAnError() throws Exception {
        String db = open("gone.db");
        call("close", "{\"db\":\"" + db + "\"}");
        // Each method gets both table and sql, so the closed handle is the only problem, and all
        // four must report the same message.
        for (String method : new String[]{"close", "insert", "query", "exec"}) {
            host.run("fm.database", method, "{\"db\":\"" + db + "\",\"table\":\"t\",\"sql\":\"select 1\"}", method);
            JSONObject result = host.result(method);
            assertEquals(-1, result.getInt("status"));
            assertEquals("db is null or db is not open", result.getString("data"));
        }
    }
}
