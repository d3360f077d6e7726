/*
 * Shows media folders as a list of rows with a cover, a name and an item count, and keeps one row
 * marked as selected in selectedPosition. Code selects a row through callSelectItem or
 * callSelectPosition, which ask the callback first and move the mark only if it agrees. A tap
 * moves the mark at once and then reports it. changeSelectPosition redraws the old and new rows,
 * and bindData compares each row with the mark. With showCamera on, an extra leading row is
 * counted but left unbound.
 */
package com.prilaren.album.adapter;

import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    private List<MediaFolder> data;

    /**
     * -1 means nothing is selected; it is compared with adapter positions in bindData.
     */
    private int selectedPosition = -1;

    private boolean showCamera;

    private FolderAdapterCallback callback;

    public boolean callSelectItem(String folderName) {
        if (data == null || data.size() == 0 || TextUtils.isEmpty(folderName)) {
            return false;
        }
        // Stays 0 when no name matches, so the first folder is still selected and true is
        // returned.
        int position = 0;
        for (int i = 0; i < data.size(); i++) {
            MediaFolder folder = data.get(i);
            if (folder == null) {
                continue;
            }
            if (folderName.equals(folder.getName())) {
                position = i;
                break;
            }
        }
        callSelectPosition(position);
        return true;
    }

    public void callSelectPosition(int position) {
        if (position < 0 || data == null || data.size() <= position) {
            return;
        }
        // A callback returning false vetoes the change; with no callback the change always goes
        // through.
        if (callback == null || callback.onSelected(position, data.get(position), false)) {
            changeSelectPosition(position);
        }
    }

    private void changeSelectPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        // Both rows are redrawn so the mark moves; -1 is not a row and is skipped.
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        // Two folders with showCamera give 3 rows: position 0 is the extra row, and the folders
        // sit at 1 and 2.
        return showCamera ? data.size() + 1 : data.size();
    }

    public void setCallback(FolderAdapterCallback callback) {
        this.callback = callback;
    }

    public void setData(List<MediaFolder> data) {
        if (data == null) {
            return;
        }
        // Copied, so the caller's list can change without affecting what is shown; a null list
        // keeps the old data.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.album_item_folder, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivCover;
        public TextView tvFolderName;
        public TextView tvCount;
        public ImageView ivSelected;
        public View splitView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.ivCover);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvCount = itemView.findViewById(R.id.tvCount);
            ivSelected = itemView.findViewById(R.id.ivSelected);
            splitView = itemView.findViewById(R.id.splitView);
        }

        public void bindData(final int position) {
            int folderPos = position;
            if (showCamera) {
                // Adapter position 1 maps to folder 0; position 0 becomes -1 and returns unbound.
                folderPos = position - 1;
            }
            if (folderPos < 0) {
                return;
            }
            MediaFolder folder = data.get(folderPos);
            if (folder == null) {
                return;
            }
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(folder.getFirstImagePath())
                    .into(ivCover);
            tvFolderName.setText(folder.getName());
            // Starts from the image list size; for example, 12 images in a type 0 folder with 2
            // extra media show 10.
            int selectFolderNum = folder.getImages().size();
            // 专辑是展示全部媒体
            if (itemView.getContext().getString(R.string.Album).equals(folder.getName())) {
                selectFolderNum = folder.getImageNum();
            }
            // 文件夹类型为 0 时去除额外媒体数量
            if (folder.getFolderType() == 0) {
                selectFolderNum -= folder.getExtraMediaCount();
            }
            tvCount.setText(String.valueOf(selectFolderNum));

            // The count is hidden while the check is shown; INVISIBLE keeps its space so the row
            // does not shift.
            if (position == selectedPosition) {
                ivSelected.setVisibility(View.VISIBLE);
                tvCount.setVisibility(View.INVISIBLE);
            } else {
                ivSelected.setVisibility(View.INVISIBLE);
                tvCount.setVisibility(View.VISIBLE);
            }

            // Reset on each bind because holders are reused; only the last row hides the divider.
            splitView.setVisibility(View.VISIBLE);
            if (position == getItemCount() - 1) {
                splitView.setVisibility(View.INVISIBLE);
            }

            // A tap moves the mark before the callback runs and ignores its return value; position
            // here is the adapter position.
            itemView.setOnClickListener(view -> {
                changeSelectPosition(position);
                if (callback != null) {
                    callback.onSelected(position, folder, true);
                }
            });
        }
    }

    /**
     * The return value only matters for calls from callSelectPosition, where touch is false; taps
     * pass true.
     */
    public interface FolderAdapterCallback {
        boolean onSelected(int position, MediaFolder folder, boolean touch);
    }
}
