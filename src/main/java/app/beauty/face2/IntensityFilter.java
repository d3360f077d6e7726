/*
 * Draws a two-texture shader pass scaled by a float intensity uniform, which defaults to 1.0 and
 * is changed through setIntensity.
 */
package app.beauty.face2;

import android.opengl.GLES20;

public class IntensityFilter extends GlShaderProgram{
    public int intensityLocation;
    public float intensity = 1.0f;

    public IntensityFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",beautyShaderPath("kftnbbhg"),true);
    }

    @Override
    public void setup(String vertex, String frag) {
        super.setup(vertex, frag);
        // The location exists only once the program is linked, so it is read here in setup rather
        // than per draw.
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
    }

    public void draw(int inputTextureId, int referenceTextureId) {
        GLES20.glUseProgram(program);
        // Intensity is uploaded on every draw, so a setIntensity call takes effect on the next
        // draw.
        GLES20.glUniform1f(intensityLocation, intensity);
        bindTexture("inputImageTexture", inputTextureId, 0);
        bindTexture("inputImageTexture2", referenceTextureId, 1);
        super.draw();
    }

    public void setIntensity(float value) {
        intensity = value;
    }
}
