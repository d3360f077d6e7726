/*
 * A horizontal, snapping strip of camera mode labels where the mode centred in the view is the
 * selected one. setModes wraps the caller's list with an empty Mode at each end; those ends become
 * spacer views half the parent's width wide, so the first and last real labels can still reach the
 * centre. When a scroll goes idle, the child nearest the centre becomes selectedIndex, the adapter
 * rebinds, and ModeListener.onModeSelected fires. When a drag starts, the label nearest the last
 * touch is checked with checkModeAllowed. If it is refused, scrolling stops and touch is blocked
 * for 600 ms.
 */
package com.weltetec.xt.view.camera;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.cherisher.face.beauty.editor.R;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机拍摄模式的横向滑动选择栏
 */
public class CameraModeView extends RecyclerView {
    public List<Mode> modes; // 该控件展示的拍摄侧边栏modes信息
    public boolean lightTheme;  // 当前主题
    public int textColor; // 控制文字颜色
    public int drawableRes; // 底部绘制的drawable - 修饰作用
    public ModeListener modeListener; // 侧边栏滑动回调监听器
    public ModeAdapter modeAdapter; // 该控件的Adapter
    public LinearLayoutManager layoutManager; // 侧边栏的LayoutManager
    /**
     * Adapter position, so real modes occupy 1..modes.size()-2. It starts at 1 to match the first
     * real mode, which scrollToInitialMode centres.
     */
    public int selectedIndex = 1; // 当前选中的item的position
    public LinearSnapHelper snapHelper; // 设置滑动吸附功能

    /**
     * Read by both touch handlers; cleared by lockTouchTemporarily and restored by unlockTouch.
     */
    public boolean touchEnabled = true;  // 是否允许触摸该控件 -- 当侧边栏某个位置无法选中时，会禁止侧边栏一段时间
    /**
     * Bumped on every lock, so only the unlock posted by the latest lock can re-enable touch.
     */
    public int scrollToken = 0; // 连续执行解锁任务 - 防冲突
    /**
     * View-local x/y of the last event that reached onTouchEvent; only the x value is read.
     */
    public final float[] touchPoint = new float[2]; // 触摸点

    public CameraModeView(Context context) {
        this(context, null);
    }

    public CameraModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * @return 距离触摸点最近的item对应的modeValue，没有时返回-1
     */
    private int getClosestTouchMode() {
        // Measures from each attached label's centre to touchPoint[0], keeping the nearest one
        // that lies within one view width.
        if (modes == null) {
            return -1;
        }
        float minDis = getWidth();
        int index = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (!(child instanceof TextView)) {
                continue;
            }
            float childCenter = child.getLeft() - getScrollX() + child.getWidth() * 0.5f;
            float touchX = touchPoint[0];
            float distance = Math.abs(childCenter - touchX);
            if (minDis > distance) {
                minDis = distance;
                index = getChildLayoutPosition(child);
            }
        }

        int pos = index;
        // Spacer positions, and the -1 left when no TextView child exists, both yield -1, so the
        // listener is asked about modeValue -1.
        if (pos > 0 && pos < modes.size() - 1) {
            return modes.get(pos).modeValue;
        }

        return -1;
    }

    /**
     * 设置选中item底部的drawable(修饰作用)
     */
    public void setDrawable(int drawable) {
        this.drawableRes = drawable;
    }

    /**
     * 设置拍摄方式
     * @param modeValue 拍摄模式
     */
    public void setMode(int modeValue) {
        // Only real entries are searched; spacers are skipped because their default modeValue of 0
        // could otherwise match.
        int index = -1;

        // 判断该拍摄方式modeValue是否存在
        for (int i = 1; i < modes.size() - 1; i++) {
            if (modes.get(i).modeValue == modeValue) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return;
        }

        // The scroll only runs if the target view is attached, but the selection and callback
        // still happen. When the smooth scroll goes idle, updateSelectedIndex sees the same index
        // and returns false, so the callback does not fire a second time.
        if (selectedIndex != index) {

            // 选中index对应的modeValue原始
            scrollToMode(index, true);
            selectedIndex = index;
            // Rebinding everything moves the bold text, underline drawable and selected state to
            // the new index.
            modeAdapter.notifyDataSetChanged();

            // 设置监听动作
            if (modeListener != null) {
                modeListener.onModeSelected(modes.get(selectedIndex));
            }
        }
    }

    /**
     * @return RecyclerView的item的数量
     */
    private int getItemCount() {
        return modeAdapter != null ? modeAdapter.getItemCount() : 0;
    }

    /**
     * 对RecyclerView的fling方法修改，使其滑动速度变慢
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Velocity is cut to a tenth and truncated, so 4000 px/s becomes 400.
        return super.fling(
                (int) (velocityX * 0.1f),
                (int) (velocityY * 0.1f)
        );
    }

    /**
     * 更新当前选中的item的索引
     * @return 选中的item发生变化，返回true
     */
    public final boolean updateSelectedIndex() {
        int centerPosition = 0; // 待更新的选中item的索引
        // Starting at the view width ignores children more than a full width away. If no TextView
        // is attached, the index falls to 0, the leading spacer.
        float minDis = getWidth(); // 当前选中的item到中心点的距离
        float cameraCenter = getWidth() * 0.5f;   // 控件中心点
        // 遍历所有item找到距离中心点最近的那个
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            float childCenter = child.getLeft() - getScrollX() + child.getWidth() * 0.5f;
            float distance = Math.abs(childCenter - cameraCenter);
            if (minDis > distance) {
                minDis = distance;
                centerPosition = getChildLayoutPosition(child);
            }
        }

        // 更新选中索引
        int oldSelectedIndex = selectedIndex;
        selectedIndex = centerPosition;
        // Returns true only on a real change, which is what lets dispatchSelectionChange skip
        // repeat callbacks.
        return selectedIndex != oldSelectedIndex;
    }

    public void setModeListener(ModeListener modeListener) {
        this.modeListener = modeListener;
    }

    /**
     * While locked, returning true intercepts every event, so labels cannot receive clicks.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!touchEnabled) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Events are consumed without reaching super, so no scroll starts and touchPoint keeps its
        // earlier value.
        if (!touchEnabled) {
            return true;
        }

        // Recorded before super handles the event, because super is what changes the scroll state
        // and triggers the drag check that reads this point.
        touchPoint[0] = e.getX();
        touchPoint[1] = e.getY();
        return super.onTouchEvent(e);
    }

    /**
     * 临时禁止侧边栏600ms
     */
    public final void lockTouchTemporarily() {
        // Example: a lock at 0 ms takes token 1 and a lock at 400 ms takes token 2. The 600 ms
        // unlock sees 2 ≠ 1 and does nothing; the 1000 ms unlock re-enables touch.
        int token = ++scrollToken;

        touchEnabled = false;
        postDelayed(() -> unlockTouch(token), 600L);
    }

    /**
     * 取消对侧边栏的禁止
     * @param token 与禁止时的token对应时执行可以解除禁止
     */
    private void unlockTouch(int token) {
        if (scrollToken != token) {
            return;
        }
        touchEnabled = true;
    }

    /**
     * Called from the constructor once instance field initialisers have run, so scrollListener is
     * already non-null when it is registered.
     */
    public final void init() {
        layoutManager = new SnapLinearLayoutManager(getContext());
        modeAdapter = new ModeAdapter();
        setAdapter(modeAdapter);
        setLayoutManager(layoutManager);
        addOnScrollListener(scrollListener);
        // Light theme by default; modeAdapter already exists here, so the theme is followed by a
        // rebind.
        applyTheme(true);
        // The snap helper centres the nearest child after each scroll or fling. It also supplies
        // the centring distance used by scrollToMode and onItemClick.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    /**
     * 侧边栏滑动监听器 - 这里主要是为了让侧边栏不在某些mode的时候可以"卡住"来控制移动停留的位置
     */
    public final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Selection is settled only once motion has fully stopped, whether the scroll came
            // from a drag, a fling, a snap or a programmatic scroll.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                dispatchSelectionChange();
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // 滑动时
                if (touchEnabled && modeListener != null) {
                    // 判断滑动已有该mode
                    int modeValue = getClosestTouchMode();
                    // Checked once, when a drag begins, against the label under the finger rather
                    // than the centred one.
                    if (!modeListener.checkModeAllowed(modeValue)) {
                        // Locking first and then stopping the scroll leaves the strip where it is
                        // for 600 ms.
                        lockTouchTemporarily();
                        stopScroll();
                    }
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        }
    };

    /**
     * 滑动停止时分发选中变化的消息
     */
    public final void dispatchSelectionChange() {
        // Returning early avoids rebinding and re-notifying when the same item settles again.
        if (!updateSelectedIndex()) {
            return;
        }
        modeAdapter.notifyDataSetChanged();
        if (modeListener != null) {
            modeListener.onModeSelected(modes.get(selectedIndex));
        }
    }

    /**
     * 设置modes List
     * @param modes 侧边栏缺省状态modes
     */
    public void setModes(List<Mode> modes) {

        // 检查是否为空
        if (modes.size() < 1) {
            // An empty list leaves the current modes and adapter untouched.
            Log.e("", "setModes: modes is empty");
            return;
        }

        // 复制一份列表
        this.modes = new ArrayList<>(modes.size() + 2);

        // 添加占位
        this.modes.add(new Mode());
        // Example: [A, B, C] becomes [spacer, A, B, C, spacer], so A is at 1 and C at 3.
        this.modes.addAll(modes);
        // The trailing spacer gives the last real mode room to reach the centre. The initial
        // scroll is posted so it runs after the new items have been laid out.
        this.modes.add(new Mode());

        // 通知adapter修改
        modeAdapter.notifyDataSetChanged();

        // 占位调整
        post(this::scrollToInitialMode);
    }

    /**
     * 将lm滑动至初始化位置
     */
    private void scrollToInitialMode() {
        // 将ItemView滑到初始位置
        scrollToMode(1, false);
    }

    /**
     * 修改predicted所指向的mode
     * @param predicted predicted索引值
     * @param smooth 是否使用平滑滚动
     */
    public final void scrollToMode(int predicted, boolean smooth) {
        // Works only on attached children, because the snap distance is measured from a live view.
        if (predicted < 0 || modes == null || predicted >= modes.size()) {
            return;
        }
        // Looks up the child at that position, and does nothing if it is not currently attached.
        View predictedChild = layoutManager.findViewByPosition(predicted);
        if (predictedChild == null) {
            return;
        }
        // This is the x/y offset that would put the child's centre on the view's centre; only x is
        // applied, since the list is horizontal.
        int snapDis[] = snapHelper.calculateDistanceToFinalSnap(layoutManager, predictedChild);
        if (snapDis == null) {
            return;
        }
        if (smooth) {
            smoothScrollBy(snapDis[0], 0);
        } else {
            scrollBy(snapDis[0], 0);
        }
    }

    /**
     * 应用主题样式
     * @param useLight 是否使用浅色主题
     */
    public void applyTheme(boolean useLight) {
        lightTheme = useLight;
        if (useLight) {
            // textColor and drawableRes hold resource ids; bind resolves textColor as a colour
            // state list, so setTextColor must also be given a resource id.
            textColor = R.color.xt_selector_cam_mode_light;
            drawableRes = R.drawable.xt_shape_cam_mode_line_light;
        } else {
            textColor = R.color.xt_selector_cam_model_dark;
            drawableRes = R.drawable.xt_shape_cam_mode_line;
        }
        if (modeAdapter != null) {
            modeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike applyTheme, this does not rebind, so the new colour appears only on the next bind.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public class ModeAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return modes != null ? modes.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (holder instanceof ModeViewHolder) {
                ((ModeViewHolder) holder).bind(position, modes.get(position));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is only reused for the same
            // position, and onCreateViewHolder can spot spacers by type.
            return position;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Spacers are blank views; their width is half the parent's measured width at the
            // moment they are created.
            if (viewType == 0 || viewType == modes.size() - 1) {
                View view = new View(getContext());

                // 占位view的宽度
                int size = (int) (parent.getMeasuredWidth() / 2.0f);
                view.setLayoutParams(new LayoutParams(size, 1));
                return new SpacerViewHolder(view);
            }

            TextView textView = new TextView(parent.getContext());
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
            textView.setLayoutParams(layoutParams);
            return new ModeViewHolder(textView);
        }
    }

    public static class SpacerViewHolder extends ViewHolder {

        public SpacerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds one real mode label and handles taps that bring it to the centre.
     */
    public class ModeViewHolder extends ViewHolder {
        public TextView label;

        public ModeViewHolder(TextView label) {
            super(label);
            this.label = label;
        }

        public void bind(int position, Mode mode) {

            label.setGravity(Gravity.CENTER);

            // The colour state list reacts to setSelected, which is applied further down.
            this.label.setTextColor(AppCompatResources.getColorStateList(itemView.getContext(), CameraModeView.this.textColor));
            this.label.setText(mode.title);
            this.label.setCompoundDrawablePadding(ScreenUtils.dpToPx(1.0f));
            // The shadow is reset on every bind so a label that becomes selected loses the shadow
            // it had while unselected.
            label.setShadowLayer(0, 0, 0, 0xCC000000);
            if (position == selectedIndex) {
                // 底部绘制的drawable - 修饰作用
                label.setCompoundDrawablePadding(ScreenUtils.dpToPx(1.0f));
                // Only the selected label shows the drawable below its text.
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableRes);
            } else {
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (lightTheme) {
                    label.setShadowLayer(2, 0, 0, 0xCC000000);
                }
            }
            this.label.setSelected(position == selectedIndex);
            if (position == selectedIndex) {
                this.label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                this.label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            // 控制textView之间的间离位置
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Labels are spaced 5 dp apart, with no margin on the outer side of either end
            // position.
            layoutParams.setMarginStart(position == 0 ? 0 : ScreenUtils.dpToPx(5.0f));
            layoutParams.setMarginEnd(position == getItemCount() - 1 ? 0 : ScreenUtils.dpToPx(5.0f));
            itemView.setLayoutParams(layoutParams);

            // The click listener captures this bind's position and mode, so each rebind replaces
            // it.
            label.setOnClickListener(v -> onItemClick(position, mode, v));
        }

        /**
         * 点击sideBar中的item，导致sideBar发生移动
         * @param position 当前点击的item位置
         * @param mode 当前点击的item
         * @param v 传入的视图
         */
        private void onItemClick(int position, Mode mode, View v) {
            // Taps only scroll; the selection changes later, through the idle scroll state and
            // dispatchSelectionChange.
            if (selectedIndex == position) {
                return;
            }
            // 判断当前点击的item是否可以使用
            if (touchEnabled && modeListener != null && !modeListener.checkModeAllowed(mode.modeValue)) {
                return;
            }
            // Smooth-scrolls the tapped label to the centre using the snap helper's distance.
            int[] snapDis = snapHelper.calculateDistanceToFinalSnap(layoutManager, itemView);
            if (snapDis != null) {
                smoothScrollBy(snapDis[0], 0);
            }
        }
    }

    /**
     * A mode built with the no-argument constructor, as the spacers are, has modeValue 0 and a
     * null title.
     */
    public static class Mode {
        public int modeValue;
        public String title;

        public Mode() {
        }

        public Mode(int modeValue, String title) {
            this.modeValue = modeValue;
            this.title = title;
        }
    }

    /**
     * A horizontal, non-reversed layout manager whose position-based smooth scrolls use one
     * reused, slower scroller.
     */
    public static final class SnapLinearLayoutManager extends LinearLayoutManager {

        public RecyclerView.SmoothScroller scroller;

        public SnapLinearLayoutManager(Context context) {
            super(context, RecyclerView.HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            if (scroller == null) {
                scroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public int getHorizontalSnapPreference() {
                        return super.getHorizontalSnapPreference();
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                    }

                    @Override
                    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel. At 480 dpi this gives about 1.04 ms per pixel,
                        // so 300 px takes about 312 ms.
                        return 500 / (float) displayMetrics.densityDpi;
                    }
                };
            }
            // The scroller is created once and retargeted on each call.
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    /**
     * onModeSelected reports a settled selection. checkModeAllowed gates drags and taps, and may
     * receive -1 when a drag starts over a spacer.
     */
    public interface ModeListener {

        void onModeSelected(Mode mode);

        /**
         * 检查是否允许该mode
         * @param modeValue modeValue
         * @return true - 可用
         */
        boolean checkModeAllowed(int modeValue);
    }

}
