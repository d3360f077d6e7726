/*
 * Drives a horizontal strip of camera effects, showing each EffectBean as a cell with its cover,
 * name, badges and a download icon. A null entry shows a full-screen-width placeholder cell, and
 * five invisible padding cells follow the list. Every selection path goes through prepareSelect,
 * which checks whether the effect and, when segmentCheckEnabled, the segment asset pack are ready,
 * and starts an effect download when the effect is neither downloaded nor downloading. A finished
 * download returns on the UI thread to onDownloadStateChanged, which selects the bean only if
 * currentPosition still points at it. SelectListener can veto selections, DownloadListener hears
 * download outcomes, and effectGroups maps flat positions to groups and back.
 */
package com.weltetec.xt.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;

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
import app.ui.binding.ItemDownloadBinding;
import app.billing.VipManager;
import app.config.EffectConfigUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.weltetec.xt.util.download.DownloadState.FAIL;
import static com.weltetec.xt.util.download.DownloadState.ING;
import static com.weltetec.xt.util.download.DownloadState.SUCCESS;

public class CameraEffectAdapter extends SelectableAdapter<EffectBean> {

    /**
     * Indexed by EffectType ordinal: EFFECT (0) and EMPTY (2) inflate item_camera_effect, NONE (1)
     * inflates item_collection, so this order must follow the enum declaration order.
     */
    public final List<Integer> layoutIds;
    {
        layoutIds = Arrays.asList(
                R.layout.item_camera_effect,
                R.layout.item_collection,
                R.layout.item_camera_effect
        );
    }

    /**
     * Read as one flat sequence: the effectBeans of each group follow one another, which is how
     * findGroupAt and getGroupOffset convert between positions and groups.
     */
    public List<EffectGroup> effectGroups;
    public boolean showingRecommend;
    public boolean showingCollection;
    /**
     * Switches the effect name color between white and grey and sets the placeholder's collect
     * view selected to the opposite value.
     */
    public boolean collectMode = false;

    /**
     * Position most recently passed to prepareSelect; a finished download auto-selects only if
     * this still equals its own position, so a newer tap wins over an older pending download.
     */
    public int currentPosition = -1;
    public boolean released;
    public DownloadListener downloadListener;
    public SelectListener selectListener;

    /**
     * When false, a finished download only refreshes its row and informs downloadListener, and
     * never selects.
     */
    public boolean autoSelect = true;

    // 是否考虑抠人的情况
    public boolean segmentCheckEnabled = true;

    @Override
    public void setData(List<EffectBean> data) {
        // Null input is ignored and the current items and mode flags stay as they were.
        if (data == null) {
            return;
        }
        showingRecommend = false;
        showingCollection = false;
        // Items become a fresh list, so later changes to the caller's list do not reach the
        // adapter.
        this.items = new ArrayList<>(data.size());
        items.addAll(data);
        super.setData(items);
    }

    /**
     * Reuses the existing items list in place, so setData must already have created it.
     */
    public void setCollectionData(List<EffectBean> data) {
        showingRecommend = false;
        showingCollection = true;
        items.clear();
        items.addAll(data);
        // An empty result leaves one null entry, which getItemViewType shows as the NONE
        // placeholder instead of an empty strip.
        if (data.isEmpty()) {
            items.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * Same placeholder rule as setCollectionData, but it flags the recommend view instead.
     */
    public void setRecommendData(List<EffectBean> data) {
        showingRecommend = true;
        showingCollection = false;
        items.clear();
        items.addAll(data);
        if (data.isEmpty()) {
            items.add(null);
        }
        notifyDataSetChanged();
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * shouldSelect is consulted before a selection is applied and can veto it; operatedByUser is
     * true only for item clicks. onItemFocused is called on long click.
     */
    public interface SelectListener {
        boolean shouldSelect(int pos, EffectBean bean, boolean operatedByUser);

        void onItemFocused(int pos, EffectBean bean);
    }

    public void setCollectMode(boolean collectMode) {
        this.collectMode = collectMode;
        notifyDataSetChanged();
    }

    public void setSegmentCheckEnabled(boolean enabled) {
        this.segmentCheckEnabled = enabled;
    }

    public void setEffectGroups(List<EffectGroup> effectGroups) {
        this.effectGroups = effectGroups;
    }

    /**
     * Picks the first non-null item whose id matches. An empty id or no match clears the
     * selection, but a match with no selectListener set leaves the selection unchanged.
     */
    public void selectById(String id) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            setSelectedItem(null);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            EffectBean effectBean = items.get(i);
            if (effectBean != null && id.equals(effectBean.id)) {
                if (null != selectListener) {
                    // A true result means a download is pending or in progress, so selection is
                    // deferred to onDownloadStateChanged rather than done here.
                    if (!prepareSelect(i, effectBean, false)) {
                        if (selectListener.shouldSelect(i, effectBean, false)) {
                            setSelectedItem(effectBean);
                        }
                    }
                }
                return;
            }
        }
        setSelectedItem(null);
    }

    public boolean selectNext(EffectBean currentItem) {
        if (items == null) {
            return false;
        }
        // A null current item starts from -1, so the next index is 0. For example, with three
        // items and the current one at index 2, the index equals size - 1 and the method returns
        // false. An empty list gives -1 == size - 1, also false.
        int nextIndex = currentItem == null ? -1 : indexOfItem(currentItem);
        if (nextIndex >= -1 && nextIndex != items.size() - 1) {
            nextIndex += 1;
        } else {
            return false;
        }
        EffectBean nextItem = items.get(nextIndex);
        // Returns true even when the selection is deferred by a download, so callers treat a
        // started download as handled.
        if (prepareSelect(nextIndex, nextItem, false)) {
            return true;
        }
        callSelectPosition(nextIndex);
        return true;
    }

    public boolean selectLast(EffectBean currentItem) {
        if (items == null) {
            return false;
        }
        // A null current item starts from size, so the last item is chosen (three items give index
        // 2). An index of 0 or less returns false, which also covers an empty list.
        int nextIndex = currentItem == null ? items.size() : indexOfItem(currentItem);
        if (nextIndex <= 0) {
            return false;
        }
        nextIndex -= 1;
        EffectBean nextItem = items.get(nextIndex);
        if (prepareSelect(nextIndex, nextItem, false)) {
            return true;
        }
        callSelectPosition(nextIndex);
        return true;
    }

    public boolean selectIndex(int nextIndex) {
        // Unlike selectNext and selectLast, this does not check items for null.
        if (nextIndex < 0 || nextIndex >= items.size()) {
            return false;
        }
        EffectBean nextItem = items.get(nextIndex);
        if (prepareSelect(nextIndex, nextItem, false)) {
            return true;
        }
        callSelectPosition(nextIndex);
        return true;
    }

    /**
     * Selects only when selectListener is set and approves; with no listener, nothing is selected.
     */
    public void callSelectPosition(int position) {
        if (items != null && position >= 0 && position <= items.size() - 1) {
            EffectBean bean = items.get(position);
            if (null != selectListener) {
                if (selectListener.shouldSelect(position, bean, false)) {
                    setSelectedItem(bean);
                }
            }
        }
    }

    @NonNull
    @Override
    public ClickableViewHolder<EffectBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is an EffectType ordinal and is used directly as the index into layoutIds.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);

        if (viewType == EffectType.EMPTY.ordinal()) {
            return new EmptyViewHolder(inflate);
        } else if (viewType == EffectType.NONE.ordinal()) {
            // The NONE placeholder is stretched to the screen width so it fills the strip on its
            // own.
            ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenWidth();
            inflate.setLayoutParams(layoutParams);
            return new NoneViewHolder(inflate);
        }

        return new EffectViewHolder(inflate);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list are the five padding slots from getItemCount and become EMPTY;
        // null entries become NONE.
        if (position >= items.size()) {
            return EffectType.EMPTY.ordinal();
        }
        if (items.get(position) == null) {
            return EffectType.NONE.ordinal();
        }
        return EffectType.EFFECT.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<EffectBean> holder, int position) {
        // EmptyViewHolder gets no binding, so padding positions never reach items.get, which would
        // be out of range for them.
        if (holder instanceof EffectViewHolder) {
            ((EffectViewHolder) holder).setClickListeners(position, items.get(position));
        } else if (holder instanceof NoneViewHolder) {
            ((NoneViewHolder) holder).collectView.setSelected(!collectMode);
        }
    }

    @Override
    public int getItemCount() {
        // Adds five trailing EMPTY slots after the items; no items list means zero cells.
        return items != null ? items.size() + 5 : 0;
    }

    @Override
    public void setSelectedItem(EffectBean bean) {
        // Both indices are taken before selectedItem changes, and only those two rows are
        // refreshed. Reselecting the same bean or passing null gives cur = -1, so only the old row
        // redraws. For example, moving from index 2 to index 5 refreshes rows 2 and 5.
        int old = selectedItem == null ? -1 : indexOfItem(selectedItem);
        int cur = selectedItem != bean && bean != null ? indexOfItem(bean) : -1;
        selectedItem = bean;
        if (old != -1) {
            notifyItemChanged(old);
        }
        if (cur != -1) {
            notifyItemChanged(cur);
        }
    }

    private void onDownloadProgress(int position, EffectBean bean, boolean operatedByUser, String id, long downloaded, long total, DownloadState state) {
        // In-progress ticks are dropped, and only other states are posted to the UI thread, where
        // the adapter notifications run.
        if (state == ING) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> onDownloadStateChanged(position, state, bean, operatedByUser));
    }

    /**
     * Returns true when selection must wait and false when it may go ahead. currentPosition is
     * recorded first, even for a null bean. If the effect is already downloaded but the segment
     * pack is missing and not downloading, the segment state is FAIL and the result is still
     * false.
     */
    public final boolean prepareSelect(int position, EffectBean bean, boolean operatedByUser) {
        currentPosition = position;
        if (bean == null) {
            return false;
        }
        DownloadState state = EffectConfigUtils.getDownloadState(bean);
        DownloadState segmenState = DownloadState.SUCCESS;
        // The three branches act the same: the loop stops at the first landmark type of 4, 5 or 6
        // and marks the segment ING if the pack is downloading, otherwise FAIL.
        if (segmentCheckEnabled && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            List<Integer> usedLandmarkTypes = bean.usedLandmarkTypes();
            for (Integer type : usedLandmarkTypes) {
                if (type == 4) {
                    segmenState = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT) ? ING : FAIL;
                    break;
                } else if (type == 5) {
                    segmenState = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT) ? ING : FAIL;
                    break;
                } else if (type == 6) {
                    segmenState = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT) ? ING : FAIL;
                    break;
                }
            }
        }
        if (state == ING || segmenState == DownloadState.ING) {
            return true;
        } else if (state != SUCCESS) {
            // The callback captures position and operatedByUser so that the later state change can
            // select the right bean with the original user flag.
            EffectConfigUtils.downloadEffect(bean, (id, downloaded, total, downloadState) -> {
                onDownloadProgress(position, bean, operatedByUser, id, downloaded, total, downloadState);
            });
            // Refreshes the row so the spinner shows at once.
            notifyItemChanged(position);
            return true;
        }
        return false;
    }

    private void onDownloadStateChanged(int position, DownloadState state, EffectBean bean, boolean operatedByUser) {
        // The row is always refreshed. FAIL notifies and stops, SUCCESS notifies and continues,
        // and any other state continues without a notification.
        notifyItemChanged(position);
        if (state == FAIL) {
            if (null != downloadListener) {
                downloadListener.onDownloadFailed();
            }
            return;
        } else if (state == SUCCESS) {
            if (null != downloadListener) {
                downloadListener.onDownloadSucceeded();
            }
        }

        // A later prepareSelect on another position supersedes this download, so the user's newer
        // choice is not replaced.
        if (currentPosition != position) {
            return;
        }

        // Selects only when the materials are on disk or all bundled in assets.
        if (!EffectConfigUtils.isMaterialsExistLocal(bean) && !EffectConfigUtils.allMaterialsInAssets(bean)) {
            return;
        }

        if (autoSelect && (null == selectListener || selectListener.shouldSelect(position, bean, operatedByUser))) {
            setSelectedItem(bean);
        }
    }

    /**
     * Linear search that returns the first match; null entries are skipped. An empty list, an
     * empty id or no match gives -1.
     */
    public int indexOfId(String bg_id) {
        if (items == null || items.size() == 0) {
            return -1;
        }
        if (TextUtils.isEmpty(bg_id)) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            EffectBean effectBean = items.get(i);
            if (effectBean != null && bg_id.equals(effectBean.id)) {
                return i;
            }
        }
        return -1;
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public interface DownloadListener {
        void onDownloadSucceeded();
        void onDownloadFailed();
    }

    /**
     * INVISIBLE rather than GONE, so padding cells still take up space; clicks do nothing.
     */
    public static class EmptyViewHolder extends ClickableViewHolder<EffectBean> {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setClickListeners(int index, EffectBean bean) {
        }
    }

    /**
     * collectView's selected state is set at bind time and again in setClickListeners, both as the
     * opposite of collectMode.
     */
    public class NoneViewHolder extends ClickableViewHolder<EffectBean> {

        public TextView collectView;

        public NoneViewHolder(@NonNull View itemView) {
            super(itemView);

            collectView = itemView.findViewById(R.id.tv_collect);
        }

        @Override
        public void setClickListeners(int index, EffectBean bean) {
            collectView.setSelected(!collectMode);
        }
    }

    public class EffectViewHolder extends ClickableViewHolder<EffectBean> {

        public final ItemDownloadBinding binding;

        public EffectViewHolder(@NonNull View itemView) {
            super(itemView);
            binding = ItemDownloadBinding.bind(itemView);
            binding.rootView2.setR(ScreenUtils.dpToPx(10));
        }

        @Override
        public void setClickListeners(int index, EffectBean bean) {
            super.setClickListeners(index, bean);

            // coverLoaded is kept on the bean, so after one successful load the default image is
            // not forced visible on later binds.
            if (!bean.coverLoaded) {
               binding.ivDefault.setVisibility(View.VISIBLE);
            }
            ImageLoader.ofUrl(EffectConfigUtils.getCoverPath(bean.cover))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves Glide to finish its normal handling of the
                            // failure.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            bean.coverLoaded = true;
                            binding.ivDefault.setVisibility(View.GONE);
                            // Returning false lets Glide still set the drawable into ivCover.
                            return false;
                        }
                    })
                    .into(binding.ivCover);

            binding.tvName.setText(bean.invalid ? itemView.getContext().getString(R.string.invalid) : bean.getNameByLanguage());
            binding.tvName.setTextColor(Color.parseColor(collectMode ? "#FFFFFFFF" : "#928B85"));
            // The pro badge shows only for pro effects while the feature is not open through
            // VipManager.
            binding.ivPro.setVisibility(bean.isProEffect() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
            binding.viewMask.setVisibility(isSelected(bean) ? View.VISIBLE : View.GONE);
            binding.ivAdjust.setVisibility(isSelected(bean) ? View.VISIBLE : View.GONE);

            DownloadState state = EffectConfigUtils.getDownloadState(bean);

            // Applies the same segment override as prepareSelect, so the icon matches what a tap
            // would do: a downloaded effect whose segment pack is missing and not downloading
            // still shows the download icon.
            if (segmentCheckEnabled && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                List<Integer> usedLandmarkTypes = bean.usedLandmarkTypes();
                for (Integer type : usedLandmarkTypes) {
                    if (type == 4) {
                        boolean downloading = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT);
                        state = downloading ? ING : FAIL;
                        break;
                    } else if (type == 5) {
                        boolean downloading = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT);
                        state = downloading ? ING : FAIL;
                        break;
                    } else if (type == 6) {
                        boolean downloading = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT);
                        state = downloading ? ING : FAIL;
                        break;
                    }
                }
            }
            // SUCCESS hides both icons, ING shows the rotating spinner, and any other state shows
            // the download icon.
            if (state == SUCCESS) {
                binding.ivDownloading.setVisibility(View.GONE);
                binding.ivDownload.setVisibility(View.GONE);
                binding.ivDownloading.clearAnimation();
            } else if (state == ING) {
                binding.ivDownloading.setVisibility(View.VISIBLE);
                binding.ivDownload.setVisibility(View.GONE);
                startRotateAnimation(binding.ivDownloading);
            } else {
                binding.ivDownloading.setVisibility(View.GONE);
                binding.ivDownload.setVisibility(View.VISIBLE);
                binding.ivDownloading.clearAnimation();
            }
            binding.ivCollected.setVisibility(bean.collected ? View.VISIBLE : View.GONE);

            updateItemLayout();

            // Removing before adding keeps repeated binds of the same holder from stacking
            // duplicate listeners.
            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }

        /**
         * Attaching checks the cover-loading view 200 ms later and starts it spinning if it is
         * shown. Detaching clears its animation, so an off-screen view keeps none running.
         */
        public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ThreadUtils.runOnUiThreadDelayed(() -> checkCoverLoading(v), 200);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                View cover = v.findViewById(R.id.iv_cover_loading);
                if (cover != null) {
                    cover.clearAnimation();
                }
            }
        };

        private void checkCoverLoading(View v) {
            View cover = v.findViewById(R.id.iv_cover_loading);
            if (cover != null) {
                // isShown is false unless the view and all its ancestors are visible and it is
                // attached, so hidden loaders are not animated.
                if (cover.isShown()) {
                    startRotateAnimation(cover);
                }
            }
        }

        public void updateItemLayout() {
            // The shared layout params are changed in place, and requestLayout at the end applies
            // the new width.
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (itemView instanceof RoundConstraintLayout) {
                RoundConstraintLayout rl = (RoundConstraintLayout) itemView;
                // Passes the same 2 dp value to setLR and setRR.
                float lr = ScreenUtils.dpToPx(2);
                rl.setLR(lr);
                rl.setRR(lr);
            }
            itemView.requestLayout();
        }

        public final void startRotateAnimation(View view) {
            // Clearing first keeps repeated starts from layering animations on each other.
            view.clearAnimation();
            // One full turn around the view's center per second, repeated 1000 more times (1001
            // runs in all).
            Animation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(1000);
            view.startAnimation(rotate);
        }

        @Override
        public void onItemClick(int position, EffectBean bean) {
            // Passes operatedByUser as true. When prepareSelect allows it, the materials must
            // still be local or bundled. Unlike callSelectPosition, a missing selectListener here
            // selects directly.
            if (!prepareSelect(position, bean, true)) {
                if (!EffectConfigUtils.isMaterialsExistLocal(bean) && !EffectConfigUtils.allMaterialsInAssets(bean)) {
                    return;
                }

                if (null == selectListener || selectListener.shouldSelect(position, bean, true)) {
                    setSelectedItem(bean);
                }
            }
        }

        @Override
        public void onItemLongClick(int position, EffectBean item) {
            // Runs the superclass handling first, then reports the item as focused.
            super.onItemLongClick(position, item);
            if (null != selectListener) {
                selectListener.onItemFocused(position, item);
            }
        }
    }

    /**
     * Walks the groups and subtracts each size until the position falls inside one; groups with
     * null effectBeans are skipped. For example, with sizes 3 and 4, position 5 becomes 2 and
     * lands in the second group. Negative positions and positions past the total give null.
     */
    public EffectGroup findGroupAt(int position) {
        if (effectGroups == null) {
            return null;
        }
        for (EffectGroup group : effectGroups) {
            if (group.effectBeans == null) {
                continue;
            }
            if (position >= group.effectBeans.size() || position < 0) {
                if (position < 0) {
                    return null;
                }
                position -= group.effectBeans.size();
                continue;
            }
            return group;
        }
        return null;
    }

    /**
     * Adds up the sizes of the groups before the named one: with sizes 3 and 4, the second group's
     * offset is 3. An unknown name returns the total of all sizes, and an empty name or no groups
     * returns 0. A group with null effectBeans is skipped even if its name matches.
     */
    public int getGroupOffset(String name) {
        if (TextUtils.isEmpty(name) || effectGroups == null) {
            return 0;
        }
        int offset = 0;
        for (EffectGroup group : effectGroups) {
            if (group.effectBeans == null) {
                continue;
            }
            if (name.equals(group.name)) {
                break;
            }
            offset += group.effectBeans.size();
        }
        return offset;
    }

    /**
     * The ordinals are the adapter view types and the layoutIds indices, so reordering these
     * constants changes which layout each type inflates.
     */
    public enum EffectType {
        EFFECT,
        NONE,
        EMPTY
    }
}
