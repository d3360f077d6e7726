/*
 * Wraps one IntensityBlendFilter and runs a source texture through it, holding an extra reference
 * on the source for the length of the call.
 */
package filter.render.pass;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class FilterPipeline {
    public IntensityBlendFilter filter = new IntensityBlendFilter();

    public GlTexture apply(TextureManager textureManager, GlTexture sourceTexture, float intensity) {
        GlTexture baseTexture = sourceTexture.retain();
        GlTexture resultTexture = this.filter.applyIntensity(textureManager, baseTexture, intensity);
        // Drops only the reference taken above, so the caller still owns sourceTexture and also
        // owns the returned texture.
        baseTexture.recycle();
        return resultTexture;
    }

    public void release() {
        if (this.filter != null) {
            this.filter.release();
            this.filter = null;
        }
    }
}
