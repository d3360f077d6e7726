package app.beauty.pipeline;

import android.opengl.GLES20;

/**
 * Runs a refocus fragment program with three image samplers and no extra uniforms. draw binds
 * texIds[0], texIds[1] and texIds[2] to inputImageTexture, inputImageTexture2 and
 * inputImageTexture3, in that order.
 */
public class ThreeTextureFilter extends ShaderFilter {

    public ThreeTextureFilter() {
        initVertexShader("jfwqzxro");
    }

    @Override
    public void findLocations() {
        super.findLocations();

        textureLocs = new int[3];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "inputImageTexture");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        textureLocs[2] = GLES20.glGetUniformLocation(program, "inputImageTexture3");
    }
}
