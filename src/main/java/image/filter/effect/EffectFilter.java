/*
 * Runs an ExposureIntensityFilter on the input image together with the held source texture,
 * drawing into a new texture from mask at the image's size with strength times scale as the
 * amount. The effect is created on first render; release frees the source and the effect.
 */
package image.filter.effect;

import app.filter.effect.ExposureIntensityFilter;
import app.gl.model.GlTexture;
import image.filter.GpuFilter;

public class EffectFilter extends GpuFilter {
	public GlTexture source;
	public ExposureIntensityFilter effect;

	@Override
	public void release() {
		super.release();
		releaseSource();
		if (effect != null) {
			effect.release();
			effect = null;
		}
	}

	@Override
	public GlTexture render(GlTexture image) {
		if (effect == null) {
			effect = new ExposureIntensityFilter();
		}
		GlTexture output = mask.createTextureSized(image.getWidth(), image.getHeight());
		mask.bindOutput(output);
		effect.drawDual(image.getTextureId(), source.getTextureId(), strength * scale, 0f);
		mask.unbindFramebuffer();
		return output;
	}

	public final void releaseSource() {
		if (source != null) {
			source.release();
			source = null;
		}
	}

	/**
	 * The previous source is released before the new one is kept.
	 */
	public void setSource(GlTexture texture) {
		releaseSource();
		source = texture;
	}
}
