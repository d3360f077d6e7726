/*
 * Decodes, measures, orients, resizes, blurs, converts and saves Android bitmaps that come from
 * file paths, content URIs, app resources and assets. The sampled loaders share one pipeline: a
 * bounds-only decode fills outWidth/outHeight, calculateInSampleSize picks a subsample factor, the
 * real decode runs, readPathOrientation or readFdOrientation feeds rotateByExifOrientation, and
 * fitBitmap optionally scales the result into a box. Several transforms recycle their input when
 * they return a new bitmap, so a caller must keep only the returned reference. URI methods open a
 * read descriptor through openUriDescriptor and release it with closeQuietly after their last
 * read.
 */
package com.weltetec.xt.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.util.Size;

import com.prilaren.utils.EncryptShaderUtil;

import app.util.AssetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Has only static methods and no fields, so there is no shared state; methods depend on each other
 * only through direct calls.
 */
public class BitmapUtil {
    /**
     * Flattens the bitmap into one byte per channel in R, G, B, A order, four bytes per pixel, row
     * by row. For example, the ARGB int 0x80FF0000 becomes the bytes FF 00 00 80.
     */
    public static byte[] toRgbaBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixel = new int[w * h];
        byte[] dst = new byte[w * h * 4];
        // getPixels returns packed, non-premultiplied ARGB ints with a stride of w, so pixel[i] is
        // at row i / w and column i % w.
        bitmap.getPixels(pixel, 0, w, 0, 0, w, h);
        int p, a, r, g, b;
        for (int i = 0; i < pixel.length; i++) {
            p = pixel[i];
            r = Color.red(p);
            g = Color.green(p);
            b = Color.blue(p);
            a = Color.alpha(p);
            dst[i * 4 + 0] = (byte) r;
            dst[i * 4 + 1] = (byte) g;
            dst[i * 4 + 2] = (byte) b;
            dst[i * 4 + 3] = (byte) a;
        }
        return dst;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns every byte read; an empty stream
     * gives an empty array and a null stream gives null. The input stream is closed here, so
     * callers must not read from it afterwards.
     */
    public static byte[] readStreamToBytes(InputStream inStream) throws IOException {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        if (inStream == null) {
            return null;
        }
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        inStream.close();
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
        // collected data.
        outSteam.close();
        return outSteam.toByteArray();
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Decodes only the header. BitmapFactory sets outWidth and outHeight to -1 when the file is
     * missing or is not a decodable image, and this method checks for that.
     */
    public static boolean isValidImageFile(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return !opts.mCancel && opts.outWidth != -1 && opts.outHeight != -1;
    }

    /**
     * Returns true when the file's pixel area is larger than w * h; with w = h = 100 and a 200x200
     * file, 10000 < 40000 gives true. An unreadable file reports -1 x -1, an area of 1, so the
     * result is then true only when w * h is below 1.
     */
    public static boolean isImageSmallerThan(int w, int h, String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        int width = opts.outWidth;
        int height = opts.outHeight;
        return w * h < width * height;
    }

    /**
     * Returns null when the URI cannot be opened, and (-1, -1) when the content is not a decodable
     * image. The descriptor is closed before the method returns.
     */
    public static Size getUriImageSize(Context context, Uri uri) {
        ParcelFileDescriptor fd;
        try {
            fd = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
        // A bounds-only decode returns null, and recycleBitmap accepts null, so this call is
        // harmless.
        recycleBitmap(bitmap);
        closeQuietly(fd);
        return new Size(opts.outWidth, opts.outHeight);
    }

    public static Size getFileImageSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        recycleBitmap(bitmap);
        return new Size(opts.outWidth, opts.outHeight);
    }

    /**
     * Returns 0 when the URI cannot be opened, and otherwise the degrees from readFdRotation.
     */
    public static int readUriRotation(Context context, Uri uri) {
        ParcelFileDescriptor fd;
        try {
            fd = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        int degree = readFdRotation(fd.getFileDescriptor());
        closeQuietly(fd);
        return degree;
    }

    /**
     * Collapses the EXIF orientation into a clockwise rotation. Mirrored codes fold onto the
     * rotation they contain: transpose gives 90, flip vertical gives 180 and transverse gives 270.
     * Normal, undefined and flip horizontal give 0, so mirroring is lost; use readFdOrientation
     * with rotateByExifOrientation to keep it.
     */
    public static int readFdRotation(FileDescriptor fd) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(fd);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degree = 270;
                    break;
            }
        } catch (IOException | Error e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Maps the file's EXIF orientation to degrees in the same way as readFdRotation, but reads by
     * path and logs its failures instead of printing a stack trace.
     */
    public static int readPathRotation(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degree = 270;
                    break;
            }
        } catch (IOException | Error e) {
            Log.e(BitmapUtil.class.getSimpleName(), "readPictureDegree: " + e.getMessage());
        }
        return degree;
    }

    /**
     * Returns the raw EXIF orientation code, for use with rotateByExifOrientation. A missing tag,
     * an IOException or an Error all give ORIENTATION_NORMAL.
     */
    public static int readFdOrientation(FileDescriptor fd) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(fd);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | Error e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static int readPathOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | Error e) {
            Log.e(BitmapUtil.class.getSimpleName(), "readPictureOrientation: " + e.getMessage());
        }
        return orientation;
    }

    /**
     * Tolerates null and already-recycled bitmaps, so it can be called on any decode result.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Builds a matrix that undoes the EXIF orientation and applies it with filtering. NORMAL and
     * UNDEFINED return the same instance untouched. Otherwise a successful transform recycles the
     * input and returns a new bitmap, while an OutOfMemoryError returns the input unchanged.
     */
    public static Bitmap rotateByExifOrientation(Bitmap bitmap, int orientation) {
        if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
            return bitmap;
        }
        Bitmap rotateMap = null;
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // A mirror with no rotation.
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // postRotate and postScale compose in order: rotate 90 first, then mirror
                // horizontally.
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // setRotate resets the matrix, but because the matrix is new here, the result
                // matches postRotate(270).
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;
        }
        try {
            rotateMap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Falls back to the input when createBitmap ran out of memory, so the caller always gets a
        // usable bitmap.
        if (rotateMap == null) {
            rotateMap = bitmap;
        }
        if (bitmap != rotateMap) {
            bitmap.recycle();
        }
        return rotateMap;
    }

    /**
     * Rotates clockwise by any angle. On success the input is recycled, and on OutOfMemoryError
     * the input is returned. With degree 0 the matrix is identity, and createBitmap may then
     * return the source itself, in which case nothing is recycled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Bitmap rotateMap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            rotateMap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (rotateMap == null) {
            rotateMap = bitmap;
        }
        if (bitmap != rotateMap) {
            bitmap.recycle();
        }
        return rotateMap;
    }

    /**
     * Scales each axis on its own to the target size; for example, 200x100 to 100x100 uses factors
     * 0.5 and 1. The source is never recycled here, and it is returned as is when both sizes
     * already match.
     */
    public static Bitmap scaleBitmapTo(Bitmap src, double newWidth, double newHeight) {
        float srcWidth = src.getWidth();
        float srcHeight = src.getHeight();
        if (srcWidth == newWidth && srcHeight == newHeight) {
            // size is not changed.
            return src;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / srcWidth, (float) newHeight / srcHeight);
        return Bitmap.createBitmap(src, 0, 0, (int) srcWidth, (int) srcHeight, matrix, true);
    }

    /**
     * Always writes at quality 100 and truncates through a "wt" descriptor. Returns true once the
     * data is compressed and flushed.
     */
    public static boolean saveBitmapToUri(Context context, Uri uri, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        ParcelFileDescriptor fd = null;
        FileOutputStream os = null;
        try {
            // The "wt" mode truncates the target, so a shorter new image leaves none of the old
            // file's bytes behind.
            fd = context.getContentResolver().openFileDescriptor(uri, "wt");
            if (fd == null) {
                return false;
            }
            os = new FileOutputStream(fd.getFileDescriptor());
            bitmap.compress(format, 100, os);
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed before the descriptor it wraps, and each close error is caught
            // on its own so the other close still runs.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Writes at quality 100, with the format chosen from the path's extension by
     * saveBitmapWithQuality.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        return saveBitmapWithQuality(bitmap, path, 100);
    }

    /**
     * Saves to a file path and creates missing parent directories and the file first. The output
     * format comes from the extension, and the quality is bounded to 0..100.
     */
    public static boolean saveBitmapWithQuality(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File f = new File(path);
        File parent = f.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            Bitmap.CompressFormat outputFormat;
            String ext = getFileExtension(path);
            // The match is case-sensitive: "a.png" gives PNG, while "a.PNG", "a.jpg" and a path
            // with no extension all fall to JPEG.
            switch (ext) {
                case "png":
                    outputFormat = Bitmap.CompressFormat.PNG;
                    break;
                case "webp":
                    outputFormat = Bitmap.CompressFormat.WEBP;
                    break;
                default:
                    outputFormat = Bitmap.CompressFormat.JPEG;
            }
            // Any out-of-range quality becomes 100; for example, 150 or -5 both give 100.
            if (quality < 0 || quality > 100) {
                quality = 100;
            }
            bitmap.compress(outputFormat, quality, fos);
            // The boolean returned by compress is not inspected, so true means only that no
            // IOException or IllegalStateException was thrown.
            return true;
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Blurs a copy shrunk to 40% of each side and returns it at that reduced size; a 1000x600
     * input gives a 400x240 result. The caller's bitmap is not recycled. A side of 1 pixel rounds
     * to 0, which createScaledBitmap rejects.
     */
    public static Bitmap blurBitmap(Context mContext, Bitmap mBitmap, float radius) {
        Bitmap srcBmp = mBitmap;
        Bitmap dstBmp;
        // Shrinking first makes a given radius cover a larger part of the picture: 10 pixels on a
        // 400-wide copy is 2.5% of the width, against 1% on the 1000-wide original.
        float scaleFactor = 0.4f;
        if (scaleFactor != 1.0F) {
            int height = Math.round((float) mBitmap.getHeight() * scaleFactor);
            int width = Math.round((float) mBitmap.getWidth() * scaleFactor);

            srcBmp = Bitmap.createScaledBitmap(mBitmap, width, height, false);
        }
        // The destination is made from the scaled bitmap, so the input and output allocations have
        // the same size, as forEach needs.
        dstBmp = Bitmap.createBitmap(srcBmp);

        RenderScript rs = RenderScript.create(mContext);
        // The U8_4 element matches the four 8-bit channels of an ARGB_8888 allocation.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, srcBmp);
        Allocation tmpOut = Allocation.createFromBitmap(rs, dstBmp);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        blur.setRadius(radius);
        blur.setInput(tmpIn);
        blur.forEach(tmpOut);
        tmpOut.copyTo(dstBmp);

        // The allocations, script and context are destroyed once the pixels have been copied back,
        // because nothing else holds them.
        tmpIn.destroy();
        tmpOut.destroy();
        rs.destroy();
        blur.destroy();

        // Only the scaled intermediate is recycled here.
        recycleBitmap(srcBmp);
        return dstBmp;
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the request. For
     * a 4000x3000 source and a 1000x750 request, the halves are 2000x1500; factor 1 passes the
     * test and becomes 2, then 2000/2 = 1000 is not above 1000, so the result is 2, which decodes
     * to 2000x1500. The same source with 500x500 gives 4, which decodes to 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;
        // A zero or negative request means no subsampling; loadBitmap depends on this by passing
        // 0, 0.
        if (reqHeight <= 0 || reqWidth <= 0) {
            return inSampleSize;
        }
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Counts the pixels whose red channel is at least 20, whatever their green and blue are, so
     * white or grey pixels count too. The result is true when more than 64 pixels qualify, an
     * absolute count and not a share: an 8x8 image can never pass, and a 100x100 image with 65
     * qualifying pixels does.
     */
    public static boolean isMostlyRed(Bitmap testImage) {
        if (!BitmapUtil.isBitmapValid(testImage)) {
            return false;
        }

        int width = testImage.getWidth();
        int height = testImage.getHeight();

        int[] pixels = new int[width * height];
        testImage.getPixels(pixels, 0, width, 0, 0, width, height);

        int numRed = 0;

        for (int pixel : pixels) {
            int red = Color.red(pixel);
            if (red >= 20) {
                numRed++;
            }
        }

        boolean isMostlyRed = numRed > 64;

        return isMostlyRed;
    }

    /**
     * Accepts null, so it can be called on every path once openUriDescriptor has succeeded.
     */
    public static void closeQuietly(ParcelFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes a file with the long side held to a budget, then corrects it for EXIF orientation.
     * If the long side is 3600 or more, it is subsampled; if it is strictly between 1800 and 3600,
     * it is scaled down to 1800.
     */
    public static Bitmap decodeScaledBitmap(String filepath) {
        Bitmap cropBitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, opt);

            // The first entry is the height and the second is the width.
            int[] srcSize = new int[]{opt.outHeight, opt.outWidth};
            float maxSize = Math.max(srcSize[0], srcSize[1]);
            int maxLine = 3600;
            int insampleSize = 1;
            // For 6000 high and 8000 wide, h = ceil(6000/3600) = 2 and w = ceil(8000/3600) = 3.
            // Since w >= h, the factor is 3, the larger of the two.
            if (maxSize >= maxLine) {
                int h = (int) Math.ceil(srcSize[0] / (float) maxLine);
                int w = (int) Math.ceil(srcSize[1] / (float) maxLine);
                if (w < h && w >= 1) {
                    insampleSize = h;
                } else if (w >= h && h >= 1) {
                    insampleSize = w;
                }
            }

            opt.inJustDecodeBounds = false;
            // BitmapFactory rounds inSampleSize down to a power of two, so a factor of 3 actually
            // decodes at 1/2.
            opt.inSampleSize = insampleSize;

            cropBitmap = BitmapFactory.decodeFile(filepath, opt);
            if (cropBitmap == null) {
                return null;
            }

            // The test uses the original long side, so images of 3600 or more skip this step. A
            // 3000-pixel long side scales by 0.6, to 1800, and a side of exactly 1800 is kept.
            if (maxSize > 1800.0F && maxSize < 3600.0F) {
                Matrix matrix = new Matrix();
                float scaleRatio = 1800.0F / maxSize;
                matrix.postScale(scaleRatio, scaleRatio);
                Bitmap scaledBmp = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), matrix, true);
                // The intermediate is recycled as soon as its replacement exists, and the
                // collector is prompted so the next allocation has room.
                if (cropBitmap != scaledBmp && !cropBitmap.isRecycled()) {
                    cropBitmap.recycle();
                    cropBitmap = null;
                    System.gc();
                }
                cropBitmap = scaledBmp;
            }

            // Rotation runs after the downscale, so it transforms the smaller bitmap.
            int orientation = readPathOrientation(filepath);
            Bitmap rotateBmp = rotateByExifOrientation(cropBitmap, orientation);
            if (cropBitmap != rotateBmp && !cropBitmap.isRecycled()) {
                cropBitmap.recycle();
                cropBitmap = null;
                System.gc();
            }
            return rotateBmp;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            return cropBitmap;
        }
    }

    /**
     * Returns an ARGB_8888 bitmap. A bitmap already in that config is returned as is, and an
     * invalid one is returned unchanged. Any other config, including a null config, is drawn onto
     * a new ARGB_8888 canvas, and the input is then recycled.
     */
    public static Bitmap toArgb8888(Bitmap bmp) {
        if (BitmapUtil.isBitmapValid(bmp)) {
            if (bmp.getConfig() != null && "ARGB_8888".equalsIgnoreCase(bmp.getConfig().name())) {
                return bmp;
            }

            Bitmap argb8888bmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(argb8888bmp);
            canvas.drawBitmap(bmp, 0F, 0F, null);
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }

            return argb8888bmp;
        }

        return bmp;
    }

    /**
     * Scales both axes by toWidth / width, so the aspect ratio is kept; 1000x500 at toWidth 400
     * gives 400x200. The source is not recycled, and a null source returns null.
     */
    public static Bitmap scaleBitmapToWidth(Bitmap src, int toWidth) {
        if (src == null) {
            return null;
        }

        float srcWidth = src.getWidth();
        float srcHeight = src.getHeight();

        Matrix matrix = new Matrix();
        float scaleRate = (float) toWidth / srcWidth;
        matrix.postScale(scaleRate, scaleRate);

        return Bitmap.createBitmap(src, 0, 0, (int) srcWidth, (int) srcHeight, matrix, true);
    }

    /**
     * Same as fitBitmapWithRecycle with recycling on, so the argument is unusable after a
     * resample.
     */
    public static Bitmap fitBitmap(Bitmap srcBmp, int displayWidth, int displayHeight) {
        return fitBitmapWithRecycle(srcBmp, displayWidth, displayHeight, true);
    }

    /**
     * Scales uniformly so that the whole image fits in the box, using the larger of the two size
     * ratios. For 2000x1000 into 500x500 the ratios are 4 and 2, so the scale is 1/4 and the
     * result is 500x250. It also enlarges: 100x100 into 500x500 scales by 5. A null source or a
     * non-positive box returns the source.
     */
    public static Bitmap fitBitmapWithRecycle(Bitmap srcBmp, int dstWidth, int dstHeight, boolean recycle) {
        if (srcBmp == null || dstHeight <= 0 || dstWidth <= 0) {
            return srcBmp;
        }
        int bmpWidth = srcBmp.getWidth();
        int bmpHeight = srcBmp.getHeight();

        // Scale to fit inside the target size
        float widthRatio = bmpWidth * 1.0f / dstWidth;
        float heighRatio = bmpHeight * 1.0f / dstHeight;
        float bmpRatio;
        if (widthRatio > heighRatio) {
            bmpRatio = 1 / widthRatio;
        } else {
            bmpRatio = 1 / heighRatio;
        }

        Matrix matrix = new Matrix();
        // The image is scaled by the calculated ratio
        matrix.postScale(bmpRatio, bmpRatio);
        Bitmap dst = null;
        try {
            // resampling
            if (bmpWidth > 0 && bmpHeight > 0) {
                dst = Bitmap.createBitmap(srcBmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
                if (srcBmp != dst && recycle) {
                    srcBmp.recycle();
                }
            }
        } catch (IllegalArgumentException e) {
            return dst;
        }
        return dst;
    }

    /**
     * Scales each axis to the box on its own, so the aspect ratio changes; 200x100 into 100x100
     * scales by 0.5 and 1. The null, size and recycle rules are the same as in
     * fitBitmapWithRecycle.
     */
    public static Bitmap stretchBitmap(Bitmap srcBmp, int dstWidth, int dstHeight, boolean recycle) {
        if (srcBmp == null || dstHeight <= 0 || dstWidth <= 0) {
            return srcBmp;
        }
        int bmpWidth = srcBmp.getWidth();
        int bmpHeight = srcBmp.getHeight();

        // Scale each axis to the target size
        float widthRatio = bmpWidth * 1.0f / dstWidth;
        float heighRatio = bmpHeight * 1.0f / dstHeight;

        Matrix matrix = new Matrix();
        // The image is scaled by the calculated ratios
        matrix.postScale(1 / widthRatio, 1 / heighRatio);
        Bitmap dst = null;
        try {
            // resampling
            if (bmpWidth > 0 && bmpHeight > 0) {
                dst = Bitmap.createBitmap(srcBmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
                if (srcBmp != dst && recycle) {
                    srcBmp.recycle();
                }
            }
        } catch (IllegalArgumentException e) {
            return dst;
        }
        return dst;
    }

    /**
     * Decodes at full size from the stream given by AssetUtil.openAsset. It returns null on any
     * exception or undecodable data and closes the stream in every case.
     */
    public static Bitmap decodeBitmapFromPath(String path) {
        InputStream is = null;
        try {
            is = AssetUtil.openAsset(path);
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Buffers the whole asset into memory because it must be decoded twice, once for bounds and
     * once for pixels, and a stream cannot be read again. The result is subsampled and then fitted
     * into the display box.
     */
    public static Bitmap decodeSampledBitmap(String path, int displayWidth, int displayHeight) {
        InputStream in = AssetUtil.openAsset(path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] bytes = null;
        try {
            // readStreamToBytes also closes the stream.
            bytes = readStreamToBytes(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null here means no stream was obtained or reading failed.
        if (bytes == null) {
            return null;
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, displayWidth, displayHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // fitBitmap recycles the subsampled decode when it resamples it.
        return fitBitmap(bitmap, displayWidth, displayHeight);
    }

    public static Bitmap getBitmapFromAsset(String path) {
        // The asset path is prefixed with "tmp/" before it is handed to EncryptShaderUtil.
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("tmp/" + path);
        return bitmap;
    }

    public static Bitmap decodeFileBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Subsamples a file to the display box and fits it. Unlike loadBitmapFull, it applies no EXIF
     * rotation.
     */
    public static Bitmap decodeFileScaled(String path, int displayWidth, int displayHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        recycleBitmap(bitmap);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, displayWidth, displayHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap targetBitmap = BitmapFactory.decodeFile(path, options);
        return fitBitmap(targetBitmap, displayWidth, displayHeight);
    }

    /**
     * Subsamples toward the bounds but does not fit the result, so the output can be larger than
     * requested: 4000x3000 with 1000x750 gives 2000x1500.
     */
    public static Bitmap loadBitmapBounded(String path, int width, int height) {
        return loadBitmapWithFit(path, width, height, false);
    }

    /**
     * Zero bounds turn off subsampling and fitting, so this returns the full-resolution decode,
     * corrected for orientation.
     */
    public static Bitmap loadBitmap(String path) {
        return loadBitmapWithFit(path, 0, 0, false);
    }

    public static Bitmap loadBitmapWithFit(String path, int width, int height, boolean fit) {
        return loadBitmapFull(path, width, height, fit, false);
    }

    /**
     * Positive bounds enable subsampling, fit then scales into the box, and precolor asks the
     * decoder for sRGB output on API 26 and above. A null options object is valid for decodeFile
     * when neither feature applies.
     */
    public static Bitmap loadBitmapFull(String path, int width, int height, boolean fit, boolean precolor) {
        BitmapFactory.Options options = null;
        if (width > 0 && height > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // The bounds come from the stored pixel layout before rotation, so for a file tagged
            // ROTATE_90 the width and height are compared against the unrotated sides.
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
        }
        if (precolor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (options == null) {
                options = new BitmapFactory.Options();
            }
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
        // Returns null when the path does not decode, before any EXIF read is tried.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int orientation = readPathOrientation(path);
        // When it produces a rotated copy, rotateByExifOrientation recycles the decoded bitmap, so
        // only this returned reference stays valid.
        bitmap = rotateByExifOrientation(bitmap, orientation);
        if (fit && width > 0 && height > 0) {
            return fitBitmap(bitmap, width, height);
        }
        return bitmap;
    }

    /**
     * Runs the bounds, sample and fit pipeline on an app resource, with no EXIF handling.
     */
    public static Bitmap decodeResourceScaled(Resources res, int id, int displayWidth, int displayHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, displayWidth, displayHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap targetBitmap = BitmapFactory.decodeResource(res, id, options);
        return fitBitmap(targetBitmap, displayWidth, displayHeight);
    }

    /**
     * Decodes the URI content at full resolution and corrects it for orientation. It returns null
     * if the URI cannot be opened or decoded, and the descriptor is closed on every path after
     * opening.
     */
    public static Bitmap decodeUriBitmap(Context context, Uri uri) {
        ParcelFileDescriptor fd;
        try {
            fd = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        if (bitmap == null) {
            closeQuietly(fd);
            return null;
        }
        // The descriptor stays open until the orientation has been read from it, and is closed
        // only afterwards.
        int orientation = readFdOrientation(fd.getFileDescriptor());
        bitmap = rotateByExifOrientation(bitmap, orientation);
        closeQuietly(fd);
        return bitmap;
    }

    public static Bitmap loadUriBitmap(Context context, Uri uri, int width, int height, boolean fit) {
        return loadUriBitmapFull(context, uri, width, height, fit, false);
    }

    /**
     * URI version of loadBitmapFull. One descriptor serves the bounds pass, the pixel decode and
     * the EXIF read, and it is closed on each return path once it has been opened.
     */
    public static Bitmap loadUriBitmapFull(Context context, Uri uri, int width, int height, boolean fit, boolean precolor) {
        ParcelFileDescriptor fd;
        try {
            fd = openUriDescriptor(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
        }
        if (precolor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
        if (bitmap == null) {
            closeQuietly(fd);
            return null;
        }
        int orientation = readFdOrientation(fd.getFileDescriptor());
        bitmap = rotateByExifOrientation(bitmap, orientation);
        closeQuietly(fd);
        // Fits only when fitting is requested and both bounds are positive; otherwise the oriented
        // decode is returned.
        return !fit || width <= 0 || height <= 0 ? bitmap : fitBitmap(bitmap, width, height);
    }

    /**
     * Reads a resource's size without allocating pixels; an undecodable resource reports -1 x -1.
     */
    public static Size getResourceImageSize(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Returns the text after the last dot, with no case change: "a/b.png" gives "png". With no
     * dot, or a dot at the end, the whole input comes back, so "photo" gives "photo" and "photo."
     * gives "photo.". Null and "" are returned as given.
     */
    public static String getFileExtension(String pathname) {
        String result = pathname;
        if (pathname != null && pathname.length() > 0) {
            int i = pathname.lastIndexOf('.');
            if (i > -1 && i < (pathname.length() - 1)) {
                result = pathname.substring(i + 1);
            }
        }
        return result;
    }

    /**
     * Opens the content for reading. A null descriptor from the resolver becomes an
     * IllegalArgumentException, which callers catch and turn into a null or 0 result. The caller
     * owns the returned descriptor and must close it, as the methods here do with closeQuietly.
     */
    public static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri) throws Exception {
        ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (fd == null) {
            throw new IllegalArgumentException("Uri is invalid");
        }
        return fd;
    }

    public enum HalfType {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        ALL
    }
}
