/*
 * Shows subscription terms by formatting a language-specific template from PriceInfo with a month
 * and a year price. The cancel phrase in the text gets link and click spans, and VipManager is
 * told when the screen finishes.
 */
package com.weltetec.xt.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.PriceInfo;
import app.billing.VipManager;
import com.weltetec.xt.manager.price.PriceInfoProvider;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class SubInfoActivity extends BaseActivity {

    /**
     * Holds the last non-null PriceInfo with a template that was accepted, so later loads can
     * answer at once.
     */
    private PriceInfo priceInfo;

    /**
     * With a cached value, the callback runs at once on the caller's thread and again from a
     * background fetch, so it may run twice. It must not touch views directly.
     */
    private void loadPriceInfo(androidx.core.util.Consumer<PriceInfo> callback) {
        if (this.priceInfo != null) {
            callback.accept(this.priceInfo);
        }
        ThreadUtils.runBackground(() -> callback.accept(PriceInfoProvider.getPriceInfo()));
    }

    //显示子信息布局
    private void showSubInfo(String monthPrice, String yearPrice) {
        loadPriceInfo(priceInfo -> {
            // Without price info or a template, nothing is shown.
            if (priceInfo == null || priceInfo.subInfo == null) {
                return;
            }
            if (isActivityDestroyed()) {
                return;
            }
            this.priceInfo = priceInfo;
            // The callback can arrive on a background thread, so all view work is moved to the UI
            // thread.
            runOnUiThread(() -> {
                TextView tvSubInfo = findViewById(R.id.tv_sub_info);
                // LinkMovementMethod lets the text view pass taps on to clickable spans.
                tvSubInfo.setMovementMethod(LinkMovementMethod.getInstance());
                String cancelSub = priceInfo.subInfo.getTextByLanguage();
                try {
                    // The template is formatted with the month price first and the year price
                    // second. A template whose format specifiers don't fit throws, and the catch
                    // below leaves the text unset.
                    String subs = "\n" + String.format(cancelSub, monthPrice, yearPrice) + "\n";
                    String cancelString = getString(R.string.subsciption_info_cancel);
                    // If the cancel phrase is not found, indexOf gives -1, which is clamped to 0.
                    // The spans then cover the first cancelLen characters, for example 0 to 6 for
                    // a six-character phrase.
                    int cancelPos = Math.max(0, subs.indexOf(cancelString));
                    int cancelLen = cancelString.length();
                    SpannableString spannableString = new SpannableString(subs);
                    // Both spans cover the same range, one styling the phrase as a link and one
                    // handling the tap.
                    spannableString.setSpan(new CancelSpanLink(this), cancelPos, cancelPos + cancelLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new CancelSpanClick(this), cancelPos, cancelPos + cancelLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tvSubInfo.setText(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    private void initView() {
        showSubInfo("$5.99", "$19.99");
        List<String> productIds = new ArrayList<>(2);
        productIds.add("com.cherisher.face.beauty.editor.month");
        productIds.add("com.cherisher.face.beauty.editor.year");

        // The back view's id comes from another R class; tapping it closes the screen.
        findViewById(com.weltetec.moledetect.R.id.iv_back).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing separates a real close from a pause caused by another screen on top, so
        // VipManager is told only once the screen is leaving.
        if (isFinishing()) {
            VipManager.getInstance().onSubInfoFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_sub_info;
    }

}
