/*
 * Runs the face-reshape panel of the image editor. A category row (in the activity's bottom menu
 * list) and a sub-item row (faceRecycler) choose which intensity slot the visible slider edits.
 * Slider moves write into the PersonFace of the current round for EditStatus.selectedFace and
 * request a render. Each finished change snapshots that round from RoundPool into a FuncStep on
 * stepStack, and undo/redo replay those snapshots through restoreFaceRound. Saved FaceEditRecords
 * hold copies of the left/right intensity arrays and the shape mode, and loading one writes them
 * back. onViewCreated must bind the views before most methods run, because nearly all of them
 * dereference the seek bars and recyclers.
 */
package app.image.edit.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.util.ArrayMap;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundFaceInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.record.FaceEditRecord;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HalfFaceSelectView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.beauty.menu.EditOverlay;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.edit.panel.EditBase;
import app.edit.panel.EditRecordPanel;
import app.menu.config.MenuConfig;
import app.prefs.PrettyUpStore;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.SimpleMenuAdapter;
import app.ui.binding.FaceMenuBinding;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import ui.inflate.ViewInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Rounds carry RoundFaceInfo and saved records are FaceEditRecord, so every record callback from
 * EditRecordPanel below receives that record type.
 */
@SuppressLint("NonConstantResourceId")
public class FaceRetouchPanel extends EditRecordPanel<RoundFaceInfo, FaceEditRecord> {
    public FaceMenuBinding binding;
    public SmartRecyclerView faceRecycler;
    public SmartRecyclerView menuRecycler;
    /**
     * Shown whenever isSingleDirection() is true; its progress is centred, so values below zero
     * map to intensities below 0.5 (see applyIntensity and refreshSeekBarValues).
     */
    public AdjustBubbleSeekBar oneDirSeekBar;
    /**
     * Shown when the selected face item has isOneDir set; its progress maps linearly onto an
     * intensity from 0 to 1.
     */
    public AdjustBubbleSeekBar twoDirSeekBar;
    public ImageView compareView;
    public SmartRecyclerView mainRecycler;
    public TextView titleView;
    public TextView subtitleView;
    public ConstraintLayout onekeyButton;
    public TextView onekeyNameView;
    public ImageView onekeyProIcon;
    public HalfFaceSelectView halfFaceSelectView;
    public BottomTabAdapter<MenuBean> menuAdapter;
    public SmoothLinearLayoutManager menuLayoutManager;
    public SimpleMenuAdapter retouchAdapter;
    /**
     * Built by MenuConfig; prepareEdit may insert the MENU_MY_EDIT entry at index 0, which shifts
     * every later category position by one.
     */
    public List<MenuBean> menuBeans;
    /**
     * Its id indexes the leftIntensities/rightIntensities arrays; while it is null the sliders are
     * hidden and applyIntensity does nothing.
     */
    public FaceMenuBean selectedFaceMenu;
    /**
     * Compared against RESHAPE_TYPE_SHAPE to switch to shape-mode handling, where the sub-item
     * follows the face's stored shapeMode instead of a remembered position.
     */
    public MenuBean selectedMenu;
    /**
     * Set by refreshMenuState and returned by isPreviewing.
     */
    public boolean hasProEdits;
    /**
     * Set as soon as a valid menu id is read from the intent, so the intent is acted on at most
     * once per panel instance, even when no menu matches.
     */
    public boolean autoMenuApplied;
    /**
     * Maps a category id to the last sub-item position picked in it; onHide clears it, so the
     * memory only lasts while the panel stays shown.
     */
    public final Map<Integer, Integer> menuPositions = new ArrayMap<>(8);
    /**
     * 面部强度模式
     */
    public int intensityMode = 1;

    public final View.OnClickListener onekeyClickListener = view -> onOnekeyClick(view);

    /**
     * The one-key button is built here rather than in onViewCreated; it only touches activity
     * views, so it exists before the panel's own layout is bound.
     */
    public FaceRetouchPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
        initOneKeyButton();
    }

    /**
     * Handles top-level category taps: it picks either the saved-records view or a sub-item list
     * and restores that list's selection.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuClickListener
            = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean fromUser) {
            scrollMenuToPosition(position);
            // The My Edit tab shows the saved-records panel instead of a sub-item list, so
            // selectedMenu keeps the previous category.
            if (item.id == MenuConst.MENU_MY_EDIT) {
                setPanelVisible(true);
            } else {
                setPanelVisible(false);
                selectedMenu = item;
                retouchAdapter.setItems(item.subMenuBeans, true);
                // For the shape category the selected item comes from the current face's
                // shapeMode, because each face keeps its own shape.
                if (selectedMenu.id == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
                    updateSelectedFaceMenu();
                    updateHalfFaceIcons(selectedFaceMenu.getHalfFace(EditStatus.selectedFace));
                    refreshSeekBarValues();
                    trackFaceMenuEvent();
                } else {
                    // Other categories return to the sub-item last picked in them, or to the first
                    // item when none is stored.
                    Integer position0 = menuPositions.get(selectedMenu.id);
                    retouchAdapter.callSelectPosition(position0 != null ? position0 : 0);
                }
            }
            return true;
        }
    };

    public final SelectableAdapter.SelectionListener<MenuBean> faceMenuClickListener
            = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean fromUser) {
            // A user tap scrolls smoothly to the item. A programmatic selection jumps there
            // quickly, but only when no smooth scroll is already running, so it does not cut one
            // short.
            if (fromUser) {
                showSlimTip(item);
                faceRecycler.smartShow(position);
            } else if (!faceRecycler.isSmoothScrolling()) {
                faceRecycler.smartShowQuickly(position);
            }
            selectedFaceMenu = (FaceMenuBean) item;
            updateHalfFaceIcons(selectedFaceMenu.getHalfFace(EditStatus.selectedFace));
            updateSeekBars();
            // Picking a new item closes the half-face picker and clears the selected state of both
            // start icons.
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            twoDirSeekBar.getStartIv().setSelected(false);
            oneDirSeekBar.getStartIv().setSelected(false);
            // Stores the position under the current category; this needs selectedMenu to be set,
            // which the category listener does first.
            menuPositions.put(selectedMenu.id, position);

            showShapeSelectTip();

            // Only a user tap on a shape item changes the face's shapeMode and pushes an undo
            // step. Programmatic selections, such as the one from updateSelectedFaceMenu, leave
            // the shape and the undo history alone.
            if (fromUser && isShapeSupported(selectedFaceMenu.id)) {
                setFaceShapeMode(selectedFaceMenu.id);
                pushUndoStep();
            }

            refreshSeekBarValues();
            refreshEditedMarks();
            requestRender();
            trackFaceMenuEvent();
            return true;
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Each change writes the intensity and requests a render, so the preview follows the
            // drag; the undo step is only pushed when the touch ends.
            applyIntensity(progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            hideHalfFaceSelect();
            // Creates the PersonFace (and a round if needed) when the drag starts; applyIntensity
            // itself never creates one and returns early without it.
            getPersonFace(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            // Writes the released progress once more before the state is captured, so the undo
            // step pushed below holds the final value.
            applyIntensity(seekBar.getProgress());
            // Order matters: a linked record that no longer matches the new values is detached
            // before pushUndoStep snapshots the round.
            clearStaleRecord();
            pushUndoStep();
            refreshEditedMarks();
            refreshMenuState();
            updateResetButton();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public final AdjustBubbleSeekBar.ClickListener seekBarClickListener = new AdjustBubbleSeekBar.ClickListener() {
        @Override
        public void onStartClick() {
            // The start icon only toggles the half-face picker for items that support editing each
            // side of the face separately.
            if (selectedFaceMenu == null || !selectedFaceMenu.supportHalfFace) {
                return;
            }

            // Toggles the picker and mirrors the new state onto both bars' start icons, so
            // whichever bar is visible shows it.
            int visibility = halfFaceSelectView.isShown() ? View.INVISIBLE : View.VISIBLE;
            halfFaceSelectView.setVisibility(visibility);
            twoDirSeekBar.getStartIv().setSelected(visibility == View.VISIBLE);
            oneDirSeekBar.getStartIv().setSelected(visibility == View.VISIBLE);
        }

        @Override
        public void onEndClick() {
        }
    };

    /**
     * Selects the category first so the sub-item list holds its items, then selects the sub-item;
     * the scroll is posted so it runs after the face list lays out.
     */
    private void applyMenuSelection(MenuBean menu, MenuBean subMenu, int subIndex) {
        menuAdapter.callSelectItem(menu);
        retouchAdapter.selectMenu(subMenu);
        faceRecycler.post(() -> scrollMenuToMiddle(subIndex));
    }

    /**
     * Reads "faceMenuId" from the intent's panelMap. The id may name either a category or a
     * sub-item. The method returns false when there is no intent or map, when editing resumes from
     * a last edit, when it has already run, or when the id is missing, not an Integer, negative or
     * unmatched.
     */
    public final boolean applyFaceMenuFromIntent() {
        BaseEditMedia editMedia = activity.editMedia;
        FeatureIntent fi = editMedia.featureIntent;
        if (fi == null || fi.panelMap == null || editMedia.fromLastEdit() || autoMenuApplied) {
            return false;
        } else {
            Object menuId = activity.editMedia.featureIntent.panelMap.get("faceMenuId");
            int id = menuId instanceof Integer ? (int) menuId : -1;
            if (id < 0) return false;
            // Set before the search, so an id that matches nothing is still not tried again.
            autoMenuApplied = true;
            MenuBean parent = null;
            MenuBean child = null;
            int childIndex = 0;
            for (MenuBean menu : menuBeans) {
                // A category match leaves child null and childIndex 0. A sub-item match, for
                // example the third item of category X, gives parent X, that item, and index 2.
                if (menu.id == id) {
                    parent = menu;
                    break;
                } else if (menu.subMenuBeans != null) {
                    for (int i = 0; i < menu.subMenuBeans.size(); i++) {
                        if (menu.subMenuBeans.get(i).id == id) {
                            parent = menu;
                            child = menu.subMenuBeans.get(i);
                            childIndex = i;
                            break;
                        }
                    }
                    // The inner break only leaves the sub-item loop; this check stops the category
                    // scan as well.
                    if (child != null) break;
                }
            }
            if (parent == null) return false;
            MenuBean finalParent = parent;
            MenuBean finalChild = child;
            int finalChildIndex = childIndex;
            // Posted so the selection runs after menuRecycler has laid out; the copies are needed
            // because the lambda can only capture effectively final locals.
            menuRecycler.post(() -> applyMenuSelection(finalParent, finalChild, finalChildIndex));
            return true;
        }
    }

    /**
     * The null check lets this run before initHalfFaceSelect has created the picker.
     */
    public final void hideHalfFaceSelect() {
        if (halfFaceSelectView != null && halfFaceSelectView.getVisibility() == View.VISIBLE) {
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            twoDirSeekBar.getStartIv().setSelected(false);
            oneDirSeekBar.getStartIv().setSelected(false);
        }
    }

    public final void onHalfFaceChanged(int mode) {
        if (selectedMenu != null && selectedFaceMenu != null && mode == 1) {
        }
    }

    /**
     * Only acts in the shape category. It picks the sub-item matching the face's normalized
     * shapeMode, or the natural shape when the face has no PersonFace yet.
     */
    public final void updateSelectedFaceMenu() {
        if (selectedMenu == null || selectedMenu.id != FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
            return;
        }
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        int shapeMode = person != null
                ? normalizeShapeMode(person.shapeMode)
                : FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        selectedFaceMenu = (FaceMenuBean) retouchAdapter.findMenuById(shapeMode);
        updateSeekBars();
    }

    /**
     * Gives the shape that a new PersonFace starts with: the selected item when a supported shape
     * is selected in the shape category, otherwise natural.
     */
    public final int getShapeMode() {
        if (selectedMenu != null && selectedMenu.id == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal() && selectedFaceMenu != null && isShapeSupported(selectedFaceMenu.id)) {
            return selectedFaceMenu.id;
        } else {
            return FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
    }

    /**
     * Does nothing for unsupported ids or when the face has no PersonFace; it never creates one.
     */
    public final void setFaceShapeMode(int shapeId) {
        if (!isShapeSupported(shapeId)) return;
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person != null) {
            person.shapeMode = shapeId;
        }
    }

    /**
     * Five ids count as shapes: natural, oval, rectangle, round and jawline.
     */
    public final boolean isShapeSupported(int shapeId) {
        return shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    /**
     * Returns the four named non-natural shapes unchanged and maps every other id to natural; a
     * stored id that is not a shape therefore reads as natural.
     */
    public final int normalizeShapeMode(int shapeId) {
        if (shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        } else if (shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        } else if (shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        } else if (shapeId == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            return FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        } else {
            return FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
    }

    /**
     * Also stores the mode in intensityMode, which applyIntensity and refreshSeekBarValues read,
     * so call it before refreshing the slider value.
     */
    public final void updateHalfFaceIcons(int mode) {
        intensityMode = mode;
        twoDirSeekBar.setStartIcon(getHalfFaceIcon(mode));
        oneDirSeekBar.setStartIcon(getHalfFaceIcon(mode));
        halfFaceSelectView.setSelectedIndex(mode);
    }

    /**
     * The chosen mode is stored on the menu item keyed by the selected face, so each face
     * remembers its own side per item. The slider then reloads to show that side's value.
     */
    public final void onHalfFaceSelected(int mode) {
        if (selectedFaceMenu != null) {
            selectedFaceMenu.putHalfFace(EditStatus.selectedFace, mode);
        }
        updateHalfFaceIcons(mode);
        refreshSeekBarValues();
        onHalfFaceChanged(mode);
        ThreadUtils.runOnUi(() -> hideHalfFaceSelectTip());
    }

    private void hideHalfFaceSelectTip() {
        // Runs from a posted callback, so it returns if the panel went inactive in between.
        if (isInactive()) return;
        halfFaceSelectView.setVisibility(View.INVISIBLE);
        twoDirSeekBar.getStartIv().setSelected(false);
        oneDirSeekBar.getStartIv().setSelected(false);
    }

    /**
     * Acts only for the five shape ids, and shows the tip at most once, as tracked by the
     * persisted "EDIT.Retouch" flag.
     */
    public final void showSlimTip(MenuBean item) {
        if (!(item.id == FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || item.id == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || item.id == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || item.id == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || item.id == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal())) {
            return;
        }
        if (!PrettyUpStore.readBoolean("EDIT.Retouch", false)) {
            // Shifts the tip up by 30dp and keeps it for 2000 ms.
            int off = -ScreenUtils.dpToPx(30.0f);
            activity.showTip(getString(R.string.edit_beauty_body_silm_tip), off, 2000L);
            PrettyUpStore.writeBoolean("EDIT.Retouch", true);
        }
    }

    /**
     * Mode 1, or an item without half-face support, writes both sides; mode 2 writes only the left
     * and mode 3 only the right. Any other mode writes nothing but still requests a render.
     */
    public final void applyIntensity(int progress) {
        if (selectedFaceMenu == null) return;
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person == null) return;

        float progressValue;
        if (isSingleDirection()) {
            // The bar is centred: with a max of 100, progress -100 gives 0, 0 gives 0.5, 50 gives
            // 0.75 and 100 gives 1.0.
            progressValue = (progress * 0.5f) / oneDirSeekBar.getMax() + 0.5f;
        } else {
            // Linear mapping: with a max of 100, progress 40 gives 0.4.
            progressValue = progress * 1.0f / twoDirSeekBar.getMax();
        }
        if (intensityMode == 1 || !selectedFaceMenu.supportHalfFace) {
            person.leftIntensities[selectedFaceMenu.id] = progressValue;
            person.rightIntensities[selectedFaceMenu.id] = progressValue;
        } else if (intensityMode == 2) {
            person.leftIntensities[selectedFaceMenu.id] = progressValue;
        } else if (intensityMode == 3) {
            person.rightIntensities[selectedFaceMenu.id] = progressValue;
        }
        requestRender();
    }

    /**
     * The bar that is not in use is always made INVISIBLE, so at most one slider shows at a time.
     */
    public final void setSeekBarsVisibility(int visibility) {
        if (isSingleDirection()) {
            oneDirSeekBar.setVisibility(visibility);
            twoDirSeekBar.setVisibility(View.INVISIBLE);
        } else {
            oneDirSeekBar.setVisibility(View.INVISIBLE);
            twoDirSeekBar.setVisibility(visibility);
        }
    }

    /**
     * True when nothing is selected or the item is not flagged isOneDir; it selects oneDirSeekBar
     * and the centred mapping.
     */
    public final boolean isSingleDirection() {
        return selectedFaceMenu == null || !selectedFaceMenu.isOneDir;
    }

    /**
     * Binds views first, because initMenus and initHalfFaceSelect use the seek bars and recyclers,
     * and both bars share one progress listener and one click listener.
     */
    @Override
    public void onViewCreated() {
        binding = FaceMenuBinding.bind(contentView);
        faceRecycler = binding.menusList;
        oneDirSeekBar = binding.faceSeekBar;
        twoDirSeekBar = binding.faceOneDirSeekBar;
        mainRecycler = binding.recordsList;
        titleView = binding.recordsEmptyText;
        subtitleView = binding.recordsTipText;
        // The compare button and menuRecycler belong to the activity rather than this panel's
        // layout, which is why onShow reattaches this panel's layout manager and adapter to
        // menuRecycler.
        compareView = activity.compareButton;
        menuRecycler = activity.bottomMenuList;

        twoDirSeekBar.hideStartIcon();
        twoDirSeekBar.hideEndIcon();
        oneDirSeekBar.hideStartIcon();
        oneDirSeekBar.hideEndIcon();
        oneDirSeekBar.setSeekBarListener(seekBarListener);
        twoDirSeekBar.setSeekBarListener(seekBarListener);
        oneDirSeekBar.setClickListener(seekBarClickListener);
        twoDirSeekBar.setClickListener(seekBarClickListener);

        initMenus();
        initHalfFaceSelect();
        bindViews(mainRecycler, titleView, subtitleView);
    }

    public final void initMenus() {
        menuBeans = new ArrayList<>(8);
        MenuConfig.addReshapeMenus(menuBeans);
        // Once a face record has been saved, the My Edit tab is added before the adapter receives
        // the list.
        if (EditStatus.savedFaceEditRecord) {
            prepareEdit();
        }

        menuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setListener(menuClickListener);

        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        menuRecycler.setLayoutManager(menuLayoutManager);
        // Turning off change animations stops the item cross-fade when refreshEditedMarks calls
        // notifyItemChanged.
        if (menuRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);

        retouchAdapter = new SimpleMenuAdapter();
        retouchAdapter.setProEnabled(true);
        retouchAdapter.setEditMode(true);
        retouchAdapter.setItemMargin(12);
        retouchAdapter.setListener(faceMenuClickListener);
        retouchAdapter.setRecordKey("face");
        faceRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        if (faceRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) faceRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        faceRecycler.setAdapter(retouchAdapter);
    }

    /**
     * The default selection is the RESHAPE_TYPE_FACE category; if no such category exists, nothing
     * is selected.
     */
    public final void selectFaceMenu() {
        for (MenuBean m : menuBeans) {
            if (m.id == FaceEnum.RESHAPE_TYPE_FACE.ordinal()) {
                menuAdapter.callSelectItem(m);
                break;
            }
        }
        onHalfFaceChanged(intensityMode);
    }

    /**
     * The start icon appears only while the panel is visible and the item supports half-face
     * editing; otherwise the picker is hidden as well.
     */
    public final void updateSeekBars() {
        if (!isViewVisible() || selectedFaceMenu == null || !selectedFaceMenu.supportHalfFace) {
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            oneDirSeekBar.hideStartIcon();
            twoDirSeekBar.hideStartIcon();
        } else {
            oneDirSeekBar.showStartIcon();
            twoDirSeekBar.showStartIcon();
        }
    }

    /**
     * The picker is added to the activity root, pinned to its top-start corner, and starts hidden;
     * its real position is set after layout.
     */
    public final void initHalfFaceSelect() {
        halfFaceSelectView = new HalfFaceSelectView(activity);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.startToStart = ConstraintSet.PARENT_ID;
        layoutParams.topToTop = ConstraintSet.PARENT_ID;
        halfFaceSelectView.setVisibility(View.INVISIBLE);
        twoDirSeekBar.getStartIv().setSelected(false);
        oneDirSeekBar.getStartIv().setSelected(false);
        activity.rootLayout.addView(halfFaceSelectView, layoutParams);
        halfFaceSelectView.setCallback((mode) -> onHalfFaceSelected(mode));
        updateSeekBars();

        // Posted because the seek bar's screen location is only known after layout.
        contentView.post(() -> positionHalfFaceSelect());
    }

    /**
     * Places the picker 16dp from the left and 140dp above the start icon; for example, an icon at
     * y 1500 px on a 3x density screen gives y = 1500 - 420 = 1080.
     */
    private void positionHalfFaceSelect() {
        if (isInactive()) return;

        int[] location = new int[2];
        oneDirSeekBar.getStartIv().getLocationOnScreen(location);
        float targetX = ScreenUtils.dpToPx(16.0f);
        float targetY = location[1] - ScreenUtils.dpToPx(140.0f);
        halfFaceSelectView.setX(targetX);
        halfFaceSelectView.setY(targetY);
    }

    public final void showHalfFaceTip() {
        EditOverlay.showOverlay(activity);
    }

    /**
     * Runs from a posted callback and returns if the panel is inactive; otherwise it shows the
     * overlay through showHalfFaceTip.
     */
    private void hideFaceTip() {
        if (isInactive()) return;
        showHalfFaceTip();
    }

    @Override
    public void onDetectResult(boolean hasFace) {
        super.onDetectResult(hasFace);
        loadFaceData(true);
    }

    /**
     * Reads the detection array for the current round id. A null array or a first value of 0 posts
     * creation of the default identify view. A first value above 1 shows the person mask; any
     * other value (for example 1.0 or 0.5) applies the default rect.
     */
    public final void loadFaceData(boolean hasFace) {
        float[] faces = DetectData.faceData.get(getCurrentRoundId());
        boolean hasData = faces != null && faces[0] > 1.0f;
        if (faces == null || faces[0] == 0.0f) {
            ThreadUtils.runOnUi(() -> onUiReady());
        }

        if (hasData) {
            showPersonMask(faces, EditStatus.selectedFace);
        } else {
            applyDefaultRect();
        }
    }

    public final void onFaceDataChanged() {
    }

    private void onUiReady() {
        if (isInactive()) return;
        createDefaultIdentifyView();
    }

    /**
     * Any attached child panel hides the one-key button.
     */
    @Override
    public void onChildAttached(EditBase childPanel) {
        super.onChildAttached(childPanel);
        if (onekeyButton != null) onekeyButton.setVisibility(View.GONE);
    }

    @Override
    public void onChildDetached(EditBase childPanel) {
        super.onChildDetached(childPanel);
        // The button comes back only when the detached child is this panel itself.
        if (onekeyButton != null) onekeyButton.setVisibility(childPanel == FaceRetouchPanel.this ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initEditView() {
        // Sets the reshape filter's face index to -1, the same value onTouch sets on touch down
        // and onHide sets on hide.
        imageEditor.getFaceReshapeFilter().setFaceIndexAsync(-1);
    }

    /**
     * The records view and the face controls swap: when the records view is visible, the face list
     * and sliders are hidden, and the reverse when it closes.
     */
    @Override
    public void onPanelToggled(boolean visible) {
        faceRecycler.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        setSeekBarsVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
        if (!visible) {
            updateSeekBars();
        }
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_face_panel;
    }

    /**
     * Each new round goes into RoundPool right away, so pushUndoStep and hasEditedProMenus can
     * find it.
     */
    @Override
    public EditRound<RoundFaceInfo> createRound(int person) {
        EditRound<RoundFaceInfo> round = new EditRound<>(person);
        round.editInfo = new RoundFaceInfo(round.id);
        RoundPool.getInstance().addFaceRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deleteFaceRound(roundId);
    }

    /**
     * With create false it returns null when there is no round or no entry for the selected face.
     * With create true a missing entry is added, targeting the selected face and starting with
     * getShapeMode().
     */
    public final RoundFaceInfo.PersonFace getPersonFace(boolean create) {
        EditRound<RoundFaceInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundFaceInfo.PersonFace person = round.editInfo.findPersonFace(EditStatus.selectedFace);
        if (person == null && create) {
            person = new RoundFaceInfo.PersonFace();
            person.targetIndex = EditStatus.selectedFace;
            person.shapeMode = getShapeMode();
            round.editInfo.addPersonInfo(person);
        }
        return person;
    }

    /**
     * Called on show, so each FaceMenuBean's per-face half-face choices start over whenever the
     * panel opens.
     */
    public final void resetHalfFaces() {
        List<MenuBean> list = menuBeans;
        if (list == null) return;
        for (MenuBean parent : list) {
            if (parent == null || parent.subMenuBeans == null) continue;
            for (MenuBean menu : parent.subMenuBeans) {
                if (menu instanceof FaceMenuBean) {
                    ((FaceMenuBean) menu).resetHalfFace();
                }
            }
        }
    }

    public final void syncRoundSelection() {
        imageEditor.getFaceReshapeFilter().setFaceIndexSync(getEditId());
    }

    public final void showSwitchFaceTip() {
        // Shows the face number 1-based: selectedFace 0 shows as 1.
        String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(text);
        applyDetectedRect(EditStatus.selectedFace);
    }

    /**
     * Mode 2 gives the left icon and mode 3 the right icon; mode 1 and any other value give the
     * whole-face icon.
     */
    public final int getHalfFaceIcon(int mode) {
        switch (mode) {
            case 2:
                return R.drawable.xt_selector_edit_mirror_left;
            case 3:
                return R.drawable.xt_selector_edit_mirror_right;
            default:
                return R.drawable.xt_selector_edit_mirror_whole;
        }
    }

    @Override
    public void onRectSelected(int selectFace) {
        // The detected rect is applied even when the face is unchanged or the index is negative;
        // only a real change updates state and pushes an undo step.
        applyDetectedRect(selectFace);
        if (selectFace < 0 || EditStatus.selectedFace == selectFace) {
            return;
        }
        // selectedFace must be set before updateSelectedFaceMenu and refreshAll, because
        // getPersonFace reads it.
        EditStatus.selectedFace = selectFace;
        activity.getPersonMarkView().setSelectRect(selectFace);
        updateSelectedFaceMenu();
        if (selectedFaceMenu != null) {
            updateHalfFaceIcons(selectedFaceMenu.getHalfFace(selectFace));
        } else {
            updateHalfFaceIcons(1);
        }
        refreshAll();
        updateOneKeyButton();
        pushUndoStep();
        refreshEditedMarks();
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) return;
        // Touch down sets the filter's face index to -1 and touch up sets it back to the edit id,
        // in the same way as initEditView and syncRoundSelection.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getFaceReshapeFilter().setFaceIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getFaceReshapeFilter().setFaceIndexSync(getEditId());
        }
    }

    public final void updateHistoryButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Creates the PersonFace if needed, drops its record link and resets its intensities, then
     * pushes an undo step so the reset can be undone.
     */
    public final void resetFaceEdits() {
        RoundFaceInfo.PersonFace person = getPersonFace(true);
        if (person == null) return;
        person.record = null;
        person.intensities2Default();

        requestRender();
        notifyRecordAdded(null);
        updateOneKeyButton();
        updateResetButton();
        refreshMenuState();
        pushUndoStep();
    }

    /**
     * updateSelectedFaceMenu runs before refreshSeekBarValues so the slider reads the right item.
     */
    public final void refreshAll() {
        updateSelectedFaceMenu();
        refreshSeekBarValues();
        updateResetButton();
        updateRecordBinding();
    }

    public final void updateRecordBinding() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        FaceEditRecord record = person != null ? person.record : null;
        notifyRecordAdded(record);
    }

    /**
     * With nothing selected both bars are hidden; with no PersonFace the visible bar resets to 0.
     */
    public final void refreshSeekBarValues() {
        if (selectedFaceMenu == null) {
            oneDirSeekBar.setVisibility(View.INVISIBLE);
            twoDirSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        setSeekBarsVisibility(faceRecycler.isShown() ? View.VISIBLE : View.INVISIBLE);
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person == null) {
            oneDirSeekBar.setProgressInternal(0, false);
            twoDirSeekBar.setProgressInternal(0, false);
            return;
        }
        float progress = FaceReshape.defaultIntensities[selectedFaceMenu.id];
        if (!selectedFaceMenu.supportHalfFace) {
            progress = person.leftIntensities[selectedFaceMenu.id];
        } else if (intensityMode == 1) {
            progress = person.leftIntensities[selectedFaceMenu.id] ==
                    person.rightIntensities[selectedFaceMenu.id] ? person.leftIntensities[selectedFaceMenu.id] : progress;
        } else if (intensityMode == 2) {
            progress = person.leftIntensities[selectedFaceMenu.id];
        } else if (intensityMode == 3) {
            progress = person.rightIntensities[selectedFaceMenu.id];
        }
        if (isSingleDirection()) {
            // Inverse mapping for the single-direction bar: an intensity of 0.75 with an absolute
            // max of 200 gives 50. The int cast truncates toward zero.
            int targetProgress = (int) ((progress - 0.5f) * oneDirSeekBar.getAbsoluteMax());
            oneDirSeekBar.setProgressInternal(targetProgress, false);
        } else {
            // Linear inverse: an intensity of 0.4 with an absolute max of 100 gives 40.
            int targetProgress = (int) (progress * twoDirSeekBar.getAbsoluteMax());
            twoDirSeekBar.setProgressInternal(targetProgress, false);
        }
    }

    public final void trackFaceMenuEvent() {
        if (selectedFaceMenu != null && selectedMenu != null) {
            // the event names are built but not reported
            String.format("faceretouch_%s_%s", selectedMenu.innerName, selectedFaceMenu.innerName);
            if (activity.editMedia.useModel) {
                String.format("model_%s_%s", selectedMenu.innerName, selectedFaceMenu.innerName);
            }
        }
    }

    public final void restoreFaceStep(FuncStep<RoundFaceInfo> step) {
        // A null step selects face 0; nothing happens when the step's face is already selected.
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedFace) return;

        // While hidden only the index changes; the mark view, the one-key button and the tip are
        // updated only when visible.
        if (!isViewVisible()) {
            EditStatus.selectedFace = person;
        } else {
            EditStatus.selectedFace = person;
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            updateOneKeyButton();
            showSwitchFaceTip();
        }
    }

    /**
     * Replaces the person list of the pooled round with the snapshot's list; restoreFaceRound
     * calls this only when the current round's id equals the snapshot's.
     */
    public final void updateRoundPersons(EditRound<RoundFaceInfo> round) {
        EditRound<RoundFaceInfo> tempRound = RoundPool.getInstance().findFaceRound(round.id);
        RoundFaceInfo origin = tempRound.editInfo;
        origin.updatePersonInfos(round.editInfo.personInfos);
    }

    /**
     * Adds instanceCopy of the snapshot to the pool, not the snapshot object; editRound is pointed
     * at it only while the view is visible.
     */
    public final void addRoundCopy(EditRound<RoundFaceInfo> round) {
        EditRound<RoundFaceInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addFaceRound(copy);
        if (isViewVisible()) {
            editRound = copy;
        }
    }

    /**
     * Used when the panel is hidden: re-adds the step's round to the pool and restarts
     * identification on the step's image path.
     */
    public final void undoRoundStep(RoundStep<RoundFaceInfo> step) {
        if (step == null) return;
        if (step.round != null) {
            RoundPool.getInstance().addFaceRound(step.round.instanceCopy());
        }

        RoundStep.RoundImage image = step.roundImage;
        if (image != null) {
            startIdentify(image.path);
        }
    }

    /**
     * Identifies the replacing step's image when it has one, otherwise clears the pre-pass
     * texture. A null step clears every face round; otherwise only the step's round is removed.
     */
    public final void undoFaceStep(RoundStep<RoundFaceInfo> step, RoundStep newStep) {
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (step == null) {
            RoundPool.getInstance().clearFaceRound();
        } else {
            if (step.round != null) {
                RoundPool.getInstance().deleteFaceRound(step.round.id);
            }
        }
    }

    /**
     * The snapshot is null when no round exists for the edit id. That step then holds only the
     * face index, and restoring it removes the current round (see restoreFaceRound).
     */
    public final void pushUndoStep() {
        EditRound<RoundFaceInfo> round = RoundPool.getInstance().findFaceRound(getEditId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundFaceInfo> step = new FuncStep<>(FuncType.FACE, round, EditStatus.selectedFace);
        stepStack.push(step);
        updateHistoryButtons();
    }

    /**
     * Recomputes hasEdit for every sub-item and notifies only the items whose mark changed. In the
     * shape category only the item matching the face's shape mode, with a non-default value, is
     * marked.
     */
    public final void refreshEditedMarks() {
        if (!isViewVisible()) return;
        if (menuBeans == null) return;
        // Passes true, so refreshing the marks also creates a PersonFace for the selected face
        // when it has none.
        RoundFaceInfo.PersonFace person = getPersonFace(true);
        for (MenuBean parent : menuBeans) {
            if (parent == null || parent.subMenuBeans == null) continue;
            for (MenuBean menu : parent.subMenuBeans) {
                boolean hasEdit = menu.hasEdit;
                menu.hasEdit = false;
                if (person != null) {
                    if (parent.id == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
                        menu.hasEdit = !person.isDefaultValue(menu.id)
                                && normalizeShapeMode(person.shapeMode) == menu.id;
                    } else {
                        menu.hasEdit = !person.isDefaultValue(menu.id);
                    }
                }
                if (hasEdit != menu.hasEdit) {
                    retouchAdapter.notifyItemChanged(retouchAdapter.indexOfItem(menu));
                }
            }
        }
    }

    /**
     * Detaches the linked record once the face's values differ from it, so a changed face no
     * longer shows as that record.
     */
    public final void clearStaleRecord() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person == null || person.record == null) return;
        if (!isSameAsRecord(person.record, person)) {
            person.record = null;
            notifyRecordAdded(null);
        }
    }

    /**
     * The shape mode is compared first, then both arrays with Arrays.equals, which needs exact
     * float equality per slot.
     */
    public final boolean isSameAsRecord(FaceEditRecord record, RoundFaceInfo.PersonFace person) {
        if (record.shapeMode != person.shapeMode) {
            return false;
        }
        if (!Arrays.equals(person.leftIntensities, record.leftIntensities)) {
            return false;
        }
        return Arrays.equals(person.rightIntensities, record.rightIntensities);
    }

    /**
     * Scans every person in every pooled round. A pro item is marked usedPro if any person has a
     * non-default value for it, a category is marked if any of its items is, and the result is
     * true if any pro item is marked anywhere.
     */
    public final boolean hasEditedProMenus() {
        if (menuBeans == null) return false;
        boolean hasPro = false;
        List<EditRound<RoundFaceInfo>> rounds = RoundPool.getInstance().getFaceRoundList();
        List<RoundFaceInfo.PersonFace> persons = new ArrayList<>();
        for (EditRound<RoundFaceInfo> round : rounds) {
            persons.addAll(round.editInfo.personInfos);
        }
        for (MenuBean parent : menuBeans) {
            if (parent == null || parent.subMenuBeans == null) continue;
            boolean parentPro = false;
            for (MenuBean menu : parent.subMenuBeans) {
                if (!menu.proBean()) {
                    menu.usedPro = false;
                    continue;
                }
                menu.usedPro = false;
                for (RoundFaceInfo.PersonFace person : persons) {
                    if (!person.isDefaultValue(menu.id)) {
                        menu.usedPro = true;
                        break;
                    }
                }
                if (parentPro || menu.usedPro) {
                    parentPro = true;
                }
                if (hasPro || parentPro) {
                    hasPro = true;
                }
            }
            parent.usedPro = parentPro;
        }
        return hasPro;
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshMenuState() {
        // True only when pro edits exist and the feature is not open.
        hasProEdits = hasEditedProMenus() && !VipManager.getInstance().isFeatureOpen();
        activity.updateProState(24, hasProEdits);
        onFaceDataChanged();
        if (retouchAdapter != null && isViewVisible()) {
            retouchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns at once if already built. The button is inserted just before bottomBar in the root,
     * so bottomBar draws above it, and it is vertically centred on the above-panel container. It
     * stays GONE until onChildDetached shows it.
     */
    public final void initOneKeyButton() {
        if (onekeyButton != null) return;
        onekeyButton = (ConstraintLayout) ViewInflater.inflate(activity, R.layout.layout_beauty_onekey, null);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topToTop = R.id.fl_above_panel_container;
        params.bottomToBottom = R.id.fl_above_panel_container;
        params.startToStart = 0;
        params.endToEnd = 0;
        params.setMarginStart(ScreenUtils.dpToPx(15.0f));
        int index = activity.rootLayout.indexOfChild(activity.bottomBar);
        activity.rootLayout.addView(onekeyButton, index, params);
        onekeyButton.setOnClickListener(onekeyClickListener);

        onekeyNameView = onekeyButton.findViewById(R.id.tv_beauty_onekey_name);
        onekeyProIcon = onekeyButton.findViewById(R.id.iv_beauty_onekey_pro);
        onekeyButton.setVisibility(View.GONE);
    }

    private void onOnekeyClick(View view) {
        // Ignores taps that come within 200 ms of the previous one.
        if (!ClickThrottle.isIntervalElapsed(200L)) {
            return;
        }
        EventReporter.reportOneKeyClick();

        RoundFaceInfo.PersonFace person = getPersonFace(true);
        // The click toggles: when one-key is off, values are reset to defaults, the preset is
        // filled in and the tip is scheduled; when it is on, applyOneKey runs.
        if (person == null || !person.usedOneKey) {
            resetIntensities();
            applyOneKeyDefaults();
            scheduleFaceTip();
        } else {
            applyOneKey();
        }
        requestRender();

        updateOneKeyButton();
        refreshMenuState();
        refreshSeekBarValues();
        refreshEditedMarks();
        // As in the slider path, a stale record is detached before pushUndoStep snapshots the
        // round.
        clearStaleRecord();
        pushUndoStep();
    }

    public final void applyOneKeyDefaults() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person == null) return;
        fillOneKeyIntensities(person);
    }

    /**
     * Sets usedOneKey and writes ten preset slots, each with the same value on both sides; all
     * other slots keep their values.
     */
    public final void fillOneKeyIntensities(RoundFaceInfo.PersonFace person) {
        person.usedOneKey = true;
        person.leftIntensities[43] = 0.6f;
        person.rightIntensities[43] = 0.6f;
        person.leftIntensities[10] = 0.55f;
        person.rightIntensities[10] = 0.55f;
        person.leftIntensities[17] = 0.6f;
        person.rightIntensities[17] = 0.6f;
        person.leftIntensities[61] = 0.65f;
        person.rightIntensities[61] = 0.65f;
        person.leftIntensities[18] = 0.6f;
        person.rightIntensities[18] = 0.6f;
        person.leftIntensities[5] = 0.6f;
        person.rightIntensities[5] = 0.6f;
        person.leftIntensities[21] = 0.6f;
        person.rightIntensities[21] = 0.6f;
        person.leftIntensities[13] = 0.55f;
        person.rightIntensities[13] = 0.55f;
        person.leftIntensities[35] = 0.6f;
        person.rightIntensities[35] = 0.6f;
        person.leftIntensities[37] = 0.6f;
        person.rightIntensities[37] = 0.6f;
    }

    /**
     * Builds a throwaway PersonFace holding only the preset and hands it to
     * setIntensitiesIfUnequals, then clears usedOneKey so the next click fills the preset again.
     */
    public final void applyOneKey() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person == null) return;
        RoundFaceInfo.PersonFace oneKey = new RoundFaceInfo.PersonFace();
        fillOneKeyIntensities(oneKey);
        person.setIntensitiesIfUnequals(oneKey);
        person.usedOneKey = false;
    }

    public final void resetIntensities() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person != null) {
            person.intensities2Default();
        }
    }

    /**
     * Goes through imageEditor's thread and back to the UI thread, checking isInactive before
     * showing the overlay.
     */
    public final void scheduleFaceTip() {
        imageEditor.postToThread(() -> hideFaceTipOnUi());
    }

    private void hideFaceTipOnUi() {
        if (isInactive()) return;
        activity.runOnUiThread(() -> hideFaceTip());
    }

    public final void updateOneKeyButton() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        boolean selected = person != null && person.usedOneKey;
        onekeyButton.setSelected(selected);
        // A selected button shows the close-enhance label; otherwise the enhance label.
        onekeyNameView.setText(getString(selected ? R.string.menu_close_enhance : R.string.menu_magic_enhance));
    }

    public void updateResetButton() {
        // The my-edit button is enabled only when the current face has non-default intensities.
        if (myEditBtn == null) return;
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        boolean hasEdits = person != null && !person.intensitiesIsDefault();
        myEditBtn.setEnabled(hasEdits);
    }

    public final void loadRecordIntensities(FaceEditRecord record) {
        RoundFaceInfo.PersonFace person = getPersonFace(true);
        // Records without left intensities are ignored, even though the PersonFace has already
        // been created.
        if (person == null || record.leftIntensities == null) return;
        person.usedOneKey = false;
        person.record = record;
        person.updateIntensities(record.leftIntensities, record.rightIntensities);
        person.shapeMode = record.shapeMode;
        requestRender();
    }

    private void applyFaceRecord(FaceEditRecord record) {
        loadRecordIntensities(record);
        notifyRecordAdded(record);
        updateOneKeyButton();
        updateResetButton();
        refreshMenuState();
        pushUndoStep();
        refreshEditedMarks();
    }

    /**
     * Asks for confirmation only when the face has non-default edits that are not linked to a
     * record and differ from the incoming record; in every other case the record is applied at
     * once.
     */
    public final void applyApplyRecordConfirm(FaceEditRecord record) {
        RoundFaceInfo.PersonFace person = getPersonFace(true);
        if (person == null) return;
        Runnable runnable = () -> applyFaceRecord(record);
        if (person.record == null && !person.intensitiesIsDefault() && !isSameAsRecord(record, person)) {
            confirmUseEdit(result -> runnable.run());
        } else {
            runnable.run();
        }
    }

    @Override
    public boolean isPreviewing() {
        return hasProEdits;
    }

    @Override
    public void prepareEdit() {
        // Inserts the My Edit tab only when it is not already at index 0, so repeated calls add it
        // once.
        if (menuBeans.isEmpty() || menuBeans.get(0).id != MenuConst.MENU_MY_EDIT) {
            MenuBean menu = new MenuBean(MenuConst.MENU_MY_EDIT, getString(R.string.menu_myedit),
                    R.drawable.xt_selector_myedit_menu, "myedit");
            menuBeans.add(0, menu);
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void saveEditState() {
        EditStatus.setFaceShowedEditRecordSaveTip();
    }

    @Override
    public void dismissLastRecord() {
        EditStatus.setFaceShowedUseLastRecord(2);
    }

    @Override
    public void applyRecord() {
        EditStatus.setFaceShowedRecordPresetTip();
    }

    @Override
    public boolean isRecordReady() {
        // Returns false once the counter reaches 2, which dismissLastRecord sets directly.
        // Otherwise it starts an async load and returns true whether or not a record exists.
        if (EditStatus.faceShowedUseLastRecord >= 2) {
            return false;
        }
        EditRecordStore.getFirstFaceRecord(record -> onLastRecordLoaded(record));
        return true;
    }

    private void onLastRecordLoaded(FaceEditRecord record) {
        if (!isInactive() && record != null) {
            // Each offer raises the counter, so repeated offers reach the limit checked in
            // isRecordReady.
            EditStatus.setFaceShowedUseLastRecord(EditStatus.faceShowedUseLastRecord + 1);
            activity.runOnUiThread(() -> applyLastRecord(record));
        }
    }

    private void applyLastRecord(FaceEditRecord record) {
        showLastRecordView(record);
    }

    /**
     * A null step or snapshot removes the edit's round. Otherwise a copy is added when no round is
     * current, or the person list is replaced when the ids match; a different id changes nothing.
     */
    public final void restoreFaceRound(FuncStep<RoundFaceInfo> step) {
        restoreFaceStep(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteFaceRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundFaceInfo> current = getCurrentRound(false);
            if (current == null) {
                addRoundCopy(step.round);
            } else if (current.id == step.round.id) {
                updateRoundPersons(step.round);
            }
        }
        requestRender();
    }

    @Override
    public boolean canSaveRecord() {
        RoundFaceInfo.PersonFace person = getPersonFace(false);
        if (person == null) return false;
        // Arrays.copyOf gives the record its own arrays, so later edits to the face do not change
        // the saved record.
        float[] left = Arrays.copyOf(person.leftIntensities, person.leftIntensities.length);
        float[] right = Arrays.copyOf(person.rightIntensities, person.rightIntensities.length);
        long currentTimeMillis = System.currentTimeMillis();
        // The record name comes from the current time in milliseconds through toJpgName, and the
        // cover is captured to the path built from that name.
        String name = EditRecordStore.toJpgName(String.valueOf(currentTimeMillis));
        String coverPath = EditRecordStore.getCoverPath(name);
        FaceEditRecord record = new FaceEditRecord(name, currentTimeMillis);
        record.leftIntensities = left;
        record.rightIntensities = right;
        record.shapeMode = person.shapeMode;
        captureCover(coverPath);
        EditRecordStore.saveFaceRecord(record);
        EditStatus.setSavedFaceEditRecord();
        return true;
    }

    @Override
    public void onAfterSave() {
        // Nothing is reported unless the panel is visible.
        if (!isPanelVisible()) return;

        List<EditRound<RoundFaceInfo>> rounds = RoundPool.getInstance().getFaceRoundList();
        if (rounds.size() > 0) {
            EventReporter.reportFaceMenuUsed();
        }

        boolean oneKeyEdited = false;
        List<RoundFaceInfo.PersonFace> persons = new ArrayList<>();
        for (EditRound<RoundFaceInfo> round : rounds) {
            if (round == null || round.editInfo == null) continue;
            persons.addAll(round.editInfo.personInfos);
        }
        // Reports per person and per category, so an item edited on two faces is reported twice.
        for (RoundFaceInfo.PersonFace person : persons) {
            if (person == null) continue;
            if (person.usedOneKey) {
                oneKeyEdited = true;
            }
            for (MenuBean parent : menuBeans) {
                if (parent == null || parent.subMenuBeans == null) continue;
                boolean edited = false;
                for (MenuBean menu : parent.subMenuBeans) {
                    if (person.isDefaultValue(menu.id)) continue;
                    EventReporter.reportMenuItemUsed(parent.innerName, menu.innerName);
                    edited = true;
                }
                if (edited) {
                    EventReporter.reportMenuUsed(parent.innerName);
                }
            }
        }
        if (oneKeyEdited) {
            EventReporter.reportFaceEdited();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        resetHalfFaces();
        onBeforeShow();
        syncRoundSelection();
        // Pushes a baseline snapshot when the panel opens, so the first edit can be undone back to
        // the opening state.
        pushUndoStep();
        SmoothLinearLayoutManager manager = menuLayoutManager;
        if (manager != null) {
            // Reattaches this panel's layout manager, animator setting and adapter to the
            // activity's menu list.
            menuRecycler.setLayoutManager(manager);
        }
        if (menuRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (menuAdapter != null) {
            menuRecycler.setAdapter(menuAdapter);
        }
        initRecyclerView();
        refreshAll();
        updateSeekBars();
        refreshEditedMarks();
        updateHistoryButtons();
        refreshMenuState();
        // The initial menu is picked last, after the adapters are attached and state is refreshed;
        // the intent's menu wins over the default face category.
        selectInitialMenu();
        EventReporter.reportFacePanelOpen();
    }

    public final void onBeforeShow() {
    }

    @Override
    public void onHide() {
        super.onHide();
        syncRoundSelection();
        updateOneKeyButton();
        twoDirSeekBar.getStartIv().setSelected(false);
        oneDirSeekBar.getStartIv().setSelected(false);
        compareView.setSelected(false);
        compareView.setVisibility(View.INVISIBLE);
        updateSeekBars();
        // Clears remembered sub-item positions and editRound, and sets the filter's face index to
        // -1 as on touch down.
        menuPositions.clear();
        editRound = null;
        imageEditor.getFaceReshapeFilter().setFaceIndexAsync(-1);
        EditOverlay.removeOverlay(activity);
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.FACE_RETOUCH;
    }

    @Override
    public int getFuncType() {
        return FuncType.FACE;
    }

    @Override
    public int getArrowOffset() {
        return ScreenUtils.dpToPx(22.0f);
    }

    @Override
    public Size getTipSize() {
        return new Size(ScreenUtils.dpToPx(60.0f), ScreenUtils.dpToPx(30.0f));
    }

    @Override
    public boolean isEditing() {
        return EditStatus.faceShowedEditRecordSaveTip;
    }

    @Override
    public boolean isSaveBlocked() {
        return EditStatus.faceShowedRecordPresetTip;
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.faceRecordCount();
    }

    @Override
    public List<FaceEditRecord> loadRecords() {
        return EditRecordStore.getFaceRecords();
    }

    @Override
    public void onRecordListChanged() {
        EditRecordStore.flushFaceRecords();
    }

    @Override
    public boolean shouldShowMargin() {
        return false;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void finishEdit() {
        // Scrolls to the first tab and posts the tip so it anchors to the first child after
        // layout.
        menuRecycler.scrollToPosition(0);
        menuRecycler.post(() -> showFirstChildTip());
    }

    private void showFirstChildTip() {
        if (isInactive()) return;
        showSavedTip(menuRecycler.getChildAt(0));
    }

    @Override
    public void onEditStart() {
        // Both edit start and edit finish empty the undo history of this panel.
        stepStack.clear();
        refreshMenuState();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshMenuState();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // While hidden, face steps (or null) are applied straight to the pool; while visible the
        // panel steps forward in its own stack and restores that snapshot.
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.FACE) {
                undoRoundStep((RoundStep<RoundFaceInfo>) step);
                refreshMenuState();
            }
            return;
        }

        restoreFaceRound(stepStack.next());
        updateHistoryButtons();
        refreshMenuState();
        refreshAll();
        refreshEditedMarks();
        updateOneKeyButton();
    }

    @Override
    public void onStepReplaced(EditStep step, EditStep newStep) {
        // Mirrors onStepApplied but uses the replacing step while hidden and steps backward in the
        // stack while visible.
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.FACE) {
                undoFaceStep((RoundStep<RoundFaceInfo>) step, (RoundStep) newStep);
                refreshMenuState();
            }
            return;
        }

        restoreFaceRound(stepStack.prev());
        updateHistoryButtons();
        refreshMenuState();
        refreshAll();
        refreshEditedMarks();
        updateOneKeyButton();
    }

    @Override
    public void onRecordSelected(FaceEditRecord record, boolean applyingLast) {
        // Applying the last record resets the face; any other selection goes through the
        // confirmation check.
        if (applyingLast) {
            resetFaceEdits();
        } else {
            applyApplyRecordConfirm(record);
        }
    }

    @Override
    public void onRecordRemoved(FaceEditRecord record) {
        if (getRecordCount() == 0) {
            updateEmptyHint();
        }
    }

    @Override
    public void onRecordDeleted(FaceEditRecord record) {
        EditRecordStore.removeFaceRecord(record);
    }

    @Override
    public void onRecordUsed(FaceEditRecord record) {
        // Switches to the first tab; the record row is refreshed only when the face is still at
        // default intensities.
        RoundFaceInfo.PersonFace person = getPersonFace(true);
        if (person == null) return;

        menuRecycler.scrollToPosition(0);
        menuAdapter.callSelectPosition(0);
        if (!person.intensitiesIsDefault()) return;

        refreshRecordAt(0);
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addFaceRound(step.round.instanceCopy());
        }
        refreshMenuState();
    }

    @Override
    public void onRootReady() {
        if (isPanelVisible()) {
            refreshMenuState();
            onFaceDataChanged();
        }
    }

    @Override
    public boolean canHandleBack() {
        // While the panel is visible the back press is always claimed.
        if (!isPanelVisible()) return super.canHandleBack();
        return true;
    }

    public final void selectInitialMenu() {
        if (!applyFaceMenuFromIntent()) {
            selectFaceMenu();
        }
    }

    public final void showShapeSelectTip() {
        if (EditStatus.showedFaceShapeSelectTip) return;
        if (selectedFaceMenu == null || !isShapeSupported(selectedFaceMenu.id)) {
            return;
        }
        EditStatus.setShowedFaceShapeSelectTip();
        activity.showTip(getString(R.string.face_shape_select_tip));
    }

    /**
     * Centres the tab with an offset of half the screen width, minus 56dp, minus half the item
     * width. For example, a 1080 px screen at 3x density with a 200 px item gives 540 - 168 - 100
     * = 272. When position is -1 and no view is found, it shows position 0 instead.
     */
    public final void scrollMenuToPosition(int position) {
        View view = menuLayoutManager.findViewByPosition(position);
        if (view == null && position == -1) {
            menuRecycler.smartShow(0);
        } else {
            int offset = (int) (ScreenUtils.getScreenWidth() / 2
                    - ScreenUtils.dpToPx(56.0f)
                    - (view == null ? 0 : view.getWidth() / 2f));
            menuLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    private void scrollMenuToMiddle(int position) {
        faceRecycler.scrollToMiddleQuickly(position);
    }

}
