/*
 * Holds the layout constraints of a template element as read by fastjson: eight optional
 * ConstraintsUnit values for edges, centers and sizes, two angles, and the integers x, y, w and h.
 * The integers start at DEFAULT_VALUE, so a key missing from the JSON leaves -100000 there.
 */
package com.weltetec.xt.bean.template;

import com.alibaba.fastjson.annotation.JSONField;

public class Constraints {
    public static final int DEFAULT_VALUE = -100000;

    @JSONField(name = "top")
    public ConstraintsUnit top;

    @JSONField(name = "bottom")
    public ConstraintsUnit bottom;

    @JSONField(name = "left")
    public ConstraintsUnit left;

    @JSONField(name = "right")
    public ConstraintsUnit right;

    @JSONField(name = "centerX")
    public ConstraintsUnit centerX;

    @JSONField(name = "centerY")
    public ConstraintsUnit centerY;

    @JSONField(name = "width")
    public ConstraintsUnit width;

    @JSONField(name = "height")
    public ConstraintsUnit height;

    @JSONField(name = "angle")
    public float iosAngle;

    @JSONField(name = "rotation")
    public float rotation;

    @JSONField(name = "x")
    public int x = DEFAULT_VALUE;

    @JSONField(name = "y")
    public int y = DEFAULT_VALUE;

    @JSONField(name = "w")
    public int w = DEFAULT_VALUE;

    @JSONField(name = "h")
    public int h = DEFAULT_VALUE;

    /**
     * Copies only the four integers and the two angles. The eight ConstraintsUnit references keep
     * whatever this object already held, which is null for a new one.
     */
    public void copy(Constraints con){
        this.x = con.x;
        this.y = con.y;
        this.w = con.w;
        this.h = con.h;
        this.rotation = con.rotation;
        this.iosAngle = con.iosAngle;
    }
}
