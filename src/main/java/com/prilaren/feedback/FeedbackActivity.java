/*
 * Runs a chat-style feedback screen. onCreate finds the views, builds the message list and its
 * MessageAdapter, then registers one EventTracker listener and calls connect, loadMessages(0L) and
 * startListening. Each listener callback first drops the event once the activity is destroyed or
 * finishing, then makes its view changes through runOnUiThread, so callbacks can be delivered on
 * any thread. History and refreshed pages go through insertAskMessage, which adds at most one ask
 * item after the last unanswered reply, before they reach the adapter. The refund entry and its
 * count badge are reloaded from stored preferences and FeedbackTracker on every resume.
 */
package com.prilaren.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.holder.MessageAskHolder;
import com.prilaren.feedback.view.RefundEntryGuideView;

import com.cherisher.face.beauty.editor.R;
import app.base.callback.ResultCallback;
import app.feedback.FeedbackManager;
import app.base.feedback.chat.EventTracker;
import app.base.feedback.chat.adapter.AskCallbacks;
import app.base.feedback.chat.adapter.MessageAdapter;
import app.base.feedback.chat.listener.AnswerCallback;
import app.base.feedback.chat.listener.RefundRequestListener;
import app.base.feedback.keyboard.KeyboardListener;
import app.base.feedback.refund.FeedbackTracker;
import app.util.SharedPrefsManager;

import java.util.Iterator;
import java.util.List;

/**
 * 反馈界面 Activity
 */
public class FeedbackActivity extends Activity {

    public ViewGroup container;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public EditText inputField;
    public View sendButton;
    public LinearLayout askLayout;
    public RelativeLayout clearButton;
    public RelativeLayout serviceEntry;
    public RelativeLayout refundEntry;
    /**
     * Created in initRecyclerView, which onCreate runs after initViews. The keyboard listener set
     * up in initViews reads it only inside its callback, never while initViews itself runs.
     */
    public MessageAdapter adapter;
    public TextView badgeText;

    /**
     * Starts true, so isDestroyedOrFinishing reports the screen as gone until onCreate clears it,
     * and onDestroy sets it back. Every async callback checks it before touching views or the
     * adapter.
     */
    public boolean destroyed = true;
    /**
     * Set only by a swipe in onRefresh and cleared by onRefreshed or onLoadFailed. The first
     * loadMessages(0L) in initMessageListener does not set it.
     */
    public boolean isRefreshing;
    /**
     * Records that onPause already released the EventTracker because the activity was finishing,
     * so onDestroy does not release it a second time.
     */
    public boolean finishedOnPause = false;
    /**
     * Set by onEmptyPage while more data is loaded; the next onRefreshed clears it again.
     */
    public boolean refreshPending = false;

    /**
     * Created lazily by showToast on the first failure and reused by every later call.
     */
    public Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Cleared before the init calls because initMessageListener starts loading at once, and
        // any callback arriving while this is still true would be dropped.
        destroyed = false;
        initViews();
        initRecyclerView();
        // Must come last. It starts the tracker session, and that session's callbacks use the
        // adapter and views that the two earlier calls set up.
        initMessageListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // The release happens in whichever of onPause or onDestroy first sees the end of the
        // activity. The flag limits it to one call when onPause already released. It still
        // releases when the activity is destroyed without finishing first, as on a configuration
        // change, where isFinishing is false in onPause.
        if (!finishedOnPause) {
            EventTracker.getInstance().release();
        }
        // Clears the launcher on destroy as well, covering the case where onStop saw the activity
        // neither destroyed nor finishing.
        FeedbackManager.getInstance().setLauncher(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            finishedOnPause = true;
            EventTracker.getInstance().release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so the refund entry and badge pick up
        // changes made while another screen such as RefundProcessActivity was in front.
        loadRefundEntry();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the launcher only when the activity is leaving for good. A plain stop, such as
        // when another activity covers this one, keeps the launcher for the next tap on the
        // service entry.
        if (isDestroyedOrFinishing()) {
            FeedbackManager.getInstance().setLauncher(null);
        }
    }

    public boolean isDestroyedOrFinishing() {
        return destroyed || isFinishing();
    }

    /**
     * 隐藏键盘
     *
     * @param input input view
     */
    public final void hideKeyboard(View input) {
        InputMethodManager keyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboardManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    private void openCustomerService(View view) {
        // When no launcher is registered, a tap on the service entry does nothing.
        FeedbackManager.ActivityLauncher launcher = FeedbackManager.getInstance().getLauncher();
        if (launcher != null) {
            launcher.launch(this);
        }
    }

    public final void initViews() {
        container = findViewById(R.id.root_layout);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        inputField = findViewById(R.id.et_message);
        sendButton = findViewById(R.id.btn_send);
        askLayout = findViewById(R.id.ask_layout);
        clearButton = findViewById(R.id.btn_clear);
        refundEntry = findViewById(R.id.refund_entry);
        badgeText = findViewById(R.id.tv_refund_count);
        serviceEntry = findViewById(R.id.service_entry);
        // The service entry is shown only while FeedbackManager reports it enabled. This is read
        // once, at creation, and is not rechecked on resume.
        serviceEntry.setVisibility(FeedbackManager.getInstance().isEnabled() ? View.VISIBLE : View.GONE);

        // These calls attach listeners to the views found above, so they must follow the
        // findViewById lookups.
        initRefundEntry();
        initClearButton();
        initSendButton();
        initCloseButton();
        initServiceEntry();
        initKeyboardListener();
    }

    public final void initServiceEntry() {
        serviceEntry.setOnClickListener(this::openCustomerService);
    }

    public final void initRefundEntry() {
        refundEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, RefundProcessActivity.class);
                startActivity(intent);
            }
        });
    }

    public final void initKeyboardListener() {

        new KeyboardListener(getWindow().getDecorView(), new KeyboardListener.Callback() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                // Skips scrolling when the adapter holds no messages. Otherwise it jumps to the
                // last position so the newest message stays in view when the keyboard opens.
                if (adapter.getMessageCount() > 0) {
                    recyclerView.scrollToPosition(adapter.getLastPosition());
                }
            }

            @Override
            public void onKeyboardHidden() {

            }
        });
    }

    public void initCloseButton() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(inputField);
                onBackPressed();
            }
        });
    }

    public void initSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared before the length check, so whitespace-only input is wiped
                // without being sent. For example, "  hi " is sent as "hi", while "   " is
                // discarded.
                String trim = inputField.getText().toString().trim();
                inputField.setText("");
                if (trim.length() <= 0) {
                    return;
                }
                // The list is not updated here. Sent messages are appended only when the tracker
                // calls onMessageSent, and onSendFailed shows the failure toast.
                EventTracker.getInstance().sendText(trim);
                hideKeyboard(inputField);
            }
        });
    }

    public final void initClearButton() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null to clearAskQuestion, then resets the tracker session. By contrast,
                // the failure path in onSelect passes the question that failed.
                adapter.clearAskQuestion(null);
                EventTracker.getInstance().resetSession();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        // Returning false leaves the touch event to the RecyclerView, so scrolling still works.
        // Each touch only hides the keyboard as a side effect.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(inputField);
                return false;
            }
        });
        refreshLayout.setColorSchemeColors(Color.BLACK, Color.GRAY);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores repeated pulls until onRefreshed or onLoadFailed resets the flag, so only
                // one load is in flight at a time.
                if (isRefreshing) {
                    return;
                }
                isRefreshing = true;
                // Passes the adapter's last message id, whereas the first load in
                // initMessageListener passes 0L. onRefreshed treats refreshId 0 as a full
                // replacement and any other value as an append.
                EventTracker.getInstance().loadMessages(adapter.getLastMsgId());
            }
        });
        adapter.setOnRefundClickListener(new RefundRequestListener() {
            @Override
            public void onRequest() {
                Intent intent = new Intent(FeedbackActivity.this, RefundFormActivity.class);
                startActivity(intent);
            }
        });
        adapter.setOnAskSelectListener(new AskCallbacks.AskListener() {
            @Override
            public void onSelect(AppQuestion question) {
                // The ask is dismissed before the answer goes out. If the answer fails, the
                // callback below puts the question back with clearAskQuestion and shows askLayout
                // again.
                adapter.dismissAsk();
                EventTracker.getInstance().answerQuestion(question, new AnswerCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The result can come after the screen has closed, so it returns early
                        // then. A successful answer needs no further UI work here.
                        if (isDestroyedOrFinishing()) {
                            return;
                        }
                        if (!success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    adapter.clearAskQuestion(question);
                                    askLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        });
        adapter.setOnAskClickListener(new MessageAskHolder.AskClickListener() {
            @Override
            public void onClick(boolean isYes) {
                // The id is read before resetAsk runs at the end of this handler. Yes sends
                // acceptAsk with the yes reply string and no sends rejectAsk with the no reply
                // string; both paths then reset the ask.
                long askId = adapter.getAskId();
                if (isYes) {
                    EventTracker.getInstance().acceptAsk(askId);
                    EventTracker.getInstance().sendReply(getString(R.string.ask_reply_yes));
                } else {
                    EventTracker.getInstance().rejectAsk(askId);
                    EventTracker.getInstance().sendReply(getString(R.string.ask_reply_no));
                }
                adapter.resetAsk();
            }
        });
    }

    public final void loadRefundEntry() {
        // Both flags live in the same private preferences file. SHOW_REFUND_ENTRY defaults to
        // false, and while it is false nothing here changes the entry's visibility, the badge or
        // the guide.
        SharedPreferences prefs = SharedPrefsManager.getInstance().getSharedPreferences("SP_NAME", Context.MODE_PRIVATE);
        boolean showRefund = prefs.getBoolean("SHOW_REFUND_ENTRY", false);
        if (showRefund) {
            refundEntry.setVisibility(View.VISIBLE);
            // The guide flag defaults to true and is stored as false before the guide is posted.
            // The guide therefore shows at most once for the stored preferences, even if the
            // posted runnable never runs.
            boolean showGuide = prefs.getBoolean("SHOW_ENTRY_GUIDE", true);
            if (showGuide) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_ENTRY_GUIDE", false);
                editor.apply();

                // Posting to refundEntry delays the guide until the entry, which was just made
                // visible, has been laid out. The guide receives the entry together with the
                // container.
                refundEntry.post(new Runnable() {
                    @Override
                    public void run() {
                        RefundEntryGuideView.show(container, refundEntry);
                    }
                });
            }

            // The count is fetched on every resume. A count of 0 hides the badge, while 3 shows it
            // with the text "3". The text is set in both cases.
            FeedbackTracker.getInstance().getRefundCount(new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer count) {
                    if (isDestroyedOrFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            badgeText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                            badgeText.setText(count + "");
                        }
                    });
                }
            });

        }
    }

    /**
     * Uses the iterator's remove so items can be dropped during the pass. onHistoryLoaded calls it
     * before appending history so that insertAskMessage can place a single ask item again.
     */
    public final void removeAskMessages(List<Message> messages) {
        if (messages == null) {
            return;
        }
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message next = iterator.next();
            if (next.isAskType()) {
                iterator.remove();
            }
        }
    }

    public final void insertAskMessage(List<Message> messages) {
        if (messages == null) {
            return;
        }
        // The loop keeps overwriting index, so it ends on the last message that is not an auto
        // reply, not from the user, not a talk-end marker and not yet answered in EventTracker.
        // For the flags [user, reply, user], index is 1 and the ask goes in at 2. With no such
        // message, the list is left unchanged.
        int index = -1;
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (!message.isAutoReply() && !message.isUserMessage() && !message.isTalkBoutEnd() && !EventTracker.getInstance().isAnswered(message.getMsgId())) {
                index = i;
            }
        }
        if (index != -1) {
            Message message = Message.createAskMessage();
            messages.add(index + 1, message);
        }
    }

    public final void initMessageListener() {
        // Sets a single listener. Each callback below checks isDestroyedOrFinishing first and does
        // its view work on the UI thread.
        EventTracker.getInstance().setListener(new EventTracker.Listener() {
            @Override
            public void onSendFailed() {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                showToast();
            }

            @Override
            public void onInitialLoaded(List<Message> messages) {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first batch is applied only to an empty list, so it never replaces
                        // messages that are already shown.
                        if (adapter == null || adapter.getItemCount() > 0) {
                            return;
                        }
                        adapter.setInitialMessages(messages);
                        // Uses > 1 rather than > 0, so a list with a single message is not
                        // scrolled.
                        if (adapter.getMessageCount() > 1) {
                            recyclerView.scrollToPosition(adapter.getLastPosition());
                        }
                        // The ask layout appears only when the tracker has nothing more to load.
                        if (!EventTracker.getInstance().hasMore()) {
                            askLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onHistoryLoaded(final List<Message> messages) {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list from getData is stripped of ask items, extended with the
                        // history at its end, and given one ask item after the last qualifying
                        // reply. It is then handed back through setData and scrolled to the end.
                        List<Message> data = adapter.getData();
                        removeAskMessages(data);
                        data.addAll(messages);
                        insertAskMessage(data);
                        adapter.setData(data);
                        recyclerView.scrollToPosition(adapter.getLastPosition());
                    }
                });
            }

            @Override
            public void onMessageSent(Message message) {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addMessage(message);
                        recyclerView.scrollToPosition(adapter.getLastPosition());
                        EventTracker.getInstance().markRead();
                    }
                });
            }

            @Override
            public void onRefreshed(long refreshId, List<Message> messages) {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        isRefreshing = false;
                        if (refreshPending) {
                            refreshPending = false;
                        }
                        // An empty or null result still stops the spinner and frees isRefreshing,
                        // because those steps run before this return.
                        if (messages == null || messages.isEmpty()) {
                            return;
                        }

                        insertAskMessage(messages);

                        // A refreshId of 0 replaces the whole list, matching the first load that
                        // passed 0L. Any other id appends, matching a swipe that passed the last
                        // message id.
                        if (refreshId == 0) {
                            adapter.setData(messages);
                        } else {
                            adapter.appendMessages(messages);
                        }
                        if (adapter.getMessageCount() > 1) {
                            recyclerView.scrollToPosition(adapter.getLastPosition());
                        }
                    }
                });
            }

            @Override
            public void onEmptyPage() {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                // An empty page triggers loadMore while the tracker still has more to give. When
                // it has none, the ask layout is shown instead.
                if (EventTracker.getInstance().hasMore()) {
                    refreshPending = true;
                    EventTracker.getInstance().loadMore();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            askLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onError() {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                showToast();
            }

            @Override
            public void onLoadingDone() {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                // hide ask layout
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        askLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onLoadFailed() {
                if (isDestroyedOrFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the spinner and frees isRefreshing so a new pull can start. The
                        // toast call sits outside this runnable because showToast posts to the UI
                        // thread itself.
                        refreshLayout.setRefreshing(false);
                        isRefreshing = false;
                    }
                });
                showToast();
            }
        });
        // The listener is set before these calls so it is in place for any callback they trigger.
        // The first load starts from id 0, while later swipes pass the adapter's last message id.
        EventTracker.getInstance().connect();
        EventTracker.getInstance().loadMessages(0L);
        EventTracker.getInstance().startListening();
    }

    public final void showToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds the toast once, on the UI thread, and shows the same instance on every
                // later failure.
                if (toast == null) {
                    toast = Toast.makeText(FeedbackActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }
}
