/*
 * Runs the body-reshaping panel of the video editor. A horizontal menu shows either auto or manual
 * items, and two seek bars plus lazily built overlay views write intensities and shape positions
 * into the BodyAllEditInfo segment that covers the cursor for EditStatus.selectedBody. Each
 * segment goes into SegmentPool once whole and once per body part, all under one id and all
 * sharing the same part objects, so the video filters read the same data. Snapshots of every
 * segment go into a local StepStacker for undo and redo. On done, the latest snapshot is handed to
 * the activity's history.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.menu.MenuDataCache;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.bean.ButtPos;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import com.weltetec.xt.manager.EditAnalytics;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.GeometryUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import com.weltetec.xt.util.RecyclerScrollHelper;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BaseEditInfo;
import com.weltetec.xt.model.video.BellyEditInfo;
import com.weltetec.xt.model.video.BodyAllEditInfo;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.ButtsEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.LegsSlimEditInfo;
import com.weltetec.xt.model.video.NecksEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SlimEditInfo;
import com.weltetec.xt.model.video.StretchEditInfo;
import com.weltetec.xt.adapter.BodyMenuAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.prefs.TipPrefs;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.BreastControlView;
import com.weltetec.xt.view.manual.Butt2ControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SlimLegsControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.view.manual.TallerControlView;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.type.PanelType;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 形体
 */
@SuppressLint("NonConstantResourceId")
public class EditBeautyBodyPanel2 extends BaseEditPanel {
    /**
     * Body picker toggle, taken from activity.multiBodyIv in onPanelInit rather than bound. While
     * it is selected, updateControlVisibility hides every overlay, and refreshBodyDetection draws
     * the detected body rectangles only in that state.
     */
    ImageView bodySelectView;
    /**
     * Horizontal menu list. refreshMenuData swaps its adapter data between autoMenus and
     * manualMenus, depending on menuMode.
     */
    @BindView(R.id.rv_body)
    SmartRecyclerView rvBody;
    /**
     * Bar shown for every menu whose id is not in specialMenuIds. Its max also scales stored
     * intensities for both bars in updateSeekBarProgress.
     */
    @BindView(R.id.sb_adjust_bi_dir)
    AdjustBubbleSeekBar sbAdjustBiDir;
    /**
     * Bar shown instead of the bidirectional one when the selected menu id is 1004, 2020 or 1005.
     */
    @BindView(R.id.sb_adjust_one_dir)
    AdjustBubbleSeekBar sbAdjustOneDir;

    /**
     * Overlay views, one per manual menu. Each is created the first time its menu is selected,
     * added to the container, and removed and set to null by removeControls when the panel closes.
     */
    private SlimControlView slimControlView;
    private BreastControlView breastControlView;
    /**
     * Same view class as the breast overlay, but bound to breastControlListener, which edits the
     * belly's manual entries.
     */
    private BreastControlView bellyControlView;
    private TallerControlView tallerControlView;
    private Butt2ControlView buttControlView;
    private SlimLegsControlView slimLegsControlView;

    /**
     * Horizontal layout manager created in initMenuRecycler.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Adapter that shows pro tags and edit dots. Items whose hasEdit flag changes are refreshed
     * one at a time; pro changes refresh the whole list.
     */
    private BodyMenuAdapter menuAdapter;
    /**
     * Filled from MenuDataCache in loadMenus. Their MenuBean objects are changed in place: usedPro
     * is written by hasProEdits and hasEdit by refreshMenuEditMarks.
     */
    private List<MenuBean> autoMenus;
    private List<MenuBean> manualMenus;

    /**
     * Menu item currently chosen, null until the first selection. Seek bar routing, overlay
     * creation, visibility and snapshots all switch on its id, and pushStepSnapshot reads it
     * without a null check.
     */
    private MenuBean selectedMenu;

    /**
     * Segment being edited, the one under the cursor for the selected body. Most part getters at
     * the end of the class dereference it and its editInfo without checks, so every caller needs
     * it set.
     */
    private EditSegment<BodyAllEditInfo> currentSegment;

    /**
     * Cached by updateProState and returned by isProUsed: true when a pro item is used and the
     * user is not pro.
     */
    private boolean proEnabled;

    // menus that use the one-direction seek bar
    private final List<Integer> specialMenuIds = Arrays.asList(1004, 2020, 1005);

    /**
     * Value 1 shows auto menus and 2 shows manual ones. resetMenuMode sets 0, which matches
     * neither early return, so the next showAutoPanel or showManualPanel call always proceeds.
     */
    private int menuMode = 1;
    /**
     * Last adapter position per menu mode, so switching tabs returns to the item chosen before.
     * Cleared on panel close.
     */
    private final Map<Integer, Integer> menuPositions = new HashMap<>();

    /**
     * Undo and redo history for this panel session only. Each step holds deep copies of all body
     * segments, the selected body and the menu id at that moment.
     */
    private final StepStacker<SegmentStep<BodyAllEditInfo>> stepStacker = new StepStacker<>();

    // 监听 自由调整
    private final AdjustBubbleSeekBar.SeekBarListener seekListener = new AdjustBubbleSeekBar.SeekBarListener() {
        // Progress only becomes intensity when it comes from the user.
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Progress set from code, such as updateSeekBarProgress, passes through here without
            // writing back into the segment.
            if (fromUser) {
                // Progress is divided by this bar's max, so progress 50 on a max of 100 gives 0.5.
                float intensityPercent = progress * 1.0f / seekBar.getMax();
                applyIntensity(intensityPercent);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Marks the activity as adjusting for the length of the drag; onStopTrackingTouch
            // clears it.
            activity.setAdjusting(true);

            // Stores the current slim overlay rectangle before the drag starts. It does nothing
            // when the slim overlay was never built or there is no segment.
            saveSlimRect();
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);

            // Writes the resting progress once more, so the stored value matches where the thumb
            // stopped.
            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());

            // A history step is pushed only when the drag changed the progress, so a touch without
            // movement adds nothing to undo.
            boolean seekChanged = seekBar.isProgressChanged();
            if (seekChanged) {
                pushStepSnapshot();
            }

            // Edit dots are recomputed whether or not a step was pushed.
            refreshMenuEditMarks();
        }
    };

    // 监听 菜单切换
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean bean, boolean fromUser) {
            // The position is saved for the current mode first, so refreshMenuData can restore it
            // later, even for programmatic selections.
            menuPositions.put(menuMode, position);
            // Taps scroll the item with smartShow. Selections made from code jump there with
            // smartShowQuickly, but not while a smooth scroll is running.
            if (fromUser) {
                rvBody.smartShow(position);

                showSlimTipOnce(bean);
            } else if (!rvBody.isSmoothScrolling()) {
                rvBody.smartShowQuickly(position);
            }
            // Playback is stopped on every selection, because the overlays are only shown while
            // the video is not playing.
            if (activity.isVideoPlaying()) {
                activity.stopVideo();
            }
            selectedMenu = bean;

            // Builds the overlay for the new menu if needed and recomputes visibility before the
            // bar is refreshed.
            initControlForMenu();

            updateSeekBarProgress();
            // For the four auto slim items, the slot index is also stored as autoMode, so the
            // preview uses that variant. For example, id 1200 sets autoMode 2 and 1202 sets 3.
            if (bean.id == 1203
                    || bean.id == 1200
                    || bean.id == 1201
                    || bean.id == 1202) {
                SlimEditInfo info = getSlimInfo();
                if (info != null) {
                    info.autoMode = slimModeIndex(selectedMenu.id);
                }
                updatePreview();
            }
            return true;
        }
    };


    /**
     * Slim overlay listener. Touch-down may open a new manual slim entry, each move updates the
     * rectangle and the preview, and the end of a move or scale stores both the rectangle and the
     * overlay pose.
     */
    private final SurfaceControlView.ControlViewListener slimControlListener = new SurfaceControlView.ControlViewListener() {
        @Override
        public void onMoveFinish() {
            onTransform();
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
        }

        @Override
        public void onMoving() {
            // Move events that ClickThrottle reports as throttled are dropped, which limits how
            // often the rectangle and preview are recomputed during a drag.
            if (ClickThrottle.isThrottled()) return;
            saveSlimRect();
            updatePreview();
        }

        @Override
        public void onScaleFinish() {
            onTransform();
        }

        @Override
        public void onTouchDown() {
            activity.setAdjusting(true);
            // createNewSlimInfo opens a new entry only when the last one was already adjusted, so
            // repeated touches on an unchanged entry keep reusing it.
            createNewSlimInfo();
        }

        // Shared by move-finish and scale-finish. It needs a segment because the manual-slim
        // getter dereferences currentSegment without a check.
        private void onTransform() {
            if (currentSegment == null) return;
            saveSlimRect();
            saveSlimControlPos();
            updatePreview();

            refreshMenuEditMarks();
        }
    };

    /**
     * Listener bound only to bellyControlView in initBellyControl. Every callback reads and writes
     * bellyEditInfo's manual entries; the breast overlay has its own inline listener.
     */
    private final BreastControlView.ControlListener breastControlListener = new BreastControlView.ControlListener() {
        @Override
        public void onTouchDown() {
            // A new manual belly entry is appended only when the last one has non-zero intensity.
            // A touch after a real edit therefore starts a separate region, while an untouched
            // entry is reused and moved.
            if (currentSegment != null && getBellyManualInfo().intensity != 0) {
                BellyEditInfo.ManualBellyInfo newInfo = new BellyEditInfo.ManualBellyInfo();
                currentSegment.editInfo.bellyEditInfo.manualBellyInfos.add(newInfo);

                // The new entry takes the overlay's current position right away, and the bar is
                // reset to the new entry's intensity.
                saveBellyPos();

                updateSeekBarProgress();
            }
            activity.setAdjusting(true);
        }

        @Override
        public void onMoving() {
            if (ClickThrottle.isThrottled()) return;
            // Throttled moves only update the stored position and the preview; edit dots wait for
            // touch-up.
            saveBellyPos();
            updatePreview();
        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
            // The adjusting flag is cleared before the segment check, so it is reset even when
            // there is no segment.
            if (currentSegment == null) {
                return;
            }
            saveBellyPos();

            refreshMenuEditMarks();
        }

        @Override
        public void onClick() {
        }
    };

    /**
     * Butt overlay listener. Touch-down may add a new manual effect, and every callback copies the
     * overlay's ButtPos into the effect that matches the selected menu, 2072 or 2073.
     */
    private final Butt2ControlView.OnControlListener buttControlListener = new Butt2ControlView.OnControlListener() {
        @Override
        public void onTouchDown() {
            activity.setAdjusting(true);
            // addManualButtEffect returns at once without a segment. It also requires selectedMenu
            // to be set, which ArgumentChecker enforces.
            addManualButtEffect();
            syncButtPos();
        }

        @Override
        public void onMoving() {
            // Unlike the other overlays, moves are not throttled here and do not refresh the
            // preview. Only the position data is copied.
            syncButtPos();
        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
            syncButtPos();
            refreshMenuEditMarks();
        }
    };

    /**
     * Taller overlay listener. Of the overlay listeners, only its touch-up pushes an undo
     * snapshot.
     */
    private final TallerControlView.ControlListener tallerControlListener = new TallerControlView.ControlListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onTouchDown() {
            activity.setAdjusting(true);
        }

        @Override
        public void onMoving() {
            // Each move that is not throttled saves the current lines and pose, then redraws.
            if (ClickThrottle.isThrottled()) return;
            saveTallerPos();
            updatePreview();
        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
            if (currentSegment == null) {
                return;
            }
            saveTallerPos();
            // A step is pushed on every touch-up with a segment, even if nothing moved.
            pushStepSnapshot();

            refreshMenuEditMarks();
        }

        @Override
        public void onClick() {
        }
    };

    /**
     * Leg-slim overlay listener. It has the same structure as the slim one, but works on
     * legsSlimEditInfo's manual entries.
     */
    private final SurfaceControlView.ControlViewListener slimLegsControlListener = new SurfaceControlView.ControlViewListener() {
        @Override
        public void onMoveFinish() {
            onTransform();
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
        }

        @Override
        public void onMoving() {
            if (ClickThrottle.isThrottled()) return;
            saveLegsRect();
            updatePreview();
        }

        @Override
        public void onScaleFinish() {
            onTransform();
        }

        @Override
        public void onTouchDown() {
            activity.setAdjusting(true);
            // Opens a new manual legs entry only when the last one was already adjusted, then
            // refreshes the bar.
            createNewLegsInfo();
        }

        // Has no segment check of its own; saveLegsRect and saveLegsControlPos each return early
        // without a segment. Unlike the slim version it does not refresh the preview.
        private void onTransform() {
            saveLegsRect();
            saveLegsControlPos();

            refreshMenuEditMarks();
        }
    };

    /**
     * Incremented on each scheduleDelayedClick call; a delayed click only runs when its captured
     * token is still the latest.
     */
    private int clickToken;

    /**
     * Panel bound to the editing activity; views are set up later in onPanelInit.
     */
    public EditBeautyBodyPanel2(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Must run before initMenuRecycler and before any menu lookup, since several methods iterate
     * these lists.
     */
    private void loadMenus() {
        autoMenus = MenuDataCache.getBodyAutoMenus();
        manualMenus = MenuDataCache.getBodyManualMenus();
    }

    /**
     * Both bars share one listener. Auto and manual tab clicks that
     * ClickThrottle.isFastClick(300L) reports as too fast are dropped.
     */
    private void bindControlListeners() {
        sbAdjustBiDir.setupStyle();
        sbAdjustOneDir.setupStyle();

        sbAdjustBiDir.setSeekBarListener(seekListener);
        sbAdjustOneDir.setSeekBarListener(seekListener);

        activity.clAuto.setOnClickListener(v -> {
            if (ClickThrottle.isFastClick(300L)) return;
            onAutoClick();
        });
        activity.clManual.setOnClickListener(v -> {
            if (ClickThrottle.isFastClick(300L)) return;
            onManualClick();
        });
    }

    /**
     * Change animations are turned off, so notifyItemChanged from the edit dot and pro tag updates
     * redraws items without a cross-fade.
     */
    private void initMenuRecycler() {
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvBody.setLayoutManager(layoutManager);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvBody.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        menuAdapter = new BodyMenuAdapter();
        menuAdapter.setShowProTag(true);
        menuAdapter.setShowEditDot(true);
        menuAdapter.setItemStyle(5);
        rvBody.setAdapter(menuAdapter);
        menuAdapter.setMenuSelectListener(menuClickListener);
    }

    /**
     * Creates the slim overlay at container size and sets its transform bounds to the viewport
     * centered in the container. For example, a 1080x1920 container and a 1080x1350 viewport give
     * bounds left 0, top 285, right 1080, bottom 1635.
     */
    private void initSlimControl() {
        if (slimControlView == null) {
            slimControlView = new SlimControlView(activity, new PosInfo());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            slimControlView.initViewSize(getContainerView().getWidth(), getContainerView().getHeight());
            slimControlView.setDragIconTransform(true);
            getContainerView().addView(slimControlView, params);
            slimControlView.setControlListener(slimControlListener);

            // The slim overlay's bounds come from the viewport size, while the taller and leg-slim
            // overlays use activity.previewSize.
            Size controlPreviewSize = videoEditor.getViewportInfo().getViewportSize();
            float top = (getContainerView().getHeight() - controlPreviewSize.getHeight()) * 0.5f;
            float bottom = top + controlPreviewSize.getHeight();
            float left = (getContainerView().getWidth() - controlPreviewSize.getWidth()) * 0.5f;
            float right = left + controlPreviewSize.getWidth();
            RectF initBounds = new RectF(left, top, right, bottom);
            slimControlView.setTransformRect(initBounds);
        }
    }

    /**
     * Creates the breast overlay at preview size, centered, and hidden until
     * updateControlVisibility shows it. It first points the activity's shared transform helper at
     * the viewport rectangle.
     */
    private void initBoobsControl() {
        if (breastControlView == null) {
            Size controlPreviewSize = activity.previewSize;
            breastControlView = new BreastControlView(activity);

            int[] screenRect = videoEditor.getViewportInfo().getViewportRect();
            // The four ints from getViewportRect are passed to setViewport in the same order; the
            // belly and butt inits repeat this call.
            activity.getTransformHelper().setViewport(screenRect[0], screenRect[1], screenRect[2], screenRect[3]);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    controlPreviewSize.getWidth(),
                    controlPreviewSize.getHeight()
            );
            params.gravity = Gravity.CENTER;
            breastControlView.setVisibility(View.GONE);

            getContainerView().addView(breastControlView, params);

            breastControlView.setTransformHelper(activity.getTransformHelper());
            breastControlView.setControlSize(
                    controlPreviewSize.getWidth(),
                    controlPreviewSize.getHeight()
            );
            // Inline listener with the same pattern as the belly listener, but acting on
            // boobsEditInfo's manual breast entries.
            breastControlView.setControlListener(new BreastControlView.ControlListener() {
                @Override
                public void onTouchDown() {
                    // A new manual breast entry is appended only when the last one has non-zero
                    // intensity. It then takes the overlay position and the bar shows its
                    // intensity.
                    if (currentSegment != null && getBoobsManualInfo().intensity != 0) {
                        BoobsEditInfo.ManualBreastInfo newInfo = new BoobsEditInfo.ManualBreastInfo();
                        currentSegment.editInfo.boobsEditInfo.manualBreastInfos.add(newInfo);

                        saveBoobsPos();

                        updateSeekBarProgress();
                    }
                    activity.setAdjusting(true);
                }

                @Override
                public void onMoving() {
                    if (ClickThrottle.isThrottled()) return;
                    saveBoobsPos();
                    updatePreview();
                }

                @Override
                public void onTouchUp() {
                    activity.setAdjusting(false);
                    if (currentSegment == null) {
                        return;
                    }
                    saveBoobsPos();

                    refreshMenuEditMarks();
                }

                @Override
                public void onClick() {
                }
            });
        }
        // Runs on every call, not only on first creation; this is the only init method that
        // changes the container's visibility.
        getContainerView().setVisibility(View.VISIBLE);
    }

    /**
     * Builds the belly overlay exactly like the breast overlay: preview-sized, centered and
     * hidden, with breastControlListener attached.
     */
    private void initBellyControl() {
        if (bellyControlView == null) {
            Size controlPreviewSize = activity.previewSize;
            bellyControlView = new BreastControlView(activity);

            int[] screenRect = videoEditor.getViewportInfo().getViewportRect();
            activity.getTransformHelper().setViewport(screenRect[0], screenRect[1], screenRect[2], screenRect[3]);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    controlPreviewSize.getWidth(),
                    controlPreviewSize.getHeight()
            );
            params.gravity = Gravity.CENTER;
            bellyControlView.setVisibility(View.GONE);

            getContainerView().addView(bellyControlView, params);

            bellyControlView.setTransformHelper(activity.getTransformHelper());
            bellyControlView.setControlSize(
                    controlPreviewSize.getWidth(),
                    controlPreviewSize.getHeight()
            );
            bellyControlView.setControlListener(breastControlListener);
        }
    }

    /**
     * Creates the butt overlay at full container size. The transform helper's viewport is set
     * first, and the overlay position is reset before attaching and initialised after attaching.
     */
    private void initButtControl() {
        if (buttControlView == null) {
            int[] rect = videoEditor.getViewportInfo().getViewportRect();
            activity.getTransformHelper().setViewport(rect[0], rect[1], rect[2], rect[3]);

            buttControlView = new Butt2ControlView(activity);
            buttControlView.setTransformHelper(activity.getTransformHelper());
            buttControlView.setOnControlListener(buttControlListener);
            buttControlView.setVisibility(View.GONE);
            buttControlView.resetButtPos();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getContainerView().addView(buttControlView, params);
            buttControlView.initButtPos();
        }
    }

    /**
     * Creates the taller overlay at full container size. It gets both the container and preview
     * sizes, and an adjust rectangle equal to the preview centered in the container.
     */
    private void initTallerControl() {
        if (tallerControlView == null) {
            Size controlPreviewSize = activity.previewSize;
            tallerControlView = new TallerControlView(activity);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            tallerControlView.setVisibility(View.GONE);
            getContainerView().addView(tallerControlView, params);

            // Width and height of the container come first, then those of the preview.
            tallerControlView.setSizeInfo(
                    getContainerView().getWidth(),
                    getContainerView().getHeight(),
                    controlPreviewSize.getWidth(),
                    controlPreviewSize.getHeight()
            );
            tallerControlView.setControlListener(tallerControlListener);

            float top = (getContainerView().getHeight() - controlPreviewSize.getHeight()) * 0.5f;
            float bottom = top + controlPreviewSize.getHeight();
            float left = (getContainerView().getWidth() - controlPreviewSize.getWidth()) * 0.5f;
            float right = left + controlPreviewSize.getWidth();
            RectF initBounds = new RectF(left, top, right, bottom);
            tallerControlView.setAdjustRect(initBounds);
        }
    }

    /**
     * Creates the leg-slim overlay at container size with transform bounds equal to the centered
     * preview rectangle. The same centering arithmetic is used in initSlimControl and
     * initTallerControl.
     */
    private void initSlimLegsControl() {
        if (slimLegsControlView == null) {
            slimLegsControlView = new SlimLegsControlView(activity, new PosInfo());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            slimLegsControlView.setViewSize(getContainerView().getWidth(), getContainerView().getHeight());
            slimLegsControlView.setVisibility(View.GONE);
            getContainerView().addView(slimLegsControlView, params);
            slimLegsControlView.setControlListener(slimLegsControlListener);

            Size controlPreviewSize = activity.previewSize;
            float top = (getContainerView().getHeight() - controlPreviewSize.getHeight()) * 0.5f;
            float bottom = top + controlPreviewSize.getHeight();
            float left = (getContainerView().getWidth() - controlPreviewSize.getWidth()) * 0.5f;
            float right = left + controlPreviewSize.getWidth();
            RectF initBounds = new RectF(left, top, right, bottom);
            slimLegsControlView.setTransformRect(initBounds);
        }
    }

    /**
     * Called on close: sets mode 0, forgets the stored positions and jumps the list back to its
     * first item.
     */
    private void resetMenuMode() {
        menuMode = 0;
        menuPositions.clear();
        rvBody.smartShowQuickly(0);
    }

    /**
     * Only stores the mode. The list is not reloaded until refreshMenuData, showAutoPanel or
     * showManualPanel runs.
     */
    public void setMenuMode(int mode) {
        this.menuMode = mode;
    }

    /**
     * Shows the underline under the active tab and marks that tab selected. It is skipped while
     * the panel is paused.
     */
    public void updateLineViews(boolean isAuto) {
        if (isPaused()) return;
        activity.autoLineView.setVisibility(isAuto ? View.VISIBLE : View.INVISIBLE);
        activity.manualLineView.setVisibility(isAuto ? View.INVISIBLE : View.VISIBLE);
        activity.clAuto.setSelected(isAuto);
        activity.clManual.setSelected(!isAuto);
    }

    /**
     * Undo and redo are enabled from whether the local stack has a previous or next step.
     */
    private void updateUndoRedoState() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * A null menu counts as bidirectional; only ids in specialMenuIds use the one-direction bar.
     */
    private boolean isSeekBarBiDirectional() {
        return selectedMenu == null || !specialMenuIds.contains(selectedMenu.id);
    }

    /**
     * Overlays may show only while the panel is active, the body picker is not selected, and the
     * video is neither playing nor seeking. Each overlay also needs its own menu id: 1204 slim,
     * 801 breast, 601 belly, 2072 or 2073 butt, 1001 taller, 1003 legs.
     */
    private void updateControlVisibility() {
        boolean canAdjust = isActive() && !bodySelectView.isSelected()
                && !activity.isVideoPlaying() && !activity.isSeeking();
        if (slimControlView != null) {
            boolean needShow = canAdjust && selectedMenu != null && selectedMenu.id == 1204;
            slimControlView.setVisibility(needShow ? View.VISIBLE : View.GONE);
        }
        if (breastControlView != null) {
            boolean needShow = canAdjust
                    && selectedMenu != null && selectedMenu.id == 801;
            // The breast overlay is hidden with INVISIBLE while the panel is active and with GONE
            // otherwise; the other overlays always use GONE.
            breastControlView.setVisibility(needShow ? View.VISIBLE : (isActive() ? View.INVISIBLE : View.GONE));
        }
        if (bellyControlView != null) {
            boolean needShow = canAdjust
                    && selectedMenu != null && selectedMenu.id == 601;
            bellyControlView.setVisibility(needShow ? View.VISIBLE : View.GONE);
        }
        if (buttControlView != null) {
            boolean needShow = canAdjust && selectedMenu != null
                    && (selectedMenu.id == 2072
                    || selectedMenu.id == 2073);
            buttControlView.setVisibility(needShow ? View.VISIBLE : View.GONE);
        }
        if (tallerControlView != null) {
            boolean needShow = canAdjust && selectedMenu != null && selectedMenu.id == 1001;
            tallerControlView.setVisibility(needShow ? View.VISIBLE : View.GONE);
        }
        if (slimLegsControlView != null) {
            boolean needShow = canAdjust && selectedMenu != null && selectedMenu.id == 1003;
            slimLegsControlView.setVisibility(needShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the overlay for the selected menu if it is missing. The slim and breast overlays also
     * load the current segment's stored pose. Menus without an overlay skip the switch, and
     * visibility is recomputed for any non-null selection.
     */
    private void initControlForMenu() {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1204:
                initSlimControl();
                updateSlimControl();
                break;
            case 801:
                initBoobsControl();
                updateBoobsControl();
                break;
            case 601:
                initBellyControl();
                break;
            case 2072:
            case 2073:
                initButtControl();
                break;
            case 1001:
                initTallerControl();
                break;
            case 1003:
                initSlimLegsControl();
                break;
        }
        updateControlVisibility();
    }

    /**
     * 设置调节进度
     */
    private void updateSeekBarProgress() {
        // Shows the bar that matches the selected menu and moves it to the intensity stored for
        // that menu in the current segment, without firing a user change.
        if (selectedMenu == null) {
            return;
        }
        // Both bars are hidden first; setSeekBarVisibility then shows only the one that matches
        // the menu.
        sbAdjustBiDir.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.setVisibility(View.INVISIBLE);
        setSeekBarVisibility(View.VISIBLE);

        // Stays 0 for menu ids without a case here, such as 1004 and 1005, and when the data is
        // missing, so the bar returns to zero.
        float intensity = 0f;
        switch (selectedMenu.id) {
            case 1200:
            case 1201:
            case 1202:
            case 1203:
                SlimEditInfo slimInfo = getSlimInfo();
                if (slimInfo != null) {
                    // Auto slim keeps four intensities in autoIntensity. For example, menu 1202
                    // reads slot 3 and menu 1201 reads slot 0.
                    intensity = slimInfo.autoIntensity[slimModeIndex(selectedMenu.id)];
                }
                break;
            case 1204:
                SlimEditInfo.ManualSlimInfo manualInfo = getSlimManualInfo();
                if (manualInfo != null) {
                    // Reads the last manual slim entry; getSlimManualInfo needs currentSegment.
                    intensity = manualInfo.intensity;
                }
                break;
            case 800:
                BoobsEditInfo boobsInfo = getBoobsInfo();
                if (boobsInfo != null) {
                    intensity = boobsInfo.autoBoobIntensity;
                }
                break;
            case 801:
                BoobsEditInfo.ManualBreastInfo breastInfo = getBoobsManualInfo();
                if (breastInfo != null) {
                    intensity = breastInfo.intensity;
                }
                break;
            case 600:
                BellyEditInfo bellyInfo = getBellyInfo();
                if (bellyInfo != null) {
                    intensity = bellyInfo.intensity;
                }
                break;
            case 601:
                BellyEditInfo.ManualBellyInfo bellyManualInfo = getBellyManualInfo();
                if (bellyManualInfo != null) {
                    intensity = bellyManualInfo.intensity;
                }
                break;
            // Butt effects store left and right intensity. The bar shows the left one, while
            // applyIntensity writes the same value to both.
            case 2013:
                ButtsEditInfo.Effect lift = getLiftInfo();
                if (lift != null) {
                    intensity = lift.leftIntensity;
                }
                break;
            case 2014:
                ButtsEditInfo.Effect plump = getPlumpInfo();
                if (plump != null) {
                    intensity = plump.leftIntensity;
                }
                break;
            case 2072:
                // For the manual butt items, getLiftManualEffect and getPlumpManualEffect create
                // and add a default effect when the segment has none, so reading the bar can add
                // data.
                ButtsEditInfo.Effect manualLift = getLiftManualEffect();
                if (manualLift != null) {
                    intensity = manualLift.leftIntensity;
                }
                break;
            case 2073:
                ButtsEditInfo.Effect manualPlump = getPlumpManualEffect();
                if (manualPlump != null) {
                    intensity = manualPlump.leftIntensity;
                }
                break;
            case 1000:
                StretchEditInfo stretchInfo = getStretchInfo();
                if (stretchInfo != null) {
                    intensity = stretchInfo.autoStretchIntensity;
                }
                break;
            case 1001:
                StretchEditInfo.ManualStretchInfo manualStretch = getStretchManualInfo();
                if (manualStretch != null) {
                    intensity = manualStretch.manualIntensity;
                }
                break;
            case 1002:
                LegsSlimEditInfo legsInfo = getLegsSlimInfo();
                if (legsInfo != null) {
                    intensity = legsInfo.autoSlimIntensity;
                }
                break;
            case 2020:
            case 2021:
            case 2022:
                NecksEditInfo necksInfo = getNecksInfo();
                if (necksInfo != null) {
                    // Neck items share one intensity array: 2020 reads slot 0, 2021 slot 1 and
                    // 2022 slot 2.
                    intensity = necksInfo.intensity[neckIndexFor(selectedMenu.id)];
                }
                break;
            case 1003:
                LegsSlimEditInfo.ManualSlimInfo manualLegs = getLegsManualInfo();
                if (manualLegs != null) {
                    intensity = manualLegs.intensity;
                }
                break;
        }
        // Both bars are scaled by the bidirectional bar's max. For example, intensity 0.4 with a
        // max of 100 gives progress 40; the cast truncates, so 0.405 also gives 40.
        int progress = (int) (intensity * sbAdjustBiDir.getMax());
        if (isSeekBarBiDirectional()) {
            sbAdjustBiDir.updateProgress(progress, false);
        } else {
            sbAdjustOneDir.updateProgress(progress, false);
        }
    }

    /**
     * Exactly one bar gets the requested visibility; the other is always made INVISIBLE.
     */
    private void setSeekBarVisibility(int visibility) {
        if (isSeekBarBiDirectional()) {
            sbAdjustBiDir.setVisibility(visibility);
            sbAdjustOneDir.setVisibility(View.INVISIBLE);
        } else {
            sbAdjustBiDir.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.setVisibility(visibility);
        }
    }

    /**
     * Moves the tab underline first, then switches the list to auto mode.
     */
    private void onAutoClick() {
        updateLineViews(true);
        showAutoPanel();
    }

    private void onManualClick() {
        updateLineViews(false);
        showManualPanel();
    }

    /**
     * Does nothing when already in auto mode. Otherwise it shows the picker and the rectangle
     * view, and reloads the auto list, which reselects its remembered item.
     */
    public void showAutoPanel() {
        if (menuMode == 1) return;

        bodySelectView.setVisibility(View.VISIBLE);
        menuMode = 1;
        setBodyViewVisible(true);
        refreshMenuData();
    }

    /**
     * Does nothing when already in manual mode. Otherwise it hides the picker and the rectangle
     * view and reloads the manual list.
     */
    public void showManualPanel() {
        if (menuMode == 2) return;

        // A selected picker is clicked off first; its click handler deselects it and clears the
        // drawn rectangles before it is hidden.
        if (bodySelectView.isSelected()) {
            bodySelectView.callOnClick();
        }
        bodySelectView.setVisibility(View.INVISIBLE);
        menuMode = 2;
        setBodyViewVisible(false);
        refreshMenuData();
    }

    /**
     * proEnabled is true only when at least one pro menu is used by some segment and the user is
     * not pro. The whole list is refreshed so every item's pro tag follows the updated usedPro
     * flags.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateProState() {
        proEnabled = hasProEdits() && !VipManager.getInstance().isPro();
        // The activity's pro tag is updated with proEnabled on every call, even when the panel is
        // inactive.
        activity.updateProTag(56, proEnabled, true);
        if (menuAdapter != null && isActive()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // marks pro menus used by any segment; manual menus are only checked when no auto pro menu is used
    private boolean hasProEdits() {
        if (autoMenus == null) {
            return false;
        }
        List<EditSegment<BodyAllEditInfo>> segmentList = SegmentPool.getInstance().getBodyAllSegmentList();
        if (segmentList == null || segmentList.isEmpty()) {
            return false;
        }
        // usedPro is reset on every auto menu, pro or not, before the segments are checked.
        boolean used = false;
        for (MenuBean bean : autoMenus) {
            bean.usedPro = false;
            if (!bean.pro) {
                continue;
            }
            for (EditSegment<BodyAllEditInfo> segment : segmentList) {
                BodyAllEditInfo info = segment.editInfo;
                if (info == null) {
                    continue;
                }
                int id = bean.id;
                boolean edited;
                // Each pro id is matched to its stored value; a segment counts as edited when that
                // value is not zero. For example, auto slim id 1203 checks autoIntensity[1].
                if (id == 1203 || id == 1200 || id == 1201 || id == 1202) {
                    edited = GeometryUtil.isNotEqual(info.slimEditInfo.autoIntensity[slimModeIndex(id)], 0f);
                } else if (id == 800) {
                    edited = GeometryUtil.isNotEqual(info.boobsEditInfo.autoBoobIntensity, 0f);
                } else if (id == 2013) {
                    edited = info.buttsEditInfo.hasLiftEffect();
                } else if (id == 2014) {
                    edited = info.buttsEditInfo.hasPlumpEffect();
                } else if (id == 600) {
                    edited = GeometryUtil.isNotEqual(info.bellyEditInfo.intensity, 0f);
                } else if (id == 1000) {
                    edited = GeometryUtil.isNotEqual(info.stretchEditInfo.autoStretchIntensity, 0f);
                } else if (id == 1002) {
                    edited = GeometryUtil.isNotEqual(info.legsSlimEditInfo.autoSlimIntensity, 0f);
                } else if (id == 2020 || id == 2021 || id == 2022) {
                    edited = !GeometryUtil.isEqual(info.necksEditInfo.intensity[neckIndexFor(id)], 0f);
                } else {
                    edited = false;
                }
                // The first edited segment ends the search for this menu; the remaining segments
                // are not checked.
                if (edited) {
                    bean.usedPro = true;
                    break;
                }
            }
            if (bean.usedPro) {
                used = true;
            }
        }
        // Stops as soon as any auto pro item is used.
        if (used) {
            return true;
        }
        // Manual items are checked through each part's own usage test rather than a single
        // intensity.
        for (MenuBean bean : manualMenus) {
            bean.usedPro = false;
            if (!bean.pro) {
                continue;
            }
            for (EditSegment<BodyAllEditInfo> segment : segmentList) {
                BodyAllEditInfo info = segment.editInfo;
                if (info == null) {
                    continue;
                }
                int id = bean.id;
                boolean edited;
                if (id == 1204) {
                    edited = info.slimEditInfo.usedManualSlim();
                } else if (id == 801) {
                    edited = info.boobsEditInfo.useManual();
                } else if (id == 2072) {
                    edited = info.buttsEditInfo.hasManualLiftEffect();
                } else if (id == 2073) {
                    edited = info.buttsEditInfo.hasManualPlumpEffect();
                } else if (id == 601) {
                    edited = info.bellyEditInfo.useManual();
                } else if (id == 1001) {
                    edited = info.stretchEditInfo.usedManualStretch();
                } else if (id == 1003) {
                    edited = info.legsSlimEditInfo.usedManualSlim();
                } else {
                    edited = false;
                }
                if (edited) {
                    bean.usedPro = true;
                    break;
                }
            }
            if (bean.usedPro) {
                used = true;
            }
        }
        return used;
    }

    /**
     * Loads the last manual slim entry's pose into the slim overlay. An entry without a pose takes
     * a copy of the overlay's current pose, so a new entry starts where the overlay stood.
     */
    private void updateSlimControl() {
        if (slimControlView == null) {
            return;
        }
        // Without a segment, or while the panel is inactive, only the visibility is updated.
        if (currentSegment == null || !isActive()) {
            updateControlVisibility();
            return;
        }
        SlimEditInfo.ManualSlimInfo info = getSlimManualInfo();
        SlimControlPos pos = info.controlPos;
        if (pos == null && slimControlView.getCurrentPos() != null) {
            pos = slimControlView.getCurrentPos().copyInstance();
            info.controlPos = pos;
        }
        // The overlay receives a copy made by copyInstance, not the stored pose object.
        slimControlView.setPos(pos != null ? pos.copyInstance() : null);
        updateControlVisibility();
    }

    /**
     * Loads the last manual legs entry's pose into the leg-slim overlay, seeding the entry from
     * the overlay when it has none.
     */
    private void updateSlimLegsControl() {
        if (slimLegsControlView == null) {
            return;
        }
        if (currentSegment == null) {
            // With no segment the overlay's tag is cleared; otherwise the segment's toString value
            // becomes the tag.
            slimLegsControlView.setControlTag(null);
            updateControlVisibility();
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo info = getLegsManualInfo();
        SlimControlPos pos = info.controlPos;
        if (pos == null && slimLegsControlView.getCurrentPos() != null) {
            pos = slimLegsControlView.getCurrentPos().copyInstance();
            info.controlPos = pos;
        }
        slimLegsControlView.setControlTag(currentSegment.toString());
        slimLegsControlView.setPos(pos != null ? pos.copyInstance() : null);
        updateControlVisibility();
    }

    /**
     * Loads the last manual breast entry's pose into the breast overlay, seeding it from the
     * overlay when it has none. Unlike the slim version, the stored object itself is passed.
     */
    private void updateBoobsControl() {
        if (breastControlView == null) {
            return;
        }
        if (currentSegment == null) {
            updateControlVisibility();
            return;
        }
        BoobsEditInfo.ManualBreastInfo info = getBoobsManualInfo();
        BoobsEditInfo.BreastPos pos = info.breastPos;
        if (pos == null && breastControlView.getCurrentPos() != null) {
            pos = breastControlView.getCurrentPos().instanceCopy();
            info.breastPos = pos;
        }
        breastControlView.setPos(pos);
        updateControlVisibility();
    }

    /**
     * Loads the last manual belly entry's pose into bellyControlView, seeding the entry from the
     * overlay when it has none.
     */
    private void updateBreastPos() {
        if (bellyControlView == null) {
            return;
        }
        if (currentSegment == null) {
            updateControlVisibility();
            return;
        }
        BellyEditInfo.ManualBellyInfo info = getBellyManualInfo();
        BoobsEditInfo.BreastPos pos = info.breastPos;
        if (pos == null && bellyControlView.getCurrentPos() != null) {
            pos = bellyControlView.getCurrentPos().instanceCopy();
            info.breastPos = pos;
        }
        bellyControlView.setPos(pos);
        updateControlVisibility();
    }

    /**
     * Copies the current manual butt effect's center, size and angle into a new ButtPos for the
     * overlay. getCurrentButtEffect needs a selected menu, and it adds a default effect when the
     * segment has none.
     */
    private void updateButtControl() {
        if (buttControlView == null) {
            return;
        }
        if (currentSegment == null) {
            updateControlVisibility();
            return;
        }
        ArgumentChecker.checkNotNull(buttControlView);
        ButtsEditInfo.ManualEffect controlEffect = getCurrentButtEffect();
        ButtPos controlPos = new ButtPos();
        controlPos.centerX = controlEffect.centerX;
        controlPos.centerY = controlEffect.centerY;
        controlPos.width = controlEffect.width;
        controlPos.height = controlEffect.height;
        controlPos.radian = controlEffect.radian;

        // Unlike the other update methods, this does not recompute visibility.
        buttControlView.setButtPos(controlPos);
    }

    /**
     * Loads the last manual stretch entry's pose into the taller overlay, seeding the entry from
     * the overlay when it has none.
     */
    private void updateTallerControl() {
        if (tallerControlView == null) {
            return;
        }
        if (currentSegment == null) {
            updateControlVisibility();
            return;
        }
        StretchEditInfo.ManualStretchInfo info = getStretchManualInfo();
        StretchEditInfo.TallerPos pos = info.stretchPos;
        if (pos == null && tallerControlView.getCurrentPos() != null) {
            pos = tallerControlView.getCurrentPos().instanceCopy();
            info.stretchPos = pos;
        }
        tallerControlView.setPos(pos);
        updateControlVisibility();
    }

    /**
     * Detaches all six overlays and sets them to null, so the next selection rebuilds each one
     * with the container and viewport sizes of that moment.
     */
    private void removeControls() {
        if (slimControlView != null) {
            getContainerView().removeView(slimControlView);
            slimControlView = null;
        }
        if (breastControlView != null) {
            getContainerView().removeView(breastControlView);
            breastControlView = null;
        }
        if (bellyControlView != null) {
            getContainerView().removeView(bellyControlView);
            bellyControlView = null;
        }
        if (tallerControlView != null) {
            getContainerView().removeView(tallerControlView);
            tallerControlView = null;
        }
        if (slimLegsControlView != null) {
            getContainerView().removeView(slimLegsControlView);
            slimLegsControlView = null;
        }
        if (buttControlView != null) {
            getContainerView().removeView(buttControlView);
            buttControlView = null;
        }
    }

    /**
     * Order matters: a segment must be current before the menus are reloaded and before the first
     * snapshot is taken.
     */
    @Override
    protected void onPanelOpen() {
        super.onPanelOpen();

        // selectSegmentAt returns false both when no segment covers the cursor and when the
        // covering one is already current; in both cases createNewSegment is tried, and it may
        // refuse the range.
        if (!selectSegmentAt(getCurrentPosition())) {
            createNewSegment();
        }
        // Reloads the list for the current mode and reselects the remembered position, or 0 if
        // none is stored.
        refreshMenuData();
        bindBodySelectListeners();

        initRectSelectListener();
        // The picker is preselected and the rectangle view shown only in auto mode.
        boolean isAuto = menuMode == 1;
        if (isAuto) {
            bodySelectView.setSelected(true);
            setBodyViewVisible(true);
        }

        updateProState();
        refreshBodyDetection(videoEditor.getCurrentTime());
        // While editing, every body filter is on; on close, updateEditFlags(false) narrows them to
        // the parts that are used.
        updateEditFlags(true);
        // This first push becomes the oldest step in the session's history.
        pushStepSnapshot();
        updateLineViews(isAuto);
        setBottomTabVisible(true);

        refreshMenuEditMarks();
    }

    /**
     * Picks the new segment's range. It starts at 0 when the selected body has no segments yet,
     * otherwise at the timeline cursor, and ends at the next segment's start or at the duration.
     * For example, cursor 3000, next start 8000 and duration 20000 give 3000..8000. Returns false
     * when canAddSegment refuses.
     */
    private boolean createNewSegment() {
        long segStart = 0;
        if (!isEmptyList(SegmentPool.getInstance().findBodyAllSegmentsId(EditStatus.selectedBody))) {
            segStart = activity.getTimeLineView().getCursorTime();
        }
        long duration = videoEditor.getDuration();
        long segEnd = duration;
        EditSegment<BodyAllEditInfo> next = SegmentPool.getInstance().findNextBodyAllSegment(segStart, EditStatus.selectedBody);
        if (next != null) {
            segEnd = next.startTime;
        }
        if (!canAddSegment(segStart, segEnd)) {
            return false;
        }
        // If a segment already contains the start time, its data is copied so the new segment
        // begins with the same edits; otherwise a blank BodyAllEditInfo for the selected body is
        // used.
        EditSegment<BodyAllEditInfo> prev = SegmentPool.getInstance().findContainTimeBodyAllSegment(segStart, EditStatus.selectedBody);
        EditSegment<BodyAllEditInfo> newSegment;
        if (prev != null) {
            newSegment = prev.instanceCopy(false);
            newSegment.startTime = segStart;
            newSegment.endTime = segEnd;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = segStart;
            newSegment.endTime = segEnd;
            BodyAllEditInfo editInfo = new BodyAllEditInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = editInfo;
        }
        addSegmentToPool(newSegment);

        // The timeline entry uses the new segment's id, so later selectSegment and removeSegment
        // calls find it.
        activity.getTimeLineView().addSegment(newSegment.id, newSegment.startTime, newSegment.endTime, duration, true);
        currentSegment = newSegment;

        return true;
    }

    /**
     * Registers the whole segment and seven part sub-segments under the same id and time range;
     * deleteSegmentsById removes the same eight entries.
     */
    private void addSegmentToPool(EditSegment<BodyAllEditInfo> segment) {
        SegmentPool.getInstance().addBodyAllSegment(segment);

        long startTime = segment.startTime;
        long endTime = segment.endTime;

        SlimEditInfo slimEditInfo = segment.editInfo.slimEditInfo;
        SegmentPool.getInstance().addSlimSegment(createSubSegment(slimEditInfo, segment.id, startTime, endTime));

        BoobsEditInfo boobsEditInfo = segment.editInfo.boobsEditInfo;
        SegmentPool.getInstance().addBoobSegment(createSubSegment(boobsEditInfo, segment.id, startTime, endTime));

        BellyEditInfo bellyEditInfo = segment.editInfo.bellyEditInfo;
        SegmentPool.getInstance().addBellySegment(createSubSegment(bellyEditInfo, segment.id, startTime, endTime));

        StretchEditInfo stretchEditInfo = segment.editInfo.stretchEditInfo;
        SegmentPool.getInstance().addStretchSegment(createSubSegment(stretchEditInfo, segment.id, startTime, endTime));

        LegsSlimEditInfo legsSlimEditInfo = segment.editInfo.legsSlimEditInfo;
        SegmentPool.getInstance().addLegsSlimSegment(createSubSegment(legsSlimEditInfo, segment.id, startTime, endTime));

        ButtsEditInfo buttsEditInfo = segment.editInfo.buttsEditInfo;
        SegmentPool.getInstance().addButtSegment(createSubSegment(buttsEditInfo, segment.id, startTime, endTime));

        NecksEditInfo necksEditInfo = segment.editInfo.necksEditInfo;
        SegmentPool.getInstance().addNeckSegment(createSubSegment(necksEditInfo, segment.id, startTime, endTime));
    }

    /**
     * Each sub-segment holds the same part object that the whole segment's editInfo holds, so a
     * write through either is seen by both.
     */
    private <T extends BaseEditInfo> EditSegment<T> createSubSegment(T info, int id, long startTime, long endTime) {
        EditSegment<T> segT = new EditSegment<>(id);
        segT.startTime = startTime;
        segT.endTime = endTime;
        // Overwrites the part's targetIndex with the currently selected body, whatever it held
        // before.
        info.targetIndex = EditStatus.selectedBody;
        segT.editInfo = info;
        return segT;
    }

    /**
     * Scans all body segments and reports each used auto and manual item at most once per call,
     * however many segments use it.
     */
    @Override
    public void onSaveStatistics() {
        super.onSaveStatistics();
        List<EditSegment<BodyAllEditInfo>> allSegments = SegmentPool.getInstance().getBodyAllSegmentList();
        if (allSegments == null || allSegments.isEmpty()) {
            return;
        }
        boolean slim = false;

        boolean slim1 = false;
        boolean slim2 = false;
        boolean slim3 = false;
        boolean slim4 = false;

        boolean boob = false;
        boolean belly = false;
        boolean stretch = false;
        boolean slimLegs = false;
        boolean lift = false;
        boolean plump = false;

        boolean slimMy = false;
        boolean slimManual = false;
        boolean boobMy = false;
        boolean bellyMy = false;
        boolean buttMy = false;
        boolean plumpMy = false;

        boolean stretchMy = false;
        boolean slimLegsMy = false;

        boolean necksNect = false;
        boolean necksShoulder = false;
        boolean necksBroad = false;

        for (EditSegment<BodyAllEditInfo> segment : allSegments) {
            if (segment.editInfo == null) {
                continue;
            }
            SlimEditInfo slimInfo = segment.editInfo.slimEditInfo;
            // Auto slim slots map to event names as follows: slot 0 waist2, slot 1 slim, slot 2
            // waist1, slot 3 waist3.
            if (GeometryUtil.isNotEqual(slimInfo.autoIntensity[0], 0f)) {
                slim = true;
                slim3 = true;
            }
            if (GeometryUtil.isNotEqual(slimInfo.autoIntensity[1], 0f)) {
                slim = true;
                slim1 = true;
            }
            if (GeometryUtil.isNotEqual(slimInfo.autoIntensity[2], 0f)) {
                slim = true;
                slim2 = true;
            }
            if (GeometryUtil.isNotEqual(slimInfo.autoIntensity[3], 0f)) {
                slim = true;
                slim4 = true;
            }
            if (slimInfo.usedManualSlim()) {
                slimMy = true;
                slimManual = true;
            }

            BoobsEditInfo boobInfo = segment.editInfo.boobsEditInfo;
            if (GeometryUtil.isNotEqual(boobInfo.autoBoobIntensity, 0f)) {
                slim = true;
                boob = true;
            }
            if (boobInfo.useManual()) {
                slimMy = true;
                boobMy = true;
            }

            BellyEditInfo bellyInfo = segment.editInfo.bellyEditInfo;
            if (GeometryUtil.isNotEqual(bellyInfo.intensity, 0f)) {
                slim = true;
                belly = true;
            }
            if (bellyInfo.useManual()) {
                slimMy = true;
                bellyMy = true;
            }

            StretchEditInfo stretchInfo = segment.editInfo.stretchEditInfo;
            if (GeometryUtil.isNotEqual(stretchInfo.autoStretchIntensity, 0f)) {
                slim = true;
                stretch = true;
            }
            if (stretchInfo.usedManualStretch()) {
                slimMy = true;
                stretchMy = true;
            }

            LegsSlimEditInfo legsInfo = segment.editInfo.legsSlimEditInfo;
            if (GeometryUtil.isNotEqual(legsInfo.autoSlimIntensity, 0f)) {
                slim = true;
                slimLegs = true;
            }
            if (legsInfo.usedManualSlim()) {
                slimMy = true;
                slimLegsMy = true;
            }

            ButtsEditInfo buttInfo = segment.editInfo.buttsEditInfo;
            if (buttInfo.hasLiftEffect()) {
                slim = true;
                lift = true;
            }
            if (buttInfo.hasPlumpEffect()) {
                slim = true;
                plump = true;
            }
            // For manual butt items only the last lift or plump effect is checked, and it counts
            // only when hasEffect is true.
            ButtsEditInfo.Effect manualButtLift = buttInfo.getLastManualLiftEffect();
            if (manualButtLift != null && manualButtLift.hasEffect()) {
                slimMy = true;
                buttMy = true;
            }
            ButtsEditInfo.Effect manualButtPlump = buttInfo.getLastManualPlumpEffect();
            if (manualButtPlump != null && manualButtPlump.hasEffect()) {
                slimMy = true;
                plumpMy = true;
            }

            NecksEditInfo necksInfo = segment.editInfo.necksEditInfo;
            // The neck checks form an else-if chain, so each segment counts only the first
            // non-zero of its three slots.
            if (!GeometryUtil.isEqual(necksInfo.intensity[0], 0f)) {
                slim = true;
                necksNect = true;
            } else if (!GeometryUtil.isEqual(necksInfo.intensity[1], 0f)) {
                slim = true;
                necksShoulder = true;
            } else if (!GeometryUtil.isEqual(necksInfo.intensity[2], 0f)) {
                slim = true;
                necksBroad = true;
            }
        }
        // Any auto item, the neck ones included, triggers the general auto event.
        if (slim) {
            EditAnalytics.bodyAutoDone();
        }

        if (slim1) {
            EditAnalytics.bodyAutoItemDone("slim");
        }
        if (slim2) {
            EditAnalytics.bodyAutoItemDone("waist1");
        }
        if (slim3) {
            EditAnalytics.bodyAutoItemDone("waist2");
        }
        if (slim4) {
            EditAnalytics.bodyAutoItemDone("waist3");
        }
        if (boob) {
            EditAnalytics.bodyAutoItemDone("boob");
        }
        if (belly) {
            EditAnalytics.bodyAutoItemDone("belly");
        }
        if (stretch) {
            EditAnalytics.bodyAutoItemDone("logger");
        }
        if (slimLegs) {
            EditAnalytics.bodyAutoItemDone("legs");
        }
        if (lift) {
            EditAnalytics.bodyAutoItemDone("hip");
        }
        if (plump) {
            EditAnalytics.bodyAutoItemDone("plump");
        }

        if (necksNect) {
            EditAnalytics.bodyAutoItemDone("nect");
        }
        if (necksShoulder) {
            EditAnalytics.bodyAutoItemDone("shoulder");
        }
        if (necksBroad) {
            EditAnalytics.bodyAutoItemDone("broad");
        }

        // Any manual item triggers the general manual event.
        if (slimMy) {
            EditAnalytics.bodyManualDone();
        }
        if (slimManual) {
            EditAnalytics.bodyManualItemDone("slim");
        }
        if (boobMy) {
            EditAnalytics.bodyManualItemDone("boob");
        }
        if (bellyMy) {
            EditAnalytics.bodyManualItemDone("belly");
        }
        if (buttMy) {
            EditAnalytics.bodyManualItemDone("hip");
        }
        if (plumpMy) {
            EditAnalytics.bodyManualItemDone("plump");
        }

        if (stretchMy) {
            EditAnalytics.bodyManualItemDone("longer");
        }
        if (slimLegsMy) {
            EditAnalytics.bodyManualItemDone("legs");
        }
    }

    /**
     * When inactive, the step passed in is applied if it is null or has edit type 49. When active,
     * the local stack's next step is used and the UI is resynced to that step's menu.
     */
    @Override
    public void onRedo(EditStep step) {
        if (step == null || step.editType == 49) {
            if (!isActive()) {
                // A null step deletes every body segment in applyStep.
                applyStep((SegmentStep<BodyAllEditInfo>) step);
                updateProState();
            } else {
                SegmentStep<BodyAllEditInfo> curStep = stepStacker.next();
                applyStep(curStep);

                // After the pool changes, the segment under the cursor is reselected and playback
                // stops if the selection moved.
                selectSegmentAndStop(getCurrentPosition());

                updateProState();

                updateUndoRedoState();
                // curStep is dereferenced here, so this path relies on the stack having a next
                // step.
                refreshAllControls(curStep.currentStepMenuId);

                refreshMenuEditMarks();
            }
        }
    }

    /**
     * When inactive, toStep is applied only if fromStep is a body step and toStep is either null
     * or a body step; a null toStep clears all body segments. When active, the local stack steps
     * back.
     */
    @Override
    public void onUndo(EditStep fromStep, EditStep toStep) {
        if (!isActive()) {
            boolean isFromValid = fromStep != null && fromStep.editType == 49;
            boolean isToValid = toStep == null || toStep.editType == 49;
            // The non-short-circuit & is used, but both operands are plain booleans, so the result
            // matches &&.
            if (isFromValid & isToValid) {
                applyStep((SegmentStep<BodyAllEditInfo>) toStep);
                updateProState();
            }
        } else {
            SegmentStep<BodyAllEditInfo> curStep = stepStacker.prev();
            applyStep(curStep);

            selectSegmentAndStop(getCurrentPosition());

            updateProState();

            updateUndoRedoState();
            refreshAllControls(curStep.currentStepMenuId);

            refreshMenuEditMarks();
        }
    }

    /**
     * Reselects the menu (nothing happens for a negative id), resets the bar, then reloads the
     * pose of every overlay that exists. Each updater returns early for an overlay that was never
     * built.
     */
    private void refreshAllControls(int menuId) {
        selectMenuById(menuId);
        updateSeekBarProgress();

        updateSlimControl();
        updateBoobsControl();
        updateBreastPos();
        updateButtControl();
        updateTallerControl();
        updateSlimLegsControl();
    }

    /**
     * Applies a step replayed by the activity and refreshes the pro state, without touching the
     * local history.
     */
    @Override
    public void onRestoreStep(EditStep step) {
        applyStep((SegmentStep<BodyAllEditInfo>) step);
        updateProState();
    }

    /**
     * Reverts the pool to the last edit-type 49 step in the activity history and drops this
     * session's steps. If there is no such step, applyStep(null) removes all body segments.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        SegmentStep<BodyAllEditInfo> firstSegmentStep = (SegmentStep<BodyAllEditInfo>) activity.getLastEditStep(49);
        applyStep(firstSegmentStep);
        stepStacker.clear();
    }

    /**
     * Steps created by this panel carry this type; onRedo, onUndo and onCancel only act on steps
     * with it.
     */
    @Override
    protected int getEditType() {
        return 49;
    }

    /**
     * After the base class finishes, the latest local snapshot is moved into the activity history.
     */
    @Override
    public void onDone() {
        super.onDone();
        restoreUnfinishedStep();
    }

    @Override
    public void onProStateChanged() {
        super.onProStateChanged();
        updateProState();
    }

    /**
     * Reflects the last updateProState result, not a fresh scan.
     */
    @Override
    public boolean isProUsed() {
        return proEnabled;
    }

    /**
     * Groups menu ids into panel types. For example, 1200 to 1204 all give WAIST. Ids not listed,
     * and a null menu, give null.
     */
    @Override
    public PanelType getPanelType() {
        if (selectedMenu == null) {
            return null;
        }
        int id = selectedMenu.id;
        if (id == 1203 || id == 1200 || id == 1201 || id == 1202 || id == 1204) {
            return PanelType.WAIST;
        } else if (id == 800 || id == 801) {
            return PanelType.BOOB;
        } else if (id == 600 || id == 601) {
            return PanelType.BELLY;
        } else if (id == 1000 || id == 1001) {
            return PanelType.LONGER;
        } else if (id == 1002 || id == 1003) {
            return PanelType.LEGS;
        } else if (id == 1004 || id == 1005) {
            return PanelType.STRAIGHT;
        } else if (id == 2013 || id == 2072) {
            return PanelType.HIP;
        } else if (id == 2014 || id == 2073) {
            return PanelType.PLUMP;
        } else if (id == 2021 || id == 2020 || id == 2022) {
            return PanelType.SHOULDER;
        } else if (id == 3100 || id == 3102 || id == 3101 || id == 3104 || id == 3103) {
            return PanelType.ARMS;
        }
        return null;
    }

    /**
     * Holding the compare button pauses every body effect on ACTION_DOWN and resumes them on
     * ACTION_UP; the butt filter is disabled and re-enabled instead of paused. Other actions
     * change no flags but still refresh the preview and visibility.
     */
    @Override
    public void onCompareTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getBodyShapeFilter().setSlimPaused(true);
            videoEditor.getBodyShapeFilter().setStretchPaused(true);
            videoEditor.getBodyShapeFilter().setLegsSlimPaused(true);
            videoEditor.getBoobNeckFilter().setBoobPaused(true);
            videoEditor.getBellyFilter().setBellyPaused(true);
            videoEditor.getButtFilter().setButtEnabled(false);
            videoEditor.getBoobNeckFilter().setNeckPaused(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getBodyShapeFilter().setSlimPaused(false);
            videoEditor.getBodyShapeFilter().setStretchPaused(false);
            videoEditor.getBodyShapeFilter().setLegsSlimPaused(false);
            videoEditor.getBoobNeckFilter().setBoobPaused(false);
            videoEditor.getBellyFilter().setBellyPaused(false);
            videoEditor.getButtFilter().setButtEnabled(true);
            videoEditor.getBoobNeckFilter().setNeckPaused(false);
        }
        updatePreview();
        updateControlVisibility();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_beauty_body_panel2;
    }

    /**
     * Body detection reruns only for frames rendered while the video is not playing and the panel
     * is not paused.
     */
    @Override
    public void onFrameRendered(long videoPtsUs, int decodeIndex) {
        if (videoEditor == null || videoEditor.isPlaying() || isPaused()) {
            return;
        }
        refreshBodyDetection(videoEditor.getCurrentTime());
    }

    /**
     * Posted to the UI thread. The destroyed check runs inside the task because the panel may be
     * torn down before it runs.
     */
    @Override
    public void onTimeChanged(long editPtsUs) {
        if (isPaused()) return;
        ThreadUtils.runOnUi(() -> {
            if (isDestroyed()) {
                return;
            }
            refreshBodyDetection(editPtsUs);
            updateControlVisibility();
        });
    }

    @Override
    public void onTimeLineSeek(long currentTime, long startTime, long endTime, long clipDuration) {
        // Skipped while ClickThrottle is locked.
        if (ClickThrottle.isLocked() || isPaused()) {
            return;
        }
        // isPaused is checked again on the UI thread, because the state can change between posting
        // and running.
        ThreadUtils.runOnUi(() -> {
            if (isPaused()) {
                return;
            }
            refreshBodyDetection(currentTime);
        });
    }

    /**
     * Skipped while ClickThrottle is locked or the panel is paused.
     */
    @Override
    public void onSegmentDragged(long segmentId, long startTime, long endTime, long dTime, long clipDuration, boolean isLeft) {
        if (ClickThrottle.isLocked() || isPaused()) {
            return;
        }
        // Detection follows the dragged segment's start time; the bar is only refreshed when no
        // body segment contains that start.
        ThreadUtils.runOnUi(() -> {
            refreshBodyDetection(startTime);
            EditSegment<BodyAllEditInfo> segment = SegmentPool.getInstance().findContainTimeBodyAllSegment(startTime, EditStatus.selectedBody);
            if (segment == null) {
                updateSeekBarProgress();
            }
        });
    }

    /**
     * Overlay visibility depends on the play state, so it is recomputed on the UI thread after
     * each change.
     */
    @Override
    public void onPlayStateChanged() {
        if (isPaused()) return;
        ThreadUtils.runOnUi(() -> {
            if (isDestroyed()) {
                return;
            }
            updateControlVisibility();
        });
    }

    /**
     * Mode is reset first, then pro tags, the body view, the bars and the overlays are hidden. The
     * overlays are removed only after that last visibility pass, and the filters are narrowed
     * afterwards.
     */
    @Override
    protected void onPanelClose() {
        super.onPanelClose();

        resetMenuMode();

        updateProState();
        setBodyViewVisible(false);
        sbAdjustOneDir.setVisibility(View.INVISIBLE);
        sbAdjustBiDir.setVisibility(View.INVISIBLE);
        updateControlVisibility();
        removeControls();
        bodySelectView.setSelected(false);
        bodySelectView.setVisibility(View.INVISIBLE);
        updateEditFlags(false);
        setBottomTabVisible(false);
    }

    /**
     * One-time setup. onPanelOpen relies on the picker view, the menu lists, the adapter and the
     * bar listeners being ready.
     */
    @Override
    protected void onPanelInit() {
        super.onPanelInit();
        bodySelectView = activity.multiBodyIv;
        loadMenus();
        initMenuRecycler();
        bindControlListeners();
    }

    /**
     * While editing, every body filter is turned on so changes preview at once. When editing ends,
     * each filter stays on only if some segment uses that part, auto or manual; the butt filter
     * stays on either way.
     */
    private void updateEditFlags(boolean isEdit) {
        if (isEdit) {
            videoEditor.getBodyShapeFilter().setSlimEnabled(true);
            videoEditor.getBodyShapeFilter().setStretchEnabled(true);
            videoEditor.getBodyShapeFilter().setLegsSlimEnabled(true);
            videoEditor.getBoobNeckFilter().setBoobEnabled(true);
            videoEditor.getBellyFilter().setBellyEnabled(true);
            videoEditor.getButtFilter().setButtEnabled(true);
            videoEditor.getBoobNeckFilter().setNeckEnabled(true);
        } else {
            List<EditSegment<BodyAllEditInfo>> infoList = SegmentPool.getInstance().getBodyAllSegmentList();
            // With no segments the filter flags are left as they were.
            if (infoList == null || infoList.isEmpty()) {
                return;
            }
            boolean slim = false;
            boolean boobs = false;
            boolean bellys = false;
            boolean stretch = false;
            boolean slimLegs = false;
            boolean necks = false;
            for (EditSegment<BodyAllEditInfo> segment : infoList) {
                if (segment.editInfo == null) {
                    continue;
                }

                SlimEditInfo slimEditInfo = segment.editInfo.slimEditInfo;
                // Any non-zero slot of the four auto slim intensities is enough to keep the slim
                // filter on.
                for (int i = 0; i < slimEditInfo.autoIntensity.length; i++) {
                    if (GeometryUtil.isNotEqual(slimEditInfo.autoIntensity[i], 0f)) {
                        slim = true;
                        break;
                    }
                }
                if (slimEditInfo.usedManualSlim()) {
                    slim = true;
                }

                BoobsEditInfo boobsEditInfo = segment.editInfo.boobsEditInfo;
                if (GeometryUtil.isNotEqual(boobsEditInfo.autoBoobIntensity, 0f) || boobsEditInfo.useManual()) {
                    boobs = true;
                }

                BellyEditInfo bellyEditInfo = segment.editInfo.bellyEditInfo;
                if (GeometryUtil.isNotEqual(bellyEditInfo.intensity, 0f) || bellyEditInfo.useManual()) {
                    bellys = true;
                }

                StretchEditInfo stretchEditInfo = segment.editInfo.stretchEditInfo;
                if (GeometryUtil.isNotEqual(stretchEditInfo.autoStretchIntensity, 0f)
                        || stretchEditInfo.usedManualStretch()) {
                    stretch = true;
                }

                LegsSlimEditInfo legsSlimEditInfo = segment.editInfo.legsSlimEditInfo;
                if (GeometryUtil.isNotEqual(legsSlimEditInfo.autoSlimIntensity, 0f) || legsSlimEditInfo.usedManualSlim()) {
                    slimLegs = true;
                }

                NecksEditInfo necksEditInfo = segment.editInfo.necksEditInfo;
                if (necksEditInfo.adjusted()) {
                    necks = true;
                }
            }
            videoEditor.getBodyShapeFilter().setSlimEnabled(slim);
            videoEditor.getBoobNeckFilter().setBoobEnabled(boobs);
            videoEditor.getBellyFilter().setBellyEnabled(bellys);
            videoEditor.getBodyShapeFilter().setStretchEnabled(stretch);
            videoEditor.getBodyShapeFilter().setLegsSlimEnabled(slimLegs);
            videoEditor.getButtFilter().setButtEnabled(true);
            videoEditor.getBoobNeckFilter().setNeckEnabled(necks);
        }
    }

    /**
     * Mode 1 loads the auto list; any other value, including 0 after close, loads the manual list.
     */
    private void refreshMenuData() {
        if (menuAdapter == null) {
            return;
        }
        if (menuMode == 1) {
            menuAdapter.setData(autoMenus);
        } else {
            menuAdapter.setData(manualMenus);
        }

        // The position defaults to 0 when none is stored for this mode.
        Integer menuPosition = menuPositions.get(menuMode);
        // The adapter's selection is marked first, then the selection for that position is
        // triggered.
        menuAdapter.changeSelectPosition(menuPosition != null ? menuPosition : 0);
        menuAdapter.callSelectPosition(menuPosition != null ? menuPosition : 0);
    }

    /**
     * Reads the body detection result for the given time and updates the no-body tip, the picker
     * and the rectangles. It does nothing once the panel is released.
     */
    private void refreshBodyDetection(long timeUs) {
        if (released) {
            return;
        }
        float[] rects = BodyDetector.getBodyInfo(timeUs);
        // A body counts as present only when the array exists and its first value is greater than
        // 1.
        boolean hasBody = rects != null && rects[0] > 1;
        updateNoBodyTip(rects);
        if (!hasBody) {
            onNoTargetDetected(bodySelectView);
            activity.getRectSelectView().setRects(null);
            return;
        }
        onTargetDetected();
        // The picker is visible only in auto mode when a body is found.
        bodySelectView.setVisibility(menuMode != 1 ? View.INVISIBLE : View.VISIBLE);
        // Rectangles are drawn only while the picker is selected; FaceRectUtils turns the flat
        // array into RectF bounds.
        if (bodySelectView.isSelected()) {
            activity.getRectSelectView().setSelectRect(EditStatus.selectedBody);
            RectF[] bounds = FaceRectUtils.toRectArray(rects);
            activity.getRectSelectView().setRects(bounds);
        }
        showBodySelectTip(rects);
    }

    /**
     * Runs once, guarded by the EditStatus flag, and never in manual mode. It stops playback,
     * selects the picker, draws the rectangles and shows the choose-body tip.
     */
    private void showBodySelectTip(float[] rects) {
        if (EditStatus.showedMultiBodySelect || menuMode == 2) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.updatePlayState();
        activity.getRectSelectView().setSelectRect(EditStatus.selectedBody);
        activity.getRectSelectView().setRects(FaceRectUtils.toRectArray(rects));
        bodySelectView.setSelected(true);
        showDetectTip(com.weltetec.xt.detect.DetectHelper.DetectTarget.BODY, getString(R.string.choose_body_tip));
    }

    /**
     * The tip shows only when the detection array exists and its first value is 0, the video is
     * paused, a menu is selected and the mode is auto; a null array hides it.
     */
    private void updateNoBodyTip(float[] rects) {
        boolean showNoBody = rects != null && rects[0] == 0 && !activity.isVideoPlaying() && selectedMenu != null && menuMode == 1;
        activity.setNoTargetTip(showNoBody, getString(R.string.no_body_tip));
    }

    /**
     * Shown for the four auto slim items until the TipPrefs flag is stored, which happens right
     * after the first showing.
     */
    private void showSlimTipOnce(MenuBean bean) {
        int id = bean.id;
        if ((id == 1203 || id == 1200 || id == 1201 || id == 1202)
                && !TipPrefs.getBoolean("EDIT.Beauty_Body2", false)) {
            activity.showTimedTip(true, getString(R.string.edit_beauty_body_silm_tip), -ScreenUtils.dpToPx(30.0f), 2000L);
            TipPrefs.putBoolean("EDIT.Beauty_Body2", true);
        }
    }

    /**
     * Every tap on a rectangle schedules the delayed picker click. Choosing a different valid body
     * stops playback, switches the selection, finds or creates that body's segment, refreshes
     * controls without changing the menu (-1), and pushes a snapshot.
     */
    private void initRectSelectListener() {
        activity.getRectSelectView().setRectSelectListener(index -> {
            scheduleDelayedClick();
            updateControlVisibility();
            // A negative index, or the body already selected, skips the switch.
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                EditStatus.selectedBody = index;
                activity.getRectSelectView().setSelectRect(index);
                if (!selectSegmentAt(getCurrentPosition())) {
                    createNewSegment();
                }
                refreshAllControls(-1);
                pushStepSnapshot();
            }
        });
    }

    /**
     * Clicks the picker 500 ms later, but only if the panel is still active, not destroyed, and no
     * newer call has been made; each call raises the token so only the latest one fires.
     */
    private void scheduleDelayedClick() {
        int curToken = ++clickToken;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isActive()) {
                return;
            }
            if (isDestroyed()) {
                return;
            }
            if (curToken != clickToken) {
                return;
            }
            bodySelectView.callOnClick();
        }, 500L);
    }

    private void bindBodySelectListeners() {
        initBodySelectClick();
    }

    /**
     * Selecting the picker stops playback and reruns detection so the rectangles are drawn;
     * deselecting it clears them.
     */
    private void initBodySelectClick() {
        bodySelectView.setOnClickListener(v -> {
            if (!bodySelectView.isSelected()) {
                bodySelectView.setSelected(true);
                activity.stopVideo();
                activity.updatePlayState();
                refreshBodyDetection(videoEditor.getCurrentTime());
            } else {
                bodySelectView.setSelected(false);
                activity.getRectSelectView().setRects(null);
            }
        });
    }

    /**
     * Returns true only when the segment at the time is different from the current one, moving the
     * timeline highlight to it. Returns false when there is none or it is already current, leaving
     * currentSegment unchanged.
     */
    private boolean selectSegmentAt(long currentPositionUs) {
        EditSegment<BodyAllEditInfo> segment = SegmentPool.getInstance().findContainTimeBodyAllSegment(currentPositionUs, EditStatus.selectedBody);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeLineView().selectSegment(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getTimeLineView().selectSegment(segment.id, true);
            return true;
        }
        return false;
    }

    /**
     * Same as selectSegmentAt, plus stopping the video when the selection moved.
     */
    private boolean selectSegmentAndStop(long currentPositionUs) {
        boolean bool = selectSegmentAt(currentPositionUs);
        if (bool) {
            activity.stopVideo();
        }
        return bool;
    }

    /**
     * Shows or hides the rectangle view in body mode (setFace(false)); hiding also clears its
     * rectangles.
     */
    private void setBodyViewVisible(boolean visible) {
        activity.getRectSelectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getRectSelectView().setFace(false);
        if (!visible) {
            activity.getRectSelectView().setRects(null);
        }
    }

    /**
     * A negative id changes nothing. A current segment without editInfo clears the selection.
     * Otherwise the tab is switched when the id belongs to the other list, then the item is marked
     * and centered. An id that is not found leaves index -1 and keeps the previous selectedMenu.
     */
    private void selectMenuById(int menuId) {
        if (menuId < 0) {
            return;
        }
        // Dereferences currentSegment, so callers with a non-negative id need a segment.
        if (currentSegment.editInfo == null) {
            menuAdapter.changeSelectPosition(-1);
            selectedMenu = null;
            return;
        }
        boolean isManual = false;
        for (MenuBean manualMenu : manualMenus) {
            if (manualMenu.id == menuId) {
                isManual = true;
                break;
            }
        }
        if (isManual && menuMode == 1) {
            showManualPanel();
            updateLineViews(false);
        } else if (!isManual && menuMode == 2) {
            showAutoPanel();
            updateLineViews(true);
        }

        int index = -1;
        List<MenuBean> sourceList = isManual ? manualMenus : autoMenus;
        for (int i = 0; i < sourceList.size(); i++) {
            MenuBean bean = sourceList.get(i);
            if (bean.id == menuId) {
                selectedMenu = bean;
                index = i;
                break;
            }
        }
        menuAdapter.changeSelectPosition(index);
        RecyclerScrollHelper.scrollToCenter(rvBody, index, true);
        updateControlVisibility();
    }

    /**
     * Hands the latest local snapshot to the activity history unless that same object is already
     * its last body step, then clears the local stack.
     */
    private void restoreUnfinishedStep() {
        SegmentStep<BodyAllEditInfo> currentHistoryStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (currentHistoryStep != null) {
            EditStep editStep = activity.getLastEditStep(49);
            if (currentHistoryStep != editStep) {
                activity.addEditStep(currentHistoryStep);
            }
        }
    }

    /**
     * Brings SegmentPool in line with a snapshot. Segments in both get their values copied in
     * place, segments only in the snapshot are recreated from a copy, and pool segments missing
     * from the snapshot are deleted. A null step or null list deletes them all.
     */
    private void applyStep(SegmentStep<BodyAllEditInfo> step) {
        // The body is switched first, so restoreSegment can highlight a segment when it belongs to
        // the step's body.
        switchPerson(step);
        List<Integer> allSegmentsId = SegmentPool.getInstance().findBodyAllSegmentsId();
        if (step == null || step.segments == null) {
            for (Integer id : allSegmentsId) {
                deleteSegment(id);
            }
        } else {
            for (EditSegment<BodyAllEditInfo> segment : step.segments) {
                boolean isCopy = false;
                for (int id : allSegmentsId) {
                    if (segment.id == id) {
                        copySegmentIntensity(segment);
                        isCopy = true;
                        break;
                    }
                }
                if (!isCopy) {
                    restoreSegment(segment);
                }
            }

            for (int id : allSegmentsId) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
        }
        // The filters follow the panel state: all on while active, narrowed to used parts
        // otherwise.
        updateEditFlags(isActive());
        updatePreview();
    }

    /**
     * A null step means body 0. When inactive only the index changes. When active, playback stops,
     * detection reruns, a tip shows the 1-based body number (index 2 shows 3), and currentSegment
     * is cleared for the caller to reselect.
     */
    private void switchPerson(SegmentStep<BodyAllEditInfo> step) {
        int targetIndex = step != null ? step.person : 0;
        if (targetIndex == EditStatus.selectedBody) {
            return;
        }
        if (!isActive()) {
            EditStatus.selectedBody = targetIndex;
            return;
        }
        activity.stopVideo();
        activity.updatePlayState();
        EditStatus.selectedBody = targetIndex;
        bodySelectView.setSelected(true);
        refreshBodyDetection(videoEditor.getCurrentTime());
        String string = String.format(getString(R.string.switch_body), targetIndex + 1);
        activity.showTopTip(true, string);
        currentSegment = null;
    }

    /**
     * Copies values from the snapshot into the live pool segment with the same id. Because the
     * part sub-segments share these part objects, copying in place keeps them in step. Neck
     * intensities are copied element by element over the snapshot array's length.
     */
    private void copySegmentIntensity(EditSegment<BodyAllEditInfo> step) {
        EditSegment<BodyAllEditInfo> segment = SegmentPool.getInstance().findBodyAllSegment(step.id);
        segment.editInfo.slimEditInfo.changeIntensity(step.editInfo.slimEditInfo);
        segment.editInfo.boobsEditInfo.changeIntensity(step.editInfo.boobsEditInfo);
        segment.editInfo.bellyEditInfo.changeIntensity(step.editInfo.bellyEditInfo);
        segment.editInfo.buttsEditInfo.copyFrom(step.editInfo.buttsEditInfo);
        segment.editInfo.stretchEditInfo.changeIntensity(step.editInfo.stretchEditInfo);
        segment.editInfo.legsSlimEditInfo.changeIntensity(step.editInfo.legsSlimEditInfo);
        System.arraycopy(step.editInfo.necksEditInfo.intensity, 0, segment.editInfo.necksEditInfo.intensity, 0, step.editInfo.necksEditInfo.intensity.length);

        segment.startTime = step.startTime;
        segment.endTime = step.endTime;

        activity.getTimeLineView().updateSegmentTime(step.id, step.startTime, step.endTime);
    }

    /**
     * A copy is registered so the snapshot itself stays unchanged for later undo and redo. The
     * timeline highlights it only when it belongs to the selected body and the panel is active.
     */
    private void restoreSegment(EditSegment<BodyAllEditInfo> step) {
        EditSegment<BodyAllEditInfo> segment = step.instanceCopy(true);
        addSegmentToPool(segment);
        boolean targetSegment = step.editInfo.targetIndex == EditStatus.selectedBody && isActive();
        activity.getTimeLineView().insertSegment(segment.id, segment.startTime, segment.endTime, videoEditor.getDuration(), targetSegment, false);
    }

    /**
     * Removes the segment from the pool and the timeline, and clears currentSegment when it was
     * the one removed.
     */
    private void deleteSegment(int id) {
        deleteSegmentsById(id);

        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimeLineView().removeSegment(id);
    }

    /**
     * Removes the whole-body entry and all seven part entries that addSegmentToPool registered
     * under this id.
     */
    private void deleteSegmentsById(int id) {
        SegmentPool.getInstance().deleteBodyAllSegment(id);
        SegmentPool.getInstance().deleteSlimSegment(id);
        SegmentPool.getInstance().deleteBoobSegment(id);
        SegmentPool.getInstance().deleteBellySegment(id);
        SegmentPool.getInstance().deleteStretchSegment(id);
        SegmentPool.getInstance().deleteLegsSlimSegment(id);
        SegmentPool.getInstance().deleteButtSegment(id);
        SegmentPool.getInstance().deleteNeckSegment(id);
    }

    /**
     * Stores the taller overlay's normalized lines and its pose into the last manual stretch
     * entry.
     */
    private void saveTallerPos() {
        if (currentSegment == null) {
            return;
        }
        StretchEditInfo.ManualStretchInfo info = getStretchManualInfo();
        info.adjustTop = tallerControlView.getNormalizeBottomLine();
        info.adjustBottom = tallerControlView.getNormalizeTopLine();
        info.stretchPos = tallerControlView.getCurrentPos();
    }

    /**
     * Stores the pose plus a normalized center and radius: the center is divided by the control
     * width and height, the radius by the width. For example, center (540, 675) in a 1080x1350
     * control gives 0.5, 0.5, and radius 108 gives 0.1.
     */
    private void saveBoobsPos() {
        if (currentSegment == null) {
            return;
        }
        BoobsEditInfo.ManualBreastInfo info = getBoobsManualInfo();
        BoobsEditInfo.BreastPos pos = breastControlView.getCurrentPos();
        info.breastPos = pos;
        info.centerX = pos.getCenterX() / breastControlView.getSizeWidth();
        info.centerY = pos.getCenterY() / breastControlView.getSizeHeight();
        info.radius = pos.getRadius() / breastControlView.getSizeWidth();
    }

    /**
     * Same normalization as saveBoobsPos, using the belly overlay and the last manual belly entry.
     */
    private void saveBellyPos() {
        if (currentSegment == null) {
            return;
        }
        BellyEditInfo.ManualBellyInfo info = getBellyManualInfo();
        BoobsEditInfo.BreastPos pos = bellyControlView.getCurrentPos();
        info.breastPos = pos;
        info.centerX = pos.getCenterX() / bellyControlView.getSizeWidth();
        info.centerY = pos.getCenterY() / bellyControlView.getSizeHeight();
        info.radius = pos.getRadius() / bellyControlView.getSizeWidth();
    }

    /**
     * Calls getSlimManualInfo before the overlay check, so it needs currentSegment even when the
     * slim overlay is missing.
     */
    private void saveSlimControlPos() {
        SlimEditInfo.ManualSlimInfo info = getSlimManualInfo();
        if (slimControlView == null) return;
        SlimControlPos pos = slimControlView.getCurrentPos();
        info.controlPos = pos;
    }

    /**
     * Stores the slim overlay's corners and angle into the last manual slim entry. The corners are
     * taken from the overlay given the viewport's top-left offset inside the container.
     */
    private void saveSlimRect() {
        if (slimControlView == null
                || currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        Size controlPreviewSize = videoEditor.getViewportInfo().getViewportSize();
        // Same centering as initSlimControl, e.g. a 1920-high container and a 1350-high viewport
        // give top 285.
        float top = (getContainerView().getHeight() - controlPreviewSize.getHeight()) * 0.5f;
        float left = (getContainerView().getWidth() - controlPreviewSize.getWidth()) * 0.5f;
        PointF leftTop = slimControlView.getSlimTopLeft(null, left, top);
        PointF rightBottom = slimControlView.getSlimBottomRight(null, left, top);
        float radian = slimControlView.getRadian();

        SlimEditInfo.ManualSlimInfo slimInfo = getSlimManualInfo();
        slimInfo.slimRect.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
        slimInfo.radian = radian;
    }

    /**
     * Like saveSlimRect, but for the legs entry, and the corners are taken with the preview
     * controller's matrix instead of null.
     */
    private void saveLegsRect() {
        if (currentSegment == null) return;
        LegsSlimEditInfo.ManualSlimInfo info = getLegsManualInfo();
        if (slimLegsControlView == null || info == null || videoEditor == null) return;
        Size controlPreviewSize = videoEditor.getViewportInfo().getViewportSize();
        float startY = (getContainerView().getHeight() - controlPreviewSize.getHeight()) * 0.5f;
        float startX = (getContainerView().getWidth() - controlPreviewSize.getWidth()) * 0.5f;
        Matrix matrix = activity.previewController.getMatrix();
        PointF leftTop = slimLegsControlView.getLegsTopLeft(matrix, startX, startY);
        PointF rightBottom = slimLegsControlView.getLegsBottomRight(matrix, startX, startY);
        float radian = slimLegsControlView.getRadian();
        info.rect.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
        info.radian = radian;
    }

    private void saveLegsControlPos() {
        if (currentSegment == null) return;
        LegsSlimEditInfo.ManualSlimInfo info = getLegsManualInfo();
        if (slimLegsControlView == null || info == null || videoEditor == null) return;
        SlimControlPos pos = slimLegsControlView.getCurrentPos();
        info.controlPos = pos;
    }

    /**
     * This and the part getters below dereference currentSegment and its editInfo without checks;
     * every caller must have a segment.
     */
    private SlimEditInfo.ManualSlimInfo getSlimManualInfo() {
        return currentSegment.editInfo.slimEditInfo.getLastManualSlimInfo();
    }

    /**
     * Returns the last manual lift effect. When there is none, the overlay position is reset, and
     * a default effect at that position is created and added, so the result is never null;
     * buttControlView must exist.
     */
    private ButtsEditInfo.ManualEffect getLiftManualEffect() {
        ButtsEditInfo.ManualEffect liftEffect = currentSegment.editInfo.buttsEditInfo.getLastManualLiftEffect();
        if (liftEffect == null) {
            buttControlView.resetButtPos();
            liftEffect = ButtsEditInfo.ManualEffect.makeDefaultManualLiftEffect();
            applyButtPosToEffect(liftEffect);
            currentSegment.editInfo.buttsEditInfo.addManualEffect(liftEffect);
        }
        return liftEffect;
    }

    /**
     * Plump counterpart of getLiftManualEffect, with the same lazy default creation.
     */
    private ButtsEditInfo.ManualEffect getPlumpManualEffect() {
        ButtsEditInfo.ManualEffect plumpEffect = currentSegment.editInfo.buttsEditInfo.getLastManualPlumpEffect();
        if (plumpEffect == null) {
            buttControlView.resetButtPos();
            plumpEffect = ButtsEditInfo.ManualEffect.makeDefaultManualPlumpEffect();
            applyButtPosToEffect(plumpEffect);
            currentSegment.editInfo.buttsEditInfo.addManualEffect(plumpEffect);
        }
        return plumpEffect;
    }

    /**
     * Picks lift for menu 2072 and plump for any other id; it requires a selected menu.
     */
    private ButtsEditInfo.ManualEffect getCurrentButtEffect() {
        ArgumentChecker.checkNotNull(selectedMenu);
        return selectedMenu.id == 2072 ? getLiftManualEffect() : getPlumpManualEffect();
    }

    /**
     * Opens a new manual slim entry only when the last one has been adjusted, then shows the new
     * entry's intensity on the bar.
     */
    private void createNewSlimInfo() {
        if (currentSegment != null) {
            if (currentSegment.editInfo.slimEditInfo.lastManualSlimAdjusted()) {
                currentSegment.editInfo.slimEditInfo.createNewManualSlimInfo();

                updateSeekBarProgress();
            }
        }
    }

    private LegsSlimEditInfo.ManualSlimInfo getLegsManualInfo() {
        return currentSegment.editInfo.legsSlimEditInfo.getLastManualSlimInfo();
    }

    /**
     * Legs counterpart of createNewSlimInfo.
     */
    private void createNewLegsInfo() {
        if (currentSegment != null) {
            if (currentSegment.editInfo.legsSlimEditInfo.lastManualSlimAdjusted()) {
                currentSegment.editInfo.legsSlimEditInfo.createNewManualSlimInfo();

                updateSeekBarProgress();
            }
        }
    }

    private BoobsEditInfo.ManualBreastInfo getBoobsManualInfo() {
        return currentSegment.editInfo.boobsEditInfo.getLastManualBoobsInfo();
    }

    private BellyEditInfo.ManualBellyInfo getBellyManualInfo() {
        return currentSegment.editInfo.bellyEditInfo.getLastManualBellyInfo();
    }

    private StretchEditInfo.ManualStretchInfo getStretchManualInfo() {
        return currentSegment.editInfo.stretchEditInfo.getLastManualStretchInfo();
    }

    private SlimEditInfo getSlimInfo() {
        return currentSegment.editInfo.slimEditInfo;
    }

    private BoobsEditInfo getBoobsInfo() {
        return currentSegment.editInfo.boobsEditInfo;
    }

    private BellyEditInfo getBellyInfo() {
        return currentSegment.editInfo.bellyEditInfo;
    }

    private ButtsEditInfo.AutoEffect getLiftInfo() {
        return currentSegment.editInfo.buttsEditInfo.getAutoLiftEffect();
    }

    private ButtsEditInfo.AutoEffect getPlumpInfo() {
        return currentSegment.editInfo.buttsEditInfo.getAutoPlumpEffect();
    }

    private StretchEditInfo getStretchInfo() {
        return currentSegment.editInfo.stretchEditInfo;
    }

    private LegsSlimEditInfo getLegsSlimInfo() {
        return currentSegment.editInfo.legsSlimEditInfo;
    }

    private NecksEditInfo getNecksInfo() {
        return currentSegment.editInfo.necksEditInfo;
    }

    /**
     * Maps the auto slim ids to autoIntensity slots: 1203 gives 1, 1200 gives 2, 1202 gives 3, and
     * 1201 or any other id gives 0.
     */
    private int slimModeIndex(int menuId) {
        switch (menuId) {
            case 1202:
                return 3;
            case 1200:
                return 2;
            case 1203:
                return 1;
        }
        return 0;
    }

    /**
     * Maps neck ids to intensity slots: 2021 gives 1, 2022 gives 2, and 2020 or any other id gives
     * 0.
     */
    private int neckIndexFor(int menuId) {
        switch (menuId) {
            case 2021:
                return 1;
            case 2022:
                return 2;
        }
        return 0;
    }

    /**
     * Showing the tabs also hides tvPanelName; hiding them leaves tvPanelName as it was.
     */
    private void setBottomTabVisible(boolean isEdit) {
        if (isEdit) {
            activity.clBottomTab.setVisibility(View.VISIBLE);
            activity.tvPanelName.setVisibility(View.GONE);
            activity.clAuto.setVisibility(View.VISIBLE);
            activity.clManual.setVisibility(View.VISIBLE);
        } else {
            activity.clBottomTab.setVisibility(View.GONE);
            activity.clAuto.setVisibility(View.GONE);
            activity.clManual.setVisibility(View.GONE);
        }
    }

    /**
     * Deep-copies every body segment with instanceCopy(true) and tags the step with the selected
     * body and menu id, so undo can restore both. It requires selectedMenu to be set.
     */
    private void pushStepSnapshot() {
        List<EditSegment<BodyAllEditInfo>> segmentList = SegmentPool.getInstance().getBodyAllSegmentList();
        List<EditSegment<BodyAllEditInfo>> copyList = new ArrayList<>(segmentList.size());
        for (EditSegment<BodyAllEditInfo> s : segmentList) {
            copyList.add(s.instanceCopy(true));
        }
        SegmentStep<BodyAllEditInfo> step = new SegmentStep<>(49, copyList, EditStatus.selectedBody, selectedMenu.id);
        stepStacker.push(step);
        updateUndoRedoState();
    }

    /**
     * Recomputes each menu's edit dot from the current segment only, unlike hasProEdits, which
     * scans every segment. Only items whose flag changed are notified. Without a segment every dot
     * is cleared.
     */
    private void refreshMenuEditMarks() {
        if (!isActive()) {
            return;
        }
        if (autoMenus == null || manualMenus == null) {
            return;
        }
        for (MenuBean menu : autoMenus) {
            boolean tmpHasEdit = menu.hasEdit;
            menu.hasEdit = false;
            if (currentSegment != null) {
                switch (menu.id) {
                    case 1203:
                    case 1200:
                    case 1201:
                    case 1202:
                        if (GeometryUtil.isNotEqual(currentSegment.editInfo.slimEditInfo.autoIntensity[slimModeIndex(menu.id)], 0f)) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 800:
                        if (GeometryUtil.isNotEqual(currentSegment.editInfo.boobsEditInfo.autoBoobIntensity, 0f)) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 2013:
                        if (currentSegment.editInfo.buttsEditInfo.hasLiftEffect()) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 2014:
                        if (currentSegment.editInfo.buttsEditInfo.hasPlumpEffect()) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 600:
                        if (GeometryUtil.isNotEqual(currentSegment.editInfo.bellyEditInfo.intensity, 0f)) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 1000:
                        if (GeometryUtil.isNotEqual(currentSegment.editInfo.stretchEditInfo.autoStretchIntensity, 0f)) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 1002:
                        if (GeometryUtil.isNotEqual(currentSegment.editInfo.legsSlimEditInfo.autoSlimIntensity, 0f)) {
                            menu.hasEdit = true;
                        }
                        break;
                    case 2020:
                    case 2021:
                    case 2022:
                        if (!GeometryUtil.isEqual(currentSegment.editInfo.necksEditInfo.intensity[neckIndexFor(menu.id)], 0f)) {
                            menu.hasEdit = true;
                        }
                        break;
                }
            }
            // The adapter position is looked up by object, so this works whichever list is
            // currently shown.
            if (tmpHasEdit != menu.hasEdit) {
                int position = menuAdapter.indexOf(menu);
                menuAdapter.notifyItemChanged(position);
            }
        }

        for (MenuBean menu : manualMenus) {
            boolean tmpHasEdit = menu.hasEdit;
            menu.hasEdit = false;
            if (currentSegment != null) {
                BodyAllEditInfo info = currentSegment.editInfo;
                if (menu.id == 1204) {
                    if (info.slimEditInfo != null && info.slimEditInfo.usedManualSlim()) {
                        menu.hasEdit = true;
                    }
                }
                if (menu.id == 801) {
                    if (info.boobsEditInfo != null && info.boobsEditInfo.useManual()) {
                        menu.hasEdit = true;
                    }
                }
                if (menu.id == 2072) {
                    if (info.buttsEditInfo != null && info.buttsEditInfo.hasManualLiftEffect()) {
                        menu.hasEdit = true;
                    }
                }
                if (menu.id == 2073) {
                    if (info.buttsEditInfo != null && info.buttsEditInfo.hasManualPlumpEffect()) {
                        menu.hasEdit = true;
                    }
                }
                if (menu.id == 1001) {
                    if (info.stretchEditInfo != null && info.stretchEditInfo.usedManualStretch()) {
                        menu.hasEdit = true;
                    }
                }
                if (menu.id == 1003) {
                    if (info.legsSlimEditInfo != null && info.legsSlimEditInfo.usedManualSlim()) {
                        menu.hasEdit = true;
                    }
                }
            }
            if (tmpHasEdit != menu.hasEdit) {
                int position = menuAdapter.indexOf(menu);
                menuAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Skipped in auto mode (menuMode 1); otherwise the overlay position goes into the manual
     * effect for the selected butt menu.
     */
    private void syncButtPos() {
        if (menuMode == 1) {
            return;
        }
        ButtsEditInfo.ManualEffect buttEffect = getCurrentButtEffect();
        applyButtPosToEffect(buttEffect);
    }

    /**
     * Copies the overlay's center, size and angle into the effect; buttControlView must exist.
     */
    private void applyButtPosToEffect(ButtsEditInfo.ManualEffect buttEffect) {
        ArgumentChecker.checkNotNull(buttControlView);
        ButtPos buttPos = buttControlView.getButtPos();
        buttEffect.centerX = buttPos.centerX;
        buttEffect.centerY = buttPos.centerY;
        buttEffect.width = buttPos.width;
        buttEffect.height = buttPos.height;
        buttEffect.radian = buttPos.radian;
    }

    /**
     * When the current lift or plump effect already has an effect, a new default one at the
     * overlay position is appended, so this touch edits a separate region. The getters used here
     * also create a first effect when there is none.
     */
    private void addManualButtEffect() {
        if (currentSegment == null) {
            return;
        }
        ArgumentChecker.checkNotNull(selectedMenu);
        if (selectedMenu.id == 2072) {
            if (getLiftManualEffect().hasEffect()) {
                ButtsEditInfo.ManualEffect liftEffect = ButtsEditInfo.ManualEffect.makeDefaultManualLiftEffect();
                applyButtPosToEffect(liftEffect);
                currentSegment.editInfo.buttsEditInfo.addManualEffect(liftEffect);
            }
        } else if (selectedMenu.id == 2073) {
            if (getPlumpManualEffect().hasEffect()) {
                ButtsEditInfo.ManualEffect plumpEffect = ButtsEditInfo.ManualEffect.makeDefaultManualPlumpEffect();
                applyButtPosToEffect(plumpEffect);
                currentSegment.editInfo.buttsEditInfo.addManualEffect(plumpEffect);
            }
        }
        updateSeekBarProgress();
    }

    /**
     * Both dispatchers run, and the two id sets do not overlap, so a menu id is handled by at most
     * one. Ids such as 1004 and 1005 are handled by neither and only refresh the preview.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu == null) return;
        applyAutoIntensity(selectedMenu.id, intensity);
        applyManualIntensity(selectedMenu.id, intensity);

        updatePreview();
    }

    /**
     * Writes an auto intensity into the current segment. Writing auto slim also switches autoMode
     * to that slot. The slot indices use selectedMenu.id, which equals menuId when called from
     * applyIntensity.
     */
    private void applyAutoIntensity(int menuId, float intensity) {
        switch (menuId) {
            case 1200:
            case 1201:
            case 1202:
            case 1203:
                SlimEditInfo slimInfo = getSlimInfo();
                if (slimInfo != null) {
                    slimInfo.autoIntensity[slimModeIndex(selectedMenu.id)] = intensity;
                    slimInfo.autoMode = slimModeIndex(selectedMenu.id);
                }
                break;
            case 800:
                BoobsEditInfo boobsEditInfo = getBoobsInfo();
                if (boobsEditInfo != null) {
                    boobsEditInfo.autoBoobIntensity = intensity;
                }
                break;
            case 2013:
                ButtsEditInfo.Effect lift = getLiftInfo();
                if (lift != null) {
                    lift.leftIntensity = intensity;
                    lift.rightIntensity = intensity;
                }
                break;
            case 2014:
                ButtsEditInfo.Effect plump = getPlumpInfo();
                if (plump != null) {
                    plump.leftIntensity = intensity;
                    plump.rightIntensity = intensity;
                }
                break;
            case 600:
                BellyEditInfo bellyInfo = getBellyInfo();
                if (bellyInfo != null) {
                    bellyInfo.intensity = intensity;
                }
                break;
            case 1000:
                StretchEditInfo stretchInfo = getStretchInfo();
                if (stretchInfo != null) {
                    stretchInfo.autoStretchIntensity = intensity;
                }
                break;
            case 1002:
                LegsSlimEditInfo legsSlimInfo = getLegsSlimInfo();
                if (legsSlimInfo != null) {
                    legsSlimInfo.autoSlimIntensity = intensity;
                }
                break;
            case 2020:
            case 2021:
            case 2022:
                NecksEditInfo necksInfo = getNecksInfo();
                if (necksInfo != null) {
                    necksInfo.intensity[neckIndexFor(selectedMenu.id)] = intensity;
                }
                break;
        }
    }

    /**
     * Writes a manual intensity into the current segment's last entry. Belly, taller and legs then
     * save their overlay pose again, and butt effects copy the overlay position, so intensity and
     * position stay together.
     */
    private void applyManualIntensity(int menuId, float intensity) {
        switch (menuId) {
            case 1204:
                SlimEditInfo.ManualSlimInfo manualSlimInfo = getSlimManualInfo();
                manualSlimInfo.intensity = intensity;
                break;
            case 801:
                BoobsEditInfo.ManualBreastInfo manualBreastInfo = getBoobsManualInfo();
                manualBreastInfo.intensity = intensity;
                break;
            case 2072:
                ButtsEditInfo.ManualEffect lift = getLiftManualEffect();
                lift.leftIntensity = intensity;
                lift.rightIntensity = intensity;

                applyButtPosToEffect(lift);
                break;
            case 2073:
                ButtsEditInfo.ManualEffect plump = getPlumpManualEffect();
                plump.leftIntensity = intensity;
                plump.rightIntensity = intensity;

                applyButtPosToEffect(plump);
                break;
            case 601:
                BellyEditInfo.ManualBellyInfo manualBellyInfo = getBellyManualInfo();
                manualBellyInfo.intensity = intensity;

                saveBellyPos();
                break;
            case 1001:
                StretchEditInfo.ManualStretchInfo manualStretchInfo = getStretchManualInfo();
                manualStretchInfo.manualIntensity = intensity;

                saveTallerPos();
                break;
            case 1003:
                LegsSlimEditInfo.ManualSlimInfo manualLegInfo = getLegsManualInfo();
                manualLegInfo.intensity = intensity;

                saveLegsRect();
                break;
        }
    }
}
