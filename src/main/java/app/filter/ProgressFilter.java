/*
 * Draws a texture through a shader program that transforms positions by vertexMatrix and texture
 * coordinates by textureMatrix, and that also receives a float uniform named progress.
 */
package app.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;

public class ProgressFilter extends GlShaderProgram {
    public ProgressFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlUtil.getTmpShaderString("08aae75c0f980c4a1fbe6ab5642f37d0"), true);
    }

    public void renderProgress(int textureId, float progress) {
        // The program must be current before its uniforms are set, and this must run on a thread
        // where the GL context is current.
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", textureId, 0);
        setUniform("progress", "1f", progress);
        super.drawQuad(false, false);
    }
}
