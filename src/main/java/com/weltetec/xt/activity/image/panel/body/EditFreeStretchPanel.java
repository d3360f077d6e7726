/*
 * Drives the free-stretch editing panel. A seek bar sets a 0–1 stretch degree on the last ItemInfo
 * of the current round, and a control view supplies the stretch band, its direction and the manual
 * protect circles, while detected face data feeds automatic protection. Each gesture or menu
 * action copies the control view's geometry into that item, then applyItemMatrix runs
 * FreeStretchCalculator and fitCenter to get x/y scale factors and writes them into the item's
 * EditMatrix. Rounds live in RoundPool and matrices in MatrixPool. Copies of rounds are pushed as
 * FuncSteps for undo/redo inside the panel; RoundSteps are handled when the panel is not the top
 * step.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.c0.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.d0.m.c0.FreeStretchCalculator;
import com.weltetec.xt.d0.m.c0.ProtectTracker;
import app.edit.freestretch.StretchParams;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import com.weltetec.xt.g0.MathUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.RoundFreeStretchInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import app.ui.adapter.MenuAdapter3;
import com.weltetec.xt.r.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.FreeStretchControlView;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditFreeStretchPanel extends BaseEditPanel<RoundFreeStretchInfo> {

    // region---传入数据-----------------
    @BindView(R.id.cl_root)
    ConstraintLayout clRoot;
    /**
     * Horizontal menu list filled by buildMenus; its on-screen position also places and highlights
     * the identify overlay in createIdentifyView.
     */
    @BindView(R.id.rv_menus)
    SmartRecyclerView rvMenus;
    /**
     * The seek bar's max maps to a stretch degree of 1.0, so progress/max is the degree: 30 of 100
     * gives 0.3.
     */
    @BindView(R.id.seek_bar)
    AdjustBubbleSeekBar seekBar;
    // endregion----------------------

    // region---页面状态-----------------
    private List<MenuBean> menuBeans = new ArrayList<>(4);
    /**
     * Recomputed by updateRedoFlag: true only when some item in any free-stretch round is adjusted
     * and the user is not pro; returned by hasAdjustment().
     */
    private boolean hasAdjustment;

    private boolean autoOn = true;//是否开启自动识别脸部
    private boolean verticalMode;//是否编辑竖方向
    /**
     * onManualClick moves this through 0→1→2→3→0, and setManualMode swaps the manual menu icon and
     * label to match.
     */
    private int manualMode = 0;//手动保护数量，0-3

    /**
     * Set true only by flashAutoCircle, when auto is on but there is no face data. While set,
     * onRoundChanged calls restoreNoFaceState instead of resetAutoIfNoFace. Cleared by direction
     * and manual clicks, by onEnter and by the next flash.
     */
    private boolean autoCircleFlag;//当没有脸可以识别的时候，是否应该显示预览圈
    // endregion----------------------

    // region---视图-----------------
    View protectHeadView;
    /**
     * Non-null while the identify overlay is on screen; hideIdentifyView dismisses it, nulls it
     * and reports whether one was showing.
     */
    private IdentifyControlView identifyView;
    /**
     * Created once by ensureControlView and added to the panel root; most helpers do nothing when
     * it is still null.
     */
    private FreeStretchControlView stretchControlView;
    private MenuAdapter4 menuAdapter;
    // endregion------------------

    // region---逻辑数据工具-----------------
    private int protectHeadToken;
    /**
     * One calculator is reused across every computeWarpSize call, which sets all of its inputs
     * again before each calculate.
     */
    private final FreeStretchCalculator freeStretchCalculator = new FreeStretchCalculator();
    /**
     * Refreshed from face data and preview size by refreshProtectMasks; its three mask lists
     * become an item's auto protection in syncItemFromView.
     */
    private final ProtectTracker protectTracker = new ProtectTracker();
    // endregion------------------

    // region---监听器-----------------
    private final FreeStretchControlView.FreeStretchControlListener controlListener = new FreeStretchControlView.FreeStretchControlListener() {
        @Override
        public void onAdjustStart() {
            // Locks the activity's touches for the drag. commitItemIfAdjusted(true) starts a new
            // ItemInfo when there is none or the last one is already adjusted, so the drag edits a
            // fresh item and leaves the committed one unchanged.
            activity.setTouchLocked(true);
            commitItemIfAdjusted(true);
        }

        @Override
        public void onAdjusting() {

        }

        @Override
        public void onAdjustEnd() {
            activity.setTouchLocked(false);
            // Runs the same commit check again once the drag ends, before the view state is
            // written into the last item.
            commitItemIfAdjusted(true);
            RoundFreeStretchInfo.ItemInfo lastItemInfo = getLastItemInfo(false);
            // Copies the band, direction, circles and auto protection from the view into the last
            // item. The auto icon is then refreshed, because the band may now cover or miss a
            // detected face.
            syncItemFromView(lastItemInfo);
            updateAutoIcon();
        }
    };
    private AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the scale; progress set by syncSeekBarProgress is expected to
            // arrive with fromUser false and is ignored here.
            if (fromUser) {
                // Throttled moves are dropped; onStopTrackingTouch reapplies the final progress,
                // so the value left on the bar still lands in the item.
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                float scale = progress / (float) seekBar.getMax();
                applyScale(scale);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setTouchLocked(true);
            setStretchTouchable(false);
            // With false, a new item is created only when the round has none, so every tick of
            // this drag scales one item.
            commitItemIfAdjusted(false);
            if (stretchControlView != null) {
                // Hides the band line and manual circles and clears the circles while the bar is
                // being dragged.
                stretchControlView.setShowLine(false);
                stretchControlView.setShowManualCircle(false);
                stretchControlView.resetManualCircles(false);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setTouchLocked(false);
            setStretchTouchable(true);
            // Ends the live adjust, then applies the final bar value and drops back to manual mode
            // 0.
            imageEditor.finishAdjust();
            float scale = seekBar.getProgress() / (float) seekBar.getMax();
            applyScale(scale);
            setManualMode(0);
            if (stretchControlView != null) {
                stretchControlView.setShowLine(true);
                stretchControlView.setShowManualCircle(true);
            }
            // Stores the view's band as the item's show rect, then pushes a FuncStep snapshot so
            // undo can return to this state. Nothing is pushed when there is no item.
            RoundFreeStretchInfo.ItemInfo lastItemInfo = getLastItemInfo(false);
            if (lastItemInfo != null) {
                syncShowRect(lastItemInfo);
                pushFaceStep();
            }
            refreshView();
        }

        @Override
        public String getBubbleText(AdjustBubbleSeekBar seekBar, float progress) {
            // Bubble text comes from the shared formatter for the current progress.
            return BubbleTextFormatter.format(this, seekBar, progress);
        }
    };
    // 菜单项点击：方向、自动、手动
    private MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (pos, bean, isSelected) -> {
        // Ids 3000, 3001 and 3002 match the direction, auto and manual beans from buildMenus; the
        // divider and null beans do nothing. Every path returns true.
        if (bean != null) {
            switch (bean.id) {
                case 3000:
                    onDirectionClick();
                    break;
                case 3001:
                    onAutoClick();
                    break;
                case 3002:
                    onManualClick();
                    break;
            }
        }
        return true;
    };
    // endregion----------------------

    public EditFreeStretchPanel(ImageEditActivity activity) {
        // Passes FACE as the detection type to the base panel.
        super(activity, DetectData.DetectType.FACE);
    }

    /**
     * True only when the control view exists, the face entry for this panel key exists with a
     * first value above 0, and isFaceInArea() returns false. updateAutoIcon uses this to pick the
     * off_n icon.
     */
    private boolean hasAutoFace() {
        if (stretchControlView == null) {
            return false;
        }
        // The flag is negated as it stands: a false isFaceInArea() is what lets the result be
        // true.
        boolean noFace = stretchControlView.isFaceInArea();
        float[] panelDatas = DetectData.faceData.get(getPanelKey());
        boolean res = panelDatas != null && panelDatas[0] > 0 && !noFace;
        return res;
    }

    private void refreshMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void onAutoClick() {
        if (stretchControlView == null) {
            return;
        }
        float[] panelDatas = DetectData.faceData.get(getPanelKey());
        boolean noFace = stretchControlView.isFaceInArea();
        // Toggles auto when there is no face data, the first value is 0 or less, or isFaceInArea()
        // is true. Otherwise the state is kept, the icon refreshed and the no-face-in-area tip
        // shown.
        if (panelDatas == null || (panelDatas[0] <= 0 || noFace)) {
            setAutoState(!autoOn);
            // If an identify overlay was showing, dismissing it is the only feedback; otherwise
            // the auto circles flash.
            if (!hideIdentifyView()) {
                flashAutoCircle();
            }
            // With no face data this forces auto back off. Example: auto off and no faces; the
            // toggle turns it on, flashAutoCircle sets autoCircleFlag and redraws, then this sets
            // auto off again, leaving the flag true.
            resetAutoIfNoFace();
            syncItemFromView(getLastItemInfo(false));
        } else {
            updateAutoIcon();
            activity.showTip(true, activity.getString(R.string.free_stretch_no_face_in_reshaping_area));
        }
    }

    private void reportAutoOff() {
        EventReporter.report("stretch_auto_off", "3.8.0");
    }

    /**
     * Flips the stretch direction. setVertical runs before the commit, so a new item created for
     * an adjusted one takes the new direction; the adjusted item keeps its old direction, because
     * only the last item is synced.
     */
    private void onDirectionClick() {
        autoCircleFlag = false;
        setVertical(!verticalMode);
        updateAutoIcon();

        commitItemIfAdjusted(true);
        syncItemFromView(getLastItemInfo(false));
        hideIdentifyView();
        resetAutoIfNoFace();
        EventReporter.report("stretch_direction_clicktimes", "3.8.0");
    }

    /**
     * Reports the event for manualMode as it stands after onManualClick has run its own case; when
     * adding a circle failed, the mode is unchanged and so is the event.
     */
    private void reportManualMode() {
        switch (manualMode) {
            case 0:
                EventReporter.report("stretch_manual_none", "3.8.0");
                break;
            case 1:
                EventReporter.report("stretch_manual_1", "3.8.0");
                break;
            case 2:
                EventReporter.report("stretch_manual_2", "3.8.0");
                break;
            case 3:
                EventReporter.report("stretch_manual_3", "3.8.0");
                break;
        }
    }

    /**
     * Steps through the manual protect circles. The overlay is hidden and auto state checked
     * before the null check, so these run even without a control view.
     */
    private void onManualClick() {
        autoCircleFlag = false;
        hideIdentifyView();
        resetAutoIfNoFace();

        if (stretchControlView == null) {
            return;
        }
        switch (manualMode) {
            case 0:
                // Only the first circle commits the current item first. If the view has no room, a
                // tip is shown and the mode stays 0.
                if (stretchControlView.addFirstManualCircle()) {
                    commitItemIfAdjusted(true);
                    setManualMode(1);
                    syncItemFromView(getLastItemInfo(false));
                } else {
                    activity.showTip(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                EventReporter.report("stretch_manual_1", "3.8.0");
                break;
            case 1:
                // For the second and third circles a failed add leaves the mode unchanged and
                // shows no tip.
                if (stretchControlView.addSecondManualCircle()) {
                    setManualMode(2);
                    syncItemFromView(getLastItemInfo(false));
                }
                EventReporter.report("stretch_manual_2", "3.8.0");
                break;
            case 2:
                if (stretchControlView.addThirdManualCircle()) {
                    setManualMode(3);
                    syncItemFromView(getLastItemInfo(false));
                }
                EventReporter.report("stretch_manual_3", "3.8.0");
                break;
            case 3:
                // The fourth click clears every circle and returns to mode 0 without syncing the
                // item.
                stretchControlView.resetManualCircles(true);
                setManualMode(0);
                EventReporter.report("stretch_manual_none", "3.8.0");
                break;
        }
        reportManualMode();
    }

    private void pushFaceStep() {
        // A copy is pushed, so later edits to the live round do not change this step. A missing
        // round is pushed as null, which applyUndoStep treats as removing the round. Type 37
        // matches getEditType.
        EditRound<RoundFreeStretchInfo> round = RoundPool.getInstance().findFreeStretchRound(getRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundFreeStretchInfo> step = new FuncStep<>(37, round, EditStatus.selectedFace);
        projectorLayoutManager.push(step);

        updateUndoNav();
        updateRedoFlag(false);
    }

    private void saveRound(EditRound<RoundFreeStretchInfo> round) {
        // Adds a copy to the pool, which becomes currentRound only when this panel is the top
        // step; the copy's item matrices are registered in MatrixPool.
        round = round.instanceCopy();
        RoundPool.getInstance().addFreeStretchRound(round);
        if (isTopStep()) {
            currentRound = round;
        }
        if (round != null && round.editInfo != null) {
            RoundFreeStretchInfo roundInfo = round.editInfo;
            List<EditMatrix> matrices = roundInfo.getItemInfoMatrices();
            MatrixPool.getInstance().addMatrices(matrices);
        }
    }

    private void applyUndoStep(FuncStep<RoundFreeStretchInfo> funcStep) {
        if (funcStep != null && funcStep.round != null) {
            // Has four outcomes. With no current round, a copy of the step's round is saved. With
            // the same id, item infos and matrices are swapped in place. With a different id, only
            // the canvas is redrawn. A null step or round removes the current round and its
            // matrices.
            EditRound<RoundFreeStretchInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                saveRound(funcStep.round);
            } else if (currentRound.id == funcStep.round.id) {
                replaceRoundInfo(funcStep.round);
            }
        } else {
            removeCurrentRound();
        }
        activity.refreshCanvas();
    }

    /**
     * Redo path when this panel is not the top step: re-adds a copy of the round, reloads the
     * step's image if it has one, then resets the viewport on the render thread.
     */
    private void applyRoundStep(RoundStep<RoundFreeStretchInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addFreeStretchRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            reloadImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
        imageEditor.runOnRender(() -> {
            // The render callback can run after the panel is gone, so it checks first.
            if (isDestroyed()) {
                return;
            }
            // The four ints of the crop rect are passed straight to setViewport in order.
            int[] previewFrame = imageEditor.getRenderer().getCropRect();
            activity.getCanvas().setViewport(previewFrame[0], previewFrame[1], previewFrame[2], previewFrame[3], true);
            activity.refreshCanvas();
        });
    }

    private boolean hasAdjustedItems() {
        // Stops at the first adjusted item in any free-stretch round.
        for (EditRound<RoundFreeStretchInfo> round : RoundPool.getInstance().getFreeStretchEditRoundList()) {
            RoundFreeStretchInfo roundInfo = round.editInfo;
            for (RoundFreeStretchInfo.ItemInfo itemInfo : roundInfo.itemInfos) {
                if (itemInfo.adjusted()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void clearFaceTouch() {
        if (imageEditor != null) {
            // Resets the shared item controller's touch state.
            imageEditor.getItemController().reset();
        }
    }

    private void removeUnselected(List<?> list, List<Integer> selectedFaces) {
        // Walks backward, so removing by index never shifts an index not yet checked; position i
        // stands for face i. Example: size 3 with selection [0, 2] removes only index 1.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!selectedFaces.contains(i)) {
                list.remove(i);
            }
        }
    }

    private void updateAutoIcon() {
        MenuBean menuBean = getAutoMenuBean();
        if (menuBean == null) {
            return;
        }
        // When hasAutoFace is true, shows the off_n icon and reports an auto-off event without
        // changing autoOn; otherwise the icon follows autoOn.
        boolean hasAutoFace = hasAutoFace();
        if (hasAutoFace) {
            menuBean.iconId = R.drawable.edit_tab_btn_auto_off_n;
            refreshMenu();
            reportAutoOff();
        } else {
            updateAutoIconState();
        }
    }

    private void setAutoState(boolean autoOn) {
        // Keeps the field, the menu icon and the control view's auto flag in step, and reports the
        // on or off event.
        this.autoOn = autoOn;
        updateAutoIconState();
        if (stretchControlView != null) {
            stretchControlView.setAutoOn(autoOn);
        }
        if (autoOn) {
            EventReporter.report("stretch_auto_on", "3.8.0");
        } else {
            reportAutoOff();
        }
    }

    private void resetAutoIfNoFace() {
        float[] panelDatas = DetectData.faceData.get(getPanelKey());
        // Only ever turns auto off, never on, and only when there is no face entry or its first
        // value is 0 or less.
        if (panelDatas == null || panelDatas[0] <= 0) {
            setAutoState(false);
        }
    }

    private void setStretchTouchable(boolean touchable) {
        if (stretchControlView != null) {
            // Blocks band and circle touches while the seek bar is dragged.
            stretchControlView.setCanTouch(touchable);
        }
    }

    private void setManualMode(int manualMode) {
        this.manualMode = manualMode;

        // Any nonzero mode flashes the protect-head hint, even before the menu exists. A value
        // outside 0–3 sets the field but leaves the menu as it was.
        boolean manualOn = manualMode != 0;
        if (manualOn) {
            showProtectHead();
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean manualMenuBean = menuBeans.get(3);
        if (manualMenuBean == null) {
            return;
        }
        switch (manualMode) {
            case 0:
                manualMenuBean.iconId = R.drawable.edit_tab_btn_manual;
                manualMenuBean.name = getStringById(R.string.menu_free_stretch_manual);
                refreshMenu();
                break;
            case 1:
                manualMenuBean.iconId = R.drawable.edit_tab_btn_1head;
                manualMenuBean.name = getStringById(R.string.menu_free_stretch_manual_one);
                refreshMenu();
                break;
            case 2:
                manualMenuBean.iconId = R.drawable.edit_tab_btn_2head;
                manualMenuBean.name = getStringById(R.string.menu_free_stretch_manual_two);
                refreshMenu();
                break;
            case 3:
                manualMenuBean.iconId = R.drawable.edit_tab_btn_3head;
                manualMenuBean.name = getStringById(R.string.menu_free_stretch_manual_three);
                refreshMenu();
                break;
        }
    }

    private void showProtectHead() {
        // Inflated once into clRoot without attaching, then added with its own wrap-content params
        // and a 10dp top margin.
        if (protectHeadView == null) {
            protectHeadView = LayoutInflater.from(activity).inflate(R.layout.view_protect_head, clRoot, false);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.t = 0;
            lp.v = 0;
            lp.i = 0;
            lp.topMargin = ScreenUtils.dpToPx(10);
            clRoot.addView(protectHeadView, lp);
        }
        protectHeadView.setVisibility(View.VISIBLE);
        // Example: a show with token 1 and another half a second later with token 2; the first
        // delayed hide sees 1 ≠ 2 and skips, so the hint hides one second after the second show.
        int token = ++protectHeadToken;
        clRoot.postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (token == protectHeadToken) {
                protectHeadView.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    private void flashAutoCircle() {
        autoCircleFlag = false;
        // Does nothing with auto off. With auto on but no faces, it sets the flag and redraws
        // instead of flashing circles.
        if (!autoOn) {
            return;
        }
        float[] datas = DetectData.faceData.get(getPanelKey());
        if (datas == null || datas[0] <= 0) {
            autoCircleFlag = true;
            refreshView();
            return;
        }
        if (stretchControlView != null) {
            stretchControlView.setShowAutoCircle(true);
            // Shows the auto circles for 300 ms; the hide uses the field as it stands when it
            // runs.
            ThreadUtils.postDelayed(() -> stretchControlView.setShowAutoCircle(false), 300);
        }
    }

    private void restoreRoundStep(RoundStep<RoundFreeStretchInfo> curstep, RoundStep<RoundFreeStretchInfo> prevstep) {
        // Undo path when this panel is not the top step. It reloads the image of the step passed
        // in as prevstep if that step has one, or else turns the preview off and refreshes it.
        if (prevstep != null && prevstep.roundImage != null) {
            reloadImage(prevstep.roundImage.path, prevstep.roundImage.width, prevstep.roundImage.height);
        } else {
            imageEditor.setPreviewEnabled(false);
            imageEditor.refreshPreview();
        }

        // 删除当前造型
        if (curstep == null) {
            // With no current step, every free-stretch round is cleared; otherwise only that
            // step's round is deleted and the viewport reset to the crop rect.
            RoundPool.getInstance().clearFreeStretchRound();
        } else {
            if (curstep.round != null) {
                RoundPool.getInstance().deleteFreeStretchRound(curstep.round.id);
            }
            imageEditor.runOnRender(() -> {
                if (isDestroyed()) {
                    return;
                }
                int[] previewFrame = imageEditor.getRenderer().getCropRect();
                activity.getCanvas().setViewport(previewFrame[0], previewFrame[1], previewFrame[2], previewFrame[3], true);
                activity.refreshCanvas();
            });
        }
    }

    private void updateAutoIconState() {
        MenuBean menuBean = getAutoMenuBean();
        // Needs both the auto bean and the control view; otherwise the icon is left alone.
        if (menuBean == null || stretchControlView == null) {
            return;
        }
        if (autoOn) {
            menuBean.iconId = R.drawable.edit_tab_btn_auto_on;
        } else {
            menuBean.iconId = R.drawable.edit_tab_btn_auto_off;
        }
        refreshMenu();
    }

    private void applyItemMatrix() {
        // Scales the last item's matrix to the size the stretch gives.
        if (imageEditor == null || stretchControlView == null) {
            return;
        }
        RoundFreeStretchInfo.ItemInfo itemInfo = getLastItemInfo(false);
        if (itemInfo == null) {
            return;
        }
        // Prefers the pooled matrix for the item id; if none exists, the item's own matrix is used
        // and registered.
        EditMatrix editMatrix = MatrixPool.getInstance().getMatrixById(itemInfo.id);
        if (editMatrix == null) {
            editMatrix = itemInfo.matrix;
            MatrixPool.getInstance().addMatrix(itemInfo.matrix);
        }
        float[] scales = computeItemScale(itemInfo);
        // Scales about the centre of the panel root, so the stretched image stays centred.
        float px = getPanelRoot().getWidth() * 0.5f;
        float py = getPanelRoot().getHeight() * 0.5f;
        editMatrix.matrix.setScale(scales[0], scales[1], px, py);
        activity.refreshCanvas();

        if (stretchControlView != null) {
            RectF normalizeRectF = computeItemRect(itemInfo);
            // The pixel width and height in scales[2] and scales[3] are truncated to ints for the
            // control view, along with the band rect mapped into the stretched image.
            stretchControlView.setScaleAndRect((int) scales[2], (int) scales[3], normalizeRectF);
        }
    }

    private void updateAutoCircleRects() {
        if (stretchControlView != null) {
            float[] panelDatas = DetectData.faceData.get(getPanelKey());
            RectF[] faceRects = FaceRectUtils.getFaceRects(panelDatas);
            stretchControlView.setAutoCircleRectFs(faceRects);
        }
    }

    /**
     * 线性调整拉伸倍率
     *
     * @param scaleDegree 0-1
     */
    private void applyScale(float scaleDegree) {
        // Stores the degree on the last item, re-scales its matrix and refreshes the preview;
        // nothing happens without an editor or an item.
        if (imageEditor == null) {
            return;
        }
        RoundFreeStretchInfo.ItemInfo itemInfo = getLastItemInfo(false);
        if (itemInfo == null) {
            return;
        }
        itemInfo.scale = scaleDegree;
        applyItemMatrix();
        updatePreview();
    }

    private void restoreItemState() {
        RoundFreeStretchInfo.ItemInfo itemInfo = getLastItemInfo(false);
        // When there is no item or this panel is not the top step, the control view is reset to
        // its default state.
        if (itemInfo == null || !isTopStep()) {
            if (stretchControlView != null) {
                stretchControlView.resetStretchControl();
            }
            return;
        }
        // Rebuilds the band from the saved show rect, not from left/top/right/bottom, and restores
        // the direction and normalized size with it.
        RectF lineRect = new RectF(itemInfo.showLeft, itemInfo.showTop, itemInfo.showRight, itemInfo.showBottom);
        if (stretchControlView != null) {
            setVertical(itemInfo.isVertical);
            stretchControlView.setAdjustSize(itemInfo.adjustWidth, itemInfo.adjustHeight, lineRect);
        }
    }

    // 返回x、y方向缩放比例以及拉伸后显示区域的宽高
    private float[] computeItemScale(RoundFreeStretchInfo.ItemInfo itemInfo) {
        // Returns x and y scale factors and the stretched display width and height.
        Size displaySize = imageEditor.getDisplaySize();
        float[] matrixValues = activity.getMatrixValues(itemInfo.matrix.id);
        // Width is matrix value 2 minus value 0 and height is value 5 minus value 1, truncated to
        // ints.
        Size imgSize = new Size((int) (matrixValues[2] - matrixValues[0]), (int) (matrixValues[5] - matrixValues[1]));
        float[] scaleSize = computeWarpSize(itemInfo, imgSize);
        float scaleWidth = scaleSize[0];
        float scaleHeight = scaleSize[1];
        float imgAspect = (float) imgSize.getWidth() / imgSize.getHeight();
        // Both rects come from fitCenter in the same display, one for the original aspect and one
        // for the stretched aspect; the ratios of their sides are the scale. Example: if srcRect
        // is 800×1000 and dstRect is 640×1000, the result is {0.8, 1.0, 640, 1000}.
        Rect srcRect = MathUtil.fitCenter(displaySize.getWidth(), displaySize.getHeight(), imgAspect);
        Rect dstRect = MathUtil.fitCenter(displaySize.getWidth(), displaySize.getHeight(), scaleWidth / scaleHeight);
        return new float[]{(float) dstRect.width() / srcRect.width(), (float) dstRect.height() / srcRect.height(), dstRect.width(),
                dstRect.height()};
    }

    /**
     * GONE, not INVISIBLE, so the hidden view takes no space in the panel root.
     */
    private void setControlVisible(boolean show) {
        if (stretchControlView != null) {
            stretchControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    //获得用来显示变型区域的向量
    private RectF computeItemRect(RoundFreeStretchInfo.ItemInfo itemInfo) {
        // Maps the item's normalized edges into the stretched image. The parts outside the band
        // keep their pixel size, so the left edge scales by width/stretchWidth and the right edge
        // is measured from the far side.
        float[] matrixValues = activity.getMatrixValues(itemInfo.matrix.id);
        Size imgSize = new Size((int) (matrixValues[2] - matrixValues[0]), (int) (matrixValues[5] - matrixValues[1]));
        float[] scaleSize = computeWarpSize(itemInfo, imgSize);
        float scaleWidth = scaleSize[0];
        float scaleHeight = scaleSize[1];
        // Example: width 1000 stretched to 1250 with left 0.2 and right 0.6 gives 0.16 and 1 − 0.4
        // × 0.8 = 0.68; the 400 px right margin is still 400 of 1250.
        float left = itemInfo.left * imgSize.getWidth() / scaleWidth;
        float right = 1.0f - (1.0f - itemInfo.right) * imgSize.getWidth() / scaleWidth;
        float top = itemInfo.top * imgSize.getHeight() / scaleHeight;
        float bottom = 1.0f - (1.0f - itemInfo.bottom) * imgSize.getHeight() / scaleHeight;
        return new RectF(left, top, right, bottom);

    }

    private void clearItemSelection() {
        // Marks the current round id as highlighted in the item controller and selected in the
        // renderer.
        imageEditor.getItemController().setHighlightId(getRoundId());
        imageEditor.getRenderer().setSelectedId(getRoundId());
    }

    private float[] computeWarpSize(RoundFreeStretchInfo.ItemInfo itemInfo, Size imgSize) {
        // Fills the calculator from the item's direction, edges and scale plus the image size,
        // then returns the result size as a float pair.
        StretchParams stretchParams = new StretchParams();
        stretchParams.vertical = itemInfo.isVertical;
        stretchParams.left = itemInfo.left;
        stretchParams.right = itemInfo.right;
        stretchParams.top = itemInfo.top;
        stretchParams.bottom = itemInfo.bottom;
        freeStretchCalculator.setParams(stretchParams);
        freeStretchCalculator.setScale(itemInfo.scale);
        freeStretchCalculator.setSize(imgSize.getWidth(), imgSize.getHeight());
        freeStretchCalculator.calculate();
        Size stretchSize = freeStretchCalculator.getResult();
        return new float[]{stretchSize.getWidth(), stretchSize.getHeight()};
    }

    private void replaceRoundInfo(EditRound<RoundFreeStretchInfo> round) {
        // Looks up the round with the same id in RoundPool and uses it without a null check; its
        // matrices are swapped and item infos replaced in place, so that round object stays in the
        // pool.
        EditRound<RoundFreeStretchInfo> target = RoundPool.getInstance().findFreeStretchRound(round.id);
        MatrixPool.getInstance().removeMatrices(target.editInfo.getItemInfoMatrices());
        MatrixPool.getInstance().addMatrices(round.editInfo.getItemInfoMatrices());
        target.editInfo.updateItemInfos(round.editInfo.itemInfos);
    }

    private void refreshProtectMasks() {
        if (imageEditor == null) {
            return;
        }
        // Rebuilds the protect masks for the current face data at preview resolution.
        float[] datas = DetectData.faceData.get(getPanelKey());
        Size size = imageEditor.getRenderer().getPreviewSize();
        protectTracker.update(datas, size.getWidth(), size.getHeight());
    }

    private void syncItemFromView(RoundFreeStretchInfo.ItemInfo item) {
        if (item == null || stretchControlView == null) {
            return;
        }

        // The direction comes from the panel's verticalMode, not from the view.
        item.isVertical = verticalMode;
        RectF lineInfo = stretchControlView.getLineNormalizeRectF();
        item.left = lineInfo.left;
        item.right = lineInfo.right;
        item.top = lineInfo.top;
        item.bottom = lineInfo.bottom;

        // Manual circles are written first, then the show rect.
        item.updateManualCircles(stretchControlView.getManualCenters(), stretchControlView.getManualRadiis());
        syncShowRect(item);

        if (autoOn) {
            List<Integer> autoSelect = stretchControlView.getAutoFaceIndexs();

            // Copies the tracker's mask lists, so removing unselected faces leaves the tracker
            // untouched; the three lists are filtered by the same face indexes.
            List firstRects = new ArrayList<>(protectTracker.getFirstMasks());
            List secondRects = new ArrayList<>(protectTracker.getSecondMasks());
            List thirdRects = new ArrayList<>(protectTracker.getThirdMasks());
            removeUnselected(firstRects, autoSelect);
            removeUnselected(secondRects, autoSelect);
            removeUnselected(thirdRects, autoSelect);
            item.updateAutoProtect(firstRects, secondRects, thirdRects);
        } else {
            item.clearAutoProtect();
        }

    }

    private void commitItemIfAdjusted(boolean mustAdjusted) {
        // With mustAdjusted false, an item is created only when none exists. With true, one is
        // also created when the last item is adjusted. Masks are refreshed first so the new item's
        // auto protection uses current faces, then the bar is set to the new item's scale.
        RoundFreeStretchInfo.ItemInfo itemInfo = getLastItemInfo(false);
        if (itemInfo == null || (mustAdjusted && itemInfo.adjusted())) {
            refreshProtectMasks();
            createItemInfo();
            syncSeekBarProgress();
        }
    }

    private void syncShowRect(RoundFreeStretchInfo.ItemInfo itemInfo) {
        if (itemInfo == null || stretchControlView == null) {
            return;
        }
        // adjustWidth/adjustHeight and the show* edges are what restoreItemState later feeds back
        // to the control view.
        float[] scaleSize = stretchControlView.getNormalizeSize();
        itemInfo.adjustWidth = scaleSize[0];
        itemInfo.adjustHeight = scaleSize[1];

        RectF showInfo = stretchControlView.getLineNormalizeRectF();
        itemInfo.showLeft = showInfo.left;
        itemInfo.showRight = showInfo.right;
        itemInfo.showTop = showInfo.top;
        itemInfo.showBottom = showInfo.bottom;
    }

    private void restoreNoFaceState() {
        // Without faces, recreates the identify overlay and hides the control view.
        float[] datas = DetectData.faceData.get(getPanelKey());
        if (datas == null || datas[0] <= 0) {
            hideIdentifyView();
            createIdentifyView();
            setControlVisible(false);
        }
    }

    private void refreshPanelState() {
        // The step data is left as it is; only the redo flag and menu are recomputed.
        updateRedoFlag(false);
    }

    private void removeMatricesAndApply(boolean save) {
        // Drops every matrix of the round. The viewport is reset to the crop rect only when saving
        // with an editor present, so discard does no render work.
        MatrixPool.getInstance().removeMatricesByRound(roundId);
        if (!save || imageEditor == null) {
            return;
        }
        imageEditor.runOnRender(() -> {
            int[] previewFrame = imageEditor.getRenderer().getCropRect();
            activity.getCanvas().setViewport(previewFrame[0], previewFrame[1], previewFrame[2], previewFrame[3], true);
        });
    }

    private void updateRedoFlag(boolean adj) {
        // 39 is the function id whose enabled state follows hasAdjustment; the menu is redrawn to
        // match.
        hasAdjustment = hasAdjustedItems() && !VipManager.getInstance().isPro();
        activity.setFuncEnabled(39, hasAdjustment);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private RoundFreeStretchInfo.ItemInfo createItemInfo() {
        // Forces a round to exist and syncs the new item from the view before adding it, so it
        // starts with the current band, direction and protection.
        EditRound<RoundFreeStretchInfo> currentRound = getCurrentRound(true);
        RoundFreeStretchInfo.ItemInfo itemInfo = new RoundFreeStretchInfo.ItemInfo(currentRound.id);
        syncItemFromView(itemInfo);
        currentRound.editInfo.addItemInfo(itemInfo);
        return itemInfo;
    }

    private void syncSeekBarProgress() {
        RoundFreeStretchInfo.ItemInfo itemInfo = getLastItemInfo(false);
        // A missing item shows 0. The value is truncated: scale 0.257 with max 100 gives 25.
        float radio = itemInfo != null ? itemInfo.scale : 0;
        int progress = (int) (radio * seekBar.getMax());
        seekBar.setProgress(progress);
    }

    private RoundFreeStretchInfo createRoundInfo() {
        EditRound<RoundFreeStretchInfo> currentRound = getCurrentRound(true);
        // Starts from a copy of existing info when there is one, else from an empty info for the
        // round id; either way it replaces the round's editInfo.
        RoundFreeStretchInfo currentRoundInfo = getRoundInfo(false);
        RoundFreeStretchInfo editInfo;
        if (currentRoundInfo != null) {
            editInfo = currentRoundInfo.instanceCopy();
        } else {
            editInfo = new RoundFreeStretchInfo(currentRound.id);
        }
        currentRound.editInfo = editInfo;
        return editInfo;
    }

    private void updateUndoNav() {
        // Back and forward are enabled from whether the step history has a previous or next entry.
        activity.setNavEnabled(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    private void removeCurrentRound() {
        // Frees the matrices of the round's items before deleting the round, then lets the base
        // refresh its round state.
        RoundFreeStretchInfo info = RoundPool.getInstance().getRoundFreeStretchInfo(getRoundId());
        if (info != null) {
            List<Integer> matrixIds = info.getItemInfoIds();
            MatrixPool.getInstance().removeMatrixByIds(matrixIds);
        }
        RoundPool.getInstance().deleteFreeStretchRound(getRoundId());

        updateRoundState();
    }

    private void reportDoneStats() {
        EventReporter.report("stretch_done", "3.8.0");

        // Each flag becomes true if any adjusted item in any round qualifies; unadjusted items are
        // skipped, and every branch of the count check sets hadEdit. Example: a vertical item with
        // two circles and a horizontal one with none report donewithedit, both direction events,
        // manual_2 and manual_none.
        boolean hadEdit = false;
        boolean hadHorizontal = false;
        boolean hadVertical = false;
        boolean hadAutoOn = false;
        boolean hadNoManual = false;
        boolean hadManualOne = false;
        boolean hadManual2 = false;
        boolean hadManual3 = false;

        List<EditRound<RoundFreeStretchInfo>> editRounds = RoundPool.getInstance().getFreeStretchEditRoundList();
        for (EditRound<RoundFreeStretchInfo> round : editRounds) {
            RoundFreeStretchInfo info = round.editInfo;
            for (RoundFreeStretchInfo.ItemInfo itemInfo : info.itemInfos) {
                if (!itemInfo.adjusted()) {
                    continue;
                }
                if (itemInfo.isVertical) {
                    hadVertical = true;
                } else {
                    hadHorizontal = true;
                }
                if (itemInfo.autoOn()) {
                    hadAutoOn = true;
                }
                int manualCount = itemInfo.getManualProtectCount();
                if (manualCount == 0) {
                    hadNoManual = true;
                }
                if (manualCount == 1) {
                    hadEdit = true;
                    hadManualOne = true;
                } else if (manualCount == 2) {
                    hadEdit = true;
                    hadManual2 = true;
                } else if (manualCount == 3) {
                    hadEdit = true;
                    hadManual3 = true;
                } else {
                    hadEdit = true;
                }

            }
        }
        if (hadEdit) {
            EventReporter.report("stretch_donewithedit", "3.8.0");
        }
        if (hadHorizontal) {
            EventReporter.report("stretch_direction_horizontal_done", "3.8.0");
        }
        if (hadVertical) {
            EventReporter.report("stretch_direction_vertical_done", "3.8.0");
        }
        if (hadAutoOn) {
            EventReporter.report("stretch_auto_done", "3.8.0");
        }
        if (hadNoManual) {
            EventReporter.report("stretch_manual_none_done", "3.8.0");
        }
        if (hadManualOne) {
            EventReporter.report("stretch_manual_1_done", "3.8.0");
        }
        if (hadManual2) {
            EventReporter.report("stretch_manual_2_done", "3.8.0");
        }
        if (hadManual3) {
            EventReporter.report("stretch_manual_3_done", "3.8.0");
        }
    }

    private MenuBean getAutoMenuBean() {
        // Position 2 holds the auto bean; before the four beans exist this returns null.
        if (menuBeans.size() != 4) {
            return null;
        }
        return menuBeans.get(2);
    }

    private RoundFreeStretchInfo.ItemInfo getLastItemInfo(boolean createOnNull) {
        // With false, returns null when there is no round or it has no items. With true, it
        // creates the round and an item as needed.
        EditRound<RoundFreeStretchInfo> currentRound = getCurrentRound(createOnNull);
        if (currentRound == null) {
            return null;
        }
        RoundFreeStretchInfo roundInfo = currentRound.editInfo;
        RoundFreeStretchInfo.ItemInfo itemInfo = roundInfo.findLastItemInfo();
        if (itemInfo == null && createOnNull) {
            itemInfo = createItemInfo();
        }
        return itemInfo;
    }

    private RoundFreeStretchInfo getRoundInfo(boolean createOnNull) {
        // Same pattern for the round info: with true, a missing info is created through
        // createRoundInfo.
        EditRound<RoundFreeStretchInfo> currentRound = getCurrentRound(createOnNull);
        if (currentRound == null) {
            return null;
        }
        RoundFreeStretchInfo roundInfo = currentRound.editInfo;
        if (roundInfo == null && createOnNull) {
            roundInfo = createRoundInfo();
        }
        return roundInfo;
    }

    private boolean hideIdentifyView() {
        // Shows the control view even when there was no overlay to dismiss.
        setControlVisible(true);
        if (identifyView != null) {
            identifyView.dismiss();
            identifyView = null;
            return true;
        }
        return false;
    }

    private void buildMenus() {
        // Position 0 holds direction, 1 a divider, 2 auto and 3 manual; the helpers that read
        // these positions first check for exactly four entries.
        menuBeans.clear();
        MenuBean menuHead = new MenuBean(3000, getStringById(R.string.menu_free_stretch_direction), R.drawable.edit_tab_btn_direction, true, "direction");
        menuBeans.add(menuHead);
        DivideMenuBean dsDivide1 = new DivideMenuBean();
        menuBeans.add(dsDivide1);
        MenuBean menuAuto = new MenuBean(3001, getStringById(R.string.menu_free_stretch_auto), R.drawable.edit_tab_btn_auto_on, true, "auto");
        menuBeans.add(menuAuto);
        MenuBean menuManual = new MenuBean(3002, getStringById(R.string.menu_free_stretch_manual), R.drawable.edit_tab_btn_manual, true, "manual");
        menuBeans.add(menuManual);
        menuAdapter.setData(menuBeans);
    }

    private void ensureControlView() {
        // Starts GONE and is sized from the panel root and the renderer's preview size. Later
        // calls only refresh those sizes, for example after the preview changes.
        if (stretchControlView == null) {
            stretchControlView = new FreeStretchControlView(activity);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            stretchControlView.setVisibility(View.GONE);
            getPanelRoot().addView(stretchControlView, rlp);

            Size size = imageEditor.getRenderer().getPreviewSize();
            stretchControlView.setViewSize(getPanelRoot().getWidth(), getPanelRoot().getHeight(), size.getWidth(), size.getHeight());
            stretchControlView.setControlListener(controlListener);
        } else {
            Size size = imageEditor.getRenderer().getPreviewSize();
            stretchControlView.setViewSize(getPanelRoot().getWidth(), getPanelRoot().getHeight(), size.getWidth(), size.getHeight());
        }
    }

    private void setupMenuList() {
        // A single-select, centred adapter in a horizontal layout, with menuClickListener handling
        // taps.
        menuAdapter = new MenuAdapter3();
        menuAdapter.setSingleSelect(true);
        menuAdapter.setCenterItems(true);
        menuAdapter.setSelectListener(menuClickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvMenus.setLayoutManager(layoutManager);
        rvMenus.setAdapter(menuAdapter);
    }

    private void setupSeekBar() {
        // The bar starts at 0 before its listener is attached.
        seekBar.setProgress(0);
        seekBar.setSeekBarListener(seekBarListener);
    }

    private void initViews() {
        // The adapter must exist before buildMenus hands it the beans, and the control view before
        // the bar's listener can use it.
        setupMenuList();
        buildMenus();
        ensureControlView();
        setupSeekBar();
    }

    // region---继承类方法-----------------

    @Override
    protected void onInit() {
        // Built once when the panel is first inflated.
        initViews();
    }

    /**
     * Only an active panel refreshes its flags when shown.
     */
    @Override
    public void onShow() {
        if (!isActive()) {
            return;
        }
        refreshPanelState();
    }

    /**
     * Steps of other edit types are ignored; a null step passes. When this panel is not the top
     * step, the step is a RoundStep; otherwise the next FuncStep is applied, the manual circles
     * cleared and the bar, band, icon and view resynced.
     */
    @Override
    public void onRedo(EditStep step) {
        if (step != null && step.editType != 37) {
            return;
        }
        if (!isTopStep()) {
            RoundStep<RoundFreeStretchInfo> roundStep = (RoundStep<RoundFreeStretchInfo>) step;
            applyRoundStep(roundStep);
            refreshPanelState();
            return;
        }
        FuncStep<RoundFreeStretchInfo> funcStep = (FuncStep<RoundFreeStretchInfo>) projectorLayoutManager.next();
        applyUndoStep(funcStep);
        if (stretchControlView != null) {
            stretchControlView.resetManualCircles(false);
            setManualMode(0);
        }
        updateUndoNav();
        syncSeekBarProgress();
        restoreItemState();
        updateAutoIcon();
        refreshPanelState();
        refreshView();
    }

    /**
     * Stores a copy of the added step's round, so later edits to the pooled round do not touch the
     * step.
     */
    @Override
    public void onRoundAdded(RoundStep step) {
        RoundStep<RoundFreeStretchInfo> stretchStep = (RoundStep<RoundFreeStretchInfo>) step;
        if (stretchStep != null) {
            RoundPool.getInstance().addFreeStretchRound(stretchStep.round.instanceCopy());
        }
        refreshPanelState();
    }

    /**
     * Reports the adjusted event once on exit when any item in any round is adjusted.
     */
    @Override
    public void onExit() {
        if (!isActive()) {
            return;
        }
        boolean hadAdjustment = false;
        List<EditRound<RoundFreeStretchInfo>> editRounds = RoundPool.getInstance().getFreeStretchEditRoundList();
        for (EditRound<RoundFreeStretchInfo> round : editRounds) {
            RoundFreeStretchInfo info = round.editInfo;
            for (RoundFreeStretchInfo.ItemInfo itemInfo : info.itemInfos) {
                if (itemInfo.adjusted()) {
                    hadAdjustment = true;
                }
            }
        }

        if (hadAdjustment) {
            EditAnalytics.reportStretchAdjusted();
        }
    }

    /**
     * Each entry resets direction to horizontal and auto to on. It pushes an initial step so undo
     * can return to the entry state, selects the current round and turns on item control.
     */
    @Override
    protected void onEnter() {
        super.onEnter();
        autoCircleFlag = false;
        setVertical(false);
        setAutoState(true);

        ensureControlView();

        setControlVisible(true);
        pushFaceStep();
        refreshView();
        clearItemSelection();

        updateUndoNav();
        refreshPanelState();
        syncSeekBarProgress();

        imageEditor.getItemController().setEnabled(true);
        EditAnalytics.reportStretchEnter();
        EventReporter.report("stretch_enter", "3.8.0");
    }

    /**
     * Updates the field, the control view and the direction icon; the icon change is skipped until
     * the menu is built.
     */
    public void setVertical(boolean vertical) {
        verticalMode = vertical;
        if (stretchControlView != null) {
            stretchControlView.setVertical(verticalMode);
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean directionMenuBean = menuBeans.get(0);
        if (directionMenuBean == null) {
            return;
        }
        directionMenuBean.iconId = verticalMode ? R.drawable.edit_tab_btn_direction2 : R.drawable.edit_tab_btn_direction;
        refreshMenu();
    }

    /**
     * This panel never reports itself as locked.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Mirror of onRedo: a non-top step restores the neighbouring RoundStep, otherwise the previous
     * FuncStep is applied and the UI resynced.
     */
    @Override
    public void onUndo(EditStep step, EditStep nextStep) {
        if (step != null && step.editType != 37) {
            return;
        }
        if (!isTopStep()) {
            RoundStep<RoundFreeStretchInfo> roundStep = (RoundStep<RoundFreeStretchInfo>) step;
            RoundStep<RoundFreeStretchInfo> nextRoundStep = (RoundStep<RoundFreeStretchInfo>) nextStep;
            restoreRoundStep(roundStep, nextRoundStep);
            refreshPanelState();
            return;
        }
        FuncStep<RoundFreeStretchInfo> funcStep = (FuncStep<RoundFreeStretchInfo>) projectorLayoutManager.prev();
        applyUndoStep(funcStep);
        if (stretchControlView != null) {
            stretchControlView.resetManualCircles(false);
            setManualMode(0);
        }
        updateUndoNav();
        syncSeekBarProgress();
        restoreItemState();
        updateAutoIcon();
        refreshPanelState();
        refreshView();
    }

    /**
     * Passes -1 to setTouchEnabled on the item controller.
     */
    @Override
    protected void onReset() {
        if (imageEditor != null) {
            imageEditor.getItemController().setTouchEnabled(-1);
        }
    }

    /**
     * While the current round has edit info, back acts as a click on the activity's undo button
     * and is consumed.
     */
    @Override
    protected boolean handleBackPressed() {
        if (getRoundInfo(false) != null) {
            activity.undoIv.callOnClick();
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * With faces, the auto circles follow the face rects. Without them, the circles are cleared
     * and auto is forced off, unless a flash with no faces set the flag, in which case the
     * identify overlay is shown.
     */
    @Override
    protected void onRoundChanged(boolean pushStep) {
        super.onRoundChanged(pushStep);

        float[] datas = DetectData.faceData.get(getPanelKey());
        if (datas != null && datas[0] > 0) {
            updateAutoCircleRects();
        } else {
            if (stretchControlView != null) {
                stretchControlView.setAutoCircleRectFs(null);
            }
            if (!autoCircleFlag) {
                resetAutoIfNoFace();
            } else {
                restoreNoFaceState();
            }
        }
    }

    /**
     * 37 is the type used for every FuncStep this panel pushes and the type onUndo and onRedo
     * accept.
     */
    @Override
    public int getEditType() {
        return 37;
    }

    /**
     * Clears the panel's step history and reports the back event.
     */
    @Override
    protected void onCancel() {
        projectorLayoutManager.clear();
        refreshPanelState();
        EventReporter.report("stretch_back", "3.8.0");
    }

    /**
     * Clears history, drops the round's matrices, resets the viewport, refreshes flags and then
     * reports done statistics.
     */
    @Override
    protected void onConfirm() {
        projectorLayoutManager.clear();
        removeMatricesAndApply(true);
        refreshPanelState();
        reportDoneStats();
    }

    /**
     * Drops the round's matrices without touching the viewport.
     */
    @Override
    protected void onDiscard() {
        removeMatricesAndApply(false);
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.STRETCH;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_free_stretch_panel;
    }

    /**
     * Registers the new round itself in the pool, not a copy as saveRound does.
     */
    @Override
    protected EditRound<RoundFreeStretchInfo> createRound(int roundId) {
        EditRound<RoundFreeStretchInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundFreeStretchInfo(round.id);
        RoundPool.getInstance().addFreeStretchRound(round);
        return round;
    }

    /**
     * Removes only the free-stretch round with this id from the pool.
     */
    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteFreeStretchRound(roundId);
    }

    /**
     * Value last computed by updateRedoFlag.
     */
    @Override
    public boolean hasAdjustment() {
        return hasAdjustment;
    }

    /**
     * On press, the control view is hidden and the round deselected while the finger is down; on
     * release both return. Other actions only reach the base handler.
     */
    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setControlVisible(false);

            imageEditor.getRenderer().setSelectedId(-1);
            imageEditor.getItemController().setHighlightId(-1);
            activity.setSelectedItem(getRoundId());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setControlVisible(true);
            imageEditor.getRenderer().setSelectedId(getRoundId());
            imageEditor.getItemController().setHighlightId(getRoundId());
            activity.setSelectedItem(-1);
        }
    }

    /**
     * Places the overlay above the menu list: offset = decor height − list top + 40dp. Example:
     * decor 2000 px, list top 1700, 40dp = 120 px gives 420; a 50dp rounded highlight frames the
     * list.
     */
    @Override
    protected IdentifyControlView createIdentifyView() {
        activity.prepareOverlay();
        identifyView = super.createIdentifyView();
        if (identifyView == null) {
            return null;
        }
        int[] values = new int[2];
        rvMenus.getLocationOnScreen(values);
        identifyView.setBottomOffset(activity.getWindow().getDecorView().getHeight() - values[1] + ScreenUtils.dpToPx(40));
        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
        builder.setRect(new RectF(values[0], values[1], values[0] + rvMenus.getWidth(), values[1] + rvMenus.getHeight()));
        builder.setRadius(ScreenUtils.dpToPx(50));
        builder.attach(identifyView);
        identifyView.invalidate();
        return identifyView;
    }

    /**
     * Hides the control view, clears its manual circles and mode and resets face touch.
     */
    @Override
    protected void onHide() {
        super.onHide();
        setControlVisible(false);
        clearItemSelection();
        if (stretchControlView != null) {
            stretchControlView.clearManual();
        }
        setManualMode(0);
        clearFaceTouch();
    }

    // endregion-------------------------

}
