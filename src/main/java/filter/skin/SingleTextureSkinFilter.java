/*
 * Draws one input texture through a skin fragment shader, binding it on unit 0 from the texture
 * field.
 */
package filter.skin;

import app.beauty.face2.GlShaderProgram;

/**
 * 保持一个纹理不变，再生成另一个纹理
 */
public class SingleTextureSkinFilter extends GlShaderProgram {
    public int texture;

    public SingleTextureSkinFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "gfdghdea"), true);
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputImageTexture", texture, 0);
    }

    /**
     * Stores the id that bindUniforms binds and draws at once.
     */
    public void setTexture(int texture) {
        this.texture = texture;
        super.draw();
    }
}
