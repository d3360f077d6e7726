/*
 * Shows effect flavors as a strip of cover images and lets the user select one, with the selected
 * item marked by an icon and a background. Each holder registers an attach listener that spins its
 * loading view while the row is attached and stops it when the row leaves the window. Taps pass
 * through the listener's onBeforeSelect veto before the selection changes. The nested decoration
 * spaces items so that a few items sit centred, while a longer list shows whole slots plus half of
 * the next one.
 */
package app.ui.adapter;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.effect.bean.EffectFlavor;

import app.config.EffectConfigUtils;
import app.image.ImageLoader;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.List;

public class EffectFlavorAdapter extends SelectableAdapter<EffectFlavor> {

    @Override
    public void setData(List<EffectFlavor> list) {
        super.setData(list);
    }

    @Override
    public ClickableViewHolder<EffectFlavor> onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_flavor, parent, false);
        return new FlavorViewHolder(itemView);
    }

    /**
     * Clearing first stops an earlier spin on the same view from stacking with this one. The spin
     * is a full turn about the view's centre every 1000 ms, played once and then repeated 1000
     * more times.
     */
    public final void startRotation(View view) {
        view.clearAnimation();
        Animation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(1000);
        view.startAnimation(rotate);
    }

    public class FlavorViewHolder extends ClickableViewHolder<EffectFlavor> {

        public ImageView coverView;
        public ImageView selectIcon;
        public View selectBg;

        /**
         * One listener per holder, so removing it in setClickListeners removes exactly the
         * instance that was added.
         */
        public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {

            private void startLoadingRotation(View itemView) {
                // The id comes from a different R class; if the row has no such view, nothing
                // spins.
                View loadingView = itemView.findViewById(com.weltetec.moledetect.R.id.iv_loading);
                if (loadingView != null && loadingView.isShown()) {
                    EffectFlavorAdapter.this.startRotation(loadingView);
                }
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                // The visibility check runs 200 ms after attach, so a loading view that is hidden
                // at that moment never starts spinning.
                ThreadUtils.runDelayed(() -> {
                   startLoadingRotation(v);
                }, 200L);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Stops the spin once the row leaves the window.
                View loadingView = v.findViewById(com.weltetec.moledetect.R.id.iv_loading);
                if (loadingView != null) {
                    loadingView.clearAnimation();
                }
            }
        };

        public FlavorViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView) findView(R.id.iv_cover);
            selectIcon = (ImageView) findView(R.id.iv_select);
            selectBg = findView(R.id.view_select_bg);
        }

        @Override
        public void setClickListeners(int position, EffectFlavor item) {
            super.setClickListeners(position, item);

            // A null or empty cover clears the image, so a recycled holder does not keep showing
            // the previous item's cover.
            if (TextUtils.isEmpty(item.cover)) {
                coverView.setImageDrawable(null);
            } else {
                // Both callbacks return false, so Glide goes on with its default handling and sets
                // the result or the error on coverView itself.
                ImageLoader.ofUrl(EffectConfigUtils.getCoverPath(item.cover)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(coverView);
            }

            // INVISIBLE rather than GONE keeps the marker's space, so a row's layout does not
            // shift when it gets selected.
            selectIcon.setVisibility(isSelected(item) ? View.VISIBLE : View.INVISIBLE);
            selectBg.setVisibility(isSelected(item) ? View.VISIBLE : View.INVISIBLE);
            // Removing before adding keeps one registration per view across rebinds; otherwise
            // each bind would add another delayed rotation start.
            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }

        @Override
        public void onItemClick(int position, EffectFlavor effectFlavor) {
            // Tapping the selected item again does nothing. Otherwise the selection changes when
            // there is no listener or when the listener returns true.
            if(isSelected(effectFlavor)) {
                return;
            }
            if (listener == null || listener.onBeforeSelect(position, effectFlavor, true)) {
                setSelectedItem(effectFlavor);
            }
        }
    }

    public FlavorSpacingDecoration createItemDecoration() {
        return new FlavorSpacingDecoration();
    }

    public class FlavorSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Each slot is 36 dp of item plus 6 dp on each side, 48 dp in total.
         */
        public final int itemSize = ScreenUtils.dpToPx(36.0f);
        public final int itemGap = ScreenUtils.dpToPx(6.0f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int totalItemWidth = itemSize + 2 * itemGap;
            int recyclerViewWidth = parent.getWidth();
            int fullNum = recyclerViewWidth / totalItemWidth;
            int residue = recyclerViewWidth % totalItemWidth;
            // Example with 300 px width and 48 px slots: fullNum is 6 and residue is 12. With 4
            // items, extendStart = (12 + 2*48)*0.5 = 54, so the first item gets 60 on the left and
            // the last gets 60 on the right.
            if (getItemCount() <= fullNum) {
                // 居中展示
                int extendStart = (int) ((residue + (fullNum - getItemCount()) * totalItemWidth) * 0.5f);
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.left = extendStart + itemGap;
                    outRect.right = itemGap;
                } else if (position == (getItemCount() - 1)) {
                    outRect.left = itemGap;
                    outRect.right = itemGap + extendStart;
                } else {
                    outRect.left = itemGap;
                    outRect.right = itemGap;
                }
                return;
            }
            // Too many items to fit: the gap is stretched so that a whole number of slots plus
            // half a slot fill the width. Same example: residue 12 < 24, so fullNum becomes 5 and
            // extendResidue 36. selectGap is then 36/5.5 ≈ 6.5, and each side gets (int)(6 + 3.27)
            // = 9.
            float extendResidue;
            if (residue >= totalItemWidth * 0.5f) {
                extendResidue = residue - totalItemWidth * 0.5f;
            } else {
                fullNum -= 1;
                extendResidue = residue + totalItemWidth * 0.5f;
            }
            float selectGap = extendResidue / (fullNum + 0.5f);
            outRect.left = outRect.right = (int) (itemGap + selectGap * 0.5f);
        }
    }
}
