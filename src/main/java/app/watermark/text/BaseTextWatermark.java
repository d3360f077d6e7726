/*
 * Holds the state shared by the text watermarks: an offscreen ARGB bitmap sized to fit within 1080
 * pixels, the canvas and anti-aliased paint that draw into it, the effect settings, and the GL
 * texture id made from it. The constructor sizes and allocates everything once, subclasses redraw
 * into the same bitmap, and release frees the bitmap and the texture.
 */
package app.watermark.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Size;

import com.weltetec.xt.effect.bean.EffectText;
import com.weltetec.xt.util.BitmapUtil;

import app.gl.GlUtil;

public class BaseTextWatermark {
    public Bitmap bitmap;
    public Canvas canvas;
    public Paint paint;
    public EffectText effectText;
    public int width;
    public int height;
    public Size size;
    public int textureId;

    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11; September is spelled with four letters.
     */
    public String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};

    public BaseTextWatermark(EffectText effectText, int width, int height) {
        this.textureId = -1;
        this.effectText = effectText;
        this.width = width;
        this.height = height;
        initResources();
    }


    // 适配图片尺寸
    public static Size fitSize(int width, int height) {
        // Scales down so the longer side is 1080 and keeps the aspect ratio: 4000x3000 becomes
        // 1080x810, 3000x4000 becomes 810x1080, and sizes already within 1080 pass through
        // unchanged. Squares take the height branch.
        int newWidth = width;
        int newHeight = height;
        final int maxAreaSize = 1080;
        float areaSize = width / (float) height;
        if (width > maxAreaSize || height > maxAreaSize) {
            if (width > height) {
                newWidth = maxAreaSize;
                newHeight = (int) (newWidth / areaSize);
            } else {
                newHeight = maxAreaSize;
                newWidth = (int) (newHeight * areaSize);
            }
        }
        return new Size(newWidth, newHeight);
    }


    public final void initResources() {
        this.size = fitSize(width, height);
        this.bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        this.paint = new Paint();
        paint.setAntiAlias(true);
        Typeface typeface = Typeface.createFromFile(effectText.getMaterialPath(effectText.fontPack));
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }

    public void release() {
        BitmapUtil.recycleBitmap(bitmap);
        // Resetting to -1 makes a second release skip the delete.
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }
    }
}
