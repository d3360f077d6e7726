/*
 * Computes the output size of one stretch from the input size, band edges and a scale factor.
 * setParams must precede setScale, which reads params.horizontal, and setInputSize must precede
 * updateOutputSize.
 */
package app.edit.freestretch;

import org.opencv.core.Size;

public class StretchLayout {
    public StretchParams params;
    public Size inputSize;
    public Size outputSize;
    public float scale;

    // ============ 设置方法 ==========
    public void setScale(float scale) {
        // Amount 2 gives 1.2 when horizontal is true and 0.8 otherwise.
        if (params.horizontal) {
            this.scale = 1.0f + scale * 0.1f;
        } else {
            this.scale = 1.0f - scale * 0.1f;
        }
    }

    public void setInputSize(int width, int height) {
        inputSize = new Size(width, height);
    }

    public void setParams(StretchParams params) {
        this.params = params;
    }

    // ===== 核心计算 ========
    public void updateOutputSize() {
        // horizontal true changes only the height; false changes only the width.
        if (params.horizontal) {
            stretchVertical();
        } else {
            stretchHorizontal();
        }
    }

    //水平拉伸
    public final void stretchHorizontal() {
        // 拉伸区域左边界X坐标（单位坐标）
        float leftStart = params.startX;
        // 拉伸区域右边界X坐标（单位坐标）
        float rightEnd = params.endX;
        // Width becomes iw − (endX − startX)·iw·(1 − scale). Example: iw 1000, band 0.2 to 0.6,
        // scale 0.8 give 1000 − 400·0.2 = 920.
        float iw = (float) inputSize.width;
        float ih = (float) inputSize.height;
        // 宽度变化量 = (拉伸区域终点X坐标和起点X坐标差乘以原始图像宽度)乘以(1-拉伸系数)
        float allOldWidth = (rightEnd - leftStart) * iw * (1 - scale);
        //计算输出图像的尺寸 = 原始图像宽度减去宽度变化量 原高度
        float ow = iw - allOldWidth;
        float oh = ih;
        //创建输出图像的尺寸对象 将计算得到的新尺寸赋值给它
        outputSize = new Size(ow, oh);
    }
    //垂直拉伸
    public final void stretchVertical() {
        // 拉伸区域上边界Y坐标（单位坐标）
        float tempStart = params.startY;
        // 拉伸区域下边界Y坐标（单位坐标）
        float tempEnd = params.endY;
        // 原始宽度
        float iw = (float) inputSize.width;
        // 原始高度
        float ih = (float) inputSize.height;
        // 高度变化量 = (拉伸区域终点Y坐标和起点Y坐标差乘以原始图像高度)乘以(1-拉伸系数)
        float allOldHeight = (tempEnd - tempStart) * ih * (1 - scale);
        //计算输出图像的尺寸 = 原始图像高度减去高度变化量 原宽度
        float ow = iw;
        // Same rule on height, so a scale above 1 makes the output taller.
        float oh = ih - allOldHeight;
        //创建输出图像的尺寸对象 将计算得到的新尺寸赋值给它
        outputSize = new Size(ow, oh);
    }

    // ===== 输出接口 =======
    public android.util.Size getOutputSize() {
        return new android.util.Size((int)outputSize.width, (int)outputSize.height);
    }
}
