/*
 * Prism blur with uniform locations cached in initBuffersAndProgram. render uploads the current
 * size, the center, radius and strength. renderTexture first selects the program, since glUniform
 * calls apply to the program in use. It then renders with the texture's own width and height,
 * binds the texture to unit 0 and draws.
 */
package effect.shader;

import android.opengl.GLES20;

import app.gl.model.GlTexture;

import java.nio.FloatBuffer;

/**
 * 棱镜模糊Filter
 */
public class PrismBlurFilter extends ShaderEffect {

    public int resolutionLocation;
    public int centerLocation;
    public int radiusLocation;
    public int strengthLocation;
    public int textureLocation;
    /**
     * The center starts at (0.5, 0.5). The array is final and has no setter, so only its elements
     * can change; it is uploaded on every render.
     */
    public final float[] center = new float[]{0.5f, 0.5f};
    public final float[] resolution = new float[2];
    public final FloatBuffer centerBuffer = FloatBuffer.wrap(center);
    public final FloatBuffer resolutionBuffer = FloatBuffer.wrap(resolution);
    public float radius;
    public float strength;

    public PrismBlurFilter() {
        super("prism_blur_frag_fix.glsl");
    }

    @Override
    public void initBuffersAndProgram(String vertexShader, String fragmentShader) {
        super.initBuffersAndProgram(vertexShader, fragmentShader);
        resolutionLocation = GLES20.glGetUniformLocation(programId, "iChannelResolution");
        centerLocation = GLES20.glGetUniformLocation(programId, "uCenter");
        radiusLocation = GLES20.glGetUniformLocation(programId, "uRadius");
        strengthLocation = GLES20.glGetUniformLocation(programId, "uStrength");
        textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);
        resolution[0] = width;
        resolution[1] = height;
        resolutionBuffer.position(0);
        resolutionBuffer.put(resolution);
        resolutionBuffer.position(0);

        // Rewriting center through its wrapping buffer and resetting the position lets
        // glUniform2fv read both values from index 0.
        centerBuffer.position(0);
        centerBuffer.put(center);
        centerBuffer.position(0);

        GLES20.glUniform2fv(resolutionLocation, 1, resolutionBuffer);
        GLES20.glUniform2fv(centerLocation, 1, centerBuffer);
        GLES20.glUniform1f(radiusLocation, radius);
        GLES20.glUniform1f(strengthLocation, strength);
    }

    public void renderTexture(GlTexture texture) {
        GLES20.glUseProgram(programId);
        render(texture.getWidth(), texture.getHeight());
        bindTextureLocation(textureLocation, texture.getId(), 0);
        draw();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

}
