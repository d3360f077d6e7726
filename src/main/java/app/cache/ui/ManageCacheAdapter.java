/*
 * Shows resource beans of several kinds (makeup, filter, sticker, effect, template) as selectable
 * tiles, held in items as plain Objects. bind checks each bean's runtime class to choose its name
 * text and how its cover is found and loaded. selectedItems is a subset of items, kept in step by
 * setItems, selectAll and each tile's click toggle. Every toggle calls SelectionListener, so the
 * owner can then read hasSelection, isAllSelected or getSelectedItems. Sticker cover paths are
 * looked up with stickerType, so it needs setting before sticker beans are bound.
 */
package app.cache.ui;

import android.annotation.SuppressLint;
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
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.manager.config.StickerConfigManager;

import app.ui.binding.CoverItemBinding;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.config.TemplateManager;
import app.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManageCacheAdapter extends RecyclerView.Adapter<ManageCacheAdapter.ManageCacheViewHolder> {

    public StickerConfigManager.STICKER_TYPE stickerType;
    public final List<Object> items = new ArrayList<>();
    /**
     * It holds the same object references as items; membership is tested with List.contains, so it
     * follows each bean's equals.
     */
    public final List<Object> selectedItems = new ArrayList<>();

    public SelectionListener listener;

    public boolean hasSelection() {
        return this.selectedItems.size() > 0;
    }

    public boolean isAllSelected() {
        // True only when the list is non-empty and every item is selected. Comparing sizes is
        // enough because this class fills selectedItems only from items.
        return this.selectedItems.size() == this.items.size() && this.items.size() != 0;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in the adapter.
     */
    public List<Object> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public ManageCacheViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_cache_config, parent, false);
        return new ManageCacheViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ManageCacheViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<Object> items) {
        this.items.clear();
        // The selection is cleared together with the list, so it never keeps beans that are no
        // longer shown.
        this.selectedItems.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void selectAll(boolean selected) {
        // selectAll(true) selects every current item and selectAll(false) clears the selection.
        // Both redraw every row, but neither calls the SelectionListener.
        this.selectedItems.clear();
        if (selected) {
            this.selectedItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setStickerType(StickerConfigManager.STICKER_TYPE stickerType) {
        this.stickerType = stickerType;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public class ManageCacheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CoverItemBinding binding;
        public Object item;
        /**
         * The adapter position is recorded at bind time; image callbacks compare against it and
         * onClick redraws that row.
         */
        public int position;

        public ManageCacheViewHolder(View itemView) {
            super(itemView);
            binding = CoverItemBinding.bind(itemView);

            // The whole tile is the click target and is set once per holder; the toggled bean
            // comes from item, which bind refreshes.
            itemView.setOnClickListener(this);
        }

        public void bind(Object object, int position) {
            this.item = object;
            this.position = position;

            // Selection state is redrawn from selectedItems on every bind, so a recycled holder
            // cannot carry over another row's highlight.
            boolean contains = selectedItems.contains(object);
            binding.selectView.setSelected(contains);
            // The name is reset to visible because a template bind hides it and holders are reused
            // across bean kinds.
            binding.nameText.setVisibility(View.VISIBLE);

            if (object instanceof MakeupBean) {
                MakeupBean bean = (MakeupBean) object;

                binding.nameText.setText(bean.name);

                String unzipPath = CosmeticResources.getCoverLocalPath(bean);

                // The cover is loaded with Glide from the local path; the listener only toggles
                // the error marker.
                Glide.with(itemView.getContext()).load(unzipPath)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Guards against late callbacks: if the holder has been rebound to
                                // another position since this load began, the result no longer
                                // belongs to it and the marker is left alone.
                                if (ManageCacheViewHolder.this.position == position) {
                                    binding.errorView.setVisibility(View.VISIBLE);
                                }
                                // Returning false lets Glide go on and put the image or its error
                                // drawable into the target as usual.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (ManageCacheViewHolder.this.position == position) {
                                    binding.errorView.setVisibility(View.INVISIBLE);
                                }
                                return false;
                            }
                        }).into(binding.coverImage);
            } else if (object instanceof FilterBean) {
                FilterBean bean = (FilterBean) object;

                binding.nameText.setText(bean.getDisplayNameByLanguage());

                String coverPath = FilterResources.getCoverPath(bean);
                // The marker is hidden before the load starts, so a recycled holder does not show
                // the previous row's failure while loading.
                binding.errorView.setVisibility(View.INVISIBLE);
                Glide.with(itemView.getContext()).load(coverPath).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (ManageCacheViewHolder.this.position == position) {
                            binding.errorView.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (ManageCacheViewHolder.this.position == position) {
                            binding.errorView.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                }).into(binding.coverImage);

            } else if (object instanceof StickerBean) {
                StickerBean bean = (StickerBean) object;

                binding.nameText.setText(bean.getDisplayNameByLanguage());

                // Sticker covers depend on the adapter's stickerType, which is read at bind time.
                String coverLocalPath = StickerConfigManager.getCoverLocation(stickerType, bean);
                binding.errorView.setVisibility(View.INVISIBLE);
                Glide.with(itemView.getContext()).load(coverLocalPath).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (ManageCacheViewHolder.this.position == position) {
                            binding.errorView.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (ManageCacheViewHolder.this.position == position) {
                            binding.errorView.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                }).into(binding.coverImage);

            } else if (object instanceof EffectBean) {
                EffectBean bean = (EffectBean) object;

                // Invalid effects show the localized invalid label instead of their name.
                binding.nameText.setText(bean.invalid ? itemView.getContext().getString(R.string.invalid) : bean.getNameByLanguage());

                String coverLocalPath = EffectConfigUtils.getCoverPath(bean.cover);
                binding.errorView.setVisibility(View.INVISIBLE);
                // Unlike the Glide branches, there is no position check here: a failure leaves the
                // marker hidden, and success sets it to GONE.
                ImageLoader.ofUrl(coverLocalPath).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        binding.errorView.setVisibility(View.GONE);
                        return false;
                    }
                }).into(binding.coverImage);

            } else if (object instanceof TemplateBean) {
                TemplateBean bean = (TemplateBean) object;

                // Templates show no name, so the tile shows only the cover.
                binding.nameText.setVisibility(View.INVISIBLE);
                binding.errorView.setVisibility(View.INVISIBLE);

                File file = TemplateManager.getThumbCoverFile(bean);
                // The thumbnail file is used when it exists on disk; otherwise the load falls back
                // to its URL.
                Object cover = file.exists() ? file : TemplateManager.getThumbCoverUrl(bean);
                ImageLoader.of(cover).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        binding.errorView.setVisibility(View.GONE);
                        return false;
                    }
                }).into(binding.coverImage);
            }
        }

        @Override
        public void onClick(View v) {
            // Toggles the bound bean into or out of the selection, tells the listener, then
            // redraws only this row.
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }
            if (listener != null) {
                listener.onSelectionChanged();
            }
            // Uses the position saved by bind, so it redraws the row this holder currently shows.
            notifyItemChanged(position);
        }
    }
}
