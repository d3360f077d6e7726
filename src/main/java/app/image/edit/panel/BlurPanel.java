/*
 * Runs the blur tool of the image editor: it keeps each round's blur settings as a RoundBlurInfo
 * in the shared RoundPool, and it pushes a FuncStep snapshot into stepStack after each finished
 * change so that undo and redo can restore it. Choosing an effect goes through effectListener to
 * applyBlurEffect. The seek bar listeners write intensities into the current round. The
 * paint/eraser menu opens a BlurMaskControlView whose strokes saveDrawInfo stores, and whose
 * canvas bitmap is passed to the blur filter as an overlay. onShow builds the mask view and a
 * baseline step, and onHide tears them down. Undo and redo take the FuncStep path while the panel
 * is visible and the RoundStep path otherwise.
 */
package app.image.edit.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.BlurEffect;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBlurInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.mask.BlurMaskControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.BlurEffectAdapter;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.BlurAdjustBinding;
import app.dialog.InteractDialog;
import app.edit.panel.RoundEditBase;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.BlurEffectManager;
import app.prefs.PrettyUpStore;
import app.filter.round.MagnifierRenderer;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 模糊效果
 */
@SuppressLint("NonConstantResourceId")
public class BlurPanel extends RoundEditBase<RoundBlurInfo> {

    public BlurAdjustBinding viewBinding;
    /**
     * Created anew by addMaskView on every onShow and set to null by removeMaskView on onHide, so
     * most uses outside that window must check it for null.
     */
    public BlurMaskControlView maskControlView;
    /**
     * Holds the activity's shared bottom menu list rather than a list owned by this panel, so
     * onShow has to reattach this panel's layout manager and adapter to it.
     */
    public SmartRecyclerView effectRecycler;

    public MenuAdapter5 menuAdapter;
    public LinearLayoutManager menuLayoutManager;
    public BlurEffectAdapter effectAdapter;
    public MenuBean selectedMenu;
    public BlurEffect selectedEffect;
    /**
     * Generation number for showMaskBriefly: each call increments it, and only the delayed hide
     * whose captured value still matches may turn the mask off.
     */
    public int delayCounter;
    /**
     * Set by refreshProState when the VIP feature is not open and some round uses a pro effect;
     * isPreviewing returns it.
     */
    public boolean portraitEnabled;
    public LinearLayout resetLayout;
    /**
     * Order matters: index 0 is the auto menu and index 1 is the paint/eraser AttachableMenu,
     * which refreshEffectMenu reads by position.
     */
    public final List<MenuBean> menuList = new ArrayList<>(2);

    public BlurPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.SEGMENT);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        viewBinding = BlurAdjustBinding.bind(contentView);
        effectRecycler = activity.bottomMenuList;
        initViews();
    }

    /**
     * Builds both horizontal lists. The auto and paint menus go into the shared bottom recycler,
     * and the effect choices from BlurEffectManager go into the panel's own rvBlurList.
     */
    public final void initMenus() {
        menuAdapter = new MenuAdapter5();
        menuAdapter.setLargeText(true);
        menuAdapter.setItemMargin(5);
        menuAdapter.setListener(menuListener);
        menuLayoutManager = new LinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false
        );
        effectRecycler.setLayoutManager(menuLayoutManager);
        effectRecycler.setItemAnimator(null);
        effectRecycler.setAdapter(menuAdapter);
        menuList.add(new MenuBean(
                MenuConst.MENU_BLUR_AUTO,
                getString(R.string.menu_blur_auto),
                R.drawable.xt_selector_paint_menu,
                "auto"
        ));
        menuList.add(
                new AttachableMenu(
                        MenuConst.MENU_BLUR_PAINT,
                        getString(R.string.menu_blur_paint),
                        R.drawable.xt_selector_paint_menu,
                        getString(R.string.menu_blur_eraser),
                        R.drawable.xt_selector_eraser_menu,
                        "paint"
                )

        );
        menuAdapter.setData(menuList);
        effectAdapter = new BlurEffectAdapter();
        effectAdapter.itemSpacing = ScreenUtils.dpToPx(5);
        effectAdapter.setSelectListener(effectListener);
        effectAdapter.setData(BlurEffectManager.getEffects());
        viewBinding.rvBlurList.setLayoutManager(
                new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        viewBinding.rvBlurList.setItemAnimator(null);
        viewBinding.rvBlurList.setAdapter(effectAdapter);
    }

    /**
     * Creates the floating reset button in code and centres it in the activity container. It
     * starts hidden, and showMaskPanel and refreshEffectMenu later show it only when manual
     * strokes exist.
     */
    public final void initViews() {
        initMenus();
        resetLayout = new LinearLayout(activity);
        resetLayout.setPadding(
                ScreenUtils.dpToPx(8), 0,
                ScreenUtils.dpToPx(16), 0
        );
        resetLayout.setOrientation(LinearLayout.HORIZONTAL);
        resetLayout.setBackgroundResource(R.drawable.xt_shape_bg_fff_5dp);
        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(R.drawable.blur_tab_icon_reset);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        resetLayout.addView(
                iconView,
                new FrameLayout.LayoutParams(ScreenUtils.dpToPx(30), ScreenUtils.dpToPx(30))
        );
        TextView resetTxt = new TextView(activity);
        resetTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        resetTxt.setTextColor(Color.parseColor("#CE8E53"));
        resetTxt.setText(getString(R.string.text_blur_panel_reset));
        resetTxt.setGravity(Gravity.CENTER);
        resetLayout.addView(
                resetTxt,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ScreenUtils.dpToPx(30)
                )
        );
        FrameLayout.LayoutParams
                lpReset = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dpToPx(30)
        );
        lpReset.gravity = Gravity.CENTER;
        activity.container.addView(resetLayout, lpReset);
        resetLayout.setVisibility(View.GONE);
        resetLayout.setOnClickListener(v -> onResetClick(v));
        viewBinding.sbBlurIntensity.setSeekBarListener(blurSeekListener);
        viewBinding.sbBlurFeathered.setSeekBarListener(featherSeekListener);
        viewBinding.sbBlurBrush.setSeekBarListener(paintSeekListener);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Before inflation the bindings and adapters do not exist yet, so nothing is refreshed.
        if (isViewInflated()) {
            refreshProState();
            if (effectAdapter != null && isViewVisible()) {
                effectAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStepApplied(EditStep editStep) {
        // While visible, redo moves forward in the panel's own stepStack and reapplies that
        // FuncStep. When hidden, only the activity's round step is replayed, and only if it is
        // null or a BLUR step.
        if (isViewVisible()) {
            applyFuncStep(stepStack.next());
            refreshUndoButtons();
            refreshIntensitySeekBars(false);
            refreshEffectMenu();
            refreshMaskInfo();
        } else {
            if (editStep == null || editStep.editType == FuncType.BLUR) {
                restoreRoundStep((RoundStep<RoundBlurInfo>) editStep);
            }
            refreshProState();
        }
    }

    /**
     * Back to the effect list: the adjust sliders, the mask view and the reset button are all
     * hidden.
     */
    public final void hideMaskPanel() {
        viewBinding.llBlurEffectContainer.setVisibility(View.VISIBLE);
        viewBinding.clAdjustContainer.setVisibility(View.GONE);
        maskControlView.setVisibility(View.GONE);
        resetLayout.setVisibility(View.GONE);
    }

    /**
     * pencil picks brush or eraser mode. updateMaskTexture is true only for a user click, so only
     * then is the mask flashed for 500 ms. Shape mode is turned off because manual drawing
     * replaces it.
     */
    public final void showMaskPanel(boolean pencil, boolean updateMaskTexture) {
        viewBinding.llBlurEffectContainer.setVisibility(View.GONE);
        viewBinding.clAdjustContainer.setVisibility(View.VISIBLE);
        final EditRound<RoundBlurInfo> mRound = getCurrentRound(false);
        if (mRound != null) {
            if (resetLayout != null) {
                List<MaskDrawInfo> maskDrawInfos = mRound.editInfo.manualDrawInfos;
                // The reset button is useful only when there is at least one manual stroke to
                // clear.
                resetLayout.setVisibility(
                        (maskDrawInfos == null || maskDrawInfos.isEmpty()) ? View.GONE : View.VISIBLE);
            }
        }
        maskControlView.setPencil(pencil);
        maskControlView.setVisibility(View.VISIBLE);
        updateBrushText(pencil);
        refreshIntensitySeekBars(true);
        refreshUndoButtons();
        disableShape();
        if (updateMaskTexture) {
            showMaskBriefly();
        }
        showTutorialDialog();
    }

    /**
     * Replaces the stroke list with an empty one instead of nulling it, so onAfterSave still
     * counts the round as blurred. The empty state is then recorded as an undo step.
     */
    public final void resetManualDraw() {
        EditRound<RoundBlurInfo> mRound = getCurrentRound(true);
        mRound.editInfo.manualDrawInfos = new ArrayList<>();
        pushFuncStep();
        refreshUndoButtons();
        refreshEffectMenu();
        if (maskControlView != null) {
            maskControlView.setMaskInfoBeanList(mRound.editInfo.manualDrawInfos);
            syncMaskBitmap();
        }
    }

    @Override
    public void onRoundLoaded(RoundStep roundStep) {
        if (roundStep.round != null) {
            // The pool receives the result of instanceCopy rather than the step's own round
            // object.
            RoundPool.getInstance().addBlurRound(((RoundStep<RoundBlurInfo>) roundStep).round.instanceCopy());
        }
        refreshProState();
    }

    /**
     * Snapshots the pool's round for the current edit id into a BLUR FuncStep. When the pool has
     * no such round, the step holds null, which applyFuncStep treats as clearing auto info.
     */
    public final void pushFuncStep() {
        EditRound<RoundBlurInfo> round = RoundPool.getInstance().findBlurRound(getEditId());
        EditRound roundCopy = null;
        if (null != round) {
            roundCopy = round.instanceCopy();
        }
        FuncStep<RoundBlurInfo> step = new FuncStep<>(FuncType.BLUR, roundCopy, 0);
        stepStack.push(step);
        refreshUndoButtons();
    }

    /**
     * The pool always gets the copy, but editRound is pointed at it only while the panel is
     * visible.
     */
    public final void addRoundCopy(EditRound<RoundBlurInfo> round) {
        EditRound<RoundBlurInfo> instanceCopy = round.instanceCopy();
        RoundPool.getInstance().addBlurRound(instanceCopy);

        if (isViewVisible()) {
            editRound = instanceCopy;
        }
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        // has becomes true when any round used portrait blur, a shape, or a stroke list, even an
        // empty one. Each distinct effect id is reported once through the set, e.g. two rounds
        // with the same effect give one report.
        boolean has = false;
        Set<String> effectSet = new HashSet<>();
        List<EditRound<RoundBlurInfo>> rounds = RoundPool.getInstance().getBlurEditRoundList();
        for (EditRound<RoundBlurInfo> round : rounds) {
            RoundBlurInfo roundBlurInfo = round.editInfo;
            if (roundBlurInfo == null)
                continue;
            if (roundBlurInfo.usePortrait || roundBlurInfo.blurShape != null || roundBlurInfo.manualDrawInfos != null) {
                has = true;
            }
            if (!TextUtils.isEmpty(roundBlurInfo.blurEffectId)) {
                effectSet.add(round.editInfo.blurEffectId);
            }
        }
        if (has) {
            EventReporter.reportBlurUse();
        }
        for (String s : effectSet) {
            EventReporter.reportBlurEffectUse(s);
        }
    }

    /**
     * A null step or null round clears the auto info of the current round. A step whose round has
     * no current counterpart is added as a copy, and a step for the same round id updates its auto
     * info. A step for a different round id changes nothing, but a render is still requested.
     */
    public final void applyFuncStep(FuncStep<RoundBlurInfo> step) {
        if (step == null || step.round == null) {
            EditRound<RoundBlurInfo> mRound = getCurrentRound(false);
            if (mRound != null) {
                mRound.editInfo.clearAutoInfo();
            }
        } else {
            EditRound<RoundBlurInfo> mRound = getCurrentRound(false);
            if (mRound == null) {
                addRoundCopy(step.round);
            } else if (mRound.id == step.round.id) {
                updateAutoInfo(step.round);
            }
        }
        requestRender();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onShow() {
        super.onShow();
        // pushFuncStep runs first so that entering the panel records a baseline step for undo.
        updateDisplayMode();
        pushFuncStep();
        // The bottom recycler is shared with the activity, so this panel's manager and adapter are
        // put back on each show.
        if (menuLayoutManager != null) {
            effectRecycler.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            effectRecycler.setAdapter(menuAdapter);
        }
        if (effectAdapter != null) {
            effectAdapter.notifyDataSetChanged();
        }
        // maskControlView must exist before any path reaches showMaskPanel or hideMaskPanel, which
        // use it without a null check.
        addMaskView();
        resetSelection();
        refreshEffectMenu();
    }

    /**
     * Used while the panel is hidden: it re-registers a copy of the step's round and re-runs
     * identification on the step's image path.
     */
    public final void restoreRoundStep(RoundStep<RoundBlurInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addBlurRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            startIdentify(roundStep.roundImage.path);
        }
    }

    public final void refreshMaskInfo() {
        EditRound<RoundBlurInfo> round = getCurrentRound(false);
        if (maskControlView == null) {
            return;
        }
        // With no current round a null list is passed, so the mask view gets no strokes.
        maskControlView.setMaskInfoBeanList(round != null ? round.editInfo.manualDrawInfos : null);
        syncMaskBitmap();
    }

    public final void releaseBlurFilter() {
        if (imageEditor != null) {
            imageEditor.getBlurFilter().scheduleRelease();
        }
    }

    public final void disableShape() {
        EditRound<RoundBlurInfo> mRound = getCurrentRound(true);
        if (mRound != null) {
            mRound.editInfo.useShape = false;
        }
    }

    /**
     * The parameter means hidden: true sets GONE and false sets VISIBLE.
     */
    public final void setShelterVisibility(boolean hidden) {
        findActivityViewById(R.id.view_shelter).setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns the mask preview on now and schedules it off after 500 ms. Example: calls at 0 ms and
     * 300 ms set delayCounter to 1 and then 2. At 500 ms the first callback sees 1 != 2 and
     * returns, and at 800 ms the second one turns the mask off.
     */
    public final void showMaskBriefly() {
        if (imageEditor != null && isViewVisible()) {
            delayCounter++;
            final int index = delayCounter;
            imageEditor.getBlurFilter().setUseMaskAsync(true);
            ThreadUtils.runOnUiThreadDelayed(() -> {
                hideMaskDelayed(index);
            }, 500);
        }
    }

    /**
     * Inverse of restoreRoundStep. Identification returns to the previous step's image, or the
     * pre-pass texture is cleared. A null current step empties all blur rounds, and otherwise only
     * that step's round is deleted.
     */
    public final void undoRoundStep(RoundStep<RoundBlurInfo> curStep, RoundStep lastStep) {
        if (lastStep != null && lastStep.roundImage != null) {
            startIdentify(lastStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (curStep == null) {
            RoundPool.getInstance().clearBlurRound();
            return;
        }
        if (curStep.round != null) {
            RoundPool.getInstance().deleteBlurRound(curStep.round.id);
        }
    }

    public final void syncMaskBitmap() {
        // Called on the UI thread, so it uses the async overlay setter. renderCanvasBitmap does
        // the same work synchronously on the GL thread.
        imageEditor.getBlurFilter().setOverlayAsync(maskControlView.getCanvasBitmap());
    }

    /**
     * Points the blur texture back at the current edit id. onTouch sets it to -1 on press and back
     * to this id on release, and initEditView also sets -1.
     */
    public final void updateDisplayMode() {
        imageEditor.getBlurFilter().setBlurTextureDeferred(getEditId());
    }

    @Override
    public void onStepReplaced(EditStep curStep, EditStep lastStep) {
        // Mirror of onStepApplied for undo: visible panels step back in stepStack, while hidden
        // ones undo only null or BLUR round steps.
        if (isViewVisible()) {
            applyFuncStep(stepStack.prev());
            refreshUndoButtons();
            refreshIntensitySeekBars(false);
            refreshEffectMenu();
            refreshMaskInfo();
        } else {
            if (curStep == null || curStep.editType == FuncType.BLUR) {
                undoRoundStep((RoundStep<RoundBlurInfo>) curStep, (RoundStep) lastStep);
            }
            refreshProState();
        }
    }

    /**
     * Copies the step's auto blur data into the live pool round with the same id, so that round
     * picks up the stored auto state.
     */
    public final void updateAutoInfo(EditRound<RoundBlurInfo> round) {
        EditRound<RoundBlurInfo> poolRound = RoundPool.getInstance().findBlurRound(round.id);
        RoundBlurInfo poolInfo = poolRound.editInfo;
        poolInfo.updateAutoBlurInfo(round.editInfo);
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getBlurFilter().setBlurTextureAsync(-1);
        }
    }

    /**
     * Maps the brush slider fraction onto the drawing radius by passing endpoints of 10 dp and 30
     * dp to GeometryUtil.lerp.
     */
    public final void updateBrushRadius(float blurIntensity) {
        if (maskControlView != null) {
            float radius = GeometryUtil.lerp(
                    blurIntensity, ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(30)
            );
            maskControlView.setRadius(radius);
        }
    }

    /**
     * Queues renderCanvasBitmap on the blur filter's GL thread so the overlay is read there.
     */
    public void postCanvasBitmap() {
        imageEditor.getBlurFilter().postToGlThread(() -> renderCanvasBitmap());
    }

    public final void refreshProState() {
        portraitEnabled = false;
        // Pro use is only checked when the feature is not open. The loop stops at the first round
        // whose effect is a pro effect.
        if (!VipManager.getInstance().isFeatureOpen()) {
            List<EditRound<RoundBlurInfo>> roundList = RoundPool.getInstance().getBlurEditRoundList();
            for (EditRound<RoundBlurInfo> round : roundList) {
                RoundBlurInfo blurInfo = round.editInfo;
                if (BlurEffectManager.isProEffectByName(blurInfo.blurEffectId)) {
                    portraitEnabled = true;
                    break;
                }
            }
        }
        activity.updateProState(21, portraitEnabled);
    }

    /**
     * Records which tool a round used. Both flags can end up true after switching tools, and
     * nothing here clears them.
     */
    public final void markDrawMode() {
        EditRound<RoundBlurInfo> mRound = getCurrentRound(false);
        if (mRound != null && maskControlView != null) {
            if (maskControlView.isPencil()) {
                mRound.editInfo.usePaint = true;
            } else {
                mRound.editInfo.useEraser = true;
            }
        }
    }

    @Override
    public void onCancel() {
        stepStack.clear();
        refreshProState();
    }

    public final void refreshEffectMenu() {
        // update effect list menu
        EditRound<RoundBlurInfo> mRound = getCurrentRound(false);
        if (mRound != null) {
            // The round's effect id wins: selectedEffect is looked up again whenever its name
            // differs from the id stored in the round, e.g. after undo restored another effect.
            if (!TextUtils.equals(mRound.editInfo.blurEffectId, selectedEffect == null ? "" : selectedEffect.name)) {
                selectedEffect = effectAdapter.findByName(mRound.editInfo.blurEffectId);
            }
        }
        EnableMenuBean effectMenu = (AttachableMenu) menuList.get(1);
        // Paint/eraser needs a real effect. Without one, menu 1 is disabled, the selection falls
        // back to auto if paint was active, and the strength row is hidden but still takes up its
        // space.
        if (selectedEffect == null || selectedEffect.isNone()) {
            effectMenu.setEnable(false);
            menuAdapter.notifyItemChanged(1);
            effectAdapter.selectItem(selectedEffect);
            if (menuAdapter.isSelected(effectMenu)) {
                menuAdapter.selectItem(menuList.get(0));
            }
            viewBinding.llBlurStrength.setVisibility(View.INVISIBLE);
        } else {
            effectMenu.setEnable(true);
            menuAdapter.notifyItemChanged(1);
            effectAdapter.selectItem(selectedEffect);
            viewBinding.llBlurStrength.setVisibility(View.VISIBLE);
        }
        if (mRound != null) {
            if (resetLayout != null) {
                List<MaskDrawInfo> maskDrawInfos = mRound.editInfo.manualDrawInfos;
                // Unlike showMaskPanel, this also requires the paint menu to be selected, so the
                // reset button never shows over the effect list.
                resetLayout.setVisibility((maskDrawInfos == null || maskDrawInfos.isEmpty()) || !menuAdapter.isSelected(effectMenu) ? View.GONE : View.VISIBLE);
            }
        }
        refreshProState();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshProState();
    }

    public final void updateBrushText(boolean pencil) {
        viewBinding.tvBlurBrush.setText(getString(pencil ? R.string.Brush : R.string.menu_blur_eraser));
    }

    @Override
    public int getFuncType() {
        return FuncType.BLUR;
    }

    /**
     * Each slider is set to the stored fraction times its max, truncated. Example: 0.357 with max
     * 100 gives 35. Without a current round a fresh RoundBlurInfo(-1) supplies the values. The
     * intensity bar is never told to notify, while the other two follow notify.
     */
    public final void refreshIntensitySeekBars(boolean notify) {
        EditRound<RoundBlurInfo> blurBean = getCurrentRound(false);
        RoundBlurInfo editInfo = blurBean != null ? blurBean.editInfo : null;
        if (editInfo == null) {
            editInfo = new RoundBlurInfo(-1);
        }
        viewBinding.sbBlurIntensity.setProgressInternal(
                (int) (editInfo.blurIntensity * viewBinding.sbBlurIntensity.getMax()), false);
        viewBinding.sbBlurFeathered.setProgressInternal(
                (int) (editInfo.featheredIntensity * viewBinding.sbBlurFeathered.getMax()), notify
        );
        viewBinding.sbBlurBrush.setProgressInternal(
                (int) (editInfo.paintIntensity * viewBinding.sbBlurBrush.getMax()), notify
        );
    }

    @Override
    public void onRelease() {
        // The mask preview is switched off and an immediate redraw is forced so the image does not
        // keep showing the mask after release.
        super.onRelease();
        if (imageEditor != null) {
            imageEditor.getBlurFilter().setUseMaskAsync(false);
            imageEditor.redrawNow();
        }
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_blur_panel;
    }

    public final void refreshUndoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    @Override
    public EditRound<RoundBlurInfo> createRound(int editId) {
        EditRound<RoundBlurInfo> round = new EditRound<>(editId);
        round.editInfo = new RoundBlurInfo(round.id);
        RoundPool.getInstance().addBlurRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int editId) {
        // Selecting a round removes the pool entry with that edit id.
        RoundPool.getInstance().deleteBlurRound(editId);
    }

    /**
     * Called for each slider change; it updates the round and renders without pushing an undo
     * step.
     */
    public final void setBlurIntensity(float blurIntensity) {
        EditRound<RoundBlurInfo> mRound = getCurrentRound(true);
        mRound.editInfo.blurIntensity = blurIntensity;
        requestRender();
    }

    @Override
    public boolean isPreviewing() {
        return portraitEnabled;
    }

    public final void setFeatheredIntensity(float feathered) {
        EditRound<RoundBlurInfo> mRound = getCurrentRound(true);
        mRound.editInfo.featheredIntensity = feathered;
        requestRender();
    }

    /**
     * Only stores the value; the brush radius is updated separately by updateBrushRadius.
     */
    public final void setPaintIntensity(float paint) {
        EditRound<RoundBlurInfo> mRound = getCurrentRound(true);
        if (mRound == null) {
            return;
        }
        mRound.editInfo.paintIntensity = paint;
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // While a finger is down the filter gets -1, the same value initEditView uses. On release
        // it returns to the current edit id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getBlurFilter().setBlurTextureAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getBlurFilter().setBlurTextureDeferred(getEditId());
        }
    }

    /**
     * The four viewport values from the post pass set up the zoom controller and the filter sizes
     * in the same order: the first pair and the second pair become two Size objects.
     */
    public final void addMaskView() {
        int padding[] = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImage(padding[0], padding[1], padding[2], padding[3]);
        maskControlView = new BlurMaskControlView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        maskControlView.setTransformHelper(activity.getZoomController());
        getContainer().addView(maskControlView, lp);
        maskControlView.setOnDrawControlListener(maskControlListener);
        // undo is called on the newly created view before the filter sizes are set.
        maskControlView.undo();
        imageEditor.getBlurFilter().setSizes(new Size(padding[0], padding[1]), new Size(padding[2], padding[3]));
    }

    /**
     * Back to the auto menu and the first effect item. selectedEffect is cleared so
     * refreshEffectMenu takes the effect from the round again.
     */
    public final void resetSelection() {
        if (menuAdapter != null) {
            menuAdapter.selectById(MenuConst.MENU_BLUR_AUTO);
        }
        if (effectAdapter != null) {
            selectedEffect = null;
            effectAdapter.selectAt(0);
        }
    }

    /**
     * A real effect turns on portrait blur and stores the effect id along with its parameters in a
     * new HashMap, so later changes to the round's map leave the effect's map unchanged. The none
     * effect also drops manual strokes and restores default intensities. Either way one undo step
     * is pushed.
     */
    public final void applyBlurEffect(BlurEffect effect) {
        EditRound<RoundBlurInfo> round = getCurrentRound(true);
        if (effect != null && !effect.isNone()) {
            round.editInfo.usePortrait = true;
            round.editInfo.useShape = false;
            round.editInfo.blurEffectId = effect.name;
            round.editInfo.effectParams = effect.effectParams != null ? new HashMap<>(effect.effectParams) : null;
        } else {
            round.editInfo.usePortrait = false;
            round.editInfo.useShape = false;
            round.editInfo.manualDrawInfos = null;
            round.editInfo.set2DefaultIntensities();
            round.editInfo.blurEffectId = "";
            round.editInfo.effectParams = null;
        }
        pushFuncStep();
        if (maskControlView != null) {
            maskControlView.setMaskInfoBeanList(round.editInfo.manualDrawInfos);
            syncMaskBitmap();
        }
        imageEditor.redrawNow();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Teardown order: the reset button is hidden, the texture returns to the edit id, the mask
        // view is removed, and only then is the filter release scheduled.
        resetLayout.setVisibility(View.GONE);
        updateDisplayMode();
        removeMaskView();
        releaseBlurFilter();
    }

    public final void showTutorialDialog() {
        // The preference flag is written right after show(), so the dialog appears at most once
        // whether or not the user confirms it.
        if (!PrettyUpStore.readBoolean("ImageBlur.ENTER_DIALOG", false)) {
            new InteractDialog(activity)
                    .setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(166))
                    .setContentColor(Color.parseColor("#928B85"))
                    .setContentText(getString(R.string.edit_blur_tutorial_msg))
                    .setButtonsActive(false)
                    .setConfirmLabel(getString(R.string.blur_tutorial_ok))
                    .setListener(new InteractDialog.InteractListener() {
                        @Override
                        public void onConfirm() {
                            // On confirm the brush radius circle is shown for 1000 ms. The delayed
                            // reset is skipped if the activity is no longer valid, and it rechecks
                            // maskControlView because onHide may have cleared it.
                            activity.setAdjusting(true);
                            maskControlView.setDrawRadius(true);
                            contentView.postDelayed(() -> {
                                if (!isActivityInvalid()) {
                                    activity.setAdjusting(false);
                                    if (maskControlView != null) {
                                        maskControlView.setDrawRadius(false);
                                    }
                                }
                            }, 1000);
                        }

                        @Override
                        public void onInactive() {
                        }

                        @Override
                        public void onActive() {
                        }
                    })
                    .show();
            PrettyUpStore.writeBoolean("ImageBlur.ENTER_DIALOG", true);
        }
    }

    public final void removeMaskView() {
        if (maskControlView != null) {
            // The view is detached and its mask cleared before the field is nulled, and later
            // callbacks check for null.
            getContainer().removeView(maskControlView);
            maskControlView.clearMask();
            maskControlView = null;
        }
    }

    public final void updateMagnifier(final boolean draw, final float[] points) {
        // While drawing, the update is dropped whenever TapGuard.skipSync(41) returns true. Calls
        // with draw false always go through, so the magnifier can always be hidden.
        if (TapGuard.skipSync(41) && draw) {
            return;
        }
        // The overlay upload is queued before the magnifier work, so the magnifier works from the
        // latest strokes.
        postCanvasBitmap();
        imageEditor.runOnGlThread(() -> applyMaskDraw(draw, points));
    }

    /**
     * Runs on the GL thread. The zoom display matrix maps the touch points, and maskDrawCallback
     * draws the cursor.
     */
    private void applyMaskDraw(boolean draw, float[] points) {
        Matrix matrix = this.activity.zoomController.getDisplayMatrix();
        imageEditor.getMagnifier().setEnabled(draw);
        imageEditor.getMagnifier().magnify(points, matrix, maskDrawCallback);
    }

    public final BlurEffectAdapter.BlurEffectSelectListener effectListener =
            new BlurEffectAdapter.BlurEffectSelectListener() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public boolean onBeforeSelect(int index, BlurEffect effect, boolean apply) {
                    // The none effect needs no segmentation assets and is applied at once.
                    if (effect.isNone()) {
                        BlurPanel.this.selectedEffect = effect;
                        applyBlurEffect(effect);
                        refreshEffectMenu();
                        return true;
                    } else { // 未下载
                        // Without the segmentation assets the selection is refused (returns
                        // false). The panel joins a download already running or starts one. Each
                        // callback is posted to the UI thread and does nothing if the panel has
                        // become inactive.
                        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                            EventReporter.reportSegmentDownload();
                            AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
                                boolean progress = false;

                                @Override
                                public void onProgress(float p) {
                                    // Only the first progress callback refreshes the item, so
                                    // later progress updates do not repeat the refresh.
                                    if (!progress) {
                                        progress = true;
                                        // 刷新item
                                        ThreadUtils.runOnUiThread(() -> {
                                            refreshItemAfterDownload(effect);
                                        });
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    ThreadUtils.runOnUiThread(() -> {
                                        selectAfterDownload(index);
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    ThreadUtils.runOnUiThread(() -> {
                                        notifyDownloadFailed();
                                    });
                                }

                                private void refreshItemAfterDownload(BlurEffect effect) {
                                    if (isInactive()) {
                                        return;
                                    }
                                    final int tmpIndex = effectAdapter.indexOfItem(effect);
                                    effectAdapter.notifyItemChanged(tmpIndex);
                                }

                                private void selectAfterDownload(int index) {
                                    if (isInactive()) {
                                        return;
                                    }
                                    effectAdapter.notifyDataSetChanged();
                                    // After a successful download the index captured at the
                                    // original tap is selected again through the adapter.
                                    effectAdapter.callSelectPosition(index);
                                }

                                private void notifyDownloadFailed() {
                                    if (isInactive()) {
                                        return;
                                    }
                                    ToastUtils.showText(activity.getString(R.string.net_error));
                                    effectAdapter.notifyDataSetChanged();
                                }
                            };
                            if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                                AssetsDeliveryManager.getInstance().addListener(AssetsType.SEGMENT, listener);
                            } else {
                                AssetsDeliveryManager.getInstance().startDownload(AssetsType.SEGMENT, listener);
                            }
                            return false;
                        }
                    }
                    BlurPanel.this.selectedEffect = effect;
                    // Without portrait data for the current round, detectDefault runs before the
                    // effect is applied. Both branches then apply the effect and briefly show its
                    // mask.
                    if (!DetectData.portraits.containsKey(getCurrentRoundId())) {
                        detectDefault();
                        applyBlurEffect(effect);
                        showMaskBriefly();
                    } else {
                        applyBlurEffect(effect);
                        showMaskBriefly();
                    }
                    refreshEffectMenu();
                    refreshIntensitySeekBars(true);
                    refreshUndoButtons();
                    return true;
                }
            };

    public final SelectableAdapter.SelectionListener<MenuBean>
            menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int index, MenuBean adapterItem, boolean userClick) {
            if (isInactive()) {
                return false;
            }
            // getCurrentRound(true) is called first so that switching menus always has a round to
            // work on.
            getCurrentRound(true);
            // Tapping auto again while it is already selected does nothing more, but returning
            // true still accepts the selection.
            if (adapterItem.id == MenuConst.MENU_BLUR_AUTO && adapterItem != BlurPanel.this.selectedMenu) {
                BlurPanel.this.selectedMenu = adapterItem;
                BlurPanel.this.hideMaskPanel();
            } else if (adapterItem.id == MenuConst.MENU_BLUR_PAINT) {
                BlurPanel.this.selectedMenu = adapterItem;
                AttachableMenu attachableMenu = (AttachableMenu) adapterItem;
                // isFirstState chooses brush or eraser, and userClick decides whether the mask is
                // flashed, so programmatic selection does not flash it.
                BlurPanel.this.showMaskPanel(attachableMenu.isFirstState(), userClick);
            }
            return true;
        }

        @Override
        public void onDisabledClick() {
            activity.showTip(getString(R.string.text_choose_blur_effect_first), -ScreenUtils
                    .dpToPx(100), 700);
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener blurSeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(final AdjustBubbleSeekBar seekBar, final int progress, final boolean fromUser) {
            // Progress becomes a fraction of the bar's max, e.g. 50 of 100 gives 0.5. Dragging
            // only updates and renders.
            final float p = progress / (float) seekBar.getMax();
            setBlurIntensity(p);
        }

        @Override
        public void onStartTrackingTouch(final AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(final AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            // The final value is applied again and one step is pushed, so a whole drag becomes a
            // single undo step.
            setBlurIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushFuncStep();
            refreshProState();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };
    public final AdjustBubbleSeekBar.ProgressListener featherSeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(final AdjustBubbleSeekBar seekBar, final int progress, final boolean fromUser) {
            // Same scheme as the intensity bar: live updates while dragging, one undo step when
            // the drag stops.
            final float p = progress / (float) seekBar.getMax();
            setFeatheredIntensity(p);
        }

        @Override
        public void onStartTrackingTouch(final AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(final AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            setFeatheredIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushFuncStep();
            refreshProState();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };
    public final AdjustBubbleSeekBar.ProgressListener paintSeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(final AdjustBubbleSeekBar seekBar, final int progress, final boolean fromUser) {
            // The brush fraction sets both the stored paint intensity and the on-screen brush
            // radius.
            final float p = progress / (float) seekBar.getMax();
            setPaintIntensity(p);
            updateBrushRadius(p);
        }

        @Override
        public void onStartTrackingTouch(final AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            // The radius circle is shown only while the brush slider is being dragged.
            maskControlView.setDrawRadius(true);
        }

        @Override
        public void onStopTrackingTouch(final AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            maskControlView.setDrawRadius(false);
            final float p = (float) seekBar.getProgress() / seekBar.getMax();
            setPaintIntensity(p);
            updateBrushRadius(p);
            pushFuncStep();
            refreshProState();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    private void hideMaskDelayed(final int index) {
        // Stale timers (a newer showMaskBriefly ran), a hidden panel or an invalid activity leave
        // the mask as it is.
        if (delayCounter != index || !isViewVisible() || isActivityInvalid()) {
            return;
        }
        imageEditor.getBlurFilter().setUseMaskAsync(false);
    }

    public final BaseMaskControlView.MaskControlListener maskControlListener = new BaseMaskControlView.MaskControlListener() {
        // first makes the first saved snapshot of a stroke create a new MaskDrawInfo. Later
        // snapshots overwrite the last one until onStart resets it.
        boolean first = true;
        long lastDrawTime = 0;

        @Override
        public void onStart() {
            first = true;
            imageEditor.getBlurFilter().setUseMaskAsync(true);
            // The shelter view is shown while drawing and hidden again in onFinish.
            setShelterVisibility(false);
        }

        @Override
        public void onDrawPreview(final boolean draw, final float[] points) {
            updateMagnifier(draw, points);
        }

        @Override
        public void onDrawStart() {
            imageEditor.getMagnifier().requestReset();
        }

        @Override
        public void onDrawEnd() {
            final long currentTime = System.currentTimeMillis();
            // Snapshots arriving less than 41 ms after the previous accepted one are dropped, e.g.
            // ends at 0 ms and 30 ms save once. onFinish always saves the final state.
            if (currentTime - lastDrawTime < 41) {
                return;
            }
            lastDrawTime = currentTime;
            saveDrawInfo(first);
            first = false;
        }

        @Override
        public void onFinish() {
            // The finished stroke is saved unconditionally. The mask preview is then turned off,
            // the tool flag set and one undo step pushed for the stroke.
            saveDrawInfo(first);
            first = false;
            imageEditor.getBlurFilter().setUseMaskAsync(false);
            markDrawMode();
            pushFuncStep();
            refreshEffectMenu();
            setShelterVisibility(true);
        }
    };
    public final MagnifierRenderer.MagnifierListener maskDrawCallback = new MagnifierRenderer.MagnifierListener() {
        @Override
        public void onDrawMagnifier(Canvas canvas, float[] touch, RectF area) {
            float x = touch[0];
            float y = touch[1];
            // Clears the magnifier canvas, then scales and shifts it so that area fills the whole
            // canvas. Example: a 200 px canvas over a 100 px area at left 50 gives scale 2, and a
            // touch at x 100 lands at (100 - 50) * 2 = 100.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int sc = canvas.save();
            canvas.scale(canvas.getWidth() / area.width(), canvas.getHeight() / area.height());
            canvas.translate(-area.left, -area.top);
            // The field is read once, so the null check and the draw use the same object even if
            // removeMaskView clears the field meanwhile.
            BlurMaskControlView view = maskControlView;
            if (view != null) {
                view.drawCursorCircle(canvas, x, y);
            }
            canvas.restoreToCount(sc);
        }
    };

    private void renderCanvasBitmap() {
        // Runs later on the GL thread, so it checks again that the panel is still active and the
        // mask view still exists.
        if (isInactive()) {
            return;
        }
        if (maskControlView != null) {
            this.imageEditor.getBlurFilter().setOverlay(maskControlView.getCanvasBitmap());
        }
    }

    private void onResetClick(View view) {
        resetManualDraw();
    }

    /**
     * Stores a new Paint built from the view's paint and a new ArrayList of the current points.
     * The list is a shallow copy, so later changes to the view's list are not seen, but its point
     * objects are shared.
     */
    public final void saveDrawInfo(boolean newItem) {
        EditRound<RoundBlurInfo> round = getCurrentRound(true);
        if (round != null && maskControlView != null) {
            MaskDrawInfo maskDrawInfo;
            if (newItem) {
                maskDrawInfo = new MaskDrawInfo();
                round.editInfo.addManualDrawInfo(maskDrawInfo);
            } else {
                maskDrawInfo = round.editInfo.getLastManualDrawInfo();
            }
            maskDrawInfo.setPaint(new Paint(maskControlView.getPaint()));
            maskDrawInfo.setPointFList(new ArrayList<>(maskControlView.getCurrentPointFList()));
        }
    }

}
