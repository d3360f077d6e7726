/*
 * Layers three material textures over the face with the face sticker renderer, so it needs face
 * landmarks and at least three loaded textures. Pass 1 draws material 0 alone onto a transparent
 * lookup 0. Pass 2 does the same with material 1 in lookup 1. Pass 3 offset-blends the source with
 * both layers into lookup 2 and then draws material 2 over that result. Without landmarks it
 * returns the source texture id and draws nothing.
 */
package app.effect.motion;

import android.opengl.GLES20;

import com.weltetec.xt.effect.bean.EffectMotion;

import app.gpu.motion.BlendMaskOffsetFilter;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

/**
 * Three passes: two material layers, then offset blend plus the third material.
 */
public class LandmarkMotionRenderer extends MotionRenderBase {
    public BlendMaskOffsetFilter offsetFilter;

    public LandmarkMotionRenderer(EffectPipeline pipeline) {
        super(pipeline);
        offsetFilter = new BlendMaskOffsetFilter();
    }

    @Override
    public int renderFrame(int srcTex, int maskTex, EffectMotion motion, int width, int height) {
        if (motion.faceLandmarks == null) return srcTex;

        // faceScale falls as width grows: width 1080 gives about 44.44.
        float faceScale = 48000f / width;
        // Only pass 1 receives this array; the offset scale is derived later from whatever its
        // first element holds after that pass.
        float[] scaleUniform = new float[]{faceScale};
        int eyeTexId, browTexId;

        // Pass 1: Render textureId[0]
        TextureFramebuffer fb1 = context.getOrCreateLookup(0);
        bindTarget(width, height, fb1);
        GLES20.glClearColor(0, 0, 0, 0);
        // Clearing to transparent leaves only the material in this layer.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        context.getFaceStickerRenderer().drawMaterial(textureIds.get(0), width, height, motion, faceScale, scaleUniform);
        // Restored and read directly, which does the same as finishAndRead.
        fb1.restoreFramebuffer();
        eyeTexId = fb1.getTextureId();

        // Pass 2: Render textureId[1]
        TextureFramebuffer fb2 = context.getOrCreateLookup(1);
        bindTarget(width, height, fb2);
        // Pass 2 also starts from transparent, so lookup 1 holds only material 1.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        context.getFaceStickerRenderer().drawMaterial(textureIds.get(1), width, height, motion, faceScale, null);
        fb2.restoreFramebuffer();
        browTexId = fb2.getTextureId();

        // Floors the value and clamps it at 0, then scales it by width/1920. If it is still 44.44
        // at width 1080, this gives 44*0.5625 = 24.75.
        scaleUniform[0] = (float) (Math.max(Math.floor(scaleUniform[0]), 0.0) * (width / 1920f));

        // Pass 3: Offset blend, then render textureId[2]
        TextureFramebuffer fb3 = context.getOrCreateLookup(2);
        bindTarget(width, height, fb3);
        offsetFilter.setOffsetScale(scaleUniform[0]);
        // Writes the blended source and layers into lookup 2 before the last material is drawn.
        offsetFilter.render(srcTex, eyeTexId, browTexId, width, height);
        // Drawn into the same target after the blend, so material 2 ends up on top.
        context.getFaceStickerRenderer().drawMaterial(textureIds.get(2), width, height, motion, faceScale, null);
        fb3.restoreFramebuffer();
        return fb3.getTextureId();
    }

    @Override
    public void release() {
        super.release();
        if (offsetFilter != null) {
            offsetFilter.release();
            offsetFilter = null;
        }
    }
}
