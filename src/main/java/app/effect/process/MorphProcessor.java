/*
 * Renders morph layers with a renderer chosen by the layer's program key and cached per key.
 * renderMorph fetches or creates that renderer and runs it at either the resolved strength or full
 * strength. It then blends the result with the original texture or returns it directly. A key with
 * no renderer falls back to a plain copy of the input through renderSolid.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectMorph;

import java.util.HashMap;
import java.util.Map;

import app.effect.morph.MorphRenderBase;
import app.effect.morph.MorphRenderer;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

public class MorphProcessor extends LayerRenderer {
    /**
     * Only keys that produced a renderer are stored here; releaseResources releases every entry
     * and empties the map.
     */
    public Map<String, MorphRenderBase> morphProcessors = new HashMap();

    public MorphProcessor(EffectPipeline pipeline) {
        super(pipeline);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderMorph(texture, texCoordBuffer, viewportWidth, viewportHeight, (EffectMorph) layer, output);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Each cached renderer is released before the map is cleared, so a later render builds
        // fresh ones.
        if (!this.morphProcessors.isEmpty()) {
            for (MorphRenderBase processor : this.morphProcessors.values()) {
                processor.release();
            }
            this.morphProcessors.clear();
        }
    }

    public MorphRenderBase createMorphProcessor(String program) {
        // Only "122_1" and "122_2" map to a MorphRenderer, differing in the boolean passed to it;
        // any other key gives null. A null program throws NullPointerException on this call.
        if (!program.equals("122_1")) {
            if (!program.equals("122_2")) {
                return null;
            }
            return new MorphRenderer(this.context, true);
        }
        return new MorphRenderer(this.context, false);
    }

    public int renderMorph(int texture, int positionBuffer, int viewportWidth, int viewportHeight, EffectMorph layer, TextureFramebuffer output) {
        MorphRenderBase processor = getMorphProcessor(layer.program);
        if (processor == null) {
            return renderSolid(texture, viewportWidth, viewportHeight, output);
        }
        // With adjust off the morph runs at strength 1.0 and resolveStrength is not consulted.
        int processedTexture = layer.adjust ? processor.renderWithMorph(texture, positionBuffer, layer, viewportWidth, viewportHeight, resolveStrength(layer)) : processor.renderWithMorph(texture, positionBuffer, layer, viewportWidth, viewportHeight, 1.0f);
        // Without merge the morphed texture is returned as is, and output is not drawn to by this
        // method.
        return layer.merge ? renderBlended(texture, processedTexture, viewportWidth, viewportHeight, layer, output) : processedTexture;
    }

    public MorphRenderBase getMorphProcessor(String program) {
        if (this.morphProcessors.containsKey(program)) {
            return this.morphProcessors.get(program);
        }
        MorphRenderBase processor = createMorphProcessor(program);
        // Null results are not cached, so an unknown key goes through createMorphProcessor again
        // on every frame.
        if (processor != null) {
            this.morphProcessors.put(program, processor);
        }
        return processor;
    }
}
