package com.prilaren.feedback;

import static com.weltetec.xt.TestLooper.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prilaren.feedback.message.Message;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.base.feedback.chat.EventTracker;
import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.FeedbackServer;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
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

    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            texts.add(message.content);
        }
        return texts;
    }

    @Test
    public void sentMessageShowsInTheChatWithTheServersAnswerAndABlankOneIsNotSent() throws Exception {
        // settings' feedback row
        XTSettingActivity settings = XTSettingActivityTest.openFromHome();
        Thread.sleep(400);
        settings.binding.llFeedback.performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(FeedbackActivity.class, opened).setup();
        FeedbackActivity chat = controller.get();
        waitFor(() -> chat.askLayout.getVisibility() == android.view.View.VISIBLE);

        chat.inputField.setText("   ");
        chat.sendButton.performClick();
        chat.inputField.setText("The export is blurry");
        chat.sendButton.performClick();
        waitFor(() -> chat.adapter.getMessageCount() == 2);

        assertEquals(List.of("The export is blurry", FeedbackServer.AUTO_REPLY), texts(chat.adapter.messages));
        assertTrue(chat.adapter.messages.get(0).isUserMessage());
        assertEquals(2, feedback.messagesOf(EventTracker.userId()).size());
        assertEquals("", chat.inputField.getText().toString());
    }

    @Test
    public void aMessageTheServerDoesNotTakeIsReportedAndNotShown() throws Exception {
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity chat = controller.get();
        waitFor(() -> chat.askLayout.getVisibility() == View.VISIBLE);
        server.stop();

        chat.inputField.setText("Hello?");
        chat.sendButton.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(chat.getString(com.cherisher.face.beauty.editor.R.string.request_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chat.adapter.getMessageCount());
    }

    @Test
    public void aCommonQuestionSupportOffersIsAnsweredInTheChat() throws Exception {
        ObjectNode question = new ObjectMapper().createObjectNode();
        question.put("id", 7);
        question.put("question", "How do I save in full size?");
        question.put("answer", "Turn on full size in the save options.");
        feedback.reply(EventTracker.userId(), "Hello, can we help?", List.of(question));

        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity chat = controller.get();
        waitFor(() -> chat.adapter.getMessageCount() == 1);
        chat.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        chat.recyclerView.layout(0, 0, 1080, 2000);
        ViewGroup questions = chat.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(com.cherisher.face.beauty.editor.R.id.ll_msg_questions);
        assertEquals(1, questions.getChildCount());

        questions.getChildAt(0).performClick();
        waitFor(() -> chat.adapter.getMessageCount() == 2);
        assertEquals("Turn on full size in the save options.", chat.adapter.messages.get(1).content);
    }

    /** A pull-to-refresh gesture: the spinner shows and the widget calls the screen's refresh listener. */
    private static void pullToRefresh(FeedbackActivity chat) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        chat.refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(chat.refreshLayout)).onRefresh();
    }

    @Test
    public void aPullToRefreshThatFailsStopsTheSpinnerAndTheNextPullLoadsTheReply() throws Exception {
        feedback.reply(EventTracker.userId(), "Hello, can we help?", List.of());
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity chat = controller.get();
        waitFor(() -> chat.adapter.getMessageCount() == 1);

        // the server cannot be reached during the first pull
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, "http://127.0.0.1:1/");
        pullToRefresh(chat);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        waitFor(() -> !chat.refreshLayout.isRefreshing());

        // reachable again and support has answered: the next pull shows the answer
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
        feedback.reply(EventTracker.userId(), "Did that help?", List.of());
        pullToRefresh(chat);
        waitFor(() -> texts(chat.adapter.messages).contains("Did that help?"));
        assertFalse(chat.refreshLayout.isRefreshing());
    }
}
