/*
 * Manages one offscreen OpenGL ES 3.0 render target: a framebuffer with an RGBA color texture and
 * an optional 16-bit depth renderbuffer. bindOrCreate rebuilds the GL objects when the requested
 * size differs from the stored one, and otherwise rebinds them. Each bind path saves the
 * previously bound framebuffer into ids[3] for restoreBinding. All calls need a current GL
 * context.
 */
package gl.framebuffer;

import android.opengl.GLES30;
import android.util.Log;

import java.util.Arrays;

public class FrameBuffer {
    // [0] framebuffer, [1] color texture, [2] depth renderbuffer, [3] previously bound framebuffer
    public int[] ids;
    public int width = 0, height = 0;

    /**
     * Returns -1 when nothing has been created, otherwise the glGetError code after binding, where
     * 0 means no error.
     */
    public int bindAndGetError() {
        if (null == ids) {
            return -1;
        }
        GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, ids, 3);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, ids[0]);
        return GLES30.glGetError();
    }

    /**
     * withDepth is read only on creation, so a later bindOrCreate call with withDepth true and an
     * unchanged size reuses this target without adding depth.
     */
    public int bind(int width, int height) {
        return bindOrCreate(width, height, false);
    }

    public int bindOrCreate(int width, int height, boolean withDepth) {
        // Any size change, including the first call from 0x0, releases existing objects, so the
        // null check below then triggers create.
        if (this.width != width || this.height != height) {
            Log.e("GLFrameBuffer", this + "\tbindFrameBuffer: [" + this.width + " != " + width + " || " + this.height + " != " + height + " warning: do not frequently reconstruct frame buffer!!!!!!!!!!!!!!!!!!!!!!!!");
            release();
            this.width = width;
            this.height = height;
        }

        if (null == ids) {
            return create(
                    withDepth,
                    width, height,
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_RGBA,
                    GLES30.GL_LINEAR,
                    GLES30.GL_LINEAR,
                    GLES30.GL_CLAMP_TO_EDGE,
                    GLES30.GL_CLAMP_TO_EDGE
            );
        }
        return bindAndGetError();
    }

    /**
     * Returns Integer.MIN_VALUE for a zero dimension, else the glGetError code; it leaves the new
     * framebuffer bound and texType bound to the new texture.
     */
    public int create(boolean withDepth, int width, int height, int texType, int texFormat, int minFilter, int magFilter, int wrapS, int wrapT) {
        if (0 == width || 0 == height) {
            Log.e("GLFrameBuffer", "createFrameBuffer:" + this + "\twidth " + width + " height " + height + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return Integer.MIN_VALUE;
        }
        int[] fbo = new int[4];
        GLES30.glGenFramebuffers(1, fbo, 0);
        ids = fbo;

        // Texture generation is retried while the name stays -1, up to 10 times; a first-try
        // success leaves tryCount at 1, so only retries are logged.
        int[] textures = {-1};
        int tryCount = 0;
        while (textures[0] == -1 && tryCount++ < 10) {
            GLES30.glGenTextures(1, textures, 0);
            ids[1] = textures[0];
        }
        if (tryCount > 1) {
            Log.e("GLFrameBuffer", "createFrameBuffer: " + Arrays.toString(ids) + "-------------------------------------------------------------------------- tryCount: " + tryCount);
        }

        GLES30.glBindTexture(texType, ids[1]);
        {
            GLES30.glTexImage2D(texType, 0, texFormat, width, height, 0, texFormat, GLES30.GL_UNSIGNED_BYTE, null);
            GLES30.glTexParameteri(texType, GLES30.GL_TEXTURE_MIN_FILTER, minFilter);
            GLES30.glTexParameteri(texType, GLES30.GL_TEXTURE_MAG_FILTER, magFilter);
            GLES30.glTexParameteri(texType, GLES30.GL_TEXTURE_WRAP_S, wrapS);
            GLES30.glTexParameteri(texType, GLES30.GL_TEXTURE_WRAP_T, wrapT);
        }

        GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, ids, 3);

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, ids[0]);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, texType, ids[1], 0);

        // When depth is skipped, ids[2] keeps the 0 from the new array, and release relies on
        // that.
        if (withDepth) {
            GLES30.glGenRenderbuffers(1, ids, 2);
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, ids[2]);
            GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16, width, height);
            GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_RENDERBUFFER, ids[2]);
        }

        return GLES30.glGetError();
    }

    public void release() {
        if (null != ids) {
            GLES30.glDeleteFramebuffers(1, ids, 0);
            GLES30.glDeleteTextures(1, ids, 1);
            if (ids[2] > 0) {
                GLES30.glDeleteRenderbuffers(1, ids, 2);
            }
            ids = null;
        }
    }

    public void restoreBinding() {
        if (null != ids) {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, ids[3]);
        }
    }

}
