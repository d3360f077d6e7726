/*
 * Describes one segment on a timeline: id, start, end and duration times, flags for drawing a mark
 * and a mantle, a mark color, a move position and a mark bitmap. The times are stored
 * independently, so nothing keeps duration equal to endTime minus startTime. Both flags default to
 * true, and moveType defaults to LEFT.
 */
package com.weltetec.xt.bean;

import android.graphics.Bitmap;

public class MantleInfoBean {
    public enum MoveType {
        LEFT,
        MID,
        RIGHT,
    }

    private int id;
    private long startTime;
    private long endTime;
    private long duration;
    private boolean drawMark = true;
    private boolean drawMantle = true;
    private MarkColorBean markColorBean;
    private MoveType moveType = MoveType.LEFT;

    public long getDuration() {
        return duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }

    public MarkColorBean getMarkColorBean() {
        return markColorBean;
    }

    public MoveType getMoveType() {
        return moveType;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isDrawMantle() {
        return drawMantle;
    }

    public boolean isDrawMark() {
        return drawMark;
    }

    public void setDrawMantle(boolean drawMantle) {
        this.drawMantle = drawMantle;
    }

    public void setDrawMark(boolean drawMark) {
        this.drawMark = drawMark;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMarkColorBean(MarkColorBean markColorBean) {
        this.markColorBean = markColorBean;
    }

    public void setMoveType(MoveType moveType) {
        this.moveType = moveType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * markColorBean, moveType and markBitmap are not parameters here, so they keep their defaults:
     * null, LEFT and null.
     */
    public MantleInfoBean(int id, long startTime, long endTime, long duration, boolean drawMark, boolean drawMantle) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.drawMark = drawMark;
        this.drawMantle = drawMantle;
    }

    /**
     * Keeps the field defaults, with both draw flags true.
     */
    public MantleInfoBean() {

    }

    /**
     * Stores the reference as given; this bean does not create, copy or recycle the bitmap.
     */
    public void setMarkBitmap(Bitmap markBitmap) {
        this.markBitmap = markBitmap;
    }

    public Bitmap getMarkBitmap() {
        return markBitmap;
    }

    private Bitmap markBitmap;
}
