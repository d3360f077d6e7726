/*
 * A ModelBean that also carries a cover image path; the constructor passes everything else to
 * ModelBean unchanged.
 */
package com.weltetec.xt.bean;

public class FakeVideoModel extends ModelBean {
    //封面
    public String coverPath;

    public FakeVideoModel(String originalPath, String currentPath, int width, int height, boolean isVideo, long showTime, String coverPath) {
        super(originalPath, currentPath, width, height, isVideo, showTime);
        this.coverPath = coverPath;
    }
}
