/*
 * Lets the user paint four makeup layers onto a face as hand-drawn masks: foundation ("skin"),
 * makeup, glitter and eyeliner, keyed by menu ids 2800 to 2803. Each layer has its own color,
 * brush size and strength, and its mask bitmap is turned into a texture for the editor's makeup
 * module. A touch on the mask view goes through onMaskTouch, which uploads the current layer's
 * mask and draws the cursor on the makeup module's thread. When a stroke ends, the mask is saved
 * to a temp file in the background and an undo step is pushed that holds a copy of the round. Undo
 * and redo move through stepStack, restore the round in RoundPool and reload the layer's mask from
 * its saved path, then refresh the UI. Colors come from a preset list, a palette or an eyedropper,
 * and are cached per menu id and persisted in MakeupColorPrefs.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.MakeupColorAdapter;
import com.weltetec.xt.adapter.MakeupMenuAdapter;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.MakeupColorBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectConfig;
import app.billing.EventReporter;
import com.weltetec.xt.manager.MakeupTextureManager;
import app.billing.VipManager;
import com.weltetec.xt.manager.TempFileManager;
import com.weltetec.xt.manager.config.MakeupColorManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundMakeupInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.preference.MakeupColorPrefs;
import com.weltetec.xt.render.image.module.AcneRenderer;
import com.weltetec.xt.render.image.module.ColorPickTool;
import com.weltetec.xt.type.PanelType;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.ColorUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.RingCircleView;
import com.weltetec.xt.view.makeup.MakeupColorPaletteView;
import com.weltetec.xt.view.manual.ColorPickerControlView;
import com.weltetec.xt.view.manual.mask.BaseMultiMaskControlView;
import com.weltetec.xt.view.manual.mask.MakeupMaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.utils.BitmapFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edits rounds of RoundMakeupInfo tied to detected faces. Undo steps are tagged with type 34,
 * while pro state and usage tracking use function id 36.
 */
public class EditMakeupPanel extends BaseRoundPanel<RoundMakeupInfo> {

    @BindView(R.id.iv_function)
    ImageView ivFunction;
    @BindView(R.id.sb_function)
    AdjustSeekBar sbFunction;
    @BindView(R.id.sb_degree)
    AdjustSeekBar sbDegree;

    @BindView(R.id.iv_picker)
    ImageView ivPicker;
    @BindView(R.id.color_palette_view)
    MakeupColorPaletteView colorPaletteView;
    @BindView(R.id.rv_menus)
    SmartRecyclerView rvMenus;
    @BindView(R.id.rv_colors)
    SmartRecyclerView rvColors;
    @BindView(R.id.viewer_color)
    RingCircleView viewerColor;
    @BindView(R.id.view_intercept_touch)
    View viewInterceptTouch;
    @BindView(R.id.iv_palette)
    ImageView ivPalette;

    // 缓存当前各分类的选择的颜色索引
    private Map<Integer, Integer> menuColorIndexMap = new HashMap<>(4);
    // 缓存分类对应的颜色
    private Map<Integer, String> menuColorHexMap = new HashMap<>(4);

    /**
     * Holds the four AttachableMenu entries built in initMenus. hasProMaskAdjusted also scans it,
     * and returns false while it is still null.
     */
    private List<MenuBean> menuList;
    /**
     * Created once in initMaskControl. It keeps one canvas bitmap per layer, and getMaskIndex
     * picks the slot.
     */
    private MakeupMaskControlView maskControlView;

    private MenuAdapter4 menuAdapter;
    private MakeupColorAdapter colorAdapter;

    /**
     * Recomputed by updateProState and returned by isProLocked.
     */
    private boolean proRequired;
    /**
     * True when the custom viewer color, not a preset, is the active color. saveMaskBitmap stores
     * it next to the mask color, and the done/save reports read it back through
     * hasViewerMaskColor.
     */
    private boolean viewerMode;
    /**
     * Mirrors whether the palette is shown, so setPaletteVisible can ignore calls that would not
     * change anything.
     */
    private boolean paletteVisible;

    // 缓存强度
    private final Map<Integer, Float> paintStrengthMap = new HashMap<>(4);
    /**
     * Brush-size ratio (0..1 of sbFunction's max) per menu id while a layer is in erase state. The
     * paint map above is the counterpart for paint state, and resetState clears both.
     */
    private final Map<Integer, Float> eraseStrengthMap = new HashMap<>(4);
    /**
     * Per-layer strength ratios, read by getDegree and written by setDegree. Their starting values
     * match getDefaultDegree, and resetState puts them back each time the panel opens.
     */
    private float skinDegree = 0.7f;
    private float makeupDegree = 0.7f;
    private float glitterDegree = 1.0f;

    private float eyelinerDegree = 0.4f;
    /**
     * Set only by menuSelectListener. Code casts it to AttachableMenu, where state 0 means paint
     * and state 1 means erase.
     */
    private MenuBean selectedMenu;
    /**
     * Created lazily by initColorPicker on the first showColorPicker call. Until then
     * setPickerVisible treats the picker as hidden.
     */
    private ColorPickerControlView colorPickerView;
    /**
     * Eyedropper callbacks. Dragging previews sampled colors without applying them, and lifting
     * the finger commits the last sample.
     */
    private ColorPickerControlView.ColorPickerListener colorPickerListener = new ColorPickerControlView.ColorPickerListener() {
        @Override
        public void onDismiss() {
            setPickerVisible(false);
        }

        @Override
        public void onPickFinish(float downX, float downY) {
            // Passing true makes the sampled color become the mask color and the saved color for
            // this layer.
            pickColorAt(downX, downY, true);
            setPickerVisible(false);
            setViewerColorVisible(true);
            if (editor != null) {
                if (editor.isReady()) {
                    editor.setPicking(false);
                }
            }
        }

        @Override
        public void onPickStart(float x, float y) {
            // The editor is told picking is active only when it is ready, which matches the check
            // in onPickFinish.
            if (editor != null) {
                if (editor.isReady()) {
                    editor.setPicking(true);
                }
            }
            colorPickerView.setShowColor(false);
            // Index -1 marks the custom color as active. The refreshViewerColor call that follows
            // then switches to viewer mode and clears the preset selection before the first sample
            // arrives.
            setMenuColorIndex(-1);
            refreshViewerColor();
            pickColorAt(x, y, false);
        }

        @Override
        public void onPickMove(float x, float y) {
            pickColorAt(x, y, false);
        }
    };

    /**
     * Applies a tapped or programmatically chosen preset color to the mask and leaves viewer mode.
     * A null bean returns false and changes nothing. Color.parseColor throws
     * IllegalArgumentException if the bean's hex string is malformed.
     */
    private final MenuAdapter5.MenuSelectListener<MakeupColorBean> colorSelectListener = (position, makeupColorBean, userAction) -> {
        if (makeupColorBean == null) {
            return false;
        }
        rvColors.smoothScrollToMiddle(position);
        refreshSeekBars();
        refreshProFlags();
        onEdited();
        // Recording the position keeps refreshViewerColor consistent when the user switches menus
        // and comes back.
        setMenuColorIndex(position);
        setMaskColor(Color.parseColor(makeupColorBean.color));
        setViewerMode(false);
        setPickerVisible(false);

        // The per-color event is reported only when userAction is true.
        if (userAction) {
            if (selectedMenu != null) {
                String eventName = String.format("makeup_%s_%s", selectedMenu.innerName, makeupColorBean.color);
                EventReporter.report(eventName, "3.7.0");
            }
        }
        return true;
    };

    // 遮罩控制回调
    private final BaseMultiMaskControlView.OnDrawControlListener maskControlListener = new BaseMultiMaskControlView.OnDrawControlListener() {
        // Cancelling a stroke only cancels the render-side cursor. The mask bitmap and the undo
        // stack are left alone.
        @Override
        public void onCancel() {
            editor.getCursorModule().cancel();
        }

        @Override
        public void onUpdate() {
        }

        // Forwards each stroke point together with whether the finger is down. onMaskTouch uses
        // this to upload the mask and draw the cursor.
        @Override
        public void onTouch(boolean down, float[] xy) {
            onMaskTouch(down, xy);
        }

        // Ends a stroke. Editing stays locked and a loading view shows until the mask file is
        // written and the step is pushed, so another stroke cannot start halfway through the save.
        @Override
        public void onFinish() {
            activity.setDrawing(false);
            lockEdit();
            showLoading(true);
            // 后台保存mask，再回到主线程记录step
            ThreadUtils.runBackground(() -> {
                // Runs off the UI thread because it encodes the whole mask bitmap to a file.
                saveMaskBitmap();
                ThreadUtils.runUi(() -> {
                    // The panel may be released while the save runs. In that case no step is
                    // pushed and the lock is not lifted here.
                    if (isReleased()) {
                        return;
                    }
                    pushStepIfEdited();
                    refreshMenuState();
                    showLoading(false);
                    unlockEdit();
                });
            });
        }

        @Override
        public void onStart() {
            activity.setDrawing(true);
        }
    };

    private final AcneRenderer.DrawCallback maskDrawListener = new AcneRenderer.DrawCallback() {

        // Draws the cursor into the render-side canvas. points are in image-display coordinates,
        // so the canvas is scaled by its size over imgShowRect and shifted by the rect's origin.
        // For example, a 1080 px wide canvas with a 540 px wide rect gives a scale of 2.
        @Override
        public void onDraw(Canvas canvas, float[] points, RectF imgShowRect) {
            float x = points[0];
            float y = points[1];
            // Clears with Mode.CLEAR so the cursor from the previous frame does not stay behind.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int sc = canvas.save();
            canvas.scale(canvas.getWidth() / imgShowRect.width(), canvas.getHeight() / imgShowRect.height());
            canvas.translate(-imgShowRect.left, -imgShowRect.top);
            maskControlView.drawCursor(canvas, x, y);
            canvas.restoreToCount(sc);
        }
    };

    /**
     * sbFunction sets the brush size and sbDegree sets the layer strength. Both save their value
     * per menu and paint state or per layer.
     */
    private AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            if (seekBar == sbFunction) {
                applyFunctionProgress(seekBar.getProgress(), true);
                // Flashes the brush-width preview for 300 ms after the user lets go of the size
                // slider.
                showPaintWidthBriefly(true);
            } else if (seekBar == sbDegree) {
                editor.prepareRender();
                applyDegree(seekBar.getProgress());
                if (maskControlView != null) {
                    // The alpha preview turned on in onStartTrackingTouch is turned off again when
                    // the drag ends.
                    maskControlView.setShowAlpha(false);
                }
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls are ignored here. Only drags by the user change brush
            // size or strength.
            if (fromUser) {
                if (seekBar == sbFunction) {
                    applyFunctionProgress(progress, true);
                } else if (seekBar == sbDegree) {
                    applyDegree(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            setPickerVisible(false);
            if (seekBar == sbFunction) {
                // Swaps in a copied edit info before the drag changes anything, so edits go to a
                // fresh object and not to the instance that was there before.
                ensureEditInfo();
            } else if (seekBar == sbDegree) {
                ensureEditInfo();
                if (maskControlView != null) {
                    maskControlView.setShowAlpha(true);
                }
            }
        }
    };

    public EditMakeupPanel(ImageEditActivity activity) {
        super(activity, DetectConfig.DetectType.FACE);
    }

    @Override
    protected void onInitViews() {
        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        initMenuList();
        initColorList();
        initColorControls();
        initColorPalette();
        initMenus();
        initMaskControl();
        bindSeekBars();
        // This overlay consumes every touch. onMaskTouch shows it while a finger is down, which
        // blocks other controls during a stroke.
        viewInterceptTouch.setOnTouchListener((v, event) -> true);
    }

    private void bindSeekBars() {
        sbFunction.setSeekBarListener(seekBarListener);
        sbDegree.setSeekBarListener(seekBarListener);
    }

    private void initColorControls() {
        // Toggles the eyedropper. Opening it also closes the palette, so only one color tool is
        // shown at a time.
        ivPicker.setOnClickListener(v -> {
            if (ivPicker.isSelected()) {
                setPickerVisible(false);
            } else {
                setPickerVisible(true);
                setPaletteVisible(false);
            }
            if (selectedMenu != null) {
                EventReporter.report(String.format("makeup_%s_straw", selectedMenu.innerName), "3.7.0");
            }
        });
        ivPalette.setOnClickListener(v -> {
            // Closing the palette writes prefs only if the palette reports a change. The layer is
            // still marked as customized either way.
            if (ivPalette.isSelected()) {
                setPaletteVisible(false);
                if (colorPaletteView.isChanged()) {
                    //确定
                    saveMenuColorsToPrefs();
                }
                applyDefaultColorPrefs();
            } else {
                // Opening the palette seeds it with the layer's current color, clears its change
                // flag and sets the index to -1, so the custom color becomes active.
                setPickerVisible(false);
                int currentColor = Color.parseColor(getCurrentColorHex());
                colorPaletteView.setColor(currentColor);
                colorPaletteView.setChange(false);
                setPaletteVisible(true);
                setMenuColorIndex(-1);
                refreshViewerColor();
            }
            if (selectedMenu != null) {  // 改颜色（调色盘）
                String eventName = String.format("makeup_%s_palette", selectedMenu.innerName);
                EventReporter.report(eventName, "3.7.0");
            }
        });

        // Tapping the custom color chip makes it active: preset selection is cleared, -1 is stored
        // as the index and the cached hex is applied to the mask.
        viewerColor.setOnClickListener(v -> {
            setViewerMode(true);
            colorAdapter.clearSelection();
            setMenuColorIndex(-1);
            setMaskColor(Color.parseColor(getCurrentColorHex()));
        });

        // The panel starts with a preset, not the custom chip, as the active color.
        setViewerMode(false);
    }

    private void initColorPalette() {
        colorPaletteView.setColorPaletteListener(new MakeupColorPaletteView.ColorPaletteListener() {
            @Override
            public void onColorConfirm(int color) {
                setMaskColor(color);
                setViewerColor(ColorUtils.toHexString(color));
                saveMenuColorHex(ColorUtils.toHexString(color));
                saveMenuColorsToPrefs();
                applyDefaultColorPrefs();
                setPaletteVisible(false);   // 关闭取色盘
                if (selectedMenu != null) {  // 改颜色 - 确定
                    EventReporter.report(String.format("makeup_%s_palette_ok", selectedMenu.innerName), "3.7.0");
                }
            }

            @Override
            public void onColorChange(int color) {
                // Live preview while dragging in the palette. The hex goes into menuColorHexMap,
                // so getCurrentColorHex already returns it before it is confirmed.
                setMaskColor(color);
                setViewerColor(ColorUtils.toHexString(color));
                saveMenuColorHex(ColorUtils.toHexString(color));
            }
        });
    }

    private void initMenus() {
        menuList = new ArrayList<>(2);

        // Each menu id here is the key for the color, strength, mask slot and texture setter used
        // elsewhere. The inner name becomes part of the event names.
        menuList.add(new AttachableMenu(2800, getString(R.string.menu_makeup_foundation), R.drawable.selector_makeup_foundation_menu, getString(R.string.menu_makeup_foundation), R.drawable.selector_eraser_menu, true, "skin", false));
        menuList.add(new AttachableMenu(2801, getString(R.string.menu_makeup_makeup), R.drawable.selector_makeup_makeup_menu, getString(R.string.menu_makeup_makeup), R.drawable.selector_eraser_menu, true, "makeup", false));
        menuList.add(new AttachableMenu(2802, getString(R.string.menu_makeup_glitter), R.drawable.selector_makeup_glitter_menu, getString(R.string.menu_makeup_glitter), R.drawable.selector_eraser_menu, true, "glitter", false));
        menuList.add(new AttachableMenu(2803, getString(R.string.menu_makeup_eyeliner), R.drawable.selector_makeup_eyeliner_menu, getString(R.string.menu_makeup_eyeliner), R.drawable.selector_eraser_menu, true, "eyeliner", false));

        menuAdapter.setData(menuList);
        // Foundation is selected first, and that runs menuSelectListener setup for it.
        selectFirstMenu();
    }

    private void initMaskControl() {
        if (maskControlView == null) {
            // The image viewport is copied into the shared transform helper before the mask view
            // is created, so the view maps touches with the current image placement.
            final int[] faceRegion = editor.getImageHelper().getViewport();
            activity.getTransformHelper().setViewport(faceRegion[0], faceRegion[1], faceRegion[2], faceRegion[3]);

            maskControlView = new MakeupMaskControlView(activity);
            maskControlView.setTransformHelper(activity.getTransformHelper());
            maskControlView.setBlurRatio(0.5f);
            // The real radius starts equal to the shown radius until applyFunctionProgress sets
            // per-layer values.
            maskControlView.setRealRadius(maskControlView.getRadius());
            maskControlView.setPaintAlpha(100);
            maskControlView.setRealPaintAlpha(100);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // The mask view is added to the shared control layout full-size. It stays invisible
            // until onShowPanel calls setMaskVisible(true).
            getControlLayout().addView(maskControlView, layoutParams);
            maskControlView.setVisibility(View.INVISIBLE);
            maskControlView.setOnDrawControlListener(maskControlListener);
        }
    }

    private void initMenuList() {
        menuAdapter = new MakeupMenuAdapter();
        menuAdapter.setSecondEnabled(true);
        menuAdapter.setHighlightEnabled(true);
        menuAdapter.setSelectListener(menuSelectListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvMenus.setLayoutManager(layoutManager);
        rvMenus.setAdapter(menuAdapter);
        // 四个菜单居中显示
        final int padding = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(87.0f) * 4) / 2;
        // Centers four 87 dp items. On a 1080 px screen where 87 dp is 261 px, the padding is
        // (1080 - 1044) / 2 = 18 px on each side.
        rvMenus.setPadding(padding, 0, padding, 0);
    }

    private MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int pos, MenuBean menuBean, boolean userAction) {
            // Switching layers refreshes, in order: sliders, menu state (which can force paint
            // state), paint or erase mode, color list, viewer color, mask slot, blur and the
            // visibility of the custom chip.
            selectedMenu = menuBean;
            refreshSeekBars();
            refreshMenuState();
            setPickerVisible(false);
            // refreshMenuState has just reset state to 0 for a layer with no strokes. So the erase
            // branch below can only run for a layer that already has a mask.
            if (selectedMenu == null || ((AttachableMenu) selectedMenu).state == 0) {
                setEraseMode(false);
                if (menuBean != null) {
                    EventReporter.report(String.format("makeup_%s_paint", menuBean.innerName), "3.7.0");
                }
            } else if (((AttachableMenu) selectedMenu).state == 1) {
                setEraseMode(true);
                String eventName = String.format("makeup_%s_erase", menuBean.innerName);
                EventReporter.report(eventName, "3.7.0");
            }
            refreshColorList();
            setViewerColor(getCurrentColorHex());
            refreshViewerColor();
            if (selectedMenu != null && maskControlView != null) {
                // Routes the next strokes to this layer's canvas bitmap slot.
                maskControlView.setCanvasBitmapIndex(getMaskIndex(selectedMenu.id));
            }
            refreshBlurRatio();
            refreshDefaultColor();
            if (selectedMenu != null) {
                EventReporter.report(String.format("makeup_%s", selectedMenu.innerName), "3.7.0");
            }

            return true;
        }
    };

    private void refreshProFlags() {
        updateProState(false);
    }

    private void refreshColorList() {
        // Swaps in the color presets of the selected layer. Any other id falls back to the skin
        // list.
        colorAdapter.setData(getColorList());
    }

    private List<MakeupColorBean> getColorList() {
        if (selectedMenu != null) {
            switch (selectedMenu.id) {
                case 2800:
                    return MakeupColorManager.getInstance().getSkinColors();
                case 2801:
                    return MakeupColorManager.getInstance().getMakeupColors();
                case 2802:
                    return MakeupColorManager.getInstance().getGlitterColors();
                case 2803:
                    return MakeupColorManager.getInstance().getEyelinerColors();
                default:
                    break;
            }
        }
        return MakeupColorManager.getInstance().getSkinColors();
    }

    private void refreshViewerColor() {
        if (selectedMenu != null) {
            // A stored index of -1 means the custom color is active. No entry at all selects
            // preset 0. Otherwise the stored preset is selected again.
            Integer index = menuColorIndexMap.get(selectedMenu.id);
            if (index != null && index == -1) {
                setViewerMode(true);
                setMaskColor(Color.parseColor(getCurrentColorHex()));
                colorAdapter.clearSelection();
            } else {
                setViewerMode(false);
                if (null != index) {
                    colorAdapter.selectPosition(index);
                } else {
                    colorAdapter.selectPosition(0);
                }
            }
        }
    }

    private void refreshDefaultColor() {
        if (selectedMenu != null) {
            switch (selectedMenu.id) {
                case 2800:
                    // The custom color chip is shown only after the user has customized that
                    // layer's color once. Ids outside 2800 to 2803 leave its visibility unchanged.
                    setViewerColorVisible(MakeupColorPrefs.isSkinColorCustomized());
                    break;
                case 2801:
                    setViewerColorVisible(MakeupColorPrefs.isMakeupColorCustomized());
                    break;
                case 2802:
                    setViewerColorVisible(MakeupColorPrefs.isGlitterColorCustomized());
                    break;
                case 2803:
                    setViewerColorVisible(MakeupColorPrefs.isEyelinerColorCustomized());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives the texture slot that MakeupTextureManager uses. Unknown ids map to slot 0 here but to
     * mask slot 3 in getMaskIndex.
     */
    private int getMenuIndex(int menuId) {
        switch (menuId) {
            case 2801:
                return 1;
            case 2802:
                return 2;
            case 2803:
                return 3;
            default:
                return 0;
        }
    }

    private void refreshSeekBars() {
        if (selectedMenu == null) {
            sbFunction.setVisibility(View.INVISIBLE);
            sbDegree.setVisibility(View.INVISIBLE);
            return;
        }
        sbFunction.setVisibility(View.VISIBLE);
        sbDegree.setVisibility(View.VISIBLE);
        // With no edit info yet, both sliders show the layer defaults. If the max is 100,
        // foundation shows 50 for size and 70 for strength.
        if (getEditInfo(false) == null) {
            int progress1 = (int) (getDefaultFunctionRatio(selectedMenu.id) * sbFunction.getMax());
            sbFunction.setProgress(progress1);

            int progress2 = (int) (getDefaultDegree(selectedMenu.id) * sbDegree.getMax());
            sbDegree.setProgress(progress2);
            return;
        }

        // After a round exists, brush size comes from the paint or erase map that matches the
        // layer's state, and falls back to the default ratio if nothing was stored.
        Float progress1 = ((AttachableMenu) selectedMenu).state == 0 ? paintStrengthMap.get(selectedMenu.id) : eraseStrengthMap.get(selectedMenu.id);
        int functionProgress = (int) ((progress1 == null ? getDefaultFunctionRatio(selectedMenu.id) : progress1) * sbFunction.getMax());
        sbFunction.setProgress(functionProgress);

        int progress2 = (int) (getDegree(selectedMenu.id) * sbDegree.getMax());
        sbDegree.setProgress(progress2);
    }

    private void hideColorPicker() {
        if (colorPickerView != null) {
            colorPickerView.reset();
            colorPickerView.setShowColor(false);
        }
    }

    /**
     * 功能强度的进度 调整遮罩
     */
    private void applyFunctionProgress(int progress, boolean showPaintWidth) {
        // The shown radius and the real radius go to the mask view first, even with no menu
        // selected. The ratio is only stored when a menu exists.
        if (maskControlView != null) {
            float[] radius = getMaskRadius(progress);
            maskControlView.setRadius(radius[0]);
            maskControlView.setRealRadius(radius[1]);
            maskControlView.setShowPaintWidth(showPaintWidth);
        }
        if (selectedMenu == null) {
            return;
        }

        if (((AttachableMenu) selectedMenu).state == 0) {
            // Stores a ratio, not a raw progress. Progress 30 of a max of 100 is saved as 0.3
            // under this layer's paint entry.
            paintStrengthMap.put(selectedMenu.id, progress * 1f / sbFunction.getMax());
        } else {
            eraseStrengthMap.put(selectedMenu.id, progress * 1f / sbFunction.getMax());
        }
    }

    public void applyDegree(int progress) {
        if (selectedMenu == null) {
            return;
        }
        // A progress of 70 of 100 gives a degree of 0.7. The shown paint alpha then becomes
        // (int)(255 × 0.7) = 178, and the real alpha comes from getRealPaintAlpha.
        float degree = progress * 1.0f / sbDegree.getMax();
        // Calls getEditInfo with true. If that still returns null, the degree is neither stored
        // nor applied.
        RoundMakeupInfo editInfo = getEditInfo(true);
        if (editInfo == null) {
            return;
        }
        setDegree(selectedMenu.id, degree);

        if (maskControlView != null) {
            maskControlView.setPaintAlpha((int) (255 * degree));
            maskControlView.setRealPaintAlpha(getRealPaintAlpha(degree));
        }
        onEdited();
    }

    private void reportDoneEvents() {
        // Reports each per-layer and viewer event once per apply, however many rounds (faces) are
        // in the pool. The flags stop any repeats.
        EventReporter.report("makeup_done", "3.7.0");

        List<EditRound<RoundMakeupInfo>> roundList = RoundPool.getInstance().getMakeupEditRoundList();
        boolean skinDone = false;
        boolean makeupDone = false;
        boolean glitterDone = false;
        boolean eyelinerDone = false;
        boolean withEdit = false;
        // 自定义颜色
        HashSet<String> foundationNotViewerColorSet = new HashSet<>();
        HashSet<String> makeupNotViewerColorSet = new HashSet<>();
        HashSet<String> glitterNotViewerColorSet = new HashSet<>();
        HashSet<String> eyelinerNotViewerColorSet = new HashSet<>();

        boolean foundationViewerDone = false;
        boolean makeupViewerDone = false;
        boolean glitterViewerDone = false;
        boolean eyelinerViewerDone = false;
        for (EditRound<RoundMakeupInfo> round : roundList) {
            // The no-argument maskAdjusted check sets withEdit, and trackDone receives it at the
            // end.
            if (!withEdit && round.editInfo.maskAdjusted()) {
                EventReporter.report("makeup_donewithedit", "3.7.0");
                withEdit = true;
            }

            if (!skinDone && round.editInfo.maskAdjusted(2800)) {
                EventReporter.report("makeup_skin_done", "3.7.0");
                skinDone = true;
            }

            if (!makeupDone && round.editInfo.maskAdjusted(2801)) {
                EventReporter.report("makeup_makeup_done", "3.7.0");
                makeupDone = true;
            }

            if (!glitterDone && round.editInfo.maskAdjusted(2802)) {
                EventReporter.report("makeup_glitter_done", "3.7.0");
                glitterDone = true;
            }

            if (!eyelinerDone && round.editInfo.maskAdjusted(2803)) {
                EventReporter.report("makeup_eyeliner_done", "3.7.0");
                eyelinerDone = true;
            }

            if (!foundationViewerDone && round.editInfo.hasViewerMaskColor(2800)) {
                EventReporter.report("makeup_skin_viewer_done", "3.7.0");
                foundationViewerDone = true;
            }

            if (!makeupViewerDone && round.editInfo.hasViewerMaskColor(2801)) {
                EventReporter.report("makeup_makeup_viewer_done", "3.7.0");
                makeupViewerDone = true;
            }

            if (!glitterViewerDone && round.editInfo.hasViewerMaskColor(2802)) {
                EventReporter.report("makeup_glitter_viewer_done", "3.7.0");
                glitterViewerDone = true;
            }

            if (!eyelinerViewerDone && round.editInfo.hasViewerMaskColor(2803)) {
                EventReporter.report("makeup_eyeliner_viewer_done", "3.7.0");
                eyelinerViewerDone = true;
            }

            // Adds every non-viewer hex used for the layer in every round into one set. Duplicates
            // across faces are merged, so each color is reported once per layer.
            round.editInfo.getNotViewerMaskColors(2800, foundationNotViewerColorSet);
            round.editInfo.getNotViewerMaskColors(2801, makeupNotViewerColorSet);
            round.editInfo.getNotViewerMaskColors(2802, glitterNotViewerColorSet);
            round.editInfo.getNotViewerMaskColors(2803, eyelinerNotViewerColorSet);
        }

        reportNotViewerColors(foundationNotViewerColorSet, "skin");
        reportNotViewerColors(makeupNotViewerColorSet, "makeup");
        reportNotViewerColors(glitterNotViewerColorSet, "glitter");
        reportNotViewerColors(eyelinerNotViewerColorSet, "eyeliner");
        trackDone(36, withEdit);
    }

    private void reportNotViewerColors(Set<String> colorSet, String prefix) {
        // Builds one event per distinct color, such as makeup_skin_<hex>_done.
        for (String color : colorSet) {
            EventReporter.report(String.format("makeup_%s_%s_done", prefix, color), "3.7.0");
        }
    }

    /***************** 遮罩力度相关 ********************/
    public float[] getMaskRadius(int v) {
        // Brush size in dp grows linearly with progress. Progress 50 gives (30 + 25) / 1.5 ≈ 36.7
        // dp, and progress 0 gives about 16.7 dp.
        float size = (v * 0.6f + 25.0f) / 1.5f;
        float maxRadius = ScreenUtils.dpToPx(size);
        if (selectedMenu != null) {
            if (selectedMenu.id == 2802) {
                // Glitter keeps the full shown radius but applies a smaller real radius: a fifth
                // as large as... rather, radius/2.5 in paint state and radius/2 in erase state. At
                // 36.7 dp that is about 14.7 dp or 18.3 dp.
                return new float[]{maxRadius, maxRadius / (((AttachableMenu) selectedMenu).state == 0 ? 2.5f : 2.0f)};
            } else if (selectedMenu.id == 2803) {
                // Eyeliner uses size/2.8 for both radii, so progress 50 gives about 13.1 dp.
                float minRadius = ScreenUtils.dpToPx(size / 2.8f);
                return new float[]{minRadius, minRadius};
            }
        }
        return new float[]{maxRadius, maxRadius};
    }

    private int getRealPaintAlpha(float degree) {
        if (selectedMenu != null) {
            // Maps strength to the real alpha per layer and state. With the default degrees:
            // foundation 0.7 gives 49 (state does not matter), makeup 0.7 gives 70 when painting
            // and 10 when erasing, glitter 1.0 gives 100 or 70, eyeliner 0.4 gives 102 or 12.
            boolean paintMode = ((AttachableMenu) selectedMenu).state == 0;
            switch (selectedMenu.id) {
                case 2801:
                    return (int) (paintMode ? degree * 100.0f : degree * 15.0f);
                case 2802:
                    return (int) (paintMode ? degree * 100.0f : degree * 70.0f);
                case 2803:
                    return (int) (degree * (paintMode ? 255.0f : 30.0f));
                default:
                    break;
            }
        }
        return (int) (degree * 70.0f);
    }

    private void showPaintWidthBriefly(boolean showPaintWidth) {
        if (maskControlView != null) {
            // Posting to the view applies the flag after pending UI work. The delayed hide then
            // turns the preview off 300 ms later.
            maskControlView.post(() -> {
                if (maskControlView != null) {
                    maskControlView.setShowPaintWidth(showPaintWidth);
                }
                if (!showPaintWidth) {
                    return;
                }
                ThreadUtils.runUiDelayed(() -> {
                    if (maskControlView != null) {
                        maskControlView.setShowPaintWidth(false);
                    }
                }, 300L);
            });
        }
    }

    // 遮罩吸色
    private void pickColorAt(float x, float y, boolean setColorAfterPick) {
        // Does nothing until the editor is ready, so early picker gestures are dropped.
        if (editor != null && editor.isReady()) {
            float[] dstPoint = new float[2];
            dstPoint[0] = x;
            dstPoint[1] = y;
            // Maps the screen point back into image pixels: first through the inverse view matrix,
            // then minus the transform offsets.
            activity.getTransformHelper().getInverseMatrix().mapPoints(dstPoint);
            dstPoint[0] -= activity.getTransformHelper().getOffsetX();
            dstPoint[1] -= activity.getTransformHelper().getOffsetY();

            Size orginBmpSize = editor.getImageHelper().getImageSize();
            // Clamps to valid pixel coordinates. On a 1000 px wide image, x = -12 becomes 0 and x
            // = 1003 becomes 999.
            dstPoint[0] = Math.min(Math.max(0.0f, dstPoint[0]), orginBmpSize.getWidth() - 1);
            dstPoint[1] = Math.min(Math.max(0.0f, dstPoint[1]), orginBmpSize.getHeight() - 1);

            editor.getImageHelper().pickColor(new Point((int) dstPoint[0], (int) dstPoint[1]),
                    new ColorPickTool.BitmapCallback() {
                        @Override
                        protected void onColorPicked(int targetColor) {
                            super.onColorPicked(targetColor);
                            ThreadUtils.runUi(() -> {
                                if (isDestroyed()) return;
                                setViewerColor(ColorUtils.toHexString(targetColor));
                                colorPickerView.setColor(targetColor);
                                // Preview samples update only the chip and the picker. The final
                                // sample also sets the mask color, caches and persists the hex,
                                // and marks the layer customized.
                                if (setColorAfterPick) {
                                    setMaskColor(targetColor);
                                    saveMenuColorHex(ColorUtils.toHexString(targetColor));    // 缓存颜色
                                    saveMenuColorsToPrefs();
                                    applyDefaultColorPrefs();
                                }
                            });
                        }
                    });
        }
    }

    private void initColorList() {
        // Starting preset index per layer: foundation 7, makeup 0, glitter 3, eyeliner 0.
        menuColorIndexMap.put(2800, 7);
        menuColorIndexMap.put(2801, 0);
        menuColorIndexMap.put(2802, 3);
        menuColorIndexMap.put(2803, 0);
        colorAdapter = new MakeupColorAdapter();
        colorAdapter.setSelectListener(colorSelectListener);
        colorAdapter.setReselectListener((position, item, userAction) -> {
            setPickerVisible(false);
        });
        rvColors.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        final SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvColors.getItemAnimator();
        if (itemAnimator != null) {
            // Turns off RecyclerView's change animation, so re-selecting colors does not
            // cross-fade items.
            itemAnimator.setSupportsChangeAnimations(false);
        }
        rvColors.setAdapter(colorAdapter);

        // 后台加载颜色配置
        ThreadUtils.runBackground(() -> {
            // The config loads in the background. The refresh is skipped if the panel was released
            // while it loaded.
            MakeupColorManager.getInstance().load();
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> {
                refreshColorList();
                refreshViewerColor();
            });
        });
    }

    private String getCurrentColorHex() {
        if (selectedMenu == null) {
            // 默认返回粉底的颜色
            String cacheHex = menuColorHexMap.get(2800);
            // An empty or missing cached hex falls back to the saved preference. The default
            // branch below covers eyeliner and any unknown id.
            return TextUtils.isEmpty(cacheHex) ? MakeupColorPrefs.getSkinColor() : cacheHex;
        }
        String cacheHex = menuColorHexMap.get(selectedMenu.id);
        switch (selectedMenu.id) {
            case 2800:
                return TextUtils.isEmpty(cacheHex) ? MakeupColorPrefs.getSkinColor() : cacheHex;
            case 2801:
                return TextUtils.isEmpty(cacheHex) ? MakeupColorPrefs.getMakeupColor() : cacheHex;
            case 2802:
                return TextUtils.isEmpty(cacheHex) ? MakeupColorPrefs.getGlitterColor() : cacheHex;
            default:
                return TextUtils.isEmpty(cacheHex) ? MakeupColorPrefs.getEyelinerColor() : cacheHex;
        }
    }

    // 缓存当前各分类的选择的颜色索引
    private void setMenuColorIndex(int colorIndex) {
        // Does nothing when no menu is selected.
        if (selectedMenu != null) {
            menuColorIndexMap.put(selectedMenu.id, colorIndex);
        }
    }

    @Override
    protected void onApplyPanel() {
        // Applying or going back throws away this panel's undo history.
        stepStack.clear();
        refreshProFlags();
        reportDoneEvents();
    }

    @Override
    protected void onBackPressed() {
        stepStack.clear();
        refreshProFlags();
        EventReporter.report("makeup_back", "3.7.0");
        trackBack(36);
    }

    // 添加一次step
    private void pushUndoStep() {
        // Stamps the live round with the layer being edited before copying it. Undo and redo read
        // adjustFuncId from the step to know which mask to reload. -1 is used when no menu is
        // selected.
        EditRound<RoundMakeupInfo> air = (EditRound<RoundMakeupInfo>) RoundPool.getInstance().findMakeupRound(getCurrentRoundId());
        if (null != air && null != air.editInfo) {
            air.editInfo.adjustFuncId = selectedMenu != null ? selectedMenu.id : -1;
        }
        EditRound<RoundMakeupInfo> copy = null != air ? air.instanceCopy() : null;
        // When there is no round, the step holds a null round, and applyFuncStep treats that as
        // deleting the round.
        FuncStep<RoundMakeupInfo> addedStep = new FuncStep<>(34, copy, EditStatus.selectedFace);
        stepStack.push(addedStep);

        refreshUndoState();
        updateProState(false);
    }

    private void pushStepIfEdited() {
        if (getEditInfo(true) == null) {
            return;
        }
        pushUndoStep();
    }

    private RoundMakeupInfo ensureEditInfo() {
        // Called before each slider drag. The round's editInfo is replaced by instanceCopy() of
        // the current one, or by a new RoundMakeupInfo when none exists, and the result is
        // returned.
        final EditRound<RoundMakeupInfo> round = getCurrentRound(true);
        RoundMakeupInfo roundMakeupInfo = getEditInfo(false);
        RoundMakeupInfo newInfo = roundMakeupInfo != null ? roundMakeupInfo.instanceCopy() : new RoundMakeupInfo(round.id);
        round.editInfo = newInfo;
        return newInfo;
    }

    // 更新
    private void updateMakeupRound(EditRound<RoundMakeupInfo> round) {
        EditRound<RoundMakeupInfo> collage = RoundPool.getInstance().findMakeupRound(round.id);
        // Copies the step's info into the pooled round that has the same id, instead of replacing
        // the round object.
        collage.editInfo.updateRoundInfo(round.editInfo);
    }

    private void saveMenuColorsToPrefs() {
        // Writes every layer's cached hex, not just the selected one. Empty entries keep their
        // saved value.
        String foundation = menuColorHexMap.get(2800);
        if (!TextUtils.isEmpty(foundation)) {
            MakeupColorPrefs.saveSkinColor(foundation);
        }
        String makeup = menuColorHexMap.get(2801);
        if (!TextUtils.isEmpty(makeup)) {
            MakeupColorPrefs.saveMakeupColor(makeup);
        }
        String glitter = menuColorHexMap.get(2802);
        if (!TextUtils.isEmpty(glitter)) {
            MakeupColorPrefs.saveGlitterColor(glitter);
        }
        String eyeliner = menuColorHexMap.get(2803);
        if (!TextUtils.isEmpty(eyeliner)) {
            MakeupColorPrefs.saveEyelinerColor(eyeliner);
        }
    }

    private void applyDefaultColorPrefs() {
        // Sets the customized flag for the selected layer only. refreshDefaultColor later uses
        // that flag to show the custom chip.
        if (selectedMenu != null) {
            switch (selectedMenu.id) {
                case 2800:
                    if (!MakeupColorPrefs.isSkinColorCustomized()) {
                        MakeupColorPrefs.markSkinColorCustomized();
                    }
                    break;
                case 2801:
                    if (!MakeupColorPrefs.isMakeupColorCustomized()) {
                        MakeupColorPrefs.markMakeupColorCustomized();
                    }
                    break;
                case 2802:
                    if (!MakeupColorPrefs.isGlitterColorCustomized()) {
                        MakeupColorPrefs.markGlitterColorCustomized();
                    }
                    break;
                case 2803:
                    if (!MakeupColorPrefs.isEyelinerColorCustomized()) {
                        MakeupColorPrefs.markEyelinerColorCustomized();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void addRoundCopy(EditRound<RoundMakeupInfo> editRound) {
        // Adds a copy to the pool. While the panel is showing, the copy also becomes
        // this.editRound, so later edits reach the pooled object.
        EditRound<RoundMakeupInfo> round = editRound.instanceCopy();
        RoundPool.getInstance().addMakeupRound(round);
        if (isShowing()) {     // 同步更改
            editRound = round;
            this.editRound = round;
        }
    }

    // undo...
    private void applyFuncStep(FuncStep<RoundMakeupInfo> step) {
        // When the target step is missing or has no round, the current round is removed from the
        // pool.
        if (step == null || step.round == null) { // 历史记录没有 删除
            RoundPool.getInstance().deleteMakeupRound(getCurrentRoundId());
            onRoundDeleted();
        } else {
            EditRound<RoundMakeupInfo> existRound = getCurrentRound(false);
            // If no round exists, a copy of the step's round is added. If the ids match, the
            // pooled round is updated in place. Different ids leave the pool unchanged.
            if (existRound == null) {
                // 之前的删除了，这次重新加上
                addRoundCopy(step.round);
            } else if (existRound.id == step.round.id) { // 更新
                updateMakeupRound(step.round);
            }
        }
    }

    private void restoreRoundStep(RoundStep<RoundMakeupInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            // Used for redo while the panel is hidden: the step's round is copied back into the
            // pool, and the step's result image is loaded.
            RoundPool.getInstance().addMakeupRound(step.round.instanceCopy());
        }
        if (null != step.roundImage) {
            loadRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void restoreRoundState(RoundStep<RoundMakeupInfo> step, RoundStep<RoundMakeupInfo> prevStep) {
        // Used for undo while hidden: the image from before this step is shown, or the original is
        // reset when there is none. Then this step's round is removed from the pool, or all makeup
        // rounds are cleared for a null step.
        if (null != prevStep && null != prevStep.roundImage) {
            loadRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            editor.getOriginModule().reset();
        }
        if (step == null) {
            RoundPool.getInstance().clearMakeupRound();
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().deleteMakeupRound(step.round.id);
        }
    }

    // undo触发
    @Override
    public void onUndoStep(EditStep step, EditStep prevStep) {
        // Steps from other panels are ignored. A null step is handled like one of this panel's own
        // steps.
        if (step == null || step.editType == 34) {
            if (isShowing()) {
                // The current step is read before prev() moves the cursor, because the layer to
                // reload is the one the undone step changed, while its mask path comes from the
                // earlier step.
                FuncStep<RoundMakeupInfo> curFuncStep = stepStack.peekCurrent();
                FuncStep<RoundMakeupInfo> preStep = stepStack.prev();
                applyFuncStep(preStep);
                int picAdjustedId = curFuncStep != null && curFuncStep.round != null ? curFuncStep.round.editInfo.adjustFuncId : -1;

                lockEdit();
                showLoading(true);

                ThreadUtils.runBackground(() -> {
                    // An empty or missing path for that layer clears its canvas slot, which is
                    // what undoing a layer's first stroke does.
                    loadMaskBitmap(picAdjustedId, preStep);
                    ThreadUtils.runUi(() -> {
                        if (isReleased()) {
                            return;
                        }
                        refreshAfterStep(picAdjustedId);
                        refreshUndoState();
                        refreshProFlags();
                        applyMaskTexture(picAdjustedId, true);
                        refreshMenuState();
                        showLoading(false);
                        unlockEdit();
                    });
                });
            } else {
                restoreRoundState((RoundStep) step, (RoundStep) prevStep);
                refreshProFlags();
            }
        }
    }

    private void refreshAfterStep(int ajustedId) {
        refreshSeekBars();
        // Ids of 0 or below, such as -1 for "no menu", skip the texture upload here.
        if (ajustedId > 0) {
            applyMaskTexture(ajustedId, true);
        }
    }

    @Override
    public void onRedoStep(EditStep step) {
        if (step == null || step.editType == 34) {
            if (isShowing()) {
                // For redo, both the adjusted layer and its mask path come from the step being
                // redone.
                FuncStep<RoundMakeupInfo> funcStep = stepStack.next();
                applyFuncStep(funcStep);
                int picAdjustedId = funcStep != null && funcStep.round != null ? funcStep.round.editInfo.adjustFuncId : -1;

                lockEdit();
                showLoading(true);

                ThreadUtils.runBackground(() -> {
                    loadMaskBitmap(picAdjustedId, funcStep);
                    ThreadUtils.runUi(() -> {
                        if (isReleased()) {
                            return;
                        }
                        refreshAfterStep(picAdjustedId);
                        refreshUndoState();
                        refreshProFlags();
                        applyMaskTexture(picAdjustedId, true);
                        refreshMenuState();
                        showLoading(false);
                        unlockEdit();
                    });
                });
            } else {
                // When hidden, redo only restores the pooled round and the result image. No mask
                // bitmaps are reloaded.
                restoreRoundStep((RoundStep) step);
                refreshProFlags();
            }
        }
    }

    @Override
    public void onRoundStepAdded(RoundStep step) {
        if (step != null) {
            // The step's round is added to the pool without copying it.
            RoundPool.getInstance().addMakeupRound(step.round);
        }
        refreshProFlags();
    }

    @Override
    public void onResumePanel() {
        // Pro flags are refreshed only when makeup has been used.
        if (isUsed()) {
            refreshProFlags();
        }
    }

    @Override
    protected void onShowPanel() {
        super.onShowPanel();
        // The order matters: strengths are reset before the first menu is selected, so the sliders
        // show the default degrees. pushUndoStep then adds a baseline step that undo can return
        // to.
        resetMaskMode();
        // 重置各功能的强度
        resetState();
        // 默认选中第一个功能
        selectFirstMenu();
        showGuide(null);
        // 第一次添加撤销
        pushUndoStep();
        // Then the selected face, mask visibility, undo buttons and sliders are brought in line
        // with the new baseline.
        refreshFaceSelect();
        updateRoundState();
        setMaskVisible(true);
        refreshUndoState();
        refreshProFlags();
        refreshSeekBars();
        // Preset selection is cleared first, so refreshViewerColor chooses either the custom chip
        // or the stored preset without leftovers.
        colorAdapter.clearSelection();
        // 刷新选中颜色
        refreshViewerColor();
        // The texture manager is set up on the makeup module's thread before the module is
        // enabled.
        resetRenderHelper();
        editor.getMakeupModule().setEnabled(true);
        showGuide(PanelType.MAKEUP);
        EventReporter.report("makeup_enter", "3.7.0");
        trackEnter(36);
    }

    private void resetState() {
        paintStrengthMap.clear();
        eraseStrengthMap.clear();
        skinDegree = 0.7f;
        makeupDegree = 0.7f;
        glitterDegree = 1.0f;
        eyelinerDegree = 0.4f;
    }

    private void refreshUndoState() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    // 切换当前功能
    private void selectFirstMenu() {
        menuAdapter.callSelectPosition(0);
    }

    private void resetRenderHelper() {
        if (editor != null) {
            editor.getMakeupModule().post(() -> MakeupTextureManager.init(activity.getTransformHelper()));
        }
    }

    @Override
    protected void onHidePanel() {
        super.onHidePanel();
        setPaletteVisible(false);
        setPickerVisible(false);
        updateRoundState();
        setMaskVisible(false);
        if (editor != null) {
            // Render modules and textures are released through queueEvent, so this runs on the
            // editor's render thread.
            editor.queueEvent(() -> {
                editor.getMakeupModule().release();
                editor.getCursorModule().release();
                MakeupTextureManager.release();
            });
        }
        if (null != maskControlView) {
            maskControlView.reset();
        }
        // Deletes the temp mask files written by saveMaskBitmap once the panel is closed.
        ThreadUtils.runBackground(TempFileManager::clear);
    }

    @Override
    protected void clearRenderFace() {
        if (editor != null) {
            editor.getMakeupModule().setTargetFace(-1);
        }
    }

    private void updateRoundState() {
        // Points the makeup module at the face of the current round.
        editor.getMakeupModule().setSelectedFace(getCurrentRoundId());
    }

    private void setMaskVisible(boolean on) {
        if (maskControlView != null) {
            maskControlView.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    private void updateProState(boolean onEditStateChanged) {
        // Pro is required only if a pro layer has strokes in some round and the user is not pro.
        proRequired = hasProMaskAdjusted() && !VipManager.getInstance().isPro();
        activity.setFuncPro(36, proRequired);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private boolean hasProMaskAdjusted() {
        if (menuList == null) {
            return false;
        }
        List<EditRound<RoundMakeupInfo>> roundList = RoundPool.getInstance().getMakeupEditRoundList();
        boolean hasProAdjusted = false;
        for (MenuBean menu : menuList) {
            // Non-pro menus always have usedPro cleared. A pro menu's usedPro is set if any round
            // has a mask for its id.
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }
            menu.usedPro = false;
            for (EditRound<RoundMakeupInfo> round : roundList) {
                if (round.editInfo.maskAdjusted(menu.id)) {
                    menu.usedPro = true;
                    hasProAdjusted = true;
                }
            }
        }
        return hasProAdjusted;
    }

    private void refreshMenuState() {
        if (selectedMenu == null) {
            return;
        }
        // A layer with no strokes in the current round is forced back to paint state and loses its
        // secondary (eraser) option. Only layers that already have a mask can show the eraser.
        boolean maskAdjusted = false;
        EditRound<RoundMakeupInfo> round = getCurrentRound(false);
        if (round != null && round.editInfo != null) {
            maskAdjusted = round.editInfo.maskAdjusted(selectedMenu.id);
        }
        if (!maskAdjusted) {
            ((AttachableMenu) selectedMenu).state = 0;
            setEraseMode(false);
            refreshBlurRatio();
        }
        ((AttachableMenu) selectedMenu).showSecond = maskAdjusted;
        // The adapter gets a payload that depends on whether the layer has a mask, then redraws
        // all items.
        menuAdapter.setNotifyPayload(maskAdjusted ? 11 : 18);
        menuAdapter.notifyDataSetChanged();
    }

    private void refreshBlurRatio() {
        // Sets blur per layer: glitter uses a larger ratio in paint state than in erase state.
        // Each branch then reapplies the current slider values, so radius and alpha match the new
        // layer and state.
        if (selectedMenu != null) {
            switch (selectedMenu.id) {
                case 2800:
                case 2801:
                    if (maskControlView != null) {
                        maskControlView.setBlurRatio(0.5f);
                        applyFunctionProgress(sbFunction.getProgress(), false);
                        applyDegree(sbDegree.getProgress());
                    }
                    break;
                case 2802:
                    if (maskControlView != null) {
                        boolean paintMode = ((AttachableMenu) selectedMenu).state == 0;
                        maskControlView.setBlurRatio(paintMode ? 1.25f : 1.0f);
                        applyFunctionProgress(sbFunction.getProgress(), false);
                        applyDegree(sbDegree.getProgress());
                    }
                    break;
                default:
                    if (maskControlView != null) {
                        maskControlView.setBlurRatio(0.58823526f);
                        applyFunctionProgress(sbFunction.getProgress(), false);
                        applyDegree(sbDegree.getProgress());
                    }
                    break;
            }
        }
    }

    private void resetMask() {
        if (maskControlView != null) {
            maskControlView.reset();
        }
    }

    private void setViewerColor(String hex) {
        viewerColor.setColor(hex);
    }

    private void setMaskColor(int color) {
        if (maskControlView != null) {
            maskControlView.setMaskColor(color);
        }
    }

    private void loadMaskBitmap(int menuId, FuncStep<RoundMakeupInfo> getPicAdjustedStep) {
        if (maskControlView != null) {
            String value = null;
            if (getPicAdjustedStep != null && getPicAdjustedStep.round != null) {
                // The mask path is read from the given step's round. A null step or round leaves
                // the path null, and the slot is then cleared.
                value = getPicAdjustedStep.round.editInfo.maskBitmapPathMap.get(menuId);
            }

            if (!TextUtils.isEmpty(value)) {
                Bitmap maskBitmap = BitmapUtil.decodeFile(value);
                maskControlView.setCanvasBitmap(getMaskIndex(menuId), maskBitmap);
                // The decoded bitmap is recycled as soon as setCanvasBitmap returns, so that call
                // must not keep the object.
                BitmapUtil.recycle(maskBitmap);
            } else {
                maskControlView.setCanvasBitmap(getMaskIndex(menuId), null);
            }
        }
    }

    /**
     * Canvas slot per layer. Unknown ids share eyeliner's slot 3.
     */
    private int getMaskIndex(int menuId) {
        switch (menuId) {
            case 2800:
                return 0;
            case 2801:
                return 1;
            case 2802:
                return 2;
            default:
                return 3;
        }
    }

    private RoundMakeupInfo getEditInfo(boolean addOrNot) {
        EditRound<RoundMakeupInfo> editRound = getCurrentRound(addOrNot);
        // Returns null when there is no round. With addOrNot true, a missing info is created
        // through ensureEditInfo. Otherwise the info is returned as it is, and it may be null.
        if (editRound == null) {
            return null;
        } else if (editRound.editInfo == null && addOrNot) {
            return ensureEditInfo();
        } else {
            return editRound.editInfo;
        }
    }

    private void resetMaskMode() {
        BaseMultiMaskControlView view = maskControlView;
        if (null != view) {
            view.setMode(4);
        }
    }

    private void setPaletteVisible(boolean visible) {
        if (paletteVisible == visible) {
            return;
        }
        if (visible) {
            // The palette takes the place of the preset list, and the custom chip is shown while
            // the palette is open.
            ivPalette.setSelected(true);
            rvColors.setVisibility((View.INVISIBLE));
            colorPaletteView.setVisibility(View.VISIBLE);
            setViewerColorVisible(true);
        } else {
            ivPalette.setSelected(false);
            rvColors.setVisibility((View.VISIBLE));
            colorPaletteView.setVisibility(View.INVISIBLE);
        }
        paletteVisible = visible;
    }

    private void setViewerColorVisible(boolean visible) {
        viewerColor.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setPickerVisible(boolean visible) {
        // Compares against the picker's actual visibility. Hiding a picker that was never created
        // returns early without creating it.
        if (visible == (colorPickerView != null && colorPickerView.getVisibility() == View.VISIBLE)) {
            return;
        }
        showColorPicker(visible);
        ivPicker.setSelected(visible);
    }

    private void showColorPicker(boolean visible) {
        initColorPicker();
        // Each toggle resets the picker and hides its color preview before the new visibility is
        // set.
        hideColorPicker();
        colorPickerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void initColorPicker() {
        if (colorPickerView == null) {
            colorPickerView = new ColorPickerControlView(activity);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Starts visible. showColorPicker sets the requested visibility right after this.
            colorPickerView.setVisibility(View.VISIBLE);
            colorPickerView.setTransformHelper(activity.getTransformHelper());
            colorPickerView.setColorPickerListener(colorPickerListener);
            getControlLayout().addView(colorPickerView, layoutParams);
        }
    }

    private void saveMenuColorHex(String hex) {
        if (selectedMenu != null) {
            menuColorHexMap.put(selectedMenu.id, hex);
        }
    }

    private void setEraseMode(boolean eraseMode) {
        // Erase mode turns the mask view's pencil off and shows the eraser icon. Paint mode does
        // the reverse.
        setPencilMode(!eraseMode);
        setEraserIcon(eraseMode);
    }

    private void setEraserIcon(boolean eraserMode) {
        ivFunction.setImageResource(eraserMode ? R.drawable.photoedit_icon_bar_eraser : R.drawable.photoedit_icon_bar_pencil);
    }

    private void setPencilMode(boolean on) {
        if (maskControlView != null) {
            maskControlView.setPencil(on);
        }
    }

    private void setViewerMode(boolean open) {
        // Only switching the custom chip on reports a viewer event. Switching it off only updates
        // the chip and the flag.
        if (open) {
            viewerColor.select();
        } else {
            viewerColor.unselect();
        }
        viewerMode = open;
        if (selectedMenu != null && open) {
            EventReporter.report(String.format("makeup_%s_viewer", selectedMenu.innerName), "3.7.0");
        }
    }

    /**
     * Default brush-size ratio: 0.5 for foundation and makeup, 0.3 for glitter and eyeliner.
     */
    private float getDefaultFunctionRatio(int menuId) {
        switch (menuId) {
            case 2800:
            case 2801:
                return 0.5f;
            default:
                return 0.3f;
        }
    }

    private float getDefaultDegree(int menuId) {
        switch (menuId) {
            case 2800:
            case 2801:
                return 0.7f;
            case 2802:
                return 1f;
            default:
                return 0.4f;
        }
    }

    public void setDegree(int menuId, float degree) {
        // Unknown ids are ignored, while getDegree returns eyeliner's value for them.
        switch (menuId) {
            case 2800:
                skinDegree = degree;
                break;
            case 2801:
                makeupDegree = degree;
                break;
            case 2802:
                glitterDegree = degree;
                break;
            case 2803:
                eyelinerDegree = degree;
                break;
            default:
                break;
        }
    }

    private Float getDegree(int menuId) {
        switch (menuId) {
            case 2800:
                return skinDegree;
            case 2801:
                return makeupDegree;
            case 2802:
                return glitterDegree;
            default:
                return eyelinerDegree;
        }
    }

    public void saveMaskBitmap() {
        // Runs on a background thread from onFinish. It stops without recording anything if there
        // is no edit info, the bitmap is not valid, or the file write fails.
        if (selectedMenu != null && maskControlView != null) {
            RoundMakeupInfo editInfo = getEditInfo(true);
            if (editInfo == null) {
                return;
            }
            Bitmap maskBitmap = maskControlView.getCanvasBitmap(getMaskIndex(selectedMenu.id));
            if (!BitmapUtil.isBitmapValid(maskBitmap)) {
                return;
            }
            String path = TempFileManager.newTempPath();
            if (!BitmapFileUtil.saveBitmap(maskBitmap, path)) {
                return;
            }
            // Stores the path, the color with its viewer flag, and the near-transparent flag, each
            // keyed by this layer's id. Undo, redo and the event reports read these later.
            editInfo.putMakeupMaskBitmapPath(selectedMenu.id, path);
            RoundMakeupInfo.Pair colorPair = new RoundMakeupInfo.Pair<>(viewerMode, ColorUtils.toHexString(maskControlView.getMaskColor()));
            editInfo.putMakeupMaskColor(selectedMenu.id, colorPair);
            boolean closeToTransparent = maskControlView.isCloseToTransparent();
            editInfo.putMaskCloseToTransparent(selectedMenu.id, closeToTransparent);
        }
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.MAKEUP;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_makeup_panel;
    }

    @Override
    protected EditRound<RoundMakeupInfo> createRound(int id) {
        // A new round starts with an empty RoundMakeupInfo and goes into the pool right away.
        EditRound<RoundMakeupInfo> air = new EditRound<>(id);
        air.editInfo = new RoundMakeupInfo(air.id);
        RoundPool.getInstance().addMakeupRound(air);
        return air;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteMakeupRound(id);
    }

    @Override
    public int getFuncType() {
        return 34;
    }

    @Override
    public boolean isProLocked() {
        return proRequired;
    }

    @Override
    public void onPause() {
        super.onPause();
        resetMask();
    }

    @Override
    public void onSaveCheck() {
        // Nothing is reported unless makeup was used in this editing session.
        if (!isUsed()) {
            return;
        }

        List<EditRound<RoundMakeupInfo>> roundList = RoundPool.getInstance().getMakeupEditRoundList();
        boolean skinDone = false;
        boolean makeupDone = false;
        boolean glitterDone = false;
        boolean eyelinerDone = false;
        boolean withEdit = false;

        boolean foundationViewerDone = false;
        boolean makeupViewerDone = false;
        boolean glitterViewerDone = false;
        boolean eyelinerViewerDone = false;
        // Same once-per-event pattern as reportDoneEvents, with the save event names. markFuncUsed
        // runs only when some round has a mask.
        for (EditRound<RoundMakeupInfo> round : roundList) {
            if (!withEdit && round.editInfo.maskAdjusted()) {
                EventReporter.report("savewith_makeup", "3.7.0");
                withEdit = true;
            }

            if (!skinDone && round.editInfo.maskAdjusted(2800)) {
                EventReporter.report("savewith_makeup_skin", "3.7.0");
                skinDone = true;
            }

            if (!makeupDone && round.editInfo.maskAdjusted(2801)) {
                EventReporter.report("savewith_makeup_makeup", "3.7.0");
                makeupDone = true;
            }

            if (!glitterDone && round.editInfo.maskAdjusted(2802)) {
                EventReporter.report("savewith_makeup_glitter", "3.7.0");
                glitterDone = true;
            }

            if (!eyelinerDone && round.editInfo.maskAdjusted(2803)) {
                EventReporter.report("savewith_makeup_eyeliner", "3.7.0");
                eyelinerDone = true;
            }

            if (!foundationViewerDone && round.editInfo.hasViewerMaskColor(2800)) {
                EventReporter.report("makeup_skin_viewer_save", "3.7.0");
                foundationViewerDone = true;
            }

            if (!makeupViewerDone && round.editInfo.hasViewerMaskColor(2801)) {
                EventReporter.report("makeup_makeup_viewer_save", "3.7.0");
                makeupViewerDone = true;
            }

            if (!glitterViewerDone && round.editInfo.hasViewerMaskColor(2802)) {
                EventReporter.report("makeup_glitter_viewer_save", "3.7.0");
                glitterViewerDone = true;
            }

            if (!eyelinerViewerDone && round.editInfo.hasViewerMaskColor(2803)) {
                EventReporter.report("makeup_eyeliner_viewer_save", "3.7.0");
                eyelinerViewerDone = true;
            }
        }

        if (withEdit) {
            markFuncUsed(36);
        }

        trackSave(36, withEdit);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (editor == null) {
            return;
        }
        // While a finger is down the makeup module has no selected face. The current round's face
        // is restored on ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getMakeupModule().setSelectedFace(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getMakeupModule().setSelectedFace(getCurrentRoundId());
        }
    }

    /*****************************mask 处理*****************************/
    private void onMaskTouch(boolean isDown, float[] xy) {
        // 过滤快速点击
        if (ClickThrottle.isTooFrequent(41L) && isDown) {
            // Only down events within 41 ms of the last click are dropped. Move and up events
            // always go through.
            return;
        }

        // The overlay blocks other touches while the finger is down and lets them through again on
        // release.
        viewInterceptTouch.setVisibility(isDown ? View.VISIBLE : View.INVISIBLE);

        // Work runs on the makeup module's thread. The texture upload is synchronous here because
        // this block already runs there.
        editor.getMakeupModule().post(() -> {
            if (isReleased()) {
                return;
            }
            if (isShowing()) {
                if (selectedMenu != null) {
                    applyMaskTexture(selectedMenu.id, false);
                }
                // The cursor is shown only while the finger is down. maskDrawListener draws it
                // mapped to the current image rect.
                editor.getCursorModule().setShowing(isDown);
                editor.getCursorModule().draw(xy, activity.touchView.getImageRect(), maskDrawListener);
            }
        });
    }

    protected void applyMaskTexture(int menuId, boolean async) {
        Runnable runnable = () -> {
            if (isShowing() && !isReleased()) {
                // Uploads the layer's current canvas bitmap as a texture in its slot and hands it
                // to the matching setter. Any other id creates a texture but does not assign it.
                // Nothing happens once the panel is hidden or released.
                Bitmap mask = maskControlView.getCanvasBitmap(getMaskIndex(menuId));
                int textureId = MakeupTextureManager.createTexture(mask, getMenuIndex(menuId));
                switch (menuId) {
                    case 2800:
                        editor.getMakeupModule().setSkinMaskTexture(textureId);
                        break;
                    case 2801:
                        editor.getMakeupModule().setMakeupMaskTexture(textureId);
                        break;
                    case 2802:
                        editor.getMakeupModule().setGlitterMaskTexture(textureId);
                        break;
                    case 2803:
                        editor.getMakeupModule().setEyelinerMaskTexture(textureId);
                        break;
                    default:
                        break;
                }
                // Only async calls request a render. The sync path runs inside onMaskTouch's
                // posted block on the module's thread.
                if (async) {
                    editor.requestRender();
                }
            }
        };
        // 异步
        if (async) {
            // Async calls are queued on the editor's render thread through queueEvent.
            editor.queueEvent(runnable);
        } else {
            runnable.run();
        }
    }
}
