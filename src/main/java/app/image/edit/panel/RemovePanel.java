/*
 * Runs the remove panel of the image editor. The user paints on two stacked RemoveMaskControlView
 * overlays: one holds the area to inpaint and the other the restrict mask. Strokes go through
 * maskControlListener into the current round's RoundRemoveInfo, and on the editor thread into the
 * remove filter's two textures. Each finished gesture or result pushes a FuncStep onto stepStack
 * for undo and redo. Apply captures the full-size render through the post pass, inpaints it on a
 * background thread, caches it as a JPEG and hands it back on the UI thread as the round's effect
 * image. onViewCreated must run before onShow, and onShow builds the overlays that menu and radius
 * handling use.
 */
package app.image.edit.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundRemoveInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.RemoveMaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;
import com.prilaren.jni.retouch.PMRetouchUtil;

import app.billing.EventReporter;
import app.billing.TextureRenderer;
import app.billing.VipManager;
import app.dialog.ModelDownloadDialog;
import app.filter.round.EditBackgroundPass;
import app.filter.round.MagnifierRenderer;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.AttachableMenuAdapter;
import app.ui.binding.RemoveMenuPanelBinding;
import app.util.ScreenUtils;
import app.util.SegmentModels;
import app.util.TapGuard;
import app.util.ThreadUtils;

import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one RoundRemoveInfo per edit round in RoundPool. Steps of other function types are ignored
 * by the step callbacks.
 */
public class RemovePanel extends RoundEditBase<RoundRemoveInfo> {

    private RemoveMenuPanelBinding binding;
    private SmartRecyclerView menuRecycler;
    private AdjustBubbleSeekBar radiusSeekBar;
    private TextView applyButton;
    private TextView hintText;
    private FrameLayout container;
    private AttachableMenuAdapter menuAdapter;
    private List<MenuBean> menuList;
    /**
     * Overlay for the inpaint area, tied to removeMenu. Its bitmap becomes texture A in the filter
     * and the mask passed to inpainting.
     */
    private RemoveMaskControlView removeControlView;
    /**
     * Overlay for the restrict area, tied to maskMenu. Its bitmap becomes texture B and the second
     * mask in applyRemove.
     */
    private RemoveMaskControlView maskControlView;
    private AttachableMenu removeMenu;
    private AttachableMenu maskMenu;
    /**
     * A null value counts as the remove menu in isRemoveMenuSelected.
     */
    private MenuBean selectedMenu;
    /**
     * Token for previewRadius. Each call bumps it, so a delayed hide from an older call sees a
     * stale value and does nothing.
     */
    private int radiusStep;
    /**
     * Set from the start of an apply until its result is delivered. While it is true, isDetached
     * returns true.
     */
    private boolean applying;
    /**
     * Cached result of updateRemoveEnabled, returned by isPreviewing.
     */
    private boolean removeEnabled;

    /**
     * Slider positions from 0 to 100: index 0 is remove pencil, 1 remove eraser, 2 mask pencil and
     * 3 mask eraser. resetRadiusValues sets all four back to 50 on each show.
     */
    private int[] radiusValues = new int[]{50, 50, 50, 50};

    public RemovePanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.REMOVE;
    }

    /**
     * Left empty; views are bound in onViewCreated.
     */
    @Override
    public void initEditView() {
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.AI_REMOVE;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_remove_panel;
    }

    @Override
    public void onViewCreated() {
        // menuRecycler and seekBar must be assigned before setupApplyButton, because it wires the
        // menus and the slider listener.
        binding = RemoveMenuPanelBinding.bind(contentView);
        menuRecycler = binding.menuList;
        radiusSeekBar = binding.seekBar;
        hintText = binding.titleText;
        // The mask overlays and the Apply button are added to this activity container, not to the
        // panel layout.
        container = activity.container;
        setupApplyButton();
    }

    @Override
    public void onRootReady() {
        // Runs only after the panel's views have been inflated.
        if (isViewInflated()) {
            updateRemoveEnabled();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // A null step passes this check. The code below then passes it as a null RoundStep, or
        // lets stepStack.next() decide.
        if (step != null && step.editType != FuncType.REMOVE) {
            return;
        }
        // 不在当前panel，只做数据栈处理
        if (!isViewVisible()) {
            restoreStep((RoundStep) step);
            updateRemoveEnabled();
            return;
        }
        // Visible panel: the stack moves forward and the overlays and effect bitmap are rebuilt
        // from that step.
        redoRemoveStep(stepStack.next());
        updateUndoRedo();
        updateRemoveEnabled();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (oldStep != null && oldStep.editType != FuncType.REMOVE) {
            return;
        }
        // 不在当前panel，只做数据栈处理
        if (!isViewVisible()) {
            undoRemoveStep((RoundStep) oldStep, (RoundStep) newStep);
            updateRemoveEnabled();
            return;
        }
        // Undo while visible moves the stack back and rebuilds the views from the earlier step.
        redoRemoveStep(stepStack.prev());
        updateUndoRedo();
        updateRemoveEnabled();
    }

    @Override
    public void onShow() {
        // Order matters here. The overlays must exist before selectMenu, which brings the active
        // one to front and sets its pencil flag. clearMaskViews then gives both overlays fresh
        // bitmaps. pushRemoveStep records the state at entry so undo can return to it. The radius
        // reset and one-second preview run after the menu is restored to the remove pencil.
        super.onShow();
        applyButton.setVisibility(View.VISIBLE);
        createMaskViews();
        selectMenu(menuList.get(0));
        clearMaskViews();
        setPanelVisible(true);
        imageEditor.postToThread(this::enableEditorInput);
        pushRemoveStep();
        syncEffectState();
        updateUndoRedo();
        updateRemoveEnabled();
        restoreSelectedMenu();
        resetRadiusValues();
        previewRadius(1f);
        refreshMenuState();
        // Without the downloaded AI_REMOVE asset a download dialog is shown. Apply still works,
        // because onMaskDone falls back to applyRemove.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.AI_REMOVE)) {
            ModelDownloadDialog dialog = new ModelDownloadDialog(activity);
            dialog.show();
            EventReporter.reportRemoveModelDialogShown();
        }
    }

    @Override
    public void onResume() {
        // Both overlays are redrawn after the activity resumes.
        if (removeControlView != null) {
            removeControlView.invalidate();
        }
        if (maskControlView != null) {
            maskControlView.invalidate();
        }
    }

    @Override
    public void onEditStart() {
        // The undo stack is cleared at both the start and the end of an edit session.
        stepStack.clear();
        updateRemoveEnabled();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        updateRemoveEnabled();
    }

    @Override
    public void onEditCancel() {
        super.onEditCancel();
        // Overlay drawing is switched off on the editor thread after a cancel.
        imageEditor.postToThread(this::disableEditorInput);
    }

    @Override
    public void restoreVisibility() {
        // Leaving the panel hides the Apply button and clears the cached results folder. It
        // empties and recycles both overlays, then releases GL resources on the editor thread and
        // the inpaint model on a background thread.
        super.restoreVisibility();
        applyButton.setVisibility(View.GONE);
        syncEffectState();
        clearCacheDir();
        clearMaskLists();
        setPanelVisible(false);
        imageEditor.postToThread(this::releaseEditor);
        ThreadUtils.runInBackground(SegmentModels::releaseInpaintModel);
    }

    @Override
    public void onSelectRound(int roundId) {
        // Selecting a round drops that round's removal data from RoundPool.
        RoundPool.getInstance().deleteRemoveRound(roundId);
    }

    @Override
    public boolean isPreviewing() {
        return removeEnabled;
    }

    /**
     * 设置Apply按钮
     */
    @SuppressLint("UseCompatLoadingForColorStateLists")
    public void setupApplyButton() {
        // Menus and the slider listener are wired here as well. The Apply button is built only
        // once, centred in the activity container at 30dp high, and stays hidden until onShow.
        setupMenus();
        setupRadiusSeekBar();
        if (applyButton == null) {
            applyButton = new TextView(activity);
            applyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            applyButton.setTextColor(activity.getResources().getColorStateList(R.color.xt_color_apply_btn));
            applyButton.setText(getString(R.string.patch_apply));
            applyButton.setGravity(Gravity.CENTER);
            applyButton.setPadding(ScreenUtils.dpToPx(15), 0, ScreenUtils.dpToPx(15), 0);
            applyButton.setBackgroundResource(R.drawable.xt_selector_bg_apply_btn);
            applyButton.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(30));
            lp.gravity = Gravity.CENTER;
            activity.container.addView(applyButton, lp);
        }
        // The click listener is attached on every call, including when the button already exists.
        applyButton.setOnClickListener(this::onApplyClick);
    }

    private void setupMenus() {
        // Each menu entry has a pencil face and an eraser face. Which face is active is kept in
        // the entry's state field.
        menuAdapter = new AttachableMenuAdapter();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setFullWidthWhenFew(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRecycler.setLayoutManager(layoutManager);
        menuRecycler.setAdapter(menuAdapter);
        menuList = new ArrayList<>(2);
        removeMenu = new AttachableMenu(
            MenuConst.MENU_REMOVE_REMOVE_PENCIL,
            getString(R.string.menu_remove), R.drawable.selector_remove_remove,
            getString(R.string.menu_prettify_eyes_eraser), R.drawable.xt_selector_eraser_menu,
            "remove"
        );
        maskMenu = new AttachableMenu(
            MenuConst.MENU_REMOVE_MASK_PENCIL,
            getString(R.string.menu_remove_mask), R.drawable.selector_remove_mask,
            getString(R.string.menu_prettify_eyes_eraser), R.drawable.xt_selector_eraser_menu,
            "mask"
        );
        // The eraser faces stay unclickable until refreshMenuState finds paint on the matching
        // overlay.
        removeMenu.secondClickable = false;
        maskMenu.secondClickable = false;
        menuList.add(removeMenu);
        menuList.add(maskMenu);
        menuAdapter.setData(menuList);
        menuAdapter.selectItem(menuList.get(0));
        // Listens only now: the mask views that selectMenu needs are made in onShow, which selects again.
        menuAdapter.setListener(this::onMenuSelected);
    }

    private void setupRadiusSeekBar() {
        radiusSeekBar.setSeekBarListener(radiusSeekListener);
    }

    private void updateRemoveEnabled() {
        // True when any removal round, not just the current one, has an effect image and
        // VipManager's isFeatureOpen is false. The value goes both to the activity's pro state and
        // to isPreviewing.
        boolean enabled = hasEffectImage() && !VipManager.getInstance().isFeatureOpen();
        removeEnabled = enabled;
        activity.updateProState(18, enabled);
    }

    private void restoreSelectedMenu() {
        if (menuAdapter.getItems() != null) {
            // Item 0 is removeMenu. State 0 puts it back to the pencil face before it is selected.
            AttachableMenu menuBean = (AttachableMenu) menuAdapter.getItems().get(0);
            menuBean.state = 0;
            menuAdapter.selectItem(menuBean);
            menuAdapter.notifyDataSetChanged();
            selectMenu(menuBean);
        }
    }

    private void updateUndoRedo() {
        // The undo and redo buttons follow whether stepStack has steps on either side of its
        // cursor.
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    @Override
    public void onTouch(MotionEvent lastEvent) {
        super.onTouch(lastEvent);
        if (imageEditor == null) {
            return;
        }
        // While a finger is down, the remove filter's pass index is set to -1. On release it is
        // set back to this edit's id.
        if (lastEvent.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getRemoveFilter().setPassIndexLater(-1);
        } else if (lastEvent.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getRemoveFilter().setPassIndexLater(getEditId());
        }
    }

    private void resetRadiusValues() {
        // The slider then shows the stored value for the active menu and tool, and that radius is
        // pushed to both overlays without a circle preview.
        radiusValues = new int[]{50, 50, 50, 50};
        radiusSeekBar.setProgress(currentRadius());
        applyRadiusValue(radiusSeekBar.getProgress(), false);
    }

    /**
     * 显示半径预览
     * @param time 显示时间
     */
    private void previewRadius(float time) {
        // Only the active overlay shows the circle. Example: previewRadius(1f) at t=0 sets the
        // token to 1, and previewRadius(0.5f) at t=0.3s sets it to 2. The first hide at t=1.0 sees
        // a mismatch and does nothing; the second hides the circle at t=0.8.
        RemoveMaskControlView view = activeMaskView();
        if (view != null) {
            int step = ++radiusStep;
            removeControlView.setDrawRadius(false);
            maskControlView.setDrawRadius(false);
            view.setDrawRadius(true);
            view.postDelayed(() -> {
                if (step == radiusStep) {
                    view.setDrawRadius(false);
                }
            }, (long) (time * 1000));
        }
    }

    private void hideRadiusPreview() {
        // Called at the start of a stroke so the brush circle does not stay on the canvas.
        if (removeControlView != null && maskControlView != null) {
            removeControlView.setDrawRadius(false);
            maskControlView.setDrawRadius(false);
        }
    }

    private int currentRadius() {
        // Example: mask menu with the eraser face active returns radiusValues[3].
        if (isRemoveMenuSelected()) {
            return isPaintingPositive() ? radiusValues[0] : radiusValues[1];
        }
        return isPaintingPositive() ? radiusValues[2] : radiusValues[3];
    }

    private void storeRadius(int progress) {
        if (isRemoveMenuSelected()) {
            if (isPaintingPositive()) {
                radiusValues[0] = progress;
            } else {
                radiusValues[1] = progress;
            }
        } else {
            if (isPaintingPositive()) {
                radiusValues[2] = progress;
            } else {
                radiusValues[3] = progress;
            }
        }
    }

    private boolean isPaintingPositive() {
        // Pencil or eraser is read from the active overlay, so selectMenu must have called
        // setPencil first.
        return activeMaskView().isPencil();
    }

    private void applyRadiusValue(int progress, boolean preview) {
        // The value is stored for the active menu and tool first, so switching back later restores
        // it.
        storeRadius(progress);
        // Maps progress 0 to 100 linearly onto RADIUS_MIN to RADIUS_MAX. Progress 0 gives
        // RADIUS_MIN, 100 gives RADIUS_MAX and 50 gives the midpoint.
        float radius = EditConst.RADIUS_MIN + (EditConst.RADIUS_MAX - EditConst.RADIUS_MIN) * progress / 100f;
        RemoveMaskControlView targetView = activeMaskView();
        if (removeControlView != null) {
            // Both overlays get the same radius. Only the active one draws the circle, and only
            // while preview is true during a slider drag.
            removeControlView.setRadius(radius);
            removeControlView.setDrawRadius(preview && removeControlView == targetView);
        }
        if (maskControlView != null) {
            maskControlView.setRadius(radius);
            maskControlView.setDrawRadius(preview && maskControlView == targetView);
        }
    }

    private void setPanelVisible(boolean visible) {
        if (removeControlView != null) {
            removeControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (maskControlView != null) {
            maskControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void loadMaskLists() {
        // With create set to true, a missing round or info is created first. The remove overlay
        // then shows the inpaint strokes and the mask overlay the restrict strokes.
        RoundRemoveInfo item = currentRoundInfo(true);
        if (item == null) {
            return;
        }
        if (removeControlView != null) {
            removeControlView.setMaskInfoBeanList(item.getInpaintInfoBeans());
        }
        if (maskControlView != null) {
            maskControlView.setMaskInfoBeanList(item.getRestrictInfoBeans());
        }
        refreshMenuState();
    }

    /**
     * The lists are emptied before recycle so the overlays keep no strokes from this session.
     */
    private void clearMaskLists() {
        if (removeControlView != null) {
            removeControlView.setMaskInfoBeanList(new ArrayList<>());
            removeControlView.recycle();
        }
        if (maskControlView != null) {
            maskControlView.setMaskInfoBeanList(new ArrayList<>());
            maskControlView.recycle();
        }
    }

    /**
     * Shared by both overlays. firstStroke makes the first onDrawEnd of a gesture add a new
     * MaskDrawInfo, and later ones in the same gesture replace the last entry, so one gesture
     * leaves one entry.
     */
    private final BaseMaskControlView.MaskControlListener maskControlListener = new BaseMaskControlView.MaskControlListener() {
        private boolean firstStroke = true;

        @Override
        public void onStart() {
            hideRadiusPreview();
        }

        @Override
        public void onDrawStart() {
            // The magnifier is reset at each draw start so it follows the new touch.
            imageEditor.getMagnifier().requestReset();
        }

        @Override
        public void onDrawPreview(boolean drawStart, float[] pts) {
            onMaskChanged(drawStart, pts);
        }

        @Override
        public void onDrawEnd() {
            updateMaskInfo(firstStroke);
            firstStroke = false;
        }

        @Override
        public void onFinish() {
            // When a gesture ends, the scene is redrawn and firstStroke is reset for the next
            // gesture. An undo step is pushed and the Apply and eraser states are recomputed from
            // the new paint.
            imageEditor.redrawNow();
            firstStroke = true;
            pushRemoveStep();
            refreshMenuState();
        }
    };

    private void onMaskChanged(boolean drawStart, float[] pts) {
        // When the guard reports a skip, only draw-start updates are dropped. Moves and ends are
        // still forwarded.
        if (TapGuard.skipSync(41L)) {
            if (drawStart) {
                return;
            }
        }
        // Texture uploads and magnifier drawing run on the editor thread, not the UI thread.
        imageEditor.postToThread(() -> applyMaskDraw(drawStart, pts));
    }

    private void applyMaskDraw(boolean show, float[] pts) {
        // The current overlay bitmaps are uploaded before the magnifier samples the scene, so it
        // shows the latest paint.
        pushMaskBitmaps();
        imageEditor.getMagnifier().setEnabled(show);
        imageEditor.getMagnifier().magnify(pts, activity.zoomController.getDisplayMatrix(), drawListener);
    }

    private void pushMaskBitmaps() {
        // The remove overlay goes to texture A and the restrict overlay to texture B. Both are
        // rendered offscreen through TextureRenderer with the same third argument.
        imageEditor.getRemoveFilter().setTextureA(TextureRenderer.renderOffscreen(removeControlView.getCanvasBitmap(), 0, 0.6f, null));
        imageEditor.getRemoveFilter().setTextureB(TextureRenderer.renderOffscreen(maskControlView.getCanvasBitmap(), 1, 0.6f, null));
    }

    private void updateMaskInfo(boolean create) {
        RoundRemoveInfo item = currentRoundInfo(true);
        if (item == null) {
            return;
        }
        RemoveMaskControlView view = activeMaskView();
        // Snapshots the active overlay's current points and paint, so each entry records which
        // tool and width drew it.
        MaskDrawInfo info = new MaskDrawInfo(view.getCurrentPointFList(), view.getPaint());
        if (create) {
            if (isRemoveMenuSelected()) {
                item.addInpaintInfoBean(info);
            } else {
                item.addRestrictInfoBean(info);
            }
        } else {
            if (isRemoveMenuSelected()) {
                item.replaceLastInpaintInfoBean(info);
            } else {
                item.replaceLastRestrictInfoBean(info);
            }
        }
    }

    private boolean isRemoveMenuSelected() {
        // The remove menu is the default until a menu has been chosen.
        return selectedMenu == null || selectedMenu.id == MenuConst.MENU_REMOVE_REMOVE_PENCIL;
    }

    private RemoveMaskControlView activeMaskView() {
        return isRemoveMenuSelected() ? removeControlView : maskControlView;
    }

    private final MagnifierRenderer.MagnifierListener drawListener = new MagnifierRenderer.MagnifierListener() {
        @Override
        public void onDrawMagnifier(Canvas canvas, float[] pts, RectF texRect) {
            // Clears the magnifier canvas, then maps texRect onto the whole canvas before drawing
            // the cursor. Example: a 200-wide texRect on a 400-wide canvas gives a scale of 2. The
            // touch point is drawn in texRect's coordinates after the translate.
            float x = pts[0];
            float y = pts[1];
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            final int save = canvas.save();
            canvas.scale(canvas.getWidth() / texRect.width(),
                    canvas.getHeight() / texRect.height());
            canvas.translate(-texRect.left, -texRect.top);
            activeMaskView().drawCursorCircle(canvas, x, y);
            // Restores the canvas so the scale and translate do not carry into later drawing.
            canvas.restoreToCount(save);
        }
    };

    /**
     * Apply去除图片
     */
    private void applyRemove() {
        // 取出蒙版图并裁剪
        Bitmap removeMask = cropToCanvas(removeControlView.getCanvasBitmap());
        // createBitmap can return the source itself when the crop covers it whole. The flags below
        // record that case so a live overlay canvas is never recycled.
        Bitmap restrictMask = cropToCanvas(maskControlView.getCanvasBitmap());
        boolean removeMaskIsCanvas = removeMask.equals(removeControlView.getCanvasBitmap());
        boolean restrictMaskIsCanvas = restrictMask.equals(maskControlView.getCanvasBitmap());
        // The flag and the loading dialog are set before the capture is queued, and deliverResult
        // clears them.
        applying = true;
        activity.showLoadingDialog(true);
        // Both sizes are read before queuing. The queued task renders at full image size with
        // overlays and the post pass hidden, and onBitmapReady restores the earlier render size
        // and overlays.
        Size size = imageEditor.getImageSize();
        Size renderSize = imageEditor.getSize();
        imageEditor.getPostPass().queueCallbackWithTask(() -> resetViewsForSizeAlt(size), new EditBackgroundPass.ResultCallback() {
            @Override
            public void onBitmapReady(Bitmap inbitmap) {
                imageEditor.fitRenderSize(renderSize.getWidth(), renderSize.getHeight());
                imageEditor.getRemoveFilter().setDrawOverlays(true);
                // The rest moves to the editor thread so glFinish can complete pending GL work
                // before a background thread reads the bitmap.
                imageEditor.postToThread(() -> scheduleProcess(inbitmap, removeMask, restrictMask, removeMaskIsCanvas, restrictMaskIsCanvas));
            }

            private void scheduleProcess(Bitmap imageBmp, Bitmap maskBmp, Bitmap vMaskBmp, boolean keepMask, boolean keepVMask) {
                GLES20.glFinish();
                ThreadUtils.runInBackground(() -> processResult(imageBmp, maskBmp, vMaskBmp, keepMask, keepVMask));
            }

            private void processResult(Bitmap inbitmap, Bitmap maskBmp, Bitmap vMaskBmp, boolean keepMask, boolean keepVMask) {
                Bitmap bitmap = inbitmap;
                Bitmap mask = maskBmp;
                Bitmap vMask = vMaskBmp;
                // 超过2048缩放
                if (bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048) {
                    // Example: 4000x3000 gives a scale of 2048/4000 = 0.512, so the image becomes
                    // 2048x1536. Both masks are scaled by the same factor, so their sizes keep
                    // matching.
                    float scale = 2048 / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = BitmapUtil.fitBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
                    mask = BitmapUtil.fitBitmap(mask, (int) (mask.getWidth() * scale), (int) (mask.getHeight() * scale));
                    vMask = BitmapUtil.fitBitmap(vMask, (int) (vMask.getWidth() * scale), (int) (vMask.getHeight() * scale));
                }

                // The output argument is the input bitmap, so the result replaces the captured
                // pixels.
                PMRetouchUtil.inpaint(bitmap, mask, vMask, bitmap);
                // Only crop copies are recycled, never a bitmap that is an overlay's own canvas.
                if (!keepMask) {
                    BitmapUtil.recycleBitmap(mask);
                }
                if (!keepVMask) {
                    BitmapUtil.recycleBitmap(vMask);
                }
                // 做完效果图片缓存到距离
                String path = newCachePath();
                // If saving fails, the bitmap is recycled and deliverResult only closes the
                // dialog.
                boolean success = BitmapUtil.saveBitmap(bitmap, path);
                if (!success) {
                    BitmapUtil.recycleBitmap(bitmap);
                }
                // If the panel became inactive while inpainting, the result is dropped here, and
                // checked again after the hop to the UI thread.
                if (isInactive()) {
                    return;
                }
                Bitmap copy = bitmap;
                activity.runOnUiThread(() -> deliverResult(success, path, copy));
            }

            private void deliverResult(boolean success, String path, Bitmap value) {
                if (isInactive()) {
                    return;
                }
                // Only a saved result becomes the round's effect. The dialog and flag are reset
                // only while the activity is still valid.
                if (success) {
                    saveEffectResult(path, value);
                }
                if (!isActivityInvalid()) {
                    applying = false;
                    activity.showLoadingDialog(false);
                }
            }
        });
    }

    /**
     * Used by onMaskDone when the restrict mask is blank and the AI model is present. Only the
     * remove mask is used, and there is no 2048 downscale on this path.
     */
    private void runAiRemove() {
        Bitmap bitmap = cropToCanvas(removeControlView.getCanvasBitmap());
        boolean maskIsCanvas = bitmap.equals(removeControlView.getCanvasBitmap());
        applying = true;
        activity.showLoadingDialog(true);
        Size size = imageEditor.getImageSize();
        Size renderSize = imageEditor.getSize();
        imageEditor.getPostPass().queueCallbackWithTask(() -> resetViewsForSize(size), new EditBackgroundPass.ResultCallback() {
            @Override
            public void onBitmapReady(Bitmap inbitmap) {
                imageEditor.fitRenderSize(renderSize.getWidth(), renderSize.getHeight());
                imageEditor.getRemoveFilter().setDrawOverlays(true);
                imageEditor.postToThread(() -> scheduleProcess(inbitmap, bitmap, maskIsCanvas));
            }

            private void scheduleProcess(Bitmap imageBmp, Bitmap maskBmp, boolean keepMask) {
                GLES20.glFinish();
                ThreadUtils.runInBackground(() -> processResult(imageBmp, maskBmp, keepMask));
            }

            private void processResult(Bitmap inbitmap, Bitmap maskBmp, boolean keepMask) {
                Bitmap bitmap = inbitmap;
                Bitmap vMaskBmp = maskBmp;
                // The model writes its output back into the captured bitmap.
                SegmentModels.inpaintCrop(bitmap, vMaskBmp, bitmap);

                if (!keepMask) {
                    BitmapUtil.recycleBitmap(vMaskBmp);
                }
                // 做完效果图片缓存到距离
                String path = newCachePath();
                boolean success = BitmapUtil.saveBitmap(bitmap, path);
                if (!success) {
                    BitmapUtil.recycleBitmap(bitmap);
                }
                if (isInactive()) {
                    return;
                }
                Bitmap copy = bitmap;
                activity.runOnUiThread(() -> deliverResult(success, path, copy));
            }

            private void deliverResult(boolean success, String path, Bitmap value) {
                if (isInactive()) {
                    return;
                }
                if (success) {
                    saveEffectResult(path, value);
                }
                if (!isActivityInvalid()) {
                    applying = false;
                    activity.showLoadingDialog(false);
                }
            }
        });
    }

    /**
     * Runs inside the post pass before capture, so the captured bitmap is the plain image at full
     * resolution without overlays.
     */
    private void resetViewsForSize(Size size) {
        imageEditor.setRenderSizeInternal(size.getWidth(), size.getHeight());
        imageEditor.getRemoveFilter().setDrawOverlays(false);
        imageEditor.getPostPass().setVisible(false);
    }

    private void resetViewsForSizeAlt(Size size) {
        // Same steps as resetViewsForSize, used by applyRemove.
        imageEditor.setRenderSizeInternal(size.getWidth(), size.getHeight());
        imageEditor.getRemoveFilter().setDrawOverlays(false);
        imageEditor.getPostPass().setVisible(false);
    }

    private void saveEffectResult(String newPath, Bitmap value) {
        // The strokes used for this result are cleared and the new cached path is stored. The
        // pushed step keeps the earlier state reachable through undo, and loadMaskLists then shows
        // the now empty stroke lists.
        RoundRemoveInfo remove = currentRoundInfo(true);
        if (remove != null) {
            remove.setInpaintInfoBeans(null);
            remove.setRestrictInfoBeans(null);
            remove.setEffectImagePath(newPath);
            pushRemoveStep();
            loadMaskLists();
        }
        // The filter's mask bitmap may only be set on the GL thread.
        imageEditor.postToGl(() -> setEffectBitmap(value));
    }

    /**
     * 操作步骤入栈
     */
    private void pushRemoveStep() {
        // Records a copy from instanceCopy, or a null round if this edit has none. A null round
        // later makes redoRemoveStep delete the round.
        EditRound<RoundRemoveInfo> round = RoundPool.getInstance().findRemoveRound(getEditId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundRemoveInfo> funcStep = new FuncStep<>(getFuncType(), round, EditStatus.selectedFace);
        stepStack.push(funcStep);
        updateUndoRedo();
        updateRemoveEnabled();
    }

    private void pushStepFromMask() {
        // Tells the remove filter whether texture A, the remove mask, is drawn on top, based on
        // the selected menu, then re-renders.
        imageEditor.getRemoveFilter().setDrawAOnTop(isRemoveMenuSelected());
        requestRender();
    }

    private void updateEditMode() {
        // Filter state is changed on the editor thread.
        imageEditor.postToThread(this::pushStepFromMask);
    }

    private void setEffectBitmap(Bitmap bitmap) {
        // The mask textures are pushed again after the filter bitmap changes.
        imageEditor.getRemoveFilter().setMaskBitmap(bitmap);
        pushMaskBitmaps();
    }

    private void loadEffectBitmap(String path) {
        // A null or empty path gives a null bitmap, which clears the effect.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapUtil.loadBitmapBounded(path, 0, 0);
        imageEditor.getRemoveFilter().setMaskBitmap(bitmap);
        pushMaskBitmaps();
    }

    private void clearEffectBitmap() {
        imageEditor.getRemoveFilter().setMaskBitmap(null);
        pushMaskBitmaps();
    }

    private Bitmap cropToCanvas(Bitmap bitmap) {
        // Cuts the image area out of the view-sized overlay bitmap. Example: offset (0, 120) with
        // a 1080x1440 image crops rows 120 to 1559 at full width.
        int x = (int) (activity.zoomController.getOffsetX());
        int y = (int) (activity.zoomController.getOffsetY());
        return Bitmap.createBitmap(bitmap, x, y, activity.zoomController.getImageWidth(), activity.zoomController.getImageHeight());
    }

    private boolean hasEffectImage() {
        // Scans every removal round, so one applied result anywhere enables the state.
        List<EditRound<RoundRemoveInfo>> list = RoundPool.getInstance().getRemoveRoundList();
        for (EditRound<RoundRemoveInfo> round : list) {
            if (round.editInfo.getEffectImagePath() != null) {
                return true;
            }
        }
        return false;
    }

    private void refreshMenuState() {
        // Each overlay is tested for paint only inside the display rect. A missing overlay counts
        // as blank.
        boolean emptyRemove = removeControlView != null ? PMRetouchUtil.isRegionBlank(removeControlView.getCanvasBitmap(), activity.getZoomController().getDisplayRect()) : true;
        boolean emptyMask = maskControlView != null ? PMRetouchUtil.isRegionBlank(maskControlView.getCanvasBitmap(), activity.getZoomController().getDisplayRect()) : true;
        // The selected state of the Apply button means the remove mask has paint, and onMaskDone
        // relies on that.
        applyButton.setSelected(!emptyRemove);
        removeMenu.secondClickable = !emptyRemove;
        // A blank overlay cannot stay on its eraser face, so it is put back to state 0.
        if (emptyRemove && removeMenu.state != 0) {
            removeMenu.state = 0;
            menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(removeMenu));
        }
        maskMenu.secondClickable = !emptyMask;
        if (emptyMask && maskMenu.state != 0) {
            maskMenu.state = 0;
            menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(maskMenu));
        }
        menuAdapter.notifyDataSetChanged();
    }

    public boolean onMenuSelected(int position, MenuBean item, boolean manual) {
        // Always returns true, so the adapter takes every selection.
        selectMenu(item);
        return true;
    }

    private void selectMenu(MenuBean item) {
        selectedMenu = item;
        // The chosen overlay is raised to the top of the container so it sits above the other one.
        container.bringChildToFront(activeMaskView());
        // 附加状态为1时是橡皮擦，否则是画笔
        boolean pencil = ((AttachableMenu) item).state != 1;
        activeMaskView().setPencil(pencil);
        // Loads the stored radius for this menu and tool, shows a half-second preview and updates
        // which texture the filter draws on top.
        radiusSeekBar.setProgress(currentRadius());
        applyRadiusValue(radiusSeekBar.getProgress(), false);
        previewRadius(0.5f);
        updateEditMode();
    }

    private void onApplyClick(View view) {
        onMaskDone();
    }

    private void onMaskDone() {
        // With no remove paint, a tip is shown for 700 ms, 100dp above its default position, and
        // nothing runs.
        if (!applyButton.isSelected()) {
            activity.showTip(getString(R.string.text_please_paint_to_remove), -ScreenUtils.dpToPx(100f), 700L);
            return;
        }
        // The AI path is taken only when the restrict mask is blank and the model is present.
        // Otherwise applyRemove runs with both masks, even without the model.
        if (PMRetouchUtil.isBlank(maskControlView.getCanvasBitmap()) && AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.AI_REMOVE)) {
            runAiRemove();
        } else {
            applyRemove();
        }
    }

    private void disableEditorInput() {
        imageEditor.getRemoveFilter().setDrawOverlays(false);
    }

    private void enableEditorInput() {
        // Turns overlays on and sets up TextureRenderer with the zoom controller. releaseEditor
        // releases it again.
        this.imageEditor.getRemoveFilter().setDrawOverlays(true);
        TextureRenderer.init(activity.getZoomController());
    }

    private void releaseEditor() {
        // Releases are scheduled on the editor thread when the panel is left.
        imageEditor.getRemoveFilter().scheduleRelease();
        imageEditor.getMagnifier().scheduleRelease();
        TextureRenderer.release();
    }

    private void clearMaskViews() {
        if (removeControlView != null) {
            // Each overlay gets a fresh mask bitmap, which drops paint from an earlier visit.
            removeControlView.createMaskBitmap();
        }
        if (maskControlView != null) {
            maskControlView.createMaskBitmap();
        }
    }

    private void syncEffectState() {
        // Points the remove filter at this edit's pass index after the next frame.
        imageEditor.getRemoveFilter().setPassIndexLater(getEditId());
    }

    private void clearCacheDir() {
        // Deletes every result cached by newCachePath.
        FileUtils.deleteDir(removeCachePath);
    }

    private void createMaskViews() {
        if (maskControlView == null) {
            // The overlays are built once and kept across shows. Before each one is built, the
            // zoom controller is set up from the post pass's four-value viewport info. The mask
            // overlay is added first, so the remove overlay starts on top.
            int[] result = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(result[0], result[1], result[2], result[3]);
            maskControlView = new RemoveMaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            maskControlView.setTransformHelper(activity.getZoomController());
            container.addView(maskControlView, lp);
            maskControlView.setOnDrawControlListener(maskControlListener);
            maskControlView.setMaskColor(Color.parseColor("#ab86d0"));
            // 一个视图缩放时刷新另一个
            maskControlView.setOnScaleListener(() -> invalidateRemoveView());
        }
        if (removeControlView == null) {
            int[] result = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(result[0], result[1], result[2], result[3]);
            removeControlView = new RemoveMaskControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            removeControlView.setTransformHelper(activity.getZoomController());
            container.addView(removeControlView, lp);
            removeControlView.setOnDrawControlListener(maskControlListener);
            removeControlView.setMaskColor(Color.parseColor("#ff5b8c"));
            // Each overlay's scale listener redraws the other one.
            removeControlView.setOnScaleListener(() -> invalidateMaskView());
        }
    }

    private void invalidateRemoveView() {
        if (removeControlView != null) {
            removeControlView.invalidate();
        }
    }

    private void invalidateMaskView() {
        if (maskControlView != null) {
            maskControlView.invalidate();
        }
    }

    @Override
    public EditRound<RoundRemoveInfo> createRound(int id) {
        // The new round gets empty removal info and is registered in RoundPool at once.
        EditRound<RoundRemoveInfo> newRound = new EditRound<>(id);
        newRound.editInfo = new RoundRemoveInfo(newRound.id);
        RoundPool.getInstance().addRemoveRound(newRound);
        return newRound;
    }

    private RoundRemoveInfo createRoundInfo() {
        // Forces the current round to exist. If it already holds info, a copy is used instead of a
        // fresh RoundRemoveInfo.
        EditRound<RoundRemoveInfo> round = getCurrentRound(true);
        RoundRemoveInfo info = new RoundRemoveInfo(round.id);
        RoundRemoveInfo current = currentRoundInfo(false);
        if (current != null) {
            info = current.instanceCopy();
        }
        round.editInfo = info;
        return info;
    }

    private RoundRemoveInfo currentRoundInfo(boolean create) {
        // With create set to false this may return null. With true, a missing round or info is
        // created.
        EditRound<RoundRemoveInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundRemoveInfo editInfo = round.editInfo;
        return editInfo == null && create ? createRoundInfo() : editInfo;
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        // A loaded round is added to RoundPool as a copy.
        if (step.round != null) {
            EditRound<RoundRemoveInfo> item = step.castEditRound();
            RoundPool.getInstance().addRemoveRound(item.instanceCopy());
        }
        updateRemoveEnabled();
    }

    private void restoreStep(RoundStep step) {
        // Used while the panel is hidden. The round is restored as a copy, and the step's image,
        // if any, is run through startIdentify.
        if (step == null) return;
        if (step.round != null) {
            EditRound<RoundRemoveInfo> item = step.castEditRound();
            RoundPool.getInstance().addRemoveRound(item.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    private void redoRemoveStep(FuncStep<RoundRemoveInfo> step) {
        // A missing step or round means the state before any removal. The round is deleted, the
        // overlays are emptied and the effect bitmap is cleared.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteRemoveRound(getEditId());
            clearCurrentRound();
            loadMaskLists();
            imageEditor.redrawNow();
            imageEditor.postToGl(this::clearEffectBitmap);
            return;
        }
        EditRound<RoundRemoveInfo> item = getCurrentRound(true);
        RoundRemoveInfo info = step.round.editInfo;
        // A copy is stored so later strokes do not change the info held by the step.
        item.editInfo = info.instanceCopy();
        loadMaskLists();
        String path = info.getEffectImagePath();
        imageEditor.redrawNow();
        // The path is read on this thread, and the bitmap is loaded and set on the GL thread.
        imageEditor.postToGl(() -> loadEffectBitmap(path));
    }

    private void undoRemoveStep(RoundStep oldStep, RoundStep newStep) {
        // Used while the panel is hidden. The new step's image is recognised, or the pre pass
        // texture is cleared when the new step has none.
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        // A null old step removes every removal round. Otherwise only that step's round is
        // removed.
        if (oldStep == null) {
            RoundPool.getInstance().clearRemoveRound();
        } else if (oldStep.round != null) {
            RoundPool.getInstance().deleteRemoveRound(oldStep.round.id);
        }
    }

    @Override
    public void onAfterSave() {
        // Reports the save event once when any round has an effect image.
        if (!isViewInflated()) return;
        List<EditRound<RoundRemoveInfo>> list = RoundPool.getInstance().getRemoveRoundList();
        for (EditRound<RoundRemoveInfo> round : list) {
            if (round == null) continue;
            if (round.editInfo == null || round.editInfo.getEffectImagePath() == null) continue;
            EventReporter.reportRemoveSaved();
            return;
        }
    }

    @Override
    public boolean isDetached() {
        // Stays true while an apply is running, even if the base class reports otherwise.
        return applying || super.isDetached();
    }

    // ==================== Definitions ====================
    private final AdjustBubbleSeekBar.ProgressListener radiusSeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, the radius updates with the circle shown on the active overlay.
            applyRadiusValue(progress, true);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // On release the value is stored again and the circle is hidden.
            applyRadiusValue(seekBar.getProgress(), false);
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Cached results live in a folder under the app cache, which clearCacheDir deletes when the
     * panel is left.
     */
    private static final String removeCachePath = App.appContext.getCacheDir() + File.separator + "remove_cache";

    private String newCachePath() {
        // The folder is created before each use, and files are named by the current time in
        // milliseconds.
        FileUtils.makeDirs(removeCachePath);
        return removeCachePath + File.separator + System.currentTimeMillis() + ".jpg";
    }
}
