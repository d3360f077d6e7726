/*
 * Runs the face-shaping panel of the video editor: the user picks a face, a feature menu and an
 * intensity, and each edit is stored in a time segment that belongs to one face. Those segments
 * live in SegmentPool and are mirrored in the activity's segment view. Seek-bar drags, menu taps
 * and saved-record taps all first settle on a current segment, either the one under the playhead
 * or a newly created one. They then write intensities into its StereoEditInfo, request a render
 * and push a snapshot of every stereo segment onto a local undo/redo stack. Undo, redo, cancel and
 * step resets rebuild the pool from a snapshot by diffing segment ids. The selected face is shared
 * through the static EditStatus.selectedFace, and onDone hands the newest snapshot back to the
 * activity as this panel's edit step.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.core.util.Consumer;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BasePanel;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.data.menu.MenuDataCache;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.video.VideoFaceDetector;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.manager.BeautyRecordStore;
import com.weltetec.xt.manager.EditAnalytics;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.record.StereoEditRecord;
import com.weltetec.xt.model.video.BaseEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.StereoEditInfo;
import com.weltetec.xt.type.PanelType;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 编辑素材-美型
 */
@SuppressLint("NonConstantResourceId")
public class EditStereoPanel extends BasePanel<StereoEditRecord> {
    /**
     * Horizontal strip of feature menus; its layout manager is a SmoothLinearLayoutManager, so
     * scrolling can be locked while the saved-records list is open.
     */
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;

    /**
     * Intensity slider; its progress divided by getMax() is the 0..1 intensity for the selected
     * menu on the current segment.
     */
    @BindView(R.id.adjust_sb)
    AdjustBubbleSeekBar adjustSb;
    /**
     * List of saved edit records; while it is shown, updateAdjustBar and onRecordsShow hide the
     * slider.
     */
    @BindView(R.id.records_rv)
    SmartRecyclerView recordsRv;
    @BindView(R.id.records_empty_tv)
    TextView recordsEmptyTv;

    /**
     * Multi-face toggle shared with the activity (assigned from activity.multiFaceIv in
     * onInitViews); its selected state decides whether face rectangles are drawn.
     */
    ImageView multiFaceView;

    /**
     * Token for delayed multi-face clicks; the tap listener and scheduleFaceClick both increment
     * it, so only the latest pending delayed click still matches when it fires.
     */
    private int multiFaceClickCount;
    /**
     * Token for scheduleFaceDeselect; each call bumps it, so earlier pending deselect tasks see a
     * mismatch and do nothing.
     */
    private int faceDeselectCount;
    /**
     * Keeps the first-edit guide to one showing per panel instance.
     */
    private boolean firstGuideShown;
    /**
     * Cached result of updateProAndSave (a pro menu is used and the user is not VIP); isUsedPro
     * returns it.
     */
    private boolean proFeatureActive;

    /**
     * Menu items filled by MenuDataCache.addStereoMenus; the usedPro and hasEdit flags on these
     * items are rewritten in place and then redrawn by the adapter.
     */
    private List<MenuBean> menuBeans;
    private MenuAdapter6 menuAdapter;
    /**
     * Segment that intensity and record changes are written to; null means nothing is selected,
     * and most edit paths select or create one before writing.
     */
    private EditSegment<StereoEditInfo> currentSegment;//当前选中的片段
    private MenuBean selectedMenu;//当前选中的Menu

    /**
     * Snapshots pushed after each edit; on show, the activity's stored step is pushed first as the
     * base, so prev() can return to the state the panel opened with.
     */
    private StepStacker<SegmentStep<StereoEditInfo>> stepStacker = new StepStacker<>();//undo redo栈

    /**
     * Returning false rejects the selection. Menu 2600 only toggles the saved-records list and is
     * never the active menu. Tapping menu 1900 is blocked while a restore dialog is offered.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (position, menuBean, fromUser) -> {
        // For 2600 the returned value is the new selection state, so selecting it opens the
        // records list and selecting it again closes it.
        if (menuBean.id == 2600) {
            return toggleMenuBean(menuBean);
        } else if (menuBean.id == 1900 && checkOneKeyAdjusted()) {
            return false;
        }
        // A user tap uses smartShow, which only scrolls as far as needed; a programmatic selection
        // centers the item quickly.
        if (fromUser) {
            menusRv.smartShow(position);
        } else {
            menusRv.scrollToMiddleQuickly(position);
        }
        selectedMenu = menuBean;
        // Refreshes the slider so it shows the current segment's value for the newly selected
        // menu.
        updateAdjustBar();

        EventReporter.report("touchup_" + menuBean.innerName, "2.3.0");
        // In model mode an extra, model-specific event is reported next to the generic one.
        if (activity.modelMode) {
            EventReporter.report(String.format("touchup_model_%s", menuBean.innerName), "2.3.0");
        }
        return true;
    };

    /**
     * Slider callbacks: a touch start makes sure there is a segment to edit, each drag step
     * applies the value live, and the touch end commits one undo snapshot for the whole drag.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from updateAdjustBar report fromUser false and are
            // skipped here, so refreshing the UI never writes back into the segment.
            if (fromUser) {
                // Converts progress to a 0..1 fraction, e.g. progress 35 with max 100 gives
                // intensity 0.35.
                applyIntensity(progress * 1.0f / seekBar.getMax());
            }
        }

        @Override
        public String getBubbleText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.format(this, seekBar, progress);
        }

        @Override
        public void onStartTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            if (currentSegment != null) {
                activity.stopVideo();
            } else if (videoEditor != null) {
                if (selectSegmentAt(getPlayTime())) {
                    refreshAll();
                    activity.stopVideo();
                } else {
                    tryAddEdit();
                }
            }
        }

        @Override
        public void onStopTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            if (currentSegment == null) {
                seekBar.setProgress(0, false);
                return;
            }
            // Applies the final position again, since the last drag callback may not have matched
            // where the finger lifted.
            applyIntensity(seekBar.getProgress() * 1.0f / seekBar.getMax());
            // Runs before the snapshot, so a record that no longer matches the edited values is
            // cleared from the segment before it is captured.
            clearInvalidRecord();
            pushStepSnapshot();
            refreshUndoState();
            updateSaveEnabled();
            refreshMenuEditFlags();
        }
    };

    public EditStereoPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Tapping toggles face selection. Turning it on stops playback and draws the detected face
     * rectangles for the current frame; turning it off clears them.
     */
    private void setupMultiFaceClick() {
        multiFaceView.setOnClickListener(v -> {
            multiFaceClickCount++;
            if (!multiFaceView.isSelected()) {
                multiFaceView.setSelected(true);
                activity.stopVideo();
                activity.prepareFaceSelect();
                updateFaceRects(videoEditor.getCurrentTime());
                EventReporter.report("touchup_multiple_on", "2.3.0");
            } else {
                multiFaceView.setSelected(false);
                activity.getFaceSelectView().setRects(null);
                EventReporter.report("touchup_multiple_off", "2.3.0");
            }
        });
    }

    /**
     * Listener for taps on a face rectangle. Every tap schedules a delayed multi-face click, and a
     * tap on a different face also moves segment visibility and selection to that face.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupFaceSelectListener() {
        activity.getFaceSelectView().setRectSelectListener(faceIndex -> {
            // Scheduled before the index check, so a tap on the face that is already selected also
            // starts the delayed click.
            scheduleFaceClick();
            // A negative index or the already-selected face changes nothing else.
            if (faceIndex >= 0 && EditStatus.selectedFace != faceIndex) {
                activity.stopVideo();
                setFaceSegmentsVisible(EditStatus.selectedFace, false);
                setFaceSegmentsVisible(faceIndex, true);
                EditStatus.selectedFace = faceIndex;
                // Cleared so that selectSegmentAt can choose this face's segment at the playhead,
                // because it only reports a change for a segment different from currentSegment.
                currentSegment = null;
                activity.getFaceSelectView().setSelectRect(faceIndex);
                selectSegmentAt(getPlayTime());
                refreshAll();
                // The face switch is pushed as its own undo step; SegmentStep stores the selected
                // face, and switchFace restores it on undo.
                pushStepSnapshot();
            }
        });
    }

    /**
     * Used by onRecordsShow to freeze the menu strip while records are being chosen; nothing
     * happens if the strip has no layout manager yet.
     */
    private void setMenuCanScroll(boolean canScroll) {
        SmoothLinearLayoutManager layoutManager = (SmoothLinearLayoutManager) menusRv.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setCanScroll(canScroll);
        }
    }

    /**
     * Creates a segment at the segment view's position for the selected face and records an undo
     * step only if one was added. It needs a prepared videoEditor, and it marks the activity as
     * edited even when the add fails.
     */
    private void tryAddEdit() {
        if (videoEditor == null || !videoEditor.isPrepared()) {
            return;
        }
        activity.setEdited(true);
        boolean added = addNewSegment();
        if (added) {
            onSegmentAdded();
            pushStepSnapshot();
        } else {
            EventReporter.report("touchup_add_fail", "2.3.0");
        }
        // The add event is reported for every attempt, both successful and failed.
        EventReporter.report("touchup_add", "2.3.0");
    }

    private boolean toggleMenuBean(MenuBean menuBean) {
        // Computes the state the records list should take: open if the 2600 item is not selected
        // now, closed if it is.
        boolean b = !menuAdapter.isSelected(menuBean);
        setRecordsVisible(b);
        return b;
    }

    /**
     * Runs on done. The newest snapshot becomes the activity's edit step unless it is the same
     * object the activity already stores, which happens when nothing was pushed after
     * pushStoredStep.
     */
    private void clearStackAndRestore() {
        EditStep latestRecord = stepStacker.peekCurrent();
        // The stack is cleared before the hand-off, so the next time the panel opens it starts
        // again from the activity's stored step.
        stepStacker.clear();
        if (latestRecord != null && latestRecord != activity.getEditStep(10)) {
            activity.addEditStep(latestRecord);
        }
    }

    /**
     * Builds the snapshot from instanceCopy(true) of every stereo segment of all faces, together
     * with the selected face. This means later changes to live segments are not written into the
     * stored step.
     */
    private void pushStepSnapshot() {
        List<EditSegment<StereoEditInfo>> segments = SegmentPool.getInstance().getStereoSegmentList();
        List<EditSegment<StereoEditInfo>> stack = new ArrayList<>(segments.size());
        for (EditSegment<StereoEditInfo> segment : segments) {
            stack.add(segment.instanceCopy(true));
        }
        SegmentStep<StereoEditInfo> step = new SegmentStep<>(10, stack, EditStatus.selectedFace);
        stepStacker.push(step);
        // Refreshes the activity's undo and redo buttons from the stack, since every push changes
        // what prev and next can reach.
        updateUndoRedo();
    }

    /**
     * Puts a segment from a snapshot back into the pool as instanceCopy(true), so the pool holds
     * the same kind of copy that pushStepSnapshot takes. It then adds it to the segment view with
     * the given times.
     */
    private void addSegmentToEngine(EditSegment<StereoEditInfo> seg) {
        SegmentPool.getInstance().addStereoSegment(seg.instanceCopy(true));
        // The play bar for the segment is shown only when it belongs to the face being edited and
        // the panel is visible; segments of other faces are added hidden.
        boolean playBarShown = seg.editInfo.targetIndex == EditStatus.selectedFace && isShowing();
        activity.getSegmentView().addSegment(seg.id, seg.startTime, seg.endTime, videoEditor.getDuration(), playBarShown, false);
    }

    /**
     * Applies a saved record to the current segment, creating or selecting a segment first. If it
     * returns without one, nothing happens.
     */
    private void applyRecord(StereoEditRecord record) {
        if (!ensureSegmentSelected()) return;

        Runnable action = () -> {
            applyRecordToSegment(record);
            selectRecord(record);
            updateSaveEnabled();
            updateAdjustBar();
            refreshUndoState();
            // The snapshot comes last, after the record's values are written, so undo returns to
            // the values before the record was applied.
            pushStepSnapshot();
        };

        // Asks before overwriting only manual work: the segment has no record of its own, has
        // non-zero adjustments, and those adjustments differ from the chosen record. Otherwise the
        // record is applied at once.
        if (currentSegment.editInfo.record == null
                && currentSegment.editInfo.isAdjusted()
                && !recordMatches(record, currentSegment.editInfo)) {
            showReplaceEditDialog(v -> action.run());
        } else {
            action.run();
        }
    }

    /**
     * Makes the pool match a snapshot by id: segments in both get their values and times updated,
     * segments only in the step are added, and pool segments missing from the step are deleted. A
     * null step or null segment list removes every stereo segment.
     */
    private void restoreSegmentsFromStep(SegmentStep<StereoEditInfo> step) {
        // Switches the face first, so currentSegment is cleared and the visibility of segments
        // follows the face the snapshot was taken on.
        switchFace(step);
        // Ids currently in the pool, taken before any changes, so that ids added from the step
        // below are not deleted again in the last loop.
        List<Integer> deleteIds = SegmentPool.getInstance().findStereoSegmentsId();

        if (step == null || step.segments == null) {
            for (Integer id : deleteIds) {
                deleteSegmentById(id);
            }
            // While the panel is showing, the effect stays on; when hidden, it is shown only if
            // some segment is still adjusted.
            updateAdjustedFlag(isShowing());
            requestRender();
            return;
        }

        for (EditSegment<StereoEditInfo> restoreSegment : step.segments) {
            boolean found = false;
            for (int id : deleteIds) {
                if (restoreSegment.id == id) {
                    // Updates the live pool segment in place, so references to it (including
                    // currentSegment) stay valid.
                    updateStoredSegment(restoreSegment);
                    found = true;
                    break;
                }
            }
            if (!found) {
                addSegmentToEngine(restoreSegment);
            }
        }

        for (int id : deleteIds) {
            if (!step.isExistId(id)) {
                deleteSegmentById(id);
            }
        }

        updateAdjustedFlag(isShowing());
        requestRender();
    }

    /**
     * Recomputes the edit dot of each menu from the current segment and redraws only the items
     * whose dot changed. With no current segment every dot is cleared.
     */
    private void refreshMenuEditFlags() {
        if (!isShowing()) {
            return;
        }

        List<MenuBean> menuData = menuBeans;
        if (menuData == null) return;

        for (MenuBean menuBean : menuData) {
            boolean hasEdit = menuBean.hasEdit;
            // Reset first, so menus with ids not matched below, such as the records toggle, always
            // end with no dot.
            menuBean.hasEdit = false;

            if (currentSegment != null) {
                if (menuBean.id == 1900) {
                    menuBean.hasEdit = currentSegment.editInfo.oneKeyIntensity > 0;
                } else if (menuBean.id == 1901) {
                    menuBean.hasEdit = currentSegment.editInfo.browIntensity > 0;
                } else if (menuBean.id == 1905) {
                    menuBean.hasEdit = currentSegment.editInfo.cheekIntensity > 0;
                } else if (menuBean.id == 1904) {
                    menuBean.hasEdit = currentSegment.editInfo.foreheadIntensity > 0;
                } else if (menuBean.id == 1906) {
                    menuBean.hasEdit = currentSegment.editInfo.jawIntensity > 0;
                } else if (menuBean.id == 1903) {
                    menuBean.hasEdit = currentSegment.editInfo.mouthIntensity > 0;
                } else if (menuBean.id == 1902) {
                    menuBean.hasEdit = currentSegment.editInfo.noseIntensity > 0;
                }
            }

            if (hasEdit != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.getPosition(menuBean));
            }
        }
    }

    /**
     * Marks each pro menu whose feature has a non-zero intensity in any stereo segment, across all
     * faces, and returns whether at least one pro menu is in use. Non-pro menus are always
     * unmarked.
     */
    private boolean hasUsedProMenu() {
        if (menuBeans == null) return false;

        boolean used = false;
        List<EditSegment<StereoEditInfo>> segments = SegmentPool.getInstance().getStereoSegmentList();
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }

            menuBean.usedPro = false;
            // The search stops at the first segment that uses this feature, so usedPro is true if
            // any segment uses it, not only the last one.
            for (EditSegment<StereoEditInfo> segment : segments) {
                if (menuBean.id == 1900) {
                    menuBean.usedPro = segment.editInfo.oneKeyIntensity > 0;
                } else if (menuBean.id == 1901) {
                    menuBean.usedPro = segment.editInfo.browIntensity > 0;
                } else if (menuBean.id == 1905) {
                    menuBean.usedPro = segment.editInfo.cheekIntensity > 0;
                } else if (menuBean.id == 1904) {
                    menuBean.usedPro = segment.editInfo.foreheadIntensity > 0;
                } else if (menuBean.id == 1906) {
                    menuBean.usedPro = segment.editInfo.jawIntensity > 0;
                } else if (menuBean.id == 1903) {
                    menuBean.usedPro = segment.editInfo.mouthIntensity > 0;
                } else if (menuBean.id == 1902) {
                    menuBean.usedPro = segment.editInfo.noseIntensity > 0;
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            if (used || menuBean.usedPro) {
                used = true;
            }
        }
        return used;
    }

    /**
     * Clears the current segment back to no record and zero on every feature, then refreshes the
     * UI and pushes an undo step; nothing happens with no current segment.
     */
    private void resetCurrentSegment() {
        if (currentSegment == null) return;

        currentSegment.editInfo.record = null;
        currentSegment.editInfo.oneKeyIntensity = 0;
        currentSegment.editInfo.browIntensity = 0;
        currentSegment.editInfo.cheekIntensity = 0;
        currentSegment.editInfo.foreheadIntensity = 0;
        currentSegment.editInfo.jawIntensity = 0;
        currentSegment.editInfo.mouthIntensity = 0;
        currentSegment.editInfo.noseIntensity = 0;

        selectRecord(null);
        updateSaveEnabled();
        updateAdjustBar();
        refreshUndoState();
        pushStepSnapshot();
    }

    /**
     * Creates a segment for the selected face. It starts at 0 when shouldAddFromStart allows,
     * otherwise at the segment view's start time, and runs until the next segment of that face or
     * the end of the video. For example, with a duration of 10000 ms, a start at 2000 and the next
     * segment starting at 6000, the new segment covers 2000..6000.
     */
    private boolean addNewSegment() {
        long startTime = shouldAddFromStart(SegmentPool.getInstance().findStereoSegmentsId(EditStatus.selectedFace))
                ? 0L : activity.getSegmentView().getSegmentStartTime();
        // Despite its name, this holds the video duration; it is both the default end time and the
        // total length passed to the segment view.
        long playTime = videoEditor.getDuration();

        EditSegment nextSegment = SegmentPool.getInstance()
                .findNextStereoSegment(startTime, EditStatus.selectedFace);
        long endTime = nextSegment != null ? nextSegment.startTime : playTime;

        // If canAddSegment rejects the range, nothing is created and the caller reports a failed
        // add.
        if (!canAddSegment(startTime, endTime)) {
            return false;
        }

        EditSegment<StereoEditInfo> sourceSeg = SegmentPool.getInstance()
                .findContainTimeStereoSegment(startTime, EditStatus.selectedFace);

        EditSegment<StereoEditInfo> newSegment;
        // When the start falls inside an existing segment of this face, the new segment starts
        // from instanceCopy(false) of it and so carries over its settings; otherwise it starts
        // with blank settings targeted at the selected face.
        if (sourceSeg != null) {
            newSegment = sourceSeg.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            StereoEditInfo editInfo = new StereoEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            newSegment.editInfo = editInfo;
        }

        SegmentPool.getInstance().addStereoSegment(newSegment);
        activity.getSegmentView().createSegment(newSegment.id, newSegment.startTime, newSegment.endTime, playTime, true);
        // The new segment becomes the edit target at once, so the drag or record that caused the
        // add writes into it.
        currentSegment = newSegment;
        return true;
    }

    /**
     * Confirmation dialog for returning to one-key values; the callback runs only on confirm, and
     * all three outcomes (shown, yes, no) are reported.
     */
    private void showRestoreDialog(Consumer<Object> callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setConfirmText(getString(R.string.back_yes));
        dialog.setCancelText(getString(R.string.back_no));
        dialog.setContent(getString(R.string.stereo_oenkey_restore_tip));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                callback.accept(null);
                EventReporter.report("touchup_restore_yes", "2.3.0");
            }

            @Override
            public void onCancel() {
                EventReporter.report("touchup_restore_no", "2.3.0");
            }
        });
        dialog.showDialog();
        EventReporter.report("touchup_restore_pop", "2.3.0");
    }

    /**
     * Writes an intensity into the field of the current segment that belongs to the selected menu,
     * then re-renders. Menu ids without a case change nothing, but a render is still requested.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu == null || currentSegment == null || currentSegment.editInfo == null) return;

        BaseEditInfo editInfo = currentSegment.editInfo;
        switch (selectedMenu.id) {
            case 1900:
                // The one-key menu spreads the value through setAllIntensity, and only when the
                // value actually changes, so an unchanged value does not overwrite individual
                // features through it.
                if (((StereoEditInfo) editInfo).oneKeyIntensity != intensity) {
                    ((StereoEditInfo) editInfo).setAllIntensity(intensity);
                }
                break;
            case 1901:
                ((StereoEditInfo) editInfo).browIntensity = intensity;
                break;
            case 1902:
                ((StereoEditInfo) editInfo).noseIntensity = intensity;
                break;
            case 1903:
                ((StereoEditInfo) editInfo).mouthIntensity = intensity;
                break;
            case 1904:
                ((StereoEditInfo) editInfo).foreheadIntensity = intensity;
                break;
            case 1905:
                ((StereoEditInfo) editInfo).cheekIntensity = intensity;
                break;
            case 1906:
                ((StereoEditInfo) editInfo).jawIntensity = intensity;
                break;
            default:
                break;
        }
        requestRender();
    }

    /**
     * Shows or hides all segment bars belonging to one face in the segment view.
     */
    private void setFaceSegmentsVisible(int faceIndex, boolean visible) {
        List<Integer> segmentIds = SegmentPool.getInstance().findStereoSegmentsId(faceIndex);
        activity.getSegmentView().setSegmentsVisible(segmentIds, visible, -1);
    }

    /**
     * Selects the first menu with a positive id that is not the records toggle, after scrolling
     * the strip to its start. It does nothing if a menu is already selected.
     */
    private void selectFirstMenu() {
        if (selectedMenu != null) return;

        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id != 2600 && menuBeans.get(i).id > 0) {
                menusRv.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    /**
     * Hiding also clears the face rectangles, so none are drawn when the view is shown again.
     */
    private void setFaceViewVisible(boolean visible) {
        activity.getFaceSelectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceSelectView().setFace(true);
        if (!visible) {
            activity.getFaceSelectView().setRects(null);
        }
    }

    /**
     * Used when menu 1900 is tapped. If the current segment has adjustments beyond its one-key
     * setting, it offers to return to one-key and returns true, which makes the menu listener
     * refuse the tap. Otherwise it returns false and the tap is accepted.
     */
    private boolean checkOneKeyAdjusted() {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return false;
        }

        boolean adjusted = ((StereoEditInfo) currentSegment.editInfo).isAdjustedOneKey();
        if (adjusted) {
            // On confirm, the one-key values are restored and menu 1900 is selected through the
            // adapter, then an undo step is pushed.
            showRestoreDialog(v -> {
                currentSegment.editInfo.recoverToOneKey();
                selectedMenu = menuAdapter.selectMenuById(1900);
                updateAdjustBar();
                pushStepSnapshot();
                refreshUndoState();
            });
        }
        return adjusted;
    }

    /**
     * Puts the activity's stored step for this panel's edit type at the bottom of the stack, so
     * the first undo while the panel is open returns to the state it opened with.
     */
    private void pushStoredStep() {
        SegmentStep<StereoEditInfo> uiData = (SegmentStep<StereoEditInfo>) activity.getEditStep(10);
        stepStacker.push(uiData);
    }

    /**
     * A menu requested by the feature intent wins; otherwise the first regular menu is used. An
     * already selected menu is kept.
     */
    private void selectDefaultMenu() {
        if (selectedMenu != null) return;

        if (!tryOpenMenuFromIntent()) {
            selectFirstMenu();
        }
    }

    /**
     * Sets the selected face to the one in the snapshot, or to face 0 for a null step. When the
     * panel is hidden, only the shared index changes; when it is showing, segment visibility, face
     * rectangles and a tip are updated too.
     */
    private void switchFace(SegmentStep<StereoEditInfo> step) {
        int targetFace = step != null ? step.person : 0;
        if (targetFace == EditStatus.selectedFace) return;

        if (!isShowing()) {
            EditStatus.selectedFace = targetFace;
            return;
        }

        activity.stopVideo();
        activity.prepareFaceSelect();
        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        setFaceSegmentsVisible(targetFace, true);
        EditStatus.selectedFace = targetFace;
        multiFaceView.setSelected(true);
        updateFaceRects(videoEditor.getCurrentTime());
        // The tip shows a 1-based face number: face index 0 appears as 1.
        String toastStr = String.format(getString(R.string.switch_face), targetFace + 1);
        activity.showTip(true, toastStr);
        currentSegment = null;
        // The face rectangles stay highlighted briefly and are then deselected by the delayed
        // task.
        scheduleFaceDeselect();
    }

    private boolean acceptTime(long time) {
        return true;
    }

    /**
     * Only refreshes the pro state; checkRedo is passed as false here, while onShow passes true.
     */
    private void refreshUndoState() {
        updateProAndSave(false);
    }

    /**
     * Opens the menu whose id is stored under "stereoMenuId" in the intent's panel map. It returns
     * false when there is no intent or map, when the media comes from a last edit, when the value
     * is not an Integer or is negative, or when no menu has that id.
     */
    private boolean tryOpenMenuFromIntent() {
        if (activity.editMedia.featureIntent == null || activity.editMedia.featureIntent.panelMap == null
                || activity.editMedia.fromLastEdit()) {
            return false;
        }

        int targetId = -1;
        Object menuIdObj = activity.editMedia.featureIntent.panelMap.get("stereoMenuId");
        if (menuIdObj instanceof Integer) {
            targetId = (Integer) menuIdObj;
        }

        if (targetId < 0) return false;

        MenuBean targetMenu = null;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == targetId) {
                targetMenu = menuBean;
                break;
            }
        }

        if (targetMenu == null) return false;

        MenuBean finalTargetMenu = targetMenu;
        // The click is posted to the list, so it runs on a later pass of the UI thread's message
        // queue rather than at once.
        menusRv.post(() -> menuAdapter.clickMenu(finalTargetMenu));
        return true;
    }

    /**
     * Recomputes whether a pro-only feature is in use for a non-VIP user, reports it to the
     * activity and redraws every menu so the pro tags match.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateProAndSave(boolean checkRedo) {
        proFeatureActive = hasUsedProMenu() && !VipManager.getInstance().isPro();
        activity.updateProFeature(14, proFeatureActive, checkRedo);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown at most once, guarded by a flag in EditStatus. It stops playback, highlights the
     * selected face among the detected rectangles and shows the face-choice tip.
     */
    private void showMultiFaceTip(float[] faceDatas) {
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();

        activity.stopVideo();
        activity.prepareFaceSelect();
        activity.getFaceSelectView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceSelectView().setRects(FaceRectUtils.toRects(faceDatas));
        showDetectTip(DetectManager.DetectType.FACE, getString(R.string.choose_face_tip));
        multiFaceView.setSelected(true);
    }

    /**
     * Updates the face UI for a video time. The first value of the face data is compared like a
     * count: above 1 shows the multi-face button, exactly 0 shows the no-face tip (unless
     * detection is still running). Rectangles are drawn only while the button is selected.
     */
    private void updateFaceRects(long time) {
        // Delayed UI tasks can arrive after release, so this returns before touching any views.
        if (released) {
            return;
        }
        float[] faceDatas = VideoFaceDetector.getFaceInfo(time);
        // A single detected face does not count here, so with one face the multi-face button is
        // hidden and no rectangles are drawn.
        boolean hasFace = faceDatas != null && faceDatas[0] > 1;
        boolean noFace = faceDatas != null && faceDatas[0] == 0;

        activity.setNoFaceTipVisible(noFace && !activity.isFaceDetecting(), getString(R.string.no_face_tip));
        showFirstEditGuide();

        if (!hasFace) {
            hideView(multiFaceView);
            activity.getFaceSelectView().setRects(null);
        } else {
            onMultiFaceShown();
            multiFaceView.setVisibility(View.VISIBLE);
            if (multiFaceView.isSelected()) {
                activity.getFaceSelectView().setSelectRect(EditStatus.selectedFace);
                activity.getFaceSelectView().setRects(FaceRectUtils.toRects(faceDatas));
            }
            showMultiFaceTip(faceDatas);
        }
    }

    /**
     * Makes sure there is an edit target: it selects the segment at the playhead if there is one,
     * otherwise it tries to add one. It returns whether a segment exists afterwards.
     */
    private boolean ensureSegmentSelected() {
        if (currentSegment == null) {
            if (selectSegmentAt(getPlayTime())) {
                refreshAll();
                activity.stopVideo();
            } else {
                tryAddEdit();
            }
        }
        return currentSegment != null;
    }

    /**
     * Selects the selected face's segment that contains the given time and moves the highlight in
     * the segment view. It returns true only when the selection changes; a time outside every
     * segment leaves currentSegment unchanged.
     */
    private boolean selectSegmentAt(long playTime) {
        EditSegment<StereoEditInfo> hitSegment = SegmentPool.getInstance()
                .findContainTimeStereoSegment(playTime, EditStatus.selectedFace);
        if (hitSegment != null && hitSegment != currentSegment) {
            if (currentSegment != null) {
                activity.getSegmentView().selectSegment(currentSegment.id, false);
            }
            activity.getSegmentView().selectSegment(hitSegment.id, true);
            currentSegment = hitSegment;
            return true;
        }
        return false;
    }

    /**
     * Highlights the record the current segment was set from, or none when there is no segment or
     * no record.
     */
    private void refreshRecord() {
        StereoEditInfo editInfo = currentSegment != null ? currentSegment.editInfo : null;
        selectRecord(editInfo != null ? editInfo.record : null);
    }

    private boolean selectSegmentAndStop(long playTime) {
        boolean changed = selectSegmentAt(playTime);
        if (changed) {
            activity.stopVideo();
        }
        return changed;
    }

    /**
     * Hides the slider when no menu is selected and keeps it invisible while the records list is
     * showing. Otherwise it shows the current segment's value for the selected menu, or 0 with no
     * segment.
     */
    private void updateAdjustBar() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(recordsRv.isShown() ? View.INVISIBLE : View.VISIBLE);

        if (currentSegment == null) {
            adjustSb.setProgress(0, false);
            return;
        }

        float progress = getIntensityForSelectedMenu(currentSegment);
        // Converts back to slider units with truncation, e.g. intensity 0.356 with max 100 gives
        // progress 35.
        int progressInt = (int) (progress * adjustSb.getMax());
        adjustSb.setProgress(progressInt);
    }

    /**
     * During playback or seeking, falls back to face 0 when the selected face index is beyond the
     * number of faces in the frame. Frames without face data, or with a first value of 0, leave
     * the selection unchanged; so does a locked or hidden panel.
     */
    private void switchToFirstFaceIfNeeded(long playTime) {
        if (isLocked() || !isShowing()) return;

        float[] faceDatas = VideoFaceDetector.getFaceInfo(playTime);
        boolean hasFace = faceDatas != null && faceDatas[0] > 0;
        // the selected face no longer exists in this frame
        boolean needSwitch = hasFace && (EditStatus.selectedFace + 1 > faceDatas[0]);
        if (!needSwitch) return;

        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        EditStatus.selectedFace = 0;
        setFaceSegmentsVisible(EditStatus.selectedFace, true);
        multiFaceView.setSelected(true);
        updateFaceRects(videoEditor.getCurrentTime());
        String toastStr = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(true, toastStr);
        currentSegment = null;
        scheduleFaceDeselect();
    }

    /**
     * Copies a snapshot segment's intensities, record and times onto the pool segment with the
     * same id. The caller must make sure that id exists in the pool, because the lookup result is
     * used without a null check.
     */
    private void updateStoredSegment(EditSegment<StereoEditInfo> segment) {
        EditSegment<StereoEditInfo> target = SegmentPool.getInstance().findStereoSegment(segment.id);
        target.editInfo.updateIntensity(segment.editInfo);
        target.editInfo.record = segment.editInfo.record;
        target.startTime = segment.startTime;
        target.endTime = segment.endTime;
        activity.getSegmentView().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    /**
     * Shows the first-edit guide at the first face rectangle of the current frame, once, and only
     * when the activity asks for it and a face rectangle exists.
     */
    private void showFirstEditGuide() {
        if (!activity.needEditGuide || firstGuideShown || videoEditor == null) {
            return;
        }

        float[] faceDatas = VideoFaceDetector.getFaceInfo(videoEditor.getCurrentTime());
        RectF[] rects = FaceRectUtils.toRects(faceDatas);
        if (rects == null) return;

        firstGuideShown = true;
        showGuideAt(rects[0]);
    }

    /**
     * The usual UI refresh after the current segment changes: slider, save-record button and
     * highlighted record.
     */
    private void refreshAll() {
        updateAdjustBar();
        updateSaveEnabled();
        refreshRecord();
    }

    /**
     * Passing true always turns the effect on (used while the panel is open); passing false turns
     * it on only if at least one stereo segment is adjusted.
     */
    private void updateAdjustedFlag(boolean manual) {
        if (manual) {
            videoEditor.getStereoFilter().setShowEffect(true);
            return;
        }
        boolean adjusted = false;
        for (EditSegment<StereoEditInfo> segment : SegmentPool.getInstance().getStereoSegmentList()) {
            if (segment.editInfo != null && segment.editInfo.isAdjusted()) {
                adjusted = true;
                break;
            }
        }
        videoEditor.getStereoFilter().setShowEffect(adjusted);
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Unlinks the record from the current segment once its values no longer match that record, so
     * edited values are not shown as the saved record.
     */
    private void clearInvalidRecord() {
        if (currentSegment == null) return;

        StereoEditInfo editInfo = currentSegment.editInfo;
        if (editInfo == null || editInfo.record == null) return;

        if (!recordMatches(editInfo.record, editInfo)) {
            editInfo.record = null;
            selectRecord(null);
        }
    }

    /**
     * Copies all seven intensities from the record into the current segment and keeps a reference
     * to the record, so refreshRecord can highlight it later.
     */
    private void applyRecordToSegment(StereoEditRecord record) {
        if (currentSegment == null) return;

        currentSegment.editInfo.record = record;
        currentSegment.editInfo.oneKeyIntensity = record.oneKeyIntensity;
        currentSegment.editInfo.browIntensity = record.browIntensity;
        currentSegment.editInfo.cheekIntensity = record.cheekIntensity;
        currentSegment.editInfo.foreheadIntensity = record.foreheadIntensity;
        currentSegment.editInfo.jawIntensity = record.jawIntensity;
        currentSegment.editInfo.mouthIntensity = record.mouthIntensity;
        currentSegment.editInfo.noseIntensity = record.noseIntensity;
        requestRender(true);
    }

    /**
     * After 500 ms the multi-face button is clicked, but only if the panel is still showing, not
     * destroyed, and no newer click has changed the counter. Because a click increments the
     * counter too, a tap on the button in the meantime cancels this delayed click.
     */
    private void scheduleFaceClick() {
        final int clickId = ++multiFaceClickCount;
        ThreadUtils.runOnUIDelay(() -> {
            if (!(isShowing() && !isDestroyed() && clickId == multiFaceClickCount)) {
                return;
            }

            multiFaceView.callOnClick();
        }, 500);
    }

    /**
     * After 500 ms, turns off face selection and clears the rectangles, unless a newer deselect
     * was scheduled or the panel is hidden or destroyed.
     */
    private void scheduleFaceDeselect() {
        final int deselectId = ++faceDeselectCount;
        ThreadUtils.runOnUIDelay(() -> {
            if (!(isShowing() && !isDestroyed() && deselectId == faceDeselectCount)) {
                return;
            }
            multiFaceView.setSelected(false);
            activity.getFaceSelectView().setRects(null);
        }, 500);
    }

    /**
     * Removes the segment from the pool and the view; if it was the current segment, the selection
     * is cleared so later edits do not target a deleted segment.
     */
    private void deleteSegmentById(int segmentId) {
        SegmentPool.getInstance().deleteStereoSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentView().deleteSegment(segmentId);
    }

    private boolean isReadyForPlay() {
        return true;
    }

    /**
     * Reports done events: each feature at most once over all segments, a per-face segment-count
     * bucket, and whether saved records were applied. Segments with a targetIndex at or beyond
     * MAX_FACE_COUNT are left out of the counts.
     */
    private void reportDoneEvents() {
        EventReporter.report("touchup_done", "2.1.0");
        List<EditSegment<StereoEditInfo>> segments = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> validEdits = new ArrayList<>();
        for (EditSegment<StereoEditInfo> segment : segments) {
            validEdits.add(segment.editInfo);
        }

        if (validEdits.isEmpty()) return;

        List<Integer> recordedMenus = new ArrayList<>(8);
        int[] personAdjustCount = new int[EditConstants.MAX_FACE_COUNT];
        boolean hasUsedApplyRecord = false;

        for (StereoEditInfo editInfo : validEdits) {
            if (editInfo.targetIndex >= personAdjustCount.length) {
                continue;
            }

            // Counts segments per face; each face's total is later put into one bucket.
            personAdjustCount[editInfo.targetIndex]++;

            // Only the last feature first seen in this segment is kept, so in model mode a segment
            // adds at most one model event.
            String modelEventId = null;
            if (!recordedMenus.contains(1900) && editInfo.oneKeyIntensity > 0) {
                String eventId = String.format("touchup_%s_done", "auto");
                EventReporter.report(eventId, "2.3.0");
                recordedMenus.add(1900);
                modelEventId = String.format("touchup_model_%s_done", "auto");
            }

            if (!recordedMenus.contains(1901) && editInfo.browIntensity > 0) {
                recordedMenus.add(1901);
                String eventId = String.format("touchup_%s_done", "brow");
                EventReporter.report(eventId, "2.3.0");
                modelEventId = String.format("touchup_model_%s_done", "brow");
            }

            if (!recordedMenus.contains(1902) && editInfo.noseIntensity > 0) {
                recordedMenus.add(1902);
                String eventId = String.format("touchup_%s_done", "nose");
                EventReporter.report(eventId, "2.3.0");
                modelEventId = String.format("touchup_model_%s_done", "nose");
            }

            if (!recordedMenus.contains(1903) && editInfo.mouthIntensity > 0) {
                recordedMenus.add(1903);
                String eventId = String.format("touchup_%s_done", "lips");
                EventReporter.report(eventId, "2.3.0");
                modelEventId = String.format("touchup_model_%s_done", "lips");
            }

            if (!recordedMenus.contains(1904) && editInfo.foreheadIntensity > 0) {
                recordedMenus.add(1904);
                String eventId = String.format("touchup_%s_done", "forehead");
                EventReporter.report(eventId, "2.3.0");
                modelEventId = String.format("touchup_model_%s_done", "forehead");
            }

            if (!recordedMenus.contains(1905) && editInfo.cheekIntensity > 0) {
                recordedMenus.add(1905);
                String eventId = String.format("touchup_%s_done", "cheek");
                EventReporter.report(eventId, "2.3.0");
                modelEventId = String.format("touchup_model_%s_done", "cheek");
            }

            if (!recordedMenus.contains(1906) && editInfo.jawIntensity > 0) {
                recordedMenus.add(1906);
                String eventId = String.format("touchup_%s_done", "jaw");
                EventReporter.report(eventId, "2.3.0");
                modelEventId = String.format("touchup_model_%s_done", "jaw");
            }

            if (activity.modelMode && modelEventId != null) {
                EventReporter.report(modelEventId, "2.1.0");
            }

            hasUsedApplyRecord |= (editInfo.record != null);
        }

        for (int adjustCount : personAdjustCount) {
            if (adjustCount != 0) {
                // Buckets are checked from the top down, e.g. 5 segments for one face fail every
                // test down to > 3 and report touchup_effect_6, while 25 report touchup_effect_30.
                if (adjustCount > 30) {
                    EventReporter.report("touchup_effect_30max", "1.4.0");
                } else if (adjustCount > 20) {
                    EventReporter.report("touchup_effect_30", "1.4.0");
                } else if (adjustCount > 12) {
                    EventReporter.report("touchup_effect_20", "1.4.0");
                } else if (adjustCount > 9) {
                    EventReporter.report("touchup_effect_12", "1.4.0");
                } else if (adjustCount > 6) {
                    EventReporter.report("touchup_effect_9", "1.4.0");
                } else if (adjustCount > 3) {
                    EventReporter.report("touchup_effect_6", "1.4.0");
                } else if (adjustCount > 0) {
                    EventReporter.report("touchup_effect_3", "1.4.0");
                }
            }
        }

        if (!recordedMenus.isEmpty()) {
            EventReporter.report("touchup_donewithedit", "2.1.0");
        }

        if (hasUsedApplyRecord) {
            EventReporter.report("touchup_myedit_apply_done", "3.5.0");
            if (fromRecordGuide) {
                EventReporter.report("touchup_myedit_guide_apply_done", "3.5.0");
            }
        }
    }

    /**
     * Maps the selected menu to its intensity field in the segment; other ids, including the
     * records toggle, give 0. It requires selectedMenu to be non-null.
     */
    private float getIntensityForSelectedMenu(EditSegment<StereoEditInfo> segment) {
        switch (selectedMenu.id) {
            case 1900:
                return segment.editInfo.oneKeyIntensity;
            case 1901:
                return segment.editInfo.browIntensity;
            case 1902:
                return segment.editInfo.noseIntensity;
            case 1903:
                return segment.editInfo.mouthIntensity;
            case 1904:
                return segment.editInfo.foreheadIntensity;
            case 1905:
                return segment.editInfo.cheekIntensity;
            case 1906:
                return segment.editInfo.jawIntensity;
            default:
                return 0.0f;
        }
    }

    /**
     * Builds the horizontal menu strip with pro tags and edit dots enabled, and routes selection
     * through menuClickListener.
     */
    private void initMenuRecycler() {
        menuBeans = new ArrayList<>(9);
        MenuDataCache.addStereoMenus(menuBeans);
        boolean savedStereoEditRecord = EditStatus.savedStereoEditRecord;

        menuAdapter = new MenuAdapter6();
        menuAdapter.setShowProTag(true);
        menuAdapter.setShowEditDot(true);
        menuAdapter.setItemWidth(-2);
        menuAdapter.setMenuSelectListener(menuClickListener);
        menuAdapter.setData(menuBeans);

        // SmoothLinearLayoutManager is required here, because setMenuCanScroll casts the layout
        // manager to this type.
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        // Change animations are turned off above, so the notifyItemChanged calls for edit dots
        // redraw items without RecyclerView's cross-fade.
        menusRv.setAdapter(menuAdapter);
    }

    /**
     * Exact float comparison of all seven intensities; any slider change, however small, makes the
     * record no longer match.
     */
    private boolean recordMatches(StereoEditRecord record, StereoEditInfo editInfo) {
        return editInfo.browIntensity == record.browIntensity
                && editInfo.cheekIntensity == record.cheekIntensity
                && editInfo.foreheadIntensity == record.foreheadIntensity
                && editInfo.jawIntensity == record.jawIntensity
                && editInfo.mouthIntensity == record.mouthIntensity
                && editInfo.noseIntensity == record.noseIntensity
                && editInfo.oneKeyIntensity == record.oneKeyIntensity;
    }

    /**
     * After a seek finishes, updates face rectangles and segment selection on the UI thread; the
     * UI refresh runs only if the selected segment actually changed.
     */
    @Override
    public void onSeekEnd(long playTime) {
        if (isDestroyed() || !isShowing()) {
            return;
        }

        ThreadUtils.runOnUI(() -> {
            updateFaceRects(playTime);

            if (selectSegmentAt(getPlayTime())) {
                refreshAll();
            }
        });
    }

    /**
     * Face rectangles are refreshed only while paused; during playback onPlayProgress handles face
     * updates.
     */
    @Override
    public void onTimeUpdate(long time, int mode) {
        if (!isShowing() || videoEditor == null || videoEditor.isPlaying()) {
            return;
        }
        updateFaceRects(videoEditor.getCurrentTime());
        super.onTimeUpdate(time, mode);
    }

    /**
     * Leaves the panel: hides the panel title, the face overlay and this face's segment bars, and
     * clears the selection. The effect stays visible only if some segment is still adjusted.
     */
    @Override
    protected void onHide() {
        super.onHide();
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        setFaceViewVisible(false);
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        currentSegment = null;
        updateAdjustedFlag(false);
    }

    /**
     * The slider listener and the shared multi-face button are set up before the menus and the
     * records list, and events from the base panel are prefixed with "touchup".
     */
    @Override
    protected void onInitViews() {
        adjustSb.setSeekBarListener(seekBarListener);
        multiFaceView = activity.multiFaceIv;
        initMenuRecycler();
        initRecordsView(recordsRv, recordsEmptyTv);
        setEventPrefix("touchup");
    }

    /**
     * On confirm, deletes the current segment and pushes the result as an undo step; a confirm
     * with no current segment does nothing.
     */
    @Override
    protected void onClearConfirm(boolean confirm) {
        if (!confirm) {
            EventReporter.report("touchup_clear_no", "2.3.0");
            return;
        }

        if (currentSegment == null) return;

        deleteSegmentById(currentSegment.id);
        refreshAll();
        pushStepSnapshot();
        requestRender();
        refreshUndoState();
        EventReporter.report("touchup_clear_yes", "2.3.0");
    }

    /**
     * Discards the panel's changes by rebuilding the pool from the activity's stored step, then
     * empties the local stack.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        restoreSegmentsFromStep((SegmentStep<StereoEditInfo>) activity.getEditStep(10));
        stepStacker.clear();
        refreshUndoState();
        EventReporter.report("touchup_back", "2.3.0");
    }

    /**
     * Commits the newest snapshot to the activity before the done events read the final segment
     * list.
     */
    @Override
    public void onDone() {
        super.onDone();
        clearStackAndRestore();
        refreshUndoState();
        reportDoneEvents();
    }

    /**
     * Called when the VIP state changes; before initialization there are no views or menus to
     * update.
     */
    @Override
    public void onProStateChanged() {
        if (!isInitialized()) return;
        refreshUndoState();
    }

    /**
     * Closes the records list once its last record is deleted.
     */
    @Override
    protected void onRecordDeleted(StereoEditRecord record1) {
        if (getRecordCount() == 0) {
            closeRecords();
        }
    }

    /**
     * Steps of other edit types are ignored. While hidden, the panel restores from the activity's
     * step; while showing, it moves forward on its own stack.
     */
    @Override
    public void onRedo(EditStep latestRecord) {
        if (latestRecord != null && latestRecord.editType != 10) {
            return;
        }

        if (!isShowing()) {
            restoreSegmentsFromStep((SegmentStep<StereoEditInfo>) latestRecord);
            refreshUndoState();
            return;
        }

        restoreSegmentsFromStep(stepStacker.next());
        long playTime = getPlayTime();
        acceptTime(playTime);
        // After restoring, the segment under the playhead becomes current again, and playback
        // stops only if the selection changed.
        selectSegmentAndStop(playTime);
        updateUndoRedo();
        refreshUndoState();
        refreshAll();
        refreshMenuEditFlags();
    }

    /**
     * The restore-dialog path clears the current segment's edits instead of applying the record.
     */
    @Override
    protected void onRecordClick(StereoEditRecord record, boolean restoreDialog) {
        if (restoreDialog) {
            resetCurrentSegment();
        } else {
            applyRecord(record);
        }
    }

    /**
     * Rebuilds the pool from the given step, or removes every stereo segment when it is null.
     */
    @Override
    public void onStepReset(EditStep latestRecord) {
        restoreSegmentsFromStep((SegmentStep<StereoEditInfo>) latestRecord);
        refreshUndoState();
    }

    /**
     * Reports save analytics. Each feature found with an intensity above zero in any segment is
     * reported once through the set, and only the first of them in the order auto, brow, nose,
     * lips, forehead, cheek, jaw goes to EditAnalytics.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) return;

        List<EditSegment<StereoEditInfo>> segments = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> editInfos = new ArrayList<>();
        for (EditSegment<StereoEditInfo> segment : segments) {
            editInfos.add(segment.editInfo);
        }

        // With no stereo segments at all, nothing is reported, not even the generic stereo save.
        if (editInfos.isEmpty()) return;

        EditAnalytics.onStereoSave();

        Set<String> eventIds = new ArraySet<>();
        boolean hasOneKey = false;
        boolean hasBrow = false;
        boolean hasNose = false;
        boolean hasMouth = false;
        boolean hasForehead = false;
        boolean hasCheek = false;
        boolean hasJaw = false;
        boolean hasUsedMyEdit = false;

        for (StereoEditInfo editInfo : editInfos) {
            if (editInfo.oneKeyIntensity > 0) {
                eventIds.add("auto");
                hasOneKey = true;
            }
            if (editInfo.browIntensity > 0) {
                eventIds.add("brow");
                hasBrow = true;
            }
            if (editInfo.noseIntensity > 0) {
                eventIds.add("nose");
                hasNose = true;
            }
            if (editInfo.mouthIntensity > 0) {
                eventIds.add("lips");
                hasMouth = true;
            }
            if (editInfo.foreheadIntensity > 0) {
                eventIds.add("forehead");
                hasForehead = true;
            }
            if (editInfo.cheekIntensity > 0) {
                eventIds.add("cheek");
                hasCheek = true;
            }
            if (editInfo.jawIntensity > 0) {
                eventIds.add("jaw");
                hasJaw = true;
            }
            hasUsedMyEdit |= (editInfo.record != null);
        }

        if (hasOneKey) {
            EditAnalytics.onStereoAutoSave();
        } else if (hasBrow) {
            EditAnalytics.onStereoBrowSave();
        } else if (hasNose) {
            EditAnalytics.onStereoNoseSave();
        } else if (hasMouth) {
            EditAnalytics.onStereoLipsSave();
        } else if (hasForehead) {
            EditAnalytics.onStereoForeheadSave();
        } else if (hasCheek) {
            EditAnalytics.onStereoCheekSave();
        } else if (hasJaw) {
            EditAnalytics.onStereoJawSave();
        }

        for (String eventId : eventIds) {
            EventReporter.report(eventId, "2.3.0");
        }

        // The generic save-with-feature events run only when at least one feature is non-zero, not
        // merely when segments exist.
        if (eventIds.size() > 0) {
            EventReporter.report("savewith_touchup", "2.3.0");
            reportFeatureSaved(14);
        }

        if (hasUsedMyEdit) {
            EventReporter.report("touchup_myedit_apply_save", "3.5.0");
            if (fromRecordGuide) {
                EventReporter.report("touchup_myedit_guide_apply_save", "3.5.0");
            }
        }
    }

    /**
     * Order matters: the face view is set up before selectSegmentAt and refreshAll, and the stored
     * step is pushed before updateUndoRedo so the stack has its base entry. The listeners for the
     * multi-face button and the face view are installed again on every show.
     */
    @Override
    protected void onShow() {
        super.onShow();
        showFirstEditGuide();
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.Touch_Up));
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.VISIBLE);
        setFaceViewVisible(true);
        setupMultiFaceClick();
        setupFaceSelectListener();
        updateFaceRects(videoEditor.getCurrentTime());
        setFaceSegmentsVisible(EditStatus.selectedFace, true);
        selectSegmentAt(getPlayTime());
        refreshAll();
        refreshMenuEditFlags();
        pushStoredStep();
        updateUndoRedo();
        updateProAndSave(true);
        // Forces the effect on while the panel is open, even if no segment is adjusted yet.
        updateAdjustedFlag(true);
        selectDefaultMenu();
        EventReporter.report("touchup_enter", "2.3.0");
    }

    @Override
    protected void deleteRecord(StereoEditRecord record) {
        BeautyRecordStore.deleteStereoRecord(record);
    }

    /**
     * Re-selects the segment at the chosen time; acceptTime returns true, so the UI is refreshed
     * on every selection while the panel is showing.
     */
    @Override
    public void onTimeSelected(long seekTime) {
        if (!isShowing() || isDestroyed()) return;

        boolean tryChange = acceptTime(seekTime);
        boolean selectionChanged = selectSegmentAt(seekTime);
        if (tryChange || selectionChanged) {
            refreshAll();
        }
    }

    /**
     * While hidden, the panel restores only when the old step is of this type and the new step is
     * of this type or null; a null new step removes every stereo segment. The non-short-circuit &
     * still evaluates both checks.
     */
    @Override
    public void onUndo(EditStep oldRecord, EditStep newRecord) {
        if (!isShowing()) {
            if ((oldRecord != null && oldRecord.editType == 10)
                    & (newRecord == null || newRecord.editType == 10)) {
                restoreSegmentsFromStep((SegmentStep<StereoEditInfo>) newRecord);
                refreshUndoState();
            }
            return;
        }

        // While showing, the panel steps back on its own stack, which includes face-switch
        // snapshots as well as value changes.
        restoreSegmentsFromStep(stepStacker.prev());
        long playTime = getPlayTime();
        acceptTime(playTime);
        selectSegmentAndStop(playTime);
        updateUndoRedo();
        refreshUndoState();
        refreshAll();
        refreshMenuEditFlags();
    }

    /**
     * Edit type for this panel's undo steps; snapshots, getEditStep and the undo/redo type checks
     * all use the same value.
     */
    @Override
    protected int getEditType() {
        return 10;
    }

    /**
     * The save-record button is enabled only when the current segment has non-zero adjustments.
     */
    protected void updateSaveEnabled() {
        if (saveRecordBtn != null) {
            boolean enabled = currentSegment != null && currentSegment.editInfo.isAdjusted();
            saveRecordBtn.setEnabled(enabled);
        }
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.TOUCH_UP;
    }

    @Override
    protected int getViewStubId() {
        return R.id.stub_stereo_panel;
    }

    @Override
    protected void saveRecords() {
        BeautyRecordStore.saveStereoRecords();
    }

    @Override
    protected int getRecordCount() {
        return BeautyRecordStore.getStereoRecordCount();
    }

    @Override
    public boolean isUsedPro() {
        return proFeatureActive;
    }

    @Override
    public void onVideoStop() {
        super.onVideoStop();
        EventReporter.report("touchup_stop", "2.3.0");
    }

    @Override
    public void onVideoPlay() {
        super.onVideoPlay();
        EventReporter.report("touchup_play", "2.3.0");
    }

    @Override
    protected List<StereoEditRecord> getRecords() {
        return BeautyRecordStore.getStereoRecords();
    }

    /**
     * Press-and-hold comparison: a finger down hides the stereo effect and lifting shows it again;
     * other actions, such as cancel, leave it unchanged.
     */
    @Override
    public void onCompareTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getStereoFilter().setShowEffect(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getStereoFilter().setShowEffect(true);
        }
    }

    @Override
    protected void markLastRecordShown() {
        EditStatus.setStereoShowedUseLastRecord(2);
    }

    /**
     * While records are being chosen, menus cannot be selected, and the strip is scrolled to its
     * start and locked; closing restores the previously selected menu.
     */
    @Override
    protected void onRecordsShow(boolean showChoose) {
        adjustSb.setVisibility(showChoose ? View.INVISIBLE : View.VISIBLE);
        if (showChoose) {
            menuAdapter.setSelectable(false);
            menusRv.scrollToPosition(0);
            setMenuCanScroll(false);
        } else {
            menuAdapter.setSelectedMenu(selectedMenu);
            menuAdapter.setSelectable(true);
            setMenuCanScroll(true);
        }
    }

    /**
     * Skipped while ClickThrottle reports busy. The posted task checks the panel state again
     * because it may change before the task runs on the UI thread.
     */
    @Override
    public void onPlayProgress(long playTime, long seekToTime, long newTime, long targetTime) {
        if (ClickThrottle.isBusy() || !isShowing() || isDestroyed()) {
            return;
        }

        ThreadUtils.runOnUI(() -> {
            if (isDestroyed() || !isShowing()) {
                return;
            }
            updateFaceRects(playTime);
            switchToFirstFaceIfNeeded(playTime);
        });
    }

    @Override
    public void onSeek(long oldTime, long newTime, long oldTargetTime, long newTargetTime, long seekToTime, boolean accurate) {
        if (ClickThrottle.isBusy() || !isShowing() || isDestroyed()) {
            return;
        }

        ThreadUtils.runOnUI(() -> {
            updateFaceRects(newTime);
            switchToFirstFaceIfNeeded(newTime);
            // When no segment of the selected face covers the new time, only the slider is
            // refreshed; the selection itself is left to onSeekEnd.
            if (SegmentPool.getInstance().findContainTimeStereoSegment(newTime, EditStatus.selectedFace) == null) {
                updateAdjustBar();
            }
        });
    }

    @Override
    public void onPlayComplete() {
        if (!isShowing() || isDestroyed()) {
            return;
        }

        // Posts isReadyForPlay to the UI thread; its result is not used here.
        ThreadUtils.runOnUI(() -> isReadyForPlay());
    }
}
