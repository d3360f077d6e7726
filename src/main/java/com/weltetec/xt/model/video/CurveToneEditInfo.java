/*
 * Wraps one curve adjustment value for a target. It reports whether the value differs from
 * default, resets it in place, and replaces it with a new CurveValueForEdit built from another
 * info's value.
 */
package com.weltetec.xt.model.video;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.model.image.CurveValueForEdit;

public class CurveToneEditInfo extends BaseEditInfo {
    public CurveValueForEdit curveValueForEdit = new CurveValueForEdit(); // 曲线调节的各个值

    @Deprecated
    public CurveToneEditInfo() {
    }

    // status
    @JsonIgnore
    public boolean isCurveAdjustUsed() {
        // A null value counts as not used.
        return curveValueForEdit != null && !curveValueForEdit.isDefaultValue(true);
    }

    @JsonIgnore
    public void resetCurveAdjust() {
        curveValueForEdit.reset();
    }

    public void updateCurveValue(CurveToneEditInfo cureveToneEditInfo) {
        // A new object is built rather than the reference being assigned, so the two infos never
        // hold the same CurveValueForEdit.
        this.curveValueForEdit = new CurveValueForEdit(cureveToneEditInfo.curveValueForEdit);
    }

    @Override
    public CurveToneEditInfo instanceCopy() {
        CurveToneEditInfo copied = new CurveToneEditInfo();
        copied.curveValueForEdit = new CurveValueForEdit(this.curveValueForEdit);
        return copied;
    }
}
