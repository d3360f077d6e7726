/*
 * Drives the face-retouch editing panel: a top menu picks a category, a sub menu picks one reshape
 * item, and a seek bar writes that item's intensity into the selected face's left and right
 * intensity arrays, either for the whole face or for one half. Edits live in face rounds held by
 * RoundPool. After each committed change (seek-bar release, face switch, user shape choice,
 * one-key toggle, record apply or reset), pushFuncStep snapshots the current round into
 * projectorLayoutManager, and undo and redo restore those snapshots through restoreFuncStep. Saved
 * records copy a face's intensities and shape mode into BeautyRecordStore so they can be reapplied
 * later. Pro usage and done or save analytics are recomputed by scanning every face round against
 * menuList.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseImagePanel;
import com.weltetec.xt.activity.image.panel.EditPanel;
import com.weltetec.xt.activity.widget.OneKeyViewFactory;
import app.ui.adapter.SelectableAdapter;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.adapter.SubMenuAdapter;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.data.menu.EffectResourceManager;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.face.FaceReshapeType;
import com.weltetec.xt.enums.PanelType;
import com.weltetec.xt.manager.BeautyRecordStore;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundFaceInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.record.FaceEditRecord;
import com.weltetec.xt.storage.TipPrefs;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HalfFaceSelectView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Panel for face retouching; its type parameters tie its rounds to RoundFaceInfo and its saved
 * records to FaceEditRecord.
 */
@SuppressLint("NonConstantResourceId")
public class EditRetouchPanel extends EditPanel<RoundFaceInfo, FaceEditRecord> {

    // record list
    @BindView(R.id.rv_beauty_record_list)
    SmartRecyclerView recordsRv;
    /**
     * Shown in place of the record list when there are no saved records; both views are handed to
     * initRecordViews.
     */
    @BindView(R.id.tv_beauty_record_empty)
    TextView recordsEmptyTv;

    // single face intensity
    @BindView(R.id.sb_adjust_single_dir)
    AdjustBubbleSeekBar sbAdjustOneDir;
    /**
     * Centred seek bar used by bi-directional items, where the middle position means an intensity
     * of 0.5; sbAdjustOneDir serves one-directional items.
     */
    @BindView(R.id.sb_adjust_bi_dir)
    AdjustBubbleSeekBar sbAdjustBiDir;

    // menu list
    @BindView(R.id.rv_sub_menu)
    SmartRecyclerView menusRv;

    // face icon
    ImageView multiFaceIv;
    // menu list
    SmartRecyclerView bottomMenuRv;

    // one-key enhance
    private ConstraintLayout onekeyLayout;
    private TextView onekeyNameTv;
    /**
     * Pro badge view of the one-key button, looked up from the factory-built layout in
     * initOneKeyView.
     */
    private ImageView onekeyProIv;

    // enhance lottie
    private LottieAnimationView enhanceAnimView;

    /**
     * Popup for choosing whole, left or right face, added to the activity's root view and placed
     * above the seek bar's start icon.
     */
    private HalfFaceSelectView halfFaceSelectView;
    /**
     * Adapter for the top-level menus shown in the activity's bottom menu list.
     */
    private SingleSelectAdapter<MenuBean> menuAdapter;
    /**
     * Kept as a field so onEnter can reinstall it on the shared bottom list and
     * scrollMenuToPosition can find item views.
     */
    private SmoothLinearLayoutManager menuLayoutManager;
    /**
     * Top-level menus filled by EffectResourceManager; each entry's subMenuBeans are the reshape
     * items whose ids index the intensity arrays.
     */
    private List<MenuBean> menuList;
    /**
     * Adapter for the reshape items of the selected top-level menu.
     */
    private SubMenuAdapter subMenuAdapter;

    /**
     * Currently selected top-level menu; stays unchanged when the records entry is chosen.
     */
    private MenuBean selectedMenu;
    /**
     * Currently selected reshape item; its id is the index written by the seek bar, and its flags
     * choose the seek bar type and whether half-face editing is offered.
     */
    private FaceMenuBean selectedFaceMenu;

    /**
     * Cached result of updateProState, returned by isProUsed.
     */
    private boolean proEnabled;
    /**
     * Set once a feature-intent menu id has been consumed, so applyFeatureIntentMenu acts at most
     * once per panel instance.
     */
    private boolean featureMenuApplied;
    // record menu id to sub menu position
    // used to restore the sub menu position when the menu is selected again
    private final Map<Integer, Integer> menuPositions = new ArrayMap<>(8);
    // 1: whole face, 2: left half, 3: right half
    private int halfFaceMode = 1;

    /**
     * Builds the panel for face detection and creates the one-key button right away, before any
     * view binding in initView.
     */
    public EditRetouchPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.FACE);

        initOneKeyView();
    }

    @Override
    protected void initView() {
        // Both views belong to the activity, not to this panel's layout, so other code may change
        // them between visits.
        multiFaceIv = activity.multiFaceIv;
        bottomMenuRv = activity.rlBottomMenu;

        // seek bar
        sbAdjustOneDir.hideStartIcon();
        // Both seek bars share one progress listener and one click listener; isBiDirMenu decides
        // which of them is visible at a time.
        sbAdjustOneDir.initStyle();
        sbAdjustBiDir.hideStartIcon();
        sbAdjustBiDir.initStyle();
        sbAdjustBiDir.setSeekBarListener(seekBarListener);
        sbAdjustOneDir.setSeekBarListener(seekBarListener);
        sbAdjustBiDir.setClickListener(seekBarClickListener);
        sbAdjustOneDir.setClickListener(seekBarClickListener);

        // menus
        initMenus();
        // half face select
        initHalfFaceView();
        // record
        initRecordViews(recordsRv, recordsEmptyTv);
        // Prefix used for this panel's record analytics events.
        setRecordEventPrefix("faceretouch");
    }

    @Override
    protected void disableUseLastRecordTip() {
        // Writing 2 reaches the limit checked in tryShowUseLastRecord, so the use-last-record tip
        // is not offered again.
        EditStatus.setFaceShowedUseLastRecord(2);
    }

    @Override
    protected void onRecordsShown(boolean show) {
        // The record list and the sub menus share the same area, so one is hidden while the other
        // shows; INVISIBLE keeps the layout size stable.
        menusRv.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        setSeekBarVisibility(!show ? View.VISIBLE : View.INVISIBLE);
        if (!show) {
            // When the records close, the half-face icon state must be brought back in line with
            // the selected item.
            updateSeekBarState();
        }
    }

    @Override
    protected boolean saveEditRecord() {
        // Passing false means no round or face is created, so with nothing edited on the selected
        // face there is nothing to save and false is returned.
        RoundFaceInfo.PersonFace roundFaceInfo = getCurrentPersonFace(false);
        if (null == roundFaceInfo) {
            return false;
        }
        // Arrays.copyOf gives the record its own arrays, so later slider changes on the face do
        // not alter the saved record.
        final float[] leftIntensities = Arrays.copyOf(roundFaceInfo.leftIntensities, roundFaceInfo.leftIntensities.length);
        final float[] rightIntensities = Arrays.copyOf(roundFaceInfo.rightIntensities, roundFaceInfo.rightIntensities.length);

        long timestamp = System.currentTimeMillis();
        // The record id is derived from the current time, and the thumbnail path is derived from
        // that id, so thumbnail and record stay paired.
        final String id = BeautyRecordStore.createRecordId(String.valueOf(timestamp));
        final String recordPath = BeautyRecordStore.getThumbnailPath(id);
        final FaceEditRecord record = new FaceEditRecord(id, timestamp);
        record.leftIntensities = leftIntensities;
        record.rightIntensities = rightIntensities;
        record.shapeMode = roundFaceInfo.shapeMode;
        saveRecordThumbnail(recordPath);
        BeautyRecordStore.saveRecord(record);
        EditStatus.setSavedFaceEditRecord();
        return true;
    }

    @Override
    public void onPanelSwitchStart(BaseImagePanel moveToPanel) {
        // The one-key button sits outside the panel layout, so it is hidden explicitly while
        // panels switch.
        super.onPanelSwitchStart(moveToPanel);
        if (null != onekeyLayout) {
            onekeyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelSwitched(BaseImagePanel moveFromPanel) {
        super.onPanelSwitched(moveFromPanel);
        if (null != onekeyLayout) {
            // After the switch the button is shown only when moveFromPanel is this panel; any
            // other panel leaves it hidden.
            onekeyLayout.setVisibility(moveFromPanel == this ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPurchaseChanged() {
        // Before initialization there are no menus or views to update.
        if (isInitialized()) {
            updateProState();
            onProStateChanged();
        }
    }

    @Override
    public void onRedo(EditStep step) {
        // Outside editing only round steps (editType 1, or a null step) are handled; other panels'
        // steps are ignored here.
        if (!isEditing()) {
            boolean isRoundStep = null == step || step.editType == 1;
            if (!isRoundStep) {
                return;
            }
            restoreRoundStep((RoundStep<RoundFaceInfo>) step);
            updateProState();
            return;
        }

        // While editing, redo moves forward in this panel's own function history rather than the
        // global step list.
        FuncStep<RoundFaceInfo> funcStep = projectorLayoutManager.next();
        restoreFuncStep(funcStep);
        updateUndoRedoButtons();
        updateProState();
        // The order matters: the round and face are restored first, then seek bars, shape menu,
        // edit marks and the one-key label are redrawn from the restored data.
        refreshAllViews();
        updateMenuEditMarks();
        updateOneKeyState();
    }

    @Override
    public void onAddRoundStep(RoundStep step) {
        if (null != step.round) {
            // The pool receives a copy of the step's round rather than the step's own round
            // object.
            RoundPool.getInstance().addFaceRound(step.round.instanceCopy());
        }
        updateProState();
    }

    @Override
    public void onSaved() {
        if (!isInitialized()) {
            return;
        }
        // Walks every face round, not only the current one, and reports each reshape item left off
        // its default on any face.
        List<EditRound<RoundFaceInfo>> roundList = RoundPool.getInstance().getFaceRoundList();
        if (roundList.size() > 0) {
            EditAnalytics.onRetouchSave();
        }
        List<RoundFaceInfo.PersonFace> personFaceList = new ArrayList<>();
        for (EditRound<RoundFaceInfo> round : roundList) {
            if ((null != round) && (null != round.editInfo)) {
                personFaceList.addAll(round.editInfo.personInfos);
            }
        }
        boolean usedOneKey = false;
        for (RoundFaceInfo.PersonFace person : personFaceList) {
            if (null == person) {
                continue;
            }
            // usedOneKey is ORed across all faces, so one face using one-key enhance reports the
            // one-key save once.
            usedOneKey |= person.usedOneKey;
            for (MenuBean type : menuList) {
                if (null == type || null == type.subMenuBeans) {
                    continue;
                }
                boolean usedSub = false;
                for (MenuBean sub : type.subMenuBeans) {
                    if (person.isDefaultValue(sub.id)) {
                        continue;
                    }
                    usedSub = true;
                    // A face appearing in several rounds is reported once per round, since the
                    // per-round person lists are simply concatenated.
                    EditAnalytics.onRetouchSubMenuSave(type.innerName, sub.innerName);
                }
                if (usedSub) {
                    EditAnalytics.onRetouchMenuSave(type.innerName);
                }
            }
        }
        if (usedOneKey) {
            EditAnalytics.onRetouchOneKeySave();
        }
    }

    @Override
    public boolean isUsed() {
        // Once the panel has been opened it always counts as used, whatever the base class would
        // say.
        if (isInitialized()) {
            return true;
        }
        return super.isUsed();
    }

    @Override
    public void onUndo(EditStep undoStep, EditStep redoStep) {
        if (!isEditing()) {
            // Mirrors onRedo: a null undo step is treated as a round step so undoRedoRound can
            // clear all face rounds.
            boolean isRoundStep = null == undoStep || undoStep.editType == 1;
            if (!isRoundStep) {
                return;
            }
            undoRedoRound((RoundStep<RoundFaceInfo>) undoStep, (RoundStep<RoundFaceInfo>) redoStep);
            updateProState();
            return;
        }

        // While editing, undo steps back in this panel's function history; redraw order is the
        // same as in onRedo.
        FuncStep<RoundFaceInfo> funcStep = projectorLayoutManager.prev();
        restoreFuncStep(funcStep);
        updateUndoRedoButtons();
        updateProState();
        refreshAllViews();
        updateMenuEditMarks();
        updateOneKeyState();
    }

    @Override
    protected boolean tryShowUseLastRecord() {
        // The counter goes up by one each time the tip is shown and is capped at 2, so the tip
        // appears at most twice unless disableUseLastRecordTip ends it sooner.
        if (EditStatus.faceShowedUseLastRecord >= 2) {
            return false;
        }

        // Returns true as soon as the load is requested, even if no last record turns out to
        // exist.
        BeautyRecordStore.loadLastRecord(record -> {
            if (isHidden() || null == record) {
                return;
            }

            EditStatus.setFaceShowedUseLastRecord(EditStatus.faceShowedUseLastRecord + 1);
            // The tip touches views, so it is posted to the UI thread from the load callback.
            activity.runOnUiThread(() -> {
                showUseLastRecordTip(record);
            });
        });
        return true;
    }

    @Override
    protected void resetRenderRound() {
        // -1 tells the face renderer that no round is being edited.
        renderer.getFaceRenderer().setEditingRoundId(-1);
    }

    @Override
    protected boolean hasShownRecordSaveTip() {
        return EditStatus.faceShowedEditRecordSaveTip;
    }

    @Override
    protected boolean canShowRecordGuide() {
        return false;
    }

    @Override
    protected void onImageLoaded(boolean refreshPanel) {
        super.onImageLoaded(refreshPanel);
        // The detect panel type is set before detection starts so results are attributed to face
        // retouch.
        setDetectPanel(PanelType.FACE_RETOUCH);

        loadFaceDetection(true);
    }

    @Override
    public int getEditType() {
        // 1 is the edit type this panel's round steps and function steps carry; onUndo and onRedo
        // compare against it.
        return 1;
    }

    @Override
    protected void onCancel() {
        // Cancel and done both drop the in-panel function history, so undo after leaving uses only
        // round steps.
        projectorLayoutManager.clear();
        updateProState();
        EventReporter.report("faceretouch_back", "2.1.0");
    }

    @Override
    protected void onDone() {
        projectorLayoutManager.clear();
        updateProState();
        // Done analytics read the rounds after the history is cleared; the rounds themselves are
        // kept.
        logDoneStats();
    }

    @Override
    protected void clearRecords() {
        BeautyRecordStore.clearRecords();
    }

    @Override
    protected int getRecordCount() {
        return BeautyRecordStore.getRecordCount();
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.FACE_RETOUCH;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_face_panel;
    }

    @Override
    protected void onFaceSelected(int select) {
        showSelectedFace(select);
        // showSelectedFace runs even for a negative or unchanged index; the rest only runs for a
        // real switch to a different face.
        if (select < 0 || EditStatus.selectedFace == select) {
            return;
        }

        EditStatus.selectedFace = select;
        activity.getFaceRectView().setSelectRect(select);
        // The shape menu is refreshed before the half-face mode so selectedFaceMenu already
        // reflects the new face's shape mode.
        refreshShapeMenu();
        // sync halfFaceMode to current face
        if (null != selectedFaceMenu) {
            // Each reshape item remembers a half-face mode per face index, so switching faces
            // restores that face's own choice, or whole face when no item is selected.
            setHalfFaceMode(selectedFaceMenu.getHalfFace(select));
        } else {
            setHalfFaceMode(1);
        }
        refreshAllViews();
        updateOneKeyState();
        // Pushing a step records the new face index, so undo can switch back to the previous face.
        pushFuncStep();
        updateMenuEditMarks();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // Half-face choices are reset on every entry, so each visit starts with whole-face
        // editing.
        resetHalfFaceStates();
        clearHalfFaceCache();

        updateRecordState();
        // This first push gives the history a baseline snapshot, letting the first undo return to
        // the state at entry.
        pushFuncStep();

        if (null != menuLayoutManager) {
            // bottomMenuRv is the activity's list, so this panel's layout manager and adapter are
            // reinstalled on every entry instead of relying on the ones set in initMenus.
            bottomMenuRv.setLayoutManager(menuLayoutManager);
        }
        if (bottomMenuRv.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) bottomMenuRv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (null != menuAdapter) {
            bottomMenuRv.setAdapter(menuAdapter);
        }

        // Views are refreshed after the multi-face setup so they read the selected face's data.
        initMultiFace();
        refreshAllViews();
        updateSeekBarState();
        updateMenuEditMarks();
        updateUndoRedoButtons();
        updateProState();
        // Runs last, once the menus and adapters are attached, because it selects a menu item
        // through the adapters.
        applyDefaultMenuIfNeeded();
        EditAnalytics.onRetouchEnter();
        EventReporter.report("faceretouch_enter", "2.1.0");
    }

    @Override
    protected void markRecordSaveTipShown() {
        EditStatus.setFaceShowedEditRecordSaveTip();
    }

    @Override
    protected void onSavedRecordExists() {

    }

    @Override
    public void onCleanup() {

    }

    @Override
    protected void onRecordDeleted(FaceEditRecord record) {
        // When the last record is removed the empty state takes over.
        if (getRecordCount() == 0) {
            onRecordsEmpty();
        }
    }

    @Override
    protected void onRecordSelected(FaceEditRecord record, boolean restore) {
        // restore means the selection asks for an undo of the applied record, which resets the
        // face's intensities rather than applying anything.
        if (restore) {
            resetFaceEdits();
        } else {
            applyRecordWithConfirm(record);
        }
    }

    @Override
    protected void startRecordGuide() {
        bottomMenuRv.scrollToPosition(0);
        // Posted so the first child exists after the scroll has been laid out; the guard skips the
        // guide if the panel closed meanwhile.
        bottomMenuRv.post(() -> {
            if (isHidden()) {
                return;
            }
            View view = bottomMenuRv.getChildAt(0);
            showRecordGuide(view);
        });
    }

    @Override
    protected void locateRecordMenu(FaceEditRecord record) {
        // Passing true creates the round and face if needed, so the record menu can be located
        // even before any edit.
        RoundFaceInfo.PersonFace personFace = getCurrentPersonFace(true);
        if (null == personFace) {
            return;
        }
        bottomMenuRv.scrollToPosition(0);
        // Selects the first top-level menu; the record tip is shown only when the face still has
        // all default intensities.
        menuAdapter.callSelectPosition(0);
        if (personFace.intensitiesIsDefault()) {
            showRecordTip(0);
        }
    }

    @Override
    protected EditRound<RoundFaceInfo> createRound(int id) {
        EditRound<RoundFaceInfo> round = new EditRound<>(id);
        // The round's edit info shares the round's id, and the round is registered in the pool
        // before it is returned.
        round.editInfo = new RoundFaceInfo(round.id);
        RoundPool.getInstance().addFaceRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteFaceRound(id);
    }

    @Override
    public boolean isProUsed() {
        return proEnabled;
    }

    @Override
    protected void onRefresh(boolean forceRefresh) {
        super.onRefresh(forceRefresh);
    }

    @Override
    public void onContrastTouch(MotionEvent motionEvent) {
        if (null == renderer) {
            return;
        }
        // MotionEvent action 0 is ACTION_DOWN and 1 is ACTION_UP: pressing the compare control
        // renders with round id -1, releasing restores the current round; other actions such as
        // cancel change nothing.
        if (motionEvent.getAction() == 0) {
            renderer.getFaceRenderer().setRoundId(-1);
        } else if (motionEvent.getAction() == 1) {
            renderer.getFaceRenderer().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    protected void deleteRecord(FaceEditRecord record) {
        BeautyRecordStore.deleteRecord(record);
    }

    @Override
    protected void onExit() {
        super.onExit();
        // Called after super.onExit, so the renderer's round id and the one-key label reflect the
        // state after exiting.
        updateRecordState();
        updateOneKeyState();
        // seek bar
        sbAdjustOneDir.getStartIv().setSelected(false);
        sbAdjustBiDir.getStartIv().setSelected(false);
        // multi face
        multiFaceIv.setSelected(false);
        multiFaceIv.setVisibility(View.INVISIBLE);
        updateSeekBarState();
        // Cleared so the next visit starts each category at its first reshape item.
        menuPositions.clear();

        currentRound = null;
        // currentRound is dropped before the face renderer is reset, so no later refresh reads the
        // finished round.
        renderer.getFaceRenderer().reset();
        // stop enhance lottie
        if (null != enhanceAnimView) {
            enhanceAnimView.clearAnimation();
            // The animation view lives in the activity's transform view, so it is removed by hand
            // when the panel closes.
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }
    }

    @Override
    protected List<FaceEditRecord> loadRecords() {
        return BeautyRecordStore.getRecords();
    }

    private void initHalfFaceView() {
        halfFaceSelectView = new HalfFaceSelectView(activity);
        // Both dimensions wrap content; the popup's final position is set in absolute coordinates
        // once layout is done.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.t = 0;
        params.i = 0;
        halfFaceSelectView.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.getStartIv().setSelected(false);
        sbAdjustBiDir.getStartIv().setSelected(false);
        activity.rootView.addView(halfFaceSelectView, params);
        halfFaceSelectView.setCallback(this::onHalfFaceSelected);
        updateSeekBarState();
        // Posted because getLocationOnScreen returns meaningful coordinates only after layout; the
        // popup sits 16 dp from the left and 140 dp above the bi-directional bar's start icon.
        panelView.post(() -> {
            if (isDestroyed()) {
                return;
            }

            int[] location = new int[2];
            sbAdjustBiDir.getStartIv().getLocationOnScreen(location);
            float x = ScreenUtils.dpToPx(16.0f);
            float y = location[1] - ScreenUtils.dpToPx(140.0f);
            halfFaceSelectView.setX(x);
            halfFaceSelectView.setY(y);
        });
    }

    private void initMenus() {
        menuList = new ArrayList<>(8);
        // menuList is filled in place by the resource manager; every later scan over menus depends
        // on this list.
        EffectResourceManager.loadFaceMenus(menuList);
        if (EditStatus.savedFaceEditRecord) {
            onSavedRecordExists();
        }
        menuAdapter = new SingleSelectAdapter<MenuBean>() {
            @Override
            protected String getItemText(MenuBean menuBean) {
                return menuBean.name;
            }
        };
        menuAdapter.setSelectListener(menuSelectListener);
        // The layout manager is stored so scrollMenuToPosition can measure item views and onEnter
        // can reattach it.
        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        bottomMenuRv.setLayoutManager(menuLayoutManager);
        if (bottomMenuRv.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) bottomMenuRv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        bottomMenuRv.setAdapter(menuAdapter);
        menuAdapter.setData(menuList);

        subMenuAdapter = new SubMenuAdapter();
        // The sub menu adapter shows edit dots, pro tags and new tags; the dots follow the hasEdit
        // flags set in updateMenuEditMarks.
        subMenuAdapter.setShowEditDot(true);
        subMenuAdapter.setShowProTag(true);
        subMenuAdapter.setShowNewTag(true);
        subMenuAdapter.setSelectListener(subMenuSelectListener);
        subMenuAdapter.setCategory("face");
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        if (menusRv.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        menusRv.setAdapter(subMenuAdapter);
    }

    private void initOneKeyView() {
        // Guard against adding a second button to the root view.
        if (null != onekeyLayout) {
            return;
        }

        OneKeyViewFactory factory = new OneKeyViewFactory();
        onekeyLayout = (ConstraintLayout) factory.createView(activity);
        // Fixed size of 143 by 38 dp with a 15 dp start margin, constrained to the container above
        // the panel.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) ScreenUtils.dpToPx(143.f), (int) ScreenUtils.dpToPx(38.f));
        params.i = R.id.fl_above_panel_container;
        params.l = R.id.fl_above_panel_container;
        params.t = 0;
        params.v = 0;
        params.setMarginStart((int) ScreenUtils.dpToPx(15.f));
        // Inserting at the bottom bar's index places the button before the bottom bar in the
        // root's child order, so the bottom bar draws over it where they overlap.
        int index = activity.rootView.indexOfChild(activity.bottomBar);
        activity.rootView.addView(onekeyLayout, index, params);
        onekeyLayout.setOnClickListener(onekeyClickListener);
        onekeyNameTv = onekeyLayout.findViewById(R.id.tv_beauty_onekey_name);
        onekeyProIv = onekeyLayout.findViewById(R.id.iv_beauty_onekey_pro);
        onekeyLayout.setVisibility(View.GONE);
    }

    private boolean applyFeatureIntentMenu() {
        // Acts only for a feature intent with a panel map, media not reopened from a previous
        // edit, and no earlier use in this panel.
        if (activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.panelMap != null
                && !activity.editMedia.fromLastEdit()
                && !featureMenuApplied) {
            int faceMenuId = -1;
            Object param = activity.editMedia.featureIntent.panelMap.get("faceMenuId");
            if (param instanceof Integer) {
                faceMenuId = (int) param;
            }
            // A missing or non-integer value leaves faceMenuId at -1, which returns false without
            // consuming the one attempt.
            if (faceMenuId < 0) {
                return false;
            }
            // Set before the search, so an id that matches nothing still uses up the attempt and
            // falls back to the default menu.
            featureMenuApplied = true;

            MenuBean subMenuBean = null;
            MenuBean menuBean = null;
            int subIndex = 0;
            // level 1
            for (MenuBean mb : menuList) {
                // A top-level match keeps menuBean null and subIndex 0; a match in a sub list
                // stores the parent in subMenuBean, the item in menuBean and its position in
                // subIndex.
                if (mb.id == faceMenuId) {
                    subMenuBean = mb;
                    break;
                }
                if (mb.subMenuBeans == null) {
                    continue;
                }
                // level 2
                for (int i = 0; i < mb.subMenuBeans.size(); i++) {
                    MenuBean sb = mb.subMenuBeans.get(i);
                    if (sb.id == faceMenuId) {
                        menuBean = sb;
                        subMenuBean = mb;
                        subIndex = i;
                        break;
                    }
                }
                if (menuBean != null) {
                    break;
                }
            }
            if (subMenuBean == null) {
                return false;
            }
            // Copies into effectively final locals are required for use inside the posted lambda.
            MenuBean finalSubMenuBean = subMenuBean;
            MenuBean finalMenuBean = menuBean;
            int finalSubIndex = subIndex;
            // Posted so the selection happens after the list is laid out; the inner post scrolls
            // the sub menus after they have been replaced by the top-level selection.
            bottomMenuRv.post(() -> {
                menuAdapter.selectItem(finalSubMenuBean);
                subMenuAdapter.selectMenu(finalMenuBean);
                menusRv.post(() -> menusRv.scrollToMiddleQuickly(finalSubIndex));
            });
            return true;
        }
        return false;
    }

    private void applyDefaultMenuIfNeeded() {
        // Without an applicable feature intent the face category is selected by default.
        if (!applyFeatureIntentMenu()) {
            selectFaceMenu();
        }
    }

    private void restoreRoundStep(RoundStep<RoundFaceInfo> step) {
        if (null == step) {
            return;
        }
        // A copy of the step's round is added back to the pool, and its stored image is restored
        // when the step carries one.
        if (null != step.round) {
            RoundPool.getInstance().addFaceRound(step.round.instanceCopy());
        }
        if (null != step.roundImage) {
            setRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void undoRedoRound(RoundStep<RoundFaceInfo> undoStep, RoundStep<RoundFaceInfo> redoStep) {
        // The image comes from the redo step if it has one; otherwise the renderer goes back to
        // the original image.
        if (null != redoStep && null != redoStep.roundImage) {
            setRoundImage(redoStep.roundImage.path, redoStep.roundImage.width, redoStep.roundImage.height);
        } else {
            renderer.resetImage();
        }
        if (null == undoStep) {
            // A null undo step means the history is back before any face round, so all face rounds
            // are removed.
            RoundPool.getInstance().clearFaceRound();
            return;
        }
        if (null != undoStep.round) {
            RoundPool.getInstance().deleteFaceRound(undoStep.round.id);
        }
    }

    private void restoreFuncStep(FuncStep<RoundFaceInfo> step) {
        // The face index is restored first so the seek bars and one-key label redraw for the face
        // the step was taken on.
        applyFuncStepFace(step);
        if (null == step || null == step.round) {
            // A step without a round represents the state before any edit in this session, so the
            // current round is deleted and its image reset.
            RoundPool.getInstance().deleteFaceRound(getCurrentRoundId());
            resetRoundImage();
        } else {
            EditRound<RoundFaceInfo> round = getCurrentRound(false);
            if (null == round) {
                // With no current round the step's round is added as a new copy; with a matching
                // id only the person data is synced; a current round with a different id is left
                // untouched.
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                syncFaceRound(step.round);
            }
        }
        requestRender();
    }

    private void applyFuncStepFace(FuncStep<RoundFaceInfo> step) {
        // A null step maps to face 0, and nothing changes if that face is already selected.
        int person = null != step ? step.person : 0;
        if (person == EditStatus.selectedFace) {
            return;
        }

        // While editing, the face rectangle, one-key label and a switch-face tip follow the
        // change; outside editing only the index is updated.
        if (isEditing()) {
            EditStatus.selectedFace = person;
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            updateOneKeyState();
            showSwitchFaceTip();
        } else {
            EditStatus.selectedFace = person;
        }
    }

    private void addRoundCopy(EditRound<RoundFaceInfo> round) {
        EditRound<RoundFaceInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addFaceRound(roundCopy);
        // The copy becomes the editing round only while the panel is open.
        if (isEditing()) {
            currentRound = roundCopy;
        }
    }

    private void applyOneKeyToFace() {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        // Does nothing when no face exists yet; the one-key click listener creates it beforehand.
        if (null != person) {
            applyOneKeyIntensities(person);
        }
    }

    private void syncFaceRound(EditRound<RoundFaceInfo> round) {
        // Copies the person list from the history snapshot into the round already held by the
        // pool, keeping that round's identity.
        EditRound<RoundFaceInfo> tmp = RoundPool.getInstance().findFaceRound(round.id);
        tmp.editInfo.updatePersonInfos(round.editInfo.personInfos);
    }

    private void clearHalfFaceCache() {
    }

    private boolean recordMatchesFace(FaceEditRecord record, RoundFaceInfo.PersonFace roundFaceInfo) {
        // A match needs the same shape mode and exactly equal float values on both sides, compared
        // element by element.
        if (record.shapeMode != roundFaceInfo.shapeMode) {
            return false;
        }
        if (!Arrays.equals(roundFaceInfo.leftIntensities, record.leftIntensities)) {
            return false;
        }
        return Arrays.equals(roundFaceInfo.rightIntensities, record.rightIntensities);
    }

    private void refreshRecordFromFace() {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        // Shows the record last applied to this face, or clears the selection when the face has no
        // data.
        setSelectedRecord((null != person) ? person.record : null);
    }

    private void refreshAllViews() {
        // Shape menu first, since refreshSeekBars reads selectedFaceMenu, which refreshShapeMenu
        // may change.
        refreshShapeMenu();
        refreshSeekBars();
        updateSaveRecordButton();
        refreshRecordFromFace();
    }

    private void clearUnmatchedRecord() {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        if (null != person) {
            FaceEditRecord record = person.record;
            // Once an edit moves the face away from the applied record, the face is unlinked from
            // it so the record no longer appears selected.
            if (record != null && !recordMatchesFace(record, person)) {
                person.record = null;
                setSelectedRecord(null);
            }
        }
    }

    private void applyRecordWithConfirm(FaceEditRecord record) {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(true);
        if (null == person) {
            return;
        }
        Runnable applyTask = () -> {
            applyRecordToFace(record);
            setSelectedRecord(record);
            updateOneKeyState();
            updateSaveRecordButton();
            updateProState();
            pushFuncStep();
        };
        // ask before replacing unsaved edits that differ from the record
        if (person.record == null && !person.intensitiesIsDefault() && !recordMatchesFace(record, person)) {
            confirmReplaceEdit(confirmed -> {
                if (confirmed) {
                    // Declining leaves the face and history unchanged.
                    applyTask.run();
                }
            });
        } else {
            applyTask.run();
        }
    }

    private void applyRecordToFace(FaceEditRecord record) {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(true);
        // A record without left intensities is ignored; otherwise both sides and the shape mode
        // replace the face's values, and the record is linked to the face.
        if (null != person && null != record.leftIntensities) {
            person.record = record;
            person.updateIntensities(record.leftIntensities, record.rightIntensities);
            person.shapeMode = record.shapeMode;
            requestRender();
        }
    }

    private void loadEnhanceAsync() {
        // Queued on the render thread so the animation starts only after work already queued
        // there, then handed back to the UI thread; the hidden check runs on both threads.
        renderer.runOnGLThread(() -> {
            if (isHidden()) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (isHidden()) {
                    return;
                }

                playEnhanceAnimation();
            });
        });
    }

    private void playEnhanceAnimation() {
        // Touches on the root are intercepted for the length of the animation and released in
        // onAnimationEnd, unless the panel has been destroyed by then.
        activity.rootView.setIntercept(true);
        if (null != enhanceAnimView) {
            // Any earlier animation view is removed first so only one overlay is ever attached.
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }

        enhanceAnimView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        enhanceAnimView.setAnimation("lottie/enhance/data.json");
        enhanceAnimView.setImageAssetsFolder("lottie/enhance/images");
        // A repeat count of 0 plays the animation exactly once.
        enhanceAnimView.setRepeatCount(0);
        activity.transformView.addView(enhanceAnimView, lp);
        enhanceAnimView.playAnimation();
        enhanceAnimView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isDestroyed()) {
                    return;
                }
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void loadFaceDetection(boolean create) {
        // Faces are shown only when the first cached value is at least 1. Detection reruns only
        // when nothing is cached or that value is 0.
        float[] detect = DetectManager.faceCache.get(getImageKey());
        // A first value above 0 shows faces; 0 or no entry triggers detection; a negative first
        // value does neither and is treated as no face.
        boolean hasDetect = detect != null && detect[0] > 0f;
        if (detect == null || detect[0] == 0) {
            // Detection is posted to the UI thread and skipped if the panel has been hidden by
            // then.
            ThreadUtils.runOnUiThread(() -> {
                if (isHidden()) {
                    return;
                }
                detectFace();
            });
        }

        if (hasDetect) {
            showFaces(detect, EditStatus.selectedFace);
        } else {
            onNoFaceDetected();
        }
    }

    private void refreshShapeMenu() {
        // Only the shape category maps the face's stored shape mode to a sub menu; other
        // categories keep their own selection.
        if (selectedMenu != null && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
            RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
            // A face that does not exist yet shows the natural shape item.
            int mode = person != null ? toShapeType(person.shapeMode) : FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
            selectedFaceMenu = (FaceMenuBean) subMenuAdapter.findMenuById(mode);
            updateSeekBarState();
        }
    }

    private int currentShapeMode() {
        // Used for faces created while a shape item is selected; every other case gives the
        // natural shape.
        if (selectedMenu != null && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()
                && selectedFaceMenu != null && isShapeMode(selectedFaceMenu.id)) {
            return selectedFaceMenu.id;
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    private boolean isShapeMode(int id) {
        return id == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    /**
     * Non-shape ids and missing faces are ignored, so only the five shape items can change a
     * face's shape mode.
     */
    private void updateFaceShapeMode(int mode) {
        if (!isShapeMode(mode)) {
            return;
        }
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        if (null == person) {
            return;
        }
        person.shapeMode = mode;
    }

    /**
     * Normalises a stored mode: the four named shapes map to themselves and any other value,
     * including an unknown one, maps to natural.
     */
    private int toShapeType(int mode) {
        if (mode == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        } else if (mode == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        } else if (mode == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        } else if (mode == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    private int mirrorIconRes(int halfFaceMode) {
        // Mode 2 uses the left icon, 3 the right icon, and any other value the whole-face icon.
        switch (halfFaceMode) {
            case 2:
                return R.drawable.xt_selector_edit_mirror_left;
            case 3:
                return R.drawable.xt_selector_edit_mirror_right;
            default:
                return R.drawable.xt_selector_edit_mirror_whole;
        }
    }

    private void updateUndoRedoButtons() {
        // The buttons reflect the panel's own function history while editing.
        activity.updateUndoRedo(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    private void updateRecordState() {
        // Points the face renderer at the current round, or at whatever id getCurrentRoundId gives
        // when there is none.
        renderer.getFaceRenderer().setRoundId(getCurrentRoundId());
    }

    private void selectFaceMenu() {
        // Selects the first top-level menu whose id equals the face category's ordinal; selectItem
        // triggers menuSelectListener.
        for (MenuBean menuBean : menuList) {
            if (menuBean.id == FaceReshapeType.RESHAPE_TYPE_FACE.ordinal()) {
                menuAdapter.selectItem(menuBean);
                break;
            }
        }
        logHalfFaceMode(halfFaceMode);
    }

    private void pushFuncStep() {
        // The snapshot copies the current round, or holds null when there is none, together with
        // the selected face index, which is what restoreFuncStep needs later.
        EditRound<RoundFaceInfo> round = RoundPool.getInstance().findFaceRound(getCurrentRoundId());
        EditRound<RoundFaceInfo> tmp = null != round ? round.instanceCopy() : null;
        FuncStep<RoundFaceInfo> step = new FuncStep<>(1, tmp, EditStatus.selectedFace);
        projectorLayoutManager.push(step);
        updateUndoRedoButtons();
    }

    private void resetFaceEdits() {
        // Passing true creates the face, so a reset always leaves a face with default values and a
        // history entry.
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(true);
        if (null == person) {
            return;
        }
        person.record = null;
        person.intensities2Default();
        requestRender();
        setSelectedRecord(null);
        updateOneKeyState();
        updateSaveRecordButton();
        updateProState();
        pushFuncStep();
    }

    private void updateSeekBarState() {
        // The half-face icon appears only while editing an item that supports half faces;
        // otherwise the popup is hidden as well.
        if (!isEditing() || selectedFaceMenu == null || !selectedFaceMenu.supportHalfFace) {
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            sbAdjustBiDir.hideStartIcon();
            sbAdjustOneDir.hideStartIcon();
        } else {
            sbAdjustBiDir.showStartIcon();
            sbAdjustOneDir.showStartIcon();
        }
    }

    private boolean isBiDirMenu() {
        // With no item selected the centred bar is the one shown.
        return selectedFaceMenu == null || !selectedFaceMenu.isOneDir;
    }

    private void refreshSeekBars() {
        if (selectedFaceMenu == null) {
            sbAdjustBiDir.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.setVisibility(View.INVISIBLE);
            return;
        }

        // The bar follows the sub menu list's visibility, so it stays hidden while the record list
        // covers that area.
        setSeekBarVisibility(menusRv.isShown() ? View.VISIBLE : View.INVISIBLE);
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        if (null == person) {
            sbAdjustBiDir.setProgress(0, false);
            sbAdjustOneDir.setProgress(0, false);
            return;
        }

        int type = selectedFaceMenu.id;
        // The item's default intensity is the fallback, used when the face has no data for it or
        // the whole-face view has unequal sides.
        float val = FaceReshape.defaultIntensities[type];
        if (!selectedFaceMenu.supportHalfFace) {
            val = person.leftIntensities[type];
        } else {
            if (halfFaceMode == 1) {
                // whole face shows the default value if left and right differ
                if (person.leftIntensities[type] == person.rightIntensities[type]) {
                    val = person.leftIntensities[type];
                }
            } else if (halfFaceMode == 2) {
                val = person.leftIntensities[type];
            } else if (halfFaceMode == 3) {
                val = person.rightIntensities[type];
            }
        }

        if (isBiDirMenu()) {
            // Maps an intensity of 0..1 onto a centred range, the inverse of applySeekBarProgress:
            // the centred bar's absolute max (200) is twice its max (100), so 0.8 gives 60, 0.5
            // gives 0 and 0.2 gives -60. The int cast truncates toward zero.
            int pro = (int) ((val - 0.5f) * sbAdjustBiDir.getAbsoluteMax());
            sbAdjustBiDir.setProgress(pro, false);
        } else {
            // One-directional bars map 0..1 straight to the bar's range, so with an absolute max
            // of 100 an intensity of 0.6 gives 60.
            int pro = (int) (val * sbAdjustOneDir.getAbsoluteMax());
            sbAdjustOneDir.setProgress(pro, false);
        }
    }

    private void setSeekBarVisibility(int visibility) {
        if (isBiDirMenu()) {
            sbAdjustBiDir.setVisibility(visibility);
            sbAdjustOneDir.setVisibility(View.INVISIBLE);
        } else {
            sbAdjustBiDir.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.setVisibility(visibility);
        }
    }

    private void applySeekBarProgress(int progress) {
        if (selectedFaceMenu == null) {
            return;
        }
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        if (null == person) {
            return;
        }

        // Inverse of refreshSeekBars: with a max of 100, a centred progress of 60 gives 0.8 and
        // -60 gives 0.2; on a one-directional bar 30 gives 0.3, and the 1f factor keeps the
        // division in floating point instead of truncating to 0.
        final float intensity = isBiDirMenu()
                ? 0.5f + 0.5f * progress / sbAdjustBiDir.getMax()
                : 1f * progress / sbAdjustOneDir.getMax();
        // Whole-face mode, or an item without half-face support, writes both sides, so the sides
        // stay equal.
        if (halfFaceMode == 1 || !selectedFaceMenu.supportHalfFace) {
            person.leftIntensities[selectedFaceMenu.id] = intensity;
            person.rightIntensities[selectedFaceMenu.id] = intensity;
        } else if (halfFaceMode == 2) {
            person.leftIntensities[selectedFaceMenu.id] = intensity;
        } else if (halfFaceMode == 3) {
            person.rightIntensities[selectedFaceMenu.id] = intensity;
        }

        requestRender();
    }

    private void hideHalfFaceSelect() {
        // Returns early when the popup is missing or already hidden, so the icons are left
        // untouched.
        if (null == halfFaceSelectView || halfFaceSelectView.getVisibility() != View.VISIBLE) {
            return;
        }

        halfFaceSelectView.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.getStartIv().setSelected(false);
        sbAdjustBiDir.getStartIv().setSelected(false);
    }

    private void setHalfFaceMode(int halfFaceMode) {
        // The field, both bar icons and the popup are updated together so they never show
        // different modes.
        this.halfFaceMode = halfFaceMode;
        sbAdjustOneDir.setStartIcon(mirrorIconRes(this.halfFaceMode));
        sbAdjustBiDir.setStartIcon(mirrorIconRes(this.halfFaceMode));
        halfFaceSelectView.setMode(this.halfFaceMode);
    }

    private void resetIntensities() {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        if (null != person) {
            // Nothing is created here; a missing face is left as is.
            person.intensities2Default();
        }
    }

    private void resetHalfFaceStates() {
        if (null == menuList) {
            return;
        }
        for (MenuBean menuBean : menuList) {
            if (null == menuBean || null == menuBean.subMenuBeans) {
                continue;
            }
            for (MenuBean sub : menuBean.subMenuBeans) {
                // Only FaceMenuBean items keep per-face half-face choices.
                if (!(sub instanceof FaceMenuBean)) {
                    continue;
                }
                FaceMenuBean faceMenu = (FaceMenuBean) sub;
                faceMenu.resetHalfFace();
            }
        }
    }

    // preset intensities of the one-key enhance
    private void applyOneKeyIntensities(RoundFaceInfo.PersonFace person) {
        // Each preset value goes to both sides, so one-key results count as whole-face edits in
        // the done analytics.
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

    private void resetToOneKeyBase() {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        if (null == person) {
            return;
        }

        // A fresh face receives the one-key preset and is passed to setIntensitiesIfUnequals as
        // the comparison base; usedOneKey is then cleared.
        RoundFaceInfo.PersonFace base = new RoundFaceInfo.PersonFace();
        applyOneKeyIntensities(base);
        person.setIntensitiesIfUnequals(base);
        person.usedOneKey = false;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateProState() {
        // Pro is flagged only when a pro item holds a non-default value on some face and the user
        // is not a pro subscriber.
        proEnabled = hasProEdits() && !VipManager.getInstance().isPro();
        activity.setProFeatureUsed(
                24,
                proEnabled
        );
        onProStateChanged();
        // The sub menu list redraws only while the panel is open.
        if (null == subMenuAdapter || !isEditing()) {
            return;
        }
        subMenuAdapter.notifyDataSetChanged();
    }

    private void onProStateChanged() {

    }

    protected void updateSaveRecordButton() {
        if (saveRecordBtn == null) {
            return;
        }
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        // Saving is possible only for an existing face whose intensities are not all at their
        // defaults.
        boolean enabled = person != null && !person.intensitiesIsDefault();
        saveRecordBtn.setEnabled(enabled);
    }

    private boolean hasProEdits() {
        if (null == menuList) {
            return false;
        }

        // Gathers faces from every round, so an edit kept from an earlier round still counts.
        List<EditRound<RoundFaceInfo>> roundList = RoundPool.getInstance().getFaceRoundList();
        List<RoundFaceInfo.PersonFace> personFaces = new ArrayList<>();
        for (EditRound<RoundFaceInfo> round : roundList) {
            personFaces.addAll(round.editInfo.personInfos);
        }

        boolean has = false;
        for (MenuBean menu : menuList) {
            boolean subHas = false;
            for (MenuBean sub : menu.subMenuBeans) {
                // Non-pro items are always marked unused; a pro item is marked used when any face
                // has a non-default value for it.
                if (!sub.pro) {
                    sub.usedPro = false;
                    continue;
                }

                sub.usedPro = false;
                for (RoundFaceInfo.PersonFace face : personFaces) {
                    if (!face.isDefaultValue(sub.id)) {
                        sub.usedPro = true;
                        break;
                    }
                }
                subHas |= sub.usedPro;
                // Once a pro item is used, the result stays true for the rest of the scan.
                has |= subHas;
            }
            // A top-level menu is marked pro-used when any of its items is; e.g. one edited pro
            // item in a category of five marks that category.
            menu.usedPro = subHas;
        }
        return has;
    }

    private void updateMenuEditMarks() {
        if (!isEditing()) {
            return;
        }
        if (null == menuList) {
            return;
        }

        // Edit marks describe the selected face only, and a missing face clears every mark.
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(true);
        for (MenuBean menu : menuList) {
            for (MenuBean sub : menu.subMenuBeans) {
                boolean hasEdit = sub.hasEdit;
                sub.hasEdit = false;
                if (null != person) {
                    sub.hasEdit = !person.isDefaultValue(sub.id);
                }
                // Only items whose mark actually changed are redrawn.
                if (hasEdit != sub.hasEdit) {
                    subMenuAdapter.notifyItemChanged(subMenuAdapter.getPosition(sub));
                }
            }
        }
    }

    private RoundFaceInfo.PersonFace getCurrentPersonFace(boolean create) {
        // With create true a missing round is also requested from getCurrentRound.
        EditRound<RoundFaceInfo> round = getCurrentRound(create);
        if (null == round) {
            return null;
        }

        RoundFaceInfo.PersonFace res = round.editInfo.findPersonFace(EditStatus.selectedFace);
        // A newly created face records the selected face index and takes its shape mode from the
        // current shape item.
        if (res == null && create) {
            res = new RoundFaceInfo.PersonFace();
            res.targetIndex = EditStatus.selectedFace;
            res.shapeMode = currentShapeMode();
            round.editInfo.addPersonInfo(res);
        }
        return res;
    }

    private void updateOneKeyState() {
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(false);
        boolean used = null != person && person.usedOneKey;
        // The button's selected state and label toggle between enhance and close-enhance according
        // to the face's one-key flag.
        onekeyLayout.setSelected(used);
        onekeyNameTv.setText(used
                ? getString(R.string.menu_close_enhance)
                : getString(R.string.menu_magic_enhance));
    }

    private void showSwitchFaceTip() {
        // Face indices start at 0, so face 0 is announced as face 1.
        String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(true, tip);
        showSelectedFace(EditStatus.selectedFace);
    }

    private void showBodySlimTip(MenuBean menuBean) {
        if (menuBean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || menuBean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || menuBean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || menuBean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || menuBean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            // Shown once for a shape item and remembered in TipPrefs, so the tip does not return
            // on later visits.
            if (TipPrefs.getBoolean("EDIT.Retouch", false)) {
                return;
            }
            activity.showTipWithOffset(true, getString(R.string.edit_beauty_body_silm_tip), -ScreenUtils.dpToPx(30), 2000);
            TipPrefs.putBoolean("EDIT.Retouch", true);
        }
    }

    private void showShapeSelectTip() {
        // Shown at most once, and only when the selected item is one of the shape items.
        if (EditStatus.showedFaceShapeSelectTip) {
            return;
        }
        if (selectedFaceMenu == null || !isShapeMode(selectedFaceMenu.id)) {
            return;
        }
        EditStatus.setShowedFaceShapeSelectTip();
        activity.showTip(true, getString(com.cherisher.face.beauty.editor.R.string.face_shape_select_tip));
    }

    private void onHalfFaceSelected(int mode) {
        if (null != selectedFaceMenu) {
            // The choice is stored on the item for the selected face index, so each face keeps its
            // own mode per item.
            selectedFaceMenu.putHalfFace(EditStatus.selectedFace, mode);
        }
        setHalfFaceMode(mode);
        refreshSeekBars();
        logHalfFaceMode(mode);
        // The popup closes in a posted runnable, after the current selection callback has
        // finished.
        ThreadUtils.runOnUiThread(() -> {
            if (isHidden()) {
                return;
            }

            halfFaceSelectView.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(false);
            sbAdjustBiDir.getStartIv().setSelected(false);
        });
    }

    private void scrollMenuToPosition(int position) {
        View itemView = menuLayoutManager.findViewByPosition(position);
        // Position -1 with no view falls back to smartShow(0); otherwise the item is scrolled so
        // its centre sits 56 dp left of the screen centre, e.g. 1080 px wide, 168 px for 56 dp and
        // a 200 px item give an offset of 272 px.
        if (null == itemView && position == -1) {
            bottomMenuRv.smartShow(0);
        } else {
            menuLayoutManager.scrollToPositionWithOffset(position, (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(56.f) - (null != itemView ? itemView.getWidth() / 2.f : 0)));
        }
    }

    private void logMenuSelection() {
        // Reported only when both a category and an item are selected.
        if (selectedFaceMenu != null && selectedMenu != null) {
            EventReporter.report(String.format("faceretouch_%s_%s", selectedMenu.innerName, selectedFaceMenu.innerName), "2.1.0");
            if (activity.fromModel) {
                EventReporter.report(String.format("model_%s_%s", selectedMenu.innerName, selectedFaceMenu.innerName), "2.1.0");
            }
        }
    }

    private void logHalfFaceMode(int halfFaceMode) {
        if (selectedMenu != null && selectedFaceMenu != null) {
            String str;
            // Mode 1 is logged as whole, 2 as left, and any other value as right.
            if (halfFaceMode == 1) {
                str = "whole";
            } else if (halfFaceMode == 2) {
                str = "left";
            } else {
                str = "right";
            }
            EventReporter.report(String.format("faceretouch_%s_%s_%s", selectedMenu.innerName, selectedFaceMenu.innerName, str), "3.3.0");
        }
    }

    private void logDoneStats() {
        EventReporter.report("faceretouch_done", "2.1.0");
        // Scans every face in every round and reports each item that differs from its default.
        List<EditRound<RoundFaceInfo>> roundList = RoundPool.getInstance().getFaceRoundList();
        List<RoundFaceInfo.PersonFace> personFaceList = new ArrayList<>();
        for (EditRound<RoundFaceInfo> round : roundList) {
            personFaceList.addAll(round.editInfo.personInfos);
        }
        boolean hasEdit = false;
        boolean hasApply = false;
        for (RoundFaceInfo.PersonFace person : personFaceList) {
            for (MenuBean type : menuList) {
                if (null == type.subMenuBeans) {
                    continue;
                }
                for (MenuBean sub : type.subMenuBeans) {
                    if (person.isDefaultValue(sub.id)) {
                        continue;
                    }
                    hasEdit = true;
                    EventReporter.report(String.format("faceretouch_%s_%s_done", type.innerName, sub.innerName), "2.1.0");
                    if (activity.fromModel) {
                        EventReporter.report(String.format("model_%s_%s_done", type.innerName, sub.innerName), "2.1.0");
                    }
                    String str;
                    // Equal sides are reported as one whole-face edit; unequal sides report left
                    // and right separately, and only for sides that differ from their default.
                    if (person.leftIntensities[sub.id] == person.rightIntensities[sub.id]) {
                        str = "whole";
                        EventReporter.report(String.format("faceretouch_%s_%s_%s_done", type.innerName, sub.innerName, str), "3.3.0");
                    } else {
                        // 左边半脸
                        if (!person.isDefaultLeftValue(sub.id)) {
                            str = "left";
                            EventReporter.report(String.format("faceretouch_%s_%s_%s_done", type.innerName, sub.innerName, str), "3.3.0");
                        }
                        // 右边半脸
                        if (!person.isDefaultRightValue(sub.id)) {
                            str = "right";
                            EventReporter.report(String.format("faceretouch_%s_%s_%s_done", type.innerName, sub.innerName, str), "3.3.0");
                        }
                    }
                }
                // hasApply is set when any face has an applied record.
                hasApply |= (person.record != null);
            }
        }
        if (hasEdit) {
            EventReporter.report("faceretouch_donewithedit", "2.1.0");
        }
        if (hasApply) {
            EventReporter.report("faceretouch_myedit_apply_done", "3.5.0");
            // The guide event is added only when the record guide was shown during this session.
            if (recordGuideShown) {
                EventReporter.report("faceretouch_myedit_guide_apply_done", "3.5.0");
            }
        }
    }

    private final View.OnClickListener onekeyClickListener = v -> {
        // Clicks arriving within the throttle window are dropped.
        if (!ClickThrottle.canClick(200)) {
            return;
        }

        EditAnalytics.onRetouchOneKeyClick();
        // The face is created here, because resetToOneKeyBase, resetIntensities and
        // applyOneKeyToFace only look faces up without creating them.
        RoundFaceInfo.PersonFace person = getCurrentPersonFace(true);
        if (null != person && person.usedOneKey) {
            // A second click undoes the enhance; a first click resets all intensities to default,
            // applies the preset and plays the animation.
            resetToOneKeyBase();
        } else {
            resetIntensities();
            applyOneKeyToFace();
            loadEnhanceAsync();
        }
        requestRender();
        updateOneKeyState();
        updateProState();
        refreshSeekBars();
        updateMenuEditMarks();
        // Runs after the intensity change so an applied record that no longer matches is unlinked
        // before the history snapshot.
        clearUnmatchedRecord();
        pushFuncStep();
    };

    private final SelectableAdapter.MenuSelectListener<MenuBean> menuSelectListener = new SelectableAdapter.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int pos, MenuBean menuBean, boolean byUser) {
            // The item with id 2600 opens the record list instead of showing sub menus, and leaves
            // selectedMenu as it was.
            if (menuBean.id == 2600) {
                showRecords(true);
                EventReporter.report("faceretouch_" + menuBean.innerName, "2.1.0");
                return true;
            }

            scrollMenuToPosition(pos);
            showRecords(false);
            selectedMenu = menuBean;
            subMenuAdapter.setMenus(
                    (List<FaceMenuBean>) (List<?>) menuBean.subMenuBeans, false);
            subMenuAdapter.adjustItemWidth(activity, ScreenUtils.getScreenWidth());
            // The shape category picks its item from the face's stored shape mode without firing
            // the sub menu listener; other categories reselect their remembered position, or 0.
            if (selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
                refreshShapeMenu();
                setHalfFaceMode(selectedFaceMenu.getHalfFace(EditStatus.selectedFace));
                refreshSeekBars();
                logMenuSelection();
            } else {
                Integer position = menuPositions.get(selectedMenu.id);
                subMenuAdapter.callSelectPosition(null != position ? position : 0);
            }
            EventReporter.report("faceretouch_" + menuBean.innerName, "2.1.0");
            return true;
        }
    };

    private final SelectableAdapter.MenuSelectListener<MenuBean> subMenuSelectListener = new SelectableAdapter.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int pos, MenuBean menu, boolean byUser) {
            // A user tap scrolls smoothly to the item; a programmatic selection jumps there unless
            // a smooth scroll is already running.
            if (byUser) {
                showBodySlimTip(menu);
                menusRv.smartShow(pos);
            } else if (!menusRv.isSmoothScrolling()) {
                menusRv.smartShowQuickly(pos);
            }
            selectedFaceMenu = (FaceMenuBean) menu;
            setHalfFaceMode(selectedFaceMenu.getHalfFace(EditStatus.selectedFace));
            updateSeekBarState();
            halfFaceSelectView.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(false);
            sbAdjustBiDir.getStartIv().setSelected(false);
            // Remembers the chosen position per category so returning to it restores the same
            // item.
            menuPositions.put(selectedMenu.id, pos);
            showShapeSelectTip();

            // Only a user tap on a shape item changes the face's shape mode and adds a history
            // step; programmatic selection leaves the face and history untouched.
            if (isShapeMode(selectedFaceMenu.id) && byUser) {
                updateFaceShapeMode(selectedFaceMenu.id);
                pushFuncStep();
            }
            refreshSeekBars();
            requestRender();
            logMenuSelection();
            return true;
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            hideHalfFaceSelect();
            // The face is created at touch start so applySeekBarProgress, which only looks faces
            // up, finds it while dragging.
            getCurrentPersonFace(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            // The final progress is applied once more, and a single history step is pushed per
            // drag rather than per progress change.
            applySeekBarProgress(seekBar.getProgress());
            clearUnmatchedRecord();
            pushFuncStep();
            updateMenuEditMarks();
            updateProState();
            updateSaveRecordButton();
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Every progress change is written to the face and rendered live.
            applySeekBarProgress(progress);
        }

    };

    private final AdjustBubbleSeekBar.SeekBarClickListener seekBarClickListener = new AdjustBubbleSeekBar.SeekBarClickListener() {
        @Override
        public void onEndIconClick() {

        }

        @Override
        public void onStartIconClick() {
            // The start icon only acts for items that support half faces; each click toggles the
            // popup and the icons' selected state together.
            if (selectedFaceMenu == null || !selectedFaceMenu.supportHalfFace) {
                return;
            }
            boolean show = halfFaceSelectView.isShown();
            halfFaceSelectView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(!show);
            sbAdjustBiDir.getStartIv().setSelected(!show);
        }
    };
}
