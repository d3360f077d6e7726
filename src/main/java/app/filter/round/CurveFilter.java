/*
 * Applies a tone-curve adjustment to a frame texture. It reads the master, red, green and blue
 * curves for the current round id from RoundPool and renders the input through CurveToneFilter
 * into a new texture. A negative round id, a missing round or an unused curve adjustment returns
 * the retained input unchanged. curveNative is only created in onInit, so onInit has to run before
 * process reaches the curve drawing.
 */
package app.filter.round;

import com.weltetec.xt.model.image.CurveValueForEdit;
import com.weltetec.xt.model.image.RoundCurveToneInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.filter2.curve.CurveToneFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

public class CurveFilter extends BaseFilter {

    public CurveToneFilter curveNative;// 曲线调整滤镜
    /**
     * A value of -1 means no round; process skips any negative id.
     */
    public int curveRoundId = -1;

    public final TextureManager curveTexPool;

    public CurveFilter(RenderContext renderer) {
        super(renderer);
        curveTexPool = renderer.getTextureManager();
    }

    /**
     * Only stores the id through postToWorker and does not create curveNative, unlike
     * queueSetRoundId.
     */
    public void queueRoundId(final int id) {
        postToWorker(() -> setRoundId(id));
    }

    private void setRoundId(final int id) {
        this.curveRoundId = id;
    }

    private void setRoundIdSync(final int id) {
        onInit();
        this.curveRoundId = id;
    }

    /**
     * Posts to the GL queue, where onInit creates curveNative before the id is stored, so a later
     * process call has a filter to draw with.
     */
    public void queueSetRoundId(final int id) {
        postToGlThread(() -> setRoundIdSync(id));
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        // Retained first so every return path hands back a reference the caller owns, including
        // the early pass-through returns.
        GlTexture currentTex = input.retain();
        if (curveRoundId < 0) {
            return currentTex;
        }
        RoundCurveToneInfo roundCurveToneInfo = RoundPool.getInstance().getRoundCurveToneInfo(curveRoundId);
        if (roundCurveToneInfo == null || !roundCurveToneInfo.isCurveAdjustUsed()) {
            return currentTex;
        }
        CurveValueForEdit curve = roundCurveToneInfo.curveValueForEdit;

        // All four curves are re-sent on every call from the round's current edit values.
        curveNative.setMasterCurve(curve.getRgbValue().getAllPoints());
        curveNative.setRedCurve(curve.getRedValue().getAllPoints());
        curveNative.setGreenCurve(curve.getGreenValue().getAllPoints());
        curveNative.setBlueCurve(curve.getBlueValue().getAllPoints());

        // Renders into a fresh texture, then recycles the retained input so that only tempTex, now
        // owned by the caller, survives.
        GlTexture tempTex = curveTexPool.createTextureSized(width, height);
        curveTexPool.bindOutput(tempTex);
        curveNative.applyTone(currentTex.getId());
        curveTexPool.unbindFramebuffer();
        currentTex.recycle();
        return tempTex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (curveNative != null) {
            curveNative.release();
            curveNative = null;
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        if (curveNative == null) {
            curveNative = new CurveToneFilter();
        }
    }
}
