/*
 * Blends the current frame of a video overlay onto the input, using the blend filter chosen by the
 * layer's blend mode, and renders the input unchanged when no frame or blender is available.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectVideo;

import app.effect.pipeline.EffectPipeline;
import app.effect.pipeline.EffectTimeline;
import app.gl.TextureFramebuffer;
import app.gl.GlUtil;
import app.sticker.face2.BlendFilter;
import app.sticker.track.OverlayTrack;

public class VideoRenderer extends LayerRenderer {
    public EffectTimeline videoSource;

    public VideoRenderer(EffectPipeline context, EffectTimeline videoSource) {
        super(context);
        this.videoSource = videoSource;
    }

    @Override
    public int renderLayerImpl(int inputTex, int outputTex, int pendingTex, int width, int height, EffectLayer effect, TextureFramebuffer cache) {
        return renderVideo(inputTex, width, height, (EffectVideo) effect, cache);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    public int renderVideo(int inputTex, int width, int height, EffectVideo effect, TextureFramebuffer cache) {
        OverlayTrack videoItem = videoSource.findVideoItem(effect);
        final BlendFilter blender = this.context.getOrCreateEffect(effect.blendMode);
        // Any missing piece, or a texture id of -1 below, falls back to renderSolid with the
        // input.
        if (videoItem == null || videoItem.size == null || blender == null) {
            return renderSolid(inputTex, width, height, cache);
        }
        int textureId = videoItem.size.getTextureId();
        if (textureId == -1) {
            return renderSolid(inputTex, width, height, cache);
        }

        // The video frame is fitted to the output width and height before it is blended.
        textureId = this.context.getAspectFitFilter().renderAspectFit(textureId, videoItem.getHeight(), videoItem.getWidth(), width, height);

        applyViewport(width, height, cache);
        blender.setTextureMatrix(GlUtil.identityMatrix);
        // The blend amount is the layer intensity times resolveStrength, so 0.8 and 0.5 give 0.4;
        // the identity matrix leaves the texture coordinates untransformed.
        blender.render(inputTex, textureId, effect.intensity * resolveStrength(effect));

        return finishRender(cache);
    }

}
