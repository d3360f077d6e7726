/*
 * Applies a list of round free-stretch items to a texture one after another, feeding each rendered
 * texture and output size into the next through a single FreeStretchFilter engine. For each item
 * it gathers manual and automatic protected circles, repeatedly merges pairs that sit close
 * together into one enclosing circle, and passes centers, radii and outlines to the engine.
 * setSize must precede applyItems, and applyItems must not run after release, which sets the
 * engine to null. lastOutputSize records the size after the last render for getOutputRegion.
 */
package app.edit.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;

import com.weltetec.xt.model.image.RoundFreeStretchInfo;

import app.face.contour.PointGeometry;
import app.filter2.ShowFilter;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public class FreeStretchProcessor {

    public FreeStretchFilter engine;
    public Size size = new Size();//原始宽度、高度
    public Size lastOutputSize;

    public FreeStretchProcessor() {
        engine = new FreeStretchFilter();
    }

    public void setSize(int width, int height) {
        size.width = width;
        size.height = height;
    }

    public void release() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    public void setListener(ShowFilter listener) {
        if (engine != null) {
            engine.setRenderer(listener);
        }
    }

    public int applyItems(int texture, List<RoundFreeStretchInfo.ItemInfo> items) {
        boolean first = true;
        // Starts as the input size so getOutputRegion reports it when every item is skipped; it is
        // the same object as size until a render replaces it.
        lastOutputSize = size;
        // 遍历每个拉伸项执行链式处理
        for (RoundFreeStretchInfo.ItemInfo item : items) {
            // Zero-scale items are skipped without rendering and do not use up the first flag, so
            // the first stretched item still reads this.size.
            if (item.scale == 0f) {
                continue;
            }

            Size sourceSize;
            if (first) {
                sourceSize = this.size;
                first = false;
            } else {
                sourceSize = engine.getOutputSize();
            }

            // 收集锚点和半径
            List<PointF> anchors = new ArrayList<>();
            List<Float> radii = new ArrayList<>();
            item.getManualProtect(radii, anchors);

            // 构建圆形轮廓点
            List<List<PointF>> outlines = new ArrayList<>(buildRingOutlines(radii, anchors, sourceSize));
            // getAutoProtect receives the same three lists; the merge below removes from anchors,
            // radii and outlines by the same indices, so they must stay aligned.
            item.getAutoProtect(radii, anchors, outlines);

            // 合并重叠区域
            boolean merged = true;
            // Each merge changes the lists, so the full pairwise scan repeats until a pass makes
            // no merge; merged circles go to the end and can merge again.
            while (merged) {
                merged = false;
                for (int i = 0; i < anchors.size(); i++) {
                    for (int j = i + 1; j < anchors.size(); j++) {
                        //将点映射到规定矩形中
                        RectF rectF = new RectF(0, 0, (float) sourceSize.width, (float) sourceSize.height);
                        //计算两个点坐标的距离
                        float distance = PointGeometry.distanceBetween(
                                mapToRect(anchors.get(i), rectF),
                                mapToRect(anchors.get(j), rectF)
                        );

                        // Overlap test in pixels, treating radii as fractions of the width.
                        // Example: width 1000, radii 0.1 and 0.05 give a threshold of 0.6 × 150 =
                        // 90 px.
                        if (distance < (float) ((radii.get(i) + radii.get(j)) * sourceSize.width) * 0.6) {
                            //取出集合中的点1
                            PointF startPoint = anchors.get(i);
                            //取出集合中的点2
                            PointF endPoint = anchors.get(j);
                            //获取半径1
                            float startRadian = radii.get(i);
                            //获取半径2
                            float endRadian = radii.get(j);
                            //移除对方的半径
                            radii.remove(j);
                            //移除本身的半径
                            radii.remove(i);
                            //获取两头中心点相距的距离的值
                            float distanceTwo = PointGeometry.distanceBetween(startPoint, endPoint);
                            //计算出新的半径
                            float value = (startRadian + endRadian + distanceTwo) / 2;
                            // Enclosing radius (r1 + r2 + d) / 2, with d the unit-space distance
                            // between centers; when |r1 − r2| > d one circle holds the other and
                            // the larger radius is kept. Example: r1 0.1, r2 0.05, d 0.1 give
                            // 0.125.
                            float blendRadian = Math.abs(startRadian - endRadian) > PointGeometry.distanceBetween(startPoint, endPoint) ? Math.max(startRadian, endRadian) : value;
                            //融合完放到最后
                            radii.add(blendRadian);
                            //移除原来的点
                            anchors.remove(j);
                            anchors.remove(i);
                            // Moves the first center toward the second by (d + r2 − r1) / 2, 0.025
                            // in the example above; when one circle holds the other, the larger
                            // one's center is kept.
                            PointF point = PointGeometry.moveTowards(startPoint, endPoint, (distanceTwo + endRadian - startRadian) / 2);
                            if (Math.abs(startRadian - endRadian) > PointGeometry.distanceBetween(startPoint, endPoint)) {
                                point = startRadian > endRadian ? startPoint : endPoint;
                            }
                            anchors.add(point);
                            // The merged outline is clamped to the item's band, unlike rings from
                            // buildRingOutlines.
                            List<PointF> contour = buildCirclePoints(point, blendRadian, item, sourceSize);
                            //移除原来的轮廓点
                            outlines.remove(j);
                            outlines.remove(i);
                            // 添加融合后的轮廓
                            outlines.add(contour);
                            merged = true;
                        }
                    }
                }
            }
            StretchParams params = new StretchParams();
            params.horizontal = item.isVertical;
            params.startX = item.left;
            params.endX = item.right;
            params.startY = item.top;
            params.endY = item.bottom;
            params.ringPoints = outlines;
            params.pointCount = outlines.size();
            params.anchors = anchors;
            params.scales = radii;
            engine.setParams(params);
            engine.setStretchAmount(item.scale);
            engine.setImageSize(sourceSize);

            // The result replaces the input so the next item stretches this output.
            texture = engine.render(texture);
            lastOutputSize = engine.getOutputSize();
        }
        return texture;
    }

    /**
     * Bounds of the last applyItems result: {0, 0, width, height} of the last stretched size, or
     * of the input size when no item stretched it.
     */
    public int[] getOutputRegion() {
        Size s = lastOutputSize != null ? lastOutputSize : size;
        return new int[]{0, 0, (int) s.width, (int) s.height};
    }

    //构建 拉伸区域的点坐标
    public final List<PointF> buildCirclePoints(PointF center, float radius,
                                           RoundFreeStretchInfo.ItemInfo item,
                                           Size editSize) {
        //拉伸区域的点集合
        List<PointF> circlePoints = new ArrayList<>();
        // 80 points at increasing angle, step 2π/80, y offsets scaled by width over height;
        // vertical items then clamp y to top..bottom and x to 0..1, others clamp x to left..right
        // and y to 0..1.
        for (int index = 0; index < 80; index++) {
            float x = (float) (center.x + radius * Math.cos(index * 0.07853982f)); // 0.07853982 = 2π/80
            float y = (float) (center.y + (radius * Math.sin(index * 0.07853982f)) * editSize.width / editSize.height);
            float cx;
            float cy;
            if (item.isVertical) {
                cx = PointGeometry.clampValue(x, 0, 1f);
                // 限制Y在顶部和底部范围内
                cy = PointGeometry.clampValue(y, item.top, item.bottom);
            } else {
                cx = PointGeometry.clampValue(x, item.left, item.right);
                cy = PointGeometry.clampValue(y, 0, 1f);
            }

            circlePoints.add(new PointF(cx, cy));
        }

        return circlePoints;
    }

    //构建 圆形轮廓数据
    public final List<List<PointF>> buildRingOutlines(
            List<Float> radii,
            List<PointF> centers,
            Size size) {

        List<List<PointF>> outlines = new ArrayList<>();
        // 检查半径列表是否有效
        if (radii.size() > 0) {
            // 遍历所有锚点
            for (int i = 0; i < centers.size(); i++) {
                PointF center = centers.get(i);
                float radius = radii.get(i);
                List<PointF> circlePoints = new ArrayList<>();

                // Same circle as buildCirclePoints but walked from index 79 down to 0, so point
                // order is reversed, and with no clamping.
                for (int index = 79; index >= 0; index--) {
                    float x = (float) (center.x + radius * Math.cos(index * 0.07853982f)); // 0.07853982 = 2π/80
                    float y = (float) (center.y + (radius * Math.sin(index * 0.07853982f)) * size.width / size.height);

                    circlePoints.add(new PointF(x, y));
                }
                outlines.add(circlePoints);
            }
        }
        // 返回生成的轮廓
        return outlines;
    }



    /**
     * Maps unit coordinates into rect. Example: (0.5, 0.25) in a 1000×800 rect at the origin gives
     * (500, 200).
     */
    public final PointF mapToRect(PointF point, RectF rect) {
        return new PointF(
                point.x * rect.width() + rect.left,
                point.y * rect.height() + rect.top
        );
    }
}
