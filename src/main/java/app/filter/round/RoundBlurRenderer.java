/*
 * Blends a blurred copy of the input image with the original through a mask, as configured by the
 * RoundBlurInfo found under blurTextureId. process builds the mask in one of two ways: a shape
 * bitmap drawn into a normalized rectangle, or a small portrait cutout or red fill combined with
 * an overlay bitmap. It then picks a blur effect by name, blurs the mask to feather its edge,
 * blurs the image, and composites original, blurred layer and feathered mask into a new pooled
 * texture. Setters post their work to the worker or GL thread, and onInit must create the helpers
 * before process runs. Every retained or pooled texture is recycled inside process except the one
 * it returns.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Size;

import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundBlurInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.util.BitmapUtil;

import app.config.BlurShapes;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.DualTextureFilter;
import app.editor.core.gl.filter.blur.BlurEffect;
import app.editor.core.gl.filter.blur.DefaultBlurEffect;
import app.editor.core.gl.filter.blur.MaskFilter;
import app.editor.core.gl.filter.blur.MotionBlurEffect;
import app.editor.core.gl.filter.blur.ShapeEffectAdapter;
import app.editor.core.gl.filter.blur.TextureBlender;
import gl.effect.blur.MultiShapeBlurRender;
import gl.effect.blur.ShapeTypeBlurRender;
import app.render.pipeline.RenderContext;
import app.util.GeometryUtil;

import java.util.Map;

/**
 * 圆形模糊
 */
public class RoundBlurRenderer extends BaseFilter {

    // 辅助
    public TextureFramebuffer scratchFilter;
    public TextureFramebuffer[] passFilters;

    // 模糊渲染
    public BlendFilter blurCompositor;
    /**
     * Used only with shape effects, to draw image and mask together into the blur input.
     */
    public DualTextureFilter blurShader;
    /**
     * Shared by the feather and image passes; blurEffectName keeps the exact name it was selected
     * with.
     */
    public BlurEffect blurEffect;
    public String blurEffectName;

    // 渲染
    public ShowFilter textureCopier, vertexRenderer;
    public ShowFilter featherRenderer;
    public MaskFilter maskRenderer;
    public TextureBlender blendRenderer;

    // 纹理
    public TextureManager framePool;
    /**
     * blurTextureId is only a key into RoundPool, and a negative value makes process pass the
     * input through; the other three are GL ids, -1 until loaded.
     */
    public int blurTextureId = -1, overlayTextureId = -1, portraitTextureId = -1, shapeTextureId = -1;

    // 图像
    public boolean useMask;

    // 形状
    public RectF shapeRect;
    /**
     * Quad for the shape, ordered bottom-left, bottom-right, top-left, top-right.
     */
    public final float[] shapeVertices = new float[8];

    public RoundBlurRenderer(RenderContext renderContext) {
        super(renderContext);

    }

    /**
     * Applied on the worker; unlike setBlurTextureDeferred it does not run onInit first.
     */
    public void setBlurTextureAsync(int textureId) {
        postToWorker(() -> setBlurTexture(textureId));
    }

    private void setBlurTexture(int textureId) {
        this.blurTextureId = textureId;
    }

    /**
     * Runs on the GL thread and calls onInit first, so the filters exist for the next process.
     */
    public void setBlurTextureDeferred(int textureId) {
        postToGlThread(() -> this.setBlurTextureSync(textureId));
    }

    private void setBlurTextureSync(int textureId) {
        onInit();
        this.blurTextureId = textureId;
    }

    public void setUseMaskAsync(boolean useMask) {
        postToGlThread(() -> this.setUseMask(useMask));
    }

    private void setUseMask(boolean useMask) {
        this.useMask = useMask;
    }

    public void setSizes(Size fitSize, Size imageSize) {
        postToWorker(() -> updateVertices(fitSize, imageSize));
    }

    private void updateVertices(Size fitSize, Size imageSize) {
        // E.g. a 1080x1440 fit over a 1080x1920 image gives scaleX 1 and scaleY 0.75, so the
        // overlay quad spans y -0.75..0.75. Before onInit there is no vertexRenderer and nothing
        // is stored.
        float scaleX = (float) fitSize.getWidth() / imageSize.getWidth();
        float scaleY = (float) fitSize.getHeight() / imageSize.getHeight();
        float l = -1.0f * scaleX;
        float t = 1.0f * scaleY;
        float r = 1.0f * scaleX;
        float b = -1.0f * scaleY;
        if (vertexRenderer != null) {
            vertexRenderer.setPositions(new float[]{
                    l, b,
                    r, b,
                    l, t,
                    r, t,
            });
        }
    }

    /**
     * Uploads on the GL thread; setOverlay does the same on the calling thread. Both pass the
     * current id to loadTexture and ignore null or recycled bitmaps.
     */
    public void setOverlayAsync(Bitmap bitmap) {
        postToGlThread(() -> this.uploadOverlay(bitmap));
    }

    public void setOverlay(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            overlayTextureId = GlUtil.loadTexture(bitmap, overlayTextureId, false);
        }
    }

    private void uploadOverlay(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            overlayTextureId = GlUtil.loadTexture(bitmap, overlayTextureId, false);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        if (blurCompositor == null) {
            blurCompositor = new BlendFilter();
        }
        if (blurShader == null) {
            blurShader = new DualTextureFilter();
        }
        if (textureCopier == null) {
            textureCopier = new ShowFilter();
        }
        if (maskRenderer == null) {
            maskRenderer = new MaskFilter();
        }
        if (blendRenderer == null) {
            blendRenderer = new TextureBlender();
        }
        if (featherRenderer == null) {
            featherRenderer = new ShowFilter();
        }
        if (passFilters == null) {
            passFilters = new TextureFramebuffer[2];
            for (int i = 0; i < passFilters.length; i++) {
                passFilters[i] = new TextureFramebuffer();
            }
        }
        if (scratchFilter == null) {
            scratchFilter = new TextureFramebuffer();
        }
        if (vertexRenderer == null) {
            vertexRenderer = new ShowFilter();
        }
        framePool = GlResources.getTextureManager();
    }

    @Override
    public GlTexture process(GlTexture srcTex, int width, int height) {
        final GlTexture result = srcTex.retain();
        // With no blur key or no info for it, the retained input is returned as is.
        if (blurTextureId < 0) {
            return result;
        }
        RoundBlurInfo blurInfo = RoundPool.getInstance().getRoundBlurInfo(blurTextureId);
        if (blurInfo == null) {
            return result;
        }

        // Mask buffers use the shape size, e.g. 1080x1920 gives 720x1280.
        int[] shapeSize = computeShapeSize(width, height);
        int shapeW = shapeSize[0];
        int shapeH = shapeSize[1];

        // 遮罩纹理
        GlTexture maskTex;
        String currentEffect;
        float currentIntensity;
        float currentRange;

        // A missing shape name, an undecodable shape file or a null rect returns the input
        // unblurred.
        if (blurInfo.useShape) {
            if (blurInfo.blurShape == null
                    || !loadShapeTexture(blurInfo)
                    || !updateShapeRect(blurInfo.normalizedShapeRect)) {
                return result;
            }
            maskTex = framePool.createTextureSized(shapeW, shapeH);
            framePool.bindOutput(maskTex);
            featherRenderer.prepare();
            // The shape is drawn into the quad set by updateShapeRect.
            featherRenderer.drawTexture(shapeTextureId, null, null);
            framePool.unbindFramebuffer();
            currentEffect = blurInfo.blurEffectId;
            currentIntensity = blurInfo.shapeBlurIntensity;
            currentRange = blurInfo.shapeFeatheredIntensity;
        } else {
            // Fills scratchFilter with the portrait cutout or solid red; that buffer is
            // maskRenderer's first input below.
            if (blurInfo.usePortrait) {
                drawPortraitBlur(width, height);
            } else {
                drawShapeMask(width, height);
            }
            // 绘制轮廓蒙版
            GlTexture overlayTex = framePool.createTextureSized(shapeW, shapeH);
            framePool.bindOutput(overlayTex);
            // Without an overlay the buffer is cleared to transparent black.
            if (overlayTextureId > 0) {
                vertexRenderer.draw(overlayTextureId, null, null);
            } else {
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            framePool.unbindFramebuffer();
            // 绘制遮罩
            maskTex = framePool.createTextureSized(shapeW, shapeH);
            framePool.bindOutput(maskTex);
            maskRenderer.draw(scratchFilter.getFrameTexture(), overlayTex.getTextureId(), GlUtil.flipYMatrix, null);
            framePool.unbindFramebuffer();
            // overlayTex only feeds the mask, so it goes back to the pool at once.
            overlayTex.recycle();

            currentEffect = blurInfo.blurEffectId;
            currentIntensity = blurInfo.blurIntensity;
            currentRange = blurInfo.featheredIntensity;
        }
        Map<String, Object> blurParams = blurInfo.effectParams;
        selectBlurEffect(currentEffect);

        // 形状模糊的混合
        GlTexture blendInput;
        // Shape effects blur a new texture drawn from image and mask together; other effects blur
        // another reference to the input.
        if (blurEffect instanceof ShapeEffectAdapter) {
            blendInput = framePool.createTextureSized(result.getWidth(), result.getHeight());
            framePool.bindOutput(blendInput);
            blurShader.drawDual(result.getTextureId(), maskTex.getTextureId());
            framePool.unbindFramebuffer();
        } else {
            blendInput = result.retain();
        }

        // 边缘羽化
        GlTexture edgeTex = maskTex.retain();
        if (currentRange > 0f) {
            // The shared effect is configured right before each pass. The default blur gets radius
            // 10. A shape effect gets the info's params and a range scaled by 0.3, or 0.5 for
            // hollow, so 10 becomes 3 or 5.
            if (blurEffect instanceof DefaultBlurEffect) {
                ((DefaultBlurEffect) blurEffect).setRadius(10f);
            } else if (blurEffect instanceof ShapeEffectAdapter) {
                ((ShapeEffectAdapter) blurEffect).setParams(blurParams);
                float factor = 0.3f;
                if ("hollow".equals(blurEffectName)) {
                    factor = 0.5f;
                }
                currentRange *= factor;
            }
            // 当前纹理的模糊
            GlTexture blurredEdge = applyBlurPass(maskTex, shapeW, shapeH, currentRange);
            edgeTex.recycle();
            edgeTex = blurredEdge;
        }

        // 获取模糊纹理
        GlTexture blurredLayer = result.retain();
        // Image blur uses radius 22 for the default effect and runs at computeBlurSize.
        if (currentIntensity > 0f) {
            // 模糊图层
            if (blurEffect instanceof DefaultBlurEffect) {
                ((DefaultBlurEffect) blurEffect).setRadius(22f);
            } else if (blurEffect instanceof ShapeEffectAdapter) {
                ((ShapeEffectAdapter) blurEffect).setParams(blurParams);
            }
            int[] blurSize = computeBlurSize(width, height);
            GlTexture blurredTex = applyBlurPass(blendInput, blurSize[0], blurSize[1], currentIntensity);
            blurredLayer.recycle();
            blurredLayer = blurredTex;
        }
        blendInput.recycle();

        // 混合
        GlTexture compositeTex = framePool.createTextureSized(width, height);
        framePool.bindOutput(compositeTex);
        // Composite of original, blurred layer and feathered mask; the input reference is released
        // right after.
        blurCompositor.drawBlendFlag(result.getTextureId(), blurredLayer.getTextureId(), edgeTex.getTextureId(), 1.0f, true);
        framePool.unbindFramebuffer();
        result.recycle();

        // Optional last pass that combines the composite with the unfeathered mask.
        if (useMask) {
            GlTexture intermediate = framePool.createTextureSized(width, height);
            framePool.bindOutput(intermediate);
            blendRenderer.draw(compositeTex.getTextureId(), maskTex.getTextureId(), null, null);
            framePool.unbindFramebuffer();
            compositeTex.recycle();
            compositeTex = intermediate;
        }
        // All references are dropped except compositeTex, which is returned.
        maskTex.recycle();
        edgeTex.recycle();
        blurredLayer.recycle();
        return compositeTex;
    }

    // 加载新的遮罩形状纹理并保留引用
    public final boolean loadShapeTexture(RoundBlurInfo blurInfo) {
        // Runs on every shape-mode process call; the previous shape id is passed to loadTexture.
        String path = BlurShapes.getShapePath(blurInfo.blurShape);
        Bitmap bmp = BitmapUtil.decodeBitmapFromPath(path);
        if (bmp == null) {
            return false;
        }
        shapeTextureId = GlUtil.loadTexture(bmp, shapeTextureId, true);
        return true;
    }

    public final boolean updateShapeRect(RectF sourceRect) {
        if (sourceRect == null) {
            return false;
        }
        // An unchanged rect keeps the cached vertices; because equals with a null shapeRect is
        // false, the first call always builds them.
        if (sourceRect.equals(shapeRect)) {
            return true;
        }
        this.shapeRect = sourceRect;

        float l0 = sourceRect.left;
        float t0 = sourceRect.top;
        float r0 = sourceRect.right;
        float b0 = sourceRect.bottom;

        // Each normalized edge goes through GeometryUtil.lerp with bounds -1 and 1 to get device
        // coordinates.
        l0 = GeometryUtil.lerp(l0, -1f, 1f);
        t0 = GeometryUtil.lerp(t0, -1f, 1f);
        r0 = GeometryUtil.lerp(r0, -1f, 1f);
        b0 = GeometryUtil.lerp(b0, -1f, 1f);

        shapeVertices[0] = l0;
        shapeVertices[1] = b0;
        shapeVertices[2] = r0;
        shapeVertices[3] = b0;
        shapeVertices[4] = l0;
        shapeVertices[5] = t0;
        shapeVertices[6] = r0;
        shapeVertices[7] = t0;

        if (featherRenderer != null) {
            featherRenderer.setVertices(shapeVertices);
        }
        return true;
    }

    // 绘制轮廓内容画布
    public final void drawPortraitBlur(int screenWidth, int screenHeight) {
        // The cutout is decoded and uploaded once, then reused until onRelease resets the id. A
        // missing portrait, path or bitmap returns without drawing.
        if (portraitTextureId < 0) {
            // 抠图
            Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
            if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                return;
            }
            Bitmap segmentBitmap = BitmapUtil.decodeFileBitmap(portrait.segmentPath);
            if (segmentBitmap == null) {
                return;
            }
            // 有效的纹理id 包含了创建
            portraitTextureId = GlUtil.loadTexture(segmentBitmap);
            if (!segmentBitmap.isRecycled()) {
                segmentBitmap.recycle();
            }
        }

        // The cutout is drawn into scratchFilter at the small viewport size, and restore follows
        // the draw.
        int[] viewportSize = computeViewportSize(screenWidth, screenHeight);
        scratchFilter.setSize(viewportSize[0], viewportSize[1]);
        GLES20.glViewport(0, 0, viewportSize[0], viewportSize[1]);
        textureCopier.draw(portraitTextureId, null, null);
        scratchFilter.restore();
    }

    // 填充纯红色画布
    public final void drawShapeMask(int screenWidth, int screenHeight) {
        // Uses the same viewport as the portrait path, so maskRenderer reads a buffer of the same
        // size either way.
        int[] viewportSize = computeViewportSize(screenWidth, screenHeight);
        scratchFilter.setSize(viewportSize[0], viewportSize[1]);
        GLES20.glViewport(0, 0, viewportSize[0], viewportSize[1]);
        GLES20.glClearColor(1f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        scratchFilter.restore();
    }

    public final void selectBlurEffect(String type) {
        // The name test is case-sensitive while the switch lowercases, so a differently cased name
        // rebuilds the same kind of effect.
        if (blurEffect != null && blurEffectName != null && TextUtils.equals(blurEffectName, type)) {
            return;
        }
        if (blurEffect != null) {
            blurEffect.release();
            blurEffect = null;
        }
        blurEffectName = type;
        // heart and round share one shape renderer type; any unmatched name gets the default blur.
        switch (type.toLowerCase()) {
            case "motion":
                blurEffect = new MotionBlurEffect();
                break;
            case "heart":
            case "round":
                blurEffect = new ShapeEffectAdapter(new ShapeTypeBlurRender());
                break;
            case "hollow":
                blurEffect = new ShapeEffectAdapter(new MultiShapeBlurRender(4));
                break;
            default:
                blurEffect = new DefaultBlurEffect();
                break;
        }
    }

    public final GlTexture applyBlurPass(GlTexture inputTex, int width, int height, float intensity) {
        // With no effect, a retained input is returned so callers can recycle either result alike.
        BlurEffect effect = blurEffect;
        if (effect == null) {
            return inputTex.retain();
        }
        effect.setSize(width, height);
        effect.setIntensity(intensity);
        return effect.apply(inputTex, framePool);
    }

    /**
     * Portrait or square keeps width at most 720, e.g. 1080x1920 gives 720x1280 and 540x960 stays.
     * Landscape keeps height at most 720, so 1920x1080 gives 1280x720.
     */
    public final int[] computeBlurSize(int outWidth, int outHeight) {
        int baseWidth = 720;
        int baseHeight = 720;
        float ratio = (float) outWidth / outHeight;
        baseWidth = Math.min(baseWidth, outWidth);
        baseHeight = (int) (baseWidth / ratio);
        if (ratio > 1f) {
            baseHeight = Math.min(720, outHeight);
            baseWidth = (int) (baseHeight * ratio);
        }
        return new int[]{baseWidth, baseHeight};
    }

    /**
     * Unlike computeBlurSize the output does not cap it; the short side is always 720, so 540x960
     * gives 720x1280.
     */
    public final int[] computeShapeSize(int outWidth, int outHeight) {
        int baseWidth = 720;
        int baseHeight = 720;
        float ratio = (float) outWidth / outHeight;
        baseHeight = (int) (baseWidth / ratio);
        if (ratio > 1f) {
            baseWidth = (int) (720 * ratio);
            baseHeight = 720;
        }
        return new int[]{baseWidth, baseHeight};
    }

    /**
     * Width is fixed at 320 and height follows the ratio, e.g. 1080x1920 gives 320x568.
     */
    public final int[] computeViewportSize(int outputWidth, int outputHeight) {
        int maxEdge = 320;
        float ratio = (float) outputWidth / outputHeight;
        int resultWidth = maxEdge;
        int resultHeight = (int) (resultWidth / ratio);
        return new int[]{resultWidth, resultHeight};
    }

    @Override
    public void onRelease() {
        // Resets every id to -1 and nulls every helper so onInit can rebuild them; clearing
        // shapeRect makes the next updateShapeRect recompute its vertices.
        super.onRelease();
        if (blurEffect != null) {
            blurEffect.release();
            blurEffect = null;
        }
        if (textureCopier != null) {
            textureCopier.release();
            textureCopier = null;
        }
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }
        if (blurCompositor != null) {
            blurCompositor.release();
            blurCompositor = null;
        }
        if (blurShader != null) {
            blurShader.release();
            blurShader = null;
        }
        if (vertexRenderer != null) {
            vertexRenderer.release();
            vertexRenderer = null;
        }
        if (featherRenderer != null) {
            featherRenderer.release();
            featherRenderer = null;
        }
        if (overlayTextureId != -1) {
            GlUtil.deleteTexture(overlayTextureId);
            overlayTextureId = -1;
        }
        if (portraitTextureId != -1) {
            GlUtil.deleteTexture(portraitTextureId);
            portraitTextureId = -1;
        }
        if (shapeTextureId != -1) {
            GlUtil.deleteTexture(shapeTextureId);
            shapeTextureId = -1;
        }
        if (framePool != null) {
            framePool.release();
            framePool = null;
        }
        if (scratchFilter != null) {
            scratchFilter.release();
            scratchFilter = null;
        }
        if (passFilters != null) {
            for (TextureFramebuffer filter : passFilters) {
                filter.release();
            }
            passFilters = null;
        }
        shapeRect = null;
    }
}
