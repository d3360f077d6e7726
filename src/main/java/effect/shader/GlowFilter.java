/*
 * Glow shader whose fragment source comes from a raw resource. The "strength" uniform location is
 * looked up once when the program is built. Each render sends the current strength after the base
 * render, so setStrength takes effect on the next draw.
 */
package effect.shader;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;

public class GlowFilter extends ShaderEffect {
    public int strengthLocation;

    public float strength;

    public GlowFilter() {
        super(ShaderEffect.VS, GlUtil.readShaderFromRaw(R.raw.koloro_filter_glow2_fs),true);
    }

    @Override
    public void initBuffersAndProgram(String vertexShader, String fragmentShader) {
        super.initBuffersAndProgram(vertexShader, fragmentShader);
        strengthLocation = getUniformLocation("strength");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);
        GLES20.glUniform1f(strengthLocation, strength);
    }

    public void setStrength(float param) {
        strength = param;
    }

}
