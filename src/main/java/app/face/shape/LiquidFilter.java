/*
 * Moves image content around contour landmark 16 by building eight control points along a blended
 * direction and passing them, with per-point properties, to a shader program drawn as one quad.
 * Callers must fill landmarks (106 x,y pairs, so at least 212 floats), offsets (at least three
 * values) and strength before calling warp. warp reads these fields, draws into a texture
 * requested at the input's size, and returns that texture.
 */
package app.face.shape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.face.contour.PointGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.ArrayList;
import java.util.List;

public class LiquidFilter extends GlShaderProgram {

    // fields
    public float[] landmarks;

    /**
     * warp uses indices 0 and 1 as a direction, with y negated, and index 2 to scale strength by 1
     * minus its value.
     */
    public float[] offsets;

    public float strength;

    public LiquidFilter() {
        super(GlUtil.getTmpShaderString("69c210ed97540dcec6a0332937e59f34"), GlUtil.getTmpShaderString("31aeeecb037759a2ffaa7109d419be6b"), true);
    }

    @Override
    public void fetchLocations() {
        // These names must match attributes declared in the vertex shader; GL returns -1 for a
        // name it cannot find.
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "position");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
    }

    /**
     * Warps the face from landmark 16 along the warp direction using 8 liquid points.
     *
     * @param textureManager the texture manager
     * @param input          the input texture
     */
    public GlTexture warp(TextureManager textureManager, GlTexture input) {
        List<PointF> facePointList = new ArrayList<PointF>(106);
        for (int i = 0; i < 106; i++) {
            facePointList.add(new PointF(this.landmarks[i * 2], this.landmarks[i * 2 + 1]));
        }
        // The distance between landmarks 16 and 93 acts as face width, so the spacing grows with
        // the face's size in the image.
        PointF point1 = facePointList.get(16);
        PointF point2 = facePointList.get(93);
        float faceWidth = PointGeometry.distance(point1, point2);
        // The y offset is negated before normalising, which flips its vertical sense relative to
        // the landmark coordinates.
        PointF normalizedOffset = PointGeometry.normalizeVector(new PointF(this.offsets[0], -this.offsets[1]));
        PointF rightEdgeSmooth = PointGeometry.normalizeVector(PointGeometry.subtract(facePointList.get(49), facePointList.get(43)));
        // The direction is the offset's unit vector plus 0.3 times the unit vector from landmark
        // 43 to 49, then renormalised.
        PointF warpDirection = PointGeometry.normalizeVector(PointGeometry.add(normalizedOffset, PointGeometry.scaleByFactor(rightEdgeSmooth, 0.3f)));
        float distanceFactor = 0.12f;
        float contourStrength = strength * (1.0f - this.offsets[2]);
        // Example: strength 1, offsets[2] 0.5 and face width 200 give contourStrength 0.5 and
        // spacing 0.5 * 0.12 * 200 = 12.
        float spacing = contourStrength * (distanceFactor * faceWidth);
        PointF[] edge = new PointF[8];
        for (int i = 0; i < 8; i++) {
            // Points step 0.3 * spacing from landmark 16. With spacing 12 they sit 0, 3.6, 7.2 and
            // so on up to 25.2 units along the direction, so the first point lies on the landmark
            // itself.
            edge[i] = PointGeometry.add(facePointList.get(16), PointGeometry.scaleByFactor(warpDirection, i * spacing * 0.3f));
        }


        float[] points = new float[16];
        for (int i = 0; i < 8; i++) {
            points[i * 2] = edge[i].x;
            points[i * 2 + 1] = edge[i].y;
        }

        float[] caches = new float[32];
        //    元素4个一组
        float[] cache = new float[]{warpDirection.x, warpDirection.y, faceWidth, spacing};
        // Every point gets the same four properties, laid out as the vec4 array that the 4fv
        // upload expects.
        for (int i = 0; i < 8; i++) {
            caches[i * 4] = cache[0];
            caches[i * 4 + 1] = cache[1];
            caches[i * 4 + 2] = cache[2];
            caches[i * 4 + 3] = cache[3];
        }
        GlTexture targetTexture = textureManager.createTextureSized(input.getWidth(), input.getHeight());
        textureManager.bindOutput(targetTexture);
        // The target is cleared to transparent black, so any pixel the quad does not write holds
        // no stale data.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", input.getTextureId(), 0);
        setUniform("liquidPoints", "2fv", points);
        setUniform("liquidPointProperties", "4fv", caches);
        // This count matches the eight points and the eight property groups uploaded above.
        setUniform("liquidPointCount", "1i", 8);
        setUniform("iResolution", "2f", new float[]{targetTexture.getWidth(), targetTexture.getHeight()});
        super.drawQuad(false, false);
        textureManager.unbindFramebuffer();
        return targetTexture;
    }
}
