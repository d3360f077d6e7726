/*
 * Runs an eyes fragment shader over sourceTexture, limited by a mask texture and a mask rectangle
 * and scaled by strength. apply selects the program, binds the two textures to units 0 and 1,
 * uploads the rectangle, resolution, texel step and strength, then draws. setMaskRect must come
 * before apply, which reads maskRect directly. An EyeShapeProgram is created alongside and
 * released with this filter.
 */
package app.eye.retouch;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * 在遮罩矩形内按强度处理眼部纹理
 */
public class EyeMaskFilter extends GlShaderProgram {

    public EyeShapeProgram eyeShapeProgram;

    public final float[] rectValues = new float[4];
    public final float[] sizeValues = new float[2];
    public final float[] pointValues = new float[2];
    public final float[] centerValues = new float[2];
    public RectF maskRect;

    public EyeMaskFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/eyes/", "uxwzdfqd"), true);
        initProgram();
    }

    @Override
    public void release() {
        super.release();
        if (eyeShapeProgram != null) {
            eyeShapeProgram.release();
            eyeShapeProgram = null;
        }
    }

    public void apply(int texture, int maskTexture, int inputW, int inputH, float intensity) {
        // The program is selected first so the texture and uniform calls that follow apply to it.
        GLES20.glUseProgram(program);
        bindTexture("sourceTexture", texture, 0);
        bindTexture("maskTexture", maskTexture, 1);
        float[] rect = new float[4];
        rect[0] = maskRect.left;
        rect[1] = maskRect.top;
        rect[2] = maskRect.width();
        rect[3] = maskRect.height();
        // The rectangle is sent as left, top, width, height in the units of maskRect, without
        // normalizing by the input size.
        setUniform("maskRect", "4f", rect);
        float[] size = new float[2];
        size[0] = inputW;
        size[1] = inputH;
        setUniform("iResolution", "2f", size);
        // The sampling step scales with the long side relative to 700. Example: 1400x1050 gives
        // texel 2, so texelSize = (2/1400, 2/1050).
        float texel = (float) (Math.max(inputW, inputH) / 700.0);
        float w = inputW;
        float h = inputH;
        float[] original = new float[]{texel / w, texel / h};
        setUniform("texelSize", "2f", original);
        setUniform("strength", "1f", intensity);
        super.draw();
    }

    public final void initProgram() {
        eyeShapeProgram = new EyeShapeProgram();
    }

    public void setMaskRect(RectF maskRect) {
        this.maskRect = maskRect;
    }
}
