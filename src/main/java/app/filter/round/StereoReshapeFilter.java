/*
 * Applies region-limited stereo effects to each person of the round selected by roundIndex. For
 * each person whose face is found in the current detection frame, process fits a face-aligned mesh
 * once. Then, for each region with positive intensity, it warps that region's mask onto the face
 * and runs the stereo effect on the current image through the warped mask. Regions run in a fixed
 * order and each pass reads the previous pass's output, so people and regions build up. The
 * helpers must exist before process runs; setRoundIndexSync creates them on the GL thread and
 * onRelease frees them.
 */
package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStereoInfo;

import app.render.pipeline.RenderContext;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.face2.QuadFilter;
import app.face.contour.FaceAlignUtil;
import app.filter.stereo.StereoFilter;
import app.util.FaceRectUtils;

import java.util.List;

public class StereoReshapeFilter extends BaseFilter {

    /**
     * A value of -1 makes process a pass-through.
     */
    public int roundIndex = -1;
    public QuadFilter faceHelper;
    public StereoFilter reshapeHelper;
    public TextureManager frameHelper;

    public StereoReshapeFilter(RenderContext context) {
        super(context);
    }

    /**
     * Queued on the worker; it only stores the index and does not create the helpers that process
     * uses.
     */
    public void setRoundIndexAsync(int index) {
        postToWorker(() -> handleSetRoundIndex(index));
    }

    /**
     * Creates the helpers on the GL thread before storing the index.
     */
    public void setRoundIndexSync(int index) {
        postToGlThread(() -> ensureHelpersAndSetRoundIndex(index));
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        // Every return hands back a texture this method holds, and each region pass releases the
        // texture it replaces.
        GlTexture current = input.retain();
        if (roundIndex < 0) {
            return current;
        }
        RoundStereoInfo info = RoundPool.getInstance().getRoundStereoInfo(roundIndex);
        if (info == null || info.isEmpty()) {
            return current;
        }
        List<RoundStereoInfo.PersonStereo> persons = info.getPersonInfos();
        float[] facePoints = new float[212];
        float[] faceRect = new float[4];
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        // Also passes the input through when the first value of the face data is not positive.
        if (faceData == null || faceData[0] <= 0f) {
            return current;
        }
        for (RoundStereoInfo.PersonStereo person : persons) {
            // A person whose target index has no face in this frame is skipped.
            boolean hasFace = FaceRectUtils.copyFacePoints(faceData, person.targetIndex,
                    facePoints, faceRect);
            if (!hasFace) {
                continue;
            }
            // The aligned positions, texture coordinates and indices are set once per person and
            // shared by all six mask draws below.
            FaceAlignUtil.AlignResult align = FaceAlignUtil.align(facePoints, faceRect, width, height);
            faceHelper.setPositionCoords(align.positionCoords);
            faceHelper.setTexCoords(align.texCoords);
            faceHelper.setIndices(align.indices);
            // Each region draws its mask (0 brow, 1 cheek, 2 forehead, 3 jaw, 4 mouth, 5 nose)
            // and then applies the stereo effect through that mask.
            if (person.browIntensity > 0f) {
                // Mask index 0; a zero or negative intensity skips the region and keeps current as
                // it is.
                int maskTex = reshapeHelper.getMaskTexture(0);
                // The mask is drawn through the aligned mesh with a Y flip, so it lands on this
                // person's face inside a width by height texture.
                GlTexture warpedMask = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(warpedMask);
                faceHelper.draw(maskTex, GlUtil.flipYMatrix);
                frameHelper.unbindFramebuffer();
                // A separate target is needed because current is sampled by the same draw, and
                // rendering into a texture that is being read is undefined in OpenGL.
                GlTexture next = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(next);
                reshapeHelper.apply(current.getTextureId(), warpedMask.getTextureId(), person.browIntensity);
                frameHelper.unbindFramebuffer();
                // The old image and the mask are released only after the draw; current then moves
                // to the new texture.
                current.release();
                warpedMask.release();
                current = next;
            }
            // Same steps as the brow pass, with mask 1 and the cheek intensity, applied to the
            // brow result.
            if (person.cheekIntensity > 0f) {
                int maskTex = reshapeHelper.getMaskTexture(1);
                GlTexture warpedMask = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(warpedMask);
                faceHelper.draw(maskTex, GlUtil.flipYMatrix);
                frameHelper.unbindFramebuffer();
                GlTexture next = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(next);
                reshapeHelper.apply(current.getTextureId(), warpedMask.getTextureId(), person.cheekIntensity);
                frameHelper.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = next;
            }
            // Mask 2 with the forehead intensity, applied on top of the brow and cheek results.
            if (person.foreheadIntensity > 0f) {
                int maskTex = reshapeHelper.getMaskTexture(2);
                GlTexture warpedMask = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(warpedMask);
                faceHelper.draw(maskTex, GlUtil.flipYMatrix);
                frameHelper.unbindFramebuffer();
                GlTexture next = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(next);
                reshapeHelper.apply(current.getTextureId(), warpedMask.getTextureId(), person.foreheadIntensity);
                frameHelper.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = next;
            }
            // Mask 3 with the jaw intensity, applied to whatever the earlier regions produced.
            if (person.jawIntensity > 0f) {
                int maskTex = reshapeHelper.getMaskTexture(3);
                GlTexture warpedMask = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(warpedMask);
                faceHelper.draw(maskTex, GlUtil.flipYMatrix);
                frameHelper.unbindFramebuffer();
                GlTexture next = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(next);
                reshapeHelper.apply(current.getTextureId(), warpedMask.getTextureId(), person.jawIntensity);
                frameHelper.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = next;
            }
            // Mask 4 with the mouth intensity.
            if (person.mouthIntensity > 0f) {
                int maskTex = reshapeHelper.getMaskTexture(4);
                GlTexture warpedMask = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(warpedMask);
                faceHelper.draw(maskTex, GlUtil.flipYMatrix);
                frameHelper.unbindFramebuffer();
                GlTexture next = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(next);
                reshapeHelper.apply(current.getTextureId(), warpedMask.getTextureId(), person.mouthIntensity);
                frameHelper.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = next;
            }
            // Mask 5 with the nose intensity; its output is what the next person's passes start
            // from.
            if (person.noseIntensity > 0f) {
                int maskTex = reshapeHelper.getMaskTexture(5);
                GlTexture warpedMask = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(warpedMask);
                faceHelper.draw(maskTex, GlUtil.flipYMatrix);
                frameHelper.unbindFramebuffer();
                GlTexture next = frameHelper.createTextureSized(width, height);
                frameHelper.bindOutput(next);
                reshapeHelper.apply(current.getTextureId(), warpedMask.getTextureId(), person.noseIntensity);
                frameHelper.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = next;
            }
        }
        // If no person had a face in this frame, this is still the retained input.
        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (reshapeHelper != null) {
            reshapeHelper.release();
            reshapeHelper = null;
        }
        if (faceHelper != null) {
            faceHelper.release();
            faceHelper = null;
        }
        // Releases the pool of the manager fetched in ensureHelpers; the field is set to null and
        // the next ensureHelpers call fetches it again.
        if (frameHelper != null) {
            frameHelper.releasePool();
            frameHelper = null;
        }
    }

    public final void ensureHelpers() {
        if (reshapeHelper == null) {
            reshapeHelper = new StereoFilter();
        }
        if (faceHelper == null) {
            faceHelper = new QuadFilter();
        }
        // The manager is fetched again on every call, not only when null.
        frameHelper = GlResources.getTextureManager();
    }

    /**
     * Used by the worker-thread setter.
     */
    private void handleSetRoundIndex(int index) {
        roundIndex = index;
    }

    private void ensureHelpersAndSetRoundIndex(int index) {
        ensureHelpers();
        roundIndex = index;
    }
}
