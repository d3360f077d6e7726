/*
 * Shows a subscription paywall whose layout and analytics prefix depend on the device locale and a
 * picked page variant. launchPro fetches questionnaire data off the main thread and then, back on
 * the UI thread, opens either a rating screen or this activity. During creation, resolveVariant
 * sets pageStyle and eventPrefix, and initView then uses pageStyle to set prices, lists,
 * visibility and layout rules, and selects the yearly plan. The pageStyle, eventPrefix and
 * productId values are shared across methods and decide both which widgets appear and which event
 * names are sent to EventReporter.
 */
package com.weltetec.xt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.ProParams;
import com.weltetec.xt.bean.QuestionnaireBean;
import com.weltetec.xt.bean.RatingInfo;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.manager.QuestionnaireHelper;
import com.weltetec.xt.manager.rating.RatingHelper;
import app.util.ClickThrottle;
import com.weltetec.xt.util.CallbackManager;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.adapter.PrivilegeAdapter;
import com.weltetec.xt.adapter.TipAdapter;
import com.weltetec.xt.helper.OfferStore;
import com.weltetec.xt.helper.UsageStats;
import com.weltetec.xt.helper.VariantPicker;
import com.prilaren.album.view.SmartRecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Locale;

public class ProActivity extends BaseProActivity {
    @BindView(R.id.tv_confirm)
    TextView confirmTv;
    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.iv_back2)
    ImageView back2Iv;
    @BindView(R.id.images_rv)
    SmartRecyclerView imagesRv;
    @BindView(R.id.confirm_bottom_rl)
    RelativeLayout confirmBottomRl;
    @BindView(R.id.view_bottom)
    View bottomView;
    @BindView(R.id.rl_poster)
    RelativeLayout posterRl;
    @BindView(R.id.iv_banner)
    RoundedImageView bannerRIv;
    @BindView(R.id.cl_selling)
    ConstraintLayout sellingCl;
    @BindView(R.id.tv_selling_1)
    TextView selling1Tv;
    @BindView(R.id.tv_selling_2)
    TextView selling2Tv;
    @BindView(R.id.tv_selling_3)
    TextView selling3Tv;
    @BindView(R.id.tv_bottom_sale)
    TextView bottomSaleTv;
    @BindView(R.id.tv_sale)
    TextView saleTv;
    @BindView(R.id.rl_sub_monthly)
    RelativeLayout subMonthlyRl;
    @BindView(R.id.rl_pur_onetime)
    RelativeLayout purOneTimeRl;
    @BindView(R.id.rl_sub_yearly)
    RelativeLayout subYearlyRl;
    @BindView(R.id.tips_rl)
    RelativeLayout tipsRl;
    @BindView(R.id.tips_rv)
    SmartRecyclerView tipsRv;

    /**
     * Values 0 and 1 are only picked for locales other than zh-TW, zh-HK, ja_JP and ko_KR. Values
     * 2 and 3 are only picked for those four locales.
     */
    private int pageStyle = 0; // 付费页样式 0/1/2/3
    /**
     * Prepended to every prefixed analytics event. It keeps this default only if resolveVariant's
     * non-Asian picker returns something other than 0 or 1.
     */
    private String eventPrefix = "ue_";

    /**
     * Shared by the images list's touch listeners and autoScrollImages. While true, the pending
     * scroll tick returns without rescheduling, so auto-scrolling stops until a listener restarts
     * it.
     */
    private boolean isTouching;

    /**
     * Entry point for opening the paywall. The questionnaire fetch runs on a background thread, so
     * callers on the UI thread are not blocked.
     */
    public static void launchPro(Activity activity, ProParams params) {
        // 在弹付费页前, 先判断是否弹好评引导
        ThreadUtils.runInBackground(() -> {
            QuestionnaireBean questionnaireBean = QuestionnaireHelper.fetch();
            // The fetch may outlast the calling screen, so nothing is launched from an activity
            // that is already finishing or destroyed.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> {
                // A true result means the rating screen was opened instead, and the paywall is
                // skipped for this call.
                if (showRateIfNeeded(activity, params, questionnaireBean)) {
                    return;
                }
                Intent intent = new Intent(activity, ProActivity.class);
                // The params travel under the key "proParams" and have to be read back under that
                // same key.
                intent.putExtra("proParams", params);
                activity.startActivity(intent);
            });
        });
    }

    /**
     * Returns true only when it has launched RateActivity. All six conditions must hold: rating
     * info exists, its versionCode is at least 75, the usage rate is not above rewardRate, no
     * offer is available, the user is not VIP and callbacks are enabled.
     */
    private static boolean showRateIfNeeded(Activity activity, ProParams params, QuestionnaireBean questionnaireBean) {
        RatingInfo ratingInfo = RatingHelper.getRatingInfo(false);
        boolean shouldRate = ratingInfo != null
                && ratingInfo.versionCode >= 75
                && !(UsageStats.getUsageRate() > ratingInfo.rewardRate)
                && !OfferStore.isAvailable()
                && !VipManager.getInstance().isVip()
                && CallbackManager.isEnabled();
        if (shouldRate) {
            if (questionnaireBean != null) {
                questionnaireBean.isClose();
            }
            RateActivity.launch(activity, params);
            return true;
        }
        return false;
    }

    /**
     * Filled with the scroll view's hit rect once the view has been laid out. In pageStyle 3 it is
     * then reused as the output buffer of getGlobalVisibleRect on every scroll, which overwrites
     * that first value.
     */
    Rect hitRect = new Rect();

    @Override
    protected void onDialogAction(int what) {
        // Action code 4 goes through clickConfirm, so the same 500 ms throttle and click logging
        // apply.
        if (what == 4) {
            clickConfirm();
        }
    }

    @Override
    protected void onSuccessAction(int what) {
        // Code 3 logs the success popup with no prefix. Code 2 logs the OK tap with the variant
        // prefix.
        if (what == 3) {
            // 购买成功 弹窗
            EventReporter.trackSuccessPop("splashpage_success_pop", "1.6.0");
        } else if (what == 2) {
            // 点击 ok 按钮,关闭购买成功弹窗
            if (!TextUtils.isEmpty(eventPrefix)) {
                EventReporter.trackEnterEvent(logCategory, eventPrefix + "paypage_success_ok", "1.6.0");
            }
        }
    }

    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        // Runs in the pre-create hook so that pageStyle and eventPrefix hold their variant values
        // before initView and the logging overrides read them.
        resolveVariant();

    }

    @Override
    protected void onPreInit() {
        super.onPreInit();
    }

    private void resolveVariant() {
        Locale local = Locale.getDefault();
        // In Asian locales the candidates are styles 2 and 3. Style 2 maps to prefix "oa_", and
        // any other result maps to "oc_".
        if (isAsianLocale()) {
            // 亚语言 多版本pay page a/c
            pageStyle = VariantPicker.pickSecond(new int[]{2, 3});
            if (pageStyle == 2) {
                eventPrefix = "oa_";
            } else {
                eventPrefix = "oc_";
            }
        } else {
            // 非亚语言 多版本pay page e/f
            pageStyle = VariantPicker.pickFirst(new int[]{0, 1});
            // "u" is used only when the default locale equals Locale.US exactly, so en_GB or plain
            // "en" gets "o". For example, US with style 1 gives "uf_", and France with style 0
            // gives "oe_".
            String languageTag = "o";
            if (Locale.US.equals(local)) {
                languageTag = "u";
            }
            if (pageStyle == 0) {
                // 首版
                eventPrefix = languageTag + "e_";
            } else if (pageStyle == 1) {
                // 新版
                eventPrefix = languageTag + "f_";
            }
        }
    }

    /**
     * True for zh-TW and zh-HK. For other languages it needs an exact match with ja_JP or ko_KR,
     * so a bare "ja" locale with no country returns false.
     */
    public boolean isAsianLocale() {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("zh")) {
            if (locale.getCountry().equals("TW")) {
                return true;
            } else return locale.getCountry().equals("HK");
        } else return Locale.JAPAN.equals(locale) || Locale.KOREA.equals(locale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs after super.onCreate, which is expected to have set the layout and bound
        // the fields that initView uses.
        initView();
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_pro;
    }

    @Override
    protected void initContent() {
        // Sets the suffix that the base class uses when building its log names for this page.
        logSuffix = "paypage";
    }

    @Override
    protected void logEnterEvents() {
        super.logEnterEvents();
        // Each event is skipped when the prefix is empty. The extra enterLogs entries are each
        // sent with the same prefix.
        if (!TextUtils.isEmpty(eventPrefix)) {
            EventReporter.trackEnterEvent(logCategory, eventPrefix + "paypage_enter", "1.1.0");
        }
        if (enterLogs != null) {
            for (String enterLog : enterLogs) {
                if (!TextUtils.isEmpty(eventPrefix)) {
                    EventReporter.trackEnterEvent(logCategory, eventPrefix + enterLog, "1.1.0");
                }
            }
        }
    }

    @Override
    protected void reportUnlockSuccess() {
        super.reportUnlockSuccess();
        if (!TextUtils.isEmpty(eventPrefix)) {
            EventReporter.trackUnlockEvent(logCategory, eventPrefix + "paypage_success", "1.6.0");
        }
        if (unlockLogs != null && !TextUtils.isEmpty(eventPrefix)) {
            for (String unlockLog : unlockLogs) {
                EventReporter.trackUnlockEvent(logCategory, eventPrefix + unlockLog, "1.1.0");
            }
        }

        // Product-specific unlock events only fire for the month and year products. When from is
        // 8, the extra event is sent without the empty-prefix check used on the other lines.
        if ("com.cherisher.face.beauty.editor.month".equals(productId)) {
            if (!TextUtils.isEmpty(eventPrefix)) {
                EventReporter.trackUnlockEvent(logCategory, eventPrefix + "paypage_monthly_unlock", "1.1.0");
            }
            if (from == 8) {
                EventReporter.trackUnlockEvent(logCategory, eventPrefix + "paypage_campage_monthly_unlock", "4.5.0");
            }
        } else if ("com.cherisher.face.beauty.editor.year".equals(productId)) {
            if (!TextUtils.isEmpty(eventPrefix)) {
                EventReporter.trackUnlockEvent(logCategory, eventPrefix + "paypage_yearly_unlock", "1.1.0");
            }
            if (from == 8) {
                EventReporter.trackUnlockEvent(logCategory, eventPrefix + "paypage_campage_yearly_unlock", "4.5.0");
            }
        }
    }

    @OnClick(R.id.iv_back)
    public void clickBack() {
        // Taps that arrive within 400 ms of the last allowed click are dropped.
        if (!ClickThrottle.isAllowed(400L)) return;
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back action is consumed. The screen only closes when
        // one of the two back icons is visible.
        if (backIv.isShown() || back2Iv.isShown()) {
            clickBack();
        }
    }

    /**
     * 点击确认进入
     */
    @OnClick(R.id.tv_confirm)
    void clickConfirm() {
        // Clicks are throttled to one per 500 ms. For the month and year products, it logs a
        // splash event when from is 1, nothing when from is 4, and an hss event for any other
        // source.
        if (!ClickThrottle.isAllowed(500L)) return;
        // 顶部购买按钮
        if ("com.cherisher.face.beauty.editor.month".equals(productId)) {
            if (from == 1) {
                EventReporter.trackClick("pay_splash_monthly_click", "3.4.0");
            } else if (from != 4) {
                EventReporter.trackClick("pay_hss_monthly_click", "3.4.0");
            }
        } else if ("com.cherisher.face.beauty.editor.year".equals(productId)) {
            if (from == 1) {
                EventReporter.trackClick("pay_splash_yearly_click", "3.4.0");
            } else if (from != 4) {
                EventReporter.trackClick("pay_hss_yearly_click", "3.4.0");
            }
        }
    }

    /**
     * 底部快捷购买
     */
    @OnClick(R.id.confirm_bottom_rl)
    void clickConfirmBottom() {
        // After the throttle check, the scroll view is called with (0, 0) and the bottom bar is
        // set to INVISIBLE, so it keeps its space. In pageStyle 3, the scroll listener may show
        // the bar again on the next scroll.
        if (!ClickThrottle.isAllowed(500L)) return;
        scrollView.N(0, 0);
        confirmBottomRl.setVisibility(View.INVISIBLE);
    }

    private void initView() {
        // Prices are set first because onProInit runs inside this step, before the lists and
        // visibility rules are applied.
        setupPricing();
        setupImagesList();
        setupTouchFallback();
        updateViewVisibility();
        adjustLayout();
        // Only style 3 in ja_JP or ko_KR swaps the poster title image.
        if (pageStyle == 3 && (Locale.JAPAN.equals(Locale.getDefault()) || Locale.KOREA.equals(Locale.getDefault()))) {
            ImageView posterTitleIv = findViewById(R.id.iv_poster_title);
            posterTitleIv.setImageResource(R.drawable.purchase_img_title2);
        }
        // Starts with the yearly plan selected, so productId is the year product before any
        // confirm tap.
        clickYearly();
        placeholder();
        // Posted so the hit rect is read after the scroll view has been laid out. Reading it
        // earlier would give an empty rect.
        scrollView.post(() -> {
            if (isInvalid()) {
                return;
            }
            scrollView.getHitRect(hitRect);
        });
        if (pageStyle == 3) {
            posterRl.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            // The floating bottom bar is GONE while any part of the confirm button is on screen,
            // and VISIBLE once the button has scrolled fully out of view.
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> confirmBottomRl.setVisibility(confirmTv.getGlobalVisibleRect(hitRect) ? View.GONE : View.VISIBLE));
        }
    }


    private void setupPricing() {
        setPriceTexts();
        onProInit();
    }

    private void setupImagesList() {
        // Style 1 hides this list in updateViewVisibility, so no adapter, auto-scroll or touch
        // listeners are set up for it.
        if (pageStyle == 1) return;
        PrivilegeAdapter adapter = new PrivilegeAdapter();
        adapter.setType(pageStyle);
        imagesRv.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        imagesRv.setHasFixedSize(true);
        imagesRv.setSpeed(0.1f);
        imagesRv.setAdapter(adapter);
        ((SimpleItemAnimator) imagesRv.getItemAnimator()).setSupportsChangeAnimations(false);

        // Style 3 gets nine privilege items. The other styles get eleven, and the last one has an
        // empty label.
        if (pageStyle == 3) {
            adapter.addItem(R.drawable.purchase_icon_bodybeauty, getString(R.string.menu_beauty_body));
            adapter.addItem(R.drawable.purchase_icon_beauty, getString(R.string.pro_privilege_aibeauty));
            adapter.addItem(R.drawable.purchase_icon_faceremodeling, getString(R.string.pro_privilege_face));
            adapter.addItem(R.drawable.purchase_icon_hip, getString(R.string.pro_privilege_enhancer));
            adapter.addItem(R.drawable.purchase_icon_longer, getString(R.string.pro_privilege_legs));
            adapter.addItem(R.drawable.purchase_icon_broad, getString(R.string.pro_privilege_neck));
            adapter.addItem(R.drawable.purchase_icon_bodystickers, getString(R.string.pro_privilege_absstickers));
            adapter.addItem(R.drawable.purchase_icon_effect, getString(R.string.pro_privilege_effect));
            adapter.addItem(R.drawable.purchase_icon_noads, getString(R.string.pro_privilege_ad));
        } else {
            adapter.addItem(R.drawable.purchase_image_waist, getString(R.string.pro_privilege_slim));
            adapter.addItem(R.drawable.purchase_image_body, getString(R.string.pro_privilege_enhancer));
            adapter.addItem(R.drawable.purchase_image_legs, getString(R.string.pro_privilege_legs));
            adapter.addItem(R.drawable.purchase_image_skin, getString(R.string.pro_privilege_beauty));
            adapter.addItem(R.drawable.purchase_image_faceretouch, getString(R.string.pro_privilege_face));
            adapter.addItem(R.drawable.purchase_image_effects, getString(R.string.pro_privilege_effect));
            adapter.addItem(R.drawable.purchase_image_abs, getString(R.string.pro_privilege_abs));
            adapter.addItem(R.drawable.purchase_image_neck, getString(R.string.pro_privilege_neck));
            adapter.addItem(R.drawable.purchase_image_cutout, getString(R.string.pro_privilege_cutout));
            adapter.addItem(R.drawable.purchase_image_retouch, getString(R.string.pro_privilege_retouch));
            adapter.addItem(R.drawable.purchase_image_noads, "");
        }
        adapter.notifyDataSetChanged();
        // Auto-scroll starts after a 500 ms delay. The touch listeners added next pause and resume
        // it.
        autoScrollImages(500);
        setupTouchListeners();

    }

    private void setupTouchFallback() {
        // The tips row is hidden by default, and only style 3 shows it and fills it.
        tipsRl.setVisibility(View.GONE);
        if (pageStyle != 3) return;
        tipsRl.setVisibility(View.VISIBLE);
        TipAdapter tipAdapter = new TipAdapter();
        tipsRv.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        tipsRv.setHasFixedSize(true);
        tipsRv.setSpeed(0.1f);
        tipsRv.setAdapter(tipAdapter);
        ((SimpleItemAnimator) tipsRv.getItemAnimator()).setSupportsChangeAnimations(false);
        tipAdapter.addItem(getString(R.string.ch_new_paypage_promote_text));
        tipAdapter.notifyDataSetChanged();
        autoScrollTips(500);
        // Returning true consumes every touch, so the tips ticker cannot be dragged and only
        // scrolls by itself.
        tipsRv.setOnTouchListener((v, event) -> true);
    }

    private void updateViewVisibility() {
        ImageView backIv = findViewById(com.weltetec.moledetect.R.id.iv_back);
        View purBg = findViewById(R.id.purchase_bg);
        View purBg1 = findViewById(R.id.purchase_bg1);
        FrameLayout flBanner = findViewById(R.id.fl_banner);
        ImageView ivBack2 = findViewById(R.id.iv_back2);
        ImageView ivTitle = findViewById(R.id.iv_title);
        // Style 1 shows the second back icon, the banner image, the selling block and both
        // backgrounds. Every other style shows the first back icon, title, banner frame and images
        // list instead.
        ivBack2.setVisibility(pageStyle == 1 ? View.VISIBLE : View.GONE);
        bannerRIv.setVisibility(pageStyle == 1 ? View.VISIBLE : View.GONE);
        sellingCl.setVisibility(pageStyle == 1 ? View.VISIBLE : View.GONE);
        purBg.setVisibility(pageStyle == 1 ? View.VISIBLE : View.GONE);
        purBg1.setVisibility(pageStyle == 1 ? View.VISIBLE : View.GONE);
        flBanner.setVisibility(pageStyle == 1 ? View.GONE : View.VISIBLE);
        backIv.setVisibility(pageStyle == 1 ? View.GONE : View.VISIBLE);
        ivTitle.setVisibility(pageStyle == 1 ? View.GONE : View.VISIBLE);
        imagesRv.setVisibility(pageStyle == 1 ? View.GONE : View.VISIBLE);
        if (pageStyle == 1) {
            setSellingText(selling1Tv, R.string.paypage_selling_text_1);
            setSellingText(selling2Tv, R.string.paypage_selling_text_2);
            setSellingText(selling3Tv, R.string.paypage_selling_text_3);
        }
        // For styles 0, 2 and 3, a center-cropped banner image is added to the frame. Each call
        // adds another child view, so this should run only once per activity.
        if (pageStyle == 0 || pageStyle == 2 || pageStyle == 3) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            flBanner.addView(imageView);
            imageView.setImageResource(pageStyle == 3 ? R.drawable.purchase_banner_ipad_zh : R.drawable.purchase_banner);
        }
    }

    private void adjustLayout() {
        RelativeLayout.LayoutParams monthlyLp = (RelativeLayout.LayoutParams) subMonthlyRl.getLayoutParams();
        // addRule replaces any earlier BELOW anchor. The monthly row sits under the selling block
        // in style 1 and under the tips row otherwise.
        monthlyLp.addRule(RelativeLayout.BELOW, pageStyle == 1 ? sellingCl.getId() : tipsRl.getId());
        subMonthlyRl.setLayoutParams(monthlyLp);

        // 北美地区版本区分
        Locale l = Locale.getDefault();
        // The reordering below applies only to exactly Locale.US with style 0 or 1. Every other
        // case keeps the XML order plus the anchor set above.
        if (!Locale.US.equals(l)) {
            return;
        }
        if (pageStyle == 2 || pageStyle == 3) {
            return;
        }
        // The new order is one-time, then yearly, then monthly, then the confirm background. The
        // negative -15dp margins make each row overlap the one above it.
        RelativeLayout.LayoutParams oneTimeLp = (RelativeLayout.LayoutParams) purOneTimeRl.getLayoutParams();
        oneTimeLp.addRule(RelativeLayout.BELOW, pageStyle == 1 ? sellingCl.getId() : tipsRl.getId());
        oneTimeLp.topMargin = ScreenUtils.dpToPx(10.0f);
        purOneTimeRl.setLayoutParams(oneTimeLp);

        RelativeLayout.LayoutParams yearlyLp = (RelativeLayout.LayoutParams) subYearlyRl.getLayoutParams();
        yearlyLp.addRule(RelativeLayout.BELOW, purOneTimeRl.getId());
        yearlyLp.topMargin = ScreenUtils.dpToPx(-15.0f);
        subYearlyRl.setLayoutParams(yearlyLp);

        // This reads the same params object changed at the start of the method, so this BELOW rule
        // replaces the earlier one.
        RelativeLayout.LayoutParams monthlyLPNew = (RelativeLayout.LayoutParams) subMonthlyRl.getLayoutParams();
        monthlyLPNew.addRule(RelativeLayout.BELOW, subYearlyRl.getId());
        monthlyLPNew.topMargin = ScreenUtils.dpToPx(-15.0f);
        subMonthlyRl.setLayoutParams(monthlyLPNew);

        View confirmBg = findViewById(R.id.view_confirm_bg);
        RelativeLayout.LayoutParams confirmLp = (RelativeLayout.LayoutParams) confirmBg.getLayoutParams();
        confirmLp.addRule(RelativeLayout.BELOW, subMonthlyRl.getId());
        confirmBg.setLayoutParams(confirmLp);
    }


    private void placeholder() {
    }

    private void autoScrollImages(long delay) {
        if (isInvalid()) return;
        // Each tick scrolls 1 px and reschedules itself 15 ms later, which is about 66 px per
        // second. The chain stops when isTouching is set or the activity becomes invalid.
        ThreadUtils.postDelayed(() -> {
            if (isTouching || isInvalid()) {
                return;
            }
            this.imagesRv.scrollBy(1, 0);
            autoScrollImages(15);
        }, delay);
    }

    private void autoScrollTips(long delay) {
        if (isDestroyed() || isFinishing()) return;
        ThreadUtils.postDelayed(() -> {
            if (isDestroyed() || isFinishing()) return;
            // Moves 2 px every 15 ms, about twice the speed of the images list. This chain stops
            // only when the activity is destroyed or finishing.
            this.tipsRv.scrollBy(2, 0);
            autoScrollTips(15);
        }, delay);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        imagesRv.setOnTouchListener((v, event) -> {
            // Any action other than ACTION_UP marks the list as touched. Returning false lets the
            // list still handle the drag itself.
            isTouching = event.getAction() != MotionEvent.ACTION_UP;
            if (!isTouching) {
                autoScrollImages(100);
            }
            return false;
        });
        View scrollerView = findViewById(R.id.view_scroller);
        // This catches a lift that ends outside the images list. If the raw Y of an ACTION_UP
        // falls outside getTop()..getBottom() while still marked touching, the flag is cleared and
        // scrolling resumes after 100 ms.
        scrollerView.setOnTouchListener((view, motionEvent) -> {
            if (imagesRv == null) return false;
            if ((motionEvent.getRawY() > imagesRv.getBottom()
                    || motionEvent.getRawY() < imagesRv.getTop())
                    && isTouching
                    && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                isTouching = false;
                autoScrollImages(100);
            }
            return false;
        });
    }

    /**
     * Removes the opening <p ...> tag up to its first '>' and every "</p>". For example, "<p
     * dir=\"ltr\">Save <b>50%</b></p>" becomes "Save <b>50%</b>". Input that does not start with
     * "<p" is returned unchanged.
     */
    private String stripParagraphTags(String s) {
        if (!s.startsWith("<p")) return s;
        String stripOpening = s.substring(s.indexOf(">") + 1);
        return stripOpening.replace("</p>", "");
    }

    // 保留字符串资源中的样式, 去掉外层 <p> 标签
    private void setSellingText(TextView view, int resId) {
        CharSequence text = getText(resId);
        // Plain String resources carry no spans, so for them the view is left untouched.
        if (text instanceof Spanned) {
            view.setText(Html.fromHtml(stripParagraphTags(Html.toHtml((Spanned) text))));
        }
    }

    @OnClick(R.id.rl_sub_monthly)
    public void clickMonthly() {
        selectPlan(subMonthlyRl);
        productId = "com.cherisher.face.beauty.editor.month";
    }

    @OnClick(R.id.rl_pur_onetime)
    public void clickOneTime() {
    }

    @OnClick(R.id.rl_sub_yearly)
    public void clickYearly() {
        selectPlan(subYearlyRl);
        productId = "com.cherisher.face.beauty.editor.year";
    }

    private void selectPlan(View selected) {
        // Exactly one of the three rows ends up selected. The sale tags are shown only for the
        // yearly plan and become INVISIBLE, not GONE, for the other plans.
        subMonthlyRl.setSelected(selected == subMonthlyRl);
        subYearlyRl.setSelected(selected == subYearlyRl);
        purOneTimeRl.setSelected(selected == purOneTimeRl);
        saleTv.setVisibility(selected == subYearlyRl ? View.VISIBLE : View.INVISIBLE);
        bottomSaleTv.setVisibility(selected == subYearlyRl ? View.VISIBLE : View.INVISIBLE);
        confirmTv.setText(R.string.pro_confirm);
    }

    private void setPriceTexts() {
        String xt_monthly_label = getString(R.string.price_monthly_text);
        // Each price is a fixed literal substituted into the resource's format placeholder.
        String xt_monthly_formatted = String.format(xt_monthly_label, "$5.99");
        TextView monthlyTV = findViewById(R.id.tv_price_monthly);
        monthlyTV.setText(highlightPrice(xt_monthly_formatted, "$"));

        String xt_yearly_label = getString(R.string.price_yearly_text);
        String year19_99 = "$19.99";
        String xt_yearly_formatted = String.format(xt_yearly_label, year19_99);
        TextView yearlyTV = findViewById(R.id.tv_price_yearly);
        yearlyTV.setText(highlightPrice(xt_yearly_formatted, "$"));

        String xt_yearly_tip = getString(R.string.price_yearly_tip);
        String xt_yearly_tip_formatted = String.format(xt_yearly_tip, "$1.66");
        TextView yearlyTipTV = findViewById(R.id.tv_yearly_tip);
        // The yearly tip is set as plain text, without the bold and color spans.
        yearlyTipTV.setText(xt_yearly_tip_formatted);

        String xt_onetime_label = getString(R.string.price_onetime_text);
        String onetimePrice = "$27.99";
        String xt_onetime_formatted = String.format(xt_onetime_label, onetimePrice);
        TextView onetimeTV = findViewById(R.id.tv_price_onetime);
        onetimeTV.setText(highlightPrice(xt_onetime_formatted, "$"));
    }

    /**
     * The text from the last occurrence of the separator to the end is bold and dark, and the text
     * before it is grey. For example, "1 Month $5.99" gets separatorIndex 8, so "$5.99" is
     * highlighted. If the separator is missing, lastIndexOf returns -1, which is clamped to 0, so
     * the whole string is highlighted.
     */
    private SpannableString highlightPrice(String s, String separator) {
        int separatorIndex = Math.max(0, s.lastIndexOf(separator));
        int endIndex = s.length();
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new StyleSpan(Typeface.BOLD), separatorIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        int highlightColor = 0xFF262626;
        ss.setSpan(new ForegroundColorSpan(highlightColor), separatorIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        int normalColor = 0xFF666666;
        ss.setSpan(new ForegroundColorSpan(normalColor), 0, separatorIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }
}
