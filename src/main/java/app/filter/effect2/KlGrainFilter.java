/*
 * Adds film grain by drawing the input together with a grain image as the second texture of a
 * two-input shader. The grain bitmap is decoded from grainImagePath or a bundled asset, uploaded
 * once with repeat wrapping, and kept until destroy. Amount, highlights, size and roughness arrive
 * on a 0 to 100 scale, are stored as shader values, and are sent with the input and grain sizes
 * before every draw. drawToTarget makes sure the grain texture exists before handing both textures
 * to drawDual.
 */
package app.filter.effect2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;

import com.weltetec.xt.util.BitmapUtil;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

public class KlGrainFilter extends TwoInputFilter {

    public String grainImagePath;
    public GlTexture grainTexture;
    public int grainTexWidth;
    public int grainTexHeight;

    public int textureSizeLocation;
    public int grainTextureSizeLocation;
    public int textureScaleLocation;
    public int sizeLocation;
    public int amountLocation;
    public int highlightsLocation;
    public int roughnessLocation;

    public float grainAmount;
    public float grainHighlights;
    public float grainSize;
    public float grainRoughness;

    public KlGrainFilter() {
        super(GlUtil.getShaderString("shader/effect/tone/kl_grain_pro_fs"));
        setHighlights(25.0f);// 0.25
        setSize(25.0f);// 0.25
        // grainAmount is not set here, so it stays 0 until setAmount or setParams runs.
        setRoughness(50.0f);
    }

    @Override
    public boolean onInit() {
        super.onInit();

        this.textureSizeLocation = getUniformLocation("textureSize");
        this.grainTextureSizeLocation = getUniformLocation("grainTextureSize");
        this.textureScaleLocation = getUniformLocation("textureScale");
        this.highlightsLocation = getUniformLocation("grain_highlights");
        this.amountLocation = getUniformLocation("grain_amount");
        this.sizeLocation = getUniformLocation("grain_size");
        this.roughnessLocation = getUniformLocation("grain_roughness");

        // A missing grain texture makes onInit return false, so ensureInitialized leaves the
        // filter not ready and drawFrame fails.
        loadGrainTexture();

        if (this.grainTexture != null) {
            return true;
        }
        return false;
    }

    public final void loadGrainTexture() {
        // Does nothing while a texture exists, so a path set later is only read after destroy has
        // cleared grainTexture.
        if (this.grainTexture == null) {
            Bitmap bitmap;
            if (!TextUtils.isEmpty(this.grainImagePath)) {
                // Both decoders are given 1024 by 1024 as the target size.
                bitmap = BitmapUtil.decodeFileScaled(this.grainImagePath, 1024, 1024);
            } else {
                bitmap = BitmapUtil.decodeSampledBitmap("other_image/grain_tex.png", 1024, 1024);
            }
            if (!BitmapUtil.isBitmapValid(bitmap)) {
                return;
            }
            int[] textureIds = new int[1];
            GLES20.glGenTextures(1, textureIds, 0);
            // An id of 0 means glGenTextures produced no texture, and grainTexture stays null.
            if (textureIds[0] != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // REPEAT wrapping lets coordinates beyond 0 to 1 tile the grain image instead of
                // clamping at its edges.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                // The size is kept for the grainTextureSize uniform, since the bitmap is recycled
                // right after upload.
                this.grainTexWidth = bitmap.getWidth();
                this.grainTexHeight = bitmap.getHeight();
                this.grainTexture = GlTexture.wrap(textureIds[0], this.grainTexWidth, this.grainTexHeight);

                bitmap.recycle();
            }
        }
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        float amount = this.grainAmount;
        // For inputs wider than the GL texture limit the amount grows with the longer side: 8192
        // by 6000 with a 4096 limit gives 8192 / 2048 = 4, so an amount of 0.3 becomes 1.2.
        if (this.inputWidth > maxTextureSize()) {
            float f = Math.max(this.inputWidth, this.inputHeight) / 2048.0f;
            amount *= f;
        }
        setVec2(this.textureSizeLocation, new float[]{(float) this.inputWidth, (float) this.inputHeight});
        setVec2(this.grainTextureSizeLocation, new float[]{(float) this.grainTexWidth, (float) this.grainTexHeight});
        setFloat(this.textureScaleLocation, 1.0f);
        setFloat(this.sizeLocation, this.grainSize);
        setFloat(this.amountLocation, amount);
        setFloat(this.highlightsLocation, this.grainHighlights);
        setFloat(this.roughnessLocation, this.grainRoughness);
    }

    @Override
    public void destroy() {
        super.destroy();

        if (this.grainTexture != null) {
            this.grainTexture.release();
            this.grainTexture = null;
        }
    }

    @Override
    public boolean drawToTarget(GlTexture sourceTexture, GlTexture targetTexture) {
        loadGrainTexture();
        if (this.grainTexture == null) {
            return false;
        }
        // drawDual stores the grain texture as the second input, then draws the source into
        // targetTexture.
        return super.drawDual(sourceTexture, this.grainTexture, targetTexture);
    }

    @Override
    public void setImagePath(String imagePath) {
        this.grainImagePath = imagePath;
    }

    @Override
    public void setParams(float[] params) {
        // Expects at least four entries as 0 to 1 fractions; each is scaled by 100 and the setters
        // divide again, so amount, highlights and size keep the given fraction.
        super.setParams(params);
        setAmount(params[0] * 100.0f);
        setHighlights(params[1] * 100.0f);
        setSize(params[2] * 100.0f);
        setRoughness(params[3] * 100.0f);
    }

    public void setSize(double v) {
        this.grainSize = (float) v / 100.0f;
    }

    public void setAmount(double v) {
        this.grainAmount = (float) v / 100.0f;
    }

    public void setRoughness(double v) {
        // Roughness goes through Interpolator.lerp with 0.25 and 1.0 instead of a division by 100.
        this.grainRoughness = Interpolator.lerp((float) v, 0.25f, 1.0f);
    }

    public void setHighlights(double v) {
        this.grainHighlights = (float) v / 100.0f;
    }
}
