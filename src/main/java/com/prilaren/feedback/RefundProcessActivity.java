/*
 * Shows the refund progress list and opens RefundFormActivity either for a new refund or for an
 * entry tapped in the list. onCreate runs initViews, initListeners and loadProgress in that order,
 * because the listeners attach to the views and adapter that initViews creates. Both form launches
 * use request code 1001, and a RESULT_OK return for that code closes this screen.
 */
package com.prilaren.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.http.response.ListRefundProgressResponse;
import com.prilaren.feedback.refund.model.WechatRefund;

import com.cherisher.face.beauty.editor.R;
import app.base.callback.ResultCallback;
import app.base.feedback.refund.FeedbackTracker;
import app.base.feedback.refund.RefundProgressAdapter;

public class RefundProcessActivity extends Activity {

    public ImageView backButton;
    public RecyclerView recyclerView;
    public TextView newRefundButton;
    public RefundProgressAdapter adapter;

    /**
     * Starts true, so isDestroyedOrFinishing reports the screen as gone until onCreate clears it.
     * It is checked before a fetched result touches the adapter.
     */
    public boolean destroyed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_process);
        destroyed = false;
        initAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    public boolean isDestroyedOrFinishing() {
        return destroyed || isFinishing();
    }

    public final void initAll() {
        initViews();
        initListeners();
        loadProgress();
    }

    public final void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        newRefundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefundProcessActivity.this, RefundFormActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        adapter.setOnRefundClickListener(new ResultCallback<WechatRefund>() {
            @Override
            public void onResult(WechatRefund refund) {
                Intent intent = new Intent(RefundProcessActivity.this, RefundFormActivity.class);
                // Unlike the new-refund button, this launch carries FROM_TYPE 1 and the chosen
                // refund as extras.
                intent.putExtra("FROM_TYPE", 1);
                intent.putExtra("WX_REFUND", refund);
                startActivityForResult(intent, 1001);
            }
        });
    }

    public final void initViews() {
        backButton = findViewById(R.id.iv_back);
        recyclerView = findViewById(R.id.recycler_view);
        newRefundButton = findViewById(R.id.tv_new_refund);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new RefundProgressAdapter();
        recyclerView.setAdapter(adapter);
    }

    public final void loadProgress() {
        FeedbackTracker.getInstance().fetchRefundProgress(new ResultCallback<ListRefundProgressResponse>() {
            @Override
            public void onResult(ListRefundProgressResponse response) {
                // A null response is dropped before the lifecycle check, and the list keeps
                // whatever it showed before.
                if (response == null) {
                    return;
                }
                if (isDestroyedOrFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(response.refundProgress);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this list once a form opened from it returns RESULT_OK under request code 1001.
        // Any other result leaves it open.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
