package app.face.mask;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * A filter that combines two mask textures.
 */
public class MaskCombineFilter extends GlShaderProgram {

    /**
     * Positions go through vertexMatrix and texture coordinates through textureMatrix.
     */
    public MaskCombineFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                tmpPath("252d21958ef2c25662d6c8b0b5a88e02"), true);
    }

    /**
     * Binds both mask textures and draws.
     */
    public void setMaskTextures(int maskTexture1, int maskTexture2) {
        // Make the program current
        GLES20.glUseProgram(program);

        // Bind both mask textures
        bindTexture("maskTexture1", maskTexture1, 0);
        bindTexture("maskTexture2", maskTexture2, 1);
        // Draws at once, so the target framebuffer and both matrices must be ready before this
        // call.
        super.drawQuad(true, false);
    }
}
