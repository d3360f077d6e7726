package image.reshape;

import android.graphics.PointF;

import app.beauty.face2.GlShaderProgram;

/**
 * 液化滤镜抽象基类
 * 定义液化处理的标准接口
 */
public abstract class WarpFilterBase extends GlShaderProgram {

    /**
     * Subclasses pass their shader sources and the OES flag straight through. Their own generator
     * and programs are built after this call returns.
     */
    public WarpFilterBase(String vertexShaderCode, String fragmentShaderCode, boolean isExternalOES) {
        super(vertexShaderCode, fragmentShaderCode, isExternalOES);
    }

    /**
     * This releases only the base program. Both subclasses call it first and then free their own
     * generator, copy program and framebuffer.
     */
    @Override
    public void release() {
        super.release();
    }

    /**
     * 设置液化纹理数据
     * @param textureData RGBA纹理字节数组
     */
    public abstract void setWarpTexture(byte[] textureData);

    /**
     * 应用推移笔触
     * @param startPoint 起始坐标
     * @param endPoint 结束坐标
     * @param radius 半径
     */
    public abstract void applyPushStroke(PointF startPoint, PointF endPoint, float radius);

    /**
     * 应用平滑笔触
     * @param startPoint 起始坐标
     * @param endPoint 结束坐标
     * @param radius 半径
     */
    public abstract void applySmoothStroke(PointF startPoint, PointF endPoint, float radius);

    /**
     * 应用收缩笔触
     * @param startPoint 起始坐标
     * @param endPoint 结束坐标
     * @param radius 半径
     */
    public abstract void applyShrinkStroke(PointF startPoint, PointF endPoint, float radius);

    /**
     * 使用指定纹理渲染
     * @param textureId 输入纹理ID
     */
    public abstract void drawWithTexture(int textureId);

    /**
     * 读取液化后的纹理数据
     * @return RGBA字节数组
     */
    public abstract byte[] readWarpedBytes();

    /**
     * 应用旋转变形
     * @param center 中心点
     * @param scale 缩放
     * @param radius 半径
     */
    public abstract void applyRotate(PointF center, float scale, float radius);

    /**
     * 根据宽高设置宽高比
     * @param size 宽高数组
     */
    public abstract void setAspectRatio(int[] size);
}
