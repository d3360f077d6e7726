/*
 * Bundles a sticker's pixel size, GL texture id, optional file path and the TextureFramebuffer it
 * belongs to. Rendering code can then pass them around as one mutable object.
 */
package com.weltetec.xt.bean;

import app.gl.TextureFramebuffer;

public class StickerInfoBean {
    private int width;
    private int height;
    private int textureId;
    private String path;
    /**
     * Stored by reference only; this class never releases the framebuffer.
     */
    private TextureFramebuffer glFrameBuffer;

    /**
     * Leaves path null; use the five-argument constructor or setPath when a file path is known.
     */
    public StickerInfoBean(int width, int height, int textureId, TextureFramebuffer glFrameBuffer) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.glFrameBuffer = glFrameBuffer;
    }

    public StickerInfoBean(int width, int height, int textureId, String path, TextureFramebuffer glFrameBuffer) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.path = path;
        this.glFrameBuffer = glFrameBuffer;
    }

    public TextureFramebuffer getGlFrameBuffer() {
        return glFrameBuffer;
    }

    public void setGlFrameBuffer(TextureFramebuffer glFrameBuffer) {
        this.glFrameBuffer = glFrameBuffer;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
