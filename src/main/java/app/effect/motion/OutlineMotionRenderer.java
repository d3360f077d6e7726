/*
 * Animates segments along the motion's contours. Play time becomes a looping progress, and
 * PathBuilder samples path segments from the contours and params at that progress. The shared
 * ContourCurveFilter draws them into lookup 0 with line width taken from params slot 1. The neon
 * line filter then combines the source, the mask, that layer and the whole param array into lookup
 * 1, which is returned.
 */
package app.effect.motion;

import android.graphics.PointF;

import com.weltetec.xt.effect.bean.EffectMotion;

import app.gpu.motion.ContourCurveFilter;
import app.gpu.motion.ContourNeonLineFilter;
import effect.analysis.PathBuilder;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Two passes: contour curve mask, then neon line blend.
 */
public class OutlineMotionRenderer extends MotionRenderBase {
    public ContourNeonLineFilter outlinePass;

    public OutlineMotionRenderer(EffectPipeline pipeline) {
        super(pipeline);
        outlinePass = new ContourNeonLineFilter();
    }

    @Override
    public int renderFrame(int srcTex, int maskTex, EffectMotion motion, int width, int height) {
        float lineWidth = paramValues[1];
        float p5 = paramValues[5];

        float playSeconds = motion.playTime / 1E06f;
        // The period is in hundredths of a second and depends on params slot 5: p5 = 1 gives 650.
        int period = (int) (650 / p5);
        // The remainder is cut to a whole number before dividing, so progress moves in steps of
        // 1/period; at 8 s with period 650 it is 150/650, about 0.23. Unlike the other motions, it
        // has no lower floor.
        float progress = (int) (playSeconds * 100f % period) / (float) period;

        ArrayList<List<PointF>> paths = new ArrayList<>();
        PathBuilder.samplePathSegments(motion.contours, paramValues, progress, paths);

        // Pass 1: Contour curves
        TextureFramebuffer fb1 = context.getOrCreateLookup(0);
        ContourCurveFilter maskFx = context.getContourCurveFilter();
        bindTarget(width, height, fb1);
        // The color argument is all zeros here.
        maskFx.drawCurves(paths, 1, 1, width, height, lineWidth, new float[]{0, 0, 0, 0});
        finishAndRead(fb1);

        // Pass 2: NeonLine blend
        TextureFramebuffer fb2 = context.getOrCreateLookup(1);
        bindTarget(width, height, fb2);
        // The whole param array is passed on, and srcTex appears twice.
        outlinePass.render(srcTex, maskTex, fb1.getTextureId(), srcTex, paramValues, new float[]{width, height});
        return finishAndRead(fb2);
    }

    @Override
    public void release() {
        super.release();
        if (outlinePass != null) {
            outlinePass.release();
            outlinePass = null;
        }
    }
}
