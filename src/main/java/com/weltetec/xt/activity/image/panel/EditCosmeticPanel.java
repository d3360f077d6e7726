/*
 * Drives the makeup (cosmetic) editing panel of the image editor. It detects faces from the editor
 * texture and loads the cosmetic groups in the background. From those it builds a main menu, a
 * sub-group bar, a look tab strip and a makeup list. Each makeup choice and intensity is written
 * into the current EditRound's RoundCosmeticInfo, keyed by group id and EditStatus.selectedFace.
 * Each change is snapshotted into stepHistory for in-panel undo/redo, while RoundPool holds the
 * rounds the renderer draws. A second mode (panelMode 1) lets the user drag facial landmarks
 * through LandmarkDragView and LandmarkEditor; confirm stores the result in the round's ptFaceArr,
 * and cancel restores the copy taken on entry.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;

import lib.download.model.feature.FeatureType;
import lib.download.model.feature.ProFeatureManager;

import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import app.billing.EventReporter;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.CosmeticDataLoader;
import com.weltetec.xt.render.model.landmark.drag.DragResult;
import com.weltetec.xt.render.image.editor.AcneRenderer;
import com.weltetec.xt.render.image.editor.ColorPickTool;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ClickThrottle;
import app.util.CollectionUtils;
import app.util.LanguageUtils;
import app.util.GeometryUtil;
import com.weltetec.xt.util.RectUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.MenuAdapter2;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.CenterLayoutManager;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.makeup.LandmarkDragView;
import com.weltetec.xt.view.makeup.LandmarkEditor;
import com.weltetec.xt.view.makeup.LandmarkRects;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.detect.engine.FaceDetector;
import com.weltetec.xt.detect.info.face.FaceArray;
import com.weltetec.xt.detect.info.face.FaceBounds;
import com.weltetec.xt.detect.info.face.FaceLandmarks;
import com.weltetec.xt.detect.info.face.FaceMask;
import com.weltetec.xt.detect.info.face.FaceSegment;
import com.weltetec.xt.gl.util.pixel.FrameReader;
import com.weltetec.xt.tutorial.TutorialType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Panel for makeup and landmark adjustment, parameterised by RoundCosmeticInfo as its per-round
 * edit data. Most state is read through getEditRound and EditStatus.selectedFace, so the selected
 * face must be set before any makeup read or write. Helper views (seek bar, tab strip, adjust
 * button) are added to the activity root rather than to the panel stub, so onHide must hide them
 * explicitly.
 */
@SuppressLint("NonConstantResourceId")
public class EditCosmeticPanel extends BaseEditPanel<RoundCosmeticInfo> {
    /** 0: makeup mode, 1: landmark adjust mode */
    private int panelMode;
    /** Original data */
    public volatile FaceArray originalFaceArr;
    /** Editable data */
    public volatile FaceArray faceArr;
    /**
     * Main menu entries, in adapter order, so a list index is an adapter position (see
     * findMenuIndex). Filled with a fixed list in initPanelViews and replaced by the groups
     * present in the loaded data.
     */
    private final List<MenuBean> menuBeans = new ArrayList<>();
    private MenuAdapter3<MenuBean> menuAdapter;
    /**
     * Ids of the non-look menu groups. After loading it keeps only the ids found in the data, and
     * isAllFacesCovered walks exactly this set.
     */
    private final Set<Integer> menuGroupIds = new ArraySet<>();
    /**
     * Makes the initial auto-selection from panel params run at most once; applyPanelParams
     * bypasses it by passing initial=false.
     */
    private boolean autoSelectDone = false;
    private SmoothLinearLayoutManager cosmeticLayoutManager;
    private List<CosmeticGroup> cosmeticGroups;
    private CosmeticGroup selectedGroup;
    private MakeupAdapter makeupAdapter;
    private SingleSelectAdapter<CosmeticGroup> groupAdapter;
    private SmoothLinearLayoutManager groupLayoutManager;
    /**
     * Result of the last refreshProState call; reported through isUsingPro.
     */
    private boolean showProHint;
    /**
     * Reset in onShow, so each adjust analytics event is logged at most once per panel session.
     */
    private boolean hasLoggedAdjust, hasLoggedIntensity, hasLoggedRetouch, hasLoggedBeautify;
    private MenuBean selectedMenu, selectedSubMenu;
    /**
     * Per face and makeup intensity memory, keyed "faceIndex_makeupId". For example, setting
     * lipstick 205 on face 0 to 0.3 stores "0_205"; selecting it again later restores 0.3. Cleared
     * on hide.
     */
    private final HashMap<String, RoundCosmeticInfo.MakeupInfo> makeupInfoCache = new HashMap<>();
    /**
     * Tab entries for a look: 3700 is always present, while 3701 and 3702 depend on the look's
     * content (see updateSubMenuForMakeup).
     */
    private final List<MenuBean> subMenuBeans = new ArrayList<>();
    private MenuAdapter2<MenuBean> tabAdapter;
    /**
     * Created once by initLandmarkView and kept in the overlay container; visible only in
     * panelMode 1. It keeps its own undo/redo history.
     */
    public LandmarkDragView landmarkDragView;
    private LandmarkEditor landmarkEditor;

    public EditCosmeticPanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    @Override
    protected void initView() {
        // The shared activity views are assigned before initPanelViews runs, because that method
        // configures bottomMenuRv and doneView.
        super.initView();
        panelNameTv = activity.tvPanelName;
        multiFaceView = activity.multiFaceIv;
        bottomMenuRv = activity.rlBottomMenu;
        doneView = activity.opDoneIv;
        initPanelViews();
        initLandmarkView();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_cosmetic_panel;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
    }

    @Override
    protected void onShow() {
        // Order matters here. The renderer is pointed at the current round before pushCosmeticStep
        // records the entry snapshot, so the first undo returns to the state at entry. The shared
        // bottom bar gets this panel's layout manager and adapter back, since other panels may
        // have replaced them.
        super.onShow();
        hasLoggedAdjust = false;
        hasLoggedIntensity = false;
        hasLoggedBeautify = false;
        hasLoggedRetouch = false;
        updateRoundSelection();
        pushCosmeticStep();
        if (groupLayoutManager != null) {
            bottomMenuRv.setLayoutManager(groupLayoutManager);
        }
        if (groupAdapter != null) {
            bottomMenuRv.setAdapter(groupAdapter);
        }
        // Loads the groups only the first time, and asynchronously. The menus stay invisible until
        // the load posts back to the UI thread.
        reloadCosmeticGroups();
        EditAnalytics.logCosmeticOpen();
        // Full-image detection; its result arrives later through onFaceDetected, after the mode
        // switch and nav button update below have already run.
        detectFaces(null);
        onEnterNoop();
        setPanelMode(0);
        updateNavButtons();
        refreshProState();
        EventReporter.report("cosmetic_enter", "4.6.0");
        EditAnalytics.logCosmeticEnter();
    }

    @Override
    public void onReset() {
    }

    private void onEnterNoop() {
    }

    @Override
    protected void resetSelection() {
        // Returns the main menu to position 0 and the makeup list to the first item of the first
        // loaded group. With no groups or no makeup in that group, the selection is cleared.
        if (menuAdapter != null) {
            menuAdapter.callSelectPosition(0);
            menuAdapter.notifyDataSetChanged();
        }
        if (makeupAdapter != null) {
            if (cosmeticGroups != null && !cosmeticGroups.isEmpty()
                    && cosmeticGroups.get(0).makeupBeans != null && !cosmeticGroups.get(0).makeupBeans.isEmpty()) {
                makeupAdapter.setSelectedItem(cosmeticGroups.get(0).makeupBeans.get(0));
            } else {
                makeupAdapter.setSelectedItem(null);
            }
            makeupAdapter.notifyDataSetChanged();
        }
        makeupRv.scrollToPosition(0);
        cosmeticRv.scrollToPosition(0);
    }

    @Override
    public void onProStateChanged() {
        if (isViewCreated()) {
            refreshProState();
        }
    }

    @Override
    public int getEditType() {
        // The same value is used as the FuncStep type in pushCosmeticStep, and onUndo/onRedo
        // compare incoming steps against it.
        return 44;
    }

    @Override
    public void onRedo(EditStep step) {
        // While the panel shows, redo in makeup mode moves forward in the panel's stepHistory and
        // restores that snapshot. Redo in adjust mode is delegated to the drag view's own history.
        // When the panel is hidden, only a null step or a step of this edit type is restored from
        // the global history.
        if (isShowing()) {
            if (panelMode == 0) {
                FuncStep<RoundCosmeticInfo> funcStep = stepHistory.next();
                restoreFuncStep(funcStep);
                cacheCurrentIntensity();
                updateNavButtons();
                refreshProState();
                selectDefaultMakeup();
            } else {
                landmarkDragView.redo();
                updateNavButtons();
            }
            updateMenuVisibility();
        } else {
            if (step == null || step.editType == getEditType()) {
                // The cast relies on the edit type check above matching this panel's RoundStep
                // type.
                RoundStep<RoundCosmeticInfo> roundStep = (RoundStep<RoundCosmeticInfo>) step;
                restoreRoundStep(roundStep);
                refreshProState();
            }
        }
    }

    @Override
    public void onUndo(EditStep step, EditStep prev) {
        // Mirrors onRedo. A hidden undo reloads the previous step's image, or the original image
        // when there is none, and then removes the undone round from RoundPool.
        if (isShowing()) {
            if (panelMode == 0) {
                FuncStep<RoundCosmeticInfo> funcStep = stepHistory.prev();
                restoreFuncStep(funcStep);
                cacheCurrentIntensity();
                updateNavButtons();
                refreshProState();
                selectDefaultMakeup();
            } else {
                landmarkDragView.undo();
                updateNavButtons();
            }
            updateMenuVisibility();
        } else {
            if (step == null || step.editType == getEditType()) {
                undoRoundStep((RoundStep<RoundCosmeticInfo>) step, (RoundStep<RoundCosmeticInfo>) prev);
                refreshProState();
            }
        }
    }

    @Override
    public void applyPanelParams(Map<String, Object> attrs) {
        // initial=false makes the params apply even after the one-time auto-selection has already
        // happened.
        super.applyPanelParams(attrs);
        selectFromMap(attrs, false);
    }

    @Override
    public void onRestoreRoundStep(RoundStep roundStep) {
        // Puts a restored round back into the pool so the renderer sees it, then recomputes the
        // PRO hint.
        if (roundStep != null) {
            RoundPool.getInstance().addCosmeticRound((EditRound<RoundCosmeticInfo>) roundStep.round);
        }
        refreshProState();
    }

    @Override
    public void onSaveStatistics() {
        if (!isViewCreated()) {
            return;
        }
        // Statistics
        boolean hasMakeup = false;
        boolean intensityChanged = false;
        for (EditRound<RoundCosmeticInfo> editRound : RoundPool.getInstance().getCosmeticEditRoundList()) {
            if (editRound == null) continue;
            if (editRound.editInfo == null || editRound.editInfo.getMakeupMapInfos() == null) continue;
            hasMakeup = editRound.editInfo.getMakeupMapInfos().size() > 0;
            for (Map.Entry<Integer, List<RoundCosmeticInfo.MakeupInfo>> entry : editRound.editInfo.getMakeupMapInfos().entrySet()) {
                List<RoundCosmeticInfo.MakeupInfo> makeupInfos = entry.getValue();
                if (makeupInfos == null || makeupInfos.size() == 0) {
                    continue;
                }
                RoundCosmeticInfo.MakeupInfo makeupInfo = makeupInfos.get(0);
                if (makeupInfo == null) {
                    continue;
                }
                MakeupBean makeupBean = makeupInfo.makeupBean;
                if (makeupBean == null) {
                    continue;
                }
                if (entry.getKey() == 3600) {
                    EditAnalytics.logSaveLooks(makeupBean.name);
                    if (GeometryUtil.isNotEqual(makeupInfo.intensity, makeupBean.intensity) || GeometryUtil.isNotEqual(makeupInfo.beautifyIntensity, makeupBean.beautifyIntensity) || GeometryUtil.isNotEqual(makeupInfo.retouchIntensity, makeupBean.retouchIntensity)) {
                        intensityChanged = true;
                    }
                }
                EditAnalytics.logSaveCosmeticGroup(makeupBean.groupName);
            }
        }
        if (hasMakeup) {
            EditAnalytics.logSaveWithCosmetic();
        }
        if (intensityChanged) {
            EditAnalytics.logSaveWithIntensityChange();
        }
    }

    public void onNetworkError() {
        if (isShowing()) {
            ToastUtils.showShort(getString(R.string.net_error));
        }
    }

    @Override
    protected void onDone() {
        // Clearing the panel's history ends in-panel undo at the point of confirmation.
        stepHistory.clear();
        refreshProState();
        EventReporter.report("cosmetic_done", "4.6.0");
        if (selectedGroup != null) {
            EventReporter.report(selectedGroup.name + "_done", "4.6.0");
        }
        // Sets deduplicate tags across faces and rounds. hashset gets "cosmetic_<group>" when a
        // group list holds a real item and "cosmetic_<group>_none" when it holds a none item;
        // hasdoneset gets one "cosmetic_<group>_<item>" per distinct item. The same lipstick on
        // two faces therefore reports one item tag.
        Set<String> hashset = new ArraySet<>();
        Set<String> hasdoneset = new ArraySet<>();
        for (EditRound<RoundCosmeticInfo> editRound : RoundPool.getInstance().getCosmeticEditRoundList()) {
            if (editRound == null) continue;
            if (editRound.editInfo == null) continue;
            for (Map.Entry<Integer, List<RoundCosmeticInfo.MakeupInfo>> entry : editRound.editInfo.makeupMapInfos.entrySet()) {
                List<RoundCosmeticInfo.MakeupInfo> makeupInfos = entry.getValue();
                if (makeupInfos == null) continue;
                int hav = 0;
                int havnone = 0;
                for (RoundCosmeticInfo.MakeupInfo makeupInfo : makeupInfos) {
                    if (makeupInfo == null) continue;
                    if (makeupInfo.makeupBean == null) continue;
                    if (makeupInfo.makeupBean.isNoneBean()) {
                        havnone = 1;
                        continue;
                    }
                    hasdoneset.add("cosmetic_" + makeupInfo.makeupBean.groupName + "_" + makeupInfo.makeupBean.name);
                    hav = 1;
                }
                if (makeupInfos.size() > 0) {
                    // The group name for the group tags comes from the first entry of the list.
                    MakeupBean makeupBean = makeupInfos.get(0).makeupBean;
                    if (hav != 0) {
                        hashset.add("cosmetic_" + makeupBean.groupName);
                    }
                    if (havnone != 0) {
                        hashset.add("cosmetic_" + makeupBean.groupName + "_none");
                    }
                }
            }
        }
        for (String tag : hashset) {
            EventReporter.report(tag + "_donewithedit", "4.6.0");
        }
        for (String tag : hasdoneset) {
            EventReporter.report(tag + "_done", "4.6.0");
        }
        if (!hashset.isEmpty()) {
            EventReporter.report("cosmetic_donewithedit", "4.6.0");
        }
    }

    @Override
    protected void onCancel() {
        // In-panel history is dropped as with done. The landmarks revert to the detected copy
        // unless a highlight guide is showing.
        stepHistory.clear();
        refreshProState();
        if (highlightView == null || !highlightView.isShowing()) {
            faceArr = originalFaceArr == null ? null : new FaceArray(originalFaceArr);
            imageEditor.getCosmeticRenderer().setLandmarks(faceArr);
            imageEditor.requestRender();
        }
        EventReporter.report("cosmetic_back", "4.6.0");
        if (selectedGroup != null) {
            EventReporter.report("cosmetic_" + selectedGroup.name + "_back", "4.6.0");
        }
    }

    @Override
    protected EditRound createRound(int roundId) {
        // Each new round starts with its own copy of the detected landmarks as ptFaceArr, so
        // adjust-mode cancel has a baseline before any drag. It is registered in RoundPool right
        // away.
        EditRound<RoundCosmeticInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundCosmeticInfo(round.id);
        round.editInfo.ptFaceArr = originalFaceArr == null ? null : new FaceArray(originalFaceArr);
        RoundPool.getInstance().addCosmeticRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteCosmeticRound(roundId);
    }

    /**
     * Draws the current drag point as a white 2dp dot into a canvas that stands for clearRect.
     * Scaling by canvas size over rect size and translating by the rect origin maps image
     * coordinates into it. With clearRect at (200,300) sized 100x50 on a 200x100 canvas, the scale
     * is 2, and point (250,325) lands at ((250-200)*2, (325-300)*2) = (100,50).
     */
    private final AcneRenderer.DrawCallback maskCallback = new AcneRenderer.DrawCallback() {
        private final float radius = ScreenUtils.dpToPx(2.0f);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void onDraw(Canvas canvas, float[] pointF, RectF clearRect) {
            float x = pointF[0];
            float y = pointF[1];
            // Clearing the whole canvas first leaves only the dot for the current point.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int sc = canvas.save();
            float scaleX = canvas.getWidth() / clearRect.width();
            float scaleY = canvas.getHeight() / clearRect.height();
            canvas.scale(scaleX, scaleY);
            canvas.translate(-clearRect.left, -clearRect.top);
            canvas.drawCircle(x, y, radius, paint);
            canvas.restoreToCount(sc);
        }

        @Override
        public void onClearRectChanged(RectF clearRect) {
            // The callback comes from the renderer, so the view update is posted to the UI thread.
            ThreadUtils.runUi(() -> {
                landmarkDragView.setClearRectF(clearRect);
            });
        }
    };

    private void applyLandmarkDrag(boolean needEdit, float[] endPoint) {
        // isTooFrequent is evaluated on every call, but only move updates (needEdit true) are
        // dropped when too close together; the final update with needEdit false always passes.
        if (ClickThrottle.isTooFrequent(41L) && needEdit) {
            return;
        }
        // Drag renderer state is changed on the render thread, together with the image rect it
        // needs to map the point.
        imageEditor.getRenderThread().post(() -> {
            imageEditor.getDragPointRenderer().setDragging(needEdit);
            imageEditor.getDragPointRenderer().updateDragPoint(endPoint, activity.displayView.getImageRect(), maskCallback);
        });
    }

    @Override
    public void onCompareTouch(MotionEvent motionEvent) {
        if (imageEditor == null) return;
        // Round id -1 makes the renderer draw no round while the compare button is held; release
        // restores the current round.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Ignore all faces while comparing
            imageEditor.getCosmeticRenderer().setRoundId(-1);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getCosmeticRenderer().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    protected void onIdentifyRect(PanelType.BODY mode, IdentifyControlView identifyControlView) {
        // Detect again inside the chosen rect
        detectFaces(identifyControlView.getFormatIdentifyRect());
    }

    @Override
    protected void onHide() {
        // The seek bar, tab strip and adjust button live in the activity root and would stay
        // visible otherwise. The intensity cache and menu selections are reset, and the renderer's
        // cosmetic data and drag point resources are released.
        super.onHide();
        updateRoundSelection();
        makeupInfoCache.clear();
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        resTabRv.setVisibility(View.GONE);
        adjustIv.setVisibility(View.GONE);
        landmarkDragView.setVisibility(View.GONE);
        llAdjustPointContainer.setVisibility(View.GONE);
        refreshProState();
        selectedMenu = null;
        selectedSubMenu = null;
        updateIntensitySeekBar();
        if (imageEditor != null) {
            imageEditor.getCosmeticRenderer().clear();
            imageEditor.getDragPointRenderer().release();
        }
    }

    @Override
    protected void onSelectFace(int faceIndex) {
        // Highlighting and the renderer's select rect always follow the tap. The step, default
        // selection and menu refresh happen only for a valid index that differs from the current
        // face.
        faceSwitching = false;
        highlightFace(faceIndex);
        setFaceSelectRect(faceIndex);
        if (faceIndex >= 0 && EditStatus.selectedFace != faceIndex) {
            EditStatus.selectedFace = faceIndex;
            activity.getFaceSelectView().setSelectRect(EditStatus.selectedFace);
            pushCosmeticStep();
            selectDefaultMakeup();
            updateMenuVisibility();
        }
    }

    @Override
    protected void onSingleFaceZoom(float intensity) {
        // Zooming on a single face applies only when exactly one face was detected.
        if (faceArr != null && faceArr.count == 1) {
            zoomToFace(0, intensity);
        }
    }

    @Override
    protected void zoomToFace(int index, float percent) {
        // Without landmarks, or with an index past the face count, the call is flagged through
        // ArgumentChecker and ignored. Otherwise the face rect is scaled by percent and handed to
        // zoomToRect with 3.0F.
        if (faceArr == null || index >= faceArr.count) {
            ArgumentChecker.check(false);
            return;
        }
        RectF rectF = RectUtil.toRectF(faceArr.faces[index].faceRect);
        zoomToRect(GeometryUtil.scaleRect(rectF, percent), 3.0F);
    }

    @Override
    public boolean onCancelClick() {
        // In adjust mode, back reverts faceArr to the ptFaceArr copy taken in onAdjustPointClick
        // and returns to makeup mode, consuming the click. In makeup mode, a visible adjust button
        // shows the adjust tutorial once and consumes that click.
        if (panelMode == 1) {
            RoundCosmeticInfo roundCosmeticInfo = getRoundInfo(true);
            if (roundCosmeticInfo != null && roundCosmeticInfo.ptFaceArr != null) {
                // Restore the landmarks saved when entering adjust mode
                faceArr = new FaceArray(roundCosmeticInfo.ptFaceArr);
                imageEditor.getCosmeticRenderer().setLandmarks(faceArr);
                imageEditor.requestRender();
            }
            setPanelMode(0);
            return true;
        }
        if (adjustIv.getVisibility() == View.VISIBLE) {
            if (showAdjustPointTutorial()) {
                return true;
            }
        }
        return super.onCancelClick();
    }

    @Override
    public boolean onConfirmClick() {
        // The done event is logged only when the drag view recorded at least one change. The
        // dragged landmarks are copied into the round and a step is pushed, so makeup-mode undo
        // can return to the landmarks as they were before the adjustment.
        if (panelMode == 1) {
            if (landmarkDragView.canUndo()) {
                EditAnalytics.logAdjustPointDone();
            }
            // Keep an in-memory copy of the dragged landmarks
            getRoundInfo(true).ptFaceArr = faceArr == null ? null : new FaceArray(faceArr);
            pushCosmeticStep();
            setPanelMode(0);
            return true;
        }
        return super.onConfirmClick();
    }

    @Override
    public boolean isAvailable() {
        // Once the view exists, the panel reports itself available regardless of the base rule.
        if (!isViewCreated()) {
            return super.isAvailable();
        }
        return true;
    }

    @Override
    protected void onHidePreview() {
        if (imageEditor != null) {
            // -1 turns off the renderer's preview face.
            imageEditor.getCosmeticRenderer().setPreviewFace(-1);
        }
    }

    @Override
    protected void onFaceDetected(boolean fromRect) {
        // Runs after each detection finishes, success or not (see the finally block in
        // detectFaces), and refreshes the face switch from the latest faceArr.
        showTutorial(TutorialType.COSMETIC);
        refreshFaceState();
    }

    @Override
    public TutorialType getTutorialType() {
        // Adjust mode has its own tutorial.
        if (panelMode == 1) {
            return TutorialType.MAKEUP_ADJUST;
        }
        return TutorialType.MAKEUP;
    }

    @Override
    public boolean isUsingPro() {
        return showProHint;
    }

    //--auto-select helpers------------------------------------------------------------------
    private static void readPanelSelection(int[] ids, Map<String, Object> attrs) {
        if (attrs == null) return;
        Object menuIdValue = attrs.get("cosmeticMenuId");
        Object makeupIdValue = attrs.get("cosmeticMakeupId");
        if (menuIdValue instanceof Integer) {
            ids[0] = (int) menuIdValue;
        }
        if (makeupIdValue instanceof Integer) {
            ids[1] = (int) makeupIdValue;
        }
    }

    private boolean selectFromPanelMap(Map<String, Object> attrs) {
        return selectFromMap(attrs, true);
    }

    /**
     * Needs the menus built and the groups loaded; otherwise it returns false and the caller falls
     * back to the default selection. Only the menu id is required, so a makeup id of -1 still
     * selects the menu. For example, {cosmeticMenuId: 3601, cosmeticMakeupId: 12} selects
     * lipstick, then looks up makeup 12 in the new list.
     */
    private boolean selectFromMap(Map<String, Object> attrs, boolean initial) {
        if (menuBeans.isEmpty() || cosmeticGroups == null) return false;
        if (menuAdapter == null || makeupAdapter == null) return false;
        if (initial && autoSelectDone) return false;

        final int[] ids = {-1, -1};
        readPanelSelection(ids, attrs);
        if (ids[0] < 0 && ids[1] < 0) return false;

        if (ids[0] < 0) {
            // No valid menu id given
            return false;
        }

        if (initial) autoSelectDone = true;
        final int target = ids[0];
        final int makeupTarget = ids[1];
        // The menu is selected in a posted runnable so the adapters have laid out. The makeup
        // selection is posted again so it runs after the menu switch has loaded that group into
        // makeupAdapter. findMenuIndex may return -1 when the id is not in the menu.
        cosmeticRv.post(() -> {
            if (menuAdapter == null) return;
            menuAdapter.callSelectPosition(findMenuIndex(target));
            makeupRv.post(() -> {
                if (makeupAdapter == null) return;
                int makeupPointPos = makeupAdapter.findScrollPosition(makeupTarget);
                // Position 0 is not scrolled to; only a found position greater than 0 moves the
                // list.
                if (makeupPointPos > 0) {
                    makeupRv.scrollToPosition(makeupPointPos);
                }
                makeupAdapter.selectMakeup(makeupAdapter.getMakeupById(makeupTarget), true);
                updateMenuVisibility();
            });
        });
        return true;
    }

    //------------------------------------------------------------------
    public int findMenuIndex(int targetMenuId) {
        // Linear search by id; the returned index is a position in menuAdapter because both use
        // menuBeans.
        if (menuBeans.isEmpty()) return -1;
        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id == targetMenuId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Built in code and attached to the activity root once; the null checks in initPanelViews keep
     * a single instance across panel shows.
     */
    AdjustBubbleSeekBar adjustSeekBar;
    /**
     * Adjust point button
     */
    ImageView adjustIv;

    @BindView(R.id.ll_adjust_point_container)
    LinearLayout llAdjustPointContainer;
    ImageView multiFaceView;
    @BindView(R.id.rv_cosmetic)
    SmartRecyclerView cosmeticRv;
    @BindView(R.id.rv_makeup)
    SmartRecyclerView makeupRv;
    /**
     * These four views belong to the activity and are assigned in initView; resTabRv is created in
     * initPanelViews.
     */
    SmartRecyclerView bottomMenuRv;
    SmartRecyclerView resTabRv;
    TextView panelNameTv;
    ImageView doneView;

    /**
     * Initializes the panel views
     */
    private void initPanelViews() {
        // Makeup list
        makeupAdapter = new MakeupAdapter();
        makeupAdapter.setShowDownloadEntry(true);
        makeupAdapter.setMakeupCallback(makeupInteractor);
        makeupAdapter.setOnSelectListener(makeupSelectListener);
        makeupAdapter.setAdapterListener(makeupAdapterListener);

        // The makeup list uses CenterLayoutManager, while the menu and group bars use
        // SmoothLinearLayoutManager.
        makeupRv.setLayoutManager(new CenterLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        {
            SimpleItemAnimator animator = (SimpleItemAnimator) makeupRv.getItemAnimator();
            if (animator != null) {
                // Turning off change animations stops notifyItemChanged and notifyDataSetChanged
                // from cross-fading items on each selection or PRO refresh.
                animator.setSupportsChangeAnimations(false);
            }
        }
        makeupRv.setAdapter(makeupAdapter);
        makeupRv.setSpeed(0.5f);

        // Bottom menu
        groupAdapter = new SingleSelectAdapter<CosmeticGroup>() {
            @Override
            protected String getItemName(CosmeticGroup item) {
                return item.name;
            }
        };
        // The group bar's layout manager is attached here, but its adapter is set only in onShow.
        groupAdapter.setAutoScroll(true);

        groupLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        bottomMenuRv.setLayoutManager(groupLayoutManager);
        {
            SimpleItemAnimator animator = (SimpleItemAnimator) bottomMenuRv.getItemAnimator();
            if (animator != null) {
                animator.setSupportsChangeAnimations(false);
            }
        }
        groupAdapter.setOnSelectListener(groupSelectListener);

        // The adjust button is added to the activity root under the panel container, hidden until
        // a makeup is selected, and opens adjust mode.
        if (adjustIv == null) {
            adjustIv = new ImageView(activity);
            adjustIv.setImageResource(R.drawable.makeup_btn_adjust);
            adjustIv.setOnClickListener(v -> onAdjustPointClick());
            adjustIv.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(44), ScreenUtils.dpToPx(44));
            layoutParams.k = R.id.fl_above_panel_container;
            layoutParams.t = 0;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(17));
            layoutParams.bottomMargin = ScreenUtils.dpToPx(2);
            activity.rootView.addView(adjustIv, layoutParams);
        }

        // The tab strip gets rv_cosmetic_res_tab as its id, and that same id is placed in the seek
        // bar's layout params below, so the strip must be added before the seek bar.
        if (resTabRv == null) {
            resTabRv = new SmartRecyclerView(activity);
            resTabRv.setId(R.id.rv_cosmetic_res_tab);
            resTabRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.t = 0;
            layoutParams.v = 0;
            layoutParams.k = activity.bottomBar.getId();
            layoutParams.setMarginStart(ScreenUtils.dpToPx(110));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(70));
            layoutParams.bottomMargin = ScreenUtils.dpToPx(10);
            activity.rootView.addView(resTabRv, layoutParams);
            tabAdapter = new MenuAdapter2<MenuBean>() {
                @Override
                protected int getIconRes(MenuBean bean) {
                    return bean.iconId;
                }

                @Override
                protected String getItemName(MenuBean bean) {
                    return bean.name;
                }
            };
            tabAdapter.setAutoScroll(true);
            tabAdapter.setTextSize(ScreenUtils.dpToPx(11));
            tabAdapter.setItemHeight(ScreenUtils.dpToPx(38));
            tabAdapter.setFillWidth(true);
            tabAdapter.setPaddingStart(ScreenUtils.dpToPx(110));
            tabAdapter.setPaddingEnd(ScreenUtils.dpToPx(70));
            tabAdapter.setOnSelectListener(subMenuSelectListener);
            resTabRv.setAdapter(tabAdapter);
            resTabRv.setVisibility(View.GONE);
        }

        if (adjustSeekBar == null) {
            // The seek bar notifies at most every 150 ms while dragging and shows the selected
            // tab's name as a prefix (set in subMenuSelectListener).
            adjustSeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ScreenUtils.dpToPx(24));
            layoutParams.t = 0;
            layoutParams.v = 0;
            layoutParams.k = R.id.rv_cosmetic_res_tab;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(95));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(50));
            layoutParams.z = ScreenUtils.dpToPx(17);
            layoutParams.bottomMargin = ScreenUtils.dpToPx(5);
            activity.rootView.addView(adjustSeekBar, layoutParams);
            adjustSeekBar.setSeekBarListener(adjustBarListener);
            adjustSeekBar.setShowPrefixText(true);
            adjustSeekBar.setNotifyInterval(150);
            adjustSeekBar.setVisibility(View.GONE);
        }

        menuAdapter = new MenuAdapter3<MenuBean>() {
            @Override
            protected String getItemName(MenuBean bean) {
                return bean.name;
            }
        };
        menuAdapter.setShowIcon(false);
        menuAdapter.setSelectedIndex(0);
        // The fixed list of twelve groups (3600 to 3610 plus 3612) shows until loadCosmeticGroups
        // replaces it with the groups the data contains. All entries are created with the PRO flag
        // set.
        menuBeans.clear();
        menuBeans.add(new MenuBean(3600, getString(R.string.cosmetic_looks), R.drawable.xt_selector_menu_cosmetic, true, "Popular Looks"));
        menuBeans.add(new MenuBean(3601, getString(R.string.cosmetic_lipstick), R.drawable.xt_selector_cosmetic_lipstick, true, "lipstick"));
        menuBeans.add(new MenuBean(3602, getString(R.string.cosmetic_eyeshadow), R.drawable.xt_selector_cosmetic_eyeshadow, true, "eyeshadow"));
        menuBeans.add(new MenuBean(3603, getString(R.string.cosmetic_eyeliner), R.drawable.xt_selector_cosmetic_eyeliner, true, "eyeliner"));
        menuBeans.add(new MenuBean(3604, getString(R.string.cosmetic_mascara), R.drawable.xt_selector_cosmetic_eyelash, true, "eyelashes"));
        menuBeans.add(new MenuBean(3605, getString(R.string.cosmetic_highlight), R.drawable.xt_selector_cosmetic_highlight, true, "highlight"));
        menuBeans.add(new MenuBean(3606, getString(R.string.cosmetic_contour), R.drawable.xt_selector_cosmetic_bronzer, true, "contour"));
        menuBeans.add(new MenuBean(3607, getString(R.string.cosmetic_blush), R.drawable.xt_selector_cosmetic_blush, true, "blush"));
        menuBeans.add(new MenuBean(3608, getString(R.string.cosmetic_eyebrows), R.drawable.xt_selector_cosmetic_eyebrow, true, "eyebrows"));
        menuBeans.add(new MenuBean(3609, getString(R.string.cosmetic_lens), R.drawable.xt_selector_cosmetic_lens, true, "contacts"));
        menuBeans.add(new MenuBean(3610, getString(R.string.cosmetic_eyelid), R.drawable.xt_selector_cosmetic_eyelid, true, "eyelid"));
        menuBeans.add(new MenuBean(3612, getString(R.string.cosmetic_mole), R.drawable.xt_selector_cosmetic_mole, true, "mole"));
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnSelectListener(menuSelectListener);

        cosmeticLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        cosmeticRv.setLayoutManager(cosmeticLayoutManager);
        cosmeticRv.setAdapter(menuAdapter);
        // The menu and makeup lists stay invisible until the group data arrives.
        cosmeticRv.setVisibility(View.INVISIBLE);
        makeupRv.setVisibility(View.INVISIBLE);

        // Menu group ids besides the looks group
        menuGroupIds.add(3601);
        menuGroupIds.add(3602);
        menuGroupIds.add(3603);
        menuGroupIds.add(3604);
        menuGroupIds.add(3605);
        menuGroupIds.add(3606);
        menuGroupIds.add(3607);
        menuGroupIds.add(3608);
        menuGroupIds.add(3609);
        menuGroupIds.add(3610);
        menuGroupIds.add(3612);

        doneView.setOnClickListener(v -> onDoneClick());
        // Keeps the sub-group bar in step with scrolling. The item in the middle of the visible
        // range picks the group; with positions 4 to 10 visible, the pivot is (4+10)/2 = 7, and
        // the sub-group that contains makeup 7 is selected when it exists.
        makeupRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (selectedMenu != null) {
                    // Select the sub group of the makeup in the middle of the visible list
                    if (isShowing()) {
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                        if (lm instanceof LinearLayoutManager) {
                            LinearLayoutManager llm = (LinearLayoutManager) lm;
                            int end = llm.findLastVisibleItemPosition();
                            int begin = llm.findFirstVisibleItemPosition();
                            int pivot = (begin + end) / 2;
                            MakeupBean makeupBean = makeupAdapter.getMakeupAt(pivot);
                            int grpIdx = findGroupIndexOfMakeup(makeupBean);
                            if (grpIdx >= 0 && grpIdx < groupAdapter.getItemCount()) {
                                groupAdapter.changeSelectPosition(grpIdx);
                            }
                        }
                    }
                }
            }
        });
    }

    private void initLandmarkView() {
        // Runs only once; the drag view and editor are reused across shows.
        if (landmarkDragView != null) {
            return;
        }
        landmarkEditor = new LandmarkEditor();
        landmarkDragView = new LandmarkDragView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        landmarkDragView.setVisibility(View.GONE);
        getOverlayContainer().addView(landmarkDragView, params);
        landmarkDragView.setDragCallback(new LandmarkDragView.DragCallback() {
            // Each drag result carries one facial part. Its points are copied into the editor
            // through the setter chosen by part code (5 mouth, 3 eye, 4 nose, 1 contour, 2 brow).
            // The editor's full landmark set then replaces the selected face in faceArr, and the
            // renderer is given faceArr again so the makeup follows the drag.
            @Override
            public void onLandmarkChanged(DragResult result) {
                updateNavButtons();
                int length = result.points.length;
                PointF[] points = new PointF[length];
                for (int i = 0; i < length; i++) {
                    points[i] = new PointF(result.points[i].x, result.points[i].y);
                }
                int part = result.part;
                if (part == 5) {
                    landmarkEditor.setMouthPoints(points);
                } else if (part == 3) {
                    landmarkEditor.setEyePoints(points);
                } else if (part == 4) {
                    landmarkEditor.setNosePoints(points);
                } else if (part == 1) {
                    landmarkEditor.setContourPoints(points);
                } else if (part == 2) {
                    landmarkEditor.setBrowPoints(points);
                }
                if (faceArr.faces != null) {
                    faceArr.faces[EditStatus.selectedFace] = new FaceLandmarks(landmarkEditor.getLandmarkData());
                    imageEditor.getCosmeticRenderer().setLandmarks(faceArr);
                    imageEditor.requestRender();
                }
            }

            @Override
            public void onDragMove(PointF startPoint, PointF currentPoint) {
                if (startPoint != null && currentPoint != null) {
                    applyLandmarkDrag(true, new float[]{currentPoint.x, currentPoint.y});
                } else {
                    applyLandmarkDrag(false, null);
                }
            }

            @Override
            public void onDragStart(PointF point) {
                imageEditor.getDragPointRenderer().reset();
                applyLandmarkDrag(true, new float[]{point.x, point.y});
            }
        });
    }

    private void onDoneClick() {
        // Logs the first item of each group across the rounds (look names for 3600 as well) before
        // handing the click to the activity.
        for (EditRound<RoundCosmeticInfo> cosmeticRound : RoundPool.getInstance().getCosmeticEditRoundList()) {
            if (cosmeticRound == null) continue;
            if (cosmeticRound.editInfo == null || cosmeticRound.editInfo.getMakeupMapInfos() == null)
                continue;
            for (Map.Entry<Integer, List<RoundCosmeticInfo.MakeupInfo>> entry : cosmeticRound.editInfo.getMakeupMapInfos().entrySet()) {
                List<RoundCosmeticInfo.MakeupInfo> makeupInfos = entry.getValue();
                if (makeupInfos == null || makeupInfos.size() == 0) {
                    continue;
                }
                RoundCosmeticInfo.MakeupInfo makeupInfo = makeupInfos.get(0);
                if (makeupInfo == null) {
                    continue;
                }
                MakeupBean makeupBean = makeupInfo.makeupBean;
                if (makeupBean == null) {
                    continue;
                }
                if (entry.getKey() == 3600) {
                    EditAnalytics.logDoneLooks(makeupBean.name);
                }
                EditAnalytics.logDoneCosmeticGroup(makeupBean.groupName);
            }
        }
        activity.clickOpDone();
    }

    private void onAdjustPointClick() {
        // The mode switch comes first so the makeup views are hidden. The drag view gets the
        // selected face's points, or an empty list when there are no landmarks or the index is out
        // of range. The editor is initialised with that face as both inputs and a unit scale.
        setPanelMode(1);
        int curFace = EditStatus.selectedFace;
        if (faceArr == null || faceArr.faces == null || curFace >= faceArr.faces.length) {
            landmarkDragView.setLandmark(new ArrayList<>());
        } else {
            landmarkDragView.setLandmark(LandmarkRects.toPointList(faceArr.faces[curFace]));
            landmarkEditor.init(faceArr.faces[curFace], faceArr.faces[curFace], new PointF(1f, 1f));
        }
        // Keep the current landmarks as the starting point of the adjustment
        getRoundInfo(true).ptFaceArr = faceArr == null ? null : new FaceArray(faceArr);
        focusFaceRect();
    }

    /**
     * Zooms to the part the current menu edits: 3601 to the lips; 3602, 3603, 3604, 3609 and 3610
     * to the eyes; 3608 to the brows; anything else, including no menu, to the whole face. The
     * rect is enlarged 1.5 times and passed to zoomToRect with 5.0F.
     */
    private void focusFaceRect() {
        if (imageEditor != null && faceArr != null && faceArr.count != 0 && faceArr.faces.length != 0) {
            int menuId = selectedMenu == null ? 3600 : selectedMenu.id;
            FaceLandmarks landmarks = faceArr.faces[EditStatus.selectedFace];
            RectF rect;
            switch (menuId) {
                case 3601:
                    rect = LandmarkRects.getLipRect(landmarks);
                    break;
                case 3602:
                case 3603:
                case 3604:
                case 3609:
                case 3610:
                    rect = LandmarkRects.getEyeRect(landmarks);
                    break;
                case 3608:
                    rect = LandmarkRects.getBrowRect(landmarks);
                    break;
                default:
                    rect = LandmarkRects.getFaceRect(landmarks);
                    break;
            }
            zoomToRect(GeometryUtil.scaleRect(rect, 1.5F), 5.0F);
        }
    }

    private boolean showAdjustPointTutorial() {
        // Returns true as soon as the guide is scheduled, so the back press is consumed before the
        // guide appears 200 ms later. Nothing is shown once the tip has been marked as shown or
        // when no face was found.
        if (!EditStatus.showedEditFacePointAdjustTip && faceArr != null && faceArr.count > 0) {
            ThreadUtils.runUiDelayed(() -> {
                if (isActivityDestroyed()) {
                    return;
                }
                // Wait until the button has been laid out
                if (adjustIv.getWidth() == 0) {
                    showAdjustPointTutorial();
                    return;
                }
                View target = adjustIv;
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                String tip = getString(R.string.text_adjust_point_tutorial);
                HighlightView guideView = new HighlightView(activity);
                HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder().setTarget(target, HighlightView.Shape.Circle);
                builder.setClickable(false);
                guideView.addHighlight(builder.build());
                // Tapping the highlight and dismissing the guide both mark the tip as shown, so it
                // is not offered again.
                guideView.setOnHighlightClickListener((x, y) -> {
                    guideView.dismiss();
                    EditStatus.setShowedFacePointAdjust();
                    return false;
                });
                guideView.setOnDismissListener(() -> {
                    guideView.dismiss();
                    EditStatus.setShowedFacePointAdjust();
                });
                guideView.show();
                guideView.attach();
                View guideContent = LayoutInflater.from(activity).inflate(R.layout.view_guide_face_point_adjust, null);
                guideView.addView(guideContent);
                ((TextView) guideContent.findViewById(R.id.tv_tip)).setText(tip);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) guideContent.getLayoutParams();
                // In right-to-left layouts the margin is measured from the screen's right edge
                // (screen width minus the button x). Otherwise the tip starts just past the
                // button's right edge.
                if (LanguageUtils.isRtl()) {
                    layoutParams.setMarginStart(ScreenUtils.getScreenWidth() - location[0]);
                } else {
                    layoutParams.setMarginStart(location[0] + adjustIv.getWidth());
                }
                layoutParams.topMargin = location[1];
                layoutParams.gravity = Gravity.START;
                guideContent.setLayoutParams(layoutParams);
            }, 200L);
            return true;
        }
        return false;
    }

    /**
     * Set only inside the final posted runnable, so a second onShow before the load completes
     * starts another load.
     */
    private boolean hasLoadedGroups;

    private void reloadCosmeticGroups() {
        loadCosmeticGroups();
    }

    /**
     * The background step assigns cosmeticGroups directly. The UI step builds the menu with the
     * looks entry first, from the loaded 3600 group or a fallback, followed by the loaded groups
     * that are in menuGroupIds, in data order. For example, data with lipstick and blush only
     * yields [Looks, Lipstick, Blush], and menuGroupIds becomes {3601, 3607}.
     */
    private void loadCosmeticGroups() {
        if (hasLoadedGroups) return;

        ThreadUtils.runBackground(() -> {
            cosmeticGroups = CosmeticDataLoader.getCosmeticGroups();
            if (isActivityDestroyed()) return;
            ThreadUtils.runUi(() -> {
                if (isActivityDestroyed()) return;
                // With no groups the menus stay hidden and hasLoadedGroups stays false, so the
                // next show tries again.
                if (cosmeticGroups == null || cosmeticGroups.isEmpty()) return;
                List<MenuBean> list = new ArrayList<>();
                Set<Integer> set = new ArraySet<>();
                CosmeticGroup cosmeticGroup = findGroupInList(3600, cosmeticGroups);
                if (cosmeticGroup != null) {
                    list.add(new MenuBean(cosmeticGroup.id, getMenuName(cosmeticGroup.id), getMenuIconRes(cosmeticGroup.id), true, cosmeticGroup.name));
                } else {
                    list.add(new MenuBean(3600, getMenuName(3600), R.drawable.selector_menu_cosmetic, true, "Popular Looks"));
                }
                // Keep only the menu groups that exist in the loaded data
                for (CosmeticGroup group : cosmeticGroups) {
                    if (menuGroupIds.contains(group.id)) {
                        set.add(group.id);
                        list.add(new MenuBean(group.id, getMenuName(group.id), getMenuIconRes(group.id), true, group.name));
                    }
                }
                menuGroupIds.clear();
                menuGroupIds.addAll(set);
                menuBeans.clear();
                menuBeans.addAll(list);
                menuAdapter.setData(menuBeans);
                cosmeticRv.setVisibility(View.VISIBLE);
                makeupRv.setVisibility(View.VISIBLE);
                // The makeup list starts on the first loaded group, which the menu selection
                // posted below then replaces with the group for menu position 0.
                selectedGroup = cosmeticGroups.get(0);
                makeupAdapter.setCosmeticGroup(selectedGroup);
                selectDefaultMakeup();
                updateMenuVisibility();
                cosmeticRv.post(() -> {
                    menuAdapter.callSelectPosition(0);
                    // Prefer the selection passed in the panel params
                    boolean b = selectFromPanelMap(getPanelMap());
                    selectMakeupInPanel(!b);
                    hasLoadedGroups = true;
                });
            });
        });
    }

    /**
     * Returns the display name of a menu group
     */
    private String getMenuName(int menuId) {
        // Unknown ids are flagged through ArgumentChecker and fall back to the looks name.
        switch (menuId) {
            case 3600:
                return getString(R.string.cosmetic_looks);
            case 3601:
                return getString(R.string.cosmetic_lipstick);
            case 3602:
                return getString(R.string.cosmetic_eyeshadow);
            case 3603:
                return getString(R.string.cosmetic_eyeliner);
            case 3604:
                return getString(R.string.cosmetic_mascara);
            case 3605:
                return getString(R.string.cosmetic_highlight);
            case 3606:
                return getString(R.string.cosmetic_contour);
            case 3607:
                return getString(R.string.cosmetic_blush);
            case 3608:
                return getString(R.string.cosmetic_eyebrows);
            case 3609:
                return getString(R.string.cosmetic_lens);
            case 3610:
                return getString(R.string.cosmetic_eyelid);
            case 3612:
                return getString(R.string.cosmetic_mole);
        }
        ArgumentChecker.check(false);
        return getString(R.string.cosmetic_looks);
    }

    /**
     * Returns the icon of a menu group
     */
    private int getMenuIconRes(int menuId) {
        // 3600 and unknown ids share the default cosmetic icon.
        switch (menuId) {
            case 3601:
                return R.drawable.xt_selector_cosmetic_lipstick;
            case 3602:
                return R.drawable.xt_selector_cosmetic_eyeshadow;
            case 3603:
                return R.drawable.xt_selector_cosmetic_eyeliner;
            case 3604:
                return R.drawable.xt_selector_cosmetic_eyelash;
            case 3605:
                return R.drawable.xt_selector_cosmetic_highlight;
            case 3606:
                return R.drawable.xt_selector_cosmetic_bronzer;
            case 3607:
                return R.drawable.xt_selector_cosmetic_blush;
            case 3608:
                return R.drawable.xt_selector_cosmetic_eyebrow;
            case 3609:
                return R.drawable.xt_selector_cosmetic_lens;
            case 3610:
                return R.drawable.xt_selector_cosmetic_eyelid;
            case 3612:
                return R.drawable.xt_selector_cosmetic_mole;
        }
        return R.drawable.xt_selector_menu_cosmetic;
    }

    /**
     * Switching menu loads its group into the makeup list and resets sub-groups, which are set
     * again only when the group has any. Default makeup and view updates run only for user taps;
     * programmatic selections such as selectFromMap do their own follow-up.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (pos, item, byUser) -> {
        if (isActivityDestroyed()) return false;
        if (item == null) return false;
        selectedMenu = item;
        scrollMenuTo(pos);
        selectedGroup = findCosmeticGroup(item.id);
        makeupAdapter.setCosmeticGroup(selectedGroup);
        makeupAdapter.setSubGroups(null);
        List<CosmeticGroup> subGroups = getCurrentSubGroups();
        if (subGroups.size() != 0) {
            groupAdapter.setData(subGroups);
            groupAdapter.clearSelection();
            makeupAdapter.setSubGroups(subGroups);
        }
        if (byUser) {
            selectDefaultMakeup();
            updateMenuVisibility();
        }
        if (selectedGroup != null) {
            EventReporter.report("cosmetic_" + selectedGroup.name + "_clicktimes", "4.6.0");
        }
        return true;
    };

    private void scrollMenuTo(int pos) {
        // Centres the tapped item using offset = screenWidth/2 - 49dp - itemWidth/2. On a 1080 px
        // screen at 3x density with a 200 px item, that is 540 - 147 - 100 = 293 px. A -1
        // position, which has no view, shows the start instead.
        View view = cosmeticLayoutManager.findViewByPosition(pos);
        if (view == null && pos == -1) {
            cosmeticRv.smartShow(0);
        } else {
            cosmeticLayoutManager.scrollToPositionWithOffset(pos, (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(49) - (view == null ? 0 : view.getWidth() / 2f)));
        }
    }

    private final MakeupAdapter.MakeupCallback makeupInteractor = new MakeupAdapter.MakeupCallback() {
        // Only the look currently applied to the selected face can be disabled. It is disabled
        // when the look itself is disable-any, or when any other group holds an effective entry
        // for that face. Other items, and looks that are not applied, stay enabled.
        @Override
        public boolean isMakeupDisabled(MakeupBean makeupBean) {
            EditRound<RoundCosmeticInfo> editRound = getEditRound(false);
            if (editRound != null && editRound.editInfo != null) {
                RoundCosmeticInfo roundCosmeticInfo = editRound.editInfo;
                int targetIndex = EditStatus.selectedFace;
                RoundCosmeticInfo.MakeupInfo makeupInfo = null;
                if (makeupBean.groupId == 3600) {
                    makeupInfo = roundCosmeticInfo.findMakeupInfo(3600, targetIndex);
                    if (makeupInfo == null || makeupInfo.makeupBean == null || makeupInfo.makeupBean.id != makeupBean.id) {
                        makeupInfo = null;
                    }
                }
                if (makeupInfo != null) {
                    // The look itself disables the other makeup
                    if (makeupInfo.makeupBean.isDisableAny()) {
                        return true;
                    }
                    // The look is overridden by another applied makeup on this face
                    Map<Integer, List<RoundCosmeticInfo.MakeupInfo>> infoMap = roundCosmeticInfo.getMakeupMapInfos();
                    for (Integer key : infoMap.keySet()) {
                        if (key == 3600) continue;
                        List<RoundCosmeticInfo.MakeupInfo> appliedMakeupInfos = infoMap.get(key);
                        RoundCosmeticInfo.MakeupInfo appliedMakeupInfo = CollectionUtils.find(appliedMakeupInfos, info -> info.targetIndex == targetIndex && info.hasEffect());
                        if (appliedMakeupInfo != null) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void onApplyMakeupEffect(MakeupBean makeupBean) {
            RoundCosmeticInfo roundCosmeticInfo = getRoundInfo(true);
            if (roundCosmeticInfo == null) {
                ArgumentChecker.check(false);
                return;
            }
            RoundCosmeticInfo.MakeupInfo rcmiOld = roundCosmeticInfo.findMakeupInfo(3600, EditStatus.selectedFace);
            RoundCosmeticInfo.MakeupInfo makeupInfoValue = roundCosmeticInfo.applyMakeupEffect(EditStatus.selectedFace, makeupBean);
            if (rcmiOld != null) {
                makeupInfoValue.intensity = rcmiOld.intensity;
                makeupInfoValue.beautifyIntensity = rcmiOld.beautifyIntensity;
                makeupInfoValue.retouchIntensity = rcmiOld.retouchIntensity;
            }
            pushCosmeticStep();
            refreshPreview();
            selectDefaultMakeup();
        }
    };

    private final MenuAdapter5.MenuSelectListener<CosmeticGroup> groupSelectListener = (pos, item, byUser) -> {
        // Tapping a sub-group scrolls the makeup list to that sub-group's first item.
        if (isActivityDestroyed()) return false;
        if (item == null) return false;
        scrollToGroupFirstMakeup(item);
        return true;
    };

    private final MenuAdapter5.MenuSelectListener<MenuBean> subMenuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int pos, MenuBean item, boolean byUser) {
            selectedSubMenu = item;
            adjustSeekBar.setPrefix(item.name);
            updateIntensitySeekBar();
            return true;
        }
    };

    private final MenuAdapter5.MenuSelectListener<MakeupBean> makeupSelectListener = new MenuAdapter5.MenuSelectListener<MakeupBean>() {
        @Override
        public boolean onSelect(int pos, MakeupBean item, boolean byUser) {
            // Returning false leaves the adapter's selection unchanged. Only user taps are
            // throttled to one per 300 ms.
            if (isActivityDestroyed() || item == null) {
                return false;
            }
            if (byUser && !ClickThrottle.isAllowed(300L)) {
                return false;
            }
            // The download entry opens the download manager
            if (makeupAdapter.isShowDownloadEntry() && item.id == 1) {
                DownloadManageActivity.start(activity, 10096);
                return false;
            }
            // Contact lenses need the segment model, download it first
            if (TextUtils.equals("contacts", item.groupName) && !ProFeatureManager.getInstance().isReady(FeatureType.SEGMENT)) {
                ProFeatureManager.DownloadCallback callback = new ProFeatureManager.DownloadCallback() {
                    boolean progressShown = false;

                    @Override
                    public void onFailed() {
                        ThreadUtils.runUi(() -> {
                            if (isActivityDestroyed()) {
                                return;
                            }
                            ToastUtils.showLong(activity.getString(R.string.net_error));
                            int position = makeupAdapter.getPosition(item);
                            makeupAdapter.notifyItemChanged(position);
                        });
                    }

                    @Override
                    public void onProgress(float progress) {
                        // Only the first progress report redraws the item, so the adapter is not
                        // refreshed on every progress tick.
                        if (!progressShown) {
                            progressShown = true;
                            ThreadUtils.runUi(() -> {
                                if (isActivityDestroyed()) {
                                    return;
                                }
                                int position = makeupAdapter.getPosition(item);
                                makeupAdapter.notifyItemChanged(position);
                            });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        ThreadUtils.runUi(() -> {
                            if (isActivityDestroyed()) {
                                return;
                            }
                            detectFaces(null);
                            makeupAdapter.callSelectPosition(pos);
                        });
                    }
                };
                if (ProFeatureManager.getInstance().isDownloading(FeatureType.SEGMENT)) {
                    ProFeatureManager.getInstance().addCallback(FeatureType.SEGMENT, callback);
                } else {
                    ProFeatureManager.getInstance().download(FeatureType.SEGMENT, callback);
                }
                EditAnalytics.logSegmentModelDownload();
                return false;
            }
            // Id 0 hides the intensity bar and the adjust button.
            adjustSeekBar.setVisibility(item.id == 0 ? View.INVISIBLE : View.VISIBLE);
            adjustIv.setVisibility(item.id == 0 ? View.INVISIBLE : View.VISIBLE);
            applyMakeupToRound(item);
            // Only user taps push an undo step; programmatic selections change the round without a
            // new step.
            if (byUser) {
                if (item.groupId == 3600 && !TextUtils.isEmpty(item.name)) {
                    EditAnalytics.logLooksClick(item.name.replaceAll(" ", "_"));
                }
                EditAnalytics.logCosmeticItemClick(item.groupName);
                pushCosmeticStep();
            }
            refreshProState();
            updateIntensitySeekBar();
            updateSubMenuForMakeup(item);
            makeupRv.smoothScrollToPosition(pos);
            refreshPreview();
            return true;
        }
    };

    private final MakeupAdapter.AdapterListener makeupAdapterListener = new CosmeticAdapterListener(this);

    private final AdjustBubbleSeekBar.SeekBarListener adjustBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        // Only user drags change the makeup. The value that updateIntensitySeekBar sets
        // programmatically does not come back as an edit.
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                onAdjustProgressChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setSeekBarTouching(true);
            // forceCreate makes sure a MakeupInfo exists before the first progress change, since
            // onAdjustProgressChanged does not create one.
            getCurrentMakeupInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setSeekBarTouching(false);
            // Applies the final value, then pushes one undo step for the whole drag and caches the
            // result for the face and makeup.
            onAdjustProgressChanged(bar.getProgress());
            pushCosmeticStep();
            refreshProState();
            cacheCurrentIntensity();
        }
    };

    /**
     * Returns the sub groups of the selected menu group
     */
    private List<CosmeticGroup> getCurrentSubGroups() {
        if (selectedMenu == null) {
            return new ArrayList<>();
        }
        CosmeticGroup cosmeticGroup = findCosmeticGroup(selectedMenu.id);
        if (cosmeticGroup != null && cosmeticGroup.makeupBeans != null) {
            if (cosmeticGroup.subGroups == null) {
                return new ArrayList<>();
            }
            return cosmeticGroup.subGroups;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the index of the sub-group that holds a makeup with the same id, or -1 when the
     * makeup is null or not found.
     */
    private int findGroupIndexOfMakeup(MakeupBean makeupBean) {
        List<CosmeticGroup> subGroups = getCurrentSubGroups();
        if (makeupBean == null) {
            return -1;
        }
        for (int i = 0; i < subGroups.size(); i++) {
            CosmeticGroup group = subGroups.get(i);
            if (group != null && group.makeupBeans != null) {
                for (MakeupBean bean : group.makeupBeans) {
                    if (bean != null && bean.id == makeupBean.id) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Finds the sub-group's first item in the menu group's full list. With the download entry
     * shown, the adapter position is one higher; index 6 becomes position 7.
     */
    private void scrollToGroupFirstMakeup(CosmeticGroup group) {
        if (group == null || group.makeupBeans == null || group.makeupBeans.size() == 0) {
            return;
        }
        MakeupBean firstMakeup = group.makeupBeans.get(0);
        if (firstMakeup == null) {
            return;
        }
        CosmeticGroup menuGroup = findCosmeticGroup(selectedMenu.id);
        if (menuGroup == null || menuGroup.makeupBeans == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < menuGroup.makeupBeans.size(); i++) {
            MakeupBean makeupBean = menuGroup.makeupBeans.get(i);
            if (makeupBean != null && makeupBean.id == firstMakeup.id) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // The download entry takes the first position
            int position = makeupAdapter.isShowDownloadEntry() ? index + 1 : index;
            makeupRv.scrollToLeft(position);
        }
    }

    private CosmeticGroup findCosmeticGroup(int groupId) {
        return findGroupInList(groupId, cosmeticGroups);
    }

    /**
     * Linear search by id; null or empty lists give null.
     */
    private CosmeticGroup findGroupInList(int groupId, List<CosmeticGroup> lst) {
        if (lst == null || lst.isEmpty()) return null;
        for (CosmeticGroup o : lst) {
            if (o.id == groupId) {
                return o;
            }
        }
        return null;
    }

    private void selectDefaultMakeup() {
        selectMakeupInPanel(true);
    }

    /**
     * When the selected face already has a look and an entry in every group of menuGroupIds and
     * the looks menu is open, the first look is shown and the bar hidden. Otherwise the round's
     * entry is selected; if its saved tab is among the current tabs, that tab is selected and the
     * seek bar update here is skipped.
     */
    private void selectMakeupInPanel(boolean scroll) {
        if (isAllFacesCovered() && selectedMenu != null && selectedMenu.id == 3600) {
            makeupAdapter.setSelectedItem(selectedGroup.makeupBeans.get(0));
            if (scroll) {
                makeupRv.post(() -> makeupRv.scrollToPosition(0));
            }
            adjustSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        selectMakeupFromRound(scroll);
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo != null) {
            int index = findTabIndex(makeupInfo.resTabId);
            if (index != -1) {
                tabAdapter.setSelectedPosition(index);
                return;
            }
        }
        updateIntensitySeekBar();
    }

    /**
     * Leaves the selection unchanged when the stored entry belongs to another group, or its item
     * is not in the loaded group. With no stored entry, the first item of the group is selected
     * and, optionally, scrolled into view.
     */
    private void selectMakeupFromRound(boolean scroll) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedGroup == null || selectedGroup.makeupBeans == null || selectedGroup.makeupBeans.isEmpty()) {
            return;
        }
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo == null || makeupInfo.makeupBean == null) {
            makeupAdapter.setSelectedItem(selectedGroup.makeupBeans.get(0));
            if (scroll) {
                makeupRv.post(() -> {
                    if (isActivityDestroyed()) return;
                    makeupRv.scrollToPosition(0);
                });
            }
            return;
        }
        if (makeupInfo.makeupBean.groupId != selectedMenu.id) {
            return;
        }
        CosmeticGroup cosmeticGroup = findCosmeticGroup(makeupInfo.makeupBean.groupId);
        if (cosmeticGroup == null || cosmeticGroup.makeupBeans == null || cosmeticGroup.makeupBeans.isEmpty()) {
            return;
        }
        if (selectedGroup.id != cosmeticGroup.id) {
            return;
        }
        MakeupBean makeupBean1 = findMakeupById(cosmeticGroup, makeupInfo.makeupBean.id);
        if (makeupBean1 == null) {
            return;
        }
        makeupAdapter.setSelectedItem(makeupBean1);
        updateSubMenuForMakeup(makeupBean1);
        if (scroll) {
            makeupRv.post(() -> makeupRv.smoothScrollToPosition(cosmeticGroup.makeupBeans.indexOf(makeupBean1)));
        }
    }

    /**
     * Linear search by id in one group's list.
     */
    private MakeupBean findMakeupById(CosmeticGroup group, int targetId) {
        if (group == null || group.makeupBeans == null || group.makeupBeans.isEmpty()) {
            return null;
        }
        for (MakeupBean makeupBean : group.makeupBeans) {
            if (makeupBean.id == targetId) {
                return makeupBean;
            }
        }
        return null;
    }

    private void setFaceSelectRect(int targetIndex) {
        // Tells the renderer which face to draw the selection for.
        imageEditor.getCosmeticRenderer().setSelectFace(targetIndex);
    }

    private void detectFaces(RectF rectF) {
        // Skips detection until the editor is ready; the loading dialog is shown only when
        // detection actually starts.
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        showLoading(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
        imageEditor.getTextureReader().readTexture(new ColorPickTool.BitmapCallback() {
            @Override
            protected void onTextureReady(int textureId, int bitmapW, int bitmapH) {
                try {
                    int readX, readY, readW, readH;

                    // rectF is normalized to 0..1. With (0.25, 0.1, 0.75, 0.6) on a 1000x800
                    // texture, the read covers x 250, y 80, 500x400 pixels. An empty read returns
                    // early, but the finally block still closes the loading dialog.
                    if (rectF != null) {
                        readX = (int) (rectF.left * bitmapW);
                        readY = (int) (rectF.top * bitmapH);
                        readW = (int) (rectF.width() * bitmapW);
                        readH = (int) (rectF.height() * bitmapH);
                    } else {
                        readX = 0;
                        readY = 0;
                        readW = bitmapW;
                        readH = bitmapH;
                    }
                    if (readW <= 0 || readH <= 0) {
                        return;
                    }

                    ByteBuffer buffer = FrameReader.readPixels(textureId, readX, readY, readW, readH);
                    // Four bytes per pixel, so the 500x400 example needs 800,000 bytes.
                    byte[] srcData = new byte[readW * readH * 4];
                    buffer.get(srcData);
                    // Face detection
                    FaceArray faceArr;
                    if (ProFeatureManager.getInstance().isReady(FeatureType.SEGMENT)) {
                        faceArr = FaceDetector.detectFaceWithTexture(srcData, textureId, readW, readH);
                    } else {
                        faceArr = FaceDetector.detectFace(srcData, readW, readH);
                    }
                    // With no faces, the panel fields and renderer data are left unchanged, and
                    // onFaceDetected then handles the empty result through refreshFaceState.
                    if (faceArr.count > 0) {
                        // Face segmentation
                        FaceSegment faceSegment;
                        if (ProFeatureManager.getInstance().isReady(FeatureType.SEGMENT)) {
                            faceSegment = FaceDetector.segmentFace(srcData, readW, readH, faceArr);
                        } else {
                            faceSegment = FaceSegment.empty();
                        }
                        FaceMask faceMask = FaceDetector.detectFaceMask(srcData, readW, readH, faceArr);
                        ArgumentChecker.check(faceArr.count == faceMask.count, "\u4eba\u8138\u5206\u5272\u8bc6\u522b\u7ed3\u679c\u5f02\u5e38");
                        // Results from a rect-limited read go through mapToRect(rectF); full-image
                        // results are used as they are.
                        if (rectF != null) {
                            faceArr.mapToRect(rectF);
                            faceSegment.mapToRect(rectF);
                            faceMask.mapToRect(rectF);
                        }

                        // Acne detection
                        FaceBounds faceBounds = FaceDetector.detectAcne(textureId, bitmapW, bitmapH, faceArr);
                        ArgumentChecker.check(faceArr.count == faceBounds.count, "\u75d8\u75d8\u8bc6\u522b\u7ed3\u679c\u5f02\u5e38");
                        RoundStep roundStep = activity.getLastRoundStep();
                        // Face masks are loaded for the latest round image when there is one, else
                        // for the original edit image.
                        String editImagePath = (roundStep != null && roundStep.roundImage != null) ? roundStep.roundImage.path : activity.editMedia.editUri;
                        PanelType.detectedFaces.put(getImageIndex(), faceArr.getFaceRects());
                        ConcurrentHashMap facialMaskMap = new ConcurrentHashMap<>(activity.getFaceMaskProvider().loadFaceMasks(getImageIndex(), editImagePath));
                        // Hand the data to the renderer
                        imageEditor.getCosmeticRenderer().setFaceMasks(facialMaskMap);
                        // The renderer keeps its own copy, and the panel gets two further copies
                        // on the UI thread, so landmark drags do not change the detected array or
                        // the renderer's instance.
                        FaceArray copyFaceArr = FaceArray.copyOf(faceArr);
                        imageEditor.getCosmeticRenderer().setFaceData(copyFaceArr, faceSegment, faceBounds, faceMask);
                        ThreadUtils.runUi(() -> {
                            if (isActivityDestroyed()) return;
                            EditCosmeticPanel.this.faceArr = new FaceArray(copyFaceArr);
                            EditCosmeticPanel.this.originalFaceArr = new FaceArray(copyFaceArr);
                        });
                    }
                } catch (Throwable throwable) {
                    ArgumentChecker.report(throwable);
                } finally {
                    long useTime = System.currentTimeMillis() - startTime;
                    // Rect detection keeps the dialog up for at least 800 ms in total: 300 ms of
                    // work waits 500 ms more. Full-image detection closes it at once. The finally
                    // block runs after errors and early returns as well.
                    long time = rectF != null ? 800 - useTime : 0;
                    ThreadUtils.runUiDelayed(() -> {
                        if (isActivityDestroyed()) return;
                        EditCosmeticPanel.this.dismissLoading();
                        EditCosmeticPanel.this.onFaceDetected(rectF != null);
                    }, time);
                }
            }
        });
    }

    private void updateRoundSelection() {
        // Makes the renderer draw the round that belongs to this panel's current state.
        imageEditor.getCosmeticRenderer().setRoundId(getCurrentRoundId());
    }

    /////////////////////////////////////////////  round info /////////////////////////////////////////////

    private RoundCosmeticInfo getRoundInfo(boolean create) {
        // create=true makes getEditRound create a round when there is none (through createRound);
        // false may give null.
        EditRound<RoundCosmeticInfo> editRound = getEditRound(create);
        return editRound != null ? editRound.editInfo : null;
    }

    private void pushCosmeticStep() {
        // The landmarks and the selected tab are written into the round before the snapshot, so
        // undo restores them too. instanceCopy makes later edits leave history alone. With no
        // round, the step holds null, which restoreFuncStep treats as removing the round.
        RoundCosmeticInfo roundCosmeticInfo = getRoundInfo(false);
        if (roundCosmeticInfo != null && faceArr != null) {
            roundCosmeticInfo.ptFaceArr = new FaceArray(faceArr);
        }
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo != null && selectedSubMenu != null) {
            makeupInfo.resTabId = selectedSubMenu.id;
        }
        EditRound<RoundCosmeticInfo> editRound = RoundPool.getInstance().findCosmeticRound(getCurrentRoundId());
        EditRound roundCopy = editRound != null ? editRound.instanceCopy() : null;
        FuncStep funcStep = new FuncStep<>(44, roundCopy, EditStatus.selectedFace);
        stepHistory.push(funcStep);
        updateNavButtons();
    }

    private void applyMakeupToRound(MakeupBean makeupBean) {
        EditRound<RoundCosmeticInfo> editRound = getEditRound(true);
        if (editRound == null || editRound.editInfo == null) {
            return;
        }
        if (makeupBean == null) {
            return;
        }
        // Conflicts are resolved before the entry is written: a look clears this face's other
        // makeup, and other makeup disables the matching parts of the look.
        disableConflictingEffects(makeupBean, editRound);

        RoundCosmeticInfo.MakeupInfo makeupInfo = editRound.editInfo.findMakeupInfo(makeupBean.groupId, EditStatus.selectedFace);
        if (makeupInfo == null) {
            makeupInfo = new RoundCosmeticInfo.MakeupInfo();
            editRound.editInfo.addMakeupInfo(makeupBean.groupId, makeupInfo);
        }

        // The copy is taken after enableEffect, so the stored item starts with its effects
        // enabled.
        makeupBean.enableEffect();
        makeupInfo.makeupBean = makeupBean.instanceCopy();
        makeupInfo.targetIndex = EditStatus.selectedFace;
        // Defaults come in layers: the first effect's intensity, then a look's own three
        // intensities and face/beauty data, then cached user values. The last layer wins, so a
        // value tuned earlier for this face and item survives reselection.
        if (makeupBean.effectBeans != null && !makeupBean.effectBeans.isEmpty() && makeupBean.effectBeans.get(0) != null) {
            makeupInfo.intensity = makeupBean.effectBeans.get(0).intensity;
        }
        if (makeupBean.groupId == 3600 && makeupBean.id != 0) {
            makeupInfo.intensity = makeupBean.intensity;
            makeupInfo.beautifyIntensity = makeupBean.beautifyIntensity;
            makeupInfo.retouchIntensity = makeupBean.retouchIntensity;
            makeupBean.copyFaceAndBeauty(makeupInfo);
        }
        // Restore the intensities cached for this face and makeup
        String key = EditStatus.selectedFace + "_" + makeupBean.id;
        RoundCosmeticInfo.MakeupInfo cacheInfo = makeupInfoCache.get(key);
        if (cacheInfo != null) {
            makeupInfo.intensity = cacheInfo.intensity;
            makeupInfo.beautifyIntensity = cacheInfo.beautifyIntensity;
            makeupInfo.retouchIntensity = cacheInfo.retouchIntensity;
        }
    }

    /**
     * Returns the selected menu's entry for the selected face. With forceCreate, a missing entry,
     * and a round if needed, is created. It is null when no menu is selected.
     */
    private RoundCosmeticInfo.MakeupInfo getCurrentMakeupInfo(boolean forceCreate) {
        RoundCosmeticInfo roundCosmeticInfo = getRoundInfo(forceCreate);
        if (roundCosmeticInfo == null) {
            return null;
        }
        RoundCosmeticInfo.MakeupInfo makeupInfo = null;
        if (selectedMenu != null) {
            makeupInfo = roundCosmeticInfo.findMakeupInfo(selectedMenu.id, EditStatus.selectedFace);
            if (makeupInfo == null && forceCreate) {
                makeupInfo = new RoundCosmeticInfo.MakeupInfo();
                makeupInfo.targetIndex = EditStatus.selectedFace;
                roundCosmeticInfo.addMakeupInfo(selectedMenu.id, makeupInfo);
            }
        }
        return makeupInfo;
    }

    private void restoreRoundInfo(EditRound<RoundCosmeticInfo> editRound) {
        // The pooled round is updated in place rather than replaced, so objects already holding
        // that round see the restored makeup. Snapshot landmarks, when present, replace faceArr
        // and go to the renderer.
        RoundPool.getInstance().findCosmeticRound(editRound.id).editInfo.updateMakeupInfo(editRound.editInfo);
        FaceArray ptFaceArr = editRound.editInfo.ptFaceArr;
        if (ptFaceArr != null) {
            faceArr = new FaceArray(ptFaceArr);
            // Sync the dragged landmarks
            imageEditor.getCosmeticRenderer().setLandmarks(ptFaceArr);
            imageEditor.requestRender();
        }
    }

    /**
     * Only looks get tabs. The Makeup tab is always present, Beautify when the look has beauty
     * items, and Retouch when it has face, shrink or stereo data. The strip is shown only in
     * makeup mode, and selection resets to the first tab.
     */
    private void updateSubMenuForMakeup(MakeupBean makeupBean) {
        if (makeupBean != null && makeupBean.groupId == 3600) {
            resTabRv.setVisibility(panelMode == 0 ? View.VISIBLE : View.GONE);
            subMenuBeans.clear();
            subMenuBeans.add(new MenuBean(3700, getString(R.string.menu_makeup), R.drawable.selector_face_magic_makeup));
            if (makeupBean.beautyBeans != null && makeupBean.beautyBeans.size() != 0) {
                subMenuBeans.add(new MenuBean(3701, getString(R.string.menu_cosmetic_beautify), R.drawable.selector_face_magic_beautify));
            }
            if (makeupBean.faceBeans != null || makeupBean.shrinkBean != null || makeupBean.stereoBean != null) {
                subMenuBeans.add(new MenuBean(3702, getString(R.string.menu_cosmetic_retouch), R.drawable.selector_face_magic_retouch));
            }
            tabAdapter.setData(subMenuBeans);
            tabAdapter.selectPosition(0, true);
            updateMenuVisibility();
        }
    }

    /**
     * Returns -1 when there are no tabs or none has the id.
     */
    private int findTabIndex(int resTabId) {
        if (subMenuBeans.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < subMenuBeans.size(); i++) {
            if (subMenuBeans.get(i).id == resTabId) {
                return i;
            }
        }
        return -1;
    }

    private int lastProgress = -1;

    /**
     * Repeated values are skipped using lastProgress, which updateIntensitySeekBar also sets. The
     * value is progress over the bar maximum, so 35 of 100 gives 0.35. It goes to beautify (3701),
     * retouch (3702) or the main intensity for every other tab or no tab.
     */
    private void onAdjustProgressChanged(int progress) {
        if (selectedMenu == null) {
            return;
        }
        if (lastProgress == progress) {
            return;
        }
        lastProgress = progress;
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo == null) {
            return;
        }
        if (!hasLoggedAdjust) {
            hasLoggedAdjust = true;
            EditAnalytics.logCosmeticAdjust();
        }
        float newValue = (float) progress / adjustSeekBar.getMax();
        if (selectedSubMenu != null && selectedSubMenu.id == 3701) {
            if (!hasLoggedBeautify) {
                hasLoggedBeautify = true;
                EditAnalytics.logCosmeticBeautifyAdjust();
            }
            makeupInfo.beautifyIntensity = newValue;
        } else if (selectedSubMenu != null && selectedSubMenu.id == 3702) {
            if (!hasLoggedRetouch) {
                hasLoggedRetouch = true;
                EditAnalytics.logCosmeticRetouchAdjust();
            }
            makeupInfo.retouchIntensity = newValue;
        } else {
            if (!hasLoggedIntensity) {
                hasLoggedIntensity = true;
                EditAnalytics.logCosmeticIntensityAdjust();
            }
            makeupInfo.intensity = newValue;
        }
        imageEditor.requestCosmeticRender();
        refreshPreview();
    }

    private void restoreFuncStep(FuncStep<RoundCosmeticInfo> step) {
        // The face switches before the round is touched so the restored state lines up with the
        // face it was recorded on. With no current round, a copy is added. With the same round id,
        // it is restored in place. A different id changes nothing. A null snapshot deletes the
        // current round.
        switchSelectedFace(step);
        if (step != null && step.round != null) {
            EditRound<RoundCosmeticInfo> curRound = getEditRound(false);
            if (curRound == null) {
                addRoundCopy(step.round);
            } else if (curRound.id == step.round.id) {
                restoreRoundInfo(step.round);
            }
        } else {
            RoundPool.getInstance().deleteCosmeticRound(getCurrentRoundId());
            clearCurrentRound();
        }
        refreshPreview();
    }

    private void restoreRoundStep(RoundStep<RoundCosmeticInfo> roundStep) {
        // Re-adds a copy of the step's round and loads that step's image when it has one.
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addCosmeticRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            loadRoundImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }

    private void undoRoundStep(RoundStep<RoundCosmeticInfo> roundStep, RoundStep prevStep) {
        // The previous step's image is loaded, or the original image when there is none. A null
        // step clears all cosmetic rounds; otherwise only the undone round is removed.
        if (prevStep != null && prevStep.roundImage != null) {
            loadRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            imageEditor.restoreOriginalImage();
        }
        if (roundStep == null) {
            RoundPool.getInstance().clearCosmeticRound();
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().deleteCosmeticRound(roundStep.round.id);
        }
    }

    /**
     * Whether the selected face has a look and makeup in every menu group
     */
    private boolean isAllFacesCovered() {
        EditRound<RoundCosmeticInfo> editRound = getEditRound(false);
        if (editRound == null || editRound.editInfo == null) {
            return false;
        }
        List<RoundCosmeticInfo.MakeupInfo> makeupInfos = editRound.editInfo.makeupMapInfos.get(3600);
        if (makeupInfos == null || makeupInfos.isEmpty()) {
            return false;
        }
        boolean contain = false;
        for (RoundCosmeticInfo.MakeupInfo makeupInfo : makeupInfos) {
            if (makeupInfo.targetIndex == EditStatus.selectedFace) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            return false;
        }
        for (int groupId : menuGroupIds) {
            makeupInfos = editRound.editInfo.makeupMapInfos.get(groupId);
            if (makeupInfos == null || makeupInfos.isEmpty()) {
                return false;
            }
            contain = false;
            for (RoundCosmeticInfo.MakeupInfo makeupInfo : makeupInfos) {
                if (makeupInfo.targetIndex == EditStatus.selectedFace) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                return false;
            }
        }
        return true;
    }

    private void refreshFaceState() {
        // Zero faces triggers the no-face handling. The face switch appears only for two or more
        // faces.
        boolean faceOk = faceArr != null && faceArr.count > 1;
        if (faceArr == null || faceArr.count == 0) {
            onNoFaceDetected();
        }
        if (!faceOk) {
            // Not multiple faces, hide the face switch
            hideFaceSwitch();
        } else {
            showFaceSwitch(faceArr.getFaceRects(), EditStatus.selectedFace);
        }
    }

    /**
     * Params from the feature intent that opened the editor, or null, which readPanelSelection
     * ignores.
     */
    private Map<String, Object> getPanelMap() {
        if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
            if (activity.editMedia.featureIntent.panelMap != null) {
                return activity.editMedia.featureIntent.panelMap;
            }
        }
        return null;
    }

    private void updateIntensitySeekBar() {
        // Hidden without a menu, in adjust mode, or for a missing or none item. Otherwise it shows
        // the tab's value times the maximum, so 0.6 of 100 gives 60. lastProgress is set to that
        // value so the move does not count as a change.
        if (selectedMenu == null || panelMode == 1) {
            adjustSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo == null || makeupInfo.makeupBean == null || makeupInfo.makeupBean.isNoneBean()) {
            adjustSeekBar.setVisibility(View.INVISIBLE);
        } else {
            adjustSeekBar.setVisibility(View.VISIBLE);
            float value;
            if (selectedSubMenu != null && selectedSubMenu.id == 3701) {
                value = makeupInfo.beautifyIntensity;
            } else if (selectedSubMenu != null && selectedSubMenu.id == 3702) {
                value = makeupInfo.retouchIntensity;
            } else {
                value = makeupInfo.intensity;
            }
            lastProgress = (int) (value * adjustSeekBar.getMax());
            adjustSeekBar.setProgress(lastProgress);
        }
    }

    private void setPanelMode(int mode) {
        // Makeup mode restores the lists, title, tabs, bar and face switch. Adjust mode hides
        // them, shows the drag view with the current image matrix and size, and hides the face
        // rects. Both end by rebinding undo/redo to the right history.
        if (panelMode == mode) {
            return;
        }
        panelMode = mode;
        if (panelMode == 0) {
            // Back to makeup mode
            llAdjustPointContainer.setVisibility(View.GONE);
            landmarkDragView.setVisibility(View.GONE);
            landmarkDragView.reset();
            panelNameTv.setText(activity.getString(R.string.panel_cosmetic));
            makeupRv.setVisibility(View.VISIBLE);
            cosmeticRv.setVisibility(View.VISIBLE);
            updateIntensitySeekBar();
            updateSubMenuForMakeup(makeupAdapter.getSelectedItem());
            updateMenuVisibility();
            refreshFaceState();
        } else {
            // Landmark adjust mode
            adjustSeekBar.setVisibility(View.GONE);
            makeupRv.setVisibility(View.GONE);
            cosmeticRv.setVisibility(View.GONE);
            resTabRv.setVisibility(View.GONE);
            bottomMenuRv.setVisibility(View.GONE);
            adjustIv.setVisibility(View.GONE);

            llAdjustPointContainer.setVisibility(View.VISIBLE);
            panelNameTv.setVisibility(View.VISIBLE);
            panelNameTv.setText(activity.getString(R.string.text_drag_adjust_point_title));
            landmarkDragView.setVisibility(View.VISIBLE);
            landmarkDragView.setImageTransform(
                    activity.getImageDisplayHelper().getImageMatrix(),
                    activity.getImageDisplayHelper().getImageWidth(),
                    activity.getImageDisplayHelper().getImageHeight()
            );
            hideFaceRects();
            EditAnalytics.logAdjustPointEnter();
        }
        updateNavButtons();
    }

    private void updateNavButtons() {
        // Makeup mode uses the panel's step history; adjust mode uses the drag view's own history.
        if (panelMode == 0) {
            activity.updateUndoRedo(stepHistory.hasPrev(), stepHistory.hasNext());
        } else {
            activity.updateUndoRedo(landmarkDragView.canUndo(), landmarkDragView.canRedo());
        }
    }

    private void updateMenuVisibility() {
        // Adjust mode shows only the title. In makeup mode, tabs are hidden outside looks, and the
        // tabs and adjust button are hidden for an empty or none entry. The sub-group bar replaces
        // the title when the menu has sub-groups.
        if (panelMode == 1) {
            resTabRv.setVisibility(View.GONE);
            bottomMenuRv.setVisibility(View.GONE);
            adjustIv.setVisibility(View.GONE);
            panelNameTv.setVisibility(View.VISIBLE);
            return;
        }
        if (selectedMenu == null || selectedMenu.id != 3600) {
            resTabRv.setVisibility(View.GONE);
        }
        // No makeup selected
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo == null || makeupInfo.makeupBean == null || makeupInfo.makeupBean.isNoneBean()) {
            resTabRv.setVisibility(View.GONE);
            adjustIv.setVisibility(View.GONE);
        } else {
            adjustIv.setVisibility(View.VISIBLE);
        }
        if (getCurrentSubGroups().size() == 0) {
            bottomMenuRv.setVisibility(View.GONE);
            panelNameTv.setVisibility(View.VISIBLE);
        } else {
            bottomMenuRv.setVisibility(View.VISIBLE);
            panelNameTv.setVisibility(View.INVISIBLE);
        }
    }

    private void cacheCurrentIntensity() {
        // Stores a copy under "faceIndex_makeupId", so editing the live entry later leaves the
        // cache unchanged.
        RoundCosmeticInfo.MakeupInfo makeupInfo = getCurrentMakeupInfo(false);
        if (makeupInfo == null || makeupInfo.makeupBean == null) {
            return;
        }
        String key = EditStatus.selectedFace + "_" + makeupInfo.makeupBean.id;
        makeupInfoCache.put(key, makeupInfo.instanceCopy());
    }

    private void switchSelectedFace(FuncStep<RoundCosmeticInfo> funcStep) {
        // A null step means face 0. When the panel is hidden only the index changes; when it
        // shows, the select rects and the switch tip follow.
        int targetIndex = funcStep != null ? funcStep.person : 0;
        if (targetIndex == EditStatus.selectedFace) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedFace = targetIndex;
            return;
        }
        EditStatus.selectedFace = targetIndex;
        activity.getFaceSelectView().setSelectRect(EditStatus.selectedFace);
        setFaceSelectRect(EditStatus.selectedFace);
        showSwitchFaceTip();
    }

    private void showSwitchFaceTip() {
        // Faces are numbered from 1 for the user, so index 0 shows as face 1.
        String tip = String.format(getString(R.string.switch_face), (EditStatus.selectedFace + 1));
        activity.showSwitchTip(true, tip);
        highlightFace(EditStatus.selectedFace);
    }

    private void addRoundCopy(EditRound<RoundCosmeticInfo> roundCopy) {
        // The pool gets a copy; it becomes the current round only while the panel shows.
        EditRound<RoundCosmeticInfo> copyInfo = roundCopy.instanceCopy();
        RoundPool.getInstance().addCosmeticRound(copyInfo);
        if (isShowing()) {
            // The panel is open
            this.currentRound = copyInfo;
        }
    }

    private void disableConflictingEffects(MakeupBean makeupBean, EditRound<RoundCosmeticInfo> editRound) {
        if (makeupBean.groupId == 3600) {
            // A look replaces the other makeup on this face
            filterMakeupInfos(editRound);
        } else {
            // Disable the same effects inside the look
            disableOverlappingEffects(makeupBean, editRound);
        }
    }

    /**
     * Runs on every group list. In each entry, for any face, effects of type 10 are disabled, and
     * entries for the selected face are dropped. The looks list keeps its entries and only has
     * those effects disabled. For example, lipstick [face 0, face 1] with face 0 selected becomes
     * [face 1].
     */
    private void filterMakeupInfos(EditRound<RoundCosmeticInfo> editRound) {
        for (Integer mapLevel : editRound.editInfo.makeupMapInfos.keySet()) {
            List<RoundCosmeticInfo.MakeupInfo> makeupList = editRound.editInfo.makeupMapInfos.get(mapLevel);
            if (makeupList == null) {
                continue;
            }
            List<RoundCosmeticInfo.MakeupInfo> reservedList = new ArrayList<>();
            for (RoundCosmeticInfo.MakeupInfo makeupInfo : makeupList) {
                if (makeupInfo == null) {
                    continue;
                }
                if (makeupInfo.makeupBean != null && makeupInfo.makeupBean.effectBeans != null) {
                    for (MakeupEffectBean makeupEffect : makeupInfo.makeupBean.effectBeans) {
                        if (makeupEffect.type == 10) {
                            if (!makeupEffect.disable) {
                                makeupEffect.disable = true;
                            }
                        }
                    }
                }
                if (makeupInfo.targetIndex == EditStatus.selectedFace) {
                    continue;
                }
                reservedList.add(makeupInfo);
            }
            if (mapLevel != 3600) {
                editRound.editInfo.makeupMapInfos.put(mapLevel, reservedList);
            }
        }
    }

    /**
     * Disables the look's effects that share a type with the new item's effects. If the item has
     * types A and B and the selected face's look has A, C and B, the look keeps only C. Nothing
     * happens without a look or look effects.
     */
    private void disableOverlappingEffects(MakeupBean makeupBean, EditRound<RoundCosmeticInfo> editRound) {
        List<MakeupEffectBean> makeupEffectBeans = makeupBean.effectBeans;
        RoundCosmeticInfo.MakeupInfo makeupInfoPop = editRound.editInfo.findMakeupInfo(3600, EditStatus.selectedFace);
        if (makeupInfoPop == null ||
                makeupInfoPop.makeupBean == null ||
                makeupInfoPop.makeupBean.effectBeans == null) {
            return;
        }
        if (makeupEffectBeans != null) {
            for (MakeupEffectBean makeupEffectBean1 : makeupEffectBeans) {
                for (MakeupEffectBean makeupEffectBean2 : makeupInfoPop.makeupBean.effectBeans) {
                    if (makeupEffectBean1.type == makeupEffectBean2.type) {
                        makeupEffectBean2.disable = true;
                    }
                }
            }
        }
    }

    /**
     * Updates whether the PRO hint is shown
     */
    private void refreshProState() {
        // The hint is on when a PRO item is in use and the user is not PRO. The flag goes to the
        // activity under 48, and the lists are redrawn while shown so item badges follow.
        boolean p = hasUsedProMakeup() && !VipManager.getInstance().isPro();
        showProHint = p;
        activity.setProFeatureUsed(48, p);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
        if (makeupAdapter != null && isShowing()) {
            makeupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Whether any PRO makeup with a non-zero intensity is used, marking the used menu groups
     */
    private boolean hasUsedProMakeup() {
        List<EditRound<RoundCosmeticInfo>> list = RoundPool.getInstance().getCosmeticEditRoundList();
        List<HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>>> map = new ArrayList<>();
        for (EditRound<RoundCosmeticInfo> round : list) {
            if (round == null) continue;
            if (round.editInfo == null) continue;
            map.add(round.editInfo.makeupMapInfos);
        }
        boolean hasUsedPro = false;
        for (MenuBean idHolder : menuBeans) {
            if (!idHolder.pro) {
                idHolder.usedPro = false;
                continue;
            }
            boolean found = false;
            idHolder.usedPro = false;
            for (HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> roundMap : map) {
                for (Integer id2 : roundMap.keySet()) {
                    if (idHolder.id != id2) {
                        continue;
                    }
                    List<RoundCosmeticInfo.MakeupInfo> makeupList = roundMap.get(id2);
                    if (makeupList == null) continue;
                    for (RoundCosmeticInfo.MakeupInfo info : makeupList) {
                        if (info.makeupBean != null && info.makeupBean.proBean()) {
                            if (GeometryUtil.isNotEqual(info.intensity, 0)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    idHolder.usedPro = true;
                    break;
                }
            }
            hasUsedPro = hasUsedPro || idHolder.usedPro;
        }
        return hasUsedPro;
    }

}
