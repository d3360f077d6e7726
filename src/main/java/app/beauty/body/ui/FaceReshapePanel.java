/*
 * Runs the face-reshape editing panel of a video editor. A top tab row picks a reshape category, a
 * sub-menu picks a feature, and one of two seek bars writes that feature's intensity into the
 * EditSegment being edited for the chosen face. Segments sit in SegmentPool and are keyed by face
 * index EditStatus.selectedFace; the edited segment follows the playhead, and dragging, one-key
 * enhance or applying a record creates one when none covers the playhead. Each user change pushes
 * a snapshot of every face segment onto stepStacker, and applyStepFace rebuilds the pool from any
 * snapshot during undo and redo. Half-face mode (1 whole, 2 left, 3 right) decides which of the
 * left and right intensity arrays a change touches, and on exit the panel's latest snapshot is
 * handed to the activity's step history.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.util.ArrayMap;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.record.FaceEditRecord;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FaceEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HalfFaceSelectView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import ui.inflate.ViewInflater;
import app.view.BubbleTextFormatter;
import app.beauty.body.base.BasePanel;
import app.beauty.body.base.RecordPanel;
import app.beauty.menu.EditOverlay;
import app.menu.config.MenuConfigs;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.detect.cache.DetectUtils;
import app.prefs.StatusStore;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.FaceRecordsBinding;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint({"NonConstantResourceId"})
public class FaceReshapePanel extends RecordPanel<FaceEditRecord> {
    public FaceRecordsBinding binding;
    // Category tabs shown in the activity's shared feature list; its listener is menuListener.
    public BottomTabAdapter<MenuBean> menuAdapter;
    // Maps a category id to the sub-menu position last picked in it, so switching back to a
    // category restores that pick; a missing entry means position 0.
    public final Map<Integer, Integer> selectedIndexMap = new ArrayMap<>(8);
    // Panel-local undo stack of whole-pool snapshots; onShow seeds it with the activity's latest
    // face step, and restoreStepBeforeEdit and onReset clear it.
    public final StepStacker<SegmentStep<FaceEditInfo>> stepStacker = new StepStacker<>();
    // Generation counter for scheduleHideDelayed: a delayed callback acts only if no later click
    // has raised the counter since it was scheduled.
    public int clickCount;
    // Generation counter for scheduleMenuHide, used the same way as clickCount.
    public int hideCount;
    // 1 edits both sides, 2 only the left array, 3 only the right array; refreshHalfFaceFor
    // reloads it per face and feature from the segment.
    public int halfFaceMode = 1;
    public MenuBean selectedMenu;
    // The feature whose id indexes leftIntensities and rightIntensities in every intensity read
    // and write.
    public FaceMenuBean selectedFaceMenu;
    // Segment that seek-bar and one-key edits write into; null after onHide, after a face switch,
    // or when the playhead has never landed in a segment of the selected face.
    public EditSegment<FaceEditInfo> currentSegment;
    public List<MenuBean> menuBeans;
    public MenuAdapter3 subMenuAdapter;
    // Cached result of the last updateMenuAdapter, returned by isProUsed.
    public boolean hasProMenu;
    public HalfFaceSelectView halfFaceSelectView;
    public SmoothLinearLayoutManager menuLayoutManager;
    public ConstraintLayout onekeyLayout;
    public TextView onekeyNameText;
    // Makes fetchEnhanceRect select a face range at most once per panel instance.
    public boolean enhanceFetched = false;
    public final View.OnClickListener onekeyClickListener = this::onOneKeyClick;
    // Handles a category tab pick: the my-edit tab shows the records panel, and any other tab
    // loads its sub-menu and restores the feature choice.
    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean menuBean, boolean fromUser) {
            scrollToMenuIndex(position);

            if (menuBean.id == MenuConst.MENU_MY_EDIT) {
                setPanelVisible(true);
                return true;
            }

            setPanelVisible(false);
            selectedMenu = menuBean;
            subMenuAdapter.setDataList(selectedMenu.subMenuBeans, false);
            subMenuAdapter.adjustMarginToFit(activity, ScreenUtils.getScreenWidth());
            // In the shape category the selected item comes from the segment's shapeMode rather
            // than from selectedIndexMap, so it matches the face shape actually stored.
            if (selectedMenu.id == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
                refreshShapeMenuSelection();
                refreshSeekBarValues();
            } else {
                Integer index = selectedIndexMap.get(selectedMenu.id);
                subMenuAdapter.callSelectPosition(index == null ? 0 : index);
            }
            return true;
        }
    };
    // Handles a feature pick: updates the half-face mode and seek bar for the new feature, stores
    // the position for the category, and writes a shape pick into the segment.
    public final SelectableAdapter.SelectionListener<MenuBean> subMenuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean menuBean, boolean fromUser) {
            // When fromUser is true, the tip and smooth scroll are shown and shape choices are stored as
            // an undo step. Otherwise the list only jumps there if it is not already scrolling.
            if (fromUser) {
                showBodySlimTipIfNeeded(menuBean);
                subMenuRecycler.smartShow(position);
            } else {
                if (!subMenuRecycler.isSmoothScrolling()) {
                    subMenuRecycler.smartShowQuickly(position);
                }
            }

            selectedFaceMenu = (FaceMenuBean) menuBean;
            refreshSegmentUi();
            refreshSeekBarAndSelect();
            // The half-face chooser belongs to the previous feature, so it is closed and the start
            // icons are unselected.
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            mainSeekBar.getStartIv().setSelected(false);
            secondarySeekBar.getStartIv().setSelected(false);

            // 记录本菜单用户最后选中的子菜单的位置
            selectedIndexMap.put(selectedMenu.id, position);

            syncShapeModeFromMenu();
            // Only a user pick of a face shape changes segment data, so only that case records an
            // undo step; other feature picks just change what the seek bar shows.
            if (isShapeMenuId(selectedFaceMenu.id) && fromUser) {
                pushFaceStep();
            }

            if (fromUser) {
                showShapeSelectTip();
            }
            refreshSeekBarValues();
            return true;
        }
    };
    public SmartRecyclerView subMenuRecycler, recordRecycler;
    public SmartRecyclerView menuRecycler;
    public AdjustBubbleSeekBar mainSeekBar;
    public AdjustBubbleSeekBar secondarySeekBar;
    public TextView titleText, subtitleText;
    public ImageView toggleView;
    // enabled while the segment is away from its default intensities
    public View resetButton;

    // The one-key button is added to the activity's root layout here, before the panel layout is
    // inflated, and stays hidden until onSubPanelShown.
    public FaceReshapePanel(VideoEditActivity activity) {
        super(activity);
        createOneKeyPanel();
    }

    @Override
    public List<FaceEditRecord> loadRecords() {
        return EditRecordStore.getFaceRecords();
    }

    // Tracks the playhead only while the panel shows and the decoder is paused; TapGuard.skipFrame
    // can drop a call, which thins out the face detection and tip work per frame.
    @Override
    public void onProgress(long timeUs, int flag) {
        if (!isPanelShowing() || editHost == null) {
            return;
        }
        if (editHost.isDecoderPlaying()) {
            return;
        }
        if (TapGuard.skipFrame()) {
            return;
        }
        showFaceTipAt(editHost.getDecoderPositionUs());
        super.onProgress(timeUs, flag);
    }

    // The seek bars are assigned before createHalfFaceSelect, which reads their start icons, and
    // menuRecycler is taken from the activity before initMenus attaches adapters to it.
    @Override
    public void onViewInflated() {
        FaceRecordsBinding b = FaceRecordsBinding.bind(panelView);
        binding = b;
        subMenuRecycler = b.menusList;
        secondarySeekBar = b.faceSeekBar;
        mainSeekBar = b.faceOneDirSeekBar;
        recordRecycler = b.recordsList;
        titleText = b.recordsEmptyText;
        subtitleText = b.recordsTipText;

        menuRecycler = activity.featureList;
        toggleView = activity.extraIcon3;

        mainSeekBar.hideStartIcon();
        mainSeekBar.hideEndIcon();
        secondarySeekBar.hideStartIcon();
        secondarySeekBar.hideEndIcon();

        secondarySeekBar.setSeekBarListener(seekBarListener);
        mainSeekBar.setSeekBarListener(seekBarListener);

        secondarySeekBar.setClickListener(seekBarClickListener);
        mainSeekBar.setClickListener(seekBarClickListener);

        createHalfFaceSelect();
        initMenus();
        bindViews(recordRecycler, titleText, subtitleText);
    }

    // Shared by both seek bars; only the bar that matches isBidirectional is visible, and
    // applySeekProgress reads the matching bar's maximum.
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            applySeekProgress(progress);
        }

        // Disables the activity's other controls for the drag and makes sure a segment exists to
        // receive it: the current one, else the segment at the playhead, else a new one from
        // ensureSegmentForEdit.
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(false);
            hideHalfFaceSelectView();
            if (currentSegment != null) {
                activity.pausePlayback();
                return;
            }
            if (editHost != null) {
                if (selectSegmentAtTime(getCurrentPosition())) {
                    refreshAllUi();
                    activity.pausePlayback();
                    return;
                }
                ensureSegmentForEdit();
            }
        }

        // With no segment to hold the value, the bar snaps back to 0; otherwise the final value is
        // written, a record that no longer matches is detached, and one undo step covers the whole
        // drag.
        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            if (currentSegment == null) {
                seekBar.setProgressInternal(0, false);
                return;
            }
            applySeekProgress(seekBar.getProgress());
            clearRecordIfModified();
            pushFaceStep();
            refreshProButtonState();
            refreshResetButton();
            refreshSubMenuEditFlags();
        }
    };

    // Turns seek-bar progress into a 0–1 intensity. Bidirectional bars map around 0.5: with
    // getMax() 50, progress -50 gives 0.0, 0 gives 0.5 and 50 gives 1.0. One-direction bars divide
    // by the maximum, so 30 of 100 gives 0.3. Nothing is written before inflation, without a
    // selected feature or without a segment.
    public final void applySeekProgress(int progress) {
        if (selectedFaceMenu == null || currentSegment == null || currentSegment.editInfo == null || secondarySeekBar == null) {
            return;
        }
        float realProgress;
        if (isBidirectional()) {
            realProgress = progress * 0.5f / secondarySeekBar.getMax() + 0.5f;
        } else {
            realProgress = progress * 1f / mainSeekBar.getMax();
        }
        // A feature without half-face support writes both sides whatever halfFaceMode is, which
        // keeps its left and right values equal.
        if (halfFaceMode == 1 || !selectedFaceMenu.supportHalfFace) {
            currentSegment.editInfo.leftIntensities[selectedFaceMenu.id] = realProgress;
            currentSegment.editInfo.rightIntensities[selectedFaceMenu.id] = realProgress;
        } else if (halfFaceMode == 2) {
            currentSegment.editInfo.leftIntensities[selectedFaceMenu.id] = realProgress;
        } else if (halfFaceMode == 3) {
            currentSegment.editInfo.rightIntensities[selectedFaceMenu.id] = realProgress;
        }
        editHost.requestRender();
    }

    // The start icon opens and closes the half-face chooser, but only for features that support
    // half-face; the icons' selected state mirrors whether the chooser is open.
    public final AdjustBubbleSeekBar.ClickListener seekBarClickListener = new AdjustBubbleSeekBar.ClickListener() {
        @Override
        public void onStartClick() {
            if (selectedFaceMenu != null && selectedFaceMenu.supportHalfFace) {
                boolean visible = halfFaceSelectView.isShown();
                halfFaceSelectView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                mainSeekBar.getStartIv().setSelected(!visible);
                secondarySeekBar.getStartIv().setSelected(!visible);
            }
        }

        @Override
        public void onEndClick() {

        }
    };

    // While the records list is in front, the sub-menu and seek bars are hidden; coming back
    // re-evaluates whether the half-face icon applies.
    @Override
    public void onVisibilityChanged(boolean inEditMenu) {
        subMenuRecycler.setVisibility(inEditMenu ? View.INVISIBLE : View.VISIBLE);
        setSeekBarVisibility(inEditMenu ? View.INVISIBLE : View.VISIBLE);
        if (!inEditMenu) {
            refreshSeekBarAndSelect();
        }
    }

    // Exactly one bar receives the visibility: the secondary bar for bidirectional features and
    // the main bar otherwise, the other being set invisible.
    public final void setSeekBarVisibility(final int visibility) {
        if (isBidirectional()) {
            secondarySeekBar.setVisibility(visibility);
            mainSeekBar.setVisibility(View.INVISIBLE);
        } else {
            secondarySeekBar.setVisibility(View.INVISIBLE);
            mainSeekBar.setVisibility(visibility);
        }
    }

    // Picks the first tab whose id equals the face reshape type; nothing happens if no tab has
    // that id.
    public final void selectFaceMenu() {
        for (MenuBean item : menuBeans) {
            if (item.id == FaceEnum.RESHAPE_TYPE_FACE.ordinal()) {
                menuAdapter.callSelectItem(item);
                break;
            }
        }
    }

    // Runs only before any feature is chosen; a menu requested by the feature intent takes
    // priority over the face tab.
    public final void selectDefaultFaceMenu() {
        if (menuAdapter != null && selectedFaceMenu == null && !selectMenuFromIntent()) {
            selectFaceMenu();
        }
    }

    // Looks up "faceMenuId" from the intent's panel map, ignored when the media reopens a last
    // edit. The id may match a tab itself, leaving the sub item null and index 0, or an item
    // inside a tab's sub-menu; for example, a match with the third sub item gives that tab and
    // subIndex 2. Tabs are scanned in order and a tab's own id is checked before its sub items.
    // Selection is posted to menuRecycler, so true means a match was found, not that it has been
    // applied yet.
    public final boolean selectMenuFromIntent() {
        BaseEditMedia media = activity.editMedia;
        FeatureIntent featureIntent = media.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null || media.fromLastEdit()) {
            return false;
        }
        int menuId = -1;
        Object value = activity.editMedia.featureIntent.panelMap.get("faceMenuId");
        if (value instanceof Integer) {
            menuId = (Integer) value;
        }
        if (menuId < 0) {
            return false;
        }
        MenuBean targetMenu = null;
        MenuBean targetSubMenu = null;
        int subIndex = 0;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == menuId) {
                targetMenu = menuBean;
                break;
            }
            if (menuBean.subMenuBeans == null) {
                continue;
            }
            for (int i = 0; i < menuBean.subMenuBeans.size(); i++) {
                if (menuBean.subMenuBeans.get(i).id == menuId) {
                    targetSubMenu = menuBean.subMenuBeans.get(i);
                    targetMenu = menuBean;
                    subIndex = i;
                    break;
                }
            }
            if (targetSubMenu != null) {
                break;
            }
        }
        if (targetMenu == null) {
            return false;
        }
        final MenuBean finalMenu = targetMenu;
        final MenuBean finalSubMenu = targetSubMenu;
        final int finalSubIndex = subIndex;
        menuRecycler.post(() -> applyIntentMenu(finalMenu, finalSubMenu, finalSubIndex));
        return true;
    }

    // Selects the tab, then the sub item, and posts the scroll once more so it runs after the
    // sub-menu list has taken the new data.
    private void applyIntentMenu(MenuBean menuBean, MenuBean subMenuBean, int subIndex) {
        menuAdapter.selectItem(menuBean);
        subMenuAdapter.setSelectedItem(subMenuBean);
        subMenuRecycler.post(() -> scrollSubMenuToMiddle(subIndex));
    }

    private void scrollSubMenuToMiddle(int position) {
        subMenuRecycler.scrollToMiddleQuickly(position);
    }

    // A skip selection clears the segment back to default intensities instead of applying a
    // record.
    @Override
    public void onRecordSelected(FaceEditRecord record, boolean skip) {
        if (skip) {
            resetFaceEdit();
            return;
        }
        applyRecordWithConfirm(record);
    }

    // Needs a segment first. A confirmation is asked only when the segment holds manual edits: no
    // record attached, intensities away from default, and values that differ from the chosen
    // record. The apply runs from the dialog's callback.
    public final void applyRecordWithConfirm(FaceEditRecord record) {
        if (!prepareSegmentForEdit()) {
            return;
        }
        Runnable runnable = () -> applyRecordAndRefresh(record);
        FaceEditInfo editInfo = currentSegment.editInfo;
        if (editInfo.record == null && !editInfo.intensitiesIsDefault() && !isRecordUnchanged(record, editInfo)) {
            confirmUseEdit(confirmed -> runnable.run());
        } else {
            runnable.run();
        }
    }

    // Applying a record counts as one undo step, pushed after the intensities and shape mode are
    // in place.
    private void applyRecordAndRefresh(FaceEditRecord record) {
        applyRecord(record);
        notifyRecordSelected(record);
        refreshOneKeyButton();
        refreshResetButton();
        refreshProButtonState();
        pushFaceStep();
        refreshSubMenuEditFlags();
    }

    // Clears usedOneKey so the one-key button reads off, and keeps the record attached so later
    // edits can be compared against it.
    public final void applyRecord(FaceEditRecord record) {
        if (currentSegment == null) {
            return;
        }
        FaceEditInfo editInfo = currentSegment.editInfo;
        editInfo.usedOneKey = false;
        editInfo.record = record;
        editInfo.updateIntensities(record.leftIntensities, record.rightIntensities);
        editInfo.shapeMode = record.shapeMode;
        setEditPanelVisible(true);
    }

    // Matches only when the shape mode and every element of both intensity arrays equal the
    // record's values exactly, so any slider move that changes a value breaks the match.
    public final boolean isRecordUnchanged(FaceEditRecord record, FaceEditInfo editInfo) {
        if (record.shapeMode != editInfo.shapeMode) {
            return false;
        }
        if (!Arrays.equals(editInfo.leftIntensities, record.leftIntensities)) {
            return false;
        }
        return Arrays.equals(editInfo.rightIntensities, record.rightIntensities);
    }

    // Detaches the record and clears its highlight in the list as soon as the segment's values
    // stop matching it.
    public final void clearRecordIfModified() {
        if (currentSegment == null) {
            return;
        }
        FaceEditInfo editInfo = currentSegment.editInfo;
        if (editInfo != null) {
            FaceEditRecord record = editInfo.record;
            if (record != null && !isRecordUnchanged(record, editInfo)) {
                editInfo.record = null;
                notifyRecordSelected(null);
            }
        }
    }

    // Returns the current segment to default intensities with no record, re-renders, refreshes the
    // buttons and records the reset as an undo step.
    public final void resetFaceEdit() {
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.record = null;
        currentSegment.editInfo.intensities2Default();
        editHost.requestRender();
        notifyRecordSelected(null);
        refreshOneKeyButton();
        refreshResetButton();
        refreshProButtonState();
        pushFaceStep();
    }

    // When the last record is gone the list shows its empty tips.
    @Override
    public void onRecordDeleted(FaceEditRecord record) {
        if (getRecordCount() == 0) {
            updateEmptyTips();
        }
    }

    // Order matters: the selected face's segments are enabled on the progress bar before the
    // segment at the playhead is picked, the local stack is seeded with the activity's step before
    // any edit is pushed, and the default menu is chosen last, after the adapter is attached. The
    // feature list belongs to the activity, so this panel's layout manager and adapter are
    // reattached on every show.
    @Override
    public void onShow() {
        super.onShow();
        activity.extraIcon1.setVisibility(View.VISIBLE);
        activity.extraIcon2.setVisibility(View.VISIBLE);
        fetchEnhanceRect();
        bindToggleClick();
        bindRectSelectListener();
        setFacePanelVisible(true);
        showFaceTipAt(editHost.getDecoderPositionUs());
        setFaceSegmentsEnabled(EditStatus.selectedFace, true);
        selectSegmentAtTime(getCurrentPosition());
        refreshAllUi();
        refreshSubMenuEditFlags();
        refreshSeekBarAndSelect();

        if (menuLayoutManager != null) {
            menuRecycler.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            menuRecycler.setAdapter(menuAdapter);
        }
        menuRecycler.setVisibility(View.VISIBLE);

        pushInitialStep();
        refreshUndoRedo();
        updateMenuAdapter(true);
        refreshSeekBarValues();
        updateFaceRenderEnabled(true);
        selectDefaultFaceMenu();
    }

    // The first entry is the activity's latest face step, so stepping back to it returns the pool
    // to its state when the panel opened.
    public final void pushInitialStep() {
        SegmentStep<FaceEditInfo> step = (SegmentStep<FaceEditInfo>) activity.peekStep(getStepId());
        stepStacker.push(step);
    }

    // Reacts only to null or face steps. While the panel shows, the passed step is ignored and the
    // local stack moves forward one entry instead; while hidden, the passed step is applied
    // directly.
    @Override
    public void onStepChanged(EditStep step) {
        if (step == null || step.editType == getStepId()) {
            if (isPanelShowing()) {
                step = stepStacker.next();
                applyStepFace((SegmentStep<FaceEditInfo>) step);
                selectSegmentAtPlayback(getCurrentPosition());
                refreshUndoRedo();
                refreshProButtonState();
                refreshAllUi();
                refreshSubMenuEditFlags();
                refreshOneKeyButton();
            } else {
                applyStepFace((SegmentStep<FaceEditInfo>) step);
                refreshProButtonState();
            }
        }
    }

    // While the panel shows, the local stack moves back one entry and is applied; while hidden,
    // the new step is applied only when both the old and the new step belong to this panel.
    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (isPanelShowing()) {
            newStep = stepStacker.prev();
            applyStepFace((SegmentStep<FaceEditInfo>) newStep);
            selectSegmentAtPlayback(getCurrentPosition());
            refreshUndoRedo();
            refreshProButtonState();
            refreshAllUi();
            refreshSubMenuEditFlags();
            refreshOneKeyButton();
        } else {
            boolean bothFaceStep = oldStep != null && oldStep.editType == getStepId()
                    && (newStep == null || newStep.editType == getStepId());
            if (bothFaceStep) {
                applyStepFace((SegmentStep<FaceEditInfo>) newStep);
                refreshProButtonState();
            }
        }
    }

    // Hands the panel's final snapshot to the activity's step history before the pro state is
    // refreshed.
    @Override
    public void onExit() {
        super.onExit();
        restoreStepBeforeEdit();
        refreshProButtonState();
    }

    @Override
    public void onUpdate() {
        if (!isInflated()) {
            return;
        }
        refreshProButtonState();
    }

    // Reports usage events at save time. Each segment reports every sub-feature with a non-default
    // value and every category that has one, so two segments editing the same feature report it
    // twice. The set only decides whether faceDone fires, once, and the one-key event also fires
    // at most once if any segment used one key.
    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        if (segments == null || segments.size() == 0) {
            return;
        }

        Set<String> set = new ArraySet<>(menuBeans.size());
        boolean $oneKey = false;
        for (EditSegment<FaceEditInfo> segment : segments) {
            if (segment.editInfo == null) {
                continue;
            }

            $oneKey |= segment.editInfo.usedOneKey;
            for (MenuBean menuBean : menuBeans) {
                if (menuBean.subMenuBeans == null) {
                    continue;
                }
                boolean $main = false;
                for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                    if (!segment.editInfo.isDefaultValue(subMenuBean.id)) {
                        $main = true;
                        EventReporter.faceSubMenuDone(menuBean.innerName, subMenuBean.innerName);
                    }
                }
                if ($main) {
                    EventReporter.faceMenuDone(menuBean.innerName);
                    set.add(menuBean.innerName);
                }
            }
        }
        if (set.size() > 0) {
            EventReporter.faceDone();
        }
        if ($oneKey) {
            EventReporter.faceOneKeyDone();
        }
    }

    @Override
    public void captureEditState() {
        EditStatus.setFaceShowedEditRecordSaveTip();
    }

    // Snapshots the current segment into a new record: the intensity arrays are passed through
    // Arrays.copyOf, so later slider changes do not alter the stored arrays, and one timestamp
    // serves both as the source of the record id and as its creation time. The preview is captured
    // to the record's cover path before the record is stored. It returns false only when there is
    // no segment.
    @Override
    public boolean canSaveRecord() {
        if (currentSegment == null) {
            return false;
        }
        FaceEditInfo editInfo = currentSegment.editInfo;
        float[] leftIntensities = Arrays.copyOf(editInfo.leftIntensities, editInfo.leftIntensities.length);
        float[] rightIntensities = Arrays.copyOf(editInfo.rightIntensities, editInfo.rightIntensities.length);
        long timestamp = System.currentTimeMillis();
        String recordId = EditRecordStore.toJpgName(String.valueOf(timestamp));
        String filePath = EditRecordStore.getCoverPath(recordId);
        FaceEditRecord record = new FaceEditRecord(recordId, timestamp);
        record.leftIntensities = leftIntensities;
        record.rightIntensities = rightIntensities;
        record.shapeMode = editInfo.shapeMode;
        captureRecordPreview(filePath);
        EditRecordStore.saveFaceRecord(record);
        EditStatus.setSavedFaceEditRecord();
        return true;
    }

    // Inserts the my-edit tab at position 0, at most once, since the early return fires when it is
    // already first.
    @Override
    public void prepareSaveRecord() {
        // 已经是第一个位置
        if (!menuBeans.isEmpty() && menuBeans.get(0).id == MenuConst.MENU_MY_EDIT) {
            return;
        }

        MenuBean menuBean2 = new MenuBean(MenuConst.MENU_MY_EDIT, getString(R.string.menu_myedit), R.drawable.xt_selector_myedit_menu, "myedit");
        menuBeans.add(0, menuBean2);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getStepId() {
        return FuncType.FACE;
    }

    // Exit is blocked while the face picker toggle is both visible and selected.
    @Override
    public boolean canExit() {
        return !toggleView.isShown() || !toggleView.isSelected();
    }

    // Clearing currentSegment makes the next show pick the segment from the playhead again; face
    // rendering then stays on only if some segment has non-default intensities.
    @Override
    public void onHide() {
        super.onHide();
        menuRecycler.setVisibility(View.INVISIBLE);
        activity.extraIcon1.setVisibility(View.INVISIBLE);
        activity.extraIcon2.setVisibility(View.INVISIBLE);

        mainSeekBar.getStartIv().setSelected(false);
        secondarySeekBar.getStartIv().setSelected(false);
        setFacePanelVisible(false);
        toggleView.setSelected(false);
        toggleView.setVisibility(View.INVISIBLE);
        refreshSeekBarAndSelect();
        setFaceSegmentsEnabled(EditStatus.selectedFace, false);
        currentSegment = null;
        refreshSegmentUi();

        updateFaceRenderEnabled(false);
        EditOverlay.removeOverlay(activity);
    }

    // Restores the tab highlight to the last real category, for example after the my-edit tab was
    // shown.
    @Override
    public void onClose() {
        super.onClose();
        int index = menuAdapter.indexOfItem(selectedMenu);
        menuAdapter.changeSelectPosition(index);
    }

    // Discards the panel's changes by applying the activity's latest face step, then empties the
    // local stack.
    @Override
    public void onReset() {
        super.onReset();
        applyStepFace((SegmentStep<FaceEditInfo>) activity.peekStep(getStepId()));
        stepStacker.clear();
        refreshProButtonState();
    }

    // The one-key button is only shown while this panel is the visible sub-panel.
    @Override
    public void onSubPanelHidden(BasePanel panel) {
        super.onSubPanelHidden(panel);
        if (onekeyLayout != null) {
            onekeyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSubPanelShown(BasePanel panel) {
        super.onSubPanelShown(panel);
        if (onekeyLayout != null) {
            onekeyLayout.setVisibility(panel == this ? View.VISIBLE : View.GONE);
        }
    }

    // Playback pauses only when the playhead entered a different segment.
    public final void selectSegmentAtPlayback(long time) {
        boolean segmentChanged = selectSegmentAtTime(time);
        if (segmentChanged) {
            activity.pausePlayback();
        }
    }

    // Returns true only when the playhead is inside a segment of the selected face that differs
    // from currentSegment. When no segment contains the time, currentSegment keeps its old value
    // rather than becoming null.
    public final boolean selectSegmentAtTime(long time) {
        EditSegment<FaceEditInfo> candidate = SegmentPool.getInstance().findContainTimeFaceSegment(time, EditStatus.selectedFace);
        if (candidate != null && candidate != currentSegment) {
            // deselect old
            if (currentSegment != null) {
                activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            }
            // select new
            activity.getProgressBar().setSegmentSelected(candidate.id, true);
            currentSegment = candidate;
            refreshSegmentUi();
            return true;
        }
        return false;
    }

    // Reloads halfFaceMode for the current segment and feature.
    public final void refreshSegmentUi() {
        refreshHalfFaceFor(currentSegment);
    }

    // Same as refreshSegmentUi but for the segment under a given time, without changing
    // currentSegment.
    public final void refreshSegmentAtTime(long time) {
        EditSegment<FaceEditInfo> segment = SegmentPool.getInstance().findContainTimeFaceSegment(time, EditStatus.selectedFace);
        refreshHalfFaceFor(segment);
    }

    // Mode 1 is the fallback when there is no segment, no edit info or no selected feature;
    // otherwise the segment's stored mode for this face and feature is used.
    public final void refreshHalfFaceFor(EditSegment<FaceEditInfo> segment) {
        int mode = 1;
        if (segment != null && segment.editInfo != null && selectedFaceMenu != null) {
            mode = segment.editInfo.getHalfFace(EditStatus.selectedFace, selectedFaceMenu.id);
        }
        setHalfFaceMode(mode);
    }

    // Enables or disables, on the progress bar, every segment belonging to the given face.
    public final void setFaceSegmentsEnabled(int targetIndex, boolean enabled) {
        List<Integer> segmentIds = SegmentPool.getInstance().findFaceSegmentsId(targetIndex);
        activity.getProgressBar().setSegmentsEnabled(segmentIds, enabled, -1);
    }

    // Makes the pool match a snapshot. The face selection is applied first; a null step or null
    // segment list deletes every face segment. Saved segments whose ids exist are restored in
    // place, the rest are added, and pool segments missing from the snapshot are deleted.
    // currentIds is read before any additions, so segments added here are never hit by the delete
    // loop.
    public final void applyStepFace(SegmentStep<FaceEditInfo> step) {
        applyStepFaceSelect(step);

        List<Integer> currentIds = SegmentPool.getInstance().findFaceSegmentsId();
        if (step == null || step.segments == null) {
            for (Integer id : currentIds) {
                deleteFaceSegment(id);
            }
            updateFaceRenderEnabled(isPanelShowing());
            editHost.requestRender();
            return;
        }

        for (EditSegment<FaceEditInfo> saved : step.segments) {
            boolean matched = false;
            for (Integer id : currentIds) {
                if (saved.id == id) {
                    restoreSegment(saved);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                addSegmentFromStep(saved);
            }
        }

        for (Integer id : currentIds) {
            if (!step.isExistId(id)) {
                deleteFaceSegment(id);
            }
        }

        updateFaceRenderEnabled(isPanelShowing());
        editHost.requestRender();
    }

    // Copies the saved values into the pool's own segment object instead of replacing it, so
    // currentSegment, which may point to that object, stays in the pool.
    public final void restoreSegment(EditSegment<FaceEditInfo> savedSegment) {
        EditSegment<FaceEditInfo> target = SegmentPool.getInstance().findFaceSegment(savedSegment.id);
        target.editInfo.updateIntensities(savedSegment.editInfo.leftIntensities, savedSegment.editInfo.rightIntensities);
        target.editInfo.changeHalfFaceMap(savedSegment.editInfo.getHalfFaceMap());
        target.editInfo.shapeMode = savedSegment.editInfo.shapeMode;
        target.editInfo.record = savedSegment.editInfo.record;
        target.startTime = savedSegment.startTime;
        target.endTime = savedSegment.endTime;
        activity.getProgressBar().updateSegmentRange(savedSegment.id, savedSegment.startTime, savedSegment.endTime);
        refreshSegmentUi();
    }

    // Adds instanceCopy(true) of the saved segment rather than the snapshot's own object; it is
    // highlighted on the progress bar only if it belongs to the selected face and the panel shows.
    public final void addSegmentFromStep(EditSegment<FaceEditInfo> savedSegment) {
        SegmentPool.getInstance().addFaceSegment(savedSegment.instanceCopy(true));
        boolean showSelected = savedSegment.editInfo.targetIndex == EditStatus.selectedFace && isPanelShowing();
        activity.getProgressBar().insertSegment(savedSegment.id, savedSegment.startTime, savedSegment.endTime, editHost.getDurationUs(), showSelected, false);
    }

    // A null step means face 0. While hidden only the global face index changes; while showing,
    // the progress bar switches to the new face's segments, a tip with the 1-based face number
    // appears (index 1 shows 2), the current segment is cleared and the face picker is scheduled
    // to close.
    public final void applyStepFaceSelect(SegmentStep<FaceEditInfo> step) {
        int targetIndex = step == null ? 0 : step.person;
        if (targetIndex == EditStatus.selectedFace) {
            return;
        }
        if (!isPanelShowing()) {
            EditStatus.selectedFace = targetIndex;
            return;
        }
        activity.pausePlayback();
        activity.refreshEditorView();
        // deselect prev
        setFaceSegmentsEnabled(EditStatus.selectedFace, false);
        // select curr
        setFaceSegmentsEnabled(targetIndex, true);
        EditStatus.selectedFace = targetIndex;
        toggleView.setSelected(true);
        showFaceTipAt(editHost.getDecoderPositionUs());
        String str = String.format(getString(R.string.switch_face), targetIndex + 1);
        activity.showTipAbove(true, str);
        currentSegment = null;
        refreshSegmentUi();
        scheduleMenuHide();
    }

    // The playhead work is deferred with ThreadUtils.post and rechecks availability when it runs.
    @Override
    public void onTimeSeek(long targetTimeUs) {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.post(() -> onPlaybackTick(targetTimeUs));
    }

    // Refreshes the whole UI only when the new time moves the edit into a different segment.
    @Override
    public void onTimeChanged(long targetTimeUs) {
        if (isPanelShowing() && !isActivityGone() && selectSegmentAtTime(targetTimeUs)) {
            refreshAllUi();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        applyStepFace((SegmentStep<FaceEditInfo>) step);
        refreshProButtonState();
    }

    // Throttled by TapGuard and deferred; only the current time is used.
    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        if (TapGuard.skipFrame()) return;
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.post(() -> onSegmentChangedAt(currentUs));
    }

    // Throttled and deferred like onSegmentChanged, but also refreshes the half-face mode and
    // one-key button for the time.
    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        if (TapGuard.skipFrame()) return;
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.post(() -> onSegmentUpdate(timeUs));
    }

    // Outside any segment of the selected face the seek bars are redrawn from currentSegment or
    // shown at 0.
    private void onSegmentChangedAt(long startDuration) {
        showFaceTipAt(startDuration);
        switchFaceIfOutOfRange(startDuration);
        EditSegment<FaceEditInfo> editSegment = SegmentPool.getInstance().findContainTimeFaceSegment(startDuration, EditStatus.selectedFace);
        if (editSegment == null) {
            refreshSeekBarValues();
        }
    }

    // The tip uses the passed time, while the segment choice uses the progress bar's current time.
    private void onPlaybackTick(long time) {
        if (isUnavailable()) {
            return;
        }
        showFaceTipAt(time);
        boolean segmentChanged = selectSegmentAtTime(getCurrentPosition());
        if (segmentChanged) {
            refreshAllUi();
        }
    }

    private void onSegmentUpdate(long time) {
        if (isUnavailable()) {
            return;
        }
        showFaceTipAt(time);
        switchFaceIfOutOfRange(time);
        refreshSegmentAtTime(time);
        refreshOneKeyButton();
    }

    // Runs posted after a half-face pick, so the chooser closes once its own callback has
    // finished.
    private void closeHalfFaceSelect() {
        if (isUnavailable()) {
            return;
        }
        halfFaceSelectView.setVisibility(View.INVISIBLE);
        mainSeekBar.getStartIv().setSelected(false);
        secondarySeekBar.getStartIv().setSelected(false);
    }

    // features[0] is compared as the number of detected faces: with features[0] 2 and selectedFace
    // 2, 3 > 2, so the selection falls back to face 0 and a switch tip is shown. When features[0]
    // is 0 or the data is null nothing changes.
    public final void switchFaceIfOutOfRange(long targetTimeUs) {
        if (isUnavailable() || !isPanelShowing()) {
            return;
        }
        float[] features = DetectUtils.getFaceFeatures(targetTimeUs);
        if (features != null && features[0] > 0 && EditStatus.selectedFace + 1 > features[0]) {
            setFaceSegmentsEnabled(EditStatus.selectedFace, false);
            EditStatus.selectedFace = 0;
            setFaceSegmentsEnabled(0, true);
            toggleView.setSelected(true);
            showFaceTipAt(editHost.getDecoderPositionUs());
            String str = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
            activity.showTipAbove(true, str);
            currentSegment = null;
            scheduleMenuHide();
        }
    }

    // Idempotent. The button is anchored 10dp above the video bar and centred on it, and adding it
    // at the index of playControlLayout places it just before that child in the root layout's
    // drawing order.
    public final void createOneKeyPanel() {
        if (onekeyLayout != null) {
            return;
        }
        onekeyLayout = (ConstraintLayout) ViewInflater.inflate(activity, R.layout.layout_beauty_onekey, null);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomToTop = R.id.ll_video_bar;
        params.startToStart = R.id.ll_video_bar;
        params.endToEnd = R.id.ll_video_bar;
        params.bottomMargin = ScreenUtils.dpToPx(10);

        int indexOfChild = activity.rootLayout.indexOfChild(activity.playControlLayout);
        activity.rootLayout.addView(onekeyLayout, indexOfChild, params);
        onekeyLayout.setOnClickListener(onekeyClickListener);
        onekeyNameText = onekeyLayout.findViewById(R.id.tv_beauty_onekey_name);
        onekeyLayout.setVisibility(View.GONE);
    }

    // Clicks within 200ms of the last are ignored. After making sure a segment exists, the button
    // toggles: if one-key is on, applyOneKeyIntensities runs and clears the flag; otherwise the
    // segment is first reset to defaults, so only the preset values differ from default, then the
    // preset and overlay are applied. Every applied toggle is one undo step.
    private void onOneKeyClick(View v) {
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }
        EventReporter.faceOneKeyClick();
        if (currentSegment == null && selectSegmentAtTime(getCurrentPosition())) {
            activity.pausePlayback();
        } else if (currentSegment == null) {
            ensureSegmentForEdit();
        }

        if (currentSegment != null && currentSegment.editInfo != null) {
            if (currentSegment.editInfo.usedOneKey) {
                applyOneKeyIntensities(currentSegment.editInfo);
            } else {
                currentSegment.editInfo.intensities2Default();
                applyOneKeyDefaults(currentSegment.editInfo);
                showEditOverlay();
            }
            editHost.requestRender();
            refreshOneKeyButton();
            refreshProButtonState();
            refreshSeekBarValues();
            refreshSubMenuEditFlags();
            clearRecordIfModified();
            pushFaceStep();
        }
    }

    // Builds a fresh FaceEditInfo holding the preset to compare against the segment, then clears
    // usedOneKey.
    public final void applyOneKeyIntensities(FaceEditInfo target) {
        FaceEditInfo preset = new FaceEditInfo();
        applyOneKeyDefaults(preset);
        target.setIntensitiesIfUnequals(preset);
        target.usedOneKey = false;
    }

    // Preset intensities used by the one-key enhance, indexed by reshape type.
    public final void applyOneKeyDefaults(FaceEditInfo editInfo) {
        // Sets the flag first and then writes the same value to both sides for ten indices; all
        // other indices keep whatever value they already had.
        editInfo.usedOneKey = true;
        editInfo.leftIntensities[43] = 0.6f;
        editInfo.rightIntensities[43] = 0.6f;

        editInfo.leftIntensities[10] = 0.55f;
        editInfo.rightIntensities[10] = 0.55f;

        editInfo.leftIntensities[17] = 0.6f;
        editInfo.rightIntensities[17] = 0.6f;

        editInfo.leftIntensities[61] = 0.65f;
        editInfo.rightIntensities[61] = 0.65f;

        editInfo.leftIntensities[18] = 0.6f;
        editInfo.rightIntensities[18] = 0.6f;

        editInfo.leftIntensities[5] = 0.6f;
        editInfo.rightIntensities[5] = 0.6f;

        editInfo.leftIntensities[21] = 0.6f;
        editInfo.rightIntensities[21] = 0.6f;

        editInfo.leftIntensities[13] = 0.55f;
        editInfo.rightIntensities[13] = 0.55f;

        editInfo.leftIntensities[35] = 0.6f;
        editInfo.rightIntensities[35] = 0.6f;

        editInfo.leftIntensities[37] = 0.6f;
        editInfo.rightIntensities[37] = 0.6f;
    }

    // Reads the segment under the playhead itself instead of currentSegment, so the label follows
    // the playhead even when no segment is selected.
    public final void refreshOneKeyButton() {
        long time = getCurrentPosition();
        EditSegment<FaceEditInfo> segment = SegmentPool.getInstance().findContainTimeFaceSegment(time, EditStatus.selectedFace);
        boolean usedOneKey = segment != null && segment.editInfo.usedOneKey;
        onekeyLayout.setSelected(usedOneKey);
        onekeyNameText.setText(getString(usedOneKey ? R.string.menu_close_enhance : R.string.menu_magic_enhance));
    }

    // Does nothing while resetButton is null; when set, it is enabled only for a segment holding
    // non-default intensities.
    public void refreshResetButton() {
        if (resetButton != null) {
            boolean enable = currentSegment != null && !currentSegment.editInfo.intensitiesIsDefault();
            resetButton.setEnabled(enable);
        }
    }

    // Runs only during a trial and only once; when detection yields rectangles, the first one is
    // passed to selectRange.
    public final void fetchEnhanceRect() {
        if (!activity.trialing || enhanceFetched || editHost == null) {
            return;
        }
        float[] features = DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs());
        RectF[] faceRects = FaceRectUtils.parseFaceRects(features);
        if (faceRects == null) {
            return;
        }
        enhanceFetched = true;
        selectRange(faceRects[0]);
    }

    @Override
    public boolean isProUsed() {
        return hasProMenu;
    }

    // After 500ms the toggle is clicked, closing the face picker, unless another click or toggle
    // raised clickCount in the meantime. For example, a face tap leaves the count at 5, a second
    // tap 300ms later raises it to 6, and the callback carrying 5 does nothing.
    public final void scheduleHideDelayed() {
        clickCount++;
        final int targetClickCount = clickCount;
        ThreadUtils.postDelayed(() -> onDelayedClick(targetClickCount), 500);
    }

    private void onDelayedClick(int targetClickCount) {
        if (!isPanelShowing() || isActivityGone()) {
            return;
        }
        if (targetClickCount == this.clickCount) {
            toggleView.callOnClick();
        }
    }

    public final void bindToggleClick() {
        toggleView.setOnClickListener(this::onToggleClick);
    }

    // When hiding, the face rectangles are also cleared so stale boxes do not reappear on the next
    // show.
    public final void setFacePanelVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    // Raising clickCount cancels any pending delayed close. Opening pauses playback and draws the
    // face boxes through showFaceTipAt; closing clears them.
    private void onToggleClick(View v) {
        clickCount++;
        if (!toggleView.isSelected()) {
            hideHalfFaceSelectView();
            toggleView.setSelected(true);
            activity.pausePlayback();
            activity.refreshEditorView();
            showFaceTipAt(editHost.getDecoderPositionUs());
        } else {
            toggleView.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void hideHalfFaceSelectView() {
        if (halfFaceSelectView != null && halfFaceSelectView.getVisibility() == View.VISIBLE) {
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            mainSeekBar.getStartIv().setSelected(false);
            secondarySeekBar.getStartIv().setSelected(false);
        }
    }

    // The face toggle appears only when more than one face is found (features[0] > 1); a count of
    // 0 shows the no-face toast unless the editor is playing, and null detection data shows
    // neither. The face boxes are drawn only while the toggle is selected.
    public final void showFaceTipAt(long targetTimeUs) {
        if (isActivityGone()) {
            return;
        }
        float[] features = DetectUtils.getFaceFeatures(targetTimeUs);
        boolean hasFaces = features != null && features[0] > 1;
        boolean hasNoFace = features != null && features[0] == 0;
        activity.showToastDefault(hasNoFace && !activity.isEditorPlaying(), getString(R.string.no_face_tip));
        fetchEnhanceRect();
        if (!hasFaces) {
            hideView(toggleView);
            activity.getPersonMarkView().setRects(null);
            return;
        }
        clearActionPending();
        toggleView.setVisibility(View.VISIBLE);
        if (toggleView.isSelected()) {
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceRects(features));
        }
        showMultiFaceSelectTip(features);
    }

    // Runs once ever, guarded by a persisted flag: it pauses, draws the face boxes, opens the
    // picker and explains how to choose a face.
    public final void showMultiFaceSelectTip(float[] features) {
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();

        activity.pausePlayback();
        activity.refreshEditorView();
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceRects(features));
        toggleView.setSelected(true);
        showDetectTip(DetectData.InfoType.FACE, getString(R.string.choose_face_tip));
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindRectSelectListener() {
        activity.getPersonMarkView().setRectSelectListener(this::onFaceSelected);
    }

    // Every tap schedules the picker to close; a negative index or the already selected face stops
    // there. Switching sets currentSegment to null so selectSegmentAtTime can take any segment of
    // the new face under the playhead, and the switch is recorded as an undo step.
    private void onFaceSelected(int faceIndex) {
        scheduleHideDelayed();
        if (faceIndex < 0 || EditStatus.selectedFace == faceIndex) {
            return;
        }

        activity.pausePlayback();
        setFaceSegmentsEnabled(EditStatus.selectedFace, false);
        setFaceSegmentsEnabled(faceIndex, true);
        EditStatus.selectedFace = faceIndex;

        currentSegment = null;
        activity.getPersonMarkView().setSelectRect(faceIndex);
        selectSegmentAtTime(getCurrentPosition());
        if (currentSegment != null) {
            refreshShapeMenuSelection();
            refreshSegmentUi();
        }
        refreshAllUi();
        refreshSubMenuEditFlags();
        pushFaceStep();
    }

    // Closes the face picker through the toggle's own click handler so its cleanup runs.
    public void dismissFaceSelect() {
        if (toggleView.isSelected()) {
            toggleView.callOnClick();
        }
    }

    // The my-edit tab is added up front when a record was saved in an earlier session. Change
    // animations are turned off on both lists so notifyItemChanged refreshes items without the
    // default change animation.
    public final void initMenus() {
        menuBeans = new ArrayList<>(8);
        MenuConfigs.addFaceReshapeMenus(menuBeans);
        if (EditStatus.savedFaceEditRecord) {
            prepareSaveRecord();
        }

        menuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean menuBean) {
                return menuBean.name;
            }
        };
        menuAdapter.setListener(menuListener);
        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        menuRecycler.setLayoutManager(menuLayoutManager);
        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);

        subMenuAdapter = new MenuAdapter3();
        subMenuAdapter.setFullWidthWhenFew(true);
        subMenuAdapter.setProCheckEnabled(true);
        subMenuAdapter.setEditModeEnabled(true);
        subMenuAdapter.setListener(subMenuListener);
        subMenuAdapter.setUsageKey("face");
        subMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        SimpleItemAnimator subAnimator = (SimpleItemAnimator) subMenuRecycler.getItemAnimator();
        subAnimator.setSupportsChangeAnimations(false);
        subMenuRecycler.setAdapter(subMenuAdapter);
    }

    // Centres the tab: the offset is half the screen width minus 56dp minus half the tab width, so
    // a 1080px screen, 56dp of 168px and a 200px tab give 540 - 168 - 100 = 272px. An off-screen
    // tab counts as zero width, and index -1 with no view scrolls to the start.
    public final void scrollToMenuIndex(int index) {
        View view = menuLayoutManager.findViewByPosition(index);
        if (view == null && index == -1) {
            menuRecycler.smartShow(0);
        } else {
            menuLayoutManager.scrollToPositionWithOffset(index,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(56.0f) - (view == null ? 0.0f : view.getWidth() / 2.0f)));
        }
    }

    // Shown once ever for the five face-shape items, for 2000ms and raised 30dp; the persisted
    // "EDIT.Retouch" flag stops repeats.
    public final void showBodySlimTipIfNeeded(MenuBean menuBean) {
        if ((menuBean.id == FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || menuBean.id == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || menuBean.id == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || menuBean.id == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || menuBean.id == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal())
                && !StatusStore.readBoolean("EDIT.Retouch", false)) {
            activity.showPanelTipAt(true, getString(R.string.edit_beauty_body_silm_tip), -ScreenUtils.dpToPx(30.0f), 2000L);
            StatusStore.writeBoolean("EDIT.Retouch", true);
        }
    }

    // The half-face icon appears only while the panel shows and the selected feature supports
    // half-face; otherwise the chooser is also closed.
    public final void refreshSeekBarAndSelect() {
        if (!isPanelShowing() || selectedFaceMenu == null || !selectedFaceMenu.supportHalfFace) {
            secondarySeekBar.hideStartIcon();
            mainSeekBar.hideStartIcon();
            halfFaceSelectView.setVisibility(View.INVISIBLE);
        } else {
            secondarySeekBar.showStartIcon();
            mainSeekBar.showStartIcon();
        }
    }

    // Hides both bars first and leaves them hidden without a feature or while the records list is
    // shown; without a segment the visible bar reads 0. In whole-face mode, sides that differ make
    // the bar show the feature's default value. The conversion reverses applySeekProgress through
    // getAbsoluteMax and truncates: with an absolute maximum of 100, 0.75 on a bidirectional bar
    // gives 25 and 0.333 on a one-direction bar gives 33.
    public final void refreshSeekBarValues() {
        secondarySeekBar.setVisibility(View.INVISIBLE);
        mainSeekBar.setVisibility(View.INVISIBLE);
        if (selectedFaceMenu == null || isRecyclerShown()) {
            return;
        }
        setSeekBarVisibility(isPanelShowing() ? View.VISIBLE : View.INVISIBLE);

        if (currentSegment == null) {
            secondarySeekBar.setProgressInternal(0, false);
            mainSeekBar.setProgressInternal(0, false);
            return;
        }
        final float defaultValue = FaceReshape.defaultIntensities[selectedFaceMenu.id];
        float value = defaultValue;
        if (!selectedFaceMenu.supportHalfFace) {
            value = currentSegment.editInfo.leftIntensities[selectedFaceMenu.id];
        } else if (halfFaceMode == 1) {
            if (currentSegment.editInfo.leftIntensities[selectedFaceMenu.id] == currentSegment.editInfo.rightIntensities[selectedFaceMenu.id]) {
                value = currentSegment.editInfo.leftIntensities[selectedFaceMenu.id];
            }
        } else if (halfFaceMode == 2) {
            value = currentSegment.editInfo.leftIntensities[selectedFaceMenu.id];
        } else if (halfFaceMode == 3) {
            value = currentSegment.editInfo.rightIntensities[selectedFaceMenu.id];
        }

        if (isBidirectional()) {
            int seekBarProgress = (int) ((value - 0.5f) * secondarySeekBar.getAbsoluteMax());
            secondarySeekBar.setProgressInternal(seekBarProgress, false);
        } else {
            int seekBarProgress = (int) (value * mainSeekBar.getAbsoluteMax());
            mainSeekBar.setProgressInternal(seekBarProgress, false);
        }
        editHost.requestRender();
    }

    // Also true when no feature is selected, so the secondary bar is the default.
    public final boolean isBidirectional() {
        return selectedFaceMenu == null || !selectedFaceMenu.isOneDir;
    }

    // Constraint value 0 is the parent id, pinning the chooser to the root layout's top-left until
    // positionHalfFaceSelect moves it after layout; a picked mode is routed to
    // applyHalfFaceSelect.
    public final void createHalfFaceSelect() {
        halfFaceSelectView = new HalfFaceSelectView(activity);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.startToStart = 0;
        params.topToTop = 0;
        halfFaceSelectView.setVisibility(View.INVISIBLE);
        mainSeekBar.getStartIv().setSelected(false);
        secondarySeekBar.getStartIv().setSelected(false);
        activity.rootLayout.addView(halfFaceSelectView, params);
        halfFaceSelectView.setCallback(halfFaceMode -> applyHalfFaceSelect(halfFaceMode));
        refreshSeekBarAndSelect();
        panelView.post(this::positionHalfFaceSelect);
    }

    public final void setHalfFaceMode(int halfFaceMode) {
        this.halfFaceMode = halfFaceMode;
        mainSeekBar.setStartIcon(getMirrorIconRes(halfFaceMode));
        secondarySeekBar.setStartIcon(getMirrorIconRes(halfFaceMode));
        halfFaceSelectView.setSelectedIndex(halfFaceMode);
    }

    // Any mode other than 2 or 3, including 1, uses the whole-face icon.
    public final int getMirrorIconRes(int halfFaceMode) {
        switch (halfFaceMode) {
            case 2:
                return R.drawable.xt_selector_edit_mirror_left;
            case 3:
                return R.drawable.xt_selector_edit_mirror_right;
            default:
                return R.drawable.xt_selector_edit_mirror_whole;
        }
    }

    // Places the chooser 16dp from the left and 140dp above the secondary bar's start icon on
    // screen; it runs posted because the icon has no screen position before layout.
    private void positionHalfFaceSelect() {
        if (isActivityGone()) {
            return;
        }
        int[] location = new int[2];
        secondarySeekBar.getStartIv().getLocationOnScreen(location);
        float dpToPx16 = ScreenUtils.dpToPx(16);
        float y = location[1] - ScreenUtils.dpToPx(140);
        halfFaceSelectView.setX(dpToPx16);
        halfFaceSelectView.setY(y);
    }

    // Shown once ever, after a user picks one of the face-shape items.
    public final void showShapeSelectTip() {
        if (!EditStatus.showedFaceShapeSelectTip && selectedFaceMenu != null && isShapeMenuId(selectedFaceMenu.id)) {
            EditStatus.setShowedFaceShapeSelectTip();
            activity.showTipAbove(true, getString(R.string.face_shape_select_tip));
        }
    }

    // The mode is stored per face and feature in the segment when one exists; without a segment it
    // only changes halfFaceMode, which createSegmentAtPlayhead copies into the next new segment.
    public final void applyHalfFaceSelect(int halfFaceMode) {
        if (currentSegment != null && currentSegment.editInfo != null && selectedFaceMenu != null) {
            currentSegment.editInfo.putHalfFace(EditStatus.selectedFace, selectedFaceMenu.id, halfFaceMode);
        }
        setHalfFaceMode(halfFaceMode);
        refreshSeekBarValues();
        ThreadUtils.post(this::closeHalfFaceSelect);
    }

    // Time is taken from the progress bar, not the decoder, so segment choice follows the scrubbed
    // position.
    @Override
    public long getCurrentPosition() {
        return activity.getProgressBar().getCurrentTime();
    }

    // After 500ms the face picker closes and the boxes clear, unless a later call raised
    // hideCount.
    public final void scheduleMenuHide() {
        hideCount++;
        final int targetHideCount = hideCount;
        ThreadUtils.postDelayed(() -> onDelayedHide(targetHideCount), 500);
    }

    private void onDelayedHide(int targetHideCount) {
        if (isUnavailable()) {
            return;
        }
        if (targetHideCount == hideCount) {
            toggleView.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    // Shape selection comes first because it can replace selectedFaceMenu, which the seek-bar
    // values depend on.
    public final void refreshAllUi() {
        refreshShapeMenuSelection();
        refreshSeekBarValues();
        refreshOneKeyButton();
        refreshRecord();
        refreshResetButton();
    }

    // Only acts in the shape category: the item matching the segment's shape mode is selected, or
    // the first item when there is no segment.
    public final void refreshShapeMenuSelection() {
        if (selectedMenu != null && selectedMenu.id == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
            if (currentSegment != null && currentSegment.editInfo != null) {
                int type = mapShapeToMenuId(currentSegment.editInfo.shapeMode);
                selectedFaceMenu = (FaceMenuBean) subMenuAdapter.selectItemById(type);
            } else {
                selectedFaceMenu = (FaceMenuBean) subMenuAdapter.selectItemAt(0);
            }
            refreshSeekBarAndSelect();
        }
    }

    // Writes the picked face-shape id into the current segment as its shape mode; non-shape picks
    // leave shapeMode untouched.
    public final void syncShapeModeFromMenu() {
        if (selectedFaceMenu != null && isShapeMenuId(selectedFaceMenu.id) && currentSegment != null && currentSegment.editInfo != null) {
            currentSegment.editInfo.shapeMode = selectedFaceMenu.id;
        }
    }

    public final boolean isShapeMenuId(int menuId) {
        return menuId == FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || menuId == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || menuId == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || menuId == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || menuId == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    // A new segment takes the shape picked in the shape category, otherwise the natural shape.
    public final int getShapeModeForNew() {
        return selectedMenu != null && selectedMenu.id == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()
                && selectedFaceMenu != null && isShapeMenuId(selectedFaceMenu.id)
                ? selectedFaceMenu.id
                : FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    // The four named shapes map to themselves; every other value, natural or unknown, becomes
    // natural.
    public final int mapShapeToMenuId(int shapeMode) {
        if (shapeMode == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        }
        if (shapeMode == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        }
        if (shapeMode == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        }
        if (shapeMode == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        }
        return FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    // Playback is stopped before the segment is created at the playhead; an undo step is pushed
    // only when a segment was actually added.
    public final void ensureSegmentForEdit() {
        if (editHost == null) {
            return;
        }
        activity.stopPlayback(true);
        boolean createdOrChanged = createSegmentAtPlayhead();
        if (createdOrChanged) {
            refreshAllUi();
            pushFaceStep();
        }
    }

    // Returns whether a segment is ready for editing after trying the one at the playhead and then
    // a new one.
    public final boolean prepareSegmentForEdit() {
        if (currentSegment == null) {
            if (selectSegmentAtTime(getCurrentPosition())) {
                refreshAllUi();
                activity.pausePlayback();
            } else {
                ensureSegmentForEdit();
            }
        }
        return currentSegment != null;
    }

    // Builds a segment from the start time to the next segment of the same face, or to the end of
    // the media: with the playhead at 3s, the next segment at 8s and a 10s clip, the new range is
    // 3–8s. Start is 0 when isValidSelection returns true for the face's segment ids.
    // checkSegmentLength can refuse the range, returning false. A segment already covering the
    // start time is copied with its settings and given the new range; otherwise defaults are used
    // with the current face, shape and half-face mode.
    public final boolean createSegmentAtPlayhead() {
        boolean isEmptySegment = isValidSelection(SegmentPool.getInstance().findFaceSegmentsId(EditStatus.selectedFace));
        long startTime = isEmptySegment ? 0 : activity.getProgressBar().getCurrentTime();
        long duration = editHost.getDurationUs();
        EditSegment<FaceEditInfo> nextSegment = SegmentPool.getInstance().findNextFaceSegment(startTime, EditStatus.selectedFace);
        long endTime = nextSegment == null ? duration : nextSegment.startTime;
        if (!checkSegmentLength(startTime, endTime)) {
            return false;
        }
        EditSegment<FaceEditInfo> existingSegment = SegmentPool.getInstance().findContainTimeFaceSegment(startTime, EditStatus.selectedFace);
        EditSegment<FaceEditInfo> segment;
        if (existingSegment != null) {
            segment = existingSegment.instanceCopy(false);
            segment.startTime = startTime;
            segment.endTime = endTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTime;
            segment.endTime = endTime;
            segment.editInfo = new FaceEditInfo();
            segment.editInfo.targetIndex = EditStatus.selectedFace;
            segment.editInfo.shapeMode = getShapeModeForNew();
            if (selectedFaceMenu != null) {
                segment.editInfo.putHalfFace(EditStatus.selectedFace, selectedFaceMenu.id, halfFaceMode);
            }
        }

        SegmentPool.getInstance().addFaceSegment(segment);
        activity.getProgressBar().addAndSelectSegment(segment.id, segment.startTime, segment.endTime, duration, true);
        currentSegment = segment;
        refreshSegmentUi();
        return true;
    }

    // Highlights the record attached to the current segment, or clears the highlight when there is
    // none.
    public final void refreshRecord() {
        FaceEditInfo faceEditInfo = null;
        if (currentSegment != null) {
            faceEditInfo = currentSegment.editInfo;
        }
        notifyRecordSelected(faceEditInfo == null ? null : faceEditInfo.record);
    }

    public final void refreshProButtonState() {
        updateMenuAdapter(false);
    }

    // The pro badge shows only when a pro feature holds a non-default value and the VIP feature is
    // not open; the sub-menu redraws only while the panel shows.
    @SuppressLint("NotifyDataSetChanged")
    public final void updateMenuAdapter(boolean emitEvent) {
        boolean used = checkProMenuUsed();
        boolean showPro = used && !VipManager.getInstance().isFeatureOpen();
        hasProMenu = showPro;
        activity.updateProFeature(24, showPro, emitEvent);
        if (subMenuAdapter != null && isPanelShowing()) {
            subMenuAdapter.notifyDataSetChanged();
        }
    }

    // Checks segments of every face, not just the selected one. A pro item is marked used if any
    // segment has a non-default value for it, non-pro items are reset to unused, and a category is
    // marked when any of its pro items is used.
    public final boolean checkProMenuUsed() {
        if (menuBeans == null) {
            return false;
        }
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        boolean hasUsedPro = false;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean == null || menuBean.subMenuBeans == null) {
                continue;
            }

            boolean usedPro = false;
            for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                if (!subMenuBean.proBean()) {
                    subMenuBean.usedPro = false;
                    continue;
                }
                subMenuBean.usedPro = false;
                for (EditSegment<FaceEditInfo> segment : segments) {
                    if (!segment.editInfo.isDefaultValue(subMenuBean.id)) {
                        subMenuBean.usedPro = true;
                        break;
                    }
                }
                usedPro |= subMenuBean.usedPro;
                hasUsedPro |= usedPro;
            }
            menuBean.usedPro = usedPro;
        }
        return hasUsedPro;
    }

    // Marks items whose value differs from default in the current segment and notifies only the
    // items whose mark changed; without a segment every mark is cleared.
    public final void refreshSubMenuEditFlags() {
        if (!isPanelShowing()) {
            return;
        }
        if (menuBeans == null) {
            return;
        }

        for (MenuBean mainMenu : menuBeans) {
            if (mainMenu == null || mainMenu.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenuBean : mainMenu.subMenuBeans) {
                boolean oldValue = subMenuBean.hasEdit;
                subMenuBean.hasEdit = false;
                if (currentSegment != null) {
                    subMenuBean.hasEdit = !currentSegment.editInfo.isDefaultValue(subMenuBean.id);
                }
                if (oldValue != subMenuBean.hasEdit) {
                    subMenuAdapter.notifyItemChanged(subMenuAdapter.indexOfItem(subMenuBean));
                }
            }
        }
    }

    public final void refreshUndoRedo() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    // Face rendering stays on when forced or when any segment has non-default intensities.
    public final void updateFaceRenderEnabled(boolean forceEnable) {
        // Forcing keeps rendering on; otherwise it stays on only if some segment of any face holds
        // non-default intensities.
        if (forceEnable) {
            editHost.getFaceRenderer().setReadyAsync(true);
            return;
        }
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        for (EditSegment<FaceEditInfo> segment : segments) {
            if (segment.editInfo == null || segment.editInfo.intensitiesIsDefault()) {
                continue;
            }
            editHost.getFaceRenderer().setReadyAsync(true);
            return;
        }
        editHost.getFaceRenderer().setReadyAsync(false);
    }

    // The snapshot holds instanceCopy(true) of every face segment plus the selected face index, so
    // applyStepFace can restore both.
    public final void pushFaceStep() {
        List<EditSegment<FaceEditInfo>> allSegments = SegmentPool.getInstance().getFaceSegmentList();
        List<EditSegment<FaceEditInfo>> list = new ArrayList<>(allSegments.size());
        for (EditSegment<FaceEditInfo> segment : allSegments) {
            list.add(segment.instanceCopy(true));
        }
        SegmentStep<FaceEditInfo> step = new SegmentStep<>(FuncType.FACE, list, EditStatus.selectedFace);
        stepStacker.push(step);
        refreshUndoRedo();
    }

    // If the deleted segment was being edited, currentSegment is cleared and the half-face mode
    // falls back to whole face.
    public final void deleteFaceSegment(int segmentId) {
        SegmentPool.getInstance().deleteFaceSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
            refreshSegmentUi();
        }
        activity.getProgressBar().removeSegment(segmentId);
    }

    // The panel's latest snapshot is pushed to the activity only if it is not already the
    // activity's latest face step, which avoids a duplicate entry.
    public final void restoreStepBeforeEdit() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        EditStep lastActivityStep = activity.peekStep(getStepId());
        if (currentStep != null && currentStep != lastActivityStep) {
            activity.pushStep(currentStep);
        }
    }

    // Pressing turns the face renderer's ready state off and releasing turns it back on; other
    // actions leave it unchanged.
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getFaceRenderer().setReadyAsync(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getFaceRenderer().setReadyAsync(true);
        }
    }

    // Scrolls the tabs to the start and then shows the saved-record guide over the first visible
    // tab.
    @Override
    public void refreshRecordList() {
        menuRecycler.scrollToPosition(0);
        menuRecycler.post(this::showGuideOnFirstMenu);
    }

    private void showGuideOnFirstMenu() {
        if (isUnavailable()) {
            return;
        }
        showSavedTip(menuRecycler.getChildAt(0));
    }

    @Override
    public void onGuideDismissed() {
        EditStatus.setFaceShowedUseLastRecord(2);
    }

    @Override
    public void reloadRecords() {
        EditStatus.setFaceShowedRecordPresetTip();
    }

    @Override
    public void detachRecord(FaceEditRecord record) {
        EditRecordStore.removeFaceRecord(record);
    }

    @Override
    public void onRecordsChanged() {
        EditRecordStore.flushFaceRecords();
    }

    @Override
    public int getGuideMargin() {
        return ScreenUtils.dpToPx(22);
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.FACE_RETOUCH;
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.faceRecordCount();
    }

    @Override
    public int getStubId() {
        return R.id.stub_face_panel;
    }

    @Override
    public Size getGuideSize() {
        // Size of the guide drawn over the tab, 60dp by 30dp.
        return new Size(ScreenUtils.dpToPx(60), ScreenUtils.dpToPx(30));
    }

    @Override
    public boolean isGuideBlocked() {
        return EditStatus.faceShowedEditRecordSaveTip;
    }

    @Override
    public boolean isAutoRefreshDisabled() {
        return EditStatus.faceShowedRecordPresetTip;
    }

    public boolean isRecordUseTipShown() {
        return false;
    }

    public final void showEditOverlay() {
        EditOverlay.showOverlay(activity);
    }

}
