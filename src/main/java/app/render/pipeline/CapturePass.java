/*
 * A pass that returns the chain's texture unchanged. While capturing, it also copies each frame's
 * input into a fresh texture from the shared TextureManager and keeps only the latest copy for the
 * renderer to replay.
 */
package app.render.pipeline;

import app.filter2.ShowFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 捕获帧.
 */
public class CapturePass extends RenderPass {

    public TextureManager pool;

    public GlTexture lastTexture;
    public ShowFilter frameSink;

    public boolean capturing;

    public CapturePass(RenderContext renderer) {
        super(renderer);
        // onInit runs from the constructor, so the renderer's TextureManager must already exist
        // when this pass is built.
        onInit();
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        if (capturing) {
            // The previous copy is released before a new one is drawn, so at most one captured
            // texture is held at a time.
            releaseTexture();
            lastTexture = pool.createTextureSized(width, height);
            pool.bindOutput(lastTexture);
            frameSink.draw(input.getId(), null, null);
            pool.unbindFramebuffer();
        }
        // Returns the input with one added reference, because the renderer releases its own
        // reference after process.
        return input.retain();
    }

    @Override
    public void onInit() {
        super.onInit();
        frameSink = new ShowFilter();
        pool = renderer.getPassManager();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseTexture();
        if (frameSink != null) {
            frameSink.release();
            frameSink = null;
        }
    }

    public boolean hasFrame() {
        return lastTexture != null && lastTexture.getId() > 0;
    }

    public GlTexture getLastTexture() {
        return lastTexture;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public final void releaseTexture() {
        if (lastTexture != null) {
            lastTexture.release();
            lastTexture = null;
        }
    }

    public void setCapturing(boolean onOff) {
        capturing = onOff;
        if (!capturing) {
            releaseTexture();
        }
    }

}
