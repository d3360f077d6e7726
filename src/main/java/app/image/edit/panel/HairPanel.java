/*
 * Runs the hair editing panel: a two-entry tab switches between dyeing and smoothing, a horizontal
 * list picks a hair entry or a custom color, and an adjust sub-panel edits brightness or paints
 * the hair mask in one of two modes (1 and 2, which differ only in setPencil). Every change goes
 * into the current round's RoundPMHairInfo through getOrCreateRoundInfo, then requestRender
 * redraws the image. Committed changes push a FuncStep snapshot onto stepStack, and onStepApplied
 * and onStepReplaced walk that stack. The shared fields hairMode, selectedHair and selectedMenu
 * decide which seek bar is shown and how its progress is read. Hair detection, the mask and list
 * loading run on background or GL threads and post results back to the main thread.
 */
package app.image.edit.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundPMHairInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.HairMaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.HairAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.HairPanelBinding;
import app.portrait.face.PortraitFaceUtil;
import app.gl.GlUtil;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.PMHairManager;
import app.edit.panel.RoundEditBase;
import app.filter.round.EditBackgroundPass;
import app.filter.round.MagnifierRenderer;
import app.util.ClickThrottle;
import app.util.RecyclerScrollUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.palette.PaletteBuilder;
import app.palette.PaletteListener;
import app.palette.PaletteView;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit rounds carry a RoundPMHairInfo holding the chosen hair bean, the smooth intensity and the
 * manual mask strokes; the panel reaches it through getCurrentRound and RoundPool.
 */
@SuppressLint("NonConstantResourceId")
public class HairPanel extends RoundEditBase<RoundPMHairInfo> {
    /**
     * Hair entry the sliders edit. It is null after restoreVisibility, which
     * updateSeekBarVisibility treats like the "none" entry of type -1.
     */
    public PMHairBean selectedHair;
    public HairAdapter hairAdapter;
    /**
     * Color entry of type 2, created in loadHairList and kept out of the list. Choosing the type-3
     * list entry swaps it in, and the palette writes colors into it.
     */
    public PMHairBean colorBean;
    public PaletteView colorPicker;
    /**
     * Sub-mode read by every seek bar path. -1 means list view with the strength slider, 0 the
     * brightness slider, 1 and 2 the two mask painting modes.
     */
    public int hairMode = -1;
    /**
     * Raw slider values for the two painting modes. They are converted to a dp cursor radius only
     * when applied; for example, 20 gives (int)(50 + 14) / 2.5 = 25.6 dp.
     */
    public int pencilRadius = 20;
    public int brushRadius = 20;
    /**
     * Set on the GL frame callback in detect and read on the main thread by onDetectResult.
     */
    public boolean hairDetected;
    public List<MenuBean> menuBeans;
    public BottomTabAdapter<MenuBean> menuAdapter;
    public MenuBean selectedMenu;

    public HairMaskControlView maskView;

    public HairPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.VNN_HAIR);
    }

    /**
     * Picks a single visible slider. No hair or the none entry hides all three. The adjust panel
     * in mode 0 shows brightness. The adjust panel in modes 1 or 2 shows radius. The list view
     * shows strength.
     */
    public final void updateSeekBarVisibility() {

        if (selectedHair == null || selectedHair.type == -1) {
            hideSeekBars();
            return;
        }

        if (isBrightnessModeActive()) {
            showBrightnessSeekBar();
        } else {
            hideBrightnessSeekBar();
            if (isAdjustPanelShown()) {
                showRadiusSeekBar();
            } else {
                showStrengthSeekBar();
            }
        }
    }

    public final boolean isBrightnessModeActive() {
        return isAdjustPanelShown() && hairMode == 0;
    }

    public final boolean isAdjustPanelShown() {
        return adjustPanel.getVisibility() == View.VISIBLE;
    }

    private void showBrightnessSeekBar() {
        brightnessSeekBar.setVisibility(View.VISIBLE);
        radiusSeekBar.setVisibility(View.INVISIBLE);
        strengthSeekBar.setVisibility(View.INVISIBLE);
    }

    private void hideBrightnessSeekBar() {
        brightnessSeekBar.setVisibility(View.INVISIBLE);
    }

    private void showRadiusSeekBar() {
        radiusSeekBar.setVisibility(View.VISIBLE);
        strengthSeekBar.setVisibility(View.INVISIBLE);
    }

    private void showStrengthSeekBar() {
        strengthSeekBar.setVisibility(View.VISIBLE);
        radiusSeekBar.setVisibility(View.INVISIBLE);
    }

    public final void hideSeekBars() {
        brightnessSeekBar.setVisibility(View.INVISIBLE);
        radiusSeekBar.setVisibility(View.INVISIBLE);
        strengthSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps a hair type to the index passed to colorPicker.onShow: type 1 gives 3, type 2 gives 1,
     * any other type gives 0.
     */
    public final int getHairTypeIndex(int type) {
        switch (type) {
            case 1:
                return 3;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Type 3 is the custom entry added at index 1 by loadHairList. It does not become selectedHair
     * itself: colorBean replaces it, and no history step is pushed until the palette confirms. Any
     * other entry is committed and recorded at once.
     */
    public final void onHairSelected(int position, PMHairBean hair) {
        if (hair.type == 3) {
            hideSeekBars();
            selectedHair = colorBean;
            openColorPicker();
        } else {
            selectedHair = hair;
            commitHairBean();
            updateSeekBarVisibility();
            pushHistoryStep();
        }
        updateSeekBarProgress();
    }

    /**
     * The palette is built lazily on the first call and reused afterwards, so its listener sees
     * the current selectedHair through the field rather than a captured value.
     */
    public final void openColorPicker() {
        if (selectedHair == null) return;

        if (colorPicker == null) {
            PaletteBuilder builder = new PaletteBuilder(activity, activity.hairContainer);
            builder.setListener(new PaletteListener() {

                @Override
                public void onColorChanged(int color, int alpha) {
                    // A color of -1 is dropped without touching the bean. Live updates apply only
                    // while the type-2 colorBean is selected.
                    if (color == -1) return;
                    if (selectedHair != null && selectedHair.type == 2) {
                        selectedHair.color = color;
                        commitHairBean();
                    }
                }

                @Override
                public void onEditEnd() {
                }

                @Override
                public void onConfirm(int color, int alpha) {
                    colorPicker.onHide();
                    if (color == -1) return;
                    // On confirm the color bean is added to the list, committed to the round and
                    // recorded as one history step, so the live previews from onColorChanged do
                    // not each create a step.
                    hairAdapter.insertCustomHair(colorBean);
                    commitHairBean();
                    pushHistoryStep();
                    updateSeekBarVisibility();
                }

                @Override
                public void onCancel(int color, int alpha) {
                    // Cancel falls back to list position 0, the none entry.
                    hairAdapter.callSelectPosition(0);
                    colorPicker.onHide();
                    updateSeekBarVisibility();
                }

                @Override
                public void onHistoryChanged(boolean undo, boolean redo) {
                }
            });
            colorPicker = builder.build();
        }
        colorPicker.onShow(selectedHair.color, getHairTypeIndex(selectedHair.type));
    }

    /**
     * Returning false vetoes the tab change while the panel is inactive. Dye shows the hair list
     * with its slider rules. Smooth shows only sbSmooth.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {

        @Override
        public boolean onBeforeSelect(int operationId, MenuBean item, boolean fromUser) {
            if (isInactive() || item == null) {
                return false;
            }
            selectedMenu = item;
            if (item.id == MenuConst.MENU_HAIR_DYE) {
                binding.clHairTab.setVisibility(View.VISIBLE);
                binding.sbSmooth.setVisibility(View.INVISIBLE);
                updateSeekBarVisibility();
            } else if (item.id == MenuConst.MENU_HAIR_SMOOTH) {
                binding.clHairTab.setVisibility(View.INVISIBLE);
                binding.sbSmooth.setVisibility(View.VISIBLE);
                hideSeekBars();
            }

            updateSeekBarProgress();

            return true;
        }
    };

    public ImageView backButton;
    public ImageView confirmButton;
    public TextView titleText;
    public SmartRecyclerView hairRecyclerView;
    public ConstraintLayout adjustPanel;
    public LinearLayout dyeTab;
    public LinearLayout brushTab;
    public LinearLayout pencilTab;
    public AdjustBubbleSeekBar strengthSeekBar;
    public AdjustBubbleSeekBar radiusSeekBar;
    public AdjustBubbleSeekBar brightnessSeekBar;

    public HairPanelBinding binding;

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // strengthSeekBar is not taken from the binding; initAdjustSeekBar builds it in code.
        binding = HairPanelBinding.bind(contentView);
        hairRecyclerView = binding.rvHair;
        adjustPanel = binding.clAdjustArea;
        dyeTab = binding.llBright;
        brushTab = binding.llEraser;
        pencilTab = binding.llAdd;
        radiusSeekBar = binding.seekBar;
        brightnessSeekBar = binding.biSeekBar;
        backButton = binding.ivHairCancel;
        confirmButton = binding.ivHairCheck;
        titleText = binding.tvHairPanelTitle;

        // initMenuItems must run before initAdjustSeekBar, because that method calls
        // initHairRecycler, which hands menuBeans to the tab adapter. bindClickListeners comes
        // last because it uses the views assigned above.
        initMenuItems();
        initAdjustSeekBar();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        dyeTab.setOnClickListener(this::onAdjustTabClick);
        brushTab.setOnClickListener(this::onBrushTabClick);
        pencilTab.setOnClickListener(this::onPencilTabClick);

        radiusSeekBar.setSeekBarListener(seekBarListener);
        brightnessSeekBar.setSeekBarListener(seekBarListener);

        backButton.setOnClickListener(this::onBackClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void onAdjustTabClick(View v) {
        setEditMode(0);
    }

    private void onBrushTabClick(View v) {
        setEditMode(1);
    }

    private void onPencilTabClick(View v) {
        setEditMode(2);
    }

    private void onBackClick(View v) {
        onBackAction();
    }

    private void onConfirmClick(View v) {
        onConfirmAction();
    }

    /**
     * Throttled to one action per 300 ms window as reported by ClickThrottle. Inside the adjust
     * panel, back only returns to the list in mode -1 and leaves the edits in place. From the list
     * it cancels the whole operation through the activity.
     */
    public final void onBackAction() {
        if (!ClickThrottle.isIntervalElapsed(300L)) {
            return;
        }
        if (isAdjustPanelVisible()) {
            hairMode = -1;
            showHairPanel();
            updateSeekBarProgress();
            updateSeekBarVisibility();
        } else {
            activity.clickOpCancel();
        }
    }

    /**
     * Mirrors onBackAction. From the adjust panel it also just returns to the list; only from the
     * list does it finish the operation through the activity.
     */
    public final void onConfirmAction() {
        if (!ClickThrottle.isIntervalElapsed(300L)) {
            return;
        }
        if (isAdjustPanelVisible()) {
            hairMode = -1;
            showHairPanel();
            updateSeekBarProgress();
            updateSeekBarVisibility();
        } else {
            activity.clickOpDone();
        }
    }

    public boolean isAdjustPanelVisible() {
        return adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding maskView here stops strokes from being painted while the list is shown.
     */
    public final void showHairPanel() {
        if (maskView != null) {
            maskView.setVisibility(View.INVISIBLE);
        }
        binding.rvTab.setVisibility(View.VISIBLE);
        hairRecyclerView.setVisibility(View.VISIBLE);
        adjustPanel.setVisibility(View.INVISIBLE);
        titleText.setText(activity.getString(R.string.Hair));
    }

    /**
     * One listener serves the radius, brightness, strength and smooth bars, so each branch is
     * chosen by selectedMenu and hairMode rather than by which bar fired. Only user-driven changes
     * are applied.
     */
    public AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (isInactive()) {
                return;
            }
            if (fromUser) {
                if (selectedMenu == null) {
                    return;
                } else if (selectedMenu.id == MenuConst.MENU_HAIR_DYE) {
                    if (selectedHair == null) return;
                    if (hairMode == 0) {
                        // Brightness covers 0 to 0.8: progress 0 gives 0.5 * 1.6 - 0.8 = 0, half
                        // of max gives 0.75 * 1.6 - 0.8 = 0.4, and max gives 1.0 * 1.6 - 0.8 =
                        // 0.8.
                        selectedHair.bright = progress * 0.5f / seekBar.getMax() + 0.5f;
                        selectedHair.bright *= 1.6f;
                        selectedHair.bright += -0.8f;
                        commitHairBean();
                    } else if (hairMode == 1) {
                        brushRadius = progress;
                        // The cast truncates before the division: a radius of 100 gives (int)120 /
                        // 2.5 = 48 dp, and 0 gives 20 dp.
                        float radius = (int) (50 + brushRadius * 0.7f);
                        radius /= 2.5f;
                        maskView.setRadius(ScreenUtils.dpToPx(radius));
                    } else if (hairMode == 2) {
                        pencilRadius = progress;
                        float radius = (int) (50 + pencilRadius * 0.7f);
                        radius /= 2.5f;
                        maskView.setRadius(ScreenUtils.dpToPx(radius));
                    } else if (hairMode == -1) {
                        // Strength is simply progress / max, from 0 to 1.
                        selectedHair.strength = 0.0f + progress * 1.0f / seekBar.getMax() * 1.0f;
                        commitHairBean();
                    }
                } else if (selectedMenu.id == MenuConst.MENU_HAIR_SMOOTH) {
                    // Smoothing writes straight into the round info, creating it if needed, and
                    // renders. It pushes no history step.
                    RoundPMHairInfo roundInfo = getOrCreateRoundInfo(true);
                    if (roundInfo != null) {
                        roundInfo.updateSmoothIntensity(progress * 1.0f / seekBar.getMax());
                        requestRender();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Turns on the cursor circle while the slider is dragged and sets its size from the
            // stored radius, so the circle is right before the first progress event.
            if (hairMode == 1) {
                maskView.setDrawRadius(true);
                float radius = (int) (50 + brushRadius * 0.7f);
                radius /= 2.5f;
                maskView.setRadius(ScreenUtils.dpToPx(radius));
            } else if (hairMode == 2) {
                maskView.setDrawRadius(true);
                float radius = (int) (50 + pencilRadius * 0.7f);
                radius /= 2.5f;
                maskView.setRadius(ScreenUtils.dpToPx(radius));
            }

        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            if (isInactive()) {
                return;
            }
            if (hairMode == 1 || hairMode == 2) {
                maskView.setDrawRadius(false);
            }
            // Brightness is applied once more from the final progress and recorded as a single
            // history step at the end of the drag. Strength, radius and smooth drags push none
            // here.
            if (hairMode == 0) {
                selectedHair.bright = seekBar.getProgress() * 0.5f / seekBar.getMax() + 0.5f;
                selectedHair.bright *= 1.6f;
                selectedHair.bright += -0.8f;
                commitHairBean();
                pushHistoryStep();
            }
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Shared by every stroke. newStroke is true at the start of a gesture, so the first recorded
     * sample creates a MaskDrawInfo and later samples overwrite that same entry.
     */
    public final BaseMaskControlView.MaskControlListener drawControlListener = new BaseMaskControlView.MaskControlListener() {
        private boolean newStroke = true;
        private long lastDrawTime;

        @Override
        public void onStart() {
            newStroke = true;
        }

        @Override
        public void onDrawStart() {
            imageEditor.getMagnifier().requestReset();
        }

        @Override
        public void onDrawPreview(boolean finished, float[] stroke) {
            onMaskChanged(finished, stroke);
        }

        @Override
        public void onDrawEnd() {
            // record stroke points at most once every 41 ms
            long currentTime = System.currentTimeMillis();
            // Samples closer than 41 ms are skipped. onFinish is not throttled, so the final point
            // list is always stored.
            if (currentTime - lastDrawTime < 41L) {
                return;
            }
            lastDrawTime = currentTime;

            addMaskStroke(newStroke);
            newStroke = false;
        }

        @Override
        public void onFinish() {
            addMaskStroke(newStroke);
            newStroke = false;
            // One history step per finished gesture.
            pushHistoryStep();
        }
    };

    public final MagnifierRenderer.MagnifierListener maskDrawListener = new MagnifierRenderer.MagnifierListener() {
        @Override
        public void onDrawMagnifier(Canvas canvas, float[] stroke, RectF calcRect) {
            // 绘制放大镜
            float drawX = stroke[0];
            float drawY = stroke[1];

            // The magnifier canvas is cleared, then scaled so calcRect fills it. For example, a
            // 200 px wide canvas over a 100 px wide rect scales by 2; after the translate, the
            // cursor can be drawn at the stroke point in image coordinates.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            int saveCount = canvas.save();
            canvas.scale(canvas.getWidth() / calcRect.width(), canvas.getHeight() / calcRect.height());
            canvas.translate(-calcRect.left, -calcRect.top);

            HairMaskControlView view = maskView;
            if (view != null) {
                view.drawCursorCircle(canvas, drawX, drawY);
            }
            canvas.restoreToCount(saveCount);
        }
    };

    /**
     * Runs on the editor thread, posted by onMaskChanged. The magnifier is enabled only while
     * finished is true and maps the stroke through the current display matrix.
     */
    private void applyMaskStroke(boolean finished, float[] stroke) {
        Matrix matrix = activity.zoomController.getDisplayMatrix();
        imageEditor.getMagnifier().setEnabled(finished);
        imageEditor.getMagnifier().magnify(stroke, matrix, maskDrawListener);
    }

    public final void addMaskStroke(boolean newStroke) {
        EditRound<RoundPMHairInfo> round = getCurrentRound(true);
        if (round == null) {
            return;
        }
        MaskDrawInfo drawInfo;
        if (newStroke) {
            drawInfo = new MaskDrawInfo();
            round.editInfo.addManualDrawInfo(drawInfo);
        } else {
            drawInfo = round.editInfo.getLastManualDrawInfo();
        }
        // The paint and point list are passed through new Paint and new ArrayList before storing,
        // so the stored info does not share the mask view's own paint or list object.
        drawInfo.setPaint(new Paint(maskView.getPaint()));
        drawInfo.setPointFList(new ArrayList<>(maskView.getCurrentPointFList()));
    }

    public final void updateSeekBarProgress() {
        if (selectedMenu == null) return;

        if (selectedMenu.id == MenuConst.MENU_HAIR_DYE) {
            if (selectedHair == null) return;

            if (hairMode == 0) {
                // Sets the brightness bar from bright by ((bright + 0.8) / 1.6 - 0.5) scaled by
                // getAbsoluteMax; for example, bright 0.8 gives 0.5 of the absolute max.
                int progressValue = (int) (((selectedHair.bright - -0.8f) / 1.6f - 0.5f) * brightnessSeekBar.getAbsoluteMax());
                brightnessSeekBar.setProgress(progressValue);
            } else if (hairMode == 1) {
                radiusSeekBar.setProgress(brushRadius);
            } else if (hairMode == 2) {
                radiusSeekBar.setProgress(pencilRadius);
            } else {
                // Only modes outside 0 to 2 reach here. Mode -1 shows strength on strengthSeekBar,
                // and any other value sets 0.
                int progress = hairMode == -1
                        ? (int) ((selectedHair.strength - 0.0f) / 1.0f * radiusSeekBar.getMax())
                        : 0;
                strengthSeekBar.setProgress(progress);
            }
        } else if (selectedMenu.id == MenuConst.MENU_HAIR_SMOOTH) {
            RoundPMHairInfo roundInfo = getOrCreateRoundInfo(true);
            if (roundInfo != null) {
                int progress = (int) (roundInfo.smoothIntensity * binding.sbSmooth.getMax());
                binding.sbSmooth.setProgress(progress);
            }
        }
    }

    /**
     * Called after undo or redo. A round with no hair bean resets the list to the none entry.
     * Otherwise the round's bean becomes selectedHair and the list selects and scrolls to its
     * index from indexOfHair.
     */
    public final void restoreHairFromRound() {
        EditRound<RoundPMHairInfo> round = getCurrentRound(false);
        RoundPMHairInfo roundInfo = round.editInfo;
        if (roundInfo == null || roundInfo.getHairBean() == null) {
            hairAdapter.updateSelection(0);
            updateSeekBarProgress();
        } else {
            selectedHair = roundInfo.getHairBean();
            updateSeekBarProgress();

            int pos = hairAdapter.indexOfHair(selectedHair);
            hairAdapter.updateSelection(pos);
            RecyclerScrollUtils.scrollToPositionSimple(hairRecyclerView, pos, true);
        }
    }

    public final void resetMaskCanvas() {
        if (imageEditor != null) {
            // Round index -1 detaches the hair filter from any round.
            imageEditor.getHairFilter().setRoundIndex(-1);
        }
    }

    /**
     * Writes selectedHair into the current round, creating the round and its info if needed, then
     * renders. Callers push history separately.
     */
    public final void commitHairBean() {
        RoundPMHairInfo roundInfo = getOrCreateRoundInfo(true);
        if (roundInfo != null) {
            roundInfo.updatePMHairBean(selectedHair);
            requestRender();
        }
    }

    /**
     * ensure does two jobs: getCurrentRound(ensure) may create the round, and the info is created
     * only when ensure is true. With false a missing round or info gives null.
     */
    public final RoundPMHairInfo getOrCreateRoundInfo(boolean ensure) {
        EditRound<RoundPMHairInfo> round = getCurrentRound(ensure);
        if (round == null) return null;
        RoundPMHairInfo roundInfo = round.editInfo;
        if (roundInfo == null && ensure) {
            roundInfo = createRoundInfo();
            round.editInfo = roundInfo;
        }
        return roundInfo;
    }

    public final RoundPMHairInfo createRoundInfo() {
        EditRound<RoundPMHairInfo> round = getCurrentRound(true);
        return new RoundPMHairInfo(round.id);
    }

    /**
     * Ignored when inactive, with no hair or with no mask view, which exists only after
     * initMaskView in onShow. All tabs are deselected first, so exactly one is selected for modes
     * 0 to 2 and none for any other value.
     */
    public final void setEditMode(int mode) {
        if (isInactive() || selectedHair == null || maskView == null) {
            return;
        }
        hairMode = mode;
        dyeTab.setSelected(false);
        brushTab.setSelected(false);
        pencilTab.setSelected(false);

        if (mode == 0) {
            dyeTab.setSelected(true);
            maskView.setVisibility(View.INVISIBLE);
        } else if (mode == 1) {
            brushTab.setSelected(true);
            maskView.setVisibility(View.VISIBLE);
            maskView.setPencil(false);
        } else if (mode == 2) {
            pencilTab.setSelected(true);
            maskView.setVisibility(View.VISIBLE);
            maskView.setPencil(true);
        }

        // Progress is set before visibility, so a bar appears already showing the new mode's
        // value.
        updateSeekBarProgress();
        updateSeekBarVisibility();
    }

    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        // Reopening the panel always starts on the first tab, dye, through the adapter's select
        // path, so menuListener runs.
        if (menuAdapter != null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    public final void initMenuItems() {
        menuBeans = new ArrayList<>(2);
        menuBeans.add(new MenuBean(MenuConst.MENU_HAIR_DYE, getString(R.string.hair_dye)));
        menuBeans.add(new MenuBean(MenuConst.MENU_HAIR_SMOOTH, getString(R.string.hair_smooth)));
    }

    public final void initHairRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        hairRecyclerView.setLayoutManager(layoutManager);
        hairAdapter = new HairAdapter();
        hairRecyclerView.setAdapter(hairAdapter);
        hairAdapter.setListener(new HairAdapter.HairListener() {

            @Override
            public void onHairSelected(int position, PMHairBean bean) {
                HairPanel.this.onHairSelected(position, bean);
            }

            // Tapping the already-selected entry opens the adjust panel in brightness mode.
            // showAdjustPanel runs with hairMode already 0, so the mask stays hidden.
            @Override
            public void onSelectedHairClicked(int pos, PMHairBean item) {
                hairMode = 0;
                selectedHair = item;
                showAdjustPanel();
                setEditMode(hairMode);
            }
        });
        // Change animations are turned off so selection updates rebind items in place.
        SimpleItemAnimator itemAnimator = (DefaultItemAnimator) hairRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        binding.rvTab.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        menuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setCompact(true);
        menuAdapter.setListener(menuListener);

        if (binding.rvTab.getItemAnimator() instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) binding.rvTab.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        binding.rvTab.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    public final void showAdjustPanel() {
        binding.rvTab.setVisibility(View.INVISIBLE);
        hairRecyclerView.setVisibility(View.INVISIBLE);

        adjustPanel.setVisibility(View.VISIBLE);
        titleText.setText(activity.getString(R.string.Adjust));

        // The mask is shown again only in the two painting modes; mode 0 keeps it hidden.
        if (hairMode == 1 || hairMode == 2) {
            maskView.setVisibility(View.VISIBLE);
        }
    }

    public final void loadHairListAsync() {
        ThreadUtils.runInBackground(() -> loadHairList());
    }

    /**
     * Runs on a background thread. The list is built as index 0 none (type -1), index 1 custom
     * (type 3), then the manager's beans. selectedHair is set to none here, before the list
     * reaches the adapter.
     */
    private void loadHairList() {
        List<PMHairBean> beans = new ArrayList<>(PMHairManager.getInstance().getHairBeans());

        PMHairBean none = new PMHairBean();
        none.type = -1;
        none.downloadState = DownloadState.SUCCESS;
        beans.add(0, none);
        selectedHair = none;

        PMHairBean custom = new PMHairBean();
        custom.type = 3;
        custom.downloadState = DownloadState.SUCCESS;
        beans.add(1, custom);

        colorBean = new PMHairBean();
        colorBean.type = 2;
        colorBean.color = Color.WHITE;
        colorBean.downloadState = DownloadState.SUCCESS;

        // Entries whose image is already cached are marked SUCCESS so the list does not treat them
        // as pending downloads.
        for (PMHairBean bean : beans) {
            if (PMHairManager.getInstance().isImageCached(bean)) {
                bean.downloadState = DownloadState.SUCCESS;
            }
        }

        ThreadUtils.runOnMainThread(() -> showHairList(beans));
    }

    /**
     * Skipped if the activity is gone by the time the load finishes. Otherwise it commits the none
     * entry to the round and pushes the first history step, which later undo steps return to.
     */
    private void showHairList(List<PMHairBean> beans) {
        if (isActivityInvalid()) return;
        hairAdapter.setData(beans);
        hairAdapter.updateSelection(0);
        commitHairBean();
        updateSeekBarVisibility();
        pushHistoryStep();
    }

    /**
     * strengthSeekBar is built once and added to the activity's root layout, not to this panel's
     * view. It is pinned between the start edge and bottomBar's end with 89 dp and 50 dp margins,
     * and stays hidden until updateSeekBarVisibility shows it.
     */
    public final void initAdjustSeekBar() {
        titleText.setText(activity.getString(R.string.Hair));
        if (strengthSeekBar == null) {
            strengthSeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            strengthSeekBar.adjustBubbleOffset(getBubbleOffset());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.topToTop = activity.bottomBar.getId();
            layoutParams.bottomToBottom = activity.bottomBar.getId();
            layoutParams.endToEnd = activity.bottomBar.getId();
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(89));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(50));
            activity.rootLayout.addView(strengthSeekBar, layoutParams);
            strengthSeekBar.setSeekBarListener(seekBarListener);
            strengthSeekBar.setProgress(0);
            strengthSeekBar.setVisibility(View.INVISIBLE);
        }

        binding.sbSmooth.setSeekBarListener(seekBarListener);
        initHairRecycler();
    }

    /**
     * The snapshot comes from the pool round of the current edit id via instanceCopy. A null round
     * is still pushed; restoreFromStep treats it as "clear manual strokes".
     */
    public final void pushHistoryStep() {
        EditRound<RoundPMHairInfo> round = RoundPool.getInstance().findPMHairRound(getEditId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundPMHairInfo> step = new FuncStep<>(FuncType.PM_HAIR, round, 0);
        stepStack.push(step);
        updateUndoRedo();
    }

    public final void updateUndoRedo() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Reports hair use if any round exists, dye use if any round's bean has strength above 0, and
     * smooth use if any round's intensity is above 0.
     */
    @Override
    public void onAfterSave() {
        super.onAfterSave();
        List<EditRound<RoundPMHairInfo>> rounds = RoundPool.getInstance().getPMHairRoundList();
        if (rounds.size() > 0) {
            EventReporter.reportHairUsed();
        }

        boolean hasSmooth = false;
        boolean hasDye = false;

        for (EditRound<RoundPMHairInfo> round : rounds) {
            if (round == null) continue;

            RoundPMHairInfo roundInfo = round.editInfo;
            if (roundInfo == null) continue;

            if (roundInfo.smoothIntensity > 0.0f) {
                hasSmooth = true;
            }

            PMHairBean info = roundInfo.getHairBean();
            if (info != null && info.strength > 0.0f) {
                hasDye = true;
            }
        }

        if (hasDye) {
            EventReporter.reportHairDyeUsed();
        }
        if (hasSmooth) {
            EventReporter.reportHairSmoothUsed();
        }
    }

    /**
     * While hidden, this handles steps from the global history: a null step or a PM_HAIR step is
     * restored from its RoundStep. While visible, it advances the panel's own stack with next()
     * and rebuilds the round, the mask view and the list selection.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.PM_HAIR) {
                RoundStep<RoundPMHairInfo> roundStep = (RoundStep<RoundPMHairInfo>) step;
                restoreRoundStep(roundStep);
            }
            return;
        }

        FuncStep<RoundPMHairInfo> roundStep = stepStack.next();
        restoreFromStep(roundStep);
        updateUndoRedo();
        refreshMaskView();
        restoreHairFromRound();
    }

    /**
     * Counterpart of onStepApplied. Hidden, it removes the round of oldStep, or all hair rounds
     * when oldStep is null. Visible, it steps stepStack back with prev() and restores that state.
     */
    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isViewVisible()) {
            if (oldStep == null || oldStep.editType == FuncType.PM_HAIR) {
                RoundStep<RoundPMHairInfo> roundStep = (RoundStep<RoundPMHairInfo>) oldStep;
                undoRoundStep(roundStep, (RoundStep) newStep);
            }
            return;
        }

        FuncStep<RoundPMHairInfo> roundStep = stepStack.prev();
        restoreFromStep(roundStep);
        updateUndoRedo();
        refreshMaskView();
        restoreHairFromRound();
    }

    /**
     * A null step or snapshot clears only the manual strokes of the current round. With no current
     * round the snapshot is added as a copy; with a matching id the live round's info is
     * overwritten; a round with a different id is left alone.
     */
    public final void restoreFromStep(FuncStep<RoundPMHairInfo> roundStep) {
        if (roundStep == null || roundStep.round == null) {
            EditRound<RoundPMHairInfo> round = getCurrentRound(false);
            if (round != null) {
                round.editInfo.clearManualInfo();
            }
        } else {
            EditRound<RoundPMHairInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundCopy(roundStep.round);
            } else if (round.id == roundStep.round.id) {
                updateRoundInfo(roundStep.round);
            }
        }
        requestRender();
    }

    /**
     * The round's stroke list is handed to the mask view, and the view's canvas bitmap is sent to
     * the hair filter so the render matches the restored strokes.
     */
    public final void refreshMaskView() {
        EditRound<RoundPMHairInfo> round = getCurrentRound(false);
        if (maskView == null) {
            return;
        }
        maskView.setMaskInfoBeanList(round != null ? round.editInfo.manualDrawInfos : null);

        imageEditor.getHairFilter().setBitmapAsync(maskView.getCanvasBitmap());
    }

    /**
     * Updates the round already in the pool in place, so references held elsewhere see the
     * restored values.
     */
    public final void updateRoundInfo(EditRound<RoundPMHairInfo> round) {
        RoundPMHairInfo hairInfo = RoundPool.getInstance().findPMHairRound(round.id).editInfo;
        hairInfo.updateSPMHairInfo(round.editInfo);
    }

    /**
     * Re-adds the step's round to the pool and restarts identification on its image when the step
     * has one.
     */
    public final void restoreRoundStep(RoundStep<RoundPMHairInfo> roundStep) {
        if (roundStep == null) return;

        if (roundStep.round != null) {
            RoundPool.getInstance().addPMHairRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            startIdentify(roundStep.roundImage.path);
        }
    }

    /**
     * If the following step has a round image, identification restarts on it; otherwise the
     * pre-pass texture is cleared. The hair round from roundStep is then removed, or all hair
     * rounds when there is no step.
     */
    public final void undoRoundStep(RoundStep<RoundPMHairInfo> roundStep, RoundStep nextStep) {
        RoundStep.RoundImage roundImage;
        if (nextStep != null && (roundImage = nextStep.roundImage) != null) {
            startIdentify(roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (roundStep == null) {
            RoundPool.getInstance().clearPMHairRound();
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().deletePMHairRound(roundStep.round.id);
        }
    }

    /**
     * While a finger is down the hair filter has no round (-1). On release it is attached to the
     * current edit id again.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getHairFilter().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getHairFilter().setRoundIndexAsync(getEditId());
        }
    }

    /**
     * Clearing selectedHair before updateSeekBarVisibility hides all three bars. The mask view is
     * removed and the filter detached from its round.
     */
    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        selectedHair = null;
        updateSeekBarVisibility();
        updateEditorInfo();
        removeMaskView();
        resetMaskCanvas();
    }

    public final void updateEditorInfo() {
        imageEditor.getHairFilter().setRoundIndexAsync(getEditId());
    }

    /**
     * The four viewport values are passed in pairs, [0],[1] and [2],[3], both to the zoom
     * controller and as the two sizes of the hair filter. The new mask view starts hidden until a
     * painting mode shows it.
     */
    public final void initMaskView() {
        int[] bounds = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImage(bounds[0], bounds[1], bounds[2], bounds[3]);
        maskView = new HairMaskControlView(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        maskView.setTransformHelper(activity.getZoomController());
        getContainer().addView(maskView, layoutParams);
        maskView.setOnDrawControlListener(drawControlListener);
        maskView.undo();
        maskView.setVisibility(View.INVISIBLE);

        imageEditor.getHairFilter().setSize(
                new Size(bounds[0], bounds[1]),
                new Size(bounds[2], bounds[3])
        );
    }

    public final void addRoundCopy(EditRound<RoundPMHairInfo> round) {
        EditRound<RoundPMHairInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addPMHairRound(copy);
        if (isViewVisible()) {
            editRound = copy;
        }
    }

    @Override
    public void onEditStart() {
        resetState();
    }

    @Override
    public void onEditFinish() {
        resetState();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getHairFilter().setRoundIndex(-1);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        updateEditorInfo();
        loadHairListAsync();
        initMaskView();
        detect(null);
    }

    /**
     * After this maskView is null; setEditMode, refreshMaskView and updateMaskCanvas check for
     * that, and the seek bar paths assume the panel is in a painting mode only while it exists.
     */
    public final void removeMaskView() {
        if (maskView != null) {
            getContainer().removeView(maskView);
            maskView.clearMask();
            maskView = null;
        }
    }

    /**
     * Clears the panel's history and resets both painting radii to 20. The radius bar is set to
     * 50, and the custom color entry is removed from the list.
     */
    public final void resetState() {
        stepStack.clear();
        brushRadius = pencilRadius = 20;
        radiusSeekBar.setProgress(50);
        hairAdapter.removeCustomHair();
    }

    public final void onMaskChanged(boolean drawEnd, float[] stroke) {
        // Unfinished previews always queue a redraw. A finished one does so only when
        // TapGuard.skipSync(41) returns false. The stroke itself is applied on the editor's
        // thread.
        if (!TapGuard.skipSync(41L) || !drawEnd) {
            requestMaskRedraw();
            imageEditor.postToThread(() -> applyMaskStroke(drawEnd, stroke));
        }
    }

    /**
     * The upload runs on the GL thread of the hair filter. updateMaskCanvas skips it if the panel
     * has become inactive in the meantime.
     */
    public final void requestMaskRedraw() {
        imageEditor.getHairFilter().postToGlThread(() -> updateMaskCanvas());
    }

    private void updateMaskCanvas() {
        if (isInactive()) return;

        if (maskView != null) {
            imageEditor.getHairFilter().setBitmapAsync(maskView.getCanvasBitmap());
        }
    }

    /**
     * New rounds are created with an empty info and registered in the pool, so findPMHairRound and
     * getPMHairRoundList can see them.
     */
    @Override
    public EditRound<RoundPMHairInfo> createRound(int roundId) {
        EditRound<RoundPMHairInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundPMHairInfo(round.id);
        RoundPool.getInstance().addPMHairRound(round);
        return round;
    }

    @Override
    public void onDetectResult(boolean fullDetect) {
        // The toast appears only when detection found no hair, but the mask is redrawn either way.
        if (!hairDetected) {
            ToastUtils.showText(getString(R.string.no_detect_hair));
        }
        requestMaskRedraw();
    }

    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deletePMHairRound(roundId);
    }

    @Override
    public boolean isPreviewing() {
        return hasProHair();
    }

    /**
     * Returns false whenever the VIP feature is open. Otherwise it returns true if any round's
     * hair bean reports proBean, and false for an empty pool.
     */
    public final boolean hasProHair() {
        if (VipManager.getInstance().isFeatureOpen()) {
            return false;
        }
        final List<PMHairBean> beans = getHairBeans();
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).proBean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the hair bean of every round, skipping null rounds, null infos and null beans.
     */
    public final List<PMHairBean> getHairBeans() {
        List<PMHairBean> beans = new ArrayList<>();
        List<EditRound<RoundPMHairInfo>> rounds = RoundPool.getInstance().getPMHairRoundList();
        for (EditRound<RoundPMHairInfo> round : rounds) {
            if (round == null) continue;

            RoundBaseInfo roundInfo = round.editInfo;
            if (roundInfo == null) continue;

            PMHairBean bean = ((RoundPMHairInfo) roundInfo).PMHairBean;
            if (bean != null) {
                beans.add(bean);
            }
        }
        return beans;
    }

    @Override
    public void detect(DetectData.InfoType type) {
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        // A null type runs the panel's own hair detection on the next frame of the post pass; any
        // other type goes to the base class.
        if (type == null) {
            showIdentifyTip(getString(R.string.pm_haire_detect_ing_tip), "hairdetect_pop_cancel");
            imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
                @Override
                public void onFrameReady(int texture, int textureW, int textureH) {
                    Size wrapSize = imageEditor.getPostPass().getOutputSize();
                    // The texture is read back at the post pass output size. The mask is kept only
                    // when BitmapUtil.isMostlyRed accepts it; otherwise it is recycled and null is
                    // sent on.
                    Bitmap textureBitmap = GlUtil.readBitmap(texture, 0, 0,
                            wrapSize.getWidth(), wrapSize.getHeight());
                    Bitmap mask = PortraitFaceUtil.detectFaceOnCanvas(textureBitmap, true);
                    hairDetected = BitmapUtil.isMostlyRed(mask);
                    if (!hairDetected) {
                        BitmapUtil.recycleBitmap(mask);
                        mask = null;
                    }
                    // Checked here on the GL thread and again in applyHairMask on the main thread,
                    // because the panel can become inactive between the two; the bitmap is
                    // recycled on either exit.
                    if (isInactive()) {
                        BitmapUtil.recycleBitmap(mask);
                        return;
                    }
                    final Bitmap finalMask = mask;
                    ThreadUtils.runOnMainThread(() -> applyHairMask(finalMask));
                }

                private void applyHairMask(Bitmap mask) {
                    if (isInactive()) {
                        BitmapUtil.recycleBitmap(mask);
                        return;
                    }
                    // A null mask is also passed on when no hair was found. onDetectResult then
                    // shows the toast and redraws.
                    maskView.setHairMask(mask);
                    clearHighlight();
                    onDetectResult(false);
                }
            });
        } else {
            super.detect(type);
        }
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_hair_panel;
    }

    @Override
    public int getFuncType() {
        return FuncType.PM_HAIR;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.HAIR;
    }

}
