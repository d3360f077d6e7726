/*
 * Runs one fragment pass that combines four input textures under twelve float uniforms. The vertex
 * stage transforms positions by vertexMatrix and texture coordinates by textureMatrix; the
 * fragment source is found through GlShaderProgram.tmpPath.
 */
package app.effect.highlight;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class ToneRangeProgram extends GlShaderProgram {
    public ToneRangeProgram() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", GlShaderProgram.tmpPath("f0921e1b09db4e3b32c41fd874309be2"), true);
    }

    /**
     * Binds image, matte, preview and highlight to texture units 0 to 3, sets the four float
     * triples, then draws at once, so the caller must bind the output target first.
     */
    public void setToneParams(int image, int matte, int preview, int highlight, float highlightR, float highlightG, float highlightB, float rangeR, float rangeG, float rangeB, float valueR, float valueG, float valueB, float spreadR, float spreadG, float spreadB) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", image, 0);
        bindTexture("inputImageTexture2", matte, 1);
        bindTexture("inputImageTexture3", preview, 2);
        bindTexture("inputImageTexture4", highlight, 3);
        setUniform("rih", "1f", highlightR);
        setUniform("gih", "1f", highlightG);
        setUniform("bih", "1f", highlightB);
        setUniform("ri", "1f", rangeR);
        setUniform("gi", "1f", rangeG);
        setUniform("bi", "1f", rangeB);
        setUniform("rv", "1f", valueR);
        setUniform("gv", "1f", valueG);
        setUniform("bv", "1f", valueB);
        setUniform("rs", "1f", spreadR);
        setUniform("gs", "1f", spreadG);
        setUniform("bs", "1f", spreadB);
        super.draw();
    }
}
