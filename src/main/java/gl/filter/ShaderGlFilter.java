package gl.filter;

import gl.effect.EffectParams;

/**
 * A BaseGlFilter given only its fragment shader, over the default quad vertex shader. Its keyed
 * parameters are read by subclasses; here they change nothing.
 */
public class ShaderGlFilter extends BaseGlFilter {

    public ShaderGlFilter(String fragmentShader) {
        super(DEFAULT_VERTEX_SHADER, fragmentShader);
    }

    public void applyParams(EffectParams params) {
    }
}
