/*
 * Composites two overlay textures onto a frame, one per eye, and returns the frame with both drawn
 * in. Each render builds a fresh IrisGeometry from the current eye arrays and frame size. That
 * geometry supplies centers, scales, bounds and soft alpha masks to a single IrisRenderer. The
 * renderer draws in two chained passes: the left pass reads the input, and the right pass reads
 * the left pass's result. The caller receives only the final texture; the geometry and the
 * intermediate texture are released before returning.
 */
package d.j.b.e0.k.j0.u.b.iris;

import image.filter.GpuFilter;
import app.gl.model.GlTexture;

public class IrisFilter extends GpuFilter {
    /**
     * Passed both to IrisGeometry, which mirrors centers, bounds and masks vertically, and to the
     * renderer as its flipVertical flag.
     */
    public boolean flipped;

    public IrisRenderer maskRenderer;
    public GlTexture leftMask, rightMask;
    public float leftIntensity;
    public float rightIntensity;
    public String blendMode;
    /**
     * leftEye goes to IrisGeometry as its landmarks array, and rightEye goes as its iris points,
     * so both must be set before render. IrisGeometry reads landmark indices up to 76 (at least
     * 154 floats) and 40 iris points (at least 80 floats).
     */
    public float[] leftEye;
    public float[] rightEye;

    public IrisFilter(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public void release() {
        super.release();

        this.releaseLeftMask();
        this.releaseRightMask();

        if (this.maskRenderer != null) {
            this.maskRenderer.release();
            this.maskRenderer = null;
        }
    }

    /**
     * Chains two full-frame passes through the inherited mask target. The input is never released
     * here beyond the extra reference taken below, and the returned texture belongs to the caller.
     */
    @Override
    public GlTexture render(GlTexture inputTexture) {
        int width = inputTexture.getWidth();
        int height = inputTexture.getHeight();

        // keep a reference to the input
        GlTexture currentOutput = inputTexture.retain();

        // geometry computation
        float[] resolution = new float[] {width, height};
        IrisGeometry geometry = new IrisGeometry(this.leftEye, this.rightEye, resolution, flipped);

        // Created lazily, and blendMode is copied only at creation. The renderer bakes the blend
        // into its shader once, so a later blendMode change has no effect until the filter is
        // released.
        if (this.maskRenderer == null) {
            this.maskRenderer = new IrisRenderer();
            this.maskRenderer.blendMode = this.blendMode;
        }

        // left eye sucai
        float[] eyeLeftPos = geometry.getLeftCenter();
        float eyeLeftScale = geometry.getLeftScale();
        this.maskRenderer.overlayTexture = this.leftMask;
        this.maskRenderer.maskTexture = geometry.buildLeftMask();
        this.maskRenderer.maskRect = geometry.getLeftBounds();
        this.maskRenderer.irisPos = eyeLeftPos;
        this.maskRenderer.flipVertical = this.flipped;
        // The renderer receives these as u_i and u_j, two axes scaled by the eye's scale. For
        // example, a scale of 12 sends {12, 0} and {0, 12}.
        this.maskRenderer.leftPoint = new float[] {eyeLeftScale, 0};
        this.maskRenderer.rightPoint = new float[] {0, eyeLeftScale};
        // strength and scale are inherited from GpuFilter, so any of the three factors at zero
        // gives a fully transparent overlay.
        this.maskRenderer.opacity = this.strength* this.scale* this.leftIntensity;

        // The texture is obtained at the full frame size because the renderer draws the whole
        // frame, not just the eye rectangle.
        GlTexture leftEyeResult = this.mask.obtainTexture(width, height);
        this.mask.bind(leftEyeResult);

        // gen output
        this.maskRenderer.render(currentOutput, width, height);
        this.mask.unbind();

        // update back result
        currentOutput.release();
        // From here the right pass samples the left pass's output, so both overlays accumulate in
        // one frame.
        currentOutput = leftEyeResult;

        // right eye sucai
        float[] eyeRightPos = geometry.getRightCenter();
        float eyeRightScale = geometry.getRightScale();
        this.maskRenderer.overlayTexture = this.rightMask;
        this.maskRenderer.maskTexture = geometry.buildRightMask();
        this.maskRenderer.maskRect = geometry.getRightBounds();
        this.maskRenderer.irisPos = eyeRightPos;
        this.maskRenderer.flipVertical = this.flipped;
        this.maskRenderer.leftPoint = new float[] {eyeRightScale, 0};
        this.maskRenderer.rightPoint = new float[] {0, eyeRightScale};
        this.maskRenderer.opacity = this.strength* this.scale* this.rightIntensity;

        GlTexture rightEyeResult = this.mask.obtainTexture(width,height);
        this.mask.bind(rightEyeResult);

        // gen output
        this.maskRenderer.render(currentOutput, width, height);
        this.mask.unbind();
        // Frees the intermediate left-eye result. Only rightEyeResult is handed to the caller.
        currentOutput.release();

        // Releases the two mask textures the geometry built. The renderer keeps a reference to the
        // right mask only until the next render replaces it.
        geometry.release();

        return rightEyeResult;
    }

    /**
     * The filter takes ownership of the passed texture and releases whichever texture it held
     * before.
     */
    public void setLeftMask(GlTexture texture) {
        this.releaseLeftMask();
        this.leftMask = texture;
    }

    public final void releaseLeftMask() {
        if (this.leftMask != null) {
            this.leftMask.release();
            this.leftMask = null;
        }
    }

    public void setRightMask(GlTexture texture) {
        this.releaseRightMask();
        this.rightMask = texture;
    }

    public final void releaseRightMask() {
        if (this.rightMask != null) {
            this.rightMask.release();
            this.rightMask = null;
        }
    }
}
