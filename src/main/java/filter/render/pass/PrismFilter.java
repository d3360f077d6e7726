/*
 * Renders a prism effect in two passes: a PrismBlurFilter draws the source into an intermediate
 * texture, then this filter's own shader draws that result into a second new texture. The uniforms
 * are the source resolution, a fixed center, a radius and twelve rotation angles. setRadius and
 * setRotation take progress from 0 to 100 and pass the same derived values on to the sub-effect.
 */
package filter.render.pass;

import effect.shader.PrismBlurFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.nio.FloatBuffer;

public class PrismFilter extends BaseFilter {
    /**
     * Refilled from rotation on every setUniforms and uploaded as a float array to rotateAngle.
     */
    public final float[] angles = new float[12];
    /**
     * Fixed at the middle of texture space; nothing in this class changes it.
     */
    public final float[] center = new float[]{0.5f, 0.5f};
    public int centerLocation;
    /**
     * Set to the source width and height at the start of each process call.
     */
    public final float[] resolution = new float[2];
    public int resolutionLocation;
    public float radius = 0.0f;
    public int radiusLocation;
    public float rotation = 0.0f;
    public int rotationLocation;
    public PrismBlurFilter subEffect;

    public PrismFilter() {
        super("prism_frag_fix");
        this.subEffect = new PrismBlurFilter();
    }

    public void release() {
        super.release();
        if (this.subEffect != null) {
            this.subEffect.release();
            this.subEffect = null;
        }
    }

    public void onInit() {
        super.onInit();
        this.resolutionLocation = findUniformLocation("iChannelResolution");
        this.centerLocation = findUniformLocation("uCenter");
        this.rotationLocation = findUniformLocation("rotateAngle");
        this.radiusLocation = findUniformLocation("uRadius");
    }

    public void setUniforms() {
        super.setUniforms();
        // Twelve angles spread evenly around -10.8 * rotation, scaled by the rotation value.
        for (int i = 0; i < 12; i++) {
            // Angle i is rotation × (-10.8 + 12i/11). Rotation 1 gives -10.8 for i 0 up to 1.2 for
            // i 11 in steps of about 1.09, and rotation 0 makes all twelve angles zero.
            this.angles[i] = (-10.8f * this.rotation) + (((((float) i) * this.rotation) * 12.0f) / 11.0f);
        }
        setFloatArray(this.rotationLocation, this.angles);
        setVec2(this.resolutionLocation, this.resolution);
        setVec2(this.centerLocation, this.center);
        setFloat(this.radiusLocation, this.radius);
    }

    public GlTexture process(TextureManager textureManager, GlTexture sourceTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        this.resolution[0] = (float) sourceTexture.getWidth();
        this.resolution[1] = (float) sourceTexture.getHeight();
        // Intermediate target; the sub-effect draws into it while it is bound.
        GlTexture resultTex = textureManager.createTextureSized(sourceTexture.getWidth(), sourceTexture.getHeight());
        textureManager.bindOutput(resultTex);
        this.subEffect.renderTexture(sourceTexture);
        textureManager.unbindFramebuffer();
        GlTexture finalTexture = textureManager.createTextureSized(sourceTexture.getWidth(), sourceTexture.getHeight());
        textureManager.bindOutput(finalTexture);
        // Passes the intermediate to the base draw, which samples it on unit 0 and writes into
        // finalTexture.
        super.drawWithBuffers(resultTex.getTextureId(), vertexBuffer, textureBuffer);
        textureManager.unbindFramebuffer();
        // The intermediate is recycled here; the caller owns finalTexture, and sourceTexture is
        // left as it is.
        resultTex.recycle();
        return finalTexture;
    }

    public void setRadius(double progress) {
        // Progress 0 gives about 0.12, 50 gives about 0.56 and 100 gives about 1.0.
        this.radius = (float) (((progress / 100.0d) * 0.8799999952316284d) + 0.11999999731779099d);
        this.subEffect.setRadius(this.radius);
    }

    public void setRotation(double progress) {
        // Progress 50 gives 0.5, and the same value goes to the sub-effect as its strength.
        this.rotation = (float) (((progress / 100.0d) * 1.0d) + 0.0d);
        this.subEffect.setStrength(this.rotation);
    }
}
