/*
 * Draws one line of text into its own bitmap through a pluggable TextRenderer and wraps the result
 * in a GlTexture. A dirty flag records changes to the program, text, renderer or size. update
 * checks the program and text first, and only redraws and rebuilds the texture when something has
 * changed. The bitmap and canvas exist only after setSize has been called with a new size.
 */
package app.watermark.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectText;

import app.effect.text.render.TextRenderer;
import app.gl.model.GlTexture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WatermarkRenderer {
    public int width;
    public int height;
    public Bitmap bitmap;
    public Canvas canvas;
    public GlTexture texture;
    public SimpleDateFormat dateFormat;
    public String lastPattern;
    public TextRenderer textRenderer;
    public String lastText;
    public String program;
    public boolean dirty = true;
    public Date date = new Date();

    public void clearProgram() {
        program = null;
    }

    /**
     * dirty is cleared only when a text renderer is set, so without one every update rebuilds the
     * texture.
     */
    public final void drawText(EffectText config) {
        if (textRenderer != null) {
            textRenderer.draw(canvas, lastText, config);
            dirty = false;
        }
    }

    /**
     * The formatter is rebuilt only when the pattern changes, and the shared Date is reused for
     * every call.
     */
    public final String formatTime(String pattern) {
        long now = System.currentTimeMillis();
        date.setTime(now);
        if (!TextUtils.equals(pattern, lastPattern)) {
            dateFormat = new SimpleDateFormat(pattern, Locale.US);
            lastPattern = pattern;
        }
        return dateFormat.format(date);
    }

    public void update(EffectText config) {
        updateProgram(config);
        updateText(config);

        // The previous texture is released before a new one is made from the redrawn bitmap.
        if (dirty) {
            drawText(config);
            if (texture != null) {
                texture.release();
            }
            texture = new GlTexture(bitmap);
        }
    }

    public void release() {
        if (texture != null) {
            texture.release();
            texture = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The texture is left as it is here; setting dirty makes the next update redraw and replace
     * it.
     */
    public final void resize(int width, int height) {
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        this.width = width;
        this.height = height;
        dirty = true;
    }

    public final void updateText(EffectText config) {
        // Fixed text takes precedence over the pattern. With the pattern HH:mm the formatted time
        // changes once a minute, so updates in between reuse the existing texture.
        String text = config.text != null ? config.text : formatTime(config.pattern);
        if (!TextUtils.equals(lastText, text)) {
            dirty = true;
            lastText = text;
        }
    }

    public GlTexture getTexture() {
        return texture != null ? texture.retain() : null;
    }

    public void setTextRenderer(TextRenderer renderer) {
        if (renderer != textRenderer) {
            textRenderer = renderer;
            dirty = true;
        }
    }

    public void setSize(int width, int height) {
        // The fields start at 0, so only a non-zero size allocates the bitmap the first time.
        if (width != this.width || height != this.height) {
            resize(width, height);
        }
    }

    public final void updateProgram(EffectText config) {
        if (TextUtils.equals(config.program, program)) {
            return;
        }

        program = config.program;
        dirty = true;
    }
}
