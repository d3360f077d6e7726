/*
 * Generic adapter with one image card per item. Subclasses supply getLabel, used as the Glide load
 * source, and onItemClick. setData copies the list and refreshes every row. Each bind loads the
 * image and shows a fallback layout on failure or hides it on success. In carousel mode it also
 * sizes the card and scales its inner image and title from cardSize.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.util.ScreenUtils;
import app.ui.binding.RamadanMakeupItemBinding;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageListAdapter<T> extends RecyclerView.Adapter<ImageListAdapter<T>.ImageViewHolder> {

    public List<T> items;
    /**
     * Neither setter notifies the adapter, so carouselMode and cardSize only affect binds made
     * after they change.
     */
    public boolean carouselMode;
    public float cardSize;

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RamadanMakeupItemBinding binding = RamadanMakeupItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new ImageViewHolder(binding);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.bindData(position);
    }

    public void setData(List<T> items) {
        if (items == null) return;
        // Copied so that changes to the caller's list don't alter the rows; a null argument keeps
        // the current data.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setCarouselMode(boolean enabled) {
        this.carouselMode = enabled;
    }

    public void setCardSize(float size) {
        this.cardSize = size;
    }

    /**
     * The returned string goes straight to Glide's load, so it serves as the image source, such as
     * a URL or file path.
     */
    public abstract String getLabel(T item);

    public abstract void onItemClick(T item);

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Last position this holder was bound to; the load callbacks compare against it to drop
         * results from an earlier binding.
         */
        public int position;
        public RamadanMakeupItemBinding binding;

        public ImageViewHolder(RamadanMakeupItemBinding itemView) {
            super(itemView.getRoot());
            this.binding = itemView;
        }

        public void bindData(final int position) {
            final T item = items.get(position);
            this.position = position;
            applyCardLayout(position);
            Glide.with(itemView.getContext())
                    .load(getLabel(item))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Ignore results for a holder that has since been rebound
                            if (position == ImageViewHolder.this.position) {
                                binding.defaultLayout.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (position == ImageViewHolder.this.position) {
                                binding.defaultLayout.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(binding.coverImage);

            itemView.setOnClickListener(v -> onItemClick(item));
        }

        public final void applyCardLayout(int position) {
            // Outside carousel mode the inflated layout params are left as they are.
            if (!carouselMode) return;
            RecyclerView.LayoutParams holderLp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (holderLp == null) {
                holderLp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // cardSize is the card height in pixels, and the width is 80% of it. For example, a
            // cardSize of 400 gives a 320 x 400 card. Only the first card gets a 15 dp start
            // margin.
            holderLp.width = (int) (cardSize * 0.8f);
            holderLp.height = (int) cardSize;
            holderLp.setMarginEnd((int) (ScreenUtils.dpToPx(15) * 0.8f));
            if (position == 0) {
                holderLp.setMarginStart(ScreenUtils.dpToPx(15));
            } else {
                holderLp.setMarginStart(0);
            }
            itemView.setLayoutParams(holderLp);

            // Inner views scale against a 170 dp reference card. At 3x density with cardSize 255
            // px, scale is 0.5, so the image becomes 150 px square, the title 51 px tall and the
            // text 7 sp.
            float scale = cardSize / (float) ScreenUtils.dpToPx(170);

            ViewGroup.LayoutParams imgLp = binding.defaultImage.getLayoutParams();
            imgLp.width = (int) (ScreenUtils.dpToPx(100) * scale);
            imgLp.height = (int) (ScreenUtils.dpToPx(100) * scale);
            binding.defaultImage.setLayoutParams(imgLp);

            ViewGroup.LayoutParams textLp = binding.titleText.getLayoutParams();
            textLp.height = (int) (ScreenUtils.dpToPx(34) * scale);
            binding.titleText.setLayoutParams(textLp);
            binding.titleText.setTextSize(14.0f * scale);
        }
    }

}
