/*
 * Hosts a photo-composition editor that lays out a template's photo boxes and text stickers in a
 * canvas of fixed size. initTemplate copies the template, builds nested frames in code (photo
 * area, background image, overlay for stickers and controls, drag preview), then places every
 * element by scaling its template constraints to the canvas. Touches on the photo area are told
 * apart by duration: a short, still tap selects the box under the finger, and a long press shows a
 * shrinking preview that follows the finger and reports a swap when it is released over another
 * box. Selection is held in selectedEditView and template.selectedPicture, and the top button bar
 * follows the selected box. Most decisions go to a CompositionListener; with none set, boxes
 * cannot be selected or dragged. initTemplate must run first, because the listeners and loaders
 * use the views it creates.
 */
package com.weltetec.xt.view.template;

import android.animation.ValueAnimator;
import app.util.ScreenUtils;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.util.Consumer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.template.BaseElement;
import com.weltetec.xt.bean.template.Constraints;
import com.weltetec.xt.bean.template.MediaElement;
import com.weltetec.xt.bean.template.TextElement;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.TemplateUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.config.TemplateManager;
import app.util.AppContextHolder;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * RelativeLayout whose child views are all built in code; it centres a root frame of exactly
 * editWidth x editHeight.
 */
public class CompositionView extends RelativeLayout {

    public FrameLayout rootFrame;              // 最外层容器
    public FrameLayout editFrame;              // 编辑区域容器
    /**
     * Holds backgroundView and then overlayLayout, so the background image draws over editFrame's
     * photos and the stickers and controls draw over both.
     */
    public FrameLayoutSicker stickerFrame;
    public FrameLayout overlayLayout;          // 顶层控制层
    public ImageView backgroundView;           // 背景图片 + 模版
    public LayoutTopBtnView topBtnView;        // 替换/取消按钮
    public ImageView dragPreview;              // 拖拽预览

    public int editWidth;                      // 编辑区域宽度
    public int editHeight;                     // 编辑区域高度
    /**
     * Set to 1242 / editWidth; for example, a 621 px canvas gives 2.0. Each ShaderTextView
     * receives it.
     */
    public float designScale;                  // 设计稿比例

    /**
     * Pre-incremented before each use, so the first media element gets zIndex 1.
     */
    public int zIndexCounter = 0; // 媒体图层z轴索引
    public TemplateBean template;   // 当前模板数据

    public Bitmap loadedBitmap;      // 背景图
    /**
     * Overwritten from the template's backgroupColor by initTemplate and again by loadElements.
     */
    public int backgroundColor = Color.WHITE;    // 背景颜色   -1

    /**
     * Gives ids to media elements whose elementId is 0; textIdCounter is first moved past the
     * largest text id already in the template.
     */
    public int elementIdCounter = 1;                // 媒体元素id计数
    public int textIdCounter = 1;                // 文本元素id计数
    public int elementIdBase = 1;

    public View selectBorderView;  // 选中边框
    public ImageEditView dragTargetView;        // 正在拖拽的view

    public boolean loaded = false;

    public CompositionListener callback;           // 回调监听
    public ValueAnimator dragAnimator;       // 拖拽动画

    public CompositionView(Context context) {
        this(context, null);
    }

    public CompositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turns off both disk and memory caching, so every background load reads its source again
     * instead of a cached copy.
     */
    public final RequestOptions requestOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true);
    /**
     * Kept in the order boxes were added, which is also the order they draw in editFrame;
     * findEditViewAt relies on this to pick the topmost one.
     */
    public final List<ImageEditView> editViews = new ArrayList<>();
    public final List<ImageView> backgroundViews = new ArrayList<>();
    /**
     * One white placeholder ImageView per media element, added to editFrame just below its
     * ImageEditView.
     */
    public final List<ImageView> editImageViews = new ArrayList<>();
    public final List<OKStickerView> stickerViews = new ArrayList<>();
    // 媒体元素回调监听
    public final ImageEditView.EditListener editViewListener = new ImageEditView.EditListener() {

        // If the touched box is already the template's selected picture, the raw point is
        // hit-tested again so that an overlapping box on top wins. Selection changes only when the
        // target's border is hidden, and clearSelection runs first so only one box shows controls.
        // template.selectedPicture is not updated here, unlike in selectEditView.
        @Override
        public void onTouchDown(ImageEditView editView, MotionEvent event) {
            if (template.selectedPicture == editView.getMediaElement().boxId) {
                ImageEditView touchEditView = findEditViewAt(event.getRawX(), event.getRawY());
                if (touchEditView != null) {
                    if (callback != null && callback.canSelectEditView(touchEditView)) {
                        if (!touchEditView.isBorderShown()) {
                            clearSelection();
                            selectedEditView = touchEditView;
                        }
                        selectedEditView.setControlsVisible(true);
                    }
                }
            } else {
                if (callback != null && callback.canSelectEditView(editView)) {
                    if (!editView.isBorderShown()) {
                        clearSelection();
                        selectedEditView = editView;
                    }
                    selectedEditView.setControlsVisible(true);
                }
            }
        }

        // 可见性变化：隐藏按钮
        @Override
        public void onVisibilityChanged(ImageEditView imageEditView, boolean visible) {
            // The button bar is hidden only for the box that is currently selected; visibility
            // changes on other boxes are ignored.
            if (selectedEditView == imageEditView && topBtnView != null) {
                topBtnView.setVisibility(View.INVISIBLE);
            }
        }

        // 是否有多个图片＞是否支移动
        @Override
        public boolean isTemplateMode() {
            // True when at least two boxes have a loaded image; for example, three boxes with one
            // loaded gives false.
            return hasMultipleSelectedEditViews();
        }

        // 控制栏显示：更新按钮位置
        @Override
        public void onControlsShown(ImageEditView imageEditView, boolean centerMode) {
            // Places the bar at the box's position, size and template angle. bringChildToFront
            // keeps it above stickers that were added to overlayLayout later.
            if (selectedEditView == imageEditView) {
                topBtnView.updateLayout(
                        imageEditView.getX(),
                        imageEditView.getY(),
                        imageEditView.getViewWidth(),
                        imageEditView.getViewHeight(),
                        imageEditView.getTemplateAngle(),
                        isTemplateMode() && centerMode, centerMode
                );
                overlayLayout.bringChildToFront(topBtnView);
                topBtnView.setVisibility(View.VISIBLE);
            }
        }

        // A replace request reaches the listener as onEditViewSelected.
        @Override
        public void onReplaceRequested(ImageEditView imageEditView) {
            if (callback != null) {
                callback.onEditViewSelected(imageEditView);
            }
        }

        @Override
        public boolean isEditable() {
            // Box editing uses the same listener flag as long-press swapping, and is off when no
            // listener is set.
            if (callback != null)
                return callback.canLongPressDrag();
            return false;
        }

        @Override
        public void onImageClicked(ImageEditView imageEditView) {
            // A click on the image reaches the listener as onEditViewReleased.
            if (callback != null) {
                callback.onEditViewReleased(imageEditView);
            }
        }

        @Override
        public void onReset(ImageEditView imageEditView) {
            // A reset reaches the listener as onEditViewDragEnd.
            if (callback != null)
                callback.onEditViewDragEnd(imageEditView);
        }

        @Override
        public void onElementChanged(MediaElement mediaElement, MediaElement newElement) {
            // The listener gets fresh MediaElement instances filled by copyElement, not the live
            // elements, and the view it receives is selectedEditView, not necessarily the view
            // that changed.
            MediaElement oldCopy = new MediaElement();
            MediaElement newCopy = new MediaElement();

            oldCopy.copyElement(mediaElement);
            newCopy.copyElement(newElement);

            if (callback != null) {
                callback.onMediaElementChanged(selectedEditView, oldCopy, newCopy);
            }
        }

        @Override
        public void onMoved() {
            // Any move of a box marks the template as edited.
            template.isEdited = true;
        }
    };

    // 顶部按钮
    public final LayoutTopBtnView.TopBtnListener topBtnListener = new LayoutTopBtnView.TopBtnListener() {
        @Override
        public void onReplaceClicked() {
            // Both buttons act on selectedEditView and do nothing while no box is selected.
            if (selectedEditView != null) {
                selectedEditView.notifyReplace();
            }
        }

        @Override
        public void onCancelClicked() {
            if (selectedEditView != null) {
                selectedEditView.resetImage();
            }
        }
    };

    /**
     * Raw screen coordinates, used for hit-testing boxes and stickers; ccurrent keeps
     * editFrame-local coordinates for placing the preview.
     */
    public final PointF current = new PointF(); // 按下时的屏幕坐标
    public final PointF ccurrent = new PointF(); // 按下时的控件内坐标
    /**
     * Time of the last ACTION_DOWN; ACTION_UP compares against it to tell a tap from a long-press
     * drop.
     */
    public long time;
    // 长按监听
    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        // Consumes the long click whenever the listener allows dragging, even if there are fewer
        // than two boxes or no box lies under the press point. The preview takes the pressed box's
        // size and image. The animator runs from 0 to 100 over 200 ms; it is created once and
        // reused.
        @Override
        public boolean onLongClick(View v) {
            if (callback != null && callback.canLongPressDrag()) {
                if (editViews.size() > 1) {
                    dragTargetView = findEditViewAt(current.x, current.y);
                    if (dragTargetView != null) {
                        int imageWidth = dragTargetView.getWidth();
                        int imageHeight = dragTargetView.getHeight();

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragPreview.getLayoutParams();
                        params.width = dragTargetView.getWidth();
                        params.height = dragTargetView.getHeight();
                        dragPreview.setLayoutParams(params);
                        Glide.with(dragPreview)
                                .load(dragTargetView.getImageUsePath())
                                .into(dragPreview);

                        if (dragAnimator == null) {
                            dragAnimator = ValueAnimator.ofFloat(0f, 100.0f);
                            dragAnimator.setDuration(200);
                        }

                        dragAnimator.addUpdateListener(animator -> updateDragPreview(imageWidth, imageHeight, animator));

                        rootFrame.bringChildToFront(dragPreview);
                        dragPreview.setVisibility(View.VISIBLE);
                        dragAnimator.start();
                    }
                }
                return true;
            }
            return false;
        }

        // Reads the shared animator's value: from 0 to 100 the preview shrinks to half size and
        // fades from alpha 1 to 0.5, kept centred on the press point. For example, a 400x300 box
        // at value 50 gives 300x225 with alpha 0.75.
        private void updateDragPreview(int imageWidth, int imageHeight, ValueAnimator animation) {
            float value = Float.parseFloat(dragAnimator.getAnimatedValue().toString());
            FrameLayout.LayoutParams pa = (FrameLayout.LayoutParams) dragPreview.getLayoutParams();
            pa.width = (int) (imageWidth - imageWidth / 2f * value / 100f);
            pa.height = (int) (imageHeight - imageHeight / 2f * value / 100f);
            dragPreview.setLayoutParams(pa);
            dragPreview.setX(ccurrent.x - pa.width / 2f);
            dragPreview.setY(ccurrent.y - pa.height / 2f);

            dragPreview.setAlpha(1f - value * 0.5f / 100f);
        }
    };

    // 触摸事件处理
    @SuppressLint("ClickableViewAccessibility")
    public final OnTouchListener touchListener = new OnTouchListener() {

        // Always returns false, so editFrame's own click and long-click handling still sees each
        // event; the long-click listener depends on this.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    time = System.currentTimeMillis();
                    current.x = event.getRawX();
                    current.y = event.getRawY();
                    ccurrent.x = event.getX();
                    ccurrent.y = event.getY();
                    // Hides any border left from a previous drag at the start of a new gesture.
                    updateSelectBorder(null);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    // The preview follows the finger on every move, centred on it, even while
                    // hidden.
                    dragPreview.setX(x - dragPreview.getWidth() / 2f);
                    dragPreview.setY(y - dragPreview.getHeight() / 2f);
                    // While dragging, the border marks the box under the finger if it differs from
                    // the source box; otherwise it marks the source box, or is hidden if there is
                    // none.
                    if (dragPreview.getVisibility() == VISIBLE) {
                        ImageEditView targetView = findEditViewAt(event.getRawX(), event.getRawY());
                        if (targetView != null && targetView != dragTargetView) {
                            updateSelectBorder(targetView);
                        } else {
                            if (dragTargetView != null) {
                                updateSelectBorder(dragTargetView);
                            } else {
                                updateSelectBorder(null);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A gesture shorter than 500 ms counts as a tap; a longer one counts as a
                    // drop. For example, 300 ms is a tap.
                    updateSelectBorder(null);
                    long y2 = System.currentTimeMillis() - time;
                    // A tap that starts on a sticker returns at once, so the cleanup below does
                    // not run for it.
                    if (y2 < 500) {
                        // 点击切换媒体元素
                        if (isPointOnSticker(current.x, current.y))
                            return false;
                        // A tap that moved less than 5 dp on both axes selects the box under the
                        // down point by reusing onTouchDown with the release event.
                        float x2 = Math.abs(current.x - event.getRawX());
                        float y1 = Math.abs(current.y - event.getRawY());
                        if (x2 < ScreenUtils.dpToPx(5.0f)
                                && y1 < ScreenUtils.dpToPx(5.0f)) {
                            dragTargetView = findEditViewAt(current.x, current.y);
                            if (dragTargetView != null) {
                                editViewListener.onTouchDown(dragTargetView, event);
                            }
                        }
                    } else {
                        // 长按交换媒体元素位置
                        ImageEditView imageEditView = findEditViewAt(event.getRawX(), event.getRawY());
                        // A swap is reported only when the finger is released over a box other
                        // than the one picked up. dragTargetView is null when the long press found
                        // no box, and then nothing happens.
                        if (imageEditView != null && dragTargetView != null) {
                            if (imageEditView != dragTargetView) {
                                template.isEdited = true;
                                if (callback != null)
                                    callback.onEditViewsSwapped(dragTargetView, imageEditView);
                            }
                        }
                    }
                    // Resets the drag state so the next gesture starts with a hidden, fully opaque
                    // preview and no source box.
                    if (dragAnimator != null) {
                        dragAnimator.cancel();
                    }
                    dragPreview.setAlpha(1f);
                    dragPreview.setVisibility(View.INVISIBLE);
                    dragTargetView = null;
                    break;
            }
            return false;
        }
    };

    // 更新选中框位置 - 支持动态角度变化
    public final void updateSelectBorder(ImageEditView targetView) {
        // Passing null hides the border.
        if (targetView == null) {
            selectBorderView.setVisibility(GONE);
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectBorderView.getLayoutParams();
        params.width = targetView.getViewWidth();      // 宽度 = 模板宽度
        params.height = targetView.getViewHeight();    // 高度 = 模板高度

        selectBorderView.setLayoutParams(params); // 设置参数
        selectBorderView.setX(targetView.getX());       // X坐标
        selectBorderView.setY(targetView.getY());       // Y坐标
        // 使用模板的目标角度，而不是View的当前旋转角度
        selectBorderView.setRotation(targetView.getTemplateAngle());  // 角度

        // Brought to the front so the border draws above stickers and the button bar.
        overlayLayout.bringChildToFront(selectBorderView);
        selectBorderView.setVisibility(VISIBLE);         // 显示
    }

    // 查找指定坐标的媒体元素
    public final ImageEditView findEditViewAt(float rawX, float rawY) {
        // Scans from the last added box to the first, so the topmost box wins; returns null when
        // no box contains the point.
        for (int i = editViews.size() - 1; i >= 0; i--) {
            ImageEditView editView = editViews.get(i);
            if (isPointInRotatedView(editView, rawX, rawY)) {
                return editView;
            }
        }
        return null;
    }

    // 判断点击坐标是否在有旋转角度的View内
    public final boolean isPointInRotatedView(View view, float rawX, float rawY) {
        // Rotation is briefly set to 0 to get the unrotated top-left on screen, then restored. The
        // offset from the centre is rotated back into the view's own axes and tested against half
        // its size, with strict bounds. Example: a 200x100 view rotated 90 degrees, centred at
        // (300,400), touched at (300,470) gives dx 0 and dy 70, so tx is 70 and ty is 0, which is
        // inside. Unrotated, the same touch would be outside.
        int[] location = new int[2];
        float rotation = view.getRotation();
        view.setRotation(0);
        // 以屏幕左上角为原点
        view.getLocationOnScreen(location);
        view.setRotation(rotation);

        Matrix matrix = new Matrix();
        matrix.setRotate(view.getRotation(), location[0], location[1]);
        matrix.mapPoints(new float[]{rawX, rawY});
        // 重新获取View坐标
        int left = location[0] + view.getWidth() / 2;
        int top = location[1] + view.getHeight() / 2;

        int tx = (int) ((rawX - left) * Math.cos(Math.toRadians(view.getRotation())) + (rawY - top) * Math.sin(Math.toRadians(view.getRotation())));
        int ty = (int) ((rawY - top) * Math.cos(Math.toRadians(view.getRotation())) - (rawX - left) * Math.sin(Math.toRadians(view.getRotation())));

        return tx > -view.getWidth() / 2 && tx < view.getWidth() / 2 && ty > -view.getHeight() / 2 && ty < view.getHeight() / 2;
    }

    /**
     * 检查指定坐标点是否在任意贴纸范围内
     *
     * @param rawX 屏幕X坐标
     * @param rawY 屏幕Y坐标
     * @return true表示在贴纸范围内，false表示在空白区域
     */
    public boolean isPointOnSticker(float rawX, float rawY) {
        // Only OKStickerView children are tested; the button bar and the border, which also live
        // in overlayLayout, are skipped.
        for (int i = 0; i < overlayLayout.getChildCount(); i++) {
            View childView = overlayLayout.getChildAt(i);
            // 只检查贴纸视图（OKStickerView）
            if (childView instanceof OKStickerView) {
                if (isPointInRotatedView(childView, rawX, rawY)) {
                    return true; // 点击在贴纸范围内
                }
            }
        }
        return false; // 点击在空白区域
    }

    // ===================== 对外接口 =====================

    // 初始化模板
    public void initTemplate(int width, int height, TemplateBean templateBean, Consumer<Boolean> loadResult) {
        // Works on the result of instanceCopy, not on the bean passed in, while backgroundColor is
        // read from the passed bean. Each call builds a new set of views.
        this.editWidth = width;
        this.editHeight = height;
        template = templateBean.instanceCopy();
        backgroundColor = templateBean.backgroupColor;
        designScale = 1242f / editWidth;

        createViews();
        loadElements(loadResult);
    }

    // 创建所有视图
    @SuppressLint("ClickableViewAccessibility")
    public final void createViews() {
        // 拖拽预览 默认隐藏
        dragPreview = new ImageView(getContext());

        // 根容器
        rootFrame = new FrameLayout(getContext());
        // All layers are sized editWidth x editHeight and centred, so rectangles from
        // scaleRectToCanvas line up across the photo, background and sticker layers.
        LayoutParams rootParams = new LayoutParams(editWidth, editHeight);
        rootParams.addRule(CENTER_IN_PARENT);
        rootFrame.setLayoutParams(rootParams);
        rootFrame.setBackgroundColor(backgroundColor);
        addView(rootFrame);

        // 编辑区域
        editFrame = new FrameLayout(getContext());
        LayoutParams editParams = new LayoutParams(editWidth, editHeight);
        editParams.addRule(CENTER_IN_PARENT);
        editFrame.setLayoutParams(editParams);
        editFrame.setBackgroundColor(backgroundColor);
        // Taps and swaps are found by hit-testing coordinates in these editFrame listeners, not
        // through touch dispatch to each box.
        editFrame.setOnTouchListener(touchListener);
        editFrame.setOnLongClickListener(longClickListener);
        rootFrame.addView(editFrame);

        stickerFrame = new FrameLayoutSicker(getContext());
        LayoutParams overlayParams = new LayoutParams(editWidth, editHeight);
        overlayParams.addRule(CENTER_IN_PARENT);
        stickerFrame.setLayoutParams(overlayParams);
        rootFrame.addView(stickerFrame);

        backgroundView = new ImageView(getContext());
        LayoutParams bgParams = new LayoutParams(editWidth, editHeight);
        bgParams.addRule(CENTER_IN_PARENT);
        backgroundView.setLayoutParams(bgParams);
        stickerFrame.addView(backgroundView);
        // backgroundView is the only entry placed in backgroundViews.
        backgroundViews.add(backgroundView);

        // 控制层
        overlayLayout = new FrameLayout(getContext());
        LayoutParams ovParams = new LayoutParams(editWidth, editHeight);
        ovParams.addRule(CENTER_IN_PARENT);
        overlayLayout.setLayoutParams(ovParams);

        stickerFrame.addView(overlayLayout);
        // 初始化预览
        dragPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dragPreview.setVisibility(View.INVISIBLE);
        // Added after editFrame and stickerFrame, so the preview draws above both; it is brought
        // to the front again at each long press.
        rootFrame.addView(dragPreview);
        rootFrame.bringChildToFront(dragPreview);    //确保dragPreview在顶层

        // 移动按钮控制条
        topBtnView = new LayoutTopBtnView(getContext());
        topBtnView.setCallback(topBtnListener);
        overlayLayout.addView(topBtnView);
        overlayLayout.bringChildToFront(topBtnView);
        // Placeholder layout; the real position is set in onControlsShown when a box shows its
        // controls.
        topBtnView.updateLayout(0, 0, 500, 500, 0, false, false);
        topBtnView.setVisibility(View.INVISIBLE);

        // 移动框
        selectBorderView = new View(getContext());
        selectBorderView.setBackground(getResources().getDrawable(R.drawable.edit_swap_rect));
        // 设置初始宽高（会被updateSelectBorder动态调整）
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(500, 500);
        selectBorderView.setLayoutParams(borderParams);
        selectBorderView.setX(0);
        selectBorderView.setY(0);
        overlayLayout.addView(selectBorderView);
        overlayLayout.bringChildToFront(selectBorderView);
        selectBorderView.setVisibility(View.GONE);            // 默认隐藏

        // 空白区域点击事件
        setOnClickListener(v -> onBlankClick(v));

        // Records on the working copy the canvas size its elements were laid out for.
        template.editWidth = editWidth;
        template.editHeight = editHeight;
    }

    // 加载模板元素
    public final void loadElements(Consumer<Boolean> loadResult) {
        // Reports false at once when there is nothing to place; otherwise addElements reports
        // completion. loadResult must not be null.
        if (template == null || (template.pictureBox == null && template.attachments == null)) {
            loadResult.accept(false);
            return;
        }
        backgroundColor = template.backgroupColor;
        addElements(loadResult);
    }

    // 释放资源
    public void releaseResources() {
        // The bitmap is recycled and set to null, so a second call skips it.
        for (ImageEditView view : editViews) {
            view.release();
        }
        if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
            loadedBitmap.recycle();
            loadedBitmap = null;
        }
        System.gc();
    }

    // 清除所有选中状态 - 隐藏所有边框
    public void clearSelection() {
        // Hides all controls and disables each sticker's content view, but keeps selectedEditView
        // and template.selectedPicture unchanged.
        if (topBtnView != null) {
            topBtnView.setVisibility(INVISIBLE);
        }

        for (ImageEditView view : editViews) {
            view.setControlsVisible(false);
        }
        for (OKStickerView view : stickerViews) {
            view.setShowBorderAndIcon(false);
            view.getContentView().setEnabled(false);
        }
    }

    // 选中指定媒体元素
    public void selectEditView(ImageEditView view) {
        // Unlike a tap, this also stores the box id in template.selectedPicture, which
        // getSelectImageEditView and onTouchDown read.
        template.selectedPicture = view.getMediaElement().boxId;
        selectedEditView = view;
        clearSelection();
        selectedEditView.setControlsVisible(true);
    }

    public ImageEditView selectedEditView;

    // 刷新当前选中视图
    public void refreshSelection() {
        if (selectedEditView != null) {
            selectedEditView.setControlsVisible(true);
        }
    }

    // ==================== getter/setter ====================
    public int getEditViewH() {
        return editHeight;
    }

    public int getEditViewW() {
        return editWidth;
    }

    public List<ImageEditView> getImageEditViews() {
        return editViews;
    }

    // 返回文字贴纸列表
    public List<OKStickerView> getOkStickerViews() {
        return stickerViews;
    }

    public ImageEditView getSelectImageEditView() {
        // Looks up the box whose boxId matches template.selectedPicture, falls back to the first
        // box, and returns null only when there are no boxes.
        for (ImageEditView temp : editViews) {
            if (temp.getMediaElement().boxId == template.selectedPicture) {
                return temp;
            }
        }
        return editViews.isEmpty() ? null : editViews.get(0);
    }

    public TemplateBean getTemplate() {
        return template;
    }

    public void setCallback(CompositionListener callback) {
        this.callback = callback;
    }

    public void setTemplate(TemplateBean template) {
        // Replaces the template reference without rebuilding or moving any views.
        this.template = template;
    }

    /**
     * The widget file is always decoded, either directly when it is a valid image or through
     * EncryptShaderUtil. If that returns null, the file is deleted and nothing is shown, even when
     * a hue image exists. Otherwise an existing hue image is displayed, and the decoded bitmap is
     * used only when there is none.
     */
    public void loadBackground(String widgetName, String hueImagePath) {
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File file = null;
        if (!TextUtils.isEmpty(hueImagePath)) {
            file = new File(hueImagePath);
        }
        String decryptPath = TemplateManager.resolveFile("encrypt/widget_webp/", widgetName).getPath();
        if (BitmapUtil.isValidImageFile(decryptPath)) {
            loadedBitmap = BitmapUtil.decodeScaledBitmap(decryptPath);
        } else {
            Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(decryptPath);
            if (bitmap == null) {
                FileUtils.deleteFile(decryptPath);
                return;
            }
            loadedBitmap = bitmap;
        }
        if (file != null && file.exists()) {
            Glide.with(AppContextHolder.context)
                    .load(hueImagePath)
                    .apply(requestOptions)
                    .into(backgroundView);
        } else {
            Glide.with(AppContextHolder.context)
                    .load(loadedBitmap)
                    .apply(requestOptions)
                    .into(backgroundView);
        }
    }

    // 添加媒体元素
    public final void addMediaElement(int x, int y, int w, int h, MediaElement element, Consumer<Boolean> loadResult) {
        // Each element gets two views sharing one LayoutParams: a white placeholder rotated by
        // iosAngle, and the ImageEditView added on top of it.
        element.zIndex = ++zIndexCounter;

        ImageEditView miniWidget;
        // For templateId 10 with a custom icon, a point is passed relative to the box size; for
        // example, a 400x300 box gives (330,130).
        if (template.templateId == 10 && element.customIconId != null) {
            miniWidget = new ImageEditView(getContext(), new Point(w - 70,h / 2 - 20));
        } else {
            miniWidget = new ImageEditView(getContext(), null);
        }

        if (template != null && template.pictureBox != null) {
            // Each box is told the total number of picture boxes.
            miniWidget.setImageCount(template.pictureBox.size());
        }
        ImageView editImageView = new ImageView(getContext());
        LayoutParams editParams = new LayoutParams(w, h);
        miniWidget.setX(x);
        miniWidget.setY(y);

        editImageView.setX(x);
        editImageView.setY(y);

        miniWidget.setLayoutParams(editParams);
        miniWidget.setEditListener(editViewListener);

        // loadResult is handed to the box, which calls it when its image load ends; addElements
        // passes a counting callback here.
        miniWidget.initTemplate(editParams.width, editParams.height, element.constraints.iosAngle, element, this.template.isEdited, false,
                this.template.isUseSmallImgEdit, true, loadResult);
        editViews.add(miniWidget);

        editImageView.setLayoutParams(editParams);
        editImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        editImageView.setBackgroundColor(Color.WHITE);
        // The placeholder rotates about its centre, which matches the centre-based test in
        // isPointInRotatedView.
        editImageView.setPivotX(editParams.width / 2f);
        editImageView.setPivotY(editParams.height / 2f);
        editImageView.setRotation(element.constraints.iosAngle);
        editImageViews.add(editImageView);

        editFrame.addView(editImageView);
        editFrame.addView(miniWidget);
    }

    // 添加所有元素（媒体 + 文本）
    public final void addElements(Consumer<Boolean> loadResult) {
        // 先记录当前文字元素的最大id
        if (template.attachments != null) {
            // First pass: moves textIdCounter one past the largest text id, so new text ids cannot
            // repeat old ones. For example, existing ids 3 and 7 give 8. Elements without
            // constraints are skipped.
            for (BaseElement element : template.attachments) {
                if (element == null || element.constraints == null) {
                    continue;
                }

                if (element instanceof TextElement && textIdCounter <= element.elementId) {
                    textIdCounter = element.elementId + 1;
                }
            }
        }

        // A one-element array, so the lambdas can change it: it counts media loads still pending.
        // When the last callback brings it to 0, true is reported, whatever success value the
        // boxes passed.
        int[] elementLoadCount = {0};
        // 添加媒体元素
        if (template.pictureBoxes != null) {
            for (BaseElement element : template.pictureBoxes) {
                if (element == null) {
                    continue;
                }
                Constraints constraints = element.constraints;
                if (constraints == null) {
                    continue;
                }

                // Converts design-space constraints into canvas pixels using the template's
                // modelType.
                TemplateUtil.Rect rect = TemplateUtil.scaleRectToCanvas(
                        constraints.x, constraints.y,
                        constraints.w, constraints.h,
                        editWidth, editHeight, this.template.modelType);
                if (element instanceof MediaElement) {
                    // Only elements with id 0 get a new id; existing ids are kept.
                    if (element.elementId == 0) {
                        element.elementId = elementIdCounter;
                        elementIdCounter++;
                    }
                    elementLoadCount[0]++;
                    addMediaElement((int) rect.x, (int) rect.y,
                            (int) rect.width, (int) rect.height, (MediaElement) element, success -> {
                                elementLoadCount[0]--;
                                if (elementLoadCount[0] == 0) {
                                    loadResult.accept(true);
                                }
                            });
                }
            }
        }

        // The background is loaded after the boxes are added, and only when the template names a
        // widget.
        if (!TextUtils.isEmpty(template.widgetName)) {
            loadBackground(template.widgetName, template.hueImagePath);
        }

        // 添加文字
        if (template.attachments != null) {
            for (BaseElement element : template.attachments) {
                if (element == null) {
                    continue;
                }
                Constraints constraints = element.constraints;
                if (constraints == null) {
                    continue;
                }

                TemplateUtil.Rect rect = TemplateUtil.scaleRectToCanvas(
                        constraints.x, constraints.y,
                        constraints.w, constraints.h,
                        editWidth, editHeight, this.template.modelType);
                // Text uses constraints.rotation, while media boxes use constraints.iosAngle.
                float rotation = element.constraints.rotation;

                if (element instanceof TextElement) {
                    if (element.elementId == 0) {
                        element.elementId = textIdCounter;
                        textIdCounter++;
                    }
                    // Text stickers are added with borders hidden, their text background removed,
                    // and their text redrawn.
                    OKStickerView sticerView = addTextSticker((int) rect.x, (int) rect.y,
                            (int) rect.width, (int) rect.height, rotation, (TextElement) element, false);
                    sticerView.removeTextBgView();
                    ((ShaderTextView) sticerView.getContentView()).refreshText();
                }
            }
        }

        // Delayed by 200 ms so the stickers measure again after the first layout pass.
        postDelayed(this::refreshStickers, 200);

        // Random templates centre each image once; the flag is then cleared and the template
        // marked edited, so this copy does not centre again.
        if (template.isRandom) {
            for (ImageEditView imageEditView : editViews) {
                // 随机模板的图片居中
                imageEditView.fitImageToCenter();
            }
            template.isRandom = false;
            template.isEdited = true;
        }

        loaded = true;
        // With no media elements, no callback would ever arrive, so completion is reported here.
        if (elementLoadCount[0] == 0)
            loadResult.accept(true);
    }

    /**
     * The sticker is 60 px wider than the rect (and 60 px taller when the height is valid) and
     * shifted by 30 px, keeping the text at the rect's position. For example, a 200x80 rect at
     * (100,50) gives a 260x140 sticker at (70,20). An invalid height falls back to WRAP_CONTENT.
     */
    public OKStickerView addTextSticker(int x, int y, int w, int h, float angle, TextElement textElement, boolean isShowText) {
        OKStickerView stickerView = new OKStickerView(getContext());
        LayoutParams params = new LayoutParams(w + 60, h);
        if (TemplateUtil.isValidConstraint(h)) {
            params.height = h + 60;
        } else {
            params.height = LayoutParams.WRAP_CONTENT;
        }
        stickerView.setLayoutParams(params);

        stickerView.setX(x - 60 * 0.5f);
        stickerView.setY(y - 60 * 0.5f);
        Log.e("qwe11111", "createTextElement: " + (y + 60));
        stickerView.setShowBorderAndIcon(isShowText);
        stickerView.setSelect(true);

        ShaderTextView textView = new ShaderTextView(getContext());
        // The text view starts disabled; clearSelection disables it again each time selection is
        // cleared.
        textView.setTextElement(textElement, designScale);
        textView.setEnabled(false);
        stickerView.attachContentView(textView);
        stickerView.setRotation(angle);
        stickerView.setScale(angle);
        stickerViews.add(stickerView);
        overlayLayout.addView(stickerView);
        overlayLayout.post(this::logSizes); // 确保布局完成后再打印尺寸
        return stickerView;
    }

    /**
     * Makes each sticker's content measure again and then updates the sticker's own layout.
     */
    private void refreshStickers() {
        for (OKStickerView stickerView : stickerViews) {
            stickerView.getContentView().requestLayout();
            stickerView.updateLayout();
        }
    }

    private void logSizes() {
        Log.e("qwe11111", "initView: " + overlayLayout.getWidth() + "  " + overlayLayout.getHeight());
    }

    // 空白区域点击回调
    private void onBlankClick(View view) {
        // Clicks on CompositionView itself are forwarded as onBlankAreaClick.
        if (callback != null) {
            callback.onBlankAreaClick();
        }
    }

    // ===================== 内部接口 =====================

    public boolean hasMultipleSelectedEditViews() {
        // Counts boxes whose image has loaded, not boxes that are selected.
        int boxCount = 0;
        for (ImageEditView imageEditView : editViews) {
            if (imageEditView.isImageLoaded()) {
                ++boxCount;
            }
        }
        return boxCount > 1;
    }

    /**
     * All selection, dragging and editing permissions and events go through this interface; with
     * no listener set, boxes can be neither selected nor dragged.
     */
    public interface CompositionListener {

        // 选中媒体元素
        void onEditViewSelected(ImageEditView view);

        // 判断是否可交换
        boolean canLongPressDrag();

        // 释放媒体元素
        void onEditViewReleased(ImageEditView view);

        // 结束编辑
        void onEditViewDragEnd(ImageEditView view);

        // 判断是否可选择
        boolean canSelectEditView(ImageEditView imageEditView);

        // 媒体元素数据更新
        void onMediaElementChanged(ImageEditView view, MediaElement oldElement, MediaElement newElement);

        // 媒体元素交换
        void onEditViewsSwapped(ImageEditView sourceView, ImageEditView targetView);

        // 点击空白区域
        void onBlankAreaClick();
    }
}
