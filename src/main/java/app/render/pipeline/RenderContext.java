package app.render.pipeline;

import android.opengl.EGLContext;

import app.gl.model.TextureManager;

/**
 * What a {@link RenderPass} sees of the renderer that runs it: its threads, its texture manager
 * and the objects its passes share, each kept with the pass that made it (its owner).
 */
public interface RenderContext {
    TextureManager getPassManager();

    default TextureManager getTextureManager() {
        return getPassManager();
    }

    default TextureManager getTexturePool() {
        return getPassManager();
    }

    /**
     * The shared object of exactly this class, or null.
     */
    <T> T findByClass(Class<T> clazz);

    void attach(Object key, RenderPass pass);

    RenderPass getAttachment(Object key);

    void detach(Object key);

    default <T> T getShared(Class<T> clazz) {
        return findByClass(clazz);
    }

    default void putShared(Object shared, RenderPass owner) {
        attach(shared, owner);
    }

    default RenderPass getSharedOwner(Object shared) {
        return getAttachment(shared);
    }

    default void removeShared(Object shared) {
        detach(shared);
    }

    void postToThread(Runnable runnable);

    void postToGl(Runnable runnable);

    default void post(Runnable runnable) {
        postToThread(runnable);
    }

    default void postIdle(Runnable runnable) {
        postToGl(runnable);
    }

    default void postDelayed(Runnable runnable) {
        postToGl(runnable);
    }

    /**
     * A pass has new content to show.
     */
    default void onReady() {
    }

    default EGLContext getEglContext() {
        return null;
    }

    int getMaxTextureSize();

    void setViewport(int width, int height);

    /**
     * Binds the renderer's next offscreen target at this size, like setViewport.
     */
    default void prepareOutput(int width, int height) {
        setViewport(width, height);
    }

    /**
     * The texture of the target bound by the last prepareOutput.
     */
    default int getOutputTexture() {
        return getMaxTextureSize();
    }
}
