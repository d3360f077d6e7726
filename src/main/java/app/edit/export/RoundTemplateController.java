/*
 * Places a collage template over an image editor and exports it as an image. It builds a
 * CompositionView sized to fit the editor viewport and keeps it in step with the template bean
 * held by the current edit round. User actions on the template, such as picking album images,
 * selecting, dragging or swapping boxes, are written back through the template panel. When the
 * selected box changes, taskQueue is pointed at that box's image and the activity's zoom and
 * transform are refreshed from the viewport info. Export rebuilds the template in a hidden layer
 * at the fixed canvas size, snapshots it after a short delay and saves the bitmap on a background
 * executor.
 */
package app.edit.export;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.util.Consumer;

import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.ExportConfig;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.template.BaseElement;
import com.weltetec.xt.bean.template.Constraints;
import com.weltetec.xt.bean.template.MediaElement;
import com.weltetec.xt.bean.template.TextElement;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundTemplateInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.TemplateUtil;
import com.weltetec.xt.view.TemplateChooseImageView;
import com.weltetec.xt.view.template.CompositionView;
import com.weltetec.xt.view.template.FrameLayoutSicker;
import com.weltetec.xt.view.template.ImageEditView;
import com.weltetec.xt.view.template.OKStickerView;
import com.weltetec.xt.view.template.ShaderTextView;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.utils.EncryptShaderUtil;

import app.billing.MediaFiles;
import app.config.TemplateManager;
import app.image.edit.panel.TemplatePanel;
import app.edit.panel.EditBase;
import app.util.ExifUtils;
import app.util.ScreenUtils;
import app.util.ViewSnapshot;
import app.delivery.AppExecutors;
import app.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 模版编辑与导出
 */
public class RoundTemplateController extends EditModule {

    /**
     * Panel through which every template change is applied, with applyTemplate or
     * applyTemplateWithStep; its visibility also decides whether most composition callbacks act at
     * all.
     */
    public final TemplatePanel roundEditor;

    /**
     * Assigned in onCreate from activity.templateLayout. reloadTemplate removes the old view
     * before adding a new one, so it holds at most one composition view.
     */
    public FrameLayout compositionContainer;
    /**
     * Null when the current round has no template; the show and toggle paths check it before
     * making the container visible.
     */
    public CompositionView compositionView;
    /**
     * Set when a template build or reapply starts and cleared in its completion callback;
     * replaceCurrentImage does nothing while it is true.
     */
    public boolean loading;
    /**
     * Made INVISIBLE in onCreate; it hosts stickerLayer so export can lay out and draw views
     * without showing them.
     */
    public FrameLayout overlayHost;

    /**
     * Source of the template bean, through editInfo.getTemplateBean(); the reload, drag, select
     * and swap paths read and change it.
     */
    public EditRound<RoundTemplateInfo> editRound;
    /**
     * Export canvas width in pixels. Preview coordinates are mapped to export pixels by stageScale
     * = canvasWidth / edit view width.
     */
    public static int canvasWidth = 1080;
    /**
     * 1080 * 1280 / 720 = 1920, so the export canvas defaults to 1080 x 1920, a 9:16 ratio.
     */
    public static int canvasHeight = (int) (canvasWidth * 1280f / 720);

    // 记录当前正在选择图片的ImageEditView
    public ImageEditView pendingImageView;
    /**
     * Created on the first export; renderTemplate clears and refills it on each export.
     */
    public FrameLayoutSicker stickerLayer;
    public TemplateChooseImageView chooseImageView;

    public RoundTemplateController(ImageEditActivity activity, TemplatePanel roundEditor) {
        super(activity);
        this.roundEditor = roundEditor;
    }

    /**
     * Must run before the other methods, because compositionContainer and overlayHost are only
     * assigned here; hiding the overlay keeps export rendering off screen.
     */
    @Override
    public void onCreate() {
        compositionContainer = activity.templateLayout;
        overlayHost = activity.resultContainer;
        overlayHost.setVisibility(View.INVISIBLE);
    }

    /**
     * While the bar is pressed the template layout is hidden so the image below shows. On UP or
     * CANCEL it comes back only if a composition view exists, and otherwise stays GONE.
     */
    public void onMotionToggleBar(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.templateLayout.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            activity.templateLayout.setVisibility(compositionView != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The template panel itself never hides the container. A fullscreen panel hides it only when
     * the activity says the template should be hidden, and any other panel always hides it.
     */
    public void onEditStateHide(EditBase target) {
        if (target instanceof TemplatePanel) {
            return;
        }
        if (activity.isFullscreenPanel(target) && !activity.shouldHideTemplate()) {
            return;
        }
        compositionContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the container again for panels other than the template panel, and only when a
     * composition view exists, so an empty container is never shown.
     */
    public void onEditStateShow(EditBase target) {
        if (target instanceof TemplatePanel) {
            return;
        }
        if (compositionView != null) {
            compositionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Batch mode (fromCutout false) fills empty boxes with the picked items in order. Cutout mode
     * replaces the image of pendingImageView with the first item. pendingImageView is cleared at
     * the end in both modes, so each album result is applied once.
     */
    public void applyAlbumMedia(List<AlbumMedia> mlist, boolean fromCutout) {
        // A null or empty selection clears the pending target, so the next check returns at once.
        if (mlist == null || mlist.isEmpty()) {
            pendingImageView = null;
        }

        if (pendingImageView == null) {
            return;
        }

        if (!fromCutout) {
            activity.showLoadingDialog(true);

            //批处理替换图片
            final int[] leftAdd = {0};
            for (ImageEditView view : compositionView.getImageEditViews()) {
                if (!view.isImageLoaded()) {
                    leftAdd[0]++;
                }
            }
            leftAdd[0] = Math.min(leftAdd[0], mlist.size());
            // Box data is collected into a copy of the template and pushed to the panel once,
            // after the last load, instead of once per image.
            final TemplateBean holder = compositionView.getTemplate().instanceCopy();
            for (AlbumMedia one : mlist) {
                //添加图片
                String templateMedia = one.getPath();
                String thumb = one.getPath();
                if (templateMedia == null) {
                    continue;
                }
                ImageEditView imageEditView = null;
                // Takes the first view whose image is not loaded; when none is found, the picked
                // item is skipped.
                for (ImageEditView i : compositionView.getImageEditViews()) {
                    if (!i.isImageLoaded()) {
                        imageEditView = i;
                        break;
                    }
                }
                if (imageEditView == null) {
                    continue;
                }
                final ImageEditView finalImageEditView = imageEditView;
                finalImageEditView.setImageSources(thumb, templateMedia, finalImageEditView.isImageLoaded(),
                        false, ok -> {
                            // Deep-copies the loaded view's media element into the box of the
                            // holder copy that has the same boxId.
                            for (BaseElement baseElement : holder.pictureBoxes) {
                                if (baseElement == null || baseElement.constraints == null || !(baseElement instanceof MediaElement)) {
                                    continue;
                                }

                                MediaElement mediaElement = (MediaElement) baseElement;
                                if (mediaElement.boxId == finalImageEditView.getMediaElement().boxId) {
                                    mediaElement.depthCopyElement(finalImageEditView.getMediaElement());
                                }
                            }
                            // Once the counter reaches zero, the dialog closes, the panel's
                            // template receives the holder's contents and the current selection is
                            // reselected.
                            leftAdd[0]--;
                            if (leftAdd[0] == 0) {
                                activity.showLoadingDialog(false);
                                roundEditor.applyTemplate(newBean -> newBean.copy(holder));
                                compositionView.selectEditView(compositionView.getSelectImageEditView());
                            }
                        });
            }
        } else {
            // Only the first picked item is used in cutout mode.
            AlbumMedia one = mlist.get(0);
            String templateMedia = one.getPath();
            String thumb = one.getPath();
            if (templateMedia != null) {
                activity.showLoadingDialog(true);
                //替换当前选中的图片
                if (taskQueue != null) {
                    taskQueue.setSource(thumb, needSetRectTemplateSize -> {
                        syncViewportAfterDelete(needSetRectTemplateSize);
                    });
                }
                compositionView.selectEditView(pendingImageView);
                final ImageEditView targetView = pendingImageView;
                // After the image loads, the panel's template keeps the view template's
                // selectedPicture and receives a deep copy of the target view's element for the
                // matching boxId.
                targetView.setImageSources(thumb, templateMedia, targetView.isImageLoaded(), true, ok -> {
                    activity.showLoadingDialog(false);
                    roundEditor.applyTemplate(newBean -> {
                        newBean.selectedPicture = compositionView.getTemplate().selectedPicture;
                        if (newBean.pictureBoxes != null) {
                            for (BaseElement baseElement : newBean.pictureBoxes) {
                                if (baseElement == null || baseElement.constraints == null || !(baseElement instanceof MediaElement)) {
                                    continue;
                                }
                                MediaElement mediaElement = (MediaElement) baseElement;
                                if (mediaElement.boxId == targetView.getMediaElement().boxId) {
                                    mediaElement.depthCopyElement(targetView.getMediaElement());
                                }
                            }
                        }
                    });
                });
            }
        }
        pendingImageView = null;
    }

    public void replaceCurrentImageAuto() {
        replaceCurrentImage(false);
    }

    /**
     * Pushes the editor's current image into the selected box. It runs only when the template
     * panel is hidden or force is true, and never while loading. The image is the current step's
     * round image if there is one, otherwise the media's edit URI; the thumbnail is always the
     * edit URI.
     */
    public void replaceCurrentImage(boolean force) {
        if (compositionView != null) {
            boolean shouldUpdate = !roundEditor.isViewVisible() || force;
            if (loading || !shouldUpdate) {
                return;
            }
            String nowImagePath;
            RoundStep roundStep = activity.getCurrentStep();
            if (roundStep != null && roundStep.roundImage != null) {
                nowImagePath = roundStep.roundImage.path;
            } else {
                nowImagePath = activity.editMedia.editUri;
            }
            String originThumbPath = activity.editMedia.editUri;
            ImageEditView selectImageEditView = compositionView.getSelectImageEditView();
            TemplateBean tmp = editRound != null ? editRound.editInfo.getTemplateBean() : null;
            if (selectImageEditView != null) {
                //更新一下图片路径同时保持加载状态
                if (nowImagePath != null && !TextUtils.equals(nowImagePath, selectImageEditView.getMediaElement().useImage)) {
                    selectImageEditView.setImageSources(originThumbPath, nowImagePath, selectImageEditView.isImageLoaded(), false, null);
                }
            }

            //更新模版内数据
            if (tmp != null) {
                MediaElement selectedMediaElement = tmp.getSelectedMediaElement();
                if (selectedMediaElement != null) {
                    selectedMediaElement.useImage = nowImagePath;
                }
            }
        }
    }

    public void reloadTemplateWithoutCallback() {
        reloadTemplate(null);
    }

    /**
     * Handles three cases. With no template it tears the view down and restores the plain image.
     * With a different template it builds a new view. With the same template it reapplies element
     * data to the existing views. The callback receives null in the first case and the view's
     * template in the others.
     */
    public void reloadTemplate(Consumer<TemplateBean> callback) {
        TemplateBean templateBean = editRound != null && editRound.editInfo != null ? editRound.editInfo.getTemplateBean() : null;
        if (templateBean == null) {
            if (compositionView != null) {
                // Detaches the view and releases its resources before the reference is dropped.
                compositionContainer.removeView(compositionView);
                compositionView.releaseResources();
                compositionView = null;
            }
            compositionContainer.setVisibility(View.GONE);
            //这里需要加载新的图片给底版
            String nowImagePath;
            RoundStep roundStep = activity.getCurrentStep();
            if (roundStep != null && roundStep.roundImage != null) {
                nowImagePath = roundStep.roundImage.path;
            } else {
                nowImagePath = activity.editMedia.editUri;
            }
            if (!TextUtils.isEmpty(nowImagePath)) {
                // Sends the current image back to the task queue; once it is loaded, the viewport
                // is resynced.
                taskQueue.setSource(nowImagePath, this::syncViewportAfterLoad);
            }
            if (callback != null) {
                callback.accept(null);
            }
            return;
        }

        // A new view is built when none exists, or when the bean is a different object and also
        // has a different templateId. The same object, or the same templateId, reuses the existing
        // view.
        if (compositionView == null || (compositionView.getTemplate() != templateBean && compositionView.getTemplate().templateId != templateBean.templateId)) {
            if (compositionView != null) { //新建一个模版预览
                compositionContainer.removeView(compositionView);
                compositionView.releaseResources();
            }
            // Fits the template ratio into the viewport minus 25 dp. Example: a 1080 x 1800
            // viewport with 25 dp = 75 px gives 1080 x 1725 and fitWH 0.626; a 720 x 1280 template
            // has ratio 0.5625, which is smaller, so the view is height-bound at 970 x 1725.
            int[] imageOriginSize = taskQueue.getPostPass().getViewportInfo();
            //放到容器中
            float availableW = imageOriginSize[0];
            float availableH = imageOriginSize[1] - ScreenUtils.dpToPx(25.0f);
            float fitWH = availableW / availableH;
            // When the template has no usable size, it falls back to a 9:16 ratio.
            float baseViewRadio = templateBean.width > 0 && templateBean.height > 0 ? templateBean.width / (float) templateBean.height : 0.5625f;
            int baseViewH = 0;
            int baseViewW = 0;
            // The container is relatively taller than the template, so the width is filled and the
            // height follows from the ratio.
            if (fitWH < baseViewRadio) { //容器高一点
                baseViewW = (int) availableW;
                baseViewH = (int) (baseViewW / baseViewRadio);
            } else {
                baseViewH = (int) availableH;
                baseViewW = (int) (availableH * baseViewRadio);
            }

            //最终展示容器是baseViewW x baseViewH
            loading = true;
            compositionView = new CompositionView(activity);
            compositionView.setBackgroundColor(Color.YELLOW);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(baseViewW, baseViewH);
            layoutParams.gravity = Gravity.CENTER;
            compositionView.setLayoutParams(layoutParams);
            //这里需要加载新的图片给底版
            compositionView.initTemplate(baseViewW, baseViewH, templateBean, ok -> {
                loading = false;
                //底版视图准备完成
                if (compositionView != null) {
                    if (callback != null) {
                        callback.accept(compositionView.getTemplate());
                    }
                    compositionView.selectEditView(compositionView.getSelectImageEditView());
                }
            });
            // Routes the view's gestures to the handlers in compositionCallback.
            compositionView.setCallback(compositionCallback);
            compositionContainer.setVisibility(View.VISIBLE);
            compositionContainer.addView(compositionView);

            // Points the task queue at the selected box's image, so the editor works on the same
            // picture the template shows as selected.
            if (taskQueue != null && templateBean.getSelectedMediaElement() != null) {
                taskQueue.setSource(templateBean.getSelectedMediaElement().useImage, needSetRectTemplateSize -> {
                    syncViewportAfterSwitch(needSetRectTemplateSize);
                });
            }
        } else {
            loading = true;
            // Counts the bean's boxes that also exist in the view's template. Each matching view's
            // applyTemplateElement callback decrements the count, and the call that brings it to
            // zero reports completion and clears loading.
            final int[] left = {0};
            for (BaseElement baseElement : templateBean.pictureBoxes) {
                if (baseElement == null || baseElement.constraints == null || !(baseElement instanceof MediaElement)) {
                    continue;
                }
                MediaElement mediaElement = (MediaElement) baseElement;
                MediaElement target = compositionView.getTemplate().getTargetMediaElement(mediaElement.boxId);
                if (target != null) {
                    left[0]++;
                }
            }
            // Matches each view to the bean's element by boxId and applies that element to the
            // view.
            for (ImageEditView view : compositionView.getImageEditViews()) {
                for (BaseElement baseElement : templateBean.pictureBoxes) {
                    if (baseElement == null || baseElement.constraints == null || !(baseElement instanceof MediaElement)) {
                        continue;
                    }
                    MediaElement mediaElement = (MediaElement) baseElement;
                    if (mediaElement.boxId == view.getMediaElement().boxId) {
                        view.applyTemplateElement(mediaElement, ok -> {
                            left[0]--;
                            if (left[0] == 0) {
                                if (callback != null) {
                                    callback.accept(compositionView.getTemplate());
                                }
                                loading = false;
                            }
                        });
                    }
                }
            }
            // When the selection differs, it is copied over and the task queue switches to the
            // newly selected box's image.
            if (compositionView.getTemplate().selectedPicture != templateBean.selectedPicture) {
                compositionView.getTemplate().selectedPicture = templateBean.selectedPicture;
                if (taskQueue != null) {
                    taskQueue.setSource(compositionView.getSelectImageEditView().getMediaElement().useImage, needSetRectTemplateSize -> {
                        syncViewportAfterCopy(needSetRectTemplateSize);
                    });
                }
            }
            // Reselects the selected view so the selection state matches the template.
            compositionView.selectEditView(compositionView.getSelectImageEditView());
        }
    }

    /**
     * Handlers for gestures on the composition view. Most return at once when the template panel
     * is hidden, so gestures made while other panels are open do not change the template.
     */
    public final CompositionView.CompositionListener compositionCallback = new CompositionView.CompositionListener() {
        @Override
        public void onEditViewSelected(ImageEditView view) {
            if (!roundEditor.isViewVisible()) {
                return;
            }
            //点击选择图片
            if (view.isImageLoaded()) {
                pendingImageView = view;
                activity.openAlbum(true, 1);
            }
        }

        @Override
        public boolean canLongPressDrag() {
            return roundEditor.isViewVisible();
        }

        @Override
        public void onEditViewReleased(ImageEditView view) {
            if (!roundEditor.isViewVisible()) {
                return;
            }
            //图片未载入时，统计缺少图片的数量并打开相册
            TemplateBean template = compositionView.getTemplate();
            int totalCount = 0;
            if (template.pictureBoxes != null) {
                for (BaseElement baseElement : template.pictureBoxes) {
                    if (baseElement == null || baseElement.constraints == null || !(baseElement instanceof MediaElement)) {
                        continue;
                    }

                    MediaElement mediaElement = (MediaElement) baseElement;
                    if (!TextUtils.isEmpty(mediaElement.useImage) && new File(mediaElement.useImage).exists()) {
                        continue;
                    }
                    totalCount++;
                }
            }
            if (!view.isImageLoaded()) {
                pendingImageView = view;
                activity.openAlbum(false, totalCount);
            }
        }

        @Override
        public void onEditViewDragEnd(ImageEditView view) {
            if (!roundEditor.isViewVisible()) {
                return;
            }
            //缩放、移动、旋转实时更新至底版
            TemplateBean template = editRound.editInfo.getTemplateBean();

            ImageEditView testView = null;
            for (ImageEditView imageEditView : compositionView.getImageEditViews()) {
                if (imageEditView.isImageLoaded()) {
                    template.selectedPicture = imageEditView.getMediaElement().boxId;
                    compositionView.selectEditView(imageEditView);
                    testView = imageEditView;
                }
            }

            //将视图数据复制到模版
            MediaElement targetElement = template.getTargetMediaElement(view.getMediaElement().boxId);
            targetElement.copyElement(view.getMediaElement());

            ImageEditView finalTestView = testView;
            roundEditor.applyTemplateWithStep(newBean -> newBean.copy(template), step -> {
                if (finalTestView != null) {
                    step.roundImage = new RoundStep.RoundImage(finalTestView.getMediaElement().useImage, finalTestView.getImageWidth(), finalTestView.getImageHeight());
                }
            });
            if (taskQueue != null) {
                if (finalTestView != null) {
                    taskQueue.setSource(finalTestView.getMediaElement().useImage, needSetRectTemplateSize -> {
                        syncViewportAfterLoad(needSetRectTemplateSize);
                    });
                }
            }
        }

        @Override
        public boolean canSelectEditView(ImageEditView touchView) {
            if (touchView.isImageLoaded()) {
                if (compositionView == null) {
                    return true;
                }
                final TemplateBean holder = compositionView.getTemplate();
                if (holder.selectedPicture == touchView.getMediaElement().boxId) {
                    return true;
                }

                holder.selectedPicture = touchView.getMediaElement().boxId;
                editRound.editInfo.getTemplateBean().selectedPicture = touchView.getMediaElement().boxId;
                roundEditor.applyTemplateWithStep(newBean -> newBean.selectedPicture = touchView.getMediaElement().boxId, step -> {
                    step.roundImage = new RoundStep.RoundImage(touchView.getMediaElement().useImage, touchView.getImageWidth(), touchView.getImageHeight());
                });
                if (taskQueue != null) {
                    taskQueue.setSource(touchView.getMediaElement().useImage, needSetRectTemplateSize -> {
                        syncViewportAfterSwitch(needSetRectTemplateSize);
                    });
                }
            }
            return true;
        }

        @Override
        public void onBlankAreaClick() {

        }

        @Override
        public void onMediaElementChanged(ImageEditView view, MediaElement old, MediaElement newInfo) {
            if (!roundEditor.isViewVisible()) {
                return;
            }
            //换图后更新对应数据至底版
            roundEditor.applyTemplate(template -> {
                if (template.pictureBoxes != null) {
                    for (BaseElement baseElement : template.pictureBoxes) {
                        if (baseElement == null || baseElement.constraints == null || !(baseElement instanceof MediaElement)) {
                            continue;
                        }
                        MediaElement mediaElement = (MediaElement) baseElement;
                        //这里一定要克隆，不可以直接对应替换
                        if (mediaElement.boxId == newInfo.boxId) {
                            mediaElement.depthCopyElement(newInfo);
                        }
                    }
                }
            });
        }

        @Override
        public void onEditViewsSwapped(ImageEditView origin, ImageEditView target) {
            if (!roundEditor.isViewVisible()) {
                return;
            }
            //交换底版
            if (origin.isImageLoaded() && target.isImageLoaded()) {
                TemplateBean template = editRound.editInfo.getTemplateBean();
                MediaElement base01 = template.getTargetMediaElement(origin.getMediaElement().boxId);
                MediaElement base02 = template.getTargetMediaElement(target.getMediaElement().boxId);
                base01.swapElementContent(base02);
                //清空imagePos
                Arrays.fill(base01.imagePos, 0f);
                Arrays.fill(base02.imagePos, 0f);
                if (template.selectedPicture == base01.boxId) {
                    template.selectedPicture = base02.boxId;
                } else if (template.selectedPicture == base02.boxId) {
                    template.selectedPicture = base01.boxId;
                }
                // The template object is unchanged, so reloadTemplate takes its reapply path; the
                // callback then copies the result into the panel.
                reloadTemplate(new Consumer<TemplateBean>() {
                    @Override
                    public void accept(TemplateBean templateBean) {
                        roundEditor.applyTemplate(newBean -> newBean.copy(templateBean));
                    }
                });
            }
        }
    };

    public boolean hasTemplate() {
        return editRound != null && editRound.editInfo.getTemplateBean() != null;
    }

    /**
     * Rebuilds the export layer from the target template. It first refreshes the preview text
     * stickers bound to the target's attachments, then clears the layer, sets the background, adds
     * media boxes scaled by stageScale, adds a widget image covering the whole canvas and adds
     * text attachments as stickers.
     */
    public final void renderTemplate(TemplateBean target, boolean useAlpha, int canvasW, int canvasH) {
        // Sync text in sticker items first
        for (OKStickerView okStickerView : compositionView.getOkStickerViews()) {
            for (BaseElement attachment : target.attachments) {
                ShaderTextView contentView = (ShaderTextView) okStickerView.getContentView();
                if (contentView.getTextElement() == attachment) {
                    contentView.refreshText();
                    okStickerView.syncConstraints();
                }
            }
        }

        stickerLayer.removeAllViewsInLayout();
        // Starts from a transparent background; if setting the template colour throws, the
        // background stays transparent.
        stickerLayer.setBackgroundColor(0x00FFFFFF);
        try {
            stickerLayer.setBackgroundColor(target.backgroupColor);
        } catch (Exception e) {
        }

        // Example: an edit view 540 px wide gives stageScale 1080 / 540 = 2.
        float stageScale = (float) canvasWidth / compositionView.getEditViewW();

        //图片
        for (BaseElement baseElement : target.pictureBoxes) {
            if (baseElement instanceof MediaElement) {
                Constraints constraints = baseElement.constraints;
                // Box constraints are converted using the edit view size and the model type, then
                // multiplied by stageScale to reach export pixels.
                TemplateUtil.Rect rect = TemplateUtil.scaleRectToCanvas(constraints.x, constraints.y, constraints.w, constraints.h,
                        compositionView.getEditViewW(), compositionView.getEditViewH(), target.modelType);
                TemplateUtil.Rect stageRect = new TemplateUtil.Rect(rect.x * stageScale, rect.y * stageScale, rect.width * stageScale, rect.height * stageScale);

                addMediaView(target, (int) stageRect.x, (int) stageRect.y, (int) stageRect.width, (int) stageRect.height, (MediaElement) baseElement, target.pictureBox.size(), stickerLayer);
            }
        }

        //widget组件
        if (!TextUtils.isEmpty(target.widgetName)) {
            addWidgetView(0, 0, canvasW, canvasH, target.widgetName, target.hueImagePath, stickerLayer);
        }

        //文字/形状
        for (BaseElement attachment : target.attachments) {
            if (attachment == null || attachment.constraints == null) {
                continue;
            }
            Constraints constraints = attachment.constraints;
            float rotation = constraints.rotation;
            TemplateUtil.Rect rect;
            if (attachment instanceof TextElement) {
                // Text rects use the raw constraints times stageScale, without the
                // scaleRectToCanvas step used for media boxes.
                rect = new TemplateUtil.Rect(constraints.x * stageScale, constraints.y * stageScale, constraints.w * stageScale, constraints.h * stageScale);
            } else {
                rect = TemplateUtil.computeElementRect(attachment, canvasW, canvasH);
            }

            if (attachment instanceof TextElement) {
                int targetW = constraints.w;
                addTextStickerView((int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height, rotation, (TextElement) attachment, targetW, stickerLayer);
            }
        }

        // With alpha, the background is set fully transparent after everything else, which
        // overrides the template colour.
        if (useAlpha) {
            stickerLayer.setBackgroundColor(Color.parseColor("#00ffffff"));
        }
        stickerLayer.invalidate();
    }

    /**
     * Runs on the executor. Width and height are read before the bitmap is recycled. EXIF is
     * copied from the original media only when the save succeeded and keepExif is set.
     */
    private void saveBitmap(Bitmap bitmap, boolean allowJpg, int quality, boolean keepExif, ExportModule.ExportListener exportListener) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Writes JPEG when allowed, otherwise PNG.
        String path = allowJpg ? MediaFiles.newCachedJpgPath() : MediaFiles.newCachedPngPath();
        boolean saveSuccess = BitmapUtil.saveBitmapWithQuality(bitmap, path, quality);
        if (BitmapUtil.isBitmapValid(bitmap)) {
            bitmap.recycle();
        }
        if (saveSuccess) {
            if (keepExif) {
                ExifUtils.copyExif(activity, activity.editMedia.originalUri, path);
            }
            exportListener.onFile(path, w, h);
        } else {
            exportListener.onFailure();
        }
    }

    /**
     * Takes the snapshot on the calling thread and clears the layer straight away; encoding and
     * writing run on AppExecutors.
     */
    private void captureAndSave(ExportModule.ExportListener callback, boolean allowJpg, int quality, boolean keepExif) {
        Bitmap bitmap = ViewSnapshot.capture(stickerLayer);
        if (bitmap == null) {
            callback.onFailure();
            return;
        }
        stickerLayer.removeAllViewsInLayout();

        AppExecutors.execute(() -> saveBitmap(bitmap, allowJpg, quality, keepExif, callback));
    }

    /**
     * Defaults are quality 100, no EXIF and JPEG unless alpha is wanted. An export config with
     * format 1 forces PNG.
     */
    public void exportTemplate(boolean allowAlpha, ExportModule.ExportListener callback) {
        int quality = 100;
        boolean keepExif = false;
        boolean allowJpg = !allowAlpha;
        ExportConfig exportConfig = activity.getExportConfig();
        if (exportConfig != null) {
            quality = exportConfig.quality;
            keepExif = exportConfig.saveExif;
            allowJpg = !allowAlpha && exportConfig.format != 1;
        }

        // Fits the template ratio into the canvas. Example: canvas ratio 0.5625; a square template
        // (1.0) is wider, so the canvas becomes 1080 x 1080. A 720 x 1680 template (about 0.4286)
        // keeps height 1920 and gets width 822.
        float ratio = canvasWidth / (float) canvasHeight;
        //底版应该对齐显示
        float alignRatio;
        int designW = compositionView.getTemplate().width;
        int designH = compositionView.getTemplate().height;
        if (designW > 0 && designH > 0) {
            alignRatio = designW / (float) designH;
        } else {
            alignRatio = ratio;
        }
        int canvasW;
        int canvasH;
        if (ratio < alignRatio) {
            canvasW = canvasWidth;
            canvasH = (int) (canvasW / alignRatio);
        } else {
            canvasH = canvasHeight;
            canvasW = (int) (canvasH * alignRatio);
        }
        // The layer is created once, with the size of the first export, and attached to the hidden
        // overlay host.
        if (stickerLayer == null) {
            stickerLayer = new FrameLayoutSicker(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(canvasW, canvasH);
            stickerLayer.setLayoutParams(params);
            stickerLayer.setBackgroundColor(0x00FFFFFF);
            overlayHost.addView(stickerLayer);
        }

        renderTemplate(compositionView.getTemplate(), !allowJpg, canvasW, canvasH);
        //延迟后截图保存
        final boolean exportAllowJpg = allowJpg;
        final int exportQuality = quality;
        final boolean exportKeepExif = keepExif;
        // The 100 ms delay gives the rebuilt layer time to lay out and draw before the snapshot is
        // taken.
        stickerLayer.postDelayed(() -> {
            captureAndSave(callback, exportAllowJpg, exportQuality, exportKeepExif);
        }, 100);
    }

    //------------------------------子组件------------------------------

    public final void addWidgetView(int x, int y, int w, int h, String widgetName, String hueImagePath, ViewGroup container) {
        // The widget image covers the given rect, center-cropped. It comes from hueImagePath when
        // that file exists, otherwise from the widget directory resolved by TemplateManager; a
        // readable image file is decoded directly, and any other file goes through
        // EncryptShaderUtil.
        ImageView myView = new ImageView(activity);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
        myView.setLayoutParams(rlp);
        myView.setX(x);
        myView.setY(y);

        myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = null;
        File file = !TextUtils.isEmpty(hueImagePath) ? new File(hueImagePath) : null;
        if (file != null && file.exists()) {
            bitmap = BitmapUtil.decodeScaledBitmap(hueImagePath);
        } else {
            //获取widget并填充数据
            String pathInternal = "encrypt/widget_webp/";
            String imagePath = TemplateManager.resolveFile(pathInternal, widgetName).getPath();
            if (BitmapUtil.isValidImageFile(imagePath)) {
                bitmap = BitmapUtil.decodeScaledBitmap(imagePath);
            } else {
                bitmap = EncryptShaderUtil.instance.getImageFromFullPath(imagePath);
            }
        }
        myView.setImageBitmap(bitmap);
        container.addView(myView);
    }

    /**
     * Boxes without an existing image file are skipped. For templateId 10 with a customIconId, the
     * view gets a point 70 px from the right edge and 20 px above the vertical middle.
     */
    public final void addMediaView(TemplateBean template, int x, int y, int w, int h, MediaElement element, int totalCount, ViewGroup container) {
        if (TextUtils.isEmpty(element.useImage) || !FileUtils.exists(element.useImage)) {
            return;
        }

        ImageEditView editView;
        if (template.templateId == 10 && element.customIconId != null) {
            editView = new ImageEditView(activity, new Point(w - 70, h / 2 - 20));
        } else {
            editView = new ImageEditView(activity, null);
        }
        editView.setImageCount(totalCount);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
        editView.setX(x);
        editView.setY(y);
        editView.setLayoutParams(rlp);
        editView.setTemplate(rlp.width, rlp.height, element.constraints.iosAngle, element, false, true);
        container.addView(editView);
    }

    /**
     * The sticker frame is 60 px larger than the text in each axis and shifted by -30, leaving a
     * 30 px margin on every side. When h is not a valid constraint, the height wraps its content.
     */
    public final void addTextStickerView(int x, int y, int w, int h, float rotation, TextElement textElement, int standW, ViewGroup container) {
        OKStickerView stickerView = new OKStickerView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w + 60, h);
        if (TemplateUtil.isValidConstraint(h)) {
            params.height = h + 60;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        stickerView.setLayoutParams(params);
        stickerView.setX(x - 30.0f);
        stickerView.setY(y - 30.0f);
        // Border and icons are hidden so they do not appear in the snapshot.
        stickerView.setShowBorderAndIcon(false);
        stickerView.setSelect(true);

        ShaderTextView shaderTextView = new ShaderTextView(activity);
        shaderTextView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        shaderTextView.setTextElement(textElement, compositionView.designScale);
        // Disabled so the text view does not react to input inside the export layer.
        shaderTextView.setEnabled(false);
        // The font size is scaled to export pixels (fontSize 40 with stageScale 2 gives 80), and
        // fitTextSize then sets the final size from it and the widths.
        float sourceTargetW = textElement.fontSize;
        float stageScale = (float) canvasWidth / compositionView.getEditViewW();
        float targetW = sourceTargetW * stageScale;
        float resultTextSize = stickerView.fitTextSize(shaderTextView, standW, w, sourceTargetW, targetW, compositionView.designScale);
        shaderTextView.setTextSizeForResult(resultTextSize);
        shaderTextView.setDrawBg(true);

        stickerView.attachContentView(shaderTextView);

        stickerView.setRotation(rotation);
        container.addView(stickerView);
    }

    /**
     * Refreshes the selection drawing of the composition view, if there is one.
     */
    public void pauseComposition() {
        if (compositionView != null) {
            compositionView.refreshSelection();
        }
    }

    /**
     * Clears the selection first, then refreshes, so no box remains drawn as selected.
     */
    public void releaseComposition() {
        if (compositionView != null) {
            compositionView.clearSelection();
            compositionView.refreshSelection();
        }
    }

    /**
     * Reads the viewport info on the calling thread, then on the UI thread sets up the zoom
     * controller with all four values and reports entries 2 and 3 as the new image size. The three
     * methods below have the same body.
     */
    private void syncViewportAfterLoad(boolean needSetRectTemplateSize) {
        int[] imageOriginSize = taskQueue.getPostPass().getViewportInfo();
        //刷新坐标信息
        activity.runOnUiThread(() -> {
            activity.zoomController.setupImageForced(imageOriginSize[0], imageOriginSize[1], imageOriginSize[2], imageOriginSize[3], true);
            activity.refreshTransform();
            activity.onImageSizeChanged(imageOriginSize[2], imageOriginSize[3]);
        });
    }

    private void syncViewportAfterSwitch(boolean needSetRectTemplateSize) {
        int[] imageOriginSize = taskQueue.getPostPass().getViewportInfo();
        activity.runOnUiThread(() -> {
            activity.zoomController.setupImageForced(imageOriginSize[0], imageOriginSize[1], imageOriginSize[2], imageOriginSize[3], true);
            activity.refreshTransform();
            activity.onImageSizeChanged(imageOriginSize[2], imageOriginSize[3]);
        });
    }

    private void syncViewportAfterDelete(boolean needSetRectTemplateSize) {
        int[] imageOriginSize = taskQueue.getPostPass().getViewportInfo();
        activity.runOnUiThread(() -> {
            activity.zoomController.setupImageForced(imageOriginSize[0], imageOriginSize[1], imageOriginSize[2], imageOriginSize[3], true);
            activity.refreshTransform();
            activity.onImageSizeChanged(imageOriginSize[2], imageOriginSize[3]);
        });
    }

    private void syncViewportAfterCopy(boolean needSetRectTemplateSize) {
        int[] imageOriginSize = taskQueue.getPostPass().getViewportInfo();
        activity.runOnUiThread(() -> {
            activity.zoomController.setupImageForced(imageOriginSize[0], imageOriginSize[1], imageOriginSize[2], imageOriginSize[3], true);
            activity.refreshTransform();
            activity.onImageSizeChanged(imageOriginSize[2], imageOriginSize[3]);
        });
    }
}
