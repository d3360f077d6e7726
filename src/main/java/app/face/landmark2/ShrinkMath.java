package app.face.landmark2;

import app.face.contour.FaceAlignUtil;

import com.prilaren.jni.triangle.TriangleUtil;
import com.prilaren.jni.triangle.TriangulateIO;

/**
 * The head-shrink mesh: the standard face laid over the face (FaceAlignUtil) plus the picture's corners,
 * triangulated. The face points are drawn scaled about the face centre by 1 - MAX_SHRINK * size (size in
 * -1..1: above 0 shrinks, below 0 enlarges) and shifted by offsetH, offsetV face sizes; the corners stay,
 * so the picture around the face stretches to follow.
 */
public class ShrinkMath {
    public static final float MAX_SHRINK = 0.2f;

    /**
     * @param points 106 face points (212 floats) in 0..1 of the picture
     * @return texture coordinates (xCoords, 0..1), positions (yCoords, -1..1) and triangles
     */
    public static FaceTemplateData buildTemplate(float[] points, int width, int height, float size, float offsetV, float offsetH) {
        float[] face = FaceAlignUtil.align(points, null, width, height).positionCoords;
        int faceCount = face.length / 2 - 4;  // the template's own corners are left out
        int count = faceCount + 4;
        float[] tex = new float[2 * count];
        System.arraycopy(face, 0, tex, 0, 2 * faceCount);
        float[] corners = {0, 0, 1, 0, 0, 1, 1, 1};
        System.arraycopy(corners, 0, tex, 2 * faceCount, 8);

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < faceCount; i++) {
            minX = Math.min(minX, tex[2 * i]);
            maxX = Math.max(maxX, tex[2 * i]);
            minY = Math.min(minY, tex[2 * i + 1]);
            maxY = Math.max(maxY, tex[2 * i + 1]);
        }
        float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        float scale = 1 - MAX_SHRINK * size;
        float[] positions = new float[2 * count];
        for (int i = 0; i < count; i++) {
            float x = tex[2 * i], y = tex[2 * i + 1];
            if (i < faceCount) {
                x = cx + (x - cx) * scale + offsetH * (maxX - minX);
                y = cy + (y - cy) * scale + offsetV * (maxY - minY);
            }
            positions[2 * i] = x * 2 - 1;
            positions[2 * i + 1] = y * 2 - 1;
        }

        TriangulateIO in = new TriangulateIO();
        in.pointlist = tex.clone();
        in.numberofpoints = count;
        TriangulateIO out = new TriangulateIO();
        TriangleUtil.triangulate(in, out);
        short[] triangles = new short[out.numberoftriangles * 3];
        for (int i = 0; i < triangles.length; i++) {
            triangles[i] = (short) out.trianglelist[i];
        }

        FaceTemplateData data = new FaceTemplateData();
        data.setXCoords(tex);
        data.setYCoords(positions);
        data.setTriangles(triangles);
        return data;
    }
}
