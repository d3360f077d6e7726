/*
 * Holds the common fields of a template element, which fastjson maps to the JSON keys id, type,
 * keyPath and constraints. copy takes its values from another element, and instanceCopy uses it to
 * build a new one; subclasses extend both.
 */
package com.weltetec.xt.bean.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.alibaba.fastjson.annotation.JSONField;

public class BaseElement {
    @JSONField(name = "id")
    public int elementId;

    @JSONField(name = "type")
    public String type;

    @JSONField(name = "keyPath")
    public String keyPath;

    @JSONField(name = "constraints")
    public Constraints constraints;

    public void copy(BaseElement bean){
        this.elementId = bean.elementId;
        this.type = bean.type;
        this.keyPath = bean.keyPath;
        // Constraints are copied into a new object instead of being shared. When the source has
        // none, this element keeps its own constraints unchanged.
        if (bean.constraints != null){
            this.constraints = new Constraints();
            this.constraints.copy(bean.constraints);
        }
    }

    @JsonIgnore
    public BaseElement instanceCopy(){
        BaseElement sticker = new BaseElement();
        sticker.copy(this);
        return sticker;
    }
}
