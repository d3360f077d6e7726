package app.sticker.face2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weltetec.xt.effect.bean.EffectMotion;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.manager.EffectManager;

import app.effect.pipeline.EffectPipeline;
import app.effect.process.StickerLayout;
import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

import java.nio.FloatBuffer;

/**
 * The sticker renderer of the effect pipeline (EffectPipeline.getFaceStickerRenderer): draws a sticker
 * picture as a quad into the bound target, which StickerRenderer then blends over the frame. The sticker
 * routines are named after the sticker programs of the effect catalogue; each places the picture
 * by {@link StickerLayout}: frame layouts (centre crop, centre inside, fit top or bottom, a frame
 * rectangle) or face layouts (on every detected face, by the sticker's own layout fields; a
 * routine's arguments scale, stretch, shift or re-anchor it). With no face a face layout draws
 * nothing. The numbered programs share the face layout: their own per-program constants are
 * not known, the sticker's layout fields are what drives them here.
 */
public class FaceStickerRenderer {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 frameCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    frameCoordinate = position.xy * 0.5 + 0.5;\n"
            + "}";
    /**
     * The picture, optionally limited by a frame-sized mask (red channel; the hair mask).
     */
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 frameCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float useMask;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float m = mix(1.0, texture2D(maskTexture, vec2(frameCoordinate.x, 1.0 - frameCoordinate.y)).r, useMask);\n"
            + "    gl_FragColor = c * m;\n"
            + "}";

    public final EffectManager.EffectMode effectMode;
    public ShaderProgram program;
    /**
     * Corners set by setVertexCoords, for draw(texture, true, ...).
     */
    public float[] vertexCoords;
    public int maskTexture = -1;
    public Bitmap maskBitmap;

    public FaceStickerRenderer(EffectManager.EffectMode effectMode) {
        this.effectMode = effectMode;
    }

    public void setVertexCoords(float[] coords) {
        vertexCoords = coords;
    }

    /**
     * useVertexCoords draws at the corners of setVertexCoords (else over the whole target);
     * flipY reads the picture upside down (a Bitmap upload has its first row on top).
     */
    public void draw(int texture, boolean useVertexCoords, boolean flipY) {
        float[] quad = useVertexCoords && vertexCoords != null ? vertexCoords : GlUtil.cubeVertices;
        drawQuad(texture, quad, flipY, false);
    }

    public void drawCenterCrop(int texture, int width, int height, EffectSticker sticker) {
        drawQuad(texture, StickerLayout.centerCrop(assetWidth(sticker, width), assetHeight(sticker, height), width, height), true, false);
    }

    public void drawCenterInside(int texture, int width, int height, EffectSticker sticker) {
        drawQuad(texture, StickerLayout.centerInside(assetWidth(sticker, width), assetHeight(sticker, height), width, height, 1f), true, false);
    }

    public void drawFitTop(int texture, int width, int height, EffectSticker sticker) {
        drawQuad(texture, StickerLayout.fitTop(assetWidth(sticker, width), assetHeight(sticker, height), width, height), true, false);
    }

    public void drawFitBot(int texture, int width, int height, EffectSticker sticker) {
        drawQuad(texture, StickerLayout.fitBottom(assetWidth(sticker, width), assetHeight(sticker, height), width, height), true, false);
    }

    /**
     * Centred inside the frame, times the sticker's scaleFactor.
     */
    public void drawScale(int texture, int width, int height, EffectSticker sticker) {
        drawQuad(texture, StickerLayout.centerInside(assetWidth(sticker, width), assetHeight(sticker, height), width, height, sticker.scaleFactor), true, false);
    }

    /**
     * A full-frame travel picture over the frame: centre crop (the input is what it lies over).
     */
    public void drawTravel(int texture, int inputTexture, int width, int height, EffectSticker sticker) {
        drawCenterCrop(texture, width, height, sticker);
    }

    /**
     * The face layout the sticker's fields describe, on every face.
     */
    public void drawConfig(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    /**
     * A frame rectangle in top-down pixels.
     */
    public void drawProgram140_6(int texture, int width, int height, EffectSticker sticker, float left, float top, float right, float bottom) {
        drawQuad(texture, StickerLayout.frameRect(left, top, right, bottom, width, height), true, false);
    }

    /**
     * On every face at scale, with the sticker's point (anchorX, anchorY) on the face anchor.
     */
    public void drawProgram119_1(int texture, int width, int height, EffectSticker sticker, float scale, float anchorX, float anchorY) {
        drawOnFaces(texture, width, height, sticker, scale, 1f, 1f, anchorX, anchorY, 0f);
    }

    public void drawProgram132_1(int texture, int width, int height, EffectSticker sticker, float anchorX, float anchorY) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, anchorX, anchorY, 0f);
    }

    public void drawProgram149_4(int texture, int width, int height, EffectSticker sticker, EffectPipeline context) {
        drawConfig(texture, width, height, sticker);
    }

    public void prepareProgram149_4() {
        ensureProgram();
    }

    /**
     * Hair stickers: prepares the program; drawProgram120 then limits the sticker to the hair
     * mask of the sticker (EffectSticker.hairMask) when there is one.
     */
    public void prepareProgram120() {
        ensureProgram();
    }

    public void drawProgram120(int texture, int width, int height, EffectSticker sticker) {
        boolean masked = uploadMask(sticker.hairMask);
        drawQuad(texture, StickerLayout.centerCrop(assetWidth(sticker, width), assetHeight(sticker, height), width, height), true, masked);
    }

    /**
     * A motion material (eye or brow layer of a motion effect) centred between the pupils of
     * every face, four pupil distances wide (square); faceScale and scaleUniform are the motion
     * shader's and stay as given.
     */
    public void drawMaterial(int texture, int width, int height, EffectMotion motion, float faceScale, float[] scaleUniform) {
        int faces = StickerLayout.faceCount(motion.faceLandmarks);
        for (int i = 0; i < faces; i++) {
            float[] face = StickerLayout.facePixels(motion.faceLandmarks, i, width, height);
            float ax = face[104 * 2], ay = face[104 * 2 + 1], bx = face[105 * 2], by = face[105 * 2 + 1];
            float size = (float) Math.hypot(bx - ax, by - ay) * 4f;
            float angle = (float) Math.atan2(by - ay, bx - ax);
            drawQuad(texture, StickerLayout.box((ax + bx) / 2f, (ay + by) / 2f, size, size, 0.5f, 0.5f, angle, width, height), true, false);
        }
    }

    public void drawCrown(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawIos16_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawIos16_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawIos16_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawKareem(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawLu260A0_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawLu260A1_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawLu260A1_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawLu260A1_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawLu260A1_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram21(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram22_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram22_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram23(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram24_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram24_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram24_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram29_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram30_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram31_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram31_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram32_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram33_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram34_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram34_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram35_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram36_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram36_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram37_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram38_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram40_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram40_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram40_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_1_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_1_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_2_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_2_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_2_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_3_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_3_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_4_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_5_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_5_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_6_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram41_6_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram42_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram42_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram42_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram42_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram43_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram44_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram44_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram45_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram45_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram50_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram52_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram52_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram53_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram54_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram54_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram55_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram55_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram55_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram57_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram57_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram58_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram58_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram71_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram74_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram74_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram74_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram75_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram76_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram77_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram78_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram79_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram80_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram80_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram80_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram81_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram81_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram82_1_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram82_1_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram82_2_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram82_2_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram83_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram83_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram84_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram85_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram86_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram86_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram87_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram87_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram88_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram88_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram91_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram92_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram93_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram93_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram93_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram93_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram93_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram93_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram94_1(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram96_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram96_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram96_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram96_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram96_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram96_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram97_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram97_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram98_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram98_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram98_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram98_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram99_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram99_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram99_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram99_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram100_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram100_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram101_1_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram101_2_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram102_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram102_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram103_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram103_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram104_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram104_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram104_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram105_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram105_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram105_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram106_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram106_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram106_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram106_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram107_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram107_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram107_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram109_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram110_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram110_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram111_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram111_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram111_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram111_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram111_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram112_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram112_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram112_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram112_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram113_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram113_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram113_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram113_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram113_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram113_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram114_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram117_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram117_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram118_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram118_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram118_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram124_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram125_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram125_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram126_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram126_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram127_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram127_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram127_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram127_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram127_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram127_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram128_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram128_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram128_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram128_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram128_5(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram130_2(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram131_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram131_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram132_3(int texture, int width, int height, EffectSticker sticker, float scale) {
        drawOnFaces(texture, width, height, sticker, scale, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram133_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram133_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram134_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram134_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram134_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram138_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram138_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram139_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram139_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram139_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram139_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram139_7(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram140_1(int texture, int width, int height, EffectSticker sticker, float scale) {
        drawOnFaces(texture, width, height, sticker, scale, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram140_2(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram140_9(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram141_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram141_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram142_1(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram142_2(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    /**
     * offset moves the sticker down by that share of its height (up when negative).
     */
    public void drawProgram143_3(int texture, int width, int height, float offset, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, offset);
    }

    /**
     * offset moves the sticker down by that share of its height (up when negative).
     */
    public void drawProgram143_4(int texture, int width, int height, float offset, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, offset);
    }

    public void drawProgram143_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram144_2(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram144_3(int texture, int width, int height, float scale, float stretchX, float stretchY, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram144_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram145_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram145_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram146_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram146_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram146_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram146_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram148_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram148_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram149_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram149_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram149_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_7(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_8(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram151_9(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram152_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram152_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram152_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram152_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram153_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram153_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram153_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram153_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram154_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram155_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram155_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram155_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram156_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram156_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram157_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram157_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram157_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram157_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram158_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram164_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram164_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram164_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram169_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram169_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram169_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram169_6(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram169_7(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram170_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram170_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram170_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram170_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram170_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram171_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram171_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram171_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram171_5(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram171_7(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram175_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram175_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram175_3(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram175_4(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram176_1(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public void drawProgram176_2(int texture, int width, int height, EffectSticker sticker) {
        drawOnFaces(texture, width, height, sticker, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f);
    }

    public final void drawOnFaces(int texture, int width, int height, EffectSticker sticker, float scale, float stretchX, float stretchY,
                                  float anchorX, float anchorY, float shiftY) {
        int faces = StickerLayout.faceCount(sticker.faceLandmarks);
        for (int i = 0; i < faces; i++) {
            float[] face = StickerLayout.facePixels(sticker.faceLandmarks, i, width, height);
            drawQuad(texture, StickerLayout.config(sticker, face, width, height, scale, stretchX, stretchY, anchorX, anchorY, shiftY), true, false);
        }
    }

    public static int assetWidth(EffectSticker sticker, int fallback) {
        return sticker.width > 0 ? sticker.width : fallback;
    }

    public static int assetHeight(EffectSticker sticker, int fallback) {
        return sticker.height > 0 ? sticker.height : fallback;
    }

    public final void ensureProgram() {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
    }

    /**
     * Uploads a new mask bitmap once; false without one.
     */
    public final boolean uploadMask(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (bitmap != maskBitmap || maskTexture == -1) {
            deleteMask();
            maskTexture = GlUtil.loadTexture(bitmap, -1, false);
            maskBitmap = bitmap;
        }
        return maskTexture != -1;
    }

    /**
     * Draws with premultiplied blending, so several faces add up in one target.
     */
    public final void drawQuad(int texture, float[] quad, boolean flipY, boolean masked) {
        ensureProgram();
        program.use();
        program.setTexture("inputImageTexture", 0, texture);
        if (masked) {
            program.setTexture("maskTexture", 1, maskTexture);
        }
        program.setUniform1f("useMask", masked ? 1f : 0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        FloatBuffer positions = GlUtil.createFloatBuffer(quad);
        program.drawQuad(positions, flipY ? GlUtil.textureCoordFlippedBuffer : GlUtil.textureCoordBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public final void deleteMask() {
        if (maskTexture != -1) {
            GlUtil.deleteTexture(maskTexture);
            maskTexture = -1;
        }
        maskBitmap = null;
    }

    /**
     * Forgets the uploaded mask (a new effect or frame source).
     */
    public void reset() {
        deleteMask();
        vertexCoords = null;
    }

    public void release() {
        deleteMask();
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
