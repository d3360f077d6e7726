package com.weltetec.xt.project.bean;

/**
 * The detection mode of a saved video project.
 */
public class DetectInfoSnapshot {
    public int detectMode;
    public boolean poppedChangeMode;
}
