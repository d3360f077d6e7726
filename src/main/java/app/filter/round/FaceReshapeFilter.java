/*
 * Applies per-person face reshaping for the round selected by faceIndex. process looks up that
 * round's people in the shared RoundPool and takes each person's landmarks from the current
 * detection frame. It then runs the reshape helper, then the head shrink, then copies the result
 * into a fresh texture. Each person's pass starts from the previous person's output, so effects
 * build up in list order. The helpers must exist before process runs: the index setters create
 * them on the worker or GL thread, and onRelease frees them.
 */
package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.image.RoundFaceInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.render.pipeline.RenderContext;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.filter2.ShrinkFilter;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;

import java.util.List;

public class FaceReshapeFilter extends BaseFilter {

    /**
     * A value of -1 disables the filter: process returns the input unchanged while the index is
     * negative.
     */
    public int faceIndex = -1;
    public TextureManager frameHelper;
    public app.face.reshape.FaceReshapeFilter faceShapeHelper;
    public ShowFilter faceWarpHelper;
    public ShrinkFilter faceParamHelper;

    public FaceReshapeFilter(RenderContext context) {
        super(context);
    }

    /**
     * This records the index on the worker and creates the helpers that process uses without
     * null checks.
     */
    public void setFaceIndexAsync(int index) {
        postToWorker(() -> ensureHelpersAndSetFaceIndex(index));
    }

    /**
     * Does the same as the async setter, but queued on the GL thread.
     */
    public void setFaceIndexSync(int index) {
        postToGlThread(() -> ensureHelpersAndSetFaceIndex(index));
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        // Every exit returns a texture this method holds: early returns give back the retained
        // input, and the loop releases each texture it replaces.
        GlTexture current = input.retain();
        if (faceIndex < 0) {
            return current;
        }
        RoundFaceInfo info = RoundPool.getInstance().getRoundFaceInfo(faceIndex);
        if (info == null || info.personInfos.isEmpty()) {
            return current;
        }
        List<RoundFaceInfo.PersonFace> persons = info.getPersonInfos();
        // Buffers filled by copyFacePoints and reused for every person.
        float[] facePoints = new float[212];
        float[] faceRect = new float[4];
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        if (faceData == null) {
            return current;
        }
        for (RoundFaceInfo.PersonFace person : persons) {
            // A person whose target index has no face in the current detection frame is skipped
            // and leaves current untouched.
            boolean hasFace = FaceRectUtils.copyFacePoints(faceData, person.targetIndex, facePoints, faceRect);
            if (!hasFace) {
                continue;
            }
            faceShapeHelper.setFace(facePoints, width, height, person.shapeMode,
                    person.leftIntensities, person.rightIntensities);
            faceShapeHelper.setTextureManager(frameHelper);
            GlTexture reshaped = faceShapeHelper.render(current, width, height,
                    person.leftIntensities, person.rightIntensities);
            // The input of this person's pass is released only after the reshape has produced a
            // new texture from it.
            current.release();
            GlTexture headShrinked = applyHeadShrink(reshaped, width, height, person, facePoints);
            reshaped.release();
            // Redraws the head-shrunk result into a new manager texture of width by height, so
            // current comes from the manager when the next person starts and the intermediate can
            // be released.
            current = frameHelper.createTextureSized(width, height);
            frameHelper.bindOutput(current);
            faceWarpHelper.draw(headShrinked.getTextureId(), null, null);
            frameHelper.unbindFramebuffer();
            headShrinked.release();
        }
        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (faceShapeHelper != null) {
            faceShapeHelper.release();
            faceShapeHelper = null;
        }
        if (faceWarpHelper != null) {
            faceWarpHelper.release();
            faceWarpHelper = null;
        }
        if (faceParamHelper != null) {
            faceParamHelper.release();
            faceParamHelper = null;
        }
        // The manager comes from GlResources in ensureHelpers; its pool is released here and the
        // next ensureHelpers call fetches it again.
        if (frameHelper != null) {
            frameHelper.releasePool();
            frameHelper = null;
        }
    }

    public final void ensureHelpers() {
        if (faceShapeHelper == null) {
            faceShapeHelper = new app.face.reshape.FaceReshapeFilter();
        }
        if (faceWarpHelper == null) {
            faceWarpHelper = new ShowFilter();
        }
        if (faceParamHelper == null) {
            faceParamHelper = new ShrinkFilter();
        }
        // Unlike the helpers, the manager is fetched again on every call, not only when null.
        frameHelper = GlResources.getTextureManager();
    }

    private void handleSetFaceIndex(int index) {
        faceIndex = index;
    }

    private void ensureHelpersAndSetFaceIndex(int index) {
        ensureHelpers();
        faceIndex = index;
    }

    // A shrink-head intensity of 0.5 is neutral; otherwise it is mapped to [-1, 1].
    public GlTexture applyHeadShrink(GlTexture input, int width, int height, RoundFaceInfo.PersonFace person, float[] facePoints) {
        // A neutral value skips drawing and returns a retained input, so the caller can release
        // the result in both cases.
        if (GeometryUtil.isEqual(person.leftIntensities[FaceEnum.RESHAPE_TYPE_SHRINK_HEAD.ordinal()], 0.5f)) {
            return input.retain();
        }
        float value = person.leftIntensities[FaceEnum.RESHAPE_TYPE_SHRINK_HEAD.ordinal()];
        // For example, 0.8 gives 2 * (0.8 - 0.5) = 0.6 and 0.2 gives -0.6.
        FaceTemplateData templateData = ShrinkMath.buildTemplate(facePoints, width, height, 2f * (value - 0.5f), 0f, 0f);
        faceParamHelper.setVertices(templateData.getYCoords());
        faceParamHelper.setTexCoords(templateData.getXCoords());
        faceParamHelper.setIndices(templateData.getTriangles());
        // The output is not released here; the caller owns it.
        GlTexture output = frameHelper.createTextureSized(width, height);
        frameHelper.bindOutput(output);
        faceParamHelper.draw(input.getTextureId(), width, height);
        frameHelper.unbindFramebuffer();
        return output;
    }
}
