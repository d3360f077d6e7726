/*
 * Runs the leg-lengthening panel of the image editor. It offers an automatic stretch, which is
 * driven by detected body points, and a manual stretch of the band between two draggable lines.
 * The seek bar, the menu and the control-view listeners write intensities and line fractions into
 * the current round's RoundStretchInfo in RoundPool. That info is then turned into a scale matrix
 * in MatrixPool, centred on the container, and a render is requested. Each finished gesture pushes
 * a FuncStep copy of the round, and undo and redo replay those copies through applyStep while the
 * panel is showing. While it is hidden, they replay RoundStep records and the round image instead.
 * EditStatus.selectedBody is shared state that picks which detected body the auto stretch targets.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.core.math.MathUtils;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.MenuAdapter;
import com.weltetec.xt.adapter.SelectAdapter;
import com.weltetec.xt.analytics.Analytics;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.guide.PanelType;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStep.RoundImage;
import com.weltetec.xt.model.image.RoundStretchInfo;
import com.weltetec.xt.model.image.RoundStretchInfo.AutoStretch;
import com.weltetec.xt.model.image.RoundStretchInfo.ManualStretch;
import com.weltetec.xt.model.video.StretchEditInfo;
import com.weltetec.xt.render.filter.stretch.AutoStretchUtil;
import com.weltetec.xt.render.filter.stretch.BodyStretchUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.util.MathUtil;
import com.weltetec.xt.util.ThrottleUtil;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.PersonSelectView;
import com.weltetec.xt.view.manual.TallerControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class EditStretchPanel extends BaseRoundPanel<RoundStretchInfo> {
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;

    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;
    @BindView(R.id.adjust_sb)
    AdjustSeekBar adjustSb;
    ConstraintLayout panelLayout;

    private TextView tipTv;
    private TallerControlView controlView;
    private MenuAdapter menuAdapter;
    private MenuBean curMenu; // 当前选中的菜单
    /**
     * Image height at the last body detection. Choosing the auto menu detects again when the
     * current height differs. It is set to -1 on hide, so the first auto selection after showing
     * again always detects.
     */
    private int lastImageHeight;
    /**
     * Filled lazily by clampIntensity from the image's original size. checkStretchLimit does
     * nothing until it is set, and onHide clears it.
     */
    private Size oriSize; // 手动拉伸比例校验用的尺寸

    /**
     * A drag starts by creating the target stretch and ends by applying the final value, checking
     * the ratio limit and pushing an undo step.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setEditing(false);
            setControlTouchable(true);
            renderer.onAdjustEnd();
            // Re-applies the final position, because throttled progress callbacks may have dropped
            // the last value. For example, progress 50 of max 100 gives intensity 0.5.
            onIntensityChanged(1f * adjustSeekBar.getProgress() / adjustSeekBar.getMax());
            // Runs after the value is applied. If the clamp hit the 3x or 1/3 ratio limit, this
            // snaps the bar back to the clamped intensity.
            checkStretchLimit();
            if (!isAutoMenu()) {
                updateControlBodyRect();
                updateGuidelines();
            }
            // Pushes a step only when the bar reports a change, so a tap without movement adds no
            // undo entry.
            if (adjustSeekBar.isChanged()) {
                pushStep();
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            // Intermediate values may be skipped here. onStopTrackingTouch applies the final one
            // anyway.
            if (ThrottleUtil.shouldSkip()) return;
            onIntensityChanged(1f * progress / adjustSeekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setEditing(true);
            // While the bar is dragged, the line control ignores touches. It is made touchable
            // again on stop.
            setControlTouchable(false);
            updateGuidelines();
            // Calls the getters with add=true, so the round and the auto or manual info exist
            // before onIntensityChanged looks them up with add=false.
            prepareStretch();
        }
    };

    private final SelectAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (pos, menu, view) -> {
        curMenu = menu;
        // Menu 1001 is manual and the other branch is auto (1000), matching the inner names in
        // initMenus.
        if (menu.id == 1001) {
            // 手动拉伸
            activity.dismissTips();

            // Turning multi-body off goes through the button's click handler, so its analytics and
            // guideline update run too.
            unselectMultiBody();
            updateMultiBodyButton(false);
            updateGuidelines();

            updateUI();
            updateControlBodyRect();
        } else {
            // Any adjusted manual stretch is committed before leaving manual mode, which makes it
            // its own undo entry.
            commitManualStretch();
            updateUI();

            updateMultiBodyButton(true);
            updateControlVisibility();

            // 自动拉伸
            int imageHeight = activity.imageTouchView.getImageHeight();
            // Stored detection is reused only when body data exists for this image and the image
            // height is unchanged since the last detection. Otherwise detection runs again, and
            // the height is recorded first.
            if (hasBodyData() && lastImageHeight == imageHeight) {
                showIdentifyView();
            } else {
                lastImageHeight = imageHeight;
                detectBody();
            }
        }
        onMenuChanged();

        Analytics.sendEvent("taller_" + menu.innerName, "2.1.0");
        if (activity.modelMode) {
            Analytics.sendEvent(String.format("model_taller_%s", menu.innerName), "2.1.0");
        }

        return true;
    };

    private final TallerControlView.ControlListener controlListener = new TallerControlView.ControlListener() {
        @Override
        public void onLineClick() {
        }

        @Override
        public void onTouchDown() {
            activity.setEditing(true);
            // The first touch with no manual stretch creates one at the current line positions.
            // Otherwise the last stretch is committed: if it was adjusted, a new ManualStretch is
            // appended, so this drag stacks on top of the earlier stretch instead of moving it.
            if (getManualStretch(false) == null) {
                addManualStretch();
                updateControlPos();
            } else {
                commitManualStretch();
            }
        }

        @Override
        public void onLineMove() {

        }

        @Override
        public void onTouchUp() {
            activity.setEditing(false);
            // On release the line positions are stored as fractions of image height in the last
            // manual stretch, and then the state is recorded for undo.
            updateStretchDistance(getManualStretch(false));
            pushStep();
        }

        @Override
        public void onLineRelease() {

        }
    };

    public EditStretchPanel(ImageEditActivity activity) {
        super(activity, DetectData.DetectType.BODY);
    }

    /**
     * A null menu counts as not auto.
     */
    private boolean isAutoMenu() {
        return curMenu != null && curMenu.id == 1000;
    }

    private void initMultiBodyButton() {
        multiBodyIv.setOnClickListener(view -> {
            // multiBodyClickCount is incremented on every toggle, both on and off.
            multiBodyClickCount += 1;

            // Turning on shows the person selector via checkMultiBody(true) and the bodies
            // tutorial. Turning off only deselects. Guidelines stay hidden while the button is
            // selected.
            if (!multiBodyIv.isSelected()) {
                activity.dismissTips();

                multiBodyIv.setSelected(true);
                checkMultiBody(true);
                showBodiesTutorial();
                updateGuidelines();
                Analytics.sendEvent("taller_multiple_on", "2.1.0");
            } else {
                multiBodyIv.setSelected(false);
                updateGuidelines();
                Analytics.sendEvent("taller_multiple_off", "2.1.0");
            }
        });
    }

    private void pushStep() {
        // The round is copied, so later edits to the live round do not change the recorded step. A
        // null round is recorded when no round exists, and applyStep treats that as deleting the
        // round.
        EditRound<RoundStretchInfo> round = RoundPool.getInstance().findStretchRound(getEditRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        // 记录撤销信息
        FuncStep<RoundStretchInfo> step = new FuncStep<>(4, round, EditStatus.selectedBody);
        steps.push(step);
        updateUndoRedo();
    }

    private void addRound(EditRound<RoundStretchInfo> round) {
        // Stores a copy so the step's own round stays unchanged in the history. It becomes
        // curRound only while the panel is showing.
        round = round.instanceCopy();
        RoundPool.getInstance().addStretchRound(round);
        if (isShowing()) {
            curRound = round;
        }
        if (round != null && round.editInfo != null) {
            // The copy's matrices are registered in MatrixPool so rendering can look them up by
            // id.
            List<EditMatrix> mats = round.editInfo.getAllMatrices();
            MatrixPool.getInstance().addMatrices(mats);
        }
    }

    private void applyStep(FuncStep<RoundStretchInfo> step) {
        // The body is switched first, so retargeting applies to the round that is present before
        // it is replaced or updated.
        switchBodyByStep(step);
        if (step == null || step.round == null) {
            deleteCurrentRound();
        } else {
            // With no current round, a copy of the step's round is added. With the same id, the
            // pooled round is updated in place. A round with a different id is left as it is.
            EditRound<RoundStretchInfo> round = getEditRound(false);
            if (round == null) {
                addRound(step.round);
            } else if (round.id == step.round.id) {
                updateRound(step.round);
            }
        }
        activity.requestRender();
    }

    /**
     * Used for redo while the panel is hidden. It re-adds a copy of the round, reloads the step's
     * round image, and then syncs the matrix view.
     */
    private void redoRoundStep(RoundStep<RoundStretchInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addStretchRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height, true);
        }
        // Runs later on the GL thread, after the texture change, so the image position it reads
        // matches the reloaded image. The isDestroyed check guards against the panel going away
        // before it runs.
        renderer.runOnGLThread(() -> {
            if (isDestroyed()) return;
            int[] rect = renderer.getTransformFilter().getImagePos();
            activity.getMatrixView().setImagePos(rect[0], rect[1], rect[2], rect[3], true);
            activity.requestRender();

        });
    }

    private void updateControlPos() {
        // With a manual stretch and the panel showing, the lines are placed from the stretch's
        // stored fractions. Otherwise they return to the control's original position.
        if (getManualStretch(false) != null && isShowing()) {
            updateControlByStretch();
            updateControlVisibility();
        } else {
            updateControlVisibility();
            controlView.setPos(controlView.getOriginalPos());
        }
    }

    private void updateTargetIndex(int person) {
        EditRound<RoundStretchInfo> round = getEditRound(false);
        if (round == null) {
            return;
        }
        // Every auto stretch of the current round is pointed at the same person. With no round,
        // nothing changes.
        for (AutoStretch autoInfo : round.editInfo.autoInfos) {
            autoInfo.targetIndex = person;
        }
    }

    private void commitManualStretch() {
        ManualStretch stretch = getManualStretch(false);
        // A missing or unadjusted stretch is left as it is, so repeated calls add no empty entries
        // or undo steps.
        if (stretch == null || !stretch.adjusted()) {
            return;
        }
        addManualStretch();

        updateUI();
        pushStep();
    }

    private void setControlTouchable(boolean touchable) {
        if (controlView != null) {
            controlView.setResponseTouch(touchable);
        }
    }

    private void showSwitchBodyTip() {
        String tip = getString(R.string.switch_body);
        // selectedBody is zero-based and the tip shows it one-based; for example, body 0 reads as
        // 1.
        tip = String.format(tip, EditStatus.selectedBody + 1);
        activity.showTip(true, tip);
    }

    private void switchBodyByStep(FuncStep<RoundStretchInfo> step) {
        // A null step means body 0. When the body already matches, nothing happens.
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }
        // While hidden, only the data and EditStatus change. While showing, the selection
        // rectangle, the stretch filter and the tip follow as well.
        if (!isShowing()) {
            updateTargetIndex(person);
            EditStatus.selectedBody = person;
            return;
        }

        updateTargetIndex(person);
        EditStatus.selectedBody = person;
        activity.getSelectRectView().setSelectRect(EditStatus.selectedBody);
        renderer.getStretchFilter().setSelectedBody(EditStatus.selectedBody);
        activity.dismissTips();
        showSwitchBodyTip();
    }

    /**
     * onUndo passes the step being undone as lastStep and the step before it as step.
     */
    private void undoRoundStep(RoundStep<RoundStretchInfo> lastStep, RoundStep step) {

        // Restores the earlier step's round image, or turns the round image off and refreshes the
        // texture when there is none.
        if (step != null && step.roundImage != null) {
            RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height, false);
        } else {
            renderer.setUseRoundImage(false);
            renderer.refreshTexture();
        }

        // With no undone step, every stretch round is cleared and the matrix view is not resynced.
        if (lastStep == null) {
            RoundPool.getInstance().clearStretchRound();
            return;
        }

        if (lastStep.round != null) {
            RoundPool.getInstance().deleteStretchRound(lastStep.round.id);
        }

        renderer.runOnGLThread(() -> {
            if (isDestroyed()) return;
            int[] rect = renderer.getTransformFilter().getImagePos();
            activity.getMatrixView().setImagePos(rect[0], rect[1], rect[2], rect[3], true);
            activity.requestRender();
        });
    }

    private void updateUI() {
        updateControlPos();
        updateSeekBar();
    }

    private void checkMultiBody(boolean multiBody) {
        // The first element is treated as the body count. When the data is missing or the count is
        // 0, the identify view is shown. The person selector appears only for more than one body.
        float[] bodyPos = DetectData.bodyFaceMap.get(getImageKey());
        if (bodyPos == null || bodyPos[0] == 0) {
            showIdentifyView();
        }
        boolean multiBodyDetect = bodyPos != null && bodyPos[0] > 1;
        if (!multiBodyDetect) {
            multiBodyIv.setVisibility(View.GONE);
        } else {
            multiBodyIv.setVisibility(View.VISIBLE);
            showPersonSelectView(bodyPos, multiBody);
        }
    }

    private void showCurrentRound() {
        // Points both filters at the edit round. onCompareTouch temporarily sets them to -1.
        renderer.getStretchFilter().setCurrentRound(getEditRoundId());
        renderer.getTransformFilter().setRoundId(getEditRoundId());
    }

    private void updateRound(EditRound<RoundStretchInfo> round) {
        // Expects the round to exist in the pool; applyStep calls this only when the current round
        // has the same id. Old matrices are swapped for new ones in MatrixPool, and the infos are
        // copied into the pooled round, which keeps the same object.
        EditRound<RoundStretchInfo> round1 = RoundPool.getInstance().findStretchRound(round.id);
        List<EditMatrix> oldMats = round1.editInfo.getAllMatrices();
        List<EditMatrix> newMats = round.editInfo.getAllMatrices();
        MatrixPool.getInstance().removeMatrices(oldMats);
        MatrixPool.getInstance().addMatrices(newMats);
        round1.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        round1.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    private void updateGuidelines() {
        if (controlView != null) {
            // Guidelines show only while the bar is not being dragged, multi-body is not selected
            // and no overlay is shown.
            boolean editStateShow = !adjustSb.isTouching() && !multiBodyIv.isSelected() && !activity.isOverlayShown();
            controlView.setShowGuidelines(editStateShow);
        }
    }

    private void updateControlVisibility() {
        if (controlView != null) {
            // The line control is visible only while showing with the manual menu (1001) selected.
            boolean show = isShowing() && curMenu != null && curMenu.id == 1001;
            controlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateStretchDistance(ManualStretch stretch) {
        if (stretch == null) {
            return;
        }
        // The image is centred vertically, so inset is half the spare height. For example, with a
        // container of 1000 and an image of 800, inset is 100. A top line at 300 gives distanceTop
        // 0.25, and a bottom line at 700 gives distanceBottom 1 - 600/800 = 0.25.
        int imageHeight = activity.imageTouchView.getImageHeight();
        float inset = (getContainer().getHeight() - imageHeight) * 0.5f;
        float pointTop = controlView.getLineTop();
        float pointBottom = controlView.getLineBottom();
        stretch.distanceTop = (pointTop - inset) / imageHeight;
        stretch.distanceBottom = 1 - (pointBottom - inset) / imageHeight;
    }

    private void updateControlByStretch() {
        ManualStretch stretch = getManualStretch(false);
        if (stretch == null) {
            return;
        }
        float scale_y = calcScaleY(stretch.intensity);
        float f_t = stretch.distanceTop;
        float f_b = stretch.distanceBottom;
        // The middle band grows by scale_y while the top and bottom bands keep their size, and
        // factor rescales the result back to the image height. With f_t = f_b = 0.25 and intensity
        // 1, scale_y is 1.5 and the total is 0.25 + 0.25 + 0.5 * 1.5 = 1.25, so factor is 0.8. On
        // an 800 image the lines land at inset + 160 and inset + 640.
        float factor = 1 / (f_t + f_b + (1 - f_t - f_b) * scale_y);
        int imageHeight = activity.imageTouchView.getImageHeight();
        float inset = (getContainer().getHeight() - imageHeight) * 0.5f;
        StretchEditInfo.TallerPos pos = new StretchEditInfo.TallerPos(
                inset + imageHeight * f_t * factor,
                inset + imageHeight * (1 - f_b * factor)
        );
        controlView.setPos(pos);
    }

    private void updateMultiBodyButton(boolean autoMenu) {
        float[] bodyPos = DetectData.bodyFaceMap.get(getImageKey());
        // Shown only on the auto menu with more than one detected body. INVISIBLE keeps its layout
        // space, unlike GONE.
        boolean multiBodyDetect = autoMenu && bodyPos != null && bodyPos[0] > 1;
        multiBodyIv.setVisibility(multiBodyDetect ? View.VISIBLE : View.INVISIBLE);
    }

    private void applyAutoStretch() {
        AutoStretch stretch = getAutoStretch(false);
        if (stretch == null) {
            return;
        }

        // 原始matrix
        EditMatrix rawMatrix = MatrixPool.getInstance().getMatrixById(stretch.id);
        if (rawMatrix == null) {
            rawMatrix = stretch.matrix;
            MatrixPool.getInstance().addMatrix(stretch.matrix);
        }
        float[] scale = calcAutoScale(stretch);
        float cx = getContainer().getWidth() * 0.5f;
        float cy = getContainer().getHeight() * 0.5f;
        // Scales about the container centre, using the factors from calcAutoScale.
        rawMatrix.matrix.setScale(scale[0], scale[1], cx, cy);
        activity.requestRender();
    }

    private void updateSeekBar() {
        if (curMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }

        adjustSb.setVisibility(View.VISIBLE);
        // Progress comes from the active menu's stretch, and a missing stretch shows 0. For
        // example, intensity 0.3 with max 100 gives 30.
        float curIntensity = 0f;
        if (curMenu.id == 1000) {
            AutoStretch stretch = getAutoStretch(false);
            if (stretch != null) {
                curIntensity = stretch.intensity;
            }
        } else if (curMenu.id == 1001) {
            ManualStretch stretch = getManualStretch(false);
            if (stretch != null) {
                curIntensity = stretch.intensity;
            }
        }
        adjustSb.setProgress((int) (adjustSb.getMax() * curIntensity));
    }

    private void onIntensityChanged(float intensity) {
        // Only existing stretches are changed; prepareStretch is what creates them.
        if (curMenu == null || renderer == null) {
            return;
        }
        if (curMenu.id == 1000) {
            AutoStretch stretch = getAutoStretch(false);
            if (stretch != null) {
                // Auto intensity is stored as given, and notifyChanged runs only on this path.
                stretch.intensity = intensity;
                applyAutoStretch();
                notifyChanged();
            }
        } else if (curMenu.id == 1001) {
            ManualStretch stretch = getManualStretch(false);
            if (stretch != null) {
                // Manual intensity is clamped first, so the resulting width-to-height ratio stays
                // between 1/3 and 3 times the original.
                stretch.intensity = clampIntensity(stretch, intensity);
                applyManualStretch();
            }
        }
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(steps.hasPrev(), steps.hasNext());
    }

    private void applyManualStretch() {
        ManualStretch stretch = getManualStretch(false);
        if (stretch == null) {
            return;
        }
        // Same matrix lookup and centre scaling as applyAutoStretch, followed by moving the lines
        // to match the stretched image.
        EditMatrix rawMatrix = MatrixPool.getInstance().getMatrixById(stretch.id);
        if (rawMatrix == null) {
            rawMatrix = stretch.matrix;
            MatrixPool.getInstance().addMatrix(stretch.matrix);
        }
        float[] scale = calcManualScale(stretch);
        float cx = getContainer().getWidth() * 0.5f;
        float cy = getContainer().getHeight() * 0.5f;
        rawMatrix.matrix.setScale(scale[0], scale[1], cx, cy);
        activity.requestRender();

        updateControlByStretch();
    }

    private void initTipView() {
        // Created once and added to the window's decor view, centred above the bottom bar. For
        // example, with a decor height of 2000 and the bar top at 1800, the bottom margin is 200
        // px plus 10 dp. The decor view must already be laid out for this to be correct.
        if (tipTv == null) {
            tipTv = new TextView(activity);
            tipTv.setTextColor(Color.parseColor("#FF6B6B6B"));
            tipTv.setTextSize(14);
            int padding = ScreenUtils.dpToPx(10);
            tipTv.setPadding(padding, padding, padding, padding);
            tipTv.setGravity(Gravity.CENTER);
            tipTv.setBackgroundResource(R.drawable.bg_toast_light);
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int[] location = new int[2];
            activity.bottomBar.getLocationOnScreen(location);
            int bottomMargin = decorView.getHeight() - location[1] + ScreenUtils.dpToPx(10);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = bottomMargin;
            decorView.addView(tipTv, lp);
            tipTv.setVisibility(View.INVISIBLE);
        }
    }

    private void initControlView() {
        // Created once to fill the container, and sized from the container and the rendered image
        // size.
        if (controlView == null) {
            controlView = new TallerControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            controlView.setVisibility(View.GONE);

            getContainer().addView(controlView, lp);

            Size renderSize = renderer.getTransformFilter().getImageSize();

            controlView.setResponseTouch(true);
            controlView.initSize(getContainer().getWidth(), getContainer().getHeight(), renderSize.getWidth(), renderSize.getHeight());
            controlView.setControlListener(controlListener);

            // The adjust rectangle is the image rectangle centred in the container. For example, a
            // 1080x1600 container with a 1080x1200 image gives (0, 200, 1080, 1400).
            float insetT = (getContainer().getHeight() - renderSize.getHeight()) * 0.5f;
            float insetB = insetT + renderSize.getHeight();
            float insetL = (getContainer().getWidth() - renderSize.getWidth()) * 0.5f;
            float insetR = insetL + renderSize.getWidth();
            controlView.setAdjustRect(new RectF(insetL, insetT, insetR, insetB));
        }
    }

    /**
     * 自动拉伸的Matrix
     */
    private float[] calcAutoScale(AutoStretch stretch) {
        // With no body data or a count of 0 or less, the scale is identity.
        float[] bodyPos = DetectData.bodyFaceMap.get(getImageKey());
        if (bodyPos == null || bodyPos[0] <= 0) {
            return new float[]{1f, 1f};
        }

        // Drops the count element and keeps only the point data for BodyStretchUtil.
        float[] rawPoints = new float[bodyPos.length - 1];
        System.arraycopy(bodyPos, 1, rawPoints, 0, rawPoints.length);
        int[] dst_image_pos = renderer.getTransformFilter().getImagePos();
        float imgL = dst_image_pos[0];
        float imgT = dst_image_pos[1];
        float imgW = dst_image_pos[2];
        float imgH = dst_image_pos[3];
        float scale = AutoStretchUtil.convertIntensity(stretch.getDrawIntensity());
        // The target height is (1 - ratio) times the image height. For example, a ratio of -0.1
        // with imgH 1000 gives 1100.
        float dstImgH = (1 - BodyStretchUtil.calcRatio(rawPoints, EditStatus.selectedBody, (int) imgW, (int) imgH, scale)) * imgH;
        RectF rawViewRect = MathUtil.fitCenter(imgL, imgT, imgW / imgH);
        RectF dstViewRect = MathUtil.fitCenter(imgL, imgT, imgW / dstImgH);
        // The scale factors are the size ratios of the rectangles fitted for the new aspect and
        // for the old one.
        float scaleX = dstViewRect.width() / rawViewRect.width();
        float scaleY = dstViewRect.height() / rawViewRect.height();
        if (dstImgH > imgT) {
            scaleX = dstViewRect.width() / rawViewRect.width();
        }
        return new float[]{scaleX, scaleY};
    }

    /**
     * 手动拉伸的Matrix
     */
    private float[] calcManualScale(ManualStretch stretch) {
        // Only the middle band fH is scaled. Height elements 1 and 5 and width elements 0 and 2 of
        // the matrix points give the current size. With rawH 1000, fH 0.5 and intensity 1, scaleY
        // is 1.5, so curImgH is 500 + 750 = 1250.
        float scaleY = calcScaleY(stretch.intensity);
        float fT = stretch.distanceTop;
        float fB = stretch.distanceBottom;
        float fH = 1 - fT - fB;

        float[] rawPoint = activity.getMatrixPoints(stretch.matrix.id);
        float rawW = rawPoint[2] - rawPoint[0];
        float rawH = rawPoint[5] - rawPoint[1];

        float curImgH = rawH - fH * rawH + fH * rawH * scaleY;
        Size renderSize = renderer.getRenderSize();
        float canvasW = renderSize.getWidth();
        float canvasH = renderSize.getHeight();
        // Both aspects are fitted into the render canvas. When the taller shape no longer fits, it
        // can shrink in width instead of growing in height.
        RectF rawViewRect = MathUtil.fitCenter(canvasW, canvasH, rawW / rawH);
        RectF dstViewRect = MathUtil.fitCenter(canvasW, canvasH, rawW / curImgH);
        float scaleX = dstViewRect.width() / rawViewRect.width();
        float scaleYt = dstViewRect.height() / rawViewRect.height();
        if (curImgH > renderSize.getHeight()) {
            scaleX = dstViewRect.width() / rawViewRect.width();
        }
        return new float[]{scaleX, scaleYt};
    }

    private void unselectMultiBody() {
        // Goes through the click handler so the same toggle-off path runs.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    private void selectDefaultMenu() {
        // Showing the panel always lands on the manual menu unless it is already selected.
        if (curMenu == null || curMenu.id != 1001) {
            menuAdapter.selectById(1001);
        }
    }

    private void prepareStretch() {
        if (curMenu == null) {
            return;
        }
        if (curMenu.id == 1000) {
            getAutoStretch(true);
        } else if (curMenu.id == 1001) {
            getManualStretch(true);
        }
    }

    private void checkStretchLimit() {
        ManualStretch stretch = getManualStretch(false);
        if (stretch == null) {
            return;
        }
        if (oriSize == null) {
            return;
        }
        // Uses the points returned for id -1 and compares their ratio to exactly 3x or 1/3 of the
        // original, within 1e-5. This catches intensities that clampIntensity has pinned at a
        // limit.
        float oriRatio = oriSize.getWidth() * 1f / oriSize.getHeight();
        float[] initPos = activity.getMatrixPoints(-1);
        float nowRatio = (initPos[2] - initPos[0]) / (initPos[5] - initPos[1]);
        boolean shortEnough = Math.abs(oriRatio * (1f / 3) - nowRatio) < 0.00001f;
        boolean longEnough = Math.abs(oriRatio * 3 - nowRatio) < 0.00001f;
        if (longEnough || shortEnough) {
            ToastUtils.show(getString(R.string.longer_legs_limit_tip));
            // Puts the bar back at the clamped intensity, so it shows the value actually applied.
            int progress = (int) (stretch.intensity * adjustSb.getMax());
            adjustSb.updateProgress(progress, false);
        }
    }

    private void showBodiesTutorial() {
        showTutorial(PanelType.BODIES);
    }

    private void clearMatrices(boolean init) {
        // Removes this round's matrices from the pool. With init set, it also resyncs the matrix
        // view on the GL thread.
        MatrixPool.getInstance().removeMatricesByRound(roundId);
        if (!init) return;
        renderer.runOnGLThread(() -> {
            int[] rect = renderer.getTransformFilter().getImagePos();
            activity.getMatrixView().setImagePos(rect[0], rect[1], rect[2], rect[3], true);
        });
    }

    private void updateControlBodyRect() {
        if (controlView == null) {
            return;
        }
        // A null body rectangle leaves the control's previous rectangle in place.
        RectF stretchFaceRect = activity.imageTouchView.getBodyRect();
        if (stretchFaceRect != null) {
            controlView.setBodyRect(stretchFaceRect);
        }
    }

    private ManualStretch addManualStretch() {
        // Creates the round if needed. The new stretch takes the current line positions and is
        // appended, so findLastManualInfo returns it.
        EditRound<RoundStretchInfo> round = getEditRound(true);
        ManualStretch stretch = new ManualStretch(round.id);
        updateStretchDistance(stretch);
        round.editInfo.addManualInfo(stretch);
        return stretch;
    }

    private void deleteCurrentRound() {
        // Matrix ids are read from the round info, so they are removed before the round itself is
        // deleted.
        RoundStretchInfo info = RoundPool.getInstance().getRoundStretchInfo(getEditRoundId());
        if (info != null) {
            List<Integer> matrixIds = info.getAllMatrixIds();
            MatrixPool.getInstance().removeMatrixByIds(matrixIds);
        }
        RoundPool.getInstance().deleteStretchRound(getEditRoundId());
        clearEditRound();
    }

    private void removeTipView() {
        if (tipTv == null) {
            return;
        }
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.removeView(tipTv);
        // Nulling lets initTipView create a fresh view on the next show.
        tipTv = null;
    }

    private void removeControlView() {
        if (controlView != null) {
            getContainer().removeView(controlView);
            // Nulling lets initControlView rebuild the control for the next show's sizes.
            controlView = null;
        }
    }

    private void logDoneEvents() {
        Analytics.sendEvent("taller_done", "2.1.0");

        List<EditRound<RoundStretchInfo>> rounds = RoundPool.getInstance().getStretchRoundList();
        List<AutoStretch> autos = new ArrayList<>();
        List<ManualStretch> manuals = new ArrayList<>();
        // Gathers stretches from every stretch round, not only the current one. At most one done
        // event is sent per kind.
        for (EditRound<RoundStretchInfo> round : rounds) {
            autos.addAll(round.editInfo.autoInfos);
            manuals.addAll(round.editInfo.manualInfos);
        }
        boolean auto = false;
        for (AutoStretch s : autos) {
            boolean edited = MathUtil.notEqual(s.intensity, 0.0f);
            if (edited) {
                auto = true;
                Analytics.sendEvent(String.format("taller_%s_done", "auto"), "2.1.0");
                Analytics.sendEvent(String.format("model_taller_%s_done", "auto"), "2.1.0");
                break;
            }
        }
        boolean manual = false;
        for (ManualStretch s : manuals) {
            if (s.adjusted()) {
                manual = true;
                Analytics.sendEvent(String.format("taller_%s_done", "manual"), "2.1.0");
                Analytics.sendEvent(String.format("model_taller_%s_done", "manual"), "2.1.0");
                break;
            }
        }
        if (manual || auto) {
            Analytics.sendEvent("taller_donewithedit", "2.1.0");
        }
    }

    /**
     * 如果没有，创建一个
     */
    private AutoStretch getAutoStretch(boolean add) {
        // With add false, a missing round yields null and nothing is created. Auto stretches are
        // looked up per selected body.
        EditRound<RoundStretchInfo> round = getEditRound(add);
        if (round == null) {
            return null;
        }
        AutoStretch stretch = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (stretch == null && add) {
            stretch = new AutoStretch(round.id);
            stretch.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(stretch);
        }
        return stretch;
    }

    private ManualStretch getManualStretch(boolean add) {
        EditRound<RoundStretchInfo> round = getEditRound(add);
        if (round == null) {
            return null;
        }
        // Manual edits always target the last manual info. A new one is created only when none
        // exists and add is true.
        ManualStretch lastStretch = round.editInfo.findLastManualInfo();
        if (lastStretch == null && add) {
            lastStretch = addManualStretch();
        }
        return lastStretch;

    }

    private float clampIntensity(ManualStretch stretch, float intensity) {
        float scaleY = calcScaleY(intensity);
        float fT = stretch.distanceTop;
        float fB = stretch.distanceBottom;
        float fH = 1 - fT - fB;
        float[] rawPoint = activity.getMatrixPoints(stretch.matrix.id);
        float rawW = rawPoint[2] - rawPoint[0];
        float rawH = rawPoint[5] - rawPoint[1];
        // This is the band's height change: fH * rawH * (scaleY - 1). For example, rawH 1000, fH
        // 0.5 and intensity 1 give +250.
        float curImgH = fH * rawH * scaleY - fH * rawH;

        if (oriSize == null) {
            oriSize = activity.imageTouchView.getOriginalSize();
        }
        // For example, with oriRatio 0.75, rawW 750 and rawH 1000, the bounds are 750 / 2.25 -
        // 1000 ≈ -667 and 750 / 0.25 - 1000 = 2000.
        float oriRatio = oriSize.getWidth() * 1f / oriSize.getHeight();
        // The two bounds passed to MathUtils.clamp are the height changes at which width/height reaches
        // three times and one third of the original ratio. The result is then turned back into an
        // intensity by inverting calcScaleY: intensity = (scaleY - 1) / 0.5.
        Float diffH = MathUtils.clamp(curImgH, rawW / (oriRatio * 3) - rawH, rawW / (oriRatio * (1f / 3)) - rawH);
        curImgH = fH * rawH + diffH;

        // Within the bounds the input comes back unchanged. For example, a +250 change on a 500
        // band gives (750 / 500 - 1) / 0.5 = 1.
        scaleY = (curImgH / (rawH * fH) - 1) / 0.5f;
        return scaleY;
    }

    private float calcScaleY(float intensity) {
        // Linear mapping: intensity 0 gives 1, 1 gives 1.5 and -1 gives 0.5.
        return 1.0f + 0.5f * intensity;
    }

    private void initMenus() {
        List<MenuBean> menus = new ArrayList<>(2);
        menus.add(new MenuBean(1000, getString(R.string.menu_longer_legs_auto), R.drawable.selector_stretch_legs_auto_menu, "auto"));
        menus.add(new MenuBean(1001, getString(R.string.menu_longer_legs_manual), R.drawable.selector_function_manual, "manual"));
        menuAdapter = new MenuAdapter();
        // Each menu item takes an equal share of the screen width, which is half for two items.
        // Change animations are turned off for the recycler.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menus.size());
        menuAdapter.setItemMargin(0);
        menuAdapter.setData(menus);
        menuAdapter.setOnItemSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private boolean hasBodyData() {
        // Any entry counts, including one with a body count of 0.
        return DetectData.bodyFaceMap.get(getImageKey()) != null;
    }


    @Override
    protected void initView() {
        panelLayout = (ConstraintLayout) panelView;
        adjustSb.setSeekBarListener(seekBarListener);
        initMenus();
    }

    @Override
    protected PersonSelectView showPersonSelectView(float[] bodyPos, boolean multiBody) {
        // Replaces the text of the child tagged "tip" to suit multi-body or single-body selection.
        PersonSelectView multiBodySelectView = super.showPersonSelectView(bodyPos, multiBody);
        TextView tip = multiBodySelectView.findViewWithTag("tip");
        if (tip != null) {
            tip.setText(multiBody ? R.string.longer_legs_multi_tip : R.string.choose_body_tip);
        }
        return multiBodySelectView;
    }

    @Override
    public void onRedo(EditStep step) {
        // Handles a null step or type 4. While hidden, the passed RoundStep is replayed. While
        // showing, the panel's own history advances and the argument is not used.
        if (step == null || step.editType == 4) {
            if (!isShowing()) {
                redoRoundStep((RoundStep<RoundStretchInfo>) step);
            } else {
                applyStep(steps.next());
                updateUndoRedo();
                updateUI();
                updateControlBodyRect();
            }
        }
    }

    @Override
    public void onRestoreStep(RoundStep step) {
        // Only the round is restored, as a copy, and no image or matrix work is done.
        if (step.round != null) {
            RoundPool.getInstance().addStretchRound(step.round.instanceCopy());
        }
    }

    @Override
    public void collectSaveEvents() {
        // Like logDoneEvents, this looks at every stretch round. An auto stretch with non-zero
        // intensity or an adjusted manual stretch counts as an edit.
        if (!isUsed()) return;
        List<EditRound<RoundStretchInfo>> rounds = RoundPool.getInstance().getStretchRoundList();
        List<AutoStretch> autos = new ArrayList<>();
        for (EditRound<RoundStretchInfo> round : rounds) {
            autos.addAll(round.editInfo.autoInfos);
        }
        List<ManualStretch> manuals = new ArrayList<>();
        for (EditRound<RoundStretchInfo> round : rounds) {
            manuals.addAll(round.editInfo.manualInfos);
        }
        boolean auto = false;
        for (AutoStretch s : autos) {
            boolean edited = MathUtil.notEqual(s.intensity, 0.0f);
            if (edited) {
                auto = true;
                break;
            }
        }
        boolean manual = false;
        for (ManualStretch s : manuals) {
            if (s.adjusted()) {
                manual = true;
                break;
            }
        }
        if (auto) {
            Analytics.sendEvent("savewith_taller_auto", "2.1.0");
        }
        if (manual) {
            Analytics.sendEvent("savewith_taller_manual", "2.1.0");
        }
        if (manual || auto) {
            Analytics.sendEvent("savewith_taller", "2.1.0");
            recordFeature(9);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        showTutorialIfNeeded(getPanelType());
        // The control and tip views are created before anything that uses them. pushStep then
        // records the entry state as the base of the panel's undo history.
        initControlView();
        initTipView();

        selectDefaultMenu();

        updateControlBodyRect();
        pushStep();
        showCurrentRound();
        updateGuidelines();
        initMultiBodyButton();
        updateUI();
        updateUndoRedo();

        Analytics.sendEvent("taller_enter", "2.1.0");
    }

    @Override
    public void onImageTransform() {
        if (!isShowing()) return;
        updateControlBodyRect();
    }

    @Override
    public void commitEdit() {
        // Commits an adjusted manual stretch as its own entry with an undo step.
        commitManualStretch();
    }

    @Override
    public void onPreviewCommit() {
        if (!isShowing()) return;
        commitManualStretch();
    }

    @Override
    public void cancelMultiBody() {
        if (!isShowing()) return;
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public boolean isCompareEnabled() {
        // With edits present, comparing is off in manual mode. In auto mode it is on unless the
        // multi-body button is both shown and selected.
        if (!isUsed()) return super.isCompareEnabled();
        if (isAutoMenu()) {
            return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
        } else {
            return false;
        }
    }

    @Override
    public void onUndo(EditStep step, EditStep lastStep) {
        if (!isShowing()) {
            // While hidden, only type-4 steps are replayed. While showing, the panel's own history
            // steps back.
            boolean needHandle = step != null && step.editType == 4;
            if (needHandle) {
                undoRoundStep((RoundStep<RoundStretchInfo>) step, (RoundStep<RoundStretchInfo>) lastStep);
            }
        } else {
            applyStep(steps.prev());
            updateUndoRedo();
            updateUI();
            updateControlBodyRect();
        }
    }

    @Override
    protected void resetRenderIndex() {
        if (renderer != null) {
            // An index of -1 clears the stretch filter's highlight.
            renderer.getStretchFilter().setHighlightIndex(-1);
        }
    }

    @Override
    protected void onDetectResult(boolean enter) {
        // Detection results matter only on the auto menu, where they decide between the identify
        // view and the person selector.
        if (!isAutoMenu()) {
            return;
        }
        checkMultiBody(false);
    }

    @Override
    public int getEditType() {
        return 4;
    }

    @Override
    protected void onCancel() {
        // Drops the panel's own undo history on leaving without keeping changes.
        steps.clear();
        Analytics.sendEvent("taller_back", "2.1.0");
    }

    @Override
    protected void onDone() {
        // Clears the history, removes this round's matrices and resyncs the matrix view before
        // sending done analytics.
        steps.clear();
        clearMatrices(true);
        logDoneEvents();
    }

    @Override
    protected void onRelease() {
        // Removes the round's matrices without touching the matrix view.
        clearMatrices(false);
    }

    @Override
    public PanelType getPanelType() {
        // bodiesMode switches the guide to the bodies tutorial.
        if (bodiesMode) {
            return PanelType.BODIES;
        }
        return PanelType.TALLER;
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected int getStubId() {
        return R.id.stub_stretch_panel;
    }

    @Override
    protected void onSelectBody(int bodyPIdx) {
        // Negative indices and the already selected body are ignored. Otherwise all auto stretches
        // are retargeted, the filter follows and the change is recorded for undo.
        if (bodyPIdx < 0 || EditStatus.selectedBody == bodyPIdx) return;
        updateTargetIndex(bodyPIdx);
        EditStatus.selectedBody = bodyPIdx;
        renderer.getStretchFilter().setSelectedBody(EditStatus.selectedBody);

        updateUI();
        pushStep();
    }

    @Override
    protected EditRound<RoundStretchInfo> createRound(int id) {
        // The new round is added to the pool at once, so lookups by id find it.
        EditRound<RoundStretchInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStretchInfo(round.id);
        RoundPool.getInstance().addStretchRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteStretchRound(id);
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        if (renderer == null) {
            return;
        }
        // On press both filters drop the round (-1) to show the image without this stretch. On
        // release the round is restored and guidelines are updated again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            renderer.getTransformFilter().setRoundId(-1);
            renderer.getStretchFilter().setCurrentRound(-1);
            activity.setHiddenRound(getEditRoundId());
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            renderer.getTransformFilter().setRoundId(getEditRoundId());
            renderer.getStretchFilter().setCurrentRound(getEditRoundId());
            activity.setHiddenRound(-1);
            updateGuidelines();
        }
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        float[] bodyPos = DetectData.bodyFaceMap.get(getImageKey());
        // Shown only when body data exists with a count of 0 or less. Missing data returns null.
        // The view is aligned to the menu recycler's second child.
        if (bodyPos != null && bodyPos[0] <= 0) {
            activity.dismissTips();
            IdentifyControlView identifyView = super.showIdentifyView();
            alignIdentifyView(identifyView, menusRv.getChildAt(1));
            return identifyView;
        }
        return null;
    }

    @Override
    protected void onHide() {
        super.onHide();

        // Points the filters at the edit round again so the result keeps rendering after the panel
        // closes.
        showCurrentRound();
        updateControlVisibility();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);

        removeTipView();
        removeControlView();

        // Forces a fresh detection the next time auto is chosen. oriSize is reloaded on the next
        // clamp.
        lastImageHeight = -1;
        oriSize = null;
        renderer.getStretchFilter().reset();
    }
}
