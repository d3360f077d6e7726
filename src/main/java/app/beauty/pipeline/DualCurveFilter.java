/*
 * Runs a refocus fragment program that samples c1Tex and c2Tex, which draw binds from texIds[0]
 * and texIds[1]. It takes one gamma uniform, which setGamma stores and onDrawStart uploads on
 * every draw.
 */
package app.beauty.pipeline;

import android.opengl.GLES20;

public class DualCurveFilter extends ShaderFilter {

    public float gamma;

    public DualCurveFilter() {
        initVertexShader("jfwqzxri");
    }

    @Override
    public void findLocations() {
        super.findLocations();

        textureLocs = new int[2];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "c1Tex");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "c2Tex");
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
