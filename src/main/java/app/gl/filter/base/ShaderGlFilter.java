package app.gl.filter.base;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;

/**
 * A BaseGlFilter with a second input texture, sampled as inputImageTexture2 on unit 1.
 */
public class ShaderGlFilter extends BaseGlFilter {
    public int secondTextureLocation = -1;
    public int secondTexture = -1;

    public ShaderGlFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        secondTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    public void setSecondTexture(int textureId) {
        secondTexture = textureId;
    }

    @Override
    public void onDrawArraysPre() {
        if (secondTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTexture);
            GLES20.glUniform1i(secondTextureLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
