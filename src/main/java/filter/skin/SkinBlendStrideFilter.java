/*
 * Draws one input texture through a skin fragment shader that also receives a stride value and the
 * output size as iResolution.
 */
package filter.skin;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class SkinBlendStrideFilter extends GlShaderProgram {
    /**
     * Starts at 0, unlike the 1.0 default in SkinStrideFilter; set it with setStride before
     * drawing.
     */
    public float stride;
    /**
     * Sent together as iResolution; both stay 0 until setSize is called.
     */
    public int width, height;

    public SkinBlendStrideFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "mdoifcnb"), true);
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        setUniform("stride", "1f", stride);
        setUniform("iResolution", "2f", new float[]{width, height});
    }

    /**
     * Makes the program current, binds the input on unit 0 and draws. Stride and size are read in
     * bindUniforms, so set them first.
     */
    public void renderWithTexture(int textureId) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", textureId, 0);
        super.draw();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStride(float stride) {
        this.stride = stride;
    }
}
