/*
 * GlFilter subclass that adds an intensity and fixed texel offsets as shader uniforms.
 * fetchLocations looks up the three uniform locations, and onBeforeDraw uploads the values before
 * each draw. BeautyFilterGroup uses two instances, at intensities 100 and 50.
 */
package app.beauty.face2;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;

public class GaussianBlurProgram extends GlFilter {
    /**
     * Uploaded as the intensity uniform on every draw; it is 0 until setIntensity is called.
     */
    public float r = 0.0F;

    public void setIntensity(float intensity) {
        r = intensity;
    }

    public GaussianBlurProgram(Context context, Bounds bounds) {
        // The shader names are relative to the directory in the last argument, whereas stageOne
        // and stageThree pass full paths and an empty last argument.
        initShaderFromDir(context, "jthsfbgm", "gmyiakxq", "shader/beauty/");
        applyBounds(bounds,false);
    }

    // texel offsets for a 720x1280 image and the blur intensity
    @Override
    public void onBeforeDraw() {
        // The base class sets its own state first, and then these three uniforms are set.
        super.onBeforeDraw();
        float[] hz = new float[]{1f / 720, 1f / 1280};
        GLES20.glUniform1f(this.texelWidthLocation, hz[0]);
        GLES20.glUniform1f(this.texelHeightLocation, hz[1]);
        GLES20.glUniform1f(this.intensityLocation, this.r);
    }

    public int intensityLocation = -1;
    public int texelWidthLocation  = -1;
    public int texelHeightLocation  = -1;
    @Override
    public void fetchLocations() {
        super.fetchLocations();
        // Locations are read from program and stay -1 until this runs. A glUniform call on -1 is
        // ignored.
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
        texelWidthLocation = GLES20.glGetUniformLocation(program, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(program, "texelHeightOffset");
    }
}
