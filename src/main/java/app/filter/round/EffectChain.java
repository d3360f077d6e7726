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
     * Every field is public and stays null until createPasses runs. Reading one directly can give
     * null; the getters below always return a pass.
     */
    public RoundTextureEffect viewEffect;
    public MakeupRenderer tiltEffect;
    public FaceReshapeFilter tintEffect;
    public FaceBeautyFilter brightnessEffect;
    public EyeBeautyFilter sharpenEffect;
    /**
     * This pass is still built and registered by createPasses. Unlike its neighbours it has no
     * getter and uses the one-argument constructor.
     */
    @Deprecated
    public RoundBeautyFilter legacyEffect;
    /**
     * levelsEffect and levelsAltEffect are both RoundBeautyFilter with the same flag. They differ
     * only in the last constructor argument, 0 versus 1, so swapping the two swaps their
     * behaviour.
     */
    public RoundBeautyFilter levelsEffect;
    public RoundBeautyFilter levelsAltEffect;
    public RoundTeethEffect skinEffect;
    public SmoothNode smoothEffect;
    public BodySmoothNode blendEffect;
    public RoundWrinkleFilter filmEffect;
    public RoundAcneFilter beautyEffect;
    public EvenNode liftEffect;
    public StereoReshapeFilter saturationEffect;
    public ShrinkFilter lutEffect;
    public RoundReshapeFilter colorEffect;
    public BodyShapeFilter contrastEffect;
    public RoundButtFilter roundButtEffect;
    public BellyFilter chromaEffect;
    public ArmSlimFilter fadeEffect;
    public RoundToneFilter warpEffect;
    public RoundFilterEffect exposureEffect;
    public LayerFilter embossEffect;
    public StickerFilter pixelateEffect;
    public RoundStickerEffect mosaicEffect;
    public HairFilter sketchEffect;
    public RoundPatchFilter highlightEffect;
    public RoundBlurRenderer scaleEffect;
    public CurveFilter distortEffect;
    public MakeupBrushFilter glowEffect;
    public ParamFilter mirrorEffect;
    public RoundStretchFilter stretchFilter;
    public EditBackgroundPass vignetteEffect;
    public MagnifierRenderer cropEffect;
    public RoundSkinFilter shapeEffect;
    public ReshapeFilter grainEffect;
    public EffectPass rotateEffect;
    public EnhanceNode pencilEffect;
    public BodySlimFilter edgeEffect;
    public FaceMagicRenderer vibranceEffect;
    public SkinTonePass overlayEffect;
    public RoundHslFilter blurEffect;
    public RoundGrainFilter vignetteAltEffect;
    public PlumpFilter faceEffect;
    public TextureBlendFilter hueEffect;
    public SideFaceFilter maskEffect;
    public SplitToneNode curveEffect;

    /**
     * This is false until createPasses has run, since nothing else in this class adds passes.
     */
    public boolean hasPasses() {
        return passes.size() > 0;
    }

    /**
     * Pushes one minifying filter value to every registered pass. A pass built later by a getter
     * fallback is not in the list and keeps its own setting.
     */
    public void notifyEffectsStart(int minFilter) {
        for (RenderPass pass : passes) {
            pass.setMinFilter(minFilter);
        }
    }

    /**
     * Works like notifyEffectsStart but sets the magnifying filter. Calling one does not touch the
     * other setting.
     */
    public void notifyEffectsEnd(int magFilter) {
        for (RenderPass pass : passes) {
            pass.setMagFilter(magFilter);
        }
    }

    // 以下取值方法在通道尚未创建时先断言失败，再补建通道
    public RoundHslFilter getBlurEffect() {
        // This branch is reached only if the getter runs before createPasses. If the assertion
        // returns, the new pass is stored in the field and reused by later calls, but it is never
        // handed to addPass, so hasPasses and the notify methods do not see it.
        if (blurEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            blurEffect = new RoundHslFilter(this);
        }
        return blurEffect;
    }

    public PlumpFilter getFaceEffect() {
        if (faceEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            faceEffect = new PlumpFilter(this);
        }
        return faceEffect;
    }

    public RoundBeautyFilter getLevelsEffect() {
        if (levelsEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            // The constructor arguments here must match those in createPasses, in this case true
            // and 0, so a rebuilt pass is set up like the registered one. The same pairing holds
            // for every fallback in this class, including the true flags on the skin, smooth,
            // wrinkle, acne, even, eye and skin-tone passes.
            levelsEffect = new RoundBeautyFilter(this, true, 0);
        }
        return levelsEffect;
    }

    public SplitToneNode getCurveEffect() {
        if (curveEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            curveEffect = new SplitToneNode(this);
        }
        return curveEffect;
    }

    public EditBackgroundPass getVignetteEffect() {
        if (vignetteEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            vignetteEffect = new EditBackgroundPass(this);
        }
        return vignetteEffect;
    }

    public RoundBeautyFilter getLevelsAltEffect() {
        if (levelsAltEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            levelsAltEffect = new RoundBeautyFilter(this, true, 1);
        }
        return levelsAltEffect;
    }

    public RoundBlurRenderer getScaleEffect() {
        if (scaleEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            scaleEffect = new RoundBlurRenderer(this);
        }
        return scaleEffect;
    }

    public RoundStretchFilter getStretchFilter() {
        if (stretchFilter == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            stretchFilter = new RoundStretchFilter(this);
        }
        return stretchFilter;
    }

    public EnhanceNode getPencilEffect() {
        if (pencilEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            pencilEffect = new EnhanceNode(this);
        }
        return pencilEffect;
    }

    public RoundPatchFilter getHighlightEffect() {
        if (highlightEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            highlightEffect = new RoundPatchFilter(this);
        }
        return highlightEffect;
    }

    public HairFilter getSketchEffect() {
        if (sketchEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            sketchEffect = new HairFilter(this);
        }
        return sketchEffect;
    }

    public ShrinkFilter getLutEffect() {
        if (lutEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            lutEffect = new ShrinkFilter(this);
        }
        return lutEffect;
    }

    public RoundGrainFilter getVignetteAltEffect() {
        if (vignetteAltEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            vignetteAltEffect = new RoundGrainFilter(this);
        }
        return vignetteAltEffect;
    }

    public EffectPass getRotateEffect() {
        if (rotateEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            rotateEffect = new EffectPass(this);
        }
        return rotateEffect;
    }

    public BodySmoothNode getBlendEffect() {
        if (blendEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            blendEffect = new BodySmoothNode(this);
        }
        return blendEffect;
    }

    public SmoothNode getSmoothEffect() {
        if (smoothEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            smoothEffect = new SmoothNode(this, true);
        }
        return smoothEffect;
    }

    @Override
    public void createPasses() {
        // viewEffect is added first and is also what getPrePass returns.
        addPass(viewEffect = new RoundTextureEffect(this));
        addPass(tiltEffect = new MakeupRenderer(this));
        addPass(tintEffect = new FaceReshapeFilter(this));
        addPass(brightnessEffect = new FaceBeautyFilter(this));
        addPass(sharpenEffect = new EyeBeautyFilter(this, true));
        // The deprecated pass is still registered, so it still receives the filter values from the
        // notify methods.
        addPass(legacyEffect = new RoundBeautyFilter(this));
        // The two levels passes are added back to back, with argument 0 before 1.
        addPass(levelsEffect = new RoundBeautyFilter(this, true, 0));
        addPass(levelsAltEffect = new RoundBeautyFilter(this, true, 1));
        addPass(skinEffect = new RoundTeethEffect(this, true));
        addPass(smoothEffect = new SmoothNode(this, true));
        addPass(blendEffect = new BodySmoothNode(this));
        addPass(filmEffect = new RoundWrinkleFilter(this, true));
        addPass(beautyEffect = new RoundAcneFilter(this, true));
        addPass(liftEffect = new EvenNode(this, true));
        addPass(saturationEffect = new StereoReshapeFilter(this));
        addPass(lutEffect = new ShrinkFilter(this));
        addPass(colorEffect = new RoundReshapeFilter(this));
        addPass(contrastEffect = new BodyShapeFilter(this));
        addPass(roundButtEffect = new RoundButtFilter(this));
        addPass(chromaEffect = new BellyFilter(this));
        addPass(fadeEffect = new ArmSlimFilter(this));
        addPass(warpEffect = new RoundToneFilter(this));
        addPass(exposureEffect = new RoundFilterEffect(this));
        addPass(embossEffect = new LayerFilter(this));
        addPass(pixelateEffect = new StickerFilter(this));
        addPass(mosaicEffect = new RoundStickerEffect(this));
        addPass(sketchEffect = new HairFilter(this));
        addPass(highlightEffect = new RoundPatchFilter(this));
        addPass(scaleEffect = new RoundBlurRenderer(this));
        addPass(distortEffect = new CurveFilter(this));
        addPass(glowEffect = new MakeupBrushFilter(this));
        addPass(mirrorEffect = new ParamFilter(this));
        addPass(stretchFilter = new RoundStretchFilter(this));
        addPass(cropEffect = new MagnifierRenderer(this));
        addPass(shapeEffect = new RoundSkinFilter(this, true));
        addPass(grainEffect = new ReshapeFilter(this));
        addPass(rotateEffect = new EffectPass(this));
        addPass(pencilEffect = new EnhanceNode(this));
        addPass(edgeEffect = new BodySlimFilter(this));
        addPass(vibranceEffect = new FaceMagicRenderer(this));
        addPass(overlayEffect = new SkinTonePass(this));
        addPass(blurEffect = new RoundHslFilter(this));
        addPass(vignetteAltEffect = new RoundGrainFilter(this));
        addPass(faceEffect = new PlumpFilter(this));
        addPass(hueEffect = new TextureBlendFilter(this));
        addPass(maskEffect = new SideFaceFilter(this));
        addPass(curveEffect = new SplitToneNode(this));
        // vignetteEffect draws the result on the surface and answers the read-back queries, so it
        // is the last pass and the one getPostPass returns.
        addPass(vignetteEffect = new EditBackgroundPass(this));
        // 仅在调试开关打开时追加检测通道
        if (DebugConfig.isLogEnabled()) {
            addPass(new DetectFilter(this));
        }
    }

    public TextureBlendFilter getHueEffect() {
        if (hueEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            hueEffect = new TextureBlendFilter(this);
        }
        return hueEffect;
    }

    public StereoReshapeFilter getSaturationEffect() {
        if (saturationEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            saturationEffect = new StereoReshapeFilter(this);
        }
        return saturationEffect;
    }

    public StickerFilter getPixelateEffect() {
        if (pixelateEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            pixelateEffect = new StickerFilter(this);
        }
        return pixelateEffect;
    }

    public RoundStickerEffect getMosaicEffect() {
        if (mosaicEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            mosaicEffect = new RoundStickerEffect(this);
        }
        return mosaicEffect;
    }

    public RoundTeethEffect getSkinEffect() {
        if (skinEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            skinEffect = new RoundTeethEffect(this, true);
        }
        return skinEffect;
    }

    public RoundSkinFilter getShapeEffect() {
        if (shapeEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            shapeEffect = new RoundSkinFilter(this, true);
        }
        return shapeEffect;
    }

    public RoundToneFilter getWarpEffect() {
        if (warpEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            warpEffect = new RoundToneFilter(this);
        }
        return warpEffect;
    }

    public RoundWrinkleFilter getFilmEffect() {
        if (filmEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            filmEffect = new RoundWrinkleFilter(this, true);
        }
        return filmEffect;
    }

    public RoundAcneFilter getBeautyEffect() {
        if (beautyEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            beautyEffect = new RoundAcneFilter(this, true);
        }
        return beautyEffect;
    }

    public ArmSlimFilter getFadeEffect() {
        if (fadeEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            fadeEffect = new ArmSlimFilter(this);
        }
        return fadeEffect;
    }

    public FaceBeautyFilter getBrightnessEffect() {
        if (brightnessEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            brightnessEffect = new FaceBeautyFilter(this);
        }
        return brightnessEffect;
    }

    public BellyFilter getChromaEffect() {
        if (chromaEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            chromaEffect = new BellyFilter(this);
        }
        return chromaEffect;
    }

    public CurveFilter getDistortEffect() {
        if (distortEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            distortEffect = new CurveFilter(this);
        }
        return distortEffect;
    }

    public FaceMagicRenderer getVibranceEffect() {
        if (vibranceEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            vibranceEffect = new FaceMagicRenderer(this);
        }
        return vibranceEffect;
    }

    public BodyShapeFilter getContrastEffect() {
        if (contrastEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            contrastEffect = new BodyShapeFilter(this);
        }
        return contrastEffect;
    }

    public RoundReshapeFilter getColorEffect() {
        if (colorEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            colorEffect = new RoundReshapeFilter(this);
        }
        return colorEffect;
    }

    public RoundButtFilter getRoundButtEffect() {
        if (roundButtEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            roundButtEffect = new RoundButtFilter(this);
        }
        return roundButtEffect;
    }

    public ParamFilter getMirrorEffect() {
        if (mirrorEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            mirrorEffect = new ParamFilter(this);
        }
        return mirrorEffect;
    }

    public MakeupRenderer getTiltEffect() {
        if (tiltEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            tiltEffect = new MakeupRenderer(this);
        }
        return tiltEffect;
    }

    public MagnifierRenderer getCropEffect() {
        if (cropEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            cropEffect = new MagnifierRenderer(this);
        }
        return cropEffect;
    }

    public MakeupBrushFilter getGlowEffect() {
        if (glowEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            glowEffect = new MakeupBrushFilter(this);
        }
        return glowEffect;
    }

    // 补建的通道不会写回字段
    @Override
    public EditBackgroundPass getPostPass() {
        // The field is read into a local, so while vignetteEffect is null every call builds and
        // returns a fresh EditBackgroundPass rather than reusing one.
        EditBackgroundPass pass = vignetteEffect;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            pass = new EditBackgroundPass(this);
        }
        return pass;
    }

    public LayerFilter getEmbossEffect() {
        if (embossEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            embossEffect = new LayerFilter(this);
        }
        return embossEffect;
    }

    public SkinTonePass getOverlayEffect() {
        if (overlayEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            overlayEffect = new SkinTonePass(this);
        }
        return overlayEffect;
    }

    public EvenNode getLiftEffect() {
        if (liftEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            liftEffect = new EvenNode(this, true);
        }
        return liftEffect;
    }

    public EyeBeautyFilter getSharpenEffect() {
        if (sharpenEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            sharpenEffect = new EyeBeautyFilter(this, true);
        }
        return sharpenEffect;
    }

    public BodySlimFilter getEdgeEffect() {
        if (edgeEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            edgeEffect = new BodySlimFilter(this);
        }
        return edgeEffect;
    }

    public FaceReshapeFilter getTintEffect() {
        if (tintEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            tintEffect = new FaceReshapeFilter(this);
        }
        return tintEffect;
    }

    public RoundFilterEffect getExposureEffect() {
        if (exposureEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            exposureEffect = new RoundFilterEffect(this);
        }
        return exposureEffect;
    }

    // 补建的通道不会写回字段
    @Override
    public RoundTextureEffect getPrePass() {
        // This local shadows the field. Assigning to it leaves this.viewEffect null, so each call
        // made before createPasses builds another RoundTextureEffect.
        RoundTextureEffect viewEffect = this.viewEffect;
        if (viewEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            viewEffect = new RoundTextureEffect(this);
        }
        return viewEffect;
    }

    public ReshapeFilter getGrainEffect() {
        if (grainEffect == null) {
            Assertions.assertTrueWithMessage(false, "\u4e0d\u5e94\u4e3a\u7a7a");
            grainEffect = new ReshapeFilter(this);
        }
        return grainEffect;
    }
}
