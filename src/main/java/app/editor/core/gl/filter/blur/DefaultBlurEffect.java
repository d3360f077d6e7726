package app.editor.core.gl.filter.blur;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * A Gaussian-like blur in two passes, spread over radius * intensity texels.
 */
public class DefaultBlurEffect extends BlurEffect {
    public float radius = 10f;

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public GlTexture apply(GlTexture input, TextureManager pool) {
        float step = Math.max(0.25f, radius * intensity / 4f);
        GlTexture horizontal = blurPass(input.getId(), step, 0f, pool);
        GlTexture vertical = blurPass(horizontal.getId(), 0f, step, pool);
        horizontal.release();
        return vertical;
    }
}
