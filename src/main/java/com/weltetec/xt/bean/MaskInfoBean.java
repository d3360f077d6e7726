/*
 * Pairs a Paint with a Path. The setters keep the caller's objects, while instanceCopy builds new
 * ones.
 */
package com.weltetec.xt.bean;

import android.graphics.Paint;
import android.graphics.Path;

public class MaskInfoBean {

    private Paint paint;
    private Path path;

    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {
        return path;
    }

    /**
     * 拷贝一份
     */
    public MaskInfoBean instanceCopy() {
        // Copy constructors give objects independent of the original. Null fields become fresh
        // empty ones, so the copy never holds null.
        MaskInfoBean maskInfoBeanCopy = new MaskInfoBean();
        maskInfoBeanCopy.path = getPath() == null ? (new Path()) : new Path(getPath());
        maskInfoBeanCopy.paint = getPaint() == null ? (new Paint()) : new Paint(getPaint());
        return maskInfoBeanCopy;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
