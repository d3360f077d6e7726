/*
 * Produces its output in two shader passes instead of a single draw: the first renders the source
 * into a temporary texture, and the second reads the source and that temporary texture to write
 * the target. Parameters are copied into currentParams and forwarded to both passes, and
 * initialization and destruction cascade from this filter to each pass.
 */
package app.filter.effect2;

import com.cherisher.face.beauty.editor.R;

import app.filter.params.BufferUtils;
import app.gl.model.GlTexture;

import java.util.ArrayList;
import java.util.List;

public class PrequelRadialBlurFilter extends SkipRenderFilter {

    public static final float[] defaultParams = new float[]{0.8f, 0.0f, 0.0f, 0.0f};
    public static final float[] tunedParams = new float[]{0.8f, 0.5f, 0.6f, 0.8f};

    public final List<ParamShaderFilter> passes;
    public final float[] currentParams;

    public PrequelRadialBlurFilter() {
        this.passes = new ArrayList<>(2);
        this.passes.add(new ParamShaderFilter(BufferUtils.readRawShader(R.raw.prequel_radial_blur_fs_0)));
        this.passes.add(new ParamShaderFilter(BufferUtils.readRawShader(R.raw.prequel_radial_blur_fs)));
        this.currentParams = new float[defaultParams.length];
        copyParams(defaultParams, this.currentParams);
    }

    public static void copyParams(float[] src, float[] dst) {
        if (src != null && dst != null && src.length == dst.length) {
            System.arraycopy(src, 0, dst, 0, dst.length);
        }
    }

    @Override
    public boolean ensureInitialized() {
        // This filter's own program comes from BaseGlFilter's default shaders; its result and
        // those of the passes are ignored, and true is always returned.
        super.ensureInitialized();
        for (int i = 0; i < this.passes.size(); i += 1) {
            this.passes.get(i).ensureInitialized();
        }
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        for (int i = 0; i < this.passes.size(); i += 1) {
            this.passes.get(i).destroy();
        }
    }

    @Override
    public boolean drawToTarget(GlTexture sourceTexture, GlTexture targetTexture) {
        // The temporary texture matches the source size and is released once pass 1 has read it;
        // only pass 1's status is returned.
        GlTexture tmpTexture = FilterCache.getGlContext().createTextureSized(sourceTexture.getWidth(), sourceTexture.getHeight());
        this.passes.get(0).drawToTarget(sourceTexture, tmpTexture);
        boolean status = this.passes.get(1).drawDual(sourceTexture, tmpTexture, targetTexture);
        FilterCache.getGlContext().releaseTexture(tmpTexture);
        return status;
    }

    @Override
    public void setParams(float[] params) {
        // currentParams changes only when params has exactly four entries, while the passes
        // receive the array whatever its length.
        copyParams(params, this.currentParams);
        if (this.passes != null) {
            for (int i = 0; i < this.passes.size(); i += 1) {
                this.passes.get(i).setShaderParams(params);
            }
        }
    }

}
