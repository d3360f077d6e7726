/*
 * Shows a banner list as an endless carousel. getItemCount reports Integer.MAX_VALUE once data
 * exists, and each holder maps its adapter position back into the list with a modulo. Each bind
 * sets the title and loads the cover through Glide from a URL built from the item's file name. A
 * fallback layout appears only when that load fails. When loop is set, applyLayout sizes the card
 * and scales the placeholder image and title from itemWidth. Set loop and itemWidth before
 * binding: they are read at bind time, and changing them later triggers no refresh.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.util.ScreenUtils;
import app.ui.binding.DraneTraBannerBinding;
import app.core.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    /**
     * Private copy of the list last passed to setData; stays null until the first non-null
     * setData.
     */
    public List<BannerItem> banners;
    /**
     * When false, applyLayout leaves every layout parameter as the inflated layout defines it.
     */
    public boolean loop;
    /**
     * Pixel size that sets the card height directly and the card width at 80 percent; it also
     * drives the placeholder and title scale.
     */
    public float itemWidth;

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * A null list is ignored and the current data is kept. Otherwise the list is copied, so later
     * changes to the caller's list do not reach the adapter until setData is called again.
     */
    public void setData(List<BannerItem> banners) {
        if (banners == null) {
            return;
        }

        this.banners = new ArrayList<>(banners);
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(@NonNull BannerAdapter.BannerViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        // Before setData, or with an empty list, there are no items. Otherwise the count is
        // Integer.MAX_VALUE whatever the list size.
        return banners == null || banners.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @NonNull
    @Override
    public BannerAdapter.BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DraneTraBannerBinding binding = DraneTraBannerBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new BannerViewHolder(binding);
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {

        public DraneTraBannerBinding binding;
        public int boundPosition;

        public BannerViewHolder(DraneTraBannerBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * boundPosition is stored first so the asynchronous Glide callbacks can tell whether this
         * holder still shows the same position. With 3 banners, position 7 shows banners.get(1).
         */
        public void bindData(int position) {
            boundPosition = position;
            BannerItem bannerItem = banners.get(position % banners.size());

            applyLayout(position);

            // Visibility is reset on every bind because a recycled holder may still have its title
            // hidden from an earlier item with no title.
            binding.titleView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(bannerItem.title)) {
                binding.titleView.setVisibility(View.INVISIBLE);
            }
            binding.titleView.setText(bannerItem.title);

            // The fallback is hidden before each load and only the listener shows it again, so a
            // recycled holder never keeps a previous failure state.
            binding.defaultLayout.setVisibility(View.INVISIBLE);
            Glide.with(itemView.getContext())
                    .load(bannerItem.getImageUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // If the holder was rebound or moved while the request ran, its
                            // adapter position no longer matches and the stale result is ignored.
                            // Returning false lets Glide carry on with its normal target handling.
                            if (boundPosition == getAdapterPosition()) {
                                binding.defaultLayout.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (boundPosition == getAdapterPosition()) {
                                binding.defaultLayout.setVisibility(View.INVISIBLE);
                            }

                            return false;
                        }
                    })
                    .into(binding.coverView);
        }

        /**
         * Example with itemWidth 340 px: the card is 272 wide and 340 high. If dpToPx(170) is 340,
         * scale is 1, so the placeholder is dpToPx(100) square and the title is dpToPx(34) high
         * with 14 sp text.
         */
        public final void applyLayout(int position) {
            if (loop) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                // Params can be null before the view is first laid out in the RecyclerView, so
                // wrap-content params are created to carry the sizes.
                if (layoutParams == null) {
                    layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                }

                layoutParams.width = (int) (itemWidth * 0.8f);
                layoutParams.height = (int) (itemWidth);
                layoutParams.setMarginEnd((int) (ScreenUtils.dpToPx(15) * 0.8f));
                // Only position 0 gets a leading margin, which pads the start of the strip; every
                // other card relies on the end margin of the card before it.
                if (position == 0) {
                    layoutParams.setMarginStart(ScreenUtils.dpToPx(15));
                } else {
                    layoutParams.setMarginStart(0);
                }
                itemView.setLayoutParams(layoutParams);

                // Placeholder and title sizes are proportional to itemWidth relative to a 170 dp
                // reference card.
                float scale = itemWidth / ScreenUtils.dpToPx(170);
                ViewGroup.LayoutParams imageParams = binding.defaultImage.getLayoutParams();
                imageParams.width = (int) (ScreenUtils.dpToPx(100) * scale);
                imageParams.height = (int) (ScreenUtils.dpToPx(100) * scale);
                binding.defaultImage.setLayoutParams(imageParams);

                ViewGroup.LayoutParams titleParams = binding.titleView.getLayoutParams();
                titleParams.height = (int) (ScreenUtils.dpToPx(34) * scale);
                binding.titleView.setLayoutParams(titleParams);
                binding.titleView.setTextSize(14 * scale);
            }
        }
    }

    public static class BannerItem {
        public String title;
        public String fileName;

        public BannerItem(String title, String fileName) {
            this.title = title;
            this.fileName = fileName;
        }

        /**
         * Joins the fixed "banner/pro_pass" folder and fileName with the platform separator, then
         * lets AppHelper turn that path into the URL Glide loads.
         */
        public String getImageUrl() {
            String filePath = "banner/pro_pass" + File.separator + fileName;
            return AppHelper.getInstance().getResourceUrl(true, filePath);
        }
    }
}
