/*
 * Drives the fm.contact plugin through a Host and checks both its JSON replies and the contact
 * rows left in the Data table. call runs a method under a callback named after it and returns the
 * reply data once the status matches, while rows reads one mimetype straight from the provider to
 * see fields that the replies leave out.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    private Host host;

    /**
     * Status 1 is success and -1 an error in these tests; the whole reply is used as the failure
     * message.
     */
    private Object call(String method, String args, int status) throws Exception {
        host.run("fm.contact", method, args, method);
        JSONObject result = host.result(method);
        assertEquals(result.toString(), status, result.getInt("status"));
        return result.get("data");
    }

    /**
     * Values of one column for every row of this mimetype, in _ID order, each followed by a comma:
     * two rows read "a,b," and no rows read an empty string.
     */
    private String rows(String mimetype, String column) {
        StringBuilder found = new StringBuilder();
        try (Cursor cursor = host.activity.getContentResolver().query(Data.CONTENT_URI, null,
                Data.MIMETYPE + " = ?", new String[]{mimetype}, Data._ID)) {
            while (cursor.moveToNext()) {
                found.append(cursor.getString(cursor.getColumnIndex(column))).append(',');
            }
        }
        return found.toString();
    }

    @Test
    public void addGetAndQuery() throws Exception {
        host = Host.start(Permission.CONTACTS, Permission.PHONE);
        assertEquals(true, call("add", "{\"name\":\"张三\",\"phoneNum\":\"13800000001\",\"email\":\"z@s.cn\"}", 1));
        call("add", "{\"name\":\"Li Si\",\"phoneNum\":\"13900000002\"}", 1);
        JSONArray all = (JSONArray) call("get", null, 1);
        // Replies list contacts in the order they were added and carry only name and phoneNum, so
        // the email is checked in the Data table instead.
        assertEquals("[{\"name\":\"张三\",\"phoneNum\":\"13800000001\"},{\"name\":\"Li Si\",\"phoneNum\":\"13900000002\"}]", all.toString());
        assertEquals("z@s.cn,", rows(Email.CONTENT_ITEM_TYPE, Email.DATA));
        // The key matches names ("Si" in Li Si) and phone numbers ("0001" in 13800000001).
        assertEquals("[{\"name\":\"Li Si\",\"phoneNum\":\"13900000002\"}]", call("query", "{\"key\":\"Si\"}", 1).toString());
        assertEquals("[{\"name\":\"张三\",\"phoneNum\":\"13800000001\"}]", call("query", "{\"key\":\"0001\"}", 1).toString());
    }

    @Test
    public void appendUpdatesAKnownTypeAndInsertsANewOne() throws Exception {
        host = Host.start(Permission.CONTACTS, Permission.PHONE);
        call("add", "{\"name\":\"Wang\",\"phoneNum\":\"100\"}", 1);
        call("append", "{\"name\":\"Wang\",\"company\":{\"name\":\"Garvalio\",\"job\":\"dev\"},"
                + "\"phones\":{\"mobile\":\"111\",\"workPhone\":\"222\"},\"emails\":{\"home\":\"w@h.cn\"}}", 1);
        call("append", "{\"name\":\"Wang\",\"phones\":{\"mobile\":\"333\"}}", 1);
        // In _ID order: 100 from add, then the mobile row whose 111 the second append replaced
        // with 333 in place, then work 222, so a phone type the contact already has is updated
        // rather than added again.
        assertEquals("100,333,222,", rows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals("Garvalio,", rows(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        assertEquals("w@h.cn,", rows(Email.CONTENT_ITEM_TYPE, Email.DATA));

        call("append", "{\"name\":\"Zhao\",\"phones\":{\"other\":\"444\"}}", 1);
        // Appending to Zhao, who had no contact, created one, making two in all.
        assertEquals(2, ((JSONArray) call("get", null, 1)).length());
        assertEquals("[{\"name\":\"Zhao\",\"phoneNum\":\"444\"}]", call("query", "{\"key\":\"Zhao\"}", 1).toString());
    }

    @Test
    public void appendErrors() throws Exception {
        host = Host.start(Permission.CONTACTS);
        assertEquals("args not contains name field", call("append", "{\"phones\":{}}", -1));
        File broken = new File(host.activity.getFilesDir(), "head.jpg");
        new FileOutputStream(broken).close();
        assertEquals("head image decode error", call("append", "{\"name\":\"A\",\"head\":\"" + broken + "\"}", -1));
        // After the pause, host.has must be false for "append".
        Thread.sleep(200);
        assertFalse(host.has("append"));
    }

    @Test
    public void aRefusedPermissionIsDenied() throws Exception {
        host = Host.start();
        host.run("fm.contact", "query", "{\"key\":\"x\"}", "query");
        // With no permissions granted, query waits on a request; the denial result fed to
        // LifeFragment must end it with "permission denied".
        host.activity.getFragmentManager().findFragmentByTag(com.garvalio.fm.core.Model.LifeFragment.TAG)
                .onRequestPermissionsResult(19, Permission.CONTACTS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", host.result("query").getString("data"));
    }
}
