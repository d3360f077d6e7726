/*
 * Draws two input textures through a skin fragment shader and passes a strength value, stored by
 * setSkinStrength and sent at bind time.
 */
package filter.skin;

import app.beauty.face2.GlShaderProgram;

public class SkinStrengthFilter extends GlShaderProgram {
    public int firstTexture;
    public int secondTexture;
    /**
     * Starts at 0 and is sent as the float uniform skinStrength.
     */
    public float skinStrength;

    public SkinStrengthFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "gfdghdef"), true);
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputImageTexture", firstTexture, 0);
        bindTexture("inputImageTexture2", secondTexture, 1);
        setUniform("skinStrength", "1f", skinStrength);
    }

    /**
     * Draws right after storing the ids, so setSkinStrength must be called first for the strength
     * to apply.
     */
    public void setTextures(int firstTexture, int secondTexture) {
        this.firstTexture = firstTexture;
        this.secondTexture = secondTexture;
        super.draw();
    }

    public void setSkinStrength(float strength) {
        this.skinStrength = strength;
    }
}
