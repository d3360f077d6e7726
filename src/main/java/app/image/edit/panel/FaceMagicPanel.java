/*
 * Runs the face-magic editing panel. The user picks a preset from groups, any missing assets are
 * downloaded, and the preset is applied to the current round's RoundFaceMagicInfo in RoundPool.
 * Face detection runs on an editor frame callback and passes landmarks, face crops, scene frames
 * and, once the SEGMENT asset exists, iris keypoints to the face magic filter. Per-component tabs
 * and a seek bar write five intensities into the round info. roundCache keeps those intensities by
 * preset name, and stepStack holds round snapshots for undo and redo. onViewCreated must bind and
 * build the views before onReset loads groups and starts detection.
 */
package app.image.edit.panel;

import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicGroup;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundFaceMagicInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.BaseTabAdapter;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.FaceMagicAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.AdjustPanelBinding;
import face.detect.FaceDetectManager;
import app.pose.EyeKeypoints;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.SceneResult;
import app.dialog.LoadingDialog;
import app.edit.panel.RoundEditBase;
import app.beauty.menu.EditOverlay;
import app.beauty.menu.FeatureGate;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.FaceMagicConfig;
import app.filter.params.BufferUtils;
import app.filter.round.EditBackgroundPass;
import app.filter.round.EffectChain;
import app.filter.round.ImageDrawer;
import app.ui.toast.BoldToastStyle;
import app.util.Assertions;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Works on rounds that carry RoundFaceMagicInfo and uses the FACE detection type passed to the
 * base class in the constructor.
 */
@SuppressLint("NonConstantResourceId")
public class FaceMagicPanel extends RoundEditBase<RoundFaceMagicInfo> {

    /**
     * Stays -1 until loadGroupsAsync reads the config type. Only 0 and 1 select an event variant
     * on enter, close and save; any other value reports none of them.
     */
    public int tabType = -1;
    /**
     * When true, applyFaceMagicBean shows the preset's display name as a tip. onReset sets it and
     * restoreVisibility clears it.
     */
    public boolean prefixEnabled;
    /**
     * Written only by refreshProState. It is true while any applied preset is pro and the VIP
     * feature is not open, and isPreviewing reads it.
     */
    public boolean proRequired;
    /**
     * Armed by onReset and consumed once by hideLoadingOnce, so the overlay appears only after the
     * first loading dialog of a session closes; restoreVisibility disarms it.
     */
    public boolean pendingExit = false;

    /**
     * Keyed by preset name and holding a copy of the round info from the last cacheCurrentRound.
     * applyFaceMagicBean uses it to restore earlier intensities over the preset defaults.
     * restoreVisibility empties it, so it lasts one panel session.
     */
    public final HashMap<String, RoundFaceMagicInfo> roundCache = new HashMap<>();

    /**
     * Bound to faceMagicTabList in onViewCreated; initViews gives it groupAdapter and
     * groupLayoutManager, so it lists the groups.
     */
    public RecyclerView magicRecycler;
    /**
     * Scrolls tabRecycler, which lists the individual presets flattened across all groups.
     */
    public SmartLinearLayoutManager magicLayoutManager;
    public BottomTabAdapter<FaceMagicGroup> groupAdapter;
    public SmartLinearLayoutManager groupLayoutManager;
    public List<FaceMagicGroup> groups;
    public FaceMagicAdapter magicAdapter;

    /**
     * Bound to faceMagicList; initViews gives it magicAdapter and magicLayoutManager, so it shows
     * the preset items.
     */
    public SmartRecyclerView tabRecycler;
    public BaseTabAdapter<MenuBean> menuAdapter;
    /**
     * Created once in initViews and added to the activity's root layout instead of the panel's own
     * view, so restoreVisibility hides it explicitly.
     */
    public AdjustBubbleSeekBar intensitySeekBar;
    /**
     * The last preset the user tapped, set before any asset download starts. applyIntensityValue
     * does nothing while it is null.
     */
    public FaceMagicBean currentBean;

    /**
     * The selected component tab. Its id decides which of the five intensities syncIntensityBar
     * reads and applyIntensityValue writes.
     */
    public MenuBean currentMenu;
    /**
     * Rebuilt by buildMenu for each applied preset; its positions match menuAdapter, so
     * findTabPosition can map a saved tab id back to a position.
     */
    public final List<MenuBean> menuList = new ArrayList<>();

    /**
     * While true, applyFaceMagicBean only moves the highlight and scroll, without writing round
     * info or rendering. onReset sets it and refreshCurrentFromRound clears it.
     */
    public boolean syncPaused;

    /**
     * One-shot guards so each adjust event is reported at most once per session; onReset clears
     * all five.
     */
    public boolean adjustLogged;
    public boolean beautifyLogged;
    public boolean retouchLogged;
    public boolean makeupLogged;
    public boolean filterLogged;

    public AdjustPanelBinding binding;

    /**
     * Registers the panel with the FACE detection info type.
     */
    public FaceMagicPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_magic_panel;
    }

    /**
     * Fetches the groups on a background thread, then returns to the UI thread to fill both
     * adapters. Because onReset sets syncPaused before calling this, the refreshCurrentFromRound
     * here only highlights a preset and then unpauses. Nothing runs if the activity became invalid
     * in between.
     */
    public final void loadGroupsAsync() {
        ThreadUtils.runBackground(() -> {
            groups = FaceMagicConfig.getInstance().getImageMagicGroups();
            ThreadUtils.runUiThread(() -> {
                if (isActivityInvalid()) {
                    return;
                }
                magicAdapter.setData(groups);
                groupAdapter.setData(groups);
                refreshCurrentFromRound();
                // The config type is read only after the groups arrive, so a panel closed before
                // that point reports close and save events with tabType still -1.
                tabType = FaceMagicConfig.getInstance().getFaceMagicConfigType();
                if (tabType == 0) {
                    EventReporter.magicEnterType0();
                } else if (tabType == 1) {
                    EventReporter.magicEnterType1();
                }
            });
        });
    }

    @Override
    public int getFuncType() {
        return FuncType.FACE_MAGIC;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * The new round goes into the pool right away with an empty info tied to its id; later edits
     * fill that info in place.
     */
    @Override
    public EditRound<RoundFaceMagicInfo> createRound(int index) {
        EditRound<RoundFaceMagicInfo> round = new EditRound<>(index);
        round.editInfo = new RoundFaceMagicInfo(round.id);
        RoundPool.getInstance().addFaceMagicRound(round);
        return round;
    }

    /**
     * Requires tabRecycler, magicRecycler and binding, which onViewCreated assigns before calling
     * this. Both adapters and layout managers are created again on every call, but the seek bar is
     * created only once.
     */
    public final void initViews() {
        magicLayoutManager = new SmartLinearLayoutManager(activity);
        magicLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRecycler.setLayoutManager(magicLayoutManager);
        magicAdapter = new FaceMagicAdapter();
        magicAdapter.setProEnabled(true);
        magicAdapter.setItemMargin(0);
        magicAdapter.setListener(itemClickListener);
        tabRecycler.setAdapter(magicAdapter);

        binding.adjustTabList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        menuAdapter = new BaseTabAdapter<MenuBean>() {
            @Override
            public String getItemName(MenuBean menuBean) {
                return menuBean.name;
            }
        };
        // The component tabs are plain labels; the first and last items get their own background
        // drawables, and the edges use a translucent background color.
        menuAdapter.setCollectionEnabled(false);
        menuAdapter.setItemMargin(0);
        menuAdapter.setEdgeBackground(true);
        menuAdapter.setEdgeBgColor(Color.parseColor("#CCF0EEE9"));
        menuAdapter.setFirstBgRes(R.drawable.xt_shape_magic_tab_bg);
        menuAdapter.setLastBgRes(R.drawable.xt_shape_magic_tab_bg2);
        menuAdapter.setListener(menuSelectListener);
        binding.adjustTabList.setAdapter(menuAdapter);
        // Kept invisible until updateMenuVisibility decides whether a preset with more than one
        // component is applied.
        binding.adjustTabList.setVisibility(View.INVISIBLE);

        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        magicRecycler.setLayoutManager(groupLayoutManager);
        groupAdapter = new BottomTabAdapter<FaceMagicGroup>() {
            @Override
            public String getTitle(FaceMagicGroup faceMagicGroup) {
                return faceMagicGroup.getDisplayNameByLanguage();
            }
        };
        ((SimpleItemAnimator) magicRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        groupAdapter.setListener(groupClickListener);
        groupAdapter.setCompact(true);
        magicRecycler.setAdapter(groupAdapter);

        // With change animations off, the frequent notifyItemChanged calls for download progress
        // and selection redraw items without a cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) tabRecycler.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }

        // The guard keeps repeated initViews calls from adding a second bar to the root layout.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // Constraining the bar to the top and bottom of bottomBar centres it vertically on
            // that bar, inset 89dp from the start and 50dp from the end.
            params.topToTop = activity.bottomBar.getId();
            params.bottomToBottom = activity.bottomBar.getId();
            params.startToStart = 0;
            params.endToEnd = 0;
            params.setMarginStart(ScreenUtils.dpToPx(89.0F));
            params.setMarginEnd(ScreenUtils.dpToPx(50.0F));
            activity.rootLayout.addView(intensitySeekBar, params);
            intensitySeekBar.setSeekBarListener(seekBarListener);
            intensitySeekBar.setShowPrefixText(true);
            // Progress callbacks during a drag are throttled to one every 150 ms.
            intensitySeekBar.setNotifyInterval(150L);
            intensitySeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is built lazily on the first show. Hiding dismisses it and drops the reference,
     * so the next show builds a new one; hiding when no dialog exists does nothing.
     */
    @Override
    public void showLoading(boolean show) {
        if (show && identifyDialog == null) {
            identifyDialog = new LoadingDialog(activity, getString(R.string.Loading), false);
        }
        if (show) {
            identifyDialog.show();
        } else if (identifyDialog != null) {
            identifyDialog.dismiss();
            identifyDialog = null;
        }
    }

    @Override
    public boolean isPreviewing() {
        // The panel counts as previewing only when refreshProState found a pro preset in use and
        // the VIP feature is not open.
        return proRequired && !VipManager.getInstance().isFeatureOpen();
    }

    @Override
    public void initEditView() {
        ImageDrawer editor = imageEditor;
        if (editor != null) {
            // Resets the filter's face index to -1, the same value used on touch down and in
            // resetEditor.
            editor.getFaceMagicFilter().setFaceIndex(-1);
        }
    }

    @Override
    public void detectInRect(DetectData.InfoType type, Rect identifyRect) {
        ImageDrawer uiView = imageEditor;
        if (uiView == null || !uiView.isReady()) {
            return;
        }
        if (type == null) {
            // The identifying tip stays up until one of the clearHighlight calls posted from the
            // frame callback removes it.
            showIdentifyTip(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
            imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {

                @Override
                public void onFrameReady(int textureId, int width, int height) {
                    //人脸检测.
                    int identifyRet = activity.getDetectHandler().detectAndCache(getCurrentRoundId(),
                            textureId, DetectData.InfoType.FACE, identifyRect);
                    // On failure, segmentation, post-processing and the UI refresh are all
                    // skipped; only the identifying tip is taken down.
                    if (identifyRet == -1) {
                        // Logs the failed detection before leaving the callback.
                        Log.e(getClass().getSimpleName(), "detect error, id= " + identifyRet);
                        ThreadUtils.runUiThread(() -> {
                            if (!isInactive()) clearHighlight();
                        });
                        return;
                    }
                    // 人脸分割检测
                    activity.getDetectHandler().detectAndCache(getCurrentRoundId(),
                            textureId, DetectData.InfoType.SEGMENT, identifyRect);

                    // Builds an additional per-round cache from the same texture, after face and
                    // segmentation detection have already stored their results.
                    activity.getDetectHandler().buildVnnFaceCache(getCurrentRoundId(), textureId);

                    // Reads back the whole frame as four bytes per pixel. For example, 1080 x 1440
                    // gives 6,220,800 bytes, which are copied into the array for the CPU landmark
                    // and iris detectors.
                    ByteBuffer byteBuffer = BufferUtils.readPixels(textureId, 0, 0, width, height);
                    byte[] data = new byte[width * height * 4];
                    byteBuffer.get(data);

                    // When no face data is cached for this round, no filter stage is added, but
                    // the UI refresh below still runs.
                    float[] faceData = DetectData.faceData.get(getCurrentRoundId());
                    if (faceData != null) {
                        //保存脸部识别数据
                        float[] clone = faceData.clone();
                        // Works on a clone so the screen-point conversion with scale 1, 1 leaves
                        // the cached array in DetectData.faceData unchanged.
                        FaceRectUtils.toScreenPoints(clone, 1, 1);
                        FaceResult faceResult = FaceResult.fromArray(clone);
                        FrameResult frameResult = FaceDetectManager.cropFaces(textureId, width, height, faceResult);
                        SceneResult sceneResult = FaceDetectManager.detectLandmarkFrames(data, width, height, faceResult);
                        FaceResult faceLandmarkResult = new FaceResult(faceResult);
                        // Iris keypoints are detected only after the SEGMENT asset has been
                        // downloaded; otherwise an empty set is passed. This is why onSegmentReady
                        // runs detection again.
                        EyeKeypoints eyeKeypoints = AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT) ?
                                FaceDetectManager.detectIris(data, width, height, faceResult) : EyeKeypoints.empty();
                        // Asserts that the landmark scene found as many faces as face detection
                        // did.
                        Assertions.assertTrueWithMessage(faceResult.faceCount == sceneResult.count, "人脸分割识别结果异常");
                        // Hands the landmark copy, eye keypoints, face crops and scene frames to
                        // the face magic filter as one stage.
                        imageEditor.getFaceMagicFilter().addStage(
                                faceLandmarkResult, eyeKeypoints,
                                frameResult, sceneResult
                        );
                    }

                    // Back on the UI thread, the tip is cleared and the result is checked, unless
                    // the panel went inactive while detection was running.
                    ThreadUtils.runUiThread(() -> {
                        if (isInactive()) return;
                        clearHighlight();
                        onDetectResult(false);
                    });
                }
            });
        } else {
            super.detectInRect(type, identifyRect);
        }
    }

    @Override
    public void onDetectResult(boolean fromUser) {
        super.onDetectResult(fromUser);
        float[] faceRect = DetectData.faceData.get(getCurrentRoundId());
        // no face data or a face count of zero
        if (faceRect == null || faceRect[0] == 0.0F) {
            activity.showTip(getString(R.string.image_identify_face_fail));
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // Pressing sets the filter's face index to -1; lifting restores it from the current edit
        // id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getFaceMagicFilter().setFaceIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getFaceMagicFilter().applyFaceIndexDeferred(getEditId());
        }
    }

    @Override
    public void retryIdentify(DetectData.InfoType type, IdentifyControlView targetView) {
        // Ignores the requested type and always runs the panel's full face pipeline within the
        // view's identify rectangle.
        detectInRect(null, targetView.getIdentifyRect());
    }

    @Override
    public void onSelectRound(int roundId) {
        // Removes the face magic round with this id from the pool.
        RoundPool.getInstance().deleteFaceMagicRound(roundId);
    }


    /**
     * A null group only moves the group bar to the index. Otherwise the group is highlighted by
     * name and stored as the adapter's selected group, and the preset list scrolls so that group's
     * first preset sits at the left edge.
     */
    public final void selectGroupAt(int index, FaceMagicGroup bean, boolean event, boolean statsEvent) {
        if (bean == null) {
            scrollGroupTo(index);
            return;
        }

        // The new-pack mark is recorded only when statsEvent is set; selectGroupInternal passes
        // its own event flag here.
        if (bean.newPack && statsEvent) {
            // new pack
            NewPackManager.addByKey(bean.type, bean.name);
        }
        selectGroupByName(bean, event);
        magicAdapter.selectedGroup = bean;

        int pPosition = groupStartPosition(bean);
        magicLayoutManager.scrollToPositionWithOffset(pPosition, 0);
    }

    /**
     * Sums the preset counts of the groups before the first group whose name matches. For example,
     * group sizes 4, 6 and 3 with the third group selected give 10. A name that is not found gives
     * the total count.
     */
    public int groupStartPosition(FaceMagicGroup group) {
        int start = 0;
        for (FaceMagicGroup itemGroup : groups) {
            if (itemGroup.name.equals(group.name)) {
                break;
            }
            start += itemGroup.magics.size();
        }
        return start;
    }

    public final FaceMagicAdapter.MagicSelectListener itemClickListener = bean -> onMagicBeanClicked(bean);

    /**
     * Ignored while the panel is inactive or the preset is null. When assets are missing, one
     * shared listener is registered for every missing type and the method returns; the preset is
     * applied later from onSegmentReady. Otherwise it is selected at once and the bar is synced.
     * Taps are intercepted for 500 ms.
     */
    private void onMagicBeanClicked(FaceMagicBean bean) {
        if (isInactive() || bean == null) {
            return;
        }
        currentBean = bean;
        setInterceptDelay(500L);
        List<AssetsType> need = collectAssetTypes(bean);
        if (need.size() > 0) {
            AssetsDeliveryManager.DownloadListener multiListener = new AssetsDeliveryManager.DownloadListener() {

                // Because one listener instance serves every requested asset type, this flag lets
                // only the first progress report of any of them refresh the item.
                private boolean started = false;

                @Override
                public void onFailure() {
                    ThreadUtils.runUiThread(() -> onDownloadFailed(bean));
                }

                @Override
                public void onProgress(float progress) {
                    if (!started) {
                        started = true;
                        ThreadUtils.runUiThread(() -> onProgressUpdated(bean));
                    }
                }

                @Override
                public void onSuccess() {
                    ThreadUtils.runUiThread(() -> onSegmentReady(bean));
                }
            };
            for (AssetsType type : need) {
                // A type that is already downloading gets the listener attached, so no second
                // download starts for it.
                if (AssetsDeliveryManager.getInstance().isDownloading(type)) {
                    AssetsDeliveryManager.getInstance().addListener(type, multiListener);
                } else {
                    AssetsDeliveryManager.getInstance().startDownload(type, multiListener);
                }
            }
            return;
        }
        selectMagicBean(bean);
        syncIntensityBar();
    }

    /**
     * A skin preset needs TEXTURE, and a skin or skin-tone preset needs SEGMENT, each only when
     * not yet downloaded. For example, a preset with only skinToneBean and no SEGMENT gives
     * [SEGMENT]; one with skinBean and neither asset gives [TEXTURE, SEGMENT]. A null preset gives
     * an empty list.
     */
    public final List<AssetsType> collectAssetTypes(FaceMagicBean bean) {
        List<AssetsType> need = new ArrayList<>();
        if (bean == null) {
            return need;
        }
        if (bean.skinBean != null
                && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.TEXTURE)) {
            need.add(AssetsType.TEXTURE);
        }
        if ((bean.skinToneBean != null || bean.skinBean != null)
                && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            need.add(AssetsType.SEGMENT);
        }
        return need;
    }

    /**
     * Acts only once SEGMENT is reported downloaded, so a TEXTURE success that arrives first does
     * nothing. Detection runs again so iris keypoints are added, and then the preset is selected.
     */
    private void onSegmentReady(FaceMagicBean bean) {
        if (isInactive()) {
            return;
        }
        if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            detectInRect(null, null);
            selectMagicBean(bean);
        }
    }

    /**
     * Shows a network error toast and redraws the item so it leaves its progress display.
     */
    private void onDownloadFailed(FaceMagicBean bean) {
        if (isInactive()) {
            return;
        }
        ToastUtils.showText(activity.getString(R.string.net_error));
        int pos = magicAdapter.indexOfMagic(bean);
        magicAdapter.notifyItemChanged(pos);
    }

    /**
     * Redraws the item so its progress state shows as soon as the first progress report arrives.
     */
    private void onProgressUpdated(FaceMagicBean bean) {
        if (isInactive()) {
            return;
        }
        int pos = magicAdapter.indexOfMagic(bean);
        magicAdapter.notifyItemChanged(pos);
    }

    /**
     * Handles the result of a preset resource download. It acts only when the preset is still in
     * the adapter's list, the panel is visible and the activity is alive. Success applies the
     * preset and records a step, unless the config says the filter is not usable. Failure redraws
     * the item and shows a toast. Any other state is ignored.
     */
    public void onFaceMagicDownloaded(DownloadState state, FaceMagicBean magicBean) {
        int pos = -1;
        if (magicAdapter != null && magicAdapter.magics != null) {
            pos = indexOfBean(magicAdapter.magics, magicBean);
        }
        if (magicBean != null
                && state != null
                && pos != -1
                && isViewVisible()
                && !activity.isFinishedOrDestroyed()
        ) {
            if (state == DownloadState.SUCCESS) {
                if (!FaceMagicConfig.getInstance().isFilterUsable(magicBean)) {
                    return;
                }
                if (magicBean.filterBean != null) {
                    // Copies the success state onto the preset's filter bean before applying it.
                    magicBean.filterBean.downloadState = state;
                }
                applyFaceMagicBean(magicBean);
                syncIntensityBar();
                recordEditStep();
                refreshProState();
            } else if (state == DownloadState.FAIL) {
                notifyMagicItemChanged(magicBean);
                ToastUtils.showTextNow(getString(R.string.net_error));
            }
        }
    }

    /**
     * A preset still downloading is ignored. A downloaded one is applied and recorded as a step.
     * One in the FAIL state starts a resource download whose result comes back through
     * onDownloadStateChanged, and its item is redrawn. A null preset or any other state does
     * nothing.
     */
    public final void selectMagicBean(FaceMagicBean bean) {
        if (bean != null && bean.getAssetsDownloadState() == DownloadState.ING) {
            return;
        }
        if (bean != null && bean.getAssetsDownloadState() == DownloadState.SUCCESS) {
            applyFaceMagicBean(bean);
            recordEditStep();
            refreshProState();
        } else if (bean != null && bean.getAssetsDownloadState() == DownloadState.FAIL) {
            FaceMagicConfig.getInstance().downloadResources(bean, (state) -> onDownloadStateChanged(bean, state));
            int pos = magicAdapter.indexOfMagic(bean);
            magicAdapter.notifyItemChanged(pos);
        }
    }

    private void onDownloadStateChanged(FaceMagicBean magicBean, DownloadState state) {
        // The download callback can arrive on any thread, so the result is handled on the UI
        // thread.
        ThreadUtils.runUiThread(() -> handleDownloadState(state, magicBean));
    }

    private void handleDownloadState(DownloadState state, FaceMagicBean magicBean) {
        if (isInactive()) {
            return;
        }
        onFaceMagicDownloaded(state, magicBean);
    }

    //记录一次编辑步骤到step中
    public final void recordEditStep() {
        // Storing the selected tab id in the snapshot lets undo and redo reselect the same
        // component tab.
        final RoundFaceMagicInfo info = getRoundInfo(false);
        if (info != null && currentMenu != null) {
            info.resTabId = currentMenu.id;
        }
        EditRound<RoundFaceMagicInfo> findRound = RoundPool.getInstance().findFaceMagicRound(getEditId());
        // The step holds a copy of the pool round, so later edits to the live round do not change
        // the snapshot. A null round is stored when none exists, and restoreRound treats that as
        // deleting the round.
        EditRound<RoundFaceMagicInfo> editRound = findRound == null ? null : findRound.instanceCopy();
        FuncStep<RoundFaceMagicInfo> step = new FuncStep<>(FuncType.FACE_MAGIC, editRound, 0);

        // Pushes the snapshot, then updates the activity's undo and redo buttons from the new
        // stack position.
        stepStack.push(step);
        updateUndoRedo();
    }

    /**
     * The pool receives a copy of the step's round. The panel's editRound points at that copy only
     * while the view is visible.
     */
    public final void addRoundCopy(EditRound<RoundFaceMagicInfo> round) {
        EditRound<RoundFaceMagicInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addFaceMagicRound(roundCopy);
        if (isViewVisible()) {
            editRound = roundCopy;
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != FuncType.FACE_MAGIC) return;

        if (!isViewVisible()) {
            restoreRoundStep((RoundStep<RoundFaceMagicInfo>) step);
            refreshProState();
            return;
        }
        FuncStep<RoundFaceMagicInfo> funcStep = stepStack.next();
        restoreRound(funcStep);
        // Caching the restored info before refreshCurrentFromRound matters: applyFaceMagicBean
        // resets intensities to the preset defaults and then reads them back from roundCache.
        // Without this call, the restored intensities would be lost.
        cacheCurrentRound();
        updateUndoRedo();
        refreshCurrentFromRound();
        refreshProState();
        updateMenuVisibility();
        selectCurrentTab();
    }


    /**
     * A missing step or round deletes the current edit's round. Otherwise the round is added as a
     * copy when there is no current one, or updated in place when the ids match. A different id
     * leaves the pool unchanged, and a render is requested in every case.
     */
    public final void restoreRound(FuncStep<RoundFaceMagicInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteFaceMagicRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundFaceMagicInfo> curRound = getCurrentRound(false);
            if (curRound == null) {
                addRoundCopy(step.round);
            } else if (curRound.id == step.round.id) {
                updateRoundInfo(step.round);
            }
        }
        requestRender();
    }

    /**
     * Adds a copy of the step's round to the pool and starts identification again when the step
     * carries an image path.
     */
    public final void restoreRoundStep(RoundStep<RoundFaceMagicInfo> step) {
        if (step == null) return;
        if (step.round != null) {
            RoundPool.getInstance().addFaceMagicRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * Copies the preset, all five intensities and the tab id into the pool's round with the same
     * id. The pool lookup is used without a null check, so that round must already exist.
     */
    public final void updateRoundInfo(EditRound<RoundFaceMagicInfo> round) {
        EditRound<RoundFaceMagicInfo> pool = RoundPool.getInstance().findFaceMagicRound(round.id);
        pool.editInfo.update(round.editInfo.faceMagicBean);
        pool.editInfo.beautifyIntensity = round.editInfo.beautifyIntensity;
        pool.editInfo.retouchIntensity = round.editInfo.retouchIntensity;
        pool.editInfo.makeupIntensity = round.editInfo.makeupIntensity;
        pool.editInfo.filterIntensity = round.editInfo.filterIntensity;
        pool.editInfo.skinIntensity = round.editInfo.skinIntensity;
        pool.editInfo.resTabId = round.editInfo.resTabId;
    }

    @Override
    public void onStepReplaced(EditStep preStep, EditStep curStep) {
        if (!isViewVisible()) {
            if (preStep == null || preStep.editType != FuncType.FACE_MAGIC) return;
            RoundStep<RoundFaceMagicInfo> preRoundStep = (RoundStep<RoundFaceMagicInfo>) preStep;
            RoundStep<RoundFaceMagicInfo> curRoundStep = (RoundStep<RoundFaceMagicInfo>) curStep;
            restoreFromStep(preRoundStep, curRoundStep);
            refreshProState();
            return;
        }
        FuncStep<RoundFaceMagicInfo> funcStep = stepStack.prev();
        restoreRound(funcStep);
        cacheCurrentRound();
        updateUndoRedo();
        refreshCurrentFromRound();
        refreshProState();
        updateMenuVisibility();
        selectCurrentTab();
    }

    /**
     * With no image in the current step, the pre-pass texture is cleared; otherwise identification
     * starts on that image. With no previous step, all face magic rounds are cleared; otherwise
     * only the previous step's round is removed.
     */
    public final void restoreFromStep(RoundStep<RoundFaceMagicInfo> preStep, RoundStep<RoundFaceMagicInfo> curStep) {
        if (curStep == null || curStep.roundImage == null) {
            imageEditor.getPrePass().clearTexture();
        } else {
            startIdentify(curStep.roundImage.path);
        }
        if (preStep == null) {
            RoundPool.getInstance().clearFaceMagicRound();
        } else if (preStep.round != null) {
            RoundPool.getInstance().deleteFaceMagicRound(preStep.round.id);
        }
    }

    /**
     * Listener entry for group taps. The event flag becomes statsEvent, and returning true always
     * accepts the selection.
     */
    public boolean selectGroupInternal(int pos, FaceMagicGroup bean, boolean event) {
        selectGroupAt(pos, bean, false, event);
        return true;
    }

    /**
     * Matches by name. When no group matches, -1 clears the highlight and the bar scrolls back to
     * the start.
     */
    public final void selectGroupByName(FaceMagicGroup group, boolean event) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(group.name)) {
                scrollGroupTo(i);
                return;
            }
        }
        scrollGroupTo(-1);
    }

    /**
     * Centres the chosen group. The offset is half the screen width minus 55dp minus half the item
     * width. For example, a 1080 px screen, 55dp at 165 px and a 200 px item give 540 - 165 - 100
     * = 275 px. An item not yet laid out counts as zero width.
     */
    public final void scrollGroupTo(int position) {
        groupAdapter.changeSelectPosition(position);
        View view = groupLayoutManager.findViewByPosition(position);
        if (view == null && position == -1) {
            groupLayoutManager.scrollToPosition(0);
        } else {
            groupLayoutManager.scrollToPositionWithOffset(position,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(55.0F) - (view == null ? 0.0F : view.getWidth() / 2.0F)));
        }
    }

    public final SelectableAdapter.SelectionListener<FaceMagicGroup> groupClickListener = this::selectGroupInternal;


    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int pos, MenuBean menuBean, boolean touch) {
            currentMenu = menuBean;
            intensitySeekBar.setPrefix(menuBean.name);
            syncIntensityBar();
            if (touch) {
                activity.showStyledTip(new BoldToastStyle(Color.parseColor("#FFBE83"), 14, 0), menuBean.name, -ScreenUtils.dpToPx(30.0F), 1000L);
            }
            return true;
        }
    };

    /**
     * Leaves the bar unchanged when no tab is selected or no real preset is applied. Otherwise it
     * maps the tab to its intensity and scales it to the bar's range; an unknown tab id gives 0.
     */
    public final void syncIntensityBar() {
        if (currentMenu == null) {
            return;
        }
        RoundFaceMagicInfo info = getRoundInfo(false);
        if (info == null || info.faceMagicBean == null || info.faceMagicBean.isNoneBean()) {
            return;
        }
        float value = 0.f;
        switch (currentMenu.id) {
            case MenuConst.MENU_FACE_MAGIC_BEAUTIFY:
                value = info.beautifyIntensity;
                break;
            case MenuConst.MENU_FACE_MAGIC_RETOUCH:
                value = info.retouchIntensity;
                break;
            case MenuConst.MENU_FACE_MAGIC_MAKEUP:
                value = info.makeupIntensity;
                break;
            case MenuConst.MENU_FACE_MAGIC_FILTER:
                value = info.filterIntensity;
                break;
            case MenuConst.MENU_FACE_MAGIC_SKIN:
                value = info.skinIntensity;
                break;
        }
        // The cast truncates: 0.655 with a max of 100 gives 65.
        int progress = (int) (value * intensitySeekBar.getMax());
        intensitySeekBar.setProgress(progress);
    }

    /**
     * Tabs are added in a fixed order: skin, beautify, retouch, makeup, then filter, each only
     * when the preset has that component. The first tab is then selected and visibility is
     * updated.
     */
    public final void buildMenu(FaceMagicBean bean) {
        if (bean == null) return;
        menuList.clear();
        if (bean.skinBean != null || bean.skinToneBean != null) {
            menuList.add(new MenuBean(MenuConst.MENU_FACE_MAGIC_SKIN, getString(R.string.menu_magic_skin), R.drawable.xt_selector_face_magic_beautify));
        }
        if (bean.faceBeauty != null) {
            menuList.add(new MenuBean(MenuConst.MENU_FACE_MAGIC_BEAUTIFY, getString(R.string.menu_cosmetic_beautify), R.drawable.xt_selector_face_magic_beautify));
        }
        if (bean.faceReshape != null || bean.faceStereo != null) {
            menuList.add(new MenuBean(MenuConst.MENU_FACE_MAGIC_RETOUCH, getString(R.string.menu_cosmetic_retouch), R.drawable.xt_selector_face_magic_retouch));
        }
        if (bean.cosmeticInfo != null) {
            menuList.add(new MenuBean(MenuConst.MENU_FACE_MAGIC_MAKEUP, getString(R.string.menu_makeup), R.drawable.xt_selector_face_magic_makeup));
        }
        if (bean.filterBean != null) {
            menuList.add(new MenuBean(MenuConst.MENU_FACE_MAGIC_FILTER, getString(R.string.menu_filter), R.drawable.xt_selector_face_magic_filter));
        }
        menuAdapter.setData(menuList);
        menuAdapter.selectItem(0, false);
        updateMenuVisibility();
    }

    public final void updateMenuVisibility() {
        // Below the version gate, both controls stay hidden. Above it, the bar shows whenever a
        // real preset is applied, but the tab list shows only when there are at least two tabs.
        if (!FeatureGate.isVersionAtLeastFour()) {
            binding.adjustTabList.setVisibility(View.GONE);
            intensitySeekBar.setVisibility(View.GONE);
        } else {
            RoundFaceMagicInfo info = getRoundInfo(false);
            if (info == null || info.faceMagicBean == null || info.faceMagicBean.isNoneBean()) {
                binding.adjustTabList.setVisibility(View.GONE);
                intensitySeekBar.setVisibility(View.GONE);
            } else {
                intensitySeekBar.setVisibility(View.VISIBLE);
                if (menuAdapter.getItemCount() > 1) {
                    binding.adjustTabList.setVisibility(View.VISIBLE);
                } else {
                    binding.adjustTabList.setVisibility(View.GONE);
                }
            }
        }
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            // Only user drags write values; calls from setProgress in syncIntensityBar pass
            // fromUser false and are skipped.
            if (fromUser) {
                applyIntensityValue(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setAdjusting(true);
            // Makes sure a round and its info exist before the first change, since
            // applyIntensityValue does nothing when the info is missing.
            getRoundInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            activity.setAdjusting(false);
            // On release, the final value is applied, a step is recorded and the adjusted
            // intensities are cached under the preset name, so choosing that preset again restores
            // them.
            applyIntensityValue(bar.getProgress());
            recordEditStep();
            refreshProState();
            cacheCurrentRound();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Converts progress to a 0-to-1 fraction; for example, 45 with a max of 100 gives 0.45. The
     * fraction is written into the intensity for the selected tab, and each component's first
     * adjustment is reported once, except skin. A render is requested even when no tab is
     * selected.
     */
    public final void applyIntensityValue(int progress) {
        if (currentBean == null) return;
        RoundFaceMagicInfo info = getRoundInfo(false);
        if (info == null) {
            return;
        }
        if (!adjustLogged) {
            adjustLogged = true;
            EventReporter.magicAdjust();
        }
        float value = (float) progress / intensitySeekBar.getMax();
        if (currentMenu != null) {
            switch (currentMenu.id) {
                case MenuConst.MENU_FACE_MAGIC_BEAUTIFY:
                    if (!beautifyLogged) {
                        beautifyLogged = true;
                        EventReporter.magicAdjustBeautify();
                    }
                    info.beautifyIntensity = value;
                    break;
                case MenuConst.MENU_FACE_MAGIC_RETOUCH:
                    if (!retouchLogged) {
                        retouchLogged = true;
                        EventReporter.magicAdjustRetouch();
                    }
                    info.retouchIntensity = value;
                    break;
                case MenuConst.MENU_FACE_MAGIC_MAKEUP:
                    if (!makeupLogged) {
                        makeupLogged = true;
                        EventReporter.magicAdjustMakeup();
                    }
                    info.makeupIntensity = value;
                    break;
                case MenuConst.MENU_FACE_MAGIC_FILTER:
                    if (!filterLogged) {
                        filterLogged = true;
                        EventReporter.magicAdjustFilter();
                    }
                    info.filterIntensity = value;
                    break;
                case MenuConst.MENU_FACE_MAGIC_SKIN:
                    info.skinIntensity = value;
                    break;
            }
        }
        requestRender();
    }

    /**
     * Applies the round's saved preset, or the first preset in the list when the round has none.
     * Since syncPaused is cleared only after applyFaceMagicBean returns, a call right after
     * onReset only highlights the preset.
     */
    public final void refreshCurrentFromRound() {
        RoundFaceMagicInfo info = getRoundInfo(false);
        if (info == null || info.faceMagicBean == null) {
            if (magicAdapter != null && magicAdapter.magics != null && !magicAdapter.magics.isEmpty()) {
                applyFaceMagicBean(magicAdapter.magics.get(0));
            }
            syncPaused = false;
        } else {
            applyFaceMagicBean(info.faceMagicBean);
            syncPaused = false;
        }
        refreshProState();
    }

    /**
     * Returns null when there is no current round. With create set, a missing round and a missing
     * info are both created.
     */
    public final RoundFaceMagicInfo getRoundInfo(boolean create) {
        EditRound<RoundFaceMagicInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundFaceMagicInfo info = round.editInfo;
        if (info == null && create) {
            info = createRoundInfo();
            round.editInfo = info;
        }
        return info;
    }

    /**
     * Makes sure a current round exists and returns a fresh info tied to its id; the caller must
     * assign it to the round.
     */
    public final RoundFaceMagicInfo createRoundInfo() {
        EditRound<RoundFaceMagicInfo> round = getCurrentRound(true);
        return new RoundFaceMagicInfo(round.id);
    }

    /**
     * Skipped until a preset is applied. A later round using the same preset name overwrites the
     * entry.
     */
    public final void cacheCurrentRound() {
        RoundFaceMagicInfo info = getRoundInfo(false);
        if (info == null || info.faceMagicBean == null) {
            return;
        }
        roundCache.put(info.faceMagicBean.name, info.instanceCopy());
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProState() {
        // Checks every round in the pool, not just the current one, and passes the result to the
        // activity. When visible, every preset item is refreshed.
        boolean pro = hasProMagic() && !VipManager.getInstance().isFeatureOpen();
        proRequired = pro;
        activity.updateProState(53, pro);
        if (magicAdapter != null && isViewVisible()) {
            magicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True as soon as any applied preset reports itself as pro.
     */
    public final boolean hasProMagic() {
        List<FaceMagicBean> beans = getAppliedBeans();
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).proBean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reselects the tab saved in the round when it is still in the current menu. Otherwise it
     * syncs the bar against currentMenu as it stands.
     */
    public final void selectCurrentTab() {
        RoundFaceMagicInfo info = getRoundInfo(false);
        if (info != null) {
            int tabPos = findTabPosition(info.resTabId);
            if (tabPos != -1) {
                menuAdapter.callSelectPosition(tabPos);
                return;
            }
        }
        syncIntensityBar();
    }

    /**
     * Returns the first position whose menu id matches, or -1 when the menu is empty or has no
     * such id.
     */
    public final int findTabPosition(int value) {
        if (menuList.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < menuList.size(); i++) {
            if (menuList.get(i).id == value) {
                return i;
            }
        }
        return -1;
    }

    public final void updateUndoRedo() {
        // Enables undo and redo according to whether stepStack has entries before and after its
        // current position.
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    @Override
    public void onAfterSave() {
        super.onAfterSave();
        reportMagicUsageDetail();
    }

    @Override
    public void onEditStart() {
        // History is per editing session, so it is cleared both when editing starts and when it
        // finishes.
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public void onEditCancel() {
        // Reports the close events after the base cancel handling.
        super.onEditCancel();
        reportPanelClose();
    }

    @Override
    public void onReset() {
        super.onReset();
        adjustLogged = false;
        makeupLogged = false;
        beautifyLogged = false;
        retouchLogged = false;
        filterLogged = false;
        syncPaused = true;
        loadGroupsAsync();
        setDetectType();
        recordEditStep();
        detectInRect(null, null);
        prefixEnabled = true;
        pendingExit = true;
        EventReporter.faceMagicEnter();
    }

    /**
     * Does nothing unless the preset is downloaded and the adapter and editor exist. A preset with
     * a new name moves the highlight and scrolls it near the centre. While paused it stops there.
     * Otherwise it writes the preset and its default intensities into the round, then overrides
     * them with any cached values. For example, default beautify 0.8 with a cached 0.5 gives 0.5.
     */
    public final void applyFaceMagicBean(FaceMagicBean bean) {
        if (bean != null
                && magicAdapter != null
                && bean.getAssetsDownloadState() == DownloadState.SUCCESS && imageEditor != null
        ) {
            FaceMagicBean curBean = getCurrentBean();
            if (curBean == null || !bean.name.equals(curBean.name)) {
                notifyMagicItemChanged(curBean);
                setCurrentBeanCopy(bean);
                notifyMagicItemChanged(bean);
                magicLayoutManager.scrollToPositionWithOffset(magicAdapter.indexOfMagic(bean), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F));
            }
            if (syncPaused) {
                return;
            }
            if (prefixEnabled) {
                setPrefixText(bean.getDisplayNameByLanguage());
            }

            RoundFaceMagicInfo info = getRoundInfo(true);
            if (info == null) return;
            info.update(bean);
            info.beautifyIntensity = bean.beautifyIntensity;
            info.retouchIntensity = bean.retouchIntensity;
            info.makeupIntensity = bean.makeupIntensity;
            info.filterIntensity = bean.filterIntensity;
            info.skinIntensity = bean.skinIntensity;
            String name = info.faceMagicBean != null ? info.faceMagicBean.name : "";
            RoundFaceMagicInfo cache = roundCache.get(name);
            if (cache != null) {
                info.beautifyIntensity = cache.beautifyIntensity;
                info.retouchIntensity = cache.retouchIntensity;
                info.makeupIntensity = cache.makeupIntensity;
                info.filterIntensity = cache.filterIntensity;
                info.skinIntensity = cache.skinIntensity;
            }
            // The hide is posted to the editor thread after the render request, so the dialog
            // closes once the editor gets through its queued work.
            showLoading(true);
            requestRender();
            imageEditor.postToThread(this::hideLoadingLater);
            buildMenu(bean);

        }
    }

    public final void setCurrentBeanCopy(FaceMagicBean editBean) {
        if (magicAdapter != null) {
            // The adapter keeps an instance copy of the preset, and applyFaceMagicBean compares
            // selections by name.
            magicAdapter.selectedMagic = editBean == null ? null : editBean.instanceCopy();
        }
    }

    public final FaceMagicBean getCurrentBean() {
        return magicAdapter == null ? null : magicAdapter.selectedMagic;
    }

    public void setPrefixText(String text) {
        activity.showTip(text);
    }

    private void hideLoadingLater() {
        // Runs on the editor thread and moves the dialog work back to the UI thread.
        ThreadUtils.runUiThread(this::hideLoadingIfAlive);
    }

    private void hideLoadingIfAlive() {
        // Skips dismissing when the activity is gone or finishing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        showLoading(false);
        hideLoadingOnce();
    }

    public final void hideLoadingOnce() {
        // Shows the overlay at most once per onReset, through the pendingExit flag.
        if (!pendingExit) {
            return;
        }
        pendingExit = false;
        hideBottomPanel();
    }

    public final void hideBottomPanel() {
        EditOverlay.showOverlay(activity);
    }

    public final void notifyMagicItemChanged(FaceMagicBean bean) {
        int pos = magicAdapter.indexOfMagic(bean);
        // A preset that is not in the list gives a negative index, and no item is refreshed.
        if (pos >= 0) {
            magicAdapter.notifyItemChanged(pos);
        }
    }


    /**
     * Matches by name and skips null items; a null preset or no match gives -1.
     */
    public final int indexOfBean(List<FaceMagicBean> list, FaceMagicBean bean) {
        if (bean == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            FaceMagicBean item = list.get(i);
            if (item != null && item.name.equals(bean.name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        currentBean = null;
        currentMenu = null;
        binding.adjustTabList.setVisibility(View.GONE);
        if (intensitySeekBar != null) {
            intensitySeekBar.setVisibility(View.GONE);
        }
        roundCache.clear();
        if (imageEditor == null) return;
        setDetectType();
        refreshProState();
        imageEditor.postToThread(this::resetEditor);
        prefixEnabled = false;
        pendingExit = false;
        EditOverlay.removeOverlay(activity);
    }

    private void resetEditor() {
        imageEditor.getFaceMagicFilter().setFaceIndex(-1);
    }

    public final void setDetectType() {
        // Tells the filter to take its face index from the current edit id once it can.
        imageEditor.getFaceMagicFilter().applyFaceIndexDeferred(getEditId());
    }

    public final void reportPanelClose() {
        // Always reports the close for the current tab type. The applied variant is added only
        // when a real preset with a non-empty name is selected.
        if (tabType == 0) {
            EventReporter.magicCloseType0();
        } else if (tabType == 1) {
            EventReporter.magicCloseType1();
        }
        FaceMagicBean curBean = getCurrentBean();
        if (curBean != null && curBean.type != FaceMagicBean.TYPE_NONE && !TextUtils.isEmpty(curBean.name)) {
            if (tabType == 0) {
                EventReporter.magicCloseAppliedType0();
            } else if (tabType == 1) {
                EventReporter.magicCloseAppliedType1();
            }
        }
    }

    public final void reportMagicUsageDetail() {
        // The save event is always sent. When presets are applied, each preset name is reported,
        // and an extra event is sent if any round's intensity differs from its preset default.
        if (tabType == 0) {
            EventReporter.magicSaveType0();
        } else if (tabType == 1) {
            EventReporter.magicSaveType1();
        }
        List<FaceMagicBean> beanList = getAppliedBeans();
        if (beanList.size() > 0) {
            EventReporter.magicSaveUsed();
            if (tabType == 0) {
                EventReporter.magicSaveUsedType0();
            } else if (tabType == 1) {
                EventReporter.magicSaveUsedType1();
            }
            for (FaceMagicBean bean : beanList) {
                if (bean != null && !TextUtils.isEmpty(bean.name)) {
                    EventReporter.magicSaveItem(bean.name);
                }
            }
            boolean adjusted = false;
            for (EditRound<RoundFaceMagicInfo> round : RoundPool.getInstance().getFaceMagicRoundList()) {
                if (round == null || round.editInfo == null || round.editInfo.faceMagicBean == null) {
                    continue;
                }
                RoundFaceMagicInfo info = round.editInfo;
                FaceMagicBean config = info.faceMagicBean;
                if (GeometryUtil.isNotEqual(info.makeupIntensity, config.makeupIntensity)
                        || GeometryUtil.isNotEqual(info.beautifyIntensity, config.beautifyIntensity)
                        || GeometryUtil.isNotEqual(info.retouchIntensity, config.retouchIntensity)
                        || GeometryUtil.isNotEqual(info.filterIntensity, config.filterIntensity)
                        || GeometryUtil.isNotEqual(info.skinIntensity, config.skinIntensity)) {
                    adjusted = true;
                }
            }
            if (adjusted) {
                EventReporter.magicSaveAdjusted();
            }
        }
    }

    /**
     * One entry per pool round that has a preset, so a preset used on several rounds appears more
     * than once.
     */
    public final List<FaceMagicBean> getAppliedBeans() {
        List<FaceMagicBean> beans = new ArrayList<>();
        for (EditRound<RoundFaceMagicInfo> round : RoundPool.getInstance().getFaceMagicRoundList()) {
            if (round == null || round.editInfo == null || round.editInfo.faceMagicBean == null) {
                continue;
            }
            beans.add(round.editInfo.faceMagicBean);
        }
        return beans;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        binding = AdjustPanelBinding.bind(contentView);
        tabRecycler = binding.faceMagicList;
        magicRecycler = binding.faceMagicTabList;
        initViewsOnce();
    }

    /**
     * Each call rebuilds the adapters; only the seek bar is protected from being created twice.
     */
    public final void initViewsOnce() {
        initViews();
    }

}
