/*
 * Builds and releases the three drawing stages that the export render path uses. createPasses
 * creates all three stages but registers only the crop drawer with addPass. The color stage is
 * handed out through getPrePass and the crop drawer through getPostPass. If a stage is missing,
 * these getters fail a debug assertion and return a fresh instance. release frees both stages and
 * the two GL textures, and -1 marks a texture as not allocated.
 */
package app.compare.render;

import android.util.Size;

import app.gl.GlUtil;
import app.util.Assertions;
import app.render.pipeline.BaseRenderer;

public abstract class ExportRenderBase extends BaseRenderer {

    /**
     * -1 means no texture is allocated, and release() deletes the texture only when the value
     * differs from -1.
     */
    public int lutTexture = -1;
    public int maskTexture = -1;

    public CurveCompareDrawer beautyStage;
    public LutFilterLayer colorStage;
    public CropCompareDrawer renderer;

    @Override
    public void createPasses() {
        beautyStage = new CurveCompareDrawer(this);
        colorStage = new LutFilterLayer(this);
        renderer = new CropCompareDrawer(this);
        addPass(renderer);
    }

    @Override
    public void release() {
        super.release();
        if (beautyStage != null) {
            beautyStage.onRelease();
            beautyStage = null;
        }
        if (colorStage != null) {
            colorStage.onRelease();
            colorStage = null;
        }
        if (lutTexture != -1) {
            GlUtil.deleteTexture(lutTexture);
            lutTexture = -1;
        }
        if (maskTexture != -1) {
            GlUtil.deleteTexture(maskTexture);
            maskTexture = -1;
        }
    }

    /**
     * The size of the surface the drawer shows on.
     */
    public abstract Size getRequestedSize();

    @Override
    public CropCompareDrawer getPostPass() {
        CropCompareDrawer pass = renderer;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new CropCompareDrawer(this);
        }
        return pass;
    }

    @Override
    public LutFilterLayer getPrePass() {
        LutFilterLayer pass = colorStage;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new LutFilterLayer(this);
        }
        return pass;
    }
}
