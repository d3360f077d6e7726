/*
 * Renders the glow layer for GlowFilter. It uploads one strength uniform, which GlowFilter sets to
 * the same 0..1 value it gives the screen blend.
 */
package app.filter.effect2;

import app.filter.params.BufferUtils;
import com.cherisher.face.beauty.editor.R;

public class GlowPass extends BaseGlFilter {
    public float strength;
    /**
     * Stays -1 until onInit finds the uniform.
     */
    public int strengthHandle = -1;

    public GlowPass() {
        super(BufferUtils.loadRawShader(R.raw.koloro_filter_glow2_fs));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        strengthHandle = getUniformLocation("strength");
        return true;
    }

    @Override
    public void onPreDraw() {
        setFloat(strengthHandle, strength);
        super.onPreDraw();
    }

    public void setStrength(float v) {
        strength = v;
    }
}
