/*
 * Drives manual face reshaping and brush-based skin retouching on a video. A horizontal menu picks
 * the reshape tool or one of up to five retouch tools, and a SlimFaceControlView overlay turns
 * touches into strokes. Each stroke is recorded into a time-ranged EditSegment of SlimFaceInfo,
 * which is kept in SegmentPool and mirrored on the activity timeline. Face landmarks come from
 * BodyDetector for the current play time, and the chosen face is shared through the static
 * EditStatus.selectedFace. Each recorded change pushes a copy of all segments onto a local
 * StepStacker, and undo, redo, cancel and sync replay such a step through applyStep. The flags
 * canEdit, isInteractive and pendingFaceSelect block drawing while a face is being chosen or
 * zoomed to, and delayed callbacks guarded by refreshToken set them back.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.a0.FeatureConfig;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import com.weltetec.xt.c0.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.c0.EditAnalytics;
import com.weltetec.xt.d0.f.e0.BodyMagicPanelHost;
import com.weltetec.xt.d0.m.b0.q.FaceWarp;
import com.weltetec.xt.d0.m.b0.q.GeometryUtil;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import com.weltetec.xt.g0.ArgumentChecker;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SlimFaceInfo;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.AttachableMenuAdapter;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.MultiGradeView;
import com.weltetec.xt.view.manual.SlimFaceControlView;
import com.weltetec.xt.w.DetectPrompt;
import com.weltetec.xt.w.h.BodyDetector;
import com.weltetec.xt.w.i.AiBeautyManager;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditSlimFacePanel extends BaseEditPanel {
    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.rv_options)
    SmartRecyclerView manualRv;

    // 美型画笔大小 -- 画笔档位选择
    @BindView(R.id.grade_view)
    MultiGradeView multiGradeView;

    // seekbar 上面的绘画按钮和程度按钮
    @BindView(R.id.cl_seekbar)
    ConstraintLayout seekbarCl;

    // 绘画按钮
    @BindView(R.id.iv_paint)
    ImageView paintIv;
    // 程度按钮
    @BindView(R.id.iv_degree)
    ImageView degreeIv;

    // seekbar 绘画模式和程度模式切换
    @BindView(R.id.sb_intensity)
    AdjustSeekBar intensitySb;

    /**
     * Local undo history for one visit to the panel. pushInitialStep seeds it with the activity's
     * last step of type 41, and every recorded edit pushes a full snapshot. onDone hands its
     * current entry to the activity, while onCancel and restoreLastStep clear it.
     */
    private StepStacker<SegmentStep<SlimFaceInfo>> stepStacker = new StepStacker<>();

    // 菜单：脸型，磨皮，去痘，哑光，高光，去皱
    private List<MenuBean> menus;
    private AttachableMenuAdapter menuAdapter;
    // 脸型menu
    private AttachableMenu slimFaceMenu;
    // 当前选中的menu
    private AttachableMenu currentMenu;

    // 当前选中的配置片段
    private EditSegment<SlimFaceInfo> currentSegment;


    /**
     * Reshape brush radii for the five grade positions, filled in setupGradeView as 40, 55, 70, 85
     * and 100. gradeListener picks one by the grade index, so this list must stay in step with the
     * five display sizes given to multiGradeView.
     */
    private final List<Integer> radiusList = new ArrayList<>();
    // 默认的画笔档位
    private int radiusIndex = 2;
    // 每种美肤菜单的默认笔刷大小
    private int[] defaultRadii = new int[5];
    // 每种美肤菜单的默认调节程度大小
    private float[] defaultIntensities = new float[5];

    /**
     * Cached result of the last updateEffectState call. isUsingPro returns this value, so it only
     * changes after refreshEditState or updateEffectState has run again.
     */
    private boolean showProBadge;

    /**
     * The activity's multi-face button, borrowed in onInit. Its selected state means the
     * face-rectangle chooser is open, and updateControlState and updateFaceToggle then block
     * drawing on the overlay.
     */
    ImageView multiFaceToggle;

    /**
     * Created once in initControlView, and only if videoEditor already exists, so every use below
     * checks it for null first.
     */
    private SlimFaceControlView faceControlView;

    /**
     * Set once applyFaceDefault has zoomed to the first detected face. Nothing in this class
     * clears it, so the automatic first-face zoom happens only once for each panel instance.
     */
    private boolean rectApplied;
    /**
     * Generation counter for scheduleFaceRefresh. Each call increments it and captures the new
     * value. When the delayed task runs with a stale value, it only sets canEdit and isInteractive
     * back, and skips the rest of the refresh.
     */
    private int refreshToken;

    /**
     * True from the moment a zoom to the selected face is requested until onZoomFinished, or until
     * selectFaceRect finds no usable rectangle. While true, menu switches are refused and the
     * overlay cannot draw.
     */
    private boolean pendingFaceSelect = false;
    /**
     * False from onShow until face selection has settled. It gates canTouch, onGestureStart,
     * onTouchCount, rectangle taps and the draw permissions set in updateControlState.
     */
    private boolean canEdit = false;

    /**
     * Cleared while a face zoom or a delayed face refresh is pending. Toggle clicks, rectangle
     * taps, undo and redo are all ignored until it is true again.
     */
    private boolean isInteractive = true;
    /**
     * When true, a click on the multi-face toggle is dropped unless
     * ClickThrottle.checkInterval(500L) allows it. Programmatic callOnClick calls set it to false
     * first, so they are never throttled.
     */
    private boolean suppressClick = false;

    /**
     * Set by initFaceSelection and reset in onShow. Face selection therefore runs once per visit,
     * either directly from onShow or from the first rendered frame.
     */
    private boolean hasInitFaces = false;

    // true代表已经提示过相关的引导
    private boolean guideShown = true;
    /**
     * Together with guideShown, it starts as true, so neither top tip appears before the panel is
     * first hidden. onHide clears both, so each tip shows once on every later visit.
     */
    private boolean paintTipShown = true;

    /**
     * Remembers whether the no-face tip is shown, so updateFaceState calls showTopTip only when
     * that state actually changes.
     */
    private boolean noFaceTipShown = false;

    // 调节档位变化监听
    private final MultiGradeView.GradeChangeListener gradeListener = new MultiGradeView.GradeChangeListener() {
        @Override
        public void onGradeChanged(int index, float per) {
            // 切换画笔圈的大小
            if (faceControlView != null && radiusList.size() > index) {
                // An index from 0 to 4 selects the matching radius. Any other index falls back to
                // the middle radius, 70, provided the list has more than two entries. The outer
                // check already guarantees that the list is longer than the index.
                if (index >= 0 && index < 5) {
                    faceControlView.setRadius(radiusList.get(index));
                } else if (radiusList.size() > 2) {
                    faceControlView.setRadius(radiusList.get(2));
                }
                showBrushCircle(true);
            }

            // Stored even when the overlay is missing. onTouchMoveManualSlimFace later copies it
            // into each reshape record, and reportStats reports it as radiusIndex + 1.
            radiusIndex = index;
            // The event name is built by plain concatenation, so grade 2 gives
            // "manual_slimface_21".
            EventReporter.report("manual_slimface_" + radiusIndex + "1", "4.3.0");
            activity.stopVideo();
        }
    };

    // 画笔操作回调
    private final SlimFaceControlView.OperateListener operateListener = new SlimFaceControlView.OperateListener() {
        // Called when a retouch stroke lifts. The whole stroke is recorded by onManualBeautyEnd.
        // If the overlay reports that it left the circle, a toast is added, but the stroke is
        // still recorded.
        @Override
        public void onBeautyDrawEnd(float radius, boolean outside) {
            // 记录美肤笔画
            onManualBeautyEnd(radius);
            if (outside) {
                ToastUtils.show(getString(R.string.v_manual_beauty_notincircle));
            }
        }

        @Override
        public void onTap() {
            // 点击一下
            onTouchTap();
        }

        @Override
        public void onBeautyDraw(PointF p1, PointF p2, float radius) {
            // 美肤操作
            onTouchMoveManualBeauty(p1, p2, radius);
        }

        // A touch-down runs the same segment lookup or creation as a tap, and then hides the
        // brush-size circle at once so it does not cover the stroke.
        @Override
        public void onTouchDown() {
            // 点击一下
            onTouchTap();
            showBrushCircle(false);
        }

        @Override
        public void onSlimFaceMove(boolean inside, float radius, PointF lastPoint, PointF curPoint) {
            // 脸型操作
            if (!inside) {
                activity.showCenterTip(true, getString(R.string.manual_slimface_notincircle));
                return;
            }
            onTouchMoveManualSlimFace(lastPoint, curPoint, radius);
        }
    };

    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (tryMenu, menu, sizeChange) -> {
        // While a zoom to the selected face is pending, menu selection is refused by returning
        // false, so the adapter keeps the old menu.
        if (pendingFaceSelect) return false;

        if (menu instanceof AttachableMenu) {
            AttachableMenu preMenu = currentMenu;

            currentMenu = (AttachableMenu) menu;

            // 菜单切换了
            if (preMenu != currentMenu) {
                // 除了脸型之外，其他的美颜
                if (currentMenu != slimFaceMenu) {
                    // Only when switching to a retouch tool: the paint tip is shown once per
                    // visit, and the seek bar returns to brush-size mode. Re-selecting the same
                    // menu leaves the mode as it was.
                    showPaintTip();

                    // 切换菜单的时候默认切到绘制档位
                    selectPaintMode();
                }
            }

            manualRv.smartShow(tryMenu);
            // stopped ends up true if playback was interrupted or if the chooser had to be closed.
            // Both paths start a zoom to the selected face, and the short preview further down is
            // skipped then.
            boolean stopped = false;
            if (activity.isPlaying()) {
                activity.stopVideo();
                stopped = true;
            }

            // 如果已经开启了多脸模式的选择，点击后先关闭
            if (multiFaceToggle.isSelected()) {
                // Cleared so that the synthetic click bypasses the throttle. That toggle-off path
                // itself sets pendingFaceSelect and zooms to the selected face.
                suppressClick = false;
                multiFaceToggle.callOnClick();
                stopped = true;
            } else if (stopped) {
                // 提示选择面部
                pendingFaceSelect = true;
                selectFaceRect(EditStatus.selectedFace);
            }

            updateSeekBarUi(true);
            updateControlState();

            if (currentMenu != null && currentMenu != slimFaceMenu) {
                BodyMagicPanelHost editor = videoEditor;
                if (editor != null) {
                    // The preview gets the retouch channel from getFaceIndex, for example 0 for
                    // smoothing (4001) or 4 for wrinkles (4005), not the selected face.
                    editor.getManualBeautyPreview().setMenuIndex(getFaceIndex());
                }
                if (!stopped) {
                    // 短暂预览
                    setBeautyPreview(true);
                }
            }

            if (sizeChange) {
                showGuideTip();
            }
            EventReporter.logClickEvent("manual_" + menu.innerName + "_clicktimes", "4.8.0");

            return true;
        }

        // Every entry built in setupMenus is an AttachableMenu, so this branch is reached only if
        // a different MenuBean is supplied. The switch is then rejected.
        ArgumentChecker.check(false);
        return false;
    };

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);

            if (videoEditor == null) return;
            // Applies the final progress once more with fromUser false, so applyBrushSize does not
            // draw the size circle here.
            onIntensityChanged(seekBar.getProgress(), false);

            if (currentSegment == null) return;

            // 修改强度的时候记录一步
            if (degreeIv.isSelected()) {
                // Only intensity changes become an undo step, because brush size lives in
                // defaultRadii and not in any segment.
                pushSnapshot();
            }

            refreshEditState();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            onIntensityChanged(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);

            // Playback is stopped only when a segment is selected, because only then does a change
            // to the intensity affect recorded data.
            if (currentSegment != null) {
                activity.stopVideo();
            }
        }
    };

    public EditSlimFacePanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_slim_face_panel;
    }

    @Override
    protected int getEditType() {
        // The same type code tags the steps built in pushSnapshot. onRedo and onUndo compare it to
        // ignore steps that belong to other panels.
        return 41;
    }

    @Override
    public PanelType getGuideType() {
        return null;
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Must be assigned before setupFaceToggle and the other toggle users run. Those run on
        // show, after onInit.
        multiFaceToggle = activity.multiFaceIv;

        // Per-channel defaults, indexed as in getFaceIndex: smoothing, highlight, matte, acne and
        // wrinkle. Radii are relative values from 0 to 100 for updateBrushRadius. Intensities
        // range from 0 to 1, so a new segment starts with smoothing at 0.5 and highlight at 0.4.
        defaultRadii = new int[]{50, 60, 60, 50, 50};
        defaultIntensities = new float[]{0.5f, 0.4f, 0.7f, 0.5f, 0.7f};

        // setupViews also creates the overlay, through setupGradeView, so initGradeView's
        // selectGrade call finds faceControlView already set whenever videoEditor existed.
        setupViews();
        initGradeView();
    }

    // 初始化档位、菜单和seekbar
    private void setupViews() {
        setupGradeView();
        setupMenus();

        intensitySb.setSeekBarListener(seekBarListener);
    }

    // 档位选择
    private void setupGradeView() {
        multiGradeView.setDrawLine(true);
        multiGradeView.setDrawOuter(true);

        ArrayList<Integer> sizeList = new ArrayList<>();
        // Display sizes of the five grade dots. They are converted from dp so the dots scale with
        // screen density, while the reshape radii below are raw values.
        sizeList.add(ScreenUtils.dpToPx(6.0f));
        sizeList.add(ScreenUtils.dpToPx(10.0f));
        sizeList.add(ScreenUtils.dpToPx(13.0f));
        sizeList.add(ScreenUtils.dpToPx(16.0f));
        sizeList.add(ScreenUtils.dpToPx(20.0f));

        multiGradeView.setGradeSizes(sizeList);

        radiusList.clear();
        radiusList.add(40);
        radiusList.add(55);
        radiusList.add(70);
        radiusList.add(85);
        radiusList.add(100);

        multiGradeView.setChooseListener(gradeListener);

        // Created here, at the end of grade setup, so that gradeListener and later calls can
        // already reach the overlay.
        initControlView();
    }

    // 根据默认的档位进行初始化
    private void initGradeView() {
        if (multiGradeView != null) {
            radiusIndex = 2;
            multiGradeView.selectGrade(radiusIndex, true);
        }
    }

    // 初始化画笔视图
    private void initControlView() {
        if (faceControlView != null || videoEditor == null) return;
        faceControlView = new SlimFaceControlView(activity);

        // 添加画笔视图内容
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ((FrameLayout.LayoutParams) lp).gravity = Gravity.TOP;
        getControlContainer().addView(faceControlView, lp);

        // The editor's viewport rectangle is passed on to the shared transform helper, and the
        // overlay uses that helper, so overlay touch coordinates line up with the rendered video.
        int[] rect = videoEditor.getViewportHelper().getViewportRect();
        activity.getTransformHelper().setViewport(rect[0], rect[1], rect[2], rect[3]);
        faceControlView.setTransformHelper(activity.getTransformHelper());

        faceControlView.setOperateListener(operateListener);

        // Stays hidden until onShow; onHide hides it again.
        setControlVisible(false);
    }

    private void setControlVisible(boolean visible) {
        if (faceControlView != null) {
            faceControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 设置菜单的adapter
    private void setupMenus() {
        menus = new ArrayList<>();
        // 脸型
        slimFaceMenu = new AttachableMenu(4000, getString(R.string.manual_slimface),
                R.drawable.selector_slimface_menu, "", 0, true, "slimface", false);
        menus.add(slimFaceMenu);

        // 美肤：画笔，橡皮
        menus.add(new AttachableMenu(4001, getString(R.string.menu_beauty_smooth),
                R.drawable.xt_selector_smooth_menu, getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu, true, "smooth"));
        // Acne is added only when the AI beauty feature is enabled. Menu positions can therefore
        // shift, but ids stay stable, so all lookups go by id.
        if (FeatureConfig.isAiBeautyEnabled()) {
            menus.add(new AttachableMenu(4004, getString(R.string.menu_beauty_acne),
                    R.drawable.xt_selector_acne_menu, getString(R.string.menu_smooth_eraser),
                    R.drawable.selector_eraser_menu, true, "acne"));
        }
        menus.add(new AttachableMenu(4003, getString(R.string.menu_matt),
                R.drawable.xt_selector_matte_menu, getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu, true, "matte"));
        menus.add(new AttachableMenu(4002, getString(R.string.menu_hightlight),
                R.drawable.xt_selector_highlight_menu, getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu, true, "highlight"));
        menus.add(new AttachableMenu(4005, getString(R.string.menu_wrinkle),
                R.drawable.selector_wrinkle_menu, getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu, true, "wrinkle"));

        menuAdapter = new AttachableMenuAdapter();
        menuAdapter.setData(menus);

        menuAdapter.setShowProTag(true);
        menuAdapter.setShowAttachMenu(true);
        menuAdapter.setAutoSelect(true);
        menuAdapter.setItemWidth(activity, ScreenUtils.getScreenWidth());
        menuAdapter.setSelectListener(menuSelectListener);

        manualRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        manualRv.setAdapter(menuAdapter);

        // Change animations are turned off, so notifyDataSetChanged from updateEffectState does
        // not cross-fade every menu item.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) manualRv.getItemAnimator();
        if (itemAnimator != null) itemAnimator.setSupportsChangeAnimations(false);
    }

    // 点击多脸按钮的时候回调
    private void setupFaceToggle() {
        // Re-registered on every onShow, which replaces the previous listener instead of stacking
        // listeners.
        multiFaceToggle.setOnClickListener(v -> {
            if (suppressClick && !ClickThrottle.checkInterval(500L)) return;
            if (!isInteractive) return;
            // From here on, further user clicks are throttled until a programmatic click clears
            // the flag again.
            suppressClick = true;

            // Opening the chooser: playback stops, the zoom resets so that every face is visible,
            // the rectangles are refreshed through updateFaceState, and the face guide is shown.
            if (!multiFaceToggle.isSelected()) {
                multiFaceToggle.setSelected(true);
                updateControlState();

                activity.stopVideo();
                activity.resetTransform();
                updateFaceState(videoEditor.getPlayTime());
                showFaceChooser();

                EventReporter.report("manual_slimface_multiple_on", "1.4.0");
            } else {
                multiFaceToggle.setSelected(false);
                activity.getMultiFaceView().setRects(null);

                // Closing the chooser: the rectangles are cleared and the view zooms back to the
                // selected face. Drawing stays blocked until onZoomFinished clears
                // pendingFaceSelect.
                pendingFaceSelect = true;
                activity.stopVideo();
                selectFaceRect(EditStatus.selectedFace);
                updateControlState();

                EventReporter.report("manual_slimface_multiple_off", "1.4.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelect() {
        activity.getMultiFaceView().setRectSelectListener(faceIndex -> {
            // Taps that do not hit a face arrive with a negative index and are ignored, as are
            // taps while editing is blocked.
            if (faceIndex < 0 || !canEdit || !isInteractive) return;

            // 先更新被选中面部的配置片段的选中状态
            setSegmentsEnabled(EditStatus.selectedFace, false, -1);
            // The timeline first highlights the segments of the new face and drops the highlight
            // from the old face's segments, before the shared face index changes.
            setSegmentsEnabled(faceIndex, true, -1);

            EditStatus.selectedFace = faceIndex;
            // Cleared so that selectSegmentAt can pick a segment belonging to the new face instead
            // of keeping the old one.
            currentSegment = null;

            activity.getMultiFaceView().setSelectRect(faceIndex);
            updateFaceState(videoEditor.getPlayTime());
            selectSegmentAt(getCurrentTime());
            refreshPanel();

            suppressClick = false;
            // Closing the chooser through the toggle also starts the zoom to the newly chosen
            // face.
            multiFaceToggle.callOnClick();
            // The snapshot stores the new face index as well. An undo therefore returns to the
            // previous face through restoreFaceFromStep.
            pushSnapshot();
        });
    }

    // 设置某张脸的配置片段在时间线上的选中状态
    private void setSegmentsEnabled(int faceIndex, boolean enabled, int reason) {
        List<Integer> ids = SegmentPool.getInstance().findSlimFaceSegmentsId(faceIndex);
        activity.getTimeline().enableSegments(ids, enabled, reason);
    }

    /*----------------------多脸选择的代码-----------------------*/
    private void selectFaceRect(int index) {
        if (videoEditor == null) return;

        // 正在选择脸，不可交互
        isInteractive = false;

        // Zoom targets use the 0.65 factor, while the chooser rectangles in updateFaceState use
        // 0.35.
        RectF[] rects = FaceRectUtils.getFaceRects(BodyDetector.getFaceInfo(videoEditor.getPlayTime()), 0.65f);
        // With no face data, an index out of range or an empty rectangle, every blocking flag is
        // cleared, so the panel never stays locked waiting for a zoom that will not come.
        if (rects == null || index < 0 || index >= rects.length || rects[index].isEmpty()) {
            // 关闭选择状态
            pendingFaceSelect = false;
            isInteractive = true;
            canEdit = true;
            return;
        }

        // The zoom finishes in onZoomFinished, which sets isInteractive, canEdit and
        // pendingFaceSelect back and refreshes the face points.
        onSeekTo(rects[index]);
    }

    private void showFaceChooser() {
        showGuide(PanelType.FACES);
    }

    /**
     * Three layouts: no menu hides both controls, the reshape tool shows only the grade picker,
     * and a retouch tool shows the seek bar row. fromMenuClick only decides whether the brush
     * circle flashes.
     */
    private void updateSeekBarUi(boolean fromMenuClick) {
        if (currentMenu == null) {
            multiGradeView.setVisibility(View.INVISIBLE);
            seekbarCl.setVisibility(View.INVISIBLE);
            intensitySb.setProgress(0);
        } else if (currentMenu == slimFaceMenu) {
            multiGradeView.setVisibility(View.VISIBLE);
            seekbarCl.setVisibility(View.INVISIBLE);
        } else {
            seekbarCl.setVisibility(View.VISIBLE);
            multiGradeView.setVisibility(View.INVISIBLE);
            // Menu state 0 is the pencil, and any other state shows the eraser icon.
            // updateControlState and onTouchMoveManualBeauty use the same mapping.
            paintIv.setImageDrawable(getDrawable(currentMenu.state == 0 ? R.drawable.selector_seekbar_pencil : R.drawable.selector_seekbar_eraser));

            if (paintIv.isSelected()) {
                int relative = getCurrentRadius();
                intensitySb.setProgress(relative);
                updateBrushRadius(relative);
                showBrushCircle(fromMenuClick);
            }

            if (degreeIv.isSelected()) {
                // The intensity, from 0 to 1, is scaled to the bar's range. With a maximum of 100,
                // an intensity of 0.7 gives a progress of 70.
                intensitySb.setProgress((int) (getCurrentIntensity() * intensitySb.getMax()));
            }
        }
    }

    // relative 0-100
    private void updateBrushRadius(int relative) {
        if (faceControlView != null) {
            // Linear mapping from 0 to 100 onto the range from EditConst.RADIUS_MIN to RADIUS_MAX.
            // For example, 50 gives the midpoint and 100 gives RADIUS_MAX.
            faceControlView.setBeautyRadius(EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * relative / 100f);
        }
    }

    // 短暂显示画笔圈
    private void showBrushCircle(boolean show) {
        if (faceControlView == null) return;
        // Posted so that it runs after pending layout. When shown, the circle hides itself again
        // 500 ms later, and the delayed task checks the overlay for null.
        faceControlView.post(() -> {
            faceControlView.setDrawRadius(show);
            if (!show) return;
            ThreadUtils.runOnUIDelayed(() -> {
                if (faceControlView != null) faceControlView.setDrawRadius(false);
            }, 500L);
        });
    }

    // relative 0-100
    private void applyBrushSize(int relative, boolean calledByValuableSlider) {
        if (currentMenu == null || currentMenu == slimFaceMenu) return;

        // 设置当前菜单对应的笔刷大小数值
        int faceIndex = getFaceIndex();
        if (faceIndex >= 0 && defaultRadii.length > faceIndex) {
            // Brush size is stored per retouch channel, not per segment or per face, so it
            // survives segment and face switches and is never part of undo.
            defaultRadii[faceIndex] = relative;

            // 更新画笔和画笔圈大小
            updateBrushRadius(relative);
            // Passes calledByValuableSlider straight on, so the circle is drawn while the user
            // drags and is hidden on programmatic updates.
            faceControlView.setDrawRadius(calledByValuableSlider);
        }
    }

    // relative 0-100
    private void applyIntensity(int relative) {
        if (currentMenu == null || currentMenu == slimFaceMenu) return;

        boolean isActiveEffect = currentSegment != null && currentSegment.editInfo != null;

        // 0~1
        float value = (relative * 1.0f) / intensitySb.getMax();

        int faceIndex = getFaceIndex();
        // With a selected segment that has edit info, the matching intensity field is changed
        // directly. The channel default is updated in every case, so the next new segment starts
        // with the same value.
        if (isActiveEffect) {
            switch (currentMenu.id) {
                case 4002:
                    currentSegment.editInfo.highlightIntensity = value;
                    break;
                case 4003:
                    currentSegment.editInfo.matteIntensity = value;
                    break;
                case 4001:
                    currentSegment.editInfo.smoothIntensity = value;
                    break;
                case 4004:
                    currentSegment.editInfo.acneIntensity = value;
                    break;
                case 4005:
                    currentSegment.editInfo.wrinkleIntensity = value;
                    break;
            }
        }

        if (faceIndex >= 0 && defaultIntensities.length > faceIndex) {
            defaultIntensities[faceIndex] = value;
        }
    }

    private float getCurrentIntensity() {
        if (currentMenu == null || currentMenu == slimFaceMenu)
            return 0;

        int faceIndex = getFaceIndex();
        // A selected segment's own value wins over the channel default. The default is used only
        // when no segment with edit info is selected.
        if (currentSegment != null && currentSegment.editInfo != null) {
            switch (currentMenu.id) {
                case 4002:
                    return currentSegment.editInfo.highlightIntensity;
                case 4003:
                    return currentSegment.editInfo.matteIntensity;
                case 4001:
                    return currentSegment.editInfo.smoothIntensity;
                case 4004:
                    return currentSegment.editInfo.acneIntensity;
                case 4005:
                    return currentSegment.editInfo.wrinkleIntensity;
                default:
                    return 0;
            }
        }

        if (faceIndex >= 0 && defaultIntensities.length > faceIndex) {
            return defaultIntensities[faceIndex];
        }

        return 0;
    }

    // 切换到调节笔刷大小
    private void selectPaintMode() {
        paintIv.setSelected(true);
        degreeIv.setSelected(false);

        int relative = getCurrentRadius();
        // The bar is moved to the stored brush size for the current channel, and the overlay
        // radius follows, so pencil and eraser strokes use the same size.
        intensitySb.setRelativeProgress(relative, false);
        updateBrushRadius(relative);
    }

    private int getCurrentRadius() {
        if (currentMenu == null || currentMenu == slimFaceMenu)
            return 0;

        // 每个菜单独立记录笔刷大小
        int faceIndex = getFaceIndex();
        if (faceIndex >= 0 && defaultRadii.length > faceIndex) {
            return defaultRadii[faceIndex];
        }

        return 0;
    }

    // 切换到调节程度
    private void selectDegreeMode() {
        paintIv.setSelected(false);
        degreeIv.setSelected(true);

        float intensity = getCurrentIntensity();
        // Intensity mode still refreshes the overlay radius, so the next stroke keeps the brush
        // size of this channel.
        intensitySb.setRelativeProgress((int) (intensity * intensitySb.getMax()), false);
        updateBrushRadius(getCurrentRadius());
    }

    private boolean ensureSegment(long time) {
        // Returns true for every time, so onTimelineSeek always refreshes the panel while it is
        // shown.
        return true;
    }

    private void updateEffectState(boolean tryMenu) {
        // The badge appears only when some segment actually uses a pro menu and the user is not a
        // VIP.
        if (hasProFeature() && !VipManager.getInstance().isVip()) {
            showProBadge = true;
        } else {
            showProBadge = false;
        }

        activity.updateProTip(43, showProBadge, tryMenu);
        // 更新ui（菜单的pro图标）
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // 开关手动瘦脸和美肤的渲染
    private void setManualPreviewEnabled(boolean showing) {
        // While the panel is shown, reshape rendering is always on. When it is hidden, reshaping
        // stays on only if at least one segment still holds a manual reshape or retouch edit.
        if (showing) {
            videoEditor.getManualSlimFaceRenderer().setSlimFaceEnabled(true);
            videoEditor.getManualBeautyRenderer().refreshBeauty();
            return;
        }

        boolean hasManualEdit = false;
        for (EditSegment<SlimFaceInfo> segment : SegmentPool.getInstance().getSlimFaceSegmentList()) {
            if (segment.editInfo != null
                    && (segment.editInfo.hasManualSlimFace() || segment.editInfo.hasManualBeauty())) {
                hasManualEdit = true;
                break;
            }
        }

        videoEditor.getManualSlimFaceRenderer().setSlimFaceEnabled(hasManualEdit);
        if (hasManualEdit) {
            videoEditor.getManualBeautyRenderer().refreshBeauty();
        }
    }

    // 是否用到了pro功能
    private boolean hasProFeature() {
        if (menus == null) return false;
        List<EditSegment<SlimFaceInfo>> segments = SegmentPool.getInstance().getSlimFaceSegmentList();

        boolean proUsed = false;
        for (MenuBean menu : menus) {
            if (menu.pro) {
                menu.usedPro = false;
                for (EditSegment<SlimFaceInfo> segment : segments) {
                    if (segment == null || segment.editInfo == null) continue;
                    if (menu.id == 4000) {
                        menu.usedPro = segment.editInfo.hasManualSlimFace();
                    } else if (menu.id == 4001 && segment.editInfo.hasManualBeauty(0)) {
                        menu.usedPro = segment.editInfo.smoothIntensity > 0.0f;
                    } else if (menu.id == 4002 && segment.editInfo.hasManualBeauty(1)) {
                        menu.usedPro = segment.editInfo.highlightIntensity > 0.0f;
                    } else if (menu.id == 4003 && segment.editInfo.hasManualBeauty(2)) {
                        menu.usedPro = segment.editInfo.matteIntensity > 0.0f;
                    } else if (menu.id == 4004 && segment.editInfo.hasManualBeauty(3)) {
                        menu.usedPro = segment.editInfo.acneIntensity > 0.0f;
                    } else if (menu.id == 4005 && segment.editInfo.hasManualBeauty(4)) {
                        menu.usedPro = segment.editInfo.wrinkleIntensity > 0.0f;
                    }
                    // A later segment can never clear a flag that is already set, because the scan
                    // stops at the first match.
                    if (menu.usedPro) break;
                }
            } else {
                menu.usedPro = false;
                continue;
            }
            proUsed = proUsed || menu.usedPro;
        }
        return proUsed;
    }

    @Override
    public boolean isUsingPro() {
        return showProBadge;
    }

    private boolean applyFaceDefault() {
        // 默认选择第一个脸
        if (activity.detectReady && !rectApplied) {
            if (videoEditor != null) {
                RectF[] rects = FaceRectUtils.getFaceRects(BodyDetector.getFaceInfo(videoEditor.getPlayTime()), 0.65f);
                // Zooms to face 0 and marks a selection as pending. Returning true tells
                // initFaceSelection that the zoom path is already in progress.
                if (rects != null && !rects[0].isEmpty()) {
                    rectApplied = true;
                    pendingFaceSelect = true;

                    updateControlState();
                    onSeekTo(rects[0]);
                    return true;
                }
                // Without a usable first face, the overlay's face points are cleared so no stale
                // outline stays on screen.
                if (faceControlView != null) {
                    faceControlView.setFacePoints(null, null, null);
                }
            }
        }
        return false;
    }

    // 选中的脸超出当前脸数时，切回第一张脸
    private void switchToFirstFace(long time) {
        if (isLocked() || !isShowing()) return;

        float[] faceInfo = BodyDetector.getFaceInfo(time);
        if (faceInfo == null) return;
        // The first value of the face info is used as the face count. For example, with
        // selectedFace 2 and a count of 2, 3 > 2 holds and face 0 is chosen. A count of 0 or a
        // valid index leaves everything as it is.
        if (!(faceInfo[0] > 0) || !(EditStatus.selectedFace + 1 > faceInfo[0])) return;

        setSegmentsEnabled(EditStatus.selectedFace, false, -1);// 取消选中原先的选中的脸
        EditStatus.selectedFace = 0;
        setSegmentsEnabled(0, true, -1);// 选中第一张脸
        multiFaceToggle.setSelected(true);
        updateFaceState(videoEditor.getPlayTime());
        // The tip shows the face number counted from 1, so switching to face 0 shows 1.
        String tipContent = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showCenterTip(true, tipContent);
        currentSegment = null;
        // After one second the chooser closes without zooming (showFaceSelect is false), and
        // interaction is enabled again.
        scheduleFaceRefresh(false, 1000);
    }

    // 初始化脸部选择
    private void initFaceSelection() {
        hasInitFaces = true;

        // If applyFaceDefault did not zoom, the chooser opens first. When the multi-face chooser
        // has already been shown once, or exactly one face is found, it closes by itself after one
        // second and zooms. Otherwise the user picks from it directly.
        if (!applyFaceDefault()) {
            float[] faceInfo = BodyDetector.getFaceInfo(videoEditor.getPlayTime());
            boolean singleFace = faceInfo != null && faceInfo[0] == 1;

            boolean showMultiSelect = EditStatus.showedMultiFaceSelect;
            multiFaceToggle.setSelected(true);
            updateControlState();

            updateFaceState(videoEditor.getPlayTime());
            if (showMultiSelect) {
                scheduleFaceRefresh(true, 1000);
            } else if (singleFace) {
                scheduleFaceRefresh(true, 1000);
            } else {
                canEdit = true;
            }
        } else {
            updateFaceState(videoEditor.getPlayTime());
            canEdit = true;
        }
    }

    private void updateFaceState(long time) {
        if (destroyed) return;

        float[] faceInfo = BodyDetector.getFaceInfo(time);
        // hasFace is true only for more than one face. A count of 0 or 1 takes the single-face
        // branch below.
        boolean hasFace = faceInfo != null && faceInfo[0] > 1;
        boolean noFace = faceInfo != null && faceInfo[0] == 0;

        // The no-face tip is shown only while paused. showTopTip is called only when that state
        // changes.
        boolean shouldTip = noFace && !activity.isPlaying();
        if (noFaceTipShown != shouldTip) {
            noFaceTipShown = shouldTip;
            activity.showTopTip(shouldTip, getString(R.string.no_face_tip));
        }

        // Called on every refresh, but it acts only until the first successful default zoom.
        applyFaceDefault();

        if (!hasFace) {
            onSingleFace(multiFaceToggle);

            if (multiFaceToggle.isSelected()) {
                activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
                activity.getMultiFaceView().setRects(FaceRectUtils.getFaceRects(faceInfo, 0.35f));
            } else {
                activity.getMultiFaceView().setRects(null);
            }

            // Face points are cleared when there is no face data, no face, or the overlay is not
            // ready, so strokes cannot use landmarks from an earlier frame.
            if (faceInfo == null || faceControlView == null || !faceControlView.isFaceReady() || noFace) {
                if (faceControlView != null) {
                    faceControlView.setFacePoints(null, null, null);
                }
                return;
            }

            // Room for 46 x,y pairs: computeFaceLandmarks fills 33 outline points and then points
            // taken from the FaceWarp output. area receives the four rectangle values mapped to
            // the range 0 to 1.
            float[] vertices = new float[92];
            float[] refVertices = new float[92];
            float[] area = new float[4];
            if (!computeFaceLandmarks(faceInfo, 0, vertices, refVertices, area)) return;

            faceControlView.setFacePoints(vertices, refVertices, area);
            return;
        }

        onMultipleFaces();
        multiFaceToggle.setVisibility(View.VISIBLE);

        if (multiFaceToggle.isSelected()) {
            activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
            activity.getMultiFaceView().setRects(FaceRectUtils.getFaceRects(faceInfo, 0.35f));
        } else if (faceControlView != null && faceControlView.isFaceReady() && !noFace
                && faceInfo[0] >= EditStatus.selectedFace) {
            float[] vertices = new float[92];
            float[] refVertices = new float[92];
            float[] area = new float[4];
            if (!computeFaceLandmarks(faceInfo, EditStatus.selectedFace, vertices, refVertices, area))
                return;

            faceControlView.setFacePoints(vertices, refVertices, area);
        }

        // Runs on every multi-face refresh, but it returns at once after the first time, because
        // EditStatus keeps the flag.
        showMultiFaceSelection(faceInfo);
    }

    // 首次遇到多脸时展示选脸
    private void showMultiFaceSelection(float[] faceInfo) {
        // The flag is kept in EditStatus, not in this panel, so the automatic chooser appears only
        // the first time several faces are met.
        if (EditStatus.showedMultiFaceSelect) return;
        EditStatus.setShowedMultiFaceSelect();

        activity.stopVideo();

        activity.resetTransform();
        activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
        activity.getMultiFaceView().setRects(FaceRectUtils.getFaceRects(faceInfo, 0.35f));

        multiFaceToggle.setSelected(true);

        showDetectPrompt(DetectPrompt.Type.FACE, getString(R.string.choose_face_tip));
        updateControlState();

        showFaceChooser();
    }

    private void scheduleFaceRefresh(boolean showFaceSelect, long delayMs) {
        // Only the newest scheduled refresh does the full work. Earlier ones see a different token
        // and only re-enable interaction.
        int token = ++refreshToken;
        isInteractive = false;

        ThreadUtils.runOnUIDelayed(() -> {
            // The bail-out still re-enables interaction, so a panel that was hidden or destroyed
            // in the meantime cannot leave the flags blocked.
            if (!isShowing() || isDestroyed() || token != refreshToken || videoEditor == null) {
                canEdit = true;
                isInteractive = true;
                return;
            }

            multiFaceToggle.setSelected(false);
            activity.getMultiFaceView().setRects(null);

            float[] faceInfo = BodyDetector.getFaceInfo(videoEditor.getPlayTime());
            boolean singleFace = faceInfo != null && faceInfo[0] > 0;

            // The refresh zooms to the selected face only when asked to and when at least one face
            // is present. Otherwise editing is enabled straight away.
            pendingFaceSelect = showFaceSelect && singleFace;
            updateControlState();

            updateFaceState(videoEditor.getPlayTime());

            if (showFaceSelect && singleFace) {
                selectFaceRect(EditStatus.selectedFace);
            } else {
                isInteractive = true;
                canEdit = true;
            }
        }, delayMs);
    }

    private void updateFaceToggle() {
        if (activity == null || faceControlView == null || multiFaceToggle == null) return;

        // Drawing is enabled only when no selection is pending, the chooser is closed and the
        // video is paused. onShow is the only caller.
        boolean visible = !pendingFaceSelect && !multiFaceToggle.isSelected() && !activity.isPlaying();
        faceControlView.setDrawEnabled(visible);
    }

    private void updateControlState() {
        if (activity != null && faceControlView != null && multiFaceToggle != null) {
            // Circle and point drawing share one condition, so the overlay stays inert during
            // playback, while the chooser is open and until face selection has settled.
            boolean canDraw = canEdit && !pendingFaceSelect && !multiFaceToggle.isSelected() && !activity.isPlaying();
            faceControlView.setCanDrawCircle(canDraw);
            faceControlView.setCanDrawPoint(canDraw);
        }

        if (currentMenu != null && faceControlView != null) {
            // 切到脸型菜单
            if (currentMenu == slimFaceMenu) {
                faceControlView.setSlimFaceMode(true);
            } else {
                faceControlView.setSlimFaceMode(false);

                // Only menus with a second state switch the overlay between pencil (state 0) and
                // eraser (state 1). Other state values leave the current mode unchanged.
                if (currentMenu.showSecond) {
                    if (currentMenu.state == 0) {
                        // 美肤画笔
                        faceControlView.setPencil(true);
                    } else if (currentMenu.state == 1) {
                        // 擦除
                        faceControlView.setPencil(false);
                    }
                }
            }
        }
    }

    private void updateHistoryButtons() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void pushInitialStep() {
        // The activity's last committed step for this panel becomes the base of the local stack,
        // so the first undo in a visit returns to the state it had when the panel was entered.
        SegmentStep<SlimFaceInfo> step = (SegmentStep<SlimFaceInfo>) activity.getLastEditStep(41);
        stepStacker.push(step);
    }

    private void refreshEditState() {
        updateEffectState(false);
    }

    private void refreshPanel() {
        updateSeekBarUi(false);
        clearPending();
        countSlimFaceSegments();
    }

    private void refreshPanelFromCurrent() {
        if (videoEditor == null) return;
        activity.setEdited(true);
        // Nothing is refreshed or recorded when canAddSegment refuses the range.
        if (createSegmentFromCurrent()) {
            onAddSegmentFinished();
            refreshPanel();
            pushSnapshot();
        }
    }

    private void countSlimFaceSegments() {
        // The result of the size call is not kept, so the only effect is the pool lookup itself.
        SegmentPool.getInstance().findSlimFaceSegmentsId().size();
    }

    private boolean isEditable() {
        return true;
    }

    private void clearPending() {
    }

    private boolean selectSegmentAndStop(long time) {
        boolean selected = selectSegmentAt(time);
        if (selected) activity.stopVideo();
        return selected;
    }

    private boolean selectSegmentAt(long time) {
        // Looks up the segment of the selected face that contains the time. It returns true only
        // when that is a different segment from the current one. When none is found,
        // currentSegment keeps its previous value.
        EditSegment<SlimFaceInfo> segment = SegmentPool.getInstance().findContainTimeSlimFaceSegment(time, EditStatus.selectedFace);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeline().selectSegment(currentSegment.id, false);
            }
            activity.getTimeline().selectSegment(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    private boolean createSegmentFromCurrent() {
        // If the selected face already has a segment, the new one starts at the timeline cursor;
        // otherwise it starts at 0. It ends where this face's next segment starts, or at the video
        // duration.
        boolean currentFaceHasEffect = hasAnySegment(SegmentPool.getInstance().findSlimFaceSegmentsId(EditStatus.selectedFace));

        long startTime = currentFaceHasEffect ? activity.getTimeline().getCursorTime() : 0;

        long duration = videoEditor.getDuration();
        long endTime = duration;
        EditSegment<SlimFaceInfo> nextSegment = SegmentPool.getInstance().findNextSlimFaceSegment(startTime, EditStatus.selectedFace);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        }

        // 不能在该区间添加片段
        if (!canAddSegment(startTime, endTime)) {
            return false;
        }

        EditSegment<SlimFaceInfo> reference = SegmentPool.getInstance().findContainTimeSlimFaceSegment(startTime, EditStatus.selectedFace);
        EditSegment<SlimFaceInfo> segment;
        // A segment that already covers the start time is used as a template. The new segment
        // copies its edit info and gets the new time range.
        if (reference != null) {
            segment = reference.instanceCopy(false);
            segment.startTime = startTime;
            segment.endTime = endTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTime;
            segment.endTime = endTime;

            // A fresh segment takes the channel defaults. With untouched defaults this gives
            // smoothing 0.5, highlight 0.4, matte 0.7, acne 0.5 and wrinkle 0.7.
            SlimFaceInfo editInfo = new SlimFaceInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            editInfo.smoothIntensity = defaultIntensities[0];
            editInfo.highlightIntensity = defaultIntensities[1];
            editInfo.matteIntensity = defaultIntensities[2];
            editInfo.acneIntensity = defaultIntensities[3];
            editInfo.wrinkleIntensity = defaultIntensities[4];

            segment.editInfo = editInfo;
        }

        SegmentPool.getInstance().addSlimFaceSegment(segment);
        // The duration is passed to the timeline so it can place the new range. The last argument
        // is true for segments created here.
        activity.getTimeline().addSegment(segment.id, segment.startTime, segment.endTime, duration, true);

        currentSegment = segment;
        onSegmentAdded(true);
        return true;
    }

    private boolean computeFaceLandmarks(float[] faceInfo, int faceIndex, float verticesOutput[], float refVerticesOutput[], float[] areaOutput) {
        if (videoEditor == null) return false;
        // Room for the 106 landmark x,y pairs in view pixels, which FaceWarp.warpPoints takes as
        // input.
        float[] globalLandmarks = new float[106 * 2];
        // Per-face layout after the leading count: 4 rectangle values, then 212 landmark
        // coordinates. For example, face 1 starts at offset 1 + 216 = 217.
        int offset = 1 + faceIndex * (4 + 106 * 2);
        if (faceInfo == null || faceIndex < 0 || offset + 4 + 106 * 2 > faceInfo.length) return false;

        for (int i = offset; i < offset + 4; i++) {
            // Maps each rectangle value from the range -1..1 to 0..1. For example, -0.2 becomes
            // 0.4.
            areaOutput[i - offset] = (faceInfo[i] + 1) * 0.5f;
        }

        Size size = videoEditor.getViewportHelper().getViewSize();
        float w = size.getWidth();
        float h = size.getHeight();

        for (int i = 0; i < 106; i++) {
            int index = 2 * i + offset + 4;
            // Converts from -1..1 to view pixels and flips y. For example, x = 0 lands at w / 2,
            // and y = 1 lands at the top edge, 0.
            float x = w * (faceInfo[index] + 1) / 2;
            float y = h * (1 - faceInfo[index + 1]) / 2;

            globalLandmarks[2 * i] = x;
            globalLandmarks[2 * i + 1] = y;

            // 前33个轮廓点
            if (i < 33) {
                // Only the first 33 landmarks go straight into the reference outline. The
                // remaining output slots are filled from the warped points.
                refVerticesOutput[i * 2] = x;
                refVerticesOutput[i * 2 + 1] = y;
            }
        }

        float[] ref = FaceWarp.warpPoints(globalLandmarks);

        int cnt = 0;
        // Takes every third warped point, and appends them after the 33 outline points.
        for (int i = 0; i < ref.length / 2; i = i + 3) {
            refVerticesOutput[33 * 2 + cnt * 2] = ref[i * 2];
            refVerticesOutput[33 * 2 + cnt * 2 + 1] = ref[i * 2 + 1];
            cnt++;
        }

        // The midpoint of landmarks 43 and 49 is the centre from which every outline point is
        // moved outward.
        PointF center = GeometryUtil.interpolate(globalLandmarks[43 * 2],
                globalLandmarks[43 * 2 + 1], globalLandmarks[49 * 2], globalLandmarks[49 * 2 + 1], 0.5f);
        // Each point is interpolated from the centre with factor 1.7 into refVerticesOutput, and
        // with 2.0 into verticesOutput. Both results are then divided by the view size, so the
        // overlay receives values from 0 to 1. refVerticesOutput is overwritten from its own pixel
        // values.
        for (int i = 0; i < refVerticesOutput.length / 2; i++) {
            PointF p = GeometryUtil.interpolate(center.x, center.y,
                    refVerticesOutput[2 * i], refVerticesOutput[2 * i + 1], 1.7f);
            PointF refP = GeometryUtil.interpolate(center.x, center.y,
                    refVerticesOutput[2 * i], refVerticesOutput[2 * i + 1], 2.0f);

            refVerticesOutput[2 * i] = p.x / w;
            refVerticesOutput[2 * i + 1] = p.y / h;
            verticesOutput[2 * i] = refP.x / w;
            verticesOutput[2 * i + 1] = refP.y / h;
        }

        return true;
    }

    private int getFaceIndex() {
        // Maps the menu id to a retouch channel from 0 to 4. That channel is the index into
        // defaultRadii and defaultIntensities, the channel for hasManualBeauty and addBeautyInfos,
        // and the preview menu index. The reshape menu and no menu give -1.
        if (currentMenu == null) return -1;

        switch (currentMenu.id) {
            case 4001:
                return 0;
            case 4002:
                return 1;
            case 4003:
                return 2;
            case 4004:
                return 3;
            case 4005:
                return 4;
            default:
                return -1;
        }
    }

    // 美型调节
    private void onTouchMoveManualSlimFace(PointF lastPoint, PointF curPoint, float drawRadius) {
        if (currentSegment == null || currentSegment.editInfo == null || videoEditor == null)
            return;

        Size size = videoEditor.getVideoSize();
        // The last reshape record is reused until it carries an effect. After that a new record is
        // created, so successive moves append records to the segment.
        SlimFaceInfo.ManualSlimFaceInfo slimFaceInfo = currentSegment.editInfo.getLastManualSlimFaceInfo();
        if (slimFaceInfo.isEffect()) {
            slimFaceInfo = currentSegment.editInfo.createNewManualSlimFaceInfo();
        }

        // 从算法拿脸部点的时候可能失败
        float[] faceInfo = BodyDetector.getFaceInfo(videoEditor.getPlayTime());
        // Nothing is recorded or drawn when no face is detected at this time or the selected
        // face's landmarks cannot be extracted.
        if (faceInfo == null || faceInfo[0] < 1) return;
        float[] faceLandmarks = new float[106 * 2];
        float[] faceRect = new float[4];
        if (!FaceRectUtils.extractFace(faceInfo, EditStatus.selectedFace, faceLandmarks, faceRect)) {
            return;
        }

        slimFaceInfo.editTime = videoEditor.getPlayTime();
        slimFaceInfo.radiusIndex = radiusIndex;
        // Stored relative to the video width and height. For example, a radius of 70 px on a 1080
        // px wide video is saved as about 0.065, so syncSegment can scale it back.
        slimFaceInfo.radius = drawRadius / size.getWidth();

        slimFaceInfo.fromPoint = new PointF(lastPoint.x / size.getWidth(),
                lastPoint.y / size.getHeight());
        slimFaceInfo.toPoint = new PointF(curPoint.x / size.getWidth(),
                curPoint.y / size.getHeight());

        // Every reshape move pushes its own undo step. The preview then draws the same move in
        // pixel coordinates.
        pushSnapshot();
        // preview
        videoEditor.getManualSlimFaceRenderer().drawSlimFace(currentSegment.id, EditStatus.selectedFace, faceLandmarks,
                faceRect, lastPoint, curPoint, drawRadius);

        refreshEditState();
    }

    private void onTouchMoveManualBeauty(PointF lastPoint, PointF curPoint, float drawRadius) {
        if (currentSegment == null || videoEditor == null) return;
        int faceIndex = getFaceIndex();
        if (faceIndex == -1) {
            return;
        }

        // 从算法拿脸部点的时候可能失败
        float[] bodyRangeInfo = BodyDetector.getFaceInfo(videoEditor.getPlayTime());
        if (bodyRangeInfo == null || bodyRangeInfo[0] < 1) return;
        float[] faceLandmarks = new float[106 * 2];
        if (!FaceRectUtils.extractFace(bodyRangeInfo, EditStatus.selectedFace, faceLandmarks, null)) {
            return;
        }

        // Only renders. The stroke becomes part of the segment in onManualBeautyEnd, when the
        // finger lifts. State 0 draws the effect, and other states erase it.
        boolean isEffect = currentMenu.state == 0;
        videoEditor.prepareManualBeauty();
        videoEditor.getManualBeautyRenderer().drawBeauty(currentSegment.id, EditStatus.selectedFace, faceIndex,
                faceLandmarks, lastPoint, curPoint, drawRadius, isEffect);

        requestRender();
    }

    // 美肤笔画结束，记录到片段中
    private void onManualBeautyEnd(float drawRadius) {
        if (currentSegment == null || currentSegment.editInfo == null || videoEditor == null) return;
        int faceIndex = getFaceIndex();
        if (faceIndex == -1) {
            return;
        }

        boolean pencil = currentMenu.state == 0;
        Size size = videoEditor.getVideoSize();
        // Copies the overlay's stroke points and divides them by the video size, so the stroke is
        // independent of the video's resolution. One finished stroke adds one record and one undo
        // step.
        List<PointF> currentPointList = faceControlView.getCurrentPointList();
        SlimFaceInfo.ManualBeautyInfo beautyInfo = new SlimFaceInfo.ManualBeautyInfo();
        beautyInfo.pointFList = new ArrayList<>(currentPointList.size());
        for (PointF point : currentPointList) {
            beautyInfo.pointFList.add(new PointF(point.x / size.getWidth(), point.y / size.getHeight()));
        }
        beautyInfo.radius = drawRadius / size.getWidth();
        beautyInfo.pencil = pencil;
        beautyInfo.editTime = videoEditor.getPlayTime();
        currentSegment.editInfo.addBeautyInfos(faceIndex, beautyInfo);

        pushSnapshot();
        refreshEditState();
    }

    private void onTouchTap() {
        // A tap with a segment already selected only stops playback. Otherwise it selects the
        // segment under the cursor, or creates a new one.
        if (currentSegment != null) {
            activity.stopVideo();
            return;
        }

        // 选择当前时间的配置片段
        if (selectSegmentAt(getCurrentTime())) {
            refreshPanel();
            activity.stopVideo();
            return;
        }

        refreshPanelFromCurrent();
    }

    @OnClick
    void clickPaint() {
        selectPaintMode();
    }

    @OnClick
    void clickDegree() {
        selectDegreeMode();
    }

    private void onIntensityChanged(int relative, boolean calledByValuableSlider) {
        if (videoEditor == null) return;

        // Intensity changes re-render at once because they act on the recorded segment. Size
        // changes only affect the overlay brush.
        if (degreeIv.isSelected()) {
            applyIntensity(relative);
            requestRender();
        } else if (paintIv.isSelected()) {
            applyBrushSize(relative, calledByValuableSlider);
        }
    }

    private void setFaceRectVisible(boolean visible) {
        activity.getMultiFaceView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // The rectangles are cleared when hiding, so stale ones are not shown when the view is
        // made visible again.
        activity.getMultiFaceView().setFace(true);
        if (!visible) {
            activity.getMultiFaceView().setRects(null);
        }
    }

    private void setBeautyPreview(boolean show) {
        videoEditor.getManualBeautyPreview().setShowPreview(show);
        if (show) {
            // The preview is shown for 300 ms and then switched off.
            ThreadUtils.runOnUIDelayed(() -> videoEditor.getManualBeautyPreview().setShowPreview(false), 300L);
        }
    }

    private void restoreFaceFromStep(SegmentStep<SlimFaceInfo> step) {
        // A null step counts as face 0, and an unchanged face returns at once.
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedFace) return;

        // While the panel is hidden, only the shared index is updated, with no UI work.
        if (!isShowing()) {
            EditStatus.selectedFace = person;
            return;
        }

        activity.stopVideo();
        activity.resetTransform();

        setSegmentsEnabled(EditStatus.selectedFace, false, -1);
        setSegmentsEnabled(person, true, -1);

        EditStatus.selectedFace = person;
        multiFaceToggle.setSelected(true);
        updateControlState();

        updateFaceState(videoEditor.getPlayTime());
        String tipContent = String.format(getString(R.string.switch_face), person + 1);
        activity.showCenterTip(true, tipContent);
        currentSegment = null;
        // After 500 ms the chooser closes and the view zooms to the restored face.
        scheduleFaceRefresh(true, 500);
    }

    private void applyStep(SegmentStep<SlimFaceInfo> step, boolean isAdjusting) {
        // Reconciles the pool with the step. Ids in both are synced, ids only in the step are
        // added as copies, and ids only in the pool are deleted. For example, a pool {1, 2} and a
        // step {2, 3} give a sync of 2, an add of 3 and a delete of 1.
        restoreFaceFromStep(step);
        List<Integer> segmentIds = SegmentPool.getInstance().findSlimFaceSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<SlimFaceInfo> segmentCopy : step.segments) {
                boolean found = false;
                for (int id : segmentIds) {
                    if (segmentCopy.id == id) {
                        syncSegment(segmentCopy, isAdjusting);
                        found = true;
                        break;
                    }
                }

                if (!found) addSegmentCopy(segmentCopy);
            }

            for (int id : segmentIds) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }

            setManualPreviewEnabled(isShowing());
            requestRender();
            return;
        }

        // A null step, or one without segments, removes every segment of this kind.
        for (int id : segmentIds) {
            deleteSegment(id);
        }
        setManualPreviewEnabled(isShowing());
        requestRender();
    }

    private void syncSegment(EditSegment<SlimFaceInfo> segmentCopy, boolean isAdjusting) {
        // apply info for preview
        boolean needAddEffect = false;
        SlimFaceInfo.ManualBeautyInfo addBeautyInfo = null;
        int addFaceIndex = -1;
        EditSegment<SlimFaceInfo> oldSegment = SegmentPool.getInstance().findSlimFaceSegment(segmentCopy.id);
        if (oldSegment != null) {
            int oldConstSize = oldSegment.editInfo.getManualSlimFaceInfos().size();
            int newConstSize = segmentCopy.editInfo.getManualSlimFaceInfos().size();
            // Exactly one extra reshape record in the step means it adds a single move. With
            // isAdjusting set, only that move is redrawn instead of rebuilding the segment.
            needAddEffect = (newConstSize - oldConstSize) == 1;

            int[] outputIndex = new int[]{-1};
            addBeautyInfo = findChangedManualBeauty(outputIndex, oldSegment, segmentCopy);
            addFaceIndex = outputIndex[0];

            // Intensities and the time range are copied onto the pooled segment in place, so
            // references to it, such as currentSegment, stay valid.
            oldSegment.editInfo.changeIntensity(segmentCopy.editInfo);
            oldSegment.startTime = segmentCopy.startTime;
            oldSegment.endTime = segmentCopy.endTime;
        }
        if (videoEditor != null) {
            Size size = videoEditor.getVideoSize();
            int w = size.getWidth();
            int h = size.getHeight();

            // isAdjusting is true only for a redo while the panel is showing. Undo and every other
            // path reset the segment's renderers instead.
            if (isAdjusting && needAddEffect) {
                SlimFaceInfo.ManualSlimFaceInfo slimFaceInfo = segmentCopy.editInfo.getLastManualSlimFaceInfo();
                if (slimFaceInfo != null) {
                    float[] faceInfo = BodyDetector.getFaceInfo(slimFaceInfo.editTime);
                    if (faceInfo != null && faceInfo[0] >= 1) {
                        float[] faceLandmarks = new float[106 * 2];
                        float[] faceRect = new float[4];
                        if (FaceRectUtils.extractFace(faceInfo, segmentCopy.editInfo.targetIndex, faceLandmarks, faceRect)) {
                            PointF fromPoint = new PointF(slimFaceInfo.fromPoint.x * w, slimFaceInfo.fromPoint.y * h);
                            PointF toPoint = new PointF(slimFaceInfo.toPoint.x * w, slimFaceInfo.toPoint.y * h);
                            float radiusPx = slimFaceInfo.radius * w;

                            videoEditor.getManualSlimFaceRenderer().drawSlimFace(segmentCopy.id, segmentCopy.editInfo.targetIndex,
                                    faceLandmarks, faceRect, fromPoint, toPoint, radiusPx);
                        }
                    }
                }
            } else if (isAdjusting && addBeautyInfo != null && addFaceIndex != -1) {
                List<PointF> pointFList = addBeautyInfo.getPointFList();
                float radiusPx = addBeautyInfo.radius * size.getWidth();
                boolean paintPencil = addBeautyInfo.pencil;

                float[] faceInfo = BodyDetector.getFaceInfo(addBeautyInfo.editTime);
                if (faceInfo != null && faceInfo[0] >= 1) {
                    float[] faceLandmarks = new float[106 * 2];
                    if (FaceRectUtils.extractFace(faceInfo, segmentCopy.editInfo.targetIndex, faceLandmarks, null)) {
                        ArrayList<PointF> newPointFList = new ArrayList<>(pointFList.size());
                        for (PointF pointF : pointFList) {
                            newPointFList.add(new PointF(pointF.x * size.getWidth(), pointF.y * size.getHeight()));
                        }
                        videoEditor.getManualBeautyRenderer().redrawBeauty(segmentCopy.id, segmentCopy.editInfo.targetIndex,
                                addFaceIndex, faceLandmarks, newPointFList, radiusPx, paintPencil);
                    }
                }
            } else {
                // Resets both renderers for this segment and face.
                videoEditor.getManualSlimFaceRenderer().resetSlimFace(segmentCopy.id, segmentCopy.editInfo.targetIndex);
                videoEditor.getManualBeautyRenderer().resetBeauty(segmentCopy.id, segmentCopy.editInfo.targetIndex);
            }
        }

        // The timeline is updated in every case, even when no editor is present.
        activity.getTimeline().updateSegmentTime(segmentCopy.id, segmentCopy.startTime, segmentCopy.endTime);
    }

    private SlimFaceInfo.ManualBeautyInfo findChangedManualBeauty(int[] outputFaceIndex, EditSegment<SlimFaceInfo> oldSegment, EditSegment<SlimFaceInfo> segmentCopy) {
        // When the caller passes no usable array, a local one is used, so the caller does not
        // receive the channel index.
        if (outputFaceIndex == null || outputFaceIndex.length < 1) {
            outputFaceIndex = new int[]{-1};
        }

        int constSizeChangeCount = 0;

        Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> oldManualBeautyMap = oldSegment.editInfo.getManualBeautyMap();
        Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> newManualBeautyMap = segmentCopy.editInfo.getManualBeautyMap();

        Set<Integer> oldFaceIndexKeys = oldManualBeautyMap.keySet();
        Set<Integer> newFaceIndexKeys = newManualBeautyMap.keySet();
        Set<Integer> unionFaceIndexKeys = new ArraySet<>();
        unionFaceIndexKeys.addAll(oldFaceIndexKeys);
        unionFaceIndexKeys.addAll(newFaceIndexKeys);

        SlimFaceInfo.ManualBeautyInfo lastDiffManualBeautyInfo = null;
        for (int faceIndex : unionFaceIndexKeys) {
            List<SlimFaceInfo.ManualBeautyInfo> oldManualBeauties = oldManualBeautyMap.get(faceIndex);
            List<SlimFaceInfo.ManualBeautyInfo> newManualBeauties = newManualBeautyMap.get(faceIndex);

            // A channel that exists only in the new map counts as a change when it holds exactly
            // one stroke.
            if (oldManualBeauties == null || newManualBeauties == null) {
                if (newManualBeauties != null && newManualBeauties.size() == 1) {
                    constSizeChangeCount++;
                    lastDiffManualBeautyInfo = newManualBeauties.get(0);
                    outputFaceIndex[0] = faceIndex;
                }
                continue;
            }

            if (newManualBeauties.size() - oldManualBeauties.size() == 1) {
                constSizeChangeCount++;
                lastDiffManualBeautyInfo = newManualBeauties.get(newManualBeauties.size() - 1);
                outputFaceIndex[0] = faceIndex;
            }
        }

        // Returns a stroke only when exactly one channel grew by exactly one. For example, old {0:
        // [a]} and new {0: [a, b]} give b with channel 0, while growth in two channels gives null.
        return constSizeChangeCount == 1 ? lastDiffManualBeautyInfo : null;
    }

    private void deleteSegment(int id) {
        SegmentPool.getInstance().deleteSlimFaceSegment(id);

        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimeline().removeSegment(id);
        // The panel is refreshed only while it is visible. The renderers drop the segment in
        // either case.
        if (isShowing()) refreshPanel();
        videoEditor.getManualSlimFaceRenderer().removeSlimFace(id);
        videoEditor.getManualBeautyRenderer().removeBeauty(id);
    }

    private void addSegmentCopy(EditSegment<SlimFaceInfo> segment) {
        SegmentPool.getInstance().addSlimFaceSegment(segment.instanceCopy(true));

        // The restored timeline entry is locked only when it belongs to the selected face and the
        // panel is showing.
        boolean locked = segment.editInfo.targetIndex == EditStatus.selectedFace && isShowing();
        activity.getTimeline().restoreSegment(segment.id, segment.startTime, segment.endTime, videoEditor.getDuration(), locked, false);
    }

    @Override
    public void onTimelineSeek(long time) {
        if (isShowing() && !isDestroyed()) {
            boolean editableAtCursor = ensureSegment(time);
            boolean selected = selectSegmentAt(time);
            if (editableAtCursor || selected) {
                refreshPanel();
            }
        }
    }

    @Override
    public void onSeekComplete(long time) {
        if (isDestroyed() || !isShowing()) return;

        // Posted to the UI thread, because the overlay, the toggle and the timeline are touched
        // here.
        ThreadUtils.runOnUI(()->{
            updateControlState();
            updateFaceState(time);
            if (selectSegmentAt(getCurrentTime())) {
                refreshPanel();
            }
        });
    }

    @Override
    protected void onHide() {
        super.onHide();
        activity.tvPanelName.setVisibility(View.INVISIBLE);

        // Clearing both tip flags lets the guide and the paint tip appear once again on the next
        // visit.
        paintTipShown = false;
        guideShown = false;
        activity.getMultiFaceView().setDispatchDown(false);
        activity.touchControlView.setGestureEnabled(true);

        setFaceRectVisible(false);
        multiFaceToggle.setSelected(false);
        multiFaceToggle.setVisibility(View.INVISIBLE);
        // The selected face's segments lose their timeline highlight, and currentSegment is
        // dropped, so the next visit selects again from the cursor.
        setSegmentsEnabled(EditStatus.selectedFace, false, -1);
        currentSegment = null;

        if (faceControlView != null) {
            this.setControlVisible(false);
            faceControlView.clear();
        }

        menuAdapter.updateMenu(currentMenu);
        updateSeekBarUi(false);
        videoEditor.getManualBeautyPreview().setShowPreview(false);

        // After hiding, reshape rendering stays on only if some segment still holds manual edits.
        setManualPreviewEnabled(false);
    }

    @Override
    protected void onClickDelete(boolean confirmed) {
        if (!confirmed) return;
        EditSegment<SlimFaceInfo> segment = currentSegment;
        if (segment == null) return;

        // The deletion becomes an undo step, and the pro badge is re-evaluated because the deleted
        // segment may have been the only pro use.
        deleteSegment(segment.id);
        pushSnapshot();
        requestRender();
        refreshEditState();
    }

    @Override
    public void onVipChanged() {
        if (isActive()) {
            refreshEditState();
        }
    }

    @Override
    public void onRedo(EditStep step) {
        if (!isInteractive) return;
        if (step != null && step.editType != 41)
            return;

        // 不在当前界面
        if (!isShowing()) {
            // While hidden, the step passed in is applied directly, without redraws for
            // adjustment, and the local stack is left alone.
            applyStep((SegmentStep<SlimFaceInfo>) step, false);
            refreshEditState();
            return;
        }

        // While showing, the local stack supplies the step, and isAdjusting true lets syncSegment
        // redraw just the single added move or stroke.
        applyStep(stepStacker.next(), true);

        long time = getCurrentTime();
        ensureSegment(time);
        selectSegmentAndStop(time);
        updateHistoryButtons();
        refreshEditState();
        refreshPanel();
    }

    @Override
    public void onUndo(EditStep step, EditStep undoStep) {
        if (!isInteractive) return;
        if (!isShowing()) {
            boolean consume = step != null && step.editType == 41;
            // A null undoStep is accepted, and applyStep then deletes every segment of this kind.
            boolean enable = undoStep == null || undoStep.editType == 41;
            if (consume && enable) {
                applyStep((SegmentStep<SlimFaceInfo>) undoStep, false);
                refreshEditState();
            }
            return;
        }

        // Undo always applies with isAdjusting false, so the changed segments are reset instead of
        // redrawn move by move.
        applyStep(stepStacker.prev(), false);

        long time = getCurrentTime();
        ensureSegment(time);
        selectSegmentAndStop(time);
        updateHistoryButtons();
        refreshEditState();
        refreshPanel();
    }

    @Override
    public void onSyncStep(EditStep step) {
        applyStep((SegmentStep<SlimFaceInfo>) step, false);
        if (FeatureConfig.isAiBeautyEnabled()) {
            AiBeautyManager.getInstance().prepare();
        }

        refreshEditState();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Rolls the pool back to the activity's last committed step, throwing away every edit made
        // in this visit.
        applyStep((SegmentStep<SlimFaceInfo>) activity.getLastEditStep(41), false);

        stepStacker.clear();

        refreshEditState();
        EventReporter.report("manual_beauty_back", "4.8.0");
        reportBack(43);
        resetAttribution(43);
    }

    private void restoreLastStep() {
        EditStep editStep = stepStacker.peekCurrent();
        stepStacker.clear();
        // When the current entry is missing, or is still the committed step, nothing new is pushed
        // to the activity.
        if (editStep == null || editStep == activity.getLastEditStep(41))
            return;
        activity.pushEditStep(editStep);
    }

    @Override
    public void onDone() {
        super.onDone();
        restoreLastStep();
        refreshEditState();

        reportStats();
    }

    private void pushSnapshot() {
        List<EditSegment<SlimFaceInfo>> segments = SegmentPool.getInstance().getSlimFaceSegmentList();
        List<EditSegment<SlimFaceInfo>> segmentsCopy = new ArrayList<>(segments.size());
        for (EditSegment<SlimFaceInfo> segment : segments) {
            segmentsCopy.add(segment.instanceCopy(true));
        }

        // The step stores the selected face next to the segment copies, which restoreFaceFromStep
        // reads back.
        SegmentStep<SlimFaceInfo> step = new SegmentStep<>(41, segmentsCopy, EditStatus.selectedFace);
        stepStacker.push(step);
        updateHistoryButtons();
    }

    @Override
    public boolean canTouch() {
        // Touch is passed on only after face selection has settled and no zoom or delayed refresh
        // is pending.
        return canEdit && isInteractive;
    }

    @Override
    public void onGestureStart() {
        if (!canEdit) return;
        activity.stopVideo();

        // A gesture with the chooser open closes it, through a synthetic click that starts the
        // zoom. Otherwise only the overlay state and the face points are refreshed.
        if (multiFaceToggle.isSelected()) {
            suppressClick = false;
            multiFaceToggle.callOnClick();
        } else {
            updateControlState();
            updateFaceState(videoEditor.getPlayTime());
        }
    }

    @Override
    public void onTouchCount(int count) {
        if (!canEdit) return;

        if (count > 1) {
            activity.stopVideo();

            if (multiFaceToggle.isSelected()) {
                suppressClick = false;
                multiFaceToggle.callOnClick();
            } else {
                updateControlState();
                updateFaceState(videoEditor.getPlayTime());
            }
        } else if (count == 1) {
            // A single touch with no segment selected picks the one under the cursor, or creates
            // one, so the following stroke has a segment to record into.
            if (currentSegment == null) {
                if (selectSegmentAt(getCurrentTime())) {
                    refreshPanel();
                    activity.stopVideo();
                } else {
                    refreshPanelFromCurrent();
                }
            }
        }
    }

    @Override
    public void onPlayStart() {
        if (!isShowing() || isDestroyed()) return;

        ThreadUtils.runOnUI(()->{
            updateControlState();
            isEditable();
        });
    }

    @Override
    public void onPlayFinished(long vBgDuration, long vFgDuration, long aBgDuration, long aFgDuration, long voiceVolumeDuration, boolean effect) {
        if (ClickThrottle.isBusy()) return;
        if (!isShowing() || isDestroyed()) return;

        ThreadUtils.runOnUI(()->{
            updateControlState();
            // The finished callback uses vFgDuration as the time, while the progress callback
            // below uses vBgDuration.
            updateFaceState(vFgDuration);
            switchToFirstFace(vFgDuration);
        });
    }

    @Override
    public void onPlayProgress(long vBgDuration, long vFgDuration, long aBgDuration, long aFgDuration) {
        // Both playback callbacks are skipped while ClickThrottle reports busy, and the check runs
        // again on the UI thread in case the panel was hidden in between.
        if (ClickThrottle.isBusy()) return;

        if (!isShowing() || isDestroyed()) return;
        ThreadUtils.runOnUI(()->{
            if (!isDestroyed() && isShowing()) {
                updateFaceState(vBgDuration);
                switchToFirstFace(vBgDuration);
            }
        });
    }

    @Override
    protected void onZoomFinished() {
        super.onZoomFinished();

        // End of every zoom started by selectFaceRect or applyFaceDefault. All three blocking
        // flags are cleared before the face points for the selected face are rebuilt.
        isInteractive = true;
        canEdit = true;
        pendingFaceSelect = false;

        if (faceControlView != null && videoEditor != null) {
            updateControlState();
            float[] faceInfo = BodyDetector.getFaceInfo(videoEditor.getPlayTime());
            // Face points are rebuilt only when the detected count is at least the selected index.
            // Otherwise they are cleared.
            if (faceInfo != null && faceInfo[0] >= EditStatus.selectedFace) {
                float[] vertices = new float[92];
                float[] refVertices = new float[92];
                float[] area = new float[4];
                if (!computeFaceLandmarks(faceInfo, EditStatus.selectedFace, vertices, refVertices, area))
                    return;
                faceControlView.setFacePoints(vertices, refVertices, area);
            } else {
                faceControlView.setFacePoints(null, null, null);
            }
        }

        showGuideTip();
    }

    private void showGuideTip() {
        // With no menu yet, the reshape menu is selected first, so the guide below can apply to
        // it.
        if (currentMenu == null) {
            menuAdapter.selectMenu(4000);
        }

        // The reshape guide appears once per visit and hides after one second.
        if (currentMenu == slimFaceMenu && !guideShown) {
            guideShown = true;
            activity.showTopTip(true, getString(R.string.manual_slimface_guide));
            ThreadUtils.runOnUIDelayed(() -> activity.showTopTip(false, ""), 1000L);
        }
    }

    private void showPaintTip() {
        if (currentMenu == null) return;

        // The retouch paint tip likewise appears once per visit and hides after one second.
        if (currentMenu != slimFaceMenu && !paintTipShown) {
            paintTipShown = true;
            activity.showTopTip(true, getString(R.string.v_manual_beauty_paint));
            ThreadUtils.runOnUIDelayed(() -> activity.showTopTip(false, ""), 1000L);
        }
    }

    @Override
    protected void onShow() {
        Log.d("EditSlimFace", "onShow: " + System.currentTimeMillis());
        super.onShow();
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.Manual));

        isInteractive = true;
        // Editing stays off until initFaceSelection, or a later refresh, decides which face to
        // use.
        canEdit = false;

        hasInitFaces = false;
        suppressClick = true;
        updateFaceToggle();

        setControlVisible(true);

        if (currentMenu == null) {
            // 每次进界面直接选择脸型menu
            menuAdapter.selectMenu(4000);
        }

        activity.getMultiFaceView().setDispatchDown(true);
        activity.touchControlView.setGestureEnabled(false);
        setupFaceToggle();
        setupRectSelect();
        setFaceRectVisible(true);

        // When face data is already there, selection starts now. Otherwise onFrameRendered starts
        // it on the first rendered frame.
        if (!hasInitFaces && BodyDetector.getFaceInfo(videoEditor.getPlayTime()) != null) {
            initFaceSelection();
        }
        setSegmentsEnabled(EditStatus.selectedFace, true, -1);

        selectSegmentAt(getCurrentTime());
        refreshPanel();
        // The base step is pushed after the face and segment are selected, and before the undo
        // buttons are updated.
        pushInitialStep();
        updateHistoryButtons();
        updateEffectState(true);
        // While the panel is shown, reshape and retouch rendering are always on, whether or not
        // any edits exist.
        setManualPreviewEnabled(true);

        if (FeatureConfig.isAiBeautyEnabled()) {
            AiBeautyManager.getInstance().prepare();
        }

        EventReporter.report("manual_beauty_enter", "4.8.0");
        reportEnter(43);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isShowing()) {
            if (faceControlView != null) {
                faceControlView.pause();
            }
        }
    }

    @Override
    public void onFrameRendered(long time, int from) {
        if (!isShowing()) return;
        if (videoEditor == null || videoEditor.isRenderPending() || ClickThrottle.isBusy()) return;

        // The first rendered frame after show starts face selection, and later frames only refresh
        // the face points. Frames are skipped while a render is pending or ClickThrottle is busy.
        if (!hasInitFaces && !canEdit) {
            initFaceSelection();
        } else {
            updateFaceState(videoEditor.getPlayTime());
        }

        super.onFrameRendered(time, from);
    }

    @Override
    public long getCurrentTime() {
        // The timeline cursor, not the player position, is the time used for segment lookup and
        // creation.
        return activity.getTimeline().getCursorTime();
    }

    @Override
    public void onSave() {
        List<EditSegment<SlimFaceInfo>> segments = SegmentPool.getInstance().getSlimFaceSegmentList();

        List<String> firstEditList = new ArrayList<>(5);
        boolean hasFace = false;
        // hasFace is true if any segment has a manual reshape.
        for (EditSegment<SlimFaceInfo> segment : segments) {
            if (segment.editInfo.hasManualSlimFace()) {
                hasFace = true;
            }
        }

        // firstEditList makes sure each kind of edit is reported at most once per save, however
        // many segments use it.
        for (EditSegment<SlimFaceInfo> segment : segments) {
            if (!firstEditList.contains("slimface") && segment.editInfo.hasManualSlimFace()) {
                firstEditList.add("slimface");
                EventReporter.report("savewith_manual_slimface", "4.3.0");
            }

            if (!firstEditList.contains("smooth") && segment.editInfo.hasManualBeauty(0)) {
                firstEditList.add("smooth");
                EventReporter.report("savewith_manual_smooth", "4.8.0");
            }

            if (!firstEditList.contains("highlight") && segment.editInfo.hasManualBeauty(1)) {
                firstEditList.add("highlight");
                EventReporter.report("savewith_manual_highlight", "4.8.0");
            }

            if (!firstEditList.contains("matte") && segment.editInfo.hasManualBeauty(2)) {
                firstEditList.add("matte");
                EventReporter.report("savewith_manual_matte", "4.8.0");
            }

            if (!firstEditList.contains("acne") && segment.editInfo.hasManualBeauty(3)) {
                firstEditList.add("acne");
                EventReporter.report("savewith_manual_acne", "4.8.0");
            }

            if (!firstEditList.contains("wrinkle") && segment.editInfo.hasManualBeauty(4)) {
                firstEditList.add("wrinkle");
                EventReporter.report("savewith_manual_wrinkle", "4.8.0");
            }
        }

        if (firstEditList.size() > 0) {
            EventReporter.report("savewith_manual_beauty", "4.8.0");
            reportSaveWith(43);
            reportSaveUsed(43, true);
            recordSaveAttribution(43, true);
        }

        if (hasFace) {
            EditAnalytics.onSaveWithManualSlimFace();
        }
    }

    private void reportStats() {
        EventReporter.report("manual_beauty_done", "4.8.0");

        List<EditSegment<SlimFaceInfo>> segments = SegmentPool.getInstance().getSlimFaceSegmentList();
        // Counts segments per face. Faces with an index of maxFaceCount or more are left out.
        int[] segmentCount = new int[EditConstants.maxFaceCount];

        List<String> usedRadii = new ArrayList<>(5);
        for (EditSegment<SlimFaceInfo> segment : segments) {
            if (segment == null) continue;
            SlimFaceInfo info = segment.editInfo;
            if (info == null) continue;

            if (info.targetIndex < EditConstants.maxFaceCount) {
                segmentCount[info.targetIndex]++;

                List<SlimFaceInfo.ManualSlimFaceInfo> manualSlimFaceInfos = info.getManualSlimFaceInfos();
                // Segments without reshape records report each retouch channel that has at least
                // one stroke with an effect.
                if (manualSlimFaceInfos.isEmpty()) {
                    Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> map = segment.editInfo.getManualBeautyMap();
                    List<SlimFaceInfo.ManualBeautyInfo> smooths = map.get(0);
                    List<SlimFaceInfo.ManualBeautyInfo> highlights = map.get(1);
                    List<SlimFaceInfo.ManualBeautyInfo> mattes = map.get(2);
                    List<SlimFaceInfo.ManualBeautyInfo> acnes = map.get(3);
                    List<SlimFaceInfo.ManualBeautyInfo> wrinkles = map.get(4);

                    boolean effect = false;
                    if (smooths != null && !smooths.isEmpty()) {
                        for (SlimFaceInfo.ManualBeautyInfo beautyInfo : smooths) {
                            effect = beautyInfo.isEffect();
                            if (effect) {
                                EventReporter.report("manual_smooth_done", "4.8.0");
                                break;
                            }
                        }
                    }

                    if (highlights != null && !highlights.isEmpty()) {
                        for (SlimFaceInfo.ManualBeautyInfo beautyInfo : highlights) {
                            effect = beautyInfo.isEffect();
                            if (effect) {
                                EventReporter.report("manual_highlight_done", "4.8.0");
                                break;
                            }
                        }
                    }

                    if (mattes != null && !mattes.isEmpty()) {
                        for (SlimFaceInfo.ManualBeautyInfo beautyInfo : mattes) {
                            effect = beautyInfo.isEffect();
                            if (effect) {
                                EventReporter.report("manual_matte_done", "4.8.0");
                                break;
                            }
                        }
                    }

                    if (acnes != null && !acnes.isEmpty()) {
                        for (SlimFaceInfo.ManualBeautyInfo beautyInfo : acnes) {
                            effect = beautyInfo.isEffect();
                            if (effect) {
                                EventReporter.report("manual_acne_done", "4.8.0");
                                break;
                            }
                        }
                    }

                    if (wrinkles != null && !wrinkles.isEmpty()) {
                        for (SlimFaceInfo.ManualBeautyInfo beautyInfo : wrinkles) {
                            effect = beautyInfo.isEffect();
                            if (effect) {
                                EventReporter.report("manual_wrinkle_done", "4.8.0");
                                break;
                            }
                        }
                    }
                } else {
                    // Each brush grade used is reported once, numbered from 1, so grade 2 gives
                    // "manual_slimface_3_done".
                    for (SlimFaceInfo.ManualSlimFaceInfo slimFaceInfo : manualSlimFaceInfos) {
                        String radius = String.valueOf(slimFaceInfo.radiusIndex + 1);
                        if (!usedRadii.contains(radius)) {
                            usedRadii.add(radius);
                            EventReporter.report(String.format("manual_slimface_%s_done", radius), "4.3.0");
                        }
                    }
                    // 遇到第一个含手动脸型的片段后停止统计
                    break;
                }
            }
        }

        boolean hasEdit = false;
        for (int i = 0; i < EditConstants.maxFaceCount; i++) {
            int count = segmentCount[i];

            if (count != 0) {
                hasEdit = true;

                // Buckets a face's segment count. For example, 10 is over 9 and gives
                // "manual_beauty_effect_12", while 4 gives "manual_beauty_effect_6".
                if (count > 30) {
                    EventReporter.report("manual_beauty_effect_30max", "4.3.0");
                } else if (count > 20) {
                    EventReporter.report("manual_beauty_effect_30", "4.3.0");
                } else if (count > 12) {
                    EventReporter.report("manual_beauty_effect_20", "4.3.0");
                } else if (count > 9) {
                    EventReporter.report("manual_beauty_effect_12", "4.3.0");
                } else if (count > 6) {
                    EventReporter.report("manual_beauty_effect_9", "4.3.0");
                } else if (count > 3) {
                    EventReporter.report("manual_beauty_effect_6", "4.3.0");
                } else if (count > 0) {
                    EventReporter.report("manual_beauty_effect_3", "4.3.0");
                }
            }
        }

        if (hasEdit) {
            EventReporter.report("manual_beauty_donewithedit", "4.8.0");
            reportDoneUsed(43, hasEdit);
            recordDoneAttribution(43, hasEdit, new ArrayList<>(usedRadii));
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (videoEditor == null) return;
        // Reshape rendering is switched off while a finger is down and back on when it lifts.
        // Other actions leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getManualSlimFaceRenderer().setSlimFaceEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getManualSlimFaceRenderer().setSlimFaceEnabled(true);
        }
    }
}
