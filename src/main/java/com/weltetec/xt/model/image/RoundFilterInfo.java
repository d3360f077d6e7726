/*
 * Holds one round's filter choice and its progress, keeping the result of the bean's instanceCopy;
 * a null bean means no filter.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.FilterBean;

public class RoundFilterInfo extends RoundBaseInfo {

    /**
     * <p>
     * null -> none filter
     */
    private FilterBean filterBean;
    public float progress;

    public RoundFilterInfo() {
    }

    public FilterBean getFilterBean() {
        return filterBean;
    }

    /**
     * Unlike RoundFaceMagicInfo.update, a null argument here clears the stored bean.
     */
    public void setFilterBean(FilterBean filterBean) {
        if (filterBean == null) {
            this.filterBean = null;
            return;
        }
        this.filterBean = filterBean.instanceCopy();
    }

    /**
     * The progress is scaled by the filter's max, or by 1 when the filter is null. Example:
     * progress 0.5 with max 0.8 stores 0.4.
     */
    public void updateFilterInfo(FilterBean filterBean, float progress) {
        this.setFilterBean(filterBean);
        float bfpAfter = filterBean == null ? 1.0f : filterBean.max;
        this.progress = progress * bfpAfter;
    }

    public RoundFilterInfo(int roundId) {
        super(roundId);
    }

    //----------------------------------------- 实例复制 -------------------------------------
    @Override
    public RoundFilterInfo instanceCopy() {
        RoundFilterInfo filterInfo = new RoundFilterInfo(roundId);
        filterInfo.filterBean = filterBean == null ? null : filterBean.instanceCopy();
        filterInfo.progress = progress;
        return filterInfo;
    }
}
