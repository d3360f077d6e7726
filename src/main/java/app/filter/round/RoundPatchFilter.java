/*
 * Copies circular patches of the frame from one point to another, as listed for the round at
 * roundIndex, plus an optional pending patch. When process finds patches but no resultTexture,
 * buildPatchResult reads the frame into a bitmap. For each patch it crops the source and target
 * squares, blends them with FaceMorph.seamlessClone, masks the blend with a blurred circle and
 * draws it back, and the final bitmap becomes resultTexture. That texture is reused every frame
 * until releaseResult clears it, for example through requestRefresh. setRoundIndex must run first,
 * since initPaints creates patchRenderer and fetches textureManager.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.weltetec.xt.model.image.RoundPatchInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.opencv.FaceMorph;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class RoundPatchFilter extends RenderPass {

    public int roundIndex = -1;
    public boolean hasPendingPatch = false;
    /**
     * Holds the pending patch, which buildPatchResult appends after the stored ones;
     * setPendingPatch copies values into it.
     */
    public final RoundPatchInfo.PatchPoint tempPatch = new RoundPatchInfo.PatchPoint();
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Canvas maskCanvas = new Canvas();
    public TextureManager textureManager;
    public ShowFilter patchRenderer;
    /**
     * The image each patch reads from; after each patch it is replaced by a copy of patchSource,
     * so each patch builds on the earlier ones.
     */
    public Bitmap sourceCopy;
    /**
     * A bitmap of frame size that workCanvas draws into; process reallocates it only when the
     * frame size changes.
     */
    public Bitmap patchSource;
    public Canvas workCanvas = new Canvas();
    public Bitmap patchResult;
    public GlTexture resultTexture;

    public RoundPatchFilter(RenderContext ctx) {
        super(ctx);
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // dup is either returned or released on every path.
        GlTexture dup = texture.retain();
        if (roundIndex < 0) {
            return dup;
        }
        RoundPatchInfo info = RoundPool.getInstance().getRoundPatchInfo(roundIndex);
        // A pending patch alone is enough to build, with an empty stored list.
        if ((info != null && !info.patchPointList.isEmpty()) || hasPendingPatch) {
            if (this.resultTexture == null) {
                if (this.patchSource == null || this.patchSource.getWidth() != width || this.patchSource.getHeight() != height) {
                    BitmapUtil.recycleBitmap(this.patchSource);
                    this.patchSource = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    this.workCanvas = new Canvas(this.patchSource);
                }
                buildPatchResult(dup, info == null ? Collections.emptyList() : info.patchPointList);
            }
            // A fresh texture is drawn from resultTexture every frame, so the cached texture
            // itself never leaves this filter.
            GlTexture out = this.textureManager.createTextureSized(width, height);
            this.textureManager.bindOutput(out);
            this.patchRenderer.draw(this.resultTexture.getId(), GlUtil.identityMatrix, GlUtil.colorMatrix);
            this.textureManager.unbindFramebuffer();
            dup.release();
            return out;
        }
        return dup;
    }

    @Override
    public void setSize(int width, int height, int ratioWidth, int ratioHeight) {
        super.setSize(width, height, ratioWidth, ratioHeight);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        this.hasPendingPatch = false;
        if (this.patchRenderer != null) {
            this.patchRenderer.release();
            this.patchRenderer = null;
        }
        releaseResult();
        BitmapUtil.recycleBitmap(this.sourceCopy);
        BitmapUtil.recycleBitmap(this.patchSource);
        BitmapUtil.recycleBitmap(this.patchResult);
        this.sourceCopy = null;
        this.patchSource = null;
        this.patchResult = null;
    }

    // Maps the point from the fit size to the bitmap size and returns x, y, width and height of the patch square.
    public int[] computePatchRect(RoundPatchInfo.PatchPoint patchPoint, PointF pointF, Bitmap bitmap) {
        float actualWidth = bitmap.getWidth();
        float actualHeight = bitmap.getHeight();
        float radius = patchPoint.radius;
        float widthRatio = actualWidth / fitWidth;
        float heightRatio = actualHeight / fitHeight;
        int patchX = (int) (pointF.x * widthRatio);
        int patchY = (int) (pointF.y * heightRatio);
        float scaledRadius = radius * widthRatio;
        // Clamping moves the centre to at most the size minus the scaled radius, which keeps the
        // square's right and bottom edges inside the bitmap.
        if (patchX + scaledRadius > actualWidth) {
            patchX = (int) (actualWidth - scaledRadius);
        }
        float scaledRadius2 = radius * heightRatio;
        if (patchY + scaledRadius2 > actualHeight) {
            patchY = (int) (actualHeight - scaledRadius2);
        }
        // Example: bitmap 1000x800, fit size 500x400 (ratios 2 and 2), radius 20 and point (10,
        // 100) give patchX 20, patchY 200 and a scaled radius of 40. left becomes 40 because 20 <
        // 40, so centerX is 0; top stays 200, so centerY is 160. The result is {0, 160, 80, 80}.
        int left = patchX < scaledRadius ? (int) scaledRadius : patchX;
        int centerX = (int) (left - scaledRadius);
        int top = patchY < scaledRadius2 ? (int) scaledRadius2 : patchY;
        int centerY = (int) (top - scaledRadius2);
        int width = (int) (radius * 2.0f * widthRatio);
        int height = (int) (radius * 2.0f * heightRatio);
        // The divisions by 1.0f leave the values unchanged, and paddedX minus half the width gives
        // centerX again, so the returned x and y are the square's top-left corner.
        int paddedWidth = (int) (width / 1.0f);
        int paddedHeight = (int) (height / 1.0f);
        int paddedX = (int) ((centerX + width / 2) / 1.0f);
        int paddedY = (int) ((centerY + height / 2) / 1.0f);
        return new int[]{Math.max(paddedX - paddedWidth / 2, 0), Math.max(paddedY - paddedHeight / 2, 0), paddedWidth, paddedHeight};
    }

    public Bitmap getPatchBitmap(RoundPatchInfo.PatchPoint patchPoint, Bitmap bitmap) {
        try {
            // When either bitmap is missing or recycled, nothing is drawn and patchSource comes
            // back unchanged.
            if (BitmapUtil.isBitmapValid(this.sourceCopy) && BitmapUtil.isBitmapValid(this.patchSource)) {
                // patchSource is reset to a copy of sourceCopy, which is the image with all
                // earlier patches applied.
                this.patchSource.eraseColor(0);
                workCanvas.drawBitmap(sourceCopy, 0, 0, strokePaint);
                int[] fromRect = computePatchRect(patchPoint, patchPoint.fromPoint, bitmap);
                Bitmap fromSharpBmp = Bitmap.createBitmap(sourceCopy, fromRect[0], fromRect[1], fromRect[2], fromRect[3]);
                int[] toRect = computePatchRect(patchPoint, patchPoint.toPoint, bitmap);
                // The target crop grows by 10% of its width on every side when that margin fits
                // inside the frame; for example, an 80-pixel square becomes 96 pixels with padding
                // 8. expanded records which case was taken.
                int padding = (int) (toRect[2] * 0.1f);
                boolean expanded = false;
                Bitmap toSharpBmp;
                if (toRect[0] - padding > 0 && toRect[0] + toRect[2] + padding < patchSource.getWidth() && toRect[1] - padding > 0 && toRect[1] + toRect[3] + padding < patchSource.getHeight()) {
                    expanded = true;
                    toSharpBmp = Bitmap.createBitmap(sourceCopy, toRect[0] - padding, toRect[1] - padding, toRect[2] + padding * 2, toRect[3] + padding * 2);
                } else {
                    toSharpBmp = Bitmap.createBitmap(sourceCopy, toRect[0], toRect[1], toRect[2], toRect[3]);
                }
                Mat nativeObjAddr = new Mat();
                FaceMorph.seamlessClone(toSharpBmp, fromSharpBmp, nativeObjAddr.getNativeObjAddr());
                Bitmap seamlessBmp = Bitmap.createBitmap(nativeObjAddr.width(), nativeObjAddr.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(nativeObjAddr, seamlessBmp);
                // If the clone comes back at another size, it is scaled to the source square's
                // width, plus the padding when the target was expanded.
                if (seamlessBmp.getWidth() != toSharpBmp.getWidth()) {
                    double sw = expanded ? fromSharpBmp.getWidth() + padding * 2 : fromSharpBmp.getWidth();
                    seamlessBmp = BitmapUtil.scaleBitmapTo(seamlessBmp, sw, sw);
                }
                // From here on, padding is the offset of patchResult inside the frame, so it must
                // be 0 when the crop was not expanded.
                if (!expanded) {
                    padding = 0;
                }
                this.patchResult = Bitmap.createBitmap(toRect[2] + padding * 2, toRect[3] + padding * 2, Bitmap.Config.ARGB_8888);
                patchResult.eraseColor(0);
                this.maskCanvas.setBitmap(this.patchResult);
                this.fillPaint.setXfermode(null);
                this.fillPaint.setMaskFilter(null);
                this.fillPaint.setAlpha(255);
                // The blurred circle becomes the mask, and drawing the clone with SRC_IN keeps the
                // clone only where that mask is opaque.
                Bitmap blurCircle = makeBlurCircle(patchPoint.blur, toSharpBmp.getWidth(), padding, patchPoint.radius);
                this.maskCanvas.drawBitmap(blurCircle, 0.0f, 0.0f, null);
                this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                this.fillPaint.setMaskFilter(null);
                // The paint alpha is 155 plus 100 times the patch alpha; for example, 0.5 gives
                // 205.
                this.fillPaint.setAlpha((int) (patchPoint.alpha * 100.0f) + 155);
                this.maskCanvas.drawBitmap(seamlessBmp, 0.0f, 0.0f, this.fillPaint);
                int[] toRect2 = computePatchRect(patchPoint, patchPoint.toPoint, bitmap);
                this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                // patchResult is placed so that its padding lies around the target square.
                this.workCanvas.drawBitmap(this.patchResult, toRect2[0] - padding, toRect2[1] - padding, null);
                BitmapUtil.recycleBitmap(fromSharpBmp);
                BitmapUtil.recycleBitmap(seamlessBmp);
                BitmapUtil.recycleBitmap(toSharpBmp);
            }
        } catch (Exception e) {
            // Any failure in cropping or cloning is logged, and the method still returns
            // patchSource.
            Log.e("getPatchBitmap", e.getMessage());
        }
        return patchSource;
    }

    public final void initPaints() {
        if (this.patchRenderer == null) {
            this.patchRenderer = new ShowFilter();
        }
        this.textureManager = GlResources.getTextureManager();
        // strokePaint is the paint used to draw sourceCopy into patchSource, and getPatchBitmap
        // sets fillPaint's transfer mode again before each draw.
        this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setFilterBitmap(true);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setStrokeWidth(3.0f);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void requestRefresh() {
        // Dropping resultTexture makes the next process call rebuild from the current frame.
        postToWorker(this::releaseResult);
    }

    /**
     * Draws a circle of radius size/2 minus margin into a size-by-size bitmap, blurred by 0.13
     * times radius times amount; for example, radius 20 and amount 1 give 2.6. The 0.001 floor
     * keeps the blur radius positive, which BlurMaskFilter requires.
     */
    public final Bitmap makeBlurCircle(float amount, int size, float margin, float radius) {
        float blurRadius = Math.max(radius * amount * 0.13f, 0.001f);
        Paint paint = new Paint();
        paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        Bitmap mask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        float center = (float) size / 2.0f;
        maskCanvas.drawCircle(center, center, center - margin, paint);
        return mask;
    }

    public final void releaseResult() {
        if (this.resultTexture != null) {
            this.resultTexture.release();
            this.resultTexture = null;
        }
    }

    private void applyRoundIndex(int index) {
        initPaints();
        this.roundIndex = index;
    }

    public void setRoundIndex(int index) {
        postToGlThread(() -> applyRoundIndex(index));
    }

    public void setPendingPatch(boolean state, RoundPatchInfo.PatchPoint patch) {
        // Takes effect at once, not through a post. Because process builds only when resultTexture
        // is null, the change shows only after releaseResult runs, for example via requestRefresh.
        // A null patch keeps tempPatch's previous values.
        this.hasPendingPatch = state;
        if (patch != null) {
            this.tempPatch.updatePatch(patch);
        }
    }

    public void buildPatchResult(GlTexture texture, List<RoundPatchInfo.PatchPoint> cachedPatches) {
        // sourceBitmap is used only for its size in computePatchRect, and all pixel work reads
        // from sourceCopy.
        Bitmap sourceBitmap = texture.toBitmap();
        BitmapUtil.recycleBitmap(this.sourceCopy);
        this.sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        ArrayList<RoundPatchInfo.PatchPoint> allPatches = new ArrayList<>(cachedPatches);
        if (this.hasPendingPatch) {
            allPatches.add(this.tempPatch);
        }
        // Patches apply in list order with the pending one last, each on top of the previous
        // result.
        for (RoundPatchInfo.PatchPoint patch : allPatches) {
            Bitmap resultBitmap = getPatchBitmap(patch, sourceBitmap);
            BitmapUtil.recycleBitmap(this.sourceCopy);
            this.sourceCopy = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        releaseResult();
        // Once the pixels are uploaded into the texture, sourceCopy is recycled.
        this.resultTexture = GlTexture.fromTextureId(GlUtil.loadTexture(sourceCopy), sourceCopy.getWidth(), sourceCopy.getHeight());
        BitmapUtil.recycleBitmap(this.sourceCopy);
    }
}
