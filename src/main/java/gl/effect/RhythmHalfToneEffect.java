/*
 * Shader effect driven by transform, scaleP, alpha and a resolution uniform. Each setter stores
 * its value and pushes it to the shader. onLocateUniforms finds the locations by name,
 * onApplyUniforms sends every stored value again, and onSizeChanged updates the resolution from
 * the new size.
 */
package gl.effect;

import android.opengl.GLES20;

import app.util.ScreenUtils;
import app.gl.GlUtil;

public class RhythmHalfToneEffect extends BaseEffect {
    public static final String fragmentShader = GlUtil.getShaderString("tmp/d87f0aa5b6d330bb13bf026ad8d296ac");
    /**
     * Locations start at -1 until onLocateUniforms fills them once the program is available.
     */
    public int transformLocation = -1;
    public int scalePLocation = -1;
    public int alphaLocation = -1;
    public int resolutionLocation = -1;
    /**
     * These defaults hold until applyParams supplies replacements; parameter values reach the
     * shader unscaled.
     */
    public float transform = 2f;
    public float scaleP = .3f;
    public float alpha = .3f;

    public RhythmHalfToneEffect() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    public void setScaleP(float scaleP) {
        this.scaleP = scaleP;
        setUniformFloat(scalePLocation, scaleP);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        setUniformFloat(alphaLocation, alpha);
    }

    public void setTransform(float transform) {
        this.transform = transform;
        setUniformFloat(transformLocation, transform);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        setUniformVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void applyParams(EffectParams params) {
        super.applyParams(params);
        // Sends the resolution again from the inherited width and height before the other values
        // are applied.
        onSizeChanged(width, height);
        // Each key is optional; an absent key leaves the previous value in place.
        if (params.contains("transform")) {
            setTransform(params.getFloat("transform"));
        }
        if (params.contains("scaleP")) {
            setScaleP(params.getFloat("scaleP"));
        }
        if (params.contains("alpha")) {
            setAlpha(params.getFloat("alpha"));
        }
    }

    @Override
    public void onLocateUniforms() {
        super.onLocateUniforms();
        transformLocation = GLES20.glGetUniformLocation(getProgram(), "transform");
        scalePLocation = GLES20.glGetUniformLocation(getProgram(), "scaleP");
        alphaLocation = GLES20.glGetUniformLocation(getProgram(), "alpha");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onApplyUniforms() {
        super.onApplyUniforms();
        setTransform(transform);
        setAlpha(alpha);
        setScaleP(scaleP);
        // Uses the filter's current size as the resolution.
        setUniformVec2(resolutionLocation, new float[]{width, height});
    }
}
