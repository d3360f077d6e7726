/*
 * Single-pass shader effect that feeds an amount and the current time into its fragment shader.
 * Uniform locations are looked up once the program exists, and the stored amount is sent again
 * whenever uniforms are applied.
 */
package gl.effect;

import android.opengl.GLES20;

import app.gl.GlUtil;

public class RgbGhostEffect extends BaseEffect {
    public static final String fragmentShader = GlUtil.getShaderString("tmp/c6c13475bdf17710fdd963e56034f3d4");

    public int iTimeLocation;
    public int amountLocation;

    public float amount = 0.048f;

    public RgbGhostEffect() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    @Override
    public void applyParams(EffectParams params) {
        super.applyParams(params);
        if (params.contains("amount")) {
            // Incoming values are percentages, so 4.8 becomes 0.048, the default.
            setAmount(params.getFloat("amount") / 100f);
        }
    }

    @Override
    public void onLocateUniforms() {
        super.onLocateUniforms();
        iTimeLocation = GLES20.glGetUniformLocation(getProgram(), "iTime");
        amountLocation = GLES20.glGetUniformLocation(getProgram(), "amount");
    }

    @Override
    public void onApplyUniforms() {
        super.onApplyUniforms();
        setAmount(amount);
    }

    @Override
    public void setTime(float iTime) {
        super.setTime(iTime);
        setUniformFloat(iTimeLocation, iTime);
    }

    /**
     * Keeps the value so that onApplyUniforms can send it again later.
     */
    public final void setAmount(float amount) {
        this.amount = amount;
        setUniformFloat(amountLocation, amount);
    }
}
