package app.filter2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.TextureFramebuffer;

/**
 * Draws a texture scaled about the centre into a framebuffer of its own at the view size and
 * returns that framebuffer's texture, valid until the next call or release.
 */
public class ScaleFilter {
    public ShowFilter filter;
    public TextureFramebuffer framebuffer;

    public int scaleTexture(int textureId, int viewWidth, int viewHeight, float scale) {
        if (filter == null) {
            filter = new ShowFilter();
            framebuffer = new TextureFramebuffer();
        }
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scale, scale, 1f);
        framebuffer.setup(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        filter.draw(textureId, matrix, null);
        framebuffer.restoreFramebuffer();
        return framebuffer.getTextureId();
    }

    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
            framebuffer.release();
            framebuffer = null;
        }
    }
}
