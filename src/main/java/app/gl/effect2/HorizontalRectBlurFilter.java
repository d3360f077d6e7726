/*
 * Same horizontal blur pass as HorizontalBlurFilter, but the size and the x step come from the
 * aspect-fitted viewport instead of the full bounds. The constructor applies bounds, which also
 * computes that viewport.
 */
package app.gl.effect2;

import android.content.Context;
import android.opengl.GLES20;

public class HorizontalRectBlurFilter extends GlFilter {

    public int sizeLocation;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public float texelSize;

    public HorizontalRectBlurFilter(Context context, Bounds bounds){
        super(1);
        initShader(context, "bkepqdov", "qxcozbmy");
        applyBounds(bounds, false);
    }

    @Override
    public void onBeforeDraw() {
        GLES20.glUniform2f(sizeLocation, viewport.width(), viewport.height());
        GLES20.glUniform1f(texelWidthLocation, texelSize / viewport.width());
        GLES20.glUniform1f(texelHeightLocation, 0);
    }

    /**
     * initShader reaches createProgram through initShaderFromDir, so these three locations are
     * read before fetchLocations and before any draw.
     */
    @Override
    public void createProgram(Context context, String vertexPath, String fragmentPath, String dir) {
        super.createProgram(context, vertexPath, fragmentPath, dir);
        sizeLocation = GLES20.glGetUniformLocation(program, "u_Size");
        texelWidthLocation = GLES20.glGetUniformLocation(program, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(program, "texelHeightOffset");
    }

    public void setTexelSize(float texelSize) {
        this.texelSize = texelSize;
    }

}
