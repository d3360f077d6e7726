/*
 * Darkens or lightens the image edges through a vignette shader with color, center, start and end
 * uniforms. setStrength picks the color and moves the start edge from a 0..100 percent, while
 * center and end keep their initial values. onPreDraw uploads the current values before each draw.
 */
package app.filter.effect2;

import app.gl.GlUtil;

public class VignetteFilter extends BaseGlFilter {

    public final float[] center = new float[] {
        0.5f,
        0.5f
    };

    public static final float[] zeroColor = new float[] {
        0.0f,
        0.0f,
        0.0f
    };
    public static final float[] oneColor = new float[] {
        1.0f,
        1.0f,
        1.0f
    };

    /**
     * Serves as the initial end value.
     */
    public final float startValue = 0.80f;
    public final float endValue = 0.70f;
    public final float edgeOffset = 0.25f;
    /**
     * 0.25 + 0.45 = 0.70, the largest start that setStrength can produce.
     */
    public final float edgeLevel = edgeOffset + 0.45f;

    public int colorHandle;
    public int centerHandle;
    public int startHandle;
    public int endHandle;

    /**
     * Refers to the center array itself, not a copy.
     */
    public float[] currentCenter = center;
    public float[] currentColor = zeroColor;
    public float currentStart = edgeLevel;
    public float currentEnd = startValue;

    public VignetteFilter() {
        super(GlUtil.getShaderString("shader/effect/tone/koloro_vignette_fs"));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        colorHandle = getUniformLocation("vignetteColor");
        centerHandle = getUniformLocation("vignetteCenter");
        startHandle = getUniformLocation("vignetteStart");
        endHandle = getUniformLocation("vignetteEnd");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        setVec2(centerHandle, currentCenter);
        setVec3(colorHandle, currentColor);
        setFloat(startHandle, currentStart);
        setFloat(endHandle, currentEnd);
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setStrength(params[0] * 100.0F);
        }
    }

    public void setStrength(double percent) {
        // Below 50 the color is white; from 50 up it is black.
        if (percent < 50.) {
            currentColor = oneColor;
        } else {
            currentColor = zeroColor;
        }

        // The start is 0.25 at 0 and at 100, and peaks at 0.7 at 50; a percent of 25 gives 0.25 +
        // 0.45 * 0.5 = 0.475.
        currentStart = (float) (edgeOffset + (0.45f * (1. - Math.abs(percent / 50. - 1.))));
    }
}
