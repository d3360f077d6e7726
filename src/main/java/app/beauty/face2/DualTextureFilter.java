/*
 * Draws one shader pass that samples two textures, bound to units 0 and 1, with no extra uniforms.
 */
package app.beauty.face2;

import android.opengl.GLES20;

public class DualTextureFilter extends GlShaderProgram {

    public DualTextureFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",tmpPath("4f8faa69bd46e2ba8b073c03f6936c52"),true);
    }

    public void drawDual( int texture1, int texture2) {
        GLES20.glUseProgram(program);
        // Unit numbers must differ per sampler, or the second bind would replace the first
        // texture.
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
        super.draw();
    }
}
