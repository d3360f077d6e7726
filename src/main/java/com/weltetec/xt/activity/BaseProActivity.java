/*
 * Base for purchase screens. onCreate reads an optional ProParams extra into log lists, a log
 * prefix and a source code. It then runs the onPreInit hook, the subclass's initContent, and the
 * enter-event reports, in that order. purchase stores the product id and starts a VipManager
 * payment; its result is posted to the UI thread as a success or failure dialog. Each dialog
 * reports events and calls the subclass's onSuccessAction or onFailureAction with an operation
 * code. VipManager resources are released when the activity pauses while finishing.
 */
package com.weltetec.xt.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.ProParams;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.dialog.ProFailDialog;
import com.weltetec.xt.dialog.ProSuccessDialog;
import app.util.ScreenUtils;

import java.util.IllegalFormatException;
import java.util.List;

public abstract class BaseProActivity extends BaseActivity {
    protected List<String> enterLogs;
    protected List<String> unlockLogs;
    protected List<String> unlockTypeLogs;
    protected ProParams proParams;
    protected int from;

    // 日志相关
    protected String logPrefix = "";
    protected String logSuffix = "";

    protected String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so subclasses can act before anything BaseActivity sets up.
        onPreCreate();

        super.onCreate(savedInstanceState);
        // The extra may be absent. Each derived field then falls back to its default: null log
        // lists, an empty prefix, and from = 0.
        this.proParams = getIntent().getParcelableExtra("proParams");
        enterLogs = this.proParams != null ? this.proParams.enterLogs : null;
        unlockLogs = this.proParams != null ? this.proParams.unlockLogs : null;
        unlockTypeLogs = this.proParams != null ? this.proParams.unlockTypeLogs : null;
        logPrefix = this.proParams != null ? this.proParams.logPrefix : null;
        // ProParams may carry a null prefix, so the prefix is normalised to "" before it is passed
        // to EventReporter.
        if (logPrefix == null) {
            logPrefix = "";
        }
        from = this.proParams != null ? this.proParams.from : 0;

        onPreInit();

        initContent();

        logEnterEvents();
    }

    protected void onPreCreate() {
    }

    protected void onPreInit() {
    }

    protected abstract void initContent();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases only when the activity is finishing, so a pause for backgrounding keeps the
        // VipManager resources alive.
        if (isFinishing()) {
            release();
        }
    }

    protected void release() {
        VipManager.getInstance().releaseResources();
    }

    protected void onProInit() {
    }

    protected void showFailureDialog(String tip) {
        ProFailDialog failDialog = new ProFailDialog(BaseProActivity.this);
        failDialog.setSize(ScreenUtils.dpToPx(260.0f), ScreenUtils.dpToPx(220.0f));
        failDialog.setImageRes(R.drawable.pro_pop_image_fail);
        failDialog.setTitle(getString(R.string.pro_failed_title));
        failDialog.setTip(getString(R.string.pro_failed_tip));
        failDialog.setCancelText(getString(R.string.pro_failed_cancel));
        failDialog.setConfirmText(getString(R.string.pro_failed_again));
        failDialog.setCancelOnTouchOutside(true);
        failDialog.setListener(new ProFailDialog.FailListener() {
            @Override
            public void onLater() {
                // Operation codes passed to subclasses: 3 = failure dialog shown, 4 = try again, 5
                // = later, 2 = success dialog dismissed.
                onFailureAction(5);
                EventReporter.report(logPrefix, logSuffix + "_failure_later", "1.6.0");
            }

            @Override
            public void onAgain() {
                onFailureAction(4);
                EventReporter.report(logPrefix, logSuffix + "_failure_again", "1.6.0");
            }
        });
        failDialog.show();
        onFailureAction(3);
        EventReporter.report(logPrefix, logSuffix + "_failure_pop", "1.6.0");
    }

    protected abstract void onFailureAction(int operationType);

    protected void showSuccessDialog() {
        ProSuccessDialog successDialog = new ProSuccessDialog(this);
        successDialog.setTip(getString(R.string.pro_suc_tip));
        // Any dismissal of the success dialog navigates back, then reports success action 2.
        successDialog.setOnDismissListener(dialog -> {
            onBackPressed();
            onSuccessAction(2);
            EventReporter.report(logPrefix, logSuffix + "_success_ok", "1.6.0");
        });
        successDialog.show();
        EventReporter.report(logPrefix, logSuffix + "_success_pop", "1.6.0");
        // Unlock events are reported as soon as the dialog is shown, not when the user dismisses
        // it.
        reportUnlockSuccess();
    }

    protected abstract void onSuccessAction(int operationType);

    protected void purchase(String productId) {
        // A null or empty id returns without starting payment and leaves the stored productId
        // unchanged.
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        this.productId = productId;
        VipManager.getInstance().pay(this, productId, new VipManager.PayCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, String tip) {
                // The callback may arrive after the screen is gone, so a destroyed activity is
                // skipped before anything is posted to the UI thread.
                if (isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(() -> {
                    if (success) {
                        showSuccessDialog();
                    } else {
                        showFailureDialog(tip);
                    }
                });
            }
        });

        // 点击Pay
        if (from == 1
                || from == 2
                || from == 5
                || from == 3) {
            EventReporter.logSimpleEvent("pay_click", "3.4.2");
        }
    }

    protected void reportUnlockSuccess() {
        EventReporter.logSingleEvent(logPrefix, logSuffix + "_success", "1.6.0");
        if (unlockLogs != null) {
            for (String log : unlockLogs) {
                EventReporter.logSingleEvent(logPrefix, log, "1.1.0");
            }
        }

        // subscribeType stays null for any product other than the two known ids, and the
        // type-specific loop below is then skipped.
        String subscribeType = null;
        if ("com.cherisher.face.beauty.editor.month".equals(productId)) {
            EventReporter.logSingleEvent(logPrefix, logSuffix + "_monthly_unlock",
                    "1.1.0");
            EventReporter.logSimpleEvent("pay_monthly_unlock", "3.4.0");
            subscribeType = "monthly";
        } else if ("com.cherisher.face.beauty.editor.year".equals(productId)) {
            EventReporter.logSingleEvent(logPrefix, logSuffix + "_yearly_unlock",
                    "1.1.0");
            EventReporter.logSimpleEvent("pay_yearly_unlock", "3.4.0");
            if ("com.cherisher.face.beauty.editor.year".equals(productId)) {
                EventReporter.logSimpleEvent("paypage_yearly_normal_unlock", "3.4.0");
            }
            subscribeType = "yearly";
        }
        if (unlockTypeLogs != null && !TextUtils.isEmpty(subscribeType)) {
            for (String log : unlockTypeLogs) {
                try {
                    // Each entry is a format pattern filled with the subscription type; for
                    // example, "unlock_%s" becomes "unlock_monthly". A malformed pattern is caught
                    // per entry, so the remaining entries are still logged.
                    EventReporter.logSingleEvent(logPrefix, String.format(log, subscribeType), "1.9.0");
                } catch (IllegalFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void logEnterEvents() {
        // Runs after initContent, so a logSuffix set by subclass hooks during creation is already
        // in place here.
        EventReporter.report(logPrefix, logSuffix + "_enter", "1.1.0");
        if (enterLogs != null) {
            for (String s : enterLogs) {
                EventReporter.report(logPrefix, s, "1.1.0");
            }
        }
    }

}
