/*
 * Extends the base quad filter with six more samplers, inputImageTexture2 to inputImageTexture7,
 * on texture units 1 to 6, while the main input stays on unit 0. Callers store the texture ids
 * with setTextureIds, and setUniforms binds them during each base draw, before the base code
 * returns to unit 0 for the main texture.
 */
package filter.render.pass;

import android.opengl.GLES20;

public class MultiTextureFilter extends BaseFilter {
    /**
     * Until setTextureIds is called every id is 0, so each unit is bound to texture name 0.
     */
    public int texture2Id;
    public int texture2Location;
    public int texture3Id;
    public int texture3Location;
    public int texture4Id;
    public int texture4Location;
    public int texture5Id;
    public int texture5Location;
    public int texture6Id;
    public int texture6Location;
    public int texture7Id;
    public int texture7Location;

    public MultiTextureFilter() {
        super("moaidjfx");
    }

    public void release() {
        super.release();
    }

    public void onInit() {
        super.onInit();
        this.texture2Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        this.texture3Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture3");
        this.texture4Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture4");
        this.texture5Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture5");
        this.texture6Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture6");
        this.texture7Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture7");
    }

    public void setUniforms() {
        super.setUniforms();
        // Units start at 1 because the base draw binds the main input on unit 0 after this runs; a
        // sampler set to unit 0 here would read that main input instead.
        bindTextureUnit(this.texture2Location, this.texture2Id, 1);
        bindTextureUnit(this.texture3Location, this.texture3Id, 2);
        bindTextureUnit(this.texture4Location, this.texture4Id, 3);
        bindTextureUnit(this.texture5Location, this.texture5Id, 4);
        bindTextureUnit(this.texture6Location, this.texture6Id, 5);
        bindTextureUnit(this.texture7Location, this.texture7Id, 6);
    }

    /**
     * Activates the unit, binds the texture there and points the sampler at it; under OpenGL ES, a
     * location of -1 makes glUniform1i a silent no-op.
     */
    public final void bindTextureUnit(int location, int textureId, int unit) {
        // The unit stays active after return.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, unit);
    }

    public void setTextureIds(int texture2, int texture3, int texture4, int texture5, int texture6, int texture7) {
        // Only stores the ids; they take effect at the next draw through setUniforms.
        this.texture2Id = texture2;
        this.texture3Id = texture3;
        this.texture4Id = texture4;
        this.texture5Id = texture5;
        this.texture6Id = texture6;
        this.texture7Id = texture7;
    }
}
