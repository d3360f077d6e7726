/*
 * Runs a single-input refocus fragment program with a gamma uniform: setGamma stores the value and
 * onDrawStart uploads it on each draw, after the program is bound.
 */
package app.beauty.pipeline;

import android.opengl.GLES20;

public class GammaFilter extends ShaderFilter {

    public float gamma;

    public GammaFilter() {
        initVertexShader("jfwqzxrj");
    }

    @Override
    public void findLocations() {
        super.findLocations();

        textureLocs = new int[1];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }



    @Override
    public void onDrawStart() {
        super.onDrawStart();
        setFloat("gamma", gamma);
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
