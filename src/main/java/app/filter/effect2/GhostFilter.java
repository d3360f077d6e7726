/*
 * Drives one shader effect through a single float uniform, amount, which setAmount stores and
 * onPreDraw uploads before each draw.
 */
package app.filter.effect2;

import app.filter.params.BufferUtils;
import com.cherisher.face.beauty.editor.R;

public class GhostFilter extends BaseGlFilter {

    public int amountHandle;
    /**
     * Zero until setAmount is called; no range is enforced here.
     */
    public float amount = 0;

    public GhostFilter() {
        super(BufferUtils.loadRawShader(R.raw.filter_ghost_fs_glsl));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        amountHandle = getUniformLocation("amount");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        setFloat(amountHandle, amount);
    }

    public void setAmount(float v) {
        amount = v;
    }
}
