package com.weltetec.xt.effect.bean;

/**
 * A material image of an effect uploaded as a GL texture, kept by its file path.
 */
public class TextureBean {
    public String path;
    public int textureId = -1;
    public int width;
    public int height;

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

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
