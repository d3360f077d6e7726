/*
 * Draws text watermarks over the frame. renderText asks drawTextProgram for a texture holding the
 * text, draws the original frame and then that texture into the shared lookup framebuffer 0, and
 * blends the result with the original into output. Five program keys use watermark objects held in
 * fields and created on first use. Every other key is served by the WatermarkCache passed in.
 * releaseResources releases those five objects and sets them to null, so the next draw rebuilds
 * them.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectText;

import app.watermark.text.ApostropheDateWatermark;
import app.watermark.text.ClockWatermark;
import app.watermark.text.DottedDateWatermark;
import app.watermark.text.SlashFullDateWatermark;
import app.watermark.text.TimeMonthWatermark;
import app.watermark.text.WatermarkCache;
import app.watermark.text.WatermarkRenderer;
import app.effect.pipeline.EffectPipeline;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;

public class TextProcessor extends LayerRenderer {
    /**
     * Each of these five fields is created lazily by drawTextProgram from the layer and viewport
     * size of its first use, and is reset to null by releaseResources.
     */
    public TimeMonthWatermark timeMonthWatermark;
    public ClockWatermark clockWatermark;
    public ApostropheDateWatermark textFrame;
    public DottedDateWatermark textOutline;
    public SlashFullDateWatermark textGlow;
    /**
     * Supplied by the caller and not released by this class.
     */
    public WatermarkCache textDrawerFactory;

    public TextProcessor(EffectPipeline pipeline, WatermarkCache textDrawerFactory) {
        super(pipeline);
        this.textDrawerFactory = textDrawerFactory;
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderText(texture, viewportWidth, viewportHeight, (EffectText) layer, output);
    }

    @Override
    public void releaseResources() {
        // Nulling each field after release makes drawTextProgram build a new instance the next
        // time its program is drawn.
        if (this.timeMonthWatermark != null) {
            this.timeMonthWatermark.release();
            this.timeMonthWatermark = null;
        }
        if (this.clockWatermark != null) {
            this.clockWatermark.release();
            this.clockWatermark = null;
        }
        if (this.textFrame != null) {
            this.textFrame.release();
            this.textFrame = null;
        }
        if (this.textOutline != null) {
            this.textOutline.release();
            this.textOutline = null;
        }
        if (this.textGlow != null) {
            this.textGlow.release();
            this.textGlow = null;
        }
        super.releaseResources();
    }

    public int renderText(int texture, int viewportWidth, int viewportHeight, EffectText layer, TextureFramebuffer output) {
        int textTexture = drawTextProgram(viewportWidth, viewportHeight, layer);
        // -1 means no text texture was produced, and the frame is copied through unchanged.
        if (textTexture == -1) {
            return renderSolid(texture, viewportWidth, viewportHeight, output);
        }
        TextureFramebuffer scratch = this.context.getOrCreateLookup(0);
        applyViewport(viewportWidth, viewportHeight, scratch);
        // The original frame goes down first so the text texture is drawn over it in the scratch
        // framebuffer.
        this.context.getShowFilter().draw(texture, null, null);
        this.context.getShowFilter().drawWithOptions(textTexture, GlUtil.colorMatrixIdentity, null, false, true);
        int scratchTexture = finishRender(scratch);
        return renderBlended(texture, scratchTexture, viewportWidth, viewportHeight, layer, output);
    }

    public final int drawTextProgram(int viewportWidth, int viewportHeight, EffectText layer) {
        String program = layer.program;
        // A null program throws NullPointerException in this String switch.
        switch (program) {
            case "51_1":
                // It is built only once, so later calls reuse it even when the viewport size or
                // layer changes, because those values reach only the constructor.
                if (this.timeMonthWatermark == null) {
                    this.timeMonthWatermark = new TimeMonthWatermark(layer, viewportWidth, viewportHeight);
                }
                return this.timeMonthWatermark.render();
            case "52_1":
                if (this.clockWatermark == null) {
                    this.clockWatermark = new ClockWatermark(layer, viewportWidth, viewportHeight);
                }
                return this.clockWatermark.render();
            case "122_3":
                if (this.textFrame == null) {
                    this.textFrame = new ApostropheDateWatermark(layer, viewportWidth, viewportHeight);
                }
                return this.textFrame.render();
            case "162_1":
                if (this.textOutline == null) {
                    this.textOutline = new DottedDateWatermark(layer, viewportWidth, viewportHeight);
                }
                return this.textOutline.render();
            case "163_1":
                if (this.textGlow == null) {
                    this.textGlow = new SlashFullDateWatermark(layer, viewportWidth, viewportHeight);
                }
                return this.textGlow.render();
            default:
                // Any other program gets a renderer from the cache by program and drawer, which is
                // resized and updated with the layer on every call.
                WatermarkRenderer textDrawer = this.textDrawerFactory.getRenderer(layer.program, layer.drawer);
                textDrawer.setSize(viewportWidth, viewportHeight);
                textDrawer.update(layer);
                GlTexture texture = textDrawer.getTexture();
                // Only the texture id is returned; the wrapper obtained here is released before
                // returning.
                int textureId = texture.getTextureId();
                texture.release();
                return textureId;
        }
    }
}
