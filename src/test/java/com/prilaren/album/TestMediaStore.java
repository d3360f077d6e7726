package com.prilaren.album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store for the tests: a "media" provider over one SQLite table with the
 * MediaStore.Files columns, so the app's own selections and orderings run on it. Rows point at real
 * files, which openFile serves.
 */
public class TestMediaStore extends ContentProvider {

    private SQLiteDatabase db;
    private long modified = 1_700_000_000L;

    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                + " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER,"
                + " date_modified INTEGER, _size INTEGER)");
        return true;
    }

    /** Writes a w x h JPEG (or PNG for a .png name) filled with one colour. */
    public static File writeImage(File file, int w, int h, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public static File writeBytes(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Adds a row for the file; each new row is newer than the one before. Returns its content uri. */
    public Uri add(File file, String mime, int w, int h, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("mime_type", mime);
        v.put("media_type", mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        v.put("width", w);
        v.put("height", h);
        v.put("duration", durationMs);
        v.put("orientation", 0);
        v.put("date_modified", modified++);
        v.put("_size", file.length());
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, v));
    }

    public Uri addImage(File file, int w, int h) throws IOException {
        return add(writeImage(file, w, h, Color.rgb(200, 120, 90)), file.getName().endsWith(".png") ? "image/png" : "image/jpeg", w, h, 0);
    }

    private static String rowSelection(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return selection;
        String byId = "_id=" + last;
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, rowSelection(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** A new row, and its empty file RELATIVE_PATH/DISPLAY_NAME under the external storage, for the caller to write. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            writeBytes(file, 0);
        } catch (IOException e) {
            return null;
        }
        Long duration = values.getAsLong(MediaStore.Video.Media.DURATION);
        return add(file, values.getAsString(MediaStore.MediaColumns.MIME_TYPE), 0, 0, duration == null ? 0 : duration);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
