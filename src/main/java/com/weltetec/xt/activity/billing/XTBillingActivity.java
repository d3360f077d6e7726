/*
 * Runs the subscription paywall: the user picks a monthly or yearly plan and buys it through
 * VipManager, restores a DraneTra pass through Google sign-in and a server lookup, or watches a
 * rewarded ad. Callers open it with start or startForResult and pass one parameter map. The enter
 * type in that map decides which analytics events fire, whether the reward button appears and
 * whether the detail dialog pops up by itself. onCreate binds the views, reads the params, and
 * fills in prices and the feature carousel; onResume and onPause start and stop the carousel and
 * recheck what the stored pass state allows on screen. The restore path races a server request
 * against a 10 s timer, and they share one-element flag arrays so that only the first of the two
 * closes the loading dialog and reports an outcome.
 */
package com.weltetec.xt.activity.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.server.ReqManager;
import com.weltetec.xt.server.response.dranetra.DraneTraRestoreResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import app.beauty.menu.RewardAdHelper;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.util.ClickThrottle;
import app.util.FontManager;
import app.util.NetworkMonitor;
import app.util.PackageChecker;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.billing2.BillingCloseListener;
import app.billing.ui.BillingAdapter;
import app.prefs.DraneTraStore;
import app.prefs.UserDataStore;
import app.ui.binding.VipPanelBinding;
import app.dialog.OverlayDialog;
import app.dialog.ExportLoadingDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import d.j.b.w.dialogs.EnterOffsetAnimator;
import d.j.b.w.dialogs.ExitOffsetAnimator;
import d.j.b.w.dranetra.DraneTraDialog;
import ads.AdManager;
import app.ads.listener.AdLifecycleListener;
import app.ads.listener.AdEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * isFinishedOrDestroyed and getContentView are inherited; the async callbacks here use the first
 * as a guard so they do not touch views after the screen has closed.
 */
public class XTBillingActivity extends BaseActivity {
    /**
     * Assigned in onCreate and dereferenced by nearly every other method, so none of them may run
     * before onCreate.
     */
    public VipPanelBinding binding;

    /**
     * Created lazily by setLoadingVisible and shared by the Google sign-in step, the restore
     * finally block and the 20 s login timer; any of them may hide it.
     */
    public LoadingDialog loadingDialog;
    /**
     * Set to the yearly id in onCreate, changed only by onPlanSelected, and read by startPurchase
     * and logPlanSelected; an empty value makes both of those return at once.
     */
    public String selectedProductId;
    public BillingAdapter functionAdapter;

    /**
     * Reports the Ramadan variant of the show event while that promo is visible, and the plain
     * event otherwise; exactly one of the two fires.
     */
    public static void logBillingShow() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.reportRamadanBillingShow();
        } else {
            EventReporter.reportBillingShow();
        }
    }

    /**
     * Fixed request code 101; callers that need a different code use startForResult directly.
     */
    public static void start(Activity activity, Map<String, Object> params) {
        startForResult(activity, params, 101);
    }

    /**
     * Wraps the map in a one-element ArrayList so that it travels as a Serializable extra; the
     * map's values must therefore serialize too. A null map gives an empty list, which onCreate
     * turns into an empty HashMap. The open event is reported after the launch call returns.
     */
    public static void startForResult(Activity activity, Map<String, Object> params, int requestCode) {
        ArrayList<Map<String, Object>> paramList = new ArrayList<>();
        if (params != null) {
            paramList.add(params);
        }
        Intent intent = new Intent(activity, XTBillingActivity.class);
        intent.putExtra("KEY_FROM_PAGE_PARAM", paramList);
        activity.startActivityForResult(intent, requestCode);
        EventReporter.reportBillingOpen();
    }

    /**
     * The first map from the intent, or an empty map. KEY_HIDE_REWARD_AD must hold a Boolean and
     * KEY_ENTER_FROM_TYPE an Integer, or the casts in onCreate, checkDraneTraPopup and
     * startRewardAd throw ClassCastException.
     */
    public Map<String, Object> params;

    /**
     * getResult throws when sign-in failed or was cancelled; the catch then shows the network
     * error toast. On success it stores the email, shows a cancellable restore dialog, sends the
     * restore request and arms a 10 s timeout. The finally block hides the sign-in loading dialog
     * in every case, often before the server has answered.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String accountName = account.getEmail();

            DraneTraStore.writeString("GOOGLE_ACCOUNT", accountName);

            // One-element arrays let the response lambda and onRestoreTimeout change shared state;
            // restoreResponded marks which one got there first, and restoreLoading is cleared so
            // the dialog is dismissed at most once.
            final boolean[] restoreTimeout = {false};
            final boolean[] restoreResponded = {false};
            final ExportLoadingDialog[] restoreLoading = {new ExportLoadingDialog(this, getString(R.string.Loading))};
            // A user cancel sets restoreTimeout, so the late response and the timer both return
            // without a toast or an event.
            restoreLoading[0].setOnCancelListener(dialog -> restoreTimeout[0] = true);
            restoreLoading[0].show();

            ReqManager.restoreDraneTra(accountName, new ReqManager.ReqCallback<DraneTraRestoreResponse>() {
                @Override
                public void onResponse(DraneTraRestoreResponse response, ResponseBean responseBean) {
                    // Hops to the UI thread because the body dismisses a dialog, shows toasts and
                    // changes views.
                    runOnUiThread(() -> {
                        if (restoreTimeout[0]) {
                            return;
                        }
                        if (restoreResponded[0]) {
                            return;
                        }
                        if (isFinishedOrDestroyed()) {
                            return;
                        }
                        // Claims the outcome before doing any work, so the timer sees
                        // restoreResponded and stays silent.
                        restoreResponded[0] = true;
                        if (restoreLoading[0] != null) {
                            restoreLoading[0].dismiss();
                            restoreLoading[0] = null;
                        }
                        // A missing response, a missing envelope or an envelope that
                        // isMiscSuccessful rejects are all reported as one failure.
                        if (response == null || responseBean == null || !responseBean.isMiscSuccessful()) {
                            EventReporter.reportRestoreFailed();
                            ToastUtils.showText(getString(R.string.restore_network_error));
                            return;
                        }

                        // count 达到 50 及以上时不视为 Pro Pass
                        if (response.count >= 50) {
                            response.isDraneTra = false;
                        }

                        // On success the permanent flag is persisted, listeners get a
                        // VipChangeEvent, and updateLayoutVisibility hides the restore button and
                        // swaps the banner for the ads layout.
                        if (response.isDraneTra) {
                            EventReporter.reportRestoreSucceeded();
                            ToastUtils.showText(getString(R.string.restore_succeed));
                            DraneTraStore.setPermanentDraneTra(true);
                            VipEventBus.get().post(new VipChangeEvent());
                            updateLayoutVisibility();
                        } else {
                            ToastUtils.showText(getString(R.string.restore_not_vip));
                        }
                    });
                }
            });
            // Worked case: if the server answers after 12 s, the timer at 10 s has already set
            // restoreResponded, so that answer is dropped and the user sees only the network error
            // toast.
            ThreadUtils.runDelayed(() -> onRestoreTimeout(restoreTimeout, restoreResponded, restoreLoading), 10_000);
        } catch (Exception e) {
            Log.e("XTBillingActivity", "handleSignInResult: ", e);
            ToastUtils.showText(getString(R.string.restore_network_error));
        } finally {
            setLoadingVisible(false);
        }
    }


    /**
     * Counterpart of the response lambda, using the same three guards: it acts only if nothing was
     * cancelled or answered and the screen is alive, and then reports failure, dismisses the
     * dialog and shows the error toast.
     */
    private void onRestoreTimeout(final boolean[] restoreTimeout, final boolean[] restoreResponded, final ExportLoadingDialog[] restoreLoading) {
        if (restoreTimeout[0]) {
            return;
        }
        if (restoreResponded[0]) {
            return;
        }
        if (isFinishedOrDestroyed()) {
            return;
        }
        restoreResponded[0] = true;
        EventReporter.reportRestoreFailed();
        if (restoreLoading[0] != null) {
            restoreLoading[0].dismiss();
            restoreLoading[0] = null;
        }
        ToastUtils.showText(getString(R.string.restore_network_error));
    }

    /**
     * Builds the detail dialog and, when asked, gives it animators offset from the panel centre to
     * the gift icon centre, so the panel appears to grow from the icon or shrink back into it.
     */
    private void showDetailDialog(boolean appearMoveToRight, boolean exitMoveToLeft) {
        if (isFinishedOrDestroyed()) {
            return;
        }

        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.reportRamadanDetailShow();
        } else {
            EventReporter.reportDetailShow();
        }

        DraneTraDialog draneTraDialog = new DraneTraDialog(this);

        float panelWidth = ScreenUtils.dpToPx(300);
        float panelHeight = ScreenUtils.dpToPx(320);

        // 计算对话框面板的坐标系内GiftIcon的`X`位置
        float panelX = ((ScreenUtils.getScreenWidth() - panelWidth) / 2f) + (panelWidth / 2f);
        float itemX = binding.ivGift.getX() + (binding.ivGift.getWidth() / 2f);
        float childHorizontalOffset = itemX - panelX;


        // 计算对话框面板的坐标系内GiftIcon的`Y`位置
        float panelY = ((binding.scrollView.getHeight() - panelHeight) / 2f) + (panelHeight / 2f);
        float itemY = binding.ivGift.getY() + (binding.ivGift.getHeight() / 2f) - binding.scrollView.getScrollY();
        float childVerticalOffset = itemY - panelY;

        // When a flag is false, the dialog keeps whatever enter or exit animator it has by
        // default.
        if (appearMoveToRight) {
            draneTraDialog.setEnterAnimator(new EnterOffsetAnimator(childHorizontalOffset, childVerticalOffset));
        }

        if (exitMoveToLeft) {
            draneTraDialog.setExitAnimator(new ExitOffsetAnimator(childHorizontalOffset, childVerticalOffset));
        }

        draneTraDialog.setListener(BillingCloseListener.INSTANCE);

        draneTraDialog.show();
    }

    @Override
    public int getLayoutId() {
        // The content view inflated from this layout is what VipPanelBinding.bind receives in
        // onCreate, so it must contain every id that the binding uses.
        return R.layout.activity_xtbilling;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first because getContentView is used on the next line.
        super.onCreate(savedInstanceState);
        binding = VipPanelBinding.bind(getContentView());

        // 计算状态栏的高度
        ViewGroup.LayoutParams layoutParams = binding.rewardCoverView.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeightFallback();
        binding.rewardCoverView.setLayoutParams(layoutParams);

        // An unchecked cast of the extra; a missing or empty list falls back to an empty map, so
        // later params.get calls never hit null.
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) getIntent().getSerializableExtra("KEY_FROM_PAGE_PARAM");
        if (paramList != null && !paramList.isEmpty()) {
            params = paramList.get(0);
        } else {
            params = new HashMap<>();
        }

        // hideRewardAd keeps its default of false unless the key is present.
        Boolean hideRewardAd = (Boolean) params.get("KEY_HIDE_REWARD_AD");
        if (hideRewardAd != null) {
            this.hideRewardAd = hideRewardAd;
        }

        Integer enterType = (Integer) params.get("KEY_ENTER_FROM_TYPE");
        // billing journey 上报
        if (enterType != null) {
            // Only types 16 to 20 have an enter event; type 21, which can still show the reward
            // button, reports nothing here.
            if (enterType == 16) {
                EventReporter.reportEnterFromType16();
            } else if (enterType == 17) {
                EventReporter.reportEnterFromType17();
            } else if (enterType == 18) {
                EventReporter.reportEnterFromType18();
            } else if (enterType == 19) {
                EventReporter.reportEnterFromType19();
            } else if (enterType == 20) {
                EventReporter.reportEnterFromType20();
            }
        }

        // 常驻/直发用户上报
        if (DraneTraStore.hasPermanentDraneTra()) {
            EventReporter.reportPermanentDraneTraUser();
        }

        // 设置字体
        Typeface defaultTypeface = FontManager.getInstance().getPaprikaTypeface();
        binding.tvBannerTitle.setTypeface(defaultTypeface);

        Typeface boldTypeface = FontManager.getInstance().getRalewayBoldTypeface();
        binding.tvBannerSubTitle.setTypeface(boldTypeface);
        binding.tvTipBestChoice.setTypeface(boldTypeface);
        binding.tvYearlyVipTotal.setTypeface(boldTypeface);
        binding.tvYearlyVipTitle.setTypeface(boldTypeface);
        binding.tvSaveDiscount.setTypeface(boldTypeface);
        binding.tvMonthlyVipTitle.setTypeface(boldTypeface);
        binding.tvBtnBuyContinue.setTypeface(boldTypeface);
        binding.tvSubscriptionOption.setTypeface(boldTypeface);


        // AutoScrollRecyclerView.
        functionAdapter = new BillingAdapter();
        functionAdapter.setItems(buildFunctionItems());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

        binding.autoPollRecyclerView.setAdapter(functionAdapter);
        binding.autoPollRecyclerView.setLayoutManager(layoutManager);

        // 返回按钮.
        binding.ivBtnCancel.setOnClickListener(this::onBackClick);

        // 选择月VIP
        binding.llMonthVipContainer.setOnClickListener(this::onPlanSelected);

        // 选择年VIP
        binding.llYearVipContainer.setOnClickListener(this::onPlanSelected);

        // "立即升级"按钮
        binding.tvBtnBuyContinue.setOnClickListener(this::onPayClick);

        // "还原购物"按钮
        binding.tvRestore.setOnClickListener(this::onLoginClick);

        // VIP 信息
        binding.ivGift.setOnClickListener(this::onInfoClick);

        // Set false on every open and every reward ad start. Only the ad loading dialog's cancel
        // sets it back to true.
        AdManager.getInstance().setConsent(false);

        // 激励广告按钮
        if ((enterType != null) &&
                (enterType == 18 || enterType == 21 || enterType == 19 || enterType == 20) &&
                RewardAdHelper.shouldShowRewardAd() &&
                !this.hideRewardAd) {
            EventReporter.reportProBadgeShow();
            if (enterType == 18) {
                EventReporter.reportProBadgeShow18();
            } else if (enterType == 21) {
                EventReporter.reportProBadgeShow21();
            } else if (enterType == 19) {
                EventReporter.reportProBadgeShow19();
            } else if (enterType == 20) {
                EventReporter.reportProBadgeShow20();
            }
            binding.clEditForFree.setVisibility(View.VISIBLE);
            binding.tvBtnBuyContinue.setTextColor(Color.WHITE);
            binding.clEditForFree.setOnClickListener(this::onRewardClick);
        }

        // setFlags replaces the paint's whole flag set with the underline flag alone.
        binding.tvRestore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // 设置最小高度.
        float minHeight = ScreenUtils.getScreenWidth() * 0.7733333f + ScreenUtils.dpToPx(374);
        if (binding.tvRestore.getVisibility() == View.VISIBLE) {
            minHeight = minHeight + ScreenUtils.dpToPx(20);
        }
        float mixHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(40);

        binding.clContentContainer.setMinHeight((int) Math.max(minHeight, mixHeight));

        // The yearly plan is the default. Selection is marked on flYearVipContainer, while clicks
        // arrive on llYearVipContainer.
        selectedProductId = "com.cherisher.face.beauty.editor.year";
        binding.flYearVipContainer.setSelected(true);
        binding.llMonthVipContainer.setSelected(false);

        // 更新价格.
        updatePriceText();

        // updatePriceText has already shown whatever VipManager holds now; when the inventory is
        // not loaded, the query callback runs it again if the screen is still open.
        if (!VipManager.getInstance().inventoryLoaded) {
            VipManager.getInstance().querySubs("subs",
                    VipManager.subSkus, (result, list) -> {
                        onSubscriptionsUpdated(result, list);
                    });
        }

        // 更新直发礼包布局
        updateLayoutVisibility();

        // 更新礼包图标
        updateProBadge();
        // Runs last because it needs params, and the dialog it may show reads view positions.
        checkDraneTraPopup();
    }

    /**
     * Ignores the billing result and the list; it only redraws prices from VipManager.
     */
    private void onSubscriptionsUpdated(BillingResult result, List<?> list) {
        if (!isFinishing() && !isDestroyed()) {
            updatePriceText();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops on every pause, and VipManager is reset only when the activity is
        // finishing, so trips to the sign-in or purchase screens keep its state.
        binding.autoPollRecyclerView.stopPolling();
        if (isFinishing()) {
            release();
        }
    }

    @Override
    public void onResume() {
        // The pass and purchase state may have changed while paused, so the restore button, banner
        // and gift icon are re-evaluated on every resume.
        super.onResume();
        binding.autoPollRecyclerView.startPolling();
        updateLayoutVisibility();
        updateProBadge();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from startGoogleSignIn. For code 85, only RESULT_OK matters: it is passed
        // on to this activity's caller and the screen closes.
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == 85) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onPayClick(View view) {
        startPurchase();
    }

    private void onLoginClick(View view) {
        startDraneTraLogin();
    }

    private void onInfoClick(View view) {
        showInfoDialog();
    }

    private void onRewardClick(View view) {
        startRewardAd();
    }

    /**
     * rewarded is cleared at the start of each ad attempt, set by onRewardEarned and read in
     * onAdClosed to choose between finishing and a cancel toast.
     */
    public boolean hideRewardAd = false;
    public boolean rewarded = false;

    /**
     * Only reports analytics. An id matching neither plan reports nothing, and the second event of
     * each pair fires only for permanent pass holders.
     */
    public final void onPaySuccess(String productId, String result) {
        if ("com.cherisher.face.beauty.editor.year".equals(productId)) {
            EventReporter.reportYearlyPaySuccess();
            if (DraneTraStore.hasPermanentDraneTra()) {
                EventReporter.reportYearlySubscribed();
            }
        }
        if ("com.cherisher.face.beauty.editor.month".equals(productId)) {
            EventReporter.reportMonthlyPaySuccess();
            if (DraneTraStore.hasPermanentDraneTra()) {
                EventReporter.reportMonthlySubscribed();
            }
        }
    }

    /**
     * Built once by updateAdLoading and reused across ad attempts.
     */
    public ExportLoadingDialog adLoadingDialog;

    /**
     * Creates the dialog on first use, even when asked to hide it; its cancel listener sets ad
     * consent to true, which is the only place that does so.
     */
    public final void updateAdLoading(boolean visible) {
        if (adLoadingDialog == null) {
            adLoadingDialog = new ExportLoadingDialog(this, getString(R.string.billing_ad_loading));
            adLoadingDialog.setOnCancelListener(new OverlayDialog.OnCancelListener() {
                @Override
                public void onCancel(OverlayDialog dialog) {
                    AdManager.getInstance().setConsent(true);
                }
            });
        }
        if (visible) {
            adLoadingDialog.show();
        } else {
            adLoadingDialog.dismiss();
        }
    }

    /**
     * Hiding before any dialog exists does nothing, so the finally block and the login timer can
     * call this without checking.
     */
    public final void setLoadingVisible(boolean visible) {
        if (visible) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    public final void showDetailDialogDelayed(boolean appearMoveToRight, boolean exitMoveToLeft) {
        // Posting to the root view runs showDetailDialog later rather than inside the caller,
        // which matters when the caller is onCreate and the views have not been measured yet.
        binding.getRoot().post(() -> showDetailDialog(appearMoveToRight, exitMoveToLeft));
    }

    /**
     * The loading dialog stays up until handleSignInResult or the 20 s timer from
     * startDraneTraLogin hides it. Request code 1 routes the result back through onActivityResult.
     */
    public final void startGoogleSignIn() {
        setLoadingVisible(true);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        // Signing out first makes the sign-in intent ask for an account instead of reusing the
        // last one.
        signInClient.signOut();

        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, 1);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public final void updatePriceText() {
        String yearlyPrice = VipManager.getInstance().getDisplayPrice("com.cherisher.face.beauty.editor.year");
        String monthlyPrice = VipManager.getInstance().getDisplayPrice("com.cherisher.face.beauty.editor.month");

        binding.tvMonthlyVipPrice.setText(monthlyPrice + " / " + getString(R.string.text_billing_per_month));
        binding.tvYearlyVipPrice.setText(yearlyPrice + " / " + getString(R.string.text_billing_per_year));

        try {
            float yearlyPriceF = Float.parseFloat(StringUtils.extractVersion(yearlyPrice));
            float monthlyPriceF = Float.parseFloat(StringUtils.extractVersion(monthlyPrice));
            float yearlyTotal = monthlyPriceF * 12;

            // The regex strips integers and decimals, then commas are removed; "US$1,299.00"
            // becomes "US$," and then "US$".
            String priceUnit = yearlyPrice.replaceAll("([1-9]+[0-9]*|0)(\\.[\\d]+)?", "").replaceAll(",", "");
            float pricePerMonth = yearlyPriceF / 12;

            // Unit placement is decided by the first character of the monthly price; an empty
            // string throws here and lands in the catch.
            if (monthlyPrice != null && Character.isDigit(monthlyPrice.charAt(0))) {
                binding.tvYearlyVipMonthPrice.setText(String.format("%.2f", pricePerMonth) + priceUnit + getString(R.string.text_billing_xx_per_month));
            } else {
                binding.tvYearlyVipMonthPrice.setText(priceUnit + String.format("%.2f", pricePerMonth) + getString(R.string.text_billing_xx_per_month));
            }

            float savePrice = yearlyTotal - yearlyPriceF;
            float saveDiscount = savePrice / yearlyTotal;
            binding.tvSaveDiscount.setText(getString(R.string.text_billing_save_discount, saveDiscount * 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        binding.tvSubscriptionOption.setText(getString(R.string.text_billing_instruction, monthlyPrice, yearlyPrice));
    }

    /**
     * List order is the carousel order. The last entry has an empty title and only an icon.
     */
    public final List<BillingAdapter.BillingItem> buildFunctionItems() {
        return new ArrayList<BillingAdapter.BillingItem>() {{
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_magic_beautify), R.drawable.pro_function_magic));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_face_retouch), R.drawable.pro_function_face));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_stylish), R.drawable.pro_function_stylish));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_magic_body), R.drawable.pro_function_body));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_abs), R.drawable.pro_function_abs));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_neck), R.drawable.pro_function_neck));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_filter), R.drawable.pro_function_fliter));
            add(new BillingAdapter.BillingItem(getString(R.string.function_billing_hair), R.drawable.pro_function_hair));
            add(new BillingAdapter.BillingItem("", R.drawable.pro_function_ads));
        }};
    }

    /**
     * The automatic popup is limited to enter types 16 and 17 and to installs where the stored
     * flag is unset. The flag is written before the dialog is posted, so it stays set even if
     * showDetailDialog then returns early because the screen finished.
     */
    public final void checkDraneTraPopup() {
        Integer enterType = (Integer) params.get("KEY_ENTER_FROM_TYPE");
        boolean isValidEnterType = (enterType != null) && (enterType == 16 || enterType == 17);
        boolean shown = UserDataStore.getBoolean("POP_PRO_PASS_DIALOG2", false);
        if (isValidEnterType && !shown) {
            if (DraneTraStore.shouldShowDraneTra() || DraneTraStore.isRamadanPromoEligible()) {
                // billing journey 上报
                if (DraneTraStore.isRamadanPromoVisible()) {
                    EventReporter.reportRamadanPopupShow();
                } else {
                    EventReporter.reportPopupShow();
                }
                UserDataStore.putBoolean("POP_PRO_PASS_DIALOG2", true);
                // Enters without the icon offset but exits toward the gift icon.
                showDetailDialogDelayed(false, true);
            }
        }
    }


    public final void showInfoDialog() {
        // Taps that ClickThrottle treats as too close together are ignored.
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        showDetailDialogDelayed(true, true);
    }

    /**
     * Checks for a network and the Play Store package, then asks for confirmation; only the
     * confirm button starts Google sign-in. The 20 s timer starts when the dialog appears, not on
     * confirm: if the user confirms after 5 s, the loading dialog is hidden within another 15 s
     * even without a result.
     */
    public final void startDraneTraLogin() {
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }


        if (!NetworkMonitor.isNetworkAvailable()) {
            ToastUtils.showText(getString(R.string.restore_network_error));
            return;
        }

        if (!PackageChecker.isPackageInstalled("com.android.vending")) {
            ToastUtils.showText(getString(R.string.goople_play_not_install));
            return;
        }

        EventReporter.reportLoginDialogShow();

        int panelWidth = ScreenUtils.dpToPx(300);
        int panelHeight = ScreenUtils.dpToPx(194);
        new InteractDialog(this)
                .setPanelSize(panelWidth, panelHeight)
                .setTitleLabel(getString(R.string.pro_pass_login_title2))
                .setContentText(getString(R.string.pro_pass_login_content2))
                .setInactiveLabel(getString(R.string.xt_Cancel))
                .setActiveLabel(getString(R.string.pro_pass_login))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        super.onActive();
                        startGoogleSignIn();
                    }

                    @Override
                    public void onInactive() {
                        // Cancel only closes the dialog; no loading dialog was shown, so there is
                        // nothing to undo.
                        super.onInactive();
                    }
                }).show();
        ThreadUtils.runDelayed(() -> {
            hideLoginLoading();
        }, 20_000);
    }


    /**
     * The 20 s timer can outlive the screen, so the guard avoids showing or touching the dialog
     * after finish.
     */
    private void hideLoginLoading() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        setLoadingVisible(false);
    }

    /**
     * adEventListener covers the loading phase: it shows the loading dialog or an offline toast,
     * and on completion hides it and shows the cover strip. listener covers playback: a close
     * finishes with RESULT_OK only if a reward was earned during this attempt.
     */
    public final void startRewardAd() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }

        Integer enterType = (Integer) params.get("KEY_ENTER_FROM_TYPE");
        if (enterType != null) {
            EventReporter.reportRewardClick();
            if (enterType == 18) {
                EventReporter.reportRewardClick18();
            } else if (enterType == 21) {
                EventReporter.reportRewardClick21();
            } else if (enterType == 19) {
                EventReporter.reportRewardClick19();
            } else if (enterType == 20) {
                EventReporter.reportRewardClick20();
            }
        }

        // Cleared so that a reward from an earlier attempt cannot make this one finish with
        // RESULT_OK.
        rewarded = false;

        AdLifecycleListener listener = new AdLifecycleListener() {

            @Override
            public void onAdFailed() {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                updateAdLoading(false);
            }

            @Override
            public void onAdClosed() {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                // RESULT_OK tells the caller that the reward was earned; a close without a reward
                // leaves the screen open with a cancel toast.
                if (rewarded) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    EventReporter.reportRewardCancel();
                    ToastUtils.showText(getString(R.string.billing_reward_cancel));
                }
                // Runs in both branches, hiding the strip that onAdCompleted showed.
                binding.rewardCoverView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRewardEarned() {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                rewarded = true;
            }
        };

        AdEventListener adEventListener = new AdEventListener() {
            @Override
            public void onAdFailed() {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                // No ad was cached, so one is loaded now: the loading dialog shows while online
                // and is hidden by the lifecycle listener's failure or by onAdCompleted.
                boolean online = NetworkMonitor.isNetworkAvailable();
                if (!online) {
                    EventReporter.reportRewardNetworkError();
                    ToastUtils.showText(getString(R.string.reward_network_error));
                }
                // Offline, this creates the dialog if needed and dismisses it, so no loading
                // dialog stays on screen.
                updateAdLoading(online);

            }

            @Override
            public void onAdCompleted() {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                updateAdLoading(false);
                binding.rewardCoverView.setVisibility(View.VISIBLE);
            }
        };

        // A cancel of an earlier loading dialog disabled ads; this attempt enables them again.
        AdManager.getInstance().setConsent(false);
        AdManager.getInstance().showAd(this, listener, adEventListener);
    }

    /**
     * A tap on the plan that is already selected changes nothing. The yearly plan is tapped on
     * llYearVipContainer but marked on flYearVipContainer.
     */
    public final void onPlanSelected(View view) {
        // Compares by reference against the two containers; any other view, or a tap on the plan
        // already chosen, changes nothing.
        if ((binding.llMonthVipContainer == view) && !TextUtils.equals(selectedProductId, "com.cherisher.face.beauty.editor.month")) {
            selectedProductId = "com.cherisher.face.beauty.editor.month";
            binding.llMonthVipContainer.setSelected(true);
            binding.flYearVipContainer.setSelected(false);
        } else if ((binding.llYearVipContainer == view) && !TextUtils.equals(selectedProductId, "com.cherisher.face.beauty.editor.year")) {
            selectedProductId = "com.cherisher.face.beauty.editor.year";
            binding.flYearVipContainer.setSelected(true);
            binding.llMonthVipContainer.setSelected(false);
        }
    }

    public final void startPurchase() {
        if (TextUtils.isEmpty(selectedProductId)) {
            return;
        }
        // Analytics come before the billing call, so a purchase click is logged even if the flow
        // is cancelled.
        logPlanSelected();

        // A local copy, so the result handler reports the plan that was bought even if the
        // selection changes while the flow runs.
        String productId = this.selectedProductId;
        VipManager.getInstance().purchaseSub(this, productId, new VipManager.PurchaseCallback() {
            @Override
            public void onPurchaseCancel() {
                ToastUtils.showText(getString(R.string.pay_fail_when_cancel));
            }

            @Override
            public void onPurchaseResult(boolean success, String result) {
                // Moves to the UI thread before toasting and finishing; the cancel callback above
                // shows its toast without this hop.
                runOnUiThread(() -> handlePurchaseResult(success, productId, result));
            }
        });
    }

    private void handlePurchaseResult(boolean ok, String productId, String result) {
        // A result that arrives after the screen has closed is dropped, including its analytics.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (ok) {
            ToastUtils.showText(getString(R.string.pay_success));
            onPaySuccess(productId, result);
            finish();
        } else {
            ToastUtils.showText(getString(R.string.pay_fail_when_failed));
        }
    }

    public final void updateProBadge() {
        // INVISIBLE keeps the icon's space, so the layout does not shift when the badge toggles;
        // showDetailDialog still reads its position.
        if (DraneTraStore.shouldShowDraneTra() || DraneTraStore.isRamadanPromoEligible()) {
            binding.ivGift.setVisibility(View.VISIBLE);
        } else {
            binding.ivGift.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Two independent rules: the restore button hides when purchase is open or a permanent pass
     * exists. The ads layout replaces the banner and carousel only when a permanent pass exists
     * and purchase is not open; the yearly container is then anchored below clAdsLayout instead of
     * the carousel, and setLayoutParams applies that change.
     */
    public final void updateLayoutVisibility() {
        // "还原购物"按钮
        if (VipManager.getInstance().isPurchaseOpen() || DraneTraStore.hasPermanentDraneTra()) {
            binding.tvRestore.setVisibility(View.GONE);
        } else {
            binding.tvRestore.setVisibility(View.VISIBLE);
        }

        if (!VipManager.getInstance().isPurchaseOpen() && DraneTraStore.hasPermanentDraneTra()) {
            binding.tvBannerTitle.setVisibility(View.GONE);
            binding.tvBannerSubTitle.setVisibility(View.GONE);
            binding.ivVipIcon.setVisibility(View.GONE);
            binding.autoPollRecyclerView.setVisibility(View.GONE);
            binding.clAdsLayout.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.flYearVipContainer.getLayoutParams();
            layoutParams.topToBottom = R.id.clAdsLayout;
            binding.flYearVipContainer.setLayoutParams(layoutParams);
        } else {
            binding.tvBannerTitle.setVisibility(View.VISIBLE);
            binding.tvBannerSubTitle.setVisibility(View.VISIBLE);
            binding.ivVipIcon.setVisibility(View.VISIBLE);
            binding.autoPollRecyclerView.setVisibility(View.VISIBLE);
            binding.clAdsLayout.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.flYearVipContainer.getLayoutParams();
            layoutParams.topToBottom = R.id.auto_scroll_recycler_view;
            binding.flYearVipContainer.setLayoutParams(layoutParams);
        }
    }

    public final void logPlanSelected() {
        // Purchase clicks are reported only for permanent pass holders; an unknown id reports
        // nothing.
        if (TextUtils.isEmpty(selectedProductId)) {
            return;
        }
        if (!DraneTraStore.hasPermanentDraneTra()) {
            return;
        }
        if ("com.cherisher.face.beauty.editor.year".equals(selectedProductId)) {
            EventReporter.reportYearlyPurchaseClick();
        }
        if ("com.cherisher.face.beauty.editor.month".equals(selectedProductId)) {
            EventReporter.reportMonthlyPurchaseClick();
        }
    }

    public void release() {
        // Called from onPause only when the activity is finishing, so the VipManager reset happens
        // once, on the way out.
        VipManager.getInstance().reset();
    }
}
