package app.gl.effect2;

import android.graphics.RectF;

import app.gl.model.GlTexture;

/**
 * A texture with the rectangle of the frame it covers (left, top, right, bottom, normalized), such
 * as a face's crop: the makeup and beauty passes blend it back through a mask within that rect.
 * It holds one reference to the texture, which release drops.
 */
public class TexturedRect {
    public final float[] rect;
    public final GlTexture texture;

    public TexturedRect(float[] rect, GlTexture texture) {
        this.rect = rect;
        this.texture = texture;
    }

    public GlTexture getTexture() {
        return texture;
    }

    /**
     * A new RectF each call, free for the caller to change.
     */
    public RectF toRectF() {
        return new RectF(rect[0], rect[1], rect[2], rect[3]);
    }

    public RectF getRect() {
        return toRectF();
    }

    public void release() {
        texture.release();
    }
}
