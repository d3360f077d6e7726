/*
 * Runs a prequel layer through a chain of named shader effects listed under the layer's
 * shaderName, then blends the chain's result back with the source frame. renderPrequel prepares
 * the parameters, the material texture ids and the sampling size. applyPrequelShaders alternates
 * between two shared lookup framebuffers as the passes run. Each pass gets the source frame and
 * the previous result, and mergeIds appends the material textures to that input list.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectPrequel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

public class PrequelProcessor extends LayerRenderer {
    public PrequelProcessor(EffectPipeline pipeline) {
        super(pipeline);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderPrequel(texture, viewportWidth, viewportHeight, (EffectPrequel) layer, output);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    public int renderPrequel(int textureId, int width, int height, EffectPrequel layer, TextureFramebuffer output) {
        // Parameters are strength-adjusted when paramsAdjust is set, and otherwise taken as given,
        // with null replaced by an empty array.
        float[] blendParams = layer.paramsAdjust ? applyStrengthToArray(layer, layer.params) : layer.params != null ? layer.params : new float[0];
        List<Integer> prequelTextureIds = getMaterialIds(layer, layer.inputs);
        int sampleCols = width;
        int sampleRows = height;
        if (layer.fromInd) {
            // fixed 1080-based size keeping the aspect ratio, at half scale
            float targetSize = 1080;
            // For 1920×1080, 1080 / 1.777… truncates to 607, and halving gives 303 rows, while
            // columns become 540.
            sampleRows = (int) ((int) (targetSize / ((float) width / height)) * 0.5f);
            sampleCols = (int) (targetSize * 0.5f);
        }
        int filtered = applyPrequelShaders(textureId, sampleCols, sampleRows, layer.shaderName, blendParams, prequelTextureIds);
        return renderBlended(textureId, filtered, width, height, layer, output);
    }

    public int applyPrequelShaders(int textureId, int width, int height, String key, float[] params, List<Integer> materialIds) {
        List<String> shaders;
        // Nothing runs unless the key has a shader list with at least two entries; a list with a
        // single entry also returns the input untouched.
        if (!this.context.inputsByEffect.containsKey(key) || (shaders = this.context.inputsByEffect.get(key)) == null || shaders.size() <= 1) {
            return textureId;
        }
        // The two framebuffers alternate, so each pass writes into a different framebuffer from
        // the one the previous pass wrote.
        List<TextureFramebuffer> fbos = Arrays.asList(this.context.getOrCreateLookup(0), this.context.getOrCreateLookup(1));
        int index = 0;
        int result = textureId;
        // Entries 1 to n-1 run in order and entry 0 runs last. With three shaders, entry 1 writes
        // lookup 1 and entry 2 writes lookup 0. On the first pass the previous result is the
        // source frame itself.
        for (int i = 1; i < shaders.size(); i++) {
            index++;
            TextureFramebuffer fbo = fbos.get(index % fbos.size());
            result = this.context.getOrCreateNamedEffect(shaders.get(i)).renderLayers(width, height, mergeIds(Arrays.asList(Integer.valueOf(textureId), Integer.valueOf(result)), materialIds), params, fbo);
        }
        // The final pass uses the framebuffer other than the one the last loop pass used; in the
        // three-shader case that is lookup 1.
        TextureFramebuffer finalFbo = fbos.get((index + 1) % fbos.size());
        return this.context.getOrCreateNamedEffect(shaders.get(0)).renderLayers(width, height, mergeIds(Arrays.asList(Integer.valueOf(textureId), Integer.valueOf(result)), materialIds), params, finalFbo);
    }

    public List<Integer> getMaterialIds(EffectPrequel layer, String[] inputs) {
        // Returns null rather than an empty list when there are no inputs, and mergeIds treats
        // both cases alike.
        if (inputs == null || inputs.length <= 0) {
            return null;
        }
        List<Integer> blendTextureIds = new ArrayList<>(inputs.length);
        for (int i = 0; i < inputs.length; i++) {
            String val = layer.getMaterialPath(inputs[i]);
            // Texture ids keep the order of inputs and follow the two frame textures in every
            // pass's input list.
            blendTextureIds.add(i, Integer.valueOf(this.context.findOrLoadTexture(val)));
        }
        return blendTextureIds;
    }

    public List<Integer> mergeIds(List<Integer> list, List<Integer> materialIds) {
        // With no materials the given list itself is returned; otherwise a new list holds its
        // entries followed by the material ids.
        if (materialIds == null || materialIds.size() <= 0) {
            return list;
        }
        List<Integer> result = new ArrayList<>(list.size() + materialIds.size());
        result.addAll(list);
        result.addAll(materialIds);
        return result;
    }
}
