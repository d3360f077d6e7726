/*
 * Plays a looping carousel of local videos: a ViewPager of static item views with a single
 * TextureView laid over the current page that shows the video for that page. Video paths come from
 * VideoListRepository and are added twice, one item view is inflated per path, and pager positions
 * map to paths and items by modulo. Swipes, taps on the side margins and the end of a video all
 * move the pager, and each newly selected page prepares its video through preparePlayer. The
 * seek-complete callback then swaps the static item for the texture. No player is prepared until
 * the texture's Surface exists, and destroying the texture releases both the Surface and the
 * player.
 */
package com.weltetec.xt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import app.ui.adapter.BannerAdapter;
import com.weltetec.xt.anim.BannerPageTransformer;
import app.util.GeometryUtil;
import com.weltetec.xt.manager.VideoListRepository;
import com.weltetec.xt.util.CallbackManager;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProBannerView extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout container;
    private TextureView textureView;
    private View maskView;

    private MediaPlayer mediaPlayer;
    private List<View> itemViews;
    private List<String> videoPaths;

    /**
     * True from onPageSelected until the scroll goes idle; while set, onPageScrolled leaves the
     * views alone and the idle handler does not replay the video.
     */
    private boolean pageSwitching;

    /**
     * Pager position, not a path index, of the page last selected or advanced to by video
     * completion; showPage reads it as the page being left.
     */
    private int currentIndex;
    /**
     * Counter that lets only the most recent hideMaskDelayed request hide the mask.
     */
    private int maskRequestCount;

    private PointF touchDownPoint = new PointF();
    private long touchDownTime;
    /**
     * True between ACTION_DOWN and ACTION_UP; while set, a finished video restarts instead of
     * advancing the pager.
     */
    private boolean touchHeld;
    private Surface surface;
    private BannerAdapter adapter;

    /**
     * Path last handed to the player; refresh compares against it to avoid restarting the video
     * already loaded.
     */
    private String currentVideoPath;

    public ProBannerView(Context context) {
        this(context, null);
    }

    public ProBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Does nothing once the player has been released. Otherwise it re-prepares only when the
     * current page maps to a different path. For example, pager item 7 with 4 paths maps to path
     * index 3.
     */
    private void refresh() {
        if (mediaPlayer == null) {
            return;
        }

        adapter.notifyDataSetChanged();

        int index = viewPager.getCurrentItem();
        String videoPath = videoPaths.get(index % videoPaths.size());
        if (!videoPath.equals(currentVideoPath)) {
            preparePlayer(videoPath);
        }
    }

    /**
     * Needs a live Surface and an existing file, and returns silently otherwise, leaving the
     * previous playback untouched. It reuses the player through reset(), or creates a new one when
     * releasePlayer has nulled it.
     */
    private void preparePlayer(String path) {
        if (surface == null) {
            return;
        }
        if (!isValidFile(path)) {
            return;
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.reset();
            }

            currentVideoPath = path;
            mediaPlayer.setSurface(surface);
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            // Playback starts later, in preparedListener, once asynchronous preparation finishes.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPage(int index) {
        // Hide the video surface and show the static item before switching pages
        textureView.setVisibility(View.GONE);
        // Reveals the static item of the page being left, so that it slides out instead of an
        // empty slot.
        itemViews.get(currentIndex % itemViews.size()).setVisibility(VISIBLE);

        // A smooth scroll triggers onPageSelected, which prepares the next video.
        viewPager.setCurrentItem(index, true);
    }

    private void showItems() {
        for (View itemView : itemViews) {
            itemView.setVisibility(View.VISIBLE);
        }
    }

    private void hideMaskDelayed() {
        // Each call bumps the counter. The delayed task compares its own id with the counter and
        // hides the mask only if no later call has happened in the 80 ms.
        int taskId = ++maskRequestCount;
        postDelayed(() -> {
            if (isActivityDestroyed()) {
                return;
            }
            if (taskId != maskRequestCount) {
                return;
            }
            maskView.setVisibility(INVISIBLE);
        }, 80);
    }

    /**
     * Returns false whenever the context is not an Activity, so in that case none of the guards
     * that use it ever stop work.
     */
    private boolean isActivityDestroyed() {
        Context context = getContext();
        return context != null && getContext() instanceof Activity
                && (((Activity) getContext()).isDestroyed() || ((Activity) getContext()).isFinishing());
    }

    private boolean isValidFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Expects an index into videoPaths that has already been reduced by modulo. It makes every
     * static item visible before preparing the video.
     */
    private void playPosition(int position) {
        showItems();
        preparePlayer(videoPaths.get(position));
    }

    private void adjustSizes() {
        // Posted so that getHeight() reflects a finished layout. The texture and mask get a 0.65
        // height-to-width ratio; a height of 800 px gives a width of 520 px.
        post(() -> {
            if (isActivityDestroyed()) {
                return;
            }
            FrameLayout.LayoutParams layoutParams = ((LayoutParams) textureView.getLayoutParams());
            layoutParams.width = (int) (getHeight() * 0.650f);
            layoutParams.height = getHeight();
            textureView.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams lp = ((LayoutParams) maskView.getLayoutParams());
            lp.width = (int) (getHeight() * 0.650f);
            lp.height = getHeight();
            maskView.setLayoutParams(lp);
        });
    }

    /**
     * Reset and release sit in separate try blocks so a failing reset still lets release run.
     * Nulling the field stops refresh and makes the next preparePlayer build a new player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Counts as a tap only when the touch lifts within 300 ms and within 20 px of the down point.
     * The side margins are what remains of the screen width outside a central 255 dp band. For
     * example, on a 1080 px screen where 255 dp is 765 px, the margin is 157 px: x at or below 157
     * goes back one page, x at or above 923 goes forward, and taps in between do nothing.
     */
    private void handleTap(MotionEvent event) {
        if (System.currentTimeMillis() - touchDownTime > 300) {
            return;
        }
        if (GeometryUtil.distance(touchDownPoint, new PointF(event.getX(), event.getY())) <= 20) {
            int space = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(255)) / 2;
            int index = viewPager.getCurrentItem();
            if (event.getX() <= space) {
                showPage(index - 1);
            } else if (event.getX() >= ScreenUtils.getScreenWidth() - space) {
                showPage(index + 1);
            }
        }
    }

    /**
     * Uses the same side-margin zones as handleTap.
     */
    private boolean isEdgeTouch(MotionEvent event) {
        int space = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(255)) / 2;
        if (event.getX() <= space || event.getX() >= ScreenUtils.getScreenWidth() - space) {
            return true;
        }
        return false;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownPoint = new PointF(event.getX(), event.getY());
                touchDownTime = System.currentTimeMillis();
                touchHeld = true;
                // Consuming an edge ACTION_DOWN keeps the view's own touch handling, such as a
                // pager drag, from starting. The later ACTION_UP still reaches this listener and
                // handleTap.
                if (isEdgeTouch(event)) {
                    return true;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchHeld = false;
                handleTap(event);
            }
            return false;
        }
    };

    /**
     * Starts playback right away. After 200 ms it seeks back to 0, and completing that seek is
     * what reveals the texture, so the static item stays visible until then.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = player -> {
        if (isActivityDestroyed()) {
            return;
        }
        player.start();
        ThreadUtils.runDelayed(() -> {
            if (isActivityDestroyed()) {
                return;
            }
            try {
                player.seekTo(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 200);
    };

    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer player) {
            // Shows the video in place of the current page's static item; the item is made
            // INVISIBLE rather than GONE.
            textureView.setVisibility(View.VISIBLE);
            itemViews.get(viewPager.getCurrentItem() % itemViews.size()).setVisibility(View.INVISIBLE);

        }
    };

    /**
     * Advancing currentIndex before showPage is what onPageScrollStateChanged compares against
     * once the scroll settles. While a finger is down, the same video loops instead.
     */
    private final MediaPlayer.OnCompletionListener completionListener = player -> {
        if (isActivityDestroyed()) {
            return;
        }
        if (touchHeld) {
            player.start();
            return;
        }
        showPage(++currentIndex);
    };

    private final Consumer<Boolean> foregroundListener = param -> {
        // Reloads the video list only when the callback passes true and the activity is still
        // alive.
        if (param && !(isActivityDestroyed())) {
            refreshVideos();
        }
    };

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2) {
            Log.d("ProBannerView", "onSurfaceTextureAvailable: ");
            // This Surface is the precondition checked by preparePlayer. The first video is
            // prepared for the page held in currentIndex.
            surface = new Surface(arg0);
            ThreadUtils.runOnUiThread(() -> {
                if (isActivityDestroyed() || videoPaths.isEmpty()) {
                    return;
                }
                preparePlayer(videoPaths.get(currentIndex % videoPaths.size()));
            });
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
            Log.d("ProBannerView", "onSurfaceTextureDestroyed: ");
            // The player is released with the Surface because it renders into it. Returning true
            // lets the TextureView release the SurfaceTexture itself.
            if (surface != null) {
                surface.release();
                surface = null;
            }
            releasePlayer();
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
            Log.d("ProBannerView", "onSurfaceTextureSizeChanged: " + arg1 + " " + arg2);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture arg0) {

        }
    };

    private final MediaPlayer.OnInfoListener infoListener = (player, what, extra) -> {
        if (isActivityDestroyed()) {
            return false;
        }
        // The first rendered frame triggers hiding the mask shortly after.
        if (what == MediaPlayer.MEDIA_INFO_RENDERING_START) {
            hideMaskDelayed();
        }
        return false;
    };

    private void refreshVideos() {
        // The loaded result is not used directly; refresh re-reads the list through the adapter
        // and the current page, on the UI thread.
        VideoListRepository.loadVideos(result -> {
            if (isActivityDestroyed()) {
                return;
            }
            ThreadUtils.runOnUiThread(() -> {
                if (isActivityDestroyed()) {
                    return;
                }
                refresh();
            });
        });
    }

    /**
     * Order matters here: initData fills videoPaths before initPager sizes itemViews from it. The
     * player is created eagerly so that refresh does not bail out before the first Surface
     * appears.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_video_banner, this);

        viewPager = findViewById(R.id.vp_banners);
        container = findViewById(R.id.ll_container);
        textureView = findViewById(R.id.view_texture);
        maskView = findViewById(R.id.view_mask);

        mediaPlayer = new MediaPlayer();
        textureView.setSurfaceTextureListener(surfaceListener);

        initData();
        adjustSizes();
        initPager();
        CallbackManager.addListener(foregroundListener);
    }

    private void initData() {
        refreshVideos();

        // Each path is added twice; 3 videos give 6 entries, and initPager creates 6 item views.
        videoPaths = new ArrayList<>();
        List<String> videos = VideoListRepository.getVideoPaths();
        videoPaths.addAll(videos);
        videoPaths.addAll(videos);
    }

    private void initPager() {
        viewPager.setPageMargin(50);
        itemViews = new ArrayList<>();
        for (int i = 0, videoPathsSize = videoPaths.size(); i < videoPathsSize; i++) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_banner, null);
            itemViews.add(itemView);
        }
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(false, new BannerPageTransformer());
        adapter = new BannerAdapter(getContext(), itemViews, videoPaths);
        viewPager.setAdapter(adapter);
        viewPager.setClipChildren(false);

        // Starting in the middle of the adapter's page range leaves pages on both sides to scroll
        // to.
        currentIndex = BannerAdapter.pageCount / 2;
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The scroll settled on the same page without a new selection, for example a drag
                // that snapped back, so the current video is prepared again.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentIndex == viewPager.getCurrentItem() && !pageSwitching) {
                    playPosition(viewPager.getCurrentItem() % itemViews.size());
                }

                if (state == ViewPager.SCROLL_STATE_IDLE && pageSwitching) {
                    pageSwitching = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag that did not come from a selection, every static item is shown and
                // the texture is hidden so the picture moves with its page.
                if (pageSwitching) {
                    return;
                }
                for (View itemView : itemViews) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (textureView.getVisibility() == View.VISIBLE && surface != null) {
                    textureView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Sets the flag first so the scroll callbacks that follow leave the views alone
                // while the new video is prepared.
                pageSwitching = true;
                currentIndex = viewPager.getCurrentItem();
                playPosition(position % itemViews.size());
            }
        });

        container.setOnTouchListener(touchListener);
        viewPager.setOnTouchListener(touchListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the foreground callback is removed here; the player is released when the texture's
        // surface is destroyed.
        CallbackManager.removeListener(foregroundListener);
        super.onDetachedFromWindow();
    }
}
