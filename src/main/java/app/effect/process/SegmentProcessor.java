/*
 * Draws segment layers into the output framebuffer in one of two ways. A layer with a segment path
 * and no texture coordinate buffer (-1) gets a plain copy of the texture through the show filter.
 * Every other layer is drawn by the sticker merge filter with the given position and texture
 * coordinate buffers.
 */
package app.effect.process;

import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectSegment;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

public class SegmentProcessor extends LayerRenderer {
    public SegmentProcessor(EffectPipeline pipeline) {
        super(pipeline);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderSegment(texture, positionBuffer, texCoordBuffer, viewportWidth, viewportHeight, (EffectSegment) layer, output);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    public final int renderSegmentMask(int texture, int viewportWidth, int viewportHeight, TextureFramebuffer output) {
        applyViewport(viewportWidth, viewportHeight, output);
        // Positions on the shared show filter are reset first, so positions left by an earlier
        // draw on it do not carry into this copy.
        this.context.getShowFilter().resetPositions();
        this.context.getShowFilter().draw(texture, null, null);
        return finishRender(output);
    }

    public int renderSegment(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectSegment layer, TextureFramebuffer output) {
        // TextUtils.isEmpty is true for null or empty strings, so a layer without a segment path
        // takes the merge branch even when texCoordBuffer is -1.
        if (!TextUtils.isEmpty(layer.segmentPath) && texCoordBuffer == -1) {
            return renderSegmentMask(texture, viewportWidth, viewportHeight, output);
        }
        applyViewport(viewportWidth, viewportHeight, output);
        this.context.getStickerMergeFilter().renderMerge(texture, positionBuffer, texCoordBuffer);
        return finishRender(output);
    }
}
