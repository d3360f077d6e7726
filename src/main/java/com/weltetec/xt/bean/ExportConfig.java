/*
 * Holds the settings for exporting one image or video: output size, quality, format, EXIF flag and
 * resolution labels. Two private templates, one for images and one for videos, are filled once in
 * the static block. Callers get their own objects through copyImageDefault and copyVideoDefault,
 * which go through copyInstance, so changing a copy leaves the templates as they were.
 */
package com.weltetec.xt.bean;

public class ExportConfig {
    public boolean isVideo;
    public int width;
    public int height;
    public String estimatePath;
    public long estimateBits;

    public int quality;
    public int format;
    public boolean saveExif;

    //original path
    public String oriPath;
    public String resolution;
    public String defResolution;


    private static final ExportConfig DEFAULT_IMAGE_CONFIG;
    private static final ExportConfig DEFAULT_VIDEO_CONFIG;
    static {
        DEFAULT_IMAGE_CONFIG = new ExportConfig();
        DEFAULT_IMAGE_CONFIG.isVideo = false;
        DEFAULT_IMAGE_CONFIG.quality = 100;
        DEFAULT_IMAGE_CONFIG.format = 0;
        DEFAULT_IMAGE_CONFIG.saveExif = false;
        DEFAULT_IMAGE_CONFIG.resolution = "default";
        DEFAULT_IMAGE_CONFIG.defResolution = "default";
        DEFAULT_IMAGE_CONFIG.width = 1;
        DEFAULT_IMAGE_CONFIG.height = 1;

        // The video template leaves quality, format and saveExif at Java defaults (0, 0, false).
        DEFAULT_VIDEO_CONFIG = new ExportConfig();
        DEFAULT_VIDEO_CONFIG.isVideo = true;
        DEFAULT_VIDEO_CONFIG.resolution = "default";
        DEFAULT_VIDEO_CONFIG.defResolution = "default";
        DEFAULT_VIDEO_CONFIG.width = 1;
        DEFAULT_VIDEO_CONFIG.height = 1;
    }

    public static ExportConfig copyImageDefault() {
        return DEFAULT_IMAGE_CONFIG.copyInstance();
    }

    public static ExportConfig copyVideoDefault() {
        return DEFAULT_VIDEO_CONFIG.copyInstance();
    }

    /**
     * Copies only seven fields. estimatePath, estimateBits, oriPath and defResolution stay at
     * their defaults, so a copy of either template has a null defResolution.
     */
    public ExportConfig copyInstance() {
        ExportConfig copy = new ExportConfig();
        copy.isVideo = this.isVideo;
        copy.width = this.width;
        copy.height = this.height;
        copy.resolution = this.resolution;
        copy.quality = this.quality;
        copy.format = this.format;
        copy.saveExif = this.saveExif;
        return copy;
    }
}
