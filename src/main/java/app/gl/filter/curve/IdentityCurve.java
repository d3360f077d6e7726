package app.gl.filter.curve;

import app.gl.filter.blend.DualInputIntensityFilter;

/** Opens at an even pace: the strength as it is. */
public class IdentityCurve implements DualInputIntensityFilter.Curve {
    @Override
    public float map(float t) {
        return t;
    }
}
