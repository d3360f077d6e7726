/*
 * Settings screen that shows two cache sizes, history and resource, and lets the user clear each
 * one. initView computes both sizes off the UI thread and applies them in a single UI update. Each
 * clear row asks for confirmation, shows a loading dialog, clears on a background thread, then
 * refreshes only that size, hides the loading dialog and shows a toast. Each size is shown as
 * "<n>M", and a row is dimmed and disabled when its size is zero.
 */
package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.manager.CacheManager;
import app.billing.EventReporter;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.dialog.LoadingDialog3;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.TipToast;

public class CacheActivity extends BaseActivity {
    @BindView(R.id.ll_clean_history)
    LinearLayout cleanHistoryLl;
    @BindView(R.id.ll_clean_resource)
    LinearLayout cleanResourceLl;
    @BindView(R.id.tv_history_size)
    TextView historySizeTv;
    @BindView(R.id.tv_resource_size)
    TextView resourceSizeTv;

    /**
     * Created lazily and set to null when hidden, so a show after a hide builds a fresh dialog.
     */
    private LoadingDialog3 loadingDialog;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CacheActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Calling show twice reuses the existing dialog; hiding when no dialog exists does nothing.
     */
    private void setLoading(boolean show) {
        if (loadingDialog == null && show) {
            loadingDialog = new LoadingDialog3(this);
        }
        if (show) {
            loadingDialog.showDialog();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
                loadingDialog = null;
            }
        }
    }

    private void showToast(String tip) {
        TipToast tipToast = new TipToast(this);
        tipToast.setTextColor("#FFFFFF");
        tipToast.setTextSize(14);
        tipToast.setPadding(14, 10);
        // Caps toast width at 45% of the screen, for example 486 px on a 1080 px wide screen.
        tipToast.setMaxWidth((int) (ScreenUtils.getScreenWidth() * 0.45f));
        tipToast.setBackgroundRes(R.drawable.bg_toast_dark);
        tipToast.setGravityCenter(true);
        tipToast.showText(tip, 1000L, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_cache;
    }

    private void refreshHistorySize() {
        // The callback is wrapped in runOnUiThread, so it may arrive on any thread. The destroyed
        // check happens inside the UI runnable, just before views are touched.
        CacheManager.loadHistorySize(historySize -> runOnUiThread(() -> {
            if (isActivityDestroyed()) {
                return;
            }
            // Any size at or below zero shows "0M"; otherwise the number's string form is used, so
            // 2.0f shows "2.0M".
            String historySizeStr = historySize > 0 ? historySize + "M" : "0M";
            historySizeTv.setText(historySizeStr);
            // An empty cache disables the row, so its confirm dialog cannot be opened.
            cleanHistoryLl.setAlpha(historySize > 0 ? 1.0f : 0.6f);
            cleanHistoryLl.setEnabled(historySize > 0);
        }));
    }

    private void refreshResourceSize() {
        // getResourceSize is called off the UI thread. Only the posting is skipped when the
        // activity is destroyed; the runnable itself does not re-check.
        ThreadUtils.execute(() -> {
            float resourceSize = CacheManager.getResourceSize();
            if (isActivityDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                String resourceSizeStr = resourceSize > 0 ? resourceSize + "M" : "0M";
                resourceSizeTv.setText(resourceSizeStr);
                cleanResourceLl.setAlpha(resourceSize > 0 ? 1.0f : 0.6f);
                cleanResourceLl.setEnabled(resourceSize > 0);
            });
        });
    }

    private void initView() {
        // The resource size is computed inside the history callback, so both values reach the UI
        // in one post.
        CacheManager.loadHistorySize(historySize -> {
            float resourceSize = CacheManager.getResourceSize();
            runOnUiThread(() -> {
                if (isActivityDestroyed()) {
                    return;
                }
                String historySizeStr = historySize > 0 ? historySize + "M" : "0M";
                historySizeTv.setText(historySizeStr);
                cleanResourceLl.setAlpha(resourceSize > 0 ? 1.0f : 0.6f);
                cleanHistoryLl.setEnabled(historySize > 0);
                String resourceSizeStr = resourceSize > 0 ? resourceSize + "M" : "0M";
                resourceSizeTv.setText(resourceSizeStr);
                cleanHistoryLl.setAlpha(historySize > 0 ? 1.0f : 0.6f);
                cleanResourceLl.setEnabled(resourceSize > 0);
            });
        });
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        // The 300 ms throttle drops rapid repeat taps.
        if (!ClickThrottle.isAllowed(300L)) return;
        finish();
    }

    @OnClick(R.id.ll_clean_history)
    void clickCleanHistory() {
        if (!ClickThrottle.isAllowed(500L)) {
            return;
        }
        // Width is the screen width minus 80 dp, capped at 1080 px; for example, a 720 px screen
        // at 3x density gives 720 - 240 = 480 px.
        int width = Math.min(1080, ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(80.0f));
        int height = ScreenUtils.dpToPx(200.0f);
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setSize(width, height);
        confirmDialog.setTitle(getString(R.string.clean_cache_title));
        confirmDialog.setMessage(getString(R.string.clean_history_tip));
        confirmDialog.setPositiveText(getString(R.string.interact_yes));
        confirmDialog.setNegativeText(getString(R.string.interact_no));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The loading dialog appears before the background clear, and is dismissed only
                // from the UI post that follows a successful run.
                setLoading(true);
                ThreadUtils.execute(() -> {
                    CacheManager.clearHistory();
                    if (isActivityDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        // Re-reads the size instead of assuming zero, so anything the clear left
                        // behind is still shown and keeps the row enabled.
                        refreshHistorySize();
                        setLoading(false);
                        showToast(getString(R.string.clean_cache_finished));
                    });
                });
                // The "yes" event is logged at once, before the background clear finishes.
                EventReporter.logClickEvent("settings_cache_history_yes", "3.6.0");
            }

            @Override
            public void onCancel() {
                EventReporter.logClickEvent("settings_cache_history_no", "3.6.0");
            }
        });
        confirmDialog.showDialog();
        EventReporter.logClickEvent("settings_cache_history", "3.6.0");
    }

    @OnClick(R.id.ll_clean_resource)
    void clickCleanResource() {
        if (!ClickThrottle.isAllowed(500L)) {
            return;
        }
        int width = Math.min(1080, ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(80.0f));
        int height = ScreenUtils.dpToPx(200.0f);
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setSize(width, height);
        confirmDialog.setTitle(getString(R.string.clean_cache_title));
        confirmDialog.setMessage(getString(R.string.clean_resource_tip));
        confirmDialog.setPositiveText(getString(R.string.interact_yes));
        confirmDialog.setNegativeText(getString(R.string.interact_no));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Same flow as the history clear, but only the resource size is refreshed
                // afterwards.
                setLoading(true);
                ThreadUtils.execute(() -> {
                    CacheManager.clearResource();
                    if (isActivityDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        refreshResourceSize();
                        setLoading(false);
                        showToast(getString(R.string.clean_cache_finished));
                    });
                });
                EventReporter.logClickEvent("settings_cache_resource_yes", "3.6.0");
            }

            @Override
            public void onCancel() {
                EventReporter.logClickEvent("settings_cache_resource_no", "3.1.0");
            }
        });
        confirmDialog.showDialog();
        EventReporter.logClickEvent("settings_cache_resource", "3.6.0");
    }
}
