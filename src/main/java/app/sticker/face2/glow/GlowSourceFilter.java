/*
 * Draws the glow source through a raw-resource shader weighted by the uTi and uTa uniforms. The
 * setters only store the weights, and onDrawArraysPre uploads them on every draw. This lets the
 * setters be called without a GL context, with the values taking effect at the next draw.
 */
package app.sticker.face2.glow;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;
import app.filter2.base.BaseGlFilter;

public class GlowSourceFilter extends BaseGlFilter {

    public static final String fragmentShader = GlUtil.readShaderFromRaw(R.raw.glow_source);

    public int tiLocation;
    public int taLocation;

    public float tiWeight = 0.4f;
    public float taWeight = 1.0f;

    public GlowSourceFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();

        tiLocation = GLES20.glGetUniformLocation(
                getProgram(), "uTi");
        taLocation = GLES20.glGetUniformLocation(
                getProgram(), "uTa");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // These calls only store the values; the upload happens at draw time.
        setTiWeight(tiWeight);
        setTaWeight(taWeight);
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Uploading on every draw means a weight changed between frames applies at the next draw.
        GLES20.glUniform1f(tiLocation, tiWeight);
        GLES20.glUniform1f(taLocation, taWeight);
    }

    public void setTiWeight(float weight) {
        this.tiWeight = weight;
    }

    public void setTaWeight(float weight) {
        this.taWeight = weight;
    }

}
