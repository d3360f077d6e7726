/*
 * Disables the default draw: drawFrame always returns false, so drawToTarget reports failure and
 * renderTo returns the input unless a subclass overrides drawToTarget.
 */
package app.filter.effect2;

import app.gl.model.GlTexture;

public class SkipRenderFilter extends BaseGlFilter {

    @Override
    public final boolean drawFrame(GlTexture texture) {
        return false;
    }

}
