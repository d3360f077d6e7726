/*
 * Declares the relight modes, preset 0 and manual 1, as a source-retained IntDef, so lint checks
 * ints annotated with Relight.Type.
 */
package com.weltetec.xt.model.image.relight;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Relight {

    @IntDef({
            Type.PRESET,
            Type.MANUAL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int PRESET = 0, MANUAL = 1;
    }
}
