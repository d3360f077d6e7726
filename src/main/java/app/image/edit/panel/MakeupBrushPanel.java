/*
 * Runs the makeup-brush panel, where the user paints skin, makeup or glitter onto its own layer of
 * a MakeupBrushMaskControlView; each layer is rendered to a texture and handed to the editor's
 * makeup brush filter. Touch points go from the mask view's listener through queueMaskEdit onto
 * the filter's event queue. When a stroke ends, the layer is saved to a temp file in the
 * background and a copy of the round is pushed on stepStack for undo and redo. Colors come from
 * preset lists, an eyedropper that samples the rendered image, or a palette; they are kept per
 * menu and stored in ColorPrefs. Undo and redo reload layers off the UI thread while touches are
 * intercepted and a loading view is shown.
 */
package app.image.edit.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MakeupBrushColorBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.PencilEraserMenuBean2;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundMakeupBrushInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.MakeupBrushColorPaletteView;
import com.weltetec.xt.view.MakeupBrushColorViewGroup;
import com.weltetec.xt.view.manual.ColorPickerControlView;
import com.weltetec.xt.view.manual.mask.BaseMultiMaskControlView;
import com.weltetec.xt.view.manual.mask.MakeupBrushMaskControlView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.ui.adapter.FilterPanelHost;
import app.billing.EventReporter;
import app.billing.MaskTempFiles;
import app.billing.TextureRenderer;
import app.billing.VipManager;
import app.config.MakeupBrushConfig;
import app.filter.round.EditBackgroundPass;
import app.filter.round.MagnifierRenderer;
import app.filter.round.RectUtils;
import app.edit.panel.RoundEditBase;
import app.prefs.ColorPrefs;
import app.ui.binding.MakeupBrushPanelBinding;
import app.util.ColorUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.view.BubbleTextFormatter;

import app.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakeupBrushPanel extends RoundEditBase<RoundMakeupBrushInfo> {

    public MakeupBrushPanelBinding binding;

    /**
     * The three pencil/eraser menu beans built in initMenus, in skin, makeup, glitter order;
     * hasProMenuUsed rewrites their usedPro flags.
     */
    public List<MenuBean> menus;
    public FilterPanelHost menuAdapter;
    public MenuBean selectedMenu;
    /**
     * Set by refreshProState when a pro menu has been used without the feature open; isPreviewing
     * returns it.
     */
    public boolean proHintVisible;

    /**
     * Color captured when the palette opens (onColorSelected), so cancelling the palette can
     * restore it.
     */
    public int currentColor;
    /**
     * True when the selected menu uses a custom color rather than a preset; saveMaskBitmap stores
     * it with the mask color.
     */
    public boolean colorSelected;
    /**
     * True while the palette is shown in place of the preset list; the cancel and done buttons
     * check it first.
     */
    public boolean panelVisible;
    /**
     * True while an eyedropper sample is pending; non-forced drag positions are dropped until the
     * result arrives.
     */
    public boolean colorPicking;

    /**
     * Preset index per menu id; -1 marks a custom color from the eyedropper or palette, and
     * refreshColorSelection falls back to index 0 when no entry exists.
     */
    public final Map<Integer, Integer> colorIdMap = new HashMap<>(3);
    /**
     * Hex color per menu id that, when non-empty, overrides the value stored in ColorPrefs (see
     * getCurrentColorHex).
     */
    public final Map<Integer, String> colorHexMap = new HashMap<>(3);
    public final Map<Integer, Float> normalStrengths = new HashMap<>(4);
    public final Map<Integer, Float> proStrengths = new HashMap<>(4);
    /**
     * Per-menu strengths in the 0..1 range; the defaults match getDefaultStrength and are restored
     * by resetStrengths on each show.
     */
    public float skinStrength = 0.7F;
    public float makeupStrength = 0.7F;
    public float glitterStrength = 1.0F;

    public MakeupBrushMaskControlView maskView;
    public ColorPickerControlView colorPicker;
    public MakeupBrushColorViewGroup colorPanel;

    public MakeupBrushPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_makeup_brush;
    }

    @Override
    public void onViewCreated() {
        // The base class must run first so that contentView exists for the binding.
        super.onViewCreated();
        binding = MakeupBrushPanelBinding.bind(contentView);

        binding.intensitySeekBar.setSeekBarListener(seekBarListener);
        binding.colorPalette.setColorPaletteListener(paletteListener);

        // Menus are set up before the color panel and the mask view; initMenus selects the skin
        // menu, which already reads colorPanel and maskView null-safely.
        initMenus();
        initColorPanel();
        initMaskView();

        bindClickListeners();
        // Seeds every menu with preset 0 and loads the color configs in the background.
        initDefaults();
    }

    public final void bindClickListeners() {
        activity.cancelButton.setOnClickListener(this::onCancelClick);
        activity.confirmButton.setOnClickListener(this::onDoneClick);
    }

    private void onCancelClick(View view) {
        // Closing the palette here also restores the preset list.
        if (panelVisible) {
            // While the palette is open, go back to the color it was opened with.
            setPanelVisibleState(false);
            colorPanel.setColorSelected(false);
            applyMenuColorAndSave(currentColor);
            return;
        }
        activity.clickOpCancel();
    }

    private void onDoneClick(View view) {
        if (panelVisible) {
            setPanelVisibleState(false);
            colorPanel.setColorSelected(false);
            // Done keeps the palette's current color instead of the one saved when the palette
            // opened.
            applyMenuColorAndSave(binding.colorPalette.getColor());
            return;
        }
        activity.clickOpDone();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (colorPanel != null) {
            colorPanel.setVisibility(View.VISIBLE);
        }
        // The steps run in order: reset the layers and strengths, push the starting snapshot, set
        // the edit id on the filter, show the mask, then refresh the undo, pro, seek bar and color
        // views for the selected menu.
        selectDefaultMenu();
        // Recreates the four mask layers, which drops anything painted during an earlier visit.
        hideMaskOverlay();
        resetStrengths();
        // Pushes a copy of the current round (or null) as the stack's starting step.
        pushMaskStep();
        detectDefault();
        updateEditorColor();
        setMaskVisible(true);
        refreshUndoRedo();
        refreshProState();
        refreshSeekBar();
        if (colorPanel != null) {
            colorPanel.clearSelection();
        }
        refreshColorSelection();
        saveEditorState();
        imageEditor.getMakeupBrushFilter().setMaskEnabled(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        if (colorPanel != null) {
            colorPanel.setVisibility(View.INVISIBLE);
        }
        // The palette and eyedropper are closed before the mask is hidden, so they do not stay on
        // screen over other panels.
        setPanelVisibleState(false);
        setColorPanelVisible(false);
        updateEditorColor();
        setMaskVisible(false);

        if (imageEditor != null) {
            // GL-side resources are released on the editor's thread, while the mask view bitmaps
            // are recycled here and the temp mask files are deleted on a background thread.
            imageEditor.postToThread(this::releaseMaskResources);
        }
        if (maskView != null) {
            maskView.recycle();
        }
        ThreadUtils.runBackground(MaskTempFiles::clearMaskTemp);
    }

    private void releaseMaskResources() {
        imageEditor.getMakeupBrushFilter().scheduleRelease();
        imageEditor.getMagnifier().scheduleRelease();
        TextureRenderer.release();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getMakeupBrushFilter().setPreviewEditId(-1);
        }
    }

    @Override
    public void onEditStart() {
        // Each edit session starts and ends with an empty step stack, so undo never reaches steps
        // from another session.
        stepStack.clear();
        refreshProState();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshProState();
    }

    @Override
    public int getFuncType() {
        return FuncType.MAKEUP_BRUSH;
    }

    @Override
    public void onStepApplied(EditStep step) {
        // A null step passes this check and is handled as a makeup brush step.
        if (step != null && step.editType != getFuncType()) {
            return;
        }
        // When the panel is hidden, only the round pool and the face detection are restored; the
        // mask layers are left alone.
        if (!isViewVisible()) {
            restoreRoundStep((RoundStep) step);
            refreshProState();
            return;
        }
        // Redo moves the stack forward; the round's adjustFuncId tells which menu layer has to be
        // reloaded.
        FuncStep<RoundMakeupBrushInfo> nextStep = stepStack.next();
        restoreRoundState(nextStep);
        int funcId = -1;
        if (nextStep != null && nextStep.round != null) {
            funcId = nextStep.round.editInfo.adjustFuncId;
        }
        // Touches are blocked and loading is shown until onMaskStepLoaded runs on the UI thread.
        startIntercept();
        showLoading(true);
        int finalFunc = funcId;
        // Bitmap decoding runs off the UI thread; the id is copied into a final local so the
        // lambda can capture it.
        ThreadUtils.runBackground(() -> redoMaskStep(finalFunc, nextStep));
    }

    private void redoMaskStep(int funcId, FuncStep<RoundMakeupBrushInfo> step) {
        loadMaskBitmap(funcId, step);
        ThreadUtils.runOnUi(() -> onMaskStepLoaded(funcId));
    }

    @Override
    public void onStepReplaced(EditStep step, EditStep lastStep) {
        if (step != null && step.editType != getFuncType()) {
            return;
        }
        if (!isViewVisible()) {
            restoreFromStep((RoundStep) step, (RoundStep) lastStep);
            refreshProState();
            return;
        }
        // Undo reloads the layer named by the step being left (nowStep) but with the contents of
        // the previous step, so an empty previous step clears that layer.
        FuncStep<RoundMakeupBrushInfo> nowStep = stepStack.peekCurrent();
        FuncStep<RoundMakeupBrushInfo> prevStep = stepStack.prev();
        restoreRoundState(prevStep);
        int adjustFuncId = -1;
        if (nowStep != null && nowStep.round != null) {
            adjustFuncId = nowStep.round.editInfo.adjustFuncId;
        }
        startIntercept();
        showLoading(true);
        int finalFunc = adjustFuncId;
        ThreadUtils.runBackground(() -> undoMaskStep(finalFunc, prevStep));
    }

    private void undoMaskStep(int funcId, FuncStep<RoundMakeupBrushInfo> step) {
        loadMaskBitmap(funcId, step);
        ThreadUtils.runOnUi(() -> onMaskStepLoaded(funcId));
    }

    private void onMaskStepLoaded(int funcId) {
        // The activity may be finishing by the time the background load completes.
        if (isActivityInvalid()) {
            return;
        }
        prepareMenuStep(funcId);
        refreshUndoRedo();
        refreshProState();
        // Uploads the reloaded layer to the filter and redraws; prepareMenuStep already does this
        // for positive ids, so such a layer is uploaded twice.
        scheduleMaskStep(funcId, true);
        refreshMaskFlags();
        showLoading(false);
        stopIntercept();
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (imageEditor == null) {
            return;
        }
        // While the finger is down the filter gets edit id -1, and the panel's edit id is set back
        // on lift-off.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getMakeupBrushFilter().setEditId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getMakeupBrushFilter().setEditId(getEditId());
        }
    }

    @Override
    public EditRound<RoundMakeupBrushInfo> createRound(int infoClass) {
        EditRound<RoundMakeupBrushInfo> round = new EditRound<>(infoClass);
        // The info shares the round's id and the round is registered in RoundPool right away, so
        // later lookups by edit id find it.
        round.editInfo = new RoundMakeupBrushInfo(round.id);
        RoundPool.getInstance().addMakeupBrushRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int id) {
        RoundPool.getInstance().deleteMakeupBrushRound(id);
    }

    public final void initDefaults() {
        colorIdMap.put(MenuConst.MENU_MAKEUP_BRUSH_SKIN, 0);
        colorIdMap.put(MenuConst.MENU_MAKEUP_BRUSH_MAKEUP, 0);
        colorIdMap.put(MenuConst.MENU_MAKEUP_BRUSH_GLITTER, 0);
        // Configs load off the UI thread; the panel's preset list is filled in
        // onColorConfigsLoaded.
        ThreadUtils.runBackground(this::loadColorConfigs);
    }

    private void loadColorConfigs() {
        MakeupBrushConfig.getInstance().preload();
        ThreadUtils.runOnUi(this::onColorConfigsLoaded);
    }

    private void onColorConfigsLoaded() {
        if (isActivityInvalid()) {
            return;
        }
        refreshColorData();
        refreshColorSelection();
    }

    public final void initMaskView() {
        // The view is created only once; later calls return at once.
        if (maskView != null) {
            return;
        }
        // The four viewport values from the post pass set up the zoom controller before the mask
        // view takes it as its transform helper.
        int[] viewport = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImage(viewport[0], viewport[1], viewport[2], viewport[3]);
        maskView = new MakeupBrushMaskControlView(activity);
        maskView.setTransformHelper(activity.getZoomController());
        // These brush settings match those applyMenuBlur sets for skin and makeup.
        maskView.setBlurRatio(0.5F);
        maskView.setRealRadius(maskView.getRadius());
        maskView.setPaintAlpha(100);
        maskView.setRealPaintAlpha(100);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        getContainer().addView(maskView, params);
        // Hidden until onShow; the draw listener is attached last.
        setMaskVisible(false);
        maskView.setOnDrawControlListener(maskListener);
    }

    public final BaseMultiMaskControlView.DrawControlListener maskListener = new BaseMultiMaskControlView.DrawControlListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onTouchDown() {
            // Each new touch resets the magnifier.
            imageEditor.getMagnifier().requestReset();
        }

        @Override
        public void onDrawStep() {
        }

        // Points come while the finger draws (down true) and once at lift-off; erasing is the
        // mask view's non-pencil mode.
        @Override
        public void onDrawPoint(boolean down, float[] points) {
            if (points != null) {
                // Pencil mode adds paint and non-pencil mode erases, so the revert flag is the
                // inverse of the pencil flag.
                queueMaskEdit(!maskView.pencil, points);
            }
        }

        @Override
        public void onFinish() {
            // Touches are blocked while the layer is written to disk, and released again in
            // refreshAfterDraw.
            startIntercept();
            showLoading(true);
            ThreadUtils.runBackground(this::finishDrawAsync);
        }

        private void refreshAfterDraw() {
            if (isActivityInvalid()) {
                return;
            }
            // A step is pushed only when a round exists, which happens after the layer has been
            // saved in finishDrawAsync.
            saveRoundIfPresent();
            refreshMaskFlags();
            showLoading(false);
            stopIntercept();
        }

        private void finishDrawAsync() {
            // Runs on a background thread, then returns to the UI thread to push the step and
            // update the menu flags.
            saveMaskBitmap();
            ThreadUtils.runOnUi(this::refreshAfterDraw);
        }

    };

    public final void saveRoundIfPresent() {
        // getRoundInfo(true) creates the round info if the round has none, so this returns early
        // only when no round can be obtained.
        if (getRoundInfo(true) == null) {
            return;
        }
        pushMaskStep();
    }

    public final void refreshMaskFlags() {
        if (selectedMenu == null) {
            return;
        }
        boolean canLeave = false;
        // The eraser makes sense only once the selected menu's layer has paint in the current
        // round.
        EditRound<RoundMakeupBrushInfo> round = getCurrentRound(false);
        if (round != null && round.editInfo != null) {
            canLeave = round.editInfo.maskAdjusted(selectedMenu.id);
        }
        if (!canLeave) {
            ((PencilEraserMenuBean2) selectedMenu).state = 0;
            setPencilFromState(false);
            applyMenuBlur();
        }
        ((PencilEraserMenuBean2) selectedMenu).secondClickable = canLeave;
        menuAdapter.notifyDataSetChanged();
    }

    public final void prepareMenuStep(int mainMenu) {
        refreshSeekBar();
        // Ids of zero or less (such as the -1 used when a step has no round) skip the upload.
        if (mainMenu > 0) {
            scheduleMaskStep(mainMenu, true);
        }
    }

    public void scheduleMaskStep(int func, boolean update) {
        // With update true the upload is posted to the editor thread and followed by a redraw;
        // with false it runs inline on the caller's thread, which for applyMaskEdit is the
        // filter's event queue.
        Runnable task = () -> applyMaskStrength(func, update);
        if (update) {
            imageEditor.postToThread(task);
        } else {
            task.run();
        }
    }

    private void applyMaskStrength(int func, boolean update) {
        if (isViewVisible() && !isActivityInvalid()) {
            // Renders the menu's mask layer bitmap into a texture, then stores the texture id in
            // the filter slot for that menu; unknown ids get a texture but no slot.
            int textureId = TextureRenderer.renderBitmapById(maskView.getBitmapAt(getMaskIndex(func)), getMaskPaintIndex(func));
            switch (func) {
                case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
                    imageEditor.getMakeupBrushFilter().setSkinMaskTexture(textureId);
                    break;
                case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                    imageEditor.getMakeupBrushFilter().setMakeupMaskTexture(textureId);
                    break;
                case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                    imageEditor.getMakeupBrushFilter().setGlitterMaskTexture(textureId);
                    break;
                default:
                    break;
            }
            if (update) {
                imageEditor.redrawNow();
            }
        }
    }

    public final void queueMaskEdit(boolean isRevert, float[] points) {
        // A false result from TapGuard.allowTick drops eraser points only; pencil points are
        // always queued.
        if (!TapGuard.allowTick(41L) && isRevert) {
            return;
        }
        // The edit runs later on the filter's event queue, not on the UI thread.
        imageEditor.getMakeupBrushFilter().queueEvent(() -> applyMaskEdit(isRevert, points));
    }

    private void applyMaskEdit(boolean isRevert, float[] points) {
        // The panel may have been hidden or the activity closed before the queued event runs.
        if (isActivityInvalid() || !isViewVisible()) {
            return;
        }
        if (selectedMenu != null) {
            // Each point first uploads the current layer inline, then the magnifier renders the
            // area around the points using the screen display matrix.
            scheduleMaskStep(selectedMenu.id, false);
        }
        imageEditor.getMagnifier().magnify(points, activity.zoomController.getDisplayMatrix(), maskDrawCallback);
    }

    public void saveMaskBitmap() {
        if (selectedMenu == null || maskView == null) {
            // Each early return leaves the round info as it was, so a step pushed afterwards
            // carries no new mask path.
            return;
        }
        RoundMakeupBrushInfo info = getRoundInfo(true);
        if (info == null) {
            return;
        }
        Bitmap bitmap = maskView.getBitmapAt(getMaskIndex(selectedMenu.id));
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return;
        }
        // Each save uses a new temp path; onHide clears these files.
        String path = MaskTempFiles.newMakeupTempPath();
        if (!FileUtils.saveBitmap(bitmap, path)) {
            return;
        }
        // Path, color and transparency flag are all keyed by the menu id, so each menu keeps its
        // own record within a round.
        info.putMakeupMaskBitmapPath(selectedMenu.id, path);
        RoundMakeupBrushInfo.Pair<Boolean, String> colorInfo =
                new RoundMakeupBrushInfo.Pair<>(colorSelected, ColorUtils.toHex(maskView.getMaskColor()));
        info.putMakeupMaskColor(selectedMenu.id, colorInfo);
        // An empty or erased layer is flagged so it can be told apart from a painted one.
        boolean allTransparent = isNearlyTransparent(bitmap);
        info.putMaskCloseToTransparent(selectedMenu.id, allTransparent);
    }

    public final MagnifierRenderer.MagnifierListener maskDrawCallback = new MagnifierRenderer.MagnifierListener() {
        @Override
        public void onDrawMagnifier(Canvas canvas, float[] pos, RectF rect) {
            float maskX = pos[0];
            float maskY = pos[1];
            // The magnifier canvas is cleared first, so no cursor from the previous frame remains.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int save = canvas.save();
            // Scales the mask-space rect to fill the canvas; for a 200x200 canvas and a 100x100
            // rect, sx = sy = 2 and the rect's top-left lands at the canvas origin.
            float sx = canvas.getWidth() / rect.width();
            float sy = canvas.getHeight() / rect.height();
            canvas.scale(sx, sy);
            canvas.translate(-rect.left, -rect.top);
            maskView.drawCursor(canvas, maskX, maskY);
            // Restores the transform so the next callback starts from an identity matrix.
            canvas.restoreToCount(save);
        }
    };

    public final void hideMaskOverlay() {
        if (maskView != null) {
            // Four layers are created, while getMaskIndex uses only indices 0 to 2.
            maskView.createLayers(4);
        }
    }

    public final void updateEditorColor() {
        imageEditor.getMakeupBrushFilter().setEditId(getEditId());
    }

    @Override
    public void onDataChanged() {
        // Called before the layout is inflated, there are no menus to refresh yet.
        if (isViewInflated()) {
            refreshProState();
        }
    }

    public final void saveEditorState() {
        if (imageEditor == null) {
            return;
        }
        // Runs on the filter's event queue, so TextureRenderer is set up before any mask upload.
        imageEditor.getMakeupBrushFilter().queueEvent(this::prepareMaskTextures);
    }

    private void prepareMaskTextures() {
        TextureRenderer.init(activity.getZoomController());
    }

    public final void applyMenuBlur() {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
            // Skin and makeup share the soft 0.5 blur; the brush size comes from a slider value of
            // 30, and the seek bar value is applied again so both paint alphas match the menu.
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP: {
                if (maskView != null) {
                    maskView.setBlurRatio(0.5F);
                    applyBrushRadius(30, false);
                    setMaskStrength(binding.intensitySeekBar.getProgress());
                }
                break;
            }
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER: {
                if (maskView != null) {
                    // Glitter uses 1.25 in state 0 (pencil) and 1.0 in any other state.
                    maskView.setBlurRatio(((PencilEraserMenuBean2) selectedMenu).state == 0 ? 1.25F : 1.0F);
                    applyBrushRadius(30, false);
                    setMaskStrength(binding.intensitySeekBar.getProgress());
                }
                break;
            }
        }
    }

    public final void applyBrushRadius(int func, boolean drawWidth) {
        if (maskView != null) {
            float[] radii = getBrushRadii(func);
            maskView.setRadius(radii[0]);
            // The drawn radius and the real radius can differ; getBrushRadii makes them differ
            // only for glitter.
            maskView.setRealRadius(radii[1]);
            maskView.setShowPaintWidth(drawWidth);
        }
    }

    public float[] getBrushRadii(int func) {
        int seek = func;
        // Converts a slider value to a radius in dp, then to px: 30 gives (0.6 * 30 + 25) / 1.5 =
        // 28.67 dp.
        float maxRadius = ScreenUtils.dpToPx((0.6F * seek + 25.0F) / 1.5F);
        if (selectedMenu != null && selectedMenu.id == MenuConst.MENU_MAKEUP_BRUSH_GLITTER) {
            PencilEraserMenuBean2 ext = (PencilEraserMenuBean2) selectedMenu;
            // For glitter the real radius is the drawn radius divided by 2.5 in state 0, or by 2.0
            // otherwise; 28.67 dp becomes about 11.47 dp in state 0.
            float minRadius = ext.state == 0 ? 2.5F : 2.0F;
            return new float[]{maxRadius, maxRadius / minRadius};
        }
        return new float[]{maxRadius, maxRadius};
    }

    public final void loadMaskBitmap(int func, FuncStep<RoundMakeupBrushInfo> step) {
        if (maskView == null) {
            return;
        }
        if (step != null && step.round != null) {
            // The step's info maps menu ids to the temp file written by saveMaskBitmap.
            String path = step.round.editInfo.maskBitmapPathMap.get(func);
            if (!TextUtils.isEmpty(path)) {
                // The loaded bitmap goes into the menu's layer and is recycled right after.
                Bitmap bitmap = BitmapUtil.loadBitmap(path);
                maskView.replaceLayer(getMaskIndex(func), bitmap);
                BitmapUtil.recycleBitmap(bitmap);
                return;
            }
        }
        // With no step, no round or no path, the layer is cleared.
        maskView.replaceLayer(getMaskIndex(func), null);
    }

    public final int getMaskIndex(int func) {
        // Layer index per menu: makeup 1, glitter 2, skin and any other id 0.
        switch (func) {
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                return 1;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                return 2;
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
            default:
                return 0;
        }
    }

    public final int getMaskPaintIndex(int func) {
        // Same mapping as getMaskIndex, passed to TextureRenderer as the second argument.
        switch (func) {
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                return 1;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                return 2;
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
            default:
                return 0;
        }
    }

    public final void setMaskVisible(boolean visible) {
        if (maskView != null) {
            maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void setColorPanelVisible(final boolean visible) {
        // Returns when the eyedropper is already in the requested state; hiding while it was never
        // created returns here without creating it.
        if (visible == (colorPicker != null && colorPicker.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Creates the eyedropper view on first use, then recenters it and hides its color preview
        // before the visibility changes.
        hideColorPicker();
        hideColorPickerView();
        colorPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        colorPanel.setBrushSelected(visible);
    }

    public final void hideColorPicker() {
        // Creates the eyedropper view on first use and adds it full size to the container; later
        // calls do nothing.
        if (colorPicker == null) {
            colorPicker = new ColorPickerControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            colorPicker.setVisibility(View.VISIBLE);
            colorPicker.setTransformHelper(activity.getZoomController());
            colorPicker.setColorPickerListener(colorPickerListener);
            getContainer().addView(colorPicker, params);
        }
    }

    public final void hideColorPickerView() {
        if (colorPicker != null) {
            // Every open or close starts the eyedropper from the center without a color preview.
            colorPicker.centerColorPicker();
            colorPicker.setShowColor(false);
        }
    }

    public final ColorPickerControlView.ColorPickerListener colorPickerListener = new ColorPickerControlView.ColorPickerListener() {
        @Override
        public void onClick() {
            setColorPanelVisible(false);
        }

        @Override
        public void onDragEnd(float x, float y) {
            // Only the drag end forces a sample past a pending one and stores the result as the
            // menu's color.
            updatePickerPosition(x, y, true);
            setColorPanelVisible(false);
            if (colorPanel != null) {
                colorPanel.setShowViewerColor(true);
            }
        }

        @Override
        public void onDragStart(float x, float y) {
            colorPicker.setShowColor(false);
            // Starting a drag marks the menu as using a custom color (-1), which clears the preset
            // highlight.
            storeMenuColorId(-1);
            refreshColorSelection();
            updatePickerPosition(x, y, false);
        }

        @Override
        public void onDragMove(float x, float y) {
            updatePickerPosition(x, y, false);
        }
    };

    public final void updatePickerPosition(float x, float y, boolean force) {
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        // Drag moves are dropped while a sample is pending; the forced sample at drag end always
        // goes through.
        if (colorPicking && !force) {
            return;
        }
        colorPicking = true;
        float[] points = new float[]{x, y};
        // Maps the screen point into image space: the inverse zoom matrix is applied, then the
        // image offset is subtracted.
        activity.getZoomController().getInverseMatrix().mapPoints(points);
        points[0] -= activity.getZoomController().getOffsetX();
        points[1] -= activity.getZoomController().getOffsetY();
        Size previewSize = imageEditor.getPostPass().getOutputSize();
        // Clamped to the post pass output; for 1000x800 output, x stays within 0..999 and y within
        // 0..799.
        float maxX = previewSize.getWidth() - 1;
        points[0] = Math.min(Math.max(0.0F, points[0]), maxX);
        float maxY = previewSize.getHeight() - 1;
        points[1] = Math.min(Math.max(0.0F, points[1]), maxY);
        // Normalized by the image size, so the point is sent to the post pass as a fraction.
        points[0] = points[0] / activity.getZoomController().getImageWidth();
        points[1] = points[1] / activity.getZoomController().getImageHeight();
        imageEditor.getPostPass().queuePointCallback(new PointF(points[0], points[1]), new EditBackgroundPass.ResultCallback() {
            @Override
            public void onTextureReady(int textureId) {
                super.onTextureReady(textureId);
                ThreadUtils.runOnUi(() -> {
                    // The value from the callback is used as an ARGB color and applied on the UI
                    // thread.
                    applyPickedColor(textureId, force);
                });
            }

            private void applyPickedColor(int color, boolean picked) {
                // Cleared before the inactive check, so later drags are not blocked if the panel
                // went away.
                colorPicking = false;
                if (isInactive()) {
                    return;
                }
                String hex = ColorUtils.toHex(color);
                setPaletteHex(hex);
                colorPicker.setColor(Color.parseColor(hex));
                // Intermediate samples only update the preview; the final sample also sets the
                // mask color and saves it to the menu's map and ColorPrefs.
                if (picked) {
                    setMaskColorValue(color);
                    storeMenuColorHex(ColorUtils.toHex(color));
                    saveMenuColorPrefs();
                    syncMenuColorPrefs();
                }
            }
        });
    }

    public final void setPencilFromState(boolean isEraser) {
        // The flag is inverted: false selects pencil mode and true selects the eraser.
        setPencilMode(!isEraser);
    }

    public final void setPencilMode(boolean pencil) {
        if (maskView != null) {
            maskView.setPencil(pencil);
        }
    }

    public final void setMaskColorValue(int color) {
        if (maskView != null) {
            maskView.setMaskColor(color);
        }
    }

    public final void storeMenuColorId(int colorId) {
        if (selectedMenu != null) {
            colorIdMap.put(selectedMenu.id, colorId);
        }
    }

    public final void setPaletteHex(String hex) {
        // Empty hex values leave the viewer color as it is.
        if (TextUtils.isEmpty(hex)) {
            return;
        }
        if (colorPanel != null) {
            colorPanel.setViewerColor(hex);
        }
    }

    public final void initColorPanel() {
        if (colorPanel != null) {
            return;
        }
        colorPanel = new MakeupBrushColorViewGroup(activity);
        colorPanel.setCallback(colorPanelListener);
        // Width 0 makes the panel span between its start and end constraints; parent id 0 pins it
        // to the root's sides, and it is centred vertically on the container above the panel.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.startToStart = 0;
        params.endToEnd = 0;
        params.topToTop = R.id.fl_above_panel_container;
        params.bottomToBottom = R.id.fl_above_panel_container;
        params.setMarginStart(ScreenUtils.dpToPx(95.0F));
        params.setMarginEnd(ScreenUtils.dpToPx(50.0F));
        activity.rootLayout.addView(colorPanel, params);
        // Kept invisible until onShow makes it visible.
        colorPanel.setVisibility(View.INVISIBLE);
    }

    public final void refreshPanelState() {
        if (selectedMenu == null || colorPanel == null) {
            return;
        }
        boolean canUse = true;
        boolean canShowViewerColor = false;
        switch (selectedMenu.id) {
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
                canShowViewerColor = ColorPrefs.hasSkinColorSet();
                break;
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                canShowViewerColor = ColorPrefs.hasMakeupColorSet();
                break;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                // Glitter hides both the brush and the color buttons.
                canUse = false;
                break;
            default:
                break;
        }
        // Skin and makeup show the chosen color only after a color has been flagged as set in
        // ColorPrefs.
        colorPanel.setShowViewerColor(canShowViewerColor);
        colorPanel.setBrushVisible(canUse);
        colorPanel.setColorVisible(canUse);
    }

    public final void storeMenuColorHex(String hex) {
        if (selectedMenu != null) {
            colorHexMap.put(selectedMenu.id, hex);
        }
    }

    public final void applyMenuColorAndSave(int color) {
        // Applies the color to the mask and the maps, writes it to ColorPrefs, flags it as set,
        // then closes the palette.
        applyPaletteColor(color);
        saveMenuColorPrefs();
        syncMenuColorPrefs();
        setPanelVisibleState(false);
    }

    public final void applyPaletteColor(int color) {
        // The mask color, the viewer color and the menu's stored hex are updated together, so all
        // three agree.
        setMaskColorValue(color);
        setPaletteHex(ColorUtils.toHex(color));
        storeMenuColorHex(ColorUtils.toHex(color));
    }

    public final void saveMenuColorPrefs() {
        // Every menu's hex is written, not only the selected one; empty entries keep their old
        // stored value.
        String skin = colorHexMap.get(MenuConst.MENU_MAKEUP_BRUSH_SKIN);
        if (!TextUtils.isEmpty(skin)) {
            ColorPrefs.setSkinColor(skin);
        }
        String makeup = colorHexMap.get(MenuConst.MENU_MAKEUP_BRUSH_MAKEUP);
        if (!TextUtils.isEmpty(makeup)) {
            ColorPrefs.setMakeupColor(makeup);
        }
        String glitter = colorHexMap.get(MenuConst.MENU_MAKEUP_BRUSH_GLITTER);
        if (!TextUtils.isEmpty(glitter)) {
            ColorPrefs.setGlitterColor(glitter);
        }
    }

    public final void syncMenuColorPrefs() {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
                // Marks only the selected menu's color as set; refreshPanelState reads these
                // flags.
                if (!ColorPrefs.hasSkinColorSet()) {
                    ColorPrefs.markSkinColorSet();
                }
                break;
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                if (!ColorPrefs.hasMakeupColorSet()) {
                    ColorPrefs.markMakeupColorSet();
                }
                break;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                if (!ColorPrefs.hasGlitterColorSet()) {
                    ColorPrefs.markGlitterColorSet();
                }
                break;
        }
    }

    public final void initMenus() {
        menus = new ArrayList<>(3);
        menus.add(new PencilEraserMenuBean2(MenuConst.MENU_MAKEUP_BRUSH_SKIN, getString(R.string.menu_skin), R.drawable.xt_selector_makeup_brush_skin, R.drawable.xt_selector_manual_makeup_brush_skin, R.drawable.xt_selector_manual_beauty_eraser, false, "skin"));
        menus.add(new PencilEraserMenuBean2(MenuConst.MENU_MAKEUP_BRUSH_MAKEUP, getString(R.string.menu_makeup), R.drawable.xt_selector_menu_makeup, R.drawable.xt_selector_manual_makeup_brush_makeup, R.drawable.xt_selector_manual_beauty_eraser, false, "makeup"));
        menus.add(new PencilEraserMenuBean2(MenuConst.MENU_MAKEUP_BRUSH_GLITTER, getString(R.string.menu_glitter), R.drawable.xt_selector_makeup_brush_glitter, R.drawable.xt_selector_manual_makeup_brush_glitter, R.drawable.xt_selector_manual_beauty_eraser, false, "glitter"));
        menuAdapter = new FilterPanelHost();
        menuAdapter.setItemMargin(15);
        menuAdapter.setListener(menuClickListener);
        menuAdapter.setProCheckEnabled(true);
        // Orientation 0 makes a horizontal list; change animations are turned off so the frequent
        // notifyDataSetChanged calls do not flicker.
        binding.menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        if (binding.menuList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.menuList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        binding.menuList.setAdapter(menuAdapter);
        menuAdapter.setData(menus);
        selectDefaultMenu();
    }

    public final void selectDefaultMenu() {
        // Selecting by id instead of position keeps this working if the menu order changes.
        menuAdapter.selectItem(menuAdapter.indexOfId(MenuConst.MENU_MAKEUP_BRUSH_SKIN));
    }

    public final FilterPanelHost.MenuClickListener menuClickListener = (index, item, byClick) -> onMenuSelected(index, item, byClick);

    private boolean onMenuSelected(int index, PencilEraserMenuBean2 menu, boolean byClick) {
        // The menu must be stored first, as every refresh below reads selectedMenu.
        selectedMenu = menu;
        refreshSeekBar();
        refreshMaskFlags();
        setColorPanelVisible(false);
        // State 1 switches to the eraser, state 0 (or no menu) to pencil, and any other state
        // leaves the brush mode unchanged.
        if (selectedMenu != null && ((PencilEraserMenuBean2) selectedMenu).state != 0) {
            if (((PencilEraserMenuBean2) selectedMenu).state == 1) {
                setPencilFromState(true);
            }
        } else {
            setPencilFromState(false);
        }
        refreshColorData();
        // The viewer shows the menu's stored hex, or the ColorPrefs value when none is stored.
        setPaletteHex(getCurrentColorHex());
        refreshColorSelection();
        if (selectedMenu != null && maskView != null) {
            // Painting goes to the layer that belongs to the new menu.
            maskView.setCanvasBitmapIndex(getMaskIndex(selectedMenu.id));
        }
        applyMenuBlur();
        refreshPanelState();
        return true;
    }

    public final void refreshColorData() {
        if (colorPanel != null) {
            // Each menu has its own preset list; the list loaded in onColorConfigsLoaded replaces
            // it once the configs arrive.
            colorPanel.setData(getColorsForMenu());
        }
    }

    public final List<MakeupBrushColorBean> getColorsForMenu() {
        if (selectedMenu != null) {
            switch (selectedMenu.id) {
                case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
                    return MakeupBrushConfig.getInstance().getSkinConfigs();
                case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                    return MakeupBrushConfig.getInstance().getMakeupConfigs();
                case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                    return MakeupBrushConfig.getInstance().getGlitterConfigs();
            }
        }
        // With no menu selected, or an unknown id, the skin presets are used.
        return MakeupBrushConfig.getInstance().getSkinConfigs();
    }

    public final MakeupBrushColorViewGroup.BrushCallback colorPanelListener = new MakeupBrushColorViewGroup.BrushCallback() {
        @Override
        public void onBrushSelected(boolean brushCanceled) {
            // brushCanceled true closes the eyedropper; opening it also closes the palette.
            boolean show = !brushCanceled;
            setColorPanelVisible(show);
            if (show) {
                setPanelVisibleState(false);
            }
        }

        @Override
        public void onItemSelected(int index, MakeupBrushColorBean config) {
            // Stores the clicked index as the menu's preset; a null config means the custom-color
            // item, which uses the menu's current hex.
            storeMenuColorId(index);
            if (config == null) {
                setMaskColorValue(Color.parseColor(getCurrentColorHex()));
                setColorSelected(true);
            } else {
                setMaskColorValue(Color.parseColor(config.color));
                setColorSelected(false);
            }
            setColorPanelVisible(false);
            refreshSeekBar();
            refreshProState();
            // The strength, pro state and preview are refreshed after each color change.
            requestRender();
        }

        @Override
        public void onColorSelected(boolean colorCanceled) {
            boolean selected = !colorCanceled;
            setPanelVisibleState(selected);
            if (selected) {
                setColorPanelVisible(false);
                // Opening the palette starts from the menu's current hex, clears the changed flag
                // and records the color so cancel can go back to it.
                int color = Color.parseColor(getCurrentColorHex());
                binding.colorPalette.setColor(color);
                binding.colorPalette.setChange(false);
                storeMenuColorId(-1);
                refreshColorSelection();
                currentColor = color;
            } else {
                // Closing the palette writes ColorPrefs only when the palette reported a change,
                // while the set flag is always marked.
                if (binding.colorPalette.isChange()) {
                    saveMenuColorPrefs();
                }
                syncMenuColorPrefs();
            }
        }
    };

    public final void setColorSelected(boolean selected) {
        if (colorPanel == null) {
            return;
        }
        colorPanel.setColorSelected(selected);
        colorSelected = selected;
    }

    public final void refreshColorSelection() {
        if (selectedMenu == null || colorPanel == null) {
            return;
        }
        Integer colorId = colorIdMap.get(selectedMenu.id);
        // -1 marks a custom color: the custom item is selected, the mask takes the stored hex and
        // the preset highlight is cleared.
        if (colorId != null && colorId == -1) {
            setColorSelected(true);
            setMaskColorValue(Color.parseColor(getCurrentColorHex()));
            colorPanel.clearSelection();
        } else {
            setColorSelected(false);
            if (colorId != null) {
                colorPanel.selectItem(colorId);
            } else {
                colorPanel.selectItem(0);
            }
        }
    }

    public final MakeupBrushColorPaletteView.ColorPaletteListener paletteListener = new MakeupBrushColorPaletteView.ColorPaletteListener() {
        @Override
        public void onColorSelected(int color) {
            // Both the final color and colors during dragging update the mask right away;
            // ColorPrefs is written only on done or on close.
            applyPaletteColor(color);
        }

        @Override
        public void onColorChanging(int color) {
            applyPaletteColor(color);
        }
    };

    public final String getCurrentColorHex() {
        if (selectedMenu == null) {
            // With no menu, the skin hex is used, from the map first and from ColorPrefs second.
            String skin = colorHexMap.get(MenuConst.MENU_MAKEUP_BRUSH_SKIN);
            return TextUtils.isEmpty(skin) ? ColorPrefs.getSkinColor() : skin;
        }
        String store = colorHexMap.get(selectedMenu.id);
        switch (selectedMenu.id) {
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                // A non-empty hex in the map wins over the value saved in ColorPrefs.
                return TextUtils.isEmpty(store) ? ColorPrefs.getMakeupColor() : store;
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
            default:
                return TextUtils.isEmpty(store) ? ColorPrefs.getSkinColor() : store;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                return TextUtils.isEmpty(store) ? ColorPrefs.getGlitterColor() : store;
        }
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            setColorPanelVisible(false);
            // Touching the slider creates a fresh copy of the round info before any strength
            // change, and the mask shows its alpha while dragging.
            createRoundInfo();
            if (maskView != null) {
                maskView.setShowAlpha(true);
            }
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only changes made by the user are stored; setProgress calls from refreshSeekBar
                // do not write strengths back.
                setMaskStrength(progress);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Redraws once more on release and stores the final value, in case the last move event
            // was not applied.
            imageEditor.redrawNow();
            setMaskStrength(seekBar.getProgress());
            if (maskView != null) {
                maskView.setShowAlpha(false);
            }
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public void setMaskStrength(int progress) {
        if (selectedMenu == null) {
            return;
        }
        // Progress as a fraction of the maximum: 50 of 100 gives 0.5, a paint alpha of 127, and a
        // real alpha from getAlphaForStrength.
        float strength = (progress * 1.0F) / binding.intensitySeekBar.getMax();
        // With no round, nothing is stored and the mask paint is unchanged.
        if (getRoundInfo(true) == null) {
            return;
        }
        storeStrength(selectedMenu.id, strength);
        if (maskView != null) {
            maskView.setPaintAlpha((int) (strength * 255.0F));
            maskView.setRealPaintAlpha(getAlphaForStrength(strength));
        }
        requestRender();
    }

    public final void refreshSeekBar() {
        if (selectedMenu == null) {
            binding.intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        binding.intensitySeekBar.setVisibility(View.VISIBLE);
        // Without round info the slider shows the menu default: with a maximum of 100, skin and
        // makeup show 70 and glitter 100.
        if (getRoundInfo(false) == null) {
            binding.intensitySeekBar.setProgress((int) (getDefaultStrength(selectedMenu.id) * binding.intensitySeekBar.getMax()));
            return;
        }
        Float strength;
        if (((PencilEraserMenuBean2) selectedMenu).state == 0) {
            strength = normalStrengths.get(selectedMenu.id);
        } else {
            strength = proStrengths.get(selectedMenu.id);
        }
        // The slider shows the panel's per-menu strength, scaled to the slider's maximum.
        int progress = (int) (getStrengthFor(selectedMenu.id) * binding.intensitySeekBar.getMax());
        binding.intensitySeekBar.setProgress(progress);
    }

    public final void refreshUndoRedo() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    public final void restoreFromStep(RoundStep prevStep, RoundStep nowStep) {
        // Undo while hidden: face detection runs again on the step's image, or else the editor
        // refreshes.
        if (nowStep != null && nowStep.roundImage != null) {
            startIdentify(nowStep.roundImage.path);
        } else {
            imageEditor.refresh();
        }
        // With no previous step every makeup brush round is cleared; otherwise only that step's
        // round is removed.
        if (prevStep == null) {
            RoundPool.getInstance().clearMakeupBrushRound();
        } else if (prevStep.round != null) {
            RoundPool.getInstance().deleteMakeupBrushRound(prevStep.round.id);
        }
    }

    public final RoundMakeupBrushInfo createRoundInfo() {
        EditRound<RoundMakeupBrushInfo> round = getCurrentRound(true);
        RoundMakeupBrushInfo info = getRoundInfo(false);
        // Replaces the round's info with a copy of it, or with new info, so the current round
        // holds its own info object.
        RoundMakeupBrushInfo copy = info != null ? info.instanceCopy() : new RoundMakeupBrushInfo(round.id);
        round.editInfo = copy;
        return copy;
    }

    public final RoundMakeupBrushInfo getRoundInfo(boolean create) {
        EditRound<RoundMakeupBrushInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundMakeupBrushInfo info = round.editInfo;
        // With create true, a round that has no info gets info made for it.
        if (info == null && create) {
            return createRoundInfo();
        }
        return info;
    }

    public final void restoreRoundState(FuncStep<RoundMakeupBrushInfo> step) {
        // An empty step removes the current round from the pool and clears it from the panel.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteMakeupBrushRound(getEditId());
            clearCurrentRound();
            return;
        }
        EditRound<RoundMakeupBrushInfo> current = getCurrentRound(false);
        // With no current round a copy of the step's round is added; with the same id the stored
        // info is updated in place; with a different id nothing changes.
        if (current == null) {
            addRoundCopy(step.round);
        } else if (current.id == step.round.id) {
            updateStoredRound(step.round);
        }
    }

    public final void restoreRoundStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            // Redo while hidden: a copy of the round is added to the pool, and face detection runs
            // again on the step image.
            EditRound<RoundMakeupBrushInfo> round = step.castEditRound();
            RoundPool.getInstance().addMakeupBrushRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final void pushMaskStep() {
        EditRound<RoundMakeupBrushInfo> round = RoundPool.getInstance()
                .findMakeupBrushRound(getEditId());
        if (round != null && round.editInfo != null) {
            // Records which menu was being edited, so undo and redo know which layer to reload.
            round.editInfo.adjustFuncId = selectedMenu != null ? selectedMenu.id : -1;
        }
        // The step holds a copy, so later edits to the live round do not change it.
        EditRound<RoundMakeupBrushInfo> copy = round != null ? round.instanceCopy() : null;
        FuncStep<RoundMakeupBrushInfo> step = new FuncStep<>(FuncType.MAKEUP_BRUSH, copy, EditStatus.selectedFace);
        stepStack.push(step);
        refreshUndoRedo();
        refreshProState();
    }

    public final void addRoundCopy(EditRound<RoundMakeupBrushInfo> round) {
        EditRound<RoundMakeupBrushInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addMakeupBrushRound(copy);
        if (isViewVisible()) {
            // The copy becomes the panel's current round only while the panel is shown.
            editRound = copy;
        }
    }

    public final void updateStoredRound(EditRound<RoundMakeupBrushInfo> round) {
        RoundMakeupBrushInfo stored = RoundPool.getInstance()
                .findMakeupBrushRound(round.id).editInfo;
        stored.updateRoundInfo(round.editInfo);
    }

    public final void refreshProState() {
        // The hint shows only when a pro menu has paint in some round and the feature is not open.
        boolean show = hasProMenuUsed() && !VipManager.getInstance().isFeatureOpen();
        proHintVisible = show;
        activity.updateProState(73, show);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isPreviewing() {
        return proHintVisible;
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        // Each event is reported at most once per save, however many rounds match.
        boolean usedReported = false;
        boolean skinReported = false;
        boolean makeupReported = false;
        boolean glitterReported = false;
        for (EditRound<RoundMakeupBrushInfo> round : RoundPool.getInstance().getMakeupBrushEditRoundList()) {
            // The checks take numeric ids directly, and maskAdjusted with no argument is used for
            // the overall usage event.
            if (!usedReported && round.editInfo.maskAdjusted()) {
                EventReporter.reportMakeupBrushUsed();
                usedReported = true;
            }
            if (!skinReported && round.editInfo.maskAdjusted(2800)) {
                EventReporter.reportMakeupBrushSkinUsed();
                skinReported = true;
            }
            if (!makeupReported && round.editInfo.maskAdjusted(2801)) {
                EventReporter.reportMakeupBrushMakeupUsed();
                makeupReported = true;
            }
            if (!glitterReported && round.editInfo.maskAdjusted(2802)) {
                EventReporter.reportMakeupBrushGlitterUsed();
                glitterReported = true;
            }
        }
    }

    public final boolean hasProMenuUsed() {
        if (menus == null) {
            return false;
        }
        boolean used = false;
        List<EditRound<RoundMakeupBrushInfo>> rounds = RoundPool.getInstance()
                .getMakeupBrushEditRoundList();
        for (MenuBean menu : menus) {
            // Each menu's usedPro is cleared first and set again only for pro menus whose layer is
            // adjusted in some round.
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }
            menu.usedPro = false;
            for (EditRound<RoundMakeupBrushInfo> round : rounds) {
                if (round.editInfo.maskAdjusted(menu.id)) {
                    menu.usedPro = true;
                    used = true;
                }
            }
        }
        return used;
    }

    public final void resetStrengths() {
        // Called on every show, so strengths never carry over from an earlier visit.
        normalStrengths.clear();
        proStrengths.clear();
        skinStrength = 0.7F;
        makeupStrength = 0.7F;
        glitterStrength = 1.0F;
    }

    public final void storeStrength(int func, float value) {
        // Unknown ids are ignored.
        switch (func) {
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
                skinStrength = value;
                break;
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                makeupStrength = value;
                break;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                glitterStrength = value;
                break;
        }
    }

    public final Float getStrengthFor(int func) {
        switch (func) {
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                return makeupStrength;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                return glitterStrength;
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
            // Unknown ids fall back to the skin strength.
            default:
                return skinStrength;
        }
    }

    public final float getDefaultStrength(int func) {
        switch (func) {
            case MenuConst.MENU_MAKEUP_BRUSH_SKIN:
                return 0.7F;
            case MenuConst.MENU_MAKEUP_BRUSH_MAKEUP:
                return 0.7F;
            case MenuConst.MENU_MAKEUP_BRUSH_GLITTER:
                return 1.0F;
            default:
                return 0.7F;
        }
    }

    public final int getAlphaForStrength(float strength) {
        boolean usePro = false;
        if (selectedMenu != null) {
            // usePro is true in state 0 (pencil).
            usePro = ((PencilEraserMenuBean2) selectedMenu).state == 0;
            switch (selectedMenu.id) {
                case 2801:
                    // A strength of 0.5 gives 50 in state 0 and 7 in other states; for 2802 it
                    // gives 50 or 35.
                    return (int) (usePro ? strength * 100.0F : strength * 15.0F);
                case 2802:
                    return (int) (usePro ? strength * 100.0F : strength * 70.0F);
            }
        }
        // Other ids, or no menu, scale by 70, so a full strength gives 70.
        return (int) (strength * 70.0F);
    }

    public final void setPanelVisibleState(boolean visible) {
        // Returns when the palette is already in the requested state or the color panel does not
        // exist.
        if (panelVisible == visible || colorPanel == null) {
            return;
        }
        if (visible) {
            // The palette and the preset list swap places; opening the palette also shows the
            // viewer color.
            colorPanel.setListVisible(false);
            binding.colorPalette.setVisibility(View.VISIBLE);
            colorPanel.setShowViewerColor(true);
        } else {
            colorPanel.setListVisible(true);
            binding.colorPalette.setVisibility(View.INVISIBLE);
        }
        panelVisible = visible;
    }

    public final void clearMaskOverlay() {
        if (maskView != null) {
            maskView.recycle();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The mask bitmaps are recycled after the base class releases its resources.
        clearMaskOverlay();
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * Whether every pixel of the mask layer is (nearly) transparent, so the brush left nothing:
     * the alpha is checked on a grid of at most 64 x 64 samples and must stay below 8.
     */
    public static boolean isNearlyTransparent(Bitmap bitmap) {
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            // A missing or invalid bitmap counts as transparent.
            return true;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The step is at least 1, so small images are checked pixel by pixel; a 640x640 bitmap
        // gives a step of 10 and 64 samples per row and column.
        int stepX = Math.max(1, w / 64);
        int stepY = Math.max(1, h / 64);
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                // Any sampled alpha of 8 or more marks the layer as painted.
                if (Color.alpha(bitmap.getPixel(x, y)) >= 8) {
                    return false;
                }
            }
        }
        return true;
    }
}
