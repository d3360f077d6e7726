/*
 * Holds one capture record: thumbnail and source strings, a capture time and a visibility flag,
 * exposed through plain getters and setters.
 */
package com.weltetec.xt.bean;

public class CaptureBean {
    public String thumb;
    public String src;
    /**
     * Stored as given; nothing here fixes its unit or origin.
     */
    public long captureTime;
    public boolean canShow;

    public long getCaptureTime() {
        return captureTime;
    }

    public String getSrc() {
        return src;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean isCanShow() {
        return canShow;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public void setCaptureTime(long captureTime) {
        this.captureTime = captureTime;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
