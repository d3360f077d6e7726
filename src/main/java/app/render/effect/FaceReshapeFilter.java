/*
 * Warps faces in a frame according to per-face reshape intensities. onFrameStart pulls the face
 * edit records for timeUs. process then rebuilds intensityStates through resetStates, which fills
 * slots from those records and blends in the makeup effect's face shape params. For each slot that
 * has both a state and a detected face, the reshape engine renders one pass and applyReshape adds
 * a head-shrink mesh pass with landmarkModel; the result feeds the next face. Textures are
 * reference counted with retain and release, and every path of process hands the caller one
 * texture it must release.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.video.FaceEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.detect.cache.DetectUtils;
import app.face.contour.FloatGeometry;
import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.filter2.ShrinkFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.FaceResult;
import app.util.Assertions;
import app.util.FaceArrayUtils;
import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceReshapeFilter extends EditDrawerBase {
    public final EffectPipeline pipeline;

    public app.face.reshape.FaceReshapeFilter reshapeEngine;
    public final List<FaceEditInfo> faceEdits = new ArrayList<>(5);
    /**
     * One slot per face index, sized by DetectUtils.getTargetWidth(). A null slot leaves that face
     * unchanged, and edits whose targetIndex falls past the end are dropped.
     */
    public final ReshapeState[] intensityStates = new ReshapeState[DetectUtils.getTargetWidth()];
    public ShrinkFilter landmarkModel;
    public TextureManager frameBuffers;
    /**
     * Written only inside the GL-thread task posted by setReadyAsync. While it is false,
     * updateStates ignores faceEdits, so only the global shape params fill slots.
     */
    public boolean paramsReady;

    public FaceReshapeFilter(EffectPipeline pipeline) {
        super(pipeline);
        this.pipeline = pipeline;
    }

    public boolean hasFaceEdits() {
        return !faceEdits.isEmpty();
    }

    /**
     * The engine is built and the flag is set in a posted GL task, so the change shows up on a
     * later frame, not when this call returns.
     */
    public void setReadyAsync(boolean ready) {
        postToGlThread(() -> applyReady(ready));
    }

    private void applyReady(boolean ready) {
        if (ready) {
            ensureEngine();
        }
        paramsReady = ready;
    }

    public GlTexture applyReshape(GlTexture input, int w, int h, ReshapeState reshapeState, float[] landmarks) {
        // A shrink-head intensity of 0.5 counts as no change. The input comes back with an extra
        // reference, so the caller releases it like any new output.
        if (GeometryUtil.isEqual(reshapeState.leftIntensities[FaceEnum.RESHAPE_TYPE_SHRINK_HEAD.ordinal()], 0.5f)) {
            return input.retain();
        }

        // The mesh is built from the landmarks, the frame size and the left shrink-head intensity;
        // the template's coordinate and triangle arrays become the model's geometry.
        FaceTemplateData templateData = ShrinkMath.buildTemplate(landmarks, w, h, reshapeState.leftIntensities[FaceEnum.RESHAPE_TYPE_SHRINK_HEAD.ordinal()],
                0, 0);

        landmarkModel.setVertices(templateData.getYCoords());
        landmarkModel.setTexCoords(templateData.getXCoords());
        landmarkModel.setIndices(templateData.getTriangles());
        GlTexture output = frameBuffers.createTextureSized(w, h);
        frameBuffers.bindOutput(output);

        landmarkModel.draw(input.getTextureId(), w, h);
        frameBuffers.unbindFramebuffer();
        return output;
    }

    public final void updateStates() {
        if (!paramsReady) {
            return;
        }
        if (faceEdits.isEmpty()) {
            return;
        }
        for (FaceEditInfo e : faceEdits) {
            int t = e.targetIndex;
            if (t >= intensityStates.length) {
                Assertions.assertTrue(false);
                continue;
            }
            intensityStates[t] = new ReshapeState(e.leftIntensities, e.rightIntensities, e.shapeMode);
        }
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        // Every slot is rebuilt each frame, so a state from the previous frame never carries over.
        resetStates();

        boolean enabled = false;
        for (ReshapeState state : intensityStates) {
            if (state != null) {
                enabled = true;
                break;
            }
        }
        if (!enabled) {
            return input.retain();
        }

        // Also built here because the global shape params can fill slots even while paramsReady is
        // false.
        ensureEngine();
        FaceResult result = getFaceAt(timeUs);
        if (result.faceCount == 0) {
            return input.retain();
        }

        // lastTex holds exactly one reference at a time. Each face's pass produces a new texture,
        // the previous one is released, and the final one is returned to the caller.
        GlTexture lastTex = input.retain();
        float[] face = new float[212];
        float[] rect = new float[4];
        for (int i = 0; i < intensityStates.length; i++) {
            ReshapeState state = intensityStates[i];
            if (state == null) {
                continue;
            }
            // Slots past the detected face count have no landmarks this frame and are skipped.
            if (i >= result.faceCount) {
                continue;
            }

            result.getFace(i, face, rect);
            FaceArrayUtils.toSignedRange(face);
            FaceArrayUtils.toSignedRange(rect);
            reshapeEngine.setFace(face, w, h, state.shapeMode, state.leftIntensities, state.rightIntensities);
            reshapeEngine.setTextureManager(frameBuffers);
            GlTexture tex = reshapeEngine.render(lastTex, w, h, state.leftIntensities, state.rightIntensities);
            lastTex.release();
            // applyReshape returns its own reference, either new or retained, so tex can be
            // released right after. With head shrink at 0.5, the retain keeps the same texture
            // alive.
            lastTex = applyReshape(tex, w, h, state, face);
            tex.release();
        }
        return lastTex;
    }

    @Override
    public void onFrameStart() {
        SegmentPool pool = SegmentPool.getInstance();
        // Refills faceEdits for the current timeUs; updateStates reads this list during process.
        pool.getFaceEditInfo(faceEdits, timeUs);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (reshapeEngine != null) {
            reshapeEngine.release();
            reshapeEngine = null;
        }
        if (landmarkModel != null) {
            landmarkModel.release();
            landmarkModel = null;
        }
    }

    public final void resetStates() {
        // Clears the slots, applies the per-face edits, then merges the global params. Where a
        // global state exists, it absorbs the slot's edit through blendWith and takes the slot;
        // otherwise the per-face edit stays as it is. For example, a global state with no edit at
        // that index is stored unchanged, because blendWith returns early on null.
        Arrays.fill(intensityStates, null);
        updateStates();

        ReshapeState[] globalStates = pipeline.getMakeupEffect().getFaceShapeParams(timeUs);
        Assertions.assertTrue(globalStates.length == intensityStates.length);
        int min = Math.min(globalStates.length, intensityStates.length);
        for (int i = 0; i < min; i++) {
            ReshapeState g = globalStates[i];
            if (g != null) {
                g.blendWith(intensityStates[i]);
                intensityStates[i] = g;
            }
        }
    }

    public final void ensureEngine() {
        // Returns at once once the engine exists. landmarkModel is built only if it is missing,
        // and frameBuffers is fetched again whenever the engine is built.
        if (reshapeEngine != null) {
            return;
        }
        if (landmarkModel == null) {
            landmarkModel = new ShrinkFilter();
        }
        reshapeEngine = new app.face.reshape.FaceReshapeFilter();
        frameBuffers = GlResources.getTextureManager();
    }

    public static class ReshapeState {
        public int shapeMode;
        public final float[] leftIntensities;
        public final float[] rightIntensities;

        public ReshapeState() {
            leftIntensities = FaceReshape.defaultIntensities.clone();
            rightIntensities = FaceReshape.defaultIntensities.clone();
            shapeMode = FaceReshape.defaultShapeMode;
        }

        public ReshapeState(float[] left, float[] right, int shapeMode) {
            this.leftIntensities = left;
            this.rightIntensities = right;
            this.shapeMode = shapeMode;
        }

        public static float lerpUnidirectional(float v0, float v1) {
            return FloatGeometry.lerpFloat(v0, 1, v1);
        }

        /**
         * Treats 0.5 in v1 as neutral. For example, v1 = 0.75 gives bias 0.5 with target 1, v1 =
         * 0.25 gives bias 0.5 with target 0, and v1 = 0.5 gives bias 0 with target 1.
         */
        public static float lerpBidirectional(float v0, float v1) {
            float r;
            if (v1 >= 0.5f) {
                float bias = (v1 * 2f) - 1f;
                r = FloatGeometry.lerpFloat(v0, 1, bias);
            } else {
                float bias = 1f - (v1 * 2f);
                r = FloatGeometry.lerpFloat(v0, 0, bias);
            }
            return r;
        }

        public void blendWith(ReshapeState other) {
            if (other == null) {
                return;
            }
            for (int i = 0; i < leftIntensities.length; i++) {
                // Each index picks its blend rule from FaceReshape.isUnidirectional. This state's
                // arrays are changed in place and other is only read; the loop runs over this
                // state's length.
                if (FaceReshape.isUnidirectional(i)) {
                    leftIntensities[i] = lerpUnidirectional(leftIntensities[i], other.leftIntensities[i]);
                    rightIntensities[i] = lerpUnidirectional(rightIntensities[i], other.rightIntensities[i]);
                } else {
                    leftIntensities[i] = lerpBidirectional(leftIntensities[i], other.leftIntensities[i]);
                    rightIntensities[i] = lerpBidirectional(rightIntensities[i], other.rightIntensities[i]);
                }
            }
            // The other state's shape mode replaces this one outright.
            shapeMode = other.shapeMode;
        }
    }
}
