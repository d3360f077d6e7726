/*
 * Shows a list of uninstall problems loaded on a background thread. It routes a selected problem,
 * and the exit, back and cancel controls, to dialogs, the feedback screen or the system uninstall
 * page. It shares state through UninstallState: while alive it publishes a weak reference to
 * itself there, and it reads finishCallback, stepListener and the cache and resource sizes from
 * it. Most user actions also report an event to UninstallEventTracker. initViews must run before
 * initListener, since the listeners attach to views that initViews looks up.
 */
package com.prilaren.uninstall.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.uninstall.LayoutIds;
import app.uninstall.StringIds;
import app.uninstall.UninstallState;
import app.uninstall.ViewIds;
import app.uninstall.adapter.ProblemAdapter;
import uninstall.config.UninstallConfigManager;
import app.uninstall.data.UninstallPrefs;
import app.uninstall.dialog.ConfirmDialog;
import app.uninstall.dialog.MessageDialog;
import app.uninstall.dialog.ResultDialog;
import app.uninstall.dialog.SizeDialog;
import app.uninstall.dialog.UninstallMoreDialog;
import uninstall.event.UninstallEventTracker;
import uninstall.util.AppUninstaller;
import uninstall.util.ThreadUtil;
import uninstall.util.ThrottleUtil;

import com.prilaren.feedback.FeedbackActivity;
import com.prilaren.uninstall.bean.ProblemBean;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 卸载弹窗引导页：展示问题列表、并处理各问题类型点击及弹窗流转。
 */
public class UninstallActivity extends AppCompatActivity {

    /**
     * View references filled by initViews; they are null until onCreate has run it.
     */
    public View rootView;
    public ImageView backButton;
    public TextView exitButton;
    public TextView cancelLink;
    public RecyclerView recyclerView;
    public ProblemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityUninstall);
        initViews();
        // initListener depends on the views that initViews just looked up.
        initListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drop the shared weak reference so that code reading UninstallState no longer reaches
        // this finished page.
        if (UninstallState.activityRef != null) {
            UninstallState.activityRef.clear();
            UninstallState.activityRef = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first, reports onDismissed to the step listener if one is
        // set.
        notifyResumed();
    }

    public final void initViews() {
        // Publish this page in shared state through a weak reference, so that holding it there
        // does not keep the activity alive.
        UninstallState.activityRef = new WeakReference<>(this);
        UninstallEventTracker.trackEnter();
        rootView = findViewById(ViewIds.root);
        backButton = findViewById(ViewIds.back);
        exitButton = findViewById(ViewIds.exit);
        cancelLink = findViewById(ViewIds.cancel);
        recyclerView = findViewById(ViewIds.problemList);
        // Sets the underline flag on the cancel link's paint, replacing any flags set before.
        cancelLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        initRecyclerView();
        ThreadUtil.runOnBackground(() -> UninstallConfigManager.getInstance().getChoiceGroup());
    }

    public final void initListener() {
        backButton.setOnClickListener(this::onBackClicked);
        exitButton.setOnClickListener(this::onExitClicked);
        cancelLink.setOnClickListener(this::onCancelClicked);
    }

    public final void initRecyclerView() {
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(lm);
        // 关闭 item 变化时的动画
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        adapter = new ProblemAdapter();
        recyclerView.setAdapter(adapter);

        // Item taps go to onProblemSelected, which routes by problem type.
        adapter.setListener(this::onProblemSelected);

        // The list loads after the adapter is attached, so the empty adapter shows until
        // showProblems fills it.
        ThreadUtil.runOnBackground(this::loadProblems);
    }

    private void loadProblems() {
        List<ProblemBean> problems = UninstallConfigManager.getInstance().getProblems();
        // Only problems that pass filterVisible are shown.
        List<ProblemBean> visibleProblems = UninstallConfigManager.getInstance().filterVisible(problems);
        // Adapter updates must happen on the UI thread, so the filtered list is posted back there.
        runOnUiThread(() -> showProblems(visibleProblems));
    }

    private void showProblems(List<ProblemBean> problems) {
        // The background load can finish after the page closes; in that case the update is
        // skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        adapter.setData(problems);
    }

    public final void closeActivity() {
        finish();
    }

    private void onExitClicked(View v) {
        finishWithResult(true);
    }

    private void onCancelClicked(View v) {
        showConfirmDialog();
    }

    private void onBackClicked(View v) {
        closeActivity();
    }

    /**
     * 问题类型点击路由
     */
    private void onProblemSelected(ProblemBean problem) {
        // Types 1 to 5 map to the size dialog, feedback, the remove-ads message, the price message
        // and the detail dialog. Any other type does nothing.
        int type = problem.type;
        if (1 == type) {
            showUninstallDialog();
        } else if (2 == type) {
            openFeedback();
        } else if (3 == type) {
            UninstallEventTracker.trackAdClaimVip();
            // The stored count rises by one per tap. The first tap stores 1, and the second stores
            // 2 and also fires the multi event, as does every later tap.
            int count = UninstallPrefs.getInstance().getRemoveAdCount();
            count++;
            UninstallPrefs.getInstance().setRemoveAdCount(count);
            if (count >= 2) {
                UninstallEventTracker.trackAdClaimVipMulti();
            }
            MessageDialog dialog = new MessageDialog(this, getString(StringIds.removeAdMessage), getString(StringIds.dialogButton));
            // The dialog's listener reports onCleanDone to the step listener, if one is set.
            dialog.setListener(() -> {
                if (UninstallState.stepListener != null) {
                    UninstallState.stepListener.onCleanDone();
                }
            });
            dialog.show();
        } else if (4 == type) {
            UninstallEventTracker.trackOverpaidFeedback();
            MessageDialog dialog = new MessageDialog(this, getString(StringIds.priceMessage), getString(StringIds.dialogButton));
            // The dialog's listener reports onResultShown to the step listener, if one is set.
            dialog.setListener(() -> {
                if (UninstallState.stepListener != null) {
                    UninstallState.stepListener.onResultShown();
                }
            });
            dialog.show();
        } else if (5 == type) {
            showProblemDialog(problem);
        }
    }

    public final void showConfirmDialog() {
        // Returns early unless ThrottleUtil reports that the 300 interval has elapsed, so rapid
        // repeat taps do not stack dialogs.
        if (!ThrottleUtil.isIntervalElapsed(300)) {
            return;
        }
        UninstallEventTracker.trackUninstallClick();
        ResultDialog dialog = new ResultDialog(this);
        dialog.show();
        dialog.setListener(new ResultDialog.ResultListener() {
            @Override
            public void onConfirm() {
                // 不卸载
                UninstallEventTracker.trackRetainDialogNotUninstall();
                // Passes false, so finishWithResult skips trackNotUninstall; the retain-dialog
                // event above is the one recorded.
                finishActivity(UninstallActivity.this, false);
            }

            @Override
            public void onCancel() {
                // 卸载
                UninstallEventTracker.trackRetainDialogUninstall();
                // Records in preferences that the system uninstall page was opened, then opens it.
                // This page is not finished here.
                UninstallPrefs.getInstance().setGotoSystemUninstallPage(true);
                AppUninstaller.openUninstallPage();
            }
        });
    }

    public final void openFeedback() {
        UninstallEventTracker.trackStabilityFeedback();
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public final void showProblemDialog(ProblemBean problem) {
        UninstallEventTracker.trackProblemTell();
        UninstallMoreDialog dialog = new UninstallMoreDialog(this, problem);
        dialog.show();
    }

    public final void showUninstallDialog() {
        // 已设置回调时交由回调处理
        if (UninstallState.finishCallback != null) {
            UninstallState.finishCallback.onFinished();
            return;
        }

        UninstallEventTracker.trackCleanCacheClick();

        // The sizes shown are read from UninstallState at the moment the dialog opens.
        SizeDialog dialog = new SizeDialog(this, UninstallState.cacheSize, UninstallState.resourceSize);
        dialog.show();
        // Keeps a weak handle to the dialog in shared state, so other code can reach it without
        // keeping it alive.
        UninstallState.sizeDialogRef = new WeakReference<>(dialog);
        dialog.setListener(new SizeDialog.SizeListener() {
            @Override
            public void onResourceClick() {
                // Resource cleanup needs a second confirmation before anything changes.
                ConfirmDialog confirmDialog = new ConfirmDialog(UninstallActivity.this);
                confirmDialog.show();
                confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // Throttled like the confirm dialog, so a repeated confirm does not
                        // restart the animation and scan.
                        if (!ThrottleUtil.isIntervalElapsed(300)) {
                            return;
                        }
                        // The size text is hidden only on this path; the cache branch below
                        // changes no dialog views.
                        dialog.resourceSizeText.setVisibility(View.INVISIBLE);
                        dialog.animateIcon(dialog.resourceIcon, true);
                        if (UninstallState.stepListener != null) {
                            UninstallState.stepListener.onScanStart();
                        }
                    }
                });
            }

            @Override
            public void onCacheClick() {
                // The cache option skips confirmation and reports onScanDone directly.
                if (UninstallState.stepListener != null) {
                    UninstallState.stepListener.onScanDone();
                }
            }
        });
    }

    /**
     * backToMain only controls whether trackNotUninstall is logged. In both cases the page
     * finishes and onCleanStart is reported afterwards.
     */
    public final void finishWithResult(boolean backToMain) {
        if (backToMain) {
            UninstallEventTracker.trackNotUninstall();
        }
        // finish() only schedules the close, so the step listener below still runs while the page
        // exists.
        finish();
        if (UninstallState.stepListener != null) {
            UninstallState.stepListener.onCleanStart();
        }
    }

    /**
     * Static entry point that lets the anonymous listener, or other code holding a page, finish
     * it.
     */
    public static void finishActivity(UninstallActivity page, boolean backToMain) {
        page.finishWithResult(backToMain);
    }

    /**
     * Can be called from any thread. The refresh is posted to the UI thread and skipped once the
     * page is closing.
     */
    public void onDataChanged() {
        runOnUiThread(this::refreshAdapter);
    }

    private void refreshAdapter() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // adapter is null if this runs before initRecyclerView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onResume, so it fires on the first show as well as on every return to the page.
     */
    public final void notifyResumed() {
        if (UninstallState.stepListener != null) {
            UninstallState.stepListener.onDismissed();
        }
    }
}
