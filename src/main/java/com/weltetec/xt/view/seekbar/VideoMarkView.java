/*
 * Overlays a time ruler and per-item marks on a VideoSeekBar, reading its child container,
 * duration, thumbnail view and selection through a weak reference. After setVideoSeekBar, a posted
 * call widens this view and copies the thumbnail width, which triggers a redraw; nothing is drawn
 * until that reference is set. onDraw then draws the time scale and the marks according to
 * drawTime and drawMark. Positions come from each item's start and end time as a fraction of its
 * duration, scaled by thumbnailWidth and shifted by SeekBarConstants.startOffset, and
 * getUpMantleList decides which bitmaps in a crowded group are lifted higher.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.weltetec.xt.bean.MantleInfoBean;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

public class VideoMarkView extends FrameLayout {
    /**
     * Weak so this view does not keep the seek bar alive; drawing dereferences it, so
     * setVideoSeekBar must run before any marks or ruler can appear.
     */
    private WeakReference<VideoSeekBar> seekBarRef;
    /**
     * Pixel width that each item's full duration is spread over; set from the thumbnail view's
     * width.
     */
    private int thumbnailWidth;
    private final Paint markPaint = new Paint();//画刻度线的画笔
    private final Paint textPaint = new Paint();//画文本的画笔
    private float dotRadius = ScreenUtils.dpToPx(1.5f);
    private Map<Integer, SortedSet<Integer>> overlapMap = new HashMap<>(); // 时间节点集合  索引为overlapMap最后的集合的其中一个元素
    public boolean drawMark;
    public boolean drawTime;
    private float timeTextWidth;//时间文字的宽度
    private SimpleDateFormat timeFormat;//需要格式化的时间的格式
    private float valueTextWidth;//比例值文字的宽度

    public VideoMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; without this neither the ruler nor the marks
        // appear.
        setWillNotDraw(false);

        markPaint.setStrokeWidth(ScreenUtils.dpToPx(2.5f));

        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(ScreenUtils.spToPx(10f));
        textPaint.setAntiAlias(true);
        // Label widths are measured once from sample strings and used as fixed slot sizes when
        // spacing ticks.
        timeTextWidth = textPaint.measureText("00:00", 0, 5);
        timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
        // UTC keeps the mm:ss output a plain offset from zero rather than a local clock time.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        valueTextWidth = textPaint.measureText("0.0", 0, 3);
    }

    private void drawContent(Canvas canvas) {
        if (seekBarRef == null || seekBarRef.get() == null) {
            return;
        }
        if (drawTime) {
            drawTimeScale(canvas);
        }
        if (drawMark) {
            drawMantleMarks(canvas);
        }
    }

    //去重后获得了overlapMap,而它的key和value都会在重叠的时候有交出，数量较多，
    //所以再将overlapMap排除key值相同的values

    private Set<Integer> getUpMantleList() {
        // Returns the child indexes whose mark bitmap drawMantleMarks draws at the top instead of
        // 3dp down. First it records, for each child i, the other children with marks enabled
        // whose start position lies within startOffset/2 of i's.
        VideoSeekBar seekBar = seekBarRef.get();
        int selectIndex = seekBar.mRlContainer.getChildCount() - 1;//初始化为最上层显示的索引
        overlapMap.clear();
        Set<Integer> upIndexSet = new HashSet<>();
        if (seekBar.hasSelectedMantle()) {
            selectIndex = seekBar.mRlContainer.indexOfChild(seekBar.selectedMantleView);
        }
        for (int i = seekBar.mRlContainer.getChildCount() - 1; i >= 0; i--) {
            SortedSet<Integer> overlap = new TreeSet<>();
            MantleInfoBean mantle1 = ((MantleView) seekBar.mRlContainer.getChildAt(i)).getMantleInfoBean();
            float l = mantle1.getStartTime() / (float)mantle1.getDuration() * thumbnailWidth + SeekBarConstants.startOffset;//首帧的中心点
            for (int j = seekBar.mRlContainer.getChildCount() - 1; j >= 0; j--) {
                if (j != i) {
                    MantleView mantleView = (MantleView) (seekBar.mRlContainer.getChildAt(j));
                    MantleInfoBean mantle2 = mantleView.getMantleInfoBean();
                    float l2 = mantle2.getStartTime() / (float)mantle2.getDuration() * thumbnailWidth + SeekBarConstants.startOffset;//首帧的中心点
                    //标记冲突的条件： 在刻度线绘制的时候处理
                    if (Math.abs(l2 - l) < SeekBarConstants.startOffset / 2f && mantleView.getMantleInfoBean().isDrawMark()) {
                        overlap.add(j);
                    }
                }

            }
            // Only children with at least one neighbour enter overlapMap; it was cleared above so
            // groups from the previous draw do not survive.
            if (overlap.size() > 0) {
                overlapMap.put(i, overlap);
            }
        }

        Map<Integer, SortedSet<Integer>> newOverlapMap = new HashMap<>();
        // 把overlapMap的value拷贝到newOverlapMap
        for (Integer key : overlapMap.keySet()) {
            SortedSet<Integer> valueSet = new TreeSet<>();
            SortedSet<Integer> oldValueSet = overlapMap.get(key);
            for (Integer v : oldValueSet) {
                valueSet.add(v);//value去重
            }
            newOverlapMap.put(key, valueSet);
        }

        // Each child's set is widened by its neighbours' sets, so a chain a-b-c, where a and c are
        // too far apart, still forms one group.
        for (int i = 0; i < seekBar.mRlContainer.getChildCount(); i++) {
            // 把i的相关联的全部冲突放到 newOverlapMap的i里
            if (!overlapMap.containsKey(i)) {
                continue;
            }
            for (int mlManIndex : overlapMap.get(i)) {
                if (!overlapMap.get(i).contains(mlManIndex)) {
                    continue;
                }
                if (!newOverlapMap.containsKey(mlManIndex)) {
                    continue;
                }
                newOverlapMap.get(i).addAll(newOverlapMap.get(mlManIndex));
            }
        }

        // Groups of three or more lift the largest index below the selected one; iteration is
        // ascending, so group {1,3,5} with selectIndex 4 lifts 3. When selectIndex is 0 the last
        // index is lifted, and if no index is smaller nothing is.
        for (SortedSet<Integer> indexMantles : newOverlapMap.values()) { //对于重叠元素大于2的情况
            //找到value中比selectIndex小的最大的一个
            if (indexMantles.size() > 2) {
                int max = -1;
                for (Integer index : indexMantles) {//找到value中比selectIndex小的最大的一个
                    if (selectIndex == 0) {
                        max = indexMantles.last();
                        break;
                    }
                    if (index < selectIndex) {
                        max = index;
                    }
                }
                if (max >= 0) {
                    upIndexSet.add(max);
                }
            } else if (indexMantles.size() == 2) {//对于重叠元素等于2的情况
                //在选中模式下，第一个是selectIndex,则最后一个显示在上层
                //在选中模式下，最后一个是selectIndex,则第一个显示在上层
                //否则重叠元素在上层的是前面的元素
                for (Integer index : indexMantles) {
                    // In a pair containing the selected child the other one is lifted; otherwise
                    // the first, lower index is lifted.
                    if (seekBar.hasSelectedMantle() && seekBar.mRlContainer.indexOfChild(seekBar.selectedMantleView) == index) {
                        if (index.equals(indexMantles.last())) {
                            upIndexSet.add(indexMantles.first());
                        } else {
                            upIndexSet.add(indexMantles.last());
                        }
                        break;
                    }
                    upIndexSet.add(indexMantles.first());
                }
            }
        }
        return upIndexSet;
    }

    //绘制刻度
    //间隔：  固定dp
    //最小单位时间：由thumbWidth和 duration 计算出
    //最大包含时间和最小包含时间（文字显示的保证间隔）： 由最小单位时间换算出

    private void drawTimeScale(Canvas canvas) {
        // Picks a time step coef_time per label, lays labels everyScalePx apart from
        // startXWithMargin, and drops anything past endBoundary, 20dp beyond thumbnailWidth.
        VideoSeekBar seekBar = seekBarRef.get();
        float endBoundary = thumbnailWidth + ScreenUtils.dpToPx(20);//边界
        float startXWithMargin = ScreenUtils.dpToPx(5f);//绘制起点 + 左边距
        float yDpOffset = ScreenUtils.dpToPx(20f);//一个dot:24  比例文字的宽+左边距+右边距的dp值
        float textYCoordinate = ScreenUtils.dpToPx(24f);//文字的y坐标
        float pointYCoordinate = ScreenUtils.dpToPx(20.5f);//圆点的y坐标

        // How many label slots, label width plus gap, fit across thumbnailWidth; the duration is
        // divided by this to get the minimum time per label.
        int dp_px_num = (int) (thumbnailWidth / (timeTextWidth + yDpOffset));//[00:00前面的空白 + 00:00] 和 [圆点]的dp个数
        long coef_time = 1000000;//默认的系数（系数 = 时间值/刻度线的dp值）
        long real_time_coef = (long) Math.floor((float) seekBar.duration / dp_px_num);//实际系数 = 时长 / 每dp
        // A larger per-slot time is rounded up at its leading digit: 3,000,000 has 7 digits, zoom
        // = 1,000,000, so the step becomes 4,000,000; smaller values keep the 1,000,000 default.
        if (real_time_coef > coef_time) {//取整到和它位数相同的向上整值，系数默认就为它
            long zoom = (long) Math.pow(10, String.valueOf(real_time_coef).length() - 1);
            coef_time = (real_time_coef / zoom + 1) * zoom;//系数
        }
        // Example: thumbnailWidth 1000 and duration 60,000,000 with step 4,000,000 give 15 steps,
        // so labels are 66.7px apart and splitCount is 17.
        float everyScalePx = (thumbnailWidth) / ((float) seekBar.duration / coef_time);//每个时间刻度的宽度
        long remainder = (long) seekBar.duration % coef_time;
        // 时间点个数 = 时长包含的完整刻度数 + 2
        int splitCount = (int) (seekBar.duration / (float) coef_time) + 2;
        long currentTime = 0;//当前时刻
        //splitCount -1 是时间刻度个数


        //刻度线上比例的个数（最好是大于1小于5的） 在canvas中无法取值
        int scaleNum = (int) ((everyScalePx - timeTextWidth) / (valueTextWidth + yDpOffset));
        // Drops one fraction label when the room left after fitting them is under one gap; e.g.
        // 36.7px of room, 35px per slot and a 20px gap give scaleNum 1, then 0, so only dots are
        // drawn.
        if ((everyScalePx - timeTextWidth - scaleNum * (valueTextWidth + yDpOffset)) < yDpOffset) {
            scaleNum--;
        }
        //控制上限
        if (scaleNum > 5) {
            scaleNum = 5;
        }
        for (int i = 0; i < splitCount; i++) {
            //i - 第几个时间点，时间点个数为 splitCount
            //时间刻度
            String currentTimeStr = timeFormat.format(currentTime / 1000);
            float currentTimeLeft = i * everyScalePx;
            float currentTimePosition = currentTimeLeft + startXWithMargin;

            if (currentTimePosition < endBoundary) {
                canvas.drawText(currentTimeStr, currentTimePosition, textYCoordinate, textPaint);
            }
            currentTime += coef_time;

            //刻度圆点
            if (scaleNum <= 1 && i < splitCount - 1) {//圆点
                // The dot sits midway between the end of this label, left + startXWithMargin +
                // timeTextWidth, and the start of the next one.
                float nextCurrentTimeLeft = (i + 1) * everyScalePx;
                // （边界点我们看作是里相邻时间刻度左文字右两个极小值）
                float leftXMin = (nextCurrentTimeLeft + startXWithMargin + (nextCurrentTimeLeft - (everyScalePx - timeTextWidth - startXWithMargin))) / 2f;

                float pX = leftXMin - dotRadius / 2f;
                if (pX <= endBoundary) {
                    canvas.drawCircle(pX, pointYCoordinate, dotRadius, textPaint);
                }
            }
            //刻度线上的比例
            //每份间距 = (时间刻度宽 - 时间文字的宽 - (scaleNum-1)*valueTextWidth) / scaleNum
            // 会把时间点之间的间距分为scaleNum份，但在分数计算的时候只用到scaleNum-1，注意
            //scaleNum不大于1，则只有圆点
            if (scaleNum > 1) {//比例
                // Gap between fraction labels: the room after the time label minus scaleNum-1
                // fraction labels, split into scaleNum parts.
                float v = (long) ((everyScalePx - timeTextWidth) - (scaleNum - 1) * valueTextWidth) / (float) scaleNum;
                for (int j = 0; j < scaleNum - 1; j++) {
                    // Fractions are cut to three characters, so 1/3 shows 0.3 and 1/4 shows 0.2.
                    String value = String.valueOf(1f / scaleNum * (j + 1)).substring(0, 3);
                    float x1 = (j + 1) * v + (timeTextWidth + currentTimePosition) + valueTextWidth * j;
                    if (x1 < endBoundary) {
                        canvas.drawText(value, x1, textYCoordinate, textPaint);
                    }
                    float x2 = (timeTextWidth + currentTimePosition) + v / 2 + j * (valueTextWidth + v);
                    if (x2 < endBoundary) {
                        canvas.drawCircle(x2, pointYCoordinate, dotRadius, textPaint);
                    }
                }
                // Closes the row with a dot half a gap before this time label; for the first label
                // it falls left of the view.
                float x2 = currentTimeLeft - (v / 2) + startXWithMargin;
                if (x2 < endBoundary) {
                    canvas.drawCircle(x2, pointYCoordinate, dotRadius, textPaint);
                }
            }


        }
    }

    //绘制贴纸标记

    private void drawMantleMarks(Canvas canvas) {
        VideoSeekBar seekBar = seekBarRef.get();
        //按照不重叠把所以贴纸的索引分组，得到需要确定展示在上层的贴纸的索引集合
        //在绘制的过程中，可能存在跳过下一个元素的绘制，所以不能把索引相互抵消
        // （段落）得用上一段落的上方索引，判断贴纸在上方索引集合中是否存在
        Set<Integer> upIndexSet = getUpMantleList();
        for (int i = 0; i < seekBar.mRlContainer.getChildCount(); i++) {
            View childAt = seekBar.mRlContainer.getChildAt(i);
            if (childAt instanceof MantleView) {
                MantleView mantleView = (MantleView) childAt;
                MantleInfoBean mantleInfoBean = mantleView.getMantleInfoBean();
                if (mantleInfoBean == null || !mantleInfoBean.isDrawMark()) continue;
                // 画刻度线
                float scaleValueFront = mantleInfoBean.getStartTime() / (float)mantleInfoBean.getDuration();
                long scaleTime = mantleInfoBean.getEndTime();
                float l = scaleValueFront * thumbnailWidth+SeekBarConstants.startOffset;
                float l2 = scaleTime / ((float)mantleInfoBean.getDuration()) * thumbnailWidth+SeekBarConstants.startOffset;

                markPaint.setColor(Color.parseColor(mantleInfoBean.getMarkColorBean().getColor()));
                canvas.drawLine(l, getHeight() - ScreenUtils.dpToPx(4f), l2, getHeight() - ScreenUtils.dpToPx(4f), markPaint);
                // The selected item's bitmap is skipped here and drawn after the loop so it lands
                // above every other bitmap.
                if (seekBar.hasSelectedMantle() && seekBar.selectedMantleView == mantleView) {
                    continue;
                }
                //画tag 位置依然根据贴纸的时间位置决定
                if (BitmapUtil.isBitmapValid(mantleInfoBean.getMarkBitmap())) {
                    float centerX = l - mantleInfoBean.getMarkBitmap().getWidth() / 2f;
                    float top = upIndexSet.contains(i) ? 0 : ScreenUtils.dpToPx(3f);
                    canvas.drawBitmap(mantleInfoBean.getMarkBitmap(), centerX, top, markPaint);
                }
            }
        }

        //选中状态贴纸的标记需要单独画
        if (seekBar.hasSelectedMantle()) {
            // Always drawn 3dp down, regardless of upIndexSet.
            MantleInfoBean mantle = seekBar.selectedMantleView.getMantleInfoBean();
            float left = mantle.getStartTime() / ((float)mantle.getDuration()) * thumbnailWidth+SeekBarConstants.startOffset;
            if (BitmapUtil.isBitmapValid(mantle.getMarkBitmap())) {
                canvas.drawBitmap(mantle.getMarkBitmap(), left - mantle.getMarkBitmap().getWidth() / 2f, ScreenUtils.dpToPx(3f), markPaint);
            }
        }
    }

    public void setViewWidth(int width) {
        if (seekBarRef != null && seekBarRef.get() != null) {
            VideoSeekBar seekBar = seekBarRef.get();
            // The parent must supply RelativeLayout params, or this cast throws.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.width = width;
            setLayoutParams(layoutParams);
            // Also refreshes thumbnailWidth, whose setter invalidates so the view redraws with the
            // current width.
            setThumbnailViewWidth(seekBar.thumbnailView.getWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    public void setDrawMark(boolean drawMark) {
        this.drawMark = drawMark;
    }

    public void setDrawTime(boolean drawTime) {
        this.drawTime = drawTime;
    }

    public void setThumbnailViewWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
        invalidate();
    }

    public void setVideoSeekBar(VideoSeekBar seekBar) {
        this.seekBarRef = new WeakReference<>(seekBar);
        // Posted so it runs later on the main thread rather than inside this call; the width set
        // is 100000dp converted to pixels.
        post(()->{
            setViewWidth(ScreenUtils.dpToPx(100000));
        });
    }
}
