/*
 * Runs the video editor's effect panel. It loads effect groups on a background thread and shows
 * them in a group-tab list, an effect list and a flavor list. It writes the chosen effect, flavor
 * and adjuster intensities into the SegmentPool effect segment on track 0 that covers the play
 * time. A list click goes through selectEffect, which finds or creates a segment, applies the
 * effect, and pushes deep copies of all effect segments onto a local StepStacker for undo and
 * redo. currentSegment, selectedEffect and the favorite/last-edit mode flags are shared by every
 * listener and are re-derived together in refreshCurrentEffect. On open the panel seeds its
 * history from the activity's step; confirm hands the top step back, while back reapplies the
 * activity's step and drops the local history.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.config.FeatureConfig;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEffectEditBean;
import app.billing.EventReporter;
import com.weltetec.xt.manager.FavoriteStore;
import com.weltetec.xt.manager.LastEditStore;
import com.weltetec.xt.manager.NewPackHelper;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.VipManager;
import com.weltetec.xt.manager.effect.EffectListManager;
import com.weltetec.xt.render.video.editor.BodyMagicPanelHost;
import com.weltetec.xt.render.video.editor.VideoEditor;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.AdjustParam;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.util.AnimUtil;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.EffectEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.adapter.FlavorAdapter;
import com.weltetec.xt.adapter.GroupTabAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.TipToast;
import com.weltetec.xt.view.manual.FilterControlView;
import com.weltetec.xt.view.seekbar.SeekBarTarget;
import com.weltetec.xt.detect.landmark.BodyDetector;
import com.weltetec.xt.detect.engine.AiBeautyManager;
import com.weltetec.xt.layer.adjust.LayerAdjusterFactory;
import com.weltetec.xt.panel.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//特效面板
@SuppressLint("NonConstantResourceId")
public class EditEffectPanel extends BaseEditPanel {
    /**
     * Tags every step this panel pushes. The step callbacks ignore steps whose editType differs,
     * and the activity is queried with it for the panel's base step.
     */
    private final int editType;
    /**
     * Chooses the layout stub (17 gives the effect stub, anything else the AR sticker stub) and
     * the title (68 gives the AR sticker title). loadGroups receives whether it equals 17, and
     * every report method receives it.
     */
    private final int panelMode;
    @BindView(R.id.noneIv)
    ImageView noneIv;
    @BindView(R.id.groupsRv)
    SmartRecyclerView groupsRv;
    @BindView(R.id.effectsRv)
    SmartRecyclerView effectsRv;
    @BindView(R.id.adjustPanel)
    ConstraintLayout adjustPanel;
    @BindView(R.id.nonadjustable_tv)
    TextView nonadjustableTv;
    @BindView(R.id.ll_adjust_container)
    LinearLayout llAdjustContainer;

    /**
     * Built in code rather than bound, and added to activity.rootView above the bottom bar, so its
     * visibility must be driven by hand from open and close.
     */
    private SmartRecyclerView effectFlavorsRv;
    /**
     * Created lazily on the first showEffectToast call and reused afterwards.
     */
    private TipToast tipToast;
    /**
     * Overlay with next/previous arrows, created once in initFilterControl and hidden while the
     * adjust panel is up.
     */
    private FilterControlView filterControlView;

    private EffectAdapter effectAdapter;
    private GroupTabAdapter<EffectGroup> groupAdapter;
    /**
     * Written on the background thread in loadEffects. It stays null until the first load
     * finishes, which is why handleFeatureIntent checks it.
     */
    private List<EffectGroup> groups;
    /**
     * Every effect of every group, flattened in group order. Full-list adapter positions and the
     * scroll listener's end check rely on this order.
     */
    private List<EffectBean> allEffects;

    private FlavorAdapter flavorAdapter;
    /**
     * Reassigned from currentSegment in refreshCurrentEffect, and set directly in selectEffect
     * before applySelectedEffect reads it. Callers compare it by reference.
     */
    private EffectBean selectedEffect;// 当前选中的特效
    /**
     * Null whenever no track-0 segment covers the play time. deleteEffectSegment2 clears it when
     * that segment is removed, and onPanelClose clears it as well.
     */
    private EditSegment<EffectEditInfo> currentSegment;// 当前选中的片段
    /**
     * When true, group tab 0 is the last-edit tab. Both groupSelectListener and onGroupChanged
     * test position 0 against it.
     */
    private boolean hasLastEditGroup;// 有历史编辑组
    /**
     * Newest entries are inserted at the front, and toggleFavorite refuses to add once the list
     * holds 10.
     */
    private List<EffectBean> favoriteEffects; // 收藏的特效
    /**
     * At most one of inFavorMode and inLastEditMode is true; every switch sets one of them and
     * clears the other.
     */
    private boolean inFavorMode; // 是否处于收藏列表模式
    private List<EffectBean> lastEditEffects; // 特效历史编辑特效列表
    private boolean inLastEditMode; // 是否处于历史编辑列表模式
    private boolean hasProEffect; // 有pro的特效

    /**
     * These four maps describe the same adjust rows from different sides. createAdjustRow fills
     * the three view maps, and updateAdjustBars removes entries from all four together, so they
     * always hold the same ids.
     */
    private final Map<String, AdjustParam> adjustParams = new HashMap<>(); // 一组调节列表
    private final Map<String, LinearLayout> adjustLayouts = new HashMap<>(); // 调节项 id对应布局
    private final Map<String, AdjustBubbleSeekBar> adjustBars = new HashMap<>(); // 基础调节 id对应SeekBar
    private final Map<AdjustBubbleSeekBar, String> barParamIds = new HashMap<>(); // seekbar对应的id
    /**
     * Deep copies taken when the adjust panel opens. restoreSegments consumes them and sets this
     * to null; if it is already null, restoring treats it as an empty list and deletes every
     * current segment.
     */
    private List<EditSegment<EffectEditInfo>> segmentsBackup;
    /**
     * Panel-local undo history. Its bottom entry is the activity's step at open, and it is emptied
     * on back and on confirm.
     */
    private final StepStacker<SegmentStep<EffectEditInfo>> stepStacker = new StepStacker<>();
    private View blockingView;
    /**
     * One-shot guard: once a feature-intent effect id has been scheduled for selection, later
     * calls to handleFeatureIntent return at once.
     */
    private volatile boolean featureHandled = false;       // 特征处理是否已完成
    /**
     * Set by onEnterStep. While it is true, steps applied with the panel closed also restart
     * landmark detection and relink effect beans.
     */
    private boolean restoredFromStep;                      //从步骤成功恢复过
    /**
     * Work that needs the loaded effect list. loadEffects runs it once on the UI thread after
     * loading and then clears it.
     */
    private Runnable pendingRunnable;

    /**
     * Only stores the two modes; views and adapters are set up later in onPanelInit.
     */
    public EditEffectPanel(VideoEditActivity activity, int editType, int panelMode) {
        super(activity);

        this.editType = editType;
        this.panelMode = panelMode;
    }

    // 特效组切换
    private final MenuAdapter5.MenuSelectListener<EffectGroup> groupSelectListener = (position, group, byUser) -> {
        // Scrolling, tab highlight and read marking happen first in onGroupChanged; the rest only
        // swaps the adapter's data set. The listener returns true in every case.
        onGroupChanged(position, group, byUser);
        // Example: with a last-edit group, tabs could read [last edit, favorites, group A…];
        // tapping tab 0 loads lastEditEffects unless last-edit mode is already on.
        if (hasLastEditGroup && position == 0) {
            if (!inLastEditMode) {
                inLastEditMode = true;
                inFavorMode = false;
                effectAdapter.setLastEditData(lastEditEffects);
                updateFilterNavState(position);  // 更新上下滤镜状态
                refreshCurrentEffect();
            }
            return true;
        } else if (group == null && !inFavorMode) {  //切换到收藏
            inFavorMode = true;
            inLastEditMode = false;
            effectAdapter.setFavoriteData(favoriteEffects);
            refreshCurrentEffect();
            updateFilterNavState(position);  // 更新上下滤镜状态
            return true;
        } else if (group != null && (inFavorMode || inLastEditMode)) {
            inFavorMode = false;
            inLastEditMode = false;
            effectAdapter.setData(allEffects);
            refreshCurrentEffect();
            updateFilterNavState(position);  // 更新上下滤镜状态
        }
        return true;
    };

    // effect滑动监听 更新选中的菜单
    private final RecyclerView.OnScrollListener effectsScrollListener = new RecyclerView.OnScrollListener() {
        // Only finger drags move the group tab, so programmatic scrolls such as
        // smoothScrollToMiddle leave the tab alone. A fling after a drag keeps the flag until the
        // list reaches idle.
        private boolean isUserMove = false;
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isUserMove = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isUserMove = false;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // In favorites or last-edit mode the adapter positions do not map onto allEffects, so
            // tab syncing is skipped there.
            if (!isUserMove || inFavorMode || inLastEditMode || allEffects == null) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            LinearLayoutManager llManager = (LinearLayoutManager) layoutManager;
            int lastVisiblePosition = llManager.findLastVisibleItemPosition();
            int firstVisiblePosition = llManager.findFirstVisibleItemPosition();
            EffectGroup group;
            // The list start uses the first visible item and the list end uses the last, so the
            // first and last groups can be reached even when they are too short to centre.
            // Example: visible 10..16 of 50 gives 13; a last visible item of 49 (over 48) uses 49.
            if (firstVisiblePosition == 0) {
                group = effectAdapter.getGroupAt(firstVisiblePosition);
            } else if (lastVisiblePosition > allEffects.size() - 2) {
                group = effectAdapter.getGroupAt(lastVisiblePosition);
            } else {
                int middleVisiblePosition = (firstVisiblePosition + lastVisiblePosition) / 2;
                group = effectAdapter.getGroupAt(middleVisiblePosition);
            }
            scrollToGroup(group);
        }
    };

    // effect选中监听
    private final EffectAdapter.EffectClickListener effectClickListener = new EffectAdapter.EffectClickListener() {
        @Override
        public boolean onItemClick(int position, EffectBean item, boolean selected) {
            // While the panel is locked, clicks are refused before any segment is touched.
            if (isLocked()) {
                return false;
            }

            // Invalid effects show a toast and return false without changing segments.
            if (item != null && item.invalid) {
                ToastUtils.show(getString(R.string.effect_inapplicable));
                return false;
            }

            // The adapter's selected flag is passed as selectEffect's byUser argument.
            return selectEffect(position, item, selected);
        }

        @Override
        public void onCollectClick(int position, EffectBean item) {
            toggleFavorite(position, item);
        }
    };

    // 收藏或取消收藏特效
    private void toggleFavorite(int position, EffectBean item) {
        // Records the tap time with ClickThrottle; the seekbar progress callback checks this same
        // throttle.
        ClickThrottle.record();

        // hot pack的特效收藏时，也要收藏对应的正常特效
        EffectBean anotherItem = findEffectById(item.isHotPackageBean() ? item.id.substring(3) : "ho_" + item.id);
        // Each effect may have a counterpart: the plain id gains a "ho_" prefix, and a hot-pack id
        // loses its first three characters, the length of that prefix. The counterpart is null
        // when no group contains it. On removal, both ids are deleted from FavoriteStore and both
        // collected flags are cleared.
        if (item.collected) {
            // 取消收藏
            if (anotherItem != null) {
                FavoriteStore.remove(FavoriteStore.FavoriteType.EFFECT, anotherItem.id);
                anotherItem.collected = false;
            }
            FavoriteStore.remove(FavoriteStore.FavoriteType.EFFECT, item.id);
            item.collected = false;

            favoriteEffects.remove(anotherItem);
            favoriteEffects.remove(item);

            // In favorites mode the list is reloaded so the removed items vanish; otherwise only
            // the two affected rows are redrawn.
            if (inFavorMode) {
                effectAdapter.setFavoriteData(favoriteEffects);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.getPosition(anotherItem));
                effectAdapter.notifyItemChanged(position);
            }

            EventReporter.report("effect_" + item.groupName + "_" + item.id + "_unfavor", "3.4.0");

            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            // Cap check comes before any state change. Example: with 10 favorites, the toast shows
            // and nothing is stored or flagged.
            if (favoriteEffects.size() >= 10) {
                ToastUtils.show(getString(R.string.collect_up));
                return;
            }
            // 收藏
            EventReporter.report("effect_" + item.groupName + "_" + item.id + "_favor", "3.4.0");

            // On add, only item.id is written to FavoriteStore; the counterpart is only flagged
            // collected in memory, and only item enters favoriteEffects.
            FavoriteStore.add(FavoriteStore.FavoriteType.EFFECT, item.id);
            item.collected = true;
            if (anotherItem != null) {
                anotherItem.collected = true;
            }
            favoriteEffects.add(0, item);
            if (inFavorMode) {
                effectAdapter.setFavoriteData(favoriteEffects);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.getPosition(anotherItem));
                effectAdapter.notifyItemChanged(position);
            }

            ToastUtils.show(getString(R.string.collect_to_favourite));
        }
    }

    // item信息
    private final EffectAdapter.EffectAdapterListener effectItemListener = new EffectItemListener(this);

    // 二级分类选中菜单
    private MenuAdapter5.MenuSelectListener<EffectFlavor> flavorSelectListener = (position, item, byUser) -> {
        // Scrolls the tapped flavor to the centre, writes its id into the current segment and
        // records a step. With no current segment the flavor write is skipped, but pushEditStep
        // still runs.
        effectFlavorsRv.smoothScrollToMiddle(position);
        setFlavorOnSegment(item);
        pushEditStep();
        reportFlavorSet(item);
        return true;
    };

    // 上下滤镜按钮
    private final FilterControlView.FilterChangeListener filterChangeListener = upOrDown -> {
        // upOrDown true means next. Before the first load finishes, nothing can be navigated.
        if (allEffects == null) return;

        activity.onQuickSwitch();
        // Looks up the track-0 segment covering the play time; its effect is the reference point
        // for next or previous.
        long నిద్ర = editor.getPlayTime();

        EditSegment<EffectEditInfo> findEC = SegmentPool.getInstance().findContainTimeEffectSegment(నిద్ర, 0);
        EffectBean oldEB = findEC != null ? findEC.editInfo.effectBean : null;

        // With no effect at this time there is nothing to step from inside a special list, so the
        // full list is restored.
        if (oldEB == null) {
            inFavorMode = false;
            inLastEditMode = false;
            effectAdapter.setData(allEffects);
        }

        // If the current effect is not in the favorites or last-edit list, that mode is dropped
        // and navigation runs over the full list.
        if (oldEB != null && inFavorMode && !favoriteEffects.contains(oldEB)) {
            inFavorMode = false;
            effectAdapter.setData(allEffects);
        }

        if (oldEB != null && inLastEditMode && !lastEditEffects.contains(oldEB)) {
            inLastEditMode = false;
            effectAdapter.setData(allEffects);
        }

        // Favorites navigation works on indexes into favoriteEffects. Example: [A,B,C] with B
        // current and down: index 1 becomes 2, C is checked for validity, the adapter selects
        // next, and the arrows are set to next disabled (2 < 2 is false) and previous enabled.
        if (inFavorMode && oldEB != null && oldEB.collected && favoriteEffects.contains(oldEB)) {
            // 收藏列表模式
            int newPosition = favoriteEffects.indexOf(oldEB);

            if (upOrDown) {  //下一个特效
                if (newPosition >= 0 && newPosition < favoriteEffects.size() - 1) {
                    newPosition++;
                    if (isInvalidAt(newPosition, favoriteEffects)) {
                        return;
                    }
                    effectAdapter.selectNext(oldEB);
                }
            } else if (newPosition > 0 && newPosition <= favoriteEffects.size() - 1) { // 上一个特效
                newPosition--;
                if (isInvalidAt(newPosition, favoriteEffects)) {
                    return;
                }
                effectAdapter.selectPrevious(oldEB);
            }

            // 更新上下滤镜状态
            filterControlView.setNavEnabled(newPosition < favoriteEffects.size() - 1, newPosition != 0);

        } else if (inLastEditMode && oldEB != null && oldEB.lastEdit && lastEditEffects.contains(oldEB)){
            // 历史编辑列表模式
            int newPosition = lastEditEffects.indexOf(oldEB);
            // Same stepping as favorites mode, but over lastEditEffects. At either end the index
            // stays put and only the arrow states are refreshed.
            if (upOrDown) {  //下一个特效
                if (newPosition >= 0 && newPosition < lastEditEffects.size() - 1) {
                    newPosition++;
                    if (isInvalidAt(newPosition, lastEditEffects)) {
                        return;
                    }
                    effectAdapter.selectNext(oldEB);
                }
            } else if (newPosition > 0 && newPosition <= lastEditEffects.size() - 1) { // 上一个特效
                newPosition--;
                if (isInvalidAt(newPosition, lastEditEffects)) {
                    return;
                }
                effectAdapter.selectPrevious(oldEB);
            }

            // 更新上下滤镜状态
            filterControlView.setNavEnabled(newPosition < lastEditEffects.size() - 1, newPosition != 0);

        } else {
            // The full list lets the adapter do the stepping. When selectPrevious reports false,
            // the segment's effect is cleared through callSelectNone.
            if (upOrDown) {
                // 下一个特效
                effectAdapter.selectNext(oldEB);
            } else {
                // 上一个特效
                if (!effectAdapter.selectPrevious(oldEB)) {
                    callSelectNone();
                }
            }
        }
    };

    // 判断位置的滤镜是否可用
    private boolean isInvalidAt(int position, List<EffectBean> effectBeans) {
        // Expects an index already bounds-checked by the caller. It shows the inapplicable toast
        // as a side effect when the item is invalid.
        boolean invalid = effectBeans.get(position).invalid;
        if (invalid) {
            ToastUtils.show(getString(R.string.effect_inapplicable));
        }
        return invalid;
    }

    // 更新上下滤镜状态
    private void updateFilterNavState(int position) {
        // The meaning of position depends on the mode. Special lists use selectedEffect's index in
        // that list; the full list uses the adapter position. Example: 40 items at position 39
        // disables next and keeps previous.
        if (filterControlView == null || effectAdapter == null) {
            return;
        }
        if (inFavorMode && selectedEffect != null && selectedEffect.collected && favoriteEffects.contains(selectedEffect)) {
            int pos = favoriteEffects.indexOf(selectedEffect);
            filterControlView.setNavEnabled(pos < favoriteEffects.size() - 1, pos != 0);
        } else if (inLastEditMode && selectedEffect != null && selectedEffect.lastEdit && lastEditEffects.contains(selectedEffect)){
            int pos = lastEditEffects.indexOf(selectedEffect);
            filterControlView.setNavEnabled(pos < lastEditEffects.size() - 1, pos != 0);
        } else {
            filterControlView.setNavEnabled(position < effectAdapter.getItemCount() - 1, position > 0);
        }
    }

    // 基础调节监听
    private final AdjustBubbleSeekBar.SeekBarListener adjustBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            // Progress changes inside the throttle window are ignored.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // Converts progress to a 0..1 ratio. Example: 50 of a max of 100 gives 0.5.
            applyAdjustIntensity(bar, progress * 1f / bar.getMax());
        }

        @Override
        public String getBubbleText(AdjustBubbleSeekBar bar, float value) {
            // Truncates toward zero and signs positives. Example: 12.7 gives "+12", -3.2 gives
            // "-3", 0 gives "0".
            String s = value > 0 ? String.format(Locale.getDefault(), "+%d", (int) value) : String.format(Locale.getDefault(), "%d", (int) value);
            // The bar is mapped back to its param id so the row's display name can prefix the
            // value.
            String id = barParamIds.get(bar);
            AdjustParam parameter = adjustParams.get(id);
            if (parameter != null) {
                return parameter.displayName + ": " + s;
            }
            return s;
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
            // Blocks touches above the panel and stops playback while dragging, so the edited
            // segment stays under the play head.
            showTouchBlocker(true);
            if (currentSegment != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            showTouchBlocker(false);
            // With no segment to edit, the bar snaps back to 0 and nothing is recorded.
            if (currentSegment == null) {
                bar.setProgress(0, false);
                return;
            }
            // pushEditStep returns early while the adjust panel is visible, so the drag's result
            // enters history only when the panel closes through onCancelAdjust.
            applyAdjustIntensity(bar, (float) bar.getProgress() / bar.getMax());
            pushEditStep();
        }
    };

    @Override
    protected void onPanelInit() {
        // Recyclers must exist before the filter overlay, since the overlay's listener drives
        // effectAdapter.
        initRecyclers();
        initFilterControl();
    }

    @Override
    protected int getStubId() {
        // Only panelMode 17 uses the effect stub; every other mode inflates the AR sticker stub.
        if (panelMode == 17) {
            return R.id.stub_effect_panel;
        } else {
            return R.id.stub_ar_sticker_panel;
        }
    }

    @Override
    protected int getEditType() {
        return editType;
    }

    /**
     * Returns null, so this panel supplies no edit delegate.
     */
    @Override
    public PanelType getEditDelegate() {
        return null;
    }

    @Override
    protected void onPanelOpen() {
        super.onPanelOpen();
        activity.tvPanelName.setVisibility(View.VISIBLE);
        // Only panelMode 68 shows the AR sticker title; any other mode shows the effect title.
        if (panelMode == 68) {
            activity.tvPanelName.setText(getString(R.string.menu_ar_sticker));
        } else {
            activity.tvPanelName.setText(getString(R.string.menu_effect));
        }

        // Order matters: segment visibility and selection come first so refreshPanel reads the
        // right segment, and the activity's step is pushed before updateUndoRedo so the history
        // has its base entry.
        setSegmentsVisible(true);
        selectSegmentAt(getCurrentTime());
        refreshPanel();
        updateLandmarkHint(editor.getPlayTime());
        updateLandmarkButtons(editor.getPlayTime());

        loadStepFromActivity();
        updateUndoRedo();
        updateSaveEnabled(true);
        setFilterVisible(true);
        updateFlavorsVisibility();

        loadEffects();  //加载列表 有些逻辑只能在loadEffects完成后执行
        AiBeautyManager.getInstance().detectBody();
        AiBeautyManager.getInstance().detectSegment();
        // Called here for reopened panels whose groups already exist; on the first open groups is
        // still null, and the call made after loading finishes does the work.
        handleFeatureIntent();
        reportEnter();
    }

    @Override
    protected void onPanelClose() {
        // Undoes open: hides the title, tip, arrows, flavors, blocker and segments, drops the
        // selection, and leaves the effect filter on only if some segment still has an effect.
        super.onPanelClose();
        activity.tvPanelName.setVisibility(View.GONE);
        showTip(false, null);
        setFilterVisible(false);
        updateFlavorsVisibility();
        hideTouchBlocker();
        setSegmentsVisible(false);
        currentSegment = null;
        updateSaveEnabled(false);
    }

    @Override
    public void onTimeChanged(long time) {
        // Ignored while the panel is hidden or released.
        if (!isPanelShown() || isReleased()) {
            return;
        }
        // isTimeAllowed returns true, so refreshPanel runs on every time change whether or not the
        // segment changed.
        boolean changeSelect = isTimeAllowed(time);
        if (selectSegmentAt(time) || changeSelect) {
            refreshPanel();
        }
    }

    private boolean isTimeAllowed(long time) {
        return true;
    }

    @OnClick(R.id.noneIv)
    public void callSelectNone() {
        // No-op when nothing is selected. Otherwise a null effect is written into the current
        // segment; the segment itself stays.
        if (selectedEffect == null) {
            return;
        }
        selectEffect(-1, null, false);
        if (effectAdapter != null) {
            effectAdapter.select(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back in adjust mode discards the adjustments by restoring the segments backed up on
        // entry, then re-derives the selection and pro state before hiding the panel.
        if (isAdjustPanelShown()) {
            restoreSegments();
            selectSegmentAt(getCurrentTime());
            refreshPanel();
            updateProState();
            showAdjustPanel(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void onClearConfirm(boolean ok) {
        // Only a confirmed clear with a current segment deletes anything; a cancel is only
        // reported.
        if (!ok) {
            EventReporter.report("effects_clear_no", "2.8.0");
            return;
        }
        if (currentSegment == null) {
            return;
        }
        // Removes the whole segment under the play head, then refreshes views and records the
        // change as a step.
        deleteEffectSegment2(currentSegment.id);
        refreshPanel();
        refreshAdjustBars();
        pushEditStep();
        requestRender();
        updateProState();
        EventReporter.report("effects_clear_yes", "2.8.0");
    }

    @Override
    public void onPanelBack() {
        // Discards panel edits by reapplying the activity's step for this edit type, then empties
        // the local history.
        super.onPanelBack();
        applyStep(activity.getCurrentStep(editType));
        stepStacker.clear();
        updateProState();
        EventReporter.report("effects_back", "2.8.0");

        reportBack(panelMode);
        reportBackEvent(panelMode);
    }

    @Override
    public void onPanelConfirm() {
        // Saves last-edit data before clearStepStack hands the final step to the activity.
        super.onPanelConfirm();
        saveLastEdits();
        clearStepStack();
        reportEffectsDone();
    }

    @Override
    public void onSave() {
        // May be called for a panel that was never built; nothing is reported then.
        if (!isPanelCreated()) {
            return;
        }

        // One analytics call per segment that carries an effect; empty segments are skipped.
        List<EditSegment<EffectEditInfo>> segmentList = SegmentPool.getInstance().getEffectSegmentList();
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            if (segment.editInfo.effectBean == null) {
                continue;
            }
            EditAnalytics.onSaveGroupEffect(segment.editInfo.effectBean.groupName, segment.editInfo.effectBean.name.en);
            EditAnalytics.onGroupSave(segment.editInfo.effectBean.groupName);
            EditAnalytics.onEffectSave(segment.editInfo.effectBean.name.en);
        }

        // Stops scanning at the first last-edit effect, since hasEffect is already true by then.
        boolean hasEffect = false;
        boolean hasLastEffect = false;
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            if (segment.editInfo.effectBean == null) {
                continue;
            }
            if (segment.editInfo.effectBean.lastEdit) {
                hasLastEffect = true;
            }
            hasEffect = true;
            if (hasLastEffect) {
                break;
            }
        }
        if (hasEffect) {
            EventReporter.report("savewith_effects", "2.8.0");
            EditAnalytics.onSaveWithEffect();
            reportSaveWith(panelMode);
        }

        if (hasLastEffect) {
            EventReporter.report("effect_lastedit_save", "2.8.0");
        }

        reportSave(panelMode, hasEffect);
        reportSaveEvent(panelMode, hasEffect);
    }

    @Override
    public void onProgressUpdate(long fromTimeUs, long toTimeUs, long durationUs, long keyframeTimeUs) {
        // Progress callbacks arrive off the UI thread, so all view work is posted to it.
        ThreadUtils.runOnUi(() -> {
            if (isLocked()) return;

            if (selectSegmentAt(getCurrentTime())) {
                refreshPanel();
            }
            updateLandmarkButtons(fromTimeUs);
            refreshAdjustBars();
        });
    }

    @Override
    public void onSegmentUpdate(long startTimeUs, long endTimeUs, long fromTimeUs, long toTimeUs, long durationUs, boolean selectedSegment) {
        ThreadUtils.runOnUi(() -> {
            if (isLocked()) return;

            updateLandmarkButtons(endTimeUs);
            refreshAdjustBars();
        });
    }

    @Override
    public void onPlay() {
        // The lock check runs before posting, so locked panels neither update the hint nor report
        // play.
        if (isLocked()) return;

        ThreadUtils.runOnUi(() -> updateLandmarkHint(editor.getPlayTime()));
        EventReporter.report("effects_play", "2.8.0");
    }

    @Override
    public void onPlayStop(long time) {
        // The reselection runs on the UI thread; the stop event is reported right away.
        if (isLocked()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (selectSegmentAt(getCurrentTime())) {
                refreshPanel();
                updateLandmarkHint(editor.getPlayTime());
            }
        });
        EventReporter.report("effects_stop", "2.8.0");
    }

    @Override
    public void onSeek(long time, int flag) {
        // Only the hint is refreshed on seek; selection follows through onTimeChanged.
        if (!isPanelShown()) {
            return;
        }
        updateLandmarkHint(editor.getPlayTime());
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStepSwitch(EditStep step, EditStep next) {
        // With the panel hidden, a switch is applied only when the current step is of this type
        // and the next is either of this type or null; a null next deletes every effect segment.
        if (!isPanelShown()) {
            if ((step != null && step.editType == editType)
                    && (next == null || next.editType == editType)) {
                applyStep(next);
                if (restoredFromStep) {
                    startLandmarkDetection();
                    relinkEffectBeans();
                }
                updateProState();
                refreshEditStepState();
            }
            return;
        }
        // With the panel shown, undo walks the local history instead of the activity's step.
        applyStep(stepStacker.prev());
        EffectBean oldEffect = selectedEffect;
        long time = getCurrentTime();
        isTimeAllowed(time);
        selectSegmentAndStop(time);
        updateUndoRedo();
        refreshPanel();
        updateProState();
        updateLandmarkButtons(editor.getPlayTime());
        // The toast appears only when undo changed the effect object under the play head.
        if (selectedEffect != oldEffect) {
            showEffectToast();
        }
        updateSaveState();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Steps of other types are ignored; a null step passes and clears all effect segments when
        // the panel is hidden.
        if (step != null && step.editType != editType) {
            return;
        }
        if (!isPanelShown()) {
            applyStep(step);
            if (restoredFromStep) {
                startLandmarkDetection();
                relinkEffectBeans();
            }
            updateProState();
            refreshEditStepState();
            return;
        }
        // Redo counterpart of the local undo in onStepSwitch.
        applyStep(stepStacker.next());
        EffectBean oldEffect = selectedEffect;
        long time = getCurrentTime();
        isTimeAllowed(time);
        selectSegmentAndStop(time);
        updateUndoRedo();
        refreshPanel();
        updateProState();
        updateLandmarkButtons(editor.getPlayTime());
        if (selectedEffect != oldEffect) {
            showEffectToast();
        }
        updateSaveState();
    }

    @Override
    public void onEnterStep(EditStep step) {
        // Relinking needs allEffects, which may not be loaded yet, so it waits in pendingRunnable
        // for the next load.
        restoredFromStep = true;
        applyStep(step);
        refreshEditStepState();
        startLandmarkDetection();
        pendingRunnable = this::relinkEffectBeans;
    }

    @Override
    public void onPanelResume() {
        // Pro state may have changed while the panel was paused, so it is recomputed and the rows
        // are redrawn.
        if (isPanelCreated()) {
            updateProState();
            notifyEffectsChanged();
        }
    }

    @Override
    public boolean onCancelAdjust() {
        // Unlike onBackPressed, cancel keeps the adjustments and records them as a step, now that
        // the panel is hidden and pushEditStep no longer skips.
        if (isAdjustPanelShown()) {
            showAdjustPanel(false);
            pushEditStep();
            return true;
        }
        return super.onCancelAdjust();
    }

    @Override
    public boolean isProUsed() {
        return hasProEffect;
    }

    @Override
    public void onPanelTouch(MotionEvent event) {
        // Turns the effect filter off while a finger is down. On release it is turned back on only
        // if the panel is shown.
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getEffectFilter().setEffectEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getEffectFilter().setEffectEnabled(isPanelShown());
        }
    }

    @Override
    public void onDetach() {
        // Detaches adapter listeners before the base class cleanup.
        clearListeners();

        super.onDetach();
    }

    private void showEffectToast() {
        String name;
        // Falls back to the "none" string when no effect is selected.
        if (selectedEffect == null) {
            name = getString(R.string.none);
        } else {
            name = selectedEffect.getNameByLanguage();
        }

        // Styling is applied only on the first creation.
        if (tipToast == null) {
            tipToast = new TipToast(activity);
            tipToast.setTextColor("#ffbe83");
            tipToast.setTextSize(18);
            tipToast.setTextBold(true);
            tipToast.setTextPadding(12, 5);
            tipToast.setToastWidth(ScreenUtils.dpToPx(100));
            tipToast.setBackgroundRes(R.drawable.bg_tip_toast);
            tipToast.setAnimEnabled(true);
        }

        tipToast.show(name, 1000);
    }

    // 调节模式
    private boolean isAdjustPanelShown() {
        // isShown is true only when the panel and all its ancestors are visible.
        return adjustPanel != null && adjustPanel.isShown();
    }

    private void updateUndoRedo() {
        // Arrow availability comes straight from the local history.
        activity.updateUndoRedoState(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void updateSaveState() {
        // Marks the effect filter for update directly on the calling thread.
        BodyMagicPanelHost bodyMagicPanelHost = this.editor;
        if (bodyMagicPanelHost != null) {
            bodyMagicPanelHost.getEffectFilter().setNeedUpdate(true);
        }
    }

    private void refreshEditStepState() {
        VideoEditor videoEditor = this.editor;
        if (videoEditor != null) {
            videoEditor.queueEvent(() -> editor.getEffectFilter().setNeedUpdate(true));
        }
    }

    private void updateSaveEnabled(boolean selected) {
        // While the panel is open the effect filter stays on; once closed it stays on only if some
        // segment still has an effect.
        if (selected) {
            editor.getEffectFilter().setEffectEnabled(true);
        } else {
            // 检查是否使用过特效
            boolean hasEffect = false;
            List<EditSegment<EffectEditInfo>> effectSegmentList = SegmentPool.getInstance().getEffectSegmentList();
            for (EditSegment<EffectEditInfo> segment : effectSegmentList) {
                if (segment.editInfo != null && segment.editInfo.effectBean != null) {
                    hasEffect = true;
                    break;
                }
            }
            editor.getEffectFilter().setEffectEnabled(hasEffect);
        }
    }

    // 是否使用了pro特效
    private void updateProState() {
        // Reset first so a removed pro effect clears the flag. VIP users never set it.
        hasProEffect = false;
        if (!VipManager.getInstance().isVip()) {
            for (EditSegment<EffectEditInfo> segment : SegmentPool.getInstance().getEffectSegmentList()) {
                if (segment.editInfo.effectBean != null && segment.editInfo.effectBean.isProEffect()) {
                    hasProEffect = true;
                    break;
                }
            }
        }
        activity.updateProTip(panelMode, hasProEffect, false);
    }

    private void clearStepStack() {
        // The top step is handed over only when it differs by reference from the activity's
        // current step, so confirming without edits adds no step.
        EditStep current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.getCurrentStep(editType)) {
            activity.addEditStep(current);
        }
    }

    private void loadStepFromActivity() {
        // Assumes the activity stores a SegmentStep for this edit type; a null step is pushed as
        // is.
        SegmentStep<EffectEditInfo> originStep = (SegmentStep<EffectEditInfo>) activity.getCurrentStep(editType);
        stepStacker.push(originStep);
    }

    private void pushEditStep() {
        // Adjust changes are not recorded while the panel is up; they are recorded once on cancel.
        if (isAdjustPanelShown()) {
            return;
        }
        List<EditSegment<EffectEditInfo>> segmentList = SegmentPool.getInstance().getEffectSegmentList();
        // Deep copies keep history entries unchanged when the live segments are edited later.
        List<EditSegment<EffectEditInfo>> newSegmentList = new ArrayList<>(segmentList.size());
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            newSegmentList.add(segment.instanceCopy(true));
        }
        SegmentStep<EffectEditInfo> stepNeo = new SegmentStep<>(editType, newSegmentList, 0);
        stepStacker.push(stepNeo);
        updateUndoRedo();
    }

    private void applyStep(EditStep next) {
        SegmentStep<EffectEditInfo> nextStep = (SegmentStep<EffectEditInfo>) next;
        // Reconciles the pool with a step by id. Example: pool [1,2] and step [2,3]: 2 is updated
        // in place, 3 is added, 1 is deleted. A null step or null segment list deletes them all.
        List<Integer> segmentsIdFound = SegmentPool.getInstance().findEffectSegmentsId();
        if (nextStep != null && nextStep.segments != null) {
            List<EditSegment<EffectEditInfo>> segments = nextStep.segments;
            for (EditSegment<EffectEditInfo> segment : segments) {
                boolean found = false;
                for (Integer currId : segmentsIdFound) {
                    if (segment.id == currId) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    updateExistingSegment(segment);
                } else {
                    addEffectSegment2(segment);
                }
            }
            for (Integer currId : segmentsIdFound) {
                if (!nextStep.isExistId(currId)) {
                    deleteEffectSegment2(currId);
                }
            }
        } else {
            for (Integer currId : segmentsIdFound) {
                deleteEffectSegment2(currId);
            }
        }
        // The filter enabled state is refreshed because segments may have gained or lost effects.
        updateSaveEnabled(isPanelShown());
        requestRender();
    }

    // 恢复进入调节前备份的片段
    private void restoreSegments() {
        List<EditSegment<EffectEditInfo>> segmentList = SegmentPool.getInstance().getEffectSegmentList();
        // A missing backup behaves like an empty one, so every current segment would be deleted.
        segmentsBackup = segmentsBackup == null ? new ArrayList<>(0) : segmentsBackup;
        List<Integer> currentIds = new ArrayList<>(segmentList.size());
        List<Integer> backupIds = new LinkedList<>();
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            currentIds.add(segment.id);
        }
        for (EditSegment<EffectEditInfo> segment : segmentsBackup) {
            backupIds.add(segment.id);
        }
        // Same add, update and delete reconciliation as applyStep, with the backup as the target.
        for (EditSegment<EffectEditInfo> segment : segmentsBackup) {
            if (currentIds.contains(segment.id)) {
                updateExistingSegment(segment);
            } else {
                addEffectSegment2(segment);
            }
        }
        for (Integer currId : currentIds) {
            if (!backupIds.contains(currId)) {
                deleteEffectSegment2(currId);
            }
        }
        // The backup is single use; a second restore without a new backup deletes every segment.
        segmentsBackup = null;
        requestRender();
    }

    // 备份当前片段
    private void backupSegments() {
        // Deep copies so adjustments made while the panel is up do not reach the backup.
        List<EditSegment<EffectEditInfo>> segmentList = SegmentPool.getInstance().getEffectSegmentList();
        segmentsBackup = new ArrayList<>(segmentList.size());
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            segmentsBackup.add(segment.instanceCopy(true));
        }
    }

    private void addEffectSegment2(EditSegment<EffectEditInfo> segment) {
        // The pool receives its own copy. The bar entry is shown only for track 0 while the panel
        // is open.
        SegmentPool.getInstance().addEffectSegment(segment.instanceCopy(true));
        boolean visible = segment.editInfo.targetIndex == 0 && isPanelShown();
        activity.getSegmentBar().addSegment(segment.id, segment.startTime, segment.endTime, editor.getDuration(), visible, false);
    }

    private void deleteEffectSegment2(int segmentId) {
        // Clears currentSegment when it is the removed one, so no code keeps editing a segment
        // outside the pool.
        SegmentPool.getInstance().deleteEffectSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentBar().deleteSegment(segmentId);
    }

    private void updateExistingSegment(EditSegment<EffectEditInfo> segment) {
        // Expects the id to exist in the pool; both callers only pass ids they found there. The
        // bean reference is shared, not copied.
        EditSegment<EffectEditInfo> dest = SegmentPool.getInstance().findEffectSegment(segment.id);
        dest.editInfo.effectBean = segment.editInfo.effectBean;
        dest.editInfo.flavorId = segment.editInfo.flavorId;
        dest.editInfo.updateAdjusters(segment.editInfo.adjusters);
        dest.startTime = segment.startTime;
        dest.endTime = segment.endTime;
        activity.getSegmentBar().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    // 设置选择片段
    private boolean selectSegmentAt(long time) {
        // Only track 0 is considered. Returns true when the covering segment changed by reference,
        // moving the bar highlight from the old segment to the new one.
        EditSegment<EffectEditInfo> selectSegment = SegmentPool.getInstance().findContainTimeEffectSegment(time, 0);
        if (selectSegment == currentSegment) {
            return false;
        }
        if (currentSegment != null) {
            activity.getSegmentBar().selectSegment(currentSegment.id, false);
        }
        if (selectSegment != null) {
            activity.getSegmentBar().selectSegment(selectSegment.id, true);
        }
        currentSegment = selectSegment;
        return true;
    }

    private boolean selectSegmentAndStop(long time) {
        // Playback stops only when the selection actually moved.
        boolean selected = selectSegmentAt(time);
        if (selected) {
            activity.stopVideo();
        }
        return selected;
    }

    private void refreshPanel() {
        // Refreshing the panel currently means re-deriving the effect, flavors and none state.
        refreshCurrentEffect();
    }

    private void refreshAdjustBars() {
        // Bar values are synced only while the adjust rows are visible.
        if (isAdjustPanelShown()) {
            syncAdjustBarValues();
        }
    }

    private void setSegmentsVisible(boolean visible) {
        // Only track-0 segment ids are shown or hidden.
        List<Integer> segmentsId = SegmentPool.getInstance().findEffectSegmentsId(0);
        activity.getSegmentBar().showSegments(segmentsId, visible, -1);
    }

    private void notifyEffectsChanged() {
        // Skipped before the adapter exists or while the panel is hidden.
        if (effectAdapter == null || !isPanelShown()) {
            return;
        }
        effectAdapter.notifyDataSetChanged();
    }

    private void initFilterControl() {
        // Created once. The preview's viewport rect is handed to the activity's transform helper
        // before the overlay uses it.
        if (filterControlView == null) {
            filterControlView = new FilterControlView(activity);
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int[] playRect = editor.getPreviewView().getViewportRect();
            activity.getTransformHelper()
                    .setPlayRect(playRect[0], playRect[1], playRect[2], playRect[3]);
            filterControlView.setTransformHelper(activity.getTransformHelper());
            filterControlView.setVisibility(View.VISIBLE);
            getOverlayContainer().addView(filterControlView, layoutParams);
            filterControlView.setFilterChangeListener(filterChangeListener);
        }
    }

    private void setFilterVisible(boolean visible) {
        if (filterControlView != null) {
            filterControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateFlavorsVisibility() {
        // Visible exactly while the panel is shown.
        effectFlavorsRv.setVisibility(isPanelShown() ? View.VISIBLE : View.GONE);
    }

    private void updateFlavorList() {
        // The flavor strip lists flavors only when there are two or more. Example: a single-flavor
        // effect gets null data and no selection.
        boolean hasFlavors = currentSegment != null && currentSegment.editInfo.getFlavorsSize() > 1;

        flavorAdapter.setData(hasFlavors ? currentSegment.editInfo.getFlavors() : null);
        if (hasFlavors) {
            String flavorId = currentSegment.editInfo.flavorId;
            EffectFlavor flavor = currentSegment.editInfo.effectBean.getFlavorById(flavorId);
            flavorAdapter.setSelectedItem(flavor);
        } else {
            flavorAdapter.setSelectedItem(null);
        }
    }

    private void setFlavorOnSegment(EffectFlavor flavor) {
        // Ignored without a segment or flavor; otherwise the flavor id is stored and the filter
        // marked for update.
        if (currentSegment != null && flavor != null) {
            currentSegment.editInfo.flavorId = flavor.id;
            updateSaveState();
        }
    }

    // 刷新当前选中的特效数据
    private void refreshCurrentEffect() {
        // The segment is the source of truth; the selected effect, adapter highlight, flavors and
        // none icon are all re-derived from it.
        selectedEffect = currentSegment != null ? currentSegment.editInfo.effectBean : null;
        effectAdapter.setSelectedItem(selectedEffect);
        updateFlavorList();
        updateNoneState();
    }

    // 刷新当前选中none状态
    private void updateNoneState() {
        EffectEditInfo editInfo = currentSegment != null ? currentSegment.editInfo : null;
        // The none icon is highlighted when no segment covers the play time or its segment has no
        // effect.
        noneIv.setSelected(editInfo == null || editInfo.effectBean == null);
    }

    private void initFlavorsRv() {
        // Placed by constraints: both edges to the parent (id 0 is ConstraintLayout's PARENT_ID)
        // with side margins, bottom above the activity's bottom bar.
        effectFlavorsRv = new SmartRecyclerView(activity);
        //实现边缘淡化效果
        effectFlavorsRv.setHorizontalFadingEdgeEnabled(true);
        effectFlavorsRv.setFadingEdgeLength(ScreenUtils.dpToPx(20));
        // 关闭滑到边界时的越界效果
        effectFlavorsRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.bottomToTop = activity.bottomBar.getId();
        lp.setMarginStart(ScreenUtils.dpToPx(110));
        lp.setMarginEnd(ScreenUtils.dpToPx(70));
        lp.bottomMargin = ScreenUtils.dpToPx(55);
        activity.rootView.addView(effectFlavorsRv, lp);
        flavorAdapter = new FlavorAdapter();
        flavorAdapter.setSelectListener(flavorSelectListener);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) effectFlavorsRv.getItemAnimator();
        // Turning off change animations makes notifyItemChanged rebind rows without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        effectFlavorsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        effectFlavorsRv.setHasFixedSize(true);
        effectFlavorsRv.addItemDecoration(flavorAdapter.getItemDecoration());
        effectFlavorsRv.setAdapter(flavorAdapter);
    }

    private void initRecyclers() {
        // Tab text comes from each group's localized display name.
        groupAdapter = new GroupTabAdapter<EffectGroup>() {
            @Override
            protected String getItemText(EffectGroup effectGroup) {
                return effectGroup.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setItemSpacing(ScreenUtils.dpToPx(2));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) groupsRv.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        groupAdapter.setSelectListener(groupSelectListener);
        groupsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        groupsRv.setSpeed(0.5f);
        groupsRv.setAdapter(groupAdapter);

        // The same click and item listeners serve the full, favorites and last-edit data sets.
        effectAdapter = new EffectAdapter(true);
        effectAdapter.setStyle(0);
        effectAdapter.setEditMode(false);
        effectAdapter.setClickListener(effectClickListener);
        effectAdapter.setItemListener(effectItemListener);
        itemAnimator = (SimpleItemAnimator) effectsRv.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        effectsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        effectsRv.setAdapter(effectAdapter);
        effectsRv.setSpeed(0.5f);
        // Drives group-tab syncing on user drags.
        effectsRv.addOnScrollListener(effectsScrollListener);

        // Built last; it needs activity.bottomBar for its constraint.
        initFlavorsRv();
    }

    private void clearListeners() {
        if (effectAdapter != null) {
            effectAdapter.setSelectListener(null);
            effectAdapter.setItemListener(null);
        }
    }

    private void loadEffects() {
        // Loads and links groups, favorites and last edits off the UI thread, writing shared
        // fields there before any UI use.
        ThreadUtils.runBackground(() -> {
            // The last argument is true only for panelMode 17; the device-level test passes true
            // when FeatureConfig reports 2 or lower.
            List<EffectGroup> allGroups = EffectListManager.loadGroups(false, FeatureConfig.getDeviceLevel() <= 2, 1, panelMode == 17);
            groups = EffectListManager.filterGroups(allGroups, false, 1);
            EffectListManager.prepareGroups(groups);
            favoriteEffects = EffectListManager.getFavorites(allGroups, true);
            lastEditEffects = EffectListManager.getLastEdits(allGroups, true);
            hasLastEditGroup = !lastEditEffects.isEmpty();
            EffectListManager.linkBeans(groups, favoriteEffects);
            EffectListManager.linkBeans(groups, lastEditEffects);

            // 全部特效
            allEffects = new ArrayList<>();
            for (EffectGroup group : groups) {
                List<EffectBean> effectBeans = group.effectBeans;
                if (effectBeans != null) {
                    allEffects.addAll(effectBeans);
                }
            }
            // A released panel skips the UI update, but the fields are already written.
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Order: adapters get data, the none icon and tab selection reset, the feature
                // intent may select an effect, then deferred work such as relinking runs once.
                effectAdapter.setGroups(groups);
                effectAdapter.setData(allEffects);
                groupAdapter.setData(groups);
                groupAdapter.setHasLastEdit(hasLastEditGroup);
                noneIv.setSelected(true);
                groupAdapter.resetSelection();
                handleFeatureIntent();
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                }
            });
        });
    }

    /**
     * Long toast with the network error string.
     */
    public void showNetError() {
        ToastUtils.showLong(getString(R.string.net_error));
    }

    private void reportEnter() {
        EventReporter.report("effects_enter", "1.4.0");

        reportPanelEnter(panelMode);
    }

    private void reportEffectsDone() {
        EventReporter.report("effects_done", "2.8.0");

        // Counts segments per targetIndex 0..1; others and empty segments are skipped. Only index
        // 0 feeds the bucket events below.
        List<EditSegment<EffectEditInfo>> segments = SegmentPool.getInstance().getEffectSegmentList();
        int[] count = new int[2];
        List<String> effectStatTypes = new ArrayList<>(segments.size());
        boolean hasHot = false;
        boolean hasLastEdit = false;
        boolean hasFavor = false;
        for (EditSegment<EffectEditInfo> segment : segments) {
            EffectEditInfo editInfo = segment.editInfo;
            // targetIndex above 1 would overflow the two-slot count array, so those segments are
            // skipped.
            if (editInfo.targetIndex > 1 || editInfo.effectBean == null) {
                continue;
            }
            count[editInfo.targetIndex]++;
            if (editInfo.effectBean.collected) {
                hasFavor = true;
                EventReporter.report("effect_" + editInfo.effectBean.groupName + "_" + editInfo.effectBean.id + "_favor_done", "3.4.0");
            }
            if (editInfo.effectBean.lastEdit) {
                hasLastEdit = true;
            }
            if (editInfo.effectBean.isHotPackageBean()) {
                EventReporter.trackDetail("effect_popular_" + editInfo.effectBean.id + "_done", "2.5.0");
                hasHot = true;
            }
            String typeName = editInfo.effectBean.groupName +
                    "_" +
                    segment.editInfo.effectBean.id;
            EventReporter.trackDetail(String.format("effects_%s_done", typeName), "2.8.0");
            effectStatTypes.add(typeName);
            EditAnalytics.onGroupDone(editInfo.effectBean.groupName);
            EditAnalytics.onEffectDone(editInfo.effectBean.name.en);
        }

        if (hasHot) {
            EventReporter.trackDetail("effect_hot_done", "2.5.0");
        }

        if (hasLastEdit) {
            EventReporter.report("effect_lastedit_done", "3.4.0");
        }

        if (hasFavor) {
            EventReporter.report("effect_favor_done", "3.4.0");
        }

        // Buckets the track-0 count. Example: 7 segments pass "> 6" and report the
        // "effects_effect_9" event; 0 segments skip and end as the none-done report.
        boolean hasEffect = false;
        for (int i = 0; i < 1; i++) {
            if (count[i] == 0) {
                continue;
            } else if (count[i] > 30) {
                EventReporter.report("effects_effect_30max", "2.8.0");
            } else if (count[i] > 20) {
                EventReporter.report("effects_effect_30", "2.8.0");
            } else if (count[i] > 12) {
                EventReporter.report("effects_effect_20", "2.8.0");
            } else if (count[i] > 9) {
                EventReporter.report("effects_effect_12", "2.8.0");
            } else if (count[i] > 6) {
                EventReporter.report("effects_effect_9", "2.8.0");
            } else if (count[i] > 3) {
                EventReporter.report("effects_effect_6", "2.8.0");
            } else if (count[i] > 0) {
                EventReporter.report("effects_effect_3", "2.8.0");
            }
            hasEffect = true;
        }

        if (hasEffect) {
            EventReporter.report("effects_donewithedit", "2.8.0");
        } else {
            EventReporter.report("effects_none_done", "2.8.0");
        }

        reportDone(panelMode, hasEffect);
        reportDoneEvent(panelMode, hasEffect, effectStatTypes);
    }

    private void reportFlavorSet(EffectFlavor flavor) {
        EffectBean effect = selectedEffect;
        // Nothing is reported without both an effect and a flavor.
        if (effect == null || flavor == null) {
            return;
        }
        EventReporter.report(String.format("effects_%s_%s_set%s", effect.groupName, effect.id, flavor.id), "3.6.0");
    }

    private void reportEffectName() {
        EffectBean effectBean = selectedEffect;
        if (effectBean != null) {
            EditAnalytics.onEffectAdjust(effectBean.name.en);
        }
    }

    private void handleFeatureIntent() {
        // Needs the intent map, loaded groups and the adapter; any missing piece defers handling
        // to a later call.
        if (featureHandled) return;
        FeatureIntent featureIntent = activity.videoPathMap.featureIntent;
        if (featureIntent == null || featureIntent.panelMap == null || groups == null || effectAdapter == null) {
            return;
        }
        Map<String, Object> panelMap = featureIntent.panelMap;
        Object o = panelMap.get("effectBeanId");
        // Only a String value under "effectBeanId" is used.
        String effectId = o instanceof String ? (String) o : null;
        if (effectId == null) {
            return;
        }
        // The flag is set before posting, so a second call cannot queue another selection.
        featureHandled = true;
        // Posted so the list has laid out before it scrolls and selects.
        effectsRv.post(() -> {
            int targetPosition = effectAdapter.findPositionById(effectId);
            effectsRv.smoothScrollToMiddle(targetPosition);
            effectAdapter.selectById(effectId);
        });
    }

    private void saveLastEdits() {
        // Builds one LastEffectEditBean per segment with an effect and saves each under the effect
        // cache key.
        List<EditSegment<EffectEditInfo>> segmentList = SegmentPool.getInstance().getEffectSegmentList();
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            if (segment.editInfo == null || segment.editInfo.effectBean == null) {
                continue;
            }
            LastEffectEditBean lastEditInfo = new LastEffectEditBean();
            lastEditInfo.setName(segment.editInfo.effectBean.id);
            lastEditInfo.flavorId = segment.editInfo.flavorId;
            // Check order matters: each adjuster feeds only the first matching intensity field,
            // and AdjustLayerAdjuster parameters are merged in.
            for (LayerAdjuster adjuster : segment.editInfo.adjusters) {
                if (isMakeupAdjuster(adjuster)) {
                    SimpleLayerAdjuster simple = (SimpleLayerAdjuster) adjuster;
                    lastEditInfo.morphIntensity = simple.intensity;
                } else if (isLutAdjuster(adjuster)) {
                    SimpleLayerAdjuster simple = (SimpleLayerAdjuster) adjuster;
                    lastEditInfo.lutIntensity = simple.intensity;
                } else if (isMaterialAdjuster(adjuster)) {
                    SimpleLayerAdjuster simple = (SimpleLayerAdjuster) adjuster;
                    lastEditInfo.materialIntensity = simple.intensity;
                } else if (adjuster instanceof AdjustLayerAdjuster) {
                    AdjustLayerAdjuster adjust = (AdjustLayerAdjuster) adjuster;
                    lastEditInfo.adjustParameter.putAll(adjust.parameter);
                }
            }
            LastEditStore.save(LastEditStore.CacheKey.EFFECT.name(), lastEditInfo, LastEffectEditBean.class);
        }
    }

    // 历史编辑模式下，恢复上次编辑的参数
    private void applyLastEditParams(EffectEditInfo editInfo) {
        // Applies only in last-edit mode, to a bean marked lastEdit that carries saved data.
        if (editInfo == null) {
            return;
        }
        EffectBean effectBean = editInfo.effectBean;
        if (effectBean == null || !effectBean.lastEdit) {
            return;
        }
        LastEffectEditBean lastEditBean = effectBean.lastEditBean;
        if (lastEditBean == null || !inLastEditMode) {
            return;
        }
        // The saved flavor is restored only if the effect still offers it; otherwise the first
        // flavor set by applySelectedEffect stays.
        if (effectBean.flavorExist(lastEditBean.flavorId)) {
            editInfo.flavorId = lastEditBean.flavorId;
        }
        // Mirrors saveLastEdits: the same type checks in the same order map each stored value back
        // onto its adjuster.
        for (LayerAdjuster adjuster : editInfo.adjusters) {
            if (isMakeupAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.morphIntensity;
            } else if (isLutAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.lutIntensity;
            } else if (isMaterialAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.materialIntensity;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                ((AdjustLayerAdjuster) adjuster).parameter.putAll(lastEditBean.adjustParameter);
            }
        }
    }

    private boolean createSegmentAtStart() {

        // This variable holds the video duration, not a start time.
        long startTime = editor.getDuration();

        long time = 0L;
        EditSegment<EffectEditInfo> tailEffectSegment = SegmentPool.getInstance().findNextEffectSegment(0, 0);
        // The new segment spans from 0 to the start of the next track-0 segment, or to the end.
        // Example: duration 10 s, next segment at 4 s gives 0..4 s.
        long endTime = tailEffectSegment != null ? tailEffectSegment.startTime : startTime;

        if (!canAddSegment(time, endTime)) {
            return false;
        }
        // If a segment already covers 0, its settings are copied into the new span; otherwise a
        // blank track-0 info is made.
        EditSegment<EffectEditInfo> currentSegment = SegmentPool.getInstance().findContainTimeEffectSegment(time, 0);

        EditSegment<EffectEditInfo> newSegment;

        if (currentSegment != null) {
            newSegment = currentSegment.instanceCopy(false);
            newSegment.startTime = time;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = time;
            newSegment.endTime = endTime;

            EffectEditInfo newEditInfo = new EffectEditInfo();
            newEditInfo.targetIndex = 0;
            newSegment.editInfo = newEditInfo;
        }
        SegmentPool.getInstance().addEffectSegment(newSegment);
        activity.getSegmentBar().createSegment(newSegment.id, newSegment.startTime, newSegment.endTime, startTime, true);
        // The local variable shadows the field, so the field is set explicitly here.
        this.currentSegment = newSegment;
        return true;
    }

    // 选中特效
    private boolean selectEffect(int position, EffectBean effect, boolean byUser) {
        // Re-selects by play time; if nothing covers it, a segment from 0 is created, and failure
        // aborts the selection.
        activity.setHasEdit(true);
        selectSegmentAt(getCurrentTime());
        if (currentSegment == null && !createSegmentAtStart()) {
            return false;
        }
        if (currentSegment == null) {
            return false;
        }
        // 再次点击可调节的特效，进入调节
        if (selectedEffect == effect && effect != null && effect.canAdjust()) {
            // Playback stops and adjusting opens; returning false leaves the effect and history
            // unchanged.
            activity.stopVideo();
            openAdjustPanel();
            return false;
        }
        editor.getPlayTime();
        effectsRv.smoothScrollToMiddle(position);
        // Must precede applySelectedEffect, which reads selectedEffect.
        selectedEffect = effect;
        updateFilterNavState(position);
        showEffectToast();
        syncGroupWithEffect(position, effect);
        applySelectedEffect();
        updateFlavorList();
        updateNoneState();
        updateProState();
        // Recorded after the effect, flavor and pro state are applied, so the step holds the final
        // segment state.
        pushEditStep();
        updateSaveState();
        updateLandmarkHint(editor.getPlayTime());
        updateLandmarkButtons(editor.getPlayTime());
        reportEffectName();
        return true;
    }

    // 把选中的特效应用到当前片段
    private void applySelectedEffect() {
        // Without a segment there is nothing to apply.
        if (currentSegment == null) {
            return;
        }
        // A new effect starts with its first flavor and fresh adjusters built from that flavor's
        // layers. A null effect leaves the bean, flavor and adjusters all null.
        EffectFlavor firstFlavor = selectedEffect != null ? selectedEffect.getFirstFlavor(false) : null;
        List<EffectLayer> layers = firstFlavor != null ? firstFlavor.layers : null;
        List<LayerAdjuster> adjusters = layers != null ? LayerAdjusterFactory.createAdjusters(firstFlavor, layers) : null;
        currentSegment.editInfo.effectBean = selectedEffect;
        currentSegment.editInfo.flavorId = firstFlavor != null ? firstFlavor.id : null;
        currentSegment.editInfo.updateAdjusters(adjusters);
        // Saved last-edit values override the fresh defaults only in last-edit mode.
        applyLastEditParams(currentSegment.editInfo);
        requestRender();
        reportFlavorSet(firstFlavor);
    }

    private void openAdjustPanel() {
        // Showing the panel rebuilds the rows, then bar values are synced, then the segments are
        // backed up so back can undo.
        showAdjustPanel(true);
        syncAdjustBarValues();
        backupSegments();
        EventReporter.report("effects_edit", "3.6.0");
    }

    private void onGroupChanged(int position, EffectGroup group, boolean byUser) {
        // A user tap on a real group scrolls the effect list to that group's first item.
        if (byUser && group != null) {
            int groupStart = effectAdapter.getGroupStart(group.name);
            effectsRv.scrollToLeft(groupStart);
        }
        selectGroupTab(position);
        if (byUser) {
            markGroupRead(group);
        }
        if (group == null) {
            // A null group is the last-edit tab at position 0 when one exists, otherwise the
            // favorites tab.
            EventReporter.trackOnce("effect_" + (hasLastEditGroup && position == 0 ? "lastedit" : "favor"), "3.4.0");
        } else {
            EditAnalytics.onGroupClick(group.name);
        }
    }

    // 新素材包标记为已读
    private boolean markGroupRead(EffectGroup group) {
        // Returns true only when a new pack was marked, so the caller redraws tabs only then.
        if (group != null && group.newPack) {
            NewPackHelper.markRead(group.type, group.name);
            return true;
        }
        return false;
    }

    private void selectGroupTab(int position) {
        // Clamped so an index of -1 scrolls to the first tab.
        groupAdapter.changeSelectPosition(position);
        groupsRv.smoothScrollToMiddle(Math.max(position, 0));
    }

    // 选中特效时同步分组
    private void syncGroupWithEffect(int position, EffectBean effect) {
        // Only the full list maps an effect to its group tab.
        if (!inFavorMode && !inLastEditMode) {
            EffectGroup group = EffectListManager.findGroup(groups, effect);
            scrollToGroup(group);
            if (markGroupRead(group)) {
                groupAdapter.notifyDataSetChanged();
            }
        }
    }

    private void scrollToGroup(EffectGroup group) {
        if (group == null) {
            return;
        }
        // Header tabs come before the groups. Example: with 2 header tabs, group index 3 gives tab
        // 5.
        selectGroupTab(groups.indexOf(group) + groupAdapter.getHeadCount());
    }

    private EffectBean findEffectById(String id) {
        // Returns null when no group holds the id.
        EffectBean found = null;
        for (EffectGroup group : groups) {
            for (EffectBean bean : group.effectBeans) {
                if (id.equals(bean.id)) {
                    found = bean;
                    break;
                }
            }
        }
        return found;
    }

    // 用列表中的特效对象替换片段中的特效对象
    private void relinkEffectBeans() {
        // Segments restored from a step may hold other bean objects than the list does. Each is
        // swapped for the list bean with the same id, so reference comparisons and adapter
        // highlights match.
        if (allEffects != null) {
            List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
            for (EditSegment<EffectEditInfo> segment : list) {
                if (segment == null || segment.editInfo == null || segment.editInfo.effectBean == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(segment.editInfo.effectBean.id)) {
                    for (EffectBean bean : allEffects) {
                        if (bean != null && segment.editInfo.effectBean.id.equals(bean.id)) {
                            segment.editInfo.effectBean = bean;
                        }
                    }
                }
            }
        }
        // Runs even if the list is not loaded, so the panel reflects the segment.
        refreshCurrentEffect();
    }

    private void updateLandmarkHint(long time) {
        // Only the first edit info at this time decides the hint.
        List<EffectEditInfo> editInfos = new ArrayList<>(1);
        SegmentPool.getInstance().getEffectEditInfo(editInfos, time);
        EffectEditInfo editInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        // Without an effect, type 1 falls to the default branch, which hides the tip.
        int landmarkTypeInt = editInfo != null && editInfo.effectBean != null ? editInfo.effectBean.usedLandmarkType() : 1;
        switch (landmarkTypeInt) {
            case 2:
            case 6:
                float[] facePoints = BodyDetector.getFaceData(time);
                // A zero first coordinate counts as not detected; missing data shows no tip.
                boolean faceUnDetected = facePoints != null && facePoints[0] == 0f;
                // Raised by the flavor strip's height so the tip is not hidden behind it.
                showTipWithOffset(faceUnDetected && !activity.shouldHideHint(), getString(R.string.effect_identify_failed_face), -effectFlavorsRv.getHeight());
                break;
            case 3:
            case 5:
                float[] bodyPoints = BodyDetector.getBodyData(time);
                boolean bodyUnDetected = bodyPoints != null && bodyPoints[0] == 0f;
                showTipWithOffset(bodyUnDetected && !activity.shouldHideHint(), getString(R.string.effect_identify_failed_body), -effectFlavorsRv.getHeight());
                break;
            default:
                showTip(false, null);
                break;
        }
    }

    private void updateLandmarkButtons(long time) {

        List<EffectEditInfo> editInfos = new ArrayList<>(1);
        SegmentPool.getInstance().getEffectEditInfo(editInfos, time);
        EffectEditInfo editInfo = editInfos.isEmpty() ? null : editInfos.get(0);

        // With no edit info at this time the bar's landmark mode is left as it was.
        if (editInfo == null) {
            return;
        }

        boolean useFace = false;
        boolean useBody = false;
        boolean useSegment = false;

        List<EffectLayer> effectLayers = editInfo.getEffectLayers();
        if (effectLayers != null) {
            for (EffectLayer effectLayer : effectLayers) {
                // Flags accumulate over all layers: 6 sets the face and segment flags, 5 sets the
                // body and segment flags.
                if (useFace || effectLayer.landmarkType == 2
                        || effectLayer.landmarkType == 6) {
                    useFace = true;
                }
                if (useBody || effectLayer.landmarkType == 3
                        || effectLayer.landmarkType == 5) {
                    useBody = true;
                }
                if (useSegment || effectLayer.landmarkType == 4
                        || effectLayer.landmarkType == 6
                        || effectLayer.landmarkType == 5) {
                    useSegment = true;
                }
            }
        }
        // Combined modes win over single ones; with no flag set the mode is cleared.
        if (useFace && useSegment) {
            activity.getSegmentBar().setLandmarkMode(SeekBarTarget.SeekBarMode.FACE_SEGMENT, true);
        } else if (useBody && useSegment) {
            activity.getSegmentBar().setLandmarkMode(SeekBarTarget.SeekBarMode.BODY_SEGMENT, true);
        } else if (useFace) {
            activity.getSegmentBar().setLandmarkMode(SeekBarTarget.SeekBarMode.FACE, true);
        } else if (useBody) {
            activity.getSegmentBar().setLandmarkMode(SeekBarTarget.SeekBarMode.BODY, true);
        } else if (useSegment) {
            activity.getSegmentBar().setLandmarkMode(SeekBarTarget.SeekBarMode.SEGMENT, true);
        } else {
            activity.getSegmentBar().setLandmarkMode(null, true);
        }
    }

    private boolean isMaterialAdjuster(LayerAdjuster adjuster) {
        // Type sets do not overlap; callers test makeup, then LUT, then material, then
        // AdjustLayerAdjuster.
        int type = adjuster.type;
        return type == 2 || type == 3 || type == 6 || type == 8 || type == 9;
    }

    private boolean isLutAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 1 || type == 4 || type == 5 || type == 10;
    }

    private boolean isMakeupAdjuster(LayerAdjuster adjuster) {
        return adjuster.type == 11;
    }

    private void startLandmarkDetection() {
        // Scans every segment's landmark types and starts only the detectors they need.
        List<EditSegment<EffectEditInfo>> segmentList = SegmentPool.getInstance().getEffectSegmentList();
        boolean body = false;
        boolean segmentation = false;
        for (EditSegment<EffectEditInfo> segment : segmentList) {
            if (segment == null || segment.editInfo == null || segment.editInfo.effectBean == null) {
                continue;
            }
            for (Integer type : segment.editInfo.effectBean.usedLandmarkTypes()) {
                switch (type) {
                    case 3:
                        body = true;
                        break;
                    case 5:
                        body = true;
                        segmentation = true;
                        break;
                    case 4:
                    case 6:
                        segmentation = true;
                        break;
                }
            }
        }
        if (body) {
            AiBeautyManager.getInstance().detectBody();
        }
        if (segmentation) {
            AiBeautyManager.getInstance().detectSegment();
        }
    }

    private void syncAdjustBarValues() {
        // With no effect or no rows, the non-adjustable text is shown and the rows hidden.
        if (currentSegment == null || currentSegment.editInfo.effectBean == null || adjustBars.isEmpty()) {
            nonadjustableTv.setVisibility(View.VISIBLE);
            llAdjustContainer.setVisibility(View.GONE);
            return;
        }

        EffectEditInfo editInfo = currentSegment.editInfo;
        // For each bar the first matching adjuster decides; an AdjustLayerAdjuster matches any id
        // and its value is turned into a ratio over the param's min and max.
        for (Map.Entry<String, AdjustBubbleSeekBar> entry : adjustBars.entrySet()) {
            String id = entry.getKey();
            AdjustBubbleSeekBar seekBar = entry.getValue();
            float intensity = 0;
            for (LayerAdjuster adjuster : editInfo.adjusters) {
                if (isMakeupAdjuster(adjuster) && "makeup".equals(id)) {
                    intensity = ((SimpleLayerAdjuster)adjuster).intensity;
                    break;
                } else if (isLutAdjuster(adjuster) && "filter".equals(id)) {
                    intensity = ((SimpleLayerAdjuster)adjuster).intensity;
                    break;
                } else if (isMaterialAdjuster(adjuster) && "sticker".equals(id)) {
                    intensity = ((SimpleLayerAdjuster)adjuster).intensity;
                    break;
                } else if (adjuster instanceof AdjustLayerAdjuster) {
                    AdjustLayerAdjuster adjust = (AdjustLayerAdjuster) adjuster;
                    AdjustParam param = adjustParams.get(id);
                    intensity = GeometryUtil.toRatio(adjust.getParameter(id), param.min, param.max);
                    break;
                }
            }
            // Example: ratio 0.3 with a max of 100 sets progress to 30 without notifying the
            // listener.
            seekBar.setProgress((int) (intensity * seekBar.getMax()), false);
        }
    }

    private void updateAdjustBars() {
        // Expects a current segment; openAdjustPanel is reached only after selectEffect confirmed
        // one.
        EffectEditInfo editInfo = currentSegment.editInfo;
        if (editInfo == null) {
            return;
        }

        // 处理变化过的调节项
        Map<String, AdjustParam> effectParams = new HashMap<>();
        // Gathers every param the effect's adjusters expose; on a duplicate id the first one wins.
        for (LayerAdjuster adjuster : editInfo.adjusters) {
            if (adjuster.adjustParams == null) {
                continue;
            }
            for (AdjustParam parameter : adjuster.adjustParams) {
                if (!effectParams.containsKey(parameter.id)) {
                    effectParams.put(parameter.id, parameter);
                }
            }
        }
        // 找出对应的key
        List<String> removeKeys = new ArrayList<>();
        // Rows for params the new effect lacks are removed from all maps and from the container.
        for (String key : adjustParams.keySet()) {
            if (!effectParams.containsKey(key)) {
                removeKeys.add(key);
            }
        }
        // 删除
        for (String key : removeKeys) {
            AdjustBubbleSeekBar adjustBar = adjustBars.remove(key);
            LinearLayout layout = adjustLayouts.remove(key);
            barParamIds.remove(adjustBar);
            llAdjustContainer.removeView(layout);
        }

        adjustParams.clear();
        adjustParams.putAll(effectParams);
        // New params get rows; existing rows are relabelled and moved to the end, so rows follow
        // HashMap iteration order.
        for (Map.Entry<String, AdjustParam> entry : adjustParams.entrySet()) {
            if (!adjustLayouts.containsKey(entry.getKey())) {
                // 添加
                LinearLayout layout = createAdjustRow(entry.getValue());
                llAdjustContainer.addView(layout);
            } else {
                LinearLayout view = adjustLayouts.get(entry.getKey());
                TextView tv = (TextView) view.getChildAt(0);
                tv.setText(entry.getValue().displayName);
                llAdjustContainer.removeView(view);
                llAdjustContainer.addView(view);
            }
        }
    }

    private LinearLayout createAdjustRow(AdjustParam adjustParam) {
        // 容器
        LinearLayout layout = new LinearLayout(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ScreenUtils.dpToPx(20));
        lp.topMargin = ScreenUtils.dpToPx(9);
        lp.setMarginStart(ScreenUtils.dpToPx(28));
        lp.setMarginEnd(ScreenUtils.dpToPx(28));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(lp);
        // 标题
        TextView textView = new TextView(activity);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setText(adjustParam.displayName);
        textView.setTextColor(Color.parseColor("#ff928b85"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setLayoutParams(lp2);
        textView.setMinWidth(ScreenUtils.dpToPx(50));
        layout.addView(textView);
        // bar
        AdjustBubbleSeekBar adjustBar = new AdjustBubbleSeekBar(activity);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2);
        lp3.gravity = Gravity.CENTER_VERTICAL;
        lp3.setMarginStart(ScreenUtils.dpToPx(8));
        adjustBar.setLayoutParams(lp3);
        adjustBar.setSeekBarListener(adjustBarListener);
        layout.addView(adjustBar);

        // Registers the row in the three view maps that updateAdjustBars later clears.
        barParamIds.put(adjustBar, adjustParam.id);

        adjustBars.put(adjustParam.id, adjustBar);
        adjustLayouts.put(adjustParam.id, layout);
        return layout;
    }

    private void showAdjustPanel(boolean show) {
        // While adjusting, the edit controls and filter arrows are hidden; rows are rebuilt each
        // time it shows.
        adjustPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        activity.setEditControlsVisible(!show);
        setFilterVisible(!show);
        if (show) {
            updateAdjustBars();
            AnimUtil.translateY(adjustPanel, ScreenUtils.dpToPx(140), 0);
        } else {
            AnimUtil.translateY(adjustPanel, 0, ScreenUtils.dpToPx(140));
        }
    }

    private void applyAdjustIntensity(AdjustBubbleSeekBar bar, float intensity) {
        // Walks the effect's layers and fetches each adjuster by layer type; layers without one
        // are skipped.
        if (currentSegment == null || currentSegment.editInfo == null || currentSegment.editInfo.effectBean == null) {
            return;
        }
        List<EffectLayer> effectLayers = currentSegment.editInfo.getEffectLayers();
        if (effectLayers == null) {
            return;
        }
        String id = barParamIds.get(bar);
        for (EffectLayer layer : effectLayers) {
            LayerAdjuster adjuster = currentSegment.editInfo.getAdjusterByType(layer.type);
            if (adjuster == null) {
                continue;    // 该图层没有调节器
            }
            if (isMaterialAdjuster(adjuster) && !"makeup".equals(id) && !"filter".equals(id)) {
                ((SimpleLayerAdjuster)adjuster).intensity = intensity;
            }

            if (isMakeupAdjuster(adjuster) && "makeup".equals(id)) {
                ((SimpleLayerAdjuster)adjuster).intensity = intensity;
            } else if (isLutAdjuster(adjuster) && "filter".equals(id)) {
                ((SimpleLayerAdjuster)adjuster).intensity = intensity;
            } else if (isMaterialAdjuster(adjuster) && "sticker".equals(id)) {
                ((SimpleLayerAdjuster)adjuster).intensity = intensity;
            } else if (adjuster instanceof AdjustLayerAdjuster){
                // For generic adjusters the ratio is mapped into the param's min..max via
                // GeometryUtil.
                AdjustLayerAdjuster adjust = (AdjustLayerAdjuster) adjuster;
                AdjustParam parameter = adjustParams.get(id);
                adjust.setParameter(id, GeometryUtil.fromRatio(intensity, parameter.min, parameter.max));
            }
        }
        // The render is requested once, after all layers are updated.
        requestRender();
    }

    private void showTouchBlocker(boolean show) {
        // Built once, covering from the root top down to the adjust panel's top. Example: a panel
        // at screen y 1200 gives a 1200-px-tall blocker at the panel's width.
        if (blockingView == null && show) {
            blockingView = new View(activity);
            blockingView.setClickable(true);
            int[] location = new int[2];
            adjustPanel.getLocationOnScreen(location);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(adjustPanel.getWidth(), location[1]);
            lp.startToStart = 0;
            lp.topToTop = 0;
            activity.rootView.addView(blockingView, lp);
        }
        if (blockingView != null) {
            blockingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void hideTouchBlocker() {
        if (blockingView != null) {
            // Removed on panel close so the next drag measures the panel afresh.
            activity.rootView.removeView(blockingView);
            blockingView = null;
        }
    }
}
