/*
 * Holds process-wide state shared by the filters. It keeps a weak reference to the TextureManager
 * that draws use to allocate and release temporary textures. It also holds direct buffers with the
 * quad's vertex and texture coordinates. setGlContext must run before any filter that calls
 * getGlContext draws.
 */
package app.filter.effect2;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class FilterCache {
    /**
     * Weak, so this cache does not keep the manager alive; get returns null until one is set or
     * after it is collected.
     */
    public static WeakReference<TextureManager> glContextRef = new WeakReference<>(null);
    public static final ConcurrentHashMap<String, GlTexture> cacheA = new ConcurrentHashMap<>(3 * 3);
    public static final ConcurrentHashMap<String, GlTexture> cacheB = new ConcurrentHashMap<>(3 * 3);

    /**
     * Four two-component float vertices of 4 bytes each, 32 bytes, in native byte order as
     * client-side GL arrays need.
     */
    public static final FloatBuffer VERTEX_COORDINATE = ByteBuffer
        .allocateDirect(4 * 2 * Float.SIZE / Byte.SIZE)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    static {
        // Rewinds to 0 after the put so readers start at the first vertex.
        VERTEX_COORDINATE.put(GlUtil.cubeVertices).position(0);
    }

    public static final FloatBuffer TEX_COORDINATE = ByteBuffer
        .allocateDirect(4 * 2 * Float.SIZE / Byte.SIZE)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    static {
        TEX_COORDINATE.put(GlUtil.textureCoords).position(0);
    }

    public static TextureManager getGlContext() {
        return glContextRef.get();
    }

    public static void setGlContext(TextureManager glContext) {
        glContextRef = new WeakReference<>(glContext);
    }
}
