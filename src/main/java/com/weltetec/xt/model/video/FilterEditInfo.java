/*
 * Keeps a private copy of the chosen filter bean plus an intensity for one target, so later
 * changes to the caller's bean do not reach the stored edit.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.bean.FilterBean;

public class FilterEditInfo extends BaseEditInfo {
    private FilterBean filterBean;
    private float intensity;

    // accessor
    public FilterBean getFilterBean() {
        return filterBean;
    }

    public float getIntensity() {
        return intensity;
    }

    // mutator
    public void setFilterBean(FilterBean sourceFilterBean) {
        // Null clears the filter. Any other bean is stored as a copy.
        if (sourceFilterBean == null) {
            filterBean = null;
            return;
        }
        filterBean = sourceFilterBean.instanceCopy();
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    // overrides
    @Override
    public FilterEditInfo instanceCopy() {
        FilterEditInfo copy = new FilterEditInfo();
        copy.targetIndex = this.targetIndex;

        // Both the bean and the intensity are carried over, with the bean copied again so the
        // original and the copy stay independent.
        copy.filterBean = this.filterBean == null ? null : this.filterBean.instanceCopy();
        copy.intensity = this.intensity;

        return copy;
    }
}
