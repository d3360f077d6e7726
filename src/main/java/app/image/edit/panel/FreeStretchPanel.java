/*
 * Runs the free-stretch editing panel: the user drags a box on an overlay control view, picks a
 * stretch direction, sets a scale on a seek bar and may add face-protection circles automatically
 * or by hand. Each box is stored as an item in the current edit round held in RoundPool, and each
 * item's matrix in MatrixPool is scaled from the output size that StretchLayout computes. Face
 * data from DetectData for the current round decides whether automatic protection can be on and
 * which protect regions are saved. Copies of the round are pushed onto the panel's step stack
 * after each scale drag, and undo and redo restore the round, the box and the seek bar from those
 * copies.
 */
package app.image.edit.panel;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.RoundFreeStretchInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.FreeStretchControlView;
import com.prilaren.album.view.SmartRecyclerView;

import app.view.BubbleTextFormatter;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.MenuListAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.FreeStretchBinding;
import app.edit.panel.RoundEditBase;
import app.edit.freestretch.StretchLayout;
import app.edit.freestretch.StretchParams;
import app.edit.freestretch.StrokeSampler;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自由拉伸编辑面板
 */
public class FreeStretchPanel extends RoundEditBase<RoundFreeStretchInfo> {
    /**
     * View references are filled in onViewCreated and initControlView, so they are null until the
     * panel's content view has been bound.
     */
    public FreeStretchBinding binding;
    public ConstraintLayout container;
    public SmartRecyclerView recyclerView;
    public FreeStretchControlView freeStretchView;
    public IdentifyControlView identifyView;
    public View protectHeadView;
    public AdjustBubbleSeekBar scaleSeekBar;

    /**
     * Holds exactly four entries after initMenus: direction, a divider, auto and manual; the menu
     * helpers read them by index 0, 2 and 3 and check the size first.
     */
    public List<MenuBean> menuBeans = new ArrayList<>(4);
    public MenuAdapter3 menuAdapter;
    /**
     * Set by showAutoCircleIfNeeded when auto mode is asked for but no face data exists;
     * onDetectResult then shows the identify hint instead of only turning auto mode off.
     */
    public boolean noFaceDetected;
    /**
     * Current stretch direction; it is copied into each saved item and restored from it by
     * syncControlFromInfo.
     */
    public boolean vertical;
    public boolean autoMode = true;
    public int manualMode = 0; // 手动保护的头部数量 0~3
    /**
     * True only when some stored item is adjusted and the paid feature is not open; isPreviewing
     * reports this value.
     */
    public boolean hasAdjustment;
    /**
     * Incremented on each protect-head display so that only the most recent delayed hide takes
     * effect.
     */
    public int protectHeadToken;

    // 用于计算拉伸后的尺寸
    public final StretchLayout stretchCalculator = new StretchLayout();
    // 缓存自动保护区域
    public final StrokeSampler protectRegionCache = new StrokeSampler();

    public FreeStretchPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.FREE_STRETCH;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_free_stretch_panel;
    }

    @Override
    public void onViewCreated() {
        // The binding must exist before initPanel, because the recycler and seek bar it uses come
        // from it.
        binding = FreeStretchBinding.bind(contentView);
        container = binding.clFreeStretchEdit;
        recyclerView = binding.rvFreeStretchMenus;
        scaleSeekBar = binding.sbFreeStretch;
        initPanel();
    }

    public final void initPanel() {
        // The recycler must be set up first: initMenus passes the menu list to menuAdapter, which
        // initRecycler creates.
        initRecycler();
        initMenus();
        initControlView();
        initSeekBar();
    }

    public final void initMenus() {
        menuBeans.clear();
        // Menu order matters: other methods take direction from index 0, auto from index 2 and
        // manual from index 3.
        MenuBean menuBean = new MenuBean(MenuConst.MENU_FREE_STRETCH_DIRECTION, getString(R.string.menu_free_stretch_direction), R.drawable.edit_tab_btn_direction, true, "direction");
        menuBeans.add(menuBean);
        menuBeans.add(new DivideMenuBean());

        menuBean = new MenuBean(MenuConst.MENU_FREE_STRETCH_AUTO, getString(R.string.menu_free_stretch_auto), R.drawable.edit_tab_btn_auto_on, true, "auto");
        menuBeans.add(menuBean);

        menuBean = new MenuBean(MenuConst.MENU_FREE_STRETCH_MANUAL, getString(R.string.menu_free_stretch_manual), R.drawable.edit_tab_btn_manual, true, "manual");
        menuBeans.add(menuBean);

        menuAdapter.setData(menuBeans);
    }

    public final void initRecycler() {
        menuAdapter = new MenuListAdapter();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setFullWidthWhenFew(true);
        menuAdapter.setListener(menuListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(menuAdapter);
    }

    public final void initControlView() {
        // The overlay is created and added only once; on later calls only its box layout is
        // refreshed.
        if (freeStretchView == null) {
            freeStretchView = new FreeStretchControlView(activity);
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            freeStretchView.setVisibility(View.GONE);
            // The overlay fills the edit container and starts hidden; onShow makes it visible.
            getContainer().addView(freeStretchView, layoutParams);
            // 初始化框
            Size size = imageEditor.getRenderSize();
            // The box is laid out from the container size in view pixels and the editor's render
            // size, so it must be laid out again whenever the render size may have changed, which
            // is why onShow calls initControlView again.
            freeStretchView.setBoxLayout(getContainer().getWidth(), getContainer().getHeight(), size.getWidth(), size.getHeight());
            // 设置控制点按下/松开/变化回调
            freeStretchView.setControlListener(controlListener);
        } else {
            Size size = imageEditor.getRenderSize();
            freeStretchView.setBoxLayout(getContainer().getWidth(), getContainer().getHeight(), size.getWidth(), size.getHeight());
        }
    }

    public final void initSeekBar() {
        scaleSeekBar.setProgress(0);// 初始进度需要设置为0
        scaleSeekBar.setSeekBarListener(seekBarListener);
    }

    @Override
    public void onShow() {
        // Order matters: direction and auto mode are reset before the control view is laid out,
        // the initial step is pushed so undo has a baseline, and the seek bar is synced last from
        // the current item.
        super.onShow();
        noFaceDetected = false;
        setVerticalMode(false);
        setAutoMode(true);// 自动保护模式开启
        initControlView();
        setControlVisible(true);
        pushStretchStep();
        detectDefault();
        syncEditorState();// 同步状态
        updateUndoRedoButtons();
        refreshUi();
        syncScaleProgress();// 同步滑动条进度
        imageEditor.getStretchFilter().setShowOutline(true);// 轮廓渲染
        EventReporter.reportFreeStretchEnter();
    }

    /**
     * 将当前round的副本压入步骤栈
     */
    public final void pushStretchStep() {
        // The pooled round is copied so that later edits to the live round do not change the saved
        // step; when no round exists a step with a null round is stored, which restoreFromStep
        // treats as deleting the round.
        EditRound<RoundFreeStretchInfo> editRound = RoundPool.getInstance().findFreeStretchRound(getEditId());
        EditRound<RoundFreeStretchInfo> round = editRound != null ? editRound.instanceCopy() : null;
        FuncStep<RoundFreeStretchInfo> step = new FuncStep<>(FuncType.FREE_STRETCH, round, EditStatus.selectedFace);
        stepStack.push(step);
        updateUndoRedoButtons();
        updateUndoState(false);
    }

    @Override
    public void onStepApplied(EditStep editStep) {
        // A null step is not filtered out here; only steps of another edit type are ignored.
        if (editStep != null && editStep.editType != FuncType.FREE_STRETCH) return;
        // When canUndo() is false the incoming RoundStep is restored directly; otherwise the
        // panel's own stack moves forward with next() and the step found there is restored.
        if (!canUndo()) {
            restoreRoundStep((RoundStep<RoundFreeStretchInfo>) editStep);
            refreshUi();
            return;
        }
        FuncStep<RoundFreeStretchInfo> prevStep = stepStack.next();
        restoreFromStep(prevStep);
        if (freeStretchView != null) {
            // Manual circles are not stored in a form this method reads back, so they are cleared
            // and the manual button is reset to its zero state instead.
            freeStretchView.clearManualCircles(false);
            updateManualIcon(0);
        }
        updateUndoRedoButtons();
        syncScaleProgress();// 用于 撤回/重做 参数修改后的变化
        syncControlFromInfo();
        updateAutoMenuIcon();
        refreshUi();
        detectDefault();
    }

    @Override
    public void onStepReplaced(EditStep toUndoStep, EditStep newStep) {
        if (toUndoStep != null && toUndoStep.editType != FuncType.FREE_STRETCH) return;
        // Mirror of onStepApplied: the incoming pair goes to restoreAfterUndo when canUndo() is
        // false; otherwise the panel's stack moves back with prev().
        if (!canUndo()) {
            restoreAfterUndo((RoundStep<RoundFreeStretchInfo>) toUndoStep, (RoundStep<RoundFreeStretchInfo>) newStep);
            refreshUi();
            return;
        }
        FuncStep<RoundFreeStretchInfo> prevStep = stepStack.prev();
        restoreFromStep(prevStep);
        if (freeStretchView != null) {
            freeStretchView.clearManualCircles(false);
            updateManualIcon(0);
        }
        updateUndoRedoButtons();
        syncScaleProgress();// 用于 撤回/重做 参数修改后的变化
        syncControlFromInfo();
        updateAutoMenuIcon();
        refreshUi();
        detectDefault();
    }

    @Override
    public void onRoundLoaded(RoundStep roundStep) {
        if (roundStep != null) {
            // A loaded round is registered in the pool as given, without making a copy.
            RoundPool.getInstance().addFreeStretchRound(roundStep.round);
        }
        refreshUi();
    }

    @Override
    public EditRound<RoundFreeStretchInfo> createRound(int roundId) {
        // The new round is registered in RoundPool before it is returned, so later lookups by edit
        // id find it.
        EditRound<RoundFreeStretchInfo> editRound = new EditRound<>(roundId);
        editRound.editInfo = new RoundFreeStretchInfo(editRound.id);
        RoundPool.getInstance().addFreeStretchRound(editRound);
        return editRound;
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // A preview round id of -1 is set on the stretch filter when the edit view is
            // initialised.
            imageEditor.getStretchFilter().setPreviewRoundId(-1);
        }
    }

    @Override
    public boolean canHandleBack() {
        return false;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.STRETCH;
    }

    @Override
    public void onSelectRound(int newRoundId) {
        // Registered free-stretch data for the newly selected round id is removed from the pool.
        RoundPool.getInstance().deleteFreeStretchRound(newRoundId);
    }

    @Override
    public void onEditPrepare() {
        // Matrices of the current round are removed without refitting the render size;
        // onEditFinish does the same but also refits.
        removeRoundMatrices(false);
    }

    @Override
    public void onEditStart() {
        // The panel's own step history is discarded when editing starts and again when it
        // finishes.
        stepStack.clear();
        refreshUi();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        removeRoundMatrices(true);
        refreshUi();
    }

    @Override
    public void onDetectResult(boolean success) {
        super.onDetectResult(success);
        // 1.检测不到人脸 2.检测到人脸数量为0
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        // The first value of the face data is read as the face count, so a missing array or a
        // count of zero or less both mean no face.
        if (faceData == null || faceData[0] <= 0) {
            if (freeStretchView != null) {
                freeStretchView.setAutoCircleRectFs(null);
            }
            // If the user did not just ask for auto protection, auto mode is simply turned off; if
            // they did, the identify hint is shown and the box is hidden.
            if (!noFaceDetected) {
                disableAutoIfNoFace();
                return;
            }
            cleanupNoFace();
            return;
        }
        // 画自动框
        updateAutoCircleRects();
    }

    @Override
    public void onRootReady() {
        if (isViewVisible()) {
            refreshUi();
        }
    }

    @Override
    public boolean isPreviewing() {
        return hasAdjustment;
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) return;
        // While a finger is down the box overlay is hidden and the filter's round index is set to
        // -1; on release both return to the current edit id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setControlVisible(false);// 不显示矩形控制栏
            imageEditor.getStretchFilter().setRoundIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setControlVisible(true);
            imageEditor.getStretchFilter().setRoundIndexAsync(getEditId());
        }
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        // The overlay is hidden, reset and the manual button set back to zero before the filter is
        // cleared, so the panel leaves no edit state on screen.
        setControlVisible(false);
        syncEditorState();
        if (freeStretchView != null) {
            freeStretchView.reset();
        }
        updateManualIcon(0);
        resetEditorState();
    }

    public final MenuBean getAutoMenu() {
        // Returns null until initMenus has filled the four menu entries.
        if (menuBeans.size() != 4) {
            return null;
        }
        return menuBeans.get(2);
    }

    // 默认方向change
    public void setVerticalMode(boolean vertical) {
        this.vertical = vertical;
        if (freeStretchView != null) {
            // The overlay is updated before the size check, so the direction still reaches the
            // view when the menus are not built yet.
            freeStretchView.setVertical(vertical);
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean menuBean = menuBeans.get(0);
        if (menuBean == null) {
            return;
        }
        menuBean.iconId = this.vertical ? R.drawable.edit_tab_btn_direction2 : R.drawable.edit_tab_btn_direction;
        notifyMenuChanged();
    }

    /**
     * 更新手动保护按钮的图标和文字
     *
     * @param mode 手动保护的头部数量 0~3
     */
    public final void updateManualIcon(int mode) {
        this.manualMode = mode;
        // Any non-zero count also shows the protect-head hint, which hides itself after one
        // second.
        if (mode != 0) {
            showProtectHead();
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean menuBean = menuBeans.get(3);
        if (menuBean == null) {
            return;
        }
        // Values outside 0 to 3 change the stored mode but leave the menu icon and text as they
        // were.
        switch (mode) {
            case 0:
                menuBean.iconId = R.drawable.edit_tab_btn_manual;
                menuBean.name = getString(R.string.menu_free_stretch_manual);
                notifyMenuChanged();
                break;
            case 1:
                menuBean.iconId = R.drawable.edit_tab_btn_1head;
                menuBean.name = getString(R.string.menu_free_stretch_manual_one);
                notifyMenuChanged();
                break;
            case 2:
                menuBean.iconId = R.drawable.edit_tab_btn_2head;
                menuBean.name = getString(R.string.menu_free_stretch_manual_two);
                notifyMenuChanged();
                break;
            case 3:
                menuBean.iconId = R.drawable.edit_tab_btn_3head;
                menuBean.name = getString(R.string.menu_free_stretch_manual_three);
                notifyMenuChanged();
                break;
        }
    }

    public final void setCanTouch(boolean canTouch) {
        if (freeStretchView != null) {
            freeStretchView.setCanTouch(canTouch);
        }
    }

    public final void setControlVisible(boolean controlVisible) {
        if (freeStretchView != null) {
            freeStretchView.setVisibility(controlVisible ? View.VISIBLE : View.GONE);
        }
    }

    public final void resetEditorState() {
        if (imageEditor != null) {
            imageEditor.getStretchFilter().clear();
        }
    }

    public boolean onMenuItemClicked(int id, MenuBean menuBean, boolean isComplete) {
        if (menuBean != null) {
            // Clicks are matched by the menu's id rather than its position; the divider and
            // unknown ids are ignored, and the click is always reported as handled.
            switch (menuBean.id) {
                case MenuConst.MENU_FREE_STRETCH_DIRECTION:
                    handleDirectionClick();
                    break;
                case MenuConst.MENU_FREE_STRETCH_AUTO:
                    handleAutoClick();
                    break;
                case MenuConst.MENU_FREE_STRETCH_MANUAL:
                    handleManualClick();
                    break;
            }
        }
        return true;
    }

    /**
     * 有人脸但是人脸不在变形框内
     */
    public final boolean isAutoCircleShown() {
        if (freeStretchView == null) {
            return false;
        }
        // Despite the method's name, the result is true only when faces were detected for the
        // round but the view reports no circle inside the box.
        boolean controlVisible = freeStretchView.hasCircleInsideBox();
        boolean faceInBox = false;
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        if (faceData != null && faceData[0] > 0) {
            faceInBox = true;
        }
        return faceInBox && !controlVisible;
    }

    public final void handleDirectionClick() {
        noFaceDetected = false;
        // Order matters: the direction is flipped first, then commitCurrentInfo may start a new
        // item if the current one was already adjusted, and only then is the view state written to
        // the last item.
        setVerticalMode(!vertical);
        updateAutoMenuIcon();
        commitCurrentInfo(true);
        saveControlToInfo(getCurrentItemInfo(false));
        dismissHighlight();
        disableAutoIfNoFace();
    }

    public final void handleAutoClick() {
        if (freeStretchView == null) return;
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        boolean controlVisible = freeStretchView.hasCircleInsideBox();
        // If faces exist but none lies inside the box, the toggle is refused and a tip is shown.
        if (faceData != null && faceData[0] > 0 && !controlVisible) {// 有人脸但是人脸不在框内
            // 提示人脸不在调节框内 开关不生效
            updateAutoMenuIcon();
            activity.showTip(activity.getString(R.string.free_stretch_no_face_in_reshaping_area));
        } else {
            setAutoMode(!autoMode);
            // When the identify hint was showing it is only dismissed; otherwise the auto circles
            // flash briefly if auto mode is now on.
            if (!dismissHighlight()) {
                showAutoCircleIfNeeded();
            }
            // Runs after the toggle so that turning auto on without face data is undone at once;
            // showAutoCircleIfNeeded has already started detection in that case.
            disableAutoIfNoFace();
            RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
            saveControlToInfo(itemInfo);
        }
    }

    public final void handleManualClick() {
        noFaceDetected = false;
        dismissHighlight();
        disableAutoIfNoFace();
        if (freeStretchView == null) {
            return;
        }
        // Each click moves through the cycle 0 to 1 to 2 to 3 and back to 0; only the first circle
        // commits a new item first, so all three circles belong to the same item.
        switch (manualMode) {
            case 0:
                if (freeStretchView.addCircleCenter()) {
                    commitCurrentInfo(true);
                    updateManualIcon(1);
                    RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
                    saveControlToInfo(itemInfo);
                } else {
                    // Only adding the first circle shows a tip when there is no room; failures
                    // when adding the second or third circle leave the state unchanged silently.
                    activity.showTip(activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                break;
            case 1:
                if (freeStretchView.addCircleBefore()) {
                    updateManualIcon(2);
                    RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
                    saveControlToInfo(itemInfo);
                }
                break;
            case 2:
                if (freeStretchView.addCircleAfter()) {
                    updateManualIcon(3);
                    RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
                    saveControlToInfo(itemInfo);
                }
                break;
            case 3:
                // The fourth click removes all manual circles and resets the count without saving
                // to the item.
                freeStretchView.clearManualCircles(true);
                updateManualIcon(0);
                break;
        }
    }

    public final void disableAutoIfNoFace() {
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        if (faceData == null || faceData[0] <= 0) {// 1.检测不到人脸 2.检测到人脸数量为0
            setAutoMode(false);
        }
    }

    public final RectF computeDisplayRect(RoundFreeStretchInfo.ItemInfo itemInfo) {
        // Source width is taken from vertex entries 2 minus 0 and height from entries 5 minus 1,
        // truncated to whole pixels.
        float[] matrixRect = activity.getMatrixVertices(itemInfo.matrix.id);
        android.util.Size sourceSize = new android.util.Size(((int) (matrixRect[2] - matrixRect[0])), (int) (matrixRect[5] - matrixRect[1]));
        float[] outputSize = computeStretchSize(itemInfo, sourceSize);
        float outW = outputSize[0], outH = outputSize[1];
        // The margins outside the box keep their pixel size while the image grows, so the
        // normalized edges move outward; with source width 1000, output width 1250, left 0.2 and
        // right 0.8, l becomes 0.16 and r becomes 0.84.
        float l = itemInfo.left * sourceSize.getWidth() / outW;
        float r = 1f - (1f - itemInfo.right) * sourceSize.getWidth() / outW;
        float t = itemInfo.top * sourceSize.getHeight() / outH;
        float b = 1f - (1f - itemInfo.bottom) * sourceSize.getHeight() / outH;
        return new RectF(l, t, r, b);
    }

    public final void syncScaleProgress() {
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
        // With no item the bar returns to zero; the cast truncates, so a scale of 0.355 on a bar
        // of 100 shows 35.
        float scale = itemInfo != null ? itemInfo.scale : 0f;// 0是默认缩放
        int progress = (int) (scale * scaleSeekBar.getMax());
        scaleSeekBar.setProgress(progress);
    }

    // 计算拉伸后的尺寸
    public final float[] computeStretchSize(RoundFreeStretchInfo.ItemInfo itemInfo, android.util.Size sourceSize) {
        // Parameters are rebuilt on each call from the item's orientation flag, normalized box
        // edges and scale, and the shared calculator is overwritten, so the result depends only on
        // the item and source size passed in.
        StretchParams stretchParams = new StretchParams();
        stretchParams.horizontal = itemInfo.isVertical;
        stretchParams.startX = itemInfo.left;
        stretchParams.endX = itemInfo.right;
        stretchParams.startY = itemInfo.top;
        stretchParams.endY = itemInfo.bottom;
        stretchCalculator.setParams(stretchParams);
        stretchCalculator.setScale(itemInfo.scale);
        stretchCalculator.setInputSize(sourceSize.getWidth(), sourceSize.getHeight());
        stretchCalculator.updateOutputSize();
        android.util.Size size = stretchCalculator.getOutputSize();
        return new float[]{size.getWidth(), size.getHeight()};
    }

    public final FreeStretchControlView.ControlListener controlListener = new FreeStretchControlView.ControlListener() {
        @Override
        public void onStart() {
            // A drag on the box first commits, so that moving a box that was already adjusted
            // starts a new item rather than changing the old one.
            activity.setAdjusting(true);
            commitCurrentInfo(true);
        }

        @Override
        public void onEnd() {
            activity.setAdjusting(false);
            // On release the new box, circles and protect regions are saved to the last item and
            // the auto icon is refreshed for whether a face is still inside the box.
            commitCurrentInfo(true);
            RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
            saveControlToInfo(itemInfo);
            updateAutoMenuIcon();
        }

        @Override
        public void onChange() {

        }
    };

    /**
     * Routes menu selections to onMenuItemClicked.
     */
    public SelectableAdapter.SelectionListener<MenuBean> menuListener = this::onMenuItemClicked;

    public final void commitCurrentInfo(boolean checkAdjust) {
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
        // 没有变形框或当前变形框已调整时 新建一个变形框
        if (itemInfo == null || (checkAdjust && itemInfo.adjusted())) {
            // Protect regions are rebuilt before the item is created, because createItemInfo saves
            // the cached regions into it.
            refreshProtectRegions();
            createItemInfo();
            syncScaleProgress();
        }
    }

    public final void refreshProtectRegions() {
        if (imageEditor == null) {
            return;
        }
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        android.util.Size glSize = imageEditor.getRenderSize();
        // The cache is built from the round's face data and the render size; null face data is
        // passed through as it is.
        protectRegionCache.build(faceData, glSize.getWidth(), glSize.getHeight());
    }

    public final RoundFreeStretchInfo.ItemInfo createItemInfo() {
        // Passing true lets getCurrentRound create the round when none exists yet.
        EditRound<RoundFreeStretchInfo> editRound = getCurrentRound(true);
        RoundFreeStretchInfo.ItemInfo itemInfo = new RoundFreeStretchInfo.ItemInfo(editRound.id);
        // The item is filled from the current view state before it is added, so the new last item
        // starts with the box as drawn.
        saveControlToInfo(itemInfo);
        editRound.editInfo.addItemInfo(itemInfo);
        return itemInfo;
    }

    /**
     * 将Panel状态保存到ItemInfo（形状/手动/保护）
     */
    public final void saveControlToInfo(RoundFreeStretchInfo.ItemInfo itemInfo) {
        if (itemInfo == null || freeStretchView == null) return;
        itemInfo.isVertical = vertical;
        RectF line = freeStretchView.getLineNormalizeRectF(); // 变形框
        itemInfo.left = line.left;
        itemInfo.right = line.right;
        itemInfo.top = line.top;
        itemInfo.bottom = line.bottom;
        itemInfo.updateManualCircles(freeStretchView.getManualCenters(), freeStretchView.getManualRadiis());
        saveShowRectToInfo(itemInfo);
        // 将自动保护区域保存到ItemInfo
        if (autoMode) {
            // The cache lists are copied before filtering, so the cache keeps all faces while the
            // item keeps only the indices the view reports as auto faces.
            List<Integer> autoIndices = freeStretchView.getAutoFaceIndexs();
            ArrayList widthList = new ArrayList<>(protectRegionCache.getWidths());
            ArrayList pointList = new ArrayList<>(protectRegionCache.getPoints());
            ArrayList outlineList = new ArrayList<>(protectRegionCache.getOutlines());
            retainIndices(widthList, autoIndices);
            retainIndices(pointList, autoIndices);
            retainIndices(outlineList, autoIndices);
            itemInfo.updateAutoProtect(widthList, pointList, outlineList);
        } else {
            itemInfo.clearAutoProtect();
        }
    }

    public final void retainIndices(List<?> targetList, List<Integer> retainedIndices) {
        // Removing from the end keeps the indices still to be checked valid; with three entries
        // and retained indices 0 and 2, only index 1 is removed.
        for (int i = targetList.size() - 1; i >= 0; i--) { // 必须逆序删除
            if (!retainedIndices.contains(i)) {
                targetList.remove(i);
            }
        }
    }

    public final void saveShowRectToInfo(RoundFreeStretchInfo.ItemInfo itemInfo) {
        if (itemInfo == null || freeStretchView == null) return;
        // Stores the normalized box size and the line rectangle; syncControlFromInfo reads these
        // fields back to redraw the box after undo or redo.
        float[] wh = freeStretchView.getNormalizeSize();
        itemInfo.adjustWidth = wh[0];
        itemInfo.adjustHeight = wh[1];
        RectF rectF = freeStretchView.getLineNormalizeRectF();
        itemInfo.showLeft = rectF.left;
        itemInfo.showRight = rectF.right;
        itemInfo.showTop = rectF.top;
        itemInfo.showBottom = rectF.bottom;
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int step, boolean isFromUser) {
            if (!isFromUser) {
                return;
            }
            if (TapGuard.skipFrame()) return;
            // Inverse of syncScaleProgress: step 35 of max 100 gives scale 0.35. Changes made in
            // code and changes TapGuard.skipFrame rejects are dropped.
            float scale = step / (float) seekBar.getMax();
            // Each accepted change rescales the current item and its matrix right away, so the
            // preview follows the thumb.
            applyScale(scale);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            // Box touches are disabled, box lines hidden and manual circles cleared for the whole
            // drag.
            setCanTouch(false);
            // Without the adjust check, the scale goes to the current item and a new item is made
            // only if none exists.
            commitCurrentInfo(false);
            if (freeStretchView != null) {
                freeStretchView.setShowLine(false);
                freeStretchView.setShowManualCircle(false);
                freeStretchView.clearManualCircles(false);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            setCanTouch(true);
            imageEditor.pauseRender();
            // The final progress is applied again so the stored scale matches the bar even when
            // the last frame was skipped.
            applyScale(seekBar.getProgress() / (float) seekBar.getMax());
            updateManualIcon(0);
            if (freeStretchView != null) {
                freeStretchView.setShowLine(true);
                freeStretchView.setShowManualCircle(true);
            }
            RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
            if (itemInfo != null) {
                saveShowRectToInfo(itemInfo);
                // A step is pushed only when an item exists, so releasing the bar with no box
                // leaves the history unchanged.
                pushStretchStep();
            }
            detectDefault();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            // Bubble text formatting is passed to BubbleTextFormatter together with this listener.
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public final void applyScale(float scale) {
        if (imageEditor == null) return;
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
        if (itemInfo != null) {
            // The scale is stored on the item before the matrix is rebuilt, since
            // applyScaleToMatrix reads it back from the item.
            itemInfo.scale = scale;
            applyScaleToMatrix();
            requestRender();
        }
    }

    public final void applyScaleToMatrix() {
        if (imageEditor == null || freeStretchView == null) return;
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
        if (itemInfo == null) return;
        // If the pool has no matrix under the item's id, the item's own matrix is registered and
        // used.
        EditMatrix editMatrix = MatrixPool.getInstance().getMatrixById(itemInfo.id);
        if (editMatrix == null) {
            editMatrix = itemInfo.matrix;
            MatrixPool.getInstance().addMatrix(itemInfo.matrix);
        }
        float[] scale = computeMatrixScale(itemInfo);
        float px = getContainer().getWidth() * 0.5f;//画面的宽
        float py = getContainer().getHeight() * 0.5f;//画面的高
        // Scaling is about the container centre, so the picture grows or shrinks evenly around the
        // middle of the view.
        editMatrix.matrix.setScale(scale[0], scale[1], px, py);
        requestRender();
        if (freeStretchView != null) {
            RectF displayRect = computeDisplayRect(itemInfo);
            // The box is resized to the scaled target size from entries 2 and 3 and placed at the
            // normalized display rectangle.
            freeStretchView.setBoxBySize((int) scale[2], (int) scale[3], displayRect);
        }
    }

    public final float[] computeMatrixScale(RoundFreeStretchInfo.ItemInfo itemInfo) {
        android.util.Size glSize = imageEditor.getSurfaceSize();
        float[] matrixRect = activity.getMatrixVertices(itemInfo.matrix.id);
        android.util.Size sourceSize = new android.util.Size(((int) (matrixRect[2] - matrixRect[0])), (int) (matrixRect[5] - matrixRect[1]));
        float[] outputSize = computeStretchSize(itemInfo, sourceSize);
        float outW = outputSize[0], outH = outputSize[1];
        float sourceAspect = sourceSize.getWidth() / (float) sourceSize.getHeight();
        // Both rectangles are fitted into the same surface, one for the original aspect and one
        // for the stretched aspect, and their ratio is the matrix scale; if the base rect is 1080
        // by 1440 and the target 1080 by 1080, scaleX is 1.0 and scaleY is 0.75.
        Rect baseRect = GeometryUtil.fitToAspectRect(glSize.getWidth(), glSize.getHeight(), sourceAspect);
        Rect dstRect = GeometryUtil.fitToAspectRect(glSize.getWidth(), glSize.getHeight(), outW / outH);
        float scaleX = dstRect.width() / (float) baseRect.width();
        float scaleY = dstRect.height() / (float) baseRect.height();
        // Returns scale x, scale y, then the target width and height in surface pixels.
        return new float[]{scaleX, scaleY, dstRect.width(), dstRect.height()};
    }

    public final void setAutoMode(boolean open) {
        // Sets the flag, then the menu icon, then the view's auto state.
        autoMode = open;
        updateAutoIcon();
        if (freeStretchView != null) {
            freeStretchView.setAutoOn(open);
        }
    }

    public final void updateAutoMenuIcon() {
        MenuBean autoMenu = getAutoMenu();
        if (autoMenu == null) {
            return;
        }
        // The off icon variant is used when faces exist but none is inside the box, whatever
        // autoMode holds.
        if (isAutoCircleShown()) {//有人脸但是人脸不在控制区内
            autoMenu.iconId = R.drawable.edit_tab_btn_auto_off_n;
            notifyMenuChanged();
        } else {
            updateAutoIcon();
        }
    }

    public final void updateAutoIcon() {
        MenuBean menuBean = getAutoMenu();
        if (menuBean == null) {
            return;
        }
        // No icon change is made before the overlay view exists.
        if (freeStretchView == null) {
            return;
        }
        if (autoMode) {
            menuBean.iconId = R.drawable.edit_tab_btn_auto_on;
        } else {
            menuBean.iconId = R.drawable.edit_tab_btn_auto_off;
        }
        notifyMenuChanged();
    }

    public final void updateAutoCircleRects() {
        if (freeStretchView != null) {
            float[] faceResult = DetectData.faceData.get(getCurrentRoundId());
            // Face bounds are parsed from the round's face data and handed to the view as the auto
            // circle rectangles.
            RectF[] faceRects = FaceRectUtils.parseFaceBounds(faceResult);
            freeStretchView.setAutoCircleRectFs(faceRects);
        }
    }

    public final void showAutoCircleIfNeeded() {
        noFaceDetected = false;
        // With auto on but no face data, detection is started and noFaceDetected is set, so the
        // next detection result can show the identify hint.
        if (autoMode) {//模式打开并且有人脸 才展示
            float[] faceData = DetectData.faceData.get(getCurrentRoundId());
            if (faceData == null || faceData[0] <= 0) {
                noFaceDetected = true;
                detectDefault();
            } else if (freeStretchView != null) {
                freeStretchView.setShowAutoCircle(true);
                // The auto circles stay visible for 300 milliseconds, then hideAutoCircle hides
                // them.
                ThreadUtils.runDelayed(() -> hideAutoCircle(), 300L);
            }
        }

    }

    private void hideAutoCircle() {
        freeStretchView.setShowAutoCircle(false);
    }

    public final void showProtectHead() {
        if (protectHeadView == null) {
            // The hint view is inflated once and pinned to the top centre of the container with a
            // 10 dp margin; later calls only show it again.
            protectHeadView = LayoutInflater.from(activity).inflate(R.layout.view_protect_head, container, false);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topMargin = ScreenUtils.dpToPx(10.0F);
            container.addView(protectHeadView, layoutParams);
        }
        protectHeadView.setVisibility(View.VISIBLE);
        final int token = ++protectHeadToken;
        // With two shows 400 ms apart, the first delayed hide sees token 1 against 2 and does
        // nothing; only the second hide, at about 1400 ms, takes effect.
        container.postDelayed(() -> hideProtectHead(token), 1000L);
    }

    // 只隐藏最近一次显示的提示
    private void hideProtectHead(int token) {
        // The hint stays as it is once the activity is no longer valid.
        if (isActivityInvalid()) return;
        if (token == protectHeadToken) {
            protectHeadView.setVisibility(View.INVISIBLE);
        }
    }

    public final void restoreFromStep(FuncStep<RoundFreeStretchInfo> step) {
        // A missing step or a step with no round means the round did not exist at that point, so
        // the current round and its matrices are removed.
        if (step == null || step.round == null) {
            deleteRound();
        } else {
            EditRound<RoundFreeStretchInfo> roundInfo = getCurrentRound(false);// 获取当前round
            if (roundInfo == null) {
                addRoundToPool(step.round);
            } else if (roundInfo.id == step.round.id) {
                replaceRound(step.round);
            }
        }
        requestRender();
    }

    public final void addRoundToPool(EditRound<RoundFreeStretchInfo> round) {
        // A copy goes into the pool so the step keeps its own round for later undo and redo.
        EditRound<RoundFreeStretchInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addFreeStretchRound(roundCopy);
        if (canUndo()) {
            editRound = roundCopy;
        }
        if (roundCopy != null && roundCopy.editInfo != null) {
            List<EditMatrix> matrices = roundCopy.editInfo.getItemInfoMatrices();
            // Matrices of all items in the restored round are put back into the pool so rendering
            // finds them by id.
            MatrixPool.getInstance().addMatrices(matrices);
        }
    }

    public final void replaceRound(EditRound<RoundFreeStretchInfo> round) {
        EditRound<RoundFreeStretchInfo> roundCopy = RoundPool.getInstance().findFreeStretchRound(round.id);
        // Matrices of the pooled round are swapped for those of the step, then its item list is
        // updated from the step, so the pooled round object stays the same one.
        MatrixPool.getInstance().removeMatrices(roundCopy.editInfo.getItemInfoMatrices());
        MatrixPool.getInstance().addMatrices(round.editInfo.getItemInfoMatrices());
        roundCopy.editInfo.updateItemInfos(round.editInfo.itemInfos);
    }

    @Override
    public boolean shouldSkipIdentify() {
        // When a round with edit info already exists, the identify flow is skipped by pressing the
        // activity's confirm button.
        if (getCurrentRoundInfo(false) != null) {
            activity.confirmButton.callOnClick();
            return true;
        }
        return super.shouldSkipIdentify();
    }

    public final void syncControlFromInfo() {
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo(false);
        // The box is restored from the last item only when canUndo() is true; otherwise it goes
        // back to its initial layout.
        if (itemInfo != null && canUndo()) {
            RectF showRegion = new RectF(itemInfo.showLeft, itemInfo.showTop, itemInfo.showRight, itemInfo.showBottom);
            if (freeStretchView != null) {
                setVerticalMode(itemInfo.isVertical);
                freeStretchView.setNormalizedBox(itemInfo.adjustWidth, itemInfo.adjustHeight, showRegion);
            }
        } else {
            if (freeStretchView != null) {
                freeStretchView.resetToInitialBox();
            }
        }
    }

    public final void restoreAfterUndo(RoundStep<RoundFreeStretchInfo> toUndoStep, RoundStep<RoundFreeStretchInfo> newStep) {
        // A round image in the new step restarts identification on that file; without one the
        // editor refreshes and returns to the original render size.
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.refreshInternal(false);
            imageEditor.fitOriginalRenderSize();
        }
        // A null step to undo clears every free-stretch round; otherwise only that step's round is
        // removed and the render size is refitted on the editor thread.
        if (toUndoStep == null) {
            RoundPool.getInstance().clearFreeStretchRound();
        } else {
            if (toUndoStep.round != null) {
                RoundPool.getInstance().deleteFreeStretchRound(toUndoStep.round.id);
            }
            imageEditor.postToThread(() -> applyFreeStretchRound());
        }
    }

    public final void restoreRoundStep(RoundStep<RoundFreeStretchInfo> roundStep) {
        if (roundStep == null) return;
        if (roundStep.round != null) {
            // A copy of the step's round is added so the step stays unchanged by later edits.
            RoundPool.getInstance().addFreeStretchRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            startIdentify(roundStep.roundImage.path);
        }
        // The render size is refitted on the editor thread after the round has been added.
        imageEditor.postToThread(() -> applyStretchRegionAndRefresh());
    }

    public final void deleteRound() {
        RoundFreeStretchInfo roundInfo = RoundPool.getInstance().getRoundFreeStretchInfo(getEditId());
        if (roundInfo != null) {
            // Matrices are removed by the ids of the round's items before the round itself is
            // deleted.
            List<Integer> ids = roundInfo.getItemInfoIds();
            MatrixPool.getInstance().removeMatrixByIds(ids);
        }
        RoundPool.getInstance().deleteFreeStretchRound(getEditId());
        clearCurrentRound();
    }

    public final RoundFreeStretchInfo getCurrentRoundInfo(boolean needCreate) {
        EditRound<RoundFreeStretchInfo> editRound = getCurrentRound(needCreate);
        if (editRound == null) {
            return null;
        }
        RoundFreeStretchInfo roundInfo = editRound.editInfo;
        // A new edit info is created only when the round exists without one and creation is
        // requested.
        if (roundInfo == null && needCreate) {
            roundInfo = createRoundInfo();
        }
        return roundInfo;
    }

    public final RoundFreeStretchInfo createRoundInfo() {
        EditRound<RoundFreeStretchInfo> editRound = getCurrentRound(true);
        RoundFreeStretchInfo roundInfo = getCurrentRoundInfo(false);
        // An existing edit info is replaced by a copy; otherwise a new one with the round's id is
        // made.
        if (roundInfo != null) {
            roundInfo = roundInfo.instanceCopy();
        } else {
            roundInfo = new RoundFreeStretchInfo(editRound.id);
        }
        editRound.editInfo = roundInfo;
        return roundInfo;
    }

    // 获取当前round中最后一个变形框
    public final RoundFreeStretchInfo.ItemInfo getCurrentItemInfo(boolean needCreate) {
        EditRound<RoundFreeStretchInfo> editRound = getCurrentRound(needCreate);
        if (editRound == null) {
            return null;
        }
        // Returns the last item, so edits always go to the most recently created box.
        RoundFreeStretchInfo.ItemInfo itemInfo = editRound.editInfo.findLastItemInfo();
        if (itemInfo == null && needCreate) {
            itemInfo = createItemInfo();
        }
        return itemInfo;
    }

    public final void notifyMenuChanged() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public final void syncEditorState() {
        // Points the stretch filter at the current edit id without waiting.
        imageEditor.getStretchFilter().setRoundIndexAsync(getEditId());
    }

    public final void refreshUi() {
        // Refreshes the paid-feature state from the stored items and redraws the menu.
        updateUndoState(false);
    }

    public final void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    // 无人脸时显示识别提示并隐藏控制框
    public final void cleanupNoFace() {
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        // Returns early when faces were found, so the hint is shown only for the no-face case.
        if (faceData != null && faceData[0] > 0) {
            return;
        }
        dismissHighlight();
        createDefaultIdentifyView();
        setControlVisible(false);
    }

    public final void removeRoundMatrices(boolean applyRegion) {
        // All matrices belonging to the current edit id are removed from the pool.
        MatrixPool.getInstance().removeMatricesByRound(getEditId());
        if (!applyRegion) {
            return;
        }
        if (imageEditor == null) {
            return;
        }
        // Refits the render size on the editor thread, since it reads the filter's face region.
        imageEditor.postToThread(() -> applyStretchRegion());
    }

    private void applyFreeStretchRound() {
        if (isActivityInvalid()) return;
        int[] faceRegion = imageEditor.getStretchFilter().getFaceRegion();
        // The render size is the face region's width and height; a region of 100, 50, 1100, 1550
        // gives 1000 by 1500.
        imageEditor.fitRenderSize(faceRegion[2] - faceRegion[0], faceRegion[3] - faceRegion[1]);
        requestRender();
    }

    private void applyStretchRegion() {
        // Same fit as applyFreeStretchRound but with no activity check and no render request.
        int[] faceRegion = imageEditor.getStretchFilter().getFaceRegion();
        imageEditor.fitRenderSize(faceRegion[2] - faceRegion[0], faceRegion[3] - faceRegion[1]);
    }

    private void applyStretchRegionAndRefresh() {
        // Returns without changing anything once the activity is no longer valid.
        if (isActivityInvalid()) return;
        int[] faceRegion = imageEditor.getStretchFilter().getFaceRegion();
        imageEditor.fitRenderSize(faceRegion[2] - faceRegion[0], faceRegion[3] - faceRegion[1]);
        requestRender();
    }

    @Override
    public void onAfterSave() {
        // The save event is reported only while the panel is visible and only if at least one
        // stored item is adjusted.
        if (!isViewVisible()) return;
        List<EditRound<RoundFreeStretchInfo>> roundInfoList = RoundPool.getInstance().getFreeStretchEditRoundList();
        boolean isAdjust = false;
        for (EditRound<RoundFreeStretchInfo> editRoundRoundInfo : roundInfoList) {
            RoundFreeStretchInfo editInfo = editRoundRoundInfo.editInfo;
            for (RoundFreeStretchInfo.ItemInfo itemInfo : editInfo.itemInfos) {
                if (itemInfo.adjusted()) {
                    isAdjust = true;
                }
            }
        }
        if (isAdjust) {
            EventReporter.reportFreeStretchSave();
        }
    }

    public final boolean dismissHighlight() {
        // The box overlay is made visible even when no identify hint is present; the return value
        // tells whether a hint was removed.
        setControlVisible(true);
        if (identifyView != null) {
            identifyView.dismiss();
            identifyView = null;
            return true;
        }
        return false;
    }

    public final boolean hasAdjustedItems() {
        // Scans every free-stretch round in the pool and stops at the first adjusted item.
        List<EditRound<RoundFreeStretchInfo>> roundInfoList = RoundPool.getInstance().getFreeStretchEditRoundList();
        for (EditRound<RoundFreeStretchInfo> editRoundRoundInfo : roundInfoList) {
            RoundFreeStretchInfo editInfo = editRoundRoundInfo.editInfo;
            for (RoundFreeStretchInfo.ItemInfo itemInfo : editInfo.itemInfos) {
                if (itemInfo.adjusted()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void updateUndoState(boolean resetEdit) {
        boolean hasAdjust = hasAdjustedItems();
        // hasAdjustment is true only when an adjusted item exists and the feature is not open; it
        // is passed to the activity with the panel's fixed feature code.
        if (hasAdjust && !VipManager.getInstance().isFeatureOpen()) {
            hasAdjustment = true;
        } else {
            hasAdjustment = false;
        }
        activity.updateProState(39, hasAdjustment);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public IdentifyControlView createDefaultIdentifyView() {
        activity.hideTip();
        identifyView = super.createDefaultIdentifyView();
        if (identifyView == null) {
            return null;
        }
        int[] recyclerLocation = new int[2];
        recyclerView.getLocationOnScreen(recyclerLocation);
        // The hint's bottom margin is the distance from the menu's top edge to the bottom of the
        // window plus 40 dp; with a window height of 2000 and the menu at 1700, that is 300 pixels
        // plus 40 dp.
        identifyView.setIdentifyBottomMargin(activity.getWindow().getDecorView().getHeight() - recyclerLocation[1] + ScreenUtils.dpToPx(40.0F));
        // The highlight frames the menu list at its screen position with 50 dp corners, drawn onto
        // the identify view.
        new HighlightView.HighlightBuilder().rect(new RectF(recyclerLocation[0], recyclerLocation[1], recyclerLocation[0] + recyclerView.getWidth(), recyclerLocation[1] + recyclerView.getHeight())).cornerRadius(ScreenUtils.dpToPx(50.0F)).addTo(identifyView).invalidate();
        return identifyView;
    }
}
