/*
 * Side-face editing panel for the image editor. A horizontal menu picks one adjustment (mouth,
 * double chin, jaw, jawline or fix-forward), and one of two seek bars writes its value into the
 * selected face's PersonSideFaceInfo inside the current EditRound, held in the shared RoundPool,
 * then asks the editor to render. Finished drags and face switches push round snapshots into
 * funcSteps for in-panel undo/redo. Outside round editing, undo/redo instead replay whole
 * RoundSteps of edit type 55. EditStatus.selectedFace is the shared state that picks which person
 * info is read and written. Pro status and analytics are recomputed from every round in the pool.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.feature.FeatureSwitch;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.ProConfig;
import com.weltetec.xt.render.gl.face.pose.FacePoseEstimator;
import com.weltetec.xt.render.gl.util.matrix.MatrixUtil;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSideFaceInfo;
import com.weltetec.xt.model.image.RoundStep;
import app.ui.adapter.MenuAdapter;
import com.weltetec.xt.adapter.BaseMenuAdapter;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.provider.PanelProvider;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The type argument makes the base panel's round handling (createRound, getRound, currentRound)
 * work on RoundSideFaceInfo.
 */
@SuppressLint("NonConstantResourceId")
public class EditSideFacePanel extends BaseEditPanel<RoundSideFaceInfo> {
    /**
     * Bound fields are package-visible, not private, because EditSideFacePanel_ViewBinding assigns
     * them directly.
     */
    @BindView(R.id.rv_side_face_menus)
    SmartRecyclerView menusRv;
    /**
     * Used for the double chin (4201) and jawline (4202) menus; updateSeekBarProgress shows
     * exactly one of the two bars at a time.
     */
    @BindView(R.id.sb_side_face)
    AdjustBubbleSeekBar sb;
    /**
     * Used for mouth (4200), jaw (4203) and fix-forward (4204), and shown when no menu is
     * selected.
     */
    @BindView(R.id.sb_side_face_bidirectional)
    AdjustBubbleSeekBar sbBidirectional;

    /**
     * Taken from the activity in onViewInit; onPanelHide deselects and hides it, so it must be set
     * before the panel is hidden.
     */
    ImageView multiFaceView;

    private MenuAdapter menuAdapter;
    private List<MenuBean> menuBeans;

    /**
     * Null until the user picks a menu; getMenuValue, setMenuValue and applyProgress do nothing
     * useful while it is null.
     */
    private MenuBean selectedMenu;
    /**
     * Cached by refreshProState and returned by hasProHint.
     */
    private boolean proHintVisible;

    public EditSideFacePanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    @Override
    public boolean hasProHint() {
        return proHintVisible;
    }

    @Override
    protected void onViewInit() {
        super.onViewInit();

        multiFaceView = activity.multiFaceIv;

        initSeekBars();
        initMenus();
    }

    @Override
    protected void onSideFaceActivated(boolean withFaceSelects) {
        super.onSideFaceActivated(withFaceSelects);
        updateFaceState(false);
    }

    /**
     * Order matters: the entry snapshot is pushed before initRound, so if no side-face round
     * exists yet for the current id it records a null round, and undoing back to it makes
     * applyFuncStep delete the round.
     */
    @Override
    protected void onEnterPanel() {
        super.onEnterPanel();
        updateFaceSelection();
        pushSideFaceFuncStep();
        initRound();
        onSideFaceReset();
        updateUndoRedoState();
        refreshMenuState();
        updateMenuFeatureState();
        refreshPanelState();
        EditAnalytics.onEnterSideFace();
        trackEnterEvent();
    }

    /**
     * Clears the side-face renderer's edit round id to -1 before the base class applies the edit.
     */
    @Override
    protected void onBeforeApply() {
        if (editor != null) {
            editor.getSideFaceRenderer().setEditRoundId(-1);
        }
    }

    @Override
    protected void onPanelShown() {
        super.onPanelShown();
        // Runs only once the panel is visible; checkFaceAngle itself re-checks editor readiness
        // and panel validity.
        checkFaceAngle();
    }

    @Override
    protected void onCancelEdit() {
        // In-panel history is dropped on cancel, so undo then falls back to round-level
        // RoundSteps.
        funcSteps.clear();
        refreshMenuState();
        EventReporter.report("side_back", "4.9.0");
    }

    @Override
    protected void onConfirmEdit() {
        funcSteps.clear();
        refreshMenuState();
        trackDoneEvents();
    }

    @Override
    protected void onPanelHide() {
        super.onPanelHide();

        updateFaceSelection();
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        refreshProState(true);

        // Resets the side-face renderer after the face selection and pro state have been updated
        // for the hidden panel.
        editor.getSideFaceRenderer().reset();
    }

    @Override
    public PanelProvider getProvider() {
        return null;
    }

    @Override
    public int getEditType() {
        // The same 55 is stored in every FuncStep and used by onUndoStep/onNextStep to filter
        // RoundSteps that belong to this panel.
        return 55;
    }

    @Override
    public void onRoundRestored(RoundStep step) {
        // Steps without a round add nothing; otherwise an instanceCopy of the step's round goes
        // into the pool.
        if (step.round != null) {
            EditRound round = step.castEditRound();
            RoundPool.getInstance().addSideFaceRound(round.instanceCopy());
        }
    }

    /**
     * Each of the four tracked fields is reported at most once per save, using menuTracked as the
     * seen-set. For example, two rounds that both have a non-zero jaw send a single
     * "savewith_side_chinlength". Fix-forward (4204) is never reported here.
     */
    @Override
    public void trackSaveEvents() {
        List<EditRound<RoundSideFaceInfo>> roundSideFaceInfo = RoundPool.getInstance().getSideFaceEditRoundList();
        List<Integer> menuTracked = new ArrayList<>();
        for (EditRound<RoundSideFaceInfo> sideFaceInfoEditRound : roundSideFaceInfo) {
            for (RoundSideFaceInfo.PersonSideFaceInfo dif : sideFaceInfoEditRound.editInfo.personInfos) {
                if (!menuTracked.contains(4200) && GeometryUtil.isNotEqual(dif.mouth, 0.0F)) {
                    menuTracked.add(4200);
                    EventReporter.report("savewith_side_protrusion", "4.9.0");
                }
                if (!menuTracked.contains(4201) && GeometryUtil.isNotEqual(dif.doubleChin, 0.0F)) {
                    menuTracked.add(4201);
                    EventReporter.report("savewith_side_doublechin", "4.9.0");
                }
                if (!menuTracked.contains(4202) && GeometryUtil.isNotEqual(dif.jawline, 0.0F)) {
                    menuTracked.add(4202);
                    EventReporter.report("savewith_side_jawline", "4.9.0");
                }
                if (!menuTracked.contains(4203) && GeometryUtil.isNotEqual(dif.jaw, 0.0F)) {
                    menuTracked.add(4203);
                    EventReporter.report("savewith_side_chinlength", "4.9.0");
                }
            }
        }
        // The summary events fire only if at least one adjustment was non-zero somewhere.
        if (!menuTracked.isEmpty()) {
            EditAnalytics.onSaveWithSideFace();
            EventReporter.report("savewith_side", "4.9.0");
        }
    }

    @Override
    protected int getStubLayoutId() {
        return R.id.stub_side_face_panel;
    }

    @Override
    protected void onSelectFace(int face) {
        // clearPanel and updateSelectFace run for any index, including negative ones. Only a new,
        // non-negative face updates EditStatus, the face rect, the seek bar and the history.
        scrolling = false;
        clearPanel();
        updateSelectFace(face);
        if (face >= 0 && EditStatus.selectedFace != face) {
            EditStatus.selectedFace = face;
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            refreshPanelState();

            // Pushing after the switch lets undo return to the previous face through
            // switchSelectedFace.
            pushSideFaceFuncStep();
        }
    }

    @Override
    protected void onHideFaceOverlay() {
        activity.setBottomVisible(false);
    }

    @Override
    public void onUndoStep(EditStep undoStep, EditStep currentStep) {
        // Outside round editing, only null steps or steps of type 55 are handled here; other
        // panels' steps are ignored.
        if (!isRoundEditing()) {
            if (undoStep == null || undoStep.editType == 55) {
                restoreRoundState((RoundStep) undoStep, (RoundStep) currentStep);
                refreshMenuState();
            }
            return;
        }
        // At the start of history prev() can yield null, which applyFuncStep turns into face 0
        // with the current round deleted.
        applyFuncStep(funcSteps.prev());
        updateUndoRedoState();
        refreshMenuState();
        refreshPanelState();
    }

    @Override
    public void onNextStep(EditStep nextStep) {
        // Mirror of onUndoStep: RoundStep redo outside round editing, FuncStep redo inside it.
        if (!isRoundEditing()) {
            if (nextStep == null || nextStep.editType == 55) {
                applyRoundStep((RoundStep) nextStep);
                refreshMenuState();
            }
            return;
        }
        applyFuncStep(funcSteps.next());
        updateUndoRedoState();
        refreshMenuState();
        refreshPanelState();
    }

    @Override
    protected EditRound<RoundSideFaceInfo> createRound(int roundId) {
        EditRound<RoundSideFaceInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundSideFaceInfo(round.id);
        // Registering at once makes the new round visible to findSideFaceRound and to the pro and
        // analytics scans.
        RoundPool.getInstance().addSideFaceRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteSideFaceRound(roundId);
    }

    private void trackMenuEvent() {
        if (selectedMenu == null) {
            return;
        }
        // The event name is built from innerName; for example the mouth menu reports "side_mouth".
        EventReporter.report("side_" + selectedMenu.innerName, "4.9.0");
    }

    private void trackDoneEvents() {
        // "side_done" is always sent; the per-field events follow the same once-each scan as
        // trackSaveEvents.
        EventReporter.report("side_done", "4.9.0");
        List<EditRound<RoundSideFaceInfo>> roundSideFaceInfo = RoundPool.getInstance().getSideFaceEditRoundList();
        List<Integer> menuTracked = new ArrayList<>();
        for (EditRound<RoundSideFaceInfo> sideFaceInfoEditRound : roundSideFaceInfo) {
            for (RoundSideFaceInfo.PersonSideFaceInfo dif : sideFaceInfoEditRound.editInfo.personInfos) {
                if (!menuTracked.contains(4200) && GeometryUtil.isNotEqual(dif.mouth, 0.0F)) {
                    menuTracked.add(4200);
                    EventReporter.report("side_protrusion_done", "4.9.0");
                }
                if (!menuTracked.contains(4201) && GeometryUtil.isNotEqual(dif.doubleChin, 0.0F)) {
                    menuTracked.add(4201);
                    EventReporter.report("side_doublechin_done", "4.9.0");
                }
                if (!menuTracked.contains(4202) && GeometryUtil.isNotEqual(dif.jawline, 0.0F)) {
                    menuTracked.add(4202);
                    EventReporter.report("side_jawline_done", "4.9.0");
                }
                if (!menuTracked.contains(4203) && GeometryUtil.isNotEqual(dif.jaw, 0.0F)) {
                    menuTracked.add(4203);
                    EventReporter.report("side_chinlength_done", "4.9.0");
                }
            }
        }
        if (!menuTracked.isEmpty()) {
            EventReporter.report("side_donewithedit", "4.9.0");
        }
    }

    private void trackEnterEvent() {
        EventReporter.report("side_enter", "4.9.0");
    }

    /**
     * Maps the selected menu id to its PersonSideFaceInfo field; an unknown id or no selection
     * yields 0.
     */
    private float getMenuValue(RoundSideFaceInfo.PersonSideFaceInfo curAdjustInfo) {
        if (selectedMenu == null) {
            return 0f;
        }
        float val = 0f;
        switch (selectedMenu.id) {
            case 4200:
                val = curAdjustInfo.mouth;
                break;
            case 4201:
                val = curAdjustInfo.doubleChin;
                break;
            case 4202:
                val = curAdjustInfo.jawline;
                break;
            case 4203:
                val = curAdjustInfo.jaw;
                break;
            case 4204:
                val = curAdjustInfo.fixForward;
                break;
        }
        return val;
    }

    /**
     * Writes to the field that matches the selected menu id; an unknown id changes nothing.
     */
    private void setMenuValue(RoundSideFaceInfo.PersonSideFaceInfo curAdjustInfo, float adjustVal) {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 4200:
                curAdjustInfo.mouth = adjustVal;
                break;
            case 4201:
                curAdjustInfo.doubleChin = adjustVal;
                break;
            case 4202:
                curAdjustInfo.jawline = adjustVal;
                break;
            case 4203:
                curAdjustInfo.jaw = adjustVal;
                break;
            case 4204:
                curAdjustInfo.fixForward = adjustVal;
                break;
        }
    }

    /**
     * progress is the seek bar position divided by its max, so 30 of max 100 stores 0.3. The first
     * change creates the round and person info if they are absent.
     */
    private void applyProgress(float progress) {
        if (selectedMenu == null) {
            return;
        }
        RoundSideFaceInfo.PersonSideFaceInfo curAdjustInfo = getOrCreatePersonInfo(true);
        if (curAdjustInfo != null) {
            setMenuValue(curAdjustInfo, progress);
            editor.requestRender();
        }
    }

    /**
     * Menu ids are the keys used by getMenuValue, setMenuValue, hasProMenuUsed and
     * updateSeekBarProgress. The list order is the display order, jaw before jawline.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(5);
        menuBeans.add(new MenuBean(4200, getString(R.string.side_editing_mouth),
                R.drawable.selector_menu_side_face_mouth, false, "mouth"));
        menuBeans.add(new MenuBean(4201, getString(R.string.side_editing_doublechin),
                R.drawable.selector_menu_side_face_double_chin, true, "doublechin"));
        menuBeans.add(new MenuBean(4203, getString(R.string.side_editing_jaw),
                R.drawable.selector_menu_side_face_jaw, true, "jaw"));
        // The jawline entry exists only when ProConfig.supportsJawline() is true, so the list
        // holds four or five items.
        if (ProConfig.supportsJawline()) {
            menuBeans.add(new MenuBean(4202, getString(R.string.side_editing_jawline),
                    R.drawable.selector_menu_side_face_jawline, true, "jawline"));
        }
        menuBeans.add(new MenuBean(4204, getString(R.string.side_editing_fix_forward),
                R.drawable.selector_menu_side_face_fix_forward, true, "fixforward"));

        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setSingleSelect(true);
        menuAdapter.setOnSelectListener(menuSelectListener);
        menuAdapter.setShowProTag(true);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        menusRv.setHasFixedSize(true);
        menusRv.setSpeed(0.5f);
        // Change animations are turned off so the notifyDataSetChanged calls in refreshProState
        // rebind items without the default cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menusRv.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menusRv.setAdapter(menuAdapter);
    }

    private void initSeekBars() {
        // Both bars share one listener; which field it writes depends only on selectedMenu.
        sb.setSeekBarListener(seekBarListener);
        sbBidirectional.setSeekBarListener(seekBarListener);
    }

    private final BaseMenuAdapter.MenuSelectListener<MenuBean> menuSelectListener = (position, menuBean, isRefresh) -> {
        menusRv.smartShow(position);
        selectedMenu = menuBean;

        // Selecting a menu already creates the round and the person info, with default values, for
        // the selected face.
        getOrCreatePersonInfo(true);
        updateSeekBarProgress();
        refreshMenuState();
        refreshView();

        trackMenuEvent();
        // Returning true accepts the selection in the single-select adapter.
        return true;
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Applied on every change, whether fromUser is true or not, so rendering follows the
            // drag live.
            applyProgress(progress / (float) seekBar.getMax());
        }

        @Override
        public String formatText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatText(this, seekBar, progress);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            // finishAdjust runs first. The final position is then applied once more and a single
            // snapshot is pushed, giving one undo step per drag rather than per progress tick.
            if (editor != null) {
                editor.finishAdjust();
            }
            applyProgress(seekBar.getProgress() / (float) seekBar.getMax());
            pushSideFaceFuncStep();
            refreshMenuState();
        }
    };

    private void onSideFaceReset() {

    }

    private void updateMenuFeatureState() {
        MenuAdapter adapter = menuAdapter;
        if (adapter != null) {
            adapter.setFeatureEnabled(FeatureSwitch.isEnabled());
        }
    }

    private void showSwitchFaceToast() {
        // The shown number is 1-based: selectedFace 0 displays as face 1.
        String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(true, text);
        updateSelectFace(EditStatus.selectedFace);
    }

    private void refreshPanelState() {
        updateSeekBarProgress();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshProState(boolean canShowNewTip) {
        // The hint shows only when a pro menu holds a non-zero value and the user is not pro.
        proHintVisible = hasProMenuUsed() && !VipManager.getInstance().isPro();
        activity.updateEditStatus(66, hasProHint());
        // Item refresh is limited to round editing, where the menu is visible and its usedPro
        // flags may have changed.
        if (menuAdapter != null && isRoundEditing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 记录本轮使用到的Pro功能
     */
    private boolean hasProMenuUsed() {
        if (menuBeans == null) {
            return false;
        }
        // Person infos are gathered from every side-face round in the pool, not only the current
        // one.
        List<EditRound<RoundSideFaceInfo>> roundSideFaceInfo = RoundPool.getInstance().getSideFaceEditRoundList();
        List<RoundSideFaceInfo.PersonSideFaceInfo> personInfos = new ArrayList<>();
        for (EditRound<RoundSideFaceInfo> sideFaceInfoEditRound : roundSideFaceInfo) {
            personInfos.addAll(sideFaceInfoEditRound.editInfo.getPersonInfos());
        }
        boolean hasProUsed = false;
        // Non-pro menus always end with usedPro false. A pro menu gets usedPro true as soon as any
        // person info has a non-zero value in its field.
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            // pro
            menuBean.usedPro = false;
            for (RoundSideFaceInfo.PersonSideFaceInfo info : personInfos) {
                switch (menuBean.id) {
                    case 4200:
                        menuBean.usedPro = GeometryUtil.isNotEqual(info.mouth, 0.0F);
                        break;
                    case 4201:
                        menuBean.usedPro = GeometryUtil.isNotEqual(info.doubleChin, 0.0F);
                        break;
                    case 4202:
                        menuBean.usedPro = GeometryUtil.isNotEqual(info.jawline, 0.0F);
                        break;
                    case 4203:
                        menuBean.usedPro = GeometryUtil.isNotEqual(info.jaw, 0.0F);
                        break;
                    case 4204:
                        menuBean.usedPro = GeometryUtil.isNotEqual(info.fixForward, 0.0F);
                        break;
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            // Once hasProUsed is true it stays true, while the loop goes on refreshing usedPro for
            // the remaining menus.
            if (!hasProUsed && !menuBean.usedPro) {
                continue;
            }
            hasProUsed = true;
        }
        return hasProUsed;
    }

    private void refreshMenuState() {
        refreshProState(false);
    }

    private void updateUndoRedoState() {
        // The undo/redo buttons mirror the in-panel funcSteps history only.
        activity.setUndoRedoEnabled(funcSteps.hasPrev(), funcSteps.hasNext());
    }

    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            sb.setVisibility(View.INVISIBLE);
            sbBidirectional.setVisibility(View.VISIBLE);
            return;
        }
        // Falls back to sb unless the menu is mouth, jaw or fix-forward, which use the
        // bidirectional bar.
        AdjustBubbleSeekBar cSeekBar = sb;
        if (selectedMenu.id == 4200 ||
                selectedMenu.id == 4203 ||
                selectedMenu.id == 4204) {
            cSeekBar = sbBidirectional;
            sb.setVisibility(View.INVISIBLE);
            sbBidirectional.setVisibility(View.VISIBLE);
        } else {
            sbBidirectional.setVisibility(View.INVISIBLE);
            sb.setVisibility(View.VISIBLE);
        }

        // Reads without creating, so merely refreshing the view never adds a round or a person
        // info.
        RoundSideFaceInfo.PersonSideFaceInfo curAdjustInfo = getOrCreatePersonInfo(false);
        if (curAdjustInfo == null) {
            cSeekBar.setProgress(0, false);
            return;
        }
        float val = getMenuValue(curAdjustInfo);
        // The stored value is scaled back and truncated: 0.257 with max 100 gives position 25.
        cSeekBar.setProgress((int) (cSeekBar.getMax() * val));
    }

    /**
     * Returns null when no round exists and addIfAbsent is false. The person info is keyed by
     * EditStatus.selectedFace through targetIndex.
     */
    private RoundSideFaceInfo.PersonSideFaceInfo getOrCreatePersonInfo(boolean addIfAbsent) {
        EditRound<RoundSideFaceInfo> round = getRound(addIfAbsent);
        if (round == null) {
            return null;
        }
        RoundSideFaceInfo.PersonSideFaceInfo personSideFaceInfo = round.editInfo.findPersonInfo(EditStatus.selectedFace);
        if (personSideFaceInfo == null && addIfAbsent) {
            personSideFaceInfo = new RoundSideFaceInfo.PersonSideFaceInfo();
            personSideFaceInfo.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(personSideFaceInfo);
        }
        return personSideFaceInfo;
    }

    private void checkFaceAngle() {
        if (editor == null || !editor.isReady() || isPanelInvalid()) {
            return;
        }
        // The face data is looked up under the activity's face key; nothing happens if it has not
        // been detected.
        float[] allFaceData = PanelType.faceDataMap.get(activity.getFaceKey());

        if (allFaceData == null) {
            return;
        }
        float[] landmarkNorm = new float[212];
        float[] idealRect = new float[4];
        // Landmarks of the selected face are copied into landmarkNorm; if extraction fails, no
        // check is made.
        if (!FaceRectUtils.extractFace(allFaceData, EditStatus.selectedFace, landmarkNorm, idealRect)) {
            return;
        }
        // The image size is read on the calling thread, before the estimate runs in the
        // background.
        Size rotationSize = editor.getImageSize();
        ThreadUtils.runBackground(() -> {
            float[] result = MatrixUtil.multiply(FacePoseEstimator.estimate(normalizeLandmarks(landmarkNorm),
                    rotationSize.getWidth(), rotationSize.getHeight()).matrix, new float[]{0, 0, -1, 0});
            // The estimated pose matrix transforms (0, 0, -1, 0), and only the absolute x
            // component is compared with 0.5.
            float angle = Math.abs(result[0]);
            if (angle < 0.5f) {
                ThreadUtils.runOnUiThread(() -> {
                    // The panel may have closed while the estimate ran, so validity is checked
                    // again on the UI thread before the toast.
                    if (isPanelInvalid()) {
                        return;
                    }
                    activity.showToast(true, getString(R.string.side_editing_toast),
                            -ScreenUtils.dpToPx(100.0F), 700L);
                });
            }
        });
    }

    /**
     * Pairs are (x, y) with x mapped from [-1, 1] to [0, 1] and y mapped and flipped. For example
     * (-1, 1) becomes (0, 0) and (1, -1) becomes (1, 1).
     */
    private float[] normalizeLandmarks(float[] faceData) {
        float[] res = new float[faceData.length];
        for (int i = 0; i < res.length / 2; i++) {
            res[i * 2] = (faceData[i * 2] + 1) / 2f;
            res[i * 2 + 1] = 1 - (faceData[i * 2 + 1] + 1) / 2f;
        }
        return res;
    }

    private void updateFaceState(boolean reInitZoomMatrix) {
        if (isPanelInvalid()) {
            return;
        }
        float[] faceData = PanelType.faceDataMap.get(activity.getFaceKey());
        // A face count is not inferred here. Data is treated as usable only when the first value
        // is at least 1.
        boolean isFaceDateValid = faceData != null && faceData[0] >= 1;
        // Loading is requested when the data is absent or its first value is zero.
        if (faceData == null || faceData[0] == 0) {
            loadFaceData();
        }
        // Without usable data the previous face data is cleared rather than kept.
        if (!isFaceDateValid) {
            clearFaceData();
            return;
        }
        updateFaceData(faceData, EditStatus.selectedFace);
    }

    private void updateFaceSelection() {
        // The renderer shows the round that is currently being edited.
        editor.getSideFaceRenderer().setShowRoundId(getCurrentRoundId());
    }

    @Override
    public void onTouchPreview(MotionEvent event) {
        if (editor == null) {
            return;
        }
        // While the finger is down the renderer shows round -1; releasing restores the current
        // round. Moves leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getSideFaceRenderer().setShowRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getSideFaceRenderer().setShowRoundId(getCurrentRoundId());
        }
    }

    private void pushSideFaceFuncStep() {
        // The snapshot holds an instanceCopy of the current round, or null if none exists yet,
        // together with the selected face.
        EditRound<RoundSideFaceInfo> round = RoundPool.getInstance().findSideFaceRound(getCurrentRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundSideFaceInfo> step = new FuncStep<>(55, round, EditStatus.selectedFace);
        funcSteps.push(step);
        updateUndoRedoState();
    }

    private void applyFuncStep(FuncStep<RoundSideFaceInfo> step) {
        // 先切换人脸
        switchSelectedFace(step);

        // A null step or a step without a round removes the current round.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSideFaceRound(getCurrentRoundId());
            refreshRoundView();
        } else {
            final EditRound<RoundSideFaceInfo> existRound = getRound(false);
            // With no round in place the step's round is stored as a copy; with the same id its
            // person infos are merged in; a round with a different id is left alone.
            if (existRound == null) {
                saveRoundCopy(step.round);
            } else if (existRound.id == step.round.id) {
                updateRoundPersonInfos(step.round);
            }
        }
        refreshView();
    }

    private void switchSelectedFace(FuncStep<RoundSideFaceInfo> step) {
        // A null step means face 0.
        int newSelectFace = step != null ? step.person : 0;
        if (newSelectFace == EditStatus.selectedFace) {
            return;
        }
        // Outside round editing only the shared index changes. Inside it, the face rect and a
        // switch-face toast follow as well.
        if (!isRoundEditing()) {
            EditStatus.selectedFace = newSelectFace;
            return;
        }
        EditStatus.selectedFace = newSelectFace;
        activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
        showSwitchFaceToast();
    }

    private void saveRoundCopy(EditRound<RoundSideFaceInfo> round) {
        EditRound<RoundSideFaceInfo> newRound = round.instanceCopy();
        RoundPool.getInstance().addSideFaceRound(newRound);
        // currentRound is redirected only while round editing, so later edits go to the pooled
        // copy.
        if (isRoundEditing()) {
            currentRound = newRound;
        }
    }

    private void updateRoundPersonInfos(EditRound<RoundSideFaceInfo> srcRound) {
        // Called only after applyFuncStep found an existing round with this id, so the lookup is
        // expected to succeed.
        final EditRound<RoundSideFaceInfo> existRound = RoundPool.getInstance().findSideFaceRound(srcRound.id);
        existRound.editInfo.updatePersonInfos(srcRound.editInfo);
    }

    /**
     * Round-level redo: adds a copy of the step's round and reloads the image stored with the
     * step, if any.
     */
    private void applyRoundStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            EditRound stepRound = step.castEditRound();
            RoundPool.getInstance().addSideFaceRound(stepRound.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * The image comes from the step that becomes current, or the editor resets to its base image.
     * Then the undone round's edits are removed, and a null undo step clears every side-face
     * round.
     */
    private void restoreRoundState(RoundStep undoRoundStep, RoundStep nextRoundStep) {
        // 1. restore bitmap
        if (nextRoundStep != null && nextRoundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = nextRoundStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            editor.resetImage();
        }
        // 2. restore edit infos
        if (undoRoundStep == null) {
            RoundPool.getInstance().clearSideFaceRound();
        } else if (undoRoundStep.round != null) {
            RoundPool.getInstance().deleteSideFaceRound(undoRoundStep.round.id);
        }
    }
}
