package app.effect.motion;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weltetec.xt.effect.bean.EffectMotion;
import com.weltetec.xt.util.BitmapUtil;

import app.config.EffectConfigUtils;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;
import app.gl.GlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for motion effects: loads the material textures and parameters of a motion
 * and falls back to a plain copy of the input while they are missing.
 */
public abstract class MotionRenderBase {
    public EffectPipeline context;
    public List<Integer> textureIds;
    public float[] paramValues;

    public MotionRenderBase(EffectPipeline pipeline) {
        this.context = pipeline;
    }

    /**
     * Sizes the framebuffer and sets the GL viewport to the same size. Every pass calls this
     * before drawing, so the output covers exactly width x height.
     */
    public void bindTarget(int width, int height, TextureFramebuffer fb) {
        fb.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Copies input unchanged into fb and returns fb's texture. The caller gets the lookup's
     * texture id, never input itself.
     */
    public int renderPassthrough(int input, int width, int height, TextureFramebuffer fb) {
        int result = input;
        bindTarget(width, height, fb);
        context.getShowFilter().clear();
        context.getShowFilter().drawTexture(result, null, null);
        result = finishAndRead(fb);
        return result;
    }

    public abstract int renderFrame(int srcTex, int maskTex, EffectMotion motion, int width, int height);

    /**
     * Loading is lazy and only happens once per instance. If the motion lists materials but fewer
     * textures were stored, or params but nothing was stored, the frame becomes a plain copy into
     * lookup 0. An empty list leaves
     * the field null and so triggers the copy.
     */
    public int renderWithMotion(int srcTex, int maskTex, EffectMotion motion, int width, int height, float strength) {
        loadTextures(motion.materials);
        loadParams(motion.params);

        if ((motion.materials != null
                && (this.textureIds == null || this.textureIds.size() < motion.materials.size()))
                || (motion.params != null && this.paramValues == null)) {
            TextureFramebuffer fb = context.getOrCreateLookup(0);
            return renderPassthrough(srcTex, width, height, fb);
        }
        return renderWithStrength(srcTex, maskTex, motion, width, height, strength);
    }

    public int renderWithStrength(int srcTex, int maskTex, EffectMotion motion, int width, int height, float strength) {
        return renderFrame(srcTex, maskTex, motion, width, height);
    }

    /**
     * Runs only while textureIds is null, so later calls keep the first set. Bitmaps that fail to
     * decode are skipped, so the list can be shorter than materials, or empty but non-null.
     */
    public void loadTextures(List<String> materials) {
        if (materials != null && !materials.isEmpty() && this.textureIds == null) {
            this.textureIds = new ArrayList<>(materials.size());
            for (String path : materials) {
                Bitmap bmp = BitmapUtil.decodeScaledBitmap(EffectConfigUtils.getMaterialPath(path));
                if (BitmapUtil.isBitmapValid(bmp)) {
                    int texId = GlUtil.loadTexture(bmp);
                    this.textureIds.add(texId);
                    BitmapUtil.recycleBitmap(bmp);
                }
            }
        }
    }

    /**
     * Copies at most 16 values and leaves the rest at 0. Once paramValues is set, later lists are
     * ignored.
     */
    public void loadParams(List<Float> params) {
        if (params != null && !params.isEmpty() && this.paramValues == null) {
            this.paramValues = new float[16];
            for (int i = 0; i < params.size() && i < paramValues.length; i++) {
                this.paramValues[i] = params.get(i);
            }
        }
    }

    public int finishAndRead(TextureFramebuffer fb) {
        fb.restoreFramebuffer();
        return fb.getTextureId();
    }

    /**
     * Resetting textureIds lets the next render load the textures again. paramValues is kept.
     */
    public void release() {
        if (this.textureIds != null) {
            for (int tex : textureIds) {
                GlUtil.deleteTexture(tex);
            }
            this.textureIds = null;
        }
    }
}
