/*
 * Extends the single-texture filter with a second texture on unit 1 and a second coordinate
 * attribute, both looked up in onInit and bound around each draw.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;

import app.filter.params.BufferUtils;
import app.gl.model.GlTexture;

public class TwoInputFilter extends BaseGlFilter {

    public GlTexture secondInput;
    public int secondTextureLocation;
    public VertexAttribute secondCoordBuffer;

    public TwoInputFilter(String fragmentShader) {
        super(BufferUtils.readRawShader(R.raw.base_two_input_vs), fragmentShader);
    }

    @Override
    public boolean onInit() {
        // Does not call super.onInit, whose base version only returns true; a shader without
        // inputTextureCoordinate2 leaves secondCoordBuffer null.
        int texCoordLocation = getAttribLocation("inputTextureCoordinate2");
        if (texCoordLocation > -1) {
            this.secondCoordBuffer = new VertexAttribute(texCoordLocation, FilterCache.TEX_COORDINATE);
        }
        this.secondTextureLocation = getUniformLocation("inputImageTexture2");
        return true;
    }

    @Override
    public void onPreDraw() {
        if (this.secondCoordBuffer != null) {
            this.secondCoordBuffer.enable();
        }

        // Unit 1 is used because drawFrame binds the first input to unit 0 after this hook; with
        // no second input the sampler is left unset.
        if (this.secondInput != null && this.secondTextureLocation > -1) {
            this.secondInput.bindToUnit(GLES20.GL_TEXTURE1);
            setInt(this.secondTextureLocation, 1);
        }
    }

    @Override
    public void onPostDraw() {
        if (this.secondCoordBuffer != null) {
            this.secondCoordBuffer.disable();
        }
    }

    /**
     * The second texture stays in secondInput after the draw and is used by later draws until
     * replaced.
     */
    public boolean drawDual(GlTexture inputTexture, GlTexture inputTexture2, GlTexture outputTexture) {
        this.secondInput = inputTexture2;
        return super.drawToTarget(inputTexture, outputTexture);
    }

    public void setSecondInput(GlTexture texture) {
        this.secondInput = texture;
    }
}
