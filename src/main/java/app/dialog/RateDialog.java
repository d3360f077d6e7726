/*
 * Fullscreen rating prompt whose whole view tree is built in code from the constructor: a dimmed
 * backdrop and a centered white card holding header art, the app icon, a title, a message, five
 * stars, a rate button and a later link. Building the content reports the show events and starts a
 * java.util.Timer that lights one star every 400 ms on the UI thread. The rate button stores a
 * rated flag, passes five stars to the listener, opens the store page and dismisses. The close and
 * later paths also go through the overridden dismiss, which stops the timer first.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cherisher.face.beauty.editor.R;

import app.billing.EventReporter;
import app.prefs.PrettyUpStore;
import app.startup.market.MarketUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RateDialog extends SafeDialog {

    public interface RateListener {
        void onRate(int starCount);
    }

    /**
     * The smaller of 300dp and 84% of the screen width. If dpToPx(300) gives 600 on a 640 px wide
     * screen, 640 * 0.84 = 537.6, so the card is 537 px after the int cast.
     */
    public final int dialogWidth;
    public RateListener listener;
    /**
     * Timer and timerTask are created together in startStarAnimation and cleared together by
     * cancelTimer.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Number of stars lit so far, from 0 to the size of starViews.
     */
    public int highlightIndex = 0;
    /**
     * Filled by buildContent in left-to-right order, which is the order the timer lights them.
     */
    public final List<ImageView> starViews = new ArrayList<>();

    public RateDialog(Context context) {
        super(context, R.style.Dialog_Fullscreen);
        this.dialogWidth = (int) Math.min(ScreenUtils.dpToPx(300), ScreenUtils.getScreenWidth() * 0.84);
        // The content is built here, so the show events in buildContent fire when the dialog is
        // constructed, before show is called.
        setContentView(buildContent());
    }

    public static RateDialog create(Context context, RateListener listener) {
        RateDialog dialog = new RateDialog(context);
        // The listener is assigned after construction; it may stay null because onRateClick checks
        // for it.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void dismiss() {
        // Stops the star timer so no more ticks are scheduled once the dialog is gone.
        cancelTimer();
        super.dismiss();
    }

    /**
     * Can be called more than once, and is also called from inside the timer's own tick after the
     * last star. Setting both fields to null lets startStarAnimation build a fresh pair.
     */
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timer = null;
            timerTask = null;
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public View buildContent() {
        EventReporter.reportRateShow();
        EventReporter.reportRateShowStat();

        FrameLayout root = new FrameLayout(getContext());
        // ARGB color: black with alpha 0x99, about 60% opacity.
        root.setBackgroundColor(0x99000000);
        // The empty listener consumes taps on the backdrop, so they do nothing.
        root.setOnClickListener(v -> {});

        CardView cardView = new CardView(getContext());
        cardView.setRadius(ScreenUtils.dpToPx(10));
        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        cardView.setCardElevation(0f);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        root.addView(cardView, cardLp);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        cardView.addView(contentLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Consumes taps on the card body so they do not fall through to the views behind it.
        contentLayout.setOnClickListener(v -> {});

        final float heightRatio = 0.4f;
        // The header art is 40% of the card width (537 px wide gives about 214 px tall). The rate
        // area is 12dp taller, which leaves room below the art for the logo.
        float imageHeight = dialogWidth * heightRatio;

        RelativeLayout rateLayout = new RelativeLayout(getContext());
        // The id is passed as the second argument of the rules below. RelativeLayout reads these
        // parent and center rules as booleans, so any non-zero value acts as true.
        rateLayout.setId(R.id.rl_rate_area);
        contentLayout.addView(rateLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) imageHeight + ScreenUtils.dpToPx(12)));

        ImageView rateHeader = new ImageView(getContext());
        rateHeader.setImageResource(R.drawable.pop_rate_inset);
        rateLayout.addView(rateHeader, new ViewGroup.LayoutParams(
                dialogWidth,
                (int) imageHeight));

        ImageView cancelButton = new ImageView(getContext());
        cancelButton.setImageResource(R.drawable.edit_pop_btn_cancel);
        RelativeLayout.LayoutParams cancelLp = new RelativeLayout.LayoutParams(
                ScreenUtils.dpToPx(44),
                ScreenUtils.dpToPx(44));
        // Places the 44dp close button in the top end corner of the rate area.
        cancelLp.addRule(RelativeLayout.ALIGN_PARENT_END, R.id.rl_rate_area);
        rateLayout.addView(cancelButton, cancelLp);
        cancelButton.setOnClickListener(this::onCloseClick);

        CardView logoContainer = new CardView(getContext());
        logoContainer.setRadius(ScreenUtils.dpToPx(5));
        logoContainer.setCardElevation(0f);

        ImageView logoView = new ImageView(getContext());
        logoView.setImageResource(R.mipmap.ic_launcher);
        logoContainer.addView(logoView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView logoShadow = new ImageView(getContext());
        logoShadow.setImageResource(R.drawable.pop_logo_shadow);
        RelativeLayout.LayoutParams shadowLp = new RelativeLayout.LayoutParams(
                ScreenUtils.dpToPx(90),
                ScreenUtils.dpToPx(90));
        // The 90dp shadow is centered and sits flush on the bottom of the rate area, behind the
        // logo.
        shadowLp.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.rl_rate_area);
        shadowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rateLayout.addView(logoShadow, shadowLp);

        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(
                ScreenUtils.dpToPx(66),
                ScreenUtils.dpToPx(66));
        // The 12dp bottom margin lifts the 66dp logo so it stays centered within the 90dp shadow,
        // which is aligned to the same bottom edge.
        logoLp.bottomMargin = ScreenUtils.dpToPx(12);
        logoLp.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.rl_rate_area);
        logoLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Added after the shadow so the logo draws on top of it.
        rateLayout.addView(logoContainer, logoLp);

        TextView rateTitle = new TextView(getContext());
        rateTitle.setTextColor(Color.parseColor("#CE8E53"));
        rateTitle.setTextSize(18);
        rateTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        rateTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        rateTitle.setText(getContext().getString(R.string.rate_us_title));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = ScreenUtils.dpToPx(10);
        titleLp.bottomMargin = ScreenUtils.dpToPx(10);
        contentLayout.addView(rateTitle, titleLp);

        TextView rateMessage = new TextView(getContext());
        rateMessage.setTextColor(Color.parseColor("#928B85"));
        rateMessage.setTextSize(14);
        rateMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        rateMessage.setText(getContext().getString(R.string.rate_us_content));
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = ScreenUtils.dpToPx(10);
        messageLp.bottomMargin = ScreenUtils.dpToPx(10);
        messageLp.setMarginStart(ScreenUtils.dpToPx(30));
        messageLp.setMarginEnd(ScreenUtils.dpToPx(30));
        contentLayout.addView(rateMessage, messageLp);

        LinearLayout starLayout = new LinearLayout(getContext());
        starLayout.setOrientation(LinearLayout.HORIZONTAL);
        starLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams starLayoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dpToPx(44));
        starLayoutLp.gravity = Gravity.CENTER_HORIZONTAL;
        starLayoutLp.topMargin = ScreenUtils.dpToPx(10);
        starLayoutLp.bottomMargin = ScreenUtils.dpToPx(10);
        contentLayout.addView(starLayout, starLayoutLp);

        // Each star is 44dp wide with 3dp margins on both sides, so the row is 5 * 50dp = 250dp
        // wide.
        for (int i = 0; i < 5; i++) {
            ImageView starView = new ImageView(getContext());
            // A selector drawable, so setSelected(true) from the timer switches a star to its lit
            // look.
            starView.setImageResource(R.drawable.xt_selector_rate_pop_icon_star);
            LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(
                    ScreenUtils.dpToPx(44),
                    ScreenUtils.dpToPx(44));
            starLp.setMarginStart(ScreenUtils.dpToPx(3));
            starLp.setMarginEnd(ScreenUtils.dpToPx(3));
            starLayout.addView(starView, starLp);
            starViews.add(starView);
        }

        TextView rateButton = new TextView(getContext());
        rateButton.setTextColor(Color.parseColor("#615347"));
        rateButton.setTextSize(16);
        rateButton.setGravity(Gravity.CENTER);
        rateButton.setBackgroundResource(R.drawable.xt_selector_events_pop_btn_bg);
        LinearLayout.LayoutParams rateButtonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(40));
        rateButtonLp.topMargin = ScreenUtils.dpToPx(15);
        rateButtonLp.bottomMargin = ScreenUtils.dpToPx(10);
        rateButtonLp.leftMargin = ScreenUtils.dpToPx(30);
        rateButtonLp.rightMargin = ScreenUtils.dpToPx(30);
        contentLayout.addView(rateButton, rateButtonLp);
        // The label is formatted with the fixed count 5 using Locale.US, so the digits do not vary
        // with the device locale.
        rateButton.setText(String.format(Locale.US, getContext().getString(R.string.rate_us_star), 5));
        rateButton.setOnClickListener(this::onRateClick);

        TextView laterButton = new TextView(getContext());
        laterButton.setTextColor(Color.parseColor("#928B85"));
        laterButton.setTextSize(14);
        laterButton.setGravity(Gravity.CENTER_HORIZONTAL);
        laterButton.setText(getContext().getString(R.string.text_rate_us_next_time));
        laterButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        LinearLayout.LayoutParams laterLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        laterLp.bottomMargin = ScreenUtils.dpToPx(22);
        contentLayout.addView(laterButton, laterLp);
        laterButton.setOnClickListener(this::onNextTimeClick);

        // Starts the star animation during construction, so the stars begin lighting as soon as
        // the content exists.
        startStarAnimation();
        return root;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public final void onRateClick(View view) {
        EventReporter.reportRateClick();
        EventReporter.reportRateClickStat();
        // The rated flag is written before the store is opened, so it is set even if opening the
        // store fails.
        PrettyUpStore.writeBoolean("RateDialog.HAS_RATE", true);
        if (listener != null) {
            // The count is always 5, whatever the stars show.
            listener.onRate(5);
        }
        // Opening the store can throw, for example when no app can handle it. The catch makes sure
        // dismiss still runs.
        try {
            MarketUtil.openMarket(getContext(), getContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    private void onNextTimeClick(View view) {
        dismiss();
    }

    /**
     * 每 400ms 依次点亮一颗星，全部点亮后停止计时
     */
    public final void startStarAnimation() {
        // Reuses a live timer; after cancelTimer both fields are null, so a new timer and task are
        // created.
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the star views are
                    // changed on the UI thread.
                    ThreadUtils.runOnUiThread(() -> {
                        // Ticks at 400, 800, 1200, 1600 and 2000 ms light stars 0 to 4. The tick
                        // at 2400 ms finds the index at 5 and cancels the timer.
                        if (highlightIndex < starViews.size()) {
                            ImageView star = starViews.get(highlightIndex);
                            star.setSelected(true);
                            highlightIndex++;
                        } else {
                            cancelTimer();
                        }
                    });
                }
            };
        }
        try {
            // Schedule throws IllegalStateException if the timer was cancelled or the task was
            // already scheduled, as on a second call with the same pair; the exception is caught
            // and printed.
            timer.schedule(timerTask, 400L, 400L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
