/*
 * Applies cartoon styles to the editor's photo through one of two paths. In the full path, the
 * whole photo is scaled into a square, uploaded, committed and downloaded as one result. In the
 * partial path, each detected face is cropped and cut out, then cartoonized either with
 * CartoonManager.distill or as an uploaded zip, and the faces are blended back over the photo. A
 * pick in the adapter runs selectCartoon and startCartoon, then processFull or processPartial;
 * both end in setResultBitmap, which saves and shows the result, records it in the current round
 * and lets onCartoonApplied push a history step. Remote and distill work report through
 * uploadCallback and distillCallback, and those callbacks ignore themselves once a newer selection
 * replaces them or finishLoadingWith clears them. The applying, processing and cancelled flags,
 * the shared loading dialog and progressAnimator coordinate the UI thread with the background
 * tasks started through ThreadUtils.
 */
package com.weltetec.xt.activity.image.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.CartoonAdapter;
import com.weltetec.xt.bean.CartoonBean;
import com.weltetec.xt.bean.CartoonFaceBean;
import com.weltetec.xt.bean.CartoonGroup;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.detect.face.FaceMath;
import com.weltetec.xt.detect.segment.BitmapSaver;
import app.dialog.ConfirmDialog;
import app.dialog.LoadingDialog2;
import com.weltetec.xt.feature.TargetType;
import com.weltetec.xt.manager.CartoonManager;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.CartoonConfigManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCartoonInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.filter.beauty.face.FaceWarp;
import com.weltetec.xt.render.filter.beauty.face.GeometryUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.FileUtil;
import com.weltetec.xt.util.LocaleHelper;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.utils.ZipUtils;

import lib.image.enhance.ImageEnhancer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Rounds here carry a RoundCartoonInfo, where saveResult records the chosen CartoonBean per
 * selected face, the saved result path and the replace flag, and onSave, hasProCartoon and
 * undo/redo read them back.
 */
public class EditCartoonPanel extends BaseEditPanel<RoundCartoonInfo> {
    @BindView(R.id.srv_cartoon_group)
    SmartRecyclerView cartoonRv;

    private CartoonAdapter cartoonAdapter;
    private CartoonGroup currentGroup;
    private CartoonBean currentBean;
    private SmartLinearLayoutManager layoutManager;
    private List<CartoonGroup> cartoonGroups;
    private LoadingDialog2 loadingDialog;
    private TipToast tipToast;

    /**
     * Set when a selection starts and cleared once distilled faces or a downloaded file arrive;
     * the loading dialog's cancel callback acts only while it is true. Volatile because callbacks
     * and background tasks read and write it off the UI thread.
     */
    private volatile boolean processing;
    /**
     * Set by the dialog's cancel callback and reset by each selection; the upload callbacks and
     * the download handlers stop their chain when they see it.
     */
    private volatile boolean cancelled;

    /**
     * Guard for one running job: set in selectCartoon and cleared in finishLoadingWith, and read
     * by isBusy, onCloseClick and selectCartoon so a second style cannot start or the panel close
     * mid-job.
     */
    private boolean applying;

    /**
     * Latest result that is shown; setResultBitmap and restoreResultBitmap recycle the old one
     * before replacing it. selectCartoon does nothing while this is not a valid bitmap.
     */
    private Bitmap editBitmap;
    /**
     * Unedited source from loadPhoto; compose, crop, align and blend steps all copy from it, so a
     * new style starts from the source instead of stacking on the previous result.
     */
    private Bitmap photoBitmap;
    /**
     * Cached square input for the full path, built by createCropBitmap and reused while still
     * valid.
     */
    private Bitmap cropBitmap;
    /**
     * Set by createCropBitmap to the whole photo bounds; applyCartoon and alignToCrop size and
     * place the full result with it and cropCenter, so createCropBitmap has to run before them.
     */
    private RectF cropRect;
    private float[] cropCenter;

    /**
     * Per-face data built once per showing by collectFaces and filled in by cropFaces (crop rect,
     * center, cached paths); onShow clears it.
     */
    private List<CartoonFaceBean> faceBeans = new ArrayList<>();
    /**
     * Set when the widest detected face is under a twelfth of the photo width; onCartoonApplied
     * then shows a warning for non-none styles. Only onShow resets it.
     */
    private boolean smallFace = false;

    private boolean proLocked;

    /**
     * A new instance is made for each selection and both are nulled by finishLoadingWith; their
     * callbacks compare themselves against these fields to drop replies from an old job.
     */
    private CartoonManager.CartoonCallback uploadCallback;
    private CartoonManager.DistillCallback distillCallback;
    /**
     * True when the bean supports distill but its model is not ready yet; it switches the dialog
     * text, turns on the progress bar and starts distill progress at 6 instead of 0.
     */
    private volatile boolean needDistill = false;
    /**
     * True on the partial path and false on the full path; it only selects which analytics event
     * names the loading dialog reports.
     */
    private boolean multiFace = false;

    public EditCartoonPanel(ImageEditActivity activity) {
        super(activity, PanelType.Mode.FACE);
    }

    @Override
    public int getEditType() {
        // The same value 43 tags the FuncStep in pushHistoryStep and filters steps in onRedo and
        // onUndo, so these have to match.
        return 43;
    }

    @Override
    public TargetType getTargetType() {
        return TargetType.FACES;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_cartoon_panel;
    }

    @Override
    public boolean onBackPressed() {
        return handleBack();
    }

    @Override
    public boolean isBusy() {
        // A running job makes the panel busy even when the base class would not.
        if (applying) {
            return true;
        }
        return super.isBusy();
    }

    @Override
    public boolean isProLocked() {
        return proLocked;
    }

    @Override
    public void onCloseClick() {
        // Close clicks are ignored while a job runs; otherwise handleBack may quit, ask first, or
        // do nothing.
        if (applying) {
            return;
        }
        handleBack();
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // Press shows the original on the cartoon render and release returns to the result.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getCartoonRender().setShowOrigin(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getCartoonRender().setShowOrigin(false);
        }
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        // Index 0 of a detect result holds the face count (collectFaces loops that many times), so
        // null or 0 means no face was found.
        float[] faceResult = PanelType.detectResults.get(getDetectKey());
        if (faceResult == null || faceResult[0] == 0f) {
            // The overlay is built only when the render is ready; otherwise null is returned and
            // nothing is shown.
            if (imageEditor != null && imageEditor.isRenderReady()) {
                // The image rect is moved down by the activity's top offset before it is handed to
                // the overlay as the identify area.
                int offset = activity.getTopOffset();
                RectF identifyRect = activity.imageContainer.getImageRect();
                identifyRect.top += offset;
                identifyRect.bottom += offset;
                boolean face = panelType == PanelType.Mode.FACE;
                final IdentifyControlView identifyView = new IdentifyControlView(activity, face);
                HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
                builder.setTarget(activity.backIv, HighlightView.HighlightShape.Rectangle);
                builder.setRatio(0.69f);
                builder.setCorner(ScreenUtils.dpToPx(6));
                identifyView.addHighlight(builder.build());
                // The save button gets a second highlight only outside FACE mode; this panel
                // passes FACE to its base constructor.
                if (!face) {
                    HighlightView.HighlightBuilder builder2 = new HighlightView.HighlightBuilder();
                    builder2.setTarget(activity.saveIv, HighlightView.HighlightShape.Rectangle);
                    builder2.setRatio(0.69f);
                    builder2.setCorner(ScreenUtils.dpToPx(6));
                    identifyView.addHighlight(builder2.build());
                }
                identifyView.setIdentifyRect(identifyRect);
                identifyView.setTipText(getString(face ? R.string.image_identify_face_fail : R.string.image_identify_body_fail));
                identifyView.showView();
                // The retry button runs detection again for the same panel type and then closes
                // the overlay.
                identifyView.findViewById(R.id.tv_identify).setOnClickListener(v -> {
                    retryDetect(panelType, identifyView);
                    identifyView.dismissView();
                });
                return identifyView;
            }
        }
        return null;
    }

    @Override
    protected void showHighlightGuide() {
        // Same back-button highlight as the identify overlay (ratio 0.69, 6 dp corners), applied
        // to the base class's highlightView and redrawn.
        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
        builder.setTarget(activity.backIv, HighlightView.HighlightShape.Rectangle);
        builder.setRatio(0.69f);
        builder.setCorner(ScreenUtils.dpToPx(6));
        builder.applyTo(this.highlightView);
        this.highlightView.invalidate();
    }

    @Override
    protected void onFaceSelectEnd() {
    }

    @Override
    protected void onFaceChanged() {
        // A different face drops this panel's local history, then pro-lock state is recomputed.
        projectorLayoutManager.clear();
        refreshPanelState();
    }

    @Override
    protected void onFaceSelected() {
        projectorLayoutManager.clear();
        refreshPanelState();
    }

    @Override
    protected boolean canSelectFace() {
        return true;
    }

    @Override
    protected void onDetectFinished(boolean apply) {
        showIdentifyIfNeeded();
    }

    @Override
    protected void onFaceSelectStart() {
        // Hands the unedited photo to the editor for face selection; the completion callback does
        // nothing.
        if (BitmapUtil.isBitmapValid(photoBitmap)) {
            imageEditor.setOriginBitmap(photoBitmap, b -> {
            });
        }
    }

    @Override
    protected void clearFaceSelection() {
        if (imageEditor != null) {
            // -1 clears the selected face on the cartoon render.
            imageEditor.getCartoonRender().setSelectedFace(-1);
        }
    }

    @Override
    protected void initView() {
        initAdapter();

        noop();
    }

    @Override
    protected void onShow() {
        // Face state is reset, data reloaded and the current round cleared before a baseline
        // history step is pushed, so undo always has a starting point and handleBack can tell from
        // a size of 1 that nothing changed.
        super.onShow();
        smallFace = false;
        faceBeans.clear();
        initData();
        clearEditRound();
        pushHistoryStep();
        cartoonAdapter.callSelectPosition(0);
        startDetect(panelType, null, true);
        updateHistoryButtons();
        updateProLock(true);
        EventReporter.report("comic_enter", "3.0.0");
    }

    private void clearEditRound() {
        // Clears the cartoon render's data for this panel's round id.
        imageEditor.getCartoonRender().clearRound(getRoundId());
    }

    @Override
    protected void onHide() {
        // Hiding ends any job and its dialog, releases the cartoon render and drops local history;
        // the three bitmaps are recycled from a task posted after the release, which hops back to
        // the UI thread.
        super.onHide();
        clearEditRound();
        finishLoading(false, false);
        imageEditor.getCartoonRender().post(() -> imageEditor.getCartoonRender().release());
        applying = false;
        projectorLayoutManager.clear();
        imageEditor.getCartoonRender().post(() -> ThreadUtils.runUi(() -> {
            BitmapUtil.recycle(editBitmap);
            BitmapUtil.recycle(photoBitmap);
            BitmapUtil.recycle(cropBitmap);
        }));
        cancelAnimator();
    }

    @Override
    protected EditRound<RoundCartoonInfo> createRound(int maskColorId) {
        // Registering the round in RoundPool lets onSave, hasProCartoon and undo/redo find it.
        EditRound<RoundCartoonInfo> round = new EditRound<>(maskColorId);
        round.editInfo = new RoundCartoonInfo(round.id);
        RoundPool.getInstance().addCartoonRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteCartoonRound(roundId);
    }

    @Override
    public void onProStateChanged() {
        // Ignored until the panel's views exist; otherwise the pro lock is recomputed.
        if (!isInitialized()) {
            return;
        }

        refreshPanelState();
    }

    private void restoreRoundStep(RoundStep<RoundCartoonInfo> step) {
        // Used by onRedo while the panel is hidden: a copy of the step's round goes back into the
        // pool and the step's image is reloaded.
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addCartoonRound(step.round.instanceCopy());
        }
        // load image pre round
        if (step.roundImage != null) {
            loadRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    @Override
    public void onRoundStepApplied(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addCartoonRound(step.round.instanceCopy());
        }
        refreshPanelState();
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        // Walks every cartoon round to report each non-none style saved, and uses the same walk to
        // decide whether the function counts as used.
        final List<EditRound<RoundCartoonInfo>> roundList = RoundPool.getInstance().getCartoonEditRoundList();
        boolean modified = false;
        for (EditRound<RoundCartoonInfo> r : roundList) {
            if (r == null || r.editInfo == null) {
                continue;
            }
            final Collection<CartoonBean> beans = r.editInfo.typeMap.values();
            for (CartoonBean bean : beans) {
                if (bean == null) {
                    continue;
                }
                if (bean.type != 0) {
                    modified = true;
                    EventReporter.report("comic_" + bean.name + "_save", "3.0.0");
                    if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
                        // menuId 45 is the same value passed to setProLocked, exitFunc,
                        // addUsedFunc and setFuncUsed.
                        if (activity.editMedia.featureIntent.fromBanner() && activity.editMedia.featureIntent.menuId == 45) {
                            EventReporter.report("comic_home_" + bean.name + "_save", "3.0.0");
                        } else if (activity.editMedia.featureIntent.fromAuxiliaryTool()) {
                            EventReporter.report("comic_homepage_" + bean.name + "_save", "3.0.0");
                        }
                    }
                }
            }
        }

        if (modified) {
            EventReporter.report("savewith_comic", "3.0.0");
        } else {
            EventReporter.report("comic_none_save", "3.0.0");
        }

        // Only a round holding a non-none style marks function 45 as used.
        if (modified) {
            addUsedFunc(45);
            setFuncUsed(45, true);
        }
    }

    private void initData() {
        // Groups load in the background while the photo loads on the calling thread, so loadPhoto
        // has finished when onShow goes on.
        loadGroups();
        loadPhoto();
        CartoonManager.prepare();
    }

    private void loadPhoto() {
        // Starts from the last image step's file when there is one, so earlier edits are kept;
        // otherwise it uses the media's original URI.
        RoundStep roundStep = activity.getLastImageStep();
        String photoPath;
        if (roundStep != null && roundStep.roundImage != null) {
            photoPath = roundStep.roundImage.path;
        } else {
            photoPath = activity.editMedia.editUri;
        }
        // Content URIs are decoded through the activity; other values are read as file paths.
        if (!UriUtils.isContentUri(photoPath)) {
            photoBitmap = BitmapUtil.loadImage(photoPath);
        } else {
            photoBitmap = BitmapUtil.loadImageUri(activity, Uri.parse(photoPath));
        }

        if (BitmapUtil.isBitmapValid(photoBitmap)) {
            // A mutable ARGB_8888 copy becomes the first editBitmap, and the source stays
            // untouched.
            editBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        imageEditor.getCartoonRender().setSourceBitmap(photoBitmap);
    }

    private void loadGroups() {
        // Fetches groups off the UI thread and applies the first group on the UI thread, skipped
        // if the panel was destroyed meanwhile.
        ThreadUtils.runBackground(() -> {
            cartoonGroups = CartoonConfigManager.getCartoonGroups();
            ThreadUtils.runUi(() -> {
                if (isDestroyed()) {
                    return;
                }
                // An empty list leaves currentGroup null; syncSelectedBean checks for that before
                // using it.
                if (!cartoonGroups.isEmpty()) {
                    currentGroup = cartoonGroups.get(0);
                    cartoonAdapter.setGroup(currentGroup);
                    cartoonAdapter.callSelectPosition(0);
                }
            });
        });
    }

    private void initAdapter() {
        layoutManager = new SmartLinearLayoutManager(activity);
        layoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
        cartoonRv.setLayoutManager(layoutManager);
        cartoonAdapter = new CartoonAdapter();
        cartoonRv.setAdapter(cartoonAdapter);
        cartoonAdapter.setOnItemSelectListener((pos, cartoon, isClick) -> {
            // Clicks inside the ClickThrottle window of 300 are rejected by returning false.
            if (isClick && !ClickThrottle.isValidClick(300)) {
                return false;
            }
            float[] faceResult = PanelType.detectResults.get(getDetectKey());
            // With no face detected, a non-none style is rejected: face selection is refreshed and
            // detection restarts instead.
            if (faceResult == null || faceResult[0] == 0f) {
                if (cartoon != null && cartoon.type != 0) {
                    activity.refreshFaceSelect();
                    startDetect(panelType, null, true);
                    return false;
                }
            }
            // Selections that are not clicks are accepted but not applied.
            if (isClick) {
                selectCartoon(cartoon);
            }
            return true;
        });
    }

    private void selectCartoon(CartoonBean bean) {
        // Does nothing without a valid editBitmap or while another job runs.
        if (!BitmapUtil.isBitmapValid(editBitmap) || applying) {
            return;
        }
        // processing and cancelled are reset here so a cancel from an earlier job cannot stop this
        // one.
        processing = true;
        cancelled = false;
        currentBean = bean;

        // Style type 0 is the none style (see isNoneCartoon); it and real styles report different
        // events.
        if (bean.type == 0) {
            if (activity.editMedia.featureIntent != null && activity.editMedia.featureIntent.fromBanner()) {
                EventReporter.report("comic_home_none", "4.6.0");
            }

            EventReporter.report("comic_none", "3.0.0");
        } else {
            EventReporter.report("comic_" + bean.name, "3.0.0");
            if (activity.editMedia != null) {
                FeatureIntent featureIntent = activity.editMedia.featureIntent;
                if (featureIntent != null) {
                    if (activity.editMedia.featureIntent.fromBanner()
                            && activity.editMedia.featureIntent.menuId == 45) {
                        EventReporter.report("comic_home_" + bean.name, "3.0.0");
                    } else if (activity.editMedia.featureIntent.fromAuxiliaryTool()) {
                        EventReporter.report("comic_homepage_" + bean.name, "3.0.0");
                    }
                }
            }
        }

        // Set before the callbacks and the background work start, so isBusy and further clicks see
        // the job at once.
        applying = true;

        // Fresh callbacks make any reply still pending from an earlier job fail its identity check
        // and be ignored.
        initUploadCallback();

        initDistillCallback();

        startCartoon(bean);
    }

    private boolean isNoneCartoon() {
        // A null bean counts as none, so the none branches also cover a missing selection.
        return currentBean == null || currentBean.type == 0;
    }

    private void showQuitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setSize(ScreenUtils.dpToPx(260), ScreenUtils.dpToPx(190));
        dialog.setTitleColor(Color.parseColor("#666666"));
        dialog.setTitleText(getString(R.string.Quit));
        dialog.setContentText(getString(R.string.edit_back_tip));
        dialog.setContentColor(Color.parseColor("#666666"));
        dialog.setConfirmText(getString(R.string.back_yes));
        dialog.setCancelText(getString(R.string.back_no));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void loadCallback() {
                // Confirming leaves the panel; cancelling keeps the user in it.
                quitPanel();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.showDialog();
    }

    private void quitPanel() {
        // Reports the exit and leaves through exitFunc(45) and the activity.
        EventReporter.report("comic_back", "3.0.0");
        exitFunc(45);
        activity.exitPanel();
    }

    private void showLoading(boolean show) {
        // Shows or hides the dialog with the progress bar on and no tip text.
        showLoadingDialog(show, true, "");
    }

    private void showLoadingDialog(boolean show, boolean loading, String tip) {
        // Posted to the UI thread so the background steps of processFull and processPartial can
        // call it.
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog2(activity);
                // The dialog is created lazily with a cancel hook: while a job is processing it
                // cancels a pending distill download when one is needed, flags the job cancelled
                // and closes the loading UI as a cancel.
                loadingDialog.setCancelCallback(() -> {
                    if (processing) {
                        if (needDistill) {
                            CartoonManager.cancelDistill(currentBean);
                        }
                        cancelled = true;
                        finishLoadingWith(false, false, true);
                    }
                    return false;
                });
            }
            // Tip and progress-bar mode are applied on each call, also to a dialog that is already
            // showing.
            loadingDialog.setTip(tip);
            loadingDialog.setShowProgress(loading);

            if (show) {
                if (multiFace) {
                    EventReporter.report("comic_multi_loading", "3.0.0");
                } else {
                    EventReporter.report("comic_loading", "3.0.0");
                }
                loadingDialog.show();
            } else {
                // Hiding dismisses and drops the dialog, so the next show builds a new one with a
                // fresh cancel hook.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    public void showTip(String tip) {
        // Empty text shows nothing; the toast is built once, 100 dp wide at most, and reused for
        // each name shown.
        if (TextUtils.isEmpty(tip)) {
            return;
        }
        if (tipToast == null) {
            tipToast = new TipToast(activity);
            ScreenUtils.getScreenWidth();
            int defWidth = ScreenUtils.dpToPx(100);
            tipToast.setTextColor("#8781f4");
            tipToast.setTextSize(18);
            tipToast.setBold(true);
            tipToast.setTextPadding(12, 5);
            tipToast.setMaxWidth(defWidth);
            tipToast.setBackgroundRes(R.drawable.bg_tip_toast);
            tipToast.setTextCenter(true);
        }
        tipToast.show(tip, 1000);
    }

    /**
     * Non-null only while an animation runs: the end listener nulls it, and runAfterAnimation
     * swaps in its own listener that also does this.
     */
    ValueAnimator progressAnimator;

    /**
     * Runs on the UI thread and replaces any running animation; for example (0, 25, 500) drives
     * the dialog from 0 to 25 in 500 while it is showing. Stages: 0–25 before upload, 26–50 after
     * upload, 51–75 after commit, 76–99 before the result, 100 when shown.
     */
    public void animateProgress(int start, int end, int duration) {
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            cancelAnimator();
            // Cancelling an Android animator fires onAnimationEnd, which nulls the field, so the
            // null check passes right after cancelAnimator; when end is not above start nothing is
            // animated.
            if (end > start && progressAnimator == null) {
                progressAnimator = ValueAnimator.ofInt(start, end);
                progressAnimator.setDuration(duration);
                progressAnimator.addUpdateListener(animation -> {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setProgress(((int) animation.getAnimatedValue()));
                    }
                });
                progressAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressAnimator = null;
                    }
                });
                progressAnimator.start();
            }
        });
    }

    public void animateProgressBrief(int start, int end) {
        animateProgress(start, end, 500);
    }

    /**
     * Cancel also ends the animation, which runs any end action queued through runAfterAnimation.
     */
    public void cancelAnimator() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    /**
     * Sets the dialog's progress directly on the UI thread, used for the final 100.
     */
    public void setDialogProgress(int progress) {
        ThreadUtils.runUi(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.setProgress(progress);
            }
        });
    }

    /**
     * Lets the next stage wait for the running progress animation: its listeners are replaced by
     * one that nulls the field and then runs the runnable. Callers check isRunning first and call
     * this only then.
     */
    public void runAfterAnimation(Runnable runnable) {
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.removeAllListeners();
                progressAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressAnimator = null;
                        runnable.run();
                    }
                });
            }
        });
    }

    /**
     * Any failure ends the job with the generic failure toast.
     */
    public void onLoadFailed() {
        finishLoading(true, false);
    }

    public void finishLoading(boolean showFailTip, boolean success) {
        finishLoadingWith(showFailTip, success, false);
    }

    /**
     * Ends a job on the UI thread: clears applying, shows the fail toast when asked, reports the
     * outcome, hides the dialog and mask, and drops both callbacks.
     */
    public void finishLoadingWith(boolean showFailTip, boolean success, boolean cancel) {
        if (activity == null) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            applying = false;
            if (showFailTip) {
                ToastUtils.show(getString(R.string.bangs_failed));
            }
            // Outcome events are reported only while the dialog is showing; on the single-path a
            // cancel is reported as a fail, since success is false.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                if (multiFace) {
                    if (cancel) {
                        EventReporter.report("comic_multi_loading_cancel", "3.0.0");
                    } else {
                        EventReporter.report("comic_multi_loading_" + (success ? "success" : "fail"), "3.0.0");
                    }
                } else {
                    EventReporter.report("comic_loading_" + (success ? "success" : "fail"), "3.0.0");
                }
            }
            showLoading(false);
            showLoadingMask(false);
            // Nulling the callbacks makes late replies from the finished job fail their identity
            // checks.
            distillCallback = null;
            uploadCallback = null;
        });
    }

    private static void noop() {
    }

    /**
     * The result is written to CartoonManager's result path off the UI thread, then shown on the
     * UI thread; an invalid bitmap ends the job as a failure.
     */
    private void setResultBitmap(Bitmap nextRound) {
        ThreadUtils.runBackground(() -> {
            if (BitmapUtil.isBitmapValid(nextRound)) {
                String resultPath = CartoonManager.getResultPath();
                BitmapUtil.save(nextRound, resultPath);
                ThreadUtils.runUi(() -> {
                    // Swaps the result in, shows a copy in the editor, then records it in the
                    // round and finishes the job once the editor reports back.
                    Runnable runnable = () -> {
                        if (isDestroyed()) {
                            return;
                        }
                        BitmapUtil.recycle(editBitmap);
                        editBitmap = nextRound;
                        // The editor gets its own copy, so editBitmap stays owned and recycled by
                        // this panel.
                        imageEditor.setCartoonResult(nextRound.copy(Bitmap.Config.ARGB_8888, true), true, b -> ThreadUtils.runUi(() -> {
                            if (isDestroyed()) {
                                return;
                            }
                            setDialogProgress(100);
                            cartoonAdapter.selectBean(currentBean);
                            // saveResult runs after the file was written above, so the round never
                            // points at a result that is not saved yet.
                            saveResult(resultPath);
                            onCartoonApplied();
                        }));
                    };
                    // When a progress animation is still running, the swap waits for it to end so
                    // the bar reaches its stage first.
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterAnimation(runnable);
                    } else {
                        runnable.run();
                    }
                });
            } else {
                onLoadFailed();
            }
        });
    }

    private RoundCartoonInfo getRoundInfo() {
        // editInfo is created on demand, so callers can always write to the returned info.
        EditRound<RoundCartoonInfo> round = getCurrentRound(true);
        if (round.editInfo == null) {
            round.editInfo = new RoundCartoonInfo(round.id);
        }
        return round.editInfo;
    }

    private void saveResult(String resultPath) {
        // Results that arrive after the panel is hidden are not recorded.
        if (!isShowing()) {
            return;
        }
        RoundCartoonInfo info = getRoundInfo();
        info.replace = true;
        // The style type becomes the round's id, or -1 without a bean.
        info.id = currentBean != null ? currentBean.type : -1;
        info.resultPath = resultPath;
        // Keyed by the selected face index, so each face in a photo can hold its own style.
        info.typeMap.put(EditStatus.selectedFace, currentBean);
    }

    /**
     * Full path only: writes the square input to the upload path, uploads the converted file with
     * the upload key, and recycles the input. From processFull that input is the cached
     * cropBitmap, so the next createCropBitmap builds it again.
     */
    private void saveCartoonResult(Bitmap cartoon) {
        String cartoonPath = CartoonManager.getUploadImagePath();
        BitmapUtil.save(cartoon, cartoonPath);
        CartoonManager.upload(FileUtil.convert(cartoonPath, CartoonManager.getUploadKey()), uploadCallback);
        BitmapUtil.recycle(cartoon);
    }

    private void saveFaceList(CartoonBean bean) {
        // One slot per face in faceBeans order; a null face leaves its slot null.
        String[] paths = new String[faceBeans.size()];
        for (int i = 0; i < paths.length; i++) {
            CartoonFaceBean face = faceBeans.get(i);
            if (face != null) {
                paths[i] = face.detectPath;
            }
        }
        String path = CartoonManager.getFaceZipPath(bean.type);
        // A failure to create the zip target is only printed and zipping goes ahead.
        try {
            ZipUtils.ensureFile(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ZipUtils.zip(paths, path);
        CartoonManager.upload(FileUtil.convert(path, CartoonManager.getUploadKey()), uploadCallback);
    }

    /**
     * For each face without a cached detect image, it straightens the photo by the face angle,
     * crops a square around the face, keeps the face pixels with the segment mask on a light gray
     * fill, scales the result to zoomLimit square and saves it. It also stores faceRect, center
     * and the matrices that composeCartoon and addFaceRectPath use later.
     */
    private void cropFaces(CartoonBean bean) {
        if (!BitmapUtil.isBitmapValid(photoBitmap)) {
            return;
        }
        int judgeValue = bean.zoomLimit;
        for (CartoonFaceBean face : faceBeans) {
            // Faces whose detect image already exists are skipped, so a second style in the same
            // showing reuses the crops; their faceRect and center from the first pass stay in
            // place.
            if (!TextUtils.isEmpty(face.detectPath) && new File(face.detectPath).exists()) {
                continue;
            }
            face.matrix.reset();
            // Rotating by the negative face angle around the photo center turns the face upright;
            // the matrix keeps that mapping for the inverse step below.
            face.matrix.postRotate(-face.angle, photoBitmap.getWidth() / 2f, photoBitmap.getHeight() / 2f);
            Bitmap rotatedBitmap = BitmapUtil.transform(photoBitmap, face.matrix);
            float[] points = FaceMath.copyPoints(face.landmark);
            face.matrix.mapPoints(points);
            // dx and dy are half the size change of the rotated bitmap; adding them to the mapped
            // landmarks puts them onto its pixels.
            float dx = (rotatedBitmap.getWidth() - photoBitmap.getWidth()) / 2f;
            float dy = (rotatedBitmap.getHeight() - photoBitmap.getHeight()) / 2f;
            for (int i = 0; i < points.length / 2; i++) {
                points[i * 2] += dx;
                points[i * 2 + 1] += dy;
            }
            float addW = .04f;
            RectF faceRect = FaceMath.getFaceRect(points, face.angle);
            // The rect moves down by 5% of its height when the y of landmark point 6 (index 13) is
            // below it, or when its bottom lies within 5% of its height from point 16's y (index
            // 33).
            if (points[13] > faceRect.bottom || Math.abs(faceRect.bottom - points[33]) < faceRect.height() * .05f) {
                faceRect.set(faceRect.left, faceRect.top + faceRect.height() * .05f,
                        faceRect.right, faceRect.bottom + faceRect.height() * .05f);
            }
            // Negative inset grows the rect by 4% of its width on each side, e.g. 200 px wide
            // becomes 216.
            faceRect.inset(-faceRect.width() * addW, -faceRect.width() * addW);
            // A non-square rect is cut to its shorter side, keeping the top-left corner, since the
            // crop has to be square.
            if (faceRect.width() != faceRect.height()) {
                float size = Math.min(faceRect.width(), faceRect.height());
                faceRect.set(faceRect.left, faceRect.top, faceRect.left + size, faceRect.top + size);
            }
            // The crop center goes back to unrotated photo coordinates by removing the offset and
            // applying the inverse matrix, so the cartoon face is later placed on the original
            // photo.
            float[] faceCenter = new float[]{faceRect.centerX() - dx, faceRect.centerY() - dy};
            face.faceRect = faceRect;
            face.matrix.invert(face.invertMatrix);
            face.invertMatrix.mapPoints(faceCenter);
            face.center = faceCenter;
            Bitmap faceBitmap = FaceMath.crop(rotatedBitmap, faceRect);
            face.segmentPath = CartoonManager.getSegmentPath(face.faceIndex);
            // The segment for each face index is computed once and reused from its file.
            if (!new File(face.segmentPath).exists()) {
                BitmapSaver.saveSegment(faceBitmap, face.segmentPath);
            }
            Bitmap segment = BitmapUtil.decodeFile(face.segmentPath);
            // A face whose segment cannot be decoded is skipped and keeps no detect path.
            if (!BitmapUtil.isBitmapValid(segment)) {
                if (photoBitmap != rotatedBitmap) {
                    BitmapUtil.recycle(rotatedBitmap);
                }
                BitmapUtil.recycle(faceBitmap);
                continue;
            }
            if (photoBitmap != rotatedBitmap) {
                BitmapUtil.recycle(rotatedBitmap);
            }
            // Scales the segment to the crop's width, so DST_IN keeps only the face pixels where
            // the segment is opaque.
            float ratio = faceBitmap.getWidth() / (float) segment.getWidth();
            Bitmap face1Result = faceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(face1Result);
            Paint paint = new Paint();
            Matrix matrix = new Matrix();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            matrix.postScale(ratio, ratio, 0, 0);
            canvas.drawBitmap(segment, matrix, paint);
            // DST_OVER fills everything the mask cleared with opaque light gray behind the face.
            canvas.drawColor(0xffc8c8c8, PorterDuff.Mode.DST_OVER);
            BitmapUtil.recycle(faceBitmap);
            // Resized to a zoomLimit × zoomLimit square; for example with 512 a 216 px crop
            // becomes 512 px.
            Bitmap scaled = Bitmap.createScaledBitmap(face1Result, judgeValue, judgeValue, true);
            if (face1Result != scaled) {
                BitmapUtil.recycle(face1Result);
            }
            face.relativePath = CartoonManager.getRelativePath(face.faceIndex);
            String detectPath = CartoonManager.getDetectPath(face);
            BitmapUtil.save(scaled, detectPath);
            face.detectPath = detectPath;
            BitmapUtil.recycle(scaled);
        }
    }

    /**
     * Returns true when at least one face exists. The list is built only once per showing, from
     * the detect result, and is reused while it is not empty.
     */
    private boolean collectFaces() {
        if (!BitmapUtil.isBitmapValid(photoBitmap)) {
            return false;
        }
        if (faceBeans.size() > 0) {
            return true;
        }
        float[] result = PanelType.detectResults.get(getDetectKey());
        if (result == null) {
            return false;
        }
        for (int i = 0; i < result[0]; i++) {
            CartoonFaceBean face = new CartoonFaceBean();
            // Each face has 106 landmark points stored as x, y pairs.
            float[] cache = new float[106 * 2];
            if (FaceRectUtils.getLandmark(result, i, cache, null)) {
                for (int j = 0; j < cache.length / 2; j++) {
                    // Maps coordinates from -1..1 to pixels with y flipped: on a 1000 × 800 photo,
                    // x 0.5 gives 750 and y 0.5 gives 800 − 600 = 200.
                    cache[2 * j] = (cache[2 * j] + 1) / 2 * photoBitmap.getWidth();
                    cache[2 * j + 1] = photoBitmap.getHeight() - (cache[2 * j + 1] + 1) / 2 * photoBitmap.getHeight();
                }
                face.landmark = cache;
                face.angle = FaceMath.getFaceAngle(cache);
                face.faceIndex = i;
                // faceWidth is the distance between landmark points 0 and 32, used for the
                // small-face check and the blur size.
                PointF p1 = new PointF(cache[0], cache[1]);
                PointF p2 = new PointF(cache[64], cache[65]);
                face.faceWidth = (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
                faceBeans.add(face);
            }
        }
        return faceBeans.size() > 0;
    }

    private void refreshPanelState() {
        updateProLock(false);
    }

    private void updateProLock(boolean force) {
        // Locked when any round holds a pro style and the user is not pro; the adapter is redrawn
        // only while the panel shows.
        proLocked = hasProCartoon() && !VipManager.getInstance().isPro();
        activity.setProLocked(45, proLocked);
        if (cartoonAdapter != null && isShowing()) {
            cartoonAdapter.notifyDataSetChanged();
        }
    }

    private boolean hasProCartoon() {
        // Returns true as soon as any cartoon round's per-face map holds a bean with pro == 1.
        for (EditRound<RoundCartoonInfo> r : RoundPool.getInstance().getCartoonEditRoundList()) {
            if (r == null || r.editInfo == null) {
                continue;
            }
            final Collection<CartoonBean> beans = r.editInfo.typeMap.values();
            for (CartoonBean bean : beans) {
                if (bean == null) {
                    continue;
                }
                if (bean.pro == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the loading UI as a success, shows the style name, warns about small faces for
     * non-none styles, pushes a history step and scrolls the list.
     */
    private void onCartoonApplied() {
        finishLoading(false, true);
        if (currentBean != null) {
            showTip(currentBean.getDisplayNameByLanguage());
        }
        if (!isNoneCartoon() && smallFace) {
            ToastUtils.show(getString(R.string.avatar_facesmall_toast_text));
        }
        refreshPanelState();

        pushHistoryStep();
        // The offset puts the selected item about 30 dp left of the screen center.
        layoutManager.scrollToPositionWithOffset(cartoonAdapter.getSelectedPosition(), (ScreenUtils.getScreenWidth() / 2) - ScreenUtils.dpToPx(30f));
    }

    private void startCartoon(CartoonBean bean) {
        // The quick mask is shown up front only for none, or for a full style whose result file is
        // cached; other cases show a dialog later.
        if (isNoneCartoon() || (bean.full && hasCartoonFile())) {
            showLoadingMask(true);
        }
        ThreadUtils.runBackground(() -> {
            // None restores a copy of the source through the normal result path, so history and
            // round info update as for any style.
            if (isNoneCartoon()) {
                if (BitmapUtil.isBitmapValid(photoBitmap)) {
                    Bitmap copy = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    setResultBitmap(copy);
                } else {
                    onLoadFailed();
                }
                return;
            }

            boolean hasDetectFace = collectFaces();
            float maxWidth = 0;
            for (CartoonFaceBean faceBean : faceBeans) {
                maxWidth = Math.max(maxWidth, faceBean.faceWidth);
            }
            // For example a 1200 px wide photo marks faces under 100 px as small.
            if (maxWidth < photoBitmap.getWidth() / 12f) {
                smallFace = true;
            }
            // Full styles do not need faces; partial styles end with a toast when no face was
            // found.
            if (bean.full) {
                multiFace = false;
                processFull(bean);
            } else {
                if (hasDetectFace) {
                    multiFace = true;
                    processPartial(bean);
                } else {
                    finishLoading(false, false);
                    ToastUtils.show(getString(R.string.bangs_unuse_photo));
                }
            }
        });
    }

    private boolean hasCartoonFile() {
        if (currentBean == null) {
            return false;
        }
        // The cached full result is named by selected face and style type, so a face and style
        // pair already processed skips the remote round trip.
        final String cartoonPath = CartoonManager.getFullResultDir() + CartoonManager.getFullResultName(EditStatus.selectedFace, currentBean.type);
        return new File(cartoonPath).exists();
    }

    private boolean applySavedResult() {
        // Decodes the cached full result; when the file can't be decoded it returns false and the
        // caller uploads again.
        String cartoonFile = CartoonManager.getFullResultDir() + CartoonManager.getFullResultName(EditStatus.selectedFace, currentBean.type);
        Bitmap cache = BitmapUtil.decodeFile(cartoonFile);
        if (BitmapUtil.isBitmapValid(cache)) {
            // Device level 4.0 or below skips ImageEnhancer and applies the raw result.
            if (LocaleHelper.getDeviceLevel() <= 4.0F) {
                applyCartoon(cache, false);
            } else {
                ImageEnhancer.INSTANCE.enhance(1, false, cache, output -> applyCartoon(output, false));
            }
            return true;
        }
        return false;
    }

    private void processFull(CartoonBean bean) {
        // A cached result uses the quick mask; otherwise the dialog shows 0–25 progress while the
        // upload starts.
        if (isNoneCartoon() || hasCartoonFile()) {
            ThreadUtils.runUi(() -> showLoadingMask(true));
        } else {
            showLoadingDialog(true, true, getString(R.string.avatar_loading_text));
            animateProgressBrief(0, 25);
        }
        // Builds the square input, which also sets cropRect and cropCenter for applyCartoon.
        Bitmap cropped = createCropBitmap(bean);
        if (isNoneCartoon()) {
            if (BitmapUtil.isBitmapValid(cropped)) {
                applyCartoon(cropped, true);
            }
            return;
        }
        if (hasCartoonFile()) {
            if (applySavedResult()) {
                return;
            }
        }
        saveCartoonResult(cropped);
    }

    /**
     * Chooses between distill and zip upload. With distill, processing waits for distillCallback;
     * otherwise the face crops are zipped and uploaded and handleDistillZip finishes.
     */
    private void processPartial(CartoonBean bean) {
        needDistill = false;
        if (CartoonManager.supportsDistill(bean)) {
            if (!CartoonManager.isDistillModelReady(bean.distill)) {
                needDistill = true;
            }
            // With a ready model and at most 5 faces the quick mask is enough; a model download or
            // more faces bring up the dialog.
            if (!needDistill && (faceBeans.size() <= 5 || isNoneCartoon())) {
                ThreadUtils.runUi(() -> showLoadingMask(true));
            } else {
                showLoadingDialog(true, false, needDistill ? getString(R.string.avatar_loading_text) : getString(R.string.avatar_face5more_loading_text));
                if (needDistill) {
                    ThreadUtils.runUi(() -> {
                        if (loadingDialog != null) {
                            loadingDialog.setShowProgress(true);
                        }
                    });
                    // While the model downloads, progress creeps 0 to 5 over 1000.
                    animateProgress(0, 5, 1000);
                }
            }
        }

        cropFaces(bean);

        if (isNoneCartoon()) {
            renderCartoon(bean, true);
            return;
        }

        // A true result means distillCallback will continue the job, so the upload path is
        // skipped.
        if (CartoonManager.prepareDistill(bean, distillCallback)) {
            return;
        }

        // More than 5 faces get the progress dialog, fewer get the mask.
        if (faceBeans.size() > 5) {
            showLoadingDialog(true, false, getString(R.string.avatar_face5more_loading_text));
            animateProgressBrief(0, 25);
        } else {
            ThreadUtils.runUi(() -> showLoadingMask(true));
        }

        saveFaceList(bean);
    }

    private void initDistillCallback() {
        // onDownloaded follows a model download and onReady an already ready model; both continue
        // with distillFaces only while this instance is still the current callback.
        distillCallback = new CartoonManager.DistillCallback() {
            @Override
            public void onFailed() {
                onLoadFailed();
            }

            @Override
            public void onDownloaded() {
                // A replaced callback closes the loading UI as a failure instead of running.
                if (this != distillCallback) {
                    finishLoading(false, false);
                    return;
                }
                // Clearing processing here means a later dialog cancel no longer stops the job.
                processing = false;
                ThreadUtils.runUi(() -> {
                    if (loadingDialog != null) {
                        loadingDialog.resetProgress();
                    }
                });
                // The model is checked again after download; if it is still not ready the job
                // fails.
                if (CartoonManager.isDistillModelReady(currentBean.distill)) {
                    distillFaces();
                } else {
                    onLoadFailed();
                }
            }

            @Override
            public void onReady() {
                if (this != distillCallback) {
                    finishLoading(false, false);
                    return;
                }
                distillFaces();
            }
        };
    }

    private void distillFaces() {
        // Clears processing on the UI thread, waits for any running progress animation, then
        // distills each face in the background and renders once all are done.
        ThreadUtils.runUi(() -> {
            processing = false;
            Runnable runnable = () -> ThreadUtils.runBackground(() -> {
                final List<CartoonFaceBean> blocks = new ArrayList<>(faceBeans);
                final int size = blocks.size();
                // Progress is shown only when a model was downloaded or there are more than 5
                // faces. For 3 faces after a download it runs 6 to 75 over 6666, that is 2222 per
                // face.
                boolean hasProgress = needDistill || size > 5;
                if (hasProgress) {
                    animateProgress(needDistill ? 6 : 0, 75, 2222 * size);
                }

                // One count per face; each face counts down once, either on a failed distill or
                // inside the enhancer callback, so await returns after every face is handled. An
                // empty list does not wait.
                CountDownLatch latch = new CountDownLatch(size);
                long start = System.currentTimeMillis();

                for (int i = 0; i < size; i++) {
                    CartoonFaceBean faceBean = blocks.get(i);
                    // Distill runs one face at a time on this thread; enhancement finishes in a
                    // callback that saves the face result file composeCartoon reads.
                    Bitmap cache = CartoonManager.distill(currentBean, faceBean);
                    if (!BitmapUtil.isBitmapValid(cache)) {
                        latch.countDown();
                        continue;
                    }
                    // The enhancer gets its own copy, so the distill output can be recycled right
                    // after the call.
                    final Bitmap copy = cache.copy(Bitmap.Config.ARGB_8888, true);
                    ImageEnhancer.INSTANCE.enhance(1, false, copy, output -> {
                        if (BitmapUtil.isBitmapValid(output)) {
                            BitmapUtil.save(output, CartoonManager.getFaceResultPath(currentBean.type, faceBean));
                            BitmapUtil.recycle(output);
                        }
                        BitmapUtil.recycle(copy);
                        latch.countDown();
                    });
                    BitmapUtil.recycle(cache);
                }
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("executeDistill", "executeDistill: " + (System.currentTimeMillis() - start));
                // Rendering waits for the 6–75 animation to finish and then runs in the background
                // with a 76–99 animation.
                ThreadUtils.runUi(() -> {
                    Runnable action = () -> ThreadUtils.runBackground(() -> {
                        if (hasProgress) {
                            animateProgressBrief(76, 99);
                        }
                        renderCartoon(currentBean, false);
                    });
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterAnimation(action);
                    } else {
                        action.run();
                    }
                });
            });
            if (progressAnimator != null && progressAnimator.isRunning()) {
                runAfterAnimation(runnable);
            } else {
                runnable.run();
            }
        });
    }

    private void renderCartoon(CartoonBean bean, boolean noneCartoon) {
        // Builds the composed photo and the face mask, and lets the cartoon render blend them with
        // the source; the blended bitmap enters the normal result path. Any exception fails the
        // job.
        try {
            Bitmap bean1 = composeCartoon(bean, noneCartoon);
            Bitmap bean2 = buildFaceMask(bean, bean1.getWidth());
            imageEditor.getCartoonRender().blend(photoBitmap, bean1, bean2, b -> setResultBitmap(b));
        } catch (Exception ex) {
            ex.printStackTrace();
            onLoadFailed();
        }
    }

    /**
     * Draws the full result centered on cropCenter over a copy of the photo. Since cropRect spans
     * the whole photo, faceSize equals the photo width and the ratio reduces to photo width /
     * cartoon width. For none, the plain copy is returned.
     */
    private Bitmap alignToCrop(Bitmap cartoon, boolean none) {
        int width = cartoon.getWidth();
        int height = cartoon.getHeight();
        int faceSize = (int) cropRect.width();
        Bitmap cropped = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);

        float centerX = cropCenter[0];
        float centerY = cropCenter[1];

        Matrix matrix = new Matrix();
        matrix.postTranslate(centerX - width / 2f, centerY - height / 2f);
        float ratio = (faceSize / (float) photoBitmap.getWidth()) * (cropped.getWidth() / (float) width);
        matrix.postScale(ratio, ratio, centerX, centerY);

        if (BitmapUtil.isBitmapValid(cartoon) && !none) {
            Canvas canvas = new Canvas(cropped);
            canvas.drawBitmap(cartoon, matrix, null);
        }
        return cropped;
    }

    /**
     * Scales the returned square by cropRect width/height over its own size around cropCenter,
     * undoing the squeeze from cropBitmap, e.g. a 1024 × 1024 result for a 2000 × 500 photo scales
     * by about 1.95 × 0.49. The input is recycled when a new bitmap was made.
     */
    private void applyCartoon(Bitmap dpt, boolean none) {
        try {
            Matrix matrix = new Matrix();
            float ratioWidth = cropRect.width() / dpt.getWidth();
            float ratioHeigh = cropRect.height() / dpt.getHeight();
            matrix.postScale(ratioWidth, ratioHeigh, cropCenter[0], cropCenter[1]);
            Bitmap scaled = BitmapUtil.transform(dpt, matrix);
            if (scaled != dpt) {
                BitmapUtil.recycle(dpt);
            }
            Bitmap nextRound = alignToCrop(scaled, none);
            setResultBitmap(nextRound);
        } catch (Exception ex) {
            ex.printStackTrace();
            onLoadFailed();
        }
    }

    /**
     * Shrinks and softens a face mask in place with OpenCV; sizes grow with ratio, the largest
     * face width over the image width. At ratio 0.3 the erode kernel is about 10.6 and the blur
     * about 41.4; the floors 1 and 30 apply to small faces.
     */
    private void smoothMask(Bitmap mask, float ratio) {
        if (!BitmapUtil.isBitmapValid(mask)) {
            return;
        }
        final float blurSize = Math.max(137.93105f * ratio, 30f);
        final float erodeSize = Math.max(35.294117f * ratio, 1f);
        Mat sourceImg = new Mat();
        Mat resultImg = new Mat();
        Mat dstImg = new Mat();
        Utils.bitmapToMat(mask, sourceImg);
        Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erodeSize, erodeSize));
        // Erodes twice with a rectangular kernel anchored at its center.
        Imgproc.erode(sourceImg, dstImg, structureElement, new Point(-1, -1), 2);
        Utils.matToBitmap(dstImg, mask);
        Utils.bitmapToMat(mask, resultImg);
        // The eroded mask goes back into a bitmap before the box blur so the blur works on the
        // shrunk shape.
        Imgproc.blur(resultImg, dstImg, new Size(blurSize, blurSize), new Point(-1, -1));
        Utils.matToBitmap(dstImg, mask);
        sourceImg.release();
        resultImg.release();
        dstImg.release();
    }

    private Bitmap composeCartoon(CartoonBean bean, boolean noneCartoon) {
        // Starts from a copy of the photo and, per face, pastes the cartoon face through a soft
        // mask; temp is a photo-sized scratch layer reused for each face.
        Bitmap cartoon = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap temp = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (noneCartoon) {
            BitmapUtil.recycle(temp);
            return cartoon;
        }
        Canvas cartoonCanvas = new Canvas(cartoon);
        for (CartoonFaceBean face : faceBeans) {
            Bitmap result = BitmapUtil.decodeFile(CartoonManager.getFaceResultPath(bean.type, face));
            // Faces without a result file or a segment file are skipped, leaving the photo
            // unchanged there.
            if (!BitmapUtil.isBitmapValid(result) || !new File(face.segmentPath).exists()) {
                continue;
            }
            Bitmap segment = BitmapUtil.decodeFile(face.segmentPath);
            if (!BitmapUtil.isBitmapValid(segment)) {
                BitmapUtil.recycle(result);
                continue;
            }
            final Bitmap tempFaceBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
            BitmapUtil.recycle(result);

            float faceWidth = tempFaceBitmap.getWidth();
            float faceHeight = tempFaceBitmap.getHeight();
            int faceRectWidth = (int) face.faceRect.width();
            float[] faceCenter = face.center;
            float centerX = faceCenter[0];
            float centerY = faceCenter[1];
            Matrix matrix = new Matrix();
            matrix.postTranslate(centerX - faceWidth / 2f, centerY - faceHeight / 2f);
            // cartoon has the photo's width, so the ratio reduces to faceRect width / result
            // width: a 300 px rect and a 512 px result give about 0.586.
            float ratio = (faceRectWidth / (float) photoBitmap.getWidth()) * (cartoon.getWidth() / faceWidth);
            matrix.postScale(ratio, ratio, centerX, centerY);
            // Rotating by the face angle reverses the straightening done in cropFaces.
            matrix.postRotate(face.angle, centerX, centerY);

            float maskWidth = segment.getWidth();
            float maskHeight = segment.getHeight();
            Matrix segmentMatrix = new Matrix();
            // The segment is placed with the same center, scale rule and angle as the face result,
            // so both cover the same area.
            segmentMatrix.postTranslate(centerX - maskWidth / 2f, centerY - maskHeight / 2f);
            float ratio2 = (faceRectWidth / (float) photoBitmap.getWidth()) * (cartoon.getWidth() / maskWidth);
            segmentMatrix.postScale(ratio2, ratio2, centerX, centerY);
            segmentMatrix.postRotate(face.angle, centerX, centerY);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);

            Canvas tempCanvas = new Canvas(temp);
            // The scratch layer is cleared so each face starts with no leftovers from the previous
            // one.
            tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Path tmp1 = new Path();
            // The corners of the placed result form a quad that limits the mask to the pasted
            // image.
            float[] points = new float[]{0f, 0, tempFaceBitmap.getWidth(), 0, tempFaceBitmap.getWidth(), tempFaceBitmap.getHeight(), 0, tempFaceBitmap.getHeight()};
            matrix.mapPoints(points);
            tmp1.moveTo(points[0], points[1]);
            tmp1.lineTo(points[2], points[3]);
            tmp1.lineTo(points[4], points[5]);
            tmp1.lineTo(points[6], points[7]);
            tmp1.close();
            Path tmp2 = new Path();

            float[] landmark = face.landmark;
            // Faces with fewer than 212 landmark values (106 points) get no mask.
            if (landmark == null || landmark.length < 212) {
                continue;
            }
            // The midpoint of landmark points 43 and 49 is the anchor the contour is scaled from.
            PointF eyebrowPoint = GeometryUtil.interpolate(landmark[86], landmark[87], landmark[98], landmark[99],
                    .5f);
            float[] es = FaceWarp.getForeheadPoints(landmark, 1.2f, 1.9f, 1.5f);
            // The first 32 landmark points are interpolated with factor 1.25 from the anchor; the
            // forehead points are then added in reverse, closing the outline.
            for (int i = 0; i < 32; i++) {
                PointF point;
                point = GeometryUtil.interpolate(eyebrowPoint.x, eyebrowPoint.y, landmark[2 * i], landmark[2 * i + 1], 1.25f);
                if (i == 0) {
                    tmp2.moveTo(point.x, point.y);
                } else {
                    tmp2.lineTo(point.x, point.y);
                }
            }
            for (int i = es.length / 2 - 1; i >= 0; i--) {
                tmp2.lineTo(es[2 * i], es[2 * i + 1]);
            }
            tmp2.close();
            // Intersecting keeps only the part of the outline that the placed result covers.
            tmp1.op(tmp2, Path.Op.INTERSECT);
            tempCanvas.drawPath(tmp1, paint);
            // DST_IN keeps the filled shape only where the segment is opaque.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            tempCanvas.drawBitmap(segment, segmentMatrix, paint);

            // For example a 400 px wide face on a 1000 px layer gives about 27.6; anything under
            // 15 is raised to 15.
            float blurSize = face.faceWidth * 68.96552f / temp.getWidth();
            blurSize = Math.max(blurSize, 15f);

            Mat sourceImg = new Mat();
            Mat resultImg = new Mat();
            Utils.bitmapToMat(temp, sourceImg);
            Imgproc.blur(sourceImg, resultImg, new Size(blurSize, blurSize), new Point(-1, -1));
            Utils.matToBitmap(resultImg, temp);
            sourceImg.release();

            // SRC_IN draws the cartoon face only into the blurred mask, keeping its soft alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            tempCanvas.drawBitmap(tempFaceBitmap, matrix, paint);
            // SRC_ATOP over the opaque photo copy blends the face in by the mask's alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            cartoonCanvas.drawBitmap(temp, 0, 0, paint);

            BitmapUtil.recycle(tempFaceBitmap);
        }

        BitmapUtil.recycle(temp);

        return cartoon;
    }

    private void updateHistoryButtons() {
        // Enables undo and redo from the local history's prev and next state.
        activity.updateUndoRedo(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    private void pushHistoryStep() {
        // Snapshots a copy of the current round (or null when none exists) with edit type 43 and
        // the selected face, so later edits can't change the stored step.
        EditRound<RoundCartoonInfo> findRound = RoundPool.getInstance().findCartoonRound(getRoundId());
        EditRound<RoundCartoonInfo> curRound = findRound != null ? findRound.instanceCopy() : null;
        FuncStep<RoundCartoonInfo> funcStep = new FuncStep<>(43, curRound, EditStatus.selectedFace);
        projectorLayoutManager.push(funcStep);
        updateHistoryButtons();
    }

    @Override
    public void onRedo(EditStep editStep) {
        // Steps of other edit types are ignored; a null step passes.
        if (editStep != null && editStep.editType != 43) {
            return;
        }
        // While hidden, redo works on the activity's global step rather than the local history.
        if (!isShowing()) {
            restoreRoundStep((RoundStep<RoundCartoonInfo>) editStep);
            refreshPanelState();
            return;
        }
        // The previous bean is read before the step is applied so the tip shows only when the
        // selection changed.
        RoundCartoonInfo info = getRoundInfo();
        CartoonBean last = info.typeMap.get(EditStatus.selectedFace);
        FuncStep<RoundCartoonInfo> funcStep = projectorLayoutManager.next();
        applyFuncStep(funcStep);
        updateHistoryButtons();
        refreshPanelState();
        // Beans are compared by reference; a different instance counts as a change.
        syncSelectedBean(last != info.typeMap.get(EditStatus.selectedFace));
        restoreResultBitmap();
    }

    @Override
    public void onUndo(EditStep editStep, EditStep prevStep) {
        // While hidden, only steps of type 43 are undone, through the global steps.
        if (!isShowing()) {
            if (editStep != null && editStep.editType == 43) {
                restoreUndoStep((RoundStep<RoundCartoonInfo>) editStep, (RoundStep) prevStep);
                refreshPanelState();
            }
            return;
        }
        RoundCartoonInfo info = getRoundInfo();
        CartoonBean last = info.typeMap.get(EditStatus.selectedFace);
        FuncStep<RoundCartoonInfo> funcStep = projectorLayoutManager.prev();
        applyFuncStep(funcStep);
        updateHistoryButtons();
        refreshPanelState();
        syncSelectedBean(last != info.typeMap.get(EditStatus.selectedFace));
        restoreResultBitmap();
    }

    private void restoreUndoStep(RoundStep<RoundCartoonInfo> step, RoundStep prevStep) {
        // Reloads the image from the previous step, or restores the base image when there is none;
        // a null step clears all cartoon rounds, otherwise the step's round is deleted.
        if (prevStep != null && prevStep.roundImage != null) {
            loadRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            imageEditor.getBaseRender().restoreImage();
        }
        if (step == null) {
            RoundPool.getInstance().clearCartoonRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteCartoonRound(step.round.id);
        }
    }

    private void applyFuncStep(FuncStep<RoundCartoonInfo> funcStep) {
        // The step's face is restored first; a step without a round deletes this panel's round and
        // resets it. A round is saved when none exists and restored on a matching id; a different
        // id changes nothing before the view refresh.
        restoreSelectedFace(funcStep);
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteCartoonRound(getRoundId());
            resetRound();
        } else {
            EditRound<RoundCartoonInfo> findRound = getCurrentRound(false);
            if (findRound == null) {
                saveRound(funcStep.round);
            } else if (findRound.id == funcStep.round.id) {
                restoreRoundInfo(funcStep.round);
            }
        }
        refreshView();
    }

    private boolean handleBack() {
        if (activity.editMedia != null && activity.editMedia.featureIntent != null && activity.editMedia.featureIntent.menuId == 45) {
            // A history of 0 or 1 steps holds at most the baseline from onShow, so the panel quits
            // without asking.
            if (projectorLayoutManager.empty() || projectorLayoutManager.size() == 1) {
                quitPanel();
                return true;
            }
            showQuitDialog();
            return true;
        }
        // Returning false leaves back handling to the caller when the panel was not opened with
        // menuId 45.
        return false;
    }

    private void syncSelectedBean(boolean silenceSelected) {
        // Takes the face's stored bean as currentBean and selects it in the list only when it
        // belongs to the shown group; without a stored bean it shows the first item's name when
        // the selection changed and selects position 0.
        RoundCartoonInfo info = getRoundInfo();
        if (info.typeMap.containsKey(EditStatus.selectedFace)) {
            currentBean = info.typeMap.get(EditStatus.selectedFace);
            if (currentGroup != null && currentGroup.cartoonBeans.contains(currentBean)) {
                cartoonAdapter.selectBean(currentBean);
                if (silenceSelected) {
                    showTip(currentBean.getDisplayNameByLanguage());
                }
            }
        } else {
            if (silenceSelected) {
                showTip(cartoonGroups.get(0).cartoonBeans.get(0).getDisplayNameByLanguage());
            }
            currentBean = null;
            cartoonAdapter.callSelectPosition(0);
        }
    }

    private void restoreSelectedFace(FuncStep<RoundCartoonInfo> funcStep) {
        // A null step means face 0; while shown, the face view and face selection are updated too.
        int personId = funcStep != null ? funcStep.person : 0;
        if (personId == EditStatus.selectedFace) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedFace = personId;
        } else {
            EditStatus.selectedFace = personId;
            activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
            activity.refreshFaceSelect();
        }
    }

    private void saveRound(EditRound<RoundCartoonInfo> round) {
        // A copy goes into the pool so the history step stays unchanged; it becomes currentRound
        // only while the panel shows.
        final EditRound<RoundCartoonInfo> fix = round.instanceCopy();
        RoundPool.getInstance().addCartoonRound(fix);
        if (isShowing()) {
            currentRound = fix;
        }
    }

    private void restoreRoundInfo(EditRound<RoundCartoonInfo> round) {
        // Copies the step's info into the current round's info rather than sharing it.
        getRoundInfo().updateInfo(round.editInfo.instanceCopy());
    }

    private void showIdentifyIfNeeded() {
        float[] faceResult = PanelType.detectResults.get(getDetectKey());
        // Shows the identify overlay only when no face was detected.
        if (faceResult == null || faceResult[0] == 0f) {
            showIdentifyView();
        }
    }

    private void restoreResultBitmap() {
        // With no result path the editor gets the source again and editBitmap becomes a fresh
        // copy; otherwise the saved result is decoded and shown, and an undecodable file leaves
        // the view as it is.
        final RoundCartoonInfo info = getRoundInfo();
        if (TextUtils.isEmpty(info.resultPath)) {
            imageEditor.setCartoonResult(photoBitmap.copy(Bitmap.Config.ARGB_8888, true), false, b -> {
                editBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                refreshView();
            });
        } else {
            Bitmap cartoon = BitmapUtil.decodeFile(info.resultPath);
            if (BitmapUtil.isBitmapValid(cartoon)) {
                BitmapUtil.recycle(editBitmap);
                editBitmap = cartoon.copy(Bitmap.Config.ARGB_8888, true);
                // The decoded bitmap goes to the editor and is recycled in its callback, while
                // editBitmap keeps its own copy.
                imageEditor.setCartoonResult(cartoon, false, b -> {
                    BitmapUtil.recycle(cartoon);
                    refreshView();
                });
            }
        }
    }

    private Bitmap createCropBitmap(CartoonBean bean) {
        // Returns the cached bitmap while valid; otherwise it sets cropRect to the whole photo and
        // cropCenter to its center, then builds a zoomLimit square.
        if (!BitmapUtil.isBitmapValid(photoBitmap)) {
            return null;
        }
        if (BitmapUtil.isBitmapValid(cropBitmap)) {
            return cropBitmap;
        }
        int judgeValue = bean.zoomLimit;
        int width = photoBitmap.getWidth();
        int height = photoBitmap.getHeight();
        cropRect = new RectF(0, 0, width, height);
        RectF realCrop = new RectF(cropRect);
        cropCenter = new float[]{cropRect.centerX(), cropRect.centerY()};
        // When either side exceeds zoomLimit both sides are set to it: a 2000 × 500 photo with
        // 1024 moves left/right in by 488 and top/bottom out by 262, giving 1024 × 1024.
        if ((cropRect.width() > judgeValue || cropRect.height() > judgeValue) && judgeValue > 0) {
            realCrop.left += (cropRect.width() - judgeValue) / 2f;
            realCrop.right -= (cropRect.width() - judgeValue) / 2f;
            realCrop.top += (cropRect.height() - judgeValue) / 2f;
            realCrop.bottom -= (cropRect.height() - judgeValue) / 2f;
        }
        cropBitmap = cropBitmap(photoBitmap, cropRect, realCrop);
        return cropBitmap;
    }

    public static Bitmap cropBitmap(Bitmap origin, RectF originRect, RectF corpRect) {
        // Draws the whole originRect, scaled, into a bitmap of corpRect's size on a dark fill; it
        // scales rather than cuts, so the aspect changes when the sizes differ.
        Bitmap result = Bitmap.createBitmap((int) corpRect.width(), (int) corpRect.height(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.parseColor("#111111"));
        Canvas canvas = new Canvas(result);
        Rect fromRect = new Rect((int) originRect.left, (int) originRect.top, (int) originRect.right, (int) originRect.bottom);
        Rect toRect = new Rect(0, 0, (int) corpRect.width(), (int) corpRect.height());
        canvas.drawBitmap(origin, fromRect, toRect, null);

        return result;
    }

    private void initUploadCallback() {
        // Each event first checks that this instance is still uploadCallback. The chain is upload,
        // then commit, then download: full styles commit with commitFull and partial ones with
        // commitFaces, and results arrive in onDownloadSuccess or onZipDownloadSuccess.
        uploadCallback = new CartoonManager.CartoonCallback() {
            @Override
            public void onDownloadFailed() {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onDownloadFailed");
                onLoadFailed();
            }

            @Override
            public void onDownloadSuccess(String path) {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onDownloadSuccess");
                applyDownloadedFile(path);
            }

            @Override
            public void onUploadFailed() {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onUploadFailed");
                onLoadFailed();

            }

            @Override
            public void onCommitFailed() {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onCommitFailed");
                onLoadFailed();
            }

            @Override
            public void onUploadSuccess(String orderNo) {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onUploadSuccess");
                ThreadUtils.runUi(() -> {
                    // Checked again on the UI thread, since a hide, cancel or new selection can
                    // happen after the background event.
                    if (!isShowing() || currentBean == null || cancelled) {
                        return;
                    }
                    if (uploadCallback != this) {
                        return;
                    }
                    // After 26–50 progress for full or many-face jobs, a full style commits with
                    // its background type and a partial one commits the faces.
                    Runnable runnable = () -> ThreadUtils.runBackground(() -> {
                        if (currentBean.full || faceBeans.size() > 5) {
                            animateProgressBrief(26, 50);
                        }
                        if (currentBean.full) {
                            CartoonManager.commitFull(orderNo, currentBean.type, currentBean.bgType, this);
                        } else {
                            CartoonManager.commitFaces(orderNo, currentBean.type, true, this);
                        }
                    });
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterAnimation(runnable);
                    } else {
                        runnable.run();
                    }
                });
            }

            @Override
            public void onCommitSuccess(String orderNo) {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onCommitSuccess");
                ThreadUtils.runUi(() -> {
                    if (!isShowing() || currentBean == null || cancelled) {
                        return;
                    }
                    if (uploadCallback != this) {
                        return;
                    }
                    Runnable runnable = () -> ThreadUtils.runBackground(() -> {
                        if (currentBean.full || faceBeans.size() > 5) {
                            animateProgressBrief(51, 75);
                        }
                        // Downloads the full result to the name hasCartoonFile checks, so the next
                        // run of this face and style uses the cache.
                        CartoonManager.download(orderNo, CartoonManager.getFullResultDir(), CartoonManager.getFullResultName(EditStatus.selectedFace, currentBean.type), false, this);
                    });
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterAnimation(runnable);
                    } else {
                        runnable.run();
                    }
                });
            }

            @Override
            public void onCommitZipSuccess(String orderNo) {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onCommitZipSuccess");
                ThreadUtils.runUi(() -> {
                    if (!isShowing() || currentBean == null || cancelled) {
                        return;
                    }
                    if (uploadCallback != this) {
                        return;
                    }
                    Runnable runnable = () -> {
                        ThreadUtils.runBackground(() -> {
                            if (faceBeans.size() > 5) {
                                animateProgressBrief(51, 75);
                            }
                            // The zip goes to the per-type name in the full result folder, passing
                            // true for the zip case.
                            CartoonManager.download(orderNo, CartoonManager.getFullResultDir(), CartoonManager.getZipResultName(currentBean.type), true, this);
                        });
                    };
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterAnimation(runnable);
                    } else {
                        runnable.run();
                    }
                });
            }

            @Override
            public void onZipDownloadSuccess(String path) {
                if (this != uploadCallback) {
                    return;
                }
                Log.e("cartoonCallback", "onDownloadSuccess");
                handleDistillZip(path);
            }
        };
    }

    private void applyDownloadedFile(String cartoonFile) {
        // Ends processing on the UI thread, then after any running animation decodes the file,
        // enhances it unless the device level is 4.0 or below, and applies it; a hide or cancel
        // stops it first.
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            processing = false;
            if (!isShowing() || cancelled) {
                return;
            }
            Runnable runnable = () -> {
                ThreadUtils.runBackground(() -> {
                    animateProgressBrief(76, 99);
                    Bitmap cache = BitmapUtil.decodeFile(cartoonFile);
                    if (BitmapUtil.isBitmapValid(cache)) {
                        if (LocaleHelper.getDeviceLevel() <= 4.0F) {
                            applyCartoon(cache, false);
                        } else {
                            ImageEnhancer.INSTANCE.enhance(1, false, cache, output -> applyCartoon(output, false));
                        }
                    } else {
                        onLoadFailed();
                    }
                });
            };
            if (progressAnimator != null && progressAnimator.isRunning()) {
                runAfterAnimation(runnable);
            } else {
                runnable.run();
            }
        });
    }

    private void handleDistillZip(String output) {
        // Ends processing, then unzips the downloaded faces into the per-type face result folder
        // and renders them; a failed unzip fails the job.
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            processing = false;
            if (!isShowing() || cancelled) {
                return;
            }

            Runnable runnable = () -> {
                ThreadUtils.runBackground(() -> {
                    if (faceBeans.size() > 5) {
                        animateProgressBrief(76, 99);
                    }
                    if (ZipUtils.unzip(output, CartoonManager.getFaceResultDir(currentBean.type))) {
                        renderCartoon(currentBean, false);

                    } else {
                        onLoadFailed();
                    }
                });
            };
            if (progressAnimator != null && progressAnimator.isRunning()) {
                runAfterAnimation(runnable);
            } else {
                runnable.run();
            }
        });
    }

    // Contour points pushed outward from the center point, closed along the warp points.
    private void buildFacePath(float[] faceLandmark, Path path) {
        PointF faceCenter;
        faceCenter = GeometryUtil.interpolate(faceLandmark[86], faceLandmark[87], faceLandmark[98], faceLandmark[99], .5f);
        float[] points;
        points = FaceWarp.getForeheadPoints(faceLandmark, 1.2f, 1.9f, 1.5f);
        for (int j = 0; j < 32; j++) {
            PointF point;
            float proportion = 1.15f;
            // Points 4–8 go from 1.2 down to 1.144 and points 24–28 from 1.144 up to 1.2; points
            // 9–23 use 1.13 and the rest 1.15.
            if (j >= 4 && j < 9) {
                proportion = 1.2f - (j - 4) * 0.07f / (9 - 4);
            }
            if (j > 23 && j <= 28) {
                proportion = 1.13f + (j - 23) * 0.07f / (28 - 23);
            }
            if (j >= 9 && j <= 23) {
                proportion = 1.13f;
            }
            point = GeometryUtil.interpolate(faceCenter.x, faceCenter.y, faceLandmark[2 * j], faceLandmark[2 * j + 1], proportion);
            if (j == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        for (int j = points.length / 2 - 1; j >= 0; j--) {
            path.lineTo(points[2 * j], points[2 * j + 1]);
        }
        path.close();
    }

    private void addFaceRectPath(CartoonFaceBean bean, Bitmap segment, Bitmap mask, Path path) {
        // Builds the quad covered by the face result once placed on the photo, with the same
        // translate, scale and rotate as composeCartoon; since mask is a photo copy, the ratio is
        // faceRect width / result width.
        final float faceWidth = segment.getWidth();
        final float faceHeight = segment.getHeight();
        final int faceRectWidth = (int) bean.faceRect.width();
        final float[] faceCenter = bean.center;
        final float centerX = faceCenter[0];
        final float centerY = faceCenter[1];

        final Matrix matrix = new Matrix();
        matrix.postTranslate(centerX - faceWidth / 2f, centerY - faceHeight / 2f);
        final float ratio = (faceRectWidth / (float) photoBitmap.getWidth()) * (mask.getWidth() / faceWidth);
        matrix.postScale(ratio, ratio, centerX, centerY);
        matrix.postRotate(bean.angle, centerX, centerY);

        float[] points = new float[]{0f, 0, segment.getWidth(), 0, segment.getWidth(), segment.getHeight(), 0, segment.getHeight()};
        matrix.mapPoints(points);
        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        path.lineTo(points[4], points[5]);
        path.lineTo(points[6], points[7]);
        path.close();
    }

    private Bitmap buildFaceMask(CartoonBean bean, int width) {
        // Draws, per face with a result file, the intersection of its placed quad and scaled
        // contour in opaque black on a clear photo-sized bitmap. It then smooths the mask with
        // sizes based on the widest face rect.
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        final Bitmap mask = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas cartoonCanvas = new Canvas(mask);
        cartoonCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        final Path tmp1 = new Path();
        final Path tmp2 = new Path();
        float maxSize = 0;
        for (CartoonFaceBean bean1 : faceBeans) {
            Bitmap result = BitmapUtil.decodeFile(CartoonManager.getFaceResultPath(bean.type, bean1));
            if (!BitmapUtil.isBitmapValid(result)) {
                continue;
            }
            float[] landmark = bean1.landmark;
            tmp1.reset();
            addFaceRectPath(bean1, result, mask, tmp1);

            tmp2.reset();
            buildFacePath(landmark, tmp2);

            tmp1.op(tmp2, Path.Op.INTERSECT);

            cartoonCanvas.drawPath(tmp1, paint);
            if (bean1.faceRect.width() > maxSize) {
                maxSize = bean1.faceRect.width();
            }
        }

        // width is the composed bitmap's width (the photo width), so for a 300 px face on a 1000
        // px photo smoothMask gets 0.3.
        smoothMask(mask, maxSize / width);
        return mask;
    }
}
