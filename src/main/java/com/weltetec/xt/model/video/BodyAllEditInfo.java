/*
 * Bundles one instance of each of seven body edit infos (slim, boobs, belly, stretch, legs, butts,
 * necks) under a single target index. The constructor fills every slot with a new default object.
 * instanceCopy builds a new bundle and replaces each slot with that part's own instanceCopy
 * result.
 */
package com.weltetec.xt.model.video;

public class BodyAllEditInfo extends BaseEditInfo {

    public SlimEditInfo slimEditInfo;
    public BoobsEditInfo boobsEditInfo;
    public BellyEditInfo bellyEditInfo;
    public StretchEditInfo stretchEditInfo;
    public LegsSlimEditInfo legsSlimEditInfo;
    public ButtsEditInfo buttsEditInfo;
    public NecksEditInfo necksEditInfo;

    public BodyAllEditInfo() {
        slimEditInfo = new SlimEditInfo();
        boobsEditInfo = new BoobsEditInfo();
        bellyEditInfo = new BellyEditInfo();
        stretchEditInfo = new StretchEditInfo();
        legsSlimEditInfo = new LegsSlimEditInfo();
        buttsEditInfo = new ButtsEditInfo();
        necksEditInfo = new NecksEditInfo();
    }

    @Override
    public BodyAllEditInfo instanceCopy() {
        BodyAllEditInfo newEditInfo = new BodyAllEditInfo();
        newEditInfo.slimEditInfo = slimEditInfo.instanceCopy();
        newEditInfo.boobsEditInfo = boobsEditInfo.instanceCopy();
        newEditInfo.bellyEditInfo = bellyEditInfo.instanceCopy();
        newEditInfo.stretchEditInfo = stretchEditInfo.instanceCopy();
        newEditInfo.legsSlimEditInfo = legsSlimEditInfo.instanceCopy();
        newEditInfo.buttsEditInfo = buttsEditInfo.instanceCopy();
        newEditInfo.necksEditInfo = necksEditInfo.instanceCopy();
        newEditInfo.targetIndex = targetIndex;
        return newEditInfo;
    }
}
