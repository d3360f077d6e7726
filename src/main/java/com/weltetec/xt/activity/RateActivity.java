/*
 * Shows the rating page with price labels and purchase buttons, and treats the user's time away as
 * proof of a rating. clickRate records when the store was opened. When the activity resumes,
 * checkRatePrompt treats an absence of at least five seconds as a rating: it shows a tip dialog
 * that closes the activity on dismiss, pushes the stored rate expiry one week ahead and notifies
 * OfferStore. The purchase buttons hand product ids to the base class's purchase method, and every
 * click handler first passes through ClickThrottle.
 */
package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.ProParams;
import com.weltetec.xt.dialog.TipDialog;
import app.billing.EventReporter;
import com.weltetec.xt.manager.AppPrefs;
import com.weltetec.xt.manager.OfferStore;
import app.util.ClickThrottle;

import app.startup.market.MarketUtil;

public class RateActivity extends BaseProActivity {
    /**
     * Holds the time of the last rate click in milliseconds, or -1 when no store visit is pending.
     * checkRatePrompt reads and resets it.
     */
    private long lastRateTime = -1L;

    /**
     * Styles the text from the last occurrence of symbolStr to the end in bold with a darker
     * color, and everything before it in a lighter gray. For "Monthly $5.99" with "$", start is 8
     * and end is 13, so "$5.99" turns bold. If symbolStr is absent, lastIndexOf gives -1 and
     * Math.max turns it into 0, so the whole text is bold and the gray span is empty.
     */
    private SpannableString highlightPrice(String text, String symbolStr) {
        int start = Math.max(0, text.lastIndexOf(symbolStr));
        int end = text.length();
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF262626), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF666666), 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    public static void launch(Activity activity, ProParams proParams) {
        Intent intent = new Intent(activity, RateActivity.class);
        intent.putExtra("proParams", proParams);
        activity.startActivity(intent);
    }

    private void checkRatePrompt() {
        // Returns without a dialog when no rate click is pending, or when the user came back
        // within 5000 ms, which counts as not having rated. Either way the pending time is
        // cleared, so a later resume cannot reuse it.
        if (lastRateTime < 0 || System.currentTimeMillis() - lastRateTime < 5000L) {
            lastRateTime = -1L;
            return;
        }
        TipDialog dialog = new TipDialog(this);
        dialog.setMessage(getString(R.string.rate_rate_suc_tip));
        dialog.setOnDismissListener(dialog1 -> {
            finish();
        });
        dialog.show();
        // Adds 7 days in milliseconds, 604,800,000, to the current time.
        AppPrefs.setRateExpireTime(System.currentTimeMillis() + 7L * 24L * 3600L * 1000L);
        OfferStore.onRateSuccess();
        EventReporter.report(logPrefix, "ratepage_rateus_pop", "1.6.0");
    }

    /**
     * Fills each price label with a fixed amount formatted into a string resource. The yearly tip
     * is set as plain text, while the other three go through highlightPrice, which keys on the "$"
     * in the formatted result.
     */
    private void setPriceTexts() {
        String textFormat1 = getString(R.string.price_monthly_text);
        String text1 = String.format(textFormat1, "$5.99");
        ((TextView) findViewById(R.id.tv_sub_monthly)).setText(highlightPrice(text1, "$"));

        String textFormat2 = getString(R.string.price_yearly_text);
        String text2 = String.format(textFormat2, "$19.99");
        ((TextView) findViewById(R.id.tv_price_yearly)).setText(highlightPrice(text2, "$"));

        String textFormat3 = getString(R.string.price_yearly_tip);
        String text3 = String.format(textFormat3, "$1.66");
        ((TextView) findViewById(R.id.tv_price_yearly_tip)).setText(text3);

        String textFormat4 = getString(R.string.price_onetime_text);
        String text4 = String.format(textFormat4, "$27.99");
        ((TextView) findViewById(R.id.tv_sub_onetime)).setText(highlightPrice(text4, "$"));
    }

    private void initView() {
        setPriceTexts();
        initBaseView();
    }

    @Override
    protected void initContent() {
        logSuffix = "ratepage";
    }

    @Override
    protected void onSuccessAction(int skuId) {

    }

    @Override
    protected void onFailureAction(int skuId) {

    }

    @Override
    protected void reportUnlockSuccess() {
        super.reportUnlockSuccess();
    }

    @OnClick
    public void clickBack() {
        if (!ClickThrottle.canClick(400L)) {
            return;
        }
        finish();
    }

    @OnClick
    void clickRate() {
        if (!ClickThrottle.canClick(500L)) {
            return;
        }
        // Recorded before leaving for the store, so that onResume can measure how long the user
        // was away.
        lastRateTime = System.currentTimeMillis();
        MarketUtil.openMarket(this, getPackageName());
        EventReporter.report(logPrefix, "ratepage_rateus", "1.6.0");
    }

    @OnClick
    void clickSubMonthly() {
        if (!ClickThrottle.canClick(500L)) {
            return;
        }
        purchase("com.cherisher.face.beauty.editor.month");
    }

    @OnClick
    void clickSubYearly() {
        if (!ClickThrottle.canClick(500L)) {
            return;
        }
        purchase("com.cherisher.face.beauty.editor.year");
    }

    @OnClick
    void clickSubOnetime() {
        if (!ClickThrottle.canClick(500L)) {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_rate;
    }

    @Override
    protected void onPreInit() {
        super.onPreInit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs after super.onCreate because setPriceTexts looks up views with
        // findViewById, which finds nothing until a content view is set.
        initView();
    }

    @Override
    public void logEnterEvents() {
        super.logEnterEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate. At that point lastRateTime
        // is still -1, so the check returns at once.
        checkRatePrompt();
    }

}
