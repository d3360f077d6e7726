/*
 * Renders one sticker layer and returns the value that the final render step produces.
 * renderLayerImpl passes the layer to renderSticker. renderSticker refreshes the timeline's frame
 * for the sticker, looks up its StickerTrack by resource directory, and picks one of three paths.
 * renderFallback redraws the input unchanged when there is no usable track or texture.
 * renderWithHelper serves landmarkType 6 through a FaceStickerRenderer that is created on first
 * use and kept in helper. renderToTexture clears the lookup buffer at index 0, lets
 * dispatchByProgram choose a draw call from the sticker's program key, and then blends that buffer
 * over the input into the final target.
 */
package app.effect.process;

import android.opengl.GLES20;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.manager.EffectManager;
import app.effect.pipeline.EffectPipeline;
import app.effect.pipeline.EffectTimeline;
import app.gl.TextureFramebuffer;
import app.gl.model.TextureManager;
import app.gl.GlUtil;
import app.sticker.face.FaceStickerRenderer;
import app.sticker.face2.BlendFilter;
import app.sticker.track.StickerTrack;
import gl.math.MathUtils;

/**
 * A GlLayerRenderer subclass whose layers must be EffectSticker instances. The inherited context
 * supplies the show filter, the shared face sticker renderer, the lookup buffers and the blend
 * effects that every path below draws with. This class creates only one object itself, the helper,
 * and releaseResources is where that object is freed.
 */
public class StickerRenderer extends GlLayerRenderer {

    /**
     * Holds the EffectTimeline given to the constructor, despite the field's name. renderSticker
     * calls it on every sticker to refresh the frame and to find the track. The 100_2 branch of
     * dispatchByProgram also reads the mode from it, and that branch copes with the field being
     * null.
     */
    public final EffectTimeline effectManager;
    /**
     * Starts null and is created by renderWithHelper the first time a landmarkType 6 sticker with
     * program 38_2 arrives. After that the same instance is reused for every such sticker.
     * releaseResources releases it and sets it back to null, so the next qualifying sticker builds
     * a fresh one.
     */
    public FaceStickerRenderer helper;

    /**
     * The mode goes to the base class and the timeline is stored here. The two are not linked, so
     * the 100_2 branch, which asks the timeline for its mode, can see a different mode from the
     * one passed up to GlLayerRenderer.
     */
    public StickerRenderer(EffectPipeline context, TextureManager textureManager, EffectManager.EffectMode mode, EffectTimeline timeline) {
        super(context, textureManager, mode);
        this.effectManager = timeline;
    }

    /**
     * Entry point from the layer pipeline. It narrows the generic layer to a sticker and forwards
     * every argument except layerIndex to renderSticker. Whatever renderSticker returns becomes
     * the result of this layer.
     */
    @Override
    public int renderLayerImpl(int inputTexture, int layerIndex, int portraitMask, int surfaceWidth, int surfaceHeight, EffectLayer layer, TextureFramebuffer finalTarget) {
        // The cast throws ClassCastException if the pipeline routes a layer that is not an
        // EffectSticker to this renderer.
        return renderSticker(inputTexture, portraitMask, surfaceWidth, surfaceHeight, (EffectSticker) layer, finalTarget);
    }

    /**
     * Frees the base class resources first and then the helper. The order means the helper is
     * released after whatever GlLayerRenderer owns. Calling this twice is harmless for the helper,
     * because the null check skips it the second time.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        if (helper != null) {
            helper.release();
            // Clearing the reference lets a later renderWithHelper call build a new
            // FaceStickerRenderer instead of using the released one.
            helper = null;
        }
    }

    /**
     * Chooses one of three paths for a sticker. The fallback redraws the input unchanged when no
     * track exists, or when an animated sticker has no texture yet. Stickers with landmarkType 6
     * go to the helper, and every other sticker goes through the offscreen draw and blend. Each
     * path returns its own result, and a path that has drawn returns the finishRender value for
     * finalTarget.
     */
    public int renderSticker(int inputTexture, int portraitMask, int surfaceWidth, int surfaceHeight, EffectSticker sticker, TextureFramebuffer finalTarget) {
        // The timeline is updated before the track is looked up, so the track and texture id read
        // below reflect the frame chosen for this sticker on this call.
        effectManager.updateBestFrame(sticker);
        // Tracks are keyed by the sticker's resource directory. Two stickers with the same resDir
        // get the same track and therefore the same texture.
        StickerTrack track = effectManager.findSticker(sticker.resDir);
        // With no track there is nothing to draw, so the input is copied to the final target
        // unchanged, and the frame still reaches the output.
        if (track == null) {
            return renderFallback(inputTexture, surfaceWidth, surfaceHeight, finalTarget);
        }
        int textureId = track.getTextureId();
        // A texture id of -1 counts as "no texture" only for stickers that carry frames. For
        // example, with frames set and getTextureId returning -1, the input is passed through.
        // With frames null, the id goes on to the draw paths whatever its value.
        if (sticker.frames != null && textureId == -1) {
            return renderFallback(inputTexture, surfaceWidth, surfaceHeight, finalTarget);
        }
        // If either dimension is zero or negative, both are replaced by the track's frame size.
        // For example, width 300 and height 0 become the track's frame width and height, and the
        // 300 is discarded. The write persists on the sticker, so later calls skip this branch
        // once both values are positive. The ratio math in dispatchByProgram relies on these
        // values.
        if (sticker.width <= 0 || sticker.height <= 0) {
            sticker.width = track.getFrameWidth();
            sticker.height = track.getFrameHeight();
        }
        // landmarkType 6 stickers bypass the offscreen buffer and blend. renderWithHelper gets the
        // portrait mask and the final target and produces the result itself.
        if (sticker.landmarkType == 6) {
            return renderWithHelper(inputTexture, textureId, portraitMask, surfaceWidth, surfaceHeight, sticker, finalTarget);
        }
        // Every other landmarkType, including those whose program key only the helper knows, is
        // drawn through the lookup buffer and blended over the input.
        return renderToTexture(inputTexture, textureId, surfaceWidth, surfaceHeight, sticker, finalTarget);
    }

    /**
     * Handles landmarkType 6 stickers. Only program 38_2 is drawn. The helper receives the input,
     * the sticker texture, the portrait mask, the pipeline context and the final target, and its
     * return value is passed straight back. Any other program returns inputTexture untouched,
     * without drawing to finalTarget.
     */
    public final int renderWithHelper(int inputTexture, int textureId, int portraitMask, int surfaceWidth, int surfaceHeight, EffectSticker sticker, TextureFramebuffer finalTarget) {
        String program = sticker.program;
        // A switch on a String throws NullPointerException when the value is null, so a
        // landmarkType 6 sticker must have a non-null program.
        switch (program) {
            case "38_2":
                // Lazy creation keeps the helper off the GL side until a sticker needs it. This
                // method must therefore run on the thread that owns the GL context, like the rest
                // of the renderer.
                if (helper == null) {
                    helper = new FaceStickerRenderer();
                }
                // The result is whatever the helper returns. Unlike renderToTexture, no blend
                // filter or intensity is applied here.
                return helper.render(inputTexture, textureId, portraitMask, surfaceWidth, surfaceHeight, sticker, context, finalTarget);
            default:
                // Returning the input texture means this layer adds nothing. The viewport and
                // finalTarget are left as they were, and the caller gets back the texture it
                // passed in.
                return inputTexture;
        }
    }

    /**
     * Draws a texture with the show filter using drawWithFlags, with no extra matrices. The 51_2
     * key passes the sticker texture here, so it lands in the lookup buffer that renderToTexture
     * has just cleared.
     */
    public final void resetFrame(int inputTexture) {
        // prepare is called before every show filter draw in this class, both here and in
        // renderFallback.
        context.getShowFilter().prepare();
        context.getShowFilter().drawWithFlags(inputTexture, null, null, true, false);
    }

    /**
     * Copies the input texture into finalTarget through the show filter. No sticker, blend or
     * intensity is applied. renderSticker uses it when the track or the texture is missing.
     */
    public final int renderFallback(int inputTexture, int surfaceWidth, int surfaceHeight, TextureFramebuffer finalTarget) {
        // The viewport is sized to the surface for the final target before drawing, so the copy
        // covers the full output.
        applyViewport(surfaceWidth, surfaceHeight, finalTarget);
        context.getShowFilter().prepare();
        context.getShowFilter().draw(inputTexture, null, null);
        // The value finishRender returns for finalTarget is the result of this layer, the same as
        // at the end of renderToTexture.
        return finishRender(finalTarget);
    }

    // Draws the sticker texture with the layout chosen by its program key.
    public final void dispatchByProgram(int textureId, int inputTexture, int surfaceWidth, int surfaceHeight, EffectSticker sticker) {
        String program = sticker.program;
        // The key is the sticker's program string, and it must be non-null because switching on a
        // null String throws. An unknown key falls to the default, which draws nothing. The call
        // comes from renderToTexture after the lookup buffer has been cleared, so every draw here
        // targets that buffer rather than finalTarget.
        switch (program) {
            // drawKareem is reached from many keys, not only the two named kareem: 24_3, 56_1,
            // 65_1, 70_1, 70_2, 99_4, 100_1, 100_2 in camera mode, 129_2, 130_1, 140_3, 164_1,
            // 101_1_3 and 101_2_2 all call it with the same arguments. A change to drawKareem
            // alters all of them.
            case "kareem_03":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "kareem_04":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // config, fitBot, fitTop and centerInside are named layouts. centerInside is also
            // reused by key 92_2.
            case "config":
                context.getFaceStickerRenderer().drawConfig(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "fitBot":
                context.getFaceStickerRenderer().drawFitBot(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "fitTop":
                context.getFaceStickerRenderer().drawFitTop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "centerInside":
                context.getFaceStickerRenderer().drawCenterInside(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // Numbered keys map to draw methods named after them, but many borrow another key's
            // method. For example, 29_2 and 44_3 call drawProgram29_1, and 62_3 and 62_4 call
            // drawProgram52_3 and drawProgram52_2.
            case "21":
                context.getFaceStickerRenderer().drawProgram21(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "23":
                context.getFaceStickerRenderer().drawProgram23(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // The 120 and hair keys share one draw, and prepareProgram120 must run before
            // drawProgram120 on every call. Calling only the draw would skip that preparation for
            // the frame.
            case "120":
            case "hair":
                context.getFaceStickerRenderer().prepareProgram120();
                context.getFaceStickerRenderer().drawProgram120(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // drawCenterCrop is the most shared call in this switch. 165, the 28_x group, 30_1,
            // 32_1, 33_1, 38_1, 42_2, 46_1 through 49_2, 50_2, 54_2, 58_1, 62_1, 62_2, 64_1, 69_1,
            // 71_2, 78_1, 91_2, 122_2, 135_1, 136_1, 140_7, 148_1, 150_1, 169_1, 170_6, 184_1,
            // 184_2, 187_7, 190_1 and centerCrop all use it.
            case "165":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "22_1":
                context.getFaceStickerRenderer().drawProgram22_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "22_2":
                context.getFaceStickerRenderer().drawProgram22_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // drawProgram24_1 is also reused by 56_2, 65_2, 70_3, 72_1, 72_2, 100_3, 129_3, 139_4,
            // 139_5, 147_4, 101_1_2 and 101_2_3. It is also the narrow or portrait branch of 137_1
            // and 140_5.
            case "24_1":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "24_2":
                context.getFaceStickerRenderer().drawProgram24_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "24_3":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "24_4":
                context.getFaceStickerRenderer().drawProgram24_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "28_1":
            case "28_3":
            case "28_4":
            case "28_5":
            case "28_6":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 29_1, 29_2 and 44_3 share one draw method, so they differ only in the sticker data
            // passed in.
            case "29_1":
                context.getFaceStickerRenderer().drawProgram29_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "29_2":
                context.getFaceStickerRenderer().drawProgram29_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "30_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "30_2":
                context.getFaceStickerRenderer().drawProgram30_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "31_1":
                context.getFaceStickerRenderer().drawProgram31_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "31_2":
                context.getFaceStickerRenderer().drawProgram31_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "32_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "32_2":
                context.getFaceStickerRenderer().drawProgram32_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "33_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "33_2":
                context.getFaceStickerRenderer().drawProgram33_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "34_1":
                context.getFaceStickerRenderer().drawProgram34_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "34_2":
                context.getFaceStickerRenderer().drawProgram34_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "35_1":
                context.getFaceStickerRenderer().drawProgram35_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "36_1":
                context.getFaceStickerRenderer().drawProgram36_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "36_2":
                context.getFaceStickerRenderer().drawProgram36_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "37_1":
                context.getFaceStickerRenderer().drawProgram37_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "38_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 38_2 reaches this case only when landmarkType is not 6. With landmarkType 6 the same
            // key goes to the helper in renderWithHelper and never arrives here.
            case "38_2":
                context.getFaceStickerRenderer().drawProgram38_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "40_1":
                context.getFaceStickerRenderer().drawProgram40_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "40_2":
                context.getFaceStickerRenderer().drawProgram40_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "40_3":
                context.getFaceStickerRenderer().drawProgram40_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "42_1":
                context.getFaceStickerRenderer().drawProgram42_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "42_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "42_3":
                context.getFaceStickerRenderer().drawProgram42_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "42_4":
                context.getFaceStickerRenderer().drawProgram42_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "42_5":
                context.getFaceStickerRenderer().drawProgram42_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "43_1":
                context.getFaceStickerRenderer().drawProgram43_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "44_1":
                context.getFaceStickerRenderer().drawProgram44_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "44_2":
                context.getFaceStickerRenderer().drawProgram44_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "44_3":
                context.getFaceStickerRenderer().drawProgram29_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "45_1":
                context.getFaceStickerRenderer().drawProgram45_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "45_2":
                context.getFaceStickerRenderer().drawProgram45_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "46_1":
            case "47_2":
            case "48_2":
            case "49_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "50_1":
                context.getFaceStickerRenderer().drawProgram50_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "50_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "51_2":
                // This is the only key that goes through resetFrame rather than the face sticker renderer.
                resetFrame(textureId);
                break;
            case "52_2":
                context.getFaceStickerRenderer().drawProgram52_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "52_3":
                context.getFaceStickerRenderer().drawProgram52_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "53_1":
                context.getFaceStickerRenderer().drawProgram53_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "54_1":
                context.getFaceStickerRenderer().drawProgram54_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "54_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "54_3":
                context.getFaceStickerRenderer().drawProgram54_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "55_1":
                context.getFaceStickerRenderer().drawProgram55_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "55_2":
                context.getFaceStickerRenderer().drawProgram55_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "55_3":
                context.getFaceStickerRenderer().drawProgram55_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "56_1":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "56_2":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "57_1":
                context.getFaceStickerRenderer().drawProgram57_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "57_2":
                context.getFaceStickerRenderer().drawProgram57_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "58_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "58_2":
                context.getFaceStickerRenderer().drawProgram58_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "58_3":
                context.getFaceStickerRenderer().drawProgram58_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 62_1 and 62_2 fall through to the same center-crop call, while 62_3 and 62_4 reuse
            // the 52_x draws.
            case "62_1":
            case "62_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "62_3":
                context.getFaceStickerRenderer().drawProgram52_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "62_4":
                context.getFaceStickerRenderer().drawProgram52_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // drawScale is shared by 63_1, 63_2, 64_2, 151_1, 154_4, 171_6 and the generic scale
            // key.
            case "63_1":
            case "63_2":
                context.getFaceStickerRenderer().drawScale(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "64_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "64_2":
                context.getFaceStickerRenderer().drawScale(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "65_1":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "65_2":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "69_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "70_1":
            case "70_2":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "70_3":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "71_1":
                context.getFaceStickerRenderer().drawProgram71_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "71_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "72_1":
            case "72_2":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "74_1":
                context.getFaceStickerRenderer().drawProgram74_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "74_2":
                context.getFaceStickerRenderer().drawProgram74_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "74_3":
                context.getFaceStickerRenderer().drawProgram74_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "75_1":
                context.getFaceStickerRenderer().drawProgram75_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "76_1":
                context.getFaceStickerRenderer().drawProgram76_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "77_1":
                context.getFaceStickerRenderer().drawProgram77_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "78_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "78_2":
                context.getFaceStickerRenderer().drawProgram78_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "79_2":
                context.getFaceStickerRenderer().drawProgram79_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "80_1":
                context.getFaceStickerRenderer().drawProgram80_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "80_2":
                context.getFaceStickerRenderer().drawProgram80_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "80_3":
                context.getFaceStickerRenderer().drawProgram80_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "81_1":
                context.getFaceStickerRenderer().drawProgram81_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "81_2":
                context.getFaceStickerRenderer().drawProgram81_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "83_1":
                context.getFaceStickerRenderer().drawProgram83_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "83_2":
                context.getFaceStickerRenderer().drawProgram83_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "84_1":
                context.getFaceStickerRenderer().drawProgram84_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "85_1":
                context.getFaceStickerRenderer().drawProgram85_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "86_1":
                context.getFaceStickerRenderer().drawProgram86_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "86_2":
                context.getFaceStickerRenderer().drawProgram86_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "87_1":
                context.getFaceStickerRenderer().drawProgram87_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "87_2":
                context.getFaceStickerRenderer().drawProgram87_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "88_1":
                context.getFaceStickerRenderer().drawProgram88_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "88_2":
                context.getFaceStickerRenderer().drawProgram88_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "91_1":
                context.getFaceStickerRenderer().drawProgram91_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "91_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "92_1":
                context.getFaceStickerRenderer().drawProgram92_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "92_2":
                context.getFaceStickerRenderer().drawCenterInside(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "93_1":
                context.getFaceStickerRenderer().drawProgram93_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "93_2":
                context.getFaceStickerRenderer().drawProgram93_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "93_3":
                context.getFaceStickerRenderer().drawProgram93_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "93_4":
                context.getFaceStickerRenderer().drawProgram93_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "93_5":
                context.getFaceStickerRenderer().drawProgram93_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "93_6":
                context.getFaceStickerRenderer().drawProgram93_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // drawProgram94_1 takes three floats before the sticker, and several keys share it
            // with different triples. 94_1 and 94_2 use 1.0, 1.0, 1.2, and 94_3 uses 0.8, 1.0,
            // 1.5. 95_1, 95_2 and 95_4 use 1.2, 1.0, 0.8, and 95_3 uses 2.0, 1.0, 0.2. 137_2 uses
            // 0.8, 1.0, 1.0, and 137_1, 143_1 and 171_1 compute their first value or pick it by
            // aspect.
            case "94_1":
            case "94_2":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 1.0f, 1.0f, 1.2f, sticker);
                break;
            case "94_3":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 0.8f, 1.0f, 1.5f, sticker);
                break;
            // 95_1, 95_2 and 95_4 pass identical arguments, so on this path they can only differ
            // through the sticker.
            case "95_1":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 1.2f, 1.0f, 0.8f, sticker);
                break;
            case "95_2":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 1.2f, 1.0f, 0.8f, sticker);
                break;
            case "95_3":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 2.0f, 1.0f, 0.2f, sticker);
                break;
            case "95_4":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 1.2f, 1.0f, 0.8f, sticker);
                break;
            case "96_1":
                context.getFaceStickerRenderer().drawProgram96_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "96_2":
                context.getFaceStickerRenderer().drawProgram96_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "96_3":
                context.getFaceStickerRenderer().drawProgram96_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "96_4":
                context.getFaceStickerRenderer().drawProgram96_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "96_5":
                context.getFaceStickerRenderer().drawProgram96_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "96_6":
                context.getFaceStickerRenderer().drawProgram96_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "97_1":
                context.getFaceStickerRenderer().drawProgram97_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "97_2":
                context.getFaceStickerRenderer().drawProgram97_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "98_1":
                context.getFaceStickerRenderer().drawProgram98_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "98_2":
                context.getFaceStickerRenderer().drawProgram98_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "98_3":
                context.getFaceStickerRenderer().drawProgram98_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "98_4":
                context.getFaceStickerRenderer().drawProgram98_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "99_1":
                context.getFaceStickerRenderer().drawProgram99_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "99_2":
                context.getFaceStickerRenderer().drawProgram99_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "99_3":
                context.getFaceStickerRenderer().drawProgram99_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "99_4":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "99_5":
                context.getFaceStickerRenderer().drawProgram99_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "100_1":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // The mode comes from the timeline at draw time, not from the constructor's mode
            // argument. In CAMERA mode this key borrows drawKareem. In any other mode, or when
            // effectManager is null, it uses its own drawProgram100_2. The null check
            // short-circuits before getMode is called.
            case "100_2":
                if (effectManager != null && effectManager.getMode() == EffectManager.EffectMode.CAMERA) {
                    context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                } else {
                    context.getFaceStickerRenderer().drawProgram100_2(textureId, surfaceWidth, surfaceHeight, sticker);
                }
                break;
            case "100_3":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "100_4":
                context.getFaceStickerRenderer().drawProgram100_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "102_1":
                context.getFaceStickerRenderer().drawProgram102_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "102_2":
                context.getFaceStickerRenderer().drawProgram102_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "103_1":
                context.getFaceStickerRenderer().drawProgram103_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "103_2":
                context.getFaceStickerRenderer().drawProgram103_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "104_1":
                context.getFaceStickerRenderer().drawProgram104_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "104_2":
                context.getFaceStickerRenderer().drawProgram104_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "104_3":
                context.getFaceStickerRenderer().drawProgram104_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "105_1":
                context.getFaceStickerRenderer().drawProgram105_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "105_2":
                context.getFaceStickerRenderer().drawProgram105_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "105_3":
                context.getFaceStickerRenderer().drawProgram105_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "106_1":
                context.getFaceStickerRenderer().drawProgram106_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "106_2":
                context.getFaceStickerRenderer().drawProgram106_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "106_3":
                context.getFaceStickerRenderer().drawProgram106_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "106_4":
                context.getFaceStickerRenderer().drawProgram106_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "107_1":
                context.getFaceStickerRenderer().drawProgram107_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "107_2":
                context.getFaceStickerRenderer().drawProgram107_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "107_3":
                context.getFaceStickerRenderer().drawProgram107_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "109_1":
                context.getFaceStickerRenderer().drawProgram109_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "110_1":
                context.getFaceStickerRenderer().drawProgram110_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "110_2":
                context.getFaceStickerRenderer().drawProgram110_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "111_1":
                context.getFaceStickerRenderer().drawProgram111_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "111_2":
                context.getFaceStickerRenderer().drawProgram111_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "111_3":
                context.getFaceStickerRenderer().drawProgram111_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "111_4":
                context.getFaceStickerRenderer().drawProgram111_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "111_6":
                context.getFaceStickerRenderer().drawProgram111_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "112_1":
                context.getFaceStickerRenderer().drawProgram112_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "112_2":
                context.getFaceStickerRenderer().drawProgram112_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "112_3":
                context.getFaceStickerRenderer().drawProgram112_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "112_4":
                context.getFaceStickerRenderer().drawProgram112_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "113_1":
                context.getFaceStickerRenderer().drawProgram113_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "113_2":
                context.getFaceStickerRenderer().drawProgram113_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "113_3":
                context.getFaceStickerRenderer().drawProgram113_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "113_4":
                context.getFaceStickerRenderer().drawProgram113_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "113_5":
                context.getFaceStickerRenderer().drawProgram113_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "113_6":
                context.getFaceStickerRenderer().drawProgram113_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "114_1":
                context.getFaceStickerRenderer().drawProgram114_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "117_1":
                context.getFaceStickerRenderer().drawProgram117_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "117_2":
                context.getFaceStickerRenderer().drawProgram117_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "118_1":
                context.getFaceStickerRenderer().drawProgram118_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "118_2":
                context.getFaceStickerRenderer().drawProgram118_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "118_3":
                context.getFaceStickerRenderer().drawProgram118_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // The block keeps the two ratio locals scoped to this case. Both divisions are done in
            // float, so a 1080 by 1920 surface gives 0.5625 rather than the integer 0.
            case "119_1": {
                float screenRatio = (float) surfaceWidth / (float) surfaceHeight;
                float stickerRatio = (float) sticker.width / sticker.height;
                // When the surface is narrower than the sticker, the scale is the ratio of the two
                // aspects times 1.2. Otherwise it is 1.2. For example, a 1080 by 1920 surface with
                // a 1000 by 1000 sticker gives 1.0 × 1920 / 1080 = 1.7778, times 1.2 = 2.1333. A
                // 1920 by 1080 surface with the same sticker gives 1.2.
                float defaultScale = (screenRatio < stickerRatio ? stickerRatio * surfaceHeight / surfaceWidth : 1.0f) * 1.2f;
                // The offset grows with sticker height and shrinks with surface height. For
                // example, height 1000 on a 1920 high surface gives 1000 × 0.143 / 3840 = 0.03724,
                // so the last argument passed is 0.53724 while the middle one stays at 0.5.
                float topLightOffset = sticker.height * 0.143f / (surfaceHeight * 2);
                context.getFaceStickerRenderer().drawProgram119_1(textureId, surfaceWidth, surfaceHeight, sticker, defaultScale, 0.5f, topLightOffset + 0.5f);
                break;
            }
            case "122_2":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "124_1":
                context.getFaceStickerRenderer().drawProgram124_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "125_1":
                context.getFaceStickerRenderer().drawProgram125_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "125_2":
                context.getFaceStickerRenderer().drawProgram125_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "126_1":
            case "126_2":
                context.getFaceStickerRenderer().drawProgram126_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "126_3":
                context.getFaceStickerRenderer().drawProgram126_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "127_1":
                context.getFaceStickerRenderer().drawProgram127_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "127_2":
                context.getFaceStickerRenderer().drawProgram127_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "127_3":
                context.getFaceStickerRenderer().drawProgram127_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "127_4":
                context.getFaceStickerRenderer().drawProgram127_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "127_5":
                context.getFaceStickerRenderer().drawProgram127_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "127_6":
                context.getFaceStickerRenderer().drawProgram127_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "128_1":
                context.getFaceStickerRenderer().drawProgram128_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "128_2":
                context.getFaceStickerRenderer().drawProgram128_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "128_3":
                context.getFaceStickerRenderer().drawProgram128_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "128_4":
                context.getFaceStickerRenderer().drawProgram128_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // drawProgram128_5 takes three floats and is shared by 128_5 (0.55, 0.92, 0.88), 129_1
            // (0.4, 0.9, 0.9), 147_7 (0.3, 1.0, 1.0) and 169_8 (0.447, 1.0, 1.0). 140_8 passes an
            // aspect-dependent first value.
            case "128_5":
                context.getFaceStickerRenderer().drawProgram128_5(textureId, surfaceWidth, surfaceHeight, 0.55f, 0.92f, 0.88f, sticker);
                break;
            case "129_1":
                context.getFaceStickerRenderer().drawProgram128_5(textureId, surfaceWidth, surfaceHeight, 0.4f, 0.9f, 0.9f, sticker);
                break;
            case "129_2":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "129_3":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "130_1":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // drawProgram130_2 also serves kareem_04_2 with 0.6, 1.0, 0.9, 143_2 with an
            // aspect-picked first value, and the landscape branch of 140_5 with 1.25 times the
            // aspect as its third value.
            case "130_2":
                context.getFaceStickerRenderer().drawProgram130_2(textureId, surfaceWidth, surfaceHeight, 1.0f, 1.0f, 0.96f, sticker);
                break;
            case "131_1":
                context.getFaceStickerRenderer().drawProgram131_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "131_2":
                context.getFaceStickerRenderer().drawProgram131_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 132_1 and 132_2 pass identical arguments, including the two 0.5 values. 132_3 uses
            // its own method with the single value 1.33.
            case "132_1":
                context.getFaceStickerRenderer().drawProgram132_1(textureId, surfaceWidth, surfaceHeight, sticker, 0.5f, 0.5f);
                break;
            case "132_2":
                context.getFaceStickerRenderer().drawProgram132_1(textureId, surfaceWidth, surfaceHeight, sticker, 0.5f, 0.5f);
                break;
            case "132_3":
                context.getFaceStickerRenderer().drawProgram132_3(textureId, surfaceWidth, surfaceHeight, sticker, 1.33f);
                break;
            case "133_1":
                context.getFaceStickerRenderer().drawProgram133_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "133_2":
                context.getFaceStickerRenderer().drawProgram133_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 134_1 and 134_2 share drawProgram134_1, and 126_1 and 126_2 above share
            // drawProgram126_1 in the same way.
            case "134_1":
            case "134_2":
                context.getFaceStickerRenderer().drawProgram134_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "134_3":
                context.getFaceStickerRenderer().drawProgram134_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "134_4":
                context.getFaceStickerRenderer().drawProgram134_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "135_1":
            case "136_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "137_1":
                // The surface aspect is compared with the sticker's aspect, so the result depends
                // on the sticker size filled in by renderSticker. For example, a 1080 by 1920
                // surface with a 720 by 1280 sticker gives 0.5625 against 0.5625, which counts as
                // wide enough and draws with 1.58. A 1080 by 1080 sticker (1.0) takes the
                // drawProgram24_1 branch.
                if ((float) surfaceWidth / surfaceHeight >= (float) sticker.width / sticker.height) {
                    context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 1.0f, 1.0f, 1.58f, sticker);
                } else {
                    context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                }
                break;
            case "137_2":
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, 0.8f, 1.0f, 1.0f, sticker);
                break;
            case "138_1":
                context.getFaceStickerRenderer().drawProgram138_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "138_2":
                context.getFaceStickerRenderer().drawProgram138_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "139_1":
                context.getFaceStickerRenderer().drawProgram139_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "139_2":
                context.getFaceStickerRenderer().drawProgram139_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "139_3":
                context.getFaceStickerRenderer().drawProgram139_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "139_4":
            case "139_5":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "139_6":
                context.getFaceStickerRenderer().drawProgram139_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "139_7":
                context.getFaceStickerRenderer().drawProgram139_7(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "140_1": {
                // The first value shrinks in proportion to the aspect only for landscape surfaces.
                // For example, 1080 by 1920 gives 0.75, while 1920 by 1080 gives 0.75 / 1.7778 =
                // 0.4219. A square surface (ratio 1.0) is not greater than 1, so it keeps 0.75.
                float ratio = (float) surfaceWidth / surfaceHeight;
                float resize = ratio > 1.0f ? 0.75f / ratio : 0.75f;
                context.getFaceStickerRenderer().drawProgram140_1(textureId, surfaceWidth, surfaceHeight, sticker, resize);
                break;
            }
            case "140_2": {
                float ratio = (float) surfaceWidth / surfaceHeight;
                // This follows the same rule as 140_1 with base 0.4: portrait and square surfaces
                // pass 0.4, and 1920 by 1080 passes 0.4 / 1.7778 = 0.225. The result is the first
                // of the three floats given to drawProgram140_2.
                float resize = ratio > 1.0f ? 0.4f / ratio : 0.4f;
                context.getFaceStickerRenderer().drawProgram140_2(textureId, surfaceWidth, surfaceHeight, resize, 1.0f, 1.0f, sticker);
                break;
            }
            case "140_3":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // Two draws land in the same cleared lookup buffer, 99_3 first and then 99_2. Swapping
            // them changes which one is drawn last. 154_1 and 154_2 each issue one of these calls
            // on its own.
            case "140_4":
                context.getFaceStickerRenderer().drawProgram99_3(textureId, surfaceWidth, surfaceHeight, sticker);
                context.getFaceStickerRenderer().drawProgram99_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "140_5": {
                // Portrait surfaces (ratio below 1) use drawProgram24_1 and leave through the
                // inner break. Square and landscape surfaces use drawProgram130_2 with 1.25 times
                // the ratio. For example, 1920 by 1080 passes 2.2222 and 1000 by 1000 passes 1.25.
                float ratio = (float) surfaceWidth / surfaceHeight;
                if (ratio < 1.0f) {
                    context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                    break;
                }
                context.getFaceStickerRenderer().drawProgram130_2(textureId, surfaceWidth, surfaceHeight, 1.0f, 1.0f, 1.25f * ratio, sticker);
                break;
            }
            case "140_6": {
                float width = surfaceWidth;
                float height = surfaceHeight;
                // All four values are in pixels of the surface. For example, on 1080 by 1920 the
                // margin is 1920 × 0.05775922 = 110.90, the second value is 1080 / 15 = 72, the
                // third is 1080 − 110.90 = 969.10, and the fourth is 1920 − 1080 / 2.7067668 =
                // 1920 − 399.0 = 1521.0. The margin is derived from the height but also subtracted
                // from the width.
                float margin = height * 0.05775922f;
                context.getFaceStickerRenderer().drawProgram140_6(textureId, surfaceWidth, surfaceHeight, sticker, margin, width / 15.0f, width - margin, height - width / 2.7067668f);
                break;
            }
            case "140_7":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "140_8": {
                float ratio = (float) surfaceWidth / surfaceHeight;
                // This uses the same landscape-only shrink with base 0.6 and then calls
                // drawProgram128_5. Portrait and square pass 0.6, and 1920 by 1080 passes 0.6 /
                // 1.7778 = 0.3375.
                float resize = ratio > 1.0f ? 0.6f / ratio : 0.6f;
                context.getFaceStickerRenderer().drawProgram128_5(textureId, surfaceWidth, surfaceHeight, resize, 1.0f, 1.0f, sticker);
                break;
            }
            case "140_9": {
                float ratio = (float) surfaceWidth / surfaceHeight;
                // This uses the same landscape-only shrink with base 0.3. Portrait and square pass
                // 0.3, and 1920 by 1080 passes 0.16875. drawProgram140_9 is also used by 144_4 and
                // 147_8 with fixed or aspect-picked values.
                float resize = ratio > 1.0f ? 0.3f / ratio : 0.3f;
                context.getFaceStickerRenderer().drawProgram140_9(textureId, surfaceWidth, surfaceHeight, resize, 1.0f, 1.0f, sticker);
                break;
            }
            case "141_1":
                context.getFaceStickerRenderer().drawProgram141_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "141_2":
                context.getFaceStickerRenderer().drawProgram141_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "142_1": {
                // Above a ratio of 0.96 the size grows by 0.8 per unit of aspect, clamped to 1.0
                // through 2.6. For example, 1080 by 1920 (0.5625) clamps to 0 and gives 1.0. 1920
                // by 1080 gives (1.7778 − 0.96) × 0.8 + 1 = 1.6542. The top value of 2.6 is
                // reached at a ratio of 2.96 or more.
                float size = MathUtils.clamp((float) surfaceWidth / surfaceHeight - 0.96f, 0.0f, 2.0f) * 0.8f + 1.0f;
                context.getFaceStickerRenderer().drawProgram142_1(textureId, surfaceWidth, surfaceHeight, 1.0f, 1.0f, size, sticker);
                break;
            }
            case "142_2": {
                // This runs the other way from 142_1: the value falls from 0.6 toward 0.3 as the
                // surface widens past 0.96. 1080 by 1920 gives 0.6, 1920 by 1080 gives 0.6 −
                // 0.8178 × 0.3 = 0.3547, and a ratio of 1.96 or more gives 0.3. 147_2 reuses this
                // draw with a fixed 0.9.
                float size = 0.6f - MathUtils.clamp((float) surfaceWidth / surfaceHeight - 0.96f, 0.0f, 1.0f) * 0.3f;
                context.getFaceStickerRenderer().drawProgram142_2(textureId, surfaceWidth, surfaceHeight, size, 1.1f, 1.4f, sticker);
                break;
            }
            case "143_1": {
                // The negated test picks 1.0 for portrait and 0.4 for square or landscape
                // surfaces. A square surface therefore gets 0.4 here, while 144_4 gives a square
                // 0.75 because it tests with a strict greater-than.
                float scale = !((float) surfaceWidth / surfaceHeight >= 1.0f) ? 1.0f : 0.4f;
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, scale, 1.0f, 1.0f, sticker);
                break;
            }
            case "143_2": {
                // This uses the same threshold as 143_1, so 143_1 and 143_2 pick the same first
                // value for a given surface even though they call different draw methods.
                float scale = !((float) surfaceWidth / surfaceHeight >= 1.0f) ? 1.0f : 0.4f;
                context.getFaceStickerRenderer().drawProgram130_2(textureId, surfaceWidth, surfaceHeight, scale, 1.0f, 1.0f, sticker);
                break;
            }
            case "143_3": {
                float width = surfaceWidth;
                // The width is first scaled (by 1.0 for portrait, 0.4 otherwise) and truncated to
                // an int, then divided and truncated again. For example, 1080 by 1920 gives 1080 /
                // 2.8125 = 384. 1920 by 1080 gives 768 / 2.8125 = 273.07, which truncates to 273.
                int offset = (int) ((int) (width * (!(width / surfaceHeight >= 1.0f) ? 1.0f : 0.4f)) / 2.8125f);
                context.getFaceStickerRenderer().drawProgram143_3(textureId, surfaceWidth, surfaceHeight, offset, sticker);
                break;
            }
            case "143_4": {
                float width = surfaceWidth;
                // This uses the same two truncations as 143_3 with a different divisor. For
                // example, a 1000 by 1600 surface gives 1000 / 5.4545455 = 183.33, which becomes
                // 183. 1920 by 1080 scales to 768 and gives 140.8, which becomes 140.
                int offset = (int) ((int) (width * (!(width / surfaceHeight >= 1.0f) ? 1.0f : 0.4f)) / 5.4545455f);
                context.getFaceStickerRenderer().drawProgram143_4(textureId, surfaceWidth, surfaceHeight, offset, sticker);
                break;
            }
            case "143_5":
                context.getFaceStickerRenderer().drawProgram143_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 144_1 borrows drawProgram119_1 with fixed values 0.9, 0.5 and 0.5 instead of the
            // aspect-based scale and offset that 119_1 computes.
            case "144_1":
                context.getFaceStickerRenderer().drawProgram119_1(textureId, surfaceWidth, surfaceHeight, sticker, 0.9f, 0.5f, 0.5f);
                break;
            case "144_2":
                context.getFaceStickerRenderer().drawProgram144_2(textureId, surfaceWidth, surfaceHeight, 0.6f, 1.0f, 1.0f, sticker);
                break;
            case "144_3":
                context.getFaceStickerRenderer().drawProgram144_3(textureId, surfaceWidth, surfaceHeight, 0.6f, 0.9f, 1.4f, sticker);
                break;
            case "144_4": {
                // The strict test means only landscape surfaces get 0.4, while square and portrait
                // surfaces get 0.75. This differs from the 143_x keys, which treat a square
                // surface as landscape.
                float scale = (float) surfaceWidth / surfaceHeight > 1.0f ? 0.4f : 0.75f;
                context.getFaceStickerRenderer().drawProgram140_9(textureId, surfaceWidth, surfaceHeight, scale, 1.0f, 1.0f, sticker);
                break;
            }
            case "144_5":
                context.getFaceStickerRenderer().drawProgram144_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "145_1":
                context.getFaceStickerRenderer().drawProgram145_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "145_2":
                context.getFaceStickerRenderer().drawProgram145_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 145_3 issues exactly the same call as 145_2, and 146_5 below does the same with
            // drawProgram146_1.
            case "145_3":
                context.getFaceStickerRenderer().drawProgram145_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "146_1":
                context.getFaceStickerRenderer().drawProgram146_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "146_2":
                context.getFaceStickerRenderer().drawProgram146_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "146_3":
                context.getFaceStickerRenderer().drawProgram146_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "146_4":
                context.getFaceStickerRenderer().drawProgram146_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "146_5":
                context.getFaceStickerRenderer().drawProgram146_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // The 147_x keys mostly reuse other keys' draws with fixed values: 142_2 with 0.9,
            // 140_2 with 0.3 and 0.4, 144_2 with 0.7, 128_5 with 0.3 and 140_9 with 0.4. Editing
            // any of those methods changes these keys too.
            case "147_2":
                context.getFaceStickerRenderer().drawProgram142_2(textureId, surfaceWidth, surfaceHeight, 0.9f, 1.0f, 1.0f, sticker);
                break;
            case "147_3":
                context.getFaceStickerRenderer().drawProgram140_2(textureId, surfaceWidth, surfaceHeight, 0.3f, 1.2f, 1.2f, sticker);
                break;
            case "147_4":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "147_5":
                context.getFaceStickerRenderer().drawProgram144_2(textureId, surfaceWidth, surfaceHeight, 0.7f, 1.1f, 1.1f, sticker);
                break;
            case "147_7":
                context.getFaceStickerRenderer().drawProgram128_5(textureId, surfaceWidth, surfaceHeight, 0.3f, 1.0f, 1.0f, sticker);
                break;
            case "147_8":
                context.getFaceStickerRenderer().drawProgram140_9(textureId, surfaceWidth, surfaceHeight, 0.4f, 1.0f, 1.0f, sticker);
                break;
            case "147_9":
                context.getFaceStickerRenderer().drawProgram140_2(textureId, surfaceWidth, surfaceHeight, 0.4f, 1.0f, 1.0f, sticker);
                break;
            case "148_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "148_2":
                context.getFaceStickerRenderer().drawProgram148_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "148_3":
                context.getFaceStickerRenderer().drawProgram148_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "149_1":
                context.getFaceStickerRenderer().drawProgram149_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "149_2":
                context.getFaceStickerRenderer().drawProgram149_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "149_3":
                context.getFaceStickerRenderer().drawProgram149_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "149_4":
                // prepareProgram149_4 runs on every call before the draw, the same pairing as
                // prepareProgram120 for the 120 and hair keys.
                context.getFaceStickerRenderer().prepareProgram149_4();
                // This is the only key that passes the pipeline context into the face sticker renderer, and
                // its prepare call must come first.
                context.getFaceStickerRenderer().drawProgram149_4(textureId, surfaceWidth, surfaceHeight, sticker, context);
                break;
            case "150_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_1":
                context.getFaceStickerRenderer().drawScale(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_2":
                context.getFaceStickerRenderer().drawProgram151_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_3":
                context.getFaceStickerRenderer().drawProgram151_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_4":
                context.getFaceStickerRenderer().drawProgram151_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_5":
                context.getFaceStickerRenderer().drawProgram151_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_6":
                context.getFaceStickerRenderer().drawProgram151_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_7":
                context.getFaceStickerRenderer().drawProgram151_7(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_8":
                context.getFaceStickerRenderer().drawProgram151_8(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "151_9":
                context.getFaceStickerRenderer().drawProgram151_9(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "152_1":
                context.getFaceStickerRenderer().drawProgram152_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "152_2":
                context.getFaceStickerRenderer().drawProgram152_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "152_3":
                context.getFaceStickerRenderer().drawProgram152_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "152_4":
                context.getFaceStickerRenderer().drawProgram152_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "153_1":
                context.getFaceStickerRenderer().drawProgram153_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "153_2":
                context.getFaceStickerRenderer().drawProgram153_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "153_3":
                context.getFaceStickerRenderer().drawProgram153_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "153_4":
                context.getFaceStickerRenderer().drawProgram153_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // Each of these keys issues one half of the pair that 140_4 draws together.
            case "154_1":
                context.getFaceStickerRenderer().drawProgram99_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "154_2":
                context.getFaceStickerRenderer().drawProgram99_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "154_3":
                context.getFaceStickerRenderer().drawProgram154_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "154_4":
                context.getFaceStickerRenderer().drawScale(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "155_1":
                context.getFaceStickerRenderer().drawProgram155_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "155_2":
                context.getFaceStickerRenderer().drawProgram155_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "155_3":
                context.getFaceStickerRenderer().drawProgram155_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "156_1":
                context.getFaceStickerRenderer().drawProgram156_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "156_2":
                context.getFaceStickerRenderer().drawProgram156_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "157_1":
                context.getFaceStickerRenderer().drawProgram157_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "157_2":
                context.getFaceStickerRenderer().drawProgram157_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "157_3":
                context.getFaceStickerRenderer().drawProgram157_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "157_4":
                context.getFaceStickerRenderer().drawProgram157_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "158_1":
                context.getFaceStickerRenderer().drawProgram158_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "164_1":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "164_2":
                context.getFaceStickerRenderer().drawProgram164_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "164_3":
                context.getFaceStickerRenderer().drawProgram164_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "164_5":
                context.getFaceStickerRenderer().drawProgram164_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "169_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "169_2":
                context.getFaceStickerRenderer().drawProgram169_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "169_3":
                context.getFaceStickerRenderer().drawProgram169_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // 169_4 passes a fixed 0.223 to drawProgram140_1, so unlike 140_1 its value does not
            // change with the surface aspect.
            case "169_4":
                context.getFaceStickerRenderer().drawProgram140_1(textureId, surfaceWidth, surfaceHeight, sticker, 0.223f);
                break;
            case "169_5":
                context.getFaceStickerRenderer().drawProgram169_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "169_6":
                context.getFaceStickerRenderer().drawProgram169_6(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "169_7":
                context.getFaceStickerRenderer().drawProgram169_7(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "169_8":
                context.getFaceStickerRenderer().drawProgram128_5(textureId, surfaceWidth, surfaceHeight, 0.447f, 1.0f, 1.0f, sticker);
                break;
            case "170_1":
                context.getFaceStickerRenderer().drawProgram170_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "170_2":
                context.getFaceStickerRenderer().drawProgram170_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "170_3":
                context.getFaceStickerRenderer().drawProgram170_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "170_4":
                context.getFaceStickerRenderer().drawProgram170_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "170_5":
                context.getFaceStickerRenderer().drawProgram170_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "170_6":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "171_1": {
                // Square and landscape surfaces pass 0.65 as the first value for drawProgram94_1,
                // and portrait surfaces pass 1.0.
                float wScale = (float) surfaceWidth / surfaceHeight >= 1.0f ? 0.65f : 1.0f;
                context.getFaceStickerRenderer().drawProgram94_1(textureId, surfaceWidth, surfaceHeight, wScale, 1.0f, 1.0f, sticker);
                break;
            }
            case "171_2":
                context.getFaceStickerRenderer().drawProgram171_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "171_3":
                context.getFaceStickerRenderer().drawProgram171_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "171_4":
                context.getFaceStickerRenderer().drawProgram171_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "171_5":
                context.getFaceStickerRenderer().drawProgram171_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "171_6":
                context.getFaceStickerRenderer().drawScale(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "171_7":
                context.getFaceStickerRenderer().drawProgram171_7(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "175_1":
                context.getFaceStickerRenderer().drawProgram175_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "175_2":
                context.getFaceStickerRenderer().drawProgram175_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "175_3":
                context.getFaceStickerRenderer().drawProgram175_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "175_4":
                context.getFaceStickerRenderer().drawProgram175_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "176_1":
                context.getFaceStickerRenderer().drawProgram176_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "176_2":
                context.getFaceStickerRenderer().drawProgram176_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "184_1":
            case "184_2":
            case "187_7":
            case "190_1":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // These two generic keys name the shared layouts directly. A sticker can use them
            // instead of a numbered key that happens to map to the same call.
            case "scale":
                context.getFaceStickerRenderer().drawScale(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "centerCrop":
                context.getFaceStickerRenderer().drawCenterCrop(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "lu_260_a0_1":
                context.getFaceStickerRenderer().drawLu260A0_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "lu_260_a1_1":
                context.getFaceStickerRenderer().drawLu260A1_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "lu_260_a1_2":
                context.getFaceStickerRenderer().drawLu260A1_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "lu_260_a1_4":
                context.getFaceStickerRenderer().drawLu260A1_4(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "lu_260_a1_5":
                context.getFaceStickerRenderer().drawLu260A1_5(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "travel_1":
                // This is the only key that also hands the input texture to the face sticker renderer, which
                // then reads it while drawing into the offscreen buffer.
                context.getFaceStickerRenderer().drawTravel(textureId, inputTexture, surfaceWidth, surfaceHeight, sticker);
                break;
            // Nine crown keys share one call, so the sticker data is the only thing that tells
            // them apart on this path.
            case "crown_1_1":
            case "crown_1_2":
            case "crown_2_1":
            case "crown_2_2":
            case "crown_2_3":
            case "crown_3_1":
            case "crown_3_2":
            case "crown_4_1":
            case "crown_4_2":
                context.getFaceStickerRenderer().drawCrown(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_1_1":
                context.getFaceStickerRenderer().drawProgram41_1_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_1_2":
                context.getFaceStickerRenderer().drawProgram41_1_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_2_1":
                context.getFaceStickerRenderer().drawProgram41_2_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_2_2":
                context.getFaceStickerRenderer().drawProgram41_2_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_2_3":
                context.getFaceStickerRenderer().drawProgram41_2_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_3_1":
                context.getFaceStickerRenderer().drawProgram41_3_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_3_2":
                context.getFaceStickerRenderer().drawProgram41_3_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_4_1":
                context.getFaceStickerRenderer().drawProgram41_4_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_5_1":
                context.getFaceStickerRenderer().drawProgram41_5_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_5_2":
                context.getFaceStickerRenderer().drawProgram41_5_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_6_1":
                context.getFaceStickerRenderer().drawProgram41_6_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "41_6_2":
                context.getFaceStickerRenderer().drawProgram41_6_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "82_1_1":
                context.getFaceStickerRenderer().drawProgram82_1_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "82_1_2":
                context.getFaceStickerRenderer().drawProgram82_1_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "82_2_1":
                context.getFaceStickerRenderer().drawProgram82_2_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "82_2_2":
                context.getFaceStickerRenderer().drawProgram82_2_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // Despite its name, this key does not use drawKareem. It calls drawProgram130_2 with
            // 0.6, 1.0 and 0.9.
            case "kareem_04_2":
                context.getFaceStickerRenderer().drawProgram130_2(textureId, surfaceWidth, surfaceHeight, 0.6f, 1.0f, 0.9f, sticker);
                break;
            case "101_1_1":
                context.getFaceStickerRenderer().drawProgram101_1_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "101_1_2":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "101_1_3":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "101_2_1":
                context.getFaceStickerRenderer().drawProgram101_2_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "101_2_2":
                context.getFaceStickerRenderer().drawKareem(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "101_2_3":
                context.getFaceStickerRenderer().drawProgram24_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "ios16_1":
                context.getFaceStickerRenderer().drawIos16_1(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "ios16_2":
                context.getFaceStickerRenderer().drawIos16_2(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            case "ios16_3":
                context.getFaceStickerRenderer().drawIos16_3(textureId, surfaceWidth, surfaceHeight, sticker);
                break;
            // An unknown key draws nothing. The lookup buffer stays the transparent black left by
            // the clear in renderToTexture, and that buffer is still blended over the input
            // afterwards.
            default:
                break;
        }
    }

    // Draws the sticker into an offscreen buffer, then blends it over the input texture.
    public final int renderToTexture(int inputTexture, int textureId, int surfaceWidth, int surfaceHeight, EffectSticker sticker, TextureFramebuffer finalTarget) {
        // The lookup buffer at index 0 is fetched or created on every call and reused for every
        // sticker. Each sticker overwrites what the previous one left in it.
        TextureFramebuffer buffer = context.getOrCreateLookup(0);
        // The viewport is sized to the full surface for the buffer before clearing, so the clear
        // and the dispatched draws below cover the whole frame.
        applyViewport(surfaceWidth, surfaceHeight, buffer);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The clear resets the buffer to transparent black, so a key
        // that draws nothing, or draws only part of the frame, leaves no pixels from the previous
        // sticker behind. Without it, earlier stickers would be blended in again.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The sticker texture is drawn according to the program key. The input texture is passed
        // along for keys whose draw also needs it.
        dispatchByProgram(textureId, inputTexture, surfaceWidth, surfaceHeight, sticker);
        // The return value of finishRender is dropped for the buffer. Only the value for
        // finalTarget at the end is returned.
        finishRender(buffer);

        // The viewport must be switched to finalTarget before the blend, otherwise the blend would
        // be issued against the lookup buffer it is reading from.
        applyViewport(surfaceWidth, surfaceHeight, finalTarget);
        // The blend effect is chosen by the sticker's blendMode and fetched or created through the
        // pipeline context, so stickers with the same mode share one BlendFilter.
        BlendFilter blend = context.getOrCreateEffect(sticker.blendMode);
        // The identity matrix is set on every call because the shared BlendFilter may hold another
        // caller's matrix.
        blend.setTextureMatrix(GlUtil.identityMatrix);
        // The strength is the sticker's intensity multiplied by the value resolveStrength gives
        // for it. For example, an intensity of 0.8 with a resolved strength of 0.5 blends at 0.4.
        // A zero from either factor blends with strength 0.
        blend.render(inputTexture, buffer.getTextureId(), sticker.intensity * resolveStrength(sticker));
        // The layer's result is the value finishRender returns for finalTarget after the blend,
        // the same contract as in renderFallback.
        return finishRender(finalTarget);
    }

}
