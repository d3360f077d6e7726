/*
 * Maps the GIF clip bar between pixels and microseconds. Thumbnails, each standing for
 * perThumbnailTimeDurationUs of video, form a track whose left edge is the horizontal margin
 * shifted by scrollX. The handle positions clipLeftIconRightX and clipRightIconLeftX mark the
 * clip, and the cal methods turn them into start, end and duration times. Set durationUs before
 * calling the cal methods, because most of them divide by it or by the track width derived from
 * it.
 */
package com.weltetec.xt.model.togif;

import app.util.ScreenUtils;

/**
 * 截取gif裁剪条相关参数
 */
public class SeekBarModel {

    private static final int PER_THUMBNAIL_WIDTH = ScreenUtils.dpToPx(40);
    private static final int PER_THUMBNAIL_HEIGHT = ScreenUtils.dpToPx(40);
    private static final int THUMBNAIL_TOP_MARGIN = ScreenUtils.dpToPx(30);
    private static final int CLIP_ICON_HEIGHT = PER_THUMBNAIL_HEIGHT;
    /**
     * The handle keeps a 16:25 width-to-height ratio, so a 100 px tall handle is (int)(1600 / 25f)
     * = 64 px wide.
     */
    private static final int CLIP_ICON_WIDTH = (int) (16 * CLIP_ICON_HEIGHT / 25f);
    private static final int CLIP_ICON_TOP_MARGIN = THUMBNAIL_TOP_MARGIN;

    /**
     * Clip length limits in microseconds: 0.2 s and 10 s.
     */
    public static final long MIN_CLIP_DURATION_US = 200_000;
    public static final long MAX_CLIP_DURATION_US = 10_000_000;

    // 相关系数
    private float thumbnailHorizontalMargin = ScreenUtils.dpToPx(68);
    private int thumbnailWidth = PER_THUMBNAIL_WIDTH;
    private int thumbnailHeight = PER_THUMBNAIL_HEIGHT;
    private int thumbnailTopMargin = THUMBNAIL_TOP_MARGIN;

    private long durationUs;
    private float scrollX;
    private long perThumbnailTimeDurationUs = 1_000_000;

    //剪辑图标
    private int clipIconWidth = CLIP_ICON_WIDTH;
    private int clipIconHeight = CLIP_ICON_HEIGHT;
    private int clipIconTopMargin = CLIP_ICON_TOP_MARGIN;
    private int clipIconHorizontalPadding = ScreenUtils.dpToPx(8);
    /**
     * These two use thumbnailHorizontalMargin, which must stay declared above them: Java runs
     * field initializers in order, so moving it below would compute the handles from 0. At first
     * the handles sit at the two screen margins.
     */
    private float clipLeftIconRightX = thumbnailHorizontalMargin;
    private float clipRightIconLeftX = ScreenUtils.getScreenWidth() - thumbnailHorizontalMargin;

    private float textCircleRadius = ScreenUtils.dpToPx(1.5f);
    /**
     * The text sits 17dp below the bottom of the thumbnail strip, and the play pole below starts
     * 8dp above the strip's top.
     */
    private float textTopMargin = (THUMBNAIL_TOP_MARGIN + PER_THUMBNAIL_HEIGHT) + ScreenUtils.dpToPx(17);

    private int playPoleWidth = ScreenUtils.dpToPx(7);
    private int playPoleHeight = ScreenUtils.dpToPx(59);
    private int plaPoleTopMargin = THUMBNAIL_TOP_MARGIN - ScreenUtils.dpToPx(8);

    // getter and setter
    public float getThumbnailHorizontalMargin() {
        return thumbnailHorizontalMargin;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public int getThumbnailTopMargin() {
        return thumbnailTopMargin;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    public float getScrollX() {
        return scrollX;
    }

    public void setScrollX(float scrollX) {
        this.scrollX = scrollX;
    }

    public long getPerThumbnailTimeDurationUs() {
        return perThumbnailTimeDurationUs;
    }

    public void setPerThumbnailTimeDurationUs(long perThumbnailTimeDurationUs) {
        this.perThumbnailTimeDurationUs = perThumbnailTimeDurationUs;
    }

    public int getClipIconWidth() {
        return clipIconWidth;
    }

    public int getClipIconHeight() {
        return clipIconHeight;
    }

    public int getClipIconTopMargin() {
        return clipIconTopMargin;
    }

    public int getClipIconHorizontalPadding() {
        return clipIconHorizontalPadding;
    }

    public float getClipLeftIconRightX() {
        return clipLeftIconRightX;
    }

    public void setClipLeftIconRightX(float clipLeftIconRightX) {
        this.clipLeftIconRightX = clipLeftIconRightX;
    }

    public float getClipRightIconLeftX() {
        return clipRightIconLeftX;
    }

    public void setClipRightIconLeftX(float clipRightIconLeftX) {
        this.clipRightIconLeftX = clipRightIconLeftX;
    }

    public float getTextCircleRadius() {
        return textCircleRadius;
    }

    public float getTextTopMargin() {
        return textTopMargin;
    }

    public int getPlayPoleWidth() {
        return playPoleWidth;
    }

    public int getPlayPoleHeight() {
        return playPoleHeight;
    }

    public int getPlaPoleTopMargin() {
        return plaPoleTopMargin;
    }

    /**
     * Whole track width in pixels is durationUs / perThumbnailTimeDurationUs thumbnails, each
     * thumbnailWidth wide. For example, 5,000,000 us at 1,000,000 us per 120 px thumbnail gives
     * 600 px. The 1f keeps the ratio fractional.
     */
    public float calThumbnailTotalWidth() {
        return durationUs * 1f / perThumbnailTimeDurationUs * thumbnailWidth;
    }

    /**
     * Pixel width that 10 s takes on the track. In the 5 s, 600 px example this is 600 ×
     * 10,000,000 / 5,000,000 = 1200 px, wider than the track itself.
     */
    public float calMaxClipWidth() {
        return calThumbnailTotalWidth() * MAX_CLIP_DURATION_US / durationUs;
    }

    /**
     * Same scaling for 0.2 s: 600 × 200,000 / 5,000,000 = 24 px.
     */
    public float calMinClipWidth() {
        return calThumbnailTotalWidth() * MIN_CLIP_DURATION_US / (float) durationUs;
    }

    /**
     * Turns the left handle's x into a time by its fraction of the track. With margin 200, scrollX
     * -100 and the handle at 200, the track starts at 100, and (200 - 100) / 600 × 5,000,000
     * truncates to 833,333 us.
     */
    public long calStartClipTimeUs() {
        float firstThumbnailLeft = calFirstThumbnailLeft();
        return (long) ((clipLeftIconRightX - firstThumbnailLeft) / calThumbnailTotalWidth() * durationUs);
    }

    /**
     * Same conversion for the right handle's left edge.
     */
    public long calEndClipTimeUs() {
        float firstThumbnailLeft = calFirstThumbnailLeft();
        return (long) ((clipRightIconLeftX - firstThumbnailLeft) / calThumbnailTotalWidth() * durationUs);
    }

    /**
     * scrollX is added, so a negative value moves the track left.
     */
    public float calFirstThumbnailLeft() {
        return thumbnailHorizontalMargin + scrollX;
    }

    /**
     * Adds a fixed 50,000 us (a quarter of the minimum) to the time covered by the handle span,
     * then clamps it to 200,000..10,000,000. A 300 px span on the 600 px track gives 2,500,000 +
     * 50,000 = 2,550,000 us.
     */
    public long calDurationUs() {
        return Math.min(MAX_CLIP_DURATION_US, Math.max(MIN_CLIP_DURATION_US, (long) (MIN_CLIP_DURATION_US / 4f + (clipRightIconLeftX - clipLeftIconRightX) / calThumbnailTotalWidth() * durationUs)));
    }

}
