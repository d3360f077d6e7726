/*
 * Draws the horizontal pass of a separable blur: the shader gets the bounds size, a step of
 * texelSize / bounds.width along x and 0 along y. Bounds come from setBounds or applyBoundsOnly
 * and must be set before draw.
 */
package app.gl.effect2;

import android.content.Context;
import android.opengl.GLES20;

public class HorizontalBlurFilter extends GlFilter {

    public int sizeLocation;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public float texelSize;

    public HorizontalBlurFilter(Context context){
        super(1);
        initShader(context, "bkepqdov", "qxcozbmy");
    }

    /**
     * Example: texelSize 2 at width 720 gives an x step of about 0.0028 in texture coordinates.
     */
    @Override
    public void onBeforeDraw() {
        GLES20.glUniform2f(sizeLocation, bounds.width, bounds.height);
        GLES20.glUniform1f(texelWidthLocation, texelSize / bounds.width);
        GLES20.glUniform1f(texelHeightLocation, 0);
    }

    @Override
    public void initShader(Context context, String vertexPath, String fragmentPath) {
        super.initShader(context, vertexPath, fragmentPath);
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
