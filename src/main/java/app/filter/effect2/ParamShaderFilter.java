/*
 * Two-input shader filter that, before each draw, uploads the input size as iResolution and, when
 * set, the whole params array to the uParams uniform.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import app.gl.model.GlTexture;

public class ParamShaderFilter extends TwoInputFilter {
    public int frameWidth;
    public int frameHeight;
    public float[] params;
    public int resolutionLocation = -1;
    public int paramsLocation = -1;

    public ParamShaderFilter(String fragmentShader) {
        super(fragmentShader);
    }

    public void setShaderParams(float[] params) {
        this.params = params;
    }

    @Override
    public boolean onInit() {
        super.onInit();
        resolutionLocation = getUniformLocation("iResolution");
        paramsLocation = getUniformLocation("uParams");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setVec2(resolutionLocation, new float[]{frameWidth, frameHeight});

        if (params != null) {
            // Uploads params.length floats in one call; while params is null the uniform is left
            // as last set.
            GLES20.glUniform1fv(paramsLocation, params.length, params, 0);
        }
    }

    @Override
    public boolean drawFrame(GlTexture inputTexture) {
        // The input size is captured on every draw before delegating, so iResolution follows the
        // current texture.
        frameWidth = inputTexture.getWidth();
        frameHeight = inputTexture.getHeight();
        return super.drawFrame(inputTexture);
    }
}
