package app.editor.core.gl.filter.blur;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * A horizontal motion blur, its length growing with the intensity.
 */
public class MotionBlurEffect extends BlurEffect {
    @Override
    public GlTexture apply(GlTexture input, TextureManager pool) {
        return blurPass(input.getId(), Math.max(0.25f, 12f * intensity), 0f, pool);
    }
}
