package app.filter.params;

import android.graphics.Bitmap;

import app.gl.GlUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Buffers, matrices and shader sources shared by the filters, over GlUtil.
 */
public class BufferUtils {
    public static final float[] identityMatrix = GlUtil.createIdentityMatrix();
    /**
     * The full-screen quad and its texture coordinates, in GlUtil.cubeVertices order.
     */
    public static final FloatBuffer vertexBuffer = GlUtil.toFloatBuffer(GlUtil.cubeVertices);
    public static final FloatBuffer textureBuffer = GlUtil.toFloatBuffer(GlUtil.textureCoords);
    public static final FloatBuffer quadVertexBuffer = vertexBuffer;
    public static final FloatBuffer quadTextureBuffer = textureBuffer;

    public static FloatBuffer createFloatBuffer(float[] data) {
        return GlUtil.toFloatBuffer(data);
    }

    public static FloatBuffer toFloatBuffer(float[] data) {
        return GlUtil.toFloatBuffer(data);
    }

    public static float[] createIdentityMatrix() {
        return GlUtil.createIdentityMatrix();
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        return GlUtil.createProgram(vertexSource, fragmentSource);
    }

    public static int loadTexture(Bitmap bitmap) {
        return GlUtil.loadTexture(bitmap);
    }

    /**
     * RGBA bytes of a region of a texture, rows bottom first.
     */
    public static ByteBuffer readPixels(int textureId, int x, int y, int width, int height) {
        return ByteBuffer.wrap(GlUtil.readPixelsBytes(textureId, x, y, width, height));
    }

    public static ByteBuffer cropBuffer(int textureId, int left, int top, int width, int height) {
        return readPixels(textureId, left, top, width, height);
    }

    public static String loadRawShader(int rawId) {
        return GlUtil.readShaderFromRaw(rawId);
    }

    public static String readRawShader(int rawId) {
        return GlUtil.readShaderFromRaw(rawId);
    }

    public static String readRawText(int rawId) {
        return GlUtil.readShaderFromRaw(rawId);
    }
}
