/*
 * Draws two input textures through a skin fragment shader with three float uniforms, skinHue, lum
 * and beta, read from the fields at bind time.
 */
package filter.skin;

import app.beauty.face2.GlShaderProgram;

public class SkinToneFilter extends GlShaderProgram {
    public int firstTexture;
    public int secondTexture;
    /**
     * Sent as skinHue; 0 until setSkinHue is called.
     */
    public float skinHue;
    /**
     * Sent under the uniform name lum; starts at 1.0.
     */
    public float luminance = 1.0f;
    /**
     * Has no setter here, so it stays 0 unless assigned through the public field.
     */
    public float beta;

    public SkinToneFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "gfdghded"), true);
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputImageTexture", firstTexture, 0);
        bindTexture("inputImageTexture2", secondTexture, 1);
        setUniform("skinHue", "1f", skinHue);
        setUniform("lum", "1f", luminance);
        setUniform("beta", "1f", beta);
    }

    /**
     * Stores the ids for units 0 and 1 and draws at once, so hue and luminance must be set
     * beforehand.
     */
    public void setTextures(int firstTexture, int secondTexture) {
        this.firstTexture = firstTexture;
        this.secondTexture = secondTexture;
        super.draw();
    }

    public void setSkinHue(float skinHue) {
        this.skinHue = skinHue;
    }

    public void setLuminance(float lum) {
        this.luminance = lum;
    }
}
