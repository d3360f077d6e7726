/*
 * Shows menu entries as small centred text labels, with an optional top icon from IconProvider. A
 * click rebinds the clicked row once onBeforeSelect approves; this adapter stores no selection of
 * its own. prepareIndicator hides the RecyclerView until after its first layout, then measures the
 * visible items to choose an equal side offset, adds it as an OffsetDecoration, and shows the list
 * again.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.bean.MenuBean;

import app.util.ScreenUtils;

public class TextMenuAdapter extends SelectableAdapter<MenuBean> {

    public IconProvider iconProvider;
    /**
     * Half the gap computed for each item, i.e. the padding on each side, which is exposed through
     * getIndicatorOffset.
     */
    public int indicatorOffset;

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);

        return new TextViewHolder(textView);
    }

    public class TextViewHolder extends ClickableViewHolder<MenuBean> {

        public TextView textView;

        public TextViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }

        @Override
        public void bind(int position, MenuBean data) {
            textView.setTextColor(Color.parseColor("#928B85"));
            if (iconProvider != null) {
                // Without a provider the drawables are left unchanged.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, iconProvider.getIcon(data), 0, 0);
            }
            // A negative padding of 5dp pulls the top icon into the text.
            textView.setCompoundDrawablePadding(-ScreenUtils.dpToPx(5));
            textView.setText(data.name);
            textView.setTextSize(10);
            itemView.setOnClickListener(v -> onItemClick(position, data));
        }

        @Override
        public void onItemClick(int position, MenuBean data) {
            if (listener != null && listener.onBeforeSelect(position, data, true)) {
                notifyItemChanged(position);
            }
        }
    }

    public void setIconProvider(IconProvider provider) {
        this.iconProvider = provider;
    }

    public void prepareIndicator(RecyclerView rv) {
        rv.setVisibility(View.INVISIBLE);
        // Posting waits for layout, so the visible positions and child widths measured afterwards
        // are real.
        rv.post(() -> updateIndicatorOffset(rv));
    }

    // spreads the width left over by the visible items as equal left/right item offsets
    private void updateIndicatorOffset(RecyclerView rv) {
        LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
        if (llm == null) return;
        int start = llm.findFirstCompletelyVisibleItemPosition();
        // If the first item is not fully visible, the method returns early and the list stays
        // INVISIBLE.
        if (start > 0) {
            return;
        }
        int lastPosition = llm.findLastCompletelyVisibleItemPosition();
        int count = lastPosition + 1;
        int totalWidth = 0;
        for (int i = 0; i <= lastPosition; i++) {
            totalWidth += rv.getChildAt(i).getWidth();
        }
        int remaining = rv.getWidth() - totalWidth;
        int min = ScreenUtils.dpToPx(1f);
        int offset = 0;
        // When every item fits, the spare width is split evenly: width 1000 with four 200px items
        // leaves 200, so 50 per item.
        if (count > 0 && count == getItemCount()) {
            offset = (int) ((float) remaining / count);
        }
        // When items overflow, the spare width plus half of the last visible item is divided by
        // count minus 0.5. Width 1000 with three 300px items gives (100 + 150) / 2.5 = 100, so two
        // full slots of 400 and half of the third fill the width.
        if (offset < min || count < getItemCount()) {
            if (count > 2) {
                float effectiveCount = count - 0.5f;
                remaining += rv.getChildAt(lastPosition).getWidth() * 0.5f;
                offset = (int) (remaining / effectiveCount);
            }
        }
        // The gap is halved because it is applied on both sides of each item.
        offset *= 0.5f;
        this.indicatorOffset = offset;
        // Each call adds another decoration, so preparing the same RecyclerView twice adds the
        // offsets together.
        rv.addItemDecoration(new OffsetDecoration(offset));
        rv.setVisibility(View.VISIBLE);
    }

    public int getIndicatorOffset() {
        return indicatorOffset;
    }

    public interface IconProvider {
        int getIcon(MenuBean menu);
    }

    public static class OffsetDecoration extends RecyclerView.ItemDecoration {
        public final int offset;

        public OffsetDecoration(int offset) {
            this.offset = offset;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = outRect.right = offset;
        }
    }
}
