/*
 * Holds an optional skin-tone selection that counts as default when there is no bean or its name
 * is null or empty. updateSkinToneInfo and instanceCopy store a fresh instanceCopy of the bean, so
 * the source keeps its own object.
 */
package com.weltetec.xt.model.video;

import android.text.TextUtils;

import com.weltetec.xt.bean.SkinToneBean;

public class SkinToneEditInfo extends BaseEditInfo {

    public SkinToneBean skinToneBean;

    @Deprecated()
    public SkinToneEditInfo() {

    }

    public SkinToneBean getSkinToneBean() {
        return skinToneBean;
    }

    public boolean isDefault() {
        return skinToneBean == null || TextUtils.isEmpty(skinToneBean.name);
    }

    /**
     * Passing null clears the selection.
     */
    public void updateSkinToneInfo(SkinToneBean skinToneBean) {
        this.skinToneBean = skinToneBean == null ? null : skinToneBean.instanceCopy();
    }

    @Override
    public SkinToneEditInfo instanceCopy() {
        SkinToneEditInfo copy = new SkinToneEditInfo();
        copy.targetIndex = this.targetIndex;
        copy.skinToneBean = this.skinToneBean == null ? null : skinToneBean.instanceCopy();
        return copy;
    }
}
