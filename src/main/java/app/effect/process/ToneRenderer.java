/*
 * Renders a tone layer by finding either a RenderPass or a ToneFilter for its filter name and
 * blending the result back over the input. RenderPass instances are created on demand, cached by
 * name in handlers, resized with the renderer and released in releaseResources. ToneFilter
 * instances come from the pipeline context and are not cached here. Names that match neither pass
 * the input through renderSolid.
 */
package app.effect.process;

import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectTone;

import java.util.HashMap;
import java.util.Map;

import app.effect.pipeline.EffectPipeline;
import app.filter.tone.ToneFilter;
import app.gl.TextureFramebuffer;
import app.gl.pass.BlurPass;
import app.gl.pass.BloomPass;
import app.gl.pass.CurvePass;
import app.gl.pass.DirectionPass;
import app.gl.pass.EdgePass;
import app.gl.pass.GlowPass;
import app.gl.pass.RenderPass;

public class ToneRenderer extends LayerRenderer {
    /**
     * Passes cached by filter name; only names that createHandler recognises are stored.
     */
    public Map<String, RenderPass> handlers = new HashMap<>();

    public ToneRenderer(EffectPipeline context) {
        super(context);
    }

    @Override
    public int renderLayerImpl(int inputTex, int outputTex, int pendingTex, int width, int height, EffectLayer layer, TextureFramebuffer cache) {
        return renderTone(inputTex, width, height, (EffectTone) layer, cache);
    }

    @Override
    public void resize(int width, int height) {
        // Only passes already created receive the new size; CurvePass also gets a size when it is
        // constructed.
        if (!handlers.isEmpty()) {
            for (RenderPass handler : handlers.values()) {
                handler.resize(width, height);
            }
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Clearing the map after release makes getHandler build fresh passes on the next render.
        if (!handlers.isEmpty()) {
            for (RenderPass handler : handlers.values()) {
                handler.release();
            }
            handlers.clear();
        }
    }

    public final RenderPass createHandler(String filterName, int width, int height) {
        if (TextUtils.isEmpty(filterName)) {
            return null;
        }
        switch (filterName) {
            // width and height are used only by CurvePass.
            case "nomoBlur":
                return new DirectionPass(context);
            case "KOEffect":
                return new EdgePass(context);
            case "KOColor":
                return new GlowPass(context);
            case "KOLight":
                return new CurvePass(context, width, height);
            case "KOClarity":
                return new BlurPass(context);
            case "KODetail":
                return new BloomPass(context);
        }
        return null;
    }

    public int renderTone(int inputTex, int width, int height, EffectTone effect, TextureFramebuffer cache) {
        RenderPass renderPass = getHandler(effect.filterName, width, height);
        float[] userParams;
        // With paramsAdjust the params are scaled through applyStrengthToArray; otherwise they are
        // used as they are, with null replaced by an empty array.
        if (effect.paramsAdjust) {
            userParams = applyStrengthToArray(effect, effect.params);
        } else {
            userParams = effect.params;
            if (userParams == null) {
                userParams = new float[]{};
            }
        }
        if (renderPass != null) {
            // The pass also receives the resolved strength, and its output is then blended with
            // the original input by renderBlended.
            int outputTex = renderPass.apply(inputTex, userParams, width, height, resolveStrength(effect));
            return renderBlended(inputTex, outputTex, width, height, effect, cache);
        }
        ToneFilter tone = createFilter(effect.filterName);
        if (tone == null) {
            return renderSolid(inputTex, width, height, cache);
        }
        // The ToneFilter path draws into the context's lookup framebuffer at index 0, and
        // finishRender yields the texture that is passed on for blending.
        TextureFramebuffer output = this.context.getOrCreateLookup(0);
        applyViewport(width, height, output);
        tone.apply(inputTex, userParams, width, height);
        final int toneTexture = finishRender(output);
        return renderBlended(inputTex, toneTexture, width, height, effect, cache);
    }

    public RenderPass getHandler(String toneName, int width, int height) {
        RenderPass handler;
        // Unrecognised names are not stored, so each call for them runs createHandler again and
        // gets null.
        if (handlers.containsKey(toneName)) {
            return handlers.get(toneName);
        }
        handler = createHandler(toneName, width, height);
        if (handler != null) {
            handlers.put(toneName, handler);
        }
        return handler;
    }

    public final ToneFilter createFilter(String filterName) {
        if (TextUtils.isEmpty(filterName)) {
            return null;
        }
        switch (filterName) {
            // These filters come from the context and are not put in handlers, so releaseResources
            // here does not touch them.
            case "IDAMosaic":
                return this.context.getVhsMosaicFilter();
            case "IDAGrainDynamic":
                return this.context.getDynamicGrainFilter();
            case "IDAEmboss":
                return this.context.getVhsEmbossFilter();
            case "grain":
                return this.context.getGrainFilter();
            case "nomoGrain":
                return this.context.getNomoGrainFilter();
            case "KOMotion":
                return this.context.getToneMotionBlurFilter();
            case "saturation":
                return this.context.getSaturationFilter();
            case "brightness":
                return this.context.getBrightnessFilter();
            case "KLGrainPro":
                return this.context.getProGrainFilter();
            case "IDARGBShift":
                return this.context.getVhsRgbShiftFilter();
        }
        return null;
    }
}
