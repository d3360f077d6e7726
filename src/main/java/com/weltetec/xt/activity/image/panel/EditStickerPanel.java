/*
 * Runs a sticker editor for body regions over the image being edited. Picking a banner loads that
 * region's sticker groups on a background thread and fills the group tabs and the sticker list.
 * Tapping a downloaded sticker places a StickerView on a StickerHolderView laid over the editor.
 * Adjusting, flipping, rotating or erasing that view writes its state into the current round's
 * RoundStickerInfo in the shared RoundPool. Each committed change pushes a copied FuncStep onto
 * stepStack, and undo or redo restores the pool round through restoreStep. Drawing runs on the
 * editor's sticker filter GL thread, which gets one texture id per sticker image name; most
 * callbacks do nothing while the panel is hidden.
 */
package com.weltetec.xt.activity.image.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.transition.TransitionManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.StickerAdapter;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.bean.StickerBanner;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStickerInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.sticker.StickerHolderView;
import com.weltetec.xt.view.manual.sticker.StickerView;
import com.prilaren.album.view.SmartRecyclerView;

import app.ui.adapter.MenuPanelHost;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.StickerBannerAdapter;
import app.ui.binding.FigureEditBinding;
import app.edit.export.ExportModule;
import app.edit.panel.RoundEditBase;
import app.billing.EventReporter;
import app.billing.StickerCache;
import app.billing.TextureRenderer;
import app.billing.VipManager;
import app.filter.round.MagnifierRenderer;
import app.filter.round.StickerFilter;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A round-based panel whose per-round data is a RoundStickerInfo. Its view state is split across
 * three pages (MENU, STICKER, EDIT). currentMenu picks the active tool, and the listener fields
 * below connect the sticker views, the mask drawing, the magnifier and the seek bars back to this
 * panel.
 */
@SuppressLint("NonConstantResourceId")
public class EditStickerPanel extends RoundEditBase<RoundStickerInfo> {
    /**
     * Method references handed to the menu and banner adapters, so a selection in either list
     * reaches onMenuItemSelected or onBannerSelected with its position, item and flag.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = this::onMenuItemSelected;
    public final SelectableAdapter.SelectionListener<StickerBanner> bannerSelectListener = this::onBannerSelected;
    /**
     * Set to false only around the programmatic callSelectPosition(0) calls in onShow,
     * exitEditPage, exitStickerPage and onBack, and set back to true right after each one.
     */
    public boolean menuSelectable = true;
    /**
     * Its ordinal indexes pageViews in setPageVisibility, so the panel opens with the STICKER
     * page's view visible.
     */
    public PAGE currentPage = PAGE.STICKER;
    /**
     * Picks the config set that loadStickersForType loads and the map key that
     * selectStickerFromMap reads. It also keys collections and last edits by its name() and sets
     * blendType and blur in addStickerItemToRound.
     */
    public StickerConfigManager.STICKER_TYPE stickerType = StickerConfigManager.STICKER_TYPE.ABS;
    public EditStickerPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    /**
     * Callbacks from StickerHolderView about the placed stickers. Every one of them returns at
     * once while the panel is not visible, so a hidden panel never changes the round or the step
     * stack from here.
     */
    public final StickerView.StickerListener stickerViewListener = new StickerView.StickerListener() {
        @Override
        public void onStateChanged(boolean hasSticker, boolean reset) {
            if (!isViewVisible()) {
                return;
            }
            // While the pencil menu is current, a state change does not copy the view's item info
            // back into the round. Mask strokes are committed on their own path, through
            // drawControlListener and refreshMaskAsync.
            if (!isEraserMenu()) {
                syncSelectedStickerInfo();
            }
            refreshStickerViews(hasSticker, reset);
        }

        @Override
        public void onEditClick(StickerView stickerView) {
            if (!isViewVisible()) {
                return;
            }
            // Entering EDIT from another page first selects menu position 0, which is the reshape
            // entry built in initMenus.
            if (!isEditPage()) {
                menuAdapter.callSelectPosition(0);
            }
            // Snapshot of the round taken on entry to EDIT. keepSelectedStickers later rebuilds
            // the round's item list from this copy when EDIT is left through the undo button.
            currentRoundInfo = getRoundInfo().instanceCopy();
            switchPage(PAGE.EDIT);
            stickerHolderView.applyEditMode(true);
            syncSeekBarsWithSticker();
        }

        @Override
        public void onStickerReady(StickerView stickerView, boolean modified) {
            if (!isViewVisible()) {
                return;
            }
            // Last-edited params are applied to the view before its info is stored, so a sticker
            // chosen from the last-edited list starts with its saved blend and brighten values.
            restoreLastEditParams(stickerView);
            // With no item yet, the view's own info becomes the round's first item. Otherwise the
            // stored first item is pushed onto the view, which restores its placement after a sync
            // or an undo.
            if (getFirstItemInfo() == null) {
                addStickerItemToRound(stickerView);
            } else {
                RoundStickerInfo.StickerItemInfo info = getRoundInfo().getFirstStickerItemInfo();
                stickerView.applyStickerItemInfo(info);
            }
            // Only a modified sticker adds an undo step, so a view that is merely re-created from
            // stored info does not grow the history.
            if (modified) {
                pushStickerStep(getStepStackerForPanel());
            }
            // A forced refresh rebuilds every texture id, so the filter draws the new or restored
            // view at once.
            refreshStickerViews(true, true);
            refreshStickerSelection();
            updateSeekBarVisibility();
            syncSeekBarsWithSticker();
            notifyProStatus();
        }

        @Override
        public void onDeleteClick(StickerView stickerView) {
            if (!isViewVisible()) {
                return;
            }
            // Removes the view, empties every item info in the round and records that as a step.
            // ensureStickers then selects the newest remaining view, or falls back to the sticker
            // page when none is left; only in that empty case is a forced refresh requested.
            stickerHolderView.removeSticker(stickerView);
            clearStickerItems();
            pushStickerStep(getStepStackerForPanel());
            refreshStickerSelection();
            notifyProStatus();
            if (!ensureStickers()) {
                refreshStickerViews(true, true);
            }
        }

        @Override
        public void onStickerTap(StickerView view) {
            if (!isViewVisible() || isActivityInvalid()) {
                return;
            }
            // A null view means the tap selected no sticker, and the panel goes back to the
            // sticker page.
            if (view == null) {
                resetToStickerPage();
            } else {
                // Stamps the touch time and re-attaches drawControlListener to the tapped view, so
                // mask strokes drawn on it reach this panel.
                view.lastTouchTime = System.currentTimeMillis();
                updateSeekBarVisibility();
                syncSeekBarsWithSticker();
                view.setOnDrawControlListener(drawControlListener);
                updateUndoRedoButtons();
            }
        }

        @Override
        public void onStickerRelease(StickerView stickerView) {
            // When the finger lifts from a sticker, the view's transform is copied into the round
            // and a step snapshot is pushed. Each drag therefore becomes one undo step.
            if (isViewVisible()) {
                syncSelectedStickerInfo();
                pushCurrentStep();
            }
        }
    };

    /**
     * Follows mask strokes drawn on the selected sticker. idle, finished and drawing are
     * per-stroke flags that the callbacks below write.
     */
    public final BaseMaskControlView.MaskControlListener drawControlListener = new BaseMaskControlView.MaskControlListener() {
        public boolean idle = true;
        public boolean finished = false;
        public boolean drawing = false;

        @Override
        public void onDrawStart() {
            // The magnifier is switched on as soon as a stroke starts. onDrawPreview then switches
            // it on or off on the GL thread, following whether the stroke is still processing.
            imageEditor.getMagnifier().setEnabled(true);
        }

        @Override
        public void onDrawEnd() {
            // Records in the round's first item whether the finished stroke erased or painted,
            // taken from the holder's eraserMode.
            syncEraserFlag();
            this.idle = false;
        }

        @Override
        public void onDrawPreview(boolean processing, float[] mask) {
            // A finished preview (processing false) always goes through; intermediate previews
            // only while TapGuard.skipFrame() is false.
            if (!TapGuard.skipFrame() || !processing) {
                // Marks the activity as adjusting while the stroke is in progress. drawing becomes
                // true only for the final preview, when processing is false.
                activity.setAdjusting(processing);
                StickerView stickerView = stickerHolderView.getSelectedSticker();
                drawing = !processing;
                if (stickerView != null) {
                    // The work is queued on the sticker filter's GL thread, so the texture upload
                    // and the magnifier render share that thread's context.
                    imageEditor.getStickerFilter().postToGlThread(() -> {
                        // The holder can be released and set to null between posting and running,
                        // in releaseStickerView, so the queued work stops then.
                        if (stickerHolderView == null) {
                            return;
                        }
                        // First uploads the selected view's canvas bitmap as its texture, then
                        // draws the magnifier through the display matrix with drawCanvasListener
                        // supplying the cursor.
                        cacheStickerMaskIndex();
                        imageEditor.getMagnifier().setEnabled(processing);
                        imageEditor.getMagnifier().magnify(mask,
                                activity.zoomController.getDisplayMatrix(), drawCanvasListener);
                        // After the final preview, the mask is baked back on the UI thread by
                        // refreshMaskAsync.
                        if (!processing) {
                            ThreadUtils.runOnUiThread(() -> refreshMaskAsync());
                        }
                    });
                }
            }
        }

        @Override
        public void onStart() {
            // Turns mirrored filter output on for the stroke. applyMaskResult turns it off again
            // once the baked mask has been saved.
            imageEditor.getStickerFilter().setMirrorOutputAsync(true);
            this.finished = false;
            this.drawing = false;
        }

        @Override
        public void onFinish() {
            this.idle = true;
            this.finished = true;
        }
    };

    /**
     * Paints the brush cursor into the magnifier's canvas. The part of the image being magnified
     * is scaled up to fill the whole canvas.
     */
    public final MagnifierRenderer.MagnifierListener drawCanvasListener = new MagnifierRenderer.MagnifierListener() {
        @Override
        public void onDrawMagnifier(Canvas canvas, float[] magnifierPos, RectF mappedRegion) {
            if (stickerHolderView == null) {
                return;
            }
            float magnifierX = magnifierPos[0];
            float magnifierY = magnifierPos[1];
            Canvas stickerCanvas = canvas;
            // Clears the canvas to transparent with CLEAR mode, so the cursor from the previous
            // frame does not stay.
            stickerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int saveCount = stickerCanvas.save();
            // Maps mappedRegion onto the whole canvas. For a 200 px canvas and a 50 px wide region
            // starting at x 300, the scale is 4, and after translating by -300 the x values 300
            // and 350 land at 0 and 200.
            float scaleX = stickerCanvas.getWidth() / mappedRegion.width();
            float scaleY = stickerCanvas.getHeight() / mappedRegion.height();
            stickerCanvas.scale(scaleX, scaleY);
            stickerCanvas.translate(-mappedRegion.left, -mappedRegion.top);

            StickerView sticker = stickerHolderView.getSelectedSticker();
            if (sticker != null) {
                sticker.drawCursorCircle(stickerCanvas, magnifierX, magnifierY);
            }
            // Restores the matrix saved before the scale, so the canvas returns to its previous
            // state.
            stickerCanvas.restoreToCount(saveCount);
        }
    };
    /**
     * Copy of the round's info taken when the EDIT page opens (onEditClick or
     * onStickerReselected). It is null until then.
     */
    public RoundStickerInfo currentRoundInfo;
    public ConstraintLayout bottomPanelLayout;
    public LinearLayout stickerPageLayout;
    public ConstraintLayout menuPageLayout;
    public LinearLayout adjustControlLayout;
    public LinearLayout rotateControlLayout;
    public LinearLayout eraserControlLayout;
    public ImageView brushModeIcon;
    public ImageView undoButton;
    public ImageView redoButton;
    public ImageView deleteButton;
    public TextView titleText;
    public StickerHolderView stickerHolderView;
    public SmartRecyclerView stickerListView;
    public SmartRecyclerView groupListView;
    public RecyclerView menuListView;
    public RecyclerView bannerListView;
    public StickerAdapter stickerAdapter;
    public ResTabAdapter<StickerGroup> groupAdapter;
    public StickerBannerAdapter bannerAdapter;
    public MenuPanelHost menuAdapter;
    public FigureEditBinding binding;
    /**
     * Ordered like PAGE: MENU shows stickerPageLayout, STICKER shows bottomPanelLayout and EDIT
     * shows menuPageLayout. Reordering either one changes which layout each page shows.
     */
    public List<View> pageViews;
    /**
     * The two list modes exclude each other. While either is set, the sticker list holds a flat
     * list instead of groups, and group auto-selection from scrolling or from a chosen bean is
     * skipped.
     */
    public boolean showingFavorites;
    public boolean showingLastEdited;
    /**
     * When true, group tab index 0 is the last-edited tab, and onGroupSelected treats index 0 that
     * way.
     */
    public boolean hasLastEdited;
    public List<StickerBanner> banners;
    public List<StickerGroup> stickerGroups;
    public List<StickerBean> collectedStickers;
    public List<StickerBean> lastEditedStickers;
    /**
     * Fallback panel map for applyPanelNameFromIntent after the feature intent's own map has been
     * used once.
     */
    public Map<String, Object> savedPanelMap;
    public MenuBean currentMenu;
    public ConstraintLayout rootLayout;
    public AdjustBubbleSeekBar intensitySeekBar;
    public AdjustBubbleSeekBar brightenSeekBar;
    public AdjustBubbleSeekBar blendSeekBar;
    public AdjustBubbleSeekBar scaleSeekBar;
    public AdjustBubbleSeekBar brushSizeSeekBar;
    public AdjustBubbleSeekBar rotateYSeekBar;
    public AdjustBubbleSeekBar rotateXSeekBar;
    public SmartLinearLayoutManager stickerLayoutManager;
    public SmartLinearLayoutManager groupLayoutManager;
    public LinearLayoutManager bannerLayoutManager;
    /**
     * One-shot guards. The banner type and the sticker name from the feature intent are applied at
     * most once per panel instance.
     */
    public boolean bannerTypeApplied = false;
    public boolean featureIntentConsumed = false;

    /**
     * Redo side of the shared history: any step of a type other than FIGURE is ignored, while a
     * null step is still handled. A hidden panel only rebuilds its pool round from the step; a
     * visible one advances its own stack with next() and restores that step.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != FuncType.FIGURE) {
            return;
        }
        if (!isViewVisible()) {
            restoreRoundStep((RoundStep<RoundStickerInfo>) step);
            notifyProStatus();
            return;
        }
        FuncStep<RoundStickerInfo> next = getStepStackerForPanel().next();
        restoreStep(next);
        updateUndoRedoButtons();
        // Outside the MENU page, the view, selection, seek bars and mask are all brought in line
        // with the restored round. The MENU page only reloads its preview image.
        if (!isMenuPage()) {
            syncStickerView();
            refreshStickerSelection();
            updateSeekBarVisibility();
            syncSeekBarsWithSticker();
            syncStickerView();
            syncMaskOfFirstSticker();
        } else {
            updateMenuPreview();
        }
        notifyProStatus();
    }

    /**
     * Undo side, the counterpart of onStepApplied: the visible panel steps back with prev(), and a
     * hidden panel lets restoreFromStep drop the undone round.
     */
    @Override
    public void onStepReplaced(EditStep last, EditStep now) {
        // A hidden panel only undoes its own rounds; another tool's step is none of its business.
        if (!isViewVisible()) {
            if (last != null && last.editType == FuncType.FIGURE) {
                restoreFromStep((RoundStep<RoundStickerInfo>) last, (RoundStep) now);
                notifyProStatus();
            }
            return;
        }
        FuncStep<RoundStickerInfo> prev = getStepStackerForPanel().prev();
        restoreStep(prev);
        updateUndoRedoButtons();
        if (!isMenuPage()) {
            syncStickerView();
            refreshStickerSelection();
            updateSeekBarVisibility();
            syncSeekBarsWithSticker();
            syncMaskOfFirstSticker();
        } else {
            updateMenuPreview();
        }
        notifyProStatus();
    }

    @Override
    public void onExtrasLoaded(Map<String, Object> map) {
        super.onExtrasLoaded(map);
        // Sets the config type before the posted lookup runs. Posting to bannerListView delays the
        // name lookup until after the work already queued on that view.
        StickerConfigManager.setCurrentType(stickerType);
        bannerListView.post(() -> selectStickerFromMap(map));
    }

    @Override
    public void onShow() {
        super.onShow();
        clearStickerRoundCache();
        createStickerHolder();
        selectTutorialBanner();
        imageEditor.getStickerFilter().setEnabledSync(true);
        saveRoundInfo();
        stepStack.movePointer(-1);
        scheduleStickerDetection();
        setStickerViewVisible(true);
        imageEditor.getStickerFilter().requestResetAsync();
        bindTransformHelperLater();
        updateSeekBarVisibility();
        // The first menu entry is selected without counting as a user selection, then menu
        // selection is enabled again.
        menuSelectable = false;
        menuAdapter.callSelectPosition(0);
        menuSelectable = true;
        resetStickerListPosition();
        resetListsPosition();
        applyFeatureIntentBanner();
    }

    /**
     * Only on the MENU page does the editor's source go back to the round's filePath, the image
     * that stickers are drawn on.
     */
    public final void updateMenuPreview() {
        if (!isMenuPage()) {
            return;
        }
        RoundStickerInfo roundInfo = getRoundInfo();
        imageEditor.setSource(roundInfo.filePath, null);
    }

    /**
     * The delete button's selected state marks that no sticker is placed. A placed sticker also
     * moves the group tabs to its group, unless a flat list mode is shown.
     */
    public final void refreshStickerSelection() {
        RoundStickerInfo.StickerItemInfo info = getFirstItemInfo();
        boolean current = info != null && info.stickerBean != null;
        deleteButton.setSelected(!current);
        if (current) {
            boolean displayingList = showingFavorites || showingLastEdited;
            if (!displayingList) {
                selectGroupForBean(info.stickerBean);
            }
            stickerAdapter.setSelectedSticker(info.stickerBean);
        } else {
            stickerAdapter.setSelectedSticker(null);
        }
    }

    private void selectBannerItem(int index) {
        if (isActivityInvalid()) {
            return;
        }
        bannerAdapter.selectByType(index, true);
    }

    public final void selectTutorialBanner() {
        // -1 means the tutorial type matches no banner, and the banner is left as it is.
        int id = getTutorialStickerId();
        if (id == -1) {
            return;
        }
        ViewGroup group = bannerListView;
        if (group != null && bannerAdapter != null) {
            // Posted so the adapter selects the banner after the list has handled its pending
            // work.
            group.post(() -> selectBannerItem(id));
            updateTitleText();
        }
    }

    public boolean onMenuItemSelected(int position, MenuBean bean, boolean isUserOperation) {
        // Before the holder exists, every selection is accepted without any effect.
        if (stickerHolderView == null) {
            return true;
        }
        if (menuSelectable) {
            MenuBean menu = currentMenu;
            if (menu.id == MenuConst.MENU_STICKER_PENCIL) {
                int state = ((AttachableMenu) menu).state;
            }
        }
        // 2267 flips vertically, 2266 flips horizontally; neither becomes the current menu
        int id = bean.id;
        // The two flip entries run a one-off flip through applyEraserStyle and leave currentMenu
        // on the tool that was active before.
        if (id != MenuConst.MENU_STICKER_VERTICAL && id != MenuConst.MENU_STICKER_HORIZONTAL) {
            currentMenu = bean;
            updateSeekBarVisibility();
            // Seek bars are reloaded from the sticker only for user selections. Programmatic
            // selections keep whatever the bars show.
            if (isUserOperation) {
                syncSeekBarsWithSticker();
            }
            updateUndoRedoButtons();
            updateEraserState();
            return true;
        }
        applyEraserStyle(id == MenuConst.MENU_STICKER_VERTICAL, id == MenuConst.MENU_STICKER_HORIZONTAL);
        return true;
    }

    public boolean onBannerSelected(int index, StickerBanner bean, boolean fromCode) {
        // Acts only when the flag is true and the holder exists: it starts the background load for
        // the new type, drops the sticker selection and resets the holder.
        if (fromCode && stickerHolderView != null) {
            StickerConfigManager.STICKER_TYPE nextType = typeOfBanner(bean);
            switchStickerType(nextType);
            updateSeekBarVisibility();
            clearCurrentStickers();
            updateUndoRedoButtons();
            stickerHolderView.resetDefaults();
            // Centers a banner whose width is screen / 2.8. On a 1080 px screen the offset is 540
            // - 192.86, cast to 347 px.
            bannerLayoutManager.scrollToPositionWithOffset(index,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.getScreenWidth() / 2.8 / 2.0));
        }
        return true;
    }

    /**
     * Picks one of three list modes. Index 0 with last edits shows the last-edited list, a null
     * group shows favorites, and a real group after either flat mode restores the full grouped
     * data; it returns true in every case.
     */
    public boolean onGroupSelected(int index, StickerGroup group, boolean isTap) {
        onGroupChanged(index, group, false, isTap);

        // Tab 0 re-sets the list only when switching into last-edited mode. A repeat tap keeps the
        // list as it is.
        boolean hasCollection = hasLastEdited && index == 0;
        if (hasCollection) {
            if (!showingLastEdited) {
                showingLastEdited = true;
                showingFavorites = false;
                stickerAdapter.setSearchResults(lastEditedStickers);
            }
            return true;
        }
        // A null group opens favorites only when favorites are not already shown, so a second tap
        // falls through to the last check and changes nothing.
        boolean shouldShowFavorites = group == null && !showingFavorites;
        if (shouldShowFavorites) {
            showingFavorites = true;
            showingLastEdited = false;
            stickerAdapter.setStickerList(collectedStickers);
            return true;
        }
        if (group != null && (showingFavorites || showingLastEdited)) {
            showingFavorites = false;
            showingLastEdited = false;
            stickerAdapter.setData(stickerGroups);
        }
        return true;
    }

    /**
     * A sticker that is still downloading is ignored. A downloaded one is placed, and a failed one
     * restarts its download and redraws its row; a null bean, or any other state, only sets the
     * config type.
     */
    public final void onStickerClicked(StickerBean bean) {
        if (bean != null && bean.downloadState == DownloadState.ING) {
            return;
        }
        StickerConfigManager.setCurrentType(stickerType);
        if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
            addSticker(bean);
        } else if (bean != null && bean.downloadState == DownloadState.FAIL) {
            StickerConfigManager.downloadCurrent(bean, (id, full, read, state) ->
                    onDownloadProgress(bean, id, full, read, state));
            // notifyItemChanged is called with the position from indexOf, so the row can show its
            // new download state.
            int pos = stickerAdapter.items.indexOf(bean);
            stickerAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * Download callbacks arrive on an unknown thread, so the state is handled on the UI thread.
     */
    private void onDownloadProgress(StickerBean bean, String id, long full, long read, DownloadState state) {
        ThreadUtils.runOnUiThread(() -> handleDownloadState(state, bean));
    }

    private void handleDownloadState(DownloadState state, StickerBean bean) {
        onStickerDownloadState(state, bean);
    }

    public void onStickerDownloadState(DownloadState state, StickerBean bean) {
        // The result is used only if the bean is still in the shown list, the panel is visible,
        // the activity is alive and the page is not MENU. A download that finishes after the user
        // moved on is dropped.
        if (bean != null && state != null
                && stickerAdapter.items.contains(bean)
                && isViewVisible() && !activity.isFinishedOrDestroyed() && !isMenuPage()) {
            bean.downloadState = state;
            notifyItemChangedFor(bean);
            // A download that succeeds places the sticker without a second tap, and a failure
            // shows the network error toast.
            if (state == DownloadState.SUCCESS) {
                addSticker(bean);
            } else if (state == DownloadState.FAIL) {
                ToastUtils.showTextNow(getString(R.string.net_error));
            }
        }
    }

    public final void onGroupChanged(int groupPos, StickerGroup group, boolean fromGroupScroll, boolean fromTabTapped) {
        // A null group means an extra tab such as favorites, so only the tab strip scrolls.
        if (group == null) {
            scrollToGroupPosition(groupPos, fromGroupScroll);
            return;
        }
        boolean newlyDownloaded = group.newPack && fromTabTapped;
        // A new pack that is tapped on its tab is recorded with NewPackManager under its type and
        // name.
        if (newlyDownloaded) {
            NewPackManager.addByKey(group.type, group.name);
        }
        scrollToGroup(group, fromGroupScroll);
        stickerAdapter.currentGroup = group;
        // indexOfGroup gives the adapter position of the group's first sticker, so the sticker
        // list jumps to the start of the tapped group.
        int position = indexOfGroup(group);
        stickerLayoutManager.scrollToPositionWithOffset(position, 0);
        updateSeekBarVisibility();
    }

    private void scrollStickerIntoView(StickerBean bean) {
        int itemCenter = stickerAdapter.items.indexOf(bean);
        // Scrolls the item so its left edge lands 25 dp left of screen center. On a 1080 px screen
        // at density 3 that is 540 - 75 = 465 px.
        int screenCenterX = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F);
        stickerLayoutManager.scrollToPositionWithOffset(itemCenter, screenCenterX);
    }

    /**
     * A null bean removes the sticker, and an undo step is pushed only if one was placed. A
     * non-null bean must be downloaded, and both the editor and the holder must exist, or nothing
     * happens.
     */
    public final void addSticker(StickerBean bean) {
        if (bean == null) {
            if (getFirstItemInfo() != null) {
                clearStickers();
                clearStickerItems();
                pushStickerStep(getStepStackerForPanel());
            }
            refreshStickerSelection();
            updateSeekBarVisibility();
            updateIntensitySeekBar();
            notifyProStatus();
        } else if (bean.downloadState == DownloadState.SUCCESS && imageEditor != null && stickerHolderView != null) {
            setDefaultInterceptDelay();
            int stickerCount = stickerHolderView.getStickerViewList().size();
            // No sticker is placed while the holder already shows five views, and the tip toast
            // shows the limit of 5.
            boolean exceedUpper = stickerCount >= 5;
            if (exceedUpper) {
                ToastUtils.showText(String.format(getString(R.string.sticker_count_tip), Integer.valueOf(5)));
                return;
            }
            stickerListView.post(() -> scrollStickerIntoView(bean));
            boolean displayingList = showingFavorites || showingLastEdited;
            if (!displayingList) {
                selectGroupForBean(bean);
            }
            RoundStickerInfo roundInfo = getRoundInfo();
            // Clears the round's items and the existing views before adding, so the new sticker
            // replaces the old one. The next onStickerReady then finds no first item and stores
            // the new view's info.
            if (roundInfo != null && !roundInfo.getStickerItemInfos().isEmpty()) {
                roundInfo.stickerItemInfos.clear();
            }
            clearStickers();
            stickerHolderView.addSticker(bean, true);
            updateSeekBarVisibility();
            updateIntensitySeekBar();
            notifyProStatus();
        }
    }

    private void requestFullRefresh() {
        refreshStickerViews(true, true);
    }

    /**
     * No sticker counts as pro when the feature is open in VipManager. Otherwise any pro bean in
     * any round, or in this round's undo history, counts.
     */
    public final boolean hasProSticker() {
        if (VipManager.getInstance().isFeatureOpen()) {
            return false;
        }
        List<StickerBean> allStickers = getAllStickers();
        for (StickerBean sticker : allStickers) {
            if (sticker != null && sticker.proBean()) {
                return true;
            }
        }
        return false;
    }

    public final void selectGroup(StickerGroup group) {
        scrollToGroup(group, true);
    }

    private void scrollGroupsToStart() {
        groupListView.scrollToLeft(0);
    }

    private void scrollStickersToStart() {
        stickerListView.scrollToLeft(0);
    }

    /**
     * Each body type reads its own key for the sticker name. A type without a key leaves the
     * selection alone, and a value that is not a String is ignored.
     */
    private void selectStickerFromMap(Map<String, Object> map) {
        if (stickerGroups == null || stickerAdapter == null
                || stickerHolderView == null) {
            return;
        }
        String nameKey = null;
        switch (stickerType) {
            case ABS:
                nameKey = "stickerAbsName";
                break;
            case CLEAVAGE:
                nameKey = "stickerCleavageName";
                break;
            case CLAVICLE:
                nameKey = "stickerClavicleName";
                break;
            case PECTORALS:
                nameKey = "stickerPectoralsName";
                break;
            default:
                break;
        }
        if (nameKey == null) {
            return;
        }
        Object name = map.get(nameKey);
        if (name instanceof String) {
            String stickerName = (String) name;
            // Posted so the adapter has handled its data before the name is scrolled to the middle
            // and selected.
            bannerListView.post(() -> selectStickerByName(stickerName));
        }
    }

    /**
     * The feature intent's panel map is used once and then marked as consumed. Later calls fall
     * back to savedPanelMap, and nothing is done without a map or before the lists and holder
     * exist.
     */
    public final void applyPanelNameFromIntent(StickerConfigManager.STICKER_TYPE type) {
        Map<String, Object> pm = null;
        if (!featureIntentConsumed && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.panelMap != null) {
            featureIntentConsumed = true;
            pm = activity.editMedia.featureIntent.panelMap;
        } else if (savedPanelMap != null) {
            pm = savedPanelMap;
        }
        if (pm == null) {
            return;
        }
        if (stickerGroups == null || stickerAdapter == null
                || stickerHolderView == null) {
            return;
        }
        String nameKey = null;
        switch (type) {
            case ABS:
                nameKey = "stickerAbsName";
                break;
            case CLEAVAGE:
                nameKey = "stickerCleavageName";
                break;
            case CLAVICLE:
                nameKey = "stickerClavicleName";
                break;
            case PECTORALS:
                nameKey = "stickerPectoralsName";
                break;
            default:
                break;
        }
        if (nameKey == null) {
            return;
        }
        Object name = pm.get(nameKey);
        if (name instanceof String) {
            String stickerName = (String) name;
            bannerListView.post(() -> scrollToStickerByName(stickerName));
        }
    }

    public final void applyFeatureIntentBanner() {
        // The flag is set only after every check passes. An early call that lacks banners,
        // adapter, holder or an Integer stickerBannerType of 0 or more leaves it open for a later
        // call.
        if (bannerTypeApplied) return;
        if (activity.editMedia.featureIntent == null
                || activity.editMedia.featureIntent.panelMap == null) {
            return;
        }
        if (banners == null || bannerAdapter == null || stickerHolderView == null) {
            return;
        }
        int type = -1;
        Object value = activity.editMedia.featureIntent.panelMap.get("stickerBannerType");
        if (value instanceof Integer) {
            type = (int) value;
        }
        if (type < 0) return;
        bannerTypeApplied = true;
        int finalType = type;
        bannerListView.post(() -> selectBannerPosition(finalType));
    }

    public void setPanelMap(Map<String, Object> map) {
        this.savedPanelMap = map;
    }

    private void selectBannerPosition(int bannerType) {
        if (bannerAdapter != null) {
            bannerAdapter.selectByType(bannerType, true);
        }
    }

    private void selectStickerByName(String stickerName) {
        if (stickerAdapter != null) {
            int pos = stickerAdapter.indexOfStickerName(stickerName);
            stickerListView.smoothScrollToMiddle(pos);
            stickerAdapter.selectStickerByName(stickerName);
        }
    }

    private void scrollToStickerByName(String stickerName) {
        if (stickerAdapter != null) {
            int pos = stickerAdapter.indexOfStickerName(stickerName);
            stickerListView.smoothScrollToMiddle(pos);
            stickerAdapter.selectStickerByName(stickerName);
        }
    }

    /**
     * Runs on the UI thread after loadStickersForType. It replaces both adapters' data, marks no
     * sticker as placed and selects the first real group after the extra tabs.
     */
    private void applyStickerData(List<StickerGroup> newStickers, List<StickerGroup> groups) {
        if (isActivityInvalid()) {
            return;
        }
        stickerAdapter.setData(newStickers);
        groupAdapter.setData(groups);
        groupAdapter.setShowCollection(hasLastEdited);

        deleteButton.setSelected(true);
        groupAdapter.selectAfterExtras();
        // getExtraCount is the number of tabs before the first real group, so this index is the
        // first real group.
        int pos = groupAdapter.getExtraCount();
        scrollGroupToIndex(pos);
        groupListView.scrollToPosition(0);
        stickerListView.scrollToPosition(0);
        // Shows the sticker page and only then applies a sticker name from the intent or the saved
        // map.
        switchPage(PAGE.STICKER);
        applyPanelNameFromIntent(stickerType);
    }

    /**
     * Does nothing without a selected view. Otherwise addSticker(null) clears the views and items
     * and pushes an undo step.
     */
    public void deleteSelectedSticker() {
        if (stickerHolderView.getSelectedSticker() == null) {
            return;
        }
        addSticker(null);
    }

    public final void initPages() {
        // pageViews must be filled before any switchPage call, since setPageVisibility walks it by
        // index.
        pageViews = Arrays.asList(stickerPageLayout, bottomPanelLayout, menuPageLayout);

        initViews();
        initIntensityBar();
    }

    public final void resetToStickerPage() {
        updateSeekBarVisibility();
        syncSeekBarsWithSticker();
        updateUndoRedoButtons();
        switchPage(PAGE.STICKER);
    }

    /**
     * Never null-checks the round info, because getRoundInfo creates an empty one when missing.
     * The result is null when the round holds no items.
     */
    public final RoundStickerInfo.StickerItemInfo getFirstItemInfo() {
        RoundStickerInfo roundInfo = getRoundInfo();
        return roundInfo.getFirstStickerItemInfo();
    }

    /**
     * Gathers the sticker beans of steps 1 to the current pointer; index 0 is skipped. With
     * pointer 2 that is steps 1 and 2, and pointer 0 gives an empty list.
     */
    public final List<StickerBean> getUndoStickers() {
        int pointer = stepStack.currentPointer();
        List<StickerBean> undoStickers = new ArrayList<>();
        if (pointer == 0) {
            return undoStickers;
        }
        for (int index = 1; index <= pointer; index++) {
            FuncStep<RoundStickerInfo> step = stepStack.getStepList().get(index);
            if (step != null && step.round != null && step.round.editInfo != null) {
                RoundStickerInfo info = step.round.editInfo;
                undoStickers.addAll(info.stickerBeanList);
            }
        }
        return undoStickers;
    }

    /**
     * Drops the holder's selection with the flag false, then refreshes undo and redo from the
     * stack.
     */
    public final void clearCurrentStickers() {
        if (stickerHolderView != null) {
            stickerHolderView.setSelectedSticker(null, false);
        }
        updateUndoRedoButtons();
    }

    /**
     * After saving, reports one event for each body type that has at least one sticker across all
     * rounds and history.
     */
    @Override
    public void onAfterSave() {
        super.onAfterSave();
        List<StickerBean> allAbsStickers = getAbsStickers();
        List<StickerBean> allClavicleStickers = getClavicleStickers();
        List<StickerBean> allCleavageStickers = getCleavageStickers();
        List<StickerBean> allPectoralsStickers = getPectoralsStickers();

        if (!allAbsStickers.isEmpty()) {
            EventReporter.onStickerAbsSaved();
        }
        if (!allClavicleStickers.isEmpty()) {
            EventReporter.onStickerClavicleSaved();
        }
        if (!allCleavageStickers.isEmpty()) {
            EventReporter.onStickerCleavageSaved();
        }
        if (!allPectoralsStickers.isEmpty()) {
            EventReporter.onStickerPectoralsSaved();
        }
    }

    public final void setPageVisibility(PAGE page, boolean animate) {
        // With animate set, transitions start on both the panel root and the activity's bottom
        // bar. The bottom bar gets one more transition in every case before the views change.
        if (animate) {
            TransitionManager.beginDelayedTransition(rootLayout);
            TransitionManager.beginDelayedTransition(activity.bottomBar);
        }
        currentPage = page;
        updateSeekBarVisibility();
        TransitionManager.beginDelayedTransition(activity.bottomBar);
        // pageViews is ordered like PAGE: only the view of the current page is shown
        for (int i = 0; i < pageViews.size(); i++) {
            boolean visible = page.ordinal() == i;
            pageViews.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        updateTitleText();
    }

    /**
     * Used by the undo button while on EDIT. It commits the edit through saveStickerRound before
     * going back to the sticker page with menu entry 0.
     */
    public void exitEditPage() {
        setDefaultInterceptDelay();
        saveStickerRound();
        stickerHolderView.applyEditMode(false);
        switchPage(PAGE.STICKER);
        menuSelectable = false;
        menuAdapter.callSelectPosition(0);
        menuSelectable = true;
        syncSeekBarsWithSticker();
        updateUndoRedoButtons();
    }

    /**
     * Used by the redo button while on EDIT. It leaves the same way as exitEditPage but without
     * saveStickerRound, so the round keeps the EDIT changes.
     */
    public void exitStickerPage() {
        setDefaultInterceptDelay();
        stickerHolderView.applyEditMode(false);
        switchPage(PAGE.STICKER);
        menuSelectable = false;
        menuAdapter.callSelectPosition(0);
        menuSelectable = true;
        syncSeekBarsWithSticker();
        updateUndoRedoButtons();
    }

    public final void switchPage(PAGE page) {
        setPageVisibility(page, false);
    }

    /**
     * Sends the pro state to the activity under code 19. It is called after every change that can
     * add or remove a sticker.
     */
    public final void notifyProStatus() {
        activity.updateProState(19, hasProSticker());
    }

    /**
     * Removes the holder from the container and sets the field to null. Queued GL work and later
     * callbacks check for that null.
     */
    private void releaseStickerView() {
        if (isActivityInvalid()) {
            return;
        }
        getContainer().removeView(stickerHolderView);
        stickerHolderView = null;
    }

    /**
     * Runs on the GL thread, posted from restoreVisibility, so filter and magnifier release are
     * scheduled there. The view is removed afterwards on the UI thread.
     */
    private void releaseStickerResources() {
        imageEditor.getStickerFilter().scheduleRelease();
        imageEditor.getMagnifier().scheduleRelease();
        ThreadUtils.runOnUiThread(() -> releaseStickerView());
    }

    public final void setStickerViewVisible(boolean visible) {
        if (stickerHolderView != null && !isActivityInvalid()) {
            stickerHolderView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The holder is created only when missing. It matches the container's width (-1 is
     * MATCH_PARENT) and the editor viewport's height, and uses the zoom controller so it follows
     * pan and zoom.
     */
    public final void createStickerHolder() {
        if (stickerHolderView == null) {
            int editViewHeight = imageEditor.getViewportHeight();
            stickerHolderView = new StickerHolderView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, editViewHeight);
            stickerHolderView.setVisibility(View.VISIBLE);
            stickerHolderView.setTransformHelper(activity.getZoomController());
            stickerHolderView.setOnStickerListener(stickerViewListener);
            stickerHolderView.setOnDrawControlListener(drawControlListener);
            getContainer().addView(stickerHolderView, layoutParams);
        }
    }

    public final void setUndoRedoEnabled(boolean enabled) {
        redoButton.setEnabled(enabled);
        undoButton.setEnabled(enabled);
    }

    /**
     * withMask forces a full rebuild of the texture ids. A request that is not immediate may be
     * dropped while TapGuard.skipFrame() is true.
     */
    public final void refreshStickerViews(boolean immediate, boolean withMask) {
        // An immediate request is always queued on the sticker filter. Any other request is queued
        // only while TapGuard.skipFrame() returns false.
        if (!TapGuard.skipFrame() || immediate) {
            imageEditor.getStickerFilter().postToGlThread(() -> updateStickerMaskCache(withMask));
        }
    }

    /**
     * Runs on the GL thread. It renders the selected view's bitmap into texture slot index and
     * stores the id under the sticker's image name.
     */
    public final void cacheStickerMaskIndex() {
        int index = stickerHolderView.getSelectedStickerIndex();
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        if (index >= 0 && stickerView != null) {
            int textureId = TextureRenderer.renderBitmapById(stickerView.getCanvasBitmap(), index);
            imageEditor.getStickerFilter().textureIds.put(stickerView.stickerBean.imageName, textureId);
        }
    }

    private void updateStickerMaskCache(boolean force) {
        if (stickerHolderView == null) {
            return;
        }
        // Rebuilds when forced, or when the filter's texture count differs from the number of
        // views.
        boolean needRebuild = force
                || imageEditor.getStickerFilter().textureIds.size() != stickerHolderView.getStickerViewList().size();
        if (!needRebuild) {
            return;
        }
        Map<String, Integer> map = new HashMap<>();
        List<StickerView> stickerViewList = stickerHolderView.getStickerViewList();
        for (int i = 0; i < stickerViewList.size(); i++) {
            StickerView stickerView = stickerViewList.get(i);
            Bitmap bitmap = stickerView.getCanvasBitmap();
            int textureId = TextureRenderer.renderBitmapById(bitmap, i);
            // A render that returns -1 is left out. Because the map is applied only when its size
            // equals the view count, one failed render keeps the filter's previous ids.
            if (textureId != -1) {
                map.put(stickerView.stickerBean.imageName, textureId);
            }
        }
        if (map.size() == stickerViewList.size()) {
            imageEditor.getStickerFilter().setTextureIds(map);
        }
    }

    private void postFullRefresh() {
        ThreadUtils.runOnUiThread(this::requestFullRefresh);
    }

    private void applyMaskAsync(String filePath, Bitmap bitmap) {
        ThreadUtils.runOnUiThread(() -> applyMaskResult(bitmap, filePath));
    }

    private void postStickerRefresh(int position) {
        ThreadUtils.runOnUiThread(() -> onLastStickerViewReached(position));
    }

    /**
     * Only the callback for the last view triggers the forced refresh, so syncMasks rebuilds the
     * textures once after the last mask is drawn.
     */
    private void onLastStickerViewReached(int position) {
        List<StickerView> stickerViews = stickerHolderView.getStickerViewList();
        int lastPosition = stickerViews.size() - 1;
        if (position == lastPosition) {
            refreshStickerViews(true, true);
        }
    }

    private void applyMaskAsyncToView(StickerView stickerView, RoundStickerInfo.StickerItemInfo item, String filePath, Bitmap bitmap) {
        ThreadUtils.runOnUiThread(() -> applyMaskToStickerView(stickerView, item, bitmap));
    }

    /**
     * The saved bitmap is recycled at once, because only its file path is kept. The mirrored
     * output set in onStart is turned off.
     */
    private void applyMaskResult(Bitmap bitmap, String filePath) {
        BitmapUtil.recycleBitmap(bitmap);
        imageEditor.getStickerFilter().setMirrorOutputAsync(false);
        RoundStickerInfo.StickerItemInfo itemInfo = getRoundInfo().getFirstStickerItemInfo();
        // With no item, or with the panel hidden, only the undo buttons, the loading state and the
        // activity's undo display are restored.
        if (itemInfo == null || !isViewVisible()) {
            setUndoRedoEnabled(true);
            showLoading(false);
            activity.refreshUndoRedo();
            return;
        }
        // Stores the new mask path in the round, pushes it as a step and resyncs the view. The
        // view gets the same path, so syncMaskOfFirstSticker sees the two paths match and does not
        // reload the file.
        itemInfo.maskFilePath = filePath;
        pushCurrentStep();
        syncStickerView();
        stickerHolderView.getSelectedSticker().maskFilePath = filePath;
        setUndoRedoEnabled(true);
        showLoading(false);
        activity.refreshUndoRedo();
    }

    /**
     * Used by syncMasks. It draws the loaded mask for view number index, and the callback reports
     * that index so only the last view triggers a refresh.
     */
    private void applyMaskToView(StickerView view, RoundStickerInfo.StickerItemInfo item, int index, String filePath, Bitmap bitmap) {
        if (!isViewVisible()) {
            return;
        }
        view.maskFilePath = item.maskFilePath;
        imageEditor.getStickerFilter().drawStickerAsync(item, bitmap, () -> postStickerRefresh(index));
    }

    /**
     * Used by syncMaskOfFirstSticker. Loading ends before the visibility check, so a hidden panel
     * is not left showing the loader.
     */
    private void applyMaskToStickerView(StickerView view, RoundStickerInfo.StickerItemInfo item, Bitmap bitmap) {
        showLoading(false);
        if (!isViewVisible()) {
            return;
        }
        view.maskFilePath = item.maskFilePath;
        imageEditor.getStickerFilter().drawStickerAsync(item, bitmap, () -> postFullRefresh());
    }

    /**
     * Copies the selected view's info into the round only when the round already has a first item.
     * Before onStickerReady has stored one, nothing is written.
     */
    public final void syncSelectedStickerInfo() {
        if (stickerHolderView == null) {
            return;
        }
        RoundStickerInfo roundInfo = getRoundInfo();
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        boolean infoReady = roundInfo != null && stickerView != null
                && stickerView.vertices != null && currentMenu != null;
        if (!infoReady) {
            return;
        }
        RoundStickerInfo.StickerItemInfo stickerItemInfo = roundInfo.getFirstStickerItemInfo();
        if (stickerItemInfo != null) {
            RoundStickerInfo.StickerItemInfo processInfo = stickerView.getStickerItemInfo();
            roundInfo.updateStickerItemInfo(processInfo);
        }
    }


    /**
     * Reads the selected sticker without a holder null check, so it relies on the holder existing
     * while mask strokes run.
     */
    public final void syncEraserFlag() {
        RoundStickerInfo roundInfo = getRoundInfo();
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        if (roundInfo == null || stickerView == null || stickerView.vertices == null
                || currentMenu == null) {
            return;
        }
        RoundStickerInfo.StickerItemInfo item = roundInfo.getFirstStickerItemInfo();
        if (item == null) {
            return;
        }
        item.eraser = stickerHolderView.eraserMode;
    }

    /**
     * Disables undo and redo and shows the loader until the result is applied. The filter returns
     * the sticker drawn with its mask as a bitmap.
     */
    public final void refreshMaskAsync() {
        showLoading(true);
        setUndoRedoEnabled(false);
        imageEditor.getStickerFilter().applyStickerAsync(getRoundInfo().getFirstStickerItemInfo(), new StickerFilter.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                BaseMaskControlView selectedSticker = stickerHolderView.getSelectedSticker();
                // With a valid canvas bitmap, that bitmap is cleared to transparent and the
                // returned bitmap is saved on the UI thread. Otherwise the UI is simply unlocked.
                if (selectedSticker != null && BitmapUtil.isBitmapValid(selectedSticker.getCanvasBitmap())) {
                    selectedSticker.getCanvasBitmap().eraseColor(0);
                    ThreadUtils.runOnUiThread(() -> saveMaskBitmap(bitmap));
                } else {
                    ThreadUtils.runOnUiThread(() -> {
                        setUndoRedoEnabled(true);
                        showLoading(false);
                    });
                }
            }
        });
    }

    /**
     * Writes the bitmap through StickerCache in the background. The callback passes the file path
     * and bitmap back to the UI thread through applyMaskAsync.
     */
    public final void saveMaskBitmap(Bitmap bitmap) {
        StickerCache.saveMaskAsync(bitmap, (filePath, savedBitmap) -> applyMaskAsync(filePath, savedBitmap));
    }

    public final void updateEraserState() {
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        if (stickerView == null) {
            return;
        }
        // Mask drawing is on only for the pencil menu. For that menu, state 0 selects erasing; any
        // other state selects painting.
        boolean isEraseMode = currentMenu.id == MenuConst.MENU_STICKER_PENCIL;
        stickerView.setDrawMask(isEraseMode);
        if (currentMenu.id == MenuConst.MENU_STICKER_PENCIL) {
            AttachableMenu attMenu = (AttachableMenu) currentMenu;
            boolean attMenuEraseState = attMenu.state == 0;
            stickerHolderView.eraserMode = attMenuEraseState;
            boolean applyErase = isEraseMenu();
            if (applyErase) {
                // Re-applies the holder's stored radius (with the flag true) and blur (with the
                // flag false) for the chosen mode, so switching modes brings back that mode's own
                // brush settings.
                stickerHolderView.applyEraserRadius(true, stickerHolderView.eraserRadius);
                stickerHolderView.applyEraserBlur(false, stickerHolderView.eraserBlur);
            } else {
                stickerHolderView.applyPaintRadius(true, stickerHolderView.paintRadius);
                stickerHolderView.applyPaintBlur(false, stickerHolderView.paintBlur);
            }
        }
    }

    public final boolean isStickerPage() {
        return currentPage == PAGE.STICKER;
    }

    public final boolean isEditPage() {
        return currentPage == PAGE.EDIT;
    }

    public final void updateTitleText() {
        // The title follows the tutorial's banner type, and any other id, -1 included, gets the
        // pectorals text. The MENU page leaves the title unchanged.
        int id = getTutorialStickerId();
        if (currentPage == PAGE.EDIT) {
            titleText.setText((CharSequence) (id == MenuConst.MENU_FIGURE_ABS ? getString(R.string.sticker_edit_abs)
                    : id == MenuConst.MENU_FIGURE_CLAVICLE ? getString(R.string.sticker_edit_clavicle)
                    : id == MenuConst.MENU_FIGURE_CLEAVAGE ? getString(R.string.sticker_edit_cleavage)
                    : getString(R.string.sticker_edit_pectorals)));
        } else if (currentPage == PAGE.STICKER) {
            titleText.setText(id == MenuConst.MENU_FIGURE_ABS ? getString(R.string.menu_abs)
                    : id == MenuConst.MENU_FIGURE_CLAVICLE ? getString(R.string.menu_clavicle)
                    : id == MenuConst.MENU_FIGURE_CLEAVAGE ? getString(R.string.menu_cleavage)
                    : getString(R.string.menu_pectorals));
        }
    }

    public final void initViews() {
        initBannerList();
        initGroupList();
        initMenuList();
    }

    public final void initBannerList() {
        bannerAdapter = new StickerBannerAdapter();
        bannerLayoutManager = new LinearLayoutManager(activity);
        bannerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        bannerListView.setLayoutManager(bannerLayoutManager);
        bannerListView.setAdapter(bannerAdapter);
        // Banner width is screen / 2.8, for example 1080 / 2.8 = 385 px. onBannerSelected uses the
        // same ratio to center a banner.
        int maxWidth = (int) (ScreenUtils.getScreenWidth() / 2.8f);
        bannerAdapter.setSelectedType(maxWidth);
        bannerAdapter.setListener(bannerSelectListener);

        // The adapter gets its own copy of the list, so changes to its data do not reach banners.
        banners = createBanners();
        List<StickerBanner> currentBanners = new ArrayList<>(banners);
        bannerAdapter.setData(currentBanners);
        applyFeatureIntentBanner();
    }

    public final void initMenuList() {
        menuAdapter = new MenuPanelHost();
        menuAdapter.setListener(menuListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menuListView.setLayoutManager(layoutManager);
        menuListView.setAdapter(menuAdapter);
        initMenus();
    }

    public final void initMenus() {
        // Entry order matters: index 0, reshape, is what callSelectPosition(0) picks. The flip
        // entries are last and never become currentMenu through onMenuItemSelected.
        List<MenuBean> menus = new ArrayList<>(3);
        menus.add(new MenuBean(MenuConst.MENU_STICKER_RESHAPE, getString(R.string.menu_sticker_adjust), R.drawable.xt_selector_transform_menu, "reshape"));
        menus.add(new MenuBean(MenuConst.MENU_STICKER_ROTATE, getString(R.string.menu_sticker_rotate), R.drawable.xt_selector_rotate_menu, "rotate"));
        menus.add(new AttachableMenu(MenuConst.MENU_STICKER_PENCIL, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu2, getString(R.string.menu_sticker_paint), R.drawable.xt_selector_paint_menu, false, "eraser"));
        menus.add(new NotClickableMenu(MenuConst.MENU_STICKER_HORIZONTAL, getString(R.string.menu_sticker_horizontal), R.drawable.xt_selector_horizontal_menu, "horizontal"));
        menus.add(new NotClickableMenu(MenuConst.MENU_STICKER_VERTICAL, getString(R.string.menu_sticker_vertical), R.drawable.xt_selector_vertical_menu, "vertical"));
        menuAdapter.setData(menus);
        menuAdapter.selectItem(menus.get(0));
        menuAdapter.setListener(menuSelectListener);
    }

    public final void initGroupList() {
        groupAdapter = new ResTabAdapter<StickerGroup>() {
            @Override
            public String getName(StickerGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2.0F));
        // Change animations are off, so notifyItemChanged redraws a row in place without a
        // crossfade.
        if (groupListView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) groupListView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        groupAdapter.setListener(groupSelectListener);
        stickerAdapter = new StickerAdapter(true);
        stickerAdapter.setSelectListener(stickerItemListener);
        // When the sticker list's scroll state changes in grouped mode, the tabs follow the
        // sticker at the middle visible position. With positions 4 to 9 visible that is (9 + 4) /
        // 2 = 6.
        stickerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                boolean shouldUpdateGroup = layoutManager instanceof LinearLayoutManager
                        && !showingFavorites && !showingLastEdited;
                if (!shouldUpdateGroup) {
                    return;
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int bottom = linearLayoutManager.findLastVisibleItemPosition();
                int top = linearLayoutManager.findFirstVisibleItemPosition();
                int midPosition = (bottom + top) / 2;
                StickerGroup group = stickerAdapter.getGroupAt(midPosition);
                if (group != null) {
                    selectGroup(group);
                }
            }
        });
        ((SimpleItemAnimator) stickerListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Sticker, group and banner lists all scroll horizontally. Each gets its own layout
        // manager, which the scroll helpers in this class use.
        stickerLayoutManager = new SmartLinearLayoutManager(activity);
        stickerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        stickerListView.setLayoutManager(stickerLayoutManager);
        stickerListView.setAdapter(stickerAdapter);
        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        groupListView.setLayoutManager(groupLayoutManager);
        groupListView.setAdapter(groupAdapter);
    }

    /**
     * Finds the bean's group by name. A group that is a new pack is recorded with NewPackManager,
     * the tabs are redrawn and the tab strip scrolls to it; if no group matches, nothing happens.
     */
    public final void selectGroupForBean(StickerBean bean) {
        int pos = -1;
        for (int index = 0; index < stickerGroups.size(); index++) {
            if (stickerGroups.get(index).name.equals(bean.groupName)) {
                pos = index;
                break;
            }
        }
        if (pos >= 0) {
            StickerGroup group = stickerGroups.get(pos);
            if (group != null) {
                if (group.newPack) {
                    NewPackManager.addByKey(group.type, group.name);
                }
                groupAdapter.notifyDataSetChanged();
                selectGroup(group);
            }
        }
    }

    /**
     * Copies the pool round before exporting, to be the base step of this session, and gathers the
     * round's sticker beans after updateStickerBeanList. The current image is then exported to the
     * cache.
     */
    private void startStickerDetection() {
        if (isInactive()) {
            return;
        }
        showLoading(true);
        clearCurrentStickers();
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findStickerRound(getEditId());
        EditRound<RoundStickerInfo> clonedRound = round != null ? round.instanceCopy() : null;
        FuncStep<RoundStickerInfo> funcStep = new FuncStep<>(FuncType.FIGURE, clonedRound, EditStatus.selectedFace);
        List<StickerBean> stickerBeans = new ArrayList<>();
        if (round != null && round.editInfo != null) {
            RoundStickerInfo roundInfo = round.editInfo;
            roundInfo.updateStickerBeanList();
            stickerBeans.addAll(round.editInfo.copySickerBeanList());
        }
        ExportModule exporter = this.activity.getExportModule();
        exporter.exportToCache(new ExportModule.ExportListener() {
            @Override
            public void onFailure() {
                if (isActivityInvalid()) {
                    return;
                }
                // On failure the UI is unlocked and an error toast is shown, on the UI thread.
                activity.runOnUiThread(this::showSaveFailed);
            }

            @Override
            public void onBitmap(final Bitmap bmp, final int width, final int height) {
                if (isActivityInvalid()) {
                    return;
                }
                saveRoundInfo();
                // saveRoundInfo runs before setSource here, so the exported image is shown with
                // empty round info.
                imageEditor.setSource(bmp, null);
            }

            @Override
            public void onFile(String filePath, int width, int height) {
                if (isActivityInvalid()) {
                    return;
                }
                ThreadUtils.runOnUiThread(() -> applyResult(funcStep, filePath, stickerBeans));
            }

            private void applyResult(FuncStep<RoundStickerInfo> funcStep, String filePath, List<StickerBean> stickerBeans) {
                EditRound<RoundStickerInfo> editRound = funcStep.round;
                // The base step is pushed only if the copied round had edit info. Its info is
                // replaced with a fresh one that holds the exported file path and the gathered
                // beans.
                if (editRound != null && editRound.editInfo != null) {
                    editRound.editInfo = createRoundInfo().instanceCopy();
                    funcStep.round.editInfo.filePath = filePath;
                    funcStep.round.editInfo.stickerBeanList = new ArrayList<>(stickerBeans);
                    getStepStackerForPanel().push(funcStep);
                }
                showLoading(false);
                // The live round keeps the gathered beans as well, so getAllStickers and the pro
                // check still see stickers from before.
                getRoundInfo().stickerBeanList = new ArrayList<>(stickerBeans);
                updateUndoRedoButtons();
                activity.refreshUndoRedo();
                // Every path that ends the export calls stopIntercept, which ends the input block
                // started in scheduleStickerDetection.
                stopIntercept();
            }

            private void showSaveFailed() {
                showLoading(false);
                ToastUtils.showText(getString(R.string.image_save_image_failed));
                activity.incrementAndShowIcons(true);
                stopIntercept();
            }
        });
    }

    public void scheduleStickerDetection() {
        // Blocks input first, then starts detection 100 ms later on the UI thread.
        startIntercept();
        ThreadUtils.runOnUiThreadDelayed(() -> startStickerDetection(), 100L);
    }

    public final void switchStickerType(StickerConfigManager.STICKER_TYPE type) {
        ThreadUtils.runOnBackground(() -> loadStickersForType(type));
    }

    /**
     * Runs on a background thread. Both flat list modes are reset, and the groups, favorites and
     * last edits for the new type are loaded.
     */
    private void loadStickersForType(StickerConfigManager.STICKER_TYPE newType) {
        showingFavorites = false;
        showingLastEdited = false;
        stickerType = newType;
        stickerGroups = StickerConfigManager.loadGroups(newType);
        collectedStickers = StickerConfigManager.getCollectedStickers();
        lastEditedStickers = StickerConfigManager.getLastEditStickers();
        hasLastEdited = !lastEditedStickers.isEmpty();
        // Two separate copies, so the sticker and group adapters never share a list with
        // stickerGroups.
        List<StickerGroup> newStickers = new ArrayList<>(stickerGroups);
        List<StickerGroup> groups = new ArrayList<>(stickerGroups);
        if (isActivityInvalid()) {
            return;
        }
        // Passed to the UI thread after 100 ms, and dropped when the activity is no longer valid.
        ThreadUtils.runOnUiThreadDelayed(() -> applyStickerData(newStickers, groups), 100L);
    }

    public final void initIntensityBar() {
        // The intensity bar is created once, attached to the activity's root and constrained to
        // the bottom bar. It has 89 dp start and 50 dp end margins and starts invisible at 100.
        if (this.intensitySeekBar == null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            intensitySeekBar.adjustBubbleOffset(getBubbleOffset());

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-1, -2);
            layoutParams.topToTop = activity.bottomBar.getId();
            layoutParams.bottomToBottom = activity.bottomBar.getId();
            layoutParams.endToEnd = activity.bottomBar.getId();
            layoutParams.startToStart = 0;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(89.0F));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(50.0F));
            activity.rootLayout.addView(intensitySeekBar, layoutParams);
            intensitySeekBar.setSeekBarListener(seekBarListener);
            intensitySeekBar.setProgress(100);
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
        // The bars are reset to defaults, and the same listener is attached to each of them.
        resetSeekBars();
        intensitySeekBar.setSeekBarListener(seekBarListener);
        blendSeekBar.setSeekBarListener(seekBarListener);
        brightenSeekBar.setSeekBarListener(seekBarListener);
        brushSizeSeekBar.setSeekBarListener(seekBarListener);
        scaleSeekBar.setSeekBarListener(seekBarListener);
        rotateYSeekBar.setSeekBarListener(seekBarListener);
        rotateXSeekBar.setSeekBarListener(seekBarListener);
        updateSeekBarVisibility();
    }

    public final void updateIntensitySeekBar() {
        // Reads the sticker's intensityPro as the bar value, and hides the bar when no sticker is
        // selected.
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        boolean intensityReady = stickerView != null && stickerView.stickerBean != null;
        if (intensityReady) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            int intensity = stickerView.stickerBean.intensityPro;
            intensitySeekBar.setProgress(intensity);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateSeekBarVisibility() {
        // Does nothing until the intensity bar, a menu and the holder all exist.
        boolean menuReady = intensitySeekBar != null && currentMenu != null && stickerHolderView != null;
        if (!menuReady) {
            return;
        }
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        boolean stickerSelected = stickerView != null;
        // The intensity bar shows only on the STICKER page with a sticker selected. Each control
        // row shows only while its own menu is current.
        boolean show = stickerSelected && (isStickerPage());
        intensitySeekBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        brushModeIcon.setImageResource(isEraseMenu() ? R.drawable.body_icon_eraser : R.drawable.body_icon_brush);
        eraserControlLayout.setVisibility(currentMenu.id == MenuConst.MENU_STICKER_PENCIL ? View.VISIBLE : View.INVISIBLE);
        adjustControlLayout.setVisibility(currentMenu.id == MenuConst.MENU_STICKER_RESHAPE ? View.VISIBLE : View.INVISIBLE);
        rotateControlLayout.setVisibility(currentMenu.id == MenuConst.MENU_STICKER_ROTATE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * True only for the pencil menu in state 0, the erase state. State 1 means painting.
     */
    public final boolean isEraseMenu() {
        return currentMenu != null && currentMenu.id == MenuConst.MENU_STICKER_PENCIL
                && ((AttachableMenu) currentMenu).state == 0;
    }

    public final boolean isEraserMenu() {
        return currentMenu != null && currentMenu.id == MenuConst.MENU_STICKER_PENCIL;
    }

    public final boolean isMenuPage() {
        return currentPage == PAGE.MENU;
    }

    /**
     * Defaults: full blend and intensity, no brighten, rotation or scale, and 40 for brush size.
     */
    public final void resetSeekBars() {
        intensitySeekBar.setProgress(100);
        blendSeekBar.setProgress(100);
        brightenSeekBar.setProgress(0);
        rotateYSeekBar.setProgress(0);
        rotateXSeekBar.setProgress(0);
        scaleSeekBar.setProgress(0);
        brushSizeSeekBar.setProgress(40);
    }

    public final void invalidateSelectedSticker() {
        if (stickerHolderView == null) {
            return;
        }
        ViewGroup view = stickerHolderView.getSelectedSticker();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Maps each bar to one sticker or brush value. Intensity and blend both set StickerView.blend,
     * the brighten bar sets brighten, and the brush size bar sets blur; the scale bar sets the
     * brush radius.
     */
    public AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(final AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags with a selected sticker change anything. Programmatic setProgress
            // calls from the sync methods are ignored.
            boolean canAdjust = fromUser && stickerHolderView != null && stickerHolderView.getSelectedSticker() != null;
            if (!canAdjust) {
                return;
            }
            StickerView stickerView = stickerHolderView.getSelectedSticker();
            if (seekBar == intensitySeekBar || seekBar == blendSeekBar) {
                setStickerOpacity(stickerView, progress);
            } else if (seekBar == brightenSeekBar) {
                setBlend(stickerView, progress);
            } else if (seekBar == brushSizeSeekBar) {
                applyEraserStrength(stickerView, progress);
            } else if (seekBar == scaleSeekBar) {
                applyScaleToSticker(stickerView, progress);
            } else if (seekBar == rotateYSeekBar) {
                applyRotationY(stickerView, progress);
            } else if (seekBar == rotateXSeekBar) {
                applyRotationX(stickerView, progress);
            }
            // Each step of a drag redraws the view, copies its state into the round and asks for a
            // refresh that is not forced, which skipFrame may drop.
            stickerView.invalidate();
            syncSelectedStickerInfo();
            refreshStickerViews(false, false);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            StickerView stickerView = stickerHolderView.getSelectedSticker();
            if (stickerView != null) {
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            clearHighlightFor();
            // The brush size and scale bars only change brush settings, so they push no undo step.
            // The other bars force a refresh and push a step when the drag ends.
            if (seekBar == scaleSeekBar || seekBar == brushSizeSeekBar) {
                return;
            }
            refreshStickerViews(true, false);
            syncSelectedStickerInfo();
            pushStickerStep(getStepStackerForPanel());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Applies the flip entries: the first flag flips the view vertically and the second
     * horizontally. The change is then synced into the round, redrawn and pushed as one undo step.
     */
    public final void applyEraserStyle(boolean style, boolean state) {
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        boolean ReadyEraser = currentMenu != null && stickerView != null;
        if (!ReadyEraser) {
            return;
        }
        if (style) {
            stickerView.toggleVerticalFlip();
        }
        if (state) {
            stickerView.toggleHorizontalFlip();
        }
        syncSelectedStickerInfo();
        refreshStickerViews(true, false);
        pushCurrentStep();
    }

    public final void applyRotationX(StickerView stickerView, int progress) {
        // Rotation is progress / 100, so 50 gives 0.5, the same scale that syncSeekBarsWithSticker
        // reads back.
        stickerView.setRotateX(progress / 100f);
    }

    public final void applyRotationY(StickerView stickerView, int progress) {
        stickerView.setRotateY(progress / 100f);
    }

    public final void applyScaleToSticker(StickerView stickerView, int progress) {
        // Maps progress 0 to 100 onto STICKER_MIN to STICKER_MAX, so 50 gives the midpoint. The
        // result goes to the eraser or paint radius, depending on the pencil state.
        float scale = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100f;
        if (isEraseMenu()) {
            stickerHolderView.applyEraserRadius(false, scale);
        } else {
            stickerHolderView.applyPaintRadius(false, scale);
        }
    }

    public final void applyEraserStrength(StickerView stickerView, int progress) {
        if (isEraseMenu()) {
            // progress / 100 becomes the blur of the active brush, so 40 gives 0.4.
            stickerHolderView.applyEraserBlur(true, progress / 100f);
        } else {
            stickerHolderView.applyPaintBlur(true, progress / 100f);
        }
    }

    public final void setBlend(StickerView stickerView, int progress) {
        stickerView.brighten = progress / 100f;
    }

    public final void setStickerOpacity(StickerView stickerView, int progress) {
        stickerView.blend = progress / 100f;
    }

    public final void syncSeekBarsWithSticker() {
        if (stickerHolderView == null) {
            return;
        }
        RoundStickerInfo info = getRoundInfo();
        StickerView stickerView = stickerHolderView.getSelectedSticker();
        boolean ready = info != null && stickerView != null
                && stickerView.vertices != null && currentMenu != null;
        if (ready) {
            RoundStickerInfo.StickerItemInfo stickerItemInfo = info.getFirstStickerItemInfo();
            if (stickerItemInfo != null) {
                // The intensity and blend bars both read item.blend, matching the listener that
                // writes both into the view's blend.
                intensitySeekBar.setProgress((int) (stickerItemInfo.blend * 100));
                blendSeekBar.setProgress((int) (stickerItemInfo.blend * 100));
                brightenSeekBar.setProgress((int) (stickerItemInfo.brighten * 100));
                brushSizeSeekBar.setProgress((int) ((isEraseMenu() ? stickerHolderView.eraserBlur : stickerHolderView.paintBlur) * 100));
                float scale = (isEraseMenu() ? stickerHolderView.eraserRadius : stickerHolderView.paintRadius);
                // The inverse of applyScaleToSticker: a radius halfway between STICKER_MIN and
                // STICKER_MAX gives 50.
                scaleSeekBar.setProgress((int) (((scale - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN)) * 100));
                rotateYSeekBar.setProgress((int) (stickerItemInfo.rotateY * 100));
                rotateXSeekBar.setProgress((int) (stickerItemInfo.rotateX * 100));
            }
        }
    }

    /**
     * Hides the holder's radius circle and preview when a drag ends, then redraws the view and the
     * holder.
     */
    public final void clearHighlightFor() {
        StickerView stickerView = stickerHolderView != null ? stickerHolderView.getSelectedSticker() : null;
        if (stickerView != null) {
            stickerHolderView.radiusVisible = false;
            stickerHolderView.previewVisible = false;
            stickerView.invalidate();
            stickerHolderView.invalidate();
        }
    }

    /**
     * When the panel goes away, it hides the intensity bar, resets the filter's round index and
     * selection, and disables the filter. Release of the GL resources and the view is queued, and
     * the sticker cache is cleared.
     */
    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        if (intensitySeekBar != null) {
            intensitySeekBar.setVisibility(View.GONE);
        }
        clearStickerRoundCache();
        clearCurrentStickers();
        imageEditor.getStickerFilter().setEnabledSync(false);
        imageEditor.getStickerFilter().postToGlThread(() -> releaseStickerResources());
        setStickerViewVisible(false);
        StickerCache.clearStickerCache();
                bottomPanelLayout.setVisibility(View.INVISIBLE);
    }

    public final void clearStickerRoundCache() {
        imageEditor.getStickerFilter().setRoundIndexAsync(-1);
    }

    /**
     * Pushes a copy of the pool round, so later edits cannot change a pushed step. A missing round
     * gives a step with a null round, which restoreStep treats as removing the round.
     */
    public final void pushCurrentStep() {
        EditRound<RoundStickerInfo> editRound = RoundPool.getInstance().findStickerRound(getEditId());
        editRound = editRound != null ? editRound.instanceCopy() : null;
        FuncStep<RoundStickerInfo> step = new FuncStep<>(FuncType.FIGURE, editRound, EditStatus.selectedFace);
        StepStacker<FuncStep<RoundStickerInfo>> stepStacker = getStepStackerForPanel();
        if (stepStacker != null) {
            stepStacker.push(step);
            updateUndoRedoButtons();
        }
    }

    /**
     * The same as pushCurrentStep, but for a stack passed in. A null stack pushes nothing.
     */
    public final void pushStickerStep(StepStacker<FuncStep<RoundStickerInfo>> stepStack) {
        EditRound<RoundStickerInfo> editRound = RoundPool.getInstance().findStickerRound(getEditId());
        editRound = editRound != null ? editRound.instanceCopy() : null;
        FuncStep<RoundStickerInfo> step = new FuncStep<>(FuncType.FIGURE, editRound, EditStatus.selectedFace);
        if (stepStack != null) {
            stepStack.push(step);
            updateUndoRedoButtons();
        }
    }

    public final void updateUndoRedoButtons() {
        // Reads hasPrev and hasNext from the panel's own stack, not from the activity's global
        // history.
        StepStacker<FuncStep<RoundStickerInfo>> stepStacker = getStepStackerForPanel();
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    public final StepStacker<FuncStep<RoundStickerInfo>> getStepStackerForPanel() {
        return stepStack;
    }

    @Override
    public int getFuncType() {
        return FuncType.FIGURE;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_sticker_panel;
    }

    @Override
    public EditRound createRound(int editId) {
        EditRound<RoundStickerInfo> editRound = new EditRound<>(editId);
        RoundPool.getInstance().addStickerRound(editRound);
        return editRound;
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addStickerRound(step.round.instanceCopy());
        }
        notifyProStatus();
    }

    /**
     * Redo for a hidden panel: puts a copy of the round back in the pool and, when the step has an
     * image, runs startIdentify on its path.
     */
    public final void restoreRoundStep(RoundStep<RoundStickerInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addStickerRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            startIdentify(roundImage.path);
        }
    }

    /**
     * Undo for a hidden panel: loads the earlier image when the new step has one, otherwise clears
     * the pre-pass texture. It then drops the undone round from the pool, or every sticker round
     * when there is no previous step.
     */
    public final void restoreFromStep(RoundStep<RoundStickerInfo> last, RoundStep now) {
        boolean newPicLoaded = now != null && now.roundImage != null;
        if (newPicLoaded) {
            startIdentify(now.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (last == null) {
            RoundPool.getInstance().clearStickerRound();
            return;
        }
        if (last.round != null) {
            RoundPool.getInstance().deleteStickerRound(last.round.id);
        }
    }

    @Override
    public boolean isPreviewing() {
        return hasProSticker();
    }

    @Override
    public void onGestureEnd() {
        super.onGestureEnd();
    }

    @Override
    public void onResume() {
        invalidateSelectedSticker();
    }

    @Override
    public void onEditCancel() {
        clearCurrentRound();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public boolean onBack() {
        setDefaultInterceptDelay();
        switch (currentPage) {
            case MENU:
                return super.onBack();
            case STICKER:
                if (hasProSticker()) {
                    return super.onBack();
                }
                saveLastEdits();
                menuSelectable = false;
                menuAdapter.callSelectPosition(0);
                menuSelectable = true;
                return true;
            default:
                return super.onBack();
        }
    }

    /**
     * Stores blend then brighten for each placed item under the type name. restoreLastEditParams
     * reads params[0] and [1] in that same order.
     */
    public final void saveLastEdits() {
        RoundStickerInfo roundInfo = getRoundInfo();
        boolean canSaveLastEdit = (roundInfo != null) && (!roundInfo.stickerItemInfos.isEmpty());
        if (canSaveLastEdit) {
            for (RoundStickerInfo.StickerItemInfo item : roundInfo.stickerItemInfos) {
                LastEditBean bean = new LastEditBean();
                bean.setName(item.stickerBean.imageName);
                bean.setParams(new float[]{item.blend, item.brighten});
                LastEditManager.saveByKey(stickerType.name(), bean);
            }
        }
    }

    @Override
    public boolean isDetached() {
        setDefaultInterceptDelay();
        showingFavorites = false;
        switch (currentPage) {
            case MENU:
                // On MENU, a pointer past the base step rewinds to step 0 and restores it, so
                // leaving drops the session's changes before the stack is cleared.
                if (stepStack.currentPointer() > 0) {
                    stepStack.movePointer(0);
                    FuncStep<RoundStickerInfo> stepOfCurrentRound = stepStack.getCurrent();
                    restoreStep(stepOfCurrentRound);
                    updateMenuPreview();
                }
                stepStack.clear();
                notifyProStatus();
                return super.isDetached();
            // On STICKER, the round info is emptied and false is returned. Any other page returns
            // true.
            case STICKER:
                clearCurrentStickers();
                saveRoundInfo();
                updateUndoRedoButtons();
                activity.refreshUndoRedo();
                notifyProStatus();
                activity.refreshUndoRedo();
                return false;
            default:
                return true;
        }
    }


    /**
     * Replaces the current round's info with a new empty one for the same id.
     * getCurrentRound(true) is expected to create the round when missing.
     */
    public final void saveRoundInfo() {
        EditRound<RoundStickerInfo> editRound = getCurrentRound(true);
        editRound.editInfo = createRoundInfo().instanceCopy();
    }

    @Override
    public void initEditView() {
        if (this.imageEditor != null) {
            imageEditor.getStickerFilter().setRoundIndexAsync(-1);
        }
    }

    public boolean isRoundPanel() {
        return true;
    }

    /**
     * A null step, or a step with no round, deletes this round from the pool. Without a current
     * round, a copy of the step's round is added. With the same id the state is copied over, and a
     * different id leaves things unchanged.
     */
    public final void restoreStep(FuncStep<RoundStickerInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteStickerRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundStickerInfo> editRound = getCurrentRound(false);
            if (editRound == null) {
                addRoundToPool(step.round);
            } else if (editRound.id == step.round.id) {
                restoreRoundState(step.round);
            }
        }
    }

    public final void addRoundToPool(EditRound<RoundStickerInfo> round) {
        EditRound<RoundStickerInfo> cloned = round.instanceCopy();
        RoundPool.getInstance().addStickerRound(cloned);
        // The copy becomes the panel's editRound only while the view is visible. It is pooled in
        // either case.
        if (isViewVisible()) {
            editRound = cloned;
        }
    }

    public final void restoreRoundState(EditRound<RoundStickerInfo> editRound) {
        // Copies into the pool round rather than replacing it: the first item is updated or the
        // list is emptied, then the file path and a copy of the bean list are taken.
        EditRound<RoundStickerInfo> poolingRound = RoundPool.getInstance().findStickerRound(editRound.id);
        RoundStickerInfo stepRoundInfo = editRound.editInfo.instanceCopy();
        RoundStickerInfo.StickerItemInfo stepStickerInfo = stepRoundInfo.getFirstStickerItemInfo();
        if (stepStickerInfo != null) {
            poolingRound.editInfo.updateStickerItemInfo(stepStickerInfo);
        } else {
            poolingRound.editInfo.stickerItemInfos.clear();
        }
        poolingRound.editInfo.filePath = stepRoundInfo.filePath;
        poolingRound.editInfo.stickerBeanList = stepRoundInfo.copySickerBeanList();
    }

    @Override
    public void onSelectRound(int editId) {
        RoundPool.getInstance().deleteStickerRound(editId);
    }

    /**
     * Adapter position of the group's first sticker: 1 when a market entry leads the list, plus
     * the sizes of earlier groups. With a market entry and groups of 10 and 6 before it, the
     * result is 17; an unknown group gives the total count.
     */
    public int indexOfGroup(StickerGroup group) {
        int pos = 0;
        if (stickerAdapter.hasMarket()) {
            pos++;
        }
        for (StickerGroup stickerGroup : stickerGroups) {
            if (stickerGroup.name.equals(group.name)) {
                return pos;
            }
            pos += stickerGroup.getStickers().size();
        }
        return pos;
    }

    public final void scrollToGroupPosition(int position, boolean animate) {
        groupAdapter.changeSelectPosition(position);
        View targetGroupView = groupLayoutManager.findViewByPosition(position);
        // -1 without a laid-out view scrolls the tabs to the start.
        if (targetGroupView == null && position == -1) {
            groupLayoutManager.scrollToPosition(0);
            return;
        }
        // Offsets the tab so its center sits 55 dp left of screen center. On a 1080 px screen at
        // density 3 with a 120 px tab, that is 540 - 165 - 60 = 315; a tab not yet laid out counts
        // as width 0.
        int screenWidthCenter = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(55.0F);
        float viewCenterWidth = targetGroupView == null ? 0.0F : targetGroupView.getWidth() / 2.0F;
        groupLayoutManager.scrollToPositionWithOffset(position, (int) (screenWidthCenter - viewCenterWidth));
    }

    public final void scrollToGroup(StickerGroup group, boolean animate) {
        for (int index = 0; index < stickerGroups.size(); index++) {
            if (stickerGroups.get(index).name.equals(group.name)) {
                // Adds getExtraCount because the extra tabs come before the real groups in the tab
                // list.
                scrollToGroupPosition(index + groupAdapter.getExtraCount(), animate);
                return;
            }
        }
        scrollToGroupPosition(-1, animate);
    }

    public final void scrollGroupToIndex(final int index) {
        scrollToGroupPosition(index, true);
    }

    public final void resetListsPosition() {
        if (stickerAdapter != null) {
            ResTabAdapter<StickerGroup> adapter = groupAdapter;
            if (adapter != null) {
                adapter.selectAfterExtras();
                refreshStickerSelection();
                stickerListView.post(() -> scrollStickersToStart());
                groupListView.post(() -> scrollGroupsToStart());
            }
        }
    }

    public final void resetStickerListPosition() {
        RecyclerView view = stickerListView;
        if (view != null) {
            view.scrollToPosition(0);
        }
    }

    /**
     * Builds the four banners in the order abs, cleavage, clavicle, pectorals. Each has a
     * stickerType that typeOfBanner maps to a config type, a local icon and one label per
     * language.
     */
    public final List<StickerBanner> createBanners() {
        List<StickerBanner> bannerList = new ArrayList<>();

        StickerBanner abs = new StickerBanner();
        abs.stickerType = MenuConst.MENU_FIGURE_ABS;
        abs.iconName = "local_sticker_abs.webp";
        abs.innerName = "abs";

        abs.text = "Abs";
        abs.textCN = "马甲线";
        abs.textHK = "馬甲線";
        abs.textDE = "Abs";
        abs.textES = "Abdominales";
        abs.textPT = "Abdômen";
        abs.textFR = "Abdos";
        abs.textRU = "Пресс";
        abs.textKO = "복근";
        abs.textIT = "Addominali";
        abs.textJP = "腹筋";
        bannerList.add(abs);

        StickerBanner cleavage = new StickerBanner();
        cleavage.stickerType = MenuConst.MENU_FIGURE_CLEAVAGE;
        cleavage.iconName = "local_sticker_cleavage.webp";
        cleavage.innerName = "cleavage";
        cleavage.text = "Cleavage";
        cleavage.textCN = "乳沟";
        cleavage.textHK = "乳溝";
        cleavage.textDE = "Dekollete";
        cleavage.textES = "Escote";
        cleavage.textPT = "Decote";
        cleavage.textFR = "Clivage";
        cleavage.textRU = "ложбинка";
        cleavage.textKO = "가슴골";
        cleavage.textIT = "Scollatura";
        cleavage.textJP = "胸の谷間";
        bannerList.add(cleavage);

        StickerBanner clavicle = new StickerBanner();
        clavicle.stickerType = MenuConst.MENU_FIGURE_CLAVICLE;
        clavicle.iconName = "local_sticker_clavicle.webp";
        clavicle.innerName = "clavicle";
        clavicle.text = "Clavicle";
        clavicle.textCN = "锁骨";
        clavicle.textHK = "鎖骨";
        clavicle.textDE = "Schlüsselbein";
        clavicle.textES = "Clavícula";
        clavicle.textPT = "Clavícula";
        clavicle.textFR = "Clavícula";
        clavicle.textRU = "Ключица";
        clavicle.textKO = "쇄골";
        clavicle.textIT = "Clavicola";
        clavicle.textJP = "鎖骨";
        bannerList.add(clavicle);

        StickerBanner pectorals = new StickerBanner();
        pectorals.stickerType = MenuConst.MENU_FIGURE_PECTORALS;
        pectorals.iconName = "local_sticker_pectorals.webp";
        pectorals.innerName = "pectorals";
        pectorals.text = "Pectorals";
        pectorals.textCN = "胸肌";
        pectorals.textHK = "胸肌";
        pectorals.textDE = "Pectorals";
        pectorals.textES = "Pectorales";
        pectorals.textPT = "Peitorais";
        pectorals.textFR = "Pectoraux";
        pectorals.textRU = "Грудные";
        pectorals.textKO = "흉근";
        pectorals.textIT = "Pettorali";
        pectorals.textJP = "胸筋";
        bannerList.add(pectorals);
        return bannerList;
    }

    // Maps the tutorial type to the banner sticker type, -1 if none
    public final int getTutorialStickerId() {
        return tutorialType == MenuConst.MENU_ABS ? MenuConst.MENU_FIGURE_ABS
                : tutorialType == MenuConst.MENU_CLEAVAGE ? MenuConst.MENU_FIGURE_CLEAVAGE
                : tutorialType == MenuConst.MENU_CLAVICLE ? MenuConst.MENU_FIGURE_CLAVICLE
                : tutorialType == MenuConst.MENU_PECTORALS ? MenuConst.MENU_FIGURE_PECTORALS : -1;
    }

    /**
     * Set through setTutorialType and read by getTutorialStickerId, getTutorial and
     * updateTitleText.
     */
    public int tutorialType;

    public void setTutorialType(int type) {
        tutorialType = type;
    }

    @Override
    public Tutorials getTutorial() {
        if (tutorialType == MenuConst.MENU_ABS) {
            return Tutorials.ABS;
        } else if (tutorialType == MenuConst.MENU_CLEAVAGE) {
            return Tutorials.CLEAVAGE;
        } else if (tutorialType == MenuConst.MENU_CLAVICLE) {
            return Tutorials.CLAVICLE;
        } else if (tutorialType == MenuConst.MENU_PECTORALS) {
            return Tutorials.PECTORALS;
        }
        return null;
    }

    @Override
    public void onViewCreated() {
        binding = FigureEditBinding.bind(contentView);
        rootLayout = binding.rootLayout;
        brightenSeekBar = binding.brightenSeekBar;
        blendSeekBar = binding.editBlendSeekBar;
        scaleSeekBar = binding.eraserSeekBar;
        brushSizeSeekBar = binding.blurSeekBar;
        rotateYSeekBar = binding.rotateYSeekBar;
        rotateXSeekBar = binding.rotateXSeekBar;
        stickerListView = binding.stickerList;
        groupListView = binding.tabList;
        menuListView = binding.editMenusList;
        bannerListView = binding.menuList;
        bottomPanelLayout = binding.stickerLayout;
        stickerPageLayout = binding.menuLayout;
        menuPageLayout = binding.editLayout;
        adjustControlLayout = binding.reshapeLayout;
        rotateControlLayout = binding.rotateLayout;
        eraserControlLayout = binding.eraseLayout;
        brushModeIcon = binding.eraserIcon;
        deleteButton = binding.noneIcon;
        deleteButton.setOnClickListener(this::onDeleteClicked);
        titleText = activity.titleView;
        undoButton = activity.undoButton;
        redoButton = activity.redoButton;
        // The lists and bars are built only after every view field is assigned, since initPages
        // reads them.
        initPages();
        bindClickListeners();
    }

    private void onDeleteClicked(View view) {
        deleteSelectedSticker();
    }

    public final void bindClickListeners() {
        undoButton.setOnClickListener(this::onUndoClicked);
        redoButton.setOnClickListener(this::onRedoClicked);
    }

    /**
     * On EDIT, redo leaves without committing. Elsewhere it forwards to the activity's redo.
     */
    private void onRedoClicked(View view) {
        if (currentPage == PAGE.EDIT) {
            exitStickerPage();
            return;
        }
        activity.redo();
    }

    /**
     * On EDIT, undo commits the EDIT session through exitEditPage. Elsewhere it forwards to the
     * activity's undo.
     */
    private void onUndoClicked(View view) {
        if (currentPage == PAGE.EDIT) {
            exitEditPage();
            return;
        }
        activity.undo();
    }

    @Override
    public void onRootReady() {
        super.onRootReady();
        // The sticker rows are redrawn and the pro state updated once the root is ready, but only
        // after the sticker adapter exists.
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
            notifyProStatus();
        }
    }

    /**
     * TextureRenderer is set up on the editor's GL thread with the zoom controller, which onShow
     * requests each time the panel opens.
     */
    public final void bindTransformHelperLater() {
        if (imageEditor != null) {
            imageEditor.runOnGlThread(() -> bindTransformHelper());
        }
    }

    private void bindTransformHelper() {
        TextureRenderer.init(activity.getZoomController());
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // While pressed, the sticker overlay is hidden and the filter is disabled, or on the MENU
        // page its result is locked. Lifting the finger restores both.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isMenuPage()) {
                imageEditor.getStickerFilter().setLockedResultAsync(true);
            } else {
                imageEditor.getStickerFilter().setEnabledSync(false);
            }
            setStickerViewVisible(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isMenuPage()) {
                imageEditor.getStickerFilter().setLockedResultAsync(false);
            } else {
                imageEditor.getStickerFilter().setEnabledSync(true);
            }
            setStickerViewVisible(true);
        }
    }

    /**
     * Other rounds add their stored beans plus their items' beans. The current round adds its
     * undo-history beans plus its items' beans, so beans can repeat; callers only test for
     * presence or count them into a list.
     */
    public final List<StickerBean> getAllStickers() {
        List<StickerBean> stickers = new ArrayList<>();
        for (EditRound round : RoundPool.getInstance().getStickerEditRoundList()) {
            RoundStickerInfo info = (RoundStickerInfo) round.editInfo;
            boolean valid = info != null && info.stickerItemInfos != null;
            if (!valid) {
                continue;
            }
            // The current round is skipped in the pool loop because it is added below from its
            // history and items.
            boolean roundInUse = round.id == getEditId();
            if (roundInUse) {
                continue;
            }
            stickers.addAll(info.stickerBeanList);
            for (RoundStickerInfo.StickerItemInfo item : info.stickerItemInfos) {
                stickers.add(item.stickerBean);
            }
        }
        EditRound<RoundStickerInfo> currentRound = getCurrentRound(false);
        if (currentRound != null && currentRound.editInfo != null) {
            stickers.addAll(getUndoStickers());
            for (RoundStickerInfo.StickerItemInfo item : currentRound.editInfo.stickerItemInfos) {
                stickers.add(item.stickerBean);
            }
        }
        return stickers;
    }

    /**
     * Keeps beans whose type is "abs". The sibling filters below work the same way for "clavicle",
     * "cleavage" and "pectorals".
     */
    public final List<StickerBean> getAbsStickers() {
        List<StickerBean> result = new ArrayList<>();
        List<StickerBean> allStickers = getAllStickers();
        for (StickerBean bean : allStickers) {
            if (bean.type.equals("abs")) {
                result.add(bean);
            }
        }
        return result;
    }

    public final List<StickerBean> getClavicleStickers() {
        List<StickerBean> result = new ArrayList<>();
        List<StickerBean> allStickers = getAllStickers();
        for (StickerBean bean : allStickers) {
            if (bean.type.equals("clavicle")) {
                result.add(bean);
            }
        }
        return result;
    }

    public final List<StickerBean> getCleavageStickers() {
        List<StickerBean> result = new ArrayList<>();
        List<StickerBean> allStickers = getAllStickers();
        for (StickerBean bean : allStickers) {
            if (bean.type.equals("cleavage")) {
                result.add(bean);
            }
        }
        return result;
    }

    public final List<StickerBean> getPectoralsStickers() {
        List<StickerBean> result = new ArrayList<>();
        List<StickerBean> allStickers = getAllStickers();
        for (StickerBean bean : allStickers) {
            if (bean.type.equals("pectorals")) {
                result.add(bean);
            }
        }
        return result;
    }

    public final StickerConfigManager.STICKER_TYPE typeOfBanner(StickerBanner bean) {
        // A stickerType outside the four body banners falls back to ABS.
        switch (bean.stickerType) {
            case MenuConst.MENU_FIGURE_ABS:
                return StickerConfigManager.STICKER_TYPE.ABS;
            case MenuConst.MENU_FIGURE_CLAVICLE:
                return StickerConfigManager.STICKER_TYPE.CLAVICLE;
            case MenuConst.MENU_FIGURE_CLEAVAGE:
                return StickerConfigManager.STICKER_TYPE.CLEAVAGE;
            case MenuConst.MENU_FIGURE_PECTORALS:
                return StickerConfigManager.STICKER_TYPE.PECTORALS;
        }
        return StickerConfigManager.STICKER_TYPE.ABS;
    }

    public final RoundStickerInfo getRoundInfo() {
        // Creates an empty info for the round the first time it is asked for, so callers never get
        // a null info.
        EditRound<RoundStickerInfo> editRound = getCurrentRound(true);
        if (editRound.editInfo == null) {
            editRound.editInfo = new RoundStickerInfo(editRound.id);
        }
        return editRound.editInfo;
    }

    public final RoundStickerInfo createRoundInfo() {
        // Returns a new empty info for the current round's id without attaching it. saveRoundInfo
        // and the detection step copy it.
        EditRound<RoundStickerInfo> editRound = getCurrentRound(true);
        return new RoundStickerInfo(editRound.id);
    }

    public final void clearStickerItems() {
        RoundStickerInfo roundInfo = getRoundInfo();
        roundInfo.stickerItemInfos.clear();
    }

    public final void addStickerItemToRound(StickerView stickerView) {
        RoundStickerInfo roundInfo = getRoundInfo();
        RoundStickerInfo.StickerItemInfo stickerItemInfo = stickerView.getStickerItemInfo();
        // ABS stickers get blendType 0 and every other type 1. Blur is turned on only for
        // cleavage.
        stickerItemInfo.blendType = stickerType == StickerConfigManager.STICKER_TYPE.ABS ? 0 : 1;
        stickerItemInfo.blur = stickerType == StickerConfigManager.STICKER_TYPE.CLEAVAGE;
        roundInfo.stickerItemInfos.add(stickerItemInfo);
    }

    public final void clearStickers() {
        // Loops over a copy, so removing views from the holder cannot disturb the loop, then
        // forces a texture rebuild.
        List<StickerView> stickerViews = new ArrayList<>(stickerHolderView.getStickerViewList());
        for (StickerView view : stickerViews) {
            stickerHolderView.removeSticker(view);
        }
        refreshStickerViews(true, true);
    }

    public final boolean ensureStickers() {
        // With no views left, the panel goes back to the sticker page and returns false. Otherwise
        // the newest view is selected and true is returned.
        if (stickerHolderView.getStickerViewList().isEmpty()) {
            resetToStickerPage();
            return false;
        }
        stickerHolderView.selectLatestSticker();
        return true;
    }

    public final void syncStickerView() {
        if (stickerHolderView == null) {
            return;
        }
        RoundStickerInfo.StickerItemInfo info = getFirstItemInfo();
        StickerView selectedSticker = stickerHolderView.getSelectedSticker();
        // With neither an item nor a selected view, nothing changes. With no item the views are
        // cleared, a matching view takes the item's values, and any other view is replaced by a
        // fresh one built from the item.
        if (info != null || selectedSticker != null) {
            if (info == null) {
                clearStickers();
            } else if (selectedSticker != null && Objects.equals(info.stickerBean, selectedSticker.stickerBean)) {
                selectedSticker.applyStickerItemInfo(info);
            } else {
                clearStickers();
                stickerHolderView.addSticker(info.stickerBean, false);
                stickerHolderView.getSelectedSticker().applyStickerItemInfo(info);
            }
        }
    }

    public final void syncMaskOfFirstSticker() {
        RoundStickerInfo.StickerItemInfo itemInfo = getRoundInfo().getFirstStickerItemInfo();
        StickerView solelySticker = stickerHolderView.getSelectedSticker();
        boolean localMaskCached = itemInfo != null && solelySticker != null;
        if (!localMaskCached) {
            refreshStickerViews(true, true);
            return;
        }
        // When the stored mask path differs from the view's, the mask file is loaded and drawn.
        // Otherwise the textures are refreshed without a forced rebuild.
        boolean maskReplaced = !TextUtils.equals(itemInfo.maskFilePath, solelySticker.maskFilePath);
        if (maskReplaced) {
            showLoading(true);
            StickerCache.loadBitmapAsync(itemInfo.maskFilePath, (filePath, bitmap) -> applyMaskAsyncToView(solelySticker, itemInfo, filePath, bitmap));
        } else {
            refreshStickerViews(true, false);
        }
    }

    public final void syncStickerInfo() {
        // Applies the round's first item to every view that has vertices. The round keeps only one
        // item as the reference.
        for (int i = 0; i < stickerHolderView.getStickerViewList().size(); i++) {
            RoundStickerInfo roundInfo = getRoundInfo();
            StickerView stickerView = stickerHolderView.getStickerViewList().get(i);
            boolean ready = roundInfo != null && stickerView != null
                    && stickerView.vertices != null && currentMenu != null;
            if (!ready) {
                continue;
            }
            RoundStickerInfo.StickerItemInfo stickerItemInfo = roundInfo.getFirstStickerItemInfo();
            if (stickerItemInfo != null) {
                stickerView.applyStickerItemInfo(roundInfo.getFirstStickerItemInfo());
            }
        }
    }

    public final void syncMasks() {
        for (int i = 0; i < stickerHolderView.getStickerViewList().size(); i++) {
            RoundStickerInfo roundInfo = getRoundInfo();
            StickerView stickerView = stickerHolderView.getStickerViewList().get(i);
            if (stickerView != null) {
                RoundStickerInfo.StickerItemInfo itemInfo = roundInfo.getFirstStickerItemInfo();
                if (itemInfo != null) {
                    // Each view whose mask path differs loads and draws the stored mask, and
                    // reports its index. When the last view needs no reload, a forced refresh is
                    // requested at once.
                    boolean maskChanged = !TextUtils.equals(itemInfo.maskFilePath, stickerView.maskFilePath);
                    if (maskChanged) {
                        final int index = i;
                        StickerCache.loadBitmapAsync(itemInfo.maskFilePath, (filePath, bitmap) -> applyMaskToView(stickerView, itemInfo, index, filePath, bitmap));
                    } else if (i == stickerHolderView.getStickerViewList().size() - 1) {
                        refreshStickerViews(true, true);
                    }
                }
            }
        }
    }

    public final void saveStickerRound() {
        if (stickerHolderView == null) {
            return;
        }
        // Collects the image names of the shown views, but only while the stack's current step
        // holds edit info. Otherwise the set stays empty.
        Set<String> ids = new HashSet<>();
        for (StickerView v : stickerHolderView.getStickerViewList()) {
            if (this.stepStack.getCurrent() == null || this.stepStack.getCurrent().round == null
                    || this.stepStack.getCurrent().round.editInfo == null) {
                continue;
            }
            ids.add(v.stickerBean.imageName);
        }
        keepSelectedStickers(ids);
        syncStickerInfo();
        syncMasks();
    }

    /**
     * Copies the EDIT entry snapshot into the round, then keeps only the snapshot items whose
     * sticker is still shown. Leaving EDIT this way brings back the values from when EDIT was
     * entered.
     */
    public final void keepSelectedStickers(Set<String> ids) {
        List<RoundStickerInfo.StickerItemInfo> newStickerItemInfoList = new ArrayList<>();
        if (currentRoundInfo != null) {
            for (int i = 0; i < currentRoundInfo.stickerItemInfos.size(); i++) {
                if (ids.contains(currentRoundInfo.stickerItemInfos.get(i).stickerBean.imageName)) {
                    newStickerItemInfoList.add(currentRoundInfo.stickerItemInfos.get(i).instanceCopy());
                }
            }
        }
        RoundStickerInfo roundInfo = getRoundInfo();
        roundInfo.updateRoundStickerInfo(currentRoundInfo);
        roundInfo.stickerItemInfos = newStickerItemInfoList;
    }

    public final void restoreLastEditParams(StickerView sticker) {
        // Acts only in last-edited mode. The saved blend and brighten of a matching image name are
        // copied onto the view.
        if (!showingLastEdited) {
            return;
        }
        for (StickerBean bean : lastEditedStickers) {
            if (bean.imageName.equals(sticker.stickerBean.imageName)) {
                sticker.blend = bean.lastEditBean.getParams()[0];
                sticker.brighten = bean.lastEditBean.getParams()[1];
            }
        }
    }

    public final void toggleFavorite(int pos, StickerBean stickerBean) {
        // Removing a favorite updates storage, the flag and the list. Adding is refused once 10
        // are stored, and a new favorite goes first; in favorites mode the whole list is re-set,
        // otherwise only the row is redrawn.
        VibrationHelper.vibrateDefault();
        if (stickerBean.collected) {
            CollectionManager.removeCollection(stickerType.name(), stickerBean.imageName);
            stickerBean.collected = false;
            collectedStickers.remove(stickerBean);
            boolean finalShowDefault = showingFavorites;
            if (finalShowDefault) {
                stickerAdapter.setStickerList(collectedStickers);
            } else {
                stickerAdapter.notifyItemChanged(pos);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            boolean hasReachedLimit = collectedStickers.size() >= 10;
            if (hasReachedLimit) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;
            }
            CollectionManager.addCollection(stickerType.name(), stickerBean.imageName);
            stickerBean.collected = true;
            collectedStickers.add(0, stickerBean);
            boolean showDefault = showingFavorites;
            if (showDefault) {
                stickerAdapter.setStickerList(collectedStickers);
            } else {
                stickerAdapter.notifyItemChanged(pos);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    public final void notifyItemChangedFor(Object item) {
        // Redraws the item's row, and does nothing when the item is not in the shown list.
        int index = stickerAdapter.items.indexOf(item);
        if (index >= 0) {
            stickerAdapter.notifyItemChanged(index);
        }
    }

    public final StickerAdapter.StickerSelectListener stickerItemListener = new StickerAdapter.StickerSelectListener() {
        @Override
        public void onStickerSelected(StickerBean bean) {
            // A null bean stands for the picker entry, which opens DownloadManageActivity for the
            // current type with request code 10096.
            if (bean == null) {
                DownloadManageActivity.startStickerPicker(activity, stickerType, 10096);
                return;
            }
            onStickerClicked(bean);
        }

        @Override
        public void onStickerReselected(StickerBean bean) {
            if (!isViewVisible()) {
                return;
            }
            if (!isEditPage()) {
                menuAdapter.callSelectPosition(0);
            }
            currentRoundInfo = getRoundInfo().instanceCopy();
            switchPage(PAGE.EDIT);
            stickerHolderView.applyEditMode(true);
            syncSeekBarsWithSticker();
        }

        @Override
        public void onStickerLongPressed(int pos, StickerBean bean) {
            toggleFavorite(pos, bean);
        }
    };

    public final SelectableAdapter.SelectionListener<StickerGroup> groupSelectListener = this::onGroupSelected;

    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int index, MenuBean bean, boolean isClick) {
            // Sets currentMenu ahead of selection and allows every selection.
            currentMenu = bean;
            return true;
        }
    };

    /**
     * The declaration order sets the ordinals that index pageViews, so it must match the order in
     * initPages.
     */
    public enum PAGE {
        MENU, STICKER, EDIT
    }
}
