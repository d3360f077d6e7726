/*
 * Runs the face plump editing panel, in which each detected face gets its own set of intensities
 * (cheeks, eye bags, nasolabial, forehead, corner, chin, nose) plus an auto flag. These values
 * live in a PersonPlump inside an EditRound kept by the shared RoundPool. The static
 * EditStatus.selectedFace chooses which face's entry is read and written. The menu list, the seek
 * bar and the auto toggle each change that entry, call requestRender, and then call pushEditStep.
 * pushEditStep stores a FuncStep (round, face index) on stepStack, and undo and redo replay these
 * steps through applyHistoryStep. On show, the panel either starts face detection on a frame from
 * the background pass or first downloads the segment assets.
 */
package app.image.edit.panel;

import androidx.core.util.Consumer;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPlumpInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.ui.binding.PlumpPanelBinding;
import app.dialog.InteractDialog;
import app.beauty.menu.EditOverlay;
import app.menu.config.MenuConfig;
import app.edit.panel.RoundEditBase;
import app.filter.round.EditBackgroundPass;
import app.util.ThreadUtils;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

public class FacePlumpPanel extends RoundEditBase<RoundPlumpInfo> {

    /**
     * Cached result of refreshAutoState. isPreviewing returns it.
     */
    public boolean autoAvailable;
    /**
     * Set true on each onShow. It is cleared only in onAssetsReady, after the first auto plump
     * that takes the intercept-and-overlay path.
     */
    public boolean assetsPending;

    public PlumpPanelBinding binding;
    /**
     * This is the activity's faceView. The panel only hides it and clears its selected state in
     * restoreVisibility.
     */
    public ImageView plumpIcon;
    public List<MenuBean> menuBeans;
    public PencilMenuAdapter menuAdapter;
    /**
     * The menu item whose intensity the seek bar edits. It is null when nothing is selected, and
     * in that case the slider is hidden and intensity writes are ignored.
     */
    public MenuBean selectedMenu;

    public FacePlumpPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // The binding, the seek bar listener and the menu list are set up here, once the content
        // view exists. Every later method that touches binding or menuAdapter depends on this
        // having run.
        binding = PlumpPanelBinding.bind(contentView);
        binding.plumpSeekBar.setSeekBarListener(seekBarListener);
        plumpIcon = activity.faceView;
        initMenuList();
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_plump_panel;
    }

    @Override
    public int getFuncType() {
        return FuncType.FACE_PLUMP;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.FACE_PLUMP;
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // While the panel is hidden, stepStack is not walked. A replaced step of this function
        // type (or a null one) only removes its round from the pool and re-identifies the image.
        if (!isViewVisible()) {
            boolean matchType = oldStep == null ||
                    oldStep.editType == getFuncType();
            if (matchType) {
                restoreRoundStep((RoundStep<RoundPlumpInfo>) oldStep, (RoundStep) newStep);
                refreshAutoState();
            }
            return;
        }
        // When the panel is visible, the step returned by stepStack.prev() becomes the current
        // state. The UI refreshes that follow read that restored state, so they must run after it.
        applyHistoryStep(stepStack.prev());
        updateUndoRedoButtons();
        refreshAutoState();

        refreshSliderValue();
        refreshMenuEditFlagsNow();
        refreshAutoIcon();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // This mirrors onStepReplaced. While hidden, the step's round goes back into the pool, and
        // any non-matching step type is ignored.
        if (!isViewVisible()) {
            boolean matchType = step == null ||
                    step.editType == getFuncType();
            if (matchType) {
                restoreStepRound((RoundStep<RoundPlumpInfo>) step);
                refreshAutoState();
            }
            return;
        }
        applyHistoryStep(stepStack.next());
        updateUndoRedoButtons();
        refreshAutoState();

        refreshSliderValue();
        refreshMenuEditFlagsNow();
        refreshAutoIcon();
    }

    public final void restoreRoundStep(RoundStep<RoundPlumpInfo> oldStep,
                                       RoundStep newStep) {
        // A new step that carries a round image starts identification on its path. Without one,
        // the editor is only refreshed.
        RoundStep.RoundImage roundImage = null;
        if (newStep != null && newStep.roundImage != null) {
            roundImage = newStep.roundImage;
        }
        if (roundImage != null) {
            startIdentify(roundImage.path);
        } else {
            imageEditor.refresh();
        }

        // A null old step means there is no round to remove one by one, so every plump round is
        // cleared from the pool.
        if (oldStep == null) {
            RoundPool.getInstance().clearPlumpRound();
            return;
        }

        if (oldStep.round != null) {
            RoundPool.getInstance().deletePlumpRound(oldStep.round.id);
        }
    }

    public final void restoreStepRound(RoundStep<RoundPlumpInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            // The pool receives the result of instanceCopy, not the step's own round object.
            RoundPool.getInstance().addPlumpRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            startIdentify(roundImage.path);
        }
    }

    @Override
    public void onEditStart() {
        // Step history is per editing session. It is emptied both when editing starts and when it
        // finishes.
        stepStack.clear();
        refreshAutoState();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshAutoState();
    }

    @Override
    public void onAfterSave() {
        // No report is made if the panel view was never inflated or if no plump round exists in
        // the pool.
        if (!isViewInflated()) return;
        if (RoundPool.getInstance().getPlumpEditRoundList().isEmpty()) {
            return;
        }
        EventReporter.reportPlumpSaved();
    }

    @Override
    public void onShow() {
        super.onShow();
        // This flag is raised again on every show, so the first auto plump after each show goes
        // through the overlay path in onPlumpClicked.
        assetsPending = true;
        // Without the segment assets, detection waits for onSegmentDownloaded. If the download
        // fails, the whole operation is cancelled.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            activity.downloadAssets(AssetsType.SEGMENT, this::onSegmentDownloaded, this::onSegmentDownloadFailed);
            EventReporter.reportSegmentDownloadStart();
        } else {
            detectInRect(null, null);
        }
        setFaceHighlight();
        // Records the state on entry as a step before any edit, so later steps have a starting
        // point to go back to.
        pushEditStep();
        refreshSliderValue();
        updateUndoRedoButtons();
        refreshAutoState();
        refreshMenuEditFlagsNow();
        refreshAutoIcon();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Resets the filter's target face index to -1. Nothing happens if the editor does not
            // exist yet.
            imageEditor.getPlumpFilter().setTargetIndexLater(-1);
        }
    }

    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        // Clears the menu selection before showing, so the refreshSliderValue call in onShow hides
        // the slider until the user picks an item.
        resetSelectedMenu();
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        setFaceHighlight();
        plumpIcon.setSelected(false);
        plumpIcon.setVisibility(View.INVISIBLE);
        binding.plumpSeekBar.setVisibility(View.INVISIBLE);
        EditOverlay.removeOverlay(activity);
        // Along with hiding the icon and slider, this sets the plump index to -1, the same value
        // onTouch uses while a finger is down.
        imageEditor.getPlumpFilter().setPlumpIndexLater(-1);
    }

    @Override
    public void onDetectResult(boolean hasFace) {
        super.onDetectResult(hasFace);
        // The hasFace argument is not passed on. refreshFaceState reads the detection cache for
        // the current round instead.
        refreshFaceState(true);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // While a touch is held, the plump index is -1. On release it goes back to the current
        // edit id. Move and other actions leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getPlumpFilter().setPlumpIndexLater(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getPlumpFilter().resetPlumpIndexLater(getEditId());
        }
    }

    @Override
    public EditRound<RoundPlumpInfo> createRound(int id) {
        EditRound<RoundPlumpInfo> editRound = new EditRound<>(id);
        // The round is registered in the pool before it is returned, so findPlumpRound(id) finds
        // it straight away. Its info carries the same id as the round.
        editRound.editInfo = new RoundPlumpInfo(editRound.id);
        RoundPool.getInstance().addPlumpRound(editRound);
        return editRound;
    }

    @Override
    public void onSelectRound(int selected) {
        // Removes the pool round whose id equals the selected value.
        RoundPool.getInstance().deletePlumpRound(selected);
    }

    @Override
    public boolean isPreviewing() {
        return autoAvailable;
    }

    @Override
    public void onRectSelected(int index) {
        // These two calls run for every index, including negative ones and the face that is
        // already selected.
        onEditPrepare();
        applyDetectedRect(index);
        // Example: with selectedFace 0, tapping rect 1 switches the face, refreshes the slider and
        // flags, and pushes a step. Tapping rect 0 again or passing -1 stops here.
        if (index < 0 || EditStatus.selectedFace == index) {
            return;
        }
        EditStatus.selectedFace = index;
        selectFaceInRender(index);
        activity.getPersonMarkView().setSelectRect(index);
        refreshSliderValue();
        refreshMenuEditFlagsNow();

        pushEditStep();
        refreshAutoIcon();
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            // Calling with create true makes sure a round and a PersonPlump exist for the selected
            // face before the drag. Without them, applyIntensity would find null and drop every
            // progress change.
            getPersonPlump(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            // Re-applies the final position, then pushes one step for the whole drag, not one per
            // progress change.
            applyIntensity(seekBar.getProgress() / (float) seekBar.getMax());

            // 调整完成，记录步骤
            pushEditStep();
            refreshAutoState();
            refreshMenuEditFlagsNow();
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // The float cast avoids integer division. For example, progress 30 of max 100 gives
            // 0.3, not 0.
            applyIntensity(progress / (float) seekBar.getMax());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public final void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        // Passes create false, so nothing is created here. A face with no entry yet is skipped.
        RoundPlumpInfo.PersonPlump plump = getPersonPlump(false);
        if (plump == null) {
            return;
        }
        setIntensity(plump, intensity);
        requestRender();
    }

    public final void restoreFaceStep(FuncStep<RoundPlumpInfo> step) {
        // A null step restores face 0.
        int restoredFace = 0;
        if (step != null) {
            restoredFace = step.person;
        }
        if (restoredFace == EditStatus.selectedFace) {
            return;
        }
        // While hidden, only the shared index changes. The render target, the mark view and the
        // tip are updated only when visible.
        if (!isViewVisible()) {
            EditStatus.selectedFace = restoredFace;
            return;
        }
        EditStatus.selectedFace = restoredFace;
        selectFaceInRender(restoredFace);
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        showFaceSwitchTip();
    }

    public final void pushEditStep() {
        // If no round exists for the edit id, the step stores a null round. applyHistoryStep
        // treats that as "delete the round".
        EditRound<RoundPlumpInfo> round = RoundPool.getInstance().findPlumpRound(getEditId());
        EditRound<RoundPlumpInfo> roundCopy = null;
        if (round != null) {
            roundCopy = round.instanceCopy();
        }

        // Each step also stores the selected face, so undo can move the selection back as well as
        // the values.
        FuncStep<RoundPlumpInfo> funcStep = new FuncStep<>(getFuncType(), roundCopy, EditStatus.selectedFace);
        stepStack.push(funcStep);
        updateUndoRedoButtons();
    }

    public final void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    public final void applyHistoryStep(FuncStep<RoundPlumpInfo> step) {
        // The face is restored first, so the round data is applied with the face index the step
        // had.
        restoreFaceStep(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deletePlumpRound(getEditId());
            clearCurrentRound();
        } else {
            // If there is no current round, a copy of the history round goes into the pool.
            // Otherwise the existing round's person list is overwritten in place.
            if (getCurrentRound(false) == null) {
                restoreRoundCopy(step.round);
            } else {
                updateRoundPlump(step.round);
            }
        }
        requestRender();
    }

    public final void updateRoundPlump(EditRound<RoundPlumpInfo> historyRound) {
        // Requires the pool to already hold a round with the history round's id. The found round
        // is used without a null check.
        EditRound<RoundPlumpInfo> round = RoundPool.getInstance().findPlumpRound(historyRound.id);
        RoundPlumpInfo roundPlump = round.editInfo;
        roundPlump.updatePersonPlumpList(historyRound.editInfo.personPlumpList);
    }

    public final void restoreRoundCopy(EditRound<RoundPlumpInfo> historyRound) {
        EditRound<RoundPlumpInfo> editRound = historyRound.instanceCopy();
        RoundPool.getInstance().addPlumpRound(editRound);
        // The copy always goes into the pool, but it becomes the panel's editRound only while the
        // view is visible.
        if (isViewVisible()) {
            this.editRound = editRound;
        }
    }

    public final void refreshMenuEditFlagsNow() {
        if (!isViewVisible()) {
            return;
        }
        if (menuBeans == null) {
            return;
        }

        RoundPlumpInfo.PersonPlump personPlump = getPersonPlump(false);
        for (MenuBean menuBean : menuBeans) {
            boolean old = menuBean.hasEdit;
            // Each flag starts false on every pass. The auto item follows useAuto, and each area
            // item is true only when its intensity is above 0. Items with other ids stay false.
            menuBean.hasEdit = false;

            if (personPlump != null) {
                if (menuBean.id == MenuConst.MENU_FACE_PLUMP_AUTO) {
                    menuBean.hasEdit = personPlump.useAuto;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_CHEEKS) {
                    menuBean.hasEdit = personPlump.cheekIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_EYEBAGS) {
                    menuBean.hasEdit = personPlump.eyebagsIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_NASOLABIAL) {
                    menuBean.hasEdit = personPlump.nasolabialIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_FOREHEAD) {
                    menuBean.hasEdit = personPlump.foreheadIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_CORNER) {
                    menuBean.hasEdit = personPlump.cornerIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_CHIN) {
                    menuBean.hasEdit = personPlump.chinIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_FACE_PLUMP_NOSE) {
                    menuBean.hasEdit = personPlump.noseIntensity > 0;
                }
            }

            // Only items whose flag actually changed are redrawn, which avoids rebinding the whole
            // list.
            if (old != menuBean.hasEdit) {
                int index = menuAdapter.indexOfItem(menuBean);
                menuAdapter.notifyItemChanged(index);
            }
        }
    }

    public final void refreshFaceState(boolean firstDetect) {
        float[] personInfo = DetectData.faceData.get(getCurrentRoundId());
        // A face counts only when the first entry is above 1. A missing array or a first entry of
        // 0 also builds the default identify view. A first entry of exactly 1 skips that view but
        // still applies the default rect.
        boolean hasFace = personInfo != null && personInfo[0] > 1;
        if (personInfo == null || personInfo[0] == 0) {
            createDefaultIdentifyView();
        }
        if (!hasFace) {
            applyDefaultRect();
        } else {
            showPersonMask(personInfo, EditStatus.selectedFace);
        }
    }

    public final void setFaceHighlight() {
        imageEditor.getPlumpFilter().resetPlumpIndexLater(getEditId());
    }

    public final void selectFaceInRender(int index) {
        imageEditor.getPlumpFilter().setTargetIndexLater(index);
    }

    public final RoundPlumpInfo.PersonPlump getPersonPlump(boolean create) {
        EditRound<RoundPlumpInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        // Looked up by the current EditStatus.selectedFace, so changing the face index changes
        // which entry every reader and writer sees.
        RoundPlumpInfo.PersonPlump personPlump = round.editInfo.findPersonPlump(EditStatus.selectedFace);
        if (create & personPlump == null) {
            personPlump = new RoundPlumpInfo.PersonPlump();
            // A new entry is tagged with the current face index and added to the round, so later
            // lookups with create false find it.
            personPlump.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonPlump(personPlump);
        }
        return personPlump;
    }

    public final RoundPlumpInfo.PersonPlump createDefaultPlump() {
        // The preset used by auto plump. Its targetIndex is left unset, because it is only a
        // source of values for updatePersonPlump and setIntensitiesIfEquals.
        RoundPlumpInfo.PersonPlump personPlump = new RoundPlumpInfo.PersonPlump();
        personPlump.cheekIntensity = 0.5f;
        personPlump.eyebagsIntensity = 0.6f;
        personPlump.nasolabialIntensity = 0.6f;
        personPlump.foreheadIntensity = 0.5f;
        personPlump.cornerIntensity = 0.6f;
        personPlump.chinIntensity = 0.6f;
        personPlump.noseIntensity = 0.5f;
        return personPlump;
    }

    public final float getIntensityOfSelected(RoundPlumpInfo.PersonPlump personPlump) {
        // Returns 0 for no selection, for the auto item, and for any id not listed below.
        if (selectedMenu == null) {
            return 0;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_CHEEKS) {
            return personPlump.cheekIntensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_EYEBAGS) {
            return personPlump.eyebagsIntensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_NASOLABIAL) {
            return personPlump.nasolabialIntensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_FOREHEAD) {
            return personPlump.foreheadIntensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_CORNER) {
            return personPlump.cornerIntensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_CHIN) {
            return personPlump.chinIntensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_NOSE) {
            return personPlump.noseIntensity;
        }
        return 0;
    }

    public final void setIntensity(RoundPlumpInfo.PersonPlump personPlump, float intensity) {
        // Does nothing for no selection, the auto item, or an unlisted id, so the auto item never
        // takes a slider value.
        if (selectedMenu == null) {
            return;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_CHEEKS) {
            personPlump.cheekIntensity = intensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_EYEBAGS) {
            personPlump.eyebagsIntensity = intensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_NASOLABIAL) {
            personPlump.nasolabialIntensity = intensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_FOREHEAD) {
            personPlump.foreheadIntensity = intensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_CORNER) {
            personPlump.cornerIntensity = intensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_CHIN) {
            personPlump.chinIntensity = intensity;
        } else if (selectedMenu.id == MenuConst.MENU_FACE_PLUMP_NOSE) {
            personPlump.noseIntensity = intensity;
        }
    }

    public final void resetSelectedMenu() {
        selectedMenu = null;
        binding.plumpRecyclerView.scrollToPosition(0);
        // Position -1 is passed so that no menu item is marked selected.
        menuAdapter.callSelectPosition(-1);
    }

    private void onSegmentDownloaded() {
        // Ignores a download that finishes after the panel has become inactive.
        if (isInactive()) return;
        detectInRect(null, null);
    }

    private void onSegmentDownloadFailed() {
        activity.clickOpCancel();
    }

    public final void refreshSliderValue() {
        // The auto item has no intensity of its own, so the slider is hidden for it just as for no
        // selection.
        if (selectedMenu == null || selectedMenu.id == MenuConst.MENU_FACE_PLUMP_AUTO) {
            binding.plumpSeekBar.setVisibility(View.INVISIBLE);
        } else {
            binding.plumpSeekBar.setVisibility(View.VISIBLE);
            RoundPlumpInfo.PersonPlump personPlump = getPersonPlump(false);
            if (personPlump == null) {
                binding.plumpSeekBar.setProgress(0);
            } else {
                // Example: a cheek intensity of 0.5 with an absolute max of 100 gives progress 50.
                // A face with no entry shows 0.
                int progress = (int) (getIntensityOfSelected(personPlump) * binding.plumpSeekBar.getAbsoluteMax());
                binding.plumpSeekBar.setProgress(progress);
            }
        }
    }

    public final void initMenuList() {
        menuBeans = new ArrayList<>(9);
        MenuConfig.addFacePlumpMenus(menuBeans);

        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setProCheckEnabled(false);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setItemWidth(-2);
        // Change animations are turned off so that the frequent notifyItemChanged calls from flag
        // and icon refreshes redraw items without RecyclerView's change crossfade.
        menuAdapter.setItemMargin(6);
        menuAdapter.setListener(menuListener);
        menuAdapter.setData(menuBeans);

        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(activity, 0);
        binding.plumpRecyclerView.setLayoutManager(layoutManager);
        if (binding.plumpRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.plumpRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        binding.plumpRecyclerView.setAdapter(menuAdapter);
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean oldSelect, boolean userClick) {
            // User clicks scroll with smartShow. Programmatic selections jump to the middle
            // quickly.
            if (userClick) {
                binding.plumpRecyclerView.smartShow(position);
            } else {
                binding.plumpRecyclerView.scrollToMiddleQuickly(position);
            }

            // The auto item acts as a toggle, not a selectable item. It runs onPlumpClicked,
            // returns false, and leaves selectedMenu as it was.
            if (oldSelect.id == MenuConst.MENU_FACE_PLUMP_AUTO) {
                onPlumpClicked();
                return false;
            }

            selectedMenu = oldSelect;
            refreshSliderValue();
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    public final void onPlumpClicked() {
        // Passes create true, so the first tap on auto for a face creates its round and entry.
        RoundPlumpInfo.PersonPlump personPlump = getPersonPlump(true);
        if (personPlump == null) {
            return;
        }

        // Auto already on: a tap switches the face back to manual.
        if (personPlump.useAuto) {
            switchToManual(personPlump);
            return;
        }

        // If the face has its own adjustments, they are only replaced after the user confirms the
        // dialog. Declining leaves the face unchanged.
        if (personPlump.isAdjust()) {
            showRestoreDialog(o -> applyAutoAfterConfirm(personPlump, o));
        } else {
            applyAutoPlump(personPlump);

            // For the first auto plump since onShow, touches are blocked and the filter caches its
            // output on the GL thread. A task is then queued on the editor thread and continues on
            // the UI thread in onAssetsReady.
            if (assetsPending) {
                activity.rootLayout.setIntercept(true);
                imageEditor.runOnGlThread(this::enableFaceIntercept);
                imageEditor.postToThread(this::postAssetsReady);
            } else {
                requestRender();
            }
        }
    }

    private void applyAutoAfterConfirm(RoundPlumpInfo.PersonPlump personPlump, Object o) {
        // The confirmed path calls requestRender itself, because applyAutoPlump does not render.
        applyAutoPlump(personPlump);
        requestRender();
    }

    public final void applyAutoPlump(RoundPlumpInfo.PersonPlump personPlump) {
        // 自动美型
        personPlump.updatePersonPlump(createDefaultPlump());
        // useAuto is set after the values are copied from the preset. The refreshes below read
        // both the new values and the flag.
        personPlump.useAuto = true;

        refreshAutoIcon();
        refreshSliderValue();
        pushEditStep();
        refreshAutoState();
        refreshMenuEditFlagsNow();
    }

    public final void switchToManual(RoundPlumpInfo.PersonPlump personPlump) {
        // 手动美型
        personPlump.setIntensitiesIfEquals(createDefaultPlump());
        personPlump.useAuto = false;
        refreshAutoIcon();
        refreshSliderValue();
        pushEditStep();
        refreshAutoState();
        refreshMenuEditFlagsNow();
        requestRender();
    }

    public final void showRestoreDialog(Consumer<Object> resultConsumer) {
        InteractDialog interactDialog = new InteractDialog(activity);
        interactDialog.setActiveLabel(getString(R.string.back_yes));
        interactDialog.setInactiveLabel(getString(R.string.back_no));
        interactDialog.setContentText(getString(R.string.stereo_oenkey_restore_tip));
        interactDialog.setListener(new InteractDialog.EmptyInteractListener() {
            @Override
            public void onActive() {
                // The consumer is called with null, and only when the active button is pressed.
                // Pressing the inactive button does nothing.
                resultConsumer.accept(null);
            }

            @Override
            public void onInactive() {
            }
        });
        interactDialog.show();
    }

    public final void refreshAutoState() {
        // Auto counts as available only when isPlumpAvailable is true and VipManager reports the
        // feature as not open. The result is passed to the activity's pro state.
        autoAvailable = isPlumpAvailable() && !VipManager.getInstance().isFeatureOpen();
        activity.updateProState(71, autoAvailable);

        // The whole list is rebound, but only when the adapter exists and the panel is visible.
        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public final void refreshAutoIcon() {
        // Expects the auto item to be in the adapter and to be a MultiStateMenuBean. The pair's
        // first element is its position, which is used for the redraw.
        Pair menuBeanPair = menuAdapter.findPositionAndItem(MenuConst.MENU_FACE_PLUMP_AUTO);
        RoundPlumpInfo.PersonPlump personPlump = getPersonPlump(false);
        boolean autoSelected = personPlump != null && personPlump.useAuto;
        // 更新icon状态
        MultiStateMenuBean menuBean = (MultiStateMenuBean) menuBeanPair.second;

        if (autoSelected) {
            menuBean.setActive();
        } else {
            menuBean.setInActive();
        }
        menuAdapter.notifyItemChanged((Integer) menuBeanPair.first);
    }

    public final boolean isPlumpAvailable() {
        return false;
    }

    public final void showFaceSwitchTip() {
        // The tip shows a one-based face number. For example, selectedFace 0 is shown as 1.
        String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(tip);
        applyDetectedRect(EditStatus.selectedFace);
    }

    private void enableFaceIntercept() {
        imageEditor.getPlumpFilter().setCacheOutput(true);
    }

    private void onAssetsReady() {
        // Skipped if the activity is no longer valid. In that case assetsPending stays true and
        // touches stay blocked.
        if (isActivityInvalid()) {
            return;
        }
        assetsPending = false;
        activity.rootLayout.setIntercept(false);
        // When the overlay finishes, postFinishAutoEdit redraws on the editor thread and turns off
        // the output cache enabled in enableFaceIntercept.
        EditOverlay.showOverlayWithCallback(activity, this::postFinishAutoEdit);
    }

    private void postAssetsReady() {
        // This runs on the editor's thread, so it hops to the UI thread before changing any views.
        ThreadUtils.runOnUiThread(this::onAssetsReady);
    }

    private void postFinishAutoEdit() {
        if (isActivityInvalid()) {
            return;
        }
        imageEditor.postToThread(this::finishAutoEdit);
    }

    private void finishAutoEdit() {
        imageEditor.redrawNow();
        imageEditor.getPlumpFilter().setCacheOutput(false);
    }

    @Override
    public void detectInRect(DetectData.InfoType infoType, Rect touchRect) {
        // Detection needs a ready editor. Otherwise the request is dropped, with no tip and no
        // callback.
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        // A null info type starts full detection on a rendered frame. Any other type is handled by
        // the base class.
        if (infoType == null) {
            showIdentifyTip(getString(R.string.skin_detect_ing_tip), "skindetect_pop_cancel");

            // detection runs on the frame delivered by the background pass
            imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
                @Override
                public void onFrameReady(int colorRT, int width, int height) {
                    // Face detection always runs on the frame. Segment detection runs only if its
                    // assets are downloaded. Both results are cached under the current round id.
                    activity.getDetectHandler().detectAndCache(getCurrentRoundId(), colorRT, DetectData.InfoType.FACE, touchRect);
                    if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                        activity.getDetectHandler().detectAndCache(getCurrentRoundId(), colorRT, DetectData.InfoType.SEGMENT, touchRect);
                    }
                    ThreadUtils.runOnUiThread(() -> onDetectFinished());
                }

                private void onDetectFinished() {
                    // Results that arrive after the panel becomes inactive are ignored. Otherwise
                    // the highlight is cleared and the face state is rebuilt from the cache.
                    if (isInactive()) {
                        return;
                    }
                    clearHighlight();
                    FacePlumpPanel.this.onDetectResult(false);
                }
            });
        } else {
            super.detectInRect(infoType, touchRect);
        }
    }
}
