/*
 * Drives the face-shaping panel of the image editor. A horizontal menu picks a face part, a seek
 * bar sets that part's intensity on the currently selected face, and a saved-preset ("my edit")
 * list can apply or store whole sets of intensities. Edits live in EditRound objects held by
 * RoundPool, each holding one PersonStereo per face index, and getPersonStereo resolves the one
 * for EditStatus.selectedFace. Finished changes such as seek-bar release, preset apply, reset and
 * face switch push a copied snapshot onto stepStack, and undo/redo replays those snapshots back
 * into RoundPool through applyFuncStep.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStereoInfo;
import com.weltetec.xt.model.image.RoundStereoInfo.PersonStereo;
import com.weltetec.xt.model.record.StereoEditRecord;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.edit.panel.EditRecordPanel;
import app.menu.config.MenuConfig;
import app.dialog.InteractDialog;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.StereoPanelBinding;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 美型处理相关的面板
 */
@SuppressLint("NonConstantResourceId")
public class StereoTouchUpPanel extends EditRecordPanel<RoundStereoInfo, StereoEditRecord> {

    public StereoPanelBinding binding;
    public SmartRecyclerView menuRecycler;
    public AdjustBubbleSeekBar intensitySeekBar;
    public SmartRecyclerView panelRecycler;
    /**
     * Bound in onViewCreated to the empty-records label, while valueText gets the records tip and
     * containerLayout the empty-records frame; these three and panelRecycler are handed together
     * to bindViewsWithContainer.
     */
    public TextView nameText;
    /**
     * Taken from the activity's compare button rather than this panel's binding; restoreVisibility
     * deselects and hides it.
     */
    public ImageView compareView;
    public TextView valueText;
    public FrameLayout containerLayout;

    /**
     * Filled from MenuConfig in setupMenuList; prepareEdit may insert the my-edit entry at index
     * 0, shifting every other item's position by one.
     */
    public List<MenuBean> menuBeans;
    public PencilMenuAdapter menuAdapter;
    /**
     * Null until a menu item is chosen; while null the seek bar stays hidden and setIntensity and
     * applyIntensity do nothing.
     */
    public MenuBean selectedMenu;

    /**
     * Recomputed by refreshMenuState: true when a pro menu item has a positive intensity on some
     * face and VipManager reports the feature as not open; isPreviewing returns it.
     */
    public boolean proHint;

    /**
     * Set as soon as applyIntentMenu reads a non-negative stereoMenuId, even if no menu item
     * matches it, so the intent's menu is attempted at most once.
     */
    public boolean menuIdApplied;

    public StereoTouchUpPanel(ImageEditActivity activity) {
        // Registers the panel for face detection data.
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.STEREO;
    }

    @Override
    public EditRound<RoundStereoInfo> createRound(int roundId) {
        // The round gets a RoundStereoInfo carrying its id and is added to RoundPool at once, so
        // findStereoRound and getStereoRoundList can see it before any edit.
        EditRound<RoundStereoInfo> stereoRound = new EditRound<>(roundId);
        stereoRound.editInfo = new RoundStereoInfo(stereoRound.id);
        RoundPool.getInstance().addStereoRound(stereoRound);
        return stereoRound;
    }

    @Override
    public void onSelectRound(int roundId) {
        // Drops the stereo round with this id from the pool.
        RoundPool.getInstance().deleteStereoRound(roundId);
    }

    @Override
    public boolean isEditing() {
        // Reads the flag that saveEditState sets.
        return EditStatus.stereoShowedEditRecordSaveTip;
    }

    @Override
    public boolean isSaveBlocked() {
        // Reads the flag that the no-argument applyRecord sets.
        return EditStatus.stereoShowedRecordPresetTip;
    }

    @Override
    public void saveEditState() {
        EditStatus.setStereoShowedEditRecordSaveTip();
    }

    @Override
    public void applyRecord() {
        EditStatus.setStereoShowedRecordPresetTip();
    }

    @Override
    public void dismissLastRecord() {
        // Storing 2 makes isRecordReady return false from then on, since it stops once the counter
        // reaches 2.
        EditStatus.setStereoShowedUseLastRecord(2);
    }

    @Override
    public void onRecordListChanged() {
        EditRecordStore.flushStereoRecords();
    }

    @Override
    public void onViewCreated() {
        // The fields must be assigned before setupMenuList, which uses menuRecycler and
        // menuAdapter, and before bindViewsWithContainer receives them.
        binding = StereoPanelBinding.bind(contentView);
        menuRecycler = binding.rvStereoMenus;
        intensitySeekBar = binding.sbStereo;
        panelRecycler = binding.rvStereoRecords;
        nameText = binding.tvStereoRecordsEmpty;
        valueText = binding.tvRecordsTip;
        containerLayout = binding.flRecordsEmpty;
        compareView = activity.compareButton;
        intensitySeekBar.hideEndIcon();
        intensitySeekBar.setSeekBarListener(seekBarListener);
        setupMenuList();
        bindViewsWithContainer(panelRecycler, nameText, valueText, containerLayout);
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_stereo_panel;
    }

    @Override
    public void onPanelToggled(boolean showRecords) {
        // While records are shown the seek bar is hidden and the menu is scrolled to the start and
        // locked. When they are hidden, selectedMenu is reselected so its highlight comes back,
        // and scrolling is unlocked.
        intensitySeekBar.setVisibility(showRecords ? View.INVISIBLE : View.VISIBLE);
        if (showRecords) {
            menuAdapter.setContentVisible(false);
            menuRecycler.scrollToPosition(0);
            setScrollEnabled(false);
        } else {
            menuAdapter.setSelectedItem(selectedMenu);
            menuAdapter.setContentVisible(true);
            setScrollEnabled(true);
        }
    }

    public final void setScrollEnabled(boolean enabled) {
        // The cast expects the SmoothLinearLayoutManager installed by setupMenuList; with no
        // layout manager the call does nothing.
        SmoothLinearLayoutManager layoutManager = ((SmoothLinearLayoutManager) menuRecycler.getLayoutManager());
        if (layoutManager != null) layoutManager.setCanScroll(enabled);
    }

    @Override
    public List<StereoEditRecord> loadRecords() {
        return EditRecordStore.getStereoRecords();
    }

    @Override
    public void onRecordRemoved(StereoEditRecord record) {
        EditRecordStore.removeStereoRecord(record);
    }

    @Override
    public void onRecordDeleted(StereoEditRecord record) {
        // Hides the records panel once the last record is gone.
        if (getRecordCount() == 0) {
            setPanelVisible(false);
        }
    }

    @Override
    public void onRecordSelected(StereoEditRecord record, boolean reset) {
        // reset zeroes every intensity of the current face; otherwise the record is applied,
        // possibly after a confirmation dialog.
        if (reset) {
            resetStereoValues();
        } else {
            applyRecord(record);
        }
    }

    @Override
    public void onRecordUsed(StereoEditRecord record) {
        // Creates the face entry if it is missing, then selects the first menu position;
        // refreshRecordAt(0) runs only when the face has no adjustment.
        PersonStereo personStereo = getPersonStereo(true);
        if (personStereo == null) return;
        menuRecycler.scrollToPosition(0);
        menuAdapter.callSelectPosition(0);
        if (!personStereo.isAdjusted()) {
            refreshRecordAt(0);
        }
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.stereoRecordCount();
    }

    @Override
    public boolean isRecordReady() {
        // Counts how often the last-record view was offered. At 0 it is shown and the counter
        // becomes 1, at 1 it becomes 2, and from then on this returns false at once. The fetch is
        // asynchronous, so true is returned before the callback runs. The view is posted through
        // runOnUiThread and skipped when the panel is inactive or no record exists.
        if (EditStatus.stereoShowedUseLastRecord >= 2) {
            return false;
        }
        EditRecordStore.getFirstStereoRecord(record -> {
            if (!isInactive() && record != null) {
                EditStatus.setStereoShowedUseLastRecord(EditStatus.stereoShowedUseLastRecord + 1);
                activity.runOnUiThread(() -> {
                    showLastRecordView(record);
                });
            }
        });
        return true;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.TOUCH_UP;
    }

    @Override
    public void onRootReady() {
        // Menu state touches adapter views, so it is refreshed only once the panel view is
        // inflated.
        if (isViewInflated()) {
            refreshMenuState();
        }
    }

    /**
     * Menu taps go to selectMenuItem, whose boolean result is passed back to the adapter.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuCallbacks = this::selectMenuItem;

    @Override
    public void prepareEdit() {
        // Inserts the my-edit entry only when it is not already first, so repeated calls never add
        // a second one. During setupMenuList the adapter is still null, so no notify is sent
        // there.
        if (menuBeans.isEmpty() || menuBeans.get(0).id != MenuConst.MENU_MY_EDIT) {
            menuBeans.add(0, new MenuBean(MenuConst.MENU_MY_EDIT, getString(R.string.menu_myedit), R.drawable.xt_selector_myedit_menu, "myedit"));
            if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The my-edit entry toggles the preset list instead of selecting a face part. The one-key
     * entry returns false when checkOneKeyRestore opens the restore dialog. Otherwise scroll
     * chooses smartShow, or else scrollToMiddleQuickly, before selectedMenu changes and the seek
     * bar is refreshed.
     */
    public boolean selectMenuItem(int position, MenuBean item, boolean scroll) {
        if (item.id == MenuConst.MENU_MY_EDIT) {// 我的预设
            return toggleMyEdit(item);
        }
        if (item.id == MenuConst.MENU_STEREO_AUTO && checkOneKeyRestore()) {
            return false;
        }
        if (scroll) {
            menuRecycler.smartShow(position);
        } else {
            menuRecycler.scrollToMiddleQuickly(position);
        }
        selectedMenu = item;
        refreshIntensityBar();
        if (activity.fromTouchUp) {
            String.format("touchup_model_%s", item.innerName);
        }
        return true;
    }

    public final boolean toggleMyEdit(MenuBean item) {
        // The new panel state is the inverse of the item's current selection, and that state is
        // returned.
        boolean show = !menuAdapter.isSelected(item);
        setPanelVisible(show);
        return show;
    }

    @Override
    public boolean canSaveRecord() {
        // Without a face entry nothing is saved. The record is named from the current time in
        // milliseconds, copies all seven intensities, and has its cover captured to the matching
        // cover path before it is stored.
        PersonStereo personStereo = getPersonStereo(false);
        if (personStereo == null) {
            return false;
        }

        long time = System.currentTimeMillis();
        String name = EditRecordStore.toJpgName(String.valueOf(time));
        String coverPath = EditRecordStore.getCoverPath(name);

        StereoEditRecord record = new StereoEditRecord(name, time);
        record.oneKeyIntensity = personStereo.oneKeyIntensity;
        record.browIntensity = personStereo.browIntensity;
        record.cheekIntensity = personStereo.cheekIntensity;
        record.foreheadIntensity = personStereo.foreheadIntensity;
        record.jawIntensity = personStereo.jawIntensity;
        record.mouthIntensity = personStereo.mouthIntensity;
        record.noseIntensity = personStereo.noseIntensity;
        captureCover(coverPath);
        EditRecordStore.saveStereoRecord(record);
        EditStatus.setSavedStereoEditRecord();
        return true;
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) return;
        List<EditRound<RoundStereoInfo>> stereoRoundList = RoundPool.getInstance().getStereoRoundList();
        if (stereoRoundList.isEmpty()) return;
        EventReporter.reportStereoUsed();

        List<PersonStereo> personStereos = new ArrayList<>();
        for (EditRound<RoundStereoInfo> round : stereoRoundList) {
            personStereos.addAll(round.editInfo.personInfos);
        }
        if (personStereos.isEmpty()) return;
        boolean browed = false, nosed = false, moused = false, foreheaded = false, cheeked = false, jawed = false;
        for (PersonStereo pm : personStereos) {
            float quickStereo = pm.oneKeyIntensity;
            if (pm.browIntensity > 0) {
                browed = true;
            }
            if (pm.noseIntensity > 0) {
                nosed = true;
            }
            if (pm.mouthIntensity > 0) {
                moused = true;
            }
            if (pm.foreheadIntensity > 0) {
                foreheaded = true;
            }
            if (pm.cheekIntensity > 0) {
                cheeked = true;
            }
            if (pm.jawIntensity > 0) {
                jawed = true;
            }
        }

        if (browed) {
            // 使用了眉毛调整功能
            EventReporter.reportBrowAdjust();
        } else if (nosed) {
            // 使用了鼻子调整功能
            EventReporter.reportNoseAdjust();
        } else if (moused) {
            // 使用了嘴巴调整功能
            EventReporter.reportMouthAdjust();
        } else if (foreheaded) {
            // 使用了额头调整功能
            EventReporter.reportForeheadAdjust();
        } else if (cheeked) {
            // 使用了脸颊调整功能
            EventReporter.reportCheekAdjust();
        } else if (jawed) {
            // 使用了下巴调整功能
            EventReporter.reportJawAdjust();
        }
    }

    @Override
    public boolean isPreviewing() {
        return proHint;
    }

    @Override
    public void onDetectResult(boolean detected) {
        // Runs the base handling first, then redraws the face markers from the new detection data.
        super.onDetectResult(detected);
        refreshFaceDetection(true);
    }

    public final void refreshFaceDetection(boolean forceRefresh) {
        // Cases by the first value of the round's face data: null or 0 builds the default identify
        // view and applies the default rect; 1 applies only the default rect; 2 or more shows the
        // person mask with the selected face.
        float[] faceData = DetectData.faceData.get(getCurrentRoundId());
        boolean hasFace = faceData != null && faceData[0] > 1;
        if (faceData == null || faceData[0] == 0) {
            createDefaultIdentifyView();
        }
        if (!hasFace) {// 没有检测到人脸
            applyDefaultRect();
        } else {
            showPersonMask(faceData, EditStatus.selectedFace);
        }
    }

    @Override
    public void onRectSelected(int newFace) {
        // applyDetectedRect runs for every rect. Face state, menu flags and a new undo snapshot
        // change only for a non-negative index that differs from the current face.
        onEditPrepare();
        applyDetectedRect(newFace);
        if (newFace >= 0 && EditStatus.selectedFace != newFace) {
            EditStatus.selectedFace = newFace;
            activity.getPersonMarkView().setSelectRect(newFace);
            refreshPanelState();
            refreshMenuEditFlags();
            pushFuncStep();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getStereoFilter().setRoundIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getStereoFilter().setRoundIndexSync(getEditId());
        }
    }

    @Override
    public void onEditStart() {
        // A new edit session starts with an empty undo stack.
        stepStack.clear();
        refreshMenuState();
    }

    @Override
    public void onShow() {
        super.onShow();
        detectDefault();
        updateEditLayer();
        pushFuncStep();
        noOpHook(); // 无特殊工作
        refreshPanelState();
        updateUndoRedoState();
        refreshMenuState();
        refreshMenuEditFlags();
        selectInitialMenu();
        EventReporter.reportStereoEnter();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshMenuState();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getStereoFilter().setRoundIndexAsync(-1);
        }
    }

    @Override
    public void finishEdit() {
        // The saved tip is posted so it runs after the scroll to position 0 and anchors to the
        // first visible child.
        menuRecycler.scrollToPosition(0);
        menuRecycler.post(this::scrollPanelToStart);
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        updateEditLayer();
        compareView.setSelected(false);
        compareView.setVisibility(View.INVISIBLE);
        imageEditor.getStereoFilter().setRoundIndexAsync(-1);
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (!isViewVisible()) {
            if (step == null || step.editType == getFuncType()) {
                restoreRoundStep((RoundStep<RoundStereoInfo>) step);
                refreshMenuState();
            }
            return;
        }

        applyFuncStep(stepStack.next());
        updateUndoRedoState();
        refreshMenuState();
        refreshPanelState();
        refreshMenuEditFlags();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep nextStep) {
        if (!isViewVisible()) {
            if (oldStep == null || oldStep.editType == getFuncType()) {
                revertRoundStep((RoundStep<RoundStereoInfo>) oldStep, (RoundStep<RoundStereoInfo>) nextStep);
                refreshMenuState();
            }
            return;
        }
        // 需要退到上一步的状态里
        applyFuncStep(stepStack.prev());
        updateUndoRedoState();
        refreshMenuState();
        refreshPanelState();
        refreshMenuEditFlags();
    }

    @Override
    public void onRoundLoaded(RoundStep lastFuncStep) {
        // A copy is added so the pooled round and the step's round are separate objects.
        if (lastFuncStep.round != null) {
            RoundPool.getInstance().addStereoRound((EditRound<RoundStereoInfo>) lastFuncStep.round.instanceCopy());
        }
        refreshMenuState();
    }

    public final void updateUndoRedoState() {
        // The activity's undo and redo buttons follow whether stepStack has a previous and a next
        // snapshot.
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    public final void updateEditLayer() {
        // Points the stereo filter at the round now being edited.
        imageEditor.getStereoFilter().setRoundIndexSync(getEditId());
    }

    public final void refreshPanelState() {
        refreshIntensityBar();
        updateConfirmButton();
        syncRecord();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshMenuState() {
        // proHint is computed before the activity is told, so isPreviewing and the activity agree.
        // The adapter is refreshed only while visible.
        proHint = hasUsedPro() && !VipManager.getInstance().isFeatureOpen();
        activity.updateProState(14, proHint);
        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void updateConfirmButton() {
        // The save button is enabled only when the current face exists and has an adjustment.
        if (myEditBtn != null) {
            PersonStereo personStereo = getPersonStereo(false);
            boolean enabled = personStereo != null && personStereo.isAdjusted();
            myEditBtn.setEnabled(enabled);
        }
    }

    public final void syncRecord() {
        // Pushes the current face's linked record, or null, to the record list.
        PersonStereo personStereo = getPersonStereo(false);
        notifyRecordAdded(personStereo != null ? personStereo.record : null);
    }

    public final void refreshMenuEditFlags() {
        // Each item's edit flag is reset and then derived from the matching intensity of the
        // current face, and only items whose flag changed are redrawn. The one-key flag also
        // requires that the one-key result has not been adjusted afterwards.
        if (!isViewVisible()) return;

        if (menuBeans == null) return;
        PersonStereo personStereo = getPersonStereo(false);
        for (MenuBean item : menuBeans) {
            boolean lastHasEdit = item.hasEdit;
            item.hasEdit = false;
            if (personStereo != null) {
                if (item.id == MenuConst.MENU_STEREO_AUTO) {
                    item.hasEdit = personStereo.oneKeyIntensity > 0 && !personStereo.isAdjustedOneKey();
                } else if (item.id == MenuConst.MENU_STEREO_BROW) {
                    item.hasEdit = personStereo.browIntensity > 0;
                } else if (item.id == MenuConst.MENU_STEREO_CHEEK) {
                    item.hasEdit = personStereo.cheekIntensity > 0;
                } else if (item.id == MenuConst.MENU_STEREO_FOREHEAD) {
                    item.hasEdit = personStereo.foreheadIntensity > 0;
                } else if (item.id == MenuConst.MENU_STEREO_JAW) {
                    item.hasEdit = personStereo.jawIntensity > 0;
                } else if (item.id == MenuConst.MENU_STEREO_LIPS) {
                    item.hasEdit = personStereo.mouthIntensity > 0;
                } else if (item.id == MenuConst.MENU_STEREO_NOSE) {
                    item.hasEdit = personStereo.noseIntensity > 0;
                }
            }
            if (lastHasEdit != item.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(item));
            }
        }
    }

    public final boolean hasUsedPro() {
        // Each pro item checks the faces of all stereo rounds and stops at the first face with a
        // positive value for its id's intensity; non-pro items are always cleared. For example,
        // faces with nose 0 and 0.4 mark the nose-mapped item as used.
        if (menuBeans == null) return false;
        boolean has = false;
        List<EditRound<RoundStereoInfo>> stereoRoundList = RoundPool.getInstance().getStereoRoundList();
        List<PersonStereo> personStereos = new ArrayList<>();
        for (EditRound<RoundStereoInfo> round : stereoRoundList) {
            personStereos.addAll(round.editInfo.personInfos);
        }
        for (MenuBean item : menuBeans) {
            if (!item.proBean()) {
                item.usedPro = false;
                continue;
            }
            item.usedPro = false;
            for (PersonStereo pm : personStereos) {
                if (item.id == 1900) {
                    item.usedPro = pm.oneKeyIntensity > 0;
                } else if (item.id == 1901) {
                    item.usedPro = pm.browIntensity > 0;
                } else if (item.id == 1905) {
                    item.usedPro = pm.cheekIntensity > 0;
                } else if (item.id == 1904) {
                    item.usedPro = pm.foreheadIntensity > 0;
                } else if (item.id == 1906) {
                    item.usedPro = pm.jawIntensity > 0;
                } else if (item.id == 1903) {
                    item.usedPro = pm.mouthIntensity > 0;
                } else if (item.id == 1902) {
                    item.usedPro = pm.noseIntensity > 0;
                }
                if (item.usedPro) {
                    break;
                }
            }
            has |= item.usedPro;
        }
        return has;
    }

    public final void selectInitialMenu() {
        // A menu requested by the intent wins; otherwise the first selectable item is chosen.
        if (applyIntentMenu()) {
            return;
        }
        selectFirstMenu();
    }

    public final boolean applyIntentMenu() {
        // Skipped when there is no intent map, when the media comes from the last edit, or when
        // already applied. A missing or non-Integer stereoMenuId reads as -1 and is ignored.
        if (activity.editMedia.featureIntent == null
                || activity.editMedia.featureIntent.panelMap == null
                || activity.editMedia.fromLastEdit()
                || menuIdApplied) {
            return false;
        }
        Object value = activity.editMedia.featureIntent.panelMap.get("stereoMenuId");
        int targetId = (value instanceof Integer) ? (int) value : -1;
        if (targetId < 0) return false;
        menuIdApplied = true;
        MenuBean target = null;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == targetId) {
                target = menuBean;
                break;
            }
        }
        if (target == null) {
            return false;
        }
        menuAdapter.selectItem(target);
        return true;
    }

    public final void selectFirstMenu() {
        // Picks the first item that is not my-edit and has a positive id. With my-edit at index 0,
        // position 1 is selected.
        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id != MenuConst.MENU_MY_EDIT && menuBeans.get(i).id > 0) {
                menuRecycler.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    public final void setupMenuList() {
        // The my-edit entry is added before the adapter exists. Turning off change animations lets
        // the single-item updates from refreshMenuEditFlags redraw in place.
        menuBeans = new ArrayList<>(10);
        MenuConfig.addTouchupMenus(menuBeans);
        if (EditStatus.savedStereoEditRecord) {
            prepareEdit();
        }
        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setProCheckEnabled(false);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setItemWidth(-2);
        menuAdapter.setItemMargin(11);
        menuAdapter.setListener(menuCallbacks);
        menuAdapter.setData(menuBeans);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    public final void noOpHook() {
    }

    public final void updateRoundPersons(EditRound<RoundStereoInfo> round) {
        // Copies the given round's face entries into the pooled round with the same id.
        EditRound<RoundStereoInfo> findStereoRound = RoundPool.getInstance().findStereoRound(round.id);
        findStereoRound.editInfo.updatePersonInfos(round.editInfo.personInfos);
    }

    public final void applyFuncStep(FuncStep<RoundStereoInfo> step) {
        // The face is switched first so the snapshot's face index is active. A null step or null
        // round deletes the current round. Otherwise a copy is added when no round exists, or the
        // faces are updated when the ids match. Any other id leaves the pool unchanged, and a
        // render is requested in every case.
        switchFaceForStep(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteStereoRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundStereoInfo> firstRound = getCurrentRound(false);
            if (firstRound == null) {
                addRoundCopy(step.round);
            } else if (firstRound.id == step.round.id) {
                updateRoundPersons(step.round);
            }
        }
        requestRender();
    }

    public final void addRoundCopy(EditRound<RoundStereoInfo> round) {
        // The copy is always pooled, but it becomes editRound only while the panel is visible.
        EditRound<RoundStereoInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addStereoRound(roundCopy);
        if (isViewVisible()) {
            editRound = roundCopy;
        }
    }

    public final void switchFaceForStep(FuncStep<RoundStereoInfo> funcStep) {
        // A null step means face 0. While visible, the face marker is also moved and a toast is
        // shown.
        int personIndex = funcStep != null ? funcStep.person : 0;
        if (personIndex != EditStatus.selectedFace) {
            if (!isViewVisible()) {
                EditStatus.selectedFace = personIndex;
            } else {
                EditStatus.selectedFace = personIndex;
                activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
                showFaceSwitchToast();
            }
        }
    }

    public final void showFaceSwitchToast() {
        // The toast uses a 1-based number, so face index 0 shows as 1; the detected rect is
        // reapplied afterwards.
        String hint = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(hint);
        applyDetectedRect(EditStatus.selectedFace);
    }

    public final void restoreRoundStep(RoundStep<RoundStereoInfo> roundStep) {
        // A null step does nothing. Otherwise the round copy and the identify image are restored
        // independently, each only if present.
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addStereoRound(roundStep.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = roundStep.roundImage;
        if (roundImage != null) {
            startIdentify(roundImage.path);
        }
    }

    public final void revertRoundStep(RoundStep<RoundStereoInfo> funcStep, RoundStep<RoundStereoInfo> lastStep) {
        // Identifies the previous step's image, or clears the pre-pass texture when there is none.
        // A null step clears every stereo round; otherwise only its own round is removed.
        RoundStep.RoundImage roundImage;
        if (lastStep != null && (roundImage = lastStep.roundImage) != null) {
            startIdentify(roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (funcStep == null) {
            RoundPool.getInstance().clearStereoRound();
        } else if (funcStep.round != null) {
            RoundPool.getInstance().deleteStereoRound(funcStep.round.id);
        }
    }

    private void restoreOneKey(PersonStereo personStereo, Object ignore) {
        // The dialog argument is unused. The face returns to its one-key state, the one-key menu
        // is reselected, and a new snapshot is pushed.
        personStereo.recoverToOneKey();
        selectedMenu = menuAdapter.selectItemById(MenuConst.MENU_STEREO_AUTO);
        refreshIntensityBar();
        refreshMenuEditFlags();
        pushFuncStep();
        refreshMenuState();
    }

    public final void pushFuncStep() {
        // The round is copied so later seek-bar changes do not alter the stored snapshot. A null
        // round is pushed as well and stands for a face with no stereo round.
        EditRound<RoundStereoInfo> firstRound = RoundPool.getInstance().findStereoRound(getEditId());
        if (firstRound != null) {
            firstRound = firstRound.instanceCopy();
        }
        FuncStep step = new FuncStep(getFuncType(), firstRound, EditStatus.selectedFace);
        stepStack.push(step);
        updateUndoRedoState();
    }

    public final void setIntensity(float intensity) {
        // Writes the value into the current face and renders. This runs on every progress change
        // without pushing a snapshot.
        if (selectedMenu == null) return;
        PersonStereo personStereo = getPersonStereo(false);
        if (personStereo != null) {
            applyIntensity(personStereo, intensity);
            requestRender();
        }
    }

    public final void applyIntensity(PersonStereo personStereo, float intensity) {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            // The one-key value sets all intensities at once, and only when it actually changes;
            // each part item writes just its own field.
            case MenuConst.MENU_STEREO_AUTO:
                if (personStereo.oneKeyIntensity != intensity) {
                    personStereo.setAllIntensity(intensity);
                }
                break;
            case MenuConst.MENU_STEREO_BROW:
                personStereo.browIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_NOSE:
                personStereo.noseIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_LIPS:
                personStereo.mouthIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_FOREHEAD:
                personStereo.foreheadIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_CHEEK:
                personStereo.cheekIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_JAW:
                personStereo.jawIntensity = intensity;
                break;
        }
    }

    public final float getIntensity(PersonStereo personStereo) {
        // selectedMenu must be non-null here; ids not listed read as 0.
        switch (selectedMenu.id) {
            case MenuConst.MENU_STEREO_AUTO:
                return personStereo.oneKeyIntensity;
            case MenuConst.MENU_STEREO_BROW:
                return personStereo.browIntensity;
            case MenuConst.MENU_STEREO_NOSE:
                return personStereo.noseIntensity;
            case MenuConst.MENU_STEREO_LIPS:
                return personStereo.mouthIntensity;
            case MenuConst.MENU_STEREO_FOREHEAD:
                return personStereo.foreheadIntensity;
            case MenuConst.MENU_STEREO_CHEEK:
                return personStereo.cheekIntensity;
            case MenuConst.MENU_STEREO_JAW:
                return personStereo.jawIntensity;
            default:
                return 0;
        }
    }

    public final void refreshIntensityBar() {
        updateIntensityBar(true);
    }

    public final void updateIntensityBar(boolean animate) {
        // Progress is the intensity times the bar's absolute maximum, so 0.25 on a maximum of 100
        // gives 25. With no face entry the bar shows 0.
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        // the seek bar stays hidden while the records list is shown
        intensitySeekBar.setVisibility(panelRecycler.isShown() ? View.INVISIBLE : View.VISIBLE);
        PersonStereo personStereo = getPersonStereo(false);
        if (personStereo == null) {
            intensitySeekBar.setProgressInternal(0, false);
            return;
        }
        int progress = (int) (getIntensity(personStereo) * intensitySeekBar.getAbsoluteMax());
        intensitySeekBar.setProgressInternal(progress, false);
    }

    public final boolean checkOneKeyRestore() {
        // Offers the restore dialog only when the one-key result has been adjusted afterwards, and
        // returns whether it did.
        PersonStereo personStereo = getPersonStereo(false);
        boolean hit = personStereo != null && personStereo.isAdjustedOneKey();
        if (hit) {
            showRestoreDialog(o -> restoreOneKey(personStereo, o));
        }
        return hit;
    }

    public final void clearInvalidRecord() {
        // Unlinks the record from the face once any intensity differs from it, and clears the
        // record list's marker.
        PersonStereo personStereo = getPersonStereo(false);
        if (personStereo != null && personStereo.record != null) {
            if (!isSameAsRecord(personStereo.record, personStereo)) {
                personStereo.record = null;
                notifyRecordAdded(null);
            }
        }
    }

    public final boolean isSameAsRecord(StereoEditRecord record, PersonStereo personStereo) {
        // Uses exact float equality on all seven intensities, so a value that is off by any amount
        // counts as different.
        return (personStereo.browIntensity == record.browIntensity)
                && (personStereo.cheekIntensity == record.cheekIntensity)
                && (personStereo.foreheadIntensity == record.foreheadIntensity)
                && (personStereo.jawIntensity == record.jawIntensity)
                && (personStereo.mouthIntensity == record.mouthIntensity)
                && (personStereo.noseIntensity == record.noseIntensity)
                && personStereo.oneKeyIntensity == record.oneKeyIntensity;
    }

    public final PersonStereo getPersonStereo(boolean createable) {
        // With createable false this only looks up, and returns null when the round or face entry
        // is missing. With true it may create the round and adds an entry for the selected face.
        EditRound<RoundStereoInfo> round = getCurrentRound(createable);
        if (round == null) {
            return null;
        }
        PersonStereo personStereo = round.editInfo.findPersonInfos(EditStatus.selectedFace);
        if ((personStereo == null) && createable) {
            personStereo = new PersonStereo();
            personStereo.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(personStereo);
        }
        return personStereo;
    }

    public final void applyRecordToStereo(StereoEditRecord record) {
        // Links the record and copies its seven intensities into the face, creating the face if
        // needed.
        PersonStereo stereo = getPersonStereo(true);
        if (stereo == null) return;
        stereo.record = record;
        stereo.oneKeyIntensity = record.oneKeyIntensity;
        stereo.browIntensity = record.browIntensity;
        stereo.cheekIntensity = record.cheekIntensity;
        stereo.foreheadIntensity = record.foreheadIntensity;
        stereo.jawIntensity = record.jawIntensity;
        stereo.mouthIntensity = record.mouthIntensity;
        stereo.noseIntensity = record.noseIntensity;
        requestRender();
    }

    public final void resetStereoValues() {
        // Zeroes all intensities, unlinks the record, refreshes the UI and pushes a snapshot so
        // the reset can be undone.
        PersonStereo personStereo = getPersonStereo(true);
        if (personStereo == null) return;
        personStereo.record = null;
        personStereo.oneKeyIntensity = 0;
        personStereo.browIntensity = 0;
        personStereo.cheekIntensity = 0;
        personStereo.foreheadIntensity = 0;
        personStereo.jawIntensity = 0;
        personStereo.mouthIntensity = 0;
        personStereo.noseIntensity = 0;
        notifyRecordAdded(null);
        updateConfirmButton();
        refreshMenuState();
        refreshIntensityBar();
        pushFuncStep();
    }

    public final void applyRecord(StereoEditRecord record) {
        // A confirmation is asked only when the face has manual, unlinked adjustments that differ
        // from the record; otherwise the record applies at once.
        PersonStereo personStereo = getPersonStereo(true);
        if (personStereo == null) return;
        Runnable applyRunnable = () -> {
            applyRecordState(record);
        };
        if (personStereo.record == null
                && personStereo.isAdjusted()
                && !isSameAsRecord(record, personStereo)) {
            confirmUseEdit(o -> {
                applyRunnable.run();
            });
        } else {
            applyRunnable.run();
        }
    }

    private void applyRecordState(StereoEditRecord stereoEditRecord) {
        // Values are applied before the UI refresh and the snapshot push, so both see the new
        // state.
        applyRecordToStereo(stereoEditRecord);
        notifyRecordAdded(stereoEditRecord);
        updateConfirmButton();
        refreshMenuState();
        updateIntensityBar(false);
        pushFuncStep();
        refreshMenuEditFlags();
    }

    public final void showRestoreDialog(Consumer<Object> callback) {
        // The confirm button passes null to the callback, and the other button does nothing.
        new InteractDialog(activity)
                .setActiveLabel(getString(R.string.back_yes))
                .setInactiveLabel(getString(R.string.back_no))
                .setContentText(getString(R.string.stereo_oenkey_restore_tip))
                .setListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        callback.accept(null);
                    }

                    @Override
                    public void onInactive() {
                    }
                })
                .show();
    }

    private void scrollPanelToStart() {
        // Skipped when the panel is inactive, because this runs later from a posted task.
        if (isInactive()) {
            return;
        }
        showSavedTip(menuRecycler.getChildAt(0));
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        // Progress maps to intensity as progress over max, so 30 of 100 becomes 0.3.
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            setIntensity(1f * progress / bar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setAdjusting(true);
            // Creates the face entry before dragging so onProgressChanged has a target.
            getPersonStereo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            // The final value is applied again before the record check and the snapshot, so one
            // release makes one undo step.
            activity.setAdjusting(false);
            setIntensity(1f * bar.getProgress() / bar.getMax());
            clearInvalidRecord();
            pushFuncStep();
            refreshMenuState();
            refreshMenuEditFlags();
            updateConfirmButton();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar bar, float progress) {
            return BubbleTextFormatter.formatProgress(this, bar, progress);
        }
    };
}
