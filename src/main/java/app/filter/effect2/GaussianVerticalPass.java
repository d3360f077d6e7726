/*
 * Vertical half of the separable blur: before each draw it uploads the radius and the texture size
 * to its shader.
 */
package app.filter.effect2;

import app.gl.GlUtil;
import com.cherisher.face.beauty.editor.R;

public class GaussianVerticalPass extends BaseGlFilter {
    public int radiusHandle;
    public int sizeHandle;

    /**
     * False unless a caller sets it; only then is the radius widened for inputs wider than the max
     * texture size.
     */
    public boolean sizeAware;

    public float radius;

    public GaussianVerticalPass() {
        super(GlUtil.readShaderFromRaw(R.raw.koloro_gaussian_v));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        radiusHandle = getUniformLocation("radius");
        sizeHandle = getUniformLocation("size");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        // scale radius for inputs wider than the max texture size
        if (sizeAware && inputWidth > maxTextureSize()) {
            final float ratio = 1.f * inputWidth / maxTextureSize();
            // Written back into radius, so the widened value stays until setRadius is called
            // again; a ratio of 2 turns 5.5 into 11.
            radius *= ratio;
        }

        setFloat(radiusHandle, radius);
        // With hasCache set, auxIntA and auxIntB replace the input dimensions.
        int width = hasCache ? auxIntA : inputWidth;
        int height = hasCache ? auxIntB : inputHeight;
        setVec2(sizeHandle, new float[]{width, height});
    }

    public void setRadius(float r) {
        this.radius = r;
    }
}
