/*
 * Holds one detected face: index, rectangle, landmark points, a transform and its inverse, saved
 * file paths, center, angle and width. Both matrices start as identity, so they are never null.
 */
package com.weltetec.xt.bean;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * 模型检测返回的人脸数据，用于记录检测人脸的信息
 */
public class CartoonFaceBean {

    public int faceIndex;
    //人脸矩形框
    public RectF faceRect;
    //landmark点
    public float[] landmark;
    //矩阵
    public Matrix matrix = new Matrix();
    //逆矩阵
    public Matrix invertMatrix = new Matrix();
    //人脸分割mask
    public String segmentPath;

    public String detectPath;

    public String relativePath;
    //中心点
    public float[] center;
    public float angle;
    //人脸宽度
    public float faceWidth;

}
