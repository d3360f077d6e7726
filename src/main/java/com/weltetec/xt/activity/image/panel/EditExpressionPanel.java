/*
 * Runs the photo editor's expression panel. It shows a horizontal list of expression options,
 * detects faces, and turns the chosen face into an edited result that is blended back into the
 * photo. Picking an option goes through startExpression and loadExpression. The face is rotated
 * upright and cropped from sourceBitmap. The crop is then handled in one of four ways: blended
 * back unchanged for type 0, replaced by a cached result file, run through an on-device model, or
 * uploaded to ExpressionServer, with the upload, commit and download callbacks driving the next
 * steps. Every finished face goes through applyBitmapResult and then saveResultAndApply, which
 * stores the result path in the current round and pushes an undo step. The crop methods write
 * faceAngle, faceRect and faceCenter, and the placement methods read them, so a crop must always
 * run before placement.
 */
package com.weltetec.xt.activity.image.panel;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.ExpressionAdapter;
import com.weltetec.xt.bean.ExpressionBean;
import com.weltetec.xt.bean.ExpressionGroup;
import com.weltetec.xt.detect.FaceEditParams;
import com.weltetec.xt.detect.face.FaceMath;
import com.weltetec.xt.detect.model.runtime.Device;
import app.dialog.ConfirmDialog;
import app.dialog.LoadingDialog2;
import app.billing.EventReporter;
import com.weltetec.xt.manager.ExpressionModel;
import com.weltetec.xt.manager.ExpressionServer;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.ExpressionConfig;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundExpressionInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.panel.PanelType;
import com.weltetec.xt.render.editor.image.ImageEditor;
import com.weltetec.xt.render.filter.image.face.FaceWarp;
import com.weltetec.xt.render.filter.image.face.GeometryUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.FileUtil;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.PersonSelectView;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.prilaren.album.view.SmartRecyclerView;

import java.io.File;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The type parameter is the per-round record. Its typeMap maps a face index to the chosen
 * ExpressionBean, and resultPath points to the last saved composite for that round.
 */
public class EditExpressionPanel extends BaseEditPanel<RoundExpressionInfo> {

    /**
     * The selection callback on this list's adapter is where each expression request starts.
     */
    @BindView(R.id.rv_expression)
    SmartRecyclerView expressionRv;
    /**
     * Visible only when detection reports more than one face. While it is visible and selected,
     * canTouch blocks image touches so the user can pick a face.
     */
    @BindView(R.id.iv_muliti_face)
    ImageView multiFaceIv;

    /**
     * A mutable ARGB_8888 copy of the current edited image. It is the base image for blend and the
     * start frame of the crossfade, and it is replaced whenever a result or stored preview is
     * applied.
     */
    Bitmap workBitmap;
    /**
     * Decoded on each entry from the last round image or the edit URI. Code here only reads or
     * copies it, and it is recycled on the GL thread in onExit.
     */
    private Bitmap sourceBitmap;
    /**
     * The latest crop from cropFaceBitmap, used as the model input in runModelRender. The previous
     * crop is recycled before it is replaced.
     */
    private Bitmap faceBitmap;

    private List<ExpressionGroup> expressionGroups;

    /**
     * Only the first loaded group is ever assigned here, and restoreSelectedBean uses it to decide
     * whether a stored bean can be highlighted.
     */
    private ExpressionGroup currentGroup;
    /**
     * The expression currently being applied or restored. A null value or a bean with type 0
     * counts as "none" in isNoneSelected.
     */
    private ExpressionBean selectedBean;
    private SmartLinearLayoutManager layoutManager;
    private ExpressionAdapter expressionAdapter;

    private LoadingDialog2 loadingDialog;
    private TipToast tipView;

    /**
     * True when some round uses a pro bean and the user is not VIP. It is recomputed in
     * updateProStateAndAdapter and returned by isProUsed.
     */
    private boolean showProTag;

    /**
     * The zoom factor handed to focusFace and focusSingleFace whenever the view centres on a face.
     */
    private float faceScale = 1.8f;
    /**
     * The face tilt from FaceMath.getAngle, used in degrees by Matrix.postRotate. The crops rotate
     * the image by its negative to level the face, and placement rotates the result back by it.
     */
    private float faceAngle;
    /**
     * The crop rectangle in the coordinates of the rotated bitmap. Its width is the size the
     * processed face is scaled to when it is placed back.
     */
    private RectF faceRect;
    /**
     * The crop centre mapped back into sourceBitmap pixel coordinates, and the anchor for both the
     * placed face and its mask.
     */
    private float[] faceCenter;

    /**
     * faceBox holds two x,y corners and facePoints holds 106 x,y landmarks, both in sourceBitmap
     * pixels after computeFacePoints. They are allocated once, reused, and nulled on exit.
     */
    private float[] faceBox;
    private float[] facePoints;

    /**
     * Both callbacks are rebuilt on every startExpression. Each one compares itself with its
     * field, so replies belonging to an earlier request are discarded or reported as failures.
     */
    private ExpressionServer.ServerCallback downloadCallback;
    private ExpressionServer.ModelCallback uploadCallback;
    /**
     * Set on a background thread when the bean's model is not yet ready. runModelRender reads it
     * later to decide whether to run the two progress segments.
     */
    private volatile boolean needDownload = false;

    /**
     * Scratch matrices shared by both crop methods. They are reset or overwritten on every use, so
     * their contents never carry over between crops.
     */
    private Matrix rotateMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();

    /**
     * True from startExpression until the server or model path answers. The loading dialog's back
     * handler only sets cancelled while this is true.
     */
    private volatile boolean processing;
    /**
     * Once set, the upload, commit and download continuations on the UI thread stop without
     * applying anything. It is cleared only at the next startExpression.
     */
    private volatile boolean cancelled;
    /**
     * Set on the first frame of the blend crossfade and reported by isBlending and isAnimating.
     */
    volatile boolean blending;
    /**
     * True while a request is in flight. It makes startExpression ignore new selections and makes
     * isProcessing report true until updateLoadingState clears it.
     */
    private boolean loaded;

    public EditExpressionPanel(ImageEditActivity activity) {
        // Asks the base panel for face detection, as opposed to body detection.
        super(activity, FaceEditParams.DetectType.FACE);
    }

    @Override
    protected void onInit() {
        // The adapter and its selection callback must exist before onEnter calls
        // callSelectPosition on them.
        initRecycler();
        initViews();
    }

    private void initViews() {
    }

    //创建人脸选择view
    @Override
    protected PersonSelectView createPersonSelectView(float[] faceRects, boolean addFaceRect) {
        // Returns null whenever the base class does. Otherwise it cuts highlight holes over the
        // back button, and also over the save button when addFaceRect is true, so those controls
        // stay reachable above the face picker.
        PersonSelectView view = super.createPersonSelectView(faceRects, addFaceRect);
        if (view == null) {
            return null;
        }
        if (addFaceRect) {
            HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
            builder.setTarget(activity.saveIv, HighlightView.HighlightShape.Rectangle);
            builder.setAlpha(0.69f);
            builder.setRadius(ScreenUtils.dpToPx(6f));
            view.addHighlight(builder.build());
        }
        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
        builder.setTarget(activity.backIv, HighlightView.HighlightShape.Rectangle);
        builder.setAlpha(0.69f);
        builder.setRadius(ScreenUtils.dpToPx(6f));
        view.addHighlight(builder.build());
        return view;
    }

    //初始化列表
    private void initRecycler() {
        layoutManager = new SmartLinearLayoutManager(activity);
        layoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
        expressionRv.setLayoutManager(layoutManager);
        expressionAdapter = new ExpressionAdapter();
        expressionRv.setAdapter(expressionAdapter);
        // The callback returns false to refuse a selection and true to accept it. The flag e marks
        // a user-originated selection.
        expressionAdapter.setOnSelectListener((position, selectedExpressionBean, e) -> {
            // 防止快速点击
            if (e && !ClickThrottle.canClick(300L)) {
                return false;
            }

            // The first element of the detection array works as the face count here, so a missing
            // array or a 0 there means no face was found.
            float[] facePoints = FaceEditParams.faceInfoMap.get(getDetectKey());
            boolean noFace = facePoints == null || facePoints[0] == 0;

            // The "none" option (type 0) is still accepted without a face. Any other choice is
            // refused and restarts detection instead.
            if (noFace && selectedExpressionBean != null && selectedExpressionBean.type != 0) {//识别之前任何选择都不能响应
                activity.dismissTips();
                startDetect(panelType, null, true);
                return false;
            }

            boolean isUserScroll = e;
            // Only user selections start processing. Other selections are accepted but just move
            // the highlight.
            if (isUserScroll) {
                startExpression(selectedExpressionBean);
            }
            return true;
        });
    }

    /**
     * Everything is posted to the UI thread so background tasks can call this directly. The dialog
     * is created lazily and carries the expression loading tip.
     */
    protected void showLoadingDialog(boolean show) {
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog2(activity);
                loadingDialog.setTip(getString(R.string.expression_loading));
                // A back press during processing marks the request cancelled and runs the same
                // teardown as a failure, so pending callbacks drop their results.
                loadingDialog.setOnBackListener(() -> {
                    if (processing) {
                        cancelled = true;
                        updateLoadingState(false, false, false, false);
                    }
                    return false;
                });
            }
            if (show) {
                EventReporter.report("expression_loading", "2.9.0");
                loadingDialog.show();
            } else if (loadingDialog != null) {
                loadingDialog.dismiss();
                // Dropping the reference makes the next show build a fresh dialog. It also makes
                // the progress updates, which check for null, do nothing in the meantime.
                loadingDialog = null;
            }
        });
    }

    /**
     * Empty text is ignored. The toast is styled once on first use and each message stays for 1000
     * ms.
     */
    public void showTip(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (tipView == null) {
            tipView = new TipToast(activity);
            ScreenUtils.getScreenWidth();
            int offset = ScreenUtils.dpToPx(100f);
            tipView.setTextColor("#8781f4");
            tipView.setTextSize(18);
            tipView.setBold(true);
            tipView.setPadding(12, 5);
            tipView.setMarginTop(offset);
            tipView.setBackgroundRes(R.drawable.bg_tip_toast);
            tipView.setCenterHorizontal(true);
        }
        tipView.show(text, 1000L);
    }

    //加载动画
    ValueAnimator progressAnimator;
    /**
     * Cancels any running animator, then builds a 500 ms animation only if toProgress is above
     * fromProgress and progressAnimator is null at that point. For example, (76, 99) animates and
     * (5, 5) does nothing.
     */
    public void startProgressAnimation(int fromProgress, int toProgress) {
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            cancelProgressAnimator();
            if (toProgress > fromProgress && progressAnimator == null) {
                progressAnimator = ValueAnimator.ofInt(fromProgress, toProgress);
                progressAnimator.setDuration(500);
                progressAnimator.addUpdateListener(animation -> {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setProgress((Integer) animation.getAnimatedValue());
                    }
                });
                progressAnimator.addListener(new ProgressAnimListener(this));
                progressAnimator.start();
            }
        });
    }

    /**
     * Lets the next pipeline stage wait for the current progress segment to finish. It swaps the
     * animator's listeners for one that runs r at the end. The swap only happens if the animator
     * is still running when the posted block executes.
     */
    public void runAfterProgressAnimation(Runnable r) {
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            if (progressAnimator != null && progressAnimator.isRunning()) {
                // Removing the existing listeners leaves the pending-task listener as the only one
                // reacting when the animation ends.
                progressAnimator.removeAllListeners();
                progressAnimator.addListener(new PendingTaskAnimListener(this, r));
            }
        });
    }

    public void cancelProgressAnimator() {
        if (null != progressAnimator) {
            progressAnimator.cancel();
        }
    }

    //加载完成 渲染过程中
    public void startBlendAnimation(final Bitmap original, final Bitmap effect, AnimatorListenerAdapter adapter) {
        // Crossfades the expression filter from original to effect over 500 ms. Frames arriving
        // after release, or without an editor, are skipped.
        blendAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        blendAnimator.setDuration(500);
        blendAnimator.addUpdateListener(animation -> {
            if (editor == null || isReleased()) {
                return;
            }
            // Set on every frame rather than at the start, so isAnimating only turns true once the
            // filter is actually transitioning.
            blending = true;
            editor.getExpressionFilter().setTransition(true, (float) animation.getAnimatedValue(), original, effect);
        });
        blendAnimator.addListener(adapter);
        blendAnimator.start();
    }
    ValueAnimator blendAnimator;

    //返回按钮高亮
    @Override
    protected void showBackHighlight() {
        // Attaches a back-button highlight to the shared highlightView and redraws it.
        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
        builder.setTarget(activity.backIv, HighlightView.HighlightShape.Rectangle);
        builder.setAlpha(0.69f);
        builder.setRadius(ScreenUtils.dpToPx(6f));
        builder.attachTo(highlightView);
        highlightView.invalidate();
    }

    //展示加载失败
    public void showFailure(boolean showFailToast, boolean showRenderFail) {
        // Always shows the generic failure toast. The two flags only choose which failure event is
        // reported, and showFailToast wins when both are set.
        updateLoadingState(true, false, showFailToast, showRenderFail);
    }

    /**
     * The one teardown used by every request path: clears loaded so the next selection can start,
     * reports the outcome, stops the progress animation, and hides both loading indicators. For
     * example, onEditApplied passes (false, true, false, true): no toast, and only the success
     * event, because the render-fail event needs loadingSuccess to be false.
     */
    public void updateLoadingState(boolean toast, boolean loadingSuccess, boolean showFailToast, boolean showRenderFail) {
        if (activity == null) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            loaded = false;
            if (toast) {
                ToastUtils.show(getString(R.string.bangs_failed));
            }
            if (!loadingSuccess && showFailToast) {
                EventReporter.report("expression_fail_60", "3.0.0");
            } else if (!loadingSuccess && showRenderFail) {
                EventReporter.report("expression_fail_render", "3.0.0");
            }
            EventReporter.report("expression_loading_" + (loadingSuccess ? "success" : "failure"), "2.9.0");
            cancelProgressAnimator();
            showLoadingDialog(false);
            showLoading(false);
        });
    }

    @Override
    protected void onDetectStart() {
        ImageEditor editor = this.editor;
        if (editor != null) {
            // Sets the filter's face index to -1 while detection is running.
            editor.getExpressionFilter().setFaceIndex(-1);
        }
    }

    @Override
    protected boolean needFaceDetect() {
        return true;
    }

    @Override
    protected void onDetectFinished(boolean success) {
        // Runs whatever the detection result. refreshMultiFace itself shows the identify-failure
        // control when no face was found.
        checkTutorial(PanelType.EXPRESSION);
        refreshMultiFace(false);
    }

    @Override
    protected void onSaved() {
        // Saving or discarding ends this panel's own undo chain. refreshState then recomputes the
        // pro tag from the remaining rounds.
        history.clear();
        refreshState();
    }

    @Override
    protected void onDiscard() {
        history.clear();
        refreshState();
    }

    @Override
    protected void showOriginal() {
        // sourceBitmap is the image as it was on entry, so this shows the state before any
        // expression edit.
        if (BitmapUtil.isBitmapValid(sourceBitmap)) {
            editor.setImage(sourceBitmap, done -> {
            });
        }
    }

    @Override
    protected void onDoneClicked() {
        trackDone();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_expression_panel;
    }

    @Override
    protected void onEnter() {
        // Order matters here. initData decodes sourceBitmap, which later steps need.
        // resetFaceEditState binds the filter to the current round. pushFuncStep records the
        // starting state as the first history entry, which handleBackPressed relies on by checking
        // for a history of size 1.
        super.onEnter();
        initData();
        resetFaceEditState();
        pushFuncStep();
        // 初始化时把第一个选中
        expressionAdapter.callSelectPosition(0);
        startDetect(panelType, null, true);
        bindMultiFaceClick();
        updateUndoRedo();
        updateProStateAndAdapter(true);
        EventReporter.report("expression_enter", "2.9.0");
    }

    @Override
    public void closeMultiFace() {
        if (multiFaceIv.isSelected()) {
            // callOnClick runs the same listener as a tap, so turning the toggle off also reports
            // the off event.
            multiFaceIv.callOnClick();
        }
    }

    private void initData() {
        // Groups load asynchronously, while the source image is decoded on the calling thread
        // before the server is initialised.
        loadGroups();
        loadSourceImage();
        ExpressionServer.init();
    }

    private void loadGroups() {
        // Groups are fetched on a background thread and applied on the UI thread unless the panel
        // was released meanwhile. An empty list leaves the adapter untouched.
        ThreadUtils.runBackground(() -> {
            expressionGroups = ExpressionConfig.getGroups();
            ThreadUtils.runOnUi(() -> {
                if (isReleased()) {
                    return;
                }
                if (!expressionGroups.isEmpty()) {
                    currentGroup = expressionGroups.get(0);
                    expressionAdapter.setGroup(currentGroup);

                    expressionAdapter.callSelectPosition(0);
                }
            });
        });
    }

    private void loadSourceImage() {
        // Prefers the image of the last round step, so expressions stack on top of earlier edits,
        // and falls back to the edit URI. Content URIs are decoded through the Uri path and plain
        // paths as files.
        RoundStep roundStep = activity.getLastRoundStep();
        String imagePath = roundStep != null && roundStep.roundImage != null ? roundStep.roundImage.path : activity.editMedia.editUri;
        if (!UriUtils.isContentUri(imagePath)) {
            sourceBitmap = BitmapUtil.decodeFile(imagePath);
        } else {
            Uri uri = Uri.parse(imagePath);
            sourceBitmap = BitmapUtil.decodeUri(activity, uri);
        }
        if (BitmapUtil.isBitmapValid(sourceBitmap)) {
            // workBitmap is only created from a valid decode. setSource below receives
            // sourceBitmap whatever the decode result was.
            workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        editor.getExpressionFilter().setSource(sourceBitmap);
    }

    //多人脸按钮点击
    private void bindMultiFaceClick() {
        // Turning the toggle on selects it, rebuilds the face picker with the save-button
        // highlight, opens the faces tutorial and clears the adapter highlight. Turning it off
        // only deselects it and reports the event.
        multiFaceIv.setOnClickListener(v -> {
            multiFaceClicks++;
            showFacesTutorial = false;

            if (!multiFaceIv.isSelected()) {
                multiFaceIv.setSelected(true);
                activity.dismissTips();
                refreshMultiFace(true);
                showFacesPanel();
                EventReporter.report("expression_multiple_on", "2.3.0");
                expressionAdapter.setSelected(null);
            } else {
                multiFaceIv.setSelected(false);
                EventReporter.report("expression_multiple_off", "2.3.0");
            }
        });
    }

    private void showFacesPanel() {
        showTutorial(PanelType.FACES);
    }

    //按钮显示
    private void refreshMultiFace(boolean switchFace) {
        // A face count above 1 shows the toggle and the face picker. Any other count hides the
        // toggle and zooms to the single face. A count of 0, or no array at all, also shows the
        // identify-failure control first. For example, a count of 2 shows the picker and a count
        // of 1 focuses that one face.
        float[] facePoints = FaceEditParams.faceInfoMap.get(getDetectKey());
        boolean isMultiFace = facePoints != null && facePoints[0] > 1;
        if (facePoints == null || facePoints[0] == 0) {
            showIdentifyFail();
        }
        if (!isMultiFace) {
            multiFaceIv.setVisibility(View.GONE);
            focusSingleFace(faceScale);
        } else {
            multiFaceIv.setVisibility(View.VISIBLE);
            createPersonSelectView(facePoints, switchFace);
        }
    }

    @Override
    public int getEditType() {
        // The same number tags the FuncStep entries in pushFuncStep and is what undo and redo
        // check on round-level steps.
        return 42;
    }

    @Override
    public boolean isBlending() {
        return blending;
    }

    @Override
    public boolean canTouch() {
        // After the panel has been used, image touches are blocked only while the multi-face
        // toggle is on screen and selected.
        if (!isUsed()) {
            return super.canTouch();
        } else {
            return !multiFaceIv.isShown() || !multiFaceIv.isSelected();
        }
    }

    @Override
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    //是否是从辅助工具过来的
    private boolean isFromAuxiliaryTool() {
        return activity.editMedia != null && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromAuxiliaryTool();
    }

    /**
     * Back is intercepted only for entries from the auxiliary tool. A history holding just the
     * initial entry exits at once, and anything more asks for confirmation first. Returning false
     * leaves other entries to the caller.
     */
    private boolean handleBackPressed() {
        if (isFromAuxiliaryTool()) {
            if (!history.empty() && history.size() != 1) {
                showBackDialog();
                return true;
            } else {
                exitPanel();
                return true;
            }
        }
        return false;
    }

    private void exitPanel() {
        // Reports the back event, passes 44 to onFeatureBack, then closes the panel.
        EventReporter.report("expression_back", "2.9.0");
        onFeatureBack(44);
        activity.closePanel();
    }

    private void trackDone() {
        // Scans every expression round for a bean that is not "none". The break only leaves the
        // inner loop, which does not change the result. Entries from the auxiliary tool report
        // nothing.
        boolean hasEffect = false;
        for (EditRound<RoundExpressionInfo> round : RoundPool.getInstance().getExpressionEditRoundList()) {
            if (round != null && round.editInfo != null) {
                for (ExpressionBean bean : round.editInfo.typeMap.values()) {
                    if (bean != null && bean.type != 0) {
                        hasEffect = true;
                        break;
                    }
                }
            }
        }
        if (isFromAuxiliaryTool()) {
            return;
        }
        EventReporter.report("expression_done", "2.9.0");
        if (hasEffect) {
            EventReporter.report("expression_donewithedit", "2.9.0");
        }
    }

    //返回确认弹窗
    private void showBackDialog() {
        // A fixed 260×190 dp confirmation dialog. Only "yes" exits the panel, and "no" leaves
        // everything as it was.
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setSize(ScreenUtils.dpToPx(260f), ScreenUtils.dpToPx(190f));
        dialog.setTitleColor(Color.parseColor("#666666"));
        dialog.setTitle(getString(R.string.Quit));
        dialog.setContent(getString(R.string.edit_back_tip));
        dialog.setContentColor(Color.parseColor("#666666"));
        dialog.setYesText(getString(R.string.back_yes));
        dialog.setNoText(getString(R.string.back_no));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onYes() {
                exitPanel();
            }

            @Override
            public void onNo() {
            }
        });
        dialog.showDialog();
    }

    @Override
    public boolean isAnimating() {
        // A running blend crossfade counts as animation even when the base class reports none.
        if (blending) {
            return true;
        }
        return super.isAnimating();
    }

    @Override
    public boolean isProcessing() {
        // A request in flight counts as processing whatever the base class reports.
        if (loaded) {
            return true;
        }
        return super.isProcessing();
    }

    @Override
    public void onCloseClick() {
        // While idle in an auxiliary-tool session, close follows the back logic, so unsaved
        // changes can still bring up the confirmation.
        if (!loaded && isFromAuxiliaryTool()) {
            handleBackPressed();
        } else {
            super.onCloseClick();
        }
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        // Press shows the unedited image in the filter and release shows the edit again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getExpressionFilter().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getExpressionFilter().setShowOriginal(false);
        }
    }

    @Override
    public void undo(EditStep prevStep, EditStep nextStep) {
        if (!isEditing()) {
            if (prevStep != null && prevStep.editType == 42) {
                // The step being undone goes in first and its round is removed. The neighbouring
                // step supplies the image to reload.
                restoreRoundStep((RoundStep<RoundExpressionInfo>) prevStep, (RoundStep) nextStep);
                refreshState();
            }
            return;
        }

        RoundExpressionInfo info = getEditInfo();
        ExpressionBean current = info.typeMap.get(EditStatus.selectedFace);
        FuncStep<RoundExpressionInfo> step = history.prev();
        applyStep(step);
        updateUndoRedo();
        refreshState();
        boolean selectedChanged = current != info.typeMap.get(EditStatus.selectedFace);
        restoreSelectedBean(selectedChanged);
        showResultPreview();
    }

    @Override
    public void applyRoundStep(RoundStep step) {
        // The pool receives instanceCopy of the step's round rather than the round held by the
        // step.
        RoundStep<RoundExpressionInfo> roundStep = (RoundStep<RoundExpressionInfo>) step;
        if (roundStep.round != null) {
            RoundPool.getInstance().addExpressionRound(roundStep.round.instanceCopy());
        }
        refreshState();
    }

    /**
     * The image comes from the second argument, or the base filter is reset when there is none. A
     * null first argument removes every expression round, and otherwise only that step's round id
     * is removed.
     */
    private void restoreRoundStep(RoundStep<RoundExpressionInfo> nextStep, RoundStep prevStep) {
        // 恢复图像
        if (prevStep != null && prevStep.roundImage != null) {
            loadRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            editor.getBaseFilter().reset();
        }
        if (nextStep == null) { //完全恢复
            // 清除所有与特效有关的round信息
            RoundPool.getInstance().clearExpressionRound();
        } else {
            if (nextStep.round != null) {
                RoundPool.getInstance().deleteExpressionRound(nextStep.round.id);
            }
        }
    }

    @Override
    public void redo(EditStep nextStep) {
        // Steps of other edit types are ignored, while a null step passes through to the mode
        // checks.
        if (nextStep != null && nextStep.editType != 42) {
            return;
        }
        if (!isEditing()) {
            redoRoundStep((RoundStep<RoundExpressionInfo>) nextStep);
            refreshState();
            return;
        }

        RoundExpressionInfo info = getEditInfo();
        ExpressionBean current = info.typeMap.get(EditStatus.selectedFace);
        FuncStep<RoundExpressionInfo> step = history.next();
        applyStep(step);
        updateUndoRedo();
        refreshState();
        boolean selectedChanged = current != info.typeMap.get(EditStatus.selectedFace);
        restoreSelectedBean(selectedChanged);
        showResultPreview();
    }

    /**
     * Re-adds a copy of the step's round to the pool and reloads its image when the step has one.
     */
    private void redoRoundStep(RoundStep<RoundExpressionInfo> nextStep) {
        if (nextStep == null) {
            return;
        }
        if (nextStep.round != null) {
            RoundPool.getInstance().addExpressionRound(nextStep.round.instanceCopy());
        }
        if (nextStep.roundImage != null) {
            loadRoundImage(nextStep.roundImage.path, nextStep.roundImage.width, nextStep.roundImage.height);
        }
    }

    /**
     * If the current face has a stored bean, that bean is highlighted only when it belongs to
     * currentGroup. Otherwise the list goes back to position 0. A tip with the bean's name appears
     * only when selectedChanged is true.
     */
    private void restoreSelectedBean(boolean selectedChanged) {
        RoundExpressionInfo info = getEditInfo();
        if (info.typeMap.containsKey(EditStatus.selectedFace)) {
            selectedBean = info.typeMap.get(EditStatus.selectedFace);
            if (currentGroup != null && currentGroup.expressionBeans.contains(selectedBean)) {
                expressionAdapter.setSelected(selectedBean);
                if (selectedChanged) {
                    showTip(selectedBean.getDisplayNameByLanguage());
                }
            }
        } else {
            if (selectedChanged) {
                // Assumes groups are loaded and the first group holds at least one bean, because
                // the tip text is taken from that entry.
                showTip(expressionGroups.get(0).expressionBeans.get(0).getDisplayNameByLanguage());
            }
            selectedBean = null;
            expressionAdapter.callSelectPosition(0);
        }
    }

    @Override
    public void onSave() {
        if (!isUsed()) {
            return;
        }
        List<EditRound<RoundExpressionInfo>> roundList = RoundPool.getInstance().getExpressionEditRoundList();
        boolean haveSave = false;
        for (EditRound<RoundExpressionInfo> round : roundList) {
            if (round != null && round.editInfo != null) {
                for (ExpressionBean bean : round.editInfo.typeMap.values()) {
                    if (bean != null && bean.type != 0) {
                        haveSave = true;
                        EventReporter.report("expression_" + bean.name + "_save", "2.9.0");
                        if (activity.editMedia != null && activity.editMedia.featureIntent != null
                                && activity.editMedia.featureIntent.fromBanner() && activity.editMedia.featureIntent.menuId == 44) {
                            EventReporter.report("expression_home_" + bean.name + "_save", "2.9.0");
                        }
                    }
                }
            }
        }
        // Only a save that includes at least one real expression records the feature as used.
        if (haveSave) {
            if (activity.editMedia != null && activity.editMedia.featureIntent != null && activity.editMedia.featureIntent.fromAuxiliaryTool()) {
                EventReporter.report(activity.editMedia.featureIntent.name + "_homepage_save", "2.9.0");
            }
            EventReporter.report("savewith_expression", "2.9.0");
            recordFeatureSave(44);
            setFeatureUsed(44, haveSave);
        } else {
            EventReporter.report("expression_none_save", "2.9.0");
        }
    }

    @Override
    public PanelType getPanelType() {
        // Reports FACES while the faces tutorial is pending, so tutorial lookups target the face
        // picker.
        return showFacesTutorial ? PanelType.FACES : PanelType.EXPRESSION;
    }

    @Override
    public boolean isProUsed() {
        return showProTag;
    }

    //显示识别失败按钮
    @Override
    protected IdentifyControlView showIdentifyFail() {
        float[] facePoints = FaceEditParams.faceInfoMap.get(getDetectKey());
        boolean noFace = facePoints == null || facePoints[0] == 0;
        if (!noFace) {
            return null;
        }
        if (editor != null && editor.isInitialized()) {
            int offset = activity.getTopOffset();
            RectF rect = activity.transformView.getImageRect();
            // Shifts the image rect down by the activity's top offset before giving it to the
            // control as the face area.
            rect.top += offset;
            rect.bottom += offset;

            // The close button and the face-failure text go together. Without them the save button
            // gets a highlight and the body-failure text is shown.
            boolean showClose = panelType == FaceEditParams.DetectType.FACE;

            HighlightView highlightView = new IdentifyControlView(activity, showClose);
            HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
            builder.setTarget(activity.backIv, HighlightView.HighlightShape.Rectangle);
            builder.setAlpha(0.69f);
            builder.setRadius(ScreenUtils.dpToPx(6f));
            highlightView.addHighlight(builder.build());
            IdentifyControlView identifyControlView = (IdentifyControlView) highlightView;
            if (!showClose) {
                builder = new HighlightView.HighlightBuilder();
                builder.setTarget(activity.saveIv, HighlightView.HighlightShape.Rectangle);
                builder.setAlpha(0.69f);
                builder.setRadius(ScreenUtils.dpToPx(6f));
                identifyControlView.addHighlight(builder.build());
            }
            identifyControlView.setFaceRect(rect);

            identifyControlView.setTip(getString(showClose ? R.string.image_identify_face_fail : R.string.image_identify_body_fail));
            identifyControlView.showView();

            // Retry restarts detection for this panel type and removes the overlay.
            identifyControlView.findViewById(R.id.tv_identify).setOnClickListener(v -> {
                retryDetect(panelType, identifyControlView);
                identifyControlView.dismissView();
            });
            return identifyControlView;
        }
        return null;
    }

    @Override
    public void onVipChanged() {
        // The pro tag depends on VIP status, so it is recomputed, but only once the panel has been
        // used.
        if (isUsed()) {
            refreshState();
        }
    }

    @Override
    protected void onExit() {
        // updateLoadingState clears loaded and hides the dialogs so a request that is still
        // running leaves no UI behind.
        super.onExit();
        resetFaceEditState();

        updateLoadingState(false, false, false, false);

        multiFaceIv.setSelected(false);
        // Releasing the filter and recycling the bitmaps are queued through runOnGLThread, the
        // filter's own thread.
        editor.getExpressionFilter().runOnGLThread(() -> editor.getExpressionFilter().release());
        multiFaceIv.setVisibility(View.INVISIBLE);
        showFacesTutorial = false;
        loaded = false;
        history.clear();
        editor.getExpressionFilter().runOnGLThread(
                () -> {
                    facePoints = null;
                    faceBox = null;
                    BitmapUtil.recycle(workBitmap);
                    BitmapUtil.recycle(sourceBitmap);
                }
        );
        cancelProgressAnimator();
    }

    //删除该面部的特效
    @Override
    protected void deleteRound(int roundId) {
        // Removes only the pool entry for this round id.
        RoundPool.getInstance().deleteExpressionRound(roundId);
    }

    @Override
    protected EditRound<RoundExpressionInfo> createRound(int roundId) {
        EditRound<RoundExpressionInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundExpressionInfo(round.id);
        RoundPool.getInstance().addExpressionRound(round);
        return round;
    }

    @Override
    protected void onSelectFace(int selectedFace) {
        showFacesTutorial = false;
        hideTutorial();
        focusFace(selectedFace, faceScale);
        if (selectedFace < 0 || EditStatus.selectedFace == selectedFace) {
            return;
        }
        EditStatus.selectedFace = selectedFace;

        RoundExpressionInfo info = getEditInfo();
        info.replace = false;

        restoreSelectedBean(false);

        pushFuncStep();
    }

    private void resetFaceEditState() {
        // Binds the expression filter to the round the base class reports as current.
        editor.getExpressionFilter().setRoundId(getRoundId());
    }

    //人脸切换提示
    private void showSwitchFaceTip() {
        // The face index starts at 0, so it is shown to the user plus one.
        String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTopTip(true, tip);
        focusFace(EditStatus.selectedFace, faceScale);
    }

    private boolean isNoneSelected() {
        return selectedBean == null || selectedBean.type == 0;
    }

    private void startExpression(ExpressionBean changeBean) {
        // Ignored when no work bitmap exists or another request is still in flight.
        if (!BitmapUtil.isBitmapValid(workBitmap) || loaded) {
            return;
        }
        processing = true;
        cancelled = false;
        selectedBean = changeBean;
        if (changeBean.type == 0) {
            EventReporter.report("expression_none", "2.9.0");
        } else {
            EventReporter.report("expression_" + changeBean.name, "2.9.0");
            if (activity.editMedia != null && activity.editMedia.featureIntent != null
                    && activity.editMedia.featureIntent.fromBanner() && activity.editMedia.featureIntent.menuId == 44) {
                EventReporter.report("expression_home_" + changeBean.name, "2.9.0");
            }
        }
        // Set before the callbacks are rebuilt. Fresh callback objects make any reply from an
        // earlier request fail its identity check.
        loaded = true;
        createDownloadCallback();
        createUploadCallback();
        loadExpression(changeBean);
    }

    private void loadExpression(ExpressionBean bean) {
        // The "none" option and cached results finish locally, so they get the plain spinner
        // instead of the progress dialog.
        if (isNoneSelected() || hasLocalExpressionFile()) {
            EventReporter.report("expression_loading", "2.9.0");
            showLoading(true);
        }
        ThreadUtils.runBackground(() -> {
            // Runs on a background thread and fills the landmarks for the currently selected face.
            boolean hasFace = computeFacePoints();
            // Beans that name a model take the on-device route, and all others fall through to the
            // server route.
            if (hasFace && !TextUtils.isEmpty(bean.modelName)) {
                faceAngle = FaceMath.getAngle(facePoints);
                // 预加载模型
                needDownload = false;
                // When the model still has to be fetched, the progress dialog starts at 0–5.
                // Otherwise only the spinner is shown.
                if (ExpressionServer.needModel(bean)) {
                    if (!ExpressionServer.isModelReady(bean.modelName)) {
                        needDownload = true;
                    }
                    if (needDownload && !isNoneSelected()) {
                        showLoadingDialog(true);
                        if (needDownload) {
                            ThreadUtils.runOnUi(() -> {
                                if (loadingDialog != null) {
                                    loadingDialog.setProgressVisible(true);
                                }
                            });
                            startProgressAnimation(0, 5);
                        }
                    } else {
                        ThreadUtils.runOnUi(() -> showLoading(true));
                    }
                }
                // The 3:4 crop produced here becomes faceBitmap, the model input.
                Bitmap bitmap = cropFaceBitmap();
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    showFailure(false, false);
                }
                // Completion arrives through uploadCallback's onReady or onDownloaded, and both
                // lead to runModelRender. A false return means the load could not be started.
                if (!ExpressionServer.loadModel(selectedBean, uploadCallback)) {
                    showFailure(false, false);
                }
            } else if (hasFace) {
                faceAngle = FaceMath.getAngle(facePoints);
                // Faces tilted 45 degrees or more either way are refused. For example, an angle of
                // -50 gives abs 50 and the request ends with the unusable-photo toast.
                if (Math.abs(faceAngle) >= 45) {
                    updateLoadingState(false, false, false, false);
                    ToastUtils.show(getString(R.string.bangs_unuse_photo));
                    return;
                }

                // The 0–25 progress dialog appears only when a server round trip will follow.
                if (!isNoneSelected() && !hasLocalExpressionFile()) {
                    showLoadingDialog(true);
                    startProgressAnimation(0, 25);
                }

                Bitmap faceBitmap = cropFace(bean);

                if (!BitmapUtil.isBitmapValid(faceBitmap)) {
                    updateLoadingState(false, false, false, false);
                    ToastUtils.show(getString(R.string.bangs_unuse_photo));
                    return;
                }
                // For "none", applyBitmapResult is called with justShow set, so the crop is not
                // drawn and the unchanged source is blended back.
                if (isNoneSelected()) {
                    applyBitmapResult(faceBitmap, true);
                } else {
                    // A readable cached result for this face and type is used directly. Otherwise
                    // the crop is uploaded and downloadCallback drives the rest.
                    if (!hasLocalExpressionFile() || !loadLocalExpression(bean)) {
                        saveBitmapForUpload(faceBitmap);
                    }
                }
            } else {
                updateLoadingState(false, false, false, false);
                ToastUtils.show(getString(R.string.bangs_unuse_photo));
            }
        });
    }

    //裁剪人脸照片
    private Bitmap cropFaceBitmap() {
        // Needs faceBox to be filled. The source is rotated by -faceAngle about its centre, and
        // the landmarks go through the same matrix. They are then shifted by half the size
        // difference between the rotated and source bitmaps, so they sit in the rotated bitmap's
        // pixels.
        if (faceBox != null && faceBox.length >= 4) {
            rotateMatrix.reset();
            rotateMatrix.postRotate(-faceAngle, sourceBitmap.getWidth() / 2.0f, sourceBitmap.getHeight() / 2.0f);
            Bitmap rotateBitmap = BitmapUtil.transform(sourceBitmap, rotateMatrix);
            float[] points = FaceMath.copyPoints(facePoints);
            rotateMatrix.mapPoints(points);
            float dx = (rotateBitmap.getWidth() - sourceBitmap.getWidth()) / 2.0f;
            float dy = (rotateBitmap.getHeight() - sourceBitmap.getHeight()) / 2.0f;
            for (int j = 0; j < points.length / 2; j++) {
                points[2 * j] += dx;
                points[2 * j + 1] += dy;
            }
            RectF roundRect = FaceMath.getFaceRect(points, faceAngle);
            // Turns the face rect into a 3:4 portrait crop centred vertically on the face. For
            // example, a 300-wide, 360-tall face gives cropMaxWidth 400 and dis 20, so top moves
            // up by 20, width becomes 300 and height 400.
            int cropMaxWidth = (int) (roundRect.width() * 4 / 3.0f);
            int dis = (int) ((cropMaxWidth - roundRect.height()) / 2.0f);
            roundRect.left = (int) roundRect.left;
            roundRect.top = (int) (roundRect.top - dis);
            float width = cropMaxWidth * 3 / 4;
            roundRect.right = (int) (roundRect.left + width);
            roundRect.bottom = (int) (roundRect.top + cropMaxWidth);
            faceRect = roundRect;
            float centerX = roundRect.centerX();
            float centerY = roundRect.centerY();
            // Undoing the shift and then the rotation puts the crop centre back in source pixels,
            // where placement needs it.
            faceCenter = new float[]{centerX - dx, centerY - dy};
            rotateMatrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(faceCenter);
            Bitmap faceBitmap = FaceMath.crop(rotateBitmap, faceRect);

            // Frees the previous crop, then keeps a mutable copy of the new one so the
            // intermediate crop and rotated bitmaps can be recycled whenever they are separate
            // from the source.
            if (BitmapUtil.isBitmapValid(this.faceBitmap)) {
                BitmapUtil.recycle(this.faceBitmap);
            }

            if (BitmapUtil.isBitmapValid(faceBitmap)) {
                this.faceBitmap = faceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (faceBitmap != sourceBitmap) {
                    BitmapUtil.recycle(faceBitmap);
                }
            }
            if (rotateBitmap != sourceBitmap) {
                BitmapUtil.recycle(rotateBitmap);
            }
            return this.faceBitmap;
        }
        return null;
    }

    //裁剪人脸
    private Bitmap cropFace(ExpressionBean bean) {
        // Builds the same leveled crop as cropFaceBitmap but square, using the shorter side of the
        // face rect. It returns it without storing it in faceBitmap, although faceRect and
        // faceCenter are still overwritten.
        if (!BitmapUtil.isBitmapValid(sourceBitmap)) {
            return null;
        }
        int maxFaceSize = bean.zoomLimit;
        rotateMatrix.reset();
        rotateMatrix.postRotate(-faceAngle, sourceBitmap.getWidth() / 2.0f, sourceBitmap.getHeight() / 2.0f);
        Bitmap rotateBitmap = BitmapUtil.transform(sourceBitmap, rotateMatrix);
        float[] points = FaceMath.copyPoints(facePoints);
        rotateMatrix.mapPoints(points);
        float dx = (rotateBitmap.getWidth() - sourceBitmap.getWidth()) / 2.0f;
        float dy = (rotateBitmap.getHeight() - sourceBitmap.getHeight()) / 2.0f;
        for (int j = 0; j < points.length / 2; j++) {
            points[2 * j] += dx;
            points[2 * j + 1] += dy;
        }
        faceRect = FaceMath.getFaceRect(points, faceAngle);
        if (faceRect.width() != faceRect.height()) {
            float size = Math.min(faceRect.width(), faceRect.height());
            faceRect.bottom = faceRect.top + size;
            faceRect.right = faceRect.left + size;
        }
        float centerX = faceRect.centerX();
        float centerY = faceRect.centerY();
        faceCenter = new float[]{centerX - dx, centerY - dy};
        rotateMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(faceCenter);
        Bitmap faceBitmap = FaceMath.crop(rotateBitmap, faceRect);
        if (sourceBitmap != rotateBitmap) {
            BitmapUtil.recycle(rotateBitmap);
        }
        // 裁剪后再进行一次缩放
        if ((faceBitmap.getWidth() > maxFaceSize || faceBitmap.getHeight() > maxFaceSize) && maxFaceSize > 0) {
            return Bitmap.createScaledBitmap(faceBitmap, maxFaceSize, maxFaceSize, true);
        }
        return faceBitmap;
    }

    /**
     * Converts normalized landmarks to sourceBitmap pixels. Input x runs from -1 to 1, left to
     * right, and input y from -1 to 1, bottom to top. For a 1000-pixel width, x = 0.2 becomes 600,
     * and y = 1 becomes 0, the top row. The conversion also runs when the lookup returns false.
     */
    private boolean computeFacePoints() {
        if (!BitmapUtil.isBitmapValid(sourceBitmap)) {
            return false;
        }
        float[] faceParams = FaceEditParams.faceInfoMap.get(getDetectKey());
        if (facePoints == null) {
            // 106 landmark pairs and two box corners, allocated once and reused for every later
            // face.
            facePoints = new float[106 * 2];
            faceBox = new float[2 * 2];
        }

        boolean result = FaceRectUtils.getFaceLandmarks(faceParams, EditStatus.selectedFace, facePoints, faceBox);
        for (int i = 0; i < facePoints.length / 2; i++) {
            facePoints[2 * i] = (facePoints[2 * i] + 1) / 2.0f * sourceBitmap.getWidth();
            facePoints[2 * i + 1] = sourceBitmap.getHeight() - (facePoints[2 * i + 1] + 1) / 2.0f * sourceBitmap.getHeight();
        }
        faceBox[0] = (faceBox[0] + 1) / 2.0f * sourceBitmap.getWidth();
        faceBox[1] = sourceBitmap.getHeight() - (faceBox[1] + 1) / 2.0f * sourceBitmap.getHeight();

        faceBox[2] = (faceBox[2] + 1) / 2.0f * sourceBitmap.getWidth();
        faceBox[3] = sourceBitmap.getHeight() - (faceBox[3] + 1) / 2.0f * sourceBitmap.getHeight();

        return result;
    }

    /**
     * Runs in two stages, each queued behind any running progress animation. When a download
     * happened, the first stage shows 6–75 and the second 76–99. The second stage runs the model
     * on CPU: the crop is scaled to 384×512, the same 3:4 ratio as cropFaceBitmap, processed,
     * scaled back to the crop size, and applied. Any exception is reported as a render failure.
     */
    private void runModelRender() {
        ThreadUtils.runOnUi(() -> {
            processing = false;
            Runnable task = () -> ThreadUtils.runBackground(() -> {
                boolean download = needDownload;
                if (download) {
                    startProgressAnimation(6, 75);
                }
                ThreadUtils.runOnUi(() -> {
                    Runnable task2 = () -> ThreadUtils.runBackground(() -> {
                        if (download) {
                            startProgressAnimation(76, 99);
                        }
                        try {
                            if (!BitmapUtil.isBitmapValid(faceBitmap)) {
                                showFailure(false, false);
                            }
                            // A model is built from the model directory plus the bean's modelName
                            // for each render and closed once its output is scaled back.
                            ExpressionModel model = new ExpressionModel(ExpressionServer.getModelDir() + selectedBean.modelName, Device.CPU);
                            Bitmap result = BitmapUtil.scale(faceBitmap, 384, 512);
                            result = model.process(result);
                            result = BitmapUtil.scale(result, faceBitmap.getWidth(), faceBitmap.getHeight());
                            model.close();
                            applyBitmapResult(result, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showFailure(false, true);
                        }
                    });
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterProgressAnimation(task2);
                    } else {
                        task2.run();
                    }
                });
            });
            if (progressAnimator != null && progressAnimator.isRunning()) {
                runAfterProgressAnimation(task);
            } else {
                task.run();
            }
        });
    }

    private void createUploadCallback() {
        // Unlike the server callback, a stale instance here reports a failure instead of staying
        // silent.
        uploadCallback = new ExpressionServer.ModelCallback() {
            @Override
            public void onFailed() {
                showFailure(true, false);
            }

            @Override
            public void onDownloaded() {
                if (uploadCallback != this) {
                    showFailure(false, false);
                    return;
                }
                // After a download the dialog progress is reset, and the model is checked again
                // before rendering.
                processing = false;
                ThreadUtils.runOnUi(() -> {
                    if (null != loadingDialog) {
                        loadingDialog.resetProgress();
                    }
                });
                if (ExpressionServer.isModelReady(selectedBean.modelName)) {
                    runModelRender();
                } else {
                    showFailure(false, false);
                }
            }

            @Override
            public void onReady() {
                if (uploadCallback != this) {
                    showFailure(false, false);
                    return;
                }
                runModelRender();
            }
        };
    }

    private void createDownloadCallback() {
        // The server flow runs upload, then commit, then download. Each success re-checks on the
        // UI thread that the panel is editing, a bean is selected, the request was not cancelled,
        // and this callback is still current. Only then does it start the next call behind the
        // progress animation.
        downloadCallback = new ExpressionServer.ServerCallback() {
            @Override
            public void onDownloadFailed() {
                if (downloadCallback != this) {
                    return;
                }
                Log.e("expressionCallback", "onDownloadFailed");
                showFailure(true, false);
            }

            @Override
            public void onDownloadSuccess(String modelPath) {
                if (downloadCallback != this) {
                    return;
                }
                Log.e("expressionCallback", "onDownloadSuccess");
                loadDownloadedFile(modelPath);
            }

            @Override
            public void onUploadFailed() {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("expressionCallback", "onUploadFailed");
                showFailure(true, false);
            }

            @Override
            public void onCommitFailed() {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("expressionCallback", "onCommitFailed");
                showFailure(true, false);
            }

            @Override
            public void onUploadSuccess(String networkFileName) {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("expressionCallback", "onUploadSuccess");
                ThreadUtils.runOnUi(() -> {
                    if (!isEditing()) {
                        return;
                    }
                    if (selectedBean == null || cancelled || downloadCallback != this) {
                        return;
                    }
                    Runnable task = () -> ThreadUtils.runBackground(() -> {
                        startProgressAnimation(26, 50);
                        // Passing this keeps the same callback identity for the commit and
                        // download replies.
                        ExpressionServer.commit(networkFileName, selectedBean.type, this);
                    });
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterProgressAnimation(task);
                    } else {
                        task.run();
                    }
                });
            }

            @Override
            public void onCommitSuccess(String networkFileName) {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("expressionCallback", "onCommitSuccess");
                ThreadUtils.runOnUi(() -> {
                    if (!isEditing()) {
                        return;
                    }
                    if (selectedBean == null || cancelled || downloadCallback != this) {
                        return;
                    }
                    Runnable task = () -> ThreadUtils.runBackground(() -> {
                        startProgressAnimation(51, 75);
                        // The download target uses the same directory and name as
                        // hasLocalExpressionFile, so choosing the same face and type again reuses
                        // the file.
                        ExpressionServer.download(networkFileName, ExpressionServer.getResultDir(),
                                ExpressionServer.getResultName(EditStatus.selectedFace, selectedBean.type), this);
                    });
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        runAfterProgressAnimation(task);
                    } else {
                        task.run();
                    }
                });
            }
        };
    }

    /**
     * Feathers the mask edge. It erodes the filled area with two iterations of a square kernel,
     * then box-blurs it, round-tripping through the Bitmap between steps. Both sizes scale with
     * scale and have minimums: scale 0.5 gives 14.7 and 58.8, while scale 0.05 gives 1.47 and a
     * blur raised to 20.
     */
    private void smoothMask(Bitmap original, float scale) {
        if (!BitmapUtil.isBitmapValid(original)) {
            return;
        }
        float erodeSize = 29.411764f * scale;
        erodeSize = Math.max(erodeSize, 1);
        float blurSize = 117.64706f * scale;
        blurSize = Math.max(blurSize, 20);

        Mat input = new Mat();
        Mat output = new Mat();
        Mat buffer = new Mat();

        Utils.bitmapToMat(original, input);
        Imgproc.erode(input, buffer, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erodeSize, erodeSize)), new Point(-1, -1), 2);
        Utils.matToBitmap(buffer, original);
        Utils.bitmapToMat(original, output);

        Imgproc.blur(output, buffer, new Size(blurSize, blurSize), new Point(-1, -1));
        Utils.matToBitmap(buffer, original);

        input.release();
        output.release();
        buffer.release();
    }

    /**
     * Returns a mutable copy of the source with the processed face drawn over it, or an untouched
     * copy when show is true. The matrix centres the face on faceCenter and rotates it by
     * faceAngle to undo the leveling. The scale reduces to size over texWidth because the copy and
     * the source have the same width. For example, a 256 texture and a 460 rect give about 1.797.
     */
    private Bitmap buildTransformedFace(Bitmap faceTex, boolean show) {
        int texWidth = faceTex.getWidth();
        int texHeight = faceTex.getHeight();
        int size = (int) faceRect.width();
        Bitmap original = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        float centerX = faceCenter[0];
        float centerY = faceCenter[1];

        Matrix matrix = new Matrix();
        matrix.postTranslate(centerX - texWidth / 2.0f, centerY - texHeight / 2.0f);
        float scale = (original.getWidth() / ((float) texWidth)) * (size / (float) sourceBitmap.getWidth());
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.postRotate(faceAngle, centerX, centerY);
        if (BitmapUtil.isBitmapValid(faceTex) && !show) {
            Canvas canvas = new Canvas(original);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(faceTex, matrix, null);
        }
        return original;
    }

    /**
     * Builds a transparent, source-sized layer filled in black only where the placed face quad
     * overlaps a region built from the landmarks. That overlap is then feathered. The quad uses
     * the same matrix as buildTransformedFace, so the mask lines up with the drawn face.
     */
    private Bitmap buildMaskedFace(Bitmap faceTex, float scale) {
        int texWidth = faceTex.getWidth();
        int texHeight = faceTex.getHeight();
        int size = (int) faceRect.width();

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        Bitmap mask = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float centerX = faceCenter[0];
        float centerY = faceCenter[1];

        Matrix matrix = new Matrix();
        matrix.postTranslate(centerX - texWidth / 2.0f, centerY - texHeight / 2.0f);
        float faceScale = (mask.getWidth() / ((float) texWidth)) * (size / (float) sourceBitmap.getWidth());
        matrix.postScale(faceScale, faceScale, centerX, centerY);
        matrix.postRotate(faceAngle, centerX, centerY);
        float[] texCoords = new float[]{
                0, 0,
                faceTex.getWidth(), 0,
                faceTex.getWidth(), faceTex.getHeight(),
                0, faceTex.getHeight()
        };
        matrix.mapPoints(texCoords);

        // 遮罩
        Path clip = new Path();
        clip.moveTo(texCoords[0], texCoords[1]);
        clip.lineTo(texCoords[2], texCoords[3]);
        clip.lineTo(texCoords[4], texCoords[5]);
        clip.lineTo(texCoords[6], texCoords[7]);
        clip.close();

        // 裁剪区域
        float cropMaxX = mask.getWidth() * 0.98f, cropMinX = mask.getWidth() * 0.02f;
        float cropMaxY = mask.getHeight() * 0.98f, cropMinY = mask.getHeight() * 0.02f;

        Path texRegnPath = new Path();
        int start = 0, end = 32;
        // The reference point c comes from landmarks 43 and 49 (array pairs 86–87 and 98–99)
        // through GeometryUtil.lerp at 0.5.
        PointF c = GeometryUtil.lerp(facePoints[86], facePoints[87], facePoints[98], facePoints[99], 0.5f);
        float[] hollow = FaceWarp.getFaceContour(facePoints);
        // Landmarks 0 to 31 are taken forward and then the FaceWarp contour backward, each passed
        // through lerp from c with factor 1.3 and clamped. This gives one closed outline.
        for (int j = start; j < end; j++) {
            PointF p = GeometryUtil.lerp(c.x, c.y, facePoints[2 * j], facePoints[2 * j + 1], 1.3f);
            float x = GeometryUtil.clamp(p.x, cropMinX, cropMaxX);
            float y = GeometryUtil.clamp(p.y, cropMinY, cropMaxY);
            if (j == start) {
                texRegnPath.moveTo(x, y);
            } else {
                texRegnPath.lineTo(x, y);
            }
        }

        for (int j = hollow.length / 2 - 1; j >= 0; --j) {
            PointF p = GeometryUtil.lerp(c.x, c.y, hollow[2 * j], hollow[2 * j + 1], 1.3f);
            float x = GeometryUtil.clamp(p.x, cropMinX, cropMaxX);
            float y = GeometryUtil.clamp(p.y, cropMinY, cropMaxY);
            texRegnPath.lineTo(x, y);
        }
        texRegnPath.close();

        // After the intersection, only the area inside both the face quad and the landmark outline
        // gets filled.
        clip.op(texRegnPath, Path.Op.INTERSECT);

        canvas.drawPath(clip, paint);
        // 处理遮罩
        smoothMask(mask, scale);

        return mask;
    }

    private void applyBitmapResult(Bitmap bitmap, boolean justShow) {
        try {
            Bitmap transformed = buildTransformedFace(bitmap, justShow);
            // The scale is the crop width relative to the full image width. For example, 460 over
            // 2000 gives 0.23, which smoothMask turns into an erode of about 6.8 and a blur of
            // about 27.
            float scale = faceRect.width() / transformed.getWidth();
            Bitmap mask = buildMaskedFace(bitmap, scale);
            // The filter composites the placed face over workBitmap through the mask and passes
            // the result on to be saved. Any exception while building the inputs is reported as a
            // render failure.
            editor.getExpressionFilter().blend(sourceBitmap, workBitmap, transformed, mask, result -> saveResultAndApply(result, justShow));
        } catch (Exception e) {
            e.printStackTrace();
            showFailure(false, true);
        }
    }

    private void saveResultAndApply(final Bitmap result, boolean justShow) {
        // Saves the result on a background thread, then applies it on the UI thread once any
        // running progress animation has finished. An invalid result ends as a render failure.
        ThreadUtils.runBackground(() -> {
            if (!BitmapUtil.isBitmapValid(result)) {
                showFailure(false, true);
                return;
            }
            String savePath = ExpressionServer.newResultPath();
            BitmapUtil.save(result, savePath);
            ThreadUtils.runOnUi(() -> {
                Runnable task = () -> {
                    if (isReleased()) {
                        return;
                    }
                    final String finalPath = savePath;
                    // With justShow set, the result replaces workBitmap at once and the editor
                    // gets a copy. The bookkeeping waits until the editor has swapped the image.
                    if (justShow) {
                        BitmapUtil.recycle(workBitmap);
                        workBitmap = result;
                        editor.updateImage(result.copy(Bitmap.Config.ARGB_8888, true), true, done -> ThreadUtils.runOnUi(() -> {
                            if (isReleased()) {
                                return;
                            }
                            updateLoadingProgress(100);
                            expressionAdapter.setSelected(selectedBean);
                            saveResultPath(finalPath);
                            onEditApplied();
                        }));
                    } else {
                        // Otherwise the bookkeeping runs first, then the crossfade goes from the
                        // current workBitmap to the result. BlendAnimListener receives the end.
                        try {
                            updateLoadingProgress(100);
                            expressionAdapter.setSelected(selectedBean);
                            saveResultPath(finalPath);
                            onEditApplied();
                            ThreadUtils.runOnUi(() -> startBlendAnimation(workBitmap, result, new BlendAnimListener(this, result)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                if (progressAnimator != null && progressAnimator.isRunning()) {
                    runAfterProgressAnimation(task);
                } else {
                    task.run();
                }
            });
        });
    }

    public void updateLoadingProgress(final int progress) {
        ThreadUtils.runOnUi(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.setProgress(progress);
            }
        });
    }

    /**
     * Shows the state stored in the current round. Without a result path it shows the source again
     * and resets workBitmap. With one, workBitmap becomes a copy of the file, and the decoded
     * bitmap is recycled after the editor has used it.
     */
    private void showResultPreview() {
        RoundExpressionInfo info = getEditInfo();
        if (TextUtils.isEmpty(info.resultPath)) {
            editor.updateImage(sourceBitmap.copy(Bitmap.Config.ARGB_8888, true), false, done -> {
                workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                requestRender();
            });
        } else {
            Bitmap result = BitmapUtil.read(info.resultPath);
            if (BitmapUtil.isBitmapValid(result)) {
                BitmapUtil.recycle(workBitmap);
                workBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
                editor.updateImage(result, false, done -> {
                    BitmapUtil.recycle(result);
                    requestRender();
                });
            }
        }
    }

    //保存结果路径
    private void saveResultPath(String savePath) {
        // Ignored outside editing. It stores the path, marks the round for replacement, keeps the
        // bean type as the id (-1 without a bean) and maps the current face to the bean.
        if (!isEditing()) {
            return;
        }
        RoundExpressionInfo info = getEditInfo();
        info.replace = true;
        info.id = selectedBean != null ? selectedBean.type : -1;
        info.resultPath = savePath;
        info.typeMap.put(EditStatus.selectedFace, selectedBean);
    }

    private RoundExpressionInfo getEditInfo() {
        // An info record is created on first access, so callers always get a record for the
        // current round.
        EditRound<RoundExpressionInfo> round = getEditRound(true);
        if (round.editInfo == null) {
            round.editInfo = new RoundExpressionInfo(round.id);
        }
        return round.editInfo;
    }

    private boolean hasLocalExpressionFile() {
        if (selectedBean == null) {
            return false;
        }
        // Checks only whether a file exists under the result directory for this face index and
        // bean type. It does not check whether the file can be decoded.
        String resultPath = ExpressionServer.getResultDir() + ExpressionServer.getResultName(EditStatus.selectedFace, selectedBean.type);
        return new File(resultPath).exists();
    }

    /**
     * Returns false when the cached file cannot be decoded, so the caller falls back to uploading.
     */
    private boolean loadLocalExpression(ExpressionBean bean) {
        String modelPath = ExpressionServer.getResultDir() + ExpressionServer.getResultName(EditStatus.selectedFace, bean.type);
        Bitmap result = BitmapUtil.read(modelPath);
        if (BitmapUtil.isBitmapValid(result)) {
            applyBitmapResult(result, false);
            return true;
        }
        return false;
    }

    /**
     * Saves the crop under a new upload path, uploads a copy of it from the upload directory with
     * downloadCallback, and then recycles the crop.
     */
    private void saveBitmapForUpload(Bitmap bitmap) {
        String newExpressionPath = ExpressionServer.newUploadPath();
        BitmapUtil.save(bitmap, newExpressionPath);
        ExpressionServer.upload(FileUtil.copyToDir(newExpressionPath, ExpressionServer.getUploadDir()), downloadCallback);
        BitmapUtil.recycle(bitmap);
    }

    private void loadDownloadedFile(final String path) {
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            processing = false;
            // processing is cleared before the checks, so a cancelled or abandoned download still
            // leaves the flag down.
            if (!isEditing() || cancelled) {
                return;
            }
            Runnable task = () -> ThreadUtils.runBackground(() -> {
                startProgressAnimation(76, 99);
                Bitmap newBitmap = BitmapUtil.read(path);
                if (BitmapUtil.isBitmapValid(newBitmap)) {
                    applyBitmapResult(newBitmap, false);
                } else {
                    showFailure(false, true);
                }
            });
            if (progressAnimator != null && progressAnimator.isRunning()) {
                runAfterProgressAnimation(task);
            } else {
                task.run();
            }
        });
    }

    private void onEditApplied() {
        // Reports success, shows the bean's name, recomputes the pro tag, records an undo step and
        // scrolls the list so the chosen item is centred.
        updateLoadingState(false, true, false, true);
        if (selectedBean != null) {
            showTip(selectedBean.getDisplayNameByLanguage());
        }
        refreshState();
        pushFuncStep();
        expressionRv.smoothScrollToMiddle(expressionAdapter.getSelectedPosition());
    }

    private void updateProStateAndAdapter(boolean checkProState) {
        // The tag is shown only when a pro expression is in use and the user is not VIP. The
        // result goes to the activity under feature id 44, and the list is redrawn only while
        // editing.
        showProTag = hasProExpression() && !VipManager.getInstance().isVip();
        activity.updateProTag(44, showProTag);
        if (expressionAdapter != null && isEditing()) {
            expressionAdapter.notifyDataSetChanged();
        }
    }

    private boolean hasProExpression() {
        // True as soon as any round maps a face to a bean whose pro value is 1.
        boolean proEffect = false;
        for (EditRound<RoundExpressionInfo> round : RoundPool.getInstance().getExpressionEditRoundList()) {
            if (round != null && round.editInfo != null) {
                for (ExpressionBean bean : round.editInfo.typeMap.values()) {
                    if (bean != null && bean.pro == 1) {
                        proEffect = true;
                        break;
                    }
                }
            }
        }
        return proEffect;
    }

    private void updateUndoRedo() {
        activity.updateUndoRedoState(history.hasPrev(), history.hasNext());
    }

    private void pushFuncStep() {
        // The step stores the result of instanceCopy and the selected face, not the pooled round,
        // or null when this round has no entry yet.
        EditRound<RoundExpressionInfo> round = RoundPool.getInstance().findExpressionRound(getRoundId());
        round = round != null ? round.instanceCopy() : null;
        FuncStep<RoundExpressionInfo> step = new FuncStep<>(42, round, EditStatus.selectedFace);
        history.push(step);
        updateUndoRedo();
    }

    private void applyStep(FuncStep<RoundExpressionInfo> step) {
        // The face is switched first, so getEditRound refers to the step's face. A missing step or
        // round removes the current round. Otherwise a copy is added when nothing is being edited,
        // or the info is merged when the ids match.
        applyFaceStep(step);

        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteExpressionRound(getRoundId());
            onRoundDeleted();
        } else {
            EditRound<RoundExpressionInfo> round = getEditRound(false);
            if (round == null) {
                addRound(step.round);
            } else {
                if (round.id == step.round.id) {
                    updateRoundInfo(step.round);
                }
            }
        }
        requestRender();
    }

    private void applyFaceStep(FuncStep<RoundExpressionInfo> step) {
        // A null step falls back to face 0. The view, tip and focus update only while the panel is
        // editing.
        int selectedFace = step != null ? step.person : 0;
        if (selectedFace == EditStatus.selectedFace) {
            return;
        }
        if (!isEditing()) {
            EditStatus.selectedFace = selectedFace;
            return;
        }
        EditStatus.selectedFace = selectedFace;
        activity.getFaceSelectView().setSelectRect(EditStatus.selectedFace);
        activity.dismissTips();
        showSwitchFaceTip();
    }

    private void addRound(EditRound<RoundExpressionInfo> round) {
        // The pool receives instanceCopy of the round, and while editing it also becomes the round
        // being edited.
        EditRound<RoundExpressionInfo> newRound = round.instanceCopy();

        RoundPool.getInstance().addExpressionRound(newRound);
        if (isEditing()) {
            editRound = newRound;
        }
    }

    private void updateRoundInfo(EditRound<RoundExpressionInfo> round) {
        // Merges a copy of the step's info into the current round's info through updateInfo.
        RoundExpressionInfo selfInfo = getEditInfo();
        RoundExpressionInfo info = round.editInfo.instanceCopy();
        selfInfo.updateInfo(info);
    }

    private void refreshState() {
        updateProStateAndAdapter(false);
    }
}
