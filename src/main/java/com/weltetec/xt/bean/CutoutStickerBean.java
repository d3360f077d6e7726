/*
 * Holds one cutout sticker: its id, the sticker and segment file paths, its pixel size and three
 * flags. Getters and setters expose each field, and instanceCopy builds a field-by-field copy
 * through them.
 */
package com.weltetec.xt.bean;

public class CutoutStickerBean {

    private int id;
    private String stickerPath;
    private String segmentPath;
    // 是否源贴纸路径
    private boolean origin;
    // 是否拷贝贴纸
    private boolean copy;
    // 是否正常贴纸
    private boolean normal = true;
    /**
     * A new bean starts with width and height 0. Unlike origin and copy, normal starts true.
     */
    private int width;
    private int height;

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getSegmentPath() {
        return segmentPath;
    }

    public String getStickerPath() {
        return stickerPath;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Copies all eight fields through the setters. The paths are Strings and every other field is
     * a primitive, so the copy shares nothing mutable with this bean.
     */
    public CutoutStickerBean instanceCopy() {
        CutoutStickerBean cutoutSticker = new CutoutStickerBean();
        cutoutSticker.setOrigin(this.isOrigin());
        cutoutSticker.setWidth(this.getWidth());
        cutoutSticker.setHeight(this.getHeight());
        cutoutSticker.setStickerPath(this.getStickerPath());
        cutoutSticker.setSegmentPath(this.getSegmentPath());
        cutoutSticker.setCopy(this.isCopy());
        cutoutSticker.setNormal(this.isNormal());
        cutoutSticker.setId(this.getId());
        return cutoutSticker;
    }

    public boolean isCopy() {
        return copy;
    }

    public boolean isNormal() {
        return normal;
    }

    public boolean isOrigin() {
        return origin;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    public void setOrigin(boolean origin) {
        this.origin = origin;
    }

    public void setSegmentPath(String segmentPath) {
        this.segmentPath = segmentPath;
    }

    public void setStickerPath(String stickerPath) {
        this.stickerPath = stickerPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
