/*
 * Holds a color string and a thumbnail; isThumbnail is true only for a non-empty thumbnail.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

public class MakeupColorBean {
    public String color;
    public String thumbnail;

    public boolean isThumbnail() {
        return !TextUtils.isEmpty(thumbnail);
    }
}
