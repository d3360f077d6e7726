/*
 * Per-round record that adds the path of one effect image to the inherited round id; instanceCopy
 * builds a new object with the same round id and path.
 */
package com.weltetec.xt.model.image;

public class RoundAcne2Info extends RoundBaseInfo {
    // 祛痘效果图path
    private String effectImagePath;

    @Deprecated
    public RoundAcne2Info() {
    }

    public RoundAcne2Info(int roundId) {
        super(roundId);
    }

    @Override
    public RoundAcne2Info instanceCopy() {
        RoundAcne2Info acneInfo = new RoundAcne2Info(roundId);
        acneInfo.effectImagePath = this.effectImagePath;
        return acneInfo;
    }

    public String getEffectImagePath() {
        return effectImagePath;
    }

    public void setEffectImagePath(String effectImagePath) {
        this.effectImagePath = effectImagePath;
    }
}
