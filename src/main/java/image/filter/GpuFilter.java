/*
 * Base for GPU filters: apply runs the optional onPrepare hook and then the subclass render,
 * release runs onRelease, and a filter counts as enabled only while strength is above zero.
 */
package image.filter;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public abstract class GpuFilter {
	public float scale;
	public float strength;
	public TextureManager mask;
	public Runnable onPrepare;
	public Runnable onStart;
	public Runnable onRelease;

	public boolean isEnabled() {
		return strength > 0;
	}

	public void release() {
		if (onRelease != null) {
			onRelease.run();
		}
	}

	public GlTexture apply(GlTexture source) {
		prepare();
		return render(source);
	}

	public abstract GlTexture render(GlTexture source);

	public void prepare() {
		if (onPrepare != null)
			onPrepare.run();
	}
}
