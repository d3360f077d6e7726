/*
 * Runs the cutout editing panel. It auto-segments the current image into an origin sticker and
 * adds album pictures as further cut-out stickers. Users can refine each sticker's mask by
 * painting or erasing, tune its blend, white and exposure values, and pick a background from
 * downloadable groups or from a photo. The edit state lives in a RoundCutoutInfo on the current
 * round in RoundPool; the sticker views in CutoutStickerHolderView are synced to and from it, and
 * updateStickerMaps uploads their bitmaps as textures for the cutout filter. Undo uses the panel's
 * stepStacker for normal edits and a per-sticker stack in stickerStacks while manual mask mode is
 * on. Decoding, segmentation and saving run on background or editor queues, and their results are
 * posted back to the UI thread.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.BackgroundAdapter;
import com.weltetec.xt.adapter.CutoutMenuAdapter;
import com.weltetec.xt.adapter.GroupTabAdapter;
import app.ui.adapter.MenuAdapter2;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.BackgroundBean;
import com.weltetec.xt.bean.BackgroundGroup;
import com.weltetec.xt.bean.CutoutStickerBean;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.segment.BitmapSaver;
import com.weltetec.xt.manager.EditStateUtil;
import app.billing.EventReporter;
import com.weltetec.xt.manager.FavoriteStore;
import com.weltetec.xt.manager.LastEditStore;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.StickerTextureManager;
import com.weltetec.xt.manager.resource.BackgroundManager;
import com.weltetec.xt.manager.resource.ProConfig;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCutoutInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.render.image.filter.AcneRenderer;
import com.weltetec.xt.render.image.filter.DrawHelper;
import com.weltetec.xt.render.util.ImageRectUtil;
import com.weltetec.xt.type.PanelType;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import com.weltetec.xt.util.EnvStateUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.manual.cutout.CutoutStickerHolderView;
import com.weltetec.xt.view.manual.cutout.CutoutStickerView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 抠图板块
 */

public class EditCutoutPanel extends BaseEditPanel<RoundCutoutInfo> {

    @BindView(R.id.cl_cutout_panel)
    ConstraintLayout mClCutoutPanel;
    @BindView(R.id.rv_menu)
    RecyclerView mRvMenu;
    @BindView(R.id.rv_cutout)
    RecyclerView mRvCutout;
    @BindView(R.id.cl_cutout)
    ConstraintLayout mClCutout;
    @BindView(R.id.cl_cutout_cutout)
    ConstraintLayout mClCutoutCutout;

    @BindView(R.id.cl_cutout_background)
    ConstraintLayout mClCutoutBackground;
    @BindView(R.id.rv_background)
    SmartRecyclerView mRvBackground;
    @BindView(R.id.none_iv)
    ImageView noneIv;
    @BindView(R.id.rv_tab)
    RecyclerView mRvTab;

    @BindView(R.id.cl_cutout_blend)
    ConstraintLayout mClCutoutBlend;
    @BindView(R.id.iv_cutout_blend_auto)
    ImageView mIvCutoutBlendAuto;
    @BindView(R.id.sb_cutout_blend)
    AdjustSeekBar mSbCutoutBlend;
    @BindView(R.id.sb_cutout_pencil)
    AdjustSeekBar mSbCutoutPencil;
    @BindView(R.id.sb_white)
    AdjustSeekBar mSbWhite;
    @BindView(R.id.sb_blend)
    AdjustSeekBar mSbBlend;
    @BindView(R.id.sb_exposure)
    AdjustSeekBar mSbExposure;
    @BindView(R.id.tv_blend_auto_on)
    TextView mTvBlendAutoOn;
    @BindView(R.id.tv_blend_auto_off)
    TextView mTvBlendAutoOff;

    // 添加贴纸管理
    private CutoutStickerHolderView stickerHolder;
    /**
     * Undo history for manual mask editing, keyed by sticker id. Each StepStacker holds FuncStep
     * snapshots of the whole round. initStickerStack creates an entry when a sticker is added,
     * removeStickerStack and undoStickerAdd drop it, and releaseState clears the map.
     */
    private Map<Integer, StepStacker<FuncStep<RoundCutoutInfo>>> stickerStacks = new HashMap<>();
    /**
     * Id of the sticker being duplicated; -1 when no copy is in flight. onCopy sets it before
     * copySelectedSticker, and initStickerStack sees a positive value when the copy arrives,
     * clones that sticker's stack for it and resets the field to -1.
     */
    private int pendingStickerId = -1;

    /**
     * Refreshed from EnvStateUtil.isReady by updateUndoFlag; applyPendingImage only reloads a
     * pending image while this is false, and sets it back to true when it does.
     */
    private boolean undoEnabled = true;
    /**
     * Set by autoCutout before segmentation starts, and cleared when onAdded consumes the new
     * sticker or onStickerCreated reports a failed save. While it is true, addSticker ignores the
     * add menu and isBusy reports the panel busy.
     */
    private boolean hasPendingImage;

    /**
     * Last item chosen in the main menu (background, blend or add); updateBottomPanels reads it to
     * pick the bottom layout, and applySelectedStickerInfo and updateMaskDraw do nothing while it
     * is null.
     */
    private MenuBean selectedMenu;
    /**
     * Last item chosen in the manual cutout menu; applyPaintMode casts it to AttachableMenu when
     * its id is 254, so it must be set before paint mode is applied.
     */
    private MenuBean lastSelectedMenu;
    /**
     * Snapshot of the selected sticker's mask list, taken by copyMaskList when manual mode starts;
     * clickCutoutBack writes it back through applyMaskList, so leaving with back drops the strokes
     * drawn meanwhile.
     */
    private List<MaskDrawInfo> maskDrawList;
    /**
     * True from onDelete until the post-render step push finishes; onSelect skips updateSeekBars
     * while it or addingSticker is set, so the seek bars are not redrawn from a half-updated
     * sticker list.
     */
    private boolean removingSticker;
    /**
     * Guards sticker duplication: onCopy returns early while it is true, and
     * finishPendingOperation clears it and hides the spinner on the UI thread after the editor
     * queue drains.
     */
    private boolean addingSticker;
    private boolean showingFavorites = false;
    /**
     * showingFavorites and showingLastEdit record which list the background adapter holds;
     * groupTabListener switches them, and the scroll listener skips tab syncing while either is
     * set, since those lists are not laid out by group.
     */
    private boolean showingLastEdit = false;
    /**
     * True when lastEditBeans has more than one entry; it adds a leading last-edit tab, so
     * getTabOffset returns 2 instead of 1 and every group tab shifts right by one.
     */
    private boolean hasLastEditGroup;
    /**
     * Tells an album result apart: true means the picked image becomes a background photo (limited
     * to 3000 px), false means it becomes a new sticker (limited to 1920 px).
     */
    private boolean pickingPhoto;
    /**
     * Set in autoCutout to the inverse of applyToPendingSticker, so it is true for album stickers
     * and false for the origin sticker. While it is true, clickCutoutBack removes the just-added
     * sticker with undoStickerAdd and clickCutoutDone skips its step push; clickCutoutDone and
     * undoStickerAdd reset it.
     */
    private boolean noStepRecord; // 不需要记录步骤标记
    /**
     * Cleared in onEnter so that the first applyPaintMode call after entering does not report a
     * paint or erase event; every later call reports one.
     */
    private boolean menuInitialized;
    /**
     * Chooses whether the pencil and hardness seek bars drive the eraser or the paint brush;
     * applyPaintMode sets it from the attachable menu state.
     */
    private boolean eraseMode;

    // 背景
    private MenuAdapter2 menuAdapter;
    private CutoutMenuAdapter cutoutMenuAdapter;
    private BackgroundAdapter backgroundAdapter;
    private GroupTabAdapter<BackgroundGroup> tabAdapter;
    private List<BackgroundGroup> groups;
    private List<BackgroundBean> favoriteBeans;
    private List<BackgroundBean> lastEditBeans;
    private SmartLinearLayoutManager backgroundLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;
    private SmoothLinearLayoutManager menuLayoutManager;
    /**
     * Album pick that is still waiting to become a sticker; applyPendingImage reloads it, and
     * onAdded clears it.
     */
    private AlbumMedia pendingMedia;
    /**
     * savedMatrix, savedCanvasWidth and savedCanvasHeight are captured by applyMaskBitmap on
     * entering manual mode, before the render view is resized to the sticker's aspect; on leaving
     * they restore the original size and transform.
     */
    private Matrix savedMatrix;
    /**
     * True while prepareMask runs after the origin sticker is first selected; isBusy reports the
     * panel busy until its UI callback clears it.
     */
    private boolean maskProcessing;
    private int savedCanvasWidth;
    private int savedCanvasHeight;
    private boolean resetOriginMask;
    /**
     * Set by applyPendingImage when it turns filter rendering off to reload an image; onAdded
     * turns rendering back on, uploads textures if the new sticker is the origin, and clears it.
     */
    private boolean restorePending;
    /**
     * Makes scrollToLastEdit apply the background named by the feature intent at most once,
     * although it is called from both the image-load callback and the group load.
     */
    private boolean cutoutBgApplied = false;
    /**
     * Set when loadLastImage's callback reports success; scrollToLastEdit does nothing until then.
     */
    private boolean fromFeatureIntent = false;

    /**
     * Passes DetectType.FACE to the base panel.
     */
    public EditCutoutPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.FACE);
    }

    @Override
    protected void initPanel() {
        initViews();
    }

    /**
     * No-op when the panel is not active; otherwise redraws the background list (favorite and
     * download state may have changed) and refreshes the pro state.
     */
    @Override
    public void refreshPanel() {
        if (!isActive()) {
            return;
        }
        if (backgroundAdapter != null) {
            backgroundAdapter.notifyDataSetChanged();
        }
        updateUndoRedo();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_cutout_panel;
    }

    /**
     * Order matters here: the sticker holder is created before anything reads it, the round info
     * is reset to an empty RoundCutoutInfo, the holder is sized from the transform helper, and
     * only then does loadLastImage start segmenting the current image into the origin sticker.
     * Rendering of the cutout filter is switched on last.
     */
    @Override
    protected void onEnter() {
        super.onEnter();
        // While the activity is still loading the image, only the spinner is shown and the rest of
        // entry, including holder creation, is skipped; onResumePanel runs onEnter again while the
        // panel stays alive.
        if (activity.imageLoading) {
            showLoading(true);
            return;
        }
        createStickerHolder();
        showingFavorites = false;
        showingLastEdit = false;
        menuInitialized = false;
        mIvCutoutBlendAuto.setSelected(false);
        loadBackgroundGroups();
        setPanelType(PanelType.CUTOUT);
        initRoundInfo();
        activity.setCompareEnabled(true);

        stickerHolder.setVisibility(View.VISIBLE);
        stickerHolder.prepare();
        // The sticker cap depends on the device tier reported by ProConfig: 15 on high, 10 on
        // middle, 5 otherwise; canAddSticker is checked against it before album picks and copies.
        if (ProConfig.isHighLevel()) {
            stickerHolder.setMaxNum(15);
        } else if (ProConfig.isMiddleLevel()) {
            stickerHolder.setMaxNum(10);
        } else {
            stickerHolder.setMaxNum(5);
        }
        selectFirstMenu();
        stickerHolder.setSize(new Size(activity.getTransformHelper().getImageWidth(),
                activity.getTransformHelper().getImageHeight()));
        clearBackground(false);
        initEditor();

        // The callback runs only after the auto cutout has been queued and handed to
        // onStickerCreated; it then applies any background name passed in by a feature intent.
        loadLastImage((success) -> {
            if (success) {
                fromFeatureIntent = true;
                scrollToLastEdit();
            }
        });

        setCurrentRound();
        updateUndoRedo();
        updateUndoState();
        editor.getCutoutFilter().setRenderEnabled(true);

        EventReporter.report("cutout_enter", "3.3.0");
        logEnter(22);
        if (activity.editMedia != null && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromSavePage()) {
            EventReporter.report(activity.editMedia.featureIntent.name + "_cutout_enter", "3.3.0");
        }
    }

    /**
     * Discards the panel's round through resetRound and refreshes the pro state.
     */
    @Override
    protected void onCancel() {
        resetRound();
        updateUndoRedo();
    }

    /**
     * Drops the panel's undo history and returns the main menu to the background item before
     * recording the back event.
     */
    @Override
    protected void onBack() {
        stepStacker.clear();
        selectFirstMenu();
        updateUndoRedo();
        EventReporter.report("cutout_back", "3.3.0");
        recordEdit(22);
    }

    /**
     * Keeps the step history; stores the chosen catalog background in the last-edit list and
     * reports the done events.
     */
    @Override
    protected void onDone() {
        selectFirstMenu();
        updateUndoRedo();
        saveLastEditBackground();
        reportDone();
    }

    /**
     * Runs in two phases. UI-side state is reset at once: touch is re-enabled, filter rendering is
     * stopped, the normal layout is restored, backgrounds are released, both undo stores are
     * cleared and temporary files are deleted. GL resources are released on the editor queue, and
     * only after that is the holder removed from the container and nulled on the UI thread. Many
     * callbacks therefore check stickerHolder for null.
     */
    @Override
    protected void releaseState() {
        super.releaseState();
        activity.renderView.setTouchEnabled(true);
        editor.getCutoutFilter().setRenderEnabled(false);
        setCurrentRound();
        stickerHolder.release();
        setManualLayout(false, false);
        stickerHolder.setVisibility(View.INVISIBLE);
        activity.setManualEditing(false);
        // 释放背景资源
        BackgroundManager.releaseGroups(groups);
        stepStacker.clear();
        stickerStacks.clear();
        if (tabLayoutManager != null) {
            tabLayoutManager.scrollToPosition(0);
        }
        clearBackground(false);
        EditStateUtil.clearFiles();
        releaseCallbacks();
        editor.queueEvent(() -> {
            editor.getCutoutFilter().release();
            editor.getMaskDrawFilter().release();
            StickerTextureManager.release();
            ThreadUtils.runOnUi(() -> {
                getContainer().removeView(stickerHolder);
                stickerHolder = null;
            });
        });
    }

    /**
     * Setting the filter's round id to -1 detaches the cutout filter from any round.
     */
    @Override
    protected void releaseEditor() {
        if (editor != null) {
            editor.getCutoutFilter().setRoundId(-1);
        }
    }

    /**
     * While a finger is down, the round is hidden (show id -1) together with the sticker overlay,
     * so the plain image shows; on ACTION_UP both return with the current round id.
     */
    @Override
    public void dispatchTouch(MotionEvent ev) {
        super.dispatchTouch(ev);
        if (editor == null) {
            return;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                editor.getCutoutFilter().setShowRoundId(-1);
                stickerHolder.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                editor.getCutoutFilter().setShowRoundId(getRoundId());
                stickerHolder.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reporting only; it looks across every cutout round in RoundPool rather than just the current
     * one, so edits from earlier rounds also count.
     */
    @Override
    public void onSave() {
        if (!isActive()) {
            return;
        }
        if (activity.editMedia != null && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromSavePage()) {
            EventReporter.report(activity.editMedia.featureIntent.name + "_cutout_save", "3.0.0");
        }
        if (hasEditedRound()) {
            EventReporter.report(String.format("savewith_%s", "cutout"), "3.3.0");
            recordSave(22);
            if (activity.editMedia != null && activity.editMedia.featureIntent != null
                    && activity.editMedia.featureIntent.fromSavePage()) {
                EventReporter.report("savewith_" + activity.editMedia.featureIntent.name + "_cutout", "3.0.0");
            }
        }
        if (hasBlendEdits()) {
            EventReporter.report(String.format("savewith_%s", "cutout_blend"), "3.3.0");
        }

        if (hasCutoutBackground()) {
            EventReporter.report(String.format("savewith_%s", "cutout_background"), "3.3.0");
        } else {
            EventReporter.report("cutout_background_none_save", "3.3.0");
        }

        if (hasPendingBackground()) {
            EventReporter.report("cutout_background_photo_save", "3.3.0");
        }

        BackgroundBean bean = getLastBackgroundBean();
        if (bean != null) {
            EventReporter.eventResourceSave("cutout_background_" + bean.groupName + "_" + bean.name + "_done",
                    "3.3.0");
        }

        // The inner break only leaves the sticker loop; the check after it ends the round loop
        // once any sticker with blendAuto is found.
        boolean blendAutoOn = false;
        for (EditRound<RoundCutoutInfo> round : RoundPool.getInstance().getCutoutEditRoundList()) {
            if (round != null && round.editInfo != null) {
                for (RoundCutoutInfo.StickerItemInfo item : round.editInfo.stickerItemInfos) {
                    if (item.blendAuto) {
                        blendAutoOn = true;
                        break;
                    }
                }
            }
            if (blendAutoOn) {
                break;
            }
        }
        if (blendAutoOn) {
            EventReporter.report("savewith_cutout_blend_auto_on", "3.7.0");
        }
        saveRecord(22, hasEditedRound());
    }

    /**
     * Edit type 29 is also the type written into every FuncStep here, and onStepUndo and
     * onStepRedo act only on steps of this type or null.
     */
    @Override
    public int getEditType() {
        return 29;
    }

    /**
     * When the panel is not alive, the step comes from the global history: the image is restored
     * and the round removed from the pool. When it is alive, the panel's own stack (or the
     * selected sticker's stack in manual mode) moves back one entry and that snapshot is reapplied
     * to the views through refreshRound.
     */
    @Override
    public void onStepUndo(EditStep lastStep, EditStep curStep) {
        if (lastStep == null || lastStep.editType == 29) {
            if (!isAlive()) {
                undoRoundStep((RoundStep<RoundCutoutInfo>) lastStep, (RoundStep<RoundCutoutInfo>) curStep);
                updateUndoRedo();
            } else {
                FuncStep<RoundCutoutInfo> prevStep = (FuncStep<RoundCutoutInfo>) currentStepStacker().prev();
                restoreRound(prevStep);
                updateUndoState();
                updateUndoRedo();
                refreshRound();
            }
        }
    }

    /**
     * Mirror of onStepUndo: outside the panel it re-adds the step's round to the pool and restores
     * its image; inside it moves the current stack forward and reapplies that snapshot.
     */
    @Override
    public void onStepRedo(EditStep step) {
        if (step == null || step.editType == 29) {
            if (!isAlive()) {
                restoreRoundStep((RoundStep<RoundCutoutInfo>) step);
                updateUndoRedo();
            } else {
                FuncStep<RoundCutoutInfo> nextStep = (FuncStep<RoundCutoutInfo>) currentStepStacker().next();
                restoreRound(nextStep);
                updateUndoState();
                updateUndoRedo();
                refreshRound();
            }
        }
    }

    /**
     * Adds the result of instanceCopy of the step's round to RoundPool rather than the step's own
     * object.
     */
    @Override
    public void onRoundAdded(RoundStep roundStep) {
        if (roundStep.round != null) {
            RoundPool.getInstance().addCutoutRound(roundStep.round.instanceCopy());
        }
        updateUndoRedo();
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.CUTOUT;
    }

    /**
     * Registers the new round in RoundPool as soon as it is made, with an empty RoundCutoutInfo
     * carrying the same id.
     */
    @Override
    protected EditRound<RoundCutoutInfo> createRound(int roundId) {
        EditRound<RoundCutoutInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundCutoutInfo(round.id);
        RoundPool.getInstance().addCutoutRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteCutoutRound(roundId);
    }

    /**
     * True only when a non-VIP user has a background with pro == 1 on some cutout round.
     */
    @Override
    public boolean isProRequired() {
        return hasProBackground();
    }

    /**
     * Also busy while the origin mask is being prepared or an image is being segmented into a
     * sticker.
     */
    @Override
    public boolean isBusy() {
        return maskProcessing || hasPendingImage || super.isBusy();
    }

    /**
     * A successful mask operation lets a deferred image load proceed through applyPendingImage.
     */
    @Override
    public void onMaskOperationDone(boolean success) {
        if (success) {
            applyPendingImage();
        }
    }

    @Override
    public void refreshStickerOverlay() {
        invalidateSelectedSticker();
    }

    @Override
    public void attachBackgroundListener() {
        backgroundAdapter.setItemListener(backgroundItemListener);
    }

    @Override
    public void detachBackgroundListener() {
        backgroundAdapter.setItemListener(null);
    }

    /**
     * Read back by applyPendingImage, which reloads only while the flag is false.
     */
    @Override
    public void updateUndoFlag() {
        undoEnabled = EnvStateUtil.isReady();
    }

    /**
     * Re-runs entry after a resume, which also covers entries that returned early because the
     * image was loading.
     */
    @Override
    public void onResumePanel() {
        if (isAlive() && !isReleased()) {
            onEnter();
        }
    }

    /**
     * A null media means the picker was cancelled; the event name depends on whether a background
     * photo or a sticker was being picked.
     */
    @Override
    public void onMediaPicked(AlbumMedia media) {
        if (media == null) {
            EventReporter.report(pickingPhoto ? "cutout_background_photo_cancel" : "cutout_add_cancel", "3.3.0");
            return;
        }
        pendingMedia = media;
        EventReporter.report(pickingPhoto ? "cutout_background_photo_ok" : "cutout_add_enter", "3.3.0");
        loadAlbumMedia(media);
    }

    /**
     * Position 0 is the background item, so this also shows the background list through
     * onClickMenu.
     */
    private void selectFirstMenu() {
        menuAdapter.callSelectPosition(0);
    }

    // 背景模块

    private int getTabOffset() {
        // With a last-edit tab present, group index i in groups maps to tab i + 1; without it, to
        // tab i. For example, the group at index 3 goes to tab 4 or tab 3.
        return hasLastEditGroup ? 2 : 1;
    }

    /**
     * The selected group and background are kept on the adapter, not on the panel; both accessors
     * tolerate a missing adapter.
     */
    private BackgroundGroup getCurrentGroup() {
        return backgroundAdapter == null ? null : backgroundAdapter.selectedGroup;
    }

    private void setCurrentGroup(BackgroundGroup group) {
        if (backgroundAdapter != null) {
            backgroundAdapter.selectedGroup = group;
        }
    }

    private void selectGroupTab(BackgroundGroup group) {
        if (group != null) {
            scrollToGroup(group, true);
        }
    }

    /**
     * Groups are matched by name, not identity. When none matches, selectTab(-1) clears the tab
     * selection and scrolls the tab strip to its start.
     */
    private void scrollToGroup(BackgroundGroup group, boolean scroll) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(group.name)) {
                selectTab(i + getTabOffset() - 1, scroll);
                return;
            }
        }
        selectTab(-1, scroll);
    }

    private BackgroundBean getCurrentBackground() {
        return backgroundAdapter == null ? null : backgroundAdapter.selectedBean;
    }

    private void setCurrentBackground(BackgroundBean bean) {
        if (backgroundAdapter != null) {
            backgroundAdapter.selectedBean = bean;
        }
    }

    /**
     * Clears both adapter selections and marks the none button as chosen.
     */
    private void resetBackground() {
        clearBackgroundSelection();
        noneIv.setSelected(true);
    }

    /**
     * Groups, favorites and last-edit beans are loaded off the UI thread. The lists are copied
     * before being handed to the adapters, and the tab strip gets every group except index 0. The
     * initial tab is getTabOffset, and scrollToLastEdit is retried here because the groups may
     * arrive after loadLastImage's callback has already run.
     */
    private void loadBackgroundGroups() {
        ThreadUtils.runBackground(() -> {
            groups = BackgroundManager.loadGroups();
            favoriteBeans = BackgroundManager.getFavoriteBeans(groups);
            lastEditBeans = BackgroundManager.getLastEditBeans(groups);
            hasLastEditGroup = lastEditBeans.size() > 1;
            List<BackgroundGroup> finalGroups = new ArrayList<>(groups);
            List<BackgroundGroup> showGroups = new ArrayList<>(groups);
            if (isDestroyed()) {
                return;
            }
            activity.runOnUiThread(() -> {
                backgroundLayoutManager = new SmartLinearLayoutManager(activity);
                backgroundLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mRvBackground.setLayoutManager(backgroundLayoutManager);
                mRvBackground.setAdapter(backgroundAdapter);
                backgroundAdapter.setData(finalGroups);
                tabAdapter.setData(showGroups.subList(1, showGroups.size()));
                tabAdapter.setHasLastEdit(hasLastEditGroup);
                tabLayoutManager =
                        new SmartLinearLayoutManager(activity);
                tabLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mRvTab.setLayoutManager(tabLayoutManager);
                mRvTab.setAdapter(tabAdapter);
                selectTab(getTabOffset(), false);
                scrollToLastEdit();
            });
        });
    }

    /**
     * Sums the sizes of the groups before the named one to get the adapter position of its first
     * item. Example: with group sizes 1, 12 and 8, the third group starts at 13. An unknown name
     * returns the total of all groups.
     */
    public int getGroupOffset(BackgroundGroup group) {
        int offset = 0;
        for (BackgroundGroup backgroundGroup : groups) {
            if (backgroundGroup.name.equals(group.name)) {
                break;
            }
            offset += backgroundGroup.backgrounds.size();
        }
        return offset;
    }

    /**
     * A null group stands for the favorites or last-edit tab and only selects that tab and reports
     * it. For a real group, its new-pack badge is cleared if asked, the tab strip is synced, the
     * adapter's group is set, and with smoothCenter the list jumps to the group's first item.
     */
    private void selectGroup(int pos, BackgroundGroup group, boolean smooth, boolean smoothCenter,
                             boolean checkNewPack) {
        if (group == null) {
            selectTab(pos, smooth);
            if (hasLastEditGroup && pos == 0) {
                EventReporter.report("cutout_lastedit", "3.4.0");
            } else {
                EventReporter.report("cutout_favor", "3.4.0");
            }
            return;
        }
        if (group.newPack && checkNewPack) {
            NewPackHelper.markTypeViewed(group.type, group.name);
        }
        scrollToGroup(group, smooth);
        backgroundAdapter.selectedGroup = group;
        int offset = getGroupOffset(group);
        if (smoothCenter) {
            // An offset of 1 is mapped to 0. For example, when the first group holds a single item
            // and the second group starts at position 1, the list still scrolls to the very start
            // so that leading item stays visible.
            backgroundLayoutManager.scrollToPositionWithOffset(offset == 1 ? 0 : offset, 0);
        }
    }

    private void selectGroupAndScroll(BackgroundGroup group, boolean smooth, boolean smoothCenter,
                                      boolean checkNewPack) {
        selectGroup(0, group, smooth, smoothCenter, checkNewPack);
    }

    /**
     * The background name comes from the feature intent's panelMap under "cutoutBgName" and must
     * be a String. The scroll and selection are posted to the list so they run after its next
     * layout pass.
     */
    private void scrollToLastEdit() {
        if (!fromFeatureIntent || cutoutBgApplied) {
            return;
        }
        FeatureIntent featureIntent = activity.editMedia.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null || groups == null || backgroundAdapter == null) {
            return;
        }
        Object bgName = featureIntent.panelMap.get("cutoutBgName");
        if (!(bgName instanceof String)) {
            return;
        }
        String name = (String) bgName;
        cutoutBgApplied = true;
        mRvBackground.post(() -> {
            if (backgroundAdapter != null) {
                int index = backgroundAdapter.indexOfName(name);
                mRvBackground.smoothScrollToMiddle(index);
                backgroundAdapter.selectByName(name);
            }
        });
    }

    @OnClick(R.id.none_iv)
    public void callSelectNone() {
        clearBackground(true);
    }

    @OnClick(R.id.iv_cutout_blend_auto)
    public void clickBlendAuto() {
        toggleBlendAuto(true);
    }

    /**
     * The tab is placed so its centre lies at screen centre minus 65 dp. Example: on a 1080 px
     * screen at density 3 with a 200 px tab, the offset is 540 - 195 - 100 = 245 px. The none
     * button follows the tab only when scroll is set and a background is selected.
     */
    private void selectTab(int pos, boolean scroll) {
        if (!isAlive() || mRvTab == null) {
            return;
        }
        tabAdapter.changeSelectPosition(pos);
        View tab = mRvTab.getChildAt(pos);
        if (tab == null && pos == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            tabLayoutManager.scrollToPositionWithOffset(pos, (int) (ScreenUtils.getScreenWidth() / 2
                    - ScreenUtils.dpToPx(65.0F) - (tab == null ? 0 : tab.getWidth() / 2f)));
        }

        if (scroll && backgroundAdapter.selectedBean != null) {
            noneIv.setSelected(pos == -1);
        }
    }

    @OnClick(R.id.btn_cutout)
    public void clickCutout() {
        enterCutoutMode(true);
    }

    /**
     * flag is true only for the user's button, which is reported. Pending values are first written
     * to the selected sticker, and a toast stops entry when no sticker with stored info is
     * selected. After the UI switches to manual layout and the masks are snapshotted, the rendered
     * image is swapped to the sticker's own bitmap; the callback then syncs the restore item,
     * trims the sticker's stack and re-uploads textures.
     */
    public void enterCutoutMode(boolean flag) {
        if (flag) {
            EventReporter.report("cutout_background_manual", "3.3.0");
        }
        if (stickerHolder.getSelectedSticker() != null) {
            applySelectedStickerInfo(true);
        }
        if (!hasSelectedSticker()) {
            ToastUtils.show(getString(R.string.cutout_no_stickers_added));
            return;
        }
        selectPaintMenu();
        setManualLayout(true, true);
        setDrawMaskFlag(true);
        editor.getCutoutFilter().setManualMode(true);
        copyMaskList();
        applyMaskBitmap(false, () -> {
            if (stickerHolder == null) {
                return;
            }
            setMenuSelected(2, hasMaskDraws());
            resetStickerStack();
            updateStickerMaps(true, true);
            updateUndoState();
        });
    }

    /**
     * Snapshot taken on entering manual mode; clickCutoutBack restores it through applyMaskList.
     */
    private void copyMaskList() {
        int stickerId = stickerHolder.getSelectedStickerId();
        RoundCutoutInfo.StickerItemInfo curInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
        if (curInfo != null) {
            maskDrawList = curInfo.copyMaskInfoList();
        }
    }

    /**
     * The stroke in progress is finished before the origin image is swapped back. The callback
     * leaves manual mode, restores the pre-entry mask list and reapplies it to the view. For a
     * sticker that was just added from the album (noStepRecord), the whole addition is undone
     * instead.
     */
    @OnClick(R.id.btn_cutout_back)
    public void clickCutoutBack() {
        EventReporter.report("cutout_background_manual_back", "3.3.0");
        if (activity.editMedia != null && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromSavePage()) {
            EventReporter.report(activity.editMedia.featureIntent.name + "_cutout_back", "3.3.0");
        }
        stickerHolder.finishDraw();
        applyMaskBitmap(true, () -> {
            if (stickerHolder == null) {
                return;
            }

            editor.getCutoutFilter().setManualMode(false);
            setManualLayout(false, true);
            setDrawMaskFlag(false);
            applyMaskList();
            applySelectedStickerInfo(true);
            if (noStepRecord) {
                undoStickerAdd();
                updateStickerMaps(true, true);
            } else {
                updateUndoState();
                updateStickerMaps(true, true);
            }
        });
    }

    /**
     * originSticker is read before markSelectedAsSticker flags the info, so it tells whether this
     * is the sticker's first completion. On the first completion, blend and white start at 0.5 and
     * exposure at the filter's auto value. A sticker whose blend is not yet initialized gets the
     * blend menu instead of a step push here.
     */
    @OnClick(R.id.btn_cutout_done)
    public void clickCutoutDone() {
        EventReporter.report("cutout_background_manual_done", "3.3.0");
        if (activity.editMedia != null && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromSavePage()) {
            EventReporter.report(activity.editMedia.featureIntent.name + "_cutout_done", "3.3.0");
        }
        boolean originSticker = stickerHolder.getSelectedSticker().isSticker();
        markSelectedAsSticker();
        applySelectedStickerInfo(true);
        stickerHolder.finishDraw();
        this.applyMaskBitmap(true, () -> {
            if (stickerHolder == null || stickerHolder.getSelectedSticker() == null) {
                return;
            }
            CutoutStickerView sticker = stickerHolder.getSelectedSticker();
            sticker.manualEditing = false;
            markMaskClear(sticker);
            editor.getCutoutFilter().setManualMode(false);
            setManualLayout(false, true);
            setDrawMaskFlag(false);
            // An origin sticker with no background chosen leaves the filter with no background
            // image.
            if (sticker.stickerBean.isOrigin() && currentRoundInfo().backgroundPath == null) {
                editor.getCutoutFilter().clearBackground();
            }
            RoundCutoutInfo.StickerItemInfo itemInfo = currentRoundInfo()
                    .getStickerItemInfoById(sticker.getStickerId());
            if (!originSticker && itemInfo != null) {
                float originExposure = editor.getCutoutFilter().getAutoExposure();
                itemInfo.blend = 0.5F;
                itemInfo.hueOpacity = 0.5F;
                itemInfo.exposure = originExposure;
            }
            if (!noStepRecord && sticker.blendInitialized) {
                pushStep(currentStepStacker());
            }
            if (!sticker.blendInitialized) {
                menuAdapter.callSelectPosition(2);
            }
            noStepRecord = false;
            updateStickerMaps(true, true);
        });
    }

    /**
     * Creates the round if needed and fills in an empty editInfo, so the result is not null for a
     * round returned by getCurrentRound(true).
     */
    private RoundCutoutInfo currentRoundInfo() {
        EditRound<RoundCutoutInfo> round = getCurrentRound(true);
        if (round.editInfo == null) {
            round.editInfo = new RoundCutoutInfo(round.id);
        }
        return round.editInfo;
    }

    /**
     * Swapping the two bottom layouts is what switches modes: isManualMode reads mClCutoutCutout's
     * visibility, and currentStepStacker follows it. If the preview item (position 3) is selected,
     * it is selected again, which runs togglePreview once more, and then the paint/eraser item is
     * reselected.
     */
    public void setManualLayout(boolean manual, boolean anim) {
        if (anim) {
            TransitionManager.beginDelayedTransition(mClCutoutPanel);
        }
        mClCutout.setVisibility(manual ? View.INVISIBLE : View.VISIBLE);
        mClCutoutCutout.setVisibility(manual ? View.VISIBLE : View.INVISIBLE);
        if (stickerHolder != null) {
            stickerHolder.invalidate();
        }
        activity.setManualEditing(manual);
        activity.setCompareEnabled(!manual);
        if (isMenuSelected(3)) {
            cutoutMenuAdapter.callSelectPosition(3);
            cutoutMenuAdapter.callSelectPosition(1);
        }
    }

    /**
     * Reads the selected state of the item view at this adapter position in the cutout menu; an
     * unbound or off-screen position counts as not selected.
     */
    private boolean isMenuSelected(int pos) {
        View child = menuLayoutManager.findViewByPosition(pos);
        if (child != null) {
            return child.isSelected();
        }
        return false;
    }

    // 贴纸管理

    private void initStickerStack(CutoutStickerView sticker) {
        // A positive pendingStickerId means this sticker is a duplicate and inherits a copy of the
        // source's history; any other new sticker starts with an empty stack.
        if (pendingStickerId > 0) {
            StepStacker<FuncStep<RoundCutoutInfo>> curStack = copyStackForSticker(sticker);
            stickerStacks.put(sticker.getStickerId(), curStack);
            pendingStickerId = -1;
        } else {
            StepStacker<FuncStep<RoundCutoutInfo>> stickerStack = new StepStacker<>();
            stickerStacks.put(sticker.getStickerId(), stickerStack);
        }
    }

    private void removeStickerStack(CutoutStickerView sticker) {
        stickerStacks.remove(sticker.getStickerId());
    }

    /**
     * In manual mode the stack belongs to the selected sticker, so strokes undo per sticker;
     * otherwise the panel-wide stack is used.
     */
    private StepStacker<FuncStep<RoundCutoutInfo>> currentStepStacker() {
        return isManualMode() ? selectedStickerStack() : stepStacker;
    }

    private StepStacker<FuncStep<RoundCutoutInfo>> selectedStickerStack() {
        CutoutStickerView sticker = stickerHolder.getSelectedSticker();
        return stickerStacks.get(sticker.getStickerId());
    }

    private void invalidateSelectedSticker() {
        if (stickerHolder == null) {
            return;
        }
        View view = stickerHolder.getSelectedSticker();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * 复制被复制贴纸的步骤栈，并把其中的贴纸 id 换成新贴纸的 id
     */
    private StepStacker<FuncStep<RoundCutoutInfo>> copyStackForSticker(CutoutStickerView sticker) {
        // Returns null when the source sticker has no stack. Steps with no round info are skipped,
        // and the id rewrite runs on the result of instanceCopy, not on the source step's round.
        if (!stickerStacks.containsKey(pendingStickerId)) {
            return null;
        }
        StepStacker<FuncStep<RoundCutoutInfo>> oriStack = stickerStacks.get(pendingStickerId);
        if (oriStack == null) {
            return null;
        }
        StepStacker<FuncStep<RoundCutoutInfo>> curStack = new StepStacker<>();
        List<FuncStep<RoundCutoutInfo>> stepList = oriStack.getStepList();
        for (FuncStep<RoundCutoutInfo> step : stepList) {
            if (step == null || step.round == null || step.round.editInfo == null) {
                continue;
            }
            EditRound<RoundCutoutInfo> roundCopy = step.round.instanceCopy();
            FuncStep<RoundCutoutInfo> roundStepCopy = new FuncStep<>(29, roundCopy,
                    EditStatus.selectedFace
            );
            List<RoundCutoutInfo.StickerItemInfo> items = roundCopy.editInfo.stickerItemInfos;
            for (RoundCutoutInfo.StickerItemInfo item : items) {
                if (item.cutoutStickerBean.getId() == pendingStickerId) {
                    item.cutoutStickerBean.setId(sticker.getStickerId());
                }
            }
            curStack.push(roundStepCopy);
        }
        return curStack;
    }

    /**
     * Origin stickers and stickers whose mask did not change are left alone; otherwise the last
     * mask entry is flagged clear, which hasMaskDraws treats as having no live draws.
     */
    private void markMaskClear(CutoutStickerView sticker) {
        if (sticker.stickerBean.isOrigin() || !sticker.isMaskChanged()) {
            return;
        }
        List<MaskDrawInfo> infoList = currentRoundInfo()
                .getStickerItemInfoById(sticker.getStickerId()).maskDrawInfoList;
        if (!infoList.isEmpty()) {
            MaskDrawInfo lastInfo = infoList.get(infoList.size() - 1);
            lastInfo.setClear(true);
        }
    }

    /**
     * At most one StickerItemInfo ends up with drawMask true: the selected sticker's, and only
     * when show is set.
     */
    private void setDrawMaskFlag(boolean show) {
        CutoutStickerView selected = stickerHolder.getSelectedSticker();
        stickerHolder.setDrawMask(show ? selected : null);
        for (RoundCutoutInfo.StickerItemInfo info : currentRoundInfo().stickerItemInfos) {
            if (selected != null && show && info.cutoutStickerBean.getId() == selected.getStickerId()) {
                info.drawMask = true;
            } else {
                info.drawMask = false;
            }
        }
    }

    private void initViews() {
        applyCanvasRect();
        initAdapters();
        bindSeekBars();
    }

    /**
     * Copies the editor's four viewport values into the transform helper before any adapter or
     * sticker view uses it.
     */
    private void applyCanvasRect() {
        int[] canvasRect = editor.getViewportHolder().getViewport();
        activity.getTransformHelper().setViewport(canvasRect[0], canvasRect[1], canvasRect[2], canvasRect[3]);
        activity.getTransformHelper().update();
    }

    /**
     * Change animations are turned off on the tab strip so reselecting a tab does not flash.
     */
    private void initAdapters() {
        backgroundAdapter = new BackgroundAdapter();
        tabAdapter = new GroupTabAdapter<BackgroundGroup>() {
            @Override
            protected String getTabName(BackgroundGroup group) {
                return group.getDisplayNameByLanguage();
            }
        };
        tabAdapter.setItemSpacing(ScreenUtils.dpToPx(2.0F));
        ((SimpleItemAnimator) mRvTab.getItemAnimator()).setSupportsChangeAnimations(false);

        menuAdapter = new MenuAdapter2();
        cutoutMenuAdapter = new CutoutMenuAdapter();
        initMenus();

        menuAdapter.setOnSelectListener(menuSelectListener);
        backgroundAdapter.setItemListener(backgroundItemListener);
        tabAdapter.setOnSelectListener(groupTabListener);
        mRvBackground.addOnScrollListener(backgroundScrollListener);
    }

    /**
     * The main menu holds five entries including two dividers, so blend sits at position 2
     * (clickCutoutDone relies on this) and each item is screen width / 5 wide. The cutout menu
     * order matters as well: 0 auto, 1 paint/eraser, 2 restore, 3 preview, because setMenuSelected
     * and isMenuSelected work by position. The paint/eraser item starts selected.
     */
    private void initMenus() {
        List<MenuBean> menus = new ArrayList<>(3);
        menus.add(new MenuBean(250, getString(R.string.menu_cutout_background),
                R.drawable.selector_cutout_background_menu, true,
                "background"));
        menus.add(new DivideMenuBean());
        menus.add(new MenuBean(251, getString(R.string.menu_cutout_blend),
                R.drawable.selector_cutout_blend_menu, true,
                "blend"));
        menus.add(new DivideMenuBean());
        menus.add(new NotClickableMenu(252, getString(R.string.menu_cutout_add_stickers),
                R.drawable.selector_cutout_add_sticker_menu, true, "add"));
        menuAdapter.setSelectable(true);
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menus.size());
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowIndicator(false);
        menuAdapter.setData(menus);
        menuAdapter.setOnSelectListener(menuSelectListener);
        mRvMenu.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) mRvMenu.getItemAnimator()).setSupportsChangeAnimations(false);
        mRvMenu.setAdapter(menuAdapter);
        List<MenuBean> cutoutMenus = new ArrayList<>(4);
        cutoutMenus.add(new MenuBean(253, getString(R.string.menu_cutout_auto),
                R.drawable.selector_cutout_auto_menu, "auto"));
        cutoutMenus.add(new AttachableMenu(254, getString(R.string.menu_sticker_paint),
                R.drawable.selector_paint, getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu, "eraser"));
        cutoutMenus.add(new NotClickableMenu(255, getString(R.string.menu_cutout_reset),
                R.drawable.selector_cutout_restore_menu, "restore", R.color.color_cutout_restore));
        cutoutMenus.add(new NotClickableMenu(256, getString(R.string.menu_cutout_preview),
                R.drawable.selector_cutout_preview_menu, "preview"));

        cutoutMenuAdapter.setData(cutoutMenus);
        cutoutMenuAdapter.setSelectable(true);
        cutoutMenuAdapter.setSelectedItem(cutoutMenus.get(1));
        cutoutMenuAdapter.setOnSelectListener(cutoutMenuListener);
        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        mRvCutout.setLayoutManager(menuLayoutManager);
        ((SimpleItemAnimator) mRvCutout.getItemAnimator()).setSupportsChangeAnimations(false);
        mRvCutout.setAdapter(cutoutMenuAdapter);
    }

    private void applyPaintMode(boolean change) {
        BaseMaskControlView curSticker = stickerHolder.getSelectedSticker();
        if (curSticker == null) {
            return;
        }
        // Only the attachable paint/eraser item changes modes: state 0 is paint and state 1 is
        // erase. The size preview is shown only in manual mode and when the change came from the
        // user.
        if (lastSelectedMenu.id == 254) {
            curSticker.paintMode = ((AttachableMenu) lastSelectedMenu).state == 0;
            eraseMode = ((AttachableMenu) lastSelectedMenu).state == 1;
            mSbCutoutPencil.setThumbIcon(eraseMode ? R.drawable.photoedit_icon_bar_eraser :
                    R.drawable.photoedit_icon_bar_pencil);

            if (menuInitialized) {
                EventReporter.report(eraseMode ? "cutout_background_manual_erase" : "cutout_background_manual_paint",
                        "3.3.0");
            }
            menuInitialized = true;

            if (eraseMode) {
                stickerHolder.setEraserSize(true, isManualMode() && change, stickerHolder.eraserSize);
                stickerHolder.setEraserHardness(false, stickerHolder.eraserHardness);
            } else {
                stickerHolder.setPaintSize(true, isManualMode() && change, stickerHolder.paintSize);
                stickerHolder.setPaintHardness(false, stickerHolder.paintHardness);
            }
        }
    }

    private void selectPaintMenu() {
        ((AttachableMenu) cutoutMenuAdapter.findItemById(254).second).state = 1;
        cutoutMenuAdapter.notifyDataSetChanged();
        cutoutMenuAdapter.callSelectPosition(1);
    }

    private void createStickerHolder() {
        // Built only once per panel life: full width, with height equal to the editor's preview
        // height. releaseState nulls it so the next entry builds a new one.
        if (stickerHolder == null) {
            int realHeight = editor.getPreviewHeight();
            stickerHolder = new CutoutStickerHolderView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, realHeight);
            stickerHolder.setVisibility(View.VISIBLE);
            stickerHolder.setTransformHelper(activity.getTransformHelper());
            stickerHolder.setSize(new Size(activity.getTransformHelper().getImageWidth(),
                    activity.getTransformHelper().getImageHeight()));
            stickerHolder.setOnStickerListener(stickerListener);
            stickerHolder.setOnDrawControlListener(maskControlListener);
            getContainer().addView(stickerHolder, params);
        }
    }

    private void setPencilSize(int value) {
        // Maps progress 0 to 100 linearly onto STICKER_MIN to STICKER_MAX; progress 50 gives their
        // midpoint. updateSeekBars applies the inverse mapping.
        float radius = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * value / 100f;
        if (eraseMode) {
            stickerHolder.setEraserSize(false, true, radius);
        } else {
            stickerHolder.setPaintSize(false, true, radius);
        }
    }

    private void toggleEraser(boolean anim) {
        applyPaintMode(anim);
    }

    private void setExposureValue(CutoutStickerView sticker, int percentProgress) {
        // exposure, white and blend are stored on the view as progress / 100, so 35 becomes 0.35;
        // syncStickerInfo later copies them into the round info.
        float value = percentProgress / 100f;
        sticker.exposure = value;
    }

    private void setWhiteValue(CutoutStickerView sticker, int percentProgress) {
        float value = percentProgress / 100f;
        sticker.hueOpacity = value;
    }

    private void setBlendValue(CutoutStickerView sticker, int percentProgress) {
        float value = percentProgress / 100f;
        sticker.blend = value;
    }

    private void setCutoutBlendValue(int percentProgress) {
        // Hardness also goes from 0 to 1 as progress / 100, applied to the eraser or the brush
        // depending on eraseMode.
        float value = percentProgress / 100f;
        if (eraseMode) {
            stickerHolder.setEraserHardness(true, value);
        } else {
            stickerHolder.setPaintHardness(true, value);
        }
    }

    private void bindSeekBars() {
        // Progress is zeroed before listeners are attached.
        resetSeekBars();
        mSbWhite.setSeekBarListener(seekBarListener);
        mSbBlend.setSeekBarListener(seekBarListener);
        mSbExposure.setSeekBarListener(seekBarListener);
        mSbCutoutBlend.setSeekBarListener(seekBarListener);
        mSbCutoutPencil.setSeekBarListener(seekBarListener);
    }

    private void resetSeekBars() {
        mSbWhite.setProgress(0);
        mSbBlend.setProgress(0);
        mSbExposure.setProgress(0);

        mSbCutoutBlend.setProgress(0);
        mSbCutoutPencil.setProgress(0);
    }

    private void updateBottomPanels(boolean anim) {
        if (anim) {
            TransitionManager.beginDelayedTransition(mClCutout);
        }
        // The background panel shows when no menu has been picked or the background item is
        // picked; every other menu shows the blend panel.
        boolean show = selectedMenu == null || selectedMenu.id == 250;
        mClCutoutBackground.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mClCutoutBlend.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void syncStickerInfo() {
        // Copies the selected view's state into the round info, the opposite direction to
        // applySelectedStickerInfo. It does nothing when the view has no bitmap or no stored info.
        if (stickerHolder == null) {
            return;
        }
        RoundCutoutInfo roundInfo = currentRoundInfo();
        int stickerId = stickerHolder.getSelectedStickerId();
        CutoutStickerView curSticker = stickerHolder.getSelectedSticker();
        if (roundInfo == null || curSticker == null || curSticker.stickerBitmap == null ||
                roundInfo.getStickerItemInfoById(stickerId) == null) {
            return;
        }
        RoundCutoutInfo.StickerItemInfo stickerInfo = curSticker.toStickerItemInfo(stickerHolder.getSize());
        roundInfo.updateStickerItemInfo(stickerId, stickerInfo);
    }

    private void clearStickerPanel() {
        // Used when no sticker is left selected: updateSeekBars zeroes the bars, and the
        // auto-blend toggle is switched off.
        updateSeekBars();
        updateUndoState();
        mIvCutoutBlendAuto.setSelected(false);
        updateBlendAutoIcon();
    }

    private boolean isManualMode() {
        return mClCutoutCutout.getVisibility() == View.VISIBLE;
    }

    /**
     * Both the view and its stored info must exist; a selected view whose info was deleted counts
     * as no sticker.
     */
    private boolean hasSelectedSticker() {
        CutoutStickerView sticker = stickerHolder.getSelectedSticker();
        int stickerId = stickerHolder.getSelectedStickerId();
        RoundCutoutInfo.StickerItemInfo info = currentRoundInfo().getStickerItemInfoById(stickerId);
        return sticker != null && info != null;
    }

    private void deleteStickerInfo(int stickerId) {
        currentRoundInfo().deleteStickerItemInfo(stickerId);
    }

    private void markSelectedAsSticker() {
        int stickerId = stickerHolder.getSelectedStickerId();
        CutoutStickerView selected = stickerHolder.getSelectedSticker();
        if (selected != null) {
            RoundCutoutInfo.StickerItemInfo curInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
            if (curInfo != null) {
                curInfo.isSticker = true;
            }
        }
    }

    private void updateUndoRedo() {
        // Only recomputes the pro state shown by the activity; the undo and redo buttons are
        // refreshed by updateUndoState.
        notifyCutoutState(false);
    }

    private void updateUndoState() {
        updateEditedFlag();
        if (currentStepStacker() != null) {
            // Buttons follow the current stack, so in manual mode they reflect the sticker's
            // strokes.
            activity.refreshUndoRedo(currentStepStacker().hasPrev(), currentStepStacker().hasNext());
        }
    }

    private void updateEditedFlag() {
        // edited follows the panel stack even in manual mode, so strokes alone do not mark the
        // round edited.
        currentRoundInfo().edited = stepStacker.hasPrev();
    }

    private void refreshRound() {
        // Reapplies a restored snapshot to the views. In manual mode only the selected sticker is
        // updated. When syncStickers returns true, the panel waits 700 ms on low-tier devices and
        // 500 ms otherwise, reselects a sticker and stops. Otherwise every view takes its info,
        // the background is restored on the filter queue, and the seek bars and textures are
        // refreshed.
        if (stickerHolder == null) {
            return;
        }
        if (isManualMode()) {
            setDrawMaskFlag(true);
            applySelectedStickerInfo(true);
            syncStickerInfo();
            setMenuSelected(2, hasMaskDraws());
            updateStickerMaps(true, true);
            return;
        }
        RoundCutoutInfo roundInfo = currentRoundInfo();
        if (stickerHolder.syncStickers(currentRoundInfo().stickerItemInfos)) {
            runDelayed(ProConfig.isLowLevel() ? 700 : 500);
            checkStickersLeft();
            return;
        }
        cancelPending();
        refreshStickers(true);
        editor.getCutoutFilter().queueTask(() -> editor.getCutoutFilter()
                .restoreBackground(roundInfo.backgroundPath, isOriginMoved()));
        if (stickerHolder.hasOriginSticker() && currentRoundInfo().backgroundPath == null) {
            editor.getCutoutFilter().clearBackground();
        }
        removeDuplicateOrigin();
        restoreBackground(roundInfo);
        updateSeekBars();
        updateStickerMaps(true, true);
    }

    private boolean isOriginMoved() {
        // With no origin sticker, or no info for it, the origin counts as moved.
        CutoutStickerView originSticker = null;
        for (CutoutStickerView sticker : stickerHolder.getStickerViewList()) {
            if (sticker.stickerBean.isOrigin()) {
                originSticker = sticker;
            }
        }
        if (originSticker == null) {
            return true;
        }
        RoundCutoutInfo.StickerItemInfo originInfo = currentRoundInfo()
                .getStickerItemInfoById(originSticker.getStickerId());
        if (originInfo == null) {
            return true;
        }
        return originInfo.moved;
    }

    private void restoreBackground(RoundCutoutInfo roundInfo) {
        // A photo background shows its path on the first list item; for catalog backgrounds that
        // name is cleared and the bean is found again by path, which gives null for photos.
        setBackgroundImageName(roundInfo.photo ? roundInfo.backgroundPath : "");
        BackgroundBean bgBean = BackgroundManager.findBeanByPath(groups, roundInfo.backgroundPath);
        setCurrentBackground(bgBean);
        backgroundAdapter.notifyDataSetChanged();
    }

    private void clearBackground(boolean clear) {
        // With clear false, or no background set, only the list UI is reset. Otherwise the filter
        // and the round fields are cleared, and after the next render the exposure is re-synced
        // and a step is pushed, so the removal can be undone.
        if (clear && !TextUtils.isEmpty(currentRoundInfo().backgroundPath)) {
            EventReporter.report("cutout_background_none", "3.3.0");
            editor.getCutoutFilter().clearBackground();
            currentRoundInfo().backgroundPath = null;
            currentRoundInfo().backgroundBean = null;
            updateStickerMaps(true, false);
            editor.requestRender(() -> ThreadUtils.runOnUi(() -> {
                syncBlendExposure();
                updateSeekBars();
                pushStep(currentStepStacker());
            }));
        }
        setBackgroundImageName("");
        resetBackground();
    }

    private void restoreRound(FuncStep<RoundCutoutInfo> funcStep) {
        // A null snapshot means history went past the first edit, so the round is deleted and
        // reset. With no current round the snapshot's copy becomes the round; a snapshot for a
        // different round id is ignored.
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteCutoutRound(getRoundId());
            resetRound();
            return;
        }
        EditRound<RoundCutoutInfo> currentRound = getCurrentRound(false);
        if (currentRound == null) {
            addRoundCopy(funcStep.round);
        } else if (currentRound.id == funcStep.round.id) {
            syncRound(funcStep.round);
        }
    }

    private void addRoundCopy(EditRound<RoundCutoutInfo> round) {
        // The copy is put in the pool, but it becomes currentRound only while the panel is alive.
        EditRound<RoundCutoutInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addCutoutRound(roundCopy);
        if (isAlive()) {
            currentRound = roundCopy;
        }
    }

    private void syncRound(EditRound<RoundCutoutInfo> curRound) {
        // 同步状态
        EditRound<RoundCutoutInfo> recoverRound = RoundPool.getInstance().findCutoutRound(curRound.id);
        if (recoverRound == null || recoverRound.editInfo == null || curRound.editInfo == null) {
            return;
        }
        if (isManualMode() && stickerHolder.getSelectedSticker() != null) {
            int stickerId = stickerHolder.getSelectedSticker().getStickerId();
            RoundCutoutInfo.StickerItemInfo oldItemInfo = curRound.editInfo.getStickerItemInfoById(stickerId);
            RoundCutoutInfo.StickerItemInfo curItemInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
            if (curItemInfo != null) {
                curItemInfo.maskDrawInfoList = oldItemInfo == null ? new ArrayList<>() :
                        oldItemInfo.copyMaskInfoList();
            }
        } else {
            recoverRound.editInfo.updateRoundStickerInfo(curRound.editInfo);
        }
    }

    private void undoRoundStep(RoundStep<RoundCutoutInfo> roundStep,
                               RoundStep<RoundCutoutInfo> lastStep) {
        // The image is restored from the second argument's round image, or reset to the origin
        // when there is none. A null first argument clears every cutout round; otherwise only its
        // round is removed.
        if (lastStep != null && lastStep.roundImage != null) {
            restoreRoundImage(lastStep.roundImage.path, lastStep.roundImage.width, lastStep.roundImage.height);
        } else {
            editor.getImageLayer().restoreOrigin();
        }
        if (roundStep == null) {
            RoundPool.getInstance().clearCutoutRound();
        } else if (roundStep.round != null) {
            RoundPool.getInstance().deleteCutoutRound(roundStep.round.id);
        }
    }

    private void onClickMenu(MenuBean menu, boolean sourceUser) {
        // The add item opens the album instead of changing panels. Opening blend on a sticker that
        // has never had auto blend set runs toggleBlendAuto(false) first, which initializes its
        // values.
        if (stickerHolder == null) {
            return;
        }
        this.selectedMenu = menu;
        EventReporter.report("cutout_" + menu.innerName, "3.3.0");
        if (menu.id == 252) {
            addSticker();
            return;
        }

        if (menu.id == 251) {
            CutoutStickerView sticker = stickerHolder.getSelectedSticker();
            if (sticker != null && !sticker.blendAutoClicked && !sticker.blendInitialized) {
                toggleBlendAuto(false);
            }
        }
        updateBottomPanels(sourceUser);
        updateSeekBars();
    }

    private void addSticker() {
        // Ignored while a previous image is still being segmented. The album result returns
        // through onMediaPicked with pickingPhoto false.
        if (hasPendingImage) {
            return;
        }
        if (!stickerHolder.canAddSticker()) {
            ToastUtils.show(String.format(getString(R.string.sticker_count_tip),
                    stickerHolder.getMaxNum()));
            return;
        }
        pickingPhoto = false;
        AlbumActivity.start(activity, 10086, 1);
    }

    private void setBackgroundImageName(String imageName) {
        // The first item of the first group serves as the photo slot: its imageName holds the
        // picked photo's path, or "" when none is shown.
        if (groups == null || groups.isEmpty() || groups.get(0).backgrounds.isEmpty()) {
            return;
        }
        groups.get(0).backgrounds.get(0).imageName = imageName;
        backgroundAdapter.notifyItemChanged(0);
    }

    private void selectGroupBySeekBar(AdjustSeekBar bar) {
        // The bar's identity decides which value changes; the sticker is redrawn after every
        // change, including the mask hardness and pencil bars.
        if (stickerHolder == null) {
            return;
        }

        CutoutStickerView sticker = stickerHolder.getSelectedSticker();
        if (sticker == null) {
            return;
        }

        if (bar == mSbExposure) {
            setExposureValue(sticker, bar.getProgress());
        } else if (bar == mSbWhite) {
            setWhiteValue(sticker, bar.getProgress());
        } else if (bar == mSbBlend) {
            setBlendValue(sticker, bar.getProgress());
        } else if (bar == mSbCutoutBlend) {
            setCutoutBlendValue(bar.getProgress());
        } else if (bar == mSbCutoutPencil) {
            setPencilSize(bar.getProgress());
        }
        sticker.invalidate();
    }

    private void reportDone() {
        // The sticker count is reported twice, once as is and once as count - 1; with three
        // stickers that gives sticker_3 and sticker_true2.
        RoundCutoutInfo roundInfo = currentRoundInfo();
        if (roundInfo.edited) {
            EventReporter.report("cutout_donewithedit", "3.3.0");
            if (activity.editMedia != null && activity.editMedia.featureIntent != null
                    && activity.editMedia.featureIntent.fromSavePage()) {
                EventReporter.report(activity.editMedia.featureIntent.name + "_cutout_donewithedit", "3.3.0");
            }
        }
        EventReporter.report("cutout_done", "3.3.0");
        if (activity.modelMode) {
            EventReporter.report(String.format("model_%s_done", "cutout"), "3.3.0");
        }

        if (!TextUtils.isEmpty(currentRoundInfo().backgroundPath) && getCurrentBackground() == null) {
            EventReporter.report("cutout_background_photo_done", "3.3.0");
        }

        if (TextUtils.isEmpty(currentRoundInfo().backgroundPath)) {
            EventReporter.report("cutout_background_none_done", "3.3.0");
        }

        if (getCurrentBackground() != null) {
            EventReporter.eventResourceDone("cutout_background_" + getCurrentBackground().groupName + "_"
                    + getCurrentBackground().name + "_done", "3.3.0");
        }

        int stickerNum = currentRoundInfo().stickerItemInfos.size();
        EventReporter.report("sticker_" + stickerNum, "3.3.0");
        EventReporter.report("sticker_true" + (stickerNum - 1), "3.3.0");

        boolean blendAutoOn = false;
        for (RoundCutoutInfo.StickerItemInfo item : roundInfo.stickerItemInfos) {
            if (item.blendAuto) {
                blendAutoOn = true;
                break;
            }
        }
        EventReporter.report(blendAutoOn ? "cutout_blend_auto_on_done" : "cutout_blend_auto_off_done", "3.7.0");
        recordDone(22, roundInfo.edited);
    }

    /**
     * 切换编辑图：进入手动抠图时换成贴纸图，退出时换回原图
     */
    private void applyMaskBitmap(boolean closeEdit, Runnable callback) {
        // Decoding and resizing run in the background. On entry the current matrix and view size
        // are saved before the render view is fitted to the sticker's aspect; on exit the saved
        // size gives the aspect and the saved matrix is restored. If decoding fails, the callback
        // never runs.
        ThreadUtils.runBackground(() -> {
            Bitmap bitmap;
            if (closeEdit) {
                bitmap = BitmapUtil.decode(EditStateUtil.getOriginImagePath());
            } else {
                bitmap = BitmapUtil.decode(stickerHolder.getSelectedSticker().stickerBean.getStickerPath());
            }
            if (BitmapUtil.isBitmapValid(bitmap)) {
                int[] canvasRect = editor.getViewportHolder().getViewport();
                int realWidth = bitmap.getWidth();
                int realHeight = bitmap.getHeight();
                if (closeEdit) {
                    realWidth = savedCanvasWidth;
                    realHeight = savedCanvasHeight;
                }

                // Aspect ratio, width over height; for example a 1200x1600 bitmap gives 0.75.
                float scale = realWidth / (float) realHeight;
                Rect rect = ImageRectUtil.getFitRect(canvasRect[0], canvasRect[1], scale);
                realWidth = rect.width();
                realHeight = rect.height();
                if (!closeEdit) {
                    savedMatrix = new Matrix(activity.getTransformHelper().getMatrix());
                    savedCanvasWidth = activity.renderView.getViewWidth();
                    savedCanvasHeight = activity.renderView.getViewHeight();
                }
                activity.renderView.resize(canvasRect[0], canvasRect[1], realWidth, realHeight, true);
                activity.getTransformHelper().setRestoreMode(closeEdit);
                activity.refreshTransform();
                if (closeEdit) {
                    activity.getTransformHelper().setMatrix(savedMatrix);
                }

                // The callback runs on the UI thread only when the panel is still alive and not
                // released after the image replacement.
                editor.replaceImage(bitmap, false, result -> {
                    if (!isAlive() || isReleased()) {
                        return;
                    }
                    ThreadUtils.runOnUi(() -> {
                        editor.getViewportHolder().setTextureSize(activity.renderView.getTextureSize());
                        showLoading(false);
                        if (callback != null) {
                            callback.run();
                        }
                    });
                });
            }
        });
    }

    private void toggleBlendAuto(boolean resetExposure) {
        // Flips the auto button. Turning it on for a finished sticker presets blend and white to
        // 0.5 and exposure to the filter's auto value. Turning it off zeroes any value still at
        // its preset; exposure counts as a preset when within 0.005 of the auto value, and is
        // always zeroed when resetExposure is set, as from the button. The step always goes to the
        // panel stack; the texture upload is skipped while noStepRecord is set.
        CutoutStickerView sticker = stickerHolder.getSelectedSticker();
        if (sticker == null) {
            ToastUtils.show(getString(R.string.cutout_no_stickers_added));
            return;
        }
        if (!sticker.blendInitialized) {
            sticker.blendInitialized = true;
        }
        sticker.blendAutoClicked = true;
        RoundCutoutInfo.StickerItemInfo curItemInfo = currentRoundInfo()
                .getStickerItemInfoById(sticker.getStickerId());
        if (curItemInfo == null) {
            return;
        }
        mIvCutoutBlendAuto.setSelected(!mIvCutoutBlendAuto.isSelected());
        updateBlendAutoIcon();
        float originExposure = editor.getCutoutFilter().getAutoExposure();

        EventReporter.report(mIvCutoutBlendAuto.isSelected() ? "cutout_blend_auto_on" : "cutout_blend_auto_off",
                "3.7.0");
        curItemInfo.blendAuto = mIvCutoutBlendAuto.isSelected();
        if (mIvCutoutBlendAuto.isSelected() && sticker.isSticker()) {
            curItemInfo.blend = 0.5f;
            curItemInfo.hueOpacity = 0.5f;
            curItemInfo.exposure = originExposure;
        } else {
            if (Math.abs(curItemInfo.exposure - originExposure) < 0.005 || resetExposure) {
                curItemInfo.exposure = 0;
            }
            if (curItemInfo.hueOpacity == 0.5) {
                curItemInfo.hueOpacity = 0f;
            }
            if (curItemInfo.blend == 0.5) {
                curItemInfo.blend = 0f;
            }
        }
        updateSeekBars();
        applySelectedStickerInfo(false);
        pushStep(stepStacker);
        if (!noStepRecord) {
            updateStickerMaps(true, false);
        }
    }

    private void updateBlendAutoIcon() {
        boolean selected = mIvCutoutBlendAuto.isSelected();
        mTvBlendAutoOn.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        mTvBlendAutoOff.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
    }

    private void pushStep(StepStacker<FuncStep<RoundCutoutInfo>> stacker) {
        // Each step stores the result of instanceCopy of the pool's current round (null when there
        // is none), with edit type 29; afterwards the undo buttons and the pro state are
        // refreshed.
        if (stacker == stepStacker) {
            Log.e("pushStepToStacker", "sss");
        }
        EditRound<RoundCutoutInfo> curRoundCopy = null;
        EditRound<RoundCutoutInfo> curRound = RoundPool.getInstance().findCutoutRound(getRoundId());
        if (curRound != null) {
            curRoundCopy = curRound.instanceCopy();
        }

        stacker.push(new FuncStep<>(29, curRoundCopy, EditStatus.selectedFace));
        updateUndoState();
        notifyCutoutState(false);
    }

    private void updateStickerMaps(boolean immediate, boolean update) {
        // Non-immediate calls are dropped when ClickThrottle reports them too frequent. Work runs
        // on the filter's texture queue, and textures are rebuilt when update is set or the
        // texture count differs from the sticker count. Each texture slot is the sticker's index
        // in stickerItemInfos. The map reaches the filter only when every sticker got a slot, so a
        // partial set is never shown.
        if (ClickThrottle.isTooFrequent() && !immediate) {
            return;
        }
        editor.getCutoutFilter().queueTextureTask(() -> {
            try {
                RoundCutoutInfo roundInfo = currentRoundInfo();
                if (roundInfo == null || stickerHolder == null) {
                    return;
                }
                if (update || editor.getCutoutFilter().stickerTextureIds.size() != roundInfo.stickerItemInfos.size()) {
                    Map<Integer, Integer> stickerIndexMap = new HashMap<>();
                    for (int i = 0; i < roundInfo.stickerItemInfos.size(); i++) {
                        RoundCutoutInfo.StickerItemInfo stickerItemInfo = roundInfo.stickerItemInfos.get(i);
                        int stickerId = stickerItemInfo.cutoutStickerBean.getId();
                        CutoutStickerView sticker = stickerHolder.findStickerById(stickerId);
                        if (sticker == null) {
                            continue;
                        }
                        int index = StickerTextureManager.updateTexture(sticker.getCanvasBitmap(), i,
                                getStickerAlpha(), sticker.getFrameSize());
                        if (index != -1) {
                            stickerIndexMap.put(sticker.getStickerId(), index);
                        }
                    }
                    if (stickerIndexMap.size() == roundInfo.stickerItemInfos.size()) {
                        editor.getCutoutFilter().setStickerTextures(stickerIndexMap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private float getStickerAlpha() {
        // 0.3 while masks are being edited outside preview, otherwise 1.
        return editor.getCutoutFilter().manualMode && !editor.getCutoutFilter().previewMode ? 0.3f : 1f;
    }

    /**
     * 抠图贴纸监听
     */
    CutoutStickerView.StickerListener stickerListener = new CutoutStickerView.StickerListener() {

        // Acts only when called with a null sticker and the cap allows another. The selected
        // sticker's id is remembered so the copy can inherit its undo history, and the spinner
        // stays up until finishPendingOperation runs.
        @Override
        public void onCopy(CutoutStickerView sticker) {
            if (!isAlive() || addingSticker || stickerHolder == null) {
                return;
            }
            if (sticker == null) {
                if (!stickerHolder.canAddSticker()) {
                    ToastUtils.show(String.format(getString(R.string.sticker_count_tip),
                            stickerHolder.getMaxNum()));
                    return;
                }
                addingSticker = true;
                showLoading(true);
                pendingStickerId = stickerHolder.getSelectedSticker().getStickerId();
                stickerHolder.copySelectedSticker();
            }
        }

        // A zero-width view is discarded together with its info. Fresh, non-copied stickers get an
        // erase entry and then a paint entry on their new stack, and their mask list is taken from
        // the top of that stack. Origin stickers and copies are finished here, with a panel step
        // pushed after the next render; album stickers go straight into manual mask mode.
        @Override
        public void onAdded(CutoutStickerView newSticker) {
            if (stickerHolder == null) {
                return;
            }
            if (newSticker.getWidth() == 0) {
                deleteStickerInfo(newSticker.getStickerId());
                stickerHolder.removeSticker(newSticker);
                return;
            }
            if (restorePending) {
                editor.getCutoutFilter().setRenderEnabled(true);
                if (newSticker.stickerBean.isOrigin()) {
                    updateStickerMaps(true, true);
                }
                restorePending = false;
            }
            pendingMedia = null;
            hasPendingImage = false;
            addStickerInfo(newSticker);
            initStickerStack(newSticker);
            editor.getCutoutFilter().selectSticker(newSticker.getStickerId());
            if (!newSticker.stickerBean.isCopy()) {
                recordEraseStroke();
                recordPaintStroke();
                selectPaintMenu();
                copyMaskFromStack();
            }
            setDrawMaskFlag(false);
            if (newSticker.stickerBean.isOrigin() || newSticker.stickerBean.isCopy()) {
                updateStickerMaps(true, true);
                finishPendingOperation();
                if (newSticker.stickerBean.isCopy() || newSticker.stickerBean.isOrigin()) {
                    editor.requestRender(() -> ThreadUtils.runOnUi(() -> {
                        syncBlendExposure();
                        updateSeekBars();
                        pushStep(stepStacker);
                    }));
                }
                editor.getCutoutFilter().setStickerReady(true);
            } else {
                enterCutoutMode(false);
            }
        }

        @Override
        public void onTouchEnd(CutoutStickerView sticker) {
            onStickerSelected(sticker);
        }

        // A null selection clears the sticker panel. Otherwise the filter marks the sticker
        // selected and its view state is copied into the round info.
        @Override
        public void onSelect(CutoutStickerView newSticker) {
            if (isReleased() || stickerHolder == null) {
                return;
            }
            if (newSticker == null) {
                clearStickerPanel();
                return;
            }
            newSticker.selectTime = System.currentTimeMillis();
            editor.getCutoutFilter().selectSticker(newSticker.getStickerId());
            syncStickerInfo();
            if (!addingSticker && !removingSticker) {
                updateSeekBars();
            }
        }

        // Called by sticker views after changes; needPush is passed on as the immediate flag and
        // updateMap as the force-rebuild flag of updateStickerMaps.
        @Override
        public void onStickerUpdate(boolean needPush, boolean updateMap) {
            if (!isAlive()) {
                return;
            }
            syncStickerInfo();
            updateStickerMaps(needPush, updateMap);
        }

        // The info is removed before the view, and textures are rebuilt at once. The step is
        // pushed after the next render, and removingSticker stays set until then.
        @Override
        public void onDelete(CutoutStickerView sticker) {
            if (!isAlive()) {
                return;
            }
            removingSticker = true;
            cancelPending();
            EventReporter.eventEdit("cutout_sticker_delete", "3.3.0");
            deleteStickerInfo(sticker.getStickerId());
            stickerHolder.removeSticker(sticker);
            if (checkStickersLeft()) {
                updateUndoRedo();
            }
            updateStickerMaps(true, true);
            editor.requestRender(() -> ThreadUtils.runOnUi(() -> {
                syncBlendExposure();
                updateSeekBars();
                pushStep(stepStacker);
                removingSticker = false;
            }));
        }
    };

    private void onStickerSelected(CutoutStickerView sticker) {
        // The origin mask is prepared lazily on the first touch of the origin sticker, only when
        // no mask is ready, no auto cut has run, no catalog background is chosen and no origin
        // cutout exists. The 100 ms delay lets the spinner show first.
        if (!editor.getCutoutFilter().isMaskReady() && sticker.stickerBean.isOrigin() && !sticker.autoCutDone
                && getCurrentBackground() == null && !EditStateUtil.hasOriginCutout()) {
            showLoading(true);
            maskProcessing = true;
            ThreadUtils.postDelayed(() -> editor.getCutoutFilter().prepareMask(() -> ThreadUtils.runOnUi(() -> {
                maskProcessing = false;
                showLoading(false);
            })), 100);
        }
        if (!EditStateUtil.hasOriginCutout()) {
            editor.getCutoutFilter().updateBackground(currentRoundInfo().backgroundPath, isOriginMoved());
        }
        // A step is pushed 100 ms after a render, so every touch that ends on a sticker becomes an
        // undo entry carrying the moved position.
        editor.postRender(() -> ThreadUtils.runOnUi(() -> {
            if (!isAlive() || stickerHolder == null) {
                return;
            }
            syncBlendExposure();
            updateSeekBars();
            applySelectedStickerInfo(false);
            syncStickerInfo();
            pushStep(stepStacker);
            updateStickerMaps(true, false);
        }), 100);
    }

    private void setMenuSelected(int menuId, boolean selected) {
        // The argument is an adapter position in the cutout menu, not a menu id; position 2 is the
        // restore item.
        View child = menuLayoutManager.findViewByPosition(menuId);
        if (child != null) {
            child.setSelected(selected);
        }
    }

    private void refreshStickers(boolean reset) {
        // Applies every stored info to the view with the same id; this is a nested scan, so it
        // costs infos times views.
        RoundCutoutInfo curRoundInfo = currentRoundInfo();
        if (curRoundInfo == null) {
            return;
        }

        for (RoundCutoutInfo.StickerItemInfo info : curRoundInfo.stickerItemInfos) {
            for (CutoutStickerView sticker : stickerHolder.getStickerViewList()) {
                if (info.cutoutStickerBean.getId() == sticker.getStickerId()) {
                    sticker.applyStickerItemInfo(info, reset);
                    sticker.invalidate();
                }
            }
        }
    }

    private void applySelectedStickerInfo(boolean markDirty) {
        // Writes the stored info back onto the selected view; it also does nothing until a main
        // menu item has been picked.
        if (stickerHolder == null) {
            return;
        }
        RoundCutoutInfo roundInfo = currentRoundInfo();
        int stickerId = stickerHolder.getSelectedStickerId();
        CutoutStickerView selectedSticker = stickerHolder.getSelectedSticker();
        if (roundInfo == null || selectedSticker == null || selectedSticker.stickerBitmap == null ||
                selectedMenu == null || roundInfo.getStickerItemInfoById(stickerId) == null) {
            return;
        }
        selectedSticker.applyStickerItemInfo(roundInfo.getStickerItemInfoById(stickerId), markDirty);
        selectedSticker.invalidate();
    }

    private void undoStickerAdd() {
        // The sticker's stack is dropped while the sticker is still selected. Panel steps from the
        // current pointer on are removed and the pointer moved to the new end. Then the info and
        // the view are removed and another sticker is selected if one is left.
        removeStickerStack(stickerHolder.getSelectedSticker());
        stepStacker.removeSubList(stepStacker.currentPointer());
        stepStacker.movePointer(stepStacker.size() - 1);
        noStepRecord = false;
        RoundCutoutInfo.StickerItemInfo curStickerInfo = currentRoundInfo()
                .getStickerItemInfoById(stickerHolder.getSelectedSticker().getStickerId());
        currentRoundInfo().stickerItemInfos.remove(curStickerInfo);
        stickerHolder.removeSticker(stickerHolder.getSelectedSticker());
        checkStickersLeft();
        updateUndoState();
    }

    private boolean checkStickersLeft() {
        // Returns false and clears the panel when no sticker is left; otherwise the holder picks
        // its default sticker.
        if (stickerHolder.getStickerViewList().isEmpty()) {
            clearStickerPanel();
            return false;
        }
        stickerHolder.selectDefaultSticker();
        return true;
    }

    private void removeDuplicateOrigin() {
        // When an origin cutout exists and the selected sticker is the origin, not yet turned into
        // a sticker while others are present, another sticker is selected instead.
        CutoutStickerView originSticker = stickerHolder.getOriginSticker();
        CutoutStickerView selected = stickerHolder.getSelectedSticker();
        if (!EditStateUtil.hasOriginCutout() || originSticker != selected || stickerHolder.getStickerViewList()
                .size() <= 1 || selected.isSticker()) {
            return;
        }
        stickerHolder.selectOther(selected);
    }

    private void syncBlendExposure() {
        // With auto blend on, a finished sticker's exposure follows the filter's latest auto
        // value, which depends on the background just rendered.
        if (stickerHolder == null) {
            return;
        }
        CutoutStickerView sticker = stickerHolder.getSelectedSticker();
        if (sticker == null) {
            return;
        }
        if (mIvCutoutBlendAuto.isSelected() && sticker.isSticker()) {
            RoundCutoutInfo.StickerItemInfo curItemInfo = currentRoundInfo()
                    .getStickerItemInfoById(sticker.getStickerId());
            if (curItemInfo == null) {
                return;
            }
            curItemInfo.exposure = editor.getCutoutFilter().getAutoExposure();
        }
    }

    private void updateSeekBars() {
        // With no valid selection every bar is zeroed. Otherwise stored values are scaled by 100
        // and truncated, so 0.499 becomes 49, and the pencil bar uses the inverse of
        // setPencilSize's mapping: a size at the midpoint of the range shows 50.
        if (stickerHolder == null) {
            return;
        }
        RoundCutoutInfo info = currentRoundInfo();
        int stickerId = stickerHolder.getSelectedStickerId();
        CutoutStickerView selectedSticker = stickerHolder.getSelectedSticker();
        if (info == null || selectedSticker == null || selectedSticker.stickerBitmap == null ||
                info.getStickerItemInfoById(stickerId) == null) {
            resetSeekBars();
            return;
        }

        RoundCutoutInfo.StickerItemInfo itemInfo = info.getStickerItemInfoById(stickerId);
        mIvCutoutBlendAuto.setSelected(itemInfo.blendAuto);
        updateBlendAutoIcon();
        mSbBlend.setProgress((int) (itemInfo.blend * 100));
        mSbWhite.setProgress((int) (itemInfo.hueOpacity * 100));
        mSbExposure.setProgress((int) (itemInfo.exposure * 100));
        mSbCutoutBlend.setProgress((int) ((eraseMode ? stickerHolder.eraserHardness
                : stickerHolder.paintHardness) * 100));
        float realPencil = eraseMode ? stickerHolder.eraserSize : stickerHolder.paintSize;
        mSbCutoutPencil.setProgress((int) ((realPencil - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst
                .STICKER_MIN) * 100));
    }

    private boolean hasCutoutBackground() {
        // Checks every cutout round, not just the current one.
        for (EditRound<RoundCutoutInfo> round : RoundPool.getInstance().getCutoutEditRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            if (!TextUtils.isEmpty(round.editInfo.backgroundPath)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPendingBackground() {
        // A background path with no catalog bean marks a photo background.
        for (EditRound<RoundCutoutInfo> round : RoundPool.getInstance().getCutoutEditRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            if (!TextUtils.isEmpty(round.editInfo.backgroundPath) && round.editInfo.backgroundBean == null) {
                return true;
            }
        }
        return false;
    }

    private boolean hasProBackground() {
        // Never true for VIP users; otherwise rounds are scanned from the newest for a bean with
        // pro == 1.
        if (VipManager.getInstance().isVip()) {
            return false;
        }
        List<EditRound<RoundCutoutInfo>> rounds = RoundPool.getInstance().getCutoutEditRoundList();
        for (int i = rounds.size() - 1; i >= 0; i--) {
            EditRound<RoundCutoutInfo> round = rounds.get(i);
            if (round == null || round.editInfo == null) {
                continue;
            }
            if (round.editInfo.backgroundBean != null && round.editInfo.backgroundBean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    private void applyPendingImage() {
        // Only acts when an image is pending and undoEnabled is false. Filter rendering is paused
        // until onAdded sees restorePending, and the image is reloaded from the stored album pick
        // or, when there is none, from the last round image.
        if (hasPendingImage && !undoEnabled) {
            undoEnabled = true;
            restorePending = true;
            editor.getCutoutFilter().setRenderEnabled(false);
            if (pendingMedia != null) {
                loadAlbumMedia(pendingMedia);
            } else {
                loadLastImage(null);
            }
        }
    }

    private void applyBackgroundToEditor() {
        // Only applies when an origin cutout exists. The filter background is cleared before a new
        // one is set, and the origin sticker is turned into a regular sticker, with 0.5 presets if
        // auto blend was clicked on it before.
        if (!EditStateUtil.hasOriginCutout() || stickerHolder == null) {
            return;
        }
        editor.getCutoutFilter().clearBackground();
        CutoutStickerView originSticker = stickerHolder.getOriginSticker();
        if (originSticker != null) {
            RoundCutoutInfo.StickerItemInfo info = currentRoundInfo()
                    .getStickerItemInfoById(originSticker.getStickerId());
            if (info != null) {
                if (!originSticker.isSticker()) {
                    if (originSticker.blendAutoClicked) {
                        info.blend = 0.5f;
                        info.hueOpacity = 0.5f;
                    }
                }
                info.isSticker = true;
                originSticker.applyStickerItemInfo(info, resetOriginMask);
            }
        }
    }

    protected void applyStickerBitmap() {
        // Re-uploads only the selected sticker's texture, at its holder index, during mask
        // drawing.
        if (stickerHolder == null) {
            return;
        }
        CutoutStickerView sticker = stickerHolder.getSelectedSticker();
        int index = stickerHolder.getSelectedStickerIndex();
        if (sticker == null || index < 0) {
            return;
        }
        StickerTextureManager.updateTexture(sticker.getCanvasBitmap(), index, getStickerAlpha(),
                sticker.getFrameSize());
    }

    private void saveLastEditBackground() {
        // Photo backgrounds have no bean and are not stored.
        BackgroundBean bean = getCurrentBackground();
        if (bean == null) {
            return;
        }
        LastEditBean lastEditBean = new LastEditBean();
        lastEditBean.setName(bean.imageName);
        LastEditStore.add(LastEditStore.CacheKey.BACKGROUND, lastEditBean);
    }

    private void loadLastImage(Consumer<Boolean> callback) {
        // The last round image takes priority over the edit URI; content URIs are decoded through
        // the resolver, plain paths from disk.
        RoundStep lastStep = activity.getLastRoundStep();
        String imagePath = (lastStep != null && lastStep.roundImage != null) ? lastStep.roundImage.path
                : activity.editMedia.editUri;
        Bitmap bitmap = !UriUtils.isContentUri(imagePath) ? BitmapUtil.decode(imagePath) : BitmapUtil.decode
                (activity, Uri.parse(imagePath));
        autoCutout(bitmap, true, callback);
    }

    private void autoCutout(Bitmap bitmap, boolean applyToPendingSticker, Consumer<Boolean> callback) {
        // An invalid bitmap returns before the flag, the spinner or the callback. Saving and
        // segmentation run on the cutout filter's queue 50 ms later. The origin image is saved as
        // well only for the origin sticker, and the bitmap is recycled once both files are
        // written. On the UI thread, onStickerCreated gets the combined save result, and the
        // callback always receives TRUE.
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return;
        }
        hasPendingImage = true;
        showLoading(true);
        ThreadUtils.postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            editor.getCutoutFilter().queueTask(() -> {
                if (!isDestroyed() && stickerHolder != null) {
                    noStepRecord = !applyToPendingSticker;
                    String imgPath = EditStateUtil.newStickerPath();
                    boolean saveImageSuccess = BitmapUtil.save(bitmap, imgPath);
                    if (applyToPendingSticker) {
                        BitmapUtil.save(bitmap, EditStateUtil.getOriginImagePath());
                    }
                    String maskPath = EditStateUtil.newSegmentPath();
                    boolean saveMaskSuccess = BitmapSaver
                            .saveSegment(bitmap, maskPath, editor.getSegmentModel(), editor.getSegmentOption());
                    EventReporter.report("cutout_background_autocut", "3.3.0");
                    CutoutStickerBean stickerBean = new CutoutStickerBean();
                    stickerBean.setSegmentPath(maskPath);
                    stickerBean.setId(stickerHolder.getCurId());
                    stickerBean.setStickerPath(imgPath);
                    stickerBean.setWidth(bitmap.getWidth());
                    stickerBean.setHeight(bitmap.getHeight());
                    stickerBean.setOrigin(applyToPendingSticker);
                    BitmapUtil.recycle(bitmap);
                    ThreadUtils.runOnUi(() -> {
                        onStickerCreated(saveImageSuccess && saveMaskSuccess, stickerBean);
                        if (callback != null) {
                            callback.accept(Boolean.TRUE);
                        }
                    });
                }
            });
        }, 50);
    }

    private void onStickerCreated(boolean success, CutoutStickerBean stickerBean) {
        // The origin bean is registered on the filter before its view is added. On success
        // hasPendingImage stays set until onAdded clears it; a failed save clears it here.
        if (success && isAlive() && stickerHolder != null) {
            if (stickerBean.isOrigin()) {
                editor.getCutoutFilter().setOriginSticker(stickerBean);
            }
            showLoading(false);
            stickerHolder.addSticker(stickerBean);
        } else {
            if (!success) {
                hasPendingImage = false;
            }
            showLoading(false);
        }
    }

    private void finishPendingOperation() {
        // The flag is cleared only after the editor queue has run the event, that is, after the
        // copy's GL work.
        if (addingSticker && !isReleased()) {
            editor.queueEvent(() -> ThreadUtils.runOnUi(() -> {
                addingSticker = false;
                showLoading(false);
            }));
        }
    }

    private void loadAlbumMedia(AlbumMedia media) {
        // The size is read first to cap decoding: 3000 px for a background photo, 1920 px for a
        // sticker. A valid result is copied to a mutable ARGB_8888 bitmap. pickingPhoto is reset
        // before the photo is saved.
        Size mediaSize;
        Bitmap bitmap;
        if (UriUtils.isContentUri(media.getUri())) {
            mediaSize = BitmapUtil.decodeSize(activity, media.buildUri());
        } else {
            mediaSize = BitmapUtil.decodeSize(media.getPath());
        }
        if (mediaSize == null) {
            return;
        }
        if (pickingPhoto) {
            mediaSize = BitmapUtil.limitSize(mediaSize, 3000);
        } else {
            mediaSize = BitmapUtil.limitSize(mediaSize, 1920);
        }

        if (UriUtils.isContentUri(media.getUri())) {
            bitmap = BitmapUtil.decodeScaled(activity, media.buildUri(),
                    mediaSize.getWidth(), mediaSize.getHeight(), true);
        } else {
            bitmap = BitmapUtil.decodeScaled(media.getPath(), mediaSize.getWidth(),
                    mediaSize.getHeight(), true);
        }
        if (BitmapUtil.isBitmapValid(bitmap)) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (pickingPhoto) {
            pickingPhoto = false;
            saveBackgroundPhoto(bitmap);
        } else {
            autoCutout(bitmap, false, null);
        }
    }

    private void saveBackgroundPhoto(Bitmap bitmap) {
        // The file is written in the background. Back on the UI thread the photo slot shows its
        // path, the filter gets the bitmap, the round records it as a photo with no bean, catalog
        // selection is cleared and a step is pushed.
        showLoading(true);
        ThreadUtils.runBackground(() -> {
            String backgroundPath = EditStateUtil.newBackgroundPath();
            BitmapUtil.save(bitmap, backgroundPath);
            ThreadUtils.runOnUi(() -> {
                if (!isAlive() || isReleased()) {
                    return;
                }
                showLoading(false);
                setBackgroundImageName(backgroundPath);
                applyBackgroundToEditor();
                editor.getCutoutFilter().queueTask(() -> editor.getCutoutFilter()
                        .setBackgroundBitmap(bitmap, backgroundPath));
                currentRoundInfo().backgroundPath = backgroundPath;
                currentRoundInfo().photo = true;
                currentRoundInfo().backgroundBean = null;
                clearBackgroundSelection();
                pushStep(stepStacker);
                updateStickerMaps(true, false);
            });
        });
    }

    private void clearBackgroundSelection() {
        // Clears both adapter selections and redraws the whole list.
        setCurrentBackground(null);
        setCurrentGroup(null);
        backgroundAdapter.notifyDataSetChanged();
    }

    private boolean hasMaskDraws() {
        // Live draws exist when the list is non-empty and its last entry is not flagged clear;
        // reset and markMaskClear rely on that last-entry flag.
        int stickerId = stickerHolder.getSelectedStickerId();
        RoundCutoutInfo.StickerItemInfo stickerInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
        if (stickerInfo == null) {
            return false;
        }
        return !stickerInfo.maskDrawInfoList.isEmpty() && !stickerInfo
                .maskDrawInfoList.get(stickerInfo.maskDrawInfoList.size() - 1).isClear();
    }

    private void applyMaskList() {
        // Restores the list saved on entry; nothing happens when no snapshot exists or the
        // sticker's info is gone.
        int stickerId = stickerHolder.getSelectedStickerId();
        RoundCutoutInfo.StickerItemInfo stickerInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
        List<MaskDrawInfo> oldList = maskDrawList;
        if (oldList == null || stickerInfo == null) {
            return;
        }
        stickerInfo.maskDrawInfoList = oldList;
    }

    private void recordEraseStroke() {
        // Appends MaskDrawInfo(false, true) to the selected sticker, reapplies it and records the
        // change on that sticker's stack; recordPaintStroke does the same with (true, false).
        RoundCutoutInfo.StickerItemInfo stickerInfo = currentRoundInfo().getStickerItemInfoById(stickerHolder.getSelectedStickerId());
        if (stickerInfo != null) {
            stickerInfo.addMaskDrawInfo(new MaskDrawInfo(false, true));
            applySelectedStickerInfo(true);
            pushStep(selectedStickerStack());
        }
    }

    private void recordPaintStroke() {
        RoundCutoutInfo.StickerItemInfo stickerInfo = currentRoundInfo().getStickerItemInfoById(stickerHolder.getSelectedStickerId());
        if (stickerInfo != null) {
            stickerInfo.addMaskDrawInfo(new MaskDrawInfo(true, false));
            applySelectedStickerInfo(true);
            pushStep(selectedStickerStack());
        }
    }

    private void copyMaskFromStack() {
        // The local stack shadows the panel field and belongs to the selected sticker. Its current
        // step's mask list replaces the live one; with no stack or no current step nothing
        // changes.
        int stickerId = stickerHolder.getSelectedStickerId();
        RoundCutoutInfo.StickerItemInfo curInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
        StepStacker<FuncStep<RoundCutoutInfo>> stepStacker = stickerStacks.get(stickerId);
        if (stepStacker == null || stepStacker.getCurrent() == null) {
            return;
        }
        EditRound<RoundCutoutInfo> curRound = stepStacker.getCurrent().round;
        if (curRound != null && curRound.editInfo != null) {
            RoundCutoutInfo.StickerItemInfo stickerItemInfo = curRound.editInfo.getStickerItemInfoById(stickerId);
            if (stickerItemInfo != null) {
                curInfo.maskDrawInfoList = stickerItemInfo.copyMaskInfoList();
            }
        }
    }

    private void restoreRoundStep(RoundStep<RoundCutoutInfo> roundStep) {
        // A null step is ignored; otherwise the step's round is re-added to the pool and its image
        // restored when present.
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addCutoutRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            restoreRoundImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }

    private boolean hasEditedRound() {
        for (EditRound<RoundCutoutInfo> round : RoundPool.getInstance().getCutoutEditRoundList()) {
            if (round != null && round.editInfo != null && round.editInfo.edited) {
                return true;
            }
        }
        return false;
    }

    private void initRoundInfo() {
        // Each entry starts from a fresh, empty RoundCutoutInfo carrying the current round's id.
        getCurrentRound(true).editInfo = copyRoundInfo().instanceCopy();
    }

    private RoundCutoutInfo copyRoundInfo() {
        EditRound<RoundCutoutInfo> round = getCurrentRound(true);
        return new RoundCutoutInfo(round.id);
    }

    private void addStickerInfo(CutoutStickerView sticker) {
        // The info is built from the view at the holder's current size and appended, so its index
        // becomes the sticker's texture slot.
        RoundCutoutInfo info = currentRoundInfo();
        RoundCutoutInfo.StickerItemInfo itemInfo = sticker.toStickerItemInfo(stickerHolder.getSize());
        info.stickerItemInfos.add(itemInfo);
    }

    private void notifyCutoutState(boolean empty) {
        // Pushes the pro-background state to the activity under 22; the argument is not read.
        activity.updateProState(22, hasProBackground());
    }

    private boolean hasBlendEdits() {
        // A sticker counts as blended when any of white, blend or exposure is non-zero.
        for (EditRound<RoundCutoutInfo> round : RoundPool.getInstance().getCutoutEditRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            for (RoundCutoutInfo.StickerItemInfo item : round.editInfo.stickerItemInfos) {
                if (!(item.hueOpacity == 0 && item.blend == 0 && item.exposure == 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private BackgroundBean getLastBackgroundBean() {
        // Newest round first, so the most recent catalog background wins.
        List<EditRound<RoundCutoutInfo>> rounds = RoundPool.getInstance().getCutoutEditRoundList();
        for (int i = rounds.size() - 1; i >= 0; i--) {
            EditRound<RoundCutoutInfo> round = rounds.get(i);
            if (round == null || round.editInfo == null) {
                continue;
            }
            if (round.editInfo.backgroundBean != null) {
                return round.editInfo.backgroundBean;
            }
        }
        return null;
    }

    private void updateMaskDraw(boolean startTouch) {
        // The first drawing callback of a stroke starts a new mask entry from the view's points
        // and paint; later callbacks update the last entry in place.
        RoundCutoutInfo curRoundInfo = currentRoundInfo();
        int stickerId = stickerHolder.getSelectedStickerId();
        CutoutStickerView selectedSticker = stickerHolder.getSelectedSticker();
        if (curRoundInfo == null || selectedSticker == null || selectedSticker.stickerBitmap == null ||
                selectedMenu == null || curRoundInfo.getStickerItemInfoById(stickerId) == null) {
            return;
        }
        RoundCutoutInfo.StickerItemInfo curInfo = curRoundInfo.getStickerItemInfoById(stickerId);
        if (startTouch) {
            curInfo.addMaskDrawInfo(new MaskDrawInfo(selectedSticker.getCurrentPointFList(),
                    selectedSticker.getPaint(), false, false));
        } else {
            curInfo.updateLastMaskInfoBeans(selectedSticker.getCurrentPointFList(),
                    selectedSticker.getPaint());
        }
    }

    /**
     * On each scroll-state change, the tab follows the group at the visible centre. Example: first
     * visible 10, last 16, first group starting at 5 with 8 items gives an anchor of 12; the
     * centre is 13, so the last visible group's tab is selected.
     */
    RecyclerView.OnScrollListener backgroundScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (!(layoutManager instanceof LinearLayoutManager) || showingFavorites || showingLastEdit || groups ==
                    null) {
                return;
            }
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int curLast = linearLayoutManager.findLastVisibleItemPosition();
            int curFirst = linearLayoutManager.findFirstVisibleItemPosition();
            BackgroundGroup firstGroup = backgroundAdapter.getGroupAt(curFirst);
            BackgroundGroup lastGroup = backgroundAdapter.getGroupAt(curLast);
            if (firstGroup != lastGroup) {
                float preciseCenterPos = (curFirst + curLast) / 2.0f;
                int groupStart = getGroupOffset(firstGroup);
                int anchor = groupStart + firstGroup.backgrounds.size() - 1;
                if (preciseCenterPos < anchor) {
                    selectGroupTab(firstGroup);
                } else {
                    selectGroupTab(lastGroup);
                }
            } else {
                selectGroupTab(firstGroup);
            }
        }
    };

    /**
     * Tab 0 is last edit when that tab exists, and a null group is favorites; adapter data is
     * swapped only when the shown list actually changes. Choosing a real group after those lists
     * restores the full group data.
     */
    private MenuAdapter5.MenuSelectListener<BackgroundGroup> groupTabListener = (pos, group, scroll) -> {
        selectGroup(pos, group, false, true, scroll);
        if (hasLastEditGroup && pos == 0) {
            if (!showingLastEdit) {
                showingLastEdit = true;
                showingFavorites = false;
                backgroundAdapter.setLastEditData(lastEditBeans);
            }
            return true;
        } else if (group == null && !showingFavorites) {
            showingFavorites = true;
            showingLastEdit = false;
            backgroundAdapter.setFavoriteData(favoriteBeans);
            return true;
        } else if (group != null && (showingFavorites || showingLastEdit)) {
            showingFavorites = showingLastEdit = false;
            backgroundAdapter.setData(groups);
        }
        return true;
    };

    /**
     * Selecting a background calls runDelayed(400) before the click is handled; a picked photo
     * returns through onMediaPicked with pickingPhoto set.
     */
    private BackgroundAdapter.BackgroundItemListener backgroundItemListener = new BackgroundAdapter
            .BackgroundItemListener() {
        @Override
        public void onSelect(BackgroundBean backgroundBean) {
            runDelayed(400);
            onBackgroundClick(backgroundBean);
        }

        @Override
        public void onCollect(int position, BackgroundBean backgroundBean) {
            toggleFavorite(position, backgroundBean);
        }

        @Override
        public void onPickPhoto() {
            pickingPhoto = true;
            EventReporter.report("cutout_background_photo", "3.3.0");
            AlbumActivity.start(activity, 10086, 1);
        }
    };

    /**
     * Main-menu clicks go to onClickMenu; sourceUser makes the panel switch animate.
     */
    private MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int pos, final MenuBean menu, boolean sourceUser) {
            onClickMenu(menu, sourceUser);
            return true;
        }
    };

    /**
     * Any pending delayed work is cancelled before the item runs. lastSelectedMenu is stored first
     * because toggleEraser reads it, and the seek bars are refreshed for every item.
     */
    private MenuAdapter5.MenuSelectListener<MenuBean> cutoutMenuListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int pos, final MenuBean menu, boolean sourceUser) {
            if (stickerHolder == null) {
                return true;
            }
            cancelPending();
            lastSelectedMenu = menu;
            if (menu.id == 253) {
                onAutoMaskClick();
            }
            if (menu.id == 254) {
                toggleEraser(sourceUser);
            }
            if (menu.id == 255) {
                resetMask();
            }
            if (menu.id == 256) {
                togglePreview();
            }
            updateSeekBars();
            return true;
        }
    };

    private BaseMaskControlView.DrawControlListener maskControlListener = new BaseMaskControlView
            .DrawControlListener() {
        // downState marks the next drawing callback as the start of a stroke; onFinish resets it,
        // pushes the stroke to the sticker's stack and updates the restore item.
        boolean downState = true;

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
            downState = true;
            pushStep(selectedStickerStack());
            setMenuSelected(2, hasMaskDraws());
        }

        @Override
        public void onDrawing() {
            updateMaskDraw(downState);
            downState = false;
        }

        @Override
        public void onClearCursor() {
            editor.getMaskDrawFilter().hideCursor();
        }

        @Override
        public void onDrawPoint(boolean erase, float[] pos) {
            onMaskDraw(erase, pos);
        }
    };

    /**
     * Draws the brush cursor into the region canvas. The canvas is cleared, then scaled and
     * translated so view coordinates in rect land on it; a 200 px canvas for a 100 px wide rect
     * scales by 2.
     */
    private final AcneRenderer.DrawCallback maskDrawListener = new AcneRenderer.DrawCallback() {

        @Override
        public void onDraw(Canvas canvas, float[] pos, RectF rect) {
            if (stickerHolder == null) {
                return;
            }
            float curX = pos[0];
            float curY = pos[1];
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int c = canvas.save();
            canvas.scale(canvas.getWidth() / rect.width(), canvas.getHeight() / rect.height());
            canvas.translate(-rect.left, -rect.top);
            CutoutStickerView selectedSticker = stickerHolder.getSelectedSticker();
            if (selectedSticker != null) {
                selectedSticker.drawCursor(canvas, curX, curY);
            }
            canvas.restoreToCount(c);
        }

        @Override
        public void onDrawRegion(RectF rectF) {
            DrawHelper.onDrawRegion(this, rectF);
        }

    };

    /**
     * Values change live while dragging, but only blend, white and exposure push an undo step, on
     * release. Releasing with no sticker selected returns the bar to 0.
     */
    private AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {

        @Override
        public void onStartTrackingTouch(AdjustSeekBar bar) {
            if (!hasSelectedSticker()) {
                ToastUtils.show(getString(R.string.cutout_no_stickers_added));
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar bar, int curProgress, boolean fromUser) {
            if (!fromUser || stickerHolder == null || stickerHolder.getSelectedSticker() == null) {
                return;
            }
            selectGroupBySeekBar(bar);
            if (bar == mSbExposure || bar == mSbWhite || bar == mSbBlend) {
                syncStickerInfo();
                updateStickerMaps(false, false);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar bar) {
            selectGroupBySeekBar(bar);
            resetStickerView();
            if (hasSelectedSticker() && (bar == mSbExposure || bar == mSbWhite || bar == mSbBlend)) {
                updateStickerMaps(true, false);
                syncStickerInfo();
                pushStep(stepStacker);
            }
            if (!hasSelectedSticker()) {
                bar.setProgress(0);
            }
        }
    };

    private void resetStickerView() {
        // Ends the size and hardness previews shown while dragging and redraws.
        View view = stickerHolder.getSelectedSticker();
        if (view != null) {
            stickerHolder.sizePreviewing = false;
            stickerHolder.hardnessPreviewing = false;
            view.invalidate();
            stickerHolder.invalidate();
        }
    }

    private void initEditor() {
        // Texture manager setup runs on the editor queue, where the GL context lives.
        if (editor != null) {
            editor.queueEvent(() -> StickerTextureManager.init(activity.getTransformHelper()));
        }
    }

    private void onMaskDraw(boolean erase, float[] pos) {
        // Erase cursor updates are dropped when too frequent by ClickThrottle with 41. Paint
        // updates are never dropped.
        if (ClickThrottle.isTooFrequent(41L) && erase) {
            return;
        }
        // The selected sticker's texture is refreshed before the cursor is drawn, both on the
        // filter queue, so the cursor sits over the current mask.
        editor.getCutoutFilter().queueTask(() -> {
            applyStickerBitmap();
            editor.getMaskDrawFilter().setEraseMode(erase);
            editor.getMaskDrawFilter().drawCursor(pos, activity.renderView.getRenderer(), maskDrawListener);
        });
    }

    private void toggleFavorite(int position, BackgroundBean backgroundBean) {
        // The favorites list holds at most 10 entries; a new favorite is inserted at index 1. The
        // favorites view is rebuilt, otherwise only the clicked item redraws.
        ClickThrottle.check();
        if (backgroundBean.collected) {
            FavoriteStore.removeFavorite(FavoriteStore.FavoriteType.BACKGROUND, backgroundBean.imageName);
            backgroundBean.collected = false;
            favoriteBeans.remove(backgroundBean);
            if (showingFavorites) {
                backgroundAdapter.setFavoriteData(favoriteBeans);
            } else {
                backgroundAdapter.notifyItemChanged(position);
            }

            EventReporter.report("cutout_background_" + backgroundBean.groupName + "_" + backgroundBean.name + "_unfavor",
                    "3.4.0");
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            if (favoriteBeans.size() >= 10) {
                ToastUtils.show(getString(R.string.collect_up));
                return;
            }
            EventReporter.report("cutout_background_" + backgroundBean.groupName + "_" + backgroundBean.name + "_favor",
                    "3.4.0");
            FavoriteStore.addFavorite(FavoriteStore.FavoriteType.BACKGROUND, backgroundBean.imageName);
            backgroundBean.collected = true;
            favoriteBeans.add(1, backgroundBean);
            if (showingFavorites) {
                backgroundAdapter.setFavoriteData(favoriteBeans);
            } else {
                backgroundAdapter.notifyItemChanged(position);
            }
            ToastUtils.show(getString(R.string.collect_to_favourite));
        }
    }

    private void onBackgroundClick(BackgroundBean backgroundBean) {
        // A download in progress is ignored, a finished one is applied, and a failed one starts a
        // download whose result comes back through onDownloadResult on the UI thread. Other states
        // do nothing.
        if (backgroundBean != null && backgroundBean.downloadState == DownloadState.ING) {
            return;
        }
        if (backgroundBean != null && backgroundBean.downloadState == DownloadState.SUCCESS) {
            applyBackground(backgroundBean);
            return;
        }
        if (backgroundBean != null && backgroundBean.downloadState == DownloadState.FAIL) {
            BackgroundManager.download(backgroundBean, (key, current, total, state) ->
                    ThreadUtils.runOnUi(() -> onDownloadResult(state, backgroundBean)));
            int index = backgroundAdapter.items.indexOf(backgroundBean);
            backgroundAdapter.notifyItemChanged(index);
        }
    }

    private void applyBackground(BackgroundBean backgroundBean) {
        // Reselecting the current background only re-marks the none button. For a new one the old
        // and new items are redrawn, the group tab follows unless favorites or last edit are
        // shown, and the list centres the item. The file is applied to the filter only if it
        // exists; a step is pushed after the next render.
        if (backgroundBean == null || backgroundBean.downloadState != DownloadState.SUCCESS || editor == null) {
            return;
        }
        EventReporter.eventResource("cutout_background_" + backgroundBean.groupName + "_" + backgroundBean.name,
                "3.3.0");
        if (backgroundBean != getCurrentBackground()) {
            notifyBackgroundChanged(getCurrentBackground());
            setCurrentBackground(backgroundBean);
            notifyBackgroundChanged(backgroundBean);

            BackgroundGroup group = BackgroundManager.findGroup(groups, backgroundBean);
            if (getCurrentGroup() != group & !showingFavorites && !showingLastEdit) {
                selectGroupAndScroll(group, true, true, false);
                if (group != null && group.newPack) {
                    NewPackHelper.markViewed(NewPackHelper.NewPackType.BACKGROUND, group.name);
                    tabAdapter.notifyDataSetChanged();
                }
            }
            int pos = backgroundAdapter.items.indexOf(backgroundBean);
            backgroundLayoutManager.scrollToPositionWithOffset(pos,
                    ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(107.0F));
            File file = BackgroundManager.getImageFile(backgroundBean);
            if (file != null && file.exists()) {
                applyBackgroundToEditor();
                String backgroundPath = file.getPath();
                editor.getCutoutFilter().queueTask(() -> editor.getCutoutFilter()
                        .setBackgroundImage(backgroundPath, false, backgroundBean.topY));
                currentRoundInfo().backgroundPath = backgroundPath;
                currentRoundInfo().photo = false;
                currentRoundInfo().backgroundBean = backgroundBean;
                setBackgroundImageName("");
                if (showingFavorites) {
                    EventReporter.report("cutout_background_" + backgroundBean.groupName + "_" + backgroundBean.name
                            + "_favor_click", "3.4.0");
                    EventReporter.report("cutout_favor_click", "3.4.0");
                }
                if (showingLastEdit) {
                    EventReporter.report("cutout_lastedit_click", "3.4.0");
                }
            }
            updateStickerMaps(true, false);
            editor.requestRender(() -> ThreadUtils.runOnUi(() -> {
                syncBlendExposure();
                updateSeekBars();
                pushStep(stepStacker);
            }));
        }

        noneIv.setSelected(false);
    }

    public void onDownloadResult(DownloadState state, BackgroundBean bean) {
        // Results for beans no longer in the adapter, or after the panel closes, are dropped;
        // success applies the background at once.
        if (bean == null || state == null || !backgroundAdapter.items.contains(bean) || !isAlive()
                || activity.isClosing()) {
            return;
        }
        bean.downloadState = state;

        if (state == DownloadState.SUCCESS) {
            applyBackground(bean);
        } else if (state == DownloadState.FAIL) {
            notifyBackgroundChanged(bean);
            ToastUtils.showError(getString(R.string.net_error));
        }
    }

    private void notifyBackgroundChanged(Object o) {
        // Redraws one item by identity; an object not in the list is ignored.
        int i = backgroundAdapter.items.indexOf(o);
        if (i >= 0) {
            backgroundAdapter.notifyItemChanged(i);
        }
    }

    private void resetMask() {
        // Only acts when live draws exist; appends an erase-type entry as a new stroke, so the
        // reset can itself be undone.
        if (!hasMaskDraws()) {
            return;
        }
        editor.prepareMaskEdit();
        EventReporter.report("cutout_background_manual_reset", "3.3.0");
        if (stickerHolder.getSelectedSticker() != null) {
            recordEraseStroke();
            updateStickerMaps(true, true);
            setMenuSelected(2, !isMenuSelected(2));
        }
        selectPaintMenu();
    }

    private void onAutoMaskClick() {
        // Appends a paint-type entry on the selected sticker's stack and sets the restore item
        // from whether live draws now exist.
        editor.prepareMaskEdit();
        EventReporter.report("cutout_background_manual_auto", "3.3.0");
        if (stickerHolder.getSelectedSticker() != null) {
            recordPaintStroke();
            updateStickerMaps(true, true);
            setMenuSelected(2, hasMaskDraws());
        }
        selectPaintMenu();
    }

    private void togglePreview() {
        // The preview item's selected state is the preview flag; textures are rebuilt because
        // getStickerAlpha depends on it.
        setMenuSelected(3, !isMenuSelected(3));
        EventReporter.report(isMenuSelected(3) ? "cutout_background_manual_preview"
                : "cutout_background_manual_unpreview", "3.3.0");
        editor.getCutoutFilter().setPreviewMode(isMenuSelected(3));
        updateStickerMaps(false, true);
    }

    private void resetStickerStack() {
        // Keeps only the stack's first entry and moves the pointer there; if the sticker already
        // has a live mask draw, that state is pushed so undo starts from it.
        int stickerId = stickerHolder.getSelectedStickerId();
        RoundCutoutInfo.StickerItemInfo curInfo = currentRoundInfo().getStickerItemInfoById(stickerId);
        if (curInfo == null || !stickerStacks.containsKey(stickerId)) {
            return;
        }
        StepStacker<FuncStep<RoundCutoutInfo>> stickerStack = stickerStacks.get(stickerId);
        stickerStack.movePointer(0);
        stickerStack.removeSubList(1);
        if (curInfo.getLastMaskInfoBean() != null && !curInfo.getLastMaskInfoBean().isClear()) {
            pushStep(selectedStickerStack());
        }
    }

    private void setCurrentRound() {
        // Shows the panel's current round in the cutout filter; dispatchTouch does the same on
        // ACTION_UP.
        editor.getCutoutFilter().setShowRoundId(getRoundId());
    }
}
