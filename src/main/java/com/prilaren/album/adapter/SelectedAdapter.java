/*
 * Shows the strip of selected media, each with a delete button that reports its position and media
 * to PhotoClickListener. addData and getNotEmptyData create the list on first use, and the add,
 * get and remove methods are synchronized on the adapter. Every add or remove redraws the whole
 * list, which also refreshes the edge margins tied to the first and last positions.
 */
package com.prilaren.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumTimeUtil;

import java.util.ArrayList;

public class SelectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PhotoClickListener {
        void onDelete(int position, AlbumMedia media);
    }

    private ArrayList<AlbumMedia> data;
    private PhotoClickListener clickListener;

    /**
     * Example: with size 3 only position 2 is last; an empty or null list has no last item.
     */
    private boolean isLastItem(int position) {
        return data != null && data.size() > 0 && data.size() - 1 == position;
    }

    public synchronized void addData(AlbumMedia media) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(media);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Returns the live list itself, so changes the caller makes to it are not followed by a
     * notify.
     */
    public synchronized ArrayList<AlbumMedia> getNotEmptyData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.bindData(position, data.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_select, parent, false)
        );
    }

    /**
     * index must lie in 0..size-1 or ArrayList.remove throws; the check above only skips a null or
     * empty list.
     */
    public synchronized void removeData(int index) {
        if (data == null || data.size() <= 0) {
            return;
        }
        data.remove(index);
        notifyDataSetChanged();
    }

    public void setClickListener(PhotoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView photoIv;
        private ImageView deleteIv;
        private TextView durationTv;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            photoIv = itemView.findViewById(R.id.iv_photo);
            deleteIv = itemView.findViewById(R.id.iv_delete);
            durationTv = itemView.findViewById(R.id.rv_duration);
        }

        public void bindData(int position, AlbumMedia media) {
            Glide.with(itemView.getContext()).load(media.getPath()).into(photoIv);
            if (media.isVideo()) {
                durationTv.setText(AlbumTimeUtil.parseDurationMS(media.getDuration()));
                durationTv.setVisibility(View.VISIBLE);
            } else {
                durationTv.setVisibility(View.GONE);
            }

            // The first item gets a 2dp left margin and the last a 2dp right margin, so a single
            // item gets both. Other items are reset to 0 because holders are reused. This relies
            // on the full rebind, since adding an item changes which one is last.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.leftMargin = AlbumPxUtil.dp2px(itemView.getContext(), position == 0 ? 2.0F : 0.0F);
            params.rightMargin = AlbumPxUtil.dp2px(itemView.getContext(), isLastItem(position) ? 2.0F : 0.0F);
            itemView.setLayoutParams(params);

            // position is fixed at bind time; the full notify after each removal rebinds every
            // holder, so it stays in step with data.
            deleteIv.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onDelete(position, media);
                }
            });
        }
    }
}
