/*
 * Lists skin tone choices in a RecyclerView with its own single-selection state, selectedPos. The
 * adapter does not extend SelectableAdapter. A click on an unselected row notifies both the old
 * and the new row and then tells OnSkinToneClickListener. Binds that carry a payload only toggle
 * the selection frame, while full binds load the name, the Glide cover from SkinToneManager's URL,
 * and the click handler. With shrinkWhenFew set, five items or fewer split the screen width
 * equally.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.SkinToneBean;
import com.makeramen.roundedimageview.RoundedImageView;

import app.config.SkinToneManager;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class SkinToneAdapter extends RecyclerView.Adapter<SkinToneAdapter.SkinToneViewHolder> {

    public Activity activity;
    public List<SkinToneBean> items = new ArrayList<>();
    public int selectedPos = -1;
    public OnSkinToneClickListener listener;
    public boolean shrinkWhenFew = true;

    // 查找传入对象在items中的索引
    public int indexOf(SkinToneBean targetBean) {
        if (targetBean == null) return -1;

        for (int i = 0; i < items.size(); i++) {
            SkinToneBean currentBean = items.get(i);
            // 使用name字段作为唯一标识进行比较
            if (currentBean != null && currentBean.name.equals(targetBean.name)) {
                return i;
            }
        }
        return -1; // 未找到返回-1
    }

    @NonNull
    @Override
    public SkinToneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the first parent's context to be an Activity, and that Activity is
        // kept for the adapter's lifetime.
        if (activity == null) {
            activity = (Activity) parent.getContext();
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xt_rv_item_skin_tone, parent, false);
        return new SkinToneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SkinToneAdapter.SkinToneViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public void onBindViewHolder(@NonNull SkinToneAdapter.SkinToneViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A payload only refreshes the selection frame, skipping the cover reload and the
        // rebinding of the listener.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // 刷新单个Item选中状态
            holder.updateSelection(position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setListener(OnSkinToneClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<SkinToneBean> items) {
        // A null list is ignored and the old items stay; otherwise the items are copied into a new
        // ArrayList.
        if (items == null) return;
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public class SkinToneViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the position from the last bindData; select compares against it to reject clicks
         * whose captured position no longer matches this holder.
         */
        public int boundPosition;
        public final RoundedImageView coverView;
        public final FrameLayout selectedArea;
        public final TextView nameView;
        public final ImageView downloadIcon;
        public final ImageView downloadingIcon;
        /**
         * Clears any animation on the downloading icon when the row leaves the window.
         */
        public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (SkinToneViewHolder.this.downloadingIcon != null) {
                    SkinToneViewHolder.this.downloadingIcon.clearAnimation();
                }
            }
        };

        public SkinToneViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.ivCover);
            selectedArea = itemView.findViewById(R.id.flSelectedArea);
            nameView = itemView.findViewById(R.id.tvName);
            downloadIcon = itemView.findViewById(R.id.ivDownload);
            downloadingIcon = itemView.findViewById(R.id.ivDownloading);

        }

        private void handleClick(int position, SkinToneBean data, View view) {
            // A click on the row that is already selected does nothing and does not reach the
            // listener.
            if (selectedPos == position) return;
            select(position, data);
        }

        public final void select(int position, SkinToneBean data) {
            if (boundPosition != position) return;
            // The old row is rebound so it hides its frame; -1 means nothing was selected yet.
            if (selectedPos != -1) {
                notifyItemChanged(selectedPos);
            }
            selectedPos = position;
            notifyItemChanged(selectedPos);
            if (listener != null) {
                listener.onSkinToneClick(position, data);
            }
        }

        public void updateSelection(int pos) {
            // INVISIBLE instead of GONE keeps the frame's space, so the row size does not change
            // with selection.
            selectedArea.setVisibility(pos == selectedPos ? View.VISIBLE : View.INVISIBLE);
        }


        public void bindData(int pos) {
            SkinToneBean data = items.get(pos);
            // A null entry returns before any field is set, so the holder keeps what it showed for
            // its previous item.
            if (data == null) return;
            applyItemWidth();

            boundPosition = pos;

            updateSelection(pos);
            nameView.setText(data.getDisplayNameByLanguage());
            String url = SkinToneManager.getInstance().getCoverUrl(data);
            Glide.with(itemView.getContext()).load(url).into(coverView);

            itemView.setOnClickListener(v -> handleClick(pos, data, v));

            // Removing the listener before adding it keeps one registration even though the same
            // holder is bound many times.
            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }

        public final void applyItemWidth() {
            // With 4 items on a 1080px screen each row gets 270px and zero margins; above five
            // items the params are left as they are.
            if (shrinkWhenFew && getItemCount() <= 5) {
                int width = (int) (ScreenUtils.getScreenWidth() * 1f / getItemCount());
                ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (lp == null) {
                    lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                lp.setMarginStart(0);
                lp.setMarginEnd(0);
                lp.width = width;
                itemView.setLayoutParams(lp);
            }
        }

    }

    public interface OnSkinToneClickListener {
        void onSkinToneClick(int position, SkinToneBean data);
    }

    /**
     * Sets the selection from code without calling the listener and without checking the position;
     * both the old row and the new row are notified.
     */
    public void selectPosition(int position){
        int last = selectedPos;
        selectedPos = position;
        notifyItemChanged(selectedPos);
        if(last >= 0){
            notifyItemChanged(last);
        }
    }

}
