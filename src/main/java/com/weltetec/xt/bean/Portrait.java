/*
 * Holds segmentation and skin file paths, a crop rectangle and body key points for one portrait.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.CollectionUtils;

public class Portrait {

    //抠图
    public String segmentPath;

    public String antiAliasSegmentPath;

    //截取人像
    public int[] segmentRect;

    //快速抠图
    public String mixedSegmentPath;

    //skin
    public String skinPath;

    //人体关键点
    public float[] contours;

    @JsonIgnore
    public boolean isEmpty() {
        return segmentRect == null || CollectionUtils.allZero(segmentRect);
    }

}
