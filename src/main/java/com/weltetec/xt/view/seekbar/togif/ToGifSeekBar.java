/*
 * Draws a horizontal video-trimming strip: a row of thumbnails, two clip handles with a shaded
 * band between them, time labels with fractional ticks, a play-position marker and a clip-duration
 * label, all placed from a SeekBarModel created by setDuration. A touch starts on a handle, on the
 * thumbnail row or on nothing, and the chosen DragTarget then decides how move and lift events
 * act. Move events either reposition a handle within the model's min/max clip widths or scroll the
 * strip. Lift events either re-center the clipped range or start a fling, and FlingRunner feeds
 * OverScroller steps into the same scrollByDistance path that dragging uses. Thumbnails come from
 * a ThumbnailProvider, requested ahead by preloadThumbnails and fetched during each draw, and
 * clip-range changes and gesture ends are reported through SeekBarListener.
 */
package com.weltetec.xt.view.seekbar.togif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.cherisher.face.beauty.editor.R;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.model.togif.SeekBarModel;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ToGifSeekBar extends View {

    private float cornerRadius = ScreenUtils.dpToPx(4);
    /**
     * Path.addRoundRect takes four x/y radius pairs in the order top-left, top-right,
     * bottom-right, bottom-left, so the left handle rounds only its outer (left) corners and the
     * right handle only its right corners.
     */
    private final float[] leftCornerRadii = {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
    private final float[] rightCornerRadii = {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};

    private Bitmap clipIcon;
    private Bitmap axisBitmap;
    private Rect srcRect;
    private RectF dstRect;
    private Paint bitmapPaint;
    private Paint textPaint;
    private VelocityTracker velocityTracker;

    private float minFlingVelocity;
    private float lastTouchX;
    private Path roundPath;
    private SeekBarModel model;
    private ThumbnailProvider thumbnailProvider;
    private boolean preloaded = false;

    /**
     * When false, drawPlayPole returns at once and no position marker is drawn.
     */
    private boolean drawPlayPole = true;

    private Paint tickPaint;
    private SimpleDateFormat timeFormat;
    private float timeTextWidth;
    private float decimalTextWidth;

    private SeekBarListener seekBarCallback;
    /**
     * Play position in microseconds, read only by drawPlayPole; setting it does not invalidate, so
     * it shows at the next draw.
     */
    private long seekTimeUs;

    /**
     * Set on ACTION_DOWN by hit-testing, then read by every move and by the lift, so it carries
     * the gesture's mode across events.
     */
    private DragTarget dragTarget = DragTarget.NONE;
    private final FlingRunner flinger = new FlingRunner();

    public ToGifSeekBar(Context context) {
        this(context, null);
    }

    public ToGifSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToGifSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources(context);
    }

    /**
     * The left handle ends at getClipLeftIconRightX and extends one icon width to the left, and
     * the right handle starts at getClipRightIconLeftX and extends to the right, so the two X
     * values bound the selected range between the handles.
     */
    private void drawClipIcons(Canvas canvas) {
        float clipLeftIconWidth = model.getClipLeftIconRightX();
        float clipRightIconWidth = model.getClipRightIconLeftX();
        int clipIconWidth = model.getClipIconWidth();
        int clipIconHeight = model.getClipIconHeight();
        int clipIconTopMargin = model.getClipIconTopMargin();
        int clipIconHorizontalPadding = model.getClipIconHorizontalPadding();

        bitmapPaint.setColor(Color.parseColor("#FFCBA4FF"));
        dstRect.set(clipLeftIconWidth - clipIconWidth, clipIconTopMargin, clipLeftIconWidth, clipIconTopMargin + clipIconHeight);
        roundPath.reset();
        roundPath.addRoundRect(dstRect, leftCornerRadii, Path.Direction.CW);
        canvas.drawPath(roundPath, bitmapPaint);

        dstRect.set(clipRightIconWidth, clipIconTopMargin, clipRightIconWidth + clipIconWidth, clipIconTopMargin + clipIconHeight);
        roundPath.reset();
        roundPath.addRoundRect(dstRect, rightCornerRadii, Path.Direction.CW);
        canvas.drawPath(roundPath, bitmapPaint);

        // The band between the handles uses the same color at alpha 150 so the selected thumbnails
        // stay visible; alpha is restored to 255 before the icons are drawn with this shared
        // paint.
        bitmapPaint.setAlpha(150);
        canvas.drawRect(clipLeftIconWidth, clipIconTopMargin, clipRightIconWidth, clipIconTopMargin + clipIconHeight, bitmapPaint);
        bitmapPaint.setAlpha(255);

        if (clipIcon != null && !clipIcon.isRecycled()) {
            srcRect.set(0, 0, clipIcon.getWidth(), clipIcon.getHeight());
            // The icon is fitted into the handle width less padding on both sides, but centered
            // using the full handle width and height, so the padding only limits its size.
            dstRect.set(0, 0, clipIconWidth - clipIconHorizontalPadding * 2, clipIconHeight);
            float[] whFitSize = GeometryUtil.fitCenterSize(srcRect.width(), srcRect.height(), dstRect.width(), dstRect.height());
            float dstWidth = whFitSize[0];
            float dstHeight = whFitSize[1];
            float leftGap = (clipIconWidth - dstWidth) / 2f;
            float topGap = (clipIconHeight - dstHeight) / 2f;
            float leftIconLeft = clipLeftIconWidth + leftGap - clipIconWidth;
            dstRect.set(leftIconLeft, clipIconTopMargin + topGap, leftIconLeft + dstWidth, clipIconTopMargin + topGap + dstHeight);
            canvas.drawBitmap(clipIcon, srcRect, dstRect, bitmapPaint);

            float rightIconLeft = clipRightIconWidth + leftGap;
            dstRect.set(rightIconLeft, clipIconTopMargin + topGap, rightIconLeft + dstWidth, clipIconTopMargin + topGap + dstHeight);
            canvas.drawBitmap(clipIcon, srcRect, dstRect, bitmapPaint);
        }
    }

    /**
     * With more than 48dp between the handles, the label is drawn in white inside the band;
     * otherwise a smaller label in a filled rounded box is drawn starting 8dp left of the left
     * handle's right edge.
     */
    private void drawDurationLabel(Canvas canvas) {
        float clipLeftIconWidth = model.getClipLeftIconRightX();
        float clipRightIconWidth = model.getClipRightIconLeftX();
        if (clipRightIconWidth - clipLeftIconWidth > ScreenUtils.dpToPx(48)) {
            textPaint.setTextSize(ScreenUtils.dpToPx(12));
            // Duration is truncated to tenths of a second: 2,350,000 µs gives 23, drawn as "2.3S",
            // while 3,000,000 µs gives 30, drawn as "3S" with no decimal.
            int duration100ms = (int) (model.calDurationUs() / 100000);
            String durationText;
            if (duration100ms % 10 != 0) {
                durationText = duration100ms / 10 + "." + duration100ms % 10 + "S";
            } else {
                durationText = duration100ms / 10 + "S";
            }
            float textWidth = textPaint.measureText(durationText);
            float textLeft = clipLeftIconWidth + (ScreenUtils.dpToPx(48) - textWidth) / 2f;
            float textBaselineY = getHeight() * 0.5f + ScreenUtils.dpToPx(4);

            textPaint.setColor(Color.parseColor("#FFFFFFFF"));
            canvas.drawText(durationText, textLeft, textBaselineY, textPaint);
        } else {
            textPaint.setTextSize(ScreenUtils.dpToPx(9));
            float boxLeft = clipLeftIconWidth - ScreenUtils.dpToPx(8);
            float boxTop = ScreenUtils.dpToPx(6);
            float boxHeight = ScreenUtils.dpToPx(16);
            int duration100ms = (int) (model.calDurationUs() / 100000);
            String durationText;
            if (duration100ms % 10 != 0) {
                durationText = duration100ms / 10 + "." + duration100ms % 10 + "S";
            } else {
                durationText = duration100ms / 10 + "S";
            }
            float textWidth = textPaint.measureText(durationText);
            float boxWidth = textWidth + ScreenUtils.dpToPx(5) * 2;
            float cornerRadius = ScreenUtils.dpToPx(4);

            textPaint.setColor(Color.parseColor("#FFCBA4FF"));
            canvas.drawRoundRect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, cornerRadius, cornerRadius, textPaint);

            textPaint.setColor(Color.parseColor("#FFFFFFFF"));
            float textLeft = boxLeft + ScreenUtils.dpToPx(5);
            // Baseline at two thirds of the 16dp box height puts 9dp text roughly in the middle of
            // the box.
            float textBaselineY = boxTop + boxHeight * 4f / 6f;
            canvas.drawText(durationText, textLeft, textBaselineY, textPaint);
        }
    }

    private void drawPlayPole(Canvas canvas) {
        if (!drawPlayPole) return;
        if (axisBitmap == null || axisBitmap.isRecycled()) return;
        float centerFirstThumbnail = model.calFirstThumbnailLeft();
        // Position is the fraction of the full duration times the thumbnail strip width, so
        // seekTimeUs 2,000,000 of 8,000,000 places the marker a quarter of the way along from the
        // first thumbnail's left edge.
        float progress = seekTimeUs * 1f / model.getDurationUs();
        float centerPlayPole = centerFirstThumbnail + progress * model.calThumbnailTotalWidth();

        srcRect.set(0, 0, axisBitmap.getWidth(), axisBitmap.getHeight());
        int poleWidth = model.getPlayPoleWidth();
        int poleHeight = model.getPlayPoleHeight();
        int poleTopMargin = model.getPlaPoleTopMargin();
        dstRect.set(centerPlayPole - poleWidth / 2f, poleTopMargin, centerPlayPole + poleWidth / 2f, poleTopMargin + poleHeight);
        canvas.drawBitmap(axisBitmap, srcRect, dstRect, bitmapPaint);
    }

    /**
     * Walks thumbnail slots of fixed width from the first thumbnail's left edge, skipping slots
     * wholly left of the view and stopping at the view's right edge or the strip end, whichever
     * comes first.
     */
    private void drawThumbnails(Canvas canvas) {
        if (thumbnailProvider == null) {
            return;
        }
        float thumbnailLeft = model.calFirstThumbnailLeft();
        int thumbnailWidth = model.getThumbnailWidth();
        int thumbnailHeight = model.getThumbnailHeight();
        int thumbnailTopMargin = model.getThumbnailTopMargin();

        long thumbnailTimeUs;
        int index = -1;
        float right = thumbnailLeft + model.calThumbnailTotalWidth();
        right = Math.min(getWidth(), right);
        while (thumbnailLeft < right) {
            float newLeft = thumbnailLeft + thumbnailWidth;
            index++;
            // A slot whose right edge is at or left of zero is off-screen; index still advances so
            // later slots keep their correct times.
            if (newLeft <= 0f) {
                thumbnailLeft = newLeft;
                continue;
            }
            // Each slot asks for the frame at its midpoint: with 1,000,000 µs per thumbnail, index
            // 0 requests 500,000 µs and index 1 requests 1,500,000 µs.
            thumbnailTimeUs = (long) ((index + 0.5f) * model.getPerThumbnailTimeDurationUs());
            Bitmap bitmap = thumbnailProvider.getThumbnail(thumbnailTimeUs, thumbnailWidth, thumbnailHeight);
            // A null or recycled bitmap leaves its slot empty for this draw.
            if (bitmap != null && !bitmap.isRecycled()) {
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                dstRect.set(thumbnailLeft, thumbnailTopMargin, newLeft, thumbnailTopMargin + thumbnailHeight);
                // The source rectangle is center-cropped to the slot's aspect ratio, then
                // fitWidth/fitHeight are rounded and the crop is centered inside the bitmap.
                float[] whFitCenter = GeometryUtil.centerCropSize(srcRect.width(), srcRect.height(), dstRect.width(), dstRect.height());
                int fitWidth = (int) (whFitCenter[0] + 0.5f);
                int fitHeight = (int) (whFitCenter[1] + 0.5f);

                int fitleft = (int) ((bitmap.getWidth() - fitWidth) / 2f);
                int fitTop = (int) ((bitmap.getHeight() - fitHeight) / 2f);
                int fitRight = fitWidth + fitleft;
                int fitBottom = fitHeight + fitTop;
                if (newLeft > right) {
                    // Only the visible part of the last thumbnail is drawn
                    int realWidth = fitRight - fitleft;
                    // The crop is narrowed in proportion to the visible fraction: a slot 60px wide
                    // with 30px showing and a 100px-wide crop keeps the first 50px of the crop.
                    int realRight = (int) (realWidth * (right - thumbnailLeft) / thumbnailWidth + fitleft);
                    srcRect.set(fitleft, fitTop, realRight, fitBottom);
                    dstRect.set(thumbnailLeft, thumbnailTopMargin, right, thumbnailTopMargin + thumbnailHeight);
                } else {
                    srcRect.set(fitleft, fitTop, fitRight, fitBottom);
                }
                canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
            }
            thumbnailLeft = newLeft;
        }
    }

    /**
     * Chooses whole-second label spacing from how many "00:00" labels with 20dp gaps fit along the
     * strip, then fills each gap with up to five fractional labels and dots, skipping anything
     * whose left edge reaches maxLeft.
     */
    private void drawTimeTicks(Canvas canvas) {
        float tickRadius = model.getTextCircleRadius();
        long durationUs = model.getDurationUs();
        float totalThumbnailWidth = model.calThumbnailTotalWidth();
        float textCenterY = model.getTextTopMargin();

        float realClipIconWidth = model.getClipIconWidth() * 2f;
        float maxLeft = totalThumbnailWidth + realClipIconWidth;

        // Shifting by half the label width centers the "00:00" label on the first thumbnail's left
        // edge.
        float startDrawLeft = model.calFirstThumbnailLeft() - timeTextWidth / 2f;
        float onePerSecondWidth = ScreenUtils.dpToPx(20);
        float textDrawLeft;

        float textBaselineY = textCenterY + ScreenUtils.dpToPx(3.5f);

        int maxCount = 5;
        // Initial count of labels that fit, used only to derive a raw interval; it is reassigned
        // below from the rounded interval.
        int tickCount = (int) ((totalThumbnailWidth) / (timeTextWidth + onePerSecondWidth));
        long timePerText = (long) Math.floor((float) durationUs / tickCount);
        // Round the label interval up to the next multiple of its leading power of ten, at least one second
        if (timePerText > 1000 * 1000) {
            // i is the leading power of ten of the interval: 2,345,678 µs has seven digits, so i
            // is 1,000,000 and the interval becomes (2 + 1) × 1,000,000 = 3,000,000. An exact
            // 2,000,000 also moves up to 3,000,000, while anything at or below one second becomes
            // exactly one second.
            int i = (int) Math.pow(10, String.valueOf(timePerText).length() - 1);
            timePerText = ((int) timePerText / i + 1) * i;
        } else {
            timePerText = 1000 * 1000;
        }

        float textCount = (float) durationUs / timePerText;
        tickCount = (int) textCount;
        // textCount may be fractional, so distancePerText is the pixel width of one full interval
        // even when the duration is not a whole number of intervals.
        float distancePerText = (totalThumbnailWidth) / textCount;
        // Number of "0.0" labels with 20dp gaps that fit after one time label; when the remainder
        // is under 20dp one fewer is used, and the result is capped at maxCount.
        int ticks = (int) ((distancePerText - timeTextWidth) / (decimalTextWidth + onePerSecondWidth));
        float freeSpace = distancePerText - timeTextWidth - ticks * (decimalTextWidth + onePerSecondWidth);

        ticks = freeSpace >= onePerSecondWidth ? ticks : ticks - 1;

        if (ticks > maxCount) {
            ticks = maxCount;
        }
        long timeText = 0;
        // Two extra passes cover the partial interval at the end; labels past maxLeft are computed
        // but not drawn.
        for (int i = 0; i < tickCount + 2; i++) {
            // Microseconds are divided to milliseconds for SimpleDateFormat; with UTC the value
            // reads as elapsed time, so 65,000,000 µs formats as "01:05".
            String timeStr = timeFormat.format(timeText / 1000);
            timeText += timePerText;
            textDrawLeft = i * distancePerText + startDrawLeft;
            if (textDrawLeft < maxLeft) {
                canvas.drawText(timeStr, textDrawLeft, textBaselineY, tickPaint);
            }

            if (ticks > 1) {
                // The space left after the time label and ticks-1 decimal labels is split into
                // ticks equal gaps, with a dot in the middle of each gap.
                float ticksInterval = (long) (distancePerText - timeTextWidth - (ticks - 1) * decimalTextWidth) / (float) ticks;
                for (int j = 0; j < ticks - 1; j++) {
                    // The fraction is cut to three characters rather than rounded: with ticks 4
                    // the labels are "0.2", "0.5" and "0.7", and with ticks 3 they are "0.3" and
                    // "0.6".
                    String decimal = (float) (1f / ticks * (j + 1)) + "";
                    decimal = decimal.substring(0, 3);
                    float decimalLeft = (j + 1) * ticksInterval + (timeTextWidth + textDrawLeft) + decimalTextWidth * j;
                    if (decimalLeft < maxLeft) {
                        canvas.drawText(decimal, decimalLeft, textBaselineY, tickPaint);
                    }

                    float circleX = timeTextWidth + textDrawLeft + ticksInterval / 2f + j * (decimalTextWidth + ticksInterval);
                    if (circleX < maxLeft) {
                        canvas.drawCircle(circleX, textCenterY, tickRadius, tickPaint);
                    }
                }
                // One more dot half a gap before each time label closes the sequence of dots from
                // the previous interval.
                float circleX = textDrawLeft - ticksInterval / 2f;
                if (circleX < maxLeft) {
                    canvas.drawCircle(circleX, textCenterY, tickRadius, tickPaint);
                }
            } else if (i < tickCount + 1) {
                float circleX = ((i + 1) * distancePerText + startDrawLeft + ((i + 1) * distancePerText - (distancePerText - timeTextWidth - startDrawLeft))) / 2f - tickRadius / 2f;
                if (circleX <= maxLeft) {
                    canvas.drawCircle(circleX, textCenterY, tickRadius, tickPaint);
                }
            }
        }
    }

    private void initResources(Context context) {
        srcRect = new Rect();
        dstRect = new RectF();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        clipIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.timer_icon_adjust);

        roundPath = new Path();
        // Formatting in UTC keeps the time zone offset out of the minutes and seconds.
        timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.parseColor("#666666"));
        tickPaint.setTextSize(ScreenUtils.spToPx(10));
        tickPaint.setAntiAlias(true);
        // The widths of "00:00" and "0.0" stand for every time and decimal label in tick spacing.
        timeTextWidth = tickPaint.measureText("00:00", 0, 5);
        decimalTextWidth = tickPaint.measureText("0.0", 0, 3);

        axisBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_icon_axis);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        velocityTracker = VelocityTracker.obtain();
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Touch slop and fling thresholds are scaled for screen density by ViewConfiguration.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (model == null) {
            return;
        }
        // Later calls draw over earlier ones: handles and band cover the thumbnails, and the
        // duration label goes on top.
        drawThumbnails(canvas);
        drawClipIcons(canvas);
        drawTimeTicks(canvas);
        drawPlayPole(canvas);
        drawDurationLabel(canvas);
        // The first draw after a model exists triggers one preload, because view width is only
        // known after layout.
        if (!preloaded) {
            preloaded = true;
            preloadThumbnails();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (model == null) {
            return false;
        }
        // Every event of the gesture is fed in so handleTouchUp can read the release velocity; the
        // tracker is null after releaseResources.
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                handleTouchDown(event);
                flinger.stopFling();
                // Returning false when nothing was hit declines the gesture, so no move or up
                // events follow for it. Stopping the fling here lets a touch catch a moving strip.
                return dragTarget != DragTarget.NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                // Updated after handling so handleTouchMove sees only the movement since the
                // previous event.
                lastTouchX = event.getX();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hit tests run in order left handle, right handle, thumbnail row, with strict bounds so exact
     * edges miss; handles win where they overlap the row.
     */
    private void handleTouchDown(MotionEvent event) {
        float thumbnailLeft = model.calFirstThumbnailLeft();
        float thumbnailRight = thumbnailLeft + model.calThumbnailTotalWidth();
        thumbnailRight = Math.min(getWidth(), thumbnailRight);
        int clipIconWidth = model.getClipIconWidth();
        int clipIconHeight = model.getClipIconHeight();
        int clipIconTopMargin = model.getClipIconTopMargin();
        float clipLeftIconWidth = model.getClipLeftIconRightX();
        float clipRightIconWidth = model.getClipRightIconLeftX();
        int thumbnailTopMargin = model.getThumbnailTopMargin();
        int thumbnailHeight = model.getThumbnailHeight();
        float touchX = event.getX();
        float touchY = event.getY();
        if (touchX < clipLeftIconWidth && touchX > clipLeftIconWidth - clipIconWidth && touchY > clipIconTopMargin && touchY < clipIconTopMargin + clipIconHeight) {
            dragTarget = DragTarget.CLIP_LEFT;
        } else if (touchX < clipRightIconWidth + clipIconWidth && touchX > clipRightIconWidth && touchY > clipIconTopMargin && touchY < clipIconTopMargin + clipIconHeight) {
            dragTarget = DragTarget.CLIP_RIGHT;
        } else if (touchX > thumbnailLeft && touchX < thumbnailRight && touchY > thumbnailTopMargin && touchY < thumbnailTopMargin + thumbnailHeight) {
            dragTarget = DragTarget.DRAG_TO_CHANGE_PROGRESS;
        } else {
            dragTarget = DragTarget.NONE;
        }
        if (dragTarget != DragTarget.NONE) {
            if (seekBarCallback != null) {
                seekBarCallback.onTouchDown();
            }
        }
    }

    /**
     * Moves only by the change since the last event; handle positions are clamped to the visible
     * strip first and then to the clip-width limits relative to the other handle.
     */
    private void handleTouchMove(MotionEvent event) {
        if (dragTarget == DragTarget.NONE) return;
        float dx = event.getX() - lastTouchX;
        if (dragTarget == DragTarget.CLIP_LEFT) {
            float thumbnailLeft = model.calFirstThumbnailLeft();
            float thumbnailRight = thumbnailLeft + model.calThumbnailTotalWidth();
            thumbnailRight = Math.min(getWidth(), thumbnailRight);
            float curLeftIconRightX = model.getClipLeftIconRightX();
            curLeftIconRightX += dx;
            curLeftIconRightX = Math.max(thumbnailLeft, curLeftIconRightX);
            curLeftIconRightX = Math.min(thumbnailRight, curLeftIconRightX);
            float realWidth = model.calThumbnailTotalWidth();
            float minClipDistance = model.calMinClipWidth();
            float maxClipDistance = model.calMaxClipWidth();
            float right = model.getClipRightIconLeftX();
            // Left handle limits derive from the right handle: with the right handle at 600, min
            // width 50 and max 400, the left handle stays within 200 to 550.
            float left = right - maxClipDistance;
            right = right - minClipDistance;
            // The limit callback fires only when the handle is pushed past the maximum clip width,
            // not the minimum.
            if (curLeftIconRightX < left && seekBarCallback != null) {
                seekBarCallback.onLimitReached();
            }
            curLeftIconRightX = Math.max(left, curLeftIconRightX);
            curLeftIconRightX = Math.min(right, curLeftIconRightX);
            model.setClipLeftIconRightX(curLeftIconRightX);
            if (dragTarget != DragTarget.NONE && seekBarCallback != null) {
                seekBarCallback.onClipRangeChanged(model.calStartClipTimeUs(), model.calEndClipTimeUs(), dragTarget);
            }
        } else if (dragTarget == DragTarget.CLIP_RIGHT) {
            float thumbnailLeft = model.calFirstThumbnailLeft();
            float thumbnailRight = thumbnailLeft + model.calThumbnailTotalWidth();
            thumbnailRight = Math.min(getWidth(), thumbnailRight);
            float curRightIconLeftX = model.getClipRightIconLeftX();
            curRightIconLeftX += dx;
            curRightIconLeftX = Math.max(thumbnailLeft, curRightIconLeftX);
            curRightIconLeftX = Math.min(thumbnailRight, curRightIconLeftX);
            float minClipDistance = model.calMinClipWidth();
            float maxClipDistance = model.calMaxClipWidth();
            float left = model.getClipLeftIconRightX();
            // Mirror of the left-handle case: the right handle stays between left plus minimum
            // width and left plus maximum width.
            float right = left + maxClipDistance;
            left = left + minClipDistance;
            if (curRightIconLeftX > right && seekBarCallback != null) {
                seekBarCallback.onLimitReached();
            }
            curRightIconLeftX = Math.max(left, curRightIconLeftX);
            curRightIconLeftX = Math.min(right, curRightIconLeftX);
            model.setClipRightIconLeftX(curRightIconLeftX);
            if (seekBarCallback != null) {
                seekBarCallback.onClipRangeChanged(model.calStartClipTimeUs(), model.calEndClipTimeUs(), dragTarget);
            }
        } else if (dragTarget == DragTarget.DRAG_TO_CHANGE_PROGRESS) {
            scrollByDistance(dx);
        }
        invalidate();
    }

    private void handleTouchUp() {
        if (dragTarget == DragTarget.DRAG_TO_CHANGE_PROGRESS) {
            if (velocityTracker != null) {
                // Velocity is computed in pixels per 500 ms and that value is passed straight to
                // the fling.
                velocityTracker.computeCurrentVelocity(500);
                float velocityX = velocityTracker.getXVelocity();
                if (Math.abs(velocityX) > minFlingVelocity) {
                    flinger.fling((int) velocityX);
                    // A fling defers onSeekFinished until FlingRunner's scroller finishes.
                    return;
                }
            }
            if (seekBarCallback != null) {
                seekBarCallback.onSeekFinished(model.calStartClipTimeUs(), model.calEndClipTimeUs());
            }
        } else {
            if (dragTarget == DragTarget.CLIP_LEFT || dragTarget == DragTarget.CLIP_RIGHT) {
                float leftIconRightX = model.getClipLeftIconRightX();
                float rightIconLeftX = model.getClipRightIconLeftX();

                // Re-center the clipped range in the view
                float dx = getWidth() / 2f - (leftIconRightX + rightIconLeftX) / 2f;

                model.setScrollX(model.getScrollX() + dx);
                model.setClipLeftIconRightX(model.getClipLeftIconRightX() + dx);
                model.setClipRightIconLeftX(model.getClipRightIconLeftX() + dx);
                invalidate();
            }
            if (dragTarget != DragTarget.NONE) {
                if (seekBarCallback != null) {
                    seekBarCallback.onSeekFinished(model.calStartClipTimeUs(), model.calEndClipTimeUs());
                }
            }
            // Preload runs after every lift that is not a progress drag, including a lift with no
            // target.
            preloadThumbnails();
        }
    }

    /**
     * Applies dx to the scroll offset, then pulls it back if the first thumbnail's left edge moved
     * right of the left handle or the strip's right end (capped at the view width) moved left of
     * the right handle, so both handles stay over thumbnails.
     */
    private void scrollByDistance(float dx) {
        float leftIconWidth = model.getClipLeftIconRightX();
        float rightIconWidth = model.getClipRightIconLeftX();

        model.setScrollX(model.getScrollX() + dx);

        float left = model.calFirstThumbnailLeft();
        float right = left + model.calThumbnailTotalWidth();

        right = Math.min(getWidth(), right);

        if (left > leftIconWidth) {
            model.setScrollX(model.getScrollX() + leftIconWidth - left);
        }

        if (rightIconWidth > right) {
            model.setScrollX(model.getScrollX() + rightIconWidth - right);
        }
        if (seekBarCallback != null) {
            seekBarCallback.onClipRangeChanged(model.calStartClipTimeUs(), model.calEndClipTimeUs(), dragTarget);
        }
    }

    /**
     * Same slot walk as drawThumbnails, but reaching up to twice the view width so slots just past
     * the right edge are requested before they scroll into view.
     */
    private void preloadThumbnails() {
        if (model == null || thumbnailProvider == null) {
            return;
        }
        float thumbnailLeft = model.calFirstThumbnailLeft();
        int thumbnailWidth = model.getThumbnailWidth();
        int thumbnailHeight = model.getThumbnailHeight();
        long thumbnailTimeUs;

        int index = -1;
        float right = thumbnailLeft + model.calThumbnailTotalWidth();
        right = Math.min(getWidth() * 2f, right);
        while (thumbnailLeft < right) {
            float newLeft = thumbnailLeft + thumbnailWidth;
            index++;
            if (newLeft <= 0f) {
                thumbnailLeft = newLeft;
                continue;
            }
            thumbnailTimeUs = (long) ((index + 0.5f) * model.getPerThumbnailTimeDurationUs());
            thumbnailProvider.requestThumbnail(thumbnailTimeUs, thumbnailWidth, thumbnailHeight);
            thumbnailLeft = newLeft;
        }
    }

    /**
     * After recycling, the draw methods skip both bitmaps through their isRecycled checks.
     */
    public void releaseResources() {
        if (clipIcon != null && !clipIcon.isRecycled()) {
            clipIcon.recycle();
        }
        if (axisBitmap != null && !axisBitmap.isRecycled()) {
            axisBitmap.recycle();
        }
        if (thumbnailProvider != null) {
            thumbnailProvider.release();
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * A fresh model discards earlier clip and scroll positions. realWidth becomes the number of
     * thumbnail slots across the screen: screen width 1080, margin 40 and thumbnail width 50 give
     * 20 slots.
     */
    public void setDuration(long durationUs) {
        model = new SeekBarModel();
        model.setDurationUs(durationUs);
        float realWidth = ScreenUtils.getScreenWidth() - model.getThumbnailHorizontalMargin() * 2f;
        realWidth = realWidth * 1f / model.getThumbnailWidth();
        // Durations over ten seconds spread ten seconds across the screen, so 30 s with 20 slots
        // gives 500,000 µs per thumbnail and the strip scrolls; shorter ones fit the whole
        // duration, so 6 s gives 300,000 µs.
        if (durationUs > 10 * 1000 * 1000) {
            model.setPerThumbnailTimeDurationUs((long) (10 * 1000 * 1000 / realWidth));
        } else {
            model.setPerThumbnailTimeDurationUs((long) (durationUs / realWidth));
        }
    }

    public void setDrawPlayPole(boolean drawPlayPole) {
        this.drawPlayPole = drawPlayPole;
    }

    public void setSeekBarCallback(SeekBarListener seekBarCallback) {
        this.seekBarCallback = seekBarCallback;
    }

    public void setSeekTimeUs(long seekTimeUs) {
        this.seekTimeUs = seekTimeUs;
    }

    public void setThumbnailProvider(ThumbnailProvider thumbnailProvider) {
        this.thumbnailProvider = thumbnailProvider;
    }

    /**
     * getThumbnail is called on each draw for every visible slot and may return null;
     * requestThumbnail is called ahead of need by preloadThumbnails; release is called from
     * releaseResources.
     */
    public interface ThumbnailProvider {
        Bitmap getThumbnail(long timeUs, int width, int height);

        void requestThumbnail(long timeUs, int width, int height);

        void release();
    }

    /**
     * onClipRangeChanged fires on each handle move and scroll step, including fling frames;
     * onSeekFinished fires when a targeted gesture lifts without a fling or when a fling ends.
     */
    public interface SeekBarListener {
        void onClipRangeChanged(long startTimeUs, long endTimeUs, DragTarget dragTarget);

        void onSeekFinished(long startTimeUs, long endTimeUs);

        void onTouchDown();

        void onLimitReached();
    }

    /**
     * The region a gesture started on, fixed at ACTION_DOWN until the next down.
     */
    public enum DragTarget {
        NONE,
        CLIP_LEFT,
        CLIP_RIGHT,
        DRAG_TO_CHANGE_PROGRESS
    }

    /**
     * Drives a fling frame by frame on the animation timeline, turning OverScroller positions into
     * per-frame deltas for scrollByDistance.
     */
    private class FlingRunner implements Runnable {

        private OverScroller scroller;

        /**
         * The scroller starts at x 0, so the difference from this value gives the pixels moved
         * since the previous frame.
         */
        private int lastFlingX = 0;

        private boolean running = false;
        /**
         * scheduleRun called from inside run only sets this flag; markStopped then posts the next
         * frame, so at most one run is queued at a time.
         */
        private boolean rerunPending = false;

        public FlingRunner() {
            scroller = new OverScroller(getContext());
        }

        private void markRunning() {
            rerunPending = false;
            running = true;
        }

        private void markStopped() {
            running = false;

            if (rerunPending) {
                scheduleRun();
            }
        }

        public void fling(int velocityX) {
            lastFlingX = 0;
            scroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            scheduleRun();
        }

        void scheduleRun() {
            if (running) {
                rerunPending = true;
                return;
            }

            // Removing pending callbacks before posting keeps repeated scheduling from queueing
            // duplicate frames.
            removeCallbacks(this);
            ViewCompat.postOnAnimation(ToGifSeekBar.this, this);
        }

        public void stopFling() {
            // Aborting the scroller makes a run already posted find no more motion and end.
            removeCallbacks(this);
            scroller.abortAnimation();
        }

        @Override
        public void run() {
            markRunning();
            // When the scroller has finished, onSeekFinished reports the final range once instead
            // of scheduling another frame.
            boolean more = scroller.computeScrollOffset();
            if (more) {
                int newX = scroller.getCurrX();
                int dx = newX - lastFlingX;
                lastFlingX = newX;
                scrollByDistance(dx);
                invalidate();
                scheduleRun();
            } else {
                if (seekBarCallback != null) {
                    seekBarCallback.onSeekFinished(model.calStartClipTimeUs(), model.calEndClipTimeUs());
                }
            }
            markStopped();
        }
    }
}
