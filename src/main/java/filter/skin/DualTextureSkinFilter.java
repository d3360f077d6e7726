/*
 * Runs a skin fragment shader that reads two input textures and draws one combined output.
 */
package filter.skin;

import app.beauty.face2.GlShaderProgram;

/**
 * 保持两个纹理不变，再生成另一个纹理
 */
public class DualTextureSkinFilter extends GlShaderProgram {
    /**
     * Texture ids that bindUniforms binds to units 0 and 1; setTextures sets both.
     */
    public int firstTexture;
    public int secondTexture;

    public DualTextureSkinFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "gfdghdec"), true);
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputImageTexture", firstTexture, 0);
        bindTexture("inputImageTexture2", secondTexture, 1);
    }

    /**
     * Stores both ids, which bindUniforms reads, then draws, so each call draws once with the new
     * pair.
     */
    public void setTextures(int textureId1, int textureId2) {
        this.firstTexture = textureId1;
        this.secondTexture = textureId2;
        super.draw();
    }
}
