package com.weltetec.xt.bean.template;

import app.styleable.json.annotation.AesUtil;

public class Constraints {
    /**
     * Value that x, y, w and h hold until they are assigned or read from data.
     */
    public static final int DEFAULT_VALUE = -100000;

    @AesUtil(name = "top")
    public ConstraintsUnit top;

    @AesUtil(name = "bottom")
    public ConstraintsUnit bottom;

    @AesUtil(name = "left")
    public ConstraintsUnit left;

    @AesUtil(name = "right")
    public ConstraintsUnit right;

    @AesUtil(name = "centerX")
    public ConstraintsUnit centerX;

    @AesUtil(name = "centerY")
    public ConstraintsUnit centerY;

    @AesUtil(name = "width")
    public ConstraintsUnit width;

    @AesUtil(name = "height")
    public ConstraintsUnit height;

    /**
     * The JSON key "angle" fills iosAngle, kept apart from "rotation".
     */
    @AesUtil(name = "angle")
    public float iosAngle;

    @AesUtil(name = "rotation")
    public float rotation;

    @AesUtil(name = "x")
    public int x = DEFAULT_VALUE;

    @AesUtil(name = "y")
    public int y = DEFAULT_VALUE;

    @AesUtil(name = "w")
    public int w = DEFAULT_VALUE;

    @AesUtil(name = "h")
    public int h = DEFAULT_VALUE;

    /**
     * Only x, y, w, h, rotation and iosAngle are copied. The ConstraintsUnit fields (top through
     * height) keep their current values.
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
