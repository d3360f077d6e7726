/*
 * Runs a relighting editor panel that hosts a preset sub-panel and a manual sub-panel behind a
 * switch button, and keeps the current settings in a RoundRelightInfo whose copies go to the
 * renderer's relight filter. Each edit becomes a RelightStep on a panel-local StepStacker, so undo
 * and redo while the panel is showing restore earlier copies. On confirm, the settings are saved
 * as an EditRound in RoundPool, and a RoundStep carrying the saved image path is handed to the
 * activity. onLayout starts a session: defaults, sub-panel layout, a captured frame for face data,
 * the face-detect hint, then the face overlay and the choice of preset or manual mode. The rest
 * reports analytics on enter, back, done and save, and decides whether a pro-only effect is in use
 * for the menu badge.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.ChannelHelper;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.save.ImageSaveHelper;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.RelightPresetBean;
import app.billing.VipManager;
import com.weltetec.xt.manager.RecommendManager;
import com.weltetec.xt.manager.TutorialHelper;
import app.billing.EventReporter;
import com.weltetec.xt.manager.resource.RelightPresetManager;
import com.weltetec.xt.render.core.editor.RenderHelper;
import com.weltetec.xt.render.common.face.model.FaceInfo;
import app.gl.GlUtil;
import com.weltetec.xt.dialog.RecommendDialog;
import com.weltetec.xt.dialog.LoadingDialog3;
import app.util.ThreadUtils;
import app.util.GeometryUtil;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ScreenUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.IdGenerator;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.relight.Relight;
import com.weltetec.xt.model.image.relight.RelightManualModel;
import com.weltetec.xt.model.image.relight.RelightPresetModel;
import com.weltetec.xt.model.image.relight.RelightStep;
import com.weltetec.xt.model.image.relight.RoundRelightInfo;
import com.weltetec.xt.model.relight3d.eye.EyeLightScheme;
import com.weltetec.xt.model.relight3d.face.FaceLightScheme;
import com.weltetec.xt.prefs.TutorialPrefs;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.relight.RelightControlView2;
import com.weltetec.xt.type.PanelType;
import com.weltetec.xt.vision.model.image.ImageData;
import com.weltetec.xt.vision.util.ImageDataUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle comes from BaseEditPanel callbacks. onCreateView builds the sub-panels, onLayout
 * starts a session, onConfirm ends it with a save, and onReset and onDismiss drop state. Undo
 * arrives through onStepChanged and redo through onStepApplied.
 */
@SuppressLint("NonConstantResourceId")
@Deprecated
public class EditRelightPanel extends BaseEditPanel {

    /** 控制预设 和 手动调节的切换按钮 */
    @BindView
    ImageView ivSwitch;

    /**
     * Tracks which sub-panel is visible: 0 is preset (switchToPreset) and 1 is manual
     * (switchToManual). It is kept apart from roundInfo.relightType, which only setManualType,
     * setPresetType and resetToDefault change.
     */
    @Relight.Type
    private int switchState = 0;

    /**
     * Requires roundInfo to be set. onReset nulls it, and resetToDefault in the next onLayout sets
     * it again.
     */
    int getRelightType() {
        return roundInfo.relightType;
    }

    private RelightPresetPanel presetPanel;

    private RelightManualPanel manualPanel;

    /**
     * The live settings. Before they are stored in a step, queued to the renderer or put in a
     * saved round, they go through instanceCopy. stepForward and stepBackward replace this field
     * rather than editing it.
     */
    private RoundRelightInfo roundInfo;

    /**
     * Panel-local undo history. pushCurrentStep adds entries, and stepBackward and stepForward
     * move through them. Its hasPrev decides whether onConfirm saves an image at all. onReset
     * clears it.
     */
    private final StepStacker<RelightStep> stepStacker = new StepStacker<>();

    /**
     * Detected faces, used for the overlay points and the face-count analytics. It is exposed as
     * the same list through getFaceInfos and cleared in onReset.
     */
    private final List<FaceInfo> faceInfos = new ArrayList<>();

    /**
     * Passed with eyeSchemes to updateFace when a restored step has no faces yet but faces are
     * known.
     */
    private List<FaceLightScheme> faceSchemes;

    private List<EyeLightScheme> eyeSchemes;

    /**
     * Makes applyFeatureIntent act once per panel instance; nothing in this class sets it back to
     * false.
     */
    private boolean entered;

    /** 显示人脸位置的view */
    private RelightControlView2 controlView;

    /**
     * Called from onShow, so it reports on every showing of the panel, not only the first.
     */
    private void trackEditBack() {
        // prelit事件
        if (activity.editMedia != null
                && activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromRelightStrategy()) {
            EventReporter.report("prelit_home_editback", "3.0.0");
        }

        EventReporter.report("relight2_back", "4.3.0");
    }

    /**
     * Reports done events for the mode in roundInfo.relightType. For manual mode, four flags (face
     * lights > 0, eye lights > 0, background, atmosphere) are matched against fifteen exact
     * combinations, so at most one combination event fires and none fires when all four are off.
     * Example: 2 face lights, 0 eye lights, background on, atmosphere off gives only "face&BG".
     */
    private void trackDoneEvents() {
        EventReporter.report("relight2_done", "4.3.0");

        if (roundInfo != null) {
            if (roundInfo.relightType == 0 && roundInfo.presetModel.hasEffect()) {

                EventReporter.report("relight2_donewithedit_presets2", "4.3.0");

                // The preset name is looked up from the id. If no preset is found, no name-based
                // or adjust events are sent.
                RelightPresetBean presetBean = RelightPresetManager.getPreset(roundInfo.presetModel.presetId);
                if (presetBean != null) {
                    if (presetBean.isHot()) {
                        EventReporter.report("relight_preset_hot_" + presetBean.getName() + "_done", "4.3.0");
                    } else {
                        EventReporter.report("relight_preset_" + presetBean.getName() + "_done", "4.3.0"); // done是完成时上报，可以分
                    }
                    if (presetPanel != null && presetPanel.editSaved) {
                        EventReporter.report("relight_presets2_adjust_done", "4.3.0");
                    }
                }
            }
            if (roundInfo.relightType == 1 && roundInfo.manualModel.hasAnyEffect()) {

                EventReporter.report("relight2_downwithedit_manual", "4.3.0");

                int faceLightCount = roundInfo.manualModel.effectiveFaceLightCount();
                int eyelightCount = roundInfo.manualModel.effectiveEyelightCount();
                boolean bgEffect = roundInfo.manualModel.hasBgLightEffect();
                boolean ambEffect = roundInfo.manualModel.hasAtmosphereLightEffect();

                if (faceLightCount > 0 && eyelightCount == 0 && !bgEffect && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face", "4.3.0");
                }

                if (eyelightCount > 0 && faceLightCount == 0 && !bgEffect && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_eye", "4.3.0");
                }

                if (ambEffect && faceLightCount == 0 && eyelightCount == 0 && !bgEffect) {
                    EventReporter.report("relight2_donewithedit_manual_atm", "4.3.0");
                }

                if (bgEffect && faceLightCount == 0 && eyelightCount == 0 && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_BG", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount > 0 && !bgEffect && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face&eye", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount == 0 && !bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face&atm", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount == 0 && bgEffect && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face&BG", "4.3.0");
                }

                if (faceLightCount == 0 && eyelightCount > 0 && !bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_eye&atm", "4.3.0");
                }

                if (faceLightCount == 0 && eyelightCount > 0 && bgEffect && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_eye&BG", "4.3.0");
                }

                if (faceLightCount == 0 && eyelightCount == 0 && bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_atm&BG", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount > 0 && !bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face&eye&atm", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount > 0 && bgEffect && !ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face&eye&BG", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount == 0 && bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_face&atm&BG", "4.3.0");
                }

                if (faceLightCount == 0 && eyelightCount > 0 && bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_eye&atm&BG", "4.3.0");
                }

                if (faceLightCount > 0 && eyelightCount > 0 && bgEffect && ambEffect) {
                    EventReporter.report("relight2_donewithedit_manual_all", "4.3.0");
                }

                // One event per scheme in the list, whether or not that scheme has an effect.
                if (roundInfo.manualModel.eyeLightSchemes != null) {
                    for (EyeLightScheme scheme : roundInfo.manualModel.eyeLightSchemes) {
                        EventReporter.report(String.format("relight_catchlight_%s_done", scheme.eyelightID), "4.3.0");
                    }
                }

                // The head count is capped at 2, so three detected faces report head_2.
                int detectFaceCount = faceInfos.size();
                EventReporter.report("relight2_donewithedit_head_" + Math.min(detectFaceCount, 2), "4.3.0");
                int editFaceCount = 0;
                // Bounded by faceCount and indexes both scheme lists, so both lists must hold at
                // least faceCount entries. A face counts as edited if either its face light or its
                // eye light has an effect.
                for (int i = 0; i < roundInfo.manualModel.faceCount; i++) {
                    if (roundInfo.manualModel.faceLightSchemes.get(i).hasEffect()
                            || roundInfo.manualModel.eyeLightSchemes.get(i).hasEffect()) {
                        editFaceCount++;
                    }
                }
                // Examples: 1 face with none edited gives head_1_done0, and 3 faces with 2 edited
                // give head_2_done2. One face with one edit sends nothing here.
                if (detectFaceCount == 1 && editFaceCount == 0) {
                    EventReporter.report("relight2_donewithedit_head_1_done0", "4.3.0");
                } else if (detectFaceCount > 1) {
                    if (editFaceCount == 1) {
                        EventReporter.report("relight2_donewithedit_head_2_done1", "4.3.0");
                    } else if (editFaceCount > 1) {
                        EventReporter.report("relight2_donewithedit_head_2_done2", "4.3.0");
                    }
                }
            }
        }

        // Unlike the branches above, these flags ignore relightType and check for null models, so
        // both can be true at once.
        boolean hasPresetEffect = roundInfo != null && roundInfo.presetModel != null && roundInfo.presetModel.hasEffect();
        boolean hasManualEffect = roundInfo != null && roundInfo.manualModel != null && roundInfo.manualModel.hasAnyEffect();
        trackUpdateDone(41, hasPresetEffect, hasManualEffect);
    }

    private void preloadRelightData() {
        // Runs on a background thread from the constructor, so preset data loads before the panel
        // is first laid out.
        ThreadUtils.runBackground(() -> RelightPresetManager.getInstance().preload());
    }

    /**
     * Operations stay disabled until the save finishes. The round is a copy of roundInfo and is
     * added to RoundPool before saving starts. callback gets the result of renderBitmap from
     * onBitmapReady, or false when the save fails.
     */
    private void saveRelightImage(Consumer<Boolean> callback) {
        // setOperationEnabled(false) returns a token. On success, operations are turned back on
        // only if activity.iconsRequestId still equals it.
        final int sessionId = activity.setOperationEnabled(false);
        // Reuses roundInfo.roundId, so the saved round and the pool entry share the id that
        // applyUndoStep later deletes by.
        EditRound<RoundRelightInfo> round = new EditRound<>(roundInfo.roundId);
        round.editInfo = roundInfo.instanceCopy();
        RoundStep<RoundRelightInfo> step = new RoundStep<>(getEditType(), round, null);
        // The round joins the pool before the save begins, so hasUnsavedEffect and onSave already
        // see it while the image is written.
        RoundPool.getInstance().addRelightRound(round);
        // Cleared again in both onFailed and onSuccess.
        activity.savingImage = true;
        activity.getImageSaveHelper().save(new ImageSaveHelper.SaveCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap, int photoFormat, int jpgQuality) {
                if (isReleased()) {
                    return;
                }
                // The live relight info on the filter is cleared before the bitmap is rendered.
                // The caller's callback gets renderBitmap's boolean result, and nothing happens if
                // editor is null.
                if (editor != null) {
                    editor.getRelightFilter().setRelightInfo(null);
                    editor.renderBitmap(bitmap, aBoolean -> callback.accept(aBoolean));
                }
            }

            @Override
            public void onFailed() {
                if (isReleased()) {
                    return;
                }
                // On failure, operations are re-enabled without the token check, and the caller
                // still gets false, so onConfirm still completes.
                activity.runOnUiThread(() -> {
                    ToastUtils.show(getString(R.string.image_save_image_failed));
                    activity.setOperationEnabled(true);
                    activity.savingImage = false;
                    callback.accept(false);
                });
            }

            @Override
            public void onSuccess(String path, int photoFormat, int jpgQuality) {
                if (isReleased()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Attaching the saved path lets restoreRoundStep and applyUndoStep later
                    // reload this exact image through waitForImageSave.
                    step.roundImage = new RoundStep.RoundImage(path, photoFormat, jpgQuality);
                    activity.addRoundStep(step);
                    // Pending activity tasks run before operations are re-enabled and before the
                    // activity is told the panel saved.
                    if (activity.hasPendingTask()) {
                        activity.runPendingTask();
                    }
                    if (sessionId == activity.iconsRequestId) {
                        activity.setOperationEnabled(true);
                    }
                    activity.savingImage = false;
                    activity.onPanelSaved(EditRelightPanel.this);
                });
            }
        });
    }

    /**
     * Used when a redo step arrives while the panel is hidden. It puts a copy of the round back in
     * the pool and reloads the step's saved image. A null step, round or image part is skipped.
     */
    private void restoreRoundStep(RoundStep<RoundRelightInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addRelightRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            waitForImageSave(step.roundImage.path);
        }
    }

    /**
     * Redo within the panel. With no next entry it reports through ArgumentChecker and leaves
     * everything unchanged.
     */
    private void stepForward() {
        if (!stepStacker.hasNext()) {
            ArgumentChecker.check(false, "");
            return;
        }
        // 实际前进
        RelightStep next = stepStacker.next();
        roundInfo = next.relightInfo.instanceCopy();
        // 处理人脸未加载完成的case
        if (roundInfo.manualModel.faceCount <= 0 && faceInfos.size() > 0) {
            // Example: a step pushed by resetToDefault before detection finished has faceCount 0.
            // With two faces now known, updateFace(2, ...) fills it in before the step is
            // rendered.
            roundInfo.manualModel.updateFace(faceInfos.size(), faceSchemes, eyeSchemes);
        }

        // The renderer is updated first, then both sub-panels receive the restored models.
        applyRelightInfo();
        presetPanel.setModel(roundInfo.presetModel);
        manualPanel.setModel(roundInfo.manualModel);
    }

    private void releaseControlView() {
        if (controlView != null) {
            controlView.release();
            controlView = null;
        }
    }

    private void resetSwitch() {
        // Only the icon and the preset sub-panel are reset. switchState and roundInfo stay as they
        // were for the next showing.
        ivSwitch.setSelected(false);
        presetPanel.onHide();
    }

    /**
     * Creates the overlay lazily and only when the panel is showing, at least one face is known
     * and activity.controlLayout exists. The overlay is added to getContainer() with touch
     * disabled, so it only draws.
     */
    private void updateControlView() {
        if (isHidden() || faceInfos.isEmpty()) return;
        if (activity.controlLayout == null) return;

        if (controlView == null) {
            controlView = new RelightControlView2(activity);
            controlView.setDisableTouchEvent(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP;
            getContainer().addView(controlView, params);
        }

        if (editor != null) {
            // The four viewport values go to the activity's transform helper. The overlay then
            // gets that helper plus the container size and the viewport's last two values.
            int[] bound = editor.getRenderHelper().getViewport();
            activity.getTransformHelper().setViewport(bound[0], bound[1], bound[2], bound[3]);
            controlView.setTransformHelper(activity.getTransformHelper());
            controlView.setViewport(getContainer().getWidth(), getContainer().getHeight(), bound[2], bound[3]);
        }

        List<RelightControlView2.RelightFacePoint> items = buildControlItems();
        // An empty list leaves any previously set points in place.
        if (!items.isEmpty() && controlView != null) {
            controlView.setFacePoints(items);
        }
    }

    /**
     * Calls back only when the session did not come from a recommendation or the bean is invalid.
     * A null bean or a hidden panel ends with no callback. For a valid recommendation, it either
     * shows the promotional dialog (when none was shown and the bean has one) or shows the
     * tutorial directly, which bypasses the TutorialPrefs check in applyTutorial.
     */
    private void checkFeatureRecommend(PanelType panelType, Consumer<Object> callback) {
        RecommendManager.loadRecommend(recommendBean -> {
            if (recommendBean == null) return;
            if (isHidden()) {
                return;
            }
            if (activity.editMedia != null && activity.editMedia.featureIntent != null
                    && activity.editMedia.featureIntent.fromRecommend() && RecommendManager.isValid(recommendBean)) {
                if (!activity.promotionShown && recommendBean.hasPromotional) {
                    activity.setPopupShowing(true);
                    RecommendDialog dialog = new RecommendDialog(activity);
                    dialog.setRecommendBean(recommendBean);
                    dialog.setClosable(false);
                    dialog.setOnCloseListener(() -> activity.setPopupShowing(false));
                    dialog.show();
                    RecommendManager.markShown(recommendBean);
                    return;
                }
                if (panelType != null) {
                    String tutorialContent = "tutorials_" + panelType.getName();
                    activity.showTutorial(TutorialHelper.getTutorial(panelType), tutorialContent);
                }
                return;
            }
            callback.accept(null);
        });
    }

    /**
     * The "identifying faces" hint shown during detectFace. Its cancel button dismisses the hint
     * and clicks the activity's cancel button, leaving the panel.
     */
    private HighlightView createDetectView() {
        String text = getString(R.string.image_face_identifying);
        final HighlightView detectView = new HighlightView(activity, R.layout.view_image_identifying);
        detectView.prepare();
        TextView tvTip = detectView.findViewById(R.id.tv_tip);
        tvTip.setText(text);
        detectView.findViewById(com.weltetec.moledetect.R.id.tv_cancel).setOnClickListener(v -> {
            detectView.dismiss();
            activity.opCancelIv.callOnClick();

            if (!TextUtils.isEmpty("relight_detect_pop_cancel")) {
                EventReporter.report("relight_detect_pop_cancel", "4.3.0");
            }
        });
        // Posted with zero delay so it runs after the hint has been shown. The cancel button is
        // highlighted only if both the hint and the panel are still showing by then.
        ThreadUtils.runUiDelayed(() -> {
            if (detectView.isShowing() && isShowing()) {
                HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder()
                        .setTarget(activity.opCancelIv, HighlightView.HighlightShape.Rectangle);
                builder.setAlpha(0.69f);
                builder.setCornerRadius(ScreenUtils.dpToPx(6.0f));
                builder.apply(detectView);
                detectView.invalidate();
            }
        }, 0L);
        return detectView;
    }

    private LoadingDialog3 createLoadingDialog() {
        // The dialog is shown at once, and every caller must call dismissDialog on it.
        LoadingDialog3 dialog1 = new LoadingDialog3(activity);
        dialog1.showDialog();
        return dialog1;
    }

    private void switchToManual() {
        // Only the visible sub-panel changes here; roundInfo.relightType is left to setManualType.
        switchState = 1;
        ivSwitch.setSelected(true);
        manualPanel.show();
        presetPanel.hide();
    }

    private void switchToPreset() {
        switchState = 0;
        ivSwitch.setSelected(false);
        presetPanel.show();
        manualPanel.hide();
        // Unlike switchToManual, this also refreshes the activity's edit state.
        activity.refreshEditState();
    }

    private void showTutorial(PanelType panelType) {
        // applyTutorial runs only if checkFeatureRecommend calls back, which it skips when a
        // recommendation dialog or tutorial was shown instead.
        checkFeatureRecommend(panelType, o -> applyTutorial(panelType));
    }

    /**
     * Reads the requested frame as RGBA, 4 bytes per pixel, and gives it to the relight filter as
     * face data. For example, 1080x1440 gives 6,220,800 bytes. Any error goes to ArgumentChecker
     * instead of stopping the render thread.
     */
    private void bindFrameCallback() {
        editor.getRenderHelper().requestFrame(new RenderHelper.FrameCallback() {
            @Override
            protected void onFrame(int fbo, int width, int height) {
                try {
                    ByteBuffer buffer = GlUtil.readPixels(fbo, 0, 0, width, height);
                    byte[] bytes = new byte[width * height * 4];
                    buffer.get(bytes);
                    ImageData imageData = ImageDataUtil.fromRgba(bytes, width, height);
                    editor.getRelightFilter().setFaceData(imageData);
                } catch (Throwable e) {
                    ArgumentChecker.handleException(e);
                }
            }
        });
    }

    /**
     * Undo while the panel is hidden. The editor goes back to the previous step's saved image, or
     * to its original image if there is none. Then this step's round leaves the pool, and a null
     * step clears every relight round.
     */
    private void applyUndoStep(RoundStep<RoundRelightInfo> step /*应用这个的结果*/, RoundStep<RoundRelightInfo> previousStep /*上一个结果*/) {
        if (previousStep != null && previousStep.roundImage != null) {
            waitForImageSave(previousStep.roundImage.path);
        } else {
            editor.resetImage();
        }
        if (step == null) {
            RoundPool.getInstance().clearRelightRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteRelightRound(step.round.id);
        }
    }

    /**
     * Undo within the panel, mirroring stepForward. With no previous entry it reports through
     * ArgumentChecker and changes nothing.
     */
    private void stepBackward() {
        if (!stepStacker.hasPrev()) {
            ArgumentChecker.check(false, "");
            return;
        }
        // 实际后退
        RelightStep prev = stepStacker.prev();
        roundInfo = prev.relightInfo.instanceCopy();
        // 处理人脸未加载完成的case
        if (roundInfo.manualModel.faceCount <= 0 && faceInfos.size() > 0) {
            roundInfo.manualModel.updateFace(faceInfos.size(), faceSchemes, eyeSchemes);
        }

        applyRelightInfo();
        presetPanel.setModel(roundInfo.presetModel);
        manualPanel.setModel(roundInfo.manualModel);
    }


    public EditRelightPanel(ImageEditActivity activity) {
        super(activity);
        preloadRelightData();
    }

    /**
     * Returns true only on its first call, and only when a feature intent exists; onLayout then
     * falls back to switchToPreset. relightImageManualId is -1 when the key is missing or not an
     * Integer. Manual mode is chosen only when the manual sub-panel accepts that id.
     */
    private boolean applyFeatureIntent() {
        if (entered) return false;
        entered = true;
        if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
            final FeatureIntent intent = activity.editMedia.featureIntent;

            // prelit事件
            if (intent.fromRelightStrategy()) {
                EventReporter.report("prelit_home_enter", "3.0.0");
                EventReporter.report("prelit_home_enter_" + intent.name, "3.0.0");
            }

            Object obj = intent.panelMap.get("relightImageManualId");
            int relightImageManualId = obj instanceof Integer ? (int) obj : -1;
            if (manualPanel != null && manualPanel.selectItem(relightImageManualId)) {
                switchToManual();
            } else {
                switchToPreset();
            }
            return true;
        }
        return false;
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Consumes the back press while a recommendation flow is not done. It starts loading the
     * recommendation and returns true before the load finishes. After a jump to another feature,
     * it only reports the return and lets back proceed.
     */
    private boolean handleRecommendBack() {
        if (activity.editMedia != null && activity.editMedia.featureIntent != null && activity.editMedia.featureIntent.fromRecommend()) {
            if (!RecommendManager.isDone()) {
                RecommendManager.loadRecommend(recommendBean -> {
                    if (recommendBean != null && activity != null && !activity.isDestroyedOrFinishing()) {
                        activity.showRecommend(recommendBean);
                    }
                });
                return true;
            } else if (RecommendManager.isDone() && RecommendManager.isJumped() && !TextUtils.isEmpty(activity.editMedia.featureIntent.otherName)) {
                RecommendManager.setJumped(false);
                String featureName = ChannelHelper.getPrefix() + activity.editMedia.featureIntent.name + "_to_" + activity.editMedia.featureIntent.otherName + "_back";
                EventReporter.report(featureName, "2.3.0");
            }
        }
        return false;
    }

    /**
     * The first done on a recommendation session reports it, marks it done and ends the
     * recommendation. A later done after a jump reports the other feature instead.
     */
    private void trackRecommendDone() {
        if (activity.editMedia == null || activity.editMedia.featureIntent == null
                || !activity.editMedia.featureIntent.fromRecommend()) {
            return;
        }
        if (!RecommendManager.isDone()) {
            String featureName = ChannelHelper.getPrefix() + activity.editMedia.featureIntent.name + "_done";
            EventReporter.report(featureName, "2.3.0");

            RecommendManager.setDone(true);
            activity.finishRecommend();

        } else if (RecommendManager.isDone() && RecommendManager.isJumped() && !TextUtils.isEmpty(activity.editMedia.featureIntent.otherName)) {
            RecommendManager.setJumped(false);
            RecommendManager.setOtherDone(true);
            String featureName = ChannelHelper.getPrefix() + activity.editMedia.featureIntent.name + "_to_" + activity.editMedia.featureIntent.otherName + "_done";
            EventReporter.report(featureName, "2.3.0");
        }
    }

    /**
     * Starts a fresh round with a new id in preset mode and default models. It is pushed as a step
     * before the sub-panels get the models, so the history's first entry is this default state.
     */
    private void resetToDefault() {
        switchState = 0;
        roundInfo = new RoundRelightInfo(IdGenerator.genId());
        roundInfo.relightType = switchState;
        roundInfo.presetModel = new RelightPresetModel();
        roundInfo.manualModel = RelightManualModel.makeDefaultOne();

        // 更新数据到ui
        pushCurrentStep();
        presetPanel.setModel(roundInfo.presetModel);
        manualPanel.setModel(roundInfo.manualModel);
    }

    /**
     * Builds one overlay point per face. rect is read as [left, top, right, bottom], with the top
     * raised by 20% of the face height. Example: [100,200,300,500] gives startY 140, centre
     * (200,320) and radius max(200,360)/2 = 180.
     */
    private List<RelightControlView2.RelightFacePoint> buildControlItems() {
        List<RelightControlView2.RelightFacePoint> result = new ArrayList<>();
        for (FaceInfo info : faceInfos) {
            float[] boundary = info.rect;
            float[] keys = info.landmarks;
            float cx = (boundary[0] + boundary[2]) / 2f;
            float startY = boundary[1] - (boundary[3] - boundary[1]) * 0.2f;
            float cy = (startY + boundary[3]) / 2f;
            float radius = Math.max(boundary[2] - boundary[0], boundary[3] - startY) / 2f;

            PointF leftEye = GeometryUtil.getPoint(keys, 8);
            PointF rightEye = GeometryUtil.getPoint(keys, 24);
            PointF noseUp = GeometryUtil.getPoint(keys, 104);
            PointF noseDown = GeometryUtil.getPoint(keys, 105);
            // Face tilt in degrees from the nose-up to nose-down vector. A nose pointing straight
            // down the image (dx 0, dy > 0) gives 90.
            float rotation = (float) Math.toDegrees(Math.atan2(
                    noseDown.y - noseUp.y, noseDown.x - noseUp.x));

            RelightControlView2.RelightFacePoint item = RelightControlView2.RelightFacePoint.create(
                    new PointF(cx, cy), radius, leftEye, rightEye, rotation,
                    EditConst.RELIGHT_FACE_LIGHT_COLOR_DEFAULT);
            result.add(item);
        }
        return result;
    }

    private void refreshControlView() {
        if (controlView != null) {
            controlView.refresh();
        }
    }

    private void addPanelViews() {
        // contentView must be a ConstraintLayout. Width -1 is MATCH_PARENT and height 0 lets the
        // constraints size each view. The manual view sits under the switch, while the preset view
        // spans the whole parent and is added last, so it draws on top.
        ConstraintLayout container = (ConstraintLayout) contentView;
        View manualView = manualPanel.getPanelView();
        ConstraintLayout.LayoutParams manualViewLp = new ConstraintLayout.LayoutParams(-1, 0);
        manualViewLp.topToBottom = ivSwitch.getId();
        manualViewLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        container.addView(manualView, manualViewLp);

        View presetView = presetPanel.getPanelView();
        ConstraintLayout.LayoutParams presetViewLp = new ConstraintLayout.LayoutParams(-1, 0);
        presetViewLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        presetViewLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        container.addView(presetView, presetViewLp);
    }

    private void initPanels() {
        // Both sub-panels share this panel's activity and editor and call back into this panel.
        // addPanelViews needs both to exist.
        manualPanel = new RelightManualPanel(activity, editor, this);
        presetPanel = new RelightPresetPanel(activity, editor, this);
        addPanelViews();
    }

    /**
     * Pro users never need it, and a null info never does. In preset mode, a pro preset needs pro
     * only if it has an effect. In manual mode, any face light with an effect, a pro eye light
     * with an effect, or an atmosphere or background effect needs it. Other types need nothing.
     */
    private boolean needsProEffect(RoundRelightInfo info) {
        if (VipManager.getInstance().isPro()) return false;
        if (info == null) return false;
        if (info.relightType == 0) {
            return info.presetModel.pro && info.presetModel.hasEffect();
        } else if (info.relightType == 1) {
            for (FaceLightScheme scheme : info.manualModel.faceLightSchemes) {
                if (scheme.hasEffect()) return true;
            }
            for (EyeLightScheme scheme : info.manualModel.eyeLightSchemes) {
                if (scheme.hasEffect() && RelightPresetManager.getInstance().isProEyelight(scheme.eyelightID)) {
                    return true;
                }
            }
            return info.manualModel.hasAtmosphereLightEffect() || info.manualModel.hasBgLightEffect();
        }
        return false;
    }

    @Override
    protected void onCreateView() {
        super.onCreateView();
        initPanels();
    }

    @Override
    public void onShow() {
        super.onShow();
        trackEditBack();
    }

    @Override
    public void onConfirm() {
        // Done events are reported before saving, from the roundInfo as it is now.
        trackRecommendDone();
        trackDoneEvents();
        // With no earlier step there is nothing to save. The panel confirms at once, re-enables
        // operations and runs pending tasks.
        if (!stepStacker.hasPrev()) {
            super.onConfirm();
            activity.setOperationEnabled(true);
            activity.runPendingTask();
            return;
        }
        LoadingDialog3 loadingDialog = createLoadingDialog();
        // Confirm follows both a successful and a failed save. isReleased is checked again on the
        // UI thread because the panel may be released before the posted code runs.
        saveRelightImage(success -> {
            if (isReleased()) return;
            activity.runOnUiThread(() -> {
                if (isReleased()) return;
                loadingDialog.dismissDialog();
                super.onConfirm();
            });
        });
    }

    @Override
    protected void onHide() {
        // Only the switch is reset; switchState and roundInfo stay for the next showing.
        resetSwitch();
    }

    @Override
    public void onActive() {
        // Sub-panels are only touched once the panel is initialized, because they are created in
        // onCreateView.
        if (isInitialized()) {
            notifyStepChanged();
            presetPanel.onActive();
            manualPanel.onActive();
        }
    }

    /**
     * A step of another edit type is only reported. When hidden, the step's round and image are
     * restored; when showing, the panel's own history moves forward. Either way the pro badge is
     * refreshed.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != getEditType()) {
            ArgumentChecker.check(false, "这里会进来？？");
        } else {
            if (!isShowing()) {
                restoreRoundStep((RoundStep<RoundRelightInfo>) step);
                notifyStepChanged();
                return;
            }
            stepForward();
            updateUndoRedo();
            notifyStepChanged();
        }
    }

    /**
     * Call after each change to roundInfo. A copy is stored so later edits do not alter this
     * history entry, then undo/redo buttons and the pro badge are refreshed.
     */
    void pushCurrentStep() {
        RelightStep step = new RelightStep(roundInfo.instanceCopy());
        stepStacker.push(step);
        updateUndoRedo();
        notifyStepChanged();
    }

    @Override
    public void onRoundSaved(RoundStep step) {
        // A step without a round only refreshes the pro badge.
        EditRound<RoundRelightInfo> round = (EditRound<RoundRelightInfo>) step.round;
        if (round != null) {
            RoundPool.getInstance().addRelightRound(round.instanceCopy());
        }
        notifyStepChanged();
    }

    /**
     * Scans every relight round in the pool and folds the results into flags, so each savewith
     * event fires at most once however many rounds exist, while preset and eye-light names are
     * reported per round. Example: one preset round plus one manual round with face light sends
     * savewith_relight2, _presets2, _manual and _manual_face.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }

        RoundRelightInfo info;
        boolean editPresets2 = false;
        boolean editManual = false;
        boolean saveFace = false;
        boolean saveEyehi = false;
        boolean saveAtm = false;
        boolean saveBg = false;
        for (EditRound round : RoundPool.getInstance().getRelightEditRoundList()) {
            if (round.editInfo == null) {
                continue;
            }
            info = (RoundRelightInfo) round.editInfo;
            if (info.relightType == 0) {
                if (info.presetModel.hasEffect()) {
                    // presets2保存
                    editPresets2 = true;
                    RelightPresetBean preset = RelightPresetManager.getPreset(info.presetModel.presetId);
                    if (preset != null) {
                        if (preset.isHot()) {
                            EventReporter.report("relight_preset_hot_" + preset.getName() + "_save", "4.3.0");
                        } else {
                            EventReporter.report("relight_preset_" + preset.getName() + "_save", "4.3.0");
                        }
                    }
                }
            }
            if (info.relightType == 1) {
                if (info.manualModel.hasAnyEffect()) {
                    // manual保存
                    editManual = true;

                    if (info.manualModel.eyeLightSchemes != null) {
                        for (EyeLightScheme scheme : info.manualModel.eyeLightSchemes) {
                            EventReporter.report(String.format("relight_catchlight_%s_save", scheme.eyelightID), "4.3.0");
                        }
                    }

                    if (info.manualModel.effectiveFaceLightCount() > 0) {
                        saveFace = true;
                    }
                    if (info.manualModel.effectiveEyelightCount() > 0) {
                        saveEyehi = true;
                    }
                    if (info.manualModel.hasBgLightEffect()) {
                        saveBg = true;
                    }
                    if (info.manualModel.hasAtmosphereLightEffect()) {
                        saveAtm = true;
                    }
                }
            }
        }
        if (editPresets2 || editManual) {
            EventReporter.report("savewith_relight2", "4.3.0");
        }
        if (editPresets2) {
            EventReporter.report("savewith_relight2_presets2", "4.3.0");
        }
        if (editManual) {
            EventReporter.report("savewith_relight2_manual", "4.3.0");
        }
        if (saveFace) {
            EventReporter.report("savewith_relight2_manual_face", "4.6.0");
        }
        if (saveEyehi) {
            EventReporter.report("savewith_relight2_manual_eyes", "4.6.0");
        }
        if (saveAtm) {
            EventReporter.report("savewith_relight2_manual_atmos", "4.6.0");
        }
        if (saveBg) {
            EventReporter.report("savewith_relight2_manual_bg", "4.6.0");
        }

        trackUpdateSave(41, editPresets2, editManual);

        if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
            if (activity.editMedia.featureIntent.fromRelightStrategy()) {
                EventReporter.report("prelit_home_save", "3.0.0");
                EventReporter.report("prelit_home_save_" + activity.editMedia.featureIntent.name, "3.0.0");
            }
        }
    }

    @Override
    protected void onLayout() {
        super.onLayout();
        // 第一次曝光时机
        showTutorial(getTutorialType());

        // The order matters. resetToDefault needs the sub-panels from onCreateView, and the frame
        // callback is requested before detection. The overlay and the starting mode wait for
        // detection to finish.
        editor.getRelightFilter().setEffectEnabled(true);
        resetToDefault();
        presetPanel.onPanelLayout();
        manualPanel.onPanelLayout();
        bindFrameCallback();
        detectFace(null, () -> {
            updateControlView();
            if (!applyFeatureIntent()) {
                switchToPreset();
            }
        });

        EventReporter.report("relight2_enter", "4.3.0");
    }

    /**
     * Reloads a saved image into the editor behind a loading dialog, which is dismissed whatever
     * the load result is. If the editor is null or not ready, nothing is loaded.
     */
    protected void waitForImageSave(String url) {
        if (editor != null && editor.isReady()) {
            LoadingDialog3 loadingDialog = createLoadingDialog();
            editor.loadImage(url, true, success -> {
                if (isReleased()) return;
                activity.runOnUiThread(() -> {
                    if (isReleased()) return;
                    loadingDialog.dismissDialog();
                });
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (manualPanel != null) {
            manualPanel.onPause();
        }
    }

    void applyRelightInfo() {
        // The copy is taken on the UI thread, so the queued task renders this exact state.
        // Clearing pending tasks first means that, after quick edits, only the latest settings are
        // rendered.
        final RoundRelightInfo relightInfo = roundInfo.instanceCopy();
        editor.clearPendingTasks();
        editor.queueTask(() -> {
            editor.getRelightFilter().setRelightInfo(relightInfo);
            editor.requestRender();
        });
        refreshControlView();
    }

    void setSwitchEnabled(boolean enabled) {
        // Guarded because the view may not be bound yet when a sub-panel calls this.
        if (ivSwitch != null) {
            ivSwitch.setEnabled(enabled);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (manualPanel != null) {
            manualPanel.onStop();
        }
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        refreshControlView();
    }

    /**
     * Undo counterpart of onStepApplied. When hidden, the previous saved image is restored and
     * this step's round is dropped; when showing, the panel's own history moves back.
     */
    @Override
    public void onStepChanged(EditStep step, EditStep previousStep) {
        if (step != null && step.editType != getEditType()) {
            ArgumentChecker.check(false, "这里会进来？？");
        } else {
            if (!isShowing()) {
                applyUndoStep((RoundStep<RoundRelightInfo>) step, (RoundStep<RoundRelightInfo>) previousStep);
                notifyStepChanged();
                return;
            }
            stepBackward();
            updateUndoRedo();
            notifyStepChanged();
        }
    }

    /**
     * Shows each tutorial at most once per key, and marks it shown only when the activity reports
     * it actually showed.
     */
    void applyTutorial(PanelType panelType) {
        if (panelType == null) return;
        if (TutorialPrefs.isShown(panelType.getTutorialKey())) {
            return;
        }
        String tutorialContent = "tutorials_" + panelType.getName();
        if (activity.showTutorial(TutorialHelper.getTutorial(panelType), tutorialContent)) {
            TutorialPrefs.setShown(panelType.getTutorialKey());
        }
    }

    /**
     * detectBound holds fractions of the frame, or null for the whole frame. Example: left 0.25,
     * top 0.1, width 0.5, height 0.5 on 800x1000 gives x 200, y 100, w 400, h 500. A zero-sized
     * region skips the read.
     */
    void detectFace(RectF detectBound, Runnable callback) {
        final HighlightView detectView = createDetectView();
        editor.getRenderHelper().requestFrame(new RenderHelper.FrameCallback() {
            @Override
            protected void onFrame(int fbo, int width, int height) {
                try {
                    int x = 0;
                    int y = 0;
                    int w = width;
                    int h = height;
                    if (detectBound != null) {
                        x = (int) (detectBound.left * width);
                        y = (int) (detectBound.top * height);
                        w = (int) (detectBound.width() * width);
                        h = (int) (detectBound.height() * height);
                    }
                    long sTime = System.currentTimeMillis();
                    if (w > 0 && h > 0) {
                        ByteBuffer buffer = GlUtil.readPixels(fbo, x, y, w, h);
                        byte[] bytes = new byte[w * h * 4];
                        buffer.get(bytes);
                    }
                    // keep the detecting hint visible for at least 300ms
                    if (System.currentTimeMillis() - sTime < 300) {
                        Thread.sleep(300);
                    }
                } catch (Throwable e) {
                    ArgumentChecker.handleException(e);
                } finally {
                    // Runs from finally, so the hint is dismissed and the callback runs even after
                    // an error, unless the panel was hidden meanwhile. The face count in the event
                    // is capped at 2.
                    ThreadUtils.runUi(() -> {
                        if (isHidden()) return;

                        EventReporter.report("relight2_faceid_" + Math.min(faceInfos.size(), 2), "4.3.0");

                        detectView.dismiss();
                        if (callback != null) {
                            callback.run();
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getEditType() {
        // Incoming steps are checked against this value, and saved RoundSteps are tagged with it.
        return 39;
    }

    void setManualType() {
        // relightType drives the done and save events and needsProEffect, independently of which
        // sub-panel is visible.
        roundInfo.relightType = 1;
    }

    void setPresetType() {
        roundInfo.relightType = 0;
    }

    void notifyStepChanged() {
        // Refreshes the activity's pro badge for menu 41 from hasUnsavedEffect.
        activity.updateMenuProState(41, hasUnsavedEffect());
    }

    @Override
    public PanelType getTutorialType() {
        // Returns the manual sub-panel's tutorial only while it is showing, and AMBIENCE_LAMP
        // otherwise.
        if (isInitialized() && manualPanel.isShowing()) {
            return manualPanel.getTutorialType();
        }
        return PanelType.AMBIENCE_LAMP;
    }

    @Override
    protected int getLayoutId() {
        return R.id.stub_relight_panel;
    }

    @Override
    public boolean onBackPressed() {
        // The preset sub-panel gets first chance to handle back, then the recommendation flow,
        // then the base panel.
        if (presetPanel.onBackPressed()) {
            return true;
        }
        if (handleRecommendBack()) {
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Dereferences activity.editMedia without a check. It fires only for update-sourced intents
     * whose menuId matches. The source word is "purchase" when the intent is pro and "update"
     * otherwise, giving for example name_purchase_done.
     */
    protected void trackUpdateDone(int menuId, boolean isEditPreset, boolean isEditManual) {
        if (activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromUpdate()
                && activity.editMedia.featureIntent.menuId == menuId) {
            String sourceString = activity.editMedia.featureIntent.pro ? "purchase" : "update";
            EventReporter.sendUpdateEvent(String.format("%s_%s_done", activity.editMedia.featureIntent.name, sourceString), "4.3.0");
            if (isEditPreset || isEditManual) {
                EventReporter.sendUpdateEvent(String.format("%s_%s_donewithedit", activity.editMedia.featureIntent.name, sourceString), "4.3.0");
            }
            // The preset event also requires the current roundInfo to be in preset mode, which
            // needs roundInfo to be non-null.
            if (isEditPreset && getRelightType() == 0) {
                EventReporter.sendUpdateEvent(String.format("presets2_%s_donewithedit", sourceString), "4.3.0");
            }
        }
    }

    /**
     * Same gate and source word as trackUpdateDone, for the save events.
     */
    protected void trackUpdateSave(int menuId, boolean isEditPreset, boolean isEditManual) {
        if (activity.editMedia.featureIntent != null
                && activity.editMedia.featureIntent.fromUpdate()
                && activity.editMedia.featureIntent.menuId == menuId) {
            String sourceString = activity.editMedia.featureIntent.pro ? "purchase" : "update";
            EventReporter.sendUpdateEvent(String.format("%s_%s_save", activity.editMedia.featureIntent.name, sourceString), "4.3.0");
            if (isEditPreset) {
                EventReporter.sendUpdateEvent(String.format("presets2_%s_save", sourceString), "4.3.0");
            }
        }
    }

    @OnClick
    void onSwitchPanel() {
        if (switchState == 0) {
            switchToManual();

            // 切换到手动模式次数
            EventReporter.report("relight2_manual_clicktimes", "4.6.0");
        } else {
            switchToPreset();
        }
        refreshControlView();
    }

    public List<FaceInfo> getFaceInfos() {
        // Returns the field itself, so callers see and change the panel's own list.
        return faceInfos;
    }

    /**
     * The live roundInfo counts only while the panel is showing. Every round in the pool counts at
     * all times, so saved pro effects keep the badge on after the panel closes.
     */
    @Override
    public boolean hasUnsavedEffect() {
        RoundRelightInfo info;
        if (isShowing() && needsProEffect(roundInfo)) {
            return true;
        }

        for (EditRound round : RoundPool.getInstance().getRelightEditRoundList()) {
            if (round.editInfo == null) {
                continue;
            }
            info = (RoundRelightInfo) round.editInfo;
            if (needsProEffect(info)) return true;
        }

        return false;
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (editor == null) {
            return;
        }
        // While a finger is down the relight effect is off, and it is back on after release. The
        // render is refreshed on every event, including moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getRelightFilter().setEffectEnabled(false);
            presetPanel.setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getRelightFilter().setEffectEnabled(true);
            presetPanel.setTouching(false);
        }
        editor.refreshRender();
    }

    @Override
    public void onDismiss() {
        // Both sub-panels and the overlay are released. Nothing recreates the overlay until the
        // next updateControlView.
        super.onDismiss();
        if (presetPanel != null) {
            presetPanel.release();
        }
        if (manualPanel != null) {
            manualPanel.release();
        }
        releaseControlView();
    }

    @Override
    protected void onReset() {
        // Clears history, faces and roundInfo. roundInfo stays null until the next onLayout's
        // resetToDefault, so getRelightType, applyRelightInfo and pushCurrentStep must not run
        // before that. The filter's release is queued on the render thread rather than run on this
        // one.
        super.onReset();
        presetPanel.reset();
        manualPanel.reset();
        stepStacker.clear();
        faceInfos.clear();
        roundInfo = null;
        editor.getRelightFilter().setEffectEnabled(false);
        editor.runOnRenderThread(() -> {
            editor.getRelightFilter().release();
        });
        refreshControlView();
        notifyStepChanged();
    }

}
