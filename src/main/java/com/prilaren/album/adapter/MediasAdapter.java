/*
 * Shows a grid of photos and videos and forwards taps to a MediaSelectListener. A tap calls
 * onSelected; a long press or the preview icon calls onPreview when canPreview is set. Images load
 * through Glide from a Uri or a path, depending on useAndroidQ. Video thumbnails come from
 * VideoThumbnailTask instances kept in the tasks map, keyed by adapter position. Each holder tags
 * its photo view with its task and position, so onViewRecycled can cancel that task and drop the
 * entry, and releaseVideoThumbnailTasks cancels all of them.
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
import com.prilaren.album.util.AlbumTimeUtil;
import com.prilaren.album.util.VideoThumbnailTask;

import jp.wasabeef.glide.transformations.CropTransformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface MediaSelectListener {
        /**
         * clickView is null when selection comes from callSelectItem rather than a tap.
         */
        void onSelected(int position, AlbumMedia media, View clickView);

        void onPreview(int position, AlbumMedia media, View clickView);
    }

    /**
     * Keys for View.setTag(int, Object); both constants are negative, so their top byte is 0xFF,
     * which the framework's key check accepts.
     */
    private static final int KEY_THUMB_TASK_TAG = -1;
    private static final int KEY_THUMB_POSITION_TAG = -2;

    /**
     * An entry is added the first time a video position is bound and removed when its holder is
     * recycled or when all tasks are released.
     */
    private final Map<Integer, VideoThumbnailTask> tasks = new HashMap<>(32);

    private List<AlbumMedia> data;
    private MediaSelectListener selectListener;
    private boolean useAndroidQ;
    /**
     * Used when highSize is set: decodes at most 600x600 and caches on disk with
     * DiskCacheStrategy.ALL.
     */
    private final RequestOptions highOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(600, 600);
    /**
     * Carries no options, so Glide sizes the image to the target view.
     */
    private final RequestOptions normalOptions = new RequestOptions();
    private boolean highSize;
    private boolean canPreview;

    /**
     * Compares the Uri's string form with the stored uri string. The first match is reported with
     * a null click view; a null Uri or no match does nothing.
     */
    public void callSelectItem(Uri uri) {
        if (data != null && data.size() > 0 && uri != null) {
            for (int i = 0; i < data.size(); i++) {
                AlbumMedia media = data.get(i);
                if (uri.toString().equals(media.uri)) {
                    if (selectListener != null) {
                        selectListener.onSelected(i, media, null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Same as the Uri version but matches getPath; a null or empty path is ignored.
     */
    public void callSelectItem(String path) {
        if (data != null && data.size() > 0 && !TextUtils.isEmpty(path)) {
            for (int i = 0; i < data.size(); i++) {
                AlbumMedia media = data.get(i);
                if (path.equals(media.getPath())) {
                    if (selectListener != null) {
                        selectListener.onSelected(i, media, null);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.bindData(position, data.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_photo, parent, false)
        );
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // The holder cancels its tagged task and removes the map entry, so a later bind of that
        // position starts a new task instead of reusing the cancelled one.
        super.onViewRecycled(holder);
        ((ItemHolder) holder).removeTask();
    }

    /**
     * cancel(true) lets running work be interrupted; clearing the map means every position gets a
     * new task on its next bind.
     */
    public void releaseVideoThumbnailTasks() {
        for (VideoThumbnailTask task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
    }

    public void setCanPreview(boolean canPreview) {
        this.canPreview = canPreview;
    }

    public void setData(List<AlbumMedia> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Read only during bind, so it affects items bound after the call.
     */
    public void setHighSize(boolean highSize) {
        this.highSize = highSize;
    }

    public void setSelectListener(MediaSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setUseAndroidQ(boolean useAndroidQ) {
        this.useAndroidQ = useAndroidQ;
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView photoIv;
        private TextView durationTv;
        private ImageView previewIv;
        private TextView tryIv;
        private ImageView gifIv;

        private ConstraintLayout clCamera;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            photoIv = itemView.findViewById(R.id.iv_photo);
            durationTv = itemView.findViewById(R.id.rv_duration);
            previewIv = itemView.findViewById(R.id.iv_preview);
            tryIv = itemView.findViewById(R.id.iv_try);
            gifIv = itemView.findViewById(R.id.iv_gif);
            clCamera = itemView.findViewById(R.id.clCamera);
        }

        /**
         * The long-click listener is attached only if canPreview is true at bind time. canPreview
         * is checked again when the press fires. Returning true consumes the long press so no
         * click follows it.
         */
        private void onClickItem(int position, AlbumMedia media) {
            itemView.setOnClickListener(v -> {
                if (selectListener != null) {
                    selectListener.onSelected(position, media, v);
                }
            });

            if (canPreview) {
                itemView.setOnLongClickListener(v -> {
                    if (canPreview && selectListener != null) {
                        selectListener.onPreview(position, media, itemView);
                    }
                    return true;
                });
            }
        }

        /**
         * With preview off, previewIv's listener is left as it was; the lambda still checks
         * canPreview before calling onPreview.
         */
        private void onClickPreview(int position, AlbumMedia media) {
            if (!canPreview) {
                return;
            }

            previewIv.setOnClickListener(v -> {
                if (canPreview && selectListener != null) {
                    selectListener.onPreview(position, media, itemView);
                }
            });
        }

        public void bindData(int position, AlbumMedia media) {
            // Reset first because holders are reused. A camera item shows only this overlay and
            // returns before any image loading, badges or the shared click wiring below.
            clCamera.setVisibility(View.GONE);

            if (media.type == AlbumMedia.TYPE_CAMERA) {
                clCamera.setVisibility(View.VISIBLE);
                onClickItem(position, media);
                onClickPreview(position, media);
                return;
            }

            // Videos with a known id (not -1) get their thumbnail from VideoThumbnailTask instead
            // of Glide. Clearing Glide first stops an earlier image request from landing in this
            // reused view. An existing task for this position is tagged again instead of being
            // started twice.
            if (media.isVideo() && media.id != -1) {
                Glide.with(itemView.getContext()).clear(photoIv);
                if (!tasks.containsKey(position)) {
                    VideoThumbnailTask task = new VideoThumbnailTask(photoIv, media.id);
                    task.setTopCrop(media.topCrop);
                    photoIv.setTag(KEY_THUMB_TASK_TAG, task);
                    photoIv.setTag(KEY_THUMB_POSITION_TAG, position);

                    tasks.put(position, task);
                    task.execute();
                } else {
                    VideoThumbnailTask task = tasks.get(position);
                    task.setTopCrop(media.topCrop);
                    photoIv.setTag(KEY_THUMB_TASK_TAG, task);
                    photoIv.setTag(KEY_THUMB_POSITION_TAG, position);
                }
            } else if (media.topCrop) {
                // Scales into a 600x600 square and keeps the top edge.
                CropTransformation transform = new CropTransformation(600, 600, CropTransformation.CropType.TOP);
                // Model items skip both the memory and disk caches, so they are decoded again on
                // every bind; other items use Glide's default caching.
                if (media.model){
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(useAndroidQ ? (Object) media.buildUri() : (Object) media.getPath())
                            .transform(transform)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(photoIv);
                }else{
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(useAndroidQ ? (Object) media.buildUri() : (Object) media.getPath())
                            .transform(transform)
                            .into(photoIv);
                }
            } else {
                // Without top crop the size follows highSize: 600x600 with full disk caching, or
                // the view's own size.
                if (media.model){
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(useAndroidQ ? (Object) media.buildUri() : (Object) media.getPath())
                            .apply(highSize ? highOptions : normalOptions)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(photoIv);
                }else{
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(useAndroidQ ? (Object) media.buildUri() : (Object) media.getPath())
                            .apply(highSize ? highOptions : normalOptions)
                            .into(photoIv);
                }

            }
            if (media.isVideo()) {
                // The duration comes from getDuration and is formatted by
                // AlbumTimeUtil.parseDurationMS.
                durationTv.setText(AlbumTimeUtil.parseDurationMS(media.getDuration()));
                durationTv.setVisibility(View.VISIBLE);
            } else {
                durationTv.setVisibility(View.GONE);
            }
            gifIv.setVisibility(media.isGif() ? View.VISIBLE : View.GONE);

            // The try badge marks model items, the same flag that turns off caching above.
            tryIv.setVisibility(media.model ? View.VISIBLE : View.GONE);

            previewIv.setVisibility(canPreview ? View.VISIBLE : View.GONE);

            // 点击事件回调
            onClickItem(position, media);
            onClickPreview(position, media);
        }

        /**
         * Clears the image and cancels the task tagged on the view, if any. It also removes the
         * map entry for the tagged position.
         */
        public void removeTask() {
            photoIv.setImageDrawable(null);
            Object task = photoIv.getTag(KEY_THUMB_TASK_TAG);
            Object position = photoIv.getTag(KEY_THUMB_POSITION_TAG);
            if (task instanceof VideoThumbnailTask) {
                ((VideoThumbnailTask) task).cancel(true);
            }
            if (position instanceof Integer) {
                // The tag is a boxed Integer, so this removes by key, matching the Integer keys
                // used in put.
                tasks.remove(position);
            }
        }
    }
}
