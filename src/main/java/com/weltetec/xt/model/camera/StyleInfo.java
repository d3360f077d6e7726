/*
 * Holds the selected style effect bean and its position.
 */
package com.weltetec.xt.model.camera;

import com.weltetec.xt.effect.bean.EffectBean;

public class StyleInfo {
    public EffectBean styleBean;    // 当前风格
    public int position;
}
