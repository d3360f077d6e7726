/*
 * Render pass that reshapes the body in each frame: it enlarges breasts and reshapes the neck and
 * shoulders. The per-round settings come from RoundPool and the body keypoints come from
 * DetectData. process runs applyBoob and then applyNeck. Each stage returns a texture its caller
 * owns and releases the one it received, so reference counts stay balanced. setRoundId applies the
 * id on the GL thread only after initResources has built the renderers and fetched the framebuffer
 * pool. While roundId is -1 the pass just hands back a retained input.
 */
package app.filter.round;

import app.gl.GlResources;
import app.filter.bodyshape.BodyShapeRenderer;
import app.filter2.MeshWarper;
import app.filter2.ShrinkFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundBoobInfo;
import com.weltetec.xt.model.image.RoundNeckInfo;
import com.weltetec.xt.model.image.RoundPool;

import java.util.List;

/**
 * 胸部和脖子
 */
public class BodyShapeFilter extends RenderPass {

    /**
     * Index of the active round in RoundPool. -1 means no round and makes process return the input
     * unchanged, and onRelease puts it back to -1.
     */
    public int roundId = -1;

    public BodyShapeRenderer warper;
    public ShrinkFilter meshRenderer;
    public TextureManager bufferPool;

    public BodyShapeFilter(RenderContext context) {
        super(context);
    }

    /**
     * Creating resources before storing the id means any id that process can see already has a
     * warper, a mesh renderer and a pool behind it.
     */
    private void applyRoundId(int id) {
        initResources();
        this.roundId = id;
    }

    public void setRoundId(int roundId) {
        postToGlThread(() -> {
            applyRoundId(roundId);
        });
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        // Retained so this method can release its own reference and return one to the caller on
        // every path, including the early return.
        GlTexture output = input.retain();
        if (roundId < 0) {
            return output;
        }

        GlTexture afterBoob = applyBoob(output, w, h);
        // Each stage holds its own reference to its result, so output and then afterBoob are
        // dropped once the next stage has produced its texture.
        output.release();
        GlTexture afterNeck = applyNeck(afterBoob, w, h);
        afterBoob.release();
        return afterNeck;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Resetting the id makes process skip both stages, which would otherwise use the renderers
        // and pool that are nulled below.
        roundId = -1;
        if (warper != null) {
            warper.release();
            warper = null;
        }
        if (meshRenderer != null) {
            meshRenderer.release();
            meshRenderer = null;
        }
        if (bufferPool != null) {
            bufferPool.releasePool();
            bufferPool = null;
        }
    }

    /**
     * 大胸
     */
    public final GlTexture applyBoob(GlTexture input, int w, int h) {
        GlTexture result = input.retain();
        RoundBoobInfo roundBoobInfo = RoundPool.getInstance().getRoundBoobInfo(roundId);
        if (roundBoobInfo != null && !roundBoobInfo.isInfosEmpty()) {
            boolean canBoob = true;
            // bodyData[0] is read as the number of detected bodies and the rest of the array as
            // their packed keypoints. A missing array or a count of zero or less skips the
            // automatic warps but not the manual mesh below.
            float[] bodyData = DetectData.bodyData.get(DetectData.currentIndex);
            if (bodyData == null || !(bodyData[0] > 0)) {
                canBoob = false;
            }
            if (canBoob) {
                int nums = (int) bodyData[0];

                float[] points = new float[bodyData.length - 1];
                System.arraycopy(bodyData, 1, points, 0, points.length);
                List<RoundBoobInfo.AutoBoob> autoBoobInfos = roundBoobInfo.getAutoBoobInfo();
                for (int i = 0; i < autoBoobInfos.size(); i++) {
                    RoundBoobInfo.AutoBoob autoBoobInfo = autoBoobInfos.get(i);
                    // Entries aimed at a body that was not detected, or whose intensity is within
                    // 1e-5 of zero, are skipped. Example: with bodyData[0] = 2, targets 0 and 1
                    // are warped and target 2 is ignored, and an intensity of 0.000005 counts as
                    // zero.
                    if (autoBoobInfo.targetIndex >= nums || Math.abs(autoBoobInfo.intensity - 0) < 1e-5f) {
                        continue;
                    }

                    // Params are reset for each entry so scales from the previous body do not
                    // carry over. Each warp draws from the previous result, so several bodies
                    // accumulate in one texture.
                    warper.resetParams();
                    warper.setSize(w, h);
                    warper.setBreastScale(autoBoobInfo.intensity);
                    warper.updateFromPoints(points, autoBoobInfo.targetIndex);
                    GlTexture warped = bufferPool.createTextureSized(w, h);
                    bufferPool.bindOutput(warped);
                    warper.draw(result.id());
                    bufferPool.unbindFramebuffer();
                    // The previous texture is released only after it has been drawn into the new
                    // pooled target.
                    result.release();
                    result = warped;
                }
            }

            RoundBoobInfo.ManualBoob manualBoob = roundBoobInfo.manualBoob;
            if (manualBoob != null) {
                // The manual mesh runs when its intensity is non-zero or it is marked self-use. It
                // also needs both the round's vertices and the shared triangle texture coordinates
                // to exist.
                boolean useManual = Math.abs(manualBoob.intensity - 0) > 1e-5f || roundBoobInfo.manualBoob.isSelfUse();
                if (useManual && roundBoobInfo.getVertices() != null && MeshWarper.triangleVertices != null) {
                    meshRenderer.setVertices(MeshWarper.buildVertices(roundBoobInfo.getVertices()));
                    meshRenderer.setTexCoords(MeshWarper.triangleVertices);
                    GlTexture warped = bufferPool.createTextureSized(w, h);
                    bufferPool.bindOutput(warped);
                    meshRenderer.draw(result.id(), w, h);
                    bufferPool.unbindFramebuffer();
                    result.release();
                    result = warped;
                }
            }

        }
        return result;
    }

    public final void initResources() {
        if (warper == null) {
            warper = new BodyShapeRenderer(minFilter);
        }
        if (meshRenderer == null) {
            meshRenderer = new ShrinkFilter();
        }
        // The pool is fetched again on every call, while the two renderers are built once and kept
        // until onRelease.
        bufferPool = GlResources.getFramebufferPool();
    }

    /**
     * 脖子
     */
    public final GlTexture applyNeck(GlTexture input, int w, int h) {
        GlTexture result = input.retain();
        RoundNeckInfo roundNeckInfo = RoundPool.getInstance().getRoundNeckInfo(roundId);
        if (roundNeckInfo != null && !roundNeckInfo.isInfosEmpty()) {
            boolean canNeck = true;
            float[] bodyData = DetectData.bodyData.get(DetectData.currentIndex);
            if (bodyData == null || !(bodyData[0] > 0)) {
                canNeck = false;
            }
            if (canNeck) {
                int nums = (int) bodyData[0];

                float[] points = new float[bodyData.length - 1];
                System.arraycopy(bodyData, 1, points, 0, points.length);
                List<RoundNeckInfo.AutoNeck> autoNeckInfos = roundNeckInfo.getAutoNeckInfo();
                for (int i = 0; i < autoNeckInfos.size(); i++) {
                    RoundNeckInfo.AutoNeck autoNeckInfo = autoNeckInfos.get(i);
                    // adjusted() decides whether this neck entry changes anything; unadjusted
                    // entries and undetected bodies are skipped.
                    if (autoNeckInfo.targetIndex >= nums || !autoNeckInfo.adjusted()) {
                        continue;
                    }

                    warper.resetParams();
                    warper.setSize(w, h);
                    // intensity is read as three values in order: neck, shoulder and
                    // shoulder-angle scale. The array therefore needs at least three entries.
                    warper.setNeckScale(autoNeckInfo.intensity[0]);
                    warper.setShoulderScale(autoNeckInfo.intensity[1]);
                    warper.setAngleShoulderScale(autoNeckInfo.intensity[2]);
                    warper.updateFromPoints(points, autoNeckInfo.targetIndex);
                    GlTexture warped = bufferPool.createTextureSized(w, h);
                    bufferPool.bindOutput(warped);
                    warper.draw(result.id());
                    bufferPool.unbindFramebuffer();
                    result.release();
                    result = warped;
                }
            }
        }
        return result;
    }
}
