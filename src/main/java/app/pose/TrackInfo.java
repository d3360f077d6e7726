package app.pose;

/**
 * 跟踪器参数
 */
public class TrackInfo {
    public String name; // 跟踪器名
    public float[] points; // 跟踪点
    public float[] scores; // 跟踪点置信度
    public int width; // 区域宽度
    public int height; // 区域高度
}
