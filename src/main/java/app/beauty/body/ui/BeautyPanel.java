/*
 * Drives the beauty-adjustment panel of the video editor. Per-face time segments in SegmentPool
 * each carry a BeautyEditInfo of intensities; the selected menu decides which intensity the seek
 * bars read and write, and the playhead decides which segment is current. Playback, seek and range
 * callbacks from the host re-run face detection and reselect the segment under the playhead, while
 * edits flow through setIntensityForMenu, validateRecord and pushSegmentStep. Each committed
 * change snapshots the beauty segments into the panel's own StepStacker, whose next/prev entries
 * restoreSegments reconciles back into the pool; on exit the latest snapshot is handed to the
 * activity's step history. Saved records act as presets copied into or out of the current segment,
 * and a one-key button toggles a fixed preset.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.record.BeautyEditRecord;
import com.weltetec.xt.model.video.BeautyEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import ui.inflate.ViewInflater;
import app.beauty.body.base.BasePanel;
import app.beauty.body.base.RecordPanel;
import app.beauty.menu.EditOverlay;
import app.beauty.menu.FeatureGate;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.detect.cache.DetectUtils;
import app.menu.config.MenuConfig;
import app.menu.config.MenuConfigs;
import app.render.effect.VideoDrawer;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.BeautyRecordsBinding;
import app.util.Assertions;
import app.util.ClickThrottle;
import app.util.TapGuard;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.video.detect.VideoDetectManager;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Two pieces of state key most lookups: currentSegment and EditStatus.selectedFace. Every
 * time-based segment search passes the selected face, so changing face clears currentSegment and
 * reselects by playhead. Views are bound in onViewInflated, except the one-key button, which is
 * built in the constructor and added to the activity's root layout.
 */
@SuppressLint("NonConstantResourceId")
public class BeautyPanel extends RecordPanel<BeautyEditRecord> {

    public SmartRecyclerView menuRecycler;
    /**
     * Used for every menu except the two that isMenuOnRightBar accepts; refreshSeekBars and
     * onVisibilityChanged show at most one of the two bars at a time.
     */
    public AdjustBubbleSeekBar primarySeekBar;
    /**
     * Bar for the skin and correction menus; its center point is hidden only while correction is
     * selected.
     */
    public AdjustBubbleSeekBar secondarySeekBar;
    public SmartRecyclerView bottomRecycler;
    public TextView hintText;
    public ImageView faceButton;
    public TextView statusText;
    public FrameLayout overlayLayout;

    public ConstraintLayout oneKeyButton;
    public TextView oneKeyNameText;
    public ImageView overlayImage;

    public ConstraintLayout rootLayout;

    /**
     * Created in setupMenuList, so it is null until the panel has been inflated; prepareSaveRecord
     * guards against that.
     */
    public PencilMenuAdapter menuAdapter;
    /**
     * Backing list shared with menuAdapter; position 0 may hold the MENU_MY_EDIT entry once a
     * record has been saved, which selectFirstMenuItem skips.
     */
    public List<MenuBean> menuBeans;

    /**
     * Null until a menu is first picked; refreshSeekBars and setIntensityForMenu check for null,
     * but getIntensityOf assumes a non-null value.
     */
    public MenuBean selectedMenu;
    /**
     * True when any segment uses a pro menu while VipManager reports the feature as not open; it
     * blocks touches through isTouchBlocked and drives the pro trial count in updateProTrialCount.
     */
    public boolean proEditActive;

    /**
     * Set once showFaceGuide has run its guide, so the guide appears at most once per panel
     * instance.
     */
    public boolean guideShown;
    /**
     * While true, updateFaceDetection skips the one-key tip for the no-face case;
     * clearPendingFaceTip resets it 100 ms after the panel has shown.
     */
    public boolean pendingFaceTip;

    /**
     * Segment of the selected face that edits apply to. It is not cleared when the playhead leaves
     * its range; checkSegmentRange only unhighlights it, and it is cleared on face switch,
     * deletion of that segment or hide.
     */
    public EditSegment<BeautyEditInfo> currentSegment;
    /**
     * Generation counter: scheduleFaceCheck and onFaceButtonClicked both increment it, and a
     * delayed check acts only when the count it captured is still current, so any later tap
     * cancels a pending automatic click.
     */
    public int faceClickCount;
    /**
     * Generation counter for scheduleFaceDeselect, working like faceClickCount: only the most
     * recently scheduled deselect runs.
     */
    public int faceDeselectCount;

    /**
     * Set when the one-key button is tapped while the panel is hidden; maybeShowOneKeyTip then
     * performs the one-key click once the panel and button are visible, and onHide clears it.
     */
    public boolean oneKeyRequested;
    public boolean oneKeyTipShown;
    /**
     * Accumulates whether a one-key request was ever made before a hide; it is written in onHide
     * and not read by the shown code.
     */
    public boolean oneKeyWasShown;
    /**
     * Guards handleFeatureIntent so a menu or one-key action requested by the incoming
     * FeatureIntent is acted on only once.
     */
    public boolean presetMenuConsumed;

    /**
     * Panel-local undo history of whole-pool snapshots; seeded in onShow from the activity's step,
     * pushed on every committed edit, and flushed to the activity in restoreStepFromStack.
     */
    public final StepStacker<SegmentStep<BeautyEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Deferred action, currently the one-key click from a FeatureIntent, held back by
     * runPendingAction until the multi-face selection prompt has been shown.
     */
    public Runnable pendingAction;

    public BeautyRecordsBinding binding;

    /**
     * The one-key button is created here rather than in onViewInflated, so it exists before the
     * panel stub is inflated; addFeature registers the panel with the activity afterwards.
     */
    public BeautyPanel(VideoEditActivity activity) {
        super(activity);
        initOneKeyButton();
        activity.addFeature(this);
    }

    /**
     * Applies a saved record to the segment under the playhead, creating one if needed. A
     * confirmation is asked only when the segment has manual adjustments, no linked record, and
     * values that differ from the record, because applying would overwrite those edits.
     */
    public final void saveRecord(BeautyEditRecord record) {
        if (!ensureSegmentSelected()) {
            return;
        }
        Runnable run = () -> applyRecordAt(record);
        BeautyEditInfo editInfo = currentSegment.editInfo;
        if(editInfo.record == null && editInfo.isAdjusted() && !isRecordSame(record, editInfo)) {
            confirmUseEdit(b -> run.run());
            return;
        }
        run.run();
    }

    /**
     * Returns true when a segment is current after trying, in order, to select the existing
     * segment under the playhead (refreshing panels and pausing) or to split a new one.
     * enableFaceAndSplit does nothing when the GL surface is not ready, so false is possible.
     */
    public final boolean ensureSegmentSelected() {
        if (currentSegment == null) {
            if (selectSegmentAtTime(getCurrentPosition())) {
                refreshAllPanels();
                activity.pausePlayback();
            } else {
                enableFaceAndSplit();
            }
        }
        return currentSegment != null;
    }

    /**
     * Exact float comparison of all fifteen intensities and the one-key flag; a value that differs
     * by any amount, even from rounding of seek bar progress, counts as a change. The record field
     * for eye brightening is named differently from the info field.
     */
    public final boolean isRecordSame(BeautyEditRecord r, BeautyEditInfo info) {
        return info.usedOneKey == r.usedOneKey &&
                info.smoothIntensity == r.smoothIntensity &&
                info.acneIntensity == r.acneIntensity &&
                info.skinTextureIntensity == r.skinTextureIntensity &&
                info.teethIntensity == r.teethIntensity &&
                info.eyebagIntensity == r.eyebagIntensity &&
                info.nasolabialIntensity == r.nasolabialIntensity &&
                info.matteIntensity == r.matteIntensity &&
                info.highlightIntensity == r.highlightIntensity &&
                info.eyesBrightenIntensity == r.eyeBrightenIntensity &&
                info.lipsBrightenIntensity == r.lipsBrightenIntensity &&
                info.skinIntensity == r.skinIntensity &&
                info.tuningIntensity == r.tuningIntensity &&
                info.reflectorIntensity == r.reflectorIntensity &&
                info.antiRedIntensity == r.antiRedIntensity &&
                info.correctionIntensity == r.correctionIntensity;
    }

    /**
     * Order matters: values are copied first so the refresh calls below see the new intensities,
     * and pushSegmentStep runs after the copy so the undo snapshot contains the applied record.
     */
    private void applyRecordAt(BeautyEditRecord r) {
        applyRecordToSegment(r);
        showRecordInapplicableTip(r);
        notifyRecordSelected(r);
        refreshOneKeyButton();
        refreshSaveEnabled();
        refreshMenuState();
        pushSegmentStep();
        updateMenuEditFlags();
    }

    /**
     * Copies every intensity and links the record to the segment; validateRecord later drops the
     * link if a value is changed by hand.
     */
    public final void applyRecordToSegment(BeautyEditRecord record) {
        if (currentSegment == null) {
            return;
        }
        BeautyEditInfo editInfo = currentSegment.editInfo;
        editInfo.record = record;
        editInfo.smoothIntensity = record.smoothIntensity;
        editInfo.acneIntensity = record.acneIntensity;
        editInfo.skinTextureIntensity = record.skinTextureIntensity;
        editInfo.teethIntensity = record.teethIntensity;
        editInfo.eyebagIntensity = record.eyebagIntensity;
        editInfo.nasolabialIntensity = record.nasolabialIntensity;
        editInfo.matteIntensity = record.matteIntensity;
        editInfo.highlightIntensity = record.highlightIntensity;
        editInfo.eyesBrightenIntensity = record.eyeBrightenIntensity;
        editInfo.lipsBrightenIntensity = record.lipsBrightenIntensity;
        editInfo.skinIntensity = record.skinIntensity;
        editInfo.tuningIntensity = record.tuningIntensity;
        editInfo.reflectorIntensity = record.reflectorIntensity;
        editInfo.antiRedIntensity = record.antiRedIntensity;
        editInfo.correctionIntensity = record.correctionIntensity;
        // the one-key flag only survives when the intensities still equal the one-key preset
        BeautyEditInfo oneKeyEditInfo = new BeautyEditInfo();
        setOneKeyIntensities(oneKeyEditInfo);
        editInfo.usedOneKey = record.usedOneKey && editInfo.intensitiesSame(oneKeyEditInfo);
        setEditPanelVisible(true);
    }

    /**
     * Runs on the main thread from onTimeSeek. Face detection is refreshed at the seek target, but
     * the segment is selected at getCurrentPosition, which may differ from the passed time.
     */
    private void onSeekTimeChanged(long time) {
        if (isUnavailable()) {
            return;
        }
        updateFaceDetection(time);
        if (selectSegmentAtTime(getCurrentPosition())) {
            refreshAllPanels();
        }
    }

    /**
     * Chooses the bar for the selected menu, hides the other, and loads the current segment's
     * value. The active bar is hidden while the records list is shown. Example: an intensity of
     * 0.6 with a bar maximum of 100 sets progress 60.
     */
    public final void refreshSeekBars() {
        if (selectedMenu == null) {
            primarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setVisibility(View.INVISIBLE);
            return;
        }

        AdjustBubbleSeekBar seekBar;
        if (isMenuOnRightBar(selectedMenu.id)) {
            seekBar = secondarySeekBar;
            primarySeekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar = primarySeekBar;
            secondarySeekBar.setVisibility(View.INVISIBLE);
        }
        // Both bars receive the track drawable so switching between menus never shows a stale
        // track on the bar about to become visible.
        primarySeekBar.setTrackDrawable(getTrackDrawable(selectedMenu.id));
        secondarySeekBar.setTrackDrawable(getTrackDrawable(selectedMenu.id));
        if (selectedMenu.id == MenuConst.MENU_BEAUTY_CORRECTION) {
            secondarySeekBar.setCenterPointVisible(false);
        } else {
            secondarySeekBar.setCenterPointVisible(true);
        }
        seekBar.setVisibility(bottomRecycler.isShown() ? View.INVISIBLE : View.VISIBLE);
        if (currentSegment == null) {
            // With no segment the bar shows zero through setProgressInternal with false instead of
            // setProgress.
            seekBar.setProgressInternal(0, false);
        } else {
            float intensity = getIntensityOf(currentSegment);
            seekBar.setProgress((int) (intensity * seekBar.getMax()));
        }
    }

    /**
     * Static bridge used by the anonymous listener; progress is already normalised to 0..1 by the
     * caller.
     */
    public static void applyProgressToSegment(BeautyPanel $this, float progress) {
        $this.setIntensityForMenu(progress);
    }

    /**
     * Writes the value into the field that matches the selected menu, then calls onUpdate, which
     * recomputes pro usage on each call, including every drag step. Nothing happens without a
     * selected menu or a current segment with edit info.
     */
    public final void setIntensityForMenu(float intensity) {
        if (selectedMenu == null || currentSegment == null
                || currentSegment.editInfo == null) {
            return;
        }

        switch (selectedMenu.id) {
            case MenuConst.MENU_BEAUTY_SMOOTH:
                currentSegment.editInfo.smoothIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_ACNE:
                currentSegment.editInfo.acneIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE:
                currentSegment.editInfo.skinTextureIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_TEETH:
                currentSegment.editInfo.teethIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_EYEBAG:
                currentSegment.editInfo.eyebagIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_NASOLABIAL:
                currentSegment.editInfo.nasolabialIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_MATTE:
                currentSegment.editInfo.matteIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT:
                currentSegment.editInfo.highlightIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN:
                currentSegment.editInfo.lipsBrightenIntensity = intensity;
                break;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN:
                currentSegment.editInfo.eyesBrightenIntensity = intensity;
                break;

            case MenuConst.MENU_BEAUTY_SKIN:
                currentSegment.editInfo.skinIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_TUNING:
                currentSegment.editInfo.tuningIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_REFLECTOR:
                currentSegment.editInfo.reflectorIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_ANTI_RED:
                currentSegment.editInfo.antiRedIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_CORRECTION:
                currentSegment.editInfo.correctionIntensity = intensity;
                break;

            // An unmapped menu id is reported through Assertions and leaves every intensity
            // unchanged, but onUpdate still runs.
            default:
                Assertions.assertTrueWithMessage(false, "不支持的类型" + selectedMenu.id);
                break;
        }
        onUpdate();
    }

    /**
     * Reads the field matching the selected menu; selectedMenu must be non-null. Unknown ids
     * report through Assertions and yield 0.
     */
    public final float getIntensityOf(EditSegment<BeautyEditInfo> segment) {
        float intensity;
        switch (selectedMenu.id) {
            case MenuConst.MENU_BEAUTY_SMOOTH:
                intensity = segment.editInfo.smoothIntensity;
                break;
            case MenuConst.MENU_BEAUTY_ACNE:
                intensity = segment.editInfo.acneIntensity;
                break;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE:
                intensity = segment.editInfo.skinTextureIntensity;
                break;
            case MenuConst.MENU_BEAUTY_TEETH:
                intensity = segment.editInfo.teethIntensity;
                break;
            case MenuConst.MENU_BEAUTY_EYEBAG:
                intensity = segment.editInfo.eyebagIntensity;
                break;
            case MenuConst.MENU_BEAUTY_NASOLABIAL:
                intensity = segment.editInfo.nasolabialIntensity;
                break;
            case MenuConst.MENU_BEAUTY_MATTE:
                intensity = segment.editInfo.matteIntensity;
                break;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT:
                intensity = segment.editInfo.highlightIntensity;
                break;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN:
                intensity = segment.editInfo.lipsBrightenIntensity;
                break;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN:
                intensity = segment.editInfo.eyesBrightenIntensity;
                break;

            case MenuConst.MENU_BEAUTY_SKIN:
                intensity = segment.editInfo.skinIntensity;
                break;
            case MenuConst.MENU_BEAUTY_TUNING:
                intensity = segment.editInfo.tuningIntensity;
                break;
            case MenuConst.MENU_BEAUTY_REFLECTOR:
                intensity = segment.editInfo.reflectorIntensity;
                break;
            case MenuConst.MENU_BEAUTY_ANTI_RED:
                intensity = segment.editInfo.antiRedIntensity;
                break;
            case MenuConst.MENU_BEAUTY_CORRECTION:
                intensity = segment.editInfo.correctionIntensity;
                break;

            default:
                intensity = 0;
                Assertions.assertTrueWithMessage(false, "不支持的类型" + selectedMenu.id);
                break;
        }
        return intensity;
    }

    /**
     * Builds the menu list, adds the MY_EDIT entry first if a record was saved before, and wires
     * the adapter into a horizontal recycler. prepareSaveRecord runs before the adapter exists, so
     * its own notify is skipped here and setData picks up the inserted entry.
     */
    public final void setupMenuList() {
        menuBeans = new ArrayList<>(10);

        MenuConfigs.addSkinMenus(menuBeans);
        if (EditStatus.savedBeautyEditRecord) {
            prepareSaveRecord();
        }
        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setData(menuBeans);

        menuAdapter.setItemMargin(11);
        menuAdapter.setStartMarginFirst(true);
        menuAdapter.setFirstItemMargin(8);
        menuAdapter.setFullWidthWhenFew(true);

        menuAdapter.setListener(menuItemListener);
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setAssetsCheckEnabled(true);

        // 列表
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, SmoothLinearLayoutManager.HORIZONTAL));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    /**
     * Writes only the preset fields and sets the flag; other intensities keep whatever the object
     * held, which is why onOneKeyClicked calls resetAdjustParams first. Acne is part of the preset
     * only when FeatureGate accepts the device.
     */
    public final void setOneKeyIntensities(BeautyEditInfo oneKeyEditInfo) {
        oneKeyEditInfo.usedOneKey = true;
        oneKeyEditInfo.smoothIntensity = 0.6f;
        if (FeatureGate.isDeviceSupported()) {
            oneKeyEditInfo.acneIntensity = 1.0f;
        }
        oneKeyEditInfo.eyebagIntensity = 0.6f;
        oneKeyEditInfo.nasolabialIntensity = 0.6f;
        oneKeyEditInfo.eyesBrightenIntensity = 0.3f;
    }

    /**
     * Shared by both seek bars; values are pushed live on every progress change, and the undo step
     * and record validation happen once, on release.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUserTouch) {
            // Normalises to 0..1; for example progress 45 on a bar with maximum 100 stores 0.45.
            applyProgressToSegment(BeautyPanel.this, progress / (float) seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Controls are disabled for the duration of the drag and re-enabled in
            // onStopTrackingTouch.
            getEditActivity(BeautyPanel.this).setControlsEnabled(false);
            if (getCurrentSegment(BeautyPanel.this) != null) {
                getEditActivityForRecord(BeautyPanel.this).pausePlayback();
                return;
            }

            // Without a current segment the drag first selects the segment under the playhead or
            // creates one; if neither succeeds, onStopTrackingTouch snaps the bar back to zero.
            if (getEditController(BeautyPanel.this) != null) {
                if (trySelectSegmentAtTime(BeautyPanel.this, getCurrentTime(BeautyPanel.this))) {
                    refreshPanelInfo(BeautyPanel.this);
                    getEditActivityForFace(BeautyPanel.this).pausePlayback();
                } else {
                    createSegmentForPlayhead(BeautyPanel.this);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            getEditActivityForBar(BeautyPanel.this).setControlsEnabled(true);
            if (getCurrentSegment(BeautyPanel.this) == null) {
                seekBar.setProgressInternal(0, false);
                return;
            }
            // The final progress is applied again on release so the stored value matches the bar
            // even if the last change callback was missed.
            applyProgressToSegment(BeautyPanel.this, seekBar.getProgress() / (float) seekBar.getMax());
            refreshSegmentRecord(BeautyPanel.this);
            pushStepSnapshot(BeautyPanel.this);
            refreshMenuStateFor(BeautyPanel.this);
            BeautyPanel.this.refreshSaveEnabled();
            refreshMenuEditFlags(BeautyPanel.this);
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * The static helpers from here on only forward to an instance field or method so the anonymous
     * classes can reach them.
     */
    public static VideoEditActivity getEditActivityForBar(BeautyPanel $this) {
        return $this.activity;
    }

    public static void refreshSegmentRecord(BeautyPanel $this) {
        $this.validateRecord();
    }

    public static void pushStepSnapshot(BeautyPanel $this) {
        $this.pushSegmentStep();
    }

    public static void refreshMenuStateFor(BeautyPanel $this) {
        $this.refreshMenuState();
    }

    public static void refreshMenuEditFlags(BeautyPanel $this) {
        $this.updateMenuEditFlags();
    }

    /**
     * Menu taps are routed through PanelMenuSelectListener, which holds this panel.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuItemListener = new PanelMenuSelectListener(this);

    public static PencilMenuAdapter getMenuAdapter(BeautyPanel $this) {
        return $this.menuAdapter;
    }

    public static VideoEditActivity getEditActivityForMenu(BeautyPanel $this) {
        return $this.activity;
    }

    public static EditSegment getCurrentSegment(BeautyPanel $this) {
        return $this.currentSegment;
    }

    public static VideoEditActivity getEditActivityForRecord(BeautyPanel $this) {
        return $this.activity;
    }

    /**
     * Returns whether the tap selected the menu. A menu whose asset pack is missing is not
     * selected: the download is started or joined, the item is redrawn to show progress, and false
     * is returned. MY_EDIT only toggles the records panel.
     */
    private boolean selectMenuItem(int position, MenuBean menuBean, boolean disableScroll) {
        AssetsType assetsType = MenuConfig.assetsTypeOf(menuBean.id);
        if (assetsType != null && !AssetsDeliveryManager.getInstance().isDownloaded(assetsType)) {
            // Delivery callbacks may arrive off the main thread, so every callback posts to main
            // and then checks isUnavailable before touching the adapter.
            AssetsDeliveryManager.DownloadListener downloadListener = new AssetsDeliveryManager.DownloadListener() {
                @Override
                public void onProgress(float progress) {
                    ThreadUtils.runOnMain(() -> notifyProgress(position));
                }

                @Override
                @SuppressLint("NotifyDataSetChanged")
                public void onSuccess() {
                    ThreadUtils.runOnMain(() -> notifySuccess(assetsType));
                }

                @Override
                public void onFailure() {
                    ThreadUtils.runOnMain(() -> notifyFailed(position, assetsType));
                }

                private void notifySuccess(AssetsType assetsType) {
                    if (BeautyPanel.this.isUnavailable()) {
                        return;
                    }
                    getMenuAdapter(BeautyPanel.this).notifyDataSetChanged();
                    if (assetsType == AssetsType.MOLE_DETECT) {
                        EventReporter.reportMoleDetectSuccess();
                    } else if (assetsType == AssetsType.TEXTURE) {
                        EventReporter.reportTextureSuccess();
                    }
                }

                private void notifyProgress(int position) {
                    if (BeautyPanel.this.isUnavailable()) {
                        return;
                    }
                    getMenuAdapter(BeautyPanel.this).notifyItemChanged(position);
                }

                private void notifyFailed(int position, AssetsType assetsType) {
                    if (BeautyPanel.this.isUnavailable()) {
                        return;
                    }
                    getMenuAdapter(BeautyPanel.this).notifyItemChanged(position);
                    ToastUtils.showText(getEditActivityForMenu(BeautyPanel.this).getString(R.string.net_error));
                    if (assetsType == AssetsType.MOLE_DETECT) {
                        EventReporter.reportMoleDetectFailure();
                    } else if (assetsType == AssetsType.TEXTURE) {
                        EventReporter.reportTextureFailure();
                    }
                }
            };
            // Joining an in-progress download adds a listener instead of starting a second
            // download of the same pack.
            if (AssetsDeliveryManager.getInstance().isDownloading(assetsType)) {
                AssetsDeliveryManager.getInstance().addListener(assetsType, downloadListener);
            } else {
                AssetsDeliveryManager.getInstance().startDownload(assetsType, downloadListener);
            }
            // Posted so the item is redrawn after the adapter has processed the tap.
            panelView.post(() -> notifyMenuItemChanged(position));

            if (assetsType == AssetsType.MOLE_DETECT) {
                EventReporter.reportMoleDetectDownload();
            } else if (assetsType == AssetsType.TEXTURE) {
                EventReporter.reportTextureDownload();
            } else {
                EventReporter.reportOtherDownload();
            }
            return false;
        }

        if (menuBean.id == MenuConst.MENU_MY_EDIT) {
            return toggleMenuBean(menuBean);
        } else {
            // The scroll style depends on disableScroll: smartShow when it is true, otherwise the
            // item is scrolled to the middle.
            if (disableScroll) {
                menuRecycler.smartShow(position);
            } else {
                menuRecycler.scrollToMiddleQuickly(position);
            }
        }

        selectedMenu = menuBean;
        if (selectedMenu.id == MenuConst.MENU_BEAUTY_TUNING) {
            showTuningTip();
        } else if (selectedMenu.id == MenuConst.MENU_BEAUTY_SKIN) {
            showSkinTip();
        } else if (selectedMenu.id == MenuConst.MENU_BEAUTY_REFLECTOR) {
            showReflectorTip();
        }
        // Face detection is refreshed here only while paused; during playback the progress
        // callbacks keep it current.
        long time = editHost.getDecoderPositionUs();
        if (!activity.isEditorPlaying()) {
            updateFaceDetection(time);
        }
        // Whole-face menus skip the check, so a selected face index beyond the detected count is
        // kept for them.
        if (selectedMenu.id != MenuConst.MENU_BEAUTY_TUNING && selectedMenu.id != MenuConst.MENU_BEAUTY_SKIN && selectedMenu.id != MenuConst.MENU_BEAUTY_REFLECTOR) {
            switchFaceIfOutOfRange(time);
        }
        refreshSeekBars();
        return true;
    }

    /**
     * Returns the new shown state; tapping MY_EDIT while it is not selected opens the records
     * panel, tapping it again closes it.
     */
    public final boolean toggleMenuBean(MenuBean menuBean) {
        boolean shown = !menuAdapter.isSelected(menuBean);
        setPanelVisible(shown);
        return shown;
    }

    private void selectMenuBean(MenuBean menuBean) {
        menuAdapter.selectItem(menuBean);
    }

    private void notifyMenuItemChanged(int position) {
        menuAdapter.notifyItemChanged(position);
    }

    /**
     * Runs 500 ms after scheduleFaceCheck; a tap on the face button in between increments
     * faceClickCount and makes this a no-op. Otherwise the click toggles the face button, which
     * deselects it when it is still selected.
     */
    private void clickFaceIfCurrent(int count) {
        if (!isUnavailable() && count == faceClickCount) {
            faceButton.callOnClick();
        }
    }

    /**
     * Runs 500 ms after scheduleFaceDeselect and acts only if no newer deselect was scheduled.
     */
    private void deselectFaceIfCurrent(int count) {
        if (!isUnavailable() && count == faceDeselectCount) {
            faceButton.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    private void scrollToFirstItem() {
        if (isUnavailable()) {
            return;
        }
        showSavedTip(menuRecycler.getChildAt(0));
    }

    /**
     * Toggles the one-key preset on the current segment. Taps within 200 ms of the last one are
     * dropped unless a one-key request is pending, which lets the programmatic click from
     * maybeShowOneKeyTip through.
     */
    private void onOneKeyClicked(View v) {
        if (!ClickThrottle.isIntervalElapsed(200) && !oneKeyRequested) {
            return;
        }
        // When the panel is not showing, the tap opens it and records the request;
        // maybeShowOneKeyTip finishes the action later.
        if (!isPanelShowing()) {
            oneKeyRequested = true;
            oneKeyTipShown = false;
            activity.rootLayout.setIntercept(false);
            activity.selectMenu(7);
            return;
        }
        EventReporter.reportOneKeyClick();
        // The playing state is read before any pause, so setEditPanelVisible() receives whether playback
        // was running at the click.
        boolean playing = editHost.isDecoderPlaying();
        if (currentSegment == null && selectSegmentAtTime(getCurrentPosition())) {
            activity.pausePlayback();
        } else if (currentSegment == null) {
            enableFaceAndSplit();
        }
        if (currentSegment == null) {
            return;
        }
        // A segment already marked one-key is taken out of the preset and unflagged; otherwise all
        // adjustments are cleared, the preset is written and the overlay shown.
        if (currentSegment.editInfo.usedOneKey) {
            resetToOneKeyPreset(currentSegment.editInfo);
        } else {
            currentSegment.editInfo.resetAdjustParams();
            setOneKeyIntensities(currentSegment.editInfo);
            notifyEditChanged();
        }
        refreshMenuState();
        refreshAllPanels();
        validateRecord();
        pushSegmentStep();
        updateMenuEditFlags();
        setEditPanelVisible(playing);
    }

    /**
     * Main-thread half of onRangeChanged: refreshes faces, corrects an out-of-range face selection
     * and updates the one-key label for the new position.
     */
    private void savePlaybackTime(long time) {
        if (isUnavailable()) {
            return;
        }
        updateFaceDetection(time);
        switchFaceIfOutOfRange(time);
        refreshOneKeyButton();
    }

    /**
     * Main-thread half of onSegmentChanged; the seek bars are reset only when the selected face
     * has no segment at that time, since currentSegment itself is not changed here.
     */
    private void syncFaceAt(long time) {
        updateFaceDetection(time);
        switchFaceIfOutOfRange(time);
        if (SegmentPool.getInstance().findContainTimeBeautySegment(time, EditStatus.selectedFace) == null) {
            refreshSeekBars();
        }
    }

    public static void createSegmentForPlayhead(BeautyPanel $this) {
        $this.enableFaceAndSplit();
    }

    /**
     * Stops playback and splits a new segment at the playhead, pushing an undo step only when a
     * segment was really created. Nothing happens until the GL surface reports ready.
     */
    public final void enableFaceAndSplit() {
        if (editHost == null || !editHost.isGlReady()) {
            return;
        }
        activity.stopPlayback(true);
        if (splitSegmentAtPlayhead()) {
            pushSegmentStep();
        }
    }

    public static VideoEditActivity getEditActivity(BeautyPanel $this) {
        return $this.activity;
    }

    public static long getCurrentTime(BeautyPanel $this) {
        return $this.getCurrentPosition();
    }

    public static boolean trySelectSegmentAtTime(BeautyPanel $this, long currentTime) {
        return $this.selectSegmentAtTime(currentTime);
    }

    public static VideoDrawer getEditController(BeautyPanel $this) {
        return $this.editHost;
    }

    public static VideoEditActivity getEditActivityForFace(BeautyPanel $this) {
        return $this.activity;
    }

    public static void refreshPanelInfo(BeautyPanel $this) {
        $this.refreshAllPanels();
    }

    /**
     * Creates a segment for the selected face from a start point up to the next segment of that
     * face or the end of the video. Example: with start at 2 s, a later segment at 5 s and a 10 s
     * video, the new segment spans 2 s to 5 s; with no later segment it spans 2 s to 10 s.
     */
    public final boolean splitSegmentAtPlayhead() {
        long start;
        // The start is 0 when isValidSelection accepts the selected face's segment ids, otherwise
        // the end of the last segment on the progress bar.
        if (isValidSelection(SegmentPool.getInstance().findBeautySegmentsId(EditStatus.selectedFace))) {
            start = 0L;
        } else {
            start = activity.getProgressBar().getLastSegmentEnd();
        }
        long duration = editHost.getDurationUs();
        long finish;
        EditSegment<BeautyEditInfo> nextSegment = SegmentPool.getInstance().findNextBeautySegment(start, EditStatus.selectedFace);
        finish = nextSegment != null ? nextSegment.startTime : duration;

        // Returns false, creating nothing, when checkSegmentLength rejects the span.
        if (!checkSegmentLength(start, finish)) {
            return false;
        }

        EditSegment<BeautyEditInfo> belongSegment = SegmentPool.getInstance().findContainTimeBeautySegment(start, EditStatus.selectedFace);
        EditSegment<BeautyEditInfo> segment;
        // A segment that already contains the start point is copied so the new segment begins with
        // its intensities; otherwise a fresh edit info is tied to the selected face.
        if (belongSegment != null) {
            segment = belongSegment.instanceCopy(false);
            segment.startTime = start;
            segment.endTime = finish;
        } else {
            segment = new EditSegment<>();
            segment.startTime = start;
            segment.endTime = finish;

            BeautyEditInfo editInfo = new BeautyEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addBeautySegment(segment);
        activity.getProgressBar().addSegmentBar(segment.id, segment.startTime, segment.endTime, duration, true);
        currentSegment = segment;
        return true;
    }

    /**
     * Reads the detection result for the given time, shows or hides the no-face toast and face
     * button, draws face rectangles when the face button is selected, and either shows the
     * first-time multi-face prompt or the one-key tip.
     */
    public final void updateFaceDetection(long time) {
        if (isActivityGone()) {
            return;
        }
        float[] fs = DetectUtils.getFaceFeatures(time);
        boolean hasFace = fs != null && fs[0] > 1;
        boolean noFace = fs != null && fs[0] == 0;
        // The no-face toast is suppressed during playback and for whole-face menus, where no face
        // is required.
        boolean showNoFaceTip = noFace && !activity.isEditorPlaying() && isAdjustableMenu();
        activity.showToastDefault(showNoFaceTip, getString(R.string.no_face_tip));
        showFaceGuide();
        // The face button is hidden whenever hasFace is false, including when no detection data
        // exists for that time.
        if (!hasFace) {
            hideView(faceButton);
            activity.getPersonMarkView().setRects((RectF[]) null);
            if (!pendingFaceTip) {
                maybeShowOneKeyTip();
            }
            return;
        }
        // Detection succeeded, so an action held by clearActionPending is released before the face
        // UI is refreshed.
        clearActionPending();
        faceButton.setVisibility(View.VISIBLE);

        if (faceButton.isSelected()) {
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBounds(fs));
        }

        if (!showMultiFaceSelect(fs)) {
            maybeShowOneKeyTip();
        }
    }

    /**
     * Toggles face selection mode. Turning it on pauses playback and redraws the face rectangles
     * at the decoder position; turning it off clears them. Each tap also cancels a pending
     * automatic click from scheduleFaceCheck.
     */
    private void onFaceButtonClicked(View v) {
        faceClickCount++;
        if (!faceButton.isSelected()) {
            faceButton.setSelected(true);
            activity.pausePlayback();
            activity.refreshEditorView();
            updateFaceDetection(editHost.getDecoderPositionUs());
            return;
        }
        faceButton.setSelected(false);
        activity.getPersonMarkView().setRects((RectF[]) null);
    }

    /**
     * Null selection counts as adjustable; only the three whole-face menus are excluded, which
     * disables the no-face toast and face-range check for them.
     */
    public final boolean isAdjustableMenu() {
        return selectedMenu == null || (selectedMenu.id != MenuConst.MENU_BEAUTY_TUNING
                && selectedMenu.id != MenuConst.MENU_BEAUTY_SKIN
                && selectedMenu.id != MenuConst.MENU_BEAUTY_REFLECTOR);
    }

    /**
     * These three tips share one message and each shows once, tracked by its own EditStatus flag.
     */
    public final void showSkinTip() {
        if (!EditStatus.showedBeautySkinTip) {
            EditStatus.setShowedBeautySkinTip();
            ToastUtils.showText(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    public final void showReflectorTip() {
        if (!EditStatus.showedBeautyReflectorTip) {
            EditStatus.setShowedBeautyReflectorTip();
            ToastUtils.showText(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    public final void showTuningTip() {
        if (!EditStatus.showedBeautyTuningTip) {
            EditStatus.setShowedBeautyTuningTip();
            ToastUtils.showText(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    /**
     * Shown only until EditStatus records it: pauses, draws all face rectangles with the selected
     * one marked, shows the choose-face tip and leaves the face button selected. Returns false
     * when it was already shown.
     */
    public final boolean showMultiFaceSelect(float[] faceFeature) {
        if (!needsMultiFaceTip()) {
            return false;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.pausePlayback();
        activity.refreshEditorView();
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBounds(faceFeature));
        showDetectTip(DetectData.InfoType.FACE, getString(R.string.choose_face_tip));
        faceButton.setSelected(true);
        return true;
    }

    /**
     * Callback from the person mark view. A negative index or the already selected face only runs
     * the tip and pending action; a new face moves the progress bar highlight, clears
     * currentSegment, reselects by playhead and pushes an undo step. The face button is
     * auto-toggled 500 ms later.
     */
    private void onFaceSelected(int face) {
        scheduleFaceCheck();
        if (face < 0 || EditStatus.selectedFace == face) {
            maybeShowOneKeyTip();
            runPendingAction();
            return;
        }
        activity.pausePlayback();
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        setFaceSegmentsSelected(face, true);
        EditStatus.selectedFace = face;
        currentSegment = null;

        activity.getPersonMarkView().setSelectRect(face);
        selectSegmentAtTime(getCurrentPosition());
        refreshAllPanels();
        pushSegmentStep();
        updateMenuEditFlags();
        maybeShowOneKeyTip();
        runPendingAction();
    }

    /**
     * setFace(true) is applied on every call; hiding also clears the rectangles so they do not
     * reappear stale on the next show.
     */
    public final void setFaceViewVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    /**
     * The save entry is enabled only for a current segment that isAdjusted reports as edited;
     * before the entry exists the call is skipped.
     */
    public void refreshSaveEnabled() {
        if (myEditEntry == null) {
            return;
        }
        boolean enabled = this.currentSegment != null && this.currentSegment.editInfo.isAdjusted();
        myEditEntry.setEnabled(enabled);
    }

    /**
     * Recomputes the edited dot on each menu from the current segment and redraws only items whose
     * flag changed. With no segment every flag is cleared. Correction counts any nonzero value,
     * negatives included, while the other menus count only positive values.
     */
    public final void updateMenuEditFlags() {
        if (!isPanelShowing() || menuBeans == null) {
            return;
        }

        for (MenuBean menuBean : menuBeans) {
            boolean lastEdit = menuBean.hasEdit;
            menuBean.hasEdit = false;
            if (currentSegment != null) {
                if (menuBean.id == MenuConst.MENU_BEAUTY_SMOOTH) {
                    menuBean.hasEdit = currentSegment.editInfo.smoothIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_SKIN_TEXTURE) {
                    menuBean.hasEdit = currentSegment.editInfo.skinTextureIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_ACNE) {
                    menuBean.hasEdit = currentSegment.editInfo.acneIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_TEETH) {
                    menuBean.hasEdit = currentSegment.editInfo.teethIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_EYEBAG) {
                    menuBean.hasEdit = currentSegment.editInfo.eyebagIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_NASOLABIAL) {
                    menuBean.hasEdit = currentSegment.editInfo.nasolabialIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_MATTE) {
                    menuBean.hasEdit = currentSegment.editInfo.matteIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_HIGHLIGHT) {
                    menuBean.hasEdit = currentSegment.editInfo.highlightIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN) {
                    menuBean.hasEdit = currentSegment.editInfo.lipsBrightenIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN) {
                    menuBean.hasEdit = currentSegment.editInfo.eyesBrightenIntensity > 0;

                } else if (menuBean.id == MenuConst.MENU_BEAUTY_REFLECTOR) {
                    menuBean.hasEdit = currentSegment.editInfo.reflectorIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_TUNING) {
                    menuBean.hasEdit = currentSegment.editInfo.tuningIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_ANTI_RED) {
                    menuBean.hasEdit = currentSegment.editInfo.antiRedIntensity > 0;
                } else if (menuBean.id == MenuConst.MENU_BEAUTY_CORRECTION) {
                    menuBean.hasEdit = GeometryUtil.isNotEqual(currentSegment.editInfo.correctionIntensity, 0);
                }
            }

            if (lastEdit != menuBean.hasEdit) {
                int index = menuAdapter.indexOfItem(menuBean);
                menuAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Drops the link to a saved record once any value has been changed away from it, so the
     * records list stops highlighting it.
     */
    public final void validateRecord() {
        if (currentSegment == null) {
            return;
        }
        BeautyEditInfo editInfo = currentSegment.editInfo;
        if (editInfo == null) {
            return;
        }

        if (editInfo.record != null && !isRecordSame(editInfo.record, editInfo)) {
            editInfo.record = null;
            notifyRecordSelected(null);
        }
    }

    public final boolean isMenuOnRightBar(int menuId) {
        return menuId == MenuConst.MENU_BEAUTY_SKIN || menuId == MenuConst.MENU_BEAUTY_CORRECTION;
    }

    /**
     * Only during a trial, once, and only when faces are detected at the decoder position: it
     * marks the tip as pending and selects the first face rectangle.
     */
    public final void showFaceGuide() {
        if (activity.trialing && !guideShown && editHost != null) {
            float[] fs = DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs());
            RectF[] rectFArr = FaceRectUtils.parseFaceBounds(fs);
            if (rectFArr == null) {
                return;
            }

            pendingFaceTip = true;
            guideShown = true;
            selectRange(rectFArr[0]);
        }
    }

    /**
     * Resets the selection to face 0 when the selected index is beyond the detected count.
     * Example: selectedFace 2 with a first element of 2 gives 3 > 2, so the selection moves to
     * face 0. A first element of 0 or missing data never triggers the switch.
     */
    public final void switchFaceIfOutOfRange(long timeUs) {
        if (isUnavailable() || !isPanelShowing()) {
            return;
        }
        float[] fs = DetectUtils.getFaceFeatures(timeUs);
        boolean outOfRange = fs != null && fs[0] > 0 && (EditStatus.selectedFace + 1) > fs[0];
        if (!isAdjustableMenu() || !outOfRange) {
            return;
        }
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        EditStatus.selectedFace = 0;
        setFaceSegmentsSelected(EditStatus.selectedFace, true);

        faceButton.setSelected(true);
        updateFaceDetection(editHost.getDecoderPositionUs());
        // The tip shows the face number counting from 1.
        String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTipAbove(true, text);
        // The old face's segment no longer applies; the next playhead update reselects one for
        // face 0.
        currentSegment = null;
        scheduleFaceDeselect();
    }

    public final void setFaceSegmentsSelected(int targetIndex, boolean selected) {
        List<Integer> idList = SegmentPool.getInstance().findBeautySegmentsId(targetIndex);
        activity.getProgressBar().setSegmentsSelected(idList, selected, -1);
    }

    /**
     * Zeroes all fifteen intensities, clears the record link and one-key flag, refreshes the panel
     * and pushes an undo step; used when the records list selects none.
     */
    public final void resetAllIntensities() {
        if (currentSegment == null) {
            return;
        }

        BeautyEditInfo editInfo = currentSegment.editInfo;
        editInfo.record = null;

        editInfo.smoothIntensity = 0f;
        editInfo.acneIntensity = 0f;
        editInfo.skinTextureIntensity = 0f;
        editInfo.teethIntensity = 0f;
        editInfo.eyebagIntensity = 0f;
        editInfo.nasolabialIntensity = 0f;
        editInfo.matteIntensity = 0f;
        editInfo.highlightIntensity = 0f;
        editInfo.eyesBrightenIntensity = 0f;
        editInfo.lipsBrightenIntensity = 0f;

        editInfo.skinIntensity = 0f;
        editInfo.tuningIntensity = 0f;
        editInfo.reflectorIntensity = 0f;
        editInfo.antiRedIntensity = 0f;
        editInfo.correctionIntensity = 0f;

        editInfo.usedOneKey = false;

        setEditPanelVisible(true);

        notifyRecordSelected(null);
        refreshOneKeyButton();
        refreshSaveEnabled();
        refreshMenuState();
        pushSegmentStep();
    }

    /**
     * Takes the segment out of the one-key state; setIntensitiesIfUnequals receives the preset as
     * reference and the flag is cleared afterwards.
     */
    public final void resetToOneKeyPreset(BeautyEditInfo editInfo) {
        BeautyEditInfo oneKeyEditInfo = new BeautyEditInfo();
        setOneKeyIntensities(oneKeyEditInfo);
        editInfo.setIntensitiesIfUnequals(oneKeyEditInfo);
        editInfo.usedOneKey = false;
    }

    /**
     * The segment must already be in the pool; restoreSegments only calls this for ids it found
     * there. Intensities, record link and range are updated in place so the pooled object keeps
     * its identity.
     */
    public final void mergeSegment(EditSegment<BeautyEditInfo> newSegment) {
        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findBeautySegment(newSegment.id);
        segment.editInfo.updateIntensities(newSegment.editInfo);
        segment.editInfo.record = newSegment.editInfo.record;
        segment.startTime = newSegment.startTime;
        segment.endTime = newSegment.endTime;
        
        activity.getProgressBar().updateSegmentRange(newSegment.id, newSegment.startTime, newSegment.endTime);
    }

    /**
     * Clears currentSegment when it is the deleted segment so no later edit writes into a segment
     * no longer in the pool.
     */
    public final void deleteSegment(int targetSegmentId) {
        SegmentPool.getInstance().deleteBeautySegment(targetSegmentId);
        if (currentSegment != null && currentSegment.id == targetSegmentId) {
            currentSegment = null;
        }
        activity.getProgressBar().removeSegmentMark(targetSegmentId);
    }

    /**
     * Updates every view that depends on currentSegment; call it after any change of current
     * segment or its values.
     */
    public final void refreshAllPanels() {
        refreshSeekBars();
        refreshOneKeyButton();
        refreshSaveEnabled();
        refreshRecordFromSegment();
    }

    public final void refreshRecordFromSegment() {
        BeautyEditInfo editInfo = currentSegment != null ? currentSegment.editInfo : null;
        notifyRecordSelected(editInfo != null ? editInfo.record : null);
    }

    /**
     * Called when playback starts: the current segment loses its progress bar highlight, but
     * currentSegment is kept.
     */
    public final void commitCurrentSegment() {
        if (currentSegment == null) {
            return;
        }
        activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
        refreshAllPanels();
    }

    public final void notifyEditChanged() {
        EditOverlay.showOverlay(activity);
    }

    public final void removeOneKeyOverlay() {
        if (overlayImage == null) {
            return;
        }
        oneKeyButton.setEnabled(true);
        activity.rootLayout.removeView(overlayImage);
        overlayImage = null;
    }

    /**
     * Reads the segment at the playhead for the selected face rather than currentSegment, so the
     * button reflects the frame shown even when the current segment lies elsewhere.
     */
    public final void refreshOneKeyButton() {
        long selectedTime = getCurrentPosition();
        EditSegment<BeautyEditInfo> applyAtSamePositionSegment =
                SegmentPool.getInstance().findContainTimeBeautySegment(selectedTime, EditStatus.selectedFace);
        final boolean isUseOneKey = applyAtSamePositionSegment != null
                && applyAtSamePositionSegment.editInfo.usedOneKey;
        oneKeyButton.setSelected(isUseOneKey);
        oneKeyNameText.setText(getString(isUseOneKey ?
                R.string.menu_close_enhance : R.string.menu_magic_enhance));
    }

    /**
     * Seeds the local stack with the activity's latest beauty step, giving the first undo a
     * baseline.
     */
    public final void pushCurrentStep() {
        SegmentStep<BeautyEditInfo> segments = (SegmentStep<BeautyEditInfo>) activity.peekStep(getStepId());
        stepStacker.push(segments);
    }

    /**
     * Snapshots the whole beauty pool, all faces, together with the selected face. Each segment is
     * stored as instanceCopy(true) instead of the pooled object, and the undo and redo buttons are
     * refreshed.
     */
    public final void pushSegmentStep() {
        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        List<EditSegment<BeautyEditInfo>> newList = new ArrayList<>(segmentList.size());
        for (EditSegment<BeautyEditInfo> segment : segmentList) {
            newList.add(segment.instanceCopy(true));
        }
        SegmentStep<BeautyEditInfo> step = new SegmentStep<>(getStepId(), newList, EditStatus.selectedFace);

        stepStacker.push(step);
        updateHistoryButtons();
    }

    public final void updateHistoryButtons() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Hands the latest local snapshot to the activity's history if it differs from the step the
     * activity already holds, then empties the local stack.
     */
    public final void restoreStepFromStack() {
        EditStep pushedStep = stepStacker.peekCurrent();

        stepStacker.clear();
        if (pushedStep != null && pushedStep != activity.peekStep(getStepId())) {
            activity.pushStep(pushedStep);
        }
    }

    /**
     * Makes the pool match a snapshot: segments whose id is in the pool are merged, others are
     * added, and pooled ids absent from the snapshot are deleted. A null snapshot deletes every
     * segment. idList is captured before adding, so newly added segments are never deleted in the
     * same pass.
     */
    public final void restoreSegments(SegmentStep<BeautyEditInfo> step) {
        switchFaceForStep(step);

        List<Integer> idList = SegmentPool.getInstance().findBeautySegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<BeautyEditInfo> segment : step.segments) {
                boolean mergeSegment = false;
                for (int id : idList) {
                    if (segment.id == id) {
                        mergeSegment = true;
                        mergeSegment(segment);
                        break;
                    }
                }
                if (!mergeSegment) {
                    addSegmentFromStep(segment);
                }
            }

            for (int id : idList) {
                if (step.isExistId(id)) {
                    continue;
                }
                deleteSegment(id);
            }
        } else {
            for (int id : idList) {
                deleteSegment(id);
            }
        }

        // Beauty rendering is switched on while the panel shows, otherwise only if some segment is
        // adjusted.
        updateAdjustedState(isPanelShowing());
        onUpdate();
    }

    /**
     * Switches to the face stored in the snapshot, face 0 for a null snapshot. While the panel is
     * hidden only the index changes; while showing, the same UI as switchFaceIfOutOfRange is
     * applied.
     */
    public final void switchFaceForStep(SegmentStep<BeautyEditInfo> step) {
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isPanelShowing()) {
            EditStatus.selectedFace = person;
            return;
        }
        activity.pausePlayback();
        activity.refreshEditorView();
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        setFaceSegmentsSelected(person, true);
        EditStatus.selectedFace = person;
        faceButton.setSelected(true);
        updateFaceDetection(editHost.getDecoderPositionUs());
        String text = String.format(getString(R.string.switch_face), person + 1);
        activity.showTipAbove(true, text);
        currentSegment = null;
        scheduleFaceDeselect();
    }

    /**
     * The pool receives a copy of the snapshot segment. Its mark is highlighted only when it
     * belongs to the selected face and the panel is showing.
     */
    public final void addSegmentFromStep(EditSegment<BeautyEditInfo> step) {
        SegmentPool.getInstance().addBeautySegment(step.instanceCopy(true));
        boolean selected = step.editInfo.targetIndex == EditStatus.selectedFace;
        selected = selected && isPanelShowing();
        activity.getProgressBar().addSegmentMark(step.id, step.startTime, step.endTime, editHost.getDurationUs(), selected, false);
    }

    public final void refreshMenuState() {
        updateMenuEnabled(false);
    }

    /**
     * Recomputes proEditActive and passes it to the activity's menu entry; the adapter is
     * refreshed only when the panel is showing.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void updateMenuEnabled(boolean firstSwitch) {
        this.proEditActive = hasProBeanUsed() && !VipManager.getInstance().isFeatureOpen();
        activity.selectMenuPair(7, proEditActive, firstSwitch);

        if (menuAdapter != null && isPanelShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every pooled segment, for all faces, and flags each pro menu that any segment uses,
     * stopping the inner scan at the first hit. Each pro menu id is matched to one intensity field
     * by number; a pro menu whose id matches none stays unflagged. Non-pro menus are always reset.
     */
    public final boolean hasProBeanUsed() {
        if (menuBeans == null) {
            return false;
        }
        boolean hasUsedProBean = false;
        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.proBean()) {
                menuBean.usedPro = false;
                for (EditSegment segment : segmentList) {
                    if (menuBean.id == 401) {
                        menuBean.usedPro = ((BeautyEditInfo) segment.editInfo).teethIntensity > 0;
                    } else if (menuBean.id == 409) {
                        menuBean.usedPro = ((BeautyEditInfo) segment.editInfo).highlightIntensity > 0;
                    } else if (menuBean.id == 407) {
                        menuBean.usedPro = ((BeautyEditInfo) segment.editInfo).matteIntensity > 0;
                    } else if (menuBean.id == 411) {
                        menuBean.usedPro = ((BeautyEditInfo) segment.editInfo).lipsBrightenIntensity > 0;
                    } else if (menuBean.id == 406) {
                        menuBean.usedPro = ((BeautyEditInfo) segment.editInfo).skinTextureIntensity > 0;
                    } else if (menuBean.id == 405) {
                        menuBean.usedPro = ((BeautyEditInfo) segment.editInfo).acneIntensity > 0;
                    } else if (menuBean.id == 420) {
                        menuBean.usedPro = GeometryUtil.isNotEqual(((BeautyEditInfo) segment.editInfo).correctionIntensity, 0);
                    }

                    if (menuBean.usedPro) {
                        break;
                    }
                }
            } else {
                menuBean.usedPro = false;
            }

            hasUsedProBean |= menuBean.usedPro;
        }
        return hasUsedProBean;
    }

    @Override
    public int getStubId() {
        return R.id.stub_beauty_panel;
    }

    /**
     * Binds views from the inflated stub. The face button is the activity's own icon, so listeners
     * for it are attached in onShow rather than here.
     */
    @Override
    public void onViewInflated() {
        binding = BeautyRecordsBinding.bind(panelView);

        menuRecycler = binding.rvBeautyMenus;
        primarySeekBar = binding.sbBeautyUnidirectional;
        secondarySeekBar = binding.sbBeautyBidirectional;
        bottomRecycler = binding.rvBeautyRecords;
        hintText = binding.tvBeautyRecordsEmpty;
        statusText = binding.tvRecordsTip;
        overlayLayout = binding.flRecordsEmpty;

        faceButton = activity.extraIcon3;
        rootLayout = (ConstraintLayout) panelView;

        // Both bars share one listener; setupMenuList must follow so the menu list exists before
        // bindViewsAndSetup configures the records views.
        primarySeekBar.setSeekBarListener(seekBarListener);
        secondarySeekBar.setSeekBarListener(seekBarListener);

        setupMenuList();

        bindViewsAndSetup(bottomRecycler, hintText, statusText, overlayLayout);
    }

    /**
     * Builds the one-key button once and places it above the video bar in the activity's root
     * layout. It is inserted at surfaceContainer's index, just before that view in child order,
     * and starts hidden until onSubPanelHidden shows it.
     */
    public final void initOneKeyButton() {
        if (oneKeyButton != null) {
            return;
        }
        oneKeyButton = (ConstraintLayout) ViewInflater.inflate(activity, R.layout.layout_beauty_onekey, null);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // constraints anchoring the button to the video bar
        params.bottomToTop = R.id.ll_video_bar;
        params.startToStart = R.id.ll_video_bar;
        params.endToEnd = R.id.ll_video_bar;
        params.bottomMargin = ScreenUtils.dpToPx(10.0f);
        int index = activity.rootLayout.indexOfChild(activity.surfaceContainer);
        activity.rootLayout.addView(oneKeyButton, index, params);
        oneKeyButton.setOnClickListener(oneKeyClickListener);
        oneKeyNameText = (TextView) oneKeyButton.findViewById(R.id.tv_beauty_onekey_name);
        oneKeyButton.setVisibility(View.GONE);
    }

    public final void bindFaceButton() {
        faceButton.setOnClickListener(this::onFaceButtonClicked);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindRectSelectListener() {
        activity.getPersonMarkView().setRectSelectListener(this::onFaceSelected);
    }

    public final View.OnClickListener oneKeyClickListener = this::onOneKeyClicked;

    /**
     * The order matters: the local stack is seeded before any edit, listeners are attached before
     * detection runs, and the segment is selected before panels, flags and menu state are
     * refreshed. selectInitialMenu runs last so an intent-driven one-key click sees a current
     * state.
     */
    @Override
    public void onShow() {
        super.onShow();

        pushCurrentStep();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.Beauty));
        showFaceGuide();

        bindFaceButton();
        bindRectSelectListener();
        setFaceViewVisible(true);
        updateFaceDetection(editHost.getDecoderPositionUs());
        setFaceSegmentsSelected(EditStatus.selectedFace, true);
        selectSegmentAtTime(getCurrentPosition());
        refreshAllPanels();
        updateMenuEditFlags();
        updateHistoryButtons();
        updateMenuEnabled(true);
        updateAdjustedState(true);
        selectInitialMenu();
        if (FeatureGate.isDeviceSupported()) {
            VideoDetectManager.getInstance().startAcneLoading();
        }
    }

    /**
     * Clears face UI and currentSegment, then recomputes menu state and turns beauty rendering off
     * unless some segment is adjusted.
     */
    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        setFaceViewVisible(false);
        faceButton.setSelected(false);
        faceButton.setVisibility(View.INVISIBLE);
        activity.setTextTranslationY(0);
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        currentSegment = null;
        removeOneKeyOverlay();
        updateMenuEnabled(true);
        updateAdjustedState(false);

        // The pending one-key request does not survive a hide; it is folded into oneKeyWasShown
        // and cleared.
        oneKeyWasShown |= oneKeyRequested;
        oneKeyRequested = false;
        EditOverlay.removeOverlay(activity);
    }

    /**
     * After 100 ms the pending face tip is cleared so the one-key tip can appear once the show
     * animation has settled.
     */
    @Override
    public void onAfterShow() {
        super.onAfterShow();
        setInterceptMoment(100);
        ThreadUtils.runOnMainDelayed(this::clearPendingFaceTip, 100);
    }

    private void clearPendingFaceTip() {
        if (isUnavailable()) {
            return;
        }
        pendingFaceTip = false;
        maybeShowOneKeyTip();
    }

    @Override
    public void onGuideDismissed() {
        EditStatus.setBeautyShowedUseLastRecord(2);
    }

    @Override
    public void onEditStart() {
        super.onEditStart();
        if (isInflated()) {
            updateProTrialCount();
        }
    }

    /**
     * Counts one trial use per edit start while a pro menu is in use and fewer than three trials
     * have been used outside model mode.
     */
    public final void updateProTrialCount() {
        if (this.proEditActive && canUseProTrial()) {
            EditStatus.updateBeautyProTrialCount();
        }
    }

    public final boolean canUseProTrial() {
        return !activity.useModel && EditStatus.beautyProTrialCount < 3;
    }

    /**
     * Refreshes panels when the playhead enters another segment or leaves the current one.
     */
    @Override
    public void onTimeChanged(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        boolean rangeChanged = checkSegmentRange(timeUs);
        if (selectSegmentAtTime(timeUs) || rangeChanged) {
            refreshAllPanels();
        }
    }

    /**
     * Unhighlights the current segment once the time lies outside it and reports true, but keeps
     * currentSegment.
     */
    public final boolean checkSegmentRange(long timeUs) {
        if (currentSegment != null && !currentSegment.timeWithin(timeUs)) {
            activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            return true;
        }
        return false;
    }

    /**
     * Segments are locked on the playback controller while a finger is down and unlocked on
     * release.
     */
    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        if (editHost == null) {
            return;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getPlaybackController().setSegmentsLockedAsync(true);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            editHost.getPlaybackController().setSegmentsLockedAsync(false);
        }
    }

    /**
     * Handled only while paused and visible; during playback the face UI is not refreshed on each
     * progress tick.
     */
    @Override
    public void onProgress(long timeUs, int flag) {
        if (isPanelShowing() && editHost != null && !editHost.isDecoderPlaying()) {
            updateFaceDetection(editHost.getDecoderPositionUs());
            super.onProgress(timeUs, flag);
        }
    }

    /**
     * Frames rejected by TapGuard are dropped, and the work is posted to the main thread.
     */
    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        if (!TapGuard.skipFrame() && !isUnavailable()) {
            ThreadUtils.runOnMain(() -> savePlaybackTime(timeUs));
        }
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        if (!TapGuard.skipFrame() && !isUnavailable()) {
            ThreadUtils.runOnMain(() -> syncFaceAt(currentUs));
        }
    }

    /**
     * Posted to main because the callback may arrive from the playback side.
     */
    @Override
    public void onPlayStarted() {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnMain(() -> commitCurrentSegment());
    }

    @Override
    public void onTimeSeek(long time) {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnMain(() -> onSeekTimeChanged(time));
    }

    @Override
    public void onRecordsChanged() {
        EditRecordStore.flushBeautyRecords();
    }

    @Override
    public List<BeautyEditRecord> loadRecords() {
        return EditRecordStore.getBeautyRecords();
    }

    @Override
    public void detachRecord(BeautyEditRecord record) {
        EditRecordStore.removeBeautyRecord(record);
    }

    @Override
    public void captureEditState() {
        EditStatus.setBeautyShowedEditRecordSaveTip();
    }

    @Override
    public void reloadRecords() {
        EditStatus.setBeautyShowedRecordPresetTip();
    }

    /**
     * visible refers to the records list: while it shows, the active bar is hidden and the menu is
     * reset to the start and locked; when it hides, highlighting, scrolling and the bar come back.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (selectedMenu != null && isMenuOnRightBar(selectedMenu.id)) {
            secondarySeekBar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        } else {
            primarySeekBar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
        if (visible) {
            menuAdapter.setHighlightSelected(false);
            menuRecycler.scrollToPosition(0);
            setMenuScrollable(false);
        } else {
            menuAdapter.setHighlightSelected(true);
            menuAdapter.setSelectedItem(selectedMenu);
            setMenuScrollable(true);
            refreshSeekBars();
        }
    }

    public final void setMenuScrollable(boolean scrollable) {
        SmoothLinearLayoutManager layoutManager = (SmoothLinearLayoutManager) menuRecycler.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setCanScroll(scrollable);
        }
    }

    @Override
    public void onRecordDeleted(BeautyEditRecord record) {
        if (getRecordCount() == 0) {
            setPanelVisible(false);
        }
    }

    /**
     * Selecting the none entry clears all intensities; any other record is applied through
     * saveRecord with its confirmation.
     */
    @Override
    public void onRecordSelected(BeautyEditRecord record, boolean isNone) {
        if (isNone) {
            resetAllIntensities();
        } else {
            saveRecord(record);
        }
    }

    /**
     * The saved tip is anchored to the first child after the scroll has been laid out, hence the
     * post.
     */
    @Override
    public void refreshRecordList() {
        menuRecycler.scrollToPosition(0);
        menuRecycler.post(() -> scrollToFirstItem());
    }

    /**
     * Inserts the MY_EDIT entry at position 0 unless it is already there, so repeated calls add it
     * only once.
     */
    @Override
    public void prepareSaveRecord() {
        if (menuBeans.isEmpty() || menuBeans.get(0).id != MenuConst.MENU_MY_EDIT) {
            menuBeans.add(0, new MenuBean(MenuConst.MENU_MY_EDIT, getString(R.string.menu_myedit), R.drawable.xt_selector_myedit_menu, "myedit"));
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current segment's values as a new record named from the current time, with a
     * preview written to the cover path. Returns false, saving nothing, when no segment is
     * current.
     */
    @Override
    public boolean canSaveRecord() {
        if (this.currentSegment == null) {
            return false;
        }
        BeautyEditInfo editInfo = this.currentSegment.editInfo;

        long timestamp = System.currentTimeMillis();
        String name = EditRecordStore.toJpgName(String.valueOf(timestamp));
        String coverPath = EditRecordStore.getCoverPath(name);

        BeautyEditRecord record = new BeautyEditRecord(name, timestamp);
        record.usedOneKey = editInfo.usedOneKey;
        record.smoothIntensity = editInfo.smoothIntensity;
        record.acneIntensity = editInfo.acneIntensity;
        record.skinTextureIntensity = editInfo.skinTextureIntensity;
        record.teethIntensity = editInfo.teethIntensity;
        record.eyebagIntensity = editInfo.eyebagIntensity;
        record.nasolabialIntensity = editInfo.nasolabialIntensity;
        record.matteIntensity = editInfo.matteIntensity;
        record.highlightIntensity = editInfo.highlightIntensity;
        record.eyeBrightenIntensity = editInfo.eyesBrightenIntensity;
        record.lipsBrightenIntensity = editInfo.lipsBrightenIntensity;

        record.skinIntensity = editInfo.skinIntensity;
        record.tuningIntensity = editInfo.tuningIntensity;
        record.reflectorIntensity = editInfo.reflectorIntensity;
        record.antiRedIntensity = editInfo.antiRedIntensity;
        record.correctionIntensity = editInfo.correctionIntensity;

        captureRecordPreview(coverPath);

        EditRecordStore.saveBeautyRecord(record);
        EditStatus.setSavedBeautyEditRecord();
        return true;
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.beautyRecordCount();
    }

    /**
     * Reports analytics across all pooled segments of every face: each item is reported once per
     * save when any segment uses it, followed by one summary event if any item was used. Skin
     * counts any nonzero value, the others only positive ones.
     */
    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }
        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        if (segmentList == null || segmentList.size() == 0) {
            return;
        }
        boolean usedOneKey = false;
        boolean smooth = false;
        boolean acne = false;
        boolean texture = false;
        boolean teeth = false;
        boolean eyebags = false;
        boolean nasolabial = false;
        boolean matte = false;
        boolean highlight = false;
        boolean brightLips = false;
        boolean brightEye = false;
        boolean tuning = false;
        boolean skin = false;
        boolean reflector = false;
        for (EditSegment<BeautyEditInfo> segment : segmentList) {
            BeautyEditInfo editInfo = segment.editInfo;
            if (editInfo == null) {
                continue;
            }
            usedOneKey |= editInfo.usedOneKey;
            smooth |= editInfo.smoothIntensity > 0;
            acne |= editInfo.acneIntensity > 0;
            texture |= editInfo.skinTextureIntensity > 0;
            teeth |= editInfo.teethIntensity > 0;
            eyebags |= editInfo.eyebagIntensity > 0;
            nasolabial |= editInfo.nasolabialIntensity > 0;
            matte |= editInfo.matteIntensity > 0;
            highlight |= editInfo.highlightIntensity > 0;
            brightLips |= editInfo.lipsBrightenIntensity > 0;
            brightEye |= editInfo.eyesBrightenIntensity > 0;
            skin |= editInfo.skinIntensity != 0;
            tuning |= editInfo.tuningIntensity > 0;
            reflector |= editInfo.reflectorIntensity > 0;
            BeautyEditRecord record = editInfo.record;
        }
        if (usedOneKey) {
            EventReporter.reportOneKeySaved();
        }
        if (smooth) {
            EventReporter.reportBeautyItemSaved("smooth");
        }
        if (acne) {
            EventReporter.reportBeautyItemSaved("acne");
        }
        if (texture) {
            EventReporter.reportBeautyItemSaved("texture");
        }
        if (teeth) {
            EventReporter.reportBeautyItemSaved("teeth");
        }
        if (eyebags) {
            EventReporter.reportBeautyItemSaved("eyebags");
        }
        if (nasolabial) {
            EventReporter.reportBeautyItemSaved("nasolabial");
        }
        if (matte) {
            EventReporter.reportBeautyItemSaved("matte");
        }
        if (highlight) {
            EventReporter.reportBeautyItemSaved("highlight");
        }
        if (brightLips) {
            EventReporter.reportBeautyItemSaved("brightlips");
        }
        if (brightEye) {
            EventReporter.reportBeautyItemSaved("brighteye");
        }
        if (tuning) {
            EventReporter.reportBeautyItemSaved("tuning");
        }
        if (skin) {
            EventReporter.reportBeautyItemSaved("skin");
        }
        if (reflector) {
            EventReporter.reportBeautyItemSaved("reflector");
        }
        if (smooth || acne || texture || teeth || eyebags || nasolabial || matte || highlight || brightLips
                || brightEye || tuning || skin || reflector) {
            EventReporter.reportBeautySaved();
        }
    }

    /**
     * Steps of other edit types are ignored. While hidden the pushed step is applied directly;
     * while showing the local stack advances with next() and the result is restored, then the
     * segment under the playhead is selected and the UI refreshed.
     */
    @Override
    public void onStepChanged(EditStep pushedStep) {
        if (pushedStep != null && pushedStep.editType != getStepId()) {
            return;
        }
        if (!isPanelShowing()) {
            restoreSegments((SegmentStep<BeautyEditInfo>) pushedStep);
            refreshMenuState();
            return;
        }
        restoreSegments(stepStacker.next());
        long time = getCurrentPosition();
        checkSegmentRange(time);
        selectSegmentAtTimeOrRefresh(time);
        updateHistoryButtons();
        refreshMenuState();
        refreshAllPanels();
        updateMenuEditFlags();
        refreshOneKeyButton();
    }

    /**
     * Mirror of onStepChanged using prev(); while hidden the new step is restored only when both
     * steps belong to this edit type, a null new step counting as one.
     */
    @Override
    public void onStepReplaced(EditStep removedStep, EditStep newStep) {
        if (!isPanelShowing()) {
            if (removedStep != null && removedStep.editType == getStepId() &
                    (newStep == null || newStep.editType == getStepId())) {
                restoreSegments((SegmentStep<BeautyEditInfo>) newStep);
                refreshMenuState();
            }
            return;
        }
        restoreSegments(stepStacker.prev());
        long time = getCurrentPosition();
        checkSegmentRange(time);
        selectSegmentAtTimeOrRefresh(time);
        updateHistoryButtons();
        refreshMenuState();
        refreshAllPanels();
        updateMenuEditFlags();
        refreshOneKeyButton();
    }

    /**
     * Applies a step from outside the panel without touching the local stack.
     */
    @Override
    public void onStepApplied(EditStep newStep) {
        restoreSegments((SegmentStep<BeautyEditInfo>) newStep);
        refreshMenuState();
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.BEAUTIFY_FACE;
    }

    /**
     * Commits the local history to the activity before menu state is recomputed.
     */
    @Override
    public void onExit() {
        super.onExit();
        restoreStepFromStack();
        refreshMenuState();
    }

    /**
     * Restores the pool to the activity's last beauty step, then discards local history so nothing
     * stale is committed on exit.
     */
    @Override
    public void onReset() {
        super.onReset();
        restoreSegments((SegmentStep<BeautyEditInfo>) activity.peekStep(getStepId()));
        stepStacker.clear();
        refreshMenuState();
    }

    @Override
    public void onRestore() {
        super.onRestore();
    }

    /**
     * Exit is refused while the face button is visible and selected, i.e. during face picking.
     */
    @Override
    public boolean canExit() {
        return !faceButton.isShown() || !faceButton.isSelected();
    }

    @Override
    public boolean isTouchBlocked() {
        return proEditActive;
    }

    @Override
    public boolean isGuideBlocked() {
        return EditStatus.beautyShowedEditRecordSaveTip;
    }

    @Override
    public boolean isAutoRefreshDisabled() {
        return EditStatus.beautyShowedRecordPresetTip;
    }

    /**
     * The one-key button is visible only while this panel is the active sub-panel and is hidden
     * whenever any sub-panel is shown.
     */
    @Override
    public void onSubPanelHidden(BasePanel subPanel) {
        super.onSubPanelHidden(subPanel);
        if (oneKeyButton != null) {
            oneKeyButton.setVisibility(subPanel == this ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSubPanelShown(BasePanel subPanel) {
        super.onSubPanelShown(subPanel);
        if (oneKeyButton != null) {
            oneKeyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves face picking mode by reusing the click handler, which clears the rectangles.
     */
    @Override
    public void onStop() {
        if (faceButton.isSelected()) {
            faceButton.callOnClick();
        }
    }

    @Override
    public int getStepId() {
        return FuncType.BEAUTY;
    }

    /**
     * Skipped before inflation because menu state depends on the menu list.
     */
    @Override
    public void onUpdate() {
        if (isInflated()) {
            refreshMenuState();
        }
    }

    public boolean onMenuSelected(int position, MenuBean menuBean, boolean disableScroll) {
        return selectMenuItem(position, menuBean, disableScroll);
    }

    /**
     * Runs only when no menu is selected yet; an intent-requested menu takes precedence over the
     * first regular menu.
     */
    public final void selectInitialMenu() {
        if (selectedMenu != null) {
            return;
        }
        if (!handleFeatureIntent()) {
            selectFirstMenuItem();
        }
    }

    /**
     * Reads the beautyMenuId entry of the feature intent, accepted only as a non-negative Integer
     * and only when the media does not come from a last edit. A matching menu is selected after
     * layout; the auto id selects the first menu and queues the one-key click behind the
     * multi-face prompt.
     */
    public final boolean handleFeatureIntent() {
        BaseEditMedia editMedia = activity.editMedia;
        FeatureIntent featureIntent = editMedia.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null
                || editMedia.fromLastEdit() || presetMenuConsumed) {
            return false;
        }
        int menuId = -1;
        Object value = activity.editMedia.featureIntent.panelMap.get("beautyMenuId");
        if (value instanceof Integer) {
            menuId = (int) value;
        }
        if (menuId < 0) {
            return false;
        }

        MenuBean target = null;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == menuId) {
                target = menuBean;
                break;
            }
        }
        if (target != null) {
            presetMenuConsumed = true;
            MenuBean finalTarget = target;
            menuRecycler.post(() -> selectMenuBean(finalTarget));
            return true;
        }
        if (menuId == MenuConst.MENU_BEAUTY_AUTO) {
            selectFirstMenuItem();
            pendingAction = this::triggerOneKeyClick;
            runPendingAction();
            return true;
        }
        return false;
    }

    /**
     * The flag is set even when the button is hidden and no click happens, so the intent is not
     * retried.
     */
    private void triggerOneKeyClick() {
        presetMenuConsumed = true;
        if (oneKeyButton.isShown()) {
            oneKeyButton.callOnClick();
        }
    }

    /**
     * Picks the first entry that is neither MY_EDIT nor a non-positive id, through the adapter so
     * the normal selection listener runs.
     */
    public final void selectFirstMenuItem() {
        if (selectedMenu != null) {
            return;
        }

        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id != MenuConst.MENU_MY_EDIT && menuBeans.get(i).id > 0) {
                menuRecycler.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                return;
            }
        }
    }

    /**
     * Increments first so any earlier pending check becomes stale; see faceClickCount.
     */
    public final void scheduleFaceCheck() {
        int count = ++faceClickCount;
        ThreadUtils.runOnMainDelayed(() -> clickFaceIfCurrent(count), 500);
    }

    public final void scheduleFaceDeselect() {
        int count = ++faceDeselectCount;
        ThreadUtils.runOnMainDelayed(() -> deselectFaceIfCurrent(count), 500);
    }

    public final int getTrackDrawable(int menuId) {
        if (menuId == MenuConst.MENU_BEAUTY_CORRECTION) {
            return R.drawable.xt_seekbar_progress3;
        }
        return R.drawable.xt_seekbar_progress2;
    }

    /**
     * Performs a requested one-key action once: it clicks the button only if the segment at the
     * playhead is not already one-key, so the preset is not toggled off. The current segment is
     * highlighted 10 ms later, after the click has selected or created it.
     */
    public final void maybeShowOneKeyTip() {
        if (!oneKeyRequested || oneKeyTipShown) {
            return;
        }
        if (!oneKeyButton.isShown()) {
            return;
        }
        oneKeyTipShown = true;
        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautySegment(
                getCurrentPosition(), EditStatus.selectedFace);
        if (segment == null || !segment.editInfo.usedOneKey) {
            oneKeyButton.callOnClick();
        }
        ThreadUtils.runOnMainDelayed(() -> commitSegmentSelection(), 10);
    }

    private void commitSegmentSelection() {
        if (isUnavailable()) {
            return;
        }
        if (currentSegment != null) {
            activity.getProgressBar().setSegmentSelected(currentSegment.id, true);
        }
    }

    /**
     * Cleared after running so the action fires at most once.
     */
    public final void runPendingAction() {
        if (pendingAction != null && !needsMultiFaceTip()) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean needsMultiFaceTip() {
        return !EditStatus.showedMultiFaceSelect;
    }

    public final void updateAdjustedState(boolean setAdjusting) {
        if (setAdjusting) {
            editHost.getPlaybackController().setBeautyEnabledAsync(true);
        } else {
            boolean hasEdit = false;
            List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
            for (EditSegment<BeautyEditInfo> segment : segmentList) {
                if (segment.editInfo == null) {
                    continue;
                }
                hasEdit |= segment.editInfo.isAdjusted();
            }
            editHost.getPlaybackController().setBeautyEnabledAsync(hasEdit);
        }
    }

    public final void showRecordInapplicableTip(BeautyEditRecord record) {
        if (record.paramsInapplicableVideo()) {
            ToastUtils.showText(getString(R.string.myedit_params_inapplicable_video));
        }
    }

    /**
     * Returns true only when a different segment of the selected face contains the time; moves the
     * highlight to it. If no segment contains the time, currentSegment is left unchanged and false
     * is returned.
     */
    public final boolean selectSegmentAtTime(long currentTimeUs) {
        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautySegment(currentTimeUs, EditStatus.selectedFace);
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

    public final void selectSegmentAtTimeOrRefresh(long time) {
        if (selectSegmentAtTime(time)) {
            activity.pausePlayback();
        }
    }
}
