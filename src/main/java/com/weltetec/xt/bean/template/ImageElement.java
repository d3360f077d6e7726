/*
 * A template element that adds an image name and a hue image path, both read by fastjson; its
 * copies also carry the base fields and constraints.
 */
package com.weltetec.xt.bean.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.alibaba.fastjson.annotation.JSONField;

public class ImageElement extends BaseElement {
    @JSONField(name = "imageName")
    public String imageName;

    @JSONField(name = "hueImagePath")
    public String hueImagePath;

    /**
     * This overloads copy(BaseElement) rather than overriding it, so a call whose argument is
     * typed as BaseElement copies only the base fields.
     */
    public void copy(ImageElement bean){
        super.copy(bean);
        this.imageName = bean.imageName;
        this.hueImagePath = bean.hueImagePath;
    }

    @JsonIgnore
    @Override
    public ImageElement instanceCopy(){
        ImageElement sticker = new ImageElement();
        sticker.copy(this);
        return sticker;
    }
}
