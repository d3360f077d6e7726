/*
 * Hosts one editable photo slot of a template: a placeholder flag view, an ImageView drawn through
 * a matrix, a border, a cancel button, a replace label and two centre guide lines, all stacked in
 * this FrameLayout. initTemplate must run first, since it builds every child and then loads the
 * element's image either in the background (loadElement) or on the calling thread
 * (applyElementImage). Decoding goes through BitmapUtil, and bitmap swaps and matrix changes are
 * posted back with ThreadUtils.runOnMain. The touch listener turns drags, pinches and twists into
 * changes to tempMatrix and copies that matrix into mediaElement.imagePos, which every load path
 * reads to restore placement. EditListener hears clicks, moves, before/after snapshots, resets and
 * visibility changes.
 */
package com.weltetec.xt.view.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.FileUtils;
import app.util.Logger;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util2.StorageDirs;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.template.MediaElement;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.TemplateUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageEditView extends FrameLayout {
    /**
     * Cleared by fitImageToCenter and read only when a quick second tap ends a single-finger
     * touch.
     */
    public boolean fitMode = true;
    public final Context context;
    /**
     * Pixel size of the decoded bitmap, written by each decode path; fitImageToCenter and the
     * pinch limits divide by these values, so they stay zero until an image has loaded.
     */
    public int imageWidth;
    public int imageHeight;
    /**
     * Slot size handed to initTemplate; the child views take their layout params from it, so it
     * must be set before any create* method runs.
     */
    public int viewWidth;
    public int viewHeight;
    public ImageView imageView;
    public View borderView;
    public AddFlagView flagView;
    public ImageView cancelButton;
    public TextView replaceText;
    public View verticalGuide;
    public View horizontalGuide;
    /**
     * Passed to AddFlagView.setFlagPosition in createFlagView; only the Point constructor sets it,
     * and it does so before initTemplate can run.
     */
    public Point flagPosition;
    /**
     * Working matrix that gestures change and push onto the image view; fitImageToCenter and
     * applyMatrix reset it, so later gestures continue from whatever placement they set.
     */
    public Matrix tempMatrix = new Matrix();

    public Matrix getTempMatrix() {
        return tempMatrix;
    }

    /**
     * Built by showBitmapScaled and loadDirectBitmap to carry a saved placement over to a bitmap
     * and view of another size.
     */
    public Matrix exportMatrix = new Matrix();
    public EditListener editListener;
    /**
     * Two-element scratch points reused by mapPoints: imageCenter at touch down and guideCenter on
     * each drag step.
     */
    public float[] imageCenter = new float[2];
    public float[] guideCenter = new float[2];
    /**
     * Stored by initTemplate and handed on to applyMatrix by the load paths.
     */
    public boolean keepAspect = true;

    public Bitmap getImageViewBitmap() {
        return bitmap;
    }

    public Bitmap bitmap;

    public boolean isImageLoaded() {
        return hasImage;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public ImageEditView(Context context) {
        this(context, null, 0);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * flagPosition is assigned after the delegated constructor returns, which is still early
     * enough because the flag view is only created later in initTemplate.
     */
    public ImageEditView(Context context, Point point) {
        this(context, null, 0);
        flagPosition = point;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    /**
     * Child views are not created here; until initTemplate runs, imageView, borderView, flagView
     * and the controls are all null.
     */
    public ImageEditView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
    }

    /**
     * editing means the border and controls are shown; lockedGesture turns off pinch and cancel;
     * interceptTouch makes dispatchTouchEvent drop events; touchBlocked is set by a quick second
     * tap and read by the delayed click; busy blocks onImageClicked while a load is in progress;
     * pressed marks a touch that began in click-only mode.
     */
    public boolean editing = false;
    public boolean lockedGesture = false;
    public boolean interceptTouch = true;
    public volatile boolean touchBlocked;
    public boolean busy = false;
    public boolean pressed;

    public MediaElement getMediaElement() {
        return mediaElement;
    }

    /**
     * Only the element changes here; the image view keeps its old background until a load path
     * calls setBackgroundColor with the element's colour again.
     */
    public void setCurBackGroupColor(int color) {
        if (mediaElement != null) {
            mediaElement.backgroupColor = color;
        }
    }

    /**
     * Order matters: flag, border and controls are created before ensureImageView, because
     * ensureImageView lifts the border and controls above the image it adds, and layoutControls
     * reads viewWidth and viewHeight. With loadImageEnabled the decode runs in the background and
     * busy is cleared later by applyElementState or loadElementImage; without it,
     * applyElementImage decodes on this thread and clears busy before returning.
     */
    public void initTemplate(int viewWidth, int viewHeight, float templateAngle, MediaElement mediaElement, boolean showExtra, boolean directLoad, boolean keepAspect, boolean loadImageEnabled, final Consumer<Boolean> loadDone) {
        busy = true;
        this.mediaElement = mediaElement;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.templateAngle = templateAngle;
        // Pivot at the middle so the template angle turns the slot around its centre rather than
        // its top-left corner.
        this.setPivotX(viewWidth / 2f);
        this.setPivotY(viewHeight / 2f);
        this.setRotation(templateAngle);
        this.showExtra = showExtra;
        this.directLoad = directLoad;
        this.keepAspect = keepAspect;
        createFlagView();
        createBorderView();
        createControls();
        layoutControls();
        ensureImageView();
        if (loadImageEnabled) {
            loadElement(mediaElement, loadDone);
        } else {
            applyElementImage(mediaElement);
        }
        // interceptTouch is set from hasImage as it stands now; on the background path the decode
        // may not have finished, so it can still be false here.
        setControlsVisible(false);
        setOnClickListener(this::onImageClicked);
    }

    public void release() {
        recycleBitmap();
    }

    /**
     * The field is nulled only when this call recycles it; a bitmap that was already recycled
     * stays referenced.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public String getVideoPath() {
        return mediaElement.videoPath;
    }

    public String getImageSrcPath() {
        return mediaElement.srcImage;
    }

    public String getImageUsePath() {
        return mediaElement.useImage;
    }

    public void setMediaElement(MediaElement e) {
        this.mediaElement = e;
    }

    /**
     * The border is visible exactly when setControlsVisible last set editing to true.
     */
    public boolean isBorderShown() {
        return this.borderView.getVisibility() == View.VISIBLE;
    }

    /**
     * initTemplate stores the caller's object itself, so the gesture and load writes to imagePos,
     * srcImage, useImage, editW, editH, viewW and viewH show up in the caller's element;
     * applyTemplateElement copies into it instead of replacing it.
     */
    public MediaElement mediaElement;
    public float templateAngle;
    public int imageCount;
    public boolean showExtra;
    public boolean hasImage;
    public boolean directLoad;
    public long lastClickTime;
    /**
     * Scratch array for Matrix.getValues, used to read the current rotation.
     */
    public float[] matrixValues = new float[9];
    /**
     * Positions of pointer 0 (lastX, lastY) and pointer 1 (lastX2, lastY2) from the previous
     * event, used to compute per-move deltas.
     */
    public float lastX;
    public float lastY;
    public float lastX2;
    public float lastY2;
    /**
     * Offset of the mapped image centre from the view centre at touch down, filled by
     * updateImageOffset; snapGuides compares the drag distance with it.
     */
    public float offsetX;
    public float offsetY;
    public boolean multiTouch;
    /**
     * Gesture rotation in degrees; seeded from the matrix when a second finger lands and then
     * accumulated on each move to decide whether to snap to a multiple of 90.
     */
    public float rotation = 0;
    public float activePointerId;
    public float touchDownX;
    public float touchDownY;

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    public boolean reserved = false;

    /**
     * Runs on a background thread: decodes with loadBitmapPair, then hands the result to
     * applyElement on the main thread, where the view is updated.
     */
    private void loadElementAsync(String srcImage, String useImage, MediaElement mediaElement, Consumer<Boolean> loadDone) {
        boolean ok = loadBitmapPair(srcImage, useImage);
        ThreadUtils.runOnMain(() -> applyElement(ok, mediaElement, loadDone));
    }

    /**
     * Reused copies passed to onElementChanged: downElement is captured at ACTION_DOWN and
     * snapshotElement when the gesture ends, and both objects are overwritten by the next gesture.
     */
    public MediaElement downElement = new MediaElement();
    public MediaElement snapshotElement = new MediaElement();

    /**
     * The paths are read now, on the calling thread, and the decode and placement continue in
     * loadElementImage on a background thread.
     */
    public final void loadElement(MediaElement mediaElement, final Consumer<Boolean> loadDone) {
        String srcImage = mediaElement.srcImage;
        String useImage = mediaElement.useImage;
        ThreadUtils.runInBackground(() -> loadElementImage(useImage, srcImage, mediaElement, loadDone));
    }

    /**
     * Handles three cases: an empty useImage clears the slot; a useImage different from the
     * current one triggers a background decode; the same useImage only reapplies the saved
     * placement and colour. The incoming element is copied into this.mediaElement in every case,
     * so the caller's object is never kept. loadDone must be non-null, since each branch calls it.
     */
    public void applyTemplateElement(MediaElement mediaElement, final Consumer<Boolean> loadDone) {
        if (mediaElement == null) {
            return;
        }

        ensureImageView();
        if (TextUtils.isEmpty(mediaElement.useImage)) {
            if (imageView != null) {
                imageView.setImageBitmap(null);
                flagView.setVisibility(VISIBLE);

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
                imageView.setVisibility(INVISIBLE);
                imageView.setImageMatrix(null);
            }
            hasImage = false;
            setControlsVisible(false);
            this.mediaElement.copyElement(mediaElement);
            loadDone.accept(true);

        } else if (!TextUtils.equals(this.mediaElement.useImage, mediaElement.useImage)) {
            // The comparison runs before the copy; only a path change costs a decode, and the
            // incoming element, not the copy, is handed to applyElement for its imagePos.
            this.mediaElement.copyElement(mediaElement);
            String srcPath = mediaElement.srcImage;
            String useImage = mediaElement.useImage;
            imageView.setBackgroundColor(mediaElement.backgroupColor);
            ThreadUtils.runInBackground(() -> loadElementAsync(srcPath, useImage, mediaElement, loadDone));

        } else {
            this.mediaElement.copyElement(mediaElement);
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundColor(mediaElement.backgroupColor);
            // If the file is gone, the placement is left as it was, yet loadDone still receives
            // true.
            if (!TextUtils.isEmpty(mediaElement.useImage) && FileUtils.exists(mediaElement.useImage)) {
                // isIdentity is true only for an all-zero array, which marks a placement that was
                // never saved, so the image is fitted to the centre instead of using a matrix.
                if (isIdentity(mediaElement.imagePos)) {
                    fitImageToCenter();
                } else {
                    applyMatrix(mediaElement.imagePos, keepAspect);
                }
            }
            loadDone.accept(true);

        }
    }

    /**
     * hasImage is raised before the decode starts; showLoadedImage clears it again if loading
     * fails.
     */
    public void setImageSources(String srcPath, String useImage, boolean initialLayout, boolean scaleByAspect, final Consumer<Boolean> imageLoaded) {
        ensureImageView();
        hasImage = true;

        ThreadUtils.runInBackground(() -> exportWork(useImage, srcPath, scaleByAspect, initialLayout, imageLoaded));
    }

    /**
     * Shows the image view and maps the given bitmap with the saved placement through
     * showBitmapScaled.
     */
    private void setImage(Bitmap bitmap) {
        imageView.setVisibility(View.VISIBLE);
        showBitmapScaled(bitmap);
    }

    /**
     * Runs on a background thread and waits on loadImageBlocking. When the source and use paths
     * are the same and BitmapUtil reports the file smaller than 5000 by 5000, the decoded bitmap
     * is written to a new file in the images directory and decoded again from there, so useImage
     * then points to that copy while srcImage keeps the original. If the write fails, the original
     * path is kept.
     */
    private void exportWork(String useImage, String srcPath, boolean scaleByAspect, boolean initialLayout, final Consumer<Boolean> imageLoaded) {
        boolean ok = loadImageBlocking(useImage, srcPath, scaleByAspect);
        String maxBitmapPath = useImage;
        if (ok && srcPath.equals(useImage) && BitmapUtil.isImageSmallerThan(5000, 5000, srcPath)) {

            //更新路径，使用新的bitmap
            boolean hasAlpha = bitmap.hasAlpha();
            // The file name carries the current time in milliseconds; a bitmap with alpha gets a
            // png name so transparency survives, otherwise jpg.
            maxBitmapPath = StorageDirs.getInstance().getImagesDir() + "works_" + System.currentTimeMillis() + ".jpg";
            if (hasAlpha) {
                maxBitmapPath = StorageDirs.getInstance().getImagesDir() + "works_" + System.currentTimeMillis() + ".png";
            }

            boolean keep;
            keep = FileUtils.saveBitmap(bitmap, maxBitmapPath);
            // A second blocking decode from the new file, which replaces this.bitmap and recycles
            // the first one through finishBitmapLoad.
            if (keep) {
                //使用新的图片路径刷新
                ok = loadImageBlocking(maxBitmapPath, srcPath, scaleByAspect);
            } else {
                maxBitmapPath = useImage;
            }
        }
        boolean finalOk = ok;
        String finalMaxBitmapPath = maxBitmapPath;
        // The view changes and the callback are posted to the main thread because this method runs
        // in the background.
        ThreadUtils.runOnMain(() -> {
            if (scaleByAspect) {
                fitImageToCenter();
            }
            showLoadedImage(finalOk, srcPath, finalMaxBitmapPath, initialLayout, scaleByAspect, imageLoaded);
        });
    }


    /**
     * On success it records both paths in the element, fits the image unless this is the initial
     * layout (or when the placement is still all zero), and lifts the overlays back above the
     * image. On failure it drops the image view, and ensureImageView builds a new one on the next
     * load.
     */
    private void showLoadedImage(boolean ok, String srcPath, String finalMaxBitmapPath, boolean initialLayout, boolean scaleByAspect, final Consumer<Boolean> imageLoaded) {
        if (ok) {
            imageView.setVisibility(View.VISIBLE);
            hasImage = true;
            mediaElement.srcImage = srcPath;
            mediaElement.useImage = finalMaxBitmapPath;
            if (!initialLayout && (scaleByAspect || isIdentity(mediaElement.imagePos))) {
                fitImageToCenter();
            }

            bringChildToFront(borderView);
            bringChildToFront(cancelButton);
            bringChildToFront(replaceText);
            bringChildToFront(verticalGuide);
            bringChildToFront(horizontalGuide);
            if (imageLoaded != null) {
                imageLoaded.accept(true);
            }
        } else {
            hasImage = false;
            if (imageView != null) {
                removeView(imageView);
                imageView = null;
            }
            if (imageLoaded != null) {
                imageLoaded.accept(false);
            }
        }
    }

    /**
     * Blocks the calling thread for up to 30 seconds. On success decodeBitmapAsync counts the
     * latch down from a main-thread post, so calling this on the main thread would wait out the
     * full timeout and return false. After a timeout or an interrupt it returns whatever the flag
     * holds at that moment.
     */
    public final boolean loadImageBlocking(String useImage, String srcPath, boolean scaleByAspect) {
        AtomicBoolean ok = new AtomicBoolean(false);
        CountDownLatch imageLoad = new CountDownLatch(1);

        ThreadUtils.runInBackground(() -> decodeBitmapAsync(useImage, srcPath, ok, imageLoad, scaleByAspect));
        try {
            imageLoad.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ok.get();
    }


    /**
     * The new bitmap is set on the view before the old one is recycled, so the view never draws a
     * recycled bitmap; passing the current bitmap again does nothing.
     */
    private void refreshBitmap(Bitmap bitmap) {

        Bitmap oldBitmap = this.bitmap;
        if (oldBitmap != bitmap) {
            this.bitmap = bitmap;
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                this.flagView.setVisibility(INVISIBLE);
            }
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }

    /**
     * An image view that already exists only gets its scale type reset. A new one fills the slot,
     * draws through a matrix, carries the gesture listener and stays invisible until a load
     * succeeds. addView places it on top, so the cancel button, replace label and border are
     * lifted back above it.
     */
    public final void ensureImageView() {
        if (imageView != null) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            return;
        }

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(mediaElement.backgroupColor);
        imageView.setClickable(true);
        imageView.setOnTouchListener(touchListener);
        imageView.setVisibility(INVISIBLE);

        addView(imageView);
        bringChildToFront(cancelButton);
        bringChildToFront(replaceText);
        bringChildToFront(borderView);
    }

    /**
     * Returns the slot to its empty state: it drops and recycles the bitmap, clears the element
     * through deleteReset, shows the placeholder, hides the controls (which also sets
     * interceptTouch to false) and tells the listener.
     */
    public void resetImage() {
        hasImage = false;
        if (imageView != null) {
            imageView.setImageBitmap(null);
            flagView.setVisibility(VISIBLE);

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
            imageView.setVisibility(INVISIBLE);
            imageView.setImageMatrix(null);
        }

        this.mediaElement.deleteReset();
        flagView.setVisibility(VISIBLE);
        setControlsVisible(false);
        if (editListener != null) {
            editListener.onReset(this);
        }
    }

    /**
     * Same as initTemplate with keepAspect on, no image loading and no callback, so only
     * applyElementImage places the image.
     */
    public void setTemplate(int viewWidth, int viewHeight, float templateAngle, MediaElement mediaElement, boolean showExtra, boolean directLoad) {
        initTemplate(viewWidth, viewHeight, templateAngle, mediaElement, showExtra, directLoad, true, false, null);
    }

    /**
     * When interceptTouch is set (an image is present and the controls are hidden), returning
     * false without dispatching means neither the children nor this view's click listener see the
     * touch, and the parent handles it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //如果当前view不是可编辑状态，touch事件由父类处理
        if (interceptTouch) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Scratch points for measuring the current scale: (0,0) and (viewWidth,0) are mapped through
     * tempMatrix, and their distance divided by viewWidth gives the uniform scale, whatever the
     * rotation.
     */
    public final float[] originPoint = new float[]{0f, 0f};
    public final float[] axisPoint = new float[]{0f, 0f};

    /**
     * Two modes share this listener. If the listener is missing or reports the slot as not
     * editable, or a press already started in that mode, touches only produce clicks. Otherwise
     * touches move, scale and rotate the image through tempMatrix.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final float x = event.getX();
            final float y = event.getY();
            boolean mainPriority = editListener != null && editListener.isEditable();
            // Once pressed is true the whole touch stays in click-only mode until UP or CANCEL,
            // even if editability changes mid-touch.
            if (!mainPriority || pressed) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    dragged = false;
                    pressed = true;
                    if (editListener != null) {
                        editListener.onTouchDown(ImageEditView.this, event);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Movement beyond 30 pixels on either axis from the down point makes the touch
                    // a drag rather than a click.
                    if (Math.abs(x - touchDownX) > 30 || Math.abs(y - touchDownY) > 30) {
                        dragged = true;
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    long time = System.currentTimeMillis();
                    // onTouchDown is sent on DOWN and again on UP when more than 250 ms have
                    // passed since the last UP and the finger did not drag.
                    if (time - lastClickTime > 250 && !dragged) {
                        if (editListener != null) {
                            editListener.onTouchDown(ImageEditView.this, event);
                        }
                    }
                    lastClickTime = time;
                    pressed = false;
                }
                return true;
            }


            // Start of an edit gesture: the flags are reset, the centre offset for guide snapping
            // is measured and the element is copied as the before state.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
                dragged = false;
                touchBlocked = false;
                multiTouch = false;
                updateImageOffset();
                downElement.copyElement(mediaElement);
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // Pointer index 1 is the second finger. The rotation is seeded from the matrix:
                // for a matrix rotated by 30 degrees, value 0 is cos 30 ≈ 0.866 and value 1 is
                // -sin 30 = -0.5, so -atan2(-0.5, 0.866) times 180/π gives 30.
                lastX2 = event.getX(1);
                lastY2 = event.getY(1);
                tempMatrix.getValues(matrixValues);
                rotation = Math.round(-Math.atan2(matrixValues[1], matrixValues[0]) * 57.29577951308232);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // A two-finger move pans by how far the midpoint moved, then scales and rotates
                // around the new midpoint; lockedGesture turns this branch off.
                if (event.getPointerCount() > 1 && !lockedGesture) {
                    multiTouch = true;

                    final float x2 = event.getX(1);
                    final float y2 = event.getY(1);
                    float mpx1 = (lastX + lastX2) / 2f;
                    float mpy1 = (lastY + lastY2) / 2f;
                    float mpx2 = (x + x2) / 2f;
                    float mpy2 = (y + y2) / 2f;
                    float oldDist = distance(lastX, lastY, lastX2, lastY2);
                    float newDist = distance(x, y, x2, y2);
                    tempMatrix.postTranslate((mpx2 - mpx1), (mpy2 - mpy1));


                    //缩放阈值
                    originPoint[0] = 0;
                    originPoint[1] = 0;
                    axisPoint[0] = viewWidth;
                    axisPoint[1] = 0;

                    tempMatrix.mapPoints(originPoint);
                    tempMatrix.mapPoints(axisPoint);

                    // Dividing the total scale limits by the current scale sd turns them into
                    // limits for this step. Example: view 600x600 and image 1200x1200 give a total
                    // range of 0.083 to 3; at sd 1.5 the step range is 0.056 to 2, so a pinch
                    // ratio of 2.5 becomes 2 and the total scale stops at 3.
                    float sd = GeometryUtil.distance(originPoint[0], originPoint[1], axisPoint[0], axisPoint[1]);
                    sd = sd / viewWidth;

                    float min = Math.max(viewWidth / 6f / imageWidth, viewHeight / 6f / imageHeight);
                    float max = Math.min(viewWidth * 6f / imageWidth, viewHeight * 6f / imageHeight);

                    min = min / sd;
                    max = max / sd;

                    float scale = Math.max(min, Math.min(newDist / oldDist, max));


                    tempMatrix.postScale(scale, scale, mpx2, mpy2);

                    // angleOf gives the direction of each finger pair; their difference is how far
                    // the fingers turned during this move.
                    float oldAngle = angleOf(lastX, lastY, lastX2, lastY2);
                    float newAngle = angleOf(x, y, x2, y2);
                    float angleDiff = newAngle - oldAngle;

                    // cur is the matrix's current angle in whole degrees, read the same way as at
                    // POINTER_DOWN.
                    tempMatrix.getValues(matrixValues);
                    float cur = Math.round(-Math.atan2(matrixValues[1], matrixValues[0]) * 57.29577951308232);
                    rotation += angleDiff;
                    // mod is how far the accumulated rotation lies from the nearest multiple of 90
                    // degrees: 86 gives min(86, 4) = 4.
                    float mod = Math.min(Math.abs(rotation) % 90f, 90f - Math.abs(rotation) % 90f);
                    float finalRotation;
                    // snap to the nearest multiple of 90 degrees when close to it
                    if (mod <= 8f) {
                        // Within 8 degrees the image is turned to the multiple of 90 nearest cur
                        // instead of by angleDiff. Example: cur 85 gives rest 85 and d 5, so the
                        // result is 90; cur -84 gives rest -84 and d -6, so the result is -90; cur
                        // -3 gives rest -3, so the result is 0. Because rotation keeps
                        // accumulating while the image is held, the fingers must turn more than 8
                        // degrees past the multiple to free it.
                        if (cur >= 0f) {
                            float rest = cur % 90;
                            float d = 90 - rest;
                            if (rest > d) {
                                finalRotation = cur + d;
                            } else {
                                finalRotation = cur - rest;
                            }
                        } else {
                            float rest = cur % 90;
                            float d = -90 - rest;
                            if (rest > d) {
                                finalRotation = cur - rest;
                            } else {
                                finalRotation = cur + d;
                            }
                        }
                    } else {
                        finalRotation = cur + angleDiff;
                    }

                    // Only the change from the current angle is applied, both to the matrix and to
                    // the element's rotation, so the two stay in step.
                    float subtractRotation = finalRotation - cur;
                    if (mediaElement != null) {
                        mediaElement.rotation += subtractRotation;
                    }
                    tempMatrix.postRotate(subtractRotation, mpx2, mpy2);
                    imageView.setImageMatrix(tempMatrix);
                    imageView.invalidate();

                    // Only the second pointer's position is stored here; pointer 0's position is
                    // stored at the end of every event.
                    lastX2 = x2;
                    lastY2 = y2;


                    if (editListener != null && hasImage) {
                        editListener.onMoved();
                    }
                } else if (event.getPointerId(0) == activePointerId) {
                    // A one-finger move counts only when pointer 0 has the same id as on the
                    // previous event; after a finger change, the first move only records the new
                    // position.
                    if (Math.abs(x - touchDownX) > 30 || Math.abs(y - touchDownY) > 30) {
                        dragged = true;
                    }
                    if (editListener != null && hasImage) {
                        editListener.onMoved();
                    }

                    if (bitmap != null) {

                        // The bitmap centre is mapped before this move's translation, so
                        // snapGuides aligns using the centre from before this step.
                        guideCenter[0] = bitmap.getWidth() / 2f;
                        guideCenter[1] = bitmap.getHeight() / 2f;

                        tempMatrix.mapPoints(guideCenter);
                        tempMatrix.postTranslate(x - lastX, y - lastY);
                        snapGuides(event);
                        imageView.setImageMatrix(tempMatrix);
                        imageView.invalidate();
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The final matrix is saved into the element before the listener is notified, so
                // snapshotElement holds the new placement.
                imageView.getImageMatrix().getValues(mediaElement.imagePos);

                if (!multiTouch) {
                    // A tap that comes more than 250 ms after the previous one is reported 250 ms
                    // later through notifyClickIfAllowed, and a second tap within that time blocks
                    // it. A drag reports the before and after states at once. A quick second tap
                    // blocks the pending click, refits the image to the centre and reports the
                    // change.
                    long time = System.currentTimeMillis();
                    if (time - lastClickTime > 250) {
                        if (!dragged && editListener != null) {
                            ThreadUtils.runOnMainDelayed(() -> notifyClickIfAllowed(event), 250L);
                        } else {
                            if (editListener != null) {
                                snapshotElement.copyElement(mediaElement);
                                editListener.onElementChanged(downElement, snapshotElement);
                            }
                        }
                    } else {
                        touchBlocked = true;
                        if (fitMode) {
                            fitImageToCenter();
                        } else {
                            fitImageToCenter();
                        }
                        if (editListener != null) {
                            snapshotElement.copyElement(mediaElement);
                            editListener.onElementChanged(downElement, snapshotElement);
                        }
                    }
                    lastClickTime = time;
                } else {
                    // A gesture that used two fingers always ends with a before/after report.
                    if (editListener != null) {
                        snapshotElement.copyElement(mediaElement);
                        editListener.onElementChanged(downElement, snapshotElement);
                    }
                }

                horizontalGuide.setVisibility(INVISIBLE);
                verticalGuide.setVisibility(INVISIBLE);
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch hides the guides without saving an element change, though the
                // matrix is still copied into imagePos below.
                horizontalGuide.setVisibility(INVISIBLE);
                verticalGuide.setVisibility(INVISIBLE);
            }

            // Every event in edit mode stores pointer 0's position and id and copies the displayed
            // matrix into imagePos, so the element follows the image even mid-gesture.
            lastX = x;
            lastY = y;
            activePointerId = event.getPointerId(0);

            imageView.getImageMatrix().getValues(mediaElement.imagePos);
            return true;
        }
    };

    public final float[] modelMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public final float[] textureMatrix = new float[16];
    public final float[] rotateMatrix = new float[16];
    public final float[] scaleMatrix = new float[16];

    /**
     * Runs 250 ms after a tap ends; a second tap ending within that time sets touchBlocked, so the
     * pending click is dropped.
     */
    private void notifyClickIfAllowed(MotionEvent event) {
        if (touchBlocked) {
            return;
        }
        editListener.onTouchDown(ImageEditView.this, event);
    }

    public boolean dragged;

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public float getTemplateAngle() {
        return templateAngle;
    }

    /**
     * Straight-line distance between the two points.
     */
    public final float distance(float x, float y, float x2, float y2) {
        float x3 = x - x2;
        float y3 = y - y2;
        return (float) Math.sqrt(x3 * x3 + y3 * y3);
    }

    /**
     * Direction of the vector from the second point to the first, in degrees from -180 to 180.
     */
    public final float angleOf(float x, float y, float x2, float y2) {
        return (float) (Math.atan2(y - y2, x - x2) * 180 / Math.PI);
    }

    /**
     * True only when every entry equals 0f, which marks a placement that was never saved, not an
     * identity matrix. Float.compare counts -0f as different from 0f, so an array holding -0f
     * counts as placed.
     */
    public final boolean isIdentity(float[] temp) {
        for (float value : temp) {
            //浮点数不能直接用等于比较是否等于0
            if (Float.compare(value, 0f) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignored while gestures are locked; otherwise it clears the slot the same way resetImage
     * does.
     */
    private void onCancelClicked(View view) {
        if (lockedGesture) {
            return;
        }
        resetImage();
    }

    /**
     * dx is how far the finger moved left since touch down. When that is within 20 pixels of
     * offsetX, the drag has almost brought the image centre to the view's middle, so the matrix is
     * shifted by guideCenter's offset from the middle and the vertical guide appears. Example:
     * centre 50 px right of the middle at down, then a 45 px drag left gives |45 - 50| = 5, which
     * snaps. The y axis works the same way with the horizontal guide.
     */
    public final void snapGuides(MotionEvent event) {
        float dx = touchDownX - event.getX();
        if (Math.abs(dx - offsetX) < 20) {
            tempMatrix.postTranslate(-(guideCenter[0] - getWidth() / 2f), 0);
            verticalGuide.setVisibility(VISIBLE);
        } else {
            verticalGuide.setVisibility(INVISIBLE);
        }
        float dy = touchDownY - event.getY();
        if (Math.abs(dy - offsetY) < 20) {
            tempMatrix.postTranslate(0, -(guideCenter[1] - getHeight() / 2f));
            horizontalGuide.setVisibility(VISIBLE);
        } else {
            horizontalGuide.setVisibility(INVISIBLE);
        }
    }


    /**
     * Replaces tempMatrix with the saved nine values so that later gestures continue from this
     * placement.
     */
    public void applyMatrix(float[] matrix, boolean keepAspect) {
        if (imageView == null) {
            return;
        }

        tempMatrix.reset();
        tempMatrix.setValues(matrix);
        imageView.setImageMatrix(tempMatrix);
        imageView.invalidate();
    }

    /**
     * Scales the image on each axis to the rectangle TemplateUtil.fitCenteredRect returns for the
     * view size and the image's aspect ratio, moves it to that rectangle's corner, and saves the
     * result into imagePos. Example: if a 1200x900 image in a 600x800 slot gets a 600x450
     * rectangle at (0,175), both scales are 0.5.
     */
    public void fitImageToCenter() {
        fitMode = false;
        TemplateUtil.Rect dst = TemplateUtil.fitCenteredRect(viewWidth, viewHeight, (float) imageWidth / imageHeight);
        float widthRaito = dst.width / imageWidth;
        float heightRaito = dst.height / imageHeight;

        tempMatrix.reset();
        tempMatrix.postScale(widthRaito, heightRaito);

        float videoOffsetX = dst.x;
        float videoOffsetY = dst.y;
        tempMatrix.postTranslate(videoOffsetX, videoOffsetY);
        imageView.setImageMatrix(tempMatrix);
        imageView.invalidate();

        tempMatrix.getValues(mediaElement.imagePos);
    }

    /**
     * Runs on the main thread. The latch is counted down only after the bitmap and flag are set,
     * so the waiting thread sees the loaded state.
     */
    private void finishBitmapLoad(Bitmap bitmap, AtomicBoolean ok, CountDownLatch imageLoad) {
        if (this.bitmap != bitmap) {
            Bitmap old = this.bitmap;
            this.bitmap = bitmap;
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                flagView.setVisibility(INVISIBLE);
            }
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
        }
        hasImage = true;
        ok.set(true);
        imageLoad.countDown();
    }

    /**
     * Runs in the background. With five or more images in the template the decode is bounded to
     * 1200 by 1200; if useImage fails, srcPath is tried. The first-ever layout (viewW and viewH
     * both zero) rescales the saved placement through adjustScale before the element records the
     * new bitmap and view sizes. Each failure counts the latch down directly, while success posts
     * finishBitmapLoad.
     */
    private void decodeBitmapAsync(String useImage, String srcPath, AtomicBoolean ok, CountDownLatch imageLoad, boolean scaleByAspect) {
        Bitmap bitmap;
        if (imageCount >= 5) {
            bitmap = BitmapUtil.decodeFileScaled(useImage, 1200, 1200);
        } else {
            bitmap = BitmapUtil.decodeScaledBitmap(useImage);
        }
        if (bitmap == null) {
            if (imageCount >= 5) {
                bitmap = BitmapUtil.decodeFileScaled(srcPath, 1200, 1200);
            } else {
                bitmap = BitmapUtil.decodeScaledBitmap(srcPath);
            }
        }
        if (bitmap == null) {
            Log.e("===============", "run: bitmap == null");

            // Posting through cancelButton runs the message on the main thread after 300 ms.
            cancelButton.postDelayed(() -> Logger.show("Some files are invalid."), 300L);
            ok.set(false);
            imageLoad.countDown();
            return;
        }

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        if (mediaElement.viewW == 0 && mediaElement.viewH == 0) {

            adjustScale(useImage, imageWidth, scaleByAspect);
        }
        mediaElement.editW = imageWidth;
        mediaElement.editH = imageHeight;
        mediaElement.viewW = viewWidth;
        mediaElement.viewH = viewHeight;

        if (imageView == null) {
            Log.e("===============", "run: imageView == null");

            ok.set(false);
            imageLoad.countDown();
            return;

        }
        Bitmap finalBitmap = bitmap;
        ThreadUtils.runOnMain(() -> finishBitmapLoad(finalBitmap, ok, imageLoad));
    }

    /**
     * Reads only the file's bounds, chooses a target width, and pre-scales imagePos by target
     * width over maxWidth. Example: a first layout (editW 0) of a 3000x2000 file in a 600x800 slot
     * has view ratio 0.75 below image ratio 1.5, so the target is (int)(800 × 1.5) = 1200; a
     * 1500-wide bitmap gives a factor of 0.8. An all-zero imagePos stays all zero, because scaling
     * a zero matrix yields zero.
     */
    public final void adjustScale(String useImage, int maxWidth, boolean scaleByAspect) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(useImage, options);
        int height = options.outHeight;
        int width = options.outWidth;

        int targetWidth;
        if (mediaElement.editH > 0 && mediaElement.editW > 0) {
            if (scaleByAspect) {
                targetWidth = width;
            } else {
                targetWidth = mediaElement.editW;
            }
        } else {
            if (width > viewWidth || height > viewHeight) {
                float widthRatio = (viewWidth) / (float) (viewHeight);
                float imageAspectRatio = width / (float) (height);
                if (widthRatio > imageAspectRatio) {
                    targetWidth = viewWidth;
                } else {
                    targetWidth = (int) (viewHeight * imageAspectRatio);
                }
            } else {
                targetWidth = width;
            }

        }
        float widthDelta = targetWidth / (float) (maxWidth);
        Matrix matrix = new Matrix();
        float[] imageEditMatrixValues = mediaElement.imagePos;
        matrix.setValues(imageEditMatrixValues);

        matrix.preScale(widthDelta, widthDelta);
        matrix.getValues(mediaElement.imagePos);
    }
    /**
     * Multiplies scale and translation on both axes by ve, which scales the current export
     * placement about the view's origin; skew entries are left as they are.
     */
    private void setExportScale(float ve) {

        if (imageView == null || ve <= 0) {
            return;
        }
        float[] matrixExportValues = new float[9];
        exportMatrix.getValues(matrixExportValues);
        matrixExportValues[Matrix.MSCALE_X] = matrixExportValues[Matrix.MSCALE_X] * ve;
        matrixExportValues[Matrix.MTRANS_X] = matrixExportValues[Matrix.MTRANS_X] * ve;
        matrixExportValues[Matrix.MSCALE_Y] = matrixExportValues[Matrix.MSCALE_Y] * ve;
        matrixExportValues[Matrix.MTRANS_Y] = matrixExportValues[Matrix.MTRANS_Y] * ve;
        exportMatrix.setValues(matrixExportValues);
        imageView.setImageMatrix(exportMatrix);
        imageView.invalidate();
    }
    /**
     * The paths are written into the element before the empty check, so an empty useImage still
     * replaces the stored paths. directLoad chooses between mapping through the saved placement
     * and a plain decode.
     */
    public final boolean loadImage(String srcPath, String useImage, boolean scaleByAspect) {
        imageView.setVisibility(View.VISIBLE);
        mediaElement.srcImage = srcPath;
        mediaElement.useImage = useImage;
        if (TextUtils.isEmpty(useImage)) {
            return false;
        }
        if (directLoad) {
            return loadDirectBitmap(useImage);
        } else {
            return loadBitmapFile(useImage, scaleByAspect);
        }
    }

    /**
     * Unlike the other decode paths it does not fall back to the source path. It sets the bitmap
     * on the view itself, so it runs on the thread that owns the view, as it does when reached
     * from applyElementImage.
     */
    public final boolean loadBitmapFile(String useImage, boolean scaleByAspect) {
        Bitmap bitmap;
        if (imageCount >= 5) {
            bitmap = BitmapUtil.decodeFileScaled(useImage, 1200, 1200);
        } else {
            bitmap = BitmapUtil.decodeScaledBitmap(useImage);
        }
        if (bitmap == null) {
            cancelButton.postDelayed(() -> Logger.show("Some files are invalid."), 300L);
            return false;
        }
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        if (mediaElement.viewW == 0 && mediaElement.viewH == 0) {

            adjustScale(useImage, imageWidth, scaleByAspect);
        }
        mediaElement.editW = imageWidth;
        mediaElement.editH = imageHeight;
        mediaElement.viewW = viewWidth;
        mediaElement.viewH = viewHeight;

        if (imageView == null) {
            return false;
        }
        if (this.bitmap != bitmap) {
            Bitmap old = this.bitmap;
            this.bitmap = bitmap;
            imageView.setImageBitmap(bitmap);
            this.flagView.setVisibility(INVISIBLE);
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
        }
        hasImage = true;
        if (scaleByAspect) {
            fitImageToCenter();
        }
        return true;
    }

    /**
     * Carries a placement saved for an editW-wide bitmap in a viewW-wide slot over to this source
     * and slot. The scale factor (viewWidth/viewW)·(editW/srcW) also scales the translation, and
     * multiplying by srcW/editW leaves the translation scaled by viewWidth/viewW alone. Example:
     * saved at editW 1200 and viewW 300, shown at 600 with a 2400-wide source, the scale is 2 ×
     * 0.5 = 1 and translation doubles.
     */
    public final void showBitmapScaled(Bitmap source) {
        if (imageView == null) {
            return;
        }

        if (mediaElement == null) {
            return;
        }

        if (source != null && !source.isRecycled()) {
            exportMatrix.reset();
            exportMatrix.setValues(mediaElement.imagePos);
            float scale = (viewWidth / (float) mediaElement.viewW) * (mediaElement.editW / (float) source.getWidth());
            exportMatrix.postScale(scale, scale);
            float[] exportMatrixValues = new float[16];
            exportMatrix.getValues(exportMatrixValues);
            exportMatrixValues[Matrix.MTRANS_X] = exportMatrixValues[Matrix.MTRANS_X] * (source.getWidth() / (float) mediaElement.editW);
            exportMatrixValues[Matrix.MTRANS_Y] = exportMatrixValues[Matrix.MTRANS_Y] * (source.getHeight() / (float) mediaElement.editH);
            exportMatrix.setValues(exportMatrixValues);

            if (bitmap != source) {
                this.bitmap = source;
                imageView.setImageBitmap(source);
                flagView.setVisibility(INVISIBLE);
            }

            imageView.setImageMatrix(exportMatrix);
            imageView.invalidate();
        }
    }

    /**
     * Decodes the path on the calling thread and places it with the same export mapping as
     * showBitmapScaled; unlike that method it recycles the bitmap it replaces. False is returned
     * when the view, the element or the decode is missing.
     */
    public final boolean loadDirectBitmap(String path) {
        if (imageView == null) {
            return false;
        }

        if (mediaElement == null) {
            return false;
        }

        Bitmap source = BitmapUtil.decodeScaledBitmap(path);
        if (source == null) {
            return false;
        }

        exportMatrix.reset();
        exportMatrix.setValues(mediaElement.imagePos);
        float scale = (viewWidth / (float) mediaElement.viewW) * (mediaElement.editW / (float) source.getWidth());
        exportMatrix.postScale(scale, scale);
        float[] exportMatrixValues = new float[16];
        exportMatrix.getValues(exportMatrixValues);
        exportMatrixValues[Matrix.MTRANS_X] = exportMatrixValues[Matrix.MTRANS_X] * (source.getWidth() / (float) mediaElement.editW);
        exportMatrixValues[Matrix.MTRANS_Y] = exportMatrixValues[Matrix.MTRANS_Y] * (source.getHeight() / (float) mediaElement.editH);
        exportMatrix.setValues(exportMatrixValues);

        Bitmap old = bitmap;
        if (old != source) {
            this.bitmap = source;
            imageView.setImageBitmap(source);
            flagView.setVisibility(INVISIBLE);
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
        }

        imageView.setImageMatrix(exportMatrix);
        imageView.invalidate();

        return true;
    }

    /**
     * Runs on the main thread after loadBitmapPair. On failure the image view is dropped; on
     * success the image is shown fitted or at its saved placement. loadDone must be non-null.
     */
    private void applyElement(boolean ok, MediaElement mediaElement, Consumer<Boolean> loadDone) {
        if (!ok) {
            if (imageView != null) {
                removeView(imageView);
                imageView = null;
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            if (mediaElement.imagePos != null) {
                if (isIdentity(mediaElement.imagePos)) {
                    fitImageToCenter();
                } else {
                    applyMatrix(mediaElement.imagePos, keepAspect);
                }
            }
        }
        loadDone.accept(ok);
    }

    /**
     * Synchronous counterpart of loadElement, reached from initTemplate when loading is off. In
     * directLoad mode loadImage has already placed the image through exportMatrix, so only an
     * all-zero placement is refitted and the saved matrix is not applied again. busy is cleared
     * even when there is no file to load.
     */
    public final void applyElementImage(MediaElement mediaElement) {
        if (mediaElement == null) {
            return;
        }
        imageView.setBackgroundColor(mediaElement.backgroupColor);

        if (!TextUtils.isEmpty(mediaElement.useImage) && FileUtils.exists(mediaElement.useImage)) {
            boolean ok;
            if (directLoad) {
                ok = loadImage(mediaElement.srcImage, mediaElement.useImage, false);
            } else {
                ok = loadBitmapImmediate(mediaElement.srcImage, mediaElement.useImage);
            }

            if (ok) {
                if (mediaElement.imagePos != null) {
                    if (isIdentity(mediaElement.imagePos)) {
                        fitImageToCenter();
                    } else if (!directLoad) {

                        applyMatrix(mediaElement.imagePos, keepAspect);
                    }
                }
            } else if (imageView != null) {
                removeView(imageView);
                imageView = null;
            }
        }
        busy = false;
    }

    /**
     * Decoding and element bookkeeping run on the caller's thread, which is the background thread
     * when reached from loadElementImage; only the bitmap swap is posted to the main thread.
     * Without an image view the bitmap is still kept in the field and the old one recycled, but
     * false is returned.
     */
    public final boolean loadBitmapImmediate(String srcPath, String useImage) {
        mediaElement.srcImage = srcPath;
        mediaElement.useImage = useImage;
        Bitmap bitmap;
        if (imageCount >= 5) {
            bitmap = BitmapUtil.decodeFileScaled(useImage, 1200, 1200);
        } else {
            bitmap = BitmapUtil.decodeScaledBitmap(useImage);
        }
        boolean ok;
        if (bitmap == null) {
            if (imageCount >= 5) {
                bitmap = BitmapUtil.decodeFileScaled(srcPath, 1200, 1200);
            } else {
                bitmap = BitmapUtil.decodeScaledBitmap(srcPath);
            }
        }
        if (bitmap == null) {
            Log.e("===============", "run: bitmap == null");
            ok = false;
            cancelButton.postDelayed(() -> Logger.show("Some files are invalid."), 300L);
            return false;
        }

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        if (mediaElement.viewW == 0 && mediaElement.viewH == 0) {

            adjustScale(useImage, imageWidth, false);
        }
        mediaElement.editW = imageWidth;
        mediaElement.editH = imageHeight;
        mediaElement.viewW = viewWidth;
        mediaElement.viewH = viewHeight;

        if (imageView == null) {
            Log.e("===============", "run: imageView == null");
            if (this.bitmap != bitmap) {
                Bitmap old = this.bitmap;
                this.bitmap = bitmap;
                if (old != null && !old.isRecycled()) {
                    old.recycle();
                }
            }
            ok = false;
            return ok;
        }
        hasImage = true;
        ok = true;
        Bitmap finalBitmap = bitmap;
        ThreadUtils.runOnMain(() -> refreshBitmap(finalBitmap));
        return ok;
    }

    /**
     * Same decode and fallback as loadBitmapImmediate, but the element's edit and view sizes are
     * always overwritten and adjustScale is never applied, so a replaced image keeps its saved
     * matrix values.
     */
    public final boolean loadBitmapPair(String srcPath, String useImage) {
        Bitmap loadedBitmap;
        if (imageCount >= 5) {
            loadedBitmap = BitmapUtil.decodeFileScaled(useImage, 1200, 1200);
        } else {
            loadedBitmap = BitmapUtil.decodeScaledBitmap(useImage);
        }
        boolean ok;
        if (loadedBitmap == null) {
            if (imageCount >= 5) {
                loadedBitmap = BitmapUtil.decodeFileScaled(srcPath, 1200, 1200);
            } else {
                loadedBitmap = BitmapUtil.decodeScaledBitmap(srcPath);
            }
        }

        final Bitmap bitmap = loadedBitmap;
        if (bitmap == null) {
            Log.e("===============", "run: bitmap == null");
            ok = false;
            cancelButton.postDelayed(() -> Logger.show("Some files are invalid."), 300L);
            return false;
        }

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        mediaElement.editW = imageWidth;
        mediaElement.editH = imageHeight;
        mediaElement.viewW = viewWidth;
        mediaElement.viewH = viewHeight;

        if (imageView == null) {
            Log.e("===============", "run: imageView == null");
            if (this.bitmap != bitmap) {
                Bitmap old = this.bitmap;
                this.bitmap = bitmap;
                if (old != null && !old.isRecycled()) {
                    old.recycle();
                }
            }
            ok = false;
            return ok;
        }

        hasImage = true;
        ok = true;
        ThreadUtils.runOnMain(() -> updateBitmap(bitmap));
        return ok;
    }

    /**
     * Runs in the background. A missing or empty use path reports false on the main thread and
     * clears busy; otherwise the decode happens here and applyElementState finishes on the main
     * thread.
     */
    private void loadElementImage(String useImage, String srcImage, MediaElement mediaElement, Consumer<Boolean> done) {
        if (!TextUtils.isEmpty(useImage) && FileUtils.exists(useImage)) {
            boolean ok = loadBitmapImmediate(srcImage, useImage);

            ThreadUtils.runOnMain(() -> applyElementState(mediaElement, ok, done));
        } else {
            ThreadUtils.runOnMain(() -> done.accept(false));
            busy = false;
        }
    }

    /**
     * Same swap as refreshBitmap: it returns early for the current bitmap and recycles the old one
     * only after the view holds the new one.
     */
    private void updateBitmap(Bitmap bitmap) {
        Bitmap old = this.bitmap;
        if (old == bitmap) {
            return;
        }
        this.bitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            this.flagView.setVisibility(INVISIBLE);
        }
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
    }

    /**
     * Runs on the main thread after loadElementImage; busy is cleared last, whichever way the load
     * went, so empty-slot clicks are accepted again.
     */
    private void applyElementState(MediaElement mediaElement, boolean ok, Consumer<Boolean> done) {
        imageView.setBackgroundColor(mediaElement.backgroupColor);
        if (ok) {
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
            if (mediaElement.imagePos != null) {
                if (isIdentity(mediaElement.imagePos)) {
                    fitImageToCenter();
                } else {
                    applyMatrix(mediaElement.imagePos, keepAspect);
                }
            }
            done.accept(true);
        } else {
            if (imageView != null) {
                removeView(imageView);
                imageView = null;
            }
            done.accept(false);
        }
        busy = false;
    }

    /**
     * Maps the bitmap centre through the displayed matrix and stores its offset from the view
     * centre. Example: a centre mapped to (350, 400) in a 600x800 view gives offsetX 50 and
     * offsetY 0. Without a bitmap the previous offsets remain.
     */
    public final void updateImageOffset() {
        Matrix imageMatrix = imageView.getImageMatrix();
        if (bitmap != null) {
            imageCenter[0] = bitmap.getWidth() / 2f;
            imageCenter[1] = bitmap.getHeight() / 2f;
            imageMatrix.mapPoints(imageCenter);
            offsetX = imageCenter[0] - getWidth() / 2f;
            offsetY = imageCenter[1] - getHeight() / 2f;
        }
    }

    /**
     * Full-size overlay at the slot's top-left; setControlsVisible shows it only while editing.
     */
    public final void createBorderView() {
        borderView = new View(context);
        borderView.setBackground(getResources().getDrawable(R.drawable.edit_rect));
        LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        borderView.setLayoutParams(layoutParams);
        borderView.setX(0);
        borderView.setY(0);
        addView(borderView);
    }

    /**
     * editing needs an image. The cancel button also needs template mode and an editable listener,
     * the replace label needs editability, and the border follows editing alone. Exactly one of
     * the two listener callbacks fires. interceptTouch becomes true only for a loaded image with
     * hidden controls, which sends touches to the parent; an empty or editing slot lets touches
     * reach its children.
     */
    public void setControlsVisible(boolean visible) {
        editing = hasImage && visible;
        boolean editable = editListener != null && editListener.isEditable();

        cancelButton.setVisibility(editListener != null && editListener.isTemplateMode() && editing && editable ? VISIBLE : INVISIBLE);
        replaceText.setVisibility(editing && editable ? VISIBLE : INVISIBLE);

        borderView.setVisibility(editing ? VISIBLE : INVISIBLE);
        layoutControls();
        if (editing) {
            if (editListener != null) {
                editListener.onControlsShown(ImageEditView.this, editable);
            }
        } else {
            if (editListener != null) {
                editListener.onVisibilityChanged(ImageEditView.this, editable);
            }
        }
        interceptTouch = !editing && hasImage;
    }

    public void notifyReplace() {
        if (editListener != null) {
            editListener.onReplaceRequested(this);
        }
    }

    private void onReplaceClicked(View view) {
        notifyReplace();
    }

    /**
     * The cancel button is a square of scaledPadding20; the guides are 2 px thick and 3 dp shorter
     * than the slot so they sit inside the border.
     */
    public final void createControls() {
        cancelButton = new ImageView(context);
        LayoutParams cancelButtonLayoutParams = new FrameLayout.LayoutParams(TemplateUtil.scaledPadding20, TemplateUtil.scaledPadding20);
        cancelButton.setLayoutParams(cancelButtonLayoutParams);
        cancelButton.setScaleType(ImageView.ScaleType.CENTER);
        cancelButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.template_def_btn_cancel, null));
        addView(cancelButton);

        replaceText = new TextView(context);
        LayoutParams replaceTextLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TemplateUtil.scaledPadding20);
        replaceText.setLayoutParams(replaceTextLayoutParams);
        replaceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        replaceText.setTextColor(Color.parseColor("#CE8E53"));
        replaceText.setGravity(Gravity.CENTER);
        replaceText.setText(R.string.text_replate_image);
        replaceText.setPadding(ScreenUtils.dpToPx(8f), 0, ScreenUtils.dpToPx(8f), 0);
        replaceText.setBackgroundResource(R.drawable.xt_shape_circle_ffffff);
        addView(replaceText);

        horizontalGuide = new View(context);
        verticalGuide = new View(context);
        LayoutParams horizontalGuideLayoutParams = new FrameLayout.LayoutParams(viewWidth - ScreenUtils.dpToPx(3f), 2);
        LayoutParams verticalGuideLayoutParams = new FrameLayout.LayoutParams(2, viewHeight - ScreenUtils.dpToPx(3f));

        horizontalGuide.setLayoutParams(horizontalGuideLayoutParams);
        verticalGuide.setLayoutParams(verticalGuideLayoutParams);
        horizontalGuide.setBackgroundColor(Color.LTGRAY);
        verticalGuide.setBackgroundColor(Color.LTGRAY);
        addView(horizontalGuide);
        addView(verticalGuide);
        cancelButton.setOnClickListener(this::onCancelClicked);
        replaceText.setOnClickListener(this::onReplaceClicked);
    }

    /**
     * Everything is inset from the top-left corner. The replace label moves right of the cancel
     * button only when that button can appear (editable and template mode). Each guide is offset
     * by 1 px so the 2 px line straddles the middle, and both are hidden until snapGuides shows
     * them.
     */
    public final void layoutControls() {
        int size = TemplateUtil.scaledPadding2;
        cancelButton.setX(size + ScreenUtils.dpToPx(4f));
        cancelButton.setY(size + ScreenUtils.dpToPx(4f));

        if (editListener != null && editListener.isEditable() && editListener.isTemplateMode()) {
            replaceText.setX(size * 2 + ScreenUtils.dpToPx(4f) + TemplateUtil.scaledPadding20);
        } else {
            replaceText.setX(size + ScreenUtils.dpToPx(4f));
        }
        replaceText.setY(size + ScreenUtils.dpToPx(4f));

        verticalGuide.setX(viewWidth / 2f - 1);
        verticalGuide.setY(ScreenUtils.dpToPx(1.5f));
        verticalGuide.setVisibility(INVISIBLE);

        horizontalGuide.setX(ScreenUtils.dpToPx(1.5f));
        horizontalGuide.setY(viewHeight / 2f - 1);
        horizontalGuide.setVisibility(INVISIBLE);
    }

    /**
     * Reaches the listener only for an empty slot that is not loading, so a tap on the placeholder
     * asks for an image.
     */
    private void onImageClicked(View view) {
        if (!hasImage && !busy) {
            if (editListener != null) {
                editListener.onImageClicked(this);
            }
        }
    }

    /**
     * flagPosition must be set before initTemplate, because it is read only here.
     */
    public final void createFlagView() {
        flagView = new AddFlagView(context);
        LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        this.flagView.setLayoutParams(layoutParams);
        this.flagView.setFlagPosition(flagPosition, viewWidth, viewHeight);
        addView(flagView);
    }

    /**
     * Lets the caller move the 250 ms tap window, which both touch modes measure from
     * lastClickTime.
     */
    public void setLastClickTime(long lastClickTime) {
        this.lastClickTime = lastClickTime;
    }

    /**
     * Callbacks this view sends to its host. isEditable and isTemplateMode are asked again on
     * every touch and on every control layout, so their answers can change between gestures.
     */
    public interface EditListener {
        void onImageClicked(ImageEditView view);

        void onElementChanged(MediaElement before, MediaElement after);

        void onTouchDown(ImageEditView view, MotionEvent event);

        void onControlsShown(ImageEditView view, boolean clickable);

        void onVisibilityChanged(ImageEditView view, boolean clickable);

        boolean isEditable();

        boolean isTemplateMode();

        void onReset(ImageEditView view);

        void onMoved();

        void onReplaceRequested(ImageEditView view);
    }
}
