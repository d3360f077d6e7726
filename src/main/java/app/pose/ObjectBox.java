/*
 * Holds one labelled detection box with optional mask bytes and size; toRectF reads rect as left,
 * top, width, height.
 */
package app.pose;

import android.graphics.RectF;

public class ObjectBox {

    public float[] rect; // 标记框
    public String label; // 标签
    public byte[] mask; // 一维图像数据
    public int width; // 宽度
    public int height; // 高度

    public RectF toRectF() {
        return new RectF(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }
}
