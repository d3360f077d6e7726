/*
 * Shows a paid-upgrade screen whose price tip, trial switch and analytics depend on one of two
 * randomly picked experiment groups. loadExperimentGroup runs from onPreCreate and sets
 * eventPrefix to h_ or i_, and every prefixed event name is built from that prefix. onCreate then
 * fills the price tip, with the bracketed price in bold, and hides the back button for two
 * seconds. The trial switch flips the selected state of two views, swaps the status and confirm
 * texts, and starts or stops the shine animation. Leaving through back opens the video editor with
 * the second model's file when that file exists, then closes this screen.
 */
package com.weltetec.xt.activity;

import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.ModelBean;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.common.RandomPicker;
import app.billing.EventReporter;
import com.weltetec.xt.manager.MediaSelection;
import com.weltetec.xt.util.AnimUtil;
import app.util.ClickThrottle;
import app.util.ThreadUtils;
import app.util.UriUtils;
import com.weltetec.xt.view.ProBannerView;

import java.io.File;

public class SplashProActivity extends BaseProActivity {
    @BindView(R.id.tv_pro_price_tip)
    TextView proPriceTipTv;
    @BindView(R.id.iv_free_trail_bg)
    ImageView freeTrialBgIv;
    @BindView(R.id.iv_free_trial_switch)
    ImageView freeTrialSwitchIv;
    @BindView(R.id.tv_pro_free_status)
    TextView freeTrialStatusTv;
    @BindView(R.id.iv_pro_bling)
    ImageView blingProIv;
    @BindView(R.id.tv_confirm)
    TextView confirmTv;
    @BindView(com.weltetec.moledetect.R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.view_video_banner)
    ProBannerView videoBannerView;
    @BindView(R.id.cl_pay_text)
    ConstraintLayout payTextCl;

    /**
     * Used in both the price tip and the trial confirm text, so the two always show the same
     * price; nothing in this class changes it.
     */
    private String priceText = "$19.99";

    private int experimentGroup = 0;    // 0-default; 1-video_banner ;
    /**
     * Prepended to analytics event names, so events from the two groups can be told apart; it
     * stays h_ until loadExperimentGroup runs.
     */
    private String eventPrefix = "h_";

    //启动动画
    private void animateBling(boolean enable) {
        if (enable) {
            // The shine moves from offset 0 to its own width plus the background width, for
            // example 40 + 300 = 340 px in 600 ms, so it crosses the whole background. Widths are
            // read at call time and are 0 before layout, which is why this is only called from the
            // click handler.
            int w = freeTrialBgIv.getWidth();
            int endMargin = blingProIv.getWidth() + w;
            AnimUtil.startTranslateXAnim(blingProIv, 0.0F, endMargin, 600);
        } else {
            blingProIv.clearAnimation();
        }
    }
//启动后显示返回按钮
    private void delayShowBackButton() {
        // INVISIBLE rather than GONE keeps the button's layout space, so nothing shifts when it
        // appears.
        backIv.setVisibility(View.INVISIBLE);
        ThreadUtils.runOnUiThreadDelayed(() -> {
            // Skips the update when the screen was closed within the 2 s delay.
            if (isActivityDestroyed()) {
                // 活动已经销毁
                return;
            }
            backIv.setVisibility(View.VISIBLE);
        }, 2000L);
    }

    //加载实验组
    private void loadExperimentGroup() {
        // Each group has an equal chance if randomPick is uniform; a value other than 0 or 1 would
        // leave eventPrefix unchanged.
        experimentGroup = RandomPicker.randomPick(new int[]{0, 1});
        if (experimentGroup == 0) {
            eventPrefix = "h_";
        } else if (experimentGroup == 1) {
            eventPrefix = "i_";
        }
    }
    //设置价钱
    private void refreshPriceViews() {
        updatePriceTip();
        onProInit();
    }
    //更新价钱提示，价格在文案中用 [ ] 标出
    private void updatePriceTip() {
        // Bracket positions are taken before the brackets are stripped, so the start index is
        // where the price's first character sits afterwards. For example, in "Pay [$19.99]" the
        // start is 4, which is where '$' sits once "[" is removed. The end is clamped to the last
        // index of the stripped text.
        String price = priceText;
        String tip = String.format(getString(R.string.splash_pro_price_tip), price);
        int priceStart = tip.indexOf("[");
        int priceEnd = tip.indexOf("]");
        tip = tip.replace("[", "");  //去除占位符
        tip = tip.replace("]", "");  //去除占位符
        priceEnd = Math.min(tip.length() - 1, priceEnd);


        SpannableString str = new SpannableString(tip);
        // Bold is applied only when both brackets are found in order. A missing "[" gives a start
        // of -1, and a missing "]" gives an end of -1, so in either case the tip shows as plain
        // text.
        if (priceStart < priceEnd && priceStart >= 0) {
            //进行文本加粗
            str.setSpan(new StyleSpan(Typeface.BOLD), priceStart, priceEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        proPriceTipTv.setText(str);
    }

    private void initView() {
        // This is reached after loadExperimentGroup, so the event below already carries the group
        // prefix.
        refreshPriceViews();
        delayShowBackButton();

        EventReporter.report(eventPrefix + "splashpage_yearly_free_off", "4.8.0");

    }

    // success
    @Override
    protected void onSuccessAction(int action) {
        // Action 2 logs a prefixed event through the inherited logPrefix, then the unprefixed one;
        // action 3 logs only the unprefixed one; any other action logs nothing.
        if (action == 3) {
            EventReporter.report("splashpage_success_pop", "3.9.0");
        } else if (action == 2) {
            if (!TextUtils.isEmpty(eventPrefix)) {
                EventReporter.logEventWithPrefix(logPrefix, eventPrefix + "splashpage_success_ok", "3.9.0");
            }
            EventReporter.report("splashpage_success_ok", "3.9.0");
        }
    }
    @Override
    protected void onFailureAction(int action) {
        // On failure action 4 the confirm handler runs as if the user had tapped it; every other
        // failure action is ignored.
        if (action == 4) {
            clickConfirm();
        }
    }


    @Override
    protected void initContent() {
        logSuffix = "splashpage";
    }
    //上报购物内容
    @Override
    protected void reportUnlockSuccess() {
        // The base reporting runs first; this class then adds group-prefixed copies of the success
        // event and of each unlock log.
        super.reportUnlockSuccess();

        if (!TextUtils.isEmpty(eventPrefix)) {
            EventReporter.logUnlockEventWithPrefix(logPrefix, eventPrefix + "splashpage_success", "3.9.0");
        }
        if (unlockLogs != null && !TextUtils.isEmpty(eventPrefix)) {
            for (String log : unlockLogs) {
                EventReporter.logUnlockEventWithPrefix(logPrefix, eventPrefix + log, "3.9.0");
            }
        }
        // The monthly product gets one extra unlock event, sent both prefixed and plain.
        if ("com.cherisher.face.beauty.editor.month".equals(productId)) {
            if (!TextUtils.isEmpty(eventPrefix)) {
                EventReporter.logUnlockEventWithPrefix(logPrefix, eventPrefix + "splashpage_monthly_unlock", "3.9.0");
            }
            EventReporter.logUnlockEvent("splashpage_monthly_unlock", "3.9.0");
        }
    }

    @OnClick
    public void clickBack() {
        // A press within 400 ms of the last accepted click returns at once and does not even
        // finish the screen.
        if (!ClickThrottle.checkClickInterval(400L)) {
            return;
        }
        // The model list must hold at least two entries, or get(1) throws.
        ModelBean modelBean = MediaSelection.getModels().get(1);

        File f = new File(modelBean.path);
        // When the file is missing, the editor is skipped and the screen just finishes.
        if (f.exists()) {
            Uri uri = Uri.fromFile(f);
            String uriStr = uri.toString();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The URI string goes to the context-and-Uri overload when UriUtils treats it as a URI
            // path, and to the plain path overload otherwise.
            if (UriUtils.isUriPath(uriStr)) {
                retriever.setDataSource(this, Uri.parse(uriStr));
            } else {
                retriever.setDataSource(uriStr);
            }
            // Width, height and rotation must all be present as numbers; a missing key makes
            // extractMetadata return null, and parseInt then throws.
            int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int deg = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            // The edit size starts equal to the source size, with rotation kept separately in
            // degree.
            VideoEditMedia media = new VideoEditMedia(uriStr, uriStr, true, true);
            media.width = w;
            media.height = h;
            media.editWidth = w;
            media.editHeight = h;
            media.degree = deg;


            VideoEditActivity.launch(this, media, null);

        }

        // Runs whether or not the editor was launched, so back always leaves this screen once the
        // throttle lets the press through.
        finish();
    }


    @OnClick
        //点击回调
    void clickConfirm() {
        if (!ClickThrottle.checkClickInterval(800L)) {
        }
    }


    //点击开关试用
    @OnClick
    void clickTrialSwitch() {
        if (!ClickThrottle.checkClick()) {
            return;
        }

        // The new state is the opposite of the switch's current selected state. Switch and
        // background are given the same state so their selectors stay in step.
        boolean enable = !freeTrialSwitchIv.isSelected();
        freeTrialSwitchIv.setSelected(enable);
        freeTrialBgIv.setSelected(enable);
        String freeTrialStatusTxt = getString(
                enable ? R.string.splash_pro_free_trial_enable : R.string.splash_pro_free_trial_unable
        );
        freeTrialStatusTv.setText(freeTrialStatusTxt);
        // With the trial on, the confirm text includes priceText; with it off, it falls back to
        // the plain confirm string.
        String confirmTxt = enable ? String.format(getString(R.string.trial_yearly_confirm), priceText) : getString(R.string.pro_confirm);
        confirmTv.setText(confirmTxt);

        animateBling(enable);

        // Only group 1 swaps the pay text block and the video banner; group 0 leaves both as laid
        // out.
        if (experimentGroup == 1) {
            payTextCl.setVisibility(enable ? View.VISIBLE : View.GONE);
            videoBannerView.setVisibility(enable ? View.GONE : View.VISIBLE);
        }

        //开启或关闭 yearly free trial 的点击
        if (enable) {
            EventReporter.report(eventPrefix + "splashpage_yearly_free_off", "4.8.0");
        } else {
            EventReporter.report(eventPrefix + "splashpage_yearly_free_on", "4.8.0");
        }
    }

    //返回监听
    @Override
    public void onBackPressed() {
        // isShown is false until the delayed task makes the button visible, so back presses in the
        // first two seconds do nothing.
        if (backIv.isShown()) {
            clickBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, because initView reads the bound views.
        initView();
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_splash_pro;
    }

    @Override
    protected void logEnterEvents() {
        super.logEnterEvents();
        // Each enter log is sent again with the group prefix, provided the prefix is not empty;
        // the prefixed enter event below is reported either way.
        if (enterLogs != null) {
            for (String enterLog : enterLogs) {
                if (!TextUtils.isEmpty(eventPrefix)) {
                    EventReporter.logEventWithPrefix(logPrefix, eventPrefix + enterLog, "3.9.0");
                }
            }
        }
        EventReporter.report(eventPrefix + "splashpage_enter", "3.9.0");
    }

    @Override
    protected void onPreInit() {
        super.onPreInit();

    }

    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        // Picks the group after the base pre-create step, before initView and logEnterEvents read
        // eventPrefix.
        loadExperimentGroup();
    }

}
