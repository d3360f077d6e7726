/*
 * Holds a face-magic bean and an intensity for one target. The bean is copied both on update and
 * on instanceCopy, so the info never keeps the caller's bean.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.bean.FaceMagicBean;

public class FaceMagicEditInfo extends BaseEditInfo {
    public FaceMagicBean faceMagicBean;
    public float intensity;

    public void update(FaceMagicBean magicBean) {
        // Only the bean changes here; intensity and targetIndex stay as they were.
        this.faceMagicBean = magicBean == null ? null : magicBean.instanceCopy();
    }

    @Override
    public FaceMagicEditInfo instanceCopy() {
        FaceMagicEditInfo copied = new FaceMagicEditInfo();
        copied.faceMagicBean = this.faceMagicBean == null ? null : this.faceMagicBean.instanceCopy();
        copied.targetIndex = this.targetIndex;
        copied.intensity = this.intensity;
        return copied;
    }
}
