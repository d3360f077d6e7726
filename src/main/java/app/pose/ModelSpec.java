package app.pose;

/**
 * 模型输入参数
 */
public class ModelSpec {
    public String name; // 模型名
    public int width; // 模型输入图像宽度
    public int height; // 模型输入图像高度
}
