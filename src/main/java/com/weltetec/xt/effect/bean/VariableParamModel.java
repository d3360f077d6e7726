/*
 * Pairs an adjustId with a paramIndex; the copy constructor lets VariableEffectLayer duplicate the
 * models one by one.
 */
package com.weltetec.xt.effect.bean;

public class VariableParamModel {
    public String adjustId;
    public int paramIndex;

    public VariableParamModel(VariableParamModel model) {
        this.adjustId = model.adjustId;
        this.paramIndex = model.paramIndex;
    }

    public VariableParamModel() {
    }
}
