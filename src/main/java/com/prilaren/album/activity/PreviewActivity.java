/*
 * Shows a full-screen preview of one AlbumMedia read from the intent extra "media". Images load
 * through Glide; videos play in a VideoView with play/pause, seek and quit controls. onCreate
 * reads the media, initView binds views and sets the shared-element transition name, then
 * initMedia checks the file and lets initVideo or initImagePreview fit the target view into the
 * screen minus the controller strip. For video, a background HandlerThread polls every 500 ms and
 * posts seek bar and elapsed-time updates to the UI thread. A touch listener on the root turns a
 * quick tap into play/pause and a quick downward swipe into quit.
 */
package com.prilaren.album.activity;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumTimeUtil;

import java.io.File;

public class PreviewActivity extends AppCompatActivity {
    /**
     * Subtracted from the screen height so the fitted media leaves room for the video controller
     * strip.
     */
    private static final int VIDEO_CONTROLLER_PANEL_HEIGHT = 50;// dp

    private ImageView previewImageView;

    private FrameLayout previewVideoPanel;
    private VideoView previewVideoView;
    private AppCompatSeekBar videoPlaySeekBar;
    private ImageView videoPlayIv;
    private ImageView videoQuitIv;
    private TextView videoPlayedDurationTv;
    private TextView videoTotalDurationTv;
    private RelativeLayout videoControllerPanel;
    private RelativeLayout rootView;

    /**
     * Background thread whose looper runs the 500 ms progress poll; it is created in
     * readyUpdatePlayProgress and released in releaseVideoUpdateThread.
     */
    private HandlerThread videoUpdateThread;
    /**
     * Cleared to null on release, which is what stops loopUpdatePlayProgress from posting again.
     */
    private Handler videoUpdateHandler;

    private AlbumMedia previewMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView, or the window rejects the
        // feature.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.album_activity_preview);
        getWindow().setBackgroundDrawable(null);

        previewMedia = getIntent().getParcelableExtra("media");
        // initView and initMedia both dereference previewMedia, so a missing extra ends the
        // activity before either runs.
        if (previewMedia == null) {
            finish();
            return;
        }

        initView();
        initMedia();
    }

    private void fullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Called from onResume so the navigation bar is hidden again each time the activity
            // returns to the foreground.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void initImagePreview() {
        if (previewMedia == null || previewMedia.isVideo()) {
            return;
        }

        DisplayMetrics dm = AlbumPxUtil.getDisplayMetrics(this);
        int width = dm.widthPixels;

        int realHeight = dm.heightPixels - AlbumPxUtil.dp2px(this, VIDEO_CONTROLLER_PANEL_HEIGHT);
        // A zero media height gives an infinite ratio, so the width branch is taken and the height
        // rounds to 0.
        float realC = 1.0f * previewMedia.width / previewMedia.height;

        float imageC = 1.0f * width / realHeight;
        int newHeight = Math.round(width / realC);

        int newWidth;
        // Fit inside width x realHeight. Example with a 1080x2400 screen and 150 px panel:
        // realHeight 2250, imageC 0.48; a 1440x1080 image (realC 1.333) is wider, giving 1080x810;
        // a 600x1500 image (realC 0.4) is taller, giving 900x2250.
        if (realC < imageC) {
            newWidth = Math.round(realHeight * realC);
            newHeight = realHeight;
        } else {
            newWidth = width;
            newHeight = Math.round(width / realC);
        }

        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) previewImageView.getLayoutParams();
        imageParams.width = newWidth;
        imageParams.height = newHeight;
        previewImageView.setLayoutParams(imageParams);

        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true);

        Glide.with(this)
                .load(previewMedia.getPath())
                .apply(options)
                .into(previewImageView);
        previewImageView.setVisibility(View.VISIBLE);
    }

    private void initMedia() {
        // Runs before either preview is built, so a deleted file shows a toast and leaves without
        // touching the views.
        if (!new File(previewMedia.getPath()).exists()) {
            Toast.makeText(this, getString(R.string.album_file_not_found), Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        // Both initializers return early for the other media type, so exactly one of them sets up
        // a preview.
        initVideo();
        initImagePreview();
        onTouchScreen();
    }

    private void initVideo() {
        if (previewMedia == null || !previewMedia.isVideo()) {
            return;
        }

        DisplayMetrics dm = AlbumPxUtil.getDisplayMetrics(this);
        int width = dm.widthPixels;

        int realHeight = dm.heightPixels - AlbumPxUtil.dp2px(this, VIDEO_CONTROLLER_PANEL_HEIGHT);
        float realC = 1.0f * previewMedia.width / previewMedia.height;

        float imageC = 1.0f * width / realHeight;
        int newHeight = Math.round(width / realC);

        int newWidth;
        // Same fit as the image path. In the width branch newHeight keeps the value computed just
        // above.
        if (realC < imageC) {
            newWidth = Math.round(realHeight * realC);
            newHeight = realHeight;
        } else {
            newWidth = width;
        }

        RelativeLayout.LayoutParams videoPanelParams = (RelativeLayout.LayoutParams) previewVideoPanel.getLayoutParams();
        videoPanelParams.width = newWidth;
        videoPanelParams.height = newHeight;
        // Centers the panel vertically in realHeight. For the 1440x1080 example, (2250 - 810) / 2
        // = 720 px.
        videoPanelParams.topMargin = (int) ((realHeight - newHeight) * 0.5f);
        previewVideoPanel.setLayoutParams(videoPanelParams);

        previewVideoPanel.setVisibility(View.VISIBLE);
        videoControllerPanel.setVisibility(View.VISIBLE);

        initVideoPlayer();
    }

    private void initVideoPlayer() {
        previewVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and skips the completion callback.
                return true;
            }
        });

        previewVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Playback begins as soon as the player is prepared; the total duration is
                        // only valid from this point.
                        startVideo();
                        videoTotalDurationTv.setText(AlbumTimeUtil.parseDurationMS(mp.getDuration()));
                    }
                });
            }
        });
        previewVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Forced because isPlaying is already false here, and without it the seek bar
                // would stop short of the end.
                updateVideoProgress(true);
                runOnUiThread(() -> videoPlayIv.setSelected(false));
            }
        });
        // Preparation is asynchronous; the prepared listener above fires once the path has been
        // opened.
        previewVideoView.setVideoPath(previewMedia.getPath());

        onClickVideoPlay();
        onVideoPlaySeekBarChanged();
        onQuitVideoPreview();

        // Starts the poll immediately; until the player is prepared, positions and durations may
        // not be meaningful.
        readyUpdatePlayProgress();
    }

    private void initView() {
        previewImageView = (ImageView) findViewById(R.id.iv_preview);

        previewVideoPanel = (FrameLayout) findViewById(R.id.fl_video_preview);
        previewVideoView = (VideoView) findViewById(R.id.view_video_preview);
        videoPlaySeekBar = (AppCompatSeekBar) findViewById(R.id.view_play_seekbar);
        videoPlayIv = (ImageView) findViewById(R.id.iv_play);
        videoQuitIv = (ImageView) findViewById(R.id.iv_quit);
        videoPlayedDurationTv = (TextView) findViewById(R.id.tv_played_duration);
        videoTotalDurationTv = (TextView) findViewById(R.id.tv_video_duration);
        videoControllerPanel = (RelativeLayout) findViewById(R.id.rl_video_controller);
        rootView = (RelativeLayout) findViewById(R.id.rl_root);

        // Only the view that will actually be shown carries the shared transition name.
        if (previewMedia.isVideo()) {
            previewVideoPanel.setTransitionName(getString(R.string.preview_transition));
        } else {
            previewImageView.setTransitionName(getString(R.string.preview_transition));
        }
    }

    private void loopUpdatePlayProgress() {
        if (videoUpdateHandler == null) {
            return;
        }

        // 每半秒更新一次
        videoUpdateHandler.postDelayed(() -> {
            // Stops rescheduling once the activity is finishing or destroyed; quitting the thread
            // also drops any pending post.
            if (!PreviewActivity.this.isDestroyed()
                    && !PreviewActivity.this.isFinishing()
                    && previewVideoView != null) {
                updateVideoProgress(false);
                // Reposts itself, forming a 500 ms loop on the background thread for as long as
                // the handler exists.
                loopUpdatePlayProgress();
            }
        }, 500);
    }

    private void onClickVideoPlay() {
        videoPlayIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewVideoView == null) {
                    return;
                }

                // Toggles on the VideoView's own playing state, not on the icon's selected state.
                if (previewVideoView.isPlaying()) {
                    pauseVideo();
                } else {
                    startVideo();
                }
            }
        });
    }

    private void onQuitVideoPreview() {
        videoQuitIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and releases the player before leaving, so no audio continues during the
                // exit transition.
                stopVideo();
                onBackPressed();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void onTouchScreen() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = e.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 判断点击
                        if (e.getRawY() - downY < 50 && System.currentTimeMillis() - downTime < 140) {
                            // callOnClick does nothing when no listener is set; for image media
                            // the play and quit listeners are never attached.
                            videoPlayIv.callOnClick();
                            // 判断向下移动
                        } else if (e.getRawY() - downY > 100 && System.currentTimeMillis() - downTime < 300) {
                            downY = 0;
                            videoQuitIv.callOnClick();
                        }
                        break;
                }
                // Returning true consumes every event, so ACTION_UP is always delivered after
                // ACTION_DOWN.
                return true;
            }
        });
    }

    private void onVideoPlaySeekBarChanged() {
        videoPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only updates the elapsed label while dragging. Example: progress 50 of max
                    // 100 on an 8000 ms video shows 4000 ms.
                    int curPosition = (int) (1.0f * progress / seekBar.getMax() * previewVideoView.getDuration());
                    String durationText = AlbumTimeUtil.parseDurationMS(curPosition);
                    videoPlayedDurationTv.setText(durationText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The actual seek is deferred until the finger is lifted.
                int curPosition = (int) (1.0f * seekBar.getProgress() / seekBar.getMax() * previewVideoView.getDuration());
                seekStartVideo(curPosition);
            }
        });
    }

    private void pauseVideo() {
        if (previewVideoView != null && previewVideoView.isPlaying()) {
            try {
                previewVideoView.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when nothing was playing, so the icon always ends up showing the paused state.
        videoPlayIv.setSelected(false);
    }

    private void readyUpdatePlayProgress() {
        videoUpdateThread = new HandlerThread("videoUpdateThread");
        videoUpdateThread.start();
        videoUpdateHandler = new Handler(videoUpdateThread.getLooper());
        loopUpdatePlayProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing here stops the poll as soon as the activity starts closing instead of waiting
        // for onDestroy.
        if (isFinishing()) {
            releaseVideoUpdateThread();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to repeat after onPause because releaseVideoUpdateThread checks for null.
        releaseVideoUpdateThread();
    }

    private void releaseVideoUpdateThread() {
        if (videoUpdateThread != null) {
            videoUpdateThread.quit();
            videoUpdateThread = null;
        }
        videoUpdateHandler = null;
    }

    private void startVideo() {
        if (previewVideoView == null || previewVideoView.isPlaying()) {
            return;
        }

        // Resumes from the seek bar position, which is how a drag made while paused takes effect.
        int curPosition = (int) (1.0f * videoPlaySeekBar.getProgress() / videoPlaySeekBar.getMax() * previewVideoView.getDuration());
        // Example: duration 10000 ms, progress 95 of 100 gives 9500; only 500 ms remain, so
        // playback restarts from 0.
        if (previewVideoView.getDuration() - curPosition < 1000) {// 视频进度过于接近尾部重置视频进度到开头
            curPosition = 0;
        }

        try {
            previewVideoView.seekTo(curPosition);
            previewVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        videoPlayIv.setSelected(true);
    }

    public void seekStartVideo(int curPosition) {
        // Only seeks while playing; when paused, startVideo later reads the seek bar instead.
        if (!previewVideoView.isPlaying()) {
            return;
        }

        try {
            previewVideoView.seekTo(curPosition);
            previewVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopVideo() {
        if (previewVideoView != null) {
            try {
                // stopPlayback releases the media player, so this VideoView cannot resume without
                // a new path.
                previewVideoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        videoPlayIv.setSelected(false);
    }

    private void updateVideoProgress(boolean forceUpdate) {
        if (previewVideoView == null) {
            return;
        }

        try {
            int curPosition = previewVideoView.getCurrentPosition();
            // Progress is on a 0 to 100 scale. Example: 3000 ms of 12000 ms gives 25.
            final int progress = (int) (100.0f * curPosition / previewVideoView.getDuration());
            final String durationText = AlbumTimeUtil.parseDurationMS(curPosition);

            // Values are read on the calling thread and only the widget updates are posted to the
            // UI thread.
            if (previewVideoView.isPlaying() || forceUpdate) {
                runOnUiThread(() -> {
                    videoPlaySeekBar.setProgress(progress);
                    videoPlayedDurationTv.setText(durationText);
                });
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
