/*
 * Wraps one round's tone-curve edit in a CurveValueForEdit. It copies the value through its copy
 * constructor on update and in instanceCopy, so rounds never share curve state.
 */
package com.weltetec.xt.model.image;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class RoundCurveToneInfo extends RoundBaseInfo {
    public CurveValueForEdit curveValueForEdit = new CurveValueForEdit();

    @Deprecated
    public RoundCurveToneInfo() {
    }

    public RoundCurveToneInfo(int roundId) {
        super(roundId);
    }

    /**
     * JsonIgnore keeps this method and resetCurveAdjust out of Jackson's serialized properties; a
     * null curve counts as unused.
     */
    @JsonIgnore
    public boolean isCurveAdjustUsed() {
        return curveValueForEdit != null && !curveValueForEdit.isDefaultValue(true);
    }

    @JsonIgnore
    public void resetCurveAdjust() {
        curveValueForEdit.reset();
    }

    public void updateCurveValue(RoundCurveToneInfo toneInfo) {
        curveValueForEdit = new CurveValueForEdit(toneInfo.curveValueForEdit);
    }

    @Override
    public RoundCurveToneInfo instanceCopy() {
        RoundCurveToneInfo instance = new RoundCurveToneInfo(roundId);
        instance.curveValueForEdit = new CurveValueForEdit(curveValueForEdit);
        return instance;
    }
}
