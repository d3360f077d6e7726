/*
 * Source-retained IntDef listing the project relight types, Preset 0 and Manual 1, so lint can
 * check the ints annotated with it.
 */
package com.weltetec.xt.model.relight3d;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        ProjectRelightType.Preset,
        ProjectRelightType.Manual
})
@Retention(RetentionPolicy.SOURCE)
public @interface ProjectRelightType {
    int Preset = 0, Manual = 1;
}
