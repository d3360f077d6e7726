package app.image.edit.panel;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

import java.util.ArrayList;
import java.util.List;

import app.billing.VipManager;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.MenuAdapter3;
import app.view.BubbleTextFormatter;

/**
 * The face beauty tool (menu 7 "Beauty"; the older version is image/panel/face/EditBeautyPanel).
 * The auto tab sets one intensity per beauty effect for the selected face (smooth skin, teeth,
 * eye bags, folds, acne, texture, matte, highlight, even tone, lips, blur, tuning, skin, moles,
 * reflector, conceal, anti-red, brighten, eyes); the manual tab sets the strength of the
 * whole-image effects of the round (smooth, highlight, matte, wrinkles, even, eyes, teeth,
 * texture). Every finished slider move is one undo step inside the panel; confirming keeps the
 * round, cancelling drops it.
 */
public class FaceBeautyPanel extends RoundEditBase<RoundBeautyInfo> {

    /** The step type of this tool's rounds. */
    public static final int FUNC_TYPE = FuncType.BEAUTY;
    /** The editor menu that opens the tool (its pro state is reported under it). */
    public static final int MENU_ID = 7;

    public SmartRecyclerView menuList;
    public AdjustBubbleSeekBar seekBar;
    public MenuAdapter3 menuAdapter;
    public final List<MenuBean> autoMenus = new ArrayList<>();
    public final List<MenuBean> manualMenus = new ArrayList<>();
    public MenuBean selectedMenu;
    public boolean autoMode = true;
    public int autoSelectedIndex;
    public int manualSelectedIndex;

    public final FaceMenuSelectListener menuListener = new FaceMenuSelectListener(this);

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                applyIntensity(progress / (float) bar.getMax());
            }
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar bar, float progress) {
            return BubbleTextFormatter.formatProgress(this, bar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setAdjusting(false);
            applyIntensity(bar.getProgress() / (float) bar.getMax());
            pushBeautyStep();
            refreshMenuState();
        }
    };

    public FaceBeautyPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FUNC_TYPE;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_beauty_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        menuList = contentView.findViewById(R.id.rv_beauty_menus);
        seekBar = contentView.findViewById(R.id.sb_beauty_intensity);
        seekBar.setSeekBarListener(seekBarListener);
        initMenus();
    }

    public final void initMenus() {
        autoMenus.clear();
        autoMenus.add(menu(400, R.string.menu_beauty_smooth, false, "smooth"));
        autoMenus.add(menu(401, R.string.menu_beauty_teeth, false, "teeth"));
        autoMenus.add(menu(402, R.string.menu_beauty_eyebag, false, "eyebag"));
        autoMenus.add(menu(403, R.string.menu_beauty_nasolabial, false, "nasolabial"));
        autoMenus.add(menu(405, R.string.menu_beauty_acne, false, "acne"));
        autoMenus.add(menu(406, R.string.menu_beauty_texture, true, "texture"));
        autoMenus.add(menu(407, R.string.menu_beauty_matte, false, "matte"));
        autoMenus.add(menu(409, R.string.photo_beauty_highlight, false, "highlight"));
        autoMenus.add(menu(410, R.string.menu_beauty_even, false, "even"));
        autoMenus.add(menu(411, R.string.menu_beauty_lips_brighten, false, "lips"));
        autoMenus.add(menu(412, R.string.menu_beauty_blur, true, "blur"));
        autoMenus.add(menu(413, R.string.menu_beauty_tuning, true, "tuning"));
        autoMenus.add(menu(414, R.string.photo_beauty_skin, false, "skin"));
        autoMenus.add(menu(415, R.string.menu_beauty_mole, true, "mole"));
        autoMenus.add(menu(416, R.string.photo_beauty_reflector, true, "reflector"));
        autoMenus.add(menu(418, R.string.menu_beauty_conceal, false, "conceal"));
        autoMenus.add(menu(419, R.string.menu_beauty_anti_red, false, "antired"));
        autoMenus.add(menu(1600, R.string.photo_beauty_brighten, false, "brighten"));
        autoMenus.add(menu(2200, R.string.photo_beauty_eyes_brighten, false, "eyes"));

        manualMenus.clear();
        manualMenus.add(menu(4001, R.string.menu_beauty_smooth, false, "m_smooth"));
        manualMenus.add(menu(4002, R.string.photo_beauty_highlight, false, "m_highlight"));
        manualMenus.add(menu(4003, R.string.menu_beauty_matte, false, "m_matte"));
        manualMenus.add(menu(4005, R.string.photo_beauty_wrinkle, false, "m_wrinkle"));
        manualMenus.add(menu(4006, R.string.menu_beauty_even, false, "m_even"));
        manualMenus.add(menu(4007, R.string.photo_beauty_eyes_brighten, false, "m_eyes"));
        manualMenus.add(menu(4008, R.string.menu_beauty_teeth, false, "m_teeth"));
        manualMenus.add(menu(4010, R.string.menu_beauty_texture, true, "m_texture"));

        menuAdapter = new MenuAdapter3();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setListener(menuListener);
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        if (menuList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) menuList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        menuList.setAdapter(menuAdapter);
        menuAdapter.setData(autoMenus);
    }

    private MenuBean menu(int id, int nameRes, boolean pro, String innerName) {
        return new MenuBean(id, getString(nameRes), R.drawable.xt_selector_menu_beauty, pro, innerName);
    }

    // ==================== menus and tabs ====================

    /** A menu was picked (FaceMenuSelectListener): it becomes the slider's effect. */
    public boolean selectMenuItemAt(int position, MenuBean item, boolean byUser) {
        if (isInactive() || item == null) {
            return false;
        }
        selectedMenu = item;
        if (autoMode) {
            autoSelectedIndex = position;
        } else {
            manualSelectedIndex = position;
        }
        if (byUser) {
            menuList.smoothScrollToPosition(position);
        }
        syncSeekBar();
        return true;
    }

    @Override
    public void switchToAutoMode() {
        setMode(true);
    }

    @Override
    public void switchToManualMode() {
        setMode(false);
    }

    public final void setMode(boolean auto) {
        if (autoMode == auto && selectedMenu != null) {
            return;
        }
        autoMode = auto;
        activity.setAutoMode(auto);
        menuAdapter.setData(auto ? autoMenus : manualMenus);
        menuAdapter.callSelectPosition(auto ? autoSelectedIndex : manualSelectedIndex);
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    // ==================== intensities ====================

    public final RoundBeautyInfo getBeautyInfo(boolean create) {
        EditRound<RoundBeautyInfo> round = getCurrentRound(create);
        return round == null ? null : round.editInfo;
    }

    /** The selected face's auto intensities, made on first use when create. */
    public final RoundBeautyInfo.PersonBeauty getPersonBeauty(boolean create) {
        RoundBeautyInfo info = getBeautyInfo(create);
        if (info == null) {
            return null;
        }
        RoundBeautyInfo.PersonBeauty person = info.findPersonInfos(EditStatus.selectedFace);
        if (person == null && create) {
            person = new RoundBeautyInfo.PersonBeauty();
            person.targetIndex = EditStatus.selectedFace;
            info.addPersonInfo(person);
        }
        return person;
    }

    /** Writes value (0..1) into the selected menu's intensity and redraws. */
    public final void applyIntensity(float value) {
        if (selectedMenu == null) {
            return;
        }
        if (autoMode) {
            RoundBeautyInfo.PersonBeauty person = getPersonBeauty(true);
            if (person == null || !setPersonIntensity(person, selectedMenu.id, value)) {
                return;
            }
            person.usedOneKey = false;
        } else {
            RoundBeautyInfo info = getBeautyInfo(true);
            if (info == null || !setRoundIntensity(info, selectedMenu.id, value)) {
                return;
            }
        }
        requestRender();
    }

    /** The intensity field of one auto menu; false for an id that has none. */
    public static boolean setPersonIntensity(RoundBeautyInfo.PersonBeauty p, int menuId, float value) {
        switch (menuId) {
            case MenuConst.MENU_BEAUTY_SMOOTH: p.smoothIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_TEETH: p.teethIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_EYEBAG: p.eyebagIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_NASOLABIAL: p.nasolabialIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_ACNE: p.acneIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE: p.skinTextureIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_MATTE: p.matteIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT: p.highlightIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_EVEN: p.evenIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN: p.lipsBrightenIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_BLUR: p.blurIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_TUNING: p.tuningIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_SKIN: p.skinIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_MOLE: p.moleIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_REFLECTOR: p.reflectorIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_CONCEAL: p.concealIntensity = value; return true;
            case MenuConst.MENU_BEAUTY_ANTI_RED: p.antiRedIntensity = value; return true;
            case MenuConst.MENU_TONE_BRIGHTNESS: p.brightenIntensity = value; return true;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN: p.eyesBrightenIntensity = value; return true;
            default: return false;
        }
    }

    public static float getPersonIntensity(RoundBeautyInfo.PersonBeauty p, int menuId) {
        switch (menuId) {
            case MenuConst.MENU_BEAUTY_SMOOTH: return p.smoothIntensity;
            case MenuConst.MENU_BEAUTY_TEETH: return p.teethIntensity;
            case MenuConst.MENU_BEAUTY_EYEBAG: return p.eyebagIntensity;
            case MenuConst.MENU_BEAUTY_NASOLABIAL: return p.nasolabialIntensity;
            case MenuConst.MENU_BEAUTY_ACNE: return p.acneIntensity;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE: return p.skinTextureIntensity;
            case MenuConst.MENU_BEAUTY_MATTE: return p.matteIntensity;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT: return p.highlightIntensity;
            case MenuConst.MENU_BEAUTY_EVEN: return p.evenIntensity;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN: return p.lipsBrightenIntensity;
            case MenuConst.MENU_BEAUTY_BLUR: return p.blurIntensity;
            case MenuConst.MENU_BEAUTY_TUNING: return p.tuningIntensity;
            case MenuConst.MENU_BEAUTY_SKIN: return p.skinIntensity;
            case MenuConst.MENU_BEAUTY_MOLE: return p.moleIntensity;
            case MenuConst.MENU_BEAUTY_REFLECTOR: return p.reflectorIntensity;
            case MenuConst.MENU_BEAUTY_CONCEAL: return p.concealIntensity;
            case MenuConst.MENU_BEAUTY_ANTI_RED: return p.antiRedIntensity;
            case MenuConst.MENU_TONE_BRIGHTNESS: return p.brightenIntensity;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN: return p.eyesBrightenIntensity;
            default: return 0f;
        }
    }

    /** The round-wide (manual) intensity of one manual menu; false for an id that has none. */
    public static boolean setRoundIntensity(RoundBeautyInfo info, int menuId, float value) {
        switch (menuId) {
            case MenuConst.MENU_MANUAL_BEAUTY_SMOOTH: info.roundSmoothInfo.intensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT: info.roundHighlightInfo.intensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_MATTE: info.roundMattInfo.intensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_WRINKLE: info.roundWrinkleInfo.intensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_EVEN: info.roundEvenInfo.intensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_BRIGHTEN_EYE: info.roundEyesManualInfo.brightenIntensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_TEETH: info.roundTeethInfo.intensity = value; return true;
            case MenuConst.MENU_MANUAL_BEAUTY_TEXTURE: info.roundTextureInfo.textureIntensity = value; return true;
            default: return false;
        }
    }

    public static float getRoundIntensity(RoundBeautyInfo info, int menuId) {
        switch (menuId) {
            case MenuConst.MENU_MANUAL_BEAUTY_SMOOTH: return info.roundSmoothInfo.intensity;
            case MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT: return info.roundHighlightInfo.intensity;
            case MenuConst.MENU_MANUAL_BEAUTY_MATTE: return info.roundMattInfo.intensity;
            case MenuConst.MENU_MANUAL_BEAUTY_WRINKLE: return info.roundWrinkleInfo.intensity;
            case MenuConst.MENU_MANUAL_BEAUTY_EVEN: return info.roundEvenInfo.intensity;
            case MenuConst.MENU_MANUAL_BEAUTY_BRIGHTEN_EYE: return info.roundEyesManualInfo.brightenIntensity;
            case MenuConst.MENU_MANUAL_BEAUTY_TEETH: return info.roundTeethInfo.intensity;
            case MenuConst.MENU_MANUAL_BEAUTY_TEXTURE: return info.roundTextureInfo.textureIntensity;
            default: return 0f;
        }
    }

    /** The slider shows the selected menu's stored intensity. */
    public final void syncSeekBar() {
        if (seekBar == null) {
            return;
        }
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        float value = 0f;
        if (autoMode) {
            RoundBeautyInfo.PersonBeauty person = getPersonBeauty(false);
            value = person == null ? 0f : getPersonIntensity(person, selectedMenu.id);
        } else {
            RoundBeautyInfo info = getBeautyInfo(false);
            value = info == null ? 0f : getRoundIntensity(info, selectedMenu.id);
        }
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setProgress(Math.round(value * seekBar.getMax()));
    }

    /** Whether a pro effect (a pro menu with a non-zero intensity) is in the round. */
    public final boolean hasProEffect() {
        RoundBeautyInfo info = getBeautyInfo(false);
        if (info == null) {
            return false;
        }
        for (MenuBean menu : autoMenus) {
            if (!menu.pro) {
                continue;
            }
            for (RoundBeautyInfo.PersonBeauty person : info.getPersonInfos()) {
                if (getPersonIntensity(person, menu.id) > 0f) {
                    return true;
                }
            }
        }
        for (MenuBean menu : manualMenus) {
            if (menu.pro && getRoundIntensity(info, menu.id) > 0f) {
                return true;
            }
        }
        return false;
    }

    public final void refreshMenuState() {
        activity.updateProState(MENU_ID, hasProEffect() && !VipManager.getInstance().isProUnlocked());
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isPreviewing() {
        return hasProEffect();
    }

    // ==================== rounds and steps ====================

    @Override
    public EditRound<RoundBeautyInfo> createRound(int id) {
        EditRound<RoundBeautyInfo> round = new EditRound<>(id);
        round.editInfo = new RoundBeautyInfo(round.id);
        RoundPool.getInstance().addBeautyRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int id) {
        RoundPool.getInstance().deleteBeautyRound(id);
    }

    /** The beauty passes draw this round (or nothing, for -1). */
    public final void applyRoundIndex(int roundId) {
        if (imageEditor == null) {
            return;
        }
        imageEditor.getFaceBeautyFilter().selectPerson(roundId);
        imageEditor.getSkinFilter().updateRoundIndexAsync(roundId);
        imageEditor.getSmoothFilter().setRoundIndexAsync(roundId);
        imageEditor.getEvenFilter().setRoundIndexAsync(roundId);
        imageEditor.getAcneFilter().setRoundIndex(roundId);
        imageEditor.getTeethFilter().setBeautyIndexAsync(roundId);
        imageEditor.getWrinkleFilter().queueRoundIndex(roundId);
        imageEditor.getBlusherFilter().setRoundIndexAsync(roundId);
        imageEditor.getFoundationFilter().setRoundIndexAsync(roundId);
    }

    @Override
    public void initEditView() {
        applyRoundIndex(-1);
    }

    /** Holding compare shows the photo without this round; lifting shows it again. */
    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            applyRoundIndex(-1);
            requestRender();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            applyRoundIndex(getEditId());
            requestRender();
        }
    }

    /** Pushes a copy of the round (null when there is none yet) as the panel's next step. */
    public final void pushBeautyStep() {
        EditRound<RoundBeautyInfo> round = RoundPool.getInstance().findBeautyRound(getEditId());
        EditRound<RoundBeautyInfo> copy = round != null ? round.instanceCopy() : null;
        stepStack.push(new FuncStep<>(FUNC_TYPE, copy, EditStatus.selectedFace));
        updateUndoRedo();
    }

    public final void updateUndoRedo() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /** The pool's round becomes the step's (a null step, or one without a round, drops it). */
    public final void restoreStep(FuncStep<RoundBeautyInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteBeautyRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundBeautyInfo> current = getCurrentRound(false);
            if (current == null) {
                EditRound<RoundBeautyInfo> copy = step.round.instanceCopy();
                RoundPool.getInstance().addBeautyRound(copy);
                editRound = copy;
            } else if (current.id == step.round.id) {
                current.editInfo.updateBeautyInfo(step.round.editInfo);
            }
        }
        requestRender();
    }

    @Override
    public void onShow() {
        super.onShow();
        applyRoundIndex(getEditId());
        autoMode = !autoMode;
        setMode(true);
        pushBeautyStep();
        detectDefault();
        refreshMenuState();
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        applyRoundIndex(getEditId());
        selectedMenu = null;
        autoSelectedIndex = 0;
        manualSelectedIndex = 0;
    }

    @Override
    public void onEditStart() {
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshMenuState();
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addBeautyRound(step.round.instanceCopy());
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != FUNC_TYPE) {
            return;
        }
        if (!isViewVisible()) {
            RoundStep<RoundBeautyInfo> roundStep = (RoundStep<RoundBeautyInfo>) step;
            if (roundStep != null && roundStep.round != null) {
                RoundPool.getInstance().addBeautyRound(roundStep.round.instanceCopy());
            }
            return;
        }
        restoreStep(stepStack.next());
        updateUndoRedo();
        syncSeekBar();
        refreshMenuState();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (oldStep != null && oldStep.editType != FUNC_TYPE) {
            return;
        }
        if (!isViewVisible()) {
            RoundStep<RoundBeautyInfo> from = (RoundStep<RoundBeautyInfo>) oldStep;
            RoundStep to = (RoundStep) newStep;
            if (to != null && to.roundImage != null) {
                startIdentify(to.roundImage.path);
            } else {
                imageEditor.getPrePass().clearTexture();
            }
            if (from == null) {
                RoundPool.getInstance().clearBeautyRound();
            } else if (from.round != null) {
                RoundPool.getInstance().deleteBeautyRound(from.round.id);
            }
            return;
        }
        restoreStep(stepStack.prev());
        updateUndoRedo();
        syncSeekBar();
        refreshMenuState();
    }
}
