/*
 * Builds the camera's render chain and exposes its passes. createPasses registers each pass with
 * addPass in a fixed sequence, from texture input through detection, beauty and face work,
 * filtering and capture to framing and the cache pass. applyRotation stores the rotation in the
 * shared passState and starts a frame at the rotated size. The getters all follow one pattern,
 * returning the stored field and asserting when it is null.
 */
package app.camera.drawer;

import app.render.pipeline.BaseRenderer;
import app.prefs.DebugConfig;
import app.util.Assertions;

/**
 * 记录各种处理操作的 Pass 执行顺序
 */
public abstract class PassHost extends BaseRenderer {
    public TexturePass texturePass;
    public DetectPass detectPass;
    public BaseChainPass baseChainPass;
    public EffectPass effectPass;
    public BeautyFilter beautyFilter;
    public FaceRetouchPass faceRetouchPass;
    public GroupKeyPass groupKeyPass;
    public ShrinkHeadPass shrinkHeadPass;
    public ToneFilter toneFilter;
    public EffectPass.ChainedPass chainedPass;
    public CapturePass capturePass;
    public FrameFilter frameFilter;
    public FilterPass filterPass;
    /**
     * Final and shared; applyRotation writes the rotation here before calling renderFrame.
     */
    public final RotationMatrix passState = new RotationMatrix();
    public CachePass cachePass;

    @Override
    public void createPasses() {
        addPass(texturePass = new TexturePass(this));
        addPass(detectPass = new DetectPass(this));
        // DebugPass is added right after detection only when logging is on, and no field keeps it,
        // so no getter returns it.
        if (DebugConfig.isLogEnabled()) {
            addPass(new DebugPass(this));
        }
        addPass(baseChainPass = new BaseChainPass(this));
        addPass(effectPass = new EffectPass(this));
        addPass(beautyFilter = new BeautyFilter(this));
        addPass(faceRetouchPass = new FaceRetouchPass(this));
        addPass(shrinkHeadPass = new ShrinkHeadPass(this));
        addPass(groupKeyPass = new GroupKeyPass(this));
        addPass(filterPass = new FilterPass(this));
        addPass(toneFilter = new ToneFilter(this));

        // An inner-class instance bound to effectPass, so it can only be created after effectPass
        // is assigned.
        addPass(chainedPass = effectPass.new ChainedPass(this));

        addPass(capturePass = new CapturePass(this));
        addPass(frameFilter = new FrameFilter(this));
        addPass(cachePass = new CachePass(this));
    }

    /**
     * Odd quarter turns swap the size before rendering, e.g. 1920x1080 at 90 degrees renders as
     * 1080x1920; 0 and 180 keep it.
     */
    public void applyRotation(int width, int height, int rotation) {
        if (rotation % 180 != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        passState.setRotation(rotation);
        super.renderFrame(width, height);
    }

    // A missing pass is reported and replaced by a fresh, unregistered instance
    public BeautyFilter getBeautyFilter() {
        BeautyFilter pass = beautyFilter;
        if (pass == null) {
            // The field is null here only if createPasses has not assigned it or it was cleared
            // from outside, since it is public.
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new BeautyFilter(this);
        }
        return pass;
    }

    public GroupKeyPass getGroupKeyPass() {
        GroupKeyPass pass = groupKeyPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new GroupKeyPass(this);
        }
        return pass;
    }

    public BaseChainPass getBaseChainPass() {
        BaseChainPass pass = baseChainPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new BaseChainPass(this);
        }
        return pass;
    }

    public DetectPass getDetectPass() {
        DetectPass pass = detectPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new DetectPass(this);
        }
        return pass;
    }

    @Override
    public CapturePass getPostPass() {
        CapturePass pass = capturePass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new CapturePass(this);
        }
        return pass;
    }

    public EffectPass getEffectPass() {
        EffectPass pass = effectPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new EffectPass(this);
        }
        return pass;
    }

    public FaceRetouchPass getFaceRetouchPass() {
        FaceRetouchPass pass = faceRetouchPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new FaceRetouchPass(this);
        }
        return pass;
    }

    public FilterPass getFilterPass() {
        FilterPass pass = filterPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new FilterPass(this);
        }
        return pass;
    }

    @Override
    public TexturePass getPrePass() {
        TexturePass pass = texturePass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new TexturePass(this);
        }
        return pass;
    }

    public CachePass getCachePass() {
        CachePass pass = cachePass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            // The fallback is never stored, so each call while the field is null builds another
            // CachePass, whose constructor runs onInit and acquires GL resources.
            pass = new CachePass(this);
        }
        return pass;
    }

    public ShrinkHeadPass getShrinkHeadPass() {
        ShrinkHeadPass pass = shrinkHeadPass;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new ShrinkHeadPass(this);
        }
        return pass;
    }

    public ToneFilter getToneFilter() {
        ToneFilter pass = toneFilter;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new ToneFilter(this);
        }
        return pass;
    }

    public RotationMatrix getPassState() {
        return passState;
    }

    public FrameFilter getFrameFilter() {
        FrameFilter pass = frameFilter;
        if (pass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            pass = new FrameFilter(this);
        }
        return pass;
    }
}
