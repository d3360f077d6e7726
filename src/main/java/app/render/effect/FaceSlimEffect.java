/*
 * Reshapes up to six facial parts for each face that has an edit at timeUs. process gets the face
 * contours; for every StereoEditInfo it copies that face's points, aligns them to the frame, and
 * hands the result to the QuadFilter mesh. Each part with a positive intensity then takes two
 * pooled textures: the part mask from StereoFilter is drawn through the mesh, and StereoFilter
 * blends it over the running result. setEnabled runs initPasses on the GL thread before setting
 * enabled, so the filters exist whenever process gets past its first check.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.StereoEditInfo;

import app.beauty.face2.QuadFilter;
import app.face.contour.FaceAlignUtil;
import app.filter.stereo.StereoFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceSlimEffect extends EditDrawerBase {

    public StereoFilter faceSlimModel;
    public boolean enabled;
    public QuadFilter faceMeshRenderer;
    public TextureManager framebuffer;
    /**
     * Passed to SegmentPool by both hasEditInfo and process for the current timeUs; process uses
     * it only right after its own call.
     */
    public final List<StereoEditInfo> editInfoList = new ArrayList<>(5);

    public FaceSlimEffect(RenderContext renderContext) {
        super(renderContext);
    }

    private void applyEnabled(boolean enabled) {
        initPasses();
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    public boolean hasEditInfo() {
        SegmentPool.getInstance().getStereoEditInfo(editInfoList, timeUs);
        return !editInfoList.isEmpty();
    }

    @Override
    public GlTexture process(GlTexture inputTexture, int width, int height) {
        if (!enabled) {
            return inputTexture.retain();
        }
        SegmentPool.getInstance().getStereoEditInfo(editInfoList, timeUs);
        if (editInfoList.isEmpty()) {
            return inputTexture.retain();
        }
        float[] contours = getFaceContours(timeUs);
        // Returns the input when there are no contours or when their first element is not
        // positive.
        if (contours == null || contours[0] <= 0) {
            return inputTexture.retain();
        }
        // buffer1 always holds the one reference to the running result, starting as the retained
        // input.
        GlTexture buffer1 = inputTexture.retain();
        GlTexture buffer2;
        // Room for 212 floats plus four rect values; both arrays are reused and overwritten by
        // copyFacePoints for each edit.
        float[] landmarks = new float[106 * 2];
        float[] faceRect = new float[4];
        for (StereoEditInfo editInfo : editInfoList) {
            // An edit whose targetIndex cannot be copied from the contours is skipped and leaves
            // the result unchanged.
            if (!FaceRectUtils.copyFacePoints(contours, editInfo.targetIndex, landmarks, faceRect)) {
                continue;
            }

            // Alignment runs once per face, and the mesh buffers it sets serve all six part passes
            // below.
            FaceAlignUtil.AlignResult alignResult = FaceAlignUtil.align(landmarks, faceRect, width, height);
            faceMeshRenderer.setBuffers(alignResult);
            // Mask 0 is drawn onto the face mesh with a Y flip into buffer2, then blended with
            // buffer1 at browIntensity into buffer3. Both inputs are then released and buffer3
            // becomes the running result. A zero or negative intensity skips the part.
            if (editInfo.browIntensity > 0f) {
                int tex = faceSlimModel.getPartMask(0);
                buffer2 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer2);
                faceMeshRenderer.draw(tex, GlUtil.flipYMatrix);
                framebuffer.unbindFramebuffer();

                GlTexture buffer3 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer3);
                faceSlimModel.blend(buffer1.id(), buffer2.id(), editInfo.browIntensity);
                framebuffer.unbindFramebuffer();
                buffer1.release();
                buffer2.release();
                buffer1 = buffer3;
            }

            // The same two-pass step with mask 1; it reads the brow result, so the order of the
            // parts decides what each blend sees.
            if (editInfo.cheekIntensity > 0f) {
                int tex = faceSlimModel.getPartMask(1);
                buffer2 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer2);
                faceMeshRenderer.draw(tex, GlUtil.flipYMatrix);
                framebuffer.unbindFramebuffer();

                GlTexture buffer3 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer3);
                faceSlimModel.blend(buffer1.id(), buffer2.id(), editInfo.cheekIntensity);
                framebuffer.unbindFramebuffer();
                buffer1.release();
                buffer2.release();
                buffer1 = buffer3;
            }

            if (editInfo.foreheadIntensity > 0f) {
                int tex = faceSlimModel.getPartMask(2);
                buffer2 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer2);
                faceMeshRenderer.draw(tex, GlUtil.flipYMatrix);
                framebuffer.unbindFramebuffer();

                GlTexture buffer3 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer3);
                faceSlimModel.blend(buffer1.id(), buffer2.id(), editInfo.foreheadIntensity);
                framebuffer.unbindFramebuffer();
                buffer1.release();
                buffer2.release();
                buffer1 = buffer3;
            }

            if (editInfo.jawIntensity > 0f) {
                int tex = faceSlimModel.getPartMask(3);
                buffer2 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer2);
                faceMeshRenderer.draw(tex, GlUtil.flipYMatrix);
                framebuffer.unbindFramebuffer();

                GlTexture buffer3 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer3);
                faceSlimModel.blend(buffer1.id(), buffer2.id(), editInfo.jawIntensity);
                framebuffer.unbindFramebuffer();
                buffer1.release();
                buffer2.release();
                buffer1 = buffer3;
            }

            if (editInfo.mouthIntensity > 0f) {
                int tex = faceSlimModel.getPartMask(4);
                buffer2 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer2);
                faceMeshRenderer.draw(tex, GlUtil.flipYMatrix);
                framebuffer.unbindFramebuffer();

                GlTexture buffer3 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer3);
                faceSlimModel.blend(buffer1.id(), buffer2.id(), editInfo.mouthIntensity);
                framebuffer.unbindFramebuffer();
                buffer1.release();
                buffer2.release();
                buffer1 = buffer3;
            }

            // Mask 5 is the last part, so its output stands for this face unless a later edit
            // draws over it.
            if (editInfo.noseIntensity > 0f) {
                int tex = faceSlimModel.getPartMask(5);
                buffer2 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer2);
                faceMeshRenderer.draw(tex, GlUtil.flipYMatrix);
                framebuffer.unbindFramebuffer();

                GlTexture buffer3 = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer3);
                faceSlimModel.blend(buffer1.id(), buffer2.id(), editInfo.noseIntensity);
                framebuffer.unbindFramebuffer();
                buffer1.release();
                buffer2.release();
                buffer1 = buffer3;
            }
        }
        // If no part ran, this is still the retained input, so the caller always releases exactly
        // one reference.
        return buffer1;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // faceSlimModel is always created by this effect, so it is always released here; nulling
        // it makes the next initPasses rebuild every pass.
        if (faceSlimModel != null) {
            faceSlimModel.release();
            faceSlimModel = null;
        }
        // A shared QuadFilter belongs to whichever effect registered it and is left alone
        // otherwise.
        if (faceMeshRenderer != null && GlResources.getOwner(faceMeshRenderer) == this) {
            GlResources.unregister(faceMeshRenderer);
            faceMeshRenderer.release();
            faceMeshRenderer = null;
        }
    }

    /**
     * Returns at once while faceSlimModel exists, so faceMeshRenderer and framebuffer are fetched
     * only when it is first created or after onRelease.
     */
    public final void initPasses() {
        if (faceSlimModel != null) {
            return;
        }
        faceSlimModel = new StereoFilter();
        // A QuadFilter shared through GlResources is reused; a new one is built and registered to
        // this effect only when none exists.
        faceMeshRenderer = GlResources.getShared(QuadFilter.class);
        if (faceMeshRenderer == null) {
            faceMeshRenderer = new QuadFilter();
            GlResources.register(faceMeshRenderer, this);
        }
        framebuffer = GlResources.getTexturePool();
    }
}
