/*
 * Screen-blend shader loaded from a raw resource. The "strength" location is looked up once when
 * the program is built. Each render sends the current strength after the base render, so
 * setStrength applies from the next draw.
 */
package effect.shader;

import android.opengl.GLES20;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;

public class ScreenBlendFilter extends ShaderEffect {
    public int strengthLocation;

    public float strength;

    public ScreenBlendFilter() {
        super(ShaderEffect.VS, GlUtil.readShaderFromRaw( R.raw.koloro_filter_screen_blend_fs),true);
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
