/*
 * A scrollable video timeline that inflates its layout and keeps references to the thumbnail
 * strip, the time-mark and colour-mark overlays, the detect progress view, the play pole and a
 * container of MantleView children. It tracks one selected mantle. selectMantle and
 * setMantleViewsVisibility change that selection and the views' visibility, then redraw both mark
 * overlays, because the colour marks read selectedMantle and each bean's drawMark flag when they
 * draw. Time and duration queries go to the scroll view or the stored fields, and touch callbacks
 * from BaseTouchView only keep the scroll view's long-press flag up to date.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MantleInfoBean;
import com.weltetec.xt.bean.MarkColorBean;

import app.ui.binding.VideoTimelineBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 简述：视频SeekBar
 */
public class VideoSeekBar extends BaseTouchView implements IVideoSeekBar {
    /**
     * Callback for the host; it adds mantle selection and edit events to the seek events of
     * OnSeekListener.
     */
    public interface VideoSeekBarMantleCallback extends OnSeekListener {
        // Mantle选中了
        void onMantleSelected(MantleInfoBean mantleInfo);

        // Mantle被编辑过
        void onMantleEdited(MantleInfoBean mantleInfo);
    }

    /**
     * Fallback frame rate until setFrameRate receives a positive value.
     */
    public final int defaultFrameRate = 24;
    // 全局变量
    public boolean dragging;
    public MantleView selectedMantle;                       // 选中的mantle
    public final Map<Integer, MantleView> mantleViews = new HashMap<>();
    public List<MarkColorBean> markColors = new ArrayList<>();
    public MScrollView scrollView;
    public VideoTimelineBinding binding;
    public RelativeLayout containerView;
    public VideoTimeMarkView timeMarkView; // 时间刻度线
    public VideoColorMarkView colorMarkView; // 彩色标记线
    /**
     * Defaults to FACE and is only read back through getProgressType here.
     */
    public IVideoSeekBar.ProgressType progressType = IVideoSeekBar.ProgressType.FACE;
    public ThumbnailView thumbnailView;
    public View vShadowView;
    public VideoSeekBarMantleCallback callback;           // 供外部使用的回调
    public long duration;
    public float frameRate = defaultFrameRate;
    public DetectProgressView detectProgressView;
    public RelativeLayout scrollContainer;
    public ImageView playPole;

    /**
     * The inflated layout's first child is the root that the binding attaches to. Clipping is
     * turned off so that children may draw outside their bounds.
     */
    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);

        LayoutInflater.from(getContext()).inflate(R.layout.view_video_seek_bar, this);
        setClipChildren(false);

        binding = VideoTimelineBinding.bind(this.getChildAt(0));
        containerView = binding.rlContainer;
        timeMarkView = binding.videoMarkView;
        colorMarkView = binding.colorMarkView;
        thumbnailView = binding.thumbnailView;
        detectProgressView = binding.detectProgressView;
        scrollContainer = binding.rlScroll;
        scrollView = binding.scrollView;
        playPole = binding.ivPlayPole;
    }

    public boolean hasSelectedMantle() {
        return selectedMantle != null;
    }

    public DetectProgressView getDetectPView() {
        return detectProgressView;
    }

    /**
     * Draws nothing itself; the thumbnails, marks and mantles are all drawn by child views.
     */
    @Override
    public void onDraw(Canvas canvas) {
    }

    public RelativeLayout getRlScrollView() {
        return scrollContainer;
    }

    @Override
    public boolean isReady() {
        return dragging;
    }

    @Override
    public boolean onActionDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onActionMove(MotionEvent event) {
        return false;
    }

    @Override
    public void onActionUp(MotionEvent event) {
        // Clears the scroll view's long-press flag when the touch ends.
        scrollView.longPressed = false;
    }

    public boolean isInteractive() {
        return true;
    }

    /**
     * INVISIBLE rather than GONE keeps each child's layout space, so positions on the timeline
     * stay the same.
     */
    public void hideAllMantles() {
        for (int i = 0; i < containerView.getChildCount(); i++) {
            containerView.getChildAt(i).setVisibility(INVISIBLE);
        }
    }

    /**
     * Both overlays have to redraw after any change to the selection or to the draw flags, since
     * drawMarks reads them.
     */
    public void invalidateMarks() {
        timeMarkView.invalidate();
        colorMarkView.invalidate();
    }

    public void setDetectProgressViewVisibility(boolean detectProgressViewVisibility) {
        detectProgressView.setVisibility(detectProgressViewVisibility ? VISIBLE : INVISIBLE);
    }

    public void setShowPlayPole(boolean showPlayPoleIv) {
        playPole.setVisibility(showPlayPoleIv ? VISIBLE : GONE);
    }

    /**
     * Ignores zero or negative values and keeps the previous rate.
     */
    public void setFrameRate(float fps) {
        if (fps > 0) {
            this.frameRate = fps;
        }
    }

    @Override
    public float getFrameRate() {
        return frameRate;
    }

    public void setCallback(VideoSeekBarMantleCallback callback) {
        this.callback = callback;
    }

    public OnSeekListener getCallback() {
        return callback;
    }

    public void setSpeedFactor(float speedFactor) {
        if (scrollView != null) {
            scrollView.setSpeedFactor(speedFactor);
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public ProgressType getProgressType() {
        return progressType;
    }

    /**
     * The current time is the time under the middle of the scroll view.
     */
    public long getCurrentTimeUs() {
        return scrollView.getMidTimeUs();
    }

    /**
     * Copies the drawMark and drawMantle flags from each given bean onto the child with the same
     * id, then shows or hides that child. Every child is cast to MantleView and is expected to
     * have a bean.
     */
    public void setMantleViewsVisibility(List<MantleInfoBean> beans) {
        for (MantleInfoBean infoBean : beans) {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View view = containerView.getChildAt(i);
                if (infoBean.getId() == ((MantleView) view).getMantleInfoBean().getId()) {
                    MantleView mantleView = (MantleView) view;
                    mantleView.getMantleInfoBean().setDrawMark(infoBean.isDrawMark());
                    mantleView.getMantleInfoBean().setDrawMantle(infoBean.isDrawMantle());
                    mantleView.setVisibility(infoBean.isDrawMantle() ? VISIBLE : INVISIBLE);

                    // Hiding the selected mantle clears the selection. Any shown mantle becomes
                    // selected, so the last shown bean in the list ends up selected; hiding a
                    // mantle that is not selected leaves the selection as it was.
                    if (mantleView == selectedMantle && !infoBean.isDrawMantle()) {
                        selectedMantle = null;
                        break;
                    } else if (infoBean.isDrawMantle()) {
                        selectedMantle = mantleView;
                        mantleView.refreshFromBean();
                    }
                }
            }
        }

        // Redraws the marks so they follow the new drawMark flags and the new selection.
        invalidateMarks();
    }

    /**
     * Returns null when no mantle is selected.
     */
    public MantleInfoBean getCurrentMantleBean() {
        if (hasSelectedMantle()) {
            return selectedMantle.getMantleInfoBean();
        }

        return null;
    }

    /**
     * Shows only the given mantle, reloads it from its bean and redraws the marks. It expects
     * setCallback to have been called, because the callback is notified last.
     */
    public void selectMantle(MantleView mantleView) {
        hideAllMantles();

        selectedMantle = mantleView;
        selectedMantle.setVisibility(VISIBLE);
        selectedMantle.refreshFromBean();

        invalidateMarks();
        callback.onMantleSelected(mantleView.getMantleInfoBean());
    }

    @Override
    public View getThumbnailView() {
        return thumbnailView;
    }

    public MantleView getMantleView() {
        return selectedMantle;
    }

    public RelativeLayout getRlContainerView() {
        return containerView;
    }

    public VideoTimeMarkView getVideoMarkView() {
        return timeMarkView;
    }

    public VideoColorMarkView getColorMarkView() {
        return colorMarkView;
    }

    public View getVShadowView() {
        return vShadowView;
    }

    public MScrollView getScrollView() {
        return scrollView;
    }
}
