package app.gl.filter.blend;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * Mixes two textures with one of the hidden transition shaders (by key). The blend strength runs
 * through the curve first, so each transition can pace its opening differently.
 */
public class DualInputIntensityFilter extends GlShaderProgram {

    /** Maps a strength in 0..1 to the intensity the shader gets. */
    public interface Curve {
        float map(float t);
    }

    public final Curve curve;

    public DualInputIntensityFilter(String shaderKey, Curve curve) {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                tmpPath(shaderKey), true);
        this.curve = curve;
    }

    /**
     * Draws texture1 (unit 0) and texture2 (unit 1) into the bound target of width x height.
     */
    public void applyBlend(int texture1, int texture2, int width, int height, float strength) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
        setUniform("intensity", "1f", curve.map(strength));
        draw();
    }
}
