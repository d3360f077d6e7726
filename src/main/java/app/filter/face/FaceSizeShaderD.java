/*
 * Builds a face filter with three input textures from a fragment file in shader/face/. Before each
 * draw, it sends the bounds size to u_Size.
 */
package app.filter.face;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.effect2.Bounds;

public class FaceSizeShaderD extends FaceShaderBase {
    public int sizeUniform;

    public FaceSizeShaderD(Context ctx, Bounds bounds) {
        super(3);
        initShaderFromFragment(ctx, "szjkvlxh");
        applyBounds(bounds, true);
    }

    @Override
    public void onBeforeDraw() {
        GLES20.glUniform2f(this.sizeUniform, this.bounds.width, this.bounds.height);
    }

    @Override
    public void initShaderFromDir(Context ctx, String vertPath, String fragPath, String renderMode) {
        super.initShaderFromDir(ctx, vertPath, fragPath, renderMode);
        // This runs after the parent has built program, including when the constructor reaches it
        // through initShaderFromFragment.
        this.sizeUniform = GLES20.glGetUniformLocation(program, "u_Size");
    }
}
