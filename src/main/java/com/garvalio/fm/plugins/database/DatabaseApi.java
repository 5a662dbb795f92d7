/*
 * Exposes SQLite databases to a web page through a plugin whose request methods each take a
 * request and a response, ask for the storage permission, and then do their work inside an async
 * block, answering through response.onSuccess or response.onError. openOrCreateDatabase stores
 * each opened database in a shared map under the decimal string of its hashCode and returns that
 * number; the caller must send it back as "db" on every later call, or the lookup fails with "db
 * is null or db is not open". onPageStarted closes and forgets every stored handle, so ids from
 * one page load are useless on the next. Three private helpers do the conversions: getColumns,
 * getArray and dealCursor.
 */
package com.garvalio.fm.plugins.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request method follows the same shape: a permission callback that fails fast on denial,
 * then an async block that looks the handle up in databases before touching SQLite.
 */
final public class DatabaseApi extends PluginBase {

    /**
     * Maps a handle id to its open database, e.g. a database whose hashCode is 123456 is stored
     * under "123456". It is written by openOrCreateDatabase, removed by close and deleteDatabase,
     * read by every other request method and emptied by onPageStarted.
     */
    private HashMap<String, SQLiteDatabase> databases = new HashMap<>();

    @Override
    public void onPageStarted(String url, Bitmap icon) {
        for (SQLiteDatabase db : databases.values()) {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        databases.clear();
    }

    public void openOrCreateDatabase(final PluginRequest request, final PluginResponse response) {
        // Request code 17 is passed by every method here, so all permission results arrive with
        // the same code; the receiver is what tells them apart.
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // With no "path" the default is the external storage root directory
                        // itself, not a file inside it.
                        String path = request.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        // relative paths are resolved against the app's files directory
                        if (!path.startsWith("/")) {
                            path = new File(context.getFilesDir(), path).getAbsolutePath();
                        }
                        // The null factory makes SQLite use its default cursor type; an absolute
                        // path is used as is.
                        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
                        // The caller gets the int back, and later sends it as the "db" string;
                        // String.valueOf on both sides is what makes them match, e.g. 123456 is
                        // stored as "123456" and found again when "db" is "123456".
                        databases.put(String.valueOf(db.hashCode()), db);
                        response.onSuccess(db.hashCode());
                    }
                }, response);
            }
        });
    }

    public void close(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // The "" default can never equal a key, since keys come from
                        // String.valueOf(int), so a request without "db" always takes the error
                        // branch.
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            database.close();
                            // Removing the entry after closing makes a later call with the same id
                            // fail the lookup rather than reach a closed handle.
                            databases.remove(dbName);
                            response.onSuccess(true);
                        }
                    }
                }, response);
            }
        });
    }

    public void deleteDatabase(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // The handle is closed and dropped from the map before the path is
                        // checked, so it stays closed even if the delete is refused below.
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database != null && database.isOpen()) {
                            database.close();
                        }
                        databases.remove(dbName);

                        // The path is resolved the same way as in openOrCreateDatabase, so a
                        // relative name such as "notes.db" points at the same file there and here.
                        String path = request.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        if (!path.startsWith("/")) {
                            path = new File(context.getFilesDir(), path).getAbsolutePath();
                        }
                        File file = new File(path);
                        // only a file inside the files directory, or the named database's own file
                        String canonical = file.getCanonicalPath();
                        // getCanonicalPath resolves ".." and links before the prefix test, so
                        // "../x.db" relative to the files directory is judged by where it really
                        // lands; the appended separator keeps a sibling directory whose name
                        // merely starts with the files directory's name from passing. The second
                        // test lets an absolute path through only when it is the very file behind
                        // the handle named by "db".
                        if (!canonical.startsWith(context.getFilesDir().getCanonicalPath() + File.separator)
                                && (database == null || !canonical.equals(new File(database.getPath()).getCanonicalPath()))) {
                            response.onError("path is not a database of this app");
                            return;
                        }
                        // File.delete returns false rather than throwing when nothing was removed,
                        // and that boolean is what the caller receives as the success value.
                        response.onSuccess(file.delete());
                    }
                }, response);
            }
        });
    }

    public void createTable(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            // An absent "fields" gives an empty array, which yields a table
                            // holding only the id column.
                            JSONArray fields = request.getJSONArray("fields", new JSONArray());
                            int len = fields.length();
                            // Trace for table "t" and fields ["a", " id ", "b"]: "a" and "b" each
                            // add 'name' text default '',' and " id " is trimmed and skipped,
                            // giving create table if not exists 't'(id integer primary key
                            // autoincrement,'a' text default '','b' text default '',' and then,
                            // after the trim below, ...'b' text default ''); while with no fields
                            // the trim leaves just the id column.
                            StringBuilder sql = new StringBuilder("create table if not exists '"
                                    + tableName + "'(id integer primary key autoincrement,'");
                            for (int i = 0; i < len; i++) {
                                // Trimming before the comparison makes " id " count as "id" too,
                                // so the autoincrement id column is never declared twice.
                                String field = fields.getString(i).trim();
                                if (!field.equals("id")) {
                                    sql.append(field);
                                    // Every user column is text with an empty-string default,
                                    // which is why multiInsert can fill absent keys with "".
                                    sql.append("' text default '','");
                                }
                            }
                            // drop the trailing ",'" before closing the column list
                            sql = new StringBuilder(sql.substring(0, sql.length() - 2) + ");");
                            database.execSQL(sql.toString());
                            response.onSuccess(true);
                        }
                    }
                }, response);
            }
        });
    }

    public void dropTable(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            // Without "if exists", SQLite raises an error from execSQL when the
                            // table is missing, so onSuccess is not reached.
                            String sql = "drop table '" + tableName + "'";
                            database.execSQL(sql);
                            response.onSuccess(true);
                        }
                    }
                }, response);
            }
        });
    }

    public void exec(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        // The statement is read before the handle check but only run when the
                        // handle is open; execSQL returns no rows, so the caller only ever learns
                        // true or an error.
                        String sql = request.getString("sql", "");
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            database.execSQL(sql);
                            response.onSuccess(true);
                        }
                    }
                }, response);
            }
        });
    }

    public void insert(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            JSONObject object = request.getJSONObject("data", new JSONObject());
                            ContentValues contentValues = new ContentValues();
                            // Each key of "data" becomes a column name, and every value goes in as
                            // a string because getString converts numbers and booleans to text,
                            // e.g. {"n":5} stores "5".
                            Iterator<String> keysIt = object.keys();
                            while (keysIt.hasNext()) {
                                String key = keysIt.next();
                                contentValues.put(key, object.getString(key));
                            }
                            // SQLiteDatabase.insert answers with the new row id, or -1 when the
                            // row could not be inserted, and that number is passed straight to the
                            // caller.
                            response.onSuccess(database.insert(tableName, null, contentValues));
                        }
                    }
                }, response);
            }
        });
    }

    private void multiInsert(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            JSONArray array = request.getJSONArray("data", new JSONArray());
                            JSONArray responseData = new JSONArray();
                            // getColumns leaves out "id", so rows are built from the table's other
                            // columns and the id is assigned by autoincrement.
                            JSONArray columnNames = getColumns(tableName, database);

                            // The transaction groups all inserts into one commit;
                            // setTransactionSuccessful is reached only if no insert throws, and
                            // endTransaction in finally then commits, or rolls every row back
                            // after an exception.
                            database.beginTransaction();
                            try {
                                for (int i = 0, len = array.length(); i < len; i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    ContentValues contentValues = new ContentValues();
                                    // Rows are shaped by the table's columns, not by the object:
                                    // keys that are not columns are ignored and missing columns
                                    // get "", e.g. columns [a, b] and {"a":"1","z":"9"} insert
                                    // a="1", b="".
                                    for (int j = 0, nameLength = columnNames.length(); j < nameLength; j++) {
                                        String key = columnNames.getString(j);
                                        if (object.has(key)) {
                                            contentValues.put(key, object.getString(key));
                                        } else {
                                            contentValues.put(key, "");
                                        }
                                    }
                                    // Position i of the result holds the row id (or -1) for the
                                    // i-th input object, so results line up with the request
                                    // array.
                                    responseData.put(i, database.insert(tableName, null, contentValues));
                                }
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }

                            response.onSuccess(responseData);
                        }
                    }
                }, response);
            }
        });
    }

    public void replace(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            JSONObject object = request.getJSONObject("data", new JSONObject());
                            ContentValues contentValues = new ContentValues();
                            Iterator<String> keysIt = object.keys();
                            while (keysIt.hasNext()) {
                                String key = keysIt.next();
                                contentValues.put(key, object.getString(key));
                            }
                            // SQLiteDatabase.replace inserts or replaces on a constraint conflict
                            // and returns the row id, or -1 on failure; values are stringified as
                            // in insert.
                            response.onSuccess(database.replace(tableName, null, contentValues));
                        }
                    }
                }, response);
            }
        });
    }

    public void getColumnNames(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            // The column array is sent as its JSON text, e.g. "[\"a\",\"b\"]", not
                            // as an array, and it never includes "id".
                            response.onSuccess(getColumns(tableName, database).toString());
                        }
                    }
                }, response);
            }
        });
    }

    public void query(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String sql = request.getString("sql", "");
                            String[] selectionArgs = null;
                            // Arguments are bound only when the request carries "args"; otherwise
                            // null is passed and the statement must have no ? placeholders.
                            if (request.has("args")) {
                                JSONArray selectionArgArray = request.getJSONArray("args", new JSONArray());
                                selectionArgs = getArray(selectionArgArray);
                            }
                            // dealCursor closes the cursor once it has read it, so it is not
                            // closed here.
                            Cursor cursor = database.rawQuery(sql, selectionArgs);
                            response.onSuccess(dealCursor(cursor));
                        }
                    }
                }, response);
            }
        });
    }

    public void delete(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            String where = null;
                            String[] args = null;
                            // "args" is read only together with "where"; with no "where", both
                            // stay null and SQLite deletes every row of the table.
                            if (request.has("where")) {
                                where = request.getString("where", "");
                                if (request.has("args")) {
                                    JSONArray jsonArray = request.getJSONArray("args", new JSONArray());
                                    args = getArray(jsonArray);
                                }
                            }
                            // SQLiteDatabase.delete returns the number of rows removed, which is
                            // the success value.
                            response.onSuccess(database.delete(tableName, where, args));
                        }
                    }
                }, response);
            }
        });
    }

    public void getCount(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            // Counting walks the full result of select * rather than running a
                            // count query; the cursor is closed before the reply so it is not held
                            // across the response.
                            String sql = "select * from '" + tableName + "'";
                            Cursor cursor = database.rawQuery(sql, null);
                            int count = cursor.getCount();
                            cursor.close();
                            response.onSuccess(count);
                        }
                    }
                }, response);
            }
        });
    }

    public void update(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean isSuccess) {
                if (!isSuccess) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        String dbName = request.getString("db", "");
                        SQLiteDatabase database = databases.get(dbName);
                        if (database == null || !database.isOpen()) {
                            response.onError("db is null or db is not open");
                        } else {
                            String tableName = request.getString("table", "");
                            JSONObject object = request.getJSONObject("data", new JSONObject());
                            ContentValues contentValues = new ContentValues();
                            Iterator<String> keysIt = object.keys();
                            // Values are converted to strings here exactly as in insert, so an
                            // update writes text into every named column.
                            while (keysIt.hasNext()) {
                                String key = keysIt.next();
                                contentValues.put(key, object.getString(key));
                            }
                            String where = null;
                            String[] args = null;
                            // As in delete, "args" only applies when "where" is present; with no
                            // "where", every row in the table gets the new values.
                            if (request.has("where")) {
                                where = request.getString("where", "");
                                if (request.has("args")) {
                                    JSONArray jsonArray = request.getJSONArray("args", new JSONArray());
                                    args = getArray(jsonArray);
                                }
                            }
                            // SQLiteDatabase.update returns the number of rows it changed, which
                            // is sent back as the result.
                            response.onSuccess(database.update(tableName, contentValues, where, args));
                        }
                    }
                }, response);
            }
        });
    }

    @Override
    public String name() {
        // The fixed string "fm.database" is this plugin's name() value.
        return "fm.database";
    }

    /**
     * A select * cursor reports its column names even when the table has no rows, so this works on
     * empty tables. "id" is filtered out for callers that fill user columns, and a null or closed
     * handle yields an empty array rather than an exception.
     */
    private JSONArray getColumns(String table, SQLiteDatabase db) {
        JSONArray data = new JSONArray();
        if (db == null || !db.isOpen()) {
            return data;
        }
        Cursor cursor = db.rawQuery("select * from " + table, null);
        if (cursor != null) {
            String[] columns = cursor.getColumnNames();
            // Only the names are needed, so the cursor is closed before any row is read.
            cursor.close();
            for (String column : columns) {
                if (column.compareTo("id") != 0) {
                    data.put(column);
                }
            }
        }
        return data;
    }

    /**
     * Each element is turned into text with toString, so [5, true, "x"] becomes {"5", "true",
     * "x"}, the string form that SQLite binds for ? placeholders; an empty array gives a
     * zero-length array, not null.
     */
    private String[] getArray(JSONArray jsonArray) throws Throwable {
        String[] result = new String[jsonArray.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = jsonArray.get(i).toString();
        }
        return result;
    }

    /**
     * Builds one JSON object per row, keyed by column name. Values come from getString, so numbers
     * arrive as strings, and a SQL NULL yields a null string, which JSONObject.put treats as
     * removing the key, so that column is missing from the row's object.
     */
    private JSONArray dealCursor(Cursor cursor) {
        JSONArray jsonArray = new JSONArray();
        if (cursor != null) {
            try {
                // A Throwable while reading is printed and swallowed, so the caller receives the
                // rows read up to that point instead of an error.
                while (cursor.moveToNext()) {
                    JSONObject itemObject = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        itemObject.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    jsonArray.put(itemObject);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // The cursor is closed after the read in either case, whether it finished or stopped
            // on a Throwable.
            cursor.close();
        }
        return jsonArray;
    }

}
