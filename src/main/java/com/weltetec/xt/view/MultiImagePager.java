/*
 * Shows a list of ImageMedia in a ViewPager2 sized by viewSize and draws a dot indicator over its
 * bottom edge. imageList is shared with the adapter, which builds an ImageView holder or a
 * GifImageView holder for each item according to isGif. Still images are loaded through Glide with
 * a capped size. GIFs are started, stopped and recycled as their pages attach, detach and get
 * recycled. On each page selection the view redraws, reports the page path to pagerChangedListener
 * and, after the first scroll state change, slides the dots one spacing toward their new place.
 * Dots shrink by radiusDecay per spacing from the center and are clipped to three spacings on each
 * side.
 */
package com.weltetec.xt.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.ImageMedia;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ScreenUtils;
import app.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 单个或多个图片浏览器(含动图)
 */
public class MultiImagePager extends FrameLayout {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    public final int imageViewType = 0;
    public final int gifViewType = 1;

    public Paint paint; // 画笔
    public ValueAnimator offsetAnimator; // 偏移动画器

    /**
     * Given in dp here; initPaint converts both fields to px in place, so it must run only once,
     * as init does.
     */
    public int dotSpacing = 16; // 默认圆点间隔
    public int dotRadius = 4;  // 默认圆点半径
    public final int maxDisplayCount = 7;  // 默认圆点最大个数
    public final float radiusDecay = 0.8f; // 衰减因子
    /**
     * Multiplied by dotSpacing and added to every dot's x; runs from +1 or -1 down to 0 during a
     * slide.
     */
    public float animOffset = 0;   // 动画偏移量，以圆点间隔为单位

    public final int selectedColor = Color.parseColor("#8D75FF");
    public final int unselectedColor = Color.parseColor("#959595");

    public final Size viewSize;
    /**
     * The same list object the adapter reads, so appending to it and notifying the adapter is
     * enough to add pages.
     */
    public final List<ImageMedia> imageList = new ArrayList<>();

    public ViewPager2 viewPager;
    public MediaAdapter2 adapter;

    public interface PagerChangedListener {
        void onPageChanged(int position, String path);
    }

    public PagerChangedListener pagerChangedListener;

    public MultiImagePager(Context context, Size viewSize) {
        super(context);
        this.viewSize = viewSize;
        init();
    }

    public final void init() {
        // FrameLayout skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        initPager();
        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        dotSpacing = dpToPx(dotSpacing);
        dotRadius = dpToPx(dotRadius);
    }

    /**
     * Rounds to the nearest px; e.g. 16 dp at density 2.75 gives 44 + 0.5, truncated to 44, and 4
     * dp gives 11. Without a context the dp value is returned unchanged.
     */
    public final int dpToPx(float dp) {
        if (getContext() == null) {
            return (int) dp;
        }
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void initPager() {
        adapter = new MediaAdapter2();
        adapter.setMedia(imageList);

        viewPager = new ViewPager2(getContext());
        viewPager.setOverScrollMode(ViewPager2.OVER_SCROLL_NEVER);

        // The pager gets the fixed size from viewSize rather than matching this layout.
        addView(viewPager, new LayoutParams(viewSize.getWidth(), viewSize.getHeight()));
        // Keeps one page on each side of the current one created, so neighbouring pages are
        // already bound when a swipe starts.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // lastPosition gives the slide direction. isDragging becomes true on the first
            // onPageScrollStateChanged call and is never cleared, so position changes before that
            // call do not animate.
            public int lastPosition = 0;
            public boolean isDragging = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                isDragging = true;
            }

            @Override
            public void onPageSelected(int position) {
                // Redraw the dots for the new current item.
                invalidate();
                if (isDragging) {
                    startSlideAnimation(position > lastPosition); // 根据滑动方向触发动画
                }
                lastPosition = position;
                // 页面切换回调
                if (pagerChangedListener != null && position < imageList.size()) {
                    pagerChangedListener.onPageChanged(position, imageList.get(position).media);
                }
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn for zero or one page; centerY places dot centers dotRadius above the
        // bottom edge so full-size dots touch it.
        int totalCount = getTotalItemCount();   // 总个数
        if (totalCount <= 1)
            return;
        float centerX = getWidth() * 0.5f;  // 中心点坐标
        float centerY = getHeight() - dotRadius;    // 底部高度
        // 绘制前裁剪画布，防止元素溢出
        canvas.save();  // 保存画布状态
        // E.g. with dotSpacing 44 and dotRadius 11 px, the dot three spacings out has radius 11 ×
        // 0.8³ ≈ 5.63, so the width is about 11.26 + 264 = 275.26 px; dots beyond that are clipped
        // away.
        float indicatorWidth = getIndicatorWidth(centerX);  // 指示器容器宽度
        float left = (getWidth() - indicatorWidth) * 0.5f;
        canvas.clipRect(
                left,
                centerY - dotRadius,
                left + indicatorWidth,
                centerY + dotRadius
        );
        int position = viewPager.getCurrentItem();  // 当前页面索引

        for (int indexOffset = 0; indexOffset < totalCount; indexOffset++) {
            // The dot for page p is drawn at centerX + (p - position) × dotSpacing, so the current
            // page is always centered and the others spread to both sides by their page distance.
            int renderIndex = Math.abs(indexOffset - position); // 渲染索引

            if (renderIndex == 0) {
                // 绘制选中点
                paint.setColor(selectedColor);
                float x = getDotX(centerX, renderIndex) + getCircleAnimOffsetX();
                canvas.drawCircle(x, centerY, getDotRadius(centerX, x), paint);
            } else {
                paint.setColor(unselectedColor);
                // 右侧点
                int rightIndex = position + renderIndex;
                if (rightIndex < totalCount) {
                    float x = getDotX(centerX, rightIndex - position) + getCircleAnimOffsetX();
                    canvas.drawCircle(x, centerY, getDotRadius(centerX, x), paint);
                }

                // 左侧点
                int leftIndex = position - renderIndex;
                if (leftIndex >= 0) {
                    float x = getDotX(centerX, leftIndex - position) + getCircleAnimOffsetX();
                    canvas.drawCircle(x, centerY, getDotRadius(centerX, x), paint);
                }
            }
        }

        // Pairs with the save above so the clip does not reach later drawing.
        canvas.restore();
    }

    /**
     * renderIndex counts spacings from the center; negative values place dots left of it.
     */
    public final float getDotX(float centerX, int renderIndex) {
        return centerX + renderIndex * dotSpacing;
    }

    /**
     * Radius falls by radiusDecay per spacing of distance and is computed from the actual x, so
     * sizes change smoothly while animOffset moves the dots; e.g. 11 px base gives 8.8 at one
     * spacing and 7.04 at two.
     */
    public final float getDotRadius(float centerX, float x) {
        float distance = Math.abs(centerX - x);
        float position = distance / dotSpacing;
        return (float) (dotRadius * Math.pow(radiusDecay, position));
    }

    /**
     * Moving forward starts the offset at +1, so the new page's dot is drawn one spacing right of
     * center, where it sat before the change, and slides to center over 400 ms; moving back starts
     * at -1. Any running slide is cancelled first.
     */
    public final void startSlideAnimation(boolean isNext) {
        cancelAnimation();
        offsetAnimator = ValueAnimator.ofFloat(isNext ? 1 : -1, 0);
        offsetAnimator.setDuration(400);
        offsetAnimator.addUpdateListener(this::updateAnimOffset);
        offsetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                invalidate();
            }
        });
        offsetAnimator.start();
    }

    private void updateAnimOffset(ValueAnimator animator) {
        animOffset = (float) animator.getAnimatedValue();
        invalidate();
    }

    private float getCircleAnimOffsetX() {
        return animOffset * dotSpacing;
    }

    private int getDisplayItemCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        return Math.min(maxDisplayCount, viewPager.getAdapter().getItemCount());
    }

    public final float getIndicatorWidth(float centerX) {
        float radius = getDotRadius(centerX, centerX + dotSpacing * 3);
        return radius * 2 + dotSpacing * 3 * 2;
    }

    private int getTotalItemCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        return viewPager.getAdapter().getItemCount();
    }

    /**
     * -1 when there is no pager.
     */
    public int getCurrentIndex() {
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    public int getIndicateHeight() {
        return dpToPx(20);
    }

    /**
     * cancel runs while the listeners are still attached, so onAnimationCancel redraws; the
     * listeners are then dropped so the old animator cannot change animOffset again.
     */
    public final void cancelAnimation() {
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
            offsetAnimator.removeAllListeners();
            offsetAnimator.removeAllUpdateListeners();
            offsetAnimator = null;
        }
    }

    /**
     * Appends rather than replaces, so two calls show both lists; the adapter is notified to
     * rebind pages and invalidate redraws the dots for the new count.
     */
    public void setImages(List<ImageMedia> urls) {
        imageList.addAll(urls);
        adapter.notifyDataSetChanged();
        invalidate();
    }

    public void setPagerChangedListener(PagerChangedListener listener) {
        this.pagerChangedListener = listener;
    }

    // 内置适配器
    public class MediaAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<ImageMedia> mediaList;

        /**
         * Keeps the given list by reference.
         */
        public void setMedia(List<ImageMedia> newMedia) {
            mediaList = newMedia;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mediaList != null ? mediaList.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            ImageMedia imageMedia = mediaList.get(position);
            if (imageMedia.isGif) {
                return gifViewType;
            }
            return imageViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GifViewHolder) {
                ((GifViewHolder) holder).bind(position, mediaList.get(position));
            } else if (holder instanceof ImageViewHolder) {
                ((ImageViewHolder) holder).bind(position, mediaList.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == gifViewType) {
                return new GifViewHolder(newGifView());
            }
            return new ImageViewHolder(newImageView());
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // GIF playback resumes when the page returns to the window.
            if (holder instanceof GifViewHolder) {
                Drawable drawable = ((GifViewHolder) holder).gifView.getDrawable();
                if (drawable instanceof GifDrawable) {
                    ((GifDrawable) drawable).start();
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof GifViewHolder) {
                ((GifViewHolder) holder).stopGif();
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // recycle releases the GifDrawable's frame memory; the holder shows an animation again
            // only after bind sets a new image.
            if (holder instanceof GifViewHolder) {
                ((GifViewHolder) holder).recycleGif();
            }
        }
    }

    public final ImageView newImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER shows the whole image inside the page, keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;

        public ImageViewHolder(ImageView itemView) {
            super(itemView);
            this.imageView = itemView;
        }

        public void bind(int position, ImageMedia imageMedia) {
            String imagePath = imageMedia.media;
            Size imageSize;
            // Uri strings and plain file paths need different size lookups.
            if (UriUtils.isUriString(imagePath)) {
                imageSize = BitmapUtil.getUriImageSize(App.appContext, Uri.parse(imagePath));
            } else {
                imageSize = BitmapUtil.getFileImageSize(imagePath);
            }
            // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so when the size lookup returns null,
            // override asks for the source size.
            int imageWidth = Integer.MIN_VALUE;
            int imageHeight = Integer.MIN_VALUE;
            if (imageSize != null) {
                int width = imageSize.getWidth();
                int height = imageSize.getHeight();
                imageWidth = width;
                imageHeight = height;
                float imageRatio = (float) width / height;
                // 若分辨率太大就重设大小
                int maxSize = 2160;
                // Scales the longer side down to 2160 and keeps the ratio; e.g. 4000x3000 gives
                // 2160x1620, 3000x4000 gives 1620x2160, and a square 3000x3000 takes the else
                // branch and becomes 2160x2160.
                if (width > maxSize || height > maxSize) {
                    if (imageRatio > 1.0f) {
                        // 宽大于高
                        imageWidth = maxSize;
                        imageHeight = (int) (maxSize / imageRatio);
                    } else {
                        // 宽小于等于高
                        imageHeight = maxSize;
                        imageWidth = (int) (imageHeight * imageRatio);
                    }
                }
            }

            Context context = itemView.getContext();
            boolean canShow = false;
            // Glide.with rejects a destroyed activity, so nothing is loaded while the activity is
            // finishing or destroyed; any other non-null context loads.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    canShow = true;
                }
            } else if (context != null) {
                canShow = true;
            }
            if (canShow) {
                // skipMemoryCache keeps these decoded images out of Glide's memory cache, so each
                // bind decodes again.
                Glide.with(context)
                        .load(imagePath)
                        .skipMemoryCache(true)
                        .override(imageWidth, imageHeight)
                        .into(imageView);
            }
        }
    }

    public final GifImageView newGifView() {
        GifImageView gifView = new GifImageView(getContext());
        gifView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return gifView;
    }

    public static class GifViewHolder extends RecyclerView.ViewHolder {
        public final GifImageView gifView;

        public GifViewHolder(GifImageView itemView) {
            super(itemView);
            this.gifView = itemView;
        }

        public void bind(int position, ImageMedia imageMedia) {
            String mediaPath = imageMedia.media;
            Context context = itemView.getContext();
            boolean canShow = false;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    canShow = true;
                }
            } else if (context != null) {
                canShow = true;
            }
            if (canShow) {
                Uri mediaUri;
                // Uri strings are parsed as they are; plain paths become file Uris so setImageURI
                // can open them.
                if (UriUtils.isUriString(mediaPath)) {
                    mediaUri = Uri.parse(mediaPath);
                } else {
                    mediaUri = Uri.fromFile(new File(mediaPath));
                }
                gifView.setImageURI(mediaUri);
                Drawable drawable = gifView.getDrawable();
                // Only a GifDrawable gets the extra setup calls; any other drawable is
                // shown as set.
                if (drawable instanceof GifDrawable) {
                    GifDrawable gifDrawable = (GifDrawable) drawable;
                    gifDrawable.setCornerRadius(ScreenUtils.dpToPx(10f));
                    // A loop count of 0 plays the GIF without end, and reset restarts it from the
                    // first frame on every bind.
                    gifDrawable.setLoopCount(0);
                    gifDrawable.reset();
                }
            }
        }

        public void stopGif() {
            Drawable drawable = gifView.getDrawable();
            if (drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                gifDrawable.stop();
            }
        }

        public void recycleGif() {
            Drawable drawable = gifView.getDrawable();
            if (drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                gifDrawable.recycle();
            }
        }
    }
}
