/*
 * Draws a texture bound on unit 0 onto a quad through a fragment shader from
 * GlShaderProgram.tmpPath. FilterPipeline uses it to copy a blurred result back into its cached
 * frame.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class PassThroughFilter extends GlShaderProgram {

    public PassThroughFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.tmpPath("7c080275473087f990882585eb4847d7"), true);
    }

    public void render(int texture) {
        GLES20.glUseProgram(this.program);
        bindTexture("uTexture", texture, 0);
        super.drawQuad(true, false);
    }
}
