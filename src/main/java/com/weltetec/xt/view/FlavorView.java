/*
 * Builds a foldable vertical list. It inflates a layout holding a RecyclerView and a fold button,
 * gives the list a fading edge, adds equal spacing around each item, and uses a layout manager
 * that shrinks the list to its content up to maxHeight. Each press of the fold button flips the
 * button's selected flag, swaps the margins of its icon and label, shows or hides the list and
 * reports the change to the FoldListener. setFolded drives the same press path, and isFolded reads
 * that same flag, which is true after a press that hid the list.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.ui.adapter.EffectFlavorAdapter;
import app.util.ScreenUtils;

public class FlavorView extends ConstraintLayout {

    /**
     * Upper bound for the wrapped list height; once the estimated content height reaches it, the
     * list measures with the spec its parent passes in.
     */
    public final int maxHeight = ScreenUtils.dpToPx(168.0f);
    /**
     * Gap the decoration adds both above and below every item, so each row costs twice this value;
     * onMeasure counts it the same way.
     */
    public final int itemSpacing = ScreenUtils.dpToPx(6.0f);

    public RecyclerView flavorRv;
    public FrameLayout foldButton;
    public ImageView foldIcon;
    public TextView foldText;

    public FoldListener listener;

    public FlavorView(Context context) {
        this(context, null);
    }

    public FlavorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlavorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_flavor, this);
        flavorRv = findViewById(R.id.rv_flavor);
        foldButton = findViewById(R.id.fl_btn_fold);
        foldIcon = findViewById(R.id.iv_fold);
        foldText = findViewById(R.id.tv_fold);

        flavorRv.setVerticalFadingEdgeEnabled(true);
        flavorRv.setFadingEdgeLength(ScreenUtils.dpToPx(20.0f));

        ((SimpleItemAnimator) flavorRv.getItemAnimator()).setSupportsChangeAnimations(false);
        // Auto-measure is forced on so this onMeasure override decides the list height instead of
        // a fixed layout size.
        flavorRv.setLayoutManager(new SmoothLinearLayoutManager(context, RecyclerView.VERTICAL) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }

            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                // Wrap the items' total height while it stays below maxHeight
                if (state.getItemCount() > 0) {
                    // Only the first item is measured, and its height stands for every row, so the
                    // estimate matches only when all items share one height. For example, a 100px
                    // item with no margins and an itemSpacing of 12 counts as 124, so three items
                    // ask for 372; if that is below maxHeight, the list takes 372 and returns
                    // without the default measuring.
                    View scrap = recycler.getViewForPosition(0);
                    if (scrap != null) {
                        measureChild(scrap, widthSpec, heightSpec);
                        int measuredHeight = scrap.getMeasuredHeight();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrap.getLayoutParams();
                        int h = (measuredHeight + params.bottomMargin + params.topMargin + itemSpacing * 2) * state.getItemCount();
                        if (h < maxHeight) {
                            setMeasuredDimension(widthSpec, h);
                            return;
                        }
                    }
                }
                // Reached when there are no items or the content is too tall: the given spec is
                // used and the base manager measures as usual.
                setMeasuredDimension(widthSpec, heightSpec);
                super.onMeasure(recycler, state, widthSpec, heightSpec);
            }
        });
        flavorRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = itemSpacing;
                outRect.bottom = itemSpacing;
            }
        });

        foldButton.setOnClickListener(v -> {
            // Read before the flag is flipped: true means the list is about to be shown and
            // onCollapse will be reported, false means it is about to be hidden and onExpand will
            // be reported.
            boolean folded = foldButton.isSelected();

            FrameLayout.LayoutParams textLp = (FrameLayout.LayoutParams) foldText.getLayoutParams();
            // The label and icon margins mirror each other: when the list is shown the label gets
            // 4dp on top and the icon 6dp at the bottom, and when it is hidden the two swap.
            textLp.topMargin = folded ? ScreenUtils.dpToPx(4.0f) : 0;
            textLp.bottomMargin = folded ? 0 : ScreenUtils.dpToPx(4.0f);
            foldText.setLayoutParams(textLp);

            FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) foldIcon.getLayoutParams();
            iconLp.topMargin = folded ? 0 : ScreenUtils.dpToPx(6.0f);
            iconLp.bottomMargin = folded ? ScreenUtils.dpToPx(6.0f) : 0;
            foldIcon.setLayoutParams(iconLp);

            foldButton.setSelected(!foldButton.isSelected());
            foldText.setText(context.getString(folded ? R.string.cam_st_fold : R.string.cam_st_more));
            flavorRv.setVisibility(folded ? VISIBLE : GONE);
            if (listener != null) {
                // Checked after the flip, so it reflects the new state rather than the one read at
                // the start of the click.
                if (foldButton.isSelected()) {
                    listener.onExpand();
                } else {
                    listener.onCollapse();
                }
            }
        });
    }

    public boolean isFolded() {
        return foldButton.isSelected();
    }

    public RecyclerView getFlavorRv() {
        return flavorRv;
    }

    public void setAdapter(EffectFlavorAdapter adapter) {
        flavorRv.setAdapter(adapter);
    }

    /**
     * Goes through callOnClick so margins, text, visibility and the listener all update as on a
     * real press; nothing happens when the flag already matches, so a repeated call does not
     * toggle back or notify twice.
     */
    public void setFolded(boolean folded) {
        if (folded) {
            if (!foldButton.isSelected()) {
                foldButton.callOnClick();
            }
        } else {
            if (foldButton.isSelected()) {
                foldButton.callOnClick();
            }
        }
    }

    public void setListener(FoldListener listener) {
        this.listener = listener;
    }

    public interface FoldListener {
        void onCollapse();

        void onExpand();
    }

}
