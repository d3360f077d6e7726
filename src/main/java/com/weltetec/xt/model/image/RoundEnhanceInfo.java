/*
 * Holds an enhance flag and a menu id for one round; instanceCopy builds a new instance with the
 * same roundId and both values.
 */
package com.weltetec.xt.model.image;

public class RoundEnhanceInfo extends RoundBaseInfo {

    public boolean enhance;

    public int menuId;

    @Deprecated
    public RoundEnhanceInfo() {
    }

    public RoundEnhanceInfo(int roundId) {
        this.roundId = roundId;
    }

    @Override
    public RoundEnhanceInfo instanceCopy() {
        RoundEnhanceInfo roundEnhanceInfo = new RoundEnhanceInfo(roundId);
        roundEnhanceInfo.enhance = this.enhance;
        roundEnhanceInfo.menuId = this.menuId;
        return roundEnhanceInfo;
    }
}
