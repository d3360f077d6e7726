/*
 * Blur pass whose shader reads radius, light, angle, type, two 4×4 matrices and an optional second
 * texture. The setters only store values. onDrawBegin binds the second texture when one is set and
 * then uploads everything through applyUniforms, so changes take effect on the next draw.
 */
package gl.effect.blur;

import android.opengl.GLES20;

import app.filter.params.BufferUtils;
import gl.effect.BaseEffect;
import gl.effect.EffectParams;

public class DirectionalBlurFilter extends BaseEffect {

    public int inputTextureLocation;
    public int radiusLocation;
    public int lightLocation;
    public int angleLocation;
    public int typeLocation;

    /**
     * Identity by default; a null assignment is replaced by the shared identity matrix at upload
     * time.
     */
    public float[] vertexMatrix = BufferUtils.createIdentityMatrix();
    public int vertexMatrixLocation;
    public float[] textureMatrix = BufferUtils.createIdentityMatrix();
    public int textureMatrixLocation;

    /**
     * -1 means there is no second texture; any other id is bound to texture unit 1 at draw time.
     */
    public int textureId = -1;
    public float radius = .5f;
    public float light = .5f;
    public float angle = 0f;
    public int type = 0;

    public DirectionalBlurFilter(String vertexShaderCode, String fragmentShaderCode) {
        super(vertexShaderCode, fragmentShaderCode);
    }

    /**
     * Parameters are ignored here; subclasses can override this to read them.
     */
    @Override
    public void applyParams(EffectParams params) {

    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setLight(float light) {
        this.light = light;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }


    @Override
    public void onRelease() {
        super.onRelease();
        // Only forgets the id; this method issues no GL call to delete the texture.
        if (textureId > 0) {
            textureId = -1;
        }
    }

    @Override
    public void onDrawBegin() {
        super.onDrawBegin();
        // Skipped when the shader has no such sampler or no texture is set; the uniforms are
        // uploaded either way.
        if (inputTextureLocation > -1 && textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureLocation, 1);
        }
        applyUniforms();
    }

    @Override
    public void onLocateUniforms() {
        super.onLocateUniforms();
        vertexMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "uVertexMatrix");
        textureMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "uTextureMatrix");

        inputTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "uRadius");
        lightLocation = GLES20.glGetUniformLocation(getProgram(), "uLight");
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "uAngle");
        typeLocation = GLES20.glGetUniformLocation(getProgram(), "uType");
    }


    public final void applyUniforms() {
        if (vertexMatrix == null) {
            vertexMatrix = BufferUtils.identityMatrix;
        }
        if (textureMatrix == null) {
            textureMatrix = BufferUtils.identityMatrix;
        }

        // The matrices are sent without a location check; GL ignores uploads to location -1.
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0);

        if (radiusLocation > -1) {
            GLES20.glUniform1f(radiusLocation, radius);
        }
        if (lightLocation > -1) {
            GLES20.glUniform1f(lightLocation, light);
        }
        if (angleLocation > -1) {
            // The shader receives π minus the stored angle, so 0 arrives as π and π/2 arrives as
            // π/2.
            GLES20.glUniform1f(angleLocation, (float) (Math.PI - angle));
        }
        if (typeLocation > -1) {
            GLES20.glUniform1i(typeLocation, type);
        }
    }
}
