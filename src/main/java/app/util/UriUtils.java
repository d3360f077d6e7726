/*
 * Helpers for content: and file: URIs: a prefix test on strings, a readability probe through
 * ContentResolver, and MediaStore queries for a URI's MIME type and file path. Failures come back
 * as false or null instead of being thrown.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.IOException;

/**
 * 文件描述: content: 或 file: 格式的工具类
 */
public class UriUtils {
    /**
     * Null or empty gives false; only the scheme prefix is checked, and case-sensitively, so
     * "CONTENT:" is rejected.
     */
    public static boolean isUriString(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        return uri.startsWith("content:") || uri.startsWith("file:");
    }

    public static boolean canOpenUri(Context context, Uri uri) {
        if (context == null) {
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        ParcelFileDescriptor fileDescriptor;
        // A read-only descriptor is opened only to test access and closed at once; any exception
        // on open gives false, while an error on close still returns true.
        try {
            fileDescriptor = cr.openFileDescriptor(uri, "r");
        } catch (Exception exception) {
            return false;
        }
        if (fileDescriptor == null) {
            return false;
        }
        try {
            fileDescriptor.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return true;
    }

    public static boolean canOpenUriString(Context context, String uri) {
        return canOpenUri(context, Uri.parse(uri));
    }

    public static String queryMimeType(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE},
                    null, null, null);
            // Only the first row is read; no row, a missing column or a query error all end in
            // null, and the finally block closes the cursor on every path.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String queryFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column is looked up by the literal "_data", the value that
                // MediaStore.MediaColumns.DATA holds.
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    public static String queryFilePathFromString(Context context, String strUri) {
        Uri uri = Uri.parse(strUri);
        return queryFilePath(context,uri);
    }
}
