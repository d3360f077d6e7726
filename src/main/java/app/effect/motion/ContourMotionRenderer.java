/*
 * Draws two animated sets of wave curves and combines them with the source in a neon blend. Play
 * time in microseconds becomes seconds, then a looping alpha that PathBuilder uses with the motion
 * rect and params to fill two path lists. The shared ContourCurveFilter draws set A into lookup 0
 * and set B into lookup 1. The neon filter then reads both layers with the source, the mask and
 * the first material, and writes into lookup 2. paramValues and at least one texture must be
 * loaded, which renderWithMotion checks first.
 */
package app.effect.motion;

import android.graphics.PointF;

import com.weltetec.xt.effect.bean.EffectMotion;

import app.gpu.motion.ContourCurveFilter;
import app.gpu.motion.NeonBlendFilter;
import effect.analysis.PathBuilder;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Three passes: two curve layers, then neon blend.
 */
public class ContourMotionRenderer extends MotionRenderBase {
    public NeonBlendFilter contourPass;

    public ContourMotionRenderer(EffectPipeline pipeline) {
        super(pipeline);
        contourPass = new NeonBlendFilter();
    }

    @Override
    public int renderFrame(int srcTex, int maskTex, EffectMotion motion, int width, int height) {
        float p0 = paramValues[0];
        float lineWidth = paramValues[1];
        float c1r = paramValues[5], c1g = paramValues[6];
        float c2r = paramValues[7], c2g = paramValues[8];
        float p9 = paramValues[9];

        float playSeconds = motion.playTime / 1E06f;
        // Period is counted in hundredths of a second: p0 = 2 gives 200, so at 1.5 s alpha is 150
        // % 200 / 200 = 0.75.
        int period = (int) (400 / p0);
        // The 0.01 floor keeps alpha above zero at the start of each cycle.
        float alpha = Math.max(playSeconds * 100f % period / (float) period, 0.01f);

        ArrayList<List<PointF>> pathsA = new ArrayList<>();
        ArrayList<List<PointF>> pathsB = new ArrayList<>();
        PathBuilder.buildWavePaths(motion.rect, alpha, paramValues, pathsA, pathsB);

        ContourCurveFilter maskFx = context.getContourCurveFilter();

        // Pass 1: Curve A
        TextureFramebuffer fb1 = context.getOrCreateLookup(0);
        bindTarget(width, height, fb1);
        // Set A uses red and green from params 5 and 6, with blue 1.
        maskFx.drawCurves(pathsA, 1, 1, width, height, lineWidth, new float[]{c1r, c1g, 1f, 1f});
        finishAndRead(fb1);

        // Pass 2: Curve B
        TextureFramebuffer fb2 = context.getOrCreateLookup(1);
        bindTarget(width, height, fb2);
        // Set B uses params 7 and 8, with a fixed blue of 0.9.
        maskFx.drawCurves(pathsB, 1, 1, width, height, lineWidth, new float[]{c2r, c2g, 0.9f, 1f});
        finishAndRead(fb2);

        // Pass 3: Neon blend
        TextureFramebuffer fb3 = context.getOrCreateLookup(2);
        bindTarget(width, height, fb3);
        // Both layer textures are read here after their passes were restored; srcTex is passed
        // twice, once in third place and once in sixth.
        contourPass.render(fb1.getTextureId(), fb2.getTextureId(), srcTex, maskTex, textureIds.get(0), srcTex, lineWidth, new float[]{width, height}, p9);
        return finishAndRead(fb3);
    }

    @Override
    public void release() {
        super.release();
        if (contourPass != null) {
            contourPass.release();
            contourPass = null;
        }
    }
}
