/*
 * Holds one round's face magic settings: a FaceMagicBean, five intensity values and a resource tab
 * id. update and instanceCopy store the result of the bean's instanceCopy, not the caller's
 * reference.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.FaceMagicBean;

public class RoundFaceMagicInfo extends RoundBaseInfo {

    public FaceMagicBean faceMagicBean;
    public float beautifyIntensity;
    public float retouchIntensity;
    public float makeupIntensity;
    public float filterIntensity;
    public float skinIntensity;
    public int resTabId;

    /**
     * A null bean leaves the current bean in place, and the intensities and resTabId are never
     * touched here.
     */
    public void update(FaceMagicBean faceMagicBean) {
        if (faceMagicBean == null) {
            return;
        }
        this.faceMagicBean = faceMagicBean.instanceCopy();
    }

    public RoundFaceMagicInfo(int roundId) {
        super(roundId);
    }

    @Deprecated
    public RoundFaceMagicInfo() {
    }

    //----------------------------------------- 实例复制 -------------------------------------
    @Override
    public RoundFaceMagicInfo instanceCopy() {
        RoundFaceMagicInfo roundFaceMagicInfo = new RoundFaceMagicInfo(roundId);
        // A null bean stays null in the copy.
        roundFaceMagicInfo.faceMagicBean = faceMagicBean == null ? null : faceMagicBean.instanceCopy();
        roundFaceMagicInfo.beautifyIntensity = this.beautifyIntensity;
        roundFaceMagicInfo.retouchIntensity = this.retouchIntensity;
        roundFaceMagicInfo.makeupIntensity = this.makeupIntensity;
        roundFaceMagicInfo.filterIntensity = this.filterIntensity;
        roundFaceMagicInfo.skinIntensity = this.skinIntensity;
        roundFaceMagicInfo.resTabId = this.resTabId;
        return roundFaceMagicInfo;
    }
}
