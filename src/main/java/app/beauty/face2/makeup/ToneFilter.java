package app.beauty.face2.makeup;

import android.graphics.Color;
import android.opengl.GLES20;

import com.weltetec.xt.bean.MakeupBrushColorBean;

import app.config.MakeupBrushConfig;
import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.ShaderProgram;

import java.util.List;

/**
 * The makeup brush's tone pass: tints the picture with the brush colour at toneIndex of the makeup
 * colour list (white, no tint, when the list has none there), by the intensity.
 */
public class ToneFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec4 toneColor;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(mix(src.rgb, src.rgb * toneColor.rgb, intensity), src.a);\n"
            + "}";

    public ShaderProgram program;

    public void draw(int textureId, int toneIndex, int unused, float intensity, int width, int height) {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        int color = Color.WHITE;
        List<MakeupBrushColorBean> colors = MakeupBrushConfig.getInstance().getMakeupConfigs();
        if (toneIndex >= 0 && toneIndex < colors.size() && colors.get(toneIndex).color != null) {
            color = Color.parseColor(colors.get(toneIndex).color);
        }
        GLES20.glViewport(0, 0, width, height);
        program.use();
        program.setTexture("inputImageTexture", 0, textureId);
        program.setUniform4f("toneColor", Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
        program.setUniform1f("intensity", intensity);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
