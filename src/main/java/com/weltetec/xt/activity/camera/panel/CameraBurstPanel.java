/*
 * Runs the burst-shooting settings panel. An info page shows the saved shot count and interval;
 * tapping either opens a grid page where one of six fixed options is chosen and written to
 * CameraPrefs, and tips show the total shooting time. initViews fills both grids once and aligns
 * the pointer arrow, and onShow refreshes the texts and returns to the info page. When
 * onStateChanged receives state 2 and either preference is unset, a three-page guide overlay is
 * added to the activity root with its own grids and local selection. The guide's last page saves
 * both values and animates the overlay away before removing it.
 */
package com.weltetec.xt.activity.camera.panel;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import com.weltetec.xt.prefs.CameraPrefs;

import java.util.Arrays;
import java.util.List;

/**
 * activity, panelView, findViewById and getString are not declared here and are used as inherited
 * from BasePanel; the bound fields below are filled by CameraBurstPanel_ViewBinding.
 */
public class CameraBurstPanel extends BasePanel {

    @BindView(R.id.tv_burst_info_number)
    TextView burstNumberTv;
    @BindView(R.id.tv_burst_info_interval)
    TextView burstIntervalTv;

    @BindView(R.id.cl_burst_info_layout)
    ConstraintLayout burstInfoLayout;
    @BindView(R.id.cl_burst_number_layout)
    ConstraintLayout burstNumberLayout;
    @BindView(R.id.cl_burst_interval_layout)
    ConstraintLayout burstIntervalLayout;

    @BindView(R.id.gl_burst_number_grid)
    GridLayout numbersGl;
    @BindView(R.id.gl_burst_interval_grid)
    GridLayout intervalsGl;

    @BindView(R.id.iv_burst_panel_arrow)
    ImageView panelArrowIv;

    /**
     * Order matters: index 3 of each list is the default (10 shots, 1 second), and grid cells are
     * created in this order, three per row.
     */
    private final List<Integer> numberOptions = Arrays.asList(3, 5, 8, 10, 15, 20);
    private final List<Float> intervalOptions = Arrays.asList(0.1f, 0.2f, 0.5f, 1f, 2f, 5f);

    public CameraBurstPanel(CameraActivity activity) {
        super(activity);
    }

    /**
     * Reshapes target to the burst menu icon's position and size, then calls
     * TransitionManager.beginDelayedTransition. runnable runs only from onTransitionEnd, and it
     * receives null, which callers ignore.
     */
    private void playTransition(ViewGroup parent, ViewGroup target, androidx.core.util.Consumer<Object> runnable) {
        // Clearing the parent's background leaves only the target panel visible while it animates.
        parent.setBackgroundColor(Color.TRANSPARENT);
        // 从原始位置开始动画
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
        // TOP|START gravity makes the margins below act as offsets from the parent's top-left
        // corner, so the panel takes the menu icon's place.
        params.gravity = Gravity.TOP | Gravity.START;
        params.topMargin = activity.burstMenuIv.getTop();
        params.leftMargin = activity.burstMenuIv.getLeft();
        params.width = activity.burstMenuIv.getWidth();
        params.height = activity.burstMenuIv.getHeight();
        target.setLayoutParams(params);

        TransitionSet changeBounds = new TransitionSet();

        changeBounds.addTransition(new ChangeBounds());
        // A TransitionSet plays its transitions together by default, so the bounds change and the
        // fade-out run at the same time over 600 ms.
        changeBounds.addTransition(new Fade(Fade.OUT));

        changeBounds.setDuration(600L);
        changeBounds.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                runnable.accept(null);
            }
        });
        TransitionManager.beginDelayedTransition(target, changeBounds);
    }

    /**
     * Turns a flat index into a row and a column, each with weight 1f, so cells share the grid
     * space evenly. With three columns, index 4 lands at row 1, column 1. Neighbouring cells are
     * separated by 2dp margins; the first and last column and the first row get no outer margin,
     * and the row equal to lastRowIndex gets no bottom margin.
     */
    private GridLayout.LayoutParams createGridParams(int i, int columnCount, int lastRowIndex) {
        int rowIndex = i / columnCount;
        GridLayout.Spec rowSpec = GridLayout.spec(rowIndex, 1f);
        int columnIndex = i % columnCount;
        GridLayout.Spec columnSpec = GridLayout.spec(columnIndex, 1f);
        GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
        boolean isLastColumn = columnIndex == columnCount - 1;
        boolean isFirstRow = rowIndex == 0;
        boolean isLastRow = rowIndex == lastRowIndex;
        boolean isFirstColumn = columnIndex == 0;
        int margin = ScreenUtils.dpToPx(2.0f);
        gridParams.setMarginStart(isFirstColumn ? 0 : margin); // 左
        gridParams.setMarginEnd(isLastColumn ? 0 : margin); //右
        gridParams.topMargin = isFirstRow ? 0 : margin; // 上
        gridParams.bottomMargin = isLastRow ? 0 : margin; // 下
        return gridParams;
    }

    /**
     * Each tag holds the Float option, which intervalClickListener and selectIntervalOption read
     * back; the visible text formats the same value with the seconds string. No cell is selected
     * here; selection is set when the page is opened.
     */
    private void addIntervalViews() {
        int columnCount = 3;
        int lastRowIndex = intervalOptions.size() / columnCount;
        for (int i = 0; i < intervalOptions.size(); i++) {
            // The cell is inflated without a parent, so its layout params come from
            // createGridParams rather than from the XML root.
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_cam_burst_number, null);
            textView.setText(String.format(getString(R.string.burstshoot_guide3_sec), intervalOptions.get(i)));
            textView.setTag(intervalOptions.get(i)); // 时间间隔（秒）

            textView.setOnClickListener(intervalClickListener);
            GridLayout.LayoutParams gridParams = createGridParams(i, columnCount, lastRowIndex);
            intervalsGl.addView(textView, gridParams);
        }
    }

    /**
     * Works like addIntervalViews, but each tag holds an Integer shot count and the text is the
     * plain number.
     */
    private void addNumberViews() {
        int columnCount = 3;
        int lastRowIndex = numberOptions.size() / columnCount;
        for (int i = 0; i < numberOptions.size(); i++) {
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_cam_burst_number, null);
            textView.setText(String.valueOf(numberOptions.get(i)));
            textView.setTag(numberOptions.get(i)); // 连拍张数

            textView.setOnClickListener(numberClickListener);
            GridLayout.LayoutParams gridParams = createGridParams(i, columnCount, lastRowIndex);
            numbersGl.addView(textView, gridParams);
        }
    }

    /**
     * 填充连拍张数和时间间隔的选择项
     */
    private void populateOptions() {
        // Cells are only ever appended, so this must run once per panel; a second call would
        // duplicate every option.
        addNumberViews();
        addIntervalViews();
        alignArrow();
    }

    /**
     * 将箭头水平对齐到连拍按钮的中心
     */
    private void alignArrow() {
        ImageView arrowIv = (ImageView) findViewById(R.id.iv_burst_panel_arrow);
        // post defers the calculation until after layout, when getLeft and getWidth hold measured
        // values. For example, with the icon's left at 100 and width 40, its centre is 120; with
        // the panel's left at 0 and an arrow width of 20, the translation is 110.
        arrowIv.post(() -> {
            View burstMenuIv = activity.burstMenuIv;
            arrowIv.setTranslationX(burstMenuIv.getLeft() + burstMenuIv.getWidth() * 0.5f - panelView.getLeft() - arrowIv.getWidth() * 0.5f);
        });
    }

    /**
     * Marks only the cells whose tag equals the given count. If no tag matches, every cell ends
     * unselected.
     */
    private void selectNumberOption(int selectNumber) {
        for (int i = 0; i < numbersGl.getChildCount(); i++) {
            View child = numbersGl.getChildAt(i);
            int number = (int) child.getTag();
            child.setSelected(number == selectNumber);
        }
    }

    private void selectIntervalOption(float selectInterval) {
        for (int i = 0; i < intervalsGl.getChildCount(); i++) {
            View child = intervalsGl.getChildAt(i);
            float interval = (float) child.getTag();
            // The floats are compared within a tolerance instead of with ==.
            child.setSelected(Math.abs(selectInterval - interval) < 0.000001f);
        }
    }

    /**
     * 点击选择一个连拍张数
     */
    private final View.OnClickListener numberClickListener = v -> {
        // A tap blocked by ClickThrottle is dropped. So is a tap on the already selected cell, so
        // neither one writes a preference or reports an event.
        if (ClickThrottle.isBlocked(100L)) {
            return;
        }
        if (v.isSelected()) {
            return;
        }
        int burstNum = (int) v.getTag();
        // The preference is written first because updateTimeTips reads the count back from
        // CameraPrefs.
        CameraPrefs.setBurstNumber(burstNum);
        selectNumberOption(burstNum);
        updateTimeTips();

        // The event name carries the count, for example burstmode_set_number_10.
        EventReporter.report("burstmode_set_number_" + burstNum, "4.6.0");
    };

    /**
     * 点击选择一个时间间隔
     */
    private final View.OnClickListener intervalClickListener = v -> {
        if (ClickThrottle.isBlocked(100L)) {
            return;
        }
        if (v.isSelected()) {
            return;
        }
        float burstInterval = (float) v.getTag();
        CameraPrefs.setBurstInterval(burstInterval);
        selectIntervalOption(burstInterval);
        updateTimeTips();
        // Only the interval affects the low-interval warning, so only this listener refreshes it.
        updateIntervalTip();

        // Float concatenation gives names such as burstmode_set_delay_1.0 for the 1f option.
        EventReporter.report("burstmode_set_delay_" + burstInterval, "4.6.0");
    };

    /**
     * 显示连拍介绍引导
     */
    private void showBurstGuide() {
        // -1, -1 are MATCH_PARENT in both directions, so the overlay covers the whole root.
        ViewGroup guideView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_burst_guide, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        activity.rootView.addView(guideView, layoutParams);

        ViewGroup introducePanel = guideView.findViewById(R.id.cl_introduce_panel);
        ViewGroup numberPanel = guideView.findViewById(R.id.cl_number_panel);
        ViewGroup intervalPanel = guideView.findViewById(R.id.cl_interval_panel);

        GridLayout numberGrid = guideView.findViewById(R.id.gl_burst_number_grid);
        GridLayout intervalGrid = guideView.findViewById(R.id.gl_burst_interval_grid);

        TextView intervalTimeTip = guideView.findViewById(R.id.tv_burst_interval_time_tip);

        // One above the shutter view's elevation, so the overlay is drawn over it.
        guideView.setElevation(activity.shutterView.getElevation() + 1);

        // One-element arrays let the lambdas below change the selection, because captured locals
        // must be effectively final. They start at the defaults, not at the saved preferences.
        int[] selectedNumber = new int[]{getDefaultNumber()};
        float[] selectedInterval = new float[]{getDefaultInterval()};
        Runnable updateTimeText = () -> {
            int burstNumber = selectedNumber[0];
            // For example, 20 shots at 5 s make 100 s: minute 1, second 40, so the minutes format
            // is used. 10 shots at 1 s give minute 0, second 10, so the seconds-only format is
            // used.
            float totalTime = burstNumber * selectedInterval[0]; // 总共花费的时间
            int minute = (int) (totalTime / 60f);
            float second = totalTime % 60;
            String text;
            if (minute > 0) {
                text = String.format(getString(R.string.burstshoot_guide3_text), burstNumber, minute, second);
            } else {
                text = String.format(getString(R.string.burstshoot_guide3_text_sec), burstNumber, second);
            }
            intervalTimeTip.setText(text);
        };
        Runnable updateIntervalTip = () -> {
            boolean showTip = selectedInterval[0] <= 0.2f;
            findViewById(R.id.tv_burst_interval_tip).setVisibility(showTip ? View.VISIBLE : View.INVISIBLE);
        };

        // Changes only the guide's local count and its grid; nothing is saved before the last
        // page.
        View.OnClickListener numberClickListener = v -> {
            if (ClickThrottle.isBlocked(100L)) {
                return;
            }
            if (v.isSelected()) {
                return;
            }
            selectedNumber[0] = (int) v.getTag();

            for (int i = 0; i < numberGrid.getChildCount(); i++) {
                View child = numberGrid.getChildAt(i);
                int number = (int) child.getTag();
                child.setSelected(number == selectedNumber[0]);
            }
        };
        // The grids are built the same way as the panel's, but the default cell is marked at once
        // because the guide is visible immediately.
        int columnCount = 3;
        int lastRowIndex = numberOptions.size() / columnCount;
        for (int i = 0; i < numberOptions.size(); i++) {
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_cam_burst_number, null);
            textView.setText(String.valueOf(numberOptions.get(i)));
            textView.setTag(numberOptions.get(i)); // 连拍张数

            textView.setOnClickListener(numberClickListener);
            GridLayout.LayoutParams gridParams = createGridParams(i, columnCount, lastRowIndex);
            numberGrid.addView(textView, gridParams);
            textView.setSelected((int) textView.getTag() == selectedNumber[0]);
        }

        View.OnClickListener intervalClickListener = v -> {
            if (ClickThrottle.isBlocked(100L)) {
                return;
            }
            if (v.isSelected()) {
                return;
            }
            selectedInterval[0] = (float) v.getTag();
            // The time text and the warning are refreshed here and again when page three opens,
            // because only that page shows them.
            updateTimeText.run();
            updateIntervalTip.run();

            for (int i = 0; i < intervalGrid.getChildCount(); i++) {
                View child = intervalGrid.getChildAt(i);
                float interval = (float) child.getTag();
                child.setSelected(Math.abs(selectedInterval[0] - interval) < 0.000001f);
            }
        };
        lastRowIndex = intervalOptions.size() / columnCount;
        for (int i = 0; i < intervalOptions.size(); i++) {
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_cam_burst_number, null);
            textView.setText(String.format(getString(R.string.burstshoot_guide3_sec), intervalOptions.get(i)));
            textView.setTag(intervalOptions.get(i)); // 时间间隔（秒）

            textView.setOnClickListener(intervalClickListener);
            GridLayout.LayoutParams gridParams = createGridParams(i, columnCount, lastRowIndex);
            intervalGrid.addView(textView, gridParams);
            float interval = (float) textView.getTag();
            textView.setSelected(Math.abs(selectedInterval[0] - interval) < 0.000001f);
        }

        EventReporter.report("burstmode_guide1_pop", "4.6.0");

        // Each Next button hides its own page and shows the following one: introduction, then
        // count, then interval.
        guideView.findViewById(R.id.tv_introduce_next).setOnClickListener(v -> {
            numberPanel.setVisibility(View.VISIBLE);
            introducePanel.setVisibility(View.GONE);

            EventReporter.report("burstmode_guide1_next", "4.6.0");
            EventReporter.report("burstmode_guide2_pop", "4.6.0");
        });

        // Entering the interval page refreshes its tips so they reflect the count just chosen.
        guideView.findViewById(R.id.tv_number_next).setOnClickListener(v -> {
            intervalPanel.setVisibility(View.VISIBLE);
            numberPanel.setVisibility(View.GONE);
            updateTimeText.run();
            updateIntervalTip.run();

            EventReporter.report("burstmode_guide2_" + selectedNumber[0], "4.6.0");
            EventReporter.report("burstmode_guide2_next", "4.6.0");
            EventReporter.report("burstmode_guide3_pop", "4.6.0");
        });

        // 第三页点下一步后，关闭引导
        guideView.findViewById(R.id.tv_interval_next).setOnClickListener(v -> {
            // Removing the overlay and calling onGuideClosed wait for the end of the transition,
            // while the preferences below are written right away.
            playTransition(guideView, intervalPanel, unused -> {
                activity.rootView.removeView(guideView);
                activity.getPanelController().onGuideClosed();
            });

            // Once both values are saved, showGuideIfNeeded returns early on later state changes.
            CameraPrefs.setBurstNumber(selectedNumber[0]);
            CameraPrefs.setBurstInterval(selectedInterval[0]);

            EventReporter.report("burstmode_guide3_" + selectedInterval[0], "4.6.0");
            EventReporter.report("burstmode_guide3_done", "4.6.0");
        });
    }

    /**
     * 点击回退一级连拍设置的按钮
     */
    @OnClick
    void onClickIntervalBackBtn() {
        if (ClickThrottle.isBlocked(200L)) {
            return;
        }
        // Returning to the info page also reloads its texts from prefs, so they show what was
        // chosen on the sub-page.
        showInfoPage();
        updateInfoTexts();

        EventReporter.report("burstmode_set_delay_back", "4.6.0");
    }

    /**
     * 点击进入二级时间间隔连拍设置面板
     */
    @OnClick
    void onClickIntervalMenuBtn() {
        if (ClickThrottle.isBlocked(200L)) {
            return;
        }
        showIntervalPage();
        updateTimeTips();
        updateIntervalTip();
        // The saved interval is re-selected each time the page opens, with getDefaultInterval used
        // when none is stored.
        selectIntervalOption(CameraPrefs.getBurstInterval(getDefaultInterval()));

        EventReporter.report("burstmode_set_delay_click", "4.6.0");
    }

    /**
     * 点击回退一级连拍设置的按钮
     */
    @OnClick
    void onClickNumberBackBtn() {
        if (ClickThrottle.isBlocked(200L)) {
            return;
        }
        // The same return path as onClickIntervalBackBtn, without reporting an event.
        showInfoPage();
        updateInfoTexts();
    }

    /**
     * 点击进入二级连拍张数设置面板
     */
    @OnClick
    void onClickNumberMenuBtn() {
        if (ClickThrottle.isBlocked(200L)) {
            return;
        }
        showNumberPage();
        updateTimeTips();
        // The saved count is re-selected each time the page opens, with getDefaultNumber used when
        // none is stored.
        selectNumberOption(CameraPrefs.getBurstNumber(getDefaultNumber()));
    }

    /**
     * Hides both sub-pages because this is the return point from either one; the arrow moves up by
     * 2dp.
     */
    private void showInfoPage() {
        burstInfoLayout.setVisibility(View.VISIBLE);
        burstNumberLayout.setVisibility(View.GONE);
        burstIntervalLayout.setVisibility(View.GONE);
        panelArrowIv.setTranslationY(ScreenUtils.dpToPx(-2.0f));
    }

    /**
     * Hides only the info page, since the sub-pages open from it while the other sub-page is
     * already gone; the arrow moves down by 3dp.
     */
    private void showIntervalPage() {
        burstIntervalLayout.setVisibility(View.VISIBLE);
        burstInfoLayout.setVisibility(View.GONE);
        panelArrowIv.setTranslationY(ScreenUtils.dpToPx(3.0f));
    }

    /**
     * The number page keeps the arrow at zero vertical offset.
     */
    private void showNumberPage() {
        burstNumberLayout.setVisibility(View.VISIBLE);
        burstInfoLayout.setVisibility(View.GONE);
        panelArrowIv.setTranslationY(ScreenUtils.dpToPx(0.0f));
    }

    private void updateInfoTexts() {
        // Unset prefs fall back to getDefaultNumber and getDefaultInterval, as the tips do.
        int burstNumber = CameraPrefs.getBurstNumber(getDefaultNumber());
        burstNumberTv.setText(String.valueOf(burstNumber));

        float interval = CameraPrefs.getBurstInterval(getDefaultInterval());
        burstIntervalTv.setText(String.format(getString(R.string.burstshoot_guide3_sec), interval));
    }

    private void updateTimeTips() {
        // Both sub-page tips get the same text, so whichever page is open shows the current total.
        TextView numberTimeTv = (TextView) findViewById(R.id.tv_burst_number_time_tip);
        TextView intervalTimeTv = (TextView) findViewById(R.id.tv_burst_interval_time_tip);

        int burstNumber = CameraPrefs.getBurstNumber(getDefaultNumber());
        float totalTime = burstNumber * CameraPrefs.getBurstInterval(getDefaultInterval()); // 总共花费的时间
        int minute = (int) (totalTime / 60f);
        float second = totalTime % 60;
        String text;
        if (minute > 0) {
            text = String.format(getString(R.string.burstshoot_guide3_text), burstNumber, minute, second);
        } else {
            text = String.format(getString(R.string.burstshoot_guide3_text_sec), burstNumber, second);
        }
        numberTimeTv.setText(text);
        intervalTimeTv.setText(text);
    }

    private void updateIntervalTip() {
        // The warning shows for intervals of 0.2 s or less, which are 0.1 and 0.2 among the
        // options. INVISIBLE keeps its space, so the layout doesn't shift when it toggles.
        boolean showTip = CameraPrefs.getBurstInterval(getDefaultInterval()) <= 0.2f;
        findViewById(R.id.tv_burst_interval_tip).setVisibility(showTip ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_camera_burst;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The grids are filled here rather than in onShow because populateOptions appends cells.
        populateOptions();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The panel always reopens on the info page, so a sub-page left open earlier is not shown
        // again.
        updateInfoTexts();
        showInfoPage();

        EventReporter.report("burstmode_set_pop", "4.6.0");
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // Only state 2 leads to the guide check.
        if (state == 2) {
            showGuideIfNeeded();
        }
    }

    /**
     * 按需显示连拍模式的引导页
     */
    void showGuideIfNeeded() {
        // -1 marks a missing preference. The guide appears when either the interval or the count
        // is unset.
        float interval = CameraPrefs.getBurstInterval(-1.0f);
        int number = CameraPrefs.getBurstNumber(-1);
        if (interval != -1 && number != -1) {
            return;
        }
        showBurstGuide();
    }

    public int getDefaultNumber() {
        // Index 3 of numberOptions, which is 10 shots.
        return numberOptions.get(3);
    }

    public float getDefaultInterval() {
        // Index 3 of intervalOptions, which is 1 second.
        return intervalOptions.get(3);
    }

    @Override
    protected void attachToMenu() {
        // Height 0 leaves the panel's size to its constraints; topToBottom ties it to the burst menu
        // icon's id.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                0
        );
        layoutParams.topToBottom = activity.burstMenuIv.getId();
        // 0 is ConstraintLayout's parent id, so the start and end edges are pinned to the root's
        // edges.
        layoutParams.startToStart = 0;
        layoutParams.endToEnd = 0;
        activity.rootView.addView(panelView, layoutParams);
    }

}
