/*
 * Screen-blends two input textures under a strength uniform; GlowFilter calls drawDual with the
 * original as the first input and the glow layer as the second.
 */
package app.filter.effect2;

import app.filter.params.BufferUtils;
import com.cherisher.face.beauty.editor.R;

public class ScreenBlendFilter extends TwoInputFilter {
    public float strength;
    /**
     * Stays -1 until onInit looks the uniform up.
     */
    public int strengthHandle = -1;

    public ScreenBlendFilter() {
        super(BufferUtils.loadRawShader(R.raw.koloro_filter_screen_blend_fs));
    }

    public void setStrength(float v) {
        strength = v;
    }

    @Override
    public boolean onInit() {
        super.onInit();
        strengthHandle = getUniformLocation("strength");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(strengthHandle, strength);
    }
}
