/*
 * Eye-light view state for one index, holding a sticker, coordinates and a mix intensity. reset
 * clears the sticker and fills the coordinates with -1, which isAdjustCoordinates reads as not yet
 * placed.
 */
package com.weltetec.xt.model.image.relight;

import com.weltetec.xt.bean.EyeStickerBean;

import java.util.Arrays;

/**
 * 眼睛光 model
 */
public class EyeLightViewModel {
    public final int index;
    public EyeStickerBean stickerBean;
    public final float[] coordinates = new float[3];
    public float mixIntensity = 1f;

    public EyeLightViewModel(int index) {
        this.index = index;
    }

    public boolean isAdjustCoordinates() {
        // Only the first entry is tested. A new instance starts with zeros, so this returns true
        // until reset runs.
        return coordinates[0] != -1;
    }

    public void reset() {
        Arrays.fill(coordinates, -1);
        mixIntensity = 1f;
        stickerBean = null;
    }

    public void setCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, this.coordinates, 0, coordinates.length);
    }


}
