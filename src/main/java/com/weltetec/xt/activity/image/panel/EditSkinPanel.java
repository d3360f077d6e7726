/*
 * Runs the skin-color panel. The user picks a preset color, a palette color or a color sampled
 * from the image, and can set its intensity. Each choice is written into the current round's
 * RoundSkinInfo in RoundPool, and the preview is then refreshed. Each color choice and each slider
 * release pushes a snapshot of the round onto stepStacker. In step mode undo and redo replay these
 * snapshots through applyStep; otherwise they work from RoundStep records, adding or deleting
 * rounds and reloading round images. The editor's skin filter is told which round to draw through
 * setRoundId. skinEnabled is recomputed after edits and reported to the activity.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.SkinColorAdapter;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.bean.SkinColorBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.edit.EditTab;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.SkinColorPresets;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSkinInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.image.editor.ColorPickTool;
import com.weltetec.xt.util.AnimUtil;
import app.util.ColorUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.RegionTouchView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.manual.ColorPickerControlView;
import com.weltetec.xt.view.skin.SkinColorPaletteView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Generic over RoundSkinInfo. editor, activity, stepStacker, currentRound and the round helpers
 * are not declared here, so they come from BaseEditPanel.
 */
@SuppressLint("NonConstantResourceId")
public class EditSkinPanel extends BaseEditPanel<RoundSkinInfo> {

    /**
     * The bound views are filled by EditSkinPanel_ViewBinding and set back to null by its unbind.
     */
    @BindView(R.id.rv_skin_colors)
    SmartRecyclerView colorsRv;
    @BindView(R.id.sb_skin)
    AdjustSeekBar adjustSb;
    @BindView(R.id.iv_skin_sb_icon)
    ImageView sbIconIv;
    @BindView(R.id.view_skin_color_palette)
    SkinColorPaletteView colorPaletteView;

    /**
     * The top bar, undo, redo and contrast views are read only in setRegionTouchEnabled, where
     * they become the touch regions that close the color picker.
     */
    @BindView(R.id.cl_top_bar_image)
    SmartConstraintLayout clTopBar;
    @BindView(R.id.iv_undo)
    ImageView undoIv;
    @BindView(R.id.iv_redo)
    ImageView redoIv;
    @BindView(R.id.iv_contrast)
    ImageView contrastIv;

    /**
     * Set only in updateSkinEnabled. It is true when some skin round holds a non-empty edit and
     * the user is not pro, and isSavable returns it.
     */
    private boolean skinEnabled;
    /**
     * This overlay is non-null only while the color picker is shown.
     */
    private RegionTouchView regionTouchView;
    private SkinColorAdapter colorAdapter;
    /**
     * Created on first use by ensurePickerView. Its visibility is the on/off state that
     * setPickerShowing compares against.
     */
    private ColorPickerControlView colorPickerView;
    /**
     * A touch on any non-negative region index closes the picker.
     */
    private final RegionTouchView.RegionClickListener regionTouchListener = index -> {
        if (index >= 0) {
            setPickerShowing(false);
        }
        return false;
    };
    /**
     * During sampling, the start of a drag switches the editor into picking mode and marks the
     * viewer slot. Each move samples again. The end samples once more, hides the picker, leaves
     * picking mode and selects the viewer entry.
     */
    private final ColorPickerControlView.ColorPickerListener colorPickerListener = new ColorPickerControlView.ColorPickerListener() {
        @Override
        public void onClose() {
            setPickerShowing(false);
        }

        @Override
        public void onPickEnd(float x, float y) {
            // A final sample at the release point, taken before the picker is hidden.
            pickColorAt(x, y);
            // 拾色完成 隐藏拾色ui
            setPickerShowing(false);

            if (editor != null && editor.isReady()) {
                editor.setPickingColor(false);
            }

            colorAdapter.selectViewer();
        }

        @Override
        public void onPickStart(float x, float y) {
            if (editor != null && editor.isReady()) {
                editor.setPickingColor(true);
            }
            colorPickerView.setShowColor(false);

            colorAdapter.markViewerSelected();

            pickColorAt(x, y);
        }

        @Override
        public void onPickMove(float x, float y) {
            pickColorAt(x, y);
        }
    };
    /**
     * Picker and palette entries only open or close their tools and return false. Ordinary
     * entries, the viewer slot included, are written to the round, followed by the slider, the
     * savable flag, the preview, an undo step and analytics, and they return true.
     */
    private final MenuAdapter5.MenuSelectListener<SkinColorBean> colorItemListener = new MenuAdapter5.MenuSelectListener<SkinColorBean>() {
        @Override
        public boolean onMenuSelect(int position, SkinColorBean menu, boolean byUser) {
            if (menu.isColorPicker()) {
                // Tapping the picker entry while it is already selected turns the picker off.
                if (colorAdapter.isPickerSelected()) {
                    setPickerShowing(false);
                } else {
                    // Resets the picker position and hides its swatch before the picker is shown
                    // again.
                    hidePickerColor();
                    setPickerShowing(true);
                    EventReporter.report("skin_straw", "3.5.0");
                }
                return false;
            }
            if (menu.isColorPalette()) {
                setPickerShowing(false);
                // The palette opens on the viewer color if one exists, otherwise on the preset
                // default. Color.parseColor throws IllegalArgumentException for a string it cannot
                // parse.
                colorPaletteView.setColor(Color.parseColor(colorAdapter.hasViewerColor() ? colorAdapter.getViewerColor() : SkinColorPresets.getDefaultColor()));
                setPaletteVisible(true);
                EventReporter.report("skin_palette", "3.5.0");
                return false;
            }

            colorsRv.smoothScrollToMiddle(position);

            // Asks getRound to create the round if needed, so a round exists before pushColorStep
            // takes its snapshot.
            setRoundColor(menu.color, menu.isViewerColor());
            updateIntensityBar();

            refreshEditState();
            updatePreview();
            pushColorStep();
            logColorEvent();

            // Only taps by the user close the picker. A non-empty color also starts polling until
            // the portrait data is ready.
            if (byUser) {
                setPickerShowing(false);
                if (!TextUtils.isEmpty(menu.color)) {
                    retryAfterPortraitReady(0);
                }
            }
            return true;
        }
    };
    /**
     * Intensity changes live on every progress update, but only one undo step is pushed, when
     * tracking stops.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTracking(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(false);
            pushColorStep();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int percent, boolean fromUser) {
            // Divides by getMax to get a 0..1 intensity, so 30 of 100 gives 0.3.
            setIntensity((float) percent / adjustSeekBar.getMax());
        }

        @Override
        public void onStartTracking(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(true);
            // Creates the round before dragging, because setIntensity writes only to a round that
            // already exists.
            getCurrentInfo(true);
        }
    };

    public EditSkinPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectMode.SEGMENT);
    }

    @Override
    public EditTab getEditTab() {
        return EditTab.SKIN;
    }

    @Override
    public int getEditType() {
        // This value is stored in each FuncStep and compared with EditStep.editType in onUndo and
        // onRedo.
        return 28;
    }

    @Override
    public boolean isSavable() {
        return skinEnabled;
    }

    /**
     * Drops the panel's own step history. RoundPool is not changed here.
     */
    @Override
    protected void onBack() {
        stepStacker.clear();
        refreshEditState();

        EventReporter.report("skin_back", "3.2.0");
    }

    /**
     * After the base reset, closes the palette if it is open and applies its current color to the
     * viewer slot. If the palette is hidden this does nothing.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onPaletteColorPicked(colorPaletteView.getColor());
    }

    @Override
    protected void onDone() {
        stepStacker.clear();
        refreshEditState();

        logDoneEvents();
    }

    @Override
    protected int getStubViewId() {
        return R.id.stub_skin_panel;
    }

    /**
     * Hides the picker and the palette, re-sends the round id to the filter, then releases the
     * skin filter on the GL thread.
     */
    @Override
    protected void onDestroyPanel() {
        super.onDestroyPanel();

        setPickerShowing(false);
        setPaletteVisible(false);
        notifyRoundChanged();

        bindSegmentCallback();
    }

    @Override
    protected void onInit() {
        super.onInit();

        initColorList();
        initPaletteListener();

        // Passes the color pick tool's viewport (the four values in order) to the transform
        // helper, which pickColorAt uses to map touches.
        int[] ints = editor.getColorPickTool().getViewport();
        activity.getTransformHelper().setViewport(ints[0], ints[1], ints[2], ints[3]);
    }

    /**
     * Commits only while the panel is visible and at least one skin round has a non-empty color
     * string. Null rounds and null infos are skipped.
     */
    @Override
    public void onSave() {
        if (!isPanelVisible()) {
            return;
        }
        boolean hasEdit = false;
        List<EditRound<RoundSkinInfo>> roundList = RoundPool.getInstance().getSkinRoundList();
        for (EditRound<RoundSkinInfo> round : roundList) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            if (!TextUtils.isEmpty(round.editInfo.colorString)) {
                hasEdit = true;
                break;
            }
        }
        if (hasEdit) {
            EventReporter.report("skin_save", "3.2.0");
            // 34 is the same code that updateSkinEnabled passes to updateProState.
            commitEdit(34);
        }
    }

    @Override
    protected void onBeforeExit() {
        if (editor != null) {
            // -1 is the same value that onTouchEvent sets while a finger is down.
            editor.getSkinFilter().setSelectedRoundId(-1);
        }
    }

    @Override
    protected void onDetectFinished(boolean detected) {
        checkSegmentPath();
    }

    @Override
    protected EditRound<RoundSkinInfo> createRound(int id) {
        EditRound<RoundSkinInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSkinInfo(round.id);

        RoundPool.getInstance().addSkinRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteSkinRound(id);
    }

    @Override
    public void onResume() {
        if (isPanelVisible()) {
            refreshEditState();
        }
    }

    /**
     * Outside step mode, rolls back a RoundStep only when the last step is null or has this
     * panel's edit type. In step mode, moves stepStacker back one and applies that snapshot; a
     * null step clears the round.
     */
    @Override
    public void onUndo(EditStep lastStep, EditStep curStep) {
        if (!isStepMode()) {
            if (lastStep == null || lastStep.editType == getEditType()) {
                undoRoundStep((RoundStep<RoundSkinInfo>) lastStep, (RoundStep<RoundSkinInfo>) curStep);
                refreshEditState();
            }
            return;
        }
        FuncStep<RoundSkinInfo> step = stepStacker.prev();
        applyStep(step);
        updateUndoRedo();
        refreshEditState();
        refreshState();
    }

    /**
     * Mirrors onUndo: outside step mode it re-adds a RoundStep, and in step mode it moves
     * stepStacker forward and applies that snapshot.
     */
    @Override
    public void onRedo(EditStep lastStep) {
        if (!isStepMode()) {
            if (lastStep == null || lastStep.editType == getEditType()) {
                restoreRoundStep((RoundStep<RoundSkinInfo>) lastStep);
                refreshEditState();
            }
            return;
        }
        FuncStep<RoundSkinInfo> step = stepStacker.next();
        applyStep(step);
        updateUndoRedo();
        refreshEditState();
        refreshState();
    }

    /**
     * Sets round id -1 on ACTION_DOWN and the current round id on ACTION_UP. Other actions, such
     * as MOVE or CANCEL, leave the value as it is.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getSkinFilter().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getSkinFilter().setRoundId(getRoundId());
        }
    }

    @Override
    protected void onEnter() {
        super.onEnter();

        showTab(getEditTab());
        notifyRoundChanged();
        switchPanel(DetectManager.DetectMode.SEGMENT, null, true);
        updateUndoRedo();
        scrollToFirstColor();
        EventReporter.report("skin_enter", "3.2.0");
    }

    /**
     * info is the undone step and step is the one now current. The round image layer is reloaded
     * from the current step or cleared. Then the undone round is deleted, or every skin round when
     * there is no undone step.
     */
    private void undoRoundStep(RoundStep<RoundSkinInfo> info, RoundStep step) {
        if (step != null && step.roundImage != null) {
            RoundStep.RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            editor.getRoundImageLayer().clear();
        }
        if (info == null) {
            RoundPool.getInstance().clearSkinRound();
        } else {
            if (info.round != null) {
                RoundPool.getInstance().deleteSkinRound(info.round.id);
            }
        }
    }

    /**
     * Puts the step's round back into RoundPool before the savable flag is recomputed.
     */
    @Override
    public void onRoundRestored(RoundStep<RoundSkinInfo> step) {
        if (step != null) {
            RoundPool.getInstance().addSkinRound(step.round);
        }
        refreshEditState();
    }

    private void refreshState() {
        applySelectedColor();
        updateIntensityBar();
    }

    /**
     * Maps the touch through the touch matrix, subtracts the image offset and clamps to [0,
     * width-1] by [0, height-1]. With width 1000, a mapped x of 1200 becomes 999 and -5 becomes 0.
     * Does nothing until the editor is ready.
     */
    private void pickColorAt(float x, float y) {
        if (editor != null && editor.isReady()) {
            float[] points = new float[]{x, y};
            activity.getTransformHelper().getTouchMatrix().mapPoints(points);
            points[0] -= activity.getTransformHelper().getOffsetX();
            points[1] -= activity.getTransformHelper().getOffsetY();
            points[0] = Math.min(Math.max(0, points[0]), activity.getTransformHelper().getImageWidth() - 1);
            points[1] = Math.min(Math.max(0, points[1]), activity.getTransformHelper().getImageHeight() - 1);
            editor.getColorPickTool().pickColor(new Point((int) points[0], (int) points[1]), new ColorPickTool.BitmapCallback() {
                @Override
                protected void onPixelRead(int color) {
                    super.onPixelRead(color);
                    // The adapter and swatch updates are posted to the UI thread.
                    ThreadUtils.runUi(() -> {
                        colorAdapter.setViewerColor(ColorUtils.colorToHex(color));
                        colorPickerView.setColor(color);
                    });
                }
            });
        }
    }

    /**
     * Requests segmentation when no portrait is stored under this key, or when its segment path is
     * empty.
     */
    private void checkSegmentPath() {
        Portrait portrait = DetectManager.portraitMap.get(getPortraitKey());
        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
            requestSegment();
        }
    }

    private void notifyRoundChanged() {
        editor.getSkinFilter().setRoundId(getRoundId());
    }

    /**
     * Copies the snapshot info into the live round with the same id. That round must exist in
     * RoundPool, since it is dereferenced without a check.
     */
    private void syncRoundInfo(EditRound<RoundSkinInfo> stepRound) {
        EditRound<RoundSkinInfo> round = RoundPool.getInstance().findSkinRound(stepRound.id);
        round.editInfo.updateInfo(stepRound.editInfo);
    }

    /**
     * A non-empty viewer-sourced color goes into the viewer slot and is marked. Any other color is
     * selected by matching its string. With no round, the empty string is selected.
     */
    private void applySelectedColor() {
        if (colorAdapter == null) {
            return;
        }

        RoundSkinInfo round = getCurrentInfo(false);
        if (round != null) {
            if (round.viewerColor && !TextUtils.isEmpty(round.colorString)) {
                colorAdapter.setViewerColor(round.colorString);
                colorAdapter.markViewerSelected();
            } else {
                colorAdapter.selectColor(round.colorString);
            }
        } else {
            colorAdapter.selectColor("");
        }
    }

    private void refreshEditState() {
        updateSkinEnabled(false);
    }

    /**
     * Looks at all skin rounds, not only the current one.
     */
    private void updateSkinEnabled(final boolean force) {
        skinEnabled = hasAnySkinEdit() && !VipManager.getInstance().isPro();
        activity.updateProState(34, skinEnabled);
    }

    /**
     * Asks getRound to create the round if it is missing, then overwrites its color and its viewer
     * flag.
     */
    private void setRoundColor(String color, boolean viewerColor) {
        RoundSkinInfo round = getRound(true).editInfo;
        round.colorString = color;
        round.viewerColor = viewerColor;
    }

    /**
     * With no round or an empty info, the slider and icon become INVISIBLE, which keeps their
     * layout space. Otherwise progress is intensity times the absolute max, truncated, so 0.45
     * with a max of 100 gives 45.
     */
    private void updateIntensityBar() {
        RoundSkinInfo info = getCurrentInfo(false);
        if (info == null || info.isEmpty()) {
            adjustSb.setVisibility(View.INVISIBLE);
            sbIconIv.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);
        sbIconIv.setVisibility(View.VISIBLE);
        int progress = (int) (info.intensity * adjustSb.getAbsoluteMax());
        adjustSb.setProgress(progress);
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(),
            stepStacker.hasNext());
    }

    /**
     * Does nothing when no round exists; onStartTracking creates one beforehand.
     */
    private void setIntensity(float percent) {
        RoundSkinInfo info = getCurrentInfo(false);
        if (info != null) {
            info.intensity = percent;

            updatePreview();
        }
    }

    /**
     * The selection is posted, so it runs on a later pass of the message loop, after the scroll
     * request.
     */
    private void scrollToFirstColor() {
        if (colorAdapter != null) {
            colorsRv.scrollToPosition(0);
            colorsRv.post(() -> colorAdapter.selectPosition(0));
        }
    }

    /**
     * Stops and dismisses loading once portraitMap holds the round id or retry reaches 5.
     * Otherwise it restarts segmentation if the portrait is not ready and checks again 200 ms
     * later. Starting from 0, that is at most five delays, about 1000 ms.
     */
    private void retryAfterPortraitReady(final int retry) {
        if (DetectManager.portraitMap.containsKey(getRoundId()) || retry >= 5) {
            dismissLoading();
            return;
        }
        if (!isPortraitReady()) {
            startSegment("", "");
        }
        ThreadUtils.runUiDelayed(() -> retryAfterPortraitReady(retry + 1), 200);
    }

    /**
     * Skips when there is no round or the color is null. Viewer colors send one fixed event.
     * Otherwise the event name is "skin_" plus "none" for an empty color, or plus the color with
     * '#' removed.
     */
    private void logColorEvent() {
        RoundSkinInfo info = getCurrentInfo(false);
        if (info == null) {
            return;
        }
        String color = info.colorString;
        if (color == null) {
            return;
        }

        if (info.viewerColor) {
            EventReporter.report("skin_viewer", "3.5.0");
            return;
        }

        String event = "skin_";
        event += color.equals("") ? "none" : info.colorString.replace("#", "");
        EventReporter.report(event, "3.2.0");
    }

    /**
     * The ArraySet keeps each distinct color once, even when several rounds share it. The summary
     * event is sent only if at least one round had a color.
     */
    private void logDoneEvents() {
        EventReporter.report("skin_done", "3.2.0");

        Set<String> colorEvents = new ArraySet<>();
        boolean viewerEvent = false;
        List<EditRound<RoundSkinInfo>> roundList = RoundPool.getInstance().getSkinRoundList();
        for (EditRound<RoundSkinInfo> round : roundList) {
            if (round == null || round.editInfo == null || TextUtils.isEmpty(round.editInfo.colorString)) {
                continue;
            }
            if (round.editInfo.viewerColor) {
                viewerEvent = true;
            }
            String color = round.editInfo.colorString.replace("#", "");
            colorEvents.add(color);
        }

        for (String event : colorEvents) {
            EventReporter.report(String.format("skin_%s_done", event), "3.2.0");
        }

        if (!colorEvents.isEmpty()) {
            EventReporter.report("skin_donewithedit", "3.2.0");
        }

        if (viewerEvent) {
            EventReporter.report("skin_viewer_done", "3.5.0");
        }
    }

    private RoundSkinInfo getCurrentInfo(boolean create) {
        EditRound<RoundSkinInfo> round = getRound(create);
        return round != null ? round.editInfo : null;
    }

    /**
     * lastColor skips repeated onColorChanged values, so the round and the preview update only
     * when the color actually changes. Closing is handled the same as confirming.
     */
    private void initPaletteListener() {
        colorPaletteView.setColorPaletteListener(new SkinColorPaletteView.ColorPaletteListener() {
            private int lastColor;

            @Override
            public void onColorConfirmed(int color) {
                onPaletteColorPicked(color);
            }

            @Override
            public void onColorChanged(int color) {
                if (color != lastColor) {
                    setRoundColor(ColorUtils.colorToHex(color), true);
                    updatePreview();
                    lastColor = color;
                }
            }

            @Override
            public void onClosed(int color) {
                onColorConfirmed(color);
            }
        });
    }

    /**
     * Added once to the container, full size in both directions, and wired to the transform helper
     * and colorPickerListener.
     */
    private void ensurePickerView() {
        if (colorPickerView == null) {
            colorPickerView = new ColorPickerControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            colorPickerView.setVisibility(View.VISIBLE);
            colorPickerView.setTransformHelper(activity.getTransformHelper());
            colorPickerView.setColorPickerListener(colorPickerListener);
            getContainer().addView(colorPickerView, params);
        }
    }

    private void hidePickerColor() {
        if (colorPickerView != null) {
            colorPickerView.resetPosition();
            colorPickerView.setShowColor(false);
        }
    }

    /**
     * Showing slides the palette up from its own height. Hiding slides it down and sets INVISIBLE
     * after a 300 ms delay.
     */
    private void setPaletteVisible(boolean visible) {
        if (visible) {
            colorPaletteView.setVisibility(View.VISIBLE);
            AnimUtil.translateY(colorPaletteView, colorPaletteView.getHeight(), 0);
        } else {
            AnimUtil.translateY(colorPaletteView, 0, colorPaletteView.getHeight());
            ThreadUtils.runUiDelayed(() -> colorPaletteView.setVisibility(View.INVISIBLE), 300);
        }
    }

    private void setPickerVisible(boolean visible) {
        ensurePickerView();
        colorPickerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        setRegionTouchEnabled(visible);
    }

    /**
     * Show and hide must alternate. An enable while the overlay already exists falls into the else
     * branch and dismisses it, which setPickerShowing avoids by returning early when nothing
     * changes.
     */
    private void setRegionTouchEnabled(boolean enable) {
        if (enable && regionTouchView == null) {
            int[] location = new int[2];
            colorsRv.getLocationOnScreen(location);
            // The color list's top on the screen is passed to the overlay as its top Y.
            int hotRegionTopY = location[1];

            // touches on these views close the color picker
            RegionTouchView.Region2[] regions = new RegionTouchView.Region2[4];
            RegionTouchView.RegionBuilder topBarBuilder = new RegionTouchView.RegionBuilder();
            topBarBuilder.setView(clTopBar);
            regions[0] = topBarBuilder.build();
            RegionTouchView.RegionBuilder redoBuilder = new RegionTouchView.RegionBuilder();
            redoBuilder.setView(redoIv);
            regions[1] = redoBuilder.build();
            RegionTouchView.RegionBuilder undoBuilder = new RegionTouchView.RegionBuilder();
            undoBuilder.setView(undoIv);
            regions[2] = undoBuilder.build();
            RegionTouchView.RegionBuilder contrastBuilder = new RegionTouchView.RegionBuilder();
            contrastBuilder.setView(contrastIv);
            regions[3] = contrastBuilder.build();
            List<RegionTouchView.Region2> regionList = Arrays.asList(regions);

            regionTouchView = new RegionTouchView(activity, regionTouchListener);
            regionTouchView.setTopY(hotRegionTopY);
            regionTouchView.setRegions(regionList);
            regionTouchView.show();

        } else if (regionTouchView != null) {
            regionTouchView.dismiss();
            regionTouchView = null;
        }
    }

    /**
     * Does nothing when the requested state matches the current one; a picker that was never
     * created counts as hidden. Otherwise it updates the adapter selection and the view, together
     * with the touch overlay.
     */
    private void setPickerShowing(boolean showing) {
        if (showing == (this.colorPickerView != null && this.colorPickerView.getVisibility() == View.VISIBLE)) {
            return;
        }
        colorAdapter.setPickerSelected(showing);
        setPickerVisible(showing);
    }

    /**
     * The preset list is built on a background thread. The result is dropped if the panel was
     * cancelled; otherwise the adapter is filled on the UI thread and, in step mode, the first
     * color is selected.
     */
    private void initColorList() {
        adjustSb.setSeekBarListener(seekBarListener);

        colorAdapter = new SkinColorAdapter();
        colorAdapter.setSelectListener(colorItemListener);

        colorsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) colorsRv.getItemAnimator()).setSupportsChangeAnimations(false);
        colorsRv.setAdapter(colorAdapter);

        ThreadUtils.runBackground(() -> {
            List<String> colorRes = SkinColorPresets.getColors();
            List<SkinColorBean> colorList = new ArrayList<>();
            for (String color : colorRes) {
                colorList.add(new SkinColorBean(0, color));
            }

            if (isCancelled()) {
                return;
            }

            activity.runOnUiThread(() -> {
                colorAdapter.setData(colorList);
                if (isStepMode()) {
                    scrollToFirstColor();
                }
            });
        });
    }

    /**
     * Acts only while the palette is visible: it puts the color into the viewer slot, selects it
     * and slides the palette away.
     */
    private void onPaletteColorPicked(int color) {
        if (colorPaletteView.getVisibility() == View.VISIBLE) {
            colorAdapter.markViewerSelected();
            colorAdapter.setViewerColor(ColorUtils.colorToHex(color));
            colorAdapter.selectViewer();
            setPaletteVisible(false);

            EventReporter.report("skin_palette_ok", "3.5.0");
        }
    }

    /**
     * Stores the current round's instanceCopy, or null when there is no round, which applyStep
     * treats as an empty state.
     */
    private void pushColorStep() {
        EditRound<RoundSkinInfo> round = RoundPool.getInstance().findSkinRound(getRoundId());
        EditRound<RoundSkinInfo> stepRound = round != null ? round.instanceCopy() : null;
        FuncStep<RoundSkinInfo> step = new FuncStep<>(getEditType(), stepRound, -1);
        stepStacker.push(step);

        updateUndoRedo();
    }

    /**
     * Adds a copy of the snapshot to RoundPool. In step mode the copy also becomes currentRound.
     */
    private void addRoundCopy(EditRound<RoundSkinInfo> stepRound) {
        EditRound<RoundSkinInfo> round = stepRound.instanceCopy();
        RoundPool.getInstance().addSkinRound(round);
        if (isStepMode()) {
            currentRound = round;
        }
    }

    /**
     * With a null step or a null round, deletes the current round and resets it. If no round is
     * live, a copy of the snapshot is added. A live round is synced only when its id matches the
     * snapshot's id. The preview is refreshed in every case.
     */
    private void applyStep(FuncStep<RoundSkinInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSkinRound(getRoundId());
            resetRound();
        } else {
            EditRound<RoundSkinInfo> round = getRound(false);
            // 如果有历史记录 但编辑记录无此round 则需要添加一个
            if (round == null) {
                addRoundCopy(step.round);
            } else {
                if (round.id == step.round.id) {
                    syncRoundInfo(step.round);
                }
            }
        }
        updatePreview();
    }

    /**
     * Re-adds a copy of the step's round and reloads its round image, each only when present.
     */
    private void restoreRoundStep(RoundStep<RoundSkinInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addSkinRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Returns true at the first round whose info exists and is not empty.
     */
    private boolean hasAnySkinEdit() {
        List<EditRound<RoundSkinInfo>> rounds = RoundPool.getInstance().getSkinRoundList();
        for (EditRound<RoundSkinInfo> round : rounds) {
            if (round.editInfo != null && !round.editInfo.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The skin filter is released on the editor's GL thread.
     */
    private void bindSegmentCallback() {
        if (editor != null) {
            editor.runOnGLThread(() -> editor.getSkinFilter().release());
        }
    }
}
