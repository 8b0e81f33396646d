/*
 * Helps with taking and picking photos. It checks whether an activity answers an intent action,
 * creates an empty JPEG file named by the current time in the app's photo cache folder, and turns
 * a file or content URI into a file path.
 */
package com.jalnolio.hive.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class CameraUtil {

    public static boolean isIntentAvailable(Context context, String action) {
        return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static File createImageFile() throws IOException {
        File file = new File(FileUtil.getCacheFolder(App.getContext(), "photo"), "IMG_" + System.currentTimeMillis() + ".jpg");
        // Fails only when the file is missing and cannot be made; a file of the same millisecond
        // that already exists is reused.
        if (!file.exists() && !file.createNewFile()) throw new IOException("can't create " + file);
        return file;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Other schemes are asked for the media DATA column, and the cursor is closed on every
        // path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
