/*
 * Shader pass that draws its input texture while handing the fragment shader a second texture, a
 * packed int color and two float controls as uniforms. onInit looks up the uniform locations on
 * the program, and onDraw uploads the current field values before passing control to the base
 * draw. CompositeFilter sets all four values through the setters right before each draw, so the
 * defaults hold only until then.
 */
package app.editor.core.gl.effect.filter.composite;

import android.opengl.GLES20;

import gl.effect.BaseEffect;
import app.gl.GlUtil;

public class BlendFilter extends BaseEffect {

    /**
     * -1 means there is no second texture, and onDraw then skips the sampler setup and the bind.
     */
    public int blendTexture = -1;
    public float blendIns = 0.0f;
    public float strength = 1.0f;
    public int blendColor = 0xffff0000;

    public int blendTextureLocation;
    public int blendInsLocation;
    public int strengthLocation;
    public int blendColorLocation;

    public BlendFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                app.gl.GlUtil.getShaderString("tmp/a3a094596d49ea16980d3a2742c607d9"));
    }

    public void setBlendIns(float blendIns) {
        this.blendIns = blendIns;
    }

    public void setBlendTexture(int textureId) {
        this.blendTexture = textureId;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    @Override
    public void onInit() {
        super.onInit();
        blendInsLocation = GLES20.glGetUniformLocation(getProgram(), "blendIns");
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        blendColorLocation = GLES20.glGetUniformLocation(getProgram(), "blendColor");
        blendTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onDraw() {
        // glGetUniformLocation returns -1 when the shader has no active uniform of that name, so
        // each upload is guarded and a missing uniform is skipped.
        if (blendInsLocation > -1) {
            GLES20.glUniform1f(blendInsLocation, blendIns);
        }

        if (strengthLocation > -1) {
            GLES20.glUniform1f(strengthLocation, strength);
        }

        if (blendColorLocation > -1) {
            // The packed int is turned into three floats for a vec3 uniform, so only three
            // channels reach the shader.
            final float[] colorVec3 = new float[3];
            GlUtil.setRgb(colorVec3, blendColor);
            GLES20.glUniform3fv(blendColorLocation, 1, colorVec3, 0);
        }

        if (blendTexture != -1) {
            if (blendTextureLocation > -1) {
                // The sampler uniform is pointed at texture unit 1 and the texture is bound on
                // that same unit, so these two numbers must stay in step.
                GLES20.glUniform1i(blendTextureLocation, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blendTexture);
            }
        }

        super.onDraw();
    }

    public void setBlendColor(int blendColor) {
        this.blendColor = blendColor;
    }
}
