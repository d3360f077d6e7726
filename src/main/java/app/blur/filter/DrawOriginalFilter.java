/*
 * Draws the input texture through its own fragment shader, with the output resolution as a
 * uniform. After each draw it hands the texture id returned by the base draw to an optional
 * listener. It is the first member of CenterBlurFilter's group.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class DrawOriginalFilter extends BaseGlFilter {
    public int resolutionLocation = -1;
    /**
     * Optional; when null, the draw result is only returned.
     */
    public OutputListener listener;

    public DrawOriginalFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                GlUtil.getShaderString("shader/effect/blur/draw_ori.fsh"));

    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public int onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int texId = super.onDraw(textureId, vertexBuffer, textureBuffer);
        // The listener runs after the base draw finishes and receives the same id that onDraw
        // returns.
        if (this.listener != null) this.listener.onFrameDrawn(texId);
         return texId;
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");

    }

    /**
     * Callback that receives the texture id produced by each draw.
     */
    public interface OutputListener {
        void onFrameDrawn(int i);
    }
}
