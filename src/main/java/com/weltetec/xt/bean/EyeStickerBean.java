/*
 * Holds one eye sticker from JSON, with an id, name, cover, pro flag and a nested model giving its
 * material, size, origin point, radius and height ratio.
 */
package com.weltetec.xt.bean;

import android.graphics.PointF;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class EyeStickerBean {
    public int id;
    public String name;
    public String coverName;
    public boolean pro;
    public StickerModel eyeModel;

    @JsonIgnore
    public boolean isNoneBean() {
        return id == -1;
    }

    public static class StickerModel {
        public String material;
        public int width;
        public int height;
        public PointF origin;
        public float radius;
        public float heightRatio;
    }
}
