/*
 * Blurs a texture at reduced resolution with two one-direction shader passes. drawToTarget clamps
 * the input size so its longest side is at most 1280 and picks a downscale divisor from that size.
 * It then draws a small copy through the base filter, runs the horizontal and then the vertical
 * BlurPass at the clamped size, and draws the result into the target. The inner passes read the
 * outer radius and resolution fields in onPreDraw, so drawToTarget must set both before the passes
 * draw.
 */
package app.filter.effect2;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import com.cherisher.face.beauty.editor.R;

public class BlurFilter extends BaseGlFilter {
    public final BlurPass horizontalPass;
    public final BlurPass verticalPass;
    /**
     * Equals the params value: setParams multiplies by 100 and setSigma divides by 100 again.
     */
    public float sigma;
    /**
     * Divisor for the first downscaled copy; never below 10 once computeScale has run.
     */
    public float scale;
    public float radius;
    public int width;
    public int height;

    /**
     * Start of the lerp that turns sigma into radius, so a sigma of 0 gives a radius of 0.
     */
    public final float baseOffset = 0.f;
    /**
     * Clamped working size shared with both passes; all zeros until the first draw.
     */
    public final float[] resolution = new float[] {0.f, 0.f};

    public BlurFilter() {
        scale = 10.0f;
        horizontalPass = new BlurPass(GlUtil.readShaderFromRaw(R.raw.filter_gaussi_blur_h_fs));
        verticalPass = new BlurPass(GlUtil.readShaderFromRaw(R.raw.filter_gaussi_blur_v_fs));
    }

    /**
     * Shrinks width and height together so the longer side becomes 1280, keeping the aspect ratio:
     * 2560x1440 gives ratio 2 and 1280x720, while 1000x800 stays as it is.
     */
    public final void clampResolution() {
        int maxConstraints = 1280;

        int w = width;
        int h = height;
        if (Math.max(w, h) > maxConstraints) {
            float ratio = Math.max(w, h) / (float)maxConstraints;
            // Compound division on an int casts the float result back, dropping any fraction.
            w /= ratio;
            h /= ratio;
        }

        resolution[0] = w;
        resolution[1] = h;
    }

    /**
     * Returns the longest clamped side divided by 200, but not less than 10. 1280x720 gives 6.4,
     * so the result is 10, and since clampResolution caps the side at 1280 the result is always 10
     * for a clamped size.
     */
    public final float computeScale() {
        int width = (int)resolution[0];
        int height = (int)resolution[1];

        int maxSide = 200;
        int cacheSize = Math.max(width, height);
        return Math.max(cacheSize / (float)maxSide, 10.f);
    }

    @Override
    public boolean ensureInitialized() {
        // Child passes are initialised before the base program.
        this.horizontalPass.ensureInitialized();
        this.verticalPass.ensureInitialized();
        return super.ensureInitialized();
    }

    @Override
    public void destroy() {
        super.destroy();

        this.horizontalPass.destroy();
        this.verticalPass.destroy();
    }

    public void setSigma(double value) {
        this.sigma = (float)(value / 100.);
    }

    @Override
    public boolean drawToTarget(GlTexture tex, GlTexture fbo) {
        width = tex.getWidth();
        height = tex.getHeight();

        // Resolution is computed for every input; scale is recomputed when the resolution changes.
        final float min = Math.min(resolution[0], resolution[1]);
        final float prevW = resolution[0];
        final float prevH = resolution[1];
        clampResolution();
        // min comes from the previous frame's resolution, read before clampResolution overwrites
        // it; on the first draw it is 0, so the scale is computed then.
        if (min <= 0.f || prevW != resolution[0] || prevH != resolution[1]) {
            scale = computeScale();
        }

        // Blends from 0 to scale by sigma*100 percent, which reduces to sigma*scale: a sigma of
        // 0.5 and a scale of 10 give a radius of 5.
        radius = Interpolator.lerp((sigma * 100.f), baseOffset, scale);

        // downscaled copy, then horizontal and vertical passes, then copy to the target
        int w = (int) (resolution[0] / scale);
        // With 1280x720 and a scale of 10 the copy is 128x72.
        int h = (int) (resolution[1] / scale);
        GlTexture inputTex = FilterCache.getGlContext().createTextureSized(w, h);
        super.drawToTarget(tex, inputTex);

        w = (int) resolution[0];
        h = (int) resolution[1];

        // Both blur buffers use the full clamped size, so the horizontal pass reads the small copy
        // into a larger buffer.
        GlTexture dstHBuffer = FilterCache.getGlContext().createTextureSized(w, h);
        GlTexture dstVBuffer = FilterCache.getGlContext().createTextureSized(w, h);

        this.horizontalPass.drawToTarget(inputTex, dstHBuffer);
        this.verticalPass.drawToTarget(dstHBuffer, dstVBuffer);
        boolean success = super.drawToTarget(dstVBuffer, fbo);

        // All three temporaries are released whether or not the final draw succeeded.
        inputTex.release();
        dstHBuffer.release();
        dstVBuffer.release();

        return success;
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setSigma(params[0] * 100.0F);
        }
    }

    /**
     * Non-static inner class, so each pass reads the enclosing filter's current radius and
     * resolution when it draws.
     */
    public class BlurPass extends BaseGlFilter {
        public int strideHandle;
        public int resolutionHandle;

        public BlurPass(String fsSrc) {
            super(fsSrc);
        }

        @Override
        public boolean onInit() {
            super.onInit();
            // Uniform names that both blur shaders must declare.
            strideHandle = getUniformLocation("stride");
            resolutionHandle = getUniformLocation("iResolution");
            return true;
        }

        @Override
        public void onPreDraw() {
            super.onPreDraw();

            setFloat(strideHandle, radius);
            setVec2(resolutionHandle, resolution);
        }
    }
}
