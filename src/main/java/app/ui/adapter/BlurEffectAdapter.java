/*
 * Lists blur effects as selectable cards. setData copies the list, and each bind either draws a
 * fixed "none" card for an item with an empty name or loads the cover, pro badge, selection mask
 * and download indicator for a named one. setSelectedItem records the item and refreshes its old
 * and new rows. Taps and callSelectPosition first ask selectListener.onBeforeSelect and commit
 * only on true, while selectAt commits directly. Card margins come from itemSpacing, with four
 * times that at the outer ends of the list.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BlurEffect;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.config.BlurEffectManager;
import app.billing.VipManager;
import app.image.ImageLoader;
import app.ui.binding.ItemDownloadBinding;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class BlurEffectAdapter extends SelectableAdapter<BlurEffect> {

    /**
     * Returning true lets the selection go through; byUser is true for taps and false for
     * callSelectPosition.
     */
    public interface BlurEffectSelectListener {
        boolean onBeforeSelect(int position, BlurEffect material, boolean byUser);
    }

    public BlurEffectSelectListener selectListener;
    /**
     * Margin in pixels on each side of a card; the first card's left and the last card's right
     * margin are four times this.
     */
    public int itemSpacing = ScreenUtils.dpToPx(2.5f);

    @Override
    public ClickableViewHolder<BlurEffect> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false);
        return new BlurEffectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClickableViewHolder<BlurEffect> holder, int position) {
        if (holder instanceof BlurEffectViewHolder) {
            // setClickListeners both installs the listeners and fills the card, so it serves as
            // the whole bind.
            holder.setClickListeners(position, items.get(position));
        }
    }

    @Override
    public void setData(List<BlurEffect> items) {
        if (items == null) return;
        // A new list is built, so later changes to the caller's list don't alter the rows; a null
        // argument leaves the current data in place.
        this.items = new ArrayList<>(items.size());
        this.items.addAll(items);
        super.setData(this.items);
    }

    /**
     * Selects without consulting selectListener; a missing list or an out-of-range position
     * returns null and changes nothing.
     */
    public BlurEffect selectAt(int keyPosition) {
        if (items == null) return null;
        if (keyPosition < 0 || keyPosition >= items.size()) return null;
        final BlurEffect materialBtn = items.get(keyPosition);
        setSelectedItem(materialBtn);
        return materialBtn;
    }

    @Override
    public void setSelectedItem(BlurEffect item) {
        // Refresh the previous selection (the first item when none) and the new one
        int oldPosition = selectedItem == null ? 0 : indexOfItem(selectedItem);
        // newPosition stays -1 when the item is already selected or is null, so selectedPosition
        // is then left as it was. For example, with nothing selected, selecting row 3 refreshes
        // rows 0 and 3.
        int newPosition = (selectedItem != item && item != null) ? indexOfItem(item) : -1;
        selectedItem = item;
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition);
        }
        if (newPosition != -1) {
            selectedPosition = newPosition;
            notifyItemChanged(newPosition);
        }
    }

    public void setSelectListener(BlurEffectSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Linear scan returning the first match. TextUtils.equals treats two nulls as equal, so a null
     * name matches the first item whose name is null.
     */
    public BlurEffect findByName(String name) {
        if (items == null) return null;
        for (BlurEffect materialBtn : items) {
            if (TextUtils.equals(name, materialBtn.name)) {
                return materialBtn;
            }
        }
        return null;
    }

    /**
     * Unlike selectAt, nothing is selected when no selectListener is set.
     */
    public void callSelectPosition(int keyPosition) {
        if (items == null) return;
        if (keyPosition < 0 || keyPosition > items.size() - 1) return;
        final BlurEffect materialBtn = items.get(keyPosition);
        if (selectListener != null) {
            boolean intercept = selectListener.onBeforeSelect(keyPosition, materialBtn, false);
            if (intercept) {
                setSelectedItem(materialBtn);
            }
        }
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    public class BlurEffectViewHolder extends ClickableViewHolder<BlurEffect> {

        public final ItemDownloadBinding binding;

        public BlurEffectViewHolder(View itemView) {
            super(itemView);
            binding = ItemDownloadBinding.bind(itemView);
            binding.rootView2.setR(ScreenUtils.dpToPx(10));
        }

        @Override
        public void setClickListeners(int position, BlurEffect item) {
            // The base call installs the tap and long-press listeners. Each view whose visibility
            // differs between the two branches is set in both, because a holder may be reused for
            // the other kind of card.
            super.setClickListeners(position, item);
            boolean isEmpty = TextUtils.isEmpty(item.name);
            // An empty name marks the "none" entry: a padded selector drawable replaces the cover,
            // and no pro, mask, adjust, download or collected views show.
            if (isEmpty) {
                int padding = ScreenUtils.dpToPx(25);
                binding.ivCover.setPadding(padding, padding / 2, padding, padding);
                binding.ivCover.setImageResource(R.drawable.xt_selector_filter_none);
                // The none card also shows as selected when isSelected(null) is true.
                itemView.setSelected(isSelected(item) || isSelected(null));
                binding.ivDefault.setVisibility(View.GONE);
                binding.tvName.setText(item.getNameByLanguage());
                binding.ivPro.setVisibility(View.GONE);
                binding.viewMask.setVisibility(View.GONE);
                binding.ivAdjust.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.colorStr)) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse.
                    int color = Color.parseColor(item.colorStr);
                    binding.tvName.setBackgroundColor(color);
                }
                binding.ivDownloading.setVisibility(View.GONE);
                binding.ivDownload.setVisibility(View.GONE);
                binding.ivDownloading.clearAnimation();
                binding.ivCollected.setVisibility(View.GONE);
                applySpacing(position);
            } else {
                // The placeholder shows only until the cover has loaded once; the flag lives on
                // the item, so it survives holder recycling.
                if (!item.coverLoaded) {
                    binding.ivDefault.setVisibility(View.VISIBLE);
                }
                binding.ivCover.setPadding(0, 0, 0, 0);
                ImageLoader.ofUrl(BlurEffectManager.getBlurCoverUrl(item.cover))
                        .listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide carry on with its normal handling of
                                // the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                item.coverLoaded = true;
                                binding.ivDefault.setVisibility(View.GONE);
                                return false;
                            }

                        })
                        .into(binding.ivCover);

                binding.tvName.setText(item.getNameByLanguage());
                binding.ivPro.setVisibility(item.isProEffect() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
                binding.viewMask.setVisibility(isSelected(item) ? View.VISIBLE : View.GONE);
                binding.ivAdjust.setVisibility(isSelected(item) ? View.VISIBLE : View.GONE);

                if (!TextUtils.isEmpty(item.colorStr)) {
                    int color = Color.parseColor(item.colorStr);
                    binding.tvName.setBackgroundColor(color);
                }

                DownloadState downloadState = DownloadState.SUCCESS;
                // The indicator follows the SEGMENT asset pack rather than the effect, so every
                // named card shows the same state: SUCCESS when downloaded, ING while downloading,
                // FAIL otherwise.
                boolean fDownloaded = AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT);
                if (!fDownloaded) {
                    boolean fDownloading = AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT);
                    if (!fDownloading) {
                        downloadState = DownloadState.FAIL;
                    } else {
                        downloadState = DownloadState.ING;
                    }
                }

                if (downloadState == DownloadState.SUCCESS) {
                    binding.ivDownloading.setVisibility(View.GONE);
                    binding.ivDownload.setVisibility(View.GONE);
                    binding.ivDownloading.clearAnimation();
                } else if (downloadState == DownloadState.ING) {
                    binding.ivDownloading.setVisibility(View.VISIBLE);
                    binding.ivDownload.setVisibility(View.GONE);
                    startRotateAnimation(binding.ivDownloading);
                } else {
                    binding.ivDownloading.setVisibility(View.GONE);
                    binding.ivDownload.setVisibility(View.VISIBLE);
                    binding.ivDownloading.clearAnimation();
                }

                binding.ivCollected.setVisibility(View.GONE);
                applySpacing(position);
            }
        }

        /**
         * For example, with itemSpacing at 5 px the first card gets a 20 px left and 5 px right
         * margin, and middle cards get 5 px on each side. Margins are changed in place on the
         * existing params, so requestLayout is what makes them take effect.
         */
        public void applySpacing(int position) {
            int startPadding = isFirst(position) ? itemSpacing * 4 : itemSpacing;
            int endPadding = isLast(position) ? itemSpacing * 4 : itemSpacing;
            RecyclerView.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            lp.leftMargin = startPadding;
            lp.rightMargin = endPadding;
            if (itemView instanceof RoundConstraintLayout) {
                RoundConstraintLayout rootView = (RoundConstraintLayout) itemView;
                float radius = ScreenUtils.dpToPx(2);
                rootView.setLR(radius);
                rootView.setRR(radius);
            }
            itemView.requestLayout();
        }

        @Override
        public void onItemClick(int position, BlurEffect item) {
            if (selectListener != null) {
                boolean intercept = selectListener.onBeforeSelect(position, item, true);
                if (intercept) {
                    setSelectedItem(item);
                }
            } else {
                setSelectedItem(item);
            }
        }

        /**
         * Any running animation is cleared first so rebinding doesn't stack them. The animation is
         * one turn every 1000 ms about the view's centre, repeated 1000 times.
         */
        public final void startRotateAnimation(View v) {
            v.clearAnimation();
            RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(1000);
            v.startAnimation(rotate);
        }
    }
}
