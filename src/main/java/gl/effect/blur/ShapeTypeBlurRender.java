/*
 * Chooses between a shadow-style and a light-style blur filter from the shapeType parameter and
 * draws a full quad with it. applyParams updates the shape type, makes sure the matching filter
 * exists, then forwards the parameters to it.
 */
package gl.effect.blur;

import app.filter.params.BufferUtils;
import gl.effect.EffectParams;
import app.gl.model.TextureManager;

public class ShapeTypeBlurRender extends BaseShapeBlurRender {
    public int shapeType;

    /**
     * When the base constructor calls createFilter, shapeType is still 0, so the first filter is a
     * shadow one.
     */
    public ShapeTypeBlurRender() {
        super();
        fixedSize = false;
    }

    @Override
    public void applyParams(EffectParams params) {
        super.applyParams(params);
        if (params.contains("shapeType") && params.getInt("shapeType") != shapeType) {
            shapeType = params.getInt("shapeType");
        }
        createFilter();
        if (blurFilter != null) {
            blurFilter.applyParams(params);
        }
    }

    @Override
    public void createFilter() {
        // Keeps the current filter when it already matches. For shape types other than 0 or 1
        // nothing matches, so each call replaces the filter with a new shadow one.
        if ((shapeType == 0 && blurFilter instanceof ShadowBlurRender) ||
                (shapeType == 1 && blurFilter instanceof LightBlurRender)) {
            return;
        }
        if (blurFilter != null) {
            blurFilter.destroy();
        }

        /*
         * 0，阴影
         * 1，光效
         */
        if (shapeType == 0) {
            blurFilter = new ShadowBlurRender();
        } else if (shapeType == 1) {
            blurFilter = new LightBlurRender();
        } else {
            blurFilter = new ShadowBlurRender();
        }
        blurFilter.init();
    }

    @Override
    public void draw(int textureId, TextureManager textureManager) {
        // The filter is resized to the output size that render computed before drawing.
        blurFilter.onSizeChanged(outputWidth, outputHeight);
        clearBackground();
        blurFilter.draw(textureId, BufferUtils.quadVertexBuffer, BufferUtils.quadTextureBuffer);
    }
}
