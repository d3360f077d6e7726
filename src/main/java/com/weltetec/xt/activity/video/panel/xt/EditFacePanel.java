/*
 * Drives face reshaping on a video. Each detected face gets its own time segments in SegmentPool,
 * and each segment holds a FaceEditInfo with left and right intensity arrays indexed by submenu
 * id. Seek bars, the half-face selector, saved records and the one-key button write into
 * editSegment, the selected face's segment under the playhead, then request a render. After each
 * finished edit, pushStep snapshots all face segments into the panel's StepStacker. Undo and redo
 * replay those snapshots through restoreStep, onDone hands the latest one to the activity, and
 * onCancel restores the activity's last step.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.layout.OneKeyViewFactory;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BasePanel;
import com.weltetec.xt.activity.video.panel.BaseVideoPanel;
import com.weltetec.xt.adapter.BaseSelectAdapter;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.adapter.SubMenuAdapter;
import com.weltetec.xt.algo.DetectGuide;
import com.weltetec.xt.algo.detect.BodyDetector;
import com.weltetec.xt.algo.reshape.FaceReshapeType;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.data.menu.MenuDataCache;
import com.weltetec.xt.manager.BeautyRecordStore;
import com.weltetec.xt.manager.EditAnalytics;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.record.FaceEditRecord;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FaceEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.panel.PanelType;
import com.weltetec.xt.prefs.TipPrefs;
import com.weltetec.xt.render.video.editor.VideoEditor;
import com.weltetec.xt.util.AppState;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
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
import java.util.Set;

/**
 * Edit video face beautification.
 */
@SuppressLint("NonConstantResourceId")
public class EditFacePanel extends BasePanel<FaceEditRecord> {

    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.records_rv)
    SmartRecyclerView recordsRv;
    @BindView(R.id.records_empty_tv)
    TextView recordsEmptyTv;
    /**
     * Single-direction bar: applyProgress maps its progress linearly from 0 to its max onto an
     * intensity of 0 to 1.
     */
    @BindView(R.id.sb_adjust_face_one_dir)
    AdjustBubbleSeekBar sbAdjustOneDir;
    /**
     * Two-direction bar: applyProgress maps its progress onto intensities centred on 0.5, so
     * progress 0 means 0.5.
     */
    @BindView(R.id.sb_adjust_face_two_dir)
    AdjustBubbleSeekBar sbAdjustBiDir;

    /**
     * Looked up in the activity's root view rather than bound from the panel stub; it hosts the
     * top-level menu list.
     */
    SmartRecyclerView bottomRv;
    // Magic enhancement
    private ConstraintLayout onekeyLayout;
    private TextView onekeyTv;
    /**
     * At most one overlay exists at a time: playEnhanceAnimation removes any previous one, and
     * onHide removes the current one.
     */
    private LottieAnimationView lottieView;
    // Select multi faces
    ImageView multiFaceView;
    /**
     * Remembers, per top-level menu id, the submenu position last chosen, so reopening a menu
     * selects the same submenu again (default 0).
     */
    private final Map<Integer, Integer> menuPositions = new ArrayMap<>(8);
    private SubMenuAdapter subMenuAdapter;
    private HalfFaceSelectView halfFaceView;
    /**
     * 1 edits the whole face, 2 only the left intensities and 3 only the right ones, as
     * applyProgress and getHalfFaceIcon treat them.
     */
    private int halfFaceMode = 1;

    // Menu and Record Used
    private List<MenuBean> menuBeans; // Menu data
    private SingleSelectAdapter<MenuBean> menuAdapter;
    /**
     * Active submenu item. Its id indexes the intensity arrays and the default intensity table,
     * and its flags pick the seek bar and half-face support.
     */
    private FaceMenuBean faceMenu;
    private MenuBean selectedMenu;
    /**
     * Null whenever no segment of the selected face has been picked, for example after a face
     * switch or when the panel hides. Most edit paths create or select one before writing.
     */
    private EditSegment<FaceEditInfo> editSegment; // Current editing segment
    private SmoothLinearLayoutManager menuLayoutManager;
    /**
     * Panel-local history filled while the panel is open. It is cleared on done, after its top
     * step has been handed to the activity, and on cancel.
     */
    private StepStacker<SegmentStep<FaceEditInfo>> stepStacker = new StepStacker<>(); // Step record

    /**
     * Generation counter for delayCloseFaceSelect: a delayed close runs only if no click or rect
     * tap has bumped this value since it was scheduled.
     */
    private int multiFaceClickCount; // Multi-face selection click count
    /**
     * Generation counter for delayHideFaceRects, working the same way as multiFaceClickCount.
     */
    private int rectClearCount; // Hide facial rectangle count.
    /**
     * Set once focusFaceOnce has found a face rectangle, so the preview is auto-focused on a face
     * only once.
     */
    private boolean rectInitialized;
    /**
     * Cached result of checkProState, returned by isProUsed.
     */
    private boolean proUsed; // Whether this panel uses VIP attribute

    // Face retouching
    public EditFacePanel(VideoEditActivity activity) {
        super(activity);
        // The one-key layout is built here, before onInit, so onPanelOpened and onPanelClosed can
        // toggle it even if the panel stub was never shown.
        bottomRv = (SmartRecyclerView) activity.rootView.findViewById(R.id.bottomRecyclerView);
        initOneKeyView();
    }

    private void showFacesGuide() {
        openGuide(PanelType.FACES);
    }

    // Record application
    private void applyRecord(FaceEditRecord record) {
        // ensureSegment may create a segment at the playhead. If that fails, the record is not
        // applied.
        if (!ensureSegment()) {
            return;
        }
        // Values are written first and pushStep runs last, so the snapshot already holds the
        // applied record and the refreshed flags.
        Runnable task = () -> {
            applyRecordValues(record);
            selectRecord(record);
            updateOneKeyState();
            updateActionEnabled();
            updateProState();
            pushStep();
        };
        FaceEditInfo editInfo = editSegment.editInfo;
        // The confirmation dialog is skipped when nothing manual would be lost: the segment
        // already carries a record, all its intensities are default, or they already equal this
        // record's.
        if (editInfo.record != null || editInfo.intensitiesIsDefault() || isRecordMatch(record, editInfo)) {
            task.run();
        } else {
            showApplyDialog(isApply -> {
                if (isApply) {
                    task.run();
                }
            });
        }
    }

    private boolean ensureSegment() {
        // Prefers the existing segment of the selected face at the playhead. Otherwise it adds a
        // new one, which can fail and leave editSegment null, so the result reports success.
        if (editSegment == null) {
            if (selectSegmentAt(getCurrentTime())) {
                refreshPanel();
                activity.stopVideo();
            } else {
                addSegment();
            }
        }
        return editSegment != null;
    }

    // undo redo
    private void restoreStep(SegmentStep<FaceEditInfo> step) {
        // Switches the selected face first, so the timeline selection matches the face stored in
        // the step before segments are rebuilt.
        switchFaceForStep(step);
        // Ids are gathered before any change, so segments added from the step below are not
        // treated as stale by the deletion loop.
        List<Integer> segmentsIdOfTime = SegmentPool.getInstance().findFaceSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<FaceEditInfo> segment : step.segments) {
                boolean exist = false;
                for (int idOfTime : segmentsIdOfTime) {
                    if (segment.id == idOfTime) {
                        // The time stamp may have moved, and you need to move the time stamp of the corresponding facial clip
                        updateSegmentFrom(segment);
                        exist = true;
                        break;
                    }
                }
                // A segment present in the step but not in the pool is recreated, for example
                // after undoing a clear.
                if (!exist) {
                    addSegmentFrom(segment);
                }
            }
            // Pool segments whose id is absent from the step are removed, so the pool ends up with
            // the step's set of face segments.
            for (int idOfTime : segmentsIdOfTime) {
                if (!step.isExistId(idOfTime)) {
                    deleteSegment(idOfTime);
                }
            }
            // When the panel is hidden, rendering stays on only if some restored segment has
            // non-default intensities (see updateRenderEnabled).
            updateRenderEnabled(isShowing());
            requestRender();
        } else {
            // A null step stands for the state before any face edit, so every face segment is
            // deleted.
            for (int idOfTime : segmentsIdOfTime) {
                deleteSegment(idOfTime);
            }
            updateRenderEnabled(isShowing());
            requestRender();
        }
    }

    // Selects the segment of the selected face that contains the given time
    private boolean selectSegmentAt(long currentTimeUs) {
        // Select the time segment to which the current playback time belongs
        EditSegment currentTimeSegment = SegmentPool.getInstance()
                .findContainTimeFaceSegment(currentTimeUs, EditStatus.selectedFace);
        // Returns true only when a different segment is found. A null result keeps the current
        // editSegment, so moving the playhead into a gap does not deselect it here.
        if (currentTimeSegment != null && currentTimeSegment != editSegment) {
            // Currently selected segment changes
            if (editSegment != null) {
                // The old segment is deselected on the timeline before the new one is highlighted,
                // so only one stays marked.
                activity.getTimeline().setSegmentSelected(editSegment.id, false);
            }
            activity.getTimeline().setSegmentSelected(currentTimeSegment.id, true);
            editSegment = currentTimeSegment;
            // Loads the half-face mode stored in the new segment for the active submenu.
            updateHalfFaceMode();
            return true;
        }
        return false;
    }

    /**
     * Marked submenu has edited items.
     */
    private void updateEditMarks() {
        // Only runs while showing, because the submenu adapter is bound only then.
        if (isShowing()) {
            if (menuBeans == null) {
                return;
            }
            for (MenuBean menuBean : menuBeans) {
                for (MenuBean subMenu : menuBean.subMenuBeans) {
                    boolean oldEdit = subMenu.hasEdit;
                    // Each flag is recomputed from editSegment. With no segment, every mark is
                    // cleared.
                    subMenu.hasEdit = false;
                    if (editSegment != null) {
                        subMenu.hasEdit = !editSegment.editInfo.isDefaultValue(subMenu.id);
                    }
                    // Only items whose mark flipped are notified, which avoids rebinding the whole
                    // list on every edit.
                    if (oldEdit != subMenu.hasEdit) {
                        subMenuAdapter.notifyItemChanged(subMenuAdapter.indexOf(subMenu));
                    }
                }
            }
        }
    }

    /**
     * Stops playback only when the selection actually moved to another segment.
     */
    private boolean selectSegmentAndStop(long currentTimeUs) {
        if (selectSegmentAt(currentTimeUs)) {
            activity.stopVideo();
            return true;
        }
        return false;
    }

    /**
     * A pro submenu counts as used if any face segment, of any face, has a non-default value for
     * its id. The flags are written back to both submenu and menu beans for the adapters' badges.
     * Returns false before initMenus has filled menuBeans.
     */
    private boolean checkProUsed() {
        if (menuBeans == null) {
            return false;
        }
        boolean panelUsed = false;
        List<EditSegment<FaceEditInfo>> faceSegments = SegmentPool.getInstance()
                .getFaceSegmentList();
        for (MenuBean bean : menuBeans) {
            boolean menuUsed = false;
            for (MenuBean subMenu : bean.subMenuBeans) {
                // Non-pro items are reset as well, so a stale usedPro flag cannot survive.
                if (!subMenu.pro) {
                    subMenu.usedPro = false;
                    continue;
                }
                subMenu.usedPro = false;
                for (EditSegment<FaceEditInfo> segment : faceSegments) {
                    if (!segment.editInfo.isDefaultValue(subMenu.id)) {
                        subMenu.usedPro = true;
                        break;
                    }
                }
                menuUsed = menuUsed || subMenu.usedPro;
                panelUsed = panelUsed || menuUsed;
            }
            bean.usedPro = menuUsed;
        }
        return panelUsed;
    }

    private void showShapeSelectTip() {
        // Shown at most once, tracked by the EditStatus flag, and only when the active submenu is
        // one of the shape modes.
        if (!EditStatus.showedFaceShapeSelectTip && faceMenu != null && isShapeMenu(faceMenu.id)) {
            EditStatus.setShowedFaceShapeSelectTip();
            String content = getString(R.string.face_shape_select_tip);
            activity.showTip(true, content);
        }
    }

    /**
     * Clears the applied record and resets every intensity of the segment, but keeps the segment
     * itself on the timeline.
     */
    private void clearRecordEdit() {
        if (editSegment == null) {
            return;
        }
        FaceEditInfo editInfo = editSegment.editInfo;
        editInfo.record = null;
        editInfo.intensities2Default();

        requestRender();
        selectRecord(null);
        updateOneKeyState();
        updateActionEnabled();
        updateProState();
        pushStep();
    }

    // Browse tips
    private void showShapeTip(MenuBean bean) {
        // Shown once for the five shape submenus. The TipPrefs key records that it has been seen.
        // It appears 30 dp above its default position and lasts 2000 ms.
        if ((bean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || bean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || bean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || bean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || bean.id == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal())
                && !TipPrefs.getBoolean("EDIT.Retouch", false)) {
            String content = getString(R.string.edit_beauty_body_silm_tip);
            int offset = -ScreenUtils.dpToPx(30);
            activity.showTipAt(true, content, offset, 2_000);
            TipPrefs.putBoolean("EDIT.Retouch", true);
        }
    }

    // Falls back to the first face when the selected face is not detected
    private void checkSelectedFace(long currentTimeUs) {
        // The first entry of the detection array is read as the face count. Example: selectedFace
        // 2 (third face) with a count of 2 gives 2 + 1 > 2, so the selection falls back to face 0.
        // A count of 0 or missing data leaves the selection alone.
        if (isInactive()) {
            return;
        }
        if (isShowing()) {
            float[] faceDetected = BodyDetector.getFaceInfo(currentTimeUs);
            boolean singleFaceInvalid = faceDetected != null
                    && faceDetected[0] > 0 && EditStatus.selectedFace + 1 > faceDetected[0];
            if (singleFaceInvalid) {
                // restore to the first face
                setFaceSegmentsSelected(EditStatus.selectedFace, false);
                EditStatus.selectedFace = 0;
                setFaceSegmentsSelected(EditStatus.selectedFace, true);
                multiFaceView.setSelected(true);
                updateFaceRects(videoEditor.getCurrentTime());

                String content = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
                activity.showTip(true, content);

                // The current segment belonged to the old face, so it is dropped. The next
                // selection picks one for face 0.
                editSegment = null;
                delayHideFaceRects();
            }
        }
    }

    /**
     * Keeps both seek bar icons and the selector view showing the same mode as the field.
     */
    private void setHalfFaceMode(int mode) {
        halfFaceMode = mode;
        sbAdjustOneDir.setStartIcon(getHalfFaceIcon(halfFaceMode));
        sbAdjustBiDir.setStartIcon(getHalfFaceIcon(halfFaceMode));
        halfFaceView.setMode(halfFaceMode);
    }

    private void focusFaceOnce() {
        // Focuses on the first detected face once. rectInitialized is set only after rectangles
        // exist, so frames without detection data are retried later.
        if (activity.autoFocus && !rectInitialized) {
            if (videoEditor != null) {
                RectF[] rect = FaceRectUtils.toRects(BodyDetector.getFaceInfo(videoEditor.getCurrentTime()));
                if (rect == null) {
                    return;
                }
                rectInitialized = true;
                focusOn(rect[0]);
            }
        }
    }

    private void setSeekBarVisibility(int visibility) {
        // Exactly one bar receives the requested visibility. The other is always invisible, chosen
        // by isBiDirection.
        if (isBiDirection()) {
            sbAdjustBiDir.setVisibility(visibility);
            sbAdjustOneDir.setVisibility(View.INVISIBLE);
        } else {
            sbAdjustBiDir.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.setVisibility(visibility);
        }
    }

    private void updateRenderEnabled(boolean preview) {
        // While previewing in the panel, the reshape filter is forced on. Otherwise it runs only
        // if some face segment still holds non-default intensities.
        if (preview) {
            videoEditor.getReshapeFilter().setRenderEnabled(true);
        } else {
            List<EditSegment<FaceEditInfo>> list = SegmentPool.getInstance().getFaceSegmentList();
            boolean needRender = false;
            for (EditSegment<FaceEditInfo> segment : list) {
                FaceEditInfo editInfo = segment.editInfo;
                if (editInfo != null && !editInfo.intensitiesIsDefault()) {
                    needRender = true;
                    break;
                }
            }
            videoEditor.getReshapeFilter().setRenderEnabled(needRender);
        }
    }

    /**
     * Writes the same preset into left and right for a fixed set of ids and leaves all others
     * untouched. The click handler resets the intensities to default first, so the preset fully
     * defines the result.
     */
    private void applyOneKeyValues(FaceEditInfo editInfo) {
        // Preset intensities of the one-key enhancement
        editInfo.usedOneKey = true;
        editInfo.leftIntensities[43] = 0.60f;
        editInfo.rightIntensities[43] = 0.60f;
        editInfo.leftIntensities[10] = 0.55f;
        editInfo.rightIntensities[10] = 0.55f;
        editInfo.leftIntensities[17] = 0.60f;
        editInfo.rightIntensities[17] = 0.60f;
        editInfo.leftIntensities[61] = 0.65f;
        editInfo.rightIntensities[61] = 0.65f;
        editInfo.leftIntensities[18] = 0.60f;
        editInfo.rightIntensities[18] = 0.60f;
        editInfo.leftIntensities[5] = 0.60f;
        editInfo.rightIntensities[5] = 0.60f;
        editInfo.leftIntensities[21] = 0.60f;
        editInfo.rightIntensities[21] = 0.60f;
        editInfo.leftIntensities[13] = 0.55f;
        editInfo.rightIntensities[13] = 0.55f;
        editInfo.leftIntensities[35] = 0.60f;
        editInfo.rightIntensities[35] = 0.60f;
        editInfo.leftIntensities[37] = 0.60f;
        editInfo.rightIntensities[37] = 0.60f;
    }

    /**
     * Once the user's values diverge from the applied record, the record is detached and
     * deselected in the record list.
     */
    private void checkRecordMatch() {
        if (editSegment == null) {
            return;
        }
        FaceEditInfo editInfo = editSegment.editInfo;
        if (editInfo != null && editInfo.record != null) {
            FaceEditRecord record = editInfo.record;
            if (!isRecordMatch(record, editInfo)) {
                editInfo.record = null;
                selectRecord(null);
            }
        }
    }

    /**
     * Highlights or unhighlights every timeline segment that belongs to the given face index.
     */
    private void setFaceSegmentsSelected(int selectedIndex, boolean selected) {
        List<Integer> segmentIds = SegmentPool.getInstance().findFaceSegmentsId(selectedIndex);
        activity.getTimeline().setSegmentsSelected(segmentIds, selected, -1);
    }

    private void cancelOneKey(FaceEditInfo editInfo) {
        // The reference info gets the same presets applyOneKeyValues writes, and
        // setIntensitiesIfUnequals compares the live info against it.
        FaceEditInfo newEditInfo = new FaceEditInfo();
        applyOneKeyValues(newEditInfo);
        editInfo.setIntensitiesIfUnequals(newEditInfo);
        editInfo.usedOneKey = false;
    }

    private void showFaceRects(boolean render) {
        activity.getFaceRectView().setVisibility(render ? View.VISIBLE : View.GONE);
        activity.getFaceRectView().setFace(true);
        // Hiding also clears the rectangles, so stale ones are not drawn when the view becomes
        // visible again.
        if (!render) {
            activity.getFaceRectView().setRects(null);
        }
    }

    // Add time segment
    private void addSegment() {
        if (videoEditor == null) {
            return;
        }
        // The activity is marked edited even when adding fails. The attempt event is sent in both
        // cases, and the fail event is sent in addition on failure.
        activity.setEdited(true);
        if (tryAddSegment()) {
            onSegmentAdded();
            refreshPanel();
            pushStep();
        } else {
            EventReporter.report("faceretouch_add_fail ", "1.4.0");
        }
        EventReporter.report("faceretouch_add", "1.4.0");
    }

    // Move the menu to the specified ordinal
    private void scrollMenuTo(int menuPosition) {
        // The offset places the item's centre at screen centre, less 56 dp. Example: 1080 px
        // screen, 56 dp = 168 px at density 3, item 200 px wide: 540 - 168 - 100 = 272 px.
        // Position -1 with no view falls back to showing item 0.
        View view = menuLayoutManager.findViewByPosition(menuPosition);
        if (view == null && menuPosition == -1) {
            bottomRv.smartShow(0);
        } else {
            menuLayoutManager.scrollToPositionWithOffset(menuPosition,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(56) - (view == null ? 0 : view.getWidth() / 2f)));
        }
    }

    /**
     * Logs the pair of top-level menu and submenu names, plus a second event when the activity was
     * opened from a model.
     */
    private void logMenuSelect() {
        if (faceMenu != null && selectedMenu != null) {
            EventReporter.report(String.format("faceretouch_%s_%s", selectedMenu.innerName, faceMenu.innerName), "1.4.0");
            if (activity.fromModel) {
                EventReporter.report(String.format("model_%s_%s", selectedMenu.innerName, faceMenu.innerName), "1.4.0");
            }
        }
    }

    /**
     * Plays the one-key enhancement animation.
     */
    private void playEnhanceAnimation() {
        // Touches on the root are intercepted for the whole animation. They are released when the
        // animation ends or is cancelled, or when the panel hides.
        activity.rootView.setIntercept(true);
        // Only one overlay may exist, so a still-running one is removed before a new one is added.
        if (lottieView != null) {
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
        lottieView = new LottieAnimationView(activity);
        // Fills the transform view. It loads the animation JSON and its images from assets and is
        // set to play without repeating.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lottieView.setAnimation("lottie/enhance/data.json");
        lottieView.setImageAssetsFolder("lottie/enhance/images");
        lottieView.setRepeatCount(0);
        activity.transformView.addView(lottieView, params);
        lottieView.p();
        lottieView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Releases the touch intercept set at the start, whether or not the panel still
                // exists.
                activity.rootView.setIntercept(false);
                if (isDestroyed()) {
                    return;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation must also release the intercept, or touches on the root
                // would stay blocked.
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    // Initialize the 'One-click enhancement' layout
    private void initOneKeyView() {
        // Idempotent: the layout is created once per panel instance.
        if (onekeyLayout != null) {
            return;
        }
        OneKeyViewFactory factory = new OneKeyViewFactory();
        onekeyLayout = (ConstraintLayout) factory.create(activity);
        // Fixed 143 x 38 dp size with a 10 dp bottom margin, anchored to the video bar through the
        // constraint fields below.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(143), ScreenUtils.dpToPx(38));
        layoutParams.k = R.id.ll_video_bar;
        layoutParams.t = R.id.ll_video_bar;
        layoutParams.v = R.id.ll_video_bar;
        layoutParams.bottomMargin = ScreenUtils.dpToPx(10);

        // Inserting at the bottom bar's index puts the layout just before the bottom bar in child
        // order, so the bottom bar draws on top of it.
        int index = activity.rootView.indexOfChild(activity.bottomBar);
        activity.rootView.addView(onekeyLayout, index, layoutParams);

        // The listener field is initialised after the superclass constructor and before this
        // constructor body runs, so it is non-null here.
        onekeyLayout.setOnClickListener(onekeyClickListener);
        onekeyTv = (TextView) onekeyLayout.findViewById(R.id.tv_beauty_onekey_name);
        onekeyLayout.setVisibility(View.GONE);
    }

    private void pushInitialStep() {
        // Seeds the local stack with the activity's latest step for type 1, the same type
        // getEditType reports, so undo can return to the state at entry.
        SegmentStep<FaceEditInfo> step = (SegmentStep<FaceEditInfo>) activity.peekStep(1);
        stepStacker.push(step);
    }

    // Closes the face selection after a delay
    private void delayCloseFaceSelect() {
        // Example: a tap at 0 ms sets the counter to 5. Another click at 300 ms bumps it to 6, so
        // the callback at 500 ms sees 5 != 6 and does nothing.
        int runCount = ++multiFaceClickCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isShowing() || isDestroyed() || runCount != multiFaceClickCount) {
                return;
            }
            // Clicking while selected runs the click listener's off branch, which leaves selection
            // mode and clears the rectangles.
            multiFaceView.callOnClick();
        }, 500);

    }

    // step refresh
    private void switchFaceForStep(SegmentStep<FaceEditInfo> step) {
        // A null step means face 0, matching restoreStep's treatment of a null step as the initial
        // state.
        int newFaceIndex = step != null ? step.person : 0;
        if (newFaceIndex == EditStatus.selectedFace) {
            return;
        }
        // Hidden panel: only the shared index is updated. Timeline and rectangle UI are refreshed
        // when the panel is shown.
        if (!isShowing()) {
            EditStatus.selectedFace = newFaceIndex;
            return;
        }
        activity.stopVideo();
        activity.resetPreview();
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        setFaceSegmentsSelected(newFaceIndex, true);

        // Updated after both setFaceSegmentsSelected calls, because the first call still needs the
        // old index.
        EditStatus.selectedFace = newFaceIndex;
        multiFaceView.setSelected(true);
        updateFaceRects(videoEditor.getCurrentTime());
        String content = String.format(getString(R.string.switch_face), newFaceIndex + 1);
        activity.showTip(true, content);
        // The old face's segment is dropped. A later selectSegmentAt picks one for the new face.
        editSegment = null;
        updateHalfFaceMode();
        delayHideFaceRects();
    }

    // Hides the face rectangles after a delay
    private void delayHideFaceRects() {
        int runCount = ++rectClearCount;
        ThreadUtils.runOnUiDelayed(() -> {
            // Skipped if the panel became inactive or a newer hide was scheduled in the meantime.
            if (isInactive() || runCount != rectClearCount) {
                return;
            }
            multiFaceView.setSelected(false);
            activity.getFaceRectView().setRects(null);
        }, 500);
    }

    // Hides the half-face selector
    private void hideHalfFaceView() {
        // Only acts when the selector is visible, also resetting the start icons' selected state
        // on both bars.
        if (halfFaceView != null && halfFaceView.getVisibility() == View.VISIBLE) {
            halfFaceView.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(false);
            sbAdjustBiDir.getStartIv().setSelected(false);
        }
    }

    // Delete video segment
    private void deleteSegment(int startIndex) {
        // startIndex is compared with segment ids and passed to the pool and timeline as an id. If
        // it is the current segment, editSegment is cleared and the half-face mode drops back to
        // whole.
        SegmentPool.getInstance().deleteFaceSegment(startIndex);
        if (editSegment != null && editSegment.id == startIndex) {
            editSegment = null;
            updateHalfFaceMode();
        }
        activity.getTimeline().deleteSegment(startIndex);
    }

    private void updateHalfFaceMode() {
        applyHalfFaceMode(editSegment);
    }

    private boolean checkPlay() {
        return true;
    }

    private void updateHalfFaceModeAt(long currentTimeUs) {
        // Uses the segment under the given time rather than editSegment, so during playback the
        // icons follow the playhead without changing the edited segment.
        EditSegment segment = SegmentPool.getInstance()
                .findContainTimeFaceSegment(currentTimeUs, EditStatus.selectedFace);
        applyHalfFaceMode(segment);
    }

    private void logDone() {
        EventReporter.report("faceretouch_done", "1.4.0");
        // Statistics of the face effect data of the video
        List<EditSegment<FaceEditInfo>> faceSegments = SegmentPool.getInstance()
                .getFaceSegmentList();
        boolean useEdit = false;
        // The per-face counts are sized by the maximum face count. Segments with a larger
        // targetIndex are skipped to stay within bounds.
        int j = EditConstants.maxFaceCount;
        boolean moreThanOnce = false;
        int[] usedOnePerson = new int[j];
        for (EditSegment<FaceEditInfo> segment : faceSegments) {
            if (segment.editInfo.targetIndex >= j) {
                continue;
            }
            useEdit = useEdit || segment.editInfo.record != null;
            usedOnePerson[segment.editInfo.targetIndex]++;

            for (MenuBean bean : menuBeans) {
                List<MenuBean> subMenuBeans = bean.subMenuBeans;
                if (subMenuBeans == null) {
                    continue;
                }
                for (MenuBean subMenu : subMenuBeans) {
                    if (!segment.editInfo.isDefaultValue(subMenu.id)) {
                        EventReporter.report(String.format("faceretouch_%s_%s_done", bean.innerName, subMenu.innerName)
                                , "1.4.0");
                        if (activity.fromModel) {
                            EventReporter.report(String.format("model_%s_%s_done", bean.innerName, subMenu.innerName), "1.4.0");
                        }

                        // Equal left and right values are logged as whole. Otherwise each side
                        // that differs from its default is logged separately.
                        if (segment.editInfo.leftIntensities[subMenu.id] == segment.editInfo.rightIntensities[subMenu.id]) {
                            EventReporter.report(String.format("faceretouch_%s_%s_%s_done", bean.innerName, subMenu.innerName, "whole"),
                                    "3.3.0");
                        } else {
                            if (!segment.editInfo.isDefaultLeftValue(subMenu.id)) {
                                EventReporter.report(String.format("faceretouch_%s_%s_%s_done", bean.innerName, subMenu.innerName, "left"),
                                        "3.3.0");
                            }
                            if (!segment.editInfo.isDefaultRightValue(subMenu.id)) {
                                EventReporter.report(String.format("faceretouch_%s_%s_%s_done", bean.innerName, subMenu.innerName, "right"),
                                        "3.3.0");
                            }
                        }
                    }
                }
            }
        }
        // Buckets the segment count per face. Example: 7 segments is > 6, so "effect_9" is sent. 4
        // segments sends "effect_6".
        for (int i = 0; i < j; i++) {
            if (usedOnePerson[i] == 0) {
                continue;
            }
            // Becomes true when any face has at least one segment.
            moreThanOnce = true;
            if (usedOnePerson[i] > 30) {
                EventReporter.report("faceretouch_effect_30max", "1.4.0");
            } else if (usedOnePerson[i] > 20) {
                EventReporter.report("faceretouch_effect_30", "1.4.0");
            } else if (usedOnePerson[i] > 12) {
                EventReporter.report("faceretouch_effect_20", "1.4.0");
            } else if (usedOnePerson[i] > 9) {
                EventReporter.report("faceretouch_effect_12", "1.4.0");
            } else if (usedOnePerson[i] > 6) {
                EventReporter.report("faceretouch_effect_9", "1.4.0");
            } else if (usedOnePerson[i] > 3) {
                EventReporter.report("faceretouch_effect_6", "1.4.0");
            } else if (usedOnePerson[i] > 0) {
                EventReporter.report("faceretouch_effect_3", "1.4.0");
            }
        }
        if (moreThanOnce) {
            EventReporter.report("faceretouch_donewithedit", "1.4.0");
        }
        if (useEdit) {
            EventReporter.report("faceretouch_myedit_apply_done", "3.5.0");
            if (guideEnabled) {
                EventReporter.report("faceretouch_myedit_guide_apply_done", "3.5.0");
            }
        }
    }

    private void applyHalfFaceMode(EditSegment<FaceEditInfo> newSegment) {
        // The stored mode is looked up per face and per submenu id. Any missing piece falls back
        // to 1, editing the whole face.
        if (newSegment != null && newSegment.editInfo != null && faceMenu != null) {
            // Display the half-face configuration of the current selection of editing items in the segment
            int halfFace = newSegment.editInfo.getHalfFace(EditStatus.selectedFace, faceMenu.id);
            setHalfFaceMode(halfFace);
        } else {
            setHalfFaceMode(1);
        }
    }

    // Default shape mode of a new segment
    private int getDefaultShapeMode() {
        // A new segment inherits the active shape submenu while the shape menu is open. Otherwise
        // it starts with the natural shape.
        if (selectedMenu != null
                && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()
                && faceMenu != null
                && isShapeMenu(faceMenu.id)) {
            return faceMenu.id;
        } else {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
    }

    private void updateStartIcon() {
        // Half-face icons appear only while showing and when the submenu supports half-face
        // editing. Otherwise the selector is hidden too.
        if (isShowing() && faceMenu != null && faceMenu.supportHalfFace) {
            sbAdjustBiDir.showStartIcon();
            sbAdjustOneDir.showStartIcon();
        } else {
            sbAdjustBiDir.hideStartIcon();
            sbAdjustOneDir.hideStartIcon();
            halfFaceView.setVisibility(View.INVISIBLE);
        }
    }

    private int getHalfFaceIcon(int halfFaceMode) {
        int res;
        // 2 maps to the left icon, 3 to the right icon, and every other value to the whole-face
        // icon.
        switch (halfFaceMode) {
            case 2: {
                res = R.drawable.xt_selector_edit_mirror_left;
                break;
            }
            case 3: {
                res = R.drawable.xt_selector_edit_mirror_right;
                break;
            }
            default: {
                res = R.drawable.xt_selector_edit_mirror_whole;
                break;
            }
        }
        return res;
    }

    private void updateProState() {
        checkProState(false);
    }

    /**
     * Each of the four explicit shape modes maps to itself. Any other value, including unknown
     * ones, becomes natural, so updateShapeMenu always looks up a shape submenu id.
     */
    private int toShapeMode(int shapeMode) {
        int faceMode;
        if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            faceMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        } else if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            faceMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        } else if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            faceMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        } else if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            faceMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        } else {
            faceMode = FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
        return faceMode;
    }

    /**
     * Check whether all VIP items are used.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void checkProState(boolean updateUnlock) {
        // Pro subscribers are never flagged, since their pro state cancels the usage check.
        proUsed = checkProUsed() && !VipManager.getInstance().isPro();
        activity.updateProFeature(24, proUsed, updateUnlock);
        if (subMenuAdapter != null && isShowing()) {
            // A full refresh is needed because usedPro flags may have changed on any item.
            subMenuAdapter.notifyDataSetChanged();
        }
    }

    private void logHalfFaceMode(int halfFaceMode) {
        if (selectedMenu == null || faceMenu == null) {
            return;
        }
        // 1 logs whole, 2 left, and every other value right.
        String showMode = halfFaceMode == 1 ? "whole" :
                halfFaceMode == 2 ? "left" : "right";
        EventReporter.report(String.format("faceretouch_%s_%s_%s",
                selectedMenu.innerName,
                faceMenu.innerName,
                showMode), "3.3.0");
    }

    /**
     * 动态更新包络框
     */
    private void updateFaceRects(long currentTimeUs) {
        if (released) {
            return;
        }
        float[] faceDetected = BodyDetector.getFaceInfo(currentTimeUs);
        // Rectangles and the multi-face button appear only for a count above 1. A count of exactly
        // 1 hides them, 0 shows the no-face tip, and null data shows neither.
        boolean hasFaceData = faceDetected != null && faceDetected[0] > 1;
        boolean noFaceDetected = faceDetected != null && faceDetected[0] == 0;
        activity.showNoFaceTip(noFaceDetected && !activity.isGuideShowing(), getString(R.string.no_face_tip));
        focusFaceOnce();
        if (!hasFaceData) {
            // no faces are displayed
            hideView(multiFaceView);
            activity.getFaceRectView().setRects(null);
            return;
        }
        onFacesFound();
        multiFaceView.setVisibility(View.VISIBLE);
        // Rectangles are drawn only in face-selection mode, with the selected face's index
        // highlighted.
        if (multiFaceView.isSelected()) {
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceRectView().setRects(FaceRectUtils.toRects(faceDetected));
        }
        showMultiFaceGuide(faceDetected);
    }

    // Half-face selection view
    private void initHalfFaceView() {
        // Added to the root at wrap-content size, starting invisible with both start icons
        // deselected.
        halfFaceView = new HalfFaceSelectView(activity);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.t = 0;
        layoutParams.i = 0;
        halfFaceView.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.getStartIv().setSelected(false);
        sbAdjustBiDir.getStartIv().setSelected(false);
        activity.rootView.addView(halfFaceView, layoutParams);
        halfFaceView.setCallback(newHalfFaceMode -> {
            onHalfFaceModeSelected(newHalfFaceMode);
        });
        updateStartIcon();
        // Positioned after layout, since screen coordinates are not ready before. Example: icon
        // top at 1800 px, 140 dp = 420 px at density 3, so y = 1380 and x = 48 px.
        anchorView.post(() -> {
            if (isDestroyed()) return;
            int[] out = new int[2];
            sbAdjustBiDir.getStartIv().getLocationOnScreen(out);
            float x = ScreenUtils.dpToPx(16);
            float y = out[1] - ScreenUtils.dpToPx(140);
            halfFaceView.setX(x);
            halfFaceView.setY(y);
        });
    }

    private void updateOneKeyState() {
        // Reads the segment under the timeline's current time, not editSegment, so the button
        // label matches the playhead.
        long currentTime = getCurrentTime();
        EditSegment currentSegment = SegmentPool.getInstance().findContainTimeFaceSegment(currentTime, EditStatus.selectedFace);
        boolean selected = currentSegment != null && ((FaceEditInfo) currentSegment.editInfo).usedOneKey;
        onekeyLayout.setSelected(selected);
        onekeyTv.setText(getString(selected ?
                R.string.menu_close_enhance : R.string.menu_magic_enhance));

    }

    // List of menu items
    private void initMenus() {
        menuBeans = new ArrayList<>(8);
        // Menu beans are filled from the shared menu cache before the adapters receive them.
        MenuDataCache.loadFaceMenus(menuBeans);
        if (EditStatus.savedFaceEditRecord) {
            applySavedRecord();
        }
        menuAdapter = new SingleSelectAdapter<MenuBean>() {
            @Override
            protected String getText(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setSelectListener(menuClickListener);
        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        bottomRv.setLayoutManager(menuLayoutManager);
        ((SimpleItemAnimator) bottomRv.getItemAnimator()).setSupportsChangeAnimations(false);
        bottomRv.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);

        subMenuAdapter = new SubMenuAdapter();
        subMenuAdapter.setShowEditMark(true);
        subMenuAdapter.setShowPro(true);
        subMenuAdapter.setShowNew(true);
        subMenuAdapter.setSelectListener(subMenuClickListener);
        subMenuAdapter.setCategory("face");
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(subMenuAdapter);
    }

    private boolean isBiDirection() {
        // A null submenu counts as two-direction.
        return faceMenu == null || !faceMenu.isOneDir;
    }

    private void updateRecordSelection() {
        FaceEditInfo editInfo = editSegment != null ? editSegment.editInfo : null;
        FaceEditRecord justShowRecord = editInfo != null ? editInfo.record : null;
        selectRecord(justShowRecord);
    }

    /**
     * Arrays.equals compares floats bit-wise, so every element must match exactly. Shape mode must
     * match as well.
     */
    private boolean isRecordMatch(FaceEditRecord record, FaceEditInfo info) {
        if (record.shapeMode != info.shapeMode) {
            return false;
        }
        if (!Arrays.equals(info.leftIntensities, record.leftIntensities)) {
            return false;
        }
        return Arrays.equals(info.rightIntensities, record.rightIntensities);
    }

    /**
     * Update the value in the segment to sb.
     */
    private void updateSeekBar() {
        // Both bars are hidden first. They stay hidden with no submenu or while records are shown.
        sbAdjustBiDir.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.setVisibility(View.INVISIBLE);
        if (faceMenu == null || isRecordsShowing()) {
            return;
        }
        setSeekBarVisibility(isShowing() ? View.VISIBLE : View.INVISIBLE);
        // With no segment, progress 0 is shown: the middle (0.5) on the two-direction bar, the
        // start on the other.
        if (editSegment == null) {
            sbAdjustBiDir.setProgress(0, false);
            sbAdjustOneDir.setProgress(0, false);
            return;
        }
        float[] defaultArray = FaceReshape.defaultIntensities;
        float value = defaultArray[faceMenu.id];
        // Without half-face support, the left array holds the value. applyProgress writes both
        // sides in that case anyway.
        if (!faceMenu.supportHalfFace) {
            value = editSegment.editInfo.leftIntensities[faceMenu.id];
        } else {
            if (halfFaceMode == 1) {
                // In whole mode a shared value is shown only when both sides agree. Example: left
                // 0.7 and right 0.5 shows the table default for that id instead.
                value = editSegment.editInfo.leftIntensities[faceMenu.id] ==
                        editSegment.editInfo.rightIntensities[faceMenu.id]
                        ? editSegment.editInfo.leftIntensities[faceMenu.id] : value;
            } else if (halfFaceMode == 2) {
                value = editSegment.editInfo.leftIntensities[faceMenu.id];
            } else if (halfFaceMode == 3) {
                value = editSegment.editInfo.rightIntensities[faceMenu.id];
            }
        }
        if (isBiDirection()) {
            // Example: value 0.75 with an absolute max of 100 gives progress 25. The int cast
            // truncates toward zero.
            int progress = (int) ((value - 0.5f) * sbAdjustBiDir.getAbsoluteMax());
            sbAdjustBiDir.setProgress(progress, false);
        } else {
            // Example: value 0.4 with an absolute max of 100 gives progress 40.
            int progress = (int) (value * sbAdjustOneDir.getAbsoluteMax());
            sbAdjustOneDir.setProgress(progress, false);
        }
        requestRender();
    }

    private boolean isShapeMenu(int menuId) {
        return menuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    /**
     * Copies the step's values and times into the pool's existing object rather than replacing it.
     * The id comes from findFaceSegmentsId in restoreStep, so the lookup finds a segment.
     */
    private void updateSegmentFrom(EditSegment<FaceEditInfo> newSegment) {
        EditSegment segment = SegmentPool.getInstance().findFaceSegment(newSegment.id);
        ((FaceEditInfo) segment.editInfo).updateIntensities(newSegment.editInfo.leftIntensities,
                newSegment.editInfo.rightIntensities);
        ((FaceEditInfo) segment.editInfo).changeHalfFaceMap(newSegment.editInfo.getHalfFaceMap());
        ((FaceEditInfo) segment.editInfo).shapeMode = newSegment.editInfo.shapeMode;
        ((FaceEditInfo) segment.editInfo).record = newSegment.editInfo.record;
        segment.startTime = newSegment.startTime;
        segment.endTime = newSegment.endTime;
        activity.getTimeline().updateSegmentTime(newSegment.id, newSegment.startTime, newSegment.endTime);
        updateHalfFaceMode();
    }

    private void updateSegmentCount() {
        SegmentPool.getInstance().findFaceSegmentsId().size();
    }

    private void refreshPanel() {
        // The shape submenu is resolved first because updateSeekBar reads faceMenu.
        updateShapeMenu();
        updateSeekBar();
        updateSegmentCount();
        updateOneKeyState();
        updateRecordSelection();
        updateActionEnabled();
    }

    private void updateShapeMenu() {
        // Only the shape menu ties the submenu to segment data: faceMenu becomes the submenu for
        // the segment's shape mode, or the first item when there is no segment.
        if (selectedMenu != null && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
            if (editSegment != null && editSegment.editInfo != null) {
                int faceMode = toShapeMode(editSegment.editInfo.shapeMode);
                faceMenu = (FaceMenuBean) subMenuAdapter.findById(faceMode);
            } else {
                faceMenu = (FaceMenuBean) subMenuAdapter.getItemAt(0);
            }
            updateStartIcon();
        }
    }

    // Set the current shape mode
    private void saveShapeMode() {
        // Only shape submenus write shapeMode. Other submenus leave it as it is.
        if (faceMenu != null && isShapeMenu(faceMenu.id)) {
            if (editSegment != null && editSegment.editInfo != null) {
                editSegment.editInfo.shapeMode = faceMenu.id;
            }
        }
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Links the record to the segment so the record list can highlight it until the values diverge
     * (checkRecordMatch).
     */
    private void applyRecordValues(FaceEditRecord record) {
        if (editSegment == null) {
            return;
        }
        FaceEditInfo editInfo = editSegment.editInfo;
        editInfo.record = record;
        editInfo.updateIntensities(record.leftIntensities, record.rightIntensities);
        editInfo.shapeMode = record.shapeMode;
        renderImmediately(true);
    }

    private void initMultiFaceClick() {
        // Registered again on every onShow. setOnClickListener replaces the previous listener, so
        // there is never more than one.
        multiFaceView.setOnClickListener(v -> {
            // Bumping the counter cancels any pending delayCloseFaceSelect.
            multiFaceClickCount++;
            if (!multiFaceView.isSelected()) {
                hideHalfFaceView();
                multiFaceView.setSelected(true);
                activity.stopVideo();
                activity.resetPreview();
                updateFaceRects(videoEditor.getCurrentTime());

                showFacesGuide();
                EventReporter.report("faceretouch_multiple_on", "1.4.0");
            } else {
                multiFaceView.setSelected(false);
                activity.getFaceRectView().setRects(null);
                EventReporter.report("faceretouch_multiple_off", "1.4.0");
            }
        });
    }

    // Adding video clips, current face
    private boolean tryAddSegment() {
        long startTime = 0;
        List<Integer> list = SegmentPool.getInstance()
                .findFaceSegmentsId(EditStatus.selectedFace);
        // When shouldAddFromStart decides so, the segment begins at time 0. Otherwise it begins at
        // the timeline's current time.
        boolean fromStart = shouldAddFromStart(list);
        if (!fromStart) {
            startTime = activity.getTimeline().getCurrentTime();
        }

        long duration = videoEditor.getDuration();
        long endTime = duration;
        // End at the next segment of this face
        EditSegment nextSegment = SegmentPool.getInstance().findNextFaceSegment(startTime, EditStatus.selectedFace);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        }
        if (!canAddSegment(startTime, endTime)) {
            return false;
        }

        // Add or expand the current location
        EditSegment<FaceEditInfo> newSegment;
        EditSegment<FaceEditInfo> containTimeFaceSegment = SegmentPool.getInstance().findContainTimeFaceSegment(startTime, EditStatus.selectedFace);
        // Inside an existing segment of this face, the new one copies that segment's values with
        // the new range. Otherwise it gets fresh values for the selected face.
        if (containTimeFaceSegment != null) {
            newSegment = containTimeFaceSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            FaceEditInfo editInfo = new FaceEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            editInfo.shapeMode = getDefaultShapeMode();
            newSegment.editInfo = editInfo;
            if (faceMenu != null) {
                // Stores the current half-face mode for the active submenu, so the new segment
                // keeps the mode the user sees.
                editInfo.putHalfFace(EditStatus.selectedFace, faceMenu.id, halfFaceMode);
            }
        }
        SegmentPool.getInstance().addFaceSegment(newSegment);
        activity.getTimeline().addSegment(newSegment.id, newSegment.startTime,
                newSegment.endTime, duration, true);
        // The new segment becomes the edited one straight away, so the caller's edit applies to
        // it.
        editSegment = newSegment;
        updateHalfFaceMode();
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRectSelect() {
        activity.getFaceRectView().setRectSelectListener(index -> {
            // Every tap, even on the same face, restarts the delayed close of selection mode.
            delayCloseFaceSelect();
            // A negative index or a tap on the already selected face changes nothing else.
            if (index < 0 || EditStatus.selectedFace == index) {
                return;
            }
            activity.stopVideo();
            setFaceSegmentsSelected(EditStatus.selectedFace, false);
            setFaceSegmentsSelected(index, true);
            EditStatus.selectedFace = index;
            // Cleared before selectSegmentAt, so a segment of the new face found there always
            // replaces it.
            editSegment = null;
            activity.getFaceRectView().setSelectRect(index);
            selectSegmentAt(getCurrentTime());
            if (editSegment != null) {
                updateShapeMenu();
                updateHalfFaceMode();
            }
            refreshPanel();
            pushStep();
        });
    }

    private void applyProgress(int progress) {
        if (faceMenu == null || editSegment == null || editSegment.editInfo == null
                || sbAdjustBiDir == null) {
            return;
        }
        float intensity;
        if (isBiDirection()) {
            // Example: max 100 and progress 40 give 40 * 0.5 / 100 + 0.5 = 0.7. Progress -100
            // gives 0 and 100 gives 1.
            intensity = progress * .5f / sbAdjustBiDir.getMax() + .5f;
        } else {
            // Example: max 100 and progress 40 give 0.4.
            intensity = progress * 1.0f / sbAdjustOneDir.getMax();
        }
        // Whole mode, or a submenu without half-face support, writes both sides. Modes 2 and 3
        // write one side only.
        if (halfFaceMode == 1 || !faceMenu.supportHalfFace) {
            editSegment.editInfo.leftIntensities[faceMenu.id] = intensity;
            editSegment.editInfo.rightIntensities[faceMenu.id] = intensity;
        } else if (halfFaceMode == 2) {
            editSegment.editInfo.leftIntensities[faceMenu.id] = intensity;
        } else if (halfFaceMode == 3) {
            editSegment.editInfo.rightIntensities[faceMenu.id] = intensity;
        }
        // No step is pushed here. onStopTracking records the final value once the drag ends.
        requestRender();
    }

    private void onHalfFaceModeSelected(int newMode) {
        // The mode is saved per face and submenu, so applyHalfFaceMode restores it when the
        // segment is reselected.
        if (editSegment != null && editSegment.editInfo != null && faceMenu != null) {
            // Save the currently changed mode to the segment
            editSegment.editInfo.putHalfFace(EditStatus.selectedFace, faceMenu.id, newMode);
        }
        setHalfFaceMode(newMode);
        logHalfFaceMode(halfFaceMode);
        // Update sb
        updateSeekBar();
        // Closing the selector is posted to the UI thread and skipped if the panel became inactive
        // in the meantime.
        ThreadUtils.runOnUi(() -> {
            if (isInactive()) return;
            halfFaceView.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(false);
            sbAdjustBiDir.getStartIv().setSelected(false);
        });
    }

    private void selectDefaultMenu() {
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == FaceReshapeType.RESHAPE_TYPE_FACE.ordinal()) {
                // callSelect runs menuClickListener as a user tap would, which fills and selects
                // the submenus.
                menuAdapter.callSelect(menuBean);
                break;
            }
        }
        logHalfFaceMode(halfFaceMode);
    }

    private void selectInitialMenu() {
        // Runs only while no submenu has been picked, so a reopened panel keeps the user's last
        // menu.
        if (menuAdapter != null && faceMenu == null) {
            if (!selectIntentMenu()) {
                selectDefaultMenu();
            }
        }
    }

    private boolean checkTime(long currentTimeUs) {
        return true;
    }

    // Hands the latest step over to the activity's history
    private void keepLatestStep() {
        // Only the current step survives. It is handed to the activity unless it already is the
        // activity's latest step, and intermediate steps are dropped.
        EditStep step = stepStacker.peekCurrent();
        // Other steps are cleared
        stepStacker.clear();
        if (step != null && step != activity.peekStep(1)) {
            activity.addStep(step);
        }
    }

    private boolean selectIntentMenu() {
        BaseEditMedia editMedia = activity.editMedia;
        // The requested menu is honoured only when the media carries a feature intent with a panel
        // map and was not resumed from a last edit.
        if (editMedia.featureIntent == null || editMedia.featureIntent.panelMap == null || editMedia.fromLastEdit()) {
            return false;
        }
        Object faceMenuIdObj = editMedia.featureIntent.panelMap.get("faceMenuId");
        int menuId = -1;
        if (faceMenuIdObj instanceof Integer) {
            menuId = (int) faceMenuIdObj;
        }
        if (menuId < 0) {
            return false;
        }
        // Start browsing the specified tool menu
        MenuBean menuPrimary = null;
        MenuBean menuSecond = null;
        int subIndex = 0;
        // Top-level ids are checked before a menu's submenus. A submenu match records its parent
        // and index.
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == menuId) {
                menuPrimary = menuBean;
                break;
            }
            if (menuBean.subMenuBeans == null) {
                continue;
            }
            for (int i = 0; i < menuBean.subMenuBeans.size(); i++) {
                MenuBean subMenuBean = menuBean.subMenuBeans.get(i);
                if (subMenuBean.id == menuId) {
                    menuSecond = subMenuBean;
                    menuPrimary = menuBean;
                    subIndex = i;
                    break;
                }
            }
            if (menuSecond != null) {
                break;
            }
        }
        if (menuPrimary == null) {
            return false;
        }
        MenuBean finalMenuPrimary = menuPrimary;
        MenuBean finalMenuSecond = menuSecond;
        int finalSubIndex = subIndex;
        // Posted so the selection runs after the list is laid out. Scrolling is posted again,
        // after the submenus have been set.
        bottomRv.post(() -> {
            menuAdapter.callSelect(finalMenuPrimary);
            subMenuAdapter.selectItem(finalMenuSecond);
            menusRv.post(() -> menusRv.scrollToMiddleQuickly(finalSubIndex));
        });
        return true;
    }

    // Pushes a snapshot of all face segments as a step
    private void pushStep() {
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        List<EditSegment<FaceEditInfo>> tempList = new ArrayList<>(segments.size());
        for (EditSegment<FaceEditInfo> segment : segments) {
            // The step stores copies made by instanceCopy rather than the pool's own segment
            // objects.
            tempList.add(segment.instanceCopy(true));
        }
        // The current face is stored with the step, and switchFaceForStep reads it back as
        // step.person.
        SegmentStep step = new SegmentStep<FaceEditInfo>(1, tempList, EditStatus.selectedFace);
        stepStacker.push(step);
        updateUndoRedo();
    }

    private void showMultiFaceGuide(float[] faceData) {
        // Shown once per EditStatus flag: playback pauses, all faces are outlined, and selection
        // mode is turned on.
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.stopVideo();
        activity.resetPreview();
        activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceRectView().setRects(FaceRectUtils.toRects(faceData));
        multiFaceView.setSelected(true);
        showDetectTip(DetectGuide.Type.FACE, getString(R.string.choose_face_tip));
        showFacesGuide();
    }

    // Restores a segment taken from a step
    private void addSegmentFrom(EditSegment<FaceEditInfo> segment) {
        // The pool receives a copy of the step's segment, not the step's own object.
        SegmentPool.getInstance().addFaceSegment(segment.instanceCopy(true));
        // The timeline shows it as selected only if it belongs to the currently selected face and
        // the panel is showing.
        boolean display = segment.editInfo.targetIndex == EditStatus.selectedFace && isShowing();
        activity.getTimeline().restoreSegment(segment.id, segment.startTime, segment.endTime,
                videoEditor.getDuration(), display, false);
    }

    @Override
    public void onPlayStop(long currentTimeUs) {
        if (isInactive()) {
            return;
        }
        // The inactive check is repeated inside, since the panel may close before the posted task
        // runs.
        ThreadUtils.runOnUi(() -> {
            if (isInactive()) return;
            updateFaceRects(currentTimeUs);
            if (selectSegmentAt(getCurrentTime())) {
                refreshPanel();
            }
        });

        EventReporter.report("faceretouch_stop", "1.4.0");
    }

    @Override
    public void onFrameUpdate(long currentTimeUs, int frameIndex) {
        if (isShowing() && videoEditor != null) {
            // Rectangles are refreshed on frame updates only while paused and not busy. Playback
            // uses onPlayProgress instead.
            if (videoEditor.isPlaying()) {
                return;
            }
            if (AppState.isBusy()) {
                return;
            }
            updateFaceRects(videoEditor.getCurrentTime());
            super.onFrameUpdate(currentTimeUs, frameIndex);
        }
    }

    @Override
    protected void onHide() {
        super.onHide();

        bottomRv.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.getStartIv().setSelected(false);
        sbAdjustBiDir.getStartIv().setSelected(false);
        showFaceRects(false);
        // Leaving the panel exits face-selection mode and hides the button.
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        updateStartIcon();
        setFaceSegmentsSelected(EditStatus.selectedFace, false);
        editSegment = null;
        updateHalfFaceMode();
        // Rendering stays on after hiding only if some face segment still has edits.
        updateRenderEnabled(false);

        if (lottieView != null) {
            lottieView.clearAnimation();
            activity.transformView.removeView(lottieView);
            lottieView = null;
            // The overlay is removed here, so the touch intercept set by playEnhanceAnimation is
            // released too.
            activity.rootView.setIntercept(false);
        }
    }

    @Override
    protected void onInit() {
        multiFaceView = activity.multiFaceIv;

        sbAdjustOneDir.hideStartIcon();
        sbAdjustOneDir.hideEndIcon();
        sbAdjustBiDir.hideStartIcon();
        sbAdjustBiDir.hideEndIcon();
        // Both bars share the same listeners, so either one feeds applyProgress.
        sbAdjustBiDir.setSeekBarListener(seekBarListener);
        sbAdjustOneDir.setSeekBarListener(seekBarListener);

        sbAdjustBiDir.setClickListener(seekBarClickListener);
        sbAdjustOneDir.setClickListener(seekBarClickListener);

        // The half-face view must exist before menus are set up, because submenu selection updates
        // its mode and visibility.
        initHalfFaceView();
        initMenus();
        initRecordList(recordsRv, recordsEmptyTv);

        setEventPrefix("faceretoouch");
    }

    @Override
    protected void onClearConfirm(boolean applyClear) {
        if (!applyClear) {
            EventReporter.report("faceretouch_clear_no", "1.4.0");
            return;
        }
        // Clearing removes the whole current segment of the selected face, not only its values.
        if (editSegment == null) {
            return;
        }
        deleteSegment(editSegment.id);
        refreshPanel();
        pushStep();
        requestRender();
        updateProState();
        EventReporter.report("faceretouch_clear_yes", "1.4.0");
    }

    @Override
    protected void deleteRecord(FaceEditRecord record) {
        BeautyRecordStore.delete(record);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Reverts the pool to the activity's last step, discarding every edit made since the panel
        // opened.
        restoreStep((SegmentStep<FaceEditInfo>) activity.peekStep(1));
        // Remove step
        stepStacker.clear();
        updateProState();
        EventReporter.report("faceretouch_back", "1.4.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // Must run before the local stack is reused: it hands the current snapshot to the activity
        // and clears the rest.
        keepLatestStep();
        updateProState();
        logDone();
    }

    @Override
    public void onPanelClosed(BaseVideoPanel to) {
        super.onPanelClosed(to);
        if (onekeyLayout != null) {
            onekeyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelOpened(BaseVideoPanel from) {
        super.onPanelOpened(from);
        if (onekeyLayout != null) {
            // The one-key layout is made visible only when from is this panel. Any other value
            // hides it.
            onekeyLayout.setVisibility(from == this ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onRecordsClosed() {
        super.onRecordsClosed();
        // Restores the top-level menu highlight that the records entry took over.
        menuAdapter.setSelected(selectedMenu);
    }

    @Override
    public void onProChanged() {
        if (hasShown()) {
            updateProState();
        }
    }

    // Redo
    @Override
    public void onRedo(EditStep step) {
        // Steps of another edit type are ignored. A null step passes this check.
        if (step != null && step.editType != 1) {
            return;
        }
        // Hidden panel: the activity's own step is applied directly. Showing panel: the passed
        // step is ignored and the local stack advances instead.
        if (!isShowing()) {
            restoreStep((SegmentStep<FaceEditInfo>) step);
            updateProState();
            return;
        }
        step = stepStacker.next();
        restoreStep((SegmentStep<FaceEditInfo>) step);
        long currentTimeUs = getCurrentTime();
        checkTime(currentTimeUs);
        selectSegmentAndStop(currentTimeUs);
        updateUndoRedo();
        updateProState();
        refreshPanel();
        updateEditMarks();
        updateOneKeyState();
    }

    @Override
    public void onStepApplied(EditStep step) {
        restoreStep((SegmentStep<FaceEditInfo>) step);
        updateProState();
    }

    @Override
    public void onSave() {
        if (!hasShown()) {
            return;
        }
        List<EditSegment<FaceEditInfo>> editSegments = SegmentPool.getInstance()
                .getFaceSegmentList();
        // Nothing is logged for an empty pool.
        if (editSegments == null || editSegments.size() == 0) {
            return;
        }
        // Collects each changed top-level menu once, however many segments touched it, so the
        // savewith events are sent once per menu.
        Set<String> menuInnerNames = new ArraySet<>(menuBeans.size());
        boolean useEdit = false;
        boolean useMagicEnhance = false;
        for (EditSegment<FaceEditInfo> segment : editSegments) {
            if (segment.editInfo == null) {
                continue;
            }
            useEdit = useEdit || segment.editInfo.record != null;
            useMagicEnhance = useMagicEnhance || segment.editInfo.usedOneKey;
            for (MenuBean bean : menuBeans) {
                List<MenuBean> subMenuBeans = bean.subMenuBeans;
                if (subMenuBeans == null) {
                    continue;
                }
                boolean changed = false;
                for (MenuBean subMenu : subMenuBeans) {
                    if (!segment.editInfo.isDefaultValue(subMenu.id)) {
                        EventReporter.report(String.format("faceretouch_%s_%s_save",
                                bean.innerName, subMenu.innerName), "1.4.0");

                        EditAnalytics.logSubMenuSave(bean.innerName, subMenu.innerName);
                        // Same whole, left and right split as logDone, under the save event names.
                        if (segment.editInfo.leftIntensities[subMenu.id] == segment.editInfo.rightIntensities[subMenu.id]) {
                            EventReporter.report(String.format("faceretouch_%s_%s_%s_save", bean.innerName, subMenu.innerName, "whole"),
                                    "3.4.1");
                        } else {
                            if (!segment.editInfo.isDefaultLeftValue(subMenu.id)) {
                                EventReporter.report(String.format("faceretouch_%s_%s_%s_save", bean.innerName, subMenu.innerName, "left"),
                                        "3.4.1");
                            }
                            if (!segment.editInfo.isDefaultRightValue(subMenu.id)) {
                                EventReporter.report(String.format("faceretouch_%s_%s_%s_save", bean.innerName, subMenu.innerName, "right"),
                                        "3.4.1");
                            }
                        }
                        changed = true;
                    }
                }
                if (changed) {
                    EditAnalytics.logMenuSave(bean.innerName);
                    menuInnerNames.add(bean.innerName);
                }
            }
        }
        for (String name : menuInnerNames) {
            EventReporter.report("savewith_faceretouch_" + name, "1.4.0");
        }
        // Panel-level save events and the feature mark are sent only if some segment changed at
        // least one submenu.
        if (menuInnerNames.size() > 0) {
            EditAnalytics.logPanelSave();
            EventReporter.report("savewith_faceretouch", "1.4.0");
            markFeatureUsed(24);
        }

        if (useEdit) {
            EventReporter.report("faceretouch_myedit_apply_save", "3.5.0");
            if (guideEnabled) {
                EventReporter.report("faceretouch_myedit_guide_apply_save", "3.5.0");
            }
        }
        if (useMagicEnhance) {
            EditAnalytics.logOneKeySave();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();

        bottomRv.setVisibility(View.VISIBLE);
        focusFaceOnce();
        initMultiFaceClick();
        initRectSelect();
        // Rectangles are enabled before updateFaceRects, so detected faces are drawn at once in
        // selection mode.
        showFaceRects(true);

        updateFaceRects(videoEditor.getCurrentTime());
        setFaceSegmentsSelected(EditStatus.selectedFace, true);
        // The segment is picked before refreshPanel, so the seek bar and one-key state reflect it.
        selectSegmentAt(getCurrentTime());
        refreshPanel();
        updateEditMarks();
        updateStartIcon();
        // The initial step is taken after refreshing, and updateUndoRedo then reflects the seeded
        // stack.
        pushInitialStep();
        updateUndoRedo();
        checkProState(true);
        updateSeekBar();
        // The filter is forced on while the panel previews.
        updateRenderEnabled(true);

        selectInitialMenu();

        EventReporter.report("faceretouch_enter", "1.4.0");
        logMenuSelect();
    }

    @Override
    public void onTimeChanged(long currentTimeUs) {
        if (!isShowing() || isDestroyed()) {
            return;
        }
        boolean timeValid = checkTime(currentTimeUs);
        // checkTime returns true, so every time change refreshes the panel even when the segment
        // is unchanged.
        boolean segmentChanged = selectSegmentAt(currentTimeUs) || timeValid;
        if (segmentChanged) {
            refreshPanel();
        }
    }

    protected void updateActionEnabled() {
        if (actionView != null) {
            // The action view is enabled only when the current segment has non-default
            // intensities.
            boolean withRecord = editSegment != null && !editSegment.editInfo.intensitiesIsDefault();
            actionView.setEnabled(withRecord);
        }
    }

    @Override
    public boolean canTouch() {
        // Preview touches are blocked only while the multi-face button is on screen and selected.
        return !multiFaceView.isShown() || !multiFaceView.isSelected();
    }

    @Override
    public void onPreviewTap() {
        // A tap on the preview leaves face-selection mode through the button's click listener.
        if (multiFaceView.isSelected()) {
            multiFaceView.callOnClick();
        }
    }

    // Undo
    @Override
    public void onUndo(EditStep undoStep, EditStep redoStep) {
        if (!isShowing()) {
            // Hidden panel: redoStep is the state to return to. A null redoStep passes and clears
            // all face segments, as restoreStep does for null.
            boolean undoTypeValid = undoStep != null && undoStep.editType == 1;
            boolean redoTypeValid = redoStep == null || redoStep.editType == 1;
            if (undoTypeValid & redoTypeValid) {
                restoreStep((SegmentStep<FaceEditInfo>) redoStep);
                updateProState();
            }
            return;
        }
        // Showing panel: the local stack moves back one step, and the activity's steps are not
        // used.
        redoStep = stepStacker.prev();
        restoreStep((SegmentStep<FaceEditInfo>) redoStep);
        long currentTimeUs = getCurrentTime();
        checkTime(currentTimeUs);
        selectSegmentAndStop(currentTimeUs);
        updateUndoRedo();
        updateProState();
        refreshPanel();
        updateEditMarks();
        updateOneKeyState();
    }

    @Override
    protected int getEditType() {
        return 1;
    }

    @Override
    protected boolean showRecordTip() {
        return false;
    }

    @Override
    public PanelType getType() {
        return PanelType.FACE_RETOUCH;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_face_panel;
    }

    @Override
    protected void loadRecords() {
        BeautyRecordStore.load();
    }

    @Override
    protected int getRecordCount() {
        return BeautyRecordStore.count();
    }

    @Override
    public boolean isProUsed() {
        return proUsed;
    }

    protected void applySavedRecord() {
    }

    @Override
    public long getCurrentTime() {
        return activity.getTimeline().getCurrentTime();
    }

    @Override
    protected List<FaceEditRecord> getRecords() {
        return BeautyRecordStore.getRecords();
    }

    @Override
    public void onTouchPreview(MotionEvent ev) {
        if (videoEditor == null) {
            return;
        }
        // Pressing the preview turns the reshape filter off to show the unedited frame, and
        // releasing turns it back on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getReshapeFilter().setRenderEnabled(false);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getReshapeFilter().setRenderEnabled(true);
        }
    }

    @Override
    protected void onLastRecordTipShown() {
        EditStatus.setFaceShowedUseLastRecord(2);
    }

    @Override
    protected void onRecordDeleted(FaceEditRecord record) {
        // The record list is closed once its last record is deleted.
        if (getRecordCount() == 0) {
            hideRecords();
        }
    }

    @Override
    protected void onRecordsShow(boolean showed) {
        // The submenus and seek bar make way for the record list. On closing, the start icons are
        // recomputed for the active submenu.
        menusRv.setVisibility(showed ? View.INVISIBLE : View.VISIBLE);
        setSeekBarVisibility(showed ? View.INVISIBLE : View.VISIBLE);
        if (!showed) {
            updateStartIcon();
        }
    }

    @Override
    protected void onRecordClick(FaceEditRecord record, boolean delete) {
        if (delete) {
            clearRecordEdit();
        } else {
            applyRecord(record);
        }
    }

    // Playback progress
    @Override
    public void onPlayProgress(long startTimeUs, long endTimeUs, long currentTimeUs, long mvTimeUs) {
        if (!AppState.isBusy()) {
            if (!isInactive()) {
                // Updates run on the UI thread and recheck activity, since playback callbacks may
                // arrive after the panel closed.
                ThreadUtils.runOnUi(() -> {
                    if (isInactive()) return;
                    updateFaceRects(currentTimeUs);
                    checkSelectedFace(currentTimeUs);
                    updateHalfFaceModeAt(currentTimeUs);
                    updateOneKeyState();
                });
            }
        }
    }

    // Real-time seekTo
    @Override
    public void onSeekProgress(long startTimeUs, long endTimeUs, long currentTimeUs, long gapTimeUs, long mvCurrentTime, boolean canceling) {
        if (!AppState.isBusy()) {
            if (!isInactive()) {
                ThreadUtils.runOnUi(() -> {
                    // The seek target endTimeUs drives the rectangles and the face check.
                    updateFaceRects(endTimeUs);
                    checkSelectedFace(endTimeUs);
                    // When the target lies outside every segment of the selected face, the seek
                    // bar is refreshed from editSegment.
                    if (SegmentPool.getInstance().findContainTimeFaceSegment(endTimeUs, EditStatus.selectedFace) == null) {
                        updateSeekBar();
                    }
                });
            }
        }
    }

    @Override
    public void onPlayStart() {
        if (isShowing() && !isDestroyed()) {
            ThreadUtils.runOnUi(this::checkPlay);
            EventReporter.report("faceretouch_play", "1.4.0");
        }
    }

    private final BaseSelectAdapter.MenuSelectListener<MenuBean> menuClickListener = new BaseSelectAdapter.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean data, boolean dbTap) {
            // The item with id 2600 opens the record list instead of showing submenus.
            if (data.id == 2600) {
                showRecords(true);
                EventReporter.report("faceretouch_" + data.innerName, "2.1.0");
                return true;
            }
            scrollMenuTo(position);
            showRecords(false);
            selectedMenu = data;
            subMenuAdapter.setItems(data.subMenuBeans, false);
            subMenuAdapter.fitScreenWidth(activity, ScreenUtils.getScreenWidth());

            // The shape menu auto-selects no submenu: updateShapeMenu picks the one matching the
            // segment's shape mode.
            if (selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
                updateShapeMenu();
                updateSeekBar();
                logMenuSelect();
            } else {
                // Other menus reselect their remembered submenu position, or the first one.
                Integer subPosition = menuPositions.get(selectedMenu.id);
                if (subPosition == null) {
                    subPosition = 0;
                }
                subMenuAdapter.callSelectPosition(subPosition);
            }
            EventReporter.report("faceretouch_" + data.innerName, "2.1.0");
            return true;
        }
    };
    private final BaseSelectAdapter.MenuSelectListener<MenuBean> subMenuClickListener = new BaseSelectAdapter.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean data, boolean dbTap) {
            // With dbTap the item is scrolled into view and may show its shape tip. Otherwise it
            // scrolls quickly, unless a smooth scroll is already running.
            if (dbTap) {
                showShapeTip(data);
                menusRv.smartShow(position);
            } else if (!menusRv.isSmoothScrolling()) {
                menusRv.smartShowQuickly(position);
            }
            faceMenu = (FaceMenuBean) data;
            updateHalfFaceMode();
            updateStartIcon();
            halfFaceView.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(false);
            sbAdjustBiDir.getStartIv().setSelected(false);
            // Remembers this position for the current top-level menu, restored by
            // menuClickListener.
            menuPositions.put(selectedMenu.id, position);
            saveShapeMode();

            // Choosing a shape with dbTap writes shapeMode through saveShapeMode, so it is
            // recorded as an undo step.
            if (isShapeMenu(faceMenu.id) && dbTap) {
                pushStep();
            }
            if (dbTap) {
                showShapeSelectTip();
            }
            updateSeekBar();

            logMenuSelect();
            return true;
        }
    };
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            applyProgress(progress);
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            hideHalfFaceView();
            // A segment must exist before values change: playback stops on the current one, or one
            // is selected or added at the playhead.
            if (editSegment != null) {
                activity.stopVideo();
            } else if (videoEditor != null) {
                if (selectSegmentAt(getCurrentTime())) {
                    refreshPanel();
                    activity.stopVideo();
                } else {
                    addSegment();
                }
            }
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            // No segment could be found or added, so the bar snaps back to 0 and nothing is
            // recorded.
            if (editSegment == null) {
                seekBar.setProgress(0, false);
                return;
            }
            // The final progress is applied again before the step is pushed, so the snapshot holds
            // the released value.
            applyProgress(seekBar.getProgress());
            checkRecordMatch();
            pushStep();
            updateProState();
            updateActionEnabled();
            updateEditMarks();
        }
    };
    private final AdjustBubbleSeekBar.ClickListener seekBarClickListener = new AdjustBubbleSeekBar.ClickListener() {
        @Override
        public void onStartIconClick() {
            // Only submenus that support half-face editing toggle the selector. The bars' start
            // icons mirror its visibility.
            if (faceMenu == null || !faceMenu.supportHalfFace) {
                return;
            }
            boolean visible = halfFaceView.isShown();
            halfFaceView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            sbAdjustOneDir.getStartIv().setSelected(!visible);
            sbAdjustBiDir.getStartIv().setSelected(!visible);
        }

        @Override
        public void onEndIconClick() {
        }
    };

    private final View.OnClickListener onekeyClickListener = v -> {
        // Clicks less than 200 ms apart are dropped.
        if (!ClickThrottle.allowClick(200)) {
            return;
        }
        EditAnalytics.logOneKeyClick();
        videoEditor.isPlaying();
        // As in onStartTracking, a segment at the playhead is selected, or one is added, before
        // the values change.
        if (editSegment == null && selectSegmentAt(getCurrentTime())) {
            activity.stopVideo();
        } else if (editSegment == null) {
            addSegment();
        }
        if (editSegment != null) {
            FaceEditInfo currentEditInfo = editSegment.editInfo;
            if (currentEditInfo != null) {
                // Acts as a toggle: a segment already enhanced has its presets removed through
                // cancelOneKey.
                if (currentEditInfo.usedOneKey) {
                    cancelOneKey(currentEditInfo);
                } else {
                    // Resetting first means the one-key presets replace any earlier manual values
                    // on this segment.
                    currentEditInfo.intensities2Default();
                    applyOneKeyValues(editSegment.editInfo);
                    playEnhanceAnimation();
                }
                requestRender();
                updateOneKeyState();
                updateProState();
                updateSeekBar();
                updateEditMarks();
                checkRecordMatch();
                // Recorded after the record check, so the snapshot no longer links a record that
                // no longer matches.
                pushStep();
            }
        }
    };
}
