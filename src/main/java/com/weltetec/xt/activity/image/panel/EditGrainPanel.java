/*
 * Runs a grain-adjustment panel in which a horizontal menu picks which field of the current
 * round's GrainParam a single seek bar edits: intensity, size, highlight or roughness. Dragging
 * scales progress to 0..1, writes it into the round held in RoundPool and requests a render.
 * Releasing pushes a FuncStep holding round.instanceCopy() onto stepHistory. onStepApplied and
 * onStepSwitched either replay that history (round mode) or restore RoundStep images and pooled
 * rounds (otherwise). The enabled, edited and usedPro menu flags are recomputed from the stored
 * GrainParam values on each refresh rather than tracked as they change.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.config.PanelType;
import com.weltetec.xt.info.PanelInfo;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundGrainInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The RoundGrainInfo type argument ties the base class's round handling (getCurrentRound,
 * currentRound, createRound) to grain rounds kept in RoundPool.
 */
public class EditGrainPanel extends BaseEditPanel<RoundGrainInfo> {
    @BindView(R.id.rvGrain)
    SmartRecyclerView rvGrain;
    @BindView(R.id.seekBar)
    AdjustBubbleSeekBar seekBar;

    /**
     * Filled once by initMenus with four entries; list positions are also the adapter positions
     * that refreshMenuEnabled passes to notifyItemChanged.
     */
    private List<MenuBean> menuBeans;
    private MenuAdapter6 menuAdapter;
    /**
     * Null until a menu is picked and again after onPanelReset; while null, applyGrainProgress
     * ignores input and refreshSeekBar hides the bar.
     */
    private MenuBean selectedMenu;

    /**
     * Cached by refreshUndoState and returned by isProEdited, so it reflects the state at the last
     * refreshUndoState call.
     */
    private boolean hasProEdit;

    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onMenuSelected(int pos, MenuBean item, boolean fromSelf) {
            // Returning true accepts the pick; refreshSeekBar then shows or hides the bar and
            // loads the stored value of the chosen field.
            selectedMenu = item;
            refreshSeekBar();
            return true;
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user-driven changes are written into the grain parameters.
            if (fromUser) {
                applyGrainProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // obtainGrainParam(true) makes sure a round and a GrainParam exist before the first
            // progress change, because applyGrainProgress reads with false and would otherwise
            // drop the edit.
            activity.setTouchBlocked(true);
            obtainGrainParam(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setTouchBlocked(false);
            // The final value is written again before the step is pushed, so the pushed step holds
            // the released value; the undo state is updated last.
            applyGrainProgress(seekBar.getProgress());
            refreshMenuEdited();
            pushGrainStep();
            refreshUndoState();
        }
    };

    public EditGrainPanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    /**
     * Maps progress linearly by the bar maximum, e.g. progress 50 with max 100 gives 0.5, and
     * stores it in the field matching selectedMenu.id; without an existing GrainParam nothing is
     * written or rendered.
     */
    private void applyGrainProgress(int progress) {
        if (selectedMenu == null) {
            return;
        }
        // The float cast is needed: integer division would give only 0 or 1.
        float actual = (float) progress / seekBar.getMax();
        RoundGrainInfo.GrainParam grainParam = obtainGrainParam(false);
        if (grainParam != null) {
            switch (selectedMenu.id) {
                case 4700:
                    grainParam.intensity = actual;
                    break;
                case 4702:
                    grainParam.size = actual;
                    break;
                case 4701:
                    grainParam.highlight = actual;
                    break;
                case 4703:
                    grainParam.rough = actual;
                    break;
            }
            // A write to intensity can switch the other three menus on or off, so the enabled
            // state is refreshed on every write, before rendering.
            refreshMenuEnabled();
            requestRender();
        }
    }

    /**
     * With createWhenNull true it creates the current round if needed and attaches a new
     * GrainParam when none exists; with false it only reads and may return null.
     */
    private RoundGrainInfo.GrainParam obtainGrainParam(boolean createWhenNull) {
        EditRound<RoundGrainInfo> round = getCurrentRound(createWhenNull);
        if (round == null) {
            return null;
        }
        RoundGrainInfo.GrainParam grainParam = round.editInfo.getGrainParam();
        if (grainParam == null && createWhenNull) {
            grainParam = new RoundGrainInfo.GrainParam();
            round.editInfo.setGrainParam(grainParam);
        }
        return grainParam;
    }

    private void initMenus() {
        menuBeans = new ArrayList<>(4);
        // Only intensity is a plain MenuBean, so refreshMenuEnabled never toggles it. The list
        // order gives positions 0 to 3 the ids 4700, 4702, 4701, 4703, so position and id order
        // differ for size and highlight.
        MenuBean menuADJ = new MenuBean(4700, getText(R.string.menu_grain_level), R.drawable.selector_menu_level, false, "level");
        menuBeans.add(menuADJ);
        EnableMenuBean menuSize = new EnableMenuBean(4702, getText(R.string.menu_grain_size), R.drawable.selector_menu_size, false, "size", R.drawable.edit_tab_btn_grain_size_n2, R.string.grain_not_editable);
        menuBeans.add(menuSize);
        EnableMenuBean menuHighlight = new EnableMenuBean(4701, getText(R.string.menu_grain_highlight), R.drawable.selector_menu_highlight, false, "highlight", R.drawable.edit_tab_btn_grain_highlight_n2, R.string.grain_not_editable);
        menuBeans.add(menuHighlight);
        EnableMenuBean menuRoughness = new EnableMenuBean(4703, getText(R.string.menu_grain_roughness), R.drawable.selector_menu_roughness, false, "roughness", R.drawable.edit_tab_btn_grain_roughness_n2, R.string.grain_not_editable);
        menuBeans.add(menuRoughness);

        menuAdapter = new MenuAdapter6();
        menuAdapter.setCenterSelect(true);
        menuAdapter.setSpacing(15);
        menuAdapter.setSelectable(true);
        menuAdapter.setMenuSelectListener(menuSelectListener);
        menuAdapter.setData(menuBeans);

        rvGrain.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        // Change animations are turned off so the notifyItemChanged calls for the enabled and
        // edited flags update items in place instead of cross-fading.
        if (rvGrain.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvGrain.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        rvGrain.setAdapter(menuAdapter);

        seekBar.setSeekBarListener(seekBarListener);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initMenus uses rvGrain and seekBar, so it runs after the base view setup.
        initMenus();
    }

    @Override
    protected void onPanelReset() {
        // Clears the selection and hides the bar, then saves the current round to the editor's
        // round controller and installs a callback that resets that controller.
        super.onPanelReset();
        selectedMenu = null;
        seekBar.setVisibility(View.INVISIBLE);

        saveGrainToEditor();
        bindEditorCallback();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_grain_panel;
    }

    @Override
    protected EditRound<RoundGrainInfo> createRound(int roundId) {
        // The info shares the round's id, and the round is added to RoundPool at once so
        // findGrainRound can later resolve it through getCurrentRoundId.
        EditRound<RoundGrainInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundGrainInfo(round.id);
        RoundPool.getInstance().addGrainRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteGrainRound(roundId);
    }

    private void pushGrainStep() {
        // If the pool has no round for the current id, the pushed step carries a null round, which
        // applyFuncStep handles by deleting and resetting the round. The 54 matches getEditType.
        EditRound<RoundGrainInfo> round = RoundPool.getInstance().findGrainRound(getCurrentRoundId());
        EditRound<RoundGrainInfo> roundInfo = round == null ? null : round.instanceCopy();
        FuncStep<RoundGrainInfo> funcStep = new FuncStep<>(54, roundInfo, 0);
        stepHistory.push(funcStep);
        refreshStepButtons();
    }

    private void saveGrainRound(EditRound<RoundGrainInfo> round) {
        // Pools round.instanceCopy() rather than the step's own object; in round mode it also
        // becomes currentRound so later getCurrentRound calls return it.
        EditRound<RoundGrainInfo> roundInfo = round.instanceCopy();
        RoundPool.getInstance().addGrainRound(roundInfo);
        if (isRoundMode()) {
            currentRound = roundInfo;
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        super.onStepApplied(step);
        if (step != null && step.editType != getEditType()) {
            return;
        }
        if (!isRoundMode()) {
            applyRoundStep((RoundStep) step);
            refreshUndoState();
        } else {
            FuncStep<RoundGrainInfo> funcStep = stepHistory.next();
            applyFuncStep(funcStep);
            refreshStepButtons();
            refreshUndoState();
            refreshMenuEnabled();
            refreshMenuEdited();
            refreshSeekBar();
            requestRender();
        }
    }

    @Override
    public void onStepSwitched(EditStep step, EditStep prev) {
        if (!isRoundMode()) {
            boolean needRestoreStyle = step != null && step.editType == getEditType();
            if (needRestoreStyle) {
                restoreGrainStep((RoundStep<RoundGrainInfo>) step, (RoundStep<RoundGrainInfo>) prev);
                refreshUndoState();
            }
        } else {
            FuncStep<RoundGrainInfo> funcStep = stepHistory.prev();
            applyFuncStep(funcStep);
            refreshStepButtons();
            refreshUndoState();
            refreshMenuEnabled();
            refreshMenuEdited();
            refreshSeekBar();
            requestRender();
        }
    }

    /**
     * Reloads the fallback step's round image when it has one, and otherwise asks the renderer to
     * refresh. It then removes the step's round from the pool, or clears every grain round when
     * step is null.
     */
    private void restoreGrainStep(RoundStep<RoundGrainInfo> step, RoundStep<RoundGrainInfo> fallbackStep) {
        if (fallbackStep != null && fallbackStep.roundImage != null) {
            RoundStep.RoundImage roundImage = fallbackStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            editor.getRenderer().refresh();
        }

        if (step == null) {
            RoundPool.getInstance().clearGrainRound();
        } else if (step.round != null) {
            RoundPool.getInstance().deleteGrainRound(step.round.id);
        }
    }

    /**
     * Three outcomes: a null step or a null round deletes the current round and resets it; no
     * current round pools the step's round; a current round with the same id has its values
     * overwritten. A current round with a different id is left unchanged.
     */
    private void applyFuncStep(FuncStep<RoundGrainInfo> funcStep) {
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteGrainRound(getCurrentRoundId());
            resetRound();
        } else {
            EditRound<RoundGrainInfo> round = getCurrentRound(false);
            if (round == null) {
                saveGrainRound(funcStep.round);
            } else if (round.id == funcStep.round.id) {
                syncGrainRound(funcStep.round);
            }
        }
    }

    private void syncGrainRound(EditRound<RoundGrainInfo> round) {
        // Expects the pool to hold a round with this id; applyFuncStep calls here only after
        // matching the current round's id.
        RoundGrainInfo targetInfo = RoundPool.getInstance().findGrainRound(round.id).editInfo;
        targetInfo.updateGrainInfo(round.editInfo);
    }

    private void applyRoundStep(RoundStep<RoundGrainInfo> step) {
        if (step == null) {
            return;
        }
        // The pooled round is an instanceCopy, not the step's own round object.
        if (step.round != null) {
            EditRound<RoundGrainInfo> roundInfo = step.round.instanceCopy();
            RoundPool.getInstance().addGrainRound(roundInfo);
        }

        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void saveGrainToEditor() {
        // Hands the editor's current round info to its round controller under the current round
        // id.
        editor.getRoundController().saveRound(getCurrentRoundId(), editor.getRoundInfo());
    }

    private void refreshUndoState() {
        // A pro edit counts only for a user who is not pro; the result goes to the activity with
        // menu id 65.
        hasProEdit = hasUsedProMenu() && !VipManager.getInstance().isProUser();
        activity.updateMenuState(65, isProEdited());
    }

    // The secondary menus are only enabled while the grain intensity is above zero.
    private void refreshMenuEnabled() {
        // Returns before initMenus has run. Only items whose flag actually changes are notified,
        // since this runs on every write during a drag.
        if (menuBeans == null || menuAdapter == null) {
            return;
        }
        boolean menuEnable;
        RoundGrainInfo.GrainParam grainParam = obtainGrainParam(false);
        menuEnable = grainParam != null && (grainParam.intensity > 0.0f);
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menuBean = menuBeans.get(i);
            if (menuBean instanceof EnableMenuBean) {
                EnableMenuBean enableMenu = (EnableMenuBean) menuBean;
                if (enableMenu.isEnable() != menuEnable) {
                    enableMenu.setEnable(menuEnable);
                    menuAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * A field counts as edited when it is above 0; e.g. size 0.3 marks id 4702 and size 0 clears
     * it. With no GrainParam every flag is cleared. Nothing happens outside round mode.
     */
    private void refreshMenuEdited() {
        if (!isRoundMode()) {
            return;
        }
        if (menuBeans == null) {
            return;
        }
        RoundGrainInfo.GrainParam grainParam = obtainGrainParam(false);
        for (MenuBean bean : menuBeans) {
            boolean origin = bean.hasEdit;
            bean.hasEdit = false;
            if (grainParam != null) {
                switch (bean.id) {
                    case 4700:
                        bean.hasEdit = grainParam.intensity > 0.0f;
                        break;
                    case 4702:
                        bean.hasEdit = grainParam.size > 0.0f;
                        break;
                    case 4701:
                        bean.hasEdit = grainParam.highlight > 0.0f;
                        break;
                    case 4703:
                        bean.hasEdit = grainParam.rough > 0.0f;
                        break;
                }
            }
            if (origin != bean.hasEdit) {
                // The position comes from indexOf because list order does not follow id order.
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(bean));
            }
        }
    }

    private void refreshSeekBar() {
        // Reverses applyGrainProgress with truncation: progress = (int) (value × max), e.g. 0.257
        // with max 100 gives 25.
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (selectedMenu instanceof EnableMenuBean) {
            // A disabled selection hides the bar and clears the adapter's selection with -1, but
            // selectedMenu is kept. This lets the check below reselect the menu once it is enabled
            // again.
            if (!((EnableMenuBean) selectedMenu).isEnable()) {
                seekBar.setVisibility(View.INVISIBLE);
                menuAdapter.callSelectPosition(-1);
                return;
            }
            if (menuAdapter.getSelectedMenu() == null) {
                menuAdapter.selectMenu(selectedMenu);
            }
        }
        seekBar.setVisibility(View.VISIBLE);

        RoundGrainInfo.GrainParam grainParam = obtainGrainParam(false);
        int progress = 0;
        if (grainParam != null) {
            float actual = 0f;
            switch (selectedMenu.id) {
                case 4700:
                    actual = grainParam.intensity;
                    break;
                case 4702:
                    actual = grainParam.size;
                    break;
                case 4701:
                    actual = grainParam.highlight;
                    break;
                case 4703:
                    actual = grainParam.rough;
                    break;
            }
            progress = (int) (actual * seekBar.getMax());
        }
        seekBar.setProgress(progress);
    }

    private void refreshStepButtons() {
        activity.updateStepButtons(stepHistory.hasPrev(), stepHistory.hasNext());
    }

    @Override
    protected void onCancelEdit() {
        if (editor == null) {
            return;
        }
        // With no editor, nothing is done; otherwise -1 is passed to the round controller's
        // setStep.
        editor.getRoundController().setStep(-1);
    }

    /**
     * Has side effects: it rewrites usedPro on every menu. Non-pro menus are set to false. A pro
     * menu becomes true as soon as any pooled round has its field above 0, and the scan of rounds
     * stops there. Null rounds, null infos and null params are skipped.
     */
    private boolean hasUsedProMenu() {
        if (menuBeans == null) {
            return false;
        }
        boolean hasUsed = false;
        List<EditRound<RoundGrainInfo>> grainRoundList = RoundPool.getInstance().getGrainRoundList();
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (EditRound<RoundGrainInfo> round : grainRoundList) {
                if (round == null || round.editInfo == null || round.editInfo.getGrainParam() == null) {
                    continue;
                }
                RoundGrainInfo.GrainParam grainParam = round.editInfo.getGrainParam();
                switch (menuBean.id) {
                    case 4700:
                        menuBean.usedPro = grainParam.intensity > 0;
                        break;
                    case 4702:
                        menuBean.usedPro = grainParam.size > 0f;
                        break;
                    case 4701:
                        menuBean.usedPro = grainParam.highlight > 0f;
                        break;
                    case 4703:
                        menuBean.usedPro = grainParam.rough > 0;
                        break;
                }
                if (menuBean.usedPro) break;
            }
            hasUsed |= menuBean.usedPro;
        }
        return hasUsed;
    }

    @Override
    protected void onEnterEdit() {
        // The history is cleared on both entry and exit, so steps from one session are not
        // replayed in the next.
        stepHistory.clear();
        refreshUndoState();
    }

    @Override
    protected void onExitEdit() {
        stepHistory.clear();
        refreshUndoState();
    }

    @Override
    public int getEditType() {
        return 54;
    }

    @Override
    public PanelInfo getPanelInfo() {
        return null;
    }

    @Override
    public void onPanelDismissed() {
        super.onPanelDismissed();
        List<EditRound<RoundGrainInfo>> grainRoundList = RoundPool.getInstance().getGrainRoundList();
        boolean isAdjust = false;
        for (EditRound<RoundGrainInfo> round : grainRoundList) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            RoundGrainInfo.GrainParam grainParam = round.editInfo.getGrainParam();
            if (grainParam != null && grainParam.isAdjust()) {
                isAdjust = true;
                break;
            }
        }
        if (isAdjust) {
            EditAnalytics.reportAdjustUsed();
        }
    }

    @Override
    protected void onPanelShown() {
        super.onPanelShown();
        // Selects position 0 (intensity) and refreshes the flags, then pushes a step of the
        // current round. This gives the history a starting entry that later prev() calls can
        // return to.
        menuAdapter.callSelectPosition(0);
        refreshMenuEnabled();
        refreshMenuEdited();
        pushGrainStep();
        saveGrainToEditor();
        refreshStepButtons();
        refreshUndoState();
    }

    @Override
    public boolean isProEdited() {
        return hasProEdit;
    }

    @Override
    public void onEditTouch(MotionEvent event) {
        super.onEditTouch(event);
        // ACTION_DOWN sets the round controller's touching flag and ACTION_UP clears it; other
        // actions leave it as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getRoundController().setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getRoundController().setTouching(false);
        }
    }

    private void bindEditorCallback() {
        // Without an editor, no callback is installed.
        if (editor != null) {
            editor.setCallback(() -> editor.getRoundController().reset());
        }
    }
}
