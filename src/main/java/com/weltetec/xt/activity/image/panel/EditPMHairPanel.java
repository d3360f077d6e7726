/*
 * Runs the hair-dye tool of the image editor. The user picks a dye from a horizontal list or mixes
 * a custom colour in a palette, then sets strength, brightness, or paints and erases the detected
 * hair mask by hand. onPanelShow binds the renderer to the current round, loads the list off the
 * main thread, builds the mask overlay and starts hair detection. Every dye or slider change goes
 * through applyHairChange into the current round's RoundPMHairInfo. Committed changes push an
 * instanceCopy snapshot onto stepStack, which undo and redo replay. The shared state is
 * selectedHair, editMode (-1 list and strength, 0 brightness, 1 eraser, 2 add brush) and the two
 * brush sizes.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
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

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.HairAdapter;
import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.util.BitmapSaver;
import com.weltetec.xt.edit.PanelType;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.VipManager;
import com.weltetec.xt.manager.resource.HairResourceManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPMHairInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.render.gl.util.BitmapCropper;
import com.weltetec.xt.render.image.core.AcneRenderer;
import com.weltetec.xt.render.image.core.ColorPickTool;
import com.weltetec.xt.render.image.core.DrawHelper;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import com.weltetec.xt.util.RecyclerScrollHelper;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.HairMaskControlView;
import com.weltetec.xt.view.palette.ColorPalette;
import com.weltetec.xt.view.palette.ColorPaletteBuilder;
import com.weltetec.xt.view.palette.ColorPaletteListener;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the base panel's rounds to RoundPMHairInfo and keeps them in RoundPool under the PM-hair
 * methods. The edit type 48 from getEditType is also the type of every FuncStep that pushHairStep
 * creates.
 */
@SuppressLint("NonConstantResourceId")
public class EditPMHairPanel extends BaseEditPanel<RoundPMHairInfo> {
    @BindView(R.id.ll_bright)
    LinearLayout llBright;
    @BindView(R.id.ll_eraser)
    LinearLayout llEraser;
    @BindView(R.id.ll_add)
    LinearLayout llAdd;

    @BindView(R.id.bi_seek_bar)
    AdjustBubbleSeekBar biSeekBar;
    @BindView(R.id.seek_bar)
    AdjustBubbleSeekBar seekBar;

    @BindView(R.id.iv_cancel)
    ImageView ivCancel;
    @BindView(R.id.iv_check)
    ImageView ivCheck;

    @BindView(R.id.tv_panel_title)
    TextView tvPanelTitle;

    @BindView(R.id.rv_hair)
    SmartRecyclerView rvHair;
    @BindView(R.id.cl_adjust_area)
    ConstraintLayout clAdjustArea;

    private HairAdapter hairAdapter;

    private ColorPalette colorPalette;
    private PMHairBean selectedHair;
    private PMHairBean customHairBean;
    private HairMaskControlView maskControlView;
    private boolean hasHair;
    /**
     * -1 means the list is showing and seekBar drives strength. 0 drives brightness on biSeekBar.
     * 1 and 2 make seekBar set the eraser or add-brush size.
     */
    private int editMode = -1;
    /**
     * Each brush keeps its own size, so switching between eraser and add restores that brush's
     * slider position. resetEditState puts both back to 20.
     */
    private int addBrushSize = 20;
    private int eraserBrushSize = 20;

    public EditPMHairPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.VNN_HAIR);
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.HAIR;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_hair_panel;
    }

    @Override
    protected void initPanel() {
        super.initPanel();
        initPanelView();
        bindListeners();
    }

    private void initPanelView() {
        tvPanelTitle.setText(activity.getString(R.string.Hair_Dye));
        initHairRecycler();
    }

    private void bindListeners() {
        llBright.setOnClickListener(v -> {
            setEditMode(0);
        });
        llEraser.setOnClickListener(v -> {
            setEditMode(1);
        });
        llAdd.setOnClickListener(v -> {
            setEditMode(2);
        });
        seekBar.setSeekBarListener(seekListener);
        biSeekBar.setSeekBarListener(seekListener);

        ivCancel.setOnClickListener(v -> cancelHairEdit());
        ivCheck.setOnClickListener(v -> confirmHairEdit());
    }

    /**
     * Works as a two-level back action. In the adjust view it returns to the list without closing
     * the panel. editMode must be set to -1 before syncSeekBarProgress, which reads it and so
     * loads strength rather than a brush size. A tap that ClickThrottle.isAllowed(300) rejects
     * does nothing.
     */
    private void cancelHairEdit() {
        if (!ClickThrottle.isAllowed(300)) {
            return;
        }
        // 编辑状态 -> 返回列表
        if (isAdjustVisible()) {
            editMode = -1;
            showHairList();
            syncSeekBarProgress();
            updateSeekBarVisibility();
            return;
        }
        // 列表状态 -> 关闭Panel
        activity.clickOpCancel();
    }

    /**
     * Same as cancelHairEdit apart from clickOpDone in the list state. In the adjust view nothing
     * is committed here, because slider and brush changes were already applied as they happened.
     */
    private void confirmHairEdit() {
        if (!ClickThrottle.isAllowed(300)) {
            return;
        }
        // 编辑状态 -> 返回列表
        if (isAdjustVisible()) {
            editMode = -1;
            showHairList();
            syncSeekBarProgress();
            updateSeekBarVisibility();
            return;
        }
        // 列表状态 -> 关闭Panel
        activity.clickOpDone();
    }

    /**
     * Returns false while the adjust area is still unbound.
     */
    public boolean isAdjustVisible() {
        if (clAdjustArea == null) {
            return false;
        }
        return clAdjustArea.getVisibility() == View.VISIBLE;
    }


    /**
     * Draws the mask at the renderer's request using only the first point of pointArr. The canvas
     * is scaled so that imageFrame fills it and then shifted by the frame's origin. With a 1000 px
     * wide canvas and a frame 500 wide at left 100, the x scale is 2, so image x 300 lands at (300
     * - 100) * 2 = 400.
     */
    private final AcneRenderer.DrawCallback drawListener = new AcneRenderer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] pointArr, RectF imageFrame) {
            float[] drawPointArr = new float[]{
                    pointArr[0],
                    pointArr[1]
            };

            // Clearing with CLEAR mode wipes the previous frame, so each call shows only the
            // current mask.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int saveCount = canvas.save();
            float scale = canvas.getWidth() / imageFrame.width();
            canvas.scale(scale, canvas.getHeight() / imageFrame.height());
            canvas.translate(-imageFrame.left, -imageFrame.top);
            maskControlView.drawMask(canvas, drawPointArr[0], drawPointArr[1]);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public void onPrepare(RectF imageFrame) {
            DrawHelper.prepare(this, imageFrame);
        }
    };


    /**
     * Change animations are turned off so that rebinding an item to update its selection does not
     * crossfade.
     */
    private void initHairRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvHair.setLayoutManager(layoutManager);
        hairAdapter = new HairAdapter();
        rvHair.setAdapter(hairAdapter);
        hairAdapter.setOnItemListener(new HairAdapter.OnHairItemListener() {
            @Override
            public void onItemSelected(int position, PMHairBean itemRes) {
                onHairSelected(position, itemRes);
            }

            @Override
            public void onItemAdjust(int position, PMHairBean itemRes) {
                // editMode is set to 0 before showAdjustPanel, so the mask overlay stays hidden
                // and the adjust area opens in brightness mode. setEditMode then updates the
                // button highlights and the sliders.
                EditPMHairPanel.this.editMode = 0;
                selectedHair = itemRes;
                showAdjustPanel();
                setEditMode(editMode);
            }
        });
        RecyclerView.ItemAnimator itemAnimator = rvHair.getItemAnimator();
        if (itemAnimator != null) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Outside round mode the global editor history is used. A step is undone only if it belongs to
     * type 48, or if there is no current step, in which case every hair round is cleared. In round
     * mode the panel's own stepStack moves back. restoreFuncStep runs first because the button,
     * mask and list refreshes that follow read the restored round.
     */
    @Override
    public void onStepBackward(EditStep currentStep, EditStep prevStep) {
        if (!isRoundMode()) {
            boolean shouldUndo = currentStep == null || currentStep.editType == getEditType();
            if (shouldUndo) {
                undoRoundStep(((RoundStep<RoundPMHairInfo>) currentStep), ((RoundStep<RoundPMHairInfo>) prevStep));
            }
        } else {
            FuncStep<RoundPMHairInfo> prev = stepStack.prev();
            restoreFuncStep(prev);
            updateStepButtons();
            refreshMaskInfo();
            restoreHairFromRound();
        }
    }

    /**
     * Outside round mode a null step, or a step of another type, is ignored. Otherwise the steps
     * mirror onStepBackward in the forward direction.
     */
    @Override
    public void onStepForward(EditStep step) {
        if (!isRoundMode()) {
            boolean shouldRedo = step != null && step.editType == getEditType();
            if (shouldRedo) {
                restoreRoundStep(((RoundStep<RoundPMHairInfo>) step));
            }
        } else {
            FuncStep<RoundPMHairInfo> next = stepStack.next();
            restoreFuncStep(next);
            updateStepButtons();
            refreshMaskInfo();
            restoreHairFromRound();
        }
    }

    @Override
    protected void onPanelPreClose() {
        // A selected round of -1 stops the renderer from highlighting any round once the panel
        // closes.
        if (imageEditor != null) {
            imageEditor.getAcneRenderer().setSelectedRound(-1);
        }
    }

    @Override
    protected void onDetectFinished(boolean isNormal) {
        // hasHair is set by the runHairDetect callback. The mask canvas is still sent to the
        // renderer when no hair was found.
        if (!hasHair) {
            ToastUtils.show(getString(R.string.no_detect_hair));
        }
        updateMaskCanvas();
    }

    @Override
    public void onPanelHidden() {
        super.onPanelHidden();
        // Logs usage only when some round in the pool holds a hair bean.
        if (!getRoundHairBeans().isEmpty()) {
            EditAnalytics.logHairUsed();
        }
    }

    @Override
    public int getEditType() {
        // pushHairStep and the undo and redo filters compare against this value.
        return 48;
    }

    @Override
    protected void onPanelReset() {
        // A reset and a clear have the same effect on the panel.
        resetEditState();
    }

    @Override
    protected void onPanelCleared() {
        resetEditState();
    }

    /**
     * Does nothing until a hair is selected and the mask view exists. Mode 0 hides the overlay,
     * because brightness only recolours. Mode 1 shows it as an eraser (pencil false), and mode 2
     * shows it as a brush that adds mask (pencil true). Any other value leaves all three buttons
     * unselected.
     */
    private void setEditMode(int mode) {
        if (isDestroyed()) {
            return;
        }
        if (selectedHair == null || maskControlView == null) {
            return;
        }
        this.editMode = mode;

        llBright.setSelected(false);
        llEraser.setSelected(false);
        llAdd.setSelected(false);

        if (mode == 0) {
            llBright.setSelected(true);
            maskControlView.setVisibility(View.INVISIBLE);
        } else if (mode == 1) {
            llEraser.setSelected(true);
            maskControlView.setVisibility(View.VISIBLE);
            maskControlView.setPencil(false);
        } else if (mode == 2) {
            llAdd.setSelected(true);
            maskControlView.setVisibility(View.VISIBLE);
            maskControlView.setPencil(true);
        }
        syncSeekBarProgress();
        updateSeekBarVisibility();
    }

    /**
     * Type 3 is the palette entry that loadHairList inserts. Choosing it switches to
     * customHairBean and opens the palette, and no step is recorded until the palette is
     * confirmed. Any other entry is applied and recorded at once, and the slider is then synced to
     * the newly selected bean.
     */
    private void onHairSelected(int position, PMHairBean itemRes) {
        if (itemRes.type == 3) {
            selectedHair = customHairBean;
            showColorPalette();
        } else {
            selectedHair = itemRes;
            applyHairChange();
            pushHairStep();
        }
        syncSeekBarProgress();
    }

    // 发色类型 -> 调色板模式
    private int mapHairTypeToPalette(int itemType) {
        switch (itemType) {
            case 1:
                return 3;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The palette is built once and reused. Its callbacks read selectedHair when they fire, not
     * when the palette was built. Live colour changes are previewed only while the custom bean
     * (type 2) is selected, and a colour of -1 is ignored. Confirming adds the custom bean to the
     * list, then applies it and records a step. Cancelling selects position 0, the empty entry.
     */
    private void showColorPalette() {
        if (selectedHair == null) {
            return;
        }
        if (colorPalette == null) {
            ColorPaletteBuilder colorPaletteBuilder = new ColorPaletteBuilder(activity, activity.bottomPanel);
            colorPaletteBuilder.setListener(new ColorPaletteListener() {
                @Override
                public void onColorTypeChanged(boolean isGradientColor, boolean isAlpha) {

                }

                @Override
                public void onColorChanged(int color, int itemType) {
                    if (color == -1) {
                        return;
                    }
                    if (selectedHair != null && selectedHair.type == 2) {
                        selectedHair.color = color;
                        applyHairChange();
                    }
                }

                @Override
                public void onConfirm(int color, int itemType) {
                    colorPalette.dismiss();
                    if (color == -1) {
                        return;
                    }
                    hairAdapter.addBean(customHairBean);
                    applyHairChange();
                    pushHairStep();
                }

                @Override
                public void onCancel(int color, int itemType) {
                    hairAdapter.callSelectPosition(0);
                    colorPalette.dismiss();
                }

                @Override
                public void onOpen() {

                }
            });
            colorPalette = colorPaletteBuilder.build();
        }
        // The palette opens on the bean's current colour, which starts as white for
        // customHairBean.
        colorPalette.show(selectedHair.color, mapHairTypeToPalette(selectedHair.type));
    }

    private void showAdjustPanel() {
        rvHair.setVisibility(View.INVISIBLE);
        clAdjustArea.setVisibility(View.VISIBLE);
        tvPanelTitle.setText(activity.getString(R.string.Adjust));
        // editMode is still the value from before this call, so the overlay stays visible only
        // when reopening in a brush mode.
        if (editMode == 1 || editMode == 2) {
            maskControlView.setVisibility(View.VISIBLE);
        }
    }

    private void showHairList() {
        if (maskControlView != null) {
            maskControlView.setVisibility(View.INVISIBLE);
        }
        rvHair.setVisibility(View.VISIBLE);
        clAdjustArea.setVisibility(View.INVISIBLE);
        tvPanelTitle.setText(activity.getString(R.string.Hair_Dye));
    }

    /**
     * The round is copied with instanceCopy, so later edits to the live round do not change the
     * recorded step. If there is no round, the step holds null, and restoreFuncStep treats that as
     * clearing the manual strokes.
     */
    private void pushHairStep() {
        EditRound<RoundPMHairInfo> round = RoundPool.getInstance().findPMHairRound(getCurrentRoundId());
        EditRound<RoundPMHairInfo> copy = round != null ? round.instanceCopy() : null;
        FuncStep<RoundPMHairInfo> step = new FuncStep<>(48, copy, 0);
        stepStack.push(step);
        updateStepButtons();
    }

    /**
     * Builds the list on a worker thread from a copy of the manager's list. The empty entry (type
     * -1) goes in at 0 and the palette entry (type 3) at 1. Entries already downloaded are marked
     * SUCCESS, and a fresh white custom bean is created. On the main thread, unless the panel was
     * released, the list is shown with the empty entry selected. That choice is applied and
     * recorded, so the first undo has a starting point.
     */
    private void loadHairList() {
        ThreadUtils.runAsync(() -> {
            List<PMHairBean> hairs = new ArrayList<>(HairResourceManager.getInstance().getHairList());

            PMHairBean emptyHair = new PMHairBean();
            emptyHair.type = -1;
            emptyHair.downloadState = DownloadState.SUCCESS;
            // The positions matter: onCancel selects 0, and onHairSelected recognises the palette
            // entry by its type 3.
            hairs.add(0, emptyHair);
            selectedHair = emptyHair;

            PMHairBean paletteHair = new PMHairBean();
            paletteHair.type = 3;
            paletteHair.downloadState = DownloadState.SUCCESS;
            hairs.add(1, paletteHair);

            customHairBean = new PMHairBean();
            customHairBean.type = 2;
            customHairBean.color = Color.WHITE;
            customHairBean.downloadState = DownloadState.SUCCESS;
            for (PMHairBean hairBean : hairs) {
                if (HairResourceManager.getInstance().isDownloaded(hairBean)) {
                    hairBean.downloadState = DownloadState.SUCCESS;
                }
            }
            ThreadUtils.runOnMain(() -> {
                if (isReleased()) {
                    return;
                }
                hairAdapter.setData(hairs);
                hairAdapter.setSelected(0);
                applyHairChange();
                pushHairStep();
            });
        });
    }

    /**
     * Both slider bars share this listener and branch on editMode. Changes not made by the user
     * are dropped, so the setProgress calls in syncSeekBarProgress do not write values back.
     */
    AdjustBubbleSeekBar.SeekBarListener seekListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            if (selectedHair == null) {
                return;
            }
            if (editMode == 0) {
                // With a max of 100, progress 0 gives brightness 0 and progress 100 gives 0.8.
                // Progress -100 would give -0.8.
                selectedHair.bright = (progress * 0.5f / seekBar.getMax() + 0.5f) * 1.6f + -0.8f;
                applyHairChange();
            } else if (editMode == 1) {
                eraserBrushSize = progress;
                // The brush radius in dp is (int)(progress * 0.7 + 50) / 2.5. For example, size 20
                // gives 64 / 2.5 = 25.6 dp, and size 0 gives 20 dp.
                int radius = (int) (progress * 0.7f + 50.0f);
                maskControlView.setRadius(ScreenUtils.dpToPx(radius / 2.5f));
            } else if (editMode == 2) {
                addBrushSize = progress;
                int radius = (int) (progress * 0.7f + 50.0f);
                maskControlView.setRadius(ScreenUtils.dpToPx(radius / 2.5f));
            } else if (editMode == -1) {
                // Strength is progress / max, so 50 out of 100 gives 0.5. It is applied live, but
                // onStopTrackingTouch records a step only in brightness mode.
                selectedHair.strength = progress * 1.0f / seekBar.getMax() * 1.0f + 0.0f;
                applyHairChange();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // While dragging in a brush mode, the overlay previews a circle sized from the stored
            // brush size.
            if (editMode == 1) {
                maskControlView.setDrawRadius(true);
                int radius = (int) (eraserBrushSize * 0.7f + 50.0f);
                maskControlView.setRadius(ScreenUtils.dpToPx(radius / 2.5f));
            } else if (editMode == 2) {
                maskControlView.setDrawRadius(true);
                int radius = (int) (addBrushSize * 0.7f + 50.0f);
                maskControlView.setRadius(ScreenUtils.dpToPx(radius / 2.5f));
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Brightness is applied once more at release and recorded as a single step per drag
            // rather than one step per progress change.
            if (editMode == 1 || editMode == 2) {
                maskControlView.setDrawRadius(false);
            }
            if (editMode == 0) {
                selectedHair.bright = (seekBar.getProgress() * 0.5f / seekBar.getMax() + 0.5f) * 1.6f + -0.8f;
                applyHairChange();
                pushHairStep();
            }
        }

        @Override
        public String getBubbleText(AdjustBubbleSeekBar seekBar, float value) {
            return BubbleTextFormatter.format(this, seekBar, value);
        }
    };

    private void updateSeekBarVisibility() {
        // biSeekBar is shown only while the adjust area is visible and the mode is brightness.
        // Every other state uses seekBar.
        if (isBrightMode()) {
            biSeekBar.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            biSeekBar.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    private boolean isBrightMode() {
        return clAdjustArea.getVisibility() == View.VISIBLE && editMode == 0;
    }

    /**
     * Loads the slider that the current mode uses from the model. The brightness branch returns
     * early because it sets biSeekBar rather than seekBar. For a brightness b it computes ((b +
     * 0.8) / 1.6 - 0.5) * absoluteMax, which for a b made from progress p equals p * absoluteMax /
     * (2 * max). Modes 0 and -1 read selectedHair. A mode outside -1..2 sets seekBar to 0.
     */
    private void syncSeekBarProgress() {
        int currentProgress = 0;
        if (editMode == 0) {
            currentProgress = (int) (((selectedHair.bright - -0.8f) / 1.6f - 0.5f) * biSeekBar.getAbsoluteMax());
            biSeekBar.setProgress(currentProgress);
            return;
        } else if (editMode == 1) {
            currentProgress = eraserBrushSize;
        } else if (editMode == 2) {
            currentProgress = addBrushSize;
        } else if (editMode == -1) {
            currentProgress = (int) ((selectedHair.strength - 0.0f) / 1.0f * seekBar.getMax());
        }
        seekBar.setProgress(currentProgress);
    }

    /**
     * getEditInfo(true) creates the round and its info if they are missing, so the first change
     * always has somewhere to be stored. notifyEditChanged is skipped only if no round can be
     * obtained.
     */
    private void applyHairChange() {
        RoundPMHairInfo editInfo = getEditInfo(true);
        if (editInfo != null) {
            editInfo.updatePMHairBean(selectedHair);
            notifyEditChanged();
        }
    }

    /**
     * The first call of a stroke appends a new MaskDrawInfo to the round. Later calls overwrite
     * the last one with a copy of the paint and a new list of the current points, so later changes
     * to the mask view's paint or list do not reach the stored stroke.
     */
    private void recordDrawInfo(boolean isFirstStroke) {
        EditRound<RoundPMHairInfo> round = getCurrentRound(true);
        if (round == null) {
            return;
        }
        MaskDrawInfo info;
        if (isFirstStroke) {
            info = new MaskDrawInfo();
            round.editInfo.addManualDrawInfo(info);
        } else {
            info = round.editInfo.getLastManualDrawInfo();
        }
        info.setPaint(new Paint(maskControlView.getPaint()));
        info.setPointFList(new ArrayList<>(maskControlView.getCurrentPointFList()));
    }

    private void onMaskStroke(boolean isFirstStroke, float[] pointArr) {
        // The flag is true for points sent while drawing; only those are throttled, so the final
        // point of a stroke (false) always gets through.
        if (isFirstStroke && !ClickThrottle.isAllowed(41L)) {
            return;
        }
        // The canvas is uploaded before drawing is queued, and the image matrix is read only when
        // the queued work runs on the editor.
        updateMaskCanvas();
        imageEditor.postRunnable(() -> {
            Matrix imageDrawMatrix = activity.imageView.getTransformMatrix();
            imageEditor.getDrawHelper().setFirstStroke(isFirstStroke);
            imageEditor.getDrawHelper().drawPoints(pointArr, imageDrawMatrix, drawListener);
        });
    }

    /**
     * onStart resets firstStroke, so the first record of a stroke creates a new MaskDrawInfo and
     * later records update it. onDrawing records at most once every 41 ms using its own lastTime.
     * onFinish records the final state whatever the timing and pushes a step, so each stroke
     * becomes one undo entry.
     */
    private final BaseMaskControlView.DrawControlListener maskControlListener = new BaseMaskControlView.DrawControlListener() {
        private boolean firstStroke = true;
        private long lastTime;

        @Override
        public void onDrawReset() {
            imageEditor.getDrawHelper().reset();
        }

        @Override
        public void onStart() {
            firstStroke = true;
        }

        @Override
        public void onDrawing() {
            long curTime = System.currentTimeMillis();
            if (curTime - lastTime < 41) {
                return;
            }
            lastTime = curTime;
            recordDrawInfo(firstStroke);
            firstStroke = false;
        }

        @Override
        public void onDrawPoints(boolean pi, float[] pointArr) {
            onMaskStroke(pi, pointArr);
        }

        @Override
        public void onFinish() {
            recordDrawInfo(firstStroke);
            firstStroke = false;
            pushHairStep();
        }
    };

    private void initMaskView() {
        // The bounds array holds the rotated width and height, then the real width and height. The
        // same values are passed to the transform helper and the renderer.
        int[] bounds = imageEditor.getColorPickTool().getImageBounds();
        Size rotatedSize = new Size(bounds[0], bounds[1]);
        Size realImageSize = new Size(bounds[2], bounds[3]);
        activity.getTransformHelper().setImageBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        maskControlView = new HairMaskControlView(activity);
        // -1 is MATCH_PARENT in both directions, so the overlay covers the panel container. It
        // starts invisible until a brush mode is chosen.
        FrameLayout.LayoutParams maskLp = new FrameLayout.LayoutParams(-1, -1);
        maskControlView.setTransformHelper(activity.getTransformHelper());
        getPanelContainer().addView(maskControlView, maskLp);
        maskControlView.setOnDrawControlListener(maskControlListener);
        maskControlView.initView();
        maskControlView.setVisibility(View.INVISIBLE);
        imageEditor.getAcneRenderer().initSize(rotatedSize, realImageSize);
    }

    /**
     * initMaskView must run before runHairDetect, because the detect callback sets the hair mask
     * on maskControlView. loadHairList only queues work, and its results arrive later on the main
     * thread.
     */
    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        updateRenderRound();
        loadHairList();
        initMaskView();
        runHairDetect(null, null);
    }

    /**
     * Acts only while imageEditor reports isDetecting(). Otherwise nothing happens and neither
     * onDetectFinished nor detectFinishApply runs. It crops the full rotated image from the
     * requested bitmap, and a result that fails validation clears hasHair and is recycled, which
     * leaves a null mask. isDestroyed is checked both in the callback and again after switching to
     * the main thread, recycling the bitmap each time, since the panel can be destroyed in
     * between. A null detectFinishApply falls back to onDetectFinished.
     */
    protected void runHairDetect(Rect edit, Runnable detectFinishApply) {
        if (imageEditor != null && imageEditor.isDetecting()) {
            showTip(getString(R.string.pm_haire_detect_ing_tip), "hairdetect_pop_cancel");
            imageEditor.getColorPickTool().requestBitmap(new ColorPickTool.BitmapCallback() {
                @Override
                protected void onResult(int bitmapId, int width, int height) {
                    Size rotateSize = imageEditor.getColorPickTool().getImageSize();
                    Bitmap hairBitmap = BitmapCropper.crop(bitmapId, 0, 0, rotateSize.getWidth(), rotateSize.getHeight(), false);
                    hairBitmap = BitmapSaver.process(hairBitmap, true);
                    hasHair = BitmapUtil.isBitmapValid(hairBitmap);
                    if (!hasHair) {
                        BitmapUtil.recycle(hairBitmap);
                        hairBitmap = null;
                    }
                    if (isDestroyed()) {
                        BitmapUtil.recycle(hairBitmap);
                        return;
                    }
                    Bitmap finalHairBitmap = hairBitmap;
                    ThreadUtils.runOnMain(() -> {
                        if (isDestroyed()) {
                            BitmapUtil.recycle(finalHairBitmap);
                            return;
                        }
                        maskControlView.setHairMask(finalHairBitmap);
                        refreshView();

                        if (detectFinishApply == null) {
                            onDetectFinished(false);
                        } else {
                            detectFinishApply.run();
                        }
                    });
                }
            });
        }
    }

    /**
     * The view is removed from the container before release. Clearing the field makes the null
     * checks in showHairList, refreshMaskInfo and updateMaskCanvas skip it afterwards.
     */
    private void destroyMaskView() {
        if (maskControlView != null) {
            getPanelContainer().removeView(maskControlView);
            maskControlView.releaseView();
            maskControlView = null;
        }
    }

    private void updateMaskCanvas() {
        // Runs on the render thread, where the panel can already be destroyed by the time the work
        // executes, so isDestroyed is checked there again.
        imageEditor.getAcneRenderer().runOnRender(() -> {
            if (isDestroyed()) {
                return;
            }
            if (maskControlView != null) {
                imageEditor.getAcneRenderer().updateMaskBitmap(maskControlView.getCanvasBitmap());
            }
        });
    }

    @Override
    public boolean needsProUnlock() {
        return hasProHair();
    }

    /**
     * Pro users never need an unlock. Otherwise any round in the pool, not only the current one,
     * holding a bean with pro == 1 requires it.
     */
    private boolean hasProHair() {
        if (VipManager.getInstance().isPro()) {
            return false;
        }
        List<PMHairBean> roundHairBeans = getRoundHairBeans();
        for (int i = 0; i < roundHairBeans.size(); i++) {
            PMHairBean hairBean = roundHairBeans.get(i);
            if (hairBean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchHairMask(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // The round id is cleared while the finger is down and set back to the current round when
        // it is lifted. Other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getAcneRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getAcneRenderer().setRoundId(getCurrentRoundId());
        }
    }

    //Util
    private void updateStepButtons() {
        // The undo and redo buttons mirror only this panel's stepStack.
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * A round with no info or no bean selects the empty entry at 0. Otherwise the restored bean
     * becomes selectedHair, and the list selects and scrolls to wherever getPosition finds it.
     */
    private void restoreHairFromRound() {
        RoundPMHairInfo currentEditInfo = getCurrentRound(false).editInfo;
        if (currentEditInfo == null || currentEditInfo.getHairBean() == null) {
            hairAdapter.setSelected(0);
            syncSeekBarProgress();
            return;
        }
        selectedHair = currentEditInfo.getHairBean();
        syncSeekBarProgress();
        int hairSelectPos = hairAdapter.getPosition(selectedHair);
        hairAdapter.setSelected(hairSelectPos);
        RecyclerScrollHelper.scrollTo(rvHair, hairSelectPos, true);
    }

    private void refreshMaskInfo() {
        EditRound<RoundPMHairInfo> round = getCurrentRound(false);
        if (maskControlView == null) {
            return;
        }
        // With no current round, null is passed as the stroke list. The mask bitmap the overlay
        // rebuilds is then handed to the renderer.
        List<MaskDrawInfo> drawInfos = round != null ? round.editInfo.manualDrawInfos : null;
        maskControlView.setMaskInfoBeanList(drawInfos);
        imageEditor.getAcneRenderer().setMaskBitmap(maskControlView.getCanvasBitmap());
    }


    private void releaseRenderer() {
        if (imageEditor != null) {
            imageEditor.getAcneRenderer().release();
        }
    }

    /**
     * The renderer is bound to the current round before the overlay is removed and the renderer is
     * released, in that order.
     */
    @Override
    protected void onPanelDestroy() {
        super.onPanelDestroy();
        updateRenderRound();
        destroyMaskView();
        releaseRenderer();
    }

    /**
     * A copy of the step's round goes into the pool, so the stored step stays unchanged for later
     * redos. An image snapshot, when present, is restored as well.
     */
    private void restoreRoundStep(RoundStep<RoundPMHairInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addPMHairRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            restoreImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    /**
     * Handles three cases for a snapshot. With no current round, a copy is added to the pool and
     * adopted as current in round mode. If the ids match, the snapshot's info is merged into the
     * pool round. A round with a different id is left alone. A null step or round instead clears
     * the current round's manual strokes. Every case ends with notifyEditChanged.
     */
    private void restoreFuncStep(FuncStep<RoundPMHairInfo> prev) {
        if (prev != null && prev.round != null) {
            EditRound<RoundPMHairInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                saveRoundCopy(prev.round);
            } else if (currentRound.id == prev.round.id) {
                mergeRoundInfo(prev.round);
            }
        } else {
            EditRound<RoundPMHairInfo> currentRound = getCurrentRound(false);
            if (currentRound != null) {
                currentRound.editInfo.clearManualInfo();
            }
        }
        notifyEditChanged();
    }

    /**
     * Restores the previous step's image, or resets the canvas when there is none. A null current
     * step clears every hair round. Otherwise only the round that the current step made is
     * deleted.
     */
    private void undoRoundStep(RoundStep<RoundPMHairInfo> current, RoundStep<RoundPMHairInfo> prev) {
        if (prev != null && prev.roundImage != null) {
            restoreImage(prev.roundImage.path, prev.roundImage.width, prev.roundImage.height);
        } else {
            imageEditor.getCanvasHolder().reset();
        }
        if (current == null) {
            RoundPool.getInstance().clearPMHairRound();
            return;
        }
        if (current.round != null) {
            RoundPool.getInstance().deletePMHairRound(current.round.id);
        }
    }

    //=================操作轮数
    @Override
    protected EditRound<RoundPMHairInfo> createRound(int sourceId) {
        // The info is keyed to the new round's id. The round is registered in RoundPool at once,
        // so findPMHairRound and getRoundHairBeans see it.
        EditRound<RoundPMHairInfo> round = new EditRound<>(sourceId);
        round.editInfo = new RoundPMHairInfo(round.id);
        RoundPool.getInstance().addPMHairRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deletePMHairRound(roundId);
    }

    /**
     * Points the renderer at the round this panel is editing. Detached render states are handled
     * by onTouchHairMask and onPanelPreClose.
     */
    private void updateRenderRound() {
        imageEditor.getAcneRenderer().setRoundId(getCurrentRoundId());
    }

    /**
     * The copy, not the step's own round, enters the pool, so the snapshot stays reusable. Outside
     * round mode currentRound is left unchanged.
     */
    private void saveRoundCopy(EditRound<RoundPMHairInfo> roundFromImage) {
        EditRound<RoundPMHairInfo> round = roundFromImage.instanceCopy();
        RoundPool.getInstance().addPMHairRound(round);
        if (isRoundMode()) {
            currentRound = round;
        }
    }

    /**
     * With ensure false it returns null when either the round or its info is missing. With ensure
     * true, getCurrentRound creates the round if needed and missing info is filled in with a new
     * RoundPMHairInfo.
     */
    private RoundPMHairInfo getEditInfo(boolean ensure) {
        EditRound<RoundPMHairInfo> round = getCurrentRound(ensure);
        if (round == null) {
            return null;
        }
        if (round.editInfo != null) {
            return round.editInfo;
        }
        if (!ensure) {
            return null;
        }
        RoundPMHairInfo editInfo = createEditInfo();
        round.editInfo = editInfo;
        return editInfo;
    }

    private RoundPMHairInfo createEditInfo() {
        // Looks the round up again with ensure true and keys the new info to that round's id.
        EditRound<RoundPMHairInfo> round = getCurrentRound(true);
        return new RoundPMHairInfo(round.id);
    }

    /**
     * The pool round must already exist, which restoreFuncStep guarantees by matching ids first.
     * Its info is updated in place from the snapshot, and the snapshot itself is not modified.
     */
    private void mergeRoundInfo(EditRound<RoundPMHairInfo> fromStepRound) {
        EditRound<RoundPMHairInfo> cloneRound = RoundPool.getInstance().findPMHairRound(fromStepRound.id);
        cloneRound.editInfo.updateSPMHairInfo(fromStepRound.editInfo);
    }

    /**
     * Rounds with no info or no bean are skipped, and the list follows the pool's order.
     */
    private List<PMHairBean> getRoundHairBeans() {
        List<PMHairBean> beans = new ArrayList<>();
        for (EditRound<RoundPMHairInfo> round : RoundPool.getInstance().getPMHairRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            RoundPMHairInfo editInfo = round.editInfo;
            if (editInfo.getHairBean() != null) {
                beans.add(editInfo.getHairBean());
            }
        }
        return beans;
    }

    /**
     * Clears the undo history, both brush sizes and the list selection, and sets seekBar to 50.
     * editMode and selectedHair are left unchanged.
     */
    private void resetEditState() {
        stepStack.clear();
        addBrushSize = 20;
        eraserBrushSize = 20;
        seekBar.setProgress(50);
        hairAdapter.clearSelection();
    }
}
