package com.prilaren.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.feedback.refund.model.WechatRefund;

import app.base.feedback.refund.FeedbackTracker;
import app.util.SharedPrefsManager;

/**
 * The refund request form: the order, the account to refund to and the reason. Opened with
 * FROM_TYPE 1 and WX_REFUND it shows that request and sends it again changed; a sent request ends
 * the screen with RESULT_OK.
 */
public class RefundFormActivity extends Activity {
    public EditText orderInput;
    public EditText accountInput;
    public EditText reasonInput;
    public WechatRefund refund;
    public boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_form);
        orderInput = findViewById(R.id.et_refund_order);
        accountInput = findViewById(R.id.et_refund_account);
        reasonInput = findViewById(R.id.et_refund_reason);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_refund_submit).setOnClickListener(v -> submit());
        refund = getIntent().getIntExtra("FROM_TYPE", 0) == 1 ? (WechatRefund) getIntent().getSerializableExtra("WX_REFUND") : null;
        if (refund == null) {
            refund = new WechatRefund();
        } else {
            orderInput.setText(refund.orderId);
            accountInput.setText(refund.account);
            reasonInput.setText(refund.reason);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /** The order and the account are needed; the request then goes to support. */
    public void submit() {
        String order = orderInput.getText().toString().trim();
        String account = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(order) || TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.refund_form_incomplete, Toast.LENGTH_SHORT).show();
            return;
        }
        refund.orderId = order;
        refund.account = account;
        refund.reason = reasonInput.getText().toString().trim();
        refund.time = System.currentTimeMillis();
        FeedbackTracker.getInstance().submitRefund(refund, ok -> runOnUiThread(() -> {
            if (destroyed) {
                return;
            }
            if (ok) {
                // The chat's refund entry (FeedbackActivity.loadRefundEntry) shows once a request was sent.
                SharedPrefsManager.getInstance().getSharedPreferences("SP_NAME", MODE_PRIVATE).edit().putBoolean("SHOW_REFUND_ENTRY", true).apply();
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
