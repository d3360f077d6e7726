/*
 * Draws a pulsing stroke from the source's edges. Pass 1 runs the Sobel edge filter on the source
 * into lookup 0, with params slot 0 as its extra value. Pass 2 runs the stroke filter on the
 * source, mask, edge layer and first material into lookup 1, using a looping alpha derived from
 * play time and params slot 9.
 */
package app.effect.motion;

import com.weltetec.xt.effect.bean.EffectMotion;

import app.gpu.motion.ContourStrokeFilter;
import app.gpu.motion.SobelEdgeFilter;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

/**
 * Two passes: edge pass, then stroke blend with the first material.
 */
public class PulseMotionRenderer extends MotionRenderBase {
    public SobelEdgeFilter edgePass;
    public ContourStrokeFilter strokePass;

    public PulseMotionRenderer(EffectPipeline pipeline) {
        super(pipeline);
        edgePass = new SobelEdgeFilter();
        strokePass = new ContourStrokeFilter();
    }

    @Override
    public int renderFrame(int srcTex, int maskTex, EffectMotion motion, int width, int height) {
        float cycle = paramValues[0];
        float p9 = paramValues[9];
        // The interval is in hundredths of a second and shrinks as p9 grows: 0 gives 300, 0.5
        // gives 200 and 1 gives 100.
        int interval = (int) ((1.0f - p9) * 200 + 100);

        float timeInCycle = motion.playTime / 1E06f * 100f;
        // At 2.5 s with interval 200, alpha is 250 % 200 / 200 = 0.25; the 0.03 floor keeps it
        // above zero at each restart.
        float alpha = Math.max(timeInCycle % interval / (float) interval, 0.03f);

        // Pass 1: Edge pass
        TextureFramebuffer fb1 = context.getOrCreateLookup(0);
        bindTarget(width, height, fb1);
        edgePass.render(srcTex, cycle, width, height);
        finishAndRead(fb1);

        // Pass 2: Stroke blend
        TextureFramebuffer fb2 = context.getOrCreateLookup(1);
        bindTarget(width, height, fb2);
        // Needs at least one loaded material texture, and reads the edge layer after lookup 0 is
        // restored.
        strokePass.render(srcTex, maskTex, fb1.getTextureId(), textureIds.get(0), srcTex, paramValues, alpha, width, height);
        return finishAndRead(fb2);
    }

    @Override
    public void release() {
        super.release();
        if (edgePass != null) {
            edgePass.release();
            edgePass = null;
        }
        if (strokePass != null) {
            strokePass.release();
            strokePass = null;
        }
    }
}
