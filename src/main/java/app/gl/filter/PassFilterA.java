/*
 * Builds a GlFilter with base argument 1 from a fixed shader pair and the given bounds. It adds no
 * uniforms beyond what the base class sets.
 */
package app.gl.filter;

import android.content.Context;

import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;

public class PassFilterA extends GlFilter {

    public PassFilterA(Context context, Bounds bounds) {
        super(1);

        //调用initShader，准备一个shader program ID
        initShader(context, "mtxfndgy", "tfoxmgej");
        applyBounds(bounds, false);
    }

    @Override
    public void onBeforeDraw() {
        super.onBeforeDraw();
    }

}
