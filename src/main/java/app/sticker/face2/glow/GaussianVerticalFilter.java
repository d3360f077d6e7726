/*
 * Vertical half of the Gaussian blur, built the same way as the horizontal pass, with a
 * raw-resource fragment shader taking size and sigma uniforms. onInit resolves the uniform
 * locations, and onInitialized and onOutputSizeChanged push their values. render draws the first
 * texture in targets for the frame-callback path.
 */
package app.sticker.face2.glow;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.filter2.base.BaseGlFilter;
import app.media.render.graph.FrameCallback;
import app.media.render.graph.FrameCallbacks;

import java.util.Map;

public class GaussianVerticalFilter extends BaseGlFilter implements FrameCallback {

    public float sigma;
    public int sizeLocation;
    public int sigmaLocation;

    public GaussianVerticalFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlUtil.readShaderFromRaw(R.raw.gaussian_v));
    }

    @Override
    public void release() {
        super.destroy();
    }

    @Override
    public void render(Map<Integer, GlTexture> targets, int outputWidth, int outputHeight) {

        // Size and sigma are pushed again on every render call, so the values used come from the
        // current frame's size and the stored sigma.
        onOutputSizeChanged(outputWidth, outputHeight);

        setFloat(sigmaLocation, sigma);

        // targets needs at least one entry, and the first value in the map's iteration order is
        // drawn.
        GlTexture texture = (GlTexture) targets.values().toArray()[0];
        super.onDraw(texture.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(sizeLocation, new float[] {this.outputWidth, this.outputHeight});
    }

    @Override
    public void onInit() {
        super.onInit();
        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "size");
        sigmaLocation = GLES20.glGetUniformLocation(getProgram(), "sigma");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloatVec2(sizeLocation, new float[] { outputWidth, outputHeight } );
        setFloat(sigmaLocation, sigma);
    }

    public void setSigma(float sigma) {
        // Stored so that onInitialized and render can apply it again.
        this.sigma = sigma;
        setFloat(sigmaLocation, sigma);
    }

    @Override
    public boolean isEnabled() {
        return FrameCallbacks.isEnabled(this);
    }

}
