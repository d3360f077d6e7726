/*
 * Hands out render-target textures from a TexturePool and renders into them through one shared
 * Framebuffer. Each texture handed out adds its id to usedTextureIds. growPool compares that set
 * with the pool's cap, which starts at 50, and raises the cap when needed. growPool must therefore
 * run before clearUsedIds, or the frame's count is lost. bindOutput attaches the target and sets
 * the viewport to its size; unbindFramebuffer restores the binding saved when the framebuffer was
 * bound.
 */
package app.gl.model;

import android.opengl.GLES20;

import java.util.HashSet;

public class TextureManager {
    public final TexturePool texturePool;
    /**
     * A set, so an id handed out twice in a frame counts once.
     */
    public final HashSet<Integer> usedTextureIds;
    public final Framebuffer framebuffer;
    public final boolean reuseEnabled;

    public TextureManager() {
        // Set false here; the field is final, so it stays false.
        this.reuseEnabled = false;
        this.usedTextureIds = new HashSet<>();
        this.texturePool = new TexturePool();
        this.texturePool.setMaxSize(50);
        this.framebuffer = new Framebuffer();
    }

    public Framebuffer bindOutput(GlTexture output) {
        // Attaching binds the shared framebuffer when it is not already bound and saves the
        // earlier binding for unbind. The viewport set next is not restored on unbind.
        this.framebuffer.attachColorTexture(output);
        GLES20.glViewport(0, 0, output.getWidth(), output.getHeight());
        return this.framebuffer;
    }

    public void clearUsedIds() {
        this.usedTextureIds.clear();
    }

    public void releasePool() {
        this.texturePool.clear();
    }

    public void growPool() {
        // When a frame used more ids than the cap, raises the cap by the smaller of the shortfall
        // and 10% of the cap, truncated. For a cap of 50 with 60 ids used, min(10, 5.0) gives +5,
        // so the cap becomes 55; a frame within the cap leaves it as it is.
        if (this.usedTextureIds.size() > this.texturePool.getMaxSize()) {
            final int incrementAmount = (int) Math.min(this.usedTextureIds.size() - this.texturePool.getMaxSize(), this.texturePool.getMaxSize() * 0.1f);
            this.texturePool.increaseMaxSize(incrementAmount);
        }
    }

    public GlTexture createTextureSized(int width, int height) {
        // An RGBA, unsigned-byte, level-0 GL_TEXTURE_2D with default options.
        return createTextureWithFormat(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
    }

    public GlTexture createTextureWithFormat(int target, int level, int internalFormat, int width, int height, int border, int format, int type) {
        return createTextureWithOptions(target, level, internalFormat, width, height, border, format, type, GlTexture.TextureOptions.DEFAULT);
    }

    public GlTexture createTextureWithOptions(int target, int level, int internalFormat, int width, int height, int border, int format, int type, GlTexture.TextureOptions options) {
        // onTextureRecycled is passed as the pool's callback and does nothing here.
        GlTexture texture = this.texturePool.obtain(target, level, internalFormat, width, height, border, format, type, options, this::onTextureRecycled);
        this.usedTextureIds.add(texture.getId());
        return texture;
    }

    public GlTexture createTextureLike(GlTexture source) {
        return createTextureWithOptions(source.getTarget(), source.getLevel(), source.getInternalFormat(), source.getWidth(), source.getHeight(), source.getBorder(), source.getFormat(), source.getType(), source.getOptions());
    }

    public final void onTextureRecycled(GlTexture texture) {
    }

    public void releaseTexture(GlTexture texture) {
        this.texturePool.recycle(texture);
    }

    public void releaseFramebuffer() {
        this.framebuffer.delete();
        this.texturePool.release();
    }

    public void unbindFramebuffer() {
        this.framebuffer.unbind();
    }

    public GlTexture obtain(int width, int height) {
        return createTextureSized(width, height);
    }

    public GlTexture obtainTexture(int width, int height) {
        return createTextureSized(width, height);
    }

    public GlTexture obtainFormatted(int target, int level, int internalFormat, int width, int height, int border, int format, int type) {
        return createTextureWithFormat(target, level, internalFormat, width, height, border, format, type);
    }

    public Framebuffer bindFrameBuffer(GlTexture output) {
        return bindOutput(output);
    }

    public Framebuffer bind(GlTexture output) {
        return bindOutput(output);
    }

    public void unbindFrameBuffer() {
        unbindFramebuffer();
    }

    public void unbind() {
        unbindFramebuffer();
    }

    public void recycle(GlTexture texture) {
        releaseTexture(texture);
    }

    public void release() {
        releasePool();
    }
}
