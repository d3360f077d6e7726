/*
 * Blends a texture over the input with one blend-mode fragment shader and an opacity uniform,
 * optionally running the input through a GhostFilter first.
 */
package app.filter.effect2;

import com.cherisher.face.beauty.editor.R;

import app.filter.params.BufferUtils;
import app.gl.model.GlTexture;

public class BlendFilter extends TwoInputFilter {
    public GhostFilter toneFilter;
    public float toneStrength;
    public boolean toneEnabled;
    public float opacity;
    public int opacityLocation;

    public int blendResId;

    public BlendFilter() {
        this(R.raw.blend_normal_fs);
    }

    public BlendFilter(int blendResId) {
        super(BufferUtils.readRawShader(blendResId));
        this.blendResId = blendResId;
    }

    /**
     * The tone pass output replaces the input, and the blend texture is set as second input before
     * applyTo renders at the input's size.
     */
    public GlTexture applyBlend(GlTexture sourceTexture, GlTexture blendTexture) {
        GlTexture inputTexture = sourceTexture;
        if (toneEnabled) {
            if (toneFilter == null) {
                toneFilter = new GhostFilter();
            }
            toneFilter.setAmount(this.toneStrength);
            inputTexture = toneFilter.applyTo(sourceTexture);
        }
        setSecondInput(blendTexture);
        return super.applyTo(inputTexture);
    }

    public void setToneStrength(float toneStrength) {
        // Maps a 0 to 100 value to 0 to 0.5; 50 becomes 0.25.
        this.toneStrength = toneStrength / 100.0f / 2.0f;
    }

    public void setToneEnabled(boolean toneEnabled) {
        this.toneEnabled = toneEnabled;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    @Override
    public boolean onInit() {
        // super.onInit looks up the second texture's coordinate attribute and sampler.
        super.onInit();
        this.opacityLocation = getUniformLocation("opacity");
        return true;
    }

    @Override
    public void releaseBuffers() {
        super.releaseBuffers();
        if (this.toneFilter != null) {
            this.toneFilter.releaseBuffers();
        }
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        // Runs after super.onPreDraw has bound the second input.
        setFloat(this.opacityLocation, this.opacity);
    }
}
