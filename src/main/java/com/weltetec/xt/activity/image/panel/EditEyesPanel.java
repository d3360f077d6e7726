/*
 * Implements the eye-retouching panel of the image editor, which has two modes. In auto mode,
 * sliders for brighten, details, whiten and color act on the selected face. In manual mode, the
 * user paints and erases a mask for each feature on a MaskControlView overlay. Edits live in
 * EditRound<RoundEyesInfo> objects in RoundPool: auto values are stored as AutoInfo per target
 * face, and manual strokes and intensities as RoundManualInfo keyed by a manual-session id. Two
 * undo stacks exist, stepStacker for face and auto steps and manualSteps for the open manual
 * session, and the visible manual panel decides which is used. Texture work is posted to the GL
 * thread, and the menus and adapters exist only after leaving() has run.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.core.util.Consumer;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.module.ImageExporter;
import app.ui.adapter.AttachableMenuAdapter;
import com.weltetec.xt.adapter.BaseSelectAdapter;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.data.PanelType;
import app.billing.EventReporter;
import com.weltetec.xt.helper.MaskTextureHelper;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundEyesInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.render.image.core.AcneRenderer;
import com.weltetec.xt.render.image.core.ColorPickTool;
import com.weltetec.xt.render.image.core.DrawHelper;
import com.weltetec.xt.tutorial.TutorialType;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.PersonSelectView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.MaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class EditEyesPanel extends BaseEditPanel<RoundEyesInfo> {
    /**
     * Picks in the auto menu row. The entry with id 2205 switches to manual mode instead of
     * becoming the selected auto feature.
     */
    private final BaseSelectAdapter.MenuSelectListener<MenuBean> autoMenuListener;
    /**
     * Picks in the manual menu row. The entry with id 2204 goes back to auto mode; the other
     * entries are AttachableMenu items whose state selects brush or eraser.
     */
    private final BaseSelectAdapter.MenuSelectListener<MenuBean> manualMenuListener;
    /**
     * Drives the auto intensity of the selected auto feature and pushes one face step when the
     * drag ends.
     */
    private final AdjustSeekBar.AdjustSeekBarListener autoSeekListener;
    /**
     * Drives the manual intensity of the selected manual feature and pushes one manual step when
     * the drag ends.
     */
    private final AdjustSeekBar.AdjustSeekBarListener manualSeekListener;
    /**
     * Drives the brush or eraser strength and the mask view's brush radius, and shows the radius
     * preview while the drag lasts.
     */
    private final AdjustSeekBar.AdjustSeekBarListener paintSeekListener;
    /**
     * Receives stroke events from the mask view and turns them into saved MaskDrawInfo entries,
     * mask redraws and manual undo steps.
     */
    private final BaseMaskControlView.DrawControlListener maskControlListener;
    /**
     * Draws the mask view's paths into the acne renderer's canvas so that the visible rectangle
     * fills the whole canvas.
     */
    private final AcneRenderer.DrawCallback maskDrawCallback;
    @BindView(R.id.auto_adjust_sb)
    AdjustSeekBar autoAdjustSb;
    @BindView(R.id.auto_menus_rv)
    SmartRecyclerView autoMenusRv;
    @BindView(R.id.manual_adjust_sb)
    AdjustSeekBar manualAdjustSb;
    @BindView(R.id.manual_menus_rv)
    SmartRecyclerView manualMenusRv;
    @BindView(R.id.manual_panel)
    ConstraintLayout manualPanel;
    @BindView(R.id.multi_face_iv)
    ImageView multiFaceIv;
    @BindView(R.id.paint_adjust_sb)
    AdjustSeekBar paintAdjustSb;
    /**
     * Created lazily by initMaskView on the first entry into manual mode. Every helper that
     * touches it returns early while it is still null.
     */
    private MaskControlView maskView;
    private MenuAdapter6 autoMenuAdapter;
    private List<MenuBean> autoMenus;
    private AttachableMenuAdapter manualMenuAdapter;
    private List<MenuBean> manualMenus;
    /**
     * The auto feature whose value the auto slider shows and edits. While it is null, the auto
     * slider is hidden and intensity changes are ignored.
     */
    private MenuBean autoMenu;
    /**
     * The manual feature being painted. Its id selects the mask list, the intensity field and the
     * renderer mask setter.
     */
    private MenuBean manualMenu;
    /**
     * Set by refreshMenuAdapters when a pro feature has a nonzero value and the user is not VIP.
     * hasUsedPro returns it.
     */
    private boolean showPro;
    /**
     * Undo history for the open manual session only. exitEditMode clears it, so it never carries
     * steps from one session into the next.
     */
    private final StepStacker<FuncStep<RoundEyesInfo.RoundManualInfo>> manualSteps = new StepStacker<>();
    /**
     * Exported manual result images, keyed by the manual round id that was current when the export
     * began. The map is cleared when the panel hides.
     */
    private final HashMap<Integer, RoundStep.RoundImage> roundImages = new HashMap<>();
    /**
     * Hands out a new id each time manual mode is entered, so strokes from one session never mix
     * with an earlier session's RoundManualInfo.
     */
    private final AtomicInteger roundIdCounter = new AtomicInteger();
    /**
     * -1 outside manual mode. It keys the RoundManualInfo of the session in progress and is sent
     * to the eyes renderer by sendManualIdToEngine.
     */
    private int currentRoundId = -1; // 当前回合的id
    /**
     * True until manual mode is entered for the first time. On that first entry the menu selection
     * is posted so the manual panel can be laid out first.
     */
    private boolean firstShow = true;
    /**
     * Captured in onPanelHide and reset in onPanelShow. onBack and onDone use it to report whether
     * the panel was left from manual or auto mode.
     */
    private boolean manualMode;

    public EditEyesPanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
        // Returning false for the mode-switch entry and true for the feature entries tells the
        // adapter which picks count as a selection.
        autoMenuListener = (position, menu, fromUser) -> {
            if (menu.id == 2205) {
                enterManualMode();
                EventReporter.report("eyes_manual_enter", "2.6.0");
                return false;
            }
            autoMenu = menu;
            refreshAutoBar();
            EventReporter.report("eyes_auto_" + menu.innerName, "2.6.0");
            return true;
        };
        manualMenuListener = (position, menu, fromUser) -> {
            if (menu.id == 2204) {
                onAutoEnter();
                EventReporter.report("eyes_auto_enter", "2.6.0");
                return false;
            }
            manualMenu = menu;
            refreshManualBars();
            loadMaskInfo(manualMenu.id);
            // State 1 is the eraser: pencil mode off and the eraser icon on the paint bar. Any
            // other state is the brush.
            if (((AttachableMenu) manualMenu).state == 1) {
                setPencilMode(false);
                setEraserIcon(true);
                EventReporter.report(String.format("eyes_manual_%s_erase", menu.innerName), "2.6.0");
            } else {
                setPencilMode(true);
                setEraserIcon(false);
                EventReporter.report(String.format("eyes_manual_%s_brush", menu.innerName), "2.6.0");
            }
            // Shows the stored paths of the newly picked feature for 500 ms so the user can see
            // where that mask was already painted.
            flashShowPath();
            EventReporter.report("eyes_manual_" + menu.innerName, "2.6.0");
            return true;
        };
        autoSeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
            @Override
            public void onStartTrackingTouch(AdjustSeekBar seekBar) {
                activity.setAdjusting(true);
                // Menu clicks are blocked during the drag so autoMenu cannot change in the middle
                // of a stroke.
                autoMenuAdapter.setClickEnabled(false);

                // Creates the AutoInfo for the selected face up front, because onProgressChanged
                // calls findAutoInfo(false), which would find nothing on a face's first edit.
                findAutoInfo(true);
            }

            @Override
            public void onStopTrackingTouch(AdjustSeekBar seekBar) {
                autoMenuAdapter.setClickEnabled(true);
                // Applies the final value once more in case the last onProgressChanged was
                // skipped, then pushes a single undo step for the whole drag.
                setAutoIntensity(seekBar.getProgress() / (float) seekBar.getMax());
                activity.setAdjusting(false);
                pushFaceStep();
                refreshPanel();
            }

            @Override
            public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
                // Progress becomes a 0..1 fraction; for example, 37 on a bar with max 100 gives
                // 0.37.
                setAutoIntensity(progress / (float) seekBar.getMax());
            }
        };
        manualSeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
            @Override
            public void onStartTrackingTouch(AdjustSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(AdjustSeekBar seekBar) {
                // The manual intensity is written into the session's ManualInfo, and a manual step
                // is pushed only at release, so one drag is one undo entry.
                setManualIntensity(seekBar.getProgress() / (float) seekBar.getMax());
                refreshPanel();
                pushManualStep();
            }

            @Override
            public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
                setManualIntensity(progress / (float) seekBar.getMax());
            }
        };
        paintSeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
            @Override
            public void onStartTrackingTouch(AdjustSeekBar seekBar) {
                // Increments drawRadiusSeq through setDrawRadius, which cancels any pending
                // flashDrawRadius hide, and keeps the radius preview on for the whole drag.
                setDrawRadius(true);
            }

            @Override
            public void onStopTrackingTouch(AdjustSeekBar seekBar) {
                float intensity = seekBar.getProgress() / (float) seekBar.getMax();
                // The value is stored in the brush or the eraser map, depending on the selected
                // menu's state, so each tool keeps its own strength per feature.
                setPaintIntensity(intensity);
                setDrawRadius(false);
                refreshPanel();
                pushManualStep();
            }

            @Override
            public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
                float intensity = progress / (float) seekBar.getMax();
                setPaintIntensity(intensity);
                // The same fraction also sets the on-screen brush radius, so the strength and the
                // size move together.
                setMaskRadius(intensity);
            }
        };
        maskControlListener = new BaseMaskControlView.DrawControlListener() {
            // True between onStart and the first saved point of a stroke, so that the first save
            // adds a new MaskDrawInfo and later saves update it.
            private boolean isNewStroke = true;
            private long lastDrawTime;

            @Override
            public void onStart() {
                isNewStroke = true;
            }

            @Override
            public void onDrawing() {
                long drawTime = System.currentTimeMillis();
                // Saves during a stroke run at most about once every 41 ms; a move closer than
                // that to the previous save is dropped.
                if (drawTime - lastDrawTime < 41L) {
                    return;
                }
                lastDrawTime = drawTime;
                saveMaskDraw(isNewStroke);
                isNewStroke = false;
            }

            @Override
            public void onMaskChanged(boolean immediate, float[] matrix) {
                applyMaskPaint(immediate, matrix);
            }

            @Override
            public void onReset() {
                editor.getAcneRenderer().clearMask();
            }

            @Override
            public void onFinish() {
                // Saves the final points whatever the throttle did, then pushes one manual step
                // for the finished stroke.
                saveMaskDraw(isNewStroke);
                isNewStroke = false;
                refreshPanel();
                pushManualStep();
            }
        };
        maskDrawCallback = new AcneRenderer.DrawCallback() {
            @Override
            public void onDraw(Canvas canvas, float[] matrix, RectF rect) {
                // The first two entries of the matrix are passed on to drawMaskPaths as its x and
                // y scale arguments.
                float scaleX = matrix[0];
                float scaleY = matrix[1];

                // Clears the canvas to transparent first so that earlier mask frames do not build
                // up.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int save = canvas.save();
                // The scale maps the visible rectangle onto the whole canvas; for example, a 1000
                // px wide canvas and a 500 px wide rect give sx = 2, and the translate then moves
                // rect.left to x = 0.
                float sx = canvas.getWidth() / rect.width();
                float sy = canvas.getHeight() / rect.height();
                canvas.scale(sx, sy);
                canvas.translate(-rect.left, -rect.top);
                maskView.drawMaskPaths(canvas, scaleX, scaleY);
                canvas.restoreToCount(save);
            }

            @Override
            public void onRectUpdate(RectF rect) {
                DrawHelper.onRectReady(this, rect);
            }
        };
    }

    /**
     * Queues a mask redraw on the eyes renderer. Immediate updates are dropped when they come
     * closer together than 1000 / 24 = 41 ms (integer division); non-immediate updates always go
     * through.
     */
    private void applyMaskPaint(boolean immediate, float[] matrix) {
        if (ClickThrottle.isTooFrequent(1000 / 24) && immediate) {
            return;
        }
        editor.getEyesRenderer().queueTask(() -> {
            if (manualMenu != null) {
                // Runs inline, with doReport false, because this lambda already executes inside
                // the task queued on the eyes renderer.
                applyPaintToFace(manualMenu.id, false);
            }
            editor.getAcneRenderer().setImmediate(immediate);
            editor.getAcneRenderer().drawMask(matrix, activity.displayView.getCurrentMatrix(), maskDrawCallback);
        });
    }

    /**
     * Points the mask view at the stroke list that the session's ManualInfo stores for a feature
     * id. When the feature has no list yet, an empty one is put into maskInfoMap so later lookups
     * find it.
     */
    private void loadMaskInfo(int id) {
        if (maskView == null) {
            return;
        }
        RoundEyesInfo.ManualInfo manualInfo = findManualInfo(false);
        if (manualInfo == null) {
            return;
        }
        List<MaskDrawInfo> drawInfoList = manualInfo.maskInfoMap.get(id);
        if (drawInfoList == null) {
            drawInfoList = new ArrayList<>();
            manualInfo.maskInfoMap.put(id, drawInfoList);
        }
        maskView.setMaskInfoBeanList(drawInfoList);
    }

    /**
     * Writes the mask view's current points and paint into the session's RoundManualInfo for the
     * selected feature, creating that info on the session's first stroke.
     */
    private void saveMaskDraw(boolean isNewStroke) {
        if (manualMenu == null) {
            return;
        }
        RoundEyesInfo.RoundManualInfo roundManualInfo = findRoundManualInfo(true);
        if (roundManualInfo == null) {
            return;
        }
        if (isNewStroke) {
            MaskDrawInfo drawInfo = new MaskDrawInfo(maskView.getCurrentPointFList(), maskView.getPaint());
            roundManualInfo.addMaskDrawInfo(manualMenu.id, drawInfo);
        } else {
            roundManualInfo.updateLastMaskDrawInfo(manualMenu.id, maskView.getCurrentPointFList(), maskView.getPaint());
        }
    }

    private void setPencilMode(boolean pencil) {
        if (maskView != null) {
            maskView.setPencil(pencil);
        }
    }

    /**
     * Builds the mask overlay once. It first copies the base renderer's display rectangle into the
     * transform helper, so the overlay maps touches onto the displayed image, and then adds a
     * full-size view to the edit root.
     */
    private void initMaskView() {
        if (maskView == null) {
            int[] dstRect = editor.getBaseRenderer().getDisplayRect();
            activity.getTransformHelper().setDisplayRect(dstRect[0], dstRect[1], dstRect[2], dstRect[3]);
            maskView = new MaskControlView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            maskView.setTransformHelper(activity.getTransformHelper());
            getEditRoot().addView(maskView, layoutParams);
            maskView.setOnDrawControlListener(maskControlListener);
        }
    }

    /**
     * Turns the mask view's bitmap into a texture of the feature's paint type and hands it to the
     * matching eyes-renderer setter. Ids other than 2200 to 2203 create the texture but set no
     * mask.
     */
    private void applyPaintToFace(int menuId, boolean doReport) {
        Runnable r = () -> {
            if (isDestroyed() || maskView == null) {
                return;
            }
            Bitmap maskBitmap = maskView.getCanvasBitmap();
            int paintTexture = MaskTextureHelper.createTexture(maskBitmap, toPaintType(menuId));
            switch (menuId) {
                case 2200:
                    editor.getEyesRenderer().setBrightenMask(paintTexture);
                    break;
                case 2201:
                    editor.getEyesRenderer().setDetailsMask(paintTexture);
                    break;
                case 2202:
                    editor.getEyesRenderer().setWhitenMask(paintTexture);
                    break;
                case 2203:
                    editor.getEyesRenderer().setColorMask(paintTexture);
                    break;
            }
            if (doReport) {
                editor.requestDraw();
            }
        };
        // With doReport the work is posted to the GL thread, followed by a redraw request;
        // otherwise it runs on the calling thread, which must already be the GL thread.
        if (doReport) {
            editor.runOnGLThread(r);
        } else {
            r.run();
        }
    }

    private void resetMaskCanvas() {
        if (editor == null) {
            return;
        }
        editor.runOnGLThread(() -> MaskTextureHelper.init(activity.getTransformHelper()));
    }

    private void refreshPanel() {
        refreshMenuAdapters(false);
    }

    private void initMenus() {
        autoMenus = new ArrayList<>(8);
        autoMenus.add(new MenuBean(2200, getString(R.string.menu_prettify_eyes_brighten), R.drawable.xt_selector_eyes_brighten, "brighten"));
        autoMenus.add(new MenuBean(2201, getString(R.string.menu_prettify_eyes_details), R.drawable.selector_eyes_details, "details"));
        autoMenus.add(new MenuBean(2202, getString(R.string.menu_prettify_eyes_whiten), R.drawable.selector_eyes_whiten, true, "whiten"));
        autoMenus.add(new MenuBean(2203, getString(R.string.menu_prettify_eyes_color), R.drawable.selector_eyes_color, true, "color"));
        autoMenus.add(new DivideMenuBean());
        autoMenus.add(new MenuBean(2205, getString(R.string.menu_prettify_eyes_manual), R.drawable.photoedit_icon_eyes_manual, "manual"));
        autoMenuAdapter = new MenuAdapter6();
        autoMenuAdapter.setData(autoMenus);
        // Fits five items across the screen; for example, 1080 px minus 6 px (2 dp at 3x density)
        // gives 1074 / 5 = 214.8, truncated to 214 px.
        int padding = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(2)) / 5f);
        autoMenuAdapter.setItemWidth(padding);
        autoMenuAdapter.setItemMargin(0);
        autoMenuAdapter.setSelectListener(autoMenuListener);
        autoMenuAdapter.setProEnabled(true);
        autoMenusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        autoMenusRv.setHasFixedSize(true);
        autoMenusRv.setSpeed(0.5f);
        ((SimpleItemAnimator) autoMenusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        autoMenusRv.setAdapter(autoMenuAdapter);

        // The four feature entries use the same ids as the auto row, so mask lists, intensities
        // and pro checks line up between the two modes.
        manualMenus = new ArrayList<>(7);
        manualMenus.add(new AttachableMenu(2200, getString(R.string.menu_prettify_eyes_brighten), R.drawable.xt_selector_eyes_brighten, getString(R.string.menu_prettify_eyes_eraser), R.drawable.selector_eraser_menu, "brighten"));
        manualMenus.add(new AttachableMenu(2201, getString(R.string.menu_prettify_eyes_details), R.drawable.selector_eyes_details, getString(R.string.menu_prettify_eyes_eraser), R.drawable.selector_eraser_menu, "details"));
        manualMenus.add(new AttachableMenu(2202, getString(R.string.menu_prettify_eyes_whiten), R.drawable.selector_eyes_whiten, getString(R.string.menu_prettify_eyes_eraser), R.drawable.selector_eraser_menu, true, "whiten"));
        manualMenus.add(new AttachableMenu(2203, getString(R.string.menu_prettify_eyes_color), R.drawable.selector_eyes_color, getString(R.string.menu_prettify_eyes_eraser), R.drawable.selector_eraser_menu, true, "color"));
        manualMenus.add(new DivideMenuBean());
        manualMenus.add(new MenuBean(2204, getString(R.string.menu_prettify_eyes_auto), R.drawable.secondlevel_icon_auto, "auto"));
        manualMenuAdapter = new AttachableMenuAdapter();
        manualMenuAdapter.setData(manualMenus);
        manualMenuAdapter.setItemMargin(12);
        manualMenuAdapter.setSelectListener(manualMenuListener);
        manualMenuAdapter.setProEnabled(true);
        manualMenusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        manualMenusRv.setHasFixedSize(true);
        manualMenusRv.setSpeed(0.5f);
        ((SimpleItemAnimator) manualMenusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        manualMenusRv.setAdapter(manualMenuAdapter);
    }

    /**
     * The pro check in hasProAdjustment also sets usedPro on each menu item, so it must run before
     * the adapters are notified to redraw.
     */
    private void refreshMenuAdapters(boolean reset) {
        // 有需要编辑的解锁pro
        showPro = hasProAdjustment() && !VipManager.getInstance().isVip();
        activity.updateProState(15, showPro);
        if (autoMenuAdapter != null && isEditingFace()) {
            autoMenuAdapter.notifyDataSetChanged();
        }
        if (manualMenuAdapter != null && isEditingFace()) {
            manualMenuAdapter.notifyDataSetChanged();
        }
    }

    private boolean isManualPanelShown() {
        return manualPanel != null && manualPanel.isShown();
    }

    /**
     * The multi-face button is visible only while editing faces outside manual mode, and only when
     * the first value in the face data is greater than 1.
     */
    private void updateMultiFaceIcon() {
        boolean shown = isEditingFace() && !isManualPanelShown();
        float[] rects = PanelType.faceRects.get(getFaceIndex());
        boolean multiFace = rects != null && rects[0] > 1;
        multiFaceIv.setVisibility(shown & multiFace ? View.VISIBLE : View.INVISIBLE);
    }

    private void setEraserIcon(boolean isEraser) {
        paintAdjustSb.setIconRes(isEraser ? R.drawable.photoedit_icon_bar_eraser : R.drawable.photoedit_icon_bar_pencil);
    }

    /**
     * Maps the paint strength onto a brush radius between 10 dp and 50 dp, converted to pixels.
     */
    private void setMaskRadius(float intensity) {
        if (maskView != null) {
            final float minRadius = ScreenUtils.dpToPx(10);
            final float maxRadius = ScreenUtils.dpToPx(50);
            float radius = GeometryUtil.lerp(intensity, minRadius, maxRadius);
            maskView.setRadius(radius);
        }
    }

    /**
     * Shows the undo and redo state of the stack the user is acting on: manualSteps while the
     * manual panel is visible, stepStacker otherwise.
     */
    private void updateUndoRedo() {
        if (isManualPanelShown()) {
            activity.setUndoRedoState(manualSteps.hasPrev(), manualSteps.hasNext());
        } else {
            activity.setUndoRedoState(stepStacker.hasPrev(), stepStacker.hasNext());
        }
    }

    private void initMultiFaceButton() {
        // Each click toggles the selection. Turning it on also hides the tip, shows the face
        // picker and shows the multi-face tutorial.
        multiFaceIv.setOnClickListener(v -> {
            multiFaceClicks++;

            if (!multiFaceIv.isSelected()) {
                multiFaceIv.setSelected(true);
                activity.hideTip();
                updateFaceSelect(true);
                logMultiFaceEnter();
                EventReporter.report("eyes_multiple_on", "2.6.0");
            } else {
                multiFaceIv.setSelected(false);
                EventReporter.report("eyes_multiple_off", "2.6.0");
            }
        });
    }

    /**
     * Goes back to auto mode. If manual strokes exist, the manual result is exported first, and
     * the face step is pushed in the callback so the auto history records that result.
     */
    private void onAutoEnter() {
        clearMaskCache();
        if (hasManualAdjustment()) {
            saveMaskImage(isSuccess -> { // 可能保存失败，但不阻止回去
                pushFaceStep();
                exitEditMode();
            });
        } else {
            exitEditMode();
        }
    }

    private void clearMaskCache() {
        if (editor != null) {
            editor.getEyesRenderer().stopManual();
        }
    }

    /**
     * Starts a manual session. The new round id is taken first because sendManualIdToEngine and
     * pushManualStep both read currentRoundId. initMaskView comes before resetMask and
     * flashDrawRadius, which do nothing while maskView is null.
     */
    private void enterManualMode() {
        currentRoundId = roundIdCounter.getAndIncrement();
        showTipType(TutorialType.MANUAL_EYES);
        initMaskView();
        resetMask();
        setManualPanelVisible(true);
        updateMultiFaceIcon();
        resetMaskCanvas();
        sendManualIdToEngine();
        resetEditor();
        // Pushes the session's starting state so that undoing the first stroke has a step to
        // return to.
        pushManualStep();
        updateUndoRedo();
        flashDrawRadius();
        if (firstShow) {
            firstShow = false;
            manualPanel.post(this::selectFirstManualMenu);
        } else {
            selectFirstManualMenu();
        }
    }

    private void setManualPanelVisible(boolean visible) {
        manualPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (maskView != null) {
            maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Treats a first face-data value of 0 as a failed detection. Selecting position 5 of the auto
     * row picks the id 2205 entry, whose listener enters manual mode.
     */
    private void checkIdentifyFailed() {
        float[] rects = PanelType.faceRects.get(getFaceIndex());
        boolean detectFailed = rects != null && rects[0] == 0;
        if (detectFailed) {
            selectAutoIdentify();
            EventReporter.report("eyes_identify_fail", "2.6.0");
            EventReporter.report("eyes_identify_fail_manual", "2.6.0");
        }
    }

    private void clearMaskBitmap() {
        if (editor != null) {
            editor.getEyesRenderer().setResultTexture(-1);
        }
    }

    private int showPathSeq;

    /**
     * Shows the mask paths and hides them 500 ms later. The sequence number makes an older timer
     * do nothing once a newer flash has started.
     */
    private void flashShowPath() {
        if (maskView == null) {
            return;
        }
        int seq = ++showPathSeq;
        maskView.setShowPath(true);
        ThreadUtils.runOnUiDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (seq != showPathSeq) {
                return;
            }
            maskView.setShowPath(false);
        }, 500);
    }

    private void logMultiFaceEnter() {
        showTipType(TutorialType.FACES);
    }

    /**
     * Pushes a copy of the current face's pooled round, or a null round when none exists, together
     * with the selected face. Undo then restores both the values and the face choice.
     */
    private void pushFaceStep() {
        EditRound<RoundEyesInfo> eyesRound = RoundPool.getInstance().findEyesRound(currentFaceId());
        EditRound<RoundEyesInfo> round = eyesRound != null ? eyesRound.instanceCopy() : null;
        FuncStep<RoundEyesInfo> eyesStep = new FuncStep<>(getEditType(), round, EditStatus.selectedFace);
        stepStacker.push(eyesStep);
        updateUndoRedo();
    }

    /**
     * Pushes a copy of the session's RoundManualInfo, tagged with the selected manual menu id (-1
     * when none is selected), so undo and redo can switch the menu back.
     */
    private void pushManualStep() {
        EditRound<RoundEyesInfo> currentRound = findCurrentRound(true);
        if (currentRound == null) {
            return;
        }
        RoundEyesInfo.RoundManualInfo roundManualInfo = findRoundManualInfo(true);
        if (roundManualInfo == null) {
            return;
        }
        EditRound<RoundEyesInfo.RoundManualInfo> round = new EditRound<>(roundManualInfo.roundId);
        round.editInfo = roundManualInfo.instanceCopy();
        round.editInfo.adjustFuncId = manualMenu != null ? manualMenu.id : -1;
        FuncStep<RoundEyesInfo.RoundManualInfo> roundStep = new FuncStep<>(getEditType(), round, EditStatus.selectedFace);
        manualSteps.push(roundStep);
        updateUndoRedo();
    }

    /**
     * Incrementing the sequence here invalidates any pending flashDrawRadius timer, so its hide
     * does not cut off a radius preview the user has just started.
     */
    private void setDrawRadius(boolean draw) {
        drawRadiusSeq++;
        if (maskView != null) {
            maskView.setDrawRadius(draw);
        }
    }

    private int drawRadiusSeq;

    private void flashDrawRadius() {
        if (maskView == null) {
            return;
        }
        int seq = ++drawRadiusSeq;
        maskView.setDrawRadius(true);
        ThreadUtils.runOnUiDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (seq != drawRadiusSeq) {
                return;
            }
            maskView.setDrawRadius(false);
        }, 500);
    }

    /**
     * True when any manual feature has both a positive intensity and an adjusted mask. The divider
     * and the auto entry give intensity 0 through getManualIntensity's default, so they never
     * count.
     */
    private boolean hasManualAdjustment() {
        RoundEyesInfo.ManualInfo manualInfo = findManualInfo(false);
        if (manualInfo == null) {
            return false;
        }
        for (MenuBean menu : this.manualMenus) {
            float intensity = getManualIntensity(menu.id, manualInfo);
            boolean adjusted = intensity > 0 && manualInfo.maskAdjusted(menu.id);
            if (adjusted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the manual info of a step to the current round. A null step, as when undoing past
     * the session's first step, clears the session's manual info from the round.
     */
    private void restoreManualStep(@Nullable FuncStep<RoundEyesInfo.RoundManualInfo> step) {
        EditRound<RoundEyesInfo> eyesRound = findCurrentRound(false);
        if (eyesRound == null) {
            return;
        }
        if (step != null && step.round != null) {
            RoundEyesInfo.RoundManualInfo newManual = step.round.editInfo;
            eyesRound.editInfo.updateRoundManualInfo(newManual);
        } else {
            eyesRound.editInfo.clearRoundManualInfo(currentRoundId);
        }
    }

    private void sendEyesRoundToEngine() {
        editor.getEyesRenderer().setRoundId(currentFaceId());
    }

    /**
     * Copies the step's auto and manual lists into the pooled round with the same id. The caller
     * ensures that round exists.
     */
    private void mergeRound(EditRound<RoundEyesInfo> other) {
        EditRound<RoundEyesInfo> round = RoundPool.getInstance().findEyesRound(other.id);
        round.editInfo.updateAutoInfos(other.editInfo.autoInfos);
        round.editInfo.updateRoundManualInfos(other.editInfo.roundManualInfos);
    }

    /**
     * Adds a copy, not the step's own round, to the pool, so later edits do not change the step
     * stored in history.
     */
    private void addEyesRound2(EditRound<RoundEyesInfo> other) {
        EditRound<RoundEyesInfo> eyesRound = other.instanceCopy();
        RoundPool.getInstance().addEyesRound(eyesRound);
        if (isEditingFace()) {
            editRound = eyesRound;
        }
    }

    private void resetMask() {
        if (maskView != null) {
            maskView.resetState();
        }
    }

    /**
     * Restores the face choice first, then the round: the step's round is added when the current
     * face has none, merged when the ids match, and deleted when the step has no round. The last
     * manual result image is reloaded afterwards.
     */
    private void restoreSelectedFaceStep(@Nullable FuncStep<RoundEyesInfo> step) {
        restoreSelectedFace(step);
        if (step != null && step.round != null) {
            EditRound<RoundEyesInfo> currentRound = findCurrentRound(false);
            if (currentRound == null) {
                addEyesRound2(step.round);
            } else if (currentRound.id == step.round.id) {
                mergeRound(step.round);
            }
        } else {
            RoundPool.getInstance().deleteEyesRound(currentFaceId());
            clearEditRound();
        }
        restoreLastRoundImage();
        requestRender();
    }

    /**
     * Redo outside face editing: re-adds a copy of the step's round and reloads its saved result
     * image, when the step carries one.
     */
    private void restoreRoundStep(RoundStep<RoundEyesInfo> next) {
        if (next == null) {
            return;
        }
        if (next.round != null) {
            EditRound<RoundEyesInfo> round = next.round.instanceCopy();
            RoundPool.getInstance().addEyesRound(round);
        }
        if (next.roundImage != null) {
            RoundStep.RoundImage roundImage = next.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Flags a pro auto menu as used when any face's auto info has a positive value for that
     * feature. A pro manual menu is flagged only when its mask was also adjusted. Each menu's
     * usedPro is overwritten on every call.
     */
    private boolean hasProAdjustment() {
        if (this.autoMenus == null) {
            return false;
        }
        List<EditRound<RoundEyesInfo>> rounds = RoundPool.getInstance().getEyesRoundList();
        List<RoundEyesInfo.AutoInfo> autoInfos = new ArrayList<>();
        for (EditRound<RoundEyesInfo> round : rounds) {
            autoInfos.addAll(round.editInfo.autoInfos);
        }
        List<RoundEyesInfo.RoundManualInfo> manualInfos = new ArrayList<>();
        for (EditRound<RoundEyesInfo> round : rounds) {
            manualInfos.addAll(round.editInfo.roundManualInfos);
        }
        boolean proAdjusted = false;
        for (MenuBean menu : autoMenus) {
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }

            menu.usedPro = false;
            for (RoundEyesInfo.AutoInfo info : autoInfos) {
                // Only whiten (2202) and color (2203) are checked; any other pro menu stays
                // unflagged.
                if (menu.id == 2202) {
                    menu.usedPro = info.whitenIntensity > 0;
                } else if (menu.id == 2203) {
                    menu.usedPro = info.colorIntensity > 0;
                }
                if (menu.usedPro) {
                    break;
                }
            }

            proAdjusted = proAdjusted || menu.usedPro;
        }
        for (MenuBean menu : manualMenus) {
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }

            menu.usedPro = false;
            for (RoundEyesInfo.RoundManualInfo manualInfo : manualInfos) {
                if (menu.id == 2202) {
                    if (manualInfo.manualInfo.maskAdjusted(menu.id)) {
                        menu.usedPro = manualInfo.manualInfo.whitenIntensity > 0;
                    }
                } else if (menu.id == 2203) {
                    if (manualInfo.manualInfo.maskAdjusted(menu.id)) {
                        menu.usedPro = manualInfo.manualInfo.colorIntensity > 0;
                    }
                }
                if (menu.usedPro) {
                    break;
                }
            }

            proAdjusted = proAdjusted || menu.usedPro;
        }

        return proAdjusted;
    }
    private void setAutoIntensity(float intensity) {
        if (autoMenu == null) {
            return;
        }
        RoundEyesInfo.AutoInfo autoInfo = findAutoInfo(false);
        if (autoInfo == null) {
            return;
        }
        applyAutoIntensity(autoInfo, intensity);
        requestRender();
    }

    private void clearMaskDrawing() {
        if (maskView != null) {
            maskView.clearState();
        }
    }

    /**
     * Creates the session's ManualInfo if needed, so the first slider move in a new session has
     * somewhere to store its value.
     */
    private void setManualIntensity(float intensity) {
        if (manualMenu == null) {
            return;
        }
        RoundEyesInfo.ManualInfo info = findManualInfo(true);
        if (info == null) {
            return;
        }
        applyManualIntensity(manualMenu.id, info, intensity);
        requestRender();
    }

    /**
     * Releases the manual renderer state and the mask texture on the GL thread, where the textures
     * were created.
     */
    private void clearMaskAsync() {
        if (editor == null) {
            return;
        }
        editor.runOnGLThread(() -> {
            editor.getEyesRenderer().releaseManual();
            MaskTextureHelper.releaseTexture();
        });
    }

    private void setPaintIntensity(float intensity) {
        if (manualMenu == null) {
            return;
        }
        RoundEyesInfo.ManualInfo info = findManualInfo(true);
        if (info == null) {
            return;
        }
        // State 0 writes the brush strength; any other state writes the eraser strength for the
        // same feature id.
        if (((AttachableMenu) manualMenu).state == 0) {
            info.paintIntensityMap.put(manualMenu.id, intensity);
        } else {
            info.eraserIntensityMap.put(manualMenu.id, intensity);
        }
    }

    /**
     * Renderer release is posted to the GL thread, while the mask drawing state is cleared at once
     * on the calling thread.
     */
    private void releaseEditor() {
        if (editor != null) {
            editor.runOnGLThread(() -> {
                editor.getEyesRenderer().release();
                editor.getAcneRenderer().releaseRenderer();
            });
        }
        clearMaskAsync();
        clearMaskDrawing();
    }

    private void resetEditor() {
        if (editor != null) {
            editor.getEyesRenderer().startManual();
        }
    }


    // 导出手动效果图片，并记录到当前回合
    private void saveMaskImage(Consumer<Boolean> callback) {
        // The manual layer is hidden during the export and shown again once the bitmap is ready.
        setLoading(true);
        setMaskVisible(false);
        // Captures the id now, because exitEditMode sets currentRoundId to -1 inside the
        // completion callback.
        final int roundId = currentRoundId;
        activity.getImageExporter().export(new ImageExporter.ExportCallback() {
            @Override
            public void onBitmapReady(Bitmap dst, int imageWidth, int imageHeight) {
                // Each export callback returns early once the panel has been released.
                if (isReleased()) {
                    return;
                }
                clearMaskBitmap();
                setMaskVisible(true);
                if (editor != null) {
                    // Hands the exported bitmap to the eyes renderer as the baked manual result,
                    // after the old result texture has been cleared.
                    editor.getEyesRenderer().setManualResult(dst);
                }
            }

            @Override
            public void onFailed() {
                if (isReleased()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    ToastUtils.show(getString(R.string.image_save_image_failed));
                    // A failed export still reports false to the callback, so the caller can
                    // decide whether to go on.
                    setLoading(false);
                    callback.accept(false);
                });
            }

            @Override
            public void onSaved(String path, int width, int height) {
                if (isReleased()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    RoundStep.RoundImage image = new RoundStep.RoundImage(path, width, height);
                    // The image is stored under the session id so restoreLastRoundImage can reload
                    // it after undo or redo.
                    roundImages.put(roundId, image);
                    setLoading(false);
                    callback.accept(true);
                });
            }
        });
    }

    /**
     * Selecting position 0 through the adapter runs manualMenuListener, which loads that feature's
     * mask, bars and brush mode.
     */
    private void selectFirstManualMenu() {
        if (manualMenuAdapter != null) {
            manualMenuAdapter.callSelectPosition(0);
            manualMenusRv.scrollToPosition(0);
        }
    }

    /**
     * Writes the value into the auto field for autoMenu's id. Ids outside 2200 to 2203 change
     * nothing.
     */
    private void applyAutoIntensity(RoundEyesInfo.AutoInfo info, float value) {
        switch (autoMenu.id) {
            case 2200:
                info.brightenIntensity = value;
                break;
            case 2201:
                info.detailsIntensity = value;
                break;
            case 2202:
                info.whitenIntensity = value;
                break;
            case 2203:
                info.colorIntensity = value;
                break;
        }
    }

    private void selectFirstAutoMenu() {
        if (autoMenuAdapter != null) {
            autoMenuAdapter.callSelectPosition(0);
        }
    }

    private void applyManualIntensity(int id, RoundEyesInfo.ManualInfo info, float value) {
        switch (id) {
            case 2200:
                info.brightenIntensity = value;
                break;
            case 2201:
                info.detailsIntensity = value;
                break;
            case 2202:
                info.whitenIntensity = value;
                break;
            case 2203:
                info.colorIntensity = value;
                break;
        }
    }

    private void selectAutoIdentify() {
        if (autoMenuAdapter != null) {
            autoMenuAdapter.callSelectPosition(5);
        }
    }

    /**
     * Maps feature ids to the paint type passed to MaskTextureHelper: details 1, whiten 2, color
     * 3, and 0 for brighten or any other id.
     */
    private int toPaintType(int id) {
        switch (id) {
            case 2201:
                return 1;
            case 2202:
                return 2;
            case 2203:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Ends the manual session: hides the panel and overlay, releases the mask, clears the session
     * history and sends round id -1 to the renderer. The identify view is posted so it is created
     * after the layout change.
     */
    private void exitEditMode() {
        setManualPanelVisible(false);
        clearMaskAsync();
        clearMaskDrawing();
        updateMultiFaceIcon();
        updateUndoRedo();
        manualSteps.clear();
        currentRoundId = -1;
        sendManualIdToEngine();
        autoMenusRv.post(this::createIdentifyView);
    }

    /**
     * Undo outside face editing: the next step supplies the image to show and the previous step
     * names the round to remove. With no previous step, every eyes round is cleared.
     */
    private void undoRoundStep(RoundStep<RoundEyesInfo> prev, RoundStep next) {
        // prev -> round
        // next -> image
        if (next != null && next.roundImage != null) {
            loadRoundImage(next.roundImage.path, next.roundImage.width, next.roundImage.height);
        } else {
            editor.getImageRenderer().resetImage();
        }
        if (prev == null) {
            RoundPool.getInstance().clearEyesRound();
        } else {
            if (prev.round != null) {
                RoundPool.getInstance().deleteEyesRound(prev.round.id);
            }
        }
    }

    @Override
    protected int getStubId() {
        return R.id.stub_eyes_panel;
    }

    @Override
    protected void focusSingleFace(float current) {
        // Zooms only when the first face-data value equals 1, and then to the first rectangle
        // built from the face data.
        float[] rects = PanelType.faceRects.get(getFaceIndex());
        boolean detectYes = rects != null && rects[0] == 1;
        if (detectYes) {
            RectF[] rectFS = buildFaceRects(rects);
            if (rectFS != null) {
                float focusX = GeometryUtil.fitScale(rectFS[0], current);
                float focusY = 3f;
                zoomToFace(focusX, focusY);
            }
        }
    }

    @Nullable
    private RectF[] buildFaceRects(float[] rects) {
        if (rects == null) {
            return null;
        }
        int count = rects.length / 568;
        if (count == 0) {
            return null;
        }
        RectF[] newFaceRects = new RectF[count];
        for (int i = 0; i < count; i++) {
            int j = i * 568;
            int li = j + 561;
            int lt = j + 565;
            // Worked case: a box (100, 200, 300, 400) with points 0.25, 0.3, 0.75, 0.9 gives w = h
            // = 200, px = 150, py = 260, ux = 250, uy = 380, and then py = 260 − 12 = 248.
            float w = rects[lt + 2] - rects[lt];
            float h = rects[lt + 3] - rects[lt + 1];
            float px = rects[lt + 0] + rects[li + 0] * w;
            float py = rects[lt + 1] + rects[li + 1] * h;
            float ux = rects[lt + 0] + rects[li + 2] * w;
            float uy = rects[lt + 1] + rects[li + 3] * h;
            py -= (uy - py) * 0.1f;
            py = Math.max(py, 0);
            newFaceRects[i] = new RectF(px, py, ux, uy);
        }
        return newFaceRects;
    }

    @Override
    protected void focusFaceAt(int index, float current) {
        float[] rects = PanelType.faceRects.get(getFaceIndex());
        // Checks the index against the raw data length here, and against the built rectangles
        // again below before any one is used.
        boolean detectYes = rects != null && index < rects.length && index >= 0;
        if (detectYes) {
            RectF[] rectFS = buildFaceRects(rects);
            boolean exist = rectFS != null && index < rectFS.length;
            if (exist) {
                float focusX = GeometryUtil.fitScale(rectFS[index], current);
                float focusY = 3f;
                zoomToFace(focusX, focusY);
            }
        }
    }

    @Override
    protected PersonSelectView showFaceSelect(float[] rects, boolean isLeave) {
        // When no rectangles can be built, returns null without showing the base picker.
        RectF[] rectFS = buildFaceRects(rects);
        if (rectFS == null) {
            return null;
        }
        PersonSelectView faceSelect = super.showFaceSelect(rects, isLeave);
        faceSelect.setRects(rectFS);
        return faceSelect;
    }

    @Override
    protected EditRound<RoundEyesInfo> createRound(int newId) {
        EditRound<RoundEyesInfo> eyesRound = new EditRound<>(newId);
        // Each new round gets a fresh RoundEyesInfo with the same id and is registered in the pool
        // at once.
        eyesRound.editInfo = new RoundEyesInfo(eyesRound.id);
        RoundPool.getInstance().addEyesRound(eyesRound);
        return eyesRound;
    }

    @Override
    protected void deleteRound(int faceRoundId) {
        RoundPool.getInstance().deleteEyesRound(faceRoundId);
    }

    @Override
    protected IdentifyControlView createIdentifyView() {
        // 未识别到人脸时才添加
        float[] rects = PanelType.faceRects.get(getFaceIndex());
        // The identify guide is shown only when face data exists and its first value is 0 or less.
        // It is anchored to the sixth visible child of the auto row.
        boolean enter = rects == null || rects[0] > 0;
        if (enter) {
            return null;
        }
        activity.hideTip();
        IdentifyControlView identifyControlView = super.createIdentifyView();
        attachIdentifyGuide(identifyControlView, autoMenusRv.getChildAt(5));
        return identifyControlView;
    }

    @Override
    protected void onIdentify(PanelType.BODY body, IdentifyControlView identifyControlView) {
        detectFaces(identifyControlView.getIdentifyRect());
    }

    /**
     * Runs face detection through the editor's bitmap request. It does nothing until the editor is
     * initialized, and every UI update after detection checks first that the panel is still alive.
     */
    private void detectFaces(Rect identifyRect) {
        if (editor == null || !editor.isInitialized()) {
            return;
        }
        long start = System.currentTimeMillis();
        showDetectLoading(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
        editor.getBaseRenderer().requestBitmap(new ColorPickTool.BitmapCallback() {
            @Override
            protected void onPicked(int originW, int originH, int orientation) {
                int targetId = activity.getDetectHelper().detect(getFaceIndex(), originW, PanelType.BODY.FACE, identifyRect);
                // Detection failure hides the loading and finishes at once, then returns.
                if (targetId == -1) {
                    Log.e(getClass().getSimpleName(), "detect error, id= " + targetId);
                    ThreadUtils.runOnUiDelayed(() -> {
                        if (isDestroyed()) {
                            return;
                        }
                        hideDetectLoading();
                        onDetectFinish(false);
                    }, 0);
                    return;
                }
                activity.getDetectHelper().onDetectDone(getFaceIndex(), originW);
                long end = System.currentTimeMillis();
                long deltaTimeUntil = end - start;
                // With a user-drawn identify rect, the loading indicator stays up for at least 800
                // ms in total; for example, a detection that took 300 ms waits 500 ms more.
                // Automatic detection (null rect) finishes at once.
                long waitTime = identifyRect != null ? (800 - deltaTimeUntil) : 0;
                if (isDestroyed()) return;
                ThreadUtils.runOnUiDelayed(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    hideDetectLoading();
                    onDetectFinish(false);
                }, waitTime);
            }
        });
    }

    @Override
    protected void onFaceSelected(int faceIndex) {
        // 更新选中人脸
        closeFaceSelect();
        selectFaceRect(faceIndex);
        // A step is pushed only when the pick is valid and differs from the current face, so
        // clicking the same face again adds no history.
        if (faceIndex >= 0 && EditStatus.selectedFace != faceIndex) {
            EditStatus.selectedFace = faceIndex;
            refreshAdjustBars();
            pushFaceStep();
        }
    }

    private void restoreSelectedFace(@Nullable FuncStep<RoundEyesInfo> step) {
        // A null step means the start of the history, so face 0 is restored.
        int targetFace = step != null ? step.person : 0;
        if (targetFace == EditStatus.selectedFace) { // 没有切换人脸
            return;
        }
        // Outside face editing, only the stored index changes; the picker rect and the tip are
        // skipped.
        if (!isEditingFace()) {
            EditStatus.selectedFace = targetFace;
            return;
        }

        EditStatus.selectedFace = targetFace;
        activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
        showSwitchFaceTip();
    }

    private void showSwitchFaceTip() {
        // The shown face number is 1-based, so internal index 0 is shown as 1.
        String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(true, tip);
        selectFaceRect(EditStatus.selectedFace);
    }

    /**
     * A menu id of 0 or less, as from a step without a selected menu, refreshes the bars only and
     * leaves the mask untouched.
     */
    private void restoreManualMenu(int id) {
        refreshManualBars();
        if (id > 0) {
            loadMaskInfo(id); // 切换到当前menu的画笔
            applyPaintToFace(id, true); // 切换画笔到蒙版上
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    protected void onBack() {
        stepStacker.clear();
        refreshPanel();
        EventReporter.report("eyes_back", "2.6.0");
        EventReporter.report(String.format("eyes_%s_back", manualMode ? "manual" : "auto"), "2.6.0");
    }

    @Override
    protected void onDone() {
        stepStacker.clear();
        refreshPanel();
        logDoneEvents();
    }

    /**
     * Reports each feature at most once per mode, however many faces used it. Auto features count
     * when their intensity is positive, manual ones when their mask list exists.
     */
    private void logDoneEvents() {
        EventReporter.report("eyes_done", "2.6.0");
        EventReporter.report(String.format("eyes_%s_done", manualMode ? "manual" : "auto"), "2.6.0");
        List<EditRound<RoundEyesInfo>> roundList = RoundPool.getInstance().getEyesRoundList();
        List<RoundEyesInfo.AutoInfo> autoInfoList = new ArrayList<>();
        for (EditRound<RoundEyesInfo> round : roundList) {
            autoInfoList.addAll(round.editInfo.autoInfos);
        }
        List<RoundEyesInfo.ManualInfo> manualInfoList = new ArrayList<>();
        for (EditRound<RoundEyesInfo> round : roundList) {
            for (RoundEyesInfo.RoundManualInfo info : round.editInfo.roundManualInfos) {
                manualInfoList.add(info.manualInfo);
            }
        }
        List<Integer> autoDoneList = new ArrayList<>();
        List<Integer> manualDoneList = new ArrayList<>();
        for (RoundEyesInfo.AutoInfo info : autoInfoList) {
            if (!autoDoneList.contains(2200) && info.brightenIntensity > 0) {
                autoDoneList.add(2200);
                EventReporter.report(String.format("eyes_%s_done", "auto_brighten"), "2.6.0");
            }
            if (!autoDoneList.contains(2201) && info.detailsIntensity > 0) {
                autoDoneList.add(2201);
                EventReporter.report(String.format("eyes_%s_done", "auto_details"), "2.6.0");
            }
            if (!autoDoneList.contains(2202) && info.whitenIntensity > 0) {
                autoDoneList.add(2202);
                EventReporter.report(String.format("eyes_%s_done", "auto_whiten"), "2.6.0");
            }
            if (!autoDoneList.contains(2203) && info.colorIntensity > 0) {
                autoDoneList.add(2203);
                EventReporter.report(String.format("eyes_%s_done", "auto_color"), "2.6.0");
            }
        }
        for (RoundEyesInfo.ManualInfo info : manualInfoList) {
            if (!manualDoneList.contains(2200) && info.maskInfoMap.containsKey(2200)) {
                manualDoneList.add(2200);
                EventReporter.report(String.format("eyes_%s_done", "manual_brighten"), "2.6.0");
            }
            if (!manualDoneList.contains(2201) && info.maskInfoMap.containsKey(2201)) {
                manualDoneList.add(2201);
                EventReporter.report(String.format("eyes_%s_done", "manual_details"), "2.6.0");
            }
            if (!manualDoneList.contains(2202) && info.maskInfoMap.containsKey(2202)) {
                manualDoneList.add(2202);
                EventReporter.report(String.format("eyes_%s_done", "manual_whiten"), "2.6.0");
            }
            if (!manualDoneList.contains(2203) && info.maskInfoMap.containsKey(2203)) {
                manualDoneList.add(2203);
                EventReporter.report(String.format("eyes_%s_done", "manual_color"), "2.6.0");
            }
        }
        if (!autoDoneList.isEmpty()) {
            EventReporter.report("eyes_auto_donewithedit", "2.6.3");
        }
        if (!manualDoneList.isEmpty()) {
            EventReporter.report("eyes_manual_donewithedit", "2.6.0");
        }
        if (!autoDoneList.isEmpty() || !manualDoneList.isEmpty()) {
            EventReporter.report("eyes_donewithedit", "2.6.0");
        }
    }

    private void refreshAdjustBars() {
        refreshAutoBar();
    }

    private void setMaskVisible(boolean visible) {
        if (editor != null) {
            editor.getEyesRenderer().setManualVisible(visible);
        }
    }

    /**
     * Shows the selected auto feature's value on the slider; for example, an intensity of 0.4 on a
     * bar with max 100 gives progress 40. Without an info, the slider reads 0.
     */
    private void refreshAutoBar() {
        if (autoMenu == null) {
            autoAdjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        autoAdjustSb.setVisibility(View.VISIBLE);

        RoundEyesInfo.AutoInfo info = findAutoInfo(false);
        if (info == null) {
            autoAdjustSb.setProgress(0);
            return;
        }
        int progress = (int) (getAutoIntensity(info) * autoAdjustSb.getMax());
        autoAdjustSb.setProgress(progress);
    }

    /**
     * When the session has no ManualInfo yet, the bars show defaults: whiten starts at intensity
     * 1.0 and paint 0.3, every other feature at 0.5 and 0.5.
     */
    private void refreshManualBars() {
        if (manualMenu == null) {
            manualAdjustSb.setVisibility(View.INVISIBLE);
            paintAdjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        manualAdjustSb.setVisibility(View.VISIBLE);
        paintAdjustSb.setVisibility(View.VISIBLE);

        RoundEyesInfo.ManualInfo info = findManualInfo(false);
        float defaultPaint = manualMenu.id == 2202 ? 0.3f : 0.5f;
        if (info == null) {
            float defaultIntensity = manualMenu.id == 2202 ? 1.0f : 0.5f;
            manualAdjustSb.setProgress((int) (defaultIntensity * manualAdjustSb.getMax()));
            paintAdjustSb.setProgress((int) (defaultPaint * paintAdjustSb.getMax()));
            return;
        }
        Float paintIntensity;
        if (((AttachableMenu) manualMenu).state == 0) {
            paintIntensity = info.paintIntensityMap.get(manualMenu.id);
        } else {
            paintIntensity = info.eraserIntensityMap.get(manualMenu.id);
        }
        // A feature whose brush or eraser strength was never set falls back to the same default
        // paint value.
        float paint = paintIntensity != null ? paintIntensity : defaultPaint;
        paintAdjustSb.setProgress((int) (paint * paintAdjustSb.getMax()));
        manualAdjustSb.setProgress((int) (getManualIntensity(manualMenu.id, info) * manualAdjustSb.getMax()));
    }

    /**
     * Shows the multi-face button and face picker only when the first face-data value is greater
     * than 1; otherwise it removes the picker.
     */
    private void updateFaceSelect(boolean show) {
        float[] rects = PanelType.faceRects.get(getFaceIndex());
        boolean detectYes = rects != null && rects[0] > 1;
        if (!detectYes) {
            multiFaceIv.setVisibility(View.GONE);
            removeFaceSelect();
            return;
        }
        multiFaceIv.setVisibility(View.VISIBLE);
        showFaceSelect(rects, show);
    }

    private float getAutoIntensity(RoundEyesInfo.AutoInfo info) {
        switch (autoMenu.id) {
            case 2200:
                return info.brightenIntensity;
            case 2201:
                return info.detailsIntensity;
            case 2202:
                return info.whitenIntensity;
            case 2203:
                return info.colorIntensity;
        }
        return 0;
    }

    /**
     * Looks up the selected face's AutoInfo in the current round. With create, both the round and
     * the info are made when missing, with the info aimed at the selected face.
     */
    private RoundEyesInfo.AutoInfo findAutoInfo(boolean create) {
        EditRound<RoundEyesInfo> currentRound = findCurrentRound(create);
        if (currentRound == null) {
            return null;
        }
        RoundEyesInfo.AutoInfo autoInfo = currentRound.editInfo.findAutoInfo(EditStatus.selectedFace);
        if (autoInfo == null && create) {
            autoInfo = new RoundEyesInfo.AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedFace;
            currentRound.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    /**
     * Looks up the manual info of the running session in the current round. With create, it adds a
     * RoundManualInfo for currentRoundId and starts its intensities with setAllIntensities(0.5f,
     * 1.0f).
     */
    private RoundEyesInfo.ManualInfo findManualInfo(boolean create) {
        EditRound<RoundEyesInfo> currentRound = findCurrentRound(create);
        if (currentRound == null) {
            return null;
        }
        RoundEyesInfo.ManualInfo manualInfo = currentRound.editInfo.findManualInfo(currentRoundId);
        if (manualInfo == null && create) {
            RoundEyesInfo.RoundManualInfo roundManualInfo = new RoundEyesInfo.RoundManualInfo(currentRoundId);
            currentRound.editInfo.addRoundManualInfo(roundManualInfo);
            manualInfo = roundManualInfo.manualInfo;
            manualInfo.setAllIntensities(0.5f, 1.0f);
        }
        return manualInfo;
    }

    /**
     * Same lookup and creation as findManualInfo, but it returns the wrapper with its round id,
     * which the stroke and step code need.
     */
    private RoundEyesInfo.RoundManualInfo findRoundManualInfo(boolean create) {
        EditRound<RoundEyesInfo> currentRound = findCurrentRound(create);
        if (currentRound == null) {
            return null;
        }
        RoundEyesInfo.RoundManualInfo roundManualInfo = currentRound.editInfo.findRoundManualInfo(currentRoundId);
        if (roundManualInfo == null && create) {
            roundManualInfo = new RoundEyesInfo.RoundManualInfo(currentRoundId);
            currentRound.editInfo.addRoundManualInfo(roundManualInfo);
            roundManualInfo.manualInfo.setAllIntensities(0.5f, 1.0f);
        }
        return roundManualInfo;
    }

    private void sendManualIdToEngine() {
        if (editor != null) {
            editor.getEyesRenderer().setManualRoundId(currentRoundId);
        }
    }

    private float getManualIntensity(int id, RoundEyesInfo.ManualInfo info) {
        switch (id) {
            case 2200:
                return info.brightenIntensity;
            case 2201:
                return info.detailsIntensity;
            case 2202:
                return info.whitenIntensity;
            case 2203:
                return info.colorIntensity;
            default:
                return 0;
        }
    }

    /**
     * Reloads the exported image of the current round's last manual session into the renderer, or
     * clears the manual result when the round has no manual info. A session with no saved image
     * changes nothing.
     */
    private void restoreLastRoundImage() {
        EditRound<RoundEyesInfo> currentRound = findCurrentRound(false);
        RoundBaseInfo roundManualInfo = currentRound != null ? currentRound.editInfo.getLastRoundManualInfo() : null;
        if (roundManualInfo == null) {
            editor.getEyesRenderer().clearManualResult();
        } else {
            RoundStep.RoundImage image = roundImages.get(roundManualInfo.roundId);
            if (image != null) {
                Bitmap bitmap = BitmapUtil.decodeFile(image.path, 0, 0);
                editor.getEyesRenderer().setManualResult(bitmap);
            }
        }
    }

    @Override
    protected void leaving() {
        // The seek listeners are attached and the menus and adapters are built here, so the other
        // methods need leaving() to have run first.
        autoAdjustSb.setSeekBarListener(autoSeekListener);
        manualAdjustSb.setSeekBarListener(manualSeekListener);
        paintAdjustSb.setSeekBarListener(paintSeekListener);
        initMenus();
    }

    @Override
    protected void onSelectedFaceUpdated() {
        super.onSelectedFaceUpdated();
        refreshAdjustBars();
    }

    @Override
    public boolean isInteractionAllowed() {
        if (!isActive()) {
            return super.isInteractionAllowed();
        }
        // While the multi-face button is shown and selected, other interaction is blocked until
        // the user leaves face picking.
        return !multiFaceIv.isShown() || !multiFaceIv.isSelected();
    }

    @Override
    public void exitMultiFace() {
        if (multiFaceIv.isSelected()) {
            // Deselects through the click listener, so the click count and the off event go
            // through the same path as a real tap.
            multiFaceIv.callOnClick();
        }
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        sendEyesRoundToEngine();
        // Pushes the starting state as the first step so undo can return to it.
        pushFaceStep();
        // A null identify rect makes detectFaces finish without the minimum wait.
        detectFaces(null);
        initMultiFaceButton();
        updateUndoRedo();
        refreshMenuAdapters(true);
        selectFirstAutoMenu();
        refreshAdjustBars();
        manualMode = false;
        EventReporter.report("eyes_enter", "2.6.0");
        EventReporter.report("eyes_auto_enter", "2.6.0");
    }

    @Override
    protected void onPanelHide() {
        super.onPanelHide();
        // Read before exitEditMode hides the manual panel, after which isManualPanelShown would
        // always be false.
        manualMode = isManualPanelShown();
        sendEyesRoundToEngine();
        exitEditMode();
        multiFaceIv.setSelected(false);
        multiFaceIv.setVisibility(View.INVISIBLE);
        roundImages.clear();
        releaseEditor();
    }

    @Override
    protected void onDetectFinish(boolean apply) {
        updateFaceSelect(false);
        checkIdentifyFailed();
        setTutorialType(getTutorialType());
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // While pressed, the renderer gets round id -1 in place of the current face's id; on
            // release, the face's id is sent back.
            editor.getEyesRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getEyesRenderer().setRoundId(currentFaceId());
        }
    }

    @Override
    public void onRedo(EditStep next) {
        if (!isEditingFace()) {
            // Outside face editing, only global steps of this panel's edit type, or a null step,
            // are applied; steps from other panels are ignored.
            boolean beautyStep = next == null || next.editType == getEditType();
            if (beautyStep) {
                restoreRoundStep((RoundStep<RoundEyesInfo>) next);
                refreshPanel();
            }
            return;
        }

        if (isManualPanelShown()) {
            FuncStep<RoundEyesInfo.RoundManualInfo> manualStep = manualSteps.next();
            restoreManualStep(manualStep);
            // Redo restores the menu saved in the new step, while undo below restores the menu of
            // the step being undone.
            int id = manualStep != null && manualStep.round != null ? manualStep.round.editInfo.adjustFuncId : -1;
            restoreManualMenu(id);
        } else {
            FuncStep<RoundEyesInfo> step = stepStacker.next();
            restoreSelectedFaceStep(step);
            refreshAdjustBars();
        }
        updateUndoRedo();
        refreshPanel();
    }

    @Override
    public void onUndo(EditStep prev, EditStep next) {
        if (!isEditingFace()) {
            boolean autoStep = prev == null || prev.editType == getEditType();
            if (autoStep) {
                undoRoundStep((RoundStep<RoundEyesInfo>) prev, (RoundStep) next);
                refreshPanel();
            }
            return;
        }

        if (isManualPanelShown()) {
            // Read before prev() moves the stack, because it is the step being undone that says
            // which menu the change belonged to.
            FuncStep<RoundEyesInfo.RoundManualInfo> fromStep = manualSteps.peekCurrent();
            FuncStep<RoundEyesInfo.RoundManualInfo> manualStep = manualSteps.prev();
            restoreManualStep(manualStep);
            int id = fromStep != null && fromStep.round != null ? fromStep.round.editInfo.adjustFuncId : -1;
            restoreManualMenu(id);
        } else {
            FuncStep<RoundEyesInfo> step = stepStacker.prev();
            restoreSelectedFaceStep(step);
            refreshAdjustBars();
        }
        updateUndoRedo();
        refreshPanel();
    }

    @Override
    public void onRestoreRound(RoundStep roundStep) {
        if (roundStep != null) {
            RoundPool.getInstance().addEyesRound(roundStep.round);
        }
        refreshPanel();
    }

    @Override
    public void onProStateChanged() {
        if (isActive()) {
            refreshPanel();
        }
    }

    @Override
    protected boolean hasEditSteps() {
        // Open manual steps count as edits, so leaving with only manual strokes is still seen as
        // having changes.
        return super.hasEditSteps() || !manualSteps.empty();
    }

    @Override
    protected void resetRenderTarget() {
        if (editor != null) {
            editor.getEyesRenderer().setSourceTexture(-1);
        }
    }

    @Override
    public TutorialType getTutorialType() {
        // Each call also reports a tutorial event for the current mode.
        EventReporter.report(String.format("eyes_%s_tutorials", isManualPanelShown() ? "manual" : "auto"), "2.6.0");
        if (multiFaceMode) {
            return TutorialType.FACES;
        } else {
            return this.isManualPanelShown() ? TutorialType.MANUAL_EYES : TutorialType.AUTO_EYES;
        }
    }

    @Override
    public int getEditType() {
        return 21;
    }

    @Override
    public boolean hasUsedPro() {
        return showPro;
    }

    @Override
    public void onSave() {
        if (!isActive()) {
            return;
        }
        List<EditRound<RoundEyesInfo>> eyesRounds = RoundPool.getInstance().getEyesRoundList();
        if (eyesRounds.isEmpty()) {
            return;
        }
        List<RoundEyesInfo.AutoInfo> autoInfoList = new ArrayList<>();
        for (EditRound<RoundEyesInfo> round : eyesRounds) {
            autoInfoList.addAll(round.editInfo.autoInfos);
        }
        List<RoundEyesInfo.ManualInfo> manualInfoList = new ArrayList<>();
        for (EditRound<RoundEyesInfo> round : eyesRounds) {
            for (RoundEyesInfo.RoundManualInfo info : round.editInfo.roundManualInfos) {
                manualInfoList.add(info.manualInfo);
            }
        }
        // A set, so each feature event is reported once however many faces or sessions used it.
        Set<String> saveIds = new ArraySet<>();
        for (RoundEyesInfo.AutoInfo info : autoInfoList) {
            if (info.brightenIntensity > 0) {
                saveIds.add("savewith_eyes_auto_" + "brighten");
            }
            if (info.detailsIntensity > 0) {
                saveIds.add("savewith_eyes_auto_" + "details");
            }
            if (info.whitenIntensity > 0) {
                saveIds.add("savewith_eyes_auto_" + "whiten");
            }
            if (info.colorIntensity > 0) {
                saveIds.add("savewith_eyes_auto_" + "color");
            }
        }
        if (!saveIds.isEmpty()) {
            EventReporter.report("savewith_eyes_auto", "2.6.0");
        }
        // Auto and manual ids never overlap, so the set grows past this size only when some manual
        // feature was used.
        int size = saveIds.size();
        for (RoundEyesInfo.ManualInfo info : manualInfoList) {
            if (info.maskInfoMap.containsKey(2200)) {
                saveIds.add("savewith_eyes_manual_" + "brighten");
            }
            if (info.maskInfoMap.containsKey(2201)) {
                saveIds.add("savewith_eyes_manual_" + "details");
            }
            if (info.maskInfoMap.containsKey(2202)) {
                saveIds.add("savewith_eyes_manual_" + "whiten");
            }
            if (info.maskInfoMap.containsKey(2203)) {
                saveIds.add("savewith_eyes_manual_" + "color");
            }
        }
        if (saveIds.size() > size) {
            EventReporter.report("savewith_eyes_manual", "2.6.0");
        }
        for (String id : saveIds) {
            EventReporter.report(id, "2.6.0");
        }
        if (!saveIds.isEmpty()) {
            EventReporter.report("savewith_eyes", "2.6.0");
            recordSaveFeature(15);
        }
    }
}
