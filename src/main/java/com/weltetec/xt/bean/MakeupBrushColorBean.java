/*
 * Holds a brush color together with an optional thumbnail, plus a copy helper.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

public class MakeupBrushColorBean {

    public String color;
    public String thumbnail;

    /**
     * True when thumbnail is neither null nor empty.
     */
    public boolean isThumbnail() {
        return !TextUtils.isEmpty(thumbnail);
    }

    public MakeupBrushColorBean instanceCopy() {
        MakeupBrushColorBean result = new MakeupBrushColorBean();
        result.color = color;
        result.thumbnail = thumbnail;
        return result;
    }
}
