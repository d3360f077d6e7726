/*
 * Holds a media item's name, file path, pixel width and height, whether it is a video, and its
 * duration.
 */
package com.weltetec.xt.bean;

public class ModelBean {

    public String name;
    public String path;
    public int width;
    public int height;
    public boolean video;
    public long duration;

    public ModelBean(String name, String path, int width, int height,
                     boolean video, long duration) {
        this.name = name;
        this.path = path;
        this.width = width;
        this.height = height;
        this.video = video;
        this.duration = duration;
    }

}
