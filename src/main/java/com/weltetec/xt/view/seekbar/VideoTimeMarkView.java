/*
 * Draws a time ruler above the thumbnail strip: mm:ss labels at rounded major steps, with
 * fractional sub-labels and dots between them when there is room. Nothing is drawn until
 * setVideoSeekBar binds a VideoSeekBar, whose duration sets the scale. The span of the ruler comes
 * from the width of the seek bar's thumbnail view, which applyWidth copies in. setVideoSeekBar
 * posts a reset that widens this view and then reads that width.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class VideoTimeMarkView extends FrameLayout {
    public WeakReference<VideoSeekBar> seekBarRef;
    public final Paint paint = new Paint();
    public float dotRadius = ScreenUtils.dpToPx(1.5f);
    public int thumbViewWidth;
    public float labelWidth;
    public SimpleDateFormat timeFormat;
    public float shortLabelWidth;

    public VideoTimeMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        paint.setColor(Color.parseColor("#666666"));
        paint.setTextSize(ScreenUtils.spToPx(10));
        paint.setAntiAlias(true);

        // The widths of a full main label and, below, of a short sub-label such as 0.5 drive all
        // the spacing maths.
        labelWidth = paint.measureText("00:00", 0, 5);
        timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
        // 按时长格式化，不受本地时区偏移影响
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortLabelWidth = paint.measureText("0.0", 0, 3);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWhenBound(canvas);
    }


    public final void drawWhenBound(Canvas canvas) {
        if (seekBarRef == null) {
            return;
        }
        VideoSeekBar seekBar = seekBarRef.get();
        if (seekBar == null) {
            return;
        }
        drawTimeMarks(canvas);
    }

    public final void drawTimeMarks(Canvas canvas) {
        VideoSeekBar seekBar = seekBarRef.get();
        float right = thumbViewWidth + ScreenUtils.dpToPx(20);
        float baseLeft = IVideoSeekBar.margin - labelWidth / 2f;
        float mainTextWidth = labelWidth; // "00:00" 的宽度
        float minSpacing = ScreenUtils.dpToPx(20);  // 文字之间的最小间距

        float drawY = ScreenUtils.dpToPx(10f);
        float dotY = ScreenUtils.dpToPx(6.5f);
        // This is how many main labels fit on the strip with 20dp spacing each; dividing the
        // duration by it gives the raw step.
        int maxMarks = (int) ((float) thumbViewWidth / (mainTextWidth + minSpacing)); // 一屏最多显示的完整标签数
        long oneSecondUs = (long) Math.floor(((float) seekBar.duration / maxMarks));

        // 主刻度间隔（微秒），超过1秒时按最高位向上取整
        long oneSecondUsFinal = 1_000_000L;
        if (oneSecondUs > 1_000_000L) {
            // Rounds the raw step up to the next multiple of its leading power of ten, so
            // 3,456,789 us becomes 4,000,000, and an exact 3,000,000 also becomes 4,000,000.
            long magnitude = (long) Math.pow(10, String.valueOf(oneSecondUs).length() - 1);
            oneSecondUsFinal = (oneSecondUs / magnitude + 1) * magnitude;
        }

        float gapWidth = thumbViewWidth / ((float) seekBar.duration / oneSecondUsFinal);
        long remainder = seekBar.duration % oneSecondUsFinal;
        // There is one label per step plus one past the end: width 1000, duration 20,000,000 us
        // and step 4,000,000 give gapWidth 200 and size 7, and labels beyond right are skipped.
        int size = 2 + (int) (seekBar.duration / (float) oneSecondUsFinal);
        long currentTimeUs = 0;
        int maxSubMarks = (int) ((gapWidth - mainTextWidth) / (shortLabelWidth + minSpacing)); // 一个间隔内最多显示的标签数
        // Counts the sub-divisions per gap: as many short labels as fit after the main label, one
        // fewer if the leftover space is under minSpacing, capped at 5.
        int totalWidth = Math.min(5, gapWidth - mainTextWidth - (maxSubMarks * (shortLabelWidth + minSpacing)) < minSpacing ? maxSubMarks - 1 : maxSubMarks);

        for (int i = 0; i < size; i++) {
            // 主时间标签
            String timeStr = timeFormat.format(currentTimeUs / 1000);
            float x = baseLeft + (i) * gapWidth;
            if (x < right) {
                canvas.drawText(timeStr, x, drawY, paint);
            }
            currentTimeUs += oneSecondUsFinal;
            if (totalWidth <= 1 && i < size - 1) {
                float nextX = (i + 1) * gapWidth;
                float dotX = (nextX + baseLeft + (nextX - (gapWidth - labelWidth - baseLeft))) / 2f - dotRadius / 2f;
                if (dotX <= right) canvas.drawCircle(dotX, dotY, dotRadius, paint);
            }
            // Gap between neighbouring sub-labels, truncated to whole pixels before dividing.
            float ave = (long) (gapWidth - labelWidth - (totalWidth - 1) * shortLabelWidth) / (float) totalWidth;
            if (totalWidth > 1) {
                for (int j = 0; j < totalWidth - 1; j++) {
                    // The fraction is cut to three characters: with 3 divisions, 0.33333334 and
                    // 0.6666667 show as 0.3 and 0.6.
                    String timeStr1 = String.valueOf(1f / totalWidth * (j + 1)).substring(0, 3);
                    float labelLeft = labelWidth + x;
                    float subX = (j + 1) * ave + labelLeft + shortLabelWidth * j;
                    if (subX < right) {
                        canvas.drawText(timeStr1, subX, drawY, paint);
                    }
                    float dotX = labelLeft + ave / 2 + j * (shortLabelWidth + ave);
                    if (dotX < right) {
                        canvas.drawCircle(dotX, dotY, dotRadius, paint);
                    }
                }
                // The closing dot sits half a sub-gap left of this label's x; for i = 0 it falls
                // left of the first label.
                float lastDotX = i * gapWidth - ave / 2 + baseLeft;
                if (lastDotX < right) {
                    canvas.drawCircle(lastDotX, dotY, dotRadius, paint);
                }
            }
        }
    }


    public void applyWidth(int progressWidth) {
        if (seekBarRef == null) {
            return;
        }
        VideoSeekBar seekBar = seekBarRef.get();
        if (seekBar == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.width = progressWidth;
        setLayoutParams(lp);
        setThumbnailViewWidth(seekBar.thumbnailView.getWidth());
    }

    public void setThumbnailViewWidth(int thumbViewWidth) {
        this.thumbViewWidth = thumbViewWidth;
        invalidate();
    }

    private void resetWidth() {
        // Sets a width of 100000dp, then takes the thumbnail view's current width.
        applyWidth(ScreenUtils.dpToPx(100000));
    }


    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        seekBarRef = new WeakReference<>(videoSeekBar);
        post(this::resetWidth);
    }
}
