/*
 * Prism rotation shader with the locations for resolution, center, radius and the rotateAngle
 * array cached when the program is built. Each render uploads the size, the center, radius and 12
 * angles derived from the single angle field. The program must already be in use, since the
 * glUniform calls go to the current program.
 */
package effect.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 棱镜转动Filter，由一个角度计算出 12 个转动角度
 */
public class PrismRotateFilter extends ShaderEffect {

    public int resolutionLocation;
    public int centerLocation;
    public int radiusLocation;
    public int angleLocation;
    public final float[] center = new float[]{0.5f, 0.5f};
    public final float[] resolution = new float[2];
    public final float[] angles = new float[12];
    public final FloatBuffer centerBuffer = FloatBuffer.wrap(center);
    public final FloatBuffer resolutionBuffer = FloatBuffer.wrap(resolution);
    public final FloatBuffer anglesBuffer = FloatBuffer.wrap(angles);
    public float radius;
    public float angle;

    public PrismRotateFilter() {
        super("prism_frag_fix.glsl");
    }

    @Override
    public void initBuffersAndProgram(String vertexShader, String fragmentShader) {
        super.initBuffersAndProgram(vertexShader, fragmentShader);
        resolutionLocation = GLES20.glGetUniformLocation(programId, "iChannelResolution");
        centerLocation = GLES20.glGetUniformLocation(programId, "uCenter");
        radiusLocation = GLES20.glGetUniformLocation(programId, "uRadius");
        angleLocation = GLES20.glGetUniformLocation(programId, "rotateAngle");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);
        resolution[0] = width;
        resolution[1] = height;
        resolutionBuffer.position(0);
        resolutionBuffer.put(resolution);
        resolutionBuffer.position(0);

        //计算切换角度
        for (int i = 0; i < 12; i++) {
            // The 12 angles are spaced evenly from -10.8·angle to 1.2·angle in steps of
            // 12/11·angle. For angle = 1 they run -10.8, about -9.71, and so on up to 1.2.
            angles[i] = -10.8f * angle + i * angle * 12.0f / 11.0f;
        }
        anglesBuffer.position(0);
        anglesBuffer.put(angles);
        anglesBuffer.position(0);

        GLES20.glUniform2fv(resolutionLocation, 1, resolutionBuffer);
        GLES20.glUniform2fv(centerLocation, 1, centerBuffer);
        GLES20.glUniform1f(radiusLocation, radius);
        // angles.length (12) is the element count given to glUniform1fv, so the whole rotateAngle
        // array is written in one call.
        GLES20.glUniform1fv(angleLocation, angles.length, anglesBuffer);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

}
