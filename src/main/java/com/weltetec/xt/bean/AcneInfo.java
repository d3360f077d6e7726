/*
 * Pairs a file path with a face rectangle; both can be replaced through setters and neither is
 * checked for null.
 */
package com.weltetec.xt.bean;

import android.graphics.RectF;

/**
 * 祛痘 祛斑 的mask信息
 */
public class AcneInfo {
    private String path;
    /**
     * Kept by reference, so later edits to the caller's RectF show through here.
     */
    private RectF faceRect;

    public AcneInfo(String path, RectF faceRect) {
        this.path = path;
        this.faceRect = faceRect;
    }

    public RectF getFaceRect() {
        return faceRect;
    }

    public String getPath() {
        return path;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
