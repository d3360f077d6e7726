/*
 * Shows a row of icon-only menu entries. A MenuBean is selected through setSelectedItem only when
 * a listener exists and its onBeforeSelect returns true. CenterItemDecoration gives each item
 * equal side gaps so that visibleCount items fill the RecyclerView width.
 */
package app.ui.adapter;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.bean.MenuBean;

public class MenuAdapter extends SelectableAdapter<MenuBean> {

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView iconView = new ImageView(parent.getContext());
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        iconView.setLayoutParams(lp);

        return new IconViewHolder(iconView);
    }

    public static class CenterItemDecoration extends RecyclerView.ItemDecoration {
        public int visibleCount;

        // visibleCount 一屏显示几个相同的itemview
        public CenterItemDecoration(int visibleCount) {
            this.visibleCount = visibleCount;
        }

        /**
         * @param outRect 此处就是为了给itemview添加Offset
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (parent.getChildCount() < 0) return;
            int width = parent.getWidth();//总宽
            // The parent width is divided into visibleCount integer slots and half the spare room
            // goes on each side; width 1080, visibleCount 4 and a 200px view give (270 - 200) *
            // 0.5 = 35px.
            int offsetW = (int) ((width / visibleCount - view.getWidth()) * 0.5f);
            outRect.left = outRect.right = offsetW;
        }
    }

    public class IconViewHolder extends ClickableViewHolder<MenuBean> {

        public ImageView iconView;

        public IconViewHolder(ImageView iconView) {
            super(iconView);
            this.iconView = iconView;
        }

        @Override
        public void bind(int position, MenuBean data) {
            iconView.setImageResource(data.iconId);
            iconView.setSelected(isSelected(data));
            // The click handler is replaced on every bind so that it captures this bind's position
            // and data.
            itemView.setOnClickListener(v -> onItemClick(position, data));
        }

        @Override
        public void onItemClick(int position, MenuBean data) {
            // Unlike the tab adapter, a missing listener means clicks never select anything.
            if (listener != null && listener.onBeforeSelect(position, data, true)) {
                setSelectedItem(data);
            }
        }
    }
}
