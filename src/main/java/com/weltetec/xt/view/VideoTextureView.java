package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video into a TextureView with a MediaPlayer. The player is opened once both a source
 * and the surface are there; a start asked for before that runs when the player is prepared.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    private boolean prepared;
    private boolean targetPlaying;
    private boolean centerCrop;
    private boolean autoResize;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    private void openVideo() {
        if (uri == null || surface == null) {
            return;
        }
        releasePlayer();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this::onPrepared);
            mediaPlayer.setOnCompletionListener(mp -> {
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            });
            mediaPlayer.setOnErrorListener(this::onError);
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (autoResize) {
            applyTransform(mp.getVideoWidth(), mp.getVideoHeight());
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
        if (targetPlaying && !mp.isPlaying()) {
            mp.start();
        }
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        targetPlaying = false;
        return onErrorListener != null && onErrorListener.onError(mp, what, extra);
    }

    /**
     * Scales the picture so the video keeps its aspect: filling the view when centerCrop is set,
     * fitting inside it otherwise.
     */
    private void applyTransform(int videoWidth, int videoHeight) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float sx = videoWidth / viewWidth;
        float sy = videoHeight / viewHeight;
        float scale = centerCrop ? Math.max(1 / sx, 1 / sy) : Math.min(1 / sx, 1 / sy);
        Matrix matrix = new Matrix();
        matrix.setScale(sx * scale, sy * scale, viewWidth / 2, viewHeight / 2);
        setTransform(matrix);
    }

    public void start() {
        targetPlaying = true;
        if (prepared && mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        targetPlaying = false;
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Drops a start that is still waiting for the player.
     */
    public void interruptPlayback() {
        targetPlaying = false;
    }

    public boolean canPause() {
        return prepared;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void seekToStart() {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
    }

    public void stopPlayback() {
        targetPlaying = false;
        uri = null;
        releasePlayer();
    }

    public void release() {
        stopPlayback();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setCenterCrop(boolean centerCrop) {
        this.centerCrop = centerCrop;
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (autoResize && prepared && mediaPlayer != null) {
            applyTransform(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
