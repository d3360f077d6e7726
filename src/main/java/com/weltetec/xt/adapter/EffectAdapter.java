/*
 * Backs a RecyclerView list of effects, each row showing a cover, name, pro badge, selection mask
 * and download status, with optional null placeholder rows: at position 0 a null becomes a market
 * tile when the market is enabled, and an empty effect or collection list becomes one full-width
 * empty row. Every path that selects an effect (click, id lookup, next or previous step) first
 * calls startDownloadIfNeeded, which starts or waits for the effect's download and for the segment
 * assets some landmark types need, and holds back selection until then. When a download ends, the
 * callback refreshes the row, notifies the DownloadListener, and selects the bean only if
 * selectedIndex still points at it. The SelectionListener approves selections and also receives
 * long presses and market clicks.
 */
package com.weltetec.xt.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.ClickableViewHolder;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.ContainerBindingLayout;
import app.ui.binding.ItemDownloadBinding;
import app.billing.VipManager;
import app.config.EffectConfigUtils;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Items may contain null entries that stand for placeholder rows, so every lookup over items skips
 * or special-cases nulls.
 */
public class EffectAdapter extends SelectableAdapter<EffectBean> {
    /**
     * Optional; it is told only about finished downloads, success or failure, never about
     * progress.
     */
    public DownloadListener downloadListener;
    public List<EffectGroup> groups;
    /**
     * Gap on each side of an effect row; updateItemMargins multiplies it by four at the list's
     * first and last positions.
     */
    public int itemMargin = ScreenUtils.dpToPx(2.5f);
    public SelectionListener selectionListener;
    /**
     * Position most recently passed to startDownloadIfNeeded, or -1 before any call; a finished
     * download auto-selects its bean only if this still equals that bean's position.
     */
    public int selectedIndex = -1;
    public boolean segmentEnabled = true;
    public boolean clickEnabled = true;
    /**
     * The empty-row text view is marked selected when this is false, in both onBindViewHolder and
     * CollectViewHolder.
     */
    public boolean collectSelected = false;
    /**
     * Set by setEffectList and setCollectionList and cleared by setData; while either is true, a
     * null at position 0 is shown as an empty row rather than the market tile.
     */
    public boolean isEffectList;
    public boolean isCollectionList;
    public boolean editMode = false;
    /**
     * Picks which of two background colors the market tile gets when it is bound.
     */
    public boolean marketSelected = false;
    public boolean marketEnabled = false;

    /**
     * Indexed by EffectType ordinal in onCreateViewHolder, so the order here must stay EFFECT,
     * NONE, MARKET to match the enum.
     */
    public List<Integer> layoutIds = Arrays.asList(
            R.layout.item_effect,
            R.layout.item_collection,
            R.layout.item_edit_resource_market
    );

    public EffectAdapter() {
    }

    /**
     * In edit mode the effect and empty-row layouts are swapped for their edit variants, while the
     * market layout is the same in both lists.
     */
    public EffectAdapter(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            layoutIds = Arrays.asList(
                    R.layout.item_edit_effect,
                    R.layout.item_edit_collection,
                    R.layout.item_edit_resource_market
            );
        }
    }

    /**
     * viewType is an EffectType ordinal from getItemViewType. Only the market holder gets a
     * reference to this adapter, because it is a static class; the other holders are inner classes
     * and reach the adapter directly.
     */
    @Override
    public ClickableViewHolder<EffectBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutIds.get(viewType), parent, false);
        if (viewType == EffectType.MARKET.ordinal()) {
            return new MarketViewHolder(view, this);
        } else if (viewType == EffectType.NONE.ordinal()) {
            // The empty row is stretched to the full screen width so a lone placeholder fills the
            // list instead of sitting as a narrow tile.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenWidth();
            view.setLayoutParams(layoutParams);
            return new CollectViewHolder(view);
        } else {
            return new EffectViewHolder(view);
        }
    }

    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void setSegmentEnabled(boolean enabled) {
        this.segmentEnabled = enabled;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Replaces the contents without a market placeholder. An empty list leaves a single null,
     * which getItemViewType turns into the NONE empty row.
     */
    public void setEffectList(List<EffectBean> list) {
        this.isEffectList = true;
        this.isCollectionList = false;
        this.items.clear();
        this.items.addAll(list);
        if (list.isEmpty()) {
            this.items.add(null);
        }
        notifyDataSetChanged();
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setGroups(List<EffectGroup> list) {
        this.groups = list;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    /**
     * Same as setEffectList except for which mode flag is set; an empty list also yields a single
     * null NONE row.
     */
    public void setCollectionList(List<EffectBean> list) {
        this.isEffectList = false;
        this.isCollectionList = true;
        this.items.clear();
        this.items.addAll(list);
        if (list.isEmpty()) {
            this.items.add(null);
        }
        notifyDataSetChanged();
    }

    public void setMarketEnabled(boolean marketEnabled) {
        this.marketEnabled = marketEnabled;
    }

    /**
     * Selects programmatically with fromUser false. Unlike a click, nothing is selected when no
     * SelectionListener is set, and out-of-range positions are ignored. No download check is made
     * here; callers such as selectNext run startDownloadIfNeeded first.
     */
    public void callSelectPosition(int position) {
        if (this.items == null) {
            return;
        }
        if (position >= 0 && position <= this.items.size()-1) {
            EffectBean item = this.items.get(position);
            if (this.selectionListener != null && this.selectionListener.canSelect(position, item, false)) {
                setSelectedItem(item);
            }
        }
    }

    /**
     * A null at position 0 becomes the market tile only when the market is enabled and setData
     * filled the list. Any other null, such as the single entry of an empty effect list, becomes
     * NONE, and real beans become EFFECT.
     */
    @Override
    public int getItemViewType(int position) {
        EffectBean item = this.items.get(position);
        if (item == null && position == 0 && this.marketEnabled && !this.isEffectList && !this.isCollectionList) {
            return EffectType.MARKET.ordinal();
        } else if (item == null) {
            return EffectType.NONE.ordinal();
        } else {
            return EffectType.EFFECT.ordinal();
        }
    }

    /**
     * Dispatches on holder type; effect rows are fully rebound through setClickListeners, while
     * the two placeholder types only refresh their selected look.
     */
    @Override
    public void onBindViewHolder(ClickableViewHolder<EffectBean> holder, int position) {
        if (holder instanceof EffectViewHolder) {
            ((EffectViewHolder) holder).setClickListeners(position, this.items.get(position));
        } else if (holder instanceof CollectViewHolder) {
            ((CollectViewHolder) holder).collectText.setSelected(!this.collectSelected);
        } else if (holder instanceof MarketViewHolder) {
            ((MarketViewHolder) holder).updateBackground(this.marketSelected);
        }
    }

    /**
     * A null bean counts as index -1, so the first row is the target. Example: with 5 items and
     * the bean at index 2, index 3 is tried. It returns false only when the bean is already last
     * or items is empty (size 5 gives last index 4; size 0 makes -1 equal size - 1). If the target
     * still needs its download, true is returned and selection waits for the download callback.
     */
    public boolean selectNext(EffectBean effectBean) {
        if (this.items == null) {
            return false;
        }
        int indexOfItem = effectBean == null ? -1 : indexOfItem(effectBean);
        if (indexOfItem < -1 || indexOfItem == this.items.size() - 1) {
            return false;
        }
        int nextIndex = indexOfItem + 1;
        // A pending or started download returns true without selecting; onDownloadStateChanged
        // selects later if selectedIndex still matches.
        if (startDownloadIfNeeded(nextIndex, this.items.get(nextIndex), false)) {
            return true;
        }
        callSelectPosition(nextIndex);
        return true;
    }

    /**
     * A null list is ignored and the current items stay. Otherwise both mode flags are cleared and
     * a new list is built, so the market null sits at index 0 and every real bean shifts down by
     * one.
     */
    @Override
    public void setData(List<EffectBean> list) {
        if (list == null) {
            return;
        }
        this.isEffectList = false;
        this.isCollectionList = false;
        ArrayList arrayList = new ArrayList(list.size());
        this.items = arrayList;
        if (this.marketEnabled) {
            arrayList.add(null);
        }
        this.items.addAll(list);
        super.setData(this.items);
    }

    /**
     * A null bean counts as index size, so the last row is the target. An unknown bean yields -1
     * from indexOfItem, and the first row yields 0; both return false. Example: with 5 items and a
     * null bean, index 4 is tried.
     */
    public boolean selectPrevious(EffectBean effectBean) {
        if (this.items == null) {
            return false;
        }
        int indexOfItem = effectBean == null ? this.items.size() : indexOfItem(effectBean);
        if (indexOfItem <= 0) {
            return false;
        }
        int previousIndex = indexOfItem - 1;
        if (startDownloadIfNeeded(previousIndex, this.items.get(previousIndex), false)) {
            return true;
        }
        callSelectPosition(previousIndex);
        return true;
    }

    /**
     * An empty id or an id not in the list clears the selection; only the first matching bean is
     * considered.
     */
    public void selectEffectById(String effectId) {
        List<EffectBean> list = this.items;
        if (list == null || list.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(effectId)) {
            setSelectedItem(null);
            return;
        }
        int i = 0;
        while (true) {
            if (i >= this.items.size()) {
                setSelectedItem(null);
                break;
            }
            EffectBean effectBean = items.get(i);
            if (effectBean != null && effectId.equals(effectBean.id)) {
                // Because of short-circuiting, without a SelectionListener no download is started
                // and nothing is selected. If a download starts, selection is left to
                // onDownloadStateChanged.
                if (this.selectionListener != null && !startDownloadIfNeeded(i, effectBean, false) && this.selectionListener.canSelect(i, effectBean, false)) {
                    setSelectedItem(effectBean);
                    return;
                }
                return;
            }
            i++;
        }
    }

    /**
     * Refreshes the rows of both the old and the new selection so their masks update. Passing null
     * clears the selection.
     */
    @Override
    public void setSelectedItem(EffectBean effectBean) {
        EffectBean previousItem = this.selectedItem;
        int previousIndex = previousItem != null ? indexOfItem(previousItem) : -1;
        // Reselecting the current bean gives newIndex -1, but its row is still refreshed through
        // previousIndex.
        int newIndex = this.selectedItem != effectBean && effectBean != null ? indexOfItem(effectBean) : -1;
        this.selectedItem = effectBean;
        if (previousIndex != -1) {
            notifyItemChanged(previousIndex);
        }
        if (newIndex != -1) {
            notifyItemChanged(newIndex);
        }
    }

    /**
     * Returns true when the caller must not select yet, because either the effect or the needed
     * segment assets are still downloading, or because an effect download has just been started.
     * Returns false for a null bean, or when the effect's own download state is SUCCESS.
     */
    public final boolean startDownloadIfNeeded(int position, EffectBean bean, boolean fromUser) {
        // Recorded before the null check, so even a placeholder position replaces any earlier
        // pending position and stops an older download from auto-selecting.
        this.selectedIndex = position;
        if (bean == null) {
            return false;
        }
        DownloadState downloadState = EffectConfigUtils.getDownloadState(bean);
        DownloadState segmentDownloadState = DownloadState.SUCCESS;
        // The segment check runs only when segment support is on and those assets are missing. The
        // first matching landmark type decides between ING (assets currently downloading) and
        // FAIL.
        if (this.segmentEnabled && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            Iterator<Integer> it = bean.usedLandmarkTypes().iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                if (!hasNext) {
                    break;
                }
                Integer type = it.next();
                // landmark types 4, 5 and 6 depend on the segment assets
                if (type == 4 || type == 5 || type == 6) {
                    if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                        segmentDownloadState = DownloadState.ING;
                    } else {
                        segmentDownloadState = DownloadState.FAIL;
                    }
                    break;
                }
            }
        }
        DownloadState downloadING = DownloadState.ING;
        // A segment state of FAIL does not block here: an already downloaded effect still returns
        // false, and a missing one starts its own download.
        if (downloadState != downloadING && segmentDownloadState != downloadING) {
            if (downloadState == DownloadState.SUCCESS) {
                return false;
            }
            // Progress goes to onDownloadProgress with the original position, bean and fromUser
            // captured. The row is then refreshed so it shows the spinner.
            EffectConfigUtils.downloadEffect(bean, (url, currentSize, totalSize, state) -> onDownloadProgress(position, bean, fromUser, url, currentSize, totalSize, state));
            notifyItemChanged(position);
        }
        return true;
    }

    /**
     * Intermediate ING callbacks are dropped; only end states are handled.
     */
    private void onDownloadProgress(final int position, final EffectBean bean, final boolean fromUser, String url, long currentSize, long totalSize, final DownloadState downloadState) {
        if (downloadState == DownloadState.ING) {
            return;
        }
        // End states are passed through ThreadUtils.runOnUiThread before any adapter notification
        // or listener call.
        ThreadUtils.runOnUiThread(() -> onDownloadStateChanged(position, downloadState, bean, fromUser));
    }

    /**
     * FAIL refreshes the row, notifies the listener and stops. SUCCESS also notifies the listener,
     * then continues to auto-select.
     */
    private void onDownloadStateChanged(int position, DownloadState state, EffectBean bean, boolean fromUser) {
        notifyItemChanged(position);
        if (state == DownloadState.FAIL) {
            DownloadListener downloadListener = this.downloadListener;
            if (downloadListener != null) {
                downloadListener.onDownloadFail();
            }
            return;
        } else if (state == DownloadState.SUCCESS) {
            DownloadListener downloadListener2 = this.downloadListener;
            if (downloadListener2 != null) {
                downloadListener2.onDownloadSuccess();
            }
        }
        // Auto-select happens only if this is still the most recent requested position and the
        // materials exist locally or are all bundled in assets. Example: a user taps item 3, then
        // item 5 while item 3 is downloading; item 3's success only refreshes its row.
        if (this.selectedIndex != position || (!EffectConfigUtils.isMaterialsExistLocal(bean) && !EffectConfigUtils.allMaterialsInAssets(bean))) {
            return;
        }
        if (this.clickEnabled) {
            SelectionListener selectionListener = this.selectionListener;
            // A missing SelectionListener counts as approval here, unlike in callSelectPosition.
            if (selectionListener == null || selectionListener.canSelect(position, bean, fromUser)) {
                setSelectedItem(bean);
            }
        }
    }

    /**
     * Returns -1 for a null or empty list, an empty id, or no match; null placeholder entries are
     * skipped. The index is an adapter position, so a market placeholder shifts it by one.
     */
    public int indexOfEffect(String effectId) {
        List<EffectBean> list = this.items;
        if (list != null) {
            if (list.size() == 0) {
                return -1;
            }
            if (TextUtils.isEmpty(effectId)) {
                return -1;
            }
            for (int i = 0; i < this.items.size(); i++) {
                EffectBean effectBean = this.items.get(i);
                if (effectBean != null && effectId.equals(effectBean.id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The position is counted over the groups' bean lists joined end to end, starting at 0, with
     * no market offset; groups with null lists are skipped. Example: with group sizes 3 and 5,
     * position 4 fails the first group, becomes 1, and returns the second group.
     */
    public EffectGroup findGroupByPosition(int position) {
        if (this.groups == null) {
            return null;
        }
        for (EffectGroup group : this.groups) {
            if (group.effectBeans != null) {
                if (position < group.effectBeans.size() && position >= 0) {
                    return group;
                } else if (position < 0) {
                    return null;
                }
                // Moves the position into the next group's range.
                position -= group.effectBeans.size();
            }
        }
        return null;
    }

    /**
     * Returns the adapter position of the named group's first bean, or 0 for an empty name or no
     * groups. Example: with the market enabled and groups A(3) and B(5), "B" gives 1 + 3 = 4. An
     * unknown name gives the total count, here 9.
     */
    public int positionOfGroup(String name) {
        if (TextUtils.isEmpty(name) || this.groups == null) {
            return 0;
        }
        // Starts at 1 to step over the market placeholder that setData puts at index 0.
        int position = this.marketEnabled ? 1 : 0;
        for (EffectGroup group : this.groups) {
            if (group.effectBeans != null) {
                if (name.equals(group.name)) {
                    break;
                }
                position += group.effectBeans.size();
            }
        }
        return position;
    }

    /**
     * canSelect gates every selection path. It is also called for market clicks with position 0
     * and a null bean, where its result is ignored.
     */
    public interface SelectionListener {
        boolean canSelect(int position, EffectBean effectBean, boolean fromUser);

        void onLongPress(int position, EffectBean effectBean);
    }

    /**
     * Called only from onDownloadStateChanged, after the row has been refreshed.
     */
    public interface DownloadListener {
        void onDownloadSuccess();

        void onDownloadFail();
    }

    /**
     * Static holder for the market tile; it keeps the adapter reference so its click can reach the
     * SelectionListener.
     */
    public static class MarketViewHolder extends ClickableViewHolder<EffectBean> {
        public EffectAdapter adapter;
        public ContainerBindingLayout binding;

        public MarketViewHolder(View view, EffectAdapter effectAdapter) {
            super(view);
            this.adapter = effectAdapter;
            this.binding = ContainerBindingLayout.bind(view);
            // The margins are mirrored for right-to-left locales, so the 15dp gap is always on the
            // leading edge and 3dp on the trailing edge.
            ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (LanguageUtils.isRtlLocale()) {
                marginLayoutParams.leftMargin = ScreenUtils.dpToPx(3.0f);
                marginLayoutParams.rightMargin = ScreenUtils.dpToPx(15.0f);
            } else {
                marginLayoutParams.leftMargin = ScreenUtils.dpToPx(15.0f);
                marginLayoutParams.rightMargin = ScreenUtils.dpToPx(3.0f);
            }
            view.setLayoutParams(marginLayoutParams);
            // The tile is never selected through the adapter; the click is only reported to the
            // listener as position 0 with a null bean and fromUser true.
            view.setOnClickListener((v) -> {
                if (effectAdapter != null && effectAdapter.selectionListener != null) {
                    effectAdapter.selectionListener.canSelect(0, null, true);
                }
            });
        }

        /**
         * Chooses between two fixed colors; marketSelected from the adapter decides which one.
         */
        public void updateBackground(boolean selected) {
            if (selected) {
                this.binding.viewBg.setBackgroundColor(Color.parseColor("#2a2a2a"));
            } else {
                this.binding.viewBg.setBackgroundColor(Color.parseColor("#e3dcd5"));
            }
        }
    }

    /**
     * Holder for the full-width empty row created for NONE view types.
     */
    public class CollectViewHolder extends ClickableViewHolder<EffectBean> {
        public TextView collectText;

        public CollectViewHolder(View view) {
            super(view);
            this.collectText = (TextView) view.findViewById(R.id.tv_collect);
        }

        /**
         * Mirrors onBindViewHolder: the text view is selected when collectSelected is false.
         */
        @Override
        public void setClickListeners(int position, EffectBean effectBean) {
            TextView textView = this.collectText;
            boolean isCollectSelected = !EffectAdapter.this.collectSelected;
            textView.setSelected(isCollectSelected);
        }
    }

    /**
     * Ordinals double as RecyclerView view types and as indexes into layoutIds.
     */
    public enum EffectType {
        EFFECT,
        NONE,
        MARKET
    }


    /**
     * Inner holder for real effect rows, bound through setClickListeners with the adapter's
     * selection and download state.
     */
    public class EffectViewHolder extends ClickableViewHolder<EffectBean> {
        public final ItemDownloadBinding binding;

        /**
         * Restarts the cover spinner when a recycled row comes back on screen, because detaching
         * clears its animation.
         */
        public View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Waits 200 ms and checks isShown so the animation starts only if the loading view
                // is actually visible by then.
                ThreadUtils.runOnUiThreadDelayed(() -> {
                    View ivCoverLoading = v.findViewById(R.id.iv_cover_loading);
                    if (ivCoverLoading != null && ivCoverLoading.isShown()) {
                        startLoadingAnimation(ivCoverLoading);
                    }
                }, 200);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                View ivCoverLoading = v.findViewById(R.id.iv_cover_loading);
                if (ivCoverLoading != null) {
                    ivCoverLoading.clearAnimation();
                }
            }
        };

        public EffectViewHolder(View view) {
            super(view);
            this.binding = ItemDownloadBinding.bind(view);
            binding.rootView2.setR(ScreenUtils.dpToPx(10));
        }

        /**
         * Full bind of one effect row. It expects a non-null bean, which getItemViewType
         * guarantees by sending nulls to the placeholder holders.
         */
        @Override
        public void setClickListeners(int position, EffectBean bean) {
            super.setClickListeners(position, bean);
            // coverLoaded is kept on the bean, so rows whose cover already loaded once skip the
            // default placeholder when rebound.
            if (!bean.coverLoaded) {
                this.binding.ivDefault.setVisibility(View.VISIBLE);
            }
            // Both callbacks return false, so Glide still handles the result and puts the loaded
            // drawable into ivCover itself.
            ImageLoader.ofUrl(EffectConfigUtils.getCoverPath(bean.cover)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                // Marks the bean so later binds don't show the default image again, and hides the
                // default image now.
                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    bean.coverLoaded = true;
                    binding.ivDefault.setVisibility(View.GONE);
                    return false;
                }
            }).into(this.binding.ivCover);
            this.binding.tvName.setText(bean.invalid ? itemView.getContext().getString(R.string.invalid)
                : bean.getNameByLanguage());
            // The pro badge shows only for pro effects while the VIP feature is not open.
            this.binding.ivPro.setVisibility(bean.isProEffect() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
            this.binding.viewMask.setVisibility(isSelected(bean) ? View.VISIBLE : View.GONE);
            this.binding.ivAdjust.setVisibility(isSelected(bean) ? View.VISIBLE : View.GONE);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            if (!TextUtils.isEmpty(bean.colorStr)) {
                int color = Color.parseColor(bean.colorStr);
                this.binding.tvName.setBackgroundColor(color);
            }
            // Repeats the segment check from startDownloadIfNeeded so the icon matches what a
            // click would do; here FAIL shows the download icon.
            DownloadState downloadState = EffectConfigUtils.getDownloadState(bean);
            if (segmentEnabled && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                for (Integer landmarkType : bean.usedLandmarkTypes()) {
                    if (landmarkType == 4 || landmarkType == 5 || landmarkType == 6) {
                        if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                            downloadState = DownloadState.ING;
                        } else {
                            downloadState = DownloadState.FAIL;
                        }
                        break;
                    }
                }
            }
            // SUCCESS hides both icons. ING shows the spinning icon. Any other state shows the
            // download icon and stops the spinner.
            if (downloadState == DownloadState.SUCCESS) {
                this.binding.ivDownloading.setVisibility(View.GONE);
                this.binding.ivDownload.setVisibility(View.GONE);
                this.binding.ivDownloading.clearAnimation();
            } else if (downloadState == DownloadState.ING) {
                this.binding.ivDownloading.setVisibility(View.VISIBLE);
                this.binding.ivDownload.setVisibility(View.GONE);
                // 恢复动画
                startLoadingAnimation(this.binding.ivDownloading);
            } else {
                this.binding.ivDownloading.setVisibility(View.GONE);
                this.binding.ivDownload.setVisibility(View.VISIBLE);
                this.binding.ivDownloading.clearAnimation();
            }
            if (bean.collected) {
                this.binding.ivCollected.setVisibility(View.VISIBLE);
            } else {
                this.binding.ivCollected.setVisibility(View.GONE);
            }
            updateItemMargins(position);
            // Removing before adding keeps exactly one registration of the listener across
            // repeated binds of the same holder.
            this.itemView.removeOnAttachStateChangeListener(attachStateListener);
            this.itemView.addOnAttachStateChangeListener(attachStateListener);
        }

        /**
         * Example: with itemMargin 5 px, the first row gets 20 px on the left and 5 px on the
         * right, and a middle row gets 5 px on both sides.
         */
        public void updateItemMargins(int position) {
            int margin = EffectAdapter.this.itemMargin;
            int marginLeft = EffectAdapter.this.isFirst(position) ? EffectAdapter.this.itemMargin * 4 : margin;
            int marginRight = EffectAdapter.this.isLast(position) ? EffectAdapter.this.itemMargin * 4 : margin;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
            layoutParams.leftMargin = marginLeft;
            layoutParams.rightMargin = marginRight;
            // Only round layouts get their left and right corner radii set to 2dp.
            if (this.itemView instanceof RoundConstraintLayout) {
                RoundConstraintLayout roundConstraintLayout = (RoundConstraintLayout) this.itemView;
                float dpToPx = ScreenUtils.dpToPx(2);
                roundConstraintLayout.setLR(dpToPx);
                roundConstraintLayout.setRR(dpToPx);
            }
            this.itemView.requestLayout();
        }

        /**
         * A click that starts or waits on a download stops here; selection is then left to the
         * download callback.
         */
        @Override
        public void onItemClick(int position, EffectBean bean) {
            if (startDownloadIfNeeded(position, bean, true)) {
                return;
            }
            // Even a downloaded effect is ignored unless its materials are on disk or all present
            // in assets.
            if (!EffectConfigUtils.isMaterialsExistLocal(bean) && !EffectConfigUtils.allMaterialsInAssets(bean)) {
                return;
            }
            // With no SelectionListener the click selects directly.
            if (selectionListener == null || selectionListener.canSelect(position, bean, true)) {
                EffectAdapter.this.setSelectedItem(bean);
            }
        }

        /**
         * The base long-click runs first, then the press is forwarded to the SelectionListener if
         * one is set.
         */
        @Override
        public void onItemLongClick(int position, EffectBean effectBean) {
            super.onItemLongClick(position, effectBean);
            if (EffectAdapter.this.selectionListener != null) {
                EffectAdapter.this.selectionListener.onLongPress(position, effectBean);
            }
        }

        /**
         * Clearing first keeps a restart from stacking animations. Each turn takes 1 s around the
         * view's own center (type 1 is Animation.RELATIVE_TO_SELF), repeated 1000 times.
         */
        public final void startLoadingAnimation(View imageView) {
            imageView.clearAnimation();
            RotateAnimation rotation = new RotateAnimation(0f, 360f, 1, 0.5f, 1, 0.5f);
            rotation.setDuration(1000);
            rotation.setRepeatCount(1000);
            imageView.startAnimation(rotation);
        }
    }
}
