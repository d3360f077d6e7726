/*
 * Slims faces for the current round in two chained stages. First, each automatic entry builds a
 * triangle mesh from its target face's detected landmarks and warps the frame through
 * app.filter2.ShrinkFilter. Then each manual entry applies a radial displacement through
 * TextureQuadProgram. Every step renders into a new texture and recycles the previous one, so only
 * the final texture reaches the caller. The filters are created by initResources, which both
 * round-id queues run, and freed in onRelease.
 */
package app.filter.round;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundShrinkInfo;

import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.gl.draw.TextureQuadProgram;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;

import java.util.List;

public class ShrinkFilter extends BaseFilter {

    public app.filter2.ShrinkFilter shrinkNative;// 瘦脸滤镜
    public TextureQuadProgram shrinkManual;// 手动调整滤镜
    public TextureManager shrinkTexPool;
    /**
     * A value of -1 means no round; process skips any negative id.
     */
    public int shrinkRoundId = -1;

    public ShrinkFilter(RenderContext renderer) {
        super(renderer);
    }

    public void queueRoundId(final int id) {
        // Both queue methods run setRoundIdSync, so either one creates the filters before storing
        // the id.
        postToWorker(() -> setRoundIdSync(id));
    }

    private void setRoundId(final int id) {
        this.shrinkRoundId = id;
    }

    private void setRoundIdSync(final int id) {
        initResources();
        this.shrinkRoundId = id;
    }

    public void queueSetRoundId(final int id) {
        postToGlThread(() -> setRoundIdSync(id));
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture currentTex = input.retain();
        if (shrinkRoundId < 0) {
            return currentTex;
        }

        RoundShrinkInfo roundShrinkInfo = RoundPool.getInstance().getRoundShrinkInfo(shrinkRoundId);
        if (roundShrinkInfo == null) {
            return currentTex;
        }
        List<RoundShrinkInfo.AutoShrink> autoShrinkList = roundShrinkInfo.getAutoInfos();
        List<RoundShrinkInfo.ManualShrink> manualShrinkList = roundShrinkInfo.getManualInfos();

        // Room for 106 (x, y) pairs, 212 floats, refilled for each target by copyFacePoints;
        // oriRect receives four floats.
        float[] point = new float[106 * 2];
        float[] oriRect = new float[4];
        // 计算需要的数据
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);

        // apply auto data
        for (RoundShrinkInfo.AutoShrink item : autoShrinkList) {
            // Missing detection for the current frame ends the auto stage, but the manual entries
            // still run.
            if (faceData == null) {
                break;
            }
            // Targets whose points cannot be copied are skipped without drawing.
            if (!FaceRectUtils.copyFacePoints(faceData, item.targetIndex, point, oriRect)) {
                continue;
            }
            // Each auto entry gets its own mesh from its target's points, the pass size and the
            // entry's size and offsets, and that mesh is drawn over the previous result.
            FaceTemplateData section = ShrinkMath.buildTemplate(point, width, height, item.size, item.offsetV, item.offsetH);
            // set data
            shrinkNative.setVertices(section.getYCoords());
            shrinkNative.setTexCoords(section.getXCoords());
            shrinkNative.setIndices(section.getTriangles());
            GlTexture tempTex = shrinkTexPool.createTextureSized(width, height);
            shrinkTexPool.bindOutput(tempTex);
            shrinkNative.draw(currentTex.getId(), width, height);
            shrinkTexPool.unbindFramebuffer();
            // Recycling the previous texture keeps exactly one live reference as the chain
            // advances.
            currentTex.recycle();
            currentTex = tempTex;
        }

        // apply manual data
        for (RoundShrinkInfo.ManualShrink item : manualShrinkList) {
            GlTexture tempTex = shrinkTexPool.createTextureSized(width, height);
            shrinkTexPool.bindOutput(tempTex);
            // The offset becomes a length and an angle turned back by a quarter turn: offsets (3,
            // 4) give size 5 and rotation atan2(4, 3) - π/2 ≈ 0.927 - 1.571 = -0.644 rad.
            float reShrinkSize = (float) Math.sqrt(Math.pow(item.offsetH, 2) + Math.pow(item.offsetV, 2));
            float reShrinkRotate = (float) (Math.atan2(item.offsetV, item.offsetH) - Math.PI / 2);
            // Sizes are remapped before the draw: the size argument becomes (1 - size) / 2, so 0.5
            // gives 0.25, and offset length 5 becomes (5 + 1) / 2 = 3.
            shrinkManual.draw(currentTex.getId(), item.center, item.radius
                    , (-item.size + 1) / 2, (reShrinkSize + 1) / 2
                    , reShrinkRotate, 0.7f, new float[]{width, height});
            shrinkTexPool.unbindFramebuffer();
            currentTex.recycle();
            currentTex = tempTex;
        }
        // With both lists empty, this is still the retained input.
        return currentTex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (shrinkNative != null) {
            shrinkNative.release();
            shrinkNative = null;
        }
        if (shrinkManual != null) {
            shrinkManual.releaseProgram();
            shrinkManual = null;
        }
        if (shrinkTexPool != null) {
            shrinkTexPool.releasePool();
            shrinkTexPool = null;
        }
    }

    /**
     * Creates only the missing filters but fetches the texture manager from the renderer again on
     * every call.
     */
    public void initResources() {
        if (shrinkNative == null) {
            shrinkNative = new app.filter2.ShrinkFilter();
        }
        if (shrinkManual == null) {
            shrinkManual = new TextureQuadProgram();
        }
        shrinkTexPool = renderer.getTextureManager();
    }
}
