/*
 * Blur pass loaded from a raw resource. It takes a stride uniform, which defaults to 2.0 and has
 * no setter, and the render size as iResolution. Locations are cached when the program is built,
 * and values are uploaded after the base render on each draw.
 */
package effect.shader;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class StrideBlurFilter extends  ShaderEffect {
    public final float[] resolution = new float[2];
    public final FloatBuffer resolutionBuffer = FloatBuffer.wrap(resolution);

    public int strideLocation;
    public int resolutionLocation;

    public float stride = 2.0f;

    public StrideBlurFilter() {
        super(ShaderEffect.VS, GlUtil.readShaderFromRaw( R.raw.koloro_blur_h_fs_zxy_11_2) ,true);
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
        // The buffer wraps the array, so after refilling it the position is reset to 0 so that
        // glUniform2fv reads the width, then the height.
        resolutionBuffer.position(0);
        resolutionBuffer.put(resolution);
        resolutionBuffer.position(0);

        GLES20.glUniform1f(strideLocation, stride);
        GLES20.glUniform2fv(resolutionLocation, 1, resolutionBuffer);
    }

}
