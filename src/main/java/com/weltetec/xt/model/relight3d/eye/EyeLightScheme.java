/*
 * Holds an eye-light selection, a position vector and an intensity, and can deep-copy them.
 */
package com.weltetec.xt.model.relight3d.eye;

import app.face.contour.FloatGeometry;

public class EyeLightScheme {
    public int eyelightID;
    public float[] eyelightPos;
    public float eyelightIntensity;

    public EyeLightScheme() {
        eyelightID = -1;
        eyelightPos = FloatGeometry.vector3Of(0f, 0f, 1f);
        eyelightIntensity = 0.75f;
    }

    /**
     * Needs an ID above 0, so the default -1 and also 0 both mean no eye light, whatever the
     * intensity.
     */
    public boolean hasEffect() {
        return eyelightID > 0 && eyelightIntensity > 0;
    }

    public EyeLightScheme instanceCopy() {
        EyeLightScheme es = new EyeLightScheme();
        es.eyelightID = this.eyelightID;
        es.eyelightPos = this.eyelightPos.clone();
        es.eyelightIntensity = this.eyelightIntensity;
        return es;
    }
}
