/*
 * Shows the storage-cleaning screen as a list of CacheItemInfo rows. getItemViewType returns each
 * row's type, so type 0 inflates the storage usage header and every other type inflates the action
 * card. The header reads a StorageInfo from extra and sizes two bars from it. Each card shows its
 * title, subtitle and formatted size, and routes its button press to CleanCacheListener with the
 * row's index. setItems replaces the whole list and redraws it.
 */
package app.cache.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

import app.ui.binding.MemoryCardBinding;
import app.ui.binding.MemoryUsageBinding;
import app.util.FileSizeFormat;
import app.util.ScreenUtils;
import app.storage.StorageInfo;

import java.util.ArrayList;
import java.util.List;

public class CleanCacheAdapter extends RecyclerView.Adapter<CleanCacheAdapter.CleanCacheViewHolder> {

    public final List<CacheItemInfo> items = new ArrayList<>();
    public CleanCacheListener listener;
    public Activity activity;

    public CleanCacheAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public CleanCacheViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only 0 gets the header layout; any other type, including values outside 1 to 3, gets a
        // card.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clean_cache_storage_info, parent, false);
            return new StorageInfoViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clean_cache_info, parent, false);
            return new CacheItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(CleanCacheViewHolder holder, int position) {
        CacheItemInfo itemInfo = items.get(position);
        if (holder instanceof StorageInfoViewHolder) {

        } else if (holder instanceof CacheItemViewHolder) {

        }
        holder.bind(itemInfo, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the row's own type field, which is what lets onCreateViewHolder pick
        // the layout.
        return items.get(position).type;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<CacheItemInfo> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(CleanCacheListener listener) {
        this.listener = listener;
    }

    /**
     * onCleanAll takes no argument; onClear and onManage receive the row's index field, not its
     * adapter position.
     */
    public interface CleanCacheListener {
        void onCleanAll();

        void onClear(int type);

        void onManage(int type);
    }

    public static abstract class CleanCacheViewHolder extends RecyclerView.ViewHolder {

        public CleanCacheViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(CacheItemInfo itemInfo, int position);

    }

    public static class StorageInfoViewHolder extends CleanCacheViewHolder {

        public MemoryUsageBinding binding;

        public StorageInfoViewHolder(View itemView) {
            super(itemView);
            binding = MemoryUsageBinding.bind(itemView);
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public void bind(CacheItemInfo itemInfo, int position) {
            Object info = itemInfo.extra;
            // Rows whose extra is not a StorageInfo leave the header views as they were.
            if (info instanceof StorageInfo) {
                StorageInfo storageInfo = (StorageInfo) info;

                long usedSpace = storageInfo.codeBytes + storageInfo.dataBytes + storageInfo.cacheBytes;
                long freeSpace = storageInfo.freeBytes;
                long totalSpace = storageInfo.totalBytes;

                // This is the share of total space that is not free, used for the outer bar; e.g.
                // 64 GB total with 16 GB free gives 0.75.
                float free = ((float) (totalSpace - freeSpace)) / totalSpace;

                // This is the share of total space taken by the app's code, data and cache, used
                // for the inner bar and the percentage text.
                float usedPercent = ((float) usedSpace) / totalSpace;

                String myMemoryStr = FileSizeFormat.formatFileSizeWithContext(binding.getRoot().getContext(), usedSpace);

                ViewGroup.LayoutParams usedMemoryLp = binding.usedMemoryView.getLayoutParams();
                // The bar spans the screen width minus 30dp; e.g. 1080 px at density 3 leaves 990
                // px, and times 0.75 that gives 742 px.
                usedMemoryLp.width = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(30)) * free);

                ViewGroup.LayoutParams myMemoryLp = binding.myMemoryView.getLayoutParams();
                // The width is clamped to at least 10dp, so a tiny share still shows a visible
                // sliver.
                myMemoryLp.width = Math.max(ScreenUtils.dpToPx(10), (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(30)) * usedPercent));

                binding.totalUsedText.setText(myMemoryStr);
                // One decimal in the default locale, e.g. 0.0234 becomes "2.3%" followed by two
                // spaces and the localized suffix.
                binding.usedPercentText.setText(String.format("%.1f%%" + "  ", usedPercent * 100) + binding.getRoot().getContext().getString(R.string.text_percent_of_phone_storage));
            }
        }
    }

    /**
     * The holder is non-static so that clicks can reach the adapter's listener field.
     */
    public class CacheItemViewHolder extends CleanCacheViewHolder implements View.OnClickListener {

        public MemoryCardBinding binding;

        public CacheItemInfo itemInfo;

        public CacheItemViewHolder(View itemView) {
            super(itemView);
            binding = MemoryCardBinding.bind(itemView);
        }

        @Override
        public void bind(CacheItemInfo itemInfo, int position) {
            this.itemInfo = itemInfo;
            binding.titleText.setText(itemInfo.title);
            binding.subtitleText.setText(itemInfo.subtitle);
            binding.sizeText.setText(FileSizeFormat.formatFileSizeWithContext(binding.getRoot().getContext(), itemInfo.size));
            // Clean-all is selected and enabled only while size is above 0; types 2 and 3 stay
            // enabled and unselected.
            if (itemInfo.type == 1) {
                binding.actionButton.setText(R.string.text_btn_clear);
                if (itemInfo.size <= 0) {
                    binding.actionButton.setSelected(false);
                    binding.actionButton.setEnabled(false);
                } else {
                    binding.actionButton.setSelected(true);
                    binding.actionButton.setEnabled(true);
                }
            } else if (itemInfo.type == 2) {
                binding.actionButton.setText(R.string.text_btn_clear);
                binding.actionButton.setSelected(false);
                binding.actionButton.setEnabled(true);
            } else if (itemInfo.type == 3) {
                binding.actionButton.setText(R.string.text_btn_manage);
                binding.actionButton.setSelected(false);
                binding.actionButton.setEnabled(true);
            }
            // The holder itself is the click target, so onClick acts on whichever itemInfo was
            // bound last.
            binding.actionButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Nothing has been bound yet, so there is no row to act on.
            if (itemInfo == null) {
                return;
            }
            if (itemInfo.type == 1) {
                // The size check is repeated here, so a zero-size clean-all row never fires
                // onCleanAll.
                if (itemInfo.size > 0) {
                    listener.onCleanAll();
                }
            } else if (itemInfo.type == 2) {
                listener.onClear(itemInfo.index);
            } else if (itemInfo.type == 3) {
                listener.onManage(itemInfo.index);
            }
        }
    }

}
