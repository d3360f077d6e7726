/*
 * Shows the status screen for a pass holder or subscriber, with the pass number, the
 * remaining-rewards counter, a horizontal banner list and share actions. onCreate binds the
 * layout, then initViews fills the texts through updateFeatureText, which ends in
 * updateUserStatus, and initListener wires the back and share buttons. The pass number and rewards
 * count come from DraneTraStore. When they are not ready yet, the two runnable fields are handed
 * to DraneTraHelper so it can re-run refreshPassNumber or updateRemainingRewards later. onDestroy
 * removes those same runnables, and onPause and onResume stop and restart the banner polling.
 */
package com.weltetec.xt.activity.dranetra;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.BaseActivity;

import app.share.ShareHelper;
import app.ui.adapter.BannerAdapter;
import app.ui.binding.ShareVipBinding;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.dranetra.DraneTraHelper;
import app.prefs.DraneTraStore;
import app.util.ClickThrottle;
import app.util.RangeSpanBuilder;

import java.util.Locale;

public class DraneTraFeatureActivity extends BaseActivity {

    public ShareVipBinding binding;

    /**
     * These are kept as fields so the same instances handed to DraneTraHelper can be removed again
     * in onDestroy. A fresh method reference would be a different object.
     */
    public final Runnable passNumRefreshRunnable = this::refreshPassNumber;

    public final Runnable rewardsRefreshRunnable = this::updateRemainingRewards;

    private void onShareClick(View view) {
        shareApp();
    }

    /**
     * Builds a horizontal, non-reversed banner list and fills it with
     * DraneTraHelper.getFunctionMenuItems(), the same source RamadanSuccessActivity uses for its
     * banner.
     */
    public final void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        binding.rvBanner.setLayoutManager(layoutManager);
        BannerAdapter adapter = new BannerAdapter();
        binding.rvBanner.setAdapter(adapter);
        adapter.setData(DraneTraHelper.getFunctionMenuItems());
    }

    public final void initViews() {
        // In right-to-left layouts the banner image is mirrored with scaleX -1. The else branch
        // sets it back to 1 so the view never keeps a stale mirror.
        if (isRtl()) {
            binding.ivBanner.setScaleX(-1);
        } else {
            binding.ivBanner.setScaleX(1);
        }
        updateFeatureText();

        initRecyclerView();
    }

    public final void shareApp() {
        // When the throttle reports that 300 ms have not elapsed, the method returns before any
        // event is reported or any share sheet is opened. This guards all three share entry points
        // in initListener.
        if (!ClickThrottle.isIntervalElapsed(300L)) {
            return;
        }

        // The click event is always reported. Then at most one holder event follows, and VIP takes
        // precedence: a user who has both a VIP purchase and an active pass reports only the VIP
        // event.
        EventReporter.draneTraShareClick();
        if (VipManager.getInstance().isPurchaseOpen()) {
            EventReporter.draneTraShareByVip();
        } else if (DraneTraStore.hasActiveDraneTra()) {
            EventReporter.draneTraShareByPro();
        }

        // The store address is appended directly after the localized text with no separator, so
        // any spacing must come from the string resource.
        String content = this.getString(R.string.summer_sale_share_content) +
                "https://play.google.com/store/apps/details?id=com.cherisher.face.beauty.editor&utm_source=share";
        // A failure while sharing is only logged, so the screen stays open and usable.
        try {
            new ShareHelper(this, content).shareApp();
        } catch (Exception e) {
            Log.e(DraneTraFeatureActivity.class.getSimpleName(), "onClickShare: ", e);
        }
    }

    /**
     * If no pass number is stored (null or empty), a spinner rotating at constant speed replaces
     * the type label. The label becomes INVISIBLE, so it keeps its space. Otherwise the spinner is
     * stopped and set GONE, and the label shows the prefix followed by the number; for example, a
     * stored "1234" displays as the setting_pro_pass_no text plus "1234".
     */
    public final void refreshPassNumber() {
        String passStr = DraneTraStore.readString("PRO_PASS_NUM");
        if (TextUtils.isEmpty(passStr)) {
            binding.ivVipLoading.setVisibility(View.VISIBLE);
            binding.tvVipType.setVisibility(View.INVISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.xt_loading);
            rotation.setInterpolator(new LinearInterpolator());
            binding.ivVipLoading.startAnimation(rotation);
        } else {
            binding.ivVipLoading.clearAnimation();
            binding.ivVipLoading.setVisibility(View.GONE);
            binding.tvVipType.setVisibility(View.VISIBLE);
            String str1 = this.getString(R.string.setting_pro_pass_no) + passStr;
            binding.tvVipType.setText(str1);
        }
    }

    public final void updateRemainingRewards() {
        // This can run later from a DraneTraHelper callback, so it returns once the activity is
        // destroyed instead of touching views.
        if (isActivityDestroyed()) {
            return;
        }
        // The shown count is 1000000 minus computeAvailableDownloads(); for example, 3200 gives
        // 996800. The same number as plain text is the range that RangeSpanBuilder colors orange
        // and bolds inside the formatted sentence.
        int availableProPrizes = 1000000 - DraneTraStore.computeAvailableDownloads();
        String content = String.format(Locale.US, getString(R.string.pro_pass_remaining_rewards), availableProPrizes);
        String textRewards = String.valueOf(availableProPrizes);
        SpannableStringBuilder remaining = new RangeSpanBuilder(content, textRewards).colorize(Color.parseColor("#FF9641")).bold().getSpannable();
        binding.tvRemaining.setText(remaining);
    }

    /**
     * There are two modes. When the pass is not hidden, the texts are highlighted with spans and
     * the rewards counter is shown; when it is hidden, plain texts are shown and the counter is
     * GONE. Both modes then refresh the user status.
     */
    public final void updateFeatureText() {
        if (!DraneTraStore.isDraneTraHidden()) {
            String passStr = DraneTraStore.readString("PRO_PASS_NUM");
            String content;
            String pass;
            // With no stored pass number, the default sentence is shown with its default flag
            // highlighted. With a number such as "5678", the highlighted part is "5678" plus the
            // flag, substituted into the pro_pass_feature_content template.
            if (TextUtils.isEmpty(passStr)) {
                content = this.getString(R.string.pro_pass_feature_default_content);
                pass = this.getString(R.string.pro_pass_feature_default_content_flag);
            } else {
                pass = passStr + this.getString(R.string.pro_pass_feature_default_content_flag);
                content = String.format(Locale.US, this.getString(R.string.pro_pass_feature_content), pass);
            }
            SpannableStringBuilder contentString = new RangeSpanBuilder(content, pass).colorize(Color.parseColor("#FF9641")).bold().getSpannable();
            binding.tvContent.setText(contentString);

            binding.tvShareTitle.setText(this.getString(R.string.pro_pass_feature_share_title2));
            String shareContent = this.getString(R.string.pro_pass_feature_share_content3);
            String shareFlag = this.getString(R.string.pro_pass_feature_share_content3_flag);
            SpannableStringBuilder shareContentSpannable = new RangeSpanBuilder(shareContent, shareFlag).colorize(Color.parseColor("#FF9641")).bold().getSpannable();
            binding.tvShareContent.setText(shareContentSpannable);

            binding.tvRemaining.setVisibility(View.VISIBLE);
            updateRemainingRewards();

            // The count is shown once now and again when DraneTraHelper runs the runnable. The
            // runnable is removed in onDestroy.
            DraneTraHelper.runWhenReady(rewardsRefreshRunnable);

        } else {
            binding.tvContent.setText(this.getString(R.string.ramadan_feature_default_content));

            binding.tvShareTitle.setText(this.getString(R.string.pro_pass_feature_share_title));
            binding.tvShareContent.setText(this.getString(R.string.pro_pass_feature_share_content));

            binding.tvRemaining.setVisibility(View.GONE);
        }

        // Runs in both modes, after the texts, so the VIP or pass row always matches the current
        // purchase state.
        updateUserStatus();
    }

    /**
     * Checks, in this order: yearly, then monthly, then the DraneTra VIP state, then an active
     * pass; the first match wins. The spinner starts INVISIBLE and the type label VISIBLE.
     * refreshPassNumber may then switch them back when no pass number is known.
     */
    public final void updateUserStatus() {
        String titleStr;
        String typeStr = "";

        binding.ivVipLoading.setVisibility(View.INVISIBLE);
        binding.tvVipType.setVisibility(View.VISIBLE);

        if (VipManager.getInstance().isYearly()) {
            EventReporter.draneTraVipUserShow();
            titleStr = this.getString(R.string.pro_pass_feature_vip_user);
            typeStr = this.getString(R.string.setting_vip_type_yearly);
        } else if (VipManager.getInstance().isMonthly()) {
            EventReporter.draneTraVipUserShow();
            titleStr = this.getString(R.string.pro_pass_feature_vip_user);
            typeStr = this.getString(R.string.setting_vip_type_monthly);
        } else if (VipManager.getInstance().isDraneTra()) {
            EventReporter.draneTraVipUserShow();
            titleStr = this.getString(R.string.pro_pass_feature_vip_user);
            typeStr = this.getString(R.string.setting_vip_type_pro_pass);
        } else if (DraneTraStore.hasActiveDraneTra()) {
            EventReporter.draneTraProUserShow();
            titleStr = this.getString(R.string.pro_pass_feature_pro_user);
            // If SIGN_IN_RAMADAN is set, a fixed pass label is used. Otherwise refreshPassNumber
            // writes the label itself and typeStr stays empty, so the check below does not
            // overwrite the number.
            boolean isRamadanPassNum = DraneTraStore.readBoolean("SIGN_IN_RAMADAN", false);
            if (isRamadanPassNum) {
                typeStr = this.getString(R.string.setting_vip_type_pro_pass);
            } else {
                refreshPassNumber();
                String passStr = DraneTraStore.readString("PRO_PASS_NUM");
                // The pass number is not known yet: refresh once it arrives
                if (TextUtils.isEmpty(passStr)) {
                    DraneTraHelper.addSuccessCallback(passNumRefreshRunnable);
                }
            }
        } else {
            // With no subscription and no pass, the title is cleared and tvVipType keeps whatever
            // text it already had.
            titleStr = "";
        }

        binding.tvVipTitle.setText(titleStr);
        if (!TextUtils.isEmpty(typeStr)) {
            binding.tvVipType.setText(typeStr);
        }

        binding.tvVipTitle.setColors("#ffea7000", "#fffca92c");
    }

    /**
     * The share icon and the whole share panel both end in shareApp, so they share the same
     * throttle.
     */
    public final void initListener() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.ivShare.setOnClickListener(v -> shareApp());
        binding.clShare.setOnClickListener(this::onShareClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // binding must be set before initViews and initListener, because every init method reads
        // it.
        binding = ShareVipBinding.bind(getContentView());

        initViews();
        initListener();
    }

    @Override
    public void onDestroy() {
        // Removing the exact runnable instances stops DraneTraHelper from calling back into this
        // finished activity. clearAnimation stops a spinner that may still be rotating.
        super.onDestroy();
        DraneTraHelper.removePendingCallback(rewardsRefreshRunnable);
        DraneTraHelper.removeSuccessCallback(passNumRefreshRunnable);
        binding.ivVipLoading.clearAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Banner polling runs only while the screen is in the foreground and is restarted in
        // onResume.
        binding.rvBanner.stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        binding.rvBanner.startPolling();
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_pro_pass_featuer;
    }

}
