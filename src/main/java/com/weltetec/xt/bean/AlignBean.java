/*
 * Holds one alignment option read from JSON: a pro flag, type, name, zoom limit, localized text
 * and selected and default covers. instanceCopy() gives an editable copy, and proBean() reads the
 * pro flag.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AlignBean {
    public int pro;
    public int type;
    public String name;

    public int zoomLimit;

    public LocalizedText text;
    public LocalizedCover selCover;
    public LocalizedCover defCover;

    /**
     * Primitives and strings are assigned; text and both covers are copied through their own
     * instanceCopy(), so changing them on the copy leaves the source alone. A null part stays
     * null.
     */
    @JsonIgnore
    public AlignBean instanceCopy() {
        AlignBean instance = new AlignBean();
        instance.pro = this.pro;
        instance.type = this.type;
        instance.name = this.name;
        instance.zoomLimit = this.zoomLimit;
        instance.text = this.text == null ? null : this.text.instanceCopy();
        instance.selCover = this.selCover == null ? null : this.selCover.instanceCopy();
        instance.defCover = this.defCover == null ? null : this.defCover.instanceCopy();
        return instance;
    }

    /**
     * Only the value 1 counts as pro; 0, 2 or any other value returns false.
     */
    @JsonIgnore
    public boolean proBean() {
        return pro == 1;
    }
}
