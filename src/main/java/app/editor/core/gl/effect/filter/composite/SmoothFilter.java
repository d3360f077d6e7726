/*
 * Single shader pass whose fragment shader receives a smoothing amount, a threshold, an invert
 * flag and the output resolution as uniforms. CompositeFilter calls onSizeChanged with the reduced
 * smooth size and sets the three controls right before each draw. That way the resolution uniform
 * matches the target being rendered.
 */
package app.editor.core.gl.effect.filter.composite;

import android.opengl.GLES20;

import gl.effect.BaseEffect;

public class SmoothFilter extends BaseEffect {

    /**
     * These defaults hold only until CompositeFilter calls all three setters before drawing.
     */
    public float smoothing = 0.5f;
    public float threshold = 1.0f;
    public boolean invert = false;

    public int smoothingLocation;
    public int thresholdLocation;
    public int invertLocation;
    public int resolutionLocation;


    public SmoothFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                app.gl.GlUtil.getShaderString("tmp/8068f2ff4f35b43d0c713b19c8798618"));
    }

    public void setSmoothing(float smoothing) {
        this.smoothing = smoothing;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onInit() {
        super.onInit();
        smoothingLocation = GLES20.glGetUniformLocation(getProgram(), "smoothing");
        thresholdLocation = GLES20.glGetUniformLocation(getProgram(), "threshold");
        invertLocation = GLES20.glGetUniformLocation(getProgram(), "invert");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onDraw() {
        if (smoothingLocation > -1) {
            GLES20.glUniform1f(smoothingLocation, smoothing);
        }

        if (thresholdLocation > -1) {
            GLES20.glUniform1f(thresholdLocation, threshold);
        }

        if (invertLocation > -1) {
            // The boolean is sent as int 1 or 0, since the uniform is set with glUniform1i.
            GLES20.glUniform1i(invertLocation, invert ? 1 : 0);
        }

        if (resolutionLocation > -1) {
            // width and height come from the last onSizeChanged, which CompositeFilter calls with
            // the downscaled smooth size.
            GLES20.glUniform2f(resolutionLocation, width, height);
        }

        super.onDraw();
    }
}
