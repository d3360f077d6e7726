/*
 * Builds a GlFilter from a fixed shader pair and, before each draw, uploads texelStep, the
 * texture-coordinate size of one bounds pixel.
 */
package app.gl.filter;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;

public class TexelStepFilter extends GlFilter {
    public TexelStepFilter(Context context, Bounds bounds) {
        super(1);

        //调用initShader，准备一个shader program ID
        initShader(context, "mtxfndgy", "cbjgrztp");
        applyBounds(bounds, false);
    }

    @Override
    public void onBeforeDraw() {
        super.onBeforeDraw();
        // 单个像素对应的纹理坐标步长
        int loc = GLES20.glGetUniformLocation(program, "texelStep");
        // For 720 x 1280 bounds this uploads (1/720, 1/1280), about (0.00139, 0.00078).
        GLES20.glUniform2f(loc, 1f / bounds.width, 1f / bounds.height);
    }

}
