/*
 * Drives the manual face-shaping panel of the video editor. It offers one slim-face tool and
 * several paint-on beauty brushes, turns touch strokes from SlimFaceControlView into normalized
 * stroke records on time segments held in SegmentPool, and forwards those strokes to editHost's
 * slim and beauty engines. Face landmarks from DetectUtils decide which face is edited, where slim
 * control points go and whether a face picker is offered. Each edit snapshots all segments into a
 * local StepStacker, and on exit the latest snapshot is handed to the activity. Step callbacks
 * rebuild the pool by diffing segment ids. The flags ready, canOperate, menuLocked and clickLocked
 * gate input while faces are being located.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SlimFaceInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.MultiGradeView;
import com.weltetec.xt.view.manual.SlimFaceControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.util.Assertions;
import app.beauty.body.base.DetectTipPanel;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.view.BubbleTextFormatter;
import app.detect.cache.DetectUtils;
import app.video.detect.VideoDetectManager;
import app.face.contour.LandmarkGeometry;
import app.face.contour.PointGeometry;
import app.beauty.menu.FeatureGate;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.MultiGradeSeekBinding;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手动面部美型编辑面板
 */
public class SlimFaceEditPanel extends DetectTipPanel {
    private EditSegment<SlimFaceInfo> currentSegment; // 当前片段
    private SlimFaceControlView controlView; // 操作控制view
    /**
     * Panel-local history of whole-pool snapshots. onShow seeds it with the activity's current
     * step, pushSegmentStep adds to it, and undoStep hands its current entry back to the activity
     * on exit.
     */
    private final StepStacker<SegmentStep<SlimFaceInfo>> stepStacker = new StepStacker<>();
    /**
     * Set by updateUndoState. It is true only when some pro menu is used in a segment and the VIP
     * feature is not open, and isTouchBlocked returns it.
     */
    private boolean proUsed;

    private AttachableMenu slimMenu; // 瘦脸菜单
    private AttachableMenu activeMenu; // 当前选中menu
    private MultiGradeSeekBinding panelBinding;
    private SmartRecyclerView menuRecycler;
    private ConstraintLayout rootLayout;
    private ImageView slimTab;
    private ImageView beautyTab;
    private AdjustBubbleSeekBar intensitySeekBar;
    private MultiGradeView gradeView;
    private TextView titleText;
    private ImageView toggleButton;

    private MenuAdapter5 menuAdapter;
    /**
     * Built by initMenus. hasUsedPro rewrites usedPro on these beans before the adapter is
     * redrawn.
     */
    private List<MenuBean> menuBeans;

    // 不同档位下的半径大小
    private final List<Integer> gradeSizes = new ArrayList<>();
    /**
     * Index into gradeSizes chosen on gradeView. resetGrade puts it back to 2, which selects a
     * radius of 70, and applySlimStroke records it with each slim stroke.
     */
    private int radiusIndex = 2; // 半径等级的下标

    // 每个美肤menu下的笔刷半径进度
    private int[] radiusValues = new int[5];
    // 每个美肤menu下的强度
    private float[] intensityValues = new float[5];

    /**
     * The delayed task of scheduleSelect compares its own number with this one, so only the newest
     * scheduled task does the face work; older tasks just re-enable input.
     */
    private int taskSeq; // 任务序列号，有新添加的任务时需要+1
    private boolean menuLocked = false; // 是否禁止点击菜单（正在定位人脸时）
    /**
     * Stays false from onShow until face detection settles. onProgressChanged, onStop and
     * onFaceSelected do nothing while it is false, and canExit requires it.
     */
    private boolean ready = false; // 是否允许点击
    private boolean canOperate = true; // 是否可以点击
    /**
     * onShow sets it to true, so the first toggle press is throttled. Internal callers clear it
     * right before callOnClick to skip the 500 ms check.
     */
    private boolean clickLocked = false; // 用来控制操作频繁，如果clickLocked时，只有距离上次大于500ms，才allow一次操作
    private boolean pendingDetect = false; // 记录是否已开始人脸检测
    private boolean faceGuideShown = false; // 试用时是否已自动定位过人脸
    /**
     * Starts true, so the slim guide is skipped on the first visit. onHide clears it, and
     * showGuideTip sets it again once the guide has been shown.
     */
    private boolean guideShown = true; // 是否显示过使用方法的提示
    /**
     * Same scheme as guideShown: true at start, cleared in onHide, set again by showPaintHint.
     */
    private boolean paintGuideShown = true; // 是否显示过涂抹提示
    private boolean noFaceTipShown = false; // 是否提示过无人脸

    public SlimFaceEditPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Maps the chosen grade to a brush radius from gradeSizes. The outer check needs size > index,
     * so index 5 or more skips the radius update, and only a negative index reaches the fallback:
     * with index -1 the radius becomes gradeSizes.get(2), which is 70. radiusIndex is stored and
     * playback is paused in every case.
     */
    private final MultiGradeView.GradeChooseListener gradeChooseListener = new MultiGradeView.GradeChooseListener() {
        @Override
        public void onSelected(int index, float progress) {
            if (controlView != null && gradeSizes.size() > index) {
                if (index >= 0 && index < 5) {
                    controlView.setRadius(gradeSizes.get(index));
                } else {
                    if (gradeSizes.size() > 2) {
                        controlView.setRadius(gradeSizes.get(2));
                    }
                }
                // Shows the radius circle briefly; showRadiusDelayed turns it off again 500 ms
                // later.
                scheduleRadiusDraw(true);
            }
            radiusIndex = index;
            activity.pausePlayback();
        }
    };
    /**
     * Receives gesture callbacks from controlView. A move or draw start makes sure a segment is
     * current. Beauty strokes are previewed piece by piece while drawing and recorded when the
     * finger lifts. Slim strokes are recorded and applied in a single step.
     */
    private final SlimFaceControlView.SlimFaceOperateListener controlOperateListener = new SlimFaceControlView.SlimFaceOperateListener() {
        @Override
        public void onMoveStart() {
            finishOperation();
        }

        @Override
        public void onStrokeSegment(PointF from, PointF to, float radius) {
            applyStrokeSegment(from, to, radius);
        }

        @Override
        public void onDrawStart() {
            finishOperation();
            scheduleRadiusDraw(false);
        }

        @Override
        public void onOperateFinish(float radius, boolean hasNotInCircle) {
            recordBeautyStroke(radius);
            if (hasNotInCircle) {
                ToastUtils.showTextNow(getString(R.string.v_manual_beauty_notincircle));
            }
        }

        @Override
        public void onSlimStep(boolean isCircleNotEmpty, float radius, PointF fromPoint, PointF toPoint) {
            // A slim step whose circle holds no face point only shows a tip; nothing is recorded.
            if (!isCircleNotEmpty) {
                activity.showTipAbove(true, getString(R.string.manual_slimface_notincircle));
            } else {
                applySlimStroke(fromPoint, toPoint, radius);
            }
        }

        // Makes sure there is a segment to draw into before a gesture. An existing current segment
        // is kept. Otherwise the segment under the playhead for the selected face is taken, and
        // failing that commitSegment tries to create one starting from the current time.
        private void finishOperation() {
            if (currentSegment != null) {
                activity.pausePlayback();
                return;
            }

            long time = getCurrentPosition();
            if (selectSegmentAt(time)) {
                refreshSegment();
                activity.pausePlayback();
            } else {
                commitSegment(); // 提交
            }
        }

        // Live preview of one piece of a beauty stroke. The chosen face's landmarks at the decoder
        // time are copied into a 212-float buffer and sent to updateMaskAsync together with the
        // screen-space points. Nothing is stored here; recordBeautyStroke stores the whole stroke
        // when it ends.
        private void applyStrokeSegment(PointF from, PointF to, float radius) {
            if (currentSegment == null || editHost == null) {
                return;
            }
            int menuIndex = getActiveMenuIndex();
            if (menuIndex == -1) {
                return; // 不属于合法的menu
            }

            long timestampUs = editHost.getDecoderPositionUs();
            float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
            // The first landmark value is used as the face count, so a value below 1 means this
            // frame has no face to paint on.
            if (landmarks == null || landmarks[0] < 1.0f) {
                return;
            }
            float[] facePoints = new float[212];
            if (!FaceRectUtils.copyFacePoints(landmarks, EditStatus.selectedFace, facePoints, null)) {
                return;
            }

            // State 0 of the active menu is sent as pencil; every other state is sent as pencil
            // false.
            boolean pencil = activeMenu.state == 0;

            editHost.prepareEdit();
            editHost.getBeautyEngine().updateMaskAsync(currentSegment.id, EditStatus.selectedFace, menuIndex, facePoints, from, to, radius, pencil);
            hideEditPanel();
        }

        // Stores the finished beauty stroke on the current segment under the menu index, then
        // snapshots the pool and refreshes pro markers. Points are divided by editHost's size: on
        // a 1080x1920 frame, the point (540, 960) is stored as (0.5, 0.5). The radius is divided
        // by the width only, so 54 becomes 0.05.
        private void recordBeautyStroke(float radius) {
            if (currentSegment == null || currentSegment.editInfo == null || editHost == null) {
                return;
            }
            int menuIndex = getActiveMenuIndex();
            if (menuIndex == -1) {
                return; // 不属于合法的menu
            }
            boolean pencil = activeMenu.state == 0;
            Size size = editHost.getSize();
            List<PointF> pointFList = controlView.getCurrentPointList();
            SlimFaceInfo.ManualBeautyInfo manualBeautyInfo = new SlimFaceInfo.ManualBeautyInfo();
            manualBeautyInfo.pointFList = new ArrayList<>(pointFList.size());
            for (PointF point : pointFList) {
                manualBeautyInfo.pointFList.add(new PointF(point.x / size.getWidth(), point.y / size.getHeight()));
            }

            manualBeautyInfo.radius = radius / size.getWidth();
            manualBeautyInfo.pencil = pencil;
            // The decoder time is kept so that a replayed step can fetch landmarks for the same
            // frame in applySegmentChange.
            manualBeautyInfo.editTime = editHost.getDecoderPositionUs();
            currentSegment.editInfo.addBeautyInfos(menuIndex, manualBeautyInfo);

            pushSegmentStep();
            refreshMenus();
        }

        // Records a slim stroke in normalized form, then applies it to the slim engine for the
        // current segment and the selected face.
        private void applySlimStroke(PointF from, PointF to, float radius) {
            if (currentSegment == null || currentSegment.editInfo == null || editHost == null) {
                return;
            }

            Size size = editHost.getSize();

            // 上一笔已生效时新建一笔
            SlimFaceInfo.ManualSlimFaceInfo manualSlimFaceInfo = currentSegment.editInfo.getLastManualSlimFaceInfo();
            // The last record is reused while it is not yet effective, so a stroke that stopped
            // early below is filled by the next stroke instead of adding another record.
            if (manualSlimFaceInfo.isEffect()) {
                manualSlimFaceInfo = currentSegment.editInfo.createNewManualSlimFaceInfo();
            }

            long timestampUs = editHost.getDecoderPositionUs();
            float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
            if (landmarks == null || landmarks[0] < 1.0f) {
                return;
            }
            float[] facePoints = new float[212];
            float[] edgePoints = new float[4];
            if (!FaceRectUtils.copyFacePoints(landmarks, EditStatus.selectedFace, facePoints, edgePoints)) {
                return;
            }
            manualSlimFaceInfo.editTime = editHost.getDecoderPositionUs();
            manualSlimFaceInfo.radiusIndex = radiusIndex;
            manualSlimFaceInfo.radius = radius / size.getWidth();
            manualSlimFaceInfo.fromPoint = new PointF(from.x / size.getWidth(), from.y / size.getHeight());
            manualSlimFaceInfo.toPoint = new PointF(to.x / size.getWidth(), to.y / size.getHeight());

            // The snapshot is taken before the engine call, and by this point the record already
            // holds the normalized points and radius.
            pushSegmentStep();
            editHost.getSlimEngine().applyStroke(currentSegment.id, EditStatus.selectedFace, facePoints, edgePoints, from, to, radius);
            refreshMenus();
        }
    };
    /**
     * Menu selection is routed through MenuItemListener, which is given this panel.
     */
    private final SelectableAdapter.SelectionListener<MenuBean> menuClickListener = new MenuItemListener(this);
    /**
     * One seek bar serves two modes. With slimTab selected it sets the brush radius; with
     * beautyTab selected it sets the intensity.
     */
    private final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            onSeekChanged(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Other editor controls are disabled while dragging and turned back on in
            // onStopTrackingTouch.
            activity.setControlsEnabled(false);
            // 开始调节时暂停播放
            if (currentSegment != null) {
                activity.pausePlayback();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            if (editHost == null) {
                return;
            }
            // The final value is applied again with fromUser false, so in radius mode the brush
            // circle is not kept on screen.
            onSeekChanged(seekBar.getProgress(), false);

            if (currentSegment == null) {
                return;
            }
            // Only intensity changes become history steps. Radius is a brush setting kept in
            // radiusValues and is not stored on a segment.
            if (beautyTab.isSelected()) {
                pushSegmentStep();
            }
            refreshMenus();
        }
    };

    @Override
    public int getStubId() {
        return R.id.stub_slim_face_panel;
    }

    /**
     * Pauses only when a different segment became current at time.
     */
    private void updateSegmentAt(long time) {
        if (selectSegmentAt(time)) {
            activity.pausePlayback();
        }
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getStepId() {
        return FuncType.SLIM_FACE;
    }

    /**
     * Binds the views from the inflated stub, wires the two tabs and borrows the activity's extra
     * icon as the face-picker toggle. It then seeds the per-menu defaults before building the
     * grade view, the control view and the menu.
     */
    @Override
    public void onViewInflated() {
        super.onViewInflated();

        panelBinding = MultiGradeSeekBinding.bind(panelView);
        rootLayout = panelBinding.clSeekbar;
        menuRecycler = panelBinding.rvManualMenu;
        slimTab = panelBinding.ivPaint;
        beautyTab = panelBinding.ivDegree;
        intensitySeekBar = panelBinding.sbIntensity;
        gradeView = panelBinding.multiGradeView;
        titleText = panelBinding.tvTitle;

        slimTab.setOnClickListener(this::onBeautyClickView);
        panelBinding.ivDegree.setOnClickListener(this::onResetClickView);

        toggleButton = activity.extraIcon3;

        // Defaults by menu index 0 to 4, in the order used by getActiveMenuIndex (smooth,
        // highlight, matte, acne, wrinkle). Radius is a progress value out of 100 and intensity is
        // a 0 to 1 fraction; for example, highlight starts at 60 and 0.4.
        radiusValues = new int[]{50, 60, 60, 50, 50};
        intensityValues = new float[]{50f / 100f, 40f / 100f, 70f / 100f, 50f / 100f, 70f / 100f};

        initViews();
        resetGrade();
    }

    private void initViews() {
        initGradeView();
        initMenus();
        intensitySeekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * Creates the drawing overlay once, and only when editHost is available. It fills the
     * container, anchored at the top. The editor handler is set up with the render viewport and
     * given to the view as its transform helper. The view stays hidden until onShow makes it
     * visible.
     */
    private void initControlView() {
        if (controlView == null && editHost != null) {
            controlView = new SlimFaceControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.gravity = Gravity.TOP;
            getContainer().addView(controlView, lp);
            int[] rect = editHost.getRenderParams().getViewport();
            activity.getEditorHandler().setupImage(rect[0], rect[1], rect[2], rect[3]);
            controlView.setTransformHelper(activity.getEditorHandler());
            controlView.setOperateListener(controlOperateListener);
            setControlVisible(false);
        }
    }

    /**
     * Fills two parallel five-entry tables: dot sizes in dp for gradeView, and the brush radii 40
     * to 100 that gradeChooseListener passes to controlView. initControlView runs from here, so it
     * relies on onViewInflated having bound the views first.
     */
    private void initGradeView() {
        gradeView.setDrawLine(true);
        gradeView.setDrawOuter(true);
        ArrayList<Integer> sizes = new ArrayList<>();
        sizes.add(ScreenUtils.dpToPx(6.0f));
        sizes.add(ScreenUtils.dpToPx(10.0f));
        sizes.add(ScreenUtils.dpToPx(13.0f));
        sizes.add(ScreenUtils.dpToPx(16.0f));
        sizes.add(ScreenUtils.dpToPx(20.0f));
        gradeView.setGradeSizes(sizes);

        gradeSizes.clear();
        gradeSizes.add(40);
        gradeSizes.add(55);
        gradeSizes.add(70);
        gradeSizes.add(85);
        gradeSizes.add(100);

        gradeView.setChooseListener(gradeChooseListener);

        initControlView();
    }

    /**
     * The slim menu comes first and has no icon. Acne is added only on supported devices, so
     * adapter positions can shift, but getActiveMenuIndex maps by id and keeps beauty indices 0 to
     * 4 stable.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>();
        slimMenu = new AttachableMenu(MenuConst.MENU_MANUAL_BEAUTY_SLIM_FACE, getString(R.string.manual_slimface), -1, "", 0, true, "slimface", false);
        menuBeans.add(slimMenu);

        menuBeans.add(new AttachableMenu(MenuConst.MENU_MANUAL_BEAUTY_SMOOTH, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_smooth_menu, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu, true, "smooth"));
        if (FeatureGate.isDeviceSupported()) {
            menuBeans.add(new AttachableMenu(MenuConst.MENU_MANUAL_BEAUTY_ACNE, getString(R.string.menu_beauty_acne), R.drawable.xt_selector_acne_menu, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu, true, "acne"));
        }
        menuBeans.add(new AttachableMenu(MenuConst.MENU_MANUAL_BEAUTY_MATTE, getString(R.string.menu_matt), R.drawable.xt_selector_matte_menu, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu, true, "matte"));
        menuBeans.add(new AttachableMenu(MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT, getString(R.string.menu_hightlight), R.drawable.xt_selector_highlight_menu, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu, true, "highlight"));
        menuBeans.add(new AttachableMenu(MenuConst.MENU_MANUAL_BEAUTY_WRINKLE, getString(R.string.menu_wrinkle), -1, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu, true, "wrinkle"));

        menuAdapter = new MenuAdapter5();
        menuAdapter.setData(menuBeans);
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setSecondProEnabled(true);
        menuAdapter.setFullWidthWhenFew(true);
        menuAdapter.adjustMarginToFit(activity, ScreenUtils.getScreenWidth());
        menuAdapter.setListener(menuClickListener);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        menuRecycler.setAdapter(menuAdapter);
        // Change animations are turned off, so the notifyDataSetChanged calls in updateUndoState
        // redraw items without animating each one.
        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
    }

    private void bindPanelClick() {
        toggleButton.setOnClickListener(this::onToggleClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectListener() {
        activity.getPersonMarkView().setRectSelectListener(this::onFaceSelected);
    }

    /**
     * Bumps taskSeq and blocks operation until the posted task runs after delay ms. If two calls
     * get seq 3 and then 4, the task for 3 finds taskSeq is 4 and only re-enables ready and
     * canOperate.
     */
    private void scheduleSelect(boolean guideTip, long delay) {
        final int seq = ++taskSeq;
        canOperate = false;
        ThreadUtils.postDelayed(() -> applyDelayedState(seq, guideTip), delay);
    }

    /**
     * Closes the face picker, then checks the frame again. With guideTip set and a face present,
     * it locks menus and focuses the selected face, leaving canOperate to be restored later.
     * Otherwise input is enabled right away.
     */
    private void applyDelayedState(int seq, boolean guideTip) {
        if (!isPanelShowing() || isActivityGone() || seq != taskSeq || editHost == null) {
            ready = true;
            canOperate = true;
            return;
        }
        toggleButton.setSelected(false);
        activity.getPersonMarkView().setRects(null);
        float[] landmarks = DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs());
        boolean hasFace = landmarks != null && landmarks[0] > 0;
        menuLocked = guideTip && hasFace;
        updateControlState();
        updateFaceState(editHost.getDecoderPositionUs());
        if (guideTip && hasFace) {
            focusFace(EditStatus.selectedFace);
        } else {
            canOperate = true;
            ready = true;
        }
    }

    /**
     * Zooms to a face box parsed with factor 0.65. An invalid index or an empty box releases the
     * locks at once. Otherwise canOperate stays false after selectRange, and lockEditing is one
     * place that turns it back on.
     */
    private void focusFace(int faceIndex) {
        if (editHost == null) {
            return;
        }
        canOperate = false;
        long timestampUs = editHost.getDecoderPositionUs();
        float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
        RectF[] faceRects = FaceRectUtils.parseFaceBoxes(landmarks, 0.65f);
        if (faceRects == null || faceIndex < 0 || faceIndex >= faceRects.length || faceRects[faceIndex].isEmpty()) {
            menuLocked = false;
            canOperate = true;
            ready = true;
            return;
        }
        selectRange(faceRects[faceIndex]);
    }

    /**
     * Marks or unmarks, on the progress bar, every segment that belongs to faceIndex.
     */
    private void setFaceSelected(int faceIndex, boolean selected) {
        List<Integer> slimFaceSegmentIds = SegmentPool.getInstance().findSlimFaceSegmentsId(faceIndex);
        activity.getProgressBar().setSegmentsSelected(slimFaceSegmentIds, selected, -1);
    }

    /**
     * Refreshes everything that depends on the faces in the frame at timestampUs. The no-face
     * toast changes only when its state flips, and shows only while paused. With at most one face,
     * the picker is hidden, control points come from face 0, and the method returns. With several
     * faces, the picker is shown; unless it is open, control points follow the selected face, and
     * the one-time multi-face hint may fire.
     */
    private void updateFaceState(long timestampUs) {
        if (isActivityGone()) {
            return;
        }
        float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
        boolean hasManyFaces = landmarks != null && landmarks[0] > 1;
        // 提示没检测到人
        boolean noFace = landmarks != null && landmarks[0] == 0;
        boolean shouldShowNoFaceTip = noFace && !activity.isEditorPlaying(); // 没有人脸并且当前不是播放状态时才显示提示
        if (this.noFaceTipShown != shouldShowNoFaceTip) {
            this.noFaceTipShown = shouldShowNoFaceTip;
            activity.showToastDefault(shouldShowNoFaceTip, getString(R.string.no_face_tip));
        }
        tryAutoFaceSelect();
        if (!hasManyFaces) {
            hideView(toggleButton);
            if (toggleButton.isSelected()) {
                activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
                activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBoxes(landmarks, 0.35f));
            } else {
                activity.getPersonMarkView().setRects(null);
            }
            // Control points are needed only in slim mode; otherwise they are cleared from the
            // view.
            if (landmarks != null && controlView != null && controlView.slimFaceMode && !noFace) {
                float[] mContourPoints = new float[92];
                float[] mAllPoints = new float[92];
                float[] boundingBox = new float[4];
                boolean ok = buildControlPoints(landmarks, 0, mContourPoints, mAllPoints, boundingBox);
                if (!ok) return;
                controlView.setTransformPoints(mContourPoints, mAllPoints, boundingBox);
            } else {
                if (controlView != null) {
                    controlView.setTransformPoints(null, null, null);
                }
            }
            return;
        } else {
            // clearActionPending runs only on the several-faces path.
            clearActionPending();
        }
        toggleButton.setVisibility(View.VISIBLE);
        if (toggleButton.isSelected()) {
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBoxes(landmarks, 0.35f));
        } else if (controlView != null && controlView.slimFaceMode && landmarks[0] >= EditStatus.selectedFace) {
            float[] mContourPoints = new float[92];
            float[] mAllPoints = new float[92];
            float[] boundingBox = new float[4];
            boolean ok = buildControlPoints(landmarks, EditStatus.selectedFace, mContourPoints, mAllPoints, boundingBox);
            if (!ok) return;
            controlView.setTransformPoints(mContourPoints, mAllPoints, boundingBox);
        }
        showFaceSelectHint(landmarks);
    }

    /**
     * Falls back to face 0 when the selected face is beyond this frame's count. With selectedFace
     * 2 and a count of 2, 2 + 1 > 2 triggers the switch, and the tip names face 1. The current
     * segment is dropped and a delayed select runs after 1000 ms without focusing the face.
     */
    private void applyFaceSwitch(long timestampUs) {
        if (isUnavailable() || !isPanelShowing()) {
            return;
        }
        boolean switchFace = false;
        // 选中的人脸超出当前帧人脸数时切回第一张脸
        float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
        if (landmarks != null && landmarks[0] > 0 && (EditStatus.selectedFace + 1) > landmarks[0]) {
            switchFace = true;
        }
        if (switchFace) {
            setFaceSelected(EditStatus.selectedFace, false);
            EditStatus.selectedFace = 0;
            setFaceSelected(EditStatus.selectedFace, true);
            toggleButton.setSelected(true);
            updateFaceState(editHost.getDecoderPositionUs());

            // 弹出提示
            String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
            activity.showTipAbove(true, tip);
            currentSegment = null;
            scheduleSelect(false, 1000);
        }
    }

    /**
     * Works only in trial mode, and only the first time a face box is found: it locks menus and
     * zooms to the first face. It returns true when it did so, and startFaceDetect uses that to
     * skip its own scheduling.
     */
    private boolean tryAutoFaceSelect() {
        if (activity.trialing && !faceGuideShown && editHost != null) {
            float[] landmarks = DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs());
            RectF[] faceRects = FaceRectUtils.parseFaceBoxes(landmarks, 0.65f);
            if (faceRects != null && !faceRects[0].isEmpty()) {
                faceGuideShown = true;
                menuLocked = true;
                updateControlState();
                selectRange(faceRects[0]);
                return true;
            } else if (controlView != null) {
                controlView.setTransformPoints(null, null, null);
            }
        }
        return false;
    }

    /**
     * Runs once across the app, guarded by EditStatus. It pauses, draws all face boxes with the
     * selected one marked, opens the picker and shows the choose-face tip.
     */
    private void showFaceSelectHint(float[] landmarks) {
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.pausePlayback();
        activity.refreshEditorView();
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBoxes(landmarks, 0.35f));
        toggleButton.setSelected(true);
        showDetectTip(DetectData.InfoType.FACE, getString(R.string.choose_face_tip));
        updateControlState();
    }

    private void hideSlimTip() {
        activity.showToastDefault(false, "");
    }

    /**
     * Shown once per panel visit, for beauty menus only, and hidden after one second.
     */
    private void showPaintHint() {
        if (activeMenu == null) {
            return;
        }
        if (activeMenu != slimMenu && !paintGuideShown) {
            paintGuideShown = true;
            activity.showToastDefault(true, getString(R.string.v_manual_beauty_paint));
            ThreadUtils.postDelayed(() -> hidePaintTip(), 1000);
        }
    }

    private void hidePaintTip() {
        activity.showToastDefault(false, "");
    }

    /**
     * Makes sure a menu is selected, defaulting to slim face, then shows the slim guide once and
     * hides it after one second.
     */
    private void showGuideTip() {
        if (activeMenu == null) {
            menuAdapter.selectById(MenuConst.MENU_MANUAL_BEAUTY_SLIM_FACE);
        }
        if (activeMenu == slimMenu && !guideShown) {
            guideShown = true;
            activity.showToastDefault(true, getString(R.string.manual_slimface_guide));
            ThreadUtils.postDelayed(() -> hideSlimTip(), 1000);
        }
    }

    /**
     * Handles a tap on a face box and is ignored until ready and canOperate are both true. The
     * highlight moves to the new face, and the current segment is cleared and looked up again for
     * that face. The picker is then closed through the toggle, with the throttle bypassed, and a
     * snapshot is pushed so the face change enters history.
     */
    private void onFaceSelected(int index) {
        if (index < 0 || !ready || !canOperate) {
            return;
        }
        setFaceSelected(EditStatus.selectedFace, false);
        setFaceSelected(index, true);
        EditStatus.selectedFace = index;
        currentSegment = null;
        activity.getPersonMarkView().setSelectRect(index);

        updateFaceState(editHost.getDecoderPositionUs());
        selectSegmentAt(getCurrentPosition());
        refreshSegment();
        clickLocked = false;
        toggleButton.callOnClick();
        pushSegmentStep();
    }

    /**
     * && binds before ||, so the press is ignored either when throttled (clickLocked is set and
     * ClickThrottle.isIntervalElapsed(500) is false) or when operation is blocked. Opening the
     * picker pauses playback and shows face boxes. Closing it clears the boxes, locks menus and
     * zooms to the selected face.
     */
    private void onToggleClick(View v) {
        if (clickLocked && !ClickThrottle.isIntervalElapsed(500) || !canOperate) {
            return;
        }
        clickLocked = true;

        if (!toggleButton.isSelected()) {
            toggleButton.setSelected(true);
            updateControlState();
            activity.pausePlayback();
            activity.refreshEditorView();
            updateFaceState(editHost.getDecoderPositionUs());
        } else {
            toggleButton.setSelected(false);
            activity.getPersonMarkView().setRects(null);
            menuLocked = true;
            activity.pausePlayback();
            focusFace(EditStatus.selectedFace);
            updateControlState();
        }
    }

    /**
     * Called from onShow or onProgress, and pendingDetect keeps it from running again in the same
     * visit. The guided delayed select runs when the multi-face hint was already shown or exactly
     * one face is found. Otherwise the panel becomes ready at once with the picker left open.
     */
    private void startFaceDetect() {
        pendingDetect = true;
        if (tryAutoFaceSelect()) {
            updateFaceState(editHost.getDecoderPositionUs());
            ready = true;
            return;
        }
        long timestampUs = editHost.getDecoderPositionUs();
        float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
        boolean detectResult = landmarks != null && landmarks[0] == 1;
        boolean multiFaceSelectShown = EditStatus.showedMultiFaceSelect;
        toggleButton.setSelected(true);
        updateControlState();
        updateFaceState(editHost.getDecoderPositionUs());
        if (multiFaceSelectShown) {
            scheduleSelect(true, 1000);
        } else if (detectResult) {
            scheduleSelect(true, 1000);
        } else {
            ready = true;
        }
    }

    private void onBeautyClickView(View view) {
        onBeautyClick();
    }

    public void onBeautyClick() {
        showRadiusMode();

    }

    private void onResetClickView(View view) {
        onResetClick();
    }

    public void onResetClick() {
        showIntensityMode();
    }

    /**
     * Radius mode: the seek bar shows the active menu's stored radius progress (0 for slim face or
     * no menu), and the brush radius follows it.
     */
    private void showRadiusMode() {
        slimTab.setSelected(true);
        beautyTab.setSelected(false);
        int progress = getStoredProgress();
        intensitySeekBar.setProgressInternal(progress, false);
        applyRadiusProgress(progress);
    }

    /**
     * Intensity mode: the seek bar shows intensity times its max, so 0.4 with a max of 100 gives
     * 40, while the brush keeps the menu's stored radius.
     */
    private void showIntensityMode() {
        slimTab.setSelected(false);
        beautyTab.setSelected(true);

        float currentIntensity = getCurrentIntensity();
        intensitySeekBar.setProgressInternal((int) (currentIntensity * intensitySeekBar.getMax()), false);

        applyRadiusProgress(getStoredProgress());
    }

    /**
     * Routes seek values by tab. Intensity edits also hide the edit panel, and radius edits pass
     * fromUser on as the draw flag.
     */
    private void onSeekChanged(int progress, boolean fromUser) {
        if (editHost == null) {
            return;
        }
        if (beautyTab.isSelected()) {
            applyIntensity(progress);
            hideEditPanel();
        } else if (slimTab.isSelected()) {
            applyRadius(progress, fromUser);
        }
    }

    /**
     * Ignored for slim face and for no menu, since slim-face size comes from gradeView instead.
     * Otherwise it stores the progress for the menu and resizes the brush.
     */
    private void applyRadius(int progress, boolean needDraw) {
        if (activeMenu == null || activeMenu == slimMenu) {
            return;
        }

        int menuIndex = getActiveMenuIndex();
        if (menuIndex >= 0 && radiusValues.length > menuIndex) {
            radiusValues[menuIndex] = progress;
            applyRadiusProgress(progress);
            controlView.setDrawRadius(needDraw);
        }
    }

    /**
     * Linear map from progress 0 to 100 onto RADIUS_MIN to RADIUS_MAX: progress 50 gives the
     * midpoint and progress 100 gives RADIUS_MAX.
     */
    private void applyRadiusProgress(int progress) {
        if (controlView != null) {
            float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * progress / 100.0f;
            controlView.setBeautyRadius(radius);
        }
    }

    /**
     * The flag change is posted to the view's message queue instead of applied inline. When
     * canDraw is true, the circle is hidden again 500 ms after it is shown.
     */
    private void scheduleRadiusDraw(boolean canDraw) {
        if (controlView != null) {
            controlView.post(() -> showRadiusDelayed(canDraw));
        }
    }

    private void showRadiusDelayed(boolean canDraw) {
        controlView.setDrawRadius(canDraw);
        if (!canDraw) {
           return;
        }
        ThreadUtils.postDelayed(() -> hideRadius(), 500);
    }

    private void hideRadius() {
        if (controlView != null) {
            controlView.setDrawRadius(false);
        }
    }

    /**
     * Converts progress into a 0 to 1 fraction of the seek bar max. The value goes both to the
     * current segment's field for this menu and to intensityValues, which seeds new segments in
     * addNewSegment.
     */
    private void applyIntensity(int progress) {
        if (activeMenu == null || activeMenu == slimMenu) {
            return;
        }

        boolean hasSegment = currentSegment != null && currentSegment.editInfo != null;
        float value = progress * 1.0f / intensitySeekBar.getMax();

        int menuIndex = getActiveMenuIndex();

        // 将数值保存到当前片段
        if (hasSegment) {
            switch (activeMenu.id) {
                case MenuConst.MENU_MANUAL_BEAUTY_SMOOTH:
                    currentSegment.editInfo.smoothIntensity = value;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT:
                    currentSegment.editInfo.highlightIntensity = value;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_MATTE:
                    currentSegment.editInfo.matteIntensity = value;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_ACNE:
                    currentSegment.editInfo.acneIntensity = value;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_WRINKLE:
                    currentSegment.editInfo.wrinkleIntensity = value;
                    break;
            }
        }

        if (menuIndex >= 0 && intensityValues.length > menuIndex) {
            intensityValues[menuIndex] = value;
        }
    }

    /**
     * Shows gradeView for slim face, the seek bar row for beauty menus, and neither when no menu
     * is active. In beauty mode the bar is reloaded from the stored radius or from the current
     * intensity, depending on which tab is selected.
     */
    private void updateBeautyPanel(boolean needDraw) {
        if (activeMenu == null) {
            gradeView.setVisibility(View.INVISIBLE);
            rootLayout.setVisibility(View.INVISIBLE);
            intensitySeekBar.setProgress(0);
        } else if (activeMenu == slimMenu) {
            gradeView.setVisibility(View.VISIBLE);
            rootLayout.setVisibility(View.INVISIBLE);
        } else {
            rootLayout.setVisibility(View.VISIBLE);
            gradeView.setVisibility(View.INVISIBLE);

            if (slimTab.isSelected()) {
                int graveValue = getStoredProgress();
                intensitySeekBar.setProgress(graveValue);
                applyRadiusProgress(graveValue);
                scheduleRadiusDraw(needDraw);
            }

            if (beautyTab.isSelected()) {
                float currentIntensity = getCurrentIntensity();
                intensitySeekBar.setProgress((int) (currentIntensity * intensitySeekBar.getMax()));
            }
        }
    }

    /**
     * A segment's own intensity takes priority; intensityValues is used only when no segment is
     * current. Slim face and no menu both return 0.
     */
    private float getCurrentIntensity() {
        if (activeMenu == null || activeMenu == slimMenu) {
            return 0.0f;
        }

        float value = 0.0f;
        int menuIndex = getActiveMenuIndex();

        if (currentSegment != null && currentSegment.editInfo != null) {
            switch (activeMenu.id) {
                case MenuConst.MENU_MANUAL_BEAUTY_SMOOTH:
                    value = currentSegment.editInfo.smoothIntensity;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT:
                    value = currentSegment.editInfo.highlightIntensity;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_MATTE:
                    value = currentSegment.editInfo.matteIntensity;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_ACNE:
                    value = currentSegment.editInfo.acneIntensity;
                    break;
                case MenuConst.MENU_MANUAL_BEAUTY_WRINKLE:
                    value = currentSegment.editInfo.wrinkleIntensity;
                    break;
            }
        } else if (menuIndex >= 0 && intensityValues.length > menuIndex) {
            value = intensityValues[menuIndex];
        }
        return value;
    }

    /**
     * The one source of the beauty index 0 to 4, shared by radiusValues, intensityValues, the
     * segment beauty map and the effect pipeline. Slim face and unknown ids return -1.
     */
    private int getActiveMenuIndex() {
        if (activeMenu == null) {
            return -1;
        }
        switch (activeMenu.id) {
            case MenuConst.MENU_MANUAL_BEAUTY_SMOOTH:
                return 0;
            case MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT:
                return 1;
            case MenuConst.MENU_MANUAL_BEAUTY_MATTE:
                return 2;
            case MenuConst.MENU_MANUAL_BEAUTY_ACNE:
                return 3;
            case MenuConst.MENU_MANUAL_BEAUTY_WRINKLE:
                return 4;
        }
        return -1;
    }

    private int getStoredProgress() {
        if (activeMenu == null || activeMenu == slimMenu) {
            return 0;
        }

        int menuIndex = getActiveMenuIndex();
        if (menuIndex >= 0 && radiusValues.length > menuIndex) {
            return radiusValues[menuIndex];
        }
        return 0;
    }

    /**
     * Rejected while menuLocked is set. Switching to a beauty menu shows the paint hint and radius
     * mode. If the picker is open, it is closed and playing is forced to true, so lockOperation's
     * 300 ms effect preview is skipped. If playback was running, menus are locked and the face is
     * focused. A menu that is not an AttachableMenu trips the assertion and returns false.
     */
    private boolean handleMenuClick(int menuResid, MenuBean menuBean, boolean menuSelected) {
        if (menuLocked) {
            return false;
        }

        if (menuBean instanceof AttachableMenu) {
            AttachableMenu previousMenu = activeMenu;
            activeMenu = (AttachableMenu) menuBean;
            if (previousMenu != activeMenu && activeMenu != slimMenu) {
                showPaintHint();
                showRadiusMode();
            }
            menuRecycler.smartShow(menuResid);
            boolean playing = activity.isEditorPlaying();
            if (playing) {
                activity.pausePlayback();
            }
            if (toggleButton.isSelected()) {
                clickLocked = false;
                toggleButton.callOnClick();
                playing = true;
            } else if (playing) {
                menuLocked = true;
                focusFace(EditStatus.selectedFace);
            }

            updateBeautyPanel(true);
            updateControlState();

            if (activeMenu != null && activeMenu != slimMenu) {
                if (editHost != null) {
                    // Tells the effect pipeline which beauty index is being edited.
                    editHost.getEffectPipeline().setActiveFeatureIndex(getActiveMenuIndex());
                }
                if (!playing) {
                    lockOperation();
                }
            }
            if (menuSelected) {
                showGuideTip();
            }
            return true;
        }
        Assertions.assertTrue(false);
        return false;
    }

    private void refreshMenus() {
        updateUndoState(false);
    }

    /**
     * Recomputes pro usage, reports it to the activity under a fixed id, and redraws the menu only
     * while the panel is visible.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateUndoState(boolean animated) {
        boolean usedPro = hasUsedPro();
        if (usedPro && !VipManager.getInstance().isFeatureOpen()) {
            this.proUsed = true;
        } else {
            this.proUsed = false;
        }
        activity.selectMenuPair(43, proUsed, animated);
        if (menuAdapter != null) {
            if (isPanelShowing()) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Enables the activity's undo and redo buttons from this panel's local stack.
     */
    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public long getCurrentPosition() {
        return activity.getProgressBar().getCurrentTime();
    }

    /**
     * Turns the pipeline effect on, then back off 300 ms later.
     */
    private void lockOperation() {
        // 300毫秒后关闭
        editHost.getEffectPipeline().setEffectEnabled(true);
        ThreadUtils.postDelayed(() -> unlockOperation(), 300L);
    }

    private void unlockOperation() {
        editHost.getEffectPipeline().setEffectEnabled(false);
    }

    // 标记每个付费menu是否在片段中被使用，返回是否有任何一个被使用
    private boolean hasUsedPro() {
        if (menuBeans == null) {
            return false;
        }
        List<EditSegment<SlimFaceInfo>> slimFaceSegmentList = SegmentPool.getInstance().getSlimFaceSegmentList();
        boolean result = false;
        // Each pro bean's flag is recomputed from scratch, and non-pro beans are forced to false.
        // For beauty ids, a segment counts only if it holds a stroke at the paired index and a
        // positive intensity, so strokes left at intensity 0 do not count. The inner loop stops at
        // the first matching segment.
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.proBean()) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (EditSegment<SlimFaceInfo> editSegment : slimFaceSegmentList) {
                if (editSegment == null) {
                    continue;
                }
                if (editSegment.editInfo == null) {
                    continue;
                }
                // The raw ids 4001 to 4005 are paired in order with beauty indices 0 to 4, while
                // 4000 checks for slim strokes.
                if (menuBean.id == 4000) {
                    menuBean.usedPro = editSegment.editInfo.hasManualSlimFace();
                } else if (menuBean.id == 4001) {
                    menuBean.usedPro = editSegment.editInfo.hasManualBeauty(Integer.valueOf(0)) && editSegment.editInfo.smoothIntensity > 0.0f;
                } else if (menuBean.id == 4002) {
                    menuBean.usedPro = editSegment.editInfo.hasManualBeauty(Integer.valueOf(1)) && editSegment.editInfo.highlightIntensity > 0.0f;
                } else if (menuBean.id == 4003) {
                    menuBean.usedPro = editSegment.editInfo.hasManualBeauty(Integer.valueOf(2)) && editSegment.editInfo.matteIntensity > 0.0f;
                } else if (menuBean.id == 4004) {
                    menuBean.usedPro = editSegment.editInfo.hasManualBeauty(Integer.valueOf(3)) && editSegment.editInfo.acneIntensity > 0.0f;
                } else if (menuBean.id == 4005) {
                    menuBean.usedPro = editSegment.editInfo.hasManualBeauty(Integer.valueOf(4)) && editSegment.editInfo.wrinkleIntensity > 0.0f;
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            result |= menuBean.usedPro;
        }
        return result;
    }

    @Override
    public boolean isTouchBlocked() {
        return proUsed;
    }

    /**
     * Resets the per-visit flags, shows the overlay, selects slim face if nothing is selected, and
     * hooks up face boxes and the toggle. Face detection starts here only when landmarks exist for
     * the current frame; otherwise onProgress starts it later. The local stack is seeded with the
     * activity's current step before the undo buttons and pro markers are refreshed, and both
     * engines are enabled for editing.
     */
    @Override
    public void onShow() {
        Log.d("EditSlimFace", "onShow: " + System.currentTimeMillis());
        super.onShow();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.Manual));

        canOperate = true;
        // ready stays false until startFaceDetect or the delayed task in scheduleSelect releases
        // it.
        ready = false;
        pendingDetect = false;
        clickLocked = true;

        updateButtonState();
        setControlVisible(true);
        if (activeMenu == null) {
            menuAdapter.selectById(MenuConst.MENU_MANUAL_BEAUTY_SLIM_FACE);
        }

        activity.getPersonMarkView().setDispatchDown(true);
        activity.zoomController.setTouchEnabled(true);
        bindPanelClick();
        bindRectListener();
        setRectsVisible(true);

        if (!pendingDetect && DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs()) != null) {
            startFaceDetect();
        }
        setFaceSelected(EditStatus.selectedFace, true);

        selectSegmentAt(getCurrentPosition());
        refreshSegment();
        pushCurrentStep();
        updateUndoRedo();
        updateUndoState(true);

        updateSegmentFlags(true);
        if (FeatureGate.isDeviceSupported()) {
            VideoDetectManager.getInstance().startAcneLoading();
        }
    }

    /**
     * Reverses onShow: it stops touch routing, hides the boxes, overlay and picker, drops the
     * current segment and recycles the control view. Afterwards the slim engine stays on only if
     * some segment still holds strokes. The guide flags are cleared so both tips can show on the
     * next visit.
     */
    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        paintGuideShown = false;
        guideShown = false;
        activity.getPersonMarkView().setDispatchDown(false);
        activity.zoomController.setTouchEnabled(false);
        setRectsVisible(false);
        toggleButton.setSelected(false);
        toggleButton.setVisibility(View.INVISIBLE);
        setFaceSelected(EditStatus.selectedFace, false);
        currentSegment = null;
        if (controlView != null) {
            setControlVisible(false);
            controlView.recycle();
        }

        menuAdapter.selectItem(activeMenu);
        updateBeautyPanel(false);
        editHost.getEffectPipeline().setEffectEnabled(false);
        updateSegmentFlags(false);
    }

    /**
     * Hands the latest local snapshot to the activity before the pro markers are recomputed.
     */
    @Override
    public void onExit() {
        super.onExit();
        undoStep();
        refreshMenus();
    }

    @Override
    public void onProStateChanged() {
        if (isInflated()) {
            refreshMenus();
        }
    }

    /**
     * Reset is allowed only when menus are unlocked, the picker is closed and playback is stopped.
     */
    private void updateButtonState() {
        if (activity == null || controlView == null || toggleButton == null) {
            return;
        }
        boolean canReset = !menuLocked && !toggleButton.isSelected()
                && !activity.isEditorPlaying();
        controlView.reset(canReset);
    }

    // 更新控制点绘制状态和当前菜单对应的笔刷模式
    private void updateControlState() {
        // All four conditions must hold for drawing. The brush mode then follows the menu: slim
        // face turns on slim mode, and menus with a second option use pencil for state 0 and
        // eraser for state 1. Any other state leaves the pen as it was.
        if (activity != null && controlView != null && toggleButton != null) {
            boolean canDraw = ready && !menuLocked
                    && !toggleButton.isSelected()
                    && !activity.isEditorPlaying();
            controlView.setCanDrawCircle(canDraw);
            controlView.setCanDrawPoint(canDraw);
        }
        if (activeMenu != null && controlView != null) {
            if (activeMenu == slimMenu) {
                controlView.setSlimFaceMode(true);
            } else {
                controlView.setSlimFaceMode(false);
                if (activeMenu.showSecond) {
                    if (activeMenu.state == 0) {
                        controlView.setPencil(true);
                    } else if (activeMenu.state == 1) {
                        controlView.setPencil(false);
                    }
                }
            }
        }
    }

    private void resetGrade() {
        if (gradeView == null) {
            return;
        }
        radiusIndex = 2;
        gradeView.setIndex(radiusIndex, true);
    }

    /**
     * Returns true only when a segment covering time exists for the selected face and differs from
     * the current one. A false result leaves currentSegment unchanged, even when no segment covers
     * time. The progress bar's active mark moves from the old segment to the new one.
     */
    private boolean selectSegmentAt(long time) {
        EditSegment<SlimFaceInfo> slimFaceInfoEditSegment = SegmentPool.getInstance().findContainTimeSlimFaceSegment(time, EditStatus.selectedFace);
        if (slimFaceInfoEditSegment == null || slimFaceInfoEditSegment == currentSegment) {
            return false;
        }

        if (currentSegment != null) {
            activity.getProgressBar().setSegmentActive(currentSegment.id, false);
        }
        currentSegment = slimFaceInfoEditSegment;
        activity.getProgressBar().setSegmentActive(currentSegment.id, true);
        return true;
    }

    // 创建新的片段,可能出现时长不足不创建的情况
    private boolean addNewSegment() {
        // The start is 0 when isValidSelection accepts the face's existing ids, and the playhead
        // otherwise. The end is the next segment's start or the media duration, so a start of 2 s
        // with the next segment at 5 s gives the span 2 to 5 s. If checkSegmentLength rejects the
        // span, nothing is created. A segment covering the start is copied with the new times;
        // otherwise a fresh info for the face is seeded from intensityValues.
        long startTime, endTime;
        List<Integer> slimFaceSegmentsId = SegmentPool.getInstance().findSlimFaceSegmentsId(EditStatus.selectedFace);
        if (isValidSelection(slimFaceSegmentsId)) {
            startTime = 0;
        } else {
            startTime = activity.getProgressBar().getCurrentTime();
        }
        long durationUs = editHost.getDurationUs();
        EditSegment<SlimFaceInfo> nextSegment = SegmentPool.getInstance().findNextSlimFaceSegment(startTime, EditStatus.selectedFace);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        } else {
            endTime = durationUs;
        }
        if (!checkSegmentLength(startTime, endTime)) {
            return false;
        }
        EditSegment<SlimFaceInfo> prevSegment = SegmentPool.getInstance().findContainTimeSlimFaceSegment(startTime, EditStatus.selectedFace);
        EditSegment<SlimFaceInfo> slimFaceInfoEditSegment;
        if (prevSegment != null) {
            slimFaceInfoEditSegment = prevSegment.instanceCopy(false);
            slimFaceInfoEditSegment.startTime = startTime;
            slimFaceInfoEditSegment.endTime = endTime;
        } else {
            slimFaceInfoEditSegment = new EditSegment<>();
            slimFaceInfoEditSegment.startTime = startTime;
            slimFaceInfoEditSegment.endTime = endTime;
            SlimFaceInfo slimFaceInfo = new SlimFaceInfo();
            // 面部美型强度不变(和上一次修改值一致)
            slimFaceInfo.targetIndex = EditStatus.selectedFace;
            slimFaceInfo.smoothIntensity = intensityValues[0];
            slimFaceInfo.highlightIntensity = intensityValues[1];
            slimFaceInfo.matteIntensity = intensityValues[2];
            slimFaceInfo.acneIntensity = intensityValues[3];
            slimFaceInfo.wrinkleIntensity = intensityValues[4];
            slimFaceInfoEditSegment.editInfo = slimFaceInfo;
        }
        SegmentPool.getInstance().addSlimFaceSegment(slimFaceInfoEditSegment);
        activity.getProgressBar().addSegmentBar(slimFaceInfoEditSegment.id, slimFaceInfoEditSegment.startTime, slimFaceInfoEditSegment.endTime, durationUs, true);
        currentSegment = slimFaceInfoEditSegment;

        setEditPanelVisible(true);
        return true;
    }

    private void refreshSegment() {
        updateBeautyPanel(false);
    }

    /**
     * While editing, both engines are always on. Afterwards the slim engine stays on only if some
     * segment holds slim or beauty strokes, and beauty effects are prepared only in that case.
     */
    private void updateSegmentFlags(boolean editing) {
        if (editing) {
            editHost.getSlimEngine().setEnabled(true);
            editHost.getBeautyEngine().prepareEffects();
            return;
        }
        boolean hasSegments = false;
        for (EditSegment<SlimFaceInfo> editSegment : SegmentPool.getInstance().getSlimFaceSegmentList()) {
            if (editSegment.editInfo == null) {
                continue;
            }
            if (editSegment.editInfo.hasManualSlimFace() || editSegment.editInfo.hasManualBeauty()) {
                hasSegments = true;
                break;
            }
        }
        editHost.getSlimEngine().setEnabled(hasSegments);
        if (hasSegments) {
            editHost.getBeautyEngine().prepareEffects();
        }
    }

    private void setControlVisible(boolean visible) {
        if (controlView != null) {
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hiding also clears the face boxes.
     */
    private void setRectsVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    /**
     * Follows the playhead into another segment and reloads the panel values.
     */
    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelShowing() && !isActivityGone() && selectSegmentAt(timeUs)) {
            refreshSegment();
        }
    }

    /**
     * Acts only once ready. Any value above 1 pauses playback and either closes the picker,
     * bypassing the throttle, or refreshes drawing state and face data. Exactly 1 with no current
     * segment selects or creates a segment, the same way finishOperation does.
     */
    @Override
    public void onProgressChanged(int progress) {
        if (!ready) {
            return;
        }
        if (progress > 1) {
            activity.pausePlayback();
            if (toggleButton.isSelected()) {
                clickLocked = false;
                toggleButton.callOnClick();
            } else {
                updateControlState();
                updateFaceState(editHost.getDecoderPositionUs());
            }
        } else if (progress == 1 && currentSegment == null) {
            long time = getCurrentPosition();
            if (selectSegmentAt(time)) {
                refreshSegment();
                activity.pausePlayback();
            } else {
                commitSegment();
            }
        }
    }

    /**
     * On stop, an open picker is closed; otherwise drawing state and faces are refreshed for the
     * paused frame.
     */
    @Override
    public void onStop() {
        if (!ready) {
            return;
        }
        activity.pausePlayback();
        if (toggleButton.isSelected()) {
            clickLocked = false;
            toggleButton.callOnClick();
        } else {
            updateControlState();
            updateFaceState(editHost.getDecoderPositionUs());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPanelShowing() && controlView != null) {
            controlView.redraw();
        }
    }

    /**
     * Stops playback before creating the segment, and pushes the snapshot only when one was
     * created.
     */
    private void commitSegment() {
        if (editHost == null) {
            return;
        }
        activity.stopPlayback(true);
        if (addNewSegment()) {
            refreshSegment();
            pushSegmentStep();
        }
    }

    /**
     * Snapshots every slim-face segment with instanceCopy(true), together with the selected face,
     * so that restoreSegments can switch back to that face later.
     */
    private void pushSegmentStep() {
        List<EditSegment<SlimFaceInfo>> slimFaceSegmentList = SegmentPool.getInstance().getSlimFaceSegmentList();
        List<EditSegment<SlimFaceInfo>> copyEditInfoList = new ArrayList<>(slimFaceSegmentList.size());
        for (EditSegment<SlimFaceInfo> editSegment : slimFaceSegmentList) {
            copyEditInfoList.add(editSegment.instanceCopy(true));
        }
        SegmentStep<SlimFaceInfo> slimFaceInfoSegmentStep = new SegmentStep<>(getStepId(), copyEditInfoList, EditStatus.selectedFace);
        stepStacker.push(slimFaceInfoSegmentStep);
        updateUndoRedo();
    }

    /**
     * The activity's latest step of this type becomes the base of the local stack. If it is null,
     * restoreSegments later treats it as deleting every segment.
     */
    private void pushCurrentStep() {
        SegmentStep<SlimFaceInfo> currentStep = (SegmentStep<SlimFaceInfo>) activity.peekStep(getStepId());
        stepStacker.push(currentStep);
    }

    /**
     * Acts only while the decoder is paused and the panel is visible. The first call starts face
     * detection, and later calls refresh face state.
     */
    @Override
    public void onProgress(long timeUs, int flag) {
        if (isPanelShowing() && editHost != null && !editHost.isDecoderPlaying() && !TapGuard.alternateB()) {
            if (pendingDetect || ready) {
                updateFaceState(editHost.getDecoderPositionUs());
            } else {
                startFaceDetect();
            }
            super.onProgress(timeUs, flag);
        }
    }

    @Override
    public void onTimeSeek(long timestampUs) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }
        // The work is posted through ThreadUtils instead of running inside the callback.
        ThreadUtils.post(() -> onPlayTick(timestampUs));
    }

    private void onPlayTick(long timestampUs) {
        updateControlState();
        updateFaceState(timestampUs);
        if (selectSegmentAt(getCurrentPosition())) {
            refreshSegment();
        }
    }

    @Override
    public void onEditEnd() {
        if (isPanelShowing() && !isActivityGone()) {
            ThreadUtils.post(() -> refreshOnly());
        }
    }

    private void refreshOnly() {
        updateControlState();
    }

    /**
     * Skipped whenever TapGuard.alternateB() is true or the panel is not usable; otherwise face
     * state and the out-of-range face check run as posted work.
     */
    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        if (TapGuard.alternateB() || !isPanelShowing() || isActivityGone()) {
            return;
        }
        ThreadUtils.post(() -> onPlaybackTick(timeUs));
    }

    private void onPlaybackTick(long timestampUs) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }
        updateFaceState(timestampUs);
        applyFaceSwitch(timestampUs);
    }

    /**
     * Same gating as onRangeChanged, but it also refreshes drawing state for the current time.
     */
    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        if (TapGuard.alternateB() || !isPanelShowing() || isActivityGone()) {
            return;
        }
        ThreadUtils.post(() -> onSeekTick(currentUs));
    }

    private void onSeekTick(long timestampUs) {
        updateControlState();
        updateFaceState(timestampUs);
        applyFaceSwitch(timestampUs);
    }

    /**
     * The slim engine is off while a finger is down and back on when it lifts. Other actions, such
     * as a cancel, leave it as it was.
     */
    @Override
    public void onTouchEvent(MotionEvent e) {
        if (editHost != null) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                editHost.getSlimEngine().setEnabled(false);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                editHost.getSlimEngine().setEnabled(true);
            }
        }
    }

    /**
     * Only steps of this type, or a null step, are handled. When the panel is hidden, the given
     * step is applied as it is. When visible, the local stack moves to next and that snapshot is
     * restored with syncHope true, so a single added stroke is replayed into the engines.
     */
    @Override
    public void onStepChanged(EditStep Step) {
        if (!canOperate) {
            return;
        }
        if (Step != null && Step.editType != getStepId()) {
            return;
        }
        if (!isPanelShowing()) {
            restoreSegments((SegmentStep<SlimFaceInfo>) Step, false);
            refreshMenus();
            return;
        }

        SegmentStep<SlimFaceInfo> nextStep = stepStacker.next();
        restoreSegments(nextStep, true);
        updateSegmentAt(getCurrentPosition());
        updateUndoRedo();
        refreshMenus();
        refreshSegment();
    }

    /**
     * Applies a step from outside without replay, and reloads acne data on supported devices.
     */
    @Override
    public void onStepApplied(EditStep step) {
        restoreSegments((SegmentStep<SlimFaceInfo>) step, false);
        if (FeatureGate.isDeviceSupported()) {
            VideoDetectManager.getInstance().startAcneLoading();
        }
        refreshMenus();
    }

    /**
     * When hidden, the new step is applied only if the old step is of this type and the new one is
     * null or of this type; both are evaluated because & is used. When visible, the local stack
     * moves to prev and is restored without replay, which releases engine caches for each changed
     * segment.
     */
    @Override
    public void onStepReplaced(EditStep older, EditStep newer) {
        if (!canOperate) {
            return;
        }
        if (!isPanelShowing()) {
            boolean sameType = older != null && older.editType == getStepId();
            boolean isCurrentEdit = newer == null || newer.editType == getStepId();
            if (sameType & isCurrentEdit) {
                restoreSegments((SegmentStep<SlimFaceInfo>) newer, false);
                refreshMenus();
            }
            return;
        }
        SegmentStep<SlimFaceInfo> prevStep = stepStacker.prev();
        restoreSegments(prevStep, false);
        updateSegmentAt(getCurrentPosition());
        updateUndoRedo();
        refreshMenus();
        refreshSegment();
    }

    @Override
    public boolean canExit() {
        return ready && canOperate;
    }

    @Override
    public void exitEditing() {
    }

    /**
     * Releases every input lock, then rebuilds control points for the selected face, or clears
     * them when the frame has too few faces. Afterwards the slim guide may show.
     */
    @Override
    public void lockEditing() {
        super.lockEditing();
        canOperate = true;
        ready = true;
        menuLocked = false;
        if (controlView != null && editHost != null) {
            updateControlState();
            float[] landmarks = DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs());
            if (landmarks == null || landmarks[0] < EditStatus.selectedFace) {
                controlView.setTransformPoints(null, null, null);
            } else {
                float[] mContourPoints = new float[92];
                float[] mAllPoints = new float[92];
                float[] boundingBox = new float[4];
                boolean ok = buildControlPoints(landmarks, EditStatus.selectedFace, mContourPoints, mAllPoints, boundingBox);
                if (!ok) {
                    return;
                }
                controlView.setTransformPoints(mContourPoints, mAllPoints, boundingBox);
            }
        }

        showGuideTip();
    }

    /**
     * Converts one face's landmarks into normalized control points. Each face takes 216 floats
     * after the count: 4 box values, then 106 x,y pairs. Face 1 therefore starts at 1 + 216 = 217
     * and needs a length of at least 433. Box values map from -1..1 to 0..1, so -0.5 becomes 0.25.
     */
    private boolean buildControlPoints(float[] landmarks, int faceIndex, float[] outContourPoints, float[] outAllPoints, float[] outBoundingBox) {
        if (editHost == null) {
            return false;
        }
        float[] rawPoints = new float[212];
        int offset = 1 + faceIndex * 216;
        if (landmarks == null || faceIndex < 0 || offset + 216 > landmarks.length) {
            return false;
        }
        for (int i = offset; i < offset + 4; i++) {
            outBoundingBox[i - offset] = (landmarks[i] + 1.0f) * 0.5f;
        }
        Size size = editHost.getRenderParams().getSize();
        final float width = size.getWidth(), height = size.getHeight();
        // 传入原始人脸点
        for (int i = 0; i < 106; i++) {
            // Points map to render pixels with y flipped: x -1 maps to 0, x 1 maps to width, and y
            // 1 maps to the top edge.
            float x = (landmarks[offset + 4 + i * 2] + 1) * width / 2.0f;
            float y = (1 - landmarks[offset + 4 + i * 2 + 1]) * height / 2.0f;
            rawPoints[i * 2] = x;
            rawPoints[i * 2 + 1] = y;
            if (i < 33) {
                outAllPoints[i * 2] = x;
                outAllPoints[i * 2 + 1] = y;
            }
        }
        // After the first 33 raw points, outAllPoints is filled with every third contour point.
        float[] contourPoints = LandmarkGeometry.toContour(rawPoints);
        for (int i = 0, j = 0; i < contourPoints.length / 2; i += 3, j++) {
            outAllPoints[33 * 2 + j * 2] = contourPoints[i * 2];
            outAllPoints[33 * 2 + j * 2 + 1] = contourPoints[i * 2 + 1];
        }
        // Each point is placed on the line from the midpoint of points 43 and 49, at t 1.7 for
        // outAllPoints and t 2.0 for outContourPoints, then divided by the render size.
        PointF center = PointGeometry.lerpCoords(rawPoints[43 * 2], rawPoints[43 * 2 + 1], rawPoints[49 * 2], rawPoints[49 * 2 + 1], 0.5f);
        for (int i = 0; i < outAllPoints.length / 2; i++) {
            PointF faceCenter = PointGeometry.lerpCoords(center.x, center.y, outAllPoints[i * 2], outAllPoints[i * 2 + 1], 1.7f);
            PointF circleCenter = PointGeometry.lerpCoords(center.x, center.y, outAllPoints[i * 2], outAllPoints[i * 2 + 1], 2.0f);
            outAllPoints[i * 2] = faceCenter.x / width;
            outAllPoints[i * 2 + 1] = faceCenter.y / height;
            outContourPoints[i * 2] = circleCenter.x / width;
            outContourPoints[i * 2 + 1] = circleCenter.y / height;
        }
        return true;
    }

    /**
     * Clears the local stack and pushes its current snapshot to the activity only when it differs
     * from the activity's latest step of this type. Exiting right after onShow therefore adds
     * nothing.
     */
    private void undoStep() {
        EditStep peekStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (peekStep != null && peekStep != activity.peekStep(getStepId())) {
            activity.pushStep(peekStep);
        }
    }

    /**
     * A null step means face 0. When hidden, only EditStatus changes. When visible, the highlight
     * moves, the picker opens, a tip names the face counted from 1, and a guided select runs after
     * 500 ms.
     */
    private void switchFace(SegmentStep<SlimFaceInfo> segmentStep) {
        int newFace = segmentStep != null ? segmentStep.person : 0;
        if (newFace == EditStatus.selectedFace) {
            return;
        }
        if (!isPanelShowing()) {
            EditStatus.selectedFace = newFace;
            return;
        }

        activity.pausePlayback();
        activity.refreshEditorView();
        setFaceSelected(EditStatus.selectedFace, false);
        setFaceSelected(newFace, true);
        EditStatus.selectedFace = newFace;
        toggleButton.setSelected(true);
        updateControlState();
        updateFaceState(editHost.getDecoderPositionUs());

        // 弹出提示
        String tip = String.format(getString(R.string.switch_face), newFace + 1);
        activity.showTipAbove(true, tip);
        currentSegment = null;
        scheduleSelect(true, 500);
    }


    /**
     * Makes SegmentPool match the step. Ids in both are updated in place, ids only in the step are
     * added, and ids only in the pool are deleted; a null step or a null list deletes them all.
     * The pool's ids are read before anything is added, so newly added segments are never
     * considered for deletion.
     */
    private void restoreSegments(SegmentStep<SlimFaceInfo> segmentStep, boolean syncHope) {
        switchFace(segmentStep);
        List<Integer> slimFaceSegmentsId = SegmentPool.getInstance().findSlimFaceSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) { // 新数据存在
            List<EditSegment<SlimFaceInfo>> editSegments = segmentStep.segments;
            for (EditSegment<SlimFaceInfo> editSegment : editSegments) {
                boolean insert = false;
                for (Integer segmentId : slimFaceSegmentsId) {
                    // 已有的片段，更新为新的数据
                    if (editSegment.id == segmentId) {
                        applySegmentChange(editSegment, syncHope);
                        insert = true;
                        break;
                    }
                }
                if (!insert) {
                    // 不存在的片段，重新添加
                    addSegment(editSegment);
                }
            }
            for (Integer oldId : slimFaceSegmentsId) {
                // 新数据里没找到的片段，执行删除操作
                if (!segmentStep.isExistId(oldId)) {
                    deleteSegment(oldId);
                }
            }
            updateSegmentFlags(isPanelShowing());
            hideEditPanel();
        } else { // 新的数据为空
            // 全部删除
            for (Integer oldId : slimFaceSegmentsId) {
                deleteSegment(oldId);
            }
            updateSegmentFlags(isPanelShowing());
            hideEditPanel();
        }
    }

    /**
     * Adds instanceCopy(true) of the step's segment to the pool. Its bar is highlighted only when
     * it belongs to the selected face and the panel is visible.
     */
    private void addSegment(EditSegment<SlimFaceInfo> editSegment) {
        SegmentPool.getInstance().addSlimFaceSegment(editSegment.instanceCopy(true));

        boolean highlight = editSegment.editInfo.targetIndex == EditStatus.selectedFace && isPanelShowing();
        activity.getProgressBar().addSegmentTrack(editSegment.id, editSegment.startTime, editSegment.endTime, editHost.getDurationUs(), highlight, false);
    }

    /**
     * Also frees the slim brush textures and beauty cache kept for oldId.
     */
    public void deleteSegment(int oldId) {
        SegmentPool.getInstance().deleteSlimFaceSegment(oldId);
        if (currentSegment != null && currentSegment.id == oldId) {
            currentSegment = null;
        }
        activity.getProgressBar().removeSegment(oldId);

        if (isPanelShowing()) {
            refreshSegment();
        }
        editHost.getSlimEngine().queueClearBrushTextures(oldId);
        editHost.getBeautyEngine().releaseCacheKey(oldId);
    }

    /**
     * Copies intensities and the time range from the step into the pool's segment. With syncHope,
     * exactly one new slim stroke is replayed, or else exactly one new beauty stroke; in every
     * other case, caches for that segment and face are released. Normalized values are scaled back
     * by editHost's size, so 0.5 on a width of 1080 becomes 540.
     */
    private void applySegmentChange(EditSegment<SlimFaceInfo> editSegment, boolean syncHope) {
        SegmentPool segmentPool = SegmentPool.getInstance();
        EditSegment<SlimFaceInfo> oldEditSegment = segmentPool.findSlimFaceSegment(editSegment.id);
        SlimFaceInfo.ManualBeautyInfo manualBeautyInfo = null;
        int menuIndex = -1;
        boolean hasNewWarp = false;
        if (oldEditSegment != null) {
            int oldSize = oldEditSegment.editInfo.getManualSlimFaceInfos().size();
            int newSize = editSegment.editInfo.getManualSlimFaceInfos().size();
            // step改变的时候，只有添加了一个笔刷
            hasNewWarp = (newSize - oldSize) == 1;
            int[] indexArr = new int[]{-1};
            // 获取差异的一个美肤笔刷信息
            manualBeautyInfo = mergeBeautyInfo(indexArr, oldEditSegment, editSegment);
            menuIndex = indexArr[0];
            oldEditSegment.editInfo.changeIntensity(editSegment.editInfo);
            oldEditSegment.startTime = editSegment.startTime;
            oldEditSegment.endTime = editSegment.endTime;
        }

        if (editHost != null) {
            Size size = editHost.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            if (syncHope && hasNewWarp) {// step由增加笔刷触发
                SlimFaceInfo.ManualSlimFaceInfo manualSlimFaceInfo = editSegment.editInfo.getLastManualSlimFaceInfo();
                if (manualSlimFaceInfo != null) {
                    long timestampUs = manualSlimFaceInfo.editTime;
                    float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
                    if (landmarks != null && landmarks[0] >= 1) {
                        float[] facePoints = new float[212];
                        float[] edgePoints = new float[4];
                        if (FaceRectUtils.copyFacePoints(landmarks, editSegment.editInfo.targetIndex, facePoints, edgePoints)) {
                            PointF fromPoint = new PointF(manualSlimFaceInfo.fromPoint.x * width, manualSlimFaceInfo.fromPoint.y * height);
                            PointF toPoint = new PointF(manualSlimFaceInfo.toPoint.x * width, manualSlimFaceInfo.toPoint.y * height);
                            float radius = manualSlimFaceInfo.radius * width;
                            editHost.getSlimEngine().applyStroke(editSegment.id, editSegment.editInfo.targetIndex, facePoints, edgePoints, fromPoint, toPoint, radius);
                        }
                    }
                }
            } else if (syncHope && manualBeautyInfo != null && menuIndex != -1) {
                List<PointF> pointFList = manualBeautyInfo.getPointFList();
                float radius = manualBeautyInfo.radius * width;
                boolean pencil = manualBeautyInfo.pencil;
                long timestampUs = manualBeautyInfo.editTime;
                float[] landmarks = DetectUtils.getFaceFeatures(timestampUs);
                if (landmarks != null && landmarks[0] >= 1) {
                    float[] facePoints = new float[212];
                    if (FaceRectUtils.copyFacePoints(landmarks, editSegment.editInfo.targetIndex, facePoints, null)) {
                        ArrayList<PointF> scaledPoints = new ArrayList<>(pointFList.size());
                        for (PointF pointF : pointFList) {
                            scaledPoints.add(new PointF(pointF.x * size.getWidth(), pointF.y * size.getHeight()));
                        }
                        editHost.getBeautyEngine().updateMaskPointsAsync(editSegment.id, editSegment.editInfo.targetIndex, menuIndex, facePoints, scaledPoints, radius, pencil);
                    }
                }
            } else {
                editHost.getSlimEngine().queueRemoveBrushTexture(editSegment.id, editSegment.editInfo.targetIndex);
                editHost.getBeautyEngine().releaseCache(editSegment.id, editSegment.editInfo.targetIndex);
            }
        }
        activity.getProgressBar().updateSegmentRange(editSegment.id, editSegment.startTime, editSegment.endTime);
    }

    /**
     * Restores the activity's current step without replay and empties the local stack.
     */
    @Override
    public void onReset() {
        super.onReset();
        SegmentStep<SlimFaceInfo> currentStep = (SegmentStep<SlimFaceInfo>) activity.peekStep(getStepId());
        restoreSegments(currentStep, false);
        stepStacker.clear();
        refreshMenus();
    }

    /**
     * Reports usage once if any segment holds a manual slim stroke.
     */
    @Override
    public void onSaveStart() {
        boolean isOpenSlim = false;
        for (EditSegment<SlimFaceInfo> editSegment : SegmentPool.getInstance().getSlimFaceSegmentList()) {
            if (editSegment.editInfo.hasManualSlimFace()) {
                isOpenSlim = true;
                break;
            }
        }

        if (isOpenSlim) {
            EventReporter.reportSlimFaceUsed();
        }
    }

    // 找出新片段中唯一新增的一条美肤笔刷信息，outArr[0]返回其所属menu下标
    private SlimFaceInfo.ManualBeautyInfo mergeBeautyInfo(int[] outArr, EditSegment<SlimFaceInfo> oldEditSegment, EditSegment<SlimFaceInfo> newEditSegment) {
        if (outArr == null || outArr.length < 1) {
            outArr = new int[]{-1};
        }
        Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> oldBeautyMap = oldEditSegment.editInfo.getManualBeautyMap();
        Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> newBeautyMap = newEditSegment.editInfo.getManualBeautyMap();
        Set<Integer> oldBeautyKeys = oldBeautyMap.keySet();
        Set<Integer> newBeautyKeys = newBeautyMap.keySet();
        Set<Integer> allBeautyKeys = new ArraySet<>();
        allBeautyKeys.addAll(oldBeautyKeys);
        allBeautyKeys.addAll(newBeautyKeys);
        SlimFaceInfo.ManualBeautyInfo outManualBeautyInfo = null;
        int countResult = 0;
        for (Integer key : allBeautyKeys) { // 遍历每个menu下的美肤信息
            List<SlimFaceInfo.ManualBeautyInfo> oldBeautyList = oldBeautyMap.get(key);
            List<SlimFaceInfo.ManualBeautyInfo> newBeautyList = newBeautyMap.get(key);
            if (newBeautyList == null || oldBeautyList == null) { // 某个key只有其中一个有值
                if (newBeautyList != null && newBeautyList.size() == 1) {
                    countResult++;
                    outManualBeautyInfo = newBeautyList.get(0);
                    outArr[0] = key;
                }
                continue;
            }
            if (newBeautyList.size() - oldBeautyList.size() == 1) { // 新的list中只增加了一个美肤信息
                countResult++;
                outManualBeautyInfo = newBeautyList.get(newBeautyList.size() - 1); // 返回最新增加的
                outArr[0] = key;
            }
        }
        if (countResult == 1) {// 一次修改只有一个不同
            return outManualBeautyInfo;
        }
        return null;
    }

    /**
     * Public entry to handleMenuClick; position is the value passed on to smartShow.
     */
    public boolean onMenuClick(int position, MenuBean item, boolean enableGuide) {
        return handleMenuClick(position, item, enableGuide);
    }
}
