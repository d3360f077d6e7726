/*
 * Provides a shader program that warps the eyes, with the fragment shader chosen by the
 * constructor flag, and also a separate mask-drawing path. In applyEyeWarp, landmarks become two
 * eye centres and radii in the 0..1 range. EyeShapeProgram then renders a warped frame from those
 * values, and this class's own program combines the source with the warped frame. renderEyeMask
 * uses the same program with a mask texture and maskRect instead. Call setFrameCache, plus
 * setMaskRect when using the mask path, before drawing.
 */
package app.beauty.effect;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import app.face.landmark2.GeometryUtil;
import app.eye.retouch.EyeShapeProgram;
import app.beauty.face2.GlShaderProgram;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class EyeShapeFilter extends GlShaderProgram {
    /**
     * Stores left x and y followed by right x and y, all in 0..1 coordinates. Radii are in the
     * same normalized units.
     */
    public final float[] eyeCenters = new float[4];
    public final float[] eyeRadii = new float[2];
    public RectF maskRect;

    /**
     * These buffers are reused on every draw, so applyEyeCenters allocates nothing per frame.
     */
    public final float[] center1Buf = new float[2];
    public final float[] center2Buf = new float[2];

    public final EyeShapeProgram eyeWarpFilter = new EyeShapeProgram();

    public TextureManager frameCache;

    public EyeShapeFilter(boolean left) {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.resolveShaderPath("shader/eyes/", left ? "uxwzdfqc" : "uxwzdfqd"), true);
    }

    public void setFrameCache(TextureManager cache) {
        this.frameCache = cache;
    }

    public void setMaskRect(RectF rect) {
        this.maskRect = rect;
    }

    @Override
    public void release() {
        super.release();
        eyeWarpFilter.release();
    }

    /**
     * Keeps this program and eyeWarpFilter on the same geometry.
     */
    @Override
    public void updateVertices(float[] vertex, float[] texture) {
        super.updateVertices(vertex, texture);
        eyeWarpFilter.updateVertices(vertex, texture);
    }

    /**
     * Passing false means the y coordinates are not flipped. The warped intermediate is released,
     * and the caller owns the returned texture.
     */
    public GlTexture applyEyeWarp(GlTexture source, int width, int height, float intensity, float[] points) {
        computeEyeCenters(points, false);
        GlTexture warped = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(warped);
        eyeWarpFilter.drawEyes(width, height, eyeCenters, eyeRadii);
        frameCache.unbindFramebuffer();

        GlTexture output = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(output);
        applyEyeCenters(source.getTextureId(), warped.getTextureId(), width, height, intensity);
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(warped);
        return output;
    }

    public GlTexture renderEyeMask(GlTexture source, int maskTextureId, int width, int height, float intensity) {
        GlTexture output = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(output);
        GLES20.glUseProgram(program);
        bindTexture("sourceTexture", source.getTextureId(), 0);
        bindTexture("maskTexture", maskTextureId, 1);
        // The rectangle is sent as left, top, width and height rather than as right and bottom.
        float[] rect = new float[4];
        rect[0] = maskRect.left;
        rect[1] = maskRect.top;
        rect[2] = maskRect.width();
        rect[3] = maskRect.height();
        setUniform("maskRect", "4f", rect);
        float[] res = new float[2];
        res[0] = width;
        res[1] = height;
        setUniform("iResolution", "2f", res);
        // The texel step grows with the larger side. For example, at 720x1280 the scale is
        // 1280/700, about 1.829, giving a texelSize of about (0.00254, 0.00143).
        float scale = (float) (Math.max(width, height) / 700.0d);
        setUniform("texelSize", "2f", new float[]{scale / res[0], scale / res[1]});
        setUniform("strength", "1f", intensity);
        draw();
        frameCache.unbindFramebuffer();
        return output;
    }

    /**
     * s1 and s2 are the frame width and height, passed as floats. Both eye arrays must already be
     * filled by computeEyeCenters.
     */
    public final void applyEyeCenters(int source, int warp, float s1, float s2, float intensity) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", source, 0);
        bindTexture("inputImageTexture2", warp, 1);
        setUniform("width", "1f", s1);
        setUniform("height", "1f", s2);
        setUniform("radius1", "1f", eyeRadii[0]);
        setUniform("radius2", "1f", eyeRadii[1]);
        setUniform("brighten", "1f", intensity);
        center1Buf[0] = eyeCenters[0];
        center1Buf[1] = eyeCenters[1];
        center2Buf[0] = eyeCenters[2];
        center2Buf[1] = eyeCenters[3];
        setUniform("center1", "2f", center1Buf);
        setUniform("center2", "2f", center2Buf);
        draw();
    }

    /**
     * A null points array leaves the previous centres and radii in place. For example, landmark 74
     * at (0.2, -0.1) maps to (0.6, 0.45), and reverse changes y to 0.55. Each radius is 0.9 times
     * the distance between landmarks 74 and 73, or 77 and 76, in normalized units.
     */
    public final void computeEyeCenters(float[] points, boolean reverse) {
        if (points == null) {
            return;
        }
        PointF center1 = landmarkPoint(points, 74);
        eyeCenters[0] = center1.x;
        eyeCenters[1] = center1.y;
        eyeCenters[1] = reverse ? 1.0f - eyeCenters[1] : eyeCenters[1];
        PointF center2 = landmarkPoint(points, 77);
        eyeCenters[2] = center2.x;
        eyeCenters[3] = center2.y;
        eyeCenters[3] = reverse ? 1.0f - eyeCenters[3] : eyeCenters[3];
        float r1 = GeometryUtil.distanceBetween(landmarkPoint(points, 74), landmarkPoint(points, 73));
        float r2 = GeometryUtil.distanceBetween(landmarkPoint(points, 77), landmarkPoint(points, 76));
        eyeRadii[0] = r1 * 0.9f;
        eyeRadii[1] = r2 * 0.9f;
    }

    // Maps a landmark from [-1, 1] coordinates to [0, 1].
    public PointF landmarkPoint(float[] points, int idx) {
        float x = (points[idx * 2] * 0.5f) + 0.5f;
        float y = (points[(idx * 2) + 1] * 0.5f) + 0.5f;
        return new PointF(x, y);
    }
}
