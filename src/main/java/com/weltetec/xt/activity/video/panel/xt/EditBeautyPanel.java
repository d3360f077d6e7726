/*
 * Runs the beauty panel of the video editor: a menu of effect items, one-sided and two-sided seek
 * bars, a one-key enhance button, per-face timeline segments and saved parameter records. Each
 * edit writes intensities into the EditSegment currently selected from SegmentPool; a segment
 * belongs to one face index (EditStatus.selectedFace) and covers a time range. Seek-bar, one-key
 * and record actions first select or create that segment, then re-render and call pushStep, which
 * snapshots every beauty segment into a local StepStacker for undo and redo. Playback and seek
 * callbacks look up detected faces, switch faces when needed and reselect the segment under the
 * play head.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import core.model.resource.download.FeatureType;
import core.model.resource.download.ProFeatureManager;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.AbstractPanel;
import com.weltetec.xt.activity.video.panel.BasePanel;
import com.weltetec.xt.activity.widget.OneKeyViewFactory;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.ai.AiBeautyManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.manager.FeatureConfig;
import com.weltetec.xt.manager.menu.EffectResourceManager;
import com.weltetec.xt.manager.menu.MenuDataCache;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.record.BeautyEditRecord;
import com.weltetec.xt.model.video.BeautyEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.service.BeautyRecordStore;
import com.weltetec.xt.service.EditAnalytics;
import com.weltetec.xt.service.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.type.PanelType;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ClickThrottle;
import app.util.LanguageUtils;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel whose saved records are BeautyEditRecord objects. Its edit steps use type 2, the value
 * getType returns, and its menu ids come from MenuDataCache.loadBeautyMenus.
 */
@SuppressLint("NonConstantResourceId")
public class EditBeautyPanel extends BasePanel<BeautyEditRecord> {
    /**
     * Local undo history for this panel session. Each entry holds one instanceCopy of every beauty
     * segment plus the selected face index. onStepSwap walks it with prev and onStepChanged with
     * next, and onApply and onBack clear it.
     */
    private final StepStacker<SegmentStep<BeautyEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Null means no segment is selected. Seek-bar, one-key and record actions select or create one
     * first. It is reset to null on a face switch, on close and when its segment is deleted.
     */
    private EditSegment<BeautyEditInfo> currentSegment; // 正在编辑的特效片段

    /**
     * Recomputed by refreshProUi: true when a pro menu effect is above zero in any segment and the
     * user is not VIP. consumeTrial and the save and apply analytics read it.
     */
    private boolean proUsed; // 当前是否使用了高级调节
    /**
     * Set when the one-key button is pressed while the panel is hidden. While it is set,
     * onShowMenu and onPanelChange do nothing, and autoEnterIfNeeded presses the button once the
     * panel shows. onClose folds it into autoEntered and then clears it.
     */
    private boolean autoOpened; // 开启了自动美颜
    private boolean autoEntered; // 记录是否曾经通过自动美颜进入

    /**
     * Makes maybeFaceRects zoom to a face only once. skipAutoSelect is set at the same moment and
     * cleared by onTouchReset 100 ms later, so the automatic one-key press waits for the zoom to
     * finish.
     */
    private boolean rectsRequested; // 标记已经定位过人脸框
    private boolean skipAutoSelect; // 定位人脸期间跳过自动一键美颜
    /**
     * Set by applyFeatureIntentMenu, which returns false once this is true, so a feature intent
     * can select a menu only once.
     */
    private boolean menuAutoSelected; // 标记已经自动选择过菜单项，防止重复选择

    private List<MenuBean> menus; // 菜单列表
    private MenuBean selectedMenu; // 当前按下的菜单项
    MenuAdapter6 menuAdapter;

    /**
     * Both counters act as tokens for the 500 ms delayed callbacks: a callback acts only if the
     * counter has not moved since it was scheduled.
     */
    private int faceClickCount; // 单击人脸按钮的次数
    private int faceSwitchCount; // 切换人脸的次数

    @BindView
    AdjustBubbleSeekBar unidirectionalSb; // 单向滑竿
    @BindView
    AdjustBubbleSeekBar bidirectionalSb; // 双向滑竿
    @BindView
    SmartRecyclerView menusRv;
    @BindView
    SmartRecyclerView recordsRv;
    @BindView
    TextView recordsEmptyTv;

    // 一键美颜
    private Runnable pendingAction;
    /**
     * Makes autoEnterIfNeeded fire at most once per automatic opening. The one-key click handler
     * resets it when it opens the panel.
     */
    private boolean autoDone; // 标记已经自动进入过
    ImageView multiFaceIv;
    ConstraintLayout contentLayout;
    private ConstraintLayout onekeyView; // 一键自动添加按钮
    private LottieAnimationView lottieView; // 动画
    private TextView onekeyNameTv; // 一键美颜名称
    private ImageView onekeyIconIv; // 一键美颜图标
    private ImageView onekeyProIv; // 一键美颜 Pro 标识
    private ImageView faceOverlayView;
    private String autoKey;

    /**
     * Returning false rejects the selection. If the item needs a downloadable feature that is not
     * ready, the listener joins the running download or starts one with a FeatureCallback, redraws
     * the item, reports a locked click and rejects it. Id 2600 only toggles the record list
     * through toggleMenu. Otherwise the menu becomes selectedMenu, a first-use tip may show, face
     * rectangles and the face choice are refreshed, and the seek bars switch to the new effect.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, item, byUser) -> {
        FeatureType feature = EffectResourceManager.getFeature(item.id);
        if (feature != null) {
            if (!ProFeatureManager.getInstance().isReady(feature)) {
                FeatureCallback callback = new FeatureCallback(this, position, feature);
                if (ProFeatureManager.getInstance().isDownloading(feature)) {
                    ProFeatureManager.getInstance().addListener(feature, callback);
                } else {
                    ProFeatureManager.getInstance().download(feature, callback);
                }
                // Posted so the redraw runs after the adapter has finished handling the rejected
                // selection.
                panelView.post(() -> menuAdapter.notifyItemChanged(position));
                // 单独计算下皮肤肤质的加锁点击
                if (feature == FeatureType.MOLE_DETECT) {
                    EditAnalytics.trackMoleDetectLocked();
                } else if (feature == FeatureType.TEXTURE) {
                    EditAnalytics.trackTextureLocked();
                } else {
                    EditAnalytics.trackLockedFeature();
                }
                return false;
            }
        }
        // selectedMenu is not changed here, so the seek bars keep controlling the previously
        // chosen effect.
        if (item.id == 2600) {
            return toggleMenu(item);
        }
        if (byUser) {
            menusRv.smartShow(position);
        } else {
            menusRv.scrollToMiddleQuickly(position);
        }
        selectedMenu = item;
        // 首次使用时提示
        if (item.id == 413) { // 微调
            showTuningTip();
        } else if (item.id == 414) { // 皮肤
            showSkinTip();
        } else if (item.id == 416) { // 反射
            showReflectorTip();
        }
        long now = videoEditor.getCurrentTime();
        // While the user is comparing, face rectangles are left alone so they do not cover the
        // comparison view.
        if (!activity.isComparing()) {
            updateFaceRects(now);
        }
        // Tuning, skin and reflector skip the face-count check. canShowFaces excludes the same
        // three ids, so the no-face tip is never shown for them either.
        if (selectedMenu.id != 413
                && selectedMenu.id != 414
                && selectedMenu.id != 416) {
            switchFaceIfNeeded(now);
        }

        // 更新进度条
        updateSeekBars();
        // 统计
        EventReporter.report("beauty_" + item.innerName, "1.4.0");
        if (activity.modelMode) {
            EventReporter.report(String.format("model_%s", item.innerName),"1.4.0");
        }
        return true;
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        // Intensity is the fraction progress/max. For example, progress 60 on a bar with max 100
        // stores 0.6. No undo step is pushed while dragging; onStopTouch pushes a single step per
        // drag.
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean byUser) {
            applyIntensity((float) progress / seekBar.getMax());
        }

        // Makes sure a segment exists before the drag changes anything. It prefers the segment
        // under the play head and otherwise adds one at the cursor, which pushes its own step. The
        // video stops only when an existing segment was selected or already current.
        @Override
        public void onStartTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            if (currentSegment != null) {
                activity.stopVideo();
            } else {
                if (videoEditor != null) {
                    if (selectSegmentAt(getPlayTime())) {
                        refreshAll();
                        activity.stopVideo();
                    } else {
                        addSegmentIfNeeded();
                    }
                }
            }
        }

        // If no segment could be created (for example because checkSegmentRange rejected the
        // range), the bar snaps back to 0. Otherwise the final value is applied once more. The
        // record link is dropped if values no longer match it, and one undo step is pushed before
        // the UI is refreshed.
        @Override
        public void onStopTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTouching(false);

            if (currentSegment == null) {
                seekBar.updateProgress(0, false);
                return;
            }

            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());

            revalidateRecord();
            pushStep();

            refreshUi();
            updateSaveEnabled();
            updateMenuEdits();
        }
    };

    /**
     * The 200 ms click throttle is bypassed while autoOpened is set, so programmatic clicks from
     * autoEnterIfNeeded and the intent action always get through. When the panel is hidden, the
     * click only opens it; the real toggle happens later through autoEnterIfNeeded. A second press
     * on a segment already using one-key reverts the presets through applyOneKeyToggle. Otherwise
     * adjustments are reset and presets applied.
     */
    private final View.OnClickListener onekeyClickListener = view -> {
        if (!ClickThrottle.canClick(200) && !autoOpened) {
            return;
        }
        if (!isShowing()) {
            autoOpened = true;
            autoDone = false;
            activity.rootView.dismissPopups();
            activity.openPanel(7);
            return;
        }

        EditAnalytics.trackOneKeyClick();

        // Read before stopVideo so notifyEffectChanged receives the state playback had when the
        // button was pressed.
        boolean playing = videoEditor.isPlaying();
        if (currentSegment == null && selectSegmentAt(getPlayTime())) {
            activity.stopVideo();
        } else {
            if (currentSegment == null) {
                addSegmentIfNeeded();
            }
        }
        // Adding can fail (unprepared editor or rejected range), and then nothing is changed.
        if (currentSegment == null) {
            return;
        }

        if (currentSegment.editInfo.usedOneKey) {
            applyOneKeyToggle(currentSegment.editInfo);
        } else {
            currentSegment.editInfo.resetAdjustParams();
            applyOneKeyParams(currentSegment.editInfo);
            playEnhanceAnimation();
            trackAutoUsage();
        }

        refreshUi();
        refreshAll();
        revalidateRecord();
        pushStep();
        updateMenuEdits();

        notifyEffectChanged(playing);

        EventReporter.report("beauty_auto_useauto", "3.4.0");
    };

    /**
     * The one-key button is built here rather than in onInit, so it already exists for
     * onPanelShown and onekeyClickListener before the panel view is inflated.
     */
    public EditBeautyPanel(VideoEditActivity activity) {
        super(activity);
        initOnekeyView();
        activity.registerPanel(this);
    }

    /**
     * Only clears the highlight in the segment layout; currentSegment stays set. Returns false
     * when nothing was selected.
     */
    private boolean deselectCurrentSegment() {
        if (currentSegment == null) {
            return false;
        }

        activity.getSegmentLayout().setSegmentSelected(currentSegment.id, false);
        refreshAll();
        return true;
    }

    private void refreshUi() {
        refreshProUi(false);
    }

    /**
     * Re-enables the one-key button whenever the overlay is taken down.
     */
    private void removeOverlay() {
        if (faceOverlayView != null) {
            onekeyView.setEnabled(true);
            activity.rootView.removeView(faceOverlayView);
            faceOverlayView = null;
        }
    }

    /**
     * save is passed through to activity.updateProState. The full adapter refresh is needed
     * because updateProUsage rewrites usedPro on every menu item.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshProUi(boolean save) {
        proUsed = updateProUsage() && !VipManager.getInstance().isVip();
        activity.updateProState(7, proUsed, save);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void countSegments() {
        SegmentPool.getInstance().findBeautySegmentsId().size();
    }

    /**
     * Walks every beauty segment. cds collects effect ids already reported, so each effect is
     * reported at most once per call even if many segments use it. counts holds the number of
     * segments per face index and later picks a bucket event per face. beautyRecord becomes true
     * if any counted segment is linked to a record.
     */
    private void trackApplyDone() {
        EventReporter.report("beauty_done", "1.4.0");

        List<EditSegment<BeautyEditInfo>> list = SegmentPool.getInstance().getBeautySegmentList();
        int[] counts = new int[EditConstants.maxFaceCount];
        List<Integer> cds = new ArrayList<>(10);
        boolean hasUseOnekey = false;
        boolean beautyRecord = false;
        for (EditSegment<BeautyEditInfo> segment : list) {
            // Segments whose face index is past EditStatus.maxFaceCount are skipped entirely, both
            // for counting and for effect events.
            if (segment.editInfo.targetIndex >= counts.length) {
                continue;
            }
            beautyRecord |= segment.editInfo.record != null;
            counts[segment.editInfo.targetIndex]++;
            // 408 stands in the cds list for one-key use, the same id applyFeatureIntentMenu
            // treats as the one-key target.
            if (!cds.contains(408) && segment.editInfo.usedOneKey) {
                cds.add(408);
                EventReporter.report("beauty_auto_useauto_done", "3.4.0");
                if (autoKey != null) {
                    EventReporter.report(String.format("beauty_auto_%s_useauto_done", autoKey), "3.4.0");
                }
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "auto"),"3.4.0");
                }
                hasUseOnekey = true;
            }
            if (!cds.contains(400) && segment.editInfo.smoothIntensity > 0) {
                cds.add(400);
                EventReporter.report(String.format("beauty_%s_done", "smooth"), "1.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "smooth"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "smooth"), "3.4.0");
                }
            }
            if (!cds.contains(405) && segment.editInfo.acneIntensity > 0) {
                cds.add(405);
                EventReporter.report(String.format("beauty_%s_done", "acne"), "4.7.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "acne"),"4.7.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "acne"), "4.7.0");
                }
            }
            if (!cds.contains(406) && segment.editInfo.skinTextureIntensity > 0) {
                cds.add(406);
                EventReporter.report(String.format("beauty_%s_done", "texture"), "1.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "texture"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "texture"), "3.4.0");
                }
            }

            if (!cds.contains(401) && segment.editInfo.teethIntensity > 0) {
                cds.add(401);
                EventReporter.report(String.format("beauty_%s_done", "teeth"), "1.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "teeth"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "teeth"), "3.4.0");
                }
            }
            if (!cds.contains(402) && segment.editInfo.eyebagIntensity > 0) {
                cds.add(402);
                EventReporter.report(String.format("beauty_%s_done", "eyebags"), "1.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "eyebags"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "eyebags"), "3.4.0");
                }
            }
            if (!cds.contains(403) && segment.editInfo.nasolabialIntensity > 0) {
                cds.add(403);
                EventReporter.report(String.format("beauty_%s_done", "nasolabial"), "1.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "nasolabial"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "nasolabial"), "3.4.0");
                }
            }
            if (!cds.contains(407) && segment.editInfo.matteIntensity > 0) {
                cds.add(407);
                EventReporter.report(String.format("beauty_%s_done", "matte"), "2.2.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "matte"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "matte"), "3.4.0");
                }
            }
            if (!cds.contains(409) && segment.editInfo.highlightIntensity > 0) {
                cds.add(409);
                EventReporter.report(String.format("beauty_%s_done", "highlight"), "2.3.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "highlight"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "highlight"), "3.4.0");
                }
            }
            if (!cds.contains(411) && segment.editInfo.lipsBrightenIntensity > 0) {
                cds.add(411);
                EventReporter.report(String.format("beauty_%s_done", "brightlips"), "2.3.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "brightlips"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "brightlips"), "3.4.0");
                }
            }
            if (!cds.contains(2200) && segment.editInfo.eyesBrightenIntensity > 0) {
                cds.add(2200);
                EventReporter.report(String.format("beauty_%s_done", "brighteye"), "2.3.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "brighteye"),"1.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "brighteye"), "3.4.0");
                }
            }
            if (!cds.contains(413) && segment.editInfo.tuningIntensity > 0) {
                cds.add(413);
                EventReporter.report(String.format("beauty_%s_done", "tuning"), "3.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "tuning"),"3.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "tuning"), "3.4.0");
                }
            }
            // Skin is tested with != 0 rather than > 0 because it is the one menu on the
            // bidirectional seek bar (isBidirectional), so any nonzero value counts.
            if (!cds.contains(414) && segment.editInfo.skinIntensity != 0) {
                cds.add(414);
                EventReporter.report(String.format("edit_%s_done", "skin"), "3.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "skin"),"3.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "skin"), "3.4.0");
                }
            }
            if (!cds.contains(416) && segment.editInfo.reflectorIntensity != 0) {
                cds.add(416);
                EventReporter.report(String.format("beauty_%s_done", "reflector"), "3.4.0");
                if (activity.modelMode) {
                    EventReporter.report(String.format("model_%s_done", "reflector"),"3.4.0");
                }
                if (segment.editInfo.usedOneKey && !TextUtils.isEmpty(autoKey)) {
                    EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "reflector"), "3.4.0");
                }
            }
        }

        boolean hasSave = false;
        // Buckets by segment count per face. For example, 7 segments report beauty_effect_9 (more
        // than 6), 25 report beauty_effect_30, and 2 report beauty_effect_3. Faces with no
        // segments report nothing and leave hasSave false.
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != 0) {
                if (counts[i] > 30) {
                    EventReporter.report("beauty_effect_30max", "1.4.0");
                } else if (counts[i] > 20) {
                    EventReporter.report("beauty_effect_30", "1.4.0");
                } else if (counts[i] > 12) {
                    EventReporter.report("beauty_effect_20", "1.4.0");
                } else if (counts[i] > 9) {
                    EventReporter.report("beauty_effect_12", "1.4.0");
                } else if (counts[i] > 6) {
                    EventReporter.report("beauty_effect_9", "1.4.0");
                } else if (counts[i] > 3) {
                    EventReporter.report("beauty_effect_6", "1.4.0");
                } else if (counts[i] > 0) {
                    EventReporter.report("beauty_effect_3", "1.4.0");
                }
                hasSave = true;
            }
        }
        if (hasSave) {
            EventReporter.report("beauty_donewithedit", "1.4.0");
            if (hasUseOnekey && autoEntered) {
                EventReporter.report("beauty_auto_enter_done", "3.6.0");
            }
            if (hasUseOnekey && proUsed && isFreeTrial()) {
                EventReporter.report("beauty_auto_useauto_free_done", "3.6.0");
            }
        }

        if (beautyRecord) {
            EventReporter.report("beauty_myedit_apply_done", "3.5.0");
            if (fromRecordGuide) {
                EventReporter.report("beauty_myedit_guide_apply_done", "3.5.0");
            }
        }
    }

    /**
     * Element 0 of the BodyDetector result is the face count. A null result shows no tip and
     * counts as not multi-face. With one face or none, the multi-face icon and rectangles are
     * hidden and the automatic one-key may fire. With more faces, rectangles are drawn when the
     * icon is selected. The first time, promptMultiFace asks the user to choose a face, and the
     * automatic one-key waits for that choice.
     */
    private void updateFaceRects(long timeUs) {
        if (blockFaceUpdate) {
            return;
        }

        float[] bodyPoints = BodyDetector.getFaces(timeUs);
        // For example, a count of 2 makes hasMultiFace true; a count of 1 or a null result does
        // not.
        boolean hasMultiFace = bodyPoints != null && bodyPoints[0] > 1;
        // The no-face tip needs a detection result reporting zero faces, no comparison in progress
        // and a face-based menu.
        boolean noFace = bodyPoints != null && bodyPoints[0] == 0 &&
                !activity.isComparing() && canShowFaces();
        activity.showNoFaceTip(noFace, getString(R.string.no_face_tip));
        maybeFaceRects();

        // 没有多张人脸，隐藏多人脸入口
        if (!hasMultiFace) {
            hideIcon(multiFaceIv);
            activity.getFaceView().setRects(null);
            // 确认是否自动一键美颜
            if (!skipAutoSelect) {
                autoEnterIfNeeded();
            }
            return;
        }

        onFaceDetected();

        multiFaceIv.setVisibility(View.VISIBLE);
        if (multiFaceIv.isSelected()) {
            activity.getFaceView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceView().setRects(FaceRectUtils.toRects(bodyPoints));
        }

        // 多张人脸，首次时提示选择人脸
        if (!promptMultiFace(bodyPoints)) {
            // 确认是否自动一键美颜
            autoEnterIfNeeded();
        }

    }

    /**
     * Runs and clears the action queued by applyFeatureIntentMenu, but only once the multi-face
     * selection prompt has been marked as shown. Until then the action stays queued, and the
     * rectangle-select listener and the intent path try again.
     */
    private void runPendingAction() {
        if (pendingAction != null && !canSelectMultiFace()) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Looks up the segment at the play time rather than currentSegment, so the button label
     * follows the play head even when nothing is selected.
     */
    private void updateOneKeyState() {
        long findTime = getPlayTime();
        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautySegment(findTime, EditStatus.selectedFace);
        boolean enable = segment != null && segment.editInfo.usedOneKey;
        onekeyView.setSelected(enable);
        // 切换名称
        onekeyNameTv.setText(getString(enable ? R.string.menu_close_enhance : R.string.menu_magic_enhance));
    }

    /**
     * Precondition: selectedMenu is non-null; updateSeekBars checks this before calling. An id
     * outside the switch fails ArgumentChecker and yields 0.
     */
    private float getIntensity(EditSegment<BeautyEditInfo> segment) {
        switch (selectedMenu.id) {
            case 400: // 磨皮
                return segment.editInfo.smoothIntensity;
            case 405: // 祛痘
                return segment.editInfo.acneIntensity;
            case 406: // 肤质
                return segment.editInfo.skinTextureIntensity;
            case 401: // 美牙
                return segment.editInfo.teethIntensity;
            case 402: // 眼袋
                return segment.editInfo.eyebagIntensity;
            case 403: // 法令纹
                return segment.editInfo.nasolabialIntensity;
            case 407: // 雾面
                return segment.editInfo.matteIntensity;
            case 409: // 高光
                return segment.editInfo.highlightIntensity;
            case 411: // 唇彩
                return segment.editInfo.lipsBrightenIntensity;
            case 2200: // 亮眼
                return segment.editInfo.eyesBrightenIntensity;
            case 413: // 微调
                return segment.editInfo.tuningIntensity;
            case 414: // 皮肤
                return segment.editInfo.skinIntensity;
            case 416: // 反射
                return segment.editInfo.reflectorIntensity;
            case 419: // 祛红
                return segment.editInfo.antiRedIntensity;
            default:
                ArgumentChecker.check(false, "不支持的类型" + selectedMenu.id);
                return 0;
        }
    }

    /**
     * Counts as a free trial outside model mode while fewer than 3 trials have been consumed. For
     * example, a count of 2 gives true and 3 gives false. consumeTrial raises the count after a
     * save.
     */
    private boolean isFreeTrial() {
        return !activity.modelMode &&
                EditStatus.beautyProTrialCount < 3;
    }

    /**
     * Highlights the record linked to the current segment, or clears the record selection when
     * there is no segment or no link.
     */
    private void updateRecord() {
        BeautyEditInfo beautyEditInfo = currentSegment != null ? currentSegment.editInfo : null;
        BeautyEditRecord r = null;
        if (beautyEditInfo != null) {
            r = beautyEditInfo.record;
        }
        selectRecord(r);
    }

    //////////////////////////////////////////////////////////////////////
    // 初始化函数
    //////////////////////////////////////////////////////////////////////

    @Override
    protected void onInit() {
        // Both seek bars share one listener; which intensity field it writes depends on
        // selectedMenu, not on which bar moved.
        multiFaceIv = activity.multiFaceIv;
        contentLayout = (ConstraintLayout) panelView;

        unidirectionalSb.setSeekBarListener(seekBarListener); // 单向
        bidirectionalSb.setSeekBarListener(seekBarListener); // 双向

        initMenus();
        initRecordsView(recordsRv, recordsEmptyTv);
        setRecordKey("beauty");
    }
    /**
     * onSavedRecordFound runs after the menus load but before the adapter exists. Change
     * animations are turned off so the frequent notifyItemChanged calls from updateMenuEdits and
     * downloads redraw items without cross-fading.
     */
    private void initMenus() {
        menus = new ArrayList<>(10);
        MenuDataCache.loadBeautyMenus(menus);

        if (EditStatus.savedBeautyEditRecord) {
            onSavedRecordFound();
        }

        menuAdapter = new MenuAdapter6();
        menuAdapter.setData(menus);
        menuAdapter.setTextSize(11);
        menuAdapter.setItemPadding(ScreenUtils.dpToPx(8));
        menuAdapter.setShowPro(true);
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setShowEdit(true);
        menuAdapter.setShowNew(true);
        menuAdapter.setShowDivider(true);
        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL);
        menusRv.setLayoutManager(layoutManager);
        menusRv.setHasFixedSize(true);
        menusRv.setSpeed(0.5f);
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    protected void onSavedRecordFound() {}

    //////////////////////////////////////////////////////////////////////
    // 人脸操作
    //////////////////////////////////////////////////////////////////////

    private void bindRectSelect() {
        // Every tap restarts the 500 ms hide timer through scheduleClickReset. Tapping outside a
        // face (index < 0) or the face already selected changes nothing but still gives the
        // automatic one-key and the queued intent action a chance to run. A switch hides the old
        // face's segments, shows the new face's, reselects at the play head and pushes a step, so
        // the face change itself can be undone.
        activity.getFaceView().setRectSelectListener(index -> {
            scheduleClickReset();

            if (index < 0 || EditStatus.selectedFace == index) {
                autoEnterIfNeeded();
                runPendingAction();
                return;
            }

            activity.stopVideo();

            // 切换片段
            setFaceSegmentsVisible(EditStatus.selectedFace, false);
            setFaceSegmentsVisible(index, true);
            EditStatus.selectedFace = index;
            currentSegment = null;
            activity.getFaceView().setSelectRect(index);

            selectSegmentAt(getPlayTime());

            refreshAll();

            pushStep();

            autoEnterIfNeeded();
            runPendingAction();
        });
    }
    /**
     * faceClickCount is bumped on every toggle, which also cancels a pending scheduleClickReset
     * callback. Turning on stops playback, redraws rectangles and asks the panel host to switch to
     * the faces panel type.
     */
    private void bindMultiFaceClick() {
        multiFaceIv.setOnClickListener(v -> {
            faceClickCount++;
            if (!multiFaceIv.isSelected()) {
                multiFaceIv.setSelected(true);
                activity.stopVideo();
                activity.hideTips();
                updateFaceRects(videoEditor.getCurrentTime());
                switchToFaces();

                // 统计 针对单张脸的美颜
                EventReporter.report("beauty_multiple_on", "1.4.0");
            } else {
                multiFaceIv.setSelected(false);
                activity.getFaceView().setRects(null);

                EventReporter.report("beauty_multiple_off", "1.4.0");
            }
        });
    }

    /**
     * Token pattern: after 500 ms without another click, it clicks multiFaceIv, which turns a
     * selected icon off and hides the rectangles. For example, with taps at 0 ms and 200 ms, the
     * first callback sees a newer count and does nothing, and only the second fires.
     */
    private void scheduleClickReset() {
        int targetCount = ++faceClickCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isReleased()) {
                return;
            }
            if (targetCount == faceClickCount) {
                multiFaceIv.callOnClick();
            }
        }, 500);
    }

    /**
     * Same token pattern as scheduleClickReset, but it deselects the icon and clears the
     * rectangles directly instead of clicking, so no multiple_on or multiple_off event is
     * reported.
     */
    private void scheduleSelectReset() {
        int targetCount = ++faceSwitchCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isReleased()) {
                return;
            }
            if (targetCount == faceSwitchCount) {
                multiFaceIv.setSelected(false);
                activity.getFaceView().setRects(null);
            }
        }, 500);
    }

    //////////////////////////////////////////////////////////////////////
    // 片段操作
    //////////////////////////////////////////////////////////////////////

    private boolean ensureSegment() {
        // Same select-or-add sequence as onStartTouch. Returns whether a segment is now available,
        // so callers can stop when adding failed.
        if (currentSegment == null) {
            if (selectSegmentAt(getPlayTime())) {
                refreshAll();
                activity.stopVideo();
            } else {
                addSegmentIfNeeded();
            }
        }
        return currentSegment != null;
    }

    private boolean selectAndStop(long findTime) {
        boolean select = selectSegmentAt(findTime);
        if (select) {
            activity.stopVideo();
        }
        return select;
    }

    /**
     * Returns true only when a different segment covers findTime for the selected face, so callers
     * use it as a "UI needs refresh" signal. When no segment covers the time, currentSegment is
     * left unchanged; exitSegmentIfOutside only clears the highlight.
     */
    private boolean selectSegmentAt(long findTime) {
        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautySegment(findTime, EditStatus.selectedFace);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getSegmentLayout().setSegmentSelected(currentSegment.id, false);
            }
            activity.getSegmentLayout().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    /**
     * The first segment for a face starts at 0; later ones start at the cursor. The end is the
     * next segment's start, or the video duration. For example, with a 10 s video, the cursor at 4
     * s and the next segment at 7 s, the new segment covers 4 s to 7 s. If the cursor lies inside
     * an existing segment, that segment's settings are copied onto the new range; otherwise an
     * empty BeautyEditInfo for the current face is created.
     */
    private boolean addSegmentAtCurrent() {
        long startTime = 0;
        List<Integer> segmentsId = SegmentPool.getInstance().findBeautySegmentsId(EditStatus.selectedFace);
        if (!isEmptyList(segmentsId)) {
            startTime = activity.getSegmentLayout().getCursorTime();
        }
        long duration = videoEditor.getDuration();
        long endTime = duration;
        EditSegment<BeautyEditInfo> nextSegment = SegmentPool.getInstance().findNextBeautySegment(startTime, EditStatus.selectedFace);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        }
        // Returns false without adding anything when checkSegmentRange rejects the range;
        // addSegmentIfNeeded then reports the failure.
        if (!checkSegmentRange(startTime, endTime)) {
            return false;
        }

        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautySegment(startTime, EditStatus.selectedFace);
        if (segment != null) { // 复制一份
            EditSegment<BeautyEditInfo> newSegment = segment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            segment = newSegment;
        } else { // 增加一个新片段
            segment = new EditSegment<>();
            segment.startTime = startTime;
            segment.endTime = endTime;
            segment.editInfo = new BeautyEditInfo();
            segment.editInfo.targetIndex = EditStatus.selectedFace;
        }
        SegmentPool.getInstance().addBeautySegment(segment);
        activity.getSegmentLayout().addSegment(segment.id, segment.startTime, segment.endTime, duration, true); // 增加一个片段播放View

        currentSegment = segment;

        return true;
    }

    /**
     * Used while restoring a step. The layout view is visible only when the segment belongs to the
     * selected face and the panel is showing, so other faces' segments stay hidden.
     */
    private void addSegment(EditSegment<BeautyEditInfo> segment) {
        SegmentPool.getInstance().addBeautySegment(segment.instanceCopy(true));
        boolean visible = segment.editInfo.targetIndex == EditStatus.selectedFace && isShowing();
        activity.getSegmentLayout().insertSegment(segment.id, segment.startTime, segment.endTime,
                videoEditor.getDuration(), visible, false);
    }

    /**
     * 切换人脸后设置查找指定人脸的片段可见
     * @param targetIndex 人脸索引
     * @param visible 人脸片段是否可见，以此来决定显示片段
     */
    private void setFaceSegmentsVisible(int targetIndex, boolean visible) {
        List<Integer> segmentsId = SegmentPool.getInstance().findBeautySegmentsId(targetIndex);
        activity.getSegmentLayout().setSegmentsVisible(segmentsId, visible, -1);
    }

    /**
     * Clears currentSegment when it is the deleted one, so later edits cannot reach a segment that
     * is no longer in the pool.
     */
    private void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteBeautySegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentLayout().deleteSegment(segmentId); // 删除一个片段播放View
    }

    //////////////////////////////////////////////////////////////////////
    // 数据操作
    //////////////////////////////////////////////////////////////////////

    private void applyIntensity(float intensity) {
        // Returns quietly when there is no menu, segment or edit info. It writes exactly one field
        // chosen by selectedMenu and re-renders, and pushes no undo step; onStopTouch does that.
        if (selectedMenu == null) {
            return;
        }
        if (currentSegment == null) {
            return;
        }
        if (currentSegment.editInfo == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 400: // 磨皮
                currentSegment.editInfo.smoothIntensity = intensity;
                break;
            case 405: // 祛痘
                currentSegment.editInfo.acneIntensity = intensity;
                break;
            case 406: // 肤质
                currentSegment.editInfo.skinTextureIntensity = intensity;
                break;
            case 401: // 美牙
                currentSegment.editInfo.teethIntensity = intensity;
                break;
            case 402: // 眼袋
                currentSegment.editInfo.eyebagIntensity = intensity;
                break;
            case 403: // 法令纹
                currentSegment.editInfo.nasolabialIntensity = intensity;
                break;
            case 407: // 雾面
                currentSegment.editInfo.matteIntensity = intensity;
                break;
            case 409: // 高光
                currentSegment.editInfo.highlightIntensity = intensity;
                break;
            case 411: // 唇彩
                currentSegment.editInfo.lipsBrightenIntensity = intensity;
                break;
            case 2200: // 亮眼
                currentSegment.editInfo.eyesBrightenIntensity = intensity;
                break;
            case 413: // 微调
                currentSegment.editInfo.tuningIntensity = intensity;
                break;
            case 414: // 皮肤
                currentSegment.editInfo.skinIntensity = intensity;
                break;
            case 416: // 反射
                currentSegment.editInfo.reflectorIntensity = intensity;
                break;
            case 419: // 祛红
                currentSegment.editInfo.antiRedIntensity = intensity;
                break;
            default:
                ArgumentChecker.check(false, "不支持的类型" + selectedMenu.id);
                break;
        }
        updateRender();
    }

    /**
     * The save-record button is enabled only when a segment is selected and its info reports an
     * adjustment.
     */
    protected void updateSaveEnabled() {
        if (saveRecordBtn != null) {
            boolean enable = currentSegment != null && currentSegment.editInfo.isAdjusted();
            saveRecordBtn.setEnabled(enable);
        }
    }

    /**
     * After a manual change, a segment stays linked to a record only while its values still match
     * it. Otherwise the link and the record-list highlight are both cleared.
     */
    private void revalidateRecord() {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        if (currentSegment.editInfo.record == null) {
            return;
        }
        BeautyEditRecord record = currentSegment.editInfo.record;
        if (!recordEquals(record, currentSegment.editInfo)) {
            currentSegment.editInfo.record = null;
            selectRecord(null);
        }
    }

    /**
     * Compares with exact float ==, so values from a seek bar must match the record bit for bit
     * for the link to survive.
     */
    private boolean recordEquals(BeautyEditRecord record, BeautyEditInfo editInfo) {
        return editInfo.usedOneKey == record.usedOneKey &&
                editInfo.smoothIntensity == record.smoothIntensity &&
                editInfo.acneIntensity == record.acneIntensity &&
                editInfo.skinTextureIntensity == record.skinTextureIntensity &&
                editInfo.teethIntensity == record.teethIntensity &&
                editInfo.eyebagIntensity == record.eyebagIntensity &&
                editInfo.nasolabialIntensity == record.nasolabialIntensity &&
                editInfo.matteIntensity == record.matteIntensity &&
                editInfo.highlightIntensity == record.highlightIntensity &&
                editInfo.eyesBrightenIntensity == record.eyeBrightenIntensity &&
                editInfo.lipsBrightenIntensity == record.lipsBrightenIntensity &&
                editInfo.skinIntensity == record.skinIntensity &&
                editInfo.tuningIntensity == record.tuningIntensity &&
                editInfo.reflectorIntensity == record.reflectorIntensity;
    }

    /**
     * Sets only the preset fields; other fields are left as they are, which is why the click
     * handler calls resetAdjustParams first. Acne is set only when the AI model feature is
     * enabled.
     */
    private void applyOneKeyParams(BeautyEditInfo editInfo) {
        editInfo.usedOneKey = true;
        editInfo.smoothIntensity = 0.6f;
        if (FeatureConfig.isAiModelEnabled()) {
            editInfo.acneIntensity = 1f;
        }
        editInfo.eyebagIntensity = 0.6f;
        editInfo.nasolabialIntensity = 0.6f;
        editInfo.eyesBrightenIntensity = 0.3f;
    }

    /**
     * Zeros every listed intensity and the one-key flag, unlinks the record and pushes a step so
     * the clearing can be undone.
     */
    private void clearRecord() {
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.record = null;
        currentSegment.editInfo.smoothIntensity = 0;
        currentSegment.editInfo.acneIntensity = 0;
        currentSegment.editInfo.skinTextureIntensity = 0;
        currentSegment.editInfo.teethIntensity = 0;
        currentSegment.editInfo.eyebagIntensity = 0;
        currentSegment.editInfo.nasolabialIntensity = 0;
        currentSegment.editInfo.matteIntensity = 0;
        currentSegment.editInfo.highlightIntensity = 0;
        currentSegment.editInfo.eyesBrightenIntensity = 0;
        currentSegment.editInfo.lipsBrightenIntensity = 0;
        currentSegment.editInfo.skinIntensity = 0;
        currentSegment.editInfo.tuningIntensity = 0;
        currentSegment.editInfo.reflectorIntensity = 0;
        currentSegment.editInfo.usedOneKey = false;
        notifyEffectChanged(true);
        selectRecord(null);
        updateOneKeyState();
        updateSaveEnabled();
        refreshUi();
        pushStep();
    }

    /**
     * Side effect: rewrites usedPro on every menu item for the adapter's pro badge. For a pro
     * menu, the inner loop stops at the first segment whose matching effect is above zero. Pro
     * menus whose id is not listed stay false. The result is true if any pro menu is in use.
     */
    private boolean updateProUsage() {
        if (menus == null) {
            return false;
        }
        List<EditSegment<BeautyEditInfo>> allSegments = SegmentPool.getInstance().getBeautySegmentList();
        boolean hasSeg = false;
        for (MenuBean menuBean : menus) {
            if (menuBean.pro) {
                menuBean.usedPro = false;
                for (EditSegment<BeautyEditInfo> segment : allSegments) {
                    if (menuBean.id == 401) {
                        menuBean.usedPro = segment.editInfo.teethIntensity > 0;
                    } else if (menuBean.id == 409) {
                        menuBean.usedPro = segment.editInfo.highlightIntensity > 0;
                    } else if (menuBean.id == 407) {
                        menuBean.usedPro = segment.editInfo.matteIntensity > 0;
                    } else if (menuBean.id == 411) {
                        menuBean.usedPro = segment.editInfo.lipsBrightenIntensity > 0;
                    } else if (menuBean.id == 406) {
                        menuBean.usedPro = segment.editInfo.skinTextureIntensity > 0;
                    } else  if (menuBean.id == 405) {
                        menuBean.usedPro = segment.editInfo.acneIntensity > 0;
                    }
                    if (menuBean.usedPro) {
                        hasSeg = true;
                        break;
                    }
                }
            } else {
                menuBean.usedPro = false;
            }
        }
        return hasSeg;
    }

    /**
     * A trial is consumed only when a pro effect was used and the user is still within the free
     * trial.
     */
    private void consumeTrial() {
        if (proUsed && isFreeTrial()) {
            EditStatus.updateBeautyProTrialCount();
        }
    }

    //////////////////////////////////////////////////////////////////////
    // 步骤操作
    //////////////////////////////////////////////////////////////////////

    private void pushStep() {
        // Snapshots every beauty segment, not just the current one, so one step can restore, add
        // and delete segments. The step also records the selected face so undo can switch back.
        List<EditSegment<BeautyEditInfo>> list = SegmentPool.getInstance().getBeautySegmentList();
        List<EditSegment<BeautyEditInfo>> originSegments = new ArrayList<>(list.size());
        for (EditSegment<BeautyEditInfo> itemSegment : list) {
            originSegments.add(itemSegment.instanceCopy(true));
        }
        SegmentStep<BeautyEditInfo> curStep = new SegmentStep<>(2, originSegments, EditStatus.selectedFace);
        stepStacker.push(curStep);
        updateStepButtons();
    }

    /**
     * On entering, it seeds the local stack with the activity's current beauty step, so undo can
     * return to the state the panel was opened with.
     */
    private void pushStepFromActivity() {
        SegmentStep<BeautyEditInfo> curStep = (SegmentStep<BeautyEditInfo>) activity.getEditStep(2);
        stepStacker.push(curStep);
    }

    /**
     * Switches to the step's face first, so later visibility choices in addSegment use the
     * restored face. Snapshot segments with existing ids are synced in place, new ids are added,
     * and pool segments missing from the snapshot are deleted. A null step or a step without
     * segments deletes every beauty segment.
     */
    private void restoreSteps(SegmentStep<BeautyEditInfo> segmentStep) {
        switchFace(segmentStep);

        List<Integer> beautySegmentsIds = SegmentPool.getInstance().findBeautySegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<BeautyEditInfo> segment : segmentStep.segments) {
                boolean exist = false;
                for (int cId : beautySegmentsIds) {
                    if (segment.id == cId) {
                        exist = true;
                        syncSegment(segment);
                        break;
                    }
                }
                if (!exist) {
                    addSegment(segment);
                }
            }
            // Iterates the id list taken before the additions above, so only segments that existed
            // before this restore can be deleted here.
            for (int cId : beautySegmentsIds) {
                if (!segmentStep.isExistId(cId)) {
                    deleteSegment(cId);
                }
            }

            updateBeautyEnabled(isShowing());
            updateRender();
            return;
        }
        for (int id : beautySegmentsIds) {
            deleteSegment(id);
        }
        updateBeautyEnabled(isShowing());
        updateRender();
    }

    /**
     * On apply, it hands the top of the local stack to the activity's history, unless that exact
     * object is already the activity's current beauty step, and then empties the local stack.
     */
    private void restoreStep() {
        // 操作撤销列表
        SegmentStep<BeautyEditInfo> segmentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (segmentStep != null) {
            if (segmentStep != activity.getEditStep(2)) {
                activity.addEditStep(segmentStep);
            }
        }
    }

    /**
     * Precondition: a segment with this id is in the pool; restoreSteps checks the id list before
     * calling. It copies intensities, record link and time range into the pool object and moves
     * its layout view.
     */
    private void syncSegment(EditSegment<BeautyEditInfo> restoreSegment) {
        EditSegment<BeautyEditInfo> newestSegment = SegmentPool.getInstance().findBeautySegment(restoreSegment.id);
        newestSegment.editInfo.updateIntensities(restoreSegment.editInfo);
        newestSegment.editInfo.record = restoreSegment.editInfo.record;
        newestSegment.startTime = restoreSegment.startTime;
        newestSegment.endTime = restoreSegment.endTime;
        activity.getSegmentLayout().updateSegment(restoreSegment.id, restoreSegment.startTime, restoreSegment.endTime);
    }

    //////////////////////////////////////////////////////////////////////
    // 切换人脸
    //////////////////////////////////////////////////////////////////////

    private void switchFace(SegmentStep<BeautyEditInfo> segmentStep) {
        // A null step means face 0. While hidden, it only stores the index; visibility is sorted
        // out when the panel is entered. While showing, the tip number is 1-based, so face index 0
        // shows as 1, and the rectangles auto-hide after 500 ms.
        int newFace = segmentStep != null ? segmentStep.person : 0;
        if (newFace == EditStatus.selectedFace) {
            return;
        }

        // 面板未显示时只记录人脸
        if (!isShowing()) {
            EditStatus.selectedFace = newFace;
            return;
        }

        activity.stopVideo();
        activity.hideTips();

        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        setFaceSegmentsVisible(newFace, true);
        EditStatus.selectedFace = newFace;

        multiFaceIv.setSelected(true);
        updateFaceRects(videoEditor.getCurrentTime());

        String text = String.format(getString(R.string.switch_face), (newFace + 1));
        activity.showSwitchFaceTip(true, text);

        currentSegment = null;

        scheduleSelectReset();
    }


    private boolean canSelectMultiFace() {
        return !EditStatus.showedMultiFaceSelect;
    }


    //////////////////////////////////////////////////////////////////////
    // 一键美颜
    //////////////////////////////////////////////////////////////////////

    private void initOnekeyView() {
        // Idempotent. The 143 by 38 dp button sits 10 dp above the video bar. Inserting it at
        // bottomBar's child index places it before bottomBar in drawing order, so bottomBar draws
        // over it. It stays GONE until onPanelShown.
        if (onekeyView != null) {
            return;
        }
        onekeyView = (ConstraintLayout) new OneKeyViewFactory().create(activity);

        // 添加按钮
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(143), ScreenUtils.dpToPx(38));
        layoutParams.bottomToTop = R.id.ll_video_bar;
        layoutParams.startToStart = R.id.ll_video_bar;
        layoutParams.endToEnd = R.id.ll_video_bar;
        layoutParams.bottomMargin = ScreenUtils.dpToPx(10);
        int index = activity.rootView.indexOfChild(activity.bottomBar);
        activity.rootView.addView(onekeyView, index, layoutParams);
        onekeyView.setOnClickListener(onekeyClickListener);

        onekeyNameTv = onekeyView.findViewById(R.id.tv_beauty_onekey_name);
        onekeyIconIv = onekeyView.findViewById(R.id.iv_beauty_onekey_icon);
        onekeyProIv = onekeyView.findViewById(R.id.iv_beauty_onekey_pro);

        onekeyView.setVisibility(View.GONE);
    }

    private void showSkinTip() {
        // Each of the three tips shows at most once, guarded by its own EditStatus flag, which is
        // set before the toast.
        if (EditStatus.showedBeautySkinTip) {
            return;
        }
        EditStatus.setShowedBeautySkinTip();
        ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
    }

    private void showReflectorTip() {
        if (EditStatus.showedBeautyReflectorTip) {
            return;
        }
        EditStatus.setShowedBeautyReflectorTip();

        ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
    }

    private void showTuningTip() {
        if (EditStatus.showedBeautyTuningTip) {
            return;
        }
        EditStatus.setShowedBeautyTuningTip();

        ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
    }

    /**
     * Only removes the highlight; currentSegment itself stays set. Returns whether the time fell
     * outside the selected segment.
     */
    private boolean exitSegmentIfOutside(long findTime) {
        boolean outside = currentSegment != null && !currentSegment.timeWithin(findTime);
        if (outside) {
            activity.getSegmentLayout().setSegmentSelected(currentSegment.id, false);
        }
        return outside;
    }

    /**
     * Falls back to face 0 when the selected index is beyond the detected face count. For example,
     * selectedFace 2 needs 3 faces, and a count of 2 triggers the fallback. Skipped for the
     * non-face menus excluded by canShowFaces and when the result is null or zero.
     */
    private void switchFaceIfNeeded(long timeUs) {
        if (isReleased()) {
            return;
        }
        if (!isShowing()) {
            return;
        }
        // 检查人脸数量变化
        boolean isMultiFaceState = false;
        float[] allPoints = BodyDetector.getFaces(timeUs);
        if (allPoints != null && allPoints[0] > 0) {
            if (EditStatus.selectedFace + 1 > allPoints[0]) {
                isMultiFaceState = true;
            }
        }
        if (canShowFaces() && isMultiFaceState) {
            setFaceSegmentsVisible(EditStatus.selectedFace, false);
            EditStatus.selectedFace = 0;
            setFaceSegmentsVisible(EditStatus.selectedFace, true);

            multiFaceIv.setSelected(true);
            updateFaceRects(videoEditor.getCurrentTime());

            String text = String.format(getString(R.string.switch_face), (EditStatus.selectedFace + 1));
            activity.showSwitchFaceTip(true, text);

            currentSegment = null;

            scheduleSelectReset();
        }
    }

    /**
     * Does nothing until the editor is prepared. An undo step is pushed only when a segment was
     * actually added; the attempt is reported either way.
     */
    private void addSegmentIfNeeded() {
        if (videoEditor != null) {
            // 增加一个片段
            if (videoEditor.isPrepared()) {
                activity.showSegmentLayout(true);
                if (addSegmentAtCurrent()) {
                    pushStep();
                } else {
                    EventReporter.report("beauty_add_fail", "1.4.0");
                }

                EventReporter.report("beauty_add", "1.4.0");
            }
        }
    }

    /**
     * The order matters: updateSeekBars, updateOneKeyState, updateSaveEnabled and updateRecord all
     * read the current segment, so callers select a segment before calling this.
     */
    private void refreshAll() {
        reserved();
        updateSeekBars();
        countSegments();
        updateOneKeyState();
        updateSaveEnabled();
        updateRecord();
    }

    private void updateStepButtons() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Touch interception on the root view stays on until the animation's end callback turns it
     * off, unless the activity is finishing by then. A previous animation view is removed first,
     * so only one is attached at a time.
     */
    private void playEnhanceAnimation() {
        activity.rootView.setIntercept(true);
        if (lottieView != null) {
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
        lottieView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams lottieParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // JSON 文件位置
        lottieView.setAnimation("lottie/enhance/data.json");
        // 图片文件夹位置
        lottieView.setImageAssetsFolder("lottie/enhance/images");
        // 不循环播放
        lottieView.setRepeatCount(0);
        activity.transformView.addView(lottieView, lottieParam);

        lottieView.p();
        lottieView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishing()) return;
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * The returned state becomes the selection listener's result, so the record-list menu item
     * flips between selected and not selected on each tap.
     */
    private boolean toggleMenu(MenuBean menuBean) {
        boolean select = !menuAdapter.isSelected(menuBean);
        showRecords(select);
        return select;
    }

    /**
     * Fires once per automatic opening, and only after the one-key button is actually on screen.
     * It does not click when the segment at the play head already uses one-key. The 10 ms delayed
     * call highlights whatever segment the click selected or created.
     */
    private void autoEnterIfNeeded() {
        if (autoOpened && !autoDone && onekeyView.isShown()) {
            autoDone = true;

            // 检查是否已经使用过美颜
            EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautySegment(getPlayTime(), EditStatus.selectedFace);
            if (segment == null || !segment.editInfo.usedOneKey) {
                onekeyView.callOnClick();
            }
            // 手动调用一下渲染
            ThreadUtils.runOnUiDelayed(() -> {
                if (isReleased() || currentSegment == null) {
                    return;
                }
                activity.getSegmentLayout().setSegmentSelected(currentSegment.id, true);
            }, 10);
        }
    }

    /**
     * Picks the first item with a positive id other than the record-list item 2600.
     * callSelectPosition goes through menuSelectListener, so downloads, tips and seek bars behave
     * as for a user tap.
     */
    private void selectFirstMenu() {
        if (selectedMenu != null) {
            return;
        }
        for (int i = 0; i < menus.size(); i++) {
            if (menus.get(i).id != 2600 && menus.get(i).id > 0) {
                menusRv.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    /**
     * With no segment, every flag becomes false. An adapter item is redrawn only when its flag
     * changed. Menu ids missing from the chain, such as 414, always end up false.
     */
    private void updateMenuEdits() {
        if (!isShowing()) {
            return;
        }
        if (menus == null) {
            return;
        }
        for (MenuBean menuBean : menus) {
            boolean hasEdit = menuBean.hasEdit;
            menuBean.hasEdit = false;
            if (currentSegment != null) {
                if (menuBean.id == 400) { // 磨皮
                    menuBean.hasEdit = currentSegment.editInfo.smoothIntensity > 0;
                } else if (menuBean.id == 406) { // 肤质
                    menuBean.hasEdit = currentSegment.editInfo.skinTextureIntensity > 0;
                } else if (menuBean.id == 405) { // 祛痘
                    menuBean.hasEdit = currentSegment.editInfo.acneIntensity > 0;
                } else if (menuBean.id == 401) { //美牙
                    menuBean.hasEdit = currentSegment.editInfo.teethIntensity > 0;
                } else if (menuBean.id == 402) { //眼袋
                    menuBean.hasEdit = currentSegment.editInfo.eyebagIntensity > 0;
                } else if (menuBean.id == 403) { // 法令纹
                    menuBean.hasEdit = currentSegment.editInfo.nasolabialIntensity > 0;
                } else if (menuBean.id == 407) { // 雾面
                    menuBean.hasEdit = currentSegment.editInfo.matteIntensity > 0;
                } else if (menuBean.id == 409) { // 高光
                    menuBean.hasEdit = currentSegment.editInfo.highlightIntensity > 0;
                } else if (menuBean.id == 411) { // 唇彩
                    menuBean.hasEdit = currentSegment.editInfo.lipsBrightenIntensity > 0;
                } else if (menuBean.id == 2200) { // 亮眼
                    menuBean.hasEdit = currentSegment.editInfo.eyesBrightenIntensity > 0;
                } else if (menuBean.id == 416) { // 反射
                    menuBean.hasEdit = currentSegment.editInfo.reflectorIntensity > 0;
                } else if (menuBean.id == 413) { // 微调
                    menuBean.hasEdit = currentSegment.editInfo.tuningIntensity > 0;
                } else if (menuBean.id == 419) { // 祛红
                    menuBean.hasEdit = currentSegment.editInfo.antiRedIntensity > 0;
                }
            }

            if (hasEdit != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(menuBean));
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // 进度条操作
    //////////////////////////////////////////////////////////////////////

    private boolean isBidirectional(int menuId) {
        // Only the skin menu uses the two-sided bar; seek-bar choice and record-list visibility
        // both depend on this.
        return menuId == 414 ;
    }

    /**
     * The bar for the selected effect is hidden while the record list is shown. With no segment it
     * is reset to 0. Otherwise progress is intensity times max, truncated: 0.637 on a max of 100
     * gives 63.
     */
    private void updateSeekBars() {
        if (selectedMenu == null) {
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.INVISIBLE);
            return;
        }

        AdjustBubbleSeekBar seekBar;
        if (isBidirectional(selectedMenu.id)) {
            seekBar = bidirectionalSb;
            unidirectionalSb.setVisibility(View.INVISIBLE);
        } else {
            seekBar = unidirectionalSb;
            bidirectionalSb.setVisibility(View.INVISIBLE);
        }

        boolean showRecords = recordsRv.isShown();
        seekBar.setVisibility(showRecords ? View.INVISIBLE : View.VISIBLE);

        if (currentSegment == null) {
            seekBar.updateProgress(0, false);
            return;
        }

        seekBar.setProgress((int) (getIntensity(currentSegment) * seekBar.getMax()));
    }

    private void reserved() {

    }

    //////////////////////////////////////////////////////////////////////
    // 其他
    //////////////////////////////////////////////////////////////////////

    private void setFaceVisible(boolean visible) {
        // Hiding also clears the rectangles, so they do not reappear stale when the view is shown
        // again.
        activity.getFaceView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceView().setFace(true);
        if (!visible) {
            activity.getFaceView().setRects(null);
        }
    }

    /**
     * While the panel is showing, beauty rendering is always on. After closing or restoring, it
     * stays on only if some segment reports an adjustment.
     */
    private void updateBeautyEnabled(boolean showing) {
        if (showing) {
            videoEditor.getRenderer().setBeautyEnabled(true);
            return;
        }
        List<EditSegment<BeautyEditInfo>> list = SegmentPool.getInstance().getBeautySegmentList();
        boolean adjusted = false;
        for (EditSegment<BeautyEditInfo> segment : list) {
            if (segment.editInfo == null) {
                continue;
            }
            adjusted |= segment.editInfo.isAdjusted();
        }
        videoEditor.getRenderer().setBeautyEnabled(adjusted);
    }

    private void switchToFaces() {
        onPanelChange(PanelType.FACES);
    }

    /**
     * Runs once, and only when the activity asked for automatic face focus and a face rectangle
     * exists; it zooms to the first rectangle. It sets skipAutoSelect so the automatic one-key
     * waits until onTouchReset.
     */
    private void maybeFaceRects() {
        if (!activity.autoFocusFace || rectsRequested) {
            return;
        }
        if (videoEditor == null) {
            return;
        }
        RectF[] rects = FaceRectUtils.toRects(BodyDetector.getFaces(videoEditor.getCurrentTime()));
        if (rects == null) {
            return;
        }
        skipAutoSelect = true;
        rectsRequested = true;
        zoomToFace(rects[0]);
    }

    /**
     * Runs at most once across sessions, guarded by EditStatus.showedMultiFaceSelect. Returns true
     * when it prompted, which tells updateFaceRects to hold off the automatic one-key until a face
     * is tapped.
     */
    private boolean promptMultiFace(float[] bodyPoints) {
        if (!canSelectMultiFace()) {
            return false;
        }
        EditStatus.setShowedMultiFaceSelect();

        activity.stopVideo();
        activity.hideTips();
        activity.getFaceView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceView().setRects(FaceRectUtils.toRects(bodyPoints));
        showDetectTip(DetectManager.Type.FACE, getString(R.string.choose_face_tip));
        multiFaceIv.setSelected(true);
        switchToFaces();
        return true;
    }

    /**
     * Each effect above zero in the current segment reports its own event after a one-key press.
     */
    private void trackAutoUsage() {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        EventReporter.report(String.format("beauty_auto_%s_useauto", autoKey), "3.4.0");
        BeautyEditInfo currentEditInfo = currentSegment.editInfo;
        if (currentEditInfo.usedOneKey) {
            EventReporter.report("beauty_auto_" + autoKey, "3.4.0");
        }

        if (currentEditInfo.smoothIntensity > 0) { // 磨皮
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "smooth"), "3.4.0");
        }
        if (currentEditInfo.acneIntensity > 0) { // 祛痘
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "acne"), "3.4.0");
        }
        if (currentEditInfo.skinTextureIntensity > 0) { // 肤质
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "texture"), "4.0.0");
        }
        if (currentEditInfo.teethIntensity > 0) { // 美牙
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "teeth"), "3.4.0");
        }
        if (currentEditInfo.eyebagIntensity > 0) { // 眼袋
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "eyebag"), "3.4.0");
        }
        if (currentEditInfo.nasolabialIntensity > 0) { // 法令纹
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "nasolabial"), "3.4.0");
        }
        if (currentEditInfo.matteIntensity > 0) { // 雾面
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "matte"), "3.4.0");
        }
        if (currentEditInfo.highlightIntensity > 0) { // 高光
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "highlight"), "3.4.0");
        }
        if (currentEditInfo.tuningIntensity > 0) { // 微调
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "tuning"), "3.4.0");
        }
        if (currentEditInfo.reflectorIntensity > 0) { // 反射
            EventReporter.report(String.format("beauty_auto_%s_%s", autoKey, "reflector"), "3.4.0");
        }
    }

    /**
     * Builds a preset template and passes it to setIntensitiesIfUnequals, then clears usedOneKey
     * so the next press applies the presets again.
     */
    private void applyOneKeyToggle(BeautyEditInfo editInfo) {
        BeautyEditInfo templateInfo = new BeautyEditInfo();
        applyOneKeyParams(templateInfo);
        editInfo.setIntensitiesIfUnequals(templateInfo);
        editInfo.usedOneKey = false;
    }

    /**
     * With no menu selected, face features count as showing.
     */
    private boolean canShowFaces() {
        return selectedMenu == null
                || (selectedMenu.id != 413
                && selectedMenu.id != 414
                && selectedMenu.id != 416);
    }

    //////////////////////////////////////////////////////////////////
    // 回调函数
    //////////////////////////////////////////////////////////////////

    @Override
    protected void onEnter() {
        // The order matters: the local step seed comes first so undo can reach the entry state.
        // Face listeners and rectangles are set up before selecting the segment at the play head.
        // autoSelectMenu runs after refreshAll so its selection sees the current segment.
        super.onEnter();
        pushStepFromActivity(); // 美颜片段操作步骤
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.Beauty));
        maybeFaceRects();
        bindMultiFaceClick(); // 添加人脸选择事件
        bindRectSelect();

        setFaceVisible(true);
        updateFaceRects(videoEditor.getCurrentTime());
        setFaceSegmentsVisible(EditStatus.selectedFace, true);
        selectSegmentAt(getPlayTime());
        refreshAll();

        updateMenuEdits();
        updateStepButtons();
        refreshProUi(true);
        updateBeautyEnabled(true);
        // 自动选择
        autoSelectMenu();

        if (FeatureConfig.isAiModelEnabled()) {
            AiBeautyManager.getInstance().preload();
        }

        EventReporter.report("beauty_enter","1.4.0");
        if (autoOpened) {
            EventReporter.report("beauty_auto_enter","3.6.0");
        }
        if (isFreeTrial()) {
            EventReporter.report("beauty_auto_useauto_free","3.6.0");
        }
    }

    /**
     * Hides all face UI and this face's segments, drops the selection and removes any overlay and
     * animation. Rendering stays enabled only if some segment is adjusted.
     */
    @Override
    protected void onClose() {
        super.onClose();
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        setFaceVisible(false);
        multiFaceIv.setSelected(false);
        multiFaceIv.setVisibility(View.INVISIBLE);
        activity.setTimelineMode(0);
        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        currentSegment = null;
        removeOverlay();
        refreshProUi(true);
        updateBeautyEnabled(false);
        autoEntered |= autoOpened;
        autoOpened = false;

        if (lottieView != null) {
            lottieView.clearAnimation(); // 关闭动画
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
    }

    /**
     * Switching away is refused while the multi-face icon is visible and selected, that is, while
     * face rectangles are being chosen.
     */
    @Override
    public boolean canSwitchOff() {
        return !multiFaceIv.isShown() || !multiFaceIv.isSelected();
    }

    /**
     * Clicking the icon turns face selection off through the normal click path.
     */
    @Override
    public void onUnselect() {
        if (multiFaceIv.isSelected()) {
            multiFaceIv.callOnClick();
        }
    }

    @Override
    public boolean isProUsed() {
        return proUsed;
    }

    /**
     * Posted to the UI thread because playback callbacks may arrive on another thread.
     */
    @Override
    public void onPlay() {
        if (isReleased()) return;
        ThreadUtils.runOnUi(() -> deselectCurrentSegment());
        EventReporter.report("beauty_play","1.4.0");
    }

    /**
     * isReleased is checked again inside the runnable because the panel can be released before it
     * runs.
     */
    @Override
    public void onPlayPaused(long timeUs) {
        if (isReleased()) return;
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            updateFaceRects(timeUs);
            if (selectSegmentAt(getPlayTime())) {
                refreshAll();
            }
        });
        EventReporter.report("beauty_stop", "1.4.0");
    }

    /**
     * Skipped entirely when LanguageUtils.isLowPerformance is true, so face tracking and the
     * one-key label do not follow playback on those devices.
     */
    @Override
    public void onProgress(long workOffset, long workProcessed, long postOffset, long postProcessed) {
        if (LanguageUtils.isLowPerformance() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            updateFaceRects(workOffset);
            switchFaceIfNeeded(workOffset);
            updateOneKeyState();
        });
    }

    /**
     * Uses postOffset as the stop time. The seek bars are reset only when no segment of the
     * selected face covers it.
     */
    @Override
    public void onPlayStop(long workOffset, long postOffset, long workProcessed, long postProcessed, long processTime, boolean notRender) {
        if (LanguageUtils.isLowPerformance() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            updateFaceRects(postOffset);
            switchFaceIfNeeded(postOffset);
            if (SegmentPool.getInstance().findContainTimeBeautySegment(postOffset, EditStatus.selectedFace) == null) {
                updateSeekBars();
            }
        });
    }

    /**
     * Each call sits before || so it always runs; with dirtyUi first, short-circuiting would skip
     * it. exitSegmentIfOutside runs first, so the old segment loses its highlight before a new one
     * gains it.
     */
    @Override
    public void onSeek(long seekTimeUs) {
        if (isReleased()) return;

        boolean dirtyUi = false;
        dirtyUi = exitSegmentIfOutside(seekTimeUs) || dirtyUi;
        dirtyUi = selectSegmentAt(seekTimeUs) || dirtyUi;

        if (dirtyUi) {
            refreshAll();
        }
    }

    /**
     * Ignored while playing, since playback callbacks already refresh the face rectangles.
     */
    @Override
    public void scrollChangeListener(long timeUs, int type) {
        if (!isShowing() || videoEditor == null || videoEditor.isPlaying()) {
            return;
        }
        updateFaceRects(videoEditor.getCurrentTime());
        super.scrollChangeListener(timeUs, type);
    }

    /**
     * Deletes only the selected segment, and the deletion gets its own undo step.
     */
    @Override
    protected void onClearConfirm(boolean confirm) {
        if (confirm) {
            if (currentSegment == null) {
                return;
            }
            deleteSegment(currentSegment.id);
            refreshAll();
            refreshUi();
            pushStep();
            updateRender();
            EventReporter.report("beauty_clear_yes", "1.4.0");
        } else {
            EventReporter.report("beauty_clear_no", "1.4.0");
        }
    }

    /**
     * restoreStep must run before the local stack is gone, since it reads the stack's top to hand
     * it to the activity.
     */
    @Override
    public void onApply() {
        super.onApply();

        restoreStep();

        refreshUi();

        trackApplyDone();
    }

    /**
     * Discards this session's edits by restoring the activity's beauty step, then empties the
     * local stack.
     */
    @Override
    public void onBack() {
        super.onBack();

        restoreSteps((SegmentStep<BeautyEditInfo>) activity.getEditStep(2)); // 还原操作步骤

        stepStacker.clear();

        refreshUi();

        EventReporter.report("beauty_back", "1.4.0");
    }

    @Override
    public void onSaveFinished() {
        super.onSaveFinished();
        if (isActive()) {
            consumeTrial();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    /**
     * While showing, a swap is treated as a local undo through stepStacker.prev, followed by
     * reselecting at the play head. While hidden, it restores only when the previous step is a
     * beauty step and the current one is also a beauty step or null.
     */
    @Override
    public void onStepSwap(EditStep before, EditStep cur) {
        if (isShowing()) {
            restoreSteps(stepStacker.prev());
            long findTime = getPlayTime();
            exitSegmentIfOutside(findTime);
            selectAndStop(findTime);
            updateStepButtons();
            refreshUi();
            refreshAll();
            updateMenuEdits();
            updateOneKeyState();
        } else {
            boolean isCurrentStep = before != null && before.editType == 2
                    && (cur == null || cur.editType == 2);
            if (isCurrentStep) {
                restoreSteps((SegmentStep<BeautyEditInfo>) cur);
                refreshUi();
            }
        }
    }

    @Override
    public void onStep(int realIndex) {
        super.onStep(realIndex);
    }

    /**
     * Steps of other edit types are ignored; a null step passes through. While showing, this is a
     * local redo through stepStacker.next; otherwise the given step is restored as is.
     */
    @Override
    public void onStepChanged(EditStep curStep) {
        if (curStep != null && curStep.editType != 2) {
            return;
        }
        if (isShowing()) {
            restoreSteps(stepStacker.next());
            long findTime = getPlayTime();
            exitSegmentIfOutside(findTime);
            selectAndStop(findTime);
            updateStepButtons();
            refreshUi();
            refreshAll();
            updateMenuEdits();
            updateOneKeyState();
        } else {
            restoreSteps((SegmentStep<BeautyEditInfo>) curStep);
            refreshUi();
        }
    }

    @Override
    public void onStepApplied(EditStep realStep) {
        restoreSteps((SegmentStep<BeautyEditInfo>) realStep);
        refreshUi();
    }

    /**
     * After the 100 ms zoom reset, the automatic one-key that maybeFaceRects held back is allowed
     * to run.
     */
    @Override
    protected void onTouchReset() {
        super.onTouchReset();
        scheduleZoomReset(100);

        ThreadUtils.runOnUiDelayed(() -> {
            if (isReleased()) {
                return;
            }
            skipAutoSelect = false;
            // 确认是否自动一键美颜
            autoEnterIfNeeded();
        }, 100);
    }

    /**
     * Each flag is true if any segment uses that effect. Skin counts any nonzero value; the other
     * effects need a value above zero.
     */
    @Override
    public void onSave() {
        if (!isActive()) return;

        List<EditSegment<BeautyEditInfo>> list = SegmentPool.getInstance().getBeautySegmentList();
        if (list == null || list.size() == 0) {
            return;
        }

        boolean usedOnekey = false;
        boolean smooth = false;
        boolean acne = false;
        boolean texture = false;
        boolean teeth = false;
        boolean eyebag = false;
        boolean nasolabial = false;
        boolean matte = false;
        boolean highlight = false;
        boolean lipsBrighten = false;
        boolean eyesBrighten = false;
        boolean skin = false;
        boolean tuning = false;
        boolean reflector = false;
        boolean useMyBeauty = false;

        for (EditSegment<BeautyEditInfo> itemSegment : list) {
            if (itemSegment.editInfo == null) {
                continue;
            }
            usedOnekey = usedOnekey || itemSegment.editInfo.usedOneKey;
            smooth = smooth || itemSegment.editInfo.smoothIntensity > 0;
            acne = acne || itemSegment.editInfo.acneIntensity > 0;
            texture = texture || itemSegment.editInfo.skinTextureIntensity > 0;
            teeth = teeth || itemSegment.editInfo.teethIntensity > 0;
            eyebag = eyebag || itemSegment.editInfo.eyebagIntensity > 0;
            nasolabial = nasolabial || itemSegment.editInfo.nasolabialIntensity > 0;
            matte = matte || itemSegment.editInfo.matteIntensity > 0;
            highlight = highlight || itemSegment.editInfo.highlightIntensity > 0;
            lipsBrighten = lipsBrighten || itemSegment.editInfo.lipsBrightenIntensity > 0;
            eyesBrighten = eyesBrighten || itemSegment.editInfo.eyesBrightenIntensity > 0;
            skin = skin || itemSegment.editInfo.skinIntensity != 0;
            tuning = tuning || itemSegment.editInfo.tuningIntensity > 0;
            reflector = reflector || itemSegment.editInfo.reflectorIntensity > 0;
            useMyBeauty = useMyBeauty || itemSegment.editInfo.record != null;
        }

        if (usedOnekey) {
            EditAnalytics.trackSaveWithOneKey();
            EventReporter.report("savewith_beauty_auto","3.4.0");
            EventReporter.report(String.format("savewith_beauty_auto_%s", autoKey),"3.4.0");
        }
        if (smooth) {
            EditAnalytics.trackSaveWithBeauty("smooth");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "smooth"), "3.4.0");
            }
        }
        if (acne) {
            EditAnalytics.trackSaveWithBeauty("acne");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "acne"),"4.7.0");
            }
        }
        if (texture) {
            EditAnalytics.trackSaveWithBeauty("texture");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_texture_auto_%s_%s", autoKey, "texture"),"3.4.0");
            }
        }
        if (teeth) {
            EditAnalytics.trackSaveWithBeauty("teeth");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "teeth"),"3.4.0");
            }
        }
        if (eyebag) {
            EditAnalytics.trackSaveWithBeauty("eyebags");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "eyebag"),"3.4.0");
            }
        }
        if (nasolabial) {
            EditAnalytics.trackSaveWithBeauty("nasolabial");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "nasolabial"),"3.4.0");
            }
        }
        if (matte) {
            EditAnalytics.trackSaveWithBeauty("matte");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "matte"),"3.4.0");
            }
        }
        if (highlight) {
            EditAnalytics.trackSaveWithBeauty("highlight");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "highlight"),"3.4.0");
            }
        }
        if (lipsBrighten) {
            EditAnalytics.trackSaveWithBeauty("brightlips");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "brightlips"),"3.4.0");
            }
        }
        if (eyesBrighten) {
            EditAnalytics.trackSaveWithBeauty("brighteye");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "brighteye"),"3.4.0");
            }
        }
        if (tuning) {
            EditAnalytics.trackSaveWithBeauty("tuning");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "tuning"),"3.4.0");
            }
        }
        if (skin) {
            EditAnalytics.trackSaveWithBeauty("skin");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "skin"),"3.4.0");
            }
        }
        if (reflector) {
            EditAnalytics.trackSaveWithBeauty("reflector");
            if (usedOnekey && !TextUtils.isEmpty(autoKey)) {
                EventReporter.report(String.format("savewith_beauty_auto_%s_%s", autoKey, "reflector"),"3.4.0");
            }
        }
        // markFeatureUsed and the summary events run only when at least one intensity is in use;
        // one-key use alone does not count.
        if (smooth || acne || texture || teeth || eyebag || nasolabial
                || matte || highlight || lipsBrighten || eyesBrighten || tuning || skin || reflector) {
            EditAnalytics.trackSaveWithBeautyEdit();
            markFeatureUsed(7);

            if (usedOnekey && autoEntered) {
                EventReporter.report("savewith_beauty_auto_enter","3.6.0");
            }
            if (usedOnekey && proUsed && isFreeTrial()) {
                EventReporter.report("savewith_beauty_auto_useauto_free","2.1.0");
            }
        }
        if (useMyBeauty) {
            EventReporter.report("beauty_myedit_apply_save", "3.5.0");
            if (fromRecordGuide) {
                EventReporter.report("beauty_myedit_guide_apply_save","3.5.0");
            }
        }
    }

    @Override
    protected int getType() {
        return 2;
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.BEAUTIFY_FACE;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_beauty_panel;
    }

    //////////////////////////////////////////////////////////////////
    // 我的特效
    //////////////////////////////////////////////////////////////////

    @Override
    protected void resetStore() {
        BeautyRecordStore.reset();
    }

    @Override
    protected int getRecordIndex() {
        return BeautyRecordStore.getRecordCount();
    }

    @Override
    protected void saveRecord(BeautyEditRecord record) {
        BeautyRecordStore.saveRecord(record);
    }

    /**
     * Suppressed during an automatic opening, so nothing else opens while the one-key press is
     * pending.
     */
    @Override
    protected void onShowMenu() {
        if (autoOpened) {
            return;
        }
        super.onShowMenu();
    }

    @Override
    protected List<BeautyEditRecord> loadRecords() {
        return BeautyRecordStore.getRecords();
    }
    @Override
    protected void onLoadLast() {
        EditStatus.setBeautyShowedUseLastRecord(2);
    }
    /**
     * While records are shown, menu selection is hidden and scrolling is locked at the start. When
     * they are hidden again, the previous menu selection and its seek bar come back.
     */
    @Override
    protected void onRecordsVisible(boolean visible) {
        boolean showMenu = !visible;
        if (selectedMenu != null && isBidirectional(selectedMenu.id)) {
            bidirectionalSb.setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
        } else {
            unidirectionalSb.setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
        }
        if (visible) {
            menuAdapter.setShowSelect(false);
            menusRv.scrollToPosition(0);
            setMenuScrollable(false);
        } else {
            menuAdapter.setSelected(selectedMenu);
            menuAdapter.setShowSelect(true);
            setMenuScrollable(true);
            updateSeekBars();
        }
    }

    private void setMenuScrollable(boolean scrollable) {
        SmoothLinearLayoutManager lm = (SmoothLinearLayoutManager) menusRv.getLayoutManager();
        if (lm != null) {
            lm.setCanScroll(scrollable);
        }
    }

    /**
     * clear zeros the current segment instead of applying the record.
     */
    @Override
    protected void onRecordApply(BeautyEditRecord record, boolean clear) {
        if (clear) {
            clearRecord();
        } else {
            applyRecordInternal(record);
        }
    }


    /**
     * Needs a segment and adds one if necessary. Overwriting asks for confirmation only when the
     * segment has manual, unlinked settings that differ from the record. The callback pushes one
     * undo step for the whole application.
     */
    private void applyRecordInternal(BeautyEditRecord record) {
        if (!ensureSegment()) {
            return;
        }

        Runnable callback = () -> {
            applyRecord(record);
            warnInapplicable(record);
            selectRecord(record);
            updateOneKeyState();
            updateSaveEnabled();
            refreshUi();
            pushStep();
        };

        BeautyEditInfo editInfo = currentSegment.editInfo;

        boolean verify = editInfo.record == null &&
                editInfo.isAdjusted() &&
                !recordEquals(record, editInfo);
        if (verify) {
            showOverrideConfirm(result -> callback.run());
        } else {
            callback.run();
        }
    }

    /**
     * usedOneKey survives only if the record marked it and the copied values still equal the
     * one-key presets from applyOneKeyParams.
     */
    private void applyRecord(BeautyEditRecord record) {
        if (currentSegment == null) {
            return;
        }
        BeautyEditInfo editInfo = currentSegment.editInfo;
        editInfo.record = record;
        editInfo.smoothIntensity = record.smoothIntensity;
        editInfo.acneIntensity = record.acneIntensity;
        editInfo.skinTextureIntensity = record.skinTextureIntensity;
        editInfo.teethIntensity = record.teethIntensity;
        editInfo.eyebagIntensity = record.eyebagIntensity;
        editInfo.nasolabialIntensity = record.nasolabialIntensity;
        editInfo.matteIntensity = record.matteIntensity;
        editInfo.highlightIntensity = record.highlightIntensity;
        editInfo.eyesBrightenIntensity = record.eyeBrightenIntensity;
        editInfo.lipsBrightenIntensity = record.lipsBrightenIntensity;
        editInfo.skinIntensity = record.skinIntensity;
        editInfo.tuningIntensity = record.tuningIntensity;
        editInfo.reflectorIntensity = record.reflectorIntensity;
        BeautyEditInfo editInfo2 = new BeautyEditInfo();
        applyOneKeyParams(editInfo2);
        editInfo.usedOneKey = record.usedOneKey && editInfo.intensitiesSame(editInfo2);
        notifyEffectChanged(true);
    }

    private void warnInapplicable(BeautyEditRecord record) {
        if (record.paramsInapplicableVideo()) {
            ToastUtils.show(getString(R.string.myedit_params_inapplicable_video));
        }
    }

    /**
     * getRecordIndex returns the record count from BeautyRecordStore, so the tip shows when that
     * count is 0.
     */
    @Override
    protected void onRecordAdded(BeautyEditRecord record) {
        if (getRecordIndex() == 0) {
            showRecordTip();
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP change the renderer's touching state; other actions leave it
     * as it was.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (videoEditor == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getRenderer().setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getRenderer().setTouching(false);
        }
    }

    /**
     * The one-key button is visible only while this panel is the one shown.
     */
    @Override
    public void onPanelShown(AbstractPanel panel) {
        super.onPanelShown(panel);
        if (onekeyView != null) {
            onekeyView.setVisibility(panel == this ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPanelHidden(AbstractPanel panel) {
        super.onPanelHidden(panel);
        if (onekeyView != null) {
            onekeyView.setVisibility(View.GONE);
        }
    }

    /**
     * Blocked during an automatic opening, so switching to the faces panel type does not interrupt
     * the pending one-key press.
     */
    @Override
    protected void onPanelChange(PanelType panelType) {
        if (autoOpened) {
            return;
        }
        super.onPanelChange(panelType);
    }

    @Override
    public void onResume() {
        if (isActive()) {
            refreshUi();
        }
    }

    /**
     * Runs only when no menu is selected yet. A feature intent takes precedence over selecting the
     * first menu.
     */
    private void autoSelectMenu() {
        if (selectedMenu != null) {
            return;
        }
        if (applyFeatureIntentMenu()) {
            return;
        }
        selectFirstMenu();
    }

    /**
     * 处理跳转意图中的菜单自动选择
     */
    private boolean applyFeatureIntentMenu() {
        // The intent is ignored when it is missing, lacks a panel map, or when the edit resumes
        // earlier data.
        if (activity.editMedia.featureIntent == null
                || activity.editMedia.featureIntent.panelMap == null
                ||  activity.editMedia.fromLastEdit()
        ) { // 要使用上次编辑数据时，不使用引导跳转
            return false;
        }
        if (menuAutoSelected) { // 打开时已经使用过菜单跳转，防止重复打开菜单
            return false;
        }
        int beautyMenuId = -1;
        // Only an Integer value counts; a missing key, another type or a negative id leaves the
        // default behaviour in place.
        Object beautyMenuObj = activity.editMedia.featureIntent.panelMap.get("beautyMenuId");
        if (beautyMenuObj instanceof Integer) {
            beautyMenuId = (int) beautyMenuObj;
        }
        if (beautyMenuId < 0) {
            return false;
        }
        MenuBean targetItem = null;
        for (MenuBean menuBean : menus) {
            if (menuBean.id == beautyMenuId) {
                targetItem = menuBean;
                break;
            }
        }
        // Selection is posted to menusRv so it runs after the list has been laid out.
        if (targetItem != null) {
            menuAutoSelected = true;
            MenuBean finalItem = targetItem;
            menusRv.post(() -> menuAdapter.selectItem(finalItem));
        } else if (beautyMenuId == 408) { // 引导到一键美容效果
            selectFirstMenu();
            pendingAction = () -> {
                menuAutoSelected = true;
                if (onekeyView.isShown()) {
                    onekeyView.callOnClick();
                }
            };

            runPendingAction();
        } else {
            return false;
        }
        return true;
    }
}
