/*
 * Runs the effect picker panel, which shows either image effects or AR stickers depending on
 * panelMode. It binds the chosen EffectBean to the current edit round's EffectInfo and redraws
 * through the image editor's effect pass. Effect data loads on a background thread in
 * loadEffectData, and applyData then fills the group and effect adapters on the UI thread. A
 * selection goes through applyEffectSelection, which can wait for asset downloads, starts landmark
 * detection, builds the layer adjusters and records an undo step. The adjust panel builds one seek
 * bar per AdjustParam id and writes bar positions back into those adjusters. Undo and redo use
 * stepStack during panel edit and RoundStep objects against RoundPool outside it.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEffectEditBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.AdjustParam;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundEffectInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.EffectFlavorAdapter;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.EffectAdjustBinding;
import app.beauty.menu.FeatureGate;
import app.effect.adjust.AdjustParamBuilder;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.EffectConfigUtils;
import app.dialog.AssetsDownloadDialog;
import app.edit.panel.RoundEditBase;
import app.filter.round.EditBackgroundPass;
import app.gl.GlUtil;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.util.ViewAnimations;
import app.toast.ToastUtils;
import app.portrait.face.PortraitFaceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 特效面板
 */
@SuppressLint("NonConstantResourceId")
public class EffectPanel extends RoundEditBase<RoundEffectInfo> {
    public final int defaultPosition = 0;

    /**
     * Step type owned by this panel. getFuncType returns it, pushHistory tags each FuncStep with
     * it, and outside panel edit only global steps with this editType (or null) are restored or
     * undone.
     */
    public final int editType;
    /**
     * Picks the layout stub, the title, the event names and the effect flag passed to
     * loadEffectGroups. Most branches test for MENU_EFFECT and treat any other value as the AR
     * sticker mode.
     */
    public final int panelMode;
    public boolean hasLastEdit;//是否有最近编辑的特效
    /**
     * lastEditMode and collectedMode are switched together by onGroupSelected, so at most one of
     * them is true at a time.
     */
    public boolean lastEditMode;//最近编辑分组是否被选中
    public boolean collectedMode;//收藏分组是否被选中

    /**
     * Recomputed from every pooled round by updateProEffectFlag and forced to false while the VIP
     * feature is open. isPreviewing reports this value.
     */
    public boolean proEffectUsed;

    //特效根View
    public EffectAdjustBinding binding;

    //特效列表
    public SmartRecyclerView effectRecycler;
    //分组列表
    public SmartRecyclerView groupRecycler;
    //无特效按钮
    public ImageView toggleView;
    //调节条根View
    public ConstraintLayout adjustPanel;
    //调节条容器
    public LinearLayout adjustContainer;
    //调节功能名, 显示在顶部区域
    public TextView titleView;


    //特效分组适配器
    public ResTabAdapter<EffectGroup> groupAdapter;
    //特效适配器
    public EffectAdapter effectAdapter;
    //特效flavor适配器
    public EffectFlavorAdapter flavorAdapter;
    //所有特效
    public List<EffectGroup> effectGroups;
    /**
     * Every group's beans flattened in group order, built off the UI thread. It stays null until
     * the first load finishes, which the scroll listener and navigateEffect check for.
     */
    public List<EffectBean> allBeans;
    /**
     * Favourite beans. toggleFavorite puts new entries at the front and refuses to add once the
     * list holds 10.
     */
    public List<EffectBean> collectedBeans;
    /**
     * Recomputed on each refreshGroups. When it is non-empty, group tab 0 is the last-edit tab.
     */
    public List<EffectBean> lastEditBeans;
    //当前选择的特效
    public EffectBean selectedBean;
    //添加项
    public SmartRecyclerView flavorRecycler;
    //调节条参数, key为AdjustParam.id
    public final Map<String, AdjustParam> adjustParams = new HashMap<>();
    //调节条容器索引, key为AdjustParam.id
    public final Map<String, LinearLayout> adjustLayouts = new HashMap<>();
    //调节条索引, key为AdjustParam.id
    public final Map<String, AdjustBubbleSeekBar> adjustBars = new HashMap<>();
    //调节条对应的AdjustParam.id
    public final Map<AdjustBubbleSeekBar, String> barKeys = new HashMap<>();
    //调节前备份
    public RoundEffectInfo.EffectInfo savedEffectInfo;
    //识别操作View
    public IdentifyControlView identifyView;
    //滤镜操作View
    public FilterControlView filterControlView;

    /**
     * The hair detection result for this session. hairDetectFinished is true once a hair detection
     * has finished.
     */
    public boolean hairIdentified;
    /**
     * Cleared on each new selection, so the hair failure toast appears at most once per selected
     * effect.
     */
    public boolean hairFailedShown;
    public boolean hairDetectFinished = false;
    /**
     * Set once the feature intent's effect id has been used, so that id is scrolled to and
     * selected only once per panel instance.
     */
    public volatile boolean featureApplied = false;
    public boolean hairRequested = false;
    public boolean pendingFlag;

    //特效分组, 特效, 回调callback, view等数据初始化完成
    public boolean dataLoaded = false;
    /**
     * Held while loadDataAsync chooses between a first full load and a group refresh.
     */
    public final Object dataLock = new Object();

    public EffectPanel(ImageEditActivity activity, int editType, int panelMode) {
        // The base panel is set up with FACE as its detection info type.
        super(activity, DetectData.InfoType.FACE);
        this.editType = editType;
        this.panelMode = panelMode;
    }

    @Override
    public int getLayoutId() {
        // The stub id decides which layout is inflated: the effect stub for MENU_EFFECT, the AR
        // sticker stub otherwise.
        return panelMode == MenuConst.MENU_EFFECT ? R.id.stub_effect_panel : R.id.stub_ar_sticker_panel;
    }

    @Override
    public void onRootReady() {
        // Does nothing until the views are inflated, because notifyListChanged and the pro flag
        // refresh depend on the panel's views.
        if (!isViewInflated()) {
            return;
        }
        updateProEffectFlag();
        notifyListChanged();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Outside panel edit the step is a global RoundStep, and its round copy is added back to
        // the pool. Inside panel edit the FuncStep from stepStack.next() is applied to the current
        // round instead.
        if (!activity.isInPanelEdit()) {
            if (step == null || step.editType == editType) {
                restoreRoundStep((RoundStep<RoundEffectInfo>) step);
                updateProEffectFlag();
            }
            return;
        }

        FuncStep<RoundEffectInfo> funcStep = stepStack.next();
        EffectBean beforeBean = selectedBean;
        applyHistoryStep(funcStep);
        updateUndoRedo();
        updateProEffectFlag();
        refreshEffect();
        enableTouch();
        // The effect name tip is shown only when the step actually changed the selected bean.
        if (selectedBean != beforeBean) {
            showEffectName();
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // The undo counterpart of onStepApplied: outside panel edit it removes the old step's
        // round, or all effect rounds when oldStep is null; inside panel edit it applies
        // stepStack.prev().
        if (!activity.isInPanelEdit()) {
            if (oldStep == null || oldStep.editType == editType) {
                undoRound((RoundStep<RoundEffectInfo>) oldStep, (RoundStep) newStep);
                updateProEffectFlag();
            }
            return;
        }

        FuncStep<RoundEffectInfo> funcStep = stepStack.prev();
        EffectBean beforeBean = selectedBean;
        applyHistoryStep(funcStep);
        updateUndoRedo();
        updateProEffectFlag();
        refreshEffect();
        enableTouch();
        if (selectedBean != beforeBean) {
            showEffectName();
        }
    }

    @Override
    public EditRound<RoundEffectInfo> createRound(int id) {
        // Each new round gets an empty RoundEffectInfo with the same id and is registered in the
        // shared RoundPool, so later lookups by id find it.
        EditRound<RoundEffectInfo> round = new EditRound<>(id);
        round.editInfo = new RoundEffectInfo(round.id);
        RoundPool.getInstance().addEffectRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int id) {
        // Removes the pooled effect round with this id.
        RoundPool.getInstance().deleteEffectRound(id);
    }

    @Override
    public void onDetectResult(boolean onlyInfo) {
        // Re-checks the selected effect's landmarks after any detection. It requests a render only
        // when onlyInfo is true.
        detectRequiredLandmarks();
        if (onlyInfo) {
            requestRender();
        }
    }

    @Override
    public IdentifyControlView createIdentifyView(DetectData.InfoType type) {
        dismissIdentify();

        // Builds the bottom margin of the identify tip from the effect list's top edge on screen,
        // minus the status bar. Example: decor height 2000, list top 1700 and status bar 60 give
        // 2000 - 1640 + 40dp, which puts the tip 40dp above the list.
        int[] location = new int[2];
        effectRecycler.getLocationOnScreen(location);
        location[1] -= ScreenUtils.getStatusBarHeight();
        //位置
        int identifyBottomMargin = activity.getWindow().getDecorView().getHeight() - location[1] + ScreenUtils.dpToPx(40.0F);

        //内容
        String text = type == DetectData.InfoType.FACE ? getString(R.string.effect_manual_identify_face)
                : getString(R.string.effect_manual_identify_body);

        // A NullPointerException during setup is printed and swallowed. identifyView then holds
        // what super returned, or stays null if super threw, because dismissIdentify cleared it.
        try {
            identifyView = super.createIdentifyView(type);
            identifyView
                    .setTipText(text)
                    .setIdentifyBottomMargin(identifyBottomMargin)
                    .addHighlight(new HighlightView.HighlightBuilder()
                            .view(effectRecycler, HighlightView.HighlightType.Rectangle)
                            .cornerRadius(0.0F)
                            .clickable(false)
                            .build())
                    .invalidate();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return identifyView;
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Queues round id -1, the same value queued on edit start, on edit finish and on touch
            // down.
            imageEditor.getEffectPass().queueRoundIdOnly(-1);
        }
    }

    @Override
    public void onGestureEnd() {
        super.onGestureEnd();
    }

    @Override
    public int getFuncType() {
        return editType;
    }

    @Override
    public void onEditStart() {
        // Resets history, the current round and the hair detection state, so a new panel edit
        // session starts with no selection.
        stepStack.clear();
        clearCurrentRound();
        hairDetectFinished = false;
        hairIdentified = false;

        setLoading(false);
        clearSelection(false, true);
        setFilterVisible(false);
        updateListVisibility();
        toggleView.setSelected(false);
        imageEditor.getEffectPass().queueRoundIdOnly(-1);
        updateProEffectFlag();
    }

    @Override
    public void onEditFinish() {
        // loadDataAsync(false) always takes the refreshGroups path. It only recomputes the
        // last-edit list, which this edit may have changed.
        resetEditId();
        stepStack.clear();
        imageEditor.getEffectPass().queueRoundIdOnly(-1);
        hairDetectFinished = false;
        hairIdentified = false;

        setLoading(false);
        clearSelection(false, true);
        setFilterVisible(false);
        updateListVisibility();
        toggleView.setSelected(false);
        loadDataAsync(false);
        updateProEffectFlag();
        //统计effect
        reportEffectRounds();
    }

    @Override
    public void onEditCancel() {
        // Saves the current effect and its intensities as the last edit. Nothing is saved when
        // there is no bean or no adjusters.
        saveLastEdit();
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    public final void clearState() {

    }

    @Override
    public void onViewCreated() {
        // The binding fields must be assigned before initGroupList and initFilterControl, because
        // both configure these views.
        binding = EffectAdjustBinding.bind(contentView);
        effectRecycler = binding.rvEffect;
        groupRecycler = binding.rvEffectGroups;
        toggleView = binding.ivEffectNone;
        adjustPanel = binding.clEffectAdjust;
        adjustContainer = binding.llAdjustContainer;
        //顶部文字
        titleView = activity.titleView;

        toggleView.setOnClickListener(this::onToggleClicked);

        initGroupList();
        initFilterControl();
    }

    @Override
    public void onExtrasLoaded(Map<String, Object> extras) {
        super.onExtrasLoaded(extras);
        // Only a String extra is used. The scroll is posted so that it runs after the list has
        // laid out.
        Object extra = extras.get("effectBeanId");
        if (!(extra instanceof String)) {
            return;
        }

        final String effectBeanId = (String) extra;
        effectRecycler.post(() -> {
            scrollToEffectById(effectBeanId);
        });
    }

    @Override
    public boolean isPreviewing() {
        return proEffectUsed;
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step != null) {
            RoundPool.getInstance().addEffectRound(step.round);
        }
        updateProEffectFlag();
    }

    /**
     * The flag starts as false on every call, so removing the last pro round clears it. The
     * activity is notified on both paths.
     */
    public final void updateProEffectFlag() {
        proEffectUsed = false;
        if (VipManager.getInstance().isFeatureOpen()) {
            activity.updateProState(panelMode, proEffectUsed);
            return;
        }
        List<EditRound<RoundEffectInfo>> rounds = RoundPool.getInstance().getEffectRoundList();
        for (EditRound<RoundEffectInfo> round : rounds) {
            if (round.editInfo.useProEffect()) {
                proEffectUsed = true;
                break;
            }
        }
        activity.updateProState(panelMode, proEffectUsed);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Touch down queues round id -1 and touch up queues the current edit id with init. The two
        // calls bracket each press on the image.
        if (imageEditor == null) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getEffectPass().queueRoundIdOnly(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getEffectPass().queueRoundIdWithInit(getEditId());
        }
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }

        // The first loop reports every round that has a bean. The second only finds out whether
        // any round has one, and the "saved" event is sent once per save.
        boolean useEffect = false;
        List<EditRound<RoundEffectInfo>> roundList = RoundPool.getInstance().getEffectRoundList();
        for (EditRound<RoundEffectInfo> round : roundList) {
            if (round.editInfo.effectInfo.effectBean == null) {
                continue;
            }

            //统计特效使用次数, 按分组和特效分别统计
            EventReporter.reportImageEffect(round.editInfo.effectInfo.effectBean.groupName, round.editInfo.effectInfo.effectBean.name.en);
            EventReporter.reportEffectExportCategory(round.editInfo.effectInfo.effectBean.groupName);

            if (panelMode == MenuConst.MENU_EFFECT) {
                EventReporter.reportEffectExport(round.editInfo.effectInfo.effectBean.name.en);
            } else {
                EventReporter.reportArStickerExport(round.editInfo.effectInfo.effectBean.name.en);
            }
        }
        for (EditRound<RoundEffectInfo> round : roundList) {
            if (round.editInfo.effectInfo.effectBean != null) {
                useEffect = true;
                break;
            }
        }
        if (useEffect) {
            if (panelMode == MenuConst.MENU_EFFECT) {
                EventReporter.reportEffectSaved();
            } else {
                EventReporter.reportArStickerSaved();
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        setFilterVisible(false);
    }

    @Override
    public void onShow() {
        super.onShow();
        setFilterVisible(true);
    }

    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        // Title and data depend on panelMode. loadDataAsync(true) does a full load only on the
        // first show and refreshes the groups afterwards.
        pendingFlag = false;
        if (panelMode == MenuConst.MENU_AR_STICKER) {
            titleView.setText(getString(R.string.menu_ar_sticker));
        } else {
            titleView.setText(getString(R.string.menu_effect));
        }

        loadDataAsync(true);
        saveSelectionToRound();
        setFilterVisible(true);
        updateListVisibility();
        clearState();
    }

    public void setLoading(boolean loading) {
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        setLoading(false);
        saveSelectionToRound();
        setFilterVisible(false);
        updateListVisibility();
        imageEditor.getEffectPass().queueRoundIdOnly(-1);
        hairDetectFinished = false;
        hairIdentified = false;
    }

    @Override
    public boolean isDestroyed() {
        // While the adjust panel is open, this closes it and keeps the adjustments by pushing a
        // history step. It returns true so the base handling is skipped. isDetached discards the
        // adjustments instead.
        if (isAdjustShown()) {
            showAdjustPanel(false);
            pushHistory();
            return true;
        }
        return super.isDestroyed();
    }

    @Override
    public boolean isDetached() {
        if (isAdjustShown()) {
            //处在调色面板, 直接退出此次调节, 复原效果, 关闭调节条
            restoreAdjustBackup();
            showAdjustPanel(false);
            return true;
        }
        return super.isDetached();
    }

    /**
     * refreshSelection false, or data already loaded, only recomputes the last-edit list. Only the
     * first refreshSelection true call, before dataLoaded is set, runs the full load.
     */
    public final void loadDataAsync(boolean refreshSelection) {
        synchronized (dataLock) {
            if (!refreshSelection || dataLoaded) {
                ThreadUtils.runBackground(this::refreshGroups);
            } else {
                ThreadUtils.runBackground(this::loadEffectData);
            }
        }
    }

    private void loadEffectData() {
        // Runs on a background thread. It loads the groups, then the favourite and last-edit
        // subsets that are taken from them.
        effectGroups = EffectConfigUtils.loadEffectGroups(true,
                FeatureGate.getTier() <= 2, 0, panelMode == MenuConst.MENU_EFFECT);
        collectedBeans = EffectConfigUtils.getCollectedEffectsOfType(effectGroups, false);
        lastEditBeans = EffectConfigUtils.getLastEditEffectsOfEffectType(effectGroups, false);
        hasLastEdit = !lastEditBeans.isEmpty();

        final List<EffectBean> beans = new ArrayList<>(32);
        for (EffectGroup group : effectGroups) {
            if (group.effectBeans != null) {
                beans.addAll(group.effectBeans);
            }
        }

        // The flattened list is published only while the activity is valid, and applyData is then
        // posted to the UI thread.
        if (isActivityInvalid()) {
            return;
        }
        allBeans = beans;

        activity.runOnUiThread(this::applyData);
    }

    private void applyData() {
        if (isInactive()) {
            return;
        }
        // After this, loadDataAsync(true) no longer reloads. applyFeatureEffect comes last because
        // it needs effectGroups and effectAdapter to be set.
        dataLoaded = true;
        effectAdapter.setGroups(effectGroups);
        effectAdapter.setData(allBeans);
        groupAdapter.setData(effectGroups);
        groupAdapter.setShowCollection(hasLastEdit);
        groupAdapter.selectAfterExtras();
        applyFeatureEffect();
    }

    private void refreshGroups() {
        // Reuses effectGroups from the full load, so this needs loadEffectData to have run first.
        lastEditBeans = EffectConfigUtils.getLastEditEffectsOfEffectType(effectGroups, false);

        // The left operand reads the old hasLastEdit before the assignment on the right stores the
        // new value. Example: old true and new false makes the comparison true, and the collection
        // tab is refreshed on the UI thread.
        if (hasLastEdit != (hasLastEdit = !lastEditBeans.isEmpty())) {
            ThreadUtils.runOnUi(this::refreshSelectionState);
        }
    }

    private void refreshSelectionState() {
        if (isActivityInvalid()) {
            return;
        }
        groupAdapter.setShowCollection(hasLastEdit);
    }

    @Override
    public void detect(DetectData.InfoType type) {
        // Detection needs a ready editor and otherwise does nothing. Hair detection is handled
        // here, and every other type goes to the base class.
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }

        if (type == DetectData.InfoType.VNN_HAIR) {
            // The frame callback reads the post pass output texture into a bitmap and builds a
            // mask from it. It then replaces every stored mask with this one under the current
            // round id.
            imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
                @Override
                public void onFrameReady(int texture, int width, int height) {
                    Size outputSize = imageEditor.getPostPass().getOutputSize();
                    Bitmap readBitmap = GlUtil.readBitmap(texture, 0, 0, outputSize.getWidth(), outputSize.getHeight());
                    Bitmap mask = PortraitFaceUtil.detectFaceOnCanvas(readBitmap, true);
                    // Old masks are recycled before the map is cleared, so only the new mask stays
                    // in DetectData.maskBitmaps.
                    for (Bitmap maskBitmap : DetectData.maskBitmaps.values()) {
                        if (BitmapUtil.isBitmapValid(maskBitmap)) {
                            maskBitmap.recycle();
                        }
                    }
                    DetectData.maskBitmaps.clear();
                    DetectData.maskBitmaps.put(getCurrentRoundId(), mask);
                    final boolean detectFound = BitmapUtil.isMostlyRed(mask);
                    // Hair rendering is switched on or off before the inactive check, so the
                    // effect pass gets the result even when the panel has closed.
                    imageEditor.getEffectPass().setHairEnabled(detectFound);
                    if (isInactive()) {
                        return;
                    }
                    ThreadUtils.runOnUi(() -> {
                        if (isInactive()) {
                            return;
                        }
                        // hairDetectFinished is set only once a result exists, which keeps
                        // prepareDetect from starting a second hair detection and lets
                        // detectRequiredLandmarks report a failure.
                        hairIdentified = detectFound;
                        hairDetectFinished = true;
                        onDetectResult(false);
                    });
                }
            });
        } else {
            super.detect(type);
        }
    }

    public final void applyFeatureEffect() {
        if (featureApplied) {
            return;
        }

        // Every early return leaves featureApplied false, so a later applyData call can try again
        // once the intent, its panel map and the loaded data are all present.
        final FeatureIntent intent = activity.editMedia.featureIntent;
        if (intent == null) {
            return;
        }
        Map<String, Object> panelMap = intent.panelMap;
        if (panelMap == null) {
            return;
        }
        if (effectGroups == null || effectAdapter == null) {
            return;
        }
        Object extra = panelMap.get("effectBeanId");
        String effectBeanId = extra instanceof String ? (String) extra : null;
        if (effectBeanId == null) {
            return;
        }

        // Set before the post, so a second call made before the scroll runs does not queue it
        // twice.
        featureApplied = true;
        effectRecycler.post(() -> {
            scrollToEffect(effectBeanId);
        });
    }

    private void scrollToEffect(String beanId) {
        // Scrolls to the bean's position and selects it through the adapter, which leads back into
        // the selection listener.
        int selectPosition = effectAdapter.indexOfEffect(beanId);
        effectRecycler.smoothScrollToMiddle(selectPosition);
        effectAdapter.selectEffectById(beanId);
    }

    /**
     * Returns false when the selection is put off for a download or becomes a tap into adjust
     * mode, and true once the bean is applied. Position -1 with a null bean clears the selection.
     */
    public final boolean applyEffectSelection(int position, EffectBean bean, boolean scrollGroup, boolean showNameToast
            , boolean force, boolean fromStep) {
        //滑动到对应位置
        effectRecycler.smoothScrollToMiddle(position);

        List<Integer> usedLandmarkTypes = bean == null ? Collections.emptyList() : bean.usedLandmarkTypes();
        // Landmark types 3 and 5 need the body model, and 4, 5 and 6 need the SEGMENT asset. The
        // first missing one starts its download (the body pack through its download dialog) and
        // aborts the selection. The download callback re-selects by id through the adapter, so
        // this method runs again once the download is done.
        for (Integer landmarkType : usedLandmarkTypes) {
            if (!GPDeliveryManager.INS.isBodyReady() && (landmarkType == 3 || landmarkType == 5)) {
                AssetsDownloadDialog bodyDialog = new AssetsDownloadDialog(activity, null);
                bodyDialog.showDownload(2, () -> selectEffectByBean(bean));
                bodyDialog.show();
                return false;
            }
            if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)
                    && (landmarkType == 4 || landmarkType == 5 || landmarkType == 6)) {
                AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
                    // Makes the effect item refresh on the UI thread only for the first progress
                    // callback of this download.
                    public boolean reported = false;

                    private void selectDownloaded(EffectBean bean1) {
                        if (isInactive()) {
                            return;
                        }
                        effectAdapter.selectEffectById(bean1.id);
                    }

                    private void showDownloadError(EffectBean bean1) {
                        if (isInactive()) {
                            return;
                        }
                        ToastUtils.showText(activity.getString(R.string.net_error));
                        int itemPosition = effectAdapter.indexOfItem(bean1);
                        effectAdapter.notifyItemChanged(itemPosition);
                    }

                    private void refreshItem(EffectBean bean1) {
                        if (isInactive()) {
                            return;
                        }
                        int itemPosition = effectAdapter.indexOfItem(bean1);
                        effectAdapter.notifyItemChanged(itemPosition);
                    }

                    @Override
                    public void onFailure() {
                        ThreadUtils.runOnUi(() -> showDownloadError(bean));
                    }

                    @Override
                    public void onProgress(float progress) {
                        if (!reported) {
                            reported = true;
                            ThreadUtils.runOnUi(() -> refreshItem(bean));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        ThreadUtils.runOnUi(() -> selectDownloaded(bean));
                    }
                };

                // If the segment asset is already downloading, this listener joins it; otherwise a
                // new download starts. Either way the selection waits for onSuccess.
                if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                    AssetsDeliveryManager.getInstance().addListener(AssetsType.SEGMENT, listener);
                } else {
                    AssetsDeliveryManager.getInstance().startDownload(AssetsType.SEGMENT, listener);
                }
                EventReporter.reportSegmentDownload();
                return false;
            }
        }

        //重复点击同一个可调节的条目
        if (bean != null && selectedBean == bean && bean.canAdjust()) {
            //进入调色模式
            enterAdjustMode();
            return false;
        }

        hairFailedShown = false;
        // selectedBean must be set before updateNavigationButtons and showEffectName, which read
        // it. bindEffectBean must run before refreshFlavorList and updateToggleSelected, which
        // read the round's EffectInfo.
        selectedBean = bean;
        updateNavigationButtons(position);
        if (showNameToast) {
            showEffectName();
        }
        prepareDetect(bean);
        onEffectSelectedForGroup(position, bean);
        bindEffectBean(bean, force);
        refreshFlavorList();
        updateToggleSelected();
        updateProEffectFlag();

        // Steps replayed from history pass fromStep true, so replaying does not push a new step.
        if (!fromStep) {
            pushHistory();
        }

        detectRequiredLandmarks();
        enableTouch();
        activity.refreshProView(true);
        EventReporter.reportEffectSelected();
        logEffectUsage();
        return true;
    }

    /**
     * Reports a click under the effect or the AR sticker event, depending on panelMode. Nothing is
     * reported when no bean is selected.
     */
    public final void logEffectUsage() {
        if (selectedBean != null) {
            if (panelMode == MenuConst.MENU_EFFECT) {
                EventReporter.reportEffectClick(selectedBean.name.en);
            } else {
                EventReporter.reportArStickerClick(selectedBean.name.en);
            }
        }
    }

    /**
     * showAdjustPanel(true) rebuilds the bars before restoreAdjustBars positions them. The backup
     * copy is taken with create true, so restoreAdjustBackup has a round to return to.
     */
    public final void enterAdjustMode() {
        showAdjustPanel(true);
        restoreAdjustBars();
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(true);
        savedEffectInfo = effectInfo != null ? effectInfo.instanceCopy() : null;
    }

    /**
     * Each bar takes its intensity from the first adjuster that matches its id. Any
     * AdjustLayerAdjuster met first also ends the search. With no match the bar goes to 0.
     */
    public final void restoreAdjustBars() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        if (effectInfo != null && effectInfo.effectBean != null) {
            for (Map.Entry<String, AdjustBubbleSeekBar> entry : adjustBars.entrySet()) {
                //调节条id
                String id = entry.getKey();
                AdjustBubbleSeekBar adjustBar = entry.getValue();

                float intensity = 0;
                //根据id和Adjuster的类型取出调节强度
                for (LayerAdjuster adjuster : effectInfo.adjusters) {
                    if (isMakeupAdjuster(adjuster) && "makeup".equals(id)) {
                        intensity = ((SimpleLayerAdjuster) adjuster).intensity;
                        break;
                    } else if (isLutAdjuster(adjuster) && "filter".equals(id)) {
                        intensity = ((SimpleLayerAdjuster) adjuster).intensity;
                        break;
                    } else if (isMaterialAdjuster(adjuster) && ("sticker".equals(id) || "effect".equals(id))) {
                        intensity = ((SimpleLayerAdjuster) adjuster).intensity;
                        break;
                    } else if (adjuster instanceof AdjustLayerAdjuster) {
                        AdjustLayerAdjuster adjustLayerAdjuster = (AdjustLayerAdjuster) adjuster;
                        float param = adjustLayerAdjuster.getParameter(id);
                        AdjustParam adjustParam = adjustParams.get(id);
                        // Maps the stored parameter back to 0..1. Example: min -100, max 100 and a
                        // value of 50 give 0.75, which on a bar with max 100 becomes progress 75.
                        // adjustParams has an entry for every bar id because rebuildAdjustBars
                        // fills both maps from the same params.
                        intensity = GeometryUtil.inverseLerp(param, adjustParam.min, adjustParam.max);
                        break;
                    }
                }

                adjustBar.setProgressInternal((int) (intensity * adjustBar.getMax()), false);
            }
        }
    }

    /**
     * The bar's key decides which adjusters on the current layers receive the 0..1 intensity.
     * Simple adjusters store it as is. AdjustLayerAdjuster stores it mapped into its param range,
     * e.g. 0.25 with range -100..100 becomes -50.
     */
    public final void applyIntensity(AdjustBubbleSeekBar seekBar, float intensity) {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        if (effectInfo == null || effectInfo.effectBean == null) {
            return;
        }

        List<EffectLayer> effectLayers = effectInfo.getEffectLayers();
        if (effectLayers == null) {
            return;
        }

        String key = barKeys.get(seekBar);
        for (EffectLayer layer : effectLayers) {
            LayerAdjuster adjuster = effectInfo.getAdjusterByType(layer.type);
            if (adjuster == null) {
                continue;
            }
            if (isMakeupAdjuster(adjuster) && "makeup".equals(key)) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            } else if (isLutAdjuster(adjuster) && "filter".equals(key)) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            } else if (isMaterialAdjuster(adjuster) && ("sticker".equals(key) || "effect".equals(key))) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                ((AdjustLayerAdjuster) adjuster).setParameter(key, GeometryUtil.lerpChecked(intensity, adjustParams.get(key).min, adjustParams.get(key).max));
            } else if (isMaterialAdjuster(adjuster) && !"makeup".equals(key) && !"filter".equals(key)) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            }
        }
        // A single render request covers all adjusters changed in the loop.
        requestRender();
    }

    public final boolean isMakeupAdjuster(LayerAdjuster adjuster) {
        // The makeup, LUT and material type sets do not overlap, so saveLastEdit and
        // applyLastEditValues send each adjuster to at most one intensity field.
        int type = adjuster.type;
        return type == 11 || type == 25;
    }

    public final boolean isLutAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 1
                || type == 4
                || type == 5
                || type == 10;
    }

    public final boolean isMaterialAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 2
                || type == 3
                || type == 6
                || type == 8
                || type == 9;
    }

    private void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
        // getEffectInfo(true) makes sure a round exists before the drag starts writing into it.
        activity.setAdjusting(true);
        getEffectInfo(true);
    }

    private void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
        // Progress ticks are throttled by TapGuard and some may be dropped, so the final bar value
        // is applied here when the drag ends.
        applyIntensity(seekBar, (float) seekBar.getProgress() / seekBar.getMax());
        activity.setAdjusting(false);
        //参数调节操作结束, 刷新pro标志
        updateProEffectFlag();
    }

    /**
     * Copies the adjusters and flavor saved by enterAdjustMode back into the round, then drops the
     * backup. Without a backup the current values stay as they are.
     */
    public final void restoreAdjustBackup() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        if (effectInfo == null) {
            return;
        }

        if (savedEffectInfo != null) {
            effectInfo.updateAdjusters(savedEffectInfo.adjusters);
            effectInfo.flavorId = savedEffectInfo.flavorId;
            refreshFlavorList();
            savedEffectInfo = null;

            requestRender();
        }
    }

    /**
     * Picks the first landmark type whose detection data is missing for the current round. The
     * segment check runs only if that type did not already pick a detection. Example: types [2, 4]
     * with face data present and no portrait give SEGMENT at type 4.
     */
    public final void prepareDetect(EffectBean bean) {
        if (bean == null) {
            return;
        }
        DetectData.InfoType detectType = null;
        for (Integer landmarkType : bean.usedLandmarkTypes()) {
            if (landmarkType == 2 || landmarkType == 6) {
                if (DetectData.faceData.get(getCurrentRoundId()) == null) {
                    detectType = DetectData.InfoType.FACE;
                }
            } else if (landmarkType == 3 || landmarkType == 5) {
                if (DetectData.bodyData.get(getCurrentRoundId()) == null) {
                    detectType = DetectData.InfoType.BODY;
                }
            } else if (landmarkType == 7) {
                if (!hairDetectFinished) {
                    detectType = DetectData.InfoType.VNN_HAIR;
                }
            }

            if (detectType == null && (landmarkType == 4 || landmarkType == 6 || landmarkType == 5)) {
                Portrait portrait = DetectData.portraits.get(getCurrentRoundId());
                if (portrait == null || portrait.isEmpty()) {
                    detectType = DetectData.InfoType.SEGMENT;
                }
            }

            if (detectType != null) {
                break;
            }
        }
        // Does not restart a detection already running for the same type. The effect pass is set
        // to round -1 while detection starts and back to the edit id afterwards.
        if (detectType != null && (!detecting || detectingType != detectType)) {
            imageEditor.getEffectPass().queueRoundIdOnly(-1);
            detect(detectType);
            imageEditor.getEffectPass().queueRoundIdWithInit(getEditId());
        }
    }

    /**
     * Does nothing when nothing is selected. force is true, so bindEffectBean uses
     * getEffectInfo(false) and never creates a round just to clear it.
     */
    public void clearSelection(boolean showToast, boolean fromStep) {
        if (selectedBean == null) {
            return;
        }

        applyEffectSelection(-1, null, false, showToast, true, fromStep);
        EffectAdapter adapter = effectAdapter;
        if (adapter != null) {
            adapter.setSelectedItem(null);
        }
    }

    /**
     * Tab 0 is the last-edit tab when hasLastEdit is set, and a null group is the favourites tab.
     * Choosing a real group while in either mode brings back the full list. Repeated taps on the
     * active tab leave the list unchanged. The result is true in every case.
     */
    public boolean onGroupSelected(int position, EffectGroup group, boolean scrollIfPresent) {
        handleGroupSelect(position, group, scrollIfPresent);
        if (hasLastEdit && position == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                collectedMode = false;

                effectAdapter.setCollectionList(lastEditBeans);

                refreshEffectUi();
                updateNavigationButtons(position);
            }
            return true;
        }

        if (group == null && !collectedMode) {
            //显示收藏集合
            collectedMode = true;
            lastEditMode = false;

            effectAdapter.setEffectList(collectedBeans);

            refreshEffectUi();
            updateNavigationButtons(position);
            return true;
        }

        if (group != null && (collectedMode || lastEditMode)) {
            //点击了非收藏分组, 恢复所有特效
            collectedMode = false;
            lastEditMode = false;

            effectAdapter.setData(allBeans);

            refreshEffectUi();
            updateNavigationButtons(position);
        }
        return true;
    }

    public void showNetError() {
        ToastUtils.showMessage(getString(R.string.net_error));
    }

    public boolean onFlavorSelected(int position, EffectFlavor flavor, boolean showToast) {
        flavorRecycler.smoothScrollToMiddle(position);
        applyFlavor(flavor);
        // While the adjust panel is open no step is pushed, because closing it through isDestroyed
        // pushes one.
        if (!isAdjustShown()) {
            pushHistory();
        }
        return true;
    }

    private void onToggleClicked(View view) {
        cancelEffect();
    }

    /**
     * showToast controls the name tip. fromStep is false, so clearing records a history step.
     */
    public void clearEffect(boolean showToast) {
        clearSelection(showToast, false);
    }

    public final EffectAdapter.SelectionListener effectItemListener = new EffectAdapter.SelectionListener() {
        @Override
        public boolean canSelect(int index, EffectBean bean, boolean edge) {
            if (isInactive()) {
                return false;
            }
            if (bean == null) {
                int subType = DownloadManageActivity.defaultSubtypeKind;
                if (panelMode == MenuConst.MENU_AR_STICKER) {
                    subType = DownloadManageActivity.selectResultCode;
                }
                DownloadManageActivity.startEffectPicker(activity, 10096, subType);
                return false;
            }

            commitCurrentEffect();
            return selectEffect(index, bean, edge);
        }

        @Override
        public void onLongPress(int index, EffectBean bean) {
            toggleFavorite(index, bean);
        }
    };
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // True from a user drag until the list goes idle, so only drags, not programmatic scrolls,
        // move the group tab.
        public boolean scrolling = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                this.scrolling = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                this.scrolling = false;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!scrolling) {
                return;
            }
            // In the favourites and last-edit lists the positions do not line up with the groups,
            // so the tab is left alone.
            if (collectedMode || lastEditMode) {
                //在收藏或最近编辑分组中, 不滚动group
                return;
            }
            if (allBeans == null) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();

            EffectGroup group;
            // The group comes from the first item when the list is at its start, from the last
            // item near its end, and otherwise from the midpoint. Example: 50 beans and last
            // visible 49 gives 49 > 48, the last item's group; first 10 and last 16 give position
            // 13.
            if (firstPosition == 0) {
                //出现第一个item, 选中第一个分组
                group = effectAdapter.findGroupByPosition(firstPosition);
            } else if (lastPosition > allBeans.size() - 2) {
                //出现最后一个item, 选中最后一个分组
                group = effectAdapter.findGroupByPosition(lastPosition);
            } else {
                int midPosition = (firstPosition + lastPosition) / 2;
                group = effectAdapter.findGroupByPosition(midPosition);
            }
            scrollToGroup(group);
        }
    };

    public final EffectAdapter.DownloadListener effectBeanListener = new EffectItemListener(this);
    public final SelectableAdapter.SelectionListener<EffectFlavor> flavorSelectListener = this::onFlavorSelected;
    public final SelectableAdapter.SelectionListener<EffectGroup> groupSelectListener = this::onGroupSelected;
    public final FilterControlView.FilterChangeListener filterChangeListener = this::navigateEffect;
    /**
     * Progress changes are applied at most once per frame interval during a drag.
     */
    public final AdjustBubbleSeekBar.ProgressListener adjustSeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (!TapGuard.allowTick(TapGuard.getFrameInterval())) {
                return;
            }
            applyIntensity(seekBar, (float) progress / seekBar.getMax());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float value) {
            // Positive values get a plus sign: 30 becomes "+30", -5 "-5" and 0 "0". The param's
            // display name is put in front when the bar has a known key.
            String valueText;
            if (value > 0) {
                valueText = String.format(Locale.getDefault(), "+%d", (int) value);
            } else {
                valueText = String.format(Locale.getDefault(), "%d", (int) value);
            }
            String key = barKeys.get(seekBar);
            AdjustParam adjustParam = adjustParams.get(key);
            return adjustParam != null ? (adjustParam.displayName + ": " + valueText) : valueText;
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            EffectPanel.this.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            EffectPanel.this.onStopTrackingTouch(seekBar);
        }
    };

    /**
     * The tab adapter gets the raw position, but the scroll target is clamped at 0, so position -1
     * scrolls to the first tab.
     */
    public final void scrollGroupTabTo(int position) {
        groupAdapter.changeSelectPosition(position);
        groupRecycler.smoothScrollToMiddle(Math.max(position, 0));
    }

    public final void scrollToGroup(EffectGroup group) {
        if (group == null) {
            return;
        }
        // Group tabs come after the adapter's extra tabs. Example: group index 2 with 2 extra tabs
        // gives tab 4. A group not in the list gives extraCount - 1.
        int groupPosition = effectGroups.indexOf(group) + groupAdapter.getExtraCount();
        scrollGroupTabTo(groupPosition);
    }

    /**
     * Posted from refreshEffectUi, so the activity may no longer be valid when it runs.
     */
    private void scrollToSelected() {
        if (isActivityInvalid()) {
            return;
        }
        if (selectedBean != null) {
            int selectPosition = effectAdapter.indexOfEffect(selectedBean.id);
            effectRecycler.smoothScrollToMiddle(selectPosition);
        }
    }

    /**
     * Used as the body download callback. Selecting by id through the adapter runs
     * applyEffectSelection again once the assets are ready.
     */
    private void selectEffectByBean(EffectBean bean) {
        if (isInactive()) {
            return;
        }
        effectAdapter.selectEffectById(bean.id);
    }

    private void scrollToEffectById(String beanId) {
        if (isActivityInvalid()) {
            return;
        }
        if (effectAdapter != null) {
            int selectPosition = effectAdapter.indexOfEffect(beanId);
            effectRecycler.smoothScrollToMiddle(selectPosition);
            effectAdapter.selectEffectById(beanId);
        }
    }

    public final void saveSelectionToRound() {
        // Points the effect pass at the current edit id with init.
        imageEditor.getEffectPass().queueRoundIdWithInit(getEditId());
    }

    /**
     * Collects the params of all adjusters and keeps the first one seen for each id. Bars whose
     * ids are gone are removed, kept bars are renamed, and new bars are created. The final order
     * follows HashMap iteration, not adjuster order.
     */
    public final void rebuildAdjustBars() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        if (effectInfo == null) {
            return;
        }
        final Map<String, AdjustParam> params = new HashMap<>();
        for (LayerAdjuster adjuster : effectInfo.adjusters) {
            if (adjuster.adjustParams != null) {
                for (AdjustParam param : adjuster.adjustParams) {
                    if (!params.containsKey(param.id)) {
                        params.put(param.id, param);
                    }
                }
            }
        }
        //移除原adjustParams中有, 但新params中没有的条目
        final List<String> removeKeys = new ArrayList<>();
        for (String key : adjustParams.keySet()) {
            if (!params.containsKey(key)) {
                removeKeys.add(key);
            }
        }
        for (String key : removeKeys) {
            // Removes the bar from all three indexes and from the container, so the maps stay
            // consistent with the views on screen.
            AdjustBubbleSeekBar bar = adjustBars.remove(key);
            LinearLayout layout = adjustLayouts.remove(key);
            barKeys.remove(bar);
            adjustContainer.removeView(layout);
        }
        adjustParams.clear();
        adjustParams.putAll(params);

        for (Map.Entry<String, AdjustParam> entry : adjustParams.entrySet()) {
            if (!adjustLayouts.containsKey(entry.getKey())) {
                LinearLayout container = createAdjustBar(entry.getValue());
                adjustContainer.addView(container);
            } else {
                // Child 0 is the name TextView that createAdjustBar adds first. The view is
                // removed and added again to move it to the end.
                LinearLayout container = adjustLayouts.get(entry.getKey());
                ((TextView) container.getChildAt(0)).setText(entry.getValue().displayName);
                adjustContainer.removeView(container);
                adjustContainer.addView(container);
            }
        }
    }

    /**
     * Registers the bar under its param id in barKeys, adjustBars and adjustLayouts. Every seek
     * callback finds its param through these maps.
     */
    public final LinearLayout createAdjustBar(AdjustParam param) {
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(20.0F));
        lp.topMargin = ScreenUtils.dpToPx(9.0F);
        lp.setMarginStart(ScreenUtils.dpToPx(28.0F));
        lp.setMarginEnd(ScreenUtils.dpToPx(28.0F));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(lp);

        TextView name = new TextView(activity);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        name.setText(param.displayName);
        name.setTextColor(Color.parseColor("#ff928b85"));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        name.setLayoutParams(lp2);
        name.setMinWidth(ScreenUtils.dpToPx(50.0F));
        container.addView(name);

        AdjustBubbleSeekBar adjustBar = new AdjustBubbleSeekBar(activity);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.CENTER_VERTICAL;
        lp3.setMarginStart(ScreenUtils.dpToPx(8.0F));
        adjustBar.setLayoutParams(lp3);
        adjustBar.setSeekBarListener(adjustSeekListener);
        container.addView(adjustBar);

        barKeys.put(adjustBar, param.id);
        adjustBars.put(param.id, adjustBar);
        adjustLayouts.put(param.id, container);
        return container;
    }

    public final void updateToggleSelected() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        // The "no effect" toggle is selected when there is no round or the round has no bean.
        boolean selected = effectInfo == null || effectInfo.effectBean == null;
        toggleView.setSelected(selected);
    }

    public final void refreshEffect() {
        refreshEffectUi();
    }

    /**
     * Syncs selectedBean and the adapter highlight from the round's stored state, then scrolls to
     * the selected bean after layout.
     */
    public final void refreshEffectUi() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        EffectBean effectBean = effectInfo != null ? effectInfo.effectBean : null;
        selectedBean = effectBean;
        effectAdapter.selectItem(effectBean);
        if (selectedBean != null) {
            effectRecycler.post(this::scrollToSelected);
        }
        updateToggleSelected();
        refreshFlavorList();
    }

    /**
     * action true moves to the next effect, false to the previous one. First the method leaves
     * favourites or last-edit mode if the current item is no longer in that list.
     */
    private void navigateEffect(boolean action) {
        if (allBeans == null) {
            return;
        }

        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        EffectBean item = effectInfo != null ? effectInfo.effectBean : null;

        if (item == null) {
            collectedMode = false;
            lastEditMode = false;
            effectAdapter.setData(allBeans);
        }
        if (item != null && collectedMode && !collectedBeans.contains(item)) {
            collectedMode = false;
            effectAdapter.setData(allBeans);
        }
        if (item != null && lastEditMode && !lastEditBeans.contains(item)) {
            lastEditMode = false;
            effectAdapter.setData(allBeans);
        }
        // Inside the favourites or last-edit list, moves stop at either end. Example: 3 favourites
        // with the item at index 2 and action true makes no move, and the swipe directions become
        // (false, true).
        if (collectedMode && item != null && item.collected && collectedBeans.contains(item)) {
            //收藏集合切换
            int index = collectedBeans.indexOf(item);
            if (action) {
                if (index >= 0 && index < collectedBeans.size() - 1) {
                    index += 1;
                    effectAdapter.selectNext(item);
                }
            } else {
                if (index > 0 && index <= collectedBeans.size() - 1) {
                    index -= 1;
                    effectAdapter.selectPrevious(item);
                }
            }
            filterControlView.setSwipeDirections(index < collectedBeans.size() - 1, index != 0);
        } else if (lastEditMode && item != null && item.lastEdit && lastEditBeans.contains(item)) {
            //最近编辑集合切换
            int index = lastEditBeans.indexOf(item);
            if (action) {
                if (index >= 0 && index < lastEditBeans.size() - 1) {
                    index += 1;
                    effectAdapter.selectNext(item);
                }
            } else {
                if (index > 0 && index <= lastEditBeans.size() - 1) {
                    index -= 1;
                    effectAdapter.selectPrevious(item);
                }
            }
            filterControlView.setSwipeDirections(index < lastEditBeans.size() - 1, index != 0);
        } else {
            if (action) {
                effectAdapter.selectNext(item);
            } else {
                // Moving back from the first effect of the full list clears the effect.
                if (!effectAdapter.selectPrevious(item)) {
                    cancelEffect();
                }
            }
        }
    }

    /**
     * Commits the panel edit first so the clear is recorded in history, then clears with the name
     * tip and marks the toggle.
     */
    public void cancelEffect() {
        commitCurrentEffect();
        clearEffect(true);
        toggleView.setSelected(true);
    }

    /**
     * Stores a copy of the current round so later edits do not change the step. When no round
     * exists the step carries null, which applyHistoryStep replays as a deletion.
     */
    public final void pushHistory() {
        EditRound<RoundEffectInfo> selectedRound = RoundPool.getInstance().findEffectRound(getEditId());

        EditRound<RoundEffectInfo> selectedRoundCopy = null;
        if (selectedRound != null) {
            selectedRoundCopy = selectedRound.instanceCopy();
        }

        FuncStep<RoundEffectInfo> effectFuncStep = new FuncStep<>(editType, selectedRoundCopy, 0);
        stepStack.push(effectFuncStep);

        updateUndoRedo();
    }

    /**
     * During panel edit the buttons follow stepStack. Outside it the activity works out undo and
     * redo itself.
     */
    public final void updateUndoRedo() {
        if (activity.isInPanelEdit()) {
            activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
        } else {
            activity.refreshUndoRedo();
        }
    }

    /**
     * Adds a copy of the step's round to the pool and starts identification on the step's image if
     * it has one.
     */
    public final void restoreRoundStep(RoundStep<RoundEffectInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().addEffectRound(step.round.instanceCopy());
        }

        //识别图片
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * Goes back to the new step's image, or clears the pre pass texture when there is none. It
     * then removes the old step's round, or every effect round when oldStep is null.
     */
    public final void undoRound(RoundStep<RoundEffectInfo> oldStep, RoundStep newStep) {
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }

        if (oldStep == null) {
            RoundPool.getInstance().clearEffectRound();
        } else {
            if (oldStep.round != null) {
                RoundPool.getInstance().deleteEffectRound(oldStep.round.id);
            }
        }
    }

    /**
     * 当前是否处于调色Adjust面板
     */
    public final boolean isAdjustShown() {
        // View.isShown is true only when this panel and all of its ancestors are visible.
        return adjustPanel.isShown();
    }

    /**
     * The adjust panel takes the place of the bottom bar and the filter control. Bars are rebuilt
     * before the slide-in, and the panel slides 150dp vertically in each direction.
     */
    public final void showAdjustPanel(boolean show) {
        adjustPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        activity.bottomBar.setVisibility(show ? View.GONE : View.VISIBLE);
        setFilterVisible(!show);
        if (show) {
            rebuildAdjustBars();
            ViewAnimations.slideVertically(adjustPanel, ScreenUtils.dpToPx(150.0F), 0);
        } else {
            ViewAnimations.slideVertically(adjustPanel, 0, ScreenUtils.dpToPx(150.0F));
        }
    }

    /**
     * The full list is redrawn only when the adapter exists and the panel is visible.
     */
    public final void notifyListChanged() {
        if (effectAdapter != null && isViewVisible()) {
            effectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the effect adapter's selection and download listeners.
     */
    public final void releaseAdapters() {
        SelectableAdapter adapter = effectAdapter;
        if (adapter != null) {
            adapter.setListener(null);
            effectAdapter.setDownloadListener(null);
        }
    }

    /**
     * With scrollToLeft set, the effect list jumps to the group's first item and the group's new
     * pack badge is cleared. The tab is scrolled in every case.
     */
    public final void handleGroupSelect(int position, EffectGroup group, boolean scrollToLeft) {
        if (scrollToLeft && group != null) {
            int itemPosition = effectAdapter.positionOfGroup(group.name);
            effectRecycler.scrollToLeft(itemPosition);
        }
        scrollGroupTabTo(position);

        if (scrollToLeft) {
            checkNewPack(group);
        }

        if (group != null) {
            EventReporter.reportEffectGroupClick(group.name);
        }
    }

    public final void updateListVisibility() {
        // The flavor list, which sits in the activity root layout, follows the panel's visibility.
        flavorRecycler.setVisibility(isViewVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * In favourites or last-edit mode the swipe limits come from the bean's index in that list,
     * and otherwise from the adapter position. Example: position 0 of 20 gives (true, false).
     */
    public final void updateNavigationButtons(int position) {
        if (filterControlView == null || effectAdapter == null) {
            return;
        }
        if (collectedMode && selectedBean != null && selectedBean.collected && collectedBeans.contains(selectedBean)) {
            final int index = collectedBeans.indexOf(selectedBean);
            filterControlView.setSwipeDirections(index < collectedBeans.size() - 1, index != 0);
            return;
        } else if (lastEditMode && selectedBean != null && selectedBean.lastEdit && lastEditBeans.contains(selectedBean)) {
            final int index = lastEditBeans.indexOf(selectedBean);
            filterControlView.setSwipeDirections(index < lastEditBeans.size() - 1, index != 0);
            return;
        }
        filterControlView.setSwipeDirections(
                position < effectAdapter.getItemCount() - 1,
                position > 0);
    }

    public final void detectSegment() {
        // Segment detection with a null rect.
        detectInRect(DetectData.InfoType.SEGMENT, null);
    }

    /**
     * Returns true only when a new pack group was recorded. Callers use that to redraw the group
     * tabs.
     */
    public final boolean checkNewPack(EffectGroup group) {
        if (group != null && group.newPack) {
            NewPackManager.addByKey(group.type, group.name);
            return true;
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void onEffectSelectedForGroup(int position, EffectBean bean) {
        if (collectedMode || lastEditMode) {
            return;
        }

        EffectGroup group = EffectConfigUtils.findGroupOfBean(effectGroups, bean);
        scrollToGroup(group);
        if (checkNewPack(group)) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs only on the first selection of a panel edit session. It starts panel edit and pushes
     * the state before the change, so undo can return to it.
     */
    public final void commitCurrentEffect() {
        if (!activity.isInPanelEdit()) {
            setLoading(true);
            activity.startPanelEdit();
            //检测
            detectSegment();
            //操作历史
            pushHistory();
            saveSelectionToRound();
            setFilterVisible(true);
            updateListVisibility();
        }
    }

    public final void enableTouch() {
        if (imageEditor != null) {
            // Has the effect pass apply effects again after a selection or a history step.
            imageEditor.getEffectPass().queueApplyEffects(true);
        }
    }

    /**
     * Only the flavor id changes. The adjusters built for the first flavor stay as they are.
     */
    public final void applyFlavor(EffectFlavor flavor) {
        RoundEffectInfo.EffectInfo info = getEffectInfo(false);
        if (info == null || flavor == null) {
            return;
        }

        info.flavorId = flavor.id;
        requestRender();
    }

    /**
     * force selects getEffectInfo(false), so a clear never creates a round. The bean gets its
     * first flavor, adjusters built from that flavor's layers and any last-edit values. A null
     * bean stores null for all three.
     */
    public final void bindEffectBean(EffectBean effectBean, boolean force) {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(!force);
        if (effectInfo == null) {
            return;
        }

        String flavorId = null;
        EffectFlavor flavor = effectBean != null ? effectBean.getFirstFlavor(true) : null;
        //获取特效效果所有LayerAdjuster
        List<EffectLayer> effectLayers = flavor != null ? flavor.layers : null;
        List<LayerAdjuster> adjusters = effectLayers != null ?
                AdjustParamBuilder.createAdjusters(EffectManager.EffectMode.IMAGE, flavor, effectLayers) : null;

        effectInfo.effectBean = effectBean;
        if (flavor != null) {
            flavorId = flavor.id;
        }
        effectInfo.flavorId = flavorId;
        effectInfo.updateAdjusters(adjusters);

        applyLastEditValues(effectInfo);

        requestRender();
    }

    /**
     * create true makes the base create a round for the current edit when none exists. create
     * false returns null in that case.
     */
    public final RoundEffectInfo.EffectInfo getEffectInfo(boolean create) {
        EditRound<RoundEffectInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        return round.editInfo.effectInfo;
    }

    /**
     * A null step or a step with a null round deletes the current round. Otherwise the step's
     * round is added as a copy, or copied into the current round only when the ids match.
     */
    public final void applyHistoryStep(FuncStep<RoundEffectInfo> step) {
        if (step != null && step.round != null) {
            EditRound<RoundEffectInfo> currentRound = getCurrentRound(false);
            if (currentRound == null) {
                addRoundCopy(step.round);
            } else {
                if (currentRound.id == step.round.id) {
                    updateRoundInfo(step.round);
                }
            }
        } else {
            //删除
            RoundPool.getInstance().deleteEffectRound(getEditId());
            clearCurrentRound();
        }

        requestRender();
    }

    /**
     * Copies the step's effect info into the pooled instance, which is the one the renderer reads.
     * The step's own round stays separate.
     */
    public final void updateRoundInfo(EditRound<RoundEffectInfo> round) {
        EditRound<RoundEffectInfo> pooledRound = RoundPool.getInstance().findEffectRound(round.id);
        RoundEffectInfo editInfo = pooledRound.editInfo;
        editInfo.updateEffectInfo(round.editInfo.effectInfo);
    }

    public final void addRoundCopy(EditRound<RoundEffectInfo> round) {
        EditRound<RoundEffectInfo> roundCopy = round.instanceCopy();
        RoundPool.getInstance().addEffectRound(roundCopy);
        // The copy becomes the panel's edit round only while the panel is visible.
        if (isViewVisible()) {
            editRound = roundCopy;
        }
    }

    public final void refreshFlavorList() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        // The flavor strip is filled only when the effect has more than one flavor, and the stored
        // flavor is highlighted in it.
        boolean visible = effectInfo != null && effectInfo.getFlavorsSize() > 1;
        if (visible) {
            flavorAdapter.setData(effectInfo.effectBean.flavors);
            EffectFlavor flavor = effectInfo.effectBean.getFlavorById(effectInfo.flavorId);
            flavorAdapter.selectItem(flavor);
        } else {
            flavorAdapter.setData(null);
            flavorAdapter.selectItem(null);
        }
    }

    /**
     * Creates the flavor strip in code and adds it to the activity root layout, placed above the
     * bottom bar with 110dp and 70dp side margins.
     */
    public final void initFlavorList() {
        flavorRecycler = new SmartRecyclerView(activity);
        flavorRecycler.setHorizontalFadingEdgeEnabled(true);
        flavorRecycler.setFadingEdgeLength(ScreenUtils.dpToPx(20.0F));
        flavorRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.startToStart = 0;
        lp2.endToEnd = 0;
        lp2.bottomToTop = activity.bottomBar.getId();
        lp2.setMarginStart(ScreenUtils.dpToPx(110.0F));
        lp2.setMarginEnd(ScreenUtils.dpToPx(70.0F));
        lp2.bottomMargin = ScreenUtils.dpToPx(10.0F);
        activity.rootLayout.addView(flavorRecycler, lp2);

        flavorAdapter = new EffectFlavorAdapter();
        flavorAdapter.setListener(flavorSelectListener);

        SimpleItemAnimator animator = (SimpleItemAnimator) flavorRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        flavorRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        flavorRecycler.setHasFixedSize(true);
        flavorRecycler.addItemDecoration(flavorAdapter.createItemDecoration());
        flavorRecycler.setAdapter(flavorAdapter);
    }

    /**
     * Created only once. The zoom controller is set up from the post pass viewport before the view
     * uses it as its transform helper.
     */
    public final void initFilterControl() {
        if (filterControlView == null) {
            filterControlView = new FilterControlView(activity);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            final int[] size = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(size[0], size[1], size[2], size[3]);
            filterControlView.setTransformHelper(activity.getZoomController());
            filterControlView.setVisibility(View.VISIBLE);
            getContainer().addView(filterControlView, flp);

            filterControlView.setFilterChangeListener(filterChangeListener);
        }
    }

    /**
     * Builds the group tabs, then the effect list with its selection, download and scroll
     * listeners, then the flavor strip.
     */
    public final void initGroupList() {
        groupAdapter = new ResTabAdapter<EffectGroup>() {
            @Override
            public String getName(EffectGroup data) {
                return data.getDisplayNameByLanguage();
            }
        };
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2.0F));
        groupAdapter.setListener(groupSelectListener);

        SimpleItemAnimator animator = (SimpleItemAnimator) groupRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        groupRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        groupRecycler.setSpeed(0.5f);
        groupRecycler.setAdapter(groupAdapter);

        effectAdapter = new EffectAdapter(true);
        effectAdapter.setMarketEnabled(true);
        effectAdapter.setItemMargin(0);
        effectAdapter.setSelectionListener(effectItemListener);
        effectAdapter.setDownloadListener(effectBeanListener);

        effectRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));

        animator = (SimpleItemAnimator) effectRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        effectRecycler.setHasFixedSize(true);
        effectRecycler.setSpeed(0.5f);
        effectRecycler.setAdapter(effectAdapter);
        effectRecycler.addOnScrollListener(scrollListener);

        initFlavorList();
    }

    /**
     * Shows the localized bean name, or the "none" string when nothing is selected.
     */
    public final void showEffectName() {
        EffectBean effectBean = selectedBean;
        String text = effectBean == null ? getString(R.string.none) : effectBean.getNameByLanguage();
        activity.showTip(text);
    }

    /**
     * Looks for the first landmark type of the selected bean whose detection came back empty. A
     * manual identify tip appears only when the bean marks landmarks as necessary.
     */
    public final void detectRequiredLandmarks() {
        RoundEffectInfo roundEffectInfo = RoundPool.getInstance().getRoundEffectInfo(getEditId());
        final List<Integer> landmarkTypes = roundEffectInfo != null && roundEffectInfo.effectInfo.effectBean != null ? roundEffectInfo.effectInfo.effectBean.usedLandmarkTypes() : Collections.emptyList();
        boolean tipNecessary = roundEffectInfo != null && roundEffectInfo.effectInfo.effectBean != null
                && roundEffectInfo.effectInfo.effectBean.landmarkNecessary;

        DetectData.InfoType infoType = null;
        for (Integer landmarkType : landmarkTypes) {
            if (landmarkType == 2 || landmarkType == 6) {
                float[] points = DetectData.faceData.get(getCurrentRoundId());
                // Face and body count as failed only when points exist and the first value is 0 or
                // less. Missing points mean detection has not run yet.
                if (points != null && points[0] <= 0) {
                    infoType = DetectData.InfoType.FACE;
                }
            } else if (landmarkType == 3 || landmarkType == 5) {
                float[] points = DetectData.bodyData.get(getCurrentRoundId());
                if (points == null || points[0] > 0) {
                    continue;
                }
                infoType = DetectData.InfoType.BODY;
            } else if (landmarkType == 7) {
                dismissIdentify();
                if (hairDetectFinished && !hairIdentified) {
                    showHairFailed();
                }
                return;
            } else if (landmarkType == 4) {
                Portrait portrait = DetectData.portraits.get(getCurrentRoundId());
                if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                    infoType = DetectData.InfoType.SEGMENT;
                }
            }
            if (infoType != null) {
                break;
            }
        }
        dismissIdentify();
        // The tip is skipped while a highlight is showing or a detection is running. The identify
        // view follows 300 ms after the tip.
        if (tipNecessary && infoType != null && (highlightView == null || !highlightView.isShowing()) && !detecting) {
            //需要手动识别
            DetectData.InfoType finalInfoType = infoType;
            Pair<String, String> identifyTexts = getIdentifyTexts(infoType);
            showIdentifyTip(identifyTexts.first, identifyTexts.second);
            ThreadUtils.runOnUiDelayed(() -> {
                detectAfterDelay(finalInfoType);
            }, 300L);
        }
    }

    /**
     * Runs after the 300 ms delay, so it checks again that the panel is still active.
     */
    private void detectAfterDelay(DetectData.InfoType infoType) {
        if (isInactive()) {
            return;
        }
        clearHighlight();
        createIdentifyView(infoType);
    }

    /**
     * Shows the toast once per selection, and only when hair was not identified.
     */
    public final void showHairFailed() {
        if (!isInactive() && !hairFailedShown && !hairIdentified) {
            hairFailedShown = true;
            ToastUtils.showText(getString(R.string.effect_hair_identify_failed));
        }
    }

    public final void dismissIdentify() {
        HighlightView view = identifyView;
        if (view != null) {
            view.dismiss();
            identifyView = null;
        }
    }

    public final void setFilterVisible(boolean visible) {
        if (filterControlView != null) {
            filterControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always shows the name tip and does not force. Its third argument goes to the scrollGroup
     * parameter.
     */
    public final boolean selectEffect(int position, EffectBean bean, boolean showName) {
        return applyEffectSelection(position, bean, showName, true, false, false);
    }

    /**
     * Keeps a bean and its paired bean in step. For a hot-package bean the first three characters
     * of the id are dropped; otherwise "ho_" is added in front, e.g. "abc" pairs with "ho_abc".
     */
    public final void toggleFavorite(int index, EffectBean bean) {
        VibrationHelper.vibrateDefault();

        String id;
        if (bean.isHotPackageBean()) {
            id = bean.id.substring(3);
        } else {
            id = "ho_" + bean.id;
        }
        EffectBean otherBean = findBeanById(id);
        if (bean.collected) {
            if (otherBean != null) {
                CollectionManager.remove(CollectionManager.RES_TYPE.EFFECT, otherBean.id);
                otherBean.collected = false;
            }
            CollectionManager.remove(CollectionManager.RES_TYPE.EFFECT, bean.id);
            bean.collected = false;

            collectedBeans.remove(otherBean);
            collectedBeans.remove(bean);

            if (collectedMode) {
                effectAdapter.setEffectList(collectedBeans);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.indexOfItem(otherBean));
                effectAdapter.notifyItemChanged(index);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            // The limit of 10 applies only to adding favourites, and the pairing bean does not
            // count toward it.
            if (collectedBeans.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;
            }

            CollectionManager.add(CollectionManager.RES_TYPE.EFFECT, bean.id);
            bean.collected = true;
            if (otherBean != null) {
                otherBean.collected = true;
            }

            collectedBeans.add(0, bean);

            if (collectedMode) {
                effectAdapter.setEffectList(collectedBeans);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.indexOfItem(otherBean));
                effectAdapter.notifyItemChanged(index);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    /**
     * The break leaves only the inner loop, so if an id appears in several groups the last match
     * wins. Returns null when no bean has the id.
     */
    public final EffectBean findBeanById(String id) {
        EffectBean result = null;
        for (EffectGroup group : effectGroups) {
            for (EffectBean bean : group.effectBeans) {
                if (id.equals(bean.id)) {
                    result = bean;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Stores the bean id, flavor and intensities for the last-edit list. Each adjuster fills the
     * field of its type set, and parameters from AdjustLayerAdjuster are merged.
     */
    public final void saveLastEdit() {
        RoundEffectInfo.EffectInfo effectInfo = getEffectInfo(false);
        if (effectInfo == null
                || effectInfo.effectBean == null
                || effectInfo.adjusters.isEmpty()) {
            return;
        }
        LastEffectEditBean effectEditBean = new LastEffectEditBean();
        effectEditBean.setName(effectInfo.effectBean.id);
        effectEditBean.flavorId = effectInfo.flavorId;
        for (LayerAdjuster adjuster : effectInfo.adjusters) {
            if (isMakeupAdjuster(adjuster)) {
                effectEditBean.morphIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isLutAdjuster(adjuster)) {
                effectEditBean.lutIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isMaterialAdjuster(adjuster)) {
                effectEditBean.materialIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                AdjustLayerAdjuster layerAdjuster = (AdjustLayerAdjuster) adjuster;
                effectEditBean.adjustParameter.putAll(layerAdjuster.parameter);
            }
        }
        LastEditManager.saveEdit(LastEditManager.RES_TYPE.EFFECT.name(), effectEditBean, LastEffectEditBean.class);
    }

    /**
     * Saved values are applied only while the last-edit tab is active and the bean has a stored
     * edit. The stored flavor is used only if the bean still has it.
     */
    public final void applyLastEditValues(RoundEffectInfo.EffectInfo effectInfo) {
        if (effectInfo == null || effectInfo.effectBean == null || !effectInfo.effectBean.lastEdit
                || effectInfo.effectBean.lastEditBean == null) {
            return;
        }
        LastEffectEditBean lastEditBean = effectInfo.effectBean.lastEditBean;
        if (!lastEditMode) {
            return;
        }

        if (effectInfo.effectBean.flavorExist(lastEditBean.flavorId)) {
            effectInfo.flavorId = lastEditBean.flavorId;
        }

        for (LayerAdjuster adjuster : effectInfo.adjusters) {
            if (isMakeupAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.morphIntensity;
            } else if (isLutAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.lutIntensity;
            } else if (isMaterialAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.materialIntensity;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                AdjustLayerAdjuster layerAdjuster = (AdjustLayerAdjuster) adjuster;
                layerAdjuster.parameter.putAll(lastEditBean.adjustParameter);
            }
        }
    }

    /**
     * Reports each round that has an effect, by group and by name, under the effect or the AR
     * sticker event depending on panelMode.
     */
    public void reportEffectRounds() {
        List<EditRound<RoundEffectInfo>> roundList = RoundPool.getInstance().getEffectRoundList();
        for (EditRound<RoundEffectInfo> round : roundList) {
            if (round.editInfo.effectInfo.effectBean == null) {
                continue;
            }

            EffectBean bean = round.editInfo.effectInfo.effectBean;
            //统计特效使用次数, 按分组和特效分别统计
            EventReporter.reportEffectDoneCategory(bean.groupName);
            if (panelMode == MenuConst.MENU_EFFECT) {
                EventReporter.reportEffectDone(bean.name.en);
            } else {
                EventReporter.reportArStickerDone(bean.name.en);
            }
        }
    }
}
