/*
 * Lets the user apply one of four body-shape presets to one detected person, storing each person's
 * mode and intensity in rounds held by RoundPool. Choosing a menu or dragging the seek bar finds
 * or creates the PersonBodyInfo for EditStatus.selectedBody in the current round, writes it, and
 * asks the editor to render. Each change is snapshotted as a FuncStep on stepStack for undo and
 * redo inside the panel. Opening the panel runs body detection on the editor texture; one body
 * goes straight on, while several bodies first show a person picker. A floating entry button
 * starts auto mode, which holds back showPanelFor until finishAutoBody selects the first preset.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.onekey.OneKeyViewFactory;
import com.weltetec.xt.adapter.BaseMenuAdapter;
import com.weltetec.xt.adapter.ImageMenuAdapter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectCache;
import com.weltetec.xt.enums.PanelType;
import com.weltetec.xt.helper.PersonLocateHelper;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBeautyBodyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.image.editor.ColorPickTool;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.PersonSelectView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The person being edited is always EditStatus.selectedBody, a static field, so every lookup below
 * depends on it being set before the call.
 */
public class EditBeautyBodyPanel extends BaseEditPanel<RoundBeautyBodyInfo> {
    // UI.
    @BindView(R.id.rv_menu)
    SmartRecyclerView menusRv;
    /**
     * Progress divided by getMax becomes the intensity stored for the current mode; with a max of
     * 100, progress 60 stores 0.6.
     */
    @BindView(R.id.seek_bar)
    AdjustSeekBar bidirectionalSb;
    /**
     * Shown only when more than one body is detected; it is selected while the person picker is
     * open, and canSwipe refuses swipes in that state.
     */
    @BindView(R.id.iv_multi_body)
    ImageView multiBodyIv;
    // 一键美型入口.
    private ConstraintLayout entryLayout;
    private LinearLayout onekeyBgLayout;
    private TextView onekeyNameTv;
    private ImageView onekeyIconIv;
    private ImageView onekeyProIv;
    // data.
    private List<MenuBean> menuBeans;
    private ImageMenuAdapter menuAdapter;
    private MenuBean currentMenu;
    /**
     * True only when some pro menu is in use in any round and the user is not VIP; isProMode
     * returns it.
     */
    private boolean proEnabled;

    /**
     * Set by the entry button and cleared in onClose; while it is true and autoApplied is false,
     * showPanelFor does nothing.
     */
    private boolean autoMode;
    /**
     * finishAutoBody sets this before it schedules any work, so the repeated calls from
     * onPanelReady, onBodySelected and updateMultiBody apply the preset once.
     */
    private boolean autoApplied; // 一键美型是否已开始应用，点击入口时重置

    // 一键美型
    private Map<Integer, Boolean> autoEnterRecords = new HashMap<>(10);

    /**
     * The entry button is built here, so it exists before initPanel runs; initEntryButton returns
     * early if it has already been built.
     */
    public EditBeautyBodyPanel(ImageEditActivity activity) {
        super(activity, DetectCache.DetectType.BODY);
        initEntryButton();
    }

    /**
     * Order matters: currentMenu is set before findPersonInfo(true) creates the person entry (and
     * the round if needed), defaults are seeded before syncSeekBar reads them, and the step is
     * pushed after the defaults so an undo restores the state before this menu was picked.
     * reportAutoBodyUse reads currentMenu.innerName, so it must come after the assignment.
     */
    private final BaseMenuAdapter.MenuSelectListener<MenuBean> menuSelectListener = (position, menu, fromUser) -> {
        menusRv.smartShow(position);
        showSelectTip();
        currentMenu = menu;
        findPersonInfo(true);
        applyMenuDefaults();
        syncSeekBar();
        refreshPanel();
        pushBodyStep();
        updateRender();
        reportAutoBodyUse();
        return true;
    };

    /**
     * onProgressChanged writes and renders on every move, but only onStopTrackingTouch pushes a
     * step, so one drag makes one undo entry.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            applyIntensity(seekBar.getProgress() * 1f / seekBar.getMax());
            pushBodyStep();
            refreshPanel();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            applyIntensity(progress * 1f / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }
    };

    /**
     * Recomputes usedPro on every menu from all rounds, then forwards the result under the same
     * code 42 used by the entry button. The adapter is redrawn only while editing, so the pro
     * badges reflect the new flags.
     */
    private void refreshProState(boolean force) {
        proEnabled = updateProMenus()
                && !VipManager.getInstance().isVip();
        activity.updatePanelPro(42, proEnabled);
        updateOnekeyProIcon();
        if (menuAdapter != null && isEditing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void updateOnekeyProIcon() {
        if (onekeyProIv != null) {
            onekeyProIv.setVisibility(VipManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * With no person entry the bar is reset to relative 0; otherwise progress is intensity times
     * max, so 0.75 with a max of 100 gives 75.
     */
    private void syncSeekBar() {
        if (currentMenu != null) {
            bidirectionalSb.setVisibility(View.VISIBLE);
            RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = findPersonInfo(false);
            if (personBodyInfo == null) {
                bidirectionalSb.setRelativeProgress(0, false);
            } else {
                float intensity = getPersonIntensity(personBodyInfo);
                int progress = (int) (intensity * bidirectionalSb.getMax());
                bidirectionalSb.setProgress(progress);
            }
        } else {
            bidirectionalSb.setVisibility(View.INVISIBLE);
        }
    }

    private void updateUndoRedoState() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Uses findPersonInfo(true), so dragging on a person with no entry creates one, and a round
     * too if none exists yet.
     */
    private void applyIntensity(float intensity) {
        if (currentMenu == null) {
            return;
        }

        RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = findPersonInfo(true);
        if (personBodyInfo != null) {
            setPersonIntensity(personBodyInfo, intensity);
            imageEditor.requestRender();
        }
    }

    /**
     * clickMenu acts like a user click on 3400, so menuSelectListener runs its full path with the
     * nature preset.
     */
    private void selectBodyMenu() {
        if (menuAdapter != null) {
            menuAdapter.clickMenu(3400);
        }
    }

    private void clearBodyMenu() {
        if (menuAdapter != null) {
            menuAdapter.clearSelected();
        }
    }

    /**
     * Touches are blocked, then work hops to the GL thread and back to the UI thread, so the menu
     * is picked only after GL work already queued. Each hop checks isReleased because the panel
     * can be released in between.
     */
    private void finishAutoBody() {
        if (autoMode && !autoApplied) {
            autoApplied = true;
            activity.rootView.setIntercept(true);
            imageEditor.runOnGLThread(() -> {
                if (isReleased()) {
                    return;
                }
                ThreadUtils.runOnUiThread(() -> {
                    if (isReleased()) {
                        return;
                    }
                    activity.rootView.setIntercept(false);
                    selectBodyMenu();
                });
            });
        }
    }

    private void showBodiesPanel() {
        showPanelFor(PanelType.BODIES);
    }

    /**
     * selectedBody is zero-based, while the tip shows it one-based: index 2 is shown as 3.
     */
    private void showSwitchBodyTip() {
        String tip = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTip(true, tip);
    }

    /**
     * Shown at most once, since the flag is kept in EditStatus once set.
     */
    private void showSelectTip() {
        if (!EditStatus.showedBeautyBodySelectTip) {
            if (currentMenu != null) {
                EditStatus.setShowedBeautyBodySelectTip();
                activity.showTip(true, getString(R.string.face_shape_select_tip));
            }
        }
    }

    /**
     * The event name is built from the menu's inner name, for example "autobody_pear".
     */
    private void reportAutoBodyUse() {
        EventReporter.report("autobody_" + currentMenu.innerName, "4.0.0");
        findPersonInfo(false);
    }

    /**
     * The entry button is 175 by 63 dp with a 10 dp bottom margin. Inserting it at the bottom
     * bar's index places it before the bar among the root view's children, so the bar is drawn
     * above it. The pro badge is hidden for VIP users, and the button starts GONE until a tab or
     * panel callback shows it.
     */
    private void initEntryButton() {
        if (entryLayout != null) {
            return;
        }

        entryLayout = (ConstraintLayout) new OneKeyViewFactory().create(activity);

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(175f), ScreenUtils.dpToPx(63f));
        lp.k = activity.bottomBar.getId();
        lp.t = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.v = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomMargin = ScreenUtils.dpToPx(10f);
        activity.rootView.addView(entryLayout, activity.rootView.indexOfChild(activity.bottomBar), lp);
        entryLayout.setOnClickListener(entryClickListener);

        onekeyBgLayout = entryLayout.findViewById(R.id.ll_beauty_onkey_bg);
        onekeyNameTv = entryLayout.findViewById(R.id.tv_beauty_onekey_name);
        onekeyIconIv = entryLayout.findViewById(R.id.iv_beauty_onekey_icon);
        onekeyProIv = entryLayout.findViewById(R.id.iv_beauty_onekey_pro);

        onekeyBgLayout.setBackground(AppCompatResources.getDrawable(App.appContext, R.drawable.icon_magic_body_bg));
        onekeyNameTv.setText(R.string.menu_beauty_body_auto_open);
        onekeyIconIv.setImageResource(R.drawable.selector_magic_body_icon);
        onekeyProIv.setVisibility(VipManager.getInstance().isVip() ? View.GONE : View.VISIBLE);

        entryLayout.setVisibility(View.GONE);
    }

    /**
     * The done list acts as a set of keys already reported: -1 for auto entry and the menu ids for
     * presets. Each event therefore fires at most once per call, however many rounds or persons
     * match; two rounds both in pear mode with nonzero intensity send one "autobody_pear_done".
     * The final event fires when any key was added, including -1 alone.
     */
    private void reportAutoBodyDone() {
        EventReporter.report("autobody_done", "4.0.0");
        List<EditRound<RoundBeautyBodyInfo>> beautyBodyRoundList = RoundPool.getInstance().getBeautyBodyRoundList();
        List<Integer> done = new ArrayList<>();
        for (EditRound<RoundBeautyBodyInfo> round : beautyBodyRoundList) {
            if (!done.contains(-1)) {
                Boolean autoEnter = autoEnterRecords.get(round.id);
                if (autoEnter != null && autoEnter) {
                    done.add(-1);
                    EventReporter.report("autobody_auto_enter_done", "4.0.0");
                }
            }
            for (RoundBeautyBodyInfo.PersonBodyInfo bodyInfo : round.editInfo.personInfos) {
                if (!done.contains(3400)
                        && bodyInfo.getBeautyBodyMode() == 1
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3400);
                    EventReporter.report(String.format("autobody_%s_done", "nature"), "4.0.0");
                }
                if (!done.contains(3401)
                        && bodyInfo.getBeautyBodyMode() == 2
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3401);
                    EventReporter.report(String.format("autobody_%s_done", "pear"), "4.0.0");
                }
                if (!done.contains(3402)
                        && bodyInfo.getBeautyBodyMode() == 3
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3402);
                    EventReporter.report(String.format("autobody_%s_done", "banana"), "4.0.0");
                }
                if (!done.contains(3403)
                        && bodyInfo.getBeautyBodyMode() == 4
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3403);
                    EventReporter.report(String.format("autobody_%s_done", "top"), "4.0.0");
                }
            }
        }

        if (!done.isEmpty()) {
            EventReporter.report("autobody_donewithedit", "4.0.0");
        }
    }

    /**
     * Returns null when there is no round and create is false. With create true, getCurrentRound
     * may also make the round, and a new entry is tagged with the selected body index.
     */
    private RoundBeautyBodyInfo.PersonBodyInfo findPersonInfo(boolean create) {
        EditRound<RoundBeautyBodyInfo> currentRound = getCurrentRound(create);
        if (currentRound == null) {
            return null;
        }
        RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = currentRound.editInfo.findPersonInfos(EditStatus.selectedBody);
        if (personBodyInfo == null && create) {
            personBodyInfo = new RoundBeautyBodyInfo.PersonBodyInfo();
            personBodyInfo.targetIndex = EditStatus.selectedBody;
            currentRound.editInfo.addPersonInfo(personBodyInfo);
        }
        return personBodyInfo;
    }

    /**
     * A null entry counts as intensity 0.
     */
    private float getPersonIntensity(RoundBeautyBodyInfo.PersonBodyInfo infoLocal) {
        if (infoLocal == null) {
            return 0f;
        }
        return infoLocal.getIntensity();
    }

    /**
     * Each item is a quarter of the screen width, so the four presets fill one row. Orientation 0
     * is horizontal. Turning off change animations stops items cross-fading when refreshProState
     * calls notifyDataSetChanged.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(4);
        menuBeans.add(new MenuBean(3400, activity.getString(R.string.menu_beauty_body_nature), R.drawable.selector_menu_beauty_body_nature, true, "nature"));
        menuBeans.add(new MenuBean(3401, activity.getString(R.string.menu_beauty_body_pear), R.drawable.selector_menu_beauty_body_pear, true, "pear"));
        menuBeans.add(new MenuBean(3402, activity.getString(R.string.menu_beauty_body_banana), R.drawable.selector_menu_beauty_body_banana, true, "banana"));
        menuBeans.add(new MenuBean(3403, activity.getString(R.string.menu_beauty_body_top), R.drawable.selector_menu_beauty_body_top, true, "top"));

        menuAdapter = new ImageMenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.0f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowPro(true);
        menuAdapter.setMenuSelectListener(menuSelectListener);
        menuAdapter.setShowText(true);

        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        menusRv.setHasFixedSize(true);
        menusRv.setSpeed(0.5f);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menusRv.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        menusRv.setAdapter(menuAdapter);
    }

    /**
     * Called on every onOpen and replaces the earlier listener. The first click selects the button
     * and opens the bodies panel; a click while selected only deselects it.
     */
    private void initMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            multiBodyClickCount++;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.hideTip();
                updateMultiBody(true);
                showBodiesPanel();
            } else {
                multiBodyIv.setSelected(false);
            }
        });
    }

    /**
     * The round is copied, so later edits to the live round do not change the step. When no round
     * exists the step carries null, which applyFuncStep treats as delete the round. The step also
     * records selectedBody, so undo and redo can switch back to that person.
     */
    private void pushBodyStep() {
        EditRound<RoundBeautyBodyInfo> currentRound = RoundPool.getInstance().findBeautyBodyRound(getCurrentRoundId());
        EditRound round = currentRound != null ? currentRound.instanceCopy() : null;

        FuncStep<RoundBeautyBodyInfo> faceShapeFuncStep = new FuncStep<>(40, round, EditStatus.selectedBody);
        stepStack.push(faceShapeFuncStep);

        updateUndoRedoState();
    }

    /**
     * Clicks within 200 ms are dropped, and so are clicks while already in auto mode or editing.
     * It then requests panel code 42, the same code this panel passes to updatePanelPro and
     * markSaveUsed.
     */
    private final View.OnClickListener entryClickListener = v -> {
        if (ClickThrottle.allowClick(200L) && !autoMode && !isEditing()) {
            autoMode = true;
            autoApplied = false;
            // 启动自动模式
            activity.rootView.resetTouch();
            activity.showPanel(42);
        }
    };

    /**
     * The pool gets a copy, not the step's own round, so editing it leaves the step unchanged;
     * while editing, editRound is pointed at that copy.
     */
    private void addRoundCopy(EditRound<RoundBeautyBodyInfo> round) {
        EditRound<RoundBeautyBodyInfo> addRound = round.instanceCopy();
        RoundPool.getInstance().addBeautyBodyRound(addRound);
        if (isEditing()) {
            editRound = addRound;
        }
    }

    /**
     * The body is switched first so the lookups below use the step's person. A null step or round
     * removes the current round. With no current round a copy is added; with one whose id matches,
     * its info is merged in; a round with a different id is left alone.
     */
    private void applyFuncStep(FuncStep<RoundBeautyBodyInfo> step) {
        switchBodyFromStep(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteBeautyBodyRound(getCurrentRoundId());
            clearCurrentRound();
        } else {
            EditRound<RoundBeautyBodyInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                addRoundCopy(step.round);
            } else {
                if (currentRound.id == step.round.id) {
                    updateRoundInfo(step.round);
                }
            }
        }
        updateRender();
    }

    /**
     * Used outside editing: it re-adds a copy of the step's round and restores the image saved
     * with the step.
     */
    private void applyRoundStep(RoundStep<RoundBeautyBodyInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addBeautyBodyRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            restoreImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    // 标记各付费菜单是否被使用，返回是否有任一付费菜单被使用
    private boolean updateProMenus() {
        // Persons from every round are pooled. Each menu's usedPro is rewritten per person, so the
        // break at the first match keeps it true; without it a later person could reset it to
        // false. A person in mode 2 with pear intensity 0.5 marks 3401 and makes the result true.
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundBeautyBodyInfo>> beautyBodyRoundList = RoundPool.getInstance().getBeautyBodyRoundList();
        List<RoundBeautyBodyInfo.PersonBodyInfo> personInfos = new ArrayList<>();
        for (EditRound<RoundBeautyBodyInfo> round : beautyBodyRoundList) {
            personInfos.addAll(round.editInfo.personInfos);
        }
        boolean hadPro = false;
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (RoundBeautyBodyInfo.PersonBodyInfo personInfo : personInfos) {
                if (menuBean.id == 3400) {
                    menuBean.usedPro = personInfo.getBeautyBodyMode() == 1
                            && GeometryUtil.isNotEqual(personInfo.getNatureIntensity(), 0f);
                } else if (menuBean.id == 3401) {
                    menuBean.usedPro = personInfo.getBeautyBodyMode() == 2
                            && GeometryUtil.isNotEqual(personInfo.getPearIntensity(), 0f);
                } else if (menuBean.id == 3402) {
                    menuBean.usedPro = personInfo.getBeautyBodyMode() == 3
                            && GeometryUtil.isNotEqual(personInfo.getBananaIntensity(), 0f);
                } else if (menuBean.id == 3403) {
                    menuBean.usedPro = personInfo.getBeautyBodyMode() == 4
                            && GeometryUtil.isNotEqual(personInfo.getTopIntensity(), 0f);
                }
                if (menuBean.usedPro) {
                    break;
                }
            }
            if (hadPro || menuBean.usedPro) {
                hadPro = true;
            }
        }
        return hadPro;
    }

    // 菜单 id 3400-3403 依次对应美型模式 1-4
    private void setPersonIntensity(RoundBeautyBodyInfo.PersonBodyInfo infoLocal, float intensity) {
        // Only the field for the chosen mode is written, so the other modes' stored intensities
        // stay as they were; an id outside 3400 to 3403 changes nothing.
        switch (currentMenu.id) {
            case 3400:
                infoLocal.setBeautyBodyMode(1);
                infoLocal.setNatureIntensity(intensity);
                break;
            case 3401:
                infoLocal.setBeautyBodyMode(2);
                infoLocal.setPearIntensity(intensity);
                break;
            case 3402:
                infoLocal.setBeautyBodyMode(3);
                infoLocal.setBananaIntensity(intensity);
                break;
            case 3403:
                infoLocal.setBeautyBodyMode(4);
                infoLocal.setTopIntensity(intensity);
                break;
        }
    }

    /**
     * A null step means person 0. Outside editing only the static index changes; while editing,
     * the selection rect, the body filter and the tip are updated too.
     */
    private void switchBodyFromStep(FuncStep<RoundBeautyBodyInfo> step) {
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }
        if (!isEditing()) {
            EditStatus.selectedBody = person;
            return;
        }
        EditStatus.selectedBody = person;
        activity.getFaceSelectView().setSelectRect(EditStatus.selectedBody);
        imageEditor.getBodyFilter().setSelectedBody(EditStatus.selectedBody);
        activity.hideTip();
        showSwitchBodyTip();
    }

    /**
     * 撤销时从步骤中恢复图片，这里也有可能是还原到初始状态
     */
    private void undoRoundStep(RoundStep<RoundBeautyBodyInfo> step, RoundStep lastStep) {
        // The image comes back from the earlier step, or is reset to the original when there is
        // none. The undone step's round is then deleted; a null step clears every body round.
        if (lastStep != null && lastStep.roundImage != null) {
            RoundStep.RoundImage roundImage = lastStep.roundImage;
            restoreImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.resetImage();
        }
        if (step == null) {
            // 不存在需要删除的 step，说明撤销至初始状态无图片了
            RoundPool.getInstance().clearBeautyBodyRound();
        } else {
            if (step.round != null) {
                RoundPool.getInstance().deleteBeautyBodyRound(step.round.id);
            }
        }
    }

    /**
     * The menu is synced first, so syncSeekBar reads the currentMenu derived from the body's mode.
     */
    private void refreshBodyState() {
        syncMenuWithBody();
        syncSeekBar();
    }

    /**
     * With zero bodies or no detection data a tip is shown. With one body the button is hidden and
     * auto mode finishes at once; with several, the picker is built and auto mode waits for
     * onBodySelected.
     */
    private void updateMultiBody(boolean animate) {
        float[] detectedPoints = DetectCache.bodyInfoMap.get(getDetectKey());
        // 第一个元素为检测到的人体数量
        boolean hasMultiBody = detectedPoints != null && detectedPoints[0] > 1;
        if (detectedPoints == null || detectedPoints[0] == 0) {
            showNoBodyTip();
        } else {
            if (!hasMultiBody) {
                multiBodyIv.setVisibility(View.GONE);
                finishAutoBody();
            } else {
                multiBodyIv.setVisibility(View.VISIBLE);
                createPersonSelectView(detectedPoints, animate);
            }
        }
    }

    /**
     * Points the body filter at this panel's current round.
     */
    private void syncSelectedRound() {
        imageEditor.getBodyFilter().setRoundId(getCurrentRoundId());
    }

    /**
     * The mode is always set, but a default intensity is seeded only while the entry is not
     * adjusted: nature 0.6, pear 0.5, banana 0.6, top 0.75. Picking top first time gives 0.75, so
     * the bar shows 75 with a max of 100.
     */
    private void applyMenuDefaults() {
        if (currentMenu != null) {
            RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = findPersonInfo(false);
            if (personBodyInfo == null) {
                return;
            }
            switch (currentMenu.id) {
                case 3400:
                    personBodyInfo.setBeautyBodyMode(1);
                    if (!personBodyInfo.isAdjusted()) {
                        personBodyInfo.setNatureIntensity(0.6f);
                    }
                    break;

                case 3401:
                    personBodyInfo.setBeautyBodyMode(2);
                    if (!personBodyInfo.isAdjusted()) {
                        personBodyInfo.setPearIntensity(0.5f);
                    }
                    break;

                case 3402:
                    personBodyInfo.setBeautyBodyMode(3);
                    if (!personBodyInfo.isAdjusted()) {
                        personBodyInfo.setBananaIntensity(0.6f);
                    }
                    break;

                case 3403:
                    personBodyInfo.setBeautyBodyMode(4);
                    if (!personBodyInfo.isAdjusted()) {
                        personBodyInfo.setTopIntensity(0.75f);
                    }
                    break;
            }
        }
    }

    /**
     * Needs a round with this id in the pool; applyFuncStep calls it only after matching the
     * current round's id.
     */
    private void updateRoundInfo(EditRound<RoundBeautyBodyInfo> round) {
        RoundBeautyBodyInfo localRoundInfo = RoundPool.getInstance().findBeautyBodyRound(round.id).editInfo;
        RoundBeautyBodyInfo targetRoundInfo = round.editInfo;
        localRoundInfo.updateBodyInfo(targetRoundInfo);
    }

    /**
     * Maps body mode 1 to 4 onto menuBeans index 0 to 3 and selects the matching id; any other
     * mode, or no entry, clears the menu and currentMenu.
     */
    private void syncMenuWithBody() {
        if (menuAdapter == null || menuBeans == null || menuBeans.size() < 4) {
            clearBodyMenu();
            return;
        }
        RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = findPersonInfo(false);
        if (personBodyInfo == null) {
            currentMenu = null;
            clearBodyMenu();
            return;
        }
        int beautyBodyMode = personBodyInfo.getBeautyBodyMode();
        if (beautyBodyMode == 1) {
            currentMenu = menuBeans.get(0);
            menuAdapter.setSelectedMenu(3400);
        } else if (beautyBodyMode == 2) {
            currentMenu = menuBeans.get(1);
            menuAdapter.setSelectedMenu(3401);
        } else if (beautyBodyMode == 3) {
            currentMenu = menuBeans.get(2);
            menuAdapter.setSelectedMenu(3402);
        } else if (beautyBodyMode == 4) {
            currentMenu = menuBeans.get(3);
            menuAdapter.setSelectedMenu(3403);
        } else {
            currentMenu = null;
            clearBodyMenu();
        }
    }

    private void refreshPanel() {
        refreshProState(false);
    }

    @Override
    protected void initPanel() {
        // The listener and menus are set up here, after the views have been bound.
        bidirectionalSb.setSeekBarListener(seekBarListener);
        initMenus();
    }

    @Override
    protected PersonSelectView createPersonSelectView(float[] detectedPoints, boolean animate) {
        // Returns null without building a view when the persons cannot be located from the body
        // rects and points. The tip asks the user to choose a body unless a menu is current and
        // the selected person's entry is already adjusted.
        if (PersonLocateHelper.locatePersons(DetectCache.bodyRectMap.get(getDetectKey()), detectedPoints,
                imageEditor.getImageWidth(), imageEditor.getImageHeight()) == null) {
            return null;
        }
        PersonSelectView personSelectView = super.createPersonSelectView(detectedPoints, animate);
        if (personSelectView == null) {
            return null;
        }
        TextView tipTv = personSelectView.findViewWithTag("tip");
        if (tipTv != null) {
            RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = findPersonInfo(false);
            boolean selected = currentMenu == null || personBodyInfo == null || !personBodyInfo.isAdjusted();
            tipTv.setText(getString(selected ? R.string.choose_body_tip : R.string.longer_legs_multi_tip));
        }
        return personSelectView;
    }

    @Override
    public void onTabChanged(int type) {
        // The entry button is shown only on tab type 1.
        super.onTabChanged(type);
        if (entryLayout != null) {
            entryLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void showPanelFor(PanelType panelType) {
        // During a pending auto run every panel switch, such as showBodiesPanel from the
        // multi-body button, is ignored until finishAutoBody runs.
        if (autoMode && !autoApplied) {
            return;
        }
        super.showPanelFor(panelType);
    }

    @Override
    public void onPanelShown(BasePanel panel) {
        // The entry button's visibility follows whether panel code 42 is enabled.
        super.onPanelShown(panel);
        if (entryLayout != null) {
            entryLayout.setVisibility(activity.isPanelEnabled(42) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPanelReady() {
        // In auto mode this is one trigger for applying the preset; autoApplied keeps it to one
        // run.
        super.onPanelReady();
        finishAutoBody();
    }

    @Override
    public void onPanelHidden(BasePanel panel) {
        // The entry button is hidden whenever a panel is hidden.
        super.onPanelHidden(panel);
        if (entryLayout != null) {
            entryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUndoStateChanged() {
        // When inactive only the entry button's pro badge needs updating.
        if (isActive()) {
            refreshPanel();
        } else {
            updateOnekeyProIcon();
        }
    }

    // redo & undo.
    @Override
    public void onRedo(EditStep step) {
        // While editing, the panel's own stack is replayed. Otherwise only null steps or steps of
        // this panel's type are handled, and those are cast to RoundStep.
        if (isEditing()) {
            FuncStep<RoundBeautyBodyInfo> nextFuncStep = stepStack.next();
            applyFuncStep(nextFuncStep);
            updateUndoRedoState();
            refreshPanel();
            refreshBodyState();
        } else {
            boolean curPanel = step == null || step.editType == getStepType();
            if (curPanel) {
                RoundStep<RoundBeautyBodyInfo> roundStep = (RoundStep<RoundBeautyBodyInfo>) step;
                applyRoundStep(roundStep);
                refreshPanel();
            }
        }
    }

    @Override
    public void onRoundAdded(RoundStep step) {
        // The pool gets a copy of the step's round.
        if (step != null) {
            RoundPool.getInstance().addBeautyBodyRound(step.round.instanceCopy());
        }
        refreshPanel();
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
    }

    @Override
    public void saveAutoBodyStats() {
        // Uses the same once-per-key rule as reportAutoBodyDone but sends save-time event names.
        // When any key was added, save use is marked under code 42.
        List<EditRound<RoundBeautyBodyInfo>> beautyBodyRoundList = RoundPool.getInstance().getBeautyBodyRoundList();
        List<Integer> done = new ArrayList<>();
        for (EditRound<RoundBeautyBodyInfo> round : beautyBodyRoundList) {
            if (!done.contains(-1)) {
                Boolean autoEnter = autoEnterRecords.get(round.id);
                if (autoEnter != null && autoEnter) {
                    done.add(-1);
                    EventReporter.report("savewith_autobody_auto_enter", "3.6.0");
                }
            }
            for (RoundBeautyBodyInfo.PersonBodyInfo bodyInfo : round.editInfo.personInfos) {
                if (!done.contains(3400)
                        && bodyInfo.getBeautyBodyMode() == 1
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3400);
                    EventReporter.report(String.format("savewith_autobody_%s", "nature"), "4.0.0");
                }
                if (!done.contains(3401)
                        && bodyInfo.getBeautyBodyMode() == 2
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3401);
                    EventReporter.report(String.format("savewith_autobody_%s", "pear"), "4.0.0");
                }
                if (!done.contains(3402)
                        && bodyInfo.getBeautyBodyMode() == 3
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3402);
                    EventReporter.report(String.format("savewith_autobody_%s", "banana"), "4.0.0");
                }
                if (!done.contains(3403)
                        && bodyInfo.getBeautyBodyMode() == 4
                        && GeometryUtil.isNotEqual(bodyInfo.getIntensity(), 0f)) {
                    done.add(3403);
                    EventReporter.report(String.format("savewith_autobody_%s", "top"), "4.0.0");
                }
            }
        }

        if (!done.isEmpty()) {
            markSaveUsed(42);
            EventReporter.report("savewith_autobody", "4.0.0");
        }
    }

    @Override
    protected void onOpen() {
        // The filter is pointed at the current round before anything renders. The first pushed
        // step is the baseline an undo inside the panel returns to. Detection then starts, and the
        // round id is recorded for later reports when entered through auto mode.
        super.onOpen();
        syncSelectedRound();
        pushBodyStep();
        detectBodies(null);
        initMultiBodyClick();
        updateUndoRedoState();
        refreshPanel();
        refreshBodyState();
        EventReporter.report("autobody_enter", "4.0.0");

        if (autoMode) {
            autoEnterRecords.put(getCurrentRoundId(), true);
            EventReporter.report("autobody_auto_enter", "4.0.0");
        }
    }

    @Override
    public void onDismissPanel() {
        // Clicking a selected button runs the listener's deselect branch.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    protected void detectBodies(final Rect faceRect) {
        // Does nothing if the editor is not ready. Body detection runs on the texture callback; an
        // id of -1 means failure, so the loading view is hidden and face detection is skipped.
        // Otherwise face detection runs on the same texture, then onDetectDone runs on the UI
        // thread. faceRect is null for the whole image, or the rect drawn in the identify view.
        if (imageEditor != null && imageEditor.isReady()) {
            Pair<String, String> portraitPair = getDetectTips(detectType);
            showDetectLoading(portraitPair.first, portraitPair.second);
            imageEditor.getColorPickTool().requestTexture(new ColorPickTool.BitmapCallback() {
                @Override
                protected void onTextureReady(int textureId, int layerW, int layerH) {
                    int id = activity.getDetectManager().detect(getDetectKey(), textureId, DetectCache.DetectType.BODY, faceRect);
                    if (id == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + id);
                        ThreadUtils.runOnUiThread(() -> {
                            if (!isReleased()) {
                                hideLoading();
                            }
                        });
                        return;
                    }
                    activity.getDetectManager().detect(getDetectKey(), textureId, DetectCache.DetectType.FACE, faceRect);
                    if (isReleased()) {
                        return;
                    }
                    ThreadUtils.runOnUiThread(() -> {
                        if (isReleased()) {
                            return;
                        }
                        hideLoading();
                        onDetectDone(false);
                    });
                }
            });
        }
    }

    @Override
    public boolean canSwipe() {
        // While active, swipes are refused only when the multi-body button is both shown and
        // selected.
        if (!isActive()) {
            return super.canSwipe();
        }
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    protected void onDetectCancel() {
        // Sets the body filter's detect round id to -1.
        if (imageEditor != null) {
            imageEditor.getBodyFilter().setDetectRoundId(-1);
        }
    }

    @Override
    protected void onDetectDone(boolean auto) {
        // Multi-body handling runs after the edit type is updated, without animation.
        super.onDetectDone(auto);
        updateEditType(getPanelType());
        updateMultiBody(false);
    }

    @Override
    public void onUndo(EditStep step, EditStep lastStep) {
        // Mirrors onRedo: stepStack.prev is applied while editing; otherwise the round step is
        // undone against the step before it.
        if (isEditing()) {
            FuncStep<RoundBeautyBodyInfo> lastFuncStep = stepStack.prev();
            applyFuncStep(lastFuncStep);
            updateUndoRedoState();
            refreshPanel();
            refreshBodyState();
        } else {
            boolean curPanel = step == null || step.editType == getStepType();
            if (curPanel) {
                undoRoundStep((RoundStep<RoundBeautyBodyInfo>) step, (RoundStep<RoundBeautyBodyInfo>) lastStep);
                refreshPanel();
            }
        }
    }

    @Override
    public int getStepType() {
        // Matches the type given to every FuncStep in pushBodyStep and the checks in onUndo and
        // onRedo.
        return 40;
    }

    @Override
    protected void onBack() {
        // The panel's own undo history is dropped.
        stepStack.clear();
        refreshPanel();
        EventReporter.report("autobody_back", "4.0.0");

    }

    @Override
    protected void onApply() {
        // The done events are reported after the pro state is refreshed.
        stepStack.clear();
        refreshPanel();
        reportAutoBodyDone();
    }

    @Override
    public PanelType getPanelType() {
        // multiPerson picks between the bodies panel type and the auto body type.
        return multiPerson ? PanelType.BODIES : PanelType.AUTO_BODY;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_beauty_body_panel;
    }

    @Override
    protected void onBodySelected(int index) {
        // The picker is hidden first. A new, non-negative index updates the filter and the menu
        // and bar, and pushes a step so undo goes back to the previous person. Either way auto
        // mode then finishes.
        hidePersonSelect();
        if (index >= 0 && EditStatus.selectedBody != index) {
            EditStatus.selectedBody = index;
            imageEditor.getBodyFilter().setSelectedBody(EditStatus.selectedBody);
            refreshBodyState();
            pushBodyStep();
            finishAutoBody();
        } else {
            finishAutoBody();
        }
    }

    @Override
    public boolean isModeActive() {
        return super.isModeActive();
    }

    @Override
    protected EditRound<RoundBeautyBodyInfo> createRound(int textureId) {
        // The round goes into the pool at once, with info tagged with the round's id.
        EditRound<RoundBeautyBodyInfo> round = new EditRound<>(textureId);
        round.editInfo = new RoundBeautyBodyInfo(round.id);
        RoundPool.getInstance().addBeautyBodyRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int textureId) {
        RoundPool.getInstance().deleteBeautyBodyRound(textureId);
    }

    @Override
    public boolean isProMode() {
        return proEnabled;
    }

    @Override
    public void onTouchCompare(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }

        // Setting round id -1 while the finger is down and restoring it on up lets the user
        // compare against the image without these edits; other actions change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getBodyFilter().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getBodyFilter().setRoundId(getCurrentRoundId());
        }
    }

    @Override
    protected void onIdentifyView(DetectCache.DetectType detectType, IdentifyControlView identifyView) {
        // Detection reruns limited to the rect the user drew.
        Rect identifyRect = identifyView.getIdentifyRect();
        detectBodies(identifyRect);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onClose() {
        // The filter is reset, the multi-body button hidden and deselected, and auto mode cleared;
        // the pro flag is recomputed from the rounds left after closing.
        super.onClose();
        syncSelectedRound();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        refreshProState(true);
        imageEditor.getBodyFilter().reset();
        autoMode = false;
    }
}
