/*
 * Runs the body-sticker editing panel of the image editor. The user picks a body part from a
 * banner row, browses grouped, favorite or last-edited stickers, places one on the photo through a
 * StickerHolderView, and tunes its blend, brightness, rotation, flips and a painted or erased
 * mask. The panel switches between three modes whose view blocks setPanelMode shows or hides.
 * Changes to the sticker round held in RoundPool are snapshotted as FuncStep entries on the step
 * stacker, and undo and redo restore rounds from those snapshots. Mask textures are built on the
 * sticker filter's cache thread and mask strokes are drawn on its render thread, with results
 * posted back to the UI thread. onShow creates the holder that the listeners null-check, and
 * onHide tears it down again.
 */
package com.weltetec.xt.activity.image.panel.body;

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

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.bean.StickerBanner;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.c0.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.c0.FavoriteStore;
import com.weltetec.xt.c0.LastEditStore;
import com.weltetec.xt.c0.MaskTextureHelper;
import com.weltetec.xt.c0.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.c0.StickerMaskUtil;
import com.weltetec.xt.c0.t1.StickerRepository;
import com.weltetec.xt.d0.f.b0.AcneRenderer;
import com.weltetec.xt.d0.f.b0.MaskExtractor;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStickerInfo;
import app.ui.adapter.BannerAdapter;
import com.weltetec.xt.r.GroupTabAdapter;
import app.ui.adapter.MenuAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.StickerAdapter;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.sticker.StickerHolderView;
import com.weltetec.xt.view.manual.sticker.StickerView;
import com.weltetec.xt.w.DetectManager;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.utils.SeekBarStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The panel is generic over RoundStickerInfo, the record of placed sticker items, bean list and
 * file path that each sticker round carries. Views are bound with ButterKnife, and the lint
 * suppression covers the resource ids used in the BindView and OnClick annotations.
 */
@SuppressLint("NonConstantResourceId")
public class EditStickerPanel extends BaseEditPanel<RoundStickerInfo> {

    @BindView(R.id.cl_sticker_panel)
    ConstraintLayout mClStickerPanel;
    @BindView(R.id.iv_none)
    ImageView noneIv;
    @BindView(R.id.tab_rv)
    SmartRecyclerView tabRv;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;

    @BindView(R.id.ll_menu)
    LinearLayout mLlMenu;
    @BindView(R.id.cl_sticker)
    ConstraintLayout mClSticker;
    @BindView(R.id.cl_edit)
    ConstraintLayout mLlEdit;

    @BindView(R.id.rv_edit_menus)
    RecyclerView mRvEditMenus;

    @BindView(R.id.ll_feature_erased)
    LinearLayout mLlErase;
    @BindView(R.id.ll_feature_reshape)
    LinearLayout mLlReshape;
    @BindView(R.id.ll_feature_rotate)
    LinearLayout mLlRotate;
    @BindView(R.id.seek_bar_blur)
    AdjustBubbleSeekBar mSbBlur;
    @BindView(R.id.seek_bar_eraser)
    AdjustBubbleSeekBar mSbEraser;
    @BindView(R.id.seek_bar_edit_blend)
    AdjustBubbleSeekBar mSbEditBlend;
    @BindView(R.id.seek_bar_brighten)
    AdjustBubbleSeekBar mSbBrighten;
    @BindView(R.id.seek_bar_rotate_x)
    AdjustBubbleSeekBar mSbRotateX;
    @BindView(R.id.seek_bar_rotate_y)
    AdjustBubbleSeekBar mSbRotateY;
    @BindView(R.id.rv_figure_menu)
    RecyclerView mRvFigureMenu;

    @BindView(R.id.iv_erase)
    ImageView mIvErase;

    /**
     * Adapter for the banner row of body parts built by createBanners; choosing a banner there
     * runs onBannerSelected.
     */
    private BannerAdapter figureAdapter;
    /**
     * Not bound from the layout: initSeekBars creates it and adds it to the activity root. It
     * shares seekBarListener with the edit bars and writes the same blend value as mSbEditBlend.
     */
    AdjustBubbleSeekBar intensitySeekBar;

    private List<StickerBanner> bannerList;

    private LinearLayoutManager figureLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;
    private SmartLinearLayoutManager menusLayoutManager;
    private StickerHolderView stickerHolder;

    private GroupTabAdapter<StickerGroup> tabAdapter;
    private List<StickerGroup> groupList;
    private MenuAdapter menuAdapter;

    /**
     * Copy of the edit info taken when edit mode opens; keepSelectedStickers rebuilds the item
     * list from it when editing is cancelled.
     */
    private RoundStickerInfo backupInfo;
    TextView panelTitleTv;
    ImageView cancelIv;
    ImageView doneIv;

    /**
     * Choose which list the sticker adapter shows: favorites, last edits, or the grouped stickers
     * when both are false. groupSelectListener and loadStickerData always set them as a pair, so
     * they are never both true.
     */
    private boolean showingFavorites;
    private boolean showingLastEdit;

    private List<StickerBean> lastEditList;
    private List<StickerBean> favoriteList;
    /**
     * True when the last-edit list is non-empty; tab position 0 is then the last-edit tab instead
     * of a group.
     */
    private boolean hasLastEdit;

    /**
     * panelIntentApplied makes scrollToStickerType read the feature intent's panel map only once;
     * panelIntentConsumed makes applyPanelIntent select the intent's banner only once.
     */
    private boolean panelIntentApplied;
    private boolean panelIntentConsumed;
    /**
     * Set through setStickerBannerType; getStickerTypeId maps the values 58 to 61 to banner ids
     * and treats anything else as no banner.
     */
    private int stickerBannerType;
    /**
     * Set false around programmatic callSelectPosition(0) calls so onMenuSelected skips its
     * analytics events for selections the user did not make.
     */
    private boolean reportMenuClicks = true;

    /**
     * Declaration order matters: setPanelMode shows the panelViews entry whose index equals the
     * ordinal, so MENU, STICKER and EDIT must line up with mLlMenu, mClSticker and mLlEdit.
     */
    private enum EditMode {MENU, STICKER, EDIT}

    private StickerRepository.BodyPart stickerType = StickerRepository.BodyPart.ABS;
    /**
     * Source of sticker names for scrollToStickerType once the feature intent's map has been used.
     */
    private Map<String, Object> panelMap;

    private List<View> panelViews;

    private EditMode panelMode = EditMode.STICKER;

    /**
     * The edit menu entry currently chosen. Its id decides which tool block is visible and whether
     * the selected sticker draws its mask; only 2265, the eraser/paint entry, turns mask drawing
     * on.
     */
    private MenuBean selectedMenu;

    /**
     * Handles taps in the edit menu row built by populateMenus. The flip entries 2266 and 2267 act
     * at once and return without replacing selectedMenu, so the previous tool stays active. Any
     * other entry becomes selectedMenu, refreshes the visible tool blocks and, when the selection
     * really changed, reloads bar positions from the sticker before applying the mask settings.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> onMenuSelected = (position, menu, change) -> {
        if (stickerHolder == null) return true;

        if (reportMenuClicks) {
            if (selectedMenu.id != 2265) {
                EventReporter.report(getStickerTypeName() + "_" + "edit" + "_" + selectedMenu.innerName, "3.1.0");
                EventReporter.report(getStickerTypeName() + "_" + "sticker" + "_" + selectedMenu.innerName, "3.0.0");
            } else {
                // For the eraser/paint entry the event suffix follows the attachable menu's state:
                // state 0 gives erase, any other state gives paint.
                boolean eraseActive = ((AttachableMenu) selectedMenu).state == 0;
                EventReporter.report(getStickerTypeName() + "_" + "edit" + "_" + (eraseActive ? "erase" : "paint"), "3.0.0");
                EventReporter.report(getStickerTypeName() + "_" + "sticker" + "_" + (eraseActive ? "erase" : "paint"), "3.0.0");
            }
        }

        if (menu.id == 2266 || menu.id == 2267) {
            flipSticker(menu.id == 2267, menu.id == 2266);
            return true;
        }

        selectedMenu = menu;

        updateSeekBarVisibility();

        if (change) {
            syncSeekBarsToSticker();
        }
        refreshUndoRedo();
        applyMenuSettings();

        return true;
    };

    /**
     * Runs when a body-part banner is chosen. Only a real change does work: the sticker data for
     * the new body part is loaded, every sticker view is removed and the selection reset, so a
     * sticker from the previous body part never carries over.
     */
    private final MenuAdapter5.MenuSelectListener<StickerBanner> onBannerSelected = (position, banner, change) -> {
        if (change) {
            if (stickerHolder == null) return true;
            StickerRepository.BodyPart bodyPart = toStickerType(banner);
            loadStickerData(bodyPart);
            updateSeekBarVisibility();
            refreshHolder();
            refreshUndoRedo();
            stickerHolder.resetSelection();

            EventReporter.report("figure_" + banner.innerName, "3.0.0");
            //将banner移动到中间位置
            figureLayoutManager.scrollToPositionWithOffset(position, (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.getScreenWidth() / 2.8 / 2));

        }
        return true;
    };

    /**
     * Callbacks from the sticker views in the holder. Each one returns early when the panel is not
     * showing, so events that arrive after hiding change nothing.
     */
    private final StickerView.Listener stickerViewListener = new StickerView.Listener() {
        @Override
        public void onTransform(boolean isUp, boolean isFirstTime) {
            if (!isShowing()) return;
            // While the eraser/paint entry is active, transforms are not copied into the round
            // info; mask textures are still recached, subject to the throttle rules in
            // cacheStickerMasks.
            if (!isEraserMenuSelected()) {
                syncSelectedInfo();
            }
            cacheStickerMasks(isUp, isFirstTime);
        }

        @Override
        public void onEditClick(StickerView stickerView) {
            if (!isShowing()) return;
            if (!isEditMode()) {
                // Selecting position 0, the adjust entry, through the adapter runs onMenuSelected,
                // so edit mode always opens on the adjust bars.
                menuAdapter.callSelectPosition(0);
            }
            EventReporter.report(getStickerTypeName() + "_" + "edit", "3.1.0");
            // Snapshot taken before editing starts; onEditCancel rebuilds the items from this copy
            // through commitEdit.
            backupInfo = getOrCreateEditInfo().instanceCopy();
            switchPanelMode(EditMode.EDIT);
            stickerHolder.setEditMode(true);
            syncSeekBarsToSticker();
        }

        // 添加贴纸
        @Override
        public void onAdd(StickerView stickerView, boolean addStep) {
            if (!isShowing()) return;
            // Last-edit values are put on the view before addStickerItemInfo reads its item info,
            // so a sticker picked from the last-edit tab keeps its saved blend and brightness.
            applyLastEdit(stickerView);

            // With no item info yet, the view's own settings become the first item; otherwise the
            // existing first item is applied to the view, so its saved transform and settings win
            // over the defaults.
            if (getFirstItemInfo() == null) {
                addStickerItemInfo(stickerView);
            } else {
                stickerView.applyItemInfo(getOrCreateEditInfo().getFirstStickerItemInfo());
            }

            // Only adds that ask for it push a step; callers passing false avoid a second history
            // entry for the same state.
            if (addStep) {
                pushStep(getStepStacker());
            }

            cacheStickerMasks(true, true);
            updateNoneSelection();
            updateSeekBarVisibility();
            syncSeekBarsToSticker();
            updateSaveAvailable();
        }

        //删除贴纸
        @Override
        public void onDelete(StickerView stickerView) {
            if (!isShowing()) return;
            EventReporter.report(stickerView.stickerBean.type + "_" + "sticker" + "_" + "close", "3.0.0");
            stickerHolder.removeSticker(stickerView);
            // All item infos are cleared, not just the deleted one's, because the panel only ever
            // reads the first item; the step pushed next records the empty state.
            clearStickerItemInfos();
            pushStep(getStepStacker());
            updateNoneSelection();
            updateSaveAvailable();
            // When a sticker remains it is reselected; only when none remain are masks recached
            // here.
            if (!reselectSticker())
                cacheStickerMasks(true, true);
        }

        @Override
        public void onSelectChanged(StickerView sv) {
            if (!isShowing() || isDestroyed()) return;
            if (sv == null) {
                // A null selection means nothing is selected, so the panel drops back to sticker
                // mode with its bars refreshed.
                resetAfterEmpty();
            } else {
                // The selection is timestamped, and the mask listener is reattached so strokes on
                // the newly selected view reach this panel.
                sv.selectTime = System.currentTimeMillis();

                updateSeekBarVisibility();
                syncSeekBarsToSticker();

                sv.setOnDrawControlListener(maskControlListener);
                refreshUndoRedo();
            }
        }

        @Override
        public void onTransformEnd(StickerView stickerView) {
            // Views flagged with ignoreStep end their transform without a history entry.
            if (stickerView.ignoreStep) return;
            if (!isShowing()) return;
            syncSelectedInfo();
            pushStickerStep();
        }
    };


    /**
     * Mask stroke callbacks from the selected sticker's mask control view.
     */
    private final BaseMaskControlView.DrawControlListener maskControlListener = new BaseMaskControlView.DrawControlListener() {
        @Override
        public void onStart() {
            // Marks the filter as drawing a mask; applyMaskResult turns this off once the
            // extracted mask has been saved.
            editor.getStickerFilter().setMaskDrawing(true);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onClear() {
            editor.getMaskRender().clear();
        }

        @Override
        public void onEraserChanged() {
            saveEraserState();
        }

        @Override
        public void onDrawing(final boolean isEraser, float[] points) {
            // Eraser strokes are dropped while ClickThrottle is busy; paint strokes never are.
            if (ClickThrottle.isBusy() && isEraser)
                return;
            // Touch on the image is disabled during eraser strokes and enabled during paint
            // strokes.
            activity.setTouchEnabled(!isEraser);

            if (stickerHolder.getSelectedSticker() != null) {
                // The stroke is drawn on the render thread after storing the selected view's
                // texture. Only paint strokes then extract a fresh mask on the UI thread; eraser
                // strokes stop after drawing.
                editor.getStickerFilter().runOnRenderThread(() -> {
                    // onHide can null the holder before this render-thread task runs.
                    if (stickerHolder == null) return;
                    saveStickerCache();
                    editor.getMaskRender().setDrawing(isEraser);
                    editor.getMaskRender().drawPath(points, activity.touchView.getScale(), maskBitmapListener);

                    if (!isEraser) {
                        ThreadUtils.runOnUiThread(() -> {
                            extractMask();
                        });
                    }
                });
            }
        }
    };

    /**
     * Draws the selected sticker's mask into the mask renderer's canvas for one stroke point.
     */
    private final AcneRenderer.DrawCallback maskBitmapListener = new AcneRenderer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] points, RectF rectF) {
            if (stickerHolder == null) return;

            float x = points[0];
            float y = points[1];
            // Clearing first leaves nothing from a previous draw on the canvas.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int saveCount = canvas.save();
            // Maps rectF onto the whole canvas: a 512×512 canvas with a 1024×2048 rect scales by
            // 0.5 and 0.25, and the translate, applied after the scale, moves the rect's top-left
            // corner to the origin.
            canvas.scale(canvas.getWidth() / rectF.width(), canvas.getHeight() / rectF.height());
            canvas.translate(-rectF.left, -rectF.top);

            StickerView selectedSticker = stickerHolder.getSelectedSticker();
            if (selectedSticker != null) {
                selectedSticker.drawMask(canvas, x, y);
            }

            canvas.restoreToCount(saveCount);
        }
    };


    /**
     * Installed by initMenuAdapter and replaced in populateMenus by onMenuSelected, so it only
     * records the selection until that swap.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean menu, boolean change) {
            selectedMenu = menu;
            return true;
        }
    };

    /**
     * Shared by every seek bar of the panel; onProgressChanged tells them apart by identity.
     */
    AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar asb, int progress, boolean fromUser) {
            // Only user drags are applied; progress set by code is ignored here.
            if (!fromUser) return;

            if (stickerHolder == null || stickerHolder.getSelectedSticker() == null)
                return;

            final StickerView stickerView = stickerHolder.getSelectedSticker();
            // The intensity bar and the edit blend bar both write the same blend value.
            if (asb == intensitySeekBar || asb == mSbEditBlend) {
                setBlend(stickerView, progress);
            } else if (asb == mSbBrighten) {
                setBrighten(stickerView, progress);
            } else if (asb == mSbBlur) {
                setBlur(stickerView, progress);
            } else if (asb == mSbEraser) {
                setEraser(stickerView, progress);
            } else if (asb == mSbRotateY) {
                applyRotateY(stickerView, progress);
            } else if (asb == mSbRotateX) {
                applyRotateX(stickerView, progress);
            }
            stickerView.invalidate();

            // Copying the view's settings into the round info keeps the next pushed step current.
            syncSelectedInfo();

            // While dragging, recaching is skipped when ClickThrottle is busy, and otherwise the
            // cache is only rebuilt when its size disagrees with the view count.
            cacheStickerMasks(false, false);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar asb) {
            StickerView stickerView = stickerHolder.getSelectedSticker();
            if (stickerView == null)
                return;
            // Lets the selected view prepare before the progress events of a drag arrive.
            stickerView.prepareAdjust();
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar asb) {
            // Rotation drag flags are cleared first so view and holder redraw without them. The
            // eraser size and blur bars return early because they change the holder's brush
            // settings, not the round info, so no step is pushed for them.
            clearRotationFlags();
            if (asb == mSbEraser || asb == mSbBlur) {
                return;
            }

            cacheStickerMasks(true, false);
            syncSelectedInfo();
            pushStep(getStepStacker());
        }
    };


    /**
     * Chooses what the sticker list shows after a tab tap. With last edits present, tab 0 shows
     * the last-edit list; a null group is the favorites tab; any real group shows the grouped
     * list. Data is only swapped when entering or leaving favorites or last edits, so tapping
     * between groups just scrolls.
     */
    private final MenuAdapter5.MenuSelectListener<StickerGroup> groupSelectListener = (position, group, change) -> {
        onGroupChanged(position, group, false, change);

        if (hasLastEdit && position == 0) {
            if (!showingLastEdit) {
                showingLastEdit = true;
                showingFavorites = false;
                this.stickerAdapter.setLastEditData(lastEditList);
            }
            return true;
        }

        if (group == null && !showingFavorites) {
            showingFavorites = true;
            showingLastEdit = false;
            this.stickerAdapter.setFavoriteData(favoriteList);
        } else if (group != null && (showingFavorites || showingLastEdit)) {
            showingFavorites = false;
            showingLastEdit = false;
            this.stickerAdapter.setData(groupList);
        }
        return true;
    };

    public StickerAdapter stickerAdapter;

    private final StickerAdapter.Listener stickerSelectListener = new StickerAdapter.Listener() {
        @Override
        public void onSelect(StickerBean stickerBean) {
            // A null bean opens the download manager for the current body part with request code
            // 10096.
            if (stickerBean == null) {
                DownloadManageActivity.start(activity, stickerType, 10096);
                return;
            }
            onStickerClick(stickerBean);
        }

        @Override
        public void onEditClick(StickerBean stickerBean) {
            // Same steps as the sticker view's edit callback, without its analytics event.
            if (!isShowing()) return;

            if (!isEditMode()) {
                menuAdapter.callSelectPosition(0);
            }
            backupInfo = getOrCreateEditInfo().instanceCopy();
            switchPanelMode(EditMode.EDIT);
            stickerHolder.setEditMode(true);
            syncSeekBarsToSticker();
        }

        @Override
        public void onCollectClick(int position, StickerBean stickerBean) {
            onFavoriteToggle(position, stickerBean);
        }
    };

    public EditStickerPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.FACE);
    }

    /**
     * Borrows the activity's title view and top buttons, which bindTopButtons reroutes while in
     * edit mode.
     */
    @Override
    protected void initView() {
        panelTitleTv = activity.tvPanelName;
        cancelIv = activity.opCancelIv;
        doneIv = activity.opDoneIv;

        initPanelViews();
        bindTopButtons();

        if (activity.fromModel) {
            EventReporter.report("model_figure", "3.0.0");
        }
    }

    /**
     * A pro status change refreshes every sticker cell and the feature's pro flag.
     */
    @Override
    public void onProChanged() {
        super.onProChanged();
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
            updateSaveAvailable();
        }
    }

    /**
     * Handles redo for a null step or this panel's edit type 26. While showing, it advances the
     * panel's own stacker and restores that round; in sticker or edit mode it then rebuilds the
     * view from the first item info and reloads its mask, and in menu mode it reloads the image
     * file. While hidden, the step is treated as a global RoundStep whose round is put back into
     * the pool.
     */
    @Override
    public void onRedo(EditStep step) {
        if (step == null || step.editType == 26) {
            if (isShowing()) {
                FuncStep<RoundStickerInfo> top = getStepStacker().next();
                restoreFromStep(top);
                refreshUndoRedo();
                if (!isMenuPanel()) {
                    syncSelectedSticker();
                    updateNoneSelection();
                    updateSeekBarVisibility();
                    syncSeekBarsToSticker();
                    syncSelectedSticker();
                    refreshStickerMask();
                } else {
                    applyInfoFile();
                }
                updateSaveAvailable();
            } else {
                RoundStep roundStep = (RoundStep) step;
                restoreRoundStep(roundStep);
                updateSaveAvailable();
            }
        }

    }

    /**
     * After the base applies params, the sticker named under the body part's key is scrolled to
     * the middle and selected. The two nested posts defer this by two UI message turns, and the
     * null checks stop it if the panel was not set up.
     */
    @Override
    public void applyPanelParams(Map<String, Object> seekbarInfo) {
        super.applyPanelParams(seekbarInfo);
        StickerRepository.setCurrentType(stickerType);
        mRvFigureMenu.post(() -> {
            if (groupList == null || stickerAdapter == null || stickerHolder == null) return;
            String nameKey = null;
            // Each body part reads its own key; an absent or non-string value stops the selection.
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
            if (nameKey == null) return;
            Object value = seekbarInfo.get(nameKey);
            if (!(value instanceof String)) return;
            String finalStickerName = (String) value;
            mRvFigureMenu.post(() -> {
                if (stickerAdapter != null) {
                    menusRv.smoothScrollToMiddle(stickerAdapter.findPosition(finalStickerName));
                    stickerAdapter.selectByName(finalStickerName);
                }
            });
        });
    }

    @Override
    public void onRestoreStep(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addStickerRound(step.round.instanceCopy());
        }
        updateSaveAvailable();
    }

    @Override
    protected boolean needEditRound() {
        return true;
    }

    /**
     * Reports save analytics from getAllStickers, which spans every sticker round in the pool plus
     * this panel's history. Each per-part event fires only when that part's list is non-empty, and
     * feature 19 is marked used when any sticker exists.
     */
    @Override
    public void onSaved() {
        super.onSaved();
        final List<StickerBean> stickers = getAllStickers();
        final List<StickerBean> absStickers = getAbsStickersAll();
        final List<StickerBean> clavicleStickers = getClavicleStickersAll();
        final List<StickerBean> cleavageStickers = getCleavageStickersAll();
        final List<StickerBean> pectoralsStickers = getPectoralsStickersAll();

        if (!stickers.isEmpty()) {
            EventReporter.report("savewith_figure", "3.0.0");
            markFeatureUsed(19);
        }
        if (!absStickers.isEmpty()) {
            EditAnalytics.absSave();
        }
        if (!clavicleStickers.isEmpty()) {
            EditAnalytics.clavicleSave();
        }
        if (!cleavageStickers.isEmpty()) {
            EditAnalytics.cleavageSave();
        }
        if (!pectoralsStickers.isEmpty()) {
            EditAnalytics.pectoralsSave();
        }

        boolean hasFavor = false;
        boolean withLastEdit = false;
        // Favorite and last-edit flags are gathered across all stickers so each summary event
        // fires at most once per save.
        for (StickerBean stickerBean : stickers) {
            if (stickerBean.collected) {
                EventReporter.report(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "favor_save", "3.4.0");
                hasFavor = true;
            }
            if (stickerBean.lastEdit) {
                withLastEdit = true;
            }
            EventReporter.logSaveEvent(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "save", "3.0.0");
        }
        if (hasFavor) {
            EventReporter.report("figure_" + "favor_save", "3.4.0");
        }
        if (withLastEdit) {
            EventReporter.report("figure_" + "lastedit_save", "3.4.0");
        }
    }

    /**
     * Collects beans from every sticker round. Rounds other than the current one contribute their
     * stored bean list plus each item's bean; the current round contributes this panel's history
     * up to the pointer plus its live items. Rounds with null info or a null item list are
     * skipped. A sticker can appear more than once; callers here only test emptiness or report per
     * entry.
     */
    private List<StickerBean> getAllStickers() {
        List<StickerBean> stickerBeanList = new ArrayList<>();
        List<EditRound<RoundStickerInfo>> list = RoundPool.getInstance().getStickerEditRoundList();
        for (EditRound<RoundStickerInfo> editRound : list) {
            RoundStickerInfo roundStickerInfo = editRound.editInfo;
            if (roundStickerInfo == null
                    || roundStickerInfo.stickerItemInfos == null
                    || editRound.id == getEditRoundId())
                continue;
            stickerBeanList.addAll(editRound.editInfo.stickerBeanList);
            for (RoundStickerInfo.StickerItemInfo stickerItemInfo : editRound.editInfo.stickerItemInfos) {
                stickerBeanList.add(stickerItemInfo.stickerBean);
            }
        }
        EditRound<RoundStickerInfo> currentRound = getEditRound(false);
        if (currentRound != null && currentRound.editInfo != null) {
            stickerBeanList.addAll(getHistoryStickers());
            for (RoundStickerInfo.StickerItemInfo stickerItemInfo : currentRound.editInfo.stickerItemInfos) {
                stickerBeanList.add(stickerItemInfo.stickerBean);
            }
        }
        return stickerBeanList;
    }

    /**
     * Walks steps 1 through the stacker's current pointer; step 0 is never read, so pointer 0
     * gives an empty list. Example: pointer 3 reads the bean lists of steps 1, 2 and 3, skipping
     * steps with no round or info.
     */
    private List<StickerBean> getHistoryStickers() {
        int current = projectorLayoutManager.currentPointer();
        List<StickerBean> historyStickers = new ArrayList<>();
        if (current == 0) {
            return historyStickers;
        }
        List<FuncStep<RoundStickerInfo>> list = projectorLayoutManager.getStepList();
        for (int i = 1; i <= current; i++) {
            FuncStep<RoundStickerInfo> step = list.get(i);
            if (step != null && step.round != null && step.round.editInfo != null) {
                historyStickers.addAll(step.round.editInfo.stickerBeanList);
            }
        }
        return historyStickers;
    }

    private List<StickerBean> getHistoryStickersCopy() {
        return new ArrayList<>(getHistoryStickers());
    }

    /**
     * Filters history beans by their type string, which must be non-null since equals is called on
     * it.
     */
    private List<StickerBean> getAbsStickers() {
        List<StickerBean> absStickers = new ArrayList<>();
        for (StickerBean stickerBean : getHistoryStickersCopy()) {
            if (stickerBean.type.equals("abs"))
                absStickers.add(stickerBean);
        }
        return absStickers;
    }

    /**
     * The All variants filter getAllStickers instead, so they include other rounds and the live
     * items.
     */
    private List<StickerBean> getAbsStickersAll() {
        List<StickerBean> absStickers = new ArrayList<>();
        for (StickerBean stickerBean : getAllStickers()) {
            if (stickerBean.type.equals("abs"))
                absStickers.add(stickerBean);
        }
        return absStickers;
    }

    private List<StickerBean> getCleavageStickers() {
        List<StickerBean> cleavageStickers = new ArrayList<>();
        for (StickerBean stickerBean : getHistoryStickersCopy()) {
            if (stickerBean.type.equals("cleavage"))
                cleavageStickers.add(stickerBean);
        }
        return cleavageStickers;
    }

    private List<StickerBean> getCleavageStickersAll() {
        List<StickerBean> cleavageStickers = new ArrayList<>();
        for (StickerBean stickerBean : getAllStickers()) {
            if (stickerBean.type.equals("cleavage"))
                cleavageStickers.add(stickerBean);
        }
        return cleavageStickers;
    }

    private List<StickerBean> getClavicleStickers() {
        List<StickerBean> clavicleStickers = new ArrayList<>();
        for (StickerBean stickerBean : getHistoryStickersCopy()) {
            if (stickerBean.type.equals("clavicle"))
                clavicleStickers.add(stickerBean);
        }
        return clavicleStickers;
    }

    private List<StickerBean> getClavicleStickersAll() {
        List<StickerBean> clavicleStickers = new ArrayList<>();
        for (StickerBean stickerBean : getAllStickers()) {
            if (stickerBean.type.equals("clavicle"))
                clavicleStickers.add(stickerBean);
        }
        return clavicleStickers;
    }

    private List<StickerBean> getPectoralsStickers() {
        List<StickerBean> pectoralsStickers = new ArrayList<>();
        for (StickerBean stickerBean : getHistoryStickersCopy()) {
            if (stickerBean.type.equals("pectorals"))
                pectoralsStickers.add(stickerBean);
        }
        return pectoralsStickers;
    }

    private List<StickerBean> getPectoralsStickersAll() {
        List<StickerBean> pectoralsStickers = new ArrayList<>();
        for (StickerBean stickerBean : getAllStickers()) {
            if (stickerBean.type.equals("pectorals"))
                pectoralsStickers.add(stickerBean);
        }
        return pectoralsStickers;
    }

    /**
     * Creates the overlay once per show: onHide removes it and nulls the field, so the next onShow
     * builds a new one sized to the editor's view height and wired to both listeners.
     */
    private void ensureStickerHolder() {
        if (stickerHolder == null) {
            int editPanelHeight = editor.getViewHeight();
            stickerHolder = new StickerHolderView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    editPanelHeight);
            stickerHolder.setVisibility(View.VISIBLE);
            stickerHolder.setTransformHelper(activity.getTransformHelper());
            stickerHolder.setOnStickerListener(stickerViewListener);
            stickerHolder.setOnDrawControlListener(maskControlListener);
            getContainer().addView(stickerHolder, params);
        }
    }

    /**
     * Sets up the horizontal edit menu row; populateMenus then fills it and installs the real
     * listener.
     */
    private void initMenuAdapter() {
        menuAdapter = new MenuAdapter();
        menuAdapter.setAutoSelect(true);
        menuAdapter.setSelectListener(menuClickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvEditMenus.setLayoutManager(layoutManager);
        mRvEditMenus.setAdapter(menuAdapter);

        populateMenus();
    }

    // 编辑模式下的功能菜单：调整、旋转、橡皮/画笔、水平翻转、垂直翻转
    private void populateMenus() {
        // Ids drive behaviour elsewhere: 2263 shows the reshape bars, 2264 the rotate bars, 2265
        // is the eraser/paint tool whose state 0 means eraser, and 2266 and 2267 flip the sticker
        // without becoming selected.
        List<MenuBean> menus = new ArrayList<>(3);
        menus.add(new MenuBean(2263, getString(R.string.menu_sticker_adjust),
                R.drawable.selector_transform_menu, "reshape"));
        menus.add(new MenuBean(2264, getString(R.string.menu_sticker_rotate),
                R.drawable.selector_rotate_menu, "rotate"));
        menus.add(new AttachableMenu(2265, getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu,
                getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu2,
                getString(R.string.menu_sticker_paint),
                R.drawable.selector_paint_menu, false, "eraser"));
        menus.add(new NotClickableMenu(2266, getString(R.string.menu_sticker_horizontal),
                R.drawable.selector_horizontal_menu, "horizontal"));
        menus.add(new NotClickableMenu(2267, getString(R.string.menu_sticker_vertical),
                R.drawable.selector_vertical_menu, "vertical"));
        menuAdapter.setData(menus);
        // Entry 0 is the default; onShow selects it again through callSelectPosition with
        // reporting switched off.
        menuAdapter.setSelectedItem(menus.get(0));
        menuAdapter.setSelectListener(onMenuSelected);
    }

    /**
     * Stores each item's blend and brightness under the body part's enum name, in the order
     * applyLastEdit reads them back: index 0 blend, index 1 brightness. With no items nothing is
     * written.
     */
    private void saveLastEdits() {
        final RoundStickerInfo editInfo = getOrCreateEditInfo();
        if (editInfo == null || editInfo.stickerItemInfos.isEmpty()) return;

        for (RoundStickerInfo.StickerItemInfo itemInfo : editInfo.stickerItemInfos) {
            final LastEditBean bean = new LastEditBean();
            bean.setName(itemInfo.stickerBean.imageName);
            bean.setParams(new float[]{itemInfo.blend, itemInfo.brighten});
            LastEditStore.save(stickerType.name(), bean);
        }
    }

    /**
     * Builds the body-part banner row; banner data is copied into a new list, so the adapter does
     * not hold bannerList itself.
     */
    private void initFigureMenu() {
        figureAdapter = new BannerAdapter();
        figureLayoutManager = new LinearLayoutManager(activity);
        figureLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvFigureMenu.setLayoutManager(figureLayoutManager);
        mRvFigureMenu.setAdapter(figureAdapter);
        //横向放2.8个menu
        figureAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 2.8f));
        figureAdapter.setSelectListener(onBannerSelected);

        bannerList = createBanners();
        final List<StickerBanner> data = new ArrayList<>(bannerList);
        figureAdapter.setData(data);

        applyPanelIntent();
    }

    /**
     * Selects the banner given by the feature intent's stickerBannerType, once. A missing intent,
     * map, banner list, adapter or holder returns without marking the intent consumed, so the
     * later call from onShow can still apply it; a missing, non-Integer or negative value is
     * ignored.
     */
    private void applyPanelIntent() {
        if (panelIntentConsumed) return;

        FeatureIntent featureIntent = activity.editIntent.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null || bannerList == null || figureAdapter == null || stickerHolder == null) {
            return;
        }

        int stickerBannerType = -1;
        Object o = featureIntent.panelMap.get("stickerBannerType");
        if (o instanceof Integer) {
            stickerBannerType = (int) o;
        }
        if (stickerBannerType < 0) return;

        panelIntentConsumed = true;
        int finalStickerBannerType = stickerBannerType;
        // Deferred to a later UI turn; the adapter is checked again since it may be gone by then.
        mRvFigureMenu.post(() -> {
            if (figureAdapter != null) {
                figureAdapter.callSelectType(finalStickerBannerType, true);
            }
        });
    }

    /**
     * Builds the four body-part banners. Their stickerType ids 2260, 2262, 2261 and 2268 are the
     * values toStickerType, getStickerTypeId, updateTitle and getPanelType test, so all of them
     * must change together.
     */
    private List<StickerBanner> createBanners() {
        List<StickerBanner> bannerList = new ArrayList<>();
        StickerBanner absBanner = new StickerBanner();
        absBanner.stickerType = 2260;
        absBanner.iconName = "local_sticker_abs.webp";
        absBanner.innerName = "abs";
        absBanner.text = "Abs";
        absBanner.textCN = "马甲线";
        absBanner.textHK = "馬甲線";
        absBanner.textDE = "Abs";
        absBanner.textES = "Abdominales";
        absBanner.textPT = "Abdômen";
        absBanner.textFR = "Abdos";
        absBanner.textRU = "Пресс";
        absBanner.textKO = "복근";
        absBanner.textIT = "Addominali";
        absBanner.textJP = "腹筋";
        bannerList.add(absBanner);

        StickerBanner cleavageBanner = new StickerBanner();
        cleavageBanner.stickerType = 2262;
        cleavageBanner.iconName = "local_sticker_cleavage.webp";
        cleavageBanner.innerName = "cleavage";
        cleavageBanner.text = "Cleavage";
        cleavageBanner.textCN = "乳沟";
        cleavageBanner.textHK = "乳溝";
        cleavageBanner.textDE = "Dekollete";
        cleavageBanner.textES = "Escote";
        cleavageBanner.textPT = "Decote";
        cleavageBanner.textFR = "Clivage";
        cleavageBanner.textRU = "ложбинка";
        cleavageBanner.textKO = "가슴골";
        cleavageBanner.textIT = "Scollatura";
        cleavageBanner.textJP = "胸の谷間";
        bannerList.add(cleavageBanner);

        StickerBanner clavicleBanner = new StickerBanner();
        clavicleBanner.stickerType = 2261;
        clavicleBanner.iconName = "local_sticker_clavicle.webp";
        clavicleBanner.innerName = "clavicle";
        clavicleBanner.text = "Clavicle";

        clavicleBanner.textCN = "锁骨";
        clavicleBanner.textHK = "鎖骨";
        clavicleBanner.textDE = "Schlüsselbein";
        clavicleBanner.textES = "Clavícula";
        clavicleBanner.textPT = "Clavícula";
        clavicleBanner.textFR = "Clavícula";
        clavicleBanner.textRU = "Ключица";
        clavicleBanner.textKO = "쇄골";
        clavicleBanner.textIT = "Clavicola";
        clavicleBanner.textJP = "鎖骨";
        bannerList.add(clavicleBanner);

        StickerBanner pectoralsBanner = new StickerBanner();
        pectoralsBanner.stickerType = 2268;
        pectoralsBanner.iconName = "local_sticker_pectorals.webp";
        pectoralsBanner.innerName = "pectorals";
        pectoralsBanner.text = "Pectorals";
        pectoralsBanner.textCN = "胸肌";
        pectoralsBanner.textHK = "胸肌";
        pectoralsBanner.textDE = "Pectorals";
        pectoralsBanner.textES = "Pectorales";
        pectoralsBanner.textPT = "Peitorais";
        pectoralsBanner.textFR = "Pectoraux";
        pectoralsBanner.textRU = "Грудные";
        pectoralsBanner.textKO = "흉근";
        pectoralsBanner.textIT = "Pettorali";
        pectoralsBanner.textJP = "胸筋";
        bannerList.add(pectoralsBanner);
        return bannerList;
    }

    /**
     * Maps the externally set stickerBannerType 58, 59, 60 or 61 to banner ids 2260, 2262, 2261 or
     * 2268; any other value gives -1, which makes scrollToBanner do nothing and getPanelType
     * return null.
     */
    private int getStickerTypeId() {
        int stickerTypeId;
        if (stickerBannerType == 58) {
            stickerTypeId = 2260;
        } else if (stickerBannerType == 59) {
            stickerTypeId = 2262;
        } else if (stickerBannerType == 60) {
            stickerTypeId = 2261;
        } else if (stickerBannerType == 61) {
            stickerTypeId = 2268;
        } else {
            stickerTypeId = -1;
        }
        return stickerTypeId;
    }

    /**
     * Unknown banner ids fall back to ABS.
     */
    private StickerRepository.BodyPart toStickerType(StickerBanner bodyStickerBanner) {
        StickerRepository.BodyPart bodyPart;
        switch (bodyStickerBanner.stickerType) {
            case 2260:
                bodyPart = StickerRepository.BodyPart.ABS;
                break;
            case 2262:
                bodyPart = StickerRepository.BodyPart.CLEAVAGE;
                break;
            case 2261:
                bodyPart = StickerRepository.BodyPart.CLAVICLE;
                break;
            case 2268:
                bodyPart = StickerRepository.BodyPart.PECTORALS;
                break;
            default:
                bodyPart = StickerRepository.BodyPart.ABS;
        }
        return bodyPart;
    }

    /**
     * Wires the group tab strip and the sticker list; change animations are turned off on both
     * lists.
     */
    private void initAdapterViews() {
        tabAdapter = new GroupTabAdapter<StickerGroup>() {
            @Override
            protected String getTabName(StickerGroup data) {
                return data.getDisplayNameByLanguage();
            }
        };
        tabAdapter.setItemPadding(ScreenUtils.dpToPx(2));
        if (tabRv.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        tabAdapter.setSelectListener(groupSelectListener);
        stickerAdapter = new StickerAdapter(true);
        stickerAdapter.setListener(stickerSelectListener);

        // When scrolling stops in the grouped view, the tab follows the middle visible sticker.
        // Example: first visible 4 and last visible 11 give position 7, and the group holding
        // sticker 7 gets its tab selected. In favorites or last-edit view the tab is left alone.
        menusRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if ((layoutManager instanceof LinearLayoutManager) && !showingFavorites && !showingLastEdit) {
                    LinearLayoutManager gridLayoutManager = (LinearLayoutManager) layoutManager;
                    int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
                    final int position = (gridLayoutManager.findFirstVisibleItemPosition() + lastVisibleItemPosition) / 2;
                    StickerGroup group = stickerAdapter.getGroupAt(position);
                    if (group != null) {
                        scrollToGroup(group);
                    }
                }
            }
        });

        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusLayoutManager = new SmartLinearLayoutManager(activity);
        menusLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menusRv.setLayoutManager(menusLayoutManager);
        menusRv.setAdapter(stickerAdapter);

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabRv.setAdapter(tabAdapter);
    }

    private void initAdapters() {
        initFigureMenu();
        initAdapterViews();
        initMenuAdapter();
    }

    private void initPanelViews() {
        panelViews = Arrays.asList(mLlMenu, mClSticker, mLlEdit);
        initAdapters();
        initSeekBars();
    }

    /**
     * In edit mode the activity's cancel and done buttons end the sticker edit instead of closing
     * the panel.
     */
    private void bindTopButtons() {
        cancelIv.setOnClickListener(v -> {
            if (panelMode == EditMode.EDIT) {
                onEditCancel();
            } else {
                activity.clickOpCancel();
            }
        });
        doneIv.setOnClickListener(v -> {
            if (panelMode == EditMode.EDIT) {
                onEditDone();
            } else {
                activity.clickOpDone();
            }
        });
    }


    /**
     * Removes every sticker view but keeps the round info; callers that need an empty round also
     * call resetEditInfo.
     */
    private void refreshHolder() {
        if (stickerHolder != null) {
            stickerHolder.removeAllStickers();
        }
        refreshUndoRedo();
    }

    private StepStacker<FuncStep<RoundStickerInfo>> getStepStacker() {
        return projectorLayoutManager;
    }

    /**
     * Mirrors the stacker's prev and next availability onto the activity's undo and redo buttons.
     */
    final void refreshUndoRedo() {
        StepStacker<FuncStep<RoundStickerInfo>> stepStacker = getStepStacker();
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Replaces the round's info with a fresh RoundStickerInfo of the same round id, dropping all
     * of its items.
     */
    final void resetEditInfo() {
        EditRound<RoundStickerInfo> editRound = getEditRound(true);
        editRound.editInfo = createEditInfoCopy().instanceCopy();
    }

    /**
     * Pro users never count as using pro stickers; otherwise any bean across all rounds with pro
     * equal to 1 does.
     */
    private boolean hasProStickers() {
        if (VipManager.getInstance().isPro()) return false;

        for (StickerBean stickerBean : getAllStickers()) {
            if (stickerBean == null || stickerBean.pro != 1) continue;
            return true;
        }
        return false;
    }

    private void selectTabPosition(int targetPosition) {
        selectTabPosition(targetPosition, true);
    }

    /**
     * Highlights the tab and scrolls it toward the screen middle. Example: on a 1080 px screen
     * where 55 dp is 165 px and the tab is 100 px wide, the offset is 540 − 165 − 50 = 325 px. The
     * smooth argument is accepted but not used here.
     */
    private void selectTabPosition(int targetPosition, boolean smooth) {
        tabAdapter.changeSelectPosition(targetPosition);
        View targetView = tabLayoutManager.findViewByPosition(targetPosition);
        // -1 means the group was not found; with no view to measure, the tab strip resets to its
        // start.
        if (targetView == null && targetPosition == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            int offset = (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(55) - (targetView == null ? 0 : targetView.getWidth() / 2f));
            tabLayoutManager.scrollToPositionWithOffset(targetPosition, offset);
        }
    }

    /**
     * A null group is a special tab: position 0 with last edits present reports the last-edit
     * event, any other null-group tab the favorites event. A real group marks its new pack read
     * only on user clicks, highlights its tab and scrolls the sticker list so the group's first
     * sticker sits at the left edge.
     */
    private void onGroupChanged(int position, StickerGroup stickerGroup, boolean scroll, boolean isClick) {
        if (stickerGroup == null) {
            selectTabPosition(position, scroll);
            if (hasLastEdit && position == 0) {
                EventReporter.report("figure_" + "lastedit", "3.4.0");
            } else {
                EventReporter.report("figure_" + "favor", "3.4.0");
            }
            return;
        }

        if (stickerGroup.newPack && isClick) {
            NewPackHelper.markRead(stickerGroup.type, stickerGroup.name);
        }
        scrollToGroup(stickerGroup, scroll);
        stickerAdapter.currentGroup = stickerGroup;
        menusLayoutManager.scrollToPositionWithOffset(getGroupPosition(stickerGroup), 0);
        updateSeekBarVisibility();
    }

    /**
     * Position of the group's first sticker in the adapter, counting one header slot if present.
     * Example: header, groups of 6 and 8, target the third group gives 1 + 6 + 8 = 15. A name not
     * found gives the position past the last sticker.
     */
    public int getGroupPosition(StickerGroup group) {
        int position = stickerAdapter.hasHeader() ? 1 : 0;
        for (StickerGroup stickerGroup : groupList) {
            if (stickerGroup.name.equals(group.name)) return position;
            position += stickerGroup.getStickers().size();
        }
        return position;
    }

    private void scrollToGroup(StickerGroup group) {
        scrollToGroup(group, true);
    }

    // 滚动以选中对应 Group
    private void scrollToGroup(StickerGroup group, boolean smooth) {
        // Tab index is the group index shifted by the extra tabs before the groups; a missing
        // group passes -1.
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).name.equals(group.name)) {
                selectTabPosition(i + tabAdapter.getExtraTabCount(), smooth);
                return;
            }
        }
        selectTabPosition(-1, smooth);
    }

    /**
     * Drops the sticker filter's cache for this panel's round; done on both show and hide.
     */
    private void discardRoundCache() {
        editor.getStickerFilter().clearRoundCache(getEditRoundId());
    }

    /**
     * Loads groups, favorites and last edits for the body part on a background thread, then after
     * 100 ms on the UI thread feeds the adapters and resets both lists to their start. stickerType
     * and the lists are written on the background thread before the UI task reads them. Separate
     * copies go to the sticker and tab adapters, and the destroyed checks on both threads stop
     * work after teardown.
     */
    private void loadStickerData(final StickerRepository.BodyPart stickerType) {
        ThreadUtils.runOnBackground(() -> {
            showingFavorites = false;
            showingLastEdit = false;

            this.stickerType = stickerType;
            groupList = StickerRepository.getGroups(stickerType);
            favoriteList = StickerRepository.getFavorites();
            lastEditList = StickerRepository.getLastEdits();
            hasLastEdit = !lastEditList.isEmpty();

            final List<StickerGroup> data = new ArrayList<>(groupList);
            final List<StickerGroup> tabData = new ArrayList<>(groupList);

            if (isDestroyed()) return;
            ThreadUtils.runOnUiThreadDelayed(() -> {
                if (isDestroyed()) return;

                stickerAdapter.setData(data);
                tabAdapter.setData(tabData);
                tabAdapter.setShowLastEdit(hasLastEdit);

                noneIv.setSelected(true);
                tabAdapter.resetSelect();
                // Selects the first real group tab, after any favorites or last-edit tabs.
                selectTabPosition(tabAdapter.getExtraTabCount());
                tabRv.scrollToPosition(0);
                menusRv.scrollToPosition(0);

                switchPanelMode(EditMode.STICKER);

                // Finally preselects a sticker named in the panel params, if any.
                scrollToStickerType(this.stickerType);
            }, 100);
        });
    }

    /**
     * Preselects the sticker named for this body part. The feature intent's map is used on the
     * first call that finds it; later calls use panelMap from setPanelMap. Nothing happens without
     * a map, group list, adapter or holder.
     */
    private void scrollToStickerType(StickerRepository.BodyPart stickerType) {
        Map<String, Object> seekbarInfo;

        FeatureIntent featureIntent;
        if (!panelIntentApplied && (featureIntent = activity.editIntent.featureIntent) != null
                && featureIntent.panelMap != null) {
            panelIntentApplied = true;
            seekbarInfo = featureIntent.panelMap;
        } else {
            seekbarInfo = this.panelMap;
        }

        if (seekbarInfo == null) return;

        if (groupList == null || stickerAdapter == null || stickerHolder == null) return;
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
        if (nameKey == null) return;
        Object value = seekbarInfo.get(nameKey);
        if (!(value instanceof String)) return;
        String finalStickerName = (String) value;
        mRvFigureMenu.post(() -> {
            if (stickerAdapter != null) {
                menusRv.smoothScrollToMiddle(stickerAdapter.findPosition(finalStickerName));
                stickerAdapter.selectByName(finalStickerName);
            }
        });
    }

    /**
     * Selects the banner for the externally set type on a later UI turn and updates the title;
     * does nothing when the type maps to -1.
     */
    private void scrollToBanner() {
        int stickerTypeId = getStickerTypeId();
        if (stickerTypeId == -1) return;

        if (mRvFigureMenu == null || figureAdapter == null) return;
        mRvFigureMenu.post(() -> {
            if (isDestroyed()) return;
            figureAdapter.callSelectType(stickerTypeId, true);
        });
        updateTitle();
    }

    /**
     * Any id other than 2260, 2261 or 2262, including -1, falls through the nested checks to the
     * pectorals title. MENU mode leaves the title unchanged.
     */
    private void updateTitle() {
        int bannerId = getStickerTypeId();
        if (panelMode == EditMode.EDIT) {
            panelTitleTv.setText(bannerId == 2260 ? getString(R.string.sticker_edit_abs) :
                    (bannerId == 2261 ? getString(R.string.sticker_edit_clavicle) :
                            (bannerId == 2262 ? getString(R.string.sticker_edit_cleavage) :
                                    getString(R.string.sticker_edit_pectorals))));
        } else if (panelMode == EditMode.STICKER) {
            panelTitleTv.setText(bannerId == 2260 ? getString(R.string.menu_abs) :
                    (bannerId == 2261 ? getString(R.string.menu_clavicle) :
                            (bannerId == 2262 ? getString(R.string.menu_cleavage) : getString(R.string.menu_pectorals))));
        }
    }

    private void invalidateSelected() {
        if (stickerHolder == null) return;
        ViewGroup envView = stickerHolder.getSelectedSticker();
        if (envView == null) return;
        envView.invalidate();
    }

    //自定义编辑结束后执行
    private void commitEdit() {
        Set<String> stickerImageNameSet = new HashSet<>();
        for (StickerView stickerView : stickerHolder.getStickerViewList()) {
            if (projectorLayoutManager.getCurrent() != null && projectorLayoutManager.getCurrent().round != null && projectorLayoutManager.getCurrent().round.editInfo != null) {
                stickerImageNameSet.add(stickerView.stickerBean.imageName);
            }
        }
        keepSelectedStickers(stickerImageNameSet);
        syncStickerViewInfos();
        restoreMasks();
    }

    // 只保留手动编辑时选中的贴纸
    private void keepSelectedStickers(Set<String> stickerImageNameSet) {
        // Restores the info from backupInfo, then keeps copies of only those backed-up items whose
        // image name is still shown; with backupInfo null the item list ends empty.
        List<RoundStickerInfo.StickerItemInfo> manualItemInfoList = new ArrayList<>();
        if (backupInfo != null) {
            for (int i = 0; i < backupInfo.stickerItemInfos.size(); i++) {
                if (stickerImageNameSet.contains(backupInfo.stickerItemInfos.get(i).stickerBean.imageName))
                    manualItemInfoList.add(backupInfo.stickerItemInfos.get(i).instanceCopy());
            }
        }
        RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
        roundStickerInfo.updateRoundStickerInfo(backupInfo);
        roundStickerInfo.stickerItemInfos = manualItemInfoList;
    }

    /**
     * Used to block both top buttons while a mask extraction runs.
     */
    private void setButtonsEnabled(boolean state) {
        doneIv.setEnabled(state);
        cancelIv.setEnabled(state);
    }

    private void setStickerHolderVisible(boolean visible) {
        // Ignored after teardown or before the holder exists.
        if (stickerHolder == null || isDestroyed()) return;

        stickerHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //同步Selected StickerView的信息到Info中
    private void syncSelectedInfo() {
        // Only an existing first item is updated, so a sticker's item info must exist, as onAdd
        // creates it, before transforms are recorded.
        if (stickerHolder == null) return;
        RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
        StickerView selectedStickerView = stickerHolder.getSelectedSticker();
        if (roundStickerInfo == null || selectedStickerView == null
                || selectedStickerView.stickerImage == null || selectedMenu == null
                || roundStickerInfo.getFirstStickerItemInfo() == null) return;
        roundStickerInfo.updateStickerItemInfo(selectedStickerView.getStickerItemInfo());
    }

    /**
     * Only in menu mode, reloads the editor image from the info's file path.
     */
    private void applyInfoFile() {
        if (!isMenuPanel()) return;
        RoundStickerInfo editInfo = getOrCreateEditInfo();
        editor.loadImage(editInfo.filePath, null);
    }

    private void switchPanelMode(EditMode mode) {
        setPanelMode(mode, false);
    }

    /**
     * useAnim adds a transition on the panel and top bar; the top bar transition runs in every
     * case. The title is updated last so it reflects the new mode.
     */
    private void setPanelMode(EditMode mode, boolean useAnim) {
        if (useAnim) {
            TransitionManager.beginDelayedTransition(mClStickerPanel);
            TransitionManager.beginDelayedTransition(activity.topBar);
        }
        panelMode = mode;
        updateSeekBarVisibility();
        TransitionManager.beginDelayedTransition(activity.topBar);
        for (int i = 0; i < panelViews.size(); i++) {
            panelViews.get(i).setVisibility(mode.ordinal() == i ? View.VISIBLE : View.GONE);
        }
        updateTitle();
    }

    // 更新强度拖动条和编辑功能区的可见性
    private void updateSeekBarVisibility() {
        // The intensity bar shows only in sticker mode with a selected sticker; INVISIBLE keeps
        // its layout space.
        if (intensitySeekBar == null || selectedMenu == null) return;
        if (stickerHolder == null) return;

        intensitySeekBar.setVisibility(stickerHolder.getSelectedSticker() != null && isStickerPanel() ? View.VISIBLE : View.INVISIBLE);

        updateFeatureSeekBar();
    }

    private void updateFeatureSeekBar() {
        // State 0 of the eraser/paint entry shows the eraser icon; any other state shows the
        // brush.
        boolean eraseMode = selectedMenu != null && selectedMenu.id == 2265 &&
                ((AttachableMenu) selectedMenu).state == 0;
        mIvErase.setImageResource(eraseMode ? R.drawable.body_icon_eraser : R.drawable.body_icon_brush);
        mLlErase.setVisibility(selectedMenu != null && selectedMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE);
        mLlReshape.setVisibility(selectedMenu != null && selectedMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE);
        mLlRotate.setVisibility(selectedMenu != null && selectedMenu.id == 2264 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The intensity bar is created once and attached to the activity root. In its params -1 and -2
     * are match parent and wrap content, and 0 is the parent id, so it spans the width between the
     * margins and is vertically centered on the container above the panel.
     */
    private void initSeekBars() {
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            intensitySeekBar.setStyle(SeekBarStyle.DEFAULT);

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, -2);
            params.topToTop = activity.flAbovePanelContainer.getId();
            params.bottomToBottom = activity.flAbovePanelContainer.getId();
            params.endToEnd = activity.flAbovePanelContainer.getId();
            params.startToStart = 0;

            params.setMarginStart(ScreenUtils.dpToPx(89));
            params.setMarginEnd(ScreenUtils.dpToPx(50));
            activity.rootView.addView(intensitySeekBar, params);
            intensitySeekBar.setSeekBarListener(seekBarListener);
            intensitySeekBar.setProgress(100);
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }

        resetSeekBars();
        intensitySeekBar.setSeekBarListener(seekBarListener);
        mSbEditBlend.setSeekBarListener(seekBarListener);
        mSbBrighten.setSeekBarListener(seekBarListener);
        mSbBlur.setSeekBarListener(seekBarListener);
        mSbEraser.setSeekBarListener(seekBarListener);
        mSbRotateY.setSeekBarListener(seekBarListener);
        mSbRotateX.setSeekBarListener(seekBarListener);
        updateSeekBarVisibility();
    }

    /**
     * Defaults: full blend, zero brightness, rotation and size, blur 40 of 100.
     */
    private void resetSeekBars() {
        intensitySeekBar.setProgress(100);
        mSbEditBlend.setProgress(100);
        mSbBrighten.setProgress(0);
        mSbRotateY.setProgress(0);
        mSbRotateX.setProgress(0);
        mSbEraser.setProgress(0);
        mSbBlur.setProgress(40);
    }

    /**
     * Null step or null round deletes this panel's round from the pool and clears it. With no
     * current round the step's round is added as a copy; with the same id it is merged in place; a
     * round with another id is left unchanged.
     */
    private void restoreFromStep(FuncStep<RoundStickerInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteStickerRound(getEditRoundId());
            clearEditRound();
            return;
        }

        final EditRound<RoundStickerInfo> round = getEditRound(false);
        if (round == null) {
            addRoundToPool(step.round);
        } else if (round.id == step.round.id) {
            mergeRoundEdit(step.round);
        }
    }

    /**
     * The pool gets a copy; it becomes currentRound only while showing.
     */
    private void addRoundToPool(EditRound<RoundStickerInfo> round) {
        EditRound<RoundStickerInfo> copyRound = round.instanceCopy();
        RoundPool.getInstance().addStickerRound(copyRound);
        if (isShowing()) {
            currentRound = copyRound;
        }
    }

    /**
     * Writes the step's state into the pool's existing round object instead of replacing it. The
     * round id must be present in the pool. A step with no items clears the pool round's items;
     * the file path and bean list are copied across.
     */
    private void mergeRoundEdit(EditRound<RoundStickerInfo> round) {
        EditRound<RoundStickerInfo> roundInPool = RoundPool.getInstance().findStickerRound(round.id);
        RoundStickerInfo copyEditInfo = round.editInfo.instanceCopy();
        RoundStickerInfo.StickerItemInfo itemInfo = copyEditInfo.getFirstStickerItemInfo();
        if (itemInfo != null) {
            roundInPool.editInfo.updateStickerItemInfo(itemInfo);
        } else {
            roundInPool.editInfo.stickerItemInfos.clear();
        }
        roundInPool.editInfo.filePath = copyEditInfo.filePath;
        roundInPool.editInfo.stickerBeanList = copyEditInfo.copySickerBeanList();
    }

    /**
     * The none button is selected exactly when there is no first item with a bean; otherwise the
     * grouped list also scrolls to the sticker's group.
     */
    private void updateNoneSelection() {
        RoundStickerInfo.StickerItemInfo stickerItemInfo = getFirstItemInfo();
        boolean hasSticker = stickerItemInfo != null && stickerItemInfo.stickerBean != null;
        noneIv.setSelected(!hasSticker);
        if (hasSticker) {
            if (!showingFavorites && !showingLastEdit)
                scrollToGroupOf(stickerItemInfo.stickerBean);

            stickerAdapter.setSelected(stickerItemInfo.stickerBean);
        } else {
            stickerAdapter.setSelected(null);
        }
    }

    /**
     * Matches the bean's group name, marks a new pack read and scrolls its tab into view; stops at
     * the first match.
     */
    private void scrollToGroupOf(StickerBean stickerBean) {
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).name.equals(stickerBean.groupName)) {
                StickerGroup stickerGroup = groupList.get(i);
                if (stickerGroup != null) {
                    if (stickerGroup.newPack) {
                        NewPackHelper.markRead(stickerGroup.type, stickerGroup.name);
                    }
                    tabAdapter.notifyDataSetChanged();
                    scrollToGroup(stickerGroup);
                }
                break;
            }
        }
    }

    /**
     * Flags feature 19 as pro when any non-pro user has a pro sticker in any round.
     */
    private void updateSaveAvailable() {
        activity.updateFeaturePro(19, hasProStickers());
    }

    /**
     * Only the eraser/paint entry turns on mask drawing. For it, the view's eraser flag follows
     * state 0, and the holder's stored size and blur for the active tool are applied again.
     */
    private void applyMenuSettings() {
        final StickerView stickerView = stickerHolder.getSelectedSticker();
        if (stickerView == null) return;
        stickerView.setDrawMask(selectedMenu.id == 2265);

        if (selectedMenu.id == 2265) {
            stickerView.eraser = ((AttachableMenu) selectedMenu).state == 0;
            if (isEraserMode()) {
                stickerHolder.setEraserSize(true, stickerHolder.eraserSize);
                stickerHolder.setEraserBlur(false, stickerHolder.eraserBlur);
            } else {
                stickerHolder.setPaintSize(true, stickerHolder.paintSize);
                stickerHolder.setPaintBlur(false, stickerHolder.paintBlur);
            }
        }
    }

    /**
     * Called on the render thread from onDrawing; stores a texture for the selected view's canvas
     * under its image name, using its index in the holder. A missing selection does nothing.
     */
    private void saveStickerCache() {
        int selectedIndex = stickerHolder.getSelectedStickerIndex();
        StickerView selectedSticker = stickerHolder.getSelectedSticker();
        if (selectedIndex < 0 || selectedSticker == null) return;
        final int maskTexture = MaskTextureHelper.createTexture(selectedSticker.getCanvasBitmap(), selectedIndex);
        editor.getStickerFilter().maskCache.put(selectedSticker.stickerBean.imageName, maskTexture);
    }

    /**
     * Makes the holder match the first item info: no item clears the views; no selection or a
     * different bean clears and re-adds the bean without a step, then applies the item; the same
     * bean only gets the item applied.
     */
    private void syncSelectedSticker() {
        RoundStickerInfo.StickerItemInfo itemInfo = getFirstItemInfo();
        StickerView selectedView = stickerHolder.getSelectedSticker();
        if (itemInfo == null && selectedView == null) return;

        if (itemInfo == null) {
            clearAllStickers();
        } else if (selectedView == null || !Objects.equals(itemInfo.stickerBean, selectedView.stickerBean)) {
            clearAllStickers();
            stickerHolder.addSticker(itemInfo.stickerBean, false);
            selectedView = stickerHolder.getSelectedSticker();
            // Depends on addSticker leaving the new view selected, since it is read straight back.
            selectedView.applyItemInfo(itemInfo);
        } else {
            selectedView.applyItemInfo(itemInfo);
        }
    }

    private void clearAllStickers() {
        // Iterates a copy because removeSticker changes the holder's list.
        for (StickerView narrowArea : new ArrayList<>(stickerHolder.getStickerViewList())) {
            stickerHolder.removeSticker(narrowArea);
        }

        cacheStickerMasks(true, true);
    }

    private void clearStickerItemInfos() {
        getOrCreateEditInfo().stickerItemInfos.clear();
    }

    // 将选中贴纸的参数同步到各拖动条
    private void syncSeekBarsToSticker() {
        // Loads all bars from the first item and the holder's brush settings. Example: blend 0.75
        // gives progress 75. The size bar is the inverse of setEraser: a size halfway between
        // STICKER_MIN and STICKER_MAX gives 50.
        if (stickerHolder == null) return;
        RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
        StickerView selectedStickerView = stickerHolder.getSelectedSticker();
        if (roundStickerInfo == null || selectedStickerView == null
                || selectedStickerView.stickerImage == null || selectedMenu == null
                || roundStickerInfo.getFirstStickerItemInfo() == null) return;

        RoundStickerInfo.StickerItemInfo itemInfo = roundStickerInfo.getFirstStickerItemInfo();
        intensitySeekBar.setProgress((int) (itemInfo.blend * 100));
        mSbEditBlend.setProgress((int) (itemInfo.blend * 100));
        mSbBrighten.setProgress((int) (itemInfo.brighten * 100));
        float blur = isEraserMode() ? stickerHolder.eraserBlur : stickerHolder.paintBlur;
        mSbBlur.setProgress((int) (blur * 100));
        float value = isEraserMode() ? stickerHolder.eraserSize : stickerHolder.paintSize;
        float percentage = (value - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN);
        mSbEraser.setProgress((int) (percentage * 100));
        mSbRotateY.setProgress((int) (itemInfo.rotateY * 100));
        mSbRotateX.setProgress((int) (itemInfo.rotateX * 100));
    }

    final RoundStickerInfo createEditInfoCopy() {
        EditRound<RoundStickerInfo> round = getEditRound(true);
        return new RoundStickerInfo(round.id);
    }

    /**
     * Creates the info lazily and stores it in the round, so callers get a non-null result as long
     * as getEditRound(true) returns a round.
     */
    final RoundStickerInfo getOrCreateEditInfo() {
        EditRound<RoundStickerInfo> round = getEditRound(true);
        if (round.editInfo == null) {
            round.editInfo = new RoundStickerInfo(round.id);
        }
        return round.editInfo;
    }

    private void cacheStickerMasks(boolean isUp, boolean isFirstTime) {
        // While ClickThrottle is busy, intermediate updates are dropped. Finger-up calls always
        // go through, so the final state is still cached.
        if (ClickThrottle.isBusy() && !isUp) return;

        // On the cache thread, a non-first call is skipped when the cache already has one entry
        // per view. A texture is built per view, keyed by image name; failed textures (-1) are
        // left out, so the map is then smaller than the view list and the cache is not updated.
        // Example: 3 views with one failure give 2 entries and no update. Two views with the same
        // image name also collapse into one key.
        editor.getStickerFilter().runOnCacheThread(() -> {
            if (stickerHolder == null) return;
            if (!isFirstTime && editor.getStickerFilter().maskCache.size() == stickerHolder.getStickerViewList().size())
                return;

            Map<String, Integer> imageName2StickerMaskCache = new HashMap<>();

            for (int i = 0; i < stickerHolder.getStickerViewList().size(); i++) {
                StickerView stickerView = stickerHolder.getStickerViewList().get(i);
                int maskIndex = MaskTextureHelper.createTexture(stickerView.getCanvasBitmap(), i);
                if (maskIndex == -1) continue;
                imageName2StickerMaskCache.put(stickerView.stickerBean.imageName, maskIndex);
            }

            if (imageName2StickerMaskCache.size() == stickerHolder.getStickerViewList().size()) {
                editor.getStickerFilter().updateMaskCache(imageName2StickerMaskCache);
            }
        });
    }

    /**
     * Flips the selected view, records its settings, recaches masks and pushes a step; does
     * nothing with no selection or menu.
     */
    private void flipSticker(boolean vertical, boolean horizontal) {
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (selectedMenu == null || stickerView == null) return;

        if (vertical) {
            EventReporter.report(getStickerTypeName() + "_" + "edit" + "_" + "vertical", "3.1.0");
            stickerView.flipVertical();
        }

        if (horizontal) {
            EventReporter.report(getStickerTypeName() + "_" + "edit" + "_" + "horizontal", "3.1.0");
            stickerView.flipHorizontal();
        }
        syncSelectedInfo();
        cacheStickerMasks(true, false);
        pushStickerStep();
    }

    /**
     * Snapshots a copy of the pool's round into a type-26 step. A missing round gives a step with
     * a null round, which restoreFromStep treats as deleting the round.
     */
    private void pushStickerStep() {
        EditRound<RoundStickerInfo> editRound = RoundPool.getInstance().findStickerRound(getEditRoundId());
        if (editRound != null) {
            editRound = editRound.instanceCopy();
        }
        FuncStep<RoundStickerInfo> step = new FuncStep<>(26, editRound, EditStatus.selectedFace);

        StepStacker<FuncStep<RoundStickerInfo>> stepStacker = getStepStacker();
        if (stepStacker != null) {
            stepStacker.push(step);
            refreshUndoRedo();
        }
    }

    private boolean isStickerPanel() {
        return panelMode == EditMode.STICKER;
    }

    private boolean isEditMode() {
        return panelMode == EditMode.EDIT;
    }

    private boolean isMenuPanel() {
        return panelMode == EditMode.MENU;
    }

    /**
     * Name used in analytics events; any other value falls back to abs.
     */
    private String getStickerTypeName() {
        String type;
        switch (stickerType) {
            case ABS:
                type = "abs";
                break;
            case CLEAVAGE:
                type = "cleavage";
                break;
            case CLAVICLE:
                type = "clavicle";
                break;
            case PECTORALS:
                type = "pectorals";
                break;
            default:
                type = "abs";
        }
        return type;
    }

    /**
     * Taps during a download are ignored. A downloaded bean is placed at once; a failed one is
     * downloaded again, with state changes routed to onDownloadStateChanged on the UI thread.
     * Other states only set the current type.
     */
    private void onStickerClick(StickerBean stickerBean) {
        if (stickerBean != null && stickerBean.downloadState == DownloadState.ING) return;

        StickerRepository.setCurrentType(stickerType);

        if (stickerBean != null && stickerBean.downloadState == DownloadState.SUCCESS) {
            onStickerBeanSelected(stickerBean);
        } else if (stickerBean != null && stickerBean.downloadState == DownloadState.FAIL) {
            StickerRepository.download(stickerBean, (url, progress, total, downloadState) -> {
                ThreadUtils.runOnUiThread(() -> onDownloadStateChanged(downloadState, stickerBean));
            });
            int indexOf = stickerAdapter.data.indexOf(stickerBean);
            stickerAdapter.notifyItemChanged(indexOf);
        }
    }

    private void onStickerBeanSelected(StickerBean stickerBean) {
        // A null bean removes the sticker, pushing a step only when there was one to remove.
        if (stickerBean == null) {
            if (getFirstItemInfo() != null) {
                clearAllStickers();
                clearStickerItemInfos();
                pushStep(getStepStacker());
            }
            updateNoneSelection();
            updateSeekBarVisibility();
            updateIntensityBar();
            updateSaveAvailable();

            return;
        }

        if (stickerBean.downloadState != DownloadState.SUCCESS) return;
        if (editor == null || stickerHolder == null) return;
        dismissPopups();

        // With five views already present the add is refused with a toast showing the limit.
        if (stickerHolder.getStickerViewList().size() >= 5) {
            final String tip = String.format(getString(R.string.sticker_count_tip), 5);
            ToastUtils.show(tip);
            return;
        }

        menusRv.post(() -> {
            // Scrolls the tapped sticker to about the screen middle, 25 dp left of center.
            menusLayoutManager.scrollToPositionWithOffset(stickerAdapter.data.indexOf(stickerBean), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25));
        });

        if (!showingFavorites && !showingLastEdit) {
            scrollToGroupOf(stickerBean);
        }

        // Old items and views are dropped so the new sticker becomes the only one; onAdd then
        // records its item info.
        RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
        if (roundStickerInfo != null && !roundStickerInfo.getStickerItemInfos().isEmpty()) {
            roundStickerInfo.stickerItemInfos.clear();
        }

        clearAllStickers();
        stickerHolder.addSticker(stickerBean, true);

        updateSeekBarVisibility();
        updateIntensityBar();
        updateSaveAvailable();

        EventReporter.logStickerEvent(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.name, "3.0.0");

        if (showingFavorites) {
            EventReporter.report(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "favor_click", "3.4.0");
            EventReporter.report("figure_" + "favor_click", "3.4.0");
        }

        if (showingLastEdit) {
            EventReporter.report(stickerBean.type + "_" + "lastedit_click", "3.4.0");
        }
    }

    /**
     * Shows the intensity bar at the bean's intensityPro when a sticker is selected, otherwise
     * hides it.
     */
    private void updateIntensityBar() {
        final StickerView stickerView = stickerHolder.getSelectedSticker();
        if (stickerView != null && stickerView.stickerBean != null) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            intensitySeekBar.setProgress(stickerView.stickerBean.intensityPro);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Matches by image name; params index 0 is blend and 1 brightness, as saveLastEdits wrote
     * them. When several beans match, the last one wins.
     */
    private void applyLastEdit(StickerView stickerView) {
        if (!showingLastEdit) return;

        for (StickerBean bean : lastEditList) {
            if (bean.imageName.equals(stickerView.stickerBean.imageName)) {
                stickerView.blend = bean.lastEditBean.getParams()[0];
                stickerView.brighten = bean.lastEditBean.getParams()[1];
            }
        }
    }

    private void notifyItemChanged(StickerBean stickerBean) {
        int indexOf = stickerAdapter.data.indexOf(stickerBean);
        if (indexOf < 0) return;
        stickerAdapter.notifyItemChanged(indexOf);
    }

    private void onFavoriteToggle(int position, StickerBean stickerBean) {
        // Records a click with ClickThrottle, whose busy state the mask and caching paths check.
        ClickThrottle.record();

        if (stickerBean.collected) {
            FavoriteStore.remove(stickerType.name(), stickerBean.imageName);
            stickerBean.collected = false;
            favoriteList.remove(stickerBean);
            if (showingFavorites) {
                stickerAdapter.setFavoriteData(favoriteList);
            } else {
                stickerAdapter.notifyItemChanged(position);
            }
            EventReporter.report(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "unfavor", "3.4.0");
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            // At most ten favorites; new ones go to the front of the list and the store. In
            // favorites view the list is reloaded, otherwise only the tapped cell is refreshed.
            if (favoriteList.size() >= 10) {
                ToastUtils.show(getString(R.string.collect_up));
                return;
            }
            EventReporter.report(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "favor", "3.4.0");
            FavoriteStore.add(stickerType.name(), stickerBean.imageName);
            stickerBean.collected = true;
            favoriteList.add(0, stickerBean);
            if (showingFavorites) {
                stickerAdapter.setFavoriteData(favoriteList);
            } else {
                stickerAdapter.notifyItemChanged(position);
            }
            ToastUtils.show(getString(R.string.collect_to_favourite));
        }
    }

    public void onDownloadStateChanged(DownloadState downloadState, StickerBean stickerBean) {
        // Updates for beans no longer in the adapter, or while hidden, released or in menu mode,
        // are dropped. The state is set on the bean before the cell refresh so the cell shows it;
        // success places the sticker.
        if (stickerBean == null || downloadState == null) return;

        int indexOf = stickerAdapter.data.indexOf(stickerBean);
        if (indexOf < 0) return;
        if (!isShowing() || activity.isReleased()) return;
        if (isMenuPanel()) return;

        stickerBean.downloadState = downloadState;
        notifyItemChanged(stickerBean);
        if (stickerBean.downloadState == DownloadState.SUCCESS) {
            onStickerBeanSelected(stickerBean);
        } else if (stickerBean.downloadState == DownloadState.FAIL) {
            ToastUtils.showLong(getString(R.string.net_error));
        }
    }

    // 遮罩路径与当前贴纸不一致时先重新加载遮罩，再刷新遮罩缓存
    private void refreshStickerMask() {
        // With no item or selection, masks are fully recached. When the stored mask path differs
        // from the view's, the mask is loaded, applied to the filter and then fully recached;
        // otherwise a non-first recache suffices.
        RoundStickerInfo.StickerItemInfo itemInfo = getOrCreateEditInfo().getFirstStickerItemInfo();
        StickerView stickerView = stickerHolder.getSelectedSticker();

        if (itemInfo == null || stickerView == null) {
            cacheStickerMasks(true, true);
            return;
        } else if (!TextUtils.equals(itemInfo.maskFilePath, stickerView.maskPath)) {
            // Loading stays visible until the mask has loaded, even if the panel is hidden
            // meanwhile.
            showLoading(true);
            StickerMaskUtil.loadMask(itemInfo.maskFilePath, (maskFilePath, maskBitmap) -> {
                ThreadUtils.runOnUiThread(() -> {
                    showLoading(false);
                    if (!isShowing()) return;

                    stickerView.maskPath = itemInfo.maskFilePath;
                    editor.getStickerFilter().applyMask(itemInfo, maskBitmap, () -> {
                        ThreadUtils.runOnUiThread(() -> {
                            cacheStickerMasks(true, true);
                        });
                    });
                });
            });
        } else {
            cacheStickerMasks(true, false);
        }
    }

    /**
     * Same snapshot as pushStickerStep, but onto the stacker passed in; nothing is pushed when it
     * is null.
     */
    private void pushStep(StepStacker<FuncStep<RoundStickerInfo>> stepStacker) {
        EditRound<RoundStickerInfo> editRound = RoundPool.getInstance().findStickerRound(getEditRoundId());
        if (editRound != null) {
            editRound = editRound.instanceCopy();
        }
        FuncStep<RoundStickerInfo> step = new FuncStep<>(26, editRound, EditStatus.selectedFace);

        if (stepStacker != null) {
            stepStacker.push(step);
            refreshUndoRedo();
        }
    }

    /**
     * Returns to sticker mode with bars and undo state refreshed, used when no sticker remains.
     */
    private void resetAfterEmpty() {
        updateSeekBarVisibility();
        syncSeekBarsToSticker();
        refreshUndoRedo();
        switchPanelMode(EditMode.STICKER);
    }

    // 删除后若仍有贴纸则重新选中，返回是否还有贴纸
    private boolean reselectSticker() {
        // Returns false after resetting when the holder is empty; otherwise selects the last
        // sticker.
        if (stickerHolder.getStickerViewList().isEmpty()) {
            resetAfterEmpty();
            return false;
        }
        stickerHolder.selectLastSticker();
        return true;
    }

    /**
     * Bar progress 0 to 100 maps to 0 to 1; progress 75 gives 0.75.
     */
    private void setBlend(StickerView stickerView, int progress) {
        float ratio = progress / 100f;
        stickerView.blend = ratio;
    }

    private void setBrighten(StickerView stickerView, int progress) {
        float ratio = progress / 100f;
        stickerView.brighten = ratio;
    }

    /**
     * Blur goes to the eraser or paint brush depending on the active tool; progress 40 gives 0.4.
     */
    private void setBlur(StickerView stickerView, int progress) {
        final boolean eraser = isEraserMode();
        if (eraser) {
            stickerHolder.setEraserBlur(true, progress / 100f);
        } else {
            stickerHolder.setPaintBlur(true, progress / 100f);
        }
    }

    /**
     * Maps progress linearly between STICKER_MIN and STICKER_MAX: progress 0 gives MIN, 100 gives
     * MAX, 50 the midpoint. It applies to the eraser or the paint brush depending on the active
     * tool.
     */
    private void setEraser(StickerView stickerView, int progress) {
        float value = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100f;
        final boolean eraser = isEraserMode();
        if (eraser) {
            stickerHolder.setEraserSize(false, value);
        } else {
            stickerHolder.setPaintSize(false, value);
        }
    }

    /**
     * rotatingY stays true until clearRotationFlags runs at the end of the drag.
     */
    private void applyRotateY(StickerView stickerView, int progress) {
        stickerView.rotatingY = true;
        stickerView.setRotateY(progress / 100f);
    }

    private void applyRotateX(StickerView stickerView, int progress) {
        stickerView.rotatingX = true;
        stickerView.setRotateX(progress / 100f);
    }

    /**
     * Clears rotation drag flags on both view and holder and redraws both.
     */
    private void clearRotationFlags() {
        final StickerView stickerView = stickerHolder != null ? stickerHolder.getSelectedSticker() : null;
        if (stickerView != null) {
            stickerView.rotatingY = false;
            stickerView.rotatingX = false;
            stickerHolder.rotatingY = false;
            stickerHolder.rotatingX = false;
            stickerView.invalidate();
            stickerHolder.invalidate();
        }
    }

    /**
     * True for the eraser/paint entry in either state; isEraserMode below is true only for state
     * 0.
     */
    private boolean isEraserMenuSelected() {
        return selectedMenu != null && selectedMenu.id == 2265;
    }

    private boolean isEraserMode() {
        return selectedMenu != null && selectedMenu.id == 2265 &&
                ((AttachableMenu) selectedMenu).state == 0;
    }


    /**
     * Keeps the view's eraser flag in the first item so the tool side survives steps; needs an
     * existing item.
     */
    private void saveEraserState() {
        RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (roundStickerInfo == null || stickerView == null
                || stickerView.stickerImage == null || selectedMenu == null
                || roundStickerInfo.getFirstStickerItemInfo() == null) return;

        //暂存橡皮擦状态
        roundStickerInfo.getFirstStickerItemInfo().eraser = stickerView.eraser;
    }

    // 进入面板时以当前贴纸 Round 生成初始 Step
    protected void prepareAsyncEdit() {
        // 100 ms after onBeforeEnter, if the panel is still not hidden, clears the holder and
        // snapshots the pool round as the entry step. Beans are refreshed and copied first; the
        // step is pushed on the UI thread only after the render queue reaches the posted task, and
        // the copy's bean list is then replaced with the copied beans.
        onBeforeEnter();
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isHidden()) return;

            showLoading(true);
            refreshHolder();
            final EditRound<RoundStickerInfo> editRound = RoundPool.getInstance().findStickerRound(getEditRoundId());
            final EditRound<RoundStickerInfo> copyRound = editRound != null ? editRound.instanceCopy() : null;
            final FuncStep<RoundStickerInfo> stepInfo = new FuncStep<>(26,
                    copyRound, EditStatus.selectedFace);

            final List<StickerBean> stickerBeans = new ArrayList<>();
            if (editRound != null && editRound.editInfo != null) {
                editRound.editInfo.updateStickerBeanList();
                stickerBeans.addAll(editRound.editInfo.copySickerBeanList());
            }

            activity.getRenderQueue().post(() -> ThreadUtils.runOnUiThread(() -> {
                showLoading(false);
                if (isHidden()) return;

                if (stepInfo.round != null && stepInfo.round.editInfo != null) {
                    stepInfo.round.editInfo.stickerBeanList = stickerBeans;
                }
                projectorLayoutManager.push(stepInfo);
                refreshUndoRedo();
                updateSaveAvailable();
            }));
        }, 100);
    }

    // 逐个恢复贴纸遮罩，最后一个完成后刷新遮罩缓存
    private void restoreMasks() {
        // Each view is compared with the first item's mask path. Only the last index triggers
        // caching, either directly or after its async mask is applied.
        for (int i = 0; i < stickerHolder.getStickerViewList().size(); i++) {
            RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
            final StickerView stickerView = stickerHolder.getStickerViewList().get(i);
            if (stickerView == null) continue;

            RoundStickerInfo.StickerItemInfo itemInfo = roundStickerInfo.getFirstStickerItemInfo();
            if (itemInfo == null) continue;

            if (!TextUtils.equals(itemInfo.maskFilePath, stickerView.maskPath)) {
                final int index = i;
                StickerMaskUtil.loadMask(itemInfo.maskFilePath, (maskFilePath, maskBitmap) -> {
                    if (!isShowing()) return;

                    stickerView.maskPath = itemInfo.maskFilePath;
                    editor.getStickerFilter().applyMask(itemInfo, maskBitmap, () -> {
                        ThreadUtils.runOnUiThread(() -> {
                            if (index == stickerHolder.getStickerViewList().size() - 1) {
                                cacheStickerMasks(true, true);
                            }
                        });
                    });
                });
            } else if (i == stickerHolder.getStickerViewList().size() - 1) {
                //只需要进行一次
                cacheStickerMasks(true, true);
            }
        }
    }

    /**
     * Runs after each paint stroke. Buttons stay disabled and loading shown until applyMaskResult
     * finishes, or until the selected view or its canvas bitmap turns out to be invalid. On a
     * result, the view's canvas bitmap is cleared to transparent before the mask is saved.
     */
    private void extractMask() {
        showLoading(true);
        setButtonsEnabled(false);

        editor.getStickerFilter().extractMask(getOrCreateEditInfo().getFirstStickerItemInfo(), new MaskExtractor.ExtractCallback() {
            @Override
            public void onResult(Bitmap gridMaskBmp) {
                BaseMaskControlView maskControlView = stickerHolder == null ? null : stickerHolder.getSelectedSticker();
                if (maskControlView == null || !BitmapUtil.isBitmapValid(maskControlView.getCanvasBitmap())) {
                    ThreadUtils.runOnUiThread(() -> {
                        setButtonsEnabled(true);
                        showLoading(false);
                    });
                    return;
                }

                maskControlView.getCanvasBitmap().eraseColor(Color.TRANSPARENT);

                ThreadUtils.runOnUiThread(() -> {
                    applyMaskResult(gridMaskBmp);
                });
            }
        });
    }

    private void applyMaskResult(Bitmap bitmap) {
        // Saves the extracted mask to a file, recycles the returned bitmap, ends mask drawing and
        // unblocks the UI. While showing, the new path goes into the first item, a step is pushed,
        // and the view is re-synced and given the same path.
        StickerMaskUtil.saveMask(bitmap, (maskFilePath, maskBitmap) -> {
            ThreadUtils.runOnUiThread(() -> {
                BitmapUtil.recycle(maskBitmap);
                editor.getStickerFilter().setMaskDrawing(false);
                setButtonsEnabled(true);
                showLoading(false);
                RoundStickerInfo.StickerItemInfo itemInfo = getOrCreateEditInfo().getFirstStickerItemInfo();
                if (itemInfo == null) return;
                if (isShowing()) {
                    itemInfo.maskFilePath = maskFilePath;

                    pushStickerStep();
                    syncSelectedSticker();
                    stickerHolder.getSelectedSticker().maskPath = maskFilePath;

                    notifyEditChanged();
                }
            });
        });
    }

    /**
     * Supplies the editor with a matrix built from the activity's current transform.
     */
    private void setTransformHelper() {
        if (editor == null) return;
        editor.setTransformProvider(() -> {
            return MaskTextureHelper.createMatrix(activity.getTransformHelper());
        });
    }

    private RoundStickerInfo.StickerItemInfo getFirstItemInfo() {
        return getOrCreateEditInfo().getFirstStickerItemInfo();
    }

    /**
     * Global undo while hidden: the previous step's image is shown, or the image is reset; the
     * current step's round leaves the pool, or every sticker round does when the current step is
     * null.
     */
    private void undoStickerStep(RoundStep<RoundStickerInfo> current, RoundStep<RoundStickerInfo> prev) {
        if (prev != null && prev.roundImage != null) {
            RoundStep.RoundImage roundImage = prev.roundImage;
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            editor.getImageRender().resetImage();
        }

        if (current == null) {
            RoundPool.getInstance().clearStickerRound();
        } else if (current.round != null) {
            RoundPool.getInstance().deleteStickerRound(current.round.id);
        }
    }

    /**
     * Global redo while hidden: a copy of the step's round goes back into the pool and its image
     * is shown.
     */
    private void restoreRoundStep(RoundStep<RoundStickerInfo> roundStep) {
        if (roundStep == null) return;

        if (roundStep.round != null) {
            RoundPool.getInstance().addStickerRound(roundStep.round.instanceCopy());
        }

        if (roundStep.roundImage != null) {
            updateImage(roundStep.roundImage.path,
                    roundStep.roundImage.width,
                    roundStep.roundImage.height);
        }
    }

    /**
     * Follows getStickerTypeId; an unknown type gives null.
     */
    @Override
    public PanelType getPanelType() {
        int stickerTypeId = getStickerTypeId();
        if (stickerTypeId == 2260) {
            return PanelType.ABS;
        } else if (stickerTypeId == 2262) {
            return PanelType.CLEAVAGE;
        } else if (stickerTypeId == 2261) {
            return PanelType.CLAVICLE;
        } else if (stickerTypeId == 2268) {
            return PanelType.PECTORALS;
        }
        return null;
    }

    @Override
    public int getEditType() {
        return 26;
    }

    @Override
    public boolean isProUsed() {
        return hasProStickers();
    }

    /**
     * MENU rewinds the history to step 0, restores that round and its file, clears the stacker,
     * then defers to the base. STICKER removes the stickers, empties the round and returns to the
     * menu, returning false. EDIT falls out of the switch and returns true.
     */
    @Override
    public boolean onCancelClick() {
        dismissPopups();
        showingFavorites = false;
        switch (panelMode) {
            case MENU:
                if (projectorLayoutManager.currentPointer() > 0) {
                    projectorLayoutManager.movePointer(0);
                    final FuncStep<RoundStickerInfo> step = projectorLayoutManager.getCurrent();
                    restoreFromStep(step);
                    applyInfoFile();
                }
                projectorLayoutManager.clear();
                updateSaveAvailable();

                return super.onCancelClick();
            case STICKER:
                EventReporter.report("figure_" + getStickerTypeName() + "_" + "back", "3.0.0");

                refreshHolder();
                resetEditInfo();

                refreshUndoRedo();
                notifyEditChanged();
                updateSaveAvailable();
                activity.backToMenu();
                return false;
        }
        return true;
    }

    @Override
    public boolean onDoneClick() {
        dismissPopups();

        switch (panelMode) {
            case MENU:
                return super.onDoneClick();
            case STICKER:
                // Without pro stickers, or when opened from the model flow, done saves last edits
                // and resets the menu selection, returning false.
                if (!hasProStickers() || activity.fromModel) {
                    saveLastEdits();
                    reportMenuClicks = false;
                    menuAdapter.callSelectPosition(0);
                    reportMenuClicks = true;
                    return false;
                }
            // Sticker mode with pro stickers, outside model mode, reaches the base done handling
            // through this fall-through.
            default:
                return super.onDoneClick();
        }
    }

    @Override
    protected void onCancel() {
        clearEditRound();
        EventReporter.report("figure_" + "back", "3.0.0");
    }

    /**
     * Reports completion analytics from this panel's history only, then clears the stacker. With
     * no stickers only the none event is sent and the stacker is left as is.
     */
    @Override
    protected void onDone() {
        final List<StickerBean> stickers = getHistoryStickersCopy();
        final List<StickerBean> absStickers = getAbsStickers();
        final List<StickerBean> clavicleStickers = getClavicleStickers();
        final List<StickerBean> cleavageStickers = getCleavageStickers();
        final List<StickerBean> pectoralsStickers = getPectoralsStickers();

        EventReporter.report("figure_" + "done", "3.0.0");
        boolean hasFavor = false;

        if (stickers.isEmpty()) {
            EventReporter.report("figure_" + "none" + "_" + "done", "3.0.0");
            return;
        }
        EventReporter.report("figure_" + "donewithedit", "3.0.0");
        if (activity.fromModel) {
            EventReporter.report("model_figure" + "_" + "done", "3.0.0");
        }
        // Counts from 1 to 10 are reported as is, e.g. figure_3; more than ten report more.
        if (!stickers.isEmpty() && stickers.size() <= 10) {
            EventReporter.report("figure" + "_" + stickers.size(), "3.0.0");
        } else if (stickers.size() > 10) {
            EventReporter.report("figure" + "_" + "more", "3.0.0");
        }
        if (!absStickers.isEmpty() && absStickers.size() <= 10) {
            EventReporter.report("abs" + "_" + absStickers.size(), "3.0.0");
        } else if (absStickers.size() > 10) {
            EventReporter.report("abs" + "_" + "more", "3.0.0");
        }
        if (!clavicleStickers.isEmpty() && clavicleStickers.size() <= 10) {
            EventReporter.report("clavicle" + "_" + clavicleStickers.size(), "3.0.0");
        } else if (clavicleStickers.size() > 10) {
            EventReporter.report("clavicle" + "_" + "more", "3.0.0");
        }
        if (!cleavageStickers.isEmpty() && cleavageStickers.size() <= 10) {
            EventReporter.report("cleavage" + "_" + cleavageStickers.size(), "3.0.0");
        } else if (cleavageStickers.size() > 10) {
            EventReporter.report("cleavage" + "_" + "more", "3.0.0");
        }
        if (!pectoralsStickers.isEmpty() && pectoralsStickers.size() <= 10) {
            EventReporter.report("pectorals" + "_" + pectoralsStickers.size(), "3.9.0");
        } else if (pectoralsStickers.size() > 10) {
            EventReporter.report("pectorals" + "_" + "more", "3.9.0");
        }
        if (!absStickers.isEmpty()) {
            EventReporter.report("figure" + "_" + "abs" + "_" + "done", "3.0.0");
        }
        if (!clavicleStickers.isEmpty()) {
            EventReporter.report("figure" + "_" + "clavicle" + "_" + "done", "3.0.0");
        }
        if (!cleavageStickers.isEmpty()) {
            EventReporter.report("figure" + "_" + "cleavage" + "_" + "done", "3.0.0");
        }
        if (!pectoralsStickers.isEmpty()) {
            EventReporter.report("figure" + "_" + "pectorals" + "_" + "done", "3.9.0");
        }

        boolean hasLastEdit = false;

        for (StickerBean stickerBean : stickers) {
            EventReporter.logDoneEvent(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "done", "3.0.0");

            if (stickerBean.collected) {
                EventReporter.report(stickerBean.type + "_" + stickerBean.groupName + "_" + stickerBean.displayName + "_" + "favor" + "_" + "done", "3.4.0");
                hasFavor = true;
            }
            if (stickerBean.lastEdit) {
                hasLastEdit = true;
            }
        }
        if (hasLastEdit) {
            EventReporter.report("figure_" + "lastedit_done", "3.4.0");
        }
        if (hasFavor) {
            EventReporter.report("figure_" + "favor_done", "3.4.0");
        }
        projectorLayoutManager.clear();
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    protected void onHide() {
        super.onHide();
        if (intensitySeekBar != null) {
            intensitySeekBar.setVisibility(View.GONE);
        }

        discardRoundCache();
        refreshHolder();
        editor.getStickerFilter().setStickerVisible(false);

        editor.getStickerFilter().runOnRenderThread(() -> {
            editor.getStickerFilter().release();
            editor.getMaskRender().release();
            ThreadUtils.runOnUiThread(() -> {
                if (isDestroyed()) return;
                getContainer().removeView(stickerHolder);
                stickerHolder = null;
            });
        });

        setStickerHolderVisible(false);
        StickerMaskUtil.clear();
        editor.getStickerFilter().reset();
        mClSticker.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_sticker_panel;
    }

    /**
     * New rounds are added to the pool at once so findStickerRound can find them.
     */
    @Override
    protected EditRound createRound(int id) {
        EditRound<RoundStickerInfo> round = new EditRound<>(id);
        RoundPool.getInstance().addStickerRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteStickerRound(id);
    }

    @Override
    public void onImageTouch(MotionEvent event) {
        super.onImageTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //当按下时需要隐藏贴纸层
            if (isMenuPanel()) {
                editor.getStickerFilter().setShowOrigin(true);
            } else {
                editor.getStickerFilter().setStickerVisible(false);
            }
            setStickerHolderVisible(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isMenuPanel()) {
                editor.getStickerFilter().setShowOrigin(false);
            } else {
                editor.getStickerFilter().setStickerVisible(true);
            }

            setStickerHolderVisible(true);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        discardRoundCache();
        ensureStickerHolder();
        scrollToBanner();

        editor.getStickerFilter().setStickerVisible(true);
        resetEditInfo();
        projectorLayoutManager.movePointer(-1);
        prepareAsyncEdit();
        setStickerHolderVisible(true);
        showTutorial(PanelType.FIGURE);
        editor.getStickerFilter().prepare();

        setTransformHelper();

        EventReporter.report("figure_" + "enter", "3.0.0");
        updateSeekBarVisibility();

        // Selects the first edit tool without reporting a user click.
        reportMenuClicks = false;
        menuAdapter.callSelectPosition(0);
        reportMenuClicks = true;

        scrollMenuToStart();
        resetFigurePanel();
        // Retries the intent now that the holder exists.
        applyPanelIntent();
    }

    private void scrollMenuToStart() {
        if (menusRv != null) {
            menusRv.scrollToPosition(0);
        }
    }

    /**
     * Abs stickers use blend type 0, all others 1; only cleavage stickers are blurred.
     */
    private void addStickerItemInfo(StickerView stickerView) {
        RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
        RoundStickerInfo.StickerItemInfo itemInfo = stickerView.getStickerItemInfo();

        itemInfo.blendType = stickerType == StickerRepository.BodyPart.ABS ? 0 : 1;
        itemInfo.blur = stickerType == StickerRepository.BodyPart.CLEAVAGE;
        roundStickerInfo.stickerItemInfos.add(itemInfo);
    }

    @Override
    public void onUndo(EditStep current, EditStep prev) {
        if (!isShowing()) {
            if (current != null && current.editType == 26) {
                undoStickerStep((RoundStep<RoundStickerInfo>) current, (RoundStep<RoundStickerInfo>) prev);
                updateSaveAvailable();
            }
            return;
        }
        FuncStep<RoundStickerInfo> top = getStepStacker().prev();
        restoreFromStep(top);
        refreshUndoRedo();
        if (!isMenuPanel()) {
            syncSelectedSticker();
            updateNoneSelection();
            updateSeekBarVisibility();
            syncSeekBarsToSticker();
            refreshStickerMask();
        } else {
            applyInfoFile();
        }
        updateSaveAvailable();
    }

    /**
     * commitEdit brings back the state saved when edit mode opened; onEditDone below skips it and
     * keeps the edited state.
     */
    public void onEditCancel() {
        dismissPopups();
        commitEdit();
        stickerHolder.setEditMode(false);

        EventReporter.report(getStickerTypeName() + "_" + "edit" + "_" + "back", "3.1.0");
        switchPanelMode(EditMode.STICKER);

        reportMenuClicks = false;
        menuAdapter.callSelectPosition(0);
        reportMenuClicks = true;

        syncSeekBarsToSticker();
        refreshUndoRedo();
    }

    public void onEditDone() {
        dismissPopups();
        EventReporter.report(getStickerTypeName() + "_" + "edit" + "_" + "done", "3.1.0");
        stickerHolder.setEditMode(false);
        switchPanelMode(EditMode.STICKER);

        reportMenuClicks = false;
        menuAdapter.callSelectPosition(0);
        reportMenuClicks = true;

        syncSeekBarsToSticker();
        refreshUndoRedo();
    }

    @Override
    protected void onResetRender() {
        if (editor != null) {
            editor.getStickerFilter().setSelectedIndex(-1);
        }
    }

    @Override
    public void onRenderUpdate() {
        invalidateSelected();
    }

    public void setStickerBannerType(int stickerBannerType) {
        this.stickerBannerType = stickerBannerType;
    }

    @OnClick(R.id.iv_none)
    public void callSelectNone() {
        if (stickerHolder.getSelectedSticker() == null) return;
        onStickerBeanSelected(null);
    }

    public void setPanelMap(Map<String, Object> panelMap) {
        this.panelMap = panelMap;
    }

    /**
     * Resets tab selection and scrolls both lists to the left once they lay out.
     */
    private void resetFigurePanel() {
        if (stickerAdapter != null && tabAdapter != null) {
            tabAdapter.resetSelect();
            updateNoneSelection();
            menusRv.post(() -> menusRv.scrollToLeft(0));
            tabRv.post(() -> tabRv.scrollToLeft(0));
        }
    }

    /**
     * Applies the first item to every held view that has an image, while a menu is selected.
     */
    private void syncStickerViewInfos() {
        for (int i = 0; i < stickerHolder.getStickerViewList().size(); i++) {
            RoundStickerInfo roundStickerInfo = getOrCreateEditInfo();
            final StickerView stickerView = stickerHolder.getStickerViewList().get(i);

            if (roundStickerInfo != null && stickerView != null
                    && stickerView.stickerImage != null && selectedMenu != null
                    && roundStickerInfo.getFirstStickerItemInfo() != null) {
                stickerView.applyItemInfo(roundStickerInfo.getFirstStickerItemInfo());
            }
        }
    }

}
