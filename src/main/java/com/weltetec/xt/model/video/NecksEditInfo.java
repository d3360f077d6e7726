/*
 * Keeps three neck intensities. adjusted() is true when any entry is nonzero, and changeIntensity
 * and instanceCopy clone the array so the two objects do not share it.
 */
package com.weltetec.xt.model.video;

public class NecksEditInfo extends BaseEditInfo {
    public float[] intensity = new float[3];

    public NecksEditInfo() {
        this(1);
    }

    public NecksEditInfo(int manualInfoInitialCapacity) {
    }

    public boolean adjusted() {
        for (float v : intensity) {
            // Exact comparison, so even 1e-7 counts as an adjustment.
            if (v != 0f) {
                return true;
            }
        }
        return false;
    }

    public void changeIntensity(NecksEditInfo editInfo) {
        this.intensity = editInfo.intensity.clone();
    }

    @Override
    public NecksEditInfo instanceCopy() {
        NecksEditInfo editInfo = new NecksEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.intensity = intensity.clone();
        return editInfo;
    }
}
