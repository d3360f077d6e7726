/*
 * FAQ screen. It sets up a vertical RecyclerView with a FaqAdapter, loads the FAQ list on a
 * background thread, and hands the list to the adapter on the UI thread. Adapter item callbacks
 * log a per-item click event. The email link opens a FeedbackDialog whose copy actions are logged
 * too.
 */
package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.FAQBean;
import app.billing.EventReporter;
import com.weltetec.xt.manager.config.FaqManager;
import com.weltetec.xt.dialog.FeedbackDialog;
import app.util.ClickThrottle;
import app.util.ThreadUtils;
import com.weltetec.xt.adapter.FaqAdapter;

import java.util.List;

public class FaqActivity extends BaseActivity {
    @BindView(R.id.rv_qa)
    RecyclerView qaRv;

    private FaqAdapter qaAdapter;

    /**
     * The event name is built from the item id; for example, id 3 logs "settings_contact3".
     */
    private final FaqAdapter.ItemListener adapterListener = (position, item) -> {
        EventReporter.logClickEvent("settings_contact" + item.id, "2.9.0");
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_faq;
    }

    private void initView() {
        this.qaAdapter = new FaqAdapter();
        this.qaAdapter.setListener(adapterListener);
        qaRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
            false));
        ((SimpleItemAnimator) qaRv.getItemAnimator()).setSupportsChangeAnimations(false);
        qaRv.setAdapter(qaAdapter);

        ThreadUtils.execute(() -> {
            List<FAQBean> faqBeans = FaqManager.getFaqList();
            // Checked both before posting and inside the UI runnable, because the activity can be
            // destroyed between the two.
            if (isActivityDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (isActivityDestroyed()) {
                    return;
                }
                // The adapter stays empty until this post runs.
                qaAdapter.setData(faqBeans);
            });
        });
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FaqActivity.class);
        activity.startActivity(intent);
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        // Uses ClickThrottle's default interval, unlike the explicit intervals used elsewhere.
        if (!ClickThrottle.isAllowed()) return;
        onBackPressed();
    }

    @OnClick(R.id.tv_email_address)
    void clickEmail() {
        if (!ClickThrottle.isAllowed(800L)) {
            return;
        }
        FeedbackDialog feedbackDialog = new FeedbackDialog(this);
        feedbackDialog.setListener(new FeedbackDialog.CopyListener() {
            @Override
            public void onEmailCopied() {
                EventReporter.logClickEvent("settings_feedback_email_copied", "2.9.0");
            }

            @Override
            public void onTitleCopied() {
                EventReporter.logClickEvent("settings_feedback_title_copied", "2.9.0");
            }
        });
        feedbackDialog.show();
        // Each tap logs two events, one for the email and one for feedback.
        EventReporter.logClickEvent("settings_contact_email", "2.9.0");
        EventReporter.logClickEvent("settings_contact_feedback", "2.9.0");
    }
}
