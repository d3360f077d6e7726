/*
 * Drives the grain adjustment panel, where the level, size, highlight and roughness entries each
 * map the seek bar to one float field of the current round's GrainParam, after which a re-render
 * is requested. Each finished drag pushes a copy of the current round onto stepStack.
 * onStepReplaced and onStepApplied replay those copies into RoundPool, taking one path while the
 * panel is visible and another while it is hidden. The size, highlight and roughness entries are
 * enabled only while intensity is above zero. refreshSaveState checks pro use across every grain
 * round in RoundPool and reports the result to the activity.
 */
package app.image.edit.panel;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundGrainInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.ui.binding.PanelViewBinding;
import app.edit.panel.RoundEditBase;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

public class GrainPanel extends RoundEditBase<RoundGrainInfo> {
    public PanelViewBinding binding;
    public SmartRecyclerView recyclerView;
    public AdjustBubbleSeekBar seekBar;

    /**
     * Built once in initMenus, in the order level, size, highlight, roughness; the adapter shows
     * this list.
     */
    public PencilMenuAdapter menuAdapter;
    public List<MenuBean> menuBeans;
    /**
     * The entry whose value the seek bar edits; null means nothing is selected and the seek bar
     * stays hidden.
     */
    public MenuBean selectedMenu;

    /**
     * Set by refreshSaveState: true only when some pro entry is in use and the feature is not
     * open; isPreviewing returns it as last computed.
     */
    public boolean hasChanges;

    public GrainPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.GRAIN;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_grain_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // The binding must come first, because initMenus uses recyclerView and seekBar straight
        // away.
        binding = PanelViewBinding.bind(this.contentView);
        recyclerView = binding.menuList;
        seekBar = binding.seekBar;

        initMenus();
    }

    /**
     * Level is a plain MenuBean, while the other three are EnableMenuBean so that updateMenuEnable
     * can switch them on and off together.
     */
    public final void initMenus() {
        menuBeans = new ArrayList<>(4);
        menuBeans.add(new MenuBean(MenuConst.MENU_GRAIN_LEVEL, getString(R.string.menu_grain_level),
                R.drawable.xt_selector_menu_level, false, "level"));
        menuBeans.add(new EnableMenuBean(MenuConst.MENU_GRAIN_SIZE, getString(R.string.menu_grain_size),
                R.drawable.xt_selector_menu_size, false, "size", R.drawable.edit_tab_btn_grain_size_n2, R.string.grain_not_editable));
        menuBeans.add(new EnableMenuBean(MenuConst.MENU_GRAIN_HIGHLIGHT, getString(R.string.menu_grain_highlight),
                R.drawable.xt_selector_menu_highlight, false, "highlight", R.drawable.edit_tab_btn_grain_highlight_n2, R.string.grain_not_editable));
        menuBeans.add(new EnableMenuBean(MenuConst.MENU_GRAIN_ROUGHNESS, getString(R.string.menu_grain_roughness),
                R.drawable.xt_selector_menu_roughness, false, "roughness", R.drawable.edit_tab_btn_grain_roughness_n2, R.string.grain_not_editable));

        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setItemMargin(15);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setListener(menuListener);
        menuAdapter.setData(menuBeans);

        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        // Turns off change animations so the frequent notifyItemChanged calls from
        // updateMenuEnable and updateMenuEdited rebind rows in place without a cross-fade.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(menuAdapter);

        seekBar.setSeekBarListener(seekBarListener);
    }

    @Override
    public void onShow() {
        super.onShow();

        // Selects the level entry first. The enable and edited flags are then refreshed before
        // pushGrainStep records the state on entry as the first step on the stack.
        menuAdapter.callSelectPosition(0);
        updateMenuEnable();
        updateMenuEdited();
        pushGrainStep();
        saveGrainState();
        updateUndoRedoButtons();
        refreshSaveState();
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();

        // Clears the selection and hides the seek bar. The filter is pointed back at the current
        // edit id, and its release is posted to the editor thread.
        selectedMenu = null;
        seekBar.setVisibility(View.INVISIBLE);
        saveGrainState();
        scheduleReset();
    }

    @Override
    public void onEditStart() {
        stepStack.clear();
        refreshSaveState();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshSaveState();
    }

    @Override
    public void onAfterSave() {
        super.onAfterSave();

        // Reports the save event at most once: the loop stops at the first round whose grain
        // parameters say they were adjusted, and rounds with no info are skipped.
        boolean usedEffect = false;
        List<EditRound<RoundGrainInfo>> list = RoundPool.getInstance().getGrainRoundList();
        for (EditRound<RoundGrainInfo> round : list) {
            if (round == null || round.editInfo == null) continue;
            RoundGrainInfo.GrainParam grainParam = round.editInfo.getGrainParam();
            if (grainParam != null && grainParam.isAdjust()) {
                usedEffect = true;
                break;
            }
        }
        if (usedEffect) {
            EventReporter.logGrainSaved();
        }
    }

    @Override
    public boolean isPreviewing() {
        // Returns the cached flag rather than recomputing it, so it is only as fresh as the last
        // refreshSaveState call.
        return hasChanges;
    }

    @Override
    public EditRound<RoundGrainInfo> createRound(int roundId) {
        // The RoundGrainInfo shares the round's id, and the round is registered in RoundPool
        // before it is returned.
        EditRound<RoundGrainInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundGrainInfo(round.id);
        RoundPool.getInstance().addGrainRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int id) {
        RoundPool.getInstance().deleteGrainRound(id);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP change the bypass, so the grain filter is bypassed only
        // while a finger is down.
        super.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getGrainFilter().setBypass(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getGrainFilter().setBypass(false);
        }
    }

    /**
     * Turns seek bar progress into a 0..1 fraction, for example 50 of a max of 100 becomes 0.5,
     * and stores it in the field chosen by selectedMenu. It passes false to getGrainParam, so
     * nothing is created here; onStartTrackingTouch creates the round and parameters first. Enable
     * states are refreshed right away, so dragging level to 0 disables the other three entries.
     */
    public final void applyGrainProgress(int progress) {
        if (selectedMenu == null) return;
        float value = ((float) progress / (float) seekBar.getMax());
        RoundGrainInfo.GrainParam grainParam = getGrainParam(false);
        if (grainParam != null) {
            switch (selectedMenu.id) {
                case MenuConst.MENU_GRAIN_LEVEL:
                    grainParam.intensity = value;
                    break;
                case MenuConst.MENU_GRAIN_SIZE:
                    grainParam.size = value;
                    break;
                case MenuConst.MENU_GRAIN_HIGHLIGHT:
                    grainParam.highlight = value;
                    break;
                case MenuConst.MENU_GRAIN_ROUGHNESS:
                    grainParam.rough = value;
                    break;
            }
            updateMenuEnable();
            requestRender();
        }
    }

    @Override
    public void onStepReplaced(EditStep originStep, EditStep targetStep) {
        // While hidden, only grain steps are undone, straight from the step objects. While
        // visible, the arguments are ignored: the panel moves back one entry on its own stepStack
        // and refreshes every part of the UI from that snapshot.
        if (!isViewVisible()) {
            if (originStep != null && originStep.editType == FuncType.GRAIN) {
                applyUndoStep((RoundStep<RoundGrainInfo>) originStep, (RoundStep<RoundGrainInfo>) targetStep);
                refreshSaveState();
            }
        } else {
            FuncStep<RoundGrainInfo> nextStep = stepStack.prev();
            applyRoundStep(nextStep);
            updateUndoRedoButtons();
            refreshSaveState();
            updateMenuEnable();
            updateMenuEdited();
            updateSeekBar();
            requestRender();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        super.onStepApplied(step);
        // A null step is handled like a grain step here. In the hidden path it reaches
        // restoreRoundStep, which returns early on null. In the visible path the panel moves
        // forward one entry on stepStack, mirroring onStepReplaced.
        if (step == null || step.editType == FuncType.GRAIN) {
            if (!isViewVisible()) {
                final RoundStep<RoundGrainInfo> origin = (RoundStep<RoundGrainInfo>) step;
                restoreRoundStep(origin);
                refreshSaveState();
            } else {
                FuncStep<RoundGrainInfo> targetStep = stepStack.next();
                applyRoundStep(targetStep);
                updateUndoRedoButtons();
                refreshSaveState();
                updateMenuEnable();
                updateMenuEdited();
                updateSeekBar();
                requestRender();
            }
        }
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getGrainFilter().setRoundIndex(-1);
        }
    }

    /**
     * The image step is handled first: the target's image path is identified again, or the
     * pre-pass texture is cleared. Then a null origin clears every grain round, while a non-null
     * origin removes only that round's id.
     */
    public final void applyUndoStep(RoundStep<RoundGrainInfo> originStep, RoundStep<RoundGrainInfo> targetStep) {
        if (targetStep != null && targetStep.roundImage != null) {
            startIdentify(targetStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (originStep == null) {
            RoundPool.getInstance().clearGrainRound();
        } else if (originStep.round != null) {
            int roundId = originStep.round.id;
            RoundPool.getInstance().deleteGrainRound(roundId);
        }
    }

    /**
     * A null snapshot, or one with no round, means no grain at that point, so the current round is
     * removed from the pool and cleared. If there is no current round, a copy of the snapshot is
     * added. If the ids match, the values are copied into the pooled round. A current round with a
     * different id is left alone.
     */
    public final void applyRoundStep(FuncStep<RoundGrainInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteGrainRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundGrainInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                addRoundCopy(step.round);
            } else if (currentRound.id == step.round.id) {
                updateGrainRound(step.round);
            }
        }
    }

    public final void pushGrainStep() {
        // The pooled round is copied so that later drags, which change the pooled object in place,
        // cannot alter this step. A null round is still pushed and stands for the no-grain state.
        EditRound<RoundGrainInfo> round = RoundPool.getInstance().findGrainRound(getEditId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundGrainInfo> step = new FuncStep<>(FuncType.GRAIN, round, 0);
        stepStack.push(step);
        updateUndoRedoButtons();
    }

    public final void restoreRoundStep(RoundStep<RoundGrainInfo> step) {
        if (step == null) {
            return;
        }
        // Adds a copy rather than the step's own round, so the step keeps its values if the pool
        // entry is later edited.
        if (step.round != null) {
            RoundPool.getInstance().addGrainRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final void addRoundCopy(EditRound<RoundGrainInfo> round) {
        round = round.instanceCopy();
        RoundPool.getInstance().addGrainRound(round);
        // The copy becomes editRound only while the panel is shown; when hidden it sits in the
        // pool only.
        if (isViewVisible()) {
            editRound = round;
        }
    }

    public final void updateGrainRound(EditRound<RoundGrainInfo> copy) {
        // The result is used without a null check, so a round with copy.id must already be in the
        // pool. applyRoundStep ensures this by calling only when the current round's id matches.
        EditRound<RoundGrainInfo> round = RoundPool.getInstance().findGrainRound(copy.id);

        RoundGrainInfo editInfo = round.editInfo;
        editInfo.updateGrainInfo(copy.editInfo);
    }

    public final void scheduleReset() {
        if (imageEditor != null) {
            // The release runs on the editor's thread through postToThread, not on the caller's
            // thread.
            imageEditor.postToThread(this::resetEditor);
        }
    }

    private void resetEditor() {
        imageEditor.getGrainFilter().scheduleRelease();
    }

    public final void saveGrainState() {
        // Unlike scheduleReset, this does not check imageEditor for null. The bypass follows the
        // activity's compare-touch state, so a compare press that is held is not undone.
        imageEditor.getGrainFilter().setRoundAndSize(getEditId(), null);
        imageEditor.getGrainFilter().setBypass(activity.isCompareTouched());
    }

    public final void refreshSaveState() {
        // Pro use counts only when the feature is not open. hasChanges must be set before
        // isPreviewing is read below, so the activity gets the new value.
        hasChanges = computeUsedPro();
        if (hasChanges) {
            if (VipManager.getInstance().isFeatureOpen()) {
                hasChanges = false;
            }
        }

        activity.updateProState(65,
                isPreviewing());
    }

    public final void updateSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            // A disabled entry, such as size while intensity is 0, hides the seek bar and clears
            // the adapter's selection. An enabled entry whose adapter selection was lost is
            // selected again.
            if (selectedMenu instanceof EnableMenuBean) {
                if (!((EnableMenuBean) selectedMenu).isEnable()) {
                    seekBar.setVisibility(View.INVISIBLE);
                    menuAdapter.callSelectPosition(-1);
                    return;
                } else {
                    if (menuAdapter.getSelectedItem() == null) {
                        menuAdapter.selectItem(selectedMenu);
                    }
                }
            }
            seekBar.setVisibility(View.VISIBLE);

            int progress = 0;
            RoundGrainInfo.GrainParam grainParam = getGrainParam(false);
            if (grainParam != null) {
                float value = 0;
                switch (selectedMenu.id) {
                    case MenuConst.MENU_GRAIN_LEVEL:
                        value = grainParam.intensity;
                        break;
                    case MenuConst.MENU_GRAIN_SIZE:
                        value = grainParam.size;
                        break;
                    case MenuConst.MENU_GRAIN_HIGHLIGHT:
                        value = grainParam.highlight;
                        break;
                    case MenuConst.MENU_GRAIN_ROUGHNESS:
                        value = grainParam.rough;
                        break;
                }
                // Truncates toward zero, for example 0.337 times a max of 100 gives 33. When there
                // are no grain parameters, progress stays 0.
                progress = (int) (value * seekBar.getMax());
            }
            seekBar.setProgress(progress);
        }
    }

    public final void updateMenuEdited() {
        // Does nothing until the panel is visible and the menus exist. A row is marked edited when
        // its field is above zero, and only rows whose flag changed are notified.
        if (!isViewVisible()) return;
        if (menuBeans == null) return;
        RoundGrainInfo.GrainParam grainParam = getGrainParam(false);
        for (MenuBean menuBean : menuBeans) {
            boolean hasEdit = menuBean.hasEdit;
            menuBean.hasEdit = false;
            if (grainParam != null) {
                switch (menuBean.id) {
                    case MenuConst.MENU_GRAIN_LEVEL:
                        menuBean.hasEdit = grainParam.intensity > 0;
                        break;
                    case MenuConst.MENU_GRAIN_SIZE:
                        menuBean.hasEdit = grainParam.size > 0;
                        break;
                    case MenuConst.MENU_GRAIN_HIGHLIGHT:
                        menuBean.hasEdit = grainParam.highlight > 0;
                        break;
                    case MenuConst.MENU_GRAIN_ROUGHNESS:
                        menuBean.hasEdit = grainParam.rough > 0;
                        break;
                }
            }
            if (hasEdit != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menuBean));
            }
        }
    }

    public final void updateMenuEnable() {
        if (menuBeans == null || menuAdapter == null) return;
        RoundGrainInfo.GrainParam grainParam = getGrainParam(false);
        // Enable state comes only from the current round's intensity. Missing parameters count as
        // disabled, and each row is notified only when its state actually flips.
        boolean enable = grainParam != null && grainParam.intensity > 0;
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menuBean = menuBeans.get(i);
            if (menuBean instanceof EnableMenuBean) {
                EnableMenuBean eb = (EnableMenuBean) menuBean;
                if (eb.isEnable() != enable) {
                    eb.setEnable(enable);
                    menuAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    public final void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Scans every grain round in RoundPool, not just the current one. For each pro entry, usedPro
     * becomes true at the first round whose matching field is above zero, and the inner loop stops
     * there. Entries that are not pro are reset to false. An empty pool or missing menus give
     * false.
     */
    public final boolean computeUsedPro() {
        if (menuBeans == null) return false;
        List<EditRound<RoundGrainInfo>> list = RoundPool.getInstance().getGrainRoundList();
        boolean hasEdit = false;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.proBean()) {
                menuBean.usedPro = false;
                for (EditRound<RoundGrainInfo> round : list) {
                    if (round == null || round.editInfo == null
                            || round.editInfo.getGrainParam() == null) {
                        continue;
                    }
                    RoundGrainInfo.GrainParam grainParam = round.editInfo.getGrainParam();
                    switch (menuBean.id) {
                        case 4700:
                            menuBean.usedPro = grainParam.intensity > 0;
                            break;
                        case 4702:
                            menuBean.usedPro = grainParam.size > 0;
                            break;
                        case 4701:
                            menuBean.usedPro = grainParam.highlight > 0;
                            break;
                        case 4703:
                            menuBean.usedPro = grainParam.rough > 0;
                            break;
                    }
                    if (menuBean.usedPro) {
                        break;
                    }
                }
                hasEdit = hasEdit || menuBean.usedPro;
            } else {
                menuBean.usedPro = false;
            }
        }
        return hasEdit;
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean tag, boolean fromUser) {
            // The selection is stored and the seek bar updated before returning true, so the
            // adapter always accepts the selection.
            selectedMenu = tag;
            updateSeekBar();
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bubbleSeekBar, int progress, boolean fromUser) {
            // Only user drags are applied; progress set in code by updateSeekBar is ignored.
            if (fromUser) {
                applyGrainProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bubbleSeekBar) {
            activity.setAdjusting(true);
            // Creates the current round and its GrainParam if missing, so later applyGrainProgress
            // calls with false find something to write to.
            getGrainParam(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bubbleSeekBar) {
            activity.setAdjusting(false);
            // Applies the final position, then pushes exactly one step for the whole drag, so one
            // undo reverses one gesture.
            applyGrainProgress(bubbleSeekBar.getProgress());
            updateMenuEdited();
            pushGrainStep();
            refreshSaveState();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar bubbleSeekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, bubbleSeekBar, progress);
        }
    };

    /**
     * With createGrain false this never creates anything and returns null when there is no current
     * round or no parameters. With true, both are created on demand.
     */
    public final RoundGrainInfo.GrainParam getGrainParam(boolean createGrain) {
        EditRound<RoundGrainInfo> round = getCurrentRound(createGrain);
        if (round == null) return null;
        RoundGrainInfo.GrainParam grainParam = round.editInfo.getGrainParam();
        if (grainParam == null && createGrain) {
            grainParam = new RoundGrainInfo.GrainParam();
            round.editInfo.setGrainParam(grainParam);
        }
        return grainParam;
    }
}
