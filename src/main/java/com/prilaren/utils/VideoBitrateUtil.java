package com.prilaren.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import app.util.UriUtils;

/**
 * Size of a whole video in bits at its own resolution, which the export screen scales to the
 * chosen resolution for its file size label.
 */
public class VideoBitrateUtil {

    /**
     * Bitrate times duration from the video's metadata; without them, the file length in bits.
     * 0 when the video can't be read. Reads the file, so call it off the UI thread.
     */
    public static long estimateBits(Context context, String uriOrPath) {
        if (TextUtils.isEmpty(uriOrPath)) {
            return 0;
        }
        boolean isUri = UriUtils.isUriString(uriOrPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isUri) {
                retriever.setDataSource(context, Uri.parse(uriOrPath));
            } else {
                retriever.setDataSource(uriOrPath);
            }
            long bitrate = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            long durationMs = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (bitrate > 0 && durationMs > 0) {
                return bitrate * durationMs / 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return fileLength(context, uriOrPath, isUri) * 8;
    }

    private static long fileLength(Context context, String uriOrPath, boolean isUri) {
        if (!isUri) {
            return new File(uriOrPath).length();
        }
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uriOrPath), "r")) {
            return fd == null ? 0 : Math.max(0, fd.getLength());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
