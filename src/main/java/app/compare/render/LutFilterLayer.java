/*
 * Color pass that draws its input through a ShowFilter into a new texture of the same size. The
 * vertex matrix defaults to GlUtil.flipYMatrix and can be replaced with setMatrix. colorLut is
 * created in the constructor and released in onRelease.
 */
package app.compare.render;

import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class LutFilterLayer extends RenderPass {
    public float[] matrix = GlUtil.flipYMatrix;

    public ShowFilter colorLut;

    public LutFilterLayer(RenderContext context) {
        super(context);
        initLut();
    }

    @Override
    public GlTexture process(GlTexture input, int inWidth, int inHeight) {
        TextureManager frameBuffer = renderer.getTextureManager();
        // The output texture matches the input size, so this pass never rescales the frame.
        GlTexture target = frameBuffer.createTextureSized(inWidth, inHeight);
        frameBuffer.bindOutput(target);
        {
            colorLut.draw(input.getTextureId(), matrix, null);
        }
        frameBuffer.unbindFramebuffer();
        return target;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (colorLut != null) {
            colorLut.release();
            colorLut = null;
        }
    }

    public final void initLut() {
        colorLut = new ShowFilter();
    }


    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }
}
