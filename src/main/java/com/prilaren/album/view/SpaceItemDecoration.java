/*
 * Spaces grid cells by splitting each row's gaps across the columns so every cell gives up the
 * same width, and adds a top gap of space to every row after the first.
 */
package com.prilaren.album.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int spanCount;

    public SpaceItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int column = itemPosition % spanCount;
        // For example, with space 30 and 3 columns, the left/right insets are 0/20, 10/10 and
        // 20/0, so each cell gives up 20.
        outRect.left = (int) (column * space / (float) spanCount);
        outRect.right = space - (int) ((column + 1) * space / (float) spanCount);
        if (itemPosition >= spanCount) {
            outRect.top = space;
        }
    }
}
