/*
 * Merges two input textures in a shader weighted by highlight and shadow values. The setters store
 * these values and onPreDraw uploads them before each draw, with GlUtil.checkGlError called
 * directly before and after the two uploads.
 */
package app.filter.effect2;

import app.gl.GlUtil;
import com.cherisher.face.beauty.editor.R;

public class MergeFilter extends TwoInputFilter {

    public float highlight;
    public float shadow;
    /**
     * Uniform locations looked up in onInit, so setting values only takes effect on draws after
     * initialisation.
     */
    public int highlightHandle;
    public int shadowHandle;

    public MergeFilter() {
        super(GlUtil.readShaderFromRaw(R.raw.koloro_weight_merge_fs));
    }

    public void setHighlight(float v) {
        highlight = v;
    }

    public void setShadow(float v) {
        shadow = v;
    }

    @Override
    public boolean onInit() {
        super.onInit();
        highlightHandle = getUniformLocation("highlight");
        shadowHandle = getUniformLocation("shadow");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        GlUtil.checkGlError("555444");
        setFloat(highlightHandle, highlight);
        setFloat(shadowHandle, shadow);
        GlUtil.checkGlError("555");
    }
}
