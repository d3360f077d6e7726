/*
 * Horizontal half of the Gaussian blur, using a raw-resource fragment shader that takes a size
 * vec2 and a sigma float. onInit looks up the uniform locations after the base has built the
 * program, and onInitialized pushes the stored size and sigma. render serves the frame-callback
 * path by drawing the first texture in targets with the stored sigma.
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

public class GaussianHorizontalFilter extends BaseGlFilter implements FrameCallback {

    public float sigma;
    public int sizeLocation;
    public int sigmaLocation;

    public GaussianHorizontalFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlUtil.readShaderFromRaw(R.raw.gaussian_h));
    }


    @Override
    public void release() {
        super.destroy();
    }

    @Override
    public void render(Map<Integer, GlTexture> targets, int textureWidth, int textureHeight) {
        // Does nothing when targets is null or empty. Otherwise it draws the first value in the
        // map's iteration order.
        if(targets != null && targets.size() > 0) {
            onOutputSizeChanged(textureWidth, textureHeight);

            setFloat(sigmaLocation, sigma);

            GlTexture texture = (GlTexture) targets.values().toArray()[0];
            super.onDraw(texture.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Sends the base filter's outputWidth and outputHeight, as updated by the super call just
        // before, as the size uniform.
        setFloatVec2(sizeLocation, new float[] {outputWidth, outputHeight});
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
        // Storing the value lets onInitialized and render apply sigma again later.
        this.sigma = sigma;
        setFloat(sigmaLocation, sigma);
    }

    @Override
    public boolean isEnabled() {
        return FrameCallbacks.isEnabled(this);
    }

}
