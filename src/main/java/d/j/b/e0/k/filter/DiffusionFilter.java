/*
 * Runs one pass of a fragment shader over the bound framebuffer. It samples the textures passed as
 * texture, vecFieldTexture and maskTexture on units 0, 1 and 2.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.gl.model.GlTexture;

public class DiffusionFilter extends GlShaderProgram {

    /**
     * These five values go to uWeights as one float array; they sum to 0.5556, which is four times
     * 0.1111 plus 0.1112.
     */
    public final float[] weights = {0.1111f, 0.1111f, 0.1111f, 0.1111f, 0.1112f};

    public DiffusionFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.tmpPath("62d07d173ef5521d07a87a90f21341bf"), true);
    }

    /**
     * guide is sent as uStrength and strength as uDiffusion. uInverseResolution gets the
     * reciprocal of each dimension, so a width of 1080 gives about 0.000926.
     */
    public void diffuse(int texture, int vecFieldTexture, int maskTexture, float guide, float strength, int width, int height) {
        GLES20.glUseProgram(this.program);
        bindTextureWithParams("uTexture", texture, 0, GlTexture.TextureOptions.DEFAULT);
        bindTexture("uVecField", vecFieldTexture, 1);
        bindTexture("uMask", maskTexture, 2);
        setUniform("uStrength", "1f", guide);
        setUniform("uWeights", "1fv", this.weights);
        setUniform("uDiffusion", "1f", strength);
        setUniform("uInverseResolution", "2f", new float[]{1.0f / width, 1.0f / height});
        super.drawQuad(true, false);
    }
}
