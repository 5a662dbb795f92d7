// Stand-in for Android's contacts provider (com.android.providers.contacts), which Robolectric
// lacks: raw_contacts and data tables in SQLite, with the contacts and phones views that
// ContactsContract names. One raw contact makes one contact; its name is its StructuredName row.
// Whoever starts the app under Robolectric registers it under ContactsContract.AUTHORITY.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * Four Uris map to tables by their match index, and any other Uri throws IllegalArgumentException.
 * Each raw_contacts insert sets contact_id to its own _id. Both views take display_name from data1
 * of the first StructuredName row. The contacts view has only _id and display_name. getType gives
 * null, where the real provider returns each Uri's MIME type.
 */
public final class ContactsProvider2 extends ContentProvider {

    private static final String[] TABLES = {"raw_contacts", "data", "contacts", "phones"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", 0);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", 1);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 2);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", 3);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i < 15; i++) {
            columns.append(", data").append(i).append(" text");
        }
        String name = "(select n.data1 from data n where n.raw_contact_id = r._id and n.mimetype = '"
                + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' limit 1)";
        db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer)");
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text"
                + columns + ", data15 blob)");
        db.execSQL("create view contacts as select r._id as _id, " + name + " as display_name from raw_contacts r");
        db.execSQL("create view phones as select d.*, r.contact_id as contact_id, " + name + " as display_name"
                + " from data d join raw_contacts r on d.raw_contact_id = r._id where d.mimetype = '"
                + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insert(table, "raw_contacts".equals(table) ? "contact_id" : "raw_contact_id", values);
        if ("raw_contacts".equals(table)) {
            db.execSQL("update raw_contacts set contact_id = _id where _id = " + id);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
