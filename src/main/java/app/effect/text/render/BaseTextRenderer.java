/*
 * Shared font loading for the text renderers: loadTypeface keeps the last font pack name and asks
 * TypefaceCache only when the name changes, so repeated draws with one font reuse the typeface.
 */
package app.effect.text.render;

import android.graphics.Typeface;
import android.text.TextUtils;

import app.watermark.text.TypefaceCache;

public abstract class BaseTextRenderer implements TextRenderer {
    public Typeface typeface;
    public String fontName;

    public Typeface loadTypeface(String fontPackName) {
        if (!TextUtils.equals(fontPackName, fontName)) {
            this.typeface = TypefaceCache.getInstance().getTypeface(fontPackName);
            this.fontName = fontPackName;
        }
        return typeface;
    }
}
