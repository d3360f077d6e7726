/*
 * Plain holder pairing an array of path strings with a frame rate.
 */
package com.weltetec.xt.model.relight;

public class RelightPresetFrameModel {
    public String[] paths;
    public int frameRate;
}
