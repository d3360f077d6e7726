/*
 * Builds a two-texture face filter from a fragment file in shader/face/. Before each draw, it
 * sends the bounds width and height to the u_Size uniform.
 */
package app.filter.face;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.effect2.Bounds;

public class FaceSizeShaderA extends FaceShaderBase {
    public int sizeUniform;

    public FaceSizeShaderA(Context ctx, Bounds bounds) {
        super(2);
        initShaderFromFragment(ctx, "iyxuobga");
        applyBounds(bounds, true);
    }

    @Override
    public void onBeforeDraw() {
        // Uses the bounds set by applyBounds in the constructor, which runs after the shader is
        // built and sizeUniform is known.
        GLES20.glUniform2f(this.sizeUniform, this.bounds.width, this.bounds.height);
    }

    @Override
    public void initShaderFromDir(Context ctx, String vertPath, String fragPath, String renderMode) {
        super.initShaderFromDir(ctx, vertPath, fragPath, renderMode);
        // Looked up only after the parent builds program. The constructor reaches this override
        // through initShaderFromFragment.
        this.sizeUniform = GLES20.glGetUniformLocation(program, "u_Size");
    }
}
