/*
 * Combines two mask textures in a single quad pass. An inline vertex shader transforms positions
 * by vertexMatrix and texture coordinates by textureMatrix.
 */
package app.face.mask;

import static android.opengl.GLES20.*;

import app.beauty.face2.GlShaderProgram;

public class MaskBlendFilter extends GlShaderProgram {

    public MaskBlendFilter() {
        super(VERTEX_SHADER, GlShaderProgram.tmpPath("4d789a584ac8e02b202ca55059164625"), true);
    }

    /**
     * The textures go to units 0 and 1; intensity1 becomes autoIntensity, intensity2 becomes
     * manualIntensity, and useColor becomes a 1 or 0 float. Nothing is cleared first, so the quad
     * is drawn onto the bound target's existing contents.
     */
    public void drawMasks(int maskTexture1, int maskTexture2, float intensity1, float intensity2, boolean useColor) {
        glUseProgram(program);

        bindTexture("maskTexture1", maskTexture1, 0);
        bindTexture("maskTexture2", maskTexture2, 1);
        setUniform("autoIntensity", "1f", intensity1);
        setUniform("manualIntensity", "1f", intensity2);
        setUniform("useColor", "1f", useColor ? 1f : 0f);
        super.drawQuad(true, false);
    }

    private final static String VERTEX_SHADER =
            "precision highp float;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform mat4 vertexMatrix;\n" +
                    "uniform mat4 textureMatrix;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = vertexMatrix * position;\n" +
                    "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" +
                    "}";
}
