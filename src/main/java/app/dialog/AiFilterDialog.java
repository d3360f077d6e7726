/*
 * Shows a modal that loads a cover image with Glide, animates a percentage text and, three seconds
 * after showing, either runs a queued action or reveals a close button. Progress runs on a private
 * HandlerThread. startProgress queues message 1, handleMessage moves each message to the UI
 * thread, and advanceProgress bumps the counter and queues the next step after progressDelayMs
 * until maxProgress is reached. requestId ties each delayed timeout to the startLoading that
 * scheduled it. waitingForReady and pendingAction carry a request from runWhenReady into that
 * timeout. Detaching from the window quits the thread and cancels any pending ad request.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;

import app.ad.PendingAdRequest;
import app.billing.VipManager;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.ui.binding.DialogAiFilterBinding;

import java.util.Locale;

public class AiFilterDialog extends SafeDialog implements Handler.Callback {

    public final Activity activity;
    /**
     * Bumped by every startLoading. A timeout acts only while its captured id still equals this,
     * so only the latest show counts.
     */
    public int requestId;
    /**
     * Null until the first startProgress and again after detach. advanceProgress checks it, so the
     * loop stops once the thread is quit.
     */
    public Handler handler;
    public HandlerThread handlerThread;
    /**
     * Current and target percentages. The text switches to the success string only when a value
     * reaches 100, so a target below 100 stops on a number.
     */
    public int progress;
    public int maxProgress;
    /**
     * Gap in milliseconds between steps. At 90 ms, going from 0 to 100 takes 100 steps, about 9
     * seconds.
     */
    public int progressDelayMs = 90;
    public OnDismissListener dismissListener;
    public DialogAiFilterBinding binding;
    public String imageUrl;
    /**
     * Set by runWhenReady before the timeout fires and cleared by each startLoading, so a wait
     * requested during an earlier show is not carried over.
     */
    public boolean waitingForReady;
    public Runnable pendingAction;
    public PendingAdRequest pendingCallback;

    public final void bindListeners() {
        binding.cancelImage.setOnClickListener(this::onCloseClick);
    }

    /**
     * Runs on the UI thread and increments before displaying. startProgress(98, 100) shows 99,
     * then the success text for 100, then stops. Nothing happens once the activity is gone, which
     * also ends the loop.
     */
    private void advanceProgress() {
        if (isActivityGone()) return;
        if (progress < maxProgress) {
            updateProgressText(++progress);
            Handler handler = this.handler;
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(1), progressDelayMs);
            }
        }
    }

    public void updateProgressText(int value) {
        if (isActivityGone()) return;
        if (value >= 100) {
            binding.progressText.setText(getContext().getString(R.string.ai_filter_successfully_generated));
            return;
        }
        String percentText = String.valueOf(value);
        // Pads one-digit values with a space, so 7 is formatted as " 7" while 42 stays "42".
        if (value < 10) percentText = " " + value;
        String content = String.format(Locale.US, getContext().getString(R.string.ai_filter_progress), percentText);
        binding.progressText.setText(content);
    }

    public final void setupViews() {
        updateLayoutHeight();

        binding.actionText.setPadding(
                ScreenUtils.dpToPx(11.0F),
                ScreenUtils.dpToPx(11.0F),
                ScreenUtils.dpToPx(11.0F),
                ScreenUtils.dpToPx(11.0F)
        );

        binding.cancelImage.setVisibility(View.INVISIBLE);
    }

    public final void updateLayoutHeight() {
        ViewGroup.LayoutParams layoutParams = binding.topAreaLayout.getLayoutParams();
        // 70 dp when the feature is open and 50 dp otherwise. Re-run on every startLoading so a
        // change in that state after creation is picked up.
        if (VipManager.getInstance().isFeatureOpen()) {
            layoutParams.height = ScreenUtils.dpToPx(70.0F);
        } else {
            layoutParams.height = ScreenUtils.dpToPx(50.0F);
        }
        binding.topAreaLayout.setLayoutParams(layoutParams);
    }

    public final void startLoading() {
        // Captured for the timeout scheduled below. A second show within three seconds makes the
        // first timeout see a newer requestId and return.
        final int lastId = ++requestId;

        updateLayoutHeight();

        waitingForReady = false;
        binding.loadingLayout.setVisibility(View.VISIBLE);
        binding.adIcon.setImageDrawable(getContext().getDrawable(R.drawable.pop_ad_empty));
        binding.contentText.setText(getContext().getString(R.string.ai_filter_loading));
        binding.actionText.setText(getContext().getString(R.string.ai_filter_action_text));
        Glide.with(getContext())
                .load(imageUrl)
                .placeholder(getContext().getDrawable(R.drawable.edit_def_icon_empty))
                .into(binding.coverImage);
        binding.cancelImage.setVisibility(View.INVISIBLE);
        // Three seconds after each show, onLoadTimeout either runs the queued action or reveals
        // the close button.
        ThreadUtils.runOnUiDelayed(() -> onLoadTimeout(lastId), 3 * 1000L);

        binding.nativeAdView.setVisibility(View.GONE);
    }

    private void onLoadTimeout(int lastId) {
        if (isActivityGone()) return;
        // Drops timeouts scheduled by an earlier startLoading.
        if (lastId != requestId) return;
        // after 3 seconds a waiting action is run and the dialog closes
        if (waitingForReady) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            // Plain dismiss, not dismissWithListener, so dismissListener is not told about this
            // close.
            dismiss();
            return;
        }
        // otherwise, the close button will be displayed to allow the user to close.
        binding.cancelImage.setVisibility(View.VISIBLE);
    }

    private void onCloseClick(View view) {
        dismissWithListener();
    }

    /**
     * Runs the action at once if the close button is already shown, otherwise once the loading delay has passed.
     */
    public void runWhenReady(Runnable action) {
        if (binding.cancelImage.getVisibility() == View.VISIBLE) {
            action.run();
            dismiss();
            return;
        }
        // Only the latest action is kept. A second call before the timeout replaces the first.
        waitingForReady = true;
        pendingAction = action;
    }

    public final void cancelPendingCallback() {
        // Cancelled and cleared on detach so the request does not outlive the window.
        PendingAdRequest pendingCallback = this.pendingCallback;
        if (pendingCallback != null) {
            pendingCallback.cancel();
            this.pendingCallback = null;
        }
    }

    public AiFilterDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        binding = DialogAiFilterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupViews();
        bindListeners();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // quit discards queued messages. Nulling handler makes advanceProgress stop rescheduling,
        // and a later startProgress builds a fresh thread.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
        cancelPendingCallback();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the background looper. Returning false lets the Handler fall through to its own
        // handleMessage, which does nothing for a plain Handler.
        if (msg.what == 1) {
            ThreadUtils.runOnUi(this::advanceProgress);
        }
        return false;
    }

    public void startProgress(int progress, int maxProgress) {
        this.progress = progress;
        this.maxProgress = maxProgress;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AIFilterDialog");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper(), this);
        }
        // Removing queued steps first keeps a repeated call from running two loops at once.
        handler.removeMessages(1);
        handler.sendMessage(handler.obtainMessage(1));
    }

    public final boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    @Override
    public void show() {
        // Any exception from showing or loading is printed and swallowed. If super.show throws,
        // startLoading is skipped.
        try {
            super.show();
            startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
            // Resets the text to the padded " 0" so a later show does not open on the old
            // percentage. Only IllegalArgumentException is caught here.
            updateProgressText(0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    @Override
    public void onBackPressed() {
        dismissWithListener();
    }

    /**
     * Only this path, used by the close button and back, notifies dismissListener. Other dismiss
     * calls do not.
     */
    public final void dismissWithListener() {
        dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void resetDelay() {
        this.progressDelayMs = 90;
    }

    public void setDelay(int delayMs) {
        this.progressDelayMs = delayMs;
    }

    public void setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
