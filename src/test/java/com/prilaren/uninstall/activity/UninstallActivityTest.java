package com.prilaren.uninstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.prilaren.feedback.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.uninstall.UninstallState;
import app.uninstall.ViewIds;
import app.uninstall.data.UninstallPrefs;
import app.core.AppHelper;
import app.uninstall.dialog.InputDialog;
import app.uninstall.dialog.ResultDialog;
import app.uninstall.dialog.SizeDialog;
import app.uninstall.dialog.UninstallMoreDialog;
import app.util.AppContextHolder;
import localserver.FeedbackServer;
import localserver.LocalFileServer;
import uninstall.util.ThrottleUtil;

@RunWith(RobolectricTestRunner.class)
public class UninstallActivityTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private final List<String> steps = new ArrayList<>();
    private ActivityController<UninstallActivity> controller;
    private UninstallActivity page;

    @Before
    public void setUp() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        AppContextHolder.context = app;
        ThrottleUtil.lastTriggerTime = 0;
        UninstallPrefs.getInstance().setCacheSize(12.5f);
        UninstallState.start(0, new UninstallState.StepListener() {
            @Override
            public void onScanStart() {
                steps.add("clean resources");
            }

            @Override
            public void onScanDone() {
                steps.add("clean cache");
            }

            @Override
            public void onCleanStart() {
            }

            @Override
            public void onCleanDone() {
            }

            @Override
            public void onResultShown() {
            }

            @Override
            public void onDismissed() {
            }
        }, null);
        controller = Robolectric.buildActivity(UninstallActivity.class).setup();
        page = controller.get();
        // the problems load on a worker and are posted back
        for (int i = 0; i < 200 && page.adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Taps apart by more than the page's 300 ms double-tap guard. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(310);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View card(int position) {
        RecyclerView list = page.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsItsProblemsAndOpensFeedbackAndTheSystemUninstall() throws Exception {
        assertEquals(5, page.adapter.getItemCount());
        assertEquals("Clear 12.5 MB of cache and downloaded materials in one tap",
                ((TextView) card(0).findViewById(ViewIds.content)).getText().toString());

        tap(card(1).findViewById(ViewIds.actionButton));
        Intent feedback = shadowOf(page).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());

        tap(page.cancelLink);
        ResultDialog dialog = (ResultDialog) ShadowDialog.getLatestDialog();
        tap(dialog.cancelButton);
        Intent uninstall = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + page.getPackageName(), uninstall.getDataString());
        assertTrue(UninstallPrefs.getInstance().isGotoSystemUninstallPage());
    }

    @Test
    public void cleanCacheShowsTheSizeAsksForTheCleanAndShowsTheFreedSize() throws Exception {
        tap(card(0).findViewById(ViewIds.actionButton));
        SizeDialog dialog = (SizeDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(page.getString(app.uninstall.StringIds.sizeFormat), 12.5f), dialog.cacheSizeText.getText().toString());

        tap(dialog.cacheButton);
        assertEquals(List.of("clean cache"), steps);

        // the start-up's clean step reports what is left
        UninstallState.setCacheSize(0f, true);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(String.format(page.getString(app.uninstall.StringIds.sizeFormat), 0f), dialog.cacheSizeText.getText().toString());
        assertTrue(dialog.cacheButton.isSelected());
        assertEquals(0f, UninstallPrefs.getInstance().getCacheSize(), 0f);
    }

    @Test
    public void otherReasonWrittenOnTheTellUsCardReachesTheServer() throws Exception {
        LocalFileServer server = new LocalFileServer(serverDir.getRoot(), 0).start();
        FeedbackServer feedback = new FeedbackServer(server);
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
        try {
            tap(card(4).findViewById(ViewIds.actionButton));
            UninstallMoreDialog more = (UninstallMoreDialog) ShadowDialog.getLatestDialog();
            for (int i = 0; i < 200 && more.adapter.getItemCount() == 0; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            RecyclerView choices = more.recyclerView;
            choices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            choices.layout(0, 0, 1080, 2000);
            tap(choices.findViewHolderForAdapterPosition(more.adapter.getItemCount() - 1).itemView);

            InputDialog input = (InputDialog) page.getSupportFragmentManager().findFragmentByTag("UninstallInputDialog");
            input.inputField.setText("A collage tool");
            input.submitButton.performClick();
            ShadowLooper.idleMainLooper();
            tap(more.submitButton);

            for (int i = 0; i < 300 && feedback.reports().isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals("(It does not meet my needs)A collage tool", feedback.reports().get(0).path("content").asText());
            assertEquals(1, feedback.reports().get(0).path("type").asInt());
        } finally {
            server.stop();
            System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
        }
    }
}
