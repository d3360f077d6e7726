package app.gl;

import android.opengl.GLES20;

/**
 * A framebuffer with its own colour texture. setup binds it for drawing at the given size,
 * reallocating the texture when the size changes; restoreFramebuffer binds back whatever was bound
 * before. All calls need a current GL context.
 */
public class TextureFramebuffer {
    public int framebufferId;
    public int textureId;
    public int width, height;
    public final int[] savedFramebuffer = new int[1];
    public final int filter;

    public TextureFramebuffer() {
        this(true);
    }

    /**
     * linear false samples the texture with GL_NEAREST.
     */
    public TextureFramebuffer(boolean linear) {
        this.filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
    }

    public void setup(int width, int height) {
        if (framebufferId == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
        }
        if (textureId == 0 || this.width != width || this.height != height) {
            getTextureId();
            this.width = width;
            this.height = height;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    public void setSize(int width, int height) {
        setup(width, height);
    }

    public void bindFrameBuffer(int width, int height) {
        setup(width, height);
    }

    public void restoreFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
    }

    public void restore() {
        restoreFramebuffer();
    }

    public void unbindFrameBuffer() {
        restoreFramebuffer();
    }

    /**
     * The colour texture's name, made on first use so that it can be filled before setup.
     */
    public int getTextureId() {
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        return textureId;
    }

    public int getTexture() {
        return textureId;
    }

    public int getFrameTexture() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        width = 0;
        height = 0;
    }

    public void delete() {
        release();
    }

    public void destroy() {
        release();
    }
}
