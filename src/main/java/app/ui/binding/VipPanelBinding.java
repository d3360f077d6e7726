/*
 * Binds a ScrollView-rooted subscription panel with image, text, layout and recycler-view
 * children, keeping each in a public final field. bind runs 30 id lookups in a fixed order. It
 * returns a binding only when all succeed and otherwise throws a NullPointerException that names
 * the first id not found. The root is cast to ScrollView partway through the sequence and stored
 * twice, as rootView and scrollView, and getRoot hands back that same instance. Fields are matched
 * to constructor parameters purely by position.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.billing.AutoPollRecyclerView;

public final class VipPanelBinding {
    public final ScrollView rootView;

    /**
     * Filled from the auto_scroll_recycler_view id, so the field, the local variable in bind and
     * the id all differ. Search by the id when editing the layout.
     */
    public final AutoPollRecyclerView autoPollRecyclerView;

    public final ConstraintLayout clAdsLayout;

    public final ConstraintLayout clContentContainer;

    /**
     * Typed LinearLayout despite the cl prefix. The view under clContinue in the layout must be a
     * LinearLayout or a subclass, or bind throws ClassCastException.
     */
    public final LinearLayout clContinue;

    /**
     * Typed RelativeLayout. Changing the view class for clEditForFree in the layout needs a
     * matching change here, in the constructor and in bind.
     */
    public final RelativeLayout clEditForFree;

    public final FrameLayout flYearVipContainer;

    public final ImageView ivAdTitle;

    /**
     * Resolved from iv_btn_cancel. Ids in this panel mix underscore and camel-case styles, so each
     * field's exact id is spelled out in bind.
     */
    public final ImageView ivBtnCancel;

    public final ImageView ivGift;

    public final ImageView ivMonthSelectPoint;

    public final ImageView ivProBanner;

    public final ImageView ivVipIcon;

    public final ImageView ivYearSelectPoint;

    public final LinearLayout llMonthVipContainer;

    public final LinearLayout llYearVipContainer;

    /**
     * Declared as a plain View, so the rewardCoverView id accepts any view class.
     */
    public final View rewardCoverView;

    /**
     * Not looked up by id. It is the root cast to ScrollView, the same instance as rootView.
     */
    public final ScrollView scrollView;

    public final TextView tvAdContent;

    public final TextView tvBannerSubTitle;

    public final TextView tvBannerTitle;

    public final TextView tvBtnBuyContinue;

    public final TextView tvMonthlyVipPrice;

    public final TextView tvMonthlyVipTitle;

    public final TextView tvRestore;

    public final TextView tvSaveDiscount;

    public final TextView tvSubscriptionOption;

    public final TextView tvTipBestChoice;

    /**
     * The three yearly-plan price and total text fields share the TextView type and sit next to
     * each other in the constructor. Swapped arguments would compile and bind the wrong labels.
     */
    public final TextView tvYearlyVipMonthPrice;

    public final TextView tvYearlyVipPrice;

    public final TextView tvYearlyVipTitle;

    public final TextView tvYearlyVipTotal;

    public VipPanelBinding(@NonNull ScrollView rootView,
                           @NonNull AutoPollRecyclerView autoPollRecyclerView,
                           @NonNull ConstraintLayout clAdsLayout,
                           @NonNull ConstraintLayout clContentContainer,
                           @NonNull LinearLayout clContinue,
                           @NonNull RelativeLayout clEditForFree,
                           @NonNull FrameLayout flYearVipContainer,
                           @NonNull ImageView ivAdTitle,
                           @NonNull ImageView ivBtnCancel,
                           @NonNull ImageView ivGift,
                           @NonNull ImageView ivMonthSelectPoint,
                           @NonNull ImageView ivProBanner,
                           @NonNull ImageView ivVipIcon,
                           @NonNull ImageView ivYearSelectPoint,
                           @NonNull LinearLayout llMonthVipContainer,
                           @NonNull LinearLayout llYearVipContainer,
                           @NonNull View rewardCoverView,
                           @NonNull ScrollView scrollView,
                           @NonNull TextView tvAdContent,
                           @NonNull TextView tvBannerSubTitle,
                           @NonNull TextView tvBannerTitle,
                           @NonNull TextView tvBtnBuyContinue,
                           @NonNull TextView tvMonthlyVipPrice,
                           @NonNull TextView tvMonthlyVipTitle,
                           @NonNull TextView tvRestore,
                           @NonNull TextView tvSaveDiscount,
                           @NonNull TextView tvSubscriptionOption,
                           @NonNull TextView tvTipBestChoice,
                           @NonNull TextView tvYearlyVipMonthPrice,
                           @NonNull TextView tvYearlyVipPrice,
                           @NonNull TextView tvYearlyVipTitle,
                           @NonNull TextView tvYearlyVipTotal) {
        this.rootView = rootView;
        this.autoPollRecyclerView = autoPollRecyclerView;
        this.clAdsLayout = clAdsLayout;
        this.clContentContainer = clContentContainer;
        this.clContinue = clContinue;
        this.clEditForFree = clEditForFree;
        this.flYearVipContainer = flYearVipContainer;
        this.ivAdTitle = ivAdTitle;
        this.ivBtnCancel = ivBtnCancel;
        this.ivGift = ivGift;
        this.ivMonthSelectPoint = ivMonthSelectPoint;
        this.ivProBanner = ivProBanner;
        this.ivVipIcon = ivVipIcon;
        this.ivYearSelectPoint = ivYearSelectPoint;
        this.llMonthVipContainer = llMonthVipContainer;
        this.llYearVipContainer = llYearVipContainer;
        this.rewardCoverView = rewardCoverView;
        this.scrollView = scrollView;
        this.tvAdContent = tvAdContent;
        this.tvBannerSubTitle = tvBannerSubTitle;
        this.tvBannerTitle = tvBannerTitle;
        this.tvBtnBuyContinue = tvBtnBuyContinue;
        this.tvMonthlyVipPrice = tvMonthlyVipPrice;
        this.tvMonthlyVipTitle = tvMonthlyVipTitle;
        this.tvRestore = tvRestore;
        this.tvSaveDiscount = tvSaveDiscount;
        this.tvSubscriptionOption = tvSubscriptionOption;
        this.tvTipBestChoice = tvTipBestChoice;
        this.tvYearlyVipMonthPrice = tvYearlyVipMonthPrice;
        this.tvYearlyVipPrice = tvYearlyVipPrice;
        this.tvYearlyVipTitle = tvYearlyVipTitle;
        this.tvYearlyVipTotal = tvYearlyVipTotal;
    }

    /**
     * Returns the same ScrollView held by both rootView and scrollView.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static VipPanelBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Each break carries id to the code after the block. The success path leaves only through
        // the return at the block's end.
        missingId: {
            id = R.id.auto_scroll_recycler_view;
            // The generic findViewById result is narrowed to AutoPollRecyclerView here. A
            // different view class under this id throws ClassCastException instead of the
            // missing-view error.
            AutoPollRecyclerView autoScrollRecyclerView = rootView.findViewById(id);
            if (autoScrollRecyclerView == null) {
                break missingId;
            }

            id = R.id.clAdsLayout;
            ConstraintLayout clAdsLayout = rootView.findViewById(id);
            if (clAdsLayout == null) {
                break missingId;
            }

            // cl_content_container and clContinue are looked up one after the other yet follow
            // different naming styles. Each must match its layout id exactly.
            id = R.id.cl_content_container;
            ConstraintLayout clContentContainer = rootView.findViewById(id);
            if (clContentContainer == null) {
                break missingId;
            }

            id = R.id.clContinue;
            LinearLayout clContinue = rootView.findViewById(id);
            if (clContinue == null) {
                break missingId;
            }

            id = R.id.clEditForFree;
            RelativeLayout clEditForFree = rootView.findViewById(id);
            if (clEditForFree == null) {
                break missingId;
            }

            // fl_year_vip_container yields a FrameLayout, while ll_year_vip_container further down
            // yields a LinearLayout. They are separate ids feeding separate fields.
            id = R.id.fl_year_vip_container;
            FrameLayout flYearVipContainer = rootView.findViewById(id);
            if (flYearVipContainer == null) {
                break missingId;
            }

            id = R.id.ivAdTitle;
            ImageView ivAdTitle = rootView.findViewById(id);
            if (ivAdTitle == null) {
                break missingId;
            }

            id = R.id.iv_btn_cancel;
            ImageView ivBtnCancel = rootView.findViewById(id);
            if (ivBtnCancel == null) {
                break missingId;
            }

            id = R.id.ivGift;
            ImageView ivGift = rootView.findViewById(id);
            if (ivGift == null) {
                break missingId;
            }

            // The month select point is checked before iv_pro_banner and iv_year_select_point. If
            // several of these are absent, the month one is the one reported.
            id = R.id.iv_month_select_point;
            ImageView ivMonthSelectPoint = rootView.findViewById(id);
            if (ivMonthSelectPoint == null) {
                break missingId;
            }

            id = R.id.iv_pro_banner;
            ImageView ivProBanner = rootView.findViewById(id);
            if (ivProBanner == null) {
                break missingId;
            }

            id = R.id.ivVipIcon;
            ImageView ivVipIcon = rootView.findViewById(id);
            if (ivVipIcon == null) {
                break missingId;
            }

            id = R.id.iv_year_select_point;
            ImageView ivYearSelectPoint = rootView.findViewById(id);
            if (ivYearSelectPoint == null) {
                break missingId;
            }

            // Both containers are LinearLayout-typed lookups. If both are absent, the message
            // names ll_month_vip_container because it is checked first.
            id = R.id.ll_month_vip_container;
            LinearLayout llMonthVipContainer = rootView.findViewById(id);
            if (llMonthVipContainer == null) {
                break missingId;
            }

            id = R.id.ll_year_vip_container;
            LinearLayout llYearVipContainer = rootView.findViewById(id);
            if (llYearVipContainer == null) {
                break missingId;
            }

            id = R.id.rewardCoverView;
            View rewardCoverView = rootView.findViewById(id);
            if (rewardCoverView == null) {
                break missingId;
            }

            // The root cast sits between rewardCoverView and tvAdContent. A root that is not a
            // ScrollView throws here only after the first 16 lookups pass, and before any text
            // view is checked.
            ScrollView scrollView = (ScrollView) rootView;

            id = R.id.tvAdContent;
            TextView tvAdContent = rootView.findViewById(id);
            if (tvAdContent == null) {
                break missingId;
            }

            id = R.id.tv_banner_sub_title;
            TextView tvBannerSubTitle = rootView.findViewById(id);
            if (tvBannerSubTitle == null) {
                break missingId;
            }

            id = R.id.tv_banner_title;
            TextView tvBannerTitle = rootView.findViewById(id);
            if (tvBannerTitle == null) {
                break missingId;
            }

            id = R.id.tv_btn_buy_continue;
            TextView tvBtnBuyContinue = rootView.findViewById(id);
            if (tvBtnBuyContinue == null) {
                break missingId;
            }

            id = R.id.tv_monthly_vip_price;
            TextView tvMonthlyVipPrice = rootView.findViewById(id);
            if (tvMonthlyVipPrice == null) {
                break missingId;
            }

            id = R.id.tv_monthly_vip_title;
            TextView tvMonthlyVipTitle = rootView.findViewById(id);
            if (tvMonthlyVipTitle == null) {
                break missingId;
            }

            id = R.id.tvRestore;
            TextView tvRestore = rootView.findViewById(id);
            if (tvRestore == null) {
                break missingId;
            }

            id = R.id.tv_save_discount;
            TextView tvSaveDiscount = rootView.findViewById(id);
            if (tvSaveDiscount == null) {
                break missingId;
            }

            id = R.id.tv_subscription_option;
            TextView tvSubscriptionOption = rootView.findViewById(id);
            if (tvSubscriptionOption == null) {
                break missingId;
            }

            id = R.id.tv_tip_best_choice;
            TextView tvTipBestChoice = rootView.findViewById(id);
            if (tvTipBestChoice == null) {
                break missingId;
            }

            id = R.id.tv_yearly_vip_month_price;
            TextView tvYearlyVipMonthPrice = rootView.findViewById(id);
            if (tvYearlyVipMonthPrice == null) {
                break missingId;
            }

            id = R.id.tv_yearly_vip_price;
            TextView tvYearlyVipPrice = rootView.findViewById(id);
            if (tvYearlyVipPrice == null) {
                break missingId;
            }

            id = R.id.tv_yearly_vip_title;
            TextView tvYearlyVipTitle = rootView.findViewById(id);
            if (tvYearlyVipTitle == null) {
                break missingId;
            }

            // This is the last lookup. Only when tv_yearly_vip_total is found does control reach
            // the constructor call.
            id = R.id.tv_yearly_vip_total;
            TextView tvYearlyVipTotal = rootView.findViewById(id);
            if (tvYearlyVipTotal == null) {
                break missingId;
            }

            // Arguments follow the constructor's positional order. scrollView appears twice, once
            // for rootView and once for the scrollView field.
            return new VipPanelBinding(scrollView, autoScrollRecyclerView, clAdsLayout,
                    clContentContainer, clContinue, clEditForFree, flYearVipContainer, ivAdTitle,
                    ivBtnCancel, ivGift, ivMonthSelectPoint, ivProBanner, ivVipIcon, ivYearSelectPoint,
                    llMonthVipContainer, llYearVipContainer, rewardCoverView, scrollView, tvAdContent,
                    tvBannerSubTitle, tvBannerTitle, tvBtnBuyContinue, tvMonthlyVipPrice, tvMonthlyVipTitle,
                    tvRestore, tvSaveDiscount, tvSubscriptionOption, tvTipBestChoice, tvYearlyVipMonthPrice,
                    tvYearlyVipPrice, tvYearlyVipTitle, tvYearlyVipTotal);
        }
        // id still holds the value set just before the failed lookup, so the message names that
        // view rather than any later one in the sequence.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
