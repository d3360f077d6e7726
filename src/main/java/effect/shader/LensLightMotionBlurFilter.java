/*
 * Lens-light motion blur that sends the render size as iResolution on each render, along with
 * intensity, direction and the integer sample count samplesMulti. The setters only store these
 * values for the next draw.
 */
package effect.shader;

public class LensLightMotionBlurFilter extends ShaderEffect {
    public final float[] resolution = new float[2];

    public float direction;
    public float intensity;
    public int samples;

    public LensLightMotionBlurFilter() {
        super("lens_light_motion_blur.fsh");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);

        // The array is refilled on every call, so iResolution follows the size given to this
        // render.
        resolution[0] = width;
        resolution[1] = height;
        setUniform("iResolution", "2f", resolution);
        setUniform("uIntensity", "1f", intensity);
        setUniform("uDirection", "1f", direction);
        setUniform("samplesMulti", "1i", samples);
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setSamples(int samples) {
        this.samples = samples;
    }

}
