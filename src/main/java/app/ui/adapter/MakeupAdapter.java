/*
 * Lists makeup looks for one cosmetic group, optionally led by a placeholder slot, and gates
 * selection on whether each look's resources are on the device. A tap or a selectMakeup call first
 * passes through selectOrDownload, which either allows immediate selection or starts a download
 * and repaints the row. The download callback hops to the UI thread and, if the same position is
 * still the one last requested, reports success and may auto-select. requestedPosition is the
 * shared state that ties a finished download to the latest request. Looks are drawn by
 * MakeupViewHolder, while the placeholder slot uses MarketViewHolder.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.ResourceUseManager;
import app.billing.VipManager;
import app.config.CosmeticResources;
import app.util.ColorUtils;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public class MakeupAdapter extends SelectableAdapter<MakeupBean> {
    /**
     * Told about finished downloads: onDownloadFailed on any failure, onDownloaded only when the
     * finished item is still the requested position.
     */
    public DownloadListener downloadListener;
    /**
     * Decides whether a selected look shows the restore icon, and receives taps on an already
     * selected look.
     */
    public LockListener lockListener;
    /**
     * Position passed to the most recent selectOrDownload call, -1 before any call; a finished
     * download selects its item only if this still equals its position.
     */
    public int requestedPosition = -1;
    /**
     * Used only by isGroupStart to work out where each group's looks begin in the flat list.
     */
    public List<CosmeticGroup> cosmeticGroups;
    /**
     * When true, setCosmeticGroup prepends a placeholder bean and position 0 is drawn as the
     * market row. It must be set before setCosmeticGroup, because the list is built there.
     */
    public boolean showNone = false;
    /**
     * When false, a finished download still notifies downloadListener but does not select the
     * item.
     */
    public boolean autoSelect = true;

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    // 设置当前列表为指定CosmeticGroup的样式
    public void setCosmeticGroup(CosmeticGroup cosmeticGroup) {
        // A new list is built on every call. The placeholder is a fresh bean with id 1; it is
        // never bound by MakeupViewHolder, because getItemViewType routes position 0 to the market
        // layout while showNone is set.
        List<MakeupBean> list = new LinkedList<>();
        if (showNone) {
            MakeupBean makeupBean = new MakeupBean();
            makeupBean.id = 1;
            list.add(makeupBean);
        }
        if (cosmeticGroup != null && cosmeticGroup.makeupBeans != null) {
            list.addAll(cosmeticGroup.makeupBeans);
        }
        super.setData(list);
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setLockListener(LockListener listener) {
        this.lockListener = listener;
    }

    public void setShowNone(boolean showNone) {
        this.showNone = showNone;
    }

    public void setCosmeticGroups(List<CosmeticGroup> cosmeticGroups) {
        this.cosmeticGroups = cosmeticGroups;
    }

    /**
     * Selects by index with clickByUser false. Unlike selectMakeup it skips the download gate, so
     * the resources should already be present. Out-of-range positions clear the selection.
     */
    public void callSelectPosition(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            super.setSelectedItem(null);
            return;
        }
        MakeupBean bean = items.get(position);
        if (listener == null || listener.onBeforeSelect(position, bean, false)) {
            super.setSelectedItem(bean);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is used only for the leading placeholder slot; onCreateViewHolder relies on
        // exactly these two values.
        if (showNone && position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public ClickableViewHolder<MakeupBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_edit_resource_market, parent, false);
            return new MarketViewHolder(view);
        } else {
            View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_makeup, parent, false);
            return new MakeupViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<MakeupBean> holder,
                                 int position) {
        if (holder instanceof MakeupViewHolder) {
            MakeupViewHolder makeupHolder = (MakeupViewHolder) holder;
            makeupHolder.bind(position, items.get(position));
        } else if (holder instanceof MarketViewHolder) {
            MarketViewHolder marketHolder = (MarketViewHolder) holder;
            marketHolder.bind(position, items.get(position));
        }
    }

    /**
     * Order matters: a null or unknown bean is ignored, and re-selecting is a no-op. Looks for
     * which isNoneBean is false must then pass the download gate before the listener can veto.
     * Example: a look whose materials are still downloading stops at the gate and is selected
     * later from onDownloadStateChanged, if it is still the requested one.
     */
    public void selectMakeup(MakeupBean bean, boolean clickByUser) {
        int selectedPosition = indexOfItem(bean);
        if (bean == null || selectedPosition < 0) {
            return;
        }
        if (bean != null && isSelected(bean)) {
            // 已经被选中的，就不在触发了
            return;
        }

        if (!bean.isNoneBean()) {
            if (selectOrDownload(selectedPosition, bean, clickByUser)) {
                // 不能被直接选中
                return;
            }
        }

        if (listener == null || listener.onBeforeSelect(selectedPosition, bean, clickByUser)) {
            super.setSelectedItem(bean);
        }
    }

    /**
     * @return true：已点击效果还在在下载中或者下载失败了
     */
    public final boolean selectOrDownload(int position, MakeupBean bean, boolean clickByUser) {
        // Set before the null check, so any new request, even one that returns early, makes older
        // pending downloads stale.
        this.requestedPosition = position;
        if (bean == null) {
            return false;
        }
        DownloadState materialsState = CosmeticResources.getBeanDownloadState(bean);
        DownloadState segmentState = DownloadState.SUCCESS;
        // Looks in the "contacts" group also need the segmentation asset; while it is missing, it
        // counts as downloading or failed depending on AssetsDeliveryManager.
        if (TextUtils.equals("contacts", bean.groupName)) {
            if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                    // 下载中
                    segmentState = DownloadState.ING;
                } else {
                    // 未下载
                    segmentState = DownloadState.FAIL;
                }
            }
        }

        // Segment state changes the outcome only when it is ING; otherwise materialsState decides.
        // SUCCESS returns false so the caller selects at once. Any other state starts a download
        // whose callback is bound to this position, bean and clickByUser, and repaints the row so
        // bind shows the new state.
        if (materialsState == DownloadState.ING || segmentState == DownloadState.ING) {
            // 下载中
            notifyItemChanged(position);
            return true;
        } else if (materialsState == DownloadState.SUCCESS) {
            // 已下载，可被直接选中
            return false;
        } else {
            // 未下载，开始下载
            CosmeticResources.downloadBeanResources(bean, (path, savedSize, totalSize, state) -> {
                onDownloadProgress(position, bean, clickByUser, path, savedSize, totalSize, state);
            });
            notifyItemChanged(position);
            return true;
        }
    }

    private void onDownloadProgress(int position, MakeupBean bean, boolean clickByUser,
                                    String path, long savedSize, long totalSize, DownloadState state) {
        // Intermediate progress updates are dropped; only terminal states continue, and they are
        // posted to the UI thread before touching the adapter.
        if (state == DownloadState.ING) {
            // 下载中
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            onDownloadStateChanged(position, state, bean, clickByUser);
        });
    }

    private void onDownloadStateChanged(int position, DownloadState state, MakeupBean bean, boolean clickByUser) {
        // Repaints first so the row's indicators match the outcome either way. Failure is reported
        // even when the user has since moved to another look.
        notifyItemChanged(position);
        if (state == DownloadState.FAIL) {
            // 下载失败
            if (downloadListener != null) {
                downloadListener.onDownloadFailed();
            }
            return;
        }
        // Example: tapping position 3 starts a download, then tapping position 5 sets
        // requestedPosition to 5. When 3 finishes, 3 != 5, so it is only repainted, not reported
        // or selected.
        if (requestedPosition != position) {
            // 点击的效果变了，就不选中
            return;
        }
        // Presence is rechecked on disk or in the bundled assets rather than taken from the
        // reported state; usage is marked on success and again when the item is selected.
        if (CosmeticResources.isMaterialsDownloaded(bean) || CosmeticResources.isMaterialsInAssets(bean)) {
            // 资源下载完毕，选中
            ResourceUseManager.markUsed(bean);
            if (downloadListener != null) {
                downloadListener.onDownloaded(bean);
            }
            if (autoSelect) {
                if (listener == null || listener.onBeforeSelect(position, bean, clickByUser)) {
                    super.setSelectedItem(bean);
                    ResourceUseManager.markUsed(bean);
                }
            }
        }
    }

    public interface DownloadListener {
        // 资源下载成功
        void onDownloaded(MakeupBean bean);

        // 资源下载失败
        void onDownloadFailed();
    }

    /**
     * isUnlocked picks the restore icon over the selected image for a selected look; onLockedClick
     * runs when an already selected look is tapped while isUnlocked returns true.
     */
    public interface LockListener {
        boolean isUnlocked(MakeupBean makeupBean);

        void onLockedClick(MakeupBean makeupBean);
    }

    /**
     * Linear scan returning the first index with the id, skipping null entries; negative ids and a
     * null list give -1.
     */
    public int indexOfId(int id) {
        if (items == null) {
            return -1;
        }
        if (id < 0) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            MakeupBean makeupBean = items.get(i);
            if (makeupBean != null && makeupBean.id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as indexOfId, but returns the bean itself, or null when no item has the id.
     */
    public MakeupBean findById(int id) {
        if (items == null) {
            return null;
        }
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            MakeupBean makeupBean = items.get(i);
            if (makeupBean.id == id) {
                return makeupBean;
            }
        }
        return null;
    }

    /**
     * Bounds-checked lookup that returns null instead of throwing.
     */
    public MakeupBean getItem(int position) {
        if (position < 0 || items == null || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Shifts the position down by one, and by one more when the placeholder is shown, then
     * subtracts each group's size until the index reaches 0 (a group start) or goes negative.
     * Groups with a null bean list add nothing to the count. Example: no placeholder, groups of 3
     * and 2; position 4 gives index 3, which is 0 after the first group, so the result is true.
     */
    public boolean isGroupStart(int position) {
        int index = position - 1;
        if (showNone) {
            index--;
        }
        if (cosmeticGroups == null) {
            return false;
        }
        for (CosmeticGroup cosmeticGroup : cosmeticGroups) {
            if (index == 0) {
                return true;
            } else if (index < 0) {
                return false;
            }
            if (cosmeticGroup != null && cosmeticGroup.makeupBeans != null) {
                index -= cosmeticGroup.makeupBeans.size();
            }
        }
        return false;
    }

    /**
     * The item list must be non-null when this is called.
     */
    public boolean isLastPosition(int i) {
        return i == items.size() - 1;
    }

    public boolean isShowNone() {
        return showNone;
    }

    public class MarketViewHolder extends ClickableViewHolder<MakeupBean> {

        /**
         * Gives the market row a 15dp margin on its leading side and 3dp on its trailing side,
         * mirrored for RTL locales.
         */
        public MarketViewHolder(@NonNull View itemView) {
            super(itemView);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (LanguageUtils.isRtlLocale()) {
                layoutParams.leftMargin = ScreenUtils.dpToPx(3);
                layoutParams.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(15);
                layoutParams.rightMargin = ScreenUtils.dpToPx(3);
            }
            itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void bind(int position, MakeupBean item) {
            super.bind(position, item);
        }

        @Override
        public void onItemClick(int position, MakeupBean item) {
            // Tapping the market row only notifies the listener with clickByUser true; its return
            // value is ignored, and the row is never selected here.
            if (listener != null) {
                listener.onBeforeSelect(position, item, true);
            }
        }
    }

    public class MakeupViewHolder extends ClickableViewHolder<MakeupBean> {

        public RoundConstraintLayout container;
        public ImageView makeupImage;
        public ImageView noneImage;
        public ImageView selectedImage;
        public TextView nameText;
        public View colorBar;

        public ImageView proBadge;
        public ImageView downloadIcon;
        public ImageView downloadingIcon;
        public ImageView defaultImage;
        public ImageView restoreIcon;

        /**
         * Position of the most recent bind; the Glide callbacks compare against it so that a
         * recycled holder ignores results for an earlier position.
         */
        public int position;

        public MakeupViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container_view);
            makeupImage = itemView.findViewById(R.id.iv_makeup);
            noneImage = itemView.findViewById(R.id.iv_none);
            selectedImage = itemView.findViewById(R.id.iv_selected);
            nameText = itemView.findViewById(R.id.tv_name);
            colorBar = itemView.findViewById(R.id.tv_bot_color);
            proBadge = itemView.findViewById(R.id.iv_pro);
            downloadIcon = itemView.findViewById(R.id.iv_download);
            downloadingIcon = itemView.findViewById(R.id.iv_downloading);
            defaultImage = itemView.findViewById(R.id.ivDefault);
            restoreIcon = itemView.findViewById(R.id.iv_restore);
        }

        @Override
        public void bind(int position, MakeupBean item) {
            super.bind(position, item);
            this.position = position;

            defaultImage.setVisibility(View.INVISIBLE);
            // Id 0 marks the none look: it shows the none icon in its selected or unselected form
            // and hides all download indicators.
            if (item.id == 0) {
                nameText.setText(item.displayName.getShowText());
                nameText.setTextColor(Color.parseColor("#FFFFFF"));
                noneImage.setImageResource(isSelected(item) ? R.drawable.cam_tab_btn_none_s : R.drawable.cam_tab_btn_none);
                selectedImage.setImageResource(!isSelected(item) ? R.drawable.cam_tab_btn_none : R.drawable.cam_tab_btn_none_s);
                if (isSelected(item)) {
                    colorBar.setBackgroundColor(Color.parseColor("#CE8E53"));
                } else {
                    colorBar.setBackgroundColor(Color.parseColor("#CFC7BF"));
                }

                noneImage.setVisibility(View.VISIBLE);
                makeupImage.setVisibility(View.GONE);
                this.downloadingIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);

                restoreIcon.setVisibility(View.GONE);
            } else {
                String coverUrl = CosmeticResources.getCoverLocalPath(item);
                Glide.with(itemView.getContext()).load(coverUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Example: a holder bound to 4 starts a load and is rebound to 9, then the
                        // load for 4 fails; 9 != 4, so the fallback image stays hidden. Returning
                        // false leaves Glide's default handling of the target in place.
                        if (MakeupViewHolder.this.position == position) {
                            defaultImage.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        if (MakeupViewHolder.this.position == position) {
                            defaultImage.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                }).into(makeupImage);
                nameText.setText(item.displayName.getShowText());
                nameText.setTextColor(Color.parseColor("#FFFFFF"));
                // colorStr must be a string Color.parseColor accepts, or bind throws. The same
                // color tints the selected overlay and the restore icon at alpha 153.
                int color = Color.parseColor(item.colorStr);
                colorBar.setBackgroundColor(color);
                selectedImage.setBackgroundColor(ColorUtils.withAlpha(color, 153));
                selectedImage.setImageResource(R.drawable.edit_tab_btn_adjust);
                restoreIcon.setBackgroundColor(ColorUtils.withAlpha(color, 153));

                noneImage.setVisibility(View.GONE);
                makeupImage.setVisibility(View.VISIBLE);

                // Repeats the segment check from selectOrDownload so the row's badge matches what
                // a tap would do. At most one of the two icons shows, and the spinner animation is
                // stopped whenever it is hidden.
                DownloadState downloadState = CosmeticResources.getBeanDownloadState(item);
                if (TextUtils.equals("contacts", item.groupName)) {
                    if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                        if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                            // 下载中
                            downloadState = DownloadState.ING;
                        } else {
                            // 未下载
                            downloadState = DownloadState.FAIL;
                        }
                    }
                }
                if (downloadState == DownloadState.SUCCESS) {
                    this.downloadingIcon.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.GONE);
                    downloadingIcon.clearAnimation();
                } else if (downloadState == DownloadState.ING) {
                    this.downloadingIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setVisibility(View.GONE);
                    startLoadingAnimation(downloadingIcon);
                } else {
                    this.downloadingIcon.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadingIcon.clearAnimation();
                }
            }

            // The overlay appears only on the selected non-none look; without a lockListener the
            // selected image is used instead of the restore icon.
            if (isSelected(item) && item.id != 0) {
                if (lockListener != null && lockListener.isUnlocked(item)) {
                    restoreIcon.setVisibility(View.VISIBLE);
                    selectedImage.setVisibility(View.INVISIBLE);
                } else {
                    restoreIcon.setVisibility(View.INVISIBLE);
                    selectedImage.setVisibility(View.VISIBLE);
                }
            } else {
                restoreIcon.setVisibility(View.INVISIBLE);
                selectedImage.setVisibility(View.INVISIBLE);
            }
            // The pro badge shows for pro looks only while VipManager reports the feature as not
            // open.
            proBadge.setVisibility(item.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
            updateMargins(position);

            // Removing before adding keeps one attach listener on the view, however often the
            // holder is rebound.
            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }

        public final void updateMargins(int position) {
            // Group starts beyond position 2 get a 9dp gap on the leading side only, leaving the
            // other margin as it was. Position 0, which is never a group start, gets 9dp on its
            // leading side, and all other rows have both margins zeroed. Example: with groups of 3
            // and 2 and no placeholder, position 4 gets the gap.
            boolean isGroupStart = isGroupStart(position);
            boolean isLastPosition = isLastPosition(position);
            boolean showDividerLine = isGroupStart && position > 2;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (showDividerLine) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.rightMargin = ScreenUtils.dpToPx(9);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(9);
                }
            } else if (position == 0) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(0);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(9);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(9);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(0);
                }
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(0);
                layoutParams.rightMargin = ScreenUtils.dpToPx(0);
            }
            itemView.setLayoutParams(layoutParams);

            if (container != null) {
                // Applies the same 10dp value through setLR and setRR on every bind, then
                // invalidates so the container redraws.
                float round = ScreenUtils.dpToPx(10);
                container.setLR(round);
                container.setRR(round);
                container.invalidate();
            }

        }

        @Override
        public void onItemClick(int position, MakeupBean item) {
            // A tap on an unselected look, or any tap on the none look, goes through the download
            // gate and the listener veto, then marks the look used. A tap on the already selected
            // look instead calls onLockedClick when isUnlocked is true and repaints the row;
            // otherwise it does nothing.
            if (item.isNoneBean() || !MakeupAdapter.this.isSelected(item)) {
                // 非“无”选项且效果资源未下载时，先下载资源，资源下载完后再选中
                if (!item.isNoneBean() && selectOrDownload(position, item, true)) {
                    // 不能被直接选中
                    return;
                }

                if (listener == null || listener.onBeforeSelect(position, item, true)) {
                    MakeupAdapter.this.setSelectedItem(item);
                    ResourceUseManager.markUsed(item);
                }
            } else if (lockListener != null && lockListener.isUnlocked(item)) {
                lockListener.onLockedClick(item);
                notifyItemChanged(position);
            }
        }

        public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Checks 200ms after attach and restarts the spinner only if the loading view is
                // shown at that moment; detaching clears it, so no animation keeps running off
                // screen.
                ThreadUtils.runOnUiThreadDelayed(() -> {
                    View loadingView = view.findViewById(R.id.iv_cover_loading);
                    if (loadingView != null && loadingView.isShown()) {
                        startLoadingAnimation(loadingView);
                    }
                }, 200L);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                View loadingView = view.findViewById(R.id.iv_cover_loading);
                if (loadingView != null) {
                    loadingView.clearAnimation();
                }
            }
        };

        public final void startLoadingAnimation(View v) {
            // Clearing first restarts the animation rather than stacking a second one. One turn
            // around the view's center lasts 1000ms, and repeatCount 1000 gives 1001 turns in
            // total, about 16.7 minutes.
            v.clearAnimation();
            Animation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(1000);
            v.startAnimation(rotateAnimation);
        }
    }
}
