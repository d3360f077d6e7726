/*
 * Runs the selective tone panel of the image editor. The user drops points on the image through a
 * SelectiveControlView, and each point keeps its own map of menu id to value. The seek bars then
 * change the value of the current menu on the selected point. After each finished change, a copy
 * of the current round is pushed onto the step stack, and undo and redo restore those copies into
 * the shared RoundPool. onViewCreated binds the menu and seek bars, and onShow builds the overlay
 * and preview button before it records the starting snapshot. The listener callbacks edit the
 * point list and push steps, and onHide hides the controls and schedules release of the tone
 * filter.
 */
package app.image.edit.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundToneInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.SelectiveControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.geometry.EditHistory;
import app.menu.config.MenuConfig;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.MenuAdapter2;
import app.ui.binding.ToneSeekBarPanelBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectiveToneEditor extends RoundEditBase<RoundToneInfo> {
    public ToneSeekBarPanelBinding toneBinding;

    public List<MenuBean> menuBeans;

    public ImageView previewButton;
    public SelectiveControlView selectiveView;

    public MenuAdapter2 menuAdapter;
    public SmartRecyclerView menuRecycler;
    public AdjustBubbleSeekBar rangeSeekBar;
    public AdjustBubbleSeekBar amountSeekBar;
    /**
     * Set by selectMenu. updateSeekBarsForMenu, updateRoundValue and the seek bar callbacks read
     * its id with no null check, so a menu must be selected before a point is adjusted.
     */
    public MenuBean currentMenu;

    public SelectiveToneEditor(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }


    @Override
    public void onViewCreated() {
        super.onViewCreated();
        toneBinding = ToneSeekBarPanelBinding.bind(contentView);
        rangeSeekBar = toneBinding.biDirectionalSeekBar;
        amountSeekBar = toneBinding.uniDirectionalSeekBar;
        menuRecycler = toneBinding.menuList;

        initMenuList();
        bindSeekBarListeners();
    }

    /**
     * Each new round gets an empty RoundToneInfo under the same id and is registered in RoundPool
     * right away, so the pool lookups by getEditId() can find it.
     */
    @Override
    public EditRound<RoundToneInfo> createRound(int editId) {
        EditRound<RoundToneInfo> round = new EditRound<>(editId);
        round.editInfo = new RoundToneInfo(round.id);
        RoundPool.getInstance().addSelectiveRound(round);
        return round;
    }

    @Override
    public int getFuncType() {
        return FuncType.SELECTIVE;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_selective_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * The round index -1 is the same value onTouch sets on ACTION_DOWN.
     */
    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getToneFilter().setRoundIndexAsync(-1);
        }
    }

    @Override
    public void onEditStart() {
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    public RoundToneInfo findRoundInfo(boolean getOrCreate) {
        EditRound<RoundToneInfo> round = getCurrentRound(getOrCreate);
        return round != null ? round.editInfo : null;
    }


    /**
     * Ignores the step stack. It returns true only when the current round holds a value that
     * differs from its neutral value, either among the whole-round tone values or on any point of
     * any point set. For example, brightness at 0.62 differs from 0.5 and returns true, a special
     * menu at 0 does not count, and null values are skipped.
     */
    @Override
    public boolean canUndo() {
        RoundToneInfo info = findRoundInfo(false);
        if (info == null) {
            return false;
        }

        Set<Map.Entry<Integer, Float>> toneProgressSet = info.toneProgress.entrySet();
        List<EditHistory> historyList = info.selectivePointsInfoList;

        // 检查工具调整
        for (Map.Entry<Integer, Float> entry : toneProgressSet) {
            if (entry.getValue() == null) {
                continue;
            }
            float targetValue = isSpecialMenu(entry.getKey()) ? 0f : 0.5f;
            if (GeometryUtil.isDifferentFromBoxed(targetValue, entry.getValue())) {
                return true;
            }
        }

        // 检查选择点调整
        for (EditHistory selectiveInfo : historyList) {
            for (EditHistory.EditItem pointInfo : selectiveInfo.items) {
                for (Map.Entry<Integer, Float> entry : pointInfo.values.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    float targetValue = isSpecialMenu(entry.getKey()) ? 0f : 0.5f;
                    if (GeometryUtil.isDifferentFromBoxed(targetValue, entry.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When the panel is hidden, only a null step or a SELECTIVE step is restored. Other step types
     * are ignored. When the panel is visible, the panel's own stack moves forward and the snapshot
     * it lands on is applied.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (!isViewVisible()) {
            boolean completeSource = step == null || step.editType == FuncType.SELECTIVE;
            if (completeSource) {
                restoreFromStep((RoundStep<RoundToneInfo>) step);
            }
            return;
        }

        applyStep(getStepStack().next());
        refreshAll();

        refreshUndoState();
    }

    /**
     * This mirrors onStepApplied. When visible, it steps the stack back and applies that snapshot.
     * When hidden, it rolls the pool back through undoStep.
     */
    @Override
    public void onStepReplaced(EditStep newStep, EditStep oldStep) {
        if (!isViewVisible()) {
            boolean completeSource = newStep == null
                    || newStep.editType == FuncType.SELECTIVE;
            if (completeSource) {
                undoStep((RoundStep<RoundToneInfo>) newStep, (RoundStep<RoundToneInfo>) oldStep);
            }
            return;
        }

        applyStep(getStepStack().prev());
        refreshAll();

        refreshUndoState();
    }

    /**
     * Selecting a round removes the selective round with that id from the pool.
     */
    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deleteSelectiveRound(roundId);
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step == null) {
            return;
        }
        RoundPool.getInstance().addSelectiveRound(step.round);
    }

    /**
     * initPreviewButton must run before setLayoutVisible, because setLayoutVisible dereferences
     * previewButton. The snapshot pushed here gives the first undo the state the panel was opened
     * with.
     */
    @Override
    public void onShow() {
        super.onShow();
        initSelectiveView();
        initPreviewButton();
        updateEditorState();
        pushCurrentRound(stepStack);
        activity.switchCompareIcons(true);

        EditHistory selectiveInfo = findLastSelectiveInfo(false);
        boolean hasPoints = selectiveInfo != null && !selectiveInfo.items.isEmpty();
        setLayoutVisible(hasPoints);

        // 选中位置 1 的菜单项
        if (menuAdapter != null) {
            // Selects the item at adapter position 1. The scroll is posted so it runs after the
            // list has laid out the selection.
            menuAdapter.callSelectPosition(1);
            menuRecycler.post(this::scrollToStart);
        }

        refreshEditedMarks();
        refreshUndoState();

        setControlsVisible(true);

        imageEditor.getToneFilter().setSelectiveMode(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isViewVisible() && selectiveView != null) {
            selectiveView.refresh();
        }
    }

    @Override
    public void onStop() {
        if (isViewVisible() && selectiveView != null) {
            selectiveView.setCanOperate(true);
        }
    }

    @Override
    public void onApply() {
        super.onApply();
        if (isViewVisible() && selectiveView != null) {
            selectiveView.invalidate();
        }
    }

    /**
     * Gathers the tone info of every selective round in the pool and reports usage once if any
     * round's last point set holds at least one point. The flag can only become true when
     * menuBeans is not empty, because the round check runs inside the loop over menu beans.
     */
    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        List<RoundToneInfo> toneInfoList = new ArrayList<>();
        List<EditRound<RoundToneInfo>> roundList = RoundPool.getInstance().getSelectiveRoundList();
        for (EditRound<RoundToneInfo> editRound : roundList) {
            toneInfoList.add(editRound.editInfo);
        }

        boolean usedSelectivePoints = false;
        for (MenuBean menuBean : menuBeans) {
            for (RoundToneInfo toneInfo : toneInfoList) {
                EditHistory info = toneInfo.findLastSelectivePointsInfo();
                if (info == null || info.items.isEmpty()) {
                    continue;
                }
                usedSelectivePoints = true;
            }
        }

        if (usedSelectivePoints) {
            EventReporter.reportSelectiveUsed();
        }
    }

    /**
     * Pressing hides the circle and sets the round index to -1. Releasing shows the circle again
     * only if preview is toggled on and neither seek bar is being dragged, and it restores the
     * round index to this edit's id.
     */
    @Override
    public void onTouch(MotionEvent e) {
        if (imageEditor == null) {
            return;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            selectiveView.setShowCircle(false);
            imageEditor.getToneFilter().setRoundIndexAsync(-1);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            boolean showCircle = previewButton.isSelected() && !rangeSeekBar.isDragging() && !amountSeekBar.isDragging();
            selectiveView.setShowCircle(showCircle);
            imageEditor.getToneFilter().updateRoundIndexAsync(getEditId());
        }
    }

    /**
     * Updates each menu's edited flag from the selected point, comparing every menu against 0.5.
     * Only items whose flag actually changed are rebound, which keeps rebinds to a minimum. With
     * no point set, no points, or no selected point, all flags are cleared instead.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshEditedMarks() {
        if (!isViewVisible()) {
            return;
        }

        EditHistory info = findLastSelectiveInfo(false);
        EditHistory.EditItem editItem = info == null || info.items.size() <= 0 ? null : info.getSelected();
        if (editItem == null) {
            for (MenuBean menuBean : menuBeans) {
                boolean oldEdited = menuBean.hasEdit;
                menuBean.hasEdit = false;
                if (oldEdited) {
                    menuAdapter.notifyItemChanged(menuAdapter.getPosition(menuBean));
                }
            }
            return;
        }

        for (MenuBean menuBean : menuBeans) {
            boolean oldEdited = menuBean.hasEdit;
            boolean newEdited = editItem.isChanged(menuBean.id, 0.5f);
            menuBean.hasEdit = newEdited;
            if (oldEdited != newEdited) {
                menuAdapter.notifyItemChanged(menuAdapter.getPosition(menuBean));
            }
        }
    }

    /**
     * Uses the same 0.5 test as refreshEditedMarks but writes usedPro. It rebuilds the whole
     * adapter, and only while the panel is visible and the adapter exists.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProUsage() {
        EditHistory info = findLastSelectiveInfo(false);
        EditHistory.EditItem editItem = info == null || info.items.size() <= 0 ? null : info.getSelected();
        if (editItem == null) {
            for (MenuBean menuBean : menuBeans) {
                menuBean.usedPro = false;
            }
            if (menuAdapter != null && isViewVisible()) {
                menuAdapter.notifyDataSetChanged();
            }
            return;
        }

        for (MenuBean menuBean : menuBeans) {
            boolean newUsedPro = editItem.isChanged(menuBean.id, 0.5f);
            menuBean.usedPro = newUsedPro;
        }

        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the menu selection to the menu last used on the selected point, which
     * updateSeekBarsForMenu stores in pointInfo.type. With a single point, the list is also
     * scrolled back to its start after layout.
     */
    public void refreshSelectivePoints() {
        EditHistory selectiveInfo = findLastSelectiveInfo(false);
        if (selectiveInfo != null && !selectiveInfo.items.isEmpty()) {
            EditHistory.EditItem pointInfo = selectiveInfo.getSelected();
            if (pointInfo != null) {
                menuAdapter.selectById(pointInfo.type);
                menuRecycler.smartShow(menuAdapter.indexOfId(pointInfo.type));
                if (selectiveInfo.items.size() == 1) {
                    menuRecycler.post(this::scrollToStart);
                }
            }
        }
        refreshProUsage();
    }

    /**
     * Stores a copy so that later edits to the live round do not change the saved step. When no
     * round exists, a null round is pushed, and applyStep reads a null round as "delete the
     * round". Nothing is pushed while the panel is hidden.
     */
    public final void pushCurrentRound(StepStacker<FuncStep<RoundToneInfo>> stepStack) {
        if (!isViewVisible()) {
            return;
        }

        EditRound<RoundToneInfo> round = RoundPool.getInstance().findSelectiveRound(getEditId());
        EditRound<RoundToneInfo> roundCopy = round != null ? round.instanceCopy() : null;
        stepStack.push(new FuncStep<>(FuncType.SELECTIVE, roundCopy, 0));

        refreshUndoState();
    }

    /**
     * Dereferences the round from getCurrentRound(true) with no null check, so that call is
     * expected to return a round here.
     */
    public final EditHistory createSelectiveInfo() {
        EditRound<RoundToneInfo> round = getCurrentRound(true);
        EditHistory selectiveInfo = new EditHistory();
        round.editInfo.addSelectivePointsInfo(selectiveInfo);
        return selectiveInfo;
    }

    /**
     * Returns the round's newest point set. With getOrCreate true, it creates the round and an
     * empty point set when either is missing. With false, it can return null.
     */
    public final EditHistory findLastSelectiveInfo(boolean getOrCreate) {
        EditRound<RoundToneInfo> round = getCurrentRound(getOrCreate);
        if (round == null) {
            return null;
        }

        EditHistory selectiveInfo = round.editInfo.findLastSelectivePointsInfo();
        if (selectiveInfo == null && getOrCreate) {
            selectiveInfo = createSelectiveInfo();
        }

        return selectiveInfo;
    }

    /**
     * Showing the overlay also re-applies the stored points, which in turn sets layout visibility
     * through applySelectivePoints.
     */
    public final void setControlsVisible(boolean visible) {
        if (selectiveView != null) {
            selectiveView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                EditHistory selectiveInfo = findLastSelectiveInfo(false);
                applySelectivePoints(selectiveInfo);
            }
        }
    }

    /**
     * The pool keeps its own copy of the round. editRound is switched to that copy only while the
     * panel is visible.
     */
    public final void addRoundCopy(EditRound<RoundToneInfo> round) {
        EditRound<RoundToneInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addSelectiveRound(roundCopy);

        if (isViewVisible()) {
            editRound = roundCopy;
        }
    }

    /**
     * selectiveView must already exist, since isShown is called on it unguarded. In the shown
     * code, refreshAll runs only on the visible path, after onShow has created the view.
     */
    public final void refreshAll() {
        updateSeekBarsForMenu();
        refreshEditedMarks();

        if (selectiveView.isShown()) {
            applySelectivePoints(findLastSelectiveInfo(false));
        }
    }

    /**
     * Restores the step's round as a fresh copy, so the step itself stays unchanged. If the step
     * carries a round image, identification is started again on its path.
     */
    public final void restoreFromStep(RoundStep<RoundToneInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addSelectiveRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * A null step or a step with a null round removes this edit's round. When no round is current,
     * a copy of the step's round is added. When the ids match, the values are copied into the
     * pool's round in place. A round with a different id is left alone, and a render is requested
     * in every case.
     */
    public final void applyStep(FuncStep<RoundToneInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSelectiveRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundToneInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                addRoundCopy(step.round);
            } else if (currentRound.id == step.round.id) {
                syncRoundFromPool(step.round);
            }
        }
        requestRender();
    }

    /**
     * When the older step has an image, identification restarts on it. Otherwise the pre-pass
     * texture is cleared. A null newStep empties every selective round from the pool.
     */
    public final void undoStep(RoundStep<RoundToneInfo> newStep, RoundStep<RoundToneInfo> oldStep) {
        if (oldStep != null && oldStep.roundImage != null) {
            startIdentify(oldStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (newStep == null) {
            RoundPool.getInstance().clearSelectiveRound();
        } else if (newStep.round != null) {
            RoundPool.getInstance().deleteSelectiveRound(newStep.round.id);
        }
    }

    /**
     * Undo and redo buttons follow whether the panel's stack has entries behind and ahead of its
     * position.
     */
    public final void refreshUndoState() {
        activity.updateUndoRedo(getStepStack().hasPrev(), getStepStack().hasNext());
    }

    public final StepStacker<FuncStep<RoundToneInfo>> getStepStack() {
        return stepStack;
    }

    /**
     * Resets the round index, hides the menu, the hint, the seek bars and the overlay, and leaves
     * release of the tone filter to its schedule.
     */
    @Override
    public void onHide() {
        super.onHide();
        updateEditorState();
        setLayoutVisible(false);
        setControlsVisible(false);
        activity.switchCompareIcons(false);

        imageEditor.getToneFilter().scheduleRelease();
    }

    /**
     * Passes the post pass viewport to the zoom controller so the overlay maps touches to image
     * coordinates. The four values are used in the order the post pass returns them. The overlay
     * is created only once and added invisible at full size, and setControlsVisible makes it
     * visible.
     */
    public final void initSelectiveView() {
        // 传递位置和大小变换给选择视图
        int[] postVal = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImage(postVal[0], postVal[1], postVal[2], postVal[3]);
        activity.getZoomController().setTouchEnabled(true);

        if (selectiveView == null) {
            selectiveView = new SelectiveControlView(activity);
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            selectiveView.setTransformHelper(activity.getZoomController());
            selectiveView.setVisibility(View.INVISIBLE);
            getContainer().addView(selectiveView, lp);
            selectiveView.setSelectiveListener(selectiveListener);
        }
    }

    /**
     * Builds the tone menu once. The cast assumes the recycler's item animator is a
     * SimpleItemAnimator. Change animations are turned off so the frequent notifyItemChanged calls
     * rebind items without a crossfade.
     */
    public final void initMenuList() {
        menuBeans = new ArrayList<>();
        MenuConfig.addToneMenus(menuBeans);
        // 0: horizontal orientation
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        menuAdapter = new MenuAdapter2();
        menuAdapter.setLightTheme(true);
        menuAdapter.setHighlightSelected(true);
        menuAdapter.keepSelection = true;
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setListener(this::selectMenu);
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    /**
     * Builds a 44dp square button once. An endToEnd of 0 refers to the parent in ConstraintLayout.
     * Inserting at bottomBar's index places the button before bottomBar among the root's children,
     * so the bar draws over it.
     */
    public final void initPreviewButton() {
        if (previewButton == null) {
            previewButton = new ImageView(activity);
            previewButton.setImageResource(R.drawable.selector_tone_selective_preview);

            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(44.0F), ScreenUtils.dpToPx(44.0F));
            lp.bottomToTop = activity.bottomBar.getId();
            lp.endToEnd = 0;
            lp.setMarginEnd(ScreenUtils.dpToPx(10.0F));
            lp.bottomMargin = ScreenUtils.dpToPx(4.0F);
            int index = activity.rootLayout.indexOfChild(activity.bottomBar);

            previewButton.setVisibility(View.INVISIBLE);
            activity.rootLayout.addView(previewButton, index, lp);

            previewButton.setOnClickListener(this::onPreviewClick);
        }
    }

    public final void bindSeekBarListeners() {
        amountSeekBar.setSeekBarListener(seekBarListener);
        rangeSeekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * With points, the menu and preview button show and the no-points hint hides; without points,
     * the reverse. The seek bars are hidden only when hiding, and updateSeekBarsForMenu decides
     * which one shows.
     */
    public final void setLayoutVisible(boolean visible) {
        menuRecycler.setVisibility(visible ? View.VISIBLE : View.GONE);
        toneBinding.noPointsText.setVisibility(visible ? View.GONE : View.VISIBLE);
        previewButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible) {
            rangeSeekBar.setVisibility(View.GONE);
            amountSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Also writes the current menu id into the selected point's type, which is how
     * refreshSelectivePoints later restores the menu. Special menus fill the single-direction bar
     * from 0. For example, value 0.3 with max 100 gives progress 30. Other menus center the
     * two-direction bar: if absoluteMax is twice max, for example 200 and 100, value 0.75 gives
     * 150 - 100 = 50, and a missing value (0.5) gives 0.
     */
    public final void updateSeekBarsForMenu() {
        EditHistory selectiveInfo = findLastSelectiveInfo(false);
        if (selectiveInfo == null) {
            return;
        }

        EditHistory.EditItem pointInfo = selectiveInfo.getSelected();
        Float value;
        if (pointInfo != null) {
            value = pointInfo.values.get(currentMenu.id);
            pointInfo.type = currentMenu.id;
        } else {
            value = null;
        }

        if (isSpecialMenu(currentMenu.id)) {
            float amount = value == null ? 0 : value;
            float progressRatio = Float.valueOf(amount);
            int progressAmount = (int) (progressRatio * amountSeekBar.getMax());
            amountSeekBar.setVisibility(View.VISIBLE);
            amountSeekBar.setProgress(progressAmount);
            rangeSeekBar.setVisibility(View.INVISIBLE);
        } else {
            float unboxedValue = value == null ? 0.5f : value;
            float v = Float.valueOf(unboxedValue);
            int progress = (int) (v * rangeSeekBar.getAbsoluteMax());
            int progress0 = progress - rangeSeekBar.getMax();

            rangeSeekBar.setTrackDrawable(getSeekBarDrawable(currentMenu.id));
            rangeSeekBar.setVisibility(View.VISIBLE);
            rangeSeekBar.setProgress(progress0);
            amountSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Temperature and hue get their own track drawables, and every other menu shares one default
     * track.
     */
    public final int getSeekBarDrawable(int menuId) {
        if (menuId == MenuConst.MENU_TONE_TEMP) {
            return R.drawable.xt_drawable_temp_color_seek_bar;
        } else if (menuId == MenuConst.MENU_TONE_HUE) {
            return R.drawable.xt_drawable_hue_color_seek_bar;
        } else {
            return R.drawable.xt_seekbar_progress2;
        }
    }

    /**
     * An empty or missing point set clears the overlay with a new empty list and hides the point
     * controls.
     */
    public final void applySelectivePoints(EditHistory selectiveInfo) {
        if (selectiveInfo == null || selectiveInfo.items.isEmpty()) {
            setLayoutVisible(false);
            selectiveView.setSelectivePoints(new ArrayList<>());
        } else {
            setLayoutVisible(true);
            selectiveView.setSelectivePoints(selectiveInfo.items);
        }
    }

    /**
     * Copies the values into the round already held by the pool, so references to that object stay
     * valid. The pool is expected to contain a round with this id.
     */
    public final void syncRoundFromPool(EditRound<RoundToneInfo> round) {
        EditRound<RoundToneInfo> roundInPool = RoundPool.getInstance().findSelectiveRound(round.id);
        RoundToneInfo editInfo = roundInPool.editInfo;
        editInfo.updateInfo(round.editInfo);
    }

    public final void updateEditorState() {
        if (imageEditor != null) {
            imageEditor.getToneFilter().updateRoundIndexAsync(getEditId());
        }
    }

    /**
     * This is the inverse of updateSeekBarsForMenu. Special menus map 0..max to 0..1, so progress
     * 30 of 100 gives 0.3. Two-direction menus map -max..max to 0..1, so progress 50 of 100 gives
     * 150 / 200 = 0.75, and -100 gives 0. A point set is created if needed, but the value is
     * stored only when a point is selected. The overlay is then updated at that point's index.
     */
    public final void updateRoundValue(MenuBean menuBean, int progress, int max) {
        if (menuBean == null) {
            return;
        }
        if (imageEditor == null) {
            return;
        }
        float value;
        if (isSpecialMenu(menuBean.id)) {
            value = 1f * progress / max;
        } else {
            value = 1f * (progress + max) / (max * 2);
        }
        EditHistory selectiveInfo = findLastSelectiveInfo(true);
        if (selectiveInfo == null) {
            return;
        }
        EditHistory.EditItem pointInfo = selectiveInfo.getSelected();
        if (pointInfo == null) {
            return;
        }
        pointInfo.values.put(menuBean.id, value);
        selectiveView.setPointAt(selectiveInfo.items.indexOf(pointInfo), pointInfo);
    }

    /**
     * Always returns true to the adapter. The pulse runs only for MENU_TONE_LARGE, and only when
     * the selection is animated.
     */
    public boolean selectMenu(int selectPosition, MenuBean menuBean, boolean doAnim) {
        currentMenu = menuBean;

        if (currentMenu.id == MenuConst.MENU_TONE_LARGE) {
            if (selectiveView != null && doAnim) {
                selectiveView.startPulse();
            }
        }

        menuRecycler.smoothScrollToMiddle(selectPosition);
        updateSeekBarsForMenu();

        return true;
    }

    // menus whose neutral value is 0 instead of 0.5
    public final boolean isSpecialMenu(int menuId) {
        return menuId == 1700 || menuId == MenuConst.MENU_TONE_LARGE
                || menuId == MenuConst.MENU_TONE_CLARITY || menuId == MenuConst.MENU_TONE_FADE
                || menuId == MenuConst.MENU_TONE_DISPERSION || menuId == MenuConst.MENU_TONE_GLOW;
    }


    /// listeners

    private void onPreviewClick(View v) {
        if (!ClickThrottle.isIntervalElapsed(500L)) {
            return;
        }
        previewButton.setSelected(!previewButton.isSelected());
        if (selectiveView != null) {
            selectiveView.setShowCircle(previewButton.isSelected());
        }
    }

    private void scrollToStart() {
        menuRecycler.scrollToLeft(0);
    }

    /**
     * Each callback changes the newest point set of the current round, keeps the overlay's list in
     * step with it, and pushes a snapshot only when an edit is finished, on add, delete or drag
     * end.
     */
    public final SelectiveControlView.SelectiveListener selectiveListener = new SelectiveControlView.SelectiveListener() {
        @Override
        public int onPointAdded(float x, float y, int radius, Map<Integer, Float> values) {
            EditHistory selectiveInfo = findLastSelectiveInfo(true);
            if (selectiveInfo == null) {
                return -1;
            }

            if (previewButton != null) {
                previewButton.setSelected(true);
                selectiveView.setShowCircle(true);
            }

            if (selectiveInfo.items.size() == MAX_SELECTIVE_POINTS) {
                activity.showTip(String.format(getString(R.string.tone_sleective_max_points_tip), MAX_SELECTIVE_POINTS));
                return radius;
            } else {
                int menuId = selectiveInfo.items.size() != 0 && currentMenu != null ? currentMenu.id : MenuConst.MENU_TONE_BRIGHTNESS;
                EditHistory.EditItem pointInfo = new EditHistory.EditItem(true, menuId, new PointF(x, y), values);
                selectiveInfo.addState(pointInfo);

                selectiveView.setSelectivePoints(selectiveInfo.items);
                pushCurrentRound(getStepStack());

                refreshSelectivePoints();
                refreshEditedMarks();

                if (selectiveInfo.items.size() > 0) {
                    setLayoutVisible(true);
                }
                return selectiveInfo.items.size() - 1;
            }
        }

        @Override
        public int onPointCopied(float x, float y, int radius, Map<Integer, Float> values) {
            int index = onPointAdded(x, y, radius, values);
            requestRender();
            return index;
        }

        @Override
        public int onPointDeleted(int deleteIndex) {
            EditHistory selectiveInfo = findLastSelectiveInfo(false);
            if (selectiveInfo == null) {
                return -1;
            }
            if (selectiveInfo.items.size() <= deleteIndex || deleteIndex < 0) {
                return -1;
            }

            selectiveInfo.removeAt(deleteIndex);
            selectiveView.setSelectivePoints(selectiveInfo.items);

            pushCurrentRound(getStepStack());
            refreshSelectivePoints();
            refreshEditedMarks();

            if (selectiveInfo.items.size() == 0) {
                setLayoutVisible(false);
            }

            requestRender();

            int lastSelectedIndex;
            if (selectiveInfo.items.isEmpty()) {
                lastSelectedIndex = -1;
            } else {
                lastSelectedIndex = selectiveInfo.items.size() - 1;
            }
            return lastSelectedIndex;
        }

        @Override
        public void onPointSelected(int selectIndex) {
            EditHistory selectiveInfo = findLastSelectiveInfo(false);
            if (selectiveInfo == null) {
                return;
            }
            if (selectiveInfo.items.size() <= selectIndex || selectIndex < 0) {
                return;
            }
            for (int i = 0; i < selectiveInfo.items.size(); i++) {
                EditHistory.EditItem pointInfo = selectiveInfo.items.get(i);
                pointInfo.selected = i == selectIndex;
            }
            refreshSelectivePoints();
            refreshEditedMarks();
        }

        @Override
        public void onPointMoved() {
            if (selectiveView != null) {
                List<EditHistory.EditItem> pointList = selectiveView.getCurrentSelectivePoints();
                EditHistory selectiveInfo = findLastSelectiveInfo(false);
                if (selectiveInfo != null) {
                    selectiveInfo.items.clear();
                    for (EditHistory.EditItem item : pointList) {
                        selectiveInfo.items.add(item.copy());
                    }

                    EditHistory.EditItem selected = selectiveInfo.getSelected();
                    if (selected != null && EditHistory.isAdjusted(selected)) {
                        if (imageEditor != null) {
                            imageEditor.pauseRender();
                        }
                        requestRender();
                    }
                }
            }
        }

        @Override
        public void onDragEnd() {
            if (imageEditor != null) {
                imageEditor.pauseRender();
            }
            if (selectiveView != null) {
                List<EditHistory.EditItem> pointList = selectiveView.getCurrentSelectivePoints();
                EditHistory selectiveInfo = findLastSelectiveInfo(false);
                if (selectiveInfo != null) {
                    selectiveInfo.items.clear();
                    for (EditHistory.EditItem item : pointList) {
                        selectiveInfo.items.add(item.copy());
                    }

                    pushCurrentRound(getStepStack());
                }
            }
        }

        @Override
        public void onPopupShown() {
            if (previewButton != null && !previewButton.isSelected()) {
                previewButton.callOnClick();
            }
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            int max = seekBar.getMax();
            updateRoundValue(currentMenu, progress, max);
            if (fromUser) {
                if (imageEditor != null) {
                    imageEditor.pauseRender();
                }
                requestRender();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            if (selectiveView != null) {
                selectiveView.setAdjust(true);
                selectiveView.setShowCircle(false);
                if (currentMenu.id == MenuConst.MENU_TONE_LARGE) {
                    selectiveView.setScopeAdjust(true);
                }
            }

            findLastSelectiveInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            if (selectiveView != null) {
                selectiveView.setAdjust(false);
                boolean showCircle = previewButton.isSelected()
                        && !SelectiveToneEditor.this.isInactive()
                        && activity.compareButton != null && !activity.compareButton.isPressed();
                selectiveView.setShowCircle(showCircle);
                if (currentMenu.id == MenuConst.MENU_TONE_LARGE) {
                    selectiveView.setScopeAdjust(false);
                }
            }

            if (imageEditor == null) {
                return;
            }
            imageEditor.pauseRender();
            int progress = seekBar.getProgress();
            int max = seekBar.getMax();
            updateRoundValue(currentMenu, progress, max);
            refreshEditedMarks();
            requestRender();
            pushCurrentRound(getStepStack());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * onPointAdded compares the point count against this value for equality and refuses to add a
     * point once the count reaches it.
     */
    private static final int MAX_SELECTIVE_POINTS = 8;
}
