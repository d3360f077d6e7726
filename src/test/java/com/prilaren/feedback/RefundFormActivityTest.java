package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.FeedbackServer;
import localserver.LocalFileServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefundFormActivityTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = (Application) ApplicationProvider.getApplicationContext();
        server = new LocalFileServer(serverDir.getRoot(), 0).start();
        new FeedbackServer(server);
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void formSendsARequestOnlyWhenCompleteAndTheProgressListsIt() throws Exception {
        RefundFormActivity form = Robolectric.buildActivity(RefundFormActivity.class).setup().get();
        form.orderInput.setText("GPA.1234");
        form.findViewById(com.cherisher.face.beauty.editor.R.id.tv_refund_submit).performClick();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());

        form.accountInput.setText("user@example.com");
        form.reasonInput.setText("Bought twice");
        form.findViewById(com.cherisher.face.beauty.editor.R.id.tv_refund_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        RefundProcessActivity progress = Robolectric.buildActivity(RefundProcessActivity.class).setup().get();
        waitFor(() -> progress.adapter.getItemCount() == 1);
        assertEquals("GPA.1234", progress.adapter.refunds.get(0).orderId);
        assertEquals("Bought twice", progress.adapter.refunds.get(0).reason);
    }
}
