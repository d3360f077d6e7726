/*
 * Stores the grain settings of one round as an optional GrainParam of four floats and copies them
 * between round snapshots.
 */
package com.weltetec.xt.model.image;

public class RoundGrainInfo extends RoundBaseInfo {

    private GrainParam grainParam;

    public RoundGrainInfo(int roundId){
        super(roundId);
    }

    @Override
    public RoundGrainInfo instanceCopy() {
        RoundGrainInfo copyRoundInfo = new RoundGrainInfo(roundId);
        // A null parameter stays null in the copy.
        copyRoundInfo.grainParam = grainParam == null ? null : grainParam.instanceCopy();
        return copyRoundInfo;
    }

    public GrainParam getGrainParam() {
        return grainParam;
    }

    public void setGrainParam(GrainParam grainParam) {
        this.grainParam = grainParam;
    }

    public void updateGrainInfo(RoundGrainInfo saved){
        // A null saved round or a null saved parameter leaves the current parameter as it is.
        // Otherwise a copy replaces it.
        if (saved==null){
            return;
        }
        if (saved.grainParam!=null){
            this.grainParam = saved.grainParam.instanceCopy();
        }
    }

    public static class GrainParam{

        public GrainParam instanceCopy() {
            GrainParam param = new GrainParam();
            param.intensity = this.intensity;
            param.size = this.size;
            param.highlight = this.highlight;
            param.rough = this.rough;
            return param;
        }

        public float intensity;  //强度
        public float size; //颗粒大小
        public float highlight; //亮部
        public float rough; //粗糙度

        public boolean isAdjust(){
            // Only intensity decides. For example, 0.0005 reads as not adjusted and 0.002 as
            // adjusted, whatever size, highlight or rough hold.
            return Math.abs(intensity - 0f) > 0.001f;
        }
    }
}
