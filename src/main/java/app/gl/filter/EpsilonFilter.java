/*
 * Builds a GlFilter from a fixed shader pair and uploads one float uniform, eps, after the base
 * class's per-draw setup. eps defaults to 0.01.
 */
package app.gl.filter;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;

public class EpsilonFilter extends GlFilter {

    public int epsLocation;

    public float eps = 0.01f;

    public EpsilonFilter(Context context, Bounds bounds) {
        super(2);

        initShader(context, "mtxfndgy", "qneujhda");
        applyBounds(bounds, false);
    }

    @Override
    public void onBeforeDraw() {
        super.onBeforeDraw();
        // The value is uploaded on every draw, so a value given to setEps takes effect on the next
        // draw.
        GLES20.glUniform1f(epsLocation, eps);
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        epsLocation = GLES20.glGetUniformLocation(program, "eps");
    }

    public void setEps(float eps) {
        this.eps = eps;
    }
}
