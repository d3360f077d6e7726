package app.filter.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;
import app.render.pipeline.RenderContext;

/**
 * The automatic torso warp from a person's pose (17 keypoints of x, y normalized to the frame, 34
 * floats a person): it finds the neck, the shoulders, the chest and the belly, and warps around
 * them by the scales set, each in [-1, 1] with 0 leaving that part as it is. A positive breast
 * scale enlarges the chest, a positive belly or neck scale slims it, a positive shoulder scale
 * narrows the shoulders and a positive angle scale lowers them.
 */
public class BodyShapeRenderer {
    public static final int NOSE = 0;
    public static final int LEFT_SHOULDER = 5;
    public static final int RIGHT_SHOULDER = 6;
    public static final int LEFT_HIP = 11;
    public static final int RIGHT_HIP = 12;

    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 resolution;\n"
            + "uniform vec3 warps[4];\n"
            + "uniform float scales[4];\n"
            + "uniform vec3 shoulders[2];\n"
            + "uniform vec2 shoulderShift;\n"
            + "void main() {\n"
            + "    vec2 p = textureCoordinate * resolution;\n"
            + "    vec2 src = p;\n"
            + "    for (int i = 0; i < 4; i++) {\n"
            + "        vec2 d = p - warps[i].xy;\n"
            + "        float r = warps[i].z;\n"
            + "        float t = r > 0.0 ? clamp(1.0 - length(d) / r, 0.0, 1.0) : 0.0;\n"
            + "        src += d * scales[i] * 0.3 * t * t;\n"
            + "    }\n"
            + "    for (int i = 0; i < 2; i++) {\n"
            + "        vec2 d = p - shoulders[i].xy;\n"
            + "        float r = shoulders[i].z;\n"
            + "        float t = r > 0.0 ? clamp(1.0 - length(d) / r, 0.0, 1.0) : 0.0;\n"
            + "        float side = i == 0 ? -1.0 : 1.0;\n"
            + "        src -= vec2(side * shoulderShift.x, shoulderShift.y) * r * 0.3 * t * t;\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(inputImageTexture, src / resolution);\n"
            + "}";

    public final int filterLevel;
    public ShaderProgram program;
    public int width;
    public int height;
    public float neckScale;
    public float shoulderScale;
    public float angleShoulderScale;
    public float breastScale;
    public float bellyScale;
    /**
     * Neck, chest, belly and an unused fourth warp: centre x, y and radius in pixels.
     */
    public final float[] warps = new float[12];
    /**
     * Left and right shoulder: x, y and radius in pixels.
     */
    public final float[] shoulders = new float[6];
    public boolean hasBody;

    public BodyShapeRenderer(int filterLevel) {
        this.filterLevel = filterLevel;
    }

    public BodyShapeRenderer(RenderContext context) {
        this(0);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Places the warps on person index of points; a person past the end leaves no body to warp.
     */
    public void updateFromPoints(float[] points, int index) {
        hasBody = points != null && points.length >= (index + 1) * 34;
        if (!hasBody) {
            return;
        }
        PointF nose = point(points, index, NOSE);
        PointF leftShoulder = point(points, index, LEFT_SHOULDER);
        PointF rightShoulder = point(points, index, RIGHT_SHOULDER);
        PointF shoulderMid = mid(leftShoulder, rightShoulder);
        PointF hipMid = mid(point(points, index, LEFT_HIP), point(points, index, RIGHT_HIP));
        float shoulderWidth = distance(leftShoulder, rightShoulder);
        float torso = distance(shoulderMid, hipMid);

        setWarp(0, lerp(shoulderMid, nose, 0.35f), 0.35f * shoulderWidth);
        setWarp(1, lerp(shoulderMid, hipMid, 0.3f), 0.4f * shoulderWidth);
        setWarp(2, lerp(shoulderMid, hipMid, 0.7f), 0.45f * Math.max(shoulderWidth, torso * 0.6f));
        setWarp(3, new PointF(0, 0), 0);
        setShoulder(0, leftShoulder, 0.3f * shoulderWidth);
        setShoulder(1, rightShoulder, 0.3f * shoulderWidth);
    }

    public void setBodyPoints(float[] points, int index) {
        updateFromPoints(points, index);
    }

    public final PointF point(float[] points, int person, int keypoint) {
        int k = person * 34 + keypoint * 2;
        return new PointF(points[k] * width, points[k + 1] * height);
    }

    public static PointF mid(PointF a, PointF b) {
        return lerp(a, b, 0.5f);
    }

    public static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    public static float distance(PointF a, PointF b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    private void setWarp(int i, PointF center, float radius) {
        warps[i * 3] = center.x;
        warps[i * 3 + 1] = center.y;
        warps[i * 3 + 2] = radius;
    }

    private void setShoulder(int i, PointF center, float radius) {
        shoulders[i * 3] = center.x;
        shoulders[i * 3 + 1] = center.y;
        shoulders[i * 3 + 2] = radius;
    }

    /**
     * Per warp, how far a pixel moves toward (positive) or away from the centre: the neck and
     * belly scales slim, the breast scale enlarges.
     */
    public float[] warpScales() {
        return new float[]{neckScale, -breastScale, bellyScale, 0f};
    }

    public void setNeckScale(float scale) {
        neckScale = scale;
    }

    public void setShoulderScale(float scale) {
        shoulderScale = scale;
    }

    public void setAngleShoulderScale(float scale) {
        angleShoulderScale = scale;
    }

    public void setBreastScale(float scale) {
        breastScale = scale;
    }

    public void setBellyScale(float scale) {
        bellyScale = scale;
    }

    public void setNeckIntensity(float scale) {
        setNeckScale(scale);
    }

    public void setShoulderIntensity(float scale) {
        setShoulderScale(scale);
    }

    public void setBroadIntensity(float scale) {
        setAngleShoulderScale(scale);
    }

    public void setBoobIntensity(float scale) {
        setBreastScale(scale);
    }

    public void setBellyIntensity(float scale) {
        setBellyScale(scale);
    }

    public void resetParams() {
        neckScale = 0;
        shoulderScale = 0;
        angleShoulderScale = 0;
        breastScale = 0;
        bellyScale = 0;
        hasBody = false;
    }

    public void reset() {
        resetParams();
    }

    /**
     * Draws the warped texture into the bound target at the set size.
     */
    public void draw(int textureId) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, textureId);
        program.setUniform2f("resolution", width, height);
        float[] scales = hasBody ? warpScales() : new float[4];
        GLES20.glUniform3fv(program.getUniformLocation("warps"), 4, warps, 0);
        GLES20.glUniform1fv(program.getUniformLocation("scales"), 4, scales, 0);
        GLES20.glUniform3fv(program.getUniformLocation("shoulders"), 2, shoulders, 0);
        program.setUniform2f("shoulderShift", hasBody ? shoulderScale : 0, hasBody ? -angleShoulderScale : 0);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
