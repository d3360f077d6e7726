/*
 * Brightness pass that sends minLimit, maxLimit and the integer inverted flag as uniforms on each
 * render, after the base render. Only minLimit has a setter; the other two are changed through
 * their public fields.
 */
package effect.shader;

public class LensLightBrightnessFilter extends ShaderEffect {

    public float minLimit = 0.8f;
    public float maxLimit = 1.0f;
    public int inverted = 0;

    public LensLightBrightnessFilter() {
        super("lens_light_brightness_pass.fsh");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);

        setUniform("minLimit", "1f", minLimit);
        setUniform("maxLimit", "1f", maxLimit);
        setUniform("inverted", "1i", inverted);
    }

    public void setMinLimit(float minLimit) {
        this.minLimit = minLimit;
    }

}
