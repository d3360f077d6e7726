/*
 * Draws the texture behind a SurfaceTexture into a fresh frame-buffer texture each frame, using
 * OesProgram and the SurfaceTexture's transform matrix. The incoming input is ignored, so this
 * pass starts a chain rather than extending one.
 */
package app.render.effect;

import app.gl.GlResources;
import android.graphics.SurfaceTexture;

import app.filter2.OesProgram;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class SurfaceTextureFilter extends RenderPass {
    public int textureId = -1;
    public OesProgram oesProgram;
    public TextureManager frameBuffer;
    public final float[] transformMatrix = new float[16];

    public SurfaceTextureFilter(RenderContext c) {
        super(c);
        // The texture and program are created as soon as the pass is constructed.
        onInit();
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        GlTexture tex = frameBuffer.createTextureSized(w, h);
        frameBuffer.bindOutput(tex);
        // Draws with GlUtil.identityMatrix and whatever matrix updateTransformMatrix last copied
        // in.
        oesProgram.draw(textureId, GlUtil.identityMatrix, transformMatrix);
        frameBuffer.unbindFramebuffer();
        return tex;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Generate texture
        textureId = GlUtil.createTexture();
        // Initialize shader program
        oesProgram = new OesProgram();
        frameBuffer = GlResources.getTextureManager();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (oesProgram != null) {
            oesProgram.release();
            oesProgram = null;
        }
        // -1 marks that no texture exists, so a repeated release skips the delete.
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public void updateTransformMatrix(SurfaceTexture surfaceTexture) {
        // A null SurfaceTexture leaves the previous matrix in place.
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }
}
