/*
 * Describes one camera pattern effect by its type, two adjust flags and optional float parameters,
 * and can produce an independent copy.
 */
package com.weltetec.xt.bean;

public class CameraPatternBean {
    public @CameraPatternType
    int type;
    public boolean adjust = false;
    public boolean paramsAdjust = true;
    public float[] params;

    /**
     * Copies type, paramsAdjust and a fresh params array, so editing the copy's params leaves this
     * one alone. adjust is not copied and stays false in the copy.
     */
    public CameraPatternBean instanceCopy() {
        CameraPatternBean pattenParam = new CameraPatternBean();
        pattenParam.type = this.type;
        pattenParam.paramsAdjust = this.paramsAdjust;
        if (this.params != null) {
            pattenParam.params = new float[this.params.length];
            System.arraycopy(this.params, 0, pattenParam.params, 0, this.params.length);
        }
        return pattenParam;
    }

    /**
     * Constants in an annotation type are implicitly public static final, so these serve as the
     * allowed values of type.
     */
    public @interface CameraPatternType {
        int NOMO_BLUR = 0;
        int KO_LIGHT = 1;
        int KO_EFFECT = 2;
        int NOMO_GRAIN = 3;
    }
}
