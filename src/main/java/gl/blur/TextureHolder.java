/*
 * Pairs a float matrix with a texture. getTexture hands the texture out through retain, and
 * release calls release on it only when it is non-null.
 */
package gl.blur;

import app.gl.model.GlTexture;

public class TextureHolder {
    public final float[] matrix;
    public final GlTexture texture;

    public TextureHolder(float[] matrix, GlTexture texture) {
        this.matrix = matrix;
        this.texture = texture;
    }

    public GlTexture getTexture() {
        return texture.retain();
    }

    public void release() {
        if (texture != null) {
            texture.release();
        }
    }
}
