/*
 * Runs a fixed graph of GL filter nodes: a vertical then horizontal rect blur feeds three face
 * shaders, whose outputs meet in one mixing shader that is the chain's output. The constructor
 * wires the graph once, setLevel feeds the same value as slot-0 input to the head of each branch,
 * and updateBlurRadius scales both blur passes to the picture size. applyParams then attaches the
 * caller's finish listener to the output node and draws all chains. setTransform pushes vertex and
 * texture matrices into the shared chain.
 */
package app.beauty.face2;

import app.filter.face.FaceSizeShaderA;
import app.filter.face.FaceSizeShaderB;
import app.filter.face.FaceSizeShaderC;
import app.filter.face.FaceSizeShaderD;
import app.filter.face.FilterChainHolder;
import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;
import app.gl.effect2.HorizontalRectBlurFilter;
import app.gl.effect2.VerticalRectBlurFilter;

public class BeautyFilterGroup2 extends FilterChainHolder {
    public HorizontalRectBlurFilter blurHorizontal;
    public VerticalRectBlurFilter blurVertical;
    public FaceSizeShaderA toneFilter;
    public FaceSizeShaderB smoothFilter;
    public FaceSizeShaderC glowFilter;
    public FaceSizeShaderD mixFilter;

    public BeautyFilterGroup2(Bounds bounds) {
        super(null,bounds);
        // Both blur passes share this derived Bounds built with factor 1.0f, while the four face
        // shaders keep the bounds passed in.
        Bounds bounds2 = new Bounds(bounds, 1.0f);
        blurHorizontal = new HorizontalRectBlurFilter(null, bounds2);
        blurVertical = new VerticalRectBlurFilter(null, bounds2);
        toneFilter = new FaceSizeShaderA(null, bounds);
        smoothFilter = new FaceSizeShaderB(null, bounds);
        glowFilter = new FaceSizeShaderC(null, bounds);
        mixFilter = new FaceSizeShaderD(null, bounds);

        // Blur order is vertical first, then horizontal, so the horizontal node carries the fully
        // blurred result into the three branches below.
        chain.startSecondaryChain(blurVertical)
                .appendNode(blurHorizontal);

        chain.startSecondaryChain(toneFilter);
        // Each branch takes the horizontal blur at slot 1 of its shader and sends that shader into
        // its own slot of mixFilter: tone to 0, smooth to 1, glow to 2.
        chain.startChain(blurHorizontal)
                .appendNodeAt(toneFilter,1)
                .appendNodeAt(mixFilter,0);
        chain.startSecondaryChain(smoothFilter);
        chain.startChain(blurHorizontal)
                .appendNodeAt(smoothFilter,1)
                .appendNodeAt(mixFilter,1);
        chain.startSecondaryChain(glowFilter);
        chain.startChain(blurHorizontal)
                .appendNodeAt(glowFilter,1)
                .appendNodeAt(mixFilter,2);
        // mixFilter is the output node, so the listener set in applyParams fires on it.
        chain.setOutputNode(mixFilter);
    }

    @Override
    public void release() {
        super.release();
    }

    public void applyParams(GlFilter.OnFinishListener onFinishListener) {
        chain.outputNode.setOnFinishListener(onFinishListener);
        // The listener must be set before drawing, or the finish of this pass is not reported to
        // the caller.
        chain.drawChains(0.0f);
    }

    public void setLevel(int level) {
        // The same level value goes to slot 0 of the blur head and of each face shader, so all
        // four see the same input.
        blurVertical.addTexture(0, level);
        toneFilter.addTexture(0, level);
        smoothFilter.addTexture(0, level);
        glowFilter.addTexture(0, level);
    }

    public void updateBlurRadius(int picW, int picH, float previewSubPicWRatio, float previewSubPicHRatio) {
        // Example: picW 2160, picH 3840, both ratios 1 gives size min(3840, 2160) = 2160, radius
        // 2, texel size 5; any size up to 1080 clamps radius to 1, giving 2.5.
        float size = Math.min(picH * previewSubPicWRatio, picW * previewSubPicHRatio);
        float radius =  Math.max(1, size / 1080f);
        blurHorizontal.setTexelSize(5f * radius * 0.5f);
        blurVertical.setTexelSize(5f * radius * 0.5f);
    }

    public void setTransform(float[] vertexMatrix, float[] textureMatrix) {
        if (chain != null) {
            chain.updateMatrices(vertexMatrix, textureMatrix);
        }
    }
}
