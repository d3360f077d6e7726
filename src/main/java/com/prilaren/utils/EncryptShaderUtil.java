package com.prilaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.util.FileUtils;

/**
 * Reads shaders, images and model files from the assets, raw resources and downloaded files.
 * The shipped app keeps these hidden (encrypted); this build has no decoder, so a hidden file reads
 * as its stored bytes and a missing one as null, and the callers' own failure path runs.
 */
public class EncryptShaderUtil {
    public static final EncryptShaderUtil instance = new EncryptShaderUtil();
    private static final String TAG = "EncryptShaderUtil";

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public byte[] getBinFromAsset(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return FileUtils.readBytes(in);
        } catch (IOException e) {
            Log.w(TAG, "asset not readable: " + path);
            return null;
        }
    }

    public byte[] getBinFromFullPath(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return FileUtils.readBytes(in);
        } catch (IOException e) {
            Log.w(TAG, "file not readable: " + path);
            return null;
        }
    }

    public String getShaderStringFromAsset(String path) {
        byte[] data = getBinFromAsset(path);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public String getShaderStringFromRaw(int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return FileUtils.readString(in);
        } catch (Exception e) {
            Log.w(TAG, "raw resource not readable: " + resId);
            return null;
        }
    }

    public Bitmap getImageFromAsset(String path) {
        return decode(getBinFromAsset(path), null);
    }

    public Bitmap getImageFromFullPath(String path) {
        return decode(getBinFromFullPath(path), null);
    }

    /** Decodes at the largest power-of-two reduction that stays at least width x height. */
    public Bitmap getSampleImageFromFullPath(String path, int width, int height) {
        byte[] data = getBinFromFullPath(path);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        return decode(data, options);
    }

    private static Bitmap decode(byte[] data, BitmapFactory.Options options) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
