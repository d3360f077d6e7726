/*
 * Runs a vertex and fragment shader pair from assets, with texel width and height offset uniforms
 * set before each draw.
 */
package app.filter.effect2;

import app.gl.GlUtil;

public class NomoBlurFilter extends BaseGlFilter {

    public float widthOffset;
    public float heightOffset;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public NomoBlurFilter() {
        super(
            GlUtil.getShaderString("shader/effect/tone/nomo_blur_vs"),
            GlUtil.getShaderString("shader/effect/tone/nomo_blur_fs")
        );
    }

    @Override
    public boolean onInit() {
        super.onInit();
        texelWidthLocation = getUniformLocation("texelWidthOffset");
        texelHeightLocation = getUniformLocation("texelHeightOffset");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        // Sent on every draw, so a setParams change applies to the next frame.
        setFloat(texelWidthLocation, widthOffset);
        setFloat(texelHeightLocation, heightOffset);
    }

    @Override
    public void setParams(float[] params) {
        // Needs at least two entries, otherwise the old offsets stay; each is divided by 1000, so
        // 2 becomes 0.002.
        if (params != null && params.length >= 2) {
            widthOffset = params[0] / 1000.0f;
            heightOffset = params[1] / 1000.0f;
        }
    }

}
