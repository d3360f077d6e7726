/*
 * Builds a diffusion effect on GL textures through a TextureManager, which setRenderer must supply
 * before any other call. setMask blurs a mask image at quarter size and keeps it. applyDiffusion
 * then lazily builds a cached, blurred, full-size float copy of the source, runs two diffusion
 * passes with that copy and the mask, and returns a new texture. Without a mask, applyDiffusion
 * returns the source instead. release frees the four shader programs and both cached textures.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;
import android.opengl.GLES30;
import app.beauty.effect.DirectionalBlurFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class FilterPipeline {

    public TextureManager renderer;
    /**
     * maskFrame is set by setMask and lowResFrame by ensureLowResFrame; this object holds both and
     * release frees them.
     */
    public GlTexture maskFrame;
    public GlTexture lowResFrame;
    public final DiffusionFilter diffusionFilter = new DiffusionFilter();
    public final DirectionalBlurFilter blurFilter = new DirectionalBlurFilter();
    public final ResolutionFilter resolutionFilter = new ResolutionFilter();
    public final PassThroughFilter passFilter = new PassThroughFilter();

    /**
     * Blurs texture with a vertical pass and then a horizontal pass and returns a new texture that
     * the caller must release; the intermediate texture is freed here. Step sizes are passes
     * divided by the quarter dimensions even for full-size targets, so 1080x1920 with passes 0.4
     * gives 0.4/480, about 0.00083, vertically.
     */
    public final GlTexture blurPass(int texture, int width, int height, float passes, boolean fullSizeFloat) {
        int lowWidth = (int) (width * 0.25f);
        int lowHeight = (int) (height * 0.25f);
        GlTexture source;
        GlTexture result;
        // When fullSizeFloat is false, both targets are quarter size. When it is true, they are full-size
        // float targets.
        if (!fullSizeFloat) {
            source = this.renderer.createTextureSized(lowWidth, lowHeight);
            result = this.renderer.createTextureSized(lowWidth, lowHeight);
        } else {
            source = this.renderer.createTextureWithFormat(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT);
            result = this.renderer.createTextureWithFormat(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT);
        }
        // vertical pass, then horizontal pass
        this.renderer.bindOutput(source);
        this.blurFilter.applyBlurPass(texture, 0.0f, passes / ((float) lowHeight));
        this.renderer.unbindFramebuffer();
        this.renderer.bindOutput(result);
        this.blurFilter.applyBlurPass(source.getTextureId(), passes / ((float) lowWidth), 0.0f);
        this.renderer.unbindFramebuffer();
        this.renderer.releaseTexture(source);
        return result;
    }

    public final void ensureLowResFrame(int texture, int width, int height) {
        // The frame is built once and then reused. Later calls return here and ignore their size
        // arguments, so a new frame size needs releaseLowResFrame first.
        if (this.lowResFrame != null) {
            return;
        }
        GlTexture lowResFrame = this.renderer.createTextureWithFormat(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT);
        this.renderer.bindOutput(lowResFrame);
        this.resolutionFilter.renderWithSize(texture, width, height);
        this.renderer.unbindFramebuffer();
        // Blurring into a separate texture and copying it back keeps lowResFrame from being
        // sampled while it is the render target.
        GlTexture blurred = blurPass(lowResFrame.getTextureId(), width, height, 2.0f, true);
        this.renderer.bindOutput(lowResFrame);
        this.passFilter.render(blurred.getTextureId());
        this.renderer.unbindFramebuffer();
        blurred.release();
        this.lowResFrame = lowResFrame;
    }

    public void release() {
        this.diffusionFilter.release();
        this.blurFilter.release();
        this.resolutionFilter.release();
        this.passFilter.release();
        GlTexture mask = this.maskFrame;
        if (mask != null) {
            mask.release();
            this.maskFrame = null;
        }
        releaseLowResFrame();
    }

    public void releaseLowResFrame() {
        GlTexture frame = this.lowResFrame;
        if (frame != null) {
            frame.release();
            this.lowResFrame = null;
        }
    }

    public GlTexture applyDiffusion(GlTexture sourceFrame, float strength) {
        int width = sourceFrame.getWidth();
        int height = sourceFrame.getHeight();
        // With no mask set, the source comes back through retain() and no pass runs.
        if (this.maskFrame == null) {
            return sourceFrame.retain();
        }
        ensureLowResFrame(sourceFrame.getTextureId(), width, height);
        GlTexture output = this.renderer.createTextureSized(width, height);
        GlTexture temp = this.renderer.createTextureSized(width, height);
        this.renderer.bindOutput(temp);
        // Two passes run, source to temp and then temp to output, each sending strength as
        // uStrength and 2.2f as uDiffusion.
        this.diffusionFilter.diffuse(sourceFrame.getTextureId(), this.lowResFrame.getTextureId(), this.maskFrame.getTextureId(), strength, 2.2f, width, height);
        this.renderer.unbindFramebuffer();
        this.renderer.bindOutput(output);
        this.diffusionFilter.diffuse(temp.getTextureId(), this.lowResFrame.getTextureId(), this.maskFrame.getTextureId(), strength, 2.2f, width, height);
        this.renderer.unbindFramebuffer();
        temp.release();
        return output;
    }

    public void setRenderer(TextureManager renderer) {
        this.renderer = renderer;
    }

    public void setMask(GlTexture input, int width, int height) {
        // The new mask is built before the old one is released; input itself is not released here.
        GlTexture result = blurPass(input.getTextureId(), width, height, 0.4f, false);
        GlTexture previous = this.maskFrame;
        if (previous != null) {
            previous.release();
        }
        this.maskFrame = result;
    }
}
