/*
 * Draws the vertical pass of a separable blur: the x step is 0 and the y step texelSize /
 * bounds.height, so 3 over 1280 rows gives about 0.0023. Bounds must be set before draw.
 */
package app.gl.effect2;

import android.content.Context;
import android.opengl.GLES20;

public class VerticalBlurFilter extends GlFilter {

    public int sizeLocation;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public float texelSize;

    public VerticalBlurFilter(Context context){
        super(1);
        initShader(context, "bkepqdov", "qxcozbmy");
    }

    @Override
    public void onBeforeDraw() {
        GLES20.glUniform2f(sizeLocation, bounds.width, bounds.height);
        GLES20.glUniform1f(texelWidthLocation, 0);
        GLES20.glUniform1f(texelHeightLocation, texelSize / bounds.height);
    }

    /**
     * Reached from the constructor's initShader through initShaderFromDir, so the locations exist
     * before any draw.
     */
    @Override
    public void createProgram(Context context, String vertexPath, String fragmentPath, String dir) {
        super.createProgram(context, vertexPath, fragmentPath, dir);
        sizeLocation = GLES20.glGetUniformLocation(program, "u_Size");
        texelWidthLocation = GLES20.glGetUniformLocation(program, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(program, "texelHeightOffset");
    }

    public void applyBoundsOnly(Bounds size){
        super.applyBounds(size, false);
    }

    public void setTexelSize(float texelSize) {
        this.texelSize = texelSize;
    }

}
