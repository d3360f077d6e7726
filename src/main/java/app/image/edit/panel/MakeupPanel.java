/*
 * Runs the makeup panel of the image editor. It lists makeup categories, their sub-group tabs and
 * their items, writes the chosen item and its intensities into the selected face's entry of a
 * per-round RoundCosmeticInfo, and queues the result to the makeup filter. Groups load on a
 * background thread, then onGroupsLoaded rebuilds the category list and a posted call selects the
 * default or intent-requested category and item. Edits are snapshotted by pushRoundState onto
 * stepStack as FuncSteps, and undo/redo replay those snapshots, or replay landmark drags while the
 * panel is in point-adjust mode. Face detection runs in a frame callback off the UI thread, feeds
 * landmarks, iris, frame and mole data to the filter, and hands copies of the faces to the UI
 * thread, where EditStatus.selectedFace keys most lookups.
 */
package app.image.edit.panel;

import app.filter.round.EditBackgroundPass;
import app.view.BubbleTextFormatter;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupBeautyBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.record.MakeupEditRecord;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.CenterLayoutManager;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.makeup.LandmarkDragView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.BaseTabAdapter;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.MakeupRecordsBinding;
import face.detect.FaceDetectManager;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.SceneResult;
import app.gl.effect.points.PointGroup;
import app.filter.params.BufferUtils;
import app.edit.panel.EditRecordPanel;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.CosmeticResources;
import app.filter.round.ImageDrawer;
import app.filter.round.MagnifierRenderer;
import app.util.Assertions;
import app.util.ClickThrottle;
import app.util.CollectionUtils;
import app.util.GeometryUtil;
import app.util.LanguageUtils;
import app.util.RectFUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.face.landmark.LandmarkRegions;
import app.face.landmark.LandmarkWarper;
import app.ui.toast.BoldToastStyle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 画布编辑的 - 美妆面板
 */
@SuppressLint("NonConstantResourceId")
public class MakeupPanel extends EditRecordPanel<RoundCosmeticInfo, MakeupEditRecord> {

    /**
     * Id of the saved-edits category. Once prepareEdit has run, this entry sits at menuItems index
     * 0, so code that picks a default category checks for it and uses index 1 instead.
     */
    private static final int EDIT_FEATURE_ID = 2600;
    /**
     * Normal makeup mode, with the category, item and intensity controls; setPanelMode treats
     * every other value as the point-adjust branch.
     */
    private static final int TURE_FACE_MODE = 0;
    /**
     * 人脸控制点模式
     */
    private static final int FACE_POINT_MODE = 1;

    /**
     * Defaults to 0, the same value as TURE_FACE_MODE, so a setPanelMode(TURE_FACE_MODE) call made
     * while already in that mode, including the one from onShow, returns without touching any
     * view.
     */
    public int panelMode;
    /**
     * Set in onViewCreated; its root gives up tipText, which is re-parented into the activity's
     * bottom bar.
     */
    public MakeupRecordsBinding binding;
    // 强度调整条控件
    public AdjustBubbleSeekBar intensitySeekBar;
    // 效果列表控件
    public SmartRecyclerView beanRecycler;
    // 大类列表控件
    public SmartRecyclerView menuRecycler;
    /**
     * Borrowed from the activity's faceView; restoreVisibility deselects and hides it when the
     * panel closes.
     */
    public ImageView resetIcon;
    // 效果分组列表控件
    public SmartRecyclerView groupRecycler;
    /**
     * The activity's title view. This panel switches its text between the category title and the
     * drag-adjust title, and hides it (INVISIBLE) while the sub-group tabs take its place.
     */
    public TextView titleText;
    /**
     * The activity's confirm button; its click reports category use across every round and then
     * calls clickOpDone.
     */
    public ImageView applyIcon;
    /**
     * Point-adjust controls, made visible in FACE_POINT_MODE and GONE when returning to normal
     * mode or closing the panel.
     */
    public LinearLayout adjustPanel;
    /**
     * Record list, shown instead of the item list while the saved-edits category is open;
     * updateVisibility reads its visibility to choose between the group tabs and the title.
     */
    public SmartRecyclerView faceTabRecycler;
    public TextView emptyText;
    /**
     * Moved out of the panel layout into the activity bottom bar by onViewCreated.
     */
    public TextView tipText;
    public FrameLayout overlayContainer;
    // 资源类型列表控件
    public SmartRecyclerView resTabRecycler;
    /**
     * Created once by addMenusSetup and added to the activity root layout above the panel
     * container; updateVisibility shows it when the selected face has a real item in the current
     * category.
     */
    public ImageView adjustButton;
    /**
     * Full-size overlay added to the panel container by createLandmarkView; it keeps its own drag
     * history, which drives undo/redo while in FACE_POINT_MODE.
     */
    public LandmarkDragView landmarkView;
    /**
     * Fits a dragged point group back onto a whole face shape; after each change its target shape
     * replaces the selected face in faceData.
     */
    public LandmarkWarper landmarkEditor;
    // 原始人脸坐标点数据
    public volatile FaceResult initialFaceData;
    // 当前的人脸数据
    public volatile FaceResult faceData;
    /**
     * Item list adapter. When isShowNone is true, position 0 is an extra entry, which shifts
     * positions by one in scrollToGroupBean, and an item with id 1 opens the makeup picker in
     * beanSelectListener.
     */
    public MakeupAdapter beanAdapter;
    public BaseTabAdapter<MenuBean> menuAdapter;
    /**
     * Sub-group tabs shown in the activity's bottom menu list; onShow puts this adapter and
     * groupLayoutManager back on that list each time the panel opens.
     */
    public BottomTabAdapter<CosmeticGroup> groupAdapter;
    public SmoothLinearLayoutManager groupLayoutManager;
    /**
     * Resource tabs (makeup, beautify, retouch) for a selected looks item; its items come from
     * resTabItems.
     */
    public ResTabAdapter<MenuBean> resTabAdapter;
    public SmoothLinearLayoutManager menuLayoutManager;
    /**
     * Null until loadGroupsAsync returns. It is written on a background thread and read on the UI
     * thread by the onGroupsLoaded call that loadGroupsAsync posts.
     */
    public List<CosmeticGroup> cosmeticGroups;
    /**
     * 效果分组
     */
    public CosmeticGroup currentGroup;
    /**
     * 当前大类对象
     */
    public MenuBean currentMenu;
    /**
     * 当前资源类型对象
     */
    public MenuBean currentResTab;
    /**
     * Set by updateProFlag: true when some round uses a paid item with non-zero intensity and the
     * user is not VIP; isPreviewing returns it.
     */
    public boolean proUsed;
    /**
     * One-shot flags so each intensity report is sent at most once per panel opening; onShow
     * resets all four of them.
     */
    public boolean intensityShown;
    public boolean intensityTracked;
    public boolean retouchTracked;
    public boolean beautifyTracked;
    /**
     * Set once selectDefaultMenu has run; loadGroupsOnce then skips loading groups on later
     * openings.
     */
    public boolean cosmeticGroupsLoaded;
    // 大类列表
    public final List<MenuBean> menuItems = new ArrayList<>();
    // 符合特殊逻辑的大类id集合
    public final Set<Integer> groupIds = new ArraySet<>();
    // Intensities last used per face and bean, keyed "face_beanId"
    public final HashMap<String, RoundCosmeticInfo.MakeupInfo> savedMakeupInfos = new HashMap<>();
    /**
     * Rebuilt by updateResTabs for a looks item; whenever it is rebuilt, index 0 holds the makeup
     * tab.
     */
    public final List<MenuBean> resTabItems = new ArrayList<>();
    // 是否已经加载了一次效果
    public boolean presetApplied = false;

    // Draws the touch point into the magnifier
    public final MagnifierRenderer.MagnifierListener magnifierCallback = new MagnifierRenderer.MagnifierListener() {
        // Dot radius in screen pixels, converted from 2 dp by display density.
        public final float radius = ScreenUtils.dpToPx(2.0F);
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
        }

        // Tells the landmark view which area the magnifier window covers.
        private void setClearRect(RectF rect) {
            landmarkView.setClearRectF(rect);
        }

        @Override
        public void onDrawMagnifier(Canvas canvas, float[] point, RectF rect) {
            float x = point[0];
            float y = point[1];
            // Colour 0 with CLEAR mode wipes the previous dot before the new one is drawn.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // save and restoreToCount keep this scale and translate from affecting later draws on
            // the same canvas.
            int save = canvas.save();
            canvas.scale(canvas.getWidth() / rect.width(), canvas.getHeight() / rect.height());
            canvas.translate(-rect.left, -rect.top);
            canvas.drawCircle(x, y, radius, paint);
            canvas.restoreToCount(save);
        }

        @Override
        public void onLayoutChanged(RectF rect) {
            ThreadUtils.runOnUi(() -> setClearRect(rect));
        }
    };

    /**
     * Keeps the sub-group tabs in step with the horizontal item list.
     */
    public final RecyclerView.OnScrollListener beanScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // State 0 is RecyclerView.SCROLL_STATE_IDLE; when scrolling stops, the selected group
            // tab is brought into view.
            if (newState == 0 && !isInactive()) {
                int position = groupAdapter.indexOfItem(groupAdapter.getSelectedItem());
                groupRecycler.smartShowQuickly(position);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Picks the item halfway between the first and last visible positions and selects the
            // sub-group containing it, so the tabs follow the list. For example, visible positions
            // 4 to 10 give centre 7. With no sub-groups indexOfBean returns -1 and the tab
            // selection is left alone.
            if (currentMenu != null && isViewVisible()) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) manager;
                    int lastVisibleItem = linearManager.findLastVisibleItemPosition();
                    int centerIndex = (linearManager.findFirstVisibleItemPosition() + lastVisibleItem) / 2;
                    MakeupBean bean = beanAdapter.getItem(centerIndex);
                    // 刷新当前分组选中
                    int groupIndex = indexOfBean(bean);
                    if (groupIndex >= 0 && groupIndex < groupAdapter.getItemCount()) {
                        groupAdapter.changeSelectPosition(groupIndex);
                    }
                }
            }
        }
    };

    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new ActivityMenuListener(this);

    public final MakeupAdapter.LockListener beanActionListener = new MakeupAdapter.LockListener() {
        @Override
        public boolean isUnlocked(MakeupBean bean) {
            EditRound<RoundCosmeticInfo> round = getCurrentRound(false);
            if (round == null || round.editInfo == null) {
                return false;
            }
            int selectedFace = EditStatus.selectedFace;
            RoundCosmeticInfo.MakeupInfo info = null;
            if (bean.groupId == MenuConst.MENU_COSMETIC_LOOKS) {
                RoundCosmeticInfo.MakeupInfo looksInfo = round.editInfo.findMakeupInfo(MenuConst.MENU_COSMETIC_LOOKS, selectedFace);
                if (looksInfo != null && looksInfo.makeupBean != null && looksInfo.makeupBean.id == bean.id) {
                    info = looksInfo;
                }
            }
            if (info != null) {
                // Checked before scanning the other categories, so a looks item with any disabled
                // effect is unlocked at once.
                if (info.makeupBean.isDisableAny()) {
                    return true;
                }
                // 判断当前脸的其他大类是否有效果
                HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> infos = round.editInfo.getMakeupMapInfos();
                for (Integer id : infos.keySet()) {
                    if (id == MenuConst.MENU_COSMETIC_LOOKS) {
                        continue;
                    }
                    RoundCosmeticInfo.MakeupInfo other = CollectionUtils.findFirst(infos.get(id),
                            item -> item.targetIndex == selectedFace && item.hasEffect());
                    if (other != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onLockedClick(MakeupBean bean) {
            RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(true);
            if (cosmeticInfo == null) {
                // A null info is flagged through Assertions and the click is dropped.
                Assertions.assertTrue(false);
                return;
            }
            RoundCosmeticInfo.MakeupInfo looksInfo = cosmeticInfo.findMakeupInfo(MenuConst.MENU_COSMETIC_LOOKS, EditStatus.selectedFace);
            RoundCosmeticInfo.MakeupInfo info = cosmeticInfo.applyMakeupEffect(EditStatus.selectedFace, bean);
            if (looksInfo != null) {
                info.intensity = looksInfo.intensity;
                info.beautifyIntensity = looksInfo.beautifyIntensity;
                info.retouchIntensity = looksInfo.retouchIntensity;
            }
            cleanupUsedRecord();
            pushRoundState();
            refreshEditState();
            refreshMakeupSelection();
        }
    };

    public final SelectableAdapter.SelectionListener<CosmeticGroup> groupSelectListener = new CosmeticGroupListener(this);

    /**
     * 效果资源类型
     */
    public final SelectableAdapter.SelectionListener<MenuBean> resTabSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean byUser) {
            if (currentResTab == item) {
                return true;
            }
            currentResTab = item;
            intensitySeekBar.setPrefix(item.name);
            updateIntensityBar();
            if (byUser) {
                activity.showStyledTip(new BoldToastStyle(Color.parseColor("#FFBE83"), 14, 0), item.name,
                        -ScreenUtils.dpToPx(70.0F), 1000L);
            }
            return true;
        }
    };

    public final SelectableAdapter.SelectionListener<MakeupBean> beanSelectListener = new SelectableAdapter.SelectionListener<MakeupBean>() {
        @Override
        public boolean onBeforeSelect(int position, MakeupBean bean, boolean byUser) {
            if (!isInactive() && bean != null) {
                // A user tap is refused unless ClickThrottle.isIntervalElapsed(300) is true;
                // selections made by code skip this check.
                if (byUser && !ClickThrottle.isIntervalElapsed(300L)) {
                    return false;
                }
                // With the none entry shown, an item with id 1 opens the makeup picker with
                // request code 10096 instead of being selected.
                if (beanAdapter.isShowNone() && bean.id == 1) {
                    DownloadManageActivity.startMakeupPicker(activity, 10096);
                    return false;
                }
                // 美瞳需要先下载分割资源
                if (TextUtils.equals("contacts", bean.groupName)) {
                    // Until SEGMENT assets are on the device, the tap starts or joins their
                    // download and returns false. On success, detection runs again so it can take
                    // the model and iris path, and then the same adapter position is selected by
                    // code.
                    AssetsDeliveryManager manager = AssetsDeliveryManager.getInstance();
                    AssetsType type = AssetsType.SEGMENT;
                    if (!manager.isDownloaded(type)) {
                        AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
                            // Limits the item refresh to the first progress callback, so the
                            // adapter redraws that item once rather than on every progress tick.
                            public boolean reported = false;

                            private void selectAfterDownload(int index) {
                                if (isInactive()) {
                                    return;
                                }
                                detectFace(null);
                                beanAdapter.callSelectPosition(index);
                            }

                            private void showDownloadFailed(MakeupBean item) {
                                if (isInactive()) {
                                    return;
                                }
                                ToastUtils.showTextNow(activity.getString(R.string.net_error));
                                int index = beanAdapter.indexOfItem(item);
                                beanAdapter.notifyItemChanged(index);
                            }

                            private void refreshBeanItem(MakeupBean item) {
                                if (isInactive()) {
                                    return;
                                }
                                int index = beanAdapter.indexOfItem(item);
                                beanAdapter.notifyItemChanged(index);
                            }

                            // Each download callback is posted to the UI thread, and each posted
                            // handler checks isInactive before touching the adapter.
                            @Override
                            public void onFailure() {
                                ThreadUtils.runOnUi(() -> showDownloadFailed(bean));
                            }

                            @Override
                            public void onProgress(float progress) {
                                if (!reported) {
                                    reported = true;
                                    ThreadUtils.runOnUi(() -> refreshBeanItem(bean));
                                }
                            }

                            @Override
                            public void onSuccess() {
                                ThreadUtils.runOnUi(() -> selectAfterDownload(position));
                            }
                        };
                        // A download already in progress gets this listener added instead of a
                        // second download being started.
                        if (AssetsDeliveryManager.getInstance().isDownloading(type)) {
                            AssetsDeliveryManager.getInstance().addListener(type, listener);
                        } else {
                            AssetsDeliveryManager.getInstance().startDownload(type, listener);
                        }
                        // Reported whether the download was started or joined.
                        EventReporter.reportSegmentDownload();
                        return false;
                    }
                }
                // From here the tap is accepted.
                checkFaceTutorial();
                // Id 0 hides the seek bar and adjust button but keeps their space, since INVISIBLE
                // still takes part in layout.
                intensitySeekBar.setVisibility(bean.id == 0 ? View.INVISIBLE : View.VISIBLE);
                adjustButton.setVisibility(bean.id == 0 ? View.INVISIBLE : View.VISIBLE);
                // Must run before pushRoundState so the pushed snapshot contains the new item;
                // selections made by code apply the item but push no step.
                applyMakeupBean(bean);
                if (byUser) {
                    // Group 3600 items report their name with spaces turned into underscores, for
                    // example "Soft Glow" becomes "Soft_Glow".
                    if (bean.groupId == 3600 && !TextUtils.isEmpty(bean.name)) {
                        EventReporter.reportBeautyClick(bean.name.replaceAll(" ", "_"));
                    }
                    EventReporter.reportMakeupCategoryClick(bean.groupName);
                    pushRoundState();
                }
                cleanupUsedRecord();
                updateProFlag();
                updateIntensityBar();
                updateSaveButton();
                updateResTabs(bean);
                beanRecycler.smoothScrollToPosition(position);
                refreshEditState();
                return true;
            }
            return false;
        }
    };

    public final MakeupAdapter.DownloadListener groupSwitchListener = new MakeupAdapter.DownloadListener() {
        @Override
        public void onDownloaded(MakeupBean bean) {
            // The adapter selects the downloaded bean itself; only the edited marks follow.
            if (!isInactive()) {
                refreshEditState();
            }
        }

        @Override
        public void onDownloadFailed() {
            notifyNetError();
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by code arrives with fromUser false and is ignored here.
            if (fromUser) {
                onIntensityChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            getSelectedMakeupInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            onIntensityChanged(seekBar.getProgress());
            cleanupUsedRecord();
            updateSaveButton();
            pushRoundState();
            updateProFlag();
            saveCurrentMakeupInfo();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Last progress applied or shown. onIntensityChanged skips a progress equal to it, and
     * updateIntensityBar sets it to the progress it displays. The start value -1 cannot equal a
     * non-negative progress, so the first change goes through.
     */
    public int lastIntensity = -1;

    public MakeupPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    /**
     * Runs on a background thread started by loadGroupsOnce. The list is published through the
     * field, and onGroupsLoaded is posted to the UI thread unless the panel became inactive during
     * the load.
     */
    private void loadGroupsAsync() {
        cosmeticGroups = CosmeticResources.loadImageCosmeticGroups();
        if (isInactive()) {
            return;
        }
        ThreadUtils.runOnUi(() -> onGroupsLoaded());
    }

    private void onAdjustClicked(View view) {
        enterAdjustMode();
    }

    /**
     * Reports category use across every round before the activity completes the operation.
     */
    private void onApplyClicked(View view) {
        reportMakeupUsage();
        activity.clickOpDone();
    }

    /**
     * Handles a category selection. A null bean is an extra adapter slot, and position 0 with a
     * shop button opens the picker. The saved-edits id toggles the record panel instead of
     * switching categories. Any other category makes its group current, hides the record panel,
     * and turns its sub-groups into tabs with the first one selected.
     */
    private boolean selectMenu(int position, MenuBean bean, boolean byUser) {
        if (isInactive()) {
            return false;
        }
        if (bean == null) {
            if (menuAdapter.hasShopButton() && position == 0) {
                DownloadManageActivity.startMakeupPicker(activity, 10096);
            }
            return false;
        }
        if (bean.id == EDIT_FEATURE_ID) {
            return toggleMenu(bean);
        }
        currentMenu = bean;
        scrollMenuTo(position);
        CosmeticGroup group = currentGroup = findGroup(bean.id);
        beanAdapter.setCosmeticGroup(group);
        setPanelVisible(false);
        // Cleared first so a category without sub-groups does not keep the previous category's
        // list.
        beanAdapter.setCosmeticGroups(null);
        List<CosmeticGroup> subGroups = getSubGroups();
        if (subGroups.size() != 0) {
            groupAdapter.setData(subGroups);
            groupAdapter.selectFirst();
            beanAdapter.setCosmeticGroups(subGroups);
        }
        // Selections made by code skip the refresh; selectDefaultMenu refreshes on its own
        // afterwards, and selectMenuAndBean updates visibility after selecting the item.
        if (byUser) {
            refreshMakeupSelection();
            updateVisibility();
        }
        return true;
    }

    private boolean selectGroup(int position, CosmeticGroup group, boolean byUser) {
        // A user tap also scrolls the tab into view; both paths then jump the item list to the
        // group's first item.
        if (!isInactive() && group != null) {
            if (byUser) {
                groupRecycler.smartShowQuickly(position);
            }
            scrollToGroupBean(group);
            return true;
        }
        return false;
    }

    private void showNetError() {
        if (isViewVisible()) {
            ToastUtils.showText(getString(R.string.net_error));
        }
    }

    /**
     * Posted by scrollToGroupBean, so the listener comes back only after the jump's own scroll
     * events have passed and cannot change the tab selection.
     */
    private void addFaceScrollListener() {
        beanRecycler.addOnScrollListener(beanScrollListener);
    }

    /**
     * Applies a saved record to the selected face, shows it as the used record, and pushes a step
     * so the change can be undone.
     */
    private void applyRound(MakeupEditRecord record) {
        applyRecordToInfo(record);
        notifyRecordAdded(record);
        updateSaveButton();
        updateIntensityBar();
        pushRoundState();
    }

    /**
     * Anchors a guide beside the adjust button. If the button has no width yet, it has not been
     * laid out, and checkFaceTutorial schedules another try 200 ms later. In right-to-left locales
     * the start margin is measured from the right edge: for a 1080-pixel screen and a button at x
     * 40 that is 132 wide, the margin is 172 left-to-right and 1040 right-to-left.
     */
    private void showFacePointTutorial() {
        if (isInactive()) {
            return;
        }
        if (adjustButton.getWidth() == 0) {
            checkFaceTutorial();
            return;
        }
        View view = adjustButton;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        String text = getString(R.string.text_adjust_point_tutorial);
        HighlightView guide = new HighlightView(activity);
        // A fully transparent mask, so the screen behind the guide is not dimmed.
        guide.setMaskColor2(0x00FFFFFF);
        guide.setTouchFilter((tx, ty) -> {
            guide.dismiss();
            EditStatus.setShowedFacePointAdjust();
            return false;
        }).setOutsideTouchListener(() -> {
            guide.dismiss();
            EditStatus.setShowedFacePointAdjust();
        }).startPulseAnimation().show();
        View guideView = LayoutInflater.from(activity).inflate(R.layout.view_guide_face_point_adjust, null);
        guide.addView(guideView);
        ((TextView) guideView.findViewById(R.id.tv_tip)).setText(text);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) guideView.getLayoutParams();
        if (LanguageUtils.isRtlLocale()) {
            lp.setMarginStart(ScreenUtils.getScreenWidth() - location[0]);
        } else {
            lp.setMarginStart(location[0] + adjustButton.getWidth());
        }
        lp.topMargin = location[1];
        lp.gravity = Gravity.START;
        guideView.setLayoutParams(lp);
    }

    private void scrollBeansToStart() {
        beanRecycler.scrollToPosition(0);
    }

    /**
     * Posted variant of the jump that skips scrolling when the panel went inactive before it ran.
     */
    private void scrollBeansToStartIfReady() {
        if (isInactive()) {
            return;
        }
        beanRecycler.scrollToPosition(0);
    }

    /**
     * Uses the item's index inside the group's own list as the adapter position.
     */
    private void scrollToBean(CosmeticGroup group, MakeupBean target) {
        beanRecycler.smoothScrollToPosition(group.makeupBeans.indexOf(target));
    }

    // Reads the menu id and makeup id carried by a feature intent
    public static void readPanelIds(int[] ids, Map<String, Object> panelMap) {
        // ids[0] receives the menu id and ids[1] the item id; a key that is absent or not an
        // Integer keeps the caller's value, so {-1, -1} with only cosmeticMenuId 3 in the map
        // becomes {3, -1}.
        if (panelMap == null) {
            return;
        }
        Object menuId = panelMap.get("cosmeticMenuId");
        Object makeupId = panelMap.get("cosmeticMakeupId");
        if (menuId instanceof Integer) {
            ids[0] = (Integer) menuId;
        }
        if (makeupId instanceof Integer) {
            ids[1] = (Integer) makeupId;
        }
    }

    private void smoothScrollBeans(int position) {
        beanRecycler.smoothScrollToPosition(position);
    }

    /**
     * Scrolls only for positions above 0, then selects the item looked up again by id and updates
     * control visibility.
     */
    private void selectBeanById(int beanId) {
        MakeupAdapter adapter = beanAdapter;
        if (adapter == null) {
            return;
        }
        int position = adapter.indexOfId(beanId);
        if (position > 0) {
            beanRecycler.scrollToPosition(position);
        }
        MakeupAdapter current = beanAdapter;
        current.selectMakeup(current.findById(beanId), true);
        updateVisibility();
    }

    /**
     * Selects the category first; the item selection is posted to the item list so it runs after
     * the list has handled the category change. The menu index from indexOfMenu is used directly
     * as the adapter position.
     */
    private void selectMenuAndBean(int menuId, int beanId) {
        BaseTabAdapter<MenuBean> adapter = menuAdapter;
        if (adapter == null) {
            return;
        }
        adapter.callSelectPosition(indexOfMenu(menuId));
        beanRecycler.post(() -> selectBeanById(beanId));
    }

    private void onLastRecordLoaded(MakeupEditRecord record) {
        showLastRecordView(record);
    }

    /**
     * Counts one more last-record prompt; once the count reaches 2, isRecordReady stops loading
     * the last record, so the prompt appears at most twice unless dismissLastRecord sets 2 sooner.
     */
    private void handleLastRecord(MakeupEditRecord record) {
        if (!isInactive() && record != null) {
            EditStatus.setMakeupShowedUseLastRecord(EditStatus.makeupShowedUseLastRecord + 1);
            // The loader callback's thread is not assumed, so the view is shown through
            // runOnUiThread.
            activity.runOnUiThread(() -> onLastRecordLoaded(record));
        }
    }

    /**
     * Runs on the GL thread through applyFacePoint. With show false the magnifier is disabled, and
     * magnify is still called, with a null point.
     */
    private void applyFaceToEngine(boolean show, float[] point) {
        imageEditor.getMagnifier().setEnabled(show);
        imageEditor.getMagnifier().magnify(point, activity.zoomController.getDisplayMatrix(), magnifierCallback);
    }

    /**
     * Anchors the saved tip to the second laid-out child of the category list, read after
     * finishEdit has scrolled the list to the start.
     */
    private void showMyEditTipOnMenu() {
        if (isInactive()) {
            return;
        }
        showSavedTip(menuRecycler.getChildAt(1));
    }

    /**
     * Picks adapter position 1 when the saved-edits entry occupies index 0, else 0. When the
     * feature intent names a category, applyIntentMap posts that selection and the refresh here
     * does not scroll; otherwise it scrolls to the selected item. The loaded flag is set last, so
     * loadGroupsOnce only stops after this first full setup.
     */
    private void selectDefaultMenu() {
        menuAdapter.callSelectPosition(menuItems.get(0).id == EDIT_FEATURE_ID ? 1 : 0);
        refreshMakeupSelection(!applyIntentMap(getPanelMap()));
        cosmeticGroupsLoaded = true;
    }

    /**
     * Rebuilds the category list from the loaded groups. Looks comes first, built from its group
     * when present, else a fallback entry; then come the groups whose id is in groupIds, in loaded
     * order. groupIds is cut down to those found, so if it held lipstick, blush and dimple but
     * only lipstick and blush loaded, the menu becomes looks, lipstick, blush and groupIds keeps
     * those two.
     */
    private void onGroupsLoaded() {
        if (isInactive()) {
            return;
        }
        List<CosmeticGroup> groups = this.cosmeticGroups;
        if (groups != null && !groups.isEmpty()) {
            List<MenuBean> list = new ArrayList<>();
            Set<Integer> ids = new ArraySet<>();
            CosmeticGroup looksGroup = findGroupIn(MenuConst.MENU_COSMETIC_LOOKS, this.cosmeticGroups);
            if (looksGroup != null) {
                list.add(new MenuBean(looksGroup.id, getMenuName(looksGroup.id), getMenuIcon(looksGroup.id), true,
                        looksGroup.name));
            } else {
                list.add(new MenuBean(MenuConst.MENU_COSMETIC_LOOKS, getMenuName(MenuConst.MENU_COSMETIC_LOOKS), R.drawable.xt_selector_menu_makeup, true,
                        "Popular Looks"));
            }
            for (CosmeticGroup group : this.cosmeticGroups) {
                if (groupIds.contains(group.id)) {
                    ids.add(group.id);
                    list.add(new MenuBean(group.id, getMenuName(group.id), getMenuIcon(group.id), true, group.name));
                }
            }
            groupIds.clear();
            groupIds.addAll(ids);
            menuItems.clear();
            menuItems.addAll(list);
            // prepareEdit inserts the saved-edits entry at index 0 before the adapter receives the
            // list, when a record was saved earlier.
            if (EditStatus.savedMakeupEditRecord) {
                prepareEdit();
            }
            menuAdapter.setData(menuItems);
            menuRecycler.setVisibility(View.VISIBLE);
            beanRecycler.setVisibility(View.VISIBLE);
            // The first loaded group, which need not be looks, backs the item list until the
            // posted selectDefaultMenu picks a category.
            CosmeticGroup firstGroup = currentGroup = this.cosmeticGroups.get(0);
            beanAdapter.setCosmeticGroup(firstGroup);
            refreshMakeupSelection();
            updateVisibility();
            menuRecycler.post(() -> selectDefaultMenu());
        }
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        MakeupRecordsBinding binding = MakeupRecordsBinding.bind(contentView);
        this.binding = binding;
        beanRecycler = binding.rvMakeup;
        menuRecycler = binding.rvCosmetic;
        adjustPanel = binding.llAdjustPointContainer;
        faceTabRecycler = binding.rvMakeupMenus;
        emptyText = binding.tvMakeupRecordsEmpty;
        tipText = binding.tvRecordsTip;
        overlayContainer = binding.flRecordsEmpty;
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(-2, -2);
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.topToTop = 0;
        lp.bottomToBottom = 0;
        // A view must leave its old parent before addView, which rejects a view that already has
        // one.
        this.binding.getRoot().removeView(tipText);
        activity.bottomBar.addView(tipText, lp);
        ImageEditActivity editActivity = activity;
        titleText = editActivity.titleView;
        resetIcon = editActivity.faceView;
        groupRecycler = editActivity.bottomMenuList;
        applyIcon = editActivity.confirmButton;
        addMenusSetup();
        createLandmarkView();
        bindViewsWithContainer(faceTabRecycler, emptyText, tipText, overlayContainer);
    }

    /**
     * 切换模式
     */
    public final void setPanelMode(int mode) {
        if (panelMode == mode) {
            return;
        }
        panelMode = mode;
        // Back in normal mode: the drag overlay hides and takeCurrentInfo is called on it, then
        // the list area shows either the record panel, when saved-edits is selected, or the item
        // list.
        if (mode == TURE_FACE_MODE) {
            adjustPanel.setVisibility(View.GONE);
            landmarkView.setVisibility(View.GONE);
            landmarkView.takeCurrentInfo();
            titleText.setText(activity.getString(R.string.panel_cosmetic));
            // Adapter position minus the adapter's extra leading items gives the menuItems index;
            // a negative result means an extra slot is selected.
            int index = menuAdapter.getSelectedPosition() - menuAdapter.getExtraItemCount();
            if (index >= 0 && menuItems.get(index).id == EDIT_FEATURE_ID) {
                // 显示的是我的美妆
                setPanelVisible(true);
                beanRecycler.setVisibility(View.GONE);
            } else {
                faceTabRecycler.setVisibility(View.GONE);
                beanRecycler.setVisibility(View.VISIBLE);
            }
            menuRecycler.setVisibility(View.VISIBLE);
            updateEmptyHint();
            updateIntensityBar();
            updateResTabs(beanAdapter.getSelectedItem());
            updateVisibility();
            updateFaceSwitchState();
        } else {
            hidePanel();
            intensitySeekBar.setVisibility(View.GONE);
            beanRecycler.setVisibility(View.GONE);
            menuRecycler.setVisibility(View.GONE);
            resTabRecycler.setVisibility(View.GONE);
            groupRecycler.setVisibility(View.GONE);
            adjustButton.setVisibility(View.GONE);
            adjustPanel.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(activity.getString(R.string.text_drag_adjust_point_title));
            landmarkView.setVisibility(View.VISIBLE);
            landmarkView.setDisplayMatrix(activity.getZoomController().getDisplayMatrix(),
                    activity.getZoomController().getBaseRect(), activity.getZoomController().getDisplayRect());
            activity.hideTip();
            EventReporter.reportAdjustPointEnter();
        }
        // Runs in both modes, because undo/redo come from the step stack in normal mode and from
        // the landmark history in point mode.
        updateUndoRedo();
    }

    /**
     * Used for undo while the panel is hidden. It re-identifies on the previous step's image, or
     * clears the pre-pass texture when there is none. It then drops the undone step's cosmetic
     * round from the pool, or every cosmetic round when step is null.
     */
    public final void restoreCosmeticStep(RoundStep<RoundCosmeticInfo> step, RoundStep lastStep) {
        RoundStep.RoundImage roundImage;
        if (lastStep != null && (roundImage = lastStep.roundImage) != null) {
            startIdentify(roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (step == null) {
            RoundPool.getInstance().clearCosmeticRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteCosmeticRound(step.round.id);
        }
    }

    @Override
    public List<MakeupEditRecord> loadRecords() {
        return EditRecordStore.getMakeupRecords();
    }

    /**
     * 刷新状态，用在选中脸部变化或者效果变化时
     */
    public final void refreshMakeupSelection() {
        refreshMakeupSelection(true);
    }

    /**
     * When the selected face already has a looks item plus an entry in each special category, and
     * the looks category is open, the group's first item is selected and the seek bar hidden.
     * Otherwise the stored item is selected again and its saved resource tab restored.
     */
    public final void refreshMakeupSelection(boolean tryScroll) {
        if (allFacesHaveMakeup()) {
            MenuBean menu = this.currentMenu;
            if (menu != null && menu.id == MenuConst.MENU_COSMETIC_LOOKS) {
                beanAdapter.selectItem(currentGroup.makeupBeans.get(0));
                if (tryScroll) {
                    beanRecycler.post(() -> scrollBeansToStart());
                }
                intensitySeekBar.setVisibility(View.INVISIBLE);
                updateSaveButton();
                updateRecordUi();
                return;
            }
        }
        selectMakeupFromInfo(tryScroll);
        RoundCosmeticInfo.MakeupInfo makeupInfo = getSelectedMakeupInfo(false);
        if (makeupInfo != null) {
            // resTabId is stored on the info by pushRoundState; -1 means no tab matched, and the
            // current tab stays.
            int index = indexOfResTab(makeupInfo.resTabId);
            if (index != -1) {
                selectResTabAt(index);
            }
        }
        updateIntensityBar();
        updateSaveButton();
        updateRecordUi();
    }

    @Override
    public void dismissLastRecord() {
        EditStatus.setMakeupShowedUseLastRecord(2);
    }

    public final void setEngineFace(int faceIndex) {
        imageEditor.getMakeupFilter().queueTargetIndex(faceIndex);
    }

    @Override
    public void onPanelToggled(boolean show) {
        beanRecycler.setVisibility(show ? View.GONE : View.VISIBLE);
        if (!show) {
            if (getSubGroups().size() != 0) {
                groupRecycler.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.INVISIBLE);
            } else {
                groupRecycler.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
            }
        } else {
            groupRecycler.setVisibility(View.GONE);
            titleText.setVisibility(View.INVISIBLE);
        }
        if (show) {
            menuRecycler.scrollToPosition(0);
        } else {
            menuAdapter.selectItem(currentMenu);
        }
        updateRecordUi();
    }

    /**
     * The person mask appears only with two or more faces, marking the selected one; zero or one
     * face clears it.
     */
    public final void updateFaceSwitchState() {
        FaceResult data = faceData;
        boolean multiFace = true;
        if (data == null || faceData.faceCount <= 1) {
            multiFace = false;
        }
        // A missing result or one with no faces shows the identify view, whose retry detects again.
        if (faceData == null || faceData.faceCount == 0) {
            createDefaultIdentifyView();
        }
        if (!multiFace) {
            clearPersonMask();
        } else {
            showPersonMask(faceData.toArray(), EditStatus.selectedFace);
        }
    }

    /**
     * Points the filter at this panel's round id so its effects render; initEditView and onTouch
     * use -1 instead.
     */
    public final void syncEngineSelection() {
        imageEditor.getMakeupFilter().queueMakeupId(getEditId());
    }

    /**
     * 应用美妆效果
     */
    public final void applyMakeupBean(MakeupBean bean) {
        // Writes bean into the selected face's info for the bean's group, creating the info when
        // missing. Conflicting effects are handled first. Intensity sources apply in order, each
        // overriding the previous: the first effect's intensity, then item-level values for groups
        // 3600 and 3614, then savedMakeupInfos for this face and item. For example, face 0 picking
        // item 12 with a saved entry "0_12" ends up with the saved values.
        EditRound<RoundCosmeticInfo> round = getCurrentRound(true);
        if (round != null && round.editInfo != null) {
            if (bean == null) {
                return;
            }
            disableConflictingEffects(bean, round);
            RoundCosmeticInfo.MakeupInfo info = round.editInfo.findMakeupInfo(bean.groupId, EditStatus.selectedFace);
            if (info == null) {
                info = new RoundCosmeticInfo.MakeupInfo();
                round.editInfo.addMakeupInfo(bean.groupId, info);
            }
            // Called on the catalog bean before instanceCopy, so whatever it changes is present in
            // the stored copy.
            bean.enableEffect();
            info.makeupBean = bean.instanceCopy();
            info.targetIndex = EditStatus.selectedFace;
            List<MakeupEffectBean> effectBeans = bean.effectBeans;
            if (effectBeans != null && !effectBeans.isEmpty() && bean.effectBeans.get(0) != null) {
                info.intensity = bean.effectBeans.get(0).intensity;
            }
            // 美妆套组同时使用套组的美颜与美型强度
            if (bean.groupId == 3600 && bean.id != 0) {
                info.intensity = bean.intensity;
                info.beautifyIntensity = bean.beautifyIntensity;
                info.retouchIntensity = bean.retouchIntensity;
                bean.copyFaceAndBeauty(info);
            }
            if (bean.groupId == 3614 && bean.id != 0) {
                info.intensity = bean.intensity;
            }
            String key = EditStatus.selectedFace + "_" + bean.id;
            RoundCosmeticInfo.MakeupInfo saved = savedMakeupInfos.get(key);
            if (saved != null) {
                info.intensity = saved.intensity;
                info.beautifyIntensity = saved.beautifyIntensity;
                info.retouchIntensity = saved.retouchIntensity;
            }
        }
    }

    /**
     * Copies the snapshot's makeup infos into the pooled round with the same id. When the snapshot
     * carries face points, they become current and are re-rendered. applyFuncStep calls this only
     * after checking that the ids match.
     */
    public final void restoreRound(EditRound<RoundCosmeticInfo> round) {
        RoundPool.getInstance().findCosmeticRound(round.id).editInfo.updateMakeupInfo(round.editInfo);
        FaceResult data = round.editInfo.ptFaceArr;
        if (data != null) {
            faceData = new FaceResult(data);
            imageEditor.getMakeupFilter().queueFaceInfo(data);
            imageEditor.refresh();
        }
    }

    /**
     * Selects the default category again (position 1 when saved-edits leads), and the first item
     * of the first group, or no item when that group is empty. Then both lists scroll back to the
     * start.
     */
    public void resetSelection() {
        BaseTabAdapter<MenuBean> adapter = menuAdapter;
        if (adapter != null) {
            adapter.callSelectPosition(menuItems.get(0).id == EDIT_FEATURE_ID ? 1 : 0);
            menuAdapter.notifyDataSetChanged();
        }
        if (beanAdapter != null) {
            List<CosmeticGroup> groups = this.cosmeticGroups;
            if (groups != null && !groups.isEmpty() && this.cosmeticGroups.get(0).makeupBeans != null
                    && !this.cosmeticGroups.get(0).makeupBeans.isEmpty()) {
                beanAdapter.selectItem(this.cosmeticGroups.get(0).makeupBeans.get(0));
            } else {
                beanAdapter.selectItem(null);
            }
            beanAdapter.notifyDataSetChanged();
        }
        beanRecycler.scrollToPosition(0);
        menuRecycler.scrollToPosition(0);
    }

    /**
     * Group 3600 items run clearProEffects over the whole round; any other item only disables
     * same-type effects inside the face's looks item.
     */
    public final void disableConflictingEffects(MakeupBean bean, EditRound<RoundCosmeticInfo> round) {
        if (bean.groupId == 3600) {
            clearProEffects(round);
        } else {
            disableEffectsForBean(bean, round);
        }
    }

    @Override
    public void onDataChanged() {
        if (isViewInflated()) {
            updateProFlag();
        }
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void prepareEdit() {
        if (!menuItems.isEmpty() && menuItems.get(0).id == EDIT_FEATURE_ID) {
            return;
        }
        menuItems.add(0, new MenuBean(EDIT_FEATURE_ID, getString(R.string.menu_myedit), "myedit"));
        BaseTabAdapter<MenuBean> adapter = menuAdapter;
        if (adapter != null) {
            int selectedPosition = adapter.getSelectedPosition();
            menuAdapter.setData(menuItems);
            menuAdapter.changeSelectPosition(selectedPosition + 1);
        }
    }

    @Override
    public boolean canSaveRecord() {
        RoundCosmeticInfo info = getCosmeticInfo(false);
        if (info == null) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        String name = EditRecordStore.createMakeupRecordName(String.valueOf(currentTimeMillis));
        String coverPath = EditRecordStore.getMakeupRecordCoverPath(name);
        MakeupEditRecord record = new MakeupEditRecord(name, currentTimeMillis);
        record.saveFromEditInfo(info, EditStatus.selectedFace);
        captureCover(coverPath);
        EditRecordStore.saveMakeupRecord(record);
        EditStatus.setSavedMakeupEditRecord();
        EventReporter.reportRecordSave();
        return true;
    }

    /**
     * 选中套组外的效果时，禁用当前脸套组中同类型的效果
     */
    public final void disableEffectsForBean(MakeupBean bean, EditRound<RoundCosmeticInfo> round) {
        // Matching is by effect type: each effect of bean disables every effect of the same type
        // in the face's looks item. For example, a lipstick item whose effect has type 2 disables
        // a looks effect of type 2, while the other looks effects keep running.
        RoundCosmeticInfo.MakeupInfo makeupInfo = round.editInfo.findMakeupInfo(MenuConst.MENU_COSMETIC_LOOKS, EditStatus.selectedFace);
        if (makeupInfo != null) {
            MakeupBean looksBean = makeupInfo.makeupBean;
            if (looksBean != null && looksBean.effectBeans != null) {
                List<MakeupEffectBean> effectBeans = bean.effectBeans;
                if (effectBeans != null) {
                    for (MakeupEffectBean effectBean : effectBeans) {
                        for (MakeupEffectBean looksEffect : makeupInfo.makeupBean.effectBeans) {
                            if (effectBean.type == looksEffect.type) {
                                looksEffect.disable = true;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.COSMETIC) {
                applyRoundStep((RoundStep) step);
                updateProFlag();
            }
            return;
        }
        if (panelMode == TURE_FACE_MODE) {
            applyFuncStep(stepStack.next());
            saveCurrentMakeupInfo();
            updateUndoRedo();
            updateProFlag();
            refreshMakeupSelection();
        } else {
            landmarkView.redo();
            updateUndoRedo();
            updateSaveButton();
            updateRecordUi();
        }
        updateVisibility();
    }

    /**
     * Maps progress onto 0..1 using the bar maximum and writes it to the field picked by the
     * current resource tab: beautify, retouch, or the makeup intensity for any other tab or none.
     * Progress 35 with max 100 stores 0.35. No undo step is pushed here; onStopTrackingTouch
     * pushes one per drag.
     */
    public final void onIntensityChanged(int progress) {
        if (currentMenu == null) {
            return;
        }
        if (lastIntensity == progress) {
            return;
        }
        lastIntensity = progress;
        RoundCosmeticInfo.MakeupInfo info = getSelectedMakeupInfo(false);
        if (info == null) {
            return;
        }
        if (!intensityShown) {
            intensityShown = true;
            EventReporter.reportIntensityAdjust();
        }
        float intensity = (float) progress / intensitySeekBar.getMax();
        MenuBean resTab = this.currentResTab;
        if (resTab != null && resTab.id == MenuConst.MENU_COSMETIC_BEAUTIFY) {
            if (!beautifyTracked) {
                beautifyTracked = true;
                EventReporter.reportBeautifyAdjust();
            }
            info.beautifyIntensity = intensity;
        } else if (resTab != null && resTab.id == MenuConst.MENU_COSMETIC_RETOUCH) {
            if (!retouchTracked) {
                retouchTracked = true;
                EventReporter.reportRetouchAdjust();
            }
            info.retouchIntensity = intensity;
        } else {
            if (!intensityTracked) {
                intensityTracked = true;
                EventReporter.reportMakeupIntensityAdjust();
            }
            info.intensity = intensity;
        }
        imageEditor.pauseRender();
        refreshEditState();
    }

    /**
     * Selects in the adapter the item stored for the selected face in the current category. This
     * happens only when the stored item belongs to the current category and group, or when its
     * group id is 0, in which case it is looked up by id across the adapter. With no stored item
     * the group's first item is selected; a stored item that cannot be matched leaves the
     * selection as it is.
     */
    public final void selectMakeupFromInfo(boolean tryScroll) {
        if (currentMenu == null) {
            return;
        }
        CosmeticGroup current = this.currentGroup;
        if (current != null) {
            List<MakeupBean> makeupBeans = current.makeupBeans;
            if (makeupBeans != null && !makeupBeans.isEmpty()) {
                RoundCosmeticInfo.MakeupInfo info = getSelectedMakeupInfo(false);
                if (info != null) {
                    MakeupBean makeupBean = info.makeupBean;
                    if (makeupBean != null) {
                        int groupId = makeupBean.groupId;
                        if (groupId == currentMenu.id) {
                            CosmeticGroup targetGroup = findGroup(groupId);
                            if (targetGroup != null) {
                                List<MakeupBean> targetBeans = targetGroup.makeupBeans;
                                if (targetBeans != null && !targetBeans.isEmpty()) {
                                    if (this.currentGroup.id != targetGroup.id) {
                                        return;
                                    }
                                    MakeupBean target = findBean(targetGroup, info.makeupBean.id);
                                    if (target == null) {
                                        return;
                                    }
                                    beanAdapter.selectItem(target);
                                    updateResTabs(target);
                                    if (tryScroll) {
                                        beanRecycler.post(() -> scrollToBean(targetGroup, target));
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                        if (groupId == 0) {
                            MakeupBean target = beanAdapter.findById(makeupBean.id);
                            int position = beanAdapter.indexOfId(info.makeupBean.id);
                            if (target != null && position >= 0) {
                                beanAdapter.selectItem(target);
                                updateResTabs(target);
                                if (tryScroll && beanRecycler.getVisibility() == View.VISIBLE) {
                                    beanRecycler.post(() -> smoothScrollBeans(position));
                                }
                            }
                        }
                        return;
                    }
                }
                beanAdapter.selectItem(this.currentGroup.makeupBeans.get(0));
                if (tryScroll) {
                    beanRecycler.post(() -> scrollBeansToStartIfReady());
                }
            }
        }
    }

    /**
     * 保存当前脸、当前效果的强度
     */
    public final void saveCurrentMakeupInfo() {
        // Stored as a copy under "face_itemId", for example "1_27" for face 1 and item 27.
        RoundCosmeticInfo.MakeupInfo info = getSelectedMakeupInfo(false);
        if (info != null && info.makeupBean != null) {
            String key = EditStatus.selectedFace + "_" + info.makeupBean.id;
            savedMakeupInfos.put(key, info.instanceCopy());
        }
    }

    /**
     * hasProEffects runs first on every call, so the per-category paid marks are refreshed even
     * for VIP users; the result is passed to the activity under id 48.
     */
    public final void updateProFlag() {
        boolean used;
        if (hasProEffects() && !VipManager.getInstance().isVip()) {
            used = true;
        } else {
            used = false;
        }
        proUsed = used;
        activity.updateProState(48, used);
    }

    @Override
    public void onExtrasLoaded(Map<String, Object> extras) {
        super.onExtrasLoaded(extras);
        applyPanelMap(extras, false);
    }

    /**
     * 当前脸是否已有套组且每个特殊大类都有效果
     */
    public final boolean allFacesHaveMakeup() {
        // Only the looks list and the lists for ids in groupIds are checked, and an info counts
        // merely by existing for the selected face, whatever its item or intensity.
        EditRound<RoundCosmeticInfo> round = getCurrentRound(false);
        if (round == null || round.editInfo == null) {
            return false;
        }
        List<RoundCosmeticInfo.MakeupInfo> infos = round.editInfo.makeupMapInfos.get(MenuConst.MENU_COSMETIC_LOOKS);
        if (infos == null || infos.isEmpty()) {
            return false;
        }
        boolean hasLooks = false;
        for (RoundCosmeticInfo.MakeupInfo info : infos) {
            if (info.targetIndex == EditStatus.selectedFace) {
                hasLooks = true;
                break;
            }
        }
        if (!hasLooks) {
            return false;
        }
        for (int groupId : groupIds) {
            List<RoundCosmeticInfo.MakeupInfo> groupInfos = round.editInfo.makeupMapInfos.get(groupId);
            if (groupInfos == null || groupInfos.isEmpty()) {
                return false;
            }
            boolean hasGroupMakeup = false;
            for (RoundCosmeticInfo.MakeupInfo info : groupInfos) {
                if (info.targetIndex == EditStatus.selectedFace) {
                    hasGroupMakeup = true;
                    break;
                }
            }
            if (!hasGroupMakeup) {
                return false;
            }
        }
        return true;
    }

    /**
     * 选中套组时，禁用所有离刻效果，并移除当前脸在其他大类中的效果
     */
    public final void clearProEffects(EditRound<RoundCosmeticInfo> round) {
        // Type-10 effects are disabled in every info of every group and face. Infos of the
        // selected face are then removed from every group except 3600. For example, with face 0
        // selected, a blush list holding faces 0 and 1 keeps only face 1.
        for (Integer groupId : round.editInfo.makeupMapInfos.keySet()) {
            List<RoundCosmeticInfo.MakeupInfo> infos = round.editInfo.makeupMapInfos.get(groupId);
            if (infos == null) {
                continue;
            }
            List<RoundCosmeticInfo.MakeupInfo> kept = new ArrayList<>();
            for (RoundCosmeticInfo.MakeupInfo info : infos) {
                if (info == null) {
                    continue;
                }
                MakeupBean makeupBean = info.makeupBean;
                if (makeupBean != null) {
                    List<MakeupEffectBean> effectBeans = makeupBean.effectBeans;
                    if (effectBeans != null) {
                        for (MakeupEffectBean effectBean : effectBeans) {
                            if (effectBean.type == 10 && !effectBean.disable) {
                                effectBean.disable = true;
                            }
                        }
                    }
                }
                if (info.targetIndex == EditStatus.selectedFace) {
                    continue;
                }
                kept.add(info);
            }
            // Group 3600's list is left in place, so applyMakeupBean finds and updates the face's
            // existing entry there instead of adding one.
            if (groupId != 3600) {
                round.editInfo.makeupMapInfos.put(groupId, kept);
            }
        }
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step != null) {
            RoundPool.getInstance().addCosmeticRound(step.round);
        }
        updateProFlag();
    }

    /**
     * Runs once: after presetApplied is set, later calls return false.
     */
    public final boolean applyIntentMap(Map<String, Object> panelMap) {
        return applyPanelMap(panelMap, true);
    }

    /**
     * Enabled only while the current round reports adjustments; myEditBtn may not exist yet, hence
     * the null check.
     */
    public void updateSaveButton() {
        if (myEditBtn == null) {
            return;
        }
        RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(false);
        boolean adjusted = cosmeticInfo != null && cosmeticInfo.isAdjusted();
        myEditBtn.setEnabled(adjusted);
    }

    /**
     * Requires the menu list, the groups and both adapters. Returns true only when a menu id is
     * present, and then posts the selection; a missing item id stays -1 and is passed on. With
     * once, the first accepted request sets presetApplied, which blocks later once-calls but not
     * calls from onExtrasLoaded.
     */
    public final boolean applyPanelMap(Map<String, Object> panelMap, boolean once) {
        if (!menuItems.isEmpty() && cosmeticGroups != null && menuAdapter != null && beanAdapter != null) {
            if (once && presetApplied) {
                return false;
            }
            int[] ids = {-1, -1};
            readPanelIds(ids, panelMap);
            if (ids[0] < 0 && ids[1] < 0) {
                return false;
            }
            if (ids[0] < 0) {
                return false;
            }
            if (once) {
                presetApplied = true;
            }
            int menuId = ids[0];
            int beanId = ids[1];
            menuRecycler.post(() -> selectMenuAndBean(menuId, beanId));
            return true;
        }
        return false;
    }

    /**
     * Highlights in the record list the record used by the selected face, or none.
     */
    public final void updateRecordUi() {
        RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(false);
        notifyRecordAdded(cosmeticInfo != null ? cosmeticInfo.getUsedEditRecord(EditStatus.selectedFace) : null);
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        boolean hasPackage = false;
        boolean hasAdjustBeauty = false;
        for (EditRound<RoundCosmeticInfo> round : RoundPool.getInstance().getCosmeticEditRoundList()) {
            if (round == null || round.editInfo == null || round.editInfo.getMakeupMapInfos() == null) {
                continue;
            }
            hasPackage = round.editInfo.getMakeupMapInfos().size() > 0;
            for (Map.Entry<Integer, List<RoundCosmeticInfo.MakeupInfo>> entry : round.editInfo.getMakeupMapInfos()
                    .entrySet()) {
                List<RoundCosmeticInfo.MakeupInfo> value = entry.getValue();
                if (value == null || value.size() == 0) {
                    continue;
                }
                RoundCosmeticInfo.MakeupInfo info = value.get(0);
                if (info == null) {
                    continue;
                }
                MakeupBean bean = info.makeupBean;
                if (bean == null) {
                    continue;
                }
                if (entry.getKey() == MenuConst.MENU_COSMETIC_LOOKS) {
                    EventReporter.reportLooksExport(bean.name);
                    if (GeometryUtil.isNotEqual(info.intensity, bean.intensity)
                            || GeometryUtil.isNotEqual(info.beautifyIntensity, bean.beautifyIntensity)
                            || GeometryUtil.isNotEqual(info.retouchIntensity, bean.retouchIntensity)) {
                        hasAdjustBeauty = true;
                    }
                }
                EventReporter.reportMakeupExportCategoryUse(bean.groupName);
            }
        }
        if (hasPackage) {
            EventReporter.reportMakeupExport();
        }
        if (hasAdjustBeauty) {
            EventReporter.reportLooksIntensityExport();
        }
    }

    /**
     * 当前使用的记录与当前效果不一致时，清除使用记录
     */
    public final void cleanupUsedRecord() {
        // isSameRecord compares item ids and three intensities per group; any difference detaches
        // the record and clears the list highlight.
        RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(true);
        if (cosmeticInfo != null && cosmeticInfo.getUsedEditRecord(EditStatus.selectedFace) != null
                && !isSameRecord(cosmeticInfo.getUsedEditRecord(EditStatus.selectedFace), cosmeticInfo)) {
            cosmeticInfo.setUsedEditRecord(EditStatus.selectedFace, null);
            notifyRecordAdded(null);
        }
    }

    /**
     * Shows the intensity of the field picked by the tab, scaled by the bar maximum: 0.35 with max
     * 100 gives 35, and since the cast truncates, 0.357 also gives 35. lastIntensity is set to the
     * same value so onIntensityChanged ignores it. Point mode, no category, no info or a none item
     * hide the bar.
     */
    public final void updateIntensityBar() {
        if (currentMenu != null && panelMode != FACE_POINT_MODE) {
            RoundCosmeticInfo.MakeupInfo info = getSelectedMakeupInfo(false);
            if (info != null) {
                MakeupBean makeupBean = info.makeupBean;
                if (makeupBean != null && !makeupBean.isNoneBean()) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    MenuBean resTab = this.currentResTab;
                    float selectedIntensity = resTab != null && resTab.id == MenuConst.MENU_COSMETIC_BEAUTIFY ? info.beautifyIntensity
                            : resTab != null && resTab.id == MenuConst.MENU_COSMETIC_RETOUCH ? info.retouchIntensity : info.intensity;
                    int progress = lastIntensity = (int) (selectedIntensity * intensitySeekBar.getMax());
                    intensitySeekBar.setProgress(progress);
                    return;
                }
            }
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShow() {
        super.onShow();
        intensityShown = false;
        intensityTracked = false;
        beautifyTracked = false;
        retouchTracked = false;
        syncEngineSelection();
        pushRoundState();
        SmoothLinearLayoutManager manager = this.groupLayoutManager;
        if (manager != null) {
            groupRecycler.setLayoutManager(manager);
        }
        BottomTabAdapter<CosmeticGroup> adapter = groupAdapter;
        if (adapter != null) {
            groupRecycler.setAdapter(adapter);
        }
        initViews();
        EventReporter.reportPanelOpen();
        detectFace(null);
        resetPanelState();
        setPanelMode(TURE_FACE_MODE);
        updateUndoRedo();
        updateSaveButton();
        updateRecordUi();
        updateProFlag();
        EventReporter.reportMakeupEnter();
    }

    @Override
    public boolean isRecordReady() {
        if (EditStatus.makeupShowedUseLastRecord >= 2) {
            return false;
        }
        EditRecordStore.loadLastMakeupRecord(record -> handleLastRecord(record));
        return true;
    }

    /**
     * Queues work for the next post-pass frame. rect is a crop given as fractions of the frame's
     * width and height, or null for the whole frame. The frame is read back and detected, with the
     * model and iris path when SEGMENT assets exist, and results are mapped back to whole-image
     * coordinates before use.
     */
    public final void detectFace(RectF rect) {
        ImageDrawer editor = this.imageEditor;
        if (editor != null && editor.isReady()) {
            long start = System.currentTimeMillis();
            showIdentifyTip(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
            this.imageEditor.getPostPass().queueFrameCallback(new EditBackgroundPass.ResultCallback() {
                private void applyFaceResult(FaceResult result) {
                    if (isInactive()) {
                        return;
                    }
                    faceData = new FaceResult(result);
                    initialFaceData = new FaceResult(result);
                }

                private void finishDetect(RectF region) {
                    // The found flag passed on comes from whether a crop rect was given.
                    if (isInactive()) {
                        return;
                    }
                    clearHighlight();
                    onDetectResult(region != null);
                }

                @Override
                public void onFrameReady(int texture, int width, int height) {
                    try {
                        int left;
                        int top;
                        int cropWidth;
                        int cropHeight;
                        if (rect != null) {
                            float fullWidth = width;
                            float fullHeight = height;
                            // For example, rect left 0.25 and right 0.75 on a 1000-pixel-wide
                            // frame gives left 250 and cropWidth 500.
                            left = (int) (rect.left * fullWidth);
                            top = (int) (rect.top * fullHeight);
                            cropWidth = (int) (rect.width() * fullWidth);
                            cropHeight = (int) (rect.height() * fullHeight);
                        } else {
                            cropWidth = width;
                            cropHeight = height;
                            left = 0;
                            top = 0;
                        }
                        // A crop smaller than one pixel skips detection; the finally block still
                        // schedules finishDetect.
                        if (cropWidth > 0 && cropHeight > 0) {
                            ByteBuffer buffer = BufferUtils.cropBuffer(texture, left, top, cropWidth, cropHeight);
                            // Four bytes per pixel as sized here, so a 500 by 400 crop needs
                            // 800000 bytes.
                            byte[] pixels = new byte[cropWidth * cropHeight * 4];
                            buffer.get(pixels);
                            AssetsDeliveryManager manager = AssetsDeliveryManager.getInstance();
                            AssetsType type = AssetsType.SEGMENT;
                            FaceResult result;
                            if (manager.isDownloaded(type)) {
                                result = FaceDetectManager.detectFaceModels(pixels, texture, cropWidth, cropHeight);
                            } else {
                                result = FaceDetectManager.detectFaceData(pixels, cropWidth, cropHeight);
                            }
                            // With no faces found, nothing is handed to the filter or the UI, and
                            // faceData keeps its previous value.
                            if (result.faceCount > 0) {
                                EyeKeypoints eye;
                                if (AssetsDeliveryManager.getInstance().isDownloaded(type)) {
                                    eye = FaceDetectManager.detectIris(pixels, cropWidth, cropHeight, result);
                                } else {
                                    eye = EyeKeypoints.empty();
                                }
                                SceneResult scene = FaceDetectManager.detectLandmarkFrames(pixels, cropWidth, cropHeight,
                                        result);
                                Assertions.assertTrueWithMessage(result.faceCount == scene.count, "人脸分割识别结果异常");
                                // 检测的是裁剪后的图像，坐标需转换回整图
                                if (rect != null) {
                                    result.transform(rect);
                                    eye.transform(rect);
                                    scene.transform(rect);
                                }
                                // Works on the full texture, so it runs after the coordinates were
                                // mapped back.
                                FrameResult frameResult = FaceDetectManager.cropFaces(texture, width, height, result);
                                Assertions.assertTrueWithMessage(result.faceCount == frameResult.count, "痘痘识别结果异常");
                                RoundStep step = activity.getCurrentStep();
                                RoundStep.RoundImage roundImage;
                                String path;
                                if (step != null && (roundImage = step.roundImage) != null) {
                                    path = roundImage.path;
                                } else {
                                    path = activity.editMedia.editUri;
                                }
                                // Stored under the current round id before mole detection runs for
                                // that round.
                                DetectData.faceData.put(getCurrentRoundId(), result.toArray());
                                ConcurrentHashMap map = new ConcurrentHashMap<>(activity.getDetectHandler().detectMoles(getCurrentRoundId(), path));
                                imageEditor.getMakeupFilter().setMoleInfos(map);
                                // The filter and the UI thread get this FaceResult built from the
                                // result; on the UI thread faceData and initialFaceData are each
                                // built from it separately.
                                FaceResult copy = new FaceResult(result);
                                imageEditor.getMakeupFilter().setFaceData(copy, eye, frameResult, scene);
                                ThreadUtils.runOnUi(() -> applyFaceResult(copy));
                            }
                        }
                    } catch (Throwable throwable) {
                        // Any Throwable is logged and not rethrown; the finally block still
                        // schedules finishDetect.
                        Assertions.logThrowable(throwable);
                    } finally {
                        long elapsed = System.currentTimeMillis() - start;
                        // A crop retry keeps the identifying tip up for about 800 ms in total: 300
                        // ms of work waits another 500 ms. Work longer than 800 ms gives a
                        // negative delay, which is passed on as it is.
                        long delay = rect != null ? 800L - elapsed : 0L;
                        ThreadUtils.runOnUiDelayed(() -> finishDetect(rect), delay);
                    }
                }
            });
        }
    }

    /**
     * Normal mode reads the step stack; point mode reads the landmark view's drag history.
     */
    public final void updateUndoRedo() {
        if (panelMode == TURE_FACE_MODE) {
            activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
        } else {
            activity.updateUndoRedo(landmarkView.canUndo(), landmarkView.canRedo());
        }
    }

    @Override
    public boolean isEditing() {
        return EditStatus.makeupShowedEditRecordSaveTip;
    }

    /**
     * Returns an index into menuItems, not an adapter position, or -1 when absent.
     */
    public int indexOfMenu(int menuId) {
        if (menuItems.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).id == menuId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Point mode hides the extra controls and shows the title. Otherwise resource tabs are hidden
     * outside looks or without an item, the adjust button follows whether a real item is selected,
     * and the group tabs replace the title when the category has sub-groups and the record list is
     * not showing. This method only hides the resource tabs; updateResTabs is what shows them.
     */
    public final void updateVisibility() {
        if (panelMode == FACE_POINT_MODE) {
            resTabRecycler.setVisibility(View.GONE);
            groupRecycler.setVisibility(View.GONE);
            adjustButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            return;
        }
        MenuBean menu = this.currentMenu;
        if (menu == null || menu.id != MenuConst.MENU_COSMETIC_LOOKS) {
            resTabRecycler.setVisibility(View.GONE);
        }
        RoundCosmeticInfo.MakeupInfo info = getSelectedMakeupInfo(false);
        MakeupBean makeupBean;
        if (info != null && (makeupBean = info.makeupBean) != null && !makeupBean.isNoneBean()) {
            adjustButton.setVisibility(View.VISIBLE);
        } else {
            resTabRecycler.setVisibility(View.GONE);
            adjustButton.setVisibility(View.GONE);
        }
        if (faceTabRecycler.getVisibility() != View.VISIBLE) {
            if (getSubGroups().size() != 0) {
                groupRecycler.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.INVISIBLE);
            } else {
                groupRecycler.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
            }
        } else {
            groupRecycler.setVisibility(View.GONE);
            titleText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isSaveBlocked() {
        return EditStatus.makeupShowedRecordPresetTip;
    }

    public final int indexOfResTab(int resTabId) {
        if (resTabItems.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < resTabItems.size(); i++) {
            if (resTabItems.get(i).id == resTabId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the record as used by the selected face, applies it and refreshes the controls; no
     * step is pushed here, applyRound pushes it.
     */
    public final void applyRecordToInfo(MakeupEditRecord record) {
        RoundCosmeticInfo info = getCosmeticInfo(true);
        if (info == null) {
            return;
        }
        info.setUsedEditRecord(EditStatus.selectedFace, record);
        info.applyMakeupRecord(EditStatus.selectedFace, record);
        updateUndoRedo();
        updateProFlag();
        refreshMakeupSelection();
        updateVisibility();
        refreshEditState();
    }

    public final CosmeticGroup findGroup(int groupId) {
        return findGroupIn(groupId, cosmeticGroups);
    }

    @Override
    public void saveEditState() {
        EditStatus.setMakeupShowedEditRecordSaveTip();
    }

    /**
     * Linear search in which the first group with the id wins; null for a null or empty list.
     */
    public final CosmeticGroup findGroupIn(int groupId, List<CosmeticGroup> groups) {
        if (groups != null && !groups.isEmpty()) {
            for (CosmeticGroup group : groups) {
                if (group.id == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    @Override
    public void applyRecord() {
        EditStatus.setMakeupShowedRecordPresetTip();
    }

    /**
     * Linear search of the group's items by id; null when the group is null or has no match.
     */
    public final MakeupBean findBean(CosmeticGroup group, int beanId) {
        if (group != null) {
            List<MakeupBean> makeupBeans = group.makeupBeans;
            if (makeupBeans != null && !makeupBeans.isEmpty()) {
                for (MakeupBean bean : group.makeupBeans) {
                    if (bean.id == beanId) {
                        return bean;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onRecordListChanged() {
        EditRecordStore.releaseMakeupRecords();
    }

    /**
     * Returns the index of the first sub-group holding an item with bean's id; -1 when bean is
     * null, not found, or the category has no sub-groups.
     */
    public final int indexOfBean(MakeupBean bean) {
        List<CosmeticGroup> subGroups = getSubGroups();
        if (bean == null) {
            return -1;
        }
        for (int i = 0; i < subGroups.size(); i++) {
            CosmeticGroup group = subGroups.get(i);
            if (group != null) {
                List<MakeupBean> makeupBeans = group.makeupBeans;
                if (makeupBeans != null) {
                    for (MakeupBean item : makeupBeans) {
                        if (item != null && item.id == bean.id) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Null when any link from the edit media to the panel map is missing.
     */
    public final Map<String, Object> getPanelMap() {
        BaseEditMedia media = activity.editMedia;
        if (media != null) {
            FeatureIntent featureIntent = media.featureIntent;
            if (featureIntent != null) {
                Map<String, Object> panelMap = featureIntent.panelMap;
                if (panelMap != null) {
                    return panelMap;
                }
            }
        }
        return null;
    }

    /**
     * create is passed to getCurrentRound; with false a missing round yields null.
     */
    public final RoundCosmeticInfo getCosmeticInfo(boolean create) {
        EditRound<RoundCosmeticInfo> round = getCurrentRound(create);
        return round != null ? round.editInfo : null;
    }

    @Override
    public boolean canHandleBack() {
        if (!isViewInflated()) {
            return super.canHandleBack();
        }
        return true;
    }

    @Override
    public void onStepReplaced(EditStep step, EditStep lastStep) {
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.COSMETIC) {
                restoreCosmeticStep((RoundStep) step, (RoundStep) lastStep);
                updateProFlag();
            }
            return;
        }
        if (panelMode == TURE_FACE_MODE) {
            applyFuncStep(stepStack.prev());
            saveCurrentMakeupInfo();
            updateUndoRedo();
            updateProFlag();
            refreshMakeupSelection();
        } else {
            landmarkView.undo();
            updateUndoRedo();
            updateSaveButton();
            updateRecordUi();
        }
        updateVisibility();
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.getMakeupRecordCount();
    }

    /**
     * Looks up the info for the current category and selected face. With create, a missing info is
     * added with targetIndex set but no item, which updateIntensityBar and updateVisibility treat
     * as nothing selected. Without a current category the result is null even when create is true.
     */
    public final RoundCosmeticInfo.MakeupInfo getSelectedMakeupInfo(boolean create) {
        RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(create);
        RoundCosmeticInfo.MakeupInfo info = null;
        if (cosmeticInfo == null) {
            return null;
        }
        MenuBean menu = this.currentMenu;
        if (menu != null) {
            info = cosmeticInfo.findMakeupInfo(menu.id, EditStatus.selectedFace);
            if (info == null && create) {
                info = new RoundCosmeticInfo.MakeupInfo();
                info.targetIndex = EditStatus.selectedFace;
                cosmeticInfo.addMakeupInfo(this.currentMenu.id, info);
            }
        }
        return info;
    }

    @Override
    public void initEditView() {
        ImageDrawer editor = this.imageEditor;
        if (editor != null) {
            editor.getMakeupFilter().queueMakeupId(-1);
        }
    }

    @Override
    public void onDetectResult(boolean found) {
        super.onDetectResult(found);
        updateFaceSwitchState();
    }

    /**
     * Unknown ids trip an assertion and fall back to the looks name; dimple and texture have names
     * here but use the default icon in getMenuIcon.
     */
    public final String getMenuName(int groupId) {
        switch (groupId) {
            case MenuConst.MENU_COSMETIC_LOOKS:
                return getString(R.string.cosmetic_looks);
            case MenuConst.MENU_COSMETIC_LIPSTICK:
                return getString(R.string.cosmetic_lipstick);
            case MenuConst.MENU_COSMETIC_EYESHADOW:
                return getString(R.string.cosmetic_eyeshadow);
            case MenuConst.MENU_COSMETIC_EYELINER:
                return getString(R.string.cosmetic_eyeliner);
            case MenuConst.MENU_COSMETIC_EYELASH:
                return getString(R.string.cosmetic_mascara);
            case MenuConst.MENU_COSMETIC_HIGHLIGHT:
                return getString(R.string.cosmetic_highlight);
            case MenuConst.MENU_COSMETIC_SHADING:
                return getString(R.string.cosmetic_contour);
            case MenuConst.MENU_COSMETIC_SAIHONG:
                return getString(R.string.cosmetic_blush);
            case MenuConst.MENU_COSMETIC_EYEBROW:
                return getString(R.string.cosmetic_eyebrows);
            case MenuConst.MENU_COSMETIC_MEITONG:
                return getString(R.string.cosmetic_lens);
            case MenuConst.MENU_COSMETIC_EYELID:
                return getString(R.string.cosmetic_eyelid);
            case MenuConst.MENU_COSMETIC_MOLE:
                return getString(R.string.cosmetic_mole);
            case MenuConst.MENU_COSMETIC_SKIN_TEXTURE:
                return getString(R.string.cosmetic_texture);
            case MenuConst.MENU_COSMETIC_DIMPLE:
                return getString(R.string.cosmetic_dimple);
            default:
                Assertions.assertTrue(false);
                return getString(R.string.cosmetic_looks);
        }
    }

    /**
     * Returns a new empty list unless the current category's group has items and sub-groups; a
     * non-empty result is that group's own subGroups list, which groupAdapter and beanAdapter then
     * receive.
     */
    public final List<CosmeticGroup> getSubGroups() {
        MenuBean menu = this.currentMenu;
        if (menu == null) {
            return new ArrayList<>();
        }
        CosmeticGroup group = findGroup(menu.id);
        if (group != null && group.makeupBeans != null) {
            List<CosmeticGroup> subGroups = group.subGroups;
            return subGroups == null ? new ArrayList<>() : subGroups;
        }
        return new ArrayList<>();
    }

    @Override
    public void onEditStart() {
        stepStack.clear();
        updateProFlag();
        HighlightView view = this.highlightView;
        if (view == null || !view.isShowing()) {
            faceData = initialFaceData == null ? null : new FaceResult(initialFaceData);
            imageEditor.getMakeupFilter().queueFaceInfo(faceData);
            imageEditor.refresh();
        }
    }

    public final void applyFacePoint(boolean show, float[] point) {
        // Show requests are dropped whenever TapGuard.skipSync(41L) returns true. Hide requests
        // always go through.
        if (TapGuard.skipSync(41L) && show) {
            return;
        }
        imageEditor.postToGl(() -> applyFaceToEngine(show, point));
    }

    /**
     * Reports the first info of each non-empty group in every round; refreshPanels runs even when
     * there are no rounds.
     */
    public final void reportMakeupUsage() {
        for (EditRound<RoundCosmeticInfo> round : RoundPool.getInstance().getCosmeticEditRoundList()) {
            if (round == null || round.editInfo == null || round.editInfo.getMakeupMapInfos() == null) {
                continue;
            }
            for (Map.Entry<Integer, List<RoundCosmeticInfo.MakeupInfo>> entry : round.editInfo.getMakeupMapInfos()
                    .entrySet()) {
                List<RoundCosmeticInfo.MakeupInfo> value = entry.getValue();
                if (value == null || value.size() == 0) {
                    continue;
                }
                RoundCosmeticInfo.MakeupInfo info = value.get(0);
                if (info == null) {
                    continue;
                }
                MakeupBean bean = info.makeupBean;
                if (bean == null) {
                    continue;
                }
                if (entry.getKey() == MenuConst.MENU_COSMETIC_LOOKS) {
                    EventReporter.reportLooksUse(bean.name);
                }
                EventReporter.reportMakeupCategoryUse(bean.groupName);
            }
        }
        activity.refreshPanels();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        updateProFlag();
    }

    @Override
    public void finishEdit() {
        menuRecycler.scrollToPosition(0);
        menuRecycler.post(() -> showMyEditTipOnMenu());
    }

    public final void initViews() {
        loadGroupsOnce();
    }

    /**
     * 进入人脸控制点调整
     */
    public final void enterAdjustMode() {
        // The mode switch comes first, so the drag overlay is visible and aligned before landmarks
        // load. The selected face's region points go to the view, and the warper starts with that
        // face as both source and target at scale 1. The current points are stored in the round so
        // that isDetached can restore them, and the view zooms to the category's face region.
        setPanelMode(FACE_POINT_MODE);
        int selectedFace = EditStatus.selectedFace;
        if (faceData != null && faceData.faces != null && selectedFace < faceData.faces.length) {
            landmarkView.setLandmark(LandmarkRegions.getAllRegionPoints(faceData.faces[selectedFace]));
            landmarkEditor.setShapes(faceData.faces[selectedFace], faceData.faces[selectedFace],
                    new PointF(1.0F, 1.0F));
        } else {
            landmarkView.setLandmark(new ArrayList<>());
        }
        getCosmeticInfo(true).ptFaceArr = faceData == null ? null : new FaceResult(faceData);
        applyIntensityFromPoints();
    }

    /**
     * 创建控制点控件
     */
    public final void createLandmarkView() {
        // Created once; later calls return at once, so the overlay is never added to the container
        // twice.
        if (landmarkView != null) {
            return;
        }
        landmarkEditor = new LandmarkWarper();
        landmarkView = new LandmarkDragView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER;
        landmarkView.setVisibility(View.GONE);
        getContainer().addView(landmarkView, params);
        landmarkView.setDragCallback(new LandmarkDragView.DragCallback() {
            @Override
            public void onLandmarkRestored(PointGroup group) {
                updateUndoRedo();
                if (group != null) {
                    int length = group.points.length;
                    PointF[] points = new PointF[length];
                    for (int i = 0; i < length; i++) {
                        // New PointF objects are built, so the warper gets its own points rather
                        // than the group's.
                        points[i] = new PointF(group.points[i].x, group.points[i].y);
                    }
                    int index = group.index;
                    if (index == 5) {
                        landmarkEditor.fitCheeks(points);
                    } else if (index == 3) {
                        landmarkEditor.fitMouth(points);
                    } else if (index == 4) {
                        landmarkEditor.fitNoseLine(points);
                    } else if (index == 1) {
                        landmarkEditor.fitBrows(points);
                    } else if (index == 2) {
                        landmarkEditor.fitEyes(points);
                    }
                }
                // 重新设置人脸
                if (faceData.faces != null) {
                    faceData.faces[EditStatus.selectedFace] = new FaceData(landmarkEditor.getTargetShape());
                    imageEditor.getMakeupFilter().queueFaceInfo(faceData);
                    imageEditor.refresh();
                }
            }

            @Override
            public void onPointMoved(PointF point, PointF start) {
                if (start != null && point != null) {
                    applyFacePoint(true, new float[]{point.x, point.y});
                } else {
                    applyFacePoint(false, null);
                }
            }

            @Override
            public void onPointPressed(PointF point) {
                // The magnifier position is reset on each press, before the first point is shown.
                imageEditor.getMagnifier().requestReset();
                applyFacePoint(true, new float[]{point.x, point.y});
            }
        });
    }

    /**
     * Opens the record panel unless the saved-edits entry is already selected, in which case it
     * closes it; the returned value says whether the panel is now shown.
     */
    public final boolean toggleMenu(MenuBean bean) {
        boolean visible = !menuAdapter.isSelected(bean);
        setPanelVisible(visible);
        return visible;
    }

    @Override
    public Tutorials getTutorial() {
        if (panelMode == FACE_POINT_MODE) {
            return Tutorials.MAKEUP_ADJUST;
        }
        return Tutorials.MAKEUP;
    }

    /**
     * Skips once selectDefaultMenu has finished a first setup.
     */
    public final void loadGroupsOnce() {
        if (cosmeticGroupsLoaded) {
            return;
        }
        ThreadUtils.runBackground(() -> loadGroupsAsync());
    }

    @Override
    public void onRecordRemoved(MakeupEditRecord record) {
        if (getRecordCount() == 0) {
            hidePanel();
        }
    }

    // 选择脸变了
    @Override
    public void onRectSelected(int index) {
        // Rect and filter target are updated on every call, even for the same face. An index below
        // 0 or equal to the selected face stops there; a change records a step and refreshes the
        // selection for the new face.
        applyDetectedRect(index);
        setEngineFace(index);
        if (index >= 0 && EditStatus.selectedFace != index) {
            EditStatus.selectedFace = index;
            activity.getPersonMarkView().setSelectRect(index);
            pushRoundState();
            refreshMakeupSelection();
            updateVisibility();
        }
    }

    /**
     * Builds the adapters and extra controls. The adjust button, resource tabs and seek bar are
     * added to the activity root only when not yet created. The default menu set here is replaced
     * in onGroupsLoaded, and until then both lists stay INVISIBLE. groupIds receives every
     * category except looks.
     */
    public final void addMenusSetup() {
        (beanAdapter = new MakeupAdapter()).setShowNone(false);
        beanAdapter.setLockListener(beanActionListener);
        beanAdapter.setListener(beanSelectListener);
        beanAdapter.setDownloadListener(groupSwitchListener);
        // Orientation 0 is RecyclerView.HORIZONTAL.
        beanRecycler.setLayoutManager(new CenterLayoutManager(activity, 0, false));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) beanRecycler.getItemAnimator();
        // With change animations off, notifyItemChanged redraws an item in place without a
        // cross-fade.
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        beanRecycler.setAdapter(beanAdapter);
        beanRecycler.setSpeed(0.5F);
        groupAdapter = new BottomTabAdapter<CosmeticGroup>() {
            @Override
            public String getTitle(CosmeticGroup group) {
                return group.name;
            }
        };
        SmoothLinearLayoutManager groupManager = groupLayoutManager = new SmoothLinearLayoutManager(activity, 0);
        groupRecycler.setLayoutManager(groupManager);
        SimpleItemAnimator groupItemAnimator = (SimpleItemAnimator) groupRecycler.getItemAnimator();
        if (groupItemAnimator != null) {
            groupItemAnimator.setSupportsChangeAnimations(false);
        }
        groupAdapter.setListener(groupSelectListener);
        // 设置调整按钮
        if (adjustButton == null) {
            (adjustButton = new ImageView(activity)).setImageResource(R.drawable.makeup_btn_adjust);
            adjustButton.setOnClickListener(view -> onAdjustClicked(view));
            adjustButton.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(44.0F),
                    ScreenUtils.dpToPx(44.0F));
            lp.bottomToTop = R.id.fl_above_panel_container;
            lp.startToStart = 0;
            lp.setMarginStart(ScreenUtils.dpToPx(10.0F));
            activity.rootLayout.addView(adjustButton, lp);
        }
        // 设置资源类型
        if (resTabRecycler == null) {
            (resTabRecycler = new SmartRecyclerView(activity)).setId(R.id.rv_cosmetic_res_tab);
            resTabRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(-2, -2);
            lp.startToStart = 0;
            lp.endToEnd = 0;
            lp.bottomToTop = R.id.fl_above_panel_container;
            lp.setMarginStart(ScreenUtils.dpToPx(110.0F));
            lp.setMarginEnd(ScreenUtils.dpToPx(70.0F));
            lp.bottomMargin = ScreenUtils.dpToPx(10.0F);
            activity.rootLayout.addView(resTabRecycler, lp);
            resTabAdapter = new ResTabAdapter<MenuBean>() {
                @Override
                public String getName(MenuBean item) {
                    return item.name;
                }
            };
            resTabAdapter.setListener(resTabSelectListener);
            resTabRecycler.setAdapter(resTabAdapter);
            resTabRecycler.setVisibility(View.GONE);
        }
        // 强度调整条
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            // Width 0 with start and end constraints stretches the bar between its margins. It
            // sits above the resource tabs; goneBottomMargin (17 dp) applies when the tabs are
            // GONE, and bottomMargin (5 dp) when they are visible.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, ScreenUtils.dpToPx(24.0F));
            lp.startToStart = 0;
            lp.endToEnd = 0;
            lp.bottomToTop = R.id.rv_cosmetic_res_tab;
            lp.setMarginStart(ScreenUtils.dpToPx(95.0F));
            lp.setMarginEnd(ScreenUtils.dpToPx(50.0F));
            lp.goneBottomMargin = ScreenUtils.dpToPx(17.0F);
            lp.bottomMargin = ScreenUtils.dpToPx(5.0F);
            activity.rootLayout.addView(intensitySeekBar, lp);
            intensitySeekBar.setSeekBarListener(seekBarListener);
            intensitySeekBar.setShowPrefixText(true);
            intensitySeekBar.setNotifyInterval(150L);
            intensitySeekBar.setVisibility(View.GONE);
        }
        // 大类列表
        (menuAdapter = new BaseTabAdapter<MenuBean>() {
            @Override
            public String getItemName(MenuBean item) {
                return item.name;
            }
        }).setTransparentIcons(true);
        menuAdapter.setItemMargin(ScreenUtils.dpToPx(2.5F));
        menuItems.clear();
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_LOOKS, getString(R.string.cosmetic_looks),
                R.drawable.xt_selector_menu_cosmetic, true, "Popular Looks"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_LIPSTICK, getString(R.string.cosmetic_lipstick),
                R.drawable.xt_selector_cosmetic_lipstick, true, "lipstick"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_EYESHADOW, getString(R.string.cosmetic_eyeshadow),
                R.drawable.xt_selector_cosmetic_eyeshadow, true, "eyeshadow"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_EYELINER, getString(R.string.cosmetic_eyeliner),
                R.drawable.xt_selector_cosmetic_eyeliner, true, "eyeliner"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_EYELASH, getString(R.string.cosmetic_mascara),
                R.drawable.xt_selector_cosmetic_eyelash, true, "eyelashes"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_HIGHLIGHT, getString(R.string.cosmetic_highlight),
                R.drawable.xt_selector_cosmetic_highlight, true, "highlight"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_SHADING, getString(R.string.cosmetic_contour),
                R.drawable.xt_selector_cosmetic_bronzer, true, "contour"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_SAIHONG, getString(R.string.cosmetic_blush),
                R.drawable.xt_selector_cosmetic_blush, true, "blush"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_EYEBROW, getString(R.string.cosmetic_eyebrows),
                R.drawable.xt_selector_cosmetic_eyebrow, true, "eyebrows"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_MEITONG, getString(R.string.cosmetic_lens),
                R.drawable.xt_selector_cosmetic_lens, true, "contacts"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_EYELID, getString(R.string.cosmetic_eyelid),
                R.drawable.xt_selector_cosmetic_eyelid, true, "eyelid"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_MOLE, getString(R.string.cosmetic_mole),
                R.drawable.xt_selector_cosmetic_mole, true, "mole"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_DIMPLE, getString(R.string.cosmetic_dimple),
                R.drawable.xt_selector_cosmetic_mole, false, "dimple"));
        menuItems.add(new MenuBean(MenuConst.MENU_COSMETIC_SKIN_TEXTURE, getString(R.string.cosmetic_texture),
                R.drawable.xt_selector_cosmetic_mole, false, "texture"));
        menuAdapter.setData(menuItems);
        menuAdapter.setListener(menuSelectListener);
        SmoothLinearLayoutManager menuManager = menuLayoutManager = new SmoothLinearLayoutManager(activity, 0);
        menuRecycler.setLayoutManager(menuManager);
        menuRecycler.setAdapter(menuAdapter);
        menuRecycler.setVisibility(View.INVISIBLE);
        beanRecycler.setVisibility(View.INVISIBLE);
        groupIds.add(MenuConst.MENU_COSMETIC_LIPSTICK);
        groupIds.add(MenuConst.MENU_COSMETIC_EYESHADOW);
        groupIds.add(MenuConst.MENU_COSMETIC_EYELINER);
        groupIds.add(MenuConst.MENU_COSMETIC_EYELASH);
        groupIds.add(MenuConst.MENU_COSMETIC_HIGHLIGHT);
        groupIds.add(MenuConst.MENU_COSMETIC_SHADING);
        groupIds.add(MenuConst.MENU_COSMETIC_SAIHONG);
        groupIds.add(MenuConst.MENU_COSMETIC_EYEBROW);
        groupIds.add(MenuConst.MENU_COSMETIC_MEITONG);
        groupIds.add(MenuConst.MENU_COSMETIC_EYELID);
        groupIds.add(MenuConst.MENU_COSMETIC_MOLE);
        groupIds.add(MenuConst.MENU_COSMETIC_DIMPLE);
        groupIds.add(MenuConst.MENU_COSMETIC_SKIN_TEXTURE);
        applyIcon.setOnClickListener(view -> onApplyClicked(view));
        // scrollToGroupBean removes this listener during its jumps and re-adds it afterwards.
        beanRecycler.addOnScrollListener(beanScrollListener);
    }

    @Override
    public void onRecordSelected(MakeupEditRecord record, boolean none) {
        if (none) {
            clearRecord();
        } else {
            selectRecord(record);
        }
    }

    /**
     * Compares the selected face's infos with the record, group by group: the same number of
     * groups, then for each the same item id and three intensities equal within GeometryUtil's
     * tolerance. The same reference counts as equal, and a null on only one side counts as
     * different.
     */
    public final boolean isSameRecord(MakeupEditRecord record, RoundCosmeticInfo info) {
        Map<Integer, RoundCosmeticInfo.MakeupInfo> infoMap = info.findTargetMakeupInfos(EditStatus.selectedFace);
        if (infoMap.size() != record.makeupInfoMap.size()) {
            return false;
        }
        for (Integer groupId : record.makeupInfoMap.keySet()) {
            RoundCosmeticInfo.MakeupInfo currentInfo = infoMap.get(groupId);
            RoundCosmeticInfo.MakeupInfo recordInfo = record.makeupInfoMap.get(groupId);
            if (currentInfo == recordInfo) {
                continue;
            }
            if (currentInfo == null || recordInfo == null) {
                return false;
            }
            if (currentInfo.makeupBean.id != recordInfo.makeupBean.id) {
                return false;
            }
            if (!GeometryUtil.isEqual(currentInfo.intensity, recordInfo.intensity)
                    || !GeometryUtil.isEqual(currentInfo.beautifyIntensity, recordInfo.beautifyIntensity)
                    || !GeometryUtil.isEqual(currentInfo.retouchIntensity, recordInfo.retouchIntensity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 效果列表滚动到分组的第一个效果
     */
    public final void scrollToGroupBean(CosmeticGroup group) {
        // Finds the group's first item in the current category's full item list and jumps so it
        // sits at the left edge, adding one when the none entry is shown: index 4 becomes position
        // 5. The scroll listener is detached during the jump so onScrolled does not select another
        // tab while it runs.
        if (group != null) {
            List<MakeupBean> makeupBeans = group.makeupBeans;
            if (makeupBeans != null && makeupBeans.size() != 0) {
                MakeupBean groupBean = group.makeupBeans.get(0);
                if (groupBean == null) {
                    return;
                }
                CosmeticGroup menuGroup = findGroup(currentMenu.id);
                if (menuGroup != null && menuGroup.makeupBeans != null) {
                    int index = -1;
                    for (int i = 0; i < menuGroup.makeupBeans.size(); i++) {
                        MakeupBean bean = menuGroup.makeupBeans.get(i);
                        if (bean != null && bean.id == groupBean.id) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        int position = beanAdapter.isShowNone() ? index + 1 : index;
                        beanRecycler.removeOnScrollListener(beanScrollListener);
                        beanRecycler.scrollToLeft(position);
                        beanRecycler.post(() -> addFaceScrollListener());
                    }
                }
            }
        }
    }

    @Override
    public void onRecordUsed(MakeupEditRecord record) {
        RoundCosmeticInfo info = getCosmeticInfo(true);
        if (info == null) {
            return;
        }
        menuRecycler.scrollToPosition(1);
        menuAdapter.callSelectPosition(1);
        if (!info.isAdjusted()) {
            refreshRecordAt(0);
        }
    }

    @Override
    public boolean isDetached() {
        if (panelMode == FACE_POINT_MODE) {
            RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(true);
            if (cosmeticInfo != null && cosmeticInfo.ptFaceArr != null) {
                faceData = new FaceResult(cosmeticInfo.ptFaceArr);
                imageEditor.getMakeupFilter().queueFaceInfo(faceData);
                imageEditor.refresh();
            }
            setPanelMode(TURE_FACE_MODE);
            return true;
        }
        return super.isDetached();
    }

    public void onFaceScaleChanged(float delta) {
        // Only acts when there is exactly one face.
        if (faceData != null && faceData.faceCount == 1) {
            applyFaceScale(0, delta);
        }
    }

    /**
     * 保存当前状态为一个步骤
     */
    public final void pushRoundState() {
        // Stores the current face points and the selected info's tab, then pushes a copy of the
        // pooled round for getEditId with the selected face, so undo can also switch back to that
        // face. A missing round pushes a step with a null round, which applyFuncStep treats as
        // deleting the round.
        RoundCosmeticInfo cosmeticInfo = getCosmeticInfo(false);
        if (cosmeticInfo != null && faceData != null) {
            cosmeticInfo.ptFaceArr = new FaceResult(faceData);
        }
        RoundCosmeticInfo.MakeupInfo makeupInfo = getSelectedMakeupInfo(false);
        if (makeupInfo != null) {
            MenuBean resTab = this.currentResTab;
            if (resTab != null) {
                makeupInfo.resTabId = resTab.id;
            }
        }
        EditRound<RoundCosmeticInfo> round = RoundPool.getInstance().findCosmeticRound(getEditId());
        EditRound roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep<>(FuncType.COSMETIC, roundCopy, EditStatus.selectedFace);
        stepStack.push(step);
        updateUndoRedo();
    }

    @Override
    public boolean onDone() {
        if (panelMode == FACE_POINT_MODE) {
            if (landmarkView.canUndo()) {
                EventReporter.reportAdjustPointDone();
            }
            getCosmeticInfo(true).ptFaceArr = faceData == null ? null : new FaceResult(faceData);
            pushRoundState();
            setPanelMode(TURE_FACE_MODE);
            return true;
        }
        return super.onDone();
    }

    @Override
    public EditRound<RoundCosmeticInfo> createRound(int roundId) {
        EditRound<RoundCosmeticInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundCosmeticInfo(round.id);
        round.editInfo.ptFaceArr = initialFaceData == null ? null : new FaceResult(initialFaceData);
        RoundPool.getInstance().addCosmeticRound(round);
        return round;
    }

    /**
     * The pool gets a copy of the step's round; the copy becomes the editing round only while the
     * panel is visible.
     */
    public final void addRoundCopy(EditRound<RoundCosmeticInfo> round) {
        EditRound<RoundCosmeticInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addCosmeticRound(copy);
        if (isViewVisible()) {
            editRound = copy;
        }
    }

    public void applyFaceScale(int faceIndex, float delta) {
        // Zooms to the face rect scaled by delta about its centre; a faceIndex at or beyond
        // faceCount trips an assertion instead.
        if (faceData != null && faceIndex < faceData.faceCount) {
            applyRect(GeometryUtil.scaleAroundCenter(RectFUtils.arrayToRectF(faceData.faces[faceIndex].faceRect), delta), 3.0F);
            return;
        }
        Assertions.assertTrue(false);
    }

    public final void selectRecord(MakeupEditRecord record) {
        // When the face's current effects did not come from a record, are adjusted and differ from
        // this record, the user is asked first and the record is applied from the callback.
        RoundCosmeticInfo info = getCosmeticInfo(true);
        if (info == null) {
            return;
        }
        Runnable applier = () -> applyRound(record);
        // 当前效果未来自记录且与记录不同时，先确认
        if (info.getUsedEditRecord(EditStatus.selectedFace) == null && info.isAdjusted()
                && !isSameRecord(record, info)) {
            confirmUseEdit(confirmed -> applier.run());
        } else {
            applier.run();
        }
        EventReporter.reportRecordApply();
    }

    @Override
    public void onSelectRound(int roundId) {
        RoundPool.getInstance().deleteCosmeticRound(roundId);
    }

    /**
     * Switches to the step's face first. With no current round, a copy of the snapshot is added; a
     * matching id restores it into the pooled round; a different id is left alone. A null step or
     * null snapshot deletes the editing round, as when undoing back to an opening step pushed
     * before any round existed.
     */
    public final void applyFuncStep(FuncStep<RoundCosmeticInfo> step) {
        switchFace(step);
        if (step != null && step.round != null) {
            EditRound<RoundCosmeticInfo> current = getCurrentRound(false);
            if (current == null) {
                addRoundCopy(step.round);
            } else {
                int id = current.id;
                EditRound<RoundCosmeticInfo> stepRound = step.round;
                if (id == stepRound.id) {
                    restoreRound(stepRound);
                }
            }
        } else {
            RoundPool.getInstance().deleteCosmeticRound(getEditId());
            clearCurrentRound();
        }
        refreshEditState();
    }

    /**
     * Redo while the panel is hidden: adds a copy of the step's round to the pool and
     * re-identifies on its image.
     */
    public final void applyRoundStep(RoundStep<RoundCosmeticInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addCosmeticRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            startIdentify(roundImage.path);
        }
    }

    /**
     * 是否使用了付费效果，同时刷新各大类的付费标记
     */
    public final boolean hasProEffects() {
        // For each paid category, sets usedPro when any round has, in that group, a paid item with
        // intensity not equal to 0; categories that are not paid are cleared. The result ORs all
        // the marks, so a paid lipstick at 0.0 leaves it false while one at 0.2 sets it.
        List<EditRound<RoundCosmeticInfo>> cosmeticEditRounds = RoundPool.getInstance().getCosmeticEditRoundList();
        List<HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>>> list = new ArrayList<>();
        for (EditRound<RoundCosmeticInfo> cosmeticEditRound : cosmeticEditRounds) {
            if (cosmeticEditRound == null || cosmeticEditRound.editInfo == null) {
                continue;
            }
            list.add(cosmeticEditRound.editInfo.makeupMapInfos);
        }
        boolean hasPro = false;
        for (MenuBean bean : menuItems) {
            if (!bean.proBean()) {
                bean.usedPro = false;
                continue;
            }
            bean.usedPro = false;
            boolean hasProBean = false;
            for (HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> makeupMapInfos : list) {
                for (Integer groupId : makeupMapInfos.keySet()) {
                    if (bean.id != groupId) {
                        continue;
                    }
                    List<RoundCosmeticInfo.MakeupInfo> makeupBeanInfos = makeupMapInfos.get(groupId);
                    if (makeupBeanInfos == null) {
                        continue;
                    }
                    for (RoundCosmeticInfo.MakeupInfo info : makeupBeanInfos) {
                        if (info.makeupBean == null) {
                            continue;
                        }
                        if (info.makeupBean.proBean() && GeometryUtil.isNotEqual(info.intensity, 0.0F)) {
                            hasProBean = true;
                            break;
                        }
                    }
                    if (hasProBean) {
                        break;
                    }
                }
                if (hasProBean) {
                    break;
                }
            }
            if (hasProBean) {
                bean.usedPro = true;
            }
            hasPro |= bean.usedPro;
        }
        return hasPro;
    }

    @Override
    public boolean isPreviewing() {
        return proUsed;
    }

    /**
     * 套组效果的资源类型：美妆、美颜、美型
     */
    public final void updateResTabs(MakeupBean bean) {
        // Only looks items rebuild the tabs: makeup always, beautify when the item has beauty
        // beans, retouch when it has face, shrink or stereo data. Tab 0 is then selected,
        // resetting the bar to makeup intensity, and refreshMakeupSelection may restore the saved
        // tab afterwards. Items of other groups leave the tabs as they were.
        if (bean != null && bean.groupId == MenuConst.MENU_COSMETIC_LOOKS) {
            resTabRecycler.setVisibility(panelMode == TURE_FACE_MODE ? View.VISIBLE : View.GONE);
            resTabItems.clear();
            resTabItems.add(new MenuBean(MenuConst.MENU_COSMETIC_MAKEUP, getString(R.string.menu_makeup),
                    R.drawable.xt_selector_face_magic_makeup));
            List<MakeupBeautyBean> beautyBeans = bean.beautyBeans;
            if (beautyBeans != null && beautyBeans.size() != 0) {
                resTabItems.add(new MenuBean(MenuConst.MENU_COSMETIC_BEAUTIFY, getString(R.string.menu_cosmetic_beautify),
                        R.drawable.xt_selector_face_magic_beautify));
            }
            if (bean.faceBeans != null || bean.shrinkBean != null || bean.stereoBean != null) {
                resTabItems.add(new MenuBean(MenuConst.MENU_COSMETIC_RETOUCH, getString(R.string.menu_cosmetic_retouch),
                        R.drawable.xt_selector_face_magic_retouch));
            }
            resTabAdapter.setData(resTabItems);
            selectResTabAt(0);
            updateVisibility();
        }
    }

    /**
     * Detaches the record and removes every effect of the selected face, then pushes a step so the
     * clear can be undone.
     */
    public final void clearRecord() {
        RoundCosmeticInfo info = getCosmeticInfo(true);
        if (info == null) {
            return;
        }
        info.setUsedEditRecord(EditStatus.selectedFace, null);
        info.clearAllMakeupEffects(EditStatus.selectedFace);
        refreshEditState();
        notifyRecordAdded(null);
        updateIntensityBar();
        updateSaveButton();
        pushRoundState();
    }

    // 按下时显示原图，抬起时恢复
    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // Round id -1 shows the image without this panel's round.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getMakeupFilter().queueMakeupId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getMakeupFilter().queueMakeupId(getEditId());
        }
    }

    @Override
    public void onRecordDeleted(MakeupEditRecord record) {
        EditRecordStore.deleteMakeupRecord(record);
    }

    @Override
    public void retryIdentify(DetectData.InfoType type, IdentifyControlView view) {
        detectFace(view.getFormatIdentifyRect());
    }

    /**
     * 按当前大类把画面缩放到对应的人脸区域
     */
    public final void applyIntensityFromPoints() {
        // The region depends on the category: lipstick uses landmark region 3, the eye categories
        // region 2, eyebrow region 1, and the rest the face contour. The region is enlarged 1.5
        // times about its centre, so a 100 by 40 box becomes 150 by 60.
        if (imageEditor != null && faceData != null && faceData.faceCount != 0
                && faceData.faces.length > EditStatus.selectedFace) {
            MenuBean menu = this.currentMenu;
            int menuId = menu == null ? MenuConst.MENU_COSMETIC_LOOKS : menu.id;
            FaceData face = faceData.faces[EditStatus.selectedFace];
            RectF region;
            switch (menuId) {
                case MenuConst.MENU_COSMETIC_LIPSTICK:
                    region = LandmarkRegions.getRegionBounds(3, face.getLandmarks());
                    break;
                case MenuConst.MENU_COSMETIC_EYESHADOW:
                case MenuConst.MENU_COSMETIC_EYELINER:
                case MenuConst.MENU_COSMETIC_EYELASH:
                case MenuConst.MENU_COSMETIC_MEITONG:
                case MenuConst.MENU_COSMETIC_EYELID:
                    region = LandmarkRegions.getRegionBounds(2, face.getLandmarks());
                    break;
                case MenuConst.MENU_COSMETIC_EYEBROW:
                    region = LandmarkRegions.getRegionBounds(1, face.getLandmarks());
                    break;
                default:
                    region = LandmarkRegions.getContourBounds(face);
                    break;
            }
            applyRect(GeometryUtil.scaleAroundCenter(region, 1.5F), 5.0F);
        }
    }

    @Override
    public void onRootReady() {
        super.onRootReady();
    }

    /**
     * Schedules the guide 200 ms later when it has not been shown and a face exists; returns
     * whether it was scheduled.
     */
    public final boolean checkFaceTutorial() {
        if (!EditStatus.showedEditFacePointAdjustTip && faceData != null && faceData.faceCount > 0) {
            ThreadUtils.runOnUiDelayed(() -> showFacePointTutorial(), 200L);
            return true;
        }
        return false;
    }

    /**
     * 重置所有状态，用在退出面板时
     */
    @Override
    public void restoreVisibility() {
        // Clears savedMakeupInfos and the category and tab state so the next opening starts fresh,
        // then has the filter release and the magnifier reset.
        super.restoreVisibility();
        syncEngineSelection();
        savedMakeupInfos.clear();
        resetIcon.setSelected(false);
        resetIcon.setVisibility(View.INVISIBLE);
        resTabRecycler.setVisibility(View.GONE);
        adjustButton.setVisibility(View.GONE);
        landmarkView.setVisibility(View.GONE);
        adjustPanel.setVisibility(View.GONE);
        updateProFlag();
        currentMenu = null;
        currentResTab = null;
        updateIntensityBar();
        ImageDrawer editor = this.imageEditor;
        if (editor != null) {
            editor.getMakeupFilter().releaseAsync();
            this.imageEditor.getMagnifier().requestReset();
        }
    }

    /**
     * Face numbers shown to the user start at 1, so selected face 0 appears as 1.
     */
    public final void showFaceSwitch() {
        String text = String.format(getString(R.string.switch_face),
                Integer.valueOf(EditStatus.selectedFace + 1));
        activity.showTip(text);
        applyDetectedRect(EditStatus.selectedFace);
    }

    /**
     * Scrolls the tapped category to an offset of half the screen minus 49 dp minus half the
     * child's width. For a 1080-pixel screen at 3x density and a 150-pixel child that is 540 - 147
     * - 75 = 318 pixels. Position -1 with no view found scrolls to the start.
     */
    public final void scrollMenuTo(int position) {
        View child = menuLayoutManager.findViewByPosition(position);
        if (child == null && position == -1) {
            menuRecycler.smartShow(0);
        } else {
            menuLayoutManager.scrollToPositionWithOffset(position,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(49.0F)
                            - (child == null ? 0.0F : child.getWidth() / 2.0F)));
        }
    }

    /**
     * 步骤的人脸与当前选中人脸不一致时切脸
     */
    public final void switchFace(FuncStep<RoundCosmeticInfo> step) {
        // A null step means face 0. While the panel is hidden only EditStatus changes; when
        // visible the person mark, filter target and tip follow as well.
        int person;
        if (step != null) {
            person = step.person;
        } else {
            person = 0;
        }
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isViewVisible()) {
            EditStatus.selectedFace = person;
            return;
        }
        EditStatus.selectedFace = person;
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        setEngineFace(EditStatus.selectedFace);
        showFaceSwitch();
        updateRecordUi();
    }

    public boolean selectMenuItem(int position, MenuBean bean, boolean byUser) {
        return selectMenu(position, bean, byUser);
    }

    public boolean selectGroupItem(int position, CosmeticGroup group, boolean byUser) {
        return selectGroup(position, group, byUser);
    }

    public void notifyNetError() {
        showNetError();
    }

    @Override
    public void onStop() {}

    /**
     * Looks and any unlisted id, including dimple and texture, get the default category icon.
     */
    public final int getMenuIcon(int groupId) {
        switch (groupId) {
            case MenuConst.MENU_COSMETIC_LIPSTICK:
                return R.drawable.xt_selector_cosmetic_lipstick;
            case MenuConst.MENU_COSMETIC_EYESHADOW:
                return R.drawable.xt_selector_cosmetic_eyeshadow;
            case MenuConst.MENU_COSMETIC_EYELINER:
                return R.drawable.xt_selector_cosmetic_eyeliner;
            case MenuConst.MENU_COSMETIC_EYELASH:
                return R.drawable.xt_selector_cosmetic_eyelash;
            case MenuConst.MENU_COSMETIC_HIGHLIGHT:
                return R.drawable.xt_selector_cosmetic_highlight;
            case MenuConst.MENU_COSMETIC_SHADING:
                return R.drawable.xt_selector_cosmetic_bronzer;
            case MenuConst.MENU_COSMETIC_SAIHONG:
                return R.drawable.xt_selector_cosmetic_blush;
            case MenuConst.MENU_COSMETIC_EYEBROW:
                return R.drawable.xt_selector_cosmetic_eyebrow;
            case MenuConst.MENU_COSMETIC_MEITONG:
                return R.drawable.xt_selector_cosmetic_lens;
            case MenuConst.MENU_COSMETIC_EYELID:
                return R.drawable.xt_selector_cosmetic_eyelid;
            case MenuConst.MENU_COSMETIC_MOLE:
                return R.drawable.xt_selector_cosmetic_mole;
            default:
                return R.drawable.xt_selector_menu_cosmetic;
        }
    }

    public final void resetPanelState() {}

    @Override
    public int getFuncType() {
        return FuncType.COSMETIC;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_cosmetic_panel;
    }

    /** Undo/redo buttons and the menus' edited marks follow the round after an edit. */
    public final void refreshEditState() {
        updateUndoRedo();
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /** Selects the resource tab at index as the code's own choice (no toast), if it exists. */
    public final void selectResTabAt(int index) {
        if (resTabAdapter == null || index < 0 || index >= resTabAdapter.getItemCount()) {
            return;
        }
        MenuBean item = resTabAdapter.getItem(index);
        if (resTabSelectListener.onBeforeSelect(index, item, false)) {
            resTabAdapter.setSelectedItem(item);
        }
    }
}
