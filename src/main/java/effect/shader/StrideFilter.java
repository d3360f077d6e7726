/*
 * Shader pass loaded with GlUtil.getShaderString. It takes a stride uniform, which defaults to 2.0
 * and has no setter, and the render size as iResolution. Locations are cached when the program is
 * built, and values are uploaded after the base render.
 */
package effect.shader;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class StrideFilter extends ShaderEffect {
    public final float[] resolution = new float[2];
    public final FloatBuffer resolutionBuffer = FloatBuffer.wrap(resolution);

    public int strideLocation;
    public int resolutionLocation;

    public float stride = 2.0f;

    public StrideFilter() {
        super(ShaderEffect.VS, GlUtil.getShaderString("shader/skin/mdoifcnb") ,true);
    }

    @Override
    public void initBuffersAndProgram(String vertexShader, String fragmentShader) {
        super.initBuffersAndProgram(vertexShader, fragmentShader);
        strideLocation = getUniformLocation("stride");
        resolutionLocation = getUniformLocation("iResolution");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);

        resolution[0] = width;
        resolution[1] = height;
        // The buffer wraps the array; the position is reset after the put so glUniform2fv starts
        // at the width.
        resolutionBuffer.position(0);
        resolutionBuffer.put(resolution);
        resolutionBuffer.position(0);

        GLES20.glUniform1f(strideLocation, stride);
        GLES20.glUniform2fv(resolutionLocation, 1, resolutionBuffer);
    }

}
