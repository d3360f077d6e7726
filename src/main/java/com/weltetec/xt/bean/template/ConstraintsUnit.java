package com.weltetec.xt.bean.template;

import app.styleable.json.annotation.AesUtil;

public class ConstraintsUnit {
    @AesUtil(name = "constant")
    public int constant;

    @AesUtil(name = "percentage")
    public float percentage;

    /**
     * Takes percentage first and constant second, the reverse of the field order.
     */
    public ConstraintsUnit(float percentage,int constant){
        this.percentage = percentage;
        this.constant = constant;
    }

    public ConstraintsUnit() {
    }
}
