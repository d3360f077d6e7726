/*
 * Runs the image editor's reshape panel. Touches on a reshape control view and a freeze mask view
 * become work on the editor's reshape filter. The filter's result bytes are saved to files, and
 * each result is recorded as a FuncStep for undo and redo. Reshape, refine, resize and restore
 * share one step history, while the freeze sub-menu (freeze, unfreeze, fill, clear) keeps a second
 * one, and currentStepStacker picks between them by the current ReshapeType. Rounds live in the
 * shared RoundPool. Filter work is queued on the reshape filter and its results come back to the
 * UI thread, where callbacks recheck isShowing before touching views. onShow has to run before any
 * stroke is handled, because it creates the overlay views, records a starting step in each history
 * and resets the tool radii.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.RemodeMenuAdapter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.detect.DetectConfig;
import com.weltetec.xt.enums.PanelType;
import com.weltetec.xt.enums.ReshapeType;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.helper.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.helper.ImageFileUtil;
import app.billing.VipManager;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundReshapeInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.image.editor.AcneRenderer;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.guide.ReshapeGuideView;
import com.weltetec.xt.view.manual.ReshapeControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.ReshapeMaskControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Panel working on RoundReshapeInfo rounds. Its edit type is 9, and onRedo and onUndo compare
 * incoming steps against that value to skip steps that belong to other panels.
 */
public class EditRemodePanel extends BaseEditPanel<RoundReshapeInfo> {
    @BindView(R.id.cl_resize_choose_area)
    ConstraintLayout clResizeChooseArea;
    @BindView(R.id.tv_area)
    TextView tvArea;
    @BindView(R.id.tv_picture)
    TextView tvPicture;
    @BindView(R.id.switch_view)
    SwitchCompat switchView;
    @BindView(R.id.remode_rv)
    RecyclerView remodeRv;
    @BindView(R.id.sb_remode)
    AdjustBubbleSeekBar mSbRemode;

    /**
     * Active tool. setReshapeType stores ERASE for fill-type requests and FREEZE for freeze-type
     * requests, and the stored value decides which step history currentStepStacker returns.
     */
    private ReshapeType reshapeType = ReshapeType.RESHAPE;
    /**
     * History for reshape, refine, resize and restore. hasUndo, undoStep and removeFutureSteps
     * only look at this stack.
     */
    private StepStacker<FuncStep<RoundReshapeInfo>> reshapeStepStack = new StepStacker<>();
    /**
     * History for the freeze sub-menu tools, fed by commitReshapeBean at the end of each mask
     * stroke.
     */
    private StepStacker<FuncStep<RoundReshapeInfo>> freezeStepStack = new StepStacker<>();
    /**
     * Copy of the round's mask beans, taken when a step is pushed or a freeze-mode result is
     * saved. applyReshapeRound puts it back after a reshape undo or redo, so those steps leave the
     * mask beans as they were.
     */
    private List<RoundReshapeInfo.ReshapeInfoBean> reshapeBeanSnapshot = new ArrayList<>();

    TextView panelNameView;
    RemodeMenuAdapter menuAdapter;
    private List<MenuBean> mainMenuList;
    private List<MenuBean> freezeMenuList;
    /**
     * Set from the requested type in setReshapeType. commitReshapeBean stores it in the next bean
     * and then clears it, so one fill or clear marks a single bean.
     */
    private boolean fillMode;
    private boolean freezeMode;
    ImageView cancelButton;
    ImageView doneButton;
    /**
     * True when a pro menu was used and the user is not pro. updateProState recomputes it and
     * isProUsed returns it.
     */
    private boolean proTipShown;

    private ReshapeMaskControlView maskControl;
    private ReshapeControlView reshapeControl;
    /**
     * Either 1 or 2. It picks the tip text in showResizeTutorial and which highlights and controls
     * showGuide enables.
     */
    int resizeMode = 1;
    /**
     * True while the freeze sub-menu is open through its menu item. While it is set, the cancel
     * button leaves freeze instead of cancelling the panel.
     */
    private boolean freezeEntered = false;

    public EditRemodePanel(ImageEditActivity activity) {
        super(activity, DetectConfig.DetectMode.FACE);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_remode_panel;
    }

    @Override
    protected void onInit() {
        // Borrows the activity's shared title, done and cancel views. bindListeners then sets
        // their click listeners for this panel.
        panelNameView = activity.tvPanelName;
        doneButton = activity.opDoneIv;
        cancelButton = activity.opCancelIv;

        initPanel();
        bindListeners();
    }

    @Override
    protected void onShow() {
        super.onShow();
        if (switchView != null) {
            switchView.setChecked(false);
        }

        // Each visit starts with the filter enabled and out of freeze mode. onHide disables it
        // again and releases its data.
        editor.getReshapeFilter().setEnable(true);
        editor.getReshapeFilter().setFreezeMode(false);
        // Overlay views are created before resetMask, setDefaultRadii and updateSeekProgress run,
        // because those methods read or write the views.
        initControlView();
        initMaskView();
        setResizeAreaVisible(false);
        updateTabs(false);
        resetMask();

        applyTransform();
        showTutorialOnce(PanelType.RESHAPE);

        // Pushes the current round as a step onto each history, so both histories start from the
        // state on entry.
        applyStepRound(reshapeStepStack);
        applyStepRound(freezeStepStack);

        selectCurrentRound();

        // Tool and radii are reset before the menu and slider are bound, so both match RESHAPE at
        // its default radius (slider 50).
        resetReshapeType();
        setDefaultRadii();
        bindMenuData();
        updateUndoRedo();
        refreshState();
        updateSeekProgress();
        refreshTipText();

        // setCircleShown shows the brush circle and hides it again 300 ms later.
        setControlVisible(true);
        setCircleShown(true);

        EventReporter.report("reshape_enter", "2.3.0");
    }

    /**
     * Applies the current step's round after an undo or redo. For reshape tools it loads the
     * round's saved result file into the filter and restores the mask beans from
     * reshapeBeanSnapshot. For freeze tools it reads the filter's current data, saves it to a new
     * file and stores that path on the round. Both paths finish on the UI thread and stop early if
     * the panel was hidden meanwhile.
     */
    public void applyReshapeRound() {
        RoundReshapeInfo roundReshapeInfo = currentRoundInfo(true);
        if (ReshapeType.isReshapeMode(reshapeType)) {
            if (roundReshapeInfo != null) {
                showLoading(true);
                ImageFileUtil.loadBytes(roundReshapeInfo.getFilePath(),
                        (filePath, imageBytes) -> ThreadUtils.runOnUI(() -> {
                            if (!isShowing()) return;
                            showLoading(false);
                            editor.getReshapeFilter().setReshapeData(imageBytes);
                            roundReshapeInfo.setReshapeInfoBeans(RoundReshapeInfo.instanceCopyBean(reshapeBeanSnapshot));
                            roundReshapeInfo.setUsedReshape(editor.getReshapeFilter().hasReshapeIn(imageBytes));
                            saveRoundAndRefresh();
                        }));
            }
        } else {
            if (roundReshapeInfo != null && editor != null) {
                showLoading(true);
                // The filter's data is read inside the filter queue, not on the calling thread.
                // The save and the UI update follow as callbacks.
                editor.getReshapeFilter().queue(() -> {
                    byte[] image = editor.getReshapeFilter().getReshapeData();
                    ImageFileUtil.saveBytes(image, (filePath1, imageBytes1) ->
                            ThreadUtils.runOnUI(() -> {
                                if (!isShowing()) return;
                                showLoading(false);
                                roundReshapeInfo.setFilePath(filePath1);
                                roundReshapeInfo.setUsedReshape(editor.getReshapeFilter().hasReshapeIn(image));
                                // The saved state becomes the bean snapshot used by later reshape
                                // undo or redo.
                                reshapeBeanSnapshot = roundReshapeInfo.instanceCopyBean();
                                saveRoundAndRefresh();
                            }));
                });
            }
        }
    }

    /**
     * Steps of another edit type are ignored, but a null step still goes on. When the panel is
     * hidden, the activity's round-level RoundStep is replayed into RoundPool. When it is showing,
     * the active history moves forward one step and that round is applied to the filter.
     */
    @Override
    public void onRedo(EditStep editStep) {
        if (editStep != null && editStep.editType != 9) {
            return;
        }

        if (!isShowing()) {
            restoreRoundStep((RoundStep<RoundReshapeInfo>) editStep);
            refreshState();
            return;
        }

        FuncStep<RoundReshapeInfo> funcStep = currentStepStacker().next();
        restoreStepRound(funcStep);
        applyReshapeRound();
    }

    /**
     * Mirror of onRedo. When hidden, only steps of this panel's type are undone at round level
     * against previousStep. When showing, the active history moves back one step and that step's
     * round is restored and applied.
     */
    @Override
    public void onUndo(EditStep editStep, EditStep previousStep) {
        if (!isShowing()) {
            boolean currentStepValid = editStep != null && editStep.editType == 9;
            if (currentStepValid) {
                undoRoundStep((RoundStep<RoundReshapeInfo>) editStep, (RoundStep<RoundReshapeInfo>) previousStep);
                refreshState();
            }
            return;
        }

        FuncStep<RoundReshapeInfo> funcStep = currentStepStacker().prev();
        restoreStepRound(funcStep);
        applyReshapeRound();
    }

    @Override
    public void onEditTouch(MotionEvent event) {
        super.onEditTouch(event);
        if (editor == null) return;

        // While a finger is down the filter has no active round (id -1). On lift, the current
        // round is made active again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getReshapeFilter().setActiveRound(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getReshapeFilter().setActiveRound(getCurrentRoundId());
        }
    }

    @Override
    public void onVipStateChanged() {
        // Pro state is refreshed only once this panel's edits are in use.
        if (isUsed()) {
            refreshState();
        }
    }

    @Override
    protected boolean hasUndo() {
        // Reads only the reshape history. clearCurrentRound uses this result to decide whether the
        // round's mask beans may be wiped.
        return reshapeStepStack.currentPointer() > 0;
    }

    @Override
    public int getEditType() {
        return 9;
    }

    @Override
    protected EditRound<RoundReshapeInfo> createRound(int roundId) {
        // New rounds get an empty RoundReshapeInfo with the same id and are registered in
        // RoundPool at once.
        EditRound<RoundReshapeInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundReshapeInfo(round.id);
        RoundPool.getInstance().addReshapeRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteReshapeRound(id);
    }

    @Override
    public void onAddRoundStep(RoundStep step) {
        if (step.round != null) {
            // The pool receives the result of instanceCopy, not the step's own round object.
            RoundPool.getInstance().addReshapeRound(step.round.instanceCopy());
        }
        updateProState(false);
    }

    @Override
    protected void resetSelectedFace() {
        if (editor != null) {
            editor.getReshapeFilter().setSelectedFace(-1);
        }
    }

    @Override
    public PanelType getTutorialType() {
        if (reshapeType == ReshapeType.FREEZE) {
            return PanelType.FREEZE;
        } else {
            return PanelType.REMOLD;
        }
    }

    @Override
    protected void onCancel() {
        // Both histories are dropped on cancel and on done. Only done reports per-operation
        // statistics.
        clearStacks();
        refreshState();

        EventReporter.report("reshape_back", "2.3.0");
    }

    @Override
    protected void onDone() {
        clearStacks();
        refreshState();
        reportDoneStats();
    }

    @Override
    public boolean isProUsed() {
        return proTipShown;
    }

    @Override
    protected void onHide() {
        // Overlays are hidden and the filter disabled immediately. Cache clearing and the release
        // of the reshape and pointer filters are queued on the reshape filter. The mask view is
        // then emptied and released.
        super.onHide();
        freezeEntered = false;
        cancelButton.setImageResource(R.drawable.edit_tab_btn_cancel);
        selectCurrentRound();
        setControlVisible(false);
        setMaskVisible(false);
        setResizeAreaVisible(false);
        editor.getReshapeFilter().setEnable(false);
        editor.getReshapeFilter().queue(() -> {
            BitmapUtil.clearCache();
            editor.getReshapeFilter().clearData();
            editor.getReshapeFilter().release();
            editor.getPointerFilter().release();
        });
        if (maskControl != null) {
            maskControl.setMaskInfoBeanList(new ArrayList<>());
            maskControl.release();
        }
    }

    /**
     * Sends one event per non-freeze operation name. It sends a single freeze_donewithedit however
     * many of fill, clear, freeze and unfreeze appear, and sends reshape_donewithedit when
     * reshape, refine or resize is present; restore alone does not trigger it. Example: {reshape,
     * fill, freeze} gives reshape_reshape_done, one freeze_donewithedit and reshape_donewithedit.
     */
    private void reportDoneStats() {
        EventReporter.report("reshape_done", "1.4.0");

        Set<String> opNames = collectOperationNames();
        // Makes sure the freeze event is sent at most once per call.
        boolean b = false;
        for (String name : opNames) {
            if (!(name.equals("fill") || name.equals("clear") || name.equals("freeze") || name.equals("unfreeze"))) {
                EventReporter.report("reshape_" + name + "_done", "2.3.0");
                continue;
            }
            if (!b) {
                EventReporter.report("freeze_donewithedit", "2.3.0");
                b = true;
            }
        }

        if (opNames.contains("reshape") || opNames.contains("refine") || opNames.contains("resize")) {
            EventReporter.report("reshape_donewithedit", "2.3.0");
        }

        if (activity.fromModel) {
            for (String opName : opNames) {
                EventReporter.report("model_reshape_" + opName + "_done", "2.3.0");
            }
        }
    }

    /**
     * Builds the set of operation names over every reshape round in RoundPool. Each mask bean adds
     * one name: clear is checked before fill, then freeze when the bean's paint has no xfermode,
     * otherwise unfreeze. Each non-null round also adds one tool name, and any type other than
     * RESHAPE, REFINE or RESIZE counts as restore. The set removes duplicates across rounds.
     */
    private Set<String> collectOperationNames() {
        Set<String> opNames = new HashSet<>();
        List<EditRound<RoundReshapeInfo>> reshapeRoundList = RoundPool.getInstance().getReshapeRoundList();
        List<RoundReshapeInfo> roundInfoList = new ArrayList<>();
        for (EditRound<RoundReshapeInfo> reshapeRound : reshapeRoundList) {
            roundInfoList.add(reshapeRound.editInfo);
        }
        for (RoundReshapeInfo roundReshapeInfo : roundInfoList) {
            if (roundReshapeInfo == null) continue;

            if (!roundReshapeInfo.getReshapeInfoBeans().isEmpty()) {
                for (int i = 0; i < roundReshapeInfo.getReshapeInfoBeans().size(); i++) {
                    if (roundReshapeInfo.getReshapeInfoBeans().get(i).isClear()) {
                        opNames.add("clear");
                    } else if (roundReshapeInfo.getReshapeInfoBeans().get(i).isFill()) {
                        opNames.add("fill");
                    } else if (roundReshapeInfo.getReshapeInfoBeans().get(i).getPaint().getXfermode() == null) {
                        opNames.add("freeze");
                    } else {
                        opNames.add("unfreeze");
                    }
                }
            }

            if (roundReshapeInfo.reshape == ReshapeType.RESHAPE) {
                opNames.add("reshape");
            } else if (roundReshapeInfo.reshape == ReshapeType.REFINE) {
                opNames.add("refine");
            } else if (roundReshapeInfo.reshape == ReshapeType.RESIZE) {
                opNames.add("resize");
            } else {
                opNames.add("restore");
            }
        }
        return opNames;
    }

    // Reshape tools and freeze tools keep separate undo/redo histories.
    private StepStacker<FuncStep<RoundReshapeInfo>> currentStepStacker() {
        return ReshapeType.isReshapeMode(reshapeType) ? reshapeStepStack : freezeStepStack;
    }

    @Override
    protected void onBeforeCancel() {
        clearCurrentRound();
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed while the resize tutorial waits for the user.
        if (resizeTutorialPending) {
            return true;
        }

        // In freeze tools, back leaves the sub-menu rather than the panel.
        if (!ReshapeType.isReshapeMode(reshapeType)) {
            exitFreeze();
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * The title follows the tool. For RESIZE it also depends on whether the zoom switch is on.
     */
    public void refreshTipText() {
        if (reshapeType == ReshapeType.RESHAPE || reshapeType == ReshapeType.REFINE) {
            panelNameView.setText(R.string.reshape_reshape_tip);
        } else if (reshapeType == ReshapeType.RESIZE) {
            panelNameView.setText(switchView.isChecked() ? R.string.reshape_guid_tip3 : R.string.reshape_resize_tip);
        } else if (reshapeType == ReshapeType.RESTORE) {
            panelNameView.setText(R.string.reshape_restore_tip);
        } else if (reshapeType == ReshapeType.FREEZE) {
            panelNameView.setText(R.string.reshape_freeze_tip);
        } else if (reshapeType == ReshapeType.ERASE) {
            panelNameView.setText(R.string.reshape_clear_tip);
        } else {
            panelNameView.setText("");
        }
    }

    protected void refreshCanvas() {
        updateCanvasBitmap(true);
    }

    private void refreshState() {
        updateProState(true);
    }

    private void initPanel() {
        initSeekBar();
        initMenu();
    }

    private void initSeekBar() {
        mSbRemode.setSeekBarListener(seekBarListener);
        mSbRemode.setProgress(0);
        updateSeekProgress();
    }

    private void initMenu() {
        menuAdapter = new RemodeMenuAdapter();
        // Five items share the screen width minus 3 dp. Example: at 1080 px wide with 3 dp equal
        // to 9 px, each item is (1080 - 9) / 5 = 214 px.
        menuAdapter.setItemWidth((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(3.0f)) / 5.f));
        menuAdapter.setItemSpacing(0);
        menuAdapter.setSelectEnable(true);
        remodeRv.setAdapter(menuAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        remodeRv.setLayoutManager(linearLayoutManager);
        // Change animations are turned off, so refreshItem redraws a menu item in place without
        // the default cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) remodeRv.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        initMenuData();
        menuAdapter.setMenuSelectListener(menuSelectListener);
    }

    private void initMenuData() {
        // Main menu ids 2080 to 2084 are matched in menuSelectListener and isReshapeMenuId. The
        // resize item is multi-state, so updateResizeMenu can give it three looks.
        mainMenuList = new ArrayList<>(5);
        mainMenuList.add(new MenuBean(2080, getString(R.string.menu_remode_reshape), R.drawable.xt_selector_remode_reshape, "reshape"));
        mainMenuList.add(new MenuBean(2081, getString(R.string.menu_remode_refine), R.drawable.xt_selector_remode_refine, "refine"));
        MultiStateMenuBean resizeBean = new MultiStateMenuBean(2082, getString(R.string.menu_remode_resize), R.drawable.xt_selector_remode_resize, "resize");
        resizeBean.multiState = true;
        mainMenuList.add(resizeBean);
        mainMenuList.add(new MenuBean(2083, getString(R.string.menu_remode_restore), R.drawable.xt_selector_remode_restore, "restore"));
        mainMenuList.add(new MenuBean(2084, getString(R.string.menu_remode_freeze), R.drawable.xt_selector_remode_freeze, true, "freeze"));

        // Freeze sub-menu ids 6 to 9 are matched in menuSelectListener. onClearMenu and onFillMenu
        // pick entries by list position, so the order of this list matters.
        freezeMenuList = new ArrayList<>(4);
        freezeMenuList.add(new MenuBean(6, getString(R.string.menu_remode_freeze), R.drawable.xt_selector_remode_freeze, "freeze"));
        freezeMenuList.add(new MenuBean(7, getString(R.string.menu_remode_unfreeze), R.drawable.xt_selector_remode_unfreeze, "unfreeze"));
        freezeMenuList.add(new MenuBean(8, getString(R.string.menu_remode_fill), R.drawable.xt_selector_remode_fill, "fill"));
        freezeMenuList.add(new MenuBean(9, getString(R.string.menu_remode_clear), R.drawable.xt_selector_remode_delected, "delete"));

        bindMenuData();
    }

    /**
     * Restores the main menu and selects its first entry.
     */
    private void bindMenuData() {
        menuAdapter.setData(mainMenuList);
        menuAdapter.callSelectPosition(0);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(view -> onCancelClicked());
        doneButton.setOnClickListener(view -> activity.clickOpDone());
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged());
    }

    void onSwitchChanged() {
        // Ignored until the editor is ready, since onResizeZoomChanged reaches into the reshape
        // control and the menu.
        if (editor != null && editor.isReady()) {
            onResizeZoomChanged();
            refreshTipText();
        }
    }

    /**
     * Updates the usedPro flag on each main menu bean. Non-pro beans are cleared. A pro bean is
     * marked when any round's last mask bean is flagged usedFreeze; only the last bean of each
     * round is checked. Returns true if any bean was marked. updateProState then refreshes the
     * adapter so it picks up the written flags.
     */
    private boolean hasProMenuUsed() {
        if (mainMenuList == null) return false;
        List<EditRound<RoundReshapeInfo>> roundList = RoundPool.getInstance().getReshapeRoundList();
        List<RoundReshapeInfo> beanList = new ArrayList<>();
        for (EditRound<RoundReshapeInfo> round : roundList) {
            beanList.add(round.editInfo);
        }

        boolean useProFeature = false;
        for (MenuBean bean : mainMenuList) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }

            bean.usedPro = false;
            for (RoundReshapeInfo roundReshapeInfo : beanList) {
                if (!roundReshapeInfo.getReshapeInfoBeans().isEmpty()) {
                    // Overwritten for each round; the break below keeps the first true result.
                    bean.usedPro = roundReshapeInfo.getReshapeInfoBeans().get(roundReshapeInfo.getReshapeInfoBeans().size() - 1).isUsedFreeze();
                }

                if (bean.usedPro) {
                    break;
                }
            }

            useProFeature = useProFeature || bean.usedPro;
        }

        return useProFeature;
    }

    private void applyTransform() {
        // Transform setup is queued on the filter along with other filter work.
        editor.getReshapeFilter().queue(() -> BitmapUtil.initTransform(activity.getTransformHelper()));
    }

    private void updateTabs(boolean showPicture) {
        // The tab highlight follows the zoom switch. After it, the control's zoom permission and
        // the resize item's look are updated.
        if (switchView.isChecked()) {
            showPictureTab();
        } else {
            showAreaTab();
        }

        updateResizeZoom();
    }

    private void showAreaTab() {
        tvArea.setSelected(true);
        tvPicture.setSelected(false);
        tvArea.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tvPicture.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    private void showPictureTab() {
        tvArea.setSelected(false);
        tvPicture.setSelected(true);
        tvArea.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        tvPicture.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * Central tool switch. It sets fillMode and freezeMode from the requested type and maps fill
     * types to ERASE and freeze types to FREEZE. It passes the stored type to both overlay views,
     * then refreshes undo and redo for the history that type selects, along with the resize item,
     * the slider and the title.
     */
    private void setReshapeType(ReshapeType reshapeType) {
        // The area/picture tab row is only visible for resize.
        setResizeAreaVisible(ReshapeType.isResize(reshapeType));

        this.freezeMode = ReshapeType.isFreezeType(reshapeType);
        this.fillMode = ReshapeType.isFillType(reshapeType);
        if (ReshapeType.isFillType(reshapeType)) {
            this.reshapeType = ReshapeType.ERASE;
        } else if (ReshapeType.isFreezeType(reshapeType)) {
            this.reshapeType = ReshapeType.FREEZE;
        } else {
            this.reshapeType = reshapeType;
        }
        if (reshapeControl != null) {
            reshapeControl.setReshapeType(this.reshapeType);
        }
        if (maskControl != null) {
            maskControl.setReshapeType(this.reshapeType);
        }
        updateUndoRedo();
        updateResizeMenu();

        updateSeekProgress();
        refreshTipText();
    }

    private void setResizeAreaVisible(boolean visible) {
        clResizeChooseArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the mode even when the tutorial is skipped because
     * EditStatus.showedReshapeResizeTutorial is set. Otherwise it blocks back and, 200 ms later,
     * highlights the zoom switch with a tip placed above it: 60 dp up for text over 40 characters,
     * else 50 dp. Example: with the switch at y 1500 px, short text and a density of 3, the top
     * margin is 1500 - 150 = 1350.
     */
    final void showResizeTutorial(int resizeMode) {
        this.resizeMode = resizeMode;
        if (EditStatus.showedReshapeResizeTutorial) {
            return;
        }

        resizeTutorialPending = true;

        ThreadUtils.runOnUIDelayed(() -> {
            if (isReleased()) return;

            // Wait until the menu has been laid out.
            if (remodeRv.getWidth() == 0) {
                // Retries every 200 ms until the menu has a width. The isReleased check above ends
                // the loop.
                showResizeTutorial(resizeMode);
                return;
            }

            int[] outLocation = new int[2];
            switchView.getLocationOnScreen(outLocation);

            String text = getString(resizeMode == 1 ? R.string.reshape_guid_tip1 : R.string.reshape_guid_tip2);
            HighlightView highlightView = new HighlightView(activity);
            HighlightView.HighlightBuilder highlightBuilder = new HighlightView.HighlightBuilder()
                    .setTarget(switchView, HighlightView.HighlightShape.Circle);
            highlightBuilder.setTouchable(false);
            highlightView.addHighlight(highlightBuilder.build());
            // Tapping the highlight dismisses it, applies the switch state and moves on to the
            // second guide.
            highlightView.setOnHighlightClickListener((v, event) -> {
                highlightView.dismiss();
                onSwitchChanged();
                showGuide();
                return false;
            });
            highlightView.show();
            highlightView.attach();

            int offsetTop = ScreenUtils.dpToPx(text.length() > 40 ? 60.0f : 50.0f);
            View tipView = LayoutInflater.from(activity).inflate(R.layout.view_guide_reshape1, null);
            highlightView.addView(tipView);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipView.getLayoutParams();
            params.topMargin = outLocation[1] - offsetTop;
            TextView textView = tipView.findViewById(R.id.tv_tip);
            textView.setText(text);
            tipView.setLayoutParams(params);
        }, 200);
    }

    /**
     * Pro pointer draws are dropped when ClickThrottle reports calls that come too often. A locked
     * panel draws nothing. The pointer is drawn on the filter queue through maskDrawCallback.
     */
    private void applyReshapeDraw(boolean useProPin, float[] points) {
        boolean tooFast = ClickThrottle.isTooFrequent(41);
        if (tooFast && useProPin) return;
        if (isLocked()) return;

        editor.getReshapeFilter().queue(() -> {
            editor.getPointerFilter().setProPointer(useProPin);
            editor.getPointerFilter().drawPointer(points, activity.displayView.getDisplayInfo(), maskDrawCallback);
        });
    }

    /**
     * Resize item look: changed when resizing with zoom on, active when resizing with zoom off,
     * inactive for any other tool.
     */
    private void updateResizeMenu() {
        Pair pair = menuAdapter.findById(2082);
        if (pair == null) return;
        int pos = (Integer) pair.first;
        MultiStateMenuBean bean = (MultiStateMenuBean) pair.second;
        if (switchView.isChecked() && ReshapeType.isResize(this.reshapeType)) {
            bean.setChanged();
        } else if (!switchView.isChecked() && ReshapeType.isResize(this.reshapeType)) {
            bean.setActive();
        } else {
            bean.setInActive();
        }
        menuAdapter.refreshItem(pos);
    }

    public void onResizeZoomChanged() {
        updateTabs(switchView.isChecked());
        EventReporter.report("reshape_resize_zoom_" + (switchView.isChecked() ? "on" : "off"), "2.6.0");
    }

    private void updateResizeZoom() {
        // The control may zoom only while the switch is off.
        reshapeControl.setCanReshapeZoom(!switchView.isChecked());

        updateResizeMenu();
    }

    /**
     * Created once and kept across visits. It is added over the image in the panel frame and fills
     * it.
     */
    private void initControlView() {
        if (reshapeControl == null) {
            reshapeControl = new ReshapeControlView(activity);
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            reshapeControl.setTransformHelper(activity.getTransformHelper());
            reshapeControl.setVisibility(View.VISIBLE);
            reshapeControl.setReshapeType(this.reshapeType);
            correctPanelFrame().addView(reshapeControl, lp);
            setDefaultRadii();
            reshapeControl.setOnReshapeListener(reshapeListener);
        }
    }

    /**
     * Posted to the control's message queue. Showing the circle is only a flash, because it is
     * hidden again 300 ms later.
     */
    private void setCircleShown(boolean show) {
        if (reshapeControl != null) {
            reshapeControl.post(() -> {
                reshapeControl.setShowCircle(show);
                if (!show) {
                    reshapeControl.setShowCircle(false);
                } else {
                    ThreadUtils.runOnUIDelayed(() -> {
                        if (reshapeControl != null) {
                            reshapeControl.setShowCircle(false);
                        }
                    }, 300);
                }
            });
        }
    }

    /**
     * Resize stroke: the filter change is applied directly, and the tool is recorded on the round
     * so collectOperationNames can report it.
     */
    private void applyReshapeAt(PointF pos, float radius, float alpha) {
        if (editor != null) {
            RoundReshapeInfo roundReshapeInfo = currentRoundInfo(true);
            editor.getReshapeFilter().reshapeAt(pos, radius, alpha);

            roundReshapeInfo.reshape = reshapeType;
        }

    }

    /**
     * Gives the current round fresh info: a new RoundReshapeInfo with the round's id, or the
     * result of instanceCopy on existing info. It is called at the start of each stroke, so the
     * stroke edits a new object rather than the one a step may still hold.
     */
    private RoundReshapeInfo ensureRoundInfo() {
        EditRound<RoundReshapeInfo> round = getCurrentRound(true);
        RoundReshapeInfo roundInfo = new RoundReshapeInfo(round.id);
        RoundReshapeInfo beanInfo = currentRoundInfo(false);
        if (beanInfo != null) {
            roundInfo = beanInfo.instanceCopy();
        }
        round.editInfo = roundInfo;
        return roundInfo;
    }

    /**
     * Second guide, shown 200 ms after the switch highlight. It targets the third visible menu
     * child (the resize item), the title and the switch. Mode 2 highlights all three; mode 1 keeps
     * the switch clickable and shows the tip. The menu and top buttons stay disabled until the
     * control's guide listener fires, which re-enables them and clears resizeTutorialPending.
     */
    private void showGuide() {
        ThreadUtils.runOnUIDelayed(() -> {
            if (isReleased()) return;

            View resizeView = remodeRv.getChildAt(2);
            HighlightView.HighlightBuilder menuBuilder = new HighlightView.HighlightBuilder()
                    .setTarget(resizeView, HighlightView.HighlightShape.Rectangle);
            menuBuilder.setPadding(0.1f);
            HighlightView.HighlightItem menuItem = menuBuilder.build();
            HighlightView.HighlightBuilder tipBuilder = new HighlightView.HighlightBuilder()
                    .setTarget(panelNameView, HighlightView.HighlightShape.Rectangle);
            tipBuilder.setPadding(0.1f);
            HighlightView.HighlightItem tipItem = tipBuilder.build();
            HighlightView.HighlightItem switchItem = new HighlightView.HighlightBuilder()
                    .setTarget(switchView, HighlightView.HighlightShape.Circle)
                    .build();

            ReshapeGuideView guideView = new ReshapeGuideView(activity);
            if (resizeMode == 2) {
                guideView.addHighlights(Arrays.asList(menuItem, tipItem, switchItem));
            }
            menuAdapter.setClickEnable(false);
            guideView.setHintVisibility(View.VISIBLE);
            guideView.setCancelable(false);
            guideView.attach();

            switchView.setClickable(resizeMode == 1);

            guideView.showGuide();
            setActionsClickable(false);
            guideView.setTipVisible(resizeMode == 1);
            reshapeControl.setOnGuideListener(guide -> {
                onResizeZoomChanged();
                guideView.setVisibility(View.GONE);
                setActionsClickable(true);
                menuAdapter.setClickEnable(true);
                switchView.setClickable(true);
                resizeTutorialPending = false;
            });
        }, 200);
    }

    /**
     * Created once. It starts invisible and only enterFreeze shows it.
     */
    private void initMaskView() {
        if (maskControl == null) {
            maskControl = new ReshapeMaskControlView(activity);
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            maskControl.setTransformHelper(activity.getTransformHelper());
            setMaskVisible(false);
            correctPanelFrame().addView(maskControl, lp);
            maskControl.setOnDrawControlListener(maskListener);
        }
    }

    private void setMaskVisible(boolean visible) {
        if (maskControl != null) {
            maskControl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs at the end of a reshape stroke. It renders, then on the filter queue saves the result
     * bytes to a file. Back on the UI thread it stores the path and pushes a reshape step. Nothing
     * is recorded if the panel was hidden before the save returned.
     */
    private void saveReshapeResult() {
        requestRender();
        showLoading(true);
        editor.getReshapeFilter().queue(() -> ImageFileUtil.saveBytes(editor.getReshapeFilter().getReshapeData(),
                (filePath, imageBytes) -> {
                    if (!isShowing()) return;
                    ThreadUtils.runOnUI(() -> {
                        showLoading(false);
                        currentRoundInfo(true).setFilePath(filePath);
                        applyStepRound(reshapeStepStack);
                    });
                }));
    }

    /**
     * Used by the resize guide to lock the activity's top buttons while it runs.
     */
    final void setActionsClickable(boolean clickable) {
        activity.opCancelIv.setClickable(clickable);
        activity.opDoneIv.setClickable(clickable);
        activity.tutorialsIv.setClickable(clickable);
    }

    private void onCancelClicked() {
        // Inside the freeze sub-menu, cancel acts as "leave freeze" and restores the cancel icon.
        if (freezeEntered) {
            freezeEntered = false;
            cancelButton.setImageResource(R.drawable.edit_tab_btn_cancel);
            exitFreeze();
        } else {
            activity.clickOpCancel();
        }
    }

    /**
     * Passes the mask view's canvas bitmap, scaled by 0.6, to the filter as the freeze mask
     * through editor.post. It renders only when refresh is true, so applyMaskDraw can update the
     * mask without an extra render.
     */
    protected void updateCanvasBitmap(boolean refresh) {
        editor.post(() -> {
            if (maskControl != null) {
                editor.getReshapeFilter().setFreezeMask(BitmapUtil.scale(maskControl.getCanvasBitmap(), 0.6f));
                if (refresh) {
                    requestRender();
                }
            }
        });
    }

    /**
     * Leaves the freeze sub-menu. It turns off the filter's freeze mode, hides the mask, restores
     * the main menu and returns to the tool that was active before freeze. On the queue it resets
     * the filter to the image size, then reloads the round's mask beans.
     */
    private void exitFreeze() {
        editor.getReshapeFilter().setFreezeMode(false);
        setMaskVisible(false);

        menuAdapter.setData(mainMenuList);
        // Indexes mainMenuList by the enum ordinal, so lastReshapeType's ordinal must match that
        // tool's position in the list.
        MenuBean menuBean = mainMenuList.get(lastReshapeType.ordinal());
        menuAdapter.selectById(menuBean.id);
        setReshapeType(lastReshapeType);

        editor.getReshapeFilter().queue(() -> editor.getReshapeFilter().resetSize(editor.getImageWidth(), editor.getImageHeight()));
        refreshMaskBeans();
        refreshState();

        // Brings back the done button that enterFreeze hid.
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the round's beans into the mask view on the filter queue. If loading fails, undoStep
     * removes freeze steps from the reshape history; otherwise the result is rendered.
     */
    private void refreshMaskBeans() {
        if (maskControl == null) return;

        RoundReshapeInfo roundReshapeInfo = currentRoundInfo(true);
        editor.getReshapeFilter().queue(() -> maskControl.loadMaskBeans(roundReshapeInfo.getReshapeInfoBeans(), succeed -> {
            if (!succeed) {
                ThreadUtils.runOnUI(this::undoStep);
            } else {
                requestRender();
            }
        }));
    }

    private void setMaskBeans(List<RoundReshapeInfo.ReshapeInfoBean> beans) {
        if (maskControl != null) {
            maskControl.setMaskInfoBeanList(beans);
        }
    }

    /**
     * Clears the whole mask, then selects the freeze entry so drawing continues in freeze.
     */
    private void onClearMenu() {
        if (maskControl != null) {
            maskControl.clearMask();

            menuAdapter.selectItem(freezeMenuList.get(0));
            refreshCanvas();
        }
    }

    /**
     * Fills the whole mask, then selects the unfreeze entry.
     */
    private void onFillMenu() {
        if (maskControl != null) {
            maskControl.fillMask();

            menuAdapter.selectItem(freezeMenuList.get(1));
            refreshCanvas();
        }
    }

    /**
     * Shows the mask view and hides the done button until exitFreeze, so the panel can only be
     * finished from the main menu.
     */
    private void enterFreeze() {
        setMaskVisible(true);
        setTutorialType(PanelType.FREEZE);
        refreshCanvas();

        editor.getReshapeFilter().setFreezeMode(true);
        doneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns the finished mask stroke into one bean built from the mask's points and paint and the
     * current fill/freeze flags. Fill and freeze beans are pushed straight to the mask view. The
     * flags are then cleared and a freeze step is recorded.
     */
    private void commitReshapeBean() {
        RoundReshapeInfo roundReshapeInfo = currentRoundInfo(true);
        RoundReshapeInfo.ReshapeInfoBean bean = new RoundReshapeInfo.ReshapeInfoBean(
                maskControl.getCurrentPointFList(), maskControl.getPaint(), fillMode, freezeMode);
        roundReshapeInfo.reshapeInfoBeans.add(bean);
        if (freezeMode || fillMode) {
            setMaskBeans(roundReshapeInfo.reshapeInfoBeans);
        }
        fillMode = false;
        freezeMode = false;
        applyStepRound(freezeStepStack);
    }

    /**
     * Common tail once a step has been applied. The mask view gets the round's beans, then
     * undo/redo, pro state and the slider are refreshed. Freeze tools rebuild the freeze mask;
     * reshape tools only render.
     */
    private void saveRoundAndRefresh() {
        setMaskBeans(currentRoundInfo(true).getReshapeInfoBeans());
        updateUndoRedo();
        refreshState();
        updateSeekProgress();
        if (!ReshapeType.isReshapeMode(reshapeType)) {
            refreshCanvas();
            return;
        }
        requestRender();
    }

    /**
     * Like applyReshapeDraw, but without the lock check, and it refreshes the freeze mask before
     * drawing the pointer.
     */
    private void applyMaskDraw(boolean pro, float[] points) {
        boolean tooFast = ClickThrottle.isTooFrequent(41);
        if (tooFast && pro) return;

        updateCanvasBitmap(false);
        editor.getReshapeFilter().queue(() -> {
            editor.getPointerFilter().setProPointer(pro);
            editor.getPointerFilter().drawPointer(points, activity.displayView.getDisplayInfo(), maskDrawCallback);
        });
    }

    /**
     * Returns null when there is no current round. With createIfAbsent, missing info is filled in
     * through ensureRoundInfo.
     */
    private RoundReshapeInfo currentRoundInfo(boolean createIfAbsent) {
        EditRound<RoundReshapeInfo> currentRound = getCurrentRound(createIfAbsent);
        if (currentRound == null) return null;

        RoundReshapeInfo currentInfo = currentRound.editInfo;
        if (currentInfo == null && createIfAbsent) {
            currentInfo = ensureRoundInfo();
        }
        return currentInfo;
    }

    /**
     * Records a step for the current round. On the filter queue it updates usedReshape. A missing
     * round is pushed as a null step. Otherwise the round's beans are loaded into the mask view;
     * the load result marks the last bean's usedFreeze, and then a copy of the round and a new
     * bean snapshot are taken and pushed with that result as usedPro. The work moves between the
     * filter queue and the UI thread several times, and the last part stops if the panel was
     * hidden or released.
     */
    private void applyStepRound(StepStacker<FuncStep<RoundReshapeInfo>> stepStacker) {
        EditRound<RoundReshapeInfo> currentRound = RoundPool.getInstance()
                .findReshapeRound(getCurrentRoundId());
        editor.getReshapeFilter().queue(() -> {
            if (currentRound != null && currentRound.editInfo != null) {
                currentRound.editInfo.setUsedReshape(editor.getReshapeFilter().hasReshape());
            }
            if (currentRound == null) {
                ThreadUtils.runOnUI(() -> pushStep(stepStacker, null, false));
            } else {
                ThreadUtils.runOnUI(() -> editor.getReshapeFilter().queue(() -> maskControl.loadMaskBeans(
                        currentRound.editInfo.getReshapeInfoBeans(),
                        succeed -> ThreadUtils.runOnUI(() -> {
                            if (!isShowing() || isReleased()) return;
                            if (currentRound.editInfo != null && !currentRound.editInfo.getReshapeInfoBeans().isEmpty()) {
                                List<RoundReshapeInfo.ReshapeInfoBean> reshapeInfoBeans = currentRound.editInfo.getReshapeInfoBeans();
                                reshapeInfoBeans.get(reshapeInfoBeans.size() - 1).setUsedFreeze(succeed);
                            }

                            EditRound<RoundReshapeInfo> roundSnapShot = currentRound.instanceCopy();
                            reshapeBeanSnapshot = currentRound.editInfo.instanceCopyBean();
                            pushStep(stepStacker, roundSnapShot, succeed);
                        }))));
            }
        });
    }

    @Override
    public void onSave() {
        // Nothing is reported when this panel's edits are not in use.
        if (!isUsed()) return;

        EditAnalytics.onReshapeSave();
        EventReporter.report("savewith_reshape", "1.4.0");
        recordFuncUsed(3);

        Set<String> opNames = collectOperationNames();
        for (String name : opNames) {
            EventReporter.report("reshape_" + name + "_save", "2.3.0");
        }
        for (String name : opNames) {
            // A single savewith_freeze is sent if any freeze-type name is present.
            if (name.equals("fill") || name.equals("clear") || name.equals("freeze") || name.equals("unfreeze")) {
                EventReporter.report("savewith_freeze", "1.4.0");
                break;
            }
        }
    }

    /**
     * Removes every freeze step from the reshape history after a failed mask load, then reloads
     * the result file of the step that is now current. If that step has no info, the filter data
     * is reset and the round's file path is cleared.
     */
    private void undoStep() {
        removeFutureSteps();

        int currentStep = reshapeStepStack.currentPointer();
        List<Integer> removeIndices = new ArrayList<>();
        List<FuncStep<RoundReshapeInfo>> stepList = reshapeStepStack.getStepList();
        // Indices are collected from the end, so removing them one by one never shifts an index
        // still waiting to be removed.
        for (int i = stepList.size() - 1; i >= 0; i--) {
            FuncStep<RoundReshapeInfo> funcStep = stepList.get(i);
            if (isFreezeStep(funcStep)) {
                removeIndices.add(i);
            }
        }

        for (Integer removeIndex : removeIndices) {
            reshapeStepStack.removeSubList(removeIndex, removeIndex + 1);
        }
        // The pointer moves back by the number of steps removed. Example: pointer 5 with two
        // freeze steps removed becomes 3.
        reshapeStepStack.movePointer(currentStep - removeIndices.size());

        FuncStep<RoundReshapeInfo> currentStep1 = reshapeStepStack.getCurrent();
        if (currentStep1 != null && currentStep1.round != null && currentStep1.round.editInfo != null) {
            showLoading(true);
            ImageFileUtil.loadBytes(currentStep1.round.editInfo.getFilePath(), (filePath, imageBytes) -> ThreadUtils.runOnUI(() -> {
                if (isShowing()) {
                    showLoading(false);
                    editor.getReshapeFilter().setReshapeData(imageBytes);
                    currentRoundInfo(true).setFilePath(currentStep1.round.editInfo.getFilePath());
                    updateUndoRedo();
                    requestRender();
                }
            }));
        } else {
            editor.getReshapeFilter().resetData();
            currentRoundInfo(true).setFilePath(null);
            updateUndoRedo();
            requestRender();
        }
    }

    /**
     * A step without a round or info counts as not freeze.
     */
    private boolean isFreezeStep(FuncStep<RoundReshapeInfo> funcStep) {
        if (funcStep != null && funcStep.round != null && funcStep.round.editInfo != null) {
            return funcStep.round.editInfo.isUsedFreeze();
        }
        return false;
    }

    /**
     * A step with no round means "no edits": the current round is deleted from the pool and
     * cleared. Otherwise the step's round is added when the panel has none, or its info is copied
     * into the pool's round when the ids match. With a different id nothing changes.
     */
    private void restoreStepRound(FuncStep<RoundReshapeInfo> curStep) {
        if (curStep == null || curStep.round == null) {
            RoundPool.getInstance().deleteReshapeRound(getCurrentRoundId());
            clearEditRound();

        } else {
            EditRound<RoundReshapeInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundToPool(curStep.round);
            } else if (round.id == curStep.round.id) {
                updateRoundInfo(curStep.round);
            }
        }
    }

    /**
     * Round-level redo: the pool receives a copy of the step's round, and the step's saved image
     * is loaded if it has one.
     */
    private void restoreRoundStep(RoundStep<RoundReshapeInfo> roundStep) {
        if (roundStep == null) return;

        if (roundStep.round != null) {
            RoundPool.getInstance().addReshapeRound(roundStep.round.instanceCopy());
        }

        if (roundStep.roundImage != null) {
            loadRoundImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }

    /**
     * Round-level undo: the previous step's image is loaded, or the base filter is reset when
     * there is none. Then the current step's round is removed, or all reshape rounds are cleared
     * when there is no current step.
     */
    private void undoRoundStep(RoundStep<RoundReshapeInfo> currentStep, RoundStep<RoundReshapeInfo> previousStep) {
        if (previousStep != null && previousStep.roundImage != null) {
            loadRoundImage(previousStep.roundImage.path, previousStep.roundImage.width, previousStep.roundImage.height);
        } else {
            editor.getBaseFilter().reset();
        }

        if (currentStep == null) {
            RoundPool.getInstance().clearReshapeRound();
            return;
        }

        if (currentStep.round != null) {
            RoundPool.getInstance().deleteReshapeRound(currentStep.round.id);
        }
    }

    private void selectCurrentRound() {
        editor.getReshapeFilter().setActiveRound(getCurrentRoundId());
    }

    /**
     * The copy becomes the panel's edit round only while showing, so a hidden panel never picks up
     * a round from the pool this way.
     */
    private void addRoundToPool(EditRound<RoundReshapeInfo> round) {
        EditRound<RoundReshapeInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addReshapeRound(roundCopy);
        if (isShowing()) {
            editRound = roundCopy;
        }
    }

    /**
     * Expects the pool to hold a round with this id. restoreStepRound only calls it when the ids
     * match.
     */
    private void updateRoundInfo(EditRound<RoundReshapeInfo> round) {
        EditRound<RoundReshapeInfo> tempRound = RoundPool.getInstance().findReshapeRound(round.id);
        tempRound.editInfo = round.editInfo.instanceCopy();
    }

    private void resetMask() {
        if (maskControl != null) {
            maskControl.reset();
        }
    }

    /**
     * Radii are stored on the ReshapeType enum constants, so every user of those constants sees
     * them. 0.0435 maps to slider position 50 in updateSeekProgress.
     */
    private void setDefaultRadii() {
        ReshapeType.RESHAPE.setRadius(0.0435f);
        ReshapeType.REFINE.setRadius(0.0435f);
        ReshapeType.RESTORE.setRadius(0.0435f);
        ReshapeType.FREEZE.setRadius(EditConst.RESHAPE_FREEZE_DEFAULT);

        if (maskControl != null) {
            maskControl.setRadius(ReshapeType.FREEZE.getRadius());
        }
    }

    /**
     * Clears the bean snapshot and returns the panel and both overlays to RESHAPE.
     */
    private void resetReshapeType() {
        reshapeBeanSnapshot.clear();
        reshapeType = ReshapeType.RESHAPE;
        if (maskControl != null) {
            maskControl.setReshapeType(reshapeType);
        }
        if (reshapeControl != null) {
            reshapeControl.setReshapeType(ReshapeType.RESHAPE);
        }
    }

    private void setControlVisible(boolean visible) {
        if (reshapeControl != null) {
            reshapeControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always drops the snapshot. The round's mask beans are cleared only when the reshape history
     * has no undo step.
     */
    private void clearCurrentRound() {
        reshapeBeanSnapshot.clear();
        RoundReshapeInfo roundReshapeInfo = currentRoundInfo(false);
        if (!hasUndo() && roundReshapeInfo != null) {
            roundReshapeInfo.reshapeInfoBeans.clear();
        }
    }

    private void clearStacks() {
        reshapeStepStack.clear();
        freezeStepStack.clear();
    }

    private boolean isReshapeMenuId(int menuId) {
        return menuId == 2080
                || menuId == 2081
                || menuId == 2082
                || menuId == 2083;
    }

    /**
     * Tool active before the last menu switch; exitFreeze returns to it.
     */
    private ReshapeType lastReshapeType = ReshapeType.RESHAPE;

    private void updateUndoRedo() {
        // The undo and redo buttons follow whichever history the current tool selects.
        activity.updateUndoRedo(currentStepStacker().hasPrev(), currentStepStacker().hasNext());
    }

    /**
     * Pro applies only when a pro menu was used and the user is not pro. The activity's pro mark
     * is always updated; the menu is redrawn only while showing.
     */
    private void updateProState(boolean usedNow) {
        proTipShown = hasProMenuUsed() && !VipManager.getInstance().isPro();
        activity.setMenuProUsed(3, proTipShown);
        if (menuAdapter != null) {
            if (isShowing())
                menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes usedPro onto the round's info before wrapping it in a FuncStep of type 9 with the
     * selected face. A null round is pushed as-is, and restoreStepRound reads it as "no round".
     */
    private void pushStep(StepStacker<FuncStep<RoundReshapeInfo>> stepStacker, EditRound<RoundReshapeInfo> currentRound, boolean usedPro) {
        if (currentRound != null && currentRound.editInfo != null) {
            currentRound.editInfo.setUsedFreeze(usedPro);
        }

        stepStacker.push(new FuncStep<>(9, currentRound, EditStatus.selectedFace));
        updateUndoRedo();
        updateProState(false);
    }

    /**
     * If any step after the pointer is a freeze step, removeSubList is called at the current
     * pointer to cut the reshape history there; otherwise the history stays as it is.
     */
    private void removeFutureSteps() {
        List<FuncStep<RoundReshapeInfo>> stepList = reshapeStepStack.getStepList();
        int currentStepPointer = reshapeStepStack.currentPointer();
        boolean shouldSnap = false;
        for (int i = 0; i < stepList.size(); i++) {
            FuncStep<RoundReshapeInfo> nextStep = stepList.get(i);
            if (i > currentStepPointer && isFreezeStep(nextStep)) {
                shouldSnap = true;
                break;
            }
        }
        if (shouldSnap) {
            reshapeStepStack.removeSubList(currentStepPointer);
        }
    }

    /**
     * Mask strokes: on start round info is prepared, each move draws the pointer, and on finish
     * the editor's mask is flushed and one bean and one freeze step are committed.
     */
    private final BaseMaskControlView.DrawControlListener maskListener = new BaseMaskControlView.DrawControlListener() {

        @Override
        public void onStart() {
            ensureRoundInfo();
        }

        @Override
        public void onDrawPointer(boolean pro, float[] points) {
            applyMaskDraw(pro, points);
        }

        @Override
        public void onFinish() {
            editor.flushMask();
            commitReshapeBean();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onHidePointer() {
            editor.getPointerFilter().hidePointer();
        }
    };

    /**
     * Draws the brush pointer into the filter's canvas on behalf of whichever overlay is visible.
     */
    private final AcneRenderer.DrawCallback maskDrawCallback = new AcneRenderer.DrawCallback() {

        final int radius = ScreenUtils.dpToPx(5.0f);
        final Paint paint;
        final RectF rectF;

        {
            paint = new Paint();
            rectF = new RectF();
            paint.setColor(Color.WHITE);
        }

        @Override
        public void onDrawPointer(Canvas canvas, float[] pos, RectF viewRect) {
            float px = pos[0];
            float py = pos[1];

            // The layer is cleared first, so only the current pointer shows.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int save = canvas.save();
            // Maps view-rect coordinates onto the canvas. Example: a 400 px wide rect on a 200 px
            // canvas gives sx 0.5, and after translating by -left a point at left + 100 lands at x
            // 50.
            float sx = canvas.getWidth() / viewRect.width();
            float sy = canvas.getHeight() / viewRect.height();
            canvas.scale(sx, sy);
            canvas.translate(-viewRect.left, -viewRect.top);
            // The visible overlay draws its own pointer shape.
            if (maskControl.getVisibility() == View.VISIBLE) {
                maskControl.drawPointer(canvas, px, py);
            } else {
                reshapeControl.drawPointer(canvas, px, py);
            }
            canvas.restoreToCount(save);
        }
    };

    /**
     * Reshape control strokes: start prepares round info, each move changes the filter, and the
     * end saves the result as a reshape step.
     */
    ReshapeControlView.ReshapeListener reshapeListener = new ReshapeControlView.ReshapeListener() {
        @Override
        public void onReshapeStart() {
            ensureRoundInfo();
        }

        @Override
        public void onReshape(PointF prePos, PointF pos) {
            if (editor != null) {
                RoundReshapeInfo roundReshapeInfo = currentRoundInfo(true);
                // Brush radius in control pixels, scaled by 1.35 and divided by the display zoom.
                // Example: radius 0.0435, control and display both 1080 wide, zoom 2 gives 0.0435
                // * 1.35 / 2 ≈ 0.0294.
                float virRadius = reshapeType.getRadius() * reshapeControl.getWidth() / activity.getTransformHelper().getDisplayWidth();
                final float SCALE_FACTOR = 1.35f;
                float resultRadius = virRadius * SCALE_FACTOR / activity.displayView.getScale();
                editor.getReshapeFilter().reshape(prePos, pos, reshapeType, resultRadius);
                roundReshapeInfo.reshape = reshapeType;
            }
        }

        @Override
        public void onResize(PointF pos, float radius, float alpha) {
            applyReshapeAt(pos, radius, alpha);
        }

        @Override
        public void onDrawPointer(boolean useProPin, float[] points) {
            applyReshapeDraw(useProPin, points);
        }

        @Override
        public void onReshapeEnd() {
            saveReshapeResult();
        }

        @Override
        public void onHidePointer() {
            editor.getPointerFilter().hidePointer();
        }
    };

    public AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the radius; progress set from code is ignored.
            if (fromUser) {
                onSeekProgress(progress);
            }
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {

        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            // Releasing the slider hides the radius preview shown while dragging.
            hideDrawRadius();
        }
    };

    private MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onMenuSelected(int position, MenuBean data, boolean enable) {
            // Freeze sub-menu entries show a back icon and main reshape entries show a cancel
            // icon.
            cancelButton.setImageResource(R.drawable.edit_tab_btn_back);
            if (isReshapeMenuId(data.id)) {
                cancelButton.setImageResource(R.drawable.edit_tab_btn_cancel);
            }
            switch (data.id) {
                // Cases that return false have already set or reselected the menu themselves.
                case 5:
                    exitFreeze();
                    return false;
                case 6:
                    EventReporter.report("reshape_freeze", "2.3.0");
                    setReshapeType(ReshapeType.FREEZE);
                    break;
                case 7:
                    EventReporter.report("reshape_unfreeze", "2.3.0");
                    setReshapeType(ReshapeType.ERASE);
                    break;
                case 8:
                    EventReporter.report("reshape_fill", "2.3.0");
                    setReshapeType(ReshapeType.FILL);
                    onFillMenu();
                    return false;
                case 9:
                    EventReporter.report("reshape_clear", "2.3.0");
                    setReshapeType(ReshapeType.CLEAR);
                    onClearMenu();
                    return false;
                case 2080:
                    // Keeps the tool in use before this switch so exitFreeze can return to it.
                    lastReshapeType = reshapeType;
                    EventReporter.report("reshape_reshape", "2.3.0");
                    setReshapeType(ReshapeType.RESHAPE);
                    setCircleShown(true);
                    break;
                case 2081:
                    lastReshapeType = reshapeType;
                    EventReporter.report("reshape_refine", "2.3.0");
                    setReshapeType(ReshapeType.REFINE);
                    setCircleShown(true);
                    break;
                case 2082:
                    lastReshapeType = reshapeType;
                    EventReporter.report("reshape_resize", "2.3.0");
                    // The tutorial is requested before the type change and runs at most once, as
                    // the EditStatus flag allows.
                    showResizeTutorial(resizeMode);
                    setReshapeType(ReshapeType.RESIZE);
                    setCircleShown(false);
                    break;
                case 2083:
                    lastReshapeType = reshapeType;
                    EventReporter.report("reshape_restore", "2.3.0");
                    setReshapeType(ReshapeType.RESTORE);
                    setCircleShown(true);
                    break;
                case 2084:
                    freezeEntered = true;
                    lastReshapeType = reshapeType;
                    enterFreeze();
                    EventReporter.report("freeze_enter", "2.3.0");
                    if (activity.fromModel) {
                        EventReporter.report("model_freeze", "2.3.0");
                    }
                    setReshapeType(ReshapeType.FREEZE);
                    // Swaps in the freeze sub-menu and selects its freeze entry.
                    menuAdapter.replaceData(freezeMenuList);
                    menuAdapter.selectItem(freezeMenuList.get(0));
                    setCircleShown(false);
                    return false;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * True from showResizeTutorial until the guide listener fires; back is blocked meanwhile.
     */
    boolean resizeTutorialPending;

    private void hideDrawRadius() {
        if (maskControl != null) {
            maskControl.setDrawRadius(false);
        }
        if (reshapeControl != null) {
            reshapeControl.setDrawRadius(false);
        }
    }

    /**
     * Hides the slider for resize and converts the current radius to a 0 to 100 position. For
     * reshape, refine and restore, 0.012 maps to 0 and 0.075 to 100. Example: (0.0435 - 0.012) /
     * 0.063 * 100 = 50.
     */
    private void updateSeekProgress() {
        int visibility = ReshapeType.isResize(reshapeType) ? View.INVISIBLE : View.VISIBLE;
        mSbRemode.setVisibility(visibility);
        switch (reshapeType) {
            case RESHAPE:
                mSbRemode.setProgress((int) ((reshapeType.getRadius() - 0.012f) / 0.063f * 100.0f));
                break;
            case REFINE:
                mSbRemode.setProgress((int) ((reshapeType.getRadius() - 0.012f) / 0.063f * 100.0f));
                break;
            case RESTORE:
                mSbRemode.setProgress((int) ((reshapeType.getRadius() - 0.012f) / 0.063f * 100.0f));
                break;
            default:
                // Freeze tools map the mask radius linearly between EditConst.RESHAPE_FREEZE_MIN
                // and RESHAPE_FREEZE_MAX onto 0 to 100.
                mSbRemode.setProgress((int) (((maskControl.getRadius() - EditConst.RESHAPE_FREEZE_MIN)
                        / (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN)) * 100));
                break;
        }
    }

    /**
     * Inverse of updateSeekProgress. The mask radius is set when the mask is visible, otherwise
     * the tool's radius. Example: progress 50 gives 50 * 0.063 / 100 + 0.012 = 0.0435.
     */
    private void onSeekProgress(int progress) {
        if (maskControl != null && maskControl.getVisibility() == View.VISIBLE) {
            maskControl.setRadius(EditConst.RESHAPE_FREEZE_MIN + (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * progress / 100f);
            maskControl.setDrawRadius(true);
        } else if (reshapeControl != null) {
            float radius = 0;
            switch (reshapeType) {
                case RESHAPE:
                case REFINE:
                case RESTORE:
                    radius = progress * 0.063f / 100f + 0.012f;
                    break;
                default:
                    break;
            }
            reshapeType.setRadius(radius);
            reshapeControl.setDrawRadius(true);
        }
    }

}
