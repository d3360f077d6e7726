/*
 * Holds one layer's mask flags, point array and weight array.
 */
package relight.layer;

/**
 * 遮罩数据类
 */
public class MaskData {

    public boolean enabled;
    public boolean hasMask;
    public boolean invert;
    public float[] points;
    public float[] weights;

}
