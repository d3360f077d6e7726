/*
 * Draws a directional blur with the koloro_motion_blur fragment shader, sampling the source on
 * unit 0 and a mask image on unit 1. The mask is loaded once from an asset in
 * initBuffersAndProgram and kept in a static field shared by all instances, so release on one
 * instance frees it for all.
 */
package app.filter.tone;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;
import app.sticker.face2.ShaderProgram;

public class MotionBlurFilter extends ToneFilter {

    public static int blurMaskTexture = -1;

    public MotionBlurFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/tone/", "koloro_motion_blur_fs"), true);
    }

    @Override
    public void release() {
        super.release();
        if (blurMaskTexture != -1) {
            GlUtil.deleteTexture(blurMaskTexture);
            blurMaskTexture = -1;
        }
    }

    @Override
    public void initBuffersAndProgram(String vs, String fs) {
        super.initBuffersAndProgram(vs, fs);

        if (blurMaskTexture == -1) {
            Bitmap blurMask = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/black_mask.jpg");
            blurMaskTexture = GlUtil.loadTexture(blurMask);
            BitmapUtil.recycleBitmap(blurMask);
        }

    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        // Needs radius, strength and angle at indices 0 to 2; shorter arrays draw nothing.
        if (params.length < 3) {
            return;
        }

        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        bindTexture("inputImageTexture2", blurMaskTexture, 1);
        // Radius is scaled by 10 and angle by pi, so params of 0.5 give radius 5 and angle pi/2
        // radians.
        setUniform("radius", "", params[0] * 10f);
        setUniform("strength", "", params[1]);
        setUniform("angle", "", (float) (params[2] * Math.PI));

        setUniform("trigger", "", 1.0f);

        float ratio = 1.0f;
        // Scales the size so its larger side becomes 500: 1000x2000 gives ratio min(0.5, 0.25) =
        // 0.25 and size 250x500; non-positive dimensions keep ratio 1.
        if (width > 0 && height > 0) {
            ratio = Math.min(500.0f / width, 500.0f / height);
        }

        setUniform("size", "", new float[]{width * ratio, height * ratio});
        super.draw();
    }
}
