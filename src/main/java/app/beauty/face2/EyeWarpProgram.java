/*
 * Shader program with two modes fixed at construction. Mode 1 samples two input textures with a
 * texel step, and any other mode works on one texture around two eye points with a radius for each
 * eye. bindUniforms runs inside drawQuad after the program is in use and uploads only the active
 * mode's uniforms, so setters for the other mode have no effect.
 */
package app.beauty.face2;

public class EyeWarpProgram extends GlShaderProgram {
    public float[] imageSize = new float[]{0.0F, 0.0F};

    public float[] texelSize = new float[]{0.0F, 0.0F};
    public float[] leftEye = new float[]{0.0F, 0.0F};
    public float[] rightEye = new float[]{0.0F, 0.0F};
    /**
     * Index 0 is the left eye's radius and index 1 the right eye's.
     */
    public float[] radii = new float[]{0.0F, 0.0F};
    public int inputTexture;
    public int inputTexture2;
    public int eyeMode;

    @Override
    public void bindUniforms() {

        if (this.eyeMode == 1) {
            this.setUniform("texelSize", "2f", texelSize);
            this.bindTexture("inputImageTexture", this.inputTexture, 0);
            this.bindTexture("inputImageTexture2", this.inputTexture2, 1);
        } else {
            this.setUniform("uImageSize", "2f", imageSize);
            this.setUniform("lefteye", "2f", this.leftEye);
            this.setUniform("righteye", "2f", this.rightEye);
            this.setUniform("leftradius", "1f", this.radii[0]);
            this.setUniform("rightradius", "1f", this.radii[1]);
            this.bindTexture("inputImageTexture", this.inputTexture, 0);
        }
    }

    public EyeWarpProgram(int eyeMode) {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                beautyShaderPath(eyeMode == 1 ? "xdwpgkmy" : "xdwpgkmx"), true);
        this.eyeMode = eyeMode;
    }

    /**
     * Stores the caller's arrays themselves, so changes the caller makes to them before a draw are
     * uploaded; radii needs at least two elements.
     */
    public void setEyeParams(float[] leftEye, float[] rightEye, float[] radii) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.radii = radii;
    }

    /**
     * Writes into the existing array at 0.05 of the input, e.g. 1/720 ≈ 0.001389 becomes ≈
     * 0.0000694.
     */
    public void setTexelSize(float[] texelSize) {
        this.texelSize[0] = texelSize[0]*.05f;
        this.texelSize[1] = texelSize[1]*.05f;
    }

    public void setImageSize(int width, int height) {
        this.imageSize[0] = (float)width;
        this.imageSize[1] = (float)height;
    }

    public void setInputTexture(int texture) {
        this.inputTexture = texture;
    }

    public void setInputTexture2(int textureID2) {
        this.inputTexture2 = textureID2;
    }
}
