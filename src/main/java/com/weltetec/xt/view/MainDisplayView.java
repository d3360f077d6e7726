/*
 * Shows a looping banner carousel. It is a ViewPager2 whose adapter reports Integer.MAX_VALUE
 * items and maps each position to a banner by modulo. A hand-drawn dot indicator, timed
 * auto-scroll and one shared video view are layered on top, and the video view is moved into
 * whichever page is selected. Banners arrive from BannerCache through loadBanners, are filtered,
 * copied into bannerBeans and shared by reference with the adapter, after which the pager jumps to
 * a mid-range position restored from TemporaryStore. Auto-scroll is a chain of delayed tasks on
 * one main-thread Handler, and the flags autoScrollEnabled, scrollScheduled and isVideoPlaying
 * decide whether each step advances, pauses or stops. Touch, visibility, page-state and
 * video-completion events restart the chain after a delay, while detaching from the window stops
 * it and releases the video.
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
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BannerConfig;

import app.billing.VipManager;
import app.config.BannerCache;
import app.prefs.TemporaryStore;
import app.prefs.UserDataStore;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ViewAnimations;
import app.core.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainDisplayView extends FrameLayout {
    /**
     * Cast from the constructor's context, so the view must be created with an Activity context;
     * isActivityInvalid checks it before late callbacks touch views.
     */
    public final Activity activity;
    public ViewPager2 viewPager;
    public BannerAdapter adapter;
    /**
     * The adapter holds this same list instance, so clearing and refilling it in setBannerBeans is
     * what the adapter binds from.
     */
    public final List<BannerConfig.BannerBean> bannerBeans = new ArrayList<>(5);
    /**
     * Created lazily by getVideoView and reused for every video page; set back to null on detach
     * so the next use builds a fresh one.
     */
    public VideoTextureView videoView;

    /**
     * Runs every delayed auto-scroll task; each scheduling site first calls
     * removeCallbacksAndMessages(null), which keeps at most one such task pending.
     */
    public Handler handler;
    /**
     * Banner index rather than pager position: the raw adapter position reduced modulo the banner
     * count, read by dispatchDraw.
     */
    public int currentPosition; // 当前位置
    public float dotRadius;
    public Paint selectedPaint; // 选中点的画笔
    public Paint normalPaint;   // 未选中点的画笔
    public float dotSpacing; // 点之间的间距，固定
    /**
     * Pixels the indicator has moved toward the next dot: the page offset fraction times
     * dotSpacing, so 0.5 with a 20dp spacing gives 10dp.
     */
    public float indicatorOffset;  // 指示器偏移量
    /**
     * Copied from bannerBeans.size() in setBannerBeans; while zero, dispatchDraw draws no dots.
     */
    public int itemCount; // 圆点总数
    /**
     * Reused for every pill drawn in dispatchDraw instead of allocating a rectangle per frame.
     */
    public final RectF indicatorRect = new RectF();

    public boolean isVideoPlaying = false;  // 是否在播放视频
    public boolean autoScrollEnabled = true; // 是否自动滚动
    /**
     * tryStartAutoScroll only starts a chain while this is false; smoothScrollTo sets it at
     * animation start and leaves it set afterwards.
     */
    public boolean scrollScheduled = false; // 自动滚动已排期
    /**
     * Chosen once in initView; selects the long-screen image and video names in bind and
     * playVideoAtPosition.
     */
    public boolean isLongScreen; // 是否长屏，需要特殊处理


    public MainDisplayView(Context context) {
        this(context, null);
    }

    /**
     * The pager and paints are built before banners are requested, because setBannerBeans needs
     * adapter and viewPager to exist.
     */
    public MainDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // in view group onDraw will not calld unless set WillNotDraw to false
        setWillNotDraw(false);
        // A context that is not an Activity fails here with a ClassCastException.
        activity = (Activity) context;
        initView();
        loadBanners();
    }

    public final void initView() {
        // bg ratio: width/height always
        setMinimumHeight((int) (ScreenUtils.getScreenWidth() / getImageRatio()));

        handler = new Handler(Looper.getMainLooper());
        isLongScreen = isWideScreen();

        // 初始化指示器
        dotRadius = ScreenUtils.dpToPx(4.0F);
        dotSpacing = ScreenUtils.dpToPx(20.0F);

        // 初始化画笔
        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(0xFFFFFFFF);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setShadowLayer(ScreenUtils.dpToPx(3.0F), 1, 1, Color.parseColor("#666E6E6E"));
        selectedPaint.setStrokeWidth(3);
        // The copy constructor carries over style, anti-aliasing and stroke width, so only colour
        // and shadow are set again.
        normalPaint = new Paint(selectedPaint);
        normalPaint.setColor(0xFFFFFFFF);
        normalPaint.setShadowLayer(ScreenUtils.dpToPx(3.0F), 1, 1, Color.parseColor("#666E6E6E"));

        initViewPager();
    }

    /**
     * Width divided by height of the banner art; bind also uses it to size its Glide targets.
     */
    public float getImageRatio() {
        // 宽高比，长屏与普通屏不同
        return isWideScreen() ? 0.6818182F : 0.79787236F;
    }

    /**
     * For example, 2400/1080 ≈ 2.22 counts as a long screen, while 1920/1080 ≈ 1.78 does not.
     */
    public final boolean isWideScreen() {
        return ScreenUtils.getScreenHeight() / (float) ScreenUtils.getScreenWidth() > 1.8f;
    }

    public final void initViewPager() {
        adapter = new BannerAdapter();
        viewPager = new ViewPager2(getContext());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Keeps one page on each side of the visible one laid out and bound.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging disables auto-scroll and clears pending tasks. Settling returns with
                // nothing rescheduled. Dragging and idle both fall through to the 2800 ms restart
                // below, which re-enables auto-scroll and calls autoScrollNext directly.
                switch (state) {
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        autoScrollEnabled = false;
                        scrollScheduled = true;
                        handler.removeCallbacksAndMessages(null);
                        break;
                    case ViewPager2.SCROLL_STATE_SETTLING:
                        return;
                    case ViewPager2.SCROLL_STATE_IDLE:
                        break;
                }
                // 重新排期自动滚动
                scrollScheduled = false;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    autoScrollEnabled = true;
                    autoScrollNext();
                }, 2800);
            }

            // 页面滚动时回调，positionOffset在0-1之间
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Guards the modulo below against an empty list.
                if (position < 0 || bannerBeans.size() <= 0) return;
                currentPosition = position % bannerBeans.size();
                // Persisted so setBannerBeans can land on this same banner again when the view is
                // rebuilt.
                TemporaryStore.writeInt("CUR_BANNER_POSITION", currentPosition);
                // 设置当前选中位置 自己计算
                updateIndicator(positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // 切换到下一页图片，缓慢显示
                fadeInVisibleImages(position);
                // 播放视频
                playVideoAtPosition(position);
                // The listener receives the raw adapter position unchanged, plus the bean picked
                // by modulo.
                if (pagerListener != null && !bannerBeans.isEmpty() && position >= 0) {
                    pagerListener.onBannerPageSelected(position, bannerBeans.get(position % bannerBeans.size()));
                }
            }
        });
    }

    /**
     * Replaces the banners, then jumps to a mid-range pager position so the user can swipe either
     * way. The jump is posted to run on a later main-thread pass, after the adapter change.
     */
    private void setBannerBeans(List<BannerConfig.BannerBean> beanList) {
        bannerBeans.clear();
        bannerBeans.addAll(beanList);
        adapter.setBannerBeans2(bannerBeans);
        itemCount = bannerBeans.size();
        if (bannerBeans.isEmpty()) return;
        // A multiple of the banner count near the middle of the adapter range. With 5 banners:
        // 2147483647/5=429496729, /2=214748364, *5=1073741820, and 1073741820 % 5 is 0.
        int startPosition = adapter.getItemCount() / bannerBeans.size() / 2 * bannerBeans.size();
        int realPosition = TemporaryStore.readInt("CUR_BANNER_POSITION", 0);
        viewPager.post(() -> restoreSelectedPosition(startPosition, realPosition));
    }
    /**
     * invalidate makes dispatchDraw run again with the new offset.
     */
    public final void updateIndicator(float positionOffset) {
        indicatorOffset = positionOffset * dotSpacing;
        invalidate();
    }
    @Override
    public void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
        // Dots are drawn in dispatchDraw so they sit above the pages, and they are skipped for
        // zero or one banner.
        if (itemCount <= 0 || isSingleBanner()) return;
        float centerX = getWidth() / 2.0F;
        // Dots are centred 15dp above the pager's bottom edge.
        int centerY = viewPager.getHeight() - ScreenUtils.dpToPx(15.0F);
        float topY = centerY - dotRadius;
        float bottomY = centerY + dotRadius;
        // On the last banner the next page wraps to banner 0, so the first dot's pill grows from
        // the left while the last dot's pill shrinks.
        if (currentPosition == itemCount - 1) {
            // 处理最后一个
            // 当前位置
            float dxOW = -(dotSpacing * itemCount) / 2 - dotRadius + centerX;
            float dxIW = dxOW + dotRadius * 2 + indicatorOffset;
            indicatorRect.set(dxOW, topY, dxIW, bottomY);
            canvas.drawRoundRect(indicatorRect, dotRadius, dotRadius, indicatorOffset >= dotSpacing / 2 ? selectedPaint : normalPaint);
            // 后面一个
            float dx2OW = (itemCount * dotSpacing) / 2 + dotRadius + centerX;
            float dx2IW = dx2OW - dotRadius * 2 - dotSpacing + indicatorOffset;
            indicatorRect.set(dx2IW, topY, dx2OW, bottomY);
            canvas.drawRoundRect(indicatorRect, dotRadius, dotRadius, indicatorOffset < dotSpacing / 2 ? selectedPaint : normalPaint);
            // 后面其他
            for (int i = 1; i < itemCount - 1; i++) {
                float x = dxIW + i * dotSpacing;
                canvas.drawCircle(x - dotRadius, centerY, dotRadius, normalPaint);
            }
        } else {
            // 当前位置
            float dxOW = -(dotSpacing * itemCount) / 2 - dotRadius + currentPosition * dotSpacing + centerX;
            float dxIW = dxOW + dotRadius * 2 + dotSpacing - indicatorOffset;
            indicatorRect.set(dxOW, topY, dxIW, bottomY);
            // The two pills swap paints once the offset passes half a spacing.
            canvas.drawRoundRect(indicatorRect, dotRadius, dotRadius, indicatorOffset < dotSpacing / 2 ? selectedPaint : normalPaint);
            // 后面一个
            if (currentPosition < itemCount - 1) {
                float dx2IW = -(dotSpacing * itemCount) / 2 + dotRadius + (currentPosition + 2) * dotSpacing + centerX;
                float dx2OW = dx2IW - dotRadius * 2 - indicatorOffset;
                indicatorRect.set(dx2OW, topY, dx2IW, bottomY);
                canvas.drawRoundRect(indicatorRect, dotRadius, dotRadius, indicatorOffset >= dotSpacing / 2 ? selectedPaint : normalPaint);
            }
            // 后面其他
            for (int i = currentPosition + 3; i <= itemCount; i++) {
                float x = -(float) itemCount / 2 * dotSpacing + (i) * dotSpacing + centerX;
                canvas.drawCircle(x, centerY, dotRadius, normalPaint);
            }
            // 前面
            for (int i = currentPosition - 1; i >= 0; i--) {
                float x = -(float) itemCount / 2 * dotSpacing + i * dotSpacing + centerX;
                canvas.drawCircle(x, centerY, dotRadius, normalPaint);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event stops auto-scroll, but only ACTION_UP posts the 2800 ms restart, so a
        // finger held down keeps it stopped.
        autoScrollEnabled = false;
        scrollScheduled = false;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                autoScrollEnabled = true;
                tryStartAutoScroll();
            }, 2800);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Skipped entirely once the activity is finishing. After the jump it restarts the auto-scroll
     * chain 2800 ms later.
     */
    private void restoreSelectedPosition(int startPosition, int realPosition) {
        if (isActivityInvalid()) return;
        if (viewPager != null && !viewPager.isFakeDragging()) {
            // The saved index is reduced modulo the banner count and added to the mid-range
            // start. Fake drags are skipped so the jump does not fight a running
            // smoothScrollTo.
            int position = startPosition + realPosition % bannerBeans.size();
            viewPager.setCurrentItem(position, false);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(MainDisplayView.this::autoScrollNext, 2800);
        }
    }

    private VideoTextureView getVideoView() {
        if (videoView == null) {
            videoView = new VideoTextureView(getContext());
            videoView.setFocusable(false);
            videoView.setOpaque(false);
            // Reports every playback error as handled by returning true.
            videoView.setOnErrorListener((mp, what, extra) -> true);
            videoView.setCenterCrop(true);
            videoView.setAutoResize(true);
            // onVideoPrepared starts playback and sets isVideoPlaying, which then blocks
            // smoothScrollTo and autoScrollNext.
            videoView.setOnPreparedListener(this::onVideoPrepared);
        }
        return videoView;
    }

    public void setPagerListener(PagerListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    private void onVideoPrepared(MediaPlayer mp) {
        // A failure to set the scaling mode is printed and ignored, and playback still starts.
        try {
            mp.setVideoScalingMode(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoView.start();
        isVideoPlaying = true;
    }

    /**
     * Scrolls by driving a fake drag from a ValueAnimator, so the given duration and interpolator
     * apply; it does nothing while a video plays. Moving from item p to p+1 on a 1080px-wide pager
     * animates from 0 to 1080.
     */
    public void smoothScrollTo(int target, long duration) {
        if (isVideoPlaying) {
            return;
        }
        // A one-element array holds the previous animated value, since the lambda can only capture
        // effectively final locals.
        final float[] lastValue = new float[1];
        int pos = viewPager.getCurrentItem();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (target - pos) * viewPager.getWidth());
        valueAnimator.addUpdateListener(animator -> onScrollAnimationUpdate(lastValue, animator));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                autoScrollEnabled = false;
                // Marks auto-scroll busy for the animation; onAnimationEnd re-enables
                // autoScrollEnabled but leaves this flag set.
                scrollScheduled = true;
                viewPager.beginFakeDrag();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                viewPager.endFakeDrag();
                // Listeners are removed so the finished animator no longer calls back into this
                // view.
                valueAnimator.removeAllUpdateListeners();
                valueAnimator.removeAllListeners();
                autoScrollEnabled = true;
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Drags by the difference between frames, negated so that growing values move forward. Values
     * 0, 300, 700 give drags of -300 then -400. Does nothing once detached.
     */
    private void onScrollAnimationUpdate(float[] lastValue, ValueAnimator animator) {
        if (!isAttached) return;
        float currentValue = (int) animator.getAnimatedValue();
        float currentPxOffset = currentValue - lastValue[0];
        viewPager.fakeDragBy(-currentPxOffset);
        lastValue[0] = currentValue;
    }

    /**
     * Cleared in onDetachedFromWindow; the scroll animation, playVideoAtPosition and
     * onBannersLoaded check it to ignore late work.
     */
    public boolean isAttached = true;

    @Override
    public void onAttachedToWindow() {
        isAttached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        isAttached = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.release();
            // Nulling the field lets getVideoView create a fresh view after the view is attached
            // again.
            videoView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hidden stops the chain and clears scrollScheduled. Visible restarts through
        // tryStartAutoScroll after 1000 ms, which works because the hidden branch cleared the
        // flag.
        if (visibility != View.VISIBLE) {
            autoScrollEnabled = false;
            scrollScheduled = false;
            handler.removeCallbacksAndMessages(null);
        } else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    autoScrollEnabled = true;
                    tryStartAutoScroll();
                }, 1000);
            }
        }
    }

    // 可以自动滚动且未排期、未播放视频时开始自动滚动
    public final void tryStartAutoScroll() {
        // scrollScheduled is set before the call, so a second call cannot open a parallel chain.
        if (autoScrollEnabled && !scrollScheduled && !isVideoPlaying) {
            scrollScheduled = true;
            autoScrollNext();
        }
    }

    /**
     * Each run scrolls one page in 800 ms and reposts itself 2800 ms later. The next index is
     * reduced modulo the banner count: from item 1073741824 with 5 banners, the next item
     * 1073741825 is banner 0.
     */
    public final void autoScrollNext() {
        if (isSingleBanner()) return;
        int nextPosition = (viewPager.getCurrentItem() + 1) % bannerBeans.size();
        // Returns without reposting and leaves scrollScheduled unchanged, so the chain halts until
        // a touch, visibility, page-state or video event posts it again.
        if (!bannerBeans.get(nextPosition).ready) {
            // 下一张未加载完成时不滚动
            return;
        }
        if (autoScrollEnabled && !isVideoPlaying) {
            smoothScrollTo(viewPager.getCurrentItem() + 1, 800L);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(MainDisplayView.this::autoScrollNext, 2800L);
        } else {
            handler.removeCallbacksAndMessages(null);
            // Cleared so tryStartAutoScroll can start a chain later.
            scrollScheduled = false;
        }
    }

    // 播放视频，在ViewPager2的onPageSelected时调用
    public final void playVideoAtPosition(int step) {
        // 已从窗口移除时不处理
        if (!isAttached) return;
        // ViewPager2 holds its pages in an internal RecyclerView child, so the loop finds it and
        // asks it for the holder bound to the selected adapter position.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View childView = viewPager.getChildAt(i);
            if (childView instanceof RecyclerView) {
                RecyclerView.ViewHolder holder = ((RecyclerView) childView).findViewHolderForAdapterPosition(step);
                if (holder instanceof BannerViewHolder) {
                    BannerConfig.BannerBean bannerBean = ((BannerViewHolder) holder).bannerBean;
                    VideoTextureView videoView = getVideoView();
                    if (videoView == null) continue;

                    // 先暂停视频
                    pauseVideo(videoView);

                    // A page that is not a video banner just gets the shared view detached and
                    // hidden.
                    if (bannerBean == null || !bannerBean.isVideoBanner()) {
                        releaseVideoView(videoView);
                        continue;
                    }

                    // 先从当前视频控件的父布局中移除
                    if (videoView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) videoView.getParent()).removeView(videoView);
                    }

                    // 将视频控件添加到ViewPager中的指定的 item 中
                    if (holder.itemView instanceof ViewGroup) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        ((ViewGroup) holder.itemView).addView(videoView, params);

                        // The long-screen or normal video name is chosen, and BannerCache resolves
                        // it to a playable path.
                        String rawName = isLongScreen ? bannerBean.bannerVideo.videoLong : bannerBean.bannerVideo.video;
                        String videoPath = BannerCache.getBannerUrl(rawName);
                        // Plays only when BannerCache reports the file available; otherwise
                        // control reaches releaseVideoView and the page keeps its images.
                        if (BannerCache.isBannerAvailable(rawName)) {
                            videoView.setOnCompletionListener(this::onVideoCompletion);
                            videoView.setVideoPath(videoPath);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();
                            // Returning here means only the first matching holder gets the video.
                            return;
                        }
                    }
                    releaseVideoView(videoView);
                }
            }
        }
    }

    /**
     * While auto-scroll is off or already scheduled the video loops. Otherwise isVideoPlaying is
     * cleared and auto-scroll resumes after 1000 ms.
     */
    private void onVideoCompletion(MediaPlayer mp) {
        if (!autoScrollEnabled || scrollScheduled) {
            isVideoPlaying = true;
            mp.start();
        } else {
            isVideoPlaying = false;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                autoScrollEnabled = true;
                tryStartAutoScroll();
            }, 1000);
        }
    }

    /**
     * Clearing isVideoPlaying lets auto-scroll move past a page whose video was not shown.
     */
    public final void releaseVideoView(@NonNull VideoTextureView videoView) {
        if (videoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        videoView.setVisibility(View.INVISIBLE);
        videoView.setOnCompletionListener(null);
        isVideoPlaying = false;
    }

    /**
     * Any exception is printed and swallowed so the page change continues.
     */
    public final void pauseVideo(VideoTextureView videoView) {
        if (videoView != null) {
            try {
                videoView.interruptPlayback();
                if (videoView.canPause()) {
                    videoView.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cast relies on onCreateViewHolder always returning a BannerViewHolder.
     */
    public final void fadeInVisibleImages(int step) {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View childView = viewPager.getChildAt(i);
            if (childView instanceof RecyclerView) {
                RecyclerView.ViewHolder holder = ((RecyclerView) childView).findViewHolderForAdapterPosition(step);
                if (holder != null) {
                    ((BannerViewHolder) holder).fadeInImages(step);
                }
            }
        }
    }

    /**
     * One listener is shared by all pages; it resolves the bean from the pager's current item
     * rather than from the clicked view.
     */
    public final View.OnClickListener clickListener = view -> onBannerClick(view);

    private void onBannerClick(View v) {
        if (pagerListener == null) return;
        if (bannerBeans.size() > 0) {
            int position = viewPager.getCurrentItem();
            // For example, item 1073741822 with 5 banners resolves to banner 2.
            int actualPosition = position % bannerBeans.size();
            pagerListener.onBannerClicked(bannerBeans.get(actualPosition));
        }
    }

    public final void loadBanners() {
        // The callback goes through dispatchBanners, which runs the result on the main thread.
        BannerCache.getBanners(false, this::dispatchBanners);
    }

    private void dispatchBanners(List<BannerConfig.BannerBean> beanList) {
        Runnable runnable = () -> onBannersLoaded(beanList);
        // When called off the main thread, the work is posted to this view's queue so that view
        // changes happen on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Null or empty results are ignored, so the banners already shown stay.
     */
    private void onBannersLoaded(List<BannerConfig.BannerBean> beanList) {
        if (!isAttached) return;
        if (beanList != null && !beanList.isEmpty()) {
            filterBanners(beanList);
            setBannerBeans(beanList);
        }
    }

    /**
     * Removes in place every banner whose bannerType is 1 when VipManager reports the feature
     * open; it runs before the list is copied into bannerBeans.
     */
    public final void filterBanners(List<BannerConfig.BannerBean> beanList) {
        if (!VipManager.getInstance().isFeatureOpen()) return;
        Iterator<BannerConfig.BannerBean> iterator = beanList.iterator();
        while (iterator.hasNext()) {
            BannerConfig.BannerBean next = iterator.next();
            if (next.bannerType == 1) {
                iterator.remove();
            }
        }
    }

    /**
     * One or zero banners means no dots and no auto-scroll.
     */
    public final boolean isSingleBanner() {
        return bannerBeans == null || bannerBeans.size() <= 1;
    }

    public class BannerAdapter extends RecyclerView.Adapter {
        public List<BannerConfig.BannerBean> bannerBeans;

        public BannerAdapter() {
        }

        public void setBannerBeans2(List<BannerConfig.BannerBean> bannerBeans) {
            // Keeps the reference rather than a copy, so later changes to the outer list show up
            // here.
            this.bannerBeans = bannerBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Integer.MAX_VALUE pages make the carousel effectively endless; zero when empty, so
            // the pager shows nothing.
            return bannerBeans == null || bannerBeans.size() <= 0 ? 0 : Integer.MAX_VALUE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout containerView = createImageContainer(parent.getContext());
            return new BannerViewHolder(containerView);
        }

        /**
         * Three full-size ImageViews are stacked in a FrameLayout; later children draw on top, so
         * image index i of a banner is layer i.
         */
        public FrameLayout createImageContainer(Context context) {
            FrameLayout containerLayout = new FrameLayout(context);
            ImageView[] bannerImages = new ImageView[3];
            for (int i = 0; i < bannerImages.length; i++) {
                bannerImages[i] = new ImageView(context);
                bannerImages[i].setAdjustViewBounds(true);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                containerLayout.addView(bannerImages[i], params);
            }
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            return containerLayout;
        }

        /**
         * Picks the bean by modulo, so position 1073741822 with 5 banners binds banner 2.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((BannerViewHolder) holder).bind(position, bannerBeans.get(position % bannerBeans.size()));
        }
    }
    /**
     * Holds the layer views plus the bean and raw position from the latest bind, which
     * playVideoAtPosition and fadeInImages read.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {
        public ImageView[] imageViews;
        public BannerConfig.BannerBean bannerBean;
        public int position;

        public BannerViewHolder(@NonNull FrameLayout containerView) {
            super(containerView);
            // 获取ImageView引用，以便后续绑定数据
            imageViews = new ImageView[containerView.getChildCount()];
            for (int i = 0; i < containerView.getChildCount(); i++) {
                imageViews[i] = (ImageView) containerView.getChildAt(i);
            }
        }

        /**
         * Each layer is hidden when the bean has fewer images; otherwise the image for this screen
         * type is loaded into a fixed-size Glide target.
         */
        public void bind(int position, BannerConfig.BannerBean bean) {
            this.position = position;
            this.bannerBean = bean;

            for (int i = 0; i < imageViews.length; i++) {
                ImageView imageView = imageViews[i];
                if (i >= bean.images.size()) {
                    imageView.setVisibility(View.INVISIBLE);
                    continue;
                }
                BannerConfig.BannerImage banner = bean.getBannerImage(i);
                String imageName = isLongScreen ? banner.imageLong : banner.image;

                imageView.clearAnimation();
                // The shape background shows until the image arrives.
                imageView.setBackgroundResource(R.drawable.xt_shape_bg_ffb781_0_24_24_0dp);
                Context context = itemView.getContext();
                // When the page's activity is finishing or destroyed, the image is cleared instead
                // of starting a Glide request.
                boolean recycled = context instanceof Activity &&
                        (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());

                if (!recycled) {
                    // The target is 1080px wide and 1080 divided by the ratio tall, matching the
                    // banner's aspect ratio.
                    int retWidth = 1080;
                    int retHeight = (int) (retWidth / getImageRatio());
                    // Used as the Glide signature in both branches, so cached images are keyed by
                    // language code.
                    int languageCode = UserDataStore.getInt("LC_CODE", -1);
                    if (bean.preset) {
                        // Preset images are looked up by name among the app's drawables;
                        // getIdentifier returns 0 for a name it does not find.
                        int resId = getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
                        Glide.with(itemView.getContext())
                                .load(resId)
                                .error(R.drawable.xt_shape_bg_ffb781_0_24_24_0dp)
                                .signature(new ObjectKey(languageCode))
                                .into(new CustomTarget<Drawable>(retWidth, retHeight) {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        if (isActivityInvalid()) return;
                                        imageView.setImageDrawable(resource);
                                        // Every layer's callbacks write the same bean.ready, so
                                        // whichever callback arrives last decides whether
                                        // autoScrollNext will scroll to this banner.
                                        bean.ready = true;
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);

                                        if (isActivityInvalid()) return;
                                        imageView.setImageDrawable(null);
                                        bean.ready = false;
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    } else {
                        // Remote images are .webp files under a language-specific folder chosen by
                        // buildCoverUrlPath.
                        final String rawName = imageName + ".webp";
                        String coverUrlPath = buildCoverUrlPath(rawName);
                        // server
                        Glide.with(itemView.getContext())
                                .load(coverUrlPath)
                                .placeholder(R.drawable.xt_shape_bg_ffb781_0_24_24_0dp)
                                .signature(new ObjectKey(languageCode)) // 切换语言后刷新
                                .into(new CustomTarget<Drawable>(retWidth, retHeight) {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        if (isActivityInvalid()) return;
                                        imageView.setImageDrawable(resource);
                                        bean.ready = true;
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);

                                        if (isActivityInvalid()) return;
                                        imageView.setImageDrawable(null);
                                        bean.ready = false;
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                    }
                } else {
                    imageView.setImageDrawable(null);
                }

                // 有渐现动画的图片先隐藏
                imageView.setVisibility(banner.fadeDuration > 0 ? View.INVISIBLE : View.VISIBLE);
            }
            // All pages share one click listener.
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Runs on page selection. Layers with a fade duration stay hidden on pages other than step
         * and fade in with their delay on the selected one; layers without a duration are left as
         * they are.
         */
        public void fadeInImages(int step) {
            if (bannerBean == null) return;
            for (int i = 0; i < imageViews.length && i < bannerBean.images.size(); i++) {
                ImageView imageView = imageViews[i];
                BannerConfig.BannerImage bean = bannerBean.getBannerImage(i);
                if (bean.fadeDuration > 0) {
                    // 显示目标条目 启动渐现动画
                    if (position != step) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        ViewAnimations.fadeInWithOffset(imageView, bean.fadeDuration, bean.delay, null);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Checked before touching views from posted or asynchronous callbacks.
     */
    public final boolean isActivityInvalid() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    @NonNull
    public final String buildCoverUrlPath(String fileName) {
        String folder;
        switch (LanguageUtils.getLanguageId()) {
            case 2:
            case 3:
            case 7:
            case 12:
            case 17:
            case 18:
            case 20:
                folder = "cover_asia_en";
                break;
            case 4:
            case 11:
            case 19:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                folder = "covers_south_asia_en";
                break;
            case 5:
                folder = "cover_pt";
                break;
            case 6:
                folder = "cover_es";
                break;
            case 9:
                folder = "cover_fr";
                break;
            case 10:
                folder = "cover_ru";
                break;
            case 13:
                folder = "cover_ar";
                break;
            case 14:
                folder = "cover_bn";
                break;
            case 15:
                folder = "cover_hi";
                break;
            case 16:
                folder = "cover_in";
                break;
            case 21:
                folder = "cover_ur";
                break;
            default:
                folder = "cover_default";
                break;
        }
        String ttlPath = "banner" + "/" + folder + File.separator + fileName;
        return (AppHelper.getInstance().getResourceUrl(true, ttlPath));
    }

    /**
     * Callbacks to the host for page selection and clicks.
     */
    public interface PagerListener {
        void onBannerPageSelected(int position, BannerConfig.BannerBean bannerBean);

        void onBannerClicked(BannerConfig.BannerBean bannerBean);
    }

    /**
     * Optional; while null, selection and click events are not reported.
     */
    public PagerListener pagerListener;

}
