/*
 * Separable blur: a horizontal pass writes into a temporary texture of the input's size, and a
 * vertical pass reads it into the destination. Both passes always carry the same radius, set
 * through setRadius or setStrength. The temporary comes from the TextureManager in FilterCache.
 */
package app.filter.effect2;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class GaussianBlurFilter extends BaseGlFilter {
    public final GaussianHorizontalPass horizontalBlur = new GaussianHorizontalPass();
    public final GaussianVerticalPass verticalBlur = new GaussianVerticalPass();

    public GaussianBlurFilter() {
        horizontalBlur.setRadius(5.5f);
        verticalBlur.setRadius(5.5f);
    }

    @Override
    public boolean ensureInitialized() {
        this.horizontalBlur.ensureInitialized();
        this.verticalBlur.ensureInitialized();
        return super.ensureInitialized();
    }

    @Override
    public void destroy() {
        super.destroy();
        this.horizontalBlur.destroy();
        this.verticalBlur.destroy();
    }

    @Override
    public boolean drawToTarget(GlTexture src, GlTexture dst) {
        boolean success = true;
        GlTexture tempTex = FilterCache.getGlContext().createTextureSized(src.getWidth(), src.getHeight());
        // The pass call comes before the &&, so it runs even if an earlier step failed; success
        // only records whether every pass succeeded.
        success = this.horizontalBlur.drawToTarget(src, tempTex) && success;
        success = this.verticalBlur.drawToTarget(tempTex, dst) && success;
        TextureManager textureManager = FilterCache.getGlContext();
        textureManager.releaseTexture(tempTex);
        return success;
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setStrength(params[0] * 100.0F);
        }
    }

    public void setStrength(double percent) {
        // Maps 0..100 percent onto 0..5.5, the radius the constructor sets: 50 gives 2.75.
        // setParams passes params[0] * 100.
        float radius = (float)(percent / 100. * 5.5);
        setRadius(radius);
    }
    
    public void setRadius(float radius) {
        horizontalBlur.setRadius(radius);
        verticalBlur.setRadius(radius);
    }
}
