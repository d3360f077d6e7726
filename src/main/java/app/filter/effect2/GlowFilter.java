/*
 * Adds a glow in three steps. GlowPass turns the input into a glow layer, DirectionalBlurFilter
 * softens that layer, and ScreenBlendFilter screens it over the original into the destination. One
 * strength value, set from a 0..100 percent, reaches both GlowPass and ScreenBlendFilter through
 * onPreDraw. The layer texture comes from the TextureManager in FilterCache and is released before
 * returning.
 */
package app.filter.effect2;

import app.gl.model.GlTexture;

public class GlowFilter extends BaseGlFilter {

    public GlowPass glowPass;
    public DirectionalBlurFilter blurPass;
    public ScreenBlendFilter screenPass;

    public float strength = 0.f;

    public GlowFilter() {
        glowPass = new GlowPass();
        blurPass = new DirectionalBlurFilter();
        screenPass = new ScreenBlendFilter();
    }

    @Override
    public boolean ensureInitialized() {
        super.ensureInitialized();
        if (glowPass != null) glowPass.ensureInitialized();
        if (blurPass != null) blurPass.ensureInitialized();
        if (screenPass != null) screenPass.ensureInitialized();

        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        glowPass.setStrength(strength);
        screenPass.setStrength(strength);
    }

    @Override
    public void destroy() {
        super.destroy();

        if (glowPass != null) {
            glowPass.destroy();
        }

        if (blurPass != null) {
            blurPass.destroy();
        }

        if (screenPass != null) {
            screenPass.destroy();
        }
    }

    @Override
    public boolean drawToTarget(GlTexture inputTex, GlTexture destTex) {
        // This draw drives its own children, so it initialises them and pushes strength itself.
        boolean res = ensureInitialized();
        if (!res) {
            return false;
        }
        onPreDraw();

        GlTexture topTex = FilterCache.getGlContext().createTextureSized(inputTex.getWidth(), inputTex.getHeight());
        this.glowPass.drawToTarget(inputTex, topTex);

        // Below 0.01 the blur is skipped and the unblurred layer is blended directly.
        if (!isZero()) {
            GlTexture blurredTex = FilterCache.getGlContext().createTextureSized(inputTex.getWidth(), inputTex.getHeight());
            // Fixed stride for the blur, independent of the glow strength.
            blurPass.setStrength(2.0f);
            blurPass.drawToTarget(topTex, blurredTex);

            // The unblurred layer is released once blurred, and topTex then names the blurred
            // copy, so the single release at the end covers whichever texture remains.
            FilterCache.getGlContext().releaseTexture(topTex);
            topTex = blurredTex;
        }

        res = this.screenPass.drawDual(inputTex, topTex, destTex);

        FilterCache.getGlContext().releaseTexture(topTex);

        return res;
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setStrength(params[0] * 100.0F);
        }
    }

    public boolean isZero() {
        // True when strength is within 0.01 of zero; a params value of 0.005 gives a strength of
        // 0.005 and counts as zero.
        return Math.abs(strength - 0) < 0.01f;
    }

    public void setStrength(double percent) {
        // Maps percent to 0..1; setParams passes params[0] * 100, so strength ends up equal to
        // params[0].
        strength = (float) (percent * 0.01f);
    }
}
