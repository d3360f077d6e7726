/*
 * Runs two separate background routines that share static state. startWorker creates one
 * HandlerThread and starts scheduleNextRound. Every few seconds that routine updates a stored
 * counter and then runs each registered pending callback, so a callback repeats until it is
 * removed. startPolling separately uses a CountDownTimer to send the stored account through
 * ReqManager until a response succeeds. It then records the success and fires the success
 * callbacks once. Both routines hand their real work to ThreadUtils.post, so store writes and
 * callback runs happen on whichever thread that call targets.
 */
package app.dranetra;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.server.ReqManager;
import com.weltetec.xt.server.response.dranetra.DraneTraResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import app.billing.VipManager;
import app.util.ThreadUtils;
import app.util.StringUtils;
import app.toast.ToastUtils;
import app.ui.adapter.BannerAdapter;
import app.prefs.DraneTraStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DraneTraHelper {
    /**
     * Set once by startWorker; until then postDelayed drops every task.
     */
    public static Handler workHandler;
    public static HandlerThread workThread;

    /**
     * At most one timer is live, because startPolling cancels any earlier timer before it creates
     * a new one.
     */
    public static CountDownTimer pollTimer;
    /**
     * Each entry runs once, after the first successful poll response, and the list is then
     * cleared.
     */
    public static final List<Runnable> successCallbacks = new ArrayList<>();
    /**
     * Guards startWorker so the worker thread is created only once; nothing here resets it.
     */
    public static boolean started = false;
    /**
     * Kept across rounds: scheduleNextRound runs every entry on each round, so a caller must drop
     * its runnable through removePendingCallback to stop it.
     */
    public static final List<Runnable> pendingCallbacks = new ArrayList<>();

    public static CountDownTimer getPollTimer() {
        return pollTimer;
    }

    public static CountDownTimer setPollTimer(CountDownTimer pollTimer) {
        DraneTraHelper.pollTimer = pollTimer;
        return pollTimer;
    }

    public static List getSuccessCallbacks() {
        return successCallbacks;
    }

    /**
     * Builds eight fixed entries in a fixed order, each pairing a title from string resources with
     * an image file name; a ninth entry with an empty title is appended only when VipManager
     * reports purchasing as open.
     */
    public static List<BannerAdapter.BannerItem> getFunctionMenuItems() {
        List<BannerAdapter.BannerItem> itemList = new ArrayList<>();
        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_magic_beautify),
                "event_function_magic.webp")
        );
        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_face_retouch),
                "event_function_face.webp")
        );
        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_stylish),
                "event_function_stylish.webp")
        );
        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_magic_body),
                "event_function_body.webp")
        );
        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_abs),
                "event_function_neck.webp")
        );
        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_ar_sticker),
                "event_function_arsticker.webp")
        );

        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_filter),
                "event_function_fliter.webp")
        );

        itemList.add(new BannerAdapter.BannerItem(
                App.appContext.getString(R.string.function_hair),
                "event_function_hair.webp")
        );

        if (VipManager.getInstance().isPurchaseOpen()) {
            itemList.add(new BannerAdapter.BannerItem(
                    "",
                    "event_function_ads.webp")
            );
        }

        return itemList;
    }

    public static void runWhenReady(Runnable runnable) {
        startWorker(runnable);
    }

    // Reports the Google account to the server every 15 seconds until it succeeds, then runs the success callbacks.
    public static synchronized void startPolling() {
        String account = DraneTraStore.readString("GOOGLE_ACCOUNT");
        if (TextUtils.isEmpty(account)) {
            return;
        }
        if (!DraneTraStore.hasPermanentDraneTra()) {
            return;
        }
        // Polling is skipped only when the success flag is set and PRO_PASS_NUM is also non-blank;
        // for example, a true flag with a blank number still starts a new timer.
        boolean success = DraneTraStore.readBoolean("INSERT_GP_ACCOUNT_SUCCESS", false);
        String number = DraneTraStore.readString("PRO_PASS_NUM");
        if (success && !StringUtils.isBlank(number)) {
            return;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // Integer.MAX_VALUE milliseconds is about 24.8 days, with a tick every 15 s. onFinish does
        // nothing, so after that span polling simply stops. The first tick fires as soon as
        // start() runs.
        pollTimer = new CountDownTimer(Integer.MAX_VALUE, 15 * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                ReqManager.insertDraneTra(account, new ReqManager.ReqCallback<DraneTraResponse>() {
                    @Override
                    public void onResponse(DraneTraResponse body, ResponseBean respBean) {
                        // A null or failed response only shows a toast; the timer keeps ticking
                        // and the next tick retries.
                        if (respBean == null || !respBean.isMiscSuccessful()) {
                            ToastUtils.showEmpty("轮询请求服务器失败");
                            return;
                        }

                        ToastUtils.showEmpty("轮询请求服务器成功，正在关闭轮询");

                        ThreadUtils.post(()->{
                            DraneTraStore.writeBoolean("INSERT_GP_ACCOUNT_SUCCESS",true);

                            // The null check covers a request sent on an earlier tick that
                            // succeeds after the timer was already cleared; by then
                            // successCallbacks is empty, so nothing runs twice.
                            if (getPollTimer() != null) {
                                getPollTimer().cancel();
                                setPollTimer(null);
                            }

                            // getSuccessCallbacks returns a raw List, which is why these casts are
                            // needed.
                            for (Runnable callback : (List<Runnable>)getSuccessCallbacks()) {
                                callback.run();
                            }
                            ((List<Runnable>) getSuccessCallbacks()).clear();
                        });
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * The runnable is queued before the started check, so later calls still register work while
     * reusing the existing thread and loop; a null runnable is ignored.
     */
    public static void startWorker(Runnable runnable) {
        if (runnable != null){
            pendingCallbacks.add(runnable);
        }

        if (started) {
            return;
        }

        started = true;

        workThread = new HandlerThread("DraneTraHelper");
        workThread.start();

        workHandler = new Handler(workThread.getLooper());
        // Starts the self-rescheduling loop, which depends on workHandler already being set
        // because postDelayed drops tasks without it.
        scheduleNextRound();
    }

    public static void postDelayed(Runnable task, int delayMillis) {
        if (workHandler == null) {
            return;
        }

        workHandler.postDelayed(task, delayMillis);
    }

    public static void addSuccessCallback(Runnable callback) {
        successCallbacks.add(callback);
    }

    public static void removeSuccessCallback(Runnable callback) {
        successCallbacks.remove(callback);
    }

    public static void removePendingCallback(Runnable runnable) {
        if (runnable == null){
            return;
        }

        pendingCallbacks.remove(runnable);
    }

    // Every 1-3 seconds raises the stored download count by 1-2 within the same hour
    // (resets it otherwise) and runs the pending callbacks.
    public static void scheduleNextRound() {
        Random r = new Random();
        // nextInt(3) yields 0 to 2, so the delay is 1 to 3 seconds.
        int randomSeconds = r.nextInt(3) + 1;

        postDelayed(()->{
            ThreadUtils.post(()->{
                // Either 1 or 2.
                int randomAddIncrease = r.nextInt(2) + 1;
                long current = System.currentTimeMillis();
                // Example: a stored count of 10 and an increase of 2 give 12 when isSameHour
                // holds; otherwise the count becomes 0, not the increase.
                if (DraneTraStore.isSameHour(current, DraneTraStore.getRandomDownloadCountTime())) {
                    DraneTraStore.setRandomDownloadCount(
                            DraneTraStore.getRandomDownloadCount() + randomAddIncrease
                    );
                } else {
                    DraneTraStore.setRandomDownloadCount(0);
                }

                // The time is written on every round, so each comparison is against the previous
                // round rather than the first write of the hour.
                DraneTraStore.setRandomDownloadCountTime(current);
                // recursive
                scheduleNextRound();
                // Iterating over a copy lets a callback remove itself through
                // removePendingCallback without a ConcurrentModificationException.
                for (Runnable callback : new ArrayList<>(pendingCallbacks)){
                    if (callback == null) {
                        continue;
                    }
                    callback.run();
                }
            });
        }, randomSeconds * 1000);
    }
}
