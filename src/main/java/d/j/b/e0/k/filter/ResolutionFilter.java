/*
 * Draws one texture from unit 0 onto a quad through a fragment shader from
 * GlShaderProgram.tmpPath, passing the reciprocals of width and height as uInverseResolution; a
 * height of 1920 gives about 0.00052.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class ResolutionFilter extends GlShaderProgram {

    public ResolutionFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.tmpPath("8e54d823973d90bcec74b41f3b63cf47"), true);
    }

    /**
     * A width or height of 0 makes the float division give infinity rather than throw.
     */
    public void renderWithSize(int texture, int width, int height) {
        GLES20.glUseProgram(this.program);
        bindTexture("uTexture", texture, 0);
        setUniform("uInverseResolution", "2f", new float[]{1.0f / width, 1.0f / height});
        super.drawQuad(true, false);
    }
}
