/*
 * Holds the inputs the stretch filter reads: per-anchor rings, anchors, band limits on each axis
 * and the axis flag.
 */
package app.edit.freestretch;

import android.graphics.PointF;

import java.util.List;

public class StretchParams {
    public List<List<PointF>> ringPoints;   // 围绕每个锚点的关键点列表
    public List<PointF> anchors;            // 锚点列表
    public List<Float> scales;
    public int pointCount;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public boolean horizontal;
}
