/*
 * Shows media folders in a RecyclerView and keeps track of one selected row. Selection changes in
 * two ways. A row click goes through changeSelectPosition and reports click=true. The callSelect*
 * methods set the position directly and report click=false. Either way, the old and new rows are
 * redrawn so only the check mark and the count swap visibility. When showCamera is set, position 0
 * is an extra row and later positions map to data index position - 1.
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
import com.prilaren.album.bean.MediaFolder;

import java.util.List;

public class FoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * click is true for a user tap and false when the selection was set by one of the callSelect*
     * methods.
     */
    public interface FolderSelectListener {
        void onSelected(int position, MediaFolder folder, boolean click);
    }

    private List<MediaFolder> data;
    private FolderSelectListener selectListener;
    /**
     * Adapter position of the selected row; it stays -1 until a select call or a click happens.
     */
    private int selectedPosition = -1;
    private boolean showCamera;
    /**
     * When true, covers load from the folder's content Uri instead of its first image path.
     */
    private boolean useAndroidQ;

    /**
     * Redraws both the previous and the new row so the old check mark disappears; the listener
     * call is left to the click handler.
     */
    private void changeSelectPosition(int position) {
        int old = this.selectedPosition;
        this.selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(this.selectedPosition);
    }

    public void callSelectFirstItem() {
        if (data != null && data.size() > 0) {
            int old = this.selectedPosition;
            this.selectedPosition = 0;
            if (selectListener != null) {
                selectListener.onSelected(0, data.get(0), false);
            }
            notifyItemChanged(old);
            notifyItemChanged(this.selectedPosition);
        }
    }

    /**
     * Selects the first folder whose name matches exactly, or index 0 when the name is null or
     * nothing matches. Example: names [All, Camera, Screens] with "Camera" give index 1. Returns
     * false only when there is no data.
     */
    public boolean callSelectItem(String folderName) {
        if (data != null && data.size() > 0) {
            int index = 0;
            if (folderName != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (folderName.equals(data.get(i).getName())) {
                        index = i;
                        break;
                    }
                }
            }
            int old = this.selectedPosition;
            this.selectedPosition = index;
            if (selectListener != null) {
                selectListener.onSelected(index, data.get(index), false);
            }
            notifyItemChanged(old);
            notifyItemChanged(this.selectedPosition);
            return true;
        }
        return false;
    }

    /**
     * Indices outside the list, negatives included, are ignored and the listener is not called.
     */
    public void callSelectPosition(int index) {
        if (index >= 0 && data != null && data.size() > index) {
            int old = this.selectedPosition;
            this.selectedPosition = index;
            if (selectListener != null) {
                selectListener.onSelected(index, data.get(index), false);
            }
            notifyItemChanged(old);
            notifyItemChanged(this.selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 folders with showCamera give 6 rows; null data gives 0 rows even with the
        // camera row.
        return data != null ? data.size() + (showCamera ? 1 : 0) : 0;
    }

    /**
     * Compares ids, so a different instance of the first folder still matches.
     */
    public boolean isFirstItem(MediaFolder folder) {
        return folder != null && data != null && data.size() > 0 && data.get(0).getId() == folder.getId();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        // With the camera row shown, position 0 is not bound and keeps the inflated layout's
        // default content.
        if (showCamera && position == 0) {
            return;
        }
        itemHolder.bindData(position, data.get(showCamera ? position - 1 : position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_folder, parent, false)
        );
    }

    public void setData(List<MediaFolder> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setSelectListener(FolderSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * No notify is issued here, so the value only applies from the next count or bind, such as the
     * one setData triggers.
     */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setUseAndroidQ(boolean useAndroidQ) {
        this.useAndroidQ = useAndroidQ;
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView coverIv;
        private TextView nameTv;
        private TextView countTv;
        private ImageView selectIv;
        private View splitView;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_name);
            countTv = itemView.findViewById(R.id.tv_count);
            selectIv = itemView.findViewById(R.id.iv_selected);
            splitView = itemView.findViewById(R.id.splitView);
        }

        public void bindData(int position, MediaFolder folder) {
            if (useAndroidQ) {
                if (folder.buildUri() != null) {
                    Glide.with(itemView.getContext())
                            .asBitmap()
                            .load(folder.buildUri())
                            .into(coverIv);
                }
            } else {
                String path = folder.getFirstImagePath();
                Glide.with(itemView.getContext())
                        .asBitmap()
                        .load(path)
                        .into(coverIv);
            }
            nameTv.setText(folder.getName());
            // The count starts at the image list size. The folder named like the R.string.Album
            // text uses getImageNum instead, and type-0 folders then subtract getExtraMediaCount.
            // Example: imageNum 120 with 4 extra gives 116.
            int count = folder.getImages().size();
            String allPhotoName = itemView.getContext().getString(R.string.Album);
            if (allPhotoName.equals(folder.getName())) {
                count = folder.getImageNum();
            }
            if (folder.getFolderType() == 0) {
                count -= folder.getExtraMediaCount();
            }
            countTv.setText(String.valueOf(count));
            // INVISIBLE rather than GONE keeps the space of the hidden view, so the row does not
            // shift when the selection moves.
            if (position == selectedPosition) {
                selectIv.setVisibility(View.VISIBLE);
                countTv.setVisibility(View.INVISIBLE);
            } else {
                selectIv.setVisibility(View.INVISIBLE);
                countTv.setVisibility(View.VISIBLE);
            }
            // Reset to visible first because holders are reused; only the last adapter position
            // hides the divider.
            splitView.setVisibility(View.VISIBLE);
            if (position == getItemCount() - 1) {
                splitView.setVisibility(View.INVISIBLE);
            }
            // The lambda captures this bind's position and folder, and each rebind replaces it.
            itemView.setOnClickListener(v -> {
                changeSelectPosition(position);
                if (selectListener != null) {
                    selectListener.onSelected(position, folder, true);
                }
            });
        }
    }
}
