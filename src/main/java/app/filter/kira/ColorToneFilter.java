/*
 * Single-input colour tone filter. On each render, bindUniforms sends a flag for the shader's
 * default colour, the tone floats and an opacity. setTone either switches to the default colour or
 * installs a new tone array, and setOpacity changes only the opacity.
 */
package app.filter.kira;

import android.opengl.GLES20;

/**
 * color tone
 */
public class ColorToneFilter extends KiraBaseFilter {
    public boolean useDefaultColour;
    public float[] tone = new float[]{1.0f, 1.0f, 1.0f};
    public float opacity = 1.0f;

    public ColorToneFilter() {
        super(1, "kira_default_vs", "kira_color_tone_fs");
    }

    public int rgbLocation;
    public int colourLocation;
    public int opacityLocation;

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        GLES20.glUniform1i(colourLocation, useDefaultColour ? 1 : 0);
        // The count follows tone.length, so whatever array setTone stored is uploaded in full.
        GLES20.glUniform1fv(rgbLocation, tone.length, tone, 0);
        GLES20.glUniform1f(opacityLocation, opacity);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        rgbLocation = GLES20.glGetUniformLocation(program, "rgb");
        colourLocation = GLES20.glGetUniformLocation(program, "colour");
        opacityLocation = GLES20.glGetUniformLocation(program, "opacity");
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setTone(float[] tone, boolean defaultTone) {
        // Choosing the default leaves the stored tone array unchanged.
        if (defaultTone) {
            useDefaultColour = true;
            return;
        }
        // A null array or one with fewer than three values is ignored, leaving both the flag and
        // the old tone as they were.
        if (tone == null || tone.length < 3) {
            return;
        }
        useDefaultColour = false;
        // Keeps the caller's array itself, so later writes to it show up on the next render.
        this.tone = tone;
    }
}
