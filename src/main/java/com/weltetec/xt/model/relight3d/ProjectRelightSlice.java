/*
 * Relight settings applied over a start-to-end time range, using the video relight models.
 */
package com.weltetec.xt.model.relight3d;

import com.weltetec.xt.util.ArgumentChecker;
import com.weltetec.xt.model.video.relight.Relight;
import com.weltetec.xt.model.video.relight.RelightManualModel;
import com.weltetec.xt.model.video.relight.RelightPresetModel;

public class ProjectRelightSlice {
    @Relight.Type
    public int relightType;

    public RelightPresetModel presetModel;
    public RelightManualModel manualModel;


    public long startTime;
    public long endTime;

    public boolean hasEffect() {
        // Type 0 reads only the preset model and type 1 only the manual model, so the matching
        // model must be non-null. Any other value goes to checkArgument(false), and if that call
        // returns, the result is false.
        if (relightType == 0) {
            return presetModel.hasEffect();
        } else if (relightType == 1) {
            return manualModel.hasAnyEffect();
        }else {
            ArgumentChecker.checkArgument(false);
        }
        return false;
    }
}
