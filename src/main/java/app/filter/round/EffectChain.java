/*
 * Builds one fixed set of render passes and keeps a public field for each. createPasses constructs
 * every pass with this object as its context, assigns it to its field and hands it to addPass in a
 * set order. A detection pass is appended only when debug logging is on. The getters return the
 * stored pass. When a field is still null, a getter calls the assertion with false and then, if
 * that call returns, constructs a replacement with the same arguments createPasses uses. The
 * getters treat a null field as unexpected, so createPasses is meant to run before them. hasPasses
 * and the two notify methods work on the inherited passes collection.
 */
package app.filter.round;

import app.prefs.DebugConfig;
import app.render.pipeline.BaseRenderer;
import app.render.pipeline.RenderPass;
import app.util.Assertions;

/**
 * 创建并持有各个渲染通道
 */
public abstract class EffectChain extends BaseRenderer {
    /**
     * First pass created in createPasses. getPrePass returns it, or a replacement it does not
     * store while this is null.
     */
    public RoundTextureEffect viewEffect;
    public MakeupRenderer makeupFilter;
    public FaceReshapeFilter faceReshapeFilter;
    public FaceBeautyFilter faceBeautyFilter;
    public EyeBeautyFilter eyeFilter;
    /**
     * Still constructed and registered by createPasses, but with the one-argument
     * RoundBeautyFilter constructor, unlike blusherFilter and foundationFilter. It has no getter
     * of its own.
     */
    @Deprecated
    public RoundBeautyFilter legacyEffect;
    /**
     * blusherFilter and foundationFilter are both RoundBeautyFilter with the same flag. They differ
     * only in the last constructor argument, 0 versus 1, so swapping the two swaps their
     * behaviour.
     */
    public RoundBeautyFilter blusherFilter;
    public RoundBeautyFilter foundationFilter;
    public RoundTeethEffect teethFilter;
    public SmoothNode smoothFilter;
    public BodySmoothNode bodySmoothFilter;
    public RoundWrinkleFilter wrinkleFilter;
    public RoundAcneFilter acneFilter;
    public EvenNode evenFilter;
    public StereoReshapeFilter stereoFilter;
    public ShrinkFilter shrinkFilter;
    public RoundReshapeFilter bodyReshapeFilter;
    public BodyShapeFilter bodyShapeFilter;
    public RoundButtFilter buttFilter;
    public BellyFilter bellyFilter;
    public ArmSlimFilter armSlimFilter;
    public RoundToneFilter toneFilter;
    public RoundFilterEffect filterPass;
    public LayerFilter layerFilter;
    public StickerFilter stickerFilter;
    public RoundStickerEffect stickerEffect;
    public HairFilter hairFilter;
    public RoundPatchFilter patchFilter;
    public RoundBlurRenderer blurFilter;
    public CurveFilter curveToneFilter;
    public MakeupBrushFilter makeupBrushFilter;
    public ParamFilter paramFilter;
    public RoundStretchFilter stretchFilter;
    /**
     * Registered after every other unconditional pass in createPasses, so only the optional
     * detection pass can come after it.
     */
    public EditBackgroundPass postPass;
    public MagnifierRenderer magnifier;
    public RoundSkinFilter skinFilter;
    public ReshapeFilter reshapeFilter;
    public EffectPass effectPass;
    public EnhanceNode enhanceFilter;
    public BodySlimFilter bodyMagicFilter;
    public FaceMagicRenderer faceMagicFilter;
    public SkinTonePass skinToneFilter;
    public RoundHslFilter hslFilter;
    public RoundGrainFilter grainFilter;
    public PlumpFilter plumpFilter;
    public TextureBlendFilter removeFilter;
    public SideFaceFilter sideFaceFilter;
    public SplitToneNode splitToneFilter;

    /**
     * True when the inherited passes collection has at least one entry, false when it is empty.
     */
    public boolean hasPasses() {
        return passes.size() > 0;
    }

    /**
     * Hands the same minFilter value, unchecked, to every pass in the collection. With an empty
     * collection the loop does nothing. A pass built by a getter fallback gets the value only if
     * it is also in that collection.
     */
    public void notifyEffectsStart(int minFilter) {
        for (RenderPass pass : passes) {
            pass.setMinFilter(minFilter);
        }
    }

    /**
     * Counterpart of notifyEffectsStart for the magnification setting: each pass in the collection
     * receives magFilter unchanged.
     */
    public void notifyEffectsEnd(int magFilter) {
        for (RenderPass pass : passes) {
            pass.setMagFilter(magFilter);
        }
    }

    // 以下取值方法在通道尚未创建时先断言失败，再补建通道
    public RoundHslFilter getHslFilter() {
        if (hslFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The replacement is written back to hslFilter, so later calls return it and skip the
            // assertion. The getter itself never calls addPass for it.
            hslFilter = new RoundHslFilter(this);
        }
        return hslFilter;
    }

    public PlumpFilter getPlumpFilter() {
        if (plumpFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Same single-argument construction as in createPasses, so the replacement matches the
            // registered pass's constructor arguments though not any state set on the old one.
            plumpFilter = new PlumpFilter(this);
        }
        return plumpFilter;
    }

    public RoundBeautyFilter getBlusherFilter() {
        if (blusherFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Flag true and last argument 0, the same as the blusherFilter line in createPasses,
            // so the fallback stays the blusher variant rather than the foundation one.
            blusherFilter = new RoundBeautyFilter(this, true, 0);
        }
        return blusherFilter;
    }

    public SplitToneNode getSplitToneFilter() {
        if (splitToneFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Stored back into splitToneFilter like the other write-back getters; this pass is the
            // last one createPasses adds before postPass.
            splitToneFilter = new SplitToneNode(this);
        }
        return splitToneFilter;
    }


    public RoundBeautyFilter getFoundationFilter() {
        if (foundationFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Last argument 1 keeps this fallback the foundation variant. getBlusherFilter differs
            // only by passing 0.
            foundationFilter = new RoundBeautyFilter(this, true, 1);
        }
        return foundationFilter;
    }

    public RoundBlurRenderer getBlurFilter() {
        if (blurFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The replacement is built from the context alone, the same as in createPasses.
            blurFilter = new RoundBlurRenderer(this);
        }
        return blurFilter;
    }

    public RoundStretchFilter getStretchFilter() {
        if (stretchFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            stretchFilter = new RoundStretchFilter(this);
        }
        return stretchFilter;
    }

    public EnhanceNode getEnhanceFilter() {
        if (enhanceFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Stored in enhanceFilter, so only the first call made while the field is null reaches
            // the assertion.
            enhanceFilter = new EnhanceNode(this);
        }
        return enhanceFilter;
    }

    public RoundPatchFilter getPatchFilter() {
        if (patchFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            patchFilter = new RoundPatchFilter(this);
        }
        return patchFilter;
    }

    public HairFilter getHairFilter() {
        if (hairFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // HairFilter takes only the context, both here and in createPasses.
            hairFilter = new HairFilter(this);
        }
        return hairFilter;
    }

    public ShrinkFilter getShrinkFilter() {
        if (shrinkFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            shrinkFilter = new ShrinkFilter(this);
        }
        return shrinkFilter;
    }

    public RoundGrainFilter getGrainFilter() {
        if (grainFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            grainFilter = new RoundGrainFilter(this);
        }
        return grainFilter;
    }

    public EffectPass getEffectPass() {
        if (effectPass == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The fallback EffectPass is assigned to the field, unlike the prePass and postPass
            // getters, which leave their fields null.
            effectPass = new EffectPass(this);
        }
        return effectPass;
    }

    public BodySmoothNode getBodySmoothFilter() {
        if (bodySmoothFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Unlike smoothFilter, the body variant's constructor takes no flag.
            bodySmoothFilter = new BodySmoothNode(this);
        }
        return bodySmoothFilter;
    }

    public SmoothNode getSmoothFilter() {
        if (smoothFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Passes true exactly as createPasses does, so a rebuilt smoothFilter is constructed
            // with the same flag as the registered one.
            smoothFilter = new SmoothNode(this, true);
        }
        return smoothFilter;
    }

    /**
     * Each line constructs, assigns and registers in one expression, so the field already points
     * at the pass when addPass receives it. Calling this again constructs a second set and points
     * every field at the new objects.
     */
    @Override
    public void createPasses() {
        addPass(viewEffect = new RoundTextureEffect(this));
        addPass(makeupFilter = new MakeupRenderer(this));
        addPass(faceReshapeFilter = new FaceReshapeFilter(this));
        addPass(faceBeautyFilter = new FaceBeautyFilter(this));
        addPass(eyeFilter = new EyeBeautyFilter(this, true));
        addPass(legacyEffect = new RoundBeautyFilter(this));
        addPass(blusherFilter = new RoundBeautyFilter(this, true, 0));
        addPass(foundationFilter = new RoundBeautyFilter(this, true, 1));
        addPass(teethFilter = new RoundTeethEffect(this, true));
        addPass(smoothFilter = new SmoothNode(this, true));
        addPass(bodySmoothFilter = new BodySmoothNode(this));
        addPass(wrinkleFilter = new RoundWrinkleFilter(this, true));
        addPass(acneFilter = new RoundAcneFilter(this, true));
        addPass(evenFilter = new EvenNode(this, true));
        addPass(stereoFilter = new StereoReshapeFilter(this));
        addPass(shrinkFilter = new ShrinkFilter(this));
        addPass(bodyReshapeFilter = new RoundReshapeFilter(this));
        addPass(bodyShapeFilter = new BodyShapeFilter(this));
        addPass(buttFilter = new RoundButtFilter(this));
        addPass(bellyFilter = new BellyFilter(this));
        addPass(armSlimFilter = new ArmSlimFilter(this));
        addPass(toneFilter = new RoundToneFilter(this));
        addPass(filterPass = new RoundFilterEffect(this));
        addPass(layerFilter = new LayerFilter(this));
        addPass(stickerFilter = new StickerFilter(this));
        addPass(stickerEffect = new RoundStickerEffect(this));
        addPass(hairFilter = new HairFilter(this));
        addPass(patchFilter = new RoundPatchFilter(this));
        addPass(blurFilter = new RoundBlurRenderer(this));
        addPass(curveToneFilter = new CurveFilter(this));
        addPass(makeupBrushFilter = new MakeupBrushFilter(this));
        addPass(paramFilter = new ParamFilter(this));
        addPass(stretchFilter = new RoundStretchFilter(this));
        addPass(magnifier = new MagnifierRenderer(this));
        addPass(skinFilter = new RoundSkinFilter(this, true));
        addPass(reshapeFilter = new ReshapeFilter(this));
        addPass(effectPass = new EffectPass(this));
        addPass(enhanceFilter = new EnhanceNode(this));
        addPass(bodyMagicFilter = new BodySlimFilter(this));
        addPass(faceMagicFilter = new FaceMagicRenderer(this));
        addPass(skinToneFilter = new SkinTonePass(this));
        addPass(hslFilter = new RoundHslFilter(this));
        addPass(grainFilter = new RoundGrainFilter(this));
        addPass(plumpFilter = new PlumpFilter(this));
        addPass(removeFilter = new TextureBlendFilter(this));
        addPass(sideFaceFilter = new SideFaceFilter(this));
        addPass(splitToneFilter = new SplitToneNode(this));
        // postPass draws the result on the surface and answers the read-back queries, so it
        // is the last pass and the one getPostPass returns.
        addPass(postPass = new EditBackgroundPass(this));
        // 仅在调试开关打开时追加检测通道
        if (DebugConfig.isLogEnabled()) {
            // The detection pass is stored in no field and has no getter.
            addPass(new DetectFilter(this));
        }
    }

    public TextureBlendFilter getRemoveFilter() {
        if (removeFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The replacement is assigned to removeFilter as a TextureBlendFilter, the same type
            // createPasses registers under this field.
            removeFilter = new TextureBlendFilter(this);
        }
        return removeFilter;
    }

    public StereoReshapeFilter getStereoFilter() {
        if (stereoFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            stereoFilter = new StereoReshapeFilter(this);
        }
        return stereoFilter;
    }

    public StickerFilter getStickerFilter() {
        if (stickerFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // StickerFilter and RoundStickerEffect are separate passes with separate fields and
            // getters; a fallback in one does not affect the other.
            stickerFilter = new StickerFilter(this);
        }
        return stickerFilter;
    }

    public RoundStickerEffect getStickerEffect() {
        if (stickerEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            stickerEffect = new RoundStickerEffect(this);
        }
        return stickerEffect;
    }

    public RoundTeethEffect getTeethFilter() {
        if (teethFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Built with the same true flag as in createPasses.
            teethFilter = new RoundTeethEffect(this, true);
        }
        return teethFilter;
    }

    public RoundSkinFilter getSkinFilter() {
        if (skinFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Also uses the true flag from createPasses. Passes with a second argument (eye,
            // teeth, wrinkle, acne, even, skin, smooth) all receive true in both places.
            skinFilter = new RoundSkinFilter(this, true);
        }
        return skinFilter;
    }

    public RoundToneFilter getToneFilter() {
        if (toneFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Stored back into toneFilter, so a later call returns this instance instead of
            // building another.
            toneFilter = new RoundToneFilter(this);
        }
        return toneFilter;
    }

    public RoundWrinkleFilter getWrinkleFilter() {
        if (wrinkleFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The wrinkle replacement keeps the true flag createPasses passes.
            wrinkleFilter = new RoundWrinkleFilter(this, true);
        }
        return wrinkleFilter;
    }

    public RoundAcneFilter getAcneFilter() {
        if (acneFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The acne replacement keeps the true flag createPasses passes.
            acneFilter = new RoundAcneFilter(this, true);
        }
        return acneFilter;
    }

    public ArmSlimFilter getArmSlimFilter() {
        if (armSlimFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Single-argument construction, matching armSlimFilter in createPasses.
            armSlimFilter = new ArmSlimFilter(this);
        }
        return armSlimFilter;
    }

    public FaceBeautyFilter getFaceBeautyFilter() {
        if (faceBeautyFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            faceBeautyFilter = new FaceBeautyFilter(this);
        }
        return faceBeautyFilter;
    }

    public BellyFilter getBellyFilter() {
        if (bellyFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            bellyFilter = new BellyFilter(this);
        }
        return bellyFilter;
    }

    public CurveFilter getCurveToneFilter() {
        if (curveToneFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // curveToneFilter holds a CurveFilter both in createPasses and here.
            curveToneFilter = new CurveFilter(this);
        }
        return curveToneFilter;
    }

    public FaceMagicRenderer getFaceMagicFilter() {
        if (faceMagicFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            faceMagicFilter = new FaceMagicRenderer(this);
        }
        return faceMagicFilter;
    }

    public BodyShapeFilter getBodyShapeFilter() {
        if (bodyShapeFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            bodyShapeFilter = new BodyShapeFilter(this);
        }
        return bodyShapeFilter;
    }

    public RoundReshapeFilter getBodyReshapeFilter() {
        if (bodyReshapeFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // bodyReshapeFilter holds a RoundReshapeFilter. reshapeFilter is a separate
            // ReshapeFilter with its own getter.
            bodyReshapeFilter = new RoundReshapeFilter(this);
        }
        return bodyReshapeFilter;
    }

    public RoundButtFilter getButtFilter() {
        if (buttFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Same single-argument construction as in createPasses.
            buttFilter = new RoundButtFilter(this);
        }
        return buttFilter;
    }

    public ParamFilter getParamFilter() {
        if (paramFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            paramFilter = new ParamFilter(this);
        }
        return paramFilter;
    }

    public MakeupRenderer getMakeupFilter() {
        if (makeupFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            makeupFilter = new MakeupRenderer(this);
        }
        return makeupFilter;
    }

    public MagnifierRenderer getMagnifier() {
        if (magnifier == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The magnifier is built from the context alone, the same as in createPasses.
            magnifier = new MagnifierRenderer(this);
        }
        return magnifier;
    }

    public MakeupBrushFilter getMakeupBrushFilter() {
        if (makeupBrushFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            makeupBrushFilter = new MakeupBrushFilter(this);
        }
        return makeupBrushFilter;
    }

    public SideFaceFilter getSideFaceFilter() {
        if (sideFaceFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            sideFaceFilter = new SideFaceFilter(this);
        }
        return sideFaceFilter;
    }

    // 补建的通道不会写回字段
    @Override
    public EditBackgroundPass getPostPass() {
        // The field is read into a local, so while postPass is null every call builds and
        // returns a fresh EditBackgroundPass rather than reusing one.
        EditBackgroundPass pass = postPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            pass = new EditBackgroundPass(this);
        }
        // Callers get the same object across calls only while postPass is set. Otherwise each call
        // returns a different, unstored instance.
        return pass;
    }

    public LayerFilter getLayerFilter() {
        if (layerFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            layerFilter = new LayerFilter(this);
        }
        return layerFilter;
    }

    public SkinTonePass getSkinToneFilter() {
        if (skinToneFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            skinToneFilter = new SkinTonePass(this);
        }
        return skinToneFilter;
    }

    public EvenNode getEvenFilter() {
        if (evenFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Keeps the true flag createPasses uses for evenFilter.
            evenFilter = new EvenNode(this, true);
        }
        return evenFilter;
    }

    public EyeBeautyFilter getEyeFilter() {
        if (eyeFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The eye fallback keeps the true flag createPasses uses for it.
            eyeFilter = new EyeBeautyFilter(this, true);
        }
        return eyeFilter;
    }

    public BodySlimFilter getBodyMagicFilter() {
        if (bodyMagicFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // bodyMagicFilter holds a BodySlimFilter, both here and in createPasses.
            bodyMagicFilter = new BodySlimFilter(this);
        }
        return bodyMagicFilter;
    }

    public FaceReshapeFilter getFaceReshapeFilter() {
        if (faceReshapeFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            faceReshapeFilter = new FaceReshapeFilter(this);
        }
        return faceReshapeFilter;
    }

    public RoundFilterEffect getFilterPass() {
        if (filterPass == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            filterPass = new RoundFilterEffect(this);
        }
        return filterPass;
    }

    // 补建的通道不会写回字段
    @Override
    public RoundTextureEffect getPrePass() {
        // This local shadows the field of the same name. The assignment below changes only the
        // local, and this.viewEffect stays null.
        RoundTextureEffect viewEffect = this.viewEffect;
        if (viewEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            viewEffect = new RoundTextureEffect(this);
        }
        return viewEffect;
    }

    public ReshapeFilter getReshapeFilter() {
        if (reshapeFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // Stored back into reshapeFilter, unlike the prePass getter just above.
            reshapeFilter = new ReshapeFilter(this);
        }
        return reshapeFilter;
    }
}
