// Stand-in for Android's media provider (com.android.providers.media), which Robolectric lacks:
// only its "scan_file" call, which the platform uses to turn a file:// Uri handed to another app
// (such as the camera's EXTRA_OUTPUT) into a content:// Uri. Whoever starts the app under
// Robolectric registers it under MediaStore.AUTHORITY.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class MediaProvider extends ContentProvider {

    private final List<String> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            int id = files.indexOf(arg);
            if (id < 0) {
                files.add(arg);
                id = files.size() - 1;
            }
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", id + 1));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
