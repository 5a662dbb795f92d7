package com.garvalio.fm.plugins.contact;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the system contacts through the ContentResolver. Each operation asks for
 * permissions first and does its provider work inside async, which is also given the response.
 */
public final class ContactApi extends PluginBase {

    @Override
    public String name() {
        return "fm.contact";
    }

    private void get(PluginResponse response) {
        // Phone permissions are requested as well because fromSIM reads the SIM state.
        requestPermissions(Permission.merge(Permission.CONTACTS, Permission.PHONE), 19, new Permission.PermissionReceiver() {
            private void fromPhone(JSONArray array) {
                ContentResolver resolver = context.getContentResolver();
                // One row per aggregated contact; only the first phone number found is kept, and a
                // contact without a number gets "".
                Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                        null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        int id = cursor.getInt(cursor
                                .getColumnIndex(ContactsContract.Contacts._ID));

                        String phoneNum = "";
                        Cursor numCursor = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ?",
                                new String[] {id + ""}, null);
                        if (numCursor != null) {
                            if (numCursor.moveToNext()) {
                                phoneNum = numCursor.getString(numCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                            numCursor.close();
                        }

                        array.put(getJSONObject(
                                new String[] {"name", "phoneNum"},
                                new Object[] {name, phoneNum}));
                    }
                    cursor.close();
                }
            }

            private void fromSIM(JSONArray array) {
                // Any failure here is swallowed, so a SIM problem never loses the phone contacts
                // already collected in array.
                try {
                    TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // Without a ready SIM, only the phone contacts are returned.
                    if (!tm.hasIccCard() || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                        FmLog.e("没有SIM卡");
                        return;
                    }

                    String name = "";
                    String phoneNum = "";
                    ContentResolver resolver = context.getContentResolver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Even with the permissions granted, an app-op mode other than
                            // MODE_ALLOWED stops the SIM read. Outside a binder call getCallingUid
                            // returns this process's own uid.
                            int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_CONTACTS, Binder.getCallingUid(), context.getPackageName());
                            if (mode != AppOpsManager.MODE_ALLOWED) {
                                FmLog.e("permission denied: " + AppOpsManager.OPSTR_READ_CONTACTS);
                                return;
                            }
                            mode = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_PHONE_STATE, Binder.getCallingUid(), context.getPackageName());
                            if (mode != AppOpsManager.MODE_ALLOWED) {
                                FmLog.e("permission denied: " + AppOpsManager.OPSTR_READ_PHONE_STATE);
                                return;
                            }
                        }
                    }
                    Cursor cursor = resolver.query(Uri.parse("content://icc/adn"), null, null, null,
                            null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Columns 0 and 1 are read as name and number by position, not by
                            // column name.
                            name = cursor.getString(0);
                            phoneNum = cursor.getString(1);

                            array.put(getJSONObject(
                                    new String[] {"name", "phoneNum"},
                                    new Object[] {name, phoneNum}));
                        }
                        cursor.close();
                    }
                } catch (Throwable e) {

                }
            }

            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        JSONArray array = new JSONArray();
                        // Phone contacts come first, then SIM entries; a contact stored in both
                        // places appears twice.
                        fromPhone(array);
                        fromSIM(array);
                        response.onSuccess(array);
                    }
                }, response);
            }
        });
    }

    private void add(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.CONTACTS, 19, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        ContentResolver resolver = context.getContentResolver();

                        // insert to rawContact table
                        ContentValues values = new ContentValues();
                        // Empty values create a raw contact with no account; its id links the data
                        // rows below.
                        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
                        // values is reused for every row and must be cleared so fields don't carry
                        // over into the next insert.
                        values.clear();

                        // insert to data table
                        values.put(Data.RAW_CONTACT_ID, id);
                        values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                        values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, request.getString("name", ""));
                        resolver.insert(Data.CONTENT_URI, values);
                        values.clear();

                        values.put(Data.RAW_CONTACT_ID, id);
                        values.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        // A phone row is always written, with "" when phoneNum is missing.
                        values.put(CommonDataKinds.Phone.NUMBER, request.getString("phoneNum", ""));
                        resolver.insert(Data.CONTENT_URI, values);

                        if (request.has("email")) {
                            values.clear();
                            values.put(Data.RAW_CONTACT_ID, id);
                            values.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                            values.put(CommonDataKinds.Email.DATA, request.getString("email", ""));
                            resolver.insert(Data.CONTENT_URI, values);
                        }

                        response.onSuccess(true);
                    }
                }, response);
            }
        });
    }

    private void append(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.CONTACTS, 19, new Permission.PermissionReceiver() {
            // The resolver is fetched when this receiver is created, before the permission result
            // arrives.
            ContentResolver resolver = context.getContentResolver();

            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    response.onError("permission denied");
                    return;
                }

                // The name is the lookup key for the contact to extend, so nothing is written
                // without it.
                if (!request.has("name")) {
                    response.onError("args not contains name field");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        append();
                    }
                }, response);
            }

            // updates the matching data row if present, otherwise inserts a new one
            private void apply(ContentValues values, int rawContactId, String mimetype, String field, int value) {
                Cursor cursor = resolver.query(Data.CONTENT_URI, null,
                        Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ? and " + field + "= ?",
                        new String[] {
                                rawContactId + "",
                                mimetype,
                                value + ""
                        }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    resolver.update(Data.CONTENT_URI, values,
                            Data.RAW_CONTACT_ID + "= ? and " + Data.MIMETYPE + "= ? and " + field + " = ?",
                            new String[] {
                                    rawContactId + "",
                                    mimetype,
                                    value + ""
                            });
                    cursor.close();
                } else {
                    if (cursor != null) cursor.close();
                    resolver.insert(Data.CONTENT_URI, values);
                }
            }

            private void append()
                    throws IOException, JSONException, RemoteException, OperationApplicationException {

                String name = request.getString("name", "");
                ContentValues values = new ContentValues();

                // find the raw contact by name, or create a new one
                int rawContactId;
                boolean isNewRawContactId = false;
                {
                    // Exact match on the display name; with several matches, the first row
                    // returned is used.
                    Cursor cursor = resolver.query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME + " = ?", new String[] {name}, null);
                    if (cursor == null || cursor.getCount() < 1) {
                        isNewRawContactId = true;
                    }

                    if (isNewRawContactId) {
                        if (cursor != null) cursor.close();
                        // A new raw contact gets a structured-name row so the later rows attach to
                        // a contact with this name.
                        rawContactId = (int) ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
                        values.put(Data.RAW_CONTACT_ID, rawContactId);
                        values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                        values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                        resolver.insert(Data.CONTENT_URI, values);
                    } else {
                        cursor.moveToNext();
                        // This is the aggregated contact id; below it is replaced by the id of its
                        // first raw contact, because data rows refer to raw contacts.
                        rawContactId = cursor.getInt(cursor.getColumnIndex(Contacts._ID));
                        Cursor rawCursor = resolver.query(RawContacts.CONTENT_URI,
                                null,
                                Data.CONTACT_ID + " = ?",
                                new String[] {rawContactId + ""},
                                null);
                        if (rawCursor != null && rawCursor.getCount() > 0) {
                            rawCursor.moveToNext();
                            rawContactId = rawCursor.getInt(rawCursor.getColumnIndex(RawContacts._ID));
                            rawCursor.close();
                        }
                        cursor.close();
                    }
                }

                // head image
                if (request.has("head")) {
                    String picPath = request.getString("head", "");
                    Bitmap bitmap = BitmapFactory.decodeFile(picPath);
                    // On a decode failure, an error is reported and nothing more is written; a raw
                    // contact and name row created above stay.
                    if (bitmap == null) {
                        response.onError("head image decode error");
                        return;
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encoded as JPEG at quality 80. The photo row is inserted directly
                        // rather than through apply, so every call adds another photo row.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        values.clear();
                        values.put(Data.RAW_CONTACT_ID, rawContactId);
                        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());
                        resolver.insert(Data.CONTENT_URI, values);
                        baos.close();
                    }
                }

                // organization
                if (request.has("company")) {
                    // A "company" value that isn't an object yields {}, so only TYPE is written.
                    JSONObject company = request.getJSONObject("company", new JSONObject());
                    values.clear();
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    if (company.has("department"))
                        values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, company.getString("department"));
                    if (company.has("name"))
                        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company.getString("name"));
                    if (company.has("job"))
                        values.put(ContactsContract.CommonDataKinds.Organization.TITLE, company.getString("job"));
                    // Keyed on TYPE_WORK, so repeated calls update the same organization row
                    // instead of adding more.
                    values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                    apply(values, rawContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Organization.TYPE,
                            ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                }

                // Phones
                if (request.has("phones")) {
                    JSONObject phones = request.getJSONObject("phones", new JSONObject());
                    // values is cleared once per group; each phone type overwrites NUMBER and TYPE
                    // in it before calling apply.
                    values.clear();
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    // Key mapping: mobile to TYPE_MOBILE, workTel to TYPE_WORK_MOBILE, workPhone
                    // to TYPE_WORK, other to TYPE_OTHER.
                    if (phones.has("mobile")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("mobile"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    }

                    if (phones.has("workTel")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("workTel"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                    }

                    if (phones.has("workPhone")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("workPhone"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    }

                    if (phones.has("other")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("other"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    }
                }

                // Emails
                if (request.has("emails")) {
                    JSONObject emails = request.getJSONObject("emails", new JSONObject());
                    values.clear();
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    // Key mapping: work to TYPE_WORK, home to TYPE_HOME, other to TYPE_OTHER, each
                    // kept as one row per type by apply.
                    if (emails.has("work")) {
                        values.put(ContactsContract.CommonDataKinds.Email.DATA, emails.getString("work"));
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    }

                    if (emails.has("home")) {
                        values.put(ContactsContract.CommonDataKinds.Email.DATA, emails.getString("home"));
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    }

                    if (emails.has("other")) {
                        values.put(ContactsContract.CommonDataKinds.Email.DATA, emails.getString("other"));
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                    }
                }
                // Success is reported only after all groups; an exception thrown midway leaves the
                // earlier writes in place.
                response.onSuccess(true);
            }
        });
    }

    private void query(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.CONTACTS, 19, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    response.onError("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        ContentResolver resolver = context.getContentResolver();
                        // The key is wrapped in % for a substring match, so an empty key matches
                        // every phone row, and % or _ inside the key act as wildcards.
                        String key = request.getString("key", "");
                        // Rows come from the phone table, so a contact with two matching numbers
                        // appears twice.
                        Cursor cursor = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] {
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER
                                }, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? or " +
                                ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
                                new String[] {"%" + key + "%", "%" + key + "%"}, null);
                        JSONArray arr = new JSONArray();
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                arr.put(getJSONObject(
                                        new String[] {"name", "phoneNum"},
                                        new Object[] {cursor.getString(0), cursor.getString(1)}));
                            }
                            cursor.close();
                        }

                        response.onSuccess(arr);
                    }
                }, response);
            }
        });
    }
}
