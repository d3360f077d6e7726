/*
 * Applies side-face reshaping to each person listed for the current round. applyAll gathers the
 * round's person list and the frame's face data, and passes each person to applyPerson.
 * applyPerson copies that person's landmark points and hands them to FaceReshaper together with
 * the texture manager. Each step retains its input and recycles the previous texture, so the
 * caller receives a single reference. FaceReshaper and the pool are created by initNative, which
 * only queueSetRoundId runs; queueRoundId just stores the id.
 */
package app.filter.round;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSideFaceInfo;

import app.face.shape.FaceReshaper;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;

import java.util.List;

public class SideFaceFilter extends BaseFilter {

    public FaceReshaper sideFaceNative;// 侧脸滤镜
    public TextureManager sideFaceTexPool;
    /**
     * A value of -1 means no round; applyAll skips any negative id.
     */
    public int sideFaceRoundId = -1;

    public SideFaceFilter(RenderContext renderer) {
        super(renderer);
    }

    public void queueRoundId(final int id) {
        // Stores the id through the worker queue without creating FaceReshaper or the pool.
        postToWorker(() -> setRoundId(id));
    }

    private void setRoundId(final int id) {
        this.sideFaceRoundId = id;
    }

    private void setRoundIdSync(final int id) {
        initNative();
        this.sideFaceRoundId = id;
    }

    public void queueSetRoundId(final int id) {
        // On the GL queue, initNative creates FaceReshaper and the pool before the id is stored.
        postToGlThread(() -> setRoundIdSync(id));
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        // The width and height are not passed on; applyAll works only from the texture and the
        // face data.
        return applyAll(input);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (sideFaceNative != null) {
            sideFaceNative.release();
            sideFaceNative = null;
        }
        if (sideFaceTexPool != null) {
            sideFaceTexPool.releasePool();
            sideFaceTexPool = null;
        }
    }

    public final GlTexture applyAll(GlTexture input) {
        // Retained so that every early return hands back a reference the caller owns.
        GlTexture currentTex = input.retain();
        if (sideFaceRoundId < 0) {
            return currentTex;
        }
        RoundSideFaceInfo roundSideFaceInfo = RoundPool.getInstance().getRoundSideFaceInfo(sideFaceRoundId);
        if (roundSideFaceInfo == null) {
            return currentTex;
        }
        List<RoundSideFaceInfo.PersonSideFaceInfo> infoList = roundSideFaceInfo.getPersonInfos();
        // An empty person list returns the input unchanged.
        if (infoList.isEmpty()) {
            return currentTex;
        }
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        // Missing or zero-length detection data for the current frame skips every person.
        if (faceData == null || faceData.length <= 0) {
            return currentTex;
        }
        for (RoundSideFaceInfo.PersonSideFaceInfo info : infoList) {
            // applyPerson retains its own input, so recycling here releases only this loop's
            // reference.
            GlTexture tempTex = applyPerson(currentTex, faceData, info);
            currentTex.recycle();
            currentTex = tempTex;
        }
        return currentTex;
    }

    public final GlTexture applyPerson(GlTexture input, float[] faceData, RoundSideFaceInfo.PersonSideFaceInfo personSideFaceInfo) {
        GlTexture currentTex = input.retain();
        // A null or non-adjusted person returns the extra reference, which applyAll then balances
        // with its recycle.
        if (personSideFaceInfo == null || !personSideFaceInfo.isAdjust()) {
            return currentTex;
        }

        // Room for 106 (x, y) pairs; copyFacePoints fills them and four rect floats for the target
        // index.
        float[] point = new float[106 * 2];
        float[] oriRect = new float[4];
        int targetIndex = personSideFaceInfo.targetIndex;
        // A person whose points cannot be copied is left unchanged.
        if (!FaceRectUtils.copyFacePoints(faceData, targetIndex, point, oriRect)) {
            return currentTex;
        }

        // The reshaped texture replaces the input, and the retained input is recycled after the
        // call.
        GlTexture tempTex = sideFaceNative.reshapeFace(sideFaceTexPool, currentTex, point, oriRect, personSideFaceInfo, targetIndex);
        currentTex.recycle();
        return tempTex;
    }

    public final void initTexPool() {
        // Unlike the other filters' init methods, this one fetches the manager only once, while
        // the field is null.
        if (sideFaceTexPool == null) {
            sideFaceTexPool = renderer.getTextureManager();
        }
    }

    public final void initNative() {
        if (sideFaceNative == null) {
            sideFaceNative = new FaceReshaper();
        }
        initTexPool();
    }
}
