/*
 * Draws one shader pass over two textures with a single float strength uniform set on each call.
 */
package app.beauty.face2;

import android.opengl.GLES20;

public class TwoInputStrengthFilter extends GlShaderProgram{

    public TwoInputStrengthFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", beautyShaderPath("wguzdmnf"),true);
    }

    public void drawWithStrength(int inputTextureId1, int inputTextureId2, float strength) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", inputTextureId1, 0);
        bindTexture("inputImageTexture2", inputTextureId2, 1);
        // Strength is set after the program is in use, as a uniform upload needs the active
        // program.
        setUniform("strength", "1f", strength);
        super.draw();
    }

}
