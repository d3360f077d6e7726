/*
 * Focus blur variant that only swaps in a different fragment shader; all uniforms and setters come
 * from FocusBlurFilter.
 */
package app.blur.filter;

import app.gl.GlUtil;

public class FocusRotateBlurFilter extends FocusBlurFilter {

    public FocusRotateBlurFilter() {
        super(GlUtil.getShaderString("shader/effect/blur/focus_rotate_devide.fsh"));
    }
}
