/*
 * Warps the lip region on the GPU by building concentric rings from a resampled convex outline of
 * landmarks 84 to 95. The rings are triangulated once, and the unmoved positions are kept as
 * texture coordinates. drawLipWarp shifts each ring by a fading share of one vector made from the
 * offset field and landmarks 46, 49 and 87. It then interpolates the rings about the moved
 * outline's centroid by a factor that depends on intensity. warpPass copies the input into a new
 * texture and the warped triangles are drawn over that copy. landmarks, offset and intensity must
 * be set before drawLipWarp.
 */
package app.face.shape;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.prilaren.jni.triangle.TriangleUtil;
import com.prilaren.jni.triangle.TriangulateIO;

import app.face.contour.PointGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.face2.GlShaderProgram;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class LipWarpFilter extends GlShaderProgram {
    public LipWarpFilter() {
        // The vertex stage transforms position by vertexMatrix and the texture coordinate by
        // textureMatrix, and the fragment stage only samples inputImageTexture, so the whole warp
        // comes from the mesh geometry.
        super("precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 vertexMatrix;\n" +
                "uniform mat4 textureMatrix;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vertexMatrix * position;\n" +
                "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" +
                "}", "precision highp float;\n" +
                "varying vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture;" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}", true);
    }

    /**
     * Multiplies the whole displacement and sets the centroid factor 1 - 0.1·intensity for the
     * outline; zero or negative values give factor 1.
     */
    public float intensity;
    /**
     * Owned by this filter and reused on every draw; it is freed in release.
     */
    public final PassthroughFilter warpPass = new PassthroughFilter();
    /**
     * 106 interleaved x,y pairs in input pixels; indices 0 to 211 are read.
     */
    public float[] landmarks;
    public float[] sourcePoints;
    /**
     * Only entries 0 and 1 are read, as a direction whose x is negated before it is scaled by 0.38
     * of the distance between landmarks 49 and 87.
     */
    public float[] offset;

    public static Point toCvPoint(PointF p) {
        return new Point(p.x, p.y);
    }

    /**
     * Narrows OpenCV's double coordinates to float.
     */
    public static PointF toPointF(Point p) {
        return new PointF((float) p.x, (float) p.y);
    }

    /**
     * The centroid is the mean of the points, built by adding each point divided by n. Each point
     * is then interpolated from the centroid with factor strength/d + 1, which puts it strength
     * units past its old distance along the centroid-to-point ray if lerp(a, b, t) is a + (b -
     * a)·t. Example: d = 20 and strength = 35 give 2.75. An empty list returns an empty list, and
     * a point on the centroid makes the factor infinite.
     */
    public static List<PointF> pullTowardCentroid(List<PointF> points, float strength) {
        List<PointF> lipPointsInner = new ArrayList<>();
        PointF lipCenter = new PointF(0, 0);
        for (int i = 0; i < points.size(); i++) {
            lipCenter = PointGeometry.add(lipCenter,
                    PointGeometry.scaleByFactor(points.get(i), 1f / points.size()));
        }
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            float s = strength / PointGeometry.distance(p, lipCenter) + 1;
            lipPointsInner.add(PointGeometry.lerp(lipCenter, p, s));
        }
        return lipPointsInner;
    }

    /**
     * Frees the base program first and then the owned warpPass.
     */
    @Override
    public void release() {
        super.release();

        if (warpPass != null) {
            warpPass.release();
        }
    }

    /**
     * Returns a new texture the size of input and only samples input. It needs landmarks with at
     * least 212 values, offset with at least 2, and a current GL context.
     */
    public GlTexture drawLipWarp(TextureManager textureManager, GlTexture input) {
        PointF[] landmarks = new PointF[106];
        for (int i = 0; i < 106; i++) {
            landmarks[i] = new PointF(this.landmarks[i * 2], this.landmarks[i * 2 + 1]);
        }

        // Example: lipDistance = 100 and offset = {0.1, 0.2} give (-3.8, 7.6) before pDown is
        // added; the sum is then multiplied by intensity.
        PointF pDirection = new PointF(-offset[0], offset[1]);

        float lipDistance = PointGeometry.distance(landmarks[49], landmarks[87]);
        float lipOffset = lipDistance * 0.38f;
        pDirection.x *= lipOffset;
        pDirection.y *= lipOffset;
        // The unit differences of landmarks 49 and 46, each taken against 87, are summed and
        // normalized, which gives the direction halfway between them. It is scaled to
        // 0.15·lipDistance, so a distance of 100 gives 15.
        PointF pDown = PointGeometry.scaleByFactor(PointGeometry.normalizeVector(PointGeometry.add(PointGeometry
                .normalizeVector(PointGeometry.subtract(landmarks[49], landmarks[87])), PointGeometry.normalizeVector
                (PointGeometry.subtract(landmarks[46], landmarks[87])))), lipDistance * 0.15f);
        pDirection = PointGeometry.add(pDirection, pDown);

        pDirection.x *= intensity;
        pDirection.y *= intensity;

        // Ring spacing is 0.35 of the same 49 to 87 distance, and the four rings use 1 to 4 times
        // it.
        float influenceW = PointGeometry.distance(landmarks[49], landmarks[87]) * 0.35f;

        float inputW = input.width();
        float inputH = input.height();

        List<PointF> lipPoints = new ArrayList<>();

        // MatOfPoint stores 32-bit integer coordinates, so the 12 landmarks become whole-pixel
        // points here.
        MatOfPoint points = new MatOfPoint();
        List<Point> samplePointsTmp = new ArrayList<>();
        for (int i = 84; i <= 95; i++) {
            samplePointsTmp.add(toCvPoint(landmarks[i]));
        }
        points.fromList(samplePointsTmp);
        MatOfInt returnHull = new MatOfInt();
        // index
        Imgproc.convexHull(points, returnHull);
        int[] returnHullArray = returnHull.toArray();
        // index > point
        Point[] originPointArray = points.toArray();
        Point[] hullPoints = new Point[returnHullArray.length];
        for (int i = 0; i < returnHullArray.length; i++) {
            hullPoints[i] = originPointArray[returnHullArray[i]];
        }
        MatOfPoint2f curve = new MatOfPoint2f();
        curve.fromArray(hullPoints);
        MatOfPoint2f curve2f = new MatOfPoint2f();
        // Drops hull vertices that lie within 1 pixel of the simplified closed polygon.
        Imgproc.approxPolyDP(curve, curve2f, 1, true);
        Point[] result = curve2f.toArray();
        List<PointF> hullPointsPoly = new ArrayList<>(result.length);
        for (int i = 0; i < result.length; i++) {
            hullPointsPoly.add(toPointF(result[i]));
        }

        float lipStickPerimeter = 0;

        for (int i = 0; i < hullPointsPoly.size(); i++) {
            // The modulo wraps the last vertex back to the first, so the perimeter includes the
            // closing edge.
            lipStickPerimeter += PointGeometry.distance(hullPointsPoly.get(i), hullPointsPoly.get((i + 1) %
                    hullPointsPoly.size()));
        }

        float stepPerim = lipStickPerimeter / 16;

        // resample the hull outline at roughly even steps
        for (int i = 0; i < hullPointsPoly.size(); i++) {
            PointF p1 = hullPointsPoly.get(i);
            PointF p2 = hullPointsPoly.get((i + 1) % hullPointsPoly.size());
            float d = PointGeometry.distance(p1, p2);
            int sampleNumber;
            // Each edge adds its start vertex plus ceil(d/step) - 1 evenly spaced interior points.
            // An edge 2.5 steps long gets points at 1/3 and 2/3, and a zero-length edge gives -1,
            // which skips the inner loop. With step at a sixteenth of the perimeter, the outline
            // ends up with at least 16 points.
            sampleNumber = (int) Math.ceil(d / stepPerim) - 1;
            lipPoints.add(p1);
            for (int j = 0; j < sampleNumber; j++) {
                lipPoints.add(PointGeometry.lerp(p1, p2, (float) (j + 1) / (sampleNumber + 1)));
            }
        }


        // Each ring is the same size as lipPoints and keeps its point order.
        List<PointF> lipPointsInner = pullTowardCentroid(lipPoints, influenceW);
        List<PointF> lipPointsInner2 = pullTowardCentroid(lipPoints, influenceW * 2);
        List<PointF> lipPointsInner3 = pullTowardCentroid(lipPoints, influenceW * 3);
        List<PointF> lipPointsInner4 = pullTowardCentroid(lipPoints, influenceW * 4);

        // Ring-major array: the outline comes first, then rings 1 to 4, each n = lipPoints.size()
        // long. Point j of ring m sits at m·n + j, and both passes and the triangle list use this
        // indexing.
        PointF[] points2PointFArray = new PointF[lipPoints.size() + lipPointsInner.size() + lipPointsInner2.size() +
                lipPointsInner3.size() + lipPointsInner4.size()];

        int index = 0;
        for (int i = 0; i < lipPoints.size(); i++) {
            points2PointFArray[index++] = lipPoints.get(i);
        }
        for (int i = 0; i < lipPointsInner.size(); i++) {
            points2PointFArray[index++] = lipPointsInner.get(i);
        }
        for (int i = 0; i < lipPointsInner2.size(); i++) {
            points2PointFArray[index++] = lipPointsInner2.get(i);
        }
        for (int i = 0; i < lipPointsInner3.size(); i++) {
            points2PointFArray[index++] = lipPointsInner3.get(i);
        }
        for (int i = 0; i < lipPointsInner4.size(); i++) {
            points2PointFArray[index++] = lipPointsInner4.get(i);
        }

        // input > tri mesh
        TriangulateIO in = new TriangulateIO();
        // Triangulated once from the unmoved points. The vertex pass indexes points2PointFArray
        // with the same triangle indices, so this relies on the triangulation keeping input order
        // and adding no points.
        in.numberofpoints = points2PointFArray.length;
        in.pointlist = new float[in.numberofpoints * 2];
        for (int i = 0; i < in.numberofpoints; i++) {
            in.pointlist[2 * i] = points2PointFArray[i].x;
            in.pointlist[2 * i + 1] = points2PointFArray[i].y;
        }
        TriangulateIO out = new TriangulateIO();
        TriangleUtil.triangulate(in, out);

        // fill in triPoints for out
        float[] triPoints = new float[out.numberoftriangles * 3 * 2];
        for (int i = 0; i < out.numberoftriangles; i++) {
            // triangle index
            int i1 = out.trianglelist[i * 3];
            int i2 = out.trianglelist[i * 3 + 1];
            int i3 = out.trianglelist[i * 3 + 2];

            // triangle vertex position2
            float p1x = out.pointlist[i1 * 2];
            float p1y = out.pointlist[i1 * 2 + 1];
            float p2x = out.pointlist[i2 * 2];
            float p2y = out.pointlist[i2 * 2 + 1];
            float p3x = out.pointlist[i3 * 2];
            float p3y = out.pointlist[i3 * 2 + 1];

            int base = i * 3 * 2;
            // Unmoved positions scaled to 0..1 serve as texture coordinates, so the image stays
            // pinned to the original mesh.
            triPoints[base] = p1x / inputW;
            triPoints[base + 1] = p1y / inputH;
            triPoints[base + 2] = p2x / inputW;
            triPoints[base + 3] = p2y / inputH;
            triPoints[base + 4] = p3x / inputW;
            triPoints[base + 5] = p3y / inputH;
        }

        // Ring m shifts by (1 - m/4)·pDirection, giving 1, 0.75, 0.5 and 0.25; the last ring gets
        // 0 and stays fixed, so the warp fades out there. Entries are reassigned rather than
        // mutated.
        int index2 = 0;
        for (int i = 0; i < lipPoints.size(); i++) {
            points2PointFArray[index2] = PointGeometry.add(points2PointFArray[index2], pDirection);
            index2++;
        }
        for (int i = lipPoints.size(); i < lipPoints.size() + lipPointsInner.size(); i++) {
            points2PointFArray[index2] = PointGeometry.add(points2PointFArray[index2], PointGeometry.scaleByFactor
                    (pDirection, 0.75f));
            index2++;
        }
        for (int i = lipPoints.size() + lipPointsInner.size(); i < lipPoints.size() + lipPointsInner.size() + lipPointsInner2.size(); i++) {
            points2PointFArray[index2] = PointGeometry.add(points2PointFArray[index2], PointGeometry.scaleByFactor(pDirection, 0.50f));
            index2++;
        }
        for (int i = lipPoints.size() + lipPointsInner.size() + lipPointsInner2.size(); i < lipPoints.size() +
                lipPointsInner.size() + lipPointsInner2.size() + lipPointsInner3.size(); i++) {
            points2PointFArray[index2] = PointGeometry.add(points2PointFArray[index2], PointGeometry.scaleByFactor(pDirection, 0.25f));
            index2++;
        }

        // Centroid of the already shifted outline, so the interpolation below is about the moved
        // lips.
        PointF center = new PointF(0, 0);
        for (int i = 0; i < lipPoints.size(); i++) {
            center = PointGeometry.add(center, PointGeometry.scaleByFactor(points2PointFArray[i], 1f / lipPoints.size()));
        }
        // Each ring is interpolated from that centroid with factor 1 - max(0, intensity·0.1·w),
        // where w is 1, 0.75, 0.5 or 0.25. Intensity 1 gives 0.9 on the outline and 0.975 on ring
        // 3. Negative intensity clamps to factor 1, and the last ring is again left alone.
        for (int i = 0; i < lipPoints.size(); i++) {
            points2PointFArray[i] = PointGeometry.lerp(center, points2PointFArray[i], 1 - Math.max(0, intensity * 0.1f));
        }
        for (int i = lipPoints.size(); i < lipPoints.size() + lipPointsInner.size(); i++) {
            points2PointFArray[i] = PointGeometry.lerp(center, points2PointFArray[i], 1 - Math.max(0, intensity *
                    0.1f * 0.75f));
        }
        for (int i = lipPoints.size() + lipPointsInner.size(); i < lipPoints.size() + lipPointsInner.size() + lipPointsInner2.size(); i++) {
            points2PointFArray[i] = PointGeometry.lerp(center, points2PointFArray[i], 1 - Math.max(0, intensity * 0.1f * 0.5f));
        }
        for (int i = lipPoints.size() + lipPointsInner.size() + lipPointsInner2.size(); i < lipPoints.size() +
                lipPointsInner.size() + lipPointsInner2.size() + lipPointsInner3.size(); i++) {
            points2PointFArray[i] = PointGeometry.lerp(center, points2PointFArray[i], 1 - Math.max(0, intensity * 0.1f * 0.25f));
        }


        // tri vert > NDC
        float[] triVertices = new float[out.numberoftriangles * 3 * 2];
        // Clip-space positions are computed as x / W · 2 - 1.
        for (int i = 0; i < out.numberoftriangles; i++) {
            // triangle index
            int i1 = out.trianglelist[i * 3];
            int i2 = out.trianglelist[i * 3 + 1];
            int i3 = out.trianglelist[i * 3 + 2];
            // triangle vertex position2
            float p1x = points2PointFArray[i1].x;
            float p1y = points2PointFArray[i1].y;
            float p2x = points2PointFArray[i2].x;
            float p2y = points2PointFArray[i2].y;
            float p3x = points2PointFArray[i3].x;
            float p3y = points2PointFArray[i3].y;
            int base = i * 3 * 2;
            triVertices[base] = (p1x / inputW) * 2 - 1f;
            triVertices[base + 1] = (p1y / inputH) * 2 - 1f;
            triVertices[base + 2] = (p2x / inputW) * 2 - 1f;
            triVertices[base + 3] = (p2y / inputH) * 2 - 1f;
            triVertices[base + 4] = (p3x / inputW) * 2 - 1f;
            triVertices[base + 5] = (p3y / inputH) * 2 - 1f;
        }

        // Copies input into tmp so pixels outside the mesh stay unchanged; the warped triangles
        // are then drawn into tmp on top.
        GlTexture tmp = textureManager.createTextureSized(input.width(), input.height());
        warpPass.input = input;
        warpPass.overlay = tmp;
        warpPass.render(textureManager);
        textureManager.bindOutput(tmp);

        // draw tri
        GLES20.glUseProgram(program);
        // Samples input rather than tmp, so the target texture is never read during the draw.
        bindTexture("inputImageTexture", input.textureId(), 0);
        // set mvp data
        textureMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, textureMatrixBuffer);
        vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, vertexMatrixBuffer);
        // set vertex data
        vertexBuffer.position(0);
        // A stride of 8 bytes is two floats per vertex, with one vertex per triangle corner.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(triVertices));
        // set tex data
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(triPoints));
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // Draws three vertices per triangle, in the order they were written to triVertices and
        // triPoints.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, out.numberoftriangles * 3);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glUseProgram(0);

        // Ends rendering into tmp before it is returned.
        textureManager.unbindFramebuffer();

        return tmp;
    }
}
