/*
 * Runs the side-face editing panel. A horizontal menu picks one of up to five adjustments, and two
 * seek bars write the progress-to-max fraction into the selected person's entry of a
 * RoundSideFaceInfo kept in the shared RoundPool. Releasing a slider pushes a FuncStep snapshot
 * onto stepStack. While the panel is visible, undo and redo walk that stack; while it is hidden,
 * they apply whole RoundSteps to the pool. The static EditStatus.selectedFace decides whose values
 * are read and written, and face detection data drives the rects, person masks and a background
 * pose check. Pro usage is recomputed from every pooled round to set the preview state and to
 * report saves.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSideFaceInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.DevicePerformance;
import app.face.contour.FloatGeometry;
import vision.pose.FacePose;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.SideFaceBinding;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class SideFaceEditPanel
        extends RoundEditBase<RoundSideFaceInfo> {

    public SideFaceBinding panelBinding;

    public SmartRecyclerView menuList;
    /**
     * Shown for ids 4201 and 4202, and for any id outside the main bar's cases; it is hidden
     * whenever the main bar is shown.
     */
    public AdjustBubbleSeekBar auxSeekBar;
    /**
     * Shown for ids 4200, 4203 and 4204, and also when no menu item is selected.
     */
    public AdjustBubbleSeekBar mainSeekBar;
    public ImageView panelIcon;

    /**
     * Built in onViewCreated with four or five entries depending on GL support; hasAnyProUsed
     * rewrites each entry's usedPro flag.
     */
    public List<MenuBean> menuItems;
    public MenuAdapter3 menuAdapter;
    /**
     * Stays null until an item is picked; value reads and writes do nothing while it is null.
     */
    public MenuBean selectedMenu;
    /**
     * Cached result of updatePanelState, returned by isPreviewing.
     */
    public boolean usedProFeature;

    public SideFaceEditPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_side_face_panel;
    }

    @Override
    public int getFuncType() {
        return FuncType.SIDE_FACE;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * The binding must exist before bindSeekBars and buildMenuItems run, because both use the
     * views taken from it.
     */
    @Override
    public void onViewCreated() {
        super.onViewCreated();

        panelBinding = SideFaceBinding.bind(contentView);
        menuList = panelBinding.rvSideFaceMenus;
        auxSeekBar = panelBinding.sbSideFace;
        mainSeekBar = panelBinding.sbSideFaceBidirectional;
        panelIcon = activity.panelIcon;

        bindSeekBars();
        buildMenuItems();
    }

    public final void bindSeekBars() {
        auxSeekBar.setSeekBarListener(seekBarListener);
        mainSeekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * Items are added in the order mouth, double chin, jaw, jawline, fix forward, so ids are not
     * ascending. The jawline entry, id 4202, exists only when the device reports GL version 3 or
     * later.
     */
    public final void buildMenuItems() {
        menuItems = new ArrayList<>(5);
        menuItems.add(new MenuBean(
                4200,
                getString(R.string.side_editing_mouth),
                R.drawable.xt_selector_menu_side_face_mouth,
                false,
                "mouth"));
        menuItems.add(new MenuBean(
                4201,
                getString(R.string.side_editing_doublechin),
                R.drawable.xt_selector_menu_side_face_double_chin,
                true,
                "doublechin"));
        menuItems.add(new MenuBean(
                4203,
                getString(R.string.side_editing_jaw),
                R.drawable.xt_selector_menu_side_face_jaw,
                true,
                "jaw"));
        if (DevicePerformance.isGlVersionAtLeast3()) {
            menuItems.add(new MenuBean(
                    4202,
                    getString(R.string.side_editing_jawline),
                    R.drawable.xt_selector_menu_side_face_jawline,
                    true,
                    "jawline"));
        }
        menuItems.add(new MenuBean(
                4204,
                getString(R.string.side_editing_fix_forward),
                R.drawable.xt_selector_menu_side_face_fix_forward,
                true,
                "fixforward"));
        menuAdapter = new MenuAdapter3();
        menuAdapter.setData(menuItems);
        menuAdapter.setFullWidthWhenFew(true);
        menuAdapter.setListener(menuSelectListener);
        menuAdapter.setProCheckEnabled(true);

        // 0: horizontal orientation
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        menuList.setHasFixedSize(true);
        menuList.setSpeed(0.5f);
        // Change animations are turned off so the item refreshes from updatePanelState redraw
        // without a cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) menuList.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        menuList.setAdapter(menuAdapter);
    }

    /**
     * Method reference, so every selection goes through onMenuItemPicked with the adapter's
     * position, item and user flag.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = this::onMenuItemPicked;

    /**
     * Order matters here. selectedMenu is set before findOrCreatePersonInfo(true), so the round
     * and the selected face's entry exist when updateSeekBarValues picks a bar and reads the
     * stored value. The method always returns true.
     */
    public boolean onMenuItemPicked(int position, MenuBean menuBean, boolean isUserClick) {
        menuList.smartShow(position);
        selectedMenu = menuBean;
        findOrCreatePersonInfo(true);
        updateSeekBarValues();
        refreshPanel();
        requestRender();
        ensureMenuSelected();
        return true;
    }

    /**
     * Scans the mouth, double chin, jawline and jaw values of every person in every pooled round,
     * collecting each menu id once when its value is non-zero.
     */
    public final void collectProFlags() {
        List<EditRound<RoundSideFaceInfo>> rounds =
                RoundPool.getInstance().getSideFaceEditRoundList();
        List<Integer> usedPro = new ArrayList<>();
        for (EditRound<RoundSideFaceInfo> r : rounds) {
            for (RoundSideFaceInfo.PersonSideFaceInfo info : r.editInfo.personInfos) {
                if (!usedPro.contains(4200) &&
                    GeometryUtil.isNotEqual(info.mouth, 0)) {
                    usedPro.add(4200);
                }
                if (!usedPro.contains(4201) &&
                    GeometryUtil.isNotEqual(info.doubleChin, 0)) {
                    usedPro.add(4201);
                }
                if (!usedPro.contains(4202) &&
                    GeometryUtil.isNotEqual(info.jawline, 0)) {
                    usedPro.add(4202);
                }
                if (!usedPro.contains(4203) &&
                    GeometryUtil.isNotEqual(info.jaw, 0)) {
                    usedPro.add(4203);
                }
            }
        }
        usedPro.isEmpty();
    }

    /**
     * Stores the instanceCopy() result in the pool, and makes it the panel's editRound only while
     * the view is visible.
     */
    public final void saveRoundCopy(EditRound<RoundSideFaceInfo> round) {
        EditRound<RoundSideFaceInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addSideFaceRound(copy);
        if (isViewVisible()) this.editRound = copy;
    }

    /**
     * Pairs the instanceCopy() of the pooled round for the current edit id (null when none exists)
     * with the selected face index, pushes it, then sets undo and redo from hasPrev and hasNext.
     */
    public final void pushFuncStep() {
        EditRound<RoundSideFaceInfo> round =
                RoundPool.getInstance().findSideFaceRound(getEditId());
        EditRound<RoundSideFaceInfo> copy = (round != null) ? round.instanceCopy() : null;
        FuncStep step = new FuncStep<>(FuncType.SIDE_FACE, copy, EditStatus.selectedFace);
        stepStack.push(step);
        updateUndoButtons();
    }

    /**
     * A null step means face 0. Nothing happens if that face is already selected. When hidden,
     * only the static selection changes; when visible, the mark view rect, tip and detected rect
     * follow too.
     */
    public final void switchToStepFace(FuncStep<RoundSideFaceInfo> step) {
        int stepPerson = (step != null) ? step.person : 0;
        if (stepPerson == EditStatus.selectedFace) return;

        if (!isViewVisible()) {
            EditStatus.selectedFace = stepPerson;
            return;
        }
        EditStatus.selectedFace = stepPerson;
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        showSwitchedFaceToast();
    }

    public final void showSwitchedFaceToast() {
        // The tip shows a one-based number, so selectedFace 0 reads as face 1.
        String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(text);
        applyDetectedRect(EditStatus.selectedFace);
    }

    /**
     * For a step with a round, a missing current round is filled with a copy of the step's round,
     * and a current round with the same id gets its person infos merged. A current round with a
     * different id is left alone. With no step or no round, the pooled round for this edit id is
     * deleted and the current round cleared.
     */
    public final void applyFuncStep(FuncStep<RoundSideFaceInfo> step) {
        switchToStepFace(step);
        if (step != null && step.round != null) {
            EditRound<RoundSideFaceInfo> cur = getCurrentRound(false);
            if (cur == null) {
                saveRoundCopy(step.round);
            } else if (cur.id == step.round.id) {
                mergePersonInfos(step.round);
            }
        } else {
            RoundPool.getInstance().deleteSideFaceRound(getEditId());
            clearCurrentRound();
        }
        requestRender();
    }

    /**
     * Finds the pooled round by id and copies the given round's person infos into it through
     * updatePersonInfos.
     */
    public final void mergePersonInfos(EditRound<RoundSideFaceInfo> round) {
        EditRound<RoundSideFaceInfo> cur =
                RoundPool.getInstance().findSideFaceRound(round.id);
        cur.editInfo.updatePersonInfos(round.editInfo);
    }

    public final void ensureMenuSelected() {
        if (selectedMenu == null) return;
    }

    public final void updateUndoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /* ---------- seek bar binding ---------- */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener =
            new AdjustBubbleSeekBar.ProgressListener() {

                @Override
                public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) { }

                // Progress becomes a fraction of the bar's max and is written live while dragging;
                // for example, 30 of 100 gives 0.3.
                @Override
                public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
                    applySliderValue(progress / (float) seekBar.getMax());
                }

                @Override
                public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
                    // Rendering is paused and the final position written before the FuncStep is
                    // pushed, so the snapshot holds the released value.
                    if (imageEditor != null) imageEditor.pauseRender();
                    applySliderValue(seekBar.getProgress() / (float) seekBar.getMax());
                    pushFuncStep();
                    refreshPanel();
                }

                @Override
                public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
                    return BubbleTextFormatter.formatProgress(this, seekBar, progress);
                }
            };

    /**
     * Writes into the selected face's person info, creating the round and entry when missing, then
     * requests an immediate redraw. Does nothing without a selected menu.
     */
    public final void applySliderValue(float progress) {
        if (selectedMenu == null) return;
        RoundSideFaceInfo.PersonSideFaceInfo info = findOrCreatePersonInfo(true);
        if (info == null) return;
        writeMenuValue(info, progress);
        imageEditor.redrawNow();
    }

    /**
     * getCurrentRound(create) decides whether a round may be made. With create false, a missing
     * round or person entry yields null; with create true, a missing entry is added with
     * targetIndex set to EditStatus.selectedFace.
     */
    public final RoundSideFaceInfo.PersonSideFaceInfo findOrCreatePersonInfo(boolean create) {
        EditRound<RoundSideFaceInfo> round = getCurrentRound(create);
        if (round == null) return null;
        RoundSideFaceInfo.PersonSideFaceInfo info = round.editInfo.findPersonInfo(EditStatus.selectedFace);
        if (info == null && create) {
            info = new RoundSideFaceInfo.PersonSideFaceInfo();
            info.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(info);
        }
        return info;
    }

    /**
     * Maps the selected id to its field; unknown ids and no selection give 0.
     */
    public final float readMenuValue(RoundSideFaceInfo.PersonSideFaceInfo info) {
        if (selectedMenu == null) return 0f;
        switch (selectedMenu.id) {
            case 4200:
                return info.mouth;
            case 4201:
                return info.doubleChin;
            case 4202:
                return info.jawline;
            case 4203:
                return info.jaw;
            case 4204:
                return info.fixForward;
            default:
                return 0f;
        }
    }

    /**
     * Mirror of readMenuValue; ids outside 4200 to 4204 leave the info unchanged.
     */
    public final void writeMenuValue(RoundSideFaceInfo.PersonSideFaceInfo info, float value) {
        if (selectedMenu == null) return;
        switch (selectedMenu.id) {
            case 4200:
                info.mouth = value;
                break;
            case 4201:
                info.doubleChin = value;
                break;
            case 4202:
                info.jawline = value;
                break;
            case 4203:
                info.jaw = value;
                break;
            case 4204:
                info.fixForward = value;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the bar from the selected id, then sets it to the stored value times the bar's max,
     * truncated to int; for example, 0.37 with max 100 gives 37. With no person info, the bar is
     * reset to 0 through setProgressInternal without creating a round. With no selection, progress
     * is not touched at all.
     */
    public final void updateSeekBarValues() {
        AdjustBubbleSeekBar target;
        if (selectedMenu == null) {
            auxSeekBar.setVisibility(View.INVISIBLE);
            mainSeekBar.setVisibility(View.VISIBLE);
            return;
        }
        switch (selectedMenu.id) {
            case 4203: // fall through
            case 4200: // fall through
            case 4204:
                target = mainSeekBar;
                auxSeekBar.setVisibility(View.INVISIBLE);
                mainSeekBar.setVisibility(View.VISIBLE);
                break;
            default:
                target = auxSeekBar;
                mainSeekBar.setVisibility(View.INVISIBLE);
                auxSeekBar.setVisibility(View.VISIBLE);
                break;
        }

        RoundSideFaceInfo.PersonSideFaceInfo info = findOrCreatePersonInfo(false);
        if (info == null) {
            target.setProgressInternal(0, false);
            return;
        }
        target.setProgress((int) (readMenuValue(info) * target.getMax()));
    }

    /* ---------- misc ---------- */
    public final void selectMouthItem() {
        // Selects id 4200 only when the adapter exists, that is, after onViewCreated.
        if (menuAdapter != null) menuAdapter.selectById(4200);
    }

    public final void refreshPanel() {
        updatePanelState(false);
    }

    public final void refreshSeekBars() {
        updateSeekBarValues();
    }

    /**
     * usedProFeature is true only when a pro item holds a non-zero value and the VIP feature is
     * not open. The adapter is refreshed only while the panel is visible, so the recomputed
     * usedPro flags get redrawn.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void updatePanelState(boolean resetAdapter) {
        usedProFeature = hasAnyProUsed() && !VipManager.getInstance().isFeatureOpen();
        activity.updateProState(66, isPreviewing());
        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets and recomputes usedPro on every menu item. Items whose proBean() is false stay false.
     * For the rest, persons from all pooled rounds are scanned until the first non-zero value of
     * that item's field sets the flag. For example, persons with jaw 0 and jaw 0.2 flag the jaw
     * item. The result is true if any item was flagged.
     */
    public final boolean hasAnyProUsed() {
        if (menuItems == null) return false;

        List<EditRound<RoundSideFaceInfo>> rounds =
                RoundPool.getInstance().getSideFaceEditRoundList();
        List<RoundSideFaceInfo.PersonSideFaceInfo> persons = new ArrayList<>();
        for (EditRound<RoundSideFaceInfo> r : rounds)
            persons.addAll(r.editInfo.getPersonInfos());

        boolean modified = false;
        for (MenuBean menu : menuItems) {
            if (!menu.proBean()) {
                menu.usedPro = false;
                continue;
            }
            menu.usedPro = false;
            for (RoundSideFaceInfo.PersonSideFaceInfo p : persons) {
                switch (menu.id) {
                    case 4200:
                        menu.usedPro = GeometryUtil.isNotEqual(p.mouth, 0f);
                        break;
                    case 4201:
                        menu.usedPro = GeometryUtil.isNotEqual(p.doubleChin, 0f);
                        break;
                    case 4202:
                        menu.usedPro = GeometryUtil.isNotEqual(p.jawline, 0f);
                        break;
                    case 4203:
                        menu.usedPro = GeometryUtil.isNotEqual(p.jaw, 0f);
                        break;
                    case 4204:
                        menu.usedPro = GeometryUtil.isNotEqual(p.fixForward, 0f);
                        break;
                }
                if (menu.usedPro) break;
            }
            modified |= menu.usedPro;
        }
        return modified;
    }

    /* ---------- lifecycle hooks ---------- */

    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deleteSideFaceRound(roundId);
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        // Only steps carrying a round add anything, and what is added is a copy of that round.
        if (step.round != null) {
            EditRound<RoundSideFaceInfo> card = step.castEditRound();
            RoundPool.getInstance().addSideFaceRound(card.instanceCopy());
        }
    }

    @Override
    public EditRound<RoundSideFaceInfo> createRound(int id) {
        // The new round's editInfo is keyed by the same id, and the round is registered in the
        // pool before it is returned.
        EditRound<RoundSideFaceInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSideFaceInfo(round.id);
        RoundPool.getInstance().addSideFaceRound(round);
        return round;
    }

    @Override
    public void onStepApplied(EditStep step) {
        // While hidden, only null or side-face steps are replayed into the pool, and a null step
        // stops inside applyRoundStep. While visible, the panel's own stepStack advances and its
        // next step is applied.
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.SIDE_FACE) {
                applyRoundStep((RoundStep) step);
                refreshPanel();
            }
        } else {
            applyFuncStep(stepStack.next());
            updateUndoButtons();
            refreshPanel();
            refreshSeekBars();
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // Undo counterpart of onStepApplied. While hidden, the old step's round is removed and the
        // image re-identified from the new step; while visible, the previous stack step is
        // applied.
        if (!isViewVisible()) {
            if (oldStep == null || oldStep.editType == FuncType.SIDE_FACE) {
                undoRoundStep((RoundStep) oldStep, (RoundStep) newStep);
                refreshPanel();
            }
        } else {
            applyFuncStep(stepStack.prev());
            updateUndoButtons();
            refreshPanel();
            refreshSeekBars();
        }
    }

    @Override
    public void onEditStart() {
        // The step stack is emptied at both the start and the end of an editing session.
        stepStack.clear();
        refreshPanel();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshPanel();
        collectProFlags();
    }

    @Override
    public void onAfterSave() {
        // Checks mouth, double chin, jawline and jaw across all pooled rounds, and reports a pro
        // save when any of them is non-zero.
        List<EditRound<RoundSideFaceInfo>> rounds =
                RoundPool.getInstance().getSideFaceEditRoundList();
        List<Integer> usedPro = new ArrayList<>();
        for (EditRound<RoundSideFaceInfo> r : rounds) {
            for (RoundSideFaceInfo.PersonSideFaceInfo info : r.editInfo.personInfos) {
                if (!usedPro.contains(4200) &&
                    GeometryUtil.isNotEqual(info.mouth, 0)) {
                    usedPro.add(4200);
                }
                if (!usedPro.contains(4201) &&
                    GeometryUtil.isNotEqual(info.doubleChin, 0)) {
                    usedPro.add(4201);
                }
                if (!usedPro.contains(4202) &&
                    GeometryUtil.isNotEqual(info.jawline, 0)) {
                    usedPro.add(4202);
                }
                if (!usedPro.contains(4203) &&
                    GeometryUtil.isNotEqual(info.jaw, 0)) {
                    usedPro.add(4203);
                }
            }
        }
        if (!usedPro.isEmpty()) {
            EventReporter.reportSideFaceProSave();
        }
    }

    /* ---------- face detection & toast ---------- */
    public final void updateFaceRect(boolean ignored) {
        // Nothing happens while inactive. A missing entry or a data[0] of 0 shows the failure tip
        // and still applies the default rect. A data[0] above 1 shows the selected face's mask
        // instead of the default rect.
        if (isInactive()) return;
        float[] data = DetectData.faceData.get(activity.getRoundId());
        boolean multipleFaces = data != null && data[0] > 1;
        if (data == null || data[0] == 0) {
            activity.showTip(getString(R.string.image_identify_face_fail));
        }
        if (!multipleFaces) {
            applyDefaultRect();
        } else {
            showPersonMask(data, EditStatus.selectedFace);
        }
    }

    @Override
    public void onDetectResult(boolean hasFace) {
        super.onDetectResult(hasFace);
        updateFaceRect(false);
    }

    @Override
    public void stopEditTouch() {
        super.stopEditTouch();
        detectFrontalFace();
    }

    public final void detectFrontalFace() {
        // Needs a ready editor, an active panel, detection data for the current round and a
        // successful copy of the selected face's points. The editor size is read on the calling
        // thread, and the pose work then runs in the background.
        if (imageEditor != null && imageEditor.isReady() && !isInactive()) {
            float[] detectData = DetectData.faceData.get(activity.getRoundId());
            if (detectData == null) return;

            final float[] facePoints = new float[212];
            float[] faceRect = new float[4];

            if (!FaceRectUtils.copyFacePoints(detectData,
                    EditStatus.selectedFace, facePoints, faceRect)) return;

            final Size size = imageEditor.getSize();
            ThreadUtils.runBackground(() -> toastIfFrontal(facePoints, size));
        }
    }

    private void toastIfFrontal(float[] facePointsData, Size size) {
        // Points are rescaled first, then the FacePose matrix is applied to the direction (0, 0,
        // -1, 0). When the absolute first component is below 0.5, for example 0.3, the toast is
        // posted to the UI thread; otherwise nothing is shown.
        float[] cvPointsData = normalizeLandmarks(facePointsData);
        float[] mvpMat = FacePose.poseFromSetA(cvPointsData, size.getWidth(), size.getHeight()).matrix;

        float[] objFront = new float[]{0f, 0f, -1f, 0f};
        float[] face = FloatGeometry.multiplyMatrixVector4(mvpMat, objFront);
        float z = Math.abs(face[0]);
        if (z < 0.5f) {
            ThreadUtils.runOnUi(() -> showEditingToast());
        }
    }

    private void showEditingToast() {
        // Checked again because the panel may have become inactive while the background pose work
        // ran.
        if (isInactive()) return;

        activity.showTip(
                getString(R.string.side_editing_toast),
                -ScreenUtils.dpToPx(100),
                700);
    }

    /**
     * Maps each x,y pair from -1..1 to 0..1 and flips y; for example, (-1, 1) becomes (0, 0) and
     * (0.5, -0.5) becomes (0.75, 0.75). With an odd length, the last slot stays 0.
     */
    public final float[] normalizeLandmarks(float[] arr) {
        final float[] cvPointsData = new float[arr.length];

        for (int i = 0; i < arr.length / 2; i++) {
            cvPointsData[2 * i] = (arr[2 * i] + 1) / 2;
            cvPointsData[2 * i + 1] = 1 - (arr[2 * i + 1] + 1) / 2;
        }

        return cvPointsData;
    }

    /* ---------- touch / visibility ---------- */
    public final void setTouchFaceIndex() {
        // Queues the current edit id on the side-face filter, the same value onTouch queues on
        // ACTION_UP.
        imageEditor.getSideFaceFilter().queueSetRoundId(getEditId());
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getSideFaceFilter().queueRoundId(-1);
        }
    }

    @Override
    public void onTouch(MotionEvent e) {
        if (imageEditor == null) return;
        // Touch down queues -1 and touch up queues the edit id again, so each completed gesture
        // ends with the edit id queued.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getSideFaceFilter().queueRoundId(-1);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getSideFaceFilter().queueSetRoundId(getEditId());
        }
    }

    @Override
    public void restoreVisibility() {
        // setTouchFaceIndex runs first, but the queueRoundId(-1) at the end leaves -1 as the last
        // value queued. The panel icon is also deselected and hidden.
        super.restoreVisibility();
        setTouchFaceIndex();
        panelIcon.setSelected(false);
        panelIcon.setVisibility(View.INVISIBLE);
        updatePanelState(true);

        imageEditor.getSideFaceFilter().queueRoundId(-1);
    }

    @Override
    public void onShow() {
        // pushFuncStep runs before getCurrentRound(true). If no round exists yet for this edit id,
        // the base step carries a null round, and undoing back to it through applyFuncStep deletes
        // the round and clears the current one.
        super.onShow();
        setTouchFaceIndex();
        pushFuncStep();
        getCurrentRound(true);
        updateUndoButtons();
        refreshPanel();
        selectMouthItem();
        refreshSeekBars();
        EventReporter.reportSideFaceEnter();

        placeholderHook();
    }

    public final void placeholderHook() {
        // no-op
    }

    @Override
    public boolean isPreviewing() {
        return usedProFeature;
    }

    @Override
    public void onRectSelected(int faceIndex) {
        // The rect is always applied. The selection, mark view, bars and a new FuncStep change
        // only for a non-negative index different from the current face, and that pushed step lets
        // undo return to the earlier face through switchToStepFace.
        busy = false;
        onEditPrepare();
        applyDetectedRect(faceIndex);
        if (faceIndex >= 0 && EditStatus.selectedFace != faceIndex) {
            EditStatus.selectedFace = faceIndex;
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            refreshSeekBars();
            pushFuncStep();
        }
    }

    /*--------------------------------------------*/
    /*---------------update and undo--------------*/
    public final void undoRoundStep(RoundStep oldStep, RoundStep newStep) {
        // With an image on the new step, face identification restarts from its path; otherwise the
        // editor just refreshes. A null old step clears every pooled side-face round; otherwise
        // only the old step's round is removed.
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.refresh();
        }
        if (oldStep == null) {
            RoundPool.getInstance().clearSideFaceRound();
        } else if (oldStep.round != null) {
            RoundPool.getInstance().deleteSideFaceRound(oldStep.round.id);
        }
    }

    public final void applyRoundStep(RoundStep step) {
        // Null steps are ignored. A step's round is copied into the pool, and its image, if
        // present, is identified again.
        if (step == null) return;

        if (step.round != null) {
            EditRound<RoundSideFaceInfo> r = step.castEditRound();
            RoundPool.getInstance().addSideFaceRound(r.instanceCopy());
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }
}
