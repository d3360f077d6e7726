/*
 * A menu entry that adds a showCircle flag and an int progress value to MenuBean. progress starts
 * at 0 and changes only through setProgress.
 */
package com.weltetec.xt.bean;

public class CircleMenuBean extends MenuBean {
    public boolean showCircle;
    private int progress;

    public CircleMenuBean(int id, String name, int iconRes, boolean showCircle, String tag) {
        super(id, name, iconRes, tag);
        this.showCircle = showCircle;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
