/*
 * Blurs in two directions. drawToTarget runs the vertical pass from the input into a temporary
 * texture of the same size, then the horizontal pass from that texture into the destination. Both
 * passes use the outer strength as their stride uniform. Each pass records its own input size just
 * before drawing, so the iResolution uniform matches the texture it samples. The temporary is
 * taken from the TextureManager held by FilterCache and handed back to it.
 */
package app.filter.effect2;

import app.filter.params.BufferUtils;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import com.cherisher.face.beauty.editor.R;

public class DirectionalBlurFilter extends BaseGlFilter {
    public DirectionalBlurPass horizontalPass;
    public DirectionalBlurPass verticalPass;
    /**
     * Stride for both passes, set through setStrength; GlowFilter sets 2.0 before each blur.
     */
    public float strength;

    public DirectionalBlurFilter() {
        horizontalPass = new DirectionalBlurPass(BufferUtils.loadRawShader(R.raw.koloro_blur_h_fs_zxy_11_2));
        verticalPass = new DirectionalBlurPass(GlUtil.getShaderString("shader/skin/mdoifcnb"));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        // The passes are initialised right after the base, so their uniform handles exist before
        // the first draw.
        horizontalPass.onInit();
        verticalPass.onInit();
        return true;
    }

    @Override
    public void releaseBuffers() {
        super.releaseBuffers();
        horizontalPass.releaseBuffers();
        verticalPass.releaseBuffers();
    }

    @Override
    public boolean drawToTarget(GlTexture inputTex, GlTexture destTex) {
        GlTexture tempTex = FilterCache.getGlContext().createTextureSized(inputTex.getWidth(), inputTex.getHeight());

        // The && stops at a failed vertical pass, so the horizontal pass is then skipped and false
        // is returned.
        boolean success = this.verticalPass.drawToTarget(inputTex, tempTex)
                && this.horizontalPass.drawToTarget(tempTex, destTex);

        TextureManager context = FilterCache.getGlContext();
        // Released on both the success and the failure path.
        context.releaseTexture(tempTex);

        return success;
    }

    public void setStrength(float v) {
        strength = v;
    }

    public class DirectionalBlurPass extends BaseGlFilter {
        /**
         * Stays -1 until onInit looks the uniforms up.
         */
        public int strideHandle = -1;
        public int resolutionHandle = -1;

        public DirectionalBlurPass(String fsSrc) {
            super(fsSrc);
        }

        @Override
        public boolean onInit() {
            super.onInit();
            strideHandle = getUniformLocation("stride");
            resolutionHandle = getUniformLocation("iResolution");
            return true;
        }

        @Override
        public void onPreDraw() {
            super.onPreDraw();

            setFloat(strideHandle, strength);
            // Uses the size that drawToTarget stored for the current input.
            setVec2(resolutionHandle, new float[] {frameWidth, frameHeight});
        }

        public float frameWidth;
        public float frameHeight;

        @Override
        public boolean drawToTarget(GlTexture inputTex, GlTexture destTex) {
            frameWidth = inputTex.getWidth();
            frameHeight = inputTex.getHeight();
            return super.drawToTarget(inputTex, destTex);
        }

    }
}
