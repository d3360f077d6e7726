/*
 * Pairs a selected filter bean with its position; instanceCopy calls the bean's own instanceCopy
 * when a bean is present.
 */
package com.weltetec.xt.model.camera;

import com.weltetec.xt.bean.FilterBean;

public class FilterInfo {
    public FilterBean filterBean;
    public int position;

    public FilterInfo instanceCopy() {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.position = this.position;
        filterInfo.filterBean = this.filterBean == null ? null : this.filterBean.instanceCopy();

        return filterInfo;
    }
}
