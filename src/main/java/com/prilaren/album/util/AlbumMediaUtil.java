/*
 * Static helpers that read media metadata: pixel bounds and EXIF rotation for images, the newest
 * image path from MediaStore, and whether a video has an audio track. decodeImageSize relies on
 * readImageDegree, so the size it returns is the upright, as-displayed size rather than the stored
 * one.
 */
package com.prilaren.album.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import java.io.IOException;

public class AlbumMediaUtil {
    /**
     * Decodes bounds only, so no pixels are allocated. An unreadable file leaves both dimensions
     * at -1. A 4000x3000 photo tagged with 90° rotation comes back as 3000x4000.
     */
    public static Size decodeImageSize(String imagePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
        if (bitmap != null) {
            bitmap.recycle();
        }
        Size size = new Size(opts.outWidth, opts.outHeight);
        int degree = AlbumMediaUtil.readImageDegree(imagePath);
        if (degree == 90 || degree == 270) {
            size = new Size(opts.outHeight, opts.outWidth);
        }
        return size;

    }


    /**
     * Queries only the image table, sorted by modification time descending, and returns the first
     * row's file path. It returns null when there are no images or the query fails; a null cursor
     * throws inside the try and ends up here too.
     */
    public static String getLatestMedia(Context context) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270. A missing tag, the mirrored orientations
     * and any read error all give 0, and read errors are logged.
     */
    public static int readImageDegree(String imagePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e(AlbumMediaUtil.class.getSimpleName(), "readImageDegree: " + e.getMessage());
        }
        return degree;
    }

    /**
     * True only when the retriever reports "yes" for the audio flag. A missing key or any failure
     * to open the file gives false.
     */
    public static boolean isVideoContainerAudio(String videoPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            return hasAudio != null && hasAudio.equalsIgnoreCase("yes");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


}
