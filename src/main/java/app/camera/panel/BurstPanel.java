/*
 * Builds and drives the burst-shooting settings panel: a summary layout showing the stored shot
 * count and interval, and two grids of option buttons for choosing them. After inflation,
 * onInflated binds the views, wires the summary, back and title clicks, and fills both grids with
 * buttons tagged with their values. Picking a button writes the value to CameraSetupStore,
 * re-marks the selected cell and recomputes the duration tip from the stored pair, and every read
 * passes an indexed default from the option lists. The layout-switch methods change which
 * container is visible and move the shared arrow vertically, and their clicks are throttled
 * against rapid repeats.
 */
package app.camera.panel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;

import app.prefs.CameraSetupStore;
import app.ui.binding.BurstPanelBinding;
import app.util.ClickThrottle;
import app.util.ScreenUtils;

import java.util.Arrays;
import java.util.List;

public class BurstPanel extends AnimatedPanel {

    // panel binding view
    public BurstPanelBinding binding;

    /**
     * 连拍数值预览
     */
    public TextView numberText;
    /**
     * 连拍间隔预览
     */
    public TextView intervalText;
    /**
     * Shared by all three layouts; the show methods move it vertically and alignArrow moves it
     * horizontally.
     */
    public ImageView arrowView;

    /**
     * Bound in onInflated: numberPanel holds infoLayout (the summary), intervalPanel holds
     * numberLayout and timePanel holds intervalLayout, so check that mapping before editing the
     * show methods.
     */
    public ConstraintLayout numberPanel;
    public ConstraintLayout intervalPanel;
    public ConstraintLayout timePanel;
    /**
     * 连拍数量选择按钮
     */
    public GridLayout numberGrid;
    /**
     * 连拍间隔选择按钮
     */
    public GridLayout intervalGrid;
    /**
     * 连拍数值列表
     */
    public final List<Integer> countOptions = Arrays.asList(3, 5, 8, 10, 15, 20);
    /**
     * Interval values, shown through the burstshoot_guide3_sec format and stored as boxed Float
     * tags on their buttons.
     */
    public final List<Float> intervalOptions = Arrays.asList(0.1f, 0.2f, 0.5f, 1.0f, 2.0f, 5.0f);
    /**
     * With six options each, three columns give two full rows per grid.
     */
    public final int countColumns = 3;
    public final int intervalColumns = 3;
    public final int timeColumns = 3;

    public BurstPanel(CameraActivity activity) {
        super(activity);
    }

    /**
     * Created once so that fillCountOptions can attach the same instance to every count button.
     */
    public final View.OnClickListener countClick = view -> onCountClick(view);
    public final View.OnClickListener intervalClick = view -> onIntervalClick(view);

    /**
     * Ignores clicks within 100 ms of the last throttled click and clicks on the cell that is
     * already selected. The tag is the boxed Integer set by fillCountOptions; the value is stored
     * before refreshTimeTip runs because the tip reads it back from the store, not from this
     * button.
     */
    private void onCountClick(View view) {
        if (ClickThrottle.isWithinInterval(100L)) {
            return;
        }
        if (view.isSelected()) {
            return;
        }

        int number = (int) view.getTag();
        CameraSetupStore.setBurstNumber(number);
        selectCount(number);
        refreshTimeTip();
    }

    /**
     * Same guards as onCountClick; the interval also decides whether the fast-interval warning
     * shows, so refreshIntervalTip runs as well.
     */
    private void onIntervalClick(View view) {
        if (ClickThrottle.isWithinInterval(100L)) {
            return;
        }
        if (view.isSelected()) {
            return;
        }

        float interval = (float) view.getTag();
        CameraSetupStore.setBurstInterval(interval);
        selectInterval(interval);
        refreshTimeTip();
        refreshIntervalTip();
    }

    /**
     * Marks only the cell whose tag equals number; if no option matches, for example a stored
     * value outside countOptions, no cell stays selected.
     */
    public final void selectCount(int number) {
        for (int i = 0; i < numberGrid.getChildCount(); i++) {
            View child = numberGrid.getChildAt(i);
            child.setSelected((int) (Integer) child.getTag() == number);
        }
    }

    /**
     * Float tags are compared within 0.000001 rather than with ==, so values that differ only by
     * rounding still match their cell.
     */
    public final void selectInterval(float interval) {
        for (int i = 0; i < intervalGrid.getChildCount(); i++) {
            View child = intervalGrid.getChildAt(i);
            child.setSelected(Math.abs(interval - (float) child.getTag()) < 0.000001f);
        }
    }

    /**
     * Returns to the summary layout: it alone is made visible, and the arrow is lifted 2 dp.
     */
    public final void showCountPanel() {
        numberPanel.setVisibility(View.VISIBLE);
        intervalPanel.setVisibility(View.GONE);
        timePanel.setVisibility(View.GONE);
        arrowView.setTranslationY(ScreenUtils.dpToPx(-2));
    }

    /**
     * Each show rereads the stored values and resets to the summary layout, so a grid layout left
     * open earlier is not what appears.
     */
    @Override
    public void onShown() {
        super.onShown();
        refreshCountText();
        showCountPanel();
    }

    /**
     * Makes timePanel (the interval grid layout, per onInflated) visible in place of the summary
     * and moves the arrow 3 dp down; intervalPanel's visibility is left as it was.
     */
    public final void showIntervalPanel() {
        timePanel.setVisibility(View.VISIBLE);
        numberPanel.setVisibility(View.GONE);
        arrowView.setTranslationY(ScreenUtils.dpToPx(3));
    }

    /**
     * Makes intervalPanel (the count grid layout) visible in place of the summary with the arrow
     * at 0 dp; timePanel's visibility is left as it was.
     */
    public final void showTimePanel() {
        intervalPanel.setVisibility(View.VISIBLE);
        numberPanel.setVisibility(View.GONE);
        arrowView.setTranslationY(ScreenUtils.dpToPx(0));
    }

    public final void refreshCountText() {
        // Like the other readers, this falls back to getCountValue and getIntervalValue, which
        // are 10 and 1.0.
        int number = CameraSetupStore.getBurstNumber(getCountValue());
        numberText.setText(String.valueOf(number));

        float interval = CameraSetupStore.getBurstInterval(getIntervalValue());
        // Uses the same format resource as the interval buttons, so summary and buttons read
        // alike.
        intervalText.setText(String.format(getString(R.string.burstshoot_guide3_sec), interval));
    }

    @Override
    public void createView() {
        // A height of 0 is match-constraint in ConstraintLayout; the panel spans the full width
        // and is anchored below the activity's top bar.
        ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lps.topToBottom = activity.topBarLayout.getId();
        lps.startToStart = 0;
        lps.endToEnd = 0;
        activity.rootLayout.addView(view, lps);
    }


    /**
     * Total duration is count times interval, split into whole minutes and a seconds remainder.
     * For example 20 shots at 5.0 gives 100, so minute 1 and second 40 with the minutes format,
     * while 10 at 1.0 gives 10, so minute 0 and the seconds-only format. The same text goes to the
     * tips in both grid layouts.
     */
    public final void refreshTimeTip() {
        final TextView tvNumberTip = findView(R.id.tv_burst_number_time_tip);
        TextView tvIntervalTip = findView(R.id.tv_burst_interval_time_tip);

        int number = CameraSetupStore.getBurstNumber(getCountValue());
        float interval = CameraSetupStore.getBurstInterval(getIntervalValue());

        float time = number * interval;
        int minute = (int) (time / 60);
        float second = time % 60;
        String tip;
        if (minute > 0) {
            tip = String.format(getString(R.string.burstshoot_guide3_text), number, minute, second);
        } else {
            tip = String.format(getString(R.string.burstshoot_guide3_text_sec), number, second);
        }
        tvNumberTip.setText(tip);
        tvIntervalTip.setText(tip);
    }

    public final void refreshIntervalTip() {
        float interval = CameraSetupStore.getBurstInterval(getIntervalValue());
        // True only for the 0.1 and 0.2 options; INVISIBLE rather than GONE keeps the warning's
        // space so the layout does not shift.
        boolean fastMode = interval <= 0.2f;
        TextView tvIntervalTip = findView(R.id.tv_burst_interval_tip);
        tvIntervalTip.setVisibility(fastMode ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Places a cell at row index/columnCount and column index%columnCount, each with weight 1 so
     * cells share the space, and adds a 2 dp margin only on the sides that face another cell. With
     * 3 columns and maxRow 1, index 4 is row 1, column 1, and gets start, end and top margins but
     * no bottom margin.
     */
    public final GridLayout.LayoutParams createCellParams(int index, int columnCount, int maxRow) {
        int row = index / columnCount;
        GridLayout.Spec rowSpec = GridLayout.spec(row, 1f);
        int column = index % columnCount;
        GridLayout.Spec columnSpec = GridLayout.spec(column, 1f);
        GridLayout.LayoutParams lps = new GridLayout.LayoutParams(rowSpec, columnSpec);
        boolean right = column == columnCount - 1;
        boolean top = row == 0;
        boolean bottom = row == maxRow;
        lps.setMarginStart(column == 0 ? 0 : ScreenUtils.dpToPx(2));
        lps.setMarginEnd(right ? 0 : ScreenUtils.dpToPx(2));
        lps.topMargin = top ? 0 : ScreenUtils.dpToPx(2);
        lps.bottomMargin = bottom ? 0 : ScreenUtils.dpToPx(2);
        return lps;
    }

    /**
     * Default passed to every CameraSetupStore read of the interval; it is taken by position, so
     * reordering intervalOptions changes the default.
     */
    public float getIntervalValue() {
        return intervalOptions.get(3);
    }

    /**
     * Default for every stored-count read, taken by position like getIntervalValue.
     */
    public int getCountValue() {
        return countOptions.get(3);
    }

    public final void fillIntervalOptions() {
        // Last row index when the options fill whole rows: 6 options over 3 columns minus 1 gives
        // 1.
        int maxRow = intervalOptions.size() / intervalColumns - 1;
        for (int i = 0; i < intervalOptions.size(); i++) {
            // Inflated from the same cell layout as the count buttons; each button is tagged with
            // its boxed Float, which onIntervalClick and selectInterval read back.
            TextView btn = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_cam_burst_number, null);
            btn.setText(String.format(getString(R.string.burstshoot_guide3_sec), intervalOptions.get(i)));
            btn.setTag(intervalOptions.get(i));
            btn.setOnClickListener(intervalClick);
            GridLayout.LayoutParams lps = createCellParams(i, intervalColumns, maxRow);
            intervalGrid.addView(btn, lps);
        }
    }

    /**
     * Same layout as fillIntervalOptions, but the label is the plain number and the tag a boxed
     * Integer. It appends to the grid, so it must run only once per inflation.
     */
    public final void fillCountOptions() {
        int maxRow = countOptions.size() / countColumns - 1;
        for (int i = 0; i < countOptions.size(); i++) {
            TextView btn = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_cam_burst_number, null);
            btn.setText(String.valueOf(countOptions.get(i)));
            btn.setTag(countOptions.get(i));
            btn.setOnClickListener(countClick);
            GridLayout.LayoutParams lps = createCellParams(i, countColumns, maxRow);
            numberGrid.addView(btn, lps);
        }

    }

    /**
     * Needs the grids already bound, so it runs at the end of onInflated.
     */
    public final void initOptions() {
        fillCountOptions();
        fillIntervalOptions();
        alignArrowView();
    }

    /**
     * Back or title in the count layout: returns to the summary and refreshes its text so a newly
     * chosen count shows.
     */
    public void onNumberPanelClose() {
        if (ClickThrottle.isWithinInterval(200L)) {
            return;
        }

        showCountPanel();
        refreshCountText();
    }

    /**
     * Opens the count layout, refreshes the duration tip and highlights the stored count, or the
     * default when none is stored.
     */
    public void onNumberPanelOpen() {
        if (ClickThrottle.isWithinInterval(200L)) {
            return;
        }

        showTimePanel();
        refreshTimeTip();
        selectCount(CameraSetupStore.getBurstNumber(getCountValue()));
    }

    /**
     * Uses the laid-out positions of the burst button, this panel and the arrow, so it only gives
     * a useful result after layout.
     */
    private void alignArrow(ImageView arrowView) {
        // Centres the arrow under the burst button, in panel coordinates. Button left 100, width
        // 60, panel left 0 and arrow width 20 give 100 + 30 - 0 - 10 = 120.
        View burstButton = findView(R.id.iv_menu_burst);
        float left = burstButton.getLeft() + burstButton.getWidth() * 0.5f
                - view.getLeft()
                - arrowView.getWidth() * 0.5f;
        arrowView.setTranslationX(left);
    }

    @Override
    public void onOrientation(int orientation) {
        super.onOrientation(orientation);
    }

    /**
     * Runs once, right after createView has attached the view, so both the binding from getView
     * and the activity-wide findView lookups used by initOptions work here.
     */
    @Override
    public void onInflated() {
        super.onInflated();

        binding = BurstPanelBinding.bind(getView());

        numberText = binding.infoNumberText;
        intervalText = binding.infoIntervalText;

        numberPanel = binding.infoLayout;
        intervalPanel = binding.numberLayout;
        timePanel = binding.intervalLayout;
        numberGrid = binding.numberGrid;
        intervalGrid = binding.intervalGrid;
        arrowView = binding.panelArrow;

        // Value, label and summary text open the count layout, while its back button and title
        // close it; the interval group mirrors this.
        binding.numberValueText.setOnClickListener(v -> onNumberValueClick(v));
        binding.numberLabelText.setOnClickListener(v -> onNumberLabelClick(v));
        binding.infoNumberText.setOnClickListener(v -> onInfoNumberClick(v));
        binding.numberBackButton.setOnClickListener(v -> onNumberBackClick(v));
        binding.numberTitle.setOnClickListener(v -> onNumberTitleClick(v));
        binding.intervalValueText.setOnClickListener(v -> onIntervalValueClick(v));
        binding.intervalLabelText.setOnClickListener(v -> onIntervalLabelClick(v));
        binding.infoIntervalText.setOnClickListener(v -> onInfoIntervalClick(v));
        binding.intervalBackButton.setOnClickListener(v -> onIntervalBackClick(v));
        binding.intervalTitle.setOnClickListener(v -> onIntervalTitleClick(v));

        initOptions();
    }

    private void onNumberValueClick(View view) {
        onNumberPanelOpen();
    }

    private void onNumberLabelClick(View view) {
        onNumberPanelOpen();
    }

    private void onInfoNumberClick(View view) {
        onNumberPanelOpen();
    }

    private void onNumberBackClick(View view) {
        onNumberPanelClose();
    }

    private void onNumberTitleClick(View view) {
        onNumberPanelClose();
    }

    private void onIntervalValueClick(View view) {
        onIntervalPanelOpen();
    }

    private void onIntervalLabelClick(View view) {
        onIntervalPanelOpen();
    }

    private void onInfoIntervalClick(View view) {
        onIntervalPanelOpen();
    }

    /**
     * Leaves the interval layout through onCountPanelOpen, which shows the summary layout.
     */
    private void onIntervalBackClick(View view) {
        onCountPanelOpen();
    }

    private void onIntervalTitleClick(View view) {
        onCountPanelOpen();
    }

    /**
     * The arrow's position depends on measured lefts and widths, which are 0 before layout;
     * posting defers alignArrow to a later message on the UI thread, after layout has had a chance
     * to run.
     */
    public final void alignArrowView() {
        final ImageView arrowView = findView(R.id.iv_burst_panel_arrow);
        arrowView.post(() -> {
            alignArrow(arrowView);
        });
    }

    /**
     * Shows the summary layout and refreshes its text, with the same 200 ms throttle as the other
     * layout switches.
     */
    public void onCountPanelOpen() {
        if (ClickThrottle.isWithinInterval(200L)) {
            return;
        }

        showCountPanel();
        refreshCountText();
    }

    /**
     * Opens the interval layout, refreshes both tips and highlights the stored interval.
     */
    public void onIntervalPanelOpen() {
        if (ClickThrottle.isWithinInterval(200L)) {
            return;
        }

        showIntervalPanel();
        refreshTimeTip();
        refreshIntervalTip();
        selectInterval(CameraSetupStore.getBurstInterval(getIntervalValue()));
    }

    @Override
    public int getLayoutId() {
        return R.layout.panel_camera_burst;
    }
}
