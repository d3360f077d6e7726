/*
 * Draws two input textures through a skin fragment shader, along with a three-value hue,
 * saturation and lightness adjustment uniform.
 */
package filter.skin;

import app.beauty.face2.GlShaderProgram;

/**
 * 肤色区域添加Hsl滤镜
 */
public class HslSkinFilter extends GlShaderProgram {
    public int firstTexture;
    public int secondTexture;
    /**
     * Sent as the three-float uniform hsl; all zeros until setHslAdjustment is called.
     */
    public float[] hslAdjustment = new float[3];

    public HslSkinFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "gfdghdee"), true);
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputImageTexture", firstTexture, 0);
        bindTexture("inputImageTexture2", secondTexture, 1);
        setUniform("hsl", "3f", hslAdjustment);
    }

    /**
     * Stores the ids for units 0 and 1 and draws at once, so the adjustment must be set
     * beforehand.
     */
    public void setTextures(int firstTexture, int secondTexture) {
        this.firstTexture = firstTexture;
        this.secondTexture = secondTexture;
        super.draw();
    }

    /**
     * 设置肤色区域Hsl调整
     *
     * @param hsl float[3] 0h, 1s, 2l
     */
    public void setHslAdjustment(float[] hsl) {
        // Keeps the caller's array itself, so any later changes the caller makes to it show up at
        // the next bind.
        this.hslAdjustment = hsl;
    }
}
