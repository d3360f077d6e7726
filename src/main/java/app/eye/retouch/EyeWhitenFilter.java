/*
 * Whitens the eyes by sampling a lookup texture loaded from an asset, limited to a mask texture
 * placed at maskRect. The setters store the input, mask, rectangle, image size and intensity.
 * bindUniforms sends them on texture units 0 to 2 and converts maskRect to fractions of the image
 * size. setImageSize and setMaskRect must be called before drawing, or bindUniforms divides by
 * zero or dereferences null.
 */
package app.eye.retouch;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;

/**
 * 眼部美白
 */
public class EyeWhitenFilter extends GlShaderProgram {

    public int inputTexture = -1;
    public int lutTexture = -1;
    /**
     * Defaults to 0 rather than -1, so an unset mask binds texture 0.
     */
    public int maskTexture;
    public int imageWidth;
    public int imageHeight;
    public RectF maskRect;
    public float intensity;

    public EyeWhitenFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/eyes/", "awvxbtot"), true);

        loadLut();
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputTexture", inputTexture, 0);
        bindTexture("lookupTexture", lutTexture, 1);
        bindTexture("maskTexture", maskTexture, 2);
        setUniform("intensity", "1f", intensity);
        // Example: rect (100, 200, 300, 260) on a 1000x800 image becomes (0.1, 0.25, 0.2, 0.075).
        setUniform("maskRect", "4f", new float[]{
            maskRect.left / imageWidth, maskRect.top / imageHeight,
            maskRect.width() / imageWidth, maskRect.height() / imageHeight
        });
    }

    @Override
    public void release() {
        super.release();
        if (lutTexture != -1) {
            deleteProgram(lutTexture);
            lutTexture = -1;
        }
    }

    public final void loadLut() {
        Bitmap lutBitmap = EncryptShaderUtil.instance.getImageFromAsset(
            "shader/texture/eyes_whiten_lut.png");
        // The bitmap is recycled after upload, unless it is null or already recycled.
        this.lutTexture = GlUtil.loadTexture(lutBitmap);
        if (lutBitmap != null && !lutBitmap.isRecycled()) {
            lutBitmap.recycle();
        }
    }

    public void setInputTexture(int inputTexture) {
        this.inputTexture = inputTexture;
    }

    public void setMaskTexture(int maskTexture) {
        this.maskTexture = maskTexture;
    }

    public void setMaskRect(RectF maskRect) {
        this.maskRect = maskRect;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
