package com.prilaren.feedback;

import static com.weltetec.xt.TestLooper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.feedback.view.RefundEntryGuideView;
import com.weltetec.xt.activity.XTSettingActivity;
import com.weltetec.xt.activity.XTSettingActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


import app.base.feedback.chat.EventTracker;
import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.FeedbackServer;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class RefundFormActivityTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private LocalFileServer server;
    private FeedbackServer feedback;
    private ActivityController<FeedbackActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = (Application) ApplicationProvider.getApplicationContext();
        server = new LocalFileServer(serverDir.getRoot(), 0).start();
        feedback = new FeedbackServer(server);
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static int guides(ViewGroup container) {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            count += container.getChildAt(i) instanceof RefundEntryGuideView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void refundOfferOpensTheFormWhichSendsOnlyACompleteRequestAndTheProgressListsItForChange() throws Exception {
        feedback.offerRefund(EventTracker.userId(), "You can ask for a refund here.");
        XTSettingActivity settings = XTSettingActivityTest.openFromHome();
        Thread.sleep(400);
        settings.binding.llFeedback.performClick();
        controller = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        FeedbackActivity chat = controller.get();
        waitFor(() -> chat.adapter.getMessageCount() == 1);
        assertEquals(View.GONE, chat.refundEntry.getVisibility());
        chat.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        chat.recyclerView.layout(0, 0, 1080, 2000);
        View request = chat.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_msg_refund);
        assertEquals(View.VISIBLE, request.getVisibility());

        request.performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        RefundFormActivity form = Robolectric.buildActivity(RefundFormActivity.class, opened).setup().get();
        form.orderInput.setText("GPA.1234");
        form.findViewById(R.id.tv_refund_submit).performClick();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());

        form.accountInput.setText("user@example.com");
        form.reasonInput.setText("Bought twice");
        form.findViewById(R.id.tv_refund_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Back in the chat the entry shows with its count, and its guide once.
        controller.pause().resume();
        waitFor(() -> chat.badgeText.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, chat.refundEntry.getVisibility());
        assertEquals("1", chat.badgeText.getText().toString());
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, guides(chat.container));
        chat.refundEntry.performClick();
        RefundProcessActivity progress = Robolectric.buildActivity(RefundProcessActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        waitFor(() -> progress.adapter.getItemCount() == 1);
        assertEquals("GPA.1234", progress.adapter.refunds.get(0).orderId);
        assertEquals("Bought twice", progress.adapter.refunds.get(0).reason);

        // A listed request opens filled in; sent again, it replaces itself and the progress screen closes.
        progress.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        progress.recyclerView.layout(0, 0, 1080, 2000);
        progress.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(progress).getNextStartedActivityForResult();
        RefundFormActivity again = Robolectric.buildActivity(RefundFormActivity.class, edit.intent).setup().get();
        assertEquals("GPA.1234", again.orderInput.getText().toString());
        again.reasonInput.setText("Charged twice");
        again.findViewById(R.id.tv_refund_submit).performClick();
        waitFor(again::isFinishing);
        shadowOf(progress).receiveResult(edit.intent, shadowOf(again).getResultCode(), null);
        assertTrue(progress.isFinishing());
        RefundProcessActivity reopened = Robolectric.buildActivity(RefundProcessActivity.class).setup().get();
        waitFor(() -> reopened.adapter.getItemCount() > 0);
        assertEquals(1, reopened.adapter.getItemCount());
        assertEquals("Charged twice", reopened.adapter.refunds.get(0).reason);
    }
}
