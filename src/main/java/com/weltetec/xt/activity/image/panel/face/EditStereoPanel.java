/*
 * Drives a face-editing panel that sets per-face intensities for a one-key adjustment and six
 * facial parts. These values are kept in rounds in the shared RoundPool and shown through the
 * image editor's stereo filter. A horizontal menu picks which intensity the seek bar edits: a drag
 * writes into the selected face's PersonStereo in the current round, and the end of each drag
 * pushes a FuncStep onto the panel's history. Undo and redo replay those steps while the panel is
 * showing, or restore pooled rounds and images from RoundStep objects when it is closed. Saved
 * presets go through BeautyRecordStore, and EditStatus.selectedFace is the shared face index that
 * selection, history and getPersonStereo all read.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.core.util.Consumer;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.a0.k3.EffectResourceManager;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.EditPanel;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.c0.BeautyRecordStore;
import com.weltetec.xt.c0.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStereoInfo;
import com.weltetec.xt.model.record.StereoEditRecord;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.w.PanelType;
import com.weltetec.xt.y.FeatureType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Views are bound with ButterKnife from the layout stub that getStubId names, and the FACE detect
 * type is handed to the parent panel.
 */
@SuppressLint("NonConstantResourceId")
public class EditStereoPanel extends EditPanel<RoundStereoInfo, StereoEditRecord> {
    /**
     * Horizontal menu list; its SmoothLinearLayoutManager lets onRecordsShow lock scrolling while
     * the saved-records list is open.
     */
    @BindView(R.id.recycler_menu)
    SmartRecyclerView menusRv;
    /**
     * Seek bar for the selected menu's intensity; it is hidden whenever no menu is selected or the
     * records list is shown.
     */
    @BindView(R.id.seekBar_adjust)
    AdjustBubbleSeekBar adjustSb;
    /**
     * List of saved StereoEditRecord presets; while it is shown, refreshAdjustBarAt keeps the seek
     * bar invisible.
     */
    @BindView(R.id.recycler_records)
    SmartRecyclerView recordsRv;
    @BindView(R.id.tv_records_empty)
    TextView recordsEmptyTv;

    /**
     * Not bound here: initViews takes it from the activity, and onPanelClose deselects and hides
     * it.
     */
    ImageView multiFaceIv;

    /**
     * Set once the intent has supplied a menu id of zero or more, so selectMenuFromIntent acts on
     * the intent at most once, even when that id matches no menu.
     */
    private boolean stereoMenuChecked;
    /**
     * Filled by EffectResourceManager in initMenus and null before that, which checkProUsed and
     * refreshMenuHasEdit guard against; its MenuBean entries carry the usedPro and hasEdit flags
     * this panel writes.
     */
    private List<MenuBean> menus;
    /**
     * Menu whose intensity field the seek bar reads and writes; while it is null the seek bar is
     * hidden, and setIntensity and updateIntensity do nothing.
     */
    private MenuBean selectedMenu;
    private MenuAdapter6 menuAdapter;

    /**
     * Cached result of updateProState, returned by isUsedPro: true only when some pro menu has a
     * positive value on any face in any pooled round and the user is not VIP.
     */
    private boolean hasProUsed;

//============================================== 菜单 ========================================================================

    public EditStereoPanel(ImageEditActivity activity) {
        super(activity, PanelType.DetectType.FACE);
    }

    /**
     * Its boolean result goes back to the adapter: the new toggle state for id 2600, false for a
     * refused id 1900, and true after a normal selection.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, menu, byUser) -> {
        if (menu.id == 2600) {
            return toggleMenu(menu);
        }

        // confirmRestoreOneKey returns true, and shows its dialog, only when the one-key values of
        // the selected face were adjusted one by one; the selection is refused here, and the
        // dialog's confirm action selects the one-key menu itself.
        if (menu.id == 1900 && confirmRestoreOneKey()) {
            return false;
        }

        // User taps scroll with the smooth animation, while programmatic selections such as
        // callSelectPosition or selectMenu jump straight to the middle.
        if (byUser) {
            menusRv.smartShow(position);
        } else {
            // 不用模拟流畅的滚动动画，手动调整位置
            menusRv.scrollToMiddleQuickly(position);
        }

        // selectedMenu must be set before refreshAdjustBar, which reads the intensity field for
        // this menu's id.
        selectedMenu = menu;
        refreshAdjustBar();
        // innerName is appended to the event key, and a second, model-specific event is sent when
        // the activity came from a model.
        EventReporter.report("touchup_" + menu.innerName, "2.3.0");
        if (activity.fromModel) {
            EventReporter.report(String.format("touchup_model_%s", menu.innerName), "2.3.0");
        }

        return true;
    };

    /**
     * Flips the records list against the adapter's current checked state for this menu and returns
     * the new state; for example, an unchecked menu shows the records and returns true.
     */
    private boolean toggleMenu(MenuBean menu) {
        boolean toggle = !menuAdapter.isChecked(menu);
        setRecordsVisible(toggle);
        return toggle;
    }

    /**
     * Picks the first menu whose id is positive and not 2600, after scrolling the list to its
     * start; if no menu qualifies, nothing is selected.
     */
    private void selectFirstMenu() {
        for (int i = 0; i < menus.size(); i++) {
            if (menus.get(i).id == 2600 ||
                    menus.get(i).id <= 0) {
                continue;
            }
            menusRv.scrollToPosition(0);
            menuAdapter.callSelectPosition(i);
            break;
        }
    }

//============================================== 立体 ========================================================================

    private float getIntensity(RoundStereoInfo.PersonStereo personStereo) {
        // Maps the selected menu id to one of the seven intensity fields, and an unknown id gives
        // 0. Unlike setIntensity, it has no null check, so callers test selectedMenu first, as
        // refreshAdjustBarAt does.
        switch (selectedMenu.id) {
            case 1900:
                return personStereo.oneKeyIntensity;
            case 1901:
                return personStereo.browIntensity;
            case 1902:
                return personStereo.noseIntensity;
            case 1903:
                return personStereo.mouthIntensity;
            case 1904:
                return personStereo.foreheadIntensity;
            case 1905:
                return personStereo.cheekIntensity;
            case 1906:
                return personStereo.jawIntensity;
        }
        return 0.0f;
    }

    /**
     * Writes one field chosen by the selected menu id; an unknown id changes nothing.
     */
    private void setIntensity(RoundStereoInfo.PersonStereo personStereo, float i) {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1900:
                // setAllIntensity runs only when the one-key value really changes. For example,
                // the repeated 0.5 that onStopTrackingTouch sends after a drag to 0.5 does not
                // call it again.
                if (personStereo.oneKeyIntensity != i) {
                    //刷新各部分一键美形数据
                    personStereo.setAllIntensity(i);
                }
                break;
            case 1901:
                personStereo.browIntensity = i;
                break;
            case 1902:
                personStereo.noseIntensity = i;
                break;
            case 1903:
                personStereo.mouthIntensity = i;
                break;
            case 1904:
                personStereo.foreheadIntensity = i;
                break;
            case 1905:
                personStereo.cheekIntensity = i;
                break;
            case 1906:
                personStereo.jawIntensity = i;
                break;
        }
    }

    //============================================== 站位 ========================================================================

    @Override
    protected void onSelectFace(int selectedFace) {
        // The tip and face highlight update even for a negative index, which then stops here.
        hideMultiFaceTip();
        showSelectedFace(selectedFace);
        if (selectedFace < 0) return;
        // Picking the face that is already selected returns here, so no duplicate history step is
        // pushed.
        if (EditStatus.selectedFace == selectedFace) {
            return;
        }
        // The shared index is written first because refreshAll, refreshMenuHasEdit and pushHistory
        // all read it, through getPersonStereo or the new FuncStep.
        EditStatus.selectedFace = selectedFace;
        activity.getFaceRectView().setSelectRect(selectedFace);
        refreshAll();
        refreshMenuHasEdit();
        pushHistory();
    }

    /**
     * Reloads the selected face's values into the seek bar, enables or disables the save-record
     * button, and highlights the face's linked record.
     */
    private void refreshAll() {
        refreshAdjustBar();
        updatePopularEnabled();
        applyStereoRecord();
    }

    private void applyFaceRect(boolean categoryChanged) {
        // The first element of the faceInfos entry picks the case: a null entry or 0 shows the
        // no-face tip and hides the picker, 1 only hides the picker, and for example 3 shows the
        // multi-face picker with the selected face.
        float[] selectParams = PanelType.faceInfos.get(getImageKey());
        boolean hasSelectParams = selectParams != null && selectParams[0] > 1;

        if (null == selectParams || 0 == selectParams[0]) {
            showNoFaceTip();
        }
        if (!hasSelectParams) {
            // 不需要站位
            hideMultiFace();
            return;
        }
        showMultiFace(selectParams, EditStatus.selectedFace);
    }

    /**
     * Points the stereo filter at the current round id; onCompareTouch swaps it to -1 on press and
     * back again on release.
     */
    private void updateSelectRect() {
        imageEditor.getStereoFilter().setRoundId(getCurrentRoundId());
    }

//============================================== 编辑历史 ====================================================================

    private void addRound(EditRound<RoundStereoInfo> round) {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundStereoInfo> copy = round.instanceCopy();
        pool.addStereoRound(copy);
        if (isShowing()) {
            editRound = copy;
        }
    }

    /**
     * Redo path for a closed panel: it puts the step's round back into the pool and reloads the
     * step's stored image with its width and height. A null step does nothing.
     */
    private void restoreRoundStep(RoundStep<RoundStereoInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addStereoRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Stores the pooled round for the current round id, or null when there is none, with the
     * selected face. restoreStep reads a null round as no edits, deletes the pooled round and
     * resets the current one.
     */
    private void pushHistory() {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundStereoInfo> round = pool.findStereoRound(getCurrentRoundId());
        EditRound<RoundStereoInfo> roundCopy = null;
        if (round != null) {
            roundCopy = round.instanceCopy();
        }
        FuncStep<RoundStereoInfo> step = new FuncStep<>(getEditType(), roundCopy, EditStatus.selectedFace);
        steps.push(step);
        updateHistoryButtons();
    }

    /**
     * Zeroes all seven values and the record link for the selected face, creating the face entry
     * first if needed, then refreshes the bar, save button and pro state and pushes one history
     * step.
     */
    private void clearStereoEdit() {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(true);
        if (null == stereo) {
            return;
        }
        stereo.record = null;
        stereo.oneKeyIntensity = 0f;
        stereo.browIntensity = 0f;
        stereo.cheekIntensity = 0f;
        stereo.foreheadIntensity = 0f;
        stereo.jawIntensity = 0f;
        stereo.mouthIntensity = 0f;
        stereo.noseIntensity = 0f;
        setSelectedRecord(null);
        updatePopularEnabled();
        updateProState();
        refreshAdjustBar();
        pushHistory();
    }

    /**
     * Copies all seven values from the record and keeps a link to it, which clearRecordIfChanged
     * drops once any value differs.
     */
    private void applyRecordValues(StereoEditRecord record) {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(true);
        if (null == stereo) {
            return;
        }
        stereo.record = record;
        stereo.oneKeyIntensity = record.oneKeyIntensity;
        stereo.browIntensity = record.browIntensity;
        stereo.cheekIntensity = record.cheekIntensity;
        stereo.foreheadIntensity = record.foreheadIntensity;
        stereo.jawIntensity = record.jawIntensity;
        stereo.mouthIntensity = record.mouthIntensity;
        stereo.noseIntensity = record.noseIntensity;
        requestRender();
    }

    /**
     * Live path during a drag: it uses getPersonStereo(false), so it never creates an entry;
     * onStartTrackingTouch has created it beforehand.
     */
    private void updateIntensity(float i) {
        if (selectedMenu == null) return;
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        if (stereo != null) {
            setIntensity(stereo, i);
            requestRender();
        }
    }

    private void updateHistoryButtons() {
        activity.updateUndoRedo(steps.hasPrev(), steps.hasNext());
    }

    /**
     * syncSelectedFace runs first so the face index matches the step. For a step with a round, a
     * missing current round gets the step's round added, and a current round with the same id gets
     * its person entries replaced. A current round with another id is left alone. A null step, or
     * one without a round, deletes the pooled round for the current id and resets it.
     */
    private void restoreStep(FuncStep<RoundStereoInfo> step) {
        syncSelectedFace(step);

        if (step != null && step.round != null) {
            // 面板当前的选区是否是这一步的选区
            EditRound<RoundStereoInfo> current = findCurrentRound(false);
            if (current == null) {
                // 当前选区不存在对应的记录，增加记录
                addRound(step.round);
            } else {
                // 如果两步选区相同，刷新当前面板上保存的操作记录
                if (current.id == step.round.id) {
                    updatePersonInfos(step.round);
                }
            }
        } else {
            // 这一步没有操作记录
            RoundPool.getInstance().deleteStereoRound(getCurrentRoundId());
            resetCurrentRound();
        }
        requestRender();
    }

    /**
     * A null step maps to face 0. Only while showing are the face rect and switch tip updated;
     * otherwise only the shared index changes.
     */
    private void syncSelectedFace(FuncStep<RoundStereoInfo> step) {
        int selectedFace = step != null ? step.person : 0;
        if (selectedFace == EditStatus.selectedFace) {
            return;
        }

        if (isShowing()) {
            EditStatus.selectedFace = selectedFace;
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            showSwitchFaceTip();
        } else {
            EditStatus.selectedFace = selectedFace;
        }
    }

    /**
     * The tip counts faces from 1, so face index 2 is shown as 3.
     */
    private void showSwitchFaceTip() {
        String source = getString(R.string.switch_face);
        String tip = String.format(source, EditStatus.selectedFace + 1);
        activity.showTopTip(true, tip);
        showSelectedFace(EditStatus.selectedFace);
    }

    /**
     * restoreStep calls this only after findCurrentRound returned a round whose id equals
     * other.id, and the pool is searched by that id.
     */
    private void updatePersonInfos(EditRound<RoundStereoInfo> other) {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundStereoInfo> current = pool.findStereoRound(other.id);
        current.editInfo.updatePersonInfos(other.editInfo.personInfos);
    }

    /**
     * The adapter is fully refreshed only while showing, because checkProUsed may have changed
     * usedPro on any menu.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateProState() {
        hasProUsed = checkProUsed() && !VipManager.getInstance().isVip();
        activity.setFeaturePro(14, hasProUsed);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every face in every pooled stereo round, not only the selected one. A pro menu's
     * usedPro becomes true if any face has a positive value in that menu's field, and non-pro
     * menus are set to false. For example, a pro nose menu with faces at noseIntensity 0 and 0.3
     * gets usedPro true, and the method returns true.
     */
    private boolean checkProUsed() {
        if (menus == null) {
            return false;
        }
        List<EditRound<RoundStereoInfo>> stereoRoundList = RoundPool.getInstance().getStereoRoundList();
        List<RoundStereoInfo.PersonStereo> endPersonStereos = new ArrayList<>();
        for (EditRound<RoundStereoInfo> round : stereoRoundList) {
            endPersonStereos.addAll(round.editInfo.personInfos);
        }
        boolean anyUsedPro = false;
        for (MenuBean menu : menus) {
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }
            // usedPro is reset before the scan so a pool with no faces leaves it false, and the
            // inner loop stops at the first face that uses the menu.
            menu.usedPro = false;
            for (RoundStereoInfo.PersonStereo stereo : endPersonStereos) {
                switch (menu.id) {
                    case 1900:
                        menu.usedPro = stereo.oneKeyIntensity > 0;
                        break;
                    case 1901:
                        menu.usedPro = stereo.browIntensity > 0;
                        break;
                    case 1902:
                        menu.usedPro = stereo.noseIntensity > 0;
                        break;
                    case 1903:
                        menu.usedPro = stereo.mouthIntensity > 0;
                        break;
                    case 1904:
                        menu.usedPro = stereo.foreheadIntensity > 0;
                        break;
                    case 1905:
                        menu.usedPro = stereo.cheekIntensity > 0;
                        break;
                    case 1906:
                        menu.usedPro = stereo.jawIntensity > 0;
                        break;
                }
                if (menu.usedPro) {
                    break;
                }
            }
            if (anyUsedPro || menu.usedPro) {
                anyUsedPro = true;
            }
        }

        return anyUsedPro;
    }

    /**
     * Highlights the record linked to the selected face, or clears the highlight when the face has
     * no entry or no link.
     */
    private void applyStereoRecord() {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        StereoEditRecord record = stereo != null ? stereo.record : null;
        setSelectedRecord(record);
    }

    /**
     * 囧型菜单的红点
     */
    private void refreshMenuHasEdit() {
        if (!isShowing()) {
            return;
        }
        if (menus == null) {
            return;
        }

        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        for (MenuBean menu : menus) {
            boolean prevHasEdit = menu.hasEdit;
            menu.hasEdit = false;
            if (stereo != null) {
                switch (menu.id) {
                    case 1900:
                        menu.hasEdit = stereo.oneKeyIntensity > 0 && !stereo.isAdjustedOneKey();
                        break;
                    case 1901:
                        menu.hasEdit = stereo.browIntensity > 0;
                        break;
                    case 1902:
                        menu.hasEdit = stereo.noseIntensity > 0;
                        break;
                    case 1903:
                        menu.hasEdit = stereo.mouthIntensity > 0;
                        break;
                    case 1904:
                        menu.hasEdit = stereo.foreheadIntensity > 0;
                        break;
                    case 1905:
                        menu.hasEdit = stereo.cheekIntensity > 0;
                        break;
                    case 1906:
                        menu.hasEdit = stereo.jawIntensity > 0;
                        break;
                }
            }
            if (prevHasEdit != menu.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(menu));
            }
        }
    }

//============================================== 调节条 ========================================================================

    private void refreshAdjustBar() {
        refreshAdjustBarAt(true);
    }

    /**
     * The stored intensity is multiplied by getAbsoluteMax and truncated; for example, 0.37 with
     * an absolute max of 100 gives progress 37. A face with no entry shows 0.
     */
    private void refreshAdjustBarAt(boolean anim) {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(recordsRv.isShown() ? View.INVISIBLE : View.VISIBLE);

        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        if (stereo == null) {
            adjustSb.updateProgress(0, anim);
            return;
        }
        float i = getIntensity(stereo);
        int progress = (int) (i * adjustSb.getAbsoluteMax());
        adjustSb.updateProgress(progress, anim);
    }

    /**
     * 调节条状态改变监听器
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int absoluteProgress, boolean isManual) {
            // Progress is divided by getMax to get the intensity, so 50 of 100 gives 0.5. Each
            // change renders at once, but only onStopTrackingTouch pushes history.
            float newIntensity = absoluteProgress / (float) seekBar.getMax();
            updateIntensity(newIntensity);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Creating the face entry here, before any progress change, lets updateIntensity find
            // it with getPersonStereo(false) during the drag.
            activity.setAdjusting(true);
            getPersonStereo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The final value is applied again, and the record link is dropped if the values now
            // differ, before history is pushed. This way the step holds the state after the drag,
            // and the pro state, edit dots and save button are refreshed afterwards.
            activity.setAdjusting(false);
            updateIntensity(seekBar.getProgress() / (float) seekBar.getMax());
            clearRecordIfChanged();
            pushHistory();
            updateProState();
            refreshMenuHasEdit();
            updatePopularEnabled();
        }
    };

    /**
     * The dialog's confirm action restores the one-key values, sets selectedMenu directly to the
     * one-key menu so the bar shows the restored value, then updates the dots, history and pro
     * state; cancel changes nothing.
     */
    private boolean confirmRestoreOneKey() {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        boolean adjustedOneKey = stereo != null && stereo.isAdjustedOneKey();
        if (adjustedOneKey) {
            showRestoreDialog(o -> {
                // 恢复到原始的百分比
                stereo.recoverToOneKey();
                // 恢复选中的一键美形
                MenuBean oneKeyMenu = menuAdapter.findMenuById(1900);
                selectedMenu = oneKeyMenu;
                // 刷新进度条
                refreshAdjustBar();
                refreshMenuHasEdit();
                pushHistory();
                // 更新Pro状态
                updateProState();
            });
        }
        return adjustedOneKey;
    }

    /**
     * The consumer runs only on confirm, with null as its argument; cancel only reports an event.
     */
    private void showRestoreDialog(Consumer<Object> consumer) {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setConfirmText(getString(R.string.back_yes));
        confirmDialog.setCancelText(getString(R.string.back_no));
        confirmDialog.setTipText(getString(R.string.stereo_oenkey_restore_tip));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                consumer.accept(null);
                EventReporter.report("touchup_restore_yes", "2.3.0");
            }

            @Override
            public void onCancel() {
                EventReporter.report("touchup_restore_no", "2.3.0");
            }
        });
        confirmDialog.showDialog();
        EventReporter.report("touchup_restore_pop", "2.3.0");
    }

    /**
     * Sends one done event per part that any face uses, each at most once because of menuIds.
     * Faces with targetIndex above 2 are skipped. For each face, detailTag keeps only the last
     * matching part not yet reported and is sent when the activity came from a model. A face whose
     * parts were all reported by earlier faces sends no tag.
     */
    private void trackDoneEvents() {
        EventReporter.report("touchup_done", "2.1.0");

        List<EditRound<RoundStereoInfo>> stereoRoundList = RoundPool.getInstance().getStereoRoundList();
        List<RoundStereoInfo.PersonStereo> personStereos = new ArrayList<>();
        for (EditRound<RoundStereoInfo> round : stereoRoundList) {
            personStereos.addAll(round.editInfo.personInfos);
        }

        List<Integer> menuIds = new ArrayList<>(5);
        boolean anyHasRecord = false;
        for (RoundStereoInfo.PersonStereo stereo : personStereos) {
            if (stereo.targetIndex > 2) {
                continue;
            }

            // 用来上报明细数据
            String detailTag = null;

            if (!menuIds.contains(1900)) {
                if (stereo.oneKeyIntensity > 0) {
                    String innerName = "auto";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                    menuIds.add(1900);
                }
            }
            if (!menuIds.contains(1901)) {
                if (stereo.browIntensity > 0) {
                    menuIds.add(1901);
                    String innerName = "brow";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                }
            }
            if (!menuIds.contains(1902)) {
                if (stereo.noseIntensity > 0) {
                    menuIds.add(1902);
                    String innerName = "nose";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                }
            }
            if (!menuIds.contains(1903)) {
                if (stereo.mouthIntensity > 0) {
                    menuIds.add(1903);
                    String innerName = "lips";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                }
            }
            if (!menuIds.contains(1904)) {
                if (stereo.foreheadIntensity > 0) {
                    menuIds.add(1904);
                    String innerName = "forehead";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                }
            }
            if (!menuIds.contains(1905)) {
                if (stereo.cheekIntensity > 0) {
                    menuIds.add(1905);
                    String innerName = "cheek";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                }
            }
            if (!menuIds.contains(1906)) {
                if (stereo.jawIntensity > 0) {
                    menuIds.add(1906);
                    String innerName = "jaw";
                    String eventName = String.format("touchup_%s_done", innerName);
                    EventReporter.report(eventName, "2.3.0");
                    detailTag = String.format("touchup_model_%s_done", innerName);
                }
            }

            if (activity.fromModel && detailTag != null) {
                EventReporter.report(detailTag, "2.1.0");
            }

            anyHasRecord |= stereo.record != null;
        }

        if (!menuIds.isEmpty()) {
            EventReporter.report("touchup_donewithedit", "2.1.0");
        }
        if (anyHasRecord) {
            EventReporter.report("touchup_myedit_apply_done", "3.5.0");
            if (fromRecordGuide) {
                EventReporter.report("touchup_myedit_guide_apply_done", "3.5.0");
            }
        }
    }

    /**
     * @param createIfNull 指定的选区不存在操作记录时，是否创建一条新的记录
     */
    private RoundStereoInfo.PersonStereo getPersonStereo(boolean createIfNull) {
        EditRound<RoundStereoInfo> round = findCurrentRound(createIfNull);
        if (round == null) {
            return null;
        }
        RoundStereoInfo.PersonStereo stereo = round.editInfo.findPersonInfos(EditStatus.selectedFace);
        if (stereo == null && createIfNull) {
            stereo = new RoundStereoInfo.PersonStereo();
            stereo.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(stereo);
        }
        return stereo;
    }

//============================================== 初始化 ================================================================================

    @Override
    public int getEditType() {
        // onUndo and onRedo compare this value against EditStep.editType when the panel is hidden.
        return 10;
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.TOUCH_UP;
    }

    @Override
    protected void initViews() {
        multiFaceIv = activity.multiFaceIv;

        // The style is set before the listener is attached.
        adjustSb.initStyle();
        adjustSb.setSeekBarListener(seekBarListener);

        initMenus();

        initRecordsView(recordsRv, recordsEmptyTv);
        setRecordEventPrefix("touchup");
    }

    @Override
    protected int getStubId() {
        return R.id.stub_stereo_panel;
    }

    /**
     * The menus are built before the adapter gets them, and the adapter shows edit dots without a
     * selected background.
     */
    private void initMenus() {
        menus = new ArrayList<>(10);
        EffectResourceManager.initStereoMenus(menus);
        if (EditStatus.savedStereoEditRecord) {
            showRecordEntry();
        }

        menuAdapter = new MenuAdapter6();
        menuAdapter.setShowSelectedBg(false);
        menuAdapter.setShowEditDot(true);
        menuAdapter.setItemWidth(-2);
        menuAdapter.setTextSize(11);
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setData(menus);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    /**
     * While the image is pressed, the stereo filter gets round id -1, and release restores the
     * current round id; only ACTION_DOWN and ACTION_UP change it.
     */
    @Override
    public void onCompareTouch(MotionEvent e) {
        if (imageEditor == null) {
            return;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getStereoFilter().setRoundId(-1);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getStereoFilter().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    protected EditRound<RoundStereoInfo> createEditRound(int id) {
        EditRound<RoundStereoInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStereoInfo(round.id);
        RoundPool.getInstance().addStereoRound(round);
        return round;
    }

    @Override
    protected void deleteEditRound(int id) {
        RoundPool.getInstance().deleteStereoRound(id);
    }

    //============================================== 初始状态 ================================================================================

    @Override
    protected void onPanelOpen() {
        super.onPanelOpen();

        prepareFaceRect();

        updateSelectRect();

        pushHistory();

        onPrepare();

        refreshAll();
        updateHistoryButtons();
        updateProState();
        refreshMenuHasEdit();
        selectMenuIfNeeded();
        EditAnalytics.stereoEnter();
        EventReporter.trackEnterEvent("touchup_enter", "2.3.0");
    }

    private void onPrepare() {
    }

    /**
     * The intent's menu wins, and if it gives none, the first qualifying menu is selected.
     */
    private void selectMenuIfNeeded() {
        if (!selectMenuFromIntent()) {
            selectFirstMenu();
        }
    }

    /**
     * Uses a stereoMenuId Integer from the feature intent's panel map, but not when the media
     * comes from a last edit or a check was already done. A missing, non-Integer or negative
     * value, or an id not in menus, returns false so the first menu is chosen. Selection goes
     * through selectMenu, which reaches the listener as a non-user selection.
     */
    private boolean selectMenuFromIntent() {
        FeatureIntent featureIntent = activity.editMedia.featureIntent;
        if (featureIntent != null && featureIntent.panelMap != null) {
            if (activity.editMedia.fromLastEdit() || stereoMenuChecked) {
                return false;
            }
            int stereoMenuId = -1;
            Object value = activity.editMedia.featureIntent.panelMap.get("stereoMenuId");
            if (value instanceof Integer) {
                stereoMenuId = (int) value;
            }
            if (stereoMenuId < 0) {
                return false;
            }
            stereoMenuChecked = true;
            MenuBean menuToCheck = null;
            for (MenuBean menuBean : menus) {
                if (menuBean.id == stereoMenuId) {
                    menuToCheck = menuBean;
                    break;
                }
            }
            if (menuToCheck == null) {
                return false;
            }

            menuAdapter.selectMenu(menuToCheck);
            return true;
        }
        return false;
    }

    //============================================== 处理按钮 ================================================================================

    @Override
    public void onVipChanged() {
        if (isInited()) {
            updateProState();
        }
    }

    /**
     * Puts the step's round back into the pool without touching the image, then recomputes the pro
     * flag from the pool.
     */
    @Override
    public void onRestoreStep(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addStereoRound(step.round.instanceCopy());
        }
        updateProState();
    }

    @Override
    public void onRedo(EditStep step) {
        if (!isShowing() && !(step == null || step.editType == getEditType())) {
            return;
        }
        if (isShowing()) {
            restoreStep(steps.next());
            updateHistoryButtons();
            updateProState();
            refreshAll();
        } else {
            restoreRoundStep((RoundStep<RoundStereoInfo>) step);
            updateProState();
            return;
        }
        refreshMenuHasEdit();
    }

    @Override
    public void onUndo(EditStep undoEditStep, EditStep prevStepIfSameTypeAsUndoStep) {
        // 面板关闭时的面板状态还原
        if (!isShowing() && !(undoEditStep == null || undoEditStep.editType == getEditType())) {
            return;
        }
        if (isShowing()) {
            restoreStep(steps.prev());
            updateHistoryButtons();
            updateProState();
            refreshAll();
        } else {
            restoreImage((RoundStep<RoundStereoInfo>) undoEditStep,
                (RoundStep<RoundStereoInfo>) prevStepIfSameTypeAsUndoStep);
            updateProState();
            return;
        }
        refreshMenuHasEdit();
    }

    @Override
    public void onSave() {
        if (!isInited()) {
            return;
        }
        List<EditRound<RoundStereoInfo>> stereoRoundList = RoundPool.getInstance().getStereoRoundList();
        if (stereoRoundList.isEmpty()) {
            return;
        }
        EditAnalytics.stereoSave();
        List<RoundStereoInfo.PersonStereo> personStereos = new ArrayList<>();
        for (EditRound<RoundStereoInfo> round : stereoRoundList) {
            personStereos.addAll(round.editInfo.personInfos);
        }
        if (personStereos.isEmpty()) {
            return;
        }

        Set<String> usedNames = new ArraySet<>();
        boolean usedBrow = false;
        boolean usedNose = false;
        boolean usedLips = false;
        boolean usedForehead = false;
        boolean usedCheek = false;
        boolean usedJaw = false;
        boolean anyHasRecord = false;
        for (RoundStereoInfo.PersonStereo stereo : personStereos) {
            if (stereo.oneKeyIntensity > 0) {
                usedNames.add("auto");
            }
            if (stereo.browIntensity > 0) {
                usedNames.add("brow");
                usedBrow = true;
            }
            if (stereo.noseIntensity > 0) {
                usedNames.add("nose");
                usedNose = true;
            }
            if (stereo.mouthIntensity > 0) {
                usedNames.add("lips");
                usedLips = true;
            }
            if (stereo.foreheadIntensity > 0) {
                usedNames.add("forehead");
                usedForehead = true;
            }
            if (stereo.cheekIntensity > 0) {
                usedNames.add("cheek");
                usedCheek = true;
            }
            if (stereo.jawIntensity > 0) {
                usedNames.add("jaw");
                usedJaw = true;
            }
            anyHasRecord |= stereo.record != null;
        }

        if (usedBrow) {
            EditAnalytics.stereoBrowSave();
        } else if (usedNose) {
            EditAnalytics.stereoNoseSave();
        } else if (usedLips) {
            EditAnalytics.stereoLipsSave();
        } else if (usedForehead) {
            EditAnalytics.stereoForeheadSave();
        } else if (usedCheek) {
            EditAnalytics.stereoCheekSave();
        } else if (usedJaw) {
            EditAnalytics.stereoJawSave();
        }

        for (String name : usedNames) {
            EventReporter.report(name, "2.3.0");
        }
        // The save event and markFeatureUsed run only when at least one face has a positive value
        // in some field.
        if (usedNames.size() > 0) {
            EventReporter.report("savewith_touchup", "2.3.0");
            markFeatureUsed(14);
        }
        if (anyHasRecord) {
            EventReporter.report("touchup_myedit_apply_save", "3.5.0");
            if (fromRecordGuide) {
                EventReporter.report("touchup_myedit_guide_apply_save", "3.5.0");
            }
        }
    }

    @Override
    protected void onEditCancel() {
        steps.clear();
        updateProState();
    }

    /**
     * Drops the selected face's record link, and the list highlight, once any of its seven values
     * differs from the record.
     */
    private void clearRecordIfChanged() {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        if (stereo != null) {
            StereoEditRecord record = stereo.record;
            if (record != null && !isSameAsRecord(record, stereo)) {
                stereo.record = null;
                setSelectedRecord(null);
            }
        }
    }

    @Override
    protected void onRecordSaveTipShown() {
        EditStatus.setStereoShowedEditRecordSaveTip();
    }

    @Override
    protected boolean isRecordSaveTipShown() {
        return EditStatus.stereoShowedEditRecordSaveTip;
    }

    /**
     * Uses exact float equality, so 0.5 against 0.5000001 counts as different and the link is
     * dropped.
     */
    private boolean isSameAsRecord(StereoEditRecord record, RoundStereoInfo.PersonStereo stereo) {
        return stereo.browIntensity == record.browIntensity
            && stereo.cheekIntensity == record.cheekIntensity
            && stereo.foreheadIntensity == record.foreheadIntensity
            && stereo.jawIntensity == record.jawIntensity
            && stereo.mouthIntensity == record.mouthIntensity
            && stereo.noseIntensity == record.noseIntensity
            && stereo.oneKeyIntensity == record.oneKeyIntensity;
    }

    @Override
    protected void onEditDone() {
        steps.clear();
        updateProState();
        trackDoneEvents();
    }

    @Override
    protected boolean checkUseLastRecord() {
        if (EditStatus.stereoShowedUseLastRecord >= 2) {
            return false;
        }
        BeautyRecordStore.loadLastRecord(record -> {
            if (isReleased() || record == null) return;
            EditStatus.setStereoShowedUseLastRecord(EditStatus.stereoShowedUseLastRecord + 1);
            activity.runOnUiThread(() -> {
                showUseLastRecordTip(record);
            });
        });
        return true;
    }

    @Override
    protected void stopUseLastRecordTip() {
        EditStatus.setStereoShowedUseLastRecord(2);
    }

//============================================== 菜单切换 ========================================================================

    private void setMenuCanScroll(boolean canScroll) {
        SmoothLinearLayoutManager layoutManager = (SmoothLinearLayoutManager) menusRv.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setCanScroll(canScroll);
        }
    }

    @Override
    protected void clearSelectRect() {
        if (imageEditor != null) {
            imageEditor.getStereoFilter().selectRoundId(-1);
        }
    }

    @Override
    protected void onRecordsShow(boolean isStart) {
        adjustSb.setVisibility(isStart ? View.INVISIBLE : View.VISIBLE);
        if (isStart) {
            menuAdapter.setMenusEnabled(false);
            menusRv.scrollToPosition(0);
            setMenuCanScroll(false);
        } else {
            menuAdapter.setSelectedItem(selectedMenu);
            menuAdapter.setMenusEnabled(true);
            setMenuCanScroll(true);
        }
    }

    @Override
    protected void showRecordEntry() {
    }

    @Override
    protected List<StereoEditRecord> loadRecords() {
        return BeautyRecordStore.getRecords();
    }

    @Override
    protected void deleteRecord(StereoEditRecord record) {
        BeautyRecordStore.removeRecord(record);
    }

    @Override
    protected void onClearRecords() {
        BeautyRecordStore.clearRecords();
    }

    @Override
    protected int getRecordCount() {
        return BeautyRecordStore.getRecordCount();
    }

    @Override
    protected void showRecordGuide() {
        menusRv.scrollToPosition(0);
        menusRv.post(() -> {
            if (isReleased()) {
                return;
            }
            showGuideAt(menusRv.getChildAt(0));
        });
    }

    @Override
    protected boolean saveRecord() {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
        if (stereo == null) {
            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();
        String id = BeautyRecordStore.generateRecordId(String.valueOf(currentTimeMillis));
        String url = BeautyRecordStore.getCoverPath(id);
        StereoEditRecord record = new StereoEditRecord(id, currentTimeMillis);
        {
            record.oneKeyIntensity = stereo.oneKeyIntensity;
            record.browIntensity = stereo.browIntensity;
            record.cheekIntensity = stereo.cheekIntensity;
            record.foreheadIntensity = stereo.foreheadIntensity;
            record.jawIntensity = stereo.jawIntensity;
            record.mouthIntensity = stereo.mouthIntensity;
            record.noseIntensity = stereo.noseIntensity;
        }
        saveRecordCover(url);
        BeautyRecordStore.addRecord(record);
        EditStatus.setSavedStereoEditRecord();
        return true;
    }

    @Override
    protected void onRecordDeleted(StereoEditRecord record) {
        if (getRecordCount() == 0) {
            hideRecords();
        }
    }

    @Override
    protected void onLastRecordUsed(StereoEditRecord record) {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(true);
        if (stereo == null) return;
        // 选中第一个菜单
        menusRv.scrollToPosition(0);
        menuAdapter.callSelectPosition(0);
        // 未进行调节
        if (!stereo.isAdjusted()) {
            selectRecordAt(0);
        }
    }

    private void restoreImage(RoundStep<RoundStereoInfo> undoEditStep, RoundStep<RoundStereoInfo> prevStepIfSameTypeAsUndoStep) {
        if (prevStepIfSameTypeAsUndoStep != null && prevStepIfSameTypeAsUndoStep.roundImage != null) {
            RoundStep.RoundImage roundImage = prevStepIfSameTypeAsUndoStep.roundImage;
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.resetImage();
        }

        if (undoEditStep == null) {
            RoundPool.getInstance().clearStereoRound();
        } else {
            if (undoEditStep.round != null) {
                RoundPool.getInstance().deleteStereoRound(undoEditStep.round.id);
            }
        }
    }

    /**
     * The save button is enabled only when the selected face has an entry and isAdjusted;
     * recordSaveView can be null, and then nothing happens.
     */
    protected void updatePopularEnabled() {
        if (recordSaveView != null) {
            RoundStereoInfo.PersonStereo stereo = getPersonStereo(false);
            boolean enabled = stereo != null && stereo.isAdjusted();
            recordSaveView.setEnabled(enabled);
        }
    }

    @Override
    protected void onPanelClose() {
        super.onPanelClose();
        updateSelectRect();

        multiFaceIv.setSelected(false);
        multiFaceIv.setVisibility(View.INVISIBLE);
        imageEditor.getStereoFilter().reset();
    }

    @Override
    protected void onDetectFinished(boolean firstInit) {
        super.onDetectFinished(firstInit);
        setDetectFeature(FeatureType.STEREO);
        applyFaceRect(true);
    }

    @Override
    public boolean isUsedPro() {
        return hasProUsed;
    }

    @Override
    protected void onRecordSelected(StereoEditRecord record, boolean previewMode) {
        if (previewMode) {
            clearStereoEdit();
        } else {
            applyRecord(record);
        }
    }

    /**
     * Asks first only when the face has values set by hand, no record link, and values that differ
     * from this record; otherwise it applies at once. Applying writes the values, links the
     * record, refreshes the bar without animation and pushes one history step.
     */
    private void applyRecord(StereoEditRecord record) {
        RoundStereoInfo.PersonStereo stereo = getPersonStereo(true);
        if (stereo == null) {
            return;
        }
        Runnable apply = () -> {
            applyRecordValues(record);

            setSelectedRecord(record);

            updatePopularEnabled();
            updateProState();
            refreshAdjustBarAt(false);
            pushHistory();
        };
        // 使用收藏美型会覆盖自己调节的美型数据，先确认
        if (stereo.record == null && stereo.isAdjusted() && !isSameAsRecord(record, stereo)) {
            showOverrideDialog(result -> apply.run());
        } else {
            apply.run();
        }
    }
}
