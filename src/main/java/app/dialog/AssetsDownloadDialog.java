/*
 * Runs a prompt that offers to download one asset pack, or in mode 3 the body pack behind the
 * video case, and shows progress and outcome on its button. A caller first sets mode and the
 * success, fail and cancel runnables through showWithCallbacks. onShown then reads mode in
 * loadPackInfo to pick the pack name, size, banner and messages, and adds the network and dismiss
 * listeners. A download click starts the work through GPDeliveryManager and registers a
 * DeliveryListener; its events are posted to the UI thread, where they update the button text, run
 * the stored runnables and dismiss. The dismiss listener unregisters that listener and resets the
 * pack fields, except in mode 2 while ImageEditActivity is on top.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.beauty.menu.ActivityStack;
import app.billing.EventReporter;
import app.delivery.DeliveryListener;
import app.delivery.DeliveryPrefs;
import app.util.NetworkMonitor;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.Locale;

/**
 * 资源包下载弹窗，带成功/失败/取消回调。
 */
public class AssetsDownloadDialog extends OverlayDialog {
    public final Activity hostActivity;
    public final DownloadCallback callback;
    public TextView downloadBtn;
    public TextView cancelWifiBtn;
    public TextView tipText;
    public ImageView bannerView;
    public ImageView closeBtn;
    public LinearLayout extraLayout;
    public TextView titleText;
    public TextView contentText;
    public TextView tip1Text;
    public TextView tip2Text;
    public TextView tip3Text;
    public int bannerRes;
    public String description = "";
    /**
     * Selects the pack: 1 advance, 2 body, 4 tutorial, 5 quality, and 3 the video case that
     * fetches the body pack. loadPackInfo sends any value other than 1, 2, 4 or 5 to the video
     * branch, and the dismiss cleanup resets mode to 0.
     */
    public int mode;
    /**
     * Byte count shown on the download button; in the video branch it is the body pack size only
     * while that pack is not ready, otherwise 0.
     */
    public long packSize;
    public String packName;
    /**
     * Lets the start methods begin work once per showing, so a second click does nothing; onShown
     * sets it back to true.
     */
    public boolean idle = true;
    /**
     * Runnables stored by showWithCallbacks; any may be null, and all three are cleared on close,
     * on cancel-wifi and in the dismiss cleanup.
     */
    public Runnable successCallback;
    public Runnable failCallback;
    public Runnable cancelCallback;
    /**
     * Toast text for a finished download, chosen per mode by loadPackInfo; mode 2 under
     * ImageEditActivity overwrites it with the second body message.
     */
    public String successMessage = "";
    /**
     * Last body-pack fraction in mode 3, kept so progress events for other packs still report the
     * body pack's share.
     */
    public float progress;

    public AssetsDownloadDialog(Activity activity, DownloadCallback cb) {
        super(activity, false);
        hostActivity = activity;
        callback = cb;
    }

    /**
     * Starts the work for the current mode, then hands packName and successCallback to the
     * caller's callback. This happens even when the start method found no network and dismissed.
     */
    private void onDownloadClicked(View v) {
        if (mode == 3) {
            startAllDownload();
        } else {
            startSingleDownload();
        }
        if (callback != null) {
            callback.onResult(packName, successCallback);
        }
    }

    /**
     * Only tutorial and quality packs (modes 4 and 5) are put back at the end of the manager's
     * queue and the queue is checked to start. Every mode then runs the cancel runnable, drops the
     * runnables and dismisses.
     */
    private void onCancelWifiClicked(View v) {
        if (mode == 4 || mode == 5) {
            GPDeliveryManager ins = GPDeliveryManager.INS;
            ins.replaceAddLastDeliveryTask(packName);
            ins.checkStartDownload();
        }
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        clearCallbacks();
        dismiss();
    }

    /**
     * The cancel runnable must run before clearCallbacks nulls it.
     */
    private void onCloseClicked(View v) {
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        clearCallbacks();
        dismiss();
    }

    /**
     * Reached through onNetworkResult; it skips the toast and dismiss once the host activity is
     * finishing or destroyed.
     */
    private void onDownloadFailed() {
        if (isActivityInvalid()) return;
        ToastUtils.showText(getContext().getString(R.string.gp_delivery_download_failed_tip));
        dismiss();
    }

    /**
     * Ignores the reported flag and asks NetworkMonitor directly. When no network is available,
     * the failure path is posted to the UI thread because it shows a toast and dismisses.
     */
    private void onNetworkResult(Boolean connected) {
        if (!NetworkMonitor.isNetworkAvailable()) {
            ThreadUtils.runOnUiThread(this::onDownloadFailed);
        }
    }

    /**
     * In mode 2 under ImageEditActivity only the runnables are cleared: the download listener and
     * pack fields stay, so onSuccess can still show its body toast after the dialog is gone.
     * Otherwise the listeners are removed (both advance and body names for mode 3), and packName,
     * mode and packSize are reset.
     */
    private void onDismissCleanup(OverlayDialog dialog) {
        if (mode == 2 && ActivityStack.getTopActivity() instanceof ImageEditActivity) {
            clearCallbacks();
            return;
        }
        if (mode == 3) {
            GPDeliveryManager ins = GPDeliveryManager.INS;
            ins.removeDownloadCallback(ins.getAdvancePackName());
            ins.removeDownloadCallback(ins.getBodyPackName());
        } else {
            GPDeliveryManager.INS.removeDownloadCallback(packName);
        }
        packName = "";
        mode = 0;
        packSize = 0L;
        clearCallbacks();
    }

    /**
     * Adds a listener with the manager for one pack. Each event's view work is posted to the UI
     * thread and skipped when isActivityInvalid reports the host gone.
     */
    public final void registerDownloadCallback(String pack) {
        GPDeliveryManager.INS.addDownloadCallback(pack, new DeliveryListener() {
            @Override
            public void onStart() {
                ThreadUtils.runOnUiThread(() -> {
                    if (isActivityInvalid()) return;
                    ToastUtils.showText(getContext().getString(R.string.gp_delivery_cacel_tip));
                    dismiss();
                });
            }

            @Override
            public void onCancel() {
                // Delegates to the listener's own showCellularConfirm, which asks the manager for
                // its cellular-data confirmation only while the dialog's activity is neither
                // finishing nor destroyed.
                ThreadUtils.runOnUiThread(this::showCellularConfirm);
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnUiThread(() -> {
                    if (isActivityInvalid()) return;
                    if (failCallback != null) {
                        failCallback.run();
                    }
                    dismiss();
                    ToastUtils.showText(getContext().getString(R.string.gp_delivery_download_failed_tip));
                });
            }

            @Override
            public void onProgress(float progress) {
                if (mode == 3) {
                    if (GPDeliveryManager.INS.getBodyPackName().equals(pack)) {
                        AssetsDownloadDialog.this.progress = progress;
                    }
                    progress = toPackProgress(AssetsDownloadDialog.this.progress);
                }
                float percent = progress;
                ThreadUtils.runOnUiThread(() -> {
                    if (isActivityInvalid()) return;
                    updateProgressText(percent);
                });
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnUiThread(() -> {
                    if (isActivityInvalid()) return;
                    // Mode 3 continues only while the dialog is showing and the body pack is
                    // ready. The runnable is nulled after it runs, so a repeated event cannot run
                    // it twice, and the dialog closes only when a runnable was present.
                    if (mode == 3) {
                        if (!isShowing() || !isBodyReady()) return;
                        ToastUtils.showText(getContext().getString(R.string.gp_assets_download_success_video_tip));
                        if (successCallback != null) {
                            successCallback.run();
                            successCallback = null;
                            dismiss();
                        }
                        return;
                    }
                    // Mode 2 under ImageEditActivity shows its toast even if the dialog is hidden.
                    // Otherwise the stored message and runnable are used only while showing, and
                    // dismiss follows in every case.
                    boolean handled = false;
                    if (mode == 2 && ActivityStack.getTopActivity() instanceof ImageEditActivity) {
                        handled = true;
                        successMessage = getContext().getString(R.string.gp_body_download_success_tip2);
                        ToastUtils.showText(successMessage);
                    }
                    if (isShowing()) {
                        if (!handled) {
                            ToastUtils.showText(successMessage);
                        }
                        if (successCallback != null) {
                            successCallback.run();
                        }
                    }
                    dismiss();
                });
            }

            private void showCellularConfirm() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    GPDeliveryManager.INS.showCellularDataConfirmation(activity);
                }
            }
        });
    }

    // 按字节数取整后换算成进度
    public final float toPackProgress(float p) {
        GPDeliveryManager ins = GPDeliveryManager.INS;
        long bodyPackSize = ins.getBodyPackSize();
        // The fraction is cut to whole bytes of the body pack first. With a 1000-byte pack, p =
        // 0.4567 gives 456.7 bytes, truncated to 456 and returned as 0.456.
        return (float) ((long) (p * ins.getBodyPackSize())) / bodyPackSize;
    }

    /**
     * Checked before each posted UI update, since listener and network events can arrive after the
     * host activity is finishing or destroyed.
     */
    public final boolean isActivityInvalid() {
        return hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed();
    }

    /**
     * Without network it runs the fail runnable, shows net_error and dismisses. Otherwise, once
     * per showing, it shows the body pack's current progress and hides the cancel-wifi button. If
     * the body pack is not ready, it moves that pack to the front of the queue and listens for it.
     */
    public final void startAllDownload() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            if (failCallback != null) {
                failCallback.run();
            }
            ToastUtils.showText(getContext().getString(R.string.net_error));
            dismiss();
        } else if (idle) {
            idle = false;
            GPDeliveryManager ins = GPDeliveryManager.INS;
            progress = ins.checkAssetsDownloadingProgress(ins.getBodyPackName());
            float pct = toPackProgress(progress);
            cancelWifiBtn.setVisibility(View.GONE);
            updateProgressText(pct);
            String targetPack = "";
            if (!ins.isBodyReady()) {
                ins.replaceAddFirstDeliveryTask(ins.getBodyPackName());
                registerDownloadCallback(ins.getBodyPackName());
                targetPack = ins.getBodyPackName();
            }
            Log.e("=g=", "downloadActionForAll: " + targetPack);
            // An empty targetPack means the body pack is already ready, so nothing is started and
            // only the progress text changes.
            if (!TextUtils.isEmpty(targetPack)) {
                String downloadingTask = ins.getDownloadingAssetName();
                // If the manager is already downloading the advance or body pack, the queue is
                // rechecked instead of starting a second download; otherwise downloadAssets starts
                // the body pack directly.
                if (ins.getAdvancePackName().equals(downloadingTask) || ins.getBodyPackName().equals(downloadingTask)) {
                    Log.e("=g=", "downloadActionForAll: AAA");
                    ins.checkStartDownload();
                } else {
                    Log.e("=g=", "downloadActionForAll: BBB");
                    ins.downloadAssets(targetPack, null);
                }
            }
        }
    }

    /**
     * Uses the same network and idle guards as startAllDownload, applied to the single packName
     * that loadPackInfo chose.
     */
    public final void startSingleDownload() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            if (failCallback != null) {
                failCallback.run();
            }
            ToastUtils.showText(getContext().getString(R.string.net_error));
            dismiss();
        } else if (idle) {
            idle = false;
            if (mode == 4) {
                EventReporter.tutorialDownloadClicked();
            }
            DeliveryPrefs.bodyAssetsChecked = true;
            GPDeliveryManager ins = GPDeliveryManager.INS;
            float pct = ins.checkAssetsDownloadingProgress(packName);
            updateProgressText(pct);
            // A pack that is already ready gets neither a download nor a listener, so only the
            // progress text changes.
            if (!ins.isAssetsPackReady(packName)) {
                ins.downloadAssets(packName, null);
                registerDownloadCallback(packName);
            }
            cancelWifiBtn.setVisibility(View.GONE);
            // Records the click in prefs and events for the advance and body packs only; the
            // tutorial click was reported above.
            if (ins.getAdvancePackName().equals(packName)) {
                DeliveryPrefs.getInstance().setAdvanceDownloadClicked();
                EventReporter.advanceDownloadClicked();
            } else if (ins.getBodyPackName().equals(packName)) {
                DeliveryPrefs.getInstance().setBodyDownloadClicked();
                EventReporter.bodyDownloadClicked();
            }
        }
    }

    /**
     * Runs at the end of onShown. For the advance pack, when all three prefs conditions hold, it
     * reports the prompt and calls the prefs' dismissDownloadDialog; it then sends a shown event
     * for the advance or body pack.
     */
    public final void syncDownloadStatus() {
        if (DeliveryPrefs.advanceAssetsChecked
                && !DeliveryPrefs.downloadChecked
                && DeliveryPrefs.getInstance().shouldShowDownloadDialog()
                && GPDeliveryManager.INS.getAdvancePackName().equals(packName)) {
            EventReporter.advanceDialogPrompted();
            DeliveryPrefs.getInstance().dismissDownloadDialog();
        }
        GPDeliveryManager ins = GPDeliveryManager.INS;
        if (ins.getAdvancePackName().equals(packName)) {
            EventReporter.advanceDialogShown();
        } else if (ins.getBodyPackName().equals(packName)) {
            EventReporter.bodyDialogShown();
        }
    }

    /**
     * The last branch leaves packName unchanged and counts the body pack size only while that pack
     * is not ready.
     */
    public final void loadPackInfo() {
        if (mode == 1) {
            description = getContext().getString(R.string.gp_assets_download_des);
            GPDeliveryManager ins = GPDeliveryManager.INS;
            packSize = ins.getAdvancedPackSize();
            packName = ins.getAdvancePackName();
            bannerRes = R.drawable.download_banner1;
            successMessage = getContext().getString(R.string.gp_assets_download_success_tip);
        } else if (mode == 2) {
            description = getContext().getString(R.string.gp_body_download_tip);
            GPDeliveryManager ins = GPDeliveryManager.INS;
            packSize = ins.getBodyPackSize();
            packName = ins.getBodyPackName();
            bannerRes = R.drawable.download_banner2;
            successMessage = getContext().getString(R.string.gp_body_download_success_tip);
        } else if (mode == 4) {
            description = getContext().getString(R.string.gp_tutorial_download_tip);
            GPDeliveryManager ins = GPDeliveryManager.INS;
            packSize = ins.getTutorialPackSize();
            packName = ins.getTutorialPackName();
            bannerRes = R.drawable.download_banner_tutorial;
            successMessage = getContext().getString(R.string.gp_tutorial_download_success_tip);
        } else if (mode == 5) {
            description = getContext().getString(R.string.gp_quality_download_tip);
            GPDeliveryManager ins = GPDeliveryManager.INS;
            packSize = ins.getQualityPackSize();
            packName = ins.getQualityPackName();
            bannerRes = R.drawable.download_banner_quality;
            successMessage = getContext().getString(R.string.gp_quality_download_success_tip);
        } else {
            description = getContext().getString(R.string.video_assets_download_tip);
            bannerRes = R.drawable.download_banner_video;
            successMessage = getContext().getString(R.string.gp_assets_download_success_video_tip);
            packSize = 0L;
            GPDeliveryManager ins = GPDeliveryManager.INS;
            if (!ins.isBodyReady()) {
                packSize += ins.getBodyPackSize();
            }
        }
    }

    /**
     * Looks up the views of dialog_gp_assets_download and wires the three buttons; the final
     * refreshTipText fills the tip block for a mode set before binding.
     */
    public final void bindViews() {
        downloadBtn = (TextView) findViewById(R.id.download_btn);
        cancelWifiBtn = (TextView) findViewById(R.id.cancel_with_wifi_btn);
        tipText = (TextView) findViewById(R.id.download_tip);
        bannerView = (ImageView) findViewById(R.id.banner_imageview);
        closeBtn = (ImageView) findViewById(R.id.btn_cancel);
        // setFlags replaces the paint's other flags.
        cancelWifiBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        extraLayout = (LinearLayout) findViewById(R.id.llDownload2);
        titleText = (TextView) findViewById(R.id.tvDownloadTitle);
        contentText = (TextView) findViewById(R.id.tvDownloadContent);
        tip1Text = (TextView) findViewById(R.id.tvDownloadTip1);
        tip2Text = (TextView) findViewById(R.id.tvDownloadTip2);
        tip3Text = (TextView) findViewById(R.id.tvDownloadTip3);
        downloadBtn.setOnClickListener(this::onDownloadClicked);
        cancelWifiBtn.setOnClickListener(this::onCancelWifiClicked);
        closeBtn.setOnClickListener(this::onCloseClicked);
        refreshTipText();
    }

    public final boolean isBodyReady() {
        return GPDeliveryManager.INS.isBodyReady();
    }

    /**
     * Returns early while views are unbound, so showWithCallbacks can run before bindViews, which
     * calls it again. Modes 4 and 5 show the single tip line, filled with description in onShown.
     * Every other mode shows the title and three tips, which stay empty for modes outside 1 to 3.
     */
    public final void refreshTipText() {
        String bodyTitle;
        String bodyTip1;
        String bodyTip2;
        String bodyTip3;
        if (tipText == null || extraLayout == null || titleText == null
                || tip1Text == null || tip2Text == null || tip3Text == null) return;
        if (mode == 5 || mode == 4) {
            tipText.setVisibility(View.VISIBLE);
            extraLayout.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.GONE);
            extraLayout.setVisibility(View.VISIBLE);
            bodyTitle = "";
            bodyTip1 = "";
            bodyTip2 = "";
            bodyTip3 = "";
            if (mode == 1) {
                bodyTitle = hostActivity.getString(R.string.gp_assets_dialog_advance_title);
                bodyTip1 = hostActivity.getString(R.string.gp_assets_dialog_advance_tip1);
                bodyTip2 = hostActivity.getString(R.string.gp_assets_dialog_advance_tip2);
                bodyTip3 = hostActivity.getString(R.string.gp_assets_dialog_advance_tip3);
            } else if (mode == 2) {
                bodyTitle = hostActivity.getString(R.string.gp_assets_dialog_body_title);
                bodyTip1 = hostActivity.getString(R.string.gp_assets_dialog_body_tip1);
                bodyTip2 = hostActivity.getString(R.string.gp_assets_dialog_body_tip2);
                bodyTip3 = hostActivity.getString(R.string.gp_assets_dialog_body_tip3);
            } else if (mode == 3) {
                bodyTitle = hostActivity.getString(R.string.gp_assets_dialog_video_title);
                bodyTip1 = hostActivity.getString(R.string.gp_assets_dialog_video_tip1);
                bodyTip2 = hostActivity.getString(R.string.gp_assets_dialog_video_tip2);
                bodyTip3 = hostActivity.getString(R.string.gp_assets_dialog_video_tip3);
            }
            titleText.setText(bodyTitle);
            tip1Text.setText(bodyTip1);
            tip2Text.setText(bodyTip2);
            tip3Text.setText(bodyTip3);
        }
    }

    public final void clearCallbacks() {
        successCallback = null;
        failCallback = null;
        cancelCallback = null;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        bindViews();
    }

    /**
     * loadPackInfo must run before the lines below, which read description, packSize and
     * bannerRes; idle is reset so this showing can start one download.
     */
    @Override
    public void onShown() {
        super.onShown();
        loadPackInfo();
        idle = true;
        tipText.setText(description);
        cancelWifiBtn.setText(R.string.gp_assets_download_wifi_tip);
        cancelWifiBtn.setVisibility(View.VISIBLE);
        // packSize is in bytes, so 5242880 becomes 5.00M; Locale.ENGLISH keeps a dot as the
        // decimal separator.
        String sizeStr = String.format(Locale.ENGLISH, "%.2fM", packSize / 1024.0f / 1024.0f);
        downloadBtn.setText(String.format(Locale.ENGLISH, getContext().getString(R.string.gp_assets_download_size), sizeStr));
        Glide.with(bannerView).load(Integer.valueOf(bannerRes)).into(bannerView);
        GPDeliveryManager.INS.getAssetsPackStates();
        // A network listener is added on each showing; the dismiss listener set next does the
        // per-pack cleanup.
        NetworkMonitor.addListener(this::onNetworkResult);
        setOnDismissListener(this::onDismissCleanup);
        syncDownloadStatus();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_gp_assets_download;
    }

    public void showDownload(int modeValue, Runnable onSuccess) {
        showDownloadWithFail(modeValue, onSuccess, null);
    }

    public void showDownloadWithFail(int modeValue, Runnable onSuccess, Runnable onFail) {
        showWithCallbacks(modeValue, onSuccess, onFail, null);
    }

    /**
     * Only stores mode and the runnables and refreshes the tips; it does not show the dialog, and
     * loadPackInfo reads this mode when the dialog is next shown.
     */
    public void showWithCallbacks(int modeValue, Runnable onSuccess, Runnable onFail, Runnable onCancel) {
        mode = modeValue;
        successCallback = onSuccess;
        failCallback = onFail;
        cancelCallback = onCancel;
        refreshTipText();
    }

    /**
     * Values at or below zero become 0.01 so the label shows 1 rather than 0. The fraction is
     * multiplied by 100, so 0.25 goes into the gp_assets_download_ing format as 25.
     */
    public void updateProgressText(float pct) {
        if (pct <= 0.0f) {
            pct = 0.01f;
        }
        downloadBtn.setText(String.format(Locale.ENGLISH, getContext().getString(R.string.gp_assets_download_ing), pct * 100.0f));
    }

    /**
     * Receives the pack name and success runnable at click time, after the start method has run.
     */
    public interface DownloadCallback {
        /**
         * 用户点击下载的回调。
         */
        void onResult(String packName, Runnable onSuccess);
    }
}
