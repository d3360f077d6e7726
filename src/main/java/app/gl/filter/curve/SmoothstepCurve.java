package app.gl.filter.curve;

import app.gl.filter.blend.DualInputIntensityFilter;

/** Opens slowly, fast in the middle, slowly again: 3t² - 2t³. */
public class SmoothstepCurve implements DualInputIntensityFilter.Curve {
    @Override
    public float map(float t) {
        return t * t * (3f - 2f * t);
    }
}
