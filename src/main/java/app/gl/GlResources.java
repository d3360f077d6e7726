package app.gl;

import android.opengl.EGLContext;
import android.util.Size;

import app.gl.model.TextureManager;
import app.render.pipeline.BaseRenderer;
import app.render.pipeline.RenderPass;

/**
 * The renderer whose passes run on the calling GL thread, reached without a reference to it: its
 * texture manager, its offscreen ring and the objects its passes share, each kept with the pass
 * that made it. A renderer binds itself when it initializes on its GL thread.
 */
public class GlResources {
    public static final float[] flipYMatrix = GlUtil.flipYMatrix;

    private static final ThreadLocal<BaseRenderer> current = new ThreadLocal<>();
    private static final ThreadLocal<TextureManager> fallbackManager = new ThreadLocal<>();

    public static void bind(BaseRenderer renderer) {
        current.set(renderer);
    }

    public static void unbind(BaseRenderer renderer) {
        if (current.get() == renderer) {
            current.remove();
        }
    }

    public static BaseRenderer getRenderer() {
        return current.get();
    }

    /**
     * The bound renderer's texture manager, else one kept for this thread.
     */
    public static TextureManager getTextureManager() {
        BaseRenderer renderer = current.get();
        if (renderer != null && renderer.getPassManager() != null) {
            return renderer.getPassManager();
        }
        TextureManager manager = fallbackManager.get();
        if (manager == null) {
            manager = new TextureManager();
            fallbackManager.set(manager);
        }
        return manager;
    }

    public static TextureManager obtainTextureManager() {
        return getTextureManager();
    }

    public static TextureManager newTextureManager() {
        return getTextureManager();
    }

    public static TextureManager createTextureManager() {
        return getTextureManager();
    }

    public static TextureManager getFramebufferPool() {
        return getTextureManager();
    }

    public static TextureManager getTexturePool() {
        return getTextureManager();
    }

    /**
     * The shared object of exactly this class, or null.
     */
    public static <T> T get(Class<T> clazz) {
        BaseRenderer renderer = current.get();
        return renderer != null ? renderer.findByClass(clazz) : null;
    }

    public static <T> T getShared(Class<T> clazz) {
        return get(clazz);
    }

    public static <T> T findByClass(Class<T> clazz) {
        return get(clazz);
    }

    public static void register(Object shared, RenderPass owner) {
        BaseRenderer renderer = current.get();
        if (renderer != null) {
            renderer.attach(shared, owner);
        }
    }

    public static void add(Object shared, RenderPass owner) {
        register(shared, owner);
    }

    public static void putShared(Object shared, RenderPass owner) {
        register(shared, owner);
    }

    public static void attach(Object shared, RenderPass owner) {
        register(shared, owner);
    }

    public static RenderPass getOwner(Object shared) {
        BaseRenderer renderer = current.get();
        return renderer != null ? renderer.getAttachment(shared) : null;
    }

    public static RenderPass ownerOf(Object shared) {
        return getOwner(shared);
    }

    public static RenderPass getFilterOwner(Object shared) {
        return getOwner(shared);
    }

    public static RenderPass getAttachment(Object shared) {
        return getOwner(shared);
    }

    public static void unregister(Object shared) {
        BaseRenderer renderer = current.get();
        if (renderer != null) {
            renderer.detach(shared);
        }
    }

    public static void remove(Object shared) {
        unregister(shared);
    }

    public static void removeShared(Object shared) {
        unregister(shared);
    }

    public static void removeFilterOwner(Object shared) {
        unregister(shared);
    }

    public static void detach(Object shared) {
        unregister(shared);
    }

    public static EGLContext getGlContext() {
        BaseRenderer renderer = current.get();
        return renderer != null ? renderer.getEglContext() : null;
    }

    public static EGLContext getContext() {
        return getGlContext();
    }

    public static Size getSurfaceSize() {
        BaseRenderer renderer = current.get();
        return renderer != null ? renderer.getViewSize() : new Size(0, 0);
    }

    /**
     * Binds the renderer's next offscreen target at this size and sets the viewport to it.
     */
    public static void beginOffscreen(int width, int height) {
        current.get().setViewport(width, height);
    }

    public static void setSize(int width, int height) {
        beginOffscreen(width, height);
    }

    /**
     * The texture drawn since beginOffscreen; the framebuffer bound before it is bound again.
     */
    public static int endOffscreen() {
        BaseRenderer renderer = current.get();
        int texture = renderer.getOutputTexture();
        renderer.glHelper.restore();
        return texture;
    }

    public static int getOutputTexture() {
        return current.get().getOutputTexture();
    }

    public static String getShaderString(String path) {
        return GlUtil.getShaderString(path);
    }
}
