package app.gl.filter.curve;

import app.gl.filter.blend.DualInputIntensityFilter;

/** Opens fast and slows down towards the end: 1 - (1 - t)². */
public class HighlightCurve implements DualInputIntensityFilter.Curve {
    @Override
    public float map(float t) {
        return 1f - (1f - t) * (1f - t);
    }
}
