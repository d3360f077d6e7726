/*
 * Reads EXIF metadata and copies it between images given either as file paths or as content Uri
 * strings. openExif turns the input into an ExifInterface. On Android 10 and above it first tries
 * the string as a Uri through the content resolver. Otherwise it converts a Uri string to a file
 * path through UriUtils and opens that file. hasExif probes a fixed tag list for any value, while
 * copyExif copies every tag in exifTags from a source onto a target and saves the target. Both
 * methods catch their failures and print the stack trace.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

    /**
     * Tags copied by copyExif; tags absent on the source are left untouched on the target.
     */
    public static final String[] exifTags = new String[]{
            "ImageDescription",
            "Artist",
            "Make",
            "Model",
            "XResolution",
            "YResolution",
            "ResolutionUnit",
            "Software",
            "YCbCrPositioning",
            "FNumber",
            "PhotographicSensitivity",
            "SensitivityType",
            "StandardOutputSensitivity",
            "RecommendedExposureIndex",
            "ISOSpeed",
            "ExifVersion",
            "ExposureMode",
            "ExposureIndex",
            "ExposureTime",
            "ExposureBiasValue",
            "ExposureProgram",
            "MaxApertureValue",
            "MeteringMode",
            "LightSource",
            "WhiteBalance",
            "Flash",
            "FocalLength",
            "FocalLengthIn35mmFilm",
            "MakerNote",
            "UserComment",
            "FlashpixVersion",
            "ColorSpace",
            "LensMake",
            "LensModel",
            "LensSpecification",
            "Contrast",
            "DigitalZoomRatio",
            "GPSTimeStamp",
            "GPSLongitude",
            "GPSLatitude",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSProcessingMethod",
            "GPSDateStamp",
    };

    /**
     * The same list without LightSource. hasExif uses it, so an image whose only tag is
     * LightSource counts as having no EXIF.
     */
    public static final String[] exifTagsWithoutLightSource = new String[]{
            "ImageDescription",
            "Artist",
            "Make",
            "Model",
            "XResolution",
            "YResolution",
            "ResolutionUnit",
            "Software",
            "YCbCrPositioning",
            "FNumber",
            "PhotographicSensitivity",
            "SensitivityType",
            "StandardOutputSensitivity",
            "RecommendedExposureIndex",
            "ISOSpeed",
            "ExifVersion",
            "ExposureMode",
            "ExposureIndex",
            "ExposureTime",
            "ExposureBiasValue",
            "ExposureProgram",
            "MaxApertureValue",
            "MeteringMode",
            "WhiteBalance",
            "Flash",
            "FocalLength",
            "FocalLengthIn35mmFilm",
            "MakerNote",
            "UserComment",
            "FlashpixVersion",
            "ColorSpace",
            "LensMake",
            "LensModel",
            "LensSpecification",
            "Contrast",
            "DigitalZoomRatio",
            "GPSTimeStamp",
            "GPSLongitude",
            "GPSLatitude",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSProcessingMethod",
            "GPSDateStamp",
    };

    /**
     * 检查图片是否含exif信息
     */
    public static boolean hasExif(Context context, String oriFilePath) {
        if (TextUtils.isEmpty(oriFilePath)) {
            return false;
        }

        try {
            ExifInterface oriExifInterface = openExif(context, oriFilePath);
            if (oriExifInterface != null) {
                // Returns at the first tag with a non-null value.
                for (String tag : exifTagsWithoutLightSource) {
                    String value = oriExifInterface.getAttribute(tag);
                    if (value != null) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开exif
     */
    public static ExifInterface openExif(Context context, String oriFilePath) throws IOException {
        if (TextUtils.isEmpty(oriFilePath)) {
            return null;
        }
        // On API 29 and above the string is tried as a content Uri first. If UriUtils.canOpenUri
        // rejects it, control falls through to the path route below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.parse(oriFilePath);
            if (UriUtils.canOpenUri(context, uri)) {
                // Try-with-resources closes the stream once the ExifInterface has parsed it. An
                // ExifInterface built from a stream cannot saveAttributes, so the result is for
                // reading only.
                try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    return new ExifInterface(inputStream);
                }
            }
        }
        // A Uri string is translated to a filesystem path; an empty result means no path was
        // found, and null is returned.
        if (UriUtils.isUriString(oriFilePath)) {
            oriFilePath = UriUtils.queryFilePathFromString(context, oriFilePath);
        }
        if (TextUtils.isEmpty(oriFilePath)) {
            return null;
        }
        return new ExifInterface(oriFilePath);
    }

    public static void copyExif(Context context, String oriPicPath, String genPicPath) {
        ParcelFileDescriptor genFd = null;
        try {
            ExifInterface oriExifInterface = TextUtils.isEmpty(oriPicPath)?null:openExif(context, oriPicPath);
            ExifInterface genExifInterface = null;
            // On API 29 and above the target is opened as a read-write file descriptor so that
            // saveAttributes can write to it. A stream-based ExifInterface could not save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !TextUtils.isEmpty(genPicPath)) {
                Uri genUri = Uri.parse(genPicPath);
                if (UriUtils.canOpenUri(context, genUri)) {
                    genFd = context.getContentResolver().openFileDescriptor(genUri, "rw");
                    if (genFd != null) {
                        genExifInterface = new ExifInterface(genFd.getFileDescriptor());
                    }
                }
            }
            // Path fallback when no descriptor was opened: below API 29, for an empty target, or
            // when the Uri can't be opened.
            if (genFd == null) {
                genExifInterface = TextUtils.isEmpty(genPicPath)?null:openExif(context, genPicPath);
            }
            // If either side is missing, nothing is copied and nothing is written.
            if (oriExifInterface == null || genExifInterface == null) {
                return;
            }
            for (String tag : exifTags) {
                String value = oriExifInterface.getAttribute(tag);
                if (value != null) {
                    genExifInterface.setAttribute(tag, value);
                }
            }
            // Writes the copied tags into the target file.
            genExifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The descriptor is closed only after saveAttributes, because the ExifInterface writes
            // through it.
            if (genFd != null) {
                try {
                    genFd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
