/*
 * Shows a grid of media items and reports taps and long presses to a listener. For each item,
 * bindData picks one load path: a camera tile, an extra cover for FakeAlbumMedia, an asynchronous
 * VideoThumbnailTask for videos with an id other than -1, or a Glide load whose caching and sizing
 * follow topCrop, model and highSize. Video tasks are kept in tasks by position and also tagged
 * onto the image view. This lets onViewRecycled cancel the task of a reused row, and lets
 * releaseVideoThumbnailTasks cancel all of them. The two callSelectItem overloads report a
 * selection by path or by uri without a tap.
 */
package com.prilaren.album.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.FakeAlbumMedia;
import com.prilaren.album.util.AlbumTimeUtil;
import com.prilaren.album.util.VideoThumbnailTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropTransformation;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

    /**
     * Keys for the two view tags that tie an image view to its thumbnail task and to the position
     * that task was stored under.
     */
    private static final int KEY_THUMB_TASK_TAG = -1;
    private static final int KEY_THUMB_POSITION_TAG = -2;

    /**
     * Maps an adapter position to its thumbnail task; the task is reused when that position is
     * rebound and dropped on recycle or release.
     */
    private final Map<Integer, VideoThumbnailTask> tasks = new HashMap<>(32);

    private List<AlbumMedia> data;

    private MediaAdapterCallback selectListener;

    private boolean highSize;

    private boolean canPreview;

    /**
     * Used when highSize is set: targets 600x600 and caches both source and result on disk;
     * normalOptions adds nothing.
     */
    private final RequestOptions highOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(600, 600);
    private final RequestOptions normalOptions = new RequestOptions();

    public void callSelectItem(String path) {
        if (data == null || data.size() <= 0 || TextUtils.isEmpty(path)) {
            return;
        }
        // Only the first item whose path matches is reported, with null as the view since no row
        // was touched; a path with no match does nothing.
        int position = 0;
        for (AlbumMedia media : data) {
            if (path.equals(media.getPath())) {
                if (selectListener != null) {
                    selectListener.onSelected(position, media, null);
                }
                break;
            }
            position++;
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    public void releaseVideoThumbnailTasks() {
        // Cancels each task with interrupt, then forgets all of them.
        for (VideoThumbnailTask task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
    }

    public void setCanPreview(boolean canPreview) {
        this.canPreview = canPreview;
    }

    public void setData(List<AlbumMedia> list) {
        if (list == null) {
            return;
        }
        this.data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public void setHighSize(boolean highSize) {
        this.highSize = highSize;
    }

    public void setSelectListener(MediaAdapterCallback selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Cancels the thumbnail task of the recycled row, so a holder reused for another item does
        // not keep a running task for its old one.
        super.onViewRecycled(holder);
        holder.removeTask();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivPhoto;
        public TextView tvDuration;
        public TextView tvTry;
        public ImageView ivGif;
        public ConstraintLayout clCamera;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvTry = itemView.findViewById(R.id.tvTry);
            ivGif = itemView.findViewById(R.id.ivGif);
            clCamera = itemView.findViewById(R.id.clCamera);
        }

        private void onClickItem(final int position, final AlbumMedia media) {
            // Listeners are set again on every bind because holders are reused and position and
            // media change.
            itemView.setOnClickListener(v -> {
                if (selectListener != null) {
                    selectListener.onSelected(position, media, v);
                }
            });
            // The long-press listener is only set when preview is on and is never cleared. The
            // inner check repeats canPreview, so a listener left from an earlier bind does nothing
            // once preview is off. Returning true consumes the long press.
            if (canPreview) {
                itemView.setOnLongClickListener(v -> {
                    if (canPreview && selectListener != null) {
                        selectListener.onPreview(position, media, itemView);
                    }
                    return true;
                });
            }
        }

        public void bindData(final int position) {
            final AlbumMedia media = data.get(position);
            // Hidden first because a reused holder may have shown the camera tile; the camera
            // branch returns before the duration, gif and tvTry views are set.
            clCamera.setVisibility(View.GONE);
            if (media.type == AlbumMedia.TYPE_CAMERA) {
                // 拍摄
                clCamera.setVisibility(View.VISIBLE);
                onClickItem(position, media);
                return;
            }

            // Fake items load their extra cover instead of the path, bypassing both memory and
            // disk cache.
            if (media instanceof FakeAlbumMedia) {
                FakeAlbumMedia fakeAlbumMedia = (FakeAlbumMedia) media;
                // 预置大小为 600 * 600
                CropTransformation transformation = new CropTransformation(600, 600, CropTransformation.CropType.TOP);
                Glide.with(itemView.getContext())
                        .asBitmap()
                        .load(fakeAlbumMedia.getExtraCover())
                        .transform(transformation)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(ivPhoto);
            } else if (media.isVideo() && media.id != -1) {
                // Clears any pending Glide load, so one started for a previous item cannot
                // overwrite the thumbnail the task draws.
                Glide.with(itemView.getContext()).clear(ivPhoto);
                // 视频缩略图由异步任务生成
                if (!tasks.containsKey(position)) {
                    VideoThumbnailTask task = new VideoThumbnailTask(ivPhoto, media.id);
                    task.setTopCrop(media.topCrop);
                    // 绑定任务, 回收时取消任务
                    ivPhoto.setTag(KEY_THUMB_TASK_TAG, task);
                    ivPhoto.setTag(KEY_THUMB_POSITION_TAG, position);
                    tasks.put(position, task);
                    task.execute();
                } else {
                    VideoThumbnailTask task = tasks.get(position);
                    task.setTopCrop(media.topCrop);
                    ivPhoto.setTag(KEY_THUMB_TASK_TAG, task);
                    ivPhoto.setTag(KEY_THUMB_POSITION_TAG, position);
                }
            } else {
                // topCrop crops to 600x600 from the top; model skips memory and disk cache;
                // otherwise highSize chooses between the two option sets.
                if (media.topCrop) {
                    CropTransformation transformation = new CropTransformation(600, 600, CropTransformation.CropType.TOP);
                    if (media.model) {
                        Glide.with(itemView.getContext())
                                .asBitmap()
                                .load(media.getPath())
                                .transform(transformation)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(ivPhoto);
                    } else {
                        Glide.with(itemView.getContext())
                                .asBitmap()
                                .load(media.getPath())
                                .transform(transformation)
                                .into(ivPhoto);
                    }
                } else {
                    if (media.model) {
                        Glide.with(itemView.getContext())
                                .asBitmap()
                                .load(media.getPath())
                                .apply(highSize ? highOptions : normalOptions)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(ivPhoto);
                    } else {
                        Glide.with(itemView.getContext())
                                .asBitmap()
                                .load(media.getPath())
                                .apply(highSize ? highOptions : normalOptions)
                                .into(ivPhoto);
                    }
                }
            }

            // The duration shows for any video, fake items included, formatted by AlbumTimeUtil.
            if (media.isVideo()) {
                tvDuration.setText(AlbumTimeUtil.parseDurationMS(media.getDuration()));
                tvDuration.setVisibility(View.VISIBLE);
            } else {
                tvDuration.setVisibility(View.GONE);
            }

            // Each of these views is set both ways because holders are reused.
            ivGif.setVisibility(media.isGif() ? View.VISIBLE : View.GONE);

            tvTry.setVisibility(media.model ? View.VISIBLE : View.GONE);

            onClickItem(position, media);
        }

        public void removeTask() {
            // Clears the image first so the recycled view shows nothing stale.
            ivPhoto.setImageDrawable(null);
            Object oldTask = ivPhoto.getTag(KEY_THUMB_TASK_TAG);
            Object oldPosition = ivPhoto.getTag(KEY_THUMB_POSITION_TAG);
            if (oldTask instanceof VideoThumbnailTask) {
                ((VideoThumbnailTask) oldTask).cancel(true);
            }
            // The map entry is removed by the position stored at bind time, not by the holder's
            // current position.
            if (oldPosition instanceof Integer) {
                tasks.remove(oldPosition);
            }
        }
    }

    public interface MediaAdapterCallback {
        /**
         * itemView is null when the selection comes from callSelectItem rather than a tap.
         */
        void onSelected(int position, AlbumMedia media, View itemView);

        void onPreview(int position, AlbumMedia media, View itemView);
    }

    /**
     * Works like the path overload, but matches uri.toString() against each item's uri field.
     */
    public void callSelectItem(Uri uri) {
        if (data == null || data.size() <= 0 || uri == null) {
            return;
        }
        int position = 0;
        for (AlbumMedia media : data) {
            if (uri.toString().equals(media.uri)) {
                if (selectListener != null) {
                    selectListener.onSelected(position, media, null);
                }
                break;
            }
            position++;
        }
    }
}
