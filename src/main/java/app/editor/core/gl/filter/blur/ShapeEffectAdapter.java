package app.editor.core.gl.filter.blur;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import gl.effect.EffectParams;
import gl.effect.blur.ShapeRenderer;

import java.util.Map;

/**
 * A shape blur (bokeh shapes) as a kind of the blur tool: its renderer gets the canvas size and
 * the effect's params, and draws the input.
 */
public class ShapeEffectAdapter extends BlurEffect {
    public final ShapeRenderer renderer;
    public boolean initialized;

    public ShapeEffectAdapter(ShapeRenderer renderer) {
        this.renderer = renderer;
    }

    public void setParams(Map<String, Object> params) {
        if (params != null) {
            renderer.applyParams(new EffectParams(params));
        }
    }

    @Override
    public GlTexture apply(GlTexture input, TextureManager pool) {
        if (!initialized) {
            renderer.init();
            initialized = true;
        }
        renderer.setRenderSize(width, height);
        return renderer.render(input, pool);
    }

    @Override
    public void release() {
        super.release();
        if (initialized) {
            renderer.destroy();
            initialized = false;
        }
    }
}
