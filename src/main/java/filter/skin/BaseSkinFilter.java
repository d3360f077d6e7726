/*
 * Draws a single input texture through a skin fragment program, using an inline vertex shader that
 * transforms positions by vertexMatrix and texture coordinates by textureMatrix.
 */
package filter.skin;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class BaseSkinFilter extends GlShaderProgram {

    public BaseSkinFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/skin/", "mdoifcnc"), true);
    }

    /**
     * Makes the program current before binding the input on unit 0, then draws.
     */
    public void renderWithTexture(int textureId) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", textureId, 0);
        super.draw();
    }
}
