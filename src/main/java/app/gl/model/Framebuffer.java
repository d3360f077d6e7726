package app.gl.model;

import android.opengl.GLES20;

public class Framebuffer {
    public final int framebufferId;
    public final int[] savedFramebuffer = new int[]{0};

    public Framebuffer() {
        int[] framebufferIds = new int[1];
        // Requires a current GL context when constructed.
        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        this.framebufferId = framebufferIds[0];
    }

    public void bind() {
        // The current binding is saved so unbind restores it instead of binding 0. Only one level
        // is kept, so a second bind before unbind saves this framebuffer itself. attachTexture
        // binds only when this framebuffer is not already bound.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.savedFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
    }

    /**
     * 添加为颜色附件
     */
    public void attachColorTexture(GlTexture glTexture) {
        attachTexture(glTexture, GLES20.GL_COLOR_ATTACHMENT0);
    }

    /**
     * 添加为 指定类型 附件
     */
    public void attachTexture(GlTexture glTexture, int attachment) {
        int[] currentFramebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFramebuffer, 0);
        if (currentFramebuffer[0] != this.framebufferId) {
            bind();
        }
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachment, glTexture.getTarget(), glTexture.getId(), 0);
    }

    public void delete() {
        GLES20.glDeleteFramebuffers(1, new int[]{this.framebufferId}, 0);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.savedFramebuffer[0]);
    }
}
