/*
 * Groups a scene's detected boxes and mask markers and maps their normalized coordinates into a
 * given rect in place.
 */
package app.pose;

import android.graphics.RectF;

import relight.layer.MaskData;
import app.util.FaceRectUtils;

public class SceneResult {
    public int count;
    public ObjectBox[] boxes;
    public MaskData[] markers;

    public static SceneResult empty() {
        SceneResult result = new SceneResult();
        result.count = 0;
        result.boxes = new ObjectBox[0];
        result.markers = new MaskData[0];
        return result;
    }

    public void transform(RectF rect) {
        // A zero count skips the mapping even if the arrays hold entries; marker points are mapped
        // as a rect and weights as points.
        if (count <= 0) {
            return;
        }
        for (ObjectBox box : boxes) {
            FaceRectUtils.denormalizeRect(box.rect, rect);
        }
        for (MaskData markerData : markers) {
            FaceRectUtils.denormalizeRect(markerData.points, rect);
            FaceRectUtils.denormalizeAllPoints(markerData.weights, rect);
        }
    }
}
