/*
 * Builds a GlFilter from caller-supplied shaders and, before each draw, uploads two blur offsets,
 * each divided by the matching bounds dimension.
 */
package app.gl.filter;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;

public class DirectionalBlurFilter extends GlFilter {

    public int blurWidthLocation;
    public int blurHeightLocation;

    public float blurWidth = 0.0f;
    public float blurHeight = 0.0f;

    public DirectionalBlurFilter(Context context, Bounds bounds, String vertexShader, String fragmentShader) {
        super(1);

        initShader(context, vertexShader, fragmentShader);
        applyBounds(bounds, false);
    }

    @Override
    public void onBeforeDraw() {
        // For example, blurWidth 4 over a bounds width of 800 uploads 0.005. The bounds width and
        // height must be nonzero.
        GLES20.glUniform1f(blurWidthLocation,  blurWidth * 1f / bounds.width);
        GLES20.glUniform1f(blurHeightLocation, blurHeight * 1f / bounds.height);
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        // Called through the base class once program exists, so these locations belong to
        // program.
        blurWidthLocation = GLES20.glGetUniformLocation(program, "texBlurWidthOffset");
        blurHeightLocation = GLES20.glGetUniformLocation(program, "texBlurHeightOffset");
    }

    public void setBlurWidth(float blurWidth) {
        this.blurWidth = blurWidth;
    }

    public void setBlurHeight(float blurHeight) {
        this.blurHeight = blurHeight;
    }
}
