/*
 * Keeps one round's skin tone setting as a single nullable SkinToneBean, copied both on update and
 * in instanceCopy.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.SkinToneBean;

public class RoundSkinToneInfo extends RoundBaseInfo {
    public SkinToneBean skinToneBean;

    @Deprecated
    public RoundSkinToneInfo() {
    }

    public RoundSkinToneInfo(int roundId) {
        super(roundId);
    }

    /**
     * Returns the stored bean itself, so changes to it change this round.
     */
    public SkinToneBean getSkinToneBean() {
        return this.skinToneBean;
    }

    /**
     * A null argument clears the setting.
     */
    public void updateSkinToneInfo(SkinToneBean info) {
        this.skinToneBean = info == null ? null : info.instanceCopy();
    }

    @Override
    public RoundSkinToneInfo instanceCopy() {
        RoundSkinToneInfo info = new RoundSkinToneInfo(this.roundId);
        info.skinToneBean = this.skinToneBean == null ? null : this.skinToneBean.instanceCopy();
        return info;
    }
}
