/*
 * Plain holder for one video segment's path, duration, width, height and usedPro flag.
 */
package com.weltetec.xt.bean;

public class VideoSegment {
    public boolean usedPro;
    public long duration;
    public String path;
    public int width;
    public int height;
}
