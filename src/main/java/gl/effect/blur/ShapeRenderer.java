/*
 * Contract for renderers that blur a texture into a new one, sized from a canvas size set
 * beforehand, with lifecycle and parameter hooks.
 */
package gl.effect.blur;

import gl.effect.EffectParams;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public interface ShapeRenderer {
    void init();

    GlTexture render(GlTexture input, TextureManager textureManager);

    void destroy();

    /**
     * 设置画布大小。
     *
     * @param width  画布宽度
     * @param height 画布高度
     */
    void setRenderSize(float width, float height);

    void applyParams(EffectParams params);
}
