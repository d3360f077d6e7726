package app.filter.tone;

import android.opengl.GLES20;

/**
 * A mosaic of square cells, the cell size params[0] of the shorter side (0 leaves the image).
 */
public class VhsMosaicFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 size;\n" +
            "uniform float cell;\n" +
            "void main() {\n" +
            "    vec2 cellSize = vec2(max(1.0, cell * min(size.x, size.y))) / size;\n" +
            "    vec2 center = (floor(textureCoordinate / cellSize) + 0.5) * cellSize;\n" +
            "    gl_FragColor = texture2D(inputImageTexture, center);\n" +
            "}\n";

    public VhsMosaicFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 1) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("size", "", new float[]{width, height});
        setUniform("cell", "", params[0] * 0.1f);
        super.draw();
    }
}
