package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

/**
 * Blur that grows with the distance from the centre, the second stage of CenterBlurFilter:
 * radius is the sharp area, angle the blur's turn.
 */
public class FocusBlurFilter extends BaseGlFilter {
    public int radiusLocation;
    public int angleLocation;
    public int resolutionLocation;
    public float radius = 0.5f;
    public float angle = 0.0f;

    public FocusBlurFilter() {
        this(GlUtil.getShaderString("shader/effect/blur/focus_devide.fsh"));
    }

    public FocusBlurFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void onInit() {
        super.onInit();
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRadius(radius);
        setAngle(angle);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        setFloat(angleLocation, angle);
    }
}
