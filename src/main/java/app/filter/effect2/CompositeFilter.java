/*
 * Runs a preset's chain of adjustment filters, then composites its image overlays onto the result,
 * with one intensity scaling everything. On the first applyFilters call, ensureParsed turns the
 * bean into AdjustItem and OverlayItem lists, loading each overlay image into a texture and laying
 * it out against the current frame size. Each frame then passes the texture through every adjust
 * filter in order. It draws each overlay into a frame-sized scratch texture and blends that over
 * the running result with a BlendFilter cached per mode. The bean and the sequence flag take
 * effect at that first parse, while intensity and timestamp are read every frame.
 */
package app.filter.effect2;

import android.graphics.Bitmap;
import android.util.Log;

import com.weltetec.xt.bean.CompositeFilterBean;
import com.weltetec.xt.util.BitmapUtil;

import app.config.FilterResources;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.overlay.seqpool.OverlayTransformHelper;
import app.overlay.seqpool.SeqBitmapPool;
import app.util.ListUtils;
import app.util.StringUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 滤镜渲染
 */
public class CompositeFilter {
    /**
     * The constructor registers this with FilterCache, and every texture this class creates or
     * releases goes through FilterCache.getGlContext() rather than through this field.
     */
    public final TextureManager sourceFilter;

    public CompositeFilterBean filterBean;
    public float intensity;
    public long timestamp;
    /**
     * Read each frame for adjust resets and sequence refresh, but sequence pools are only built if
     * it is already true when ensureParsed runs.
     */
    public boolean sequenceEnabled;
    /**
     * Once true, ensureParsed returns at once, so the item lists are built a single time.
     */
    public boolean initialized;

    public List<AdjustItem> adjustItems;
    public List<OverlayItem> overlayItems;
    public Map<String, BlendFilter> blendFilters;
    public OverlayTransformHelper layoutCalculator;
    /**
     * A direct, native-order buffer of 4*4*2 bytes, with room for eight floats; it receives each
     * overlay's transformed vertices before being set as that filter's position buffer.
     */
    public FloatBuffer matrixBuffer;

    public int frameWidth;
    public int frameHeight;

    public CompositeFilter(TextureManager sourceFilter) {
        this.sourceFilter = sourceFilter;
        FilterCache.setGlContext(sourceFilter);
    }

    /**
     * Pulls each preset value toward a neutral base by intensity: base + (value - base) *
     * intensity, with base 0 for blur effects and 0.5 otherwise. At intensity 1 values pass
     * unchanged and at 0 they all equal the base; e.g. value 0.8 at intensity 0.5 gives 0.65, or
     * 0.4 for a blur effect. Values must be non-null, and ensureParsed drops entries where they
     * are null.
     */
    public final float[] scaleAdjustValues(CompositeFilterBean.Adjust adjust, float intensity) {
        boolean isBlurEffect = BlurTypeCheck.isBlurEffect(adjust.adjustName);

        float[] values = adjust.values;
        float[] scaledValues = new float[values.length];

        for (int i = 0; i < values.length; i++) {
            float baseValue = isBlurEffect ? 0f : 0.5f;

            scaledValues[i] = baseValue + (values[i] - baseValue) * intensity;
        }

        return scaledValues;
    }

    public GlTexture applyFilters(GlTexture inTexture) {
        // The frame size must be stored before ensureParsed, because computeLayout lays overlays
        // out against it during parsing.
        frameWidth = inTexture.getWidth();
        frameHeight = inTexture.getHeight();

        // Without a bean nothing is parsed and the input comes back retained, matching the
        // retained texture returned on the normal path.
        if (!ensureParsed()) {
            return inTexture.retain();
        }

        GlTexture texture = inTexture.retain();

        if (ListUtils.isNotEmpty(adjustItems)) {
            for (AdjustItem item : adjustItems) {
                // With sequences on, onSetup runs before every frame; in StructureFilter and
                // ShadowHighlightGroup it drops the cached intermediate texture so it is rebuilt
                // from this frame's input.
                if (sequenceEnabled) {
                    item.filter.onSetup();
                }
                // Parameters are rescaled every frame, so intensity changes take effect without
                // reparsing.
                item.filter.setParams(scaleAdjustValues(item.adjust, intensity));
                texture = item.filter.applyTo(texture);
            }
        }

        if (ListUtils.isNotEmpty(overlayItems)) {
            // Blend filters are cached by blend-mode string and shared by every overlay that uses
            // that mode.
            if (blendFilters == null) {
                blendFilters = new HashMap<>(overlayItems.size());
            }

            if (matrixBuffer == null) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 4 * 2);
                buffer.order(ByteOrder.nativeOrder());
                matrixBuffer = buffer.asFloatBuffer();
            }

            for (OverlayItem item : overlayItems) {
                // Items whose image failed to load stay in the list with no filter and are passed
                // over here.
                if (item.filter == null) {
                    continue;
                }

                if (sequenceEnabled) {

                    if (item.sequence != null) {
                        // The texture returned for the current timestamp is stored back on the
                        // item, so later frames and release see it.
                        item.texture = refreshSequenceFrame(item.texture, item.sequence);
                    }
                }

                BaseGlFilter filter = item.filter;
                filter.ensureInitialized();

                matrixBuffer.put(item.matrix);
                filter.getPositionBuffer().setBuffer(matrixBuffer);

                // Each overlay is first drawn at its computed layout into a fresh frame-sized
                // texture, which is released once blended.
                GlTexture tempTexture = FilterCache.getGlContext().createTextureSized(frameWidth, frameHeight);

                filter.drawToTarget(item.texture, tempTexture);

                String blendMode = item.overlay.blendMode;

                BlendFilter blendFilter = blendFilters.get(blendMode);
                if (blendFilter == null) {
                    blendFilter = new BlendFilter(BlendModeMap.getBlendResId(blendMode));
                    blendFilters.put(blendMode, blendFilter);
                }

                // The filter is shared per mode, so the tone settings are reset on every use;
                // otherwise a ghost overlay would leave its tone on for the next overlay with the
                // same mode.
                blendFilter.setToneEnabled(false);
                blendFilter.setToneStrength(0f);
                if (item.overlay.withGhost) {
                    blendFilter.setToneEnabled(true);
                    // Ghost tone strength is intensity times 100, so intensity 0.5 gives 50.
                    blendFilter.setToneStrength(intensity * 100f);
                }

                // Opacity also scales with intensity: opacity 0.8 at intensity 0.5 blends at 0.4.
                blendFilter.setOpacity(item.overlay.opacity * intensity);

                texture = blendFilter.applyBlend(texture, tempTexture);

                FilterCache.getGlContext().releaseTexture(tempTexture);
            }
        }

        return texture;
    }

    /**
     * Builds the item lists from the bean on first use. A null bean returns false without setting
     * initialized, so a later call made after a bean is set will still parse.
     */
    public final boolean ensureParsed() {
        if (initialized) return true;

        if (filterBean == null) {
            return false;
        }

        if (ListUtils.isNotEmpty(filterBean.getAdjusts())) {

            List<CompositeFilterBean.Adjust> adjusts = filterBean.getAdjusts();
            adjustItems = new ArrayList<>(adjusts.size());

            for (CompositeFilterBean.Adjust adjust : adjusts) {
                // Entries with a blank name or null values are logged and skipped; names the
                // factory returns null for are skipped without a log.
                if (StringUtils.isBlank(adjust.adjustName) || adjust.values == null) {
                    Log.w("CompositeFilter", "组合滤镜参数错误. adjustName: " + adjust.adjustName + ", values: " + Arrays.toString(adjust.values));
                    continue;
                }

                BaseGlFilter filter = FilterFactory.getInstance().create(adjust.adjustName);
                if (filter != null) {
                    AdjustItem item = new AdjustItem();
                    item.filter = filter;
                    item.adjust = adjust;
                    adjustItems.add(item);
                }
            }
        }

        if (ListUtils.isNotEmpty(filterBean.getOverlays())) {
            List<CompositeFilterBean.Overlay> overlays = filterBean.getOverlays();
            overlayItems = new ArrayList<>(overlays.size());

            for (CompositeFilterBean.Overlay overlay : overlays) {
                // An item is added even when its texture fails to load; it then has no filter,
                // texture, matrix or overlay, and applyFilters passes over it.
                OverlayItem item = new OverlayItem();

                GlTexture texture = loadOverlayTexture(overlay.filename);
                if (texture != null) {
                    item.overlay = overlay;
                    item.filter = new PassThroughFilter();
                    item.texture = texture;
                    // The layout is computed once here, from the image size and the frame size
                    // current at parse time.
                    item.matrix = computeLayout(texture.getWidth(), texture.getHeight(), overlay.scaleType);

                    // A frame pool is made only when sequences are enabled at parse time and the
                    // overlay has sequence info; the still image from filename is loaded either
                    // way.
                    if (sequenceEnabled && overlay.sequenceInfo != null) {
                        String seqDir = FilterResources.getSequenceDir(filterBean);
                        item.sequence = new SeqBitmapPool(overlay.sequenceInfo.seqCount, seqDir, overlay.sequenceInfo.filenamePrefix);
                    }
                }

                overlayItems.add(item);
            }
        }

        initialized = true;

        return true;
    }

    /**
     * Frees every resource held by the lists and the blend cache, then empties them. Adjust
     * filters get onSetup before destroy, so filters that cache an intermediate texture release
     * it.
     */
    public void release() {
        if (adjustItems != null) {
            for (AdjustItem item : adjustItems) {
                if (item.filter != null) {
                    item.filter.onSetup();
                    item.filter.destroy();
                }
            }
            adjustItems.clear();
        }

        if (overlayItems != null) {
            for (OverlayItem item : overlayItems) {
                if (item.filter != null) {
                    item.filter.destroy();
                }
                if (item.texture != null) {
                    item.texture.release();
                }
                if (item.sequence != null) {
                    item.sequence.release();
                }
                item.matrix = null;
            }
            overlayItems.clear();
        }

        if (blendFilters != null && blendFilters.size() > 0) {
            for (Map.Entry<String, BlendFilter> entry : blendFilters.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().destroy();
                }
            }
            blendFilters.clear();
        }

        if (matrixBuffer != null) {
            // Buffer.clear only resets position and limit; the direct buffer is kept for reuse.
            matrixBuffer.clear();
        }
    }

    /**
     * Returns the vertex data for an image of displayWidth by displayHeight on a surface of the
     * current frame size, arranged by scaleMode. The helper is created once and reset on every
     * call, so no state carries over between overlays.
     */
    public final float[] computeLayout(int displayWidth, int displayHeight, String scaleMode) {
        if (layoutCalculator == null) {
            layoutCalculator = new OverlayTransformHelper();
        }

        layoutCalculator.reset();
        layoutCalculator.setSurface(frameWidth, frameHeight);
        layoutCalculator.saveInitialVertices();
        layoutCalculator.restoreInitialState();

        layoutCalculator.setDisplaySize(displayWidth, displayHeight);

        applyFitMode(layoutCalculator, scaleMode);

        return layoutCalculator.getTransformedVertices();
    }


    /**
     * Maps the bean's scale-type string to one helper call; an unrecognised string leaves the
     * layout as computeLayout set it up.
     */
    public final void applyFitMode(OverlayTransformHelper calculator, String mode) {
        switch (mode) {
            case "fill_lt":
                calculator.zoomAtOrigin();
                break;
            case "fill_rt":
                calculator.zoomAtWidth();
                break;
            case "fill_center":
                calculator.centerAndZoom();
                break;
            case "fit_center":
                calculator.center();
                break;
            case "fit_lt":
                calculator.alignBottom();
                break;
            case "fit_rt":
                calculator.alignBottomRight();
                break;
            default:
                break;
        }
    }

    /**
     * Loads an overlay image into a new texture sized to the bitmap, from a path built by
     * appending filename to the preset's composite directory. Returns null with no bean, with a
     * missing file (which is logged) or with a bitmap that fails BitmapUtil's validity check.
     */
    public final GlTexture loadOverlayTexture(String filename) {
        if (filterBean != null) {
            String filepath = FilterResources.getCompositeDir(filterBean) + filename;

            if (!new File(filepath).exists()) {
                Log.w("CompositeFilter", "组合滤镜，叠加渲染找不到资源文件. filepath: " + filepath);
                return null;
            }

            Bitmap bitmap = BitmapUtil.decodeScaledBitmap(filepath);
            if (BitmapUtil.isBitmapValid(bitmap)) {
                GlTexture texture = FilterCache.getGlContext().createTextureSized(bitmap.getWidth(), bitmap.getHeight());
                GlUtil.loadTexture(bitmap, texture.getTextureId(), true);
                return texture;
            }
        }
        return null;
    }

    /**
     * Swaps in the sequence frame chosen by timestamp: the old texture is released and a new one,
     * sized to the bitmap, is uploaded. If the pool gives no valid bitmap the old texture is
     * returned unchanged, so the overlay keeps its last frame.
     */
    public final GlTexture refreshSequenceFrame(GlTexture texture, SeqBitmapPool sequence) {
        Bitmap bitmap = sequence.getBitmap(timestamp);
        if (BitmapUtil.isBitmapValid(bitmap)) {

            // The bitmap's monitor is held while its pixels are uploaded.
            synchronized (bitmap) {
                FilterCache.getGlContext().releaseTexture(texture);
                GlTexture alterTexture = FilterCache.getGlContext().createTextureSized(bitmap.getWidth(), bitmap.getHeight());
                GlUtil.loadTexture(bitmap, alterTexture.getTextureId(), true);
                return alterTexture;
            }
        }
        return texture;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Picks which frame refreshSequenceFrame takes from each pool.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFilterBean(CompositeFilterBean filterBean) {
        this.filterBean = filterBean;
    }

    /**
     * Must be set before the first applyFilters for overlay frame pools to be built.
     */
    public void setSequenceEnabled(boolean sequenceEnabled) {
        this.sequenceEnabled = sequenceEnabled;
    }

    /**
     * Pairs a factory-made filter with the bean entry whose values are rescaled by intensity each
     * frame.
     */
    public static class AdjustItem {
        public BaseGlFilter filter;
        public CompositeFilterBean.Adjust adjust;
    }

    /**
     * Per-overlay state; every field stays null if the image failed to load.
     */
    public static class OverlayItem {
        public PassThroughFilter filter;
        public GlTexture texture;
        public float[] matrix;
        public CompositeFilterBean.Overlay overlay;
        public SeqBitmapPool sequence;
    }
}
