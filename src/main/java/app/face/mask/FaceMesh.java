/*
 * Turns a set of landmarks into a triangle mesh for GPU drawing. setLandmarks maps the points from
 * the -1 to 1 range into pixels. updateGeometry then builds the full vertex list, scales it to 0
 * to 1 of the image and records the bounds of one run of vertices. The fixed triangle and
 * texture-coordinate tables are wrapped into buffers once. The three get*Vbo methods upload
 * buffers lazily and cache their ids, and release deletes them. Each new set of landmarks drops
 * the position buffer, so the next getPointVbo uploads fresh positions, while the other two
 * buffers stay as first built.
 */
package app.face.mask;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Size;

import app.face.contour.LandmarkGeometry;
import app.face.contour.PointGeometry;
import app.gl.GlUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceMesh {
    /**
     * Each triple is one triangle of indices into the list from buildPointList, so every index
     * must stay below that list's length; the largest one used is 165.
     */
    public final int[] triangleIndices = new int[]{
            /* Tesselation path */
            37, 52, 34,
            52, 37, 78,
            52, 121, 34,
            121, 52, 123,
            34, 121, 119,
            78, 37, 38,
            52, 165, 125,
            165, 52, 78,
            41, 159, 161,
            159, 41, 38,
            165, 78, 79,
            79, 78, 38,
            141, 165, 143,
            165, 141, 139,
            133, 165, 135,
            165, 133, 131,
            79, 61, 165,
            61, 79, 38,
            165, 61, 145,
            165, 131, 129,
            38, 157, 159,
            157, 38, 37,
            37, 34, 157,
            41, 161, 163,
            41, 163, 151,
            61, 38, 41,
            61, 41, 149,
            34, 119, 153,
            123, 52, 125,
            125, 165, 127,
            127, 165, 129,
            135, 165, 137,
            137, 165, 139,
            143, 165, 145,
            145, 61, 147,
            147, 61, 149,
            149, 41, 151,
            157, 34, 155,
            155, 34, 153,
    };

    /**
     * One u, v pair per vertex, in buildPointList order; the table ends with a pair near 0.5, 0.5
     * and four zero pairs, which line up with the final vertical point and the four image corners.
     */
    public final float[] textureCoords = new float[]{
            0.255945f, 0.420272f, 0.256665f, 0.449287f, 0.258499f, 0.478525f, 0.262483f, 0.507999f, 0.268164f, 0.537352f, 0.275460f, 0.566619f,
            0.283646f, 0.595303f, 0.294277f, 0.623060f, 0.308529f, 0.649588f, 0.326546f, 0.673935f, 0.347122f, 0.696612f, 0.369976f, 0.717679f,
            0.394031f, 0.737404f, 0.419596f, 0.755411f, 0.447266f, 0.770616f, 0.478380f, 0.779723f, 0.511047f, 0.781990f, 0.543007f, 0.777783f,
            0.572734f, 0.767141f, 0.598566f, 0.751217f, 0.622099f, 0.732821f, 0.644746f, 0.712826f, 0.666082f, 0.691475f, 0.685370f, 0.668576f,
            0.701934f, 0.644341f, 0.714709f, 0.617939f, 0.724141f, 0.590433f, 0.731163f, 0.561952f, 0.736679f, 0.533022f, 0.740629f, 0.504119f,
            0.743370f, 0.475288f, 0.744479f, 0.446464f, 0.744694f, 0.417685f, 0.291291f, 0.386173f, 0.323519f, 0.356695f, 0.363734f, 0.351955f,
            0.404851f, 0.358780f, 0.441875f, 0.371100f, 0.552769f, 0.369072f, 0.590719f, 0.357002f, 0.631247f, 0.351406f, 0.671041f, 0.358583f,
            0.701397f, 0.390000f, 0.500469f, 0.430512f, 0.500983f, 0.470683f, 0.501507f, 0.510452f, 0.502336f, 0.549683f, 0.447837f, 0.571380f,
            0.474739f, 0.577760f, 0.502984f, 0.581916f, 0.531165f, 0.576531f, 0.557347f, 0.569286f, 0.340395f, 0.430098f, 0.362615f, 0.416650f,
            0.417237f, 0.424129f, 0.434520f, 0.443984f, 0.410450f, 0.444535f, 0.360228f, 0.439917f, 0.565717f, 0.443645f, 0.582195f, 0.423628f,
            0.636838f, 0.416151f, 0.659101f, 0.429115f, 0.639962f, 0.438723f, 0.590257f, 0.443885f, 0.326342f, 0.375573f, 0.363875f, 0.374041f,
            0.403094f, 0.381121f, 0.439463f, 0.391383f, 0.555514f, 0.389665f, 0.592457f, 0.379427f, 0.630888f, 0.373086f, 0.667426f, 0.376745f,
            0.390983f, 0.413799f, 0.384856f, 0.444893f, 0.387661f, 0.432251f, 0.608522f, 0.413355f, 0.616128f, 0.444008f, 0.612340f, 0.431564f,
            0.466551f, 0.434958f, 0.533672f, 0.434114f, 0.452382f, 0.520495f, 0.549074f, 0.518403f, 0.433087f, 0.551304f, 0.570472f, 0.548707f,
            0.398247f, 0.622796f, 0.438787f, 0.617309f, 0.479465f, 0.613084f, 0.502453f, 0.617205f, 0.525750f, 0.612024f, 0.567534f, 0.614691f,
            0.609598f, 0.618985f, 0.582905f, 0.658264f, 0.543364f, 0.684866f, 0.506234f, 0.691755f, 0.469109f, 0.686855f, 0.426918f, 0.661837f,
            0.408244f, 0.626370f, 0.472741f, 0.631329f, 0.502954f, 0.632828f, 0.533752f, 0.629669f, 0.600016f, 0.622853f, 0.538579f, 0.655891f,
            0.504507f, 0.661088f, 0.470652f, 0.657533f, 0.387661f, 0.432251f, 0.612340f, 0.431564f, 0.255973f, 0.384295f, 0.265157f, 0.340725f,
            0.290367f, 0.300383f, 0.329885f, 0.266018f, 0.381018f, 0.239971f, 0.440281f, 0.224018f, 0.503635f, 0.219247f, 0.566764f, 0.225981f,
            0.625364f, 0.243762f, 0.675443f, 0.271379f, 0.713588f, 0.306950f, 0.737199f, 0.348049f, 0.744666f, 0.391877f, 0.071609f, 0.355815f,
            0.072869f, 0.406592f, 0.076079f, 0.457759f, 0.083050f, 0.509338f, 0.092992f, 0.560706f, 0.105759f, 0.611924f, 0.120085f, 0.662119f,
            0.138689f, 0.710695f, 0.163631f, 0.757119f, 0.195161f, 0.799726f, 0.231168f, 0.839411f, 0.271163f, 0.876278f, 0.313260f, 0.910797f,
            0.357998f, 0.942309f, 0.406421f, 0.968917f, 0.460870f, 0.984854f, 0.518038f, 0.988823f, 0.573967f, 0.981459f, 0.625989f, 0.962837f,
            0.671196f, 0.934969f, 0.712378f, 0.902777f, 0.752010f, 0.867786f, 0.789348f, 0.830420f, 0.823103f, 0.790348f, 0.852090f, 0.747937f,
            0.874447f, 0.701734f, 0.890951f, 0.653598f, 0.903240f, 0.603755f, 0.912893f, 0.553129f, 0.919806f, 0.502548f, 0.924603f, 0.452094f,
            0.926544f, 0.401652f, 0.926920f, 0.351289f, 0.071658f, 0.292856f, 0.087730f, 0.216609f, 0.131847f, 0.146010f, 0.201003f, 0.085871f,
            0.290486f, 0.040289f, 0.394196f, 0.012372f, 0.505067f, 0.004021f, 0.615542f, 0.015806f, 0.718093f, 0.046924f, 0.805731f, 0.095253f,
            0.872484f, 0.157502f, 0.913802f, 0.229426f, 0.926871f, 0.306125f, 0.501727f, 0.506214f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
    };

    public final int[] pointVbo = new int[]{0};
    public final int[] texCoordVbo = new int[]{0};
    public final int[] indexVbo = new int[]{0};

    public Size imageSize;
    public PointF[] landmarks;
    /**
     * Vertex positions as x, y pairs in 0 to 1 of the image, clamped; getPointVbo uploads these.
     */
    public float[] normalizedPoints;
    /**
     * Landmarks in pixels with x and y interleaved, as passed to LandmarkGeometry.toContour.
     */
    public float[] pixelPoints;
    public int pointCoordCount;
    public int indexCount;
    public int texCoordCount;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer pointBuffer;
    public IntBuffer indexBuffer;

    /**
     * Bounds of vertices 119 to 164 as image fractions, without clamping.
     */
    public RectF faceBounds;

    /**
     * points holds x, y pairs in the -1 to 1 range with y pointing up; an odd trailing value is
     * not converted.
     */
    public void setLandmarks(float[] points, Size imageSize) {
        this.imageSize = new Size(imageSize.getWidth(), imageSize.getHeight());
        this.pixelPoints = new float[points.length];
        this.landmarks = new PointF[points.length / 2];

        int imageWidth = this.imageSize.getWidth();
        int imageHeight = this.imageSize.getHeight();

        for (int i = 0; i < points.length / 2; i += 1) {
            // x maps from -1..1 to 0..width, and y is flipped to run 0..height from the top: at
            // 720x1280, (0, 0.5) becomes (360, 320) and (-1, -1) becomes (0, 1280).
            float pixelX = (points[2 * i] + 1f) * imageWidth / 2f;
            float pixelY = (1f - points[2 * i + 1]) * imageHeight / 2f;
            PointF pixelPoint = new PointF(pixelX, pixelY);
            this.pixelPoints[2 * i] = pixelX;
            this.pixelPoints[2 * i + 1] = pixelY;
            this.landmarks[i] = pixelPoint;
        }

        // Must follow the loop, because the geometry reads landmarks and pixelPoints; the two
        // ensure calls build their buffers only on the first call.
        updateGeometry();
        ensureTexCoordBuffer();
        ensureIndexBuffer();
    }

    public final void updateGeometry() {
        List<PointF> points = buildPointList();
        normalizedPoints = new float[2 * points.size()];
        pointCoordCount = normalizedPoints.length;

        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            // Points outside the image are clamped before dividing: with width 720, an x of -10
            // gives 0 and an x of 800 gives 1.0.
            float x = Math.min(Math.max(0f, point.x), imageSize.getWidth());
            float y = Math.min(Math.max(0f, point.y), imageSize.getHeight());
            normalizedPoints[2 * i] = x / imageSize.getWidth();
            normalizedPoints[2 * i + 1] = y / imageSize.getHeight();
        }

        // Deleting the old buffer forces the next getPointVbo to upload the new positions;
        // otherwise the GPU would keep drawing the first set.
        if (pointVbo[0] > 0) {
            GLES20.glDeleteBuffers(pointVbo.length, pointVbo, 0);
            pointVbo[0] = 0;
        }
        pointBuffer = GlUtil.createFloatBuffer(normalizedPoints);

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = 0;
        float maxY = 0;
        // Uses raw pixel positions, so the bounds can fall outside 0 to 1 when those points lie
        // off-image; the list must hold at least 165 points.
        for (int i = 119; i <= 164; i++) {
            PointF point = points.get(i);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        minX = minX / imageSize.getWidth();

        minY = minY / imageSize.getHeight();

        maxX = maxX / imageSize.getWidth();

        maxY = maxY / imageSize.getHeight();

        faceBounds = new RectF(minX, minY, maxX, maxY);
    }

    /**
     * List order is the vertex numbering used by triangleIndices and textureCoords: the landmarks,
     * every third contour point, then lerpPoints results from vertical toward landmarks 0 to 32
     * and toward list entries 106 to 118 with factor 1.75, then vertical itself, then the four
     * image corners in pixels.
     */
    public List<PointF> buildPointList() {
        List<PointF> ret = new ArrayList<>();
        Collections.addAll(ret, landmarks);

        float[] contour = LandmarkGeometry.toContour(pixelPoints);
        // Takes contour points 0, 3, 6 and so on; a contour of 39 points adds 13.
        for (int i = 0; i < contour.length / 2; i += 3) {
            ret.add(new PointF(contour[2 * i], contour[2 * i + 1]));
        }

        // Midpoint of landmarks 43 and 49.
        PointF vertical = PointGeometry.lerpPoints(landmarks[43], landmarks[49], 0.5f);
        for (int i = 0; i <= 32; i++) {
            PointF upPoint = PointGeometry.lerpPoints(vertical, landmarks[i], 1.75f);
            ret.add(upPoint);
        }

        for (int i = 106; i <= 106 + 12; i++) {
            // Reads back entries already in the list, so the landmarks and contour samples
            // together must number more than 118 for these indices to exist.
            PointF contourPoint = ret.get(i);
            PointF upPoint = PointGeometry.lerpPoints(vertical, contourPoint, 1.75f);
            ret.add(upPoint);
        }
        ret.add(vertical);

        // Image corners in pixels, which updateGeometry maps to (0,0), (1,0), (0,1) and (1,1).
        ret.add(new PointF(0f, 0f));
        ret.add(new PointF(imageSize.getWidth(), 0f));
        ret.add(new PointF(0f, imageSize.getHeight()));
        ret.add(new PointF(imageSize.getWidth(), imageSize.getHeight()));

        return ret;
    }

    /**
     * Built once from the fixed table; later calls keep the first buffer.
     */
    public final void ensureIndexBuffer() {
        if (indexBuffer == null) {
            indexCount = triangleIndices.length;
            indexBuffer = GlUtil.createIntBuffer(triangleIndices);
        }
    }

    public final void ensureTexCoordBuffer() {
        if (texCoordBuffer == null) {
            texCoordCount = textureCoords.length;
            texCoordBuffer = GlUtil.createFloatBuffer(textureCoords);
        }
    }

    /**
     * Deletes only the GL buffers that were created and resets their ids to 0; this needs the GL
     * context to be current.
     */
    public void release() {
        texCoordBuffer = null;
        indexBuffer = null;
        pointBuffer = null;
        if (pointVbo[0] > 0) {
            GLES20.glDeleteBuffers(pointVbo.length, pointVbo, 0);
            pointVbo[0] = 0;
        }

        if (texCoordVbo[0] > 0) {
            GLES20.glDeleteBuffers(texCoordVbo.length, texCoordVbo, 0);
            texCoordVbo[0] = 0;
        }

        if (indexVbo[0] > 0) {
            GLES20.glDeleteBuffers(indexVbo.length, indexVbo, 0);
            indexVbo[0] = 0;
        }
    }

    /**
     * Uploads the triangle indices at four bytes each on the first call and restores the element
     * buffer binding found before; setLandmarks must have run first so that indexBuffer and
     * indexCount are set.
     */
    public int[] getIndexVbo() {
        if (indexVbo[0] == 0) {
            int[] tmp = new int[]{0};
            GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, tmp, 0);
            GLES20.glGenBuffers(1, indexVbo, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 4, indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tmp[0]);
        }
        return indexVbo;
    }

    /**
     * Uploads the fixed texture coordinates once, restoring the array buffer binding as in
     * getIndexVbo.
     */
    public int[] getTexCoordVbo() {
        if (texCoordVbo[0] == 0) {
            int[] tmp = new int[]{0};
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, tmp, 0);
            GLES20.glGenBuffers(1, texCoordVbo, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordCount * 4, texCoordBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tmp[0]);
        }
        return texCoordVbo;
    }

    /**
     * updateGeometry zeroes pointVbo on every new set of landmarks, so the first call afterwards
     * uploads the latest positions.
     */
    public int[] getPointVbo() {
        if (pointVbo[0] == 0) {
            int[] tmp = new int[]{0};
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, tmp, 0);
            GLES20.glGenBuffers(1, pointVbo, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pointVbo[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pointCoordCount * 4, pointBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tmp[0]);
        }
        return pointVbo;
    }
}
