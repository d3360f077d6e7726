/*
 * Gathers the settings screen's views into final fields. bind looks up 35 required children of the
 * given root one after another and breaks out at the first ID that has no view. When all are
 * found, bind casts the root to ConstraintLayout and passes everything to the constructor in one
 * call. A few IDs are read from packages other than com.cherisher.face.beauty.editor, so the
 * layout must carry those exact values. A missing view ends in a NullPointerException naming the
 * resource of the first absent ID, so a caller gets either a fully filled binding or an exception.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.GradientTextView;

/**
 * Holds 36 final view references: root plus one per lookup in bind. This class has no getter, so
 * callers read the root through the public root field.
 */
public final class SettingsBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final RelativeLayout adLayout;

    @NonNull
    public final ConstraintLayout clCamera;

    @NonNull
    public final ConstraintLayout clMultiBody;

    @NonNull
    public final ConstraintLayout clTopBar;

    @NonNull
    public final ConstraintLayout clVipArea;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivBody;

    @NonNull
    public final ImageView ivCamera;

    @NonNull
    public final ImageView ivStarIcon;

    @NonNull
    public final ImageView ivVipBanner;

    @NonNull
    public final ImageView ivVipIcon;

    @NonNull
    public final ImageView ivVipLoading;

    @NonNull
    public final LinearLayout llBottomArea;

    @NonNull
    public final LinearLayout llCleanCache;

    @NonNull
    public final LinearLayout llFeedback;

    @NonNull
    public final LinearLayout llPrivacyOption;

    @NonNull
    public final LinearLayout llDraneTra;

    @NonNull
    public final LinearLayout llRateUs;

    @NonNull
    public final LinearLayout llResourceCenter;

    @NonNull
    public final LinearLayout llRestore;

    @NonNull
    public final LinearLayout llShare;

    @NonNull
    public final LinearLayout llTutorial;

    @NonNull
    public final LinearLayout llVip;

    @NonNull
    public final SwitchCompat switchView;

    @NonNull
    public final TextView tvCpu;

    @NonNull
    public final TextView tvLogin;

    @NonNull
    public final TextView tvMemorySize;

    @NonNull
    public final TextView tvModel;

    @NonNull
    public final TextView tvMultiBody;

    @NonNull
    public final TextView tvDraneTra;

    @NonNull
    public final TextView tvVersion;

    @NonNull
    public final TextView tvVip;

    @NonNull
    public final TextView tvVipFeature;

    @NonNull
    public final GradientTextView tvVipTitle;

    @NonNull
    public final TextView tvVipType;

    public SettingsBinding(@NonNull ConstraintLayout rootView, @NonNull RelativeLayout adLayout,
            @NonNull ConstraintLayout clCamera, @NonNull ConstraintLayout clMultiBody,
            @NonNull ConstraintLayout clTopBar, @NonNull ConstraintLayout clVipArea,
            @NonNull ImageView ivBack, @NonNull ImageView ivBody, @NonNull ImageView ivCamera,
            @NonNull ImageView ivStarIcon, @NonNull ImageView ivVipBanner, @NonNull ImageView ivVipIcon,
            @NonNull ImageView ivVipLoading, @NonNull LinearLayout llBottomArea, @NonNull LinearLayout llCleanCache,
            @NonNull LinearLayout llFeedback, @NonNull LinearLayout llPrivacyOption, @NonNull LinearLayout llDraneTra,
            @NonNull LinearLayout llRateUs, @NonNull LinearLayout llResourceCenter, @NonNull LinearLayout llRestore,
            @NonNull LinearLayout llShare, @NonNull LinearLayout llTutorial, @NonNull LinearLayout llVip,
            @NonNull SwitchCompat switchView, @NonNull TextView tvCpu, @NonNull TextView tvLogin,
            @NonNull TextView tvMemorySize, @NonNull TextView tvModel, @NonNull TextView tvMultiBody,
            @NonNull TextView tvDraneTra, @NonNull TextView tvVersion, @NonNull TextView tvVip,
            @NonNull TextView tvVipFeature, @NonNull GradientTextView tvVipTitle, @NonNull TextView tvVipType) {
        this.root = rootView;
        this.adLayout = adLayout;
        this.clCamera = clCamera;
        this.clMultiBody = clMultiBody;
        this.clTopBar = clTopBar;
        this.clVipArea = clVipArea;
        this.ivBack = ivBack;
        this.ivBody = ivBody;
        this.ivCamera = ivCamera;
        this.ivStarIcon = ivStarIcon;
        this.ivVipBanner = ivVipBanner;
        this.ivVipIcon = ivVipIcon;
        this.ivVipLoading = ivVipLoading;
        this.llBottomArea = llBottomArea;
        this.llCleanCache = llCleanCache;
        this.llFeedback = llFeedback;
        this.llPrivacyOption = llPrivacyOption;
        this.llDraneTra = llDraneTra;
        this.llRateUs = llRateUs;
        this.llResourceCenter = llResourceCenter;
        this.llRestore = llRestore;
        this.llShare = llShare;
        this.llTutorial = llTutorial;
        this.llVip = llVip;
        this.switchView = switchView;
        this.tvCpu = tvCpu;
        this.tvLogin = tvLogin;
        this.tvMemorySize = tvMemorySize;
        this.tvModel = tvModel;
        this.tvMultiBody = tvMultiBody;
        this.tvDraneTra = tvDraneTra;
        this.tvVersion = tvVersion;
        this.tvVip = tvVip;
        this.tvVipFeature = tvVipFeature;
        this.tvVipTitle = tvVipTitle;
        this.tvVipType = tvVipType;
    }

    /**
     * Each findViewById call searches the root and its descendants. Its generic result takes the
     * local variable's type, so a view of another class under a listed ID throws
     * ClassCastException at that assignment instead of being reported as missing.
     */
    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is set before each lookup and is read only on the exit path, so it must always
            // hold the ID of the lookup just attempted; a new lookup added without this assignment
            // would report the wrong resource.
            id = R.id.ad_layout;
            RelativeLayout adLayout = rootView.findViewById(id);
            // break leaves the labeled block, skipping the remaining lookups and the return, and
            // lands on the exception below the block.
            if (adLayout == null) {
                break missingId;
            }

            id = R.id.clCamera;
            ConstraintLayout clCamera = rootView.findViewById(id);
            if (clCamera == null) {
                break missingId;
            }

            id = R.id.clMultiBody;
            ConstraintLayout clMultiBody = rootView.findViewById(id);
            if (clMultiBody == null) {
                break missingId;
            }

            // This ID and ivCamera's are read from com.prilaren.album.R instead of this app's R
            // class. The views in this layout must carry those values.
            id = com.prilaren.album.R.id.clTopBar;
            ConstraintLayout clTopBar = rootView.findViewById(id);
            if (clTopBar == null) {
                break missingId;
            }

            id = R.id.clVipArea;
            ConstraintLayout clVipArea = rootView.findViewById(id);
            if (clVipArea == null) {
                break missingId;
            }

            // Order matters only for reporting: when several views are absent, whichever comes
            // first in this sequence is the one named.
            id = R.id.ivBack;
            ImageView ivBack = rootView.findViewById(id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivBody;
            ImageView ivBody = rootView.findViewById(id);
            if (ivBody == null) {
                break missingId;
            }

            id = com.prilaren.album.R.id.ivCamera;
            ImageView ivCamera = rootView.findViewById(id);
            if (ivCamera == null) {
                break missingId;
            }

            id = R.id.ivStarIcon;
            ImageView ivStarIcon = rootView.findViewById(id);
            if (ivStarIcon == null) {
                break missingId;
            }

            id = R.id.ivVipBanner;
            ImageView ivVipBanner = rootView.findViewById(id);
            if (ivVipBanner == null) {
                break missingId;
            }

            id = R.id.ivVipIcon;
            ImageView ivVipIcon = rootView.findViewById(id);
            if (ivVipIcon == null) {
                break missingId;
            }

            id = R.id.ivVipLoading;
            ImageView ivVipLoading = rootView.findViewById(id);
            if (ivVipLoading == null) {
                break missingId;
            }

            id = R.id.llBottomArea;
            LinearLayout llBottomArea = rootView.findViewById(id);
            if (llBottomArea == null) {
                break missingId;
            }

            id = R.id.llCleanCache;
            LinearLayout llCleanCache = rootView.findViewById(id);
            if (llCleanCache == null) {
                break missingId;
            }

            id = R.id.llFeedback;
            LinearLayout llFeedback = rootView.findViewById(id);
            if (llFeedback == null) {
                break missingId;
            }

            // ID spellings mix snake_case and camelCase and do not always match the field names;
            // for example, ll_privacy_option feeds llPrivacyOption. Renaming an ID in the layout
            // needs the same change here, while renaming a field does not.
            id = R.id.ll_privacy_option;
            LinearLayout llPrivacyOption = rootView.findViewById(id);
            if (llPrivacyOption == null) {
                break missingId;
            }

            id = R.id.llDraneTra;
            LinearLayout llDraneTra = rootView.findViewById(id);
            if (llDraneTra == null) {
                break missingId;
            }

            id = R.id.llRateUs;
            LinearLayout llRateUs = rootView.findViewById(id);
            if (llRateUs == null) {
                break missingId;
            }

            id = R.id.ll_resource_center;
            LinearLayout llResourceCenter = rootView.findViewById(id);
            if (llResourceCenter == null) {
                break missingId;
            }

            id = R.id.llRestore;
            LinearLayout llRestore = rootView.findViewById(id);
            if (llRestore == null) {
                break missingId;
            }

            id = R.id.llShare;
            LinearLayout llShare = rootView.findViewById(id);
            if (llShare == null) {
                break missingId;
            }

            id = R.id.llTutorial;
            LinearLayout llTutorial = rootView.findViewById(id);
            if (llTutorial == null) {
                break missingId;
            }

            id = R.id.llVip;
            LinearLayout llVip = rootView.findViewById(id);
            if (llVip == null) {
                break missingId;
            }

            // The view under this ID must be a SwitchCompat or a subclass, or the typed assignment
            // fails. bind only finds the view and never sets its checked state or listeners.
            id = R.id.switchView;
            SwitchCompat switchView = rootView.findViewById(id);
            if (switchView == null) {
                break missingId;
            }

            // tv_cpu, tv_memory_size and tv_model use snake_case IDs beside camelCase ones such as
            // tvLogin, so each spelling must match the layout exactly.
            id = R.id.tv_cpu;
            TextView tvCpu = rootView.findViewById(id);
            if (tvCpu == null) {
                break missingId;
            }

            id = R.id.tvLogin;
            TextView tvLogin = rootView.findViewById(id);
            if (tvLogin == null) {
                break missingId;
            }

            id = R.id.tv_memory_size;
            TextView tvMemorySize = rootView.findViewById(id);
            if (tvMemorySize == null) {
                break missingId;
            }

            id = R.id.tv_model;
            TextView tvModel = rootView.findViewById(id);
            if (tvModel == null) {
                break missingId;
            }

            id = R.id.tvMultiBody;
            TextView tvMultiBody = rootView.findViewById(id);
            if (tvMultiBody == null) {
                break missingId;
            }

            id = R.id.tvDraneTra;
            TextView tvDraneTra = rootView.findViewById(id);
            if (tvDraneTra == null) {
                break missingId;
            }

            // Read from com.weltetec.moledetect.R, unlike the IDs around it.
            id = com.weltetec.moledetect.R.id.tv_version;
            TextView tvVersion = rootView.findViewById(id);
            if (tvVersion == null) {
                break missingId;
            }

            id = R.id.tvVip;
            TextView tvVip = rootView.findViewById(id);
            if (tvVip == null) {
                break missingId;
            }

            id = R.id.tvVipFeature;
            TextView tvVipFeature = rootView.findViewById(id);
            if (tvVipFeature == null) {
                break missingId;
            }

            // The view under tvVipTitle must be a GradientTextView, not a plain TextView, or the
            // typed assignment throws ClassCastException.
            id = R.id.tvVipTitle;
            GradientTextView tvVipTitle = rootView.findViewById(id);
            if (tvVipTitle == null) {
                break missingId;
            }

            // Last lookup in the chain; any view appended after it must also set id and break on
            // null, or the binding could hold a null field despite its @NonNull annotation.
            id = R.id.tvVipType;
            TextView tvVipType = rootView.findViewById(id);
            if (tvVipType == null) {
                break missingId;
            }

            // Reached only when all 35 lookups found a view. The root is cast to ConstraintLayout
            // only here, so a root of another type throws ClassCastException after every lookup
            // has run. A root of another type that also lacks a child reports the missing child
            // instead.
            return new SettingsBinding((ConstraintLayout) rootView, adLayout, clCamera, clMultiBody, clTopBar,
                    clVipArea, ivBack, ivBody, ivCamera, ivStarIcon, ivVipBanner, ivVipIcon, ivVipLoading,
                    llBottomArea, llCleanCache, llFeedback, llPrivacyOption, llDraneTra, llRateUs, llResourceCenter,
                    llRestore, llShare, llTutorial, llVip, switchView, tvCpu, tvLogin, tvMemorySize, tvModel, tvMultiBody,
                    tvDraneTra, tvVersion, tvVip, tvVipFeature, tvVipTitle, tvVipType);
        }
        // id still holds the first absent ID in lookup order. For example, if tvLogin and tvVip
        // are both missing, the message names tvLogin's resource in package:type/entry form, since
        // the chain broke there before tvVip was looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
