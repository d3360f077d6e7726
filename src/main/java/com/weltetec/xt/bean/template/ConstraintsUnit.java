/*
 * Holds one constraint value read from JSON, a percentage paired with a constant; the empty
 * constructor leaves both at zero.
 */
package com.weltetec.xt.bean.template;

import com.alibaba.fastjson.annotation.JSONField;

public class ConstraintsUnit {
    @JSONField(name = "constant")
    public int constant;

    @JSONField(name = "percentage")
    public float percentage;

    public ConstraintsUnit(float percentage,int constant){
        this.percentage = percentage;
        this.constant = constant;
    }

    public ConstraintsUnit() {
    }
}
