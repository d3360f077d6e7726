/*
 * Renders motion layers with a renderer picked by the layer's program key and kept in a per-key
 * cache. renderMotion looks up or creates the renderer and runs it at the resolved strength when
 * adjust is set, or at 1.0 otherwise. When merge is set, the result is blended with the untouched
 * input into output; otherwise the processed texture is returned directly. Keys with no renderer
 * copy the input through renderSolid.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectMotion;

import java.util.HashMap;
import java.util.Map;

import app.effect.motion.ContourMotionRenderer;
import app.effect.motion.DilateMotionRenderer;
import app.effect.motion.LandmarkMotionRenderer;
import app.effect.motion.MotionRenderBase;
import app.effect.motion.OutlineMotionRenderer;
import app.effect.motion.PulseMotionRenderer;
import app.effect.motion.TwoPassMotionEffect;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

public class MotionProcessor extends LayerRenderer {
    /**
     * Holds only keys that produced a renderer, and is emptied by releaseResources.
     */
    public Map<String, MotionRenderBase> motionProcessors = new HashMap();

    public MotionProcessor(EffectPipeline pipeline) {
        super(pipeline);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderMotion(texture, texCoordBuffer, viewportWidth, viewportHeight, (EffectMotion) layer, output);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Every cached renderer is released before the map is cleared, so the next render creates
        // new instances.
        if (!this.motionProcessors.isEmpty()) {
            for (MotionRenderBase processor : this.motionProcessors.values()) {
                processor.release();
            }
            this.motionProcessors.clear();
        }
    }

    public MotionRenderBase createMotionProcessor(String program) {
        // Six keys are recognised, each mapping to its own renderer class, and anything else
        // returns null. Because a switch on a null String throws NullPointerException,
        // layer.program must be set.
        switch (program) {
            case "25_1":
                return new PulseMotionRenderer(this.context);
            case "26_1":
                return new ContourMotionRenderer(this.context);
            case "27_1":
                return new OutlineMotionRenderer(this.context);
            case "73_1":
                return new DilateMotionRenderer(this.context);
            case "108_1":
                return new LandmarkMotionRenderer(this.context);
            case "172_1":
                return new TwoPassMotionEffect(this.context);
            default:
                return null;
        }
    }

    public int renderMotion(int texture, int positionBuffer, int viewportWidth, int viewportHeight, EffectMotion layer, TextureFramebuffer output) {
        MotionRenderBase processor = getMotionProcessor(layer.program);
        // With an unknown program the input texture is passed through renderSolid unchanged.
        if (processor == null) {
            return renderSolid(texture, viewportWidth, viewportHeight, output);
        }
        // The adjust flag decides whether the layer's resolved strength or a fixed 1.0 reaches the
        // renderer.
        int processedTexture = layer.adjust ? processor.renderWithMotion(texture, positionBuffer, layer, viewportWidth, viewportHeight, resolveStrength(layer)) : processor.renderWithMotion(texture, positionBuffer, layer, viewportWidth, viewportHeight, 1.0f);
        // Without merge, output is not written by this method and the renderer's own texture is
        // returned.
        return layer.merge ? renderBlended(texture, processedTexture, viewportWidth, viewportHeight, layer, output) : processedTexture;
    }

    public MotionRenderBase getMotionProcessor(String program) {
        if (this.motionProcessors.containsKey(program)) {
            return this.motionProcessors.get(program);
        }
        MotionRenderBase processor = createMotionProcessor(program);
        // A null renderer is not stored, so an unknown key is looked up and rejected again on
        // every call.
        if (processor != null) {
            this.motionProcessors.put(program, processor);
        }
        return processor;
    }
}
