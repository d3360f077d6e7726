/*
 * Draws a black-and-white mask bitmap from packed face-tracking floats. Element 0 holds the face
 * count, followed by 216 floats per face: 4 for a face rectangle and 212 for 106 landmark x,y
 * pairs in the range -1 to 1. renderFaceMask pulls each face with fetchFaceRecord, converts its
 * landmarks to pixels with normalizeToPixels and fills the two closed polygons from buildPaths in
 * white.
 */
package app.billing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class FaceMaskRenderer {
    /**
     * Works in place, mapping x from -1..1 to 0..width and flipping y so +1 lands at the top; for
     * a 750x750 target, (0,0) becomes (375,375) and (-1,1) becomes (0,0).
     */
    public static void normalizeToPixels(float[] array, int width, int height) {
        for (int i = 0; i < array.length / 2; i++) {
            array[i * 2] = (array[i * 2] + 1) / 2.0f * width;
            array[i * 2 + 1] = (1 - array[i * 2 + 1]) / 2.0f * height;
        }
    }

    public static boolean fetchFaceRecord(
            float[] faceDatas, int faceIndex,
            float[] outMarks, float[] outFaceRect) {
        // Face 0 starts at index 1 and face 1 at 217; the check rejects negative indices and any
        // record that would run past the end of the array.
        int startIndex = 1 + faceIndex * 216;
        if (faceIndex < 0 || startIndex + 216 > faceDatas.length) {
            return false;
        }
        System.arraycopy(faceDatas, startIndex, outFaceRect, 0, 4);
        System.arraycopy(faceDatas, startIndex + 4, outMarks, 0, 212);
        return true;
    }

    public static Bitmap renderFaceMask(
            float[] faceDatas,
            int width, int height) {
        // A null array or a count of zero or less yields null instead of an all-black bitmap.
        boolean hasFace = faceDatas != null && faceDatas[0] > 0;
        if (!hasFace)
            return null;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        int facesSize = (int) faceDatas[0];

        // The buffers are reused across faces; each fetch overwrites all 212 marks before they are
        // normalized in place, so no pixel values carry over from the previous face.
        float[] marks = new float[106 * 2];
        float[] faceRect = new float[4];
        for (int i = 0; i < facesSize; ++i) {
            if (!fetchFaceRecord(faceDatas, i, marks, faceRect))
                continue;

            FaceMaskRenderer.normalizeToPixels(marks, width, height);

            List<Path> pathes = FaceMaskRenderer.buildPaths(marks);
            for (Path p : pathes) {
                canvas.drawPath(p, paint);
            }
        }
        return bitmap;
    }

    public static List<Path> buildPaths(float[] marks) {
        List<Path> pathes = new ArrayList<>();

        pathes.add(buildPath(new int[]{52, 53, 72, 54, 55, 56, 73, 57}, marks));
        pathes.add(buildPath(new int[]{58, 59, 75, 60, 61, 62, 76, 63}, marks));

        return pathes;
    }

    /**
     * Each entry in points is a landmark number k read from marks[2k] and marks[2k+1], and close
     * joins the last point back to the first.
     */
    public static Path buildPath(int[] points, float[] marks) {
        Path path = new Path();
        path.moveTo(marks[points[0] * 2], marks[points[0] * 2 + 1]);
        for (int i = 1; i < points.length; ++i) {
            path.lineTo(marks[points[i] * 2], marks[points[i] * 2 + 1]);
        }
        path.close();
        return path;
    }
}
