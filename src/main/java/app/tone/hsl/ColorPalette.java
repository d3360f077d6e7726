/*
 * Holds three color lists, for lines, tracks and knobs, parsed once from color strings into packed
 * int colors.
 */
package app.tone.hsl;

import android.graphics.Color;

public class ColorPalette {
    public int[] lineColors;
    public int[] trackColors;
    public int[] knobColors;
    /**
     * Color.parseColor throws IllegalArgumentException on an unknown format, so one bad entry
     * aborts construction. Each array keeps input order and length, and the getters return these
     * arrays themselves, so caller changes show up in the palette.
     */
    public ColorPalette(String[] lineColors, String[] trackColors, String[] knobColors) {
        this.lineColors = new int[lineColors.length];
        for (int i = 0; i < lineColors.length; i++) {
            this.lineColors[i] = Color.parseColor(lineColors[i]);
        }

        this.trackColors = new int[trackColors.length];
        for (int i = 0; i < trackColors.length; i++) {
            this.trackColors[i] = Color.parseColor(trackColors[i]);
        }

        this.knobColors = new int[knobColors.length];
        for (int i = 0; i < knobColors.length; i++) {
            this.knobColors[i] = Color.parseColor(knobColors[i]);
        }
    }

    public int[] getLineColors() {
        return lineColors;
    }

    public int[] getKnobColors() {
        return knobColors;
    }

    public int[] getTrackColors() {
        return trackColors;
    }


}
