/*
 * Renders a makeup brush onto a GL texture in up to three passes, shape then tone then blend, each
 * enabled by a non-negative index. The brush data comes from RoundPool through previewEditId when
 * that is set, otherwise through brushId. The shape pass blurs a face mask once into softenTexture
 * and reuses it until resetParams clears it. Most setters post their change to the GL thread or a
 * worker. Enabling goes through setEnabled, which builds the filters before process needs them.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundMakeupBrushInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.beauty.face2.makeup.BlendFilter;
import app.beauty.face2.makeup.ShapeFilter;
import app.beauty.face2.makeup.ToneFilter;
import app.billing.FaceMaskRenderer;
import app.filter2.GaussianBlurFilter;
import app.gl.effect2.Bounds;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

/**
 * 彩妆笔刷的渲染工具类
 */
public class MakeupBrushFilter extends BaseFilter {
    public ShapeFilter shapeFilter;
    public ToneFilter toneFilter;
    public BlendFilter blendFilter;
    public GaussianBlurFilter softenFilter;

    /**
     * Reassigned from GlResources on every initFilters call. Each pass allocates its output
     * texture from it.
     */
    public TextureManager textureManager;

    public MakeupBrushFilter(RenderContext renderContext) {
        super(renderContext);
    }

    /**
     * Unlike the id setters, the three index setters write directly and do not queue the change.
     */
    public void setToneIndex(int toneIndex) {
        this.toneIndex = toneIndex;
    }

    public void setBlendIndex(int blendIndex) {
        this.blendIndex = blendIndex;
    }

    public void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    /**
     * The brush round used when previewEditId is -1.
     */
    public int brushId = -1;

    /**
     * Each index selects its pass, and -1 skips that pass.
     */
    public int shapeIndex = -1;
    public int toneIndex = -1;
    public int blendIndex = -1;

    /**
     * A texture id for the blurred face mask, or -1 when none has been built. prepareShape fills
     * it once, and resetParams sets it back to -1.
     */
    public int softenTexture = -1;

    /**
     * When false, process returns its input with one added reference.
     */
    public boolean enabled;

    private void setBrushId(int brushId) {
        this.brushId = brushId;
    }

    private void applyBrushId(int brushId) {
        this.brushId = brushId;
    }

    /**
     * Calls initFilters even when disabling, so the filters exist whenever enabled is true.
     */
    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
        initFilters();
    }

    @Override
    public GlTexture process(final GlTexture render, int width, int height) {
        GlTexture ret = render.retain();
        if (!enabled) {
            return ret;
        }
        // The preview round wins. With previewEditId 3 and brushId 7, round 3 is drawn.
        RoundMakeupBrushInfo makeupBrush = RoundPool.getInstance().getRoundMakeupBrushInfo(previewEditId >= 0 ? previewEditId : brushId);
        if (makeupBrush == null) {
            return ret;
        }

        // If no pass runs, ret itself is returned, still holding the reference taken above.
        GlTexture shapeRender = ret;
        if (shapeIndex != -1) {
            // Builds the soften texture if needed before the shape draw reads it.
            prepareShape(makeupBrush, width, height);
            boolean multiSulging = softenTexture != -1;

            shapeRender = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(shapeRender);
            shapeFilter.draw(ret.getTextureId(),
                    shapeIndex, softenTexture, 1.0f, multiSulging);
            textureManager.unbindFramebuffer();
            // The shape output now replaces ret, so the retained input is released.
            ret.release();
        }
        GlTexture toneRender = shapeRender;
        if (toneIndex != -1) {
            toneRender = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(toneRender);
            toneFilter.draw(shapeRender.getTextureId(),
                    toneIndex, 0, 0.8f, width, height);
            textureManager.unbindFramebuffer();
            shapeRender.release();
        }
        GlTexture blendRender = toneRender;
        // The blend pass receives both the method's original render and the processed toneRender,
        // and returns a texture of its own.
        if (blendIndex != -1) {
            blendFilter.setTextureManager(textureManager);
            GlTexture texture = blendFilter.blend(render,
                    toneRender, blendIndex, width, height, 1.0f);
            toneRender.release();
            blendRender = texture;
        }
        return blendRender;
    }

    @Override
    public void setSize(int width, int height, final int left, final int top) {
        super.setSize(width, height, left, top);
        // blendFilter is created in initFilters, so a size change before then is not forwarded.
        if (blendFilter != null) {
            blendFilter.setSize(width, height);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (softenFilter != null) {
            softenFilter.release();
            softenFilter = null;
        }
        if (shapeFilter != null) {
            shapeFilter.release();
            shapeFilter = null;
        }
        if (toneFilter != null) {
            toneFilter.release();
            toneFilter = null;
        }
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (textureManager != null) {
            textureManager.release();
            textureManager = null;
        }
        // By this point blendFilter is already null, so the blend reset inside resetParams does
        // not run.
        resetParams();
    }

    /**
     * Builds softenTexture only when it is still -1. If the mask comes back null it stays -1, and
     * the next shape pass tries again.
     */
    public final void prepareShape(RoundMakeupBrushInfo makeupBrush, final int width, final int height) {
        if (softenTexture == -1) {
            // The face data is indexed by the brush's roundId, not by DetectData.currentIndex.
            final Bitmap faceMask = FaceMaskRenderer.renderFaceMask(DetectData.faceData.get(makeupBrush.roundId), width, height);
            if (faceMask != null) {
                // 人脸遮罩转成纹理后模糊，结果作为柔化纹理
                final int textureId = GlUtil.createTexture(faceMask);
                // blur returns the id of a new texture. The unblurred source is deleted right
                // after because only the blurred result is kept.
                softenTexture = softenFilter.blur(textureId, width, height, 2.0f);
                GlUtil.deleteTexture(textureId);
            }
        }
    }

    public final void initFilters() {
        if (softenFilter == null) {
            softenFilter = new GaussianBlurFilter();
        }
        if (shapeFilter == null) {
            shapeFilter = new ShapeFilter();
        }
        if (toneFilter == null) {
            toneFilter = new ToneFilter();
        }
        if (blendFilter == null) {
            // The bounds use outWidth and outHeight at creation time. Later sizes reach
            // blendFilter through setSize.
            blendFilter = new BlendFilter(new Bounds(outWidth, outHeight));
        }
        textureManager = GlResources.getTextureManager();
    }

    /**
     * Runs setBrushId on the GL thread, where process reads brushId.
     */
    public void setBrushIdDeferred(int brushId) {
        postToGlThread(() -> MakeupBrushFilter.this.setBrushId(brushId));
    }

    /**
     * Returns all three pass indices and the soften texture to -1, so the next process draws no
     * passes and rebuilds the mask when shaping resumes.
     */
    public void resetParams() {
        if (shapeIndex != -1) {
            shapeIndex = -1;
        }
        if (toneIndex != -1) {
            toneIndex = -1;
        }
        if (blendIndex != -1) {
            blendIndex = -1;
        }
        if (softenTexture != -1) {
            softenTexture = -1;
        }
        if (blendFilter != null) {
            blendFilter.reset();
        }
    }

    public void setBrushIdQueued(int brushId) {
        postToWorker(() -> MakeupBrushFilter.this.applyBrushId(brushId));
    }

    /**
     * Posts to the worker, where setEnabled also builds the filters.
     */
    public void setEnabledQueued(boolean enabled) {
        postToWorker(() -> setEnabled(enabled));
    }


    // ==================== the makeup brush panel ====================

    /** Mask layers painted in the panel (skin, makeup, glitter), as GL textures; -1 when none. */
    public int skinMaskTexture = -1;
    public int makeupMaskTexture = -1;
    public int glitterMaskTexture = -1;
    /** Round shown while the panel previews another round's brush (compare); -1 for none. */
    public int previewEditId = -1;

    /** The brush round drawn: its RoundMakeupBrushInfo (set on the GL thread). */
    public void setEditId(int editId) {
        // Queued on the GL thread, so the change lands between frames rather than during a process
        // call.
        postToGlThread(() -> applyBrushId(editId));
    }

    public void setPreviewEditId(int previewEditId) {
        postToGlThread(() -> this.previewEditId = previewEditId);
    }

    /** Turns the brush stages on (their filters are made) or off. */
    public void setMaskEnabled(boolean enabled) {
        // Runs setEnabled on the GL thread.
        postToGlThread(() -> setEnabled(enabled));
    }

    /**
     * The three mask-texture setters assign directly, without queueing.
     */
    public void setSkinMaskTexture(int textureId) {
        skinMaskTexture = textureId;
    }

    public void setMakeupMaskTexture(int textureId) {
        makeupMaskTexture = textureId;
    }

    public void setGlitterMaskTexture(int textureId) {
        glitterMaskTexture = textureId;
    }

    /** Runs the task on the GL thread, after the edits queued before it. */
    public void queueEvent(Runnable task) {
        postToGlThread(task);
    }
}
