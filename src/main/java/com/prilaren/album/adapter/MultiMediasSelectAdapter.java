/*
 * Holds the user's current picks as a reorderable strip of square thumbnails with a fixed size.
 * Each pick is wrapped in a SelectAlbumMedia with a fresh id from currentSelectId. The wrapper
 * list selectMedias feeds the count, binding and getSelectMedias. Adds, removals and swaps change
 * that list and send the matching RecyclerView notification. The delete icon and long press only
 * report to the listener. Video thumbnails run as tagged VideoThumbnailTasks, with extra checks
 * because swaps and removals move items between positions.
 */
package com.prilaren.album.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.SelectAlbumMedia;
import com.prilaren.album.util.VideoThumbnailTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropTransformation;

public class MultiMediasSelectAdapter extends RecyclerView.Adapter<MultiMediasSelectAdapter.ItemHolder> {

    private boolean useAndroidQ;
    /**
     * Pre-incremented on each add, so the first wrapper gets id 2; ids keep growing after
     * deletions and are not handed out again.
     */
    private int currentSelectId = 1;

    /**
     * Width and height in pixels, forced on every item view in bindData.
     */
    private final int itemLength;

    private boolean highSize;

    private final List<SelectAlbumMedia> selectMedias;

    private static final int KEY_THUMB_TASK_TAG = -1;
    private static final int KEY_THUMB_POSITION_TAG = -2;

    private final Map<Integer, VideoThumbnailTask> tasks = new HashMap<>(32);

    private MultiSelectListener selectListener;

    private final RequestOptions highOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(600, 600);
    private final RequestOptions normalOptions = new RequestOptions();

    public MultiMediasSelectAdapter(int initList, int itemLength) {
        // initList is only the starting capacity; the list starts empty.
        selectMedias = new ArrayList<>(initList);
        this.itemLength = itemLength;
    }

    public void addSelectMedias(@NonNull AlbumMedia media) {
        // Each add takes the next id and inserts at the end, notifying only that new row.
        SelectAlbumMedia selectMedia = new SelectAlbumMedia(++currentSelectId, media);
        selectMedias.add(selectMedia);
        notifyItemInserted(selectMedias.size() - 1);
    }

    public void deleteSelectMedias(SelectAlbumMedia selectMedia) {
        if (selectMedia == null) {
            return;
        }
        // indexOf relies on SelectAlbumMedia's equals; a null or unknown wrapper is ignored.
        int p = selectMedias.indexOf(selectMedia);
        if (p < 0) {
            return;
        }
        selectMedias.remove(p);
        notifyItemRemoved(p);
    }

    @Override
    public int getItemCount() {
        return selectMedias.size();
    }

    public ArrayList<AlbumMedia> getSelectMedias() {
        // Builds a new list of the wrapped media in their current order, so later reordering does
        // not change the returned list.
        ArrayList<AlbumMedia> medias = new ArrayList<>();
        for (SelectAlbumMedia selectAlbumMedia : selectMedias) {
            medias.add(selectAlbumMedia.media);
        }
        return medias;
    }

    public int getSelectMediasNum() {
        return selectMedias.size();
    }

    public void releaseVideoThumbnailTasks() {
        // Cancels every tracked task and empties the map.
        for (VideoThumbnailTask task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
    }

    public void setHighSize(boolean highSize) {
        this.highSize = highSize;
    }

    public void setSelectListener(MultiSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setUseAndroidQ(boolean useAndroidQ) {
        this.useAndroidQ = useAndroidQ;
    }

    public void swapSelectMedias(int fromPosition, int toPosition) {
        // Swaps the two entries and reports a move. Holders are not rebound, so positions captured
        // in their listeners can go stale, and delete therefore passes the wrapper. Indexes out of
        // range throw from Collections.swap.
        Collections.swap(selectMedias, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // The wrapper goes along with the position so the delete listener can report the item
        // itself.
        holder.bindData(position, selectMedias.get(position));
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item_multi_select, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull ItemHolder holder) {
        super.onViewRecycled(holder);
        holder.removeTask();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addSelectMedias(@NonNull List<AlbumMedia> medias) {
        // A bulk add refreshes the whole strip instead of sending per-row inserts.
        for (AlbumMedia media : medias) {
            SelectAlbumMedia selectMedia = new SelectAlbumMedia(++currentSelectId, media);
            selectMedias.add(selectMedia);
        }
        notifyDataSetChanged();
    }

    public interface MultiSelectListener {
        void onLongClick();

        void onDelete(SelectAlbumMedia selectMedias);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        private final ImageView ivPhoto;

        private final ImageView ivDelete;

        public ItemHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            ivDelete = itemView.findViewById(R.id.iv_delete);
        }

        public void bindData(final int position, final SelectAlbumMedia selectAlbumMedia) {
            AlbumMedia albumMedia = selectAlbumMedia.media;
            // 设置图片固定宽高
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            lp.width = itemLength;
            lp.height = itemLength;
            itemView.setLayoutParams(lp);

            if (albumMedia.isVideo() && albumMedia.id != -1) {
                Glide.with(itemView.getContext()).clear(ivPhoto);
                // 视频缩略图由异步任务生成
                if (!tasks.containsKey(position) || tasks.get(position) != ivPhoto.getTag(KEY_THUMB_TASK_TAG)) {
                    VideoThumbnailTask task = new VideoThumbnailTask(ivPhoto, albumMedia.id);
                    task.setTopCrop(albumMedia.topCrop);
                    // 绑定任务, 回收时取消任务
                    ivPhoto.setTag(KEY_THUMB_TASK_TAG, task);
                    ivPhoto.setTag(KEY_THUMB_POSITION_TAG, position);
                    tasks.put(position, task);
                    task.execute();
                } else {
                    VideoThumbnailTask task = tasks.get(position);
                    task.setTopCrop(albumMedia.topCrop);
                    ivPhoto.setTag(KEY_THUMB_TASK_TAG, task);
                    ivPhoto.setTag(KEY_THUMB_POSITION_TAG, position);
                }
            } else {
                if (albumMedia.topCrop) {
                    CropTransformation transformation = new CropTransformation(600, 600, CropTransformation.CropType.TOP);
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(useAndroidQ ? (Object) albumMedia.buildUri() : (Object) albumMedia.getPath())
                            .transform(transformation)
                            .into(ivPhoto);
                } else {
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(useAndroidQ ? (Object) albumMedia.buildUri() : (Object) albumMedia.getPath())
                            .apply(highSize ? highOptions : normalOptions)
                            .into(ivPhoto);
                }
            }

            // The long press is consumed and only reported, without a position or item.
            itemView.setOnLongClickListener(view -> {
                if (selectListener != null) {
                    selectListener.onLongClick();
                }
                return true;
            });
            // Deletion is only reported; the listener must call deleteSelectMedias to remove the
            // item.
            ivDelete.setOnClickListener((view) -> {
                if (selectListener != null) {
                    selectListener.onDelete(selectAlbumMedia);
                }
            });
        }

        public void removeTask() {
            ivPhoto.setImageDrawable(null);
            Object oldTask = ivPhoto.getTag(KEY_THUMB_TASK_TAG);
            Object oldPosition = ivPhoto.getTag(KEY_THUMB_POSITION_TAG);
            if (oldTask instanceof VideoThumbnailTask) {
                ((VideoThumbnailTask) oldTask).cancel(true);
            }
            // Removes the map entry only if it still holds this view's task, so a newer task that
            // another view stored under the same position is kept.
            if (oldPosition instanceof Integer && tasks.get(oldPosition) == oldTask) {
                tasks.remove(oldPosition);
            }
        }
    }
}
