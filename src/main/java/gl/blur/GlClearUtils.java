/*
 * Fills the bound framebuffer's colour buffer with a single RGBA colour.
 */
package gl.blur;

import android.opengl.GLES30;

public class GlClearUtils {

    public static void clearColor(float r, float g, float b, float a) {
        GLES30.glClearColor(r, g, b, a);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }



}
