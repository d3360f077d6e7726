/*
 * Combines three input textures, on units 0, 1 and 2, in one draw of a skin fragment shader.
 */
package filter.skin;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * 三纹理合成一张纹理
 */
public class TripleTextureSkinFilter extends GlShaderProgram {

    public TripleTextureSkinFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "mdoifcne"), true);
    }

    /**
     * Makes the program current, binds the three inputs, sends the stride argument under the
     * uniform name strength, then draws.
     */
    public void renderWithTextures(int textureId1, int textureId2, int textureId3, float stride) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", textureId1, 0);
        bindTexture("inputImageTexture2", textureId2, 1);
        bindTexture("inputImageTexture3", textureId3, 2);
        setUniform("strength", "1f", stride);
        super.draw();
    }
}
