/*
 * Holds a background light's settings, with constructor defaults of disabled, zero intensity, soft
 * option 2 and direction (0, 0, -1). hasEffect needs both enabled and a positive intensity.
 * instanceCopy builds through the constructor and then overwrites every field, and softIntensity
 * maps the soft option to a strength.
 */
package com.weltetec.xt.model.relight3d.background;

import app.face.contour.FloatGeometry;

public class BgLightScheme {
    public @interface SoftOption {
        int OPTION_0 = 0;
        int OPTION_1 = 1;
        int OPTION_2 = 2;
        int OPTION_3 = 3;
        int OPTION_4 = 4;
    }

    public float lightIntensity;
    @SoftOption
    public int softOption;
    public String colorStr;
    public float vibrance;
    public float ambient;
    public float[] direction;
    public boolean enabled;
    public int bgColorId;

    public BgLightScheme() {
        softOption = SoftOption.OPTION_2;
        bgColorId = -1;
        enabled = false;
        lightIntensity = 0;
        colorStr = "#FFE278";
        direction = FloatGeometry.vector3Of(0f, 0f, -1f);
        ambient = 0.5f;
    }

    public boolean hasEffect() {
        return enabled && lightIntensity > 0;
    }

    public BgLightScheme instanceCopy() {
        BgLightScheme bgLightScheme = new BgLightScheme();
        bgLightScheme.lightIntensity = this.lightIntensity;
        bgLightScheme.softOption = this.softOption;
        bgLightScheme.colorStr = this.colorStr;
        bgLightScheme.vibrance = this.vibrance;
        bgLightScheme.ambient = this.ambient;
        // The direction array is cloned, while colorStr can be shared because strings are
        // immutable.
        bgLightScheme.direction = this.direction.clone();
        bgLightScheme.enabled = this.enabled;
        bgLightScheme.bgColorId = this.bgColorId;
        return bgLightScheme;
    }

    /**
     * Linear in the option: OPTION_0 gives 0.38, the default OPTION_2 gives 0.74, and OPTION_4
     * gives 1.1.
     */
    public float softIntensity() {
        return 0.2f + 0.18f * (softOption + 1);
    }
}
