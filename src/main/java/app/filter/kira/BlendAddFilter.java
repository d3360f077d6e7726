/*
 * Two-input blend filter loaded from the kira shader assets; it passes the current viewport size
 * to its fragment shader as u_Size.
 */
package app.filter.kira;

import android.opengl.GLES20;

/**
 * add
 */
public class BlendAddFilter extends KiraBaseFilter {
    public BlendAddFilter() {
        super(2,"kira_default_vs","kira_blend_add_fs");
    }

    /**
     * Assigned by initLocations while the superclass constructor runs, so it must keep no
     * initializer, which would reset it afterwards.
     */
    public int  sizeLocation;
    @Override
    public void bindUniforms() {
        GLES20.glUniform2f(sizeLocation,viewport.width(),viewport.height());
    }

    @Override
    public void initLocations() {
        super.initLocations();
        sizeLocation = GLES20.glGetUniformLocation(program,"u_Size");
    }
}
