/*
 * Runs the face-sculpting touch-up panel of the video editor, where each detected face gets its
 * own time segments with seven intensity values. The panel picks the segment at the playhead for
 * the selected face. Menu and seek-bar input write into that segment's StereoEditInfo, and each
 * finished change is pushed as a deep-copied SegmentStep onto a panel-local undo stack. Undo,
 * redo, reset and exit rebuild the shared SegmentPool and the progress-bar segments from a step.
 * EditStatus.selectedFace is shared global state that every segment lookup, highlight and step
 * snapshot is keyed on.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.record.StereoEditRecord;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.StereoEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.menu.config.MenuConfigs;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.util.FaceRectUtils;
import app.util.ThreadUtils;
import app.util.TapGuard;
import app.beauty.body.base.RecordPanel;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.StereoRecordsBinding;
import app.detect.cache.DetectUtils;
import app.dialog.InteractDialog;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Saved edit records are StereoEditRecord snapshots of the seven intensities; the RecordPanel base
 * drives the record list and calls the record hooks overridden below.
 */
@SuppressLint("NonConstantResourceId")
public class StereoFacePanel extends RecordPanel<StereoEditRecord> {

    public StereoRecordsBinding binding;
    public SmartRecyclerView menuRecycler;
    public AdjustBubbleSeekBar intensitySeekBar;
    public SmartRecyclerView faceListView;
    public TextView titleText;
    public TextView hintText;
    public FrameLayout contentFrame;
    public ImageView faceToggle;

    /**
     * Touch-up menu items, with the MY_EDIT entry prepended at index 0 once a record has been
     * saved.
     */
    public List<MenuBean> menuBeans;
    public PencilMenuAdapter menuAdapter;
    /**
     * Menu whose intensity the seek bar shows and edits; stays null until the first selection, and
     * autoSelectMenu relies on that null check.
     */
    public MenuBean selectedMenu;
    /**
     * Segment being edited for the selected face at the playhead. Many paths set it to null to
     * force a fresh lookup, and every edit method returns early while it is null.
     */
    public EditSegment<StereoEditInfo> currentSegment;
    /**
     * Panel-session undo history. onShow seeds it with the activity's current stereo step, each
     * edit pushes a full snapshot, and commitPendingStep or onReset empties it.
     */
    public final StepStacker<SegmentStep<StereoEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Cached result of the last refreshProState: true when some pro menu intensity is in use and
     * the feature is not unlocked; isTouchBlocked returns it.
     */
    public boolean proAvailable;
    /**
     * Token shared by onFaceButtonClick and flashFaceClick; any increment makes an earlier delayed
     * auto-click stale.
     */
    public int faceClickCount;
    /**
     * Token for flashFaceHide; only the most recently scheduled hide may run.
     */
    public int faceHideCount;
    /**
     * Set once loadFaceRects has selected a face range; nothing here resets it, so that selection
     * happens at most once per panel instance.
     */
    public boolean rectsLoaded;

    public StereoFacePanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStepId() {
        return FuncType.STEREO;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Reset goes back to the step the activity already holds, which undoes every change made
        // in this panel session.
        SegmentStep<StereoEditInfo> original = (SegmentStep<StereoEditInfo>) activity.peekStep(FuncType.STEREO);
        restoreSegmentStep(original);
        stepStacker.clear();
        refreshPanel();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Hands the top of the local stack to the activity before the refresh, so the pro state is
        // recomputed against the committed segments.
        commitPendingStep();
        refreshPanel();
    }

    @Override
    public int getStubId() {
        return R.id.stub_stereo_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.TOUCH_UP;
    }


    /**
     * Returns whether the adapter may treat the item as selected. MY_EDIT only toggles the record
     * panel, and the auto item is refused while a restore dialog is shown for a manually changed
     * one-key edit.
     */
    private boolean selectMenuItem(int position, MenuBean bean, boolean smooth) {
        if (bean.id == MenuConst.MENU_MY_EDIT) {
            return toggleMyEdit(bean);
        }
        // The dialog check runs before any scrolling, so a refused selection leaves the list and
        // selectedMenu untouched.
        if (bean.id == MenuConst.MENU_STEREO_AUTO && confirmOneKeyRestore()) {
            return false;
        }
        if (smooth) {
            menuRecycler.smartShow(position);
        } else {
            menuRecycler.scrollToMiddleQuickly(position);
        }
        selectedMenu = bean;
        updateIntensitySeekBar();
        return true;
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener =
            (position, item, smooth) -> selectMenuItem(position, item, smooth);

    /**
     * Returns true when the dialog was shown, and selectMenuItem then refuses the selection. With
     * no segment, no info or no manual one-key change, it returns false and the selection
     * proceeds.
     */
    public final boolean confirmOneKeyRestore() {
        if (currentSegment == null || currentSegment.editInfo == null ||
                !currentSegment.editInfo.isAdjustedOneKey()) {
            return false;
        }
        showRestoreDialog(result -> restoreOneKey(result));
        return true;
    }

    public final AdjustBubbleSeekBar.ProgressListener progressListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Maps the bar position to a 0..1 intensity while dragging. For example, progress
                // 35 on a max of 100 gives 0.35; programmatic changes are ignored.
                setCurrentIntensity(progress * 1f / seekBar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Controls stay disabled for the whole drag and are re-enabled in onStopTrackingTouch.
            activity.setControlsEnabled(false);
            // A drag needs a segment to write into: keep the current one, else take the one under
            // the playhead, else onGlReady tries to create a new segment.
            if (currentSegment != null) {
                activity.pausePlayback();
            } else if (editHost != null && selectSegmentForTime(getCurrentPosition())) {
                refreshAllPanels();
                activity.pausePlayback();
            } else {
                onGlReady();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            if (currentSegment == null) {
                // No segment could be obtained, so the bar snaps back to 0 without the listener
                // firing.
                seekBar.setProgressInternal(0, false);
                return;
            }
            // Writes the final value once more and then records one undo step for the whole drag,
            // not one per move event.
            setCurrentIntensity(seekBar.getProgress() * 1f / seekBar.getMax());
            // A dragged value can drift from the applied saved record, in which case the link to
            // that record is dropped.
            clearUnmatchedRecord();
            pushStereoStep();
            refreshPanel();
            updateResetEnabled();
            refreshMenuEditMarks();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float value) {
            return BubbleTextFormatter.formatProgress(this, seekBar, value);
        }
    };

    @Override
    public void onUpdate() {
        if (isInflated()) {
            refreshPanel();
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // A null step also counts, because stepping back past the first stereo step still has to
        // clear the stereo segments.
        if (step == null || step.editType == FuncType.STEREO) {
            if (isPanelShowing()) {
                // While the panel is open, redo comes from the local stack instead of the step
                // passed in; the lookup by time then restores currentSegment, which the restore
                // may have cleared.
                restoreSegmentStep(stepStacker.next());
                syncSegmentForTime(getCurrentPosition());
                updateUndoRedoState();
                refreshPanel();
                refreshAllPanels();
                refreshMenuEditMarks();
            } else {
                // Panel closed: the activity's step is applied directly, and a null step removes
                // every stereo segment.
                restoreSegmentStep((SegmentStep<StereoEditInfo>) step);
                refreshPanel();
            }
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        restoreSegmentStep((SegmentStep<StereoEditInfo>) step);
        refreshPanel();
    }

    @Override
    public void onStepReplaced(EditStep prevStep, EditStep currentStep) {
        if (isPanelShowing()) {
            // The undo counterpart of onStepChanged: with the panel open, the local stack's
            // previous step is restored.
            restoreSegmentStep(stepStacker.prev());
            syncSegmentForTime(getCurrentPosition());
            updateUndoRedoState();
            refreshPanel();
            refreshAllPanels();
            refreshMenuEditMarks();
        } else {
            // Closed panel: reacts only when a stereo step was replaced by another stereo step or
            // by nothing, so other tools' history leaves the stereo segments alone.
            if ((prevStep != null && prevStep.editType == FuncType.STEREO)
                    && (currentStep == null || currentStep.editType == FuncType.STEREO)) {
                restoreSegmentStep((SegmentStep<StereoEditInfo>) currentStep);
                refreshPanel();
            }
        }
    }

    public final void setupMenuList() {
        menuBeans = new ArrayList<>(9);
        MenuConfigs.addTouchupMenus(menuBeans);
        // The MY_EDIT entry is added before the adapter exists, so prepareSaveRecord's adapter
        // notify is skipped and setData picks the entry up.
        if (EditStatus.savedStereoEditRecord) {
            prepareSaveRecord();
        }

        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setItemWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuAdapter.setListener(menuSelectListener);
        menuAdapter.setData(menuBeans);

        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    public final void updateIntensitySeekBar() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        // The seek bar hides while the record list is on screen, since both share the same space.
        intensitySeekBar.setVisibility(faceListView.isShown() ? View.INVISIBLE : View.VISIBLE);

        // With no segment, the bar shows 0 silently so that no listener writes a value.
        if (currentSegment == null) {
            intensitySeekBar.setProgressInternal(0, false);
            return;
        }
        float intensity = getIntensityOf(currentSegment);
        // Truncates: intensity 0.349 on a max of 100 gives progress 34, not 35.
        int progress = (int) (intensity * intensitySeekBar.getMax());
        intensitySeekBar.setProgress(progress);
    }

    /**
     * Precondition: selectedMenu is non-null; updateIntensitySeekBar checks this before calling.
     * Menu ids outside the seven stereo items, such as MY_EDIT, read as 0.
     */
    public final float getIntensityOf(EditSegment<StereoEditInfo> segment) {
        switch (selectedMenu.id) {
            case MenuConst.MENU_STEREO_AUTO:
                return segment.editInfo.oneKeyIntensity;
            case MenuConst.MENU_STEREO_BROW:
                return segment.editInfo.browIntensity;
            case MenuConst.MENU_STEREO_NOSE:
                return segment.editInfo.noseIntensity;
            case MenuConst.MENU_STEREO_LIPS:
                return segment.editInfo.mouthIntensity;
            case MenuConst.MENU_STEREO_FOREHEAD:
                return segment.editInfo.foreheadIntensity;
            case MenuConst.MENU_STEREO_CHEEK:
                return segment.editInfo.cheekIntensity;
            case MenuConst.MENU_STEREO_JAW:
                return segment.editInfo.jawIntensity;
        }
        return 0;
    }

    public final void setCurrentIntensity(float intensity) {
        if (selectedMenu == null || currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        StereoEditInfo info = currentSegment.editInfo;
        switch (selectedMenu.id) {
            case MenuConst.MENU_STEREO_AUTO:
                // The one-key item writes all intensities through setAllIntensity, but only when
                // the value actually changed; repeated events with the same value do not overwrite
                // per-part edits.
                if (info.oneKeyIntensity != intensity) {
                    info.setAllIntensity(intensity);
                }
                break;
            case MenuConst.MENU_STEREO_BROW:
                info.browIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_NOSE:
                info.noseIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_LIPS:
                info.mouthIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_FOREHEAD:
                info.foreheadIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_CHEEK:
                info.cheekIntensity = intensity;
                break;
            case MenuConst.MENU_STEREO_JAW:
                info.jawIntensity = intensity;
                break;
        }
        // onUpdate only refreshes the panel when it is inflated, so writes made before inflation
        // still land in the segment data.
        onUpdate();
    }

    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        setFaceOverlayVisible(false);
        faceToggle.setSelected(false);
        faceToggle.setVisibility(View.INVISIBLE);
        // Progress-bar highlights for the selected face are cleared before currentSegment is
        // dropped; the next onShow re-highlights that face.
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        currentSegment = null;
        // Passing false keeps the input guard on only if some stereo segment is still adjusted.
        updateBrowAdjustedState(false);
    }

    @Override
    public void onShow() {
        super.onShow();
        loadFaceRects();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.Touch_Up));
        faceToggle.setSelected(false);
        setFaceOverlayVisible(true);
        bindClicks();
        bindRectSelect();
        // Face overlay state uses the decoder position, while segment selection below uses
        // getCurrentPosition.
        long currentTime = editHost.getDecoderPositionUs();
        refreshFaceAtTime(currentTime);
        setFaceSegmentsSelected(EditStatus.selectedFace, true);
        selectSegmentForTime(getCurrentPosition());
        refreshAllPanels();
        refreshMenuEditMarks();
        // Seeds the local undo stack with the activity's current step, so the first undo in this
        // session returns to it.
        pushCurrentStep();
        updateUndoRedoState();
        // Pro state is computed before the menu is chosen, so the adapter's first draw already has
        // the pro marks.
        refreshProState(true);
        updateBrowAdjustedState(true);
        autoSelectMenu();
    }

    public final void autoSelectMenu() {
        // Keeps the previous menu when the panel is shown again.
        if (selectedMenu != null) return;

        if (!applyPresetMenu()) {
            selectFirstMenu();
        }
    }

    /**
     * Returns true only when the feature intent names a stereo menu id present in menuBeans; media
     * reopened from the last edit ignores the intent.
     */
    public final boolean applyPresetMenu() {
        FeatureIntent featureIntent = activity.editMedia.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null || activity.editMedia.fromLastEdit()) {
            return false;
        }
        int resMenuId = -1;
        Object stereoMenuId = activity.editMedia.featureIntent.panelMap.get("stereoMenuId");
        // Non-Integer values and a missing key leave resMenuId at -1, and the method falls through
        // to false.
        if (stereoMenuId instanceof Integer) {
            resMenuId = (int) stereoMenuId;
        }
        if (resMenuId >= 0) {
            MenuBean targetMenu = null;
            for (MenuBean menuBean : menuBeans) {
                if (menuBean.id == resMenuId) {
                    targetMenu = menuBean;
                    break;
                }
            }
            if (targetMenu != null) {
                MenuBean menu = targetMenu;
                // Selection is posted so it runs after the recycler has laid out its items.
                menuRecycler.post(() -> applyMenuBean(menu));
                return true;
            }
        }
        return false;
    }

    private void applyMenuBean(MenuBean menu) {
        menuAdapter.selectItem(menu);
    }

    public final void selectFirstMenu() {
        if (selectedMenu != null) {
            return;
        }
        for (int i = 0; i < menuBeans.size(); i++) {
            // Skips MY_EDIT and non-positive ids, so the first real touch-up item is selected. If
            // none qualifies, nothing is selected and selectedMenu stays null.
            if (menuBeans.get(i).id != MenuConst.MENU_MY_EDIT && menuBeans.get(i).id > 0) {
                menuRecycler.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    public final void bindClicks() {
        faceToggle.setOnClickListener(this::onFaceButtonClick);
    }

    /**
     * Toggles the face picker. Opening it pauses playback and draws the face rectangles; closing
     * it clears them. The counter bump cancels any pending delayed auto-click.
     */
    private void onFaceButtonClick(View v) {
        faceClickCount++;
        if (!faceToggle.isSelected()) {
            faceToggle.setSelected(true);
            activity.pausePlayback();
            activity.refreshEditorView();
            refreshFaceAtTime(editHost.getDecoderPositionUs());
        } else {
            faceToggle.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindRectSelect() {
        activity.getPersonMarkView().setRectSelectListener(this::onFaceRectSelected);
    }

    private void onFaceRectSelected(int rectIndex) {
        // Scheduled on every rect tap, even one on the already-selected face; 500 ms later the
        // face button is clicked once, which closes the picker.
        flashFaceClick();
        // Only a different, valid index switches faces: highlights move to the new face's
        // segments, the old segment is dropped and re-looked-up, and the switch is recorded as an
        // undo step.
        if (rectIndex >= 0 && EditStatus.selectedFace != rectIndex) {
            activity.pausePlayback();
            setFaceSegmentsSelected(EditStatus.selectedFace, false);
            setFaceSegmentsSelected(rectIndex, true);
            EditStatus.selectedFace = rectIndex;
            currentSegment = null;
            activity.getPersonMarkView().setSelectRect(rectIndex);
            selectSegmentForTime(getCurrentPosition());
            refreshAllPanels();
            refreshMenuEditMarks();
            pushStereoStep();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // visible = true hides the seek bar, collapses the menu items and locks scrolling at the
        // first item, leaving the MY_EDIT entry in view; false restores the selection and
        // scrolling.
        intensitySeekBar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        if (visible) {
            menuAdapter.setContentVisible(false);
            menuRecycler.scrollToPosition(0);
            setMenuScrollable(false);
        } else {
            menuAdapter.setSelectedItem(this.selectedMenu);
            menuAdapter.setContentVisible(true);
            setMenuScrollable(true);
        }
    }

    public final void setMenuScrollable(boolean scrollable) {
        // The cast assumes the manager set in setupMenuList; the null check covers a recycler
        // without one.
        SmoothLinearLayoutManager lm = (SmoothLinearLayoutManager) menuRecycler.getLayoutManager();
        if (lm != null) {
            lm.setCanScroll(scrollable);
        }
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        // During playback, face detection overlays are not redrawn per frame; both the refresh and
        // the base progress handling run only while the decoder is paused.
        if (isPanelShowing() && editHost != null && !editHost.isDecoderPlaying()) {
            long currentTime = editHost.getDecoderPositionUs();
            refreshFaceAtTime(currentTime);
            super.onProgress(timeUs, flag);
        }
    }

    @Override
    public void onViewInflated() {
        binding = StereoRecordsBinding.bind(panelView);
        menuRecycler = binding.rvStereoMenus;
        intensitySeekBar = binding.sbStereo;
        faceListView = binding.rvStereoRecords;
        titleText = binding.tvStereoRecordsEmpty;
        hintText = binding.tvRecordsTip;
        contentFrame = binding.flRecordsEmpty;
        intensitySeekBar.setSeekBarListener(progressListener);
        faceToggle = activity.extraIcon3;
        setupMenuList();
        bindViewsAndSetup(faceListView, titleText, hintText, contentFrame);
    }

    @Override
    public void onTimeChanged(long timeUs) {
        // Only a change to a different segment triggers the seek bar, reset and record refresh.
        if (isPanelShowing() && !isActivityGone() && selectSegmentForTime(timeUs)) {
            refreshAllPanels();
        }
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (!isActivityGone() && isPanelShowing()) {
            // Seek callbacks may come off the main thread, so the view work is posted to it.
            ThreadUtils.runOnMain(() -> onTimeSeekUpdate(timeUs));
        }
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        // Frames flagged by TapGuard.skipFrame are dropped before any work is posted.
        if (!TapGuard.skipFrame() && isPanelShowing() && !isActivityGone()) {
            ThreadUtils.runOnMain(() -> onPlaybackSeek(timeUs));
        }
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs,
            long startUs, long endUs, boolean backward) {
        if (TapGuard.skipFrame() || !isPanelShowing() || isActivityGone()) {
            return;
        }
        ThreadUtils.runOnMain(() -> onSegmentTimeChanged(currentUs));
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.stereoRecordCount();
    }

    @Override
    public List<StereoEditRecord> loadRecords() {
        return EditRecordStore.getStereoRecords();
    }

    @Override
    public void onRecordsChanged() {
        EditRecordStore.flushStereoRecords();
    }

    @Override
    public void refreshRecordList() {
        menuRecycler.scrollToPosition(0);
        // Posted so the first child exists after the scroll; that child receives the saved-record
        // tip.
        menuRecycler.post(this::scrollFirstChildIntoView);
    }

    private void scrollFirstChildIntoView() {
        // Guards against the panel being torn down between posting and running.
        if (isUnavailable()) {
            return;
        }
        View firstChild = menuRecycler.getChildAt(0);
        showSavedTip(firstChild);
    }

    @Override
    public void onRecordSelected(StereoEditRecord record, boolean selected) {
        // selected = true clears all intensities, and false applies the record. The flag is used
        // as given by the base record panel.
        if (selected) {
            clearIntensities();
        } else {
            applyRecordWithPrompt(record);
        }
    }

    public final void applyRecordWithPrompt(StereoEditRecord record) {
        // May create a segment through onGlReady; if none can be obtained, the record is not
        // applied.
        if (!ensureSegmentSelected()) return;

        Runnable applyAction = () -> applyRecordToSegment(record);

        StereoEditInfo info = currentSegment.editInfo;
        // A confirmation is needed only for manual edits not linked to a record whose values also
        // differ from the chosen record; re-applying identical values skips the dialog.
        boolean hasStaleManualEdit = info.record == null
                && info.isAdjusted()
                && !recordMatchesInfo(record, info);

        if (hasStaleManualEdit) {
            // The dialog result value is ignored; the callback only runs when the dialog confirms.
            confirmUseEdit(result -> applyAction.run());
        } else {
            applyAction.run();
        }
    }

    /**
     * Same three-way fallback as a seek-bar drag start. Returns whether a segment is now
     * available.
     */
    public final boolean ensureSegmentSelected() {
        if (currentSegment == null) {
            if (selectSegmentForTime(getCurrentPosition())) {
                refreshAllPanels();
                activity.pausePlayback();
            } else {
                onGlReady();
            }
        }
        return currentSegment != null;
    }

    public final void clearIntensities() {
        // Zeroes all seven intensities and unlinks the record, then records the cleared state as
        // an undo step.
        if (currentSegment == null) return;
        StereoEditInfo info = currentSegment.editInfo;
        info.record = null;
        info.oneKeyIntensity = 0;
        info.browIntensity = 0;
        info.cheekIntensity = 0;
        info.foreheadIntensity = 0;
        info.jawIntensity = 0;
        info.mouthIntensity = 0;
        info.noseIntensity = 0;
        notifyRecordSelected(null);
        updateResetEnabled();
        updateIntensitySeekBar();
        refreshPanel();
        pushStereoStep();
    }

    /**
     * Order matters: values are copied into the segment before the record list, seek bar and pro
     * state read them, and the undo step is pushed last so it captures the applied values.
     */
    private void applyRecordToSegment(StereoEditRecord record) {
        applyRecordToCurrent(record);
        notifyRecordSelected(record);
        updateResetEnabled();
        updateIntensitySeekBar();
        refreshPanel();
        pushStereoStep();
        refreshMenuEditMarks();
    }

    public void updateResetEnabled() {
        if (myEditEntry != null) {
            // The MY_EDIT entry is enabled only while the current segment has some adjustment.
            boolean enabled = currentSegment != null && currentSegment.editInfo.isAdjusted();
            myEditEntry.setEnabled(enabled);
        }
    }

    @Override
    public void onRecordDeleted(StereoEditRecord record) {
        // Only the empty case needs handling here, to show the empty-list tips.
        if (getRecordCount() == 0) {
            updateEmptyTips();
        }
    }

    @Override
    public void detachRecord(StereoEditRecord record) {
        EditRecordStore.removeStereoRecord(record);
    }

    @Override
    public boolean canSaveRecord() {
        if (currentSegment == null) {
            return false;
        }
        StereoEditInfo info = currentSegment.editInfo;
        long now = System.currentTimeMillis();
        String jpgName = EditRecordStore.toJpgName(String.valueOf(now));
        String thumbPath = EditRecordStore.getCoverPath(jpgName);
        StereoEditRecord record = new StereoEditRecord(jpgName, now);
        record.oneKeyIntensity = info.oneKeyIntensity;
        record.browIntensity = info.browIntensity;
        record.cheekIntensity = info.cheekIntensity;
        record.foreheadIntensity = info.foreheadIntensity;
        record.jawIntensity = info.jawIntensity;
        record.mouthIntensity = info.mouthIntensity;
        record.noseIntensity = info.noseIntensity;
        captureRecordPreview(thumbPath);
        EditRecordStore.saveStereoRecord(record);
        EditStatus.setSavedStereoEditRecord();
        return true;
    }

    @Override
    public void prepareSaveRecord() {
        // Index 0 is checked, so repeated calls add MY_EDIT once; an empty list gets it as its
        // only item.
        if (menuBeans.isEmpty() || menuBeans.get(0).id != MenuConst.MENU_MY_EDIT) {
            menuBeans.add(0, new MenuBean(MenuConst.MENU_MY_EDIT, getString(R.string.menu_myedit),
                    R.drawable.xt_selector_myedit_menu, "myedit"));
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void reloadRecords() {
        // These hooks map the base panel's tip and guide questions onto stereo-specific EditStatus
        // flags.
        EditStatus.setStereoShowedRecordPresetTip();
    }

    @Override
    public boolean isGuideBlocked() {
        return EditStatus.stereoShowedEditRecordSaveTip;
    }

    @Override
    public boolean isAutoRefreshDisabled() {
        return EditStatus.stereoShowedRecordPresetTip;
    }

    @Override
    public void captureEditState() {
        EditStatus.setStereoShowedEditRecordSaveTip();
    }

    @Override
    public void onGuideDismissed() {
        // The argument 2 is stored as given for the use-last-record guide state.
        EditStatus.setStereoShowedUseLastRecord(2);
    }

    public final boolean toggleMyEdit(MenuBean bean) {
        // Flips the record panel relative to the adapter's current selection; the return value
        // tells the adapter whether to keep the item selected.
        boolean isSelect = !menuAdapter.isSelected(bean);
        setPanelVisible(isSelect);
        return isSelect;
    }

    @Override
    public boolean isTouchBlocked() {
        // Touch is blocked while unlocked pro adjustments are in use.
        return proAvailable;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void onSegmentTimeChanged(long timeUs) {
        refreshFaceAtTime(timeUs);
        switchFaceIfNeeded(timeUs);
        // Re-syncs the seek bar only when the selected face has no segment at this time; switching
        // to a segment happens elsewhere.
        if (SegmentPool.getInstance().findContainTimeStereoSegment(timeUs, EditStatus.selectedFace) == null) {
            updateIntensitySeekBar();
        }
    }

    private void onTimeSeekUpdate(long timeUs) {
        refreshFaceAtTime(timeUs);
        if (selectSegmentForTime(getCurrentPosition())) {
            // Uses getCurrentPosition rather than the seek time for the segment lookup.
            refreshAllPanels();
        }
    }

    /**
     * Seek bar, MY_EDIT enable state and record-list selection all read currentSegment, so this
     * runs after anything that changes it.
     */
    public final void refreshAllPanels() {
        updateIntensitySeekBar();
        updateResetEnabled();
        syncRecordFromSegment();
    }

    private void onPlaybackSeek(long timeUs) {
        if (!isActivityGone() && isPanelShowing()) {
            refreshFaceAtTime(timeUs);
            switchFaceIfNeeded(timeUs);
        }
    }

    public final void refreshFaceAtTime(long currentTime) {
        if (isActivityGone()) {
            return;
        }
        // faces[0] holds the number of detected faces
        float[] faces = DetectUtils.getFaceFeatures(currentTime);
        boolean multiFace = false;
        boolean noFace = false;
        if (faces != null && faces[0] > 1) {
            multiFace = true;
        }
        if (faces != null && faces[0] == 0) {
            noFace = true;
        }
        // The no-face toast appears only while the editor is paused, avoiding repeat toasts during
        // playback.
        activity.showToastDefault(noFace && !activity.isEditorPlaying(), getString(R.string.no_face_tip));
        // Runs on every refresh, but does nothing after the first successful load or outside a
        // trial.
        loadFaceRects();
        // The face button and rectangles appear only with two or more faces. No detection data or
        // a single face hides both.
        if (!multiFace) {
            hideView(faceToggle);
            activity.getPersonMarkView().setRects(null);
        } else {
            clearActionPending();
            faceToggle.setVisibility(View.VISIBLE);
            if (faceToggle.isSelected()) {
                // Rectangles are drawn only while the picker is open; the button itself stays
                // visible.
                activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
                activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBounds(faces));
            }
            showMultiFaceTip(faces);
        }
    }

    public final void showMultiFaceTip(float[] faces) {
        // Shown at most once, persisted through EditStatus. It pauses playback, opens the picker
        // and shows the choose-face tip.
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.pausePlayback();
        activity.refreshEditorView();
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBounds(faces));
        showDetectTip(DetectData.InfoType.FACE, getString(R.string.choose_face_tip));
        faceToggle.setSelected(true);
    }

    /**
     * Returns true only when a segment of the selected face covers timeUs and differs from the
     * current one; highlight moves from old to new. If no segment covers the time, currentSegment
     * is kept rather than cleared.
     */
    public final boolean selectSegmentForTime(long timeUs) {
        EditSegment<StereoEditInfo> segment =
                SegmentPool.getInstance().findContainTimeStereoSegment(timeUs, EditStatus.selectedFace);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            }
            activity.getProgressBar().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    public final void switchFaceIfNeeded(long currentTime) {
        if (isUnavailable() || !isPanelShowing()) {
            return;
        }
        float[] faces = DetectUtils.getFaceFeatures(currentTime);
        // Resets the face when the selected index is beyond the detected count. Example: two faces
        // detected and selectedFace 2 gives 2 + 1 > 2, so it switches to face 0. Zero faces or
        // missing data leave it unchanged.
        boolean changed = faces != null && faces[0] > 0 && EditStatus.selectedFace + 1 > faces[0];
        if (!changed) {
            return;
        }
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        EditStatus.selectedFace = 0;
        setFaceSegmentsSelected(0, true);
        faceToggle.setSelected(true);
        refreshFaceAtTime(editHost.getDecoderPositionUs());
        // The tip shows a one-based face number, so face 0 appears as 1.
        String tip = String.format(getString(R.string.switch_face), (EditStatus.selectedFace + 1));
        activity.showTipAbove(true, tip);
        // Dropping the segment forces the next edit or time change to look up one for the new
        // face; the picker opened here closes after 500 ms.
        currentSegment = null;
        flashFaceHide();
    }

    public final void setFaceSegmentsSelected(int face, boolean selected) {
        // Highlights or clears every segment of one face on the progress bar at once.
        List<Integer> selectedSegments = SegmentPool.getInstance().findStereoSegmentsId(face);
        activity.getProgressBar().setSegmentsSelected(selectedSegments, selected, -1);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) return;

        // The input guard is off while a finger is down and back on at lift; other actions leave
        // it as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getInputGuard().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getInputGuard().setEnabled(true);
        }
    }

    public final void loadFaceRects() {
        // Works only during a trial and only once. Without an edit host or face bounds, it retries
        // on a later call.
        if (!activity.trialing || rectsLoaded || editHost == null) {
            return;
        }
        RectF[] rectFs = FaceRectUtils.parseFaceBounds(DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs()));
        if (rectFs == null) {
            return;
        }
        rectsLoaded = true;
        // The first face's bounds become the selected range.
        this.selectRange(rectFs[0]);
    }

    public final void setFaceOverlayVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // The overlay is set to face mode on both show and hide; hiding also drops any drawn
        // rectangles.
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void flashFaceClick() {
        // Each call takes a new token. When the delay ends, only the latest call, with no
        // face-button tap in between, clicks the button.
        int count = ++faceClickCount;
        ThreadUtils.runOnMainDelayed(() -> clearFaceHighlight(count), 500L);
    }

    private void clearFaceHighlight(int count) {
        if (isPanelShowing() && !isActivityGone() && count == faceClickCount) {
            // callOnClick runs onFaceButtonClick, toggling the picker, and bumps the counter
            // again, so it cannot chain into another auto-click.
            faceToggle.callOnClick();
        }
    }

    public final void flashFaceHide() {
        // Debounces closing the picker after an automatic face switch; a newer call supersedes
        // older ones.
        int count = ++faceHideCount;
        ThreadUtils.runOnMainDelayed(() -> clearFaceSelectFlag(count), 500L);
    }

    private void clearFaceSelectFlag(int count) {
        if (isPanelShowing() && !isActivityGone() && count == faceHideCount) {
            faceToggle.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    /**
     * true enables the input guard unconditionally while the panel is shown. false enables it only
     * if some stereo segment is still adjusted.
     */
    public final void updateBrowAdjustedState(boolean adjusted) {
        if (adjusted) {
            editHost.getInputGuard().setEnabled(true);
            return;
        }
        boolean anyAdjusted = false;
        List<EditSegment<StereoEditInfo>> stereoSegmentList = SegmentPool.getInstance().getStereoSegmentList();
        for (EditSegment<StereoEditInfo> segment : stereoSegmentList) {
            if (segment.editInfo != null && segment.editInfo.isAdjusted()) {
                anyAdjusted = true;
                break;
            }
        }
        editHost.getInputGuard().setEnabled(anyAdjusted);
    }

    public final void pushCurrentStep() {
        // May be null when the activity has no stereo step yet, so the stack starts from an empty
        // state.
        SegmentStep<StereoEditInfo> currentStep = (SegmentStep<StereoEditInfo>) activity.peekStep(FuncType.STEREO);
        stepStacker.push(currentStep);
    }

    public final void refreshPanel() {
        refreshProState(false);
    }

    public final void pushStereoStep() {
        // Snapshots every stereo segment of all faces through instanceCopy(true), so later edits
        // to live segments do not alter history. The step also records which face was selected.
        List<EditSegment<StereoEditInfo>> currentInfo = SegmentPool.getInstance().getStereoSegmentList();
        List<EditSegment<StereoEditInfo>> segments = new ArrayList<>(currentInfo.size());
        for (EditSegment<StereoEditInfo> segment : currentInfo) {
            segments.add(segment.instanceCopy(true));
        }
        SegmentStep<StereoEditInfo> step = new SegmentStep<>(FuncType.STEREO, segments, EditStatus.selectedFace);
        stepStacker.push(step);
        updateUndoRedoState();
    }

    public final void commitPendingStep() {
        // The stack is cleared before pushing, so the activity only ever receives one step per
        // panel session; an unchanged session pushes nothing.
        EditStep pending = stepStacker.peekCurrent();
        stepStacker.clear();
        if (pending != null && pending != activity.peekStep(FuncType.STEREO)) {
            activity.pushStep(pending);
        }
    }

    public final void updateUndoRedoState() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    public final void clearUnmatchedRecord() {
        if (currentSegment == null) {
            return;
        }
        StereoEditInfo info = currentSegment.editInfo;
        // Nothing to check when no record is linked.
        if (info == null || info.record == null) {
            return;
        }
        // Any value differing from the record unlinks it, so the record list stops showing it as
        // applied.
        if (!recordMatchesInfo(info.record, info)) {
            info.record = null;
            notifyRecordSelected(null);
        }
    }

    public final void syncRecordFromSegment() {
        StereoEditInfo info = currentSegment != null ? currentSegment.editInfo : null;
        // With no segment, the record list selection is cleared.
        notifyRecordSelected(info != null ? info.record : null);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProState(boolean useAnim) {
        // The pro marks show only when pro intensities are in use and the feature is not unlocked.
        boolean proVisible = updateProUsage() && !VipManager.getInstance().isFeatureOpen();
        proAvailable = proVisible;
        // The literal 14 is the menu id passed to the activity's pair selector, used as given.
        activity.selectMenuPair(14, proVisible, useAnim);
        // The adapter is redrawn only while the panel is visible; it is redrawn again on show.
        if (menuAdapter != null && isPanelShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public final boolean updateProUsage() {
        if (menuBeans == null) {
            return false;
        }

        List<EditSegment<StereoEditInfo>> stereoSegmentList = SegmentPool.getInstance().getStereoSegmentList();
        boolean usedPro = false;
        // Non-pro menus are always reset to false. For a pro menu, usedPro becomes true if any
        // segment of any face has a positive intensity on that menu's field. The inner loop stops
        // at the first such segment, so each flag reflects some segment, not only the last.
        for (MenuBean menu : menuBeans) {
            if (!menu.proBean()) {
                menu.usedPro = false;
                continue;
            }

            menu.usedPro = false;
            for (EditSegment<StereoEditInfo> segment : stereoSegmentList) {
                switch (menu.id) {
                    // The raw ids in this switch are used as given; ids not listed leave usedPro
                    // false.
                    case 1900:
                        menu.usedPro = segment.editInfo.oneKeyIntensity > 0;
                        break;
                    case 1901:
                        menu.usedPro = segment.editInfo.browIntensity > 0;
                        break;
                    case 1902:
                        menu.usedPro = segment.editInfo.noseIntensity > 0;
                        break;
                    case 1903:
                        menu.usedPro = segment.editInfo.mouthIntensity > 0;
                        break;
                    case 1904:
                        menu.usedPro = segment.editInfo.foreheadIntensity > 0;
                        break;
                    case 1905:
                        menu.usedPro = segment.editInfo.cheekIntensity > 0;
                        break;
                    case 1906:
                        menu.usedPro = segment.editInfo.jawIntensity > 0;
                        break;
                }
                if (menu.usedPro) {
                    break;
                }
            }
            // True when at least one pro menu is in use.
            usedPro = usedPro || menu.usedPro;
        }
        return usedPro;
    }

    public final void refreshMenuEditMarks() {
        if (!isPanelShowing()) {
            return;
        }
        // Copied to a local so a reassignment of menuBeans during the loop does not switch lists.
        List<MenuBean> list = menuBeans;
        if (list == null) {
            return;
        }
        for (MenuBean menu : list) {
            boolean prevHasEdit = menu.hasEdit;
            menu.hasEdit = false;

            // Marks reflect only the current segment. With no segment, every mark clears; MY_EDIT
            // and unknown ids never get a mark.
            if (currentSegment != null) {
                switch (menu.id) {
                    case MenuConst.MENU_STEREO_AUTO:
                        menu.hasEdit = currentSegment.editInfo.oneKeyIntensity > 0;
                        break;
                    case MenuConst.MENU_STEREO_BROW:
                        menu.hasEdit = currentSegment.editInfo.browIntensity > 0;
                        break;
                    case MenuConst.MENU_STEREO_NOSE:
                        menu.hasEdit = currentSegment.editInfo.noseIntensity > 0;
                        break;
                    case MenuConst.MENU_STEREO_LIPS:
                        menu.hasEdit = currentSegment.editInfo.mouthIntensity > 0;
                        break;
                    case MenuConst.MENU_STEREO_FOREHEAD:
                        menu.hasEdit = currentSegment.editInfo.foreheadIntensity > 0;
                        break;
                    case MenuConst.MENU_STEREO_CHEEK:
                        menu.hasEdit = currentSegment.editInfo.cheekIntensity > 0;
                        break;
                    case MenuConst.MENU_STEREO_JAW:
                        menu.hasEdit = currentSegment.editInfo.jawIntensity > 0;
                        break;
                }
            }
            // Only items whose mark actually changed are redrawn.
            if (prevHasEdit != menu.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menu));
            }
        }
    }

    public final void syncSegmentForTime(long timeUs) {
        // Playback pauses only when the selection changed, so the user sees the restored segment.
        if (selectSegmentForTime(timeUs)) {
            activity.pausePlayback();
        }
    }

    public final boolean recordMatchesInfo(StereoEditRecord record, StereoEditInfo info) {
        // Exact float equality: a value nudged by one seek-bar step no longer matches, and the
        // record is unlinked.
        return info.browIntensity == record.browIntensity &&
                info.cheekIntensity == record.cheekIntensity &&
                info.foreheadIntensity == record.foreheadIntensity &&
                info.jawIntensity == record.jawIntensity &&
                info.mouthIntensity == record.mouthIntensity &&
                info.noseIntensity == record.noseIntensity &&
                info.oneKeyIntensity == record.oneKeyIntensity;
    }

    public final void applyRecordToCurrent(StereoEditRecord record) {
        if (currentSegment == null) {
            return;
        }
        StereoEditInfo info = currentSegment.editInfo;
        // Links the record so a later drag can detect divergence, then overwrites all seven
        // intensities.
        info.record = record;
        info.oneKeyIntensity = record.oneKeyIntensity;
        info.browIntensity = record.browIntensity;
        info.cheekIntensity = record.cheekIntensity;
        info.foreheadIntensity = record.foreheadIntensity;
        info.jawIntensity = record.jawIntensity;
        info.mouthIntensity = record.mouthIntensity;
        info.noseIntensity = record.noseIntensity;
        setEditPanelVisible(true);
    }

    /**
     * Runs only when the dialog is confirmed, and only after confirmOneKeyRestore checked that
     * currentSegment and its info exist.
     */
    private void restoreOneKey(Object ignored) {
        currentSegment.editInfo.recoverToOneKey();
        // Selecting through the adapter makes the list highlight the auto item as well.
        selectedMenu = menuAdapter.selectItemById(MenuConst.MENU_STEREO_AUTO);
        updateIntensitySeekBar();
        pushStereoStep();
        refreshPanel();
        refreshMenuEditMarks();
    }

    public final void restoreSegmentStep(SegmentStep<StereoEditInfo> segmentStep) {
        // The face is switched first, so segments added below are highlighted against the step's
        // face.
        switchFaceForStep(segmentStep);
        // Reconciles the live pool with the step by id. Example: pool ids {1, 2} and step ids {2,
        // 3} update 2 in place, add a copy of 3 and delete 1.
        List<Integer> oldIDs = SegmentPool.getInstance().findStereoSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<StereoEditInfo> segment : segmentStep.segments) {
                boolean isExist = false;
                for (int id : oldIDs) {
                    if (segment.id == id) {
                        updateExistingSegment(segment);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    addSegmentFromStep(segment);
                }
            }

            for (int oldId : oldIDs) {
                if (!segmentStep.isExistId(oldId)) {
                    deleteSegmentById(oldId);
                }
            }

            // The guard state is recomputed from the restored segments; with the panel open it is
            // simply enabled.
            updateBrowAdjustedState(isPanelShowing());
            onUpdate();
        } else {
            // A null step, or one without segments, empties the pool, as when undoing past the
            // first stereo edit.
            for (Integer oldId : oldIDs) {
                deleteSegmentById(oldId);
            }
            updateBrowAdjustedState(isPanelShowing());
            onUpdate();
        }
    }

    public final void switchFaceForStep(SegmentStep<StereoEditInfo> segmentStep) {
        // A null step means face 0.
        int targetFace = segmentStep != null ? segmentStep.person : 0;
        if (targetFace == EditStatus.selectedFace) {
            return;
        }
        // While hidden, only the global selection changes; no overlay, tip or highlight work is
        // done.
        if (!isPanelShowing()) {
            EditStatus.selectedFace = targetFace;
            return;
        }
        activity.pausePlayback();
        activity.refreshEditorView();
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        setFaceSegmentsSelected(targetFace, true);
        EditStatus.selectedFace = targetFace;
        faceToggle.setSelected(true);
        refreshFaceAtTime(editHost.getDecoderPositionUs());
        String tip = String.format(getString(R.string.switch_face), (targetFace + 1));
        activity.showTipAbove(true, tip);
        // The old segment belongs to the previous face and is dropped; the picker opened above
        // closes 500 ms later through flashFaceHide.
        currentSegment = null;
        flashFaceHide();
    }

    public final void deleteSegmentById(int segmentId) {
        SegmentPool.getInstance().deleteStereoSegment(segmentId);
        // Clears currentSegment if it is the deleted one, so later edits cannot write into a
        // segment outside the pool.
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getProgressBar().removeSegment(segmentId);
    }

    public final void addSegmentFromStep(EditSegment<StereoEditInfo> segment) {
        // A copy goes into the pool so later edits do not mutate the segment stored in the history
        // step.
        SegmentPool.getInstance().addStereoSegment(segment.instanceCopy(true));
        // Highlighted only when it belongs to the selected face and the panel is open.
        boolean selected = segment.editInfo.targetIndex == EditStatus.selectedFace && isPanelShowing();
        activity.getProgressBar().insertSegment(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), selected, false);
    }

    public final void updateExistingSegment(EditSegment<StereoEditInfo> segment) {
        // Updates the live object in place, so references such as currentSegment remain valid. The
        // id came from the pool's own list, so the lookup is expected to succeed.
        EditSegment<StereoEditInfo> oldSegment = SegmentPool.getInstance().findStereoSegment(segment.id);
        oldSegment.editInfo.updateIntensity(segment.editInfo);
        oldSegment.editInfo.record = segment.editInfo.record;
        oldSegment.startTime = segment.startTime;
        oldSegment.endTime = segment.endTime;
        activity.getProgressBar().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    public final void onGlReady() {
        // Without a ready GL surface nothing happens, and callers find currentSegment still null.
        if (editHost != null && editHost.isGlReady()) {
            activity.stopPlayback(true);
            if (createSegmentForFace()) {
                pushStereoStep();
            }
        }
    }

    public final boolean createSegmentForFace() {
        long startTime;
        // Start time is 0 when isValidSelection accepts the face's existing segment ids, otherwise
        // the end of the last segment on the progress bar.
        if (isValidSelection(SegmentPool.getInstance().findStereoSegmentsId(EditStatus.selectedFace))) {
            startTime = 0;
        } else {
            startTime = activity.getProgressBar().getLastSegmentEnd();
        }
        long durationUs = editHost.getDurationUs();
        EditSegment<StereoEditInfo> next =
                SegmentPool.getInstance().findNextStereoSegment(startTime, EditStatus.selectedFace);
        // The segment runs until the face's next segment or the video end. Example: start 4 s and
        // a next segment at 7 s give 4–7 s; with no next segment, 4 s to the duration.
        long endTime = (next != null) ? next.startTime : durationUs;
        // Too short a span creates nothing and returns false, so no undo step is pushed.
        if (!checkSegmentLength(startTime, endTime)) {
            return false;
        }
        EditSegment<StereoEditInfo> containSegment =
                SegmentPool.getInstance().findContainTimeStereoSegment(startTime, EditStatus.selectedFace);
        EditSegment<StereoEditInfo> newSegment;
        // If a segment of this face already covers the start, the new one copies its settings;
        // otherwise it starts with default values tied to the selected face.
        if (containSegment != null) {
            newSegment = containSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            StereoEditInfo effectEditInfo = new StereoEditInfo();
            effectEditInfo.targetIndex = EditStatus.selectedFace;
            newSegment.editInfo = effectEditInfo;
        }
        SegmentPool.getInstance().addStereoSegment(newSegment);
        activity.getProgressBar().addSegment(newSegment.id, newSegment.startTime, newSegment.endTime, durationUs, true);
        currentSegment = newSegment;
        return true;
    }

    public final void showRestoreDialog(Consumer<Object> onResult) {
        // Only the active button restores; the inactive button just closes the dialog and leaves
        // the edit as it is.
        new InteractDialog(activity).setActiveLabel(getString(R.string.back_yes))
                .setInactiveLabel(getString(R.string.back_no))
                .setContentText(getString(R.string.stereo_oenkey_restore_tip))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        onResult.accept((Object) null);
                    }

                    @Override
                    public void onInactive() {
                    }
                })
                .show();
    }

    @Override
    public void onSaveStart() {
        // A panel never inflated has no segments to report.
        if (!isInflated()) {
            return;
        }
        List<EditSegment<StereoEditInfo>> stereoSegmentList = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> infoList = new ArrayList<>();
        for (EditSegment<StereoEditInfo> segment : stereoSegmentList) {
            infoList.add(segment.editInfo);
        }

        // No stereo segments means no events at all.
        if (infoList.isEmpty()) {
            return;
        }
        EventReporter.reportStereoUse();
        boolean auto = false, brow = false, nose = false, lips = false;
        boolean forehead = false, cheek = false, jaw = false;
        Set<String> skins = new ArraySet<>();
        // Scans every segment of every face and notes which parts have any positive intensity.
        for (StereoEditInfo info : infoList) {
            if (info.oneKeyIntensity > 0f) {
                skins.add("auto");
                auto = true;
            }
            if (info.browIntensity > 0f) {
                skins.add("brow");
                brow = true;
            }
            if (info.noseIntensity > 0f) {
                skins.add("nose");
                nose = true;
            }
            if (info.mouthIntensity > 0f) {
                skins.add("lips");
                lips = true;
            }
            if (info.foreheadIntensity > 0f) {
                skins.add("forehead");
                forehead = true;
            }
            if (info.cheekIntensity > 0f) {
                skins.add("cheek");
                cheek = true;
            }
            if (info.jawIntensity > 0f) {
                skins.add("jaw");
                jaw = true;
            }
        }
        // Only one per-part event is sent, in the fixed order auto, brow, nose, lips, forehead,
        // cheek, jaw. For example, segments using brow and jaw report only brow.
        if (auto) {
            EventReporter.reportOneKeyUse();
        } else if (brow) {
            EventReporter.reportBrowUse();
        } else if (nose) {
            EventReporter.reportNoseUse();
        } else if (lips) {
            EventReporter.reportLipsUse();
        } else if (forehead) {
            EventReporter.reportForeheadUse();
        } else if (cheek) {
            EventReporter.reportCheekUse();
        } else if (jaw) {
            EventReporter.reportJawUse();
        }
    }
}
