package app.filter2.curve;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.effect2.ToneCurveFilter;
import app.gl.model.ShaderProgram;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The curves tool: a master curve and one curve per channel, points in 0..1 on both axes, turned
 * into a 256-entry lookup (each channel value moved by its curve's and the master curve's offsets)
 * that applyTone draws the image through into the bound target.
 */
public class CurveToneFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D curveTexture;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float r = texture2D(curveTexture, vec2(color.r, 0.5)).r;\n"
            + "    float g = texture2D(curveTexture, vec2(color.g, 0.5)).g;\n"
            + "    float b = texture2D(curveTexture, vec2(color.b, 0.5)).b;\n"
            + "    gl_FragColor = vec4(r, g, b, color.a);\n"
            + "}";
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final PointF[] IDENTITY = {new PointF(0f, 0f), new PointF(1f, 1f)};

    public PointF[] masterPoints = IDENTITY;
    public PointF[] redPoints = IDENTITY;
    public PointF[] greenPoints = IDENTITY;
    public PointF[] bluePoints = IDENTITY;
    public boolean dirty = true;
    public ShaderProgram program;
    public int curveTexture = -1;

    public void setMasterCurve(List<PointF> points) {
        masterPoints = toArray(points);
        dirty = true;
    }

    public void setRedCurve(List<PointF> points) {
        redPoints = toArray(points);
        dirty = true;
    }

    public void setGreenCurve(List<PointF> points) {
        greenPoints = toArray(points);
        dirty = true;
    }

    public void setBlueCurve(List<PointF> points) {
        bluePoints = toArray(points);
        dirty = true;
    }

    private static PointF[] toArray(List<PointF> points) {
        return points == null || points.size() < 2 ? IDENTITY : points.toArray(new PointF[0]);
    }

    /**
     * The RGBA lookup, 256 entries of 4 bytes: entry i of a channel is i plus that channel's and
     * the master curve's offsets at i, clamped to 0..255.
     */
    public byte[] buildLookup() {
        ArrayList<Float> master = ToneCurveFilter.toDeltas(masterPoints);
        ArrayList<Float> red = ToneCurveFilter.toDeltas(redPoints);
        ArrayList<Float> green = ToneCurveFilter.toDeltas(greenPoints);
        ArrayList<Float> blue = ToneCurveFilter.toDeltas(bluePoints);
        byte[] lookup = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            lookup[i * 4] = (byte) clamp(i + red.get(i) + master.get(i));
            lookup[i * 4 + 1] = (byte) clamp(i + green.get(i) + master.get(i));
            lookup[i * 4 + 2] = (byte) clamp(i + blue.get(i) + master.get(i));
            lookup[i * 4 + 3] = (byte) 255;
        }
        return lookup;
    }

    private static int clamp(float value) {
        return (int) Math.min(Math.max(value, 0), 255);
    }

    public void applyTone(int textureId) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            curveTexture = ids[0];
        }
        if (dirty) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(buildLookup()));
            dirty = false;
        }
        program.use();
        program.setTexture("inputImageTexture", 0, textureId);
        program.setTexture("curveTexture", 1, curveTexture);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
            GlUtil.deleteTexture(curveTexture);
            curveTexture = -1;
            dirty = true;
        }
    }
}
