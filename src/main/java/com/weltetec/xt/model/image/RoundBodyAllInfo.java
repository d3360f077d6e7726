/*
 * Bundles the nine per-part body edits of one round with currentStepMenuId: slim, boob, belly,
 * stretch, legs, straight, butt, neck and arms. The roundId constructor creates every part with
 * that same roundId. updateInfo pulls another round's parts into this one, and instanceCopy builds
 * a separate round from each part's own instanceCopy.
 */
package com.weltetec.xt.model.image;

public class RoundBodyAllInfo extends RoundBaseInfo {
    public int currentStepMenuId = -1;
    public RoundSlimInfo roundSlimInfo;
    public RoundBoobInfo roundBoobInfo;
    public RoundBellyInfo roundBellyInfo;
    public RoundStretchInfo roundStretchInfo;
    public RoundLegsInfo roundLegsInfo;
    public RoundStraightInfo roundStraightInfo;
    public RoundButtInfo roundButtInfo;
    public RoundNeckInfo roundNeckInfo;
    public RoundArmsInfo roundArmsInfo;

    /**
     * Leaves every part null, so the parts have to be assigned before updateInfo or instanceCopy
     * is called on such an object.
     */
    @Deprecated
    public RoundBodyAllInfo() {
    }

    public RoundBodyAllInfo(int roundId) {
        super(roundId);

        roundSlimInfo = new RoundSlimInfo(roundId);
        roundBoobInfo = new RoundBoobInfo(roundId);
        roundBellyInfo = new RoundBellyInfo(roundId);
        roundStretchInfo = new RoundStretchInfo(roundId);
        roundLegsInfo = new RoundLegsInfo(roundId);
        roundStraightInfo = new RoundStraightInfo(roundId);
        roundButtInfo = new RoundButtInfo(roundId);
        roundNeckInfo = new RoundNeckInfo(roundId);
        roundArmsInfo = new RoundArmsInfo(roundId);
    }

    /**
     * Apart from butt, the part fields keep their existing objects and are updated through their
     * own methods, so outside references to this round's parts stay current. Butt is replaced by a
     * new copied object, so a reference held to the old one no longer reflects this round.
     */
    public void updateInfo(RoundBodyAllInfo roundBodyAllInfo) {
        roundSlimInfo.updateAutoInfos(roundBodyAllInfo.roundSlimInfo.getAutoInfos());
        roundSlimInfo.updateManualInfos(roundBodyAllInfo.roundSlimInfo.getManualInfos());

        roundBoobInfo.updateAutoInfos(roundBodyAllInfo.roundBoobInfo.getAutoBoobInfo());
        // getManualInfo returns the field itself and setManualBoob stores it. After this call both
        // rounds point at the same ManualBoob, so vertex changes made through either one show in
        // both.
        roundBoobInfo.setManualBoob(roundBodyAllInfo.roundBoobInfo.getManualInfo());

        roundBellyInfo.updateBellyInfos(roundBodyAllInfo.roundBellyInfo.getAutoInfos());
        roundBellyInfo.updateManualInfos(roundBodyAllInfo.roundBellyInfo.getManualInfos());

        roundStretchInfo.updateAutoInfos(roundBodyAllInfo.roundStretchInfo.getAutoInfos());
        roundStretchInfo.updateManualInfos(roundBodyAllInfo.roundStretchInfo.getManualInfos());

        roundLegsInfo.updateAutoInfos(roundBodyAllInfo.roundLegsInfo.getAutoInfos());
        roundLegsInfo.updateManualInfos(roundBodyAllInfo.roundLegsInfo.getManualInfos());

        roundStraightInfo.updateAutoInfos(roundBodyAllInfo.roundStraightInfo.getAutoInfos());
        roundStraightInfo.updateManualInfos(roundBodyAllInfo.roundStraightInfo.getManualInfos());

        roundButtInfo = roundBodyAllInfo.roundButtInfo.instanceCopy();

        // Only the neck's automatic entries are carried over.
        roundNeckInfo.updateAutoInfos(roundBodyAllInfo.roundNeckInfo.getAutoNeckInfo());

        roundArmsInfo.updateAutoInfos(roundBodyAllInfo.roundArmsInfo.getAutoInfos());
        roundArmsInfo.updateManualInfos(roundBodyAllInfo.roundArmsInfo.getManualInfos());

        currentStepMenuId = roundBodyAllInfo.currentStepMenuId;
    }


    @Override
    public RoundBodyAllInfo instanceCopy() {
        // The parts this constructor creates are replaced by the copies assigned below.
        RoundBodyAllInfo roundBodyAllInfo = new RoundBodyAllInfo(roundId);

        roundBodyAllInfo.roundSlimInfo = roundSlimInfo.instanceCopy();
        roundBodyAllInfo.roundBoobInfo = roundBoobInfo.instanceCopy();
        roundBodyAllInfo.roundBellyInfo = roundBellyInfo.instanceCopy();
        roundBodyAllInfo.roundStretchInfo = roundStretchInfo.instanceCopy();
        roundBodyAllInfo.roundLegsInfo = roundLegsInfo.instanceCopy();
        roundBodyAllInfo.roundStraightInfo = roundStraightInfo.instanceCopy();
        roundBodyAllInfo.roundButtInfo = roundButtInfo.instanceCopy();
        roundBodyAllInfo.roundNeckInfo = roundNeckInfo.instanceCopy();
        roundBodyAllInfo.roundArmsInfo = roundArmsInfo.instanceCopy();
        roundBodyAllInfo.currentStepMenuId = currentStepMenuId;

        return roundBodyAllInfo;
    }
}
