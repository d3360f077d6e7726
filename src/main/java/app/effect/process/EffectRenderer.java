/*
 * Renders one variable effect layer by dispatching on its shader name to a GPU filter chain, and
 * returns a texture that the caller must release. Each apply method first merges per-parameter
 * intensities into the layer's raw params through resolveParams, or through buildAeParams for ae_
 * effects. It then configures a lazily built, cached filter or group and runs it. Every filter
 * group built here shares one FrameSlot, and setTargetSize writes its width and height right
 * before each run, so a group renders at the size of the current call. Named tone_ and ae_ effects
 * are cached by name and rebuilt only when the name changes, while releaseResources tears the
 * groups down so the getters rebuild them.
 */
package app.effect.process;

import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.VariableEffectLayer;
import com.weltetec.xt.effect.bean.VariableParamModel;
import com.weltetec.xt.effect.manager.EffectManager;

import java.util.HashMap;
import java.util.Map;

import app.effect.pipeline.EffectPipeline;
import app.face.contour.FloatGeometry;
import app.sticker.face2.glow.BloomFilter;
import app.filter.effect2.BaseGlFilter;
import app.filter.effect2.FilterCache;
import app.filter.effect2.FilterFactory;
import app.filter.presets.CompositeFilterGroup;
import app.filter.presets.LayeredGlowGroup;
import app.filter.presets.MultiLayerFilterGroup;
import app.filter.presets.SoftLightFilterGroup;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;
import app.gpu.motion.SpotFlowRenderHelper;
import app.util.ColorUtils;
import effect.shader.MotionBlurFilter;
import effect.shader.PrismBlurFilter;
import effect.shader.PrismRotateFilter;
import gl.effect.Effect;
import gl.effect.EffectFactory;
import gl.effect.EffectParams;

public class EffectRenderer extends GlLayerRenderer {
    /**
     * Shared size holder and output allocator handed to every filter group; it is created on the
     * first getFrameSlot call and not reassigned afterwards.
     */
    public FrameSlot frameSlot;
    public FilterPipeline dispersionPipeline;
    public PrismBlurFilter prismBlurFilter;
    public PrismRotateFilter prismRotateFilter;
    public SoftLightFilterGroup softLightFilter;
    public MultiLayerFilterGroup multiLayerFilter;
    public CompositeFilterGroup compositeFilter;
    public LayeredGlowGroup layeredGlowFilter;
    public Effect aeEffect;
    /**
     * Name of the ae_ effect that aeEffect was built for; applyAeEffect compares against it to
     * decide whether to rebuild.
     */
    public String lastAeName;
    public BaseGlFilter toneFilter;
    /**
     * Name of the tone_ shader that toneFilter was built for, used the same way by
     * applyToneEffect.
     */
    public String lastToneName;
    public SpotFlowRenderHelper spotFlowHelper;

    public EffectRenderer(EffectPipeline context, TextureManager textureManager, EffectManager.EffectMode mode) {
        super(context, textureManager, mode);
    }

    /**
     * Builds the group on first use and returns the same instance until releaseResources nulls it;
     * the multi-layer, layered-glow and composite getters follow the same pattern.
     */
    public SoftLightFilterGroup getSoftLightFilter() {
        if (softLightFilter == null) {
            softLightFilter = new SoftLightFilterGroup(getFrameSlot());
        }
        return softLightFilter;
    }

    public MultiLayerFilterGroup getMultiLayerFilter() {
        if (multiLayerFilter == null) {
            multiLayerFilter = new MultiLayerFilterGroup(getFrameSlot(), context);
        }
        return multiLayerFilter;
    }

    public FrameSlot getFrameSlot() {
        if (frameSlot == null) {
            frameSlot = new FrameSlot(textureManager);
        }
        return frameSlot;
    }

    public LayeredGlowGroup getLayeredGlowFilter() {
        if (layeredGlowFilter == null) {
            layeredGlowFilter = new LayeredGlowGroup(getFrameSlot(), context);
        }
        return layeredGlowFilter;
    }

    /**
     * 合并强度
     */
    public Object[] resolveParams(VariableEffectLayer layer) {
        // Works on a copy so scaling never writes back into layer.params; the copy is shallow, but
        // only whole entries are replaced, never mutated.
        Object[] data = new Object[layer.params.length];
        System.arraycopy(layer.params, 0, data, 0, data.length);
        if (layer.variableModels != null) {
            for (VariableParamModel vm : layer.variableModels) {
                // Each variable model scales the param at its paramIndex by the current value for
                // its adjustId. Example: params {0.5, "#ffffff"} with a model at index 0 and
                // intensity 0.8 give {0.4f, "#ffffff"}, and an Integer 3 with intensity 0.5
                // becomes Float 1.5. Non-numeric entries are left untouched.
                float intensity = getParam(vm.adjustId);
                if (data[vm.paramIndex] instanceof Float
                        || data[vm.paramIndex] instanceof Double
                        || data[vm.paramIndex] instanceof Integer) {
                    data[vm.paramIndex] = toFloat(data[vm.paramIndex]) * intensity;
                }
            }
        }
        return data;
    }

    public Map<String, Object> buildAeParams(VariableEffectLayer layer) {
        Map<String, Object> params = new HashMap<>();
        if (layer.variableModels != null) {
            for (VariableParamModel vm : layer.variableModels) {
                // Unlike resolveParams, a missing adjustment defaults to 1, so the raw value
                // passes through unscaled; only params named by a variable model end up in the
                // map, keyed by adjustId rather than index.
                float intensity = getParamOr(vm.adjustId, 1f);
                if (layer.params[vm.paramIndex] instanceof Float
                        || layer.params[vm.paramIndex] instanceof Double
                        || layer.params[vm.paramIndex] instanceof Integer) {
                    float value = toFloat(layer.params[vm.paramIndex]);
                    value *= intensity;
                    params.put(vm.adjustId, value);
                } else if (layer.params[vm.paramIndex] instanceof String) {
                    String value = (String) layer.params[vm.paramIndex];
                    // A string becomes an int color only when the adjustId contains "color" in any
                    // case and the value starts with '#', for example adjustId mainColor with
                    // "#ff0000"; any other string is left out of the map.
                    if (vm.adjustId.toLowerCase().contains("color") && value.startsWith("#")) {
                        int color = ColorUtils.parseColorOrDefault(value);
                        params.put(vm.adjustId, color);
                    }
                }
            }
        }
        return params;
    }

    public final GlTexture applyGlow(GlTexture input, int width, int height, VariableEffectLayer layer) {
        BloomFilter filter = context.getBloomFilter();
        filter.setSize(width, height);
        Object[] data = resolveParams(layer);
        // Six params are read by fixed position; a shorter array throws, and a non-String at index
        // 1 fails the cast, and applyShader catches both and returns the input.
        float k = toFloat(data[0]);
        filter.setPower(k);
        String color = (String) data[1];
        filter.setColor(color);
        float a = toFloat(data[2]);
        filter.setBaseSigma(a);
        float b = toFloat(data[3]);
        filter.setSourceTi(b);
        float c = toFloat(data[4]);
        filter.setSourceTa(c);
        // Parsed as a float and then truncated, so 1.9 selects mode 1.
        int d = (int) toFloat(data[5]);
        filter.setReserveAlphaMode(d);
        // Returns the bloom filter's result directly, without the retain/release pattern the
        // group-based effects use.
        return filter.renderBlur(input.getTextureId(), textureManager);
    }

    public final GlTexture applyKoGlow(GlTexture input, int width, int height, VariableEffectLayer layer) {
        // An extra reference is taken so the method always hands back a texture the caller owns:
        // if the group produces output, the extra reference is dropped and the output is returned,
        // otherwise the retained input is returned. applyLensLight, applyLensTyxg, applyKoAdjust
        // and applyDispersion use the same pattern.
        GlTexture texture = input.retain();
        Object[] data = resolveParams(layer);
        // Falls back to 0 when the param cannot be parsed.
        float intensity = toFloatOr(data[0], 0);
        SoftLightFilterGroup filter = getSoftLightFilter();
        filter.setIntensity(intensity);
        GlTexture output = runFilter(filter, texture, width, height);
        if (output != null) {
            texture.release();
            texture = output;
        }
        return texture;
    }

    public final GlTexture applyLensLight(GlTexture input, int targetWidth, int targetHeight, VariableEffectLayer layer) {
        GlTexture texture = input.retain();
        Object[] data = resolveParams(layer);
        // Params map by position to brightness, opacity, softness, hue and contrast, and the
        // setters below are called in a different order than the params are read.
        float a = toFloat(data[0]);
        float b = toFloat(data[1]);
        float c = toFloat(data[2]);
        float d = toFloat(data[3]);
        float e = toFloat(data[4]);

        MultiLayerFilterGroup filter = getMultiLayerFilter();
        filter.setOpacity(b);
        filter.setHue(d);
        filter.setContrast(e);
        filter.setBrightness(a);
        filter.setSoftness(c);

        GlTexture output = runFilter(filter, texture, targetWidth, targetHeight);
        if (output != null) {
            texture.release();
            texture = output;
        }

        return texture;
    }

    public final GlTexture applyLensTyxg(GlTexture input, int targetWidth, int targetHeight, VariableEffectLayer layer) {
        GlTexture texture = input.retain();
        Object[] data = resolveParams(layer);
        // Positions 0, 1 and 2 feed sharpness, angle and opacity.
        float a = toFloat(data[0]);
        float b = toFloat(data[1]);
        float c = toFloat(data[2]);

        LayeredGlowGroup filter = getLayeredGlowFilter();
        filter.setSharpness(a);
        filter.setAngle(b);
        filter.setOpacity(c);

        GlTexture output = runFilter(filter, texture, targetWidth, targetHeight);
        if (output != null) {
            texture.release();
            texture = output;
        }

        return texture;
    }

    public final GlTexture applyMotionBlur(GlTexture input, int width, int height, VariableEffectLayer layer) {
        MotionBlurFilter filter = context.getMotionBlurFilter();
        Object[] data = resolveParams(layer);
        float a = toFloat(data[0]);
        float b = toFloat(data[1]);
        float c = toFloat(data[2]);
        filter.setRadius(a);
        filter.setStrength(b);
        filter.setAngle(c);

        // createSurface is called before the filter draws and endPass after it, and the texture
        // returned is the one from createSurface.
        GlTexture output = createSurface(width, height);
        filter.renderTexture(input);

        endPass();

        return output;
    }

    public final GlTexture applyPhotoBooth(GlTexture input, int width, int height, VariableEffectLayer layer) {
        Object[] data = resolveParams(layer);
        // Only the first param is used, defaulting to 0; the helper is built on first use and kept
        // for later frames.
        float a = toFloatOr(data[0], 0);
        if (spotFlowHelper == null) {
            spotFlowHelper = new SpotFlowRenderHelper(context, textureManager);
        }
        return spotFlowHelper.render(input, a, width, height);
    }

    public final void releaseAeEffect() {
        // Nulling after destroy makes a second call do nothing and makes applyAeEffect treat the
        // effect as absent.
        if (aeEffect != null) {
            aeEffect.destroy();
            aeEffect = null;
        }
    }

    public final void releaseToneEffect() {
        if (toneFilter != null) {
            toneFilter.destroy();
            toneFilter = null;
        }
    }

    public final GlTexture applyKoAdjust(GlTexture input, int width, int height, VariableEffectLayer layer) {
        GlTexture texture = input.retain();
        Object[] data = resolveParams(layer);
        float a = toFloat(data[0]);
        float b = toFloat(data[1]);
        float c = toFloat(data[2]);
        // optional fourth parameter
        float d = 0;
        // Layers with only three params render with exposure 0; fewer than three throw at index
        // access and applyShader falls back to the input.
        if (data.length >= 4) {
            d = toFloat(data[3]);
        }
        CompositeFilterGroup pipeline = getCompositeFilter();
        pipeline.setSharpness(a);
        pipeline.setIntensity(b);
        pipeline.setStrength(c);
        pipeline.setExposure(d);
        GlTexture output = runFilter(pipeline, texture, width, height);
        if (output != null) {
            texture.release();
            texture = output;
        }
        return texture;
    }

    public final GlTexture runFilter(FilterPipeline filter, GlTexture input, int width, int height) {
        // The size must be set before execute because every group built here reads its target size
        // from the shared FrameSlot, which would otherwise still hold the previous call's size.
        setTargetSize(width, height);
        filter.setInput(input);
        return filter.execute();
    }

    public final void setTargetSize(int width, int height) {
        // Going through getFrameSlot also creates the slot if no group has been built yet.
        getFrameSlot().setWidth(width);
        getFrameSlot().setHeight(height);
    }

    public final GlTexture applyToneEffect(String shaderName, GlTexture input, int width, int height, VariableEffectLayer layer) {
        // Rebuilds only when the shader name changes; the empty check forces a build on the first
        // call and after releaseResources clears lastToneName. The prefix is stripped before the
        // factory lookup, so tone_vintage requests vintage.
        if (!shaderName.equals(lastToneName) || TextUtils.isEmpty(lastToneName)) {
            lastToneName = shaderName;
            releaseToneEffect();
            String type = shaderName.replace("tone_", "");
            toneFilter = FilterFactory.getInstance().create(type);
        }
        // lastToneName is already updated, so if the factory returned null, later frames with the
        // same name skip creation and keep passing the retained input through.
        if (toneFilter == null) {
            return input.retain();
        }
        Object[] data = resolveParams(layer);
        float[] args = new float[data.length];
        // Every param is converted to float in order, and strings or other unparsable values
        // become 0.
        for (int i = 0; i < data.length; i++) {
            args[i] = toFloat(data[i]);
        }
        FilterCache.setGlContext(textureManager);
        toneFilter.setParams(args);
        // A material image path is set only when the layer names a texture.
        if (!TextUtils.isEmpty(layer.textureName)) {
            toneFilter.setImagePath(layer.getMaterialPath(layer.textureName));
        }
        // The result is a fresh texture of the target size; the input is not retained or released
        // here.
        GlTexture output = textureManager.createTextureSized(width, height);
        toneFilter.drawToTarget(input, output);
        return output;
    }

    @Override
    public int renderLayerImpl(int inputTex, int outputTex, int pendingTex, int width, int height, EffectLayer layer, TextureFramebuffer cache) {
        // Wraps the raw input id so applyShader can work on a texture; applyShader always returns
        // a reference owned here, which is released once renderSolid has drawn it into the cache.
        GlTexture input = GlTexture.wrap(inputTex, width, height);
        GlTexture texture = applyShader(input, width, height, (VariableEffectLayer) layer);
        int textureId = renderSolid(texture.getTextureId(), width, height, cache);
        texture.release();
        return textureId;
    }

    @Override
    public void releaseResources() {
        // Each group is released and nulled so its lazy getter rebuilds it on next use.
        if (dispersionPipeline != null) {
            dispersionPipeline.release();
            dispersionPipeline = null;
        }
        if (softLightFilter != null) {
            softLightFilter.release();
            softLightFilter = null;
        }
        if (compositeFilter != null) {
            compositeFilter.release();
            compositeFilter = null;
        }
        if (multiLayerFilter != null) {
            multiLayerFilter.release();
            multiLayerFilter = null;
        }
        if (layeredGlowFilter != null) {
            layeredGlowFilter.release();
            layeredGlowFilter = null;
        }
        releaseToneEffect();
        // Clearing the name forces applyToneEffect to create a fresh filter on its next call.
        lastToneName = null;
        super.releaseResources();
    }

    public final GlTexture applyAeEffect(String shaderName, GlTexture input, VariableEffectLayer layer) {
        // Same rebuild rule as applyToneEffect, but the full name, including the ae_ prefix, goes
        // to the factory.
        if (!shaderName.equals(lastAeName) || TextUtils.isEmpty(lastAeName)) {
            lastAeName = shaderName;
            releaseAeEffect();
            aeEffect = EffectFactory.getDefault().createEffect(shaderName);
        }
        if (aeEffect == null) {
            return input.retain();
        }

        // init and onSizeChanged run on every call, not only after a rebuild, and use the input's
        // own size rather than a target size.
        aeEffect.init();
        aeEffect.onSizeChanged(input.getWidth(), input.getHeight());

        Map<String, Object> params = buildAeParams(layer);
        // Params are passed by adjustId name, as built by buildAeParams.
        aeEffect.applyParams(new EffectParams(params));

        return aeEffect.render(textureManager, input, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public final GlTexture applyDispersion(GlTexture input, int width, int height, VariableEffectLayer layer) {
        // getDispersionPipeline creates prismBlurFilter and prismRotateFilter, so it must run before they are
        // touched below.
        FilterPipeline pipeline = getDispersionPipeline();
        setTargetSize(width, height);

        Object[] data = resolveParams(layer);
        // Param 0 sets the radius through lerpFloat with bounds 0.12 and 1.0, and both prism
        // filters share it; param 1, defaulting to 1, drives both the blur strength and the rotate
        // angle.
        float a = toFloatOr(data[0], 0);
        float b = toFloatOr(data[1], 1);

        float size = FloatGeometry.lerpFloat(0.12f, 1.0f, a);
        prismBlurFilter.setRadius(size);
        prismRotateFilter.setRadius(size);
        prismBlurFilter.setStrength(b);
        prismRotateFilter.setAngle(b);

        GlTexture texture = input.retain();
        GlTexture output = runFilter(pipeline, texture, width, height);
        if (output != null) {
            texture.release();
            texture = output;
        }
        return texture;
    }

    public GlTexture applyShader(GlTexture input, int width, int height, VariableEffectLayer layer) {
        String shaderName = layer.shaderName;

        try {
            // Exact names go to the fixed effects; any other name is matched by prefix below.
            switch (shaderName) {
                case "glow":
                    return applyGlow(input, width, height, layer);
                case "koAdjust":
                    return applyKoAdjust(input, width, height, layer);
                case "lensTYXG":
                    return applyLensTyxg(input, width, height, layer);
                case "lensLightFG1":
                    return applyLensLight(input, width, height, layer);
                case "motionBlur":
                    return applyMotionBlur(input, width, height, layer);
                case "koGlow":
                    return applyKoGlow(input, width, height, layer);
                case "photoBooth4":
                    return applyPhotoBooth(input, width, height, layer);
                case "dispersion":
                    return applyDispersion(input, width, height, layer);
            }
            if (shaderName.startsWith("tone_")) {
                return applyToneEffect(shaderName, input, width, height, layer);
            } else if (shaderName.startsWith("ae_")) {
                return applyAeEffect(shaderName, input, layer);
            }
        } catch (Exception e) {
            // A failure inside any effect, such as a short params array or a bad cast, is printed,
            // and the frame falls back to the input instead of aborting the render.
            e.printStackTrace();
        }

        // Also reached for unknown names; retaining keeps the caller's later release balanced.
        return input.retain();
    }

    public final CompositeFilterGroup getCompositeFilter() {
        if (compositeFilter == null) {
            compositeFilter = new CompositeFilterGroup(getFrameSlot());
        }
        return compositeFilter;
    }

    public FilterPipeline getDispersionPipeline() {
        if (dispersionPipeline == null) {
            // Both stages wrap their filter in a FilterGroup2 over the same FrameSlot, so the size
            // set by setTargetSize applies to each of them.
            dispersionPipeline = new FilterPipeline(getFrameSlot());
            prismBlurFilter = new PrismBlurFilter();
            prismRotateFilter = new PrismRotateFilter();
            dispersionPipeline
                    .addStage(new FilterGroup2(getFrameSlot(), prismBlurFilter), "inputImageTexture")
                    .addSourceStage(new FilterGroup2(getFrameSlot(), prismRotateFilter), "inputImageTexture")
                    .build();
        }
        return dispersionPipeline;
    }

    public final float toFloat(Object data) {
        return toFloatOr(data, 0);
    }

    public final float toFloatOr(Object data, float defaultValue) {
        try {
            // Parsing goes through toString, so Float, Double, Integer and numeric strings all
            // work: Integer 3 gives 3.0 and "0.25" gives 0.25. Null or unparsable input, such as a
            // color string, prints the exception and returns the default.
            return Float.parseFloat(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public final int toInt(Object data) {
        return toIntOr(data, 0);
    }

    public final int toIntOr(Object data, int defaultValue) {
        try {
            // Integer.parseInt rejects decimals, so "2.5" or a Float 2.0, whose text is "2.0",
            // returns the default.
            return Integer.parseInt(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Holds the target size that the filter groups read, and allocates their output textures from
     * the shared TextureManager.
     */
    public static class FrameSlot implements PipelineStage {
        public final TextureManager pool;
        public int width;
        public int height;

        public FrameSlot(TextureManager pool) {
            this.pool = pool;
        }

        @Override
        public void release() {
            // Only calls unbindFramebuffer on the pool; textures handed out by acquire are not
            // released here.
            pool.unbindFramebuffer();
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public GlTexture acquire(int width, int height) {
            // Allocates a texture at the requested size and binds it as the output before
            // returning it.
            GlTexture outputTexture = pool.createTextureSized(width, height);
            pool.bindOutput(outputTexture);
            return outputTexture;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

}
