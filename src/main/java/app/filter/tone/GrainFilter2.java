/*
 * Overlays grain by blending the source texture with a grain image in the nomo_grain fragment
 * shader, using an inline pass-through vertex shader. The grain texture is loaded from an asset
 * during initBuffersAndProgram and bound on unit 1 beside the source on unit 0, so initialization
 * must come before apply.
 */
package app.filter.tone;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;
import app.sticker.face2.ShaderProgram;

public class GrainFilter2 extends ToneFilter {
    /**
     * Static, so one grain texture is shared by every instance; -1 marks it as not loaded, and
     * release on any instance clears it for all until the next initBuffersAndProgram reloads it.
     */
    public static int grainTexture = -1;

    public GrainFilter2() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/tone/", "nomo_grain_fs"), true);
    }

    @Override
    public void release() {
        super.release();
        if (grainTexture != -1) {
            GlUtil.deleteTexture(grainTexture);
            grainTexture = -1;
        }
    }

    @Override
    public void initBuffersAndProgram(String vs, String fs) {
        super.initBuffersAndProgram(vs, fs);

        if (grainTexture == -1) {
            Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/tex_grain.png");
            grainTexture = GlUtil.loadTexture(bitmap);
            // The bitmap is recycled once uploaded; only the GL texture is kept.
            BitmapUtil.recycleBitmap(bitmap);
        }
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 1) {
            return;
        }

        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture1", srcTexture, 0);
        bindTexture("inputImageTexture2", grainTexture, 1);
        setUniform("uParams", "", params);

        super.draw();
    }
}
