/*
 * Extends a filter with a composite id, a resource file name, and lists of named adjustments and
 * image overlays. instanceCopy rebuilds every list, array and nested sequence description, so the
 * copy can be edited without touching the original. Adjust, Overlay and SequenceInfo each provide
 * a copy constructor that instanceCopy relies on.
 */
package com.weltetec.xt.bean;

import java.util.ArrayList;
import java.util.List;

public class CompositeFilterBean extends FilterBean {

    private String compositeId;
    private String resFilename;

    private List<Adjust> adjusts;
    private List<Overlay> overlays;

    public List<Adjust> getAdjusts() {
        return adjusts;
    }

    public String getCompositeId() {
        return compositeId;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public String getResFilename() {
        return resFilename;
    }

    /**
     * Setters store the given list reference as is. Later changes to that list by the caller show
     * up in this bean.
     */
    public void setAdjusts(List<Adjust> adjusts) {
        this.adjusts = adjusts;
    }

    public void setCompositeId(String compositeId) {
        this.compositeId = compositeId;
    }

    public void setOverlays(List<Overlay> overlays) {
        this.overlays = overlays;
    }

    public void setResFilename(String resFilename) {
        this.resFilename = resFilename;
    }

    @Override
    public CompositeFilterBean instanceCopy() {
        // Inherited fields are copied one by one. displayName and the other inherited values are
        // assigned directly, while lastEditBean is copied through its own instanceCopy when
        // present.
        CompositeFilterBean filterBean = new CompositeFilterBean();
        filterBean.pro = this.pro;
        filterBean.name = this.name;
        filterBean.displayName = this.displayName;
        filterBean.displayNameCn = this.displayNameCn;
        filterBean.displayNameTc = this.displayNameTc;
        filterBean.lutName = this.lutName;
        filterBean.coverName = this.coverName;
        filterBean.coverNameCn = this.coverNameCn;
        filterBean.groupName = this.groupName;
        filterBean.downloadState = this.downloadState;
        filterBean.intensityPro = this.intensityPro;
        filterBean.collected = this.collected;
        filterBean.lastEdit = this.lastEdit;
        filterBean.blendMode = this.blendMode;
        filterBean.imageName = this.imageName;
        filterBean.max = this.max;
        filterBean.lastEditBean = this.lastEditBean == null ? null : this.lastEditBean.instanceCopy();
        filterBean.compositeId = this.compositeId;
        filterBean.resFilename = this.resFilename;
        // A null list stays null in the copy, while an empty list becomes a new empty list. Each
        // element goes through its copy constructor, so a null element would throw
        // NullPointerException.
        if (this.adjusts != null) {
            filterBean.adjusts = new ArrayList<>();
            for (Adjust adjust : this.adjusts) {
                filterBean.adjusts.add(new Adjust(adjust));
            }
        } else {
            filterBean.adjusts = null;
        }
        if (this.overlays != null) {
            filterBean.overlays = new ArrayList<>();
            for (Overlay overlay : this.overlays) {
                filterBean.overlays.add(new Overlay(overlay));
            }
        } else {
            filterBean.overlays = null;
        }
        return filterBean;
    }

    /**
     * One named adjustment with its float values.
     */
    public static class Adjust {
        public String adjustName;
        public float[] values;

        public Adjust() {
        }

        public Adjust(Adjust adjust) {
            this.adjustName = adjust.adjustName;
            // values is cloned, so the copy owns its own array; a null array stays null.
            this.values = adjust.values == null ? null : adjust.values.clone();
        }
    }

    public static class Overlay {
        public String filename;
        public String blendMode;
        public float opacity;
        public String scaleType;
        public boolean withGhost;

        public SequenceInfo sequenceInfo;

        public Overlay() {
        }

        /**
         * Strings, floats and booleans carry over as values. sequenceInfo is rebuilt with its copy
         * constructor, so the two overlays never share it.
         */
        public Overlay(Overlay overlay) {
            this.filename = overlay.filename;
            this.blendMode = overlay.blendMode;
            this.opacity = overlay.opacity;
            this.scaleType = overlay.scaleType;
            this.withGhost = overlay.withGhost;
            this.sequenceInfo = overlay.sequenceInfo == null ? null : new SequenceInfo(overlay.sequenceInfo);
        }

        /**
         * Describes an overlay made from an image sequence: a file name prefix, a frame count and
         * a ratio. All three are plain values that the copy constructor transfers.
         */
        public static class SequenceInfo {
            public String filenamePrefix;
            public int seqCount;
            public float ratio;

            public SequenceInfo() {
            }

            public SequenceInfo(SequenceInfo sequenceInfo) {
                this.filenamePrefix = sequenceInfo.filenamePrefix;
                this.seqCount = sequenceInfo.seqCount;
                this.ratio = sequenceInfo.ratio;
            }
        }

    }
}
