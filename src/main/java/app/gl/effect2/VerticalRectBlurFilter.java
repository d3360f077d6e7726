/*
 * Vertical blur pass whose size and y step come from viewport, the aspect-fitted rectangle
 * computed when the constructor applies its bounds. Example: a viewport 1080 high with texelSize 2
 * gives a y step of about 0.00185 and an x step of 0.
 */
package app.gl.effect2;

import android.content.Context;
import android.opengl.GLES20;

public class VerticalRectBlurFilter extends GlFilter {

    public int sizeLocation;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public float texelSize;

    /**
     * Bounds are applied here because onBeforeDraw reads viewport, which stays null until bounds
     * are first applied; applying equal bounds later keeps the old viewport.
     */
    public VerticalRectBlurFilter(Context context, Bounds bounds){
        super(1);
        initShader(context, "bkepqdov", "qxcozbmy");
        applyBounds(bounds, false);
    }

    @Override
    public void onBeforeDraw() {
        GLES20.glUniform2f(sizeLocation, viewport.width(), viewport.height());
        GLES20.glUniform1f(texelWidthLocation, 0);
        GLES20.glUniform1f(texelHeightLocation, texelSize / viewport.height());
    }

    @Override
    public void initShaderFromDir(Context context, String vertexPath, String fragmentPath, String dir) {
        // initShader in the constructor routes here, so the three locations are read right after
        // fetchLocations.
        super.initShaderFromDir(context, vertexPath, fragmentPath, dir);
        sizeLocation = GLES20.glGetUniformLocation(program, "u_Size");
        texelWidthLocation = GLES20.glGetUniformLocation(program, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(program, "texelHeightOffset");
    }

    public void setTexelSize(float texelSize) {
        this.texelSize = texelSize;
    }

}
