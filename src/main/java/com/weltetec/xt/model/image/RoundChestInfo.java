/*
 * Per-round record with no fields beyond the inherited round id.
 */
package com.weltetec.xt.model.image;

public class RoundChestInfo extends RoundBaseInfo {
    public RoundChestInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundChestInfo instanceCopy() {
        return null;
    }
}
