/*
 * Directional blur drawn through renderTexture rather than the base render. It selects the program
 * and looks up the uniform locations on its first call. It then sets angle, strength, radius, a
 * trigger of 0 and the texture size, binds the input to unit 0 and draws. The setters scale their
 * arguments: angle by π and radius by 10, while strength is stored as given.
 */
package effect.shader;

import android.opengl.GLES20;

import app.gl.model.GlTexture;

import app.util.ScreenUtils;

import java.nio.FloatBuffer;

/**
 * 运动模糊Filter
 */
public class MotionBlurFilter extends ShaderEffect {

    public final float[] size = new float[2];
    public final FloatBuffer sizeBuffer = FloatBuffer.wrap(size);
    public float angle = 0.0f;
    public float radius = 0.0f;
    public float strength = 0.0f;
    public int sizeLocation = -1;
    public int angleLocation = -1;
    public int radiusLocation = -1;
    public int strengthLocation = -1;
    public int triggerLocation = -1;
    public int textureLocation;
    public int texture2Location;
    public boolean initialized;

    public MotionBlurFilter() {
        super("filter_motion_blur_fs.glsl");
    }

    public void renderTexture(GlTexture textureId) {

        // 纹理宽度超过屏幕宽度时按比例放大半径
        float drawRadius = radius;
        // A texture wider than the screen gets a proportionally larger radius. For example, radius
        // 10 with a 2160-pixel texture on a 1080-pixel screen draws with 20; narrower textures
        // keep the stored radius.
        if (textureId.getWidth() > ScreenUtils.getScreenWidth()) {
            float screenRatio = (float) textureId.getWidth() / ScreenUtils.getScreenWidth();
            drawRadius *= screenRatio;
        }

        size[0] = textureId.getWidth();
        size[1] = textureId.getHeight();
        // sizeBuffer wraps size, so put copies the array onto itself. The position is reset to 0
        // because glUniform2fv reads from the buffer's current position.
        sizeBuffer.position(0);
        sizeBuffer.put(size);
        sizeBuffer.position(0);

        GLES20.glUseProgram(programId);
        // Locations are fetched only on the first call and are reused on later calls once
        // initialized is true.
        if (!initialized) {
            sizeLocation = GLES20.glGetUniformLocation(programId, "size");
            angleLocation = GLES20.glGetUniformLocation(programId, "angle");
            radiusLocation = GLES20.glGetUniformLocation(programId, "radius");
            strengthLocation = GLES20.glGetUniformLocation(programId, "strength");
            triggerLocation = GLES20.glGetUniformLocation(programId, "trigger");
            textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
            texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
            initialized = true;
        }
        GLES20.glUniform1f(angleLocation, angle);
        GLES20.glUniform1f(strengthLocation, strength);
        GLES20.glUniform1f(radiusLocation, drawRadius);
        GLES20.glUniform1i(triggerLocation, 0);
        GLES20.glUniform2fv(sizeLocation, 1, sizeBuffer);

        bindTextureLocation(textureLocation, textureId.getId(), 0);

        draw();
    }

    public void setAngle(double angle) {
        // For example, setAngle(0.5) stores about 1.5708, which is π/2.
        this.angle = (float) (angle * (float) Math.PI + 0.0);
    }

    public void setRadius(double radius) {
        // For example, setRadius(1.2) stores 12.
        this.radius = (float) (radius * 10.0 + 0.0);
    }

    public void setStrength(double strength) {
        this.strength = (float) (strength * 1.0 + 0.0);
    }

}
